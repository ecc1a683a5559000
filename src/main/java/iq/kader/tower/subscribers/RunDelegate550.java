/*
 * Has the same captured fields as RunDelegate549, in the same order, but run() forwards them to a
 * different static MainActivity method, so the two are not interchangeable.
 */
package iq.kader.tower.subscribers;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class RunDelegate550 implements Runnable{
    public final MainActivity activity;

    public final Button firstButton;

    public final Button secondButton;

    public final EditText input;

    public final TextView label;

    public final TextView label2;

    public final TextView label3;

    /**
     * Holding these views keeps them, and the activity, reachable until this runnable is released.
     */
    public RunDelegate550(MainActivity mainActivity, Button button, Button button2, EditText editText, TextView textView, TextView textView2, TextView textView3) {
        this.activity = mainActivity;
        this.firstButton = button;
        this.secondButton = button2;
        this.input = editText;
        this.label = textView;
        this.label2 = textView2;
        this.label3 = textView3;
    }

    /**
     * run() takes no arguments, so everything the target needs must be captured in the
     * constructor.
     */
    @Override
    public final void run() {
        MainActivity.$r8$lambda$bMwyhtFviwhGNeId8aeGTXQQFDE(this.activity, this.firstButton, this.secondButton, this.input, this.label, this.label2, this.label3);
    }
}
