/*
 * Stand-in for the BriviMex vote site: a small HTTP server on this machine that keeps the votes it is
 * given for the servers in its settings file ({"servers": [{"key", "name", "rewards"?}, ...]}) and
 * computes every answer from them. Servers are numbered from 1 in the order of that file.
 *   GET /vote/<n>?username=<name>[&at=<unix seconds>]  casts a vote (the vote links open this)
 *   GET /award/<n>?month=<yyyy-MM>                     makes that month's awards for places 1 to 3
 *   /api/hello, /api/pending, POST /api/ack, /api/status  the plug-in's API, key as "Bearer <key>"
 * Pro is a paid plan that this stand-in does not sell: it always answers "pro": false.
 * Start: java -cp brivimex-stubs.jar standin.VoteSite <port> <settings.json>
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VoteSite {
    private static final long DAY = 86400;
    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyy-MM").withZone(ZoneOffset.UTC);

    /** Votes and awards go out in pending as they are, less the transient acked flag. */
    private static final class Vote {
        final int id; final String username; final long at; final int total; int streak; transient boolean acked;
        Vote(int id, String username, long at, int total) { this.id = id; this.username = username; this.at = at; this.total = total; }
    }

    private static final class Award {
        final int id; final String username, month; final int place, votes; transient boolean acked;
        Award(int id, String username, int place, String month, int votes) { this.id = id; this.username = username; this.place = place; this.month = month; this.votes = votes; }
    }

    private static final class Site {
        final int number; final String key, name; final JsonElement rewards;
        final List<Vote> votes = new ArrayList<>();
        final List<Award> awards = new ArrayList<>();
        Site(int number, JsonObject o) { this.number = number; key = o.get("key").getAsString(); name = o.get("name").getAsString(); rewards = o.get("rewards"); }
    }

    private final List<Site> sites = new ArrayList<>();
    private final HttpServer http;
    private int nextId = 1;

    /** Port 0 takes a free one; see port(). */
    public VoteSite(int port, JsonObject settings) throws IOException {
        for (JsonElement s : settings.getAsJsonArray("servers")) sites.add(new Site(sites.size() + 1, s.getAsJsonObject()));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    /** Whether this server has paid for Pro: never, here. */
    protected boolean pro(String key) { return false; }

    private synchronized void handle(HttpExchange x) throws IOException {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        q.putAll(form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String[] path = x.getRequestURI().getPath().split("/");
        String base = "http://" + x.getRequestHeaders().getFirst("Host");
        long now = System.currentTimeMillis() / 1000;
        if (path.length == 3 && path[1].equals("api")) {
            String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
            Site s = sites.stream().filter(t -> auth.equals("Bearer " + t.key)).findFirst().orElse(null);
            JsonObject o = new JsonObject();
            if (s == null) { o.addProperty("error", "Invalid API key."); answer(x, 401, o.toString(), "application/json"); return; }
            switch (path[2]) {
                case "hello": hello(s, o, base, now); break;
                case "pending": pending(s, o); break;
                case "ack": ack(s, q); o.addProperty("ok", true); break;
                case "status": status(s, o, base, now, q.getOrDefault("players", "")); break;
                default: o.addProperty("error", "Unknown endpoint: " + path[2]); answer(x, 404, o.toString(), "application/json"); return;
            }
            answer(x, 200, o.toString(), "application/json");
            return;
        }
        int n = path.length == 3 && path[2].matches("[1-9]\\d{0,8}") ? Integer.parseInt(path[2]) : 0;
        Site s = n > 0 && n <= sites.size() ? sites.get(n - 1) : null;
        if (s == null) { answer(x, 404, "Not found. Try /vote/1?username=<name>\n", "text/plain"); return; }
        if (path[1].equals("vote") && !q.containsKey("username")) {
            answer(x, 200, "<form>Vote for " + s.name + " as <input name=username><button>Vote</button></form>", "text/html");
        } else if (path[1].equals("vote")) {
            String name = q.get("username");
            long at = q.containsKey("at") ? Long.parseLong(q.get("at")) : now;
            List<Vote> mine = votesOf(s, name, Long.MAX_VALUE);
            if (!mine.isEmpty() && at - mine.get(mine.size() - 1).at < DAY) {
                answer(x, 429, name + " already voted for " + s.name + " in the last 24 hours.\n", "text/plain");
                return;
            }
            Vote v = new Vote(nextId++, name, at, mine.size() + 1);
            s.votes.add(v);
            v.streak = streak(s, name, at);
            answer(x, 200, "Thanks, " + name + "! Your vote for " + s.name + " counts (vote " + v.id + ").\n", "text/plain");
        } else if (path[1].equals("award")) {
            String month = q.getOrDefault("month", month(now));
            if (s.awards.stream().anyMatch(a -> a.month.equals(month))) { answer(x, 409, "The awards for " + month + " were made already.\n", "text/plain"); return; }
            List<Map.Entry<String, Integer>> top = ranking(s, month);
            for (int i = 0; i < Math.min(3, top.size()); i++) s.awards.add(new Award(nextId++, top.get(i).getKey(), i + 1, month, top.get(i).getValue()));
            answer(x, 200, "Made " + Math.min(3, top.size()) + " awards for " + month + ".\n", "text/plain");
        } else {
            answer(x, 404, "Not found.\n", "text/plain");
        }
    }

    private void hello(Site s, JsonObject o, String base, long now) {
        o.addProperty("name", s.name);
        totals(s, o, base, now);
        JsonArray top = new JsonArray();
        for (Map.Entry<String, Integer> e : ranking(s, month(now))) {
            JsonObject t = new JsonObject();
            t.addProperty("username", e.getKey());
            t.addProperty("votes", e.getValue());
            top.add(t);
        }
        o.add("top", top);
        o.addProperty("pro", pro(s.key));
        if (s.rewards != null) o.add("rewards", s.rewards);
    }

    private void pending(Site s, JsonObject o) {
        o.addProperty("pro", pro(s.key));
        if (s.rewards != null) o.add("rewards", s.rewards);
        JsonArray votes = new JsonArray(), awards = new JsonArray();
        for (Vote v : s.votes) if (!v.acked) votes.add(GSON.toJsonTree(v));
        for (Award a : s.awards) if (!a.acked) awards.add(GSON.toJsonTree(a));
        o.add("votes", votes);
        o.add("awards", awards);
    }

    private void ack(Site s, Map<String, String> q) {
        Set<String> ids = new HashSet<>(List.of(q.getOrDefault("ids", "").split(",")));
        Set<String> awardIds = new HashSet<>(List.of(q.getOrDefault("awards", "").split(",")));
        for (Vote v : s.votes) if (ids.contains(String.valueOf(v.id))) v.acked = true;
        for (Award a : s.awards) if (awardIds.contains(String.valueOf(a.id))) a.acked = true;
    }

    private void status(Site s, JsonObject o, String base, long now, String names) {
        totals(s, o, base, now);
        JsonObject players = new JsonObject();
        String month = month(now);
        for (String name : names.split(",")) {
            if (name.isBlank()) continue;
            List<Vote> mine = votesOf(s, name, Long.MAX_VALUE);
            Vote last = mine.isEmpty() ? null : mine.get(mine.size() - 1);
            JsonObject p = new JsonObject();
            p.addProperty("voted", last != null && now - last.at < DAY);
            p.addProperty("next_vote", last == null ? 0 : last.at + DAY);
            p.addProperty("streak", last == null ? 0 : streak(s, name, last.at));
            p.addProperty("month", mine.stream().filter(v -> month(v.at).equals(month)).count());
            p.addProperty("total", mine.size());
            p.addProperty("vote_url", base + "/vote/" + s.number + "?username=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
            players.add(name, p);
        }
        o.add("players", players);
    }

    /** rank (place among all servers by votes this month), votes_month, votes_today and vote_url. */
    private void totals(Site s, JsonObject o, String base, long now) {
        String month = month(now);
        o.addProperty("rank", 1 + sites.stream().filter(t -> monthVotes(t, month) > monthVotes(s, month)).count());
        o.addProperty("votes_month", monthVotes(s, month));
        o.addProperty("votes_today", s.votes.stream().filter(v -> v.at / DAY == now / DAY).count());
        o.addProperty("vote_url", base + "/vote/" + s.number);
    }

    /** The month (UTC, yyyy-MM) of a moment in unix seconds. */
    private static String month(long at) { return MONTH.format(Instant.ofEpochSecond(at)); }

    private static long monthVotes(Site s, String month) {
        return s.votes.stream().filter(v -> month(v.at).equals(month)).count();
    }

    /** That month's voters with their vote counts, most votes first (ties by name). */
    private static List<Map.Entry<String, Integer>> ranking(Site s, String month) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, String> names = new HashMap<>();
        for (Vote v : s.votes) {
            if (!month(v.at).equals(month)) continue;
            String k = v.username.toLowerCase();
            names.putIfAbsent(k, v.username);
            counts.merge(k, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> out = new ArrayList<>();
        counts.forEach((k, n) -> out.add(Map.entry(names.get(k), n)));
        out.sort((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareToIgnoreCase(b.getKey()) : b.getValue() - a.getValue());
        return out;
    }

    /** One player's votes up to a moment, oldest first; names match in any letter case. */
    private static List<Vote> votesOf(Site s, String name, long upTo) {
        List<Vote> out = new ArrayList<>();
        for (Vote v : s.votes) if (v.username.equalsIgnoreCase(name) && v.at <= upTo) out.add(v);
        out.sort((a, b) -> Long.compare(a.at, b.at));
        return out;
    }

    /** The run of consecutive days (UTC) with a vote, ending on the day of the given moment. */
    private static int streak(Site s, String name, long at) {
        Set<Long> days = new HashSet<>();
        for (Vote v : votesOf(s, name, at)) days.add(v.at / DAY);
        int n = 0;
        for (long d = at / DAY; days.contains(d); d--) n++;
        return n;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> out = new HashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static void answer(HttpExchange x, int code, String body, String type) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) { System.err.println("Usage: java -cp brivimex-stubs.jar standin.VoteSite <port> <settings.json>"); return; }
        try (Reader r = Files.newBufferedReader(Path.of(args[1]))) {
            VoteSite site = new VoteSite(Integer.parseInt(args[0]), JsonParser.parseReader(r).getAsJsonObject());
            System.out.println("BriviMex vote-site stand-in on http://localhost:" + site.port() + "/ with " + site.sites.size() + " servers");
        }
    }
}
