/*
 * Stand-in for Kodi, the media player on the TV that the app drives (not rebuilt, a plain stand-in):
 * JSON-RPC 2.0 over HTTP POST /jsonrpc (request in the body), HTTP Basic authentication when a user is
 * set, answering only the methods the app sends, in Kodi's published result shapes. Sources, folders,
 * files, PVR channels and recordings come from kodi-seed.json beside it; one player (playerid 1)
 * whose item, speed, position and audio/subtitle streams follow the calls.
 * In-process: KodiStandIn k = KodiStandIn.start(user, pass) (free 127.0.0.1 port; null or "" user =
 * no authentication), k.port(), k.stop(); for tests: playingFile(), playingChannelId(), isPlaying(),
 * isPaused(), positionSeconds(), audioIndex(), subtitleIndex(), methods() (canonical names received);
 * k.alignRecordings(tvheadendStandIn.dvrEntries()) gives the recordings the exact DVR starts.
 */
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves a fixed set of JSON-RPC methods from seeded JSON, with one simulated video player whose
 * position comes from the wall clock; nothing is decoded or played. Any other method gets -32601
 * "Method not found.", whereas Kodi implements many more namespaces. GetActivePlayers only ever
 * reports player 1 of type video, while Kodi can also report its audio and picture players.
 */
public class KodiStandIn
{
    static final String[] METHODS = {"JSONRPC.Ping", "Player.GetActivePlayers", "Player.GetItem",
            "Player.GetProperties", "Player.Seek", "Player.SetSubtitle", "Player.SetAudioStream", "Player.Stop",
            "Player.PlayPause", "Player.Open", "Files.GetSources", "Files.GetDirectory", "PVR.GetChannels",
            "PVR.GetRecordings"};
    /** Seconds moved by the small and big seek steps. */
    static final int SMALL_STEP = 30, BIG_STEP = 600;
    /** Directory under which Kodi lists the PVR recordings. */
    static final String PVR_DIR = "pvr://recordings/tv/active/";

    /** Thrown where Kodi answers "Failed to execute method" (no player, no such item to play). */
    static class Failed extends RuntimeException {}

    private final HttpServer server;
    private final String auth;
    private final JsonObject seed;
    private final Map<String, String> names = new HashMap<>();
    private final List<String> methods = new ArrayList<>();

    // The player: item is null while stopped.
    private JsonObject item;
    private boolean paused, live;
    private double base, total;
    private long since;
    private int audio, subtitle;

