/*
 * Runs the game as one canvas with a loop thread: each pass takes the lock, calls tick, then
 * repaints and sleeps for the rest of tickDelta, while paint and the key and pointer callbacks
 * take the same lock. tick finishes start-up first, then hands control to the handler of
 * gameState. Menus come from static tables that dispatchState and openList open and that
 * updateLayout measures for the drawing code and SoftKeyMenu. A fight runs startLoading, then
 * updateLoading until every sheet is loaded, then startFight, updateFight each tick and endFight,
 * which scores it and leaves the result screen. Settings and progress are written and read as
 * TextEngine records 0 to 3.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas. It runs the loop (tick: input, update, paint), holds the shared state as static
 * fields and owns the screens: the start screen (state 40), the menus (50), the loading screen
 * (20), the fight (60) and the screen after a fight (70). Paint, input and the loop share one lock.
 */
public final class StreamOpener extends Canvas implements Runnable {
    // ---- host and loop
    static MIDlet game;
    /**
     * Set by GameMIDlet.startApp before the canvas is created.
     */
    static Display display;
    /**
     * Shared by every random choice; callers mask nextInt with 0x7fffffff before the modulo so
     * that the index is never negative.
     */
    static final Random random = new Random();
    /**
     * Milliseconds per tick: the loop sleeps to fill it, and animTicks, phaseTime, the Animator
     * clocks, slide times and the movement steps all advance by it.
     */
    static int tickDelta = 50;
    /**
     * Total of tickDelta since start; the input callbacks copy it into lastInputTicks so that
     * updateFight can measure the idle time.
     */
    static int animTicks;
    static int screenWidth;
    static int screenHeight;
    /**
     * Height in full-screen mode; a shorter screenHeight means the phone takes room.
     */
    static int fullHeight;
    /**
     * A tenth of the shorter side, for example 24 on a 240 by 320 screen; recomputed on every
     * setScreen.
     */
    static int dpiNum;
    /**
     * Set by TextEngine.updateScreen, the phone's hideNotify and the idle timeout; a running fight
     * opens its pause list on it.
     */
    static boolean paused;
    /**
     * Input off and no vibration, from the knock-out to the result.
     */
    static boolean fightOver;
    /**
     * When set, the next paint clears the whole screen to black before drawing and clears the
     * flag.
     */
    static boolean drawDirty;
    /**
     * Set by endFight so that the first drawResult paints the fight scene into backBuffer once.
     */
    static boolean needsReset;
    /**
     * The image behind backBuffer: kind-8 sections and the result screen are drawn into it once,
     * and paint only copies it.
     */
    static Image bufferImage;
    static Graphics backBuffer;
    /**
     * Milliseconds without input after which a running fight pauses; -1 for never.
     */
    static int idleTimeout = -1;
    /**
     * 0 until the start-up has loaded everything, then 2.
     */
    static int gameMode;
    /**
     * Taken by tick, paint and every input callback, so that no one of them sees the static state
     * halfway through a change by another.
     */
    private static final Object lock = new Object();
    private static StreamOpener canvas;
    /**
     * Written by start, stop and exitApp and read by the loop thread, so volatile makes a stop
     * visible to the loop.
     */
    private static volatile boolean running;
    /**
     * The animTicks value of the last key or pointer press; idle time is animTicks minus this.
     */
    private static int lastInputTicks;

    // ---- input
    static long keyState;
    /**
     * Bits pressed since the last tick. tick clears it at the end, so each press is handled once,
     * while keyState stays set until the key is released.
     */
    static long keyPressed;
    /**
     * With value 1 the key tests and pressKey use their second argument, bits, instead of the
     * first, mask.
     */
    static int keyMode;
    /**
     * -1 on both axes means no pointer position.
     */
    static int pointerX = -1;
    static int pointerY = -1;
    /**
     * 3 for a press that pointerPressed is still handling, 2 while dragging, 0 after release; a
     * press left at 3 by SoftKeyMenu is lowered to 1.
     */
    static int pointerAction;
    /**
     * Read and cleared once per tick: bit 1 pauses a running fight in updateFight, bit 2 acts as
     * the back key in every menu but type 3.
     */
    static int cornerTouchFlags;

    // ---- states
    static int gameState;
    /**
     * -1 until the first dispatchState; a popup changes menuId but not this section.
     */
    static int currentSection = -1;
    /**
     * True when no language was stored; the back key of the language list then leads to the start
     * screen instead of the options.
     */
    private static boolean firstStart;

    // ---- drawing
    static SpriteSheet softKeySprite;
    static SpriteSheet arrowSprite;
    static SpriteSheet titleSprite;
    /**
     * Without the title sheet the menus draw no header and use one line height for the title.
     */
    static boolean hasTitleSprite;
    static SpriteSheet hudSprite;
    static SpriteSheet hudSpritePortrait;
    /**
     * The animation shown on the loading screen, advanced by updateLoading.
     */
    static Animator battle;
    /**
     * String ids; -1 leaves that soft key undrawn.
     */
    private static int leftSoftKeyLabel = -1;
    private static int rightSoftKeyLabel = -1;
    /**
     * Set to 2 by triggerFlash and lowered once per fight tick, so drawHud covers the screen in
     * white for two ticks.
     */
    private static int flashTicks;

    // ---- menus
    static final int SELECT = 1, BACK = 2, PLAY = 3, OPTIONS = 4, HELP = 5, ABOUT = 6, MORE = 7, EXIT = 8,
            EXIT_YES = 9, ARCADE = 10, SURVIVAL = 11, PRACTICE = 12, GROUP = 13, SOUND = 14, VIBRATION = 15,
            LANGUAGE = 16, LEVEL = 17, GUARD = 18, RESUME = 19, QUIT = 20, PICKER = 21, NEXT = 22, RETRY = 23,
            PAUSE = 24;
    /**
     * Entries of each menu by menuId: string ids (or, for list 9, pack positions), the last two the
     * soft keys.
     */
    private static final int[][] MENUS = new int[40][];
    /**
     * Per entry, the command that SELECT runs while that entry has the focus; the last two are the
     * commands of the left and right soft keys.
     */
    static final int[][] menuCommands = new int[40][];
    /**
     * 0 a plain list, 1 text pages, 3 a confirmation, 4 the fighter select, 5 the sound dialog, 6
     * the practice picker, 8 a popup list or text.
     */
    private static final int[] MENU_TYPES = new int[40];
    /**
     * String id of the menu's title; 0 makes drawPopup choose the won or lost title from the
     * player's health.
     */
    private static final int[] MENU_TITLES = new int[40];

    static {
        // Menu 0, the main menu: six entries, soft-key labels 2 and 25, and the left soft key runs
        // SELECT, which runs the focused entry's command.
        menu(0, 0, 9, new int[] {20, 21, 22, 23, 24, 25, 2, 25},
                new int[] {PLAY, OPTIONS, HELP, ABOUT, MORE, EXIT, SELECT, EXIT});
        // Menu 1, the fight's: no entries, a hidden left soft key and a right soft key that opens
        // the pause.
        menu(1, 2, 0, new int[] {0x1000, 8}, new int[] {0, PAUSE});
        // Menu 2, the modes; ARCADE to GROUP become gameType 1 to 4, and openList hides the locked
        // ones.
        menu(2, 0, 34, new int[] {30, 31, 32, 33, 2, 3}, new int[] {ARCADE, PRACTICE, SURVIVAL, GROUP, SELECT, BACK});
        // Menu 3, the options; drawRows shows each option's value on the right of its entry.
        menu(3, 0, 21, new int[] {40, 41, 42, 43, 44, 2, 3},
                new int[] {SOUND, VIBRATION, LANGUAGE, LEVEL, GUARD, SELECT, BACK});
        // Menu 4, the help pages: textId cycles through three texts, and the left soft key has no
        // command here because updateMenu handles it.
        menu(4, 1, 22, new int[] {7, 3}, new int[] {0, BACK});
        // Menu 5, the exit question: only the left soft key confirms, and the back keys return.
        menu(5, 3, 10, new int[] {5, 4}, new int[] {EXIT_YES, BACK});
        // Menu 6, the sound dialog; its entries are drawn from activeDialog, not from this table.
        menu(6, 5, 40, new int[] {45, 46, 6, 3}, new int[] {0, 0, BACK, BACK});
        // Menu 7, the fighter select, which updateSelect drives.
        menu(7, 4, 56, new int[] {2, 3}, new int[] {SELECT, BACK});
        // Menu 8, the practice picker: three rows whose values the arrow keys change, and one
        // hidden entry.
        menu(8, 6, 52, new int[] {83, 84, 85, 0x1000, 3}, new int[] {PICKER, PICKER, PICKER, 0, BACK});
        // Menu 9, the language list: its entries are positions in TextEngine.availablePacks, and
        // commands 53 and 54 pick those positions through confirmOption.
        menu(9, 8, 26, new int[] {0, 1, 2, 3}, new int[] {53, 54, SELECT, BACK});
        // Menu 33, the text popup opened by ABOUT: both soft keys go back.
        menu(33, 8, 23, new int[] {6, 3}, new int[] {BACK, BACK});
        // Menu 36, the pause of the arcade, survival and group fights; back resumes.
        menu(36, 8, 108, new int[] {50, 51, 2, 3}, new int[] {RESUME, QUIT, SELECT, RESUME});
        // Menu 37, the practice pause, which adds the picker for the dummy.
        menu(37, 8, 108, new int[] {50, 52, 51, 2, 3}, new int[] {RESUME, PICKER, QUIT, SELECT, RESUME});
        // Menu 39, the list after a fight: title 0 lets drawPopup show won or lost, and openList
        // hides NEXT or RETRY.
        menu(39, 8, 0, new int[] {53, 54, 51, 2, 3}, new int[] {NEXT, RETRY, QUIT, SELECT, QUIT});
    }

    /**
     * The four tables have 40 slots, so menu ids run from 0 to 39.
     */
    private static void menu(int id, int type, int title, int[] items, int[] commands) {
        MENU_TYPES[id] = type;
        MENU_TITLES[id] = title;
        MENUS[id] = items;
        menuCommands[id] = commands;
    }

    /**
     * The list that takes input; it can be a popup over the screen of currentSection.
     */
    static int menuId;
    /**
     * A copy of the MENUS row, so that the hide flag 0x1000 that openList sets never reaches the
     * shared table.
     */
    static int[] menuItems = MENUS[0];
    static int focusedItem;
    /**
     * Index of the first entry drawn; moveFocus moves it to keep the focus in view.
     */
    static int scrollIndex;
    static int visibleItems;
    /**
     * With allItemsUnlocked false, entries after this index are hidden as locked.
     */
    static int lastUnlockedItem;
    static boolean allItemsUnlocked = true;
    static int itemsTop;
    /**
     * The header's top; updateLayout sets it to 0.
     */
    static int listTop;
    static int headerHeight;
    static int titleHeight;
    static boolean compactHeader;
    static int footerHeight;
    static int lineHeight;
    // text pages
    static int lineCount;
    static int visibleLines;
    static int textTop;
    static int textHeight;
    static int textWidth;
    static int textScroll;
    static int textId;
    // popups
    static int popupX;
    static int popupY;
    static int popupWidth;
    static int popupHeight;
    static int popupHeaderHeight;
    static int popupTextOffset;
    // type 5
    static DialogEntry activeDialog;
    static int toggleState;
    static int sliderY;
    // type 4
    static int pageMode;
    static int variant;
    static boolean gridMode;
    /**
     * Cell 0 to 8 of the grid; cell 8 picks a random fighter.
     */
    static int gridSelection;
    static int listSelection;
    static int optionSelection;
    static int[] cellX = new int[9];
    static int[] cellY = new int[9];
    static int[] cellOffsetX = new int[9];
    static int cellWidth;
    static int cellHeight;
    /**
     * The fighter kind whose colours page 2 shows.
     */
    static int listGroup;
    static int listSource = 4;
    static int listEntryCount;
    // type 6
    static int pickerTop;
    static int pickerHeight;
    /**
     * 0 the dummy's action, 1 its guard, 2 its recovery.
     */
    private static int pickerRow;
    /**
     * Where the picker returns: 40 the pause, 20 the practice fight's loading.
     */
    private static int pickerReturn;

