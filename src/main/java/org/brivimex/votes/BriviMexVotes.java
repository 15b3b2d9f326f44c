/*
 * Polls the vote site's API on a background timer for pending votes and top-voter awards, pays
 * each one out once by running configured console commands on the main thread, and acknowledges
 * every received id back to the API. Paid ids are kept in two bounded sets that are saved to
 * data.yml. Rewards for offline players are queued in the same file until those players join. A
 * Pro flag read from each response gates the streak, milestone and top-voter extras, whose command
 * lists come from the site's rewards object when one is present and enabled, and otherwise from
 * config.yml. Other timers refresh the caches that the PlaceholderAPI expansion reads and send
 * vote reminders, while /vote and /brivimex show status, reload or run a test reward.
 */
package org.brivimex.votes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registers itself as the event listener in onEnable, so onJoin and onQuit are driven by the same
 * instance that owns all the caches and queues.
 */
public final class BriviMexVotes extends JavaPlugin implements Listener {

    /**
     * Replaced with a new instance on every start(), so a reload picks up a changed site or key;
     * it is null only before the first start.
     */
    private Api api;
    /**
     * Both repeating tasks are cancelled and cleared in stop(), which every reload calls before
     * start() schedules them again.
     */
    private BukkitTask pollTask;
    private BukkitTask remindTask;
    /**
     * Filled from hello responses. refreshHello only overwrites it with a non-empty value, but the
     * startup hello check overwrites it unconditionally.
     */
    private String voteUrl = "";
    private String serverName = "";
    /**
     * Guards against overlapping polls: a timer run that fires while an earlier poll is still
     * waiting on the network returns at once. It is cleared in poll's finally block.
     */
    private volatile boolean polling = false;
    /**
     * The status subcommand shows OK only when lastOk is above zero and lastError is empty;
     * otherwise it shows this message.
     */
    private String lastError = "";
    private long lastOk = 0;
    /**
     * Counts every call to reward(), including /brivimex test and rewards with no commands
     * configured. It is kept in memory only and starts at zero on each enable.
     */
    private int delivered = 0;

    private volatile boolean pro = false;        // does this server have an active BriviMex Pro
    /**
     * Cleared in start() so that the first answer after a reload is always logged by setPro, even
     * when the value is unchanged.
     */
    private volatile boolean proKnown = false;   // have we got an answer from the API yet
    /** Vote rewards saved on the BriviMex website. Null when none are saved; then the
     *  streak, milestone and top voter rewards come out of the config.yml. */
    private volatile SiteRewards siteRewards = null;
    private boolean siteLogged = false;          // so the site rewards are only logged once
    /**
     * Compared with SiteRewards.updated; Long.MIN_VALUE means nothing has been logged yet.
     */
    private long siteLoggedVersion = Long.MIN_VALUE; // re-log only when the site list changes

    // Vote ids already paid out, so a vote is rewarded once.
    private final Set<Integer> done = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Both sets use insertion order, so the trimming loops in handleVote and handleAward evict the
     * oldest ids first and keep at most 2000 of each.
     */
    private final Set<Integer> doneAwards = Collections.synchronizedSet(new LinkedHashSet<>());
    private File dataFile;
    /**
     * Holds the saved done and done-awards id lists, plus the queued. and queued-awards. sections,
     * keyed by lowercase player name.
     */
    private YamlConfiguration data;

    // PlaceholderAPI stats cache
    private volatile boolean papi = false;
    private BukkitTask statsTask;        // refresh every 60s
    private BukkitTask topTask;          // refresh the top-voters list every 5 min
    /**
     * Written by both readHello and refreshStats, so whichever response arrived last wins.
     */
    private volatile int cRank = 0;
    private volatile int cVotesMonth = 0;
    private volatile int cVotesToday = 0;
    private volatile List<String[]> cTop = Collections.emptyList(); // {username, votes} #1.. in order
    /**
     * Keys are lowercase player names. Entries are added only for players online at refresh time
     * and removed on quit, so the map never grows past the online count.
     */
    private final Map<String, PlayerStats> cPlayers = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet; an existing file is left as it
        // is.
        saveDefaultConfig();
        dataFile = new File(getDataFolder(), "data.yml");
        // Loads an empty configuration when data.yml does not exist yet, so the id lists below
        // start empty on a first run.
        data = YamlConfiguration.loadConfiguration(dataFile);
        // The sets are seeded before start() schedules the first poll, so ids paid in an earlier
        // session are only acknowledged again, not paid twice.
        for (int id : data.getIntegerList("done")) done.add(id);
        for (int id : data.getIntegerList("done-awards")) doneAwards.add(id);

        getServer().getPluginManager().registerEvents(this, this);
        start();

