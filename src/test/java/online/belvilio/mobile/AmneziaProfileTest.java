/*
 * Tests AmneziaProfile.validate on outbound JSON. A complete amneziawg outbound and an object of
 * another protocol both pass. Each single change that breaks one bound must make validation throw
 * JSONException. Every change is applied to a new copy of the valid outbound, so one change never
 * leaks into the next.
 */
package online.belvilio.mobile;

import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class AmneziaProfileTest {
    /**
     * The same value fills every key field of the fixture: secret, public, pre-shared and header
     * protection.
     */
    private static final String KEY = "AQIDBAUGBwgJCgsMDQ4PEBESExQVFhcYGRobHB0eHyA=";

    /**
     * Edit applied to the settings object; it may throw, since it reaches nested arrays with
     * getJSONArray.
     */
    interface Change { void apply(JSONObject settings) throws JSONException; }

    /**
     * Written in the lenient syntax org.json accepts, with single quotes and unquoted names; it
     * has two addresses, a bracketed IPv6 endpoint, full-tunnel allowedIPs and h2 given as the
     * range 2-9.
     */
    private static JSONObject outbound() throws JSONException {
        return new JSONObject("{tag:'awg',protocol:'amneziawg',settings:{secretKey:'" + KEY
                + "',address:['10.8.0.2/32','fd00::2/128'],mtu:1280,noKernelTun:true,"
                + "remoteDNS:['1.1.1.1','2606:4700::1111'],peers:[{publicKey:'" + KEY
                + "',preSharedKey:'" + KEY + "',endpoint:'[2001:db8::1]:51820',"
                + "allowedIPs:['0.0.0.0/0','::/0'],keepAlive:25}],amnezia:{jc:4,jmin:40,jmax:70,"
                + "s1:12,s2:12,s3:12,s4:12,h1:'1',h2:'2-9',h3:'3',h4:'4294967295',"
                + "headerProtectionKey:'" + KEY + "',i1:'<b 0x01>',randomTrailers:true}}}");
    }

    @Test
    public void acceptsAValidOutboundAndLeavesOtherProtocols() throws JSONException {
        AmneziaProfile.validate(outbound());
        // An outbound of another protocol passes whatever fields it holds.
        AmneziaProfile.validate(new JSONObject("{protocol:'vless',anything:1}"));
    }

    @Test
    public void rejectsEachKindOfBound() throws JSONException {
        // One change per bound: an unknown or missing field, other key values, wrong types such as
        // 1280.0 for an integer and a string for a boolean, ranges such as jmin 71 above jmax 70,
        // address and endpoint syntax, allowedIPs order, a reversed range and a line break in i1.
        List<Change> changes = Arrays.asList(
                s -> s.put("unknown", 1),
                s -> s.remove("mtu"),
                s -> s.put("secretKey", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="),
                s -> s.put("secretKey", KEY.replace("A=", "B=")),
                s -> s.put("noKernelTun", false),
                s -> s.put("mtu", 1279),
                s -> s.put("mtu", 1280.0),
                s -> s.getJSONArray("address").put(0, "10.8.0.2/33"),
                s -> s.getJSONArray("address").put(0, "10.08.0.2/32"),
                s -> s.getJSONArray("address").put("10.8.0.3/32"),
                s -> s.getJSONArray("remoteDNS").put(0, "dns.example"),
                s -> s.getJSONArray("peers").put(new JSONObject()),
                s -> peer(s).put("endpoint", "[1.2.3.4]:51820"),
                s -> peer(s).put("endpoint", "host.example:0"),
                s -> peer(s).put("keepAlive", 65536),
                s -> peer(s).getJSONArray("allowedIPs").put(0, "10.0.0.0/8"),
                s -> peer(s).getJSONArray("allowedIPs").put(1, "0.0.0.0/0"),
                s -> amnezia(s).put("jc", 33),
                s -> amnezia(s).put("jmin", 71),
                s -> amnezia(s).put("h2", "9-2"),
                s -> amnezia(s).put("h1", "4294967296"),
                s -> amnezia(s).put("h3", "03"),
                s -> amnezia(s).put("s1", 11),
                s -> amnezia(s).put("randomTrailers", "yes"),
                s -> amnezia(s).put("i1", "a\nb"));
        // The index in the failure message names which change was wrongly accepted.
        for (int i = 0; i < changes.size(); i++) {
            JSONObject outbound = outbound();
            changes.get(i).apply(outbound.getJSONObject("settings"));
            try {
                AmneziaProfile.validate(outbound);
                fail("change " + i + " passed");
            } catch (JSONException expected) {
                // Every bound fails the same way.
            }
        }
    }

    private static JSONObject peer(JSONObject settings) throws JSONException {
        return settings.getJSONArray("peers").getJSONObject(0);
    }

    private static JSONObject amnezia(JSONObject settings) throws JSONException {
        return settings.getJSONObject("amnezia");
    }
}
