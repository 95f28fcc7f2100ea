package com.zf.openmaticsairpullman.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zf.openmaticsairpullman.FleetAppTestBase;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.Utils;

import fleetapi.FleetApiServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends FleetAppTestBase {
    private LoginActivity login;

    @Before
    public void openLogin() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void attempt(String email, String password) {
        ((EditText) login.findViewById(R.id.login_login_et)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login_login_btn).performClick();
    }

    private String popupMessage() {
        PopupWindow popup = shadowOf(login.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        assertEquals(R.id.error_popup_layout, content.getId());
        return ((TextView) ((android.view.ViewGroup) content).getChildAt(0)).getText().toString();
    }

    private void assertFieldsRed() {
        assertEquals(0xffed5564, ((EditText) login.findViewById(R.id.login_login_et)).getCurrentTextColor());
        assertEquals(R.drawable.login_red, shadowOf(((android.widget.ImageView)
                login.findViewById(R.id.login_email_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void signInSavesCredentialsAndOpensMain() throws Exception {
        attempt(USER, PASSWORD);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(USER, Utils.getCredentials(login).first);
        assertEquals(PASSWORD, Utils.getCredentials(login).second);
        assertTrue(login.isFinishing());
    }

    @Test
    public void formChecksShowTheirPopups() {
        attempt(USER, "");
        assertEquals(login.getString(R.string.empty_fields), popupMessage());
        assertFieldsRed();

        setNoNetwork();
        attempt(USER, PASSWORD);
        assertEquals(login.getString(R.string.check_connection), popupMessage());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsItsPopupAndSavesNothing() throws Exception {
        attempt(USER, "wrong");
        waitFor(() -> countBroadcasts("login_user") == 1);

        assertEquals(login.getString(R.string.wrong_credentials), popupMessage());
        assertFieldsRed();
        assertNull(Utils.getCredentials(login).first);
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void backWhileSigningInCancelsTheTask() throws Exception {
        attempt(USER, PASSWORD);
        login.onBackPressed();
        waitFor(() -> countBroadcasts("login_cancel") == 1);

        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
        assertFalse(login.isFinishing());
        assertEquals(0, countBroadcasts("login_user"));
    }

    @Test
    public void readTimeoutShowsTheConnectionErrorPopup() throws Exception {
        server.stop();
        try (ServerSocket silent = new ServerSocket(port())) {
            attempt(USER, PASSWORD);
            try (Socket accepted = silent.accept()) {
                waitFor(() -> shadowOf(login.getApplication()).getLatestPopupWindow() != null);
            }
        }
        server = new FleetApiServer(port(), Paths.get("stubs/fleet-data.txt"));
        server.start();

        assertEquals(login.getString(R.string.connection_error), popupMessage());
        assertEquals(0, countBroadcasts("login_user"));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }
}
