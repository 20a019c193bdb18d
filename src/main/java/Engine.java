import java.awt.Choice;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Steps the world, draws it, and builds its creatures.
 */
public class Engine {
    // Double buffering: draw into the off-screen picture, which the canvas then shows. Off at
    // start, as its check box starts unchecked.
    public static boolean running = false;
    // A redraw is wanted.
    public static boolean dirty;
    // Passes of the run loop, which the frame skip menu tests.
    public static int flags;
    // World steps a tick takes.
    public static int stepRate = 1;
    /**
     * Made by render and shown by SimCanvas.paint while running is set. Null until the first
     * render.
     */
    public static BufferedImage image;

    /**
     * Bits of Creature.flags, with the meanings World lists.
     */
    private static final int FEET = 0x10000;
    private static final int FROZEN = 0x40000;
    private static final int IMMUNE = 0x1000000;
    private static final int HOLLOW = 0x2000000;
    private static final int ROUND = 0x4000000;
    private static final int CHASE = 0x20000000;
    private static final int EYE = 0x40000000;

    /**
     * One row a creature type, by the creature menu's value: the shape, c a chain, u a chain
     * upward, r a ring (its nodes after the fourth, with kite 'k', a tail from the third), s a
     * star round node 0; its links as pairs of node numbers; the first link that oscillates
     * (99: none) and the phase step along the body; the colour; the size of the head (node 0)
     * and of the other nodes in quarters of World.size; and their flags.
     */
    private static final Object[][] TYPES = {
        {'c', "01122334455667", 0, 32, 56, 4, 4, 0, 0}, // 0 snakes
        {'c', "011223", 0, 0, 484, 4, 4, FEET, FEET}, // 1 worms
        {'r', "011220", 99, 0, 504, 4, 4, CHASE, FEET | CHASE}, // 2 footballers
        {'r', "0112233445566770", 0, 32, 47, 4, 4, HOLLOW, HOLLOW}, // 3 amoebas
        {'c', "01122334", 0, 32, 223, 8, 4, ROUND | EYE, 0}, // 4 tadpoles
        {'c', "01", 0, 0, 448, 2, 2, 0, 0}, // 5 bacteria
        {'u', "01122334", 99, 0, 177, 4, 4, ROUND | FROZEN, ROUND}, // 6 plants
        {'s', "0102030405060708", 99, 0, 345, 4, 4, EYE, FEET}, // 7 spiders
        {'s', "010203040506", 99, 0, 438, 4, 4, IMMUNE, IMMUNE}, // 8 spiney
        {'c', "0112233445", 0, 32, 511, 6, 4, ROUND | EYE | CHASE, CHASE}, // 9 sperm
        {'s', "010203", 99, 0, 488, 4, 4, 0, FEET}, // 10 triped
        null,
        null,
        {'r', "011223300213", 99, 0, 63, 4, 4, FEET, FEET}, // 13 square
        null,
        {'c', "01", 99, 0, 455, 8, 8, ROUND, ROUND}, // 15 dumbell
        {'k', "01122330022445", 5, 32, 316, 4, 4, 0, 0}, // 16 kite
        null, // 17 mixture: any other
        {'c', "0112233445", 99, 0, 376, 4, 4, FEET, FEET}, // 18 snake 1
        {'c', "011223344556677889", 0, 32, 51, 4, 4, 0, 0}, // 19 snake 2
        {'c', "0112233445", 0, 32, 499, 6, 4, ROUND | EYE | CHASE, CHASE}, // 20 evo sperm
    };

    // Creates the world, w by h cells of 4 px.
    public static void setViewport(int w, int h) {
        // 4 px a cell times 256 world units a pixel gives 1024; for example, 100 cells is 102400
        // units, or 400 px.
        Shoals.world = new World(w << 10, h << 10);
    }

    /**
     * flags counts every call, paused or not.
     */
    public static void tick() {
        if (!Shoals.paused) {
            for (int idx = 0; idx < stepRate; idx++) {
                Shoals.world.step();
            }
        }
        flags++;
    }

