import java.util.Arrays;

/**
 * The nodes, their links and the organisms they make, and the step that moves them. Node flags:
 * the low byte counts a dying node down; 0x10000 active feet, 0x40000 frozen, 0x80000 selected,
 * 0x100000 dying, 0x200000 deadly, 0x400000 egg, 0x800000 immortal, 0x1000000 immune, 0x2000000
 * hollow, 0x4000000 round, 0x8000000 fear, 0x10000000 drag, 0x20000000 chase, 0x40000000 eye.
 */
public class World {
    // Most nodes and most eggs, eggs now, the radius at which an egg hatches and that of the nodes
    // of creatures that Add and Restart build.
    public static int nValue = 1000;
    /**
     * Eggs are also held under the organism limit in step.
     */
    public static int eggValue = 1000;
    public static int eggCount;
    /**
     * An egg starts at radius 2 and grows 1 with chance 1/32 a step, so it hatches after about 46
     * * 32 = 1472 steps.
     */
    public static int eggSize = 48;
    /**
     * Head and body sizes in TYPES are quarters of this; for example, 4 quarters of 20 is 20 size
     * units, or 5 px.
     */
    public static int size = 20;
    // The beat's speed in 65536ths of a turn a step, the pull of chase and fear, of like (toward
    // the nearest node of the same colour in another organism) and of gravity, and how far down
    // the floor lies in thousandths of the world's height.
    public static int excite = 5 << 6;
    /**
     * A beat of 320/65536 of a turn lasts about 205 steps. Chase and fear pull 192 >> 4 = 12 a
     * step.
     */
    public static int follow = 192;
    /**
     * like >> 12 is 4 a step.
     */
    public static int like = 64 << 8;
    /**
     * (10 + 0..7) >> 3 is 1 six times in eight and 2 otherwise, 1.25 on average.
     */
    public static int gravity = 10;
    /**
     * 1000 puts the floor at the bottom; smaller values raise it.
     */
    public static int verticalValue = 1000;

    public int nCount;
    /**
     * Only the first nCount entries are nodes, in drawing order. The array doubles when full.
     */
    public Creature[] creatures = new Creature[256];
    public Links links = new Links();
    public IdTable idTable = new IdTable();
    // The world's size in world units, and the beat's angle.
    public int width;
    public int height;
    /**
     * An overflow does no harm: 2^31 is a whole number of turns, and the feet test reads only bit
     * 15.
     */
    public int angle;

