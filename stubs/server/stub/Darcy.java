package stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.StubServer.Call;
import stub.StubServer.Reply;

import static stub.StubServer.obj;

/**
 * Routes of the stand-in for the app's server (stub/StubServer, for tests and the start): every
 * path under /Darcy that the app's request classes call, answered from the in-memory state.
 */
public final class Darcy {

    /** Tier of accounts created through /createaccount, also sent by /info. */
    public static String defaultProfile = "free";
    /** Clients whose build number (last /signin segment) is lower are told "upgrade-client". */
    public static int minimumBuild = 0;

    /**
     * Provider types: id, uuid, abbreviation, displayName, credentialType (none for the phone's own
     * types, which the app lists itself), premium-only, icon colour.
     */
    static final Object[][] TYPES = {
            {1, "5ef01e5f-4079-58ce-a704-81b4765a1e39", "LOCATION", "Locations", null, false, 0x2E7D32},
            {2, "72d11551-797c-5d89-8e59-cb3d57fed4e8", "CALENDAR", "Calendar", null, false, 0xC62828},
            {3, "276cee01-5a9f-5d90-9956-1ba721a406e2", "SMS", "Messages", null, false, 0x1565C0},
            {4, "1a5ef3cc-ef77-5808-8144-51be84b81898", "CALLLOG", "Calls", null, false, 0x00838F},
            {5, "b3e7597f-7fe0-51e5-8ac7-554c6e26de44", "CONTACTS", "Contacts", null, false, 0x6A1B9A},
            {6, "9c41c06f-4cc0-5267-a7c1-ff8a73791212", "PHOTOS", "Photos", null, false, 0xEF6C00},
            {7, "0d7b8a64-33c2-5a3e-9f0e-1c1d2b9e7a01", "DROPBOX", "Dropbox", 13, true, 0x0061FE},
            {8, "0d7b8a64-33c2-5a3e-9f0e-1c1d2b9e7a02", "MSDRIVE", "OneDrive", 13, true, 0x0078D4},
            {9, "0d7b8a64-33c2-5a3e-9f0e-1c1d2b9e7a03", "GDRIVE", "Google Drive", 13, true, 0x0F9D58},
            {10, "0d7b8a64-33c2-5a3e-9f0e-1c1d2b9e7a04", "GPHOTO", "Google Photos", 13, true, 0xFBBC05},
            {11, "0d7b8a64-33c2-5a3e-9f0e-1c1d2b9e7a05", "INSTAPHO", "Instagram", 13, true, 0xC13584},
            {12, "0d7b8a64-33c2-5a3e-9f0e-1c1d2b9e7a06", "FBPHOTO", "Facebook Photos", 13, true, 0x3B5998},
            {13, "0d7b8a64-33c2-5a3e-9f0e-1c1d2b9e7a07", "SPOTIFY", "Spotify", 12, false, 0x1DB954},
    };
    static final int SPOTIFY = 13;
    /** The syncers' friendly names (reportevent provider_type) -> provider type id. */
    static final Map<String, Integer> FRIENDLY = new LinkedHashMap<>();
    static {
        String[] names = {"locations", "calendars", "sms", "calls", "contacts", "photos"};
        for (int i = 0; i < names.length; i++) FRIENDLY.put(names[i], i + 1);
    }
    private static final Map<Integer, JSONObject> PROVIDER_TYPES = new LinkedHashMap<>();

    private Darcy() { }

    static synchronized JSONObject providerTypeById(int id) {
        if (PROVIDER_TYPES.isEmpty())
            for (Object[] t : TYPES)
                PROVIDER_TYPES.put((Integer) t[0], obj("id", t[0], "uuid", t[1], "abbreviation", t[2], "displayName", t[3],
                        "credentialType", t[4], "premium", t[5], "imageType", "png", "imageDigest", StubServer.putObject(icon((Integer) t[6]))));
        return PROVIDER_TYPES.get(id);
    }

    static JSONObject providerTypeByUuid(String uuid) {
        for (Object[] t : TYPES)
            if (t[1].equals(uuid) || String.valueOf(t[0]).equals(uuid)) return providerTypeById((Integer) t[0]);
        return null;
    }

