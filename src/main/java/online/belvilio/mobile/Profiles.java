/*
 * Inspects and rewrites a JSON profile into a config aimed at a TUN file descriptor. isAutomatic
 * reports whether a profile routes through a least-ping balancer with the fixed tag. prepare
 * checks the required fields, copies only the allowed top-level keys into a fresh object, and
 * checks each outbound. It then adds logging, environment, a single tun inbound, a DNS outbound,
 * and a leading port-53 rule. The two public tag constants are reserved for these added entries.
 */
package online.belvilio.mobile;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Profiles {
  public static final String DNS = "vatan-mobile-dns";
  public static final String TUN = "vatan-mobile-tun";
  /**
   * Any other top-level key, including inbounds and log, is dropped; prepare writes its own log,
   * env and inbounds.
   */
  private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
      "dns", "outbounds", "routing", "observatory", "burstObservatory", "policy", "stats"));

  public static boolean isAutomatic(JSONObject profile) {
    JSONObject routing = profile.optJSONObject("routing");
    JSONObject observatory = profile.optJSONObject("observatory");
    // subjectSelector only has to exist as an array; its contents are not checked.
    if (routing == null || observatory == null || observatory.optJSONArray("subjectSelector") == null) return false;
    JSONArray balancers = routing.optJSONArray("balancers");
    JSONArray rules = routing.optJSONArray("rules");
    if (balancers == null || rules == null) return false;
    boolean balancer = false;
    // Set when any balancer has the fixed tag and a leastPing strategy type.
    for (int i = 0; i < balancers.length(); i++) {
      JSONObject item = balancers.optJSONObject(i);
      if (item != null && "vatan-auto".equals(item.optString("tag")) &&
          item.optJSONObject("strategy") != null && "leastPing".equals(item.optJSONObject("strategy").optString("type"))) balancer = true;
    }
    for (int i = 0; i < rules.length(); i++) {
      JSONObject item = rules.optJSONObject(i);
      // Because the balancer loop finishes first, the order of balancers and rules in the profile
      // does not matter.
      if (item != null && "vatan-auto".equals(item.optString("balancerTag")) && balancer) return true;
    }
    return false;
  }

  public static JSONObject prepare(JSONObject profile, int fd) throws JSONException {
    // Without an assets directory, env gets no location entry.
    return prepare(profile, fd, null);
  }

  public static JSONObject prepare(JSONObject profile, int fd, String assets) throws JSONException {
    // getString and getJSONArray throw JSONException when the key is missing or has the wrong
    // type. Remarks may be up to 120 chars, and at least one outbound is required.
    if (fd < 0 || profile.getString("remarks").length() > 120 ||
        profile.getJSONArray("outbounds").length() == 0) throw new JSONException("invalid profile");
    // Require dns and routing rules to be present.
    profile.getJSONObject("dns"); profile.getJSONObject("routing").getJSONArray("rules");
    JSONObject limited = new JSONObject();
    for (String key : ALLOWED) if (profile.has(key)) limited.put(key, profile.get(key));
    // Reparsing the string gives independent objects, so the edits below leave the caller's
    // profile unchanged.
    JSONObject prepared = new JSONObject(limited.toString());
    JSONArray outbounds = prepared.getJSONArray("outbounds");
    for (int i = 0; i < outbounds.length(); i++) {
      AmneziaProfile.validate(outbounds.getJSONObject(i));
      String tag = outbounds.getJSONObject(i).optString("tag");
      // The two tags are reserved because entries with them are added below.
      if (tag.equals(DNS) || tag.equals(TUN)) throw new JSONException("tag collision");
    }
    prepared.put("log", new JSONObject().put("loglevel", "none"));
    prepared.put("env", new JSONObject().put("xray.tun.fd", String.valueOf(fd)));
    if (assets != null) {
      // A relative path such as "assets" is rejected; only absolute paths are accepted.
      if (!new File(assets).isAbsolute()) throw new JSONException("invalid assets directory");
      prepared.getJSONObject("env").put("xray.location.asset", assets);
    }
    prepared.put("inbounds", new JSONArray().put(new JSONObject()
        .put("tag", TUN).put("protocol", "tun").put("port", 0)
        .put("settings", new JSONObject().put("name", "vatan0").put("mtu", 1280))
        .put("sniffing", new JSONObject().put("enabled", true).put("routeOnly", true)
            .put("destOverride", new JSONArray(Arrays.asList("http", "tls", "quic"))))));
    // Appended after the validation loop, so it skips both validate and the tag-collision check.
    outbounds.put(new JSONObject().put("tag", DNS).put("protocol", "dns").put("settings", new JSONObject()));
    // The DNS rule goes first and the profile's own rules follow. For example, two original rules
    // become three, with DNS at index 0.
    JSONArray rules = new JSONArray().put(new JSONObject()
        .put("type", "field")
        .put("inboundTag", new JSONArray().put(TUN)).put("port", "53")
        .put("network", "tcp,udp").put("outboundTag", DNS));
    JSONArray old = prepared.getJSONObject("routing").getJSONArray("rules");
    for (int i = 0; i < old.length(); i++) rules.put(old.get(i));
    prepared.getJSONObject("routing").put("rules", rules);
    return prepared;
  }
}
