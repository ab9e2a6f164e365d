/*
 * Robolectric tests cover the main screen: syncing calls from the server into the local Documents
 * and DocumentLines tables, showing them grouped by due date, and acting on a selected call. Each
 * test gets a synced screen through syncedMain, or writes rows with insertCall before a sync to
 * check what the sync keeps or replaces. lines and shownList turn the database and the expandable
 * list into string lists that can be compared in one assertion. Server replies and state are set
 * and read through serverAnswers and serverOpenCall, and started intents, dialogs and toasts are
 * read from Robolectric shadows.
 */
package com.ralviro.servicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralviro.servicecall.documentLinesUtility.DocumentLinesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTest {

    private static List<String> lines(String documentNumber) {
        List<String> lines = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT documentLineNumber, documentLineDescription FROM DocumentLines WHERE documentNumber = ? ORDER BY documentLineNumber", new String[]{documentNumber})) {
            while (c.moveToNext()) lines.add(c.getInt(0) + ":" + c.getString(1));
        }
        return lines;
    }

    private static List<String> shownList(MainActivity main) {
        ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.expandableListView)).getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each group renders as dueDate=call, with a second call appended after a comma when
            // present; children beyond the second are not shown.
            shown.add(adapter.getGroup(g) + "=" + adapter.getChild(g, 0) + (adapter.getChildrenCount(g) > 1 ? "," + adapter.getChild(g, 1) : ""));
        }
        return shown;
    }

    /**
     * Writes a call for employee 1 with the given status and a single line numbered 1, so a later
     * sync shows whether that local copy survived.
     */
    private static void insertCall(String number, int status, String lineDescription) {
        ContentValues document = new ContentValues();
        document.put("documentNumber", number);
        document.put("documentStatus", status);
        document.put("documentDueDate", "01/01/2027");
        document.put("employeeID", 1);
        db().insert("Documents", null, document);
        ContentValues line = new ContentValues();
        line.put("documentNumber", number);
        line.put("documentLineNumber", 1);
        line.put("documentLineDescription", lineDescription);
        db().insert("DocumentLines", null, line);
    }

    @Test
    public void syncListsTheEmployeesOpenCallsByDueDate() {
        MainActivity main = syncedMain(1, "דני כהן", 0);
        // Groups are ordered by due date, 18/12/2026 before 20/12/2026 before 05/01/2027, not by
        // call number.
        assertEquals(List.of("18/12/2026=1003", "20/12/2026=1001", "05/01/2027=1002"), shownList(main));
        assertEquals(List.of("1:בדיקת גז", "2:החלפת מדחס"), lines("1001"));
        // Call 1004 belongs to another employee, so none of its lines are synced for user 1.
        assertTrue(lines("1004").isEmpty());
    }

    @Test
    public void syncDeletesCallsGoneFromTheServerAndKeepsLocallyEditedOnes() {
        signedInAs(1, "דני כהן", 0);
        insertCall("777", 0, "gone");
        insertCall("1002", 1, "local edit");
        insertCall("1003", 0, "stale");
        MainActivity main = syncedMain(1, "דני כהן", 0);
        // 777 is absent from the server and is deleted; 1002 has status 1, a local edit, and keeps
        // its line; 1003 has status 0 and its line is replaced by the server's.
        assertTrue(lines("777").isEmpty());
        assertEquals(List.of("1:local edit"), lines("1002"));
        assertEquals(List.of("1:ניקוי אבנית"), lines("1003"));
        assertFalse(shownList(main).toString().contains("777"));
    }

    @Test
    public void greetingFitsTheTimeOfDay() {
        signedInAs(1, "דני כהן", 0);
        // Each pair is an hour and the greeting expected at it, for example 13 gives good_none and
        // both 3 and 22 give good_night.
        int[][] parts = {{3, R.string.good_night}, {8, R.string.good_morning}, {13, R.string.good_none},
                {16, R.string.good_after_none}, {18, R.string.good_evening}, {22, R.string.good_night}};
        for (int[] part : parts) {
            setLocalHour(part[0]);
            // A fresh activity is built for each hour because the greeting is set when the screen
            // is created.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(main.getString(part[1]) + ", דני כהן", ((TextView) main.findViewById(R.id.userName)).getText().toString());
        }
    }

    @Test
    public void tappingACallShowsItsCustomerAndOpensItsLinesAsOwner() {
        MainActivity main = syncedMain(1, "דני כהן", 0);
        clickCall(main.findViewById(R.id.expandableListView), 2, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.detailsLayout).getVisibility());
        // Tapping a call shows its customer panel; the values come from the synced customer data
        // of call 1002.
        assertEquals("מוסך הגליל", ((TextView) main.findViewById(R.id.customerName)).getText().toString());
        assertEquals("אין", ((TextView) main.findViewById(R.id.customerPhone)).getText().toString());
        assertEquals("0542000200", ((TextView) main.findViewById(R.id.customerMobile)).getText().toString());
        main.findViewById(R.id.watchDetails).performClick();
        Intent lines = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentLinesActivity.class.getName(), lines.getComponent().getClassName());
        assertEquals("1002", lines.getStringExtra("documentNumber"));
        // The lines screen receives the call number, an ownership flag and the customer's email as
        // extras.
        assertTrue(lines.getBooleanExtra("isOwner", false));
        assertEquals("garage@galil.example", lines.getStringExtra("customerEmail"));
    }

    @Test
    public void anotherEmployeesCallOpensWithoutOwnership() {
        MainActivity main = syncedMain(3, "משה אברהם", 1);
        // A supervisor also sees other employees' calls, so the 20/12/2026 group holds two calls.
        assertEquals(List.of("18/12/2026=1003", "20/12/2026=1001,1004", "05/01/2027=1002"), shownList(main));
        clickCall(main.findViewById(R.id.expandableListView), 1, 1);
        main.findViewById(R.id.watchDetails).performClick();
        Intent lines = shadowOf(main).getNextStartedActivity();
        assertEquals("1004", lines.getStringExtra("documentNumber"));
        // The default of true in the lookup makes the assertion prove the flag was set to false
        // and did not just go missing.
        assertFalse(lines.getBooleanExtra("isOwner", true));
    }

    @Test
    public void getUpdatesReplacesTheLocalCopyWithTheServers() {
        MainActivity main = syncedMain(1, "דני כהן", 0);
        // The status is set to 1 so the call counts as edited locally, which a plain sync would
        // keep.
        db().execSQL("UPDATE Documents SET documentStatus = 1 WHERE documentNumber = '1003'");
        db().execSQL("UPDATE DocumentLines SET documentLineDescription = 'edited' WHERE documentNumber = '1003'");
        clickCall(main.findViewById(R.id.expandableListView), 0, 0);
        main.findViewById(R.id.changeDocumentStatus).performClick();
        // Confirming the dialog sets the status back to 0 and restarts the screen, so the
        // following sync overwrites the edited line with the server's.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertEquals("0", query("SELECT documentStatus FROM Documents WHERE documentNumber = '1003'"));
        MainActivity restarted = next(main, MainActivity.class);
        ExpandableListView list = restarted.findViewById(R.id.expandableListView);
        waitFor("the synced list", () -> list.getExpandableListAdapter() != null);
        assertEquals(List.of("1:ניקוי אבנית"), lines("1003"));
    }

    @Test
    public void aReplyMissingAFieldChangesNothingAndSaysSo() throws Exception {
        syncedMain(1, "דני כהן", 0);
        // The reply has a call without its other fields, so the whole sync is dropped: list and
        // lines stay as the first sync left them and an error toast is shown.
        serverAnswers(200, "{\"Documents\":[{\"DocumentNumber\":1001}],\"DocumentLines\":[]}");
        MainActivity main = syncedMain(1, "דני כהן", 0);
        assertEquals(List.of("18/12/2026=1003", "20/12/2026=1001", "05/01/2027=1002"), shownList(main));
        assertEquals(List.of("1:בדיקת גז", "2:החלפת מדחס"), lines("1001"));
        assertEquals(main.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
    }

    /** A long press on the first call, as the list reports it: its flat position and packed id. */
    private static void longPressCall(ExpandableListView list) {
        // The group must be expanded for its first child to have a flat list position.
        list.expandGroup(0);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        // The listener is called directly with a null view, passing the flat position and the id
        // that the list reports for it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
    }

    /** A supervisor's change-owner dialog for the first call, with the employees loaded. */
    private static Dialog changeOwnerDialog(MainActivity main) {
        longPressCall(main.findViewById(R.id.expandableListView));
        // The wait ends only when the latest dialog contains the spinner, which the dialog shows
        // once the employee list has loaded.
        waitFor("the change-owner dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.employeeSpinner) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void supervisorHandsACallToAnotherEmployee() throws Exception {
        MainActivity main = syncedMain(3, "משה אברהם", 1);
        Dialog dialog = changeOwnerDialog(main);
        Spinner spinner = dialog.findViewById(R.id.employeeSpinner);
        // The spinner lists three employees; choosing index 1 makes employee 2 the owner of call
        // 1003 on the server.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("רונית לוי", spinner.getAdapter().getItem(1));
        spinner.setSelection(1);
        dialog.findViewById(R.id.okButton).performClick();
        waitFor("the restart", main::isFinishing);
        assertEquals(2, serverOpenCall(1003).getInt("EmployeeID"));
        assertEquals(main.getString(R.string.change_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRejectedOwnerChangeSaysSo() throws Exception {
        MainActivity main = syncedMain(3, "משה אברהם", 1);
        Dialog dialog = changeOwnerDialog(main);
        serverAnswers(200, "{\"Error\":1}");
        // With the error reply the owner change fails, yet the screen still restarts and shows the
        // failure toast.
        dialog.findViewById(R.id.okButton).performClick();
        waitFor("the restart", main::isFinishing);
        assertEquals(main.getString(R.string.change_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyASupervisorGetsTheChangeOwnerDialog() {
        MainActivity main = syncedMain(1, "דני כהן", 0);
        Dialog before = ShadowDialog.getLatestDialog();
        longPressCall(main.findViewById(R.id.expandableListView));
        waitFor("idle", () -> true);
        // The latest dialog is still the one from before the long press, so a regular employee
        // gets no dialog.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void refreshLogOutAndBack() {
        MainActivity main = syncedMain(1, "דני כהן", 0);
        // Refresh finishes the screen and starts a new MainActivity.
        main.findViewById(R.id.refreshButton).performClick();
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        MainActivity other = syncedMain(1, "דני כהן", 0);
        brain.setSP("userDetails", "isAutoLogin", "true");
        clickCall(other.findViewById(R.id.expandableListView), 0, 0);
        // Back with a call's details open only hides the details, and the activity stays.
        other.onBackPressed();
        assertEquals(View.GONE, other.findViewById(R.id.detailsLayout).getVisibility());
        assertFalse(other.isFinishing());
        other.findViewById(R.id.logoutButton).performClick();
        // Logout turns auto-login off even though it was just set to true.
        assertEquals("false", brain.getSP("userDetails", "isAutoLogin"));
        assertTrue(other.isFinishing());

        MainActivity third = syncedMain(1, "דני כהן", 0);
        // With no details open, back finishes the screen.
        third.onBackPressed();
        assertTrue(third.isFinishing());
    }

    @Test
    public void navigateOpensWazeOrItsStorePage() {
        MainActivity main = syncedMain(1, "דני כהן", 0);
        clickCall(main.findViewById(R.id.expandableListView), 0, 0);
        main.findViewById(R.id.customerAddress).performClick();
        // The address is URI-encoded into a waze query, and that intent is started first.
        assertEquals(Uri.parse("waze://?q=" + Uri.encode("הנמל 1 תל אביב")), shadowOf(main).getNextStartedActivity().getData());

        // With activity checking turned on, the waze intent has nothing to resolve it, so the
        // screen falls back to the store page registered below.
        shadowOf(main.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "Store";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(store, info);
        main.findViewById(R.id.customerAddress).performClick();
        assertEquals(store.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void dialAsksForThePermissionFirst() {
        MainActivity main = syncedMain(1, "דני כהן", 0);
        clickCall(main.findViewById(R.id.expandableListView), 1, 0);
        main.findViewById(R.id.customerPhone).performClick();
        // Without the call permission, tapping the phone number requests it and no dial intent is
        // started.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNotEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());

        // Once the permission is granted, tapping the mobile number starts a direct call to a tel:
        // URI.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.customerMobile).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:0541000100"), call.getData());
    }
}
