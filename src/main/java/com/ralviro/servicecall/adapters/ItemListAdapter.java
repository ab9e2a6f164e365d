package com.ralviro.servicecall.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ralviro.servicecall.R;

import java.util.ArrayList;

@SuppressWarnings("JavadocReference")
public class ItemListAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> values;

    /**
     * @param context Context
     * @param values  ItemList
     *                Constructor for this ArrayAdapter - Item list. Here we take all necessary values.
     */
    public ItemListAdapter(Context context, ArrayList<String> values) {
        // The -1 layout id is never inflated, because getView builds every row from
        // item_line_list_item.
        super(context, -1, values);
        this.context = context;
        this.values = values;
    }

    /**
     * @param position    Get position in list
     * @param convertView Sets a different view if it's converted
     * @param parent      Parent
     * @return rowView
     * Here we set the view for this adapter. We set the line name and description.
     * We have delete item also.
     */
    @SuppressWarnings({"NullableProblems", "ConstantConditions"})
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.item_line_list_item, parent, false);
        TextView itemName = (TextView) rowView.findViewById(R.id.itemName);
        TextView itemDescription = (TextView) rowView.findViewById(R.id.itemDescription);
        Button delete = (Button) rowView.findViewById(R.id.delete);

        // "Pump,-,-,Leaking" gives name "Pump" and description "Leaking". A string without the
        // separator gives a name only.
        String[] itemDetails = values.get(position).split(",-,-,");

        itemName.setText(itemDetails[0]);
        if (itemDetails.length > 1) {
            itemDescription.setText(itemDetails[1]);
        } else
            itemDescription.setText("");

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // values is the same list passed to the super constructor, so removing from it
                // also drops the row from the adapter.
                values.remove(position);
                notifyDataSetChanged();
            }
        });
        return rowView;
    }
}
