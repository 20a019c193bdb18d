/**
 * One node: a ball in the world. The nodes that share an id, joined by links, are one organism.
 * Positions and velocities are in world units (256 to a pixel), radii in size units (4 to a
 * pixel). The flag bits are listed where World.step reads them.
 */
public class Creature {
    // The most a node moves in a step, the share of its speed (in 256ths) it loses each step,
    // and the feet's timing against the links' beat, in 32nds of a turn.
    public static int speed = 10 << 5;
    /**
     * Each step a node keeps 244/256 of its speed; for example, 320 loses 15.
     */
    public static int friction = 12;
    /**
     * Shifted left 11 in World.step, so one unit of bias is 2048/65536, a 32nd of a turn.
     */
    public static byte bias = 0;

    public int x;
    public int y;
    public int vx;
    public int vy;
    /**
     * A byte, so a radius can be at most 127 size units.
     */
    public byte radius;
    public byte full;
    public char colour;
    public int colourIndex;
    public int flags;
    public byte phase;
    public int id;
    public int type;

    public Creature(int x, int y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }

    public boolean isDraggable() {
        return (flags & 0x10000000) != 0;
    }

    /**
     * Clears only the velocity. Frozen nodes call this every step, so any pull from links is
     * thrown away.
     */
    public void resetState() {
        vx = 0;
        vy = 0;
    }

    // A node smaller than full grows back to it, one step of radius now and then.
    public void resize(byte radius, byte full) {
        this.radius = radius;
        this.full = full;
    }
}
