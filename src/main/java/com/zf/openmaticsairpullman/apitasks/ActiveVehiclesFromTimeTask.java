/*
 * Runs a background, Basic-authenticated GET for the IDs of vehicles active since a start time,
 * reading the body as a JSON array of longs. On success the IDs are handed, on the UI thread, to a
 * new BasicInfoByVehiclesTask. Socket timeouts, unknown hosts and socket errors send a
 * "connection_error" broadcast. Other I/O failures, an empty body or bad JSON just end the chain.
 */
package com.zf.openmaticsairpullman.apitasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.zf.openmaticsairpullman.Constants;
import com.zf.openmaticsairpullman.Utils;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ActiveVehiclesFromTimeTask extends AsyncTask<Void, Void, Boolean> {
    private static final String LOG_TAG = ActiveVehiclesFromTimeTask.class.getSimpleName();

    private final String mEmail;
    private final String mPassword;
    private Context context;
    private List<Long> vehiclesList;
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());

    /**
     * The credentials are read once, when the task is built, not when the request runs.
     */
    public ActiveVehiclesFromTimeTask(Context context) {
        this.context = context;
        mEmail = Utils.getCredentials(context).first;
        mPassword = Utils.getCredentials(context).second;
        vehiclesList = new ArrayList<>();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        try {
            Log.i(LOG_TAG, "Server requested");
            // The start time is the Unix epoch, formatted in the default time zone and URL-encoded
            // because the pattern produces colons and an offset sign.
            String address = Constants.BASE_URL + Constants.ACTIVE_VEHICLES_FROM_TIME_URL + URLEncoder.encode(sdf.format(new Date(0L)), "utf-8");
            URL url = new URL(address);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The "email:password" pair is encoded with the platform's default charset, then
            // Base64-encoded for the Basic scheme.
            String base64EncodedCredentials = new String(new Base64().encode((mEmail + ":" + mPassword).getBytes()));
            urlConnection.setRequestProperty("AUTHORIZATION", "Basic " + base64EncodedCredentials);
            urlConnection.setRequestMethod("GET");
            // A connect or read timeout, like an unknown or unreachable host, sends the
            // connection_error broadcast.
            urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(Constants.CONNECTION_TIMEOUT);
            urlConnection.connect();

            // HttpURLConnection throws IOException here for HTTP error statuses, which reaches the
            // generic IOException branch and returns false without a broadcast.
            InputStream inputStream = urlConnection.getInputStream();
            StringBuilder buffer = new StringBuilder();

            Log.d(LOG_TAG, "Url: " + url.toString());
            if (inputStream == null) {
                return false;
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            // readLine strips line endings, so each line gets a newline appended again.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                buffer.append("\n");
            }

            if (buffer.length() == 0) {
                return false;
            }
            String rawBasicVehiclesInfoJsonStr = buffer.toString();
            return parseData(rawBasicVehiclesInfoJsonStr);

        } catch (SocketTimeoutException | UnknownHostException | SocketException e) {
            e.printStackTrace();
            Intent connectionErrorIntent = new Intent("connection_error");
            context.sendBroadcast(connectionErrorIntent);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every return path, including the early false returns and successful parsing.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        Log.i(LOG_TAG, "Server responded");
        // Only a successful parse starts the follow-up task; with an empty array that task still
        // starts, with an empty list.
        if (success) {
            new BasicInfoByVehiclesTask(context).execute(vehiclesList);
        }
    }

    /**
     * Expects a top-level array such as "[12,34]", which adds 12 and 34. A non-numeric element
     * raises JSONException and returns false, leaving any IDs already added unused, since
     * onPostExecute then starts nothing.
     */
    private boolean parseData(String s) {
        try {
            JSONArray vehiclesJsonArray = new JSONArray(s);
            for (int i = 0; i < vehiclesJsonArray.length(); i++)
                vehiclesList.add(vehiclesJsonArray.getLong(i));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
