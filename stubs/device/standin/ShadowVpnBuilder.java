/*
 * Stand-in for the device's side of VpnService.Builder, whose add* methods reach Android-only
 * InetAddress methods under Robolectric. It checks each address as the device does, and establish
 * gives a real descriptor and brings up a VPN-transport network, or null without VPN consent.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static final int VPN_NET_ID = 73;
    @RealObject private VpnService.Builder builder;

    /**
     * Unlike the device's Builder, this check lets loopback and wildcard addresses through, and it
     * does not reject routes that have host bits set past the prefix.
     */
    private VpnService.Builder check(String address, int prefix) throws IOException {
        if (!address.matches("[0-9a-fA-F:.]+")
                || prefix < 0 || prefix > InetAddress.getByName(address).getAddress().length * 8) {
            throw new IllegalArgumentException("Bad address " + address + "/" + prefix);
        }
        return builder;
    }

    @Implementation protected VpnService.Builder addAddress(String address, int prefix) throws IOException {
        return check(address, prefix);
    }

    @Implementation protected VpnService.Builder addRoute(String address, int prefix) throws IOException {
        return check(address, prefix);
    }

    @Implementation protected VpnService.Builder addDnsServer(String address) throws IOException {
        return check(address, 0);
    }

    @Implementation protected ParcelFileDescriptor establish() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        if (VpnService.prepare(context) != null) return null;
        // The descriptor is a plain file in the app cache, not a tun interface as on the device.
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(new File(context.getCacheDir(), "tun"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(VPN_NET_ID);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true,
                NetworkInfo.State.CONNECTED));
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        return tun;
    }
}
