/*
 * Runs an AWT applet, or a framed program through main, that builds slider, checkbox, menu and
 * button panels around a SimCanvas and drives a creature simulation on its own thread. start
 * builds every widget, lays out the panels, fills the 32-slot command queue, populates the engine
 * and starts run. run loops ticking the engine, draining queued commands, rendering and repainting
 * until a command sets runState. Most UI callbacks only queue numbered commands through
 * queueCommand, which processCommands executes on the simulation thread; some sliders, menus and
 * buttons write static fields directly. Pointer commands end in clickAt, which runs the action
 * chosen for the pressed button, and the brush tools sweep a line between the previous and current
 * point, hitting creatures in disc or clipped-square sprays. Every field is static, so the refresh
 * methods only work after start has created the widgets.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

/**
 * The one instance is stored in applet by start. It is the listener for every slider, checkbox,
 * menu and button that start creates, and the Runnable of the simulation thread. Everything else
 * is static, so handlers and the simulation loop meet only through shared static fields and the
 * command queue.
 */
public class Shoals extends Applet
    implements ActionListener, AdjustmentListener, ItemListener, Runnable {
    /**
     * Whether eastPanel is attached to the applet. Command 40 flips it and adds or removes the
     * panel to match, and it seeds the East panel checkbox.
     */
    public static boolean eastPanelShown = true;
    public static boolean drawBorders = true;
    /**
     * Flipped by the Active links checkbox, which itemStateChanged matches by its label; the box
     * starts from this value.
     */
    public static boolean activeLinks = true;
    /**
     * Flipped by the Boundaries checkbox on every change, so the box and this field must start
     * equal, as start makes them.
     */
    public static boolean boundaries = true;
    /**
     * Flipped by the O(n^2) checkbox, which start only places on screen when showExtraPanels is
     * set.
     */
    public static boolean useQuadratic = false;
    /**
     * When set, start hides the exhaust and leaves the like, follow and bias sliders out of the
     * east panel.
     */
    public static boolean compactLayout = false;
    /**
     * When set, start attaches the west panel and adds the N, size, quadratic and repro controls.
     */
    public static boolean showExtraPanels = false;
    public static boolean fastMode = false;
    public static boolean tinyMode = false;
    /**
     * Computed once during class initialisation from fastMode and tinyMode, so changing either
     * later does not change it. Reduced mode drops two creature kinds from the menu and picks a
     * different default creature.
     */
    public static boolean reducedMode = fastMode || tinyMode;
    public static boolean reducedA = reducedMode;
    public static boolean reducedB = reducedMode;
    /**
     * Starts equal to showExtraPanels so that the West panel checkbox agrees with whether start
     * attached the west panel.
     */
    public static boolean westPanelShown = showExtraPanels;
    /**
     * Set by dragSelected while a selected creature is being moved and cleared by endDrag;
     * selectAt makes no selection changes while it is set.
     */
    public static boolean dragging = false;

    /**
     * Fixed array of 32 reusable command slots created in start; only the first commandCount
     * entries are live.
     */
    public static Command[] commands;
    public static OptionMenu ignoreMenu;
    public static OptionMenu frameSkipMenu;
    public static OptionMenu brushMenu;
    public static OptionMenu qualityMenu;
    public static OptionMenu creatureMenu;
    public static OptionMenu leftClickMenu;
    public static OptionMenu delayMenu;
    public static OptionMenu rightClickMenu;
    public static OptionMenu linkStyleMenu;
    /**
     * The run loop keeps going while this is 0; command 9 sets it to 1.
     */
    public static int runState;
    /**
     * Number of live slots in commands; queueCommand raises it and processCommands resets it to 0
     * after each batch.
     */
    public static int commandCount = 0;
    /**
     * Which effect applyAt performs on a hit creature: 1 removes it, 18 kills it, 19 infects it.
     * deleteAt, killAt and infectAt set it before stamping.
     */
    public static int pendingTool;
    /**
     * When set, each batch ends by queueing a fresh click at lastX, lastY, so the click action
     * repeats at that point on every pass of the run loop.
     */
    public static boolean replayFlag = false;
    public static boolean showExhaust;
    /**
     * Flipped by the Detect collisions checkbox, which starts checked to match.
     */
    public static boolean detectCollisions = true;
    /**
     * While true, the Step countdown is frozen and every pass of run repaints regardless of
     * frameSkip.
     */
    public static boolean paused;
    /**
     * Passes left in a Step run. Each unpaused pass decrements it, and reaching 0 pauses again
     * through beginStep.
     */
    public static int stepsRemaining = 0;
    /**
     * Scratch values reused by strokeLine for stamp spacing, by dragSelected for the move delta
     * and by command 39 as loop counter and bound. Neither keeps a meaning between calls.
     */
    public static int scratchX;
    public static int scratchY;
    /**
     * Link size last computed by world.linkCost in linkSelected.
     */
    public static int linkSize;
    /**
     * Grey 0xb0b0b0, the background shared by many control rows.
     */
    public static final Color panelColour;
    /**
     * True until the first pointer event of a gesture has been handled. Tools use it to act once
     * per gesture, or to start a stroke at a single point; endDrag sets it back.
     */
    public static boolean firstClick = true;
    /**
     * Thread running run, created and started at the end of start.
     */
    public static volatile Thread runnerThread;
    public static Font buttonFont = new Font("Dialog", Font.BOLD, 12);
    /**
     * Random source for the strength that kill and infect write and for thinning the spray
     * patterns.
     */
    public static Hortensius32Fast random = new Hortensius32Fast();
    /**
     * Loop counters of sprayRect and sprayCircle, kept in static fields.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Previous pointer position. Strokes are drawn from the current point back to here, and
     * clickAt updates it after every click.
     */
    public static int lastX;
    public static int lastY;
    /**
     * Set to 1 by main; start then resizes the applet to 320 by 512.
     */
    public static int standalone;
    /**
     * Pointer position minus the grabbed creature's position, recorded on the first select event
     * so that dragging keeps the creature at the same spot under the pointer.
     */
    public static int dragOffsetX;
    public static int dragOffsetY;
    /**
     * Creature pinned by the current gesture: the one grabbed for dragging, the source of a link
     * being drawn, or the last one touched by a point action. endDrag clears it.
     */
    public static Creature selectedCreature;
    /**
     * Creature whose properties selectAt last loaded into the west panel, or the source that
     * cloneAt picked.
     */
    public static Creature selectedSecond;
    /**
     * Temporary creature with id 999 that follows the pointer as the loose end of a link being
     * drawn; endDrag clears it.
     */
    public static Creature linkTarget;
    /**
     * Creature found under the pointer when a link gesture ends.
     */
    public static Creature linkSource;
    /**
     * Creature found by the last applyAt probe.
     */
    public static Creature hitCreature;
    /**
     * Link whose properties selectAt last loaded into the west panel.
     */
    public static LinkSettings selectedLink;
    public static World world;
    /**
     * Rendering quality value from the quality menu; 7 is the abysmal entry.
     */
    public static int qualityLevel;
    /**
     * Item string of the latest ItemEvent: a checkbox's label or the text of the chosen menu
     * entry. itemStateChanged matches it against every menu and against some checkbox labels.
     */
    public static String lastItem;

    /**
     * One Panel per control row, built in start and then placed in eastPanel, westPanel or
     * southPanel. Which rows are placed depends on compactLayout and showExtraPanels.
     */
    public static Panel nPanel;
    public static Panel eggsPanel;
    public static Panel bufferPanel;
    public static Panel quadraticPanel;
    public static Panel biasPanel;
    public static Panel boundariesPanel;
    public static Panel linksPanel;
    public static Panel brushPanel;
    public static Panel collisionsPanel;
    public static Panel showPanel;
    public static Panel leftClickPanel;
    public static Panel rightClickPanel;
    public static Panel linkStylePanel;
    public static Panel linkWidthPanel;
    public static Panel frictionPanel;
    public static Panel speedPanel;
    public static Panel likePanel;
    public static Panel sizePanel;
    public static Panel eggSizePanel;
    public static Panel gravityPanel;
    public static Panel followPanel;
    public static Panel excitePanel;
    public static Panel qualityPanel;
    public static Panel creaturePanel;
    public static Panel generationPanel;
    public static Panel timePanel;
    public static Panel eastToggle;
    public static Panel westToggle;
    public static Panel restartPanel;
    public static Panel addPanel;
    public static Panel reproPanel;
    public static Panel pausedPanel;
    public static Panel stepPanel;
    public static Panel clearPanel;
    public static Panel bleachPanel;
    public static Panel countPanel;
    public static Panel verticalPanel;
    public static Panel deletePanel;
    public static Panel dragPanel;
    public static Panel deselectPanel;
    public static Panel immunePanel;
    public static Panel oscillatePanel;
    public static Panel deadlyPanel;
    public static Panel delayPanel;
    public static Panel spareOne;
    public static Panel spareTwo;
    public static Panel spareThree;
    public static Panel eastPanel;
    public static Panel westPanel;
    public static Panel eastBackPanel;
    public static Panel southPanel;

    /**
     * Sliders whose value is mirrored by the label with the same prefix; the refresh methods push
     * model values into both.
     */
    public static Scrollbar nScroll;
    public static Scrollbar eggsScroll;
    public static Scrollbar biasScroll;
    public static Scrollbar frictionScroll;
    public static Scrollbar speedScroll;
    public static Scrollbar likeScroll;
    public static Scrollbar sizeScroll;
    public static Scrollbar eggSizeScroll;
    public static Scrollbar gravityScroll;
    public static Scrollbar followScroll;
    public static Scrollbar verticalScroll;
    public static Scrollbar exciteScroll;
    public static Scrollbar creatureScroll;

    /**
     * Drawing surface placed in the centre of the applet.
     */
    public static SimCanvas canvas;
    /**
     * Restart, Add, Repro, Clear and Step set no action command, so AWT reports their labels. The
     * other buttons use explicit words such as COLOURSET.
     */
    public static Button restartButton;
    public static Button addButton;
    public static Button reproButton;
    public static Button clearButton;
    public static Button stepButton;
    public static Button colourSetButton;
    public static Button colourFixButton;
    public static Button sizeSetButton;
    public static Button sizeFixButton;
    public static Button eSetButton;
    public static Button eFixButton;
    public static Button ampSetButton;
    public static Button ampFixButton;
    public static Button phaseSetButton;
    public static Button phaseFixButton;
    public static Button deleteButton;
    public static Button deselectNodesButton;
    public static Button deselectLinksButton;
    public static Button deselectAllButton;

    public static Checkbox pausedBox;
    public static Checkbox eastPanelBox;
    public static Checkbox westPanelBox;
    /**
     * Two unlabelled radio buttons in one group. Both are constructed checked, and a group keeps
     * only one checked, so the later one ends up selected.
     */
    public static Checkbox radioFirst;
    public static Checkbox radioSecond;
    public static Checkbox doubleBufferBox;
    public static Checkbox boundariesBox;
    public static Checkbox activeLinksBox;
    public static Checkbox collisionsBox;
    public static Checkbox quadraticBox;
    public static Checkbox oscillateBox;
    public static Checkbox longBox;
    public static Checkbox shortBox;
    public static Checkbox bleachedBox;
    public static Checkbox hollowBox;
    public static Checkbox roundBox;
    public static Checkbox fearBox;
    public static Checkbox frozenBox;
    public static Checkbox deadlyBox;
    public static Checkbox immuneBox;
    public static Checkbox immortalBox;
    public static Checkbox dragBox;
    public static Checkbox chaseBox;
    public static Checkbox eyeBox;

    public static Label generationLabel;
    public static Label timeLabel;
    public static Label sizeTextLabel;
    public static Label nLabel;
    public static Label eggsLabel;
    public static Label biasLabel;
    public static Label frictionLabel;
    public static Label speedLabel;
    public static Label sizeLabel;
    public static Label eggSizeLabel;
    public static Label likeLabel;
    public static Label gravityLabel;
    public static Label followLabel;
    public static Label exciteLabel;
    public static Label creatureLabel;

    /**
     * Each property row pairs a read-only Value field, filled when something is selected, with an
     * editable Field. The > button copies value to field, and Set applies the field.
     */
    public static TextField colourField;
    public static TextField colourValue;
    public static TextField sizeValue;
    public static TextField sizeField;
    public static TextField eValue;
    public static TextField eField;
    public static TextField ampValue;
    public static TextField ampField;
    public static TextField phaseValue;
    public static TextField phaseField;
    /**
     * Read by command 23, which falls back to 32 for either one that does not parse.
     */
    public static TextField widthField;
    public static TextField heightField;
    public static TextField stepCountField;

    /**
     * Background of eastBackPanel.
     */
    public static Color gridColour;
    /**
     * Stroke pattern: 0 pencil (single point), 1 brush, 2 toothbrush, 3 aerosol, 4 potato
     * printing. It picks both the stamp spacing in strokeLine and the pattern in applyTool.
     */
    public static int brushType;
    public static int width;
    public static int height;
    public static int creatureType;
    /**
     * Mask tested against Engine.flags. With 0 every pass repaints, while 1, 3 or 7 repaint only
     * on passes where those low bits of Engine.flags are all zero.
     */
    public static int frameSkip;
    /**
     * Milliseconds slept after each repaint; 0 skips the sleep.
     */
    public static int delay;
    /**
     * Action codes that clickAt runs for the two mouse buttons, taken from the values of the click
     * menus.
     */
    public static int leftClickAction;
    public static int rightClickAction;
    public static Applet applet;

    static {
        // Defaults set at class initialisation; start reads them to preselect menu entries.
        panelColour = new Color(0xb0b0b0);
        standalone = 0;
        gridColour = Color.gray;
        brushType = 4;
        // 17 is the mixture entry. In reduced mode the default is 19 (snake 2) with fastMode and
        // 20 (evo sperm) otherwise, both of which reduced mode still lists.
        creatureType = reducedMode ? (fastMode ? 19 : 20) : 17;
        frameSkip = 0;
        delay = 0;
        // Left click selects (20) and right click kills (18) by default.
        leftClickAction = 20;
        rightClickAction = 18;
    }

    /**
     * Does nothing; all construction happens in start, which builds a new set of widgets each time
     * it runs.
     */
    public final void init() {
    }

    /**
     * Builds the interface and then starts the simulation. The order matters: widgets exist before
     * the refresh methods write to them, the command slots exist before the thread that drains
     * them starts, and the engine is populated before refreshAll copies its values into the
     * sliders.
     */
    public final void start() {
        applet = this;
        // Viewport size handed to the engine; commands 23 and 31 change these fields later.
        width = 144;
        height = 110;
        Engine.setViewport(width, height);
        canvas = new SimCanvas(this);
        paused = false;

        // Both layouts use quality 7; they differ only in whether exhaust is shown.
        if (compactLayout) {
            showExhaust = false;
            qualityLevel = 7;
        } else {
            showExhaust = true;
            qualityLevel = 7;
        }

        eastPanel = new Panel();
        // A single column with as many rows as panels are added.
        eastPanel.setLayout(new GridLayout(0, 1, 0, 0));
        westPanel = new Panel();
        westPanel.setLayout(new GridLayout(0, 1, 0, 0));
        eastBackPanel = new Panel();
        southPanel = new Panel();
        // A single row with as many columns as panels are added.
        southPanel.setLayout(new GridLayout(1, 0, 0, 0));

        nPanel = new Panel();
        eggsPanel = new Panel();
        bufferPanel = new Panel();
        quadraticPanel = new Panel();
        biasPanel = new Panel();
        boundariesPanel = new Panel();
        linksPanel = new Panel();
        brushPanel = new Panel();
        collisionsPanel = new Panel();
        showPanel = new Panel();
        leftClickPanel = new Panel();
        rightClickPanel = new Panel();
        linkStylePanel = new Panel();
        linkWidthPanel = new Panel();
        frictionPanel = new Panel();
        speedPanel = new Panel();
        likePanel = new Panel();
        sizePanel = new Panel();
        eggSizePanel = new Panel();
        gravityPanel = new Panel();
        followPanel = new Panel();
        excitePanel = new Panel();
        qualityPanel = new Panel();
        creaturePanel = new Panel();
        generationPanel = new Panel();
        timePanel = new Panel();
        eastToggle = new Panel();
        westToggle = new Panel();
        restartPanel = new Panel();
        reproPanel = new Panel();
        addPanel = new Panel();
        pausedPanel = new Panel();
        stepPanel = new Panel();
        clearPanel = new Panel();
        bleachPanel = new Panel();
        countPanel = new Panel();
        verticalPanel = new Panel();
        deletePanel = new Panel();
        dragPanel = new Panel();
        deselectPanel = new Panel();
        immunePanel = new Panel();
        oscillatePanel = new Panel();
        deadlyPanel = new Panel();
        delayPanel = new Panel();
        spareOne = new Panel();
        spareTwo = new Panel();
        spareThree = new Panel();

        setBackground(Color.black);
        eastBackPanel.setBackground(gridColour);
        eastPanel.setBackground(Color.lightGray);
        westPanel.setBackground(Color.lightGray);
        southPanel.setBackground(Color.lightGray);
        // A menu with no entries added; itemStateChanged still consults it and queues command 14
        // when it reports a value.
        ignoreMenu = new OptionMenu(this);

        countPanel.setBackground(panelColour);
        countPanel.setLayout(new BorderLayout(0, 8));
        countPanel.add("West", new Label("Creatures:", Label.RIGHT));
        // An AWT scrollbar stops at maximum minus visible amount, so this one runs from 0 to 100.
        creatureScroll = new Scrollbar(Scrollbar.HORIZONTAL, 0, 10, 0, 110);
        creatureScroll.addAdjustmentListener(this);
        countPanel.add("Center", creatureScroll);
        // refreshCreatures, run from refreshAll at the end of start, replaces this text with the
        // real limit.
        creatureLabel = new Label("XXX", Label.LEFT);
        countPanel.add("East", creatureLabel);

        nPanel.setBackground(panelColour);
        nPanel.setLayout(new BorderLayout(0, 8));
        nPanel.add("West", new Label("N:", Label.RIGHT));
        // Range 0 to 1000, that is 1100 minus the visible 100; the eggs slider below has the same
        // range.
        nScroll = new Scrollbar(Scrollbar.HORIZONTAL, 0, 100, 0, 1100);
        nScroll.addAdjustmentListener(this);
        nPanel.add("Center", nScroll);
        nLabel = new Label("XXX", Label.LEFT);
        nPanel.add("East", nLabel);

        eggsPanel.setBackground(panelColour);
        eggsPanel.setLayout(new BorderLayout(0, 8));
        eggsPanel.add("West", new Label("Eggs:", Label.RIGHT));
        eggsScroll = new Scrollbar(Scrollbar.HORIZONTAL, 0, 100, 0, 1100);
        eggsScroll.addAdjustmentListener(this);
        eggsPanel.add("Center", eggsScroll);
        eggsLabel = new Label("XXX", Label.LEFT);
        eggsPanel.add("East", eggsLabel);
        // Must come after both sliders and both labels exist, since it writes to all four.
        refreshCounts();

        bufferPanel.setBackground(panelColour);
        // Matched by its label in itemStateChanged, where it queues command 29 to flip
        // Engine.running.
        doubleBufferBox = new Checkbox("Double buffering");
        doubleBufferBox.addItemListener(this);
        bufferPanel.add(doubleBufferBox);

        quadraticBox = new Checkbox("Use O(n^2) algorithm");
        quadraticBox.addItemListener(this);
        quadraticPanel.add(quadraticBox);

        biasPanel.setBackground(panelColour);
        biasPanel.setLayout(new BorderLayout(0, 8));
        biasPanel.add("West", new Label("Bias:", Label.RIGHT));
        // Range -180 to 180, that is 270 minus the visible 90.
        biasScroll = new Scrollbar(Scrollbar.HORIZONTAL, 0, 90, -180, 270);
        biasScroll.addAdjustmentListener(this);
        biasPanel.add("Center", biasScroll);
        biasLabel = new Label("  0", Label.LEFT);
        biasPanel.add("East", biasLabel);

        verticalPanel.setLayout(new BorderLayout(0, 8));
        // Vertical slider from 0 to 1000, starting at 1000.
        verticalScroll = new Scrollbar(Scrollbar.VERTICAL, 1000, 50, 0, 1050);
        verticalScroll.addAdjustmentListener(this);
        verticalPanel.add("Center", verticalScroll);

        boundariesBox = new Checkbox("Boundaries");
        boundariesBox.setState(boundaries);
        boundariesBox.addItemListener(this);
        boundariesPanel.add(boundariesBox);

        activeLinksBox = new Checkbox("Active links");
        activeLinksBox.setState(activeLinks);
        activeLinksBox.addItemListener(this);
        linksPanel.add(activeLinksBox);

        collisionsPanel.setBackground(panelColour);
        collisionsBox = new Checkbox("Detect collisions");
        // Starts checked to agree with detectCollisions.
        collisionsBox.setState(true);
        collisionsBox.addItemListener(this);
        collisionsPanel.add(collisionsBox);

        CheckboxGroup orientationGroup = new CheckboxGroup();
        radioFirst = new Checkbox("", orientationGroup, true);
        radioFirst.addItemListener(this);
        radioSecond = new Checkbox("", orientationGroup, true);
        radioSecond.addItemListener(this);

        showPanel.add(new Label("Show", Label.RIGHT));
        frameSkipMenu = new OptionMenu(this);
        frameSkipMenu.addItem("every frame", 0);
        frameSkipMenu.addItem("every other frame", 1);
        frameSkipMenu.addItem("one frame in four", 3);
        frameSkipMenu.addItem("one frame in eight", 7);
        // Preselects the entry that carries the current frameSkip value.
        frameSkipMenu.choice.select(frameSkipMenu.indexOfValue(frameSkip));
        showPanel.add(frameSkipMenu.choice);

        leftClickPanel.add(new Label("Left-click to", Label.RIGHT));
        leftClickMenu = new OptionMenu(this);
        // Each value is an action code understood by applyAction.
        leftClickMenu.addItem("infect", 19);
        leftClickMenu.addItem("kill", 18);
        leftClickMenu.addItem("select", 20);
        leftClickMenu.addItem("delete", 1);
        leftClickMenu.addItem("grow", 2);
        leftClickMenu.addItem("shrink", 3);
        leftClickMenu.addItem("link", 4);
        leftClickMenu.addItem("unlink", 5);
        leftClickMenu.addItem("clone", 21);
        leftClickMenu.addItem("follow", 13);
        leftClickMenu.addItem("fear", 17);
        leftClickMenu.addItem("ignore", 14);
        leftClickMenu.addItem("sight", 12);
        leftClickMenu.addItem("blind", 11);
        leftClickMenu.addItem("freeze", 7);
        leftClickMenu.addItem("melt", 8);
        leftClickMenu.addItem("drag", 15);
        leftClickMenu.addItem("don't drag", 16);
        leftClickMenu.addItem("active feet", 22);
        leftClickMenu.addItem("inactive", 23);
        leftClickMenu.addItem("read colour", 10);
        leftClickMenu.addItem("set colour", 9);
        leftClickMenu.addItem("unlink all", 6);
        leftClickMenu.choice.select(leftClickMenu.indexOfValue(leftClickAction));
        leftClickPanel.add(leftClickMenu.choice);

        rightClickPanel.add(new Label("Right-click to", Label.RIGHT));
        // Same entries and codes as the left-click menu; itemStateChanged tells the two apart by
        // event source.
        rightClickMenu = new OptionMenu(this);
        rightClickMenu.addItem("infect", 19);
        rightClickMenu.addItem("kill", 18);
        rightClickMenu.addItem("select", 20);
        rightClickMenu.addItem("delete", 1);
        rightClickMenu.addItem("grow", 2);
        rightClickMenu.addItem("shrink", 3);
        rightClickMenu.addItem("link", 4);
        rightClickMenu.addItem("unlink", 5);
        rightClickMenu.addItem("clone", 21);
        rightClickMenu.addItem("follow", 13);
        rightClickMenu.addItem("fear", 17);
        rightClickMenu.addItem("ignore", 14);
        rightClickMenu.addItem("sight", 12);
        rightClickMenu.addItem("blind", 11);
        rightClickMenu.addItem("freeze", 7);
        rightClickMenu.addItem("melt", 8);
        rightClickMenu.addItem("drag", 15);
        rightClickMenu.addItem("don't drag", 16);
        rightClickMenu.addItem("active feet", 22);
        rightClickMenu.addItem("inactive", 23);
        rightClickMenu.addItem("read colour", 10);
        rightClickMenu.addItem("set colour", 9);
        rightClickMenu.addItem("unlink all", 6);
        rightClickMenu.choice.select(rightClickMenu.indexOfValue(rightClickAction));
        rightClickPanel.add(rightClickMenu.choice);

        // Property rows are local and not kept in fields; their buttons report through action
        // commands such as COLOURFIX and COLOURSET.
        Container colourRow = new Panel();
        colourRow.add(new Label("Colour:", Label.RIGHT));
        colourValue = new TextField("0", 2);
        colourValue.setColumns(2);
        colourValue.setEditable(false);
        colourRow.add(colourValue);
        colourFixButton = new Button(">");
        colourFixButton.setActionCommand("COLOURFIX");
        colourFixButton.addActionListener(this);
        colourRow.add(colourFixButton);
        colourField = new TextField("511", 2);
        colourField.setColumns(2);
        colourRow.add(colourField);
        colourSetButton = new Button("Set");
        colourSetButton.setActionCommand("COLOURSET");
        colourSetButton.addActionListener(this);
        colourRow.add(colourSetButton);

        Container sizeRow = new Panel();
        sizeRow.add(new Label("Size:", Label.RIGHT));
        sizeValue = new TextField("0", 3);
        sizeValue.setColumns(2);
        sizeValue.setEditable(false);
        sizeRow.add(sizeValue);
        sizeFixButton = new Button(">");
        sizeFixButton.setActionCommand("SIZEFIX");
        sizeFixButton.addActionListener(this);
        sizeRow.add(sizeFixButton);
        sizeField = new TextField("100", 3);
        sizeField.setColumns(2);
        sizeRow.add(sizeField);
        sizeSetButton = new Button("Set");
        sizeSetButton.setActionCommand("SIZESET");
        sizeSetButton.addActionListener(this);
        sizeRow.add(sizeSetButton);

        Container eRow = new Panel();
        eRow.add(new Label("E:", Label.RIGHT));
        eValue = new TextField("0", 3);
        eValue.setColumns(2);
        eValue.setEditable(false);
        eRow.add(eValue);
        eFixButton = new Button(">");
        eFixButton.setActionCommand("EFIX");
        eFixButton.addActionListener(this);
        eRow.add(eFixButton);
        eField = new TextField("100", 3);
        eField.setColumns(2);
        eRow.add(eField);
        eSetButton = new Button("Set");
        eSetButton.setActionCommand("ESET");
        eSetButton.addActionListener(this);
        eRow.add(eSetButton);

        Container ampRow = new Panel();
        ampRow.add(new Label("Amp:", Label.RIGHT));
        ampValue = new TextField("0", 3);
        ampValue.setColumns(2);
        ampValue.setEditable(false);
        ampRow.add(ampValue);
        ampFixButton = new Button(">");
        ampFixButton.setActionCommand("AMPFIX");
        ampFixButton.addActionListener(this);
        ampRow.add(ampFixButton);
        ampField = new TextField("100", 3);
        ampField.setColumns(2);
        ampRow.add(ampField);
        ampSetButton = new Button("Set");
        ampSetButton.setActionCommand("AMPSET");
        ampSetButton.addActionListener(this);
        ampRow.add(ampSetButton);

        Container phaseRow = new Panel();
        phaseRow.add(new Label("Phase:", Label.RIGHT));
        phaseValue = new TextField("0", 3);
        phaseValue.setColumns(2);
        phaseValue.setEditable(false);
        phaseRow.add(phaseValue);
        phaseFixButton = new Button(">");
        phaseFixButton.setActionCommand("PHASEFIX");
        phaseFixButton.addActionListener(this);
        phaseRow.add(phaseFixButton);
        phaseField = new TextField("100", 3);
        phaseField.setColumns(2);
        phaseRow.add(phaseField);
        phaseSetButton = new Button("Set");
        phaseSetButton.setActionCommand("PHASESET");
        phaseSetButton.addActionListener(this);
        phaseRow.add(phaseSetButton);

        deleteButton = new Button("Delete");
        deleteButton.setActionCommand("DELETE");
        deleteButton.addActionListener(this);
        deletePanel.add(deleteButton);

        immuneBox = new Checkbox("Immune");
        immuneBox.addItemListener(this);
        immunePanel.add(immuneBox);

        immortalBox = new Checkbox("Immortal");
        immortalBox.addItemListener(this);
        immunePanel.add(immortalBox);

        oscillateBox = new Checkbox("Oscillate");
        oscillateBox.addItemListener(this);
        oscillatePanel.add(oscillateBox);

        chaseBox = new Checkbox("Chase");
        chaseBox.addItemListener(this);
        oscillatePanel.add(chaseBox);

        fearBox = new Checkbox("Fear");
        fearBox.addItemListener(this);
        oscillatePanel.add(fearBox);

        dragBox = new Checkbox("Drag");
        dragBox.addItemListener(this);
        dragPanel.add(dragBox);

        roundBox = new Checkbox("Round");
        roundBox.addItemListener(this);
        dragPanel.add(roundBox);

        hollowBox = new Checkbox("Hollow");
        hollowBox.addItemListener(this);
        dragPanel.add(hollowBox);

        deadlyBox = new Checkbox("Deadly");
        deadlyBox.addItemListener(this);
        deadlyPanel.add(deadlyBox);

        frozenBox = new Checkbox("Frozen");
        frozenBox.addItemListener(this);
        deadlyPanel.add(frozenBox);

        eyeBox = new Checkbox("Eye");
        eyeBox.addItemListener(this);
        deadlyPanel.add(eyeBox);

        deselectPanel.add(new Label("Deselect", Label.RIGHT));
        deselectNodesButton = new Button("nodes");
        deselectNodesButton.setActionCommand("DESELECT_NODES");
        deselectNodesButton.addActionListener(this);
        deselectPanel.add(deselectNodesButton);
        deselectLinksButton = new Button("links");
        deselectLinksButton.setActionCommand("DESELECT_LINKS");
        deselectLinksButton.addActionListener(this);
        deselectPanel.add(deselectLinksButton);
        deselectAllButton = new Button("all");
        deselectAllButton.setActionCommand("DESELECT_ALL");
        deselectAllButton.addActionListener(this);
        deselectPanel.add(deselectAllButton);

        linkStylePanel.add(new Label("Links are", Label.RIGHT));
        linkStyleMenu = new OptionMenu(this);
        linkStyleMenu.addItem("solid", 1);
        linkStyleMenu.addItem("dotted", 2);
        linkStyleMenu.addItem("circle", 3);
        linkStyleMenu.addItem("point", 5);
        linkStyleMenu.addItem("invisible", 0);
        // Preselects from the current LinkSettings.style.
        linkStyleMenu.choice.select(linkStyleMenu.indexOfValue(LinkSettings.style));
        linkStylePanel.add(linkStyleMenu.choice);

        CheckboxGroup lineWeightGroup = new CheckboxGroup();
        linkWidthPanel.add(new Label("...and...", Label.RIGHT));
        // Short starts checked. Choosing short queues command 33 with width 1, and long queues it
        // with width 0.
        shortBox = new Checkbox("short", lineWeightGroup, true);
        shortBox.addItemListener(this);
        longBox = new Checkbox("long", lineWeightGroup, false);
        longBox.addItemListener(this);
        linkWidthPanel.add(shortBox);
        linkWidthPanel.add(longBox);

        bleachPanel.add(new Label("...and...", Label.RIGHT));
        bleachedBox = new Checkbox("bleached", false);
        bleachedBox.addItemListener(this);
        bleachPanel.add(bleachedBox);

        delayPanel.setBackground(panelColour);
        delayPanel.add(new Label("Delay:", Label.RIGHT));
        delayMenu = new OptionMenu(this);
        delayMenu.addItem("0", 0);
        delayMenu.addItem("1", 1);
        delayMenu.addItem("2", 2);
        delayMenu.addItem("5", 5);
        delayMenu.addItem("10", 10);
        delayMenu.addItem("20", 20);
        delayMenu.addItem("50", 50);
        delayMenu.addItem("100", 100);
        delayMenu.addItem("200", 200);
        delayMenu.addItem("512", 512);
        delayMenu.choice.select(delayMenu.indexOfValue(delay));
        delayPanel.add(delayMenu.choice);
        spareOne.setBackground(panelColour);
        spareTwo.setBackground(panelColour);
        spareThree.setBackground(panelColour);

        frictionPanel.setLayout(new BorderLayout(0, 8));
        frictionPanel.add("West", new Label("Friction:", Label.RIGHT));
        // Range 0 to 256; the initial 12 is overwritten by refreshFriction just below.
        frictionScroll = new Scrollbar(Scrollbar.HORIZONTAL, 0, 100, 0, 356);
        frictionScroll.addAdjustmentListener(this);
        frictionPanel.add("Center", frictionScroll);
        frictionLabel = new Label("12", Label.LEFT);
        frictionPanel.add("East", frictionLabel);
        refreshFriction();

        speedPanel.setBackground(panelColour);
        speedPanel.setLayout(new BorderLayout(0, 8));
        speedPanel.add("West", new Label("Speed:", Label.RIGHT));
        // The slider works in units of 32 of Creature.speed, so a speed of 3200 shows as 100.
        // Range 0 to 400.
        speedScroll = new Scrollbar(Scrollbar.HORIZONTAL, Creature.speed >> 5, 50, 0, 450);
        speedScroll.addAdjustmentListener(this);
        speedPanel.add("Center", speedScroll);
        speedLabel = new Label("" + (Creature.speed >> 5), Label.LEFT);
        speedPanel.add("East", speedLabel);

        excitePanel.setLayout(new BorderLayout(0, 8));
        excitePanel.add("West", new Label("Excite:", Label.RIGHT));
        // Excite is shown divided by 64. The maximum of 46 + 63 = 109 minus the visible 10 gives a
        // range of 0 to 99.
        exciteScroll = new Scrollbar(Scrollbar.HORIZONTAL, World.excite >> 6, 10, 0, 46 + 63);
        exciteScroll.addAdjustmentListener(this);
        excitePanel.add("Center", exciteScroll);
        exciteLabel = new Label("" + (World.excite >> 6), Label.LEFT);
        excitePanel.add("East", exciteLabel);

        likePanel.setBackground(panelColour);
        likePanel.setLayout(new BorderLayout(0, 8));
        likePanel.add("West", new Label("Like:", Label.RIGHT));
        // Like is shown divided by 256 over 0 to 500; refreshLike replaces the initial 64.
        likeScroll = new Scrollbar(Scrollbar.HORIZONTAL, 0, 100, 0, 600);
        likeScroll.addAdjustmentListener(this);
        likePanel.add("Center", likeScroll);
        likeLabel = new Label("64", Label.LEFT);
        likePanel.add("East", likeLabel);
        refreshLike();

        sizePanel.setLayout(new BorderLayout(0, 8));
        sizePanel.add("West", new Label("Size:", Label.RIGHT));
        // Range 2 to 50.
        sizeScroll = new Scrollbar(Scrollbar.HORIZONTAL, 20, 20, 2, 70);
        sizeScroll.addAdjustmentListener(this);
        sizePanel.add("Center", sizeScroll);
        sizeLabel = new Label("XX", Label.LEFT);
        sizePanel.add("East", sizeLabel);

        eggSizePanel.setLayout(new BorderLayout(0, 8));
        eggSizePanel.add("West", new Label("Egg size:", Label.RIGHT));
        // Range 2 to 127, the largest value that the byte cast in adjustmentValueChanged keeps
        // unchanged.
        eggSizeScroll = new Scrollbar(Scrollbar.HORIZONTAL, 48, 20, 2, 147);
        eggSizeScroll.addAdjustmentListener(this);
        eggSizePanel.add("Center", eggSizeScroll);
        eggSizeLabel = new Label("XXX", Label.LEFT);
        eggSizePanel.add("East", eggSizeLabel);
        refreshEggSizes();

        gravityPanel.setBackground(panelColour);
        gravityPanel.setLayout(new BorderLayout(0, 8));
        gravityPanel.add("West", new Label("Gravity:", Label.RIGHT));
        // Gravity has no refresh method: the slider starts at 10 while the label shows
        // World.gravity, and both follow the slider once it moves.
        gravityScroll = new Scrollbar(Scrollbar.HORIZONTAL, 10, 80, 0, 580);
        gravityScroll.addAdjustmentListener(this);
        gravityPanel.add("Center", gravityScroll);
        gravityLabel = new Label("" + World.gravity, Label.LEFT);
        gravityPanel.add("East", gravityLabel);

        followPanel.setLayout(new BorderLayout(0, 8));
        followPanel.add("West", new Label("Follow:", Label.RIGHT));
        followScroll = new Scrollbar(Scrollbar.HORIZONTAL, 0, 80, 0, 580);
        followScroll.addAdjustmentListener(this);
        followPanel.add("Center", followScroll);
        // refreshFollow, called just below, replaces this text with World.follow.
        followLabel = new Label("192", Label.LEFT);
        followPanel.add("East", followLabel);
        refreshFollow();

        qualityPanel.setBackground(panelColour);
        qualityPanel.add(new Label("Quality:", Label.RIGHT));
        qualityMenu = new OptionMenu(this);
        // Values are not in menu order: best 0, poor 1, medium 3, terrible 5, abysmal 7, and each
        // "<" variant is one above its base entry.
        qualityMenu.addItem("best", 0);
        qualityMenu.addItem("medium", 3);
        qualityMenu.addItem("< medium", 4);
        qualityMenu.addItem("poor", 1);
        qualityMenu.addItem("< poor", 2);
        qualityMenu.addItem("terrible", 5);
        qualityMenu.addItem("< terrible", 6);
        qualityMenu.addItem("abysmal", 7);
        qualityMenu.addItem("< abysmal", 8);
        qualityMenu.choice.select(qualityMenu.indexOfValue(qualityLevel));
        qualityPanel.add(qualityMenu.choice);

        // No action command is set, so AWT reports the label, and actionPerformed matches the text
        // Add.
        addButton = new Button("Add");
        addButton.addActionListener(this);
        addButton.setFont(buttonFont);
        addPanel.setLayout(new BorderLayout(0, 0));
        addPanel.add(addButton);

        reproButton = new Button("Repro");
        reproButton.addActionListener(this);
        reproButton.setFont(buttonFont);
        reproPanel.setLayout(new BorderLayout(0, 0));
        reproPanel.add(reproButton);

        creatureMenu = new OptionMenu(this);
        creatureMenu.addItem("mixture", 17);
        creatureMenu.addItem("sperm", 9);
        creatureMenu.addItem("tadpoles", 4);
        creatureMenu.addItem("worms", 1);
        creatureMenu.addItem("snakes", 0);
        creatureMenu.addItem("footballers", 2);

        // Reduced mode leaves out amoebas (3) and bacteria (5).
        if (!reducedMode) {
            creatureMenu.addItem("amoebas", 3);
            creatureMenu.addItem("bacteria", 5);
        }

        creatureMenu.addItem("spiders", 7);
        creatureMenu.addItem("spiney", 8);
        creatureMenu.addItem("plants", 6);
        creatureMenu.addItem("triped", 10);
        creatureMenu.addItem("square", 13);
        creatureMenu.addItem("dumbell", 15);
        creatureMenu.addItem("kite", 16);
        creatureMenu.addItem("snake 1", 18);
        creatureMenu.addItem("snake 2", 19);
        creatureMenu.addItem("evo sperm", 20);
        creatureMenu.choice.select(creatureMenu.indexOfValue(creatureType));
        creaturePanel.add(creatureMenu.choice);

        brushPanel.add(new Label("Use", Label.RIGHT));
        brushMenu = new OptionMenu(this);
        brushMenu.addItem("a pencil", 0);
        brushMenu.addItem("a brush", 1);
        brushMenu.addItem("a toothbrush", 2);
        brushMenu.addItem("an aerosol", 3);
        brushMenu.addItem("potato printing", 4);
        brushMenu.choice.select(brushMenu.indexOfValue(brushType));
        brushPanel.add(brushMenu.choice);

        generationPanel.add(new Label("Generation:", Label.RIGHT));
        generationLabel = new Label("0       ", Label.LEFT);
        generationPanel.add(generationLabel);

        timePanel.add(new Label("Time/gen:", Label.RIGHT));
        timeLabel = new Label("0  ", Label.LEFT);
        timePanel.add(timeLabel);
        sizeTextLabel = new Label("size:", Label.RIGHT);
        stepPanel.setBackground(panelColour);
        // The label also serves as the action command. Command 7 relabels the button Cancel and
        // beginStep relabels it Step, so the same button sends either word.
        stepButton = new Button("Step");
        stepButton.addActionListener(this);
        stepButton.setFont(buttonFont);
        stepPanel.add(stepButton);
        // Number of passes for a Step run, parsed by command 7.
        stepCountField = new TextField("1", 0);
        stepPanel.add(sizeTextLabel);
        stepPanel.add(stepCountField);
        pausedPanel.setBackground(panelColour);
        pausedBox = new Checkbox("Paused");
        pausedBox.addItemListener(this);
        pausedPanel.add(pausedBox);

        eastToggle.setBackground(panelColour);
        eastPanelBox = new Checkbox("East panel");
        eastPanelBox.addItemListener(this);
        // Starts in agreement with eastPanelShown; every later change queues command 40 to flip
        // the panel.
        eastPanelBox.setState(eastPanelShown);
        eastToggle.add(eastPanelBox);

        westToggle.setBackground(panelColour);
        westPanelBox = new Checkbox("West panel");
        westPanelBox.addItemListener(this);
        westPanelBox.setState(westPanelShown);
        westToggle.add(westPanelBox);

        restartButton = new Button("Restart");
        restartButton.addActionListener(this);
        restartButton.setFont(buttonFont);
        restartButton.setForeground(Color.red);
        restartPanel.setLayout(new BorderLayout(0, 0));
        restartPanel.add(restartButton);

        clearButton = new Button("Clear");
        clearButton.addActionListener(this);
        clearButton.setFont(buttonFont);
        clearButton.setForeground(Color.red);
        clearPanel.setLayout(new BorderLayout(0, 0));
        clearPanel.add(clearButton);
        refreshSpeed();
        // Panels are attached only after every row is built. The order of the adds below sets the
        // top-to-bottom and left-to-right order inside the grids.
        setLayout(new BorderLayout(0, 0));
        add("South", southPanel);
        add("East", eastPanel);

        // Matches the initial westPanelShown, so command 41 later toggles from a consistent state.
        if (showExtraPanels) {
            add("West", westPanel);
        }

        add("Center", canvas);
        eastPanel.add(countPanel);

        if (showExtraPanels) {
            eastPanel.add(nPanel);
            eastPanel.add(sizePanel);
        }

        eastPanel.add(eggsPanel);
        eastPanel.add(eggSizePanel);
        eastPanel.add(speedPanel);
        eastPanel.add(frictionPanel);
        eastPanel.add(gravityPanel);
        eastPanel.add(excitePanel);

        // Compact layout leaves out the like, follow and bias sliders.
        if (!compactLayout) {
            eastPanel.add(likePanel);
            eastPanel.add(followPanel);
            eastPanel.add(biasPanel);
        }

        eastPanel.add(linkStylePanel);
        eastPanel.add(linkWidthPanel);
        eastPanel.add(bleachPanel);
        eastPanel.add(qualityPanel);
        eastPanel.add(leftClickPanel);
        eastPanel.add(rightClickPanel);
        eastPanel.add(stepPanel);
        eastPanel.add(pausedPanel);
        westPanel.add(delayPanel);
        westPanel.add(brushPanel);
        westPanel.add(showPanel);
        westPanel.add(colourRow);
        westPanel.add(sizeRow);
        westPanel.add(eRow);
        westPanel.add(ampRow);
        westPanel.add(phaseRow);
        westPanel.add(deletePanel);
        westPanel.add(dragPanel);
        westPanel.add(deadlyPanel);
        westPanel.add(oscillatePanel);
        westPanel.add(immunePanel);
        westPanel.add(deselectPanel);
        westPanel.add(collisionsPanel);
        westPanel.add(linksPanel);
        westPanel.add(bufferPanel);

        if (showExtraPanels) {
            westPanel.add(quadraticPanel);
        }

        southPanel.add(westToggle);
        southPanel.add(creaturePanel);

        if (showExtraPanels) {
            southPanel.add(reproPanel);
        }

        southPanel.add(addPanel);
        southPanel.add(clearPanel);
        southPanel.add(restartPanel);
        southPanel.add(eastToggle);
        // Step is enabled only while paused.
        updateStepButton();
        // The 32 slots must exist before any listener queues a command and before the runner
        // thread drains them.
        commands = new Command[32];

        for (int idx = 0; idx < 32; idx++) {
            commands[idx] = new Command(0, 0, 0);
        }

        // The new population is read back into every slider and label before the first frame is
        // drawn.
        Engine.populate();
        refreshAll();
        canvas.setup();
        // From here on run executes alongside the AWT event thread.
        runnerThread = new Thread(this);
        runnerThread.start();
        if (standalone != 0) {
            resize(320, 512);
        }

        // Resolved last; loadCodeBase falls back to the working directory when the applet code
        // base cannot be read.
        loadCodeBase();
    }

    /**
     * Resynchronises the N and egg sliders and labels.
     */
    public static void refreshCounts() {
        refreshN();
        refreshEggs();
    }

    /**
     * Shows world.nCount, while command 27 labels with World.nValue.
     */
    public static void refreshN() {
        nScroll.setValue(world.nCount);
        nLabel.setText("" + world.nCount);
    }

    public static void refreshEggs() {
        eggsScroll.setValue(World.eggCount);
        eggsLabel.setText("" + World.eggCount);
    }

    /**
     * Shows Population.creatureLimit, which creatureScroll writes directly.
     */
    public static void refreshCreatures() {
        creatureScroll.setValue(Population.creatureLimit);
        creatureLabel.setText("" + Population.creatureLimit);
    }

    public static void refreshEggSizes() {
        refreshSize();
        refreshEggSize();
    }

    public static void refreshSize() {
        sizeScroll.setValue(World.size);
        sizeLabel.setText("" + World.size);
    }

    public static void refreshEggSize() {
        eggSizeScroll.setValue(World.eggSize);
        eggSizeLabel.setText("" + World.eggSize);
    }

    public static void refreshFollow() {
        followScroll.setValue(World.follow);
        followLabel.setText("" + World.follow);
    }

    /**
     * The slider works in units of 256: a like of 16384 shows as 64.
     */
    public static void refreshLike() {
        likeScroll.setValue(World.like >> 8);
        likeLabel.setText("" + (World.like >> 8));
    }

    public static void refreshSpeed() {
        speedScroll.setValue(Creature.speed >> 5);
        speedLabel.setText("" + (Creature.speed >> 5));
    }

    /**
     * Units of 64: an excite of 6336 shows as 99.
     */
    public static void refreshExcite() {
        exciteScroll.setValue(World.excite >> 6);
        exciteLabel.setText("" + (World.excite >> 6));
    }

    public static void refreshFriction() {
        frictionScroll.setValue(Creature.friction);
        frictionLabel.setText("" + Creature.friction);
    }

    /**
     * Pushes the model values into their sliders and labels and asks the engine to redraw.
     * Gravity, bias and the vertical slider are not touched.
     */
    public static void refreshAll() {
        refreshCounts();
        refreshEggSizes();
        refreshFollow();
        refreshLike();
        refreshSpeed();
        refreshFriction();
        refreshExcite();
        refreshCreatures();
        Engine.dirty = true;
    }

    /**
     * Sets Resources.codeBase from the applet's code base. When that throws, it uses the current
     * working directory as a file URL. If that also fails it only prints the error, leaving
     * Resources.codeBase as it was.
     */
    public final void loadCodeBase() {
        try {
            Resources.codeBase = getCodeBase();
        } catch (Exception codeBaseError) {
            try {
                final String currentDir = System.getProperty("user.dir");
                Resources.codeBase = new File(currentDir).toURI().toURL();
            } catch (Exception urlError) {
                printMessage("Error: " + urlError.toString());
            }
        }
    }

    /**
     * Simulation loop on runnerThread. Each pass ticks the engine, advances a Step run, drains
     * queued commands, renders while the engine is running, and repaints subject to frameSkip and
     * delay, until runState leaves 0.
     */
    public final void run() {
        // Resetting runState on entry means that a 1 left by an earlier stop does not end a fresh
        // thread at once.
        for (runState = 0; runState == 0; ) {
            Engine.tick();
            // Example: a Step of 3 with the engine running sets stepsRemaining to 3. Three
            // unpaused passes bring it to 0, and beginStep pauses again.
            if (!paused && stepsRemaining > 0) {
                if (--stepsRemaining == 0) {
                    beginStep();
                }
            }
            // Queued commands are applied on every pass; only the off-screen picture waits for
            // the engine to be running (double buffering).
            if (commandCount != 0) {
                processCommands();
            }
            if (Engine.running) {
                Engine.render(SimCanvas.drawMode);
            }
            // Example: with frameSkip 3, only passes where the two low bits of Engine.flags are
            // clear repaint. While paused, every pass repaints.
            if ((Engine.flags & frameSkip) == 0 || paused) {
                canvas.repaint();
                if (delay > 0) {
                    try {
                        // An interrupt only cuts the sleep short; the loop carries on.
                        Thread.sleep(delay);
                    } catch (InterruptedException ex) {
                    }
                }
                // Gives other threads a chance to run after each repaint. Passes that skip the
                // repaint also skip the sleep and the yield.
                Thread.yield();
            }
        }
        Thread.yield();
    }

    /**
     * Ends or cancels a Step run: clears the countdown, pauses, enables the paused-only buttons
     * and restores the Step label, which also restores the button's action command.
     */
    public static final void beginStep() {
        stepsRemaining = 0;
        paused = true;
        updateButtons();
        stepButton.setLabel("Step");
    }

    /**
     * Queues command 9 so that run exits after its next batch, then removes every widget; start
     * builds a new set.
     */
    public final void stop() {
        queueCommand(9, 0, 0);
        removeAll();
    }

    // Runs the commands that the UI callbacks queued, on the simulation thread.
    public static final synchronized void processCommands() {
        // commandCount is read on each iteration. No other thread can add to the queue meanwhile,
        // because queueCommand needs the same class lock.
        for (int idx = 0; idx < commandCount; idx++) {
            switch (commands[idx].type) {
                // 12 adds creatures, then resynchronises the sliders.
                case 12:
                    Engine.spawn();
                    refreshAll();
                    break;
                // 1, 5 and 2 are pointer presses and moves that all end in clickAt; 3 only records
                // the position.
                case 1:
                    clickAt(commands[idx].x, commands[idx].y);
                    break;
                case 5:
                    dragClickAt(commands[idx].x, commands[idx].y);
                    break;
                case 2:
                    repeatClickAt(commands[idx].x, commands[idx].y);
                    break;
                case 3:
                    lastX = commands[idx].x;
                    lastY = commands[idx].y;
                    break;
                // 4 ends a pointer gesture.
                case 4:
                    endDrag(commands[idx].x, commands[idx].y);
                    break;
                // 22 is Cancel, sent by the Step button.
                case 22:
                    beginStep();
                    break;
                // 7 starts a Step run: it unpauses, parses the count and relabels the button
                // Cancel. While the engine is not running one pass is added, so a count of 5 gives
                // 6 passes. A field that fails to parse gives 1. A result of 0 or less never
                // counts down to beginStep, so the run goes on until Cancel.
                case 7:
                    paused = false;

                    try {
                        stepsRemaining = Integer.parseInt(stepCountField.getText());
                        if (!Engine.running) {
                            stepsRemaining++;
                        }
                    } catch (Exception parseError) {
                        stepsRemaining = 1;
                    }
                    updateButtons();
                    stepButton.setLabel("Cancel");
                    break;
                case 6:
                    Engine.clear();
                    refreshAll();
                    break;
                // 23 resizes from the text fields, each falling back to 32 if it does not parse.
                // resizeApplet then cancels any drag and resynchronises the sliders.
                case 23:
                    try {
                        width = Integer.parseInt(widthField.getText());
                    } catch (Exception parseError) {
                        width = 32;
                    }

                    try {
                        height = Integer.parseInt(heightField.getText());
                    } catch (Exception parseError) {
                        height = 32;
                    }

                    resizeApplet();
                    break;
                // 9 ends the run loop after this batch; commands after it in the same batch still
                // run.
                case 9:
                    runState = 1;
                    break;
                // 29, sent by the Double buffering box, flips Engine.running, which gates
                // rendering in run and the extra Step pass. It also drops any highlight and any
                // canvas drag in progress.
                case 29:
                    Engine.running = !Engine.running;
                    Engine.dirty = true;
                    SimCanvas.clearHighlight();
                    SimCanvas.dragIndex = -1;
                    break;
                // 27 and 28 carry the slider value in x.
                case 27:
                    World.nValue = commands[idx].x;
                    world.applyN();
                    nLabel.setText("" + World.nValue);
                    Engine.dirty = true;
                    break;
                case 28:
                    World.eggValue = commands[idx].x;
                    world.applyEggs();
                    eggsLabel.setText("" + World.eggValue);
                    Engine.dirty = true;
                    break;
                // 30 restarts: clear, repopulate, resynchronise.
                case 30:
                    Engine.clear();
                    Engine.populate();
                    refreshAll();
                    break;
                // 8 flips pause for the Paused box and enables or disables Step to match.
                case 8:
                    paused = !paused;
                    updateStepButton();
                    break;
                // 31 sets a square size from x.
                case 31:
                    width = commands[idx].x;
                    height = width;
                    resizeApplet();
                    break;
                case 35:
                    world.deselectNodes();
                    break;
                case 36:
                    world.links.deselectLinks();
                    break;
                // 34 deletes selected creatures and then selected links.
                case 34:
                    world.deleteSelected();
                    world.links.deleteSelected();
                    break;
                // 37 passes the size to creatures as a byte and to links unchanged, so a size of
                // 300 becomes 44 for creatures.
                case 37:
                    world.setSize((byte) commands[idx].x);
                    world.links.setSize(commands[idx].x);
                    break;
                case 38:
                    world.links.setE(commands[idx].x);
                    break;
                // 32 flips bleached; 33 sets the link width from x, 1 for short and 0 for long.
                case 32:
                    LinkSettings.bleached = !LinkSettings.bleached;
                    Engine.dirty = true;
                    break;
                case 33:
                    LinkSettings.width = commands[idx].x;
                    Engine.dirty = true;
                    break;
                // 40 and 41 attach or detach a side panel from this thread and then revalidate the
                // layout.
                case 40:
                    eastPanelShown = !eastPanelShown;
                    if (eastPanelShown) {
                        applet.add("East", eastPanel);
                    } else {
                        applet.remove(eastPanel);
                    }
                    applet.validate();
                    break;
                case 41:
                    westPanelShown = !westPanelShown;
                    if (westPanelShown) {
                        applet.add("West", westPanel);
                    } else {
                        applet.remove(westPanel);
                    }
                    applet.validate();
                    break;
                // 39 reproduces each id. The count is copied to scratchY first, so the loop runs
                // exactly as many times as there were ids when it began, even if reproduce changes
                // the count. An empty table skips the loop but still resynchronises.
                case 39:
                    if (world.idTable.count > 0) {
                        scratchY = world.idTable.count;
                        for (scratchX = 0; scratchX < scratchY; scratchX++) {
                            world.idTable.reproduce(world.idTable.ids[scratchX], world);
                        }
                    }
                    refreshAll();
                    break;
                default:
                    break;
            }
        }
        // The batch is cleared only after every command has run, so the replayed click below lands
        // in slot 0 of the next batch.
        commandCount = 0;
        if (replayFlag) {
            // Uses the position recorded by the last click, so the same action repeats at that
            // point on every pass.
            queueCommand(1, lastX, lastY);
        }
    }

    /**
     * Cancels any canvas drag and resynchronises the sliders; the new width and height stay in the
     * static fields.
     */
    public static final void resizeApplet() {
        SimCanvas.dragIndex = -1;
        refreshAll();
    }

    /**
     * Appends to a fixed queue of 32 preallocated Command slots, filled in place so the UI threads
     * never allocate. When all 32 are taken the command is dropped without notice, so a burst of
     * events between two simulation ticks can lose input. The queue is filled and emptied under
     * the class's lock, so that nothing queued while processCommands runs is lost.
     */
    public static final synchronized void queueCommand(int type, int x, int y) {
        if (commandCount < 32) {
            commands[commandCount].type = type;
            commands[commandCount].x = x;
            commands[commandCount].y = y;
            commandCount++;
        }
    }

    /**
     * Slider handler on the event thread. N and eggs go through the queue as commands 27 and 28;
     * every other slider writes its model field directly here. The ifs are independent, but each
     * event has one source, so one branch runs.
     */
    public final void adjustmentValueChanged(AdjustmentEvent event) {
        int value;
        if (event.getSource() == nScroll) {
            queueCommand(27, event.getValue(), 0);
        }
        if (event.getSource() == eggsScroll) {
            queueCommand(28, event.getValue(), 0);
        }
        if (event.getSource() == creatureScroll) {
            // The creature limit is written directly, not queued.
            Population.creatureLimit = event.getValue();
            creatureLabel.setText("" + Population.creatureLimit);
        }
        if (event.getSource() == biasScroll) {
            value = event.getValue();
            // Maps -180 to 180 onto -16 to 16 by integer division: 90 gives 8, 100 gives 8 (1600 /
            // 180), and -180 gives -16.
            Creature.bias = (byte) (value * 16 / 180);
            biasLabel.setText("" + value);
        }
        if (event.getSource() == verticalScroll) {
            value = event.getValue();
            World.verticalValue = value;

            Engine.dirty = true;
            // Moving the vertical slider also resets Engine.stepRate to 1.
            Engine.stepRate = 1;
        }
        if (event.getSource() == frictionScroll) {
            value = event.getValue();
            Creature.friction = value;
            frictionLabel.setText("" + value);
        }
        if (event.getSource() == speedScroll) {
            value = event.getValue();
            // Stores the value times 32, the inverse of refreshSpeed: 100 becomes 3200.
            Creature.speed = value << 5;
            speedLabel.setText("" + value);
        }
        if (event.getSource() == sizeScroll) {
            value = event.getValue();
            // The slider tops out at 50, within byte range; world.refreshBirth and a redraw follow
            // the new limit.
            world.setSizeLimit((byte) value);
            sizeLabel.setText("" + value);
            world.refreshBirth();
            Engine.dirty = true;
        }
        if (event.getSource() == eggSizeScroll) {
            value = event.getValue();
            world.setEggSizeLimit((byte) value);
            eggSizeLabel.setText("" + value);
            world.refreshBirth();
            Engine.dirty = true;
        }
        if (event.getSource() == gravityScroll) {
            value = event.getValue();
            World.gravity = value;
            gravityLabel.setText("" + value);
        }
        if (event.getSource() == followScroll) {
            value = event.getValue();
            World.follow = value;
            followLabel.setText("" + value);
        }
        if (event.getSource() == likeScroll) {
            value = event.getValue();
            // Like is stored times 256 and excite times 64, matching the shifts in refreshLike and
            // refreshExcite.
            World.like = value << 8;
            likeLabel.setText("" + value);
        }
        if (event.getSource() == exciteScroll) {
            value = event.getValue();
            World.excite = value << 6;
            exciteLabel.setText("" + value);
        }
    }

    /**
     * Checkbox and menu handler on the event thread. It first looks up the item string in every
     * OptionMenu, then reacts to the event source for the checkboxes, and finally matches some
     * checkbox labels directly.
     */
    public final void itemStateChanged(ItemEvent event) {
        if (event != null) {
            lastItem = (String) event.getItem();
        }
        // valueOf gives -99 for strings the menu does not hold, and that sentinel decides which
        // menu the item came from.
        if (brushMenu.valueOf(lastItem) != -99) {
            brushType = brushMenu.valueOf(lastItem);
        }
        if (ignoreMenu.valueOf(lastItem) != -99) {
            queueCommand(14, 0, 0);
        }
        if (frameSkipMenu.valueOf(lastItem) != -99) {
            // The new frameSkip takes effect on the next pass of run.
            frameSkip = frameSkipMenu.valueOf(lastItem);
            Engine.dirty = true;
        }
        if (creatureMenu.valueOf(lastItem) != -99) {
            creatureType = creatureMenu.valueOf(lastItem);
        }
        // Both click menus hold the same strings, so the event source decides which button's
        // action changes.
        if (leftClickMenu.valueOf(lastItem) != -99) {
            if (event.getSource() == leftClickMenu.choice) {
                leftClickAction = leftClickMenu.valueOf(lastItem);
            }
        }
        if (rightClickMenu.valueOf(lastItem) != -99) {
            if (event.getSource() == rightClickMenu.choice) {
                rightClickAction = rightClickMenu.valueOf(lastItem);
            }
        }
        if (delayMenu.valueOf(lastItem) != -99) {
            // run reads the new delay at its next repaint.
            delay = delayMenu.valueOf(lastItem);
        }
        if (linkStyleMenu.valueOf(lastItem) != -99) {
            LinkSettings.style = linkStyleMenu.valueOf(lastItem);
            Engine.dirty = true;
        }
        if (qualityMenu.valueOf(lastItem) != -99) {
            qualityLevel = qualityMenu.valueOf(lastItem);
            Engine.dirty = true;
        }
        if (event.getSource() == pausedBox) {
            queueCommand(8, 0, 0);
        }
        if (event.getSource() == shortBox) {
            queueCommand(33, 1, 0);
        }
        if (event.getSource() == bleachedBox) {
            queueCommand(32, 0, 0);
        }
        if (event.getSource() == longBox) {
            queueCommand(33, 0, 0);
        }
        if (event.getSource() == eastPanelBox) {
            queueCommand(40, 0, 0);
        }
        if (event.getSource() == westPanelBox) {
            queueCommand(41, 0, 0);
        }
        // Matched by label rather than by source: the Double buffering box queues command 29,
        // which flips Engine.running.
        if (lastItem.equals("Double buffering")) {
            queueCommand(29, 0, 0);
        }
        if (lastItem.equals("Use O(n^2) algorithm")) {
            // Flipped directly here rather than queued.
            useQuadratic = !useQuadratic;
        }
        if (event.getSource() == oscillateBox) {
            // Each setFlags call passes a mask with one bit cleared, plus either that bit or 0.
            // Here 0xfffeffff clears creature bit 0x10000, and links get bit 0x40000000 the same
            // way.
            world.setFlags(0xfffeffff, oscillateBox.getState() ? 0x10000 : 0);
            world.links.setFlags(0xbfffffff, oscillateBox.getState() ? 0x40000000 : 0);
        }
        if (event.getSource() == fearBox) {
            world.setFlags(0xf7ffffff, fearBox.getState() ? 0x8000000 : 0);
        }
        if (event.getSource() == chaseBox) {
            world.setFlags(0xdfffffff, chaseBox.getState() ? 0x20000000 : 0);
        }
        if (event.getSource() == hollowBox) {
            // Hollow, round, drag, frozen and eye also request a redraw; the other flag boxes do
            // not.
            world.setFlags(0xfdffffff, hollowBox.getState() ? 0x2000000 : 0);
            Engine.dirty = true;
        }
        if (event.getSource() == roundBox) {
            world.setFlags(0xfbffffff, roundBox.getState() ? 0x4000000 : 0);
            Engine.dirty = true;
        }
        if (event.getSource() == dragBox) {
            world.setFlags(0xefffffff, dragBox.getState() ? 0x10000000 : 0);
            Engine.dirty = true;
        }
        if (event.getSource() == immortalBox) {
            world.setFlags(0xff7fffff, immortalBox.getState() ? 0x800000 : 0);
        }
        if (event.getSource() == immuneBox) {
            world.setFlags(0xfeffffff, immuneBox.getState() ? 0x1000000 : 0);
        }
        if (event.getSource() == frozenBox) {
            world.setFlags(0xfffbffff, frozenBox.getState() ? 0x40000 : 0);
            Engine.dirty = true;
        }
        if (event.getSource() == deadlyBox) {
            world.setFlags(0xffdfffff, deadlyBox.getState() ? 0x200000 : 0);
        }
        if (event.getSource() == eyeBox) {
            // Eye uses creature bit 0x40000000, which sightAt also sets and blindAt clears.
            world.setFlags(0xbfffffff, eyeBox.getState() ? 0x40000000 : 0);
            Engine.dirty = true;
        }
        if (event.getSource() == boundariesBox) {
            // Flipped rather than read from the box, so it relies on the box and the field
            // starting equal.
            boundaries = !boundaries;
        }
        if (lastItem.equals("Show exhaust")) {
            showExhaust = !showExhaust;
            Engine.dirty = true;
        }
        if (lastItem.equals("Active links")) {
            // Active links and Detect collisions are matched by label and flipped.
            activeLinks = !activeLinks;
            Engine.dirty = true;
        }
        if (lastItem.equals("Detect collisions")) {
            detectCollisions = !detectCollisions;
        }
    }

    /**
     * Button handler on the event thread. Commands that change the population or selection go
     * through the queue, while colour, amp and phase are applied to the world directly here. A
     * text field that is not a number makes Integer.parseInt throw NumberFormatException out of
     * this handler, and nothing is applied.
     */
    public final void actionPerformed(ActionEvent actionEvent) {
        String actionCommand = actionEvent.getActionCommand();

        if (actionCommand.equals("Restart")) {
            queueCommand(30, 0, 0);
        } else if (actionCommand.equals("Add")) {
            queueCommand(12, 0, 0);
        } else if (actionCommand.equals("Repro")) {
            queueCommand(39, 0, 0);
        } else if (actionCommand.equals("Clear")) {
            queueCommand(6, 0, 0);
        } else if (actionCommand.equals("Step")) {
            queueCommand(7, 0, 0);
        } else if (actionCommand.equals("Resize")) {
            queueCommand(23, 0, 0);
        } else if (actionCommand.equals("Cancel")) {
            queueCommand(22, 0, 0);
        } else if (actionCommand.equals("COLOURFIX")) {
            // The > buttons copy the value read from the last selection into the editable field.
            colourField.setText(colourValue.getText());
        } else if (actionCommand.equals("COLOURSET")) {
            // Parsed once for creatures and again for links; both parses read the same text.
            world.setColour(Integer.parseInt(colourField.getText()));
            world.links.setColour(Integer.parseInt(colourField.getText()));
        } else if (actionCommand.equals("SIZEFIX")) {
            sizeField.setText(sizeValue.getText());
        } else if (actionCommand.equals("SIZESET")) {
            queueCommand(37, Integer.parseInt(sizeField.getText()), 0);
        } else if (actionCommand.equals("EFIX")) {
            eField.setText(eValue.getText());
        } else if (actionCommand.equals("ESET")) {
            queueCommand(38, Integer.parseInt(eField.getText()), 0);
        } else if (actionCommand.equals("AMPFIX")) {
            ampField.setText(ampValue.getText());
        } else if (actionCommand.equals("AMPSET")) {
            // Cast to char, so values wrap modulo 65536.
            world.links.setAmp((char) Integer.parseInt(ampField.getText()));
        } else if (actionCommand.equals("PHASEFIX")) {
            phaseField.setText(phaseValue.getText());
        } else if (actionCommand.equals("PHASESET")) {
            // Cast to byte for both links and creatures: 200 becomes -56.
            int phase = Integer.parseInt(phaseField.getText());
            world.links.setPhase((byte) phase);
            world.setPhase((byte) phase);
        } else if (actionCommand.equals("DELETE")) {
            queueCommand(34, 0, 0);
        } else if (actionCommand.equals("DESELECT_NODES")) {
            queueCommand(35, 0, 0);
        } else if (actionCommand.equals("DESELECT_LINKS")) {
            queueCommand(36, 0, 0);
        } else if (actionCommand.equals("DESELECT_ALL")) {
            // Deselect all is nodes and then links, sent as two commands.
            queueCommand(35, 0, 0);
            queueCommand(36, 0, 0);
        } else if (actionCommand.equals("FOLLOW")) {
            // 0xc7ffffff clears chase 0x20000000, drag 0x10000000 and fear 0x8000000 together, so
            // these four commands leave at most one of the three set.
            world.setFlags(0xc7ffffff, 0x20000000);
        } else if (actionCommand.equals("FEAR")) {
            world.setFlags(0xc7ffffff, 0x8000000);
        } else if (actionCommand.equals("DRAG")) {
            world.setFlags(0xc7ffffff, 0x10000000);
        } else if (actionCommand.equals("IGNORE")) {
            world.setFlags(0xc7ffffff, 0);
        } else if (actionCommand.equals("OSC")) {
            // Oscillation is switched on links and creatures together, with the same bits as the
            // Oscillate box.
            world.links.setFlags(0xbfffffff, 0x40000000);
            world.setFlags(0xfffeffff, 0x10000);
        } else if (actionCommand.equals("DONTOSC")) {
            world.links.setFlags(0xbfffffff, 0);
            world.setFlags(0xfffeffff, 0);
        } else if (actionCommand.equals("ROUND")) {
            world.setFlags(0xfbffffff, 0x4000000);
        } else if (actionCommand.equals("HOLLOW")) {
            world.setFlags(0xfdffffff, 0x2000000);
        } else if (actionCommand.equals("IMMORTAL")) {
            world.setFlags(0xff7fffff, 0x800000);
        } else if (actionCommand.equals("IMMUNE")) {
            world.setFlags(0xfeffffff, 0x1000000);
        }
    }

    /**
     * Step is usable only while paused.
     */
    public static void updateStepButton() {
        stepButton.setEnabled(paused);
    }

    /**
     * Restart, Add, Clear, Repro and the Paused box are enabled only while paused; beginStep and
     * command 7 call this when pause changes.
     */
    public static void updateButtons() {
        pausedBox.setEnabled(paused);
        restartButton.setEnabled(paused);
        addButton.setEnabled(paused);
        clearButton.setEnabled(paused);
        reproButton.setEnabled(paused);
    }

    /**
     * Stamps applyTool at evenly spaced points from (x1, y1) towards (x2, y2). Spacing comes from
     * brushType, and the count is distance / 256 divided by that spacing. When the scaled distance
     * is no more than the spacing, the count becomes distance + 2 instead, and it is never fewer
     * than 2. The loop stops one step short of (x2, y2); callers pass the new point first and
     * lastX, lastY second, so the previous point is not stamped again.
     */
    private static final void strokeLine(int x1, int y1,
                                         int x2, int y2) {
        float px = x1;
        float py = y1;
        final float dist;

        switch (brushType) {
            default:
                scratchX = 1;
                break;
            case 1:
                scratchX = 4;
                break;
            case 2:
                scratchX = 16;
                break;
            case 3:
                scratchX = 8;
                break;
            case 4:
                scratchX = 12;
                break;
        }
        dist = (MathUtil.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) +
                2) / 256;

        float steps;
        // Example: a distance of 2560 with potato printing (spacing 12) gives (2560 + 2) / 256,
        // about 10, which is within 12, so about 12 stamps.
        if (dist <= scratchX) {
            steps = dist + 2;
        } else {
            steps = dist / scratchX;
        }

        if (steps < 2) {
            steps = 2;
        }
        float dx = (x2 - x1) / steps;
        float dy = (y2 - y1) / steps;
        for (int idx = 0; idx < (int) steps; idx++) {
            applyTool((int) px, (int) py);
            px += dx;
            py += dy;
        }
    }

    /**
     * Applies pendingTool to the creature under (x, y), if there is one. Kill (18) skips immortal
     * creatures (bit 0x800000) and infect (19) skips immune ones (bit 0x1000000). Both replace the
     * low byte of flags with 255 minus random.nextInt(64) and set bit 0x100000; infect also sets
     * the deadly bit 0x200000. The change is reported to idTable.markDirty.
     */
    private static final void applyAt(int x, int y) {
        hitCreature = world.creatureAt(x, y);
        if (hitCreature != null) {
            switch (pendingTool) {
                default:
                    break;
                case 18:
                    if ((hitCreature.flags & 0x800000) == 0) {
                        // & binds before | and + before |, so the result is (flags & ~0xff) |
                        // ((255 - r) + 0x100000); with r = 10 the low byte becomes 245.
                        hitCreature.flags = (hitCreature.flags & -256 |
                                             (255 - random.nextInt(64)) +
                                             0x100000);
                        world.idTable.markDirty(hitCreature.id);
                    }
                    break;
                case 1:
                    // Links are removed first, then the creature is removed from the world.
                    deleteCreature(hitCreature);
                    world.removeFromWorld(hitCreature);
                    break;
                case 19:
                    if ((hitCreature.flags & 0x1000000) == 0) {
                        hitCreature.flags = (hitCreature.flags & -256 |
                                             (255 - random.nextInt(64)) +
                                             0x100000 + 0x200000);
                        world.idTable.markDirty(hitCreature.id);
                    }
                    break;
            }
        }
    }

    /**
     * Runs the left-click action when toolMask bit 16 is set and the right-click action when bit 4
     * is set; with both set, both run. The point is then stored as lastX, lastY, the start of the
     * next stroke.
     */
    public static void clickAt(int x, int y) {
        if ((SimCanvas.toolMask & 16) != 0) {
            applyAction(x, y, leftClickAction);
        }

        if ((SimCanvas.toolMask & 4) != 0) {
            applyAction(x, y, rightClickAction);
        }

        lastX = x;
        lastY = y;
    }

    /**
     * Dispatches an action code from the click menus; unknown codes do nothing.
     */
    public static void applyAction(int x, int y, int action) {
        switch (action) {
            default:
                break;
            case 19:
                infectAt(x, y);
                break;
            case 18:
                killAt(x, y);
                break;
            case 20:
                selectAt(x, y);
                break;
            case 1:
                deleteAt(x, y);
                break;
            case 2:
                growAt(x, y);
                break;
            case 3:
                shrinkAt(x, y);
                break;
            case 4:
                linkAt(x, y);
                break;
            case 5:
                unlinkAt(x, y);
                break;
            case 21:
                cloneAt(x, y);
                break;
            case 13:
                followAt(x, y);
                break;
            case 17:
                fearAt(x, y);
                break;
            case 14:
                ignoreAt(x, y);
                break;
            case 12:
                sightAt(x, y);
                break;
            case 11:
                blindAt(x, y);
                break;
            case 7:
                freezeAt(x, y);
                break;
            case 8:
                meltAt(x, y);
                break;
            case 15:
                dragAt(x, y);
                break;
            case 16:
                dontDragAt(x, y);
                break;
            case 22:
                activeFeetAt(x, y);
                break;
            case 23:
                inactiveAt(x, y);
                break;
            case 10:
                readColourAt(x, y);
                break;
            case 9:
                setColourAt(x, y);
                break;
            case 6:
                unlinkAllAt(x, y);
                break;
        }
    }

    public static void dragClickAt(int x, int y) {
        clickAt(x, y);
    }

    public static void repeatClickAt(int x, int y) {
        clickAt(x, y);
    }

    /**
     * Finishes a gesture. linkSelected must run before selectedCreature and linkTarget are
     * cleared, since it needs both.
     */
    public static void endDrag(int x, int y) {
        linkSelected(x, y);
        firstClick = true;
        selectedCreature = null;
        linkTarget = null;
        dragging = false;
    }

    /**
     * Stroke tool: the first event of a gesture stamps at the point, and later events stroke from
     * the new point back to the previous one, so fast pointer motion leaves no gaps.
     */
    public static void deleteAt(int x, int y) {
        pendingTool = 1;
        if (firstClick) {
            firstClick = false;
            applyTool(x, y);
        } else {
            strokeLine(x, y, lastX, lastY);
        }
    }

    /**
     * Same stroke pattern as deleteAt, with the kill tool.
     */
    public static void killAt(int x, int y) {
        pendingTool = 18;
        if (firstClick) {
            firstClick = false;
            applyTool(x, y);
        } else {
            strokeLine(x, y, lastX, lastY);
        }
    }

    /**
     * Same stroke pattern as deleteAt, with the infect tool.
     */
    public static void infectAt(int x, int y) {
        pendingTool = 19;
        if (firstClick) {
            firstClick = false;
            applyTool(x, y);
        } else {
            strokeLine(x, y, lastX, lastY);
        }
    }

    /**
     * Acts once per gesture on the creature under the first event: resetState, then the radius
     * plus one for both resize arguments. The byte cast turns a radius of 127 into -128.
     */
    public static void growAt(int x, int y) {
        if (firstClick) {
            firstClick = false;
            selectedCreature = world.creatureAt(x, y);
            if (selectedCreature != null) {
                selectedCreature.resetState();
                selectedCreature.resize((byte) (selectedCreature.radius + 1),
                                        (byte) (selectedCreature.radius + 1));
                Engine.dirty = true;
            }
        }
    }

    /**
     * Outside a drag, with neither toolMask bit 1 nor bit 2 set, the old node and link selection
     * is cleared first. A creature under the point gets selected bit 0x80000. With bit 2 set the
     * bit is toggled instead, but only on the gesture's first event, so moving does not flip it
     * back and forth. The creature's flags and values are then loaded into the west panel
     * controls. With no creature there, the same is done for a link, using link bit 0x2000000.
     */
    public static void selectAt(int x, int y) {
        if (!dragging) {
            if ((SimCanvas.toolMask & 3) == 0) {
                world.deselectNodes();
                world.links.deselectLinks();
                selectedSecond = null;
                selectedLink = null;
            }

            selectedSecond = world.creatureAt(x, y);

            if (selectedSecond != null) {
                if ((SimCanvas.toolMask & 2) != 0) {
                    if (firstClick) {
                        selectedSecond.flags ^= 0x80000;
                        if ((selectedSecond.flags & 0x80000) == 0) {
                            Engine.dirty = true;
                        }
                    }
                } else {
                    selectedSecond.flags |= 0x80000;
                }

                oscillateBox.setState((selectedSecond.flags & 0x10000) != 0);
                fearBox.setState((selectedSecond.flags & 0x8000000) != 0);
                chaseBox.setState((selectedSecond.flags & 0x20000000) != 0);
                dragBox.setState((selectedSecond.flags & 0x10000000) != 0);
                eyeBox.setState((selectedSecond.flags & 0x40000000) != 0);
                hollowBox.setState((selectedSecond.flags & 0x2000000) != 0);
                roundBox.setState((selectedSecond.flags & 0x4000000) != 0);
                chaseBox.setState((selectedSecond.flags & 0x20000000) != 0);
                immuneBox.setState((selectedSecond.flags & 0x1000000) != 0);
                immortalBox.setState((selectedSecond.flags & 0x800000) != 0);
                frozenBox.setState((selectedSecond.flags & 0x40000) != 0);
                deadlyBox.setState((selectedSecond.flags & 0x200000) != 0);
                colourValue.setText("" + (int) selectedSecond.colour);
                sizeValue.setText("" + selectedSecond.radius);
                phaseValue.setText("" + selectedSecond.phase);
            } else {
                selectedLink = world.links.linkAt(x, y);

                if (selectedLink != null) {
                    if ((SimCanvas.toolMask & 2) != 0) {
                        if (firstClick) {
                            selectedLink.flags ^= 0x2000000;
                            if ((selectedLink.flags & 0x2000000) == 0) {
                                Engine.dirty = true;
                            }
                        }
                    } else {
                        selectedLink.flags |= 0x2000000;
                    }

                    oscillateBox.setState((selectedLink.flags & 0x40000000) !=
                                          0);
                    colourValue.setText("" + selectedLink.colour);
                    sizeValue.setText("" + selectedLink.size);
                    eValue.setText("" + selectedLink.e);
                    phaseValue.setText("" + selectedLink.phase);
                    ampValue.setText("" + (int) selectedLink.amp);
                }
            }
        }

        // The first event records the grab offset of a draggable creature; later events drag it
        // through dragSelected.
        if (firstClick) {
            firstClick = false;
            selectedCreature = world.creatureAt(x, y);
            if (selectedCreature != null) {
                if (selectedCreature.isDraggable()) {
                    dragOffsetX = x - selectedCreature.x;
                    dragOffsetY = y - selectedCreature.y;
                }
            }
        } else {
            dragSelected(x, y);
        }
    }

    /**
     * Once per gesture, copies world.pickCreature to the pointer. The position is offset by half
     * the radius so the copy is centred, and the flags lose the selected bit 0x80000 (mask
     * 0xfff7ffff).
     */
    public static void cloneAt(int x, int y) {
        if (firstClick) {
            firstClick = false;
            selectedSecond = world.pickCreature();
            if (selectedSecond != null) {
                world.addCreature(x - (selectedSecond.radius >> 1),
                                  y - (selectedSecond.radius >> 1),
                                  selectedSecond.colour, selectedSecond.radius,
                                  selectedSecond.colourIndex,
                                  selectedSecond.flags & 0xfff7ffff);
            }
        }
    }

    /**
     * Point flag tools act on every event of a gesture, not only the first, so dragging changes
     * each creature the pointer passes. Each one sets or clears a single bit and records the
     * creature in selectedCreature.
     */
    public static void dragAt(int x, int y) {
        selectedCreature = world.creatureAt(x, y);
        if (selectedCreature != null) {
            selectedCreature.flags |= 0x10000000;
        }
    }

    public static void activeFeetAt(int x, int y) {
        selectedCreature = world.creatureAt(x, y);
        if (selectedCreature != null) {
            selectedCreature.flags |= 0x10000;
        }
    }

    public static void inactiveAt(int x, int y) {
        selectedCreature = world.creatureAt(x, y);
        if (selectedCreature != null) {
            selectedCreature.flags &= 0xfffeffff;
        }
    }

    public static void dontDragAt(int x, int y) {
        selectedCreature = world.creatureAt(x, y);
        if (selectedCreature != null) {
            selectedCreature.flags &= 0xefffffff;
        }
    }

    public static void freezeAt(int x, int y) {
        selectedCreature = world.creatureAt(x, y);
        if (selectedCreature != null) {
            selectedCreature.flags |= 0x40000;
        }
    }

    public static void meltAt(int x, int y) {
        selectedCreature = world.creatureAt(x, y);
        if (selectedCreature != null) {
            selectedCreature.flags &= 0xfffbffff;
        }
    }

    public static void sightAt(int x, int y) {
        selectedCreature = world.creatureAt(x, y);
        if (selectedCreature != null) {
            selectedCreature.flags |= 0x40000000;
        }
    }

    public static void followAt(int x, int y) {
        selectedCreature = world.creatureAt(x, y);
        if (selectedCreature != null) {
            selectedCreature.flags |= 0x20000000;
        }
    }

    public static void fearAt(int x, int y) {
        selectedCreature = world.creatureAt(x, y);
        if (selectedCreature != null) {
            selectedCreature.flags |= 0x8000000;
        }
    }

    /**
     * Clears both chase 0x20000000 and fear 0x8000000 (mask 0xd7ffffff) and leaves drag alone.
     */
    public static void ignoreAt(int x, int y) {
        selectedCreature = world.creatureAt(x, y);
        if (selectedCreature != null) {
            selectedCreature.flags &= 0xd7ffffff;
        }
    }

    public static void blindAt(int x, int y) {
        selectedCreature = world.creatureAt(x, y);
        if (selectedCreature != null) {
            selectedCreature.flags &= 0xbfffffff;
        }
    }

    /**
     * Copies the colour to both fields, so Set would reapply it unchanged.
     */
    public static void readColourAt(int x, int y) {
        selectedCreature = world.creatureAt(x, y);
        if (selectedCreature != null) {
            colourValue.setText("" + (int) selectedCreature.colour);
            colourField.setText("" + (int) selectedCreature.colour);
        }
    }

    public static void setColourAt(int x, int y) {
        selectedCreature = world.creatureAt(x, y);
        if (selectedCreature != null) {
            // Any number is accepted and cast to char, wrapping modulo 65536. A field that is not
            // a number leaves the colour as it was.
            try {
                selectedCreature.colour = (char) Integer.parseInt(colourField.getText());
            } catch (NumberFormatException parseError) {
            }
        }
    }

    /**
     * Mirror of growAt; a radius of -128 becomes 127 through the byte cast.
     */
    public static void shrinkAt(int x, int y) {
        if (firstClick) {
            firstClick = false;
            selectedCreature = world.creatureAt(x, y);
            if (selectedCreature != null) {
                selectedCreature.resetState();
                selectedCreature.resize((byte) (selectedCreature.radius - 1),
                                        (byte) (selectedCreature.radius - 1));
                Engine.dirty = true;
            }
        }
    }

    /**
     * On the first event, if no creature is pinned, the creature under the point becomes the link
     * source. A temporary creature with id 999 is linked to it with the fixed values 60, 160, 511
     * and 0. Every event then moves that loose end to the pointer, and linkSelected deals with it
     * at release.
     */
    public static void linkAt(int x, int y) {
        if (firstClick) {
            firstClick = false;
            if (selectedCreature == null) {
                selectedCreature = world.creatureAt(x, y);
                if (selectedCreature != null) {
                    linkTarget = new Creature(x, y, 999);
                    world.links.linkPair(selectedCreature, linkTarget, 60, 160,
                                         511, 0);
                }
            }
        }

        if (linkTarget != null) {
            linkTarget.x = x;
            linkTarget.y = y;
        }
    }

    /**
     * Unlinks only the first creature hit in a gesture. Once selectedCreature is set, later events
     * do nothing until endDrag clears it.
     */
    public static void unlinkAt(int x, int y) {
        if (selectedCreature == null) {
            selectedCreature = world.creatureAt(x, y);
            if (selectedCreature != null) {
                unlinkCreature(selectedCreature);
            }
        }
    }

    /**
     * Same once-per-gesture rule as unlinkAt, but calls deleteCreature, which takes the creature
     * out of the link table.
     */
    public static void unlinkAllAt(int x, int y) {
        if (selectedCreature == null) {
            selectedCreature = world.creatureAt(x, y);
            if (selectedCreature != null) {
                deleteCreature(selectedCreature);
            }
        }
    }

    /**
     * At release, if a link is being drawn and the pointer is over a creature, asks world.linkCost
     * for a size. A positive size replaces any link between the two with one of that size. In
     * every case the temporary end's links are removed.
     */
    public static void linkSelected(int x, int y) {
        if (linkTarget != null && selectedCreature != null) {
            linkSource = world.creatureAt(x, y);
            if (linkSource != null) {
                linkSize = world.linkCost(selectedCreature, linkSource);
                if (linkSize > 0) {
                    world.links.unlinkPair(selectedCreature, linkSource);
                    world.links.linkPair(selectedCreature, linkSource,
                                         linkSize, 160, 511, 0);
                }
            }
            deleteCreature(linkTarget);
        }
    }

    /**
     * Removes the creature from the link table and requests a redraw; removing it from the world
     * is the separate removeFromWorld call in applyAt.
     */
    public static void deleteCreature(Creature creature) {
        world.links.removeCreature(creature);
        Engine.dirty = true;
    }

    public static void unlinkCreature(Creature creature) {
        world.links.unlinkAll(creature);
        Engine.dirty = true;
    }

    /**
     * Moves the selection so the grabbed point follows the pointer. Example: grabbing at x 1000
     * with the creature at 900 gives an offset of 100, so a pointer at 1500 then gives a delta of
     * 1500 - 100 - 900 = 500.
     */
    public static void dragSelected(int x, int y) {
        if (selectedCreature != null && selectedCreature.isDraggable()) {
            dragging = true;
            scratchX = x - dragOffsetX - selectedCreature.x;
            scratchY = y - dragOffsetY - selectedCreature.y;
            world.moveSelected(scratchX, scratchY);
        }
    }

    /**
     * Stamps one point with the current brush. The pencil probes the point alone; brush and potato
     * printing fill discs of radius 8192 and 16384. Toothbrush and aerosol sprinkle clipped
     * squares of 20480 and 12288, keeping only points whose random low seven or five bits are
     * zero. The counters are resynchronised after each stamp.
     */
    public static void applyTool(int x, int y) {
        switch (brushType) {
            case 0:
                applyAt(x, y);
                break;
            case 1:
                sprayCircle(x, y, 8192, 0);
                break;
            case 4:
                sprayCircle(x, y, 16384, 0);
                break;
            case 2:
                sprayRect(x, y, 20480, 127);
                break;
            case 3:
                sprayRect(x, y, 12288, 31);
                break;
            default:
                break;
        }
        refreshCounts();
    }

    /**
     * Walks a grid spaced 2048 from -radius up to radius - 2048 on each axis, so the grid reaches
     * 2048 further on the negative side. A point is kept when the masked random int is zero and
     * both offset sum and difference stay within 1.5 radius, which clips the square's corners.
     * With radius 12288 the grid is 12 by 12.
     */
    public static void sprayRect(int x, int y, int radius, int mask) {
        for (offsetX = -radius; offsetX < radius; offsetX += 2048) {
            for (offsetY = -radius; offsetY < radius; offsetY += 2048) {
                if ((random.nextInt() & mask) == 0) {
                    if (offsetX + offsetY > radius * -1.5 &&
                        offsetX + offsetY < radius * 1.5) {
                        if (offsetX - offsetY > radius * -1.5 &&
                            offsetX - offsetY < radius * 1.5) {
                            applyAt(x + offsetX, y + offsetY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same grid, keeping points strictly inside the radius. With radius 8192 the grid is
     * 8 by 8, from -8192 to 6144, and mask 0 keeps every point that passes the distance test. The
     * sums of squares stay below 2^31 for the radii used, since 2 × 16384² is about 5.4 × 10^8.
     */
    public static void sprayCircle(int x, int y, int radius, int mask) {
        for (offsetX = -radius; offsetX < radius; offsetX += 2048) {
            for (offsetY = -radius; offsetY < radius; offsetY += 2048) {
                if ((random.nextInt() & mask) == 0) {
                    if (offsetX * offsetX + offsetY * offsetY <
                        radius * radius) {
                        applyAt(x + offsetX, y + offsetY);
                    }
                }
            }
        }
    }

    /**
     * Runs outside a browser. standalone is set before the frame is shown, so start resizes the
     * applet to 320 by 512 when it runs.
     */
    public static void main(String args[]) {
        Shoals app = new Shoals();
        standalone = 1;

        AppFrame frame = new AppFrame("Shoals", app, 760, 640);
        frame.show();
    }

    public final String getAppletInfo() {
        return "Shoals - self-reproducting simulated physical creatures.";
    }

    /**
     * Console output, used for errors such as a failed code base lookup.
     */
    public static final void printMessage(String message) {
        System.out.println(message);
    }
}
