/*
 * Captures nine values for a click handler and, when the view is clicked, hands all of them plus
 * that view to a static MainActivity method in constructor order.
 */
package iq.kader.tower.subscribers;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

public final class ActivateClick implements View.OnClickListener{
    public final MainActivity activity;

    public final EditText pin;

    public final TextView out;

    /**
     * This primitive is fixed at construction, so every click passes the same value even if its
     * source changes later.
     */
    public final double price;

    public final MainActivity.Subscriber subscriber;

    public final EditText days;

    public final String[] labels;

    /**
     * The array is shared with the creator by reference, so the array seen on a click reflects any
     * writes made to it since construction.
     */
    public final long[] ids;

    public final Switch byCard;

    public ActivateClick(MainActivity activity, EditText pin, TextView out, double price, MainActivity.Subscriber subscriber, EditText days, String[] labels, long[] ids, Switch byCard) {
        this.activity = activity;
        this.pin = pin;
        this.out = out;
        this.price = price;
        this.subscriber = subscriber;
        this.days = days;
        this.labels = labels;
        this.ids = ids;
        this.byCard = byCard;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onActivateOrExtend(this.activity, this.pin, this.out, this.price, this.subscriber, this.days, this.labels, this.ids, this.byCard, view);
    }
}