    // ---- settings and progress (records 0 to 3)
    static boolean soundOn = true;
    static int volume = 10;
    private static boolean vibrationOn = true;
    /**
     * -1 until a language is chosen or read from record 0.
     */
    private static int language = -1;
    /**
     * Count of arcade stages cleared; openList unlocks the mode entries by it.
     */
    private static int arcadeBest;
    private static int bestScore;
    private static int bestWins;
    private static int bestRounds;

    // ---- fight
    static Actor playerActor;
    static Actor bossActor;
    /**
     * The player in the group battle, null in the other modes.
     */
    static Actor leader;
    /**
     * Index 0 is always the player after startFight; the others are the opponents.
     */
    static Actor[] actors = new Actor[0];
    /**
     * Loaded on demand by fighter kind from the resource "k" plus the kind, and kept for later
     * fights.
     */
    static SpriteSheet[] imageSet = new SpriteSheet[8];
    static SpriteSheet effectSheet;
    static SpriteSheet shadowSheet;
    /**
     * Maps a stage number to a fighter kind: stage s gives kind stageIndices[s], so stage 7 gives
     * kind 0.
     */
    static final int[] stageIndices = {1, 2, 3, 4, 5, 6, 7, 0};
    static int chapter;
    static int groundLevel;
    static int cameraX;
    static int cameraY;
    /**
     * The eight kinds share the same arrays from the static block, so a change to one kind's row
     * changes all eight.
     */
    static int[][] animData = new int[8][];
    static int[][][] collisionBoxes = new int[8][][];
    static int[][][] hitBoxes = new int[8][][];
    static int[][] jointTable = new int[8][];
    static int sceneId;
    static int panelId;
    static boolean hudHidden;
    static int actionMode;
    static int[] skillSlots = new int[0];
    static int skillPage;
    static int fightPhase;
    static int battleState;
    static int gameType;
    static int introLock;
    static int aiLevel = 1;
    static int arcadeLevel;
    static int survivalWins;
    static int roundNumber;
    static int dummyAction;
    static int guardSetting;
    static int recoverySetting;
    private static int playerKind;
    private static int playerSkin;
    private static int phaseTime;
    private static int hits;
    private static int groundY;
    /**
     * Per actor: the slide speed and the slide time left in milliseconds, set by move.
     */
    private static int[][] motion = new int[0][];
    /**
     * Four slots; a full set drops a new effect.
     */
    private static Animator[] effects = new Animator[4];
    private static int[][] effectAt = new int[4][2];
    /**
     * Stage width in pixels; actor x positions are in pixels shifted left by 8.
     */
    private static final int STAGE_WIDTH = 720;
    /**
     * move adds GRAVITY / 1000 * tickDelta to the vertical velocity each airborne tick, 2194 * 50
     * = 109700 at the default tickDelta.
     */
    private static final int GRAVITY = 2194000;
    /**
     * The last fight's score, kept for drawResult.
     */
    private static int resultScore;

    /**
     * One move set serves every kind. Per action: animation length, active start and end, hit box
     * top, left, right, bottom, then the move record: launch x and y, block and stun time, flags,
     * damage.
     */
    private static final int[][] MOVES = {
        {300, 100, 150, -90, 10, 55, -70, 60, 0, 150, 250, 40, 4},
        {450, 150, 250, -80, 10, 65, -55, 80, 0, 200, 350, 48, 7},
        {300, 100, 150, -45, 10, 55, -25, 40, 0, 150, 250, 44, 4},
        {450, 150, 250, -25, 10, 70, 0, 60, 0, 200, 300, 52, 6},
        {500, 150, 250, -120, 5, 45, -60, 100, -1800, 250, 400, 328, 10},
        {550, 200, 300, -95, 10, 75, -65, 150, 0, 250, 450, 80, 12},
        {500, 100, 400, -50, 10, 60, -10, 80, -400, 200, 400, 50, 8},
        {700, 300, 400, -90, 20, 90, -50, 200, -1200, 300, 500, 448, 14},
        {450, 100, 250, -85, 10, 65, -60, 150, 0, 250, 400, 72, 10},
        {400, 100, 200, -90, 10, 45, -40, 0, 0, 0, 0, 512, 0},
        {500, 100, 200, -120, 20, 100, 0, 300, -1500, 0, 0, 384, 15},
        {550, 200, 300, -85, 10, 70, -55, 250, -800, 300, 450, 200, 12},
        {600, 150, 300, -120, 5, 55, -40, 60, -2200, 300, 500, 336, 12},
        {650, 250, 350, -90, 10, 80, -60, 250, 0, 300, 500, 208, 14},
        {500, 200, 300, -95, 5, 55, -65, 100, 0, 250, 400, 74, 9},
        {550, 200, 300, -110, 5, 60, -50, 80, -2000, 250, 500, 272, 10},
        {500, 150, 300, -90, 10, 65, -60, 150, 0, 250, 400, 72, 10},
        {550, 200, 300, -20, 10, 80, 0, 40, -600, 250, 500, 276, 9}
    };
    /**
     * The action of buttons A and B in each of the 17 input slots.
     */
    private static final int[] SLOTS = {11, 13, 11, 13, 14, 12, 14, 12, 11, 13, 16, 5, 14, 15, 16, 5, 2, 17, 14, 15,
        14, 15, 9, 5, 4, 4, 2, 3, 0, 1, 6, 6, 8, 8};
    /**
     * Chains: jab, jab, kick; kick, roundhouse; low kick, sweep; jab, uppercut.
     */
    private static final short[][][] ROUTES = {
        {{0, 0, 6, 0, 0, 0}, {0, 0, 6, 100, 300, 50}, {1, 0, 7, 100, 300, 50}},
        {{1, 0, 7, 0, 0, 0}, {5, 0, 7, 150, 450, 50}},
        {{3, 0, 7, 0, 0, 0}, {17, 0, 7, 150, 450, 50}},
        {{0, 0, 6, 0, 0, 0}, {4, 0, 7, 100, 300, 50}}
    };
    /**
     * Four values per action: active start, active end, a 0, and the move's flags.
     */
    private static final int[] FRAME_RANGES = new int[MOVES.length << 2];
    /**
     * Bits 0 to 17, one per row of MOVES, with bit 10 cleared.
     */
    private static final long ACTION_MASK = ((1L << MOVES.length) - 1) & ~(1L << 10);

    static {
        // Four values per input slot, for 17 slots: button A's action twice, then button B's
        // twice; slot 0 gives 11, 11, 13, 13.
        int[] data = new int[68];
        for (int i = 0; i < 17; i++) {
            data[i << 2] = data[(i << 2) + 1] = SLOTS[i << 1];
            data[(i << 2) + 2] = data[(i << 2) + 3] = SLOTS[(i << 1) + 1];
        }
        // Four arrays per action, filled from the action's row of MOVES.
        int[][] boxes = new int[MOVES.length << 2][];
        int[] joints = new int[MOVES.length * 6];
        for (int a = 0; a < MOVES.length; a++) {
            int[] m = MOVES[a];
            // The first array holds one value, 29 plus the action index; action 0 gives 29.
            boxes[a << 2] = new int[] {29 + a};
            // The second array copies the active times and the hit box from m[1] to m[6], the
            // action index, and the animation length m[0] at position 10.
            boxes[(a << 2) + 1] = new int[] {1, m[1], m[2], m[3], m[4], m[5], m[6], a, 0, 0, m[0], -100, -18, 18, 0, 0};
            // The default third array starts with -1; three actions replace it below.
            boxes[(a << 2) + 2] = new int[] {-1, 0, 0, 0, 0};
            boxes[(a << 2) + 3] = new int[0];
            // Six values per action from m[7] to m[12], the move record, at offset a * 6; hitTest
            // reads a row through getBounds.
            System.arraycopy(m, 7, joints, a * 6, 6);
            FRAME_RANGES[a << 2] = m[1];
            FRAME_RANGES[(a << 2) + 1] = m[2];
            // Index 2 of each group stays 0; index 3 holds the flags m[11].
            FRAME_RANGES[(a << 2) + 3] = m[11];
        }
        // Actions 7, 8 and 16 carry a record that starts with 1, the shape that move tests with
        // param[0] == 1 before copying param[3] and param[2] into the slide.
        boxes[7 * 4 + 2] = new int[] {1, 0, 200, 100 << 8, 0};
        boxes[8 * 4 + 2] = new int[] {1, 0, 250, 200 << 8, 0};
        boxes[16 * 4 + 2] = new int[] {1, 0, 300, 200 << 8, 0};
        // One hurt box per index; only the last four numbers differ, lower for 5, 6, 7 and 20 and
        // wider for 15 and 20.
        int[][] hurt = new int[29][];
        for (int s = 0; s < 29; s++) {
            hurt[s] = s == 5 ? new int[] {0, 9999, -65, -18, 18, 0}
                    : s == 6 || s == 7 ? new int[] {0, 9999, -85, -18, 18, -10}
                    : s == 15 ? new int[] {0, 9999, -50, -35, 35, 0}
                    : s == 20 ? new int[] {0, 9999, -25, -45, 45, 0}
                    : new int[] {0, 9999, -105, -18, 18, 0};
        }
        // All kinds share one set of tables.
        for (int k = 0; k < 8; k++) {
            animData[k] = data;
            collisionBoxes[k] = boxes;
            hitBoxes[k] = hurt;
            jointTable[k] = joints;
        }
    }

    /**
     * Kept so that startUp can ask the canvas for its size.
     */
    StreamOpener() {
        canvas = this;
    }

    /**
     * Starts the loop thread.
     */
    void start() {
        // Set before the thread starts, so that run does not find it false and return at once.
        running = true;
        new Thread(this).start();
    }

    void stop() {
        running = false;
    }

    /**
     * Stops the loop at its next check and tells the platform that the MIDlet is done.
     */
    static void exitApp() {
        running = false;
        game.notifyDestroyed();
    }

    /**
     * The JAR resource, or null when it is absent.
     */
    static InputStream open(String name) {
        // The leading slash makes the name absolute, from the root of the JAR.
        return StreamOpener.class.getResourceAsStream("/" + name);
    }

    /**
     * A missing resource gives null, which SpriteSheet.load meets as an exception and turns into a
     * null sheet.
     */
    static DataInputStream openResource(String name) {
        InputStream stream = open(name);
        return stream == null ? null : new DataInputStream(stream);
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            synchronized (lock) {
                // tick runs under the lock so that paint and the input callbacks never run halfway
                // through it.
                tick();
            }
            // Outside the lock, because paint takes the same lock and serviceRepaints waits until
            // paint has returned.
            repaint();
            serviceRepaints();
            // The wait fills the rest of the tick: with tickDelta 50 a tick that took 30 ms sleeps
            // 20 ms, one that took 70 ms sleeps 1 ms.
            long wait = tickDelta - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    // ---- the canvas callbacks
    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            // Sets both the held and the pressed bits, so a key pressed and released within one
            // tick is still seen as pressed by the next tick.
            long bits = keyBits(keyCode);
            keyState |= bits;
            keyPressed |= bits;
            // Any key press restarts the idle time.
            lastInputTicks = animTicks;
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (lock) {
            // Clears only the held bits; keyPressed is cleared by tick.
            keyState &= ~keyBits(keyCode);
        }
    }

