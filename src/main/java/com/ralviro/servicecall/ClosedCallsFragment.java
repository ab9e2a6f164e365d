/*
 * Loads the signed-in employee's closed service calls from the server and shows their document
 * numbers grouped under due-date headers, newest date first. After the fragment's view is created,
 * setExpandableListView posts the request, and its success handler fills documentList and calls
 * populateList. populateList builds listDataHeader and listDataChild from documentList. Typing in
 * the search bar calls filterList, which builds a narrowed copy of those two collections and swaps
 * in a new adapter. Tapping a call opens it in the browser under an encoded number.
 */
package com.ralviro.servicecall;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralviro.servicecall.adapters.ExpandableListAdapter;
import com.ralviro.servicecall.documentUtility.Document;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClosedCallsFragment extends Fragment{

    private String employeeID;
    private EditText mSearchBar;
    /**
     * Kept across view recreations; put replaces a key's value, so each request carries one action
     * and one EmployeeID.
     */
    private RequestParams params = new RequestParams();
    private ExpandableListView expandableListView;
    private ProgressBar mProgressBar;
    private ExpandableListAdapter listAdapter;
    private HashMap<String, List<String>> listDataChild;
    private ArrayList<String> listDataHeader;
    /**
     * Reads the due-date header strings as day/month/year; it is used only by the header sort in
     * populateList.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yyyy");
    /**
     * The full, unfiltered list from the last load; populateList and filterList both read it, and
     * every adapter is handed it.
     */
    private ArrayList<Document> documentList = new ArrayList<>();

    public ClosedCallsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The fragment must be created with arguments holding "employeeID", or this line throws.
        employeeID = getArguments().getString("employeeID");
        View view = inflater.inflate(R.layout.fragment_closed_calls, container, false);
        expandableListView = (ExpandableListView) view.findViewById(R.id.expandableListView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mSearchBar= (EditText) view.findViewById(R.id.searchBar);
        // Cleared before the watcher is attached, so this reset does not start a filter pass.
        mSearchBar.setText("");
        mSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change rebuilds the list from the full data, so deleting characters brings
                // hidden calls back.
                filterList(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setExpandableListView();

        return view;
    }

    private void filterList(String s) {
        // Nothing to filter until the documents have been loaded
        if (listDataChild == null || listDataHeader == null) {
            return;
        }
        // The clone is shallow and its lists are shared with listDataChild, which is why each list
        // is copied before any number is removed from it.
        HashMap<String, List<String>> tempListDataChild = (HashMap) listDataChild.clone();
        ArrayList<String> tempListDataHeader = (ArrayList)listDataHeader.clone();
        // A call that does not match leaves its date's list, and a date with no call left goes.
        for (Document document : documentList) {
            // The match is a case-sensitive substring test: the query "Ab" keeps "Abc Ltd" and
            // drops "abc ltd". An empty query matches every name and removes nothing.
            if (!document.getCustomerName().contains(s)) {
                List<String> documentNumbers = new ArrayList<>(tempListDataChild.get(document.getDocumentDueDate()));
                documentNumbers.remove(document.getDocumentNumber());
                tempListDataChild.put(document.getDocumentDueDate(), documentNumbers);
                if (documentNumbers.isEmpty()) {
                    tempListDataChild.remove(document.getDocumentDueDate());
                    // The cloned header list keeps its sorted order, so the remaining dates still
                    // show newest first.
                    tempListDataHeader.remove(document.getDocumentDueDate());
                }
            }
        }
        // A new adapter is built each time rather than the current one being changed, so
        // listAdapter always matches what is shown.
        listAdapter = new ExpandableListAdapter(getContext(), tempListDataHeader, tempListDataChild,documentList);
        expandableListView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }

    private void setExpandableListView() {
        // The server picks the operation from "action"; "EmployeeID" limits the results to this
        // employee's documents.
        params.put("action", "getClosedDocuments");
        params.put("EmployeeID",employeeID);
        // The request is asynchronous, and the click listeners below are set before any data
        // arrives.
        RestClient.post(params, new JsonHttpResponseHandler() {
            private JSONArray documents;

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Shown while data moves; onFinish hides it after success or failure.
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A missing key or a value of the wrong type throws a JSONException; the catch
                    // below turns it into a toast, and populateList is then skipped.
                    documents = response.getJSONArray("Documents");
                    int documentCount=documents.length();
                    // A view made again (a tab swiped back to) loads the list anew.
                    documentList.clear();

                    for(int i=0;i<documentCount;i++){

                        Document document = new Document();
                        document.setDocumentRemarks(documents.getJSONObject(i).getString("DocumentRemarks"));
                        document.setCustomerIdentificationNumber(documents.getJSONObject(i).getString("CustomerIdentificationNumber"));
                        document.setCustomerAddress(documents.getJSONObject(i).getString("CustomerAddress"));
                        document.setDocumentNumber(documents.getJSONObject(i).getString("DocumentNumber"));
                        document.setDocumentDueDate(documents.getJSONObject(i).getString("DocumentDueDate"));
                        document.setCustomerPhone(documents.getJSONObject(i).getString("CustomerPhone"));
                        document.setCustomerEmail(documents.getJSONObject(i).getString("CustomerEmail"));
                        document.setCustomerName(documents.getJSONObject(i).getString("CustomerName"));
                        document.setCustomerMobile(documents.getJSONObject(i).getString("CustomerMobile"));
                        // EmployeeID is the only field read as an int; every other field is kept
                        // as a string.
                        document.setEmployeeID(documents.getJSONObject(i).getInt("EmployeeID"));
                        document.setEmployeeName(documents.getJSONObject(i).getString("EmployeeName"));

                        documentList.add(document);
                    }

                    // Runs only after every document has parsed, so the headers and children are
                    // built from a complete list.
                    populateList();

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            }



            @Override
            public void onFinish() {
                mProgressBar.setVisibility(View.GONE);
            }
        } , "api.php");

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // The group layout must give indicatorGroup a tag, because a view with no tag
                // throws here; the tag records which arrow is shown.
                ImageView mIndicatorGroup = (ImageView)  v.findViewById(R.id.indicatorGroup);
                if(mIndicatorGroup.getTag().equals("down")){
                    mIndicatorGroup.setBackgroundResource(R.drawable.arrow_up_icon);
                    mIndicatorGroup.setTag("up");
                }else{
                    mIndicatorGroup.setBackgroundResource(R.drawable.arrow_down_icon);
                    mIndicatorGroup.setTag("down");
                }
                // Returning false lets the list do its own expand or collapse after the arrow
                // flips.
                return false;
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                // The child is a document-number string and must parse as an int.
                int documentNumber = Integer.valueOf((String) listAdapter.getChild(groupPosition, childPosition));
                // Swap the low and high 16-bit halves of the document number
                int encodeDocumentNumber= ((((documentNumber & 0xffff) << 16) + ((documentNumber & 0xffff0000) >> 16)));


                String link = "http://203.0.113.10/TS/index.html#?ID=" + String.valueOf(encodeDocumentNumber);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                // ACTION_VIEW with a web URI hands the page to whichever browser the device
                // offers.
                startActivity(browserIntent);

                return false;
            }
        });

    }

    private void populateList() {
        // New collections replace the old ones, so a later filter pass works on the latest load.
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        for(Document document : documentList){
            // Each date is added once, in the order it first appears, before the sort below.
            if(!isListDataHeaderContains(listDataHeader,document.getDocumentDueDate())){
                listDataHeader.add(document.getDocumentDueDate());
            }
        }

        // Each date collects its document numbers in documentList order.
        for (String dueDate : listDataHeader){
            List<String> documentNumbers = new ArrayList<>();
            for(Document document : documentList){
                if(document.getDocumentDueDate().equals(dueDate)){
                    documentNumbers.add(document.getDocumentNumber());
                }
            }
            listDataChild.put(dueDate,documentNumbers);
        }

        // Sorting headers after the map is filled is fine, because the map is keyed by the date
        // string and not by position.
        Collections.sort(listDataHeader, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                int r=0;
                try {
                    Date d1 = formatter.parse(lhs);
                    Date d2 = formatter.parse(rhs);
                    // The comparison is reversed, so a later day sorts before an earlier one. A
                    // header that fails to parse compares equal to the others and keeps its
                    // relative place.
                    r=d2.compareTo(d1);
                }catch (ParseException e){

                    e.printStackTrace();
                }
                return r;
            }
        });

        // The first adapter shows the full grouped list; filterList replaces it while the user
        // types.
        listAdapter = new ExpandableListAdapter(this.getContext(), listDataHeader, listDataChild,documentList);
        expandableListView.setAdapter(listAdapter);
    }


    /**
     * A linear equals-based scan, with the same result as listDataHeader.contains.
     */
    private boolean isListDataHeaderContains(ArrayList<String> listDataHeader, String documentDueDate) {
        for(String dataHeader : listDataHeader){
            if(dataHeader.equals(documentDueDate))
                return true;
        }
        return false;
    }
}
