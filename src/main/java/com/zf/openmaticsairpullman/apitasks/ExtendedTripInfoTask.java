/*
 * Loads detailed trip records for one vehicle within a start and stop time and exposes only the
 * first valid one. The flow matches the basic trip loader: an authenticated GET whose URL carries
 * the vehicle id and encoded time bounds, the body read into a string, then parsing into
 * extendedTripsInfoList. onPostExecute publishes the first list element to
 * TripRecordDetailActivity.trip and broadcasts "update_trip_details", but only when parsing
 * succeeded and at least one trip was kept. Cancellation broadcasts
 * "update_trip_details_cancelled"; socket failures broadcast "connection_error".
 */
package com.zf.openmaticsairpullman.apitasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.zf.openmaticsairpullman.Constants;
import com.zf.openmaticsairpullman.Utils;
import com.zf.openmaticsairpullman.activities.TripRecordDetailActivity;
import com.zf.openmaticsairpullman.model.responseobjects.ExtendedTripInfo;
import com.zf.openmaticsairpullman.parsers.ExtendedTripInfoJsonParser;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedTripInfoTask extends AsyncTask<Long, Void, Boolean> {

	private final static String LOG_TAG = ExtendedTripInfoTask.class.getSimpleName();

	/**
	 * Formats in the device's default time zone; it is per instance because SimpleDateFormat is
	 * not thread-safe.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
	/**
	 * Keeps the response order, since onPostExecute takes element 0.
	 */
	private List<ExtendedTripInfo> extendedTripsInfoList;
	private final String mEmail;
	private final String mPassword;
	private final Date startDate;
	private final Date stopDate;
	private Context context;

	public ExtendedTripInfoTask(Context context, Date startDate, Date stopDate) {
		this.context = context;
		mEmail = Utils.getCredentials(context).first;
		mPassword = Utils.getCredentials(context).second;
		this.startDate = startDate;
		this.stopDate = stopDate;

		extendedTripsInfoList = new ArrayList<>();
	}

	@Override
	protected final Boolean doInBackground(Long... vehiclesId) {
		String result = null;
		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		try {
			Log.i(LOG_TAG, "Server requested");
			// Both bounds are URL-encoded because the formatted times contain ':' and possibly a
			// '+' offset, which would otherwise be read as a space.
			URL url = new URL(Constants.BASE_URL + Constants.EXTENDED_TRIP_INFO_URL + vehiclesId[0] +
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

			// An HTTP error status makes getInputStream throw, so it reaches the IOException
			// branch rather than the null check below.
			InputStream inputStream = urlConnection.getInputStream();
			StringBuilder buffer = new StringBuilder();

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

			// An empty body returns false, so the detail screen keeps its previous trip and
			// receives no broadcast.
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
			// Cleanup runs on every path, including the early false returns.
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
		return parseData(result);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// Requires at least one kept trip: a successful parse of an empty array, or of records all
		// lacking basic info, publishes nothing and sends no broadcast.
		if (success && !extendedTripsInfoList.isEmpty()) {
			// Only the first trip is exposed; any further records in the list are ignored.
			TripRecordDetailActivity.trip = extendedTripsInfoList.get(0);
			Intent updateTripsIntent = new Intent("update_trip_details");
			context.sendBroadcast(updateTripsIntent);
		}
	}

	@Override
	protected void onCancelled() {
		Intent updateTripsIntent = new Intent("update_trip_details_cancelled");
		context.sendBroadcast(updateTripsIntent);
		Log.i(LOG_TAG, "Trip loading cancelled");
	}

	/**
	 * A JSONException anywhere fails the whole parse. Records the parser returns as null, or
	 * returns without basic trip info, are dropped, so onPostExecute can rely on
	 * getBasicTripInfo() being non-null.
	 */
	private boolean parseData(String dataString) {
		boolean success;
		Log.i(LOG_TAG, "Server response");
		try {
			JSONArray extendedTripsInfoJsonArray = new JSONArray(dataString);

			for (int i = 0; i < extendedTripsInfoJsonArray.length(); i++) {
				JSONObject extendedTripInfoJson = extendedTripsInfoJsonArray.getJSONObject(i);
				ExtendedTripInfo extendedTripInfo = new ExtendedTripInfoJsonParser(extendedTripInfoJson).getParsingResult();

				if (extendedTripInfo != null && extendedTripInfo.getBasicTripInfo() != null) {
					extendedTripsInfoList.add(extendedTripInfo);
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