    private KodiStandIn(int port, String user, String pass) throws IOException
    {
        try (Reader r = new InputStreamReader(KodiStandIn.class.getResourceAsStream("kodi-seed.json"), StandardCharsets.UTF_8))
        {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        auth = (user == null || user.isEmpty()) ? null : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + (pass == null ? "" : pass)).getBytes(StandardCharsets.UTF_8));
        for (String m : METHODS)
            names.put(m.toLowerCase(Locale.ROOT), m);
        // Recording starts are laid out like the Tvheadend stand-in's DVR entries: "from" minutes
        // after the current minute.
        long now = System.currentTimeMillis() / 60000 * 60;
        for (JsonElement e : seed.getAsJsonArray("recordings"))
            e.getAsJsonObject().addProperty("starttime", utc(now + e.getAsJsonObject().get("from").getAsLong() * 60));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/jsonrpc", this::handle);
        server.start();
    }

    public static KodiStandIn start(String user, String pass) throws IOException
    {
        return new KodiStandIn(0, user, pass);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public synchronized boolean isPlaying() { tick(); return item != null; }
    public synchronized String playingFile() { tick(); return item != null && item.has("file") ? item.get("file").getAsString() : null; }
    public synchronized int playingChannelId() { tick(); return item != null && live ? item.get("id").getAsInt() : -1; }
    public synchronized boolean isPaused() { return paused; }
    public synchronized double positionSeconds() { return pos(); }
    public synchronized int audioIndex() { return audio; }
    public synchronized int subtitleIndex() { return subtitle; }
    public synchronized List<String> methods() { return new ArrayList<>(methods); }

    /**
     * Gives each recording that names a DVR entry ("dvrId") that entry's start less its startExtra
     * minutes, which is how Kodi shows a Tvheadend recording's start.
     */
    public synchronized void alignRecordings(Map<Long, Map<String, Object>> dvrEntries)
    {
        for (JsonElement e : seed.getAsJsonArray("recordings"))
        {
            Map<String, Object> d = dvrEntries.get(e.getAsJsonObject().get("dvrId").getAsLong());
            if (d != null)
                e.getAsJsonObject().addProperty("starttime", utc(((Number) d.get("start")).longValue()
                        - ((Number) d.get("startExtra")).longValue() * 60));
        }
    }

    private static String utc(long sec)
    {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(sec));
    }

    private void handle(HttpExchange ex) throws IOException
    {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean ok = auth == null || auth.equals(ex.getRequestHeaders().getFirst("Authorization"));
        if (ok)
            ex.getResponseHeaders().set("Content-Type", "application/json");
        else
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Kodi\"");
        byte[] out = (ok ? answer(body) : "401 Unauthorized").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(ok ? 200 : 401, out.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(out);
        }
    }

    synchronized String answer(String text)
    {
        JsonObject req = null, rep = new JsonObject();
        try { req = JsonParser.parseString(text).getAsJsonObject(); }
        catch (RuntimeException e) {}
        rep.add("id", req != null && req.has("id") ? req.get("id") : JsonNull.INSTANCE);
        rep.addProperty("jsonrpc", "2.0");
        if (req == null || !req.has("method"))
            return error(rep, req == null ? -32700 : -32600, req == null ? "Parse error." : "Invalid request.");
        String name = req.get("method").getAsString();
        String m = names.get(name.toLowerCase(Locale.ROOT));
        methods.add(m != null ? m : name);
        if (m == null)
            return error(rep, -32601, "Method not found.");
        JsonObject p = req.has("params") && req.get("params").isJsonObject() ? req.getAsJsonObject("params") : new JsonObject();
        try
        {
            tick();
            rep.add("result", call(m, p));
        }
        catch (Failed e) { return error(rep, -32100, "Failed to execute method."); }
        catch (RuntimeException e) { return error(rep, -32602, "Invalid params."); }
        return rep.toString();
    }

    private static String error(JsonObject rep, int code, String message)
    {
        rep.add("error", JsonParser.parseString("{\"code\":" + code + ",\"message\":\"" + message + "\"}"));
        return rep.toString();
    }

    private JsonElement call(String m, JsonObject p)
    {
        JsonPrimitive ok = new JsonPrimitive("OK");
        switch (m)
        {
            case "JSONRPC.Ping": return new JsonPrimitive("pong");
            case "Files.GetSources": return list("sources", seed.getAsJsonArray("sources"), p);
            case "Files.GetDirectory": return list("files", directory(p.get("directory").getAsString()), p);
            case "PVR.GetChannels":
                // "alltv" gives every seeded channel. Any other group id, numeric ids and
                // "allradio" included, gives an empty list, whereas Kodi resolves numeric group
                // ids and lists radio channels for "allradio".
                return list("channels", "alltv".equals(p.get("channelgroupid").getAsString()) ? seed.getAsJsonArray("channels") : new JsonArray(), p);
            case "PVR.GetRecordings": return list("recordings", recordings(), p);
            case "Player.GetActivePlayers":
                return JsonParser.parseString(item == null ? "[]" : "[{\"playerid\":1,\"playertype\":\"internal\",\"type\":\"video\"}]");
            case "Player.Open":
            {
                JsonObject o = p.has("options") ? p.getAsJsonObject("options") : new JsonObject();
                // Only a boolean resume is honoured. Kodi also accepts a resume position; here a
                // number reads as false and a time object fails with Invalid params.
                open(p.getAsJsonObject("item"), o.has("resume") && o.get("resume").getAsBoolean());
                return ok;
            }
        }
        if (item == null || p.get("playerid").getAsInt() != 1)
            throw new Failed();
        switch (m)
        {
            case "Player.GetItem":
            {
                JsonObject r = new JsonObject(), it = pick(item, p, "id", "label", "type");
                if (wanted(p, "streamdetails"))
                    it.add("streamdetails", streamdetails());
                r.add("item", it);
                return r;
            }
            case "Player.GetProperties":
            {
                JsonObject r = new JsonObject();
                for (JsonElement e : p.getAsJsonArray("properties"))
                    r.add(e.getAsString(), property(e.getAsString()));
                return r;
            }
            case "Player.Seek":
            {
                seek(p.get("value"));
                JsonObject r = new JsonObject();
                for (String k : new String[]{"percentage", "time", "totaltime"})
                    r.add(k, property(k));
                return r;
            }
            case "Player.PlayPause":
            {
                JsonElement play = p.get("play");
                boolean b = (play == null || "toggle".equals(play.getAsString())) ? paused : play.getAsBoolean();
                base = pos();
                since = System.currentTimeMillis();
                paused = !b;
                return JsonParser.parseString("{\"speed\":" + (paused ? 0 : 1) + "}");
            }
            case "Player.Stop": item = null; return ok;
            case "Player.SetAudioStream":
                audio = next(p.get("stream"), audio, streams("audio").size());
                return ok;
            case "Player.SetSubtitle":
                subtitle = next(p.get("subtitle"), subtitle, streams("subtitle").size());
                return ok;
        }
        throw new IllegalStateException(m);
    }

    /** Result of a list method: the entries with the requested properties, and Kodi's limits. */
    private static JsonObject list(String key, JsonArray entries, JsonObject p)
    {
        JsonArray a = new JsonArray();
        for (JsonElement e : entries)
            a.add(pick(e.getAsJsonObject(), p, "file", "filetype", "label", "type", "channelid", "recordingid"));
        JsonObject r = new JsonObject();
        r.add(key, a);
        // Requested limits and sort are ignored: every entry comes back and limits always reads
        // start 0 with end and total equal to the count, whereas Kodi slices the list by the
        // requested limits.
        r.add("limits", JsonParser.parseString("{\"start\":0,\"end\":" + a.size() + ",\"total\":" + a.size() + "}"));
        return r;
    }

    /** Copies the always-sent keys and the requested properties that the entry has. */
    private static JsonObject pick(JsonObject e, JsonObject p, String... always)
    {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> f : e.entrySet())
            if (Arrays.asList(always).contains(f.getKey()) || wanted(p, f.getKey()))
                o.add(f.getKey(), f.getValue());
        return o;
    }

    private static boolean wanted(JsonObject p, String prop)
    {
        return p.has("properties") && p.getAsJsonArray("properties").contains(new JsonPrimitive(prop));
    }

    /** Recordings with Kodi's label, and streamurl = file as Kodi gives for PVR recordings. */
    private JsonArray recordings()
    {
        JsonArray a = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("recordings"))
        {
            JsonObject r = e.getAsJsonObject().deepCopy();
            r.addProperty("label", r.get("title").getAsString());
            r.addProperty("streamurl", r.get("file").getAsString());
            a.add(r);
        }
        return a;
    }

    /** A folder's entries from the seed's names ("x/" = folder); the PVR folder lists the recordings. */
    private JsonArray directory(String dir)
    {
        if (!dir.endsWith("/"))
            dir += "/";
        JsonArray a = new JsonArray();
        if (dir.equals(PVR_DIR))
        {
            for (JsonElement e : recordings())
            {
                JsonObject r = e.getAsJsonObject();
                r.addProperty("filetype", "file");
                r.addProperty("type", "unknown");
                r.remove("recordingid");
                a.add(r);
            }
            return a;
        }
        for (JsonElement n : seed.getAsJsonObject("directories").getAsJsonArray(dir))
            a.add(file(dir + n.getAsString()));
        return a;
    }

    /** One folder or file entry: file, filetype, label, type, and the seed's details for it. */
    private JsonObject file(String path)
    {
        boolean isDir = path.endsWith("/");
        String s = isDir ? path.substring(0, path.length() - 1) : path;
        JsonObject o = new JsonObject();
        o.addProperty("file", path);
        o.addProperty("filetype", isDir ? "directory" : "file");
        o.addProperty("label", s.substring(s.lastIndexOf('/') + 1));
        o.addProperty("type", "unknown");
        JsonObject details = seed.getAsJsonObject("files").getAsJsonObject(path);
        if (details != null)
            for (Map.Entry<String, JsonElement> f : details.entrySet())
                o.add(f.getKey(), f.getValue());
        return o;
    }

    private JsonObject find(JsonArray a, String key, JsonElement value)
    {
        for (JsonElement e : a)
            if (value.equals(e.getAsJsonObject().get(key)))
                return e.getAsJsonObject();
        return null;
    }

    private void open(JsonObject what, boolean resume)
    {
        JsonObject it = null;
        boolean isLive = false;
        if (what.has("channelid"))
        {
            JsonObject c = find(seed.getAsJsonArray("channels"), "channelid", what.get("channelid"));
            if (c != null)
            {
                it = c.deepCopy();
                it.add("id", it.remove("channelid"));
                it.addProperty("type", "channel");
                it.add("title", c.get("label"));
                it.add("channel", c.get("label"));
                it.addProperty("channeltype", "tv");
                isLive = true;
            }
        }
        else
        {
            // An item without "file", such as Kodi's recordingid, playlistid or path forms, makes
            // this throw, and the request is answered with Invalid params.
            String f = what.get("file").getAsString();
            it = find(recordings(), "file", new JsonPrimitive(f));
            int i = f.lastIndexOf('/') + 1;
            JsonObject dirs = seed.getAsJsonObject("directories");
            if (it == null && dirs.has(f.substring(0, i))
                    && dirs.getAsJsonArray(f.substring(0, i)).contains(new JsonPrimitive(f.substring(i))))
                it = file(f);
        }
        if (it == null)
            throw new Failed();
        it = it.deepCopy();
        if (it.has("recordingid"))
        {
            it.add("id", it.remove("recordingid"));
            it.addProperty("type", "unknown");
        }
        item = it;
        live = isLive;
        // Without a seeded runtime the total is fixed at one hour, where Kodi reports the media's
        // own length.
        total = it.has("runtime") ? it.get("runtime").getAsDouble() : 3600;
        base = resume && it.has("resume") ? it.getAsJsonObject("resume").get("position").getAsDouble() : 0;
        since = System.currentTimeMillis();
        paused = false;
        audio = 0;
        subtitle = 0;
    }

    /** Position in seconds: it advances with wall time while playing, up to the total. */
    private double pos()
    {
        if (item == null)
            return 0;
        double p = paused ? base : base + (System.currentTimeMillis() - since) / 1000.0;
        return Math.min(p, total);
    }

    /** A file or recording that reached its end stops the player; live TV goes on. */
    private void tick()
    {
        if (item != null && !live && !paused && pos() >= total)
            item = null;
    }

    private void seek(JsonElement v)
    {
        double to = pos();
        // Only the step and time forms are handled. Kodi also takes a percentage and a seconds
        // form, which fail here with Invalid params.
        JsonObject o = v.getAsJsonObject();
        if (o.has("step"))
            to += step(o.get("step").getAsString());
        else
        {
            JsonObject t = o.getAsJsonObject("time");
            to = 0;
            String[] k = {"hours", "minutes", "seconds", "milliseconds"};
            double[] mul = {3600, 60, 1, 0.001};
            for (int i = 0; i < k.length; i++)
                if (t.has(k[i]))
                    to += t.get(k[i]).getAsDouble() * mul[i];
        }
        base = Math.max(0, Math.min(to, total));
        since = System.currentTimeMillis();
    }

    private static int step(String s)
    {
        switch (s)
        {
            case "smallforward": return SMALL_STEP;
            case "smallbackward": return -SMALL_STEP;
            case "bigforward": return BIG_STEP;
            case "bigbackward": return -BIG_STEP;
        }
        throw new IllegalArgumentException(s);
    }

    /** "next" (what the app sends) moves round the streams. */
    private static int next(JsonElement v, int cur, int n)
    {
        // Only "next" is accepted. Kodi also takes "previous" and a stream index, and "on" and
        // "off" for subtitles; all of these give Invalid params here.
        if (!v.getAsString().equals("next"))
            throw new IllegalArgumentException();
        return (cur + 1) % n;
    }

    private JsonArray streams(String kind)
    {
        return seed.getAsJsonObject("streams").getAsJsonArray(kind);
    }

    /** The seed's stream entry at index i, with Kodi's index field. */
    private JsonObject stream(String kind, int i)
    {
        JsonObject s = streams(kind).get(i).getAsJsonObject().deepCopy();
        s.addProperty("index", i);
        return s;
    }

    /** Video.Streams of the current item: the video, the current audio and subtitle streams. */
    private JsonObject streamdetails()
    {
        JsonObject d = new JsonObject(), a = stream("audio", audio), s = new JsonObject();
        a.remove("name");
        a.remove("index");
        s.add("language", stream("subtitle", subtitle).get("language"));
        d.add("video", streams("video"));
        d.add("audio", new JsonArray());
        d.getAsJsonArray("audio").add(a);
        d.add("subtitle", new JsonArray());
        d.getAsJsonArray("subtitle").add(s);
        return d;
    }

    /** Kodi's Global.Time object. */
    private static JsonElement time(double sec)
    {
        long ms = (long) (sec * 1000);
        return JsonParser.parseString(String.format(Locale.ROOT, "{\"hours\":%d,\"minutes\":%d,\"seconds\":%d,\"milliseconds\":%d}",
                ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000));
    }

    private JsonElement property(String name)
    {
        switch (name)
        {
            case "time": return time(pos());
            case "totaltime": return time(total);
            case "percentage": return new JsonPrimitive(total > 0 ? (float) (pos() * 100 / total) : 0f);
            case "speed": return new JsonPrimitive(paused ? 0 : 1);
            case "live": return new JsonPrimitive(live);
            case "currentaudiostream": return stream("audio", audio);
            case "currentsubtitle": return stream("subtitle", subtitle);
            // Always true, whatever SetSubtitle was sent, whereas Kodi reports whether subtitles
            // are shown.
            case "subtitleenabled": return new JsonPrimitive(true);
            case "audiostreams":
            case "subtitles":
            {
                String kind = name.equals("subtitles") ? "subtitle" : "audio";
                JsonArray a = new JsonArray();
                for (int i = 0; i < streams(kind).size(); i++)
                    a.add(stream(kind, i));
                return a;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Arguments: port (default 8080), user, password (no user = no authentication). */
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        KodiStandIn k = new KodiStandIn(port, args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("Kodi stand-in on http://127.0.0.1:" + k.port() + "/jsonrpc");
    }
}
