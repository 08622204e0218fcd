package unnamed;

import android.location.GnssStatus;

public final class GnssCompat {
    /**
     * satelliteIndex is a satellite index in status, from 0 to getSatelliteCount() - 1.
     */
    public static boolean hasBasebandCn0(GnssStatus status, int satelliteIndex) {
        return status.hasBasebandCn0DbHz(satelliteIndex);
    }
}
