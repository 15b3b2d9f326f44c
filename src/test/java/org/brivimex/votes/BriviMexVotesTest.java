/*
 * Runs the plug-in end to end. Each test builds a vote site on a free port, writes a config
 * pointing at it, and loads the compiled plug-in from target/classes into an in-process Server. It
 * then feeds console lines and ticks the scheduler by hand. Checks read three sources: the
 * Server's printed output, records from the plug-in's logger, and either data.yml or the site's
 * pending list. Results only show after ticks and site round trips, so most checks poll through
 * until, which fails after fifteen seconds.
 */
package org.brivimex.votes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.VoteSite;

/** Each test runs the plug-in as the stand-in server loads it, against a vote-site stand-in on a free port. */
class BriviMexVotesTest {
    private static final Logger LOG = Logger.getLogger("BriviMexVotes");
    /**
     * NOW is read once, when the class loads, in whole seconds, the unit the at= parameter of vote
     * takes; tests step back whole days from it to build streaks.
     */
    private static final long DAY = 86400, NOW = System.currentTimeMillis() / 1000;
    /**
     * A fixed day, rather than NOW, keeps the month named in the award requests the same on every
     * run.
     */
    private static final long JAN_10 = 1768003200; // 2026-01-10 00:00 UTC

    /**
     * JUnit gives each test a fresh folder, so config.yml and data.yml never carry over between
     * tests.
     */
    @TempDir File dir;
    private VoteSite site;
    private Server server;
    /**
     * Synchronized because the handler adds to it from whichever thread logs, and logged locks it
     * while streaming.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keeps only getMessage, so logged matches the raw message text, without level or substituted
     * parameters.
     */
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    /**
     * With parent handlers off, the plug-in's log stays out of the test console; the handler is
     * removed in down so one test's records never reach the next.
     */
    @BeforeEach void listen() { LOG.addHandler(handler); LOG.setUseParentHandlers(false); }

    /**
     * Either field is null when a test failed before building it; stop on a Server already stopped
     * returns at once, so tests that stop it themselves are fine.
     */
    @AfterEach void down() {
        LOG.removeHandler(handler);
        if (server != null) server.stop();
        if (site != null) site.stop();
    }

    // ==================== the jobs ====================

    @Test void startWritesConfigConnectsAndHooksPlaceholders() throws Exception {
        site(false, null);
        start();
        // Polled because the greeting is only logged once the plug-in's first request to the site
        // has been answered.
        until(() -> logged("Connected to BriviMex as \"Test Server\" (rank #1)."));
        assertTrue(logged("BriviMex Pro: not active"));
        assertTrue(logged("PlaceholderAPI found"));
        assertTrue(new File(dir, "plugins/BriviMexVotes/config.yml").isFile());
    }

    @Test void voteIsPaidOnceAndAcknowledged() throws Exception {
        site(false, null);
        start();
        server.console("join Alex");
        // Alex is online, so the reward is expected at once rather than queued.
        vote("Alex", NOW);
        until(() -> printed("[CONSOLE ran] give Alex diamond 1"));
        assertTrue(printed("[broadcast] Alex voted for the server on BriviMex. Thank you!"));
        assertTrue(printed("[to Alex] Thanks for voting, Alex!"));
        // 1300 ticks is over a minute of game time at 20 per second, long enough for timers to
        // fire again; a count of 1 shows the vote is not paid twice.
        ticks(1300);
        assertEquals(1, count("give Alex diamond 1"));
        // pending asks the site's API for unacknowledged votes as the plug-in would; an empty list
        // shows the paid vote was acknowledged.
        assertTrue(pending().contains("\"votes\":[]"));
    }

    @Test void offlineVoteIsQueuedAndPaidOnceOnJoin() throws Exception {
        site(false, null);
        start();
        vote("Bob", NOW);
        // Bob is offline, so the vote must land as a queue line in data.yml instead of running a
        // command.
        until(() -> data().contains("Bob|1|1"));
        assertFalse(printed("give Bob"));
        server.console("join Bob");
        until(() -> printed("[CONSOLE ran] give Bob diamond 1"));
        // Quitting and joining again checks that the queue line was dropped once paid, not kept
        // and paid on each join.
        server.console("quit Bob");
        server.console("join Bob");
        ticks(100);
        assertEquals(1, count("give Bob diamond 1"));
        assertFalse(data().contains("Bob|"));
    }

