/*
 * Renders ListModel rows with ArrayAdapter's default text binding, then sets each row's background
 * color from the item's state.
 */
package com.talmeren.hospitalfinal;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<ListModel> {
    public HistoryAdapter(Context context, int resource) {
        super(context, resource);
    }

    public HistoryAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public HistoryAdapter(Context context, int resource, ListModel[] objects) {
        super(context, resource, objects);
    }

    public HistoryAdapter(Context context, int resource, int textViewResourceId, ListModel[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public HistoryAdapter(Context context, int resource, List<ListModel> objects) {
        super(context, resource, objects);
    }

    /**
     * HistoryActivity uses this overload, so the adapter works directly on the list that
     * parseListModelJson refills.
     */
    public HistoryAdapter(Context context, int resource, int textViewResourceId, List<ListModel> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Lets the superclass inflate or reuse the row and fill its text, then colors it by state: 0
     * is green, 1 and 2 are red, and 3 is #454e59. Any other state leaves the background as
     * super.getView returned it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = super.getView(position, convertView, parent);

        // Row background color depends on the item's state
        switch (getItem(position).getState()) {
            case 0:
                itemView.setBackgroundColor(Color.parseColor("#00cc00"));//سبز
                break;
            case 1:
                itemView.setBackgroundColor(Color.RED);
                break;
            case 2:
                itemView.setBackgroundColor(Color.RED);
                break;
            case 3:
                itemView.setBackgroundColor(Color.parseColor("#454e59"));
        }

         return itemView;
    }
}
