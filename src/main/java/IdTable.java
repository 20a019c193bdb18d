import java.util.Arrays;
import java.util.List;

/**
 * The organisms that are in the world, by id. An organism lasts while a node of it, an egg
 * included, is left.
 */
public class IdTable {
    /**
     * ids and dirty run in parallel and grow together. Only the first count entries hold entries.
     */
    public int[] ids = new int[64];
    public int count;
    // Entries whose organism may have lost nodes, to be counted on the next step.
    private boolean[] dirty = new boolean[64];
    /**
     * Ids start at 1 and are never handed out twice.
     */
    private int nextId = 1;

    // Lists a new organism and gives its id.
    public int add() {
        // Doubles both arrays when full.
        if (count == ids.length) {
            ids = Arrays.copyOf(ids, count * 2);
            dirty = Arrays.copyOf(dirty, count * 2);
        }
        dirty[count] = false;
        ids[count++] = nextId;
        return nextId++;
    }

    /**
     * Only marks the entry; recount drops it, so the organism is still counted until then.
     */
    public void markDirty(int id) {
        for (int idx = 0; idx < count; idx++) {
            if (ids[idx] == id) {
                dirty[idx] = true;
            }
        }
    }

    // Drops the dirty entries that have no node left.
    public void recount(World world) {
        int kept = 0;
        for (int idx = 0; idx < count; idx++) {
            boolean gone = false;
            if (dirty[idx]) {
                gone = true;
                // Scans every node for each dirty entry, stopping at the first that still carries
                // the id.
                for (int n = 0; n < world.nCount && gone; n++) {
                    gone = world.creatures[n].id != ids[idx];
                }
            }
            // Compacts in place, keeping the order.
            if (!gone) {
                ids[kept] = ids[idx];
                dirty[kept++] = false;
            }
        }
        count = kept;
    }

    public void reproduce(int id, World world) {
        copy(id, world, null);
    }

    /**
     * Copies the organism's nodes that are not eggs, and the links between them, under a new id.
     * A copy that hatches from an egg has its first node on the egg and its nodes at half size, to
     * grow back; any other goes beside the organism. Copies of an evo sperm (type 20) change each
     * link's amp and phase a little, so that they evolve.
     */
    public void copy(int id, World world, Creature egg) {
        Creature[] from = new Creature[world.nCount];
        int n = 0;
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        for (int idx = 0; idx < world.nCount; idx++) {
            Creature c = world.creatures[idx];
            // Eggs are left out, so a copy starts with no eggs.
            if (c.id == id && (c.flags & 0x400000) == 0) {
                from[n++] = c;
                left = Math.min(left, c.x);
                right = Math.max(right, c.x);
            }
        }
        // With no node left but eggs, no copy is made and no id is used.
        if (n == 0) {
            return;
        }
        // Beside: moved right by the organism's width plus 8192 units (32 px). From an egg: moved
        // so that the first node lands on it.
        int dx = egg == null ? right - left + 8192 : egg.x - from[0].x;
        int dy = egg == null ? 0 : egg.y - from[0].y;
        int newId = add();
        Creature[] to = new Creature[n];
        for (int idx = 0; idx < n; idx++) {
            Creature c = from[idx];
            to[idx] = new Creature(c.x + dx, c.y + dy, c.type);
            // A hatchling starts at half its full size; for example, full 20 gives radius 10.
            to[idx].resize(egg == null ? c.radius : (byte) (c.full >> 1), c.full);
            to[idx].colour = c.colour;
            to[idx].colourIndex = c.colourIndex;
            // The copy is not selected.
            to[idx].flags = c.flags & 0xfff7ffff;
            to[idx].phase = c.phase;
            to[idx].id = newId;
            world.add(to[idx]);
        }
        Links links = world.links;
        // Only the first n entries are the organism's nodes.
        List<Creature> body = Arrays.asList(from).subList(0, n);
        // Stops at the count from before, so the links made here are not scanned.
        for (int idx = 0, had = links.count; idx < had; idx++) {
            LinkSettings link = links.links[idx];
            int a = body.indexOf(link.a);
            int b = body.indexOf(link.b);
            if (a >= 0 && b >= 0) {
                LinkSettings made = links.linkPair(to[a], to[b], link.size, link.e, link.colour,
                                                   link.flags & 0xfdffffff);
                made.amp = link.amp;
                made.phase = link.phase;
                if (from[0].type == 20) {
                    // nextInt(17) - 8 gives -8..8. amp is held at 0 or above; phase wraps as a
                    // byte.
                    made.amp = (char) Math.max(0, link.amp + Shoals.random.nextInt(17) - 8);
                    made.phase += Shoals.random.nextInt(17) - 8;
                }
            }
        }
    }
}
