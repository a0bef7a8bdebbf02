/*
 * Serves PlaceholderAPI placeholders of the form points_crop_period under the identifier
 * xzharvest. It returns the player's leaderboard points for a configured crop, or for "all", over
 * the period named in the last part.
 */
package com.torreria.xzharvest.integration;

import com.torreria.xzharvest.XzHarvestPlugin;
import com.torreria.xzharvest.leaderboard.LeaderboardPeriod;

import java.util.Locale;
import java.util.Optional;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XzHarvestPlaceholderExpansion extends PlaceholderExpansion {
    private final XzHarvestPlugin plugin;

    public XzHarvestPlaceholderExpansion(XzHarvestPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "xzharvest";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered across PlaceholderAPI reloads.
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // A missing player yields "0" rather than null, so the placeholder shows zero points.
        if (player == null || player.getUniqueId() == null) return "0";
        PlaceholderRequest request = parse(params);
        // null, unlike "0", marks the text as a placeholder this expansion doesn't recognise.
        if (request == null) return null;
        // An unknown crop id, other than the literal "all", gives "0" without querying the
        // leaderboards.
        if (!request.cropId().equals("all") && plugin.config().crop(request.cropId()).isEmpty()) return "0";
        return String.valueOf(plugin.leaderboards().pointsFor(player.getUniqueId(), request.cropId(), request.period()));
    }

    private PlaceholderRequest parse(String params) {
        String normalized = params == null ? "" : params.trim().toLowerCase(Locale.ROOT);
        // For example, " Points_Pumpkin_Daily " becomes "points_pumpkin_daily" and splits into
        // ["points","pumpkin","daily"]; a crop id containing an underscore yields more than three
        // parts and is rejected.
        String[] parts = normalized.split("_");
        if (parts.length == 3 && parts[0].equals("points")) {
            String cropId = parts[1];
            Optional<LeaderboardPeriod> period = LeaderboardPeriod.find(parts[2]);
            // The request stands only when LeaderboardPeriod.find recognises the third part;
            // otherwise parse returns null.
            return period.map(value -> new PlaceholderRequest(cropId, value)).orElse(null);
        }
        return null;
    }

    private record PlaceholderRequest(String cropId, LeaderboardPeriod period) {}
}
