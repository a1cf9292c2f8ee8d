package com.ag44.zapette2.utils;

import com.ag44.zapette2.BuildConfig;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Talks to the Zapette server: the request's JSON text is POSTed to baseUrl/action and the reply
 * is read as one JSON object. Nothing is encrypted.
 */
public class ZapetteCrypto
{
    // Server address; runs and tests point it at a local server.
    public static String baseUrl = BuildConfig.URL_SITE;

    /**
     * Throws on a network failure or a reply that is not JSON, and gives null for an empty reply.
     * An error status still returns its body, so an {"error": ...} reply reaches the caller.
     */
    public static JSONObject queryZapetteServer(String action, String json) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "/" + action).openConnection();
        try
        {
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = c.getOutputStream();
            os.write(json.getBytes("UTF-8"));
            os.close();
            InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            if (is == null)
                return null;
            Scanner sc = new Scanner(is, "UTF-8").useDelimiter("\\A");
            String rep = sc.hasNext() ? sc.next().trim() : "";
            sc.close();
            return rep.equals("") ? null : new JSONObject(rep);
        }
        finally
        {
            c.disconnect();
        }
    }
}
