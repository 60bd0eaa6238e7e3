package find.my.headset.find.my.earbuds.find.my.bluethooth.devices;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the stored "ads removed" purchase flag. The app only reads it; the purchase sets it.
 */
public class PrefManager {
    private static final String PREF_NAME = "find_my_headset";
    private static final String KEY_ADS_REMOVED = "ads_removed";

    private final SharedPreferences preferences;

    public PrefManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True once ad removal has been bought, false when never set.
     */
    public boolean getvalue() {
        return preferences.getBoolean(KEY_ADS_REMOVED, false);
    }
}
