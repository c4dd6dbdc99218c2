package gg.rallavel.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.rallavel.bridge.api.EmberBridge;
import gg.rallavel.bridge.api.EmberPlayer;
import gg.rallavel.bridge.api.EmberPlayerJoinEvent;
import gg.rallavel.bridge.api.Waypoint;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.craftbukkit.Main;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in on the stand-in server with the console start's own lines. */
class EmberBridgeTest {

    @TempDir File dir;
    private Main server;
    private final List<String> warnings = new ArrayList<>();
    private final Handler log = new Handler() {
        @Override public void publish(LogRecord r) { if (r.getLevel().intValue() >= 900) warnings.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @BeforeEach
    void start() throws ReflectiveOperationException {
        server = new Main(dir);
        server.plugin.getLogger().addHandler(log);
    }

    @AfterEach
    void stop() {
        server.plugin.getLogger().removeHandler(log);
        server.plugin.onDisable();
    }

    private void run(String... lines) {
        for (String line : lines) server.run(line);
    }

    private static String hello(int protocol) {
        return "ember:bridge {\"type\":\"hello\",\"version\":\"2.1.0\",\"mc\":\"1.8.9\",\"protocol\":" + protocol + "}";
    }

    private void join(String name, int protocol) {
        run("join " + name, "client " + name + " " + hello(protocol));
    }

    private void config(String yaml) throws IOException {
        Files.write(new File(dir, "config.yml").toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        run("emberbridge reload");
    }

    private Main.StandInPlayer p(String name) { return server.getPlayerExact(name); }
    private List<String> sent(String name) { return p(name).received; }
    private String uuid(String name) { return p(name).getUniqueId().toString(); }
    private EmberPlayer ember(String name) { return EmberBridge.player(p(name)).get(); }

    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }

    private List<String> types(String name) {
        List<String> types = new ArrayList<>();
        for (String m : sent(name)) types.add(Json.readString(m, "type"));
        return types;
    }

    @Test
    void helloIsAnsweredWithWelcomeConfigStaffAndNametags() throws IOException {
        config("disabled-mods: [zoom]\nwelcome:\n  enabled: true\n");
        final List<EmberPlayer> joined = new ArrayList<>();
        server.registerEvents(new Listener() {
            @EventHandler public void on(EmberPlayerJoinEvent e) { joined.add(e.getEmberPlayer()); }
        }, server.plugin);
        run("join Bob", "emberbridge nametag Bob Boss", "join Alice", "perm Alice emberbridge.staff.xray true",
                "client Alice " + hello(3));
        assertEquals(Arrays.asList("welcome", "rules", "notification", "staff", "nametag"), types("Alice"));
        assertEquals("{\"type\":\"welcome\",\"server\":\"This server\",\"protocol\":1.0}", sent("Alice").get(0));
        assertEquals("{\"type\":\"rules\",\"disabled\":[\"zoom\"]}", sent("Alice").get(1));
        assertEquals("{\"type\":\"notification\",\"title\":\"Welcome!\",\"body\":\"\"}", sent("Alice").get(2));
        assertTrue(EmberBridge.isEmber(p("Alice")));
        assertSame(ember("Alice"), joined.get(0));

        run("join Carol", "perm Carol emberbridge.staff.xray true", "client Carol " + hello(2));
        assertEquals(Arrays.asList("welcome", "rules", "notification"), types("Carol"));
    }

    @Test
    void otherMessagesLeaveThePlayerVanilla() {
        String big = new String(new char[4100]).replace('\0', 'x');
        run("join Alice", "client Alice ember:bridge {\"type\":\"ping\"}", "client Alice other:channel {\"type\":\"hello\"}",
                "client Alice ember:bridge {\"type\":\"hello\",\"pad\":\"" + big + "\"}");
        assertFalse(EmberBridge.isEmber(p("Alice")));
        assertTrue(sent("Alice").isEmpty());
    }

    @Test
    void listCountsEmberPlayers() {
        join("Alice", 3);
        run("join Bob", "emberbridge what");
        assertEquals(Arrays.asList("[Ember] 1 of 2 players are on Ember.", " - Alice \u00b7 Ember 2.1.0 \u00b7 1.8.9"),
                server.console.subList(server.console.size() - 2, server.console.size()));
    }

    @Test
    void reloadResendsRulesLeavingUnknownModsOut() throws IOException {
        join("Alice", 3);
        sent("Alice").clear();
        config("disabled-mods: [FullBright, bogus]\n");
        assertEquals(Collections.singletonList("{\"type\":\"rules\",\"disabled\":[\"fullbright\"]}"), sent("Alice"));
        assertTrue(warnings.get(0).contains("'bogus'"));
        assertEquals("[Ember] Config reloaded.", last(server.console));
    }

    @Test
    void nametagCommandAndApiReachProtocol3Viewers() {
        join("Alice", 3);
        join("Carol", 2);
        run("join Bob", "emberbridge nametag Bob &cBoss | of | the | hill | five", "emberbridge nametag Bob &cBoss|of|the|hill");
        String tag = "{\"type\":\"nametag\",\"uuid\":\"" + uuid("Bob") + "\",\"lines\":";
        assertEquals(Arrays.asList("welcome", "nametag"), types("Alice"));
        assertEquals(tag + "[\"\u00a7cBoss\",\"of\",\"the\",\"hill\"]}", last(sent("Alice")));
        run("emberbridge nametag Bob reset");
        assertEquals("{\"type\":\"nametag.reset\",\"uuid\":\"" + uuid("Bob") + "\"}", last(sent("Alice")));
        assertEquals(Collections.singletonList("welcome"), types("Carol"));

        String x70 = new String(new char[70]).replace('\0', 'x');
        EmberBridge.setNametag(p("Bob"), Collections.singletonList(x70));
        assertEquals(tag + "[\"" + x70.substring(6) + "\"]}", last(sent("Alice")));

        run("emberbridge nametag Nobody x", "emberbridge nametag Bob");
        assertEquals(last(server.console), server.console.get(server.console.size() - 2));
        assertTrue(last(server.console).startsWith("Usage: /emberbridge nametag <player>"));
    }

    @Test
    void staffFollowsPermissionNodes() throws IOException {
        join("Alice", 3);
        run("perm Alice emberbridge.staff.bunnyhop true", "emberbridge staff Alice");
        assertEquals("{\"type\":\"staff\",\"mods\":[\"bunnyhop\"]}", last(sent("Alice")));
        assertEquals("[Ember] Alice's staff mods: bunnyhop", last(server.console));
        run("perm Alice emberbridge.staff.bunnyhop false", "perm Alice emberbridge.staff.xray true", "tick 20");
        assertEquals("{\"type\":\"staff\",\"mods\":[\"xray\"]}", last(sent("Alice")));
        config("staff-mods:\n  enabled: false\n");
        run("tick 20");
        assertEquals("{\"type\":\"staff\",\"mods\":[]}", last(sent("Alice")));

        run("emberbridge staff", "join Bob", "emberbridge staff Bob");
        assertEquals("Usage: /emberbridge staff <player on Ember>", last(server.console));
        assertEquals(last(server.console), server.console.get(server.console.size() - 3));
    }

    @Test
    void demoAloneAnimatesTheBuddyThenClears() {
        join("Alice", 3);
        sent("Alice").clear();
        run("emberbridge demo Alice");
        assertEquals(Arrays.asList("notification", "waypoint.add", "cooldown.add", "cooldown.add", "vignette", "title"),
                types("Alice"));
        assertEquals(8.0, ember("Alice").getWaypoints().iterator().next().getZ());
        run("tick 60");
        assertEquals("{\"type\":\"vignette\",\"opacity\":0.0}", last(sent("Alice")));
        run("tick 300");
        assertEquals(20, sent("Alice").stream().filter(m -> m.contains("\"name\":\"Bridge buddy\"")).count());
        assertEquals("{\"type\":\"team\",\"members\":[]}", last(sent("Alice")));
    }

    @Test
    void demoMarksOthersAndRefusesVanillaPlayers() {
        join("Alice", 3);
        run("join Bob", "as Alice emberbridge demo");
        assertTrue(last(sent("Alice")).contains("\"members\":[{\"uuid\":\"" + uuid("Bob") + "\",\"name\":\"Bob\""));
        run("as Bob emberbridge demo", "emberbridge demo");
        assertEquals("Bob isn't using Ember.", last(p("Bob").chat));
        assertEquals("Usage: /emberbridge demo <player>", last(server.console));
    }

    @Test
    void teamSendsTeammatesOfTheViewersWorldUntilCleared() {
        join("Alice", 3);
        run("join Bob", "join Carol nether");
        sent("Alice").clear();
        ember("Alice").setTeam(Arrays.<Player>asList(p("Alice"), p("Bob"), p("Carol")), "#fff");
        assertEquals("{\"type\":\"team\",\"color\":\"#fff\",\"members\":[{\"uuid\":\"" + uuid("Bob")
                + "\",\"name\":\"Bob\",\"x\":0.0,\"y\":64.0,\"z\":0.0}]}", last(sent("Alice")));
        run("tp Bob world 1.234 64 0", "tick 10");
        assertTrue(last(sent("Alice")).contains("\"x\":1.23,"));
        ember("Alice").clearTeam();
        run("tick 20");
        assertEquals(3, sent("Alice").size());
        assertEquals("{\"type\":\"team\",\"members\":[]}", last(sent("Alice")));
    }

    @Test
    void waypointsShowOnlyInTheirWorld() {
        join("Alice", 3);
        run("join Bob nether");
        sent("Alice").clear();
        final EmberPlayer a = ember("Alice");
        a.addWaypoint(Waypoint.builder("home").location(p("Alice").getLocation()).build());
        a.addWaypoint(Waypoint.builder("portal").name("Portal").location(p("Bob").getLocation()).color("#f00").build());
        assertEquals(Collections.singletonList("waypoint.add"), types("Alice"));
        assertEquals(2, a.getWaypoints().size());
        run("tp Alice nether 0 0 0");
        assertEquals(Arrays.asList("{\"type\":\"waypoint.clear\"}", "{\"type\":\"waypoint.add\",\"id\":\"portal\","
                + "\"name\":\"Portal\",\"x\":0.0,\"y\":64.0,\"z\":0.0,\"color\":\"#f00\"}"), sent("Alice").subList(1, 3));
        a.removeWaypoint("portal");
        assertEquals("{\"type\":\"waypoint.remove\",\"id\":\"portal\"}", last(sent("Alice")));
        for (int i = 0; i < 63; i++) a.addWaypoint(Waypoint.builder("w" + i).build());
        assertThrows(IllegalStateException.class, () -> a.addWaypoint(Waypoint.builder("w64").build()));
        a.clearWaypoints();
        assertEquals("{\"type\":\"waypoint.clear\"}", last(sent("Alice")));
        assertTrue(a.getWaypoints().isEmpty());
    }

    @Test
    void configNametagsFillPlaceholdersWithinRange() throws IOException {
        join("Alice", 3);
        run("join Bob", "join Dave", "tp Dave world 100 64 0");
        config("nametags:\n  enabled: true\n  range: 10\n  lines: ['&f{name}', '{health} HP in {world} {ping}ms']\n");
        EmberBridge.setNametag(p("Alice"), Collections.singletonList("Boss"));
        sent("Alice").clear();
        run("tick 20");
        assertEquals(Collections.singletonList("{\"type\":\"nametag\",\"uuid\":\"" + uuid("Bob")
                + "\",\"lines\":[\"\u00a7fBob\",\"20 HP in world 0ms\"]}"), sent("Alice"));
    }

    @Test
    void playerApiReachesTheClientWithinItsRules() {
        join("Alice", 3);
        run("join Bob");
        sent("Alice").clear();
        EmberPlayer a = ember("Alice");
        a.notify("Hi", null);
        a.sendTitle("T", "S", 1, 2, 3);
        a.vignette(null, 5f);
        a.clearVignette();
        a.setDisabledMods(Arrays.asList("ZOOM", "nope"));
        a.setStaffMods(Arrays.asList("xray", "zoom"));
        a.setNametag(p("Bob"), Collections.singletonList("x"));
        a.clearNametags();
        a.notify(new String(new char[32001]).replace('\0', 'x'), "");
        assertEquals(Arrays.asList("{\"type\":\"notification\",\"title\":\"Hi\",\"body\":null}",
                "{\"type\":\"title\",\"title\":\"T\",\"subtitle\":\"S\",\"fadeIn\":1,\"stay\":2,\"fadeOut\":3}",
                "{\"type\":\"vignette\",\"color\":\"#E11D2E\",\"opacity\":1.0}",
                "{\"type\":\"vignette\",\"opacity\":0.0}",
                "{\"type\":\"rules\",\"disabled\":[\"zoom\"]}",
                "{\"type\":\"staff\",\"mods\":[\"xray\"]}"), sent("Alice").subList(0, 6));
        assertEquals(Arrays.asList("nametag", "nametag.clear"), types("Alice").subList(6, 8));
        assertEquals(8, sent("Alice").size());
        assertEquals(Collections.singleton("zoom"), a.getDisabledMods());
        assertEquals(Collections.singleton("xray"), a.getStaffMods());
        assertEquals(3, warnings.size());
    }

    @Test
    void cooldownIsRemovedByItsId() {
        join("Alice", 3);
        sent("Alice").clear();
        EmberPlayer a = EmberBridge.player(p("Alice")).get();
        a.cooldown("pearl", "Ender pearl", 15000, "#C084FC");
        a.removeCooldown("pearl");
        assertEquals(Arrays.asList("{\"type\":\"cooldown.add\",\"id\":\"pearl\",\"name\":\"Ender pearl\",\"millis\":15000,"
                + "\"color\":\"#C084FC\"}", "{\"type\":\"cooldown.remove\",\"id\":\"pearl\"}"), sent("Alice"));
    }

    @Test
    void quitAndDisableDetachPlayers() {
        join("Alice", 3);
        join("Bob", 3);
        Player alice = p("Alice"), bob = p("Bob");
        run("emberbridge nametag Bob Boss", "quit Bob");
        assertFalse(EmberBridge.isEmber(bob));
        assertEquals(1, EmberBridge.players().size());
        run("join Bob", "emberbridge nametag Bob Boss");
        assertEquals(2, sent("Alice").stream().filter(m -> m.contains("Boss")).count());

        server.plugin.onDisable();
        assertFalse(EmberBridge.isEmber(alice));
        assertTrue(EmberBridge.players().isEmpty());
        EmberBridge.setNametag(p("Bob"), Collections.singletonList("x"));
        assertEquals(2, sent("Alice").stream().filter(m -> m.contains("nametag")).count());
    }

    @Test
    void jsonEscapesAndReadsOnlyTopLevelFields() {
        String text = Json.of("t\"1").put("s", "a\\b\n\u0001").put("n", (String) null).toString();
        assertEquals("{\"type\":\"t\\\"1\",\"s\":\"a\\\\b\\n\\u0001\",\"n\":null}", text);
        assertEquals("a\\b\n\u0001", Json.readString(text, "s"));
        String msg = "{ \"inner\": {\"protocol\": 9}, \"list\": [1, \"x\"], \"protocol\" : 4, \"mc\": 1.8 }";
        assertEquals(4, Json.readInt(msg, "protocol", 1));
        assertEquals(1, Json.readInt(msg, "missing", 1));
        assertNull(Json.readString(msg, "mc"));
        assertNull(Json.readString("{\"type\":\"hello\"", "type"));
    }
}
