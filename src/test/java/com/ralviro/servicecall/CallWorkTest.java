/*
 * Robolectric tests drive a technician's work on one service call: the lines screen, editing a
 * single line with its pictures, and closing the call with a customer signature. Each test starts
 * from a synced main screen via openLines, opens the call at a given group and child of the
 * expandable list, and follows started intents through next or by building activities from
 * captured intents. Database state and server state are checked through AppTest's db, query,
 * serverOpenCall and serverPost, and serverAnswers replaces the next server reply. Tests that need
 * upload results use waitFor, because the upload completes later than the save click.
 */
package com.ralviro.servicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.ralviro.servicecall.documentLineExtensionUtility.DocumentLineExtensionActivity;
import com.ralviro.servicecall.documentLineExtensionUtility.PictureFullSizeActivity;
import com.ralviro.servicecall.documentLinesUtility.DocumentLine;
import com.ralviro.servicecall.documentLinesUtility.DocumentLinesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;

public class CallWorkTest extends AppTest {

    /** The user's main screen, synced, with the call at group/child opened in the lines screen. */
    private DocumentLinesActivity openLines(int userID, int group, int child) {
        // User 3 is synced with 1 as the third argument and every other user with 0, the same
        // values the main-screen tests pass for a supervisor and a regular employee.
        MainActivity main = syncedMain(userID, "user", userID == 3 ? 1 : 0);
        clickCall(main.findViewById(R.id.expandableListView), group, child);
        main.findViewById(R.id.watchDetails).performClick();
        // The opened call is handed on through the started intent, so the lines screen receives
        // whatever extras the main screen put on it.
        return next(main, DocumentLinesActivity.class);
    }

