// Stand-in for the app's backend (device/config, account, catalog, recommender, playback and image services, which
// can't be had). An HTTPS server on localhost that answers the request classes of user/, app/api/ and app/content/
// from the state in Store and the catalog in stubs/backend/catalog.json. Started in-process by tests and the start
// command (BackendServer.start()), or standalone (main). Port: system property backend.port (default 8443).
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class BackendServer {

    public static final String STORE_PASSWORD = "changeit";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final Pattern DEVICE_ID = Pattern.compile("DeviceId=([^,\\s]+)");

    private static BackendServer running;

    public final Store store;
    public final int port;
    private final HttpsServer server;

    /** A request's view: method, path below the service prefix, query, body, caller. */
    static final class Call {
        String method;
        String path;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        String body;
        String base;
        String deviceId;
        String token;
        Store.Account account;

        String q(String k) {
            final List<String> v = query.get(k);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> qList(String k) {
            final List<String> out = new ArrayList<>();
            for (String v : query.getOrDefault(k, List.of())) {
                for (String s : v.split(",")) {
                    if (!s.isEmpty()) {
                        out.add(s);
                    }
                }
            }
            return out;
        }

        JsonObject json() {
            if (body == null || body.isBlank()) {
                return new JsonObject();
            }
            final JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }

    /** A reply: status plus a JSON value (Map/List/JsonElement), raw bytes, or nothing. */
    static final class Reply {
        final int status;
        final Object json;
        final byte[] raw;
        final String type;

        Reply(int status, Object json, byte[] raw, String type) {
            this.status = status;
            this.json = json;
            this.raw = raw;
            this.type = type;
        }

        static Reply ok(Object json) {
            return new Reply(200, json, null, "application/json; charset=UTF-8");
        }

        @SuppressWarnings("unchecked")
        Reply withExtra(String key, Object value) {
            ((Map<String, Object>) json).put(key, value);
            return this;
        }

        static Reply error(int status, Object code, String message) {
            final Map<String, Object> m = new LinkedHashMap<>();
            m.put("errorCode", code);
            m.put("message", message);
            return new Reply(status, m, null, "application/json; charset=UTF-8");
        }
    }

    BackendServer(Store store, int port) throws Exception {
        this.store = store;
        this.server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        this.server.createContext("/", this::handle);
        this.server.setExecutor(Executors.newFixedThreadPool(8));
        this.server.start();
        this.port = server.getAddress().getPort();
    }

    // ------------------------------------------------------------------------------------------ start / stop

    /** JVM-wide mark (a system property) of the running server, seen from every class loader (Robolectric sandboxes). */
    static final String RUNNING_KEY = "standin.backend.running";

    /**
     * Starts once per JVM on the port of system property backend.port (default 8443) and returns the server.
     * Returns null when a copy loaded by another class loader (another Robolectric sandbox) is already serving
     * the port: talk to that one over HTTP (e.g. /web/activate?code=&email= activates a code).
     */
    public static synchronized BackendServer start() throws Exception {
        if (running == null) {
            if (System.getProperties().get(RUNNING_KEY) != null) {
                return null;
            }
            running = new BackendServer(new Store(Store.defaultCatalog()), Integer.getInteger("backend.port", 8443));
            System.getProperties().put(RUNNING_KEY, running.server);
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            ((java.util.concurrent.ExecutorService) running.server.getExecutor()).shutdownNow();
            System.getProperties().remove(RUNNING_KEY);
            running = null;
        }
    }

    public static synchronized BackendServer get() {
        return running;
    }

    public static void main(String[] args) throws Exception {
        final BackendServer s = start();
        System.out.println("backend stand-in on https://localhost:" + s.port + "/ (catalog " + Store.defaultCatalog() + ")");
    }

    /** Test hook: an activation code shown on the device becomes active, signed in as that email. */
    public boolean activateCode(String code, String email) {
        return store.activate(code, email);
    }

    // ------------------------------------------------------------------------------------------ TLS

    static File keyStoreFile() {
        return new File(System.getProperty("backend.keystore", "target/backend-keystore.p12"));
    }

    static File trustStoreFile() {
        return new File(System.getProperty("backend.truststore", "target/backend-truststore.p12"));
    }

    /** Makes the server key store and a trust store holding its certificate, with keytool, when absent. */
    public static synchronized void ensureKeyStores() throws IOException, InterruptedException {
        final File ks = keyStoreFile();
        final File ts = trustStoreFile();
        if (ks.getAbsoluteFile().getParentFile() != null) {
            ks.getAbsoluteFile().getParentFile().mkdirs();
        }
        if (!ks.exists()) {
            keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            ts.delete();
        }
        if (!ts.exists()) {
            final File cer = new File(ks.getPath() + ".cer");
            keytool("-exportcert", "-alias", "backend", "-keystore", ks.getPath(), "-storepass", STORE_PASSWORD, "-file", cer.getPath());
            keytool("-importcert", "-noprompt", "-alias", "backend", "-file", cer.getPath(), "-storetype", "PKCS12",
                    "-keystore", ts.getPath(), "-storepass", STORE_PASSWORD);
        }
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        final List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(List.of(args));
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    private static SSLContext serverContext() throws Exception {
        ensureKeyStores();
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile())) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        final SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /**
     * For in-process use: makes HttpsURLConnection (what Volley's stack uses) trust this server's certificate,
     * as -Djavax.net.ssl.trustStore=target/backend-truststore.p12 would.
     */
    public static void trustInProcess() throws Exception {
        ensureKeyStores();
        final KeyStore ts = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStoreFile())) {
            ts.load(in, STORE_PASSWORD.toCharArray());
        }
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        final SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        SSLContext.setDefault(ctx);
    }

    // ------------------------------------------------------------------------------------------ plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            final Call c = new Call();
            c.method = ex.getRequestMethod().toUpperCase(Locale.US);
            c.path = ex.getRequestURI().getRawPath();
            final String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    final int eq = pair.indexOf('=');
                    final String k = dec(eq < 0 ? pair : pair.substring(0, eq));
                    c.query.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : dec(pair.substring(eq + 1)));
                }
            }
            c.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final String host = ex.getRequestHeaders().getFirst("Host");
            c.base = "https://" + (host != null ? host : "localhost:" + port);
            final String auth = ex.getRequestHeaders().getFirst("AuthTokenAuthorization");
            if (auth != null) {
                final Matcher m = DEVICE_ID.matcher(auth);
                c.deviceId = m.find() ? m.group(1) : null;
            }
            c.token = ex.getRequestHeaders().getFirst("SessionTokenAuthorization");
            synchronized (store) {
                c.account = store.bySession(c.token);
                reply = route(c);
            }
        } catch (RuntimeException e) {
            reply = Reply.error(400, 400, "bad request: " + e);
        }
        if (Boolean.getBoolean("backend.log")) {
            System.out.println("backend: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        }
        final byte[] data = reply.raw != null ? reply.raw : reply.json == null ? new byte[0] : GSON.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        if (reply.type != null) {
            ex.getResponseHeaders().set("Content-Type", reply.type);
        }
        // catalog items and recommendations stay fresh for ten minutes (the app keeps their max age from this); the rest is per user
        ex.getResponseHeaders().set("Cache-Control", (ex.getRequestURI().getRawPath().startsWith("/catalog/content") || ex.getRequestURI().getRawPath().startsWith("/reco/")) && reply.status == 200 ? "max-age=600" : "no-cache");
        ex.sendResponseHeaders(reply.status, reply.status == 204 ? -1 : data.length);
        if (reply.status != 204) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        ex.close();
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private Reply route(Call c) {
        final String p = c.path;
        if (p.startsWith("/img/")) {
            return image(p);
        }
        if (p.startsWith("/catalog/")) {
            return catalog(c, p.substring("/catalog/".length()));
        }
        if (p.startsWith("/reco/")) {
            return recommender(c, p.substring("/reco/".length()));
        }
        if (p.startsWith("/feedback/")) {
            return feedback(c);
        }
        if (p.equals("/analytics/events")) {
            return analyticsEvent(c);
        }
        if (p.equals("/web/activate")) {
            // the affiliate's sign-in page of an activation code: ?code=&email= marks the code active
            if (c.q("email") == null) {
                return new Reply(200, null, ("<form method=get><input type=hidden name=code value='" + c.q("code")
                        + "'><input name=email><button>Activate</button></form>").getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
            }
            return store.activate(c.q("code"), c.q("email")) ? Reply.ok(map("code", c.q("code"), "registrationStatus", "Authenticated"))
                    : Reply.error(404, 404, "unknown code");
        }
        if (p.equals("/web/billing")) {
            // the billing web page (partner property billingWebUrl): the subscription of the session named by ?token=
            final Store.Account a = store.bySession(c.q("token"));
            if (a == null) {
                return Reply.error(401, 0, "no valid session");
            }
            return new Reply(200, null, ("<h1>" + a.email + "</h1><p>" + (a.subscribed ? "Subscribed" : "No subscription")
                    + "</p>").getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
        }
        final Matcher m = Pattern.compile("^/auth/v\\d+/(.*)$").matcher(p);
        if (m.matches()) {
            return auth(c, m.group(1));
        }
        return Reply.error(404, 404, "no such endpoint " + p);
    }

    static String now(long ms) {
        final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static Map<String, Object> map(Object... kv) {
        final Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static boolean removing(Call c, String sub) {
        return c.method.equals("DELETE") || sub.matches(".*(release|remove|delete|return).*");
    }

    // ------------------------------------------------------------------------------------------ auth service

    private Reply auth(Call c, String p) {
        final String[] seg = p.split("/");
        switch (seg[0]) {
            case "device":
                return deviceSetup(c);
            case "configuration":
                return configuration(c, p.endsWith("session"));
            case "token":
                return token(c);
            case "store":
                return seg.length > 1 && seg[1].equals("provider") ? provider(c) : storeUser(c, p.substring("store/user".length()));
            case "activation":
                return activation(c, seg.length > 1 ? seg[1] : null);
            case "affiliates":
                return affiliates(c, seg.length > 1 ? seg[1] : null);
            case "cookies":
                return cookies(c, p);
            case "connect":
                return connect(c, seg.length > 2 ? seg[2] : "login");
            case "debug":
                return debugDelete(c);
            default:
                break;
        }
        // everything below needs a signed-in caller
        if (c.account == null) {
            return Reply.error(401, 0, "no valid session");
        }
        final String sub = p.indexOf('/', p.indexOf('/') + 1) < 0 ? "" : p.substring(p.indexOf('/', p.indexOf('/') + 1) + 1);
        if (p.startsWith("user/info")) {
            return Reply.ok(userInfo(c, c.account));
        }
        if (p.startsWith("user/account")) {
            return userAccount(c);
        }
        if (p.startsWith("user/profiles/icons")) {
            return profileIcons(c);
        }
        if (p.startsWith("user/profiles")) {
            return profiles(c, sub);
        }
        if (p.startsWith("user/access")) {
            return Reply.ok(userAccess(c.account));
        }
        if (p.startsWith("user/wishlist")) {
            return wishList(c, sub);
        }
        if (p.startsWith("user/history")) {
            return history(c, sub);
        }
        if (p.startsWith("user/favorites")) {
            return favorites(c, sub);
        }
        if (p.startsWith("user/recommendations")) {
            return userRecommendations(c);
        }
        if (p.startsWith("playback")) {
            return playback(c, seg.length > 1 ? seg[1] : "");
        }
        if (p.startsWith("downloads")) {
            return downloads(c, seg.length > 1 ? seg[1] : "");
        }
        if (p.startsWith("messages")) {
            return messages(c, seg.length > 1 ? seg[1] : null);
        }
        if (p.startsWith("bridge")) {
            final String t = "bt-" + UUID.randomUUID();
            store.bridgeTokens.put(t, c.account.id);
            return Reply.ok(map("bridgeToken", t, "mobileUrlSettings", c.base + "/web/{language}/settings", "preferredLanguage", "en"));
        }
        if (p.startsWith("parental/controls")) {
            return parentalControls(c);
        }
        if (p.startsWith("parental/pin")) {
            return parentalPin(c, p.endsWith("sendReminder"));
        }
        return Reply.error(404, 404, "no such endpoint " + p);
    }

    private Reply deviceSetup(Call c) {
        final String id = "dev-" + UUID.randomUUID();
        store.devices.put(id, now(System.currentTimeMillis()));
        return Reply.ok(map("generatedDeviceId", id, "serverUTCDateTime", now(System.currentTimeMillis())));
    }

    private Reply configuration(Call c, boolean session) {
        if (session && c.account == null) {
            return Reply.error(401, 0, "no valid session");
        }
        final JsonObject cat = store.catalog;
        final List<Object> langs = new ArrayList<>();
        for (JsonElement e : cat.getAsJsonArray("languages")) {
            langs.add(e);
        }
        final String auth = c.base + "/auth/";
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("starzPlayApiEndpoint", auth);
        m.put("starzMetadataEndpoint", c.base + "/catalog/");
        m.put("starzMetadataService", cat.get("partner").getAsString());
        m.put("catalogPartnerUrl", c.base + "/catalog/");
        m.put("catalogPartner", cat.get("partner").getAsString());
        m.put("catalogCountry", store.country);
        m.put("isPurchaseAllowed", true);
        m.put("supportedAffiliateTypes", List.of("AdobePass", "CloudPass"));
        m.put("recommenderUrl", c.base + "/reco");
        m.put("personalizationUrl", c.base + "/reco");
        m.put("spoolUpUrl", c.base + "/reco");
        m.put("starzImagedataEndpoint", c.base + "/img");
        m.put("starzHeadshotImageUrlTemplate", c.base + "/img/headshot/{artistId}/dimension/300x300");
        m.put("localization", map("availableLanguages", langs, "languagesFriendlyNames", langs));
        m.put("starzFaqUrl", c.base + "/catalog/pages/faq");
        m.put("starzPrivacyPolicyUrl", c.base + "/catalog/pages/privacy");
        m.put("starzTermsOfUseUrl", c.base + "/catalog/pages/terms");
        m.put("starzForgotPasswordUrl", c.base + "/web/forgot");
        m.put("starzResetPasswordUrlLocalized", c.base + "/web/reset?lang={language}");
        m.put("feedbackUrl", c.base + "/feedback/{partnerName}");
        m.put("isGDPRenforced", false);
        m.put("isCCPAEnabled", false);
        // a title can be removed from continue watching (the quick view's remove button)
        m.put("continueWatchingDeleteButton", true);
        // a decision is asked for until the caller (account, else device) has stored one
        final boolean decided = c.account != null ? !c.account.cookies.isEmpty()
                : c.deviceId != null && !store.deviceCookies.getOrDefault(c.deviceId, Map.of()).isEmpty();
        m.put("cookies", map("acceptanceRequired", !decided,
                "acceptanceLocalizationUrl", auth + "v1/cookies/text/{locale}",
                "acceptedLocalizationUrl", auth + "v1/cookies/decision/{locale}"));
        m.put("customProperties", map("videoSupportedLanguages", "[\"en\",\"es\"]"));
        m.put("metricsGlobalConfig", map("starzAnalytics_serviceUrl", c.base + "/analytics/events"));
        return Reply.ok(m);
    }

    private Reply token(Call c) {
        if (c.method.equals("DELETE")) {
            store.signOut(c.deviceId, c.token);
            return Reply.ok(map());
        }
        final String token = store.issueToken(c.deviceId, c.token);
        if (token == null) {
            // a device that no account signed in on gets no session (AllowAuthNOnly): the app goes on signed out
            return Reply.ok(map("playSessionToken", "", "accountStatus", 0, "EntitledMDSProducts", List.of(),
                    "residencyCountry", store.country));
        }
        final Store.Account a = store.accounts.get(store.sessions.get(token));
        return Reply.ok(map("playSessionToken", token, "accountStatus", a.resumesAt > 0 ? 37 : a.receiptOnly ? 999 : a.subscribed ? 1 : 2,
                "EntitledMDSProducts", a.subscribed ? List.of("starzplay") : List.of(), "residencyCountry", store.country));
    }

    private Reply storeUser(Call c, String sub) {
        final JsonObject b = c.json();
        final String email = Store.str(b, "emailAddress");
        final String password = Store.str(b, "password");
        if (sub.startsWith("/CheckEmailExists/")) {
            return Reply.ok(map("emailExists", store.byEmail(dec(sub.substring("/CheckEmailExists/".length()))) != null));
        }
        if (sub.startsWith("/accountDetails")) {
            return c.account == null ? Reply.error(401, 0, "no valid session") : Reply.ok(account(c, c.account));
        }
        if (sub.startsWith("/Login")) {
            final Store.Account a = store.byEmail(email);
            if (a == null) {
                return Reply.error(404, 1410, "no account for " + email);
            }
            if (password == null || !password.equals(a.password)) {
                return Reply.error(401, 1409, "wrong password");
            }
            if (c.deviceId != null) {
                store.deviceAccounts.put(c.deviceId, a.id);
            }
            return Reply.ok(account(c, a));
        }
        if (sub.startsWith("/ChangeLogin")) {
            if (c.account == null) {
                return Reply.error(401, 0, "no valid session");
            }
            final Store.Account other = store.byEmail(email);
            if (other != null && other != c.account) {
                return Reply.error(409, 409, "email in use");
            }
            if (email != null) {
                c.account.email = email;
            }
            if (password != null) {
                c.account.password = password;
            }
            return Reply.ok(account(c, c.account));
        }
        if (sub.startsWith("/password/forgot")) {
            final Store.Account a = store.byEmail(email);
            if (a == null) {
                return Reply.error(404, 404, "no account for " + email);
            }
            store.passwordReminders.add(a.email + " " + Store.str(b, "resetPasswordUrl"));
            // the app counts only a 204 as sent
            return new Reply(204, null, null, null);
        }
        if (sub.startsWith("/Restore") || sub.startsWith("/Renew")) {
            // a store receipt: Renew records it on the caller's account, Restore finds the account it was recorded on
            final String[] r = receipt(b);
            if (r == null) {
                return Reply.error(404, 404, "no purchase found for this receipt");
            }
            if (sub.startsWith("/Renew")) {
                if (c.account == null) {
                    return Reply.error(401, 0, "no valid session");
                }
                store.receipts.putIfAbsent(r[1], c.account.id);
                if (!c.account.id.equals(store.receipts.get(r[1]))) {
                    return Reply.error(409, 409, "receipt belongs to another account");
                }
                c.account.subscribed = true;
                return Reply.ok(account(c, c.account));
            }
            final Store.Account owner = store.accounts.get(store.receipts.get(r[1]));
            return owner == null ? Reply.error(404, 404, "no purchase found for this receipt") : Reply.ok(account(c, owner));
        }
        if (!sub.isEmpty() && !sub.equals("/")) {
            return Reply.error(404, 404, "no such endpoint");
        }
        final Store.Account existing = store.byEmail(email);
        if (c.method.equals("PUT")) {
            if (existing == null) {
                return Reply.error(404, 404, "no account for " + email);
            }
            if (password == null || !password.equals(existing.password)) {
                return Reply.error(401, 401, "wrong password");
            }
            if (Store.str(b, "name") != null) {
                existing.name = Store.str(b, "name");
            }
            return Reply.ok(account(c, existing));
        }
        if (email == null || password == null || !email.contains("@")) {
            return Reply.error(400, 400, "email and password are required");
        }
        if (existing != null) {
            return Reply.error(409, 409, "account exists");
        }
        final String[] paid = b.has("receipt") && b.get("receipt").isJsonObject() ? receipt(b.getAsJsonObject("receipt")) : null;
        if (paid != null && store.receipts.containsKey(paid[1])) {
            return Reply.error(409, 409, "receipt belongs to another account");
        }
        final Store.Account a = store.createAccount(email, password, Store.str(b, "name"), paid != null);
        if (paid != null) {
            store.receipts.put(paid[1], a.id);
        }
        if (b.has("userSettings")) {
            for (JsonElement e : b.getAsJsonArray("userSettings")) {
                final JsonObject s = e.getAsJsonObject();
                a.preferences.put(Store.str(s, "name"), Store.bool(s, "enabled"));
            }
        }
        if (c.deviceId != null) {
            store.deviceAccounts.put(c.deviceId, a.id);
        }
        return Reply.ok(account(c, a));
    }

    /** {plan id, purchase token} of a store receipt ({receiptType, receiptRaw}) for a plan of the SKU list, else null. */
    private String[] receipt(JsonObject b) {
        final String raw = Store.str(b, "receiptRaw");
        if (raw == null) {
            return null;
        }
        final JsonObject r;
        try {
            r = com.google.gson.JsonParser.parseString(raw).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        final String plan = Store.str(r, "subscriptionId");
        final String token = Store.str(r, "purchaseToken");
        for (JsonElement e : store.catalog.getAsJsonArray("offers")) {
            if (token != null && !token.isEmpty() && Store.str(e.getAsJsonObject(), "id").equals(plan)) {
                return new String[] {plan, token};
            }
        }
        return null;
    }

    private Reply provider(Call c) {
        // store/provider/{store key}/{package}: the plans sold through that store (key "google" for GooglePlay offers)
        final String[] seg = c.path.split("/");
        final String key = seg.length > 5 ? seg[5].toLowerCase(Locale.US) : "";
        final List<Object> out = new ArrayList<>();
        int i = 0;
        for (JsonElement e : store.catalog.getAsJsonArray("offers")) {
            final JsonObject o = e.getAsJsonObject();
            if (key.isEmpty() || !Store.str(o, "provider").toLowerCase(Locale.US).startsWith(key)) {
                continue;
            }
            out.add(map("id", Store.str(o, "id"), "provider", key, "termDuration", "Yearly".equals(Store.str(o, "subscriptionTerm")) ? 365 : 30, "subscriptionTerm", Store.str(o, "subscriptionTerm"),
                    "index", i++, "planTitle", Store.str(o, "planTitle"), "price", Store.str(o, "price"), "currency", Store.str(o, "currency"),
                    "storeDisplayName", Store.str(o, "provider"), "showInSelector", true, "showInSettings", true,
                    "isDefault", Store.bool(o, "isDefault"), "defaultInSelector", Store.bool(o, "isDefault"),
                    "disabled", false, "type", "Subscription"));
        }
        return Reply.ok(out);
    }

    private Reply activation(Call c, String code) {
        if (code == null) {
            final Store.Activation a = store.newActivation(c.deviceId);
            return Reply.ok(activationJson(c, a));
        }
        final Store.Activation a = store.activations.get(code);
        if (a == null) {
            return Reply.error(404, 404, "unknown code");
        }
        if (c.q("affiliateId") != null) {
            if (c.q("redirectUrl") == null && "Authenticated".equals(a.status) && c.q("affiliateId").equals(a.affiliateId)) {
                // the final step after the provider signed the code in: the device is registered to the account
                a.status = "Registered";
            }
            a.affiliateId = c.q("affiliateId");
        }
        final JsonObject b = c.json();
        if (Store.str(b, "userId") != null) {
            // guest sign-in on the code's device: user id and password come in the POST body
            final Store.Account acct = store.byEmail(Store.str(b, "userId"));
            if (acct == null || !acct.password.equals(Store.str(b, "password"))) {
                // the app reads a 500 naming invalid credentials as a wrong user name or password
                return Reply.error(500, 1409, "Credentials not valid");
            }
            acct.type = "Guest";
            store.activate(code, acct.email);
        }
        return Reply.ok(activationJson(c, a));
    }

    private Map<String, Object> activationJson(Call c, Store.Activation a) {
        String type = a.affiliateId == null ? null : "Affiliate";
        for (JsonElement e : store.catalog.getAsJsonArray("affiliates")) {
            // a provider with its own guest accounts ("Basic") signs in with a user name and password in the app
            if (type != null && a.affiliateId.equals(Store.str(e.getAsJsonObject(), "id")) && Store.str(e.getAsJsonObject(), "registrationType") != null) {
                type = Store.str(e.getAsJsonObject(), "registrationType");
            }
        }
        return map("code", a.code, "redirectUrl", c.base + "/web/activate?code=" + a.code, "registrationStatus", a.status,
                "registrationType", type, "registrationAffiliateId", a.affiliateId);
    }

    private Reply affiliates(Call c, String kind) {
        final List<Object> out = new ArrayList<>();
        int i = 0;
        for (JsonElement e : store.catalog.getAsJsonArray("affiliates")) {
            final JsonObject o = e.getAsJsonObject();
            final String id = Store.str(o, "id");
            if (kind != null) {
                out.add(map("name", id, "description", Store.str(o, "displayName"), "logo", c.base + "/img/affiliates/" + id + "/dimension/320x120",
                        "loginUrl", c.base + "/web/affiliate-login/" + id));
            } else {
                out.add(affiliate(c, o, i++));
            }
        }
        return Reply.ok(out);
    }

    private Map<String, Object> affiliate(Call c, JsonObject o, int order) {
        final String id = Store.str(o, "id");
        return map("id", id, "sortIndex", order, "displayName", Store.str(o, "displayName"), "reportingName", Store.str(o, "reportingName"),
                "imageUrl", c.base + "/img/affiliates/" + id + "/dimension/320x120", "isPrimary", Store.bool(o, "isPrimary"), "isHidden", false);
    }

    private Reply cookies(Call c, String p) {
        final Map<String, Boolean> choices = c.account != null ? c.account.cookies
                : store.deviceCookies.computeIfAbsent(c.deviceId == null ? "anonymous" : c.deviceId, k -> new LinkedHashMap<>());
        final boolean write = c.body != null && !c.body.isBlank();
        if (write) {
            final JsonObject b = c.json();
            for (String cat : new String[] {"essential", "performance", "advertising"}) {
                if (b.has(cat)) {
                    choices.put(cat, Store.bool(b.getAsJsonObject(cat), "accepted"));
                }
            }
            return Reply.ok(map());
        }
        if (p.contains("/decision/") && choices.isEmpty()) {
            return new Reply(204, null, null, null);
        }
        final Map<String, Object> out = new LinkedHashMap<>();
        for (String cat : new String[] {"essential", "performance", "advertising"}) {
            out.put(cat, map("accepted", cat.equals("essential") || choices.getOrDefault(cat, Boolean.TRUE), "acceptanceTextVersion", 1,
                    "title", Character.toUpperCase(cat.charAt(0)) + cat.substring(1) + " cookies",
                    "text", "Cookies used for " + cat + " purposes."));
        }
        return Reply.ok(out);
    }

    private Reply connect(Call c, String action) {
        final JsonObject b = c.json();
        if (action.startsWith("unlink")) {
            if (c.account == null) {
                return Reply.error(401, 0, "no valid session");
            }
            return Reply.ok(map());
        }
        final Store.Account a = store.byEmail(Store.str(b, "emailAddress"));
        if (a == null || !a.password.equals(Store.str(b, "password"))) {
            return Reply.error(401, 1409, "cannot link these credentials");
        }
        if (c.deviceId != null) {
            store.deviceAccounts.put(c.deviceId, a.id);
        }
        return Reply.ok(account(c, a));
    }

    private Reply debugDelete(Call c) {
        final Store.Account a = store.byEmail(c.q("user") != null ? c.q("user") : c.q("email"));
        if (a == null) {
            return Reply.error(404, 404, "no such user");
        }
        store.accounts.remove(a.id);
        store.sessions.values().removeIf(a.id::equals);
        store.deviceAccounts.values().removeIf(a.id::equals);
        return Reply.ok(map());
    }

    // ------------------------------------------------------------------------------------------ user

    Map<String, Object> account(Call c, Store.Account a) {
        final List<Object> prefs = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : a.preferences.entrySet()) {
            prefs.add(map("name", e.getKey(), "enabled", e.getValue()));
        }
        final Map<String, Object> m = map("userID", a.id, "id", a.id, "emailAddress", a.email, "name", a.name, "fullName", a.fullName,
                "isAccountRegistered", true, "preferences", prefs,
                "subscriptionType", a.subscribed ? "google" : null, "storeProductId", a.subscribed ? "sku.monthly" : null,
                "isInDunningPeriod", false, "preferredLocale", "en",
                "profile", a.activeProfile() == null ? null : profile(c, a, a.activeProfile()),
                "subscriptionInfo", !a.subscribed ? null : map("purchasedThrough", "GooglePlay", "subscriptionName", "Monthly",
                        "subscriptionTerm", "Monthly", "subscriptionExpiration", now(a.renewsAt),
                        "price", "8.99", "currency", "USD"));
        // an active store receipt: subscriptionInfo is the account's current subscription
        if (a.subscribed) {
            m.put("receiptVerifierStatus", 999);
        }
        // a paused plan: its receipt status is 37, the plan is the previous one, with the date it resumes
        if (a.subscribed && a.resumesAt > 0) {
            m.put("receiptVerifierStatus", 37);
            m.put("previousSubscriptionInfo", map("purchasedThrough", "GooglePlay", "subscriptionName", "Monthly", "subscriptionTerm", "Monthly"));
            m.put("previousStoreProductId", m.remove("storeProductId"));
            m.put("previousSubscriptionType", "google");
            m.put("resumeSubscriptionDate", now(a.resumesAt));
        }
        return m;
    }

    private Map<String, Object> userInfo(Call c, Store.Account a) {
        final Map<String, Object> m = new LinkedHashMap<>();
        if (a.affiliateId != null) {
            for (JsonElement e : store.catalog.getAsJsonArray("affiliates")) {
                if (a.affiliateId.equals(Store.str(e.getAsJsonObject(), "id"))) {
                    m.put("affiliateDetails", affiliate(c, e.getAsJsonObject(), 0));
                }
            }
        }
        final Store.Profile p = a.activeProfile();
        m.put("hasParentalControlPIN", a.pin != null);
        m.put("hasParentalControlsSet", p != null && p.parental.containsValue(Boolean.FALSE));
        m.put("userAccount", account(c, a));
        final boolean entitled = a.subscribed || "Affiliate".equals(a.type);
        m.put("preauthorizedServices", List.of(map("id", "starzplay", "authorized", entitled)));
        m.put("productsAvailable", List.of("starzplay"));
        m.put("productsAllowedToPlay", entitled ? List.of("starzplay") : List.of());
        m.put("userSubscriptionType", entitled ? a.type : "NA");
        m.put("subscriptionExpiration", entitled ? now(a.renewsAt) : null);
        m.put("closedCaptionLanguage", "en");
        return m;
    }

    private Map<String, Object> userAccess(Store.Account a) {
        final boolean entitled = a.subscribed || "Affiliate".equals(a.type);
        return map("userID", a.id, "accessLevel", entitled ? "Full" : "Free", "playbackAllowed", entitled,
                "downloadAllowed", entitled, "products", entitled ? List.of("starzplay") : List.of());
    }

    private Reply userAccount(Call c) {
        final JsonObject b = c.json();
        if (b.size() > 0) {
            if (Store.str(b, "name") != null) {
                c.account.name = Store.str(b, "name");
            }
            if (Store.str(b, "fullName") != null) {
                c.account.fullName = Store.str(b, "fullName");
            }
            final String email = Store.str(b, "emailAddress");
            if (email != null && !email.equalsIgnoreCase(c.account.email)) {
                if (store.byEmail(email) != null) {
                    return Reply.error(409, 409, "email in use");
                }
                c.account.email = email;
            }
            if (b.has("preferences")) {
                for (JsonElement e : b.getAsJsonArray("preferences")) {
                    c.account.preferences.put(Store.str(e.getAsJsonObject(), "name"), Store.bool(e.getAsJsonObject(), "enabled"));
                }
            }
        }
        return Reply.ok(account(c, c.account));
    }

    private Map<String, Object> profile(Call c, Store.Account a, Store.Profile p) {
        return map("id", p.id, "isAdmin", p.admin, "name", p.name, "iconUrl", c.base + p.iconUrl, "iconUrlFiltered", c.base + p.iconUrl,
                "parentalControls", parental(a, p));
    }

    private Map<String, Object> parental(Store.Account a, Store.Profile p) {
        final List<Object> list = new ArrayList<>();
        for (JsonElement e : store.catalog.getAsJsonArray("parentalRatings")) {
            final String rating = Store.str(e.getAsJsonObject(), "rating");
            list.add(map("rating", rating, "type", Store.str(e.getAsJsonObject(), "type"), "enabled", p.parental.getOrDefault(rating, Boolean.TRUE)));
        }
        return map("parentalControls", list, "hasParentalControlPIN", a.pin != null, "hasParentalControlsSet", p.parental.containsValue(Boolean.FALSE));
    }

    private Reply profileIcons(Call c) {
        final List<Object> out = new ArrayList<>();
        for (JsonElement e : store.catalog.getAsJsonArray("profileIcons")) {
            out.add(map("id", e.getAsString(), "name", e.getAsString(), "iconUrl", c.base + store.iconUrl(e.getAsString()),
                    "iconUrlFiltered", c.base + store.iconUrl(e.getAsString())));
        }
        return Reply.ok(out);
    }

    private Reply profiles(Call c, String sub) {
        final Store.Account a = c.account;
        if (!sub.isEmpty()) {
            final String[] s = sub.split("/");
            final Store.Profile p = a.profile(s[0]);
            if (p == null) {
                return Reply.error(404, 404, "no such profile");
            }
            if (s.length > 1 && s[1].equals("select")) {
                a.activeProfileId = p.id;
                return Reply.ok(profile(c, c.account, p));
            }
            if (p.admin) {
                return Reply.error(403, 403, "the main profile cannot be deleted");
            }
            a.profiles.remove(p);
            if (p.id.equals(a.activeProfileId)) {
                a.activeProfileId = a.profiles.get(0).id;
            }
            return Reply.ok(map());
        }
        final JsonObject b = c.json();
        if (b.size() == 0) {
            final List<Object> out = new ArrayList<>();
            for (Store.Profile p : a.profiles) {
                out.add(profile(c, c.account, p));
            }
            return Reply.ok(out);
        }
        final String name = Store.str(b, "name");
        if (name == null || name.isBlank()) {
            return Reply.error(400, 400, "a profile needs a name");
        }
        String icon = Store.str(b, "iconUrl");
        if (icon != null && icon.startsWith(c.base)) {
            icon = icon.substring(c.base.length());
        }
        if (b.has("iconImage") && b.get("iconImage").isJsonObject()) {
            icon = "/img/profiles/" + UUID.randomUUID() + "/dimension/256x256";
            final String data = Store.str(b.getAsJsonObject("iconImage"), "imageDataBase64");
            if (data != null) {
                store.uploadedImages.put(icon, java.util.Base64.getMimeDecoder().decode(data));
            }
        }
        final String id = Store.str(b, "id");
        for (Store.Profile other : a.profiles) {
            if (other.name.equalsIgnoreCase(name) && !other.id.equals(id)) {
                return Reply.error(400, 400, "profile name in use");
            }
        }
        if (id != null) {
            final Store.Profile p = a.profile(id);
            if (p == null) {
                return Reply.error(404, 404, "no such profile");
            }
            p.name = name;
            if (icon != null) {
                p.iconUrl = icon;
            }
            return Reply.ok(profile(c, c.account, p));
        }
        final int max = Integer.parseInt(store.catalog.getAsJsonObject("properties").get("maxProfiles").getAsString());
        if (a.profiles.size() >= max) {
            return Reply.error(417, 417, "profile limit reached");
        }
        final Store.Profile p = new Store.Profile("p" + store.newId(), name, icon != null ? icon : a.profiles.get(0).iconUrl, false);
        a.profiles.add(p);
        return Reply.ok(profile(c, c.account, p));
    }

    private static List<String> ids(JsonObject b) {
        final List<String> out = new ArrayList<>();
        if (b.has("Ids")) {
            for (JsonElement e : b.getAsJsonArray("Ids")) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    private Reply wishList(Call c, String sub) {
        final Store.Profile p = c.account.activeProfile();
        final List<String> bodyIds = ids(c.json());
        if (!bodyIds.isEmpty()) {
            p.wishList.keySet().removeAll(bodyIds);
        } else if (!sub.isEmpty()) {
            if (!store.items.containsKey(sub)) {
                return Reply.error(404, 404, "no such content");
            }
            if (c.method.equals("DELETE")) {
                p.wishList.remove(sub);
            } else {
                p.wishList.put(sub, System.currentTimeMillis());
            }
            return Reply.ok(map());
        } else if (c.method.equals("DELETE")) {
            p.wishList.clear();
        }
        final List<Object> out = new ArrayList<>();
        int i = 0;
        for (Map.Entry<String, Long> e : p.wishList.entrySet()) {
            out.add(map("contentId", e.getKey(), "order", ++i, "lastModified", now(e.getValue())));
        }
        return Reply.ok(out);
    }

    private Reply history(Call c, String sub) {
        final Store.Profile p = c.account.activeProfile();
        final List<String> bodyIds = ids(c.json());
        if (!bodyIds.isEmpty()) {
            p.history.values().removeIf(h -> bodyIds.contains(h.contentId) || bodyIds.contains(h.topId));
            return Reply.ok(List.of());
        }
        if (c.method.equals("DELETE")) {
            p.history.clear();
            return Reply.ok(List.of());
        }
        final String top = c.q("topContentId");
        final String content = c.q("contentId");
        final boolean inProgressOnly = "true".equalsIgnoreCase(c.q("miv"));
        final List<Store.Progress> list = new ArrayList<>(p.history.values());
        list.sort((x, y) -> Long.compare(y.lastViewed, x.lastViewed));
        final List<Object> out = new ArrayList<>();
        final Set<String> seenTops = new HashSet<>();
        for (Store.Progress h : list) {
            if (top != null && !top.equals(h.topId)) {
                continue;
            }
            if (content != null && !content.equals(h.contentId)) {
                continue;
            }
            final JsonObject item = store.items.get(h.contentId);
            final long runtime = item != null && item.has("runtime") ? item.get("runtime").getAsLong() : 0;
            final boolean finished = runtime > 0 && h.positionSeconds >= runtime - 60;
            if (inProgressOnly && (finished || top == null && content == null && !seenTops.add(h.topId))) {
                continue;
            }
            out.add(map("contentId", h.contentId, "topContentId", h.topId.equals(h.contentId) ? null : h.topId,
                    "progressResumePointSeconds", h.positionSeconds, "progressLastViewed", now(h.lastViewed),
                    "lastModified", now(h.lastViewed), "completed", finished));
        }
        return Reply.ok(out);
    }

    private Reply favorites(Call c, String sub) {
        final Store.Profile p = c.account.activeProfile();
        final List<String> bodyIds = ids(c.json());
        if (!bodyIds.isEmpty()) {
            p.favorites.keySet().removeAll(bodyIds);
        } else if (!sub.isEmpty()) {
            final JsonObject artist = store.artists.get(sub);
            if (artist == null) {
                return Reply.error(404, 404, "no such artist");
            }
            if (c.method.equals("DELETE")) {
                p.favorites.remove(sub);
            } else {
                p.favorites.put(sub, Store.str(artist, "fullName"));
            }
        } else if (c.method.equals("DELETE")) {
            p.favorites.clear();
        }
        final List<Object> out = new ArrayList<>();
        for (Map.Entry<String, String> e : p.favorites.entrySet()) {
            out.add(map("ArtistId", e.getKey(), "ArtistName", e.getValue()));
        }
        return Reply.ok(out);
    }

    /** Seed = what the profile watched or listed; ranked by genre overlap then popularity. */
    private List<JsonObject> personalized(Store.Profile p) {
        final Set<String> seen = new HashSet<>();
        for (Store.Progress h : p.history.values()) {
            seen.add(h.topId);
        }
        final Map<String, JsonObject> ranked = new LinkedHashMap<>();
        final List<String> seeds = new ArrayList<>(seen);
        seeds.addAll(p.wishList.keySet());
        for (String seed : seeds) {
            for (JsonObject o : store.similar(seed, seen)) {
                ranked.putIfAbsent(Store.str(o, "contentId"), o);
            }
        }
        if (ranked.isEmpty()) {
            for (JsonObject o : store.similar(null, seen)) {
                ranked.put(Store.str(o, "contentId"), o);
            }
        }
        return new ArrayList<>(ranked.values());
    }

    private Reply userRecommendations(Call c) {
        final List<Object> out = new ArrayList<>();
        int i = 0;
        final List<JsonObject> list = personalized(c.account.activeProfile());
        for (JsonObject o : list) {
            out.add(map("contentId", Store.str(o, "contentId"), "order", ++i, "confidence", Math.round(1000.0 * (list.size() - i + 1) / list.size()) / 1000.0));
        }
        return Reply.ok(out);
    }

    // ------------------------------------------------------------------------------------------ playback, downloads

    private boolean entitled(Store.Account a, JsonObject item) {
        return Store.bool(item, "free") || a.subscribed || "Affiliate".equals(a.type);
    }

    private Reply pinCheck(Store.Account a, JsonObject item, String pin) {
        final Store.Profile p = a.activeProfile();
        final String rating = Store.str(item, "ratingCode");
        if (p != null && rating != null && Boolean.FALSE.equals(p.parental.get(rating))) {
            if (pin == null) {
                return Reply.error(403, 1501, "parental control PIN required");
            }
            if (!pin.equals(a.pin)) {
                return Reply.error(403, 1500, "wrong parental control PIN");
            }
        }
        return null;
    }

    private Reply playback(Call c, String action) {
        final JsonObject b = c.json();
        final Store.Account a = c.account;
        if (action.isEmpty()) {
            // PIN check: ?contentId=&pin=
            final JsonObject item = store.items.get(c.q("contentId"));
            if (item == null) {
                return Reply.error(404, 404, "no such content");
            }
            final Reply denied = pinCheck(a, item, c.q("pin"));
            return denied != null ? denied : Reply.ok(map("contentId", Store.str(item, "contentId")));
        }
        final String contentId = Store.str(b, "contentId");
        final JsonObject item = store.items.get(contentId);
        if (item == null) {
            return Reply.error(404, 404, "no such content " + contentId);
        }
        if (action.equals("update") || action.equals("stop")) {
            final Store.PlaySession s = store.playSessions.get(Store.str(b, "playbackSessionId"));
            if (s == null || !s.accountId.equals(a.id)) {
                return Reply.error(404, 404, "no such play session");
            }
            final long pos = b.has("mediaResumePointSeconds") ? b.get("mediaResumePointSeconds").getAsLong() : 0;
            final String top = item.has("topContentId") ? Store.str(item, "topContentId") : contentId;
            final Store.Progress h = a.activeProfile().history.computeIfAbsent(contentId, k -> new Store.Progress(contentId, top));
            h.positionSeconds = pos;
            h.lastViewed = System.currentTimeMillis();
            s.updates++;
            if (action.equals("stop")) {
                s.stopped = true;
            }
            return Reply.ok(map("playbackSessionId", s.id, "contentId", contentId, "mediaResumePointSeconds", pos));
        }
        if (!entitled(a, item)) {
            return Reply.error(403, 1600, "not entitled to play this content");
        }
        final Reply denied = pinCheck(a, item, Store.str(b, "parentalControlPin"));
        if (denied != null) {
            return denied;
        }
        final boolean offline = action.equals("offline");
        if (offline) {
            if (!Store.bool(item, "downloadable")) {
                return Reply.error(403, 1601, "content is not downloadable");
            }
            final Reply full = downloadLimit(a, List.of(contentId));
            if (full != null) {
                return full;
            }
            a.downloads.put(contentId, c.deviceId);
        }
        final Store.PlaySession s = new Store.PlaySession("ps-" + UUID.randomUUID(), a.id, contentId, offline);
        store.playSessions.put(s.id, s);
        final Store.Progress h = a.activeProfile().history.get(contentId);
        final Map<String, Object> m = map("playbackSessionId", s.id, "contentId", contentId,
                // a download fetches the protected offline stream, playback the clear one
                "mediaUrl", c.base + "/catalog/media/" + (offline ? "offline/" : "") + contentId + "/manifest.mpd",
                "mediaLicenseToken", s.id, "mediaDrmEndpoint", c.base + (offline ? "/catalog/media/offline/" + contentId + "/license" : "/catalog/media/license"),
                "keepAliveSeconds", 60, "mediaResumePointSeconds", h == null ? 0 : h.positionSeconds,
                "isGuestPlayback", "Guest".equals(a.type));
        if (offline) {
            m.put("downloadExpirationDate", now(System.currentTimeMillis() + a.downloadValiditySeconds * 1000L));
            m.put("downloadValidityOfflineSeconds", a.downloadValiditySeconds);
            m.put("downloadExpirationAfterPlayStartSeconds", 2L * 86_400L);
        }
        return Reply.ok(m);
    }

    private Reply downloadLimit(Store.Account a, List<String> adding) {
        final int max = Integer.parseInt(store.catalog.getAsJsonObject("properties").get("maxDownloadsPerAccount").getAsString());
        final Set<String> after = new HashSet<>(a.downloads.keySet());
        after.addAll(adding);
        if (after.size() > max) {
            // the refusal names the account's devices holding downloads, so one can be picked to free
            final Map<String, Integer> perDevice = new LinkedHashMap<>();
            for (String device : a.downloads.values()) {
                perDevice.merge(device, 1, Integer::sum);
            }
            final List<Object> devices = new ArrayList<>();
            perDevice.forEach((device, count) -> devices.add(map("deviceId", device, "deviceName", device, "downloadCount", count)));
            return Reply.error(403, "maxAccountDownloadsExceeded",
                    "download limit " + max + " reached").withExtra("downloadCount", a.downloads.size())
                    .withExtra("deviceCount", perDevice.size())
                    .withExtra("downloadRestriction", map("errorCode", "maxAccountDownloadsExceeded", "downloadCount", a.downloads.size(),
                            "deviceCount", perDevice.size(), "devices", devices));
        }
        return null;
    }

    private Reply downloads(Call c, String sub) {
        final Store.Account a = c.account;
        final JsonObject b = c.json();
        final List<String> requested = new ArrayList<>();
        if (b.has("contentIds")) {
            for (JsonElement e : b.getAsJsonArray("contentIds")) {
                requested.add(e.getAsString());
            }
        }
        final boolean all = requested.contains("all");
        if (sub.startsWith("feasibility")) {
            // the app posts here the contents it drops from this device (a delete, a failed download, entries of
            // the device's list it no longer holds), or from the device it names (one picked to free over the
            // download limit): their records on that device are released
            final String device = Store.str(b, "deviceId") != null ? Store.str(b, "deviceId") : c.deviceId;
            a.downloads.entrySet().removeIf(e -> (all || requested.contains(e.getKey())) && e.getValue().equals(device));
        } else if (removing(c, sub)) {
            if (all) {
                a.downloads.values().removeIf(d -> Store.str(b, "deviceId") == null || Store.str(b, "deviceId").equals(d));
            } else {
                a.downloads.keySet().removeAll(requested);
            }
        } else if (!requested.isEmpty()) {
            final List<String> feasible = new ArrayList<>();
            for (String id : all ? new ArrayList<>(a.downloads.keySet()) : requested) {
                final JsonObject item = store.items.get(id);
                if (item != null && Store.bool(item, "downloadable") && entitled(a, item)) {
                    feasible.add(id);
                }
            }
            final Reply full = downloadLimit(a, feasible);
            if (full != null) {
                return full;
            }
            return Reply.ok(map("downloads", feasible));
        }
        // the list is the calling device's downloads
        final List<String> mine = new ArrayList<>();
        a.downloads.forEach((id, device) -> {
            if (device.equals(c.deviceId)) {
                mine.add(id);
            }
        });
        return Reply.ok(map("downloads", mine));
    }

    // ------------------------------------------------------------------------------------------ messages, parental, feedback

    private Reply messages(Call c, String id) {
        final Store.Account a = c.account;
        if (id != null) {
            for (Store.Message m : a.messages) {
                if (m.id.equals(id)) {
                    m.deleted = !"true".equalsIgnoreCase(c.q("unDelete")) && !c.method.equals("GET") || c.method.equals("DELETE");
                    m.status = "true".equalsIgnoreCase(c.q("reset")) ? "New" : "Read";
                }
            }
        }
        final int max = c.q("maxMessages") == null ? Integer.MAX_VALUE : Integer.parseInt(c.q("maxMessages"));
        final List<Object> out = new ArrayList<>();
        for (Store.Message m : a.messages) {
            if (!m.deleted && out.size() < max) {
                out.add(map("id", m.id, "status", m.status, "persist", false, "sentTime", now(m.sentTime), "from", "system",
                        "message", map("type", m.type, "messageProperties", List.of(map("key", "title", "value", m.text)), "innerText", m.text)));
            }
        }
        return Reply.ok(out);
    }

    private Reply parentalControls(Call c) {
        final Store.Account a = c.account;
        final String body = c.body == null ? "" : c.body.trim();
        if (body.startsWith("[")) {
            for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
                final JsonObject o = e.getAsJsonObject();
                final Store.Profile p = a.profile(Store.str(o, "id"));
                if (p == null) {
                    return Reply.error(404, 404, "no such profile");
                }
                JsonElement list = o.get("parentalControls");
                if (list != null && list.isJsonObject()) {
                    list = list.getAsJsonObject().get("parentalControls");
                }
                if (list != null && list.isJsonArray()) {
                    for (JsonElement r : list.getAsJsonArray()) {
                        p.parental.put(Store.str(r.getAsJsonObject(), "rating"), Store.bool(r.getAsJsonObject(), "enabled"));
                    }
                }
            }
        }
        final List<Object> out = new ArrayList<>();
        for (Store.Profile p : a.profiles) {
            out.add(map("id", p.id, "name", p.name, "parentalControls", parental(a, p)));
        }
        return Reply.ok(out);
    }

    private Reply parentalPin(Call c, boolean reminder) {
        final Store.Account a = c.account;
        if (reminder) {
            store.passwordReminders.add("pin:" + a.email);
            return Reply.ok(map());
        }
        final JsonObject b = c.json();
        final String current = Store.str(b, "parentalControlPin");
        final String next = Store.str(b, "parentalControlNewPin");
        if (next != null) {
            if (a.pin != null && !a.pin.equals(current) && current != null) {
                return Reply.error(401, 1506, "wrong parental control PIN");
            }
            if (!next.matches("\\d{4}")) {
                return Reply.error(400, 400, "a PIN has four digits");
            }
            a.pin = next;
        }
        return Reply.ok(map("ParentalControlPin", a.pin));
    }

    private Reply feedback(Call c) {
        final JsonObject b = c.json();
        if (Store.str(b, "comment") == null && Store.str(b, "emailAddress") == null) {
            return Reply.error(400, 400, "empty feedback");
        }
        store.feedback.add(b);
        return Reply.ok(map("received", store.feedback.size()));
    }

    /** The app's own analytics service (configuration's starzAnalytics_serviceUrl): one event a POST, its JSON in Base64. */
    private Reply analyticsEvent(Call c) {
        final JsonObject event = JsonParser.parseString(new String(java.util.Base64.getDecoder().decode(c.body.trim()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        if (Store.str(event, "eventType") == null) {
            return Reply.error(400, 400, "no eventType");
        }
        store.analyticsEvents.add(event);
        return Reply.ok(map("received", store.analyticsEvents.size()));
    }

    // ------------------------------------------------------------------------------------------ media (stream) service

    static final int MEDIA_SECONDS = 30, SEGMENT_SECONDS = 2;

    /**
     * A title's stream: a small static DASH manifest (one video, two audio languages, two subtitle languages) with
     * short segments, its WebVTT subtitles and the licence call of a play session's token; audio/video segments are
     * known by name but carry no encoded media. Each request is noted in the store's mediaLog ("contentId/file").
     */
    private Reply media(Call c, String p) {
        final String[] seg = p.split("/");
        if (seg[0].equals("license")) {
            final Store.PlaySession s = store.playSessions.get(c.q("token"));
            store.mediaLog.add("license/" + (s == null ? "?" : s.contentId));
            // In this stub the licence reply is the key-request body sent back unchanged, unlike a
            // Widevine licence server, which answers a key request with a licence message of its
            // own.
            return s == null || s.stopped ? Reply.error(403, 403, "no live play session for this token")
                    : new Reply(200, null, (c.body == null ? "" : c.body).getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        }
        final JsonObject item = store.items.get(seg[0]);
        if (item == null || seg.length < 2) {
            return Reply.error(404, 404, "no such media " + p);
        }
        store.mediaLog.add(p);
        final String file = p.substring(seg[0].length() + 1);
        if (file.equals("manifest.mpd")) {
            final StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                    .append("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\"")
                    .append(" minBufferTime=\"PT2S\" mediaPresentationDuration=\"PT").append(MEDIA_SECONDS).append("S\">\n<Period id=\"0\" start=\"PT0S\">\n");
            x.append("<AdaptationSet id=\"1\" contentType=\"video\" mimeType=\"video/mp4\">\n")
                    .append(" <Representation id=\"v1\" codecs=\"avc1.42c01e\" bandwidth=\"400000\" width=\"640\" height=\"360\" frameRate=\"25\">\n")
                    .append(template("v1")).append(" </Representation>\n</AdaptationSet>\n");
            int id = 2;
            for (String lang : new String[] {"en", "es"}) {
                x.append("<AdaptationSet id=\"").append(id++).append("\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"").append(lang).append("\">\n")
                        .append(" <Representation id=\"a-").append(lang).append("\" codecs=\"mp4a.40.2\" bandwidth=\"64000\" audioSamplingRate=\"48000\">\n")
                        .append("  <AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"2\"/>\n")
                        .append(template("a-" + lang)).append(" </Representation>\n</AdaptationSet>\n");
            }
            for (String lang : new String[] {"en", "es"}) {
                x.append("<AdaptationSet id=\"").append(id++).append("\" contentType=\"text\" mimeType=\"text/vtt\" lang=\"").append(lang).append("\">\n")
                        .append(" <Role schemeIdUri=\"urn:mpeg:dash:role:2011\" value=\"subtitle\"/>\n")
                        .append(" <Representation id=\"t-").append(lang).append("\" bandwidth=\"256\"><BaseURL>t-").append(lang)
                        .append(".vtt</BaseURL></Representation>\n</AdaptationSet>\n");
            }
            x.append("</Period>\n</MPD>\n");
            return new Reply(200, null, x.toString().getBytes(StandardCharsets.UTF_8), "application/dash+xml");
        }
        if (file.endsWith(".vtt")) {
            final StringBuilder v = new StringBuilder("WEBVTT\n\n");
            for (int t = 0; t < MEDIA_SECONDS; t += 10) {
                v.append(String.format(Locale.US, "00:00:%02d.000 --> 00:00:%02d.000\n%s %s\n\n", t, t + 5,
                        Store.str(item, "title"), file.substring(2, 4)));
            }
            return new Reply(200, null, v.toString().getBytes(StandardCharsets.UTF_8), "text/vtt");
        }
        final Matcher m = Pattern.compile("^([^/]+)/(init\\.mp4|seg-(\\d+)\\.m4s)$").matcher(file);
        if (!m.matches() || (m.group(3) != null && Integer.parseInt(m.group(3)) > MEDIA_SECONDS / SEGMENT_SECONDS)) {
            return Reply.error(404, 404, "no such segment " + p);
        }
        // the stand-in carries no encoded media: a player that asks for audio/video samples learns so plainly
        return Reply.error(404, 404, "no encoded media for " + p + " in the stand-in");
    }

    private static String template(String rep) {
        return "  <SegmentTemplate timescale=\"1000\" duration=\"" + SEGMENT_SECONDS * 1000 + "\" startNumber=\"1\" initialization=\""
                + rep + "/init.mp4\" media=\"" + rep + "/seg-$Number$.m4s\"/>\n";
    }

    // ------------------------------------------------------------------------------------------ catalog service

    private Reply catalog(Call c, String p) {
        final String lang = c.q("lang");
        switch (p.split("/")[0]) {
            case "properties": {
                final List<Object> props = new ArrayList<>();
                for (Map.Entry<String, JsonElement> e : store.catalog.getAsJsonObject("properties").entrySet()) {
                    props.add(map("name", e.getKey(), "value", e.getValue().getAsString()));
                }
                props.add(map("name", "language", "value", lang == null ? "en" : lang));
                // the FAQ data the app's FAQ screen loads (FaqRequest reads the partner property)
                props.add(map("name", "StarzFaqUrl", "value", c.base + "/catalog/pages/faq"));
                return Reply.ok(map("partnerPropertyArray", map("partnerProperties", props)));
            }
            case "categories": {
                final List<Object> cats = new ArrayList<>();
                for (JsonElement e : store.catalog.getAsJsonArray("categories")) {
                    cats.add(e);
                }
                return Reply.ok(map("playCategoryArray", map("playCategories", cats)));
            }
            case "genres": {
                final List<Object> genres = new ArrayList<>();
                for (String g : store.genres()) {
                    genres.add(map("description", g));
                }
                return Reply.ok(map("genreArray", map("genres", genres)));
            }
            case "content":
                return contents(c);
            case "blocks":
                return blocks(c);
            case "artists":
                return artists(c);
            case "pages":
                return page(p.substring(p.indexOf('/') + 1));
            case "media":
                return p.startsWith("media/offline/") ? offlineMedia(c, p.substring("media/offline/".length() - 1)) : media(c, p.substring(p.indexOf('/') + 1));
            default:
                return Reply.error(404, 404, "no such catalog endpoint " + p);
        }
    }

    /** Widevine's system id, in the manifest's protection entry and its pssh box. */
    static final String WIDEVINE = "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";

    /**
     * A content's stream: a small DASH manifest (two video qualities, one audio track, two segments of 2 s each,
     * Widevine-protected), its segments (bytes made from the path) and its licence (the key-request bytes signed
     * back with the content id, for a play session of that content).
     */
    private Reply offlineMedia(Call c, String p) {
        final String[] part = p.split("/", 3);
        final JsonObject item = part.length < 3 ? null : store.items.get(part[1]);
        if (item == null) {
            return Reply.error(404, 404, "no such media " + p);
        }
        if (part[2].equals("manifest.mpd")) {
            final java.nio.ByteBuffer pssh = java.nio.ByteBuffer.allocate(32 + part[1].length());
            final UUID id = UUID.fromString(WIDEVINE);
            // The pssh data in this stub is the content id's ASCII bytes, unlike Widevine's own
            // pssh boxes, whose data field holds a Widevine header message.
            pssh.putInt(32 + part[1].length()).put("pssh".getBytes(StandardCharsets.US_ASCII)).putInt(0)
                    .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                    .putInt(part[1].length()).put(part[1].getBytes(StandardCharsets.US_ASCII));
            final String protection = "<ContentProtection schemeIdUri=\"urn:uuid:" + WIDEVINE + "\"><cenc:pssh>"
                    + java.util.Base64.getEncoder().encodeToString(pssh.array()) + "</cenc:pssh></ContentProtection>";
            final String mpd = "<?xml version=\"1.0\"?>\n"
                    + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\""
                    + " mediaPresentationDuration=\"PT4S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n"
                    + "<Period id=\"0\" start=\"PT0S\">\n"
                    + "<AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">" + protection
                    + "<SegmentTemplate timescale=\"1\" duration=\"2\" startNumber=\"1\" media=\"$RepresentationID$/$Number$.m4s\"/>"
                    + "<Representation id=\"v1\" codecs=\"avc1.64001f\" bandwidth=\"1000000\" width=\"640\" height=\"360\"/>"
                    + "<Representation id=\"v2\" codecs=\"avc1.64001f\" bandwidth=\"4000000\" width=\"1280\" height=\"720\"/>"
                    + "</AdaptationSet>\n"
                    + "<AdaptationSet id=\"1\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"en\" segmentAlignment=\"true\">" + protection
                    + "<SegmentTemplate timescale=\"1\" duration=\"2\" startNumber=\"1\" media=\"$RepresentationID$/$Number$.m4s\"/>"
                    + "<Representation id=\"a1\" codecs=\"mp4a.40.2\" bandwidth=\"128000\" audioSamplingRate=\"48000\"/>"
                    + "</AdaptationSet>\n</Period>\n</MPD>\n";
            return new Reply(200, null, mpd.getBytes(StandardCharsets.UTF_8), "application/dash+xml");
        }
        if (part[2].equals("license")) {
            final Store.PlaySession session = store.playSessions.get(c.q("token"));
            if (session == null || !session.contentId.equals(part[1])) {
                return Reply.error(403, 403, "no play session of this content for the licence");
            }
            // The licence here is plain text naming the content and its mode, unlike a Widevine
            // licence, which is a signed message that a CDM loads.
            return new Reply(200, null, ("license:" + part[1] + ":" + (session.offline ? "offline" : "streaming")).getBytes(StandardCharsets.UTF_8),
                    "application/octet-stream");
        }
        if (part[2].matches("(v1|v2|a1)/[12]\\.m4s")) {
            final byte[] data = new byte[part[2].startsWith("a") ? 4096 : part[2].startsWith("v1") ? 16384 : 65536];
            // Segments in this stub are random bytes seeded by the path's hash, so a path always
            // returns the same bytes, unlike real fMP4 segments, which a decoder can parse.
            new java.util.Random(p.hashCode()).nextBytes(data);
            return new Reply(200, null, data, "video/iso.segment");
        }
        return Reply.error(404, 404, "no such media " + p);
    }

    private Reply page(String name) {
        if (name.equals("faq")) {
            final List<Object> out = new ArrayList<>();
            int i = 0;
            for (JsonElement e : store.catalog.getAsJsonArray("faq")) {
                final JsonObject section = e.getAsJsonObject();
                final List<Object> questions = new ArrayList<>();
                int q = 0;
                for (JsonElement qe : section.getAsJsonArray("questions")) {
                    questions.add(map("questionId", "q" + (i + 1) + "-" + (q + 1), "question", Store.str(qe.getAsJsonObject(), "question"),
                            "answer", Store.str(qe.getAsJsonObject(), "answer"), "order", ++q,
                            "category", map("_id", "faq-" + (i + 1), "position", i + 1, "__v", 0, "name", Store.str(section, "name"))));
                }
                out.add(map("_id", "faq-" + (++i), "__v", 0, "name", Store.str(section, "name"), "position", i, "questions", questions));
            }
            return Reply.ok(out);
        }
        final String text = Store.str(store.catalog.getAsJsonObject("legal"), name);
        return text == null ? Reply.error(404, 404, "no such page") : new Reply(200, null, text.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
    }

    private Object category(String key) {
        for (JsonElement e : store.catalog.getAsJsonArray("categories")) {
            if (key.equalsIgnoreCase(Store.str(e.getAsJsonObject(), "key"))) {
                return e;
            }
        }
        return null;
    }

    /** One content item in the shape CatalogContent.parseField reads; deep adds children, bonus and previews. */
    Map<String, Object> item(String id, boolean deep) {
        final JsonObject o = store.items.get(id);
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("contentId", id);
        m.put("contentType", Store.str(o, "contentType"));
        for (String k : new String[] {"title", "logLine", "releaseYear", "maxReleaseYear", "runtime", "firstEpisodeRuntime", "ratingCode",
                "ratingSystem", "ratingRank", "popularity", "seasonNumber", "episodeNumber", "episodeCount", "seriesName", "topContentId",
                "free", "hd", "original", "downloadable", "comingSoon", "creditTimeIn"}) {
            if (o.has(k)) {
                m.put(k, o.get(k));
            }
        }
        if (store.nextEpisode(id) != null) {
            // the episode that rolls on after this one
            m.put("nextContentId", store.nextEpisode(id));
        }
        if ("Season".equals(Store.str(o, "contentType")) && o.has("seasonNumber")) {
            // a season's place among its series' seasons
            m.put("order", o.get("seasonNumber"));
        }
        if (o.has("parent") && !o.has("topContentId")) {
            // an extra or a trailer belongs to the title it was made for
            m.put("topContentId", Store.str(o, "parent"));
        }
        if (o.has("title")) {
            m.put("properCaseTitle", o.get("title"));
            m.put("titleSort", Store.str(o, "title").replaceFirst("^(?i)the ", ""));
        }
        m.put("product", "starzplay");
        m.put("studio", "Norvefen Studios");
        m.put("studioId", 1);
        m.put("newContent", Store.hasValue(o, "categories", "new-this-month"));
        if (o.has("genres")) {
            final List<Object> g = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("genres")) {
                g.add(map("description", e.getAsString()));
            }
            m.put("genres", g);
        }
        if (o.has("categories")) {
            final List<Object> cats = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("categories")) {
                final Object cat = category(e.getAsString());
                if (cat != null) {
                    cats.add(cat);
                }
            }
            m.put("categories", cats);
        }
        if (o.has("credits")) {
            final List<Object> credits = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("credits")) {
                final JsonObject artist = store.artists.get(Store.str(e.getAsJsonObject(), "id"));
                // the role as the app keys it: C cast, D director, W writer
                final String role = Store.str(e.getAsJsonObject(), "role");
                final String key = role.equals("Director") ? "D" : role.equals("Writer") ? "W" : "C";
                credits.add(map("id", Store.str(artist, "id"), "fullName", Store.str(artist, "fullName"), "keyedRoles", List.of(map("key", key, "name", role))));
            }
            m.put("credits", credits);
        }
        if (deep) {
            final List<Object> kids = new ArrayList<>();
            for (String child : store.children.getOrDefault(id, List.of())) {
                kids.add(item(child, true));
            }
            if (!kids.isEmpty()) {
                m.put("childContent", kids);
            }
            final List<Object> bonus = new ArrayList<>();
            final List<Object> previews = new ArrayList<>();
            for (JsonObject x : store.items.values()) {
                if (id.equals(Store.str(x, "parent"))) {
                    ("Bonus".equals(Store.str(x, "contentType")) ? bonus : previews).add(item(Store.str(x, "contentId"), false));
                }
            }
            if (!bonus.isEmpty()) {
                m.put("bonusMaterials", bonus);
            }
            if (!previews.isEmpty()) {
                m.put("previews", previews);
            }
        }
        return m;
    }

    private static boolean typeMatches(JsonObject o, List<String> types) {
        final String t = Store.str(o, "contentType").replace(" ", "");
        for (String want : types) {
            final String w = want.replace(" ", "").replace("+", "");
            if (w.equalsIgnoreCase(t) || (w.equalsIgnoreCase("SeriesSeasoned") || w.equalsIgnoreCase("TvShow") || w.equalsIgnoreCase("Series"))
                    && t.equalsIgnoreCase("SerieswithSeason")) {
                return true;
            }
        }
        return false;
    }

    private Reply contents(Call c) {
        final List<String> wanted = c.qList("contentIds");
        final List<String> types = c.qList("contentTypes");
        final List<String> cats = c.qList("categoryKeys");
        final List<String> genres = c.query.getOrDefault("genreDescription", List.of());
        final String search = c.q("searchString");
        final List<JsonObject> found = new ArrayList<>();
        if (!wanted.isEmpty()) {
            for (String id : wanted) {
                if (store.items.containsKey(id)) {
                    found.add(store.items.get(id));
                }
            }
        } else {
            for (JsonObject o : store.items.values()) {
                if (types.isEmpty() ? !store.isTop(o) : !typeMatches(o, types)) {
                    continue;
                }
                boolean ok = true;
                for (String cat : cats) {
                    ok &= Store.hasValue(o, "categories", cat);
                }
                for (String g : genres) {
                    ok &= Store.hasValue(o, "genres", g);
                }
                if (search != null && !search.isBlank()) {
                    final String s = search.toLowerCase(Locale.US);
                    boolean hit = Store.str(o, "title").toLowerCase(Locale.US).contains(s);
                    if (o.has("credits")) {
                        for (JsonElement e : o.getAsJsonArray("credits")) {
                            hit |= Store.str(store.artists.get(Store.str(e.getAsJsonObject(), "id")), "fullName").toLowerCase(Locale.US).contains(s);
                        }
                    }
                    ok &= hit;
                }
                if (ok) {
                    found.add(o);
                }
            }
            found.sort(Store.order(c.q("orderby")));
        }
        final int top = c.q("top") == null ? Integer.MAX_VALUE : Integer.parseInt(c.q("top"));
        final List<Object> out = new ArrayList<>();
        for (JsonObject o : found) {
            if (out.size() < top) {
                out.add(item(Store.str(o, "contentId"), true));
            }
        }
        return Reply.ok(map("playContentArray", map("playContents", out)));
    }

    private List<String> blockContents(JsonObject b) {
        final List<String> ids = new ArrayList<>();
        if (b.has("contentIds")) {
            for (JsonElement e : b.getAsJsonArray("contentIds")) {
                ids.add(e.getAsString());
            }
            return ids;
        }
        final List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : store.items.values()) {
            if (store.isTop(o) && (!b.has("category") || Store.hasValue(o, "categories", Store.str(b, "category")))
                    && (!b.has("contentType") || Store.str(b, "contentType").equals(Store.str(o, "contentType")))) {
                list.add(o);
            }
        }
        list.sort(Store.order(Store.str(b, "orderBy")));
        for (JsonObject o : list) {
            ids.add(Store.str(o, "contentId"));
        }
        return ids;
    }

    private Map<String, Object> block(JsonObject b, int id, int order, boolean skeletal) {
        final String type = Store.str(b, "type");
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("blockType", type);
        m.put("order", order);
        if (b.has("contentId")) {
            m.put("contentId", Store.str(b, "contentId"));
        }
        if (b.has("title")) {
            m.put("title", Store.str(b, "title"));
        }
        if (b.has("deepLinkId")) {
            m.put("deepLinkId", Store.str(b, "deepLinkId"));
        }
        if (b.has("description")) {
            m.put("description", Store.str(b, "description"));
        }
        if (b.has("category")) {
            m.put("categoryKey", Store.str(b, "category"));
        }
        final boolean list = type.equals("SWIM_LANE") || type.equals("EDITORIAL_COLLECTION");
        if (list) {
            m.put("showViewAll", true);
            if (!skeletal) {
                m.put("contentIds", blockContents(b));
            }
        }
        return m;
    }

    private Reply blocks(Call c) {
        final String page = c.q("page");
        final String deepLink = c.q("deepLinkId");
        final boolean skeletal = "true".equalsIgnoreCase(c.q("skeletal"));
        final List<Object> out = new ArrayList<>();
        int pi = 0;
        for (JsonElement pe : store.catalog.getAsJsonArray("pages")) {
            pi++;
            final JsonObject pg = pe.getAsJsonObject();
            final JsonArray blocks = pg.getAsJsonArray("blocks");
            if (deepLink != null) {
                for (int i = 0; i < blocks.size(); i++) {
                    if (deepLink.equals(Store.str(blocks.get(i).getAsJsonObject(), "deepLinkId"))) {
                        out.add(block(blocks.get(i).getAsJsonObject(), pi * 100 + i + 1, 1, false));
                    }
                }
                continue;
            }
            if (page != null && !page.equalsIgnoreCase(Store.str(pg, "page"))) {
                continue;
            }
            final List<Object> nested = new ArrayList<>();
            for (int i = 0; i < blocks.size(); i++) {
                nested.add(block(blocks.get(i).getAsJsonObject(), pi * 100 + i + 1, i + 1, skeletal));
            }
            out.add(map("id", pi * 100, "blockType", "PAGE", "pageKey", Store.str(pg, "page"), "order", pi, "blocks", nested));
        }
        if (out.isEmpty()) {
            return Reply.error(404, 404, "no such page or collection");
        }
        return Reply.ok(map("blocks", out));
    }

    private Reply artists(Call c) {
        final List<Object> out = new ArrayList<>();
        for (String id : c.qList("artistId")) {
            final JsonObject a = store.artists.get(id);
            if (a == null) {
                continue;
            }
            final List<Object> contents = new ArrayList<>();
            for (JsonObject o : store.items.values()) {
                if (store.isTop(o) && o.has("credits")) {
                    for (JsonElement e : o.getAsJsonArray("credits")) {
                        if (id.equals(Store.str(e.getAsJsonObject(), "id"))) {
                            contents.add(map("id", Store.str(o, "contentId"), "type", Store.str(o, "contentType"), "title", Store.str(o, "title"),
                                    "releaseYear", o.get("releaseYear")));
                        }
                    }
                }
            }
            out.add(map("id", id, "fullName", Store.str(a, "fullName"), "biography", Store.str(a, "biography"), "contents", contents));
        }
        if (out.isEmpty()) {
            return Reply.error(404, 404, "no such artist");
        }
        return Reply.ok(map("artists", map("artist", out)));
    }

    // ------------------------------------------------------------------------------------------ recommender

    private Reply recommender(Call c, String p) {
        final String[] seg = p.split("/");
        String profileAccount = null;
        String contentId = c.q("contentIdsCSV");
        int count = Integer.MAX_VALUE;
        for (int i = 0; i + 1 < seg.length; i++) {
            if (seg[i].equals("profile")) {
                profileAccount = seg[i + 1];
            } else if (seg[i].equals("itemsCount")) {
                count = Integer.parseInt(seg[i + 1]);
            } else if (seg[i].equals("contentId")) {
                contentId = seg[i + 1];
            }
        }
        final List<String> ids = new ArrayList<>();
        if (contentId != null) {
            final String next = store.nextEpisode(contentId.split(",")[0]);
            if (next != null) {
                ids.add(next);
            }
            final Set<String> exclude = new HashSet<>();
            exclude.add(contentId);
            for (JsonObject o : store.similar(contentId.split(",")[0], exclude)) {
                ids.add(Store.str(o, "contentId"));
            }
        } else {
            Store.Account a = profileAccount == null ? null : store.accounts.get(profileAccount);
            if (a == null) {
                a = c.account;
            }
            final List<JsonObject> list = a != null ? personalized(a.activeProfile()) : store.similar(null, Set.of());
            for (JsonObject o : list) {
                ids.add(Store.str(o, "contentId"));
            }
        }
        final List<Object> out = new ArrayList<>();
        for (String id : ids) {
            if (out.size() < count) {
                // a carousel entry carries its own title (ContentItem reads "title"), which its card shows
                out.add(map("content", item(id, false), "order", out.size() + 1, "title", Store.str(store.items.get(id), "title")));
            }
        }
        return Reply.ok(map("items", out));
    }

    // ------------------------------------------------------------------------------------------ images

    /** A plain placeholder PNG; size from "/dimension/WxH" scaled down by 8, colour from the path. */
    private Reply image(String path) {
        final byte[] uploaded = store.uploadedImages.get(path);
        if (uploaded != null) {
            return new Reply(200, null, uploaded, "image/jpeg");
        }
        int w = 64;
        int h = 64;
        final Matcher m = Pattern.compile("/dimension/(\\d+)[xX](\\d+)").matcher(path);
        if (m.find()) {
            w = Math.max(8, Integer.parseInt(m.group(1)) / 8);
            h = Math.max(8, Integer.parseInt(m.group(2)) / 8);
        }
        return new Reply(200, null, png(w, h, path.hashCode()), "image/png");
    }

    static byte[] png(int w, int h, int seed) {
        final byte[] raw = new byte[h * (1 + 3 * w)];
        final int r = 64 + (seed & 0x7f);
        final int g = 64 + ((seed >> 8) & 0x7f);
        final int b = 64 + ((seed >> 16) & 0x7f);
        for (int y = 0; y < h; y++) {
            final int row = y * (1 + 3 * w);
            for (int x = 0; x < w; x++) {
                final int shade = (x + y) % 16 < 8 ? 0 : 24;
                raw[row + 1 + 3 * x] = (byte) (r + shade);
                raw[row + 2 + 3 * x] = (byte) (g + shade);
                raw[row + 3 + 3 * x] = (byte) (b + shade);
            }
        }
        final Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        final ByteArrayOutputStream z = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        final byte[] ihdr = {(byte) (w >>> 24), (byte) (w >>> 16), (byte) (w >>> 8), (byte) w,
                (byte) (h >>> 24), (byte) (h >>> 16), (byte) (h >>> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        final int n = data.length;
        out.writeBytes(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        final byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(t);
        out.writeBytes(data);
        final CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        final long v = crc.getValue();
        out.writeBytes(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }
}