    @Test void proStreakAndMilestoneListsRunOnExactMatchThroughTheQueue() throws Exception {
        site(true, null);
        start("streaks.2", List.of("say s2 {player}"), "milestones.3", List.of("say m3 {player} {total}"));
        // Votes two days ago, one day ago and now make three days in a row, so the 2-day streak
        // list and the 3-vote milestone list each match exactly once, both queued until Bob joins.
        for (int d = 2; d >= 0; d--) vote("Bob", NOW - d * DAY);
        until(() -> data().contains("Bob|3|3"));
        server.console("join Bob");
        until(() -> printed("[CONSOLE ran] say m3 Bob 3"));
        assertEquals(1, count("say s2 Bob"));
        assertEquals(1, count("say m3 Bob"));
        assertTrue(printed("[to Bob] You are on a 3 day vote streak!"));
        assertTrue(printed("[broadcast] Bob has voted 3 times!"));
    }

    @Test void topVoterAwardsArePaidAndQueuedWithPlaceVotesAndMonth() throws Exception {
        site(true, null);
        start("top-voters.2", List.of("say second {player} {place} {votes} {month}"));
        server.console("join Alex");
        // Two votes for Alex and one for Bob in the same month make Alex first and Bob second.
        vote("Alex", JAN_10);
        vote("Alex", JAN_10 + DAY);
        vote("Bob", JAN_10);
        get("/award/1?month=2026-01");
        // The first-place command comes from the bundled config.yml, since start only adds a list
        // for place 2.
        until(() -> printed("[CONSOLE ran] give Alex diamond_block 1"));
        assertTrue(printed("[broadcast] Alex is top voter #1 of 2026-01 with 2 votes!"));
        // Bob is offline, so his second-place award waits in data.yml with its place, vote count
        // and month.
        until(() -> data().contains("2|1|2026-01"));
        server.console("join Bob");
        // Expands to place 2, one vote and the month, matching the queued line.
        until(() -> printed("[CONSOLE ran] say second Bob 2 1 2026-01"));
    }

    @Test void remindersGoOnJoinAndOnTheTimer() throws Exception {
        site(false, null);
        // One minute is 1200 ticks, which until reaches well within fifteen seconds, as it ticks
        // about once a millisecond.
        start("reminders.every-minutes", 1);
        server.console("join Alex");
        String reminder = "[to Alex] You can vote for the server again. Click here! (link: " + url("/vote/1?username=Alex)");
        // The first reminder is the one sent on join; the second can only come from the timer.
        until(() -> printed(reminder));
        until(() -> count(reminder) >= 2);
    }

    @Test void voteCommandShowsLinkAndTimeLeft() throws Exception {
        site(false, null);
        // Cast before start, so the site already holds the vote when the command asks how long is
        // left.
        vote("Alex", NOW);
        start();
        server.console("join Alex");
        server.console("as Alex vote");
        // A vote just cast leaves just under 24 hours, shown in whole hours and minutes.
        until(() -> printed("[to Alex] You voted already. You can vote again in 23h 59m."));
        assertTrue(printed("[to Alex] --- Vote for the server ---"));
        assertTrue(printed("[to Alex] Click here to vote on BriviMex (link: " + url("/vote/1?username=Alex)")));
        // From the console the link carries CONSOLE as the username, the console sender's name.
        server.console("vote");
        until(() -> printed(url("/vote/1?username=CONSOLE")));
        assertTrue(printed("You can vote now!"));
    }

