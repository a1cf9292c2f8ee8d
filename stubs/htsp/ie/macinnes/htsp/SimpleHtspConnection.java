// Stand-in for the HTSP client library ie.macinnes.htsp (not served by any registry): one HTSP
// connection over TCP. start() connects on a library thread, then runs hello + authenticate
// (digest = SHA-1(password bytes, challenge)). A writer thread does every socket write, a reader
// thread matches replies to their request by seq (the reply gets the request's "method" and also
// goes to the message listeners). Listeners are called through their Handler, or on a serial
// library thread when it is null; one added after start() is told the current state.
package ie.macinnes.htsp;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ie.macinnes.htsp.tasks.Authenticator;

public class SimpleHtspConnection extends HtspConnection {

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int AUTH_TIMEOUT_MS = 10000;

    private static class Pending {
        final String method;
        final CountDownLatch latch;
        volatile HtspMessage reply;

        Pending(String method, CountDownLatch latch) {
            this.method = method;
            this.latch = latch;
        }
    }

    private final ConnectionDetails details;
    private final Object lock = new Object();
    private final List<HtspConnection.Listener> connectionListeners = new ArrayList<>();
    private final List<Authenticator.Listener> authListeners = new ArrayList<>();
    private final List<HtspMessage.Listener> messageListeners = new ArrayList<>();
    private final LinkedBlockingQueue<byte[]> outQueue = new LinkedBlockingQueue<>();
    private final Map<Long, Pending> pending = new ConcurrentHashMap<>();
    private final AtomicLong seq = new AtomicLong();
    private final ThreadPoolExecutor dispatcher = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> daemon("htsp-dispatch", r));
    private State state = State.IDLE;
    private Authenticator.State authState = Authenticator.State.IDLE;
    private boolean started, closed, open;
    private Socket socket;

    public SimpleHtspConnection(HtspConnection.ConnectionDetails details) {
        this.details = details;
        dispatcher.allowCoreThreadTimeOut(true);
    }

    public void start() {
        synchronized (lock) {
            if (started || closed) return;
            started = true;
            setState(State.CONNECTING);
        }
        daemon("htsp-connect", this::connectAndAuthenticate).start();
    }

    public void stop() {
        close(State.CLOSED);
    }

    public boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    public void addConnectionListener(HtspConnection.Listener l) {
        synchronized (lock) {
            connectionListeners.add(l);
            deliver(l.getHandler(), () -> l.setConnection(this));
            final State st = state;
            if (st != State.IDLE) deliver(l.getHandler(), () -> l.onConnectionStateChange(st));
        }
    }

    public void addAuthenticationListener(Authenticator.Listener l) {
        synchronized (lock) {
            authListeners.add(l);
            final Authenticator.State st = authState;
            if (st != Authenticator.State.IDLE) deliver(l.getHandler(), () -> l.onAuthenticationStateChange(st));
        }
    }

    public void addMessageListener(HtspMessage.Listener l) {
        synchronized (lock) {
            messageListeners.add(l);
        }
    }

    /** Sends without waiting; the reply only goes to the message listeners. */
    public void sendMessage(HtspMessage message) {
        send(message, null);
    }

    /** Sends and waits for the reply; null on time-out or when the connection is not open. */
    public HtspMessage sendMessage(HtspMessage message, int timeoutMs) {
        Pending p = send(message, new CountDownLatch(1));
        if (p == null) return null;
        try {
            p.latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return p.reply;
    }

    private Pending send(HtspMessage message, CountDownLatch latch) {
        long s = seq.incrementAndGet();
        Map<String, Object> copy = new HashMap<>(message);
        copy.put("seq", s);
        Pending p = new Pending(message.getString("method"), latch);
        byte[] frame = HtspMessage.encodeFrame(copy);
        synchronized (lock) {
            if (!open) return null;
            pending.put(s, p);
            outQueue.add(frame);
        }
        return p;
    }

    private void connectAndAuthenticate() {
        Socket s = new Socket();
        synchronized (lock) {
            if (closed) return;
            socket = s;
        }
        DataInputStream in;
        OutputStream out;
        try {
            s.connect(new InetSocketAddress(details.hostname, details.port), CONNECT_TIMEOUT_MS);
            s.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new BufferedOutputStream(s.getOutputStream());
        } catch (Exception e) {
            close(State.FAILED);
            return;
        }
        synchronized (lock) {
            if (closed) return;
            open = true;
            setState(State.CONNECTED);
        }
        daemon("htsp-reader", () -> readLoop(in)).start();
        daemon("htsp-writer", () -> writeLoop(out)).start();
        authenticate();
    }

    private void authenticate() {
        synchronized (lock) {
            setAuthState(Authenticator.State.AUTHENTICATING);
        }
        HtspMessage hello = new HtspMessage();
        hello.put("method", "hello");
        hello.put("htspversion", 26);
        hello.put("clientname", details.clientName);
        hello.put("clientversion", details.clientVersion);
        HtspMessage reply = sendMessage(hello, AUTH_TIMEOUT_MS);
        boolean ok = false;
        if (reply != null) {
            byte[] challenge = reply.getByteArray("challenge");
            HtspMessage auth = new HtspMessage();
            auth.put("method", "authenticate");
            auth.put("username", details.username == null ? "" : details.username);
            auth.put("digest", digest(details.password == null ? "" : details.password, challenge));
            reply = sendMessage(auth, AUTH_TIMEOUT_MS);
            ok = reply != null && !(reply.containsKey("noaccess") && reply.getLong("noaccess") == 1);
        }
        synchronized (lock) {
            if (closed && !ok) return;
            setAuthState(ok ? Authenticator.State.AUTHENTICATED : Authenticator.State.FAILED);
        }
    }

    private static byte[] digest(String password, byte[] challenge) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(password.getBytes(StandardCharsets.UTF_8));
            if (challenge != null) md.update(challenge);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void readLoop(DataInputStream in) {
        try {
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                received(HtspMessage.decode(body));
            }
        } catch (Exception e) {
            close(State.CLOSED);
        }
    }

    private void writeLoop(OutputStream out) {
        try {
            while (true) {
                byte[] frame = outQueue.take();
                if (frame.length == 0) break;
                out.write(frame);
                if (outQueue.isEmpty()) out.flush();
            }
        } catch (Exception e) {
            close(State.CLOSED);
        }
    }

    /** On the reader thread: completes the waiting request, then hands a copy to the listeners. */
    private void received(HtspMessage msg) {
        Pending p = null;
        Object sq = msg.get("seq");
        if (sq instanceof Number) p = pending.remove(((Number) sq).longValue());
        if (p != null && p.method != null && !msg.containsKey("method")) msg.put("method", p.method);
        final HtspMessage copy = new HtspMessage();
        copy.putAll(msg);
        if (p != null && p.latch != null) {
            p.reply = msg;
            p.latch.countDown();
        }
        synchronized (lock) {
            for (HtspMessage.Listener l : messageListeners) deliver(l.getHandler(), () -> l.onMessage(copy));
        }
    }

    private void close(State st) {
        Socket s;
        synchronized (lock) {
            if (closed) return;
            closed = true;
            open = false;
            s = socket;
            outQueue.clear();
            outQueue.add(new byte[0]);
            setState(st);
        }
        try {
            if (s != null) s.close();
        } catch (Exception e) {
        }
        for (Pending p : pending.values()) {
            if (p.latch != null) p.latch.countDown();
        }
        pending.clear();
    }

    // Callers hold lock, so that each listener sees the states in order.
    private void setState(State st) {
        state = st;
        for (HtspConnection.Listener l : connectionListeners) deliver(l.getHandler(), () -> l.onConnectionStateChange(st));
    }

    private void setAuthState(Authenticator.State st) {
        authState = st;
        for (Authenticator.Listener l : authListeners) deliver(l.getHandler(), () -> l.onAuthenticationStateChange(st));
    }

    private void deliver(Handler h, Runnable r) {
        Runnable safe = () -> {
            try {
                r.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        };
        if (h != null) h.post(safe);
        else dispatcher.execute(safe);
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
