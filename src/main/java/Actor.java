/*
 * Holds one person's cell, facing and movement timers, and turns the player's commands into calls
 * on Stage. move and turn only set timers; an actor is ready for its next action once busy has
 * counted down to 0. command reads and changes the shared Globals.vars array and Stage's door,
 * aiming and disguise state.
 */
import javax.microedition.lcdui.Image;

/**
 * One person on the map. Slot 0 is the player; kind 0 marks an idle slot that is not on the map.
 */
public final class Actor {
    // Cell steps for directions 0 down, 1 right, 2 up, 3 left.
    static final int[] DX = {0, 1, 0, -1};
    static final int[] DY = {1, 0, -1, 0};

    // [look][dir], built from Stage.sprites when missing.
    public static Image[][] frames;

    public int kind;
    public int look;
    public int x;
    public int y;
    public int dir;
    // Cells left to walk.
    public int step;
    // Frames left of the current move or turn; 0 means ready.
    public int busy;
    // Frames the current move takes in all, so drawing can slide between cells; 0 while turning.
    int moveTime;
    /**
     * 255 means no path.
     */
    int path = 255;
    int pathPos;
    int script;
    boolean fallen;
    boolean sneaking;
    int hitTimer;

    /**
     * Starts one cell toward d, or stops walking when that cell is taken. The actor owns the new
     * cell at once, so nobody else can step into it while it slides there.
     */
    public final void move(int d) {
        int nx = x + DX[d];
        int ny = y + DY[d];

        // On a blocked cell, the rest of the walk is dropped.
        if (!Stage.isFree(nx, ny)) {
            step = 0;
            return;
        }

        x = nx;
        y = ny;
        // Sneaking doubles a move's frames, from 2 to 4.
        moveTime = sneaking ? 4 : 2;
        busy = moveTime;
    }

    /**
     * Shows the new facing, which costs one frame.
     */
    public final void turn() {
        moveTime = 0;
        busy = 1;
    }

    /**
     * The player's commands, sent by the canvas from its key handling and from handleCommand.
     */
    public final void command(int c) {
        byte[] vars = Globals.vars;
        int ax = x + DX[dir];
        int ay = y + DY[dir];

        switch (c) {
            case 1: {
                // A door ahead opens or closes only when its fifth value is 0 and nobody stands in
                // it; with no door, a person ahead is knocked down.
                int door = Stage.doorAt(ax, ay);

                if (door >= 0) {
                    if (Stage.doors[door][4] == 0 && Stage.standingAt(ax, ay) == null) {
                        Stage.toggleDoor(door);
                    }
                } else {
                    Actor other = Stage.standingAt(ax, ay);

                    if (other != null) {
                        Stage.fall(other);
                    }
                }

                break;
            }

            case 2:
                step = 0;
                break;

            case 3:
                if (vars[27] == 1) {
                    int door = Stage.doorAt(ax, ay);

                    // The door is opened for good: its fifth value is zeroed once it matches
                    // vars[11].
                    if (door >= 0 && Stage.doors[door][4] == vars[11]) {
                        Stage.doors[door][4] = 0;
                        Stage.setDoor(door, true);
                    }
                } else {
                    Stage.aim(-1);
                }

                break;

            case 4:
            case 9:
                // Commands 4 and 9 share the counting, noise and re-aiming; only 4 fells anyone,
                // and only when the aimed slot is above 0, which never includes the player.
                if (c == 4 && Stage.aimed > 0) {
                    Stage.fall(Stage.actors[Stage.aimed]);
                    vars[43]++;
                }

                vars[35]++;
                vars[12]--;
                Stage.makeNoise(vars[14]);
                vars[8] = 0;

                if (vars[12] > 0) {
                    Stage.aim(-1);
                }

                break;

            case 10:
                vars[8] = 0;
                break;

            case 11:
                Stage.aim(Stage.aimed);
                break;

            case 12:
                sneaking = !sneaking;
                break;

            case 15:
                if (vars[9] == 4) {
                    vars[20] = 0;
                    Stage.disguise = null;
                }

                break;

            case 23: {
                Actor body = Stage.bodyAt(ax, ay);

                if (body != null) {
                    Stage.wear(body.look);
                    // Stored as look + 1, so 0 can mean no look worn.
                    vars[20] = (byte) (body.look + 1);
                }

                break;
            }
        }
    }
}