    // Pixels of the canvas to a world unit, so that the whole world fits evenly.
    public static double scale(int w, int h) {
        // The smaller ratio is used, so one side of the canvas may have room to spare. For
        // example, a world 102400 wide on a 400 px canvas gives 1/256.
        return Math.min((double) w / Shoals.world.width, (double) h / Shoals.world.height);
    }

    // Draws the world into the off-screen picture, made anew when the canvas changes size.
    public static void render(int mode) {
        int w = Shoals.canvas.getWidth();
        int h = Shoals.canvas.getHeight();
        // A canvas not yet laid out has no size, and BufferedImage rejects a zero or negative
        // size.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The picture is kept while the canvas keeps its size.
        if (image == null || image.getWidth() != w || image.getHeight() != h) {
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        }
        Graphics g = image.getGraphics();
        draw(g, w, h, mode);
        g.dispose();
        dirty = false;
    }

    /**
     * Three bits each of red, green and blue, in bits 8-6, 5-3 and 2-0. Each 0..7 times 36 gives
     * 0..252, then scaled by shade/256. For example, 7 at shade 256 is (0, 0, 252), and shade 128
     * halves it.
     */
    private static Color colour(int rgb, int shade) {
        return new Color((rgb >> 6 & 7) * 36 * shade / 256, (rgb >> 3 & 7) * 36 * shade / 256,
                         (rgb & 7) * 36 * shade / 256);
    }