    /**
     * The adapter builds a fresh row view each time, with no recycled view, so assertions see
     * exactly what the adapter renders for that position.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void linesListTheCallsLinesButLineZeroAndTheOwnerOpensOne() {
        DocumentLinesActivity lines = openLines(1, 1, 0);
        // A line numbered 0 is added by hand, and the count of 2 below shows it is kept out of the
        // list.
        db().execSQL("INSERT INTO DocumentLines (documentNumber, documentLineNumber, itemName) VALUES ('1001', 0, 'signer')");
        // The done column is compared against the localized done string, so the test writes that
        // same resource text rather than a fixed literal.
        db().execSQL("UPDATE DocumentLines SET documentLineIsDone = '" + lines.getString(R.string.done) + "' WHERE documentNumber = '1001' AND documentLineNumber = 2");
        // The activity is rebuilt from the same intent so that it reads the rows again after the
        // two direct database writes.
        lines = Robolectric.buildActivity(DocumentLinesActivity.class, lines.getIntent()).setup().get();
        ListView list = lines.findViewById(R.id.DocumentLinesListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("מקרר תעשייתי", ((TextView) row(list, 0).findViewById(R.id.itemName)).getText().toString());
        assertEquals("בדיקת גז", ((TextView) row(list, 0).findViewById(R.id.itemDescription)).getText().toString());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.done).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.done).getVisibility());

        clickRow(list, 1);
        Intent line = shadowOf(lines).getNextStartedActivity();
        assertEquals(DocumentLineExtensionActivity.class.getName(), line.getComponent().getClassName());
        // The line number travels as a string extra, not an int, so "2" is compared as text.
        assertEquals("2", line.getStringExtra("documentLineNumber"));
        assertEquals("מדחס", line.getStringExtra("documentLineItemName"));
    }

    @Test
    public void aNonOwnerCanNeitherOpenALineNorCloseTheCall() {
        // For user 3, group 1 child 1 is call 1004, which belongs to another employee, so the
        // lines screen opens without ownership.
        DocumentLinesActivity lines = openLines(3, 1, 1);
        clickRow(lines.findViewById(R.id.DocumentLinesListView), 0);
        assertEquals(lines.getString(R.string.not_owner), ShadowToast.getTextOfLatestToast());
        lines.findViewById(R.id.closeCallButton).performClick();
        assertNull(shadowOf(lines).getNextStartedActivity());
        // Exactly two toasts are expected, one for the row tap and one for the close button, and
        // neither action starts an activity.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void linesOfOneCallAreOneKeyWhateverTheCase() {
        DocumentLine lower = new DocumentLine();
        lower.setDocumentNumber("a1003");
        DocumentLine upper = new DocumentLine();
        upper.setDocumentNumber("A1003");
        // The set holds one element, so equals and hashCode treat the two document numbers as the
        // same key whatever their letter case.
        assertEquals(1, new HashSet<>(List.of(lower, upper)).size());
    }

    private DocumentLineExtensionActivity openLine(DocumentLinesActivity lines, int position) {
        clickRow(lines.findViewById(R.id.DocumentLinesListView), position);
        return next(lines, DocumentLineExtensionActivity.class);
    }

    @Test
    public void editingALineSavesItMarksTheCallAndShowsDone() {
        // Group 0 child 0 for user 1 is call 1003, the earliest due date, and its only line is at
        // row 0.
        DocumentLinesActivity lines = openLines(1, 0, 0);
        DocumentLineExtensionActivity line = openLine(lines, 0);
        assertEquals("מכונת קפה", ((TextView) line.findViewById(R.id.itemName)).getText().toString());
        assertTrue(((RadioButton) line.findViewById(R.id.invalid)).isChecked());
        assertTrue(((RadioButton) line.findViewById(R.id.notDone)).isChecked());
        ((RadioButton) line.findViewById(R.id.valid)).setChecked(true);
        ((RadioButton) line.findViewById(R.id.done)).setChecked(true);
        ((EditText) line.findViewById(R.id.remark)).setText("הוחלף מסנן");
        ((EditText) line.findViewById(R.id.serialNumber)).setText("SN-42");
        // Saving finishes the line screen and also sets the call's documentStatus to 1; the
        // main-screen sync keeps calls with that status instead of overwriting them.
        line.findViewById(R.id.saveButton).performClick();
        assertTrue(line.isFinishing());
        assertEquals("הוחלף מסנן", query("SELECT documentLineRemark FROM DocumentLines WHERE documentNumber = '1003'"));
        assertEquals("1", query("SELECT documentStatus FROM Documents WHERE documentNumber = '1003'"));

        // The result is delivered as cancelled, yet the row still shows done, so the lines screen
        // refreshes itself on any return and not only on success.
        shadowOf(lines).receiveResult(line.getIntent(), Activity.RESULT_CANCELED, null);
        ListView list = lines.findViewById(R.id.DocumentLinesListView);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.done).getVisibility());
        // Reopening the line shows that both radio choices and the serial number were stored, not
        // just the remark.
        line = openLine(lines, 0);
        assertTrue(((RadioButton) line.findViewById(R.id.valid)).isChecked());
        assertTrue(((RadioButton) line.findViewById(R.id.done)).isChecked());
        assertEquals("SN-42", ((EditText) line.findViewById(R.id.serialNumber)).getText().toString());
    }

    @Test
    public void backAsksWhetherToSave() {
        DocumentLinesActivity lines = openLines(1, 0, 0);
        DocumentLineExtensionActivity line = openLine(lines, 0);
        ((EditText) line.findViewById(R.id.remark)).setText("discarded");
        // Back opens a save prompt: the negative button finishes without writing, so the remark
        // stays null, and the positive button below saves before finishing.
        line.onBackPressed();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(line.isFinishing());
        assertNull(query("SELECT documentLineRemark FROM DocumentLines WHERE documentNumber = '1003'"));

        line = openLine(lines, 0);
        ((EditText) line.findViewById(R.id.remark)).setText("kept");
        line.onBackPressed();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(line.isFinishing());
        assertEquals("kept", query("SELECT documentLineRemark FROM DocumentLines WHERE documentNumber = '1003'"));
    }

    @Test
    public void pictures() throws Exception {
        DocumentLineExtensionActivity line = openLine(openLines(1, 0, 0), 0);
        ViewPager pager = line.findViewById(R.id.myviewpager);

        // A short click on the camera button starts image capture; a long click, further down,
        // starts a picker whose result arrives as a content URI.
        line.findViewById(R.id.cameraButton).performClick();
        Intent camera = shadowOf(line).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result is faked as a small bitmap in the "data" extra, the form that a
        // capture intent without an output URI returns.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(line).receiveResult(camera, Activity.RESULT_OK, photo);
        // The pager is reloaded only once focus returns, so every result and the delete below are
        // followed by onWindowFocusChanged(true).
        line.onWindowFocusChanged(true);
        assertEquals(1, pager.getAdapter().getCount());
        layOut(pager);
        View page = pager.getChildAt(0);
        // The first child of each page is a position label in the form index/count, here 1/1 for
        // the single picture.
        assertEquals("1/1", ((TextView) ((ViewGroup) page).getChildAt(0)).getText().toString());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://pictures/1");
        // The PNG bytes are registered against the URI so that the activity's content resolver can
        // open the picked picture.
        shadowOf(line.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        line.findViewById(R.id.cameraButton).performLongClick();
        shadowOf(line).receiveResult(shadowOf(line).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        line.onWindowFocusChanged(true);
        assertEquals(2, pager.getAdapter().getCount());
        // Ordering by _id descending reads the newest stored picture, the one picked from the URI.
        try (Cursor c = db().rawQuery("SELECT documentExtensionPicture FROM DocumentExtensions ORDER BY _id DESC", null)) {
            assertTrue(c.moveToFirst());
            Bitmap stored = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
            // The 400 by 300 picture is stored as 2000 by 1500, five times larger on each side, so
            // its aspect ratio is kept.
            assertEquals(2000, stored.getWidth());
            assertEquals(1500, stored.getHeight());
        }

        layOut(pager);
        // Tapping a page opens the full-size screen, whose delete button removes the picture and
        // finishes; one page is left after focus returns.
        pager.getChildAt(0).performClick();
        Intent fullSize = shadowOf(line).getNextStartedActivity();
        assertEquals(PictureFullSizeActivity.class.getName(), fullSize.getComponent().getClassName());
        PictureFullSizeActivity picture = Robolectric.buildActivity(PictureFullSizeActivity.class, fullSize).setup().get();
        picture.findViewById(R.id.deleteButton).performClick();
        assertTrue(picture.isFinishing());
        line.onWindowFocusChanged(true);
        assertEquals(1, pager.getAdapter().getCount());
    }

    /**
     * Four events in order, down, two moves and up, draw one stroke, which is what enables the
     * save button of the close form.
     */
    private static void sign(SignaturePad pad) {
        long t = SystemClock.uptimeMillis();
        int[][] points = {{MotionEvent.ACTION_DOWN, 10, 10}, {MotionEvent.ACTION_MOVE, 60, 40}, {MotionEvent.ACTION_MOVE, 120, 70}, {MotionEvent.ACTION_UP, 120, 70}};
        for (int[] p : points) {
            // Arguments are evaluated left to right, so each event gets the current t as its down
            // time and t plus 20 ms as its event time, and t moves on by 20 for the next event.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, p[0], p[1], p[2], 0));
        }
    }

