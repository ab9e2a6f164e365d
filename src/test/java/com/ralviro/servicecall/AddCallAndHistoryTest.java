/*
 * Drives the add-call and call-history screens end to end under Robolectric, against the server
 * process that AppTest starts. Results are checked both on screen and by asking the server
 * directly. Each test starts from a signed-in main screen whose list has synced, builds the next
 * screen from the intent that main started, and waits on the main looper for loopj answers before
 * asserting. The helpers find fragments through the activity's fragment manager, either by class
 * or by the employeeID argument that ViewPagerAdapter sets.
 */
package com.ralviro.servicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralviro.servicecall.documentLinesUtility.DocumentLinesFragment;
import com.ralviro.servicecall.documentUtility.DocumentFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


public class AddCallAndHistoryTest extends AppTest {

    /**
     * Returns the first fragment of that class in the manager's list; if two share a class, only
     * the first can be reached.
     */
    private static <T extends Fragment> T fragment(android.support.v7.app.AppCompatActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private AddCall openAddCall(MainActivity main) {
        main.findViewById(R.id.addCallButton).performClick();
        // Under Robolectric a click only records the start intent, so AddCall is built by hand
        // from it. Peeking leaves the intent queued, which lets the first test later hand it back
        // to receiveResult.
        AddCall add = Robolectric.buildActivity(AddCall.class, shadowOf(main).peekNextStartedActivity()).setup().get();
        View document = fragment(add, DocumentFragment.class).getView();
        View lines = fragment(add, DocumentLinesFragment.class).getView();
        // All three adapters must exist before the fields are filled, or the test would drive a
        // form that has not loaded yet.
        waitFor("customers, employees and items", () ->
                ((AutoCompleteTextView) document.findViewById(R.id.customerAutoComplete)).getAdapter() != null
                        && ((Spinner) document.findViewById(R.id.employeeSpinner)).getAdapter() != null
                        && ((AutoCompleteTextView) lines.findViewById(R.id.itemAutoComplete)).getAdapter() != null);
        return add;
    }

    private static void addItem(AddCall add, String item, String comment) {
        View lines = fragment(add, DocumentLinesFragment.class).getView();
        ((AutoCompleteTextView) lines.findViewById(R.id.itemAutoComplete)).setText(item);
        ((EditText) lines.findViewById(R.id.comments)).setText(comment);
        // The click is what checks the typed item against the catalog, as the unknown-name case in
        // the second test shows.
        lines.findViewById(R.id.addItem).performClick();
    }

    @Test
    public void addingACallPostsItAndRefreshesTheMainScreen() throws Exception {
        // User 1 signs in as a non-supervisor (last argument 0), so the employee spinner holds
        // only that user, unlike the three entries the supervisor sees in the next test.
        MainActivity main = syncedMain(1, "דני כהן", 0);
        AddCall add = openAddCall(main);
        View document = fragment(add, DocumentFragment.class).getView();
        assertEquals(1, ((Spinner) document.findViewById(R.id.employeeSpinner)).getAdapter().getCount());
        ((AutoCompleteTextView) document.findViewById(R.id.customerAutoComplete)).setText("קפה נמל");
        ((DatePicker) document.findViewById(R.id.dueDatePicker)).updateDate(2027, 0, 12);
        ((EditText) document.findViewById(R.id.comments)).setText("החלפת מסנן מים");
        addItem(add, "מדחס", "בדיקת לחץ");
        addItem(add, "מכונת קפה", "ניקוי יסודי");
        add.findViewById(R.id.saveButton).performClick();

        // The save posts asynchronously, and the activity finishes only once the server's answer
        // has come back.
        waitFor("the upload", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Passes AddCall's RESULT_OK back to main by hand, because separately built activities do
        // not exchange results; main then finishes and starts a fresh MainActivity.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Reads the saved call back from the server, as employee 3 sees it, under document number
        // 1005.
        JSONObject call = serverOpenCall(1005);
        assertEquals(1, call.getInt("EmployeeID"));
        assertEquals("קפה נמל", call.getString("CustomerName"));
        // DatePicker months count from zero, so month 0 comes back as 01 in the dd/MM/yyyy due
        // date.
        assertEquals("12/01/2027", call.getString("DocumentDueDate"));
        assertEquals("החלפת מסנן מים", call.getString("DocumentRemarks"));
        String lines = serverPost("action=getUnclosedDocuments&EmployeeID=1").getJSONArray("DocumentLines").toString();
        // Lines are numbered from 1 in the order they were added, each with quantity 1, the item
        // name, and the comment as its description.
        assertTrue(lines, lines.contains("{\"DocumentNumber\":1005,\"DocumentLineNumber\":1,\"DocumentLineQuantity\":1,\"DocumentLineDescription\":\"בדיקת לחץ\",\"ItemName\":\"מדחס\"}"));
        assertTrue(lines, lines.contains("{\"DocumentNumber\":1005,\"DocumentLineNumber\":2,\"DocumentLineQuantity\":1,\"DocumentLineDescription\":\"ניקוי יסודי\",\"ItemName\":\"מכונת קפה\"}"));
    }

    @Test
    public void addCallChecksTheCustomerTheItemsAndAsksBeforeDiscarding() throws Exception {
        AddCall add = openAddCall(syncedMain(3, "משה אברהם", 1));
        ViewPager pager = add.findViewById(R.id.viewpager);
        View document = fragment(add, DocumentFragment.class).getView();
        View lines = fragment(add, DocumentLinesFragment.class).getView();
        assertEquals(3, ((Spinner) document.findViewById(R.id.employeeSpinner)).getAdapter().getCount());

        // Each failed check also moves the pager: to page 1 after the empty-customer check, and to
        // page 0 after the empty-lines check.
        add.findViewById(R.id.saveButton).performClick();
        assertEquals(add.getString(R.string.empty_customer_name), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager.getCurrentItem());

        ListView items = lines.findViewById(R.id.itemsListView);
        // A name missing from the catalog adds no line and sets an error on the item field
        // instead.
        addItem(add, "לא בקטלוג", "");
        assertEquals(0, items.getAdapter().getCount());
        assertNotNull(((AutoCompleteTextView) lines.findViewById(R.id.itemAutoComplete)).getError());
        addItem(add, "מדחס", "");
        assertEquals(1, items.getAdapter().getCount());
        // Builds the row directly from the adapter and clicks its delete button, which removes
        // that line.
        items.getAdapter().getView(0, null, items).findViewById(R.id.delete).performClick();
        assertEquals(0, items.getAdapter().getCount());

        ((AutoCompleteTextView) document.findViewById(R.id.customerAutoComplete)).setText("מוסך הגליל");
        add.findViewById(R.id.saveButton).performClick();
        assertEquals(add.getString(R.string.empty_lines), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager.getCurrentItem());

        // Shifting the default time zone shows that getData stamps the current local hour into the
        // due date at characters 11 to 13.
        setLocalHour(14);
        String due = fragment(add, DocumentFragment.class).getData().getString("dueDate");
        assertEquals("14", due.substring(11, 13));

        // Back with unsaved input asks first. After confirming, the supervisor still sees four
        // open calls, so nothing was posted.
        add.onBackPressed();
        assertEquals(add.getString(R.string.unsaved_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());
        assertEquals(4, serverPost("action=getUnclosedDocuments&EmployeeID=3").getJSONArray("Documents").length());
    }

    @Test
    public void addCallKeepsTheFormWhenTheServerRejectsOrFails() throws Exception {
        MainActivity main = syncedMain(1, "דני כהן", 0);
        AddCall add = openAddCall(main);
        ((AutoCompleteTextView) fragment(add, DocumentFragment.class).getView().findViewById(R.id.customerAutoComplete)).setText("מוסך הגליל");
        addItem(add, "מדחס", "");
        // A 200 answer with an Error field shows the generic error toast, while a 500 shows the
        // response body itself; either way the form stays open.
        serverAnswers(200, "{\"Error\":1}");
        add.findViewById(R.id.saveButton).performClick();
        waitFor("the rejection", () -> add.getString(R.string.error_occurred).equals(ShadowToast.getTextOfLatestToast()));
        serverAnswers(500, "database is down");
        add.findViewById(R.id.saveButton).performClick();
        waitFor("the failure", () -> "database is down".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());

        main.findViewById(R.id.addCallButton).performClick();
        // This second AddCall is saved before anything loads and still stops at the customer
        // check.
        AddCall withoutCustomers = Robolectric.buildActivity(AddCall.class, shadowOf(main).peekNextStartedActivity()).setup().get();
        withoutCustomers.findViewById(R.id.saveButton).performClick();
        assertEquals(add.getString(R.string.empty_customer_name), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callHistoryListsEachEmployeesClosedCalls() {
        MainActivity main = syncedMain(1, "דני כהן", 0);
        main.findViewById(R.id.callHistoryButton).performClick();
        CallHistory history = next(main, CallHistory.class);
        TabLayout tabs = history.findViewById(R.id.tabs);
        waitFor("the tabs", () -> tabs.getTabCount() == 3);
        assertEquals("רונית לוי", String.valueOf(tabs.getTabAt(1).getText()));

        // Tab fragments are found by their employeeID argument, not by their position.
        View first = closedCalls(history, "1");
        ExpandableListView list = first.findViewById(R.id.expandableListView);
        waitFor("the closed calls", () -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("15/11/2026", adapter.getGroup(0));
        assertEquals("01/11/2026", adapter.getGroup(1));
        View child = adapter.getChildView(0, 0, true, null, list);
        assertEquals("901", ((TextView) child.findViewById(R.id.documentNumber)).getText().toString());
        assertEquals("קפה נמל", ((TextView) child.findViewById(R.id.childCustomerName)).getText().toString());

        clickCall(list, 0, 0);
        Intent link = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link's ID is the document number shifted left 16 bits.
        assertEquals(Uri.parse("http://203.0.113.10/TS/index.html#?ID=" + (901 << 16)), link.getData());

        ((EditText) first.findViewById(R.id.searchBar)).setText("מאפייה");
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        ((EditText) first.findViewById(R.id.searchBar)).setText("מאפיית");
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("01/11/2026", list.getExpandableListAdapter().getGroup(1));
        clickCall(list, 0, 0);
        assertEquals(Uri.parse("http://203.0.113.10/TS/index.html#?ID=" + (903 << 16)), shadowOf(history).getNextStartedActivity().getData());

        ((EditText) first.findViewById(R.id.searchBar)).setText("");
        ViewPager pager = history.findViewById(R.id.viewpager);
        // The pager needs a layout before setCurrentItem. Moving two pages away and back makes it
        // destroy the first tab's view and rebuild it, and the rebuilt view loads its list again.
        layOut(pager);
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        ExpandableListView again = closedCalls(history, "1").findViewById(R.id.expandableListView);
        ExpandableListAdapter restored = again.getExpandableListAdapter();
        // A new adapter, different from the one captured above, proves the reload happened; with
        // the search cleared, both children are back.
        waitFor("the closed calls again", () -> again.getExpandableListAdapter() != restored);
        assertEquals(2, again.getExpandableListAdapter().getChildrenCount(0));
    }

    /** The view of the history tab that shows this employee's closed calls. */
    private static View closedCalls(CallHistory history, String employeeID) {
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            // Every fragment the manager holds must carry arguments for this lookup.
            if (employeeID.equals(f.getArguments().getString("employeeID"))) return f.getView();
        }
        throw new AssertionError("no tab for employee " + employeeID);
    }
}
