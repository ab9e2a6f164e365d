/*
 * Runs a screen for entering a new service call across two tabs, one for document lines and one
 * for the document itself. On save, `addCall` asks both fragments for their data and checks it. It
 * wraps the data in a JSON request with action "addCall" and posts it. A reply with Error 0 ends
 * the screen with RESULT_OK. Back and close ask for confirmation before leaving. The fragment
 * fields are created in `setupViewPager` during `onCreate`, so `addCall` depends on `onCreate`
 * having run first.
 */
package com.ralviro.servicecall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralviro.servicecall.adapters.ViewPagerAdapter;
import com.ralviro.servicecall.documentLinesUtility.DocumentLinesFragment;
import com.ralviro.servicecall.documentUtility.DocumentFragment;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCall extends AppCompatActivity {
    /**
     * Kept as fields so `addCall` can read each fragment's data later; they are assigned only in
     * `setupViewPager`.
     */
    private DocumentLinesFragment documentLines;
    private DocumentFragment document;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProgressBar mProgressBar;

    /**
     * Indexed by tab position, so the order must match the order fragments are added: index 0 is
     * lines, index 1 is the document.
     */
    private int[] tabIcons = {
            R.drawable.ic_action_document_lines,
            R.drawable.ic_action_document
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_call);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter must be set before `setupWithViewPager` at the tabs step, because the tabs
        // are built from it. `setupTabIcons` must come after that, since the tabs do not exist
        // until then.
        setupViewPager(viewPager);
        mProgressBar=(ProgressBar)findViewById(R.id.progressBar);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();

    }

    private void setupTabIcons() {
        // Expects exactly two tabs; positions 0 and 1 match the two fragments added in
        // `setupViewPager`.
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        documentLines = new DocumentLinesFragment();
        // Added first, so this fragment sits at position 0, which `addCall` switches to when lines
        // are missing.
        adapter.addFragment(documentLines, "שורות למסמך");
        document = new DocumentFragment();
        adapter.addFragment(document, "מסמכים");
        viewPager.setAdapter(adapter);
        // Opens on the document tab at position 1 rather than the lines tab.
        viewPager.setCurrentItem(1);
    }

    /**
     * A null from either fragment counts as missing input; the request is posted only when both
     * are non-null.
     */
    public void addCall(View view) {
        JSONObject object = new JSONObject();

        JSONObject documentJO;
        JSONArray documentLinesJA;
        try {
            documentJO = document.getData();
            documentLinesJA = documentLines.getData();
            // The document is checked first, so when both are null the user is sent to tab 1 with
            // the customer-name message, not the lines message.
            if (documentJO == null) {
                viewPager.setCurrentItem(1);
                Toast.makeText(this, getString(R.string.empty_customer_name), Toast.LENGTH_SHORT).show();
            } else {
                if (documentLinesJA == null) {
                    viewPager.setCurrentItem(0);
                    Toast.makeText(this, getString(R.string.empty_lines), Toast.LENGTH_SHORT).show();
                } else {
                    object.put("action", "addCall");
                    object.put("document", documentJO);
                    object.put("documentLines", documentLinesJA);
                    // Logs the full request body at error level before sending.
                    Log.e("data-pass", object.toString());
                    postToServer(object);

                }
            }

        } catch (JSONException | UnsupportedEncodingException e) {
            // `JSONException` can come from the puts or the fragments' `getData`, and
            // `UnsupportedEncodingException` from `postToServer`. Either is only printed, so the
            // user gets no toast here.
            e.printStackTrace();
        }


    }

    /**
     * The View argument is not read, which lets `onBackPressed` pass null. Confirming sets the
     * same RESULT_OK as a successful save.
     */
    public void closeActivity(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(getString(R.string.unsaved_data))
                .setMessage(getString(R.string.unsaved_work_message))
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent returnIntent = new Intent();
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // `super` is not called, so leaving depends entirely on the user confirming in the dialog.
        this.closeActivity(null);
    }

    private void postToServer(JSONObject object) throws UnsupportedEncodingException {
        // The JSON text becomes the request body; the constructor's `UnsupportedEncodingException`
        // is passed up to `addCall`.
        StringEntity entity = new StringEntity(object.toString());

        RestClient.post(this, entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // Shown when the request starts and hidden again in `onFinish`, which runs after
                // either success or failure.
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {
                    // Only Error == 0 closes the screen. Any other value keeps the activity open
                    // and says that the call was not saved.
                    if (response.getInt("Error") == 0) {
                        Intent returnIntent = new Intent();
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    } else {
                        Toast.makeText(AddCall.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Reached when the reply has no "Error" key or its value is not an int; the
                    // message is logged and shown as a toast.
                    Log.e("ADDCALL", e.getMessage());
                    Toast.makeText(AddCall.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                Log.e("ADDCALL", responseString);
                Toast.makeText(AddCall.this, responseString, Toast.LENGTH_SHORT).show();
                // The screen stays open with what was entered, so save can be tapped again.
            }

            @Override
            public void onFinish() {
                mProgressBar.setVisibility(View.GONE);
            }

        }, "api.php");
    }

}
