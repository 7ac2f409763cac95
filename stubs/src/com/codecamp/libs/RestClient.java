/*
 * Stand-in for the RestClient library (com.codecamp.libs), which no registry serves: a small HTTP
 * client on HttpURLConnection with only the members the app calls.
 *
 * Setting: the Java system property "restclient.base.url" (e.g. http://127.0.0.1:8080), when set,
 * replaces the scheme and host of every request URL, so the app talks to a server on this machine.
 * Unset, URLs go out as written.
 */
package com.codecamp.libs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RestClient {

    public static final String BASE_URL_PROPERTY = "restclient.base.url";

    public enum RequestMethod { GET, POST, MultiPartPOST }

    private final String url;
    private String finalUrl;
    private String response;
    private final List<String[]> params = new ArrayList<>();
    private final List<String[]> headers = new ArrayList<>();
    private final List<Object[]> files = new ArrayList<>();

    public RestClient(String url) {
        this.url = url;
        this.finalUrl = url;
    }

    public void AddParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    public void AddHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public void AddFile(String name, File file, String contentType) {
        files.add(new Object[]{name, file, contentType});
    }

    public String getResponse() {
        return response;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public void Execute(RequestMethod method) throws Exception {
        String target = rebase(url);
        if (method == RequestMethod.GET) {
            String query = formEncode();
            if (!query.isEmpty()) {
                target += (target.contains("?") ? "&" : "?") + query;
            }
        }
        finalUrl = target;
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        for (String[] h : headers) {
            connection.setRequestProperty(h[0], h[1]);
        }
        if (method == RequestMethod.POST) {
            connection.setRequestMethod("POST");
            String raw = rawBody();
            if (raw == null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                raw = formEncode();
            }
            write(connection, raw.getBytes(StandardCharsets.UTF_8));
        } else if (method == RequestMethod.MultiPartPOST) {
            connection.setRequestMethod("POST");
            String boundary = "----RestClient" + System.nanoTime();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            write(connection, multipart(boundary));
        }
        int code = connection.getResponseCode();
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        response = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        connection.disconnect();
    }

    /** Puts the scheme and host of the base setting in place of the URL's own. */
    private static String rebase(String address) throws Exception {
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            return address;
        }
        URI uri = new URI(address);
        String rest = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            rest += "?" + uri.getRawQuery();
        }
        return base.replaceAll("/+$", "") + rest;
    }

    /** An empty-named param is the whole raw body. */
    private String rawBody() {
        for (String[] p : params) {
            if (p[0].isEmpty()) {
                return p[1];
            }
        }
        return null;
    }

    private String formEncode() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] p : params) {
            if (p[0].isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(p[1] == null ? "" : p[1], "UTF-8"));
        }
        return sb.toString();
    }

    private byte[] multipart(String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] p : params) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0]
                    + "\"\r\n\r\n" + (p[1] == null ? "" : p[1]) + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        for (Object[] f : files) {
            File file = (File) f[1];
            String type = "*".equals(f[2]) ? "application/octet-stream" : (String) f[2];
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0]
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + type + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            try (InputStream in = new FileInputStream(file)) {
                out.write(readAll(in));
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static void write(HttpURLConnection connection, byte[] body) throws IOException {
        connection.setDoOutput(true);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
