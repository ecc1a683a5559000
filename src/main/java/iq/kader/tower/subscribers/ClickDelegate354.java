/*
 * Binds a click listener to nine captured values, four of them input fields plus a text view, and
 * forwards them with the clicked view to a static MainActivity method on each click.
 */
package iq.kader.tower.subscribers;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class ClickDelegate354 implements View.OnClickListener{
    public final MainActivity activity;

    public final EditText firstField;

    public final TextView output;

    public final String[] labels;

    public final EditText input1;

    public final EditText input2;

    public final EditText input3;

    public final EditText input4;

    /**
     * The array is held by reference rather than copied, so a click sees whatever the array holds
     * at that moment, not what it held at construction.
     */
    public final int[] indexes;

    public ClickDelegate354(MainActivity mainActivity, EditText editText, TextView textView, String[] stringArray, EditText editText2, EditText editText3, EditText editText4, EditText editText5, int[] indexes) {
        this.activity = mainActivity;
        this.firstField = editText;
        this.output = textView;
        this.labels = stringArray;
        this.input1 = editText2;
        this.input2 = editText3;
        this.input3 = editText4;
        this.input4 = editText5;
        this.indexes = indexes;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$PH0tZsb_jxqKJmAG3WRpy6pqSQQ(this.activity, this.firstField, this.output, this.labels, this.input1, this.input2, this.input3, this.input4, this.indexes, view);
    }
}
