package online.belvilio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ProfilesTest {
    /**
     * As these tests use them, index 0 is the automatic profile, 1 a manual one routed to "nl",
     * and 2 an AmneziaWG one.
     */
    private static JSONObject profile(int index) throws Exception {
        return Host.access(0).getJSONArray("profiles").getJSONObject(index);
    }

    @Test
    public void automaticNeedsTheLeastPingBalancerItsRuleAndObservatory() throws Exception {
        assertTrue(Profiles.isAutomatic(profile(0)));
        assertFalse(Profiles.isAutomatic(profile(1)));
        // Each variant below breaks exactly one of the three requirements: no observatory, a
        // random strategy, or a rule aimed at another balancer.
        JSONObject noObservatory = profile(0);
        noObservatory.remove("observatory");
        assertFalse(Profiles.isAutomatic(noObservatory));
        JSONObject random = profile(0);
        random.getJSONObject("routing").getJSONArray("balancers").getJSONObject(0)
                .getJSONObject("strategy").put("type", "random");
        assertFalse(Profiles.isAutomatic(random));
        JSONObject otherRule = profile(0);
        otherRule.getJSONObject("routing").getJSONArray("rules").getJSONObject(0)
                .put("balancerTag", "other");
        assertFalse(Profiles.isAutomatic(otherRule));
    }

    @Test
    public void prepareInjectsTheTunnelAndDnsAndKeepsOnlyAllowedKeys() throws Exception {
        JSONObject profile = profile(1).put("inbounds", new JSONArray().put(new JSONObject()))
                .put("log", new JSONObject().put("loglevel", "debug"));
        // Comparing the serialized input before and after the call proves that prepare leaves its
        // argument unchanged.
        String original = profile.toString();
        JSONObject prepared = Profiles.prepare(profile, 7, "/data/assets");
        assertEquals(original, profile.toString());
        assertFalse(prepared.has("remarks"));
        // The debug level put in above must be replaced by "none".
        assertEquals("none", prepared.getJSONObject("log").getString("loglevel"));
        assertEquals("7", prepared.getJSONObject("env").getString("xray.tun.fd"));
        assertEquals("/data/assets", prepared.getJSONObject("env").getString("xray.location.asset"));
        JSONArray inbounds = prepared.getJSONArray("inbounds");
        // The added empty inbound must be dropped, leaving only the tun inbound.
        assertEquals(1, inbounds.length());
        assertEquals(Profiles.TUN, inbounds.getJSONObject(0).getString("tag"));
        JSONArray outbounds = prepared.getJSONArray("outbounds");
        // The DNS outbound is appended last and its rule goes first, ahead of the profile's own
        // rule to "nl".
        assertEquals(Profiles.DNS, outbounds.getJSONObject(outbounds.length() - 1).getString("tag"));
        JSONArray rules = prepared.getJSONObject("routing").getJSONArray("rules");
        assertEquals(Profiles.DNS, rules.getJSONObject(0).getString("outboundTag"));
        assertEquals("nl", rules.getJSONObject(1).getString("outboundTag"));
    }

    @Test
    public void prepareRejectsBadInput() throws Exception {
        JSONObject reserved = profile(1);
        reserved.getJSONArray("outbounds").getJSONObject(0).put("tag", Profiles.TUN);
        JSONObject noRules = profile(1);
        noRules.getJSONObject("routing").remove("rules");
        JSONObject badAmnezia = profile(2);
        badAmnezia.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").put("mtu", 9000);
        // The cases in order are a reserved tag, missing rules, an AmneziaWG MTU of 9000, a
        // negative descriptor, a relative asset directory, 121-character remarks, and an empty
        // outbound list.
        JSONObject[] profiles = {reserved, noRules, badAmnezia, profile(1), profile(1),
                profile(1).put("remarks", new String(new char[121]).replace('\0', 'x')),
                profile(1).put("outbounds", new JSONArray())};
        // These are parallel arrays: case i passes profiles[i], fds[i] and assets[i].
        int[] fds = {3, 3, 3, -1, 3, 3, 3};
        String[] assets = {null, null, null, null, "relative/dir", null, null};
        for (int i = 0; i < profiles.length; i++) {
            try {
                Profiles.prepare(profiles[i], fds[i], assets[i]);
                fail("case " + i + " passed");
            } catch (JSONException expected) {
                // Rejected before any config reaches the core.
            }
        }
    }
}
