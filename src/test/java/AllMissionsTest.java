/*
 * Plays every mission through the Game harness. For each one it collects named cells from
 * missions.txt, picks the mission on the menu, walks to the key cell, stands facing the lock to
 * use an item, stands facing the target to fire, then walks to the exit and checks the unlock
 * count. firstStep, goTo and goBeside share the game field and read live map and actor state from
 * it, so the route is worked out again after every step as doors open and actors move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * All eight missions played in turn, each unlocking the next, and the closing message once all are
 * ranked. The way through each comes from missions.txt (key card, locked door, target, exit) and is
 * walked cell by cell, opening plain doors on the way.
 */
public class AllMissionsTest {
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {1, 0, -1, 0};
    private static final int[] KEYS = {Game.DOWN, Game.RIGHT, Game.UP, Game.LEFT};
    private Game game;

    private boolean isPlainDoor(int x, int y) {
        for (byte[] door : (byte[][]) game.get(game.type("Stage"), "doors")) {
            // door[4] is the key item, so 0 marks a door anyone may open.
            if (door[0] == x && door[1] == y && door[4] == 0) {
                return true;
            }
        }

        return false;
    }

    private boolean isPassable(int x, int y) {
        for (Object actor : (Object[]) game.get(game.type("Stage"), "actors")) {
            // Other standing actors block; the player's own cell and bodies do not.
            if (actor != game.actor(0) && Game.field(actor, "kind") != 0 && Game.field(actor, "fallen") == 0
                    && Game.field(actor, "x") == x && Game.field(actor, "y") == y) {
                return false;
            }
        }

        byte[] map = (byte[]) game.get("tileData");
        // Solid cells pass only as plain doors; locked doors stay walls.
        return x >= 0 && y >= 0 && x < map[0] && y < map[1] && ((game.cell(x, y) & 0x80) == 0 || isPlainDoor(x, y));
    }

    /**
     * The first step of a shortest way from the player to (x, y), as a direction, or -1.
     */
    private int firstStep(int x, int y) {
        int w = ((byte[]) game.get("tileData"))[0];
        // Room for w columns by 64 rows.
        int[] next = new int[w * 64];
        Arrays.fill(next, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // The search runs back from the goal. Each cell records the direction that steps from it
        // one cell nearer; with goal (4, 4), the neighbour (3, 4) gets 1, and stepping right
        // reaches the goal.
        queue.add(y * w + x);
        // The goal is marked so it is never queued again.
        next[y * w + x] = 0;

        while (!queue.isEmpty()) {
            int cell = queue.poll();

            for (int d = 0; d < 4; d++) {
                int nx = cell % w - DX[d];
                int ny = cell / w - DY[d];

                // isPassable checks bounds before next is indexed.
                if (isPassable(nx, ny) && next[ny * w + nx] < 0) {
                    next[ny * w + nx] = d;
                    queue.add(ny * w + nx);
                }
            }
        }

        // -1 when the player's cell cannot reach the goal.
        return next[game.at(0, "y") * w + game.at(0, "x")];
    }

    /**
     * Walks to (x, y), then turns to dir (-1: stays as he came).
     */
    private void goTo(int x, int y, int dir) throws Exception {
        while (game.at(0, "x") != x || game.at(0, "y") != y) {
            int d = firstStep(x, y);
            assertTrue("a way to " + x + "," + y, d >= 0);
            int nx = game.at(0, "x") + DX[d];
            int ny = game.at(0, "y") + DY[d];
            game.turn(KEYS[d]);

            // A solid cell on a passable route is a plain door, so firing while facing it opens it
            // before the walk.
            if ((game.cell(nx, ny) & 0x80) != 0) {
                game.press(Game.FIRE);
            }

            game.walk(KEYS[d], nx, ny);

            // Any state 9 or 26 screen that comes up on the way is dismissed with the left soft
            // key until it is gone.
            while (game.state() == 9 || game.state() == 26) {
                game.press(Game.LEFT_SOFT);
            }
        }

        if (dir >= 0) {
            game.turn(KEYS[dir]);
        }
    }

    /**
     * Beside (x, y) on the player's side, facing it.
     */
    private void goBeside(int[] cell) throws Exception {
        for (int d = 0; d < 4; d++) {
            // The chosen neighbour must be reachable; d then faces from there into the cell.
            if (isPassable(cell[0] - DX[d], cell[1] - DY[d]) && firstStep(cell[0] - DX[d], cell[1] - DY[d]) >= 0) {
                goTo(cell[0] - DX[d], cell[1] - DY[d], d);
                return;
            }
        }

        throw new AssertionError("no way beside " + cell[0] + "," + cell[1]);
    }

    @Test
    public void everyMissionCanBeCompletedAndTheLastBringsTheClosingMessage() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("src/gen/data/missions.txt"));
        game = Game.atMainMenu(0);

        for (int mission = 0; mission < 8; mission++) {
            Map<String, int[]> cells = new HashMap<>();
            boolean inMission = false;

            for (String line : lines) {
                String[] t = line.trim().split("\\s+");
                // A header line switches sections, so inMission holds only between "[mission N]"
                // and the next header.
                inMission = line.startsWith("[") ? line.equals("[mission " + mission + "]") : inMission;

                // Triggers are stored under their fourth field, a door whose fourth field is not 0
                // as "lock", and actor kind 3 as "target"; the run below needs triggers named key
                // and exit.
                if (inMission && (t[0].equals("trigger") || t[0].equals("door") && !t[3].equals("0")
                        || t[0].equals("actor") && t[1].equals("3"))) {
                    String name = t[0].equals("actor") ? "target" : t[0].equals("door") ? "lock" : t[3];
                    // Actor lines hold their cell in fields 3 and 4, the others in fields 1 and 2.
                    int at = t[0].equals("actor") ? 3 : 1;
                    cells.put(name, new int[]{Integer.parseInt(t[at]), Integer.parseInt(t[at + 1])});
                }
            }

            game.press(Game.FIRE);

            // A state 24 screen is dismissed first.
            if (game.state() == 24) {
                game.press(Game.LEFT_SOFT);
            }

            // The menu cursor is moved down to the mission's own index.
            while (game.num("menuCursor") != mission) {
                game.press(Game.DOWN);
            }

            game.playMission(-1);
            game.choose(0);
            goTo(cells.get("key")[0], cells.get("key")[1], -1);
            goBeside(cells.get("lock"));
            game.choose(5);
            game.press(Game.FIRE);
            game.choose(0);
            goBeside(cells.get("target"));
            game.press(Game.FIRE);
            goTo(cells.get("exit")[0], cells.get("exit")[1], -1);
            // State 10 must come within the wait after reaching the exit.
            game.waitFor("mission " + mission + " complete", () -> game.state() == 10, 3);
            game.press(Game.LEFT_SOFT, Game.LEFT_SOFT);
            // Each completion unlocks the next mission, up to 8; after mission 0 there are 2.
            assertEquals(Math.min(mission + 2, 8), game.num("unlockedLevels"));
        }

        // All eight at the best rank: its closing message, then the last words, then the menu.
        assertEquals(19, game.state());
        assertEquals(44, game.shownText());
        game.press(Game.LEFT_SOFT);
        assertEquals(48, game.shownText());
        game.press(Game.LEFT_SOFT);
        assertEquals(0, game.num("menuId"));
        game.stop();
    }
}