    @Test void statusShowsConnectionRewardsAndProOrTheSitesRefusal() throws Exception {
        site(false, null);
        start();
        // Runs the status command on every pass, because Connection: OK only appears after the
        // first connection check has returned.
        until(() -> { server.console("brivimex"); return printed("Connection: OK"); });
        for (String line : new String[]{ "Server: Test Server", "Connection: OK", "Rewards given since start: 0",
                "Pro rewards: inactive", "Rewards from: config.yml" }) assertTrue(printed("[BriviMex] " + line), line);
        // Starting again with a wrong key makes the site refuse; the reason logged and shown is
        // the site's own refusal text.
        server.stop();
        start("api-key", "wrong");
        until(() -> logged("Could not connect to BriviMex: Invalid API key."));
        server.console("brivimex");
        assertTrue(printed("Connection: Invalid API key."));
    }

    @Test void reloadRebuildsTheClientFromTheEditedConfig() throws Exception {
        site(false, null);
        // Built without start, so no config.yml exists yet and the plug-in writes its bundled one,
        // which has no key.
        server = new Server(dir);
        server.load(new File("target/classes"));
        assertTrue(logged("No API key yet."));
        server.console("vote");
        assertTrue(printed("Voting is not set up yet: no API key in config.yml."));
        File file = new File(dir, "plugins/BriviMexVotes/config.yml");
        YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
        // url("") is the site's root, the form the site setting takes.
        c.set("site", url(""));
        c.set("api-key", "k1");
        c.save(file);
        // The vote paid afterwards proves reload read the edited file and built a new client with
        // the new site and key.
        server.console("brivimex reload");
        assertTrue(printed("Reloaded."));
        server.console("join Alex");
        vote("Alex", NOW);
        until(() -> printed("give Alex diamond 1"));
        assertTrue(logged("Connected to BriviMex as \"Test Server\""));
    }

    @Test void testCommandRunsTheBaseRewardOrShowsUsage() throws Exception {
        site(false, null);
        start();
        server.console("brivimex test Alex");
        // The test command pays at once without any vote and still counts toward the status total.
        assertTrue(printed("[CONSOLE ran] give Alex diamond 1"));
        server.console("brivimex test");
        assertTrue(printed("Usage: /brivimex test <player>"));
        server.console("brivimex");
        assertTrue(printed("Rewards given since start: 1"));
    }

    @Test void placeholdersShowCachedValuesAndForgetAPlayerWhoQuits() throws Exception {
        votedAndJoined();
        // Values appear only after the plug-in has cached them from the site, hence the polling;
        // each placeholder expands to one space-separated value.
        until(() -> papi("%craftrank_rank% %craftrank_votes% %craftrank_votes_today% %craftrank_top_name_1% %craftrank_top_votes_1% "
                + "%craftrank_player_votes% %craftrank_player_total% %craftrank_player_streak% %craftrank_player_voted%")
                .equals("1 1 1 Alex 1 1 1 1 Yes"));
        server.console("quit Alex");
        // After quit, the per-player vote count falls back to 0 and the voted flag comes back
        // empty.
        assertEquals("0 ", papi("%craftrank_player_votes% %craftrank_player_voted%"));
    }

    @Test void stopCancelsTheTimersAndSavesData() throws Exception {
        site(false, null);
        start();
        server.console("join Alex");
        vote("Alex", NOW);
        until(() -> printed("give Alex diamond 1"));
        server.stop();
        // data.yml lists the paid id under done as soon as stop returns, so saving happens while
        // the plug-in is disabled.
        assertTrue(data().contains("done:\n- 1"));
        // A vote after stop must never be picked up, even with more ticks, which shows the timers
        // were cancelled.
        vote("Carl", NOW);
        ticks(1300);
        assertFalse(logged("Vote from Carl"));
    }

    // ==================== the rules they rest on ====================

    @Test void aPaidIdIsAcknowledgedButNotPaidAgainAfterARestart() throws Exception {
        site(false, null);
        Files.createDirectories(new File(dir, "plugins/BriviMexVotes").toPath());
        // Marks id 1 as paid before the plug-in ever runs, as an earlier run would have left it.
        Files.writeString(new File(dir, "plugins/BriviMexVotes/data.yml").toPath(), "done: [1]\n");
        vote("Alex", NOW); // id 1
        start();
        server.console("join Alex");
        // The pending list empties because the plug-in acknowledges an id it finds in done,
        // without paying it again.
        until(() -> pending().contains("\"votes\":[]"));
        ticks(50);
        assertFalse(printed("give Alex"));
    }

