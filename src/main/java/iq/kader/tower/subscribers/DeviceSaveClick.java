/*
 * Captures thirteen values for a dialog's click handler, including the AlertDialog itself, a
 * device record, several input fields and three arrays, and forwards all of them with the clicked
 * view to a static MainActivity method.
 */
package iq.kader.tower.subscribers;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class DeviceSaveClick implements View.OnClickListener{
    public final MainActivity activity;

    public final EditText name;

    public final EditText ip;

    public final TowerDevices.Device device;

    /**
     * The dialog is held so that the called method receives it; this listener never dismisses it
     * by itself.
     */
    public final AlertDialog dialog;

    public final String[] types;

    public final EditText sshUser;

    public final EditText notes;

    public final String[] protocols;

    public final EditText snmpPort;

    /**
     * This array, like types and protocols, is stored as a reference, so its contents at click time
     * are the ones used.
     */
    public final int[] choices;

    public final EditText password;

    public final EditText snmpVersion;

    public DeviceSaveClick(MainActivity activity, EditText name, EditText ip, TowerDevices.Device device, AlertDialog dialog, String[] types, EditText sshUser, EditText notes, String[] protocols, EditText snmpPort, int[] choices, EditText password, EditText snmpVersion) {
        this.activity = activity;
        this.name = name;
        this.ip = ip;
        this.device = device;
        this.dialog = dialog;
        this.types = types;
        this.sshUser = sshUser;
        this.notes = notes;
        this.protocols = protocols;
        this.snmpPort = snmpPort;
        this.choices = choices;
        this.password = password;
        this.snmpVersion = snmpVersion;
    }

    @Override
    public final void onClick(View view) {
        // Arguments follow the constructor order, with the clicked view last; reordering them here
        // would pass values into the wrong parameters.
        MainActivity.onDeviceSave(this.activity, this.name, this.ip, this.device, this.dialog, this.types, this.sshUser, this.notes, this.protocols, this.snmpPort, this.choices, this.password, this.snmpVersion, view);
    }
}
