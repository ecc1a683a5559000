/*
 * Builds MainActivity under Robolectric once the keystore provider is installed, then walks its
 * window's view tree depth-first. It prints each edit field's hint and text and each other text
 * view's text, adding two spaces of indent per level.
 */
package iq.kader.tower.subscribers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start under Robolectric (not a test): builds MainActivity and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {
    /**
     * EditText is tested before TextView because every EditText is also a TextView; in the other
     * order, fields would print only their text and never their hint.
     */
    static void print(View v, String indent) {
        if (v instanceof EditText) {
            System.out.println(indent + "[" + ((EditText) v).getHint() + ": " + ((EditText) v).getText() + "]");
        } else if (v instanceof TextView) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void start() {
        standin.keystore.AndroidKeyStoreStandIn.install(); // the device's Android Keystore
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(a.getWindow().getDecorView(), "");
    }
}
