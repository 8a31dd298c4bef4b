/*
 * Drives the QuateVan plug-in end to end through the console-driven Server from the stubs. Each
 * test builds a fresh server on its own temporary folder, loads the plug-in from plugin.yml on the
 * test class path, and then feeds it lines for joins, commands, chat, clicks, block actions and
 * ticks. All output goes into one shared buffer, and run clears that buffer first, so each call
 * returns only what its own lines printed. Stopping and starting again on the same folder makes
 * the plug-in read back the config.yml it wrote, which is how the tests check saved state.
 */
package com.quatevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job as a person runs it: the plug-in loaded from plugin.yml by the stand-in server, driven by console lines. */
class QuateVanTest {
    /**
     * JUnit gives every test a new empty folder, and the server uses it as its root, so each test
     * starts from the plug-in's defaults.
     */
    @TempDir
    Path dir;
    /**
     * Holds everything the server prints, for players and console alike; start and run both clear
     * it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // start runs again inside some tests after stop, so clearing here leaves only the new
        // server's enable output.
        out.reset();
        // Building a server points the static Bukkit door at it, replacing the server from any
        // earlier start, so the plug-in's Bukkit calls reach this instance.
        server = new Server(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        // Reads plugin.yml through the test class loader, registers its commands and enables the
        // plug-in, which prints into out.
        server.load(getClass().getClassLoader());
    }

    private String run(String... lines) {
        // Each line also advances the scheduler by one tick.
        out.reset();
        for (String line : lines) server.line(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    private Path configFile() {
        // The tests read and edit this file directly to check what the plug-in saved.
        return dir.resolve("plugins/QuateVan/config.yml");
    }

    /** Steve (op) creates a crate and is left in its settings. */
    private void crate(String id) {
        // Editor slot 49 is Create New Crate, and the chat line answers its ID prompt.
        run("join Steve op", "cmd Steve /quatevan editor", "click Steve 49", "chat Steve " + id);
    }

    /** From the rewards view: Add, then the chance for the item in Steve's main hand. */
    private String reward(String chance) {
        // Slot 49 of the rewards view is Add; wait 60 runs 59 ticks in its loop plus the line's
        // own tick, 60 in all, before the chance is typed.
        return run("click Steve 49", "wait 60", "chat Steve " + chance);
    }

    @Test
    void startStopAndRestartReadBack() throws Exception {
        // Nothing has cleared out since start built the server, so it still holds the enable line.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("[QuateVan] QuateVan v1.0.0 enabled successfully!"));
        assertTrue(Files.readString(configFile()).contains("language: en"));
        crate("vote");
        // The three diamonds land in slot 0, the held slot, so they become the reward; slot 14 of
        // the settings opens the rewards.
        run("give Steve DIAMOND 3", "click Steve 14");
        reward("50");
        // The crate item goes to slot 1, so that slot is held before placing it at 1,64,1.
        run("cmd Steve /quatevan givecrate vote", "hold Steve 1", "place Steve 1 64 1");
        // Deleting the file before stop proves onDisable writes the config again.
        Files.delete(configFile());
        server.stop();
        assertTrue(Files.exists(configFile()));
        // The second server must rebuild the crate, its reward and the placed block from the saved
        // file alone.
        start();
        // A left click without sneaking opens the placed crate's reward preview.
        String preview = run("join Steve op", "left Steve 1 64 1", "show Steve");
        assertTrue(preview.contains("view: Kasa Odulleri ve Sanslar"));
        assertTrue(preview.contains("10: DIAMOND x3 [Chance: 50.0%, Preview Item]"));
    }

    @Test
    void commandEntry() {
        String help = run("join Steve op", "cmd Steve /quatevan");
        String[] lines = help.strip().split("\n");
        // The first line plus four sub-command lines.
        assertEquals(5, lines.length);
        for (String line : new String[] {lines[1], lines[2], lines[3], lines[4]}) {
            assertTrue(line.startsWith("[Steve] [QuateVan] /quatevan "), line);
            // The tag appears once, so no line carries the prefix twice.
            assertEquals(line.indexOf("[QuateVan]"), line.lastIndexOf("[QuateVan]"), line);
        }
        // Without a leading slash the command is still found, and the console is turned away.
        assertTrue(run("cmd console quatevan").contains("[console] [QuateVan] Only players can use this command."));
        // Alex joins without op, so the editor is refused.
        assertTrue(run("join Alex", "cmd Alex /quatevan editor").contains("[Alex] [QuateVan] You don't have permission"));
        assertTrue(run("cmd Steve /quatevan foo").contains("Unknown sub-command."));
    }

