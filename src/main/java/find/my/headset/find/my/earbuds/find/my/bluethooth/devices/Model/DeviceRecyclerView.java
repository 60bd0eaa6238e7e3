package find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Model;

/**
 * One device in the scan list. numBars runs from 1, the strongest, to 5, the weakest; 0 is unknown.
 */
public class DeviceRecyclerView {
    private final String deviceName;
    private final String mac;
    private final int numBars;
    private final int rssi;

    public DeviceRecyclerView(String deviceName, String mac, int numBars, int rssi) {
        this.deviceName = deviceName;
        this.mac = mac;
        this.numBars = numBars;
        this.rssi = rssi;
    }

    public String getdeviceName() {
        return deviceName;
    }

    public String getMac() {
        return mac;
    }

    public int getNumBars() {
        return numBars;
    }

    public int getRssi() {
        return rssi;
    }
}
