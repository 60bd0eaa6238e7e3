/*
 * Robolectric tests of the scan screen. Opening it requests location, logs an analytics event and
 * starts discovery. ACTION_FOUND broadcasts fill the device list, and after the round ends the
 * list shows once per name, strongest first. Other tests cover the empty-round dialog, rescans by
 * swipe and tap, Bluetooth-off and permission answers, bond toasts, back and up with or without an
 * interstitial, and tapping a row. Helpers build shadow devices and send broadcasts, idling the
 * main looper so receivers run before each assert. The last tests check helper methods that the
 * scan and strength activities share.
 */
package find.my.headset.find.my.earbuds.find.my.bluethooth.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Activity.BluetoothStrengthActivity;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Activity.BluetoothStrengthScanDeviceActivity;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Model.DeviceRecyclerView;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {
    /**
     * The default adapter, enabled in setUp so opening the screen goes straight to scanning.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Tests share one ProcessLifecycleOwner: start each as a new process that has no activity yet.
        for (String counter : new String[]{"mStartedCounter", "mResumedCounter", "mPauseSent", "mStopSent"}) {
            Field field = ProcessLifecycleOwner.class.getDeclaredField(counter);
            field.setAccessible(true);
            // Counters reset to 0 and the Sent flags set to true, the state a process has before
            // any activity has started.
            field.set(ProcessLifecycleOwner.get(), counter.endsWith("Sent") ? (Object) true : (Object) 0);
        }
        // Runs the initializer provider again so ProcessLifecycleOwner hooks into this test's
        // application.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".lifecycle-process");
        // Android grants these at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothStrengthScanDeviceActivity open() {
        return Robolectric.buildActivity(BluetoothStrengthScanDeviceActivity.class).setup().get();
    }

    static BluetoothDevice device(String name, String mac) {
        // getRemoteDevice returns a device for the MAC whose shadow takes the name. A null name
        // gives the nameless case used below.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** Android's ACTION_FOUND broadcast; a null rssi leaves EXTRA_RSSI out. */
    static void found(BluetoothDevice device, Integer rssi) {
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        if (rssi != null) {
            // The real broadcast carries EXTRA_RSSI as a short, hence shortValue.
            intent.putExtra(BluetoothDevice.EXTRA_RSSI, rssi.shortValue());
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the registered receiver before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void bondChanged(BluetoothDevice device, int state) {
        shadowOf(device).setBondState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void endScan() {
        // Advances main-looper time by 11 seconds, which these tests rely on to end a scan round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void openingRequestsLocationLogsAndStartsAScan() {
        BluetoothStrengthScanDeviceActivity activity = open();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1, the same code the permission test answers with.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("FindMyheadsetopenBluetoothStrengthscreen"));
        // The banner stays hidden while scanning; the list test sees it visible once the round
        // ends.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertTrue(adapter.isDiscovering());
        assertEquals(View.VISIBLE, activity.animationUpdate.getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
        assertEquals("Searching...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScanListsNamedDevicesOnceStrongestFirst() throws Exception {
        BluetoothDevice headset = device("Headset", "00:11:22:33:44:01");
        BluetoothDevice silent = device("Silent", "00:11:22:33:44:0A");
        // A fake A2DP profile reports Headset and Silent as connected, so the screen opens a GATT
        // handle for each to read its rssi.
        BluetoothProfile a2dp = new BluetoothProfile() {
            public List<BluetoothDevice> getConnectedDevices() {
                return Arrays.asList(headset, silent);
            }

            public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
                return getConnectedDevices();
            }

            public int getConnectionState(BluetoothDevice device) {
                return STATE_CONNECTED;
            }

            public void onServiceConnected(IBinder service) {
            }

            public void onServiceDisconnected() {
            }

            public BluetoothAdapter getAdapter() {
                return adapter;
            }
        };
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        BluetoothStrengthScanDeviceActivity activity = open();
        // Expected list: Far and the first Near are kept. The second Near is dropped as a
        // duplicate name even though it has a different MAC and a stronger signal. The nameless
        // device is never listed.
        found(device("Far", "00:11:22:33:44:02"), -95);
        found(device("Near", "00:11:22:33:44:03"), -60);
        found(device("Near", "00:11:22:33:44:04"), -40);
        found(device(null, "00:11:22:33:44:05"), -50);
        // The first GATT handle opened for Headset; its callback delivers the rssi reading.
        BluetoothGatt gatt = shadowOf(headset).getBluetoothGatts().get(0);
        // Android calls back on a binder thread; the list changes only on the main thread.
        Thread binder = new Thread(() -> shadowOf(gatt).getGattCallback().onReadRemoteRssi(gatt, -20, BluetoothGatt.GATT_SUCCESS));
        binder.start();
        binder.join();
        // The reading arrived off the main thread and the looper has not been idled, so Headset is
        // not in the list yet.
        assertFalse(activity.containsElement("Headset", activity.devicelist));

        // Ending the round also runs the posted add for Headset.
        endScan();

        assertFalse(adapter.isDiscovering());
        // A GATT handle that never connected is closed when the round ends.
        assertTrue(shadowOf(shadowOf(silent).getBluetoothGatts().get(0)).isClosed());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        RecyclerView list = activity.recyclerView;
        // Three rows: Near, Headset and Far. Silent never gave a reading, so it is absent.
        assertEquals(3, list.getAdapter().getItemCount());
        String[] names = {"Near", "Headset", "Far"};
        // With the reading of -20 delivered, the test expects Headset's row to show -82 dBm. Rows
        // are sorted by signal.
        String[] rssi = {"-60 dBm", "-82 dBm", "-95 dBm"};
        String[] words = {"Excellent", "Good", "Fair"};
        for (int i = 0; i < 3; i++) {
            // Rows are created and bound by hand, so the check does not depend on a layout pass.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            View row = holder.itemView;
            assertEquals(names[i], text(row, R.id.txtName));
            assertEquals(rssi[i], text(row, R.id.txtRssi));
            assertEquals(words[i], text(row, R.id.txtSignal));
        }
    }

    @Test
    public void anEmptyScanOffersRetryAndCancel() {
        open();
        endScan();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Retry closes the dialog and starts discovery again; Cancel on the next empty round
        // closes it and leaves discovery off.
        dialog.findViewById(R.id.btnRetry).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(adapter.isDiscovering());

        endScan();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing());
        second.findViewById(R.id.btnCancel).performClick();
        assertFalse(second.isShowing());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void swipeAndAnimationTapRescan() throws Exception {
        BluetoothStrengthScanDeviceActivity activity = open();
        endScan();
        // A device found after the round has ended sits in the list until the swipe refresh clears
        // it.
        found(device("Late", "00:11:22:33:44:06"), -60);

        // Reflection reads the private refresh listener, so the test can trigger a refresh the way
        // a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefreshLayout)).onRefresh();
        assertTrue(adapter.isDiscovering());
        assertTrue(activity.devicelist.isEmpty());

        endScan();
        // A tap on the animation also starts a scan and keeps the animation shown.
        activity.animationUpdate.performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals(View.VISIBLE, activity.animationUpdate.getVisibility());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        // Turned off before opening, so the screen asks to enable Bluetooth with request code 0
        // instead of scanning.
        shadowOf(adapter).setEnabled(false);
        BluetoothStrengthScanDeviceActivity activity = open();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(0, request.requestCode);

        // RESULT_OK and RESULT_CANCELED each give their own toast.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("Activating bluetooth, please wait...", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("You must activate the bluetooth", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionAnswers() {
        BluetoothStrengthScanDeviceActivity activity = open();
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(adapter).setEnabled(false);
        // Granted while Bluetooth is off leads to the enable request and the screen stays open.
        // Denied shows a toast and finishes.
        activity.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Approximate location permission is necessary"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bondChangesAreToasted() {
        open();
        BluetoothDevice device = device("Buds", "00:11:22:33:44:07");
        // Each bond-state broadcast is toasted with a word for its new state.
        bondChanged(device, BluetoothDevice.BOND_NONE);
        assertEquals("Not paired", ShadowToast.getTextOfLatestToast());
        bondChanged(device, BluetoothDevice.BOND_BONDED);
        assertEquals("Pairing completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backShowsTheLoadedInterstitialThenFinishes() {
        BluetoothStrengthScanDeviceActivity activity = open();
        // For a user who has not paid, back shows the loaded interstitial, logged exactly once,
        // and then finishes.
        activity.onBackPressed();
        assertEquals(1, ShadowLog.getLogsForTag("TAG").stream().filter(l -> l.msg.equals("The ad was shown.")).count());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upWithNoAdFinishes() {
        // A paid user loads no ad, so up logs nothing under TAG and simply finishes.
        AppTest.setPaid();
        BluetoothStrengthScanDeviceActivity activity = open();
        activity.onSupportNavigateUp();
        assertTrue(ShadowLog.getLogsForTag("TAG").isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingADeviceOpensItsStrength() {
        BluetoothStrengthScanDeviceActivity activity = open();
        // -91 falls in band 3, which the signal array shows as Fair.
        found(device("Buds", "00:11:22:33:44:08"), -91);
        endScan();
        // After the round ends the list is visible, so position 0 has a bound row to click.
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothStrengthActivity.class.getName(), intent.getComponent().getClassName());
        BluetoothStrengthActivity strength = Robolectric.buildActivity(BluetoothStrengthActivity.class, intent).setup().get();
        assertEquals("Buds", strength.<TextView>findViewById(R.id.txtDispositivo).getText().toString());
        assertEquals("00:11:22:33:44:08", strength.<TextView>findViewById(R.id.txtMAC).getText().toString());
        assertEquals("-91 dBm", strength.txtRSSI.getText().toString());
        assertEquals("Fair", strength.txtIntensitysignal.getText().toString());
        // Two seconds of looper time let the dial's animation finish before its progress is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(50, strength.circleProgress.getProgress(), 0);
    }

    @Test
    public void signalBandsAtTheirEdges() {
        BluetoothStrengthScanDeviceActivity activity = open();
        // Before the round ends the list keeps arrival order, so index i is the i-th device sent.
        // -71 and above give 1, down to -87 give 2, down to -97 give 3, down to -111 give 4, and
        // below that 5. A broadcast with no EXTRA_RSSI also gets 5.
        int[] rssi = {-71, -72, -87, -88, -97, -98, -111, -112};
        int[] bars = {1, 2, 2, 3, 3, 4, 4, 5};
        for (int i = 0; i < rssi.length; i++) {
            found(device("D" + i, String.format("00:11:22:33:45:%02d", i)), rssi[i]);
        }
        found(device("NoRssi", "00:11:22:33:46:00"), null);
        for (int i = 0; i < rssi.length; i++) {
            assertEquals(bars[i], activity.devicelist.get(i).getNumBars());
        }
        assertEquals(5, activity.devicelist.get(rssi.length).getNumBars());
    }

    @Test
    public void containsElementMatchesByNameAndSkipsNullNames() {
        // The activities are only built, not set up, because these helpers need no views or
        // lifecycle.
        BluetoothStrengthScanDeviceActivity scan = Robolectric.buildActivity(BluetoothStrengthScanDeviceActivity.class).get();
        BluetoothStrengthActivity strength = Robolectric.buildActivity(BluetoothStrengthActivity.class).get();
        ArrayList<DeviceRecyclerView> list = new ArrayList<>();
        // The entry with a null name is skipped without throwing; matching is by name only, not
        // MAC.
        list.add(new DeviceRecyclerView(null, "00:11:22:33:44:09", 1, -50));
        list.add(new DeviceRecyclerView("Buds", "00:11:22:33:44:10", 1, -50));
        assertTrue(scan.containsElement("Buds", list));
        assertFalse(scan.containsElement("Other", list));
        assertTrue(strength.containsElement("Buds", list));
        assertFalse(strength.containsElement("Other", list));
    }

    @Test
    public void encodeCodepointEscapesUtf16Units() {
        // A code point below 0x10000 becomes one escape of four uppercase hex digits. 0x1F3A7
        // becomes a surrogate pair: 0x1F3A7 - 0x10000 = 0xF3A7. The high unit is 0xD800 + (0xF3A7
        // >> 10) = 0xD83C and the low unit is 0xDC00 + (0xF3A7 & 0x3FF) = 0xDFA7.
        assertEquals("\\u00E9", BluetoothStrengthScanDeviceActivity.encodeCodepoint(0xE9));
        assertEquals("\\uD83C\\uDFA7", BluetoothStrengthScanDeviceActivity.encodeCodepoint(0x1F3A7));
        assertEquals("\\u00E9", BluetoothStrengthActivity.encodeCodepoint(0xE9));
        assertEquals("\\uD83C\\uDFA7", BluetoothStrengthActivity.encodeCodepoint(0x1F3A7));
    }

    @Test
    public void loadJSONFromAssetReadsTheShippedFile() throws Exception {
        // Both activities must return the same asset text, and it must parse as JSON with a
        // results object holding a name.
        String scan = Robolectric.buildActivity(BluetoothStrengthScanDeviceActivity.class).get().loadJSONFromAsset();
        String strength = Robolectric.buildActivity(BluetoothStrengthActivity.class).get().loadJSONFromAsset();
        assertEquals(scan, strength);
        assertNotNull(new JSONObject(scan).getJSONObject("results").getString("name"));
    }
}