    @Test
    void languageSwitchSurvivesRestartAndFallsBackToEnglish() throws Exception {
        assertTrue(run("join Steve op", "cmd Steve /quatevan lang tr").contains("[Steve] [QuateVan] Dil TR olarak ayarlandı."));
        // With no code the usage is printed, already in Turkish.
        assertTrue(run("cmd Steve /quatevan language").contains("Kullanım: /quatevan language <en|tr>"));
        server.stop();
        String config = Files.readString(configFile());
        // Drops the saved Turkish unknown-command line, together with the newline before it, so
        // after restart that one message is missing from the Turkish set.
        Files.writeString(configFile(), config.replaceFirst("\n    unknown-command: '&cBilinmeyen[^\n]*", ""));
        start();
        // The language is still Turkish after restart, yet the missing message falls back to
        // English.
        assertTrue(run("join Steve op", "cmd Steve /quatevan foo").contains("Unknown sub-command."));
        // An unsupported code gets the Turkish usage, so the language is left as it was.
        assertTrue(run("cmd Steve /quatevan language de").contains("Kullanım: /quatevan language <en|tr>"));
        assertTrue(run("cmd Steve /quatevan language en").contains("Language set to EN."));
    }

    @Test
    void editorListsCratesAndOpensSettings() {
        crate("vote");
        // The diamond gives Steve's own inventory an item to click on.
        run("cmd Steve /quatevan editor", "click Steve 49", "chat Steve rare", "give Steve DIAMOND");
        // Raw slot 54 is meant to land on Steve's own slot 0, just past the editor's slots, and
        // must leave the editor as it is.
        String editor = run("cmd Steve /quatevan editor", "click Steve 54", "show Steve");
        assertTrue(editor.contains("view: QuateVan Editor"));
        assertTrue(editor.contains("0: CHEST x1 \"vote\" [ID: vote, Click to edit]"));
        assertTrue(editor.contains("1: CHEST x1 \"rare\" [ID: rare, Click to edit]"));
        assertTrue(editor.contains("49: EMERALD x1 \"Create New Crate\"") && editor.contains("53: BARRIER x1 \"Close\""));
        // vote was made first and sits at slot 0, so slot 1 opens rare.
        String settings = run("click Steve 1", "show Steve");
        assertTrue(settings.contains("view: Kasa Ayarlari") && settings.contains("[rare Key, Click to edit]"));
        // Had the click gone through, the test server would have moved the chest into Steve's
        // inventory, which show also lists.
        assertFalse(settings.contains("CHEST x1 \"rare\""), "the clicked chest stays in the editor");
        assertTrue(run("cmd Steve /quatevan editor", "click Steve 53", "show Steve").contains("view: none"));
    }

    @Test
    void createCrateAndItsErrors() throws Exception {
        crate("vote");
        String created = run("show Steve");
        assertTrue(created.contains("view: Kasa Ayarlari"));
        // The default names wrap the ID in gold and bold codes, and the block type defaults to
        // CHEST.
        assertTrue(Files.readString(configFile()).contains("  vote:\n    name: '&6&lvote'\n    keyname: '&6&lvote Key'\n    blocktype: CHEST"));
        assertTrue(run("cmd Steve /quatevan editor", "click Steve 49", "chat Steve my crate").contains("The ID can't contain spaces or dots."));
        assertTrue(run("cmd Steve /quatevan editor", "click Steve 49", "chat Steve vote").contains("A crate with that ID already exists."));
    }

    @Test
    void renameCrateAndKey() {
        crate("vote");
        // Colour codes are stripped when printed, so the lore reads Vote Crate.
        String crate = run("click Steve 10", "chat Steve &bVote Crate", "show Steve");
        assertTrue(crate.contains("Crate name updated.") && crate.contains("10: NAME_TAG x1 \"Crate Display Name\" [Vote Crate,"));
        String key = run("click Steve 12", "chat Steve &bVote Key", "show Steve");
        assertTrue(key.contains("Key name updated.") && key.contains("12: TRIPWIRE_HOOK x1 \"Key Display Name\" [Vote Key,"));
    }

