/*
 * Stand-in for a Tvheadend server (which can't be had here): HTSP (HTSMSG frames over TCP) and the
 * HTTP `GET /imagecache/<n>` of its web port, from in-memory state seeded by
 * standins/tvheadend-seed.json (tags, channels, DVR configs and entries, one autorec, one timerec,
 * and per channel a list of programmes laid out back to back from two hours ago for three days, to
 * midnight, with a long programme starting between 20:45 and 21:00 every evening). Every change
 * asked over HTSP is kept and pushed to the clients that enabled async metadata. No recording
 * scheduler and no autorec matching. Self-contained: it shares no code with the client library.
 *
 * In-process API (tests, start command):
 *   TvheadendStandIn s = TvheadendStandIn.start(user, pass); // 127.0.0.1, free HTSP and HTTP ports;
 *                                                           // user null or "" = anonymous access
 *   s.getHtspPort(), s.getHttpPort(), s.stop()
 *   s.dvrEntries() (id -> fields), s.autorecs(), s.timerecs() (id -> fields): copies, HTSP field names
 *   s.lastRequest(method): the last request of that method received, as decoded (numbers as Long)
 *   s.updateEvent(eventId, title), s.setChannelIcon(channelId, icon): change and push eventUpdate / channelUpdate
 *   s.openFiles(): files opened over HTSP (fileOpen) and not closed yet, all sessions
 * By hand: java standins.TvheadendStandIn [htspPort [user [password]]]   (HTTP on htspPort - 1)
 */
package standins;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Keeps tags, channels, generated guide events, DVR entries and auto/time rules in memory, and
 * answers HTSP requests over TCP and image downloads over HTTP. Unlike Tvheadend it has no tuner
 * or streaming. DVR states change only when a request touches an entry, and rules never create
 * recordings.
 */