    // Draws the world on g, w by h pixels; with mode 1, rings the node under the pointer.
    public static void draw(Graphics g, int w, int h, int mode) {
        Graphics2D g2 = (Graphics2D) g;
        double scale = scale(w, h);
        // Each "<" entry of the quality menu (4, 2, 6, 8) draws as the one above it, one pixel
        // smaller.
        int level = Shoals.qualityLevel;
        int smaller = level == 2 || level == 4 || level == 6 || level == 8 ? 1 : 0;
        level -= smaller;
        // After the step down above, only quality 0 is antialiased.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            level == 0 ? RenderingHints.VALUE_ANTIALIAS_ON
                            : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setColor(Color.black);
        g.fillRect(0, 0, w, h);
        // The same lock that World.step and refreshBirth hold, as synchronized methods, so a frame
        // never shows half a step.
        synchronized (Shoals.world) {
            World world = Shoals.world;
            if (Shoals.drawBorders) {
                g.setColor(Shoals.gridColour);
                // Minus one so that the right and bottom edges fall on drawn pixels.
                g.drawRect(0, 0, (int) (world.width * scale) - 1, (int) (world.height * scale) - 1);
            }

            LinkSettings[] links = world.links.links;
            // Testing style in the loop condition means style 0 draws no links at all.
            for (int idx = 0; idx < world.links.count && LinkSettings.style != 0; idx++) {
                LinkSettings link = links[idx];
                Color c = colour(link.colour, 256);
                if (LinkSettings.bleached) {
                    c = new Color((c.getRed() + 255) / 2, (c.getGreen() + 255) / 2,
                                  (c.getBlue() + 255) / 2);
                }
                // Selected links are white whatever their colour.
                g.setColor((link.flags & 0x2000000) != 0 ? Color.white : c);
                double ax = link.a.x * scale;
                double ay = link.a.y * scale;
                double dx = link.b.x * scale - ax;
                double dy = link.b.y * scale - ay;
                // The 0.001 stops a link whose ends share a point from dividing by zero.
                double length = Math.sqrt(dx * dx + dy * dy) + 0.001;
                // Short links run from rim to rim, long ones from centre to centre.
                double from = LinkSettings.width * link.a.radius * 64 * scale / length;
                // from and to are fractions along the line. radius * 64 is the radius in world
                // units, so with width 1 the line starts and ends at the rims.
                double to = 1 - LinkSettings.width * link.b.radius * 64 * scale / length;
                // The rims meet or overlap, so there is nothing to draw between them.
                if (from >= to) {
                    continue;
                }
                switch (LinkSettings.style) {
                    case 1:
                        g.drawLine((int) (ax + dx * from), (int) (ay + dy * from),
                                   (int) (ax + dx * to), (int) (ay + dy * to));
                        break;
                    case 2:
                        // 3 / length is 3 px as a share of the line, so one dot every 3 px.
                        for (double at = from; at < to; at += 3 / length) {
                            g.fillRect((int) (ax + dx * at), (int) (ay + dy * at), 1, 1);
                        }
                        break;
                    case 3:
                        g.drawOval((int) (ax + dx / 2) - 2, (int) (ay + dy / 2) - 2, 4, 4);
                        break;
                    default:
                        // Covers 5 and any other nonzero style.
                        g.fillRect((int) (ax + dx / 2), (int) (ay + dy / 2), 1, 1);
                        break;
                }
            }

            Creature under = mode == 1 ? world.creatureAt(Shoals.lastX, Shoals.lastY) : null;
            for (int idx = 0; idx < world.nCount; idx++) {
                Creature c = world.creatures[idx];
                // Dying nodes darken as they count down.
                g.setColor(colour(c.colour, (c.flags & 0x100000) != 0 ? c.flags & 255 : 256));
                // radius * 64 world units at the canvas scale; for example, radius 20 at 1/256 is
                // 5 px. Clamped at 0 so that "smaller" cannot make it negative.
                int r = Math.max(0, (int) (c.radius * 64 * scale) - smaller);
                int x = (int) (c.x * scale);
                int y = (int) (c.y * scale);
                // Level 7 draws a fixed 2 px dot (1 px for 8) whatever the size, and level 5 draws
                // plain squares.
                if (level == 7) {
                    g.fillRect(x, y, 2 - smaller, 2 - smaller);
                } else if (level == 5) {
                    g.fillRect(x - r, y - r, 2 * r, 2 * r);
                } else if ((c.flags & 0x6000000) == 0x6000000) {
                    g.drawOval(x - r, y - r, 2 * r, 2 * r);
                } else if ((c.flags & 0x4000000) != 0) {
                    g.fillOval(x - r, y - r, 2 * r, 2 * r);
                } else if ((c.flags & 0x2000000) != 0) {
                    g.drawRect(x - r, y - r, 2 * r, 2 * r);
                } else {
                    g.fillRect(x - r, y - r, 2 * r, 2 * r);
                }
                // The eye is a white spot a third of the radius, drawn only at levels 0 and 3.
                if ((level == 0 || level == 3) && (c.flags & 0x40000000) != 0) {
                    g.setColor(Color.white);
                    g.fillOval(x - r / 3, y - r / 3, r * 2 / 3 + 1, r * 2 / 3 + 1);
                }
                // Yellow for the node under the pointer takes precedence over white for selected.
                if ((c.flags & 0x80000) != 0 || c == under) {
                    g.setColor(c == under ? Color.yellow : Color.white);
                    g.drawOval(x - r - 2, y - r - 2, 2 * r + 4, 2 * r + 4);
                }
            }
        }
    }

    // Builds about a third of the Creatures limit of the chosen type, at random places.
    public static void populate() {
        // The bound is worked out from the limit as it stands; for example, 30 gives 10. The limit
        // is not checked against organisms already there.
        for (int idx = 0; idx < Population.creatureLimit / 3; idx++) {
            spawn();
        }
    }

    // Builds one creature of the chosen type at a random place; "mixture" is any other type in
    // the creature menu.
    public static void spawn() {
        int type = Shoals.creatureType;
        // The random pick may land on mixture again, so it keeps drawing until it gets another
        // type.
        while (type == 17) {
            Choice menu = Shoals.creatureMenu.choice;
            String item = menu.getItem(Shoals.random.nextInt(menu.getItemCount()));
            type = Shoals.creatureMenu.valueOf(item);
        }
        World world = Shoals.world;
        // x and y fall in the middle three quarters of the world, from an eighth in to seven
        // eighths.
        build(type, world.width / 8 + Shoals.random.nextInt(world.width * 3 / 4),
              world.height / 8 + Shoals.random.nextInt(world.height * 3 / 4));
    }

