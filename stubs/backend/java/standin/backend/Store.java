// Stand-in for the app's backend (account, catalog and playback services, which can't be had): the state it keeps.
// Accounts, profiles, lists, history, downloads, sessions and activation codes live in memory; the catalog is read
// from stubs/backend/catalog.json. Every reply of BackendServer is computed from this state and the request.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class Store {

    public static final class Profile {
        public final String id;
        public String name;
        public String iconUrl;
        public final boolean admin;
        /** content id -> last modified (ms) */
        public final Map<String, Long> wishList = new LinkedHashMap<>();
        /** content id -> watch progress */
        public final Map<String, Progress> history = new LinkedHashMap<>();
        /** artist id -> artist name */
        public final Map<String, String> favorites = new LinkedHashMap<>();
        /** rating -> enabled (true = allowed) */
        public final Map<String, Boolean> parental = new LinkedHashMap<>();

        Profile(String id, String name, String iconUrl, boolean admin) {
            this.id = id;
            this.name = name;
            this.iconUrl = iconUrl;
            this.admin = admin;
        }
    }

    public static final class Progress {
        public final String contentId;
        public final String topId;
        public long positionSeconds;
        public long lastViewed;

        public Progress(String contentId, String topId) {
            this.contentId = contentId;
            this.topId = topId;
        }
    }

    public static final class Account {
        public final String id;
        public String email;
        public String password;
        public String name;
        public String fullName;
        public boolean subscribed;
        /** when the subscription renews (epoch ms) */
        public long renewsAt = System.currentTimeMillis() + 30L * 86_400_000L;
        /** the plan's access rests on its store receipt alone: the session's account status is then 999 */
        public boolean receiptOnly;
        /** while the plan is paused, when it resumes (epoch ms); 0 when not paused */
        public long resumesAt;
        /** "Subscription", "Affiliate" or "Guest" */
        public String type = "Subscription";
        public String affiliateId;
        public String pin;
        public final List<Profile> profiles = new ArrayList<>();
        public String activeProfileId;
        public final Map<String, Boolean> preferences = new LinkedHashMap<>();
        /** content id -> device id */
        public final Map<String, String> downloads = new LinkedHashMap<>();
        /** how long a download stays valid after the offline play request (seconds) */
        public long downloadValiditySeconds = 30L * 86_400L;
        public final List<Message> messages = new ArrayList<>();
        public final Map<String, Boolean> cookies = new LinkedHashMap<>();

        Account(String id) {
            this.id = id;
        }

        public Profile activeProfile() {
            for (Profile p : profiles) {
                if (p.id.equals(activeProfileId)) {
                    return p;
                }
            }
            return profiles.isEmpty() ? null : profiles.get(0);
        }

        public Profile profile(String profileId) {
            for (Profile p : profiles) {
                if (p.id.equals(profileId)) {
                    return p;
                }
            }
            return null;
        }
    }

    public static final class Message {
        public final String id;
        public final String type;
        public final String text;
        public final long sentTime;
        public String status = "New";
        public boolean deleted;

        Message(String id, String type, String text, long sentTime) {
            this.id = id;
            this.type = type;
            this.text = text;
            this.sentTime = sentTime;
        }
    }

    public static final class Activation {
        public final String code;
        public final String deviceId;
        public String affiliateId;
        /** Pending, Authenticated, Registered */
        public String status = "Pending";
        public String accountId;

        Activation(String code, String deviceId) {
            this.code = code;
            this.deviceId = deviceId;
        }
    }

    public static final class PlaySession {
        public final String id;
        public final String accountId;
        public final String contentId;
        public final boolean offline;
        public boolean stopped;
        /** Position reports (heartbeats) the player sent for this session. */
        public int updates;

        PlaySession(String id, String accountId, String contentId, boolean offline) {
            this.id = id;
            this.accountId = accountId;
            this.contentId = contentId;
            this.offline = offline;
        }
    }

    public final JsonObject catalog;
    /** every catalog item by id, flattened; series children carry "topContentId" and "parentId" */
    public final Map<String, JsonObject> items = new LinkedHashMap<>();
    /** item id -> ids of its children (series -> seasons, season -> episodes) */
    public final Map<String, List<String>> children = new LinkedHashMap<>();
    public final Map<String, JsonObject> artists = new LinkedHashMap<>();

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Each stream request a player made: "contentId/file" (manifest, segments, subtitles) or "license/contentId". */
    public final List<String> mediaLog = java.util.Collections.synchronizedList(new ArrayList<>());
    /** session token -> account id */
    public final Map<String, String> sessions = new LinkedHashMap<>();
    /** device id -> account id the device signed in as (token requests from it get a session) */
    public final Map<String, String> deviceAccounts = new LinkedHashMap<>();
    public final Map<String, String> devices = new LinkedHashMap<>();
    public final Map<String, Activation> activations = new LinkedHashMap<>();
    public final Map<String, PlaySession> playSessions = new LinkedHashMap<>();
    /** device id -> cookie choices made while signed out */
    public final Map<String, Map<String, Boolean>> deviceCookies = new LinkedHashMap<>();
    public final Map<String, String> bridgeTokens = new LinkedHashMap<>();
    /** Store purchase tokens the backend has received, each with the account it entitles. */
    public final Map<String, String> receipts = new LinkedHashMap<>();
    public final List<JsonObject> feedback = new ArrayList<>();
    /** The events the app's own analytics client posted (eventType, properties), in order. */
    public final List<JsonObject> analyticsEvents = new ArrayList<>();
    public final List<String> passwordReminders = new ArrayList<>();
    /** image path of an uploaded profile picture -> its bytes as the app sent them */
    public final Map<String, byte[]> uploadedImages = new LinkedHashMap<>();
    public String country;

    private final AtomicInteger ids = new AtomicInteger(100);

    public Store(Path catalogFile) throws IOException {
        catalog = JsonParser.parseString(new String(Files.readAllBytes(catalogFile), StandardCharsets.UTF_8)).getAsJsonObject();
        country = catalog.get("country").getAsString();
        for (JsonElement e : catalog.getAsJsonArray("artists")) {
            artists.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : catalog.getAsJsonArray("contents")) {
            final JsonObject item = e.getAsJsonObject().deepCopy();
            final JsonArray seasons = item.has("seasons") ? item.remove("seasons").getAsJsonArray() : null;
            add(item, null, null);
            if (seasons == null) {
                continue;
            }
            for (JsonElement s : seasons) {
                final JsonObject season = s.getAsJsonObject().deepCopy();
                final JsonArray episodes = season.remove("episodes").getAsJsonArray();
                season.addProperty("contentType", "Season");
                inherit(season, item);
                add(season, item, item);
                for (JsonElement ep : episodes) {
                    final JsonObject episode = ep.getAsJsonObject().deepCopy();
                    episode.addProperty("contentType", "Episode");
                    episode.addProperty("seasonNumber", season.get("seasonNumber").getAsInt());
                    episode.addProperty("seriesName", item.get("title").getAsString());
                    inherit(episode, item);
                    add(episode, season, item);
                }
                season.addProperty("episodeCount", children.get(season.get("contentId").getAsString()).size());
            }
            item.addProperty("episodeCount", countEpisodes(item.get("contentId").getAsString()));
        }
        for (JsonElement e : catalog.getAsJsonArray("accounts")) {
            final JsonObject a = e.getAsJsonObject();
            createAccount(a.get("email").getAsString(), a.get("password").getAsString(), a.get("name").getAsString(),
                    a.has("subscribed") && a.get("subscribed").getAsBoolean());
        }
    }

    public static Path defaultCatalog() {
        final String setting = System.getProperty("backend.catalog");
        if (setting != null) {
            return Paths.get(setting);
        }
        return Paths.get("stubs/backend/catalog.json");
    }

    private static void inherit(JsonObject child, JsonObject top) {
        for (String k : new String[] {"ratingCode", "ratingSystem", "ratingRank", "genres", "categories", "downloadable", "free", "hd", "original", "popularity"}) {
            if (!child.has(k) && top.has(k)) {
                child.add(k, top.get(k).deepCopy());
            }
        }
    }

    private void add(JsonObject item, JsonObject parent, JsonObject top) {
        final String id = item.get("contentId").getAsString();
        if (parent != null) {
            item.addProperty("parentId", parent.get("contentId").getAsString());
            item.addProperty("topContentId", top.get("contentId").getAsString());
            children.computeIfAbsent(parent.get("contentId").getAsString(), k -> new ArrayList<>()).add(id);
        }
        items.put(id, item);
    }

    private int countEpisodes(String id) {
        int n = 0;
        for (String c : children.getOrDefault(id, List.of())) {
            n += "Episode".equals(str(items.get(c), "contentType")) ? 1 : countEpisodes(c);
        }
        return n;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static boolean bool(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).getAsBoolean();
    }

    public String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    // ---------------------------------------------------------------- accounts

    public synchronized Account createAccount(String email, String password, String name, boolean subscribed) {
        final Account a = new Account(String.valueOf(newId()));
        a.email = email;
        a.password = password;
        a.name = name == null || name.isEmpty() ? email.split("@")[0] : name;
        a.fullName = a.name;
        a.subscribed = subscribed;
        a.pin = null;
        final Profile main = new Profile("p" + newId(), a.name, iconUrl(catalog.getAsJsonArray("profileIcons").get(0).getAsString()), true);
        a.profiles.add(main);
        a.activeProfileId = main.id;
        a.preferences.put("Newsletter", Boolean.FALSE);
        a.messages.add(new Message("m" + newId(), "Banner", "Welcome, " + a.name + "!", System.currentTimeMillis()));
        accounts.put(a.id, a);
        return a;
    }

    public String iconUrl(String icon) {
        return "/img/icons/" + icon + "/dimension/256x256";
    }

    public synchronized Account byEmail(String email) {
        if (email == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account bySession(String token) {
        final String id = token == null ? null : sessions.get(token);
        return id == null ? null : accounts.get(id);
    }

    /** Issues a fresh session token for the account the device is signed in as; null when it is signed in as nobody. */
    public synchronized String issueToken(String deviceId, String previousToken) {
        String accountId = deviceId == null ? null : deviceAccounts.get(deviceId);
        if (accountId == null && previousToken != null) {
            accountId = sessions.get(previousToken);
        }
        if (accountId == null || !accounts.containsKey(accountId)) {
            return null;
        }
        if (previousToken != null) {
            sessions.remove(previousToken);
        }
        final String token = "st-" + UUID.randomUUID();
        sessions.put(token, accountId);
        return token;
    }

    public synchronized void signOut(String deviceId, String token) {
        if (token != null) {
            sessions.remove(token);
        }
        if (deviceId != null) {
            deviceAccounts.remove(deviceId);
        }
    }

    // ---------------------------------------------------------------- activation codes

    public synchronized Activation newActivation(String deviceId) {
        String code;
        do {
            code = String.format(Locale.US, "%06d", (int) (Math.random() * 1_000_000));
        } while (activations.containsKey(code));
        final Activation a = new Activation(code, deviceId);
        activations.put(code, a);
        return a;
    }

    /**
     * Marks an activation code as used: the account with that email (created, unsubscribed, when
     * absent) is signed in on the device that asked for the code. Tests and the console call this.
     */
    public synchronized boolean activate(String code, String email) {
        final Activation a = activations.get(code);
        if (a == null) {
            return false;
        }
        Account account = byEmail(email);
        if (account == null) {
            account = createAccount(email, UUID.randomUUID().toString(), null, false);
            account.type = "Affiliate";
            account.affiliateId = a.affiliateId;
        }
        a.accountId = account.id;
        a.status = "Authenticated";
        if (a.deviceId != null) {
            deviceAccounts.put(a.deviceId, account.id);
        }
        return true;
    }

    // ---------------------------------------------------------------- catalog queries

    public boolean isTop(JsonObject item) {
        final String t = str(item, "contentType");
        return !item.has("topContentId") && !"Bonus".equals(t) && !"Preview".equals(t);
    }

    public List<String> genres() {
        final Set<String> all = new LinkedHashSet<>();
        for (JsonObject item : items.values()) {
            if (item.has("genres")) {
                for (JsonElement g : item.getAsJsonArray("genres")) {
                    all.add(g.getAsString());
                }
            }
        }
        return new ArrayList<>(all);
    }

    public static boolean hasValue(JsonObject item, String key, String value) {
        if (item == null || !item.has(key)) {
            return false;
        }
        for (JsonElement e : item.getAsJsonArray(key)) {
            if (e.getAsString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    public static Comparator<JsonObject> order(String orderBy) {
        final String key = orderBy == null ? "popularity" : orderBy.trim().split("[ +]")[0];
        final boolean asc = orderBy != null && orderBy.toLowerCase(Locale.US).contains("asc");
        Comparator<JsonObject> c;
        if (key.equalsIgnoreCase("title")) {
            c = Comparator.comparing(o -> str(o, "title"), String.CASE_INSENSITIVE_ORDER);
            return asc || !orderBy.toLowerCase(Locale.US).contains("desc") ? c : c.reversed();
        }
        final String field = key.equalsIgnoreCase("releaseYear") ? "releaseYear" : "popularity";
        c = Comparator.comparingLong(o -> o.has(field) ? o.get(field).getAsLong() : 0L);
        return asc ? c : c.reversed();
    }

    /** Contents whose genres overlap the given item's, best first, excluding the item itself. */
    public List<JsonObject> similar(String contentId, Set<String> exclude) {
        final JsonObject base = items.get(contentId);
        final JsonObject top = base != null && base.has("topContentId") ? items.get(str(base, "topContentId")) : base;
        final List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items.values()) {
            if (!isTop(item) || item == top || exclude.contains(str(item, "contentId"))) {
                continue;
            }
            boolean match = top == null;
            if (top != null && top.has("genres")) {
                for (JsonElement g : top.getAsJsonArray("genres")) {
                    match |= hasValue(item, "genres", g.getAsString());
                }
            }
            if (match) {
                out.add(item);
            }
        }
        out.sort(order("popularity"));
        return out;
    }

    /** The episode after the given one, across seasons; null at the end or for non-episodes. */
    public String nextEpisode(String contentId) {
        final JsonObject item = items.get(contentId);
        if (item == null || !"Episode".equals(str(item, "contentType"))) {
            return null;
        }
        final List<String> all = new ArrayList<>();
        for (String season : children.getOrDefault(str(item, "topContentId"), List.of())) {
            all.addAll(children.getOrDefault(season, List.of()));
        }
        final int i = all.indexOf(contentId);
        return i >= 0 && i + 1 < all.size() ? all.get(i + 1) : null;
    }
}
