package gg.rallavel.bridge.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Well-known names of the Ember client modules usable for the per-player block list
 * ({@link EmberPlayer#setDisabledMods}) and the staff module set ({@link EmberPlayer#setStaffMods}).
 *
 * <p>{@link #ALL} and {@link #STAFF} exist so loops/tab-completion can enumerate the names without hardcoding them.
 */
public final class EmberMod {

    private EmberMod() {}

    /**
     * The string values, not the constant names, go into mod collections. A new regular name must
     * also be added to ALL, or loops and tab-completion will miss it.
     */
    public static final String ZOOM = "zoom";
    public static final String FULLBRIGHT = "fullbright";
    public static final String TOGGLE_SPRINT = "togglesprint";
    public static final String TOGGLE_SNEAK = "togglesneak";
    public static final String TIME_CHANGER = "timechanger";
    public static final String NO_FOG = "nofog";
    public static final String CLEAR_WEATHER = "clearweather";
    public static final String WAYPOINTS = "waypoints";
    public static final String PINGS = "pings";
    public static final String THIRD_PERSON_CROSSHAIR = "crosshair3rd";

    /** All regular module names, unmodifiable. The staff modules are listed separately in {@link #STAFF}. */
    public static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
            ZOOM, FULLBRIGHT, TOGGLE_SPRINT, TOGGLE_SNEAK, TIME_CHANGER, NO_FOG, CLEAR_WEATHER, WAYPOINTS, PINGS, THIRD_PERSON_CROSSHAIR
    ));

    // ===== staff module names (setStaffMods) =====

    public static final String STAFF_XRAY = "xray";
    /**
     * Staff names appear only in STAFF, never in ALL, so code looping over ALL for the block list
     * never includes them.
     */
    public static final String STAFF_NAMETAGS = "nametags";
    public static final String STAFF_BUNNY_HOP = "bunnyhop";

    /** The staff module names: {@link #STAFF_XRAY}, {@link #STAFF_NAMETAGS}, {@link #STAFF_BUNNY_HOP}, unmodifiable. */
    public static final List<String> STAFF = Collections.unmodifiableList(Arrays.asList(
            STAFF_XRAY, STAFF_NAMETAGS, STAFF_BUNNY_HOP
    ));
}
