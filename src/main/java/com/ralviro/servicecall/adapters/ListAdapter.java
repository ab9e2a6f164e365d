/*
 * Renders each document line string as a list row by splitting it on "=". The first field becomes
 * the name, the second the description, and the fourth decides whether the done mark is shown.
 */
package com.ralviro.servicecall.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralviro.servicecall.R;

import java.util.ArrayList;

public class ListAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> values;

    public ListAdapter(Context context, ArrayList<String> values) {
        super(context, -1, values);
        this.context = context;
        this.values = values;
    }

    @SuppressWarnings({"NullableProblems", "ConstantConditions"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.document_line_list_item, parent, false);
        TextView itemName = (TextView) rowView.findViewById(R.id.itemName);
        TextView itemDescription = (TextView) rowView.findViewById(R.id.itemDescription);
        ImageView done = (ImageView) rowView.findViewById(R.id.done);

        // Each value must hold at least four "="-separated fields, because indexes 0, 1 and 3 are
        // read. For example, a value whose fourth field equals the done string shows the mark.
        String[] itemDetails = values.get(position).split("=");

        itemName.setText(itemDetails[0]);
        itemDescription.setText(itemDetails[1]);

        // The mark is only ever made visible here and never hidden, so rows that are not done keep
        // the layout's default visibility.
        if (itemDetails[3].equals(context.getString(R.string.done)))
            done.setVisibility(View.VISIBLE);

        return rowView;
    }
}