public class TvheadendStandIn {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String user, pass;
    private final ServerSocket htsp;
    private final HttpServer http;
    private final long startTime = now();
    private final long diskTotal;
    private final List<Map<String, Object>> tags = new ArrayList<>(), dvrConfigs = new ArrayList<>();
    private final Map<Long, Map<String, Object>> channels = new LinkedHashMap<>(), events = new HashMap<>();
    private final Map<Long, List<Map<String, Object>>> channelEvents = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> dvr = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> autorecs = new LinkedHashMap<>(), timerecs = new LinkedHashMap<>();
    private final Map<Long, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> lastRequests = new ConcurrentHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private long nextDvrId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9982;
        TvheadendStandIn s = new TvheadendStandIn(args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : "", port, port - 1);
        System.out.println("Tvheadend stand-in: HTSP 127.0.0.1:" + s.getHtspPort() + ", HTTP 127.0.0.1:" + s.getHttpPort());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
        }
    }

    public static TvheadendStandIn start(String user, String pass) throws IOException {
        return new TvheadendStandIn(user, pass, 0, 0);
    }

    private TvheadendStandIn(String user, String pass, int htspPort, int httpPort) throws IOException {
        this.user = user == null || user.isEmpty() ? null : user;
        this.pass = pass == null ? "" : pass;
        InetAddress lo = InetAddress.getLoopbackAddress();
        htsp = new ServerSocket(htspPort, 50, lo);
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/imagecache/", ex -> {
            byte[] png = null;
            try {
                png = images.get(Long.parseLong(ex.getRequestURI().getPath().substring("/imagecache/".length())));
            } catch (NumberFormatException e) {
            }
            if (png == null || !"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(png);
                }
            }
            ex.close();
        });
        Map<String, Object> seed;
        try (InputStreamReader r = new InputStreamReader(TvheadendStandIn.class.getResourceAsStream("tvheadend-seed.json"), StandardCharsets.UTF_8)) {
            seed = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                    .fromJson(r, new TypeToken<Map<String, Object>>() { }.getType());
        }
        diskTotal = (Long) seed.get("diskTotal");
        load(seed);
        http.start();
        Thread t = new Thread(this::acceptLoop, "tvh-standin-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getHtspPort() {
        return htsp.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        try {
            htsp.close();
        } catch (IOException e) {
        }
        http.stop(0);
        for (Session s : sessions) s.close();
    }

    public synchronized Map<Long, Map<String, Object>> dvrEntries() {
        return copy(dvr);
    }

    public synchronized Map<String, Map<String, Object>> autorecs() {
        return copy(autorecs);
    }

    public synchronized Map<String, Map<String, Object>> timerecs() {
        return copy(timerecs);
    }

    public Map<String, Object> lastRequest(String method) {
        return lastRequests.get(method);
    }

    public synchronized void updateEvent(long eventId, String title) {
        Map<String, Object> ev = events.get(eventId);
        ev.put("title", title);
        broadcast(withMethod("eventUpdate", eventMessage(ev)), true);
    }

    public synchronized void setChannelIcon(long channelId, String icon) {
        channels.get(channelId).put("channelIcon", icon);
        Map<String, Object> m = channelMessage(channels.get(channelId));
        m.put("method", "channelUpdate");
        broadcast(m, false);
    }

    public synchronized int openFiles() {
        int n = 0;
        for (Session s : sessions) n += s.files.size();
        return n;
    }

    private static <K> Map<K, Map<String, Object>> copy(Map<K, Map<String, Object>> m) {
        Map<K, Map<String, Object>> c = new LinkedHashMap<>();
        for (Map.Entry<K, Map<String, Object>> e : m.entrySet()) c.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        return c;
    }

    // ------------------------------------------------------------------ seed

    @SuppressWarnings("unchecked")
    private void load(Map<String, Object> seed) {
        ZoneId zone = ZoneId.systemDefault();
        // The guide runs from two hours before the current hour to the midnight after three days.
        // It is built once here at start and never extended, unlike Tvheadend's EPG.
        long now = now(), base = now / 3600 * 3600 - 7200;
        long end = Instant.ofEpochSecond(base + 3 * 86400).atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toEpochSecond();
        for (Object o : (List<Object>) seed.get("tags")) {
            Map<String, Object> t = (Map<String, Object>) o;
            t.put("tagIndex", (long) tags.size());
            tags.add(t);
        }
        dvrConfigs.addAll((List<Map<String, Object>>) seed.get("dvrConfigs"));
        long eventId = 1001;
        for (Object o : (List<Object>) seed.get("channels")) {
            Map<String, Object> c = (Map<String, Object>) o;
            long chid = (Long) c.get("channelId");
            List<Map<String, Object>> progs = (List<Map<String, Object>>) c.remove("programmes");
            c.put("channelIcon", "imagecache/" + chid);
            images.put(chid, png(chid));
            c.put("services", List.of(map("name", c.remove("service"), "type", "SDTV")));
            channels.put(chid, c);
            // Back to back from two hours ago; the programme before the evening slot (20:45 to 21:00
            // by channel) is cut to end there, and the one starting there lasts at least 50 min.
            LocalTime slot = LocalTime.of(20, 45).plusMinutes(5 * ((chid - 1) % 4));
            List<Map<String, Object>> list = new ArrayList<>();
            long t = base;
            for (int k = 0; t < end; k++) {
                Map<String, Object> p = progs.get(k % progs.size());
                LocalDate day = Instant.ofEpochSecond(t).atZone(zone).toLocalDate();
                long evening = day.atTime(slot).atZone(zone).toEpochSecond();
                if (evening < t) evening = day.plusDays(1).atTime(slot).atZone(zone).toEpochSecond();
                long dur = (Long) p.get("m") * 60;
                if (t == evening) dur = Math.max(dur, 50 * 60);
                else if (t + dur > evening) dur = evening - t;
                Map<String, Object> ev = map("eventId", eventId, "channelId", chid, "start", t, "stop", t + dur,
                        "title", p.get("t"), "summary", p.get("d"), "description", p.get("d"), "contentType", p.get("c"));
                if (p.containsKey("img")) {
                    images.put(eventId, png(eventId));
                    ev.put("image", "http://127.0.0.1:" + getHttpPort() + "/imagecache/" + eventId);
                }
                if (!list.isEmpty()) list.get(list.size() - 1).put("nextEventId", eventId);
                list.add(ev);
                events.put(eventId++, ev);
                t += dur;
            }
            channelEvents.put(chid, list);
        }
        for (Object o : (List<Object>) seed.get("dvrEntries")) {
            Map<String, Object> e = (Map<String, Object>) o;
            long ch = (Long) e.get("channel");
            if (e.containsKey("at")) {
                Map<String, Object> ev = eventAt(ch, now + (Long) e.remove("at") * 60);
                copyEvent(ev, e);
            } else {
                long from = now / 60 * 60 + (Long) e.remove("from") * 60;
                e.put("start", from);
                e.put("stop", from + (Long) e.remove("minutes") * 60);
            }
            dvrDefaults(e);
            dvr.put((Long) e.get("id"), e);
            nextDvrId = Math.max(nextDvrId, (Long) e.get("id") + 1);
        }
        for (Object o : (List<Object>) seed.get("autorecs")) put(autorecs, (Map<String, Object>) o);
        for (Object o : (List<Object>) seed.get("timerecs")) put(timerecs, (Map<String, Object>) o);
    }

    private void put(Map<String, Map<String, Object>> m, Map<String, Object> e) {
        e.putIfAbsent("owner", user == null ? "admin" : user);
        e.putIfAbsent("creator", user == null ? "admin" : user);
        m.put((String) e.get("id"), e);
    }

    private Map<String, Object> eventAt(long ch, long time) {
        for (Map<String, Object> ev : channelEvents.get(ch)) {
            if ((Long) ev.get("start") <= time && time < (Long) ev.get("stop")) return ev;
        }
        throw new IllegalStateException("no event at " + time + " on channel " + ch);
    }

    private static void copyEvent(Map<String, Object> ev, Map<String, Object> e) {
        for (String k : new String[]{"start", "stop", "title", "summary", "description", "image"}) {
            if (ev.get(k) != null) e.put(k, ev.get(k));
        }
        e.put("eventId", ev.get("eventId"));
    }

    private void dvrDefaults(Map<String, Object> e) {
        Object[] d = {"startExtra", 0L, "stopExtra", 0L, "priority", 2L, "retention", 0L, "removal", 0L,
                "enabled", 1L, "dataErrors", 0L, "streamErrors", 0L, "dataSize", 0L, "subtitle", "", "summary", "",
                "description", "", "owner", user == null ? "admin" : user, "creator", user == null ? "admin" : user,
                "configName", dvrConfigs.get(0).get("uuid")};
        for (int i = 0; i < d.length; i += 2) e.putIfAbsent((String) d[i], d[i + 1]);
        if ("completed".equals(e.get("state"))) e.putIfAbsent("path", "/recordings/" + e.get("title") + ".ts");
    }

    // ------------------------------------------------------------------ sessions

    private void acceptLoop() {
        while (!htsp.isClosed()) {
            try {
                Session s = new Session(htsp.accept());
                sessions.add(s);
                Thread t = new Thread(s, "tvh-standin-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private final class Session implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        final byte[] challenge = new byte[32];
        final Map<Long, long[]> files = new HashMap<>(); // handle -> {image number, position}
        boolean authenticated = user == null, async, epg;
        long epgMaxTime = Long.MAX_VALUE, nextFile = 1;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
            RANDOM.nextBytes(challenge);
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    handle(this, decode(body, 0, body.length, null));
                }
            } catch (Exception e) {
                close();
            }
        }

        synchronized void send(Map<String, Object> msg) {
            try {
                byte[] body = encode(msg);
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void handle(Session s, Map<String, Object> r) {
        Object method = r.get("method");
        Map<String, Object> rep;
        if (method == null) {
            rep = map("error", "No 'method' argument");
        } else {
            lastRequests.put(method.toString(), r);
            if (!s.authenticated && !"hello".equals(method) && !"authenticate".equals(method)) {
                rep = map("noaccess", 1L, "error", "Access denied");
            } else {
                try {
                    synchronized (this) {
                        rep = call(s, method.toString(), r);
                    }
                } catch (RuntimeException e) {
                    rep = map("error", "Invalid arguments");
                }
            }
        }
        if (rep != null) reply(s, r, rep);
    }

    private static void reply(Session s, Map<String, Object> req, Map<String, Object> rep) {
        if (req.get("seq") != null) rep.put("seq", req.get("seq"));
        s.send(rep);
    }

    /** Runs one request under the state lock; null when it sent its reply itself. */
    private Map<String, Object> call(Session s, String method, Map<String, Object> r) {
        long now = now();
        switch (method) {
            case "hello":
                // Reports a fixed protocol version 34, a fixed server version and only the
                // imagecache capability, whatever the client sends, whereas Tvheadend reports its
                // real version and capabilities.
                return map("htspversion", 34L, "servername", "Tvheadend", "serverversion", "4.3-standin",
                        "servercapability", List.of("imagecache"), "challenge", s.challenge, "webroot", "");
            case "authenticate":
                s.authenticated = user == null || (user.equals(r.get("username"))
                        && r.get("digest") instanceof byte[] && Arrays.equals((byte[]) r.get("digest"), digest(pass, s.challenge)));
                return s.authenticated ? map() : map("noaccess", 1L);
            case "getDiskSpace": {
                // Disk space is the seeded diskTotal less the sum of the entries' dataSize, not
                // the recording filesystem Tvheadend measures. It only changes when entries are
                // added or deleted.
                long used = 0;
                for (Map<String, Object> e : dvr.values()) used += (Long) e.get("dataSize");
                return map("freediskspace", diskTotal - used, "totaldiskspace", diskTotal, "usediskspace", used);
            }
            case "getSysTime": {
                long off = ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds();
                return map("time", now, "timezone", -off / 3600, "gmtoffset", off / 60);
            }
            case "getDvrConfigs":
                return map("dvrconfigs", dvrConfigs);
            case "enableAsyncMetadata":
                s.epg = num(r, "epg", 0) == 1 || r.containsKey("epgMaxTime");
                s.epgMaxTime = num(r, "epgMaxTime", Long.MAX_VALUE);
                reply(s, r, map());
                if (!s.async) initialSync(s);
                return null;
            case "getEvents":
                return getEvents(r, now);
            case "getTicket": {
                // The ticket is random hex that nothing checks, and the HTTP side serves only
                // /imagecache/. Neither the channel stream nor the recording file at the returned
                // path can be fetched here, unlike on Tvheadend.
                String path = null;
                if (r.containsKey("channelId") && channels.containsKey(num(r, "channelId", 0))) path = "/stream/channelid/" + num(r, "channelId", 0);
                if (r.containsKey("dvrId") && dvr.containsKey(num(r, "dvrId", 0))) path = "/dvrfile/" + num(r, "dvrId", 0);
                return path == null ? map("error", "Invalid arguments") : map("path", path, "ticket", hex(16));
            }
            case "addDvrEntry":
                return addDvrEntry(r, now);
            case "updateDvrEntry":
            case "stopDvrEntry": {
                Map<String, Object> e = dvr.get(num(r, "id", -1));
                if (e == null) return map("success", 0L, "error", "DVR entry not found");
                if (method.equals("stopDvrEntry")) {
                    // Completion only marks the entry and gives it a path built from the title. No
                    // file is written and dataSize stays as it was.
                    if (!"recording".equals(e.get("state"))) return map("success", 1L);
                    e.put("state", "completed");
                    e.put("stop", now);
                    e.put("path", "/recordings/" + e.get("title") + ".ts");
                } else {
                    apply(r, e, "start,stop,startExtra,stopExtra,priority,retention,removal,enabled", "title,subtitle,description");
                    dvrConfigAndChannel(r, e);
                    if ("scheduled".equals(e.get("state")) || "recording".equals(e.get("state"))) setDvrState(e, now);
                }
                broadcast(withMethod("dvrEntryUpdate", e), false);
                return map("success", 1L);
            }
            case "deleteDvrEntry": {
                long id = num(r, "id", -1);
                if (dvr.remove(id) == null) return map("success", 0L, "error", "DVR entry not found");
                broadcast(map("method", "dvrEntryDelete", "id", id), false);
                return map("success", 1L);
            }
            case "addAutorecEntry":
            case "updateAutorecEntry":
            case "addTimerecEntry":
            case "updateTimerecEntry":
                return addOrUpdateRec(method, r);
            case "deleteAutorecEntry":
            case "deleteTimerecEntry": {
                boolean auto = method.equals("deleteAutorecEntry");
                Object id = r.get("id");
                if (id == null || (auto ? autorecs : timerecs).remove(id.toString()) == null) return map("success", 0L, "error", "Entry not found");
                broadcast(map("method", auto ? "autorecEntryDelete" : "timerecEntryDelete", "id", id.toString()), false);
                return map("success", 1L);
            }
            case "fileOpen": {
                // Only imagecache/<n> files open. Tvheadend also opens recordings through
                // dvrfile/<id> paths, which give "Unknown file" here.
                String f = String.valueOf(r.get("file"));
                if (f.startsWith("/")) f = f.substring(1);
                Long n = null;
                try {
                    if (f.startsWith("imagecache/")) n = Long.parseLong(f.substring(11));
                } catch (NumberFormatException e) {
                }
                if (n == null || !images.containsKey(n)) return map("error", "Unknown file");
                if (s.files.size() >= 64) s.files.remove(s.files.keySet().iterator().next());
                s.files.put(s.nextFile, new long[]{n, 0});
                return map("id", s.nextFile++, "size", (long) images.get(n).length, "mtime", startTime);
            }
            case "fileRead": {
                long[] h = s.files.get(num(r, "id", -1));
                if (h == null) return map("error", "Unknown file");
                byte[] data = images.get(h[0]);
                // Without an offset, reading continues where the previous read on the handle
                // ended, since fileSeek is not answered.
                int from = (int) Math.min(num(r, "offset", h[1]), data.length);
                int to = (int) Math.min(data.length, from + num(r, "size", data.length));
                h[1] = to;
                return map("data", Arrays.copyOfRange(data, from, to));
            }
            case "fileClose":
                s.files.remove(num(r, "id", -1));
                return map();
            default:
                // subscribe, fileSeek, fileStat and the other HTSP methods that Tvheadend
                // implements all land here.
                return map("error", "Method not found");
        }
    }

    private void initialSync(Session s) {
        for (Map<String, Object> t : tags) {
            Map<String, Object> m = withMethod("tagAdd", t);
            m.remove("members");
            s.send(m);
        }
        for (Map<String, Object> c : channels.values()) s.send(channelMessage(c));
        for (Map<String, Object> t : tags) s.send(withMethod("tagUpdate", t));
        for (Map<String, Object> e : dvr.values()) s.send(withMethod("dvrEntryAdd", e));
        for (Map<String, Object> a : autorecs.values()) s.send(withMethod("autorecEntryAdd", a));
        for (Map<String, Object> t : timerecs.values()) s.send(withMethod("timerecEntryAdd", t));
        if (s.epg) {
            for (List<Map<String, Object>> list : channelEvents.values()) {
                for (Map<String, Object> ev : list) {
                    if ((Long) ev.get("start") <= s.epgMaxTime) s.send(withMethod("eventAdd", eventMessage(ev)));
                }
            }
        }
        s.send(map("method", "initialSyncCompleted"));
        s.async = true;
    }

    private Map<String, Object> channelMessage(Map<String, Object> c) {
        Map<String, Object> m = withMethod("channelAdd", c);
        List<Long> t = new ArrayList<>();
        for (Map<String, Object> tag : tags) {
            if (((List<?>) tag.get("members")).contains(c.get("channelId"))) t.add((Long) tag.get("tagId"));
        }
        m.put("tags", t);
        long now = now();
        for (Map<String, Object> ev : channelEvents.get((Long) c.get("channelId"))) {
            if ((Long) ev.get("stop") > now) {
                m.put("eventId", ev.get("eventId"));
                if (ev.get("nextEventId") != null) m.put("nextEventId", ev.get("nextEventId"));
                break;
            }
        }
        return m;
    }

    /** An event as sent, with dvrId when an entry records it. */
    private Map<String, Object> eventMessage(Map<String, Object> ev) {
        Map<String, Object> m = new LinkedHashMap<>(ev);
        for (Map<String, Object> e : dvr.values()) {
            if (ev.get("eventId").equals(e.get("eventId"))) m.put("dvrId", e.get("id"));
        }
        return m;
    }

    private Map<String, Object> getEvents(Map<String, Object> r, long now) {
        List<List<Map<String, Object>>> lists = new ArrayList<>();
        int first = 0;
        if (r.containsKey("eventId")) {
            Map<String, Object> ev = events.get(num(r, "eventId", -1));
            if (ev == null) return map("error", "Event does not exist");
            lists.add(channelEvents.get((Long) ev.get("channelId")));
            first = lists.get(0).indexOf(ev);
        } else if (r.containsKey("channelId")) {
            List<Map<String, Object>> l = channelEvents.get(num(r, "channelId", -1));
            if (l == null) return map("error", "Channel does not exist");
            lists.add(l);
        } else {
            lists.addAll(channelEvents.values());
        }
        long max = num(r, "maxTime", Long.MAX_VALUE), following = num(r, "numFollowing", Long.MAX_VALUE);
        List<Map<String, Object>> out = new ArrayList<>();
        for (List<Map<String, Object>> l : lists) {
            int i = first, n = 0;
            if (!r.containsKey("eventId")) {
                while (i < l.size() && (Long) l.get(i).get("stop") <= now) i++;
            }
            // At least one event while the channel has more, even past maxTime.
            for (; i < l.size() && n < following && (n == 0 || (Long) l.get(i).get("start") <= max); i++, n++) {
                out.add(eventMessage(l.get(i)));
            }
        }
        return map("events", out);
    }

    private Map<String, Object> addDvrEntry(Map<String, Object> r, long now) {
        Map<String, Object> e = new LinkedHashMap<>();
        if (r.containsKey("eventId")) {
            Map<String, Object> ev = events.get(num(r, "eventId", -1));
            if (ev == null) return map("success", 0L, "error", "Event does not exist");
            e.put("channel", ev.get("channelId"));
            copyEvent(ev, e);
        } else {
            if (!r.containsKey("channelId") || !r.containsKey("start") || !r.containsKey("stop") || r.get("title") == null
                    || !channels.containsKey(num(r, "channelId", -1))) {
                return map("success", 0L, "error", "Invalid arguments");
            }
        }
        long id = nextDvrId++;
        e.put("id", id);
        apply(r, e, "start,stop,startExtra,stopExtra,priority,retention,removal,enabled", "title,subtitle,description,comment");
        dvrConfigAndChannel(r, e);
        dvrDefaults(e);
        setDvrState(e, now);
        dvr.put(id, e);
        broadcast(withMethod("dvrEntryAdd", e), false);
        return map("success", 1L, "id", id);
    }

    private void dvrConfigAndChannel(Map<String, Object> r, Map<String, Object> e) {
        if (r.containsKey("channelId") && channels.containsKey(num(r, "channelId", -1))) e.put("channel", num(r, "channelId", -1));
        if (r.containsKey("configName")) {
            String c = String.valueOf(r.get("configName"));
            Object uuid = dvrConfigs.get(0).get("uuid");
            for (Map<String, Object> d : dvrConfigs) {
                if (!c.isEmpty() && (c.equals(d.get("uuid")) || c.equals(d.get("name")))) uuid = d.get("uuid");
            }
            e.put("configName", uuid);
        }
    }

    /**
     * Runs only when an entry is added or updated. No scheduler runs here, so as time passes an
     * entry never moves from scheduled to recording or from recording to completed, as it would on
     * Tvheadend.
     */
    private static void setDvrState(Map<String, Object> e, long now) {
        if ((Long) e.get("stop") <= now) {
            e.put("state", "missed");
            e.put("error", "Time missed");
        } else {
            e.put("state", (Long) e.get("start") <= now ? "recording" : "scheduled");
            e.remove("error");
        }
    }

    /**
     * Rules are only stored and broadcast. Unlike Tvheadend, no autorec matching or timerec
     * scheduling ever creates DVR entries from them.
     */
    private Map<String, Object> addOrUpdateRec(String method, Map<String, Object> r) {
        boolean auto = method.contains("Autorec"), add = method.startsWith("add");
        Map<String, Map<String, Object>> store = auto ? autorecs : timerecs;
        Map<String, Object> e;
        if (add) {
            if (r.get("title") == null) return map("success", 0L, "error", "Invalid arguments");
            e = map("id", hex(16), "enabled", 1L, "daysOfWeek", 127L, "priority", 2L, "start", -1L,
                    auto ? "startWindow" : "stop", -1L, "name", "", "comment", "", "configName", dvrConfigs.get(0).get("uuid"));
            if (auto) e.putAll(map("fulltext", 0L, "dupDetect", 0L, "startExtra", 0L, "stopExtra", 0L, "removal", 0L));
        } else {
            e = r.get("id") == null ? null : store.get(r.get("id").toString());
            if (e == null) return map("success", 0L, "error", "Entry not found");
        }
        apply(r, e, "enabled,daysOfWeek,priority,retention,removal,start,startWindow,stop,startExtra,stopExtra,"
                + "dupDetect,fulltext,minDuration,maxDuration", "title,name,comment");
        if (auto && r.containsKey("channelId") && num(r, "channelId", -1) <= 0) e.remove("channel");
        dvrConfigAndChannel(r, e);
        if (add) put(store, e);
        broadcast(withMethod((auto ? "autorecEntry" : "timerecEntry") + (add ? "Add" : "Update"), e), false);
        return add ? map("success", 1L, "id", e.get("id")) : map("success", 1L);
    }

    /** Copies the numeric fields (decimal strings accepted) and the text fields present in the request. */
    private static void apply(Map<String, Object> r, Map<String, Object> e, String nums, String texts) {
        for (String k : nums.split(",")) {
            if (r.get(k) != null) e.put(k, num(r, k, 0));
        }
        for (String k : texts.split(",")) {
            if (r.get(k) != null) e.put(k, r.get(k) instanceof byte[] ? new String((byte[]) r.get(k), StandardCharsets.UTF_8) : r.get(k).toString());
        }
    }

    private void broadcast(Map<String, Object> msg, boolean epgOnly) {
        for (Session s : sessions) {
            if (s.async && (!epgOnly || s.epg)) s.send(msg);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static long num(Map<String, Object> r, String k, long def) {
        Object v = r.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        return v == null ? def : Long.parseLong(v.toString().trim());
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> withMethod(String method, Map<String, Object> fields) {
        Map<String, Object> m = map("method", method);
        m.putAll(fields);
        return m;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] digest(String password, byte[] challenge) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(password.getBytes(StandardCharsets.UTF_8));
            md.update(challenge);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 48x48 PNG of one solid colour chosen from n (placeholder art for logos and EPG images). */
    static byte[] png(long n) {
        int w = 48, rgb = (int) ((n * 97 % 200 + 40) << 16 | (n * 57 % 200 + 40) << 8 | (n * 151 % 200 + 40));
        byte[] raw = new byte[w * (1 + 3 * w)];
        for (int y = 0; y < w; y++) {
            for (int x = 0; x < w; x++) {
                int p = y * (1 + 3 * w) + 1 + 3 * x;
                raw[p] = (byte) (rgb >> 16);
                raw[p + 1] = (byte) (rgb >> 8);
                raw[p + 2] = (byte) rgb;
            }
        }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(raw);
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(o, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
            chunk(o, "IDAT", z.toByteArray());
            chunk(o, "IEND", new byte[0]);
            return o.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(o);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ------------------------------------------------------------------ HTSMSG codec

    /** The fields of a map (or the members of a list): type, name length, data length (BE), name, data. */
    private static byte[] encode(Object container) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Iterable<?> items = container instanceof Map ? ((Map<?, ?>) container).entrySet() : (List<?>) container;
        for (Object item : items) {
            String name = item instanceof Map.Entry ? ((Map.Entry<?, ?>) item).getKey().toString() : "";
            Object v = item instanceof Map.Entry ? ((Map.Entry<?, ?>) item).getValue() : item;
            int type;
            byte[] data;
            if (v instanceof Map || v instanceof List) {
                type = v instanceof Map ? 1 : 5;
                data = encode(v);
            } else if (v instanceof Number) {
                type = 2;
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (long l = ((Number) v).longValue(); l != 0 && b.size() < 8; l >>>= 8) b.write((int) l);
                data = b.toByteArray();
            } else if (v instanceof byte[]) {
                type = 4;
                data = (byte[]) v;
            } else {
                type = 3;
                data = String.valueOf(v).getBytes(StandardCharsets.UTF_8);
            }
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            o.write(type);
            o.write(n.length);
            o.write(data.length >>> 24);
            o.write(data.length >>> 16);
            o.write(data.length >>> 8);
            o.write(data.length);
            o.write(n, 0, n.length);
            o.write(data, 0, data.length);
        }
        return o.toByteArray();
    }

    /** Decodes fields into a map (list null) or into the list; S64 as Long, STR String, BIN byte[]. */
    private static Map<String, Object> decode(byte[] b, int pos, int end, List<Object> list) {
        Map<String, Object> m = new LinkedHashMap<>();
        while (pos + 6 <= end) {
            int type = b[pos], nl = b[pos + 1] & 0xff;
            int dl = ((b[pos + 2] & 0xff) << 24) | ((b[pos + 3] & 0xff) << 16) | ((b[pos + 4] & 0xff) << 8) | (b[pos + 5] & 0xff);
            String name = new String(b, pos + 6, nl, StandardCharsets.UTF_8);
            pos += 6 + nl;
            Object v = null;
            if (type == 1) {
                v = decode(b, pos, pos + dl, null);
            } else if (type == 5) {
                List<Object> l = new ArrayList<>();
                decode(b, pos, pos + dl, l);
                v = l;
            } else if (type == 2) {
                long x = 0;
                for (int i = 0; i < dl && i < 8; i++) x |= (long) (b[pos + i] & 0xff) << (8 * i);
                v = x;
            } else if (type == 3) {
                v = new String(b, pos, dl, StandardCharsets.UTF_8);
            } else if (type == 4) {
                v = Arrays.copyOfRange(b, pos, pos + dl);
            }
            pos += dl;
            if (v != null && list != null) list.add(v);
            else if (v != null) m.put(name, v);
        }
        return m;
    }
}
