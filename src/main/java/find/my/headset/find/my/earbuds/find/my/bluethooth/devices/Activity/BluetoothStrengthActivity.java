/*
 * Shows the signal strength of one Bluetooth device, which is passed in as intent extras with its
 * name, MAC, RSSI text and signal text. The RSSI number is scaled to 0 to 100 by
 * calculateSignalLevel and drawn as an animated ring. A broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, collects discovered devices into devicelist, keeping one entry
 * per name. The same receiver shows a toast when the bond state changes. The remaining helpers
 * handle the Bluetooth enable result, read a JSON asset and escape code points.
 */
package find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Epic_const;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Model.DeviceRecyclerView;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.PrefManager;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.R;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Utils.CircleProgressView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BluetoothStrengthActivity extends AppCompatActivity {
    private Bundle bundle;
    private TextView txtDevice;
    public TextView txtRSSI;
    public TextView txtIntensitysignal;
    private TextView txtMAC;
    public String signal;
    public String mac;
    private IntentFilter filter;

    private String device;
    private String rssi;
    public int jointRssi;
    public CircleProgressView circleProgress;
    public Toolbar toolbar;
    RelativeLayout layout;
    PrefManager prefManager;


    public BluetoothAdapter BTAdapter;
    public ArrayList<DeviceRecyclerView> devicelist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status bar coloring needs API 21 or higher; older versions keep the theme's default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.statusBarColor));
        }
        setContentView(R.layout.activity_medidor_especifico);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        prefManager = new PrefManager(BluetoothStrengthActivity.this);
        layout = findViewById(R.id.adView);

        // The rectangle ad is added only when the PrefManager flag is false and AdMob is switched
        // on in Epic_const.
        if (!prefManager.getvalue() && Epic_const.isActive_adMob){
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            mAdView.setAdUnitId(Epic_const.RECTAGLE_BANNER_AD_PUB_ID);
            layout.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);

        }


        circleProgress = findViewById(R.id.circleProgress);
        circleProgress.setStartProgress(0);
        circleProgress.setStartColor(Color.parseColor("#2D61FF"));
        circleProgress.setEndColor(Color.parseColor("#2D61FF"));
        circleProgress.setCircleBroken(true);
        circleProgress.setTrackWidth(10);
        circleProgress.setProgressDuration(1000);
        circleProgress.setTrackEnabled(true);
        circleProgress.setFillEnabled(false);

        txtDevice = findViewById(R.id.txtDispositivo);
        txtMAC = findViewById(R.id.txtMAC);
        txtRSSI = findViewById(R.id.txtRSSI);
        txtIntensitysignal = findViewById(R.id.txtIntensidadSignal);
        BTAdapter = BluetoothAdapter.getDefaultAdapter();
        devicelist = new ArrayList<>();

        this.bundle = getIntent().getExtras();
        if (this.bundle != null) {
            // A missing extra becomes an empty string, so the text views are never given null.
            this.device = this.bundle.getString("dispositivo", "");
            this.mac = this.bundle.getString("mac", "");
            this.rssi = this.bundle.getString("rssi", "");
            this.signal = this.bundle.getString("signal", "");
            this.txtDevice.setText(this.device);
            this.txtMAC.setText(this.mac);
            this.txtRSSI.setText(this.rssi);
            this.txtIntensitysignal.setText(this.signal);
        }
        this.filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Both discovery results and bond changes go to the same receiver, which tells them apart
        // by action.
        registerReceiver(this.receiver, this.filter);
        // The rssi extra carries a four-character unit suffix after the number
        this.jointRssi = Integer.parseInt(this.rssi.substring(0, this.rssi.length() - 4));
        // For example, a value of -80 becomes (31 × 100) / 40 = 77.5, which is truncated to 77.
        // The ring then animates from 0 to 77 over 1000 ms.
        this.jointRssi = calculateSignalLevel(this.jointRssi, 101);
        this.circleProgress.setEndProgress(this.jointRssi);
        this.circleProgress.startProgressAnimation();

    }

    /**
     * Matches on device name, not MAC, so a second device with the same name counts as present. A
     * null element is skipped. A concurrent modification ends the search and reports false.
     */
    public boolean containsElement(String value, ArrayList<DeviceRecyclerView> deviceList) {
        try {
            Iterator<DeviceRecyclerView> it = deviceList.iterator();
            while (it.hasNext()) {
                try {
                    if (value.equals(it.next().getdeviceName())) {
                        return true;
                    }
                } catch (NullPointerException e) {
                }
            }
            return false;
        } catch (ConcurrentModificationException e2) {
            return false;
        }
    }

    private final BroadcastReceiver receiver = new DeviceReceiver();

    class DeviceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String strName = "Unknown";
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                String strMac;
                // Stays at -1000 only if an exception occurs before the extra is read. A missing
                // RSSI extra gives Short.MIN_VALUE, which falls into level 5.
                short rssi = -1000;
                int level = 0;
                try {
                    BluetoothDevice deviceFound = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String foundName = deviceFound.getName();
                    strMac = deviceFound.getAddress();
                    rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    // Buckets the RSSI: -71 and above is 1, -72 to -87 is 2, -88 to -97 is 3, -98
                    // to -111 is 4, and below -111 is 5. For example, -90 gives level 3.
                    if (rssi >= -71) {
                        level = 1;
                    } else if (rssi < -71 && rssi >= -87) {
                        level = 2;
                    } else if (rssi < -87 && rssi >= -97) {
                        level = 3;
                    } else if (rssi < -97 && rssi >= -111) {
                        level = 4;
                    } else if (rssi < -111) {
                        level = 5;
                    }
                    // Assigned last, so if any step above throws, the name stays "Unknown" and the
                    // MAC is set to "Unknown" as well.
                    strName = foundName;
                } catch (Exception e) {
                    strMac = "Unknown";
                }
                // A null or empty name is never added. Because entries are deduplicated by name,
                // "Unknown" appears at most once.
                if (strName != null && !strName.isEmpty() && !containsElement(strName, devicelist)) {
                    devicelist.add(new DeviceRecyclerView(strName, strMac, level, rssi));


                }
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // The bond state is read from the device that arrives in the broadcast.
                int state = ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getBondState();
                // BOND_BONDING shows nothing.
                if (state == BluetoothDevice.BOND_NONE) {
                    Toast toast = Toast.makeText(BluetoothStrengthActivity.this, "Not paired", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (state == BluetoothDevice.BOND_BONDED) {
                    Toast toast = Toast.makeText(BluetoothStrengthActivity.this, "Pairing completed", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled.
        if (requestCode != 0) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            Toast toast = Toast.makeText(this, "Activating bluetooth, please wait...", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        Toast toast = Toast.makeText(this, "You must activate the bluetooth", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void onDestroy() {

        // Any exception from unregistering is swallowed so that super.onDestroy always runs.
        try {
            if (this.receiver != null) {
                unregisterReceiver(this.receiver);
            }
        } catch (Exception e) {
        }
        super.onDestroy();

    }

    public String loadJSONFromAsset() {
        try {
            InputStream is = getAssets().open("users_list.json");
            // The buffer is sized from available() and filled with a single read, then decoded as
            // UTF-8. Any IOException prints the stack trace and returns null.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }


    private void saveData(String str) {
        try {
            // The top-level JSON value is cast to an object. The name string is read from its
            // "results" object into a local variable. A JSONException prints the stack trace and
            // is swallowed.
            JSONObject json = (JSONObject) new JSONTokener(str).nextValue();
            String name = (String) json.getJSONObject("results").get("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static String encodeCodepoint(int codepoint) {
        char[] chars = Character.toChars(codepoint);
        String s = "";
        for (int i = 0; i < chars.length; i++) {
            s += "\\u" + String.format("%04X", (int) chars[i]);
        }
        return s;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    // Maps an RSSI between -111 and -71 dBm linearly onto 0..numLevels - 1
    public static int calculateSignalLevel(int rssi, int numLevels) {
        // Values at or below -111 give 0 and values at or above -71 give numLevels - 1. For
        // example, -91 with 101 levels gives (20 × 100) / 40 = 50.
        if (rssi <= -111) {
            return 0;
        }
        int maxRssi = -71;
        if (rssi >= maxRssi) {
            return numLevels - 1;
        }
        return (int) ((((float) (rssi - -111)) * ((float) (numLevels - 1))) / ((float) (maxRssi - -111)));
    }
}
