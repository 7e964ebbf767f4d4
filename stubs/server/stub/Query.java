/*
 * Evaluates nested filter JSON (and, or, not over category, period, tokens, text, area, ids and
 * provider types) against an account's dent objects; select applies it, drops dents tagged
 * zynapp:hide and orders the rest newest first, by date and then dentId. Every other query builds
 * on select, and the people and tag lists also build on deets: counts, bounds, time spans,
 * timeline and map clusters, sorted deets with their indexes, token suggestions, topics,
 * per-provider statistics and storage use. Account fields are only read, never changed, and
 * returned image URLs are signed through StubServer.objectUrl with the caller's base.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stub.StubServer.obj;

/**
 * Queries of the stand-in server (stub/StubServer, for tests and the start): evaluates the app's
 * filter JSON over an account's dents and computes counts, lists, clusters, people / tag lists
 * and indexes, topics and statistics from them.
 */
final class Query {

    static final String[] CATEGORIES = {"media", "event", "document", "message", "contact", "music"};

    private Query() { }

    // ---------------------------------------------------------------- filters

    static JSONObject parse(String filter) {
        try {
            return filter == null || filter.trim().isEmpty() ? new JSONObject() : new JSONObject(filter);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad filter " + filter);
        }
    }

    static boolean match(Account a, JSONObject f, JSONObject d) {
        if (f == null) return true;
        String op = f.optString("operation");
        switch (op) {
            case "and":
            case "or": {
                JSONArray parts = f.optJSONArray("conjuncts");
                if (parts == null) parts = f.optJSONArray("disjuncts");
                if (parts == null) parts = f.optJSONArray("operands");
                boolean and = op.equals("and");
                for (int i = 0; parts != null && i < parts.length(); i++)
                    if (match(a, parts.optJSONObject(i), d) != and) return !and;
                return and || parts == null || parts.length() == 0;
            }
            case "not":
                return !match(a, f.optJSONObject("operand"), d);
            case "inCategories": {
                JSONArray c = f.optJSONArray("categories");
                for (int i = 0; c != null && i < c.length(); i++)
                    if (c.optString(i).equalsIgnoreCase(d.optString("category"))) return true;
                return c == null || c.length() == 0;
            }
            case "inPeriod": {
                long t = d.optLong("date"), from = f.optLong("from", 0), to = f.optLong("to", 0);
                return t >= from && (to <= 0 || t <= to);
            }
            case "inSearchTokens": {
                JSONArray t = f.optJSONArray("tokens");
                for (int i = 0; t != null && i < t.length(); i++) {
                    JSONObject token = t.optJSONObject(i);
                    if (token == null) continue;
                    String name = token.optString("name");
                    if (name.equals("fts") ? !text(a, d).contains(token.optString("value").toLowerCase(Locale.ROOT)) : !hasToken(d, name, token.optString("value")))
                        return false;
                }
                return true;
            }
            case "inTextTokens": {
                JSONArray t = f.optJSONArray("tokens");
                String text = text(a, d);
                for (int i = 0; t != null && i < t.length(); i++)
                    if (!text.contains(t.optString(i).toLowerCase(Locale.ROOT))) return false;
                return true;
            }
            case "inArea": {
                JSONObject l = d.optJSONObject("location");
                if (l == null) return false;
                double lat = l.optDouble("latitude"), lng = l.optDouble("longitude");
                double minLat = f.optDouble("minLatitude"), minLng = f.optDouble("minLongitude");
                double dLng = lng - minLng;
                if (dLng < 0) dLng += 360;
                return lat >= minLat && lat <= minLat + f.optDouble("latitudeSpan") && dLng <= f.optDouble("longitudeSpan");
            }
            case "inDentIds": {
                JSONArray ids = f.optJSONArray("ids");
                for (int i = 0; ids != null && i < ids.length(); i++)
                    if (ids.optLong(i) == d.optLong("dentId")) return true;
                return false;
            }
            case "inProviderTypes": {
                JSONArray p = f.optJSONArray("providerTypes");
                for (int i = 0; p != null && i < p.length(); i++)
                    if (p.optString(i).equals(d.optString("providerTypeUuid")) || p.optString(i).equals(d.optString("providerType")))
                        return true;
                return false;
            }
            default:
                return true;   // the empty filter
        }
    }

