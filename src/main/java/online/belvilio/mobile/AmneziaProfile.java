/*
 * Checks an outbound JSON object that declares the amneziawg protocol against a strict shape,
 * throwing JSONException at the first deviation and returning quietly for any other protocol.
 * validate walks settings, the single peer and the amnezia block in turn. Each level first passes
 * through object, which rejects unknown keys and missing required ones, so later get calls on
 * required keys cannot fail because a key is absent. Stateless helpers check keys, integers,
 * numeric range strings, IP literals, CIDR addresses and host:port endpoints, and all of them fail
 * through invalid.
 */
package online.belvilio.mobile;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AmneziaProfile {
    /**
     * Single failure point, so every rejection carries the same message whichever check failed.
     */
    private static void invalid() throws JSONException {
        throw new JSONException("invalid AmneziaWG profile");
    }

    /**
     * Duplicate names collapse and order is lost, so loops over the result run in hash-set order.
     */
    private static Set<String> names(String csv) { return new HashSet<>(Arrays.asList(csv.split(","))); }

    /**
     * Fails on null, on any key outside the allowed list and on any absent required key; in every
     * call here the required list is a subset of the allowed one.
     */
    private static void object(JSONObject value, String allowed, String required) throws JSONException {
        if (value == null) invalid();
        Set<String> allow = names(allowed);
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) if (!allow.contains(keys.next())) invalid();
        for (String key : names(required)) if (!value.has(key)) invalid();
    }

    // Accepts only canonical base64 of 32 bytes that are not all zero.
    private static void key32(Object value) throws JSONException {
        // The pattern forces 43 base64 characters plus one '=', which decodes to 32 bytes;
        // re-encoding and comparing rejects strings whose last character carries nonzero spare
        // bits, since two such spellings decode to the same bytes.
        if (!(value instanceof String) || !((String) value).matches("[A-Za-z0-9+/]{43}=")) invalid();
        try {
            byte[] key = Base64.getDecoder().decode((String) value);
            boolean nonZero = false;
            for (byte b : key) nonZero |= b != 0;
            if (key.length != 32 || !nonZero || !Base64.getEncoder().encodeToString(key).equals(value)) invalid();
        } catch (IllegalArgumentException e) { invalid(); }
    }

    private static long integer(Object value, long min, long max) throws JSONException {
        // Only Integer or Long pass, so a double such as 1400.0 or a numeric string is rejected
        // even when it is in bounds.
        if (!(value instanceof Integer) && !(value instanceof Long)) invalid();
        long number = ((Number) value).longValue();
        if (number < min || number > max) invalid();
        return number;
    }

    private static void range(Object value, long max) throws JSONException {
        // Accepts "N" or "N-M" with no leading zeros and at most ten digits per number, so
        // Long.parseLong cannot overflow; "5-3" matches the pattern but fails below because start
        // exceeds end.
        if (!(value instanceof String) || !((String) value).matches("(0|[1-9][0-9]{0,9})(-(0|[1-9][0-9]{0,9}))?")) invalid();
        String[] parts = ((String) value).split("-");
        long start = Long.parseLong(parts[0]);
        // With a single number only that number is compared with max.
        if (start > max || parts.length == 2 && (Long.parseLong(parts[1]) > max || start > Long.parseLong(parts[1]))) invalid();
    }

    // Returns 4 or 6 for a literal IPv4 or IPv6 address, 0 otherwise.
    private static int ip(String value) {
        if (value.matches("[0-9]+(\\.[0-9]+){3}")) {
            for (String part : value.split("\\.")) {
                if (part.length() > 3 || part.length() > 1 && part.charAt(0) == '0' || Integer.parseInt(part) > 255) return 0;
            }
            return 4;
        }
        // Only hex digits and colons reach InetAddress, so a dotted form such as one ending in an
        // IPv4 quad returns 0 here, and the string is always parsed as an IPv6 literal.
        if (value.contains(":") && value.matches("[0-9a-fA-F:]+")) {
            try { return InetAddress.getByName(value).getAddress().length == 16 ? 6 : 0; } catch (Exception ignored) { return 0; }
        }
        return 0;
    }

    private static void address(String value) throws JSONException {
        String[] parts = value.split("/", -1);
        if (parts.length != 2 || ip(parts[0]) == 0 || !parts[1].matches("[0-9]{1,3}")) invalid();
        integer(Integer.parseInt(parts[1]), 1, ip(parts[0]) == 4 ? 32 : 128);
    }

    private static void endpoint(String value) throws JSONException {
        // Overlong input is rejected before the regex runs.
        if (value.length() > 260) invalid();
        Matcher matcher = Pattern
                .compile("^(?:\\[([0-9a-fA-F:]+)\\]|([A-Za-z0-9][A-Za-z0-9.-]*)):([0-9]{1,5})$")
                .matcher(value);
        // The host is either a bracketed literal that must parse as IPv6, or a name that starts
        // with a letter or digit; an unbracketed IPv6 address fails because the name form allows
        // no colons.
        if (!matcher.matches()
                || matcher.group(1) != null && ip(matcher.group(1)) != 6) invalid();
        // Port 0 and ports above 65535 are rejected.
        integer(Integer.parseInt(matcher.group(3)), 1, 65535);
    }

    static void validate(JSONObject outbound) throws JSONException {
        // Outbounds of other protocols pass unchecked.
        if (!"amneziawg".equals(outbound.optString("protocol"))) return;
        object(outbound, "tag,protocol,settings", "tag,protocol,settings");
        JSONObject settings = outbound.getJSONObject("settings");
        object(settings, "secretKey,address,peers,mtu,noKernelTun,remoteDNS,amnezia",
                "secretKey,address,peers,mtu,noKernelTun,amnezia");
        key32(settings.get("secretKey"));
        // Only the boolean true itself passes; the string "true" does not.
        if (!Boolean.TRUE.equals(settings.get("noKernelTun"))) invalid();
        integer(settings.get("mtu"), 1280, 1500);
        JSONArray addresses = settings.getJSONArray("address");
        if (addresses.length() < 1 || addresses.length() > 2) invalid();
        for (int i = 0; i < addresses.length(); i++) address(addresses.getString(i));
        if (settings.has("remoteDNS")) {
            JSONArray dns = settings.getJSONArray("remoteDNS");
            if (dns.length() < 1 || dns.length() > 4) invalid();
            // DNS entries must be bare IP literals, with no prefix length.
            for (int i = 0; i < dns.length(); i++) if (ip(dns.getString(i)) == 0) invalid();
        }
        JSONArray peers = settings.getJSONArray("peers");
        if (peers.length() != 1) invalid();
        JSONObject peer = peers.getJSONObject(0);
        object(peer, "publicKey,preSharedKey,endpoint,allowedIPs,keepAlive",
                "publicKey,preSharedKey,endpoint,allowedIPs,keepAlive");
        key32(peer.get("publicKey")); key32(peer.get("preSharedKey"));
        endpoint(peer.getString("endpoint"));
        integer(peer.get("keepAlive"), 0, 65535);
        JSONArray routes = peer.getJSONArray("allowedIPs");
        Set<String> routeSet = new HashSet<>();
        if (routes.length() < 1 || routes.length() > 2) invalid();
        for (int i = 0; i < routes.length(); i++) {
            String route = routes.getString(i);
            if (!route.equals("0.0.0.0/0") && !route.equals("::/0") || !routeSet.add(route)) invalid();
        }
        JSONObject amnezia = settings.getJSONObject("amnezia");
        object(amnezia, "jc,jmin,jmax,s1,s2,s3,s4,h1,h2,h3,h4,i1,i2,i3,i4,i5,"
                + "headerProtectionKey,contentPaddingAddition,rekeyAfterTime,rekeyTimeout,rejectAfterTime,"
                + "keepaliveTimeout,maxHandshakeAttempts,randomTrailers", "jc,jmin,jmax,s1,s2,s3,s4,h1,h2,h3,h4");
        integer(amnezia.get("jc"), 0, 32);
        for (String key : names("jmin,jmax")) integer(amnezia.get(key), 0, 1280);
        for (String key : names("s1,s2,s3,s4")) integer(amnezia.get(key), 0, 512);
        // Both values already passed integer above, so getLong reads them exactly.
        if (amnezia.getLong("jmin") > amnezia.getLong("jmax")) invalid();
        Map<String, Long> maxima = new HashMap<>();
        for (String key : names("h1,h2,h3,h4")) maxima.put(key, 4294967295L);
        maxima.put("contentPaddingAddition", 512L);
        maxima.put("rekeyAfterTime", 86400L);
        maxima.put("rekeyTimeout", 600L); maxima.put("rejectAfterTime", 86400L);
        maxima.put("keepaliveTimeout", 600L); maxima.put("maxHandshakeAttempts", 1000L);
        // These optional fields are range strings, not numbers: h1 "100-200" passes against
        // 4294967295, while a JSON number for h1 fails because it is not a String.
        for (String key : maxima.keySet()) if (amnezia.has(key)) range(amnezia.get(key), maxima.get(key));
        if (amnezia.has("headerProtectionKey")) {
            key32(amnezia.get("headerProtectionKey"));
            // With a header protection key, each of s1..s4 must be at least 12.
            for (String key : names("s1,s2,s3,s4")) if (amnezia.getLong(key) < 12) invalid();
        }
        if (amnezia.has("randomTrailers") && !(amnezia.get("randomTrailers") instanceof Boolean)) invalid();
        for (String key : names("i1,i2,i3,i4,i5")) {
            if (!amnezia.has(key)) continue;
            Object value = amnezia.get(key);
            // (?s) lets the dot cross newlines, so a control character anywhere in the string is
            // found, not just one on the first line.
            if (!(value instanceof String) || ((String) value).length() > 2048
                    || ((String) value).matches("(?s).*[\\x00-\\x1f\\x7f].*")) invalid();
        }
    }
}
