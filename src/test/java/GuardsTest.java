/*
 * Tests the weapon, disguise, sneaking and guard rules of mission 0 from play: the @Before method
 * starts afresh and plays mission 0, and the @After method stops the game. The static walks to the
 * south door, its opening and the disguise take a Game as a parameter, so EngineRulesTest and
 * MissionTest reuse them on their own games. Checks read Globals vars, actor slots (0 the player,
 * 6 the man at (7, 1)) and the screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mission 0: the pistol, the disguise, sneaking, the guard behind the south door (he walks (4, 8)
 * to (4, 11) and back), the map view and a failed mission.
 */
public class GuardsTest {
    private Game game;

    @Before
    public void play() throws Exception {
        game = Game.atMainMenu(0);
        game.playMission(0);
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /**
     * Down to row 5 and along it to (4, 5), facing the door below into the guard's room.
     */
    static void toSouthDoor(Game game) throws Exception {
        // The walk down keeps the starting column; from row 5 the walk goes right or left to
        // column 4, whichever side the player is on.
        int x = game.at(0, "x");
        game.walk(Game.DOWN, x, 5);
        game.walk(x < 4 ? Game.RIGHT : Game.LEFT, 4, 5);
        game.turn(Game.DOWN);
    }

    /**
     * With bare hands, to (4, 5), and opens the door below.
     */
    static void openSouthDoor(Game game) throws Exception {
        // Bare hands, item 0, so FIRE at the door acts on it instead of aiming.
        game.choose(0);
        toSouthDoor(game);
        game.press(Game.FIRE);
        // Once open, cell (4, 6) holds 3.
        assertEquals(3, game.cell(4, 6));
    }

    /**
     * From the start to (6, 1), bare hands, the man at (7, 1) felled and his clothes taken.
     */
    static void disguise(Game game) throws Exception {
        game.choose(0);
        // From (6, 1) facing right at the man, FIRE fells him with bare hands and STAR takes his
        // clothes.
        game.walk(Game.UP, 2, 1);
        game.walk(Game.RIGHT, 6, 1);
        game.press(Game.FIRE, Game.STAR);
    }

    @Test
    public void thePistolAimsSteadiesChangesTargetLowersAndHits() throws Exception {
        byte[] vars = game.vars();
        game.press(Game.FIRE);
        // FIRE with nobody in line leaves the aim, vars[8], at 0.
        assertEquals("nobody in line", 0, vars[8]);
        game.walk(Game.UP, 2, 1);
        game.press(Game.FIRE);
        // At (2, 1) facing up, drawing the pistol turns the player right, dir 1, toward the man.
        assertEquals(1, game.at(0, "dir"));
        // vars[8] climbs to 5 as the aim steadies, and red 0xFF3030 shows in the 31 by 31 box at
        // (73, 95) near the screen's middle.
        game.waitFor("a steady aim", () -> vars[8] == 5, 3);
        assertTrue(Game.count(game.screen(), 0xFF3030, 73, 95, 31, 31) > 0);
        // UP changes the target and drops the steadiness below 5; RIGHT_SOFT lowers the pistol to
        // 0.
        game.press(Game.UP);
        assertTrue(vars[8] < 5);
        game.press(Game.RIGHT_SOFT);
        assertEquals(0, vars[8]);
        game.press(Game.FIRE);
        game.waitFor("a steady aim", () -> vars[8] == 5, 3);
        // A shot at full steadiness fells slot 6: one shot in vars[35], vars[43] and vars[36] at
        // 1, ammunition down to 7, and with nobody left in line the aim falls to 0.
        game.press(Game.FIRE);
        assertEquals(1, game.at(6, "fallen"));
        assertEquals(1, vars[35]);
        assertEquals(1, vars[43]);
        assertEquals(1, vars[36]);
        assertEquals(7, vars[12]);
        assertEquals("nobody left in line", 0, vars[8]);
    }

    @Test
    public void aShotBeforeTheAimIsSteadyHasTheSelectedItemsChance() throws Exception {
        byte[] vars = game.vars();
        // The pistol's (item 1's) chances at steadiness 2 to 4, bytes 4 to 6 of its record, made
        // certain.
        Arrays.fill((byte[]) game.get("itemRecords"), 8 + 4, 8 + 7, (byte) 100);
        game.walk(Game.UP, 2, 1);
        game.press(Game.FIRE);
        // Waiting only until vars[8] reaches 2 shoots before the aim is steady, where those
        // chances decide.
        game.waitFor("a steadier aim", () -> vars[8] >= 2, 3);
        game.press(Game.FIRE);
        assertEquals(1, vars[35]);
        assertEquals(1, game.at(6, "fallen"));
    }

    @Test
    public void aBodysClothesDisguiseThePlayerFromACalmGuard() throws Exception {
        // The sprite records are kept so the check below can show the disguise leaves the player's
        // record 1 byte for byte as it was, while the screen's middle turns 0xE0E0E0.
        byte[][] records = (byte[][]) game.get(game.type("Stage"), "sprites");
        byte[] own = records[1].clone();
        disguise(game);
        assertEquals(4, game.vars()[20]);
        assertArrayEquals(own, records[1]);
        game.waitFor("the new colours", () -> Game.count(game.screen(), 0xE0E0E0, 80, 102, 16, 16) > 0, 2);
        toSouthDoor(game);
        game.press(Game.FIRE);
        // Three seconds at the open door without vars[0] rising: a calm guard does not see through
        // the disguise.
        Thread.sleep(3000);
        assertEquals(0, game.vars()[0]);
    }

    @Test
    public void sneakingSlowsTheStepsAndShortensTheGuardsSight() throws Exception {
        // KEY_0 switches sneaking on, and a sneaking step leaves moveTime at 4.
        game.press(Game.KEY_0);
        game.choose(0);
        // The hold ends as soon as the player reaches row 4, one step down from 3.
        game.holdUntil(Game.DOWN, "a step", () -> game.at(0, "y") == 4);
        assertEquals(4, game.at(0, "moveTime"));
        toSouthDoor(game);
        game.press(Game.FIRE);
        Thread.sleep(3000);
        assertEquals(0, game.vars()[0]);
        // KEY_0 again ends sneaking, and the guard's sight then reaches the player within 4 s.
        game.press(Game.KEY_0);
        game.waitFor("the guard to see him", () -> game.vars()[0] == 1, 4);
    }

    @Test
    public void aGuardRaisesTheAlarmChasesHitsAndCallsForHelp() throws Exception {
        byte[] vars = game.vars();
        openSouthDoor(game);
        // The light changes as the alert does (handleCommand follows the engine's change).
        game.waitFor("suspicion", () -> vars[0] == 1 && game.num("blinkColor") == 0xE0C000, 4);
        game.waitFor("the alarm", () -> vars[0] == 2 && game.num("blinkColor") == 0xE00000, 4);
        // vars[37] is 1 once the alarm is up.
        assertEquals(1, vars[37]);
        // Slot 1 becomes kind 9, the reinforcement; slot 4 closes in to row 7 or nearer the door,
        // and vars[1], 3 at the start, falls below 3 on a hit.
        game.waitFor("a reinforcement", () -> game.at(1, "kind") == 9, 3);
        game.waitFor("the guard closing in", () -> game.at(4, "y") <= 7, 3);
        game.waitFor("a hit", () -> vars[1] < 3, 3);
    }

    @Test
    public void theMapShowsEveryoneAndItsLegend() throws Exception {
        // POUND opens the map, state 13; the 300 ms let it paint.
        game.press(Game.POUND);
        assertEquals(13, game.state());
        Thread.sleep(300);
        int[] screen = game.screen();

        for (int marker : new int[]{0xFFFFFF, 0xFF2020, 0xFFD000, 0x20C0FF}) {
            // Each marker colour must appear above y = 198.
            assertTrue(Integer.toHexString(marker), Game.count(screen, marker, 0, 0, 176, 198) > 0);
        }

        // LEFT_SOFT goes on to state 18; LEFT_SOFT then POUND returns to play, state 5.
        game.press(Game.LEFT_SOFT);
        assertEquals(18, game.state());
        game.press(Game.LEFT_SOFT, Game.POUND);
        assertEquals(5, game.state());
    }

    @Test
    public void fallingToTheGuardsFailsTheMission() throws Exception {
        openSouthDoor(game);
        // Left at the open door, the player falls within 15 s: state 11 with vars[1] at 0.
        // LEFT_SOFT returns to the main menu with the items back to {0, 1}.
        game.waitFor("the player to fall", () -> game.state() == 11, 15);
        assertEquals(0, game.vars()[1]);
        game.press(Game.LEFT_SOFT);
        assertEquals(0, game.num("menuId"));
        assertArrayEquals(new byte[]{0, 1}, game.menu(5));
    }
}