    @Test void offlineVotesArePaidAtOnceWithGiveOffline() throws Exception {
        site(false, null);
        // give-offline pays a vote for an offline player at once instead of queuing it for the
        // join.
        start("rewards.give-offline", true);
        vote("Bob", NOW);
        until(() -> printed("[CONSOLE ran] give Bob diamond 1"));
        assertFalse(data().contains("Bob"));
    }

    @Test void aNameWithASpaceOrALeadingAtIsNeverRun() throws Exception {
        site(false, null);
        start("rewards.give-offline", true);
        // @a is a target selector and %20 reaches the plug-in as a space, so either would change
        // the command that runs.
        vote("@a", NOW);
        vote("Bad%20Name", NOW);
        // Waits for both rejections to be logged before checking that no command ran at all.
        until(() -> log.stream().filter(l -> l.contains("has an invalid player name")).count() == 2);
        ticks(20);
        assertFalse(printed("ran]"));
    }

    @Test void withoutProNoExtrasRunAndAwardsStayUnacknowledged() throws Exception {
        site(false, null);
        start("streaks.2", List.of("say s2 {player}"));
        server.console("join Alex");
        vote("Alex", JAN_10);
        vote("Alex", JAN_10 + DAY);
        get("/award/1?month=2026-01");
        // Base rewards still run for both votes without Pro; only the streak list and the award
        // are held back.
        until(() -> count("give Alex diamond 1") == 2);
        ticks(50);
        assertFalse(printed("say s2"));
        assertFalse(printed("diamond_block"));
        assertTrue(logged("need BriviMex Pro"));
        // The award stays in the site's pending list with its place, since the plug-in neither
        // pays nor acknowledges it.
        assertTrue(pending().contains("\"place\":1"));
    }

    @Test void siteRewardsReplaceConfigListsOnlyWhileEnabled() throws Exception {
        // Rewards set on the site for this server replace the config's streak list while
        // use-site-rewards is on, which the bundled config leaves it.
        site(true, "{\"streaks\": {\"1\": [\"say site {player}\"]}}");
        start("streaks.1", List.of("say config {player}"));
        server.console("join Alex");
        vote("Alex", NOW);
        until(() -> printed("[CONSOLE ran] say site Alex"));
        assertFalse(printed("say config"));
        server.stop();
        start("streaks.1", List.of("say config {player}"), "use-site-rewards", false);
        server.console("join Bob");
        vote("Bob", NOW);
        until(() -> printed("[CONSOLE ran] say config Bob"));
        assertFalse(printed("say site"));
    }

    @Test void placeholderEdgeCases() throws Exception {
        votedAndJoined();
        // Just after a vote the wait is 23 hours and some fifty-odd minutes; the pattern allows
        // for minutes passing while the test runs.
        until(() -> papi("%craftrank_player_next_vote%").matches("23h 5\\dm"));
        // Place 0, place 11, a place that is not a number and an unknown player field all get no
        // answer, so each is left as written.
        String unknown = "%craftrank_top_name_0% %craftrank_top_votes_11% %craftrank_top_name_x% %craftrank_player_foo%";
        assertEquals(unknown, papi(unknown));
    }

    @Test void voteCommandFallsBackToTheCachedLinkWhenTheSiteRefuses() throws Exception {
        site(false, null);
        vote("Alex", NOW);
        start();
        until(() -> logged("Connected to BriviMex"));
        // With the site down the command cannot fetch a fresh link, so it falls back to the one
        // cached at connect, which carries no username and says nothing of Alex's vote.
        site.stop();
        server.console("join Alex");
        server.console("as Alex vote");
        until(() -> printed("[to Alex] You can vote now!"));
        assertTrue(printed("[to Alex] Click here to vote on BriviMex (link: " + url("/vote/1)")));
    }

