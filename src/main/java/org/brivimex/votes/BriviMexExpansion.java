/*
 * Serves placeholder text to PlaceholderAPI by mapping lowercased keys to values the plugin keeps
 * cached. Both request callbacks reach onRequest, which tries server-wide keys first, then
 * per-viewer "player_" keys looked up by name, then ranked "top_" slots. Unknown keys yield null.
 */
package org.brivimex.votes;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * {@code %craftrank_*%} placeholders for any PAPI consumer:
 *
 * <pre>
 * %craftrank_rank%
 * %craftrank_votes%
 * %craftrank_votes_today%
 * %craftrank_vote_url%
 * %craftrank_top_name_1% … %craftrank_top_name_10%   (top_votes_1 … top_votes_10 too)
 * %craftrank_player_votes%     this viewer — votes this month
 * %craftrank_player_total%
 * %craftrank_player_streak%
 * %craftrank_player_voted%     configured "yes"/"no" word
 * %craftrank_player_next_vote% time left, as h m
 * </pre>
 *
 * Every value is read from the plugin's cached data.
 */
final class BriviMexExpansion extends PlaceholderExpansion {
    private final BriviMexVotes plugin;

    private BriviMexExpansion(BriviMexVotes plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds an expansion for the plugin and registers it, returning whether registration
     * succeeded.
     */
    static boolean hook(BriviMexVotes plugin) {
        return new BriviMexExpansion(plugin).register();
    }

    @Override public String getIdentifier() { return "craftrank"; }
    @Override public String getAuthor()     { return "BriviMex"; }
    @Override public String getVersion()    { return plugin.getDescription().getVersion(); }
    @Override public boolean persist()      { return true; }
    @Override public boolean canRegister()  { return true; }

    @Override
    public String onPlaceholderRequest(Player p, String params) {
        // Online players reuse the offline-player handler, so both callbacks share one key
        // mapping.
        return onRequest(p, params);
    }

    @Override
    public String onRequest(OfflinePlayer p, String params) {
        if (params == null) return null;
        // Locale.ROOT keeps key matching case-insensitive whatever the server's default locale.
        String key = params.toLowerCase(Locale.ROOT);

        switch (key) {
            case "rank":        return String.valueOf(plugin.cachedRank());
            case "votes":       return String.valueOf(plugin.cachedVotesMonth());
            case "votes_today": return String.valueOf(plugin.cachedVotesToday());
            case "vote_url":    return plugin.cachedVoteUrl();
        }

        if (key.startsWith("player_")) {
            // A missing or nameless player gives no stats, so counts fall back to 0 and text to
            // empty.
            BriviMexVotes.PlayerStats s =
                    (p == null || p.getName() == null) ? null : plugin.cachedPlayer(p.getName());
            switch (key) {
                case "player_votes":  return String.valueOf(s == null ? 0 : s.month);
                case "player_total":  return String.valueOf(s == null ? 0 : s.total);
                case "player_streak": return String.valueOf(s == null ? 0 : s.streak);
                case "player_voted":
                    return s == null ? "" : plugin.placeholderWord(s.votedNow() ? "yes" : "no");
                case "player_next_vote": {
                    if (s == null) return "";
                    long left = s.secondsUntilNextVote();
                    if (left <= 0) return plugin.placeholderWord("now");
                    // Whole hours and minutes, leftover seconds dropped: 5430 seconds gives 1h
                    // 30m.
                    return (left / 3600) + "h " + ((left % 3600) / 60) + "m";
                }
            }
            // Unrecognised "player_" keys stop here instead of reaching the top-list checks.
            return null;
        }

        if (key.startsWith("top_name_") || key.startsWith("top_votes_")) {
            boolean name = key.startsWith("top_name_");
            int n;
            // 9 and 10 are the lengths of "top_name_" and "top_votes_", so "top_votes_3" parses 3;
            // a non-numeric suffix returns null.
            try { n = Integer.parseInt(key.substring(name ? 9 : 10)); }
            catch (Exception e) { return null; }
            if (n < 1 || n > 10) return null;
            String[] top = plugin.cachedTop(n);
            // An empty slot gives an empty name or a zero vote count.
            if (top == null) return name ? "" : "0";
            // Index 0 holds the name and index 1 the vote count.
            return name ? top[0] : top[1];
        }

        return null;
    }
}
