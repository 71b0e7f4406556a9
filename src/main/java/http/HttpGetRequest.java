/*
 * Performs one HTTPS GET and returns its status code and body as an HttpResponse. The constructor
 * takes the base URL and query parameters, and addHeader can be chained before execute. execute
 * must run off the main thread. It appends the encoded query, opens a connection through the New
 * Relic instrumentation, sends the headers and reads the whole body as UTF-8. It closes the stream
 * and connection on both success and failure.
 */
package http;

import threading.ThreadGuard;

import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import logging.Logger;

public class HttpGetRequest {

    private final String url;
    private final Map params;
    private final Map headers;

    public HttpGetRequest(String url, Map params) {
        this.url = url;
        this.params = params;
        headers = new HashMap();
    }

    /**
     * Joins entries as key=value pairs separated by '&'. Only values are URL-encoded as UTF-8,
     * null values become empty and keys are appended as they are. For q="a b" and page=null this
     * gives q=a+b&page=, in the map's iteration order, and an empty map gives "".
     */
    private String buildQuery(Map map) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Iterator iterator = map.entrySet().iterator();
        if(!iterator.hasNext())
            return "";
        java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
        sb.append((String)entry.getKey());
        sb.append("=");
        String value;
        if(entry.getValue() != null)
            value = URLEncoder.encode((String)entry.getValue(), "UTF-8");
        else
            value = "";
        sb.append(value);
        // The for-update appends value after each body run, so the body writes &key= and the
        // update writes that pair's value.
        for(; iterator.hasNext(); sb.append(value))
        {
            entry = (java.util.Map.Entry)iterator.next();
            sb.append("&");
            sb.append((String)entry.getKey());
            sb.append("=");
            if(entry.getValue() != null)
                value = URLEncoder.encode((String)entry.getValue(), "UTF-8");
            else
                value = "";
        }

        return sb.toString();
    }

    /**
     * Adds the query after '?' when the URL has none, otherwise after '&', adding '&' only if it
     * is not already last; /a?x=1 with q=2 gives /a?x=1&q=2, and an empty query leaves the URL
     * unchanged.
     */
    private String appendQuery(String url1, Map params) throws UnsupportedEncodingException {
        String query = buildQuery(params);
        if(query.isEmpty())
            return url1;
        if(!url1.contains("?"))
            return url1 + "?" + query;
        if(!url1.endsWith("&"))
            url1 = url1 + "&";
        return url1 + query;
    }

    private String readStream(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        char []cbuf = new char[8192];
        StringBuilder stringBuilder = new StringBuilder();
        int readCount;
        while((readCount = bufferedReader.read(cbuf)) != -1)
            stringBuilder.append(cbuf, 0, readCount);
        return stringBuilder.toString();
    }

    public HttpResponse execute() throws IOException {
        // Checked before anything is opened so this blocking call does not start on the main
        // thread.
        ThreadGuard.checkNotMainThread();
        InputStream in;
        HttpsURLConnection con;
        String body;
        in = null;
        con = null;
        body = null;
        Object obj;
        try {
            String u = appendQuery(url, params);
            Logger.getInstance().info("GET Request URL: " + u);
            // The URL must use https, since the connection is cast to HttpsURLConnection.
            con = (HttpsURLConnection) URLConnectionInstrumentation.openConnection((new URL(u)).openConnection());
            // Connecting and reading each time out after 10 seconds, which surfaces as an
            // IOException from execute.
            con.setReadTimeout(10000);
            con.setConnectTimeout(10000);
            con.setRequestMethod("GET");
            java.util.Map.Entry entry;
            for (Iterator iterator = headers.entrySet().iterator(); iterator.hasNext(); con.addRequestProperty((String) entry.getKey(), (String) entry.getValue()))
                entry = (java.util.Map.Entry) iterator.next();
            con.connect();
            int statusCode = con.getResponseCode();
            in = con.getInputStream();
            if (in != null)
                body = readStream(in);
            obj = new HttpResponse(statusCode, body);
        }
        catch (Throwable e) {
            if (in != null)
                in.close();
            if (con != null)
                con.disconnect();
            throw e;
        }
        if (in != null)
            in.close();
        if (con != null)
            con.disconnect();
        return ((HttpResponse) (obj));
    }

    /**
     * Headers are applied only inside execute, so they must be added before it; a repeated key
     * replaces the earlier value.
     */
    public HttpGetRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }
}
