package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.StubServer.Call;
import stub.StubServer.Reply;

import static stub.StubServer.obj;

/**
 * Stand-in for the Spotify Web API paths the app calls (https://api.spotify.com/v1/..., served on
 * 127.0.0.1:443 by stub/StubServer, for tests and the start). Access tokens come from the app
 * server's /accesstoken for an account with a connected Spotify provider.
 */
public final class Spotify {

    /** Access token -> Spotify user id; a test clears it to let the tokens given out expire. */
    public static final Map<String, String> TOKENS = new HashMap<>();
    /** Playlists by id: {id, name, owner, public, collaborative, description, tracks:[uri], snapshot_id, image?}. */
    public static final Map<String, JSONObject> PLAYLISTS = new LinkedHashMap<>();
    /** What /v1/me/player/play was last asked to play, per user: {context_uri}. */
    public static final Map<String, JSONObject> PLAYER = new HashMap<>();

    private Spotify() { }

    /** A token for the account's connected Spotify user, or null when it has none. */
    static String token(Account a) {
        for (JSONObject p : a.providers)
            if (p.optInt("providerType") == Darcy.SPOTIFY) {
                String user = p.optString("displayName").substring(p.optString("displayName").indexOf(':') + 1);
                String token = UUID.randomUUID().toString().replace("-", "");
                TOKENS.put(token, user.isEmpty() ? a.mldid : user);
                return token;
            }
        return null;
    }

    public static synchronized List<JSONObject> playlists() {
        return new ArrayList<>(PLAYLISTS.values());
    }

    static Reply route(Call c) throws Exception {
        String auth = c.headers.containsKey("authorization") ? c.headers.get("authorization") : "";
        String user = TOKENS.get(auth.replaceFirst("^Bearer ", ""));
        if (user == null) return error(401, "Invalid access token");
        List<String> s = c.seg;   // after /v1
        if (s.size() == 1 && s.get(0).equals("me") && c.method.equals("GET"))
            return Reply.json(obj("id", user, "uri", "spotify:user:" + user, "display_name", user));
        if (s.size() == 3 && s.get(0).equals("me") && s.get(2).equals("play") && c.method.equals("PUT")) {
            PLAYER.put(user, new JSONObject(c.body.isEmpty() ? "{}" : c.body));
            return Reply.json(new JSONObject());
        }
        if (s.size() < 3 || !s.get(0).equals("users") || !s.get(2).equals("playlists")) return error(404, "Service not found");
        if (!s.get(1).equals(user)) return error(403, "Not the owner");
        if (s.size() == 3 && c.method.equals("POST")) {
            JSONObject body = new JSONObject(c.body);
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            JSONObject p = obj("id", id, "name", body.optString("name"), "owner", user, "public", body.optBoolean("public"),
                    "collaborative", body.optBoolean("collaborative"), "description", body.optString("description"),
                    "uri", "spotify:playlist:" + id, "tracks", new JSONArray(), "snapshot_id", UUID.randomUUID().toString());
            PLAYLISTS.put(id, p);
            return new Reply(201, "application/json", p.toString().getBytes("UTF-8"));
        }
        JSONObject p = s.size() > 3 ? PLAYLISTS.get(s.get(3)) : null;
        if (p == null || !p.getString("owner").equals(user)) return error(404, "Playlist not found");
        if (s.size() == 5 && s.get(4).equals("tracks") && (c.method.equals("PUT") || c.method.equals("POST"))) {
            JSONArray uris = new JSONObject(c.body).optJSONArray("uris");
            JSONArray tracks = c.method.equals("PUT") ? new JSONArray() : p.getJSONArray("tracks");
            for (int i = 0; uris != null && i < uris.length(); i++) tracks.put(uris.getString(i));
            p.put("tracks", tracks).put("snapshot_id", UUID.randomUUID().toString());
            return Reply.json(obj("snapshot_id", p.getString("snapshot_id")));
        }
        if (s.size() == 5 && s.get(4).equals("images") && c.method.equals("PUT")) {
            p.put("image", c.body);
            return Reply.json(new JSONObject());
        }
        return error(405, "Method not allowed");
    }

    static Reply error(int status, String message) {
        Reply r = Reply.json(obj("error", obj("status", status, "message", message)));
        r.status = status;
        return r;
    }
}
