/*
 * Holds two buttons, an input field and three text views, and on run() passes them with the
 * activity to a static MainActivity method; its fields match RunDelegate550's, but it calls a
 * different method.
 */
package iq.kader.tower.subscribers;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class RunDelegate549 implements Runnable{
    public final MainActivity activity;

    public final Button firstButton;

    public final Button secondButton;

    public final EditText input;

    public final TextView label;

    public final TextView label2;

    public final TextView label3;

    /**
     * Only references are stored, so these views and the activity stay reachable for as long as
     * this runnable is held.
     */
    public RunDelegate549(MainActivity mainActivity, Button button, Button button2, EditText editText, TextView textView, TextView textView2, TextView textView3) {
        this.activity = mainActivity;
        this.firstButton = button;
        this.secondButton = button2;
        this.input = editText;
        this.label = textView;
        this.label2 = textView2;
        this.label3 = textView3;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$mw9zPJkQJQX02nd0GWcDIFmSWEA(this.activity, this.firstButton, this.secondButton, this.input, this.label, this.label2, this.label3);
    }
}
