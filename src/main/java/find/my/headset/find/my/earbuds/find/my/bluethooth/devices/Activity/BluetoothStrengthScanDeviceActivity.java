/*
 * Runs a timed Bluetooth search that ranks nearby and connected devices by signal strength and
 * lists them, with optional ads. Each round starts in updateDevices, which clears devicelist and
 * starts classic discovery, whose ACTION_FOUND broadcasts reach receiver. It also opens GATT
 * clients to devices already connected over audio profiles or GATT, and their callbacks read RSSI
 * and post entries through addDeviceOnMainThread. A CountDownTimer ends the round: it cancels
 * discovery, closes every handle kept in gattClients and calls SetBtAdapter to sort devicelist and
 * bind it to the RecyclerView. Entries are unique by device name, and each RSSI maps to a bar
 * count in which stronger signals get fewer bars.
 */
package find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Adapter.SignalStregthAdapter;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Epic_const;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Model.DeviceRecyclerView;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.PrefManager;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The screen is its own click listener so the refresh animation can start a new search round; all
 * Bluetooth and list state sits in its fields and is reset at the start of each round.
 */
public class BluetoothStrengthScanDeviceActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Timer of the latest round; it stays null until updateDevices runs with Bluetooth enabled,
     * and onDestroy uses that null to decide whether discovery and GATT handles need stopping.
     */
    private CountDownTimer countDownTimer = null;

    public BluetoothAdapter BTAdapter;
    /**
     * Devices connected as GATT client or server, de-duplicated through a HashSet, so their order
     * is not kept.
     */
    public ArrayList<BluetoothDevice> listConnectedDevicesGatt;
    /**
     * Devices the HEADSET, A2DP and HEALTH profile proxies report as connected or connecting.
     */
    public ArrayList<BluetoothDevice> listConnectedDevicesAudio;
    /**
     * Every handle connectGatt returned in the current round, kept so closeGattClients can also
     * close handles whose callbacks never ran.
     */
    private final ArrayList<BluetoothGatt> gattClients = new ArrayList<>();
    /**
     * Entries shown in the list; names are unique within it because every add is checked with
     * containsElement first.
     */
    public ArrayList<DeviceRecyclerView> devicelist;
    public LottieAnimationView animationUpdate;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Default shared preferences, read at each round start for the search duration.
     */
    private SharedPreferences preferences;
    Toolbar toolbar;
    SignalStregthAdapter signalStregthAdapter;
    PrefManager prefManager;
    FirebaseAnalytics mFirebaseAnalytics;
    RelativeLayout layout;
    /**
     * Loaded interstitial, or null when none is loaded, loading failed or it has already been
     * shown; onBackPressed branches on this.
     */
    InterstitialAd mInterstitialAd;
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The width is converted from pixels to dp and truncated, e.g. 1080 px at density 2.75
        // gives 392.7, cast to 392, which is passed as the anchored adaptive banner width for the
        // current orientation.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * The result arrives asynchronously, so mInterstitialAd stays null until onAdLoaded runs.
     */
    void LoadAD(){
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,Epic_const.INTRESTITIAL_AD_PUB_ID, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;

                        // The callback ties the ad to the screen's lifetime: dismissing the ad
                        // finishes the activity, which is how back navigation completes when an ad
                        // is shown.
                        mInterstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        Log.d("TAG", "The ad was dismissed.");
                                        finish();

                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        Log.d("TAG", "The ad failed to show.");
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        mInterstitialAd = null;
                                        Log.d("TAG", "The ad was shown.");
                                    }
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failed load leaves onBackPressed on its no-ad path, which finishes at
                        // once.
                        mInterstitialAd = null;
                    }
                });
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar colour is set only on API 21 and up; the system-bar flag must be added
        // and the translucent flag cleared for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.statusBarColor));
        }

        setContentView(R.layout.activity_bluetooth_strength);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        // Logs a screen-open analytics event carrying a fixed integer parameter.
        params.putInt("FindMyheadsetopenBluetoothStrengthscreenid", 12345);
        mFirebaseAnalytics.logEvent("FindMyheadsetopenBluetoothStrengthscreen", params);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        prefManager = new PrefManager(this);
        // The ad container starts hidden and is made visible only by SetBtAdapter, once at least
        // one device is in the list.
        layout = findViewById(R.id.adView);
        layout.setVisibility(View.GONE);

        // Both the interstitial and the medium rectangle banner load only when the preference flag
        // returns false and AdMob is switched on in Epic_const.
        if (!prefManager.getvalue() && Epic_const.isActive_adMob) {
            LoadAD();
            AdView mAd = new AdView(this);
            mAd.setAdSize(AdSize.MEDIUM_RECTANGLE);
            mAd.setAdUnitId(Epic_const.RECTAGLE_BANNER_AD_PUB_ID);
            layout.addView(mAd);
            AdRequest adRequest1 = new AdRequest.Builder().build();
            mAd.loadAd(adRequest1);


        }

        // The permission dialog answers asynchronously through onRequestPermissionsResult;
        // everything below, including the first search round, runs without waiting for that
        // answer.
        requestPermissions();

        BTAdapter = BluetoothAdapter.getDefaultAdapter();
        devicelist = new ArrayList<>();

        listConnectedDevicesGatt = new ArrayList<>();
        listConnectedDevicesAudio = new ArrayList<>();

        swipeRefreshLayout = findViewById(R.id.swipeRefresh);

        recyclerView = findViewById(R.id.rvDispositivos);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        animationUpdate = findViewById(R.id.animacionActualizar);
        animationUpdate.setOnClickListener(this);

        animationUpdate.setVisibility(View.GONE);

        // A swipe starts a new round; updateDevices turns the spinner off and disables swiping
        // until the timer ends.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateDevices();
            }
        });



        TooltipCompat.setTooltipText(animationUpdate, "Press update");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // One receiver handles discovery results and pairing changes; it is registered before the
        // first updateDevices call so that round's ACTION_FOUND events reach it, and unregistered
        // in onDestroy.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(receiver, filter);

        updateDevices();
    }

    @Override
    public void onClick(View v) {
        // Only the refresh animation is registered with this listener, so other ids are ignored.
        if (v.getId() == R.id.animacionActualizar) {
            updateDevices();
        }
    }

    /**
     * Collects devices connected or connecting on the HEADSET, A2DP and HEALTH profiles and starts
     * RSSI reads for them; if the adapter is missing or off it asks the user to enable Bluetooth
     * instead.
     */
    public void getConnectedDevicesAudio() {
        listConnectedDevicesAudio.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            // Holds connection states, not profile ids: getDevicesMatchingConnectionStates below
            // returns devices in either state.
            final int[] profilesAudio = new int[2];
            profilesAudio[0] = BluetoothProfile.STATE_CONNECTED;
            profilesAudio[1] = BluetoothProfile.STATE_CONNECTING;
            // Each getProfileProxy call below delivers its proxy here asynchronously; one listener
            // serves all three profiles and branches on the profile id.
            BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET) {
                        // The proxy's devices are appended, the whole list is handed to
                        // uploadConnectedDevicesAudio, and the proxy is released because it serves
                        // only this one query.
                        listConnectedDevicesAudio.addAll(proxy.getDevicesMatchingConnectionStates(profilesAudio));
                        uploadConnectedDevicesAudio();
                        adapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                    } else if (profile == BluetoothProfile.A2DP) {
                        listConnectedDevicesAudio.addAll(proxy.getDevicesMatchingConnectionStates(profilesAudio));
                        uploadConnectedDevicesAudio();
                        adapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
                    } else if (profile == BluetoothProfile.HEALTH) {
                        listConnectedDevicesAudio.addAll(proxy.getDevicesMatchingConnectionStates(profilesAudio));
                        uploadConnectedDevicesAudio();
                        adapter.closeProfileProxy(BluetoothProfile.HEALTH, proxy);
                    }
                }

                @Override
                public void onServiceDisconnected(int i) {

                }
            };
            adapter.getProfileProxy(this, listener, BluetoothProfile.A2DP);
            adapter.getProfileProxy(this, listener, BluetoothProfile.HEADSET);
            adapter.getProfileProxy(this, listener, BluetoothProfile.HEALTH);
            // Removes duplicate devices from the list through a HashSet, which drops the original
            // order.
            HashSet<BluetoothDevice> uniqueListAudio = new HashSet<>();
            uniqueListAudio.addAll(listConnectedDevicesAudio);
            listConnectedDevicesAudio.clear();
            listConnectedDevicesAudio.addAll(uniqueListAudio);
        } else {
            TurnOnBluetooth();
        }
    }

    /**
     * Opens an auto-connecting GATT client to each device in listConnectedDevicesAudio and keeps
     * each handle in gattClients; the callbacks read RSSI, turn it into a list entry and close the
     * client.
     */
    public void uploadConnectedDevicesAudio() {
        for (int y = 0; y < listConnectedDevicesAudio.size(); y++) {
            try {
                // Any NullPointerException in one iteration is swallowed, so the loop goes on with
                // the next device.
                gattClients.add(listConnectedDevicesAudio.get(y).connectGatt(this, true, new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        super.onConnectionStateChange(gatt, status, newState);
                        // Any state change, a disconnect included, starts an RSSI read; the result
                        // arrives in onReadRemoteRssi.
                        gatt.readRemoteRssi();
                    }

                    @Override
                    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                        super.onReadRemoteRssi(gatt, rssi, status);

                        // A failed read adds nothing and leaves the client open until
                        // closeGattClients runs at the end of the round.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            String name = "";
                            String macAddres = "";
                            // The name stays empty when the list is empty, and the empty-name
                            // check below then drops the entry.
                            if (listConnectedDevicesAudio.size() > 0) {
                                name = gatt.getDevice().getName();
                                macAddres = gatt.getDevice().getAddress();
                            }
                            //Para conectados por audio
                            rssi = rssi - 62;

                            // Audio-connected readings are lowered by 62 before mapping, e.g. a
                            // raw -20 becomes -82, which lies between -71 and -87 and gives 2
                            // bars; the lowered value is also what gets stored and sorted.
                            int numBars;
                            if (rssi >= -71) numBars = 1;
                            else if ((rssi < -71) && (rssi >= -87)) numBars = 2;
                            else if ((rssi < -87) && (rssi >= -97)) numBars = 3;
                            else if ((rssi < -97) && (rssi >= -111)) numBars = 4;
                            else if (rssi < -111) numBars = 5;
                            else {
                                numBars = 0;
                            }
                            // Unnamed devices are dropped; named ones are queued to the main
                            // thread, where an entry whose name is already listed is skipped.
                            if (name != null && !name.isEmpty()) {
                                addDeviceOnMainThread(new DeviceRecyclerView(name, macAddres, numBars, rssi));
                            }
                            // The client is closed after one successful read; its handle stays in
                            // gattClients, and closeGattClients closes it again later.
                            if (gatt != null) {
                                try {
                                    gatt.close();
                                    gatt.disconnect();
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }));
            } catch (NullPointerException e) {

            }
        }
    }

    /**
     * Gathers devices connected as GATT client or server, removes duplicates and opens a GATT
     * client to each, as uploadConnectedDevicesAudio does, except that RSSI is read only once
     * connected and the 62 offset applies only to audio and video device classes.
     */
    public void uploadConnectedDevicesGatt() {
        listConnectedDevicesGatt.clear();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        listConnectedDevicesGatt.addAll(manager.getConnectedDevices(BluetoothProfile.GATT));
        listConnectedDevicesGatt.addAll(manager.getConnectedDevices(BluetoothProfile.GATT_SERVER));
        HashSet<BluetoothDevice> uniqueListGatt = new HashSet<>();
        uniqueListGatt.addAll(listConnectedDevicesGatt);
        listConnectedDevicesGatt.clear();
        listConnectedDevicesGatt.addAll(uniqueListGatt);

        for (int y = 0; y < listConnectedDevicesGatt.size(); y++) {
            try {
                gattClients.add(listConnectedDevicesGatt.get(y).connectGatt(this, true, new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        super.onConnectionStateChange(gatt, status, newState);
                        // Unlike the audio path, a read starts only on STATE_CONNECTED; a
                        // disconnect closes the client instead.
                        if (BluetoothProfile.STATE_CONNECTED == newState) {
                            gatt.readRemoteRssi();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            if (gatt != null) {
                                try {
                                    gatt.close();
                                    gatt.disconnect();
                                } catch (Exception e) {

                                }
                            }
                        }
                    }

                    @Override
                    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                        super.onReadRemoteRssi(gatt, rssi, status);

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            String name = "";
                            String macAddres = "";
                            if (listConnectedDevicesGatt.size() > 0) {
                                name = gatt.getDevice().getName();
                                macAddres = gatt.getDevice().getAddress();
                            }

                            // The device class decides the offset: for a headphones class a raw
                            // -30 becomes -92 and maps to 3 bars, while other classes keep the raw
                            // -30, which maps to 1 bar.
                            int classType = gatt.getDevice().getBluetoothClass().getDeviceClass();
                            if (enProfileAudio(classType)) {
                                rssi = rssi - 62;
                            }

                            int numBars;
                            // Same banding as the audio path: each lower band adds a bar, from 1
                            // at -71 or above to 5 below -111.
                            if (rssi >= -71) numBars = 1;
                            else if ((rssi < -71) && (rssi >= -87)) numBars = 2;
                            else if ((rssi < -87) && (rssi >= -97)) numBars = 3;
                            else if ((rssi < -97) && (rssi >= -111)) numBars = 4;
                            else if (rssi < -111) numBars = 5;
                            else {
                                numBars = 0;
                            }
                            if (name != null && !name.isEmpty()) {
                                addDeviceOnMainThread(new DeviceRecyclerView(name, macAddres, numBars, rssi));
                            }
                            if (gatt != null) {
                                try {
                                    gatt.close();
                                    gatt.disconnect();
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }));
            } catch (NullPointerException e) {

            }
        }
    }

    /**
     * Runs on the main thread because it is registered without a handler, so it can change
     * devicelist directly; found devices show on screen only when SetBtAdapter rebinds the list at
     * the end of the round.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = "Unknown";
            String macAddres = "";
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) { // Si encunetra un dispositivo
                BluetoothDevice bd = null;
                int numBars = 0;

                // Stays at -1000 only when reading the extras throws; an absent EXTRA_RSSI gives
                // Short.MIN_VALUE, -32768, which maps to 5 bars.
                short rssi = -1000; // VALOR ENCUENTRA DISPOSITIVO RSSI
                try {
                    bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    name = bd.getName();
                    macAddres = bd.getAddress();

                    rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    // Example: -80 is below -71 and at least -87, so 2 bars; -60 gives 1 bar.
                    if (rssi >= -71) numBars = 1;
                    else if ((rssi < -71) && (rssi >= -87)) numBars = 2;
                    else if ((rssi < -87) && (rssi >= -97)) numBars = 3;
                    else if ((rssi < -97) && (rssi >= -111)) numBars = 4;
                    else if (rssi < -111) numBars = 5;
                    else numBars = 0;
                } catch (Exception e) {
                    // Any exception while reading the device, e.g. a null bd, yields an entry
                    // named Unknown with 0 bars and RSSI -1000; since lookup is by name, at most
                    // one such entry is added per round.
                    name = "Unknown";
                    macAddres = "Unknown";
                }

                // Devices that report no name are skipped, as is any later device whose name
                // matches an earlier entry.
                if (name != null && !name.isEmpty()) {
                    if (!containsElement(name, devicelist)) {
                        devicelist.add(new DeviceRecyclerView(name, macAddres, numBars, rssi));
                    }
                }

            } else {
                // Pairing changes only produce a toast and do not touch the device list.
                if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    // Si el estado cambia a vinculado o desvinculando
                    // Obtener el dispositivo de la intención
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Comprobar si el dispositivo ha cambiado de estado
                    int bondState = device.getBondState();
                    Toast toast;
                    // Only the end states BOND_NONE and BOND_BONDED get a toast; BOND_BONDING
                    // shows nothing.
                    if (bondState == BluetoothDevice.BOND_NONE) {
                        toast = Toast.makeText(BluetoothStrengthScanDeviceActivity.this, "Not paired", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if (bondState == BluetoothDevice.BOND_BONDED) {
                        toast = Toast.makeText(BluetoothStrengthScanDeviceActivity.this, "Pairing completed", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        }
    };
    /**
     * Length of the current round in seconds, read from preferences in updateDevices.
     */
    private int timeSearch = 0;

    /**
     * Sorts devicelist by stored RSSI, strongest first, then binds a new SignalStregthAdapter to
     * it; the comparator returns 1 when the first value is smaller, so -50 is placed before -80
     * and equal values keep no set order.
     */
    public void SetBtAdapter() {
        try {
            Collections.sort(devicelist, new Comparator<DeviceRecyclerView>() {
                @Override
                public int compare(DeviceRecyclerView scanResult1, DeviceRecyclerView scanResult2) {
                    if (scanResult1.getRssi() < scanResult2.getRssi()) {
                        return 1;
                    } else if (scanResult1.getRssi() > scanResult2.getRssi()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        } catch (NullPointerException npe) {

        }

        signalStregthAdapter = new SignalStregthAdapter(devicelist);
        recyclerView.setAdapter(signalStregthAdapter);

        // The ad container is revealed once the list has entries and is not hidden again here.
        if (devicelist.size() > 0) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GATT callbacks run on binder threads, so their entries are added on the main thread, the
     * only thread that touches devicelist.
     */
    private void addDeviceOnMainThread(final DeviceRecyclerView found) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!containsElement(found.getdeviceName(), devicelist)) {
                    devicelist.add(found);
                }
            }
        });
    }

    /**
     * Linear search by device name; a null name in the list throws inside equals and is skipped,
     * and a null search term makes every comparison throw, so the result is false.
     */
    public boolean containsElement(String search, ArrayList<DeviceRecyclerView> source) {
        for (DeviceRecyclerView element : source) {
            try {
                if (search.equals(element.getdeviceName())) {
                    return true;
                }
            } catch (NullPointerException n) {

            }
        }
        return false;
    }

    /**
     * Request code 1 must match the case in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                1);
    }

    /**
     * Asks the system to enable Bluetooth under request code 0, which onActivityResult checks;
     * nothing happens if it is already on.
     */
    public void TurnOnBluetooth() {

        if (!BTAdapter.isEnabled()) {
            Intent turnOnIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(turnOnIntent, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Toast toast;
        // Only reports the user's choice; no round starts here, so after enabling, a search needs
        // the refresh action.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                toast = Toast.makeText(this, "Activating bluetooth, please wait...", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                toast = Toast.makeText(this, "You must activate the bluetooth", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // An empty grantResults, as when the request is interrupted, counts as a denial,
                // and the screen closes after the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TurnOnBluetooth();
                } else {
                    Toast toast = Toast.makeText(this, "Approximate location permission is necessary to be able to access the scan results of bluetooth devices", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish();
                }
            }
        }
    }

    /**
     * Starts one round, or asks to enable Bluetooth when the adapter is off. The list is cleared
     * and rebound first so stale entries vanish, the refresh controls are disabled so no second
     * round starts before the timer ends, and discovery and both GATT lookups begin before the
     * timer does.
     */
    public void updateDevices() {
        if (BTAdapter.isEnabled()) {
            devicelist.clear();
            SetBtAdapter();
            animationUpdate.cancelAnimation();
            animationUpdate.setProgress(0f);
            animationUpdate.setAnimation("homescreen.json");
            animationUpdate.setVisibility(View.VISIBLE);
            animationUpdate.playAnimation();
            animationUpdate.setRepeatCount(LottieDrawable.INFINITE);
            Toast toast;
            toast = Toast.makeText(getApplicationContext(), "Searching...", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // The preference holds seconds as a string with default "10", so a round lasts 10 ×
            // 1000 = 10000 ms; the stored value must parse as a decimal integer.
            timeSearch = Integer.parseInt(preferences.getString("opcionTiempoBusqueda", "10"));

            BTAdapter.startDiscovery();
            animationUpdate.setEnabled(false);
            recyclerView.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(false);

            getConnectedDevicesAudio();

            uploadConnectedDevicesGatt();

            // The 333 ms ticks do nothing; only onFinish matters, and the reference is kept so
            // onDestroy can cancel a running round.
            countDownTimer = new CountDownTimer(timeSearch * 1000, 333) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    animationUpdate.setVisibility(View.GONE);
                    animationUpdate.cancelAnimation();
                    animationUpdate.setProgress(0f);
                    // Discovery and the round's GATT lookups stop here when the timer ends.
                    BTAdapter.cancelDiscovery();
                    closeGattClients();
                    animationUpdate.setEnabled(true);
                    recyclerView.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setEnabled(true);
                    // An empty list after the round offers a retry dialog; SetBtAdapter runs in
                    // both cases, rebinding whatever was found.
                    if (devicelist.size() == 0) {
                        Retrydailog();
                    }else{
                        animationUpdate.setVisibility(View.GONE);
                    }
                    SetBtAdapter();
                }
            }.start();
        } else {
            TurnOnBluetooth();
        }
    }

    /** Closes the round's GATT handles, including any that never connected or never read. */
    private void closeGattClients() {
        // Null entries are skipped.
        for (BluetoothGatt gatt : gattClients) {
            if (gatt != null) {
                gatt.close();
            }
        }
        // Clearing makes the next round start empty, and a later call, such as from onDestroy
        // after onFinish, closes nothing again.
        gattClients.clear();
    }

    @Override
    public void onDestroy() {
        // A scan still running stops with the screen.
        if (countDownTimer != null) {
            // The null check matters only when no round ever started, e.g. Bluetooth was off;
            // cancelling an already finished timer changes nothing.
            countDownTimer.cancel();
            BTAdapter.cancelDiscovery();
            closeGattClients();
        }
        // The receiver field is final and always set; the catch absorbs the exception
        // unregisterReceiver throws for a receiver that is not registered.
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Reads the whole users_list.json asset into a UTF-8 string, sizing the buffer from
     * available(), and returns null when the asset cannot be opened or read.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("users_list.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Parses the text as a JSON object and reads results.name; a JSONException, such as a missing
     * key, is printed and ignored.
     */
    private void saveData(String json) {
        try {
            JSONObject obj = (JSONObject) new JSONTokener(json).nextValue();
            JSONObject results = obj.getJSONObject("results");

            String name = (String) results.get("name");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static public String encodeCodepoint(int codepoint) {
        char ch[] = Character.toChars(codepoint);

        final StringBuilder sb = new StringBuilder();
        for (final char c : ch) {
            sb.append(String.format("\\u%04X", (int) c));
        }
        return sb.toString();
    }

    /**
     * Dialog offered after an empty round; taps outside do not close it, Cancel only dismisses and
     * Retry dismisses and starts a new round.
     */
    public void Retrydailog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.retry_dialog);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);

        androidx.cardview.widget.CardView btnCancel = dialog.findViewById(R.id.btnCancel);
        androidx.cardview.widget.CardView btnSend = dialog.findViewById(R.id.btnRetry);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                updateDevices();
            }
        });

        // If showing the dialog throws, it is dismissed and the screen stays as it is.
        try {
            dialog.show();
        } catch (Exception e) {
            dialog.dismiss();
        }
    }
    @Override
    public void onBackPressed() {
        // An ad is shown only when one is loaded and the process is at least STARTED, and
        // dismissing it finishes the activity. Without an ad, back finishes at once.
        if (mInterstitialAd != null) {
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                // Show the ad.
                mInterstitialAd.show(BluetoothStrengthScanDeviceActivity.this);
            }
        } else {
            super.onBackPressed();
            finish();
        }
    }
    /**
     * The up arrow behaves like back, so it too shows a loaded interstitial first; returning true
     * marks the navigation handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    /**
     * Returns true for the audio and video device classes, all compared exactly.
     */
    public boolean enProfileAudio(int deviceClass) {
        // Used only by the GATT path to choose the 62 offset; a class not listed here keeps its
        // raw RSSI.
        return (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_VCR
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
    }
}
