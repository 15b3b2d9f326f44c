/*
 * The BriviMex API client. Each call goes to <site>/api/<endpoint> with the server's key as a Bearer
 * token and answers the site's JSON object. A refused request or a non-2xx answer throws an exception
 * whose message says what went wrong, since BriviMexVotes shows that message in /brivimex and its log.
 */
package org.brivimex.votes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

final class Api {
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final String site;
    private final String key;
    private final String userAgent;

    /** A trailing slash on the site is dropped, so "https://brivimex.org/" works too. */
    Api(String site, String key, String pluginVersion) {
        this.site = site == null ? "" : site.trim().replaceAll("/+$", "");
        this.key = key == null ? "" : key.trim();
        this.userAgent = "BriviMexVotes/" + pluginVersion;
    }

    boolean hasKey() { return !key.isEmpty(); }

    /** query is already encoded (see enc), or null for none. */
    JsonObject get(String endpoint, String query) throws IOException, InterruptedException {
        return send(request(endpoint + (query == null ? "" : "?" + query)).GET());
    }

    /** formBody is an encoded form such as ids=4,7,9. */
    JsonObject post(String endpoint, String formBody) throws IOException, InterruptedException {
        return send(request(endpoint).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formBody)));
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(site + "/api/" + path)).timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + key).header("User-Agent", userAgent);
    }

    /** The site's own "error" text is the message of a refused answer, when it sends one. */
    private JsonObject send(HttpRequest.Builder req) throws IOException, InterruptedException {
        HttpResponse<String> res;
        try {
            res = http.send(req.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new IOException("cannot reach " + site + " (" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()) + ")", e);
        }
        JsonElement body;
        try { body = JsonParser.parseString(res.body()); } catch (RuntimeException e) { body = null; }
        JsonObject o = body != null && body.isJsonObject() ? body.getAsJsonObject() : null;
        if (res.statusCode() / 100 != 2) {
            throw new IOException(o != null && o.has("error") ? o.get("error").getAsString() : "HTTP " + res.statusCode() + " from " + site);
        }
        if (o == null) throw new IOException("no JSON answer from " + site);
        return o;
    }
}
