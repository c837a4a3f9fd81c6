/*
 * Plays mission 0 end to end through the keys: the briefing sequence, walking and blocking, doors,
 * triggers, the scripted scene, the pause menu, completion and its save, and what the canvas does
 * when hidden. Text checks compare canvas fields such as textStart and lineOffsets with offsets
 * from the level's text index, read by bank(). The private walks build on Game.walk and choose and
 * follow the map laid out in the comment on the game field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * A mission chosen, walked, its doors, people and triggers met, paused, left and completed,
 * driven by the keys.
 */
public class MissionTest {
    // Mission 0's map: the player starts at (2, 3) facing right; the key card trigger is at (6, 3),
    // the locked door at (9, 3), the target at (13, 3), the exit at (17, 5).
    private Game game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    private short[] bank() {
        // levelIndex holds the loaded level's text offsets; bank()[i] is where its text i starts.
        return (short[]) game.get("levelIndex");
    }

    /**
     * Walks over the ticker, message, help and key card triggers to the locked door, unlocks it
     * with the key card and stands before the target with bare hands.
     */
    private void reachTarget() throws Exception {
        passMessageAndHelp();
        // At (8, 3) the player faces the locked door at (9, 3); the key card, item 5, and FIRE
        // unlock it, then bare hands are chosen again for the walk to (12, 3), next to the target.
        game.walk(Game.RIGHT, 8, 3);
        game.choose(5);
        game.press(Game.FIRE);
        game.choose(0);
        game.walk(Game.RIGHT, 12, 3);
    }

    private void passMessageAndHelp() throws Exception {
        // Each trigger stops play (state 9 for the message, 26 for the help), and LEFT_SOFT must
        // close it before the next walk.
        game.walk(Game.RIGHT, 4, 3);
        game.waitFor("the message", () -> game.state() == 9, 2);
        game.press(Game.LEFT_SOFT);
        game.walk(Game.RIGHT, 5, 3);
        game.waitFor("the help", () -> game.state() == 26, 2);
        game.press(Game.LEFT_SOFT);
    }

    @Test
    public void aMissionShowsItsBriefingThenObjectivesAndHintsThenPlay() throws Exception {
        game = Game.atMainMenu(0);
        // New game, past the help, FIRE on the mission row; unlike playMission, nothing waits out
        // the typing.
        game.press(Game.FIRE, Game.LEFT_SOFT, Game.FIRE);
        game.waitFor("the briefing", () -> game.state() == 15, 10);
        // hiddenLength counts what is not typed out yet and falls to 0 once the page is whole.
        assertTrue("typed out", game.num("hiddenLength") > 0);
        game.waitFor("the whole page", () -> game.num("hiddenLength") == 0, 10);
        // RIGHT_SOFT backs out to the mission select, menu 7, and FIRE opens the briefing again at
        // text 0.
        game.press(Game.RIGHT_SOFT);
        assertEquals(7, game.num("menuId"));
        game.press(Game.FIRE);
        game.waitFor("the briefing", () -> game.state() == 15, 10);
        assertEquals(bank()[0], ((short[]) game.get("lineOffsets"))[0]);
        // Each LEFT_SOFT moves on: objectives 17, hints 12, play 5; play starts with vars[1] at 3
        // and vars[38] at 1.
        game.press(Game.LEFT_SOFT);
        assertEquals(17, game.state());
        game.press(Game.LEFT_SOFT);
        assertEquals(12, game.state());
        game.press(Game.LEFT_SOFT);
        assertEquals(5, game.state());
        assertEquals(3, game.vars()[1]);
        assertEquals(1, game.vars()[38]);
    }

    @Test
    public void thePlayerTurnsThenWalksAndWallsAndDoorsStopHim() throws Exception {
        game = Game.atMainMenu(0);
        game.playMission(0);
        // Turning up leaves the player in his cell at y = 3.
        game.turn(Game.UP);
        assertEquals(3, game.at(0, "y"));
        game.walk(Game.UP, 2, 1);
        // At (2, 1) a wall above holds him: 600 ms of UP leave y at 1.
        game.hold(Game.UP, 600);
        assertEquals(1, game.at(0, "y"));
        // The view follows: the player (his dark outline) stays in the middle of the screen.
        assertTrue(Game.count(game.screen(), 0x101010, 80, 102, 16, 16) > 20);
        // Someone stands at (7, 1).
        game.walk(Game.RIGHT, 6, 1);
        // The man at (7, 1) holds him at x = 6.
        game.hold(Game.RIGHT, 600);
        assertEquals(6, game.at(0, "x"));
        // Round by row 4 to (8, 3), where the locked door at (9, 3) holds him at x = 8.
        game.walk(Game.DOWN, 6, 4);
        game.walk(Game.RIGHT, 8, 4);
        game.walk(Game.UP, 8, 3);
        game.turn(Game.RIGHT);
        game.hold(Game.RIGHT, 600);
        assertEquals(8, game.at(0, "x"));
        assertTrue(Game.count(game.screen(), 0x101010, 80, 102, 16, 16) > 20);
    }

