package find.my.headset.find.my.earbuds.find.my.bluethooth.devices;

/**
 * Ad switches and unit ids. The ids are the ad network's published test units.
 */
public class Epic_const {
    public static boolean isActive_adMob = true;
    public static String RECTAGLE_BANNER_AD_PUB_ID = "ca-app-pub-3940256099942544/6300978111";
    public static String INTRESTITIAL_AD_PUB_ID = "ca-app-pub-3940256099942544/1033173712";
}
