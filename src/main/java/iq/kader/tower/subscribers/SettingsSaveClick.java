/*
 * Captures nine form controls, eight text fields and one switch, and on each click passes them
 * with the activity and the clicked view to a static MainActivity method.
 */
package iq.kader.tower.subscribers;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

public final class SettingsSaveClick implements View.OnClickListener{
    public final MainActivity activity;

    public final EditText portal;

    public final EditText user;

    public final EditText password;

    public final EditText gateway;

    /**
     * The switch takes the fifth slot in the argument order, between gateway and gatewayKey; the
     * constructor and the call both keep that slot, so it must not be moved.
     */
    public final Switch autoSync;

    public final EditText gatewayKey;

    public final EditText phone;

    public final EditText cloudProject;

    public final EditText cloudKey;

    public SettingsSaveClick(MainActivity activity, EditText portal, EditText user, EditText password, EditText gateway, Switch autoSync, EditText gatewayKey, EditText phone, EditText cloudProject, EditText cloudKey) {
        this.activity = activity;
        this.portal = portal;
        this.user = user;
        this.password = password;
        this.gateway = gateway;
        this.autoSync = autoSync;
        this.gatewayKey = gatewayKey;
        this.phone = phone;
        this.cloudProject = cloudProject;
        this.cloudKey = cloudKey;
    }

    @Override
    public final void onClick(View view) {
        // Each click sends the same control objects, so the called method reads their text and
        // checked state as they are at click time.
        MainActivity.onSettingsSave(this.activity, this.portal, this.user, this.password, this.gateway, this.autoSync, this.gatewayKey, this.phone, this.cloudProject, this.cloudKey, view);
    }
}
