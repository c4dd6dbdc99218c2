package gg.rallavel.bridge.api;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * Entry point to talk to an "Ember Bridge provider". A provider exposes Ember clients as {@link EmberPlayer} handles.
 *
 * <p>Every method here is null-safe: if no provider is installed, queries return "not ember" / empty and commands are
 * no-ops.
 */
public final class EmberBridge {

    private EmberBridge() {}

    /**
     * Single static slot: installing a provider replaces the previous one, and every method reads
     * this field at call time, so a change applies from the next call.
     */
    private static Provider provider;

    /**
     * Installs (or clears) the active provider. Passing {@code null} detaches consumers (the no-op state).
     *
     * @param p the provider, or {@code null}
     */
    public static void setProvider(Provider p) {
        provider = p;
    }

    /**
     * @param player the player to check
     * @return {@code true} only if the provider is installed AND it returns a handle for this player
     */
    public static boolean isEmber(Player player) {
        // Both checks count: a provider that returns null for an untracked player makes that
        // player "not ember" too.
        return provider != null && provider.get(player) != null;
    }

    /**
     * @param player the player to look up
     * @return the player's Ember handle, or empty if untracked or no provider is installed
     */
    public static Optional<EmberPlayer> player(Player player) {
        // ofNullable turns both a missing provider and an untracked player into empty, so callers
        // never get null.
        return Optional.ofNullable(provider == null ? null : provider.get(player));
    }

    /**
     * @return every Ember player known to the provider, or an empty collection when no provider is installed
     */
    public static Collection<EmberPlayer> players() {
        // The no-provider case returns the shared immutable empty list, so callers must not add to
        // the result.
        return provider == null ? Collections.emptyList() : provider.all();
    }

    /**
     * Sets a nametag override for {@code target} through the provider.
     *
     * @param target the player whose nametag to override
     * @param lines  the lines of the nametag
     */
    public static void setNametag(Player target, List<String> lines) {
        if (provider != null) {
            provider.setNametag(target, lines);
        }
    }

    /** Restores {@code target}'s original nametag by passing {@code null} lines to the provider. */
    public static void resetNametag(Player target) {
        if (provider != null) {
            // Null lines are the reset signal in the Provider contract, which has no separate
            // reset method.
            provider.setNametag(target, null);
        }
    }

    /**
     * The implementation backing {@link EmberBridge}.
     */
    public interface Provider {

        /** @return the Ember handle for a player, or {@code null} if not tracked */
        EmberPlayer get(Player player);

        /** @return all tracked Ember players */
        Collection<EmberPlayer> all();

        /** Sets a nametag override; {@code null} lines restore the player's own nametag. */
        void setNametag(Player target, List<String> lines);
    }
}
