/*
 * Binds a click listener to nine captured values, four of them input fields plus a text view, and
 * forwards them with the clicked view to a static MainActivity method on each click.
 */
package iq.kader.tower.subscribers;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class EditSaveClick implements View.OnClickListener{
    public final MainActivity activity;

    public final EditText username;

    public final TextView out;

    public final String[] labels;

    public final EditText first;

    public final EditText last;

    public final EditText phone;

    public final EditText address;

    /**
     * The array is held by reference rather than copied, so a click sees whatever the array holds
     * at that moment, not what it held at construction.
     */
    public final int[] picked;

    public EditSaveClick(MainActivity activity, EditText username, TextView out, String[] labels, EditText first, EditText last, EditText phone, EditText address, int[] picked) {
        this.activity = activity;
        this.username = username;
        this.out = out;
        this.labels = labels;
        this.first = first;
        this.last = last;
        this.phone = phone;
        this.address = address;
        this.picked = picked;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onEditSave(this.activity, this.username, this.out, this.labels, this.first, this.last, this.phone, this.address, this.picked, view);
    }
}
