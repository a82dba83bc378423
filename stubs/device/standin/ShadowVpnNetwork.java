/*
 * Stand-in for the device's Network.openConnection, which under Robolectric reaches Android's own
 * HTTP stack: the connection is the JVM's, whose route the host settings decide.
 */
package standin;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowVpnNetwork extends ShadowNetwork {
    @Implementation protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
