/*
 * Lets the user build a list of catalog items, each with an optional comment, and export them as
 * JSON. When the view is created, it requests the Items table through RestClient and fills the
 * autocomplete with item names, keeping a parallel list of item codes; the field stays disabled
 * until the response arrives. The add button stores each entry as a "name,-,-,comment" string in
 * addedItemList, which ItemListAdapter displays. getData later splits these strings and maps each
 * name to its code by its position in items, so it depends on a successful response having filled
 * both lists.
 */
package com.ralviro.servicecall.documentLinesUtility;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ralviro.servicecall.Brain;
import com.ralviro.servicecall.R;
import com.ralviro.servicecall.RestClient;
import com.ralviro.servicecall.adapters.ItemListAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentLinesFragment extends Fragment {

    private View view;
    /**
     * Reused across calls; setAdapters puts the table name into it before each request.
     */
    private RequestParams params = new RequestParams();
    private ArrayAdapter<String> adapter;
    private List<String> items;
    private ArrayList<Integer> itemsIDs;
    private ItemListAdapter addedItemAdapter;
    /**
     * Shared by the add button, the list adapter and getData, with one string per added item.
     */
    private ArrayList<String> addedItemList = new ArrayList<>();
    private AutoCompleteTextView itemAutoComplete;
    private EditText comments;
    private ListView itemsListView;
    private Brain brain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is cast to Brain, and getData uses it for convertToUTF8.
        brain = (Brain) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_document_lines, container, false);
        // Views must be looked up first, because setAdapters uses itemAutoComplete and
        // itemsListView.
        findViewByIds();
        setAdapters();
        return view;
    }

    /**
     * findingView byIds
     */
    private void findViewByIds() {
        itemAutoComplete = (AutoCompleteTextView) view.findViewById(R.id.itemAutoComplete);
        comments = (EditText) view.findViewById(R.id.comments);
        itemsListView = (ListView) view.findViewById(R.id.itemsListView);
        Button addItem = (Button) view.findViewById(R.id.addItem);
        addItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Running the Validator replaces an unknown name with "" via fixText, so the
                // emptiness check below also rejects names that are not in the list, for example
                // "Pmp".
                itemAutoComplete.performValidation();
                if (!itemAutoComplete.getText().toString().equals("")) {
                    // getData splits on ",-,-,". With an empty comment, "Pump,-,-," splits to just
                    // ["Pump"], because Java drops trailing empty strings.
                    addedItemList.add(itemAutoComplete.getText().toString() + ",-,-," + comments.getText().toString());
                    addedItemAdapter.notifyDataSetChanged();
                    itemsListView.smoothScrollToPosition(addedItemList.size());
                    itemAutoComplete.setText("");
                    comments.setText("");
                } else {
                    Toast.makeText(getContext(), getString(R.string.error_required_field_empty), Toast.LENGTH_SHORT).show();
                    itemAutoComplete.setError(getString(R.string.error_required_field_empty));
                }
            }
        });
    }

    /**
     * setting Adapters
     */

    private void setAdapters() {
        params.put("tableName", "Items");
        RestClient.get(params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // Disabled while the request is in flight, so no input is validated against a list
                // that is not loaded yet.
                itemAutoComplete.setEnabled(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                items = new ArrayList<String>();
                itemsIDs = new ArrayList<Integer>();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        // items and itemsIDs are parallel: the name at index i belongs to the code
                        // at index i.
                        itemsIDs.add(response.getJSONObject(i).getInt("ItemCode"));
                        items.add(response.getJSONObject(i).getString("ItemName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter = new ArrayAdapter<String>(getContext(),
                        android.R.layout.simple_list_item_1, items);
                itemAutoComplete.setAdapter(adapter);
                itemAutoComplete.setEnabled(true);
                // The validator and focus listener are attached only here, because isValid reads
                // items, which exists only after a successful response.
                itemAutoComplete.setValidator(new Validator());
                itemAutoComplete.setOnFocusChangeListener(new FocusListener());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failure is left to the default handler, and the field stays disabled from
                // onStart.
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        }, "v1/get/list");
        // The added-items list is bound right away, independent of the network request.
        addedItemAdapter = new ItemListAdapter(getContext(), addedItemList);
        itemsListView.setAdapter(addedItemAdapter);
    }

    /**
     * getting data of the added items
     *
     * @return data, or null when no item was added
     */
    public JSONArray getData() {
        JSONArray data = new JSONArray();
        // Returns null instead of an empty array when nothing was added, so callers must check for
        // null.
        if (addedItemList.size() == 0)
            data = null;
        else {
            for (String itemString : addedItemList) {
                String[] itemData = itemString.split(",-,-,");
                JSONObject row = new JSONObject();
                try {
                    // Maps the name to its code through its index; for example, items
                    // ["Pump","Valve"] and itemsIDs [17,42] give "Valve" → 1 → 42.
                    row.put("itemID", itemsIDs.get(items.indexOf(itemData[0])));
                    // The array has length 1 when the comment was empty, which yields an empty
                    // description.
                    if (itemData.length > 1)
                        row.put("itemDescription", brain.convertToUTF8(itemData[1]));
                    else
                        row.put("itemDescription", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                data.put(row);
            }
        }
        return data;
    }

    /**
     * Class for AutoCompleteTextView validation
     */
    class Validator implements AutoCompleteTextView.Validator {
        @Override
        public boolean isValid(CharSequence text) {
            // An exact, case-sensitive match against the loaded names.
            return items.indexOf(text.toString()) > -1;
        }

        @Override
        public CharSequence fixText(CharSequence invalidText) {
            // Marks the field and returns "", which replaces the invalid text.
            itemAutoComplete.setError(getString(R.string.error_required_field_empty));
            return "";
        }
    }

    /**
     * class for FocusListener.
     */
    class FocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Clears any earlier error, then validates again on both gaining and losing focus.
            itemAutoComplete.setError(null);
            ((AutoCompleteTextView) v).performValidation();
        }
    }
}
