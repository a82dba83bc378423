/*
 * Stand-in for the native VPN core (a gomobile library that no registry serves). It answers invoke
 * the way the app's requests expect: runXray starts only a config that reads packets from the tun
 * descriptor the app passed, stopXray stops it, anything else fails. No traffic is carried and no
 * socket is opened (the host gives the tunnel its network), so the callbacks are never called.
 */
package libXray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    /** The config the core is running, or null when stopped. */
    public static volatile String running;

    private LibXray() {}

    public static void registerDialerController(DialerController controller) {}

    public static void registerListenerController(DialerController controller) {}

    public static void setDNS(DialerController controller, String server) {}

    public static void resetDNS() {}

    public static String invoke(String request) {
        JSONObject answer = new JSONObject();
        try {
            JSONObject call = new JSONObject(request);
            switch (call.getString("method")) {
                case "runXray":
                    String config = call.getJSONObject("payload").getString("xrayJson");
                    boolean started = readsTun(new JSONObject(config));
                    answer.put("success", started);
                    if (started) running = config;
                    break;
                case "stopXray":
                    running = null;
                    answer.put("success", true);
                    break;
                default:
                    answer.put("success", false).put("error", "unknown method");
            }
        } catch (Exception error) {
            answer = new JSONObject();
            try { answer.put("success", false).put("error", String.valueOf(error.getMessage())); }
            catch (Exception ignored) {}
        }
        return answer.toString();
    }

    private static boolean readsTun(JSONObject config) throws Exception {
        String fd = config.getJSONObject("env").optString("xray.tun.fd", "");
        if (!fd.matches("[0-9]+")) return false;
        JSONArray inbounds = config.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            if ("tun".equals(inbounds.getJSONObject(i).optString("protocol"))) return true;
        }
        return false;
    }
}
