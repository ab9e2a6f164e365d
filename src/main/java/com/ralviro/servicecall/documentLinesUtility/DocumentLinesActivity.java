/*
 * Shows the lines of one document, read from the local DocumentLines table, and lets the owner
 * open a line or close the call. onCreate takes documentNumber, isOwner and customerEmail from the
 * launching intent's extras, opens a readable database and calls loadLines. Each row is flattened
 * into one "itemName=description=lineNumber=isDone" string, which ListAdapter renders and the
 * click handler splits back apart. Non-owners get a toast instead of navigation. Every result
 * returned to this screen reloads the list, and a result from the close-call screen also finishes
 * it.
 */
package com.ralviro.servicecall.documentLinesUtility;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralviro.servicecall.CloseCallActivity;
import com.ralviro.servicecall.R;
import com.ralviro.servicecall.adapters.ListAdapter;
import com.ralviro.servicecall.documentLineExtensionUtility.DocumentLineExtensionActivity;
import com.ralviro.servicecall.sqlLite.SQLiteHelper;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;

import java.util.ArrayList;

public class DocumentLinesActivity extends Activity {

    private ListView mDocumentLinesLV;
    private String documentNumber;
    private SQLiteDatabase dbR;
    private ArrayList<String> documentLinesList;
    private boolean isOwner;
    private String customerEmail;
    /**
     * Request code for the close-call screen, so onActivityResult can tell it apart from the line
     * screen, which is started with 0.
     */
    private int CLOSE_CALL = 1123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_lines);
        SQLiteHelper sqliteHelper = SQLiteHelper.getInstance(getApplicationContext());
        dbR = sqliteHelper.getReadableDatabase();
        mDocumentLinesLV = (ListView) findViewById(R.id.DocumentLinesListView);
        // The launching intent must carry extras, because getExtras() is dereferenced directly for
        // all three values.
        documentNumber = getIntent().getExtras().getString("documentNumber");
        isOwner = getIntent().getExtras().getBoolean("isOwner");
        customerEmail = getIntent().getExtras().getString("customerEmail");
        loadLines(documentNumber);
    }

    /**
     * loading documentLines
     */
    private void loadLines(String documentNumber) {
        // The row strings are joined in this column order, and the click handler relies on it:
        // index 0 is the item name and index 2 is the line number.
        String[] projection = {"itemName", "documentLineDescription", "documentLineNumber", "documentLineIsDone"};
        // Line number 0 is excluded by the selection, and the document number is bound as a
        // parameter rather than concatenated into the SQL.
        Cursor documentLinesDBCursor = dbR.query(
                "DocumentLines",
                projection,
                "documentNumber = ? and documentLineNumber <> 0",
                new String[]{String.valueOf(documentNumber)},
                null,
                null,
                null
        );
        // A new list on each call makes a reload replace rows instead of appending, and the click
        // listener reads this field, so it always sees the latest rows.
        documentLinesList = new ArrayList<>();
        while (documentLinesDBCursor.moveToNext()) {
            documentLinesList.add(documentLinesDBCursor.getString(documentLinesDBCursor.getColumnIndex("itemName"))
                    + "="
                    + documentLinesDBCursor.getString(documentLinesDBCursor.getColumnIndex("documentLineDescription"))
                    + "="
                    + documentLinesDBCursor.getString(documentLinesDBCursor.getColumnIndex("documentLineNumber"))
                    + "="
                    + documentLinesDBCursor.getString(documentLinesDBCursor.getColumnIndex("documentLineIsDone"))
            );
        }
        documentLinesDBCursor.close();
        ListAdapter mDocumentLinesAA = new ListAdapter(this, documentLinesList);
        // The plain adapter is wrapped so rows fade in, and the animation adapter is given the
        // list view before it is set on it.
        AlphaInAnimationAdapter mDocumentLinesAD = new AlphaInAnimationAdapter(mDocumentLinesAA);
        mDocumentLinesAD.setAbsListView(mDocumentLinesLV);
        mDocumentLinesLV.setAdapter(mDocumentLinesAD);
        mDocumentLinesLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isOwner) {
                    // The split yields [item, description, lineNumber, isDone], and only elements
                    // 0 and 2 are forwarded.
                    String[] documentLinesDetails = documentLinesList.get(position).split("=");
                    Intent documentLineExtension = new Intent(DocumentLinesActivity.this, DocumentLineExtensionActivity.class);
                    documentLineExtension.putExtra("documentNumber", documentNumber);
                    documentLineExtension.putExtra("documentLineItemName", documentLinesDetails[0]);
                    documentLineExtension.putExtra("documentLineNumber", documentLinesDetails[2]);
                    // Request code 0 means the result only triggers a reload, not finish().
                    startActivityForResult(documentLineExtension, 0);
                } else {
                    Toast.makeText(DocumentLinesActivity.this, getString(R.string.not_owner), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads on every result, whatever the resultCode, so changes made on the child screen
        // show up.
        loadLines(documentNumber);
        if (requestCode == CLOSE_CALL)
            finish();
    }

    /**
     * navigating to close call page
     */
    public void closeCall(View view) {
        // Takes a View so it can serve as a click handler; the close-call screen receives the
        // customer email together with the document number.
        if (isOwner) {
            Intent closeCall = new Intent(this, CloseCallActivity.class);
            closeCall.putExtra("documentNumber", documentNumber);
            closeCall.putExtra("customerEmail", customerEmail);
            startActivityForResult(closeCall, CLOSE_CALL);
        } else {
            Toast.makeText(this, getString(R.string.not_owner), Toast.LENGTH_SHORT).show();
        }
    }

}
