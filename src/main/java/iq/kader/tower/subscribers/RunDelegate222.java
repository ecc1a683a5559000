/*
 * Bundles seven values into a Runnable whose run() passes them unchanged to a static MainActivity
 * method; it does no work itself and runs on whichever thread calls run().
 */
package iq.kader.tower.subscribers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class RunDelegate222 implements Runnable{
    public final MainActivity activity;

    public final String name;

    public final List results;

    /**
     * The same AtomicInteger object the creator holds is passed on, so runnables built with one
     * instance share a single counter.
     */
    public final AtomicInteger counter;

    public final int attempt;

    public final String message;

    public final MainActivity.Subscriber subscriber;

    public RunDelegate222(MainActivity mainActivity, String string, List list, AtomicInteger atomicInteger, int n, String string2, MainActivity.Subscriber subscriber) {
        this.activity = mainActivity;
        this.name = string;
        this.results = list;
        this.counter = atomicInteger;
        this.attempt = n;
        this.message = string2;
        this.subscriber = subscriber;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$8QCRIEY6ISXeThIc9EuTN9ij2Io(this.activity, this.name, this.results, this.counter, this.attempt, this.message, this.subscriber);
    }
}
