/*
 * Keeps a history of found devices as one JSON array string in SharedPreferences, under file
 * "history" and key "devices". getInstance keeps one instance tied to the application context.
 * Each save reads the whole array and appends an object with name, address, latitude, longitude
 * and the current time in milliseconds. It then writes the array back.
 */
package find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Model.BluetoothDevices;

/**
 * The devices found so far, kept across restarts as a JSON array in SharedPreferences.
 */
public class HistoryUtils {
    public static final String PREF_NAME = "history";
    public static final String KEY_DEVICES = "devices";

    private static HistoryUtils instance;

    private final Context context;
    private final SharedPreferences preferences;

    private HistoryUtils(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** One instance for the application. */
    public static synchronized HistoryUtils getInstance(Context context) {
        Context application = context.getApplicationContext();
        // The instance is rebuilt whenever the application context changes, so it never holds
        // preferences from an older one.
        if (instance == null || instance.context != application) {
            instance = new HistoryUtils(application);
        }
        return instance;
    }

    /** Adds the found device, with where and when it was found, after the entries already there. */
    public void saveHistoryDevice(BluetoothDevices device) {
        try {
            // With nothing stored the default "[]" parses to an empty array, so the first save
            // yields a one-entry array.
            JSONArray history = new JSONArray(preferences.getString(KEY_DEVICES, "[]"));
            JSONObject entry = new JSONObject();
            entry.put("name", device.getName());
            entry.put("address", device.getAddress());
            entry.put("latitude", device.getLatitude());
            entry.put("longitude", device.getLongitude());
            entry.put("time", System.currentTimeMillis());
            history.put(entry);
            // apply updates the in-memory copy at once and writes to disk later, so the next read
            // already sees this entry.
            preferences.edit().putString(KEY_DEVICES, history.toString()).apply();
        } catch (JSONException e) {
            // On a stored string that is not a JSON array, or a non-finite coordinate, nothing is
            // saved and only the stack trace is printed.
            e.printStackTrace();
        }
    }
}
