/*
 * Shows the signed-in employee's open service documents, grouped by due date, and keeps a local
 * SQLite copy of them in step with the server. onCreate greets the user, snapshots the local
 * document numbers and statuses into existDocumentList, then posts getUnclosedDocuments. The reply
 * is merged into the Documents, DocumentLines and DocumentExtensions tables, and populateList
 * rebuilds the expandable list from the database. Tapping a document fills a details panel from
 * its stored row, where the user can open its lines, reset its status, dial or navigate;
 * supervisors can reassign a document by long press. Most changes end in refreshData, which
 * restarts the activity so the snapshot, sync and list are built again in that order.
 */
package com.ralviro.servicecall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviro.servicecall.adapters.ExpandableListAdapter;
import com.ralviro.servicecall.documentLinesUtility.DocumentLinesActivity;
import com.ralviro.servicecall.gcm.GcmIntentService;
import com.ralviro.servicecall.gcm.NotificationUtils;
import com.ralviro.servicecall.sqlLite.SQLiteHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private TextView mUserName;
    private Brain brain;
    private ExpandableListView expListView;
    /**
     * Parses due dates in day/month/year form; populateList's comparator relies on it so headers
     * sort by calendar date rather than as text.
     */
    SimpleDateFormat formatter;

    /**
     * Shared request parameters: receiveDataFromServer adds to the instance created here, while
     * the employee-list and owner-change requests replace it with a fresh one so earlier keys are
     * not sent along.
     */
    private RequestParams params = new RequestParams();
    /**
     * slh is the shared helper; dbW carries the sync transaction and the status reset, dbR serves
     * every read, and both are fetched again from slh before later use.
     */
    private SQLiteHelper slh;
    private SQLiteDatabase dbW;

    /**
     * Snapshot of local rows, document number to documentStatus, taken once in onCreate before the
     * sync. A missing key or status 0 lets the sync overwrite the document and its lines; any
     * other status keeps the local copy.
     */
    private HashMap<String, Integer> existDocumentList;
    /**
     * Request codes that onActivityResult uses to tell the document-lines screen from the add-call
     * screen.
     */
    private int DOCUMENT_LINES = 4568, ADD_CALL = 1655;


    private TextView mCustomerName, mCustomerAddress, mCustomerID, mCustomerPhone, mCustomerMobile, mCustomerEmail,
            mDocumentRemarks;

    //Animations
    private Animation fadeIn, slideDown, bounce;


    /**
     * Details panel: its visibility decides what back does and whether a document-lines result
     * restarts the screen.
     */
    private FrameLayout detailsLayout;
    private Button watchDetails, changeDocumentStatus;
    /**
     * Shown only while the document sync request is in flight.
     */
    private ProgressBar mProgressBar;

    /**
     * These two string list are used to add header (document due date as group) and children of it (document number)
     * to listAdapter.
     */
    private List<String> listDataHeader;
    /**
     * Keyed by the same due-date strings as listDataHeader; together they map a group and child
     * position back to a document number.
     */
    private HashMap<String, List<String>> listDataChild;
    private SQLiteDatabase dbR;
    /**
     * Handles local broadcasts from the messaging code; it is registered in onResume and removed
     * in onPause, so push alerts are shown only while this screen is in front.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Request code matched in onRequestPermissionsResult for the phone-call permission asked for
     * in dial.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 1584;


    private String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("registrationComplete")) {
                    Log.e(TAG, "gcm successfully registered");
                } else if (intent.getAction().equals("sentTokenToServer")) {
                    Log.e(TAG, "GCM registration id is sent to our server");
                } else if (intent.getAction().equals("pushNotification")) {

                    // A push shows a dialog with the message extra; OK calls refreshData, which
                    // restarts the activity so a fresh sync runs, while No only closes the dialog.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    alertDialogBuilder.setTitle(getString(R.string.new_alert)).setMessage(getString(R.string.new_task_arrive) + "\n" + intent.getSerializableExtra("message").toString()).setCancelable(true).setIcon(R.drawable.ic_launcher).setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    refreshData(null);
                                }
                            }).setNegativeButton(getString(android.R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            }
        };

        // Registration starts only when Play Services reports success; otherwise checkPlayServices
        // has already shown a dialog or finished the activity.
        if (checkPlayServices()) {
            registerGCM();
        }

        // The application object is cast to Brain, which supplies the stored user details read
        // through getSP throughout this class.
        brain = (Brain) this.getApplicationContext();

        formatter = new SimpleDateFormat("dd/MM/yyyy");

        // Views and animations must be loaded before use: setHeader writes into mUserName, and the
        // list code uses slideDown and bounce.
        findViewById();
        animations();


        mUserName.startAnimation(fadeIn);

        setHeader();
        // The database handles must exist before populateDocumentList queries them, and the
        // snapshot must be taken before receiveDataFromServer, whose merge compares the server
        // reply against it.
        slh = SQLiteHelper.getInstance(getApplicationContext());
        dbW = slh.getWritableDatabase();
        dbR = slh.getReadableDatabase();

        /**
         * Here we save all local saved document into a hash map so that we can add any new document to local database.
         */
        populateDocumentList();

        receiveDataFromServer();


        onClickListeners();

    }//end onCreate


    /**
     * Wires the list's group tap, child tap and long-press handlers; each child handler resolves
     * its document number through listDataHeader and listDataChild, so it depends on populateList
     * having built those lists for the adapter now shown.
     */
    private void onClickListeners() {
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                ImageView mIndicatorGroup = (ImageView) v.findViewById(R.id.indicatorGroup);
                // The indicator's tag records its state, so each tap flips it between up and down;
                // returning false leaves the real expand or collapse to the list.
                if (mIndicatorGroup.getTag().equals("down")) {
                    mIndicatorGroup.setBackgroundResource(R.drawable.arrow_up_icon);
                    mIndicatorGroup.setTag("up");
                } else {
                    mIndicatorGroup.setBackgroundResource(R.drawable.arrow_down_icon);
                    mIndicatorGroup.setTag("down");
                }
                return false;
            }
        });

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                                        int childPosition, long id) {


                // Group position picks a due date, and child position picks a document inside that
                // date's list.
                final String documentNumber = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);

                String[] projection = {
                        "customerIdentificationNumber",
                        "customerPhone",
                        "customerName",
                        "customerAddress",
                        "customerMobile",
                        "customerEmail",
                        "documentRemarks",
                        "employeeName",
                        "employeeID"
                };

                dbR.close();
                dbR = slh.getReadableDatabase();
                Cursor onClickCursor = dbR.query("Documents", projection, "documentNumber = ?",
                        new String[]{documentNumber}, null, null, null);

                // finalIsOwner exists because the button listeners below are anonymous classes and
                // can capture only final locals; isOwner is worked out first in the loop.
                final boolean finalIsOwner;
                boolean isOwner = false;

                // If the query matched several rows, the last one's values remain on screen, and
                // isOwner is true if any of them matched.
                while (onClickCursor.moveToNext()) {

                    mCustomerName.setText(onClickCursor.getString(onClickCursor.getColumnIndex("customerName")));
                    mCustomerAddress.setText(onClickCursor.getString(onClickCursor.getColumnIndex("customerAddress")));
                    mCustomerID.setText(onClickCursor.getString(onClickCursor.getColumnIndex("customerIdentificationNumber")));
                    // A phone or mobile stored as the literal text null, which getString yields
                    // for a JSON null during the sync, is shown as a fixed placeholder instead.
                    mCustomerPhone.setText(onClickCursor.getString(onClickCursor.getColumnIndex("customerPhone")).equals("null") ?
                            "אין" : onClickCursor.getString(onClickCursor.getColumnIndex("customerPhone")));
                    mCustomerMobile.setText(onClickCursor.getString(onClickCursor.getColumnIndex("customerMobile")).equals("null") ?
                            "אין" : onClickCursor.getString(onClickCursor.getColumnIndex("customerMobile")));
                    mCustomerEmail.setText(onClickCursor.getString(onClickCursor.getColumnIndex("customerEmail")));
                    mDocumentRemarks.setText(onClickCursor.getString(onClickCursor.getColumnIndex("documentRemarks")));
                    // Ownership compares the logged-in user's ID, stored as text and parsed here,
                    // with the row's employeeID; a non-numeric stored ID would throw
                    // NumberFormatException.
                    if (Integer.valueOf(brain.getSP("userDetails", "userID")) == onClickCursor.getInt(onClickCursor.getColumnIndex("employeeID"))) {
                        isOwner = true;
                    }
                }
                onClickCursor.close();

                // The panel is shown and each field bounced, so a new selection stands out even
                // when the panel was already open.
                detailsLayout.setVisibility(View.VISIBLE);
                mCustomerName.startAnimation(bounce);
                mCustomerAddress.startAnimation(bounce);
                mCustomerID.startAnimation(bounce);
                mCustomerPhone.startAnimation(bounce);
                mCustomerMobile.startAnimation(bounce);
                mCustomerEmail.startAnimation(bounce);
                mDocumentRemarks.startAnimation(bounce);

                finalIsOwner = isOwner;

                // Listeners are replaced on every child tap, so the buttons always act on the last
                // tapped document.
                watchDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent documentLinesActivity = new Intent(MainActivity.this, DocumentLinesActivity.class);

                        documentLinesActivity.putExtra("documentNumber", documentNumber);
                        documentLinesActivity.putExtra("isOwner", finalIsOwner);
                        documentLinesActivity.putExtra("customerEmail", mCustomerEmail.getText().toString());
                        // The result comes back to onActivityResult under DOCUMENT_LINES, which
                        // closes the panel and restarts the screen.
                        startActivityForResult(documentLinesActivity, DOCUMENT_LINES);
                    }
                });

                changeDocumentStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                        // Confirming sets documentStatus to 0 and restarts the activity. On the
                        // next sync a status of 0 lets the server copy replace this document and
                        // clears its local lines and extensions, so local changes to it are
                        // discarded.
                        alertDialogBuilder.setTitle(getString(R.string.get_updates)).setMessage(getString(R.string.get_updates_message)).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        ContentValues document = new ContentValues();
                                        document.put("documentStatus", 0);
                                        dbW = slh.getWritableDatabase();
                                        dbW.update("Documents", document, "documentNumber = ?", new String[]{documentNumber});

                                        Intent intent = getIntent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        finish();
                                        startActivity(intent);

                                    }
                                }).setNegativeButton(getString(android.R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    }
                });
                // Returning false lets the list carry on with its own child-click handling.
                return false;
            }
        });

        expListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, final long id) {

                // long pressing header will not get any response.
                if (Integer.parseInt(brain.getSP("userDetails", "userIsSupper")) > 0 && ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    final int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    int childPosition = ExpandableListView.getPackedPositionChild(id);
                    final String documentNumber = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);

                    params = new RequestParams();
                    params.put("tableName", "Employees");

                    // First fetches the employee list, then builds the reassignment dialog from
                    // it; nothing opens if this request fails.
                    RestClient.get(params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                            final Dialog dialog = new Dialog(MainActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.change_owner_dialog);
                            dialog.setCancelable(false);

                            List<String> employees = new ArrayList<>();
                            final List<Integer> employeeIDs = new ArrayList<>();

                            // Names and IDs are filled in step so the spinner's selected index
                            // also indexes employeeIDs; a JSON error on an entry prints its trace
                            // and the loop moves on.
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    employees.add(response.getJSONObject(i).getString("EmployeeName"));
                                    employeeIDs.add(response.getJSONObject(i).getInt("EmployeeID"));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            final Spinner spinner = (Spinner) dialog.findViewById(R.id.employeeSpinner);
                            // Creating adapter for spinner
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, employees);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(dataAdapter);
                            Button confirm, cancel;
                            confirm = (Button) dialog.findViewById(R.id.okButton);
                            cancel = (Button) dialog.findViewById(R.id.cancelButton);
                            final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.dialogProgressBar);
                            confirm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The current owner is read from the local row; userID stays 0
                                    // when no row matches.
                                    int userID = 0;
                                    dbR = slh.getReadableDatabase();
                                    String[] projection = {
                                            "employeeID"
                                    };
                                    Cursor cursor = dbR.query("Documents", projection, "documentNumber = ?", new String[]{documentNumber}, null, null, null);
                                    while (cursor.moveToNext()) {
                                        userID = cursor.getInt(cursor.getColumnIndex("employeeID"));
                                    }
                                    cursor.close();

                                    // The post carries the current owner, the employee at the
                                    // spinner's selected index, and the document number.
                                    params = new RequestParams();
                                    params.put("action", "changeOwner");
                                    params.put("UserID", userID);
                                    params.put("NewOwnerID", employeeIDs.get(spinner.getSelectedItemPosition()));
                                    params.put("DocumentNumber", documentNumber);

                                    Log.e("dialog", params.toString());
                                    RestClient.post(params, new JsonHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            progressBar.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            // A nonzero Error is a refusal.
                                            Toast.makeText(dialog.getContext(), getString(response.optInt("Error", 1) == 0 ? R.string.change_successfully : R.string.change_failed), Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                            Toast.makeText(dialog.getContext(), getString(R.string.change_failed), Toast.LENGTH_SHORT).show();
                                        }

                                        // onFinish runs after success or failure, so the dialog
                                        // always closes and the screen restarts to show the new
                                        // owner or the unchanged data.
                                        @Override
                                        public void onFinish() {
                                            progressBar.setVisibility(View.GONE);
                                            dialog.dismiss();
                                            refreshData(null);
                                        }
                                    }, "api.php");


                                }
                            });
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // Failure only defers to the base handler; no dialog is shown.
                            super.onFailure(statusCode, headers, responseString, throwable);
                        }
                    }, "v1/get/list");

                }

                return false;
            }
        });
    }

    //***************************************************************
    //                  Local functions
    //**************************************************************


    private void registerGCM() {
        // The service is told what to do through the key extra; here it is asked to register.
        Intent intent = new Intent(this, GcmIntentService.class);
        intent.putExtra("key", "register");
        startService(intent);
    }


    private void animations() {

        // All three animations are loaded once and reused: fadeIn for the greeting, slideDown for
        // the list and bounce for the detail fields.
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        bounce = AnimationUtils.loadAnimation(this, R.anim.bounce);

    }

    /**
     * Reads every local document's number and status into a new existDocumentList; an empty table
     * gives an empty map, so the sync then inserts every document the server sends.
     */
    private void populateDocumentList() {
        String[] documentProjection = {
                "documentNumber",
                "documentStatus"
        };


        existDocumentList = new HashMap<>();
        Cursor cursor = dbR.query("Documents", documentProjection, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            existDocumentList.put(
                    cursor.getString(cursor.getColumnIndex("documentNumber")),
                    cursor.getInt(cursor.getColumnIndex("documentStatus"))
            );
        }
        cursor.close();

    }

    /**
     * Caches the views used by the handlers; it must run after setContentView, or every lookup
     * would return null.
     */
    private void findViewById() {
        mUserName = (TextView) findViewById(R.id.userName);
        expListView = (ExpandableListView) findViewById(R.id.expandableListView);

        mCustomerName = (TextView) findViewById(R.id.customerName);
        mCustomerAddress = (TextView) findViewById(R.id.customerAddress);
        mCustomerID = (TextView) findViewById(R.id.customerID);
        mCustomerPhone = (TextView) findViewById(R.id.customerPhone);
        mCustomerMobile = (TextView) findViewById(R.id.customerMobile);
        mCustomerEmail = (TextView) findViewById(R.id.customerEmail);
        mDocumentRemarks = (TextView) findViewById(R.id.documentRemarks);

        watchDetails = (Button) findViewById(R.id.watchDetails);
        detailsLayout = (FrameLayout) findViewById(R.id.detailsLayout);
        changeDocumentStatus = (Button) findViewById(R.id.changeDocumentStatus);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

    }


    /**
     * Picks a greeting by comparing now with today's boundaries at 06:00, noon, 15:00, 17:00 and
     * 20:00, then joins it with a comma string and the stored user name. For example, at 16:30 now
     * is after afternoon and before evening, so the third greeting is used.
     */
    private void setHeader() {

        Calendar morning = Calendar.getInstance();
        morning.set(Calendar.HOUR_OF_DAY, 6);
        morning.set(Calendar.MINUTE, 0);

        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR, 12);
        noon.set(Calendar.AM_PM, Calendar.AM);
        noon.set(Calendar.MINUTE, 0);

        Calendar afternoon = Calendar.getInstance();
        afternoon.set(Calendar.HOUR_OF_DAY, 15);
        afternoon.set(Calendar.MINUTE, 0);

        Calendar evening = Calendar.getInstance();
        evening.set(Calendar.HOUR_OF_DAY, 17);
        evening.set(Calendar.MINUTE, 0);

        Calendar night = Calendar.getInstance();
        night.set(Calendar.HOUR_OF_DAY, 20);
        night.set(Calendar.MINUTE, 0);

        Calendar now = Calendar.getInstance();

        String tUserName = brain.getSP("userDetails", "userName");
        if (now.after(morning) && now.before(noon)) {
            mUserName.setText(String.format("%s%s %s", getString(R.string.good_morning), getString(R.string.comma), tUserName));
        } else if (now.after(noon) && now.before(afternoon)) {
            mUserName.setText(String.format("%s%s %s", getString(R.string.good_none), getString(R.string.comma), tUserName));
        } else if (now.after(afternoon) && now.before(evening)) {
            mUserName.setText(String.format("%s%s %s", getString(R.string.good_after_none), getString(R.string.comma), tUserName));
        } else if (now.after(evening) && now.before(night)) {
            mUserName.setText(String.format("%s%s %s", getString(R.string.good_evening), getString(R.string.comma), tUserName));
        } else if (now.after(night) || now.before(morning)) {
            mUserName.setText(String.format("%s%s %s", getString(R.string.good_night), getString(R.string.comma), tUserName));
        }


    }

    /**
     * Asks the server for the employee's unclosed documents and merges them into the local tables.
     * Worked case: with local A at status 0, B at 1 and C at 0, and a reply listing A, B and D, C
     * is deleted with its lines and extensions, A is rewritten and its lines cleared, D is added,
     * and B is left as it was.
     */
    private void receiveDataFromServer() {

        params.put("action", "getUnclosedDocuments");
        params.put("EmployeeID", brain.getSP("userDetails", "userID"));


        RestClient.post(params, new JsonHttpResponseHandler() {

            private JSONArray documents;
            public JSONArray documentLines;

            @Override
            public void onStart() {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    // The merge is one transaction, so a reply that fails part way changes nothing.
                    dbW.beginTransaction();
                    documents = response.getJSONArray("Documents");

                    /**
                     * Here we have to check if recived last document list contains documents that exist
                     * in local database and if not exist anymore, remove local documents and its lines.
                     */

                    //start looping all local documents that saved before
                    for (String documentNumber : existDocumentList.keySet()) {

                        boolean existsOnServer = false;

                        //for every local document we have to check if is exist in last document list
                        for (int i = 0, j = documents.length(); i < j; i++) {

                            //if document exist
                            if (documentNumber.equals(documents.getJSONObject(i).getString("DocumentNumber"))) {
                                existsOnServer = true;
                            }

                        }

                        //if document is not exist anymore delete it both header and lines
                        if (!existsOnServer) {
                            dbW.delete("Documents", "documentNumber = ?", new String[]{documentNumber});
                            dbW.delete("DocumentLines", "documentNumber = ?", new String[]{documentNumber});
                            dbW.delete("DocumentExtensions", "documentExtensionDocumentNumber = ?", new String[]{documentNumber});
                        }
                    }
                    /**
                     * Here we have to check if recived last document list do not saved yet in local database yet
                     * then we create latest document in local database documents and documentLines tables
                     */

                    for (int i = 0, j = documents.length(); i < j; i++) {

                        /**
                         * If document is not saved or open and ready to be updated we save its lines again.
                        */
                        if ((existDocumentList.get(documents.getJSONObject(i).getString("DocumentNumber")) == null) ||
                                (existDocumentList.get(documents.getJSONObject(i).getString("DocumentNumber")) == 0)) {
                            ContentValues document = new ContentValues();
                            document.put("documentRemarks", documents.getJSONObject(i).getString("DocumentRemarks"));
                            document.put("customerIdentificationNumber", documents.getJSONObject(i).getString("CustomerIdentificationNumber"));
                            document.put("customerAddress", documents.getJSONObject(i).getString("CustomerAddress"));
                            document.put("documentNumber", documents.getJSONObject(i).getString("DocumentNumber"));
                            document.put("documentDueDate", documents.getJSONObject(i).getString("DocumentDueDate"));
                            document.put("customerPhone", documents.getJSONObject(i).getString("CustomerPhone"));
                            document.put("customerEmail", documents.getJSONObject(i).getString("CustomerEmail"));
                            document.put("customerName", documents.getJSONObject(i).getString("CustomerName"));
                            document.put("customerMobile", documents.getJSONObject(i).getString("CustomerMobile"));
                            document.put("employeeID", documents.getJSONObject(i).getInt("EmployeeID"));
                            document.put("employeeName", documents.getJSONObject(i).getString("EmployeeName"));

                            // replace inserts the row or swaps out a conflicting one; the
                            // document's lines and extensions are then cleared, so only the lines
                            // in this reply remain.
                            dbW.replace("Documents", "null", document);
                            dbW.delete("DocumentLines", "documentNumber = ?", new String[]{documents.getJSONObject(i).getString("DocumentNumber")});
                            dbW.delete("DocumentExtensions", "documentExtensionDocumentNumber = ?", new String[]{documents.getJSONObject(i).getString("DocumentNumber")});
                        }
                    }

                    documentLines = response.getJSONArray("DocumentLines");

                    // Lines are inserted only for documents whose snapshot status is missing or 0,
                    // matching the headers rewritten above; lines for documents with any other
                    // status are ignored.
                    for (int i = 0, j = documentLines.length(); i < j; i++) {
                        if ((existDocumentList.get(documentLines.getJSONObject(i).getString("DocumentNumber")) == null)
                                || (existDocumentList.get(documentLines.getJSONObject(i).getString("DocumentNumber")) == 0)) {

                            ContentValues documentLine = new ContentValues();

                            documentLine.put("documentLineQuantity", documentLines.getJSONObject(i).getInt("DocumentLineQuantity"));
                            documentLine.put("documentLineDescription", documentLines.getJSONObject(i).getString("DocumentLineDescription"));
                            documentLine.put("documentLineNumber", documentLines.getJSONObject(i).getInt("DocumentLineNumber"));
                            documentLine.put("itemName", documentLines.getJSONObject(i).getString("ItemName"));
                            documentLine.put("documentNumber", documentLines.getJSONObject(i).getString("DocumentNumber"));

                            dbW.insert("DocumentLines", "null", documentLine);
                        }
                    }
                    // Marking success before endTransaction commits the merge; the writable handle
                    // is then closed, and populateList fetches its own read handle.
                    dbW.setTransactionSuccessful();
                    dbW.endTransaction();
                    dbW.close();

                    populateList();

                } catch (Exception e) {
                    // Any JSON error stops the sync where it is and rolls the merge back. The list
                    // shows the calls stored before, and the user is told.
                    e.printStackTrace();
                    // endTransaction without setTransactionSuccessful rolls back; the check avoids
                    // ending a transaction that was never begun or has already ended.
                    if (dbW.isOpen() && dbW.inTransaction()) {
                        dbW.endTransaction();
                    }
                    populateList();
                    Toast.makeText(MainActivity.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onFinish() {
                // Runs after success or failure, so the progress bar hides either way.
                mProgressBar.setVisibility(View.GONE);
            }


        }, "api.php");

    }

    /**
     * Rebuilds groups and children from the Documents table: it collects distinct due dates,
     * queries each date for its document numbers, sorts the dates and installs a new adapter.
     */
    private void populateList() {


        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        String[] projection = {
                "documentNumber",
                "documentDueDate"
        };
        dbR = slh.getReadableDatabase();
        Cursor cursor = dbR.query("Documents", projection, null, null, null, null, null);

        while (cursor.moveToNext()) {
            // isListDataHeaderContains keeps each due date once, so documents with the same date
            // share one group.
            if (!isListDataHeaderContains(cursor.getString(cursor.getColumnIndex("documentDueDate")))) {
                listDataHeader.add(cursor.getString(cursor.getColumnIndex("documentDueDate")));
            }
        }
        cursor.close();

        for (String dueDate : listDataHeader) {
            Cursor cursor1 = dbR.query("Documents", projection, "documentDueDate = ?", new String[]{dueDate}, null, null, null);
            List<String> documentNumbers = new ArrayList<>();
            while (cursor1.moveToNext()) {
                documentNumbers.add(cursor1.getString(cursor1.getColumnIndex("documentNumber")));
            }
            listDataChild.put(dueDate, documentNumbers);
            cursor1.close();
        }

        // sort headers
        Collections.sort(listDataHeader, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                Date date1;
                Date date2;
                int result = 0;
                try {
                    date1 = formatter.parse(lhs);
                    date2 = formatter.parse(rhs);
                    result = date1.compareTo(date2);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return result;
            }
        });

        // A new adapter is set each time, so the list shows the freshly built header and child
        // collections.
        ExpandableListAdapter listAdapter = new ExpandableListAdapter(getApplicationContext(), listDataHeader, listDataChild);

        expListView.setAdapter(listAdapter);
        expListView.startAnimation(slideDown);

    }


    /**
     * Linear scan with equals; returns false on an empty list.
     */
    private boolean isListDataHeaderContains(String documentDueDate) {

        for (String dataHeader : listDataHeader) {
            if (dataHeader.equals(documentDueDate))
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open details panel, and finishes the activity only when the panel
        // is hidden.
        if (detailsLayout.getVisibility() == View.VISIBLE)
            detailsLayout.setVisibility(View.GONE);
        else
            finish();
    }

    /**
     * Restarts the activity with its own intent and no transition; onCreate then runs again,
     * taking a new snapshot, syncing and rebuilding the list. The view argument lets it serve as a
     * layout click handler and is unused.
     */
    public void refreshData(View view) {
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The document-lines result refreshes only while the details panel is still open, whatever
        // resultCode it carries.
        if (requestCode == DOCUMENT_LINES && detailsLayout != null && detailsLayout.getVisibility() == View.VISIBLE) {
            detailsLayout.setVisibility(View.GONE);
            refreshData(null);
        }

        // For adding a call, any result other than RESULT_OK, a back press included, shows the
        // error toast.
        if (requestCode == ADD_CALL) {
            if (resultCode == RESULT_OK) {
                refreshData(null);
            } else {
                Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register a local broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("pushNotification"));
        // Pending notifications are cleared whenever the screen comes to the front.
        NotificationUtils.clearNotifications();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    public void logout(View view) {
        // Clears auto-login, and the password kept for it, so the next start does not sign in again
        // on its own.
        brain.setSP("userDetails", "isAutoLogin", "false");
        brain.setSP("userDetails", "userPassword", "");
        finish();
    }

    /**
     * Opens the customer address in a navigation app through its URL scheme, encoded so spaces and
     * symbols survive; if no app handles that URI, the store listing for the app is opened
     * instead.
     */
    public void navigate(View view) {
        try {
            String url = "waze://?q=" + Uri.encode(mCustomerAddress.getText().toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
            startActivity(intent);
        }
    }

    /**
     * Dials the text of the tapped view directly. On Android 6 and later without CALL_PHONE, it
     * only asks for the permission and places no call, so the user must tap again after granting.
     */
    public void dial(View view) {
        TextView phoneNumber = (TextView) view;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCallPhonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                        REQUEST_CODE_ASK_PERMISSIONS);
            } else {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber.getText().toString()));
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber.getText().toString()));
            startActivity(intent);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Only the first result is read, since dial asks for one permission.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    Toast.makeText(this, "לחץ שוב לחיוג", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Permission Denied
                    Toast.makeText(this, "Dial Denied by user", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Returns true only when Play Services is available. A resolvable problem shows the platform's
     * fix-up dialog and keeps the screen; anything else shows a toast and finishes the activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported. Google Play Services not installed!");
                Toast.makeText(getApplicationContext(), "This device is not supported. Google Play Services not installed!", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * The result returns under ADD_CALL, where success restarts the screen to sync again and
     * anything else shows an error toast.
     */
    public void addCall(View view) {
        Intent addCall = new Intent(this, AddCall.class);
        startActivityForResult(addCall, ADD_CALL);
    }

    /**
     * Opened without a result request, so returning from it does not refresh this screen.
     */
    public void callHistory(View view) {
        Intent callHistory = new Intent(this, CallHistory.class);
        startActivity(callHistory);
    }
}
