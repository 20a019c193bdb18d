/*
 * Exercises the Shoals application through its own event handlers. start builds the app inside an
 * AppFrame, stops the run thread and keeps the shared World, and reset puts the static tuning
 * values back before each test. The helpers feed menus, boxes, buttons, scrollbars and pointer
 * presses to a handler and then call processCommands, so a queued command takes effect before the
 * helper returns. steps advances the world with Engine.tick, and pixels renders it into an image
 * so drawing can be checked. Nearly all state is static, so tests depend on reset. The three tests
 * that start the run loop stop it again in a finally block.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives Shoals' own handlers on the world that start() set up, in the window that main makes.
 * The run thread is stopped, so that the world takes only the steps a test asks for, except
 * where what is tested lives in the run loop itself.
 */
class ShoalsTest {
    /**
     * The values of InputEvent.BUTTON1_MASK and BUTTON3_MASK, put into SimCanvas.toolMask by click
     * and by the hand-built drags.
     */
    static final int LEFT = 16;
    static final int RIGHT = 4;
    /**
     * Set once by start and shared by every test. Tests read and change world directly.
     */
    static Shoals app;
    static AppFrame frame;
    static World world;
    /**
     * Organism count captured before any reset clears the world, so only the startup test can see
     * it.
     */
    static int startOrganisms;

    @BeforeAll
    static void start() throws Exception {
        app = new Shoals();
        frame = new AppFrame("Shoals", app, 760, 640);
        frame.setVisible(true);
        runner(false);
        world = Shoals.world;
        // Read here because reset, which runs before each test, empties the world.
        startOrganisms = world.idTable.count;
    }

    @BeforeEach
    void reset() {
        // Tests count nodes, links and organisms from zero, for example idTable.count == 1 after
        // one Add, so the world is cleared first. The statics below are shared by every test, so a
        // slider moved in one test would otherwise carry over into the next.
        Engine.clear();
        Shoals.paused = false;
        Population.creatureLimit = 30;
        World.eggValue = 1000;
        World.eggSize = 48;
        World.gravity = 0;
        World.follow = 192;
        World.like = 0;
        // 10 << 5 is 320.
        Creature.speed = 10 << 5;
        Creature.friction = 12;
    }

    /**
     * With on true, starts a fresh run thread on app. With on false, stops the current thread. The
     * final assertion fails if the thread is not in the requested state.
     */
    static void runner(boolean on) throws InterruptedException {
        if (on) {
            Shoals.runnerThread = new Thread(app);
            Shoals.runnerThread.start();
        }
        // Skipped entirely when on is true. When stopping, command 9 is queued again on each pass
        // and the thread is joined for up to 100 ms, at most 50 passes, so about 5 s before the
        // assertion fails.
        for (int n = 0; n < 50 && !on && Shoals.runnerThread.isAlive(); n++) {
            Shoals.queueCommand(9, 0, 0);
            Shoals.runnerThread.join(100);
        }
        assertEquals(on, Shoals.runnerThread.isAlive());
    }

    /**
     * Polls every 10 ms, at most 1000 times (about 10 s), for conditions the run thread brings
     * about. The last check fails the test if the condition never came true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; n < 1000 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Ticks on the test thread. With the run thread stopped, these are the only ticks the world
     * takes.
     */
    static void steps(int n) {
        for (int idx = 0; idx < n; idx++) {
            Engine.tick();
        }
    }

    /**
     * Selects the label in the Choice and then sends the ItemEvent the Choice would send for that
     * selection.
     */
    static void choose(OptionMenu menu, String label) {
        menu.choice.select(label);
        app.itemStateChanged(new ItemEvent(menu.choice, ItemEvent.ITEM_STATE_CHANGED, label,
                                           ItemEvent.SELECTED));
        // Called directly, because the run loop that would otherwise drain the queue is stopped.
        Shoals.processCommands();
    }

    /**
     * The event's state matches the box, SELECTED for true and DESELECTED for false.
     */
    static void check(Checkbox box, boolean state) {
        box.setState(state);
        app.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box.getLabel(),
                                           state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        Shoals.processCommands();
    }

    /**
     * The command string is the button's action, such as Add, Clear or a west panel key like
     * SIZESET.
     */
    static void press(String command) {
        app.actionPerformed(new ActionEvent(app, ActionEvent.ACTION_PERFORMED, command));
        Shoals.processCommands();
    }

