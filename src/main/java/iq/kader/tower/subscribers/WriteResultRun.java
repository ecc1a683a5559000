/*
 * Packages nine values, including a subscriber and a prepared object, into a Runnable whose run()
 * forwards them unchanged to a static MainActivity method.
 */
package iq.kader.tower.subscribers;

import java.util.List;

public final class WriteResultRun implements Runnable{
    public final MainActivity activity;

    public final String result;

    /**
     * This int is copied at construction, so later changes to the caller's count do not reach
     * run().
     */
    public final int attempt;

    public final MainActivity.Subscriber subscriber;

    /**
     * The list is stored by reference and is read only by the called method at run time.
     */
    public final List log;

    public final MainActivity.Prepared prepared;

    public final String error;

    public final String path;

    public final String title;

    public WriteResultRun(MainActivity activity, String result, int attempt, MainActivity.Subscriber subscriber, List log, MainActivity.Prepared prepared, String error, String path, String title) {
        this.activity = activity;
        this.result = result;
        this.attempt = attempt;
        this.subscriber = subscriber;
        this.log = log;
        this.prepared = prepared;
        this.error = error;
        this.path = path;
        this.title = title;
    }

    @Override
    public final void run() {
        MainActivity.showWriteResult(this.activity, this.result, this.attempt, this.subscriber, this.log, this.prepared, this.error, this.path, this.title);
    }
}
