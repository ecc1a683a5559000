/*
 * Captures nine values for a click handler and, when the view is clicked, hands all of them plus
 * that view to a static MainActivity method in constructor order.
 */
package iq.kader.tower.subscribers;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

public final class ClickDelegate183 implements View.OnClickListener{
    public final MainActivity activity;

    public final EditText nameInput;

    public final TextView statusView;

    /**
     * This primitive is fixed at construction, so every click passes the same value even if its
     * source changes later.
     */
    public final double amount;

    public final MainActivity.Subscriber subscriber;

    public final EditText valueInput;

    public final String[] labels;

    /**
     * The array is shared with the creator by reference, so the array seen on a click reflects any
     * writes made to it since construction.
     */
    public final long[] counts;

    public final Switch toggle;

    public ClickDelegate183(MainActivity mainActivity, EditText editText, TextView textView, double d, MainActivity.Subscriber subscriber, EditText editText2, String[] stringArray, long[] longArray, Switch toggle) {
        this.activity = mainActivity;
        this.nameInput = editText;
        this.statusView = textView;
        this.amount = d;
        this.subscriber = subscriber;
        this.valueInput = editText2;
        this.labels = stringArray;
        this.counts = longArray;
        this.toggle = toggle;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$nkyjWe54awwoD4c5tIFU99oQPp4(this.activity, this.nameInput, this.statusView, this.amount, this.subscriber, this.valueInput, this.labels, this.counts, this.toggle, view);
    }
}