    /**
     * Number keys and three negative device codes map to fixed bits first; other keys go through
     * getGameAction, and a key that matches neither gives 0.
     */
    private long keyBits(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1:
                return 2L;
            case KEY_NUM2:
                // The same bit as UP, so key 2 and the up direction cannot be told apart.
                return 131072L;
            case KEY_NUM3:
                return 8L;
            case KEY_NUM4:
                return 32768L;
            case KEY_NUM5:
                // 16416 is 16384 | 32, so key 5 and FIRE match a test on either bit.
                return 16416L;
            case KEY_NUM6:
                return 65536L;
            case KEY_NUM7:
                return 512L;
            case KEY_NUM8:
                return 262144L;
            case KEY_NUM9:
                return 128L;
            case -6:
                return 4096L;
            case -7:
                return 524288L;
            case -8:
                return 8192L;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 131072L;
            case DOWN:
                return 262144L;
            case LEFT:
                return 32768L;
            case RIGHT:
                return 65536L;
            case FIRE:
                return 16416L;
            default:
                return 0L;
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (lock) {
            pointerX = x;
            pointerY = y;
            pointerAction = 3;
            lastInputTicks = animTicks;
            // Before start-up has finished, a press only records the position.
            if (gameMode == 2) {
                // While the save prompt shows, a touch in the bottom 60 pixels presses the left
                // soft key in the left half of the screen and the right one in the right half.
                if (TextEngine.saveState != 0 && y >= screenHeight - 60) {
                    long softKey = x < screenWidth >> 1 ? 4096L : 524288L;
                    pressKey(softKey, softKey);
                } else if (gameState == 70) {
                    // On the result screen any touch counts as a press, which tick turns into the
                    // list after the fight.
                    pressKey(4096L, 4096L);
                }
                SoftKeyMenu.handleInput();
            }
            // A value still at 3 after handleInput is lowered to 1, so 3 lasts only through this
            // callback.
            if (pointerAction == 3) {
                pointerAction = 1;
            }
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized (lock) {
            pointerX = x;
            pointerY = y;
            pointerAction = 2;
            if (gameMode == 2) {
                SoftKeyMenu.handleInput();
            }
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (lock) {
            // The pointer position stays set; only resetPointer clears it.
            pointerAction = 0;
            SoftKeyMenu.releaseKeys();
        }
    }

    protected void sizeChanged(int w, int h) {
        synchronized (lock) {
            setScreen(w, h);
        }
    }

    protected void showNotify() {
        synchronized (lock) {
            // Audio is resumed only once start-up has started it.
            if (gameMode == 2) {
                TextEngine.resumeAudio();
            }
            // Measures the canvas again, since its size can change while it is hidden.
            setScreen(getWidth(), getHeight());
        }
    }

    protected void hideNotify() {
        synchronized (lock) {
            if (gameMode == 2) {
                // tick clears paused after one pass, so a fight that is running opens its pause on
                // the next tick.
                paused = true;
                TextEngine.pauseAudio();
            }
        }
    }

    /**
     * A new width (a turned phone) or a taller screen sets fullHeight; a shorter one keeps it.
     */
    private static void setScreen(int w, int h) {
        // fullHeight keeps the tallest height seen for the current width: 240 by 320 followed by
        // 240 by 290 keeps 320, while turning to 320 by 240 resets it to 240.
        if (w != screenWidth || h > fullHeight) {
            fullHeight = h;
        }
        screenWidth = w;
        screenHeight = h;
        dpiNum = (w < h ? w : h) / 10;
        if (gameMode == 2) {
            // Before start-up the text engine is not ready, so only the sizes are stored.
            TextEngine.updateScreen();
        }
    }

    static void pressKey(long mask, long bits) {
        // Puts a press into keyPressed as if the key had been pressed; the tick's handlers read it
        // like a real press.
        keyPressed |= keyMode == 1 ? bits : mask;
    }

    static boolean isPressed(long mask, long bits) {
        return (keyPressed & (keyMode == 1 ? bits : mask)) != 0L;
    }

    static boolean isHeld(long mask, long bits) {
        return (keyState & (keyMode == 1 ? bits : mask)) != 0L;
    }

    static boolean isKeyHeld(long mask, long bits) {
        // True for a key held now or pressed during this tick, so a press released before the tick
        // still counts.
        return ((keyState | keyPressed) & (keyMode == 1 ? bits : mask)) != 0L;
    }

    static void resetPointer() {
        pointerAction = 0;
        pointerX = -1;
        pointerY = -1;
    }

    // ---- the loop
    static void tick() {
        // animTicks advances during start-up as well.
        animTicks += tickDelta;
        if (gameMode == 0) {
            // startUp runs in one tick and sets gameMode to 2, so it runs only once.
            startUp();
            return;
        }
        // The save prompt stops every state until TextEngine.checkSaveState ends it; presses are
        // spent on the prompt.
        if (TextEngine.saveState != 0) {
            TextEngine.checkSaveState();
            keyPressed = 0L;
            return;
        }
        // Runs before the state's handler, which then reads keyPressed.
        SoftKeyMenu.handleInput();
        switch (gameState) {
            case 40:
                if (keyPressed != 0L) {
                    // Any key on the start screen opens the main menu.
                    dispatchState(0);
                }
                break;
            case 50:
                updateMenu();
                break;
            case 20:
                updateLoading();
                break;
            case 60:
                updateFight();
                break;
            case 70:
                if (keyPressed != 0L) {
                    // Any key on the result screen opens the list after the fight.
                    dispatchState(41);
                }
                break;
            default:
                break;
        }
        // Both are one-tick signals: cleared after every handled tick.
        paused = false;
        keyPressed = 0L;
    }

    /**
     * Loads fonts, strings, settings and sprites, starts the audio, then shows the language list
     * on the first start and the start screen after that.
     */
    private static void startUp() {
        // The font state is reset before the two fonts load.
        TextEngine.resetFontState();
        TextEngine.loadFont(0);
        TextEngine.loadFont(1);
        TextEngine.initCaches();
        TextEngine.loadTextTables();
        TextEngine.loadSettings();
        TextEngine.readInfoUrl();
        // The sheets load before setScreen and dispatchState, because updateLayout reads the
        // arrow, title and HUD sheets.
        softKeySprite = SpriteSheet.load("soft");
        arrowSprite = SpriteSheet.load("arrow");
        titleSprite = SpriteSheet.load("title");
        hasTitleSprite = titleSprite != null;
        hudSprite = SpriteSheet.load("hud");
        hudSpritePortrait = SpriteSheet.load("hudp");
        effectSheet = SpriteSheet.load("fx");
        shadowSheet = SpriteSheet.load("shadow");
        battle = new Animator(SpriteSheet.load("battle"));
        battle.setAnim((short) 0);
        // Records are read before firstStart is judged, since language stays -1 when record 0 is
        // missing.
        readRecords();
        firstStart = language < 0;
        // On the first start the text pack of the first available language is used until one is
        // chosen.
        TextEngine.setPack(firstStart ? TextEngine.packIds[TextEngine.availablePacks[0]] : language);
        TextEngine.loadPack(0);
        TextEngine.loadPack(2);
        TextEngine.startAudioThread();
        TextEngine.setAudioEnabled(soundOn, soundOn);
        TextEngine.setVolume(volume);
        TextEngine.setVibrationOn(vibrationOn);
        TextEngine.selectFont(0);
        // Set before setScreen so that setScreen also calls TextEngine.updateScreen, and so that
        // paint starts drawing the screens.
        gameMode = 2;
        setScreen(canvas.getWidth(), canvas.getHeight());
        if (firstStart) {
            // The first start shows the language list, section 33.
            dispatchState(33);
        } else {
            gameState = 40;
            TextEngine.requestTrack(32769, -1);
        }
    }

    static void readRecords() {
        // Each record has its own try, so a missing or short record leaves the defaults of that
        // record only; fields read before a failure are kept.
        try {
            DataInputStream in = new DataInputStream(TextEngine.loadRecord(0));
            // The read order matches the write order of saveRecord for record 0.
            soundOn = in.readBoolean();
            volume = in.readByte();
            vibrationOn = in.readBoolean();
            language = in.readByte();
            aiLevel = in.readByte();
            Actor.autoGuard = in.readByte();
        } catch (Exception e) {
        }
        try {
            arcadeBest = new DataInputStream(TextEngine.loadRecord(1)).readByte();
        } catch (Exception e) {
        }
        try {
            DataInputStream in = new DataInputStream(TextEngine.loadRecord(2));
            bestScore = in.readInt();
            bestWins = in.readShort();
            bestRounds = in.readShort();
        } catch (Exception e) {
        }
    }

    /**
     * Writes record 0 (settings), 1 (progress), 2 (best results) or 3 (the arcade ladder's next
     * stage); a failure shows the prompt of TextEngine.checkSaveState.
     */
    private static void saveRecord(int record) {
        // A ByteArrayOutputStream does not fail on write, so the bytes written reach
        // TextEngine.saveRecord whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            if (record == 0) {
                out.writeBoolean(soundOn);
                out.writeByte(volume);
                out.writeBoolean(vibrationOn);
                out.writeByte(language);
                out.writeByte(aiLevel);
                out.writeByte(Actor.autoGuard);
            } else if (record == 1) {
                out.writeByte(arcadeBest);
            } else if (record == 2) {
                out.writeInt(bestScore);
                out.writeShort(bestWins);
                out.writeShort(bestRounds);
            } else {
                // Stores the stage that the ladder resumes at: after stage 2 is won it holds 3,
                // and ARCADE reads 3 back as chapter.
                out.writeByte(chapter + 1);
            }
        } catch (Exception e) {
        }
        // TextEngine.saveRecord is called whatever the record; its failure is handled there.
        TextEngine.saveRecord(record, bytes);
    }

    /**
     * Empties record 3, the arcade ladder in progress.
     */
    static void clearSaveSlot() {
        // An empty record has no byte for ARCADE to read, so its catch leaves chapter at 0 and the
        // ladder starts over.
        TextEngine.saveRecord(3, new ByteArrayOutputStream());
    }

    static int getState() {
        return gameState;
    }

    /**
     * 8: drawn once into backBuffer by drawCurrentState (the language list, the pause and the
     * list after a fight); 4: a menu screen with menu music.
     */
    static int stateKind(int section) {
        // 33, 40 and 41 give 8; section 8, the picker, gives 0, so it neither restarts menu music
        // nor uses the buffer.
        return section >= 33 ? 8 : section == 8 ? 0 : 4;
    }