    @Test
    void crateBlock() throws Exception {
        crate("vote");
        String menu = run("click Steve 16", "show Steve");
        assertTrue(menu.contains("view: Kasa Blogu Secimi") && menu.contains("1: ENDER_CHEST") && menu.contains("17: BLACK_SHULKER_BOX"));
        // Slot 3 of the block menu is ORANGE_SHULKER_BOX; choosing it saves to config.yml and
        // returns to the settings.
        String saved = run("click Steve 3", "show Steve");
        assertTrue(saved.contains("Crate block saved.") && saved.contains("view: Kasa Ayarlari"));
        assertTrue(Files.readString(configFile()).contains("blocktype: ORANGE_SHULKER_BOX"));
        // Slot 26 leaves the block menu without choosing.
        assertTrue(run("click Steve 16", "click Steve 26", "show Steve").contains("view: Kasa Ayarlari"));
    }

    @Test
    void deleteCrate() throws Exception {
        crate("vote");
        assertTrue(run("click Steve 22").contains("Crate deleted."));
        // No entry naming vote may remain anywhere in the file.
        assertFalse(Files.readString(configFile()).contains("vote"));
    }

    @Test
    void addRewardAndItsErrors() throws Exception {
        crate("vote");
        run("click Steve 14");
        // Steve's main hand is still empty, so the add fails.
        assertTrue(reward("10").contains("You are not holding an item."));
        // After each failure the test goes back through the editor, crate slot 0 and slot 14
        // before trying again; after a success it stays in the rewards view.
        run("give Steve DIAMOND 3", "cmd Steve /quatevan editor", "click Steve 0", "click Steve 14");
        String added = reward("25");
        assertTrue(added.contains("Hold the reward item") && added.contains("Type the chance") && added.contains("Reward added with a chance of 25.0%."));
        assertTrue(run("show Steve").contains("0: DIAMOND x3 [Chance: 25.0%, Click to edit]"));
        // Each reward gets a broadcast flag keyed by its index, off by default.
        assertTrue(Files.readString(configFile()).contains("broadcasts:\n      '0': false"));
        assertTrue(reward("-1").contains("The chance can't be below 0."));
        run("cmd Steve /quatevan editor", "click Steve 0", "click Steve 14");
        assertTrue(reward("150").contains("The chance can't be above 100."));
        run("cmd Steve /quatevan editor", "click Steve 0", "click Steve 14");
        assertTrue(reward("abc").contains("Please enter a valid number."));
        run("cmd Steve /quatevan editor", "click Steve 0", "click Steve 14");
        // With the first reward, 44 more at 1% make 45 entries, so the 46th is refused.
        for (int i = 1; i < 45; i++) reward("1");
        assertTrue(reward("1").contains("The reward list is full."));
    }

    @Test
    void editRewardAndReuseTheFreedSlot() throws Exception {
        crate("vote");
        run("give Steve DIAMOND", "give Steve IRON_INGOT", "click Steve 14");
        // Both rewards are the held diamond, at indexes 0 and 1.
        reward("10");
        reward("20");
        String edit = run("click Steve 1", "show Steve");
        // The chosen reward is shown at slot 4 of the edit view.
        assertTrue(edit.contains("view: Odul Duzenleme") && edit.contains("4: DIAMOND x1 [Current Chance: 20.0%]"));
        assertTrue(run("click Steve 11", "chat Steve 101").contains("The chance can't be above 100."));
        run("cmd Steve /quatevan editor", "click Steve 0", "click Steve 14", "click Steve 1");
        // Slot 11 asks for a new chance.
        String chance = run("click Steve 11", "chat Steve 5", "show Steve");
        assertTrue(chance.contains("Chance updated.") && chance.contains("[Current Chance: 5.0%]"));
        // Slot 13 takes the item now in the main hand, the iron in slot 1, after the same 60 ticks
        // as an add.
        String replaced = run("hold Steve 1", "click Steve 13", "wait 60", "show Steve");
        assertTrue(replaced.contains("Reward item replaced.") && replaced.contains("4: IRON_INGOT x1"));
        assertTrue(run("click Steve 22", "show Steve").contains("22: LIME_DYE x1 \"Broadcast: ON\""));
        assertTrue(run("click Steve 22", "show Steve").contains("22: GRAY_DYE x1 \"Broadcast: OFF\""));
        // Slot 26 goes back to the rewards list.
        assertTrue(run("click Steve 26", "show Steve").contains("view: Kasa Odulleri"));
        String deleted = run("click Steve 0", "click Steve 15", "show Steve");
        // Deleting reward 0 leaves the iron at index 1 and index 0 free.
        assertTrue(deleted.contains("Reward deleted.") && !deleted.contains("DIAMOND x1 [Chance") && deleted.contains("1: IRON_INGOT"));
        run("hold Steve 0");
        reward("30");
        // The new reward fills the freed index 0 rather than going to the end.
        assertTrue(run("show Steve").contains("0: DIAMOND x1 [Chance: 30.0%"));
    }

