/*
 * Holds one public static map from two-letter uppercase codes to IPv4 address strings, filled once
 * when the class loads. The map is a plain mutable HashMap, so any code can read or change it.
 */
package app.servers;

import java.util.HashMap;
import java.util.Map;

public final class ServerAddresses {
    // country code to server address
    public static final Map<String, String> countryIps = new HashMap<String, String>() {{
        // Double-brace initialization: an anonymous HashMap subclass whose instance initializer
        // runs these puts, and a repeated key would overwrite the earlier entry.
        put("DE","203.0.113.1");
        put("NO","203.0.113.2");
        put("BE","203.0.113.3");
        put("FI","203.0.113.4");
        put("SV","203.0.113.5");
        put("CH","203.0.113.6");
        put("CL","203.0.113.7");
        put("IT","203.0.113.8");
        put("MX","203.0.113.9");
        put("CO","203.0.113.10");
        put("FR","203.0.113.11");
        put("ES","203.0.113.12");
        put("BR","203.0.113.13");
        put("AR","203.0.113.14");
        put("PE","203.0.113.15");
        put("GB","203.0.113.16");
        put("IE","203.0.113.17");
        put("DA","203.0.113.18");
        put("RO","203.0.113.19");
        put("EC","203.0.113.20");
        put("NL","203.0.113.21");
    }};
}
