/*
 * Feeds an ExpandableListView from a list of header strings and a map from each header to its
 * child strings. Group counts and positions come from the header list, and each group's children
 * come from the map entry under that header. Rows are recycled through convertView. Each child row
 * finds its customer name by scanning the optional document list. Positions serve as ids, and
 * hasStableIds is false, so the list does not treat an id as the same item across data changes.
 */
package com.ralviro.servicecall.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ralviro.servicecall.R;
import com.ralviro.servicecall.documentUtility.Document;

import java.util.HashMap;
import java.util.List;

/**
 * Due dates as groups, each with the numbers of the documents due that day as children. When the
 * documents are given, a child also shows its customer's name.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String> listDataHeader;
    /**
     * Every header in listDataHeader needs an entry here; a missing key makes getChildrenCount and
     * getChild throw a NullPointerException.
     */
    private final HashMap<String, List<String>> listDataChild;
    /**
     * Null when the three-argument constructor is used; child rows then show an empty customer
     * name.
     */
    private final List<Document> documents;

    public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listDataChild) {
        this(context, listDataHeader, listDataChild, null);
    }

    public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listDataChild, List<Document> documents) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
        this.documents = documents;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * A group row carries the indicator ImageView tagged "down" that the group-click handlers flip.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.dueDate)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        String documentNumber = (String) getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.documentNumber)).setText(documentNumber);
        // Stays empty when documents is null or no number matches; the loop does not stop at the
        // first match, so with duplicate document numbers the last one wins.
        String customerName = "";
        if (documents != null) {
            for (Document document : documents) {
                if (document.getDocumentNumber().equals(documentNumber)) {
                    customerName = document.getCustomerName();
                }
            }
        }
        ((TextView) convertView.findViewById(R.id.childCustomerName)).setText(customerName);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