    @Test
    void giveKeyAndItsErrors() {
        crate("vote");
        // Names match regardless of case, so the grants of 2 and 1 stack to three keys.
        String given = run("join Alex", "cmd Steve /quatevan givekey vote Alex 2", "cmd Steve /quatevan givekey vote alex 1", "show Alex");
        assertTrue(given.contains("[Steve] [QuateVan] Keys given.") && given.contains("[Alex] [QuateVan] You received vote Key."));
        assertTrue(given.contains("0: TRIPWIRE_HOOK x3 \"vote Key\" [QuateVan-Key-ID: vote]"));
        // 2240 ingots are 35 stacks of 64, so with the keys in slot 0 all 36 slots are taken; 62
        // more keys raise slot 0 from 3 to 64, and the one left over is dropped.
        assertTrue(run("give Alex IRON_INGOT 2240", "cmd Steve /quatevan givekey vote Alex 62").contains("TRIPWIRE_HOOK x1 dropped"), "a full inventory");
        assertTrue(run("cmd Steve /quatevan givekey vote Alex").contains("Usage: /quatevan givekey"));
        assertTrue(run("cmd Steve /quatevan givekey vote Bob 1").contains("That player is not online."));
        assertTrue(run("cmd Steve /quatevan givekey vote Alex two").contains("Please enter a valid number."));
        assertTrue(run("cmd Steve /quatevan givekey vote Alex 0").contains("The amount must be at least 1."));
        assertTrue(run("cmd Steve /quatevan givekey nope Alex 1").contains("No crate has that ID."));
    }

    @Test
    void giveCrateAndItsErrors() {
        crate("vote");
        // ENDER_CHEST is chosen first, so the crate item must carry the saved block type.
        String self = run("click Steve 16", "click Steve 1", "cmd Steve /quatevan givecrate vote", "show Steve");
        assertTrue(self.contains("You received a crate.") && self.contains("0: ENDER_CHEST x1 \"vote\" [QuateVan-ID: vote]"));
        String other = run("join Alex", "cmd Steve /quatevan givecrate vote Alex", "show Alex");
        assertTrue(other.contains("[Steve] [QuateVan] Crate given.") && other.contains("[Alex] [QuateVan] You received a crate."));
        assertTrue(other.contains("0: ENDER_CHEST x1 \"vote\""));
        assertTrue(run("cmd Steve /quatevan givecrate").contains("Usage: /quatevan givecrate"));
        assertTrue(run("cmd Steve /quatevan givecrate nope").contains("No crate has that ID."));
        assertTrue(run("cmd Steve /quatevan givecrate vote Bob").contains("That player is not online."));
    }

    @Test
    void placeCrateAndBreakIsCancelled() throws Exception {
        crate("vote");
        String placed = run("cmd Steve /quatevan givecrate vote", "place Steve 5 64 -2", "show Steve");
        assertTrue(placed.contains("Crate placed.") && placed.contains("block 5,64,-2 is now CHEST"));
        // The single crate item is used up by placing, so no tagged item is left.
        assertFalse(placed.contains("QuateVan-ID"), "the placed item is used");
        // Placed crates are keyed by world name and coordinates and map to the crate ID.
        assertTrue(Files.readString(configFile()).contains("placed_crates:\n  world,5,64,-2: vote"));
        String broken = run("join Alex", "break Alex 5 64 -2");
        assertTrue(broken.contains("[Alex] [QuateVan] You can't break a crate") && !broken.contains("is now"));
    }

    @Test
    void previewShowsChancesAndCancelsClicksAndDrags() {
        crate("vote");
        run("give Steve DIAMOND 2", "click Steve 14");
        reward("40");
        run("cmd Steve /quatevan givecrate vote", "hold Steve 1", "place Steve 0 64 0", "hold Steve 0");
        // Both the click on reward slot 10 and the drag onto slot 11 must be cancelled, or the
        // test server would move the diamond out or put one into slot 11.
        String preview = run("left Steve 0 64 0", "click Steve 10", "drag Steve 11", "show Steve");
        assertTrue(preview.contains("view: Kasa Odulleri ve Sanslar") && preview.contains("0: GRAY_STAINED_GLASS_PANE x1 \" \""));
        assertTrue(preview.contains("10: DIAMOND x2 [Chance: 40.0%, Preview Item]") && !preview.contains("11: DIAMOND"));
        assertTrue(preview.contains("inventory:\n[Steve]   0: DIAMOND x2\n"));
    }

