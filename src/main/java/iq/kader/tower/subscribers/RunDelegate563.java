/*
 * Captures three text views, a subscriber, two boxed Double values and an int, and on run() passes
 * them, with the activity, to a static MainActivity method.
 */
package iq.kader.tower.subscribers;

import android.widget.TextView;

public final class RunDelegate563 implements Runnable{
    public final MainActivity activity;

    public final TextView totalView;

    public final TextView countView;

    public final MainActivity.Subscriber subscriber;

    /**
     * Price and fee are boxed, so either may be null; both are forwarded without unboxing, so a
     * null cannot throw here.
     */
    public final Double price;

    public final TextView priceView;

    public final Double fee;

    public final int rank;

    public RunDelegate563(MainActivity mainActivity, TextView textView, TextView textView2, MainActivity.Subscriber subscriber, Double d, TextView textView3, Double d2, int n) {
        this.activity = mainActivity;
        this.totalView = textView;
        this.countView = textView2;
        this.subscriber = subscriber;
        this.price = d;
        this.priceView = textView3;
        this.fee = d2;
        this.rank = n;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$wbMq4JXQx_vk9sU6rWBSQe4VbyQ(this.activity, this.totalView, this.countView, this.subscriber, this.price, this.priceView, this.fee, this.rank);
    }
}
