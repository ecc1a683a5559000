/*
 * Captures nine form controls, eight text fields and one switch, and on each click passes them
 * with the activity and the clicked view to a static MainActivity method.
 */
package iq.kader.tower.subscribers;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

public final class ClickDelegate591 implements View.OnClickListener{
    public final MainActivity activity;

    public final EditText field1;

    public final EditText field2;

    public final EditText field3;

    public final EditText field4;

    /**
     * The switch takes the fifth slot in the argument order, between field4 and field6; the
     * constructor and the call both keep that slot, so it must not be moved.
     */
    public final Switch toggle;

    public final EditText field6;

    public final EditText field7;

    public final EditText field8;

    public final EditText field9;

    public ClickDelegate591(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, EditText editText4, Switch toggle, EditText editText5, EditText editText6, EditText editText7, EditText editText8) {
        this.activity = mainActivity;
        this.field1 = editText;
        this.field2 = editText2;
        this.field3 = editText3;
        this.field4 = editText4;
        this.toggle = toggle;
        this.field6 = editText5;
        this.field7 = editText6;
        this.field8 = editText7;
        this.field9 = editText8;
    }

    @Override
    public final void onClick(View view) {
        // Each click sends the same control objects, so the called method reads their text and
        // checked state as they are at click time.
        MainActivity.$r8$lambda$8uikRB8jpIUgL_kV2RBIvDLWPdE(this.activity, this.field1, this.field2, this.field3, this.field4, this.toggle, this.field6, this.field7, this.field8, this.field9, view);
    }
}