    /**
     * Fills the three text fields of the close form and presses save, so each call is one
     * submission attempt.
     */
    private static void save(CloseCallActivity close, String name, String position, String id) {
        ((EditText) close.findViewById(R.id.personName)).setText(name);
        ((EditText) close.findViewById(R.id.signaturePosition)).setText(position);
        ((EditText) close.findViewById(R.id.signatureID)).setText(id);
        close.findViewById(R.id.save_button).performClick();
    }

    @Test
    public void closingACallChecksTheFormUploadsItAndRemovesTheCall() throws Exception {
        DocumentLinesActivity lines = openLines(1, 0, 0);
        lines.findViewById(R.id.closeCallButton).performClick();
        CloseCallActivity close = next(lines, CloseCallActivity.class);
        // The email field is filled in from the customer's email carried in the lines screen's
        // intent.
        assertEquals("cafe@port.example", ((EditText) close.findViewById(R.id.signatureEmail)).getText().toString());
        assertFalse(close.findViewById(R.id.save_button).isEnabled());
        sign(close.findViewById(R.id.signature_pad));
        assertTrue(close.findViewById(R.id.save_button).isEnabled());

        String required = close.getString(R.string.error_required_field_empty);
        // Each attempt leaves out one field, and the same required-field error lands on that
        // field.
        save(close, "", "מנהל משמרת", "000000018");
        assertEquals(required, ((EditText) close.findViewById(R.id.personName)).getError());
        save(close, "יוסי", "", "000000018");
        assertEquals(required, ((EditText) close.findViewById(R.id.signaturePosition)).getError());
        // An ID of 123456789 gets the required-field error while 000000018 is accepted below, so
        // the ID is checked by more than being empty.
        save(close, "יוסי", "מנהל משמרת", "123456789");
        assertEquals(required, ((EditText) close.findViewById(R.id.signatureID)).getError());
        assertEquals("0", query("SELECT COUNT(*) FROM DocumentLines WHERE documentLineNumber = 0"));

        save(close, "יוסי", "מנהל משמרת", "000000018");
        waitFor("the upload", close::isFinishing);
        assertEquals(close.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        // After a successful upload the call, its lines and all stored pictures are removed
        // locally.
        assertEquals("0", query("SELECT COUNT(*) FROM Documents WHERE documentNumber = '1003'"));
        assertEquals("0", query("SELECT COUNT(*) FROM DocumentLines WHERE documentNumber = '1003'"));
        assertEquals("0", query("SELECT COUNT(*) FROM DocumentExtensions"));
        // The returned result makes the lines screen finish as well, since the call it showed is
        // gone.
        shadowOf(lines).receiveResult(close.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(lines.isFinishing());
        assertNull(serverOpenCall(1003));
        // On the server the call is no longer open and is listed among employee 1's closed
        // documents.
        assertTrue(serverPost("action=getClosedDocuments&EmployeeID=1").getJSONArray("Documents").toString().contains("\"DocumentNumber\":1003"));
    }

    @Test
    public void aRejectedUploadKeepsTheCallAndTheFormLocked() throws Exception {
        DocumentLinesActivity lines = openLines(1, 0, 0);
        lines.findViewById(R.id.closeCallButton).performClick();
        CloseCallActivity close = next(lines, CloseCallActivity.class);
        sign(close.findViewById(R.id.signature_pad));
        // The server answers with an error field instead of a success reply.
        serverAnswers(200, "{\"Error\":1}");
        save(close, "יוסי", "מנהל משמרת", "000000018");
        waitFor("the rejection", () -> close.getString(R.string.error_occurred).equals(ShadowToast.getTextOfLatestToast()));
        // The progress bar's disappearance marks the end of the upload; only then can the screen's
        // final state be checked.
        waitFor("the end of the upload", () -> close.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertFalse(close.isFinishing());
        assertEquals("1", query("SELECT COUNT(*) FROM DocumentLines WHERE documentNumber = '1003' AND documentLineNumber = 0"));
        assertFalse(close.findViewById(R.id.personName).isEnabled());
        assertTrue(close.findViewById(R.id.save_button).isEnabled());
    }

    @Test
    public void withoutANetworkNothingIsSentAndTheSignedCallReopensLocked() throws Exception {
        DocumentLinesActivity lines = openLines(1, 0, 0);
        lines.findViewById(R.id.closeCallButton).performClick();
        Intent closeIntent = shadowOf(lines).getNextStartedActivity();
        CloseCallActivity close = Robolectric.buildActivity(CloseCallActivity.class, closeIntent).setup().get();
        sign(close.findViewById(R.id.signature_pad));
        // Without an active network the save reports the missing connection and nothing reaches
        // the server, so the call is still open there.
        shadowOf((ConnectivityManager) brain.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        save(close, "יוסי", "מנהל משמרת", "000000018");
        assertEquals(close.getString(R.string.error_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(close.isFinishing());
        assertFalse(close.findViewById(R.id.personName).isEnabled());
        assertEquals(1003, serverOpenCall(1003).getInt("DocumentNumber"));

        // A second activity built from the same intent loads the stored signature later, so the
        // test waits for the pad to become non-empty rather than asserting at once.
        CloseCallActivity reopened = Robolectric.buildActivity(CloseCallActivity.class, closeIntent).setup().get();
        waitFor("the signature", () -> !((SignaturePad) reopened.findViewById(R.id.signature_pad)).isEmpty());
        EditText name = reopened.findViewById(R.id.personName);
        assertEquals("יוסי", name.getText().toString());
        assertFalse(name.isEnabled());
        assertFalse(reopened.findViewById(R.id.signature_pad).isEnabled());
    }
}
