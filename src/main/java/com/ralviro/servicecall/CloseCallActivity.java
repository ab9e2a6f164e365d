package com.ralviro.servicecall;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviro.servicecall.sqlLite.SQLiteHelper;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.loopj.android.http.Base64;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloseCallActivity extends Activity {

    //gui components
    private SignaturePad mSignaturePad;
    private Button mClearButton;
    private Button mSaveButton;
    private EditText mPersonName;
    private EditText mSignaturePosition;
    private EditText mSignatureID;
    private EditText mSignatureEmail;
    private EditText mComments;
    private TextView mSignatureHint;
    /**
     * Both handles come from the one helper instance; reads go through dbR and every insert and
     * delete through dbW.
     */
    private SQLiteDatabase dbW;
    private SQLiteDatabase dbR;
    /**
     * Key for every query and delete in this activity, taken from the intent extras in onCreate.
     */
    private String documentNumber;
    /**
     * Starts as the intent extra, but buildJson overwrites it with the email field's text just
     * before sending.
     */
    private String customerEmail;
    private ProgressBar mProgressBar;
    /**
     * Application object cast in onCreate, used for the connectivity check and the convertToUTF8
     * conversion of column values.
     */
    private Brain brain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_call);
        findViewById();
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry both extras; documentNumber keys every later query and
        // the request.
        documentNumber = bundle.getString("documentNumber");
        customerEmail = bundle.getString("customerEmail");
        mSignatureEmail.setText(customerEmail);

        animate();

        SQLiteHelper slh = SQLiteHelper.getInstance(getApplicationContext());
        dbW = slh.getWritableDatabase();
        dbR = slh.getReadableDatabase();
        brain = (Brain) getApplicationContext();
        // Save and clear are enabled only after the pad reports a signature; clearing disables
        // both again and brings the hint back.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                mSignatureHint.setVisibility(View.GONE);
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSignatureHint.setVisibility(View.VISIBLE);
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Errors from a previous press are cleared first. Only the first failing field
                // then gets an error, checked in the order name, position, ID, where the ID must
                // also pass isValidID. Comments may be empty, and saveData runs only when all
                // three required fields pass.
                mPersonName.setError(null);
                mSignaturePosition.setError(null);
                mSignatureID.setError(null);
                String sPersonName = mPersonName.getText().toString();
                String sSignaturePosition = mSignaturePosition.getText().toString();
                String sSignatureID = mSignatureID.getText().toString();
                String sComments = mComments.getText().toString();
                if (sPersonName.isEmpty()) {
                    mPersonName.setError(getString(R.string.error_required_field_empty), null);
                } else if (sSignaturePosition.isEmpty()) {
                    mSignaturePosition.setError(getString(R.string.error_required_field_empty));
                } else if (sSignatureID.isEmpty() || !isValidID(sSignatureID)) {
                    mSignatureID.setError(getString(R.string.error_required_field_empty));
                } else {
                    saveData(sPersonName, sSignaturePosition, sSignatureID, sComments, mSignaturePad.getSignatureBitmap());
                }
            }
        });

        checkIfFirstLineExist();

    }


    /**
     * One loaded bounce animation is shared by all six inputs.
     */
    private void animate() {
        Animation bounce = AnimationUtils.loadAnimation(this, R.anim.bounce);
        mPersonName.startAnimation(bounce);
        mSignaturePosition.startAnimation(bounce);
        mSignatureID.startAnimation(bounce);
        mComments.startAnimation(bounce);
        mSignaturePad.startAnimation(bounce);
        mSignatureEmail.startAnimation(bounce);
    }

    /**
     * Must run right after setContentView, because every other method uses these fields.
     */
    private void findViewById() {
        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        mClearButton = (Button) findViewById(R.id.clear_button);
        mSaveButton = (Button) findViewById(R.id.save_button);
        mPersonName = (EditText) findViewById(R.id.personName);
        mSignaturePosition = (EditText) findViewById(R.id.signaturePosition);
        mSignatureID = (EditText) findViewById(R.id.signatureID);
        mSignatureEmail = (EditText) findViewById(R.id.signatureEmail);
        mComments = (EditText) findViewById(R.id.comments);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mSignatureHint = (TextView) findViewById(R.id.signature_hint);
    }

    // Check-digit validation: odd-position digits are added as is, even-position digits are doubled and their digits summed
    private boolean isValidID(String sSignatureID) {
        // Digit positions are counted from the rightmost digit, two per loop pass. For example,
        // with "18", 8 is added (sum 8), then 1 doubles to 2 (sum 10), and 10 % 10 == 0, so it is
        // valid. A doubled digit is at most 18, so digit % 10 plus digit / 10 is its digit sum: 7
        // doubles to 14 and adds 1 + 4. Text with non-digits, or a value beyond int range, makes
        // parseInt throw, and the method returns false.
        try {
            int ID = Integer.parseInt(sSignatureID);
            int sum = 0;
            while (ID > 0) {
                int digit = ID % 10;
                sum += digit;
                ID /= 10;
                digit = ID % 10;
                digit *= 2;
                sum += digit % 10;
                sum += digit / 10;
                ID /= 10;
            }
            return sum % 10 == 0;

        } catch (Exception e) {
            return false;
        }
    }

    private void checkIfFirstLineExist() {
        boolean IsFirstLineExist = false;

        //DocumentLines Table
        String[] linesProjection = {
                "documentLineNumber",
                "documentLineSerialNumber",
                "documentLineRemark",
                "documentLineDescription",
                "itemName"
        };
        Cursor cursor = dbR.query(
                "DocumentLines",
                linesProjection,
                "documentNumber = ?",
                new String[]{String.valueOf(documentNumber)},
                null,null,null
        );

        // Stops at the first row whose line number is 0; rows for other lines are skipped.
        while (cursor.moveToNext()) {
            int lineNumber = cursor.getInt(cursor.getColumnIndex("documentLineNumber"));
            if (lineNumber == 0) {
                mPersonName.setText(cursor.getString(cursor.getColumnIndex("itemName")));
                mSignaturePosition.setText(cursor.getString(cursor.getColumnIndex("documentLineDescription")));
                mSignatureID.setText(cursor.getString(cursor.getColumnIndex("documentLineSerialNumber")));
                mComments.setText(cursor.getString(cursor.getColumnIndex("documentLineRemark")));
                IsFirstLineExist = true;
                break;
            }

        }
        cursor.close();
        //DocumentExtensions Table

        String[] documentExtensionsProjection = {
                "documentExtensionDocumentNumber",
                "documentExtensionLineNumber",
                "documentExtensionPicture"
        };

        Cursor documentExtensionCursor = dbR.query(
                "DocumentExtensions",
                documentExtensionsProjection,
                "documentExtensionDocumentNumber = ?",
                new String[]{String.valueOf(documentNumber)},
                null, null, null
        );

        // The blob holds the PNG bytes that saveData stored, decoded back into a bitmap here.
        while (documentExtensionCursor.moveToNext()) {
            int lineNumber = documentExtensionCursor.getInt(documentExtensionCursor.getColumnIndex("documentExtensionLineNumber"));

            if (lineNumber == 0) {
                byte[] byteArray = documentExtensionCursor.getBlob(documentExtensionCursor.getColumnIndex("documentExtensionPicture"));
                final Bitmap bm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                // View.post queues the call on the pad's message queue, so the bitmap is set after
                // onCreate returns rather than during it.
                mSignaturePad.post(new Runnable() {
                    @Override
                    public void run() {

                        mSignaturePad.setSignatureBitmap(bm);
                    }
                });
                IsFirstLineExist = true;
                break;
            }

        }
        documentExtensionCursor.close();


        if (IsFirstLineExist) {
            setEnabled(false);
        }
    }

    /**
     * mSaveButton and mClearButton are left alone here; callers set those separately.
     */
    private void setEnabled(boolean flag) {
        mPersonName.setEnabled(flag);
        mSignaturePosition.setEnabled(flag);
        mSignatureID.setEnabled(flag);
        mSignatureEmail.setEnabled(flag);
        mComments.setEnabled(flag);
        mSignaturePad.setEnabled(flag);
    }

    /**
     * Inserts the signer line and picture at most once per document, then hands off to buildJson.
     */
    private void saveData(String sPersonName, String sSignaturePosition, String sSignatureID, String sComments, Bitmap signatureBitmap) {

        //DocumentLines Table
        String[] linesProjection = {
                "documentLineNumber",
                "documentLineIsValid",
                "documentLineIsDone",
                "documentLineSerialNumber",
                "documentLineRemark",
                "documentLineDescription",
                "itemName"
        };
        Cursor cursor = dbR.query(
                "DocumentLines",
                linesProjection,
                "documentNumber = ?",
                new String[]{String.valueOf(documentNumber)},
                null,null,null
        );
        int lineNumber = -1;
        while (cursor.moveToNext()) {

            lineNumber = cursor.getInt(cursor.getColumnIndex("documentLineNumber"));

            if (lineNumber == 0) {
                break;
            }
        }
        cursor.close();

        if (lineNumber == 0) {
            Log.e("cursor", "line number 0 exist");
        } else {

                ContentValues documentLine = new ContentValues();
                documentLine.put("documentLineQuantity", 1);
                documentLine.put("documentLineDescription", sSignaturePosition);
                documentLine.put("documentLineNumber", 0);
                documentLine.put("itemName", sPersonName);
                documentLine.put("documentNumber", documentNumber);
                documentLine.put("documentLineSerialNumber", sSignatureID);
                documentLine.put("documentLineRemark", sComments);
                dbW.insert("DocumentLines", "null", documentLine);

                //DocumentExtensions Table
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                assert signatureBitmap != null;
                // PNG is lossless, so Bitmap.compress ignores the quality value of 100 for it.
                signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                ContentValues documentExtensions = new ContentValues();
                documentExtensions.put("documentExtensionDocumentNumber", documentNumber);
                documentExtensions.put("documentExtensionLineNumber", 0);
                documentExtensions.put("documentExtensionPicture", byteArray);
                dbW.insert("DocumentExtensions", "null", documentExtensions);
        }

        // buildJson runs in both branches, so saving an already stored call resends it. JSON or
        // encoding errors show as a toast, and nothing is posted.
        try {
            buildJson();
        } catch (JSONException | UnsupportedEncodingException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            Log.e("closeCall", "buildJson");
        }
    }

    private void buildJson() throws JSONException, UnsupportedEncodingException {

        //DocumentLines Table


        String[] linesProjection = {
                "documentLineNumber",
                "documentLineIsValid",
                "documentLineIsDone",
                "documentLineSerialNumber",
                "documentLineRemark",
                "documentLineDescription",
                "itemName"
        };
        Cursor cursor = dbR.query(
                "DocumentLines",
                linesProjection,
                "documentNumber = ?",
                new String[]{String.valueOf(documentNumber)},
                null,null,null
        );

        JSONArray documentLines = new JSONArray();
        while (cursor.moveToNext()) {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("documentLineNumber", cursor.getInt(cursor.getColumnIndex("documentLineNumber")));
            jsonParams.put("documentLineValid", brain.convertToUTF8(cursor.getString(cursor.getColumnIndex("documentLineIsValid"))));
            jsonParams.put("documentLineDone", brain.convertToUTF8(cursor.getString(cursor.getColumnIndex("documentLineIsDone"))));
            jsonParams.put("documentLineSerialNumber", brain.convertToUTF8(cursor.getString(cursor.getColumnIndex("documentLineSerialNumber"))));
            jsonParams.put("documentLineRemarks", brain.convertToUTF8(cursor.getString(cursor.getColumnIndex("documentLineRemark"))));

            if (cursor.getInt(cursor.getColumnIndex("documentLineNumber")) == 0) {
                jsonParams.put("documentLineDescription", brain.convertToUTF8(cursor.getString(cursor.getColumnIndex("documentLineDescription")) + ", " + cursor.getString(cursor.getColumnIndex("itemName"))));
            } else {
                jsonParams.put("documentLineDescription", brain.convertToUTF8(cursor.getString(cursor.getColumnIndex("documentLineDescription"))));
            }
            documentLines.put(jsonParams);
        }
        cursor.close();
        //DocumentExtensions Table

        String[] documentExtensionsProjection = {
                "documentExtensionDocumentNumber",
                "documentExtensionLineNumber",
                "documentExtensionPicture"
        };
        Cursor documentExtensionCursor = dbR.query(
                "DocumentExtensions",
                documentExtensionsProjection,
                "documentExtensionDocumentNumber = ?",
                new String[]{String.valueOf(documentNumber)},
                null, null, null
        );
        JSONArray documentExtensions = new JSONArray();
        while (documentExtensionCursor.moveToNext()) {
            byte[] byteArray = documentExtensionCursor.getBlob(documentExtensionCursor.getColumnIndex("documentExtensionPicture"));
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("documentExtensionDocumentNumber", documentExtensionCursor.getString(documentExtensionCursor.getColumnIndex("documentExtensionDocumentNumber")));
            jsonParams.put("documentExtensionLineNumber", documentExtensionCursor.getInt(documentExtensionCursor.getColumnIndex("documentExtensionLineNumber")));
            // The picture bytes are sent as Base64 text, since a JSON string cannot hold raw
            // bytes.
            jsonParams.put("documentExtensionPicture", Base64.encodeToString(byteArray, Base64.DEFAULT));
            documentExtensions.put(jsonParams);

        }
        documentExtensionCursor.close();
        // The email is read from the field at send time, so an edit in the form replaces the value
        // from the intent.
        customerEmail = mSignatureEmail.getText().toString();

        // Request body: action closeCall, the document number, the email and the two arrays built
        // above.
        JSONObject object = new JSONObject();
        object.put("action", "closeCall");
        object.put("documentNumber", documentNumber);
        object.put("customerEmail", customerEmail);
        object.put("documentLines", documentLines);
        object.put("documentExtensions", documentExtensions);
        postToServer(object);
    }

    private void postToServer(final JSONObject object) throws UnsupportedEncodingException {
        // When offline, nothing is sent and the local rows stay for a later save.
        if (brain.isConnectingToInternet()) {
            // The StringEntity constructor declares UnsupportedEncodingException, which is why
            // this method and buildJson throw it.
            StringEntity entity = new StringEntity(object.toString());

            // Posts the JSON as the body to the api.php endpoint; the handler callbacks below
            // drive the progress bar and form state.
            RestClient.post(CloseCallActivity.this, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    // The form and save are locked while the request is in flight.
                    mProgressBar.setVisibility(View.VISIBLE);
                    setEnabled(false);
                    mSaveButton.setEnabled(false);
                }

                // Only a JSON object response with Error 0 counts as success. Only here are the
                // local rows of the document removed from all three tables and the activity closed.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A reply without an Error key counts as failure, because optInt falls back to
                    // 1.
                    if (response.optInt("Error", 1) != 0) {
                        Toast.makeText(CloseCallActivity.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //delete documentNumber info from local db
                    dbW.delete("Documents",
                            "documentNumber = ?",
                            new String[]{String.valueOf(documentNumber)});
                    dbW.delete("DocumentLines",
                            "documentNumber = ?",
                            new String[]{String.valueOf(documentNumber)});
                    dbW.delete("DocumentExtensions",
                            "documentExtensionDocumentNumber = ?",
                            new String[]{String.valueOf(documentNumber)});
                    Toast.makeText(CloseCallActivity.this, getString(R.string.success), Toast.LENGTH_SHORT).show();
                    finish();
                }

                // A JSON array reply only reaches the superclass: no local rows are deleted,
                // finish is not called, and onFinish later re-enables save.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                }

                // A plain string reply is handled the same way, leaving the local rows and the
                // activity as they are.
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    super.onSuccess(statusCode, headers, responseString);
                }

                @Override
                public void onRetry(int retryNo) {
                    // Shows the retry number against a fixed 3 in the text, for example "2/3".
                    Toast.makeText(CloseCallActivity.this, String.valueOf(retryNo) + "/3", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Each failure variant hides the progress bar and shows the server's body when
                    // there is one. The form stays locked, and onFinish re-enables save.
                    mProgressBar.setVisibility(View.GONE);
                    if (responseString != null) {
                        Toast.makeText(CloseCallActivity.this, responseString, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    mProgressBar.setVisibility(View.GONE);

                    if (errorResponse != null) {
                        Toast.makeText(CloseCallActivity.this, errorResponse.toString(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    mProgressBar.setVisibility(View.GONE);

                    if (errorResponse != null) {
                        Toast.makeText(CloseCallActivity.this, errorResponse.toString(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancel() {
                    // A cancelled request is reported with the general error text.
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(CloseCallActivity.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    mProgressBar.setVisibility(View.GONE);
                    // The signer line is stored by now, so the fields stay locked as when the call
                    // is reopened, and save sends it again.
                    mSaveButton.setEnabled(true);
                }

            }, "api.php");
        } else {
            Toast.makeText(this, getString(R.string.error_no_internet_connection), Toast.LENGTH_SHORT).show();
            // The signer line is stored, so the fields lock as when the call is reopened.
            setEnabled(false);
        }
    }

}
