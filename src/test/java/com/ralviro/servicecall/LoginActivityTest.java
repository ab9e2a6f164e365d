/*
 * Robolectric tests cover sign-in through the launcher activity: a successful login, the error
 * cases, and automatic sign-in that lasts until logout. launch confirms LoginActivity is the
 * package's launcher entry, and typeAndLogin fills both fields and presses login. The login
 * request completes later than the click, so tests use waitFor on the next started activity or on
 * the error view. Stored user data is read back through brain.getSP under "userDetails".
 */
package com.ralviro.servicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {

    private LoginActivity launch() {
        // The intent is resolved through the package manager, so the test fails if another
        // activity becomes the launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(brain.getPackageName());
        String name = brain.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        assertEquals(LoginActivity.class.getName(), name);
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private void typeAndLogin(LoginActivity activity, String phone, String password) {
        ((EditText) activity.findViewById(R.id.employeeMobilePhone)).setText(phone);
        ((EditText) activity.findViewById(R.id.employeePassword)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void signInOpensMainScreenAndStoresTheUser() {
        LoginActivity activity = launch();
        typeAndLogin(activity, "0501111111", "1111");
        waitFor("MainActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        MainActivity main = next(activity, MainActivity.class);
        ExpandableListView list = main.findViewById(R.id.expandableListView);
        waitFor("the open calls", () -> list.getExpandableListAdapter() != null);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        // After login the user's ID, name and supervisor flag are stored as strings; the
        // supervisor flag "0" marks a regular employee.
        assertEquals("1", brain.getSP("userDetails", "userID"));
        assertEquals("דני כהן", brain.getSP("userDetails", "userName"));
        assertEquals("0", brain.getSP("userDetails", "userIsSupper"));
        // With the checkbox left unchecked, auto-login stays "false" and the stored password is
        // empty.
        assertEquals("false", brain.getSP("userDetails", "isAutoLogin"));
        assertEquals("", brain.getSP("userDetails", "userPassword"));
    }

    @Test
    public void wrongPasswordEmptyFieldsAndNoNetworkAreShown() {
        LoginActivity activity = launch();
        TextView error = activity.findViewById(R.id.errorMessage);
        typeAndLogin(activity, "0501111111", "9999");
        // A wrong password is reported in the error text view once the server's answer arrives,
        // and no screen is started.
        waitFor("the error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.wrong_details), error.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        typeAndLogin(activity, "", "1111");
        // Empty fields are caught before any request is sent and reported as errors on the field
        // itself.
        assertEquals(activity.getString(R.string.mobile_field_empty), ((EditText) activity.findViewById(R.id.employeeMobilePhone)).getError());
        typeAndLogin(activity, "0501111111", "");
        assertEquals(activity.getString(R.string.password_field_empty), ((EditText) activity.findViewById(R.id.employeePassword)).getError());

        // With no active network the login shows the no-connection message together with the
        // errorRobot view.
        shadowOf((ConnectivityManager) brain.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        typeAndLogin(activity, "0501111111", "1111");
        assertEquals(activity.getString(R.string.no_internet_connection), error.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorRobot).getVisibility());
    }

    @Test
    public void autoSignInUntilLogOut() {
        LoginActivity first = launch();
        ((CheckBox) first.findViewById(R.id.checkBox)).setChecked(true);
        typeAndLogin(first, "0502222222", "2222");
        waitFor("MainActivity", () -> shadowOf(first).peekNextStartedActivity() != null);
        // The started intent is only taken off the first activity's queue; all that mattered was
        // that the login went through.
        shadowOf(first).getNextStartedActivity();

        // A fresh launch with auto-login saved restores the checkbox and phone number and starts
        // the main screen without pressing login.
        LoginActivity second = launch();
        assertTrue(((CheckBox) second.findViewById(R.id.checkBox)).isChecked());
        assertEquals("0502222222", ((EditText) second.findViewById(R.id.employeeMobilePhone)).getText().toString());
        waitFor("MainActivity", () -> shadowOf(second).peekNextStartedActivity() != null);
        MainActivity main = next(second, MainActivity.class);

        main.findViewById(R.id.logoutButton).performClick();
        assertTrue(main.isFinishing());
        // Logout clears the stored password, so the next launch leaves the checkbox unchecked and
        // starts nothing.
        assertEquals("", brain.getSP("userDetails", "userPassword"));
        LoginActivity third = launch();
        assertFalse(((CheckBox) third.findViewById(R.id.checkBox)).isChecked());
        assertNull(shadowOf(third).getNextStartedActivity());
    }
}