    /**
     * Enters a menu screen: sections 0 to 8 show the menu of the same id, 33 the language list, 40
     * the pause list and 41 the list after a fight. The same section again keeps an open popup
     * and only lays it out anew.
     */
    static void dispatchState(int section) {
        // Entering the section already shown does not reopen it, so a popup open over it stays
        // open.
        if (gameState != 50 || section != currentSection) {
            // Menu music is requested only when a kind-4 section is entered from a screen that was
            // not one, so moving between menus does not restart it.
            if (stateKind(section) == 4 && (gameState != 50 || stateKind(currentSection) != 4)) {
                TextEngine.requestTrack(32769, -1);
            }
            gameState = 50;
            currentSection = section;
            // Sections below 33 open the menu of the same id, 33 opens list 9, 41 opens 39, and 40
            // opens the practice pause 37 or the pause 36.
            openList(section < 33 ? section : section == 33 ? 9 : section == 41 ? 39 : gameType == 3 ? 37 : 36);
            if (stateKind(section) == 8) {
                // A new buffer the size of the screen, drawn once here; paint then only copies it.
                backBuffer = (bufferImage = Image.createImage(screenWidth, screenHeight)).getGraphics();
                drawCurrentState(backBuffer);
            }
        }
        // Runs even when the section is not reopened, which lays a popup out anew for the new
        // screen size.
        updateLayout();
    }

    /**
     * Opens menu id over the current section: its entries, the hidden and locked ones, the focus
     * on the first shown entry. The fight's menu 1 lays out its HUD at once, so that the next
     * paint draws it.
     */
    static void openList(int id) {
        menuId = id;
        menuItems = MENUS[id].clone();
        allItemsUnlocked = true;
        textId = 0;
        switch (id) {
            case 0:
                // Entry 4, MORE, is hidden when there is no info link or it was already opened.
                if (!TextEngine.hasInfoUrlFlag() || TextEngine.isLinkOpened()) {
                    menuItems[4] |= 0x1000;
                }
                break;
            case 2:
                // One unlocked mode more per cleared stage: arcadeBest 0 gives entries 0 and 1, 1
                // adds SURVIVAL, 2 or more unlocks all four.
                lastUnlockedItem = 1 + (arcadeBest >= 1 ? 1 : 0) + (arcadeBest >= 2 ? 1 : 0);
                allItemsUnlocked = lastUnlockedItem >= 3;
                break;
            case 4:
                textId = 201;
                break;
            case 6:
                activeDialog = new DialogEntry(40);
                activeDialog.entries = new DialogEntry(45);
                activeDialog.entries.next = new DialogEntry(46);
                toggleState = soundOn ? 0 : 1;
                break;
            case 7:
                pageMode = 1;
                break;
            case 9:
                // Positions past the available packs are hidden: with one pack, position 1 is
                // hidden.
                for (int i = TextEngine.availablePacks.length; i < 2; i++) {
                    menuItems[i] |= 0x1000;
                }
                break;
            case 33:
                TextEngine.loadPack(1);
                textId = 200;
                break;
            case 39:
                // A living player who has not finished the ladder gets NEXT, so RETRY, entry 1, is
                // hidden; a loss or a won last stage hides NEXT, entry 0.
                menuItems[playerActor.health > 0 && (gameType != 1 || chapter < 7) ? 1 : 0] |= 0x1000;
                break;
            default:
                break;
        }
        scrollIndex = 0;
        textScroll = 0;
        // The layout comes first, so that visibleItems is current when moveFocus scrolls.
        updateLayout();
        focusedItem = 0;
        // Step 0 moves the focus from entry 0 to the first shown entry.
        moveFocus(0);
        SoftKeyMenu.actionPending = false;
        SoftKeyMenu.blinkTick = 0;
        if (id == 1) {
            // The fight's HUD is laid out at once so the next paint can draw it.
            SoftKeyMenu.buildHudLayout();
        }
    }

    static int getMenuType(int id) {
        return MENU_TYPES[id];
    }

    private static boolean isShown(int item) {
        // An entry is shown when it is unlocked and has no hide flag 0x1000.
        return (allItemsUnlocked || item <= lastUnlockedItem) && (menuItems[item] & 0x1000) == 0;
    }

    /**
     * Moves the focus by step to the next shown entry (step 0: stays, or finds the first shown),
     * then scrolls so that it is in view.
     */
    private static void moveFocus(int step) {
        // The last two entries are the soft keys and never take the focus.
        int count = menuItems.length - 2;
        int item = focusedItem + step;
        // Hidden entries are passed over in the direction of the step; step 0 searches downward.
        while (item >= 0 && item < count && !isShown(item)) {
            item += step == 0 ? 1 : step;
        }
        // With no shown entry in that direction the focus stays where it was: down on the last
        // shown entry does nothing.
        if (item < 0 || item >= count) {
            return;
        }
        focusedItem = item;
        if (focusedItem < scrollIndex) {
            scrollIndex = focusedItem;
        }
        // Scrolls down one entry at a time until fewer than visibleItems shown entries lie between
        // scrollIndex and the focus.
        while (shownBefore(focusedItem) >= visibleItems && visibleItems > 0) {
            scrollIndex++;
        }
        SoftKeyMenu.layoutReady = false;
    }

    private static int shownBefore(int item) {
        int shown = 0;
        for (int i = scrollIndex; i < item; i++) {
            if (isShown(i)) {
                shown++;
            }
        }
        return shown;
    }

    // ---- menus
    private static void updateMenu() {
        // A corner touch with bit 2 acts as the back key, except on a confirmation, where back
        // would cancel.
        if ((cornerTouchFlags & 2) != 0 && getMenuType(menuId) != 3) {
            pressKey(8192L, 8192L);
        }
        cornerTouchFlags = 0;
        boolean up = isPressed(131072L, 131072L);
        boolean down = isPressed(262144L, 262144L);
        boolean left = isPressed(32768L, 32768L);
        boolean right = isPressed(65536L, 65536L);
        // The left soft key or the fire bits select.
        boolean select = isPressed(4096L | 16416L, 4096L | 16416L);
        // 532480 is 524288 | 8192: the right soft key or the back bit.
        boolean back = isPressed(532480L, 532480L);
        int last = menuItems.length - 1;
        switch (getMenuType(menuId)) {
            case 0:
            case 8:
                // The text popup scrolls with up and down instead of moving the focus.
                if (menuId == 33) {
                    scrollText(up ? -1 : down ? 1 : 0);
                } else if (up || down) {
                    moveFocus(up ? -1 : 1);
                }
                if (select) {
                    // The second-to-last command, usually SELECT, which then runs the focused
                    // entry's own command.
                    runCommand(menuCommands[menuId][last - 1]);
                } else if (back) {
                    runCommand(menuCommands[menuId][last]);
                }
                break;
            case 1:
                scrollText(up ? -1 : down ? 1 : 0);
                if (isPressed(4096L, 4096L)) {
                    // The left soft key turns the page: 201, 202, 203, then 201 again.
                    textId = textId == 203 ? 201 : textId + 1;
                    textScroll = 0;
                    updateLayout();
                } else if (back) {
                    runCommand(menuCommands[menuId][last]);
                }
                break;
            case 3:
                // Only the left soft key confirms here, not fire.
                if (isPressed(4096L, 4096L)) {
                    runCommand(menuCommands[menuId][last - 1]);
                } else if (back) {
                    runCommand(menuCommands[menuId][last]);
                }
                break;
            case 4:
                updateSelect(up, down, left, right, select, back);
                break;
            case 5:
                if (up || down) {
                    // Up chooses sound on (0), down sound off (1).
                    toggleState = up ? 0 : 1;
                }
                // Volume stays in 0 to 10, one step per press.
                if (left && volume > 0 || right && volume < 10) {
                    volume += left ? -1 : 1;
                    TextEngine.setVolume(volume);
                }
                // A change of the toggle is applied at once and the menu music is requested again.
                if (soundOn != (toggleState == 0)) {
                    soundOn = toggleState == 0;
                    TextEngine.setAudioEnabled(soundOn, soundOn);
                    TextEngine.requestTrack(32769, -1);
                }
                if (select || back) {
                    // Select or back saves the settings and leaves the dialog.
                    saveRecord(0);
                    runCommand(BACK);
                }
                break;
            case 6:
                if (up || down) {
                    // Adding 2 modulo 3 moves up one row with wrap: row 0 up gives row 2.
                    pickerRow = (pickerRow + (up ? 2 : 1)) % 3;
                }
                if (left || right) {
                    int step = left ? -1 : 1;
                    if (pickerRow == 0) {
                        // Each setting wraps in its range, 10, 3 or 5 values; adding the range
                        // keeps -1 from turning negative.
                        dummyAction = (dummyAction + step + 10) % 10;
                    } else if (pickerRow == 1) {
                        guardSetting = (guardSetting + step + 3) % 3;
                    } else {
                        recoverySetting = (recoverySetting + step + 5) % 5;
                    }
                }
                if (isPressed(532480L, 532480L)) {
                    runCommand(BACK);
                }
                break;
            default:
                break;
        }
    }

    private static void scrollText(int step) {
        // Scrolls only within 0 to lineCount - visibleLines; when all lines fit, the upper bound
        // is below 0 and nothing scrolls.
        if (textScroll + step >= 0 && textScroll + step <= lineCount - visibleLines) {
            textScroll += step;
        }
    }

    /**
     * The select screen: the grid of fighters (pageMode 1), then the chosen fighter's colours (2).
     */
    private static void updateSelect(boolean up, boolean down, boolean left, boolean right, boolean select,
            boolean back) {
        if (pageMode == 1) {
            // Moves within a row of three: from cell 5 (5 % 3 = 2) right is blocked.
            if (left && gridSelection % 3 > 0 || right && gridSelection % 3 < 2) {
                gridSelection += left ? -1 : 1;
            }
            // Moves between rows: up only below the first row, down only above the last.
            if (up && gridSelection > 2 || down && gridSelection < 6) {
                gridSelection += up ? -3 : 3;
            }
            if (select) {
                // Cell 8 picks one of the eight kinds at random.
                listGroup = gridSelection == 8 ? (random.nextInt() & 0x7fffffff) % 8 : gridSelection;
                if (imageSet[listGroup] == null) {
                    // The sheet loads on the choice, since the colours page needs its skins.
                    imageSet[listGroup] = SpriteSheet.load("k" + listGroup);
                }
                listSelection = 0;
                pageMode = 2;
                SoftKeyMenu.layoutReady = false;
            } else if (back) {
                dispatchState(2);
            }
        } else {
            if (up && listSelection > 0 || down && listSelection < listEntryCount - 1) {
                listSelection += up ? -1 : 1;
            }
            if (select) {
                playerKind = listGroup;
                playerSkin = listSelection;
                // Practice goes to the picker first; pickerReturn 20 makes its back key start the
                // loading.
                if (gameType == 3) {
                    pickerReturn = 20;
                    dispatchState(8);
                } else {
                    startLoading();
                }
            } else if (back) {
                pageMode = 1;
                SoftKeyMenu.layoutReady = false;
            }
        }
    }

    /**
     * Colours of fighter group that the list offers: its sheet's skins, at most source.
     */
    static int countListEntries(int group, int source) {
        // The smaller of the sheet's skin count and source; the sheet of group must already be
        // loaded.
        return imageSet[group].skinCount < source ? imageSet[group].skinCount : source;
    }

    static boolean isGroupReady(int group) {
        return imageSet[group] != null;
    }

    /**
     * Commands 53 and 54 pick the language at that position of the list; the choice is kept.
     */
    static boolean confirmOption(int option) {
        // The list position leads through availablePacks to a pack id, which is what language
        // stores.
        int pack = TextEngine.packIds[TextEngine.availablePacks[option]];
        if (pack != language) {
            language = pack;
            TextEngine.setPack(pack);
            saveRecord(0);
        }
        // Always true.
        return true;
    }