    @Test
    public void actingTogglesTheDoorAheadAndFellsThePersonAhead() throws Exception {
        game = Game.atMainMenu(0);
        game.playMission(0);
        GuardsTest.openSouthDoor(game);
        // With bare hands still chosen, FIRE at the open door closes it, back to 0x82.
        game.press(Game.FIRE);
        assertEquals(0x82, game.cell(4, 6));
        // Back to the start cell (2, 3) facing right, where reachTarget's walk begins.
        game.walk(Game.UP, 4, 4);
        game.walk(Game.LEFT, 2, 4);
        game.walk(Game.UP, 2, 3);
        game.turn(Game.RIGHT);
        reachTarget();
        // FIRE fells the target in slot 3, and vars[38] and vars[36] fall to 0.
        game.press(Game.FIRE);
        assertEquals(1, game.at(3, "fallen"));
        assertEquals(0, game.vars()[38]);
        assertEquals(0, game.vars()[36]);
        // Its own script runs: the "target down" ticker.
        assertEquals(bank()[8 + 5], game.num("textStart"));
    }

    @Test
    public void triggersRunTickersMessagesHelpItemsAndTheExit() throws Exception {
        game = Game.atMainMenu(0);
        game.playMission(0);
        // Stepping onto (3, 3) starts the ticker: scrollOffset moves and textStart is text 8.
        game.walk(Game.RIGHT, 3, 3);
        game.waitFor("the ticker", () -> game.num("scrollOffset") > 0, 2);
        assertEquals(bank()[8], game.num("textStart"));
        game.walk(Game.RIGHT, 4, 3);
        game.waitFor("the message", () -> game.state() == 9, 2);
        // The message is laid out from text 8 + 18.
        assertEquals(bank()[8 + 18], ((short[]) game.get("lineOffsets"))[0]);
        game.press(Game.LEFT_SOFT);
        game.walk(Game.RIGHT, 5, 3);
        game.waitFor("the help", () -> game.state() == 26, 2);
        // The help opens past page 0.
        assertTrue(game.num("currentPage") > 0);
        game.press(Game.LEFT_SOFT);
        game.walk(Game.RIGHT, 6, 3);
        // Stepping onto (6, 3) adds the key card, item 5, to the items.
        assertArrayEquals(new byte[]{0, 1, 5}, game.menu(5));
        game.choose(5);
        game.walk(Game.RIGHT, 8, 3);
        // The key card opens the door; then round by column 11 and row 5 to the exit at (17, 5).
        game.press(Game.FIRE);
        game.walk(Game.RIGHT, 11, 3);
        game.walk(Game.DOWN, 11, 5);
        game.walk(Game.RIGHT, 17, 5);
        // The target still stands: the exit shows its ticker and the mission goes on.
        assertEquals(bank()[8 + 4], game.num("textStart"));
        assertEquals(5, game.state());
    }

    @Test
    public void theSceneShowsTheLetterboxWhileSomeoneWalks() throws Exception {
        game = Game.atMainMenu(0);
        game.playMission(0);
        // Turning left and walking to (1, 3) starts the scene, state 28, with Stage.selected at -1
        // and 0x444444 in the screen's top left pixel.
        game.turn(Game.LEFT);
        game.walk(Game.LEFT, 1, 3);
        game.waitFor("the scene", () -> game.state() == 28, 2);
        assertEquals(-1, game.num(game.type("Stage"), "selected"));
        assertEquals(0x444444, game.screen()[0] & 0xFFFFFF);
        // Slot 6 leaves x = 7 while the scene plays, and play resumes within 6 s with scenePlayed
        // set.
        game.waitFor("someone walking", () -> game.at(6, "x") != 7, 3);
        game.waitFor("play again", () -> game.state() == 5, 6);
        assertTrue((Boolean) game.get("scenePlayed"));
    }

