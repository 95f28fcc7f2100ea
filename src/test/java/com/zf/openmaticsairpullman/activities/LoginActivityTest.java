/*
 * Drives the sign-in screen through its success and failure paths against the local fleet API
 * server. Before each test the activity is set up, and a receiver on LocalBroadcastManager records
 * in order every login_user, login_cancel and connection_error action. Tests can then wait until
 * the sign-in task has reported before checking the popup, the field colours, the saved
 * credentials and whether MainActivity was started. Two tests take over the server's port for a
 * while, once with an HTTP server that always refuses and records the query, and once with a
 * socket that accepts but never answers. Afterwards the fleet API is restarted so the base class
 * can still stop it.
 */
package com.zf.openmaticsairpullman.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zf.openmaticsairpullman.FleetAppTestBase;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.Utils;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginActivityTest extends FleetAppTestBase {
    private ActivityController<LoginActivity> controller;
    private LoginActivity login;
    /** The actions that the sign-in task has sent inside the app. */
    private final List<String> sent = new ArrayList<>();
    /**
     * This receiver gets only what goes through LocalBroadcastManager, so app-wide broadcasts are
     * never counted.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent.getAction());
        }
    };

    @Before
    public void openLogin() {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
        IntentFilter filter = new IntentFilter("login_user");
        filter.addAction("login_cancel");
        filter.addAction("connection_error");
        // Registered after setup, so nothing sent while the activity was starting is recorded.
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    @After
    public void closeLogin() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        // Runs the rest of the lifecycle so the activity is torn down before the next test builds
        // a new one.
        controller.pause().stop().destroy();
    }

    /**
     * Counting, rather than checking only the last action, tells repeats apart: a second
     * connection_error gives 2.
     */
    private int count(String action) {
        return Collections.frequency(sent, action);
    }

    private void attempt(String email, String password) {
        ((EditText) login.findViewById(R.id.login_login_et)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login_login_btn).performClick();
    }

    private String popupMessage() {
        // The latest popup is taken from the shadow application, and checking its layout id makes
        // sure it is the error popup.
        PopupWindow popup = shadowOf(login.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        assertEquals(R.id.error_popup_layout, content.getId());
        // The message is the text of the popup layout's first child.
        return ((TextView) ((android.view.ViewGroup) content).getChildAt(0)).getText().toString();
    }

    private void assertFieldsRed() {
        // The e-mail text must use this opaque ARGB colour, and its icon the login_red drawable.
        assertEquals(0xffed5564, ((EditText) login.findViewById(R.id.login_login_et)).getCurrentTextColor());
        assertEquals(R.drawable.login_red, shadowOf(((android.widget.ImageView)
                login.findViewById(R.id.login_email_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void signInSavesCredentialsAndOpensMain() throws Exception {
        attempt(USER, PASSWORD);
        // Sign-in runs off the main thread, so the test waits until an activity start is recorded.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(USER, Utils.getCredentials(login).first);
        assertEquals(PASSWORD, Utils.getCredentials(login).second);
        assertTrue(login.isFinishing());
    }

    @Test
    public void formChecksShowTheirPopups() {
        // An empty password fails the form check with the empty-fields popup.
        attempt(USER, "");
        assertEquals(login.getString(R.string.empty_fields), popupMessage());
        assertFieldsRed();

        // With no network, the connection check shows its own popup and starts nothing.
        setNoNetwork();
        attempt(USER, PASSWORD);
        assertEquals(login.getString(R.string.check_connection), popupMessage());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsItsPopupAndSavesNothing() throws Exception {
        attempt(USER, "wrong");
        // The test waits for login_user even on a failure, since the task reports through that
        // action in both cases.
        waitFor(() -> count("login_user") == 1);

        assertEquals(login.getString(R.string.wrong_credentials), popupMessage());
        assertFieldsRed();
        // Nothing is saved: the first value of the credentials stays null.
        assertNull(Utils.getCredentials(login).first);
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void backWhileSigningInCancelsTheTask() throws Exception {
        attempt(USER, PASSWORD);
        // Back while the task runs cancels it: login_cancel is reported, the progress view is
        // hidden and the screen stays open with no login_user sent.
        login.onBackPressed();
        waitFor(() -> count("login_cancel") == 1);

        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
        assertFalse(login.isFinishing());
        assertEquals(0, count("login_user"));
    }

    @Test
    public void onlyTheServersAuthenticatedFieldSignsInAndThePasswordStaysOutOfTheUrl() throws Exception {
        // A login_user sent app-wide with its extra set to true must not open the main screen; the
        // idle gives it time to arrive.
        context.sendBroadcast(new Intent("login_user").putExtra("login_user", true));
        waitFor(() -> true);
        assertNull(shadowOf(login).peekNextStartedActivity());

        // The fleet server is stopped so the same port can take a server that refuses every
        // sign-in and keeps each request's query string.
        server.stop();
        HttpServer rejecting = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        String[] query = new String[1];
        rejecting.createContext("/", exchange -> {
            query[0] = exchange.getRequestURI().getQuery();
            // The body says "not authenticated" but "password expired"; only the authenticated
            // field may decide the outcome.
            byte[] body = "{\"authenticated\":false,\"passwordExpired\":true}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        rejecting.start();
        try {
            attempt(USER, "wrong");
            waitFor(() -> count("login_user") == 1);
        } finally {
            // stop(0) closes at once, and the finally block frees the port even if the wait fails.
            rejecting.stop(0);
        }
        // Restarting the fleet API leaves a server for the base class's @After to stop.
        startFleetApi();

        // The query must hold only the user name, so the password never appears in the URL.
        assertEquals("username=" + USER, query[0]);
        assertEquals(login.getString(R.string.wrong_credentials), popupMessage());
        assertNull(Utils.getCredentials(login).first);
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void refusedConnectionOrReadTimeoutShowsTheConnectionErrorPopup() throws Exception {
        // With the server stopped, the connection is refused.
        server.stop();
        attempt(USER, PASSWORD);
        waitFor(() -> count("connection_error") == 1);
        assertEquals(login.getString(R.string.connection_error), popupMessage());

        // A plain socket on the port accepts the connection but never answers, so the request has
        // to fail by read timeout. The socket stays open until the second error is counted.
        try (ServerSocket silent = new ServerSocket(port())) {
            attempt(USER, PASSWORD);
            try (Socket accepted = silent.accept()) {
                waitFor(() -> count("connection_error") == 2);
            }
        }
        // Restarted again so the base class's @After has a server to stop.
        startFleetApi();

        assertEquals(login.getString(R.string.connection_error), popupMessage());
        assertEquals(0, count("login_user"));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }
}
