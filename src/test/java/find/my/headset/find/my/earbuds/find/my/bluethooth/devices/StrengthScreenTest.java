/*
 * Drives BluetoothStrengthActivity through broadcasts and activity results, using the found,
 * device and bondChanged helpers from ScanScreenTest, and checks its device list, bar counts and
 * toasts. A second test pins the static calculateSignalLevel mapping at both bounds and at one
 * midpoint.
 */
package find.my.headset.find.my.earbuds.find.my.bluethooth.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Activity.BluetoothStrengthActivity;

@RunWith(RobolectricTestRunner.class)
public class StrengthScreenTest {
    /**
     * Launches the strength screen with a device name, an address, and rssi and signal as text,
     * under these extra keys.
     */
    static Intent strengthIntent() {
        return new Intent().putExtra("dispositivo", "Buds").putExtra("mac", "00:11:22:33:44:55")
                .putExtra("rssi", "-80 dBm").putExtra("signal", "Good");
    }

    @Test
    public void collectsFoundDevicesAndToastsBondsAndEnableResults() {
        BluetoothStrengthActivity activity = Robolectric.buildActivity(BluetoothStrengthActivity.class, strengthIntent()).setup().get();
        // Five readings from strongest to weakest; index i expects i + 1 bars, so -71 gives 1 bar
        // and -112 gives 5.
        int[] rssi = {-71, -87, -97, -111, -112};
        for (int i = 0; i < rssi.length; i++) {
            ScanScreenTest.found(ScanScreenTest.device("D" + i, "00:11:22:33:47:0" + i), rssi[i]);
        }
        // A sixth report reuses the name D0 under a new address with a stronger signal, and the
        // next assertion expects the list to stay at five entries.
        ScanScreenTest.found(ScanScreenTest.device("D0", "00:11:22:33:47:09"), -40);
        assertEquals(rssi.length, activity.devicelist.size());
        for (int i = 0; i < rssi.length; i++) {
            assertEquals(i + 1, activity.devicelist.get(i).getNumBars());
        }

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:47:00");
        ScanScreenTest.bondChanged(device, BluetoothDevice.BOND_NONE);
        assertEquals("Not paired", ShadowToast.getTextOfLatestToast());
        ScanScreenTest.bondChanged(device, BluetoothDevice.BOND_BONDED);
        assertEquals("Pairing completed", ShadowToast.getTextOfLatestToast());

        Intent enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Recording the request first lets receiveResult below match it and deliver the result to
        // onActivityResult with request code 0.
        activity.startActivityForResult(enable, 0);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals("Activating bluetooth, please wait...", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals("You must activate the bluetooth", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calculateSignalLevelMapsMinus111ToMinus71Linearly() {
        // With 101 levels the result runs from 0 to 100. The -90 case gives (-90 + 111) * 100 / 40
        // = 52.5, truncated to 52. Readings past either end are clamped.
        assertEquals(0, BluetoothStrengthActivity.calculateSignalLevel(-111, 101));
        assertEquals(0, BluetoothStrengthActivity.calculateSignalLevel(-130, 101));
        assertEquals(100, BluetoothStrengthActivity.calculateSignalLevel(-71, 101));
        assertEquals(100, BluetoothStrengthActivity.calculateSignalLevel(-40, 101));
        assertEquals(52, BluetoothStrengthActivity.calculateSignalLevel(-90, 101));
    }
}
