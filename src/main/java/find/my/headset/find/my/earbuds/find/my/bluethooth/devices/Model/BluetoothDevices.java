package find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Model;

import find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Activity.BluetoothStrengthActivity;

/**
 * A tracked device and where it was found. An RSSI of 0 means it was not heard this round.
 */
public class BluetoothDevices {
    /** RSSI at one metre, and the path-loss exponent of free space. */
    private static final double RSSI_AT_ONE_METRE = -59;
    private static final double PATH_LOSS_EXPONENT = 2;

    private final String name;
    private final String address;
    private int rssi;
    private double latitude;
    private double longitude;

    public BluetoothDevices(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The strength screen's 0 to 100 scale; an unheard device is 0.
     */
    public int getPercent() {
        if (rssi == 0) {
            return 0;
        }
        return BluetoothStrengthActivity.calculateSignalLevel(rssi, 101);
    }

    /**
     * Metres by the log-distance path-loss model.
     */
    public double getDistances() {
        return Math.pow(10, (RSSI_AT_ONE_METRE - rssi) / (10 * PATH_LOSS_EXPONENT));
    }

    /**
     * 4 at -71 dBm and above, 3 down to -87, 2 down to -97, 1 down to -111, else 0.
     */
    public int getLevel() {
        if (rssi == 0 || rssi < -111) {
            return 0;
        } else if (rssi >= -71) {
            return 4;
        } else if (rssi >= -87) {
            return 3;
        } else if (rssi >= -97) {
            return 2;
        }
        return 1;
    }
}
