package unnamed;

import android.location.GnssStatus;

public final class GnssCompat {
    /**
     * Index i is a satellite index in status, from 0 to getSatelliteCount() - 1.
     */
    public static boolean hasBasebandCn0(GnssStatus status, int i) {
        return status.hasBasebandCn0DbHz(i);
    }
}
