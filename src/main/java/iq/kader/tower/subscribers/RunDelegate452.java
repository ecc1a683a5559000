/*
 * Packages nine values, including a subscriber and a prepared object, into a Runnable whose run()
 * forwards them unchanged to a static MainActivity method.
 */
package iq.kader.tower.subscribers;

import java.util.List;

public final class RunDelegate452 implements Runnable{
    public final MainActivity activity;

    public final String url;

    /**
     * This int is copied at construction, so later changes to the caller's count do not reach
     * run().
     */
    public final int count;

    public final MainActivity.Subscriber subscriber;

    /**
     * The list is stored by reference and is read only by the called method at run time.
     */
    public final List entries;

    public final MainActivity.Prepared prepared;

    public final String host;

    public final String path;

    public final String title;

    public RunDelegate452(MainActivity mainActivity, String string, int n, MainActivity.Subscriber subscriber, List list, MainActivity.Prepared prepared, String string2, String string3, String string4) {
        this.activity = mainActivity;
        this.url = string;
        this.count = n;
        this.subscriber = subscriber;
        this.entries = list;
        this.prepared = prepared;
        this.host = string2;
        this.path = string3;
        this.title = string4;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$8zIxzxRG8DTs_gIqxbfDiqEwhfI(this.activity, this.url, this.count, this.subscriber, this.entries, this.prepared, this.host, this.path, this.title);
    }
}
