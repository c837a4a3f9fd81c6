/*
 * Runs a loaded mission from static tables. The load methods fill them from g.dat and a segment
 * file, update advances one frame (script ops, moves, guard sight, alert, reinforcements, aim),
 * and the draw methods render that same state. The map lives in HitmanCanvas.tileData: width and
 * height bytes, then one byte per cell whose top bit marks it solid and whose low seven bits pick
 * a tile. Order matters: loadSpawns and reserve come before loadSegment, which fills spawn cells
 * and appends actors after the reserved slots.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The mission engine: the map, its people, doors, paths, scripts and triggers, run once a frame by
 * update and drawn by drawBackdrop (play view) and drawMap (map view).
 */
public final class Stage {
    /**
     * Used here only to reach resources in loadSegment, so it must be set before that.
     */
    public static HitmanCanvas canvas;
    // Raw look records, three per look (facing down, right, up).
    public static byte[][] sprites;
    /**
     * Indexed by a cell byte's low seven bits.
     */
    public static Image[] tiles;
    // 0-3 a body lying in directions 0-3, then the map markers.
    public static Image[] bodyImages;
    /**
     * Slot 0 is the player (spawn 0's slot), the next slots up to spawns.length - 1 belong to
     * spawns, and a segment's own actors follow.
     */
    public static Actor[] actors;
    public static Spawn[] spawns;
    // Per door: x, y, closed cell, open cell, key item (0 once it is unlocked).
    public static byte[][] doors;
    /**
     * Each path is a list of directions walked in a loop; an actor whose path is 255 has none.
     */
    public static byte[][] paths;
    public static byte[] scripts;
    // Offset of the running script's next op; 0 while none runs.
    public static int cursor;
    // 0 while the player's keys act, -1 while a script runs.
    public static int selected;
    // The player's looks in a body's colours, or null.
    static Image[] disguise;
    // The actor the player aims at, or -1.
    static int aimed = -1;
    // Per trigger: x, y, script offset.
    private static byte[][] triggers;
    // The looks from g.dat, kept for every group.
    private static byte[][] sharedSprites;
    /**
     * Frames left before scripts resume, set by op 5; actors keep moving meanwhile.
     */
    private static int wait;
    /**
     * Frames in a row with no guard seeing the player; at 100 the alert drops one level.
     */
    private static int calm;
    /**
     * Frames left before the alert may rise again.
     */
    private static int riseWait;
    /**
     * Frames counted while the aim stage in vars[8] climbs.
     */
    private static int steadyTimer;

    /**
     * Bodies come first (0-3), then the markers drawMap picks by index (4-7).
     */
    public static final void loadFrames(DataInputStream in, int n) throws IOException {
        bodyImages = new Image[n];

        for (int i = 0; i < n; i++) {
            bodyImages[i] = HitmanCanvas.readImage(in);
        }
    }

    /**
     * Reads looks first.. after the ones already kept; g.dat's (first 0) stay for every group.
     * Returns the index after the last look read.
     */
    public static final int loadLooks(DataInputStream in, int first) throws IOException {
        int n = in.read();
        // Room for the kept looks and n new ones, three records each; for example first 4 and n 2
        // give 18 records, the new ones at 12 to 17.
        byte[][] records = new byte[3 * (first + n)][];

        if (first > 0) {
            // Needs sharedSprites from an earlier call with first 0.
            System.arraycopy(sharedSprites, 0, records, 0, 3 * first);
        }

        for (int i = 3 * first; i < records.length; i += 3) {
            // Each look's header is read before its three records; nothing from it is kept here.
            HitmanCanvas.readHeader(in);

            for (int k = 0; k < 3; k++) {
                records[i + k] = HitmanCanvas.readRecord(in);
            }
        }

        if (first == 0) {
            sharedSprites = records;
        }

        sprites = records;
        return first + n;
    }

    public static final void loadSpawns(DataInputStream in) throws IOException {
        // A count byte; each spawn's cell and facing are filled later by loadSegment.
        spawns = new Spawn[in.read()];

        for (int i = 0; i < spawns.length; i++) {
            Spawn spawn = new Spawn();
            spawn.kind = in.read();
            spawn.look = in.read();
            spawn.delay = in.read();
            spawns[i] = spawn;
        }
    }

