/*
 * Keeps the world's links in an array that grows by doubling; linkPair appends, and remove
 * compacts in place, so the first count slots are the live links in the order they were made.
 * Dropping by pair, by node or by the selected bit all share one pass that keeps the survivors in
 * order. linkAt looks from the newest link back. The setters change only links with the selected
 * bit, working on a copy of them taken by selected().
 */
import java.util.Arrays;

/**
 * The world's links, in the order they were made. "Selected" is a link's 0x2000000 bit.
 */
public class Links {
    public LinkSettings[] links = new LinkSettings[64];
    public int count;

    public LinkSettings linkPair(Creature a, Creature b, int size, int e, int colour, int flags) {
        // When full, the array doubles, 64 slots to 128, and links already made keep their slots.
        if (count == links.length) {
            links = Arrays.copyOf(links, count * 2);
        }
        links[count] = new LinkSettings(a, b, size, e, colour, flags);
        // Gives back the stored object, so callers can then set its amp and phase.
        return links[count++];
    }

    // Drops the links that join a to b (b null: a to anything) or, with a null, the selected
    // ones. Removed slots are not cleared, so a drawing that races this sees no nulls.
    private void remove(Creature a, Creature b) {
        int kept = 0;
        for (int idx = 0; idx < count; idx++) {
            LinkSettings link = links[idx];
            // With both ends given, a link matches either way round, so unlinkPair(b, a) drops the
            // same links as unlinkPair(a, b).
            boolean drop = a == null ? (link.flags & 0x2000000) != 0
                : b == null ? link.a == a || link.b == a
                : link.a == a && link.b == b || link.a == b && link.b == a;
            if (!drop) {
                links[kept++] = link;
            }
        }
        count = kept;
    }

    public void unlinkPair(Creature a, Creature b) {
        remove(a, b);
    }

    public void unlinkAll(Creature c) {
        remove(c, null);
    }

    public void removeCreature(Creature c) {
        unlinkAll(c);
    }

    // The link whose line passes within 3 px of the point.
    public LinkSettings linkAt(int x, int y) {
        for (int idx = count - 1; idx >= 0; idx--) {
            LinkSettings link = links[idx];
            long dx = link.b.x - link.a.x;
            long dy = link.b.y - link.a.y;
            long px = x - link.a.x;
            long py = y - link.a.y;
            long along = px * dx + py * dy;
            long length = dx * dx + dy * dy;
            // along is the projection of the point times the link's length, so 0 to length puts
            // the foot of the perpendicular on the segment, not past an end. A link with both ends
            // on one spot has length 0, so across is not a number and never matches.
            if (along >= 0 && along <= length) {
                double across = (px * dy - py * dx) / Math.sqrt(length);
                // 3 * 256 is 3 px in world units.
                if (Math.abs(across) <= 3 * 256) {
                    return link;
                }
            }
        }
        return null;
    }

    public void deselectLinks() {
        // The mask clears only the selected bit, 0x2000000.
        setFlags(0xfdffffff, 0);
    }

    public void deleteSelected() {
        remove(null, null);
    }

    // The selected links.
    private LinkSettings[] selected() {
        LinkSettings[] found = new LinkSettings[count];
        int n = 0;
        for (int idx = 0; idx < count; idx++) {
            if ((links[idx].flags & 0x2000000) != 0) {
                found[n++] = links[idx];
            }
        }
        return Arrays.copyOf(found, n);
    }

    public void setFlags(int mask, int bits) {
        for (LinkSettings link : selected()) {
            link.flags = link.flags & mask | bits;
        }
    }

    public void setColour(int colour) {
        for (LinkSettings link : selected()) {
            link.colour = colour;
        }
    }

    public void setSize(int size) {
        for (LinkSettings link : selected()) {
            link.size = size;
        }
    }

    public void setE(int e) {
        for (LinkSettings link : selected()) {
            link.e = e;
        }
    }

    public void setAmp(char amp) {
        for (LinkSettings link : selected()) {
            link.amp = amp;
        }
    }

    public void setPhase(byte phase) {
        for (LinkSettings link : selected()) {
            link.phase = phase;
        }
    }
}
