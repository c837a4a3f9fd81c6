/*
 * Checks the engine's rules under the missions by driving a started game through Game: most tests
 * play mission 0 with playMission, act with key presses and the GuardsTest walks, and then read
 * map cells, Stage fields and the Globals vars array. Each test assigns game itself, and the
 * @After method stops whatever it holds.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The engine's rules under the missions: doors closed again on a replay, the segment and map each
 * group loads, sight stopped by doors, the alert rising and falling, the disguise holding only
 * while all is calm, and the shot counts.
 */
public class EngineRulesTest {
    private Game game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void aReplayClosesTheDoorsAndResetsTheMission() throws Exception {
        game = Game.atMainMenu(0);
        game.playMission(0);
        GuardsTest.openSouthDoor(game);
        // The pause menu, then UP wraps to its last row and FIRE asks; UP and FIRE answer as
        // MissionTest does through menu 8, which lands on the main menu, menu 0.
        game.press(Game.LEFT_SOFT, Game.UP, Game.FIRE, Game.UP, Game.FIRE);
        assertEquals(0, game.num("menuId"));
        // New game, then the first mission row; the replay must reach the briefing, state 15.
        game.press(Game.FIRE, Game.FIRE);
        game.waitFor("the briefing", () -> game.state() == 15, 10);
        // The door that openSouthDoor left at 3 is back to 0x82, and vars 0 and 1 hold 0 and 3
        // again, the values MissionTest sees when a mission starts.
        assertEquals(0x82, game.cell(4, 6));
        assertEquals(0, game.vars()[0]);
        assertEquals(3, game.vars()[1]);
    }

    @Test
    public void eachHalfHasItsOwnSegmentAndEvenGroupsTheirChangedMap() throws Exception {
        game = Game.atMainMenu(0);
        Class<?> stage = game.type("Stage");
        // The array is read once before the loop, so the assertions see each half only if
        // loadSegment writes its spawns into this same array.
        Object[] spawns = (Object[]) game.get(stage, "spawns");
        Class<?>[] params = {String.class, int.class};

        for (int half = 0; half < 2; half++) {
            // loadStage and reserve come before loadSegment on every pass, so each half is read
            // into a freshly loaded stage.
            game.call(game.canvas, "loadStage", new Class<?>[]{int.class}, 1);
            game.call(stage, "reserve", new Class<?>[]{int.class}, 3);
            game.call(stage, "loadSegment", params, "/s1.dat", half);
            // Mission 0 starts the player at (2, 3), mission 1 at (2, 2).
            assertEquals(3 - half, Game.field(spawns[0], "y"));
        }

        // Stage 1 is loaded after the loop and leaves cell (6, 1) at 0; loading stage 2 must
        // change it to 0x85.
        assertEquals(0, game.cell(6, 1));
        game.call(game.canvas, "loadStage", new Class<?>[]{int.class}, 2);
        assertEquals(0x85, game.cell(6, 1));
    }

    @Test
    public void aClosedDoorStopsTheGuardsSightAndTheAlertFallsWhenUnseen() throws Exception {
        game = Game.atMainMenu(0);
        game.playMission(0);
        game.choose(0);
        GuardsTest.toSouthDoor(game);
        // The door is faced but still closed, so 3 s in front of it must leave vars[0] at 0.
        Thread.sleep(3000);
        assertEquals(0, game.vars()[0]);
        game.press(Game.FIRE);
        // FIRE opened the door and the guard's sight now reaches the player; FIRE again closes it,
        // and with the player unseen the alert falls back to 0 and the blink colour to 0x00C000.
        game.waitFor("suspicion", () -> game.vars()[0] == 1, 4);
        game.press(Game.FIRE);
        assertEquals(0x82, game.cell(4, 6));
        game.waitFor("calm", () -> game.vars()[0] == 0 && game.num("blinkColor") == 0x00C000, 15);
    }

    @Test
    public void theDisguiseHoldsOnlyWhileAllIsCalm() throws Exception {
        game = Game.atMainMenu(0);
        game.playMission(0);
        GuardsTest.openSouthDoor(game);
        // The disguise is taken while suspicion is already 1: after closing the door, the player
        // walks round to (6, 1), fells the man at (7, 1) and takes his clothes with STAR.
        game.waitFor("suspicion", () -> game.vars()[0] == 1, 4);
        game.press(Game.FIRE);
        game.walk(Game.RIGHT, 6, 5);
        game.walk(Game.UP, 6, 1);
        game.turn(Game.RIGHT);
        game.press(Game.FIRE, Game.STAR);
        assertEquals(4, game.vars()[20]);
        GuardsTest.toSouthDoor(game);
        game.press(Game.FIRE);
        // Opening the door again lets the guard raise the alarm, and the alarm ends the disguise:
        // vars[20] falls to 0 and Stage's disguise field is null.
        game.waitFor("the alarm to end the disguise", () -> game.vars()[0] == 2 && game.vars()[20] == 0, 6);
        assertEquals(null, game.get(game.type("Stage"), "disguise"));
    }

    @Test
    public void everyShotCountsAndUsesAmmunitionAndOnlyAHitFells() throws Exception {
        game = Game.atMainMenu(0);
        game.playMission(0);
        game.walk(Game.UP, 2, 1);
        // Fired at once, before the aim steadies.
        game.press(Game.FIRE, Game.FIRE);
        // One shot counted in vars[35] and ammunition down to 7, but vars[43] and vars[36] only
        // follow slot 6's fallen flag, whichever way the early shot's chance went.
        byte[] vars = game.vars();
        assertEquals(1, vars[35]);
        assertEquals(7, vars[12]);
        assertEquals(game.at(6, "fallen"), vars[43]);
        assertEquals(game.at(6, "fallen"), vars[36]);
    }
}
