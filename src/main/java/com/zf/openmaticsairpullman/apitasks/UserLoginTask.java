package com.zf.openmaticsairpullman.apitasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.zf.openmaticsairpullman.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

//AsyncTask class that does the login job in the background
public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
    private static final String LOG_TAG = UserLoginTask.class.getSimpleName();

    private final String mEmail;
    private final String mPassword;

    /**
     * Set only for socket, timeout and unknown-host failures. onPostExecute reads it to skip the
     * "login_user" broadcast, because "connection_error" has already been sent.
     */
    private boolean isConnectionErrorOccurred;

    private Context context;

    public UserLoginTask(Context context, String email, String password) {
        this.context = context;
        mEmail = email;
        mPassword = password;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Log.i(LOG_TAG, "Task started executing...");

        //these two variables declared outside try/catch block so they can be closed in a finally block
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        // Stays false on every early return and every caught exception. Only the parsed
        // "authenticated" field can make it true.
        Boolean isLoggedIn = false;

        try {
            //the password goes in the authorization header only, never in the query
            URL url = new URL(Constants.BASE_URL + Constants.AUTHENTICATE_USERNAME
                    + URLEncoder.encode(String.valueOf(mEmail), "UTF-8"));

            //the query holds the user name, so only the path is logged
            Log.d(LOG_TAG, "Url: " + url.getPath());

            urlConnection = (HttpURLConnection) url.openConnection();

            //basic authentication here
            String authorization = mEmail + ":" + mPassword;
            // The user name and password are joined with a colon and Base64-encoded; for example
            // "user:pass" becomes "dXNlcjpwYXNz".
            String encoded = new String (new Base64().encode(authorization.getBytes()));
            String basic = "Basic " + encoded;
            urlConnection.setRequestProperty("AUTHORIZATION", basic);

            urlConnection.setRequestMethod("GET");

            urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(Constants.CONNECTION_TIMEOUT);

            //starts the fetch of the data
            urlConnection.connect();

            // An HTTP error status such as 401 makes this throw an IOException. That ends in the
            // second catch, so the result is false and no connection error is broadcast.
            InputStream inputStream = urlConnection.getInputStream();
            StringBuilder buffer = new StringBuilder();
            if (inputStream == null) {
                //nothing to do here
                return false;
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while((line = reader.readLine()) != null) {
                //since it's a JSON string, adding a new line isn't necessary, but it makes debugging a bit easier
                buffer.append(line);
                buffer.append("\n");
            }

            //if the buffer is empty, nothing to do
            if (buffer.length() == 0) {
                return false;
            }

            String authorizationString = buffer.toString();
            Log.d(LOG_TAG, "Auth JSON String: " + authorizationString);

            // Throws JSONException when the body is not a JSON object or the key is missing or not
            // boolean. The catch below turns that into false.
            isLoggedIn = new JSONObject(authorizationString).getBoolean("authenticated");

        } catch (SocketTimeoutException | UnknownHostException | SocketException e) {
            e.printStackTrace();
            Intent intent = new Intent("connection_error");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            isConnectionErrorOccurred = true;
            return false;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        } finally {
            //disconnect the network connection
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            //don't forget to close the reader
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return isLoggedIn;
    }

    //this method is called once the background task is done (after return in doInBackground)
    @Override
    protected void onPostExecute(Boolean success) {
        Log.i(LOG_TAG, "Server response");

        //if the server doesn't respond, don't try to log in!
        if (!isConnectionErrorOccurred) {
            Intent intent = new Intent("login_user");
            intent.putExtra("login_user", success);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute when the task is cancelled, so a cancelled login sends
        // neither "login_user" nor the success flag.
        Intent intent = new Intent("login_cancel");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
