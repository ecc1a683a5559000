/*
 * Has the same captured fields as GatewayStatusRun, in the same order, but run() forwards them to a
 * different static MainActivity method, so the two are not interchangeable.
 */
package iq.kader.tower.subscribers;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class GatewayLinkRun implements Runnable{
    public final MainActivity activity;

    public final Button link;

    public final Button unlink;

    public final EditText phone;

    public final TextView state;

    public final TextView queue;

    public final TextView qr;

    /**
     * Holding these views keeps them, and the activity, reachable until this runnable is released.
     */
    public GatewayLinkRun(MainActivity activity, Button link, Button unlink, EditText phone, TextView state, TextView queue, TextView qr) {
        this.activity = activity;
        this.link = link;
        this.unlink = unlink;
        this.phone = phone;
        this.state = state;
        this.queue = queue;
        this.qr = qr;
    }

    /**
     * run() takes no arguments, so everything the target needs must be captured in the
     * constructor.
     */
    @Override
    public final void run() {
        MainActivity.startGatewayLink(this.activity, this.link, this.unlink, this.phone, this.state, this.queue, this.qr);
    }
}
