/*
 * Fetches basic info for a list of vehicle ids from the server on a background thread and
 * publishes it to the UI side. The constructor reads the stored credentials. doInBackground joins
 * the ids into the URL, sends an authenticated GET and reads the whole body into a string.
 * parseData fills vehicleInfoMap, keyed by registration plate. On success, onPostExecute on the UI
 * thread replaces MainActivity.vehicles and broadcasts "refresh_completed"; socket-level failures
 * broadcast "connection_error" instead.
 */
package com.zf.openmaticsairpullman.apitasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.zf.openmaticsairpullman.Constants;
import com.zf.openmaticsairpullman.Utils;
import com.zf.openmaticsairpullman.activities.MainActivity;
import com.zf.openmaticsairpullman.model.responseobjects.BasicVehicleInfo;
import com.zf.openmaticsairpullman.parsers.BasicVehicleInfoJsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicInfoByVehiclesTask extends AsyncTask<List<Long>, Void, Boolean> {

	private static final String LOG_TAG = BasicInfoByVehiclesTask.class.getSimpleName();

	/**
	 * Filled by parseData on the worker thread and handed over whole in onPostExecute; a later
	 * entry with the same plate overwrites an earlier one, so the last one in the response wins.
	 */
	private Map<String, BasicVehicleInfo> vehicleInfoMap = new HashMap<String, BasicVehicleInfo>();
	private final String mEmail;
	private final String mPassword;
	private Context context;

	public BasicInfoByVehiclesTask(Context context) {
		this.context = context;
		// The first element of the credentials pair is the user name and the second is the
		// password; both go into the Basic auth header.
		mEmail = Utils.getCredentials(context).first;
		mPassword = Utils.getCredentials(context).second;
	}

	/**
	 * Only the first list passed to execute is used, so execute must be given at least one list;
	 * any further lists are ignored.
	 */
	@SafeVarargs
	@Override
	protected final Boolean doInBackground(List<Long>... vehiclesIds) {
		String result = null;
		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		try {
			Log.i(LOG_TAG, "Server requested");

			// For example, ids [12, 7, 30] become "12,7,30", appended directly after the endpoint
			// path.
			final String vehiclesIdsForUrl = getVehiclesStringForUrl(vehiclesIds[0]);

			URL url = new URL(Constants.BASE_URL + Constants.BASIC_INFO_BY_VEHICLES_URL + vehiclesIdsForUrl);

			urlConnection = (HttpURLConnection) url.openConnection();
			String basicAuth = mEmail + ":" + mPassword;
			// The header value is "Basic " plus the Base64 of "email:password", encoded with the
			// platform default charset.
			String authHeader = "Basic " + new String(new Base64().encode(basicAuth.getBytes()));
			urlConnection.setRequestProperty("AUTHORIZATION", authHeader);
			urlConnection.setRequestMethod("GET");
			// One constant serves as both connect and read timeout; expiry of either lands in the
			// SocketTimeoutException branch below.
			urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
			urlConnection.setReadTimeout(Constants.CONNECTION_TIMEOUT);
			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();
			StringBuilder buffer = new StringBuilder();
			if (inputStream == null) {
				return false;
			}
			reader = new BufferedReader(new InputStreamReader(inputStream));

			String line;
			// readLine strips line terminators, so "\n" is added back after each line; a non-empty
			// body therefore ends with a newline.
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append("\n");
			}

			// An empty body returns false before parsing, so onPostExecute leaves the previously
			// published map untouched.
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
		return parseData(result);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		Log.i(LOG_TAG, "Server response");

		if (success) {
			// Replaces the shared static reference with this task's map rather than merging into
			// the old one.
			MainActivity.vehicles = vehicleInfoMap;
			Intent updateMapIntent = new Intent("refresh_completed");
			context.sendBroadcast(updateMapIntent);
		}
	}

	/**
	 * Appends a comma after every element except the last; an empty list yields "".
	 */
	private String getVehiclesStringForUrl(List<Long> vehiclesIds) {
		StringBuilder vehiclesIdsForUrl = new StringBuilder("");
		for (int i = 0; i < vehiclesIds.size(); i++) {
			if (i < vehiclesIds.size() - 1) {
				vehiclesIdsForUrl.append(vehiclesIds.get(i));
				vehiclesIdsForUrl.append(",");
			} else {
				vehiclesIdsForUrl.append(vehiclesIds.get(i));
			}
		}
		return vehiclesIdsForUrl.toString();
	}

	/**
	 * Any JSONException, for example a body that is not a top-level array, fails the whole parse.
	 * Objects for which the parser returns null are skipped without failing.
	 */
	private boolean parseData(String dataString) {
		boolean success;
		try {
			JSONArray vehiclesInfoJsonArray = new JSONArray(dataString);

			for (int i = 0; i < vehiclesInfoJsonArray.length(); i++) {
				JSONObject basicVehicleInfoJson = vehiclesInfoJsonArray.getJSONObject(i);
				BasicVehicleInfo vehicle = new BasicVehicleInfoJsonParser(basicVehicleInfoJson).getParsingResult();
				if (vehicle != null) {
					vehicleInfoMap.put(vehicle.getRegistrationPlate(), vehicle);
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
