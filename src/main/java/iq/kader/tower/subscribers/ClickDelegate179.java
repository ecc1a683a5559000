/*
 * Keeps the arguments for one click handler in final fields and, on every click, forwards them
 * with the clicked view to a static MainActivity method that does the work.
 */
package iq.kader.tower.subscribers;

import android.view.View;

import java.util.List;

public final class ClickDelegate179 implements View.OnClickListener{
    public final MainActivity activity;

    public final String[] names;

    public final String[] labels;

    public final int index;

    public final List list;

    public final List list1;

    /**
     * The arrays and lists are kept by reference, not copied, so changes the caller makes before a
     * click are seen.
     */
    public ClickDelegate179(MainActivity mainActivity, String[] strings, String[] stringArray, int n, List list, List list1) {
        this.activity = mainActivity;
        this.names = strings;
        this.labels = stringArray;
        this.index = n;
        this.list = list;
        this.list1 = list1;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$Qm4CXguRedJVjIL8JMmnmIldDBg(this.activity, this.names, this.labels, this.index, this.list, this.list1, view);
    }
}
