/*
 * Stand-in for the app's web API, which cannot be had here: a small working HTTP server on
 * com.sun.net.httpserver, bound to 127.0.0.1 on a free port, holding its data in memory. It answers
 * the paths the app calls (the request URL's host is ignored; RestClient's restclient.base.url
 * setting sends every request here), computed from the seed and from what the app sends.
 * This file is the HTTP side: params from the query string, a form body or a multipart body (file
 * parts are kept only as "@<field name>"; a JSON body is the param named ""), then ApiStore answers.
 * Unknown path or method: 404. It also answers the link-shortening service's POST /v1/shortLinks.
 *
 *   ApiServer server = ApiServer.start(seedJson);  server.baseUrl();  server.stop();
 *
 * Seed (JSON object; every list optional; ids are strings; times "yyyy-MM-dd HH:mm:ss" UTC):
 *   doctors[]: {id, email, password, first_name, last_name, sex, date_of_birth, phone_number,
 *       marital_status, no_of_children, mdcn, country, referral_code, age_range_id,
 *       display_picture_path, hospital_name, hospital_address_1, hospital_address_2, hospital_town,
 *       hospital_state, hospital_country, specialty_id, position_id, undergrad_degree_id,
 *       undergrad_degree_uni_name, undergrad_degree_year, post_grad_degree_count,
 *       post_grad_degree_id_N, post_grad_degree_N_year, bank_id, account_name, account_number,
 *       account_type_id}  (the sign-up / update param names; all optional but id, email, password)
 *   questions[]: {id, content, created_at, point, target_doctor_id ("0" = any doctor),
 *       patient {id, sex, date_of_birth}, files [url...], follow_up_for (doctor id),
 *       follow_up_of (earlier question id, for the thread), answer {doctor_id, content, created_at,
 *       reviews {doctor id: true = like, false = flag}}}
 *   tips[]: {id, title, content, share_url, image_url, created_at, views, shares}
 *   topics[]: {id, author_id, title, description, created_at, views,
 *       posts [{author_id, content, created_at}]}
 *   notifications[]: {id, title, content, created_at, image_url, doctor_id (absent = everyone)}
 *   names: {specialty {id: name}, position {id: name}, undergrad_degree {id: name},
 *       post_grad_degree {id: name}}  (ids shown as names; the two degree lists' ids overlap, so
 *       each has its own table)
 *
 * Feed: every response (by page, by last_date_time, and the app's "update" re-fetch of its page)
 * carries all the questions open to the doctor now (not answered, not rejected by them, targeted at
 * them or at anyone), and pages only the follow-ups, answered questions and tips.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static final Pattern FIELD_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    private final HttpServer http;
    private final ApiStore store;

    private ApiServer(HttpServer http, ApiStore store) {
        this.http = http;
        this.store = store;
    }

    /** Builds the store from the seed, binds 127.0.0.1 on a free port and starts serving. */
    public static ApiServer start(String seedJson) throws IOException {
        ApiStore store;
        try {
            store = new ApiStore(new JSONObject(seedJson == null || seedJson.trim().isEmpty() ? "{}" : seedJson));
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad seed: " + e.getMessage(), e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ApiServer server = new ApiServer(http, store);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        int code = 200;
        String body;
        try {
            byte[] in = readAll(ex.getRequestBody());
            if (!store.knows(route)) {
                code = 404;
                body = "Not Found";
            } else {
                Map<String, String> params = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), params);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    parseMultipart(in, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), params);
                } else if (type != null && type.startsWith("application/json")) {
                    params.put("", new String(in, StandardCharsets.UTF_8));
                } else {
                    parseForm(new String(in, StandardCharsets.UTF_8), params);
                }
                body = store.handle(route, params).toString();
            }
        } catch (Exception e) {
            code = 500;
            body = "{\"status\":false,\"error\":" + JSONObject.quote("Server error: " + e) + "}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", code == 404 ? "text/plain" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            if (!name.isEmpty()) {
                params.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Fields become params; a file part becomes "@<field name>" (its bytes are not kept). */
    private static void parseMultipart(byte[] in, String boundary, Map<String, String> params) {
        String all = new String(in, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = FIELD_NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) {
                continue;
            }
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            if (part.substring(0, split).contains("filename=")) {
                params.put("@" + name.group(1), "file");
            } else {
                params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