    // Builds a creature of the type as TYPES describes it, around (x, y). Links rest at the
    // length they are built with.
    public static void build(int type, int x, int y) {
        Object[] row = TYPES[type];
        char shape = (Character) row[0];
        String pairs = (String) row[1];
        int colour = (Integer) row[4];
        int nodes = 0;
        // The node count is the highest digit in pairs plus one; for example, "011223" gives 4.
        // Single digits allow at most 10 nodes.
        for (int idx = 0; idx < pairs.length(); idx++) {
            nodes = Math.max(nodes, pairs.charAt(idx) - '0' + 1);
        }
        World world = Shoals.world;
        // Every node of the creature shares this one id.
        int id = world.idTable.add();
        // Neighbours in a chain stand 1.25 times their radii apart (64 world units a size unit);
        // rings and stars are spaced by the size of their nodes after the head.
        int gap = World.size * (Integer) row[6] * 40;
        // The number of nodes on the circle: 4 for a kite, all but the centre for a star, all for
        // a ring.
        int ring = shape == 'k' ? 4 : shape == 's' ? nodes - 1 : nodes;
        // For a regular polygon of side gap, the circumradius is gap / (2 sin(pi / n)); for
        // example, 3200 over 4 nodes gives about 2263. A star's spokes are 1.5 gaps long.
        double round = shape == 's' ? gap * 1.5 : gap / (2 * Math.sin(Math.PI / ring));
        int along = 0;
        int last = 0;
        Creature[] body = new Creature[nodes];
        for (int idx = 0; idx < nodes; idx++) {
            int radius = World.size * (Integer) row[idx == 0 ? 5 : 6] / 4;
            // (last + radius) * 80 is 1.25 * 64 times the two radii; for example, 20 and 20 give
            // 3200.
            along += idx == 0 ? 0 : (last + radius) * 80;
            last = radius;
            int place = shape == 's' ? idx - 1 : idx;
            double angle = 2 * Math.PI * place / ring;
            // The circle is centred at (-round, 0), so the node at angle 0 sits on (x, y).
            int px = (int) (round * Math.cos(angle) - round);
            int py = (int) (round * Math.sin(angle));
            if (shape == 'c') {
                px = along;
                py = 0;
            } else if (shape == 'u') {
                px = 0;
                py = -along;
            } else if (place < 0) {
                px = -(int) round;
                py = 0;
            } else if (place >= ring) {
                px = -(int) round * 2 - (place - ring + 1) * gap;
                py = 0;
            }
            Creature c = new Creature(x + px, y + py, type);
            c.resize((byte) radius, (byte) radius);
            c.colour = (char) colour;
            c.colourIndex = idx;
            // Every built node can be dragged.
            c.flags = (Integer) row[idx == 0 ? 7 : 8] | 0x10000000;
            // phase << 8 in World.step turns 32 into 8192/65536, so each node is an eighth of a
            // turn behind the last.
            c.phase = (byte) (idx * 32);
            c.id = id;
            world.add(c);
            body[idx] = c;
        }
        for (int idx = 0; idx < pairs.length() / 2; idx++) {
            Creature a = body[pairs.charAt(idx * 2) - '0'];
            Creature b = body[pairs.charAt(idx * 2 + 1) - '0'];
            // Links from row[2] onward oscillate. 99 is past every row's link count, so none do.
            boolean oscillates = idx >= (Integer) row[2];
            // The rest length is the distance as built, with stiffness 160.
            LinkSettings link = world.links.linkPair(a, b, world.linkCost(a, b), 160, colour,
                                                     oscillates ? 0x40000000 : 0);
            link.phase = (byte) (idx * (Integer) row[3]);
        }
    }

    // Empties the world: nodes, links, organisms and eggs.
    public static void clear() {
        // Only the counts are reset, under the world lock, so a step or a drawing never sees a
        // half-cleared world. Ids keep rising, as nextId is left alone.
        synchronized (Shoals.world) {
            Shoals.world.nCount = 0;
            Shoals.world.links.count = 0;
            Shoals.world.idTable.count = 0;
            World.eggCount = 0;
        }
    }
}