    public static final void loadScripts(DataInputStream in) throws IOException {
        // Offsets count from the start of this array, and offset 0 can never run, since cursor 0
        // means no script.
        scripts = new byte[in.readInt()];
        in.readFully(scripts);
    }

    /**
     * Reads the tile images; the even groups then play the map with the canvas's mapChanges.
     */
    public static final void loadTiles(DataInputStream in, boolean patch) throws IOException {
        HitmanCanvas.readHeader(in);
        // A count byte after the header.
        tiles = new Image[in.read()];

        for (int i = 0; i < tiles.length; i++) {
            byte[] record = HitmanCanvas.readRecord(in);
            tiles[i] = Image.createImage(record, 0, record.length);
        }

        if (patch) {
            // mapChanges holds pairs of tileData index and new byte; a pair 10, 5 writes 5 at
            // tileData[10], where the index already counts the two size bytes.
            for (int i = 0; i < HitmanCanvas.mapChanges.length; i += 2) {
                HitmanCanvas.tileData[HitmanCanvas.mapChanges[i]] = (byte) HitmanCanvas.mapChanges[i + 1];
            }
        }
    }

    /**
     * One idle slot per spawn, so the spawns' actors keep slots 0 to n - 1.
     */
    public static final void reserve(int n) {
        actors = new Actor[n];

        for (int i = 0; i < n; i++) {
            actors[i] = new Actor();
        }
    }

    /**
     * The file holds two segments, each an int length and its bytes; half picks one.
     */
    public static final void loadSegment(String path, int half) throws IOException {
        DataInputStream in = new DataInputStream(canvas.getClass().getResourceAsStream(path));

        if (half == 1) {
            // Skips segment 0 by reading its bytes into a throwaway array.
            in.readFully(new byte[in.readInt()]);
        }

        // The chosen segment's length is not needed, as its fields are read in order.
        in.readInt();

        // One cell and facing per spawn, in the order g.dat listed them.
        for (int i = 0; i < spawns.length; i++) {
            spawns[i].x = in.read();
            spawns[i].y = in.read();
            spawns[i].dir = in.read();
        }

        // The extra actors take slots from actors.length upward, so the slot numbers that script
        // op 6 uses depend on the spawn count.
        Actor[] all = new Actor[actors.length + in.read()];
        System.arraycopy(actors, 0, all, 0, actors.length);

        for (int i = actors.length; i < all.length; i++) {
            Actor a = new Actor();
            a.kind = in.read();
            a.look = in.read();
            a.x = in.read();
            a.y = in.read();
            a.dir = in.read();
            // A byte from 0 to 255, where 255 means no path.
            a.path = in.read();
            // A single byte, so an actor's script must start within the first 255 bytes of
            // scripts.
            a.script = in.read();
            all[i] = a;
        }

        actors = all;
        doors = readRows(in, 5);
        paths = new byte[in.read()][];

        for (int i = 0; i < paths.length; i++) {
            // A length byte, so a path has at most 255 steps.
            paths[i] = new byte[in.read()];
            in.readFully(paths[i]);
        }

        loadScripts(in);
        triggers = readRows(in, 3);
        in.close();

        // A replay of the same group keeps the map, so every door starts closed again.
        for (int i = 0; i < doors.length; i++) {
            setDoor(i, false);
        }

        byte[] vars = Globals.vars;
        // Clears among others the alert level (0), the aim stage (8), the flag that lets a
        // disguise pass (20) and the kill count (36); vars[38], the targets left, is not set here.
        vars[0] = vars[8] = vars[20] = vars[35] = vars[36] = vars[37] = vars[43] = 0;
        // Hits the player can take: update takes one each time a guard's hit timer reaches 10 at
        // full alert, and at 0 he falls.
        vars[1] = 3;
        // No script, wait, alert timing, aim or disguise carries over from the last mission.
        cursor = 0;
        selected = 0;
        wait = calm = riseWait = steadyTimer = 0;
        aimed = -1;
        disguise = null;
    }