    @Test
    void sneakingLeftClickPicksUpTheCrate() throws Exception {
        crate("vote");
        run("cmd Steve /quatevan givecrate vote", "place Steve 0 64 0");
        String denied = run("join Alex", "sneak Alex on", "left Alex 0 64 0", "show Alex");
        // Alex sneaks but is not op, so the click falls through to the preview.
        assertTrue(denied.contains("view: Kasa Odulleri ve Sanslar") && !denied.contains("Crate picked up."), "not an admin");
        String picked = run("sneak Steve on", "left Steve 0 64 0", "show Steve");
        // Picking up turns the block to air, gives back the crate item and removes the placed
        // entry.
        assertTrue(picked.contains("block 0,64,0 is now AIR") && picked.contains("Crate picked up."));
        assertTrue(picked.contains("0: CHEST x1 \"vote\" [QuateVan-ID: vote]"));
        assertFalse(Files.readString(configFile()).contains("world,0,64,0"));
        // After the crate is placed again, 2304 ingots fill all 36 slots as stacks of 64, so the
        // picked-up crate is dropped.
        assertTrue(run("place Steve 0 64 0", "give Steve IRON_INGOT 2304", "left Steve 0 64 0").contains("CHEST x1 dropped"), "a full inventory");
    }

    @Test
    void openWithKeyUsesItAndBroadcasts() {
        crate("vote");
        // The display name becomes Vote, which the open and broadcast messages use.
        run("click Steve 10", "chat Steve &bVote", "give Steve DIAMOND 3", "click Steve 14");
        reward("60");
        // Broadcast is switched on for reward 0 before the crate is placed.
        run("click Steve 0", "click Steve 22", "cmd Steve /quatevan givecrate vote", "hold Steve 1", "place Steve 0 64 0");
        run("join Alex", "cmd Steve /quatevan givekey vote Alex 3");
        // The single reward at 60 is expected on every opening, so the chance acts as a weight
        // among rewards, not as the odds of getting anything.
        String opened = run("right Alex 0 64 0", "show Alex");
        assertTrue(opened.contains("[Alex] sound ENTITY_GENERIC_EXPLODE") && opened.contains("[Alex] [QuateVan] You opened Vote and won a reward!"));
        assertTrue(opened.contains("[Steve] [QuateVan] Alex won a rare reward from Vote!"));
        // Each right click fires a main-hand and an off-hand event, yet only one key is used: 3
        // becomes 2.
        assertTrue(opened.contains("0: TRIPWIRE_HOOK x2") && opened.contains("1: DIAMOND x3\n"), "one key a click");
        // 61 diamonds fill slot 1 to 64 and 2176 ingots, 34 stacks, fill slots 2 to 35, so the won
        // diamonds are dropped.
        assertTrue(run("give Alex DIAMOND 61", "give Alex IRON_INGOT 2176", "right Alex 0 64 0").contains("DIAMOND x3 dropped"));
        // The last key is used up and the reward lands in the slot 0 it leaves free.
        assertTrue(run("right Alex 0 64 0", "show Alex").contains("inventory:\n[Alex]   0: DIAMOND x3\n"), "the last key is used up");
        assertTrue(run("right Alex 0 64 0").contains("[Alex] [QuateVan] You need a key for this crate."));
    }

    @Test
    void aRewardAtChanceZeroNeverComesOut() {
        crate("vote");
        run("give Steve DIAMOND", "give Steve IRON_INGOT", "click Steve 14");
        reward("0");
        // The crate is held in slot 2 to place it, and Alex gets 20 keys.
        run("join Alex", "cmd Steve /quatevan givecrate vote", "hold Steve 2", "place Steve 0 64 0", "cmd Steve /quatevan givekey vote Alex 20");
        // A crate whose only reward is at 0 counts as having none.
        assertTrue(run("right Alex 0 64 0").contains("This crate has no rewards."));
        run("cmd Steve /quatevan editor", "click Steve 0", "click Steve 14", "hold Steve 1");
        reward("1");
        // Each of the 19 openings must give the iron at 1%, never the diamond at 0.
        for (int i = 0; i < 19; i++) run("right Alex 0 64 0");
        String inventory = run("show Alex");
        // 20 keys minus 19 openings leaves one; the empty try took none.
        assertTrue(inventory.contains("IRON_INGOT x19") && !inventory.contains("DIAMOND"));
        assertTrue(inventory.contains("TRIPWIRE_HOOK x1"), "no key is used when there is no reward");
    }
}
