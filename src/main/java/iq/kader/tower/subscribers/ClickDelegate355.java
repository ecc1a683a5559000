/*
 * Captures thirteen values for a dialog's click handler, including the AlertDialog itself, a
 * device record, several input fields and three arrays, and forwards all of them with the clicked
 * view to a static MainActivity method.
 */
package iq.kader.tower.subscribers;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class ClickDelegate355 implements View.OnClickListener{
    public final MainActivity activity;

    public final EditText nameField;

    public final EditText phoneField;

    public final TowerDevices.Device device;

    /**
     * The dialog is held so that the called method receives it; this listener never dismisses it
     * by itself.
     */
    public final AlertDialog dialog;

    public final String[] names;

    public final EditText priceField;

    public final EditText countField;

    public final String[] units;

    public final EditText discountField;

    /**
     * This array, like names and units, is stored as a reference, so its contents at click time
     * are the ones used.
     */
    public final int[] choices;

    public final EditText field11;

    public final EditText field12;

    public ClickDelegate355(MainActivity mainActivity, EditText editText, EditText editText2, TowerDevices.Device device, AlertDialog alertDialog, String[] stringArray, EditText editText3, EditText editText4, String[] stringArray2, EditText editText5, int[] choices, EditText editText6, EditText editText7) {
        this.activity = mainActivity;
        this.nameField = editText;
        this.phoneField = editText2;
        this.device = device;
        this.dialog = alertDialog;
        this.names = stringArray;
        this.priceField = editText3;
        this.countField = editText4;
        this.units = stringArray2;
        this.discountField = editText5;
        this.choices = choices;
        this.field11 = editText6;
        this.field12 = editText7;
    }

    @Override
    public final void onClick(View view) {
        // Arguments follow the constructor order, with the clicked view last; reordering them here
        // would pass values into the wrong parameters.
        MainActivity.$r8$lambda$_wGYg4YImWsRAB_zV4YCPq_gocA(this.activity, this.nameField, this.phoneField, this.device, this.dialog, this.names, this.priceField, this.countField, this.units, this.discountField, this.choices, this.field11, this.field12, view);
    }
}
