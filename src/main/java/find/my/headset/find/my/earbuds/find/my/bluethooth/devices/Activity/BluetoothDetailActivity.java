/*
 * Shows the scan details of one Bluetooth device and, once the user confirms it was found, saves
 * where it was found to history. The device arrives through the static device field, which other
 * code sets and keeps fresh through updateDevice and scanDone. Each update redraws the name,
 * distance, percent ring and proximity text. Pressing the found button freezes the display, checks
 * the location settings, then waits for one location fix. That fix stamps the device's
 * coordinates, saves it with HistoryUtils and stops further updates.
 */
package find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Customview.CircleProgress;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Epic_const;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Model.BluetoothDevices;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.PrefManager;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.R;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Utils.CommonUtils;
import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Utils.HistoryUtils;

public class BluetoothDetailActivity extends AppCompatActivity {

    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Half of the 10000 ms interval, so 5000 ms is the shortest gap between location updates.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    /**
     * Holds the latest fix from the callback; updateLocationUI clears it after saving so the same
     * fix is not stored twice.
     */
    public Location mCurrentLocation;

    Toolbar toolbar;
    TextView tvDistance, tvInfo, tvPercent, tvTitle;
    TextView btFound;
    CircleProgress cpDetail;
    /**
     * Static so that other code can hand over the selected device before this activity starts; it
     * is set to null after the history save, which makes updateDevice, scanDone and
     * updateLocationUI do nothing afterwards.
     */
    public static BluetoothDevices device;
    /**
     * Set by updateDevice and cleared by scanDone, so it tells whether a matching reading came in
     * since the previous scan finished.
     */
    private boolean isFound;
    private Context context;

    PrefManager prefManager;
    RelativeLayout layout;


    /**
     * Once onFound sets this, updateUI returns early, so later scan results cannot overwrite the
     * congratulation text.
     */
    private boolean isFinished;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_detail);
        toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        prefManager = new PrefManager(BluetoothDetailActivity.this);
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

        context = getApplicationContext();
        tvDistance = findViewById(R.id.tv_distance);
        tvInfo = findViewById(R.id.tv_info);
        tvPercent = findViewById(R.id.tv_percent);
        tvTitle = findViewById(R.id.tv_title);
        btFound = findViewById(R.id.bt_found);
        cpDetail = findViewById(R.id.cp_detail);

        // Runs before initLocation; updateUI needs only the views and context assigned above, and
        // the location objects are needed only after the found button is pressed.
        updateUI(device);
        initLocation();

        btFound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFound();
            }
        });
    }


    /**
     * Each call vibrates for 1000 ms and redraws every field, so every scan update is also felt.
     * Level 0 shows txt_lv4 and level 4 shows txt_lv0, so the text order is reversed. A level
     * outside 0 to 4 leaves the previous text in place.
     */
    private void updateUI(BluetoothDevices device) {
        if (device == null || isFinished) {
            return;
        }
        CommonUtils.playVibrate(context, 1000);
        tvTitle.setText(device.getName());
        cpDetail.setValue(device.getPercent());
        tvDistance.setText(String.format("%.1f Meter", device.getDistances()));
        // A percent of 0 is drawn as 0.1 instead of exactly zero, while the label below still
        // reads "0%".
        if (device.getPercent() == 0) {
            cpDetail.setValue(0.1f);
        }

        int percent = device.getPercent();
        tvPercent.setText(percent + "%");

        int level = device.getLevel();
        if (level == 0) {
            tvInfo.setText(R.string.txt_lv4);
        } else if (level == 1) {
            tvInfo.setText(R.string.txt_lv3);
        } else if (level == 2) {
            tvInfo.setText(R.string.txt_lv2);
        } else if (level == 3) {
            tvInfo.setText(R.string.txt_lv1);
        } else if (level == 4) {
            tvInfo.setText(R.string.txt_lv0);
        }
    }

    /**
     * The order matters: isFinished and the disabled button stop a second press and any further
     * redraw before the asynchronous settings check starts.
     */
    private void onFound() {
        isFinished = true;
        tvInfo.setText(context.getString(R.string.txt_congratulation));
        btFound.setEnabled(false);
        startLocationUpdates();
    }

    private void initLocation() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        mSettingsClient = LocationServices.getSettingsClient(context);

        // Each result keeps only the newest location in the batch and passes it straight to
        // updateLocationUI.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                mCurrentLocation = locationResult.getLastLocation();
                updateLocationUI();
            }
        };

        // Asks for high-accuracy fixes about every 10 s, and at most every 5 s. The same request
        // is wrapped in a settings request so the settings check tests exactly what
        // requestLocation will ask for.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }


    /**
     * Location settings are checked first, and updates are requested only on success. When
     * resolution is required, the system dialog opens with request code 100, and updates are
     * requested once the user accepts it. Other failures, and a failed dialog start, stop the flow,
     * so no location is saved.
     */
    private void startLocationUpdates() {
        mSettingsClient
                .checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        requestLocation();
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The cast assumes the settings task fails with an ApiException. Only
                        // RESOLUTION_REQUIRED is acted on; other codes fall through the switch and
                        // end the flow.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(BluetoothDetailActivity.this, 100);
                                } catch (IntentSender.SendIntentException sie) {
                                }
                                break;
                        }
                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 matches the code passed to startResolutionForResult. If the user declines the
        // dialog, no updates are requested.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            requestLocation();
        }
    }

    /**
     * Updates are delivered on the looper of the calling thread. That is the main thread when
     * called from the task listener or onActivityResult.
     */
    public void requestLocation() {
        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback, Looper.myLooper());
    }

    public void updateLocationUI() {
        if (mCurrentLocation == null) {
            return;
        }
        // The first non-null fix stamps the coordinates and saves the device once. The device and
        // the fix are then cleared and updates are removed, so later callbacks cannot save it
        // again.
        if (device != null) {
            device.setLongitude(mCurrentLocation.getLongitude());
            device.setLatitude(mCurrentLocation.getLatitude());
            HistoryUtils.getInstance(BluetoothDetailActivity.this).saveHistoryDevice(device);
            device = null;
            mCurrentLocation = null;
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }


    /**
     * A reading is accepted only when its address matches the tracked device's address. For
     * example, with two nearby devices, only updates from the selected one reach the screen.
     */
    public void updateDevice(BluetoothDevices device) {
        if (this.device!=null) {
            if (this.device.getAddress().equals(device.getAddress())){
                this.device = device;
                isFound = true;
                updateUI(device);
            }
        }
    }


    @Override
    public void onDestroy() {
        // Removes the callback so that fixes arriving after the screen closes do not try to save a
        // device.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        super.onDestroy();
    }

    /**
     * When a scan ends with no matching reading, the signal strength is set to 0 and the screen is
     * redrawn. When a reading did arrive, the flag is only reset, ready for the next scan.
     */
    public void scanDone() {
        if (device != null) {
            if (!isFound) {
                device.setRssi(0);
                updateUI(device);
            } else {
                isFound = false;
            }
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