    private static final byte[][] readRows(DataInputStream in, int width) throws IOException {
        // A count byte, then rows of exactly width bytes each.
        byte[][] rows = new byte[in.read()][width];

        for (int i = 0; i < rows.length; i++) {
            in.readFully(rows[i]);
        }

        return rows;
    }

    /**
     * Puts a spawn's actor on the map in slot, -1 meaning the spawn's own slot.
     */
    public static final void placeActor(int slot, Spawn spawn) {
        if (slot < 0) {
            // Starts at -1 and pre-increments, so the search begins at slot 0; the spawn must be
            // in spawns, or the index runs past the end and throws.
            while (spawns[++slot] != spawn) {
            }
        }

        // Replaces whatever held the slot, a body included; path and script are not set here.
        Actor a = new Actor();
        a.kind = spawn.kind;
        a.look = spawn.look;
        a.x = spawn.x;
        a.y = spawn.y;
        a.dir = spawn.dir;
        actors[slot] = a;
    }

    private static final int mapWidth() {
        // Masked, so sizes up to 255 read as positive.
        return HitmanCanvas.tileData[0] & 0xFF;
    }

    private static final int mapHeight() {
        return HitmanCanvas.tileData[1] & 0xFF;
    }

    // Where cell (x, y) is in tileData, past the width and height bytes.
    private static final int cellIndex(int x, int y) {
        // For example width 20 puts (3, 2) at 2 + 40 + 3 = 45.
        return 2 + y * mapWidth() + x;
    }

    private static final boolean isSolid(int x, int y) {
        // Off-map cells count as solid, so walks, sight and aim all stop at the edge.
        return x < 0 || y < 0 || x >= mapWidth() || y >= mapHeight()
                || (HitmanCanvas.tileData[cellIndex(x, y)] & 0x80) != 0;
    }

    static final Actor standingAt(int x, int y) {
        // Slot 0 is included, so the player is found too; slots with kind 0 are skipped.
        for (int i = actors.length; --i >= 0; ) {
            Actor a = actors[i];

            if (a.kind != 0 && !a.fallen && a.x == x && a.y == y) {
                return a;
            }
        }

        return null;
    }

    static final Actor bodyAt(int x, int y) {
        // Stops above slot 0, so the player's own body never counts.
        for (int i = actors.length; --i > 0; ) {
            Actor a = actors[i];

            if (a.fallen && a.x == x && a.y == y) {
                return a;
            }
        }

        return null;
    }

    static final boolean isFree(int x, int y) {
        return !isSolid(x, y) && standingAt(x, y) == null;
    }

    static final int doorAt(int x, int y) {
        for (int i = doors.length; --i >= 0; ) {
            // Returns the highest matching door, or -1 when none is on that cell.
            if (doors[i][0] == x && doors[i][1] == y) {
                return i;
            }
        }

        return -1;
    }

    static final void setDoor(int door, boolean open) {
        byte[] d = doors[door];
        // The cell byte carries the solid bit, so this write is what blocks or frees the doorway.
        HitmanCanvas.tileData[cellIndex(d[0], d[1])] = d[open ? 3 : 2];
    }

    static final void toggleDoor(int door) {
        byte[] d = doors[door];
        // Opens only when the cell holds exactly the closed byte; any other value, the open one
        // included, closes it.
        setDoor(door, HitmanCanvas.tileData[cellIndex(d[0], d[1])] == d[2]);
    }

    /**
     * Starts a script unless one runs already; offset 0 is no script.
     */
    private static final void startScript(int offset) {
        // A request while a script runs is dropped, not queued; two triggers on one cell start
        // only the first.
        if (cursor == 0) {
            cursor = offset;
        }
    }

    /**
     * The NPC stays as a body: a target counts off vars[38], anyone else is a kill. Then its own
     * script runs.
     */
    static final void fall(Actor a) {
        a.fallen = true;
        // step 0 ends any walk of several cells and busy 0 ends the move under way.
        a.step = 0;
        a.busy = 0;

        if (a.kind == 3) {
            // Kind 3 is a target.
            Globals.vars[38]--;
        } else {
            Globals.vars[36]++;
        }

        // A script offset of 0 starts nothing.
        startScript(a.script);
    }

