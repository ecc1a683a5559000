/*
 * Captures three text views, a subscriber, two boxed Double values and an int, and on run() passes
 * them, with the activity, to a static MainActivity method.
 */
package iq.kader.tower.subscribers;

import android.widget.TextView;

public final class PriceShowRun implements Runnable{
    public final MainActivity activity;

    public final TextView total;

    public final TextView count;

    public final MainActivity.Subscriber subscriber;

    /**
     * Price and fee are boxed, so either may be null; both are forwarded without unboxing, so a
     * null cannot throw here.
     */
    public final Double price;

    public final TextView priceView;

    public final Double fee;

    public final int rank;

    public PriceShowRun(MainActivity activity, TextView total, TextView count, MainActivity.Subscriber subscriber, Double price, TextView priceView, Double fee, int rank) {
        this.activity = activity;
        this.total = total;
        this.count = count;
        this.subscriber = subscriber;
        this.price = price;
        this.priceView = priceView;
        this.fee = fee;
        this.rank = rank;
    }

    @Override
    public final void run() {
        MainActivity.showPrice(this.activity, this.total, this.count, this.subscriber, this.price, this.priceView, this.fee, this.rank);
    }
}