    /**
     * The value travels only in the event. bar.setValue is never called, so the scrollbar itself
     * is not moved.
     */
    static void slide(Scrollbar bar, int value) {
        app.adjustmentValueChanged(new AdjustmentEvent(
            bar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
        Shoals.processCommands();
    }

    // A press and release at one point, with these mouse modifiers.
    static void click(int mask, int x, int y) {
        // The modifiers are passed through the static SimCanvas.toolMask rather than through the
        // command, so toolMask must be set before processCommands runs the press (1) and release
        // (4).
        SimCanvas.toolMask = mask;
        Shoals.queueCommand(1, x, y);
        Shoals.queueCommand(4, x, y);
        Shoals.processCommands();
    }

    /**
     * Commands take world coordinates, not pixels. Only pressCanvas converts to pixels.
     */
    static void click(int mask, Creature c) {
        click(mask, c.x, c.y);
    }

    // A red node of its own organism, radius 5 px.
    static Creature node(int x, int y, int flags) {
        // (char) 0700 is octal, 448 decimal, and later reads back as the node's colour.
        // addCreature appends, so the new node sits at index nCount - 1.
        world.addCreature(x, y, (char) 0700, (byte) 20, 0, flags);
        return world.creatures[world.nCount - 1];
    }

    /**
     * Placed 8000 units below parent, with the parent's type and id. This egg counts in
     * World.eggCount, but it is not a new organism until it hatches, as the egg tests show.
     */
    static Creature egg(Creature parent, int radius) {
        Creature egg = new Creature(parent.x, parent.y + 8000, parent.type);
        egg.resize((byte) radius, (byte) 127);
        egg.flags = 0x6400000;
        egg.id = parent.id;
        world.add(egg);
        return egg;
    }

    // The world drawn at 1 px a pixel, and how many of its pixels pass the test.
    static int pixels(IntPredicate test) {
        // The size is fixed at 576 by 440, independent of the canvas, and Engine.draw is given the
        // same size.
        BufferedImage image = new BufferedImage(576, 440, BufferedImage.TYPE_INT_RGB);
        Engine.draw(image.getGraphics(), 576, 440, 0);
        int count = 0;
        for (int rgb : image.getRGB(0, 0, 576, 440, null, 0, 576)) {
            // TYPE_INT_RGB pixels come back from getRGB with alpha 0xff, so the mask lets
            // predicates compare plain 0xRRGGBB values such as 0xfc0000.
            count += test.test(rgb & 0xffffff) ? 1 : 0;
        }
        return count;
    }

    static void pressCanvas(int x, int y, int button) {
        // Uses the scale Engine uses for the canvas's current size, so presses still land on the
        // node after the frame is resized. A real press and release are dispatched, so SimCanvas's
        // own listener decodes the button and modifiers.
        double scale = Engine.scale(Shoals.canvas.getWidth(), Shoals.canvas.getHeight());
        int px = (int) Math.round(x * scale);
        int py = (int) Math.round(y * scale);
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
            Shoals.canvas.dispatchEvent(new MouseEvent(Shoals.canvas, id, 0, button, px, py, 1,
                                                       false));
        }
        Shoals.processCommands();
    }

    @Test
    void startOpensTheWindowWithTheWorldEastPanelAndBar() throws Exception {
        assertEquals("Shoals", frame.getTitle());
        assertEquals(new Dimension(760, 640), frame.getSize());
        assertSame(app, Shoals.canvas.getParent());
        assertSame(app, Shoals.eastPanel.getParent());
        assertSame(app, Shoals.southPanel.getParent());
        assertTrue(Shoals.canvas.getWidth() > 300);
        // Compared against the limit as reset, 30 / 3 = 10. Startup must therefore have made 10
        // organisms.
        assertEquals(Population.creatureLimit / 3, startOrganisms);
        // Run on its own, the code base is the working directory.
        assertEquals(new File(System.getProperty("user.dir")),
                     new File(Resources.codeBase.toURI()));
    }

    @Test
    void theWorldMovesLaysEggsAndHatchesThem() {
        // Worms are used here; within the tick budgets below, they move, lay an egg and the egg
        // hatches.
        choose(Shoals.creatureMenu, "worms");
        press("Add");
        Creature head = world.creatures[0];
        int x = head.x;
        steps(20);
        assertNotEquals(x, head.x);
        // Up to 20000 ticks. The loop stops at the first egg, so exactly one is expected.
        for (int n = 0; n < 20000 && World.eggCount == 0; n++) {
            Engine.tick();
        }
        assertEquals(1, World.eggCount);
        // A second organism appears only when the egg hatches.
        for (int n = 0; n < 20000 && world.idTable.count < 2; n++) {
            Engine.tick();
        }
        Creature young = world.creatures[world.nCount - 1];
        assertEquals(2, world.idTable.count);
        // The young node has type 1 and is still below its full radius, so it grows after
        // hatching.
        assertEquals(1, young.type);
        assertTrue(young.radius < young.full);
    }

    @Test
    void creaturesSliderStopsBirthsAtItsValue() {
        // With a limit of one organism, 3000 ticks produce no eggs, and the count stays at the
        // single added organism.
        slide(Shoals.creatureScroll, 1);
        assertEquals(1, Population.creatureLimit);
        press("Add");
        steps(3000);
        assertEquals(0, World.eggCount);
        assertEquals(1, world.idTable.count);
    }

    @Test
    void eggsSliderRemovesEggsBeyondItAndCapsLaying() {
        Creature parent = node(70000, 50000, 0);
        for (int idx = 0; idx < 3; idx++) {
            egg(parent, 2);
        }
        // Three eggs against a cap of 1. Moving the slider removes two eggs at once, leaving the
        // parent and one egg, and each later tick is checked so laying never pushes the count
        // above 1.
        slide(Shoals.eggsScroll, 1);
        assertEquals(1, World.eggCount);
        assertEquals(2, world.nCount);
        for (int n = 0; n < 2000; n++) {
            Engine.tick();
            assertTrue(World.eggCount <= 1);
        }
    }

    @Test
    void eggSizeSliderHatchesEggsAlreadyThatBig() {
        choose(Shoals.creatureMenu, "snakes");
        press("Add");
        egg(world.creatures[0], 20);
        // At 21, the radius 20 egg stays an egg. Lowering the slider to 20 hatches it at once. A
        // snake body is 8 nodes and 7 links (see the body table below), so two organisms give 16
        // nodes and 14 links.
        slide(Shoals.eggSizeScroll, 21);
        assertEquals(1, World.eggCount);
        slide(Shoals.eggSizeScroll, 20);
        assertEquals(0, World.eggCount);
        assertEquals(2, world.idTable.count);
        assertEquals(16, world.nCount);
        assertEquals(14, world.links.count);
    }

    @Test
    void motionSlidersChangeHowNodesMove() {
        Creature lone = node(70000, 50000, 0);
        // Gravity is reset to 0 and no other node is near, so the lone node keeps its y.
        steps(10);
        assertEquals(50000, lone.y);
        slide(Shoals.gravityScroll, 80);
        steps(10);
        assertTrue(lone.y > 50000);
        // Friction 256 stops the falling node: its y holds over 10 ticks.
        slide(Shoals.frictionScroll, 256);
        int y = lone.y;
        steps(10);
        assertEquals(y, lone.y);
        slide(Shoals.frictionScroll, 12);
        // With friction back at 12 but speed 0, the node still stays put.
        slide(Shoals.speedScroll, 0);
        steps(10);
        assertEquals(y, lone.y);

        slide(Shoals.speedScroll, 10);
        slide(Shoals.gravityScroll, 0);
        // chaser carries the bit the follow click action sets (see the table in the click tool
        // test). kin, 8000 units to its right, has no bits.
        Creature chaser = node(20000, 20000, 0x20000000);
        Creature kin = node(28000, 20000, 0);
        // follow 0 stops the chase, and 192 restores it. kin stays put until like is raised to 64,
        // and then it moves left toward chaser.
        slide(Shoals.followScroll, 0);
        steps(5);
        assertEquals(20000, chaser.x);
        slide(Shoals.followScroll, 192);
        steps(5);
        assertTrue(chaser.x > 20000);
        assertEquals(28000, kin.x);
        slide(Shoals.likeScroll, 64);
        steps(5);
        assertTrue(kin.x < 28000);

        // An excite of 10 adds 640 to world.angle in one tick, 64 per unit. excite is put back to
        // 5 by hand because reset does not restore it.
        int angle = world.angle;
        slide(Shoals.exciteScroll, 10);
        steps(1);
        assertEquals(angle + 640, world.angle);
        slide(Shoals.exciteScroll, 5);
    }

    @Test
    void linkMenuAndBoxesChangeHowLinksAreDrawn() {
        Creature a = node(20000, 20000, 0x2000000);
        Creature b = node(80000, 20000, 0x2000000);
        // A single link between two nodes whose flags match the hollow box's bit. The strongly
        // blue pixel count for this link is the solid baseline.
        world.links.linkPair(a, b, 100, 160, 7, 0);
        IntPredicate blue = rgb -> (rgb & 0xff) > 200;
        int solid = pixels(blue);
        choose(Shoals.linkStyleMenu, "invisible");
        assertEquals(0, pixels(blue));
        choose(Shoals.linkStyleMenu, "dotted");
        int dotted = pixels(blue);
        // dotted draws fewer than half the solid count. circle draws fewer still, and point draws
        // exactly one pixel.
        assertTrue(dotted > 0 && dotted < solid / 2);
        choose(Shoals.linkStyleMenu, "circle");
        assertTrue(pixels(blue) > 0 && pixels(blue) < dotted);
        choose(Shoals.linkStyleMenu, "point");
        assertEquals(1, pixels(blue));
        choose(Shoals.linkStyleMenu, "solid");
        // longBox raises the count above solid. With shortBox also checked, no pixel has the exact
        // 0x7f7ffd shade until bleachedBox is checked; then exactly the solid count do.
        check(Shoals.longBox, true);
        assertTrue(pixels(blue) > solid);
        check(Shoals.shortBox, true);
        assertEquals(0, pixels(rgb -> rgb == 0x7f7ffd));
        check(Shoals.bleachedBox, true);
        assertEquals(solid, pixels(rgb -> rgb == 0x7f7ffd));
        check(Shoals.bleachedBox, false);
    }

    @Test
    void qualityMenuChangesHowNodesAreDrawn() {
        node(20000, 20000, 0x44000000);
        IntPredicate red = rgb -> rgb == 0xfc0000;
        // partly counts pixels with only red set but neither pure red nor black, which are the
        // edge blends.
        IntPredicate partly = rgb -> (rgb & 0xffff) == 0 && rgb != 0 && rgb != 0xfc0000;
        IntPredicate white = rgb -> rgb == 0xffffff;
        // best draws blended edge pixels and white, medium drops the blends, and poor drops the
        // white. Each setting from there down draws fewer pure red pixels: fewer than medium, then
        // 100, 64, 4 and finally 1.
        choose(Shoals.qualityMenu, "best");
        assertTrue(pixels(partly) > 0 && pixels(white) > 0);
        choose(Shoals.qualityMenu, "medium");
        int round = pixels(red);
        assertTrue(pixels(partly) == 0 && pixels(white) > 0);
        choose(Shoals.qualityMenu, "poor");
        assertEquals(0, pixels(white));
        choose(Shoals.qualityMenu, "< poor");
        assertTrue(pixels(red) < round);
        choose(Shoals.qualityMenu, "terrible");
        assertEquals(100, pixels(red));
        choose(Shoals.qualityMenu, "< terrible");
        assertEquals(64, pixels(red));
        choose(Shoals.qualityMenu, "abysmal");
        assertEquals(4, pixels(red));
        choose(Shoals.qualityMenu, "< abysmal");
        assertEquals(1, pixels(red));
    }

    // Each action of the click menus, on the node under the point.
    @Test
    void clickToolsActOnTheNodeUnderThePoint() {
        Creature a = node(20000, 20000, 0);
        Creature b = node(40000, 20000, 0);
        // Each row gives the menu label, the flag bit, and whether the right click should leave
        // that bit set. Set and clear rows alternate, so every bit is cleared again before the
        // next row. b is never clicked, so its flags stay 0.
        Object[][] bits = {
            {"follow", 0x20000000, true}, {"ignore", 0x20000000, false},
            {"fear", 0x8000000, true}, {"ignore", 0x8000000, false},
            {"sight", 0x40000000, true}, {"blind", 0x40000000, false},
            {"freeze", 0x40000, true}, {"melt", 0x40000, false},
            {"drag", 0x10000000, true}, {"don't drag", 0x10000000, false},
            {"active feet", 0x10000, true}, {"inactive", 0x10000, false},
        };
        for (Object[] bit : bits) {
            choose(Shoals.rightClickMenu, (String) bit[0]);
            click(RIGHT, a);
            assertEquals(bit[2], (a.flags & (Integer) bit[1]) != 0, (String) bit[0]);
            assertEquals(0, b.flags);
        }

        // grow and shrink change the radius by one, from 20 to 21 and back.
        choose(Shoals.leftClickMenu, "grow");
        click(LEFT, a);
        assertEquals(21, a.radius);
        choose(Shoals.leftClickMenu, "shrink");
        click(LEFT, a);
        assertEquals(20, a.radius);

        // read colour writes the node's colour into colourField in decimal. set colour parses the
        // field, and a non-number such as red leaves the colour at 5.
        choose(Shoals.leftClickMenu, "read colour");
        click(LEFT, a);
        assertEquals("448", Shoals.colourField.getText());
        Shoals.colourField.setText("5");
        choose(Shoals.leftClickMenu, "set colour");
        click(LEFT, b);
        assertEquals(5, b.colour);
        Shoals.colourField.setText("red");
        click(LEFT, b);
        assertEquals(5, b.colour);

        // The link tool works by dragging: press on a, move through an empty point, move onto b,
        // then release on b. The new link ends on b, and its size is world.linkCost(a, b).
        choose(Shoals.leftClickMenu, "link");
        SimCanvas.toolMask = LEFT;
        Shoals.queueCommand(1, a.x, a.y);
        Shoals.queueCommand(5, 30000, 20000);
        Shoals.queueCommand(5, b.x, b.y);
        Shoals.queueCommand(4, b.x, b.y);
        Shoals.processCommands();
        assertEquals(1, world.links.count);
        assertSame(b, world.links.links[0].b);
        assertEquals(world.linkCost(a, b), world.links.links[0].size);
        choose(Shoals.leftClickMenu, "unlink");
        click(LEFT, b);
        assertEquals(0, world.links.count);
        // This link is restored by hand so that unlink all, clicked on a, has a link to remove.
        world.links.linkPair(a, b, 80, 160, 7, 0);
        choose(Shoals.leftClickMenu, "unlink all");
        click(LEFT, a);
        assertEquals(0, world.links.count);

        choose(Shoals.leftClickMenu, "select");
        click(LEFT, a);
        // select marks a. clone at an empty point then copies it as a third organism, with a's
        // colour 448 but without the selection bit 0x80000.
        choose(Shoals.leftClickMenu, "clone");
        click(LEFT, 60000, 30000);
        Creature clone = world.creatures[world.nCount - 1];
        assertEquals(3, world.idTable.count);
        assertEquals(448, clone.colour);
        assertEquals(0, clone.flags & 0x80000);

        choose(Shoals.leftClickMenu, "kill");
        click(LEFT, clone);
        // Of the two bits in 0x300000, kill sets only 0x100000, while infect sets both.
        assertEquals(0x100000, clone.flags & 0x300000);
        choose(Shoals.leftClickMenu, "infect");
        click(LEFT, b);
        assertEquals(0x300000, b.flags & 0x300000);
        choose(Shoals.leftClickMenu, "delete");
        click(LEFT, b);
        // delete removes b, leaving a and the killed clone.
        assertEquals(2, world.nCount);
    }

    // Selecting through the canvas, shift adds, control toggles, dragging moves.
    @Test
    void selectToolPicksAddsTogglesAndDrags() {
        // a carries the bit the drag action sets. The drag at the end moves a and not b.
        Creature a = node(20000, 20000, 0x10000000);
        Creature b = node(40000, 20000, 0);
        choose(Shoals.leftClickMenu, "select");
        choose(Shoals.rightClickMenu, "kill");
        // A plain left press selects a and shows its radius, 20, in sizeValue.
        pressCanvas(a.x, a.y, InputEvent.BUTTON1_MASK);
        assertEquals(0x80000, a.flags & 0x80000);
        assertEquals("20", Shoals.sizeValue.getText());
        // The resize changes the canvas scale, so pressCanvas computes different pixels for the
        // same nodes. Shift adds b to the selection and control toggles a off.
        frame.setSize(500, 700);
        frame.validate();
        pressCanvas(b.x, b.y, InputEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK);
        assertEquals(0x80000, a.flags & b.flags & 0x80000);
        pressCanvas(a.x, a.y, InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK);
        assertEquals(0, a.flags & 0x80000);
        frame.setSize(760, 640);
        frame.validate();
        // BUTTON3 runs the right menu's action, kill, on b.
        pressCanvas(b.x, b.y, InputEvent.BUTTON3_MASK);
        assertEquals(0x100000, b.flags & 0x100000);

        // a follows the drag by the total pointer offset, 5000 and 3000, from 20000,20000 to
        // 25000,23000. b, which is not selected, stays at x 40000.
        SimCanvas.toolMask = LEFT;
        Shoals.queueCommand(1, a.x, a.y);
        Shoals.queueCommand(5, a.x + 1000, a.y);
        Shoals.queueCommand(5, a.x + 5000, a.y + 3000);
        Shoals.queueCommand(4, a.x + 5000, a.y + 3000);
        Shoals.processCommands();
        assertEquals(25000, a.x);
        assertEquals(23000, a.y);
        assertEquals(40000, b.x);
    }

    @Test
    void brushesHitOnePointOrSprayAnArea() {
        choose(Shoals.leftClickMenu, "kill");
        // Nodes sit at offsets 0, 6144 and 14336 from the click point. A pencil hits only the node
        // under the point, a brush reaches 6144 but not 14336, and potato printing reaches 14336.
        Creature hit = node(40960, 40960, 0);
        Creature near = node(40960 + 6144, 40960, 0);
        Creature far = node(40960 + 14336, 40960, 0);
        choose(Shoals.brushMenu, "a pencil");
        click(LEFT, hit);
        assertEquals(0x100000, hit.flags & 0x100000);
        assertEquals(0, near.flags | far.flags);
        choose(Shoals.brushMenu, "a brush");
        click(LEFT, hit);
        assertEquals(0x100000, near.flags & 0x100000);
        assertEquals(0, far.flags);
        choose(Shoals.brushMenu, "potato printing");
        click(LEFT, hit);
        assertEquals(0x100000, far.flags & 0x100000);
    }

    // Through the run loop, which counts the steps down.
    @Test
    void pausedStandsStillAndStepRunsItsCountThenPausesAgain() throws Exception {
        // While paused, ticks leave world.angle unchanged.
        check(Shoals.pausedBox, true);
        int angle = world.angle;
        steps(5);
        assertEquals(angle, world.angle);
        runner(true);
        try {
            // Each Step is carried out by the run thread, and the button shows Step again when it
            // is done. taken is the angle change divided by World.excite: "3" gives at least 3,
            // and the non-number "x" gives exactly 1.
            for (String count : new String[] {"3", "x"}) {
                Shoals.stepCountField.setText(count);
                int before = world.angle;
                app.actionPerformed(new ActionEvent(app, ActionEvent.ACTION_PERFORMED, "Step"));
                await(() -> world.angle != before && Shoals.stepButton.getLabel().equals("Step"));
                int taken = (world.angle - before) / World.excite;
                assertTrue(Shoals.paused);
                assertTrue(count.equals("x") ? taken == 1 : taken >= 3, count);
            }
            // A count of 100000 keeps the label at Cancel long enough to press it. Cancel ends the
            // run early and the world stays paused.
            Shoals.stepCountField.setText("100000");
            int before = world.angle;
            app.actionPerformed(new ActionEvent(app, ActionEvent.ACTION_PERFORMED, "Step"));
            await(() -> Shoals.stepButton.getLabel().equals("Cancel"));
            app.actionPerformed(new ActionEvent(app, ActionEvent.ACTION_PERFORMED, "Cancel"));
            await(() -> Shoals.stepButton.getLabel().equals("Step"));
            assertTrue(Shoals.paused);
            assertTrue((world.angle - before) / World.excite < 100000);
        } finally {
            runner(false);
        }
    }

    // Each of the menu's types builds its body.
    @Test
    void creatureMenuAddClearAndRestart() {
        // Each row gives the body name, its node count, its link count, and the hex OR of all node
        // and link flags. Bit 0x10000000 is masked out of that comparison, and isDraggable is
        // asserted separately for every node.
        String[][] bodies = {
            {"snakes", "8", "7", "40000000"}, {"worms", "4", "3", "40010000"},
            {"footballers", "3", "3", "20010000"}, {"amoebas", "8", "8", "42000000"},
            {"tadpoles", "5", "4", "44000000"}, {"bacteria", "2", "1", "40000000"},
            {"plants", "5", "4", "4040000"}, {"spiders", "9", "8", "40010000"},
            {"spiney", "7", "6", "1000000"}, {"sperm", "6", "5", "64000000"},
            {"triped", "4", "3", "10000"}, {"square", "4", "6", "10000"},
            {"dumbell", "2", "1", "4000000"}, {"kite", "6", "7", "40000000"},
            {"snake 1", "6", "5", "10000"}, {"snake 2", "10", "9", "40000000"},
            {"evo sperm", "6", "5", "64000000"},
        };
        for (String[] body : bodies) {
            // Cleared before each row, so the counts cover one body only.
            press("Clear");
            choose(Shoals.creatureMenu, body[0]);
            press("Add");
            int flags = 0;
            for (int idx = 0; idx < world.nCount; idx++) {
                flags |= world.creatures[idx].flags;
                assertTrue(world.creatures[idx].isDraggable());
            }
            for (int idx = 0; idx < world.links.count; idx++) {
                flags |= world.links.links[idx].flags;
            }
            assertEquals(body[1] + " " + body[2] + " " + body[3],
                         world.nCount + " " + world.links.count + " "
                         + Integer.toHexString(flags & 0xefffffff), body[0]);
        }
        press("Clear");
        // mixture adds one organism, whose type is not 17.
        choose(Shoals.creatureMenu, "mixture");
        press("Add");
        assertEquals(1, world.idTable.count);
        assertNotEquals(17, world.creatures[0].type);
        // Restart brings back creatureLimit / 3 organisms, 10 with the reset limit. The egg added
        // afterwards lets the test check that Clear also empties the egg count.
        press("Restart");
        assertEquals(Population.creatureLimit / 3, world.idTable.count);
        egg(world.creatures[0], 2);
        press("Clear");
        assertEquals(0, world.nCount + world.links.count + world.idTable.count + World.eggCount);
        assertEquals("0", Shoals.eggsLabel.getText());
    }

    @Test
    void panelBoxesHideAndShowThePanels() {
        check(Shoals.eastPanelBox, false);
        assertNull(Shoals.eastPanel.getParent());
        check(Shoals.eastPanelBox, true);
        assertSame(app, Shoals.eastPanel.getParent());
        check(Shoals.westPanelBox, true);
        assertSame(app, Shoals.westPanel.getParent());
        // The west panel has a nonzero width once the box adds it.
        assertTrue(Shoals.westPanel.getWidth() > 0);
        check(Shoals.westPanelBox, false);
        assertNull(Shoals.westPanel.getParent());
    }

    // Delay sleeps each frame shown; Show leaves frames out, so the loop runs faster.
    @Test
    void delayAndShowMenusPaceTheLoop() throws Exception {
        choose(Shoals.delayMenu, "100");
        runner(true);
        try {
            // Engine.flags is read here as a count of passes of the loop. A delay of 100 allows
            // about 6 passes in 600 ms, and 7 leaves slack. With one frame in eight shown, at
            // least 16 passes are expected.
            int passes = Engine.flags;
            Thread.sleep(600);
            int everyFrame = Engine.flags - passes;
            assertTrue(everyFrame <= 7, "" + everyFrame);
            choose(Shoals.frameSkipMenu, "one frame in eight");
            passes = Engine.flags;
            Thread.sleep(600);
            assertTrue(Engine.flags - passes >= 16);
        } finally {
            runner(false);
            // Put back by hand because reset does not restore these menus.
            choose(Shoals.delayMenu, "0");
            choose(Shoals.frameSkipMenu, "every frame");
        }
    }

    @Test
    void westPanelRowsEditTheSelection() {
        Creature a = node(20000, 20000, 0);
        Creature b = node(60000, 20000, 0);
        LinkSettings link = world.links.linkPair(a, b, 100, 160, 7, 0);
        choose(Shoals.leftClickMenu, "select");
        click(LEFT, a);
        // 1 is InputEvent.SHIFT_MASK, so this shift click at 40000,20000, the midpoint between a
        // and b, adds the link to the selection.
        click(LEFT | 1, 40000, 20000);
        // SIZEFIX shows the selected link's size, 100, in sizeField.
        press("SIZEFIX");
        assertEquals("100", Shoals.sizeField.getText());
        Shoals.colourField.setText("9");
        press("COLOURSET");
        Shoals.sizeField.setText("30");
        press("SIZESET");
        Shoals.eField.setText("200");
        press("ESET");
        Shoals.ampField.setText("40");
        press("AMPSET");
        Shoals.phaseField.setText("7");
        press("PHASESET");
        assertEquals("9 30 7", (int) a.colour + " " + a.radius + " " + a.phase);
        assertEquals("9 30 200 40 7", link.colour + " " + link.size + " " + link.e + " "
                     + (int) link.amp + " " + link.phase);
        // b was not selected, so it keeps colour 448.
        assertEquals(448, b.colour);
        press("DESELECT_LINKS");
        assertEquals(0, link.flags);
        press("DESELECT_NODES");
        assertEquals(0, a.flags);
        click(LEFT, a);
        // a is selected again first, so DELETE removes it together with its link.
        press("DELETE");
        assertEquals(1, world.nCount);
        assertEquals(0, world.links.count);
    }

    @Test
    void optionBoxesSetTheirBitOnTheSelection() {
        Creature a = node(20000, 20000, 0);
        Creature b = node(60000, 20000, 0);
        LinkSettings link = world.links.linkPair(a, b, 160, 160, 7, 0x2000000);
        choose(Shoals.leftClickMenu, "select");
        // A shift click selects a alone. Each box then sets its bit on a only.
        click(LEFT | 1, a);
        Object[][] boxes = {
            {Shoals.dragBox, 0x10000000}, {Shoals.roundBox, 0x4000000},
            {Shoals.hollowBox, 0x2000000}, {Shoals.deadlyBox, 0x200000},
            {Shoals.eyeBox, 0x40000000}, {Shoals.oscillateBox, 0x10000},
            {Shoals.chaseBox, 0x20000000}, {Shoals.fearBox, 0x8000000},
            {Shoals.immuneBox, 0x1000000}, {Shoals.immortalBox, 0x800000},
            {Shoals.frozenBox, 0x40000},
        };
        for (Object[] box : boxes) {
            check((Checkbox) box[0], true);
            assertEquals(box[1], a.flags & (Integer) box[1]);
            assertEquals(0, b.flags);
        }
        // Checking the oscillate box also sets 0x40000000 on the link a shares with b, and
        // unchecking it clears that bit.
        assertEquals(0x40000000, link.flags & 0x40000000);
        // a stays at x 20000 while the frozen box is checked, and moves once it is unchecked.
        steps(20);
        assertEquals(20000, a.x);
        check(Shoals.oscillateBox, false);
        assertEquals(0, link.flags & 0x40000000);
        check(Shoals.frozenBox, false);
        steps(20);
        assertNotEquals(20000, a.x);
    }

    @Test
    void worldOptionsSwitchCollisionsLinksAndDoubleBuffering() throws Exception {
        Creature a = node(20000, 20000, 0);
        Creature b = node(21000, 20000, 0);
        // a and b start 1000 apart. With collisions off they stay 1000 apart; with collisions on
        // they are pushed further apart.
        check(Shoals.collisionsBox, false);
        steps(5);
        assertEquals(1000, b.x - a.x);
        check(Shoals.collisionsBox, true);
        steps(5);
        assertTrue(b.x - a.x > 1000);

        Creature c = node(20480, 60000, 0);
        Creature d = node(40960, 60000, 0);
        // The link's length starts at linkCost, and it carries the same bit the oscillate box puts
        // on links. With active links off the spacing stays 20480; with active links on it
        // changes.
        world.links.linkPair(c, d, world.linkCost(c, d), 160, 7, 0x40000000);
        check(Shoals.activeLinksBox, false);
        steps(20);
        assertEquals(20480, d.x - c.x);
        check(Shoals.activeLinksBox, true);
        steps(20);
        assertNotEquals(20480, d.x - c.x);

        // Turning double buffering on sets Engine.running, and render makes the image the size of
        // the canvas.
        check(Shoals.doubleBufferBox, true);
        assertTrue(Engine.running);
        Engine.render(0);
        assertEquals(Shoals.canvas.getSize(), new Dimension(Engine.image.getWidth(),
                                                            Engine.image.getHeight()));
        check(Shoals.doubleBufferBox, false);
        assertFalse(Engine.running);
        // Without double buffering, the run loop still handles what the controls queue.
        runner(true);
        try {
            app.actionPerformed(new ActionEvent(app, ActionEvent.ACTION_PERFORMED, "Clear"));
            await(() -> world.nCount == 0);
        } finally {
            runner(false);
        }
    }

    // The rules the controls rest on.

    @Test
    void killSkipsImmortalNodesAndInfectSkipsImmuneOnes() {
        // A pencil is chosen so each click reaches only the node under it. Kill leaves the
        // immortal node unchanged and infect leaves the immune node unchanged, but infect on the
        // immortal node sets both bits of 0x300000.
        Creature immortal = node(20000, 20000, 0x800000);
        Creature immune = node(40000, 20000, 0x1000000);
        choose(Shoals.brushMenu, "a pencil");
        choose(Shoals.leftClickMenu, "kill");
        click(LEFT, immortal);
        choose(Shoals.leftClickMenu, "infect");
        click(LEFT, immune);
        assertEquals(0x800000, immortal.flags);
        assertEquals(0x1000000, immune.flags);
        click(LEFT, immortal);
        assertEquals(0x300000, immortal.flags & 0x300000);
    }

    @Test
    void deadlyNodeInfectsATouchingNodeOfAnotherOrganismUnlessImmune() {
        // 0x1200000 is the deadly bit plus the immune bit, as in the option box table. Within one
        // tick the touching victim is infected, while the immune neighbour and the immune deadly
        // node itself are unchanged.
        Creature deadly = node(20000, 20000, 0x1200000);
        Creature victim = node(21000, 20000, 0);
        Creature immune = node(19000, 20000, 0x1000000);
        steps(1);
        assertEquals(0x300000, victim.flags & 0x300000);
        assertEquals(0x1000000, immune.flags);
        assertEquals(0x1200000, deadly.flags);
    }

    @Test
    void dyingNodeGoesWithItsLinksWhenItsCountdownEnds() {
        // The low byte of flags holds the countdown, 3 here, next to the dying bit 0x100000. After
        // two ticks the count is below 3 and the node remains. The third tick removes the node and
        // its link, leaving only the other organism's id.
        Creature dying = node(20000, 20000, 0x100000 | 3);
        Creature other = node(60000, 20000, 0);
        world.links.linkPair(dying, other, 600, 160, 7, 0);
        World.eggValue = 0;
        steps(2);
        assertEquals(2, world.nCount);
        assertTrue((dying.flags & 255) < 3);
        steps(1);
        assertEquals(1, world.nCount);
        assertEquals(0, world.links.count);
        assertEquals(1, world.idTable.count);
        assertEquals(other.id, world.idTable.ids[0]);
    }

    @Test
    void eggHatchesAtTheEggSizeButNotOnceItsOrganismIsGone() {
        choose(Shoals.creatureMenu, "worms");
        press("Add");
        Creature parent = world.creatures[0];
        Creature egg = egg(parent, 30);
        // A limit of 2 allows exactly one hatch. The radius 30 egg grows to the egg size of 31,
        // and the egg count is checked on every tick: 1 until then, 0 after.
        Population.creatureLimit = 2;
        slide(Shoals.eggSizeScroll, 31);
        for (int n = 0; n < 5000 && egg.radius < 31; n++) {
            Engine.tick();
            assertEquals(egg.radius < 31 ? 1 : 0, World.eggCount);
        }
        assertEquals(2, world.idTable.count);
        Creature young = world.creatures[world.nCount - 1];
        // The four worm nodes plus four hatched ones make 8 nodes. The newest hatched node has
        // radius 10.
        assertEquals(8, world.nCount);
        assertEquals(10, young.radius);

        Creature orphan = egg(young, 30);
        // Removes young's nodes except the egg. The loop runs downward so that, if removal shifts
        // later entries, none is skipped.
        for (int idx = world.nCount - 1; idx >= 0; idx--) {
            if (world.creatures[idx].id == young.id && world.creatures[idx] != orphan) {
                world.removeFromWorld(world.creatures[idx]);
            }
        }
        // Lowering the egg size to 30 removes the orphaned egg without hatching it, leaving the 4
        // worm nodes. The next tick drops young's id from the id table.
        slide(Shoals.eggSizeScroll, 30);
        assertEquals(4, world.nCount);
        assertEquals(0, World.eggCount);
        steps(1);
        assertEquals(1, world.idTable.count);
    }

    @Test
    void nSliderTrimsTheNewestNodesAndStopsLaying() {
        Creature old = node(20000, 20000, 0);
        Creature newest = node(40000, 20000, 0);
        world.links.linkPair(old, newest, 300, 160, 7, 0);
        // Moving the slider to 1 keeps the older node, drops the newest node and its link, and no
        // eggs appear in 3000 ticks. The slider is put back to 1000 at the end because reset does
        // not restore it.
        slide(Shoals.nScroll, 1);
        assertEquals(1, world.nCount);
        assertSame(old, world.creatures[0]);
        assertEquals(0, world.links.count);
        steps(3000);
        assertEquals(0, World.eggCount);
        slide(Shoals.nScroll, 1000);
    }

    @Test
    void linkToolDropsThePointersStandInWhenReleasedOffANode() {
        Creature a = node(20000, 20000, 0);
        choose(Shoals.leftClickMenu, "link");
        SimCanvas.toolMask = LEFT;
        Shoals.queueCommand(1, a.x, a.y);
        // Dragging from a to an empty point makes a link whose end is a type 999 node at the
        // pointer. Releasing off a node removes the link and that node, leaving only a.
        Shoals.queueCommand(5, 50000, 50000);
        Shoals.processCommands();
        assertEquals(1, world.links.count);
        assertEquals(50000, world.links.links[0].b.x);
        assertEquals(999, world.links.links[0].b.type);
        Shoals.queueCommand(4, 50000, 50000);
        Shoals.processCommands();
        assertEquals(0, world.links.count);
        assertEquals(1, world.nCount);
    }

    @Test
    void eachClickMenuSetsOnlyItsOwnAction() {
        // Passing a brush label to the left click menu's valueOf yields -99.
        assertEquals(-99, Shoals.leftClickMenu.valueOf("a pencil"));
        choose(Shoals.leftClickMenu, "grow");
        // The right menu's choice of shrink survives the later left choice of freeze.
        choose(Shoals.rightClickMenu, "shrink");
        choose(Shoals.leftClickMenu, "freeze");
        assertEquals(7, Shoals.leftClickAction);
        assertEquals(3, Shoals.rightClickAction);
    }

    @Test
    void reproCopiesAnOrganismAndAnEvoSpermsCopiesVary() {
        // Each type gives 6 nodes and 5 links, so Repro makes 12 nodes and a second organism.
        // Links idx and idx + 5 are matching parent and copy pairs with equal sizes. sperm copies
        // amp and phase exactly; evo sperm changes at least one of them.
        for (String type : new String[] {"sperm", "evo sperm"}) {
            press("Clear");
            choose(Shoals.creatureMenu, type);
            press("Add");
            press("Repro");
            assertEquals(2, world.idTable.count);
            assertEquals(12, world.nCount);
            int changed = 0;
            for (int idx = 0; idx < 5; idx++) {
                LinkSettings parent = world.links.links[idx];
                LinkSettings copy = world.links.links[idx + 5];
                assertEquals(parent.size, copy.size);
                changed += parent.amp != copy.amp || parent.phase != copy.phase ? 1 : 0;
            }
            assertEquals(type.equals("sperm"), changed == 0, type);
        }
    }
}
