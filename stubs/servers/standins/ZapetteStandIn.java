/*
 * Stand-in for the Zapette server, the app's licence and family server: a licence server, so it
 * always refuses. Every POST /<action> (family_register, family_join, family_quit, family_delete,
 * family_verify, billing_verify or any other) gets HTTP 200 {"error": "<action> refused by the
 * stand-in server"}.
 * In-process: ZapetteStandIn z = ZapetteStandIn.start() (free 127.0.0.1 port), z.baseUrl(),
 * z.stop(); z.actions() lists the actions received, in order.
 */
package standins;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ZapetteStandIn
{
    private final HttpServer server;
    private final List<String> actions = new ArrayList<>();

    private ZapetteStandIn(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ZapetteStandIn start() throws IOException
    {
        return new ZapetteStandIn(0);
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public synchronized List<String> actions() { return new ArrayList<>(actions); }

    private void handle(HttpExchange ex) throws IOException
    {
        ex.getRequestBody().readAllBytes();
        String action = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        synchronized (this)
        {
            actions.add(action);
        }
        JsonObject rep = new JsonObject();
        rep.addProperty("error", action + " refused by the stand-in server");
        byte[] out = rep.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(out);
        }
    }

    /** Argument: port (default 8081). */
    public static void main(String[] args) throws IOException
    {
        ZapetteStandIn z = new ZapetteStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Zapette stand-in on " + z.baseUrl());
    }
}