    /** Whether the dent has the token; value may also be the id of a people / tags row (as DeetView filters by it). */
    static boolean hasToken(JSONObject d, String name, String value) {
        JSONArray t = d.optJSONArray("searchTokens"), artists = d.optJSONArray("artists");
        if (name.equals("contact")) name = "person";
        for (int i = 0; (name.equals("artist") || name.isEmpty()) && artists != null && i < artists.length(); i++)
            if (artists.optString(i).equals(value) || deetId("artist:" + artists.optString(i)).equals(value)) return true;
        for (int i = 0; t != null && i < t.length(); i++) {
            JSONObject x = t.optJSONObject(i);
            if (x != null && (name.isEmpty() || name.equals(x.optString("name")))
                    && (x.optString("value").equals(value) || deetId(x.optString("name") + ":" + x.optString("value")).equals(value)))
                return true;
        }
        return false;
    }

    /** Lower-case searchable text of a dent: title, tokens and textual content. */
    static String text(Account a, JSONObject d) {
        StringBuilder sb = new StringBuilder(d.optString("title")).append('\n');
        JSONArray t = d.optJSONArray("searchTokens");
        for (int i = 0; t != null && i < t.length(); i++)
            sb.append(t.optJSONObject(i).optString("displayValue")).append('\n').append(t.optJSONObject(i).optString("value")).append('\n');
        byte[] raw = a.raw.get(d.optLong("dentId"));
        if (raw != null && !d.optString("contentType").startsWith("image/")) sb.append(new String(raw, StandardCharsets.UTF_8));
        else if (d.has("content")) sb.append(new String(Base64.getMimeDecoder().decode(d.optString("content")), StandardCharsets.UTF_8));
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /** The account's dents that pass the filter, newest first; dents tagged zynapp:hide are left out. */
    static List<JSONObject> select(Account a, String filter) {
        JSONObject f = parse(filter);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : a.dents.values())
            if (match(a, f, d) && !hasToken(d, "tag", "zynapp:hide")) out.add(d);
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                int c = Long.compare(y.optLong("date"), x.optLong("date"));
                return c != 0 ? c : Long.compare(y.optLong("dentId"), x.optLong("dentId"));
            }
        });
        return out;
    }

    /** A dent as sent: a copy whose object URLs are freshly signed for this server. */
    static JSONObject out(JSONObject d, String base) throws JSONException {
        JSONObject o = new JSONObject(d.toString());
        if (o.has("digest")) o.put("contentURL", StubServer.objectUrl(base, o.getString("digest")));
        if (o.has("imageDigest")) o.put("imageURL", StubServer.objectUrl(base, o.getString("imageDigest")));
        if (o.has("providerTypeImageDigest")) o.put("providerTypeImageURL", StubServer.objectUrl(base, o.getString("providerTypeImageDigest")));
        return o;
    }

    static JSONArray page(List<?> items, int offset, int limit) {
        JSONArray a = new JSONArray();
        for (int i = Math.max(0, offset); i < items.size() && (limit < 0 || i < offset + limit); i++) a.put(items.get(i));
        return a;
    }

    // ---------------------------------------------------------------- counts, area, time

    /** Bounds of the located dents: {minLatitude, minLongitude, latitudeSpan, longitudeSpan, count}. */
    static JSONObject area(Account a, String filter) {
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        int n = 0;
        for (JSONObject d : select(a, filter)) {
            JSONObject l = d.optJSONObject("location");
            if (l == null) continue;
            n++;
            minLat = Math.min(minLat, l.optDouble("latitude"));
            maxLat = Math.max(maxLat, l.optDouble("latitude"));
            minLng = Math.min(minLng, l.optDouble("longitude"));
            maxLng = Math.max(maxLng, l.optDouble("longitude"));
        }
        if (n == 0) return obj("count", 0);
        return obj("minLatitude", minLat, "minLongitude", minLng, "latitudeSpan", maxLat - minLat,
                "longitudeSpan", maxLng - minLng, "count", n);
    }

    /** First, median and last date (s) of the filter's dents: {start, median, end, count}. */
    static JSONObject time(Account a, String filter) {
        List<JSONObject> d = select(a, filter);
        if (d.isEmpty()) return obj("count", 0);
        return obj("start", d.get(d.size() - 1).optLong("date"), "median", d.get(d.size() / 2).optLong("date"),
                "end", d.get(0).optLong("date"), "count", d.size());
    }

    /** Dents per category: {media: n, ..., total: n}. */
    static JSONObject categoryCounts(Account a, String filter) throws JSONException {
        JSONObject o = new JSONObject();
        for (String c : CATEGORIES) o.put(c, 0);
        List<JSONObject> d = select(a, filter);
        for (JSONObject x : d)
            if (o.has(x.optString("category"))) o.put(x.optString("category"), o.getInt(x.optString("category")) + 1);
        return o.put("total", d.size());
    }

    // ---------------------------------------------------------------- clusters

    /** {dentClusters:[{slot, time, category, contentType, count, imageDigest?, imageURL?}]} of one timeline block. */
    static JSONObject timeClusters(Account a, long startSec, String period, String filter, String tz, String base) throws JSONException {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tz));
        int slots, field;
        switch (period) {
            case "day": slots = 24; field = Calendar.HOUR; break;
            case "month":
                cal.setTimeInMillis(startSec * 1000);
                slots = cal.getActualMaximum(Calendar.DAY_OF_MONTH); field = Calendar.DAY_OF_MONTH; break;
            case "year": slots = 12; field = Calendar.MONTH; break;
            default: slots = 10; field = Calendar.YEAR; break;
        }
        long[] bounds = new long[slots + 1];
        for (int i = 0; i <= slots; i++) {
            cal.setTimeInMillis(startSec * 1000);
            cal.add(field, i);
            bounds[i] = cal.getTimeInMillis() / 1000;
        }
        Map<String, JSONObject> clusters = new LinkedHashMap<>();
        for (JSONObject d : select(a, filter)) {
            long t = d.optLong("date");
            if (t < bounds[0] || t >= bounds[slots]) continue;
            int slot = 0;
            while (t >= bounds[slot + 1]) slot++;
            String key = slot + ":" + d.optString("category");
            JSONObject c = clusters.get(key);
            if (c == null) {
                clusters.put(key, c = obj("slot", slot, "time", bounds[slot], "category", d.optString("category"),
                        "contentType", d.optString("contentType"), "count", 0));
            }
            c.put("count", c.getInt("count") + 1);
            if (!c.has("imageDigest") && d.has("imageDigest"))
                c.put("imageDigest", d.getString("imageDigest")).put("imageURL", StubServer.objectUrl(base, d.getString("imageDigest")));
        }
        return obj("dentClusters", StubServer.array(clusters.values()));
    }

    /**
     * {dentClusters:[{location, category, count, imageDigest?, imageURL?, filter}]}: the located
     * dents in the area, joined greedily per category when they lie within radius pixels on a
     * width x height map.
     */
    static JSONObject geoClusters(Account a, double minLat, double minLng, double latSpan, double lngSpan, String filter,
                                  int width, int height, int radius, String base) throws JSONException {
        JSONObject area = obj("operation", "inArea", "minLatitude", minLat, "minLongitude", minLng,
                "latitudeSpan", latSpan, "longitudeSpan", lngSpan);
        List<double[]> centers = new ArrayList<>();
        List<List<JSONObject>> members = new ArrayList<>();
        JSONObject f = parse(filter);
        for (JSONObject d : select(a, "")) {
            if (!match(a, f, d) || !match(a, area, d)) continue;
            JSONObject l = d.getJSONObject("location");
            double lng = l.getDouble("longitude") - minLng;
            if (lng < 0) lng += 360;
            double x = lng / Math.max(lngSpan, 1e-9) * width;
            double y = (minLat + latSpan - l.getDouble("latitude")) / Math.max(latSpan, 1e-9) * height;
            int k = 0;   // the first cluster of the same category within the radius
            while (k < centers.size() && (!members.get(k).get(0).optString("category").equals(d.optString("category"))
                    || Math.hypot(centers.get(k)[0] - x, centers.get(k)[1] - y) > radius)) k++;
            if (k == centers.size()) {
                centers.add(new double[] {x, y});
                members.add(new ArrayList<JSONObject>());
            }
            members.get(k).add(d);
        }
        JSONArray out = new JSONArray();
        for (List<JSONObject> m : members) {
            double lat = 0, lng = 0;
            JSONArray ids = new JSONArray();
            JSONObject image = null;
            for (JSONObject d : m) {
                lat += d.getJSONObject("location").getDouble("latitude") / m.size();
                lng += d.getJSONObject("location").getDouble("longitude") / m.size();
                ids.put(d.getLong("dentId"));
                if (image == null && d.has("imageDigest")) image = d;
            }
            String category = m.get(0).optString("category");
            JSONObject c = obj("location", obj("latitude", lat, "longitude", lng), "category", category, "count", m.size(),
                    "filter", obj("operation", "inDentIds", "ids", ids, "displayName", m.size() + " " + category));
            if (image != null) c.put("imageDigest", image.getString("imageDigest")).put("imageURL", StubServer.objectUrl(base, image.getString("imageDigest")));
            out.put(c);
        }
        return obj("dentClusters", out);
    }

    // ---------------------------------------------------------------- people and tags

    /** People ("who") or tags ("which") found in the filter's dents, with counts, phones, emails and latest date. */
    static List<JSONObject> deets(Account a, String kind, String filter, String base) throws JSONException {
        Map<String, JSONObject> deets = new LinkedHashMap<>();
        boolean people = kind.equals("who");
        for (JSONObject d : select(a, filter)) {
            JSONArray t = new JSONArray(d.optString("searchTokens", "[]")), artists = d.optJSONArray("artists");
            for (int i = 0; !people && artists != null && i < artists.length(); i++)
                t.put(obj("name", "artist", "value", artists.getString(i), "displayValue", artists.getString(i), "category", 2));
            for (int i = 0; i < t.length(); i++) {
                JSONObject token = t.getJSONObject(i);
                String name = token.optString("name");
                if (name.equals("person") != people || name.isEmpty() || token.optString("value").isEmpty()
                        || token.optString("value").startsWith("zynapp:")) continue;
                String key = name + ":" + token.optString("value");
                JSONObject e = deets.get(key);
                if (e == null) {
                    String display = token.optString("displayValue", token.optString("value"));
                    deets.put(key, e = obj("id", deetId(key), "displayName", display, "fullName", display,
                            "abbreviatedName", initials(display), "deetName", name, "deetCategory", token.optInt("category", 1),
                            "name", name, "value", token.optString("value"), "displayValue", display,
                            "phones", new JSONArray(), "emails", new JSONArray(), "dentCount", 0, "date", d.optLong("date")));
                }
                e.put("dentCount", e.getInt("dentCount") + 1);
                addAll(e.getJSONArray("phones"), token.optJSONArray("phones"));
                addAll(e.getJSONArray("emails"), token.optJSONArray("emails"));
                if (!e.has("imageDigest") && people && d.optString("category").equals("contact") && d.has("imageDigest"))
                    e.put("imageType", "image").put("imageDigest", d.getString("imageDigest"))
                            .put("imageURL", StubServer.objectUrl(base, d.getString("imageDigest")));
            }
        }
        return new ArrayList<>(deets.values());
    }

    /** Deets sorted by count, time or alphabetic, each with its section heading in "partition". */
    static List<JSONObject> sortedDeets(Account a, String kind, String filter, final String sort, String base) throws JSONException {
        List<JSONObject> list = deets(a, kind, filter, base);
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                int c = sort.equals("count") ? Integer.compare(y.optInt("dentCount"), x.optInt("dentCount"))
                        : sort.equals("time") ? Long.compare(y.optLong("date"), x.optLong("date")) : 0;
                return c != 0 ? c : x.optString("displayName").compareToIgnoreCase(y.optString("displayName"));
            }
        });
        int max = list.isEmpty() ? 1 : Math.max(1, list.get(0).optInt("dentCount"));
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (JSONObject e : list) {
            String p;
            if (sort.equals("count")) p = String.valueOf(e.optInt("dentCount") * 100 / max);
            else if (sort.equals("time")) {
                cal.setTimeInMillis(e.optLong("date") * 1000);
                p = String.format(Locale.US, "%tb %<tY", cal);
            } else p = section(e.optString("displayName"));
            e.put("partition", p);
        }
        return list;
    }

    /** [{partition, offset, count}] of the alphabetic list. */
    static JSONArray index(Account a, String kind, String filter, String base) throws JSONException {
        JSONArray out = new JSONArray();
        List<JSONObject> list = sortedDeets(a, kind, filter, "alphabetic", base);
        for (int i = 0; i < list.size(); i++) {
            String p = list.get(i).getString("partition");
            JSONObject last = out.length() == 0 ? null : out.getJSONObject(out.length() - 1);
            if (last != null && last.getString("partition").equals(p)) last.put("count", last.getInt("count") + 1);
            else out.put(obj("partition", p, "offset", i, "count", 1));
        }
        return out;
    }

    static String section(String name) {
        char c = name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
        return Character.isLetter(c) ? String.valueOf(c) : "#";
    }

    static String deetId(String key) {
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    static String initials(String name) {
        StringBuilder sb = new StringBuilder();
        for (String w : name.trim().split("\\s+"))
            if (!w.isEmpty() && sb.length() < 2) sb.append(Character.toUpperCase(w.charAt(0)));
        return sb.toString();
    }

    static void addAll(JSONArray to, JSONArray from) {
        for (int i = 0; from != null && i < from.length(); i++) {
            boolean has = false;
            for (int j = 0; j < to.length(); j++) has |= to.optString(j).equals(from.optString(i));
            if (!has) to.put(from.optString(i));
        }
    }

    /** Search tokens {name, value, displayValue, category} of the filter's dents, most used first. */
    static JSONArray tokens(Account a, String filter, String prefix, int limit) throws JSONException {
        List<JSONObject> all = deets(a, "which", filter, "");
        all.addAll(deets(a, "who", filter, ""));
        Collections.sort(all, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Integer.compare(y.optInt("dentCount"), x.optInt("dentCount"));
            }
        });
        JSONArray out = new JSONArray();
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        for (JSONObject e : all) {
            String display = e.getString("displayValue").toLowerCase(Locale.ROOT);
            if (!p.isEmpty() && !display.startsWith(p) && !display.contains(" " + p)) continue;
            if (out.length() == limit) break;
            out.put(obj("name", e.getString("name"), "value", e.getString("value"), "displayValue", e.getString("displayValue"),
                    "category", e.getInt("deetCategory"), "dentCount", e.getInt("dentCount")));
        }
        return out;
    }

    // ---------------------------------------------------------------- topics, statistics, storage

    /** One topic per tag, event, artist or person found on at least two dents. */
    static JSONArray topics(Account a, String base) throws JSONException {
        JSONArray out = new JSONArray();
        List<JSONObject> all = deets(a, "which", "", base);
        all.addAll(deets(a, "who", "", base));
        for (JSONObject e : all) {
            if (e.getInt("dentCount") < 2) continue;
            JSONObject token = obj("name", e.getString("name"), "value", e.getString("value"), "displayValue", e.getString("displayValue"));
            JSONObject filter = obj("operation", "inSearchTokens", "tokens", new JSONArray().put(token), "displayName", e.getString("displayValue"));
            JSONArray images = new JSONArray();
            for (JSONObject d : select(a, filter.toString()))
                if (d.has("imageDigest") && images.length() < 4)
                    images.put(obj("digest", d.getString("imageDigest"), "url", StubServer.objectUrl(base, d.getString("imageDigest"))));
            String uuid = e.getString("id");
            String name = e.getString("name");
            String type = name.equals("person") ? "contact" : name.equals("event") ? "event" : name.equals("tag") ? "tag" : "music";
            out.put(obj("uuid", uuid, "state", a.topicStates.containsKey(uuid) ? a.topicStates.get(uuid) : "new", "frozen", false,
                    "displayName", e.getString("displayValue"), "categoryNames", a.savedTopics.contains(uuid) ? new JSONArray().put("Discover").put("Saved") : new JSONArray().put("Discover"), "topicType", type,
                    "queryFilter", filter, "images", images, "dentCount", e.getInt("dentCount")));
        }
        return out;
    }

    /** Per provider type with dents: {providerType, displayName, imageDigest, imageURL, statistics:[last 24 h, last 7 days, all]}. */
    static JSONArray statistics(Account a, String base) throws JSONException {
        Map<Integer, int[]> counts = new LinkedHashMap<>();
        long now = System.currentTimeMillis() / 1000;
        for (JSONObject d : select(a, "")) {
            if (!d.has("providerType")) continue;
            int[] c = counts.get(d.getInt("providerType"));
            if (c == null) counts.put(d.getInt("providerType"), c = new int[3]);
            long age = now - d.optLong("date");
            if (age < 86400) c[0]++;
            if (age < 7 * 86400) c[1]++;
            c[2]++;
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, int[]> e : counts.entrySet()) {
            JSONObject type = Darcy.providerTypeById(e.getKey());
            JSONObject s = obj("providerType", e.getKey(), "statistics", new JSONArray().put(e.getValue()[0]).put(e.getValue()[1]).put(e.getValue()[2]),
                    "displayName", type == null ? "Provider " + e.getKey() : type.getString("displayName"));
            if (type != null) s.put("imageDigest", type.getString("imageDigest")).put("imageURL", StubServer.objectUrl(base, type.getString("imageDigest")));
            out.put(s);
        }
        return out;
    }

    /** {limit, used, cutoff_date}: bytes of raw content; on the free tier dents older than what fits are cut off. */
    static JSONObject storage(Account a) {
        long used = 0, cutoff = 0;
        long limit = a.tier.equals("free") ? a.freeLimit : 0;
        for (JSONObject d : select(a, "")) {
            byte[] r = a.raw.get(d.optLong("dentId"));
            used += r == null ? 0 : r.length;
            if (limit > 0 && used > limit && cutoff == 0) cutoff = d.optLong("date");
        }
        return obj("limit", limit, "used", used, "cutoff_date", cutoff);
    }
}
