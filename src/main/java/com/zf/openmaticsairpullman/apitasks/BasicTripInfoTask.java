/*
 * Loads the basic trip records of one vehicle for a time window given to the constructor.
 * doInBackground builds a URL from the vehicle id and the two formatted, URL-encoded dates, sends
 * an authenticated GET and reads the body. parseData turns the JSON array into basicTripsInfoMap,
 * keyed by trip start time. On success, onPostExecute replaces TripsRecordListFragment.basicTrips
 * and broadcasts "update_trips". If the task is cancelled, "update_trips_cancelled" is broadcast
 * instead, so a listener is always told when loading stops without results.
 */
package com.zf.openmaticsairpullman.apitasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.zf.openmaticsairpullman.Constants;
import com.zf.openmaticsairpullman.Utils;
import com.zf.openmaticsairpullman.fragments.TripsRecordListFragment;
import com.zf.openmaticsairpullman.model.responseobjects.BasicTripInfo;
import com.zf.openmaticsairpullman.parsers.BasicTripInfoJsonParser;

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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicTripInfoTask extends AsyncTask<Long, Void, Boolean> {

	private final static String LOG_TAG = BasicTripInfoTask.class.getSimpleName();

	/**
	 * Formats in the device's default time zone; each task owns its formatter, which matters
	 * because SimpleDateFormat is not thread-safe.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
	/**
	 * Keyed by the start time's string form, so two trips whose start times print the same
	 * collapse to one entry, and the later one wins.
	 */
	private Map<String, BasicTripInfo> basicTripsInfoMap;
	private final String mEmail;
	private final String mPassword;
	private final Date startDate;
	private final Date stopDate;
	private Context context;

	public BasicTripInfoTask(Context context, Date startDate, Date stopDate) {
		this.context = context;
		mEmail = Utils.getCredentials(context).first;
		mPassword = Utils.getCredentials(context).second;
		this.startDate = startDate;
		this.stopDate = stopDate;

		basicTripsInfoMap = new HashMap<String, BasicTripInfo>();
	}

	@Override
	protected final Boolean doInBackground(Long... vehiclesId) {
		String result = null;
		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		try {
			Log.i(LOG_TAG, "Server requested");
			// The formatted times contain ':' and may carry a '+' offset, which in a query string
			// would read as a space, so both are URL-encoded as UTF-8.
			URL url = new URL(Constants.BASE_URL + Constants.BASIC_TRIP_INFO_URL + vehiclesId[0] +
					Constants.TRIP_INFO_FROM_TIME + URLEncoder.encode(sdf.format(startDate), "utf-8") +
					Constants.TRIP_INFO_TO_TIME + URLEncoder.encode(sdf.format(stopDate), "utf-8"));

			urlConnection = (HttpURLConnection) url.openConnection();
			String basicAuth = mEmail + ":" + mPassword;
			String authHeader = "Basic " + new String(new Base64().encode(basicAuth.getBytes()));
			urlConnection.setRequestProperty("AUTHORIZATION", authHeader);
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
			urlConnection.setReadTimeout(Constants.CONNECTION_TIMEOUT);
			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();
			StringBuilder buffer = new StringBuilder();

			// Logged only after the connection succeeds, so failed requests leave no URL in the
			// log.
			Log.v(LOG_TAG, "Url: " + url.toString());

			if (inputStream == null) {
				return false;
			}
			reader = new BufferedReader(new InputStreamReader(inputStream));

			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append("\n");
			}

			// An empty body gives false, so the fragment keeps its previous trips and no update
			// broadcast is sent.
			if (buffer.length() == 0) {
				return false;
			}
			result = buffer.toString();
		} catch (SocketTimeoutException | UnknownHostException | SocketException e) {
			e.printStackTrace();
			Intent connectionErrorIntent = new Intent("connection_error");
			context.sendBroadcast(connectionErrorIntent);
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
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
		// The connection and reader are already closed here; parsing runs on the worker thread.
		return parseData(result);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success) {
			// Swaps in this task's map wholesale before the broadcast, so receivers of
			// "update_trips" see the new data.
			TripsRecordListFragment.basicTrips = basicTripsInfoMap;
			Intent updateTripsIntent = new Intent("update_trips");
			context.sendBroadcast(updateTripsIntent);
		}
	}

	@Override
	protected void onCancelled() {
		Intent updateTripsIntent = new Intent("update_trips_cancelled");
		context.sendBroadcast(updateTripsIntent);
		Log.i(LOG_TAG, "Trips loading cancelled");
	}

	/**
	 * The "Server response" log here fires only once a non-empty body was read. A JSONException
	 * fails the whole result; trips the parser returns null for are dropped silently.
	 */
	private boolean parseData(String dataString) {
		boolean success;
		Log.i(LOG_TAG, "Server response");
		try {
			JSONArray basicTripsInfoJsonArray = new JSONArray(dataString);

			for (int i = 0; i < basicTripsInfoJsonArray.length(); i++) {
				JSONObject basicTripInfoJson = basicTripsInfoJsonArray.getJSONObject(i);
				BasicTripInfo basicTripInfo = new BasicTripInfoJsonParser(basicTripInfoJson).getParsingResult();

				if (basicTripInfo != null) {
					basicTripsInfoMap.put(basicTripInfo.getStartTime().toString(), basicTripInfo);
				}
			}
			success = true;
		} catch (JSONException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
}
