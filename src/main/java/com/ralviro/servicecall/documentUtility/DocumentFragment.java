/*
 * Builds a form for a new document: a customer chosen by name from a list fetched from the server,
 * an employee from a spinner, a due date and free-text comments, and turns the entries into a JSON
 * object. onCreateView inflates the layout, binds the widgets, then starts asynchronous list
 * requests through RestClient whose callbacks fill the adapters. Each list of names is kept
 * parallel to a list of IDs, so an exact name or a spinner position maps back to an ID. getData
 * reads the widgets, so it needs the view to exist; it looks up the IDs and returns null while the
 * customer entry does not match a loaded name.
 */
package com.ralviro.servicecall.documentUtility;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralviro.servicecall.Brain;
import com.ralviro.servicecall.R;
import com.ralviro.servicecall.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentFragment extends Fragment {

    private View view;
    private Brain brain;
    private AutoCompleteTextView customerAutoComplete;
    private Spinner employeeSpinner;
    private DatePicker dueDatePicker;
    private EditText comments;
    /**
     * customers and customersIDs are filled in the same loop, so a name's index in customers is
     * also the index of its ID; both stay null until the customer request succeeds.
     */
    private List<String> customers;
    /**
     * employeeIDs lines up with the spinner entries the same way, so the selected spinner position
     * indexes it directly.
     */
    private ArrayList<Integer> customersIDs, employeeIDs;
    private ArrayAdapter<String> adapter;
    /**
     * Parameters for the customer list request; setAdapters replaces this object with a new one
     * before asking for employees.
     */
    private RequestParams params = new RequestParams();
    private Animation bounce;

    /**
     * The framework re-creates fragments through this no-argument constructor, so nothing can be
     * passed in here.
     */
    public DocumentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is cast to Brain, which supplies the stored user details read in
        // setAdapters and the text conversion used by getData.
        brain = (Brain) getActivity().getApplicationContext();
        // Loaded once here and started on the four widgets each time the view is built.
        bounce = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);


    }

    /**
     * Starts the customer request, fills the employee spinner either locally or from a second
     * request, and starts the animations; the requests are asynchronous, so the widgets get their
     * adapters later, in the callbacks.
     */
    private void setAdapters() {

        params.put("tableName", "Customers");
        RestClient.get(params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // The field stays disabled until onSuccess re-enables it; onFailure does not, so
                // after a failed request it stays disabled.
                customerAutoComplete.setEnabled(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                customers = new ArrayList<>();
                customersIDs = new ArrayList<>();
                // Each row must carry CustomerID and CustomerName; a row that throws is logged and
                // the loop moves on to the next one.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        customersIDs.add(response.getJSONObject(i).getInt("CustomerID"));
                        customers.add(response.getJSONObject(i).getString("CustomerName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, customers);
                customerAutoComplete.setAdapter(adapter);
                customerAutoComplete.setEnabled(true);
                // The validator and focus listener are attached only once the list exists, since
                // isValid reads customers.
                customerAutoComplete.setValidator(new Validator());
                customerAutoComplete.setOnFocusChangeListener(new FocusListener());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        }, "v1/get/list");

        // When userIsSupper is "0" the user can only assign themselves: the spinner gets one entry
        // built from the stored name and ID, so the selection below resolves to index 0. Any other
        // value loads every employee from the server.
        if (brain.getSP("userDetails", "userIsSupper").equals("0")) {
            List<String> employees = new ArrayList<>();
            employees.add(brain.getSP("userDetails", "userName"));
            employeeIDs = new ArrayList<>();
            employeeIDs.add(Integer.valueOf(brain.getSP("userDetails", "userID")));

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, employees);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            employeeSpinner.setAdapter(dataAdapter);
            employeeSpinner.setSelection(employeeIDs.indexOf(Integer.valueOf(brain.getSP("userDetails", "userID"))));

        } else {
            // A new params object gives the employee request its own parameters, holding only
            // tableName Employees.
            params = new RequestParams();
            params.put("tableName", "Employees");
            RestClient.get(params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    List<String> employees = new ArrayList<>();
                    employeeIDs = new ArrayList<>();
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            employees.add(response.getJSONObject(i).getString("EmployeeName"));
                            employeeIDs.add(response.getJSONObject(i).getInt("EmployeeID"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, employees);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    employeeSpinner.setAdapter(dataAdapter);
                    // Preselects the signed-in user's own entry by finding their stored ID among
                    // the fetched IDs.
                    employeeSpinner.setSelection(employeeIDs.indexOf(Integer.valueOf(brain.getSP("userDetails", "userID"))));

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            }, "v1/get/list");

        }

        // Runs at once, while the list requests may still be pending.
        customerAutoComplete.startAnimation(bounce);
        employeeSpinner.startAnimation(bounce);
        dueDatePicker.startAnimation(bounce);
        comments.startAnimation(bounce);
    }

    /**
     * Must run before setAdapters, which uses all four widgets both directly and in its callbacks.
     */
    private void findViewByIds() {

        customerAutoComplete = (AutoCompleteTextView) view.findViewById(R.id.customerAutoComplete);
        employeeSpinner = (Spinner) view.findViewById(R.id.employeeSpinner);
        dueDatePicker = (DatePicker) view.findViewById(R.id.dueDatePicker);
        comments = (EditText) view.findViewById(R.id.comments);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.view = inflater.inflate(R.layout.fragment_document, container, false);
        findViewByIds();
        setAdapters();
        return view;
    }

    /**
     * Returns null when the typed text is not exactly one of the loaded customer names, or when the
     * list has not loaded. The match is case-sensitive because List.indexOf uses equals. In that
     * case validation runs, which shows the error and clears the field once the list has loaded.
     */
    public JSONObject getData() {

        JSONObject jsonObject = new JSONObject();

        try {
            // customers is null until the customer list has arrived.
            if (customers != null && customers.indexOf(customerAutoComplete.getText().toString()) != -1) {
                // indexOf takes the first exact match, so two customers with the same name both
                // resolve to the first one's ID.
                jsonObject.put("customerID", customersIDs.get(customers.indexOf(customerAutoComplete.getText().toString())));
                // The spinner position indexes employeeIDs directly because the spinner entries
                // and the IDs were added in the same order.
                jsonObject.put("employeeID", employeeIDs.get(employeeSpinner.getSelectedItemPosition()));
                jsonObject.put("dueDate", getDate());
                jsonObject.put("comments", brain.convertToUTF8(comments.getText().toString()));
            } else {
                customerAutoComplete.performValidation();
                jsonObject =null;
            }
        } catch (JSONException e) {
            // A JSONException from put is only logged, and the partly filled object is still
            // returned.
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * DatePicker months are zero-based, like Calendar's, so 5 March arrives as month 2 and passes
     * straight through. The time of day stays at the current time, on the 24-hour clock ("HH").
     */
    private String getDate() {
        int day = dueDatePicker.getDayOfMonth();
        int month = dueDatePicker.getMonth();
        int year = dueDatePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return dt.format(calendar.getTime());
    }

    /**
     * Accepts text only when it equals a loaded customer name exactly; otherwise
     * AutoCompleteTextView replaces the text with what fixText returns.
     */
    class Validator implements AutoCompleteTextView.Validator {
        @Override
        public boolean isValid(CharSequence text) {
            return customers.indexOf(text.toString()) > -1;
        }

        @Override
        public CharSequence fixText(CharSequence invalidText) {
            // Flags the field with the required-field error and returns an empty string, which
            // becomes the field's new text.
            customerAutoComplete.setError(getString(R.string.error_required_field_empty));
            return "";
        }
    }

    /**
     * Runs when focus is gained and when it is lost, first clearing any earlier error so a stale
     * message goes away and the check runs again on the current text.
     */
    class FocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            customerAutoComplete.setError(null);
            ((AutoCompleteTextView) v).performValidation();
        }
    }


}