    static void runCommand(int command) {
        // Every command ends any blinking wait of the soft-key menu.
        SoftKeyMenu.actionPending = false;
        SoftKeyMenu.blinkTick = 0;
        switch (command) {
            case SELECT: {
                int focused = menuCommands[menuId][focusedItem];
                // The language entries pick their pack and then go back.
                if (focused == 53 || focused == 54) {
                    confirmOption(focused - 53);
                    runCommand(BACK);
                } else if (focused != SELECT) {
                    runCommand(focused);
                }
                break;
            }
            case BACK:
                // The text popup lies over the main menu, so back reopens list 0 in place after
                // unloading the text pack.
                if (menuId == 33) {
                    TextEngine.unloadPack(1);
                    openList(0);
                } else if (currentSection == 33) {
                    // On the first start the language list leads to the start screen; later it
                    // returns to the options.
                    if (firstStart) {
                        firstStart = false;
                        gameState = 40;
                        TextEngine.requestTrack(32769, -1);
                    } else {
                        dispatchState(3);
                    }
                } else if (currentSection == 4) {
                    // Unloads the text pack that HELP loaded.
                    TextEngine.unloadPack(1);
                    dispatchState(0);
                } else if (currentSection == 6) {
                    dispatchState(3);
                } else if (currentSection == 7) {
                    dispatchState(2);
                } else if (currentSection == 8) {
                    // From the picker: back to the practice's loading or to the pause.
                    if (pickerReturn == 20) {
                        startLoading();
                    } else {
                        dispatchState(40);
                    }
                } else {
                    dispatchState(0);
                }
                break;
            case PLAY:
                dispatchState(2);
                break;
            case OPTIONS:
                dispatchState(3);
                break;
            case HELP:
                // The help text needs pack 1, which back unloads again.
                TextEngine.loadPack(1);
                dispatchState(4);
                break;
            case ABOUT:
                // Opens the text popup over the current section, which stays 0.
                openList(33);
                break;
            case MORE:
                TextEngine.prepareInfoUrl();
                TextEngine.openUrl();
                // Reopens the main menu so that its MORE entry is judged again.
                openList(0);
                break;
            case EXIT:
                dispatchState(5);
                break;
            case EXIT_YES:
                exitApp();
                break;
            case ARCADE:
            case SURVIVAL:
            case PRACTICE:
            case GROUP:
                // ARCADE 10, SURVIVAL 11, PRACTICE 12 and GROUP 13 give gameType 1 to 4.
                gameType = command - ARCADE + 1;
                chapter = 0;
                survivalWins = 0;
                roundNumber = 0;
                if (gameType == 1) {
                    try {
                        // The arcade resumes at the stage stored in record 3; with none, the catch
                        // leaves 0.
                        chapter = new DataInputStream(TextEngine.loadRecord(3)).readByte();
                    } catch (Exception e) {
                    }
                }
                gridSelection = 0;
                dispatchState(7);
                break;
            case SOUND:
                dispatchState(6);
                break;
            case VIBRATION:
                TextEngine.setVibrationOn(vibrationOn = !vibrationOn);
                saveRecord(0);
                break;
            case LANGUAGE:
                dispatchState(33);
                break;
            case LEVEL:
                // Cycles 0, 1, 2; drawRows shows it as string 47 plus the level.
                aiLevel = (aiLevel + 1) % 3;
                saveRecord(0);
                break;
            case GUARD:
                Actor.autoGuard = Actor.autoGuard == 1 ? 0 : 1;
                saveRecord(0);
                break;
            case RESUME:
                // Back to the fight with the fight's own menu open.
                gameState = 60;
                openList(1);
                break;
            case QUIT:
                if (gameType == 1) {
                    // Quitting the arcade drops the ladder in progress.
                    clearSaveSlot();
                }
                TextEngine.stopMusic();
                dispatchState(0);
                break;
            case PICKER:
                pickerReturn = 40;
                dispatchState(8);
                break;
            case NEXT:
            case RETRY:
                // RETRY resets the survival count; NEXT in the arcade moves to the next stage; the
                // group round count is kept by both.
                if (command == RETRY) {
                    survivalWins = 0;
                } else if (gameType == 1) {
                    chapter++;
                }
                startLoading();
                break;
            case PAUSE:
                openPause();
                break;
            case 133:
            case 134:
                // Commands 133 and 134 scroll the text one line up or down.
                scrollText(command == 133 ? -1 : 1);
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes every layout figure for the screen size and the open menu.
     */
    static void updateLayout() {
        // Font 0 is chosen first, so cellHeight is that font's.
        TextEngine.selectFont(0);
        int gap = gap();
        lineHeight = TextEngine.cellHeight + 6;
        // Screens under 480 pixels hide the header and the title.
        compactHeader = screenHeight < 480;
        listTop = 0;
        headerHeight = hasTitleSprite ? titleSprite.getFrameHeight(3) : 0;
        titleHeight = hasTitleSprite ? titleSprite.getFrameHeight(1) : lineHeight;
        int top = compactHeader ? listTop : listTop + headerHeight + titleHeight;
        itemsTop = top + 44 - gap + ((60 - lineHeight) >> 1);
        footerHeight = 60;
        // Rows of 60 pixels between the top band and the footer: a compact 400-pixel screen has
        // top 0 and (400 - 60 - 44 - 44) / 60 = 4 rows.
        visibleItems = (screenHeight - footerHeight - 44 - (top + 44)) / 60;
        textTop = top + 8;
        textWidth = screenWidth - 48;
        textHeight = screenHeight - 120 - textTop;
        // Lines of text that fit, after 30 pixels for the arrows.
        visibleLines = (textHeight - 30) / TextEngine.cellHeight;
        popupWidth = screenWidth - 24;
        popupX = 12;
        popupHeaderHeight = lineHeight + 12;
        if (menuId == 33) {
            // The text popup fills the height above the footer, less 16 pixels.
            popupHeight = screenHeight - footerHeight - 16;
            popupTextOffset = 40;
            visibleLines = (popupHeight - popupHeaderHeight - 2 * popupTextOffset) / TextEngine.cellHeight;
        } else if (getMenuType(menuId) == 8) {
            // A popup list shows as many 60-pixel rows as fit, but no more than it has entries.
            int rows = (screenHeight - footerHeight - 16 - popupHeaderHeight - 2 * gap) / 60;
            visibleItems = rows < menuItems.length - 2 ? rows : menuItems.length - 2;
            popupHeight = popupHeaderHeight + ((lineHeight + 60) >> 1) + gap + visibleItems * 60 + 8;
        }
        // Every popup is centred in the height above the footer.
        popupY = (screenHeight - footerHeight - popupHeight) >> 1;
        if (textId > 0) {
            // Only menus with a text count lines.
            lineCount = TextEngine.countLinesById(textId, textWidth);
        }
        sliderY = firstRowY() + 3 * lineHeight + 60;
        cellWidth = (screenWidth - 24) / 3;
        int gridHeight = (screenHeight - footerHeight - top - lineHeight) / 3;
        // Cells are square: the smaller of a third of the width and a third of the free height,
        // for example (240 - 24) / 3 = 72 on a 240-wide screen.
        cellWidth = cellHeight = cellWidth < gridHeight ? cellWidth : gridHeight;
        for (int i = 0; i < 9; i++) {
            cellX[i] = i % 3 * cellWidth;
            cellY[i] = top + lineHeight + i / 3 * cellHeight;
            // The same offset for each cell centres the grid across the screen.
            cellOffsetX[i] = (screenWidth - 3 * cellWidth) >> 1;
        }
        pickerHeight = 3 * lineHeight;
        pickerTop = (screenHeight - pickerHeight) >> 1;
        // In portrait the HUD frame takes room above the footer, so the ground line rises by its
        // height.
        groundY = screenHeight - footerHeight - (screenWidth < screenHeight ? hudSprite.getFrameHeight(0) : 0) - 12;
        // Drawing at y - cameraY puts world height 0 on groundY.
        cameraY = -groundY;
        SoftKeyMenu.layoutReady = false;
    }

    /**
     * The bottom of the first row of a type-5 dialog, as SoftKeyMenu lays it out.
     */
    private static int firstRowY() {
        // Under the header and the title, or 60 pixels without the title sheet.
        return hasTitleSprite ? titleSprite.getFrameHeight(3) + titleSprite.getFrameHeight(1) + lineHeight : 60;
    }

    /**
     * The room between a 60-pixel touch row and the arrow sprite's height.
     */
    private static int gap() {
        int arrowHeight = arrowSprite.getFrameHeight(0);
        // The absolute difference: an arrow 20 pixels high gives 40.
        return 60 - arrowHeight > 0 ? 60 - arrowHeight : arrowHeight - 60;
    }

    // ---- drawing
    /**
     * Fills a vertical gradient from fromColour at the top to toColour at the bottom.
     */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int fromColour, int toColour) {
        for (int i = 0; i < h; i++) {
            int colour = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int from = fromColour >> shift & 255;
                // Each channel moves linearly from top to bottom: over 3 rows from 0 to 255 the
                // rows get 0, 127 and 255; a 1-row fill divides by 1.
                colour |= from + ((toColour >> shift & 255) - from) * i / (h > 1 ? h - 1 : 1) << shift;
            }
            g.setColor(colour);
            g.fillRect(x, y + i, w, 1);
        }
    }

