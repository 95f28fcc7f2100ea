/*
 * Static helpers, most of which read or write one value in the private "account-data"
 * SharedPreferences file, plus a connectivity check and an integer sum. Each setter opens the
 * editor, puts one key and calls apply. apply updates the in-memory values at once and writes to
 * disk in the background, so a getter called right after sees the new value. Getters fall back to
 * a default when a key was never saved.
 */
package com.zf.openmaticsairpullman;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Pair;

import java.util.Locale;

public class Utils {

    private static final String LOG_TAG = Utils.class.getSimpleName();


    /** This method saves the provided user and password in the
     * SharedPreferences.
     */
    public static void saveCredentials(Context context, String username, String password) {
        // Username and password are stored under the keys login and password, which getCredentials
        // reads back. Renaming a key on one side only would make saved logins disappear.
        SharedPreferences sharedPref = context.getSharedPreferences("account-data", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putString("login", username);
        sharedPrefEditor.putString("password", password);
        sharedPrefEditor.apply();
    }


    /** This method returns the pair user-password found in preferences.
     * If the user has not logged in yet, then null is contained in the
     * pair.
     */
    public static Pair<String,String> getCredentials (Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("account-data", Context.MODE_PRIVATE);
        String username = sharedPref.getString("login", null);
        String password = sharedPref.getString("password", null);
        return new Pair<>(username,password);
    }


    /** Check the network connection **/
    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // must come first to avoid a NullPointerException.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void saveLanguage(Context context, Locale locale){
        SharedPreferences sharedPref = context.getSharedPreferences(
                "account-data", Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        // Only the language code is stored, e.g. it for Locale.ITALIAN, so any country or variant
        // of the locale is dropped.
        sharedPrefEditor.putString("language", locale.getLanguage());
        sharedPrefEditor.apply();
    }


    public static Locale getLanguage(Context context){

        SharedPreferences sharedPref = context.getSharedPreferences("account-data", Context.MODE_PRIVATE);
        String language = sharedPref.getString("language", null);
        Log.d(LOG_TAG, "Language is " + language);
        // Only en and it are mapped; unsaved and unrecognised codes both fall back to English. A
        // stored de, for example, hits the default branch and returns Locale.ENGLISH.
        if (language == null){
            return Locale.ENGLISH;
        } else {
            switch (language){
                case "en" : return Locale.ENGLISH;
                case "it" : return Locale.ITALIAN;
                default: return Locale.ENGLISH;
            }
        }
    }

    public static void saveSelectedVehiclePlate(Context context, String registrationPlate){
        SharedPreferences sharedPref = context.getSharedPreferences("account-data", Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        // The key contains a space and must match getSelectedVehiclePlate exactly; that getter
        // returns null until a plate is saved.
        sharedPrefEditor.putString("registration plate", registrationPlate);
        sharedPrefEditor.apply();
    }

    public static String getSelectedVehiclePlate(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("account-data", Context.MODE_PRIVATE);
        return sharedPref.getString("registration plate", null);
    }

    public static void saveIsLockViewOn(Context context, boolean isLockView){
        SharedPreferences sharedPref = context.getSharedPreferences("account-data", Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putBoolean("lock view", isLockView);
        sharedPrefEditor.apply();
    }

    public static boolean getIsLockViewOn(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("account-data", Context.MODE_PRIVATE);
        // Lock view counts as off when the flag has never been saved.
        return sharedPref.getBoolean("lock view", false);
    }

    public static void saveZoom(Context context, float zoom){
        SharedPreferences sharedPref = context.getSharedPreferences("account-data", Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putFloat("zoom", zoom);
        sharedPrefEditor.apply();
    }

    public static float getZoom(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("account-data", Context.MODE_PRIVATE);
        // Returns 0 when no zoom was saved, so callers cannot tell an unsaved zoom from a stored
        // zero.
        return sharedPref.getFloat("zoom", 0);
    }

    public static int sum(int a, int b) {
        // Plain int addition wraps on overflow, e.g. Integer.MAX_VALUE plus 1 gives
        // Integer.MIN_VALUE.
        return a + b;
    }

}
