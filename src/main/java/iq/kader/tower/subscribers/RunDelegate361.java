/*
 * Carries ten values into a Runnable that forwards them, in constructor order, to a static
 * MainActivity method when run; nothing is computed or checked here.
 */
package iq.kader.tower.subscribers;

import java.util.List;

public final class RunDelegate361 implements Runnable{
    public final MainActivity activity;

    public final int requestId;

    /**
     * This Runnable is passed through untouched; this class never calls it, so whether it runs is
     * decided by the MainActivity method.
     */
    public final Runnable onDone;

    public final boolean force;

    public final String key;

    public final SasClient.SyncResult result;

    public final String ownerId;

    public final String token;

    public final boolean retry;

    /**
     * The list is kept by reference, so items added to it after construction are still seen when
     * run() executes.
     */
    public final List pending;

    public RunDelegate361(MainActivity mainActivity, int n, Runnable runnable, boolean force, String string, SasClient.SyncResult syncResult, String string2, String string3, boolean retry, List list) {
        this.activity = mainActivity;
        this.requestId = n;
        this.onDone = runnable;
        this.force = force;
        this.key = string;
        this.result = syncResult;
        this.ownerId = string2;
        this.token = string3;
        this.retry = retry;
        this.pending = list;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$AsTZYZv_ZscaPkIc4iz0G_nzdOc(this.activity, this.requestId, this.onDone, this.force, this.key, this.result, this.ownerId, this.token, this.retry, this.pending);
    }
}
