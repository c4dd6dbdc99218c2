package gg.rallavel.bridge.api;

import org.bukkit.Location;

/**
 * A server waypoint shown by the Ember client (see {@link EmberPlayer#addWaypoint(Waypoint)}). Built with
 * {@link #builder(String)}; immutable once built.
 */
public final class Waypoint {

    private final String id;
    private final String name;
    private final double x;
    private final double y;
    private final double z;
    private final String color;
    private final String world;

    private Waypoint(Builder b) {
        this.id = b.id;
        this.name = b.name;
        this.x = b.x;
        this.y = b.y;
        this.z = b.z;
        this.color = b.color;
        this.world = b.world;
    }

    /**
     * @param id the waypoint's id; adding another waypoint with the same id replaces this one
     * @return a builder for a waypoint with that id
     */
    public static Builder builder(String id) {
        return new Builder(id);
    }

    /** @return the id, used by {@link EmberPlayer#removeWaypoint(String)} */
    public String getId() { return id; }

    /** @return the name shown on the waypoint, or {@code null} */
    public String getName() { return name; }

    /** @return the x coordinate */
    public double getX() { return x; }

    /** @return the y coordinate */
    public double getY() { return y; }

    /** @return the z coordinate */
    public double getZ() { return z; }

    /** @return the color, e.g. {@code "#60A5FA"}, or {@code null} */
    public String getColor() { return color; }

    /** @return the name of the world it is shown in, or {@code null} to show it in every world */
    public String getWorld() { return world; }

    /** Builds a {@link Waypoint}. */
    public static final class Builder {

        private final String id;
        private String name;
        private double x;
        private double y;
        private double z;
        private String color;
        private String world;

        private Builder(String id) {
            this.id = id;
        }

        /** @param name the name shown on the waypoint */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** @param location where the waypoint stands; its world is the only one it is shown in */
        public Builder location(Location location) {
            this.x = location.getX();
            this.y = location.getY();
            this.z = location.getZ();
            this.world = location.getWorld() == null ? null : location.getWorld().getName();
            return this;
        }

        /** @param color the color, e.g. {@code "#60A5FA"} */
        public Builder color(String color) {
            this.color = color;
            return this;
        }

        /** @return the waypoint */
        public Waypoint build() {
            return new Waypoint(this);
        }
    }
}
