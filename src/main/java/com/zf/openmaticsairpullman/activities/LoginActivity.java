/*
 * Runs the sign-in screen. It applies the saved language, collects email and password, and starts
 * a background login task only when both fields are filled and a network is available. While the
 * task runs, a progress view and a shadow overlay are shown and the window ignores touches. The
 * local broadcast receiver undoes all of that when the task reports back. On success the
 * credentials are stored and this screen is replaced by the main activity. On failure the fields
 * turn to the error style and a popup opens; dismissing the popup restores the normal style.
 */
package com.zf.openmaticsairpullman.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.rey.material.widget.ProgressView;
import com.zf.openmaticsairpullman.R;
import com.zf.openmaticsairpullman.Utils;
import com.zf.openmaticsairpullman.apitasks.UserLoginTask;
import com.zf.openmaticsairpullman.fragments.MapOverviewFragment;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class LoginActivity extends AppCompatActivity {


    private static final String LOG_TAG = LoginActivity.class.getSimpleName();
    private EditText mEmailView;
    private EditText mPasswordView;
    private String email;
    private String password;
    private ImageView mEmailIcon;
    private ImageView mPasswordIcon;
    private ProgressView mProgressView;
    private UserLoginTask loginTask;
    /**
     * Stops attemptLogin from starting a second task. It is set only after execute() and cleared
     * in the receiver on every broadcast it gets.
     */
    private boolean isLoginProcessRunning;
    private TextView screenShadowTV;
    /**
     * These codes pick the popup layout in showErrorPopup. Any value other than the first three
     * falls through to the connection-error layout.
     */
    private static final int WRONG_CREDENTIALS_ERROR = 1;
    private static final int CHECK_CONNECTION_ERROR = 2;
    private static final int EMPTY_FIELDS_ERROR = 3;
    private static final int CONNECTION_ERROR = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "LoginActivity started");
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // Both the default locale and the resource configuration are switched to the stored
        // language before setContentView, so the layout's strings resolve in that language.
        Locale.setDefault(Utils.getLanguage(getApplicationContext()));
        setLocale(getResources(), Utils.getLanguage(getApplicationContext()));
        // requestWindowFeature must run before setContentView, or Android throws. The full-screen
        // flag removes the status bar for this window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        TextView loginBtn = (TextView) findViewById(R.id.login_login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        mEmailView = (EditText) findViewById(R.id.login_login_et);
        mPasswordView = (EditText) findViewById(R.id.login_password_et);
        mEmailIcon = (ImageView) findViewById(R.id.login_email_icon);
        mPasswordIcon = (ImageView) findViewById(R.id.login_password_icon);
        mProgressView = (ProgressView) findViewById(R.id.login_progress);
        screenShadowTV = (TextView) findViewById(R.id.login_shadow_tv);
        //the task answers in this app only, so no other app can sign the user in
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, makeIntentFilter());
    }

    @Override
    protected void onResume() {
        // The system can clear SYSTEM_UI_FLAG_FULLSCREEN when the user pulls the status bar back
        // or the window loses focus. For that reason it is set again here and in
        // onWindowFocusChanged.
        hideStatusBar();
        // Each return to this screen wipes the map selection and the saved view settings, so the
        // next session starts with no vehicle selected and zoom 0.
        clearAllData();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.i(LOG_TAG, "LoginActivity destroyed");
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        hideStatusBar();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // While a login task is running, back cancels it, interrupting its thread if needed,
        // instead of closing the screen. Otherwise normal back handling applies.
        if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
            loginTask.cancel(true);
        } else {
            super.onBackPressed();
        }
    }

    private void attemptLogin() {
        if (!isLoginProcessRunning) {
            email = mEmailView.getText().toString();
            password = mPasswordView.getText().toString();
            Log.d(LOG_TAG, "login: " + email);
            // Only exact emptiness is checked, with no trimming, so a field holding just spaces
            // passes and is sent to the task.
            if (email.equals("") || password.equals("")){
                showError(true, EMPTY_FIELDS_ERROR);
            }else {
                if (!Utils.isNetworkAvailable(getApplicationContext())) {
                    showError(true, CHECK_CONNECTION_ERROR);
                } else {
                    showProgress(true);
                    fadeScreen(true);
                    hideSoftKeyboard();
                    // FLAG_NOT_TOUCHABLE blocks all input to the window until the receiver clears
                    // it. The fields can't change while the task uses the email and password
                    // captured above.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    loginTask = new UserLoginTask(getApplicationContext(), email, password);
                    loginTask.execute();
                    isLoginProcessRunning = true;
                }
            }
        }
    }

    /**
     * Shows or hides the progress indicator.
     */
    private void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void fadeScreen(boolean isFade){
        if (isFade){
            screenShadowTV.setVisibility(View.VISIBLE);
        }else {
            screenShadowTV.setVisibility(View.GONE);
        }
    }

    private void hideStatusBar(){
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The lock state is reset before the action is checked, for every action the filter
            // delivers. login_cancel matches neither branch below, so for it this reset is the
            // only effect.
            isLoginProcessRunning = false;
            showProgress(false);
            fadeScreen(false);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            String action = intent.getAction();
            if (action.equals("login_user")) {
                boolean success = intent.getBooleanExtra("login_user", false);
                if (!success) {
                    showError(true, WRONG_CREDENTIALS_ERROR);
                } else {
                    // Stores the email and password captured when attemptLogin started the task,
                    // not whatever the fields hold now.
                    Utils.saveCredentials(getApplicationContext(), email, password);
                    Intent mainActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
                    // Calling finish() removes this activity from the back stack, so pressing back
                    // in the main screen does not return to the login form.
                    finish();
                    startActivity(mainActivityIntent);
                }
            }
            if (action.equals("connection_error")){
                showErrorPopup(CONNECTION_ERROR);
            }
        }
    };

    private void showErrorPopup(final int errorCode) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.error_popup_layout);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView;
        // Example: showError(true, EMPTY_FIELDS_ERROR) arrives here with code 3 and inflates
        // empty_fields_error_popup. CONNECTION_ERROR (4) reaches the final else.
        if(errorCode == WRONG_CREDENTIALS_ERROR) {
            popupView = layoutInflater.inflate(R.layout.wrong_credentials_popup,
                    linearLayout);
        }else if (errorCode == CHECK_CONNECTION_ERROR){
            popupView = layoutInflater.inflate(R.layout.check_connection_popup,
                    linearLayout);
        }else if (errorCode == EMPTY_FIELDS_ERROR){
            popupView = layoutInflater.inflate(R.layout.empty_fields_error_popup,
                    linearLayout);
        }else {
            popupView = layoutInflater.inflate(R.layout.connection_error_popup,
                    linearLayout);
        }
        PopupWindow errorPopup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        errorPopup.setContentView(popupView);
        // The transparent background lets setOutsideTouchable dismiss the popup on an outside
        // touch on older platform versions. Dismissal then calls showError(false, ...) to restore
        // the normal style.
        errorPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        errorPopup.setOutsideTouchable(true);
        errorPopup.showAtLocation(popupView, Gravity.NO_GRAVITY, 0, 1400);
        errorPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showError(false, errorCode);
            }
        });
    }

    /**
     * When isError is true, both fields and icons get the error set and the popup for errorCode
     * opens. When false, only the normal set is restored and errorCode is ignored, so the dismiss
     * listener can reset the form without reopening a popup.
     */
    private void showError(boolean isError, int errorCode){
        if (!isError){
            mEmailView.setTextColor(Color.parseColor("#0b97f8"));
            mPasswordView.setTextColor(Color.parseColor("#0b97f8"));
            mEmailIcon.setImageResource(R.drawable.login_blue);
            mPasswordIcon.setImageResource(R.drawable.password_blue);
        }else{
            mEmailView.setTextColor(Color.parseColor("#ed5564"));
            mPasswordView.setTextColor(Color.parseColor("#ed5564"));
            mEmailIcon.setImageResource(R.drawable.login_red);
            mPasswordIcon.setImageResource(R.drawable.password_red);
            showErrorPopup(errorCode);
        }
    }

    private void hideSoftKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view has focus, and then the keyboard is left as it
        // is.
        View v = getCurrentFocus();
        if(v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Lists exactly the actions the receiver reacts to. Broadcasts with any other action never
     * reach onReceive, so the action there is always one of these three.
     */
    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("login_user");
        intentFilter.addAction("login_cancel");
        intentFilter.addAction("connection_error");
        return intentFilter;
    }

    /**
     * Static and package-private, so it needs no instance and can be called from this package. API
     * 24 and newer use Configuration.setLocale; older versions assign the locale field directly.
     * updateConfiguration then pushes the change into res.
     */
    static void setLocale(Resources res, Locale locale) {
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        if (Build.VERSION.SDK_INT >= 24) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }
        res.updateConfiguration(conf, dm);
        Locale.setDefault(locale);
    }

    /**
     * Resets static state shared with MapOverviewFragment, plus the stored lock-view flag,
     * selected vehicle plate and zoom. markers is cleared in place, so it must already exist when
     * onResume runs.
     */
    private void clearAllData(){
        MapOverviewFragment.selectedMarker = null;
        MapOverviewFragment.selectedMarkerRegistrationPlate = "";
        MapOverviewFragment.isLockViewPushed = false;
        MapOverviewFragment.markers.clear();
        Utils.saveIsLockViewOn(getApplicationContext(), false);
        Utils.saveSelectedVehiclePlate(getApplicationContext(), null);
        Utils.saveZoom(getApplicationContext(), 0);
    }
}
