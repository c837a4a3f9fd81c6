/**
 * Where and what an actor of the spawn table comes in as. Kind, look and delay come from g.dat,
 * the cell and facing from each mission segment.
 */
public final class Spawn {
    public int kind;
    public int look;
    /**
     * Alarm frames before placement; with 0 the spawn is never placed, since its timer must first
     * be below delay.
     */
    public int delay;
    public int x;
    public int y;
    public int dir;
    // Frames counted during the alarm; the spawn's guard comes in when it reaches delay.
    public int timer;
}