    @Test
    public void thePauseMenuChoosesItemsAndQuitRestoresThem() throws Exception {
        game = Game.atMainMenu(0);
        game.playMission(0);
        // At (6, 3) the key card is picked up; choosing it puts item 5 in vars[11], its count 1 in
        // vars[12] and icon 2 in the HUD.
        passMessageAndHelp();
        game.walk(Game.RIGHT, 6, 3);
        game.choose(5);
        assertEquals(5, game.vars()[11]);
        assertEquals(1, game.vars()[12]);
        assertEquals(2, game.num("iconIndex"));
        // Pause row 1 returns to play.
        game.press(Game.LEFT_SOFT, Game.DOWN, Game.FIRE);
        assertEquals(5, game.state());
        // Pause row 2 shows the objectives, state 17, from text 1; LEFT_SOFT there returns to the
        // pause menu, menu 4, not to play.
        game.press(Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(17, game.state());
        assertEquals(bank()[1], ((short[]) game.get("lineOffsets"))[0]);
        game.press(Game.LEFT_SOFT);
        assertEquals(4, game.num("menuId"));
        // The next row is the help, state 7.
        game.press(Game.DOWN, Game.FIRE);
        assertEquals(7, game.state());
        game.press(Game.LEFT_SOFT, Game.DOWN, Game.FIRE);
        assertEquals(3, game.menu(4)[4]);
        // The next row asks in menu 8; UP and FIRE answer yes: the main menu, with the key card
        // gone from the items.
        game.press(Game.DOWN, Game.FIRE);
        assertEquals(8, game.num("menuId"));
        game.press(Game.UP, Game.FIRE);
        assertEquals(0, game.num("menuId"));
        assertArrayEquals(new byte[]{0, 1}, game.menu(5));
    }

    @Test
    public void completingAMissionShowsTheResultsSavesAndUnlocksTheNext() throws Exception {
        game = Game.atMainMenu(0);
        game.playMission(0);
        // With the target down, round by (16, 3) and (16, 5) to the exit, which now ends the
        // mission, state 10.
        reachTarget();
        game.press(Game.FIRE);
        game.walk(Game.RIGHT, 16, 3);
        game.walk(Game.DOWN, 16, 5);
        game.walk(Game.RIGHT, 17, 5);
        game.waitFor("mission complete", () -> game.state() == 10, 2);
        // LEFT_SOFT moves to the results, state 16, with two missions unlocked.
        game.press(Game.LEFT_SOFT);
        assertEquals(16, game.state());
        assertEquals(2, game.num("unlockedLevels"));
        // Unlocked, sound, ranks (mission 0 at the best, 40), then the items without the key card
        // (it goes when the results close).
        assertArrayEquals(new byte[]{2, 1, 40, 0, 0, 0, 0, 0, 0, 0, 3, 0, 1, 5}, Game.savedRecord());
        // Closing the results returns to the main menu, with the key card dropped and two rows in
        // the mission select.
        game.press(Game.LEFT_SOFT);
        assertEquals(0, game.num("menuId"));
        assertArrayEquals(new byte[]{0, 1}, game.menu(5));
        assertEquals(2, game.menu(7).length);
    }

    @Test
    public void hidingTheScreenInPlayOpensThePauseMenu() throws Exception {
        game = Game.atMainMenu(0);
        game.playMission(0);
        // A Form made current hides the canvas, and the game turns to the pause menu, menu 4 with
        // title text 27; shown again, FIRE on its first row resumes play.
        javax.microedition.lcdui.Displayable canvas = game.display().getCurrent();
        game.display().setCurrent(new javax.microedition.lcdui.Form("call"));
        game.waitFor("the pause menu", () -> game.state() == 4 && game.num("menuId") == 4, 2);
        assertEquals(27, game.num("screenTitle"));
        game.display().setCurrent(canvas);
        game.press(Game.FIRE);
        assertEquals(5, game.state());
    }

    @Test
    public void hidingTheScreenWhileLoadingLoadsAgainOnceTheFirstLoadEnds() throws Exception {
        game = Game.start(true);
        game.waitFor("the language menu", () -> game.state() == 4 && game.num("menuId") == 6, 10);
        game.press(Game.FIRE);
        // The first language leads to the loading screen, state 32; hiding the canvas there starts
        // a second load.
        game.waitFor("the loading screen", () -> game.state() == 32, 20);
        javax.microedition.lcdui.Displayable canvas = game.display().getCurrent();
        game.display().setCurrent(new javax.microedition.lcdui.Form("call"));
        // The threads seen in a load, and the most seen in one at once; a thread waiting for the
        // running load to end is not in one yet.
        Set<Long> loaders = new HashSet<>();
        int[] most = {0};
        // Each poll dumps every thread; a thread not BLOCKED with loadAssets on its stack is
        // loading.
        game.waitFor("the second load to end", () -> {
            int loading = 0;

            for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
                if (thread.getThreadState() != Thread.State.BLOCKED
                        && Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("loadAssets"))) {
                    loaders.add(thread.getThreadId());
                    loading++;
                }
            }

            most[0] = Math.max(most[0], loading);
            // Done once two distinct threads have loaded and none is loading now.
            return loaders.size() == 2 && loading == 0;
        }, 20);
        // No two loads ever ran at once: the second waited for the first to end.
        assertEquals(1, most[0]);
        game.display().setCurrent(canvas);
        // Shown again, the canvas reaches the main menu within 5 s.
        game.waitFor("the main menu", () -> game.state() == 4 && game.num("menuId") == 0, 5);
    }
}