    public World(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // The node whose circle holds the point: the last drawn, so the one on top.
    public Creature creatureAt(int x, int y) {
        for (int idx = nCount - 1; idx >= 0; idx--) {
            Creature c = creatures[idx];
            long dx = x - c.x;
            long dy = y - c.y;
            long r = c.radius << 6;
            // Squares are taken in long, as world distances squared overflow int.
            if (dx * dx + dy * dy <= r * r) {
                return c;
            }
        }
        return null;
    }

    // The selected nodes, copied out so that the caller may change the world meanwhile.
    private Creature[] selected() {
        Creature[] found = new Creature[nCount];
        int n = 0;
        for (int idx = 0; idx < nCount; idx++) {
            if ((creatures[idx].flags & 0x80000) != 0) {
                found[n++] = creatures[idx];
            }
        }
        return Arrays.copyOf(found, n);
    }

    public Creature pickCreature() {
        Creature[] found = selected();
        // The first selected node in drawing order.
        return found.length > 0 ? found[0] : null;
    }

    // Adds a node whose fields are set, as the last drawn.
    public void add(Creature c) {
        if (nCount == creatures.length) {
            creatures = Arrays.copyOf(creatures, nCount * 2);
        }
        creatures[nCount++] = c;
        // eggCount is kept in step by add and removeFromWorld.
        if ((c.flags & 0x400000) != 0) {
            eggCount++;
        }
    }

    // One node as an organism of its own.
    public void addCreature(int x, int y, char colour, byte radius, int colourIndex, int flags) {
        Creature c = new Creature(x, y, 0);
        c.colour = colour;
        c.resize(radius, radius);
        c.colourIndex = colourIndex;
        c.flags = flags;
        c.id = idTable.add();
        add(c);
    }

    // Takes the node and its links out. Its slot is not cleared, so a drawing that races this
    // sees no nulls.
    public void removeFromWorld(Creature c) {
        for (int idx = 0; idx < nCount; idx++) {
            if (creatures[idx] == c) {
                links.removeCreature(c);
                // Shifts later nodes down, keeping drawing order; nCount drops first to give the
                // length.
                System.arraycopy(creatures, idx + 1, creatures, idx, --nCount - idx);
                if ((c.flags & 0x400000) != 0) {
                    eggCount--;
                }
                // The organism leaves idTable only at the next recount.
                idTable.markDirty(c.id);
                return;
            }
        }
    }

    public void deleteSelected() {
        // Iterates a copy, because each removal shifts the array.
        for (Creature c : selected()) {
            removeFromWorld(c);
        }
    }

    public void deselectNodes() {
        setFlags(0xfff7ffff, 0);
    }

    public void moveSelected(int dx, int dy) {
        for (Creature c : selected()) {
            c.x += dx;
            c.y += dy;
        }
    }

    public void setFlags(int mask, int bits) {
        for (Creature c : selected()) {
            c.flags = c.flags & mask | bits;
        }
    }

    public void setColour(int colour) {
        for (Creature c : selected()) {
            c.colour = (char) colour;
        }
    }

    public void setSize(byte size) {
        for (Creature c : selected()) {
            c.resize(size, size);
        }
    }

    public void setPhase(byte phase) {
        for (Creature c : selected()) {
            c.phase = phase;
        }
    }

    // The distance between the two in size units: the rest length of a link between them.
    public int linkCost(Creature a, Creature b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        // Distance over 64, rounded down; for example, 3200 world units gives 50.
        return (int) (Math.sqrt(dx * dx + dy * dy) / 64);
    }

    // Removes the newest nodes while there are more than nValue.
    public void applyN() {
        // The newest are at the end, so they go first.
        while (nCount > nValue) {
            removeFromWorld(creatures[nCount - 1]);
        }
    }

    // Removes the newest eggs while there are more than eggValue.
    public void applyEggs() {
        // Goes backward so that each removal's shift skips nothing, and stops once eggCount is
        // within eggValue.
        for (int idx = nCount - 1; idx >= 0 && eggCount > eggValue; idx--) {
            if ((creatures[idx].flags & 0x400000) != 0) {
                removeFromWorld(creatures[idx]);
            }
        }
    }

    public void setSizeLimit(byte size) {
        World.size = size;
    }

    public void setEggSizeLimit(byte size) {
        eggSize = size;
    }

    // Hatches the eggs that have grown to eggSize into copies of their organisms. An egg whose
    // organism has no other node left goes without hatching.
    public synchronized void refreshBirth() {
        // Goes backward because removal shifts later nodes down. Copies are added past idx and are
        // not revisited.
        for (int idx = nCount - 1; idx >= 0; idx--) {
            Creature egg = creatures[idx];
            if ((egg.flags & 0x400000) != 0 && egg.radius >= eggSize) {
                // The copy is placed by the egg's position, and the egg itself is left out of it.
                idTable.copy(egg.id, this, egg);
                removeFromWorld(egg);
            }
        }
    }

    // Accelerates c by force along (dx, dy), a vector whose squared length is dd.
    private static void pull(Creature c, long dx, long dy, long dd, int force) {
        // The +1 stops a zero distance from dividing by zero. For example, (300, 400) with force
        // 10 gives d 501, vx += 5 and vy += 7.
        long d = (long) Math.sqrt(dd) + 1;
        c.vx += dx * force / d;
        c.vy += dy * force / d;
    }

    // A deadly node infects one it touches, as the infect tool does, unless that one is immune or
    // already dying.
    private void infect(Creature from, Creature to) {
        // 0x1100000 is immune or dying.
        if ((from.flags & 0x200000) != 0 && (to.flags & 0x1100000) == 0) {
            // Keeps the high flags, sets a count of 192 to 255 steps, and adds the dying and
            // deadly bits, so the victim spreads it on.
            to.flags = to.flags & -256 | (255 - Shoals.random.nextInt(64)) + 0x300000;
            idTable.markDirty(to.id);
        }
    }

    // Every node of the organism but its eggs is at full size and none is dying.
    private boolean grown(int id) {
        for (int idx = 0; idx < nCount; idx++) {
            Creature c = creatures[idx];
            // The organism's eggs do not count against it.
            if (c.id == id && (c.flags & 0x400000) == 0
                && (c.radius < c.full || (c.flags & 0x100000) != 0)) {
                return false;
            }
        }
        return true;
    }

    public synchronized void step() {
        angle += excite;

        // Links pull their ends toward the rest length, which an oscillating link swings with the
        // beat. The link tool's stand-in is not in the world, so only the real node moves.
        for (int idx = 0; idx < links.count; idx++) {
            LinkSettings link = links.links[idx];
            long dx = link.b.x - link.a.x;
            long dy = link.b.y - link.a.y;
            long dd = dx * dx + dy * dy;
            // size << 6 turns size units into world units.
            double rest = link.size << 6;
            if (Shoals.activeLinks && (link.flags & 0x40000000) != 0) {
                // The swing is amp/256 of the rest length. The angle in 65536ths becomes radians
                // through pi/32768.
                rest += rest * link.amp / 256
                    * Math.sin((angle + (link.phase << 8)) * Math.PI / 32768);
            }
            // Positive when stretched, which pulls a toward b. For example, 256 too long with e
            // 160 gives 40.
            int force = (int) ((Math.sqrt(dd) - rest) * link.e / 1024);
            pull(link.a, dx, dy, dd, force);
            // Equal and opposite, so a link never moves its pair as a whole.
            pull(link.b, dx, dy, dd, -force);
        }

        // Worked in long so that height * verticalValue cannot overflow an int.
        int floor = (int) ((long) height * verticalValue / 1000);
        for (int idx = 0; idx < nCount; idx++) {
            Creature c = creatures[idx];
            // Frozen nodes skip gravity, walls and moving, and lose what links gave them, so they
            // stay put.
            if ((c.flags & 0x40000) != 0) {
                c.resetState();
                continue;
            }
            // Gravity is an eighth of its slider's value, so that swimmers still swim; rounded at
            // random, so that every value of the slider counts.
            c.vy += gravity + Shoals.random.nextInt(8) >> 3;

            // The nearest node of another organism in sight, and the nearest of its colour. Only
            // an eye sees the whole world; others see 40 px.
            long sight = (c.flags & 0x40000000) != 0 ? Long.MAX_VALUE : 10240L * 10240;
            long otherDd = sight;
            long kinDd = sight;
            Creature other = null;
            Creature kin = null;
            for (int near = 0; near < nCount; near++) {
                Creature d = creatures[near];
                long dx = d.x - c.x;
                long dy = d.y - c.y;
                long dd = dx * dx + dy * dy;
                // Strict <, so on a tie the earlier node is kept.
                if (d.id != c.id && dd < otherDd) {
                    otherDd = dd;
                    other = d;
                }
                if (d.id != c.id && d.colour == c.colour && dd < kinDd) {
                    kinDd = dd;
                    kin = d;
                }
            }
            // Chase pulls toward the nearest other node and fear pushes away from it, both at
            // follow >> 4.
            if (other != null && (c.flags & 0x20000000) != 0) {
                pull(c, other.x - c.x, other.y - c.y, otherDd, follow >> 4);
            }
            if (other != null && (c.flags & 0x8000000) != 0) {
                pull(c, other.x - c.x, other.y - c.y, otherDd, -(follow >> 4));
            }
            if (kin != null) {
                pull(c, kin.x - c.x, kin.y - c.y, kinDd, like >> 12);
            }

            c.vx -= c.vx * Creature.friction / 256;
            c.vy -= c.vy * Creature.friction / 256;
            // Active feet grip in the first half of their beat.
            if ((c.flags & 0x10000) != 0
                && (angle + (c.phase << 8) + (Creature.bias << 11) & 0x8000) == 0) {
                // A gripping foot keeps only a quarter of its speed.
                c.vx -= c.vx * 3 / 4;
                c.vy -= c.vy * 3 / 4;
            }
            // Each axis is held to ±speed, 320 units (1.25 px) by default.
            c.vx = Math.max(-Creature.speed, Math.min(Creature.speed, c.vx));
            c.vy = Math.max(-Creature.speed, Math.min(Creature.speed, c.vy));
            c.x += c.vx;
            c.y += c.vy;

            int r = c.radius << 6;
            if (Shoals.boundaries) {
                // Outside a wall the node is put back on the rim and its velocity turned inward.
                if (c.x < r) {
                    c.x = r;
                    c.vx = Math.abs(c.vx);
                }
                if (c.x > width - r) {
                    c.x = width - r;
                    c.vx = -Math.abs(c.vx);
                }
                if (c.y < r) {
                    c.y = r;
                    c.vy = Math.abs(c.vy);
                }
                // The bottom wall is the floor, not the world's height.
                if (c.y > floor - r) {
                    c.y = floor - r;
                    c.vy = -Math.abs(c.vy);
                }
            } else {
                // floorMod wraps negatives to the far side, where % would leave them negative.
                c.x = Math.floorMod(c.x, width);
                c.y = Math.floorMod(c.y, height);
            }
        }

        // Overlapping nodes of different organisms push apart, and deadly ones infect.
        if (Shoals.detectCollisions) {
            for (int idx = 0; idx < nCount; idx++) {
                // Each pair is visited once.
                for (int near = idx + 1; near < nCount; near++) {
                    Creature c = creatures[idx];
                    Creature d = creatures[near];
                    long dx = d.x - c.x;
                    long dy = d.y - c.y;
                    long dd = dx * dx + dy * dy;
                    // The distance at which the two rims touch, in world units.
                    long touch = (c.radius + d.radius) << 6;
                    if (c.id != d.id && dd < touch * touch) {
                        // Each is pushed by half the overlap.
                        int push = (int) (touch - Math.sqrt(dd)) / 2;
                        pull(c, dx, dy, dd, -push);
                        pull(d, dx, dy, dd, push);
                        // Tried both ways, since either may be the deadly one.
                        infect(c, d);
                        infect(d, c);
                    }
                }
            }
        }

        // Dying nodes count down and go at 0; the others grow back to full size, and eggs grow
        // until they hatch.
        for (int idx = nCount - 1; idx >= 0; idx--) {
            Creature c = creatures[idx];
            // The test reads the count before the decrement, so the node goes once the count read
            // is 1 or less.
            if ((c.flags & 0x100000) != 0 && (c.flags-- & 255) <= 1) {
                removeFromWorld(c);
            } else if (c.radius < c.full && Shoals.random.nextInt(32) == 0) {
                c.radius++;
            }
        }
        // Eggs that reached eggSize in the loop above hatch now.
        refreshBirth();

        // The first node of a grown organism lays an egg now and then, while there is room.
        for (int idx = 0, had = nCount; idx < had; idx++) {
            Creature c = creatures[idx];
            // colourIndex 0 is the head that build makes.
            if (c.colourIndex == 0 && (c.flags & 0x400000) == 0
                && Shoals.random.nextInt(300) == 0
                && idTable.count + eggCount < Population.creatureLimit
                && eggCount < eggValue && nCount < nValue && grown(c.id)) {
                // Placed to the right, 4 size units beyond the parent's rim.
                Creature egg = new Creature(c.x + (c.radius + 4 << 6), c.y, c.type);
                // full 127 keeps the egg growing until it hatches at eggSize.
                egg.resize((byte) 2, (byte) 127);
                egg.colour = c.colour;
                // Egg, hollow and round, so it is drawn as a ring.
                egg.flags = 0x6400000;
                egg.id = c.id;
                add(egg);
            }
        }
        // Runs last, so organisms that lost all their nodes this step leave the count before the
        // next step.
        idTable.recount(this);
    }
}
