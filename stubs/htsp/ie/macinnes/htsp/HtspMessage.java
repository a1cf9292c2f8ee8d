// Stand-in for the HTSP client library ie.macinnes.htsp (not served by any registry): an HTSP message,
// a map of fields with the typed getters the app calls, and the HTSMSG binary codec used on the wire.
package ie.macinnes.htsp;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HtspMessage extends java.util.HashMap<String, Object> {

    /** Receives replies (with the request's "method" put in) and async messages, through its Handler. */
    public interface Listener {
        Handler getHandler();

        void onMessage(HtspMessage message);
    }

    public HtspMessage() {
    }

    /** Text of the field; numbers as decimal, binary as UTF-8; null when absent. */
    public String getString(String key) {
        Object v = get(key);
        if (v == null) return null;
        if (v instanceof byte[]) return new String((byte[]) v, StandardCharsets.UTF_8);
        return v.toString();
    }

    /** The field as a number (S64 or decimal text); throws when absent. */
    public int getInteger(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        if (v == null) throw new IllegalArgumentException("HtspMessage: no field " + key);
        return Long.parseLong(getString(key).trim());
    }

    /** A list field as received: S64 members are BigInteger, strings String, maps HtspMessage. */
    @SuppressWarnings("rawtypes")
    public ArrayList getArrayList(String key) {
        Object v = get(key);
        if (v == null) return null;
        if (v instanceof ArrayList) return (ArrayList) v;
        return new ArrayList<Object>((List<?>) v);
    }

    public HtspMessage[] getHtspMessageArray(String key) {
        List<?> l = getArrayList(key);
        if (l == null) return null;
        HtspMessage[] t = new HtspMessage[l.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = toMessage(l.get(i));
        }
        return t;
    }

    public byte[] getByteArray(String key) {
        Object v = get(key);
        if (v == null || v instanceof byte[]) return (byte[]) v;
        return getString(key).getBytes(StandardCharsets.UTF_8);
    }

    private static HtspMessage toMessage(Object o) {
        if (o instanceof HtspMessage) return (HtspMessage) o;
        HtspMessage m = new HtspMessage();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) m.put(String.valueOf(e.getKey()), e.getValue());
        return m;
    }

    // ---- HTSMSG codec: field = type(1) namelen(1) datalen(4, big-endian) name data ----

    static final int T_MAP = 1, T_S64 = 2, T_STR = 3, T_BIN = 4, T_LIST = 5;

    /** The whole frame: 4-byte big-endian body length, then the body (the root map's fields). */
    static byte[] encodeFrame(Map<String, ?> msg) {
        byte[] body = encodeFields(msg.entrySet(), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 4);
        writeInt(out, body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private static byte[] encodeFields(Iterable<?> items, boolean named) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : items) {
            String name = "";
            Object v = item;
            if (named) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) item;
                name = String.valueOf(e.getKey());
                v = e.getValue();
            }
            if (v == null) continue;
            int type;
            byte[] data;
            if (v instanceof Map) {
                type = T_MAP;
                data = encodeFields(((Map<?, ?>) v).entrySet(), true);
            } else if (v instanceof List || v instanceof Object[]) {
                type = T_LIST;
                data = encodeFields(v instanceof List ? (List<?>) v : java.util.Arrays.asList((Object[]) v), false);
            } else if (v instanceof byte[]) {
                type = T_BIN;
                data = (byte[]) v;
            } else if (v instanceof Number || v instanceof Boolean) {
                type = T_S64;
                long l = v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).longValue();
                data = s64(l);
            } else {
                type = T_STR;
                data = v.toString().getBytes(StandardCharsets.UTF_8);
            }
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            out.write(type);
            out.write(n.length);
            writeInt(out, data.length);
            out.write(n, 0, n.length);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    /** Little-endian, high zero bytes dropped (0 has no bytes, -1 has eight). */
    private static byte[] s64(long v) {
        ByteArrayOutputStream b = new ByteArrayOutputStream(8);
        while (v != 0 && b.size() < 8) {
            b.write((int) (v & 0xff));
            v >>>= 8;
        }
        return b.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** Decodes a frame body (without its length prefix) into a message. */
    static HtspMessage decode(byte[] b) {
        HtspMessage m = new HtspMessage();
        decodeFields(b, 0, b.length, m, null);
        return m;
    }

    private static void decodeFields(byte[] b, int pos, int end, HtspMessage map, List<Object> list) {
        while (pos + 6 <= end) {
            int type = b[pos] & 0xff;
            int nl = b[pos + 1] & 0xff;
            int dl = ((b[pos + 2] & 0xff) << 24) | ((b[pos + 3] & 0xff) << 16) | ((b[pos + 4] & 0xff) << 8) | (b[pos + 5] & 0xff);
            pos += 6;
            String name = new String(b, pos, nl, StandardCharsets.UTF_8);
            pos += nl;
            Object v;
            switch (type) {
                case T_MAP:
                    HtspMessage sub = new HtspMessage();
                    decodeFields(b, pos, pos + dl, sub, null);
                    v = sub;
                    break;
                case T_LIST:
                    ArrayList<Object> l = new ArrayList<>();
                    decodeFields(b, pos, pos + dl, null, l);
                    v = l;
                    break;
                case T_S64:
                    long x = 0;
                    for (int i = 0; i < dl && i < 8; i++) x |= (long) (b[pos + i] & 0xff) << (8 * i);
                    v = BigInteger.valueOf(x);
                    break;
                case T_STR:
                    v = new String(b, pos, dl, StandardCharsets.UTF_8);
                    break;
                case T_BIN:
                    v = java.util.Arrays.copyOfRange(b, pos, pos + dl);
                    break;
                default:
                    v = null; // types the app never uses are skipped
            }
            pos += dl;
            if (v == null) continue;
            if (map != null) map.put(name, v);
            else list.add(v);
        }
    }
}