    /**
     * Aims at the nearest standing NPC in line of fire, or with after set at the next one beyond
     * that actor (by distance, then slot), wrapping round. Nobody in line lowers the weapon.
     */
    static final void aim(int after) {
        Actor p = actors[0];
        // One candidate per direction, keyed by distance then slot; 0 is none.
        int[] keys = new int[4];
        int afterKey = 0;

        for (int d = 0; d < 4; d++) {
            int x = p.x;
            int y = p.y;

            // The condition moves x and y before each test, so r counts cells from 1 up to
            // vars[10], stopping at the first solid cell.
            for (int r = 1; r <= Globals.vars[10] && !isSolid(x += Actor.DX[d], y += Actor.DY[d]); r++) {
                Actor a = standingAt(x, y);

                if (a != null) {
                    int slot = indexOf(a);
                    // Distance in the high bits, slot in the low 8; a guard in slot 12 three cells
                    // away keys to 3 * 256 + 12 = 780.
                    keys[d] = (r << 8) + slot;

                    // Found only while the after actor is still first in line in some direction.
                    if (slot == after) {
                        afterKey = keys[d];
                    }

                    break;
                }
            }
        }

        // The smallest key above afterKey is the next farther NPC, or one at the same distance in
        // a higher slot; keys 780 and 1025 with after on 780 give 1025.
        int best = nearestAbove(keys, afterKey);

        if (best == 0) {
            // Nothing beyond: wrap round to the nearest. after 0 is the player, who is never in
            // line, so it also gives the nearest.
            best = nearestAbove(keys, 0);
        }

        if (best == 0) {
            aimed = -1;
            Globals.vars[8] = 0;
            return;
        }

        // The low 8 bits give back the slot.
        aimed = best & 0xFF;
        Actor a = actors[aimed];
        // Faces 1 for a larger x, 3 for a smaller x, 0 for a larger y, else 2; an in-line target
        // shares a row or a column, so only one test decides.
        p.dir = a.x > p.x ? 1 : a.x < p.x ? 3 : a.y > p.y ? 0 : 2;
        // The aim stage restarts at 1; update then raises it one step every 3 frames up to 5.
        Globals.vars[8] = 1;
        steadyTimer = 0;
    }

    private static final int nearestAbove(int[] keys, int min) {
        int best = 0;

        for (int d = 0; d < 4; d++) {
            // A real key is at least 256, since r starts at 1, so 0 safely means none.
            if (keys[d] > min && (best == 0 || keys[d] < best)) {
                best = keys[d];
            }
        }

        return best;
    }

    private static final int indexOf(Actor a) {
        int i = actors.length;

        // a must be in actors, or the index runs below 0 and throws.
        while (actors[--i] != a) {
        }

        return i;
    }

    /**
     * A shot alerts the standing guards within radius cells as if they saw the player.
     */
    static final void makeNoise(int radius) {
        Actor p = actors[0];

        // Skips slot 0. The area is a square, so with radius 3 a guard 3 across and 2 up hears;
        // one guard is enough and spotted runs at most once.
        for (int i = actors.length; --i > 0; ) {
            Actor a = actors[i];

            if (isGuard(a) && Math.abs(a.x - p.x) <= radius && Math.abs(a.y - p.y) <= radius) {
                spotted();
                return;
            }
        }
    }

    /**
     * The player's looks take the palette of look, on copies, so the looks' own records stay.
     */
    static final void wear(int look) {
        byte[][] records = new byte[3][];

        for (int k = 0; k < 3; k++) {
            // Copies the player's own records, look 0 at sprites 0 to 2.
            records[k] = new byte[sprites[k].length];
            System.arraycopy(sprites[k], 0, records[k], 0, records[k].length);
            // The worn look's record for the same facing supplies the chunk; all else in the copy
            // stays the player's.
            HitmanCanvas.embedChunk(records[k], HitmanCanvas.extractChunk(sprites[3 * look + k], 8));
        }

        disguise = lookImages(records, 0);
    }

    private static final boolean isGuard(Actor a) {
        // Kinds 9 and 28, standing only.
        return (a.kind == 9 || a.kind == 28) && !a.fallen;
    }

