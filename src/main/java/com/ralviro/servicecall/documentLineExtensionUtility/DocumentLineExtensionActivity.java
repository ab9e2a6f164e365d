/*
 * Edits one document line, keyed by the document and line numbers that arrive as intent extras and
 * are used in every query and update. It loads the line's validity, done state, remark and serial
 * number from SQLite, along with the line's attached pictures. Pictures taken with the camera or
 * picked from the gallery are inserted straight into DocumentExtensions in onActivityResult. The
 * pager is rebuilt from the table each time the window regains focus. Saving writes the form back,
 * sets the parent document's status to 1 and closes the screen.
 */
package com.ralviro.servicecall.documentLineExtensionUtility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviro.servicecall.R;
import com.ralviro.servicecall.adapters.PicturesPagerAdapter;
import com.ralviro.servicecall.sqlLite.SQLiteHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DocumentLineExtensionActivity extends Activity {

    private RadioGroup mItemStatusRadioGroup;
    private RadioButton mValid;
    private RadioButton mInvalid;

    private RadioGroup mStatusRadioGroup;
    private RadioButton mDone;
    private RadioButton mNotDone;

    private EditText mRemark;

    private TextView mItemName;

    private EditText mSerialNumber;

    private ViewPager mViewPager;
    private Button mCameraButton;

    /**
     * Both handles come from the same helper instance: reads go through dbR, and inserts, updates
     * and deletes go through dbW.
     */
    private SQLiteDatabase dbW, dbR;
    private String documentNumber, documentLineNumber;
    private ArrayList<byte[]> picturesList;
    private ArrayList<Integer> picturesIDList;
    private PicturesPagerAdapter picturesPagerAdapter;
    /**
     * Request codes that let onActivityResult tell a camera capture from a gallery pick.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int PICK_IMAGE = 1889;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_line_extension);

        findViewByID();

        Animation shake = AnimationUtils.loadAnimation(this, R.anim.rotate);
        // Plays the rotate animation on the camera button once when the screen opens.
        mCameraButton.startAnimation(shake);

        // A long press picks an existing image instead of taking a photo; returning true consumes
        // the event so no click follows.
        mCameraButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openGallery();
                return true;
            }
        });

        SQLiteHelper slh = SQLiteHelper.getInstance(getApplicationContext());
        dbW = slh.getWritableDatabase();
        dbR = slh.getReadableDatabase();

        // Requires the extras documentNumber, documentLineNumber and documentLineItemName; the two
        // numbers are kept as strings and passed as query arguments.
        Bundle bundle = getIntent().getExtras();
        documentNumber = bundle.getString("documentNumber");
        documentLineNumber = bundle.getString("documentLineNumber");
        String documentLineItemName = bundle.getString("documentLineItemName");

        mItemName.setText(documentLineItemName);

        // loadData fills the form and both picture lists before the adapter below is built from
        // those lists.
        loadData();

        mStatusRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            }
        });

        picturesPagerAdapter = new PicturesPagerAdapter(this, picturesList, picturesIDList);
        mViewPager.setAdapter(picturesPagerAdapter);
    }

    private void openGallery() {
        // Offers a chooser that starts with a content picker and also lists the media-store
        // picker, both limited to images; the result comes back under PICK_IMAGE.
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(getIntent, "Select Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

        startActivityForResult(chooserIntent, PICK_IMAGE);
    }

    private void loadData() {

        String[] documentLinesProjection = {
                "documentLineIsValid",
                "documentLineRemark",
                "documentLineIsDone",
                "documentLineSerialNumber"
        };

        // Only rows for this document and line are read. If several match, the loop leaves the
        // last row's values in the form; if none match, the form keeps its empty defaults.
        Cursor c = dbR.query("DocumentLines", documentLinesProjection, "documentNumber = ? AND documentLineNumber = ?", new String[]{String.valueOf(documentNumber), String.valueOf(documentLineNumber)}, null, null, null);

        while (c.moveToNext()) {

            mRemark.setText(c.getString(c.getColumnIndex("documentLineRemark")));

            // A null column leaves both buttons of the group unchecked, and any non-null text
            // other than the valid string checks the invalid button.
            if (c.getString(c.getColumnIndex("documentLineIsValid")) != null) {
                if (c.getString(c.getColumnIndex("documentLineIsValid")).equals(getString(R.string.valid)))
                    mValid.setChecked(true);
                else
                    mInvalid.setChecked(true);
            }

            if (c.getString(c.getColumnIndex("documentLineIsDone")) != null) {
                // Same rule as validity: null leaves nothing checked, the done string checks done,
                // and anything else checks not done.
                if (c.getString(c.getColumnIndex("documentLineIsDone")).equals(getString(R.string.done)))
                    mDone.setChecked(true);
                else
                    mNotDone.setChecked(true);
            }

            mSerialNumber.setText(c.getString(c.getColumnIndex("documentLineSerialNumber")));
        }

        c.close();

        String[] documentExtentionsProjection = {
                "_id",
                "documentExtensionPicture"
        };

        // Picture blobs and their row ids are collected in parallel lists, so a pager index maps
        // to the row that the full-size screen can delete.
        Cursor cursor = dbR.query("DocumentExtensions", documentExtentionsProjection, "documentExtensionDocumentNumber = ? AND documentExtensionLineNumber = ?", new String[]{String.valueOf(documentNumber), String.valueOf(documentLineNumber)}, null, null, null);

        picturesList = new ArrayList<>();
        picturesIDList = new ArrayList<>();

        while (cursor.moveToNext()) {
            byte[] byteArray = cursor.getBlob(cursor.getColumnIndex("documentExtensionPicture"));
            picturesList.add(byteArray);
            picturesIDList.add(cursor.getInt(cursor.getColumnIndex("_id")));
        }
        cursor.close();
    }

    private void findViewByID() {
        mItemName = (TextView) findViewById(R.id.itemName);
        mItemStatusRadioGroup = (RadioGroup) findViewById(R.id.itemStatusRadioGroup);
        mValid = (RadioButton) findViewById(R.id.valid);
        mInvalid = (RadioButton) findViewById(R.id.invalid);
        mStatusRadioGroup = (RadioGroup) findViewById(R.id.statusRadioGroup);
        mDone = (RadioButton) findViewById(R.id.done);
        mNotDone = (RadioButton) findViewById(R.id.notDone);
        mSerialNumber = (EditText) findViewById(R.id.serialNumber);
        mRemark = (EditText) findViewById(R.id.remark);
        mViewPager = (ViewPager) findViewById(R.id.myviewpager);
        mCameraButton = (Button) findViewById(R.id.cameraButton);
    }

    /**
     * Stores the label text of the checked radio buttons rather than a code, so loadData restores
     * a choice only while those labels equal the valid and done strings. A button must be checked
     * in each group, because the button found by the checked id feeds getText directly.
     */
    public void saveChanges(View v) {

        int selectedId = mItemStatusRadioGroup.getCheckedRadioButtonId();
        RadioButton rbItemStatus = (RadioButton) findViewById(selectedId);

        int selectedIdCall = mStatusRadioGroup.getCheckedRadioButtonId();
        RadioButton rbCallStatus = (RadioButton) findViewById(selectedIdCall);

        ContentValues documentLine = new ContentValues();
        documentLine.put("documentLineIsValid", rbItemStatus.getText().toString());
        documentLine.put("documentLineRemark", mRemark.getText().toString());
        documentLine.put("documentLineIsDone", rbCallStatus.getText().toString());
        documentLine.put("documentLineSerialNumber", mSerialNumber.getText().toString());

        dbW.update("DocumentLines", documentLine, "documentNumber = ? AND documentLineNumber = ?", new String[]{String.valueOf(documentNumber), String.valueOf(documentLineNumber)});

        // After the line is updated, the whole document's documentStatus is set to 1, and then the
        // screen closes.
        ContentValues document = new ContentValues();
        document.put("documentStatus", 1);
        dbW.update("Documents", document, "documentNumber = ?", new String[]{String.valueOf(documentNumber)});

        finish();
    }

    public void takePhoto(View v) {
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The camera result carries a small bitmap in the "data" extra, which is stored as JPEG at
        // quality 100 without resizing.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            assert photo != null;
            photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            ContentValues documentExtensions = new ContentValues();
            documentExtensions.put("documentExtensionDocumentNumber", documentNumber);
            documentExtensions.put("documentExtensionLineNumber", documentLineNumber);
            documentExtensions.put("documentExtensionPicture", byteArray);

            dbW.insert("DocumentExtensions", "null", documentExtensions);
        } else if (requestCode == PICK_IMAGE && data != null) {
            // A gallery pick is read through the content resolver, scaled so its longer side is
            // 2000 pixels and stored as JPEG at quality 50. Try-with-resources closes the stream,
            // and a read failure shows a toast and inserts nothing.
            try (InputStream inputStream = getContentResolver().openInputStream(data.getData())) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                Bitmap photo = BitmapFactory.decodeStream(bufferedInputStream);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                assert photo != null;
                photo = getResizedBitmap(photo, 2000);
                photo.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                byte[] byteArray = stream.toByteArray();

                ContentValues documentExtensions = new ContentValues();
                documentExtensions.put("documentExtensionDocumentNumber", documentNumber);
                documentExtensions.put("documentExtensionLineNumber", documentLineNumber);
                documentExtensions.put("documentExtensionPicture", byteArray);

                dbW.insert("DocumentExtensions", "null", documentExtensions);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Scales the image so its longer side equals maxSize while keeping the aspect ratio. For
     * example, 4000x3000 has ratio 1.33, so width becomes 2000 and height (int)(2000/1.33) = 1500,
     * while 3000x4000 has ratio 0.75 and becomes 1500x2000. A square image takes the else branch
     * and becomes maxSize by maxSize, and smaller images are scaled up, so 1000x500 becomes
     * 2000x1000.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        // Landscape: limit the width; portrait: limit the height
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs each time the window gains focus, including after onCreate and on return from the
        // camera, the gallery or the full-size screen, so new or deleted pictures appear. A new
        // adapter is built because an adapter's page count is fixed when it is constructed.
        if (hasFocus) {
            String[] documentExtentionsProjection = {
                    "_id",
                    "documentExtensionPicture"
            };

            Cursor cursor = dbR.query("DocumentExtensions", documentExtentionsProjection, "documentExtensionDocumentNumber = ? AND documentExtensionLineNumber = ?", new String[]{String.valueOf(documentNumber), String.valueOf(documentLineNumber)}, null, null, null);

            picturesList = new ArrayList<>();
            picturesIDList = new ArrayList<>();

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    byte[] byteArray = cursor.getBlob(cursor.getColumnIndex("documentExtensionPicture"));
                    picturesList.add(byteArray);
                    picturesIDList.add(cursor.getInt(cursor.getColumnIndex("_id")));
                }
            }
            cursor.close();
            picturesPagerAdapter = new PicturesPagerAdapter(this, picturesList, picturesIDList);
            mViewPager.setAdapter(picturesPagerAdapter);
        }
    }

    @Override
    public void onBackPressed() {

        // Back never leaves directly. OK saves and closes through saveChanges, No closes without
        // saving, and cancelling the dialog keeps the screen open.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.saving_data))
                .setMessage(getString(R.string.exit_without_save_message))
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // saveChanges ignores its view argument, so null is passed here.
                                saveChanges(null);
                            }
                        })

                .setNegativeButton(getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        }
                );

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
