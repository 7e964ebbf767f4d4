package stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One account of the stand-in server (stub/StubServer, for tests and the start): its sign-in data,
 * tier, settings, dents, providers, credentials, PIN and ztags, all in memory. Tests read and
 * change the public fields directly (under StubServer's lock when the app may be calling).
 */
public class Account {

    /** Settings schema: name, displayName, type, default value, groupId, groupName. */
    static final String[][] SETTINGS = {
            {"email", "E-mail", "email", "", "0", "Account"},
            {"gender", "Gender", "gender", "X", "0", "Account"},
            {"language", "Language", "locale", "en_US", "0", "Account"},
            {"timezone", "Time zone", "timezone", "UTC", "0", "Account"},
            {"startview", "Start view", "viewname", "TOPICS", "1", "Views"},
            {"thumbnail", "Thumbnails", "boolean", "true", "1", "Views"},
            {"music", "Music", "boolean", "true", "1", "Views"},
            {"ztags", "Ztags", "boolean", "false", "1", "Views"},
            {"mobiledata", "Upload on mobile data", "boolean", "false", "2", "Data"},
    };

    public String mail, password, mldid, tier;
    /** Storage limit in bytes for the free tier; premium and legacy have none (0). */
    public long freeLimit = 512L * 1024 * 1024;
    /** The PIN, or null when none is set. */
    public String pin;
    public final Map<String, String> prefs = new LinkedHashMap<>();
    /** Sign-in ids (the mldid a device signs in with) -> that device's android id ("" for the test's own mldid). */
    public final Map<String, String> devices = new LinkedHashMap<>();
    /** Dents by dentId, in the shape the feed reads. */
    public final Map<Long, JSONObject> dents = new LinkedHashMap<>();
    /** Raw content of each dent (what /query/.../when/<id>/raw returns). */
    public final Map<Long, byte[]> raw = new HashMap<>();
    /** Uploaded dents: "originator|provider|id" -> dentId, so a re-post updates in place. */
    public final Map<String, Long> uploads = new HashMap<>();
    /** Credentials posted to /credentials (types 8, 12, 14, 17, ...), latest last. */
    public final List<JSONObject> credentials = new ArrayList<>();
    /** Connected provider accounts: {id, providerType, providerTypeUuid, deviceUuid, displayName, failed}. */
    public final List<JSONObject> providers = new ArrayList<>();
    /** Ztags: {id, name, streamType, arguments, providerTypes, ...}. */
    public final List<JSONObject> ztags = new ArrayList<>();
    /** Reported events: {event, data}. */
    public final List<JSONObject> events = new ArrayList<>();
    /** Provider statistics posted by the sync: {providerTypeUuid, deviceUuid, successCount, errorCount}. */
    public final List<JSONObject> providerStats = new ArrayList<>();
    /** Topic uuid -> state (new, displayed, explored). */
    public final Map<String, String> topicStates = new HashMap<>();
    /** Uuids of the topics the user saved: /gettopics lists them under "Saved" too. */
    public final java.util.Set<String> savedTopics = new java.util.HashSet<>();
    /** General messages a test puts in: {messageId, title, body, ...}; /getmessages adds the computed ones. */
    public final List<JSONObject> messages = new ArrayList<>();

    Account(String mail, String password, String mldid, String tier) {
        this.mail = mail;
        this.password = password;
        this.mldid = mldid;
        this.tier = tier == null ? "free" : tier;
        devices.put(mldid, "");
    }

    /** The sign-in id of this android device, made on its first create / log in. */
    String signinId(String androidId) {
        for (Map.Entry<String, String> d : devices.entrySet())
            if (d.getValue().equals(androidId)) return d.getKey();
        String id = java.util.UUID.randomUUID().toString();
        devices.put(id, androidId);
        return id;
    }

    // ---------------------------------------------------------------- settings

    /** The account's settings, as GetAccountPreferencesRequest reads them. */
    public JSONArray settings() {
        JSONArray a = new JSONArray();
        for (String[] s : SETTINGS)
            a.put(StubServer.obj("name", s[0], "displayName", s[1], "type", s[2], "value", setting(s[0]),
                    "groupId", Integer.parseInt(s[4]), "groupName", s[5], "hidden", false));
        return a;
    }

    public String setting(String name) {
        if (name.equals("email")) return mail;
        if (prefs.containsKey(name)) return prefs.get(name);
        for (String[] s : SETTINGS)
            if (s[0].equals(name)) return s[3];
        return null;
    }

    void setSetting(String name, String value) {
        if (name.equals("email")) mail = value;
        else prefs.put(name, value);
    }

    // ---------------------------------------------------------------- dents

    /**
     * Adds or replaces a dent in the feed's shape (dentId, date, category, contentType, title,
     * searchTokens, location, ...). A missing dentId is assigned, a missing date is now, a
     * missing dentContentType copies contentType, and searchTokens / subdents default to []. Given content bytes become the dent's raw content
     * and an encrypted object (digest, contentURL; also imageDigest/imageURL for images).
     */
    public JSONObject addDent(JSONObject dent, byte[] content) {
        try {
            synchronized (StubServer.class) {
                if (!dent.has("dentId")) dent.put("dentId", StubServer.newId());
                if (!dent.has("date")) dent.put("date", System.currentTimeMillis() / 1000);
                if (!dent.has("dentContentType")) dent.put("dentContentType", dent.optString("contentType"));
                if (!dent.has("searchTokens")) dent.put("searchTokens", new JSONArray());
                if (!dent.has("subdents")) dent.put("subdents", new JSONArray());
                long id = dent.getLong("dentId");
                if (content != null) {
                    String digest = StubServer.putObject(content);
                    String url = StubServer.objectUrl("https://server.example:8443/Darcy", digest);   // re-signed when sent
                    raw.put(id, content);
                    dent.put("digest", digest).put("contentURL", url);
                    if (dent.optString("contentType").startsWith("image/") && !dent.has("imageDigest"))
                        dent.put("imageDigest", digest).put("imageURL", url).put("aspectRatio", Darcy.aspect(content));
                }
                dents.put(id, dent);
                return dent;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject addDent(JSONObject dent) {
        return addDent(dent, null);
    }

    public List<JSONObject> dents() {
        synchronized (StubServer.class) {
            return new ArrayList<>(dents.values());
        }
    }

    /** Turns a dent as the sync posts it ({contentType, id, originator, provider, content, deets}) into a stored dent; upserts by id. */
    JSONObject upload(JSONObject in) throws Exception {
        String key = in.optString("originator") + "|" + in.optString("provider") + "|" + in.optString("id");
        Long id = uploads.get(key);
        if (id == null) uploads.put(key, id = StubServer.newId());
        String type = in.optString("contentType");
        byte[] content = in.has("content") ? Base64.getMimeDecoder().decode(in.getString("content")) : new byte[0];
        String text = new String(content, StandardCharsets.UTF_8);
        JSONObject dent = StubServer.obj("dentId", id, "contentType", type, "dentContentType", type,
                "category", category(type));
        JSONObject providerType = Darcy.providerTypeByUuid(in.optString("provider"));
        if (providerType != null)
            dent.put("providerType", providerType.getInt("id")).put("providerTypeUuid", providerType.getString("uuid"))
                    .put("providerTypeName", providerType.getString("displayName"))
                    .put("providerTypeImageDigest", providerType.getString("imageDigest"));
        long date = System.currentTimeMillis() / 1000;
        String name = null, peer = null;
        JSONArray tokens = new JSONArray(), phones = new JSONArray(), emails = new JSONArray();
        JSONArray deets = in.optJSONArray("deets");
        for (int i = 0; deets != null && i < deets.length(); i++) {
            JSONObject d = deets.getJSONObject(i);
            String k = d.optString("key"), v = d.optString("value");
            if (v.isEmpty() || v.equals("null")) continue;
            switch (k) {
                case "date":
                    try {
                        date = Long.parseLong(v.trim());
                    } catch (NumberFormatException e) {
                        // keep the upload time
                    }
                    break;
                case "name": name = v; break;
                case "phone": phones.put(v); peer = peer == null ? v : peer; break;
                case "email": emails.put(v); break;
                case "attendee": case "creator":
                    tokens.put(StubServer.obj("name", "person", "value", v, "displayValue", v, "category", 2));
                    break;
                default: break;
            }
        }
        if (date > 100000000000L) date /= 1000;   // milliseconds
        JSONObject json = null;
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            // not a JSON object
        }
        String title = name;
        if (type.equals("application/x.sms") || type.equals("application/x.call-log")) {
            if (json != null && json.has("peer")) peer = json.optString("peer");
            boolean outbound = json != null && (json.has("inbound") ? !json.optBoolean("inbound") : json.optInt("type") == 2);
            dent.put("outbound", outbound);
            if (peer != null) {
                String person = personWithPhone(peer);
                title = (outbound ? "To: " : "From: ") + (person == null ? peer : person);
                tokens.put(StubServer.obj("name", "person", "value", person == null ? peer : person,
                        "displayValue", person == null ? peer : person, "category", 2));
            }
            dent.put("content", in.optString("content"));
        } else if (type.equals("text/vcard")) {
            if (name != null) {
                tokens.put(StubServer.obj("name", "person", "value", name, "displayValue", name, "category", 2,
                        "phones", phones, "emails", emails));
                for (JSONObject d : dents.values())   // messages and calls from this contact's numbers
                    for (int i = 0; i < d.getJSONArray("searchTokens").length(); i++) {
                        JSONObject t = d.getJSONArray("searchTokens").getJSONObject(i);
                        for (int k = 0; k < phones.length(); k++)
                            if (t.optString("name").equals("person") && t.optString("value").equals(phones.getString(k))) {
                                t.put("value", name).put("displayValue", name);
                                d.put("title", d.optString("title").replace(phones.getString(k), name));
                            }
                    }
            }
            dent.put("content", in.optString("content"));
        } else if (type.contains("calendar")) {
            title = find(text, "summary");
            if (title != null) tokens.put(StubServer.obj("name", "event", "value", title, "displayValue", title, "category", 2));
        } else if (type.equals("application/gpx+xml")) {
            Matcher m = Pattern.compile("lat=\"([-0-9.]+)\"\\s+lon=\"([-0-9.]+)\"").matcher(text);
            if (m.find())
                dent.put("location", StubServer.obj("latitude", Double.parseDouble(m.group(1)), "longitude", Double.parseDouble(m.group(2))));
            Matcher t = Pattern.compile("<time>([^<]+)</time>").matcher(text);
            if (t.find()) {
                try {
                    date = java.time.Instant.parse(t.group(1)).getEpochSecond();
                } catch (Exception e) {
                    // keep the deet or upload date
                }
            }
        }
        if (title != null) dent.put("title", title);
        dent.put("date", date).put("searchTokens", tokens);
        JSONObject old = dents.get(id);
        if (old != null && old.has("searchTokens"))   // keep tags the user added
            for (int i = 0; i < old.getJSONArray("searchTokens").length(); i++) {
                JSONObject t = old.getJSONArray("searchTokens").getJSONObject(i);
                if (t.optInt("category", 1) != 2) tokens.put(t);
            }
        return addDent(dent, content);
    }

    /** The name of the contact that has this phone number, or null. */
    String personWithPhone(String phone) {
        for (JSONObject d : dents.values()) {
            JSONArray t = d.optJSONArray("searchTokens");
            for (int i = 0; t != null && i < t.length(); i++) {
                JSONArray phones = t.optJSONObject(i).optJSONArray("phones");
                for (int k = 0; phones != null && k < phones.length(); k++)
                    if (phones.optString(k).equals(phone)) return t.optJSONObject(i).optString("value");
            }
        }
        return null;
    }

    static String category(String type) {
        if (type.startsWith("image/") || type.startsWith("video/")) return "media";
        if (type.contains("spotify") || type.startsWith("audio/")) return "music";
        if (type.equals("text/vcard")) return "contact";
        if (type.contains("calendar")) return "event";
        if (type.equals("application/x.sms") || type.equals("application/x.call-log") || type.equals("message/rfc822")) return "message";
        return "document";
    }

    /** The text of the first jCal property named name, e.g. ["summary", {}, "text", "Lunch"]. */
    static String find(String jcal, String name) {
        Matcher m = Pattern.compile("\\[\\s*\"" + name + "\"\\s*,\\s*\\{[^}]*\\}\\s*,\\s*\"[^\"]*\"\\s*,\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(jcal);
        return m.find() ? m.group(1) : null;
    }
}
