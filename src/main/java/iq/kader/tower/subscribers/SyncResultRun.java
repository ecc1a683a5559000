/*
 * Carries ten values into a Runnable that forwards them, in constructor order, to a static
 * MainActivity method when run; nothing is computed or checked here.
 */
package iq.kader.tower.subscribers;

import java.util.List;

public final class SyncResultRun implements Runnable{
    public final MainActivity activity;

    public final int request;

    /**
     * This Runnable is passed through untouched; this class never calls it, so whether it runs is
     * decided by the MainActivity method.
     */
    public final Runnable onDone;

    public final boolean force;

    public final String error;

    public final SasClient.SyncResult result;

    public final String portal;

    public final String user;

    public final boolean retry;

    /**
     * The list is kept by reference, so items added to it after construction are still seen when
     * run() executes.
     */
    public final List previous;

    public SyncResultRun(MainActivity activity, int request, Runnable onDone, boolean force, String error, SasClient.SyncResult result, String portal, String user, boolean retry, List previous) {
        this.activity = activity;
        this.request = request;
        this.onDone = onDone;
        this.force = force;
        this.error = error;
        this.result = result;
        this.portal = portal;
        this.user = user;
        this.retry = retry;
        this.previous = previous;
    }

    @Override
    public final void run() {
        MainActivity.applySync(this.activity, this.request, this.onDone, this.force, this.error, this.result, this.portal, this.user, this.retry, this.previous);
    }
}
