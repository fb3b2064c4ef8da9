/*
 * Runs the game as one full-screen Canvas driven by its own loop. Each 50 ms frame, run() compares
 * nextState with currentState. On a change it runs a leave step for the old state, which may free
 * that state's images and clears stateBusy. It then runs an enter step that queues image ids with
 * startLoad and feeds them to loadAssets in 100 ms slices, so a transition can span many frames
 * and currentState moves only once loading is over. When the two states agree, the state's update
 * code reads the key bits that keyPressed and keyReleased keep in inputMask and may set nextState,
 * and paint draws the screen through serviceRepaints. The list screens share static arrays of ids
 * and string indices built by setMenuItems, while saveGame and loadGame keep settings, progress,
 * slot lists and the card pool in one RecordStore record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Many members are static, so they exist once for the whole program and the public ones are
 * reachable by other classes through the class name. Constant tables such as fontNames,
 * menuImages, stageAssets and SOFTKEY_W are not declared in this class; they come from the
 * implemented GameConstants interface.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    /**
     * Created only by the GameCanvas(GameMidlet) constructor; randomInt reads it, so randomInt
     * must not be called before that constructor has run.
     */
    private static Random random;
    /**
     * Set by the constructor; used for application properties, platformRequest, notifyDestroyed
     * and the Display that shows the pause alert.
     */
    public static GameMidlet midlet;
    /**
     * Image cache indexed by image id, with 101 slots allocated in initGame. loadAssets fills a
     * slot from the PNG named by imageNames[id], and the unload helpers set it back to null. Ids
     * 18 and 24 and ids 102 to 112 are sprite sheets kept in other classes' fields, not in slots
     * here.
     */
    public static Image[] images = null;
    /**
     * Time of the last showNotify; paint waits until 1000 ms after it before it restarts the music
     * following a resume.
     */
    private long lastShownTime = 0;
    /**
     * Image id that drawTitleBar centres in the top 62-pixel band. The menu-like enter steps set
     * it to 39, and the leave steps that head into a battle set it back to 0.
     */
    private static int titleImageIndex = 0;
    /**
     * Width of each loaded image, filled by loadAssets together with imageHeights. unloadImages
     * clears only images[], so both tables keep the last known size after a slot is freed, and
     * layout code can still read them.
     */
    public static int[] imageWidths = null;
    public static int[] imageHeights = null;
    /**
     * Parallel arrays for the visible list: menuIds[i] is the action id that updateMenuCursor and
     * updateOptionCursor switch on, and menuLabelIndices[i] is the strings index drawn for that
     * row. The two sub arrays describe the submenu shown under the focused row while listOpen is
     * true. setMenuItems, the enter steps and enterPauseMenu replace them, and clearMenuLists
     * drops all four.
     */
    private static int[] menuIds = null;
    private static int[] subMenuIds = null;
    private static int[] menuLabelIndices = null;
    private static int[] subMenuLabelIndices = null;
    /**
     * Keeps the first Graphics handed to paint; painter is built from that same first Graphics and
     * reused for every later frame.
     */
    private static Graphics graphics = null;
    private static Painter painter = null;
    /**
     * Time at the start of the current loop pass, used to sleep out the rest of a 50 ms frame.
     */
    private long frameStartTime = 0;
    private boolean running = true;
    /**
     * True from the first frame of an enter step until that step has finished loading. While it is
     * true the leave step does not run again, and currentState does not move.
     */
    private boolean transitioning = false;
    /**
     * Set while a leave step runs. Each leave path clears it when it completes, and the enter step
     * starts only once it is false.
     */
    private boolean stateBusy = false;
    /**
     * The state that was current before currentState. It is used to return from the exit prompt
     * (17) and from help (9), and to tell whether the pause menu (20) was the route into a state.
     */
    private int previousState = 0;
    /**
     * The state whose update and paint code runs. It changes only at the end of a finished
     * transition in run.
     */
    private int currentState = 0;
    /**
     * Requested state; setting it to a value other than currentState starts a transition on the
     * next pass of run. It starts at 1 while currentState is 0, so the first pass enters state 1.
     */
    public static int nextState = 1;
    /**
     * Set by loadAssets when items remain after a slice. While it is true, paint shows the
     * progress bar instead of the state screen; resetLoading clears it.
     */
    private boolean loading = false;
    /**
     * Next index of loadQueue to load; together with loadTotal, the queue length, it tells the
     * enter steps that loading is finished once loadStep >= loadTotal.
     */
    private int loadStep = 0;
    private int loadTotal = 0;
    /**
     * Copy of the ids being loaded. null means no load has been started for the current enter
     * step, which is how each enter step chooses between startLoad and loadAssets. Each completion
     * block sets it back to null for the next transition.
     */
    private int[] loadQueue = null;
    /**
     * needsRedraw asks paint for a full repaint of the state, and needsRedrawPartial asks only for
     * the parts that change with the cursor, such as the list. Most paint cases clear both when
     * they are done, while the animated screens set them back to true so they paint every frame.
     */
    private static boolean needsRedraw = false;
    private static boolean needsRedrawPartial = false;
    private int splashX;
    private int splashY;
    /**
     * Timers for the splash (3) and title (4) states. 0 means not yet started, so the first update
     * pass stamps phaseStart with the current time; phaseNow is refreshed on each pass and paint
     * reads the difference.
     */
    private long phaseStart = 0;
    private long phaseNow = 0;
    /**
     * Keep the splash timer from counting paused time: hideNotify records pauseStart, and
     * showNotify adds the pause length to phaseStart. A 3000 ms pause moves phaseStart forward by
     * 3000, so the splash still runs for its full 4000 ms of visible time.
     */
    private long pauseDuration = 0;
    private long pauseStart = 0;
    /**
     * Title-screen animation values, set when state 4 is entered and advanced in paint once per
     * frame. scrollY slides the top band from -62 to 0 by scrollSpeed, barY and leftBarY rise by
     * slideStep, and cloudX moves left by cloudStep.
     */
    private int scrollSpeed;
    private int slideStep;
    private int cloudStep;
    private int cloudX;
    private int cloudY;
    private int scrollY;
    /**
     * While true, the title shows image 99 in place of image 98 once the cloud has stopped; the
     * update for state 4 clears it after 500 ms.
     */
    private boolean altCloud = true;
    private int offsetX;
    private int offsetY;
    /**
     * Soft-key strip positions: barX and barY place the right key and leftBarY the left one. The
     * enter steps put the strips at y 300, except the title, which starts them at 320 and lets
     * paint slide them up.
     */
    private int barX;
    private int barY;
    private int barOffset;
    private int leftBarY;
    /**
     * Top-left corner of the list drawn by drawScrollList and by the settings screen, and whether
     * rows get an outline (non-zero draws one). The enter steps reset these per screen; the level
     * list, for example, starts at y 112 to leave room for its heading at y 80.
     */
    private int listX = 24;
    private int listY = 80;
    private int listBorder = 1;
    /**
     * Cursor state shared by the list screens. listIndex is the focused row, subListIndex the
     * focused row of the open submenu, and listTop the first row shown by drawScrollList. listMode
     * names the active list: 0 for the main menu root, 8 for the settings root, 24 for the pause
     * root, -1 for none, and otherwise the id of the item whose submenu is open. listOpen says
     * whether a submenu is showing.
     */
    private int listIndex = 0;
    private int subListIndex = 0;
    private int listMode = -1;
    private boolean listOpen = false;
    private int listTop = 0;
    /**
     * Battle engine, created by loadBattle once state 18 has loaded and released by leaveBattle;
     * it is null outside a battle. paint and the resume logic treat null as meaning that no battle
     * is active.
     */
    private static GameEngine stage;
    /**
     * Bit set of pressed keys built from keyToMask: keyPressed sets a bit and keyReleased clears
     * it. Update code sets it to 0 after handling a key, so one press acts once instead of
     * repeating every 50 ms frame while the key is held.
     */
    public static int inputMask;
    /**
     * True between hideNotify and showNotify. While it is set, run only sleeps and paint returns
     * at once.
     */
    private boolean paused = false;
    /**
     * Bitmap-font renderer created in initGame. All text here is drawn through it, chosen by font
     * slot number.
     */
    public static FontEngine textRenderer;
    public static SoundPlayer sound;
    /**
     * Localised text table of 569 entries read by Deck.readStrings from textFiles[langIndex].
     * Screens index it directly, so the code reloads it whenever langIndex changes.
     */
    public static String[] strings;
    /**
     * Index into textFiles and languageNames. It also selects the label arrays on the first two
     * screens and is saved with the game.
     */
    private static int langIndex = 0;
    /**
     * Row chosen on the sound screen (state 2), either 0 or 1; it starts on 1.
     */
    private int optionCursor = 1;
    /**
     * Card collection, built by initPool on a first run or by loadGame from a save; its capacity
     * is written into the save record.
     */
    public static Deck pool;
    public static int money = 0;
    private ShopScreen shopScreen;
    private MarketScreen marketScreen;
    private NameEntryScreen nameEntryScreen;
    /**
     * Difficulty from 1 to 3. The settings submenu sets it to the chosen row plus one, and the
     * pause menu cycles it 1, 2, 3, 1.
     */
    public static int difficulty = 1;
    /**
     * Four stock counters; restockMarket sets each of them back to 10.
     */
    public static int[] packStock = { 10, 10, 10, 10 };
    public static int[] marketOffers = { -1, -1, -1 };
    public static boolean marketOffersDue = true;
    public static final int categoryTotal = 4;
    public static boolean shopIntroPending = true;
    public static boolean marketIntroPending = true;
    public static boolean nameEntryIntroPending = true;
    /**
     * Twelve saved integer lists. Element 0 of each Vector is an Integer holding the count n,
     * followed by n Integer values. initGame starts each list with a count of 0, loadGame appends
     * the saved values, and saveGame writes the count and then elements 1 to n.
     */
    public static Vector[] slotLists = new Vector[12];
    /**
     * Progress values saved by saveGame after the intro flags. bossCount, extraLevelCount and
     * bonusLevelCount size the boss, extra and bonus lists that state 7 builds, and bonusEnabled
     * with the extra and bonus counts chooses which play submenu opens for menu id 1.
     */
    public static int gameMode = 1;
    public static boolean bonusEnabled = false;
    public static int bossCount = 0;
    public static int extraLevelCount = 0;
    public static int bonusLevelCount = 0;
    public static boolean unlocksPending = false;
    /**
     * Text of the message screen (state 6). Its enter step upper-cases it and wraps it into
     * messageLines, and leaving the state empties it and clears unlocksPending.
     */
    public static String unlockText = "";
    /**
     * Wrapped lines of unlockText; messageIndex is the line shown, and up and down move it within
     * 0 to length - 1 without wrapping.
     */
    private String[] messageLines;
    private int messageIndex = 0;
    /**
     * Flags that drawScreen checks in order. rootMenu false, with highestLevel above 0, shows the
     * text strings[567]; introPending false shows strings[568]; only otherwise is the menu list
     * drawn. While either text is showing, updateMenuCursor does not move the cursor.
     */
    private boolean rootMenu = true;
    private boolean introPending = true;
    /**
     * This class's own music flag, toggled by menu id 13 and shown in settings row 13; it is
     * separate from SoundPlayer.musicOn.
     */
    public static boolean musicOn = true;
    /**
     * Selects which list state 7 builds and which assets loadBattle picks. 0 uses storyLevelIds, 1
     * extraLevelIds, 2 bonusLevelIds and 3 the bossCount boss entries; 4 is set for the random
     * level of menu id 15. Outside section 0, paint and updateBattle skip their check that
     * levelIndex matches selectedIndex.
     */
    private int menuSection = 0;
    /**
     * Help text wrapped into pages by setHelpText; helpPageIndex is the page shown and helpTopic
     * (0 or 1) is chosen with left and right.
     */
    private String[] helpPages;
    private int helpPageIndex = 0;
    private int helpTopic = 0;
    /**
     * Page of the credits text shown; creditLines is wrapped when state 10 is entered.
     */
    private int creditIndex = 0;
    private String[] creditLines;
    /**
     * Label string ids for the story level list, one per level index. There are 18, so
     * highestLevel must stay below 18 for the copy loop in state 7. drawScrollList numbers the
     * rows labelled 492 as i + 1 and the others as i - 5, so index 0 shows 01 and index 6 shows
     * the second label with 01.
     */
    private static int[] levelLabels = { 492, 492, 492, 492, 492, 492,
        493, 493, 493, 493, 493, 493, 493, 493, 493, 493, 493, 493 };
    /**
     * Labels for the extra list; its seven entries limit extraLevelCount to 7, as the eight below
     * limit bonusLevelCount to 8.
     */
    private static int[] extraLevelLabels = { 493, 493, 493, 493, 493, 493, 493 };
    private static int[] bonusLevelLabels = { 493, 493, 493, 493, 493, 493, 493, 493 };
    /**
     * Level passed to GameEngine and used to index stageAssets and stageMusic. The menus set it
     * before nextState becomes 18 or 13, and updateBattle updates it after the engine moves to
     * another level.
     */
    private int selectedIndex = 0;
    /**
     * Furthest story level reached. State 7 lists levels 0 to highestLevel, and several menu
     * choices start from it.
     */
    public static int highestLevel = 0;
    /**
     * Set by the GameCanvas(GameMidlet) constructor to the instance being built.
     */
    public static Canvas canvasInstance;
    /**
     * Upsell flag from the ms-upSell property; like demoFlag from ms-demoMode, it stays 0 unless
     * its URL property also exists. Non-zero flags change the main menu, the route into a level
     * and the notice screens 11, 12 and 22.
     */
    public static int upsellFlag = 0;
    private String upsellUrl = "";
    public static int demoFlag = 0;
    public static String demoUrl = "";
    /**
     * Set just before platformRequest opens a URL. If showNotify later sees it while introPending
     * is false, the midlet is destroyed.
     */
    public static boolean leftApp = false;
    /**
     * Hides the left soft-key strip in drawButtons. It is set on the sound screen when a save
     * exists, on the message screen, and while the shop waits for a confirmation.
     */
    private boolean footerHidden = false;
    /**
     * Set by showNotify; paint clears it one second later, when it restarts the music and clears
     * inputMask.
     */
    private boolean justResumed = false;
    /**
     * Pause alert, created on the first hideNotify together with okCommand and reused afterwards.
     */
    public static Alert alert;
    public static Command okCommand;
    private static boolean initialized = false;

    /**
     * Builds a canvas without the midlet, the random generator or canvasInstance; only the
     * constructor below sets those.
     */
    public GameCanvas() {
    }

    /**
     * Registers this canvas and its midlet in the static fields, creates the random generator and
     * asks for full-screen mode. initGame is a separate step that must follow.
     */
    public GameCanvas(GameMidlet midlet) {
        canvasInstance = this;
        GameCanvas.midlet = midlet;
        random = new Random();
        setFullScreenMode(true);
    }

    /**
     * Prepares what run and paint rely on: the image tables, the fonts, the sound player, the slot
     * lists and the upsell and demo flags. With a save it resets every definition, reads the
     * strings and calls loadGame; without one it builds the starter card pool with initPool. The
     * save path also sets nextState to 1, which is its starting value.
     */
    public final void initGame() {
        images = new Image[101];
        imageWidths = new int[101];
        imageHeights = new int[101];
        for (int i = 0; i < 101; i++) {
            images[i] = null;
            imageWidths[i] = 0;
            imageHeights[i] = 0;
        }

        // Each loadFont call registers a font under a slot number that drawText takes later. Slots
        // that share a width table (1, 2 and 10; 4, 5 and 6; 8 and 9; 11 and 12; 13 and 14) are
        // drawn with the same glyph widths, and the text calls in this class use slots 0, 1, 2, 4,
        // 5 and 7.
        textRenderer = new FontEngine(240, 15);
        textRenderer.loadFont(0, fontNames[0], fontWidths0, 12);
        textRenderer.loadFont(1, fontNames[1], fontWidths1, 8);
        textRenderer.loadFont(2, fontNames[2], fontWidths1, 8);
        textRenderer.loadFont(4, fontNames[4], fontWidths4, 10);
        textRenderer.loadFont(5, fontNames[5], fontWidths4, 10);
        textRenderer.loadFont(6, fontNames[6], fontWidths4, 10);
        textRenderer.loadFont(7, fontNames[7], fontWidths7, 11);
        textRenderer.loadFont(8, fontNames[8], fontWidths8, 14);
        textRenderer.loadFont(9, fontNames[9], fontWidths8, 14);
        textRenderer.loadFont(10, fontNames[10], fontWidths1, 8);
        textRenderer.loadFont(11, fontNames[11], fontWidths11, 10);
        textRenderer.loadFont(12, fontNames[12], fontWidths11, 10);
        textRenderer.loadFont(13, fontNames[13], fontWidths13, 7);
        textRenderer.loadFont(14, fontNames[14], fontWidths13, 7);
        textRenderer.setSpaceChar(';');
        sound = new SoundPlayer("audio/midi");

        // Each list starts as a single Integer 0, its count element, so loadGame can overwrite
        // element 0 and saveGame can read firstElement on a fresh list.
        for (int i = 0; i < slotLists.length; i++) {
            slotLists[i] = new Vector();
            slotLists[i].addElement(new Integer(0));
        }

        // Upsell is on only when both ms-upSell and ms-upSellUrl exist; the flag is then the
        // parsed number, and a non-numeric value throws NumberFormatException out of initGame.
        String upsellFlagProp = midlet.getAppProperty("ms-upSell");
        if (upsellFlagProp != null) {
            upsellUrl = midlet.getAppProperty("ms-upSellUrl");
            if (upsellUrl != null) {
                upsellFlag = Integer.parseInt(upsellFlagProp);
            } else {
                upsellFlag = 0;
            }
        } else {
            upsellFlag = 0;
        }

        String demoModeProp;
        // demoUrl is assigned inside the condition, so once ms-demoMode exists it takes the
        // ms-demoUrl value even when that value is null, and the flag then ends up 0.
        if ((demoModeProp = midlet.getAppProperty("ms-demoMode")) != null &&
                (demoUrl = midlet.getAppProperty("ms-demoUrl")) != null) {
            demoFlag = Integer.parseInt(demoModeProp);
        } else {
            demoFlag = 0;
        }

        // Demo mode without upsell starts the progress from scratch. These resets come before the
        // save is read, so a stored save replaces them.
        if (demoFlag != 0 && upsellFlag == 0) {
            highestLevel = 0;
            gameMode = 1;
            bonusEnabled = false;
            bossCount = 0;
            extraLevelCount = 0;
            bonusLevelCount = 0;
        }

        // With a save, every definition is reset before loadGame restores counts from the record;
        // without one, initPool builds the starter pool.
        if (hasSaveData()) {
            for (int i = 0; i < DefinitionTable.definitions.length; i++) {
                DefinitionTable.definitions[i].reset();
            }
            strings = Deck.readStrings(textFiles[langIndex], 0, 569);
            loadGame(15);
            nextState = 1;
        } else {
            initPool();
        }
    }

    /**
     * Flips this class's musicOn flag only; playback is not touched.
     */
    public static void toggleMusic() {
        if (musicOn) {
            musicOn = false;
        } else {
            musicOn = true;
        }
    }

    /**
     * Refills all four packStock counters to 10 and marks new market offers as due.
     */
    public static void restockMarket() {
        for (int i = 0; i < 4; i++) {
            packStock[i] = 10;
        }
        marketOffersDue = true;
    }

    /**
     * Returns a value from min to max inclusive. For randomInt(6, 9) the range size is 9 + 1 - 6 =
     * 4, so the remainder 0 to 3 gives 6 to 9.
     */
    public static int randomInt(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max + 1 - min);
    }

    /**
     * Releases the listed image ids by nulling their slots, calling Painter.collectGarbage after
     * each one and once more at the end. The cached sizes stay in imageWidths and imageHeights.
     */
    private static void unloadImages(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            images[indices[i]] = null;
            Painter.collectGarbage();
        }
        Painter.collectGarbage();
    }

    /**
     * Drops all four menu arrays. A list must be rebuilt before it is drawn again, which the menu
     * enter steps and enterPauseMenu do.
     */
    private static void clearMenuLists() {
        menuIds = null;
        subMenuIds = null;
        menuLabelIndices = null;
        subMenuLabelIndices = null;
        Painter.collectGarbage();
    }

    /**
     * Body of the game loop. Each pass while not paused: if nextState differs, run the leave step
     * once, then the enter step, and move currentState only when loading is over; once the two
     * states agree, run that state's update; then repaint synchronously and sleep to fill a 50 ms
     * frame. While paused it only sleeps.
     */
    public final void run() {
        try {
            while (running) {
                if (!paused) {
                    frameStartTime = System.currentTimeMillis();
                    if (nextState != currentState) {
                        // leave the current state
                        if (!transitioning) {
                            // The leave step runs only on the first frame of a transition; while
                            // later frames are still loading the enter step, transitioning stays
                            // true and the old state is not left a second time.
                            stateBusy = true;
                            switch (currentState) {
                                case 1:
                                    leaveLanguageSelect();
                                    break;
                                case 2:
                                    leaveSoundSelect();
                                    break;
                                case 3:
                                    leaveSplash();
                                    break;
                                case 4:
                                    leaveTitle();
                                    break;
                                case 5:
                                    leaveMenu();
                                    break;
                                case 6:
                                    leaveMessage();
                                    break;
                                case 7:
                                    leaveLevelList();
                                    break;
                                case 8:
                                    // Settings frees its images directly here and needs no
                                    // separate leave method.
                                    stateBusy = false;
                                    unloadImages(settingsImages);
                                    Painter.collectGarbage();
                                    break;
                                case 9:
                                    // Help opened from the pause menu loads no help images (see
                                    // the enter steps for 9 and 10), so going back to state 20
                                    // leaves nothing to free.
                                    if (nextState != 20) {
                                        unloadImages(helpImages);
                                        Painter.collectGarbage();
                                    }
                                    stateBusy = false;
                                    break;
                                case 10:
                                    if (nextState != 20) {
                                        unloadImages(helpImages);
                                        Painter.collectGarbage();
                                    }
                                    stateBusy = false;
                                    break;
                                case 11:
                                case 12:
                                    leaveNotice();
                                    break;
                                case 13:
                                    leaveIntro();
                                    break;
                                case 14:
                                    leaveMarket();
                                    break;
                                case 15:
                                    leaveShop();
                                    break;
                                case 16:
                                    leaveNameEntry();
                                    break;
                                case 17:
                                    // The exit prompt can be opened from the pause menu while a
                                    // battle is still alive. When the prompt leads back to the
                                    // main menu, the battle's engine and assets are released here.
                                    if (stage != null && nextState == 5) {
                                        leaveBattle();
                                    }
                                    stateBusy = false;
                                    break;
                                case 18:
                                    // Leaving a battle stops the sound. Going to the pause menu
                                    // (20), or entering 18 again, keeps the engine and assets, and
                                    // any other target releases them. The list cursor is reset for
                                    // the menu that follows.
                                    sound.stop();
                                    if (nextState != 20 && nextState != 18) {
                                        leaveBattle();
                                    }
                                    listTop = 0;
                                    subListIndex = 0;
                                    listIndex = 0;
                                    stateBusy = false;
                                    break;
                                case 19:
                                    stateBusy = false;
                                    break;
                                case 20:
                                    // Returning from the pause menu to the battle restarts the
                                    // level's track stageMusic[selectedIndex], except for the
                                    // twelve stage ids listed, and frees the pause menu arrays.
                                    if (nextState == 18) {
                                        if (stage.getId() != 27 && stage.getId() != 2 && stage.getId() != 15
                                                && stage.getId() != 4 && stage.getId() != 3 && stage.getId() != 18
                                                && stage.getId() != 25 && stage.getId() != 0 && stage.getId() != 17
                                                && stage.getId() != 26 && stage.getId() != 29 && stage.getId() != 1) {
                                            sound.play(1, stageMusic[selectedIndex], -1);
                                        }
                                        clearMenuLists();
                                    }
                                    stateBusy = false;
                                    break;
                                default:
                                    stateBusy = false;
                                    break;
                            }
                        }

                        // enter the next state, loading its images step by step
                        if (!stateBusy) {
                            transitioning = true;
                            switch (nextState) {
                                case 1:
                                    // Pattern shared by the loading enter steps: the first frame
                                    // only queues the ids with startLoad, and each later frame
                                    // loads one 100 ms slice with loadAssets. The completion block
                                    // runs on the frame that finds loadStep >= loadTotal; for an
                                    // empty id list that is the first frame.
                                    if (loadQueue == null) {
                                        startLoad(langImages);
                                    } else {
                                        loadAssets();
                                    }
                                    if (loadStep >= loadTotal) {
                                        // Places the right soft-key graphic so that it ends at x =
                                        // 168. For example, if SOFTKEY_W[0] is 40, barX is 128.
                                        barX = 168 - SOFTKEY_W[0];
                                        // The right strip starts at y 300 and the left one at the
                                        // same height, 20 rows above the bottom edge.
                                        barY = 300;
                                        barOffset = 0;
                                        leftBarY = 300;
                                        transitioning = false;
                                        loading = false;
                                        needsRedraw = true;
                                        // Without a save no strings have been read when state 1
                                        // first appears, so the table from textFiles[0] is read to
                                        // supply the language names from strings[504] on.
                                        if (strings == null) {
                                            strings = Deck.readStrings(textFiles[0], 0, 569);
                                        }
                                        loadQueue = null;
                                    }
                                    break;
                                case 2:
                                    if (loadQueue == null) {
                                        startLoad(soundMenuImages);
                                    } else {
                                        loadAssets();
                                    }
                                    if (loadStep >= loadTotal) {
                                        barX = 168 - SOFTKEY_W[0];
                                        barY = 300;
                                        barOffset = 0;
                                        leftBarY = 300;
                                        transitioning = false;
                                        loading = false;
                                        needsRedraw = true;
                                        loadQueue = null;
                                        // With a save the left strip is hidden; the update for
                                        // state 2 ignores bit 256 in that case, so no way back to
                                        // language select is offered.
                                        if (hasSaveData()) {
                                            footerHidden = true;
                                            break;
                                        }
                                        footerHidden = false;
                                    }
                                    break;
                                case 3:
                                    // Writes the save record before the splash is shown. The call
                                    // sits outside the load check, so it repeats on each frame of
                                    // this enter step until the splash images are in.
                                    saveGame();
                                    if (loadQueue == null) {
                                        startLoad(splashImages);
                                    } else {
                                        loadAssets();
                                    }
                                    if (loadStep >= loadTotal) {
                                        splashX = 0;
                                        splashY = 0;
                                        transitioning = false;
                                        loading = false;
                                        needsRedraw = true;
                                        loadQueue = null;
                                    }
                                    break;
                                case 4:
                                    if (loadQueue == null) {
                                        startLoad(titleImages);
                                    } else {
                                        loadAssets();
                                    }
                                    if (loadStep >= loadTotal) {
                                        phaseStart = 0;
                                        phaseNow = 0;
                                        altCloud = true;
                                        // Starting values of the title animation. With scrollY =
                                        // -62 and scrollSpeed = 20 the band in paint moves to -42,
                                        // -22 and -2, and is clamped to 0 on the fourth frame.
                                        // cloudStep is a third of image 98's width; for a 90-pixel
                                        // image the cloud goes 240, 210, 180, 150 and stops there,
                                        // since 150 is not above 240 - 90 + 1 = 151.
                                        scrollY = -62;
                                        scrollSpeed = 20;
                                        slideStep = 5;
                                        cloudStep = imageWidths[98] / 3;
                                        cloudX = 240;
                                        cloudY = 320 - imageHeights[98];
                                        barX = 168 - SOFTKEY_W[0];
                                        // The soft-key strips start at y 320, below the visible
                                        // area, and paint raises them by slideStep each frame:
                                        // 320, 315, 310, 305, 300.
                                        barY = 320;
                                        barOffset = 0;
                                        leftBarY = 320;
                                        sound.play(1, 0, -1);
                                        transitioning = false;
                                        listMode = 0;
                                        needsRedraw = true;
                                        loadQueue = null;
                                    }
                                    break;
                                case 5:
                                    // The menu images stay loaded while the player moves between
                                    // the main menu and the listed screens, so returning from one
                                    // of them skips the load. The completion check then passes at
                                    // once, because loadStep already equals loadTotal from the
                                    // last finished load. Coming from anywhere else, or when the
                                    // state before was the pause menu, the menu images are loaded
                                    // again.
                                    if (currentState != 17 && currentState != 7 && currentState != 8 && currentState != 10
                                            && currentState != 15 && currentState != 11 && currentState != 16 && currentState != 6
                                            && currentState != 9 && currentState != 13 && currentState != 14 && currentState != 12
                                            || previousState == 20) {
                                        if (loadQueue == null) {
                                            int[] queue = new int[menuImages.length];
                                            for (int i = 0; i < menuImages.length; i++) {
                                                queue[i] = menuImages[i];
                                            }
                                            startLoad(queue);
                                        } else {
                                            loadAssets();
                                        }
                                    }
                                    if (loadStep >= loadTotal) {
                                        menuIds = null;
                                        menuLabelIndices = null;
                                        titleImageIndex = 39;
                                        offsetX = 0;
                                        offsetY = 0;
                                        barX = 168 - SOFTKEY_W[0];
                                        barY = 300;
                                        barOffset = 0;
                                        leftBarY = 300;
                                        listX = 24;
                                        listY = 80;
                                        listBorder = 1;
                                        if (upsellFlag != 0) {
                                            menuIds = new int[upsellMenuIds.length];
                                            for (int i = 0; i < upsellMenuIds.length; i++) {
                                                menuIds[i] = upsellMenuIds[i];
                                            }
                                            menuLabelIndices = new int[upsellMenuIds.length];
                                            for (int i = 0; i < upsellMenuIds.length; i++) {
                                                // A label index is a fixed base plus the id's
                                                // distance from the first id, so consecutive ids map
                                                // to consecutive strings; ids 5, 6 and 8 would get
                                                // 23, 24 and 26.
                                                menuLabelIndices[i] = 23 + (menuIds[i] - menuIds[0]);
                                            }
                                        } else if (demoFlag != 0) {
                                            menuIds = new int[demoMenuIds.length];
                                            for (int i = 0; i < demoMenuIds.length; i++) {
                                                menuIds[i] = demoMenuIds[i];
                                            }
                                            menuLabelIndices = new int[demoMenuIds.length];
                                            for (int i = 0; i < demoMenuIds.length; i++) {
                                                // The demo menu counts its labels from base 24
                                                // rather than 23.
                                                menuLabelIndices[i] = 24 + (menuIds[i] - menuIds[0]);
                                            }
                                        } else {
                                            menuIds = new int[mainMenuIds.length];
                                            for (int i = 0; i < mainMenuIds.length; i++) {
                                                menuIds[i] = mainMenuIds[i];
                                            }
                                            menuLabelIndices = new int[mainMenuIds.length];
                                            for (int i = 0; i < mainMenuIds.length; i++) {
                                                menuLabelIndices[i] = 23 + (menuIds[i] - menuIds[0]);
                                            }
                                        }
                                        // The submenu arrays are cleared so that no submenu left
                                        // from an earlier screen is drawn under the fresh root
                                        // list.
                                        subMenuIds = null;
                                        subMenuLabelIndices = null;
                                        listOpen = false;
                                        listMode = 0;
                                        subListIndex = 0;
                                        listIndex = 0;
                                        transitioning = false;
                                        needsRedraw = true;
                                        // Restarts the music with the same call that paint uses
                                        // after a resume.
                                        sound.play(1, 0, -1);
                                        loadQueue = null;
                                        rootMenu = true;
                                    }
                                    break;
                                case 6:
                                    // The message screen is drawn over the main menu, so it loads
                                    // the same images and builds the same list as state 5 before
                                    // wrapping its text.
                                    if (loadQueue == null) {
                                        startLoad(menuImages);
                                    } else {
                                        loadAssets();
                                    }
                                    if (loadStep >= loadTotal) {
                                        menuIds = null;
                                        menuLabelIndices = null;
                                        titleImageIndex = 39;
                                        offsetX = 0;
                                        offsetY = 0;
                                        barX = 168 - SOFTKEY_W[0];
                                        barY = 300;
                                        barOffset = 0;
                                        leftBarY = 300;
                                        listX = 24;
                                        listY = 80;
                                        listBorder = 1;
                                        if (upsellFlag != 0) {
                                            menuIds = new int[upsellMenuIds.length];
                                            for (int i = 0; i < upsellMenuIds.length; i++) {
                                                menuIds[i] = upsellMenuIds[i];
                                            }
                                            menuLabelIndices = new int[upsellMenuIds.length];
                                            for (int i = 0; i < upsellMenuIds.length; i++) {
                                                menuLabelIndices[i] = 23 + (menuIds[i] - menuIds[0]);
                                            }
                                        } else if (demoFlag != 0) {
                                            menuIds = new int[demoMenuIds.length];
                                            for (int i = 0; i < demoMenuIds.length; i++) {
                                                menuIds[i] = demoMenuIds[i];
                                            }
                                            menuLabelIndices = new int[demoMenuIds.length];
                                            for (int i = 0; i < demoMenuIds.length; i++) {
                                                menuLabelIndices[i] = 25 + (menuIds[i] - menuIds[0]);
                                            }
                                        } else {
                                            menuIds = new int[mainMenuIds.length];
                                            for (int i = 0; i < mainMenuIds.length; i++) {
                                                menuIds[i] = mainMenuIds[i];
                                            }
                                            menuLabelIndices = new int[mainMenuIds.length];
                                            for (int i = 0; i < mainMenuIds.length; i++) {
                                                menuLabelIndices[i] = 23 + (menuIds[i] - menuIds[0]);
                                            }
                                        }
                                        listOpen = false;
                                        listMode = 0;
                                        listIndex = 0;
                                        listTop = 0;
                                        messageIndex = 0;
                                        // unlockText is upper-cased and wrapped with letter
                                        // spacing 1 to match how paint draws it, and the spacing
                                        // is reset afterwards so other text calls are not
                                        // affected.
                                        textRenderer.setLetterSpacing(1);
                                        messageLines = textRenderer.wrapText(5, unlockText.toUpperCase(), 220, 2);
                                        textRenderer.resetLetterSpacing();
                                        transitioning = false;
                                        // The left soft key is hidden on this screen; leaveMessage
                                        // shows it again.
                                        footerHidden = true;
                                        needsRedraw = true;
                                        sound.play(1, 0, -1);
                                        loadQueue = null;
                                    }
                                    break;
                                case 7:
                                    // The level list has no load of its own. It is entered from
                                    // the main menu, whose images are still held, and it finishes
                                    // in a single frame.
                                    titleImageIndex = 39;
                                    offsetX = 0;
                                    offsetY = 0;
                                    barX = 168 - SOFTKEY_W[0];
                                    barY = 300;
                                    barOffset = 0;
                                    leftBarY = 300;
                                    listX = 24;
                                    listY = 112;
                                    listBorder = 1;
                                    // Which levels are listed depends on menuSection. Boss entries
                                    // use ids 0 to bossCount - 1 and labels from strings[547] on.
                                    // Each copy loop needs its source table to be at least as long
                                    // as the count.
                                    if (menuSection == 3) {
                                        menuIds = new int[bossCount];
                                        for (int i = 0; i < bossCount; i++) {
                                            menuIds[i] = i + 0;
                                        }
                                        menuLabelIndices = new int[bossCount];
                                        for (int i = 0; i < bossCount; i++) {
                                            menuLabelIndices[i] = i + 547;
                                        }
                                    } else if (menuSection == 1) {
                                        menuIds = new int[extraLevelCount];
                                        for (int i = 0; i < extraLevelCount; i++) {
                                            menuIds[i] = extraLevelIds[i];
                                        }
                                        menuLabelIndices = new int[extraLevelCount];
                                        for (int i = 0; i < extraLevelCount; i++) {
                                            menuLabelIndices[i] = extraLevelLabels[i];
                                        }
                                    } else if (menuSection == 2) {
                                        menuIds = new int[bonusLevelCount];
                                        for (int i = 0; i < bonusLevelCount; i++) {
                                            menuIds[i] = bonusLevelIds[i];
                                        }
                                        menuLabelIndices = new int[bonusLevelCount];
                                        for (int i = 0; i < bonusLevelCount; i++) {
                                            menuLabelIndices[i] = bonusLevelLabels[i];
                                        }
                                    } else {
                                        // The story list has highestLevel + 1 rows taken from
                                        // storyLevelIds, so highestLevel 3 gives four rows.
                                        menuIds = new int[highestLevel + 1];
                                        for (int i = 0; i < highestLevel + 1; i++) {
                                            menuIds[i] = storyLevelIds[i];
                                        }
                                        menuLabelIndices = new int[highestLevel + 1];
                                        for (int i = 0; i < highestLevel + 1; i++) {
                                            menuLabelIndices[i] = levelLabels[i];
                                        }
                                    }
                                    subMenuIds = null;
                                    subMenuLabelIndices = null;
                                    listOpen = false;
                                    // listMode -1 means no submenu. Back and select in this state
                                    // are handled through the currentState == 7 branches of
                                    // updateMenuCursor.
                                    listMode = -1;
                                    listTop = 0;
                                    subListIndex = 0;
                                    listIndex = 0;
                                    transitioning = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                    break;
                                case 8:
                                    if (loadQueue == null) {
                                        startLoad(settingsImages);
                                    } else {
                                        loadAssets();
                                    }
                                    if (loadStep >= loadTotal) {
                                        titleImageIndex = 39;
                                        offsetX = 0;
                                        offsetY = 0;
                                        barX = 168 - SOFTKEY_W[0];
                                        barY = 300;
                                        barOffset = 0;
                                        leftBarY = 300;
                                        // Settings rows start at the left edge, because each row
                                        // also carries a value column that paint draws at x + 120.
                                        listX = 0;
                                        listY = 80;
                                        listBorder = 1;
                                        menuIds = new int[settingsMenuIds.length];
                                        for (int i = 0; i < settingsMenuIds.length; i++) {
                                            menuIds[i] = settingsMenuIds[i];
                                        }
                                        menuLabelIndices = new int[settingsMenuIds.length];
                                        for (int i = 0; i < settingsMenuIds.length; i++) {
                                            // Settings labels start at strings[41] and follow the
                                            // id offset, so the first id gets 41 and an id two
                                            // higher gets 43.
                                            menuLabelIndices[i] = 41 + (menuIds[i] - menuIds[0]);
                                        }
                                        subMenuIds = null;
                                        subMenuLabelIndices = null;
                                        listOpen = false;
                                        // listMode 8 marks the settings root. updateOptionCursor
                                        // uses it to tell a back press at the root (save and
                                        // return to the menu) from one inside a submenu.
                                        listMode = 8;
                                        listIndex = 0;
                                        transitioning = false;
                                        needsRedraw = true;
                                        loadQueue = null;
                                    }
                                    break;
                                case 9:
                                    // Help always opens on topic 0. Coming from the pause menu
                                    // nothing is loaded, so the screen opens in one frame, and
                                    // paint draws a plain fill if images[40] is not loaded.
                                    helpTopic = 0;
                                    if (currentState != 20) {
                                        if (loadQueue == null) {
                                            startLoad(helpImages);
                                        } else {
                                            loadAssets();
                                        }
                                    }
                                    // When coming from any other state, the step waits until the
                                    // help images have all loaded.
                                    if (loadStep < loadTotal && currentState != 20) {
                                        break;
                                    }
                                    barX = 168 - SOFTKEY_W[0];
                                    barY = 300;
                                    barOffset = 0;
                                    leftBarY = 300;
                                    setHelpText(539);
                                    transitioning = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                    break;
                                case 10:
                                    if (currentState != 20) {
                                        if (loadQueue == null) {
                                            startLoad(helpImages);
                                        } else {
                                            loadAssets();
                                        }
                                    }
                                    if (loadStep < loadTotal && currentState != 20) {
                                        break;
                                    }
                                    barX = 168 - SOFTKEY_W[0];
                                    barY = 300;
                                    barOffset = 0;
                                    leftBarY = 300;
                                    // The credits text is the MIDlet-Name and MIDlet-Version
                                    // attributes and strings[560], joined with | separators,
                                    // upper-cased and wrapped in font 7 to width 150.
                                    creditIndex = 0;
                                    textRenderer.setLetterSpacing(1);
                                    creditLines = textRenderer.wrapText(7, new StringBuffer()
                                            .append(midlet.getAppProperty("MIDlet-Name").toUpperCase()).append("|V")
                                            .append(midlet.getAppProperty("MIDlet-Version").toUpperCase()).append("|")
                                            .append(strings[560]).toString(), 150, 20);
                                    textRenderer.resetLetterSpacing();
                                    transitioning = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                    break;
                                case 11:
                                case 12:
                                    // The notice screens load nothing of their own and finish in a
                                    // single frame.
                                    barX = 168 - SOFTKEY_W[0];
                                    barY = 300;
                                    barOffset = 0;
                                    leftBarY = 300;
                                    transitioning = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                    break;
                                case 13:
                                    barX = 168 - SOFTKEY_W[0];
                                    barY = 300;
                                    barOffset = 0;
                                    leftBarY = 300;
                                    transitioning = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                    break;
                                case 14:
                                    if (loadQueue == null) {
                                        startLoad(extraImages);
                                    } else {
                                        loadAssets();
                                    }
                                    if (loadStep >= loadTotal) {
                                        // Each of these three screens gets a new screen object
                                        // only after its images are in. Its leave step saves the
                                        // game, drops the object and frees the images.
                                        marketScreen = new MarketScreen();
                                        barX = 168 - SOFTKEY_W[0];
                                        barY = 300;
                                        barOffset = 0;
                                        leftBarY = 300;
                                        transitioning = false;
                                        loading = false;
                                        needsRedraw = true;
                                        loadQueue = null;
                                    }
                                    break;
                                case 15:
                                    if (loadQueue == null) {
                                        startLoad(shopImages);
                                    } else {
                                        loadAssets();
                                    }
                                    if (loadStep >= loadTotal) {
                                        shopScreen = new ShopScreen();
                                        barX = 168 - SOFTKEY_W[0];
                                        barY = 300;
                                        barOffset = 0;
                                        leftBarY = 300;
                                        transitioning = false;
                                        loading = false;
                                        needsRedraw = true;
                                        loadQueue = null;
                                    }
                                    break;
                                case 16:
                                    if (loadQueue == null) {
                                        startLoad(extraImages);
                                    } else {
                                        loadAssets();
                                    }
                                    if (loadStep >= loadTotal) {
                                        nameEntryScreen = new NameEntryScreen();
                                        barX = 168 - SOFTKEY_W[0];
                                        barY = 300;
                                        barOffset = 0;
                                        leftBarY = 300;
                                        transitioning = false;
                                        loading = false;
                                        needsRedraw = true;
                                        loadQueue = null;
                                    }
                                    break;
                                case 17:
                                    // previousState here is still the state before currentState,
                                    // because the move happens after this switch. Coming from
                                    // language select (currentState 1), the strings are read again
                                    // in the chosen language. The title layout is reset unless
                                    // that earlier state was the pause menu.
                                    if (previousState != 20) {
                                        if (strings == null || currentState == 1) {
                                            strings = Deck.readStrings(textFiles[langIndex], 0, 569);
                                        }
                                        titleImageIndex = 39;
                                        offsetX = 0;
                                        offsetY = 0;
                                        barX = 168 - SOFTKEY_W[0];
                                        barY = 300;
                                        barOffset = 0;
                                        leftBarY = 300;
                                        transitioning = false;
                                        needsRedraw = true;
                                        loadQueue = null;
                                        break;
                                    }
                                    needsRedraw = true;
                                    loadQueue = null;
                                    transitioning = false;
                                    break;
                                case 18:
                                    // loadBattle queues and loads the level's assets over several
                                    // frames and creates the engine once they are in; when coming
                                    // from the pause menu it reuses the running engine instead.
                                    loadBattle();
                                    break;
                                case 19:
                                    transitioning = false;
                                    needsRedraw = true;
                                    break;
                                case 20:
                                    // Builds the pause list and finishes the transition in one
                                    // frame.
                                    enterPauseMenu();
                                    break;
                                default:
                                    transitioning = false;
                                    break;
                            }
                        }

                        // The state changes only when neither a leave step nor an enter step is
                        // pending, and previousState keeps the state that was left. The update
                        // switch below then runs in the same pass.
                        if (!transitioning && !stateBusy) {
                            previousState = currentState;
                            currentState = nextState;
                        }
                        // Keys pressed during a transition frame are discarded, so they cannot act
                        // on the state being entered.
                        inputMask = 0;
                    }

                    if (nextState == currentState) {
                        switch (currentState) {
                            // Language select: up and down wrap through languageNames, so up from
                            // 0 with five names goes to 4. Bit 16 or 512 reads the chosen
                            // language's strings and moves on to the sound screen, and bit 256
                            // opens the exit prompt.
                            case 1:
                                needsRedraw = true;
                                if ((inputMask & 1) != 0) {
                                    langIndex--;
                                    if (langIndex < 0) {
                                        langIndex = languageNames.length - 1;
                                    }
                                    needsRedrawPartial = true;
                                } else if ((inputMask & 4) != 0) {
                                    langIndex++;
                                    if (langIndex > languageNames.length - 1) {
                                        langIndex = 0;
                                    }
                                    needsRedrawPartial = true;
                                } else if ((inputMask & 16) != 0 || (inputMask & 512) != 0) {
                                    strings = null;
                                    strings = Deck.readStrings(textFiles[langIndex], 0, 569);
                                    nextState = 2;
                                } else if ((inputMask & 256) != 0) {
                                    nextState = 17;
                                }
                                inputMask = 0;
                                break;
                            // Two rows that wrap. Row 0 turns music on and effects off, row 1
                            // turns both off, and either choice then starts the splash.
                            case 2:
                                needsRedraw = true;
                                if ((inputMask & 1) != 0) {
                                    optionCursor--;
                                    if (optionCursor < 0) {
                                        optionCursor = 1;
                                    }
                                    needsRedrawPartial = true;
                                } else if ((inputMask & 4) != 0) {
                                    optionCursor++;
                                    if (optionCursor > 1) {
                                        optionCursor = 0;
                                    }
                                    needsRedrawPartial = true;
                                } else if ((inputMask & 16) != 0 || (inputMask & 512) != 0) {
                                    if (optionCursor == 0) {
                                        SoundPlayer.sfxOn = false;
                                        SoundPlayer.musicOn = true;
                                    } else {
                                        SoundPlayer.sfxOn = false;
                                        SoundPlayer.musicOn = false;
                                    }
                                    nextState = 3;
                                } else if ((inputMask & 256) != 0 && !hasSaveData()) {
                                    nextState = 1;
                                }
                                inputMask = 0;
                                break;
                            case 3:
                                needsRedraw = true;
                                // Splash timer: phaseStart is stamped on the first pass, and after
                                // 4000 ms the title follows. paint shows image 37 for the first
                                // 2000 ms and image 38 for the next 2000 ms.
                                if (phaseStart == 0) {
                                    phaseStart = System.currentTimeMillis();
                                }
                                phaseNow = System.currentTimeMillis();
                                if (phaseNow - phaseStart > 4000) {
                                    nextState = 4;
                                }
                                break;
                            case 4:
                                needsRedraw = true;
                                // Title timer: after 500 ms the alternate cloud image is switched
                                // off, and after 900 ms the main menu is entered.
                                if (phaseStart == 0) {
                                    phaseStart = System.currentTimeMillis();
                                }
                                phaseNow = System.currentTimeMillis();
                                if (phaseNow - phaseStart > 500) {
                                    altCloud = false;
                                }
                                if (phaseNow - phaseStart > 900) {
                                    nextState = 5;
                                }
                                break;
                            case 5:
                                // The main menu, the level list and the pause menu share
                                // updateMenuState, which sends the keys either to the list or to
                                // the open submenu.
                                updateMenuState();
                                break;
                            case 6:
                                // Message paging: up and down move through messageLines and stop
                                // at the ends instead of wrapping, and bit 512 returns to the
                                // menu.
                                if ((inputMask & 1) != 0) {
                                    needsRedraw = true;
                                    if (messageLines.length > 1) {
                                        messageIndex--;
                                        if (messageIndex < 0) {
                                            messageIndex = 0;
                                        }
                                    }
                                    needsRedrawPartial = true;
                                } else if ((inputMask & 4) != 0) {
                                    needsRedraw = true;
                                    if (messageLines.length > 1) {
                                        messageIndex++;
                                        if (messageIndex > messageLines.length - 1) {
                                            messageIndex = messageLines.length - 1;
                                        }
                                    }
                                    needsRedrawPartial = true;
                                } else if ((inputMask & 512) != 0) {
                                    nextState = 5;
                                }
                                inputMask = 0;
                                break;
                            case 7:
                                updateMenuState();
                                break;
                            case 8:
                                // With listOpen true the first call changes nothing and leaves
                                // inputMask set, so the keys reach the second call, which moves
                                // within the submenu and applies its choice.
                                listIndex = updateOptionCursor(listIndex, menuIds, listOpen);
                                if (listOpen) {
                                    subListIndex = updateOptionCursor(subListIndex, subMenuIds, false);
                                }
                                break;
                            case 9:
                                // Left and right switch between the two help topics, wrapping 1
                                // back to 0, and rewrap the text from strings[539 + topic]. Up and
                                // down page through helpPages without wrapping.
                                if ((inputMask & 2) != 0) {
                                    helpTopic--;
                                    if (helpTopic < 0) {
                                        helpTopic = 1;
                                    }
                                    setHelpText(539 + helpTopic);
                                    needsRedraw = true;
                                } else if ((inputMask & 8) != 0) {
                                    helpTopic++;
                                    if (helpTopic > 1) {
                                        helpTopic = 0;
                                    }
                                    setHelpText(539 + helpTopic);
                                    needsRedraw = true;
                                } else if ((inputMask & 1) != 0) {
                                    if (helpPages.length > 1) {
                                        helpPageIndex--;
                                        if (helpPageIndex < 0) {
                                            helpPageIndex = 0;
                                        }
                                        needsRedraw = true;
                                    }
                                } else if ((inputMask & 4) != 0) {
                                    if (helpPages.length > 1) {
                                        helpPageIndex++;
                                        if (helpPageIndex > helpPages.length - 1) {
                                            helpPageIndex = helpPages.length - 1;
                                        }
                                        needsRedraw = true;
                                    }
                                } else if ((inputMask & 256) != 0) {
                                    // Bit 256 returns to the pause menu when help was opened from
                                    // it, and to the main menu otherwise.
                                    if (previousState == 20) {
                                        nextState = 20;
                                    } else {
                                        nextState = 5;
                                    }
                                }
                                inputMask = 0;
                                break;
                            case 10:
                                // Credits paging: up and down stop at the first and last page, and
                                // bit 256 returns to the main menu.
                                if ((inputMask & 1) != 0) {
                                    if (creditLines.length > 1) {
                                        creditIndex--;
                                        if (creditIndex < 0) {
                                            creditIndex = 0;
                                        }
                                        needsRedraw = true;
                                    }
                                } else if ((inputMask & 4) != 0) {
                                    if (creditLines.length > 1) {
                                        creditIndex++;
                                        if (creditIndex > creditLines.length - 1) {
                                            creditIndex = creditLines.length - 1;
                                        }
                                        needsRedraw = true;
                                    }
                                } else if ((inputMask & 256) != 0) {
                                    nextState = 5;
                                }
                                inputMask = 0;
                                break;
                            case 11:
                            case 12:
                                // The notice screens only wait for bit 256 to return to the menu;
                                // needsRedraw stays set so they repaint every frame.
                                needsRedraw = true;
                                if ((inputMask & 256) != 0) {
                                    nextState = 5;
                                }
                                break;
                            case 13:
                                needsRedraw = true;
                                // Before a battle, bit 256 goes back to the menu, and bit 512 or
                                // 16 starts state 18.
                                if ((inputMask & 256) != 0) {
                                    nextState = 5;
                                } else if ((inputMask & 512) != 0 || (inputMask & 16) != 0) {
                                    nextState = 18;
                                }
                                break;
                            case 14:
                                needsRedraw = true;
                                marketScreen.handleInput();
                                break;
                            case 15:
                                // The shop handles its own input; while it waits for a
                                // confirmation, the left soft-key strip is hidden.
                                needsRedraw = true;
                                shopScreen.update();
                                if (shopScreen.isConfirmPending()) {
                                    footerHidden = true;
                                } else {
                                    footerHidden = false;
                                }
                                break;
                            case 16:
                                needsRedraw = true;
                                nameEntryScreen.handleInput();
                                break;
                            case 17:
                                // Confirming the exit prompt; previousState is the state that
                                // opened it. From the pause menu it leads to the main menu, or to
                                // the demo prompt (22) in demo mode, instead of quitting. From
                                // language select the midlet ends without saving, and from
                                // anywhere else it saves first.
                                if ((inputMask & 16) != 0 || (inputMask & 512) != 0) {
                                    if (previousState == 20) {
                                        if (demoFlag != 0) {
                                            nextState = 22;
                                        } else {
                                            nextState = 5;
                                        }
                                    } else if (previousState != 1) {
                                        saveGame();
                                        midlet.notifyDestroyed();
                                    } else {
                                        midlet.notifyDestroyed();
                                    }
                                } else if ((inputMask & 256) != 0) {
                                    // Cancelling returns to the state that opened the prompt,
                                    // which runs that state's enter step again.
                                    nextState = previousState;
                                }
                                break;
                            case 18:
                                updateBattle();
                                break;
                            case 19:
                                // State 19 waits for bit 512 and then starts the battle.
                                if (((inputMask & 512) != 0)) {
                                    nextState = 18;
                                }
                                break;
                            case 20:
                                updateMenuState();
                                break;
                            case 22:
                                handleDemoInput();
                                break;
                        }
                    }

                    // serviceRepaints makes paint finish before the frame is timed, so the 50 ms
                    // frame includes drawing.
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    // A pass that took 30 ms sleeps 20 ms; a pass of 50 ms or more does not sleep
                    // at all.
                    long elapsedTime = System.currentTimeMillis() - frameStartTime;
                    if (elapsedTime < 50) {
                        try {
                            Thread.sleep(50 - elapsedTime);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // paused (or ended): wait without spinning; an interrupt ends the loop
                    Thread.sleep(50);
                }
            }
        } catch (Exception ex) {
            // The catch sits outside the loop, so an exception thrown by any state's code ends the
            // loop and the game stops updating.
            ex.printStackTrace();
        }
    }

    /**
     * Called by the platform when the canvas is hidden. Repeated calls return early, so it acts
     * once per pause. It stops the sound, records the pause time, stops paint from drawing, and
     * shows a "Game Paused" alert with an OK command in place of the canvas.
     */
    protected final void hideNotify() {
        if (paused) {
            return;
        }
        if (sound != null) {
            sound.stop();
            sound.stop();
        }
        // A running battle is sent to the pause menu, except on stage ids 29 and 17, during a
        // load, or when the main menu is already requested; run enters state 20 once play resumes.
        if (currentState == 18 && stage.getId() != 29
                && stage.getId() != 17 && !loading
                && nextState != 5) {
            nextState = 20;
        }
        needsRedraw = false;
        paused = true;
        justResumed = false;
        pauseStart = System.currentTimeMillis();
        Display disp = Display.getDisplay(midlet);
        // The alert and its command are built once; Alert.FOREVER keeps the alert up until the
        // command is used.
        if (alert == null) {
            alert = new Alert(" ", "Game Paused", null, AlertType.ALARM);
            if (okCommand == null) {
                okCommand = new Command("Ok", Command.OK, 1);
            }
            alert.addCommand(okCommand);
            alert.setCommandListener(new CommandHandler());
            alert.setTimeout(Alert.FOREVER);
        }
        disp.setCurrent(alert);
    }

    /**
     * Called when the canvas is visible again, and it acts only if hideNotify paused it. It
     * resumes the loop, asks for a full redraw and starts the one-second music timer.
     */
    protected final void showNotify() {
        if (!paused) {
            return;
        }
        // The player left through platformRequest and introPending is false, so the midlet ends
        // instead of resuming.
        if (!introPending && leftApp) {
            midlet.notifyDestroyed();
        }
        needsRedraw = true;
        paused = false;
        lastShownTime = System.currentTimeMillis();
        justResumed = true;
        // Only the splash shifts its timer by the time spent paused; the title timer is not
        // adjusted.
        if (currentState == 3) {
            pauseDuration = System.currentTimeMillis() - pauseStart;
            phaseStart += pauseDuration;
        }
    }

    /**
     * Draws the current state's screen and its soft keys, or the loading bar while a load is
     * running, then restarts the music one second after a resume. Nothing is drawn while paused.
     */
    public final void paint(Graphics screen) {
        if (paused) {
            return;
        }
        if (graphics == null) {
            graphics = screen;
        }
        // painter wraps the first Graphics received and is used for every later frame, so the
        // screen argument of later calls is not used.
        if (painter == null) {
            painter = new Painter(screen);
        }
        Painter g = painter;
        // The state screen is drawn only when no load is running, no transition is pending, and
        // any battle has levelIndex equal to selectedIndex or is outside section 0. During
        // updateBattle's level swap those two differ, so the screen is left as it was until the
        // new level's assets are in.
        if (!loading && currentState == nextState && (stage == null || GameEngine.levelIndex == selectedIndex || menuSection != 0)) {
            switch (currentState) {
                case 1: {
                    // Row layout shared by the list screens: a cell is a quarter of image 42's
                    // width, and rows overlap by one pixel. For a 96 x 20 image 42, cells are 24
                    // wide and rows 19 high, so row 2 starts at 106 + 38 = 144. Text is centred
                    // with rowHeight / 2 - fontHeight / 2, which is 9 - 5 = 4 for a 10-pixel font.
                    int menuHeight = imageHeights[42];
                    int menuCellWidth = imageWidths[42] / 4;
                    int rowHeight = menuHeight - 1;
                    int fontHeight = textRenderer.getLineHeight(4);
                    g.setColor(0);
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(0, 0, 240, 320);
                    textRenderer.setLetterSpacing(1);
                    for (int i = 0; i < languageNames.length; i++) {
                        g.setColor(0);
                        g.fillRect(53, 106 + (rowHeight + 0) * i, menuCellWidth - 1, rowHeight);
                        g.fillRect(menuCellWidth + 53 - 1, 106 + (rowHeight + 0) * i, 107, rowHeight);
                        if (listBorder != 0) {
                            g.setColor(16777215);
                            g.drawRect(menuCellWidth + 53 - 1, 106 + (rowHeight + 0) * i, 107, rowHeight);
                            g.drawRect(53, 106 + (rowHeight + 0) * i, menuCellWidth - 1, rowHeight);
                        }
                        textRenderer.drawText(g, 5, strings[i + 504].toUpperCase(), menuCellWidth + 53 + 8, 106 + (rowHeight + 0) * i + (rowHeight / 2 - fontHeight / 2), 19);
                    }
                    // The chosen row is drawn again on top in inverted colours with font 4. The
                    // clip limits images[42] to one cell, so only its first quarter shows beside
                    // the row.
                    g.setColor(0);
                    g.fillRect(53, 106 + (rowHeight + 0) * langIndex, menuCellWidth - 1, rowHeight);
                    g.fillRect(menuCellWidth + 53 - 1, 106 + (rowHeight + 0) * langIndex, 107, rowHeight);
                    g.setColor(16777215);
                    g.drawRect(menuCellWidth + 53 - 1, 106 + (rowHeight + 0) * langIndex, 107, rowHeight);
                    g.fillRect(menuCellWidth + 53 - 1, 106 + (rowHeight + 0) * langIndex, 107, rowHeight);
                    if (listBorder != 0) {
                        g.setColor(0);
                        g.drawRect(menuCellWidth + 53 - 1, 106 + (rowHeight + 0) * langIndex, 107, rowHeight);
                    }
                    textRenderer.drawText(g, 4, strings[504 + langIndex].toUpperCase(), menuCellWidth + 53 + 8, 106 + (rowHeight + 0) * langIndex + (rowHeight / 2 - fontHeight / 2), 19);
                    g.setClip(53, 106 + (rowHeight + 0) * langIndex, menuCellWidth, menuHeight);
                    g.drawImage(images[42], 53, 106 + (rowHeight + 0) * langIndex);
                    textRenderer.resetLetterSpacing();
                    needsRedraw = false;
                    break;
                }
                case 2: {
                    // The sound screen uses the same layout as the language list, moved down to y
                    // 125 below the heading strings[43]. Its rows use strings[1] and strings[2],
                    // and optionCursor marks the chosen one.
                    int menuHeight = imageHeights[42];
                    int menuCellWidth = imageWidths[42] / 4;
                    int rowHeight = menuHeight - 1;
                    int fontHeight = textRenderer.getLineHeight(4);
                    g.setColor(0);
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(0, 0, 240, 320);
                    textRenderer.setLetterSpacing(1);
                    textRenderer.drawText(g, 5, strings[43].toUpperCase(), 120, 106, 25);
                    for (int i = 0; i < soundOptionNames.length; i++) {
                        g.setColor(0);
                        g.fillRect(53, 125 + (rowHeight + 0) * i, menuCellWidth - 1, rowHeight);
                        g.fillRect(menuCellWidth + 53 - 1, 125 + (rowHeight + 0) * i, 107, rowHeight);
                        if (listBorder != 0) {
                            g.setColor(16777215);
                            g.drawRect(menuCellWidth + 53 - 1, 125 + (rowHeight + 0) * i, 107, rowHeight);
                            g.drawRect(53, 125 + (rowHeight + 0) * i, menuCellWidth - 1, rowHeight);
                        }
                        textRenderer.drawText(g, 5, strings[i + 1].toUpperCase(), menuCellWidth + 53 + 8, 125 + (rowHeight + 0) * i + (rowHeight / 2 - fontHeight / 2), 19);
                    }
                    g.setColor(0);
                    g.fillRect(53, 125 + (rowHeight + 0) * optionCursor, menuCellWidth - 1, rowHeight);
                    g.fillRect(menuCellWidth + 53 - 1, 125 + (rowHeight + 0) * optionCursor, 107, rowHeight);
                    g.setColor(16777215);
                    g.drawRect(menuCellWidth + 53 - 1, 125 + (rowHeight + 0) * optionCursor, 107, rowHeight);
                    g.fillRect(menuCellWidth + 53 - 1, 125 + (rowHeight + 0) * optionCursor, 107, rowHeight);
                    if (listBorder != 0) {
                        g.setColor(0);
                        g.drawRect(menuCellWidth + 53 - 1, 125 + (rowHeight + 0) * optionCursor, 107, rowHeight);
                    }
                    textRenderer.drawText(g, 4, strings[1 + optionCursor].toUpperCase(), menuCellWidth + 53 + 8, 125 + (rowHeight + 0) * optionCursor + (rowHeight / 2 - fontHeight / 2), 19);
                    g.setClip(53, 125 + (rowHeight + 0) * optionCursor, menuCellWidth, menuHeight);
                    g.drawImage(images[42], 53, 125 + (rowHeight + 0) * optionCursor);
                    textRenderer.resetLetterSpacing();
                    needsRedraw = false;
                    break;
                }
                case 3: {
                    // Between 0 and 2000 ms the first splash image is centred, and between 2000
                    // and 4000 ms the second. The first pass, where the difference is 0, draws
                    // nothing.
                    if (needsRedraw) {
                        if (phaseNow - phaseStart > 0 && phaseNow - phaseStart <= 2000) {
                            g.setClip(0, 0, 240, 320);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            // Centring: a 100 x 60 image lands at 120 - 50 = 70 and 160 - 30 =
                            // 130.
                            splashX = 120 - (imageWidths[37] >> 1);
                            splashY = 160 - (imageHeights[37] >> 1);
                            g.setClip(splashX, splashY, imageWidths[37], imageHeights[37]);
                            g.drawImageAnchor(images[37], splashX, splashY, Graphics.TOP | Graphics.LEFT);
                        } else if (phaseNow - phaseStart > 2000 && phaseNow - phaseStart <= 4000) {
                            g.setClip(0, 0, 240, 320);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            splashX = 120 - (imageWidths[38] >> 1);
                            splashY = 160 - (imageHeights[38] >> 1);
                            g.setClip(splashX, splashY, imageWidths[38], imageHeights[38]);
                            g.drawImageAnchor(images[38], splashX, splashY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    needsRedraw = false;
                    break;
                }
                case 4: {
                    if (needsRedraw) {
                        // The title animation is advanced here rather than in run, so it moves
                        // once per painted frame.
                        if (barY > 300) {
                            barY -= slideStep;
                            leftBarY -= slideStep;
                        }
                        if (scrollY < 0) {
                            scrollY += scrollSpeed;
                        }
                        if (scrollY > 0) {
                            scrollY = 0;
                        }
                        if (cloudX > 240 - imageWidths[98] + 1) {
                            cloudX -= cloudStep;
                        }
                        g.setClip(0, 0, 240, 320);
                        g.setColor(16777215);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(images[40], 0, 0);
                        // While altCloud is true and the cloud has stopped, image 99 is drawn,
                        // otherwise image 98; each is clipped to its own width at the right edge.
                        if (altCloud && cloudX <= 240 - imageWidths[98] + 1) {
                            g.setClip(240 - imageWidths[99], cloudY, imageWidths[99], imageHeights[99]);
                            g.drawImage(images[99], cloudX, cloudY);
                        } else {
                            g.setClip(240 - imageWidths[98], cloudY, imageWidths[98], imageHeights[98]);
                            g.drawImage(images[98], cloudX, cloudY);
                        }
                        // The top band is clipped to the first 62 rows, so while scrollY is
                        // negative only its lower part shows. The logo is centred on scrollY + 31.
                        g.setClip(0, 0, 240, 62);
                        g.setColor(0);
                        g.fillRect(0, scrollY, 240, 62);
                        g.drawImage(images[39], 120 - imageWidths[39] / 2, scrollY + 31 - imageHeights[39] / 2);
                        g.setClip(0, 0, 240, 320);
                    }
                    // Both flags are set back to true so the next frame draws the title again and
                    // the animation keeps running.
                    needsRedraw = true;
                    needsRedrawPartial = true;
                    break;
                }
                case 5:
                    drawScreen(g);
                    break;
                case 6: {
                    // The message screen draws the menu first and then a black panel from y 107
                    // holding the heading strings[558] and the current message line, with scroll
                    // arrows when there are other lines.
                    if (needsRedraw || needsRedrawPartial) {
                        drawScreen(g);
                        int fontHeight = textRenderer.getLineHeight(4);
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(0, 107, 240, 106);
                        textRenderer.setLetterSpacing(1);
                        // With a 10-pixel font, the heading sits at 117 and the up arrow occupies
                        // 145 to 153. The line is centred at 160 after posY moves to 155, and the
                        // down arrow starts at 185.
                        int textY = fontHeight + 107;
                        textRenderer.drawText(g, 5, strings[558], 120, textY, 144);
                        int posY = textY + fontHeight * 2;
                        if (messageIndex > 0) {
                            g.setColor(16777215);
                            // Each arrow is built from 8 one-pixel columns on both sides of x 120.
                            // Column i starts 8 + i below posY and is 9 - i tall, so the columns
                            // get shorter outward and form a point at the top.
                            for (int i = 0; i < 8; i++) {
                                g.fillRect(i + 120, posY + 8 + i, 1, 8 - i + 1);
                                g.fillRect(120 - i, posY + 8 + i, 1, 8 - i + 1);
                            }
                        }
                        posY += fontHeight + 8;
                        textRenderer.drawTextAligned(g, 5, messageLines[messageIndex], 120, posY + fontHeight / 2, 220, 145);
                        posY += fontHeight * 2 + fontHeight;
                        if (messageLines.length > 1 && messageIndex < messageLines.length - 1) {
                            g.setColor(16777215);
                            g.setClip(0, 0, 240, 320);
                            // The same columns without the offset all start at posY and get
                            // shorter outward, so this arrow points down.
                            for (int i = 0; i < 8; i++) {
                                g.fillRect(i + 120, posY, 1, 8 - i + 1);
                                g.fillRect(120 - i, posY, 1, 8 - i + 1);
                            }
                        }
                        textRenderer.resetLetterSpacing();
                    }
                    needsRedraw = false;
                    needsRedrawPartial = false;
                    break;
                }
                case 7: {
                    // Level list: the background and title bar are drawn only on a full redraw,
                    // the heading strings[494] at y 80, and the scrolling list below it from y
                    // 112.
                    if (needsRedraw) {
                        g.setClip(0, 0, 240, 320);
                        g.drawImage(images[100], 0, 0);
                        drawTitleBar(g);
                        g.setClip(0, 0, 240, 320);
                        textRenderer.drawText(g, 7, strings[494], 120, 80, 9);
                    }
                    if (needsRedraw || needsRedrawPartial) {
                        drawScrollList(g);
                    }
                    needsRedraw = false;
                    needsRedrawPartial = false;
                    break;
                }
                case 8: {
                    if (needsRedraw || needsRedrawPartial) {
                        // Settings screen: a 12-pixel header holds the label graphic from image
                        // 88, a dotted divider and the title strings[30], and a footer line at y
                        // 280 holds the description of the focused item.
                        textRenderer.setLetterSpacing(1);
                        textRenderer.getTextWidth(4, strings[30].toUpperCase());
                        g.setClip(0, 0, 240, 320);
                        g.drawImage(images[40], 0, 0);
                        g.setColor(16777215);
                        g.fillRect(0, 0, 240, 12);
                        g.setColor(0);
                        g.drawLine(0, 12, 240, 12);
                        g.setClip(2, 0, labelWidths[0], 12);
                        g.drawImage(images[88], 2 - labelOffsets[0], 0);
                        g.setClip(0, 0, 240, 320);
                        g.setStrokeStyle(Graphics.DOTTED);
                        // The divider sits 2 pixels right of the label graphic and the title 3
                        // pixels further on; for labelWidths[0] = 30 they land at x 34 and 37.
                        int startX = 2 + (2 + labelWidths[0]);
                        g.drawLine(startX, 0, startX, 12);
                        startX += 3;
                        textRenderer.drawText(g, 4, strings[30].toUpperCase(), startX, 6, 35);
                        g.setClip(0, 0, 240, 320);
                        g.setStrokeStyle(Graphics.SOLID);
                        g.drawLine(0, 280, 240, 280);
                        textRenderer.setLetterSpacing(1);
                        // The description is strings[510 + id - 10], so settings id 10 uses
                        // strings[510] and id 14 uses strings[514].
                        textRenderer.drawText(g, 1, strings[510 + settingsMenuIds[listIndex] - 10].toUpperCase(), 20, 290, 34);
                        textRenderer.resetLetterSpacing();

                        // settings rows, each with its current value to the right
                        textRenderer.setLetterSpacing(2);
                        int selected = listIndex;
                        boolean open = listOpen;
                        int menuHeight = imageHeights[42];
                        int menuCellWidth = imageWidths[42] / 4;
                        int rowHeight = menuHeight - 1;
                        int fontHeight = textRenderer.getLineHeight(4);
                        int openOffset = 0;
                        int valueIndex = 0;
                        g.setStrokeStyle(Graphics.SOLID);
                        for (int i = 0; i < menuIds.length; i++) {
                            String label = strings[menuLabelIndices[i]].toUpperCase();
                            // While its submenu is open, the focused row is skipped here, and the
                            // rows after it are pushed down by the submenu length minus one. With
                            // a three-entry submenu open on row 1, row 2 is drawn where row 4
                            // would be.
                            if (i == selected && open) {
                                openOffset = (rowHeight + 0) * (subMenuIds == null ? 0 : subMenuIds.length - 1);
                            } else {
                                int rowY = listY + (rowHeight + 0) * i + openOffset;
                                g.setColor(16777215);
                                g.fillRect(listX, rowY, menuCellWidth - 1, rowHeight);
                                g.fillRect(listX + menuCellWidth - 1, rowY, 240, rowHeight);
                                if (listBorder != 0) {
                                    g.setColor(0);
                                    g.drawRect(listX + menuCellWidth - 1, rowY, 240, rowHeight);
                                    g.drawRect(listX, rowY, menuCellWidth - 1, rowHeight);
                                }
                                textRenderer.drawText(g, 4, label.toUpperCase(), listX + menuCellWidth + 3, rowY + (rowHeight / 2 - fontHeight / 2), 19);
                                // Value column per settings id. 10 shows strings[51 + difficulty -
                                // 1], so difficulty 2 shows strings[52]. 11 and 13 show strings[1]
                                // when on and strings[2] when off. 12 shows strings[2] with both
                                // sounds off, strings[4] with effects on and strings[3] with only
                                // music. 14 shows the language name strings[504 + langIndex].
                                switch (menuIds[i]) {
                                    case 10:
                                        valueIndex = 51 + (difficulty - 1);
                                        break;
                                    case 11:
                                        valueIndex = 1 + (SoundPlayer.musicOn ? 0 : 1);
                                        break;
                                    case 12:
                                        if (!SoundPlayer.sfxOn && !SoundPlayer.musicOn) {
                                            valueIndex = 2;
                                            break;
                                        }
                                        if (SoundPlayer.sfxOn) {
                                            valueIndex = 4;
                                            break;
                                        }
                                        if (SoundPlayer.musicOn) {
                                            valueIndex = 3;
                                        }
                                        break;
                                    case 13:
                                        valueIndex = 1 + (musicOn ? 0 : 1);
                                        break;
                                    case 14:
                                        valueIndex = 504 + langIndex;
                                        break;
                                    default:
                                        break;
                                }
                                g.setColor(0);
                                g.drawLine(listX + menuCellWidth + 3 + 120, rowY, listX + menuCellWidth + 3 + 120, rowY + rowHeight);
                                textRenderer.drawText(g, 4, strings[valueIndex].toUpperCase(), listX + menuCellWidth + 6 + 120, rowY + (rowHeight / 2 - fontHeight / 2), 19);
                            }
                        }
                        // The focused row is drawn last, in inverted colours with font 5 and its
                        // value beside it.
                        g.setColor(16777215);
                        String label = strings[menuLabelIndices[selected]].toUpperCase();
                        int selectedY = listY + (rowHeight + 0) * selected;
                        g.fillRect(listX, selectedY, menuCellWidth - 1, rowHeight);
                        g.fillRect(listX + menuCellWidth - 1, selectedY, 240, rowHeight);
                        g.setColor(0);
                        g.drawRect(listX + menuCellWidth - 1, selectedY, 240, rowHeight);
                        g.fillRect(listX + menuCellWidth - 1, selectedY, 240, rowHeight);
                        if (listBorder != 0) {
                            g.setColor(16777215);
                            g.drawRect(listX + menuCellWidth - 1, selectedY, 240, rowHeight);
                        }
                        textRenderer.drawText(g, 5, label.toUpperCase(), listX + menuCellWidth + 3, selectedY + (rowHeight / 2 - fontHeight / 2), 19);
                        g.setColor(0);
                        g.fillRect(listX, selectedY, menuCellWidth - 1, rowHeight);
                        g.setColor(16777215);
                        g.drawRect(listX, selectedY, menuCellWidth - 1, rowHeight);
                        switch (menuIds[selected]) {
                            case 10:
                                valueIndex = 51 + (difficulty - 1);
                                break;
                            case 11:
                                valueIndex = 1 + (SoundPlayer.musicOn ? 0 : 1);
                                break;
                            case 12:
                                if (!SoundPlayer.sfxOn && !SoundPlayer.musicOn) {
                                    valueIndex = 2;
                                    break;
                                }
                                if (SoundPlayer.sfxOn) {
                                    valueIndex = 4;
                                    break;
                                }
                                if (SoundPlayer.musicOn) {
                                    valueIndex = 3;
                                }
                                break;
                            case 13:
                                valueIndex = 1 + (musicOn ? 0 : 1);
                                break;
                            case 14:
                                valueIndex = 504 + langIndex;
                                break;
                            default:
                                break;
                        }
                        g.setColor(16777215);
                        g.drawLine(listX + menuCellWidth + 3 + 120, selectedY + openOffset, listX + menuCellWidth + 3 + 120,
                                selectedY + openOffset + rowHeight);
                        textRenderer.drawText(g, 5, strings[valueIndex].toUpperCase(), listX + menuCellWidth + 6 + 120,
                                listY + (rowHeight + 0) * (selected - listTop) + openOffset + (rowHeight / 2 - fontHeight / 2), 19);
                        // The open submenu is drawn in the value column, starting at the focused
                        // row and going down one row per option. The chosen option is inverted and
                        // gets the icon from images[42] to its left.
                        if (listOpen) {
                            int subSelected = subListIndex;
                            int subOffset = rowHeight * listIndex;
                            int subX = listX + menuCellWidth + 3 + 120;
                            for (int i = 0; i < subMenuIds.length; i++) {
                                g.setColor(16777215);
                                g.fillRect(subX, listY + (rowHeight + 0) * i + subOffset, 160, rowHeight);
                                if (listBorder != 0) {
                                    g.setColor(0);
                                    g.drawRect(subX, listY + (rowHeight + 0) * i + subOffset, 160, rowHeight);
                                }
                                textRenderer.drawText(g, 4, strings[subMenuLabelIndices[i]].toUpperCase(), listX + menuCellWidth + 6 + 120,
                                        listY + (rowHeight + 0) * i + subOffset + (rowHeight / 2 - fontHeight / 2), 19);
                            }
                            g.setColor(0);
                            g.fillRect(subX, listY + (rowHeight + 0) * subSelected + subOffset, 160, rowHeight);
                            if (listBorder != 0) {
                                g.setColor(16777215);
                                g.drawRect(subX, listY + (rowHeight + 0) * subSelected + subOffset, 160, rowHeight);
                            }
                            g.setClip(subX - menuCellWidth, listY + (rowHeight + 0) * subSelected + subOffset, menuCellWidth, menuHeight);
                            g.drawImage(images[42], subX - menuCellWidth, listY + (rowHeight + 0) * subSelected + subOffset);
                            textRenderer.drawText(g, 5, strings[subMenuLabelIndices[subSelected]].toUpperCase(), listX + menuCellWidth + 6 + 120,
                                    listY + (rowHeight + 0) * subSelected + subOffset + (rowHeight / 2 - fontHeight / 2), 19);
                        }
                        textRenderer.resetLetterSpacing();
                    }
                    needsRedrawPartial = false;
                    needsRedraw = false;
                    break;
                }
                case 9: {
                    // Help screen: a header with strings[536], a topic box with arrows on both
                    // sides for left and right, and a page panel 17 font lines tall with up and
                    // down arrows when other pages exist.
                    textRenderer.setLetterSpacing(1);
                    textRenderer.getTextWidth(4, strings[536].toUpperCase());
                    int fontHeight = textRenderer.getLineHeight(7);
                    textRenderer.getTextWidth(4, "0000000");
                    g.setClip(0, 0, 240, 320);
                    // images[40] may not be loaded when help was opened from the pause menu, so a
                    // solid colour fills the background in that case.
                    if (images[40] == null) {
                        g.setColor(15659277);
                        g.fillRect(0, 0, 240, 320);
                    } else {
                        g.drawImage(images[40], 0, 0);
                    }
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 12);
                    g.setColor(0);
                    g.setClip(0, 0, 240, 320);
                    textRenderer.drawText(g, 4, strings[536].toUpperCase(), 120, 6, 41);
                    g.setColor(0);
                    for (int i = 0; i < 8; i++) {
                        // Left arrow: the row at offset i above and below the centre runs from x
                        // 27 + i to 35, so the rows narrow away from the centre and the point
                        // faces left.
                        g.fillRect(i + 27, 27 + (fontHeight * 3 / 2 - 8) + 8 - i, 8 - i + 1, 1);
                        g.fillRect(i + 27, 27 + (fontHeight * 3 / 2 - 8) + 8 + i, 8 - i + 1, 1);
                    }
                    g.setColor(0);
                    for (int i = 0; i < 8; i++) {
                        // The right arrow keeps its left edge at 205 and shortens on the right, so
                        // its point faces right.
                        g.fillRect(205, 27 + (fontHeight * 3 / 2 - 8) + 8 - i, 8 - i + 1, 1);
                        g.fillRect(205, 27 + (fontHeight * 3 / 2 - 8) + 8 + i, 8 - i + 1, 1);
                    }
                    g.setColor(0);
                    g.setStrokeStyle(Graphics.SOLID);
                    // The topic box is 161 wide and three font lines tall, and the arrows are
                    // centred on its middle at 27 + 1.5 lines.
                    g.drawRect(39, 27, 161, fontHeight * 3);
                    textRenderer.drawTextAligned(g, 7, strings[537 + helpTopic], 120, 27 + fontHeight * 3 / 2, 155, 160);
                    // The page panel starts 15 pixels below the topic box.
                    int panelY = 27 + (15 + fontHeight * 3);
                    g.setColor(0);
                    g.drawRect(39, panelY - 1, 161, fontHeight * 17 + 1);
                    if (helpPageIndex > 0) {
                        g.setColor(0);
                        for (int i = 0; i < 8; i++) {
                            g.fillRect(i + 213, panelY + 8 + i, 1, 8 - i + 1);
                            g.fillRect(213 - i, panelY + 8 + i, 1, 8 - i + 1);
                        }
                    }
                    textRenderer.drawTextAligned(g, 7, helpPages[helpPageIndex], 42, panelY + fontHeight / 2, 155, 19);
                    // The down arrow sits 8 pixels above the bottom of the 17-line panel.
                    int arrowY = panelY + (fontHeight * 17 - 8);
                    if (helpPages.length > 1 && helpPageIndex < helpPages.length - 1) {
                        g.setColor(0);
                        g.setClip(0, 0, 240, 320);
                        for (int i = 0; i < 8; i++) {
                            g.fillRect(i + 213, arrowY, 1, 8 - i + 1);
                            g.fillRect(213 - i, arrowY, 1, 8 - i + 1);
                        }
                    }
                    needsRedraw = false;
                    break;
                }
                case 10: {
                    // Credits screen: the same header as settings with strings[559], and a 21-line
                    // panel showing one creditLines page with scroll arrows at x 213.
                    textRenderer.setLetterSpacing(1);
                    textRenderer.getTextWidth(4, strings[559].toUpperCase());
                    int fontHeight = textRenderer.getLineHeight(7);
                    textRenderer.getTextWidth(4, "0000000");
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(images[40], 0, 0);
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 12);
                    g.setColor(0);
                    g.drawLine(0, 12, 240, 12);
                    g.setClip(2, 0, labelWidths[0], 12);
                    g.drawImage(images[88], 2 - labelOffsets[0], 0);
                    g.setClip(0, 0, 240, 320);
                    g.setStrokeStyle(Graphics.DOTTED);
                    int startX = 2 + (2 + labelWidths[0]);
                    g.drawLine(startX, 0, startX, 12);
                    startX += 3;
                    textRenderer.drawText(g, 4, strings[559].toUpperCase(), startX, 6, 35);
                    g.setClip(0, 0, 240, 320);
                    g.setStrokeStyle(Graphics.SOLID);
                    g.setColor(0);
                    // The panel is drawn one pixel above the text area, which starts at y 27.
                    g.drawRect(39, 26, 161, fontHeight * 21 + 1);
                    if (creditIndex > 0) {
                        g.setColor(0);
                        for (int i = 0; i < 8; i++) {
                            g.fillRect(i + 213, i + 35, 1, 8 - i + 1);
                            g.fillRect(213 - i, i + 35, 1, 8 - i + 1);
                        }
                    }
                    textRenderer.drawTextAligned(g, 7, creditLines[creditIndex], 42, 27 + fontHeight / 2, 150, 19);
                    int arrowY = 27 + (fontHeight * 21 - 8);
                    if (creditLines.length > 1 && creditIndex < creditLines.length - 1) {
                        g.setColor(0);
                        g.setClip(0, 0, 240, 320);
                        for (int i = 0; i < 8; i++) {
                            g.fillRect(i + 213, arrowY, 1, 8 - i + 1);
                            g.fillRect(213 - i, arrowY, 1, 8 - i + 1);
                        }
                    }
                    needsRedraw = false;
                    break;
                }
                case 11:
                case 12: {
                    // Notice screens: state 12 uses the demo strings and demoUrl, and state 11 the
                    // upsell strings and upsellUrl.
                    if (needsRedraw) {
                        int lineHeight = textRenderer.getLineHeight(7);
                        g.setClip(0, 0, 240, 320);
                        g.drawImage(images[40], 0, 0);
                        g.setClip(0, 0, 240, 62);
                        g.setColor(0);
                        g.fillRect(0, scrollY, 240, 62);
                        g.drawImage(images[39], 120 - imageWidths[39] / 2,
                                scrollY + 31 - imageHeights[39] / 2);
                        g.setClip(0, 0, 240, 320);
                        textRenderer.drawText(g, 7, strings[currentState == 12 ? 24 : 561].toUpperCase(), 120, 74, 25);
                        textRenderer.drawTextAligned(g, 7, strings[currentState == 12 ? 565 : 562].toUpperCase(), 120, lineHeight + 86, 216, 24);
                        // The URL is placed under the wrapped text, lower by that text's height at
                        // width 216 plus 12 pixels.
                        textRenderer.drawTextAligned(g, 0, currentState == 12 ? demoUrl.toUpperCase() : upsellUrl.toUpperCase(), 120,
                                lineHeight + 98 + textRenderer.getTextHeight(7, strings[currentState == 12 ? 565 : 562].toUpperCase(), 216), 240, 24);
                    }
                    needsRedraw = true;
                    needsRedrawPartial = true;
                    break;
                }
                case 13: {
                    // Before-battle screen: the same title band as the notice screens, with
                    // strings[563] and strings[564].
                    if (needsRedraw) {
                        int lineHeight = textRenderer.getLineHeight(7);
                        g.setClip(0, 0, 240, 320);
                        g.drawImage(images[40], 0, 0);
                        g.setClip(0, 0, 240, 62);
                        g.setColor(0);
                        g.fillRect(0, scrollY, 240, 62);
                        g.drawImage(images[39], 120 - imageWidths[39] / 2,
                                scrollY + 31 - imageHeights[39] / 2);
                        g.setClip(0, 0, 240, 320);
                        textRenderer.drawText(g, 7, strings[563].toUpperCase(), 120, 74, 25);
                        textRenderer.drawTextAligned(g, 7, strings[564].toUpperCase(), 120, lineHeight + 86, 216, 24);
                    }
                    needsRedraw = true;
                    needsRedrawPartial = true;
                    break;
                }
                case 14:
                    marketScreen.render(g);
                    break;
                case 15:
                    shopScreen.paint(g);
                    break;
                case 16:
                    nameEntryScreen.paint(g);
                    break;
                case 17: {
                    // Exit prompt: the menu background and title are drawn unless the prompt came
                    // from the pause menu or language select, then strings[483] in a box around
                    // the wrapped text.
                    if (needsRedraw) {
                        if (previousState != 20 && previousState != 1) {
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(images[40], 0, 0);
                            drawTitleBar(g);
                            g.setClip(0, 0, 240, 320);
                        }
                        textRenderer.setLetterSpacing(2);
                        // The box is the text size plus 4 pixels on each side. Text of 100 x 30
                        // gives a box at 66, 141 of size 108 x 38.
                        int textHeight = textRenderer.getTextHeight(5, strings[483], 216);
                        int textWidth = textRenderer.getWrappedWidth(5, strings[483], 216);
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(120 - textWidth / 2 - 4, 160 - textHeight / 2 - 4, textWidth + 8, textHeight + 8);
                        g.setColor(16777215);
                        g.drawRect(120 - textWidth / 2 - 4, 160 - textHeight / 2 - 4, textWidth + 8 - 1, textHeight + 8 - 1);
                        textRenderer.setLetterSpacing(2);
                        textRenderer.drawTextAligned(g, 5, strings[483], 120, 160, textWidth, 160);
                        textRenderer.resetLetterSpacing();
                    }
                    needsRedraw = true;
                    needsRedrawPartial = true;
                    break;
                }
                case 18:
                    // The battle is clipped to the top 240 rows; drawButtons draws nothing in
                    // state 18.
                    g.setClip(0, 0, 240, 240);
                    stage.draw(g);
                    break;
                case 19:
                    // State 19 shows strings[535] centred on black.
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    textRenderer.setLetterSpacing(2);
                    textRenderer.drawText(g, 5, strings[535], 120, 160, 41);
                    textRenderer.resetLetterSpacing();
                    needsRedraw = false;
                    break;
                case 20: {
                    // Pause menu: a 30-pixel header band with strings[527] over a black stripe,
                    // then the list, which drawScrollList shows in full in this state.
                    needsRedraw = true;
                    if (true != false) {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setClip(0, 0, 240, 30);
                        g.setColor(3421236);
                        g.fillRect(0, 0, 240, 30);
                        g.setColor(0);
                        g.fillRect(0, 7, 240, 15);
                        textRenderer.setLetterSpacing(2);
                        textRenderer.drawText(g, 5, strings[527], 120, 15, 41);
                        textRenderer.resetLetterSpacing();
                        g.setClip(0, 0, 240, 320);
                        drawScrollList(g);
                    }
                    needsRedraw = true;
                    needsRedrawPartial = true;
                    break;
                }
                case 22: {
                    // Demo prompt: strings[566] and demoUrl, upper-cased, joined by a separator
                    // and wrapped in the middle of the screen.
                    needsRedraw = true;
                    if (true != false) {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        textRenderer.setLetterSpacing(1);
                        textRenderer.drawTextAligned(g, 5, new StringBuffer().append(strings[566].toUpperCase()).append("|").append(demoUrl.toUpperCase()).toString(), 120, 160, 228, 40);
                        textRenderer.resetLetterSpacing();
                    }
                    needsRedraw = true;
                    needsRedrawPartial = true;
                    break;
                }
                default:
                    break;
            }
            // The soft keys are drawn on top of whatever the state drew.
            drawButtons(g);
        }

        // Loading overlay, skipped around the exit prompt. A 60 x 13 bar is centred with its label
        // below; with a 10-pixel font, cornerY is 160 - (10 + 20) / 2 = 145.
        if (loading) {
            Painter loadGfx = painter;
            if (currentState != 17 && nextState != 17) {
                int cornerY = (160 - (textRenderer.getLineHeight(5) + 13 + (7)) / 2);
                loadGfx.setClip(0, 0, 240, 320);
                loadGfx.setColor(0);
                loadGfx.fillRect(0, 0, 240, 320);
                loadGfx.setClip(90, cornerY, 60, 13);
                loadGfx.setColor(0);
                loadGfx.fillRect(90, cornerY, 60, 13);
                if (loadStep <= loadTotal) {
                    // loading is true only while loadStep < loadTotal, so loadTotal is positive
                    // here. Three of eight items give a fill 3 * 60 / 8 = 22 pixels wide.
                    int progressWidth = loadStep * 60 / loadTotal;
                    loadGfx.setColor(13421772);
                    loadGfx.fillRect(90, cornerY, progressWidth - 1, 13 - 1);
                }
                // On the first two screens the strings may not have been read yet, so the label is
                // left out.
                if (nextState != 1 && nextState != 2) {
                    textRenderer.setLetterSpacing(1);
                    textRenderer.drawText(loadGfx, 5, strings[484], 120, cornerY + 13 + (7), 25);
                    textRenderer.resetLetterSpacing();
                }
                // Three nested outlines frame the bar in alternating colours.
                loadGfx.setColor(0);
                loadGfx.drawRect(90, cornerY, 60, 13);
                loadGfx.setColor(16777215);
                loadGfx.drawRect(90 + 1, cornerY + 1, 60 - 3, 13 - 3);
                loadGfx.setColor(0);
                loadGfx.drawRect(90 + 2, cornerY + 2, 60 - 5, 13 - 5);
            }
            // Once the last item has loaded, loading and both counters are cleared.
            if (loadStep == loadTotal) {
                resetLoading();
            }
        }

        if (System.currentTimeMillis() - lastShownTime >= 1000) {
            // One second after a resume, the menu music restarts unless a battle, the pause menu
            // or one of the first three screens is current, or a battle is being entered.
            // inputMask is cleared either way, so a key held across the pause is dropped.
            if (!paused && justResumed) {
                justResumed = false;
                // restart the menu music a second after resuming
                if (currentState != 20 && currentState != 18 &&
                        currentState != 1 && currentState != 2 && currentState != 3 &&
                        currentState != 0 && stage == null && nextState != 18 &&
                        sound != null) {
                    try {
                        sound.stop();
                        sound.play(1, 0, -1);
                    } catch (Exception e) {
                    }
                }
                inputMask = 0;
            }
        }
    }

    /**
     * Builds the 30-card starter pool. If any unlocked definition already has a positive count,
     * the pool is rebuilt from those counts with returnCard.
     */
    private static void initPool() {
        pool = new Deck(30, false);
        boolean hasAny = false;
        for (int i = 0; i < DefinitionTable.definitions.length; i++) {
            if (DefinitionTable.definitions[i].isUnlocked() && DefinitionTable.definitions[i].getCount() > 0) {
                hasAny = true;
                break;
            }
        }
        if (hasAny) {
            for (int i = 0; i < DefinitionTable.definitions.length; i++) {
                if (DefinitionTable.definitions[i].isUnlocked()) {
                    for (int j = 0; j < DefinitionTable.definitions[i].getCount(); j++) {
                        pool.returnCard(i);
                    }
                }
            }
        } else {
            // Otherwise the definitions are cycled, and each visit to an unlocked one adds at most
            // getOwned() and at most getMax() cards until 30 are in. The per-visit count starts
            // again on each visit, so two unlocked definitions owning 2 each add 2, 2, 2 and so
            // on, reaching 30 after 15 visits.
            int filled = 0;
            int idx = 0;
            while (filled < 30) {
                if (DefinitionTable.definitions[idx].isUnlocked()) {
                    int added = 0;
                    while (added < DefinitionTable.definitions[idx].getOwned() &&
                            added != DefinitionTable.definitions[idx].getMax() &&
                            filled != 30) {
                        pool.addCard(idx);
                        filled++;
                        added++;
                    }
                }
                idx++;
                if (idx >= DefinitionTable.definitions.length) {
                    idx = 0;
                }
            }
        }
    }

    /**
     * Fills the top 62 rows with black and centres images[titleImageIndex] in them; the clip is
     * left on the band.
     */
    private static void drawTitleBar(Painter g) {
        g.setClip(0, 0, 240, 62);
        g.setColor(0);
        g.fillRect(0, 0, 240, 62);
        g.drawImage(images[titleImageIndex], 120 - imageWidths[titleImageIndex] / 2, 31 - imageHeights[titleImageIndex] / 2);
    }

    /**
     * Draws the open submenu of drawScrollList one cell to the right of the list, starting at row
     * focused - listTop; the caller passes listIndex + 1, the row below the parent. In the pause
     * menu, items 11, 12 and 13 get strings[1] or strings[2] appended from their flags, and item
     * 27 gets the difficulty number.
     */
    private void drawSubmenu(Painter g, int selected, int focused) {
        int menuHeight = imageHeights[42];
        int menuCellWidth = imageWidths[42] / 4;
        int rowHeight = menuHeight - 1;
        int fontHeight = textRenderer.getLineHeight(4);
        int y = rowHeight * (focused - listTop);
        if (subMenuIds != null) {
            for (int i = 0; i < subMenuIds.length; i++) {
                String label = strings[subMenuLabelIndices[i]].toUpperCase();
                g.setColor(0);
                g.fillRect((listX + menuCellWidth), listY + (rowHeight + 0) * i + y, menuCellWidth - 1, rowHeight);
                g.fillRect((listX + 2 * (menuCellWidth - 1)), listY + (rowHeight + 0) * i + y, 160, rowHeight);
                if (listBorder != 0) {
                    g.setColor(16777215);
                    g.drawRect((listX + menuCellWidth) - 1, listY + (rowHeight + 0) * i + y, menuCellWidth - 1, rowHeight);
                    g.drawRect(listX + 2 * (menuCellWidth - 1), listY + (rowHeight + 0) * i + y, 160, rowHeight);
                }
                if (currentState == 20) {
                    if (subMenuIds[i] == 12) {
                        if (SoundPlayer.sfxOn) {
                            label = new StringBuffer().append(strings[subMenuLabelIndices[i]].toUpperCase()).append(" ").append(strings[1].toUpperCase()).toString();
                        } else {
                            label = new StringBuffer().append(strings[subMenuLabelIndices[i]].toUpperCase()).append(" ").append(strings[2].toUpperCase()).toString();
                        }
                    }
                    if (subMenuIds[i] == 11) {
                        if (SoundPlayer.musicOn) {
                            label = new StringBuffer().append(strings[subMenuLabelIndices[i]].toUpperCase()).append(" ").append(strings[1].toUpperCase()).toString();
                        } else {
                            label = new StringBuffer().append(strings[subMenuLabelIndices[i]].toUpperCase()).append(" ").append(strings[2].toUpperCase()).toString();
                        }
                    }
                    if (subMenuIds[i] == 13) {
                        if (musicOn) {
                            label = new StringBuffer().append(strings[subMenuLabelIndices[i]].toUpperCase()).append(" ").append(strings[1].toUpperCase()).toString();
                        } else {
                            label = new StringBuffer().append(strings[subMenuLabelIndices[i]].toUpperCase()).append(" ").append(strings[2].toUpperCase()).toString();
                        }
                    }
                    if (subMenuIds[i] == 27) {
                        label = new StringBuffer().append(strings[subMenuLabelIndices[i]].toUpperCase()).append(" ").append(difficulty).toString();
                    }
                }
                textRenderer.drawText(g, 5, label, (listX + menuCellWidth * 2 - 1) + 2, listY + (rowHeight + 0) * i + y + (rowHeight / 2 - fontHeight / 2), 19);
            }
            // The chosen entry is drawn again inverted, with the icon from images[42] clipped to
            // one cell beside it.
            String label = strings[subMenuLabelIndices[selected]].toUpperCase();
            g.setColor(16777215);
            g.drawRect((listX + menuCellWidth), listY + (rowHeight + 0) * selected + y, menuCellWidth - 1, rowHeight);
            g.fillRect((listX + 2 * (menuCellWidth - 1)), listY + (rowHeight + 0) * selected + y, 160, rowHeight);
            if (listBorder != 0) {
                g.setColor(0);
                g.drawRect(listX + 2 * (menuCellWidth - 1), listY + (rowHeight + 0) * selected + y, 160, rowHeight);
            }
            g.setClip(((listX + menuCellWidth) - 1), listY + (rowHeight + 0) * selected + y, menuCellWidth, menuHeight);
            g.drawImage(images[42], ((listX + menuCellWidth) - 1), listY + (rowHeight + 0) * selected + y);
            if (currentState == 20) {
                if (subMenuIds[selected] == 12) {
                    if (SoundPlayer.sfxOn) {
                        label = new StringBuffer().append(strings[subMenuLabelIndices[selected]].toUpperCase()).append(" ").append(strings[1].toUpperCase()).toString();
                    } else {
                        label = new StringBuffer().append(strings[subMenuLabelIndices[selected]].toUpperCase()).append(" ").append(strings[2].toUpperCase()).toString();
                    }
                }
                if (subMenuIds[selected] == 11) {
                    if (SoundPlayer.musicOn) {
                        label = new StringBuffer().append(strings[subMenuLabelIndices[selected]].toUpperCase()).append(" ").append(strings[1].toUpperCase()).toString();
                    } else {
                        label = new StringBuffer().append(strings[subMenuLabelIndices[selected]].toUpperCase()).append(" ").append(strings[2].toUpperCase()).toString();
                    }
                }
                if (subMenuIds[selected] == 13) {
                    if (musicOn) {
                        label = new StringBuffer().append(strings[subMenuLabelIndices[selected]].toUpperCase()).append(" ").append(strings[1].toUpperCase()).toString();
                    } else {
                        label = new StringBuffer().append(strings[subMenuLabelIndices[selected]].toUpperCase()).append(" ").append(strings[2].toUpperCase()).toString();
                    }
                }
                if (subMenuIds[selected] == 27) {
                    label = new StringBuffer().append(strings[subMenuLabelIndices[selected]].toUpperCase()).append(" ").append(difficulty).toString();
                }
            }
            textRenderer.drawText(g, 4, label, (listX + menuCellWidth * 2 - 1) + 2, listY + (rowHeight + 0) * selected + y + (rowHeight / 2 - fontHeight / 2), 19);
        }
    }

    /**
     * Draws the current list: up to 8 rows starting at listTop, or every row in the pause menu,
     * then the focused row inverted with its icon, the scroll arrows and, if open, the submenu. It
     * also corrects listTop so the focused row stays visible.
     */
    private void drawScrollList(Painter g) {
        textRenderer.setLetterSpacing(2);
        int focusedIndex = listIndex;
        boolean open = listOpen;
        int menuHeight = imageHeights[42];
        int menuCellWidth = imageWidths[42] / 4;
        int rowHeight = menuHeight - 1;
        int listWidth = menuCellWidth + 160;
        int fontHeight = textRenderer.getLineHeight(4);
        int visibleItems = menuIds.length > 8 ? 8 : menuIds.length;
        if (currentState == 20) {
            visibleItems = menuIds.length;
        }
        int openOffset = 0;
        // keep the focused row inside the visible window
        if (focusedIndex >= listTop + visibleItems) {
            listTop++;
        }
        if (focusedIndex < listTop) {
            listTop--;
        }
        // The window jumps to the end when the focus wraps to the last item and to the start when
        // it wraps to 0; otherwise it shifts one row as the focus steps past an edge. With 12
        // items and 8 visible, moving to item 8 from listTop 0 gives listTop 1, and wrapping up to
        // item 11 gives 12 - 8 = 4.
        if (focusedIndex == menuIds.length - 1) {
            listTop = menuIds.length - visibleItems;
        }
        if (focusedIndex == 0) {
            listTop = 0;
        }
        // Up arrow above the list when it scrolls or holds more rows than fit.
        if (listTop > 0 || menuIds.length > visibleItems) {
            g.setColor(0);
            int glyphX = listX + listWidth / 2;
            int glyphY = listY - 2 - 8;
            for (int i = 0; i < 8; i++) {
                g.fillRect(glyphX + i, glyphY + i, 1, 8 - i + 1);
                g.fillRect(glyphX - i, glyphY + i, 1, 8 - i + 1);
            }
        }
        for (int i = listTop; i < visibleItems + listTop; i++) {
            String label = strings[menuLabelIndices[i]].toUpperCase();
            if (i == focusedIndex && open) {
                // The focused row is drawn after the loop. While its submenu is open, the rows
                // after it move down by the full submenu length, which drawSubmenu fills.
                openOffset = (rowHeight + 0) * (subMenuIds == null ? 0 : subMenuIds.length);
            } else {
                // In the main menu, items 2 and 4 get a different fill colour from the others.
                int fillColor = (menuIds[i] == 4 || menuIds[i] == 2) &&
                        currentState == 5 ? 5846166 : 0;
                g.setColor(fillColor);
                g.fillRect(listX, listY + (rowHeight + 0) * (i - listTop) + openOffset, menuCellWidth - 1, rowHeight);
                g.fillRect(listX + menuCellWidth - 1, listY + (rowHeight + 0) * (i - listTop) + openOffset, 160, rowHeight);
                if (listBorder != 0) {
                    g.setColor(16777215);
                    g.drawRect(listX + menuCellWidth - 1, listY + (rowHeight + 0) * (i - listTop) + openOffset, 160, rowHeight);
                    g.drawRect(listX, listY + (rowHeight + 0) * (i - listTop) + openOffset, menuCellWidth - 1, rowHeight);
                }
                if (currentState == 7) {
                    // Level numbers are shown with a leading zero below 10. Story rows labelled
                    // 492 show i + 1 and the other story rows i - 5, so story row 9 shows 04.
                    // Extra and bonus rows show their level id minus 5.
                    if (menuSection == 0) {
                        if (menuLabelIndices[i] == 492) {
                            if (i + 1 >= 10) {
                                label = new StringBuffer().append(label).append(" ").append(i + 1).toString();
                            } else {
                                label = new StringBuffer().append(label).append(" 0").append(i + 1).toString();
                            }
                        } else {
                            if (i - 6 + 1 >= 10) {
                                label = new StringBuffer().append(label).append(" ").append(i - 6 + 1).toString();
                            } else {
                                label = new StringBuffer().append(label).append(" 0").append(i - 6 + 1).toString();
                            }
                        }
                    } else if (menuSection == 1) {
                        if (extraLevelIds[i] - 6 + 1 >= 10) {
                            label = new StringBuffer().append(label).append(" ").append(extraLevelIds[i] - 6 + 1).toString();
                        } else {
                            label = new StringBuffer().append(label).append(" 0").append(extraLevelIds[i] - 6 + 1).toString();
                        }
                    } else if (menuSection == 2) {
                        if (bonusLevelIds[i] - 6 + 1 >= 10) {
                            label = new StringBuffer().append(label).append(" ").append(bonusLevelIds[i] - 6 + 1).toString();
                        } else {
                            label = new StringBuffer().append(label).append(" 0").append(bonusLevelIds[i] - 6 + 1).toString();
                        }
                    }
                } else if (currentState == 20) {
                    // Pause menu rows show their current setting appended, in the same way as
                    // drawSubmenu.
                    if (menuIds[i] == 12) {
                        if (SoundPlayer.sfxOn) {
                            label = new StringBuffer().append(strings[menuLabelIndices[i]].toUpperCase()).append(" ").append(strings[1].toUpperCase()).toString();
                        } else {
                            label = new StringBuffer().append(strings[menuLabelIndices[i]].toUpperCase()).append(" ").append(strings[2].toUpperCase()).toString();
                        }
                    }
                    if (menuIds[i] == 11) {
                        if (SoundPlayer.musicOn) {
                            label = new StringBuffer().append(strings[menuLabelIndices[i]].toUpperCase()).append(" ").append(strings[1].toUpperCase()).toString();
                        } else {
                            label = new StringBuffer().append(strings[menuLabelIndices[i]].toUpperCase()).append(" ").append(strings[2].toUpperCase()).toString();
                        }
                    }
                    if (menuIds[i] == 13) {
                        if (musicOn) {
                            label = new StringBuffer().append(strings[menuLabelIndices[i]].toUpperCase()).append(" ").append(strings[1].toUpperCase()).toString();
                        } else {
                            label = new StringBuffer().append(strings[menuLabelIndices[i]].toUpperCase()).append(" ").append(strings[2].toUpperCase()).toString();
                        }
                    }
                    if (menuIds[i] == 27) {
                        label = new StringBuffer().append(strings[menuLabelIndices[i]].toUpperCase()).append(" ").append(difficulty).toString();
                    }
                }
                textRenderer.drawText(g, 5, label, listX + menuCellWidth + 2, listY + (rowHeight + 0) * (i - listTop) + openOffset + (rowHeight / 2 - fontHeight / 2), 19);
            }
        }

        // The focused row is drawn last, inverted, with the same number or setting suffix as in
        // the loop.
        g.setColor(0);
        String label = strings[menuLabelIndices[focusedIndex]].toUpperCase();
        g.fillRect(listX, listY + (rowHeight + 0) * (focusedIndex - listTop), menuCellWidth - 1, rowHeight);
        g.fillRect(listX + menuCellWidth - 1, listY + (rowHeight + 0) * (focusedIndex - listTop), 160, rowHeight);
        g.setColor(16777215);
        g.drawRect(listX + menuCellWidth - 1, listY + (rowHeight + 0) * (focusedIndex - listTop), 160, rowHeight);
        g.fillRect(listX + menuCellWidth - 1, listY + (rowHeight + 0) * (focusedIndex - listTop), 160, rowHeight);
        if (listBorder != 0) {
            g.setColor(0);
            g.drawRect(listX + menuCellWidth - 1, listY + (rowHeight + 0) * (focusedIndex - listTop), 160, rowHeight);
        }
        if (currentState == 7) {
            if (menuSection == 0) {
                if (menuLabelIndices[focusedIndex] == 492) {
                    if (focusedIndex + 1 >= 10) {
                        label = new StringBuffer().append(label).append(" ").append(focusedIndex + 1).toString();
                    } else {
                        label = new StringBuffer().append(label).append(" 0").append(focusedIndex + 1).toString();
                    }
                } else {
                    if (focusedIndex - 6 + 1 >= 10) {
                        label = new StringBuffer().append(label).append(" ").append(focusedIndex - 6 + 1).toString();
                    } else {
                        label = new StringBuffer().append(label).append(" 0").append(focusedIndex - 6 + 1).toString();
                    }
                }
            } else if (menuSection == 1) {
                if (extraLevelIds[focusedIndex] - 6 + 1 >= 10) {
                    label = new StringBuffer().append(label).append(" ").append(extraLevelIds[focusedIndex] - 6 + 1).toString();
                } else {
                    label = new StringBuffer().append(label).append(" 0").append(extraLevelIds[focusedIndex] - 6 + 1).toString();
                }
            } else if (menuSection == 2) {
                if (bonusLevelIds[focusedIndex] - 6 + 1 >= 10) {
                    label = new StringBuffer().append(label).append(" ").append(bonusLevelIds[focusedIndex] - 6 + 1).toString();
                } else {
                    label = new StringBuffer().append(label).append(" 0").append(bonusLevelIds[focusedIndex] - 6 + 1).toString();
                }
            }
        } else if (currentState == 20) {
            if (menuIds[focusedIndex] == 12) {
                if (SoundPlayer.sfxOn) {
                    label = new StringBuffer().append(strings[menuLabelIndices[focusedIndex]].toUpperCase()).append(" ").append(strings[1].toUpperCase()).toString();
                } else {
                    label = new StringBuffer().append(strings[menuLabelIndices[focusedIndex]].toUpperCase()).append(" ").append(strings[2].toUpperCase()).toString();
                }
            }
            if (menuIds[focusedIndex] == 11) {
                if (SoundPlayer.musicOn) {
                    label = new StringBuffer().append(strings[menuLabelIndices[focusedIndex]].toUpperCase()).append(" ").append(strings[1].toUpperCase()).toString();
                } else {
                    label = new StringBuffer().append(strings[menuLabelIndices[focusedIndex]].toUpperCase()).append(" ").append(strings[2].toUpperCase()).toString();
                }
            }
            if (menuIds[focusedIndex] == 13) {
                if (musicOn) {
                    label = new StringBuffer().append(strings[menuLabelIndices[focusedIndex]].toUpperCase()).append(" ").append(strings[1].toUpperCase()).toString();
                } else {
                    label = new StringBuffer().append(strings[menuLabelIndices[focusedIndex]].toUpperCase()).append(" ").append(strings[2].toUpperCase()).toString();
                }
            }
            if (menuIds[focusedIndex] == 27) {
                label = new StringBuffer().append(strings[menuLabelIndices[focusedIndex]].toUpperCase()).append(" ").append(difficulty).toString();
            }
        }
        textRenderer.drawText(g, 4, label, listX + menuCellWidth + 2, listY + (rowHeight + 0) * (focusedIndex - listTop) + (rowHeight / 2 - fontHeight / 2), 19);
        // An open row gets only an outlined icon cell, and a closed row shows the first cell of
        // images[42].
        if (open) {
            g.setColor(16777215);
            g.drawRect(listX, listY + (rowHeight + 0) * (focusedIndex - listTop), menuCellWidth - 1, rowHeight);
        } else {
            g.setClip(listX, listY + (rowHeight + 0) * (focusedIndex - listTop), menuCellWidth, menuHeight);
            g.drawImage(images[42], listX, listY + (rowHeight + 0) * (focusedIndex - listTop));
        }
        // Down arrow below the window when the list holds more than 8 rows and the focus is not on
        // the last one.
        if (focusedIndex != menuIds.length - 1 && menuIds.length > 8) {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            int glyphX = listX + listWidth / 2;
            int glyphY = listY + (rowHeight + 0) * visibleItems + 2;
            for (int i = 0; i < 8; i++) {
                g.fillRect(glyphX + i, glyphY, 1, 8 - i + 1);
                g.fillRect(glyphX - i, glyphY, 1, 8 - i + 1);
            }
        }
        if (listOpen) {
            drawSubmenu(g, subListIndex, listIndex + 1);
        }
        textRenderer.resetLetterSpacing();
    }

    /**
     * Draws the soft-key bar. The left key sits at leftBarY and the right key at barY. Labels
     * depend on the state and on listMode.
     */
    private void drawButtons(Painter g) {
        // Soft keys are drawn only in the listed states; the splash (3), the battle (18) and state
        // 19 get none.
        if (currentState == 5 || currentState == 1 || currentState == 2 || currentState == 15 || currentState == 17
                || currentState == 7 || currentState == 8 || currentState == 14 || currentState == 4 || currentState == 9
                || currentState == 20 || currentState == 16 || currentState == 6 || currentState == 10 || currentState == 11
                || currentState == 13 || currentState == 12 || currentState == 22) {
            // Left strip: a black 72-pixel area and two pieces of images[41] picked out by
            // SOFTKEY_X and SOFTKEY_W.
            if (!footerHidden) {
                g.setClip(0, leftBarY, 72, 20);
                g.setColor(0);
                g.fillRect(0, leftBarY, 72, 20);
                g.setClip(72, leftBarY, SOFTKEY_W[1], 20);
                g.drawImage(images[41], 72 - SOFTKEY_X[1], leftBarY);
                g.setClip(4, leftBarY, SOFTKEY_W[5], 20);
                g.drawImage(images[41], 0 - SOFTKEY_X[5] + 4, leftBarY);
            }
            // The right strip is left out on help, credits and the notice screens, and on the demo
            // prompt unless demoFlag is 2.
            if (currentState != 9 && currentState != 10 && currentState != 11 && currentState != 12
                    && (currentState == 22 && demoFlag == 2 || currentState != 22)) {
                g.setClip(barX, barY, SOFTKEY_W[0], 20);
                g.drawImage(images[41], barX - SOFTKEY_X[0], barY);
                g.setClip(barX + SOFTKEY_W[0], barY, 72, 20);
                g.setColor(0);
                g.fillRect(barX + SOFTKEY_W[0], barY, 72, 20);
                g.setClip(240 - (SOFTKEY_W[4] + 4), barY, SOFTKEY_W[4], 20);
                g.drawImage(images[41], 240 - SOFTKEY_X[4] - (SOFTKEY_W[4] + 4), barY);
                g.setClip(0, 0, 240, 320);
            }
            textRenderer.setLetterSpacing(1);
            if (currentState == 5 || currentState == 15 || currentState == 17 || currentState == 7 || currentState == 8
                    || currentState == 14 || currentState == 4 || currentState == 9 || currentState == 20 || currentState == 16
                    || currentState == 10 || currentState == 11 || currentState == 13 || currentState == 6 || currentState == 12
                    || currentState == 22) {
                // Label text follows listMode. At the main menu root (0) the left key reads
                // strings[7] while introPending is set and strings[6] otherwise, and the right key
                // reads strings[5]. Other modes use strings[6] and strings[5], with the per-state
                // exceptions below.
                switch (listMode) {
                    case 0:
                        if (currentState != 6) {
                            if (introPending) {
                                textRenderer.drawText(g, 2, strings[7], 0 + SOFTKEY_W[5] + 8, leftBarY + 10, 35);
                            } else {
                                textRenderer.drawText(g, 2, strings[6], 0 + SOFTKEY_W[5] + 8, leftBarY + 10, 35);
                            }
                        }
                        textRenderer.drawText(g, 2, strings[5], 240 - SOFTKEY_W[4] - 8, barY + 10, 37);
                        break;
                    default:
                        if (currentState == 17) {
                            textRenderer.drawText(g, 2, strings[6], 0 + SOFTKEY_W[5] + 8, leftBarY + 10, 35);
                            textRenderer.drawText(g, 2, strings[5], 240 - SOFTKEY_W[4] - 8, barY + 10, 37);
                            break;
                        }
                        if (currentState == 15) {
                            if (!shopScreen.isConfirmPending()) {
                                textRenderer.drawText(g, 2, strings[6], 0 + SOFTKEY_W[5] + 8, leftBarY + 10, 35);
                            }
                            textRenderer.drawText(g, 2, strings[5], 240 - SOFTKEY_W[4] - 8, barY + 10, 37);
                            break;
                        }
                        if (currentState == 22) {
                            if (demoFlag == 2) {
                                textRenderer.drawText(g, 2, strings[21], 240 - SOFTKEY_W[6] - 8, barY + 10, 37);
                            }
                            textRenderer.drawText(g, 2, strings[10], 0 + SOFTKEY_W[3] + 8, leftBarY + 10, 35);
                            break;
                        }
                        if (currentState != 6) {
                            textRenderer.drawText(g, 2, strings[6], 0 + SOFTKEY_W[5] + 8, leftBarY + 10, 35);
                        }
                        if (currentState == 9 || currentState == 10 || currentState == 13 || currentState == 11 || currentState == 12) {
                            if (currentState == 13) {
                                textRenderer.drawText(g, 2, strings[5], 240 - SOFTKEY_W[4] - 8, barY + 10, 37);
                            }
                        } else {
                            textRenderer.drawText(g, 2, strings[5], 240 - SOFTKEY_W[4] - 8, barY + 10, 37);
                        }
                        break;
                }
            } else if (currentState == 1) {
                // The first two screens use the per-language label arrays, because the strings may
                // not have been read yet.
                textRenderer.drawText(g, 2, exitLabels[langIndex], 0 + SOFTKEY_W[5] + 8, leftBarY + 10, 35);
                textRenderer.drawText(g, 2, enterLabels[langIndex], 240 - SOFTKEY_W[4] - 8, barY + 10, 37);
            } else if (currentState == 2) {
                if (!hasSaveData()) {
                    textRenderer.drawText(g, 2, backLabels[langIndex], 0 + SOFTKEY_W[5] + 8, leftBarY + 10, 35);
                }
                textRenderer.drawText(g, 2, enterLabels[langIndex], 240 - SOFTKEY_W[4] - 8, barY + 10, 37);
            }
            textRenderer.resetLetterSpacing();
        }
    }

    /**
     * Main menu drawing: the text strings[567] replaces the list while rootMenu is false and some
     * progress exists, strings[568] while introPending is false, and otherwise the background,
     * title bar and list are drawn.
     */
    private void drawScreen(Painter g) {
        if (!rootMenu && highestLevel > 0) {
            if (needsRedraw || needsRedrawPartial) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                textRenderer.setLetterSpacing(2);
                textRenderer.drawTextAligned(g, 5, strings[567].toUpperCase(), 120, 160, 236, 40);
                textRenderer.resetLetterSpacing();
            }
        } else if (!introPending) {
            if (needsRedraw || needsRedrawPartial) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                textRenderer.setLetterSpacing(2);
                textRenderer.drawTextAligned(g, 5, strings[568].toUpperCase(), 120, 160, 236, 40);
                textRenderer.resetLetterSpacing();
            }
        } else {
            if (needsRedraw) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(images[100], 0, 0);
                drawTitleBar(g);
                g.setClip(0, 0, 240, 320);
            }
            if (needsRedraw || needsRedrawPartial) {
                drawScrollList(g);
            }
        }
        needsRedraw = false;
        needsRedrawPartial = false;
    }

    /**
     * Marks the load as finished and empties both counters, so the next load starts from zero.
     */
    private void resetLoading() {
        loading = false;
        loadTotal = 0;
        loadStep = 0;
    }

    /**
     * Cursor and selection logic for the main menu (5), the level list (7) and the pause menu
     * (20). With open true it does nothing, so updateMenuState can pass the keys to the submenu.
     * Otherwise up and down move and wrap, bit 256 goes back one level, and bit 16 or 512 acts on
     * ids[current]. inputMask is then cleared, and the new cursor value is returned for the caller
     * to store.
     */
    private int updateMenuCursor(int current, int[] ids, boolean open) {
        if (!open) {
            if ((inputMask & 1) != 0) {
                // Moving is disabled while drawScreen shows one of its text screens instead of the
                // list.
                if (rootMenu && introPending) {
                    current--;
                    if (current < 0) {
                        current = ids.length - 1;
                    }
                    needsRedrawPartial = true;
                }
            } else if ((inputMask & 4) != 0) {
                if (rootMenu && introPending) {
                    current++;
                    if (current > ids.length - 1) {
                        current = 0;
                    }
                    needsRedrawPartial = true;
                }
            } else if ((inputMask & 16) == 0 && (inputMask & 512) == 0) {
                // Back: the level list returns to the menu. In the pause menu a submenu returns to
                // the pause root, and the root returns to the battle. In the main menu a submenu
                // returns to the root list, the strings[568] screen returns to the list, and the
                // root list opens the exit prompt.
                if ((inputMask & 256) != 0) {
                    needsRedraw = true;
                    if (currentState == 7) {
                        subMenuIds = null;
                        subMenuLabelIndices = null;
                        subListIndex = 0;
                        current = 0;
                        listTop = 0;
                        nextState = 5;
                        rootMenu = true;
                    } else if (currentState == 20) {
                        if (listMode != 24) {
                            listOpen = false;
                            setMenuItems(pauseMenuIds, 47, listOpen);
                            subMenuIds = null;
                            subMenuLabelIndices = null;
                            subListIndex = 0;
                            current = 0;
                            listTop = 0;
                            listMode = 24;
                        } else {
                            listOpen = false;
                            listTop = 0;
                            listMode = -1;
                            nextState = 18;
                        }
                    } else if (listMode != 0) {
                        listOpen = false;
                        if (upsellFlag != 0) {
                            setMenuItems(upsellMenuIds, 23, listOpen);
                        } else if (demoFlag != 0) {
                            setMenuItems(demoMenuIds, 24, listOpen);
                        } else {
                            setMenuItems(mainMenuIds, 23, listOpen);
                        }
                        subMenuIds = null;
                        subMenuLabelIndices = null;
                        subListIndex = 0;
                        current = 0;
                        listTop = 0;
                        listMode = 0;
                        rootMenu = true;
                    } else if (!introPending) {
                        introPending = true;
                    } else {
                        rootMenu = true;
                        listOpen = false;
                        listTop = 0;
                        listMode = -1;
                        nextState = 17;
                    }
                }
            } else {
                needsRedraw = true;
                // Selecting a level: in demo mode without upsell the before-battle screen (13)
                // comes first; otherwise the battle starts directly.
                if (currentState == 7) {
                    selectedIndex = ids[current];
                    listOpen = false;
                    listMode = -1;
                    if (demoFlag == 0) {
                        nextState = 18;
                    } else if (upsellFlag == 0) {
                        nextState = 13;
                    } else {
                        nextState = 18;
                    }
                } else if (currentState == 20) {
                    // Pause menu actions: 11, 12 and 13 toggle a sound flag and play sound 13 (12
                    // only plays it when effects end up on). 25 opens help, 26 opens the submenu
                    // from pauseSubMenuIds, 27 cycles the difficulty from 1 to 3, and 28 opens the
                    // exit prompt.
                    switch (ids[current]) {
                        case 11:
                            listOpen = true;
                            sound.toggleMusic();
                            sound.play(0, 13, 0);
                            listMode = 11;
                            break;
                        case 12:
                            listOpen = true;
                            sound.toggleSfx();
                            if (SoundPlayer.sfxOn) {
                                sound.play(0, 13, 0);
                            }
                            listMode = 12;
                            break;
                        case 13:
                            sound.play(0, 13, 0);
                            listOpen = true;
                            toggleMusic();
                            listMode = 13;
                            break;
                        case 25:
                            sound.play(0, 12, 0);
                            listMode = -1;
                            listOpen = false;
                            nextState = 9;
                            break;
                        case 26:
                            sound.play(0, 12, 0);
                            listOpen = true;
                            setMenuItems(pauseSubMenuIds, 42, listOpen);
                            listMode = 26;
                            break;
                        case 27:
                            sound.play(0, 13, 0);
                            difficulty++;
                            if (difficulty > 3) {
                                difficulty = 1;
                            }
                            break;
                        case 28:
                            listMode = -1;
                            listOpen = false;
                            nextState = 17;
                            break;
                    }
                } else {
                    // Main menu actions. Items 1, 5 and 6 fill the sub arrays and set listMode to
                    // their own id; the others choose a level and section, or a screen, and set
                    // nextState.
                    switch (ids[current]) {
                        case 1:
                            sound.play(0, 12, 0);
                            listOpen = true;
                            if (bonusEnabled) {
                                setMenuItems(playMenuIdsBonus, 32, listOpen);
                            } else if (extraLevelCount > 0 && bonusLevelCount > 0) {
                                setMenuItems(playMenuIdsFull, 32, listOpen);
                            } else {
                                setMenuItems(playMenuIds, 32, listOpen);
                            }
                            listMode = 1;
                            break;
                        case 2:
                        case 4:
                            // Items 2 and 4 open notice 12 or 11 when a flag is 1. Otherwise the
                            // first press shows the strings[568] screen, and a second press opens
                            // demoUrl or upsellUrl through platformRequest; if that returns true,
                            // the midlet ends.
                            if (upsellFlag == 1 || demoFlag == 1) {
                                if (ids[current] == 2) {
                                    nextState = 12;
                                } else {
                                    nextState = 11;
                                }
                                sound.play(0, 12, 0);
                                listOpen = false;
                                listMode = -1;
                            } else if (introPending) {
                                introPending = false;
                            } else {
                                boolean success = false;
                                try {
                                    leftApp = true;
                                    if (ids[current] == 2) {
                                        success = midlet.platformRequest(demoUrl);
                                    } else {
                                        success = midlet.platformRequest(upsellUrl);
                                    }
                                    if (success) {
                                        midlet.notifyDestroyed();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            subListIndex = 0;
                            break;
                        case 3:
                            sound.play(0, 12, 0);
                            listOpen = false;
                            listMode = -1;
                            subListIndex = 0;
                            menuSection = 0;
                            nextState = 13;
                            selectedIndex = highestLevel;
                            break;
                        case 5:
                            sound.play(0, 12, 0);
                            listOpen = true;
                            if (highestLevel >= 1) {
                                setMenuItems(storyMenuIdsContinue, 36, listOpen);
                            } else {
                                setMenuItems(storyMenuIdsNew, 36, listOpen);
                            }
                            listMode = 5;
                            break;
                        case 6:
                            sound.play(0, 12, 0);
                            listOpen = true;
                            setMenuItems(extrasMenuIds, 38, listOpen);
                            listMode = 6;
                            break;
                        case 7:
                            sound.play(0, 12, 0);
                            listOpen = false;
                            listMode = -1;
                            nextState = 9;
                            break;
                        case 8:
                            sound.play(0, 12, 0);
                            listOpen = false;
                            listMode = -1;
                            nextState = 8;
                            break;
                        case 9:
                            sound.play(0, 12, 0);
                            listOpen = false;
                            listMode = -1;
                            nextState = 10;
                            break;
                        case 15:
                            sound.play(0, 12, 0);
                            listOpen = false;
                            listMode = -1;
                            nextState = 18;
                            subListIndex = 0;
                            menuSection = 4;
                            // Random level from 6 to highestLevel, or 6 or 7 when highestLevel is
                            // 6 or less; highestLevel 9 gives one of 6, 7, 8 or 9.
                            if (highestLevel > 6) {
                                selectedIndex = randomInt(6, highestLevel);
                                break;
                            }
                            selectedIndex = randomInt(6, 7);
                            break;
                        case 16:
                            sound.play(0, 12, 0);
                            listOpen = false;
                            listMode = -1;
                            subListIndex = 0;
                            menuSection = 1;
                            nextState = 7;
                            break;
                        case 17:
                            sound.play(0, 12, 0);
                            listOpen = false;
                            listMode = -1;
                            subListIndex = 0;
                            menuSection = 2;
                            nextState = 7;
                            break;
                        case 18:
                            sound.play(0, 12, 0);
                            listOpen = false;
                            listMode = -1;
                            nextState = 7;
                            subListIndex = 0;
                            menuSection = 3;
                            break;
                        case 19:
                            // New game: when progress exists, the first press only switches to the
                            // text screen by setting rootMenu false. The next press resets
                            // highestLevel to 0 and starts level 0, through screen 13 in demo mode
                            // without upsell.
                            if (!rootMenu || highestLevel <= 0) {
                                rootMenu = true;
                                sound.play(0, 12, 0);
                                listOpen = false;
                                listMode = -1;
                                subListIndex = 0;
                                menuSection = 0;
                                if (demoFlag == 0 || upsellFlag != 0) {
                                    nextState = 18;
                                } else {
                                    nextState = 13;
                                }
                                selectedIndex = 0;
                                highestLevel = 0;
                            } else {
                                rootMenu = false;
                            }
                            break;
                        // Continue: the story section resumes at highestLevel.
                        case 20:
                            sound.play(0, 12, 0);
                            listOpen = false;
                            listMode = -1;
                            if (demoFlag == 0 || upsellFlag != 0) {
                                nextState = 18;
                            } else {
                                nextState = 13;
                            }
                            subListIndex = 0;
                            menuSection = 0;
                            selectedIndex = highestLevel;
                            break;
                        case 21:
                            sound.play(0, 12, 0);
                            listOpen = false;
                            listMode = -1;
                            nextState = 15;
                            subListIndex = 0;
                            break;
                        case 22:
                            sound.play(0, 12, 0);
                            listOpen = false;
                            listMode = -1;
                            nextState = 14;
                            subListIndex = 0;
                            break;
                        case 23:
                            sound.play(0, 12, 0);
                            listOpen = false;
                            listMode = -1;
                            nextState = 16;
                            subListIndex = 0;
                            break;
                    }
                }
            }
            inputMask = 0;
        }
        return current;
    }

    /**
     * Copies sourceIds into the submenu arrays (toSubmenu true) or the main list arrays, giving
     * entry i the label baseLabelIndex + (id - first id). With base 42 and ids 11, 12 and 13 the
     * labels are 42, 43 and 44. The source array itself is not kept.
     */
    private static void setMenuItems(int[] sourceIds, int baseLabelIndex, boolean toSubmenu) {
        if (toSubmenu) {
            subMenuIds = new int[sourceIds.length];
            for (int i = 0; i < sourceIds.length; i++) {
                subMenuIds[i] = sourceIds[i];
            }
            subMenuLabelIndices = new int[sourceIds.length];
            for (int i = 0; i < sourceIds.length; i++) {
                subMenuLabelIndices[i] = baseLabelIndex + (subMenuIds[i] - subMenuIds[0]);
            }
        } else {
            menuIds = new int[sourceIds.length];
            for (int i = 0; i < sourceIds.length; i++) {
                menuIds[i] = sourceIds[i];
            }
            menuLabelIndices = new int[sourceIds.length];
            for (int i = 0; i < sourceIds.length; i++) {
                menuLabelIndices[i] = baseLabelIndex + (menuIds[i] - menuIds[0]);
            }
        }
    }

    /**
     * Keys go to the main list while it is closed and to the submenu once one is open; see
     * updateMenuCursor.
     */
    private void updateMenuState() {
        listIndex = updateMenuCursor(listIndex, menuIds, listOpen);
        if (listOpen) {
            subListIndex = updateMenuCursor(subListIndex, subMenuIds, false);
        }
    }

    /**
     * Settings counterpart of updateMenuCursor. Moving always works and wraps. Bit 256 closes a
     * submenu or, at the root (listMode 8), saves and returns to the main menu. Bit 16 or 512
     * first applies the choice of the open submenu named by listMode, then opens the submenu of
     * the focused settings id.
     */
    private int updateOptionCursor(int current, int[] ids, boolean open) {
        if (!open) {
            if ((inputMask & 1) != 0) {
                current--;
                if (current < 0) {
                    current = ids.length - 1;
                }
                needsRedrawPartial = true;
            } else if ((inputMask & 4) != 0) {
                current++;
                if (current > ids.length - 1) {
                    current = 0;
                }
                needsRedrawPartial = true;
            } else if ((inputMask & 16) == 0 && (inputMask & 512) == 0) {
                if ((inputMask & 256) != 0) {
                    needsRedraw = true;
                    if (listMode != 8) {
                        listOpen = false;
                        setMenuItems(settingsMenuIds, 41, listOpen);
                        subMenuIds = null;
                        subMenuLabelIndices = null;
                        subListIndex = 0;
                        current = 0;
                        listTop = 0;
                        listMode = 8;
                    } else {
                        listMode = 0;
                        saveGame();
                        listOpen = false;
                        listTop = 0;
                        current = 0;
                        subListIndex = 0;
                        nextState = 5;
                    }
                }
            } else {
                needsRedraw = true;
                // a pending choice in the open submenu is applied first
                switch (listMode) {
                    // Difficulty row n sets difficulty n + 1, so row 2 gives 3.
                    case 10:
                        sound.play(0, 13, 0);
                        difficulty = current + 1;
                        listOpen = false;
                        listMode = 8;
                        setMenuItems(settingsMenuIds, 41, listOpen);
                        subListIndex = 0;
                        current = 0;
                        break;
                    case 11:
                        // Row 0 turns the music on; the track starts or stops at once.
                        SoundPlayer.musicOn = current == 0;
                        if (SoundPlayer.sfxOn) {
                            sound.play(0, 13, 0);
                        }
                        if (SoundPlayer.musicOn) {
                            sound.play(1, 0, -1);
                        } else {
                            sound.stop();
                        }
                        listOpen = false;
                        listMode = 8;
                        setMenuItems(settingsMenuIds, 41, listOpen);
                        subListIndex = 0;
                        current = 0;
                        break;
                    case 12:
                        // Sound mode rows: 0 turns both off, 1 music only, 2 effects only.
                        // Playback and the feedback sound follow the new flags.
                        switch (current) {
                            case 0:
                                SoundPlayer.musicOn = false;
                                SoundPlayer.sfxOn = false;
                                break;
                            case 1:
                                SoundPlayer.musicOn = true;
                                SoundPlayer.sfxOn = false;
                                break;
                            case 2:
                                SoundPlayer.musicOn = false;
                                SoundPlayer.sfxOn = true;
                                break;
                        }
                        if (SoundPlayer.musicOn) {
                            sound.play(1, 0, -1);
                        } else {
                            sound.stop();
                        }
                        if (SoundPlayer.sfxOn) {
                            sound.play(0, 13, 0);
                        }
                        listOpen = false;
                        listMode = 8;
                        setMenuItems(settingsMenuIds, 41, listOpen);
                        subListIndex = 0;
                        current = 0;
                        break;
                    case 13:
                        sound.play(0, 13, 0);
                        musicOn = current == 0;
                        listOpen = false;
                        listMode = 8;
                        setMenuItems(settingsMenuIds, 41, listOpen);
                        subListIndex = 0;
                        current = 0;
                        break;
                    case 14:
                        sound.play(0, 13, 0);
                        langIndex = current;
                        // Changing language rereads the whole string table at once, so the next
                        // frame is drawn in the new language.
                        strings = Deck.readStrings(textFiles[langIndex], 0, 569);
                        listOpen = false;
                        listMode = 8;
                        setMenuItems(settingsMenuIds, 41, listOpen);
                        subListIndex = 0;
                        current = 0;
                        break;
                }
                // Opens the submenu for the focused settings id; listMode records which one it is,
                // so the next confirmation is applied by the switch above.
                switch (ids[current]) {
                    case 10:
                        sound.play(0, 12, 0);
                        listOpen = true;
                        setMenuItems(difficultyIds, 51, listOpen);
                        listMode = 10;
                        break;
                    case 11:
                        if (SoundPlayer.sfxOn) {
                            sound.play(0, 12, 0);
                        }
                        listOpen = true;
                        setMenuItems(musicOptionIds, 1, listOpen);
                        listMode = 11;
                        break;
                    case 12:
                        if (SoundPlayer.sfxOn) {
                            sound.play(0, 12, 0);
                        }
                        listOpen = true;
                        setMenuItems(soundModeIds, 2, listOpen);
                        listMode = 12;
                        break;
                    case 13:
                        sound.play(0, 12, 0);
                        listOpen = true;
                        setMenuItems(onOffIds, 1, listOpen);
                        listMode = 13;
                        break;
                    case 14:
                        sound.play(0, 12, 0);
                        listOpen = true;
                        setMenuItems(languageIds, 504, listOpen);
                        listMode = 14;
                        break;
                }
            }
            inputMask = 0;
        }
        return current;
    }

    /**
     * Leaving language select only asks for garbage collection before clearing stateBusy.
     */
    private void leaveLanguageSelect() {
        try {
            Painter.collectGarbage();
            stateBusy = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the sound screen shows the left soft key again, since it was hidden there when a
     * save exists.
     */
    private void leaveSoundSelect() {
        try {
            Painter.collectGarbage();
            stateBusy = false;
            footerHidden = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the splash resets its timer to 0, so a later entry starts it again, and frees the
     * splash images.
     */
    private void leaveSplash() {
        try {
            phaseStart = 0L;
            phaseNow = 0L;
            unloadImages(splashImages);
            Painter.collectGarbage();
            stateBusy = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the title frees its images; the main menu loads its own set.
     */
    private void leaveTitle() {
        try {
            unloadImages(titleImages);
            Painter.collectGarbage();
            stateBusy = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The notice screens loaded nothing, so leaving them only collects garbage.
     */
    private void leaveNotice() {
        try {
            Painter.collectGarbage();
            stateBusy = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the before-battle screen for a battle frees the menu images and lists and resets the
     * title image; going back to the menu keeps them.
     */
    private void leaveIntro() {
        try {
            if (nextState == 18) {
                sound.stop();
                unloadImages(menuImages);
                clearMenuLists();
                titleImageIndex = 0;
                Painter.collectGarbage();
            }
            Painter.collectGarbage();
            stateBusy = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the main menu for a battle frees the menu images and lists. In every case the list
     * cursor returns to the top.
     */
    private void leaveMenu() {
        try {
            if (nextState == 18) {
                sound.stop();
                unloadImages(menuImages);
                clearMenuLists();
                titleImageIndex = 0;
                Painter.collectGarbage();
            }
            subListIndex = 0;
            listIndex = 0;
            listTop = 0;
            stateBusy = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the message screen clears the unlock text and its lines, resets the cursor and shows
     * the left soft key again.
     */
    private void leaveMessage() {
        try {
            unlocksPending = false;
            unlockText = "";
            messageIndex = 0;
            messageLines = null;
            subListIndex = 0;
            listIndex = 0;
            listTop = 0;
            footerHidden = false;
            stateBusy = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the level list for a battle frees the menu images; in every case the cursor returns
     * to the top.
     */
    private void leaveLevelList() {
        try {
            if (nextState == 18) {
                sound.stop();
                unloadImages(menuImages);
                clearMenuLists();
                titleImageIndex = 0;
                Painter.collectGarbage();
            }
            listTop = 0;
            subListIndex = 0;
            listIndex = 0;
            stateBusy = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the shop saves, drops the screen object and frees its images.
     */
    private void leaveShop() {
        try {
            saveGame();
            shopScreen = null;
            unloadImages(shopImages);
            Painter.collectGarbage();
            stateBusy = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the market saves, drops the screen object and frees extraImages, which the name
     * entry screen also uses.
     */
    private void leaveMarket() {
        try {
            saveGame();
            marketScreen = null;
            unloadImages(extraImages);
            Painter.collectGarbage();
            stateBusy = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving name entry saves, drops the screen object and frees extraImages.
     */
    private void leaveNameEntry() {
        try {
            saveGame();
            nameEntryScreen = null;
            unloadImages(extraImages);
            Painter.collectGarbage();
            stateBusy = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enter step for the battle. Coming from the pause menu the engine is kept, so the step ends
     * at once. Otherwise the first frame queues the level's assets followed by gameImages, and
     * later frames load one slice each. When everything is in, a GameEngine is built for
     * selectedIndex and menuSection.
     */
    private void loadBattle() {
        if (currentState == 20) {
            needsRedraw = true;
            transitioning = false;
            resetLoading();
            return;
        }
        if (loadQueue == null) {
            int levelId = selectedIndex;
            // Boss battles use asset set 10 for bosses 0 to 3 and set 17 from boss 4 on. Slot 6 of
            // the set is replaced by sheet 110, 111 or 112 for bosses 0, 2 and 3, so boss 2 loads
            // set 10 with 111 in slot 6.
            if (menuSection == 3) {
                if (levelId < 4) {
                    levelId = 10;
                } else {
                    levelId = 17;
                }
            }
            int[] queue = new int[gameImages.length + stageAssets[levelId].length];
            for (int i = 0; i < stageAssets[levelId].length; i++) {
                queue[i] = stageAssets[levelId][i];
                // slot 6 holds the boss sheet in boss mode
                if (menuSection == 3 && i == 6) {
                    switch (selectedIndex) {
                        case 0:
                            queue[i] = 110;
                            break;
                        case 2:
                            queue[i] = 111;
                            break;
                        case 3:
                            queue[i] = 112;
                            break;
                        default:
                            break;
                    }
                }
            }
            for (int i = stageAssets[levelId].length; i < stageAssets[levelId].length + gameImages.length; i++) {
                queue[i] = gameImages[i - stageAssets[levelId].length];
            }
            startLoad(queue);
        } else {
            // The shared background image and its Painter are created only if missing, at the
            // MAP_PIXEL size, before the first slice is loaded.
            if (GameEngine.backgroundImage == null) {
                GameEngine.backgroundImage = Image.createImage(GameEngine.MAP_PIXEL_WIDTH, GameEngine.MAP_PIXEL_HEIGHT);
            }
            if (GameEngine.bufferGraphics == null) {
                GameEngine.bufferGraphics = new Painter(GameEngine.backgroundImage.getGraphics());
            }
            loadAssets();
        }
        // The engine is created only after the last asset has loaded.
        if (loadStep >= loadTotal) {
            stage = new GameEngine(selectedIndex, menuSection);
            transitioning = false;
            needsRedraw = true;
        }
    }

    /**
     * Battle update. Bit 512 opens the pause menu only while the stage id is 20 or 2; otherwise
     * the engine receives the keys and updates, as long as its levelIndex equals selectedIndex or
     * the battle is outside section 0.
     */
    private void updateBattle() {
        if ((stage.getId() != 20 && stage.getId() != 2) || (inputMask & 512) == 0) {
            if (GameEngine.levelIndex == selectedIndex || menuSection != 0) {
                try {
                    stage.handleInput(inputMask);
                    stage.update();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // the stage switched levels: swap the level assets
            if (loadQueue == null) {
                // The engine has moved to another level, so the old level's assets are released.
                // Ids below images.length other than 18 free an image slot, while 18 and the
                // higher ids unload the matching sprite sheet.
                for (int i = 0; i < stageAssets[selectedIndex].length; i++) {
                    if (stageAssets[selectedIndex][i] < images.length && stageAssets[selectedIndex][i] != 18) {
                        images[stageAssets[selectedIndex][i]] = null;
                    } else {
                        int assetId = stageAssets[selectedIndex][i];
                        if (assetId == 102) {
                            if (BattleState.snakeSheet != null) {
                                BattleState.snakeSheet.unload();
                            }
                        } else if (assetId == 103) {
                            if (Assets.guardSheet != null) {
                                Assets.guardSheet.unload();
                            }
                        } else if (assetId == 105) {
                            if (Assets.rishikiSheet != null) {
                                Assets.rishikiSheet.unload();
                            }
                        } else if (assetId == 104) {
                            if (Assets.sukiyakiSheet != null) {
                                Assets.sukiyakiSheet.unload();
                            }
                        } else if (assetId == 107) {
                            if (Assets.guardFlameSheet != null) {
                                Assets.guardFlameSheet.unload();
                            }
                        } else if (assetId == 109) {
                            if (Assets.metalGearSheet != null) {
                                Assets.metalGearSheet.unload();
                            }
                        } else if (assetId == 18) {
                            if (Assets.cameraSheet != null) {
                                Assets.cameraSheet.unload();
                            }
                        } else if (assetId == 108) {
                            if (Assets.gunCypherSheet != null) {
                                Assets.gunCypherSheet.unload();
                            }
                        } else if (assetId == 106) {
                            if (Assets.vinceSheet != null) {
                                Assets.vinceSheet.unload();
                            }
                        } else if (assetId == 110) {
                            if (Assets.ocelotSheet != null) {
                                Assets.ocelotSheet.unload();
                            }
                        } else if (assetId == 111) {
                            if (Assets.liquidSheet != null) {
                                Assets.liquidSheet.unload();
                            }
                        } else if (assetId == 112 && Assets.venusSheet != null) {
                            Assets.venusSheet.unload();
                        }
                    }
                }
                // The new level's assets are then loaded over the following frames, and
                // selectedIndex follows once loading ends, which lets paint and the normal update
                // resume.
                Painter.collectGarbage();
                startLoad(stageAssets[GameEngine.levelIndex]);
            } else {
                loadAssets();
            }
            if (loadStep >= loadTotal) {
                selectedIndex = GameEngine.levelIndex;
            }
            return;
        }
        nextState = 20;
    }

    /**
     * Releases a battle: resets GameEngine, disposes of the engine and frees the gameImages and
     * the level's image slots. It then unloads and nulls every sprite sheet field and releases
     * SpriteSheet's images.
     */
    private void leaveBattle() {
        GameEngine.reset();
        stage.dispose();
        stage = null;

        for (int i = 0; i < gameImages.length; i++) {
            if (gameImages[i] < images.length) {
                images[gameImages[i]] = null;
                Painter.collectGarbage();
            }
        }
        Painter.collectGarbage();

        // Uses the same boss mapping as loadBattle, so the asset set freed is the one that was
        // loaded.
        int levelId = selectedIndex;
        if (menuSection == 3) {
            if (levelId < 4) {
                levelId = 10;
            } else {
                levelId = 17;
            }
        }

        for (int i = 0; i < stageAssets[levelId].length; i++) {
            if (stageAssets[levelId][i] < images.length) {
                images[stageAssets[levelId][i]] = null;
            }
            Painter.collectGarbage();
        }
        Painter.collectGarbage();

        if (BattleState.snakeSheet != null) {
            BattleState.snakeSheet.unload();
            BattleState.snakeSheet = null;
        }

        if (Assets.guardSheet != null) {
            Assets.guardSheet.unload();
            Assets.guardSheet = null;
        }

        if (Assets.guardFlameSheet != null) {
            Assets.guardFlameSheet.unload();
            Assets.guardFlameSheet = null;
        }

        if (Assets.rishikiSheet != null) {
            Assets.rishikiSheet.unload();
            Assets.rishikiSheet = null;
        }

        if (Assets.sukiyakiSheet != null) {
            Assets.sukiyakiSheet.unload();
            Assets.sukiyakiSheet = null;
        }

        if (Assets.metalGearSheet != null) {
            Assets.metalGearSheet.unload();
            Assets.metalGearSheet = null;
        }

        if (Assets.cameraSheet != null) {
            Assets.cameraSheet.unload();
            Assets.cameraSheet = null;
        }

        if (Assets.vinceSheet != null) {
            Assets.vinceSheet.unload();
            Assets.vinceSheet = null;
        }

        if (Assets.gunCypherSheet != null) {
            Assets.gunCypherSheet.unload();
            Assets.gunCypherSheet = null;
        }

        if (Assets.explosionSheet != null) {
            Assets.explosionSheet.unload();
            Assets.explosionSheet = null;
        }

        if (Assets.ocelotSheet != null) {
            Assets.ocelotSheet.unload();
            Assets.ocelotSheet = null;
        }

        if (Assets.liquidSheet != null) {
            Assets.liquidSheet.unload();
            Assets.liquidSheet = null;
        }

        if (Assets.venusSheet != null) {
            Assets.venusSheet.unload();
            Assets.venusSheet = null;
        }

        SpriteSheet.releaseImages();
        Painter.collectGarbage();
    }

    /**
     * Builds the pause list with labels from strings[47], stops the sound and ends the transition
     * in one frame; listMode 24 marks the pause root.
     */
    private void enterPauseMenu() {
        sound.stop();
        listX = 24;
        listY = 80;
        listBorder = 1;
        menuIds = new int[pauseMenuIds.length];
        for (int i = 0; i < pauseMenuIds.length; i++) {
            menuIds[i] = pauseMenuIds[i];
        }
        menuLabelIndices = new int[pauseMenuIds.length];
        for (int i = 0; i < pauseMenuIds.length; i++) {
            menuLabelIndices[i] = 47 + (menuIds[i] - menuIds[0]);
        }
        subMenuIds = null;
        subMenuLabelIndices = null;
        listOpen = false;
        listMode = 24;
        transitioning = false;
    }

    /**
     * Demo prompt keys: bit 256 goes to the main menu. Bit 512, only when demoFlag is 2, opens
     * demoUrl and ends the midlet if the request returns true; exceptions from platformRequest are
     * ignored.
     */
    private static void handleDemoInput() {
        if ((inputMask & 256) != 0) {
            nextState = 5;
        } else if ((inputMask & 512) != 0 && demoFlag == 2) {
            boolean result = false;
            try {
                leftApp = true;
                result = midlet.platformRequest(demoUrl);
            } catch (Exception exception) {
            }
            if (result) {
                midlet.notifyDestroyed();
            }
        }
        inputMask = 0;
    }

    /**
     * Rewraps the given help string in font 7, with letter spacing 1 and width 150, and returns to
     * the first page.
     */
    private void setHelpText(int stringIndex) {
        helpPageIndex = 0;
        textRenderer.setLetterSpacing(1);
        helpPages = textRenderer.wrapText(7, strings[stringIndex], 150, 16);
        textRenderer.resetLetterSpacing();
    }

    /**
     * Copies the id list into loadQueue and resets the counters, leaving the caller's array
     * unchanged. A null list leaves everything as it was.
     */
    private void startLoad(int[] queue) {
        if (queue == null) {
            return;
        }
        loadQueue = null;
        loadQueue = new int[queue.length];
        loadStep = 0;
        loadTotal = loadQueue.length;
        for (int i = 0; i < loadQueue.length; i++) {
            loadQueue[i] = queue[i];
        }
    }

    // loads queued assets for at most 100 ms per call
    private void loadAssets() {
        // At least one item is tried per call, because the time check starts near 0. Ids 18, 24
        // and 102 to 112 create a SpriteSheet from a .bin resource, and other ids load the PNG
        // named by imageNames.
        long startTime = System.currentTimeMillis();
        while (loadStep < loadTotal && System.currentTimeMillis() - startTime < 100) {
            Painter.collectGarbage();
            try {
                switch (loadQueue[loadStep]) {
                    case 18:
                        Assets.cameraSheet = new SpriteSheet();
                        Assets.cameraSheet.load("/camera.bin");
                        loadStep++;
                        break;
                    case 24:
                        Assets.explosionSheet = new SpriteSheet();
                        Assets.explosionSheet.load("/explosion.bin");
                        loadStep++;
                        break;
                    case 102:
                        BattleState.snakeSheet = new SpriteSheet();
                        BattleState.snakeSheet.load("/snake.bin");
                        loadStep++;
                        break;
                    case 103:
                        Assets.guardSheet = new SpriteSheet();
                        Assets.guardSheet.load("/guard.bin");
                        loadStep++;
                        break;
                    case 104:
                        Assets.sukiyakiSheet = new SpriteSheet();
                        Assets.sukiyakiSheet.load("/sukiyaki.bin");
                        loadStep++;
                        break;
                    case 105:
                        Assets.rishikiSheet = new SpriteSheet();
                        Assets.rishikiSheet.load("/rishiki.bin");
                        loadStep++;
                        break;
                    case 106:
                        Assets.vinceSheet = new SpriteSheet();
                        Assets.vinceSheet.load("/Vince.bin");
                        loadStep++;
                        break;
                    case 107:
                        Assets.guardFlameSheet = new SpriteSheet();
                        Assets.guardFlameSheet.load("/guardflamethrower.bin");
                        loadStep++;
                        break;
                    case 108:
                        Assets.gunCypherSheet = new SpriteSheet();
                        Assets.gunCypherSheet.load("/guncypher.bin");
                        loadStep++;
                        break;
                    case 109:
                        Assets.metalGearSheet = new SpriteSheet();
                        Assets.metalGearSheet.load("/MetalGear.bin");
                        loadStep++;
                        break;
                    case 110:
                        Assets.ocelotSheet = new SpriteSheet();
                        Assets.ocelotSheet.load("/ocelot.bin");
                        loadStep++;
                        break;
                    case 111:
                        Assets.liquidSheet = new SpriteSheet();
                        Assets.liquidSheet.load("/snakeLiquid.bin");
                        loadStep++;
                        break;
                    case 112:
                        Assets.venusSheet = new SpriteSheet();
                        Assets.venusSheet.load("/venus.bin");
                        loadStep++;
                        break;
                    default:
                        // An image already in its slot is not loaded again, only measured.
                        if (images[loadQueue[loadStep]] == null) {
                            images[loadQueue[loadStep]] = Image.createImage(new StringBuffer().append("/").
                                    append(imageNames[loadQueue[loadStep]]).append(".png").toString());
                        }
                        // The step advances only once the slot holds an image.
                        if (images[loadQueue[loadStep]] != null) {
                            imageWidths[loadQueue[loadStep]] = images[loadQueue[loadStep]].getWidth();
                            imageHeights[loadQueue[loadStep]] = images[loadQueue[loadStep]].getHeight();
                            loadStep++;
                        }
                        break;
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("Error step = ").
                        append(loadStep).append(" e = ").append(e).toString());
                // The asset that failed is skipped, so loading goes on with the next one.
                loadStep++;
            }
        }
        // loading tells paint to show progress; a finished queue is dropped so that the next enter
        // step starts a new one.
        if (loadStep < loadTotal) {
            loading = true;
        } else {
            loadQueue = null;
        }
    }

    /**
     * Keys held together accumulate: pressing sets the key's bit and releasing clears it, so two
     * held keys give both bits.
     */
    protected final void keyPressed(int keyCode) {
        inputMask |= keyToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        inputMask &= ~keyToMask(keyCode);
    }

    /**
     * Public way to drop all pending key bits at once.
     */
    public static void clearKeys() {
        inputMask = 0;
    }

    /**
     * Maps a key code to one bit: 1 for key 2 or UP, 2 for key 4 or LEFT, 4 for key 8 or DOWN, 8
     * for key 6 or RIGHT, 16 for key 5 or FIRE, 32 for key 0, 64 for #, 128 for *, 256 and 512 for
     * codes -6 and -7, and 1024, 2048, 4096 and 8192 for keys 1, 3, 7 and 9.
     */
    private int keyToMask(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2: return 1;
            case Canvas.KEY_NUM6: return 8;
            case Canvas.KEY_NUM4: return 2;
            case Canvas.KEY_NUM8: return 4;
            case Canvas.KEY_NUM5: return 16;
            case Canvas.KEY_POUND: return 64;
            case Canvas.KEY_STAR: return 128;
            case -6:  return 256;
            case -7:  return 512;
            case Canvas.KEY_NUM1:  return 1024;
            case Canvas.KEY_NUM3:  return 2048;
            case Canvas.KEY_NUM9:  return 8192;
            case Canvas.KEY_NUM7:  return 4096;
            case Canvas.KEY_NUM0:  return 0x20;
        }
        // Codes not listed above fall back to their game action, and unknown keys give 0.
        switch (getGameAction(keyCode)) {
            case Canvas.UP: return 1;
            case Canvas.LEFT: return 2;
            case Canvas.RIGHT: return 8;
            case Canvas.DOWN: return 4;
            case Canvas.FIRE: return 16;
        }
        return 0;
    }

   /**
    * Opens the store without creating it, so a missing store throws RecordStoreException and
    * counts as no save. An existing store with no records also returns false.
    */
   private static final boolean hasSaveData() {
    try {
        boolean hasData = false;
        RecordStore rs = RecordStore.openRecordStore("MGA2_DATA", false);
        if (rs.getNumRecords() != 0) {
            hasData = true;
        }
        rs.closeRecordStore();
        return hasData;
    } catch (RecordStoreException e) {
        // no save store yet
    }
    return false;
}

   /**
    * Returns record 1, or null when the store is missing or empty. loadGame wraps the result in a
    * stream, so it is called here only after hasSaveData has confirmed a record.
    */
   private static final byte[] readSaveRecord() {
    byte[] data = null;
    try {
        RecordStore rs = RecordStore.openRecordStore("MGA2_DATA", false);
        if (rs.getNumRecords() != 0) {
            data = rs.getRecord(1);
        } else {
            data = null;
        }
        rs.closeRecordStore();
    } catch (RecordStoreException e) {
    }
    return data;
}


   /**
    * Reads the record in exactly the order saveGame writes it: language, difficulty, four flags,
    * six ints ending with money, the twelve slot lists, the pool capacity and one (index, count,
    * owned) triple per saved definition. A short record ends in an IOException that is printed,
    * and the fields read so far are kept.
    */
   public static final void loadGame(int loadMode) {
    try {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(readSaveRecord());
        DataInputStream in = new DataInputStream(byteIn);

        langIndex = in.readInt();
        difficulty = in.readInt();
        shopIntroPending = in.readBoolean();
        marketIntroPending = in.readBoolean();
        nameEntryIntroPending = in.readBoolean();
        bonusEnabled = in.readBoolean();
        bossCount = in.readInt();
        extraLevelCount = in.readInt();
        bonusLevelCount = in.readInt();
        gameMode = in.readInt();
        highestLevel = in.readInt();
        money = in.readInt();

        // Slot values are appended, so each list must still hold only its count element, as
        // initGame leaves it.
        for (int i = 0; i < slotLists.length; i++) {
            int slotCount = in.readInt();
            // Element 0 becomes the saved count n, and n values are appended after it.
            slotLists[i].setElementAt(new Integer(slotCount), 0);
            if (slotCount > 0) {
                for (int j = 0; j < slotCount; j++) {
                    slotLists[i].addElement(new Integer(in.readInt()));
                }
            }
        }

        // The pool is recreated with the saved capacity and emptied, then refilled from the
        // definition triples.
        int poolLimit = in.readInt();
        pool = new Deck(poolLimit, false);
        pool.clear();

        int definitionCount = in.readInt();
        for (int i = 0; i < definitionCount; i++) {
            int defIndex = in.readInt();
            // Each saved definition is cleared, count cards of it are returned to the pool, and
            // its count and owned values are restored.
            DefinitionTable.definitions[defIndex].clear();

            int deckCount = in.readInt();
            for (int c = 0; c < deckCount; c++) {
                pool.returnCard(defIndex);
            }

            DefinitionTable.definitions[defIndex].setCount(deckCount);
            DefinitionTable.definitions[defIndex].setOwned(in.readInt());
        }

        in.close();
        byteIn.close();
    } catch (IOException ex) {
        ex.printStackTrace();
    }
}

    /**
     * Writes the whole save record, in an order that must stay in step with loadGame. With empty
     * slot lists and 5 unlocked definitions it takes 36 bytes of header, 48 for the twelve zero
     * counts, 8 for capacity and number of triples, and 60 for the triples: 152 in all.
     */
    public static final void saveGame() {
    try {
        int unlockedCount = 0;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);

        out.writeInt(langIndex);
        out.writeInt(difficulty);
        out.writeBoolean(shopIntroPending);
        out.writeBoolean(marketIntroPending);
        out.writeBoolean(nameEntryIntroPending);
        out.writeBoolean(bonusEnabled);
        out.writeInt(bossCount);
        out.writeInt(extraLevelCount);
        out.writeInt(bonusLevelCount);
        out.writeInt(gameMode);
        out.writeInt(highestLevel);
        out.writeInt(money);

        for (int i = 0; i < slotLists.length; i++) {
            // A null list is written as count 0, so loadGame still finds one int per list.
            if (slotLists[i] != null) {
                out.writeInt(((Integer) slotLists[i].firstElement()).intValue());
                if (((Integer) slotLists[i].firstElement()).intValue() > 0) {
                    for (int j = 1; j <= ((Integer) slotLists[i].firstElement()).intValue(); j++) {
                        out.writeInt(((Integer) slotLists[i].elementAt(j)).intValue());
                    }
                }
            } else {
                out.writeInt(0);
            }
        }

        // Unlocked definitions are counted first, because loadGame needs the number of triples
        // before it reads them.
        for (int i = 0; i < DefinitionTable.definitions.length; i++) {
            if (DefinitionTable.definitions[i].isUnlocked()) {
                unlockedCount++;
            }
        }

        out.writeInt(pool.getCapacity());
        out.writeInt(unlockedCount);

        for (int i = 0; i < DefinitionTable.definitions.length; i++) {
            if (DefinitionTable.definitions[i].isUnlocked()) {
                out.writeInt(i);
                out.writeInt(DefinitionTable.definitions[i].getCount());
                out.writeInt(DefinitionTable.definitions[i].getOwned());
            }
        }

        byte[] payload = byteOut.toByteArray();
        out.close();
        byteOut.close();
        try {
            // Record 1 is overwritten, or added when the store is empty. A RecordStoreException is
            // swallowed, so a failed write leaves the earlier record in place.
            RecordStore rs = RecordStore.openRecordStore("MGA2_DATA", true);
            if (rs.getNumRecords() != 0) {
                rs.setRecord(1, payload, 0, payload.length);
            } else {
                rs.addRecord(payload, 0, payload.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    } catch (IOException ex) {
        ex.printStackTrace();
    }
}

}
