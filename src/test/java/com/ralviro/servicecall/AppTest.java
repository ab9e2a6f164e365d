/*
 * Gives every test a freshly started server process and reset app singletons, and afterwards stops
 * that server and undoes any time-zone change. The server's process id is kept in the "ts.pid"
 * system property, so the next setup, the teardown and one JVM shutdown hook all reach the same
 * process. The helpers sign a user in through the preferences the app reads, query the app's
 * database, drive lists and dialogs, and poll the main looper until asynchronous answers arrive.
 */
package com.ralviro.servicecall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.ralviro.servicecall.sqlLite.SQLiteHelper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: a fresh stand-in server (stubs/ts_server.py) on the port that Maven reserved
 * for each test, fresh app singletons, and ways to wait for the server's answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The current test's Robolectric application, set again in each setup.
     */
    protected Brain brain;
    /**
     * Non-null only while serverAnswers has replaced the python server; stopServer stops whichever
     * one is running.
     */
    private static HttpServer failing;

    @Before
    public void startServerAndResetSingletons() throws Exception {
        // The previous test's pid, read before it is overwritten. It is null only in the JVM's
        // first test, which is when the shutdown hook is added, so exactly one hook is ever
        // registered.
        String pid = System.getProperty("ts.pid");
        Process server = new ProcessBuilder("python3", new File("stubs/ts_server.py").getAbsolutePath(),
                "--port", System.getProperty("ts.port")).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no test starts before the server
        // listens; stderr is merged in, so a startup error appears in the failure message.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening")) fail("stand-in server did not start: " + line);
        System.setProperty("ts.pid", String.valueOf(server.pid()));
        if (pid == null) {
            // The hook reads the property only at JVM exit, so it kills the server the last test
            // started.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.of(
                    Long.parseLong(System.getProperty("ts.pid"))).ifPresent(ProcessHandle::destroy)));
        }
        // Process-wide singletons outlive a test's application under Robolectric.
        resetStatic(SQLiteHelper.class, "sInstance");
        resetStatic(LocalBroadcastManager.class, "mInstance");
        brain = (Brain) RuntimeEnvironment.getApplication();
    }

    @After
    public void restoreTimeZoneAndStopServer() {
        // Null makes the JVM fall back to its own default zone, which undoes setLocalHour.
        TimeZone.setDefault(null);
        stopServer();
    }

    /** Stops whichever server answers on the port: the stand-in or a failing one. */
    private static void stopServer() {
        ProcessHandle.of(Long.parseLong(System.getProperty("ts.pid"))).ifPresent(p -> {
            p.destroy();
            // Waits for the process to exit so the port is free before the next server binds it.
            p.onExit().join();
        });
        if (failing != null) failing.stop(0);
        failing = null;
    }

    /**
     * Puts a server that gives every request this answer in the stand-in's place, as a failing
     * server does.
     */
    protected static void serverAnswers(int status, String body) throws IOException {
        stopServer();
        failing = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getProperty("ts.port"))), 0);
        failing.createContext("/", exchange -> {
            // Drains the request body before answering so the client's upload completes.
            exchange.getRequestBody().readAllBytes();
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            // The length is counted in bytes, not characters, which matters for non-ASCII bodies.
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        failing.start();
    }

    /** Moves the default time zone so that the local time now is in the given hour. */
    protected static void setLocalHour(int hour) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Example: at 09 UTC, asking for hour 14 gives (14 - 9 + 24) % 24 = 5, so GMT+05:00.
        // Adding 24 keeps the offset from going negative, so only offsets from +00 to +23 are ever
        // chosen.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", (hour - utc + 24) % 24)));
    }

    private static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // setAccessible allows clearing private fields, and set ignores its null target because
        // the field is static.
        field.set(null, null);
    }

    /** Signs a user in as LoginActivity leaves it: the stored user details. */
    protected void signedInAs(int userID, String userName, int isSupper) {
        // All three values are stored as strings in the "userDetails" file, the numbers included.
        brain.setSP("userDetails", "userID", String.valueOf(userID));
        brain.setSP("userDetails", "userName", userName);
        brain.setSP("userDetails", "userIsSupper", String.valueOf(isSupper));
    }

    protected static SQLiteDatabase db() {
        return SQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** The first column of the query's first row, or null when it has no row. */
    protected static String query(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            // Returns the column as text whatever its SQL type, and try-with-resources closes the
            // cursor on every path.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Starts the main screen as a signed-in user and waits for its synced list. */
    protected MainActivity syncedMain(int userID, String userName, int isSupper) {
        signedInAs(userID, userName, isSupper);
        // setup() creates, starts and resumes the activity, so its sync begins at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = main.findViewById(R.id.expandableListView);
        waitFor("the synced list", () -> list.getExpandableListAdapter() != null);
        return main;
    }

    /** Clicks the call at group/child of the main or history list, expanding its group first. */
    protected static void clickCall(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        // Converts the group and child into the flat row index the list shows; that index is only
        // valid because the group was expanded just above.
        clickRow(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
    }

    /** Runs the main looper, where loopj delivers answers, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A fixed 15-second limit. The condition is checked right after each idle, so answers
        // already queued count before any sleep.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // The short sleep gives loopj's background threads time to post their answers to
                // the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Clicks a button of the dialog shown last; its handler runs on the main looper. */
    protected static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays a list out and clicks its row at flat position, as a tap does. */
    protected static void clickRow(AbsListView list, int position) {
        layOut(list);
        // Child views are indexed from the first visible row, so the position is shifted by it; a
        // row outside the laid-out area comes back null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void layOut(View view) {
        // A fixed 720-pixel width and at most 4000 pixels of height, so the list lays out enough
        // rows to click.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 720, view.getMeasuredHeight());
    }

    /** Starts the activity that the given one started last, with that intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with the actual intent when nothing, or another activity, was started;
        // getNextStartedActivity also removes the intent from the queue.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Asks the stand-in server directly (form POST to api.php), to see what it holds. */
    protected static JSONObject serverPost(String form) throws Exception {
        // Talks to the server over a plain HttpURLConnection, outside the app's own client, so the
        // check does not depend on the app's code.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("servicecall.baseUrl") + "api.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \\A delimiter makes next() return the whole body as a single token.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** The server's open call with that number, as a supervisor (employee 3) sees it, or null. */
    protected static JSONObject serverOpenCall(int documentNumber) throws Exception {
        JSONArray documents = serverPost("action=getUnclosedDocuments&EmployeeID=3").getJSONArray("Documents");
        for (int i = 0; i < documents.length(); i++) {
            if (documents.getJSONObject(i).getInt("DocumentNumber") == documentNumber) return documents.getJSONObject(i);
        }
        return null;
    }
}