    /**
     * A guard sees along its facing, 5 cells or 2 while the player sneaks, up to a solid cell. A
     * disguised player passes while all is calm.
     */
    private static final boolean sees(Actor guard) {
        Actor p = actors[0];

        // Sight fails while the player is down, or while vars[20] is set and the alert is still 0;
        // once the alert rises a disguise no longer helps.
        if (p.fallen || Globals.vars[20] != 0 && Globals.vars[0] == 0) {
            return false;
        }

        int x = guard.x;
        int y = guard.y;

        // r drops before each step, so a sneaking player is checked 2 cells out and a walking one
        // 5; a guard at (4, 4) facing right checks (5, 4) to (9, 4) unless a solid cell comes
        // first. Other actors do not block the view.
        for (int r = p.sneaking ? 2 : 5; --r >= 0 && !isSolid(x += Actor.DX[guard.dir], y += Actor.DY[guard.dir]); ) {
            if (x == p.x && y == p.y) {
                return true;
            }
        }

        return false;
    }

    /**
     * The alert rises one step, then waits 20 frames before it can rise again.
     */
    private static final void spotted() {
        // Any sighting resets calm, even when the level cannot rise.
        calm = 0;

        // The level tops out at 2.
        if (riseWait == 0 && Globals.vars[0] < 2) {
            Globals.vars[0]++;
            riseWait = 20;
            // Command 253 tells the canvas, the same one sent when the alert drops.
            HitmanCanvas.handleCommand(253);
        }
    }

    /**
     * One frame of the mission: the running script, everyone's moves, the guards and the alert.
     */
    public static final void update() {
        byte[] vars = Globals.vars;

        // Frames are built lazily on the first frame after the looks load.
        if (Actor.frames == null) {
            buildFrames();
        }

        // A wait pauses scripts only; everyone below still moves.
        if (wait > 0) {
            wait--;
        } else {
            runScript();
        }

        Actor p = actors[0];
        boolean seen = false;

        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];

            if (a.kind == 0 || a.fallen) {
                continue;
            }

            // busy counts the move's frames down; moveTime is cleared before arrive because arrive
            // may start the next cell's move.
            if (a.busy > 0 && --a.busy == 0 && a.moveTime > 0) {
                a.moveTime = 0;
                arrive(a, i);
            }

            // The player is not steered here; only his arrivals are handled above.
            if (i == 0) {
                continue;
            }

            boolean guard = isGuard(a);

            if (guard && sees(a)) {
                seen = true;

                // At full alert each guard that sees him hits every 10th frame; two guards seeing
                // him together take the 3 hits within 20 frames.
                if (vars[0] == 2 && ++a.hitTimer >= 10) {
                    a.hitTimer = 0;

                    if (--vars[1] <= 0) {
                        p.fallen = true;
                        HitmanCanvas.handleCommand(255);
                        // Skips the rest of the frame, selected included.
                        return;
                    }
                }
            }

