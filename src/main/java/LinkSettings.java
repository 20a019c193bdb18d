/**
 * One link: a spring between two nodes. Flags: 0x2000000 selected, 0x40000000 oscillating.
 */
public class LinkSettings {
    // How links are drawn: style 1 solid, 2 dotted, 3 a circle at the middle, 5 a point at the
    // middle, 0 not at all; bleached halfway to white; width 1 rim to rim, 0 centre to centre.
    public static int style = 1;
    public static boolean bleached = false;
    public static int width = 1;

    public Creature a;
    public Creature b;
    // Rest length in size units, and stiffness: the pull is (length - rest) * e / 1024.
    public int size;
    public int e;
    public int colour;
    public int flags;
    // An oscillating link's rest length swings by amp / 256 of size, at the beat plus phase.
    public byte phase;
    /**
     * 64 swings the rest length by a quarter; for example, size 50 gives 3200 ± 800 world units.
     */
    public char amp = 64;

    public LinkSettings(Creature a, Creature b, int size, int e, int colour, int flags) {
        this.a = a;
        this.b = b;
        this.size = size;
        this.e = e;
        this.colour = colour;
        this.flags = flags;
    }
}