    // ==================== helpers ====================

    /** The vote site with one server, "Test Server" with key k1; paid is set here, in test code only. */
    private void site(boolean paid, String rewards) throws IOException {
        // The one server's key is k1, the key start writes into config.yml; a rewards JSON, when
        // given, is attached to that server.
        var settings = JsonParser.parseString("{\"servers\": [{\"key\": \"k1\", \"name\": \"Test Server\""
                + (rewards == null ? "" : ", \"rewards\": " + rewards) + "}]}").getAsJsonObject();
        // Port 0 asks for a free port, which url reads back through port().
        site = paid ? new VoteSite(0, settings) { @Override protected boolean pro(String key) { return true; } } : new VoteSite(0, settings);
    }

    /** The bundled config.yml pointed at the site, with the given path, value pairs changed, then the server. */
    private void start(Object... changes) throws Exception {
        // Reads the config.yml copied into target/classes, so the project must be compiled first;
        // values not changed keep their bundled defaults.
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new File("target/classes/config.yml"));
        c.set("site", url(""));
        c.set("api-key", "k1");
        // changes alternate path and value, so an odd count fails on the missing value.
        for (int i = 0; i < changes.length; i += 2) c.set((String) changes[i], changes[i + 1]);
        c.save(new File(dir, "plugins/BriviMexVotes/config.yml"));
        // new Server also becomes the target of every Bukkit static call, replacing any earlier
        // server.
        server = new Server(dir);
        server.load(new File("target/classes"));
    }

    private void votedAndJoined() throws Exception {
        site(false, null);
        vote("Alex", NOW);
        start();
        server.console("join Alex");
    }

    private String url(String path) { return "http://localhost:" + site.port() + path; }
    /**
     * The name goes into the query unencoded, which is why a test passes Bad%20Name already
     * encoded.
     */
    private void vote(String name, long at) throws IOException { get("/vote/1?username=" + name + "&at=" + at); }
    /**
     * Reads the whole answer so the site has finished the request before the test goes on.
     */
    private void get(String path) throws IOException { new URL(url(path)).openStream().readAllBytes(); }

    /**
     * Sent with key k1, as the plug-in's own requests are; a failure becomes an assertion error,
     * since the check cannot go on.
     */
    private String pending() {
        try {
            URLConnection c = new URL(url("/api/pending")).openConnection();
            c.setRequestProperty("Authorization", "Bearer k1");
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) { throw new AssertionError(e); }
    }

    /**
     * A missing file reads as empty, so contains checks fail until the plug-in writes it.
     */
    private String data() {
        try { return Files.readString(new File(dir, "plugins/BriviMexVotes/data.yml").toPath()); } catch (IOException e) { return ""; }
    }

    /**
     * The last printed line is the expanded text as long as nothing else prints in between.
     */
    private String papi(String text) {
        server.console("papi Alex " + text);
        return server.output.get(server.output.size() - 1);
    }

    /**
     * Locks output while streaming, since the plug-in can print from other threads.
     */
    private long count(String text) { synchronized (server.output) { return server.output.stream().filter(l -> l.contains(text)).count(); } }
    private boolean printed(String text) { return count(text) > 0; }
    private boolean logged(String text) { synchronized (log) { return log.stream().anyMatch(l -> l.contains(text)); } }

    /**
     * Each pass advances the scheduler one tick; the 1 ms sleep gives other threads time to finish
     * their requests.
     */
    private void ticks(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) { server.getScheduler().tick(); Thread.sleep(1); }
    }

    private void until(BooleanSupplier ok) throws InterruptedException {
        // The condition is checked before each tick, so one already true costs none; on timeout
        // the message dumps all output and log lines.
        for (long end = System.currentTimeMillis() + 15000; !ok.getAsBoolean(); ticks(1)) {
            assertTrue(System.currentTimeMillis() < end, "timed out; printed: " + server.output + "; logged: " + log);
        }
    }
}