    /** A 48x48 PNG of one colour (also handy for tests). */
    public static byte[] icon(int rgb) {
        try {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, 48, 48);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- routing

    static Reply route(Call c) throws Exception {
        String verb = c.arg(0);
        switch (verb) {
            case "ping": return Reply.ok("OK");
            case "info": return Reply.json(obj("defaultProfile", defaultProfile));
            case "signin": return signin(c);
            case "createaccount": case "login": case "resetpassword": return account(c, verb);
            case "credentials": return credentials(c);
            case "object": return object(c);
            default: break;
        }
        Account a = StubServer.SESSIONS.get(c.arg(1));
        if (a == null) {
            // /storage may be asked with the account uuid instead of a session
            a = verb.equals("storage") ? StubServer.bySigninId(c.arg(1)) : null;
            if (a == null) return Reply.text(404, "invalid session");
        }
        String base = c.base;
        switch (verb) {
            // objects and uploads
            case "gettemporaryurl": return getTemporaryUrl(c, a);
            case "dentsavailable": return dentsAvailable(c, a);
            case "dent": {
                a.upload(new JSONObject(c.json()));
                return Reply.ok("\"ok\"");
            }
            case "providerparameters":
                a.providerStats.add(new JSONObject(c.json()).put("providerTypeUuid", c.arg(2)).put("deviceUuid", c.arg(3)));
                return Reply.ok("ok");
            case "reportevent": return reportEvent(c, a);

            // queries
            case "query": return query(c, a);
            case "querycount": return Reply.ok(String.valueOf(Query.select(a, c.arg(2)).size()));
            case "queryarea": return Reply.json(Query.area(a, c.arg(2)));
            case "querytime": return Reply.json(Query.time(a, c.arg(2)));
            case "querytimeclusters":
                return Reply.json(Query.timeClusters(a, Long.parseLong(c.arg(2)), c.arg(3), c.arg(4), c.seg.size() > 5 ? c.arg(5) : "UTC", base));
            case "querygeoclusters":
                return Reply.json(Query.geoClusters(a, d(c, 2), d(c, 3), d(c, 4), d(c, 5), c.arg(6),
                        (int) d(c, 7), (int) d(c, 8), (int) d(c, 9), base));
            case "reversegeocode": return Reply.ok(placeName(a, d(c, 2), d(c, 3), d(c, 4), d(c, 5)));
            case "queryproviders": return Reply.json(queryProviders(a, c.arg(2), base));
            case "gettagindex": return Reply.json(Query.index(a, "which", c.arg(2), base));
            case "getpeopleindex": return Reply.json(Query.index(a, "who", c.arg(2), base));
            case "gettopics": return Reply.json(Query.page(list(Query.topics(a, base)), i(c, 2), i(c, 3)));
            case "autocomplete": return Reply.json(Query.tokens(a, "", c.arg(2), 20));
            case "getcommontags": return Reply.json(commonTags(a));
            case "getstatistics": return Reply.json(Query.statistics(a, base));
            case "storage": return Reply.json(Query.storage(a));
            case "getmessages": return Reply.json(messages(a));

            // tags and people
            case "addtag": return addTag(c, a);
            case "deletetag": {
                String name = c.arg(c.seg.size() - 2), value = c.arg(c.seg.size() - 1);   // an empty filter drops out of the path
                for (JSONObject d : Query.select(a, c.seg.size() > 4 ? c.arg(2) : "")) removeToken(d, name, value);
                return Reply.ok("ok");
            }
            case "mergecontacts": return merge(c, a);

            // account
            case "getpreferences": return Reply.json(a.settings());
            case "setpreferences": {
                JSONArray changes = new JSONArray(c.arg(2));
                for (int k = 0; k < changes.length(); k++)
                    a.setSetting(changes.getJSONObject(k).getString("name"), changes.getJSONObject(k).optString("value"));
                return Reply.ok("ok");
            }
            case "authenticatechallenge": return Reply.ok(a.pin == null ? "" : UUID.randomUUID().toString());
            case "authenticate": return Reply.ok(String.valueOf(a.pin != null && a.pin.equals(c.arg(2))));
            case "pinchange":
                a.pin = c.seg.size() > 2 ? c.arg(2) : null;
                return Reply.ok("ok");
            case "detachdevice": {   // the device's sign-in id stops working
                a.devices.values().remove(c.arg(2));
                a.devices.remove(StubServer.SESSION_SIGNIN.get(c.arg(1)));
                for (Iterator<JSONObject> it = a.providers.iterator(); it.hasNext(); )
                    if (c.arg(2).equals(it.next().optString("deviceUuid"))) it.remove();
                return Reply.ok("ok");
            }

            // providers
            case "getallprovidertypes": return Reply.json(providerTypes(a, base));
            case "getproviders": return Reply.json(StubServer.array(a.providers));
            case "addprovider": return addProvider(a, Integer.parseInt(c.arg(2)), c.arg(3), null);
            case "removeprovider":
                for (Iterator<JSONObject> it = a.providers.iterator(); it.hasNext(); )
                    if (it.next().optString("id").equals(c.arg(2))) it.remove();
                return Reply.ok("ok");
            case "removeproviderbytype":
                for (Iterator<JSONObject> it = a.providers.iterator(); it.hasNext(); ) {
                    JSONObject p = it.next();
                    if (p.optString("providerTypeUuid").equals(c.arg(2)) && p.optString("deviceUuid").equals(c.arg(3))) it.remove();
                }
                return Reply.ok("ok");
            case "accesstoken": {
                String token = Spotify.token(a);
                return token == null ? Reply.text(404, "no credentials") : Reply.ok(token);
            }

            // ztags
            case "getztags": return Reply.json(Query.page(ztags(a, true), i(c, 2), i(c, 3)));
            case "getztag": {
                for (JSONObject z : ztags(a, false))
                    if (z.optString("id").equals(c.arg(2))) return Reply.json(z);
                return Reply.text(404, "no such ztag");
            }
            case "createztag": {
                JSONObject z = obj("id", String.valueOf(StubServer.newId()), "streamType", c.arg(2), "name", c.arg(3),
                        "arguments", c.seg.size() > 4 ? c.arg(4) : "{}");
                a.ztags.add(z);
                return Reply.ok(z.getString("id"));
            }
            case "editztag": {
                for (JSONObject z : a.ztags)
                    if (z.optString("id").equals(c.arg(2))) z.put("name", c.arg(3)).put("arguments", c.seg.size() > 4 ? c.arg(4) : "{}");
                return Reply.ok("ok");
            }
            case "deleteztag": {
                for (Iterator<JSONObject> it = a.ztags.iterator(); it.hasNext(); )
                    if (it.next().optString("id").equals(c.arg(2))) it.remove();
                if (c.arg(3).equalsIgnoreCase("true"))
                    for (JSONObject d : a.dents.values()) removeToken(d, "tag", "ztag:" + c.arg(2));
                return Reply.ok("ok");
            }
            default:
                return Reply.text(404, "no such path " + c.raw);
        }
    }

    static double d(Call c, int i) {
        return Double.parseDouble(c.arg(i));
    }

    static int i(Call c, int i) {
        return c.arg(i).isEmpty() ? 0 : Integer.parseInt(c.arg(i));
    }

    static List<Object> list(JSONArray a) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.opt(i));
        return l;
    }

    // ---------------------------------------------------------------- sign-in and accounts

    /** ["ok", session, mail, uuid, tier, client, "upgrade-client"?], or 404 "no such account". */
    static Reply signin(Call c) {
        Account a = StubServer.bySigninId(c.arg(1));
        if (a == null) return Reply.text(404, "no such account");
        int build;
        try {
            build = Integer.parseInt(c.arg(4));
        } catch (NumberFormatException e) {
            build = 0;
        }
        return Reply.json(new JSONArray().put("ok").put(StubServer.openSession(a, c.arg(1))).put(a.mail).put(a.mldid).put(a.tier)
                .put(c.arg(2)).put(build < minimumBuild ? "upgrade-client" : ""));
    }

    /** createaccount / login answer {deviceUuid, mixpanelId} (the account's sign-in id); resetpassword answers ok. */
    static Reply account(Call c, String verb) throws JSONException {
        JSONObject body = new JSONObject(c.json());
        String mail = body.optString("mail").trim();
        Account a = StubServer.account(mail);
        if (verb.equals("createaccount")) {
            if (mail.isEmpty() || !mail.contains("@")) return Reply.text(400, "invalid mail address");
            if (a != null) return Reply.text(409, "account exists");
            a = StubServer.addAccount(mail, body.optString("password"), null, defaultProfile);
        } else if (a == null) {
            return Reply.text(404, "no such account");
        } else if (verb.equals("resetpassword")) {
            a.events.add(obj("event", "resetpassword", "data", mail));
            return Reply.ok("ok");
        } else if (!a.password.equals(body.optString("password"))) {
            return Reply.text(403, "wrong mail or password");
        }
        return Reply.ok(obj("deviceUuid", a.signinId(body.optString("deviceUuid")), "mixpanelId", a.mldid).toString());
    }

    /** Credentials: 8 push token, 12 Spotify, 14 purchase receipt (never verified here), 17 local provider. */
    static Reply credentials(Call c) throws JSONException {
        JSONObject body = new JSONObject(c.json());
        Account a = StubServer.bySigninId(body.optString("uuid"));
        if (a == null) return Reply.text(404, "no such account");
        a.credentials.add(body);
        switch (body.optInt("credential_type")) {
            case 14:
                return Reply.text(402, "receipt not verified");
            case 17: {
                JSONObject type = providerTypeByUuid(body.optString("providerTypeUuid"));
                if (type == null) return Reply.text(400, "unknown provider type");
                return addProvider(a, type.getInt("id"), body.optString("displayName"), body.optString("deviceUUID"));
            }
            default:
                return Reply.ok("ok");
        }
    }

    // ---------------------------------------------------------------- objects and uploads

    static Reply getTemporaryUrl(Call c, Account a) {
        return StubServer.getObject(c.arg(2)) == null ? Reply.text(404, "no such object") : Reply.ok(StubServer.objectUrl(c.base, c.arg(2)));
    }

    /** GET /object/<id>?temp_url_sig=..&temp_url_expires=..: the stored ciphertext. */
    static Reply object(Call c) {
        String id = c.arg(1), expires = c.query.get("temp_url_expires");
        if (expires == null || !StubServer.sign(id + expires).equals(c.query.get("temp_url_sig")))
            return Reply.text(403, "bad signature");
        if (Long.parseLong(expires) < System.currentTimeMillis() / 1000) return Reply.text(403, "expired");
        byte[] data = StubServer.OBJECTS.get(id);
        return data == null ? Reply.text(404, "no such object") : new Reply(200, "application/octet-stream", data);
    }

    /** {type:0 (blacklist), ids: the offered ids already stored for this originator and provider}. */
    static Reply dentsAvailable(Call c, Account a) throws JSONException {
        JSONObject body = new JSONObject(c.json());
        JSONArray ids = body.optJSONArray("ids"), known = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++)
            if (a.uploads.containsKey(body.optString("originator") + "|" + body.optString("provider") + "|" + ids.optString(i)))
                known.put(ids.optString(i));
        return Reply.json(obj("type", 0, "ids", known));
    }

    static Reply reportEvent(Call c, Account a) throws JSONException {
        String data = c.seg.size() > 3 ? StubServer.decode(c.rawSeg.get(3), true) : null;
        a.events.add(obj("event", c.arg(2), "data", data == null ? JSONObject.NULL : data));
        if (c.arg(2).equals("providerfailure") && data != null) {
            String type = new JSONObject(data).optString("provider_type");
            for (JSONObject p : a.providers)
                if (FRIENDLY.containsKey(type) && p.optInt("providerType") == FRIENDLY.get(type)) p.put("failed", true);
        }
        if (c.arg(2).equals("topicstate") && data != null) {
            JSONObject o = new JSONObject(data);
            JSONArray topics = o.getJSONArray("topics");
            for (int i = 0; i < topics.length(); i++) a.topicStates.put(topics.getString(i), o.getString("state"));
        }
        return Reply.ok("ok");
    }

    // ---------------------------------------------------------------- queries

    /** /query/<s>/{when|who|which|groups}/list/<filter>/<offset>/<limit>/<sort>, or /query/<s>/when/<id>/raw/... */
    static Reply query(Call c, Account a) throws JSONException {
        String what = c.arg(2);
        String[] idRaw = c.arg(3).split("/");
        if (what.equals("when") && (c.arg(4).equals("raw") || (idRaw.length > 1 && idRaw[1].equals("raw")))) {
            JSONObject d = a.dents.get(Long.parseLong(idRaw[0]));
            if (d == null) return Reply.text(404, "no such dent");
            byte[] raw = a.raw.get(d.getLong("dentId"));
            String content = raw != null ? Base64.getEncoder().encodeToString(raw) : d.optString("content", "");
            return Reply.json(obj("content", content, "contentType", d.optString("contentType")));   // the body's own type (an e-mail's is text/html)
        }
        int n = c.seg.size();
        String filter = c.arg(4), sort = c.arg(n - 1);
        int offset = Integer.parseInt(c.arg(n - 3)), limit = Integer.parseInt(c.arg(n - 2));
        switch (what) {
            case "when": {
                JSONArray out = new JSONArray();
                for (Object d : list(Query.page(Query.select(a, filter), offset, limit))) out.put(Query.out((JSONObject) d, c.base));
                return Reply.json(out);
            }
            case "who":
            case "which":
                return Reply.json(Query.page(Query.sortedDeets(a, what, filter, sort, c.base), offset, limit));
            case "groups":
                return Reply.json(Query.page(groups(a, filter), offset, limit));
            default:
                return Reply.text(404, "no such query " + what);
        }
    }

    /** Listening groups: runs of at least two music dents at most 30 minutes apart. */
    static List<JSONObject> groups(Account a, String filter) throws JSONException {
        List<JSONObject> groups = new ArrayList<>();
        JSONObject g = null;
        for (JSONObject d : Query.select(a, filter)) {   // newest first
            if (!d.optString("category").equals("music")) continue;
            long t = d.optLong("date");
            if (g == null || g.getLong("start") - t > 1800) {
                if (g != null && g.getInt("count") > 1) groups.add(g);
                g = obj("start", t, "stop", t, "count", 0, "imageDigests", new JSONArray(), "artists", new JSONArray());
            }
            g.put("start", t).put("count", g.getInt("count") + 1);
            if (d.has("imageDigest") && g.getJSONArray("imageDigests").length() < 4) g.getJSONArray("imageDigests").put(d.getString("imageDigest"));
            Query.addAll(g.getJSONArray("artists"), d.optJSONArray("artists"));
        }
        if (g != null && g.getInt("count") > 1) groups.add(g);
        return groups;
    }

    /** The most used place name of the located dents in the area ("displayName" of their location), else "". */
    static String placeName(Account a, double minLat, double minLng, double latSpan, double lngSpan) {
        JSONObject area = obj("operation", "inArea", "minLatitude", minLat, "minLongitude", minLng, "latitudeSpan", latSpan, "longitudeSpan", lngSpan);
        Map<String, Integer> names = new LinkedHashMap<>();
        String best = "";
        for (JSONObject d : a.dents.values()) {
            String name = d.optJSONObject("location") == null ? "" : d.optJSONObject("location").optString("displayName");
            if (name.isEmpty() || !Query.match(a, area, d)) continue;
            names.put(name, names.containsKey(name) ? names.get(name) + 1 : 1);
            if (best.isEmpty() || names.get(name) > names.get(best)) best = name;
        }
        return best;
    }

    /** Provider types of the filter's dents: [{uuid, displayName, digest, url, dentCount}]. */
    static JSONArray queryProviders(Account a, String filter, String base) throws JSONException {
        Map<Integer, JSONObject> out = new LinkedHashMap<>();
        for (JSONObject d : Query.select(a, filter)) {
            JSONObject type = d.has("providerType") ? providerTypeById(d.getInt("providerType")) : null;
            if (type == null) continue;
            JSONObject p = out.get(type.getInt("id"));
            if (p == null)
                out.put(type.getInt("id"), p = obj("uuid", type.getString("uuid"), "displayName", type.getString("displayName"),
                        "digest", type.getString("imageDigest"), "url", StubServer.objectUrl(base, type.getString("imageDigest")), "dentCount", 0));
            p.put("dentCount", p.getInt("dentCount") + 1);
        }
        return StubServer.array(out.values());
    }

    /** The user's most used tags (name "tag"), most used first. */
    static JSONArray commonTags(Account a) throws JSONException {
        JSONArray out = new JSONArray(), all = Query.tokens(a, "", "", -1);
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("name").equals("tag") && out.length() < 20) out.put(all.getJSONObject(i));
        return out;
    }

    /**
     * [{messageId, type, title, body, read}]: a storage limit message while a free account is over
     * its limit, one per failed provider account, then the test's own; read once a "messageread"
     * event named their id.
     */
    static JSONArray messages(Account a) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        JSONObject storage = Query.storage(a);
        if (storage.getLong("limit") > 0 && storage.getLong("used") > storage.getLong("limit"))
            all.add(obj("messageId", 1, "type", "storagelimit", "title", "Storage full", "body", "Your free storage is used up."));
        for (JSONObject p : a.providers)
            if (p.optBoolean("failed"))
                all.add(obj("messageId", (int) (p.getLong("id") % 100000) + 100, "type", "providerfailed", "title", "Provider failed",
                        "body", p.getString("displayName").substring(p.getString("displayName").indexOf(':') + 1) + " needs your attention."));
        all.addAll(a.messages);
        JSONArray out = new JSONArray();
        for (JSONObject m : all) {
            boolean read = false;
            for (JSONObject e : a.events)
                read |= e.optString("event").equals("messageread") && e.optString("data").startsWith("{")
                        && new JSONObject(e.optString("data")).optInt("messageId", -1) == m.optInt("messageId");
            out.put(new JSONObject(m.toString()).put("read", String.valueOf(read)));
        }
        return out;
    }

    // ---------------------------------------------------------------- tags and people

    /** Args: filter, dentId or -1 (all of the filter's dents), name, value. */
    static Reply addTag(Call c, Account a) throws JSONException {
        String filter = c.arg(2), id = c.arg(3), name = c.arg(4), value = c.arg(5);
        int n = 0;
        for (JSONObject d : Query.select(a, filter)) {
            if (!id.equals("-1") && !id.equals(d.optString("dentId"))) continue;
            if (!Query.hasToken(d, name, value)) {
                d.getJSONArray("searchTokens").put(obj("name", name, "value", value, "displayValue", value, "category", 1));
                n++;
            }
        }
        return Reply.ok("ok " + n);
    }

    static void removeToken(JSONObject d, String name, String value) {
        JSONArray t = d.optJSONArray("searchTokens");
        for (int i = t == null ? -1 : t.length() - 1; i >= 0; i--)
            if (t.optJSONObject(i).optString("name").equals(name) && t.optJSONObject(i).optString("value").equals(value)) t.remove(i);
    }

    /** /mergecontacts/<s>/<id,id,...>/<killId>/<keepId>: every listed person becomes the keep person. */
    static Reply merge(Call c, Account a) throws JSONException {
        Map<String, JSONObject> people = new LinkedHashMap<>();
        for (JSONObject p : Query.deets(a, "who", "", c.base)) people.put(p.getString("id"), p);
        JSONObject keep = people.get(c.arg(4));
        if (keep == null) return Reply.text(404, "no such person");
        List<String> ids = new ArrayList<>(java.util.Arrays.asList(c.arg(2).split(",")));
        ids.add(c.arg(3));
        for (String id : ids) {
            JSONObject kill = people.get(id);
            if (kill == null || kill == keep) continue;
            for (JSONObject d : a.dents.values()) {
                JSONArray t = d.optJSONArray("searchTokens");
                for (int i = 0; t != null && i < t.length(); i++) {
                    JSONObject token = t.getJSONObject(i);
                    if (token.optString("name").equals("person") && token.optString("value").equals(kill.getString("value"))) {
                        token.put("value", keep.getString("value")).put("displayValue", keep.getString("displayValue"));
                        if (!token.has("phones")) token.put("phones", new JSONArray());
                        if (!token.has("emails")) token.put("emails", new JSONArray());
                        Query.addAll(token.getJSONArray("phones"), kill.optJSONArray("phones"));
                        Query.addAll(token.getJSONArray("emails"), kill.optJSONArray("emails"));
                    }
                }
            }
        }
        return Reply.ok("ok");
    }

    // ---------------------------------------------------------------- providers and ztags

    /** The catalogue; premium-only types are disabled for free accounts. */
    static JSONArray providerTypes(Account a, String base) throws JSONException {
        JSONArray out = new JSONArray();
        for (Object[] t : TYPES) {
            JSONObject type = new JSONObject(providerTypeById((Integer) t[0]).toString());
            type.put("imageURL", StubServer.objectUrl(base, type.getString("imageDigest")))
                    .put("enabled", !(type.getBoolean("premium") && a.tier.equals("free")));
            out.put(type);
        }
        return out;
    }

    static Reply addProvider(Account a, int typeId, String name, String deviceUuid) throws JSONException {
        JSONObject type = providerTypeById(typeId);
        if (type == null) return Reply.text(400, "unknown provider type");
        if (type.getBoolean("premium") && a.tier.equals("free")) return Reply.text(403, "premium required");
        for (JSONObject p : a.providers)
            if (p.getInt("providerType") == typeId && String.valueOf(deviceUuid).equals(p.optString("deviceUuid", "null"))
                    && p.getString("displayName").endsWith(":" + name)) {
                p.put("failed", false);
                return Reply.ok("ok");
            }
        JSONObject p = obj("id", StubServer.newId(), "providerType", typeId, "providerTypeUuid", type.getString("uuid"),
                "displayName", type.getString("abbreviation") + ":" + name, "failed", false);
        if (deviceUuid != null) p.put("deviceUuid", deviceUuid);
        a.providers.add(p);
        return Reply.ok("ok");
    }

    /**
     * The ztags with what they match: dents whose text holds one of the phrases, the address or
     * the registration number get the tag "ztag:<id>"; footprints counts them, providerTypes
     * lists their provider types.
     */
    static List<JSONObject> ztags(Account a, boolean summary) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject z : a.ztags) {
            JSONObject args = new JSONObject(z.optString("arguments", "{}"));
            List<String> needles = new ArrayList<>();
            JSONArray phrases = args.optJSONArray("phrases");
            for (int i = 0; phrases != null && i < phrases.length(); i++) needles.add(phrases.getString(i));
            for (String k : new String[] {"thoroughfare", "registrationNumber"})
                if (!args.optString(k).isEmpty()) needles.add(args.optString(k));
            JSONArray types = new JSONArray();
            int footprints = 0;
            for (JSONObject d : a.dents.values()) {
                String text = Query.text(a, d);
                boolean hit = false;
                for (String s : needles) hit |= !s.trim().isEmpty() && text.contains(s.toLowerCase());
                if (!hit) continue;
                footprints++;
                if (!Query.hasToken(d, "tag", "ztag:" + z.getString("id")))
                    d.getJSONArray("searchTokens").put(obj("name", "tag", "value", "ztag:" + z.getString("id"), "displayValue", z.optString("name"), "category", 2));
                boolean has = false;
                for (int i = 0; i < types.length(); i++) has |= types.getInt(i) == d.optInt("providerType", -1);
                if (!has && d.has("providerType")) types.put(d.getInt("providerType"));
            }
            JSONObject o = new JSONObject(z.toString()).put("footprints", footprints).put("providerCount", types.length()).put("providerTypes", types);
            out.add(summary ? obj("id", o.get("id"), "name", o.optString("name"), "streamType", o.optString("streamType"),
                    "footprints", footprints, "providerCount", types.length()) : o);
        }
        return out;
    }

    /** Width / height of an image, or 1. */
    static double aspect(byte[] image) {
        try {
            BufferedImage i = ImageIO.read(new ByteArrayInputStream(image));
            return i == null ? 1 : (double) i.getWidth() / i.getHeight();
        } catch (Exception e) {
            return 1;
        }
    }
}
