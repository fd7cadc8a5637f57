package com.renrinix.minikitneo2.android.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Shows plain text items; the item and drop-down layouts each have a TextView root.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);
    }
}
