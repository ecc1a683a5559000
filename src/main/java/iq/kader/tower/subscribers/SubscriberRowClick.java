/*
 * Keeps the arguments for one click handler in final fields and, on every click, forwards them
 * with the clicked view to a static MainActivity method that does the work.
 */
package iq.kader.tower.subscribers;

import android.view.View;

import java.util.List;

public final class SubscriberRowClick implements View.OnClickListener{
    public final MainActivity activity;

    public final String[] names;

    public final String[] labels;

    public final int index;

    public final List current;

    public final List shown;

    /**
     * The arrays and lists are kept by reference, not copied, so changes the caller makes before a
     * click are seen.
     */
    public SubscriberRowClick(MainActivity activity, String[] names, String[] labels, int index, List current, List shown) {
        this.activity = activity;
        this.names = names;
        this.labels = labels;
        this.index = index;
        this.current = current;
        this.shown = shown;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onSubscriberRowClick(this.activity, this.names, this.labels, this.index, this.current, this.shown, view);
    }
}