            if (a.busy == 0) {
                // At full alert guards chase instead of patrolling; their pathPos stays where it
                // was.
                if (guard && vars[0] == 2) {
                    chase(a);
                } else if (a.path != 255) {
                    byte[] path = paths[a.path];
                    int d = path[a.pathPos];

                    if (walk(a, d)) {
                        // Advances only when a step starts, so a blocked step is retried; a turn
                        // costs a frame.
                        a.pathPos = (a.pathPos + 1) % path.length;
                    }
                }
            }
        }

        // For example alert 2 drops to 0 after 200 frames in which no guard sees him.
        if (seen) {
            spotted();
        } else if (vars[0] > 0 && ++calm >= 100) {
            calm = 0;
            vars[0]--;
            HitmanCanvas.handleCommand(253);
        }

        // Counts down every frame, so a new rise needs 20 frames.
        if (riseWait > 0) {
            riseWait--;
        }

        if (vars[0] == 2) {
            // Starts at 1, since spawn 0 is the player. Timers run only at full alert and stop at
            // delay, so each spawn places its guard once.
            for (int i = 1; i < spawns.length; i++) {
                Spawn spawn = spawns[i];

                if (spawn.timer < spawn.delay && ++spawn.timer == spawn.delay) {
                    placeActor(-1, spawn);
                }
            }
        }

        // Climbs from 1 to 5, one step every 3 frames; from 1 it reaches 5 after 12 frames.
        if (vars[8] > 0 && vars[8] < 5 && ++steadyTimer >= 3) {
            steadyTimer = 0;
            vars[8]++;
        }

        // -1 while a script runs, so the player's keys wait for it.
        selected = cursor == 0 ? 0 : -1;
    }

    /**
     * Turns toward d, or once facing it starts a step. True when the step started.
     */
    private static final boolean walk(Actor a, int d) {
        if (a.dir != d) {
            a.dir = d;
            a.turn();
            return false;
        }

        a.step = 1;
        a.move(d);
        // True only when move left the actor busy, that is when a step really began.
        return a.busy > 0;
    }

    /**
     * Steps along the longer way to the player, or the other way when that cell is taken.
     */
    private static final void chase(Actor a) {
        Actor p = actors[0];
        int dx = p.x - a.x;
        int dy = p.y - a.y;
        // dx 0 counts as 3, and dy 0 as 2.
        int across = dx > 0 ? 1 : 3;
        int along = dy > 0 ? 0 : 2;
        // Ties favour the row; a guard at (2, 2) with the player at (5, 3) picks 1, across.
        int d = Math.abs(dx) >= Math.abs(dy) ? across : along;
        int other = d == across ? along : across;

        // Next to the player it only turns to face him.
        if (Math.abs(dx) + Math.abs(dy) <= 1) {
            if (a.dir != d) {
                walk(a, d);
            }
        } else if (isFree(a.x + Actor.DX[d], a.y + Actor.DY[d]) || (d == across ? dy : dx) == 0) {
            walk(a, d);
        } else {
            walk(a, other);
        }
    }

    /**
     * The end of a one-cell move: the player sets off triggers, and a walk with cells left goes
     * on.
     */
    private static final void arrive(Actor a, int slot) {
        if (slot == 0) {
            for (int i = 0; i < triggers.length; i++) {
                if (triggers[i][0] == a.x && triggers[i][1] == a.y) {
                    // The byte is masked, so offsets up to 255 work; only the first match starts,
                    // as startScript drops the rest.
                    startScript(triggers[i][2] & 0xFF);
                }
            }
        }

        // step counts the cells left on the walk; walk sets 1, so a plain step ends here.
        if (--a.step > 0) {
            a.move(a.dir);
        }
    }

    /**
     * Runs ops until the script ends or waits.
     */
    private static final void runScript() {
        byte[] vars = Globals.vars;

        // Runs as many ops as it can within one frame; op 5 with 0 does not stop it.
        while (cursor > 0 && wait == 0) {
            // Signed; any op outside 1 to 7, 0 included, ends the script.
            int op = scripts[cursor++];

            switch (op) {
                case 1:
                    HitmanCanvas.handleCommand(scripts[cursor++] & 0xFF);
                    break;

                case 2:
                    // Operands: variable index, then value.
                    vars[scripts[cursor]] = scripts[cursor + 1];
                    cursor += 2;
                    break;

                case 3:
                    vars[scripts[cursor]] += scripts[cursor + 1];
                    cursor += 2;
                    break;

                case 4:
                    // Operands: variable, threshold, signed jump from the end of the op. For op 4
                    // at offset 20 with 10, 2, 5, cursor becomes 24, and 29 if vars[10] is at
                    // least 2; a negative jump loops back.
                    cursor += 3;

                    if (vars[scripts[cursor - 3]] >= scripts[cursor - 2]) {
                        cursor += scripts[cursor - 1];
                    }

                    break;

                case 5:
                    // Wait frames from 0 to 255.
                    wait = scripts[cursor++] & 0xFF;
                    break;

                case 6: {
                    // Operands: actor slot, then path, which it starts from its first step.
                    Actor a = actors[scripts[cursor]];
                    a.path = scripts[cursor + 1];
                    a.pathPos = 0;
                    cursor += 2;
                    break;
                }

                case 7:
                    toggleDoor(scripts[cursor++]);
                    break;

                default:
                    cursor = 0;
            }
        }
    }

    private static final void buildFrames() {
        // One image set per look, indexed by a.look and then by facing.
        Image[][] built = new Image[sprites.length / 3][];

        for (int look = 0; look < built.length; look++) {
            built[look] = lookImages(sprites, 3 * look);
        }

        Actor.frames = built;
    }

    /**
     * A look's images facing down, right and up from records first.. first + 2; facing left is
     * the right-facing record mirrored.
     */
    private static final Image[] lookImages(byte[][] records, int first) {
        Image[] images = new Image[4];

        for (int k = 0; k < 3; k++) {
            byte[] record = records[first + k];
            images[k] = Image.createImage(record, 0, record.length);
        }

        images[3] = HitmanCanvas.mirrorImage(records[first + 1]);
        return images;
    }

    // Where an actor is drawn, sliding from its last cell while it moves.
    private static final int pixelX(Actor a) {
        // Cells are 16 pixels; moving with DX 1, moveTime 8 and busy 6 gives x * 16 - 12, closing
        // on the new cell as busy falls.
        return (a.x << 4) - (a.moveTime > 0 ? Actor.DX[a.dir] * (a.busy << 4) / a.moveTime : 0);
    }

    private static final int pixelY(Actor a) {
        return (a.y << 4) - (a.moveTime > 0 ? Actor.DY[a.dir] * (a.busy << 4) / a.moveTime : 0);
    }

    /**
     * The play view, centred on the player, or on the aimed NPC while aiming. The HUD is the
     * canvas's.
     */
    public static final void drawBackdrop(Graphics g) {
        if (Actor.frames == null) {
            buildFrames();
        }

        // Centres on the target only while both the aim stage and aimed are above 0.
        Actor centre = Globals.vars[8] > 0 && aimed > 0 ? actors[aimed] : actors[0];
        // 80 + 8 = 88 and 102 + 8 = 110 put the middle of the 16-pixel cell in the middle of a 176
        // by 220 screen.
        int ox = 80 - pixelX(centre);
        int oy = 102 - pixelY(centre);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);

        // Every cell is drawn, off-screen ones included.
        for (int y = 0; y < mapHeight(); y++) {
            for (int x = 0; x < mapWidth(); x++) {
                g.drawImage(tiles[HitmanCanvas.tileData[cellIndex(x, y)] & 0x7F], ox + (x << 4), oy + (y << 4), Graphics.TOP | Graphics.LEFT);
            }
        }

        // Bodies first, so the standing are drawn over them.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = actors.length; --i >= 0; ) {
                Actor a = actors[i];

                // Pass 0 draws only bodies, pass 1 only the standing.
                if (a.kind == 0 || a.fallen != (pass == 0)) {
                    continue;
                }

                Image image;

                if (a.fallen) {
                    // A body picks its image by facing, 0 to 3.
                    image = bodyImages[a.dir];
                } else if (i == 0 && disguise != null) {
                    image = disguise[a.dir];
                } else {
                    image = Actor.frames[a.look][a.dir];
                }

                g.drawImage(image, ox + pixelX(a), oy + pixelY(a), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The map view: the whole map scaled to the screen, with a marker for everyone standing (you,
     * targets, guards, others).
     */
    public static final void drawMap(Graphics g) {
        int w = mapWidth();
        int h = mapHeight();
        // The largest whole cell side that fits 176 by 198; a 30 by 20 map gets min(5, 9) = 5.
        int size = Math.min(176 / w, 198 / h);
        // The shift binds after the subtraction, so (176 - 150) / 2 = 13 for that map, and oy is
        // (198 - 100) / 2 = 49.
        int ox = 176 - w * size >> 1;
        int oy = 198 - h * size >> 1;
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                g.setColor(isSolid(x, y) ? 0x707070 : 0x203020);
                g.fillRect(ox + x * size, oy + y * size, size, size);
            }
        }

        for (int i = actors.length; --i >= 0; ) {
            Actor a = actors[i];

            if (a.kind != 0 && !a.fallen) {
                int marker = i == 0 ? 4 : a.kind == 3 ? 5 : isGuard(a) ? 6 : 7;
                // Placed one pixel up and left of the cell's centre.
                g.drawImage(bodyImages[marker], ox + a.x * size + (size >> 1) - 1, oy + a.y * size + (size >> 1) - 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
