/*
 * Robolectric tests of the detail screen. Its device comes from a static field, and the tests
 * check its title, dial, distance, percent, info text and vibration. They also cover update and
 * scanDone rounds and the Found button, which saves the device to history on the first location
 * fix. The level, percent and distance numbers of BluetoothDevices are checked at their band
 * edges, and HistoryUtils is checked for keeping earlier entries. The helpers read view text, the
 * dial value and the stored history array.
 */
package find.my.headset.find.my.earbuds.find.my.bluethooth.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Activity.BluetoothDetailActivity;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Customview.CircleProgress;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Model.BluetoothDevices;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Utils.HistoryUtils;

@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {
    private static final String MAC = "00:11:22:33:44:55";

    private static BluetoothDetailActivity open(BluetoothDevices device) {
        // The activity takes its device from this static field, not from intent extras, so it is
        // set before building.
        BluetoothDetailActivity.device = device;
        return Robolectric.buildActivity(BluetoothDetailActivity.class).setup().get();
    }

    private static String text(BluetoothDetailActivity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    private static float dial(BluetoothDetailActivity activity) {
        return activity.<CircleProgress>findViewById(R.id.cp_detail).getValue();
    }

    private static JSONArray history() throws Exception {
        // Reads the file and key HistoryUtils writes; "[]" stands for nothing saved yet.
        return new JSONArray(RuntimeEnvironment.getApplication().getSharedPreferences(HistoryUtils.PREF_NAME, Context.MODE_PRIVATE)
                .getString(HistoryUtils.KEY_DEVICES, "[]"));
    }

    @Test
    public void opensOnTheTrackedDevice() {
        BluetoothDetailActivity activity = open(new BluetoothDevices("Buds", MAC, -80));
        assertEquals("Buds", text(activity, R.id.tv_title));
        // At -80 dBm the test expects percent 77. Distance is 10^((-59 + 80) / 20) = 10^1.05,
        // about 11.22 m, shown as "11.2 Meter".
        assertEquals(77, dial(activity), 0);
        assertEquals("11.2 Meter", text(activity, R.id.tv_distance));
        assertEquals("77%", text(activity, R.id.tv_percent));
        assertEquals(activity.getString(R.string.txt_lv1), text(activity, R.id.tv_info));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Opening the screen vibrates once for 1000 ms.
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());

        // A null device opens without throwing and leaves the title and percent empty.
        BluetoothDetailActivity empty = open(null);
        assertEquals("", text(empty, R.id.tv_title));
        assertEquals("", text(empty, R.id.tv_percent));
    }

    @Test
    public void updatesFollowTheDeviceAndAnUnheardRoundShowsZero() {
        BluetoothDetailActivity activity = open(new BluetoothDevices("Buds", MAC, -80));
        // An update for another MAC is ignored; the title still shows the tracked device.
        activity.updateDevice(new BluetoothDevices("Other", "00:11:22:33:44:66", -50));
        assertEquals("Buds", text(activity, R.id.tv_title));

        // -60 is at or above -71, so level 4; the test expects 100% and txt_lv0.
        activity.updateDevice(new BluetoothDevices("Buds", MAC, -60));
        assertEquals("100%", text(activity, R.id.tv_percent));
        assertEquals(activity.getString(R.string.txt_lv0), text(activity, R.id.tv_info));
        // The first scanDone after an update keeps 100%. A second scanDone with no update in
        // between shows 0%, a dial of 0.1 and txt_lv4.
        activity.scanDone();
        assertEquals("100%", text(activity, R.id.tv_percent));

        activity.scanDone();
        assertEquals("0%", text(activity, R.id.tv_percent));
        assertEquals(0.1f, dial(activity), 0);
        assertEquals(activity.getString(R.string.txt_lv4), text(activity, R.id.tv_info));
    }

    @Test
    public void foundSavesTheDeviceWithItsFirstFix() throws Exception {
        BluetoothDetailActivity activity = open(new BluetoothDevices("Buds", MAC, -80));
        // After Found, the info text stays on the congratulation and the button is disabled. A
        // later update at -100 leaves the percent at 77.
        activity.findViewById(R.id.bt_found).performClick();
        assertEquals(activity.getString(R.string.txt_congratulation), text(activity, R.id.tv_info));
        assertFalse(activity.findViewById(R.id.bt_found).isEnabled());
        activity.updateDevice(new BluetoothDevices("Buds", MAC, -100));
        assertEquals(activity.getString(R.string.txt_congratulation), text(activity, R.id.tv_info));
        assertEquals("77%", text(activity, R.id.tv_percent));
        // Play services is not here: the settings check fails with status 17 a moment later.
        for (int i = 0; i < 20; i++) {
            // Real sleeps plus main-looper time give the failing settings check time to report
            // back. No fix has come yet, so history stays empty.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(0, history().length());

        Location fix = new Location("fused");
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        // Reflection reaches the private callback so the test can deliver location fixes by hand.
        Field field = BluetoothDetailActivity.class.getDeclaredField("mLocationCallback");
        field.setAccessible(true);
        LocationCallback callback = (LocationCallback) field.get(activity);
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        // Two fixes arrive but history gets one entry, so only the first fix saves. Saving also
        // clears the static device to null.
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));

        assertEquals(1, history().length());
        assertEquals(MAC, history().getJSONObject(0).getString("address"));
        assertEquals(48.85, history().getJSONObject(0).getDouble("latitude"), 0);
        assertEquals(2.35, history().getJSONObject(0).getDouble("longitude"), 0);
        assertNull(BluetoothDetailActivity.device);
    }

    @Test
    public void acceptingTheLocationDialogRequestsUpdates() throws Exception {
        BluetoothDetailActivity activity = open(new BluetoothDevices("Buds", MAC, -80));
        List<String> calls = new ArrayList<>();
        Field client = BluetoothDetailActivity.class.getDeclaredField("mFusedLocationClient");
        client.setAccessible(true);
        // The client is swapped for a dynamic proxy that records each method name and returns
        // null. Proxy.newProxyInstance needs an interface type.
        client.set(activity, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        // Request code 100 with RESULT_OK is the location dialog's accept path. It must make
        // exactly one client call, requestLocationUpdates.
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList("requestLocationUpdates"), calls);
    }

    @Test
    public void levelsAndPercentAtTheBandEdges() {
        // Each level boundary is tested on both sides: -71/-72, -87/-88, -97/-98 and -111/-112. 0
        // is the unheard case and gives level 0 and 0%.
        int[] rssi = {0, -40, -71, -72, -87, -88, -97, -98, -111, -112};
        int[] level = {0, 4, 4, 3, 3, 2, 2, 1, 1, 0};
        int[] percent = {0, 100, 100, 97, 60, 57, 35, 32, 0, 0};
        for (int i = 0; i < rssi.length; i++) {
            BluetoothDevices device = new BluetoothDevices("Buds", MAC, rssi[i]);
            assertEquals("level at " + rssi[i], level[i], device.getLevel());
            assertEquals("percent at " + rssi[i], percent[i], device.getPercent());
        }
        // -59 gives 10^0 = 1 m and -79 gives 10^(20 / 20) = 10 m, with a path-loss exponent of 2.
        assertEquals(1, new BluetoothDevices("Buds", MAC, -59).getDistances(), 1e-9);
        assertEquals(10, new BluetoothDevices("Buds", MAC, -79).getDistances(), 1e-9);
    }

    @Test
    public void historyKeepsEarlierEntries() throws Exception {
        // Assumes each Robolectric test starts with empty preferences. Two saves must give two
        // entries in save order.
        HistoryUtils history = HistoryUtils.getInstance(RuntimeEnvironment.getApplication());
        history.saveHistoryDevice(new BluetoothDevices("First", "00:11:22:33:44:01", -60));
        history.saveHistoryDevice(new BluetoothDevices("Second", "00:11:22:33:44:02", -60));
        assertEquals(2, history().length());
        assertEquals("First", history().getJSONObject(0).getString("name"));
        assertEquals("Second", history().getJSONObject(1).getString("name"));
    }
}
