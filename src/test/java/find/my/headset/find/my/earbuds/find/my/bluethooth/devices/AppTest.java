/*
 * Robolectric tests of app-wide wiring. One checks that the launcher intent opens the scan screen.
 * The other checks that the stored purchase flag removes the strength screen's banner. setPaid
 * writes the preferences file and key that PrefManager reads, and ScanScreenTest reuses it.
 */
package find.my.headset.find.my.earbuds.find.my.bluethooth.devices;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Activity.BluetoothStrengthActivity;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Activity.BluetoothStrengthScanDeviceActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** A paying user: only test code sets the purchase flag. */
    static void setPaid() {
        // commit writes before returning, so any activity built after this call reads the flag as
        // true.
        RuntimeEnvironment.getApplication().getSharedPreferences("find_my_headset", Context.MODE_PRIVATE)
                .edit().putBoolean("ads_removed", true).commit();
    }

    private static int banners() {
        BluetoothStrengthActivity activity = Robolectric.buildActivity(BluetoothStrengthActivity.class,
                StrengthScreenTest.strengthIntent()).setup().get();
        // The banner container holds one child when a banner was added and none when it was not.
        return activity.<ViewGroup>findViewById(R.id.adView).getChildCount();
    }

    @Test
    public void theLaunchIntentOpensTheScanScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(BluetoothStrengthScanDeviceActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume; the test fails if any of them throws.
        Robolectric.buildActivity(BluetoothStrengthScanDeviceActivity.class, launch).setup();
    }

    @Test
    public void aPaidUserGetsNoBanner() {
        // Order matters: the first count runs without the flag, the second after setPaid stores
        // it.
        assertEquals(1, banners());
        setPaid();
        assertEquals(0, banners());
    }
}
