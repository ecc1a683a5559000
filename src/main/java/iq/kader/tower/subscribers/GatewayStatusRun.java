/*
 * Holds two buttons, an input field and three text views, and on run() passes them with the
 * activity to a static MainActivity method; its fields match GatewayLinkRun's, but it calls a
 * different method.
 */
package iq.kader.tower.subscribers;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class GatewayStatusRun implements Runnable{
    public final MainActivity activity;

    public final Button link;

    public final Button unlink;

    public final EditText phone;

    public final TextView state;

    public final TextView queue;

    public final TextView qr;

    /**
     * Only references are stored, so these views and the activity stay reachable for as long as
     * this runnable is held.
     */
    public GatewayStatusRun(MainActivity activity, Button link, Button unlink, EditText phone, TextView state, TextView queue, TextView qr) {
        this.activity = activity;
        this.link = link;
        this.unlink = unlink;
        this.phone = phone;
        this.state = state;
        this.queue = queue;
        this.qr = qr;
    }

    @Override
    public final void run() {
        MainActivity.showGatewayStatus(this.activity, this.link, this.unlink, this.phone, this.state, this.queue, this.qr);
    }
}