    /**
     * A dark shade under a box, offset to its lower right.
     */
    static void drawVignette(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x101010);
        g.fillRect(x + 4, y + 4, w, h);
    }

    static void drawBorderedGradient(Graphics g, int x, int y, int w, int h, int border, int fromColour,
            int toColour) {
        g.setColor(0x202020);
        g.fillRect(x, y, w, h);
        // The border shows as the dark fill around the gradient.
        fillGradient(g, x + border, y + border, w - 2 * border, h - 2 * border, fromColour, toColour);
    }

    /**
     * The string ids of the two soft-key labels that paintSoftKeys draws; -1 for none.
     */
    static void setSoftKeyLabels(int left, int right) {
        leftSoftKeyLabel = left;
        rightSoftKeyLabel = right;
    }

    static void paintSoftKeys(Graphics g) {
        int width = softKeySprite.getFrameWidth(0);
        int height = softKeySprite.getFrameHeight(0);
        // Centres keys lower than 60 pixels in the 60-pixel bottom band: height 40 gives y =
        // screenHeight - 50.
        int y = screenHeight - (height >= 60 ? height : 60) + ((60 - height) >> 1);
        TextEngine.selectFont(0);
        TextEngine.setFrame(1);
        if (leftSoftKeyLabel >= 0) {
            softKeySprite.drawFrame(g, 0, 0, y, 0);
            TextEngine.drawString(g, TextEngine.getTextById(leftSoftKeyLabel), width >> 1, y + (height >> 1), 3);
        }
        if (rightSoftKeyLabel >= 0) {
            softKeySprite.drawFrame(g, 0, screenWidth - width, y, 0);
            TextEngine.drawString(g, TextEngine.getTextById(rightSoftKeyLabel), screenWidth - (width >> 1), y + (height >> 1), 3);
        }
    }

    private static void drawArrow(Graphics g, int frame, int x, int y) {
        // The arrow is centred horizontally on x.
        arrowSprite.drawFrame(g, frame, x - (arrowSprite.getFrameWidth(frame) >> 1), y, 0);
    }

    /**
     * The menu background and, outside compact screens, the header with the title of menu id.
     */
    private static void drawBackground(Graphics g, int title) {
        fillGradient(g, 0, 0, screenWidth, screenHeight, 0x203060, 0x000008);
        if (!compactHeader && hasTitleSprite) {
            titleSprite.drawFrame(g, 3, 0, listTop, 0);
            titleSprite.drawFrame(g, 1, (screenWidth - titleSprite.getFrameWidth(1)) >> 1, listTop + headerHeight, 0);
            TextEngine.setFrame(2);
            TextEngine.drawTextById(g, title, screenWidth >> 1, listTop + headerHeight + (titleHeight >> 1), 3);
        }
    }

    /**
     * Draws the current section: the menus of kind 4 and 0 whole, the kind-8 sections' background
     * (into backBuffer, once).
     */
    static void drawCurrentState(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        TextEngine.selectFont(0);
        // The pause and the after-fight list show the fight scene; paint draws the popup over it.
        if (currentSection == 40 || currentSection == 41) {
            drawScene(g);
            return;
        }
        if (currentSection == 33) {
            // The language list uses the title screen as its backdrop.
            TextEngine.drawTitle(g);
            return;
        }
        int type = getMenuType(currentSection);
        if (type == 3) {
            TextEngine.setFrame(0);
            TextEngine.drawMenuScreen(g);
            return;
        }
        // The colours page of the select screen uses title 57 in place of the menu's title.
        drawBackground(g, currentSection == 7 && pageMode == 2 ? 57 : MENU_TITLES[currentSection]);
        TextEngine.setFrame(1);
        if (type == 0) {
            drawRows(g, itemsTop + gap() - ((60 - lineHeight) >> 1));
            // The up arrow shows only when scrollIndex is above 1.
            if (scrollIndex > 1) {
                drawArrow(g, 0, screenWidth >> 1, (compactHeader ? listTop : listTop + headerHeight + titleHeight) + 2);
            }
            if (hasMoreBelow()) {
                drawArrow(g, 1, screenWidth >> 1, screenHeight - footerHeight - 26);
            }
        } else if (type == 1) {
            TextEngine.drawWrappedById(g, textId, 24, textTop + 30, textWidth, visibleLines * TextEngine.cellHeight,
                    textScroll, 0);
            if (lineCount > visibleLines) {
                drawArrow(g, 0, screenWidth >> 1, textTop + 3);
                drawArrow(g, 1, screenWidth >> 1, textTop + textHeight + 33);
            }
        } else if (type == 5) {
            drawSound(g);
        } else if (type == 4) {
            drawSelect(g);
        } else if (type == 6) {
            drawPicker(g);
        }
        // The last two entries are the soft-key labels; a hidden one draws no key.
        setSoftKeyLabels(label(menuItems.length - 2), label(menuItems.length - 1));
        paintSoftKeys(g);
    }

    private static int label(int item) {
        return (menuItems[item] & 0x1000) != 0 ? -1 : menuItems[item];
    }

    private static boolean hasMoreBelow() {
        int hidden = 0;
        for (int i = 1; i < menuItems.length - 3; i++) {
            if ((menuItems[i] & 0x1000) != 0) {
                hidden++;
            }
        }
        return scrollIndex < menuItems.length - 2 - visibleItems - hidden;
    }

    /**
     * The shown entries from scrollIndex, 60 apart from top, the focus yellow and blinking while
     * its command waits; the options show their values on the right.
     */
    private static void drawRows(Graphics g, int top) {
        int shown = 0;
        for (int i = scrollIndex; i < menuItems.length - 2 && shown < visibleItems; i++) {
            if (!isShown(i)) {
                continue;
            }
            // Each shown row is 60 pixels, and y is the middle of its row.
            int y = top + shown * 60 + 30;
            boolean focus = i == focusedItem;
            if (focus) {
                g.setColor(0x405090);
                g.fillRect(popupX + 4, y - 24, popupWidth - 8, 48);
            }
            // The focus is yellow, except in the off phase of the blink while its command waits.
            TextEngine.setFrame(focus && !(SoftKeyMenu.actionPending && !SoftKeyMenu.isBlinkOn()) ? 2 : 1);
            if (menuId == 9) {
                TextEngine.drawStringLines(g, TextEngine.packNames[TextEngine.packIds[TextEngine.availablePacks[i]]],
                        screenWidth >> 1, y, 3);
            } else if (menuId == 3) {
                TextEngine.drawTextById(g, menuItems[i], 24, y, 2);
                // Sound, vibration and guard show on or off, the level shows string 47 plus
                // aiLevel, and the language entry (value -1) shows the pack name.
                int value = i == 0 ? (soundOn ? 45 : 46) : i == 1 ? (vibrationOn ? 45 : 46) : i == 3 ? 47 + aiLevel
                        : i == 4 ? (Actor.autoGuard == 1 ? 45 : 46) : -1;
                if (value >= 0) {
                    TextEngine.drawTextById(g, value, screenWidth - 24, y, 10);
                } else {
                    TextEngine.drawStringLines(g, TextEngine.packNames[language < 0 ? 0 : language], screenWidth - 24, y, 10);
                }
            } else {
                TextEngine.drawTextById(g, menuItems[i], screenWidth >> 1, y, 3);
            }
            shown++;
        }
    }

    /**
     * Type 5: the two rows of activeDialog, the focus on toggleState, and the volume slider.
     */
    private static void drawSound(Graphics g) {
        int firstRowY = firstRowY();
        DialogEntry row = activeDialog.entries;
        for (int i = 0; row != null; i++, row = row.next) {
            TextEngine.setFrame(toggleState == i ? 2 : 1);
            // The first row is half a line above firstRowY, the second half a line below.
            TextEngine.drawTextById(g, row.textId, screenWidth >> 1, firstRowY + (i == 0 ? -lineHeight : lineHeight) / 2, 3);
        }
        TextEngine.setFrame(1);
        TextEngine.drawTextById(g, 55, screenWidth >> 1, sliderY - 20 - lineHeight, 3);
        int left = screenWidth >> 3;
        int width = screenWidth - 2 * left - 2 * arrowSprite.getFrameWidth(2);
        int x = left + arrowSprite.getFrameWidth(2);
        arrowSprite.drawFrame(g, 2, left - 18 + ((60 - arrowSprite.getFrameWidth(2)) >> 1), sliderY - 40, 0);
        arrowSprite.drawFrame(g, 3, screenWidth - left - arrowSprite.getFrameHeight(0) - 18 + ((60 - arrowSprite.getFrameWidth(3)) >> 1),
                sliderY - 40, 0);
        g.setColor(0x606060);
        g.fillRect(x, sliderY - 26, width, 12);
        g.setColor(toggleState == 0 ? 0xFFD040 : 0x909090);
        // The bar fills in proportion to volume: 5 of 10 on a 200-pixel bar fills 100 pixels; it
        // is yellow while sound is on.
        g.fillRect(x, sliderY - 26, width * volume / 10, 12);
    }

    /**
     * Type 4: the 3 x 3 grid of fighters (the last cell random), or the chosen one's colours.
     */
    private static void drawSelect(Graphics g) {
        if (pageMode == 1) {
            for (int i = 0; i < 9; i++) {
                int x = cellX[i] + cellOffsetX[i];
                g.setColor(i == gridSelection ? 0xFFD040 : 0x405090);
                g.fillRect(x + 2, cellY[i] + 2, cellWidth - 4, cellHeight - 4);
                g.setColor(0x101828);
                g.fillRect(x + 5, cellY[i] + 5, cellWidth - 10, cellHeight - 10);
                TextEngine.setFrame(i == gridSelection ? 2 : 1);
                TextEngine.drawString(g, i == 8 ? TextEngine.getTextById(68) : nameOf(i), x + (cellWidth >> 1),
                        cellY[i] + (cellHeight >> 1), 3);
            }
            return;
        }
        TextEngine.setFrame(2);
        TextEngine.drawString(g, nameOf(listGroup), screenWidth >> 1, cellY[0], 3);
        int top = (screenHeight - listEntryCount * (lineHeight + 1)) >> 1;
        for (int i = 0; i < listEntryCount; i++) {
            TextEngine.setFrame(i == listSelection ? 2 : 1);
            String text = TextEngine.getTextById(660);
            // The last two characters of string 660 are replaced by the colour's number in two
            // digits: the first colour shows 01, the twelfth 12.
            TextEngine.drawString(g, text.substring(0, text.length() - 2) + ((i + 1) / 10) + ((i + 1) % 10), screenWidth >> 1,
                    top + i * lineHeight + 1 + (lineHeight >> 1), 3);
        }
        if (imageSet[listGroup] != null) {
            // A new Animator at frameTime 0 draws the first step of animation 0 in the chosen
            // colour.
            Animator preview = new Animator(imageSet[listGroup]);
            preview.setSkin(listSelection);
            preview.draw(g, screenWidth >> 1, top - 10, 0);
        }
    }

    /**
     * Type 6: the practice dummy's three settings, the chosen row yellow, with the arrows around.
     */
    private static void drawPicker(Graphics g) {
        // String ids follow the values: 86 to 95 for the action, 96 to 98 for the guard, 99 to 103
        // for the recovery.
        int[] values = {86 + dummyAction, 96 + guardSetting, 99 + recoverySetting};
        g.setColor(0x101828);
        g.fillRect(44, pickerTop, screenWidth - 88, pickerHeight);
        for (int i = 0; i < 3; i++) {
            int y = pickerTop + i * lineHeight + (lineHeight >> 1);
            TextEngine.setFrame(i == pickerRow ? 2 : 3);
            TextEngine.drawTextById(g, 83 + i, 48, y, 2);
            TextEngine.drawTextById(g, values[i], screenWidth - 48, y, 10);
        }
        drawArrow(g, 0, screenWidth >> 1, pickerTop - arrowSprite.getFrameHeight(0) - 1);
        drawArrow(g, 1, screenWidth >> 1, pickerTop + pickerHeight + arrowSprite.getFrameHeight(1) + 1
                - (arrowSprite.getFrameWidth(0) >> 1) + (gap() >> 1));
        arrowSprite.drawFrame(g, 2, 18, (screenHeight - arrowSprite.getFrameHeight(2)) >> 1, 0);
        arrowSprite.drawFrame(g, 3, screenWidth - 18 - arrowSprite.getFrameWidth(3), (screenHeight - arrowSprite.getFrameHeight(3)) >> 1, 0);
    }

    /**
     * Type 8: a popup box with its title over the section, holding a list or, for menuId 33, a
     * scrolling text.
     */
    private static void drawPopup(Graphics g) {
        drawVignette(g, popupX, popupY, popupWidth, popupHeight);
        drawBorderedGradient(g, popupX, popupY, popupWidth, popupHeight, 3, 0x304070, 0x101828);
        TextEngine.setFrame(2);
        if (MENU_TITLES[menuId] > 0) {
            TextEngine.drawTextById(g, MENU_TITLES[menuId], screenWidth >> 1, popupY + (popupHeaderHeight >> 1), 3);
        } else {
            // Title 0 shows won (70) or lost (71) by the player's health.
            TextEngine.drawTextById(g, playerActor.health > 0 ? 70 : 71, screenWidth >> 1, popupY + (popupHeaderHeight >> 1), 3);
        }
        TextEngine.setFrame(1);
        int gap = gap();
        if (menuId == 33) {
            int textY = popupY + popupHeaderHeight + popupTextOffset;
            TextEngine.drawWrappedById(g, textId, 24, textY, textWidth, visibleLines * TextEngine.cellHeight, textScroll, 0);
            if (lineCount > visibleLines) {
                drawArrow(g, 0, screenWidth >> 1, popupY + popupHeaderHeight + 9);
                drawArrow(g, 1, screenWidth >> 1, popupY + popupHeight - 9 - arrowSprite.getFrameHeight(1));
            }
        } else {
            drawRows(g, popupY + popupHeaderHeight + (lineHeight >> 1) + gap - ((60 - lineHeight) >> 1));
            if (scrollIndex > 1) {
                drawArrow(g, 0, screenWidth >> 1, popupY + popupHeaderHeight);
            }
            if (hasMoreBelow()) {
                drawArrow(g, 1, screenWidth >> 1, popupY + popupHeight - 60 + (gap >> 1));
            }
        }
        setSoftKeyLabels(label(menuItems.length - 2), label(menuItems.length - 1));
        paintSoftKeys(g);
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            g.setClip(0, 0, screenWidth, screenHeight);
            // Before start-up has finished, paint only clears to black.
            if (gameMode != 2 || drawDirty) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawDirty = false;
                if (gameMode != 2) {
                    return;
                }
            }
            TextEngine.selectFont(0);
            // The save prompt covers every state, with soft keys 81 and 25.
            if (TextEngine.saveState != 0) {
                int height = 2 * TextEngine.cellHeight + 6;
                int top = (screenHeight - height) >> 1;
                fillGradient(g, 0, 0, screenWidth, screenHeight, 0x203060, 0x000008);
                drawVignette(g, 5, top, screenWidth - 10, height);
                drawBorderedGradient(g, 5, top, screenWidth - 10, height, 3, 16478220, 16303620);
                TextEngine.setFrame(0);
                TextEngine.drawWrappedById(g, 80, 9, top, screenWidth - 18, height, 0, 3);
                setSoftKeyLabels(81, 25);
                paintSoftKeys(g);
                return;
            }
            switch (gameState) {
                case 40:
                    TextEngine.drawTitle(g);
                    break;
                case 50:
                    // Kind-8 sections copy their buffer rather than drawing again; a type-8 menu
                    // adds its popup on top.
                    if (stateKind(currentSection) == 8) {
                        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawCurrentState(g);
                    }
                    if (getMenuType(menuId) == 8) {
                        drawPopup(g);
                    }
                    break;
                case 20:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The loading animation at the centre that startLoading set.
                    battle.draw(g, battle.centerX, battle.centerY, 0);
                    TextEngine.setFrame(1);
                    TextEngine.drawTextById(g, 59, screenWidth >> 1, battle.centerY + 40, 3);
                    break;
                case 60:
                    drawScene(g);
                    drawHud(g);
                    break;
                case 70:
                    drawResult(g);
                    break;
                default:
                    break;
            }
            TextEngine.selectFont(0);
        }
    }

    // ---- fight
    private static int[] opponentKinds = new int[0];

    /**
     * Chooses the opponents of the mode (arcade: the ladder's stage; the others: a random stage,
     * three opponents in the group battle) and shows the loading screen while their sheets load.
     */
    private static void startLoading() {
        if (gameType != 1) {
            // Every mode but the arcade picks a random stage.
            chapter = (random.nextInt() & 0x7fffffff) % 8;
        }
        opponentKinds = new int[gameType == 4 ? 3 : 1];
        for (int i = 0; i < opponentKinds.length; i++) {
            // Opponents come three stages apart: chapter 5 in the group battle gives stages 5, 0
            // and 3, so kinds 6, 1 and 4.
            opponentKinds[i] = stageIndices[(chapter + i * 3) % 8];
        }
        gameState = 20;
        battle.setCenter(screenWidth >> 1, screenHeight >> 1);
    }

    private static void updateLoading() {
        battle.advance();
        // Index -1 stands for the player; at most one sheet loads per tick, so the loading
        // animation keeps moving, and the fight starts once every sheet is present.
        for (int i = -1; i < opponentKinds.length; i++) {
            int kind = i < 0 ? playerKind : opponentKinds[i];
            if (imageSet[kind] == null) {
                imageSet[kind] = SpriteSheet.load("k" + kind);
                return;
            }
        }
        startFight();
    }

    private static Actor newActor(int kind, int x, int skin) {
        Actor actor = new Actor();
        actor.position = new int[4];
        actor.history = new int[15];
        for (int i = 0; i < 15; i++) {
            // Each of the 15 history slots starts at 256.
            actor.history[i] = 256;
        }
        actor.lastMove = new int[8];
        actor.routes = ROUTES;
        actor.frameRanges = FRAME_RANGES;
        actor.actionMask = ACTION_MASK;
        // spawn places the actor first, then respawn runs.
        actor.spawn(kind, x, 0, skin);
        actor.respawn();
        return actor;
    }

    private static void startFight() {
        TextEngine.stopMusic();
        actors = new Actor[opponentKinds.length + 1];
        // One slide record per actor, cleared for each fight.
        motion = new int[actors.length][2];
        playerActor = actors[0] = newActor(playerKind, 300, playerSkin);
        for (int i = 1; i < actors.length; i++) {
            int kind = opponentKinds[i - 1];
            // The player starts at 300 pixels and opponents at 420, 500, 580; an opponent of the
            // player's kind gets another colour, (playerSkin + i) % 4.
            Actor opponent = actors[i] = newActor(kind, 420 + 80 * (i - 1), kind == playerKind ? (playerSkin + i) % 4 : 0);
            // Opponents start facing left.
            opponent.facing = opponent.nextFacing = -1;
            // In practice the opponents take no input.
            opponent.practiceDummy = opponent.noInput = gameType == 3;
        }
        // The first opponent until updateFight picks the nearest living one.
        bossActor = actors[1];
        leader = gameType == 4 ? playerActor : null;
        arcadeLevel = gameType == 1 ? chapter : 0;
        effects = new Animator[4];
        fightPhase = 40;
        phaseTime = 0;
        introLock = 5;
        fightOver = false;
        hudHidden = true;
        battleState = 2;
        hits = 0;
        flashTicks = 0;
        // The intro text: the opponent's name, then string 0.
        TextEngine.startReveal(bossActor.toString() + "\n" + TextEngine.getTextById(0));
        gameState = 60;
        // Opening menu 1 also lays out the fight HUD.
        openList(1);
        // The music request replaces the menu music stopped above.
        TextEngine.requestTrack(32768, 1);
    }

    private static void openPause() {
        dispatchState(40);
    }

    /**
     * One tick of the fight: the phases (intro, fight, knock-out, then the result), the fighters
     * and their motion, the hits, the camera and the effects.
     */
    private static void updateFight() {
        // Pause comes from a corner touch, a soft or back key, the paused signal or the idle
        // timeout, but is honoured only in phase 150.
        boolean pause = (cornerTouchFlags & 1) != 0 || isPressed(524288L | 8192L, 524288L | 8192L) || paused
                || idleTimeout > 0 && animTicks - lastInputTicks > idleTimeout;
        cornerTouchFlags = 0;
        if (pause && fightPhase == 150) {
            // Restarting the idle time keeps the pause from opening again right after resuming.
            lastInputTicks = animTicks;
            openPause();
            return;
        }
        phaseTime += tickDelta;
        // The intro ends only when the text has been revealed and 1500 ms have passed; phaseTime
        // is not reset here.
        if (fightPhase == 40 && TextEngine.advanceReveal(tickDelta) && phaseTime > 1500) {
            fightPhase = 150;
            introLock = 0;
            hudHidden = false;
            for (int i = 1; i < actors.length; i++) {
                actors[i].aiControlled = true;
            }
            TextEngine.clearRevealText();
            SoftKeyMenu.layoutReady = false;
            SoftKeyMenu.buildHudLayout();
        } else if (fightPhase == 100 && phaseTime > 2000) {
            fightPhase = 160;
            phaseTime = 0;
            TextEngine.requestTrack(32772, 1);
        } else if (fightPhase == 160 && phaseTime > 1500) {
            endFight();
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            Actor target = actor == playerActor ? bossActor : leader != null ? leader : playerActor;
            // Each actor turns toward its target, compared by x.
            actor.nextFacing = target.position[0] >= actor.position[0] ? 1 : -1;
            actor.update();
            move(actor, motion[i]);
        }
        for (int i = 0; i < actors.length; i++) {
            for (int j = 0; j < actors.length; j++) {
                // Only pairs that include the player are tested, so opponents never hit each
                // other.
                if (i != j && (i == 0 || j == 0)) {
                    hitTest(actors[i], actors[j]);
                }
            }
        }
        // bossActor becomes the nearest living opponent, which sets the camera and the right
        // health bar.
        int nearest = Integer.MAX_VALUE;
        for (int i = 1; i < actors.length; i++) {
            int distance = Math.abs(actors[i].position[0] - playerActor.position[0]);
            if (actors[i].health > 0 && distance < nearest) {
                nearest = distance;
                bossActor = actors[i];
            }
            // Fighters closer than 48 pixels and both less than 40 pixels up are pushed apart by
            // half the overlap each: 40 pixels apart gives 4 pixels each.
            if (distance < 48 << 8 && playerActor.position[1] > -40 << 8 && actors[i].position[1] > -40 << 8) {
                int push = ((48 << 8) - distance) >> 1;
                int side = actors[i].position[0] >= playerActor.position[0] ? 1 : -1;
                nudgeUnit(playerActor, -side * push);
                nudgeUnit(actors[i], side * push);
            }
        }
        // The midpoint in pixels: the sum shifted right by 9 is the average shifted right by 8.
        int middle = (playerActor.position[0] + bossActor.position[0]) >> 9;
        // A stage no wider than the screen is centred; otherwise the camera follows the midpoint,
        // clamped to the stage: on a 240-wide screen midpoint 600 gives 480.
        cameraX = STAGE_WIDTH <= screenWidth ? (STAGE_WIDTH - screenWidth) >> 1
                : Math.max(0, Math.min(STAGE_WIDTH - screenWidth, middle - (screenWidth >> 1)));
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].advance();
            }
        }
        if (flashTicks > 0) {
            flashTicks--;
        }
        // The end is checked only while the fight runs; battleState 7 is a loss, 6 a win.
        if (fightPhase == 150) {
            boolean opponentsDown = true;
            for (int i = 1; i < actors.length; i++) {
                opponentsDown &= actors[i].health <= 0;
            }
            if (opponentsDown || playerActor.health <= 0) {
                fightPhase = 100;
                phaseTime = 0;
                fightOver = true;
                battleState = playerActor.health <= 0 ? 7 : 6;
            }
        }
    }

    /**
     * The velocity calls: a launch or jump, else on the ground a walk, a slide or a stop; gravity
     * while airborne, and the landing at ground line 0.
     */
    private static void move(Actor actor, int[] slide) {
        int[] position = actor.position;
        int[] velocity = {position[2], position[3]};
        int[] param = new int[5];
        // A record starting with 1 sets the slide: param[3] as speed and param[2] as time.
        if (actor.getSpawnData(param, 0) && param[0] == 1) {
            slide[0] = param[3];
            slide[1] = param[2];
        }
        // A launch or jump wins over walking and ends any slide.
        if (actor.getLaunchVelocity(velocity, 0)) {
            position[2] = velocity[0];
            position[3] = velocity[1];
            slide[1] = 0;
        } else if (position[1] >= 0 && position[3] == 0) {
            if (actor.getWalkVelocity(velocity, 0)) {
                position[2] = velocity[0];
            } else if (slide[1] > 0) {
                position[2] = slide[0];
                slide[1] -= tickDelta;
            } else {
                position[2] = 0;
            }
        }
        boolean airborne = position[1] < 0 || position[3] != 0;
        if (airborne) {
            // y grows downward, so gravity adds to the vertical velocity while airborne.
            position[3] += GRAVITY / 1000 * tickDelta;
        }
        // Horizontal step of velocity * tickDelta / 1500, kept inside the stage by nudgeUnit.
        nudgeUnit(actor, position[2] * tickDelta / 1500);
        position[1] += position[3] * tickDelta / 4000;
        if (airborne && position[1] >= 0) {
            position[1] = position[2] = position[3] = 0;
            actor.setFlags(8);
        }
    }

    /**
     * The attacker's hit boxes against the defender's hurt boxes; the first overlap passes the
     * attacker's move (jointTable row of the box) to takeHit.
     */
    private static void hitTest(Actor attacker, Actor defender) {
        int[] hit = new int[5];
        int[] hurt = new int[4];
        // Every hit box against every hurt box; two boxes overlap when both ranges overlap, [1] to
        // [2] on one axis and [0] to [3] on the other.
        for (int t = attacker.countHitboxes(1) - 1; t >= 0; t--) {
            attacker.getAttackBox(1, t, hit, 0);
            for (int u = defender.countHitboxes(0) - 1; u >= 0; u--) {
                defender.getAttackBox(0, u, hurt, 0);
                if (hit[1] <= hurt[2] && hurt[1] <= hit[2] && hit[0] <= hurt[3] && hurt[0] <= hit[3]) {
                    int[] move = new int[8];
                    attacker.getBounds(move, hit[4]);
                    // The hit point is the middle of the overlap on each axis.
                    defender.takeHit(attacker, move, new int[] {(Math.max(hit[1], hurt[1]) + Math.min(hit[2], hurt[2])) >> 1,
                        (Math.max(hit[0], hurt[0]) + Math.min(hit[3], hurt[3])) >> 1});
                    // At most one hit per attacker and defender per tick.
                    return;
                }
            }
        }
    }

    /**
     * Moves the actor by dx (fixed point), kept inside the stage.
     */
    static void nudgeUnit(Actor actor, int dx) {
        int x = actor.position[0] + dx;
        // Clamps to 30 to 690 pixels; - binds tighter than <<, so STAGE_WIDTH - 30 << 8 is 690
        // shifted.
        actor.position[0] = x < 30 << 8 ? 30 << 8 : x > STAGE_WIDTH - 30 << 8 ? STAGE_WIDTH - 30 << 8 : x;
    }

    /**
     * True when the actor stands at an edge of the stage, where it cannot be pushed back.
     */
    static boolean checkOverlap(Actor actor) {
        return actor.position[0] <= 30 << 8 || actor.position[0] >= STAGE_WIDTH - 30 << 8;
    }

    static void onActionStart(Actor actor) {
        TextEngine.requestTrack(8195, 1);
    }

    static void onHitLanded(Actor actor) {
        if (actor != playerActor) {
            // Counts calls for any actor other than the player.
            hits++;
        }
        TextEngine.requestTrack(8194, 1);
    }

    /**
     * Plays effect type (0 dust, 1 block, 2 hit, 3 heavy) at hitPoint in a free slot.
     */
    static void spawnEffect(int type, int[] hitPoint, int[] move, int facing) {
        for (int i = 0; i < effects.length; i++) {
            // A slot is free when empty or its animation is done; with all four busy the effect is
            // dropped.
            if (effects[i] == null || effects[i].done) {
                effects[i] = new Animator(effectSheet);
                effects[i].setAnim((short) type);
                // The point is kept in stage space; drawScene subtracts the camera.
                effectAt[i][0] = hitPoint[0];
                effectAt[i][1] = hitPoint[1];
                return;
            }
        }
    }

    static void triggerFlash() {
        flashTicks = 2;
    }

    /**
     * A random one of the set bits of mask, or -1 for none.
     */
    static int bitIndex(long mask) {
        int count = 0;
        for (int i = 0; i < 64; i++) {
            // Counts the set bits first.
            count += (int) (mask >>> i & 1L);
        }
        if (count == 0) {
            return -1;
        }
        // Picks the pick-th set bit: mask 1010 in binary with pick 1 passes bit 1 and returns 3.
        int pick = (random.nextInt() & 0x7fffffff) % count;
        for (int i = 0;; i++) {
            if ((mask >>> i & 1L) != 0L && pick-- == 0) {
                return i;
            }
        }
    }

    static String nameOf(int kind) {
        // Fighter names are strings 60 to 67.
        return TextEngine.getTextById(60 + kind);
    }

    /**
     * Scores the fight, moves the mode on (the ladder's stage, survival's wins, the group's round),
     * keeps the best results and shows the result screen.
     */
    private static void endFight() {
        boolean won = battleState == 6;
        // A win adds ten points per health point: score 500 with health 40 gives 900.
        resultScore = playerActor.score + (won ? playerActor.health * 10 : 0);
        if (won && gameType == 1) {
            if (chapter + 1 > arcadeBest) {
                arcadeBest = chapter + 1;
                saveRecord(1);
            }
            // Before the last stage the next stage is saved; winning the last stage drops the
            // ladder.
            if (chapter < 7) {
                saveRecord(3);
            } else {
                clearSaveSlot();
            }
        } else if (won && gameType == 2) {
            survivalWins++;
        } else if (won && gameType == 4) {
            roundNumber++;
        }
        // When any best is beaten, all three maxima are saved together.
        if (resultScore > bestScore || survivalWins > bestWins || roundNumber > bestRounds) {
            bestScore = Math.max(bestScore, resultScore);
            bestWins = Math.max(bestWins, survivalWins);
            bestRounds = Math.max(bestRounds, roundNumber);
            saveRecord(2);
        }
        gameState = 70;
        // A new buffer at the current size; needsReset makes drawResult fill it.
        backBuffer = (bufferImage = Image.createImage(screenWidth, screenHeight)).getGraphics();
        needsReset = true;
    }

    /**
     * The stage, the shadows, the fighters, the effects and the health bars.
     */
    private static void drawScene(Graphics g) {
        // Sky down to the ground line, ground below it.
        fillGradient(g, 0, 0, screenWidth, groundY, 0x4060A0, 0xB0C8E8);
        g.setColor(0x705030);
        g.fillRect(0, groundY, screenWidth, screenHeight - groundY);
        g.setColor(0x503820);
        // Ground stripes every 90 pixels scroll with the camera: cameraX 100 starts them at -10.
        for (int x = -(cameraX % 90); x < screenWidth; x += 90) {
            g.fillRect(x, groundY, 2, screenHeight - groundY);
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i].drawShadow(g);
        }
        // Drawn from the last actor down, so the player, index 0, is drawn last and on top.
        for (int i = actors.length - 1; i >= 0; i--) {
            actors[i].drawActor(g);
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null && !effects[i].done) {
                // Effects are drawn in screen space from their stage points.
                effects[i].draw(g, effectAt[i][0] - cameraX, effectAt[i][1] - cameraY, 0);
            }
        }
        TextEngine.selectFont(0);
        drawHealth(g, playerActor, 8);
        drawHealth(g, bossActor, screenWidth - 8 - hudSprite.getFrameWidth(9));
        TextEngine.setFrame(1);
        // The arcade shows its stage, survival its wins, the group battle its round; practice
        // shows none.
        int counter = gameType == 1 ? 79 : gameType == 2 ? 73 : gameType == 4 ? 74 : -1;
        if (counter >= 0) {
            TextEngine.drawString(g, TextEngine.getTextById(counter) + " " + (gameType == 1 ? chapter + 1
                    : gameType == 2 ? survivalWins : roundNumber + 1), screenWidth >> 1, 40 + TextEngine.cellHeight, 3);
        }
    }

    private static void drawHealth(Graphics g, Actor actor, int x) {
        int width = hudSprite.getFrameWidth(9);
        int height = hudSprite.getFrameHeight(9);
        g.setColor(0x600000);
        g.fillRect(x, 10, width, height);
        g.setColor(actor.health > 30 ? 0xFFD040 : 0xFF4020);
        // The bar fills health out of 100 and turns red at 30 or less.
        g.fillRect(x, 10, width * Math.max(0, actor.health) / 100, height);
        hudSprite.drawFrame(g, 9, x, 10, 0);
        TextEngine.setFrame(1);
        TextEngine.drawString(g, actor.toString(), x + (width >> 1), 14 + height + (TextEngine.cellHeight >> 1), 3);
    }

    /**
     * Over the scene: the intro text, the knock-out, the pad and buttons, the pause button and the
     * flash.
     */
    private static void drawHud(Graphics g) {
        if (fightPhase == 40) {
            TextEngine.selectFont(1);
            TextEngine.setFrame(2);
            TextEngine.drawRevealFrame(g, 24, screenHeight / 4, screenWidth - 48, TextEngine.cellHeight * 3);
        } else if (fightPhase == 100 || fightPhase == 160) {
            TextEngine.selectFont(1);
            TextEngine.setFrame(2);
            TextEngine.drawTextById(g, fightPhase == 100 ? 78 : battleState == 6 ? 70 : 71, screenWidth >> 1, screenHeight / 3, 3);
        }
        TextEngine.selectFont(0);
        if (!hudHidden) {
            SoftKeyMenu.paintItems(g);
            int height = hudSprite.getFrameHeight(10);
            // The pause button sits above the footer, lifted by the HUD frame height when the
            // screen is shorter than fullHeight.
            hudSprite.drawFrame(g, 10, (screenWidth - hudSprite.getFrameWidth(10)) >> 1, screenHeight
                    - (screenHeight != fullHeight ? hudSprite.getFrameHeight(0) : 0) - 60 + ((60 - height) >> 1), 0);
        }
        if (flashTicks > 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * State 70: the fight scene (drawn again into backBuffer after a change of size) under the
     * result: won or lost, the score, the hits, the mode's count and the best score.
     */
    private static void drawResult(Graphics g) {
        // After a size change endFight's new buffer is filled with the scene once.
        if (needsReset) {
            drawScene(backBuffer);
            needsReset = false;
        }
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        TextEngine.selectFont(0);
        int line = TextEngine.cellHeight + 4;
        // A box of six lines centred on the screen.
        int top = (screenHeight >> 1) - 3 * line;
        drawVignette(g, 12, top, screenWidth - 24, 6 * line);
        drawBorderedGradient(g, 12, top, screenWidth - 24, 6 * line, 3, 0x304070, 0x101828);
        TextEngine.setFrame(2);
        // A loss shows 71, a won last stage of the arcade 75, any other win 70.
        TextEngine.drawTextById(g, battleState != 6 ? 71 : gameType == 1 && chapter == 7 ? 75 : 70, screenWidth >> 1,
                top + line, 3);
        TextEngine.setFrame(1);
        int x = screenWidth >> 1;
        TextEngine.drawString(g, TextEngine.getTextById(72) + " " + resultScore, x, top + 2 * line, 3);
        TextEngine.drawString(g, TextEngine.getTextById(77) + " " + hits, x, top + 3 * line, 3);
        // Survival adds its wins, the group battle its rounds.
        if (gameType == 2) {
            TextEngine.drawString(g, TextEngine.getTextById(73) + " " + survivalWins, x, top + 4 * line, 3);
        } else if (gameType == 4) {
            TextEngine.drawString(g, TextEngine.getTextById(74) + " " + roundNumber, x, top + 4 * line, 3);
        }
        TextEngine.drawString(g, TextEngine.getTextById(76) + " " + bestScore, x, top + 5 * line, 3);
    }
}