        // PlaceholderAPI is soft-hooked: register %craftrank_...% only when it is installed, so the
        // plugin still works the same way on a server without PAPI.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                // papi becomes true only when registration succeeds. That flag later gates
                // refreshPlayerLater and the stats restart after a reload.
                if (BriviMexExpansion.hook(this)) {
                    papi = true;
                    getLogger().info("PlaceholderAPI found: %craftrank_...% placeholders are ready.");
                    // start() ran before the hook existed and so could not start the stats timers;
                    // they are started here instead. startStats still returns early when there is
                    // no API key.
                    startStats();
                } else {
                    getLogger().warning("PlaceholderAPI found, but the %craftrank_...% placeholders could not be registered.");
                }
            } catch (Throwable t) {
                // Catching Throwable rather than Exception also covers errors raised while loading
                // the expansion classes, so a PlaceholderAPI problem never stops the plugin from
                // enabling.
                getLogger().warning("Could not hook into PlaceholderAPI: " + t);
            }
        }
    }

    @Override
    public void onDisable() {
        stop();
        saveData();
    }

    /** Fill the config values and start (or restart) polling. */
    private void start() {
        // Re-reads config.yml from disk, so /brivimex reload picks up edits to rewards, timers
        // and messages.
        reloadConfig();
        proKnown = false; // re-check Pro status on (re)load
        // Locked because updateSiteRewards reads and writes these two fields from async poll and
        // hello threads.
        synchronized (this) { siteLogged = false; siteLoggedVersion = Long.MIN_VALUE; } // log the site rewards again
        api = new Api(getConfig().getString("site", "https://brivimex.org"),
                getConfig().getString("api-key", ""), getDescription().getVersion());
        // Without a key nothing is scheduled. Polling, reminders and stats stay stopped, because
        // stop() has already cancelled any old tasks.
        if (!api.hasKey()) {
            getLogger().warning("No API key yet. Put it in plugins/BriviMexVotes/config.yml and run /brivimex reload.");
            return;
        }

        // Test the connection soon after boot: shows the server name and where the vote link goes.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                JsonObject h = api.get("hello", null);
                voteUrl = str(h, "vote_url");
                serverName = str(h, "name");
                readHello(h); // fill the stats caches from the same response
                getLogger().info("Connected to BriviMex as \"" + serverName + "\" (rank #" + str(h, "rank") + ").");
                setPro(bool(h, "pro"), true);
                updateSiteRewards(h); // pick up any streak/milestone/top voter rewards saved on the site
                lastOk = System.currentTimeMillis(); lastError = "";
            } catch (Exception e) {
                lastError = e.getMessage() != null ? e.getMessage() : e.toString();
                getLogger().warning("Could not connect to BriviMex: " + lastError);
            }
        });

        // Values below 15 seconds are raised to 15, and seconds are converted to ticks at 20 per
        // second. For example, the default 30 gives 600 ticks, and a configured 5 becomes 15,
        // which gives 300 ticks.
        long every = Math.max(15, getConfig().getInt("check-every-seconds", 30)) * 20L;
        // The first poll runs after 100 ticks, about 5 seconds, so it usually follows the hello
        // check.
        pollTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::poll, 100L, every);

        int mins = getConfig().getInt("reminders.every-minutes", 30);
        // Zero or a negative value turns periodic reminders off. The default of 30 minutes gives
        // 30 * 60 * 20 = 36000 ticks for both the first delay and the period.
        if (mins > 0) {
            remindTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::remindAll,
                    mins * 60L * 20L, mins * 60L * 20L);
        }

        // On the very first enable papi is still false here, because the hook happens after
        // start(); only reloads restart the stats from this line.
        if (papi) startStats(); // (re)start the stats refresh after a /brivimex reload
    }

    private void stop() {
        // Only the repeating tasks are cancelled. One-shot tasks, such as the hello check or a
        // delayed join delivery, still run if they are already scheduled.
        if (pollTask != null) pollTask.cancel();
        if (remindTask != null) remindTask.cancel();
        pollTask = remindTask = null;
        stopStats();
    }

    // ==================== PlaceholderAPI stats (%craftrank_...%) ====================
    // Live site data (rank, votes, top voters, per-player status) is fetched in the background and
    // read by the expansion from in-memory caches, so a placeholder returns instantly and never
    // makes a network call on the main thread.

    /** Cached per-player vote record. */
    static final class PlayerStats {
        final boolean voted;
        final long nextVote; // unix seconds when the player can vote again (only counts when voted)
        final int streak;    // current vote streak
        final int month;     // votes this month
        final int total;     // lifetime votes
        /**
         * Immutable. A refresh swaps in a whole new instance, so a placeholder never sees a
         * half-updated record. The remaining cooldown is worked out when it is read: with voted
         * true and nextVote 1000 s ahead it returns 1000, and once that moment passes it clamps to
         * 0 and votedNow turns false.
         */
        PlayerStats(boolean voted, long nextVote, int streak, int month, int total) {
            this.voted = voted; this.nextVote = nextVote; this.streak = streak; this.month = month; this.total = total;
        }
        /** Seconds until this player can vote again; 0 when they are free to vote. */
        long secondsUntilNextVote() { return voted ? Math.max(0, nextVote - System.currentTimeMillis() / 1000) : 0; }

        /** True only while the player's most recent vote is still inside the vote window; once
         *  next_vote has passed the vote counts as expired. */
        boolean votedNow() { return voted && secondsUntilNextVote() > 0; }
    }

    private void startStats() {
        // Cancels any existing timers first, so calling this twice never leaves duplicate refresh
        // loops running.
        stopStats();
        if (api == null || !api.hasKey()) return;
        // Per-player stats refresh after 60 ticks and then every 1200 ticks (60 s). The hello
        // refresh first runs after 6000 ticks (5 min), because start()'s hello check has already
        // filled that cache.
        statsTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::refreshAllStats, 60L, 1200L);
        topTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::refreshHello, 6000L, 6000L);
    }

    private void stopStats() {
        if (statsTask != null) statsTask.cancel();
        if (topTask != null) topTask.cancel();
        statsTask = topTask = null;
    }

    /** Apply the hello response to the stats caches (rank + month + today + top-voters list). */
    private void readHello(JsonObject h) {
        if (h == null) return;
        // Only fields present in the response overwrite the cache, so a partial response keeps the
        // earlier values for the missing ones.
        if (h.has("rank")) cRank = num(h, "rank");
        if (h.has("votes_month")) cVotesMonth = num(h, "votes_month");
        if (h.has("votes_today")) cVotesToday = num(h, "votes_today");

        // The top list is rebuilt only when the response carries a top array; otherwise the
        // previous list stays.
        if (h.has("top") && h.get("top").isJsonArray()) {
            List<String[]> top = new ArrayList<>();
            for (JsonElement el : h.getAsJsonArray("top")) {
                // Non-object entries are skipped and the list is capped at 10, so cachedTop(11)
                // always returns null.
                if (!el.isJsonObject()) continue;
                JsonObject t = el.getAsJsonObject();
                top.add(new String[]{ str(t, "username"), String.valueOf(num(t, "votes")) });
                if (top.size() >= 10) break;
            }
            // The finished list replaces the volatile field in one assignment, so readers see
            // either the old list or the new one and never a list being built.
            cTop = Collections.unmodifiableList(top);
        }
    }

    /** Re-fetch hello for the rank + top-voters list (PAPI), and refresh the vote link too. */
    private void refreshHello() {
        if (api == null || !api.hasKey()) return;
        try {
            JsonObject h = api.get("hello", null);
            // An empty vote_url keeps the link already cached instead of blanking it.
            String u = str(h, "vote_url"); if (!u.isEmpty()) voteUrl = u;
            readHello(h);
        } catch (Exception ignored) { /* keep the last good values */ }
    }

    /** Refresh the cached per-player stats for every online player, in batches (main thread only for names). */
    private void refreshAllStats() {
        List<String> names = new ArrayList<>();
        try {
            // The online player list is read on the main thread through callSyncMethod. This async
            // task blocks on get() until the main thread has run it, and any failure skips this
            // refresh.
            names = Bukkit.getScheduler().callSyncMethod(this, () -> {
                List<String> n = new ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) n.add(p.getName());
                return n;
            }).get();
        } catch (Exception ignored) { return; }
        if (names.isEmpty()) return;
        // Names are sent in batches of at most 200 per request. For example, 450 online players
        // give the batches 0–199, 200–399 and 400–449, which is three requests.
        for (int i = 0; i < names.size(); i += 200) {
            refreshStats(names.subList(i, Math.min(names.size(), i + 200)));
        }
    }

    /** Fetch one batch of players and update the caches. No API key or no players => no request. */
    private void refreshStats(List<String> names) {
        // Returns before any request when there is no key or the batch is empty. This also covers
        // the single-name calls from refreshPlayerLater.
        if (api == null || !api.hasKey() || names.isEmpty()) return;
        try {
            // The names are joined with commas and encoded with Api.enc into the players query
            // parameter.
            JsonObject res = api.get("status", "players=" + Api.enc(String.join(",", names)));
            if (res.has("rank")) cRank = num(res, "rank");
            if (res.has("votes_month")) cVotesMonth = num(res, "votes_month");
            if (res.has("votes_today")) cVotesToday = num(res, "votes_today");
            // Without a players object the server totals above are still applied, but the
            // per-player cache is left untouched.
            if (!res.has("players") || !res.get("players").isJsonObject()) return;
            for (Map.Entry<String, JsonElement> en : res.getAsJsonObject("players").entrySet()) {
                if (!en.getValue().isJsonObject()) continue;
                JsonObject st = en.getValue().getAsJsonObject();
                long next = 0;
                // A missing, null or unparsable next_vote stays 0, which makes the remaining
                // cooldown read as 0.
                try { if (st.has("next_vote") && !st.get("next_vote").isJsonNull()) next = st.get("next_vote").getAsLong(); } catch (Exception ignored) {}
                // Lowercased to match the lookups in cachedPlayer and the eviction in onQuit.
                String k = en.getKey().toLowerCase(Locale.ROOT);
                // Only keep players who are still online, so the cache stays bounded by the
                // online count. onQuit also evicts, so a rejoining player is not served stale data.
                if (Bukkit.getPlayerExact(en.getKey()) == null) continue;
                // Missing or mistyped fields come through bool and num as false and 0.
                cPlayers.put(k, new PlayerStats(bool(st, "voted"), next, num(st, "streak"), num(st, "month"), num(st, "total")));
            }
        } catch (Exception ignored) { /* keep the last good values */ }
    }

    /** Warm the cache for one player after a short delay (async). */
    private void refreshPlayerLater(final String name, long delayTicks) {
        // Skipped when PlaceholderAPI is not hooked, when the name is empty, or once the plugin is
        // disabled, since Bukkit refuses to schedule tasks for a disabled plugin.
        if (!papi || name == null || name.isEmpty() || !isEnabled()) return;
        Bukkit.getScheduler().runTaskLaterAsynchronously(this, () -> refreshStats(Collections.singletonList(name)), delayTicks);
    }

    // ---- Cache accessors used by BriviMexExpansion ----
    int cachedRank() { return cRank; }
    int cachedVotesMonth() { return cVotesMonth; }
    int cachedVotesToday() { return cVotesToday; }
    String cachedVoteUrl() { return voteUrl == null ? "" : voteUrl; }
    /**
     * The name must not be null. It is lowercased, so a lookup in any letter case finds the entry
     * stored by refreshStats.
     */
    PlayerStats cachedPlayer(String name) { return cPlayers.get(name.toLowerCase(Locale.ROOT)); }
    /** {username, votes} of the 1-based top voter, or null when the list is shorter than that. */
    String[] cachedTop(int n) {
        // Reads the volatile field once, so the size check and the get below work on the same
        // list.
        List<String[]> t = cTop;
        // n is 1-based. For example, n = 1 reads index 0, while n = 0, or n = 11 with ten entries,
        // returns null.
        return (n >= 1 && n <= t.size()) ? t.get(n - 1) : null;
    }
    /** The configured label for a %craftrank_<key>% word (defaults to the key itself). */
    String placeholderWord(String key) { String v = getConfig().getString("placeholders." + key, key); return v == null ? key : color(v); }

    // ==================== polling ====================

    private void poll() {
        // Returns without a request when a poll is already running or there is no key.
        if (polling || api == null || !api.hasKey()) return;
        polling = true;
        try {
            JsonObject res = api.get("pending", null);
            // The connection counts as OK once the request succeeds. Any exception later in this
            // method replaces lastError in the catch block.
            lastOk = System.currentTimeMillis(); lastError = "";
            setPro(bool(res, "pro"), false);
            // Refreshed on every poll, so rewards saved on the site take effect within one poll
            // interval.
            updateSiteRewards(res); // pick up any rewards saved on the site recently

            List<Integer> ack = new ArrayList<>();
            List<String[]> todo = new ArrayList<>();
            // New-vote rewards.
            if (res.has("votes") && res.get("votes").isJsonArray()) {
                for (JsonElement el : res.getAsJsonArray("votes")) {
                    JsonObject v = el.getAsJsonObject();
                    // An entry without an id or username throws here. That ends this poll in the
                    // catch block before anything is dispatched or acknowledged.
                    int id = v.get("id").getAsInt();
                    ack.add(id);
                    // An id that has already been paid is still acknowledged, so the site stops
                    // sending it, but it is not rewarded again.
                    if (done.contains(id)) continue;
                    // Packed as {id, username, streak, total} strings and parsed back on the main
                    // thread.
                    todo.add(new String[]{ String.valueOf(id), v.get("username").getAsString(),
                            String.valueOf(num(v, "streak")), String.valueOf(num(v, "total")) });
                }
            }
            // Top-voter awards (Pro). Entitlement is re-checked in award too, so a Pro that
            // lapses in the meantime does not still grant awards.
            List<Integer> ackAwards = new ArrayList<>();
            List<String[]> awards = new ArrayList<>();
            // When Pro is off the awards array is ignored entirely and none of its ids are
            // acknowledged.
            if (pro && res.has("awards") && res.get("awards").isJsonArray()) {
                for (JsonElement el : res.getAsJsonArray("awards")) {
                    JsonObject a = el.getAsJsonObject();
                    int id = a.get("id").getAsInt();
                    ackAwards.add(id);
                    if (doneAwards.contains(id)) continue;
                    // Packed as {id, username, place, month, votes}.
                    awards.add(new String[]{ String.valueOf(id), str(a, "username"), String.valueOf(num(a, "place")),
                            str(a, "month"), String.valueOf(num(a, "votes")) });
                }
            }
            if (!todo.isEmpty() || !awards.isEmpty()) {
                // Bukkit commands must run on the main thread
                Bukkit.getScheduler().runTask(this, () -> {
                    for (String[] t : todo) handleVote(Integer.parseInt(t[0]), t[1],
                            Integer.parseInt(t[2]), Integer.parseInt(t[3]));
                    for (String[] a : awards) handleAward(Integer.parseInt(a[0]), a[1],
                            Integer.parseInt(a[2]), a[3], Integer.parseInt(a[4]));
                    saveData();
                });
            }
            // Acknowledge every received id, including ones already handled.
            if (!ack.isEmpty() || !ackAwards.isEmpty()) {
                // Builds a form body such as ids=4,7,9&awards=12. The awards part is added only
                // when award ids were received.
                String body = "ids=" + joinIds(ack);
                if (!ackAwards.isEmpty()) body += "&awards=" + joinIds(ackAwards);
                api.post("ack", body);
            }
        } catch (Exception e) {
            // A repeated identical error is logged only once; the next different message is logged
            // again. An exception without a message is shown by its class name.
            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            if (!msg.equals(lastError)) getLogger().warning("BriviMex: " + msg);
            lastError = msg;
        } finally {
            // Cleared in finally, so a failed poll never blocks the ones after it.
            polling = false;
        }
    }

    private void handleVote(int id, String name, int streak, int total) {
        // The id is recorded before the name is checked, so a vote with an invalid name is never
        // retried. Past 2000 ids the oldest is evicted.
        done.add(id);
        while (done.size() > 2000) done.remove(done.iterator().next());

        // Rejects names that would split the command or act as a target selector once substituted
        // for {player}.
        if (!isPlayerName(name)) {
            getLogger().warning("Vote " + id + " has an invalid player name; no reward given.");
            return;
        }

        Player p = Bukkit.getPlayerExact(name);
        // Queues the vote only when the player is offline and rewards.give-offline is off. With
        // give-offline on, reward() runs with a null player: the commands and broadcast still run,
        // but no thanks message is sent.
        if (p == null && !getConfig().getBoolean("rewards.give-offline", false)) {
            // Remember the vote but wait for the player, along with their streak + total so the
            // streak/milestone rewards fire correctly even when the player was offline. Entry format:
            // "name|streak|total" (or just "name" when there is no numeric context).
            List<String> q = data.getStringList("queued." + name.toLowerCase(Locale.ROOT));
            // For example, streak 3 and total 10 are stored as <name>|3|10; when both are 0 or
            // less only the name is stored, and onJoin then reads both as 0.
            q.add(streak <= 0 && total <= 0 ? name : name + "|" + streak + "|" + total);
            // This only changes data in memory; the main-thread task in poll writes it to disk
            // with saveData right after the batch.
            data.set("queued." + name.toLowerCase(Locale.ROOT), q);
            getLogger().info("Vote from " + name + " saved; the reward is given when they join.");
            return;
        }
        reward(name, p, streak, total);
    }

    /** Overload for callers with no streak/total context (/brivimex test). */
    private void reward(String name, Player p) { reward(name, p, 0, 0); }

    /**
     * Runs every rewards.commands entry as the console with {player} replaced and any leading
     * slash removed. Empty commands are skipped, and a failing command is logged without stopping
     * the others.
     */
    private void reward(String name, Player p, int streak, int total) {
        for (String cmd : getConfig().getStringList("rewards.commands")) {
            String c = cmd.replace("{player}", name).trim();
            if (c.startsWith("/")) c = c.substring(1);
            if (c.isEmpty()) continue;
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), c);
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Reward command failed: " + c, e);
            }
        }
        // Counted even when no command is configured or every command failed.
        delivered++;

        String bc = getConfig().getString("rewards.broadcast", "");
        if (bc != null && !bc.isEmpty()) Bukkit.broadcastMessage(color(bc.replace("{player}", name)));
        String th = getConfig().getString("rewards.thanks", "");
        // The thanks message goes only to an online player; the broadcast above goes out either
        // way.
        if (p != null && th != null && !th.isEmpty()) p.sendMessage(color(th.replace("{player}", name)));

        getLogger().info("Reward given to " + name + " for a BriviMex vote.");
        // The player's cached vote status is refreshed 40 ticks (2 s) later, so placeholders show
        // the new cooldown.
        refreshPlayerLater(name, 40L); // warm PlaceholderAPI's cooldown for this player shortly after

        // Pro extras, only when an active Pro is attached to this server.
        if (pro) proVoteRewards(name, p, streak, total);
    }

    /** Streak + lifetime milestone rewards, using the streak and total sent with the vote.
     *  The streak message is only shown from a streak of 2 on. */
    private void proVoteRewards(String name, Player p, int streak, int total) {
        // Lists are matched exactly: a streak of 7 runs only the list stored under 7, and there is
        // nothing for 8 unless a list is defined for it.
        if (streak > 0) {
            List<String> cmds = streakCommands(streak);
            if (!cmds.isEmpty()) {
                runCommands(cmds, name, streak, total, null);
                getLogger().info(name + " got the " + streak + " day vote streak reward.");
            }
        }
        // A streak of 1 can still run commands above, but it gets no streak message.
        if (streak >= 2) {
            String msg = getConfig().getString("streaks.message", "");
            if (p != null && msg != null && !msg.isEmpty()) p.sendMessage(color(fill(msg, name, streak, total, null)));
        }
        // Milestones also match exactly on the lifetime total, for example a list under 100 fires
        // only on the 100th vote.
        if (total > 0) {
            List<String> cmds = milestoneCommands(total);
            if (!cmds.isEmpty()) {
                runCommands(cmds, name, streak, total, null);
                // The milestone broadcast goes out only when a milestone list matched and ran.
                String bc = getConfig().getString("milestones.broadcast", "");
                if (bc != null && !bc.isEmpty()) Bukkit.broadcastMessage(color(fill(bc, name, streak, total, null)));
                getLogger().info(name + " got the " + total + " votes milestone reward.");
            }
        }
    }

    /** A Top Voter of the Month award. Uses an offline queue like votes do, so an award
     *  reaches a player who is not online when it is granted (unless rewards.give-offline is on). */
    private void handleAward(int id, String name, int place, String month, int votes) {
        // As with votes, the id is recorded first and the set is trimmed to the 2000 newest.
        doneAwards.add(id);
        while (doneAwards.size() > 2000) doneAwards.remove(doneAwards.iterator().next());

        // No in-game name: nothing to reward.
        if (name == null || name.isEmpty()) return;
        if (!isPlayerName(name)) {
            getLogger().warning("Top voter award " + id + " has an invalid player name; no reward given.");
            return;
        }

        Player p = Bukkit.getPlayerExact(name);
        // Stored as place|votes|month, for example 1|42 followed by the month label. The month
        // goes last, and onJoin splits with a limit of 3, so a month containing | stays intact.
        if (p == null && !getConfig().getBoolean("rewards.give-offline", false)) {
            String k = "queued-awards." + name.toLowerCase(Locale.ROOT);
            List<String> q = data.getStringList(k);
            q.add(place + "|" + votes + "|" + (month == null ? "" : month));
            data.set(k, q);
            getLogger().info("Top voter award for " + name + " saved; it is given when they join.");
            return;
        }
        award(name, place, month, votes);
    }

    private void award(String name, int place, String month, int votes) {
        // Pro is checked again at delivery time, including for queued awards delivered on join.
        // When it has lapsed the award is dropped; its id is already in doneAwards and its queue
        // entry has been cleared.
        if (!pro) return; // entitlement dropped since the award was queued
        // These placeholders are filled after {player}, {streak} and {total}, which are 0 here.
        Map<String, String> extra = new HashMap<>();
        extra.put("{place}", String.valueOf(place));
        extra.put("{month}", month == null ? "" : month);
        extra.put("{votes}", String.valueOf(votes));

        // An empty list, when no rewards are set for this place, dispatches nothing, but the
        // broadcast and log below still run.
        runCommands(topCommands(place), name, 0, 0, extra);

        String bc = getConfig().getString("top-voters.broadcast", "");
        if (bc != null && !bc.isEmpty()) Bukkit.broadcastMessage(color(fill(bc, name, 0, 0, extra)));

        getLogger().info("Top voter award (#" + place + ", " + month + ") given to " + name + ".");
    }

    /** Dispatch a list of reward commands as the console, with the usual cleanup. */
    private void runCommands(List<String> cmds, String name, int streak, int total, Map<String, String> extra) {
        for (String cmd : cmds) {
            // Replacement happens before trimming and slash removal, so a template like "/give
            // {player} diamond {place}" becomes "give <name> diamond 1" for place 1.
            String c = fill(cmd, name, streak, total, extra).trim();
            if (c.startsWith("/")) c = c.substring(1);
            if (c.isEmpty()) continue;
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), c);
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Reward command failed: " + c, e);
            }
        }
    }

    private static String fill(String s, String name, int streak, int total, Map<String, String> extra) {
        // {player} is replaced first, then {streak} and {total}, then each extra key in the map's
        // iteration order. extra may be null.
        String r = s.replace("{player}", name).replace("{streak}", String.valueOf(streak)).replace("{total}", String.valueOf(total));
        if (extra != null) for (Map.Entry<String, String> e : extra.entrySet()) r = r.replace(e.getKey(), e.getValue());
        return r;
    }

    // ==================== site rewards + Pro entitlement ====================

    /** Vote rewards as saved on the BriviMex website, exactly as the API hands them over. */
    private static final class SiteRewards {
        /**
         * Keyed by streak length in days, lifetime vote total, and top-voter place, respectively.
         */
        final Map<Integer, List<String>> streaks;
        final Map<Integer, List<String>> milestones;
        final Map<Integer, List<String>> top;
        final long updated; // change marker: a re-saved list is logged again

        SiteRewards(JsonObject o) {
            streaks = parseRules(o, "streaks");
            milestones = parseRules(o, "milestones");
            top = parseRules(o, "top");
            long u = 0;
            // A missing, null or non-numeric updated value becomes 0.
            try { if (o.has("updated") && !o.get("updated").isJsonNull()) u = o.get("updated").getAsLong(); } catch (Exception ignored) {}
            updated = u;
        }

        /** {"1": ["command"], "3": [...]}: commands may come as a list or a single string. */
        private static Map<Integer, List<String>> parseRules(JsonObject o, String key) {
            Map<Integer, List<String>> out = new HashMap<>();
            if (o == null || !o.has(key) || !o.get(key).isJsonObject()) return out;
            for (Map.Entry<String, JsonElement> en : o.getAsJsonObject(key).entrySet()) {
                int n;
                // Keys are trimmed and must parse as integers: "3" and " 3 " both map to 3, while
                // a key like "abc" is skipped.
                try { n = Integer.parseInt(en.getKey().trim()); } catch (Exception e) { continue; }
                List<String> cmds = new ArrayList<>();
                JsonElement v = en.getValue();
                // Null values are skipped. A single string is treated like a one-element list.
                if (v == null || v.isJsonNull()) continue;
                if (v.isJsonArray()) for (JsonElement c : v.getAsJsonArray()) addCommand(cmds, c);
                else addCommand(cmds, v);
                // Entries whose commands were all empty are left out, so a lookup finds no key
                // rather than an empty list.
                if (!cmds.isEmpty()) out.put(n, Collections.unmodifiableList(cmds));
            }
            return Collections.unmodifiableMap(out);
        }

        private static void addCommand(List<String> cmds, JsonElement c) {
            // Only primitives become commands; a nested object or array inside the list is
            // ignored.
            if (c == null || !c.isJsonPrimitive()) return;
            String s = c.getAsString().trim();
            // The slash is stripped and the rest trimmed again, so "/ give x" becomes "give x".
            if (s.startsWith("/")) s = s.substring(1).trim();
            if (!s.isEmpty()) cmds.add(s);
        }
    }

    /** Pick up the rewards saved on the site from a hello/pending response. Without the
     *  field the config.yml rewards are used. */
    private void updateSiteRewards(JsonObject res) {
        JsonElement el = res == null ? null : res.get("rewards");
        SiteRewards sr = (el != null && el.isJsonObject()) ? new SiteRewards(el.getAsJsonObject()) : null;
        // Stored even when use-site-rewards is off; activeSiteRewards decides at each use whether
        // it applies.
        siteRewards = sr;
        if (!getConfig().getBoolean("use-site-rewards", true)) return;
        synchronized (this) {
            if (sr != null) {
                // Logged on the first sighting after a start and again whenever the site's updated
                // marker changes, not on every poll.
                if (!siteLogged || siteLoggedVersion != sr.updated) {
                    getLogger().info("Using vote rewards set on BriviMex: " + sr.streaks.size()
                            + " streak, " + sr.milestones.size() + " milestone and " + sr.top.size()
                            + " top-voter rewards.");
                    siteLogged = true;
                    siteLoggedVersion = sr.updated;
                }
            } else if (siteLogged) {
                getLogger().info("No rewards saved on BriviMex, using config.yml.");
                siteLogged = false;
                siteLoggedVersion = Long.MIN_VALUE;
            }
        }
    }

    /** The site rewards actually in force right now: null when use-site-rewards is off (the config
     *  is the source of truth then) or when nothing is saved on the site. */
    private SiteRewards activeSiteRewards() {
        // The setting is read on every call, so changing use-site-rewards and reloading switches
        // sources right away.
        return getConfig().getBoolean("use-site-rewards", true) ? siteRewards : null;
    }

    private List<String> streakCommands(int streak) {
        SiteRewards sr = activeSiteRewards();
        // When site rewards are in force, config.yml streak lists are ignored completely, even for
        // a streak the site has no entry for.
        if (sr != null) return sr.streaks.containsKey(streak) ? sr.streaks.get(streak) : Collections.emptyList();
        // Reads a config path such as streaks.7 and returns an empty list when nothing is set
        // there.
        return getConfig().getStringList("streaks." + streak);
    }

    private List<String> milestoneCommands(int total) {
        SiteRewards sr = activeSiteRewards();
        if (sr != null) return sr.milestones.containsKey(total) ? sr.milestones.get(total) : Collections.emptyList();
        return getConfig().getStringList("milestones." + total);
    }

    private List<String> topCommands(int place) {
        SiteRewards sr = activeSiteRewards();
        if (sr != null) return sr.top.containsKey(place) ? sr.top.get(place) : Collections.emptyList();
        return getConfig().getStringList("top-voters." + place);
    }

    /** Does config.yml configure any Pro reward list? Used to decide whether the
     *  "needs Pro" notice is worth showing. */
    private boolean hasProConfig() {
        for (String sec : new String[]{ "streaks", "milestones", "top-voters" }) {
            ConfigurationSection cs = getConfig().getConfigurationSection(sec);
            if (cs == null) continue;
            // Only numeric keys with a non-empty command list count: streaks.3 does, while
            // streaks.message is ignored.
            for (String k : cs.getKeys(false)) if (k.matches("\\d+") && !cs.getStringList(k).isEmpty()) return true;
        }
        return false;
    }

    /** Update the Pro entitlement. Logs once per change instead of on every poll. */
    private void setPro(boolean value, boolean fromHello) {
        // Always true on the first call after start(), because proKnown is cleared there.
        boolean changed = !proKnown || pro != value;
        pro = value;
        proKnown = true;
        if (!changed) return;
        if (value) {
            getLogger().info("BriviMex Pro: Pro rewards (streaks, milestones, top voters) are active.");
        } else {
            getLogger().info("BriviMex Pro: not active for this server; Pro rewards are off (normal rewards still work).");
            // This extra hint appears only when config.yml actually configures a numbered Pro
            // reward list.
            if (hasProConfig()) getLogger().info("Pro rewards (streaks, milestones, top voters) need BriviMex Pro for this server.");
        }
    }

    // ==================== players + reminders ====================

    /** Drop a player's cached stats when they leave, so a returning player never surfaces a stale
     *  cooldown before the background refresh catches up. */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Lowercased to match the cache keys written by refreshStats.
        cPlayers.remove(e.getPlayer().getName().toLowerCase(Locale.ROOT));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Refreshes this player's cached vote status after 20 ticks, so placeholders are warm
        // shortly after joining.
        refreshPlayerLater(p.getName(), 20L); // warm PlaceholderAPI's cooldown as the player joins
        // Grant any rewards queued while they were away, carrying the streak + total that were
        // stored with the vote so streak/milestone commands fire correctly. Awards are stored with
        // their month label and are independent; when a player has both queued, they get the awards
        // right after the vote rewards on the same join.
        String k = "queued." + p.getName().toLowerCase(Locale.ROOT);
        // Queues are keyed by lowercase name, matching how handleVote and handleAward store them.
        String ka = "queued-awards." + p.getName().toLowerCase(Locale.ROOT);
        List<String> q = data.getStringList(k);
        List<String> qa = data.getStringList(ka);
        if (!q.isEmpty() || !qa.isEmpty()) {
            // Queued entries are cleared and saved before the delayed delivery runs, so a second
            // join before it fires cannot pick them up again.
            if (!q.isEmpty()) data.set(k, null);
            if (!qa.isEmpty()) data.set(ka, null);
            saveData();
            Bukkit.getScheduler().runTaskLater(this, () -> {
                // Nothing is granted when the player has already left by the time the 40-tick
                // delay ends; the entries go back into the queue, ahead of any queued since, for
                // their next join.
                if (!p.isOnline()) {
                    q.addAll(data.getStringList(k)); qa.addAll(data.getStringList(ka));
                    if (!q.isEmpty()) data.set(k, q); if (!qa.isEmpty()) data.set(ka, qa);
                    saveData();
                    return;
                }
                for (String entry : q) {
                    // For example, <name>|3|10 splits into streak 3 and total 10, while a bare
                    // name gives 0 and 0.
                    String[] f = entry.split("\\|");
                    reward(p.getName(), p, f.length > 1 ? toInt(f[1]) : 0, f.length > 2 ? toInt(f[2]) : 0);
                }
                for (String entry : qa) {
                    // For example, an entry 1|42|<month> gives place 1, votes 42 and the month
                    // label; an absent field reads as 0 or an empty string.
                    String[] f = entry.split("\\|", 3);
                    award(p.getName(), toInt(f[0]), f.length > 2 ? f[2] : "", f.length > 1 ? toInt(f[1]) : 0);
                }
            }, 40L);
            // If a queued vote is being granted, skip the reminder.
            if (!q.isEmpty()) return;
        }

        // The reminder waits 100 ticks and is skipped for a player whose queued votes are being
        // granted this join.
        if (getConfig().getBoolean("reminders.on-join", true)) {
            Bukkit.getScheduler().runTaskLaterAsynchronously(this,
                    () -> remind(Collections.singletonList(p.getName())), 100L);
        }
    }

    private void remindAll() {
        List<String> names = new ArrayList<>();
        try {
            // Names are read on the main thread, as in refreshAllStats; any failure skips this
            // round.
            names = Bukkit.getScheduler().callSyncMethod(this, () -> {
                List<String> n = new ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) n.add(p.getName());
                return n;
            }).get();
        } catch (Exception ignored) { return; }
        // Sent in batches of at most 150 names per status request.
        for (int i = 0; i < names.size(); i += 150) {
            remind(names.subList(i, Math.min(names.size(), i + 150)));
        }
    }

    private void remind(List<String> names) {
        if (api == null || !api.hasKey() || names.isEmpty()) return;
        try {
            JsonObject res = api.get("status", "players=" + Api.enc(String.join(",", names)));
            // A response without a players object leaves this null. The loop then throws and the
            // catch drops this attempt silently.
            JsonObject pl = res.getAsJsonObject("players");
            String msg = getConfig().getString("reminders.message", "");
            // An empty reminders.message turns reminders off, even though the status request has
            // already been made.
            if (msg == null || msg.isEmpty()) return;

            // Decide who to remind here, then send from the main thread.
            List<String[]> send = new ArrayList<>();
            for (Map.Entry<String, JsonElement> en : pl.entrySet()) {
                JsonObject st = en.getValue().getAsJsonObject();
                // Only players the API reports as not voted are reminded, each with the vote_url
                // from their own record.
                if (!st.get("voted").getAsBoolean()) send.add(new String[]{ en.getKey(), str(st, "vote_url") });
            }
            if (send.isEmpty()) return;

            Bukkit.getScheduler().runTask(this, () -> {
                for (String[] s : send) {
                    // Players who left between the request and this main-thread task are skipped.
                    Player p = Bukkit.getPlayerExact(s[0]);
                    if (p == null) continue;
                    p.spigot().sendMessage(link(color(msg), s[1]));
                }
            });
        } catch (Exception ignored) { /* try again next time */ }
    }

    // ==================== command ====================

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase("vote")) {
            if (api == null || !api.hasKey()) {
                sender.sendMessage(color(prefix() + getConfig().getString("messages.no-key")));
                return true;
            }
            // The sender's name is captured before the work moves off the main thread.
            String name = sender.getName();
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                // Falls back to the cached vote link when the status request fails.
                String url = voteUrl, line;
                try {
                    JsonObject res = api.get("status", "players=" + Api.enc(name));
                    // The exact-key lookup can miss when the API returns the name in a different
                    // letter case, so the first returned record is used instead.
                    JsonObject st = res.getAsJsonObject("players").getAsJsonObject(name);
                    if (st == null && res.getAsJsonObject("players").size() > 0) {
                        st = res.getAsJsonObject("players").entrySet().iterator().next().getValue().getAsJsonObject();
                    }
                    // Prefers the player's own vote_url, then the top-level one. A player record
                    // without one leaves the URL empty.
                    if (st != null) url = str(st, "vote_url");
                    else if (res.has("vote_url")) url = str(res, "vote_url");

                    if (st != null && st.get("voted").getAsBoolean()) {
                        // The remaining seconds are formatted as hours and minutes: 5400 seconds
                        // left gives "1h 30m".
                        long left = Math.max(0, st.get("next_vote").getAsLong() - System.currentTimeMillis() / 1000);
                        line = getConfig().getString("vote-command.voted", "")
                                .replace("{time}", (left / 3600) + "h " + ((left % 3600) / 60) + "m");
                    } else {
                        line = getConfig().getString("vote-command.not-voted", "");
                    }
                } catch (Exception e) {
                    // Any failure, such as a timeout or a missing field, shows the not-voted line
                    // with the cached link.
                    line = getConfig().getString("vote-command.not-voted", "");
                }
                // Send from the main thread.
                final String u = url, l = line;
                Bukkit.getScheduler().runTask(this, () -> {
                    sender.sendMessage(color(getConfig().getString("vote-command.header", "")));
                    // Players get a clickable link; the console, or an empty URL, gets the raw URL
                    // as plain text.
                    if (sender instanceof Player && !u.isEmpty()) {
                        ((Player) sender).spigot().sendMessage(
                                link(color(getConfig().getString("vote-command.link-text", "")), u));
                    } else {
                        sender.sendMessage(u);
                    }
                    if (l != null && !l.isEmpty()) sender.sendMessage(color(l));
                });
            });
            return true;
        }

        // /brivimex
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        // With no argument, or an unknown one, this shows the status report.
        switch (sub) {
            case "reload":
                // Cancels all timers and rebuilds the API client from the reloaded config.
                stop();
                start();
                // After start() api is never null, so checking the key is enough here.
                sender.sendMessage(color(prefix() + "&aReloaded." + (api.hasKey() ? "" : " &cNo API key set.")));
                return true;
            case "test":
                if (args.length < 2) { sender.sendMessage(color(prefix() + "&7Usage: /brivimex test <player>")); return true; }
                // Runs the base reward with streak and total 0, so no streak or milestone list can
                // match. Nothing is recorded in done, but delivered goes up.
                reward(args[1], Bukkit.getPlayerExact(args[1]));
                sender.sendMessage(color(prefix() + "&aRan the reward for " + args[1] + "."));
                return true;
            default:
                // Reports the values set by the hello check and by poll; a dash means no hello has
                // succeeded yet.
                sender.sendMessage(color(prefix() + "&7Server: &f" + (serverName.isEmpty() ? "-" : serverName)));
                sender.sendMessage(color(prefix() + "&7Connection: " + (lastOk > 0 && lastError.isEmpty()
                        ? "&aOK" : "&c" + (lastError.isEmpty() ? "not connected yet" : lastError))));
                sender.sendMessage(color(prefix() + "&7Rewards given since start: &f" + delivered));
                sender.sendMessage(color(prefix() + "&7Pro rewards: " + (pro ? "&aactive" : "&7inactive")));
                sender.sendMessage(color(prefix() + "&7Rewards from: &f"
                        + (activeSiteRewards() != null ? "BriviMex website" : "config.yml")));
                sender.sendMessage(color(prefix() + "&7Commands: /brivimex reload | /brivimex test <player>"));
                return true;
        }
    }

    private BaseComponent[] link(String text, String url) {
        // The legacy text is split into one component per formatting run. Each one gets the same
        // click and hover so the whole line is clickable.
        BaseComponent[] parts = TextComponent.fromLegacyText(text);
        for (BaseComponent b : parts) {
            b.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
            b.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    TextComponent.fromLegacyText(color("&7" + getConfig().getString("vote-command.hover", "Open")))));
        }
        return parts;
    }

    // ==================== helpers ====================

    private String prefix() { return getConfig().getString("messages.prefix", ""); }
    /**
     * A null string becomes an empty message instead of throwing.
     */
    private static String color(String s) { return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s); }
    /**
     * A missing or null key gives an empty string; any other value goes through getAsString.
     */
    private static String str(JsonObject o, String k) { return (o != null && o.has(k) && !o.get(k).isJsonNull()) ? o.get(k).getAsString() : ""; }
    /**
     * Missing, null or non-boolean values all read as false.
     */
    private static boolean bool(JsonObject o, String k) { try { return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); } catch (Exception e) { return false; } }
    /**
     * Missing, null or non-numeric values all read as 0.
     */
    private static int num(JsonObject o, String k) { try { return (o != null && o.has(k) && !o.get(k).isJsonNull()) ? o.get(k).getAsInt() : 0; } catch (Exception e) { return 0; } }
    /**
     * A null or non-numeric field from a queued entry reads as 0.
     */
    private static int toInt(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }
    /** A player name must be one command argument: no spaces or control characters and no target selector. */
    private static boolean isPlayerName(String s) {
        // A leading @ would act as a target selector, such as one matching every player.
        if (s == null || s.isEmpty() || s.charAt(0) == '@') return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) return false;
        }
        return true;
    }
    /**
     * Joins the ids with commas: [4, 7, 9] becomes "4,7,9", and an empty list gives an empty
     * string.
     */
    private static String joinIds(List<Integer> ids) { StringBuilder b = new StringBuilder(); for (int id : ids) b.append(b.length() == 0 ? "" : ",").append(id); return b.toString(); }

    /**
     * Synchronized so that saves from onJoin, poll's main-thread task and onDisable do not
     * interleave.
     */
    private synchronized void saveData() {
        try {
            List<Integer> ids;
            // Copied while holding each set's own lock, since iterating a synchronized set
            // requires manual locking while async polls may be adding ids.
            synchronized (done) { ids = new ArrayList<>(done); }
            data.set("done", ids);
            List<Integer> aids;
            synchronized (doneAwards) { aids = new ArrayList<>(doneAwards); }
            data.set("done-awards", aids);
            // Writes the id lists and any queued rewards together. A failure is logged, and the
            // data stays in memory for the next save.
            data.save(dataFile);
        } catch (Exception e) {
            getLogger().warning("Could not save data.yml: " + e.getMessage());
        }
    }
}
