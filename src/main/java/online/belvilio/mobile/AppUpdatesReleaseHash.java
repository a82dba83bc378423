/*
 * Combines a version code and two nullable objects into one hash with the usual 31-multiplier
 * scheme, for Release.hashCode.
 */
package online.belvilio.mobile;

import java.util.Objects;

public final class AppUpdatesReleaseHash {
    public static int hash(final int versionCode, final Object version, final Object url) {
        int result = versionCode;
        result = 31 * result + Objects.hashCode(version);
        result = 31 * result + Objects.hashCode(url);
        return result;
    }
}
