/*
 * Bundles seven values into a Runnable whose run() passes them unchanged to a static MainActivity
 * method; it does no work itself and runs on whichever thread calls run().
 */
package iq.kader.tower.subscribers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReminderResultRun implements Runnable{
    public final MainActivity activity;

    public final String name;

    public final List results;

    /**
     * The same AtomicInteger object the creator holds is passed on, so runnables built with one
     * instance share a single counter.
     */
    public final AtomicInteger sent;

    public final int total;

    public final String error;

    public final MainActivity.Subscriber subscriber;

    public ReminderResultRun(MainActivity activity, String name, List results, AtomicInteger sent, int total, String error, MainActivity.Subscriber subscriber) {
        this.activity = activity;
        this.name = name;
        this.results = results;
        this.sent = sent;
        this.total = total;
        this.error = error;
        this.subscriber = subscriber;
    }

    @Override
    public final void run() {
        MainActivity.showReminderResult(this.activity, this.name, this.results, this.sent, this.total, this.error, this.subscriber);
    }
}
