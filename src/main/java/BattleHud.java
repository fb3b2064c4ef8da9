/*
 * Draws the battle screen's heads-up layer on a 240x320 painter and holds the state it draws from.
 * Game code fills that state through loadCard (player row, hand and card text), loadUnits (one row
 * per unit), setStage, setDialog, setList, the help page loaders and the panel and shift calls.
 * render then reads the state once per frame, picks overlays by stage number and advances the
 * slide, blink and page timers as it draws. Menu and action lists live in static int arrays that
 * stepIndex steers from GameCanvas.inputMask. allocUnitStats must run before loadCard, loadUnits
 * or render, since all three index unitStats, and loadCard must run before any card panel is
 * drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state belongs to one instance, but the menu and action arrays and four panel flags are
 * static, so every instance shares the menus and the panel slide.
 */
public final class BattleHud implements GameConstants {

    /**
     * Set on each render call and used by all draw helpers, so drawGauge and drawMessage draw only
     * after at least one render has stored a painter.
     */
    private Painter canvas;
    /**
     * Static and shared by all instances. setMenuLists and setActionList replace these arrays, and
     * reset clears them.
     */
    private static int[] menuIds = null, altMenuIds = null;
    /**
     * String indices into GameCanvas.strings, one per id. Each is a base index plus that id's
     * distance from the first id in the list.
     */
    private static int[] menuLabels = null, altMenuLabels = null;
    /**
     * actionIds holds the current card's choices and hasActions tests it against null.
     * actionLabels are 57 plus each id.
     */
    private static int[] actionIds = null, actionLabels = null;
    /**
     * Top-left corner of the choice list. start sets scrollX negative and render moves it by
     * scrollStep toward 12, so the list slides in from the left. drawCardPanel reuses both to
     * place the action list beside the detail card.
     */
    private int scrollX = 12, scrollY = 40, scrollStep = 0;
    /**
     * selectedIndex indexes menuIds or actionIds, and altSelectedIndex indexes altMenuIds.
     * lastChoice is -1 after reset, 0 after start and 3 once the submenu entry is chosen; the
     * stage 15 softkeys test for 3.
     */
    private int selectedIndex = 0, altSelectedIndex = 0, lastChoice = -1;
    /**
     * True while the submenu is open. stepIndex then ignores keys for the main list, and the main
     * list hides its pointer.
     */
    private boolean altMode = false;
    /**
     * When set, render takes the menu path: the slide-in list plus either the card panel or, in
     * stage 16, a string box.
     */
    public boolean active = false;
    /**
     * The player's hand as card ids, copied in by loadCard. It is replaced only when the hand is
     * non-empty, so an empty hand leaves the previous array in place.
     */
    private Integer[] cardRefs;
    /**
     * Index into cardRefs taken from the deck cursor. -1 means no selection, and drawCardPanel
     * then draws nothing.
     */
    private int cursor = -1;
    /**
     * Set by enterPanel and cleared by leavePanel. It gates the detail card in stages 8 and 10,
     * the stage 7 panel, and the action list inside drawCardPanel.
     */
    private boolean inPanel = false;
    /**
     * Selected card id seen on the last loadCard. The description is wrapped again only when the
     * selection differs from it.
     */
    private int lastCardId = -1;
    /**
     * Row 0 holds the player and rows 1..n hold units, each row 16 ints. Columns: 0 hp,
     * 1 draw pile, 2 actions left, 3 max actions, 4 delay, 5 turn order, 6 hand size, 7 and 8
     * screen x and y, 9 and 10 width and height, 11 max hp, 12 max hp (units only), 13 facing, 14
     * zeroed, 15 kind (-1 for the player).
     */
    private int[][] unitStats;
    /**
     * Together with stage 11, makes render draw the card panel, or a box with string 473 while the
     * panel is closed.
     */
    public boolean hasPending = false;
    /**
     * Set only through setStage. stage picks which overlays and softkey labels render draws. A
     * subStage of 25 closes the panel on the menu path.
     */
    private int stage = 0, subStage = 0;
    /**
     * shiftX and shiftY are the offsets layoutCards accumulates while the hand shifts, and the
     * shift calls reset them to 0. slideOffset is the pad's vertical offset from panelY, changed
     * by slideStep each frame.
     */
    private int shiftX = 0, shiftY = 0, slideOffset = 0, slideStep = 0, panelY = 0;
    /**
     * The two shifted flags give the direction of the current hand shift. animating stays true
     * until a static hand layout or the finished menu slide clears it, and isAnimating reports it.
     */
    private boolean shiftedForward = false, shiftedBack = false, animating = false;
    /**
     * Pixel sizes read from fixed images by loadLayout: thumbnail card and icon (images 73 and
     * 60), detail card and icon (images 68 and 52).
     */
    private int thumbIconWidth = 0, cardWidth = 0, detailIconWidth = 0, detailCardWidth = 0;
    private int cardHeight = 0, detailIconHeight = 0, detailCardHeight = 0;
    /**
     * A flat list with 4 elements per wrapped text line: portrait image index or -1, speaker
     * string key, the text, and a side flag (0 puts the tab on the left).
     */
    private Vector dialogItems;
    /**
     * Index of the current line's first element. It stays a multiple of 4 because setDialog and
     * advanceDialog step in fours.
     */
    private int dialogOffset = 0;
    /**
     * True when no dialog should be drawn. setDialog clears it, and advanceDialog, clearDialog and
     * resetDialog set it.
     */
    private boolean dialogEmpty = true;
    private int dialogWidth = 0, dialogHeight = 0;
    /**
     * Taken from image 82 and used to place every portrait, whichever image is drawn.
     */
    private int portraitWidth = 0, portraitHeight = 0;
    /**
     * Colour of the list frame and of the selected row's band. The menu path resets it to 255 each
     * frame, and drawCardPanel sets it from the card's category.
     */
    private int drawColor = 255;
    private boolean showList = false;
    /**
     * slideAccum is the detail card's x during its slide, moving between -detailCardWidth and 0 by
     * slideDelta per frame. slideDistance is the thumbnails' vertical offset during the same
     * slide, moved by slideStepAmount on each thumbnail draw.
     */
    private int slideAccum = 0, slideDelta = 0, slideDistance, slideStepAmount;
    /**
     * Copied from BattleState.state and player.guarding by loadCard. render uses them to pick
     * labels and hint arrows in stages 13 and 14.
     */
    private boolean isMagic = false, isRange = false, isRanged = false;
    /**
     * Width of the coloured band left of the list rows: 5 after start, 2 inside the card panel.
     */
    private int borderWidth = 0;
    /**
     * Static panel flags. openPanel and closePanel set them, render and tickSlide step on them,
     * and drawCardPanel clears all four once a slide has run its course.
     */
    private static boolean sliding = false, panelOpen = true, panelClosing = false, panelShown = true;
    /**
     * drawStatusBar recomputes headerHeight each frame before the units are drawn next frame.
     * titleKey is the string index shown by the title boxes.
     */
    private int headerHeight = 0, titleKey;
    private int previewChange = 0;
    private boolean previewShown = false;
    /**
     * Counts 0 to 7 and wraps, one step per render. Tests for values below 4 turn things on for
     * half of each 8-frame cycle.
     */
    private int blinkTimer = 0;
    private int selectedSlot = 0;
    /**
     * Two card ids, or -1 for an empty slot. loadCard replaces this array with the player's own
     * slots array, so later changes to it show without another loadCard.
     */
    private int[] slotCards = new int[2];
    /**
     * reorderMode is switched by enableReorder and disableReorder and drives the slot blink in
     * stage 9. isFrozen and isReady copy player.hasStruck and player.hasSwung.
     */
    private boolean reorderMode = false, isFrozen = false, isReady = false;
    /**
     * Values for the stats screen, set by setList and zeroed by clearList.
     */
    private int timeSpent = 0, kills = 0, alarmCount = 0, bonus = 0, score = 0, pickupsFound = 0, pickupCount = 0;
    /**
     * A copy of the ids passed to setList. listOffset is the first of at most 9 rows shown.
     */
    private int[] listIds;
    private int listOffset = 0;
    /**
     * Wrapped help text from loadHelpPages. optionSelection is 0 or 1 and picks both the option
     * label and the help string.
     */
    private String[] helpPages;
    private int helpPageIndex = 0, optionSelection = 0;
    /**
     * fromRight copies player.attacked and hides the left softkey in stage 13. isOn copies
     * player.isPlayer and picks the status badge.
     */
    private boolean fromRight = true, isOn = false;
    /**
     * Start and current time of the card page timer. 0 in lastTime means the timer has not
     * started, and the next tickTimeout stamps it.
     */
    private long lastTime = 0, nowTime = 0;
    private boolean timeUp = false;
    /**
     * The selected card's description, wrapped into pages by loadCard. pageIndex is the page
     * drawCardDetail shows.
     */
    private String[] pages;
    private int pageIndex = 0;

    public BattleHud() {
        loadLayout();
        dialogWidth = 228;
        dialogHeight = 64;
        portraitWidth = GameCanvas.imageWidths[82];
        portraitHeight = GameCanvas.imageHeights[82];
        // Same formula openPanel uses. For example, cardHeight 60 gives 320 - 60 - 14 - 44 = 202.
        panelY = 320 - cardHeight - 14 - 44;
    }

    /**
     * Sets a preview change to the power number. render adds it to power and clamps the sum at 0
     * until clearPowerPreview is called.
     */
    public final void setPowerPreview(int change) {
        previewChange = change;
        previewShown = true;
    }

    /**
     * Ends the preview. render again shows the plain power value in the normal colour.
     */
    public final void clearPowerPreview() {
        previewShown = false;
    }

    /**
     * One row per unit plus row 0 for the player, so size 3 gives 4 rows of 16. A second call
     * drops all earlier rows, and rows that are never filled keep hp 0, so render skips them.
     */
    public final void allocUnitStats(int size) {
        unitStats = new int[size + 1][16];
    }

    /**
     * A two-second page timer for the card description. The first call after lastTime is zeroed
     * stamps the start. Once more than 2000 ms have passed, timeUp is set; drawCardDetail turns
     * the page, clears timeUp and zeroes lastTime so the next call starts a new period.
     */
    private void tickTimeout() {
        if (lastTime == 0) {
            lastTime = System.currentTimeMillis();
        }
        nowTime = System.currentTimeMillis();
        if (nowTime - lastTime > 2000L) {
            timeUp = true;
        }
    }

    /**
     * Draws one frame in order: units, then the player, power, the status bar, stage overlays and
     * finally the softkey bar. Later draws cover earlier ones.
     */
    public final void render(Painter g) {
        // Advances the blink cycle once per frame, before anything reads it.
        blinkTimer++;
        if (blinkTimer == 8) blinkTimer = 0;
        // Stored first because every helper called below draws through this field.
        canvas = g;
        canvas.setClip(0, 0, 240, 320);

        // Starts at row 1. The player's row 0 is drawn afterwards, so its box lies on top of any
        // unit box.
        for (int i = 1; i < unitStats.length; i++) {
            // A unit is drawn only if its hp is positive and its position lies on screen,
            // with its own width and height as margin.
            if (unitStats[i][0] > 0
                    && unitStats[i][7] > -unitStats[i][9]
                    && unitStats[i][7] < 240 + unitStats[i][9]
                    && unitStats[i][8] > -unitStats[i][10]
                    && unitStats[i][8] < 320 + unitStats[i][10]) {
                // Arguments map by column: hand size (6) goes to energy, delay (4) to strength and
                // turn order (5) to defense.
                drawUnitCard(unitStats[i][7], unitStats[i][8],
                        unitStats[i][9], unitStats[i][10],
                        unitStats[i][0], unitStats[i][11],
                        unitStats[i][6], unitStats[i][4],
                        unitStats[i][5], unitStats[i][13], i, unitStats[i][15]);
            }
        }

        // The player's box is drawn with no hp or on-screen test.
        drawUnitCard(unitStats[0][7], unitStats[0][8],
                unitStats[0][9], unitStats[0][10],
                unitStats[0][0], unitStats[0][11],
                unitStats[0][6], unitStats[0][4],
                unitStats[0][5], unitStats[0][13], 0, unitStats[0][15]);

        // The number shown is column 4, the player's delay. For example, with a value of 3 and a
        // preview change of -5 the sum is -2, which is shown as 0.
        int power = unitStats[0][4];
        int color = 8;
        // While a preview is shown, shows power plus previewChange, floored at 0, in the other text
        // colour.
        if (previewShown) {
            power += previewChange;
            if (power < 0) power = 0;
            color = 9;
        }

        // Sheet drawing: the clip is the size of one frame, and the whole image is drawn shifted
        // left by that frame's x, so only the wanted frame shows. The same method is used for
        // every sprite sheet here.
        canvas.setClip(190, 7, GameConstants.POWER_W[0], 15);
        canvas.drawImage(GameCanvas.images[83], 190 - GameConstants.POWER_X[0], 7);
        GameCanvas.textRenderer.drawText(canvas, color, "" + power, 190 + GameConstants.POWER_W[0] + 4, 22, 67);

        drawStatusBar();

        String msg;

        if (hasPending
                && stage == 11) {
            if (panelOpen) {
                drawCardPanel();
            } else {
                GameCanvas.textRenderer.setLetterSpacing(2);
                // The box is sized from the wrapped text plus 2. Its bottom edge sits at y 280,
                // centred near x 119.
                int textHeight = GameCanvas.textRenderer.getTextHeight(5, GameCanvas.strings[473], 216) + 2;
                int textWidth = GameCanvas.textRenderer.getWrappedWidth(5, GameCanvas.strings[473], 216) + 2;
                canvas.setClip(0, 0, 240, 320);
                canvas.setColor(0);
                canvas.fillRect(115 - textWidth / 2, 280 - textHeight - 8, textWidth + 8, textHeight + 8);
                canvas.setColor(16777215);
                canvas.drawRect(115 - textWidth / 2, 280 - textHeight - 8, textWidth + 8 - 1, textHeight + 8 - 1);
                GameCanvas.textRenderer.drawTextAligned(canvas, 5, GameCanvas.strings[473], 120, 280 - (textHeight + 8) / 2, textWidth, 40);
                GameCanvas.textRenderer.resetLetterSpacing();
            }
        }

        // Stage 14 slides the pad, then shows string 472 in a box centred at x 120, half the
        // player's height below the screen's middle.
        if (stage == 14) {
            tickSlide();
            int boxCenterY = 160 + unitStats[0][10] / 2;
            GameCanvas.textRenderer.setLetterSpacing(2);
            canvas.setClip(0, 0, 240, 320);
            msg = GameCanvas.strings[472];
            int textHeight = GameCanvas.textRenderer.getTextHeight(5, msg, 216);
            int msgWidth = GameCanvas.textRenderer.getWrappedWidth(5, msg, 216);
            canvas.setColor(0);
            canvas.fillRect(120 - msgWidth / 2 - 4, boxCenterY - textHeight / 2 - 4, msgWidth + 8, textHeight + 8);
            canvas.setColor(16777215);
            canvas.drawRect(120 - msgWidth / 2 - 4, boxCenterY - textHeight / 2 - 4, msgWidth + 8 - 1, textHeight + 8 - 1);
            GameCanvas.textRenderer.drawTextAligned(canvas, 5, msg, 120, boxCenterY, msgWidth, 160);
            GameCanvas.textRenderer.resetLetterSpacing();
        }

        if (stage == 25) drawTitleBox();

        // Stages 8, 24, 9 and 10 share the card panel. With the panel closed, stages 8 and 10 draw
        // a box starting at x 116 and stages 24 and 9 draw the centred title box.
        if (stage == 8
                || stage == 24
                || stage == 9
                || stage == 10) {
            if (panelOpen) {
                drawCardPanel();
            } else if (stage != 24
                    && stage != 9) {
                GameCanvas.textRenderer.setLetterSpacing(2);
                int textHeight = GameCanvas.textRenderer.getTextHeight(5, GameCanvas.strings[titleKey], 108);
                int textWidth = GameCanvas.textRenderer.getWrappedWidth(5, GameCanvas.strings[titleKey], 108);
                canvas.setClip(0, 0, 240, 320);
                canvas.setColor(0);
                canvas.fillRect(116, 160 - textHeight / 2 - 4, textWidth + 8, textHeight + 8);
                canvas.setColor(16777215);
                canvas.drawRect(116, 160 - textHeight / 2 - 4, textWidth + 8 - 1, textHeight + 8 - 1);
                GameCanvas.textRenderer.drawTextAligned(canvas, 5, GameCanvas.strings[titleKey], 120 + textWidth / 2, 160 - textHeight / 2, textWidth, 144);
                GameCanvas.textRenderer.resetLetterSpacing();
            } else {
                drawTitleBox();
            }
            // Over the panel, stages 8 and 10 show the detail card with page turning while
            // inPanel. This needs cardRefs and a valid cursor from loadCard.
            if (inPanel
                    && (stage == 8
                    || stage == 10)) {
                tickTimeout();
                drawCardDetail(cardRefs[cursor].intValue(), 0, 320 - detailCardHeight - cardHeight - 15);
            }
        }

        // Stage 22 draws the pad with the same open and close steps as tickSlide, but pins it on
        // stage 22. The opening test reduces to slideOffset < cardHeight - 42, and the closing
        // test to slideOffset >= 0.
        if (stage == 22) {
            if (panelOpen && unitStats[0][2] > 0) drawCardPanel();
            // With no actions left the pad is pinned at y 256 and does not slide.
            if (panelShown && stage == 22 && unitStats[0][2] == 0) panelY = 256;
            else if (panelShown
                    && panelY + cardHeight - 30 - 12 > panelY + slideOffset) slideOffset += slideStep;
            else panelShown = false;
            if (panelClosing && stage == 22 && unitStats[0][2] == 0) panelY = 256;
            else if (panelClosing && panelY <= panelY + slideOffset) slideOffset -= slideStep;
            else panelClosing = false;
            // Draws the four idle pad arrows from sheet frames 4 and 5 (sides) and 6 and 7 (top
            // and bottom).
            canvas.setClip(240 - (GameConstants.PAD_W[0] + 2 + GameConstants.ARROW_W[4] + 1 + GameConstants.ARROW_W[5]), panelY + slideOffset + 6 + 1 + 9, GameConstants.ARROW_W[4], 12);
            canvas.drawImage(GameCanvas.images[84], 240 - (GameConstants.PAD_W[0] + 2 + GameConstants.ARROW_W[4] + 1 + GameConstants.ARROW_W[5]) - GameConstants.ARROW_X[4], panelY + slideOffset + 6 + 1 + 9);
            canvas.setClip(238 - GameConstants.ARROW_W[5] + 1, panelY + slideOffset + 6 + 1 + 9, GameConstants.ARROW_W[5], 12);
            canvas.drawImage(GameCanvas.images[84], 238 - GameConstants.ARROW_W[5] + 1 - GameConstants.ARROW_X[5], panelY + slideOffset + 6 + 1 + 9);
            canvas.setClip(240 - GameConstants.PAD_W[0] - 2 - GameConstants.ARROW_W[5] + (GameConstants.PAD_W[0] / 2 - GameConstants.ARROW_W[6] / 2), panelY + slideOffset, GameConstants.ARROW_W[6], 6);
            canvas.drawImage(GameCanvas.images[84], 240 - GameConstants.PAD_W[0] - 2 - GameConstants.ARROW_W[5] - GameConstants.ARROW_X[6] + (GameConstants.PAD_W[0] / 2 - GameConstants.ARROW_W[6] / 2), panelY + slideOffset);
            canvas.setClip(240 - GameConstants.PAD_W[0] - 2 - GameConstants.ARROW_W[5] + (GameConstants.PAD_W[0] / 2 - GameConstants.ARROW_W[7] / 2), panelY + slideOffset + 30 + 2 + 6, GameConstants.ARROW_W[7], 6);
            canvas.drawImage(GameCanvas.images[84], 240 - GameConstants.PAD_W[0] - 2 - GameConstants.ARROW_W[5] - GameConstants.ARROW_X[7] + (GameConstants.PAD_W[0] / 2 - GameConstants.ARROW_W[7] / 2), panelY + slideOffset + 30 + 2 + 6);
            // Pressed arrow frames 0 to 3 are drawn for inputMask bits 2 (left), 8 (right), 1
            // (top) and 4 (bottom).
            if ((GameCanvas.inputMask & 2) != 0) {
                canvas.setClip(240 - (GameConstants.PAD_W[0] + 2 + GameConstants.ARROW_W[0] + 1 + GameConstants.ARROW_W[1]), panelY + slideOffset + 6 + 1 + 9, GameConstants.ARROW_W[0], 12);
                canvas.drawImage(GameCanvas.images[84], 240 - (GameConstants.PAD_W[0] + 2 + GameConstants.ARROW_W[0] + 1 + GameConstants.ARROW_W[1]) - GameConstants.ARROW_X[0], panelY + slideOffset + 6 + 1 + 9);
            }
            if ((GameCanvas.inputMask & 8) != 0) {
                canvas.setClip(238 - GameConstants.ARROW_W[1] + 1, panelY + slideOffset + 6 + 1 + 9, GameConstants.ARROW_W[1], 12);
                canvas.drawImage(GameCanvas.images[84], 238 - GameConstants.ARROW_W[1] + 1 - GameConstants.ARROW_X[1], panelY + slideOffset + 6 + 1 + 9);
            }
            if ((GameCanvas.inputMask & 1) != 0) {
                canvas.setClip(240 - GameConstants.PAD_W[0] - 2 - GameConstants.ARROW_W[1] + (GameConstants.PAD_W[0] / 2 - GameConstants.ARROW_W[2] / 2), panelY + slideOffset, GameConstants.ARROW_W[2], 6);
                canvas.drawImage(GameCanvas.images[84], 240 - GameConstants.PAD_W[0] - 2 - GameConstants.ARROW_W[1] - GameConstants.ARROW_X[2] + (GameConstants.PAD_W[0] / 2 - GameConstants.ARROW_W[2] / 2), panelY + slideOffset);
            }
            if ((GameCanvas.inputMask & 4) != 0) {
                canvas.setClip(240 - GameConstants.PAD_W[0] - 2 - GameConstants.ARROW_W[1] + (GameConstants.PAD_W[0] / 2 - GameConstants.ARROW_W[3] / 2), panelY + slideOffset + 30 + 2 + 6, GameConstants.ARROW_W[3], 6);
                canvas.drawImage(GameCanvas.images[84], 240 - GameConstants.PAD_W[0] - 2 - GameConstants.ARROW_W[1] - GameConstants.ARROW_X[3] + (GameConstants.PAD_W[0] / 2 - GameConstants.ARROW_W[3] / 2), panelY + slideOffset + 30 + 2 + 6);
            }
            // The pad centre (image 85) and the hint icon (image 89) go on top of the arrows.
            canvas.setClip(240 - GameConstants.PAD_W[0] - 2 - GameConstants.ARROW_W[1], panelY + slideOffset + 6 + 1, GameConstants.PAD_W[0], 30);
            canvas.drawImage(GameCanvas.images[85], 240 - GameConstants.PAD_W[0] - 2 - GameConstants.ARROW_W[1], panelY + slideOffset + 6 + 1);
            canvas.setClip(238 - GameConstants.ARROW_W[5] - GameConstants.HINT_W[1], panelY + slideOffset + 6 + 1, GameConstants.HINT_W[1], 14);
            canvas.drawImage(GameCanvas.images[89], 238 - GameConstants.ARROW_W[5] - GameConstants.HINT_W[1] - GameConstants.HINT_W[0], panelY + slideOffset + 6 + 1);
            // String 490 blinks above the pad while the panel is closed and the pad is not above
            // panelY.
            if (!panelOpen
                    && panelY <= panelY + slideOffset
                    && blinkTimer < 4) {
                GameCanvas.textRenderer.drawTextAligned(canvas, 7, GameCanvas.strings[490], 228, panelY + slideOffset - 6, 240, 69);
            }
        } else {
            // Stage 13 slides the pad and, while panelOpen, draws the hand panel.
            if (stage == 13) {
                tickSlide();
                if (panelOpen) drawCardPanel();
            }

            // A fixed two-string message in the middle band.
            if (stage == 4) {
                drawMessage(GameCanvas.strings[495] + " " + GameCanvas.strings[528]);
            }

            if (active) {
                if (stage != 16) {
                    // Closing the panel before the slide keeps drawCardPanel from running this
                    // frame.
                    if (subStage == 25) panelOpen = false;
                    tickSlide();
                    if (panelOpen && unitStats[0][2] > 0) drawCardPanel();
                } else {
                    // Stage 16 shows string 527 in a box centred at y 260 in place of the hand.
                    GameCanvas.textRenderer.setLetterSpacing(2);
                    int textHeight = GameCanvas.textRenderer.getTextHeight(5, GameCanvas.strings[527], 216);
                    int textWidth = GameCanvas.textRenderer.getWrappedWidth(5, GameCanvas.strings[527], 216);
                    canvas.setClip(0, 0, 240, 320);
                    canvas.setColor(0);
                    canvas.fillRect(120 - textWidth / 2 - 4, 260 - textHeight / 2 - 4, textWidth + 8, textHeight + 8);
                    canvas.setColor(16777215);
                    canvas.drawRect(120 - textWidth / 2 - 4, 260 - textHeight / 2 - 4, textWidth + 8 - 1, textHeight + 8 - 1);
                    GameCanvas.textRenderer.setLetterSpacing(2);
                    GameCanvas.textRenderer.drawTextAligned(canvas, 5, GameCanvas.strings[527], 120, 260, textWidth, 160);
                    GameCanvas.textRenderer.resetLetterSpacing();
                }

                // Menu slide-in. With start's values scrollX begins at -144 and moves 14 per
                // frame; after 12 frames it passes 12 and is pinned there, which also ends the
                // animation.
                if (scrollX < 12) scrollX += scrollStep;
                if (scrollX >= 12) {
                    scrollX = 12;
                    animating = false;
                }

                // Reset every frame because drawCardPanel moves the list and recolours it for the
                // action list.
                scrollY = 40;
                drawColor = 255;

                // In submenu mode the main list is drawn without its pointer and the sub list
                // starts one row below the chosen item.
                if (showList) {
                    GameCanvas.textRenderer.setLetterSpacing(2);
                    drawChoiceList(selectedIndex, menuIds, menuLabels, altMode);
                    if (altMode) drawAltChoiceList(altSelectedIndex, altMenuIds, selectedIndex + 1);
                    GameCanvas.textRenderer.resetLetterSpacing();
                }
            } else if (inPanel
                    && stage == 7) {
                tickSlide();
                tickTimeout();
                drawCardPanel();
            }

            // Stage 1 draws the dialog over the scene. Stage 27 first blacks out the screen and
            // centres string 535 behind it.
            if (stage == 1 && !dialogEmpty) drawDialog();
            if (stage == 27 && !dialogEmpty) {
                canvas.setClip(0, 0, 240, 320);
                canvas.setColor(0);
                canvas.fillRect(0, 0, 240, 320);
                GameCanvas.textRenderer.setLetterSpacing(1);
                GameCanvas.textRenderer.drawText(canvas, 7, GameCanvas.strings[535], 120, 160, 41);
                GameCanvas.textRenderer.resetLetterSpacing();
                drawDialog();
            }
            if (stage == 18) drawStatsScreen();
            if (stage == 17) drawHelpScreen();

            // Stage 29 fills the screen and shows string 566 and GameCanvas.demoUrl as two lines
            // split by "|".
            if (stage == 29) {
                canvas.setClip(0, 0, 240, 320);
                canvas.setColor(0);
                canvas.fillRect(0, 0, 240, 320);
                GameCanvas.textRenderer.setLetterSpacing(1);
                GameCanvas.textRenderer.drawTextAligned(canvas, 5, GameCanvas.strings[566].toUpperCase() + "|" + GameCanvas.demoUrl.toUpperCase(), 120, 160, 228, 40);
                GameCanvas.textRenderer.resetLetterSpacing();
            }
        }

        // Softkey bar, drawn only when GameCanvas.nextState is 18. The first switch draws the
        // backgrounds, the second the labels, the third the centre hint arrows.
        if (GameCanvas.nextState == 18) {
            // Chosen so the right key image plus its 72-pixel black strip end at the screen's
            // right edge.
            int rightKeyX = 240 - (GameConstants.SOFTKEY_W[0] + 72);
            switch (stage) {
                default:
                    break;
                case 1:
                case 2:
                case 4:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 20:
                case 22:
                case 23:
                case 24:
                case 25:
                case 27:
                case 29:
                    // The left softkey background is hidden only in stage 15, and only when the
                    // player has no actions or no hand and lastChoice is not 3.
                    if ((unitStats[0][2] > 0
                            && unitStats[0][6] > 0)
                            || lastChoice == 3
                            || stage != 15) {
                        // In stage 13 with fromRight set, the left background is left out,
                        // matching its missing label below.
                        if (stage != 13 || !fromRight) {
                            canvas.setClip(0, 320 - 20, 72, 20);
                            canvas.setColor(0);
                            canvas.fillRect(0, 320 - 20, 72, 20);
                            canvas.setClip(72, 320 - 20, GameConstants.SOFTKEY_W[1], 20);
                            canvas.drawImage(GameCanvas.images[41], 72 - GameConstants.SOFTKEY_X[1], 320 - 20);
                            canvas.setClip(0 + 4, 320 - 20, GameConstants.SOFTKEY_W[3], 20);
                            canvas.drawImage(GameCanvas.images[41], 0 - GameConstants.SOFTKEY_X[3] + 4, 320 - 20);
                        }
                    }
                    // The right key background is left out in stages 22 and 17, and in stage 29
                    // unless GameCanvas.demoFlag is 2.
                    if (stage != 22
                            && stage != 17
                            && (stage != 29 || GameCanvas.demoFlag == 2)) {
                        canvas.setClip(rightKeyX, 320 - 20, GameConstants.SOFTKEY_W[0], 20);
                        canvas.drawImage(GameCanvas.images[41], rightKeyX - GameConstants.SOFTKEY_X[0], 320 - 20);
                        canvas.setClip(rightKeyX + GameConstants.SOFTKEY_W[0], 320 - 20, 72, 20);
                        canvas.setColor(0);
                        canvas.fillRect(rightKeyX + GameConstants.SOFTKEY_W[0], 320 - 20, 72, 20);
                        canvas.setClip(rightKeyX + GameConstants.SOFTKEY_W[0] + 72 - (GameConstants.SOFTKEY_W[6] + 4), 320 - 20, GameConstants.SOFTKEY_W[6], 20);
                        canvas.drawImage(GameCanvas.images[41], rightKeyX - GameConstants.SOFTKEY_X[6] + GameConstants.SOFTKEY_W[0] + 72 - (GameConstants.SOFTKEY_W[6] + 4), 320 - 20);
                    }
                    break;
            }

            // Resets the clip so labels are not cut by the last image's clip.
            canvas.setClip(0, 0, 240, 320);
            GameCanvas.textRenderer.setLetterSpacing(1);
            switch (stage) {
                default:
                    break;
                case 1:
                case 27:
                    // Dialog items hold 4 entries per line. The right label changes while more
                    // lines follow the current one.
                    if (dialogOffset + 4 < dialogItems.size()
                            && dialogItems.size() != 3) {
                        GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[15], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                        GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[16], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    } else {
                        GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[15], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                        GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[14], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    }
                    break;
                case 2:
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[15], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[8], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    break;
                case 4:
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[20], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[10], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    break;
                case 7:
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[10], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[13], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    break;
                case 8:
                case 11:
                case 12:
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[9], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[5], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    break;
                case 9:
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[9], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[5], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    break;
                case 10:
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[9], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[5], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    break;
                // isMagic wins over isRange. The left label shows only when fromRight is false,
                // matching the background test above.
                case 13:
                    if (isMagic) {
                        if (!fromRight) GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[9], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                        GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[18], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                        break;
                    }
                    if (isRange) {
                        if (!fromRight) GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[9], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                        GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[17], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                        break;
                    }
                    if (!fromRight) GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[9], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[18], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    break;
                case 14:
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[19], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[17], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    break;
                // The left label follows the same rule as its background: string 6 after the
                // submenu choice, otherwise string 12 only while both actions and hand are
                // non-zero.
                case 15:
                    if (lastChoice == 3) GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[6], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    else if (unitStats[0][2] != 0
                            && unitStats[0][6] != 0) {
                        GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[12], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    }
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[13], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    break;
                case 16:
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[6], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[13], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    break;
                case 17:
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[6], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    break;
                case 18:
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[10], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[16], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    break;
                // stepIndex wraps difficulty from 3 back to 1, so "-" on 3 and "+" otherwise shows
                // which way the next press moves it.
                case 20:
                case 23:
                    String sign = "";
                    if (GameCanvas.difficulty == 3) sign = "-";
                    else sign = "+";
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[22] + sign, 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[8], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    break;
                case 22:
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[6], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    break;
                case 24:
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[9], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[5], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    break;
                case 25:
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[6], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[5], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    break;
                case 29:
                    if (GameCanvas.demoFlag == 2) GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[21], 240 - GameConstants.SOFTKEY_W[6] - 8, 320 - 10, 37);
                    GameCanvas.textRenderer.drawText(canvas, 2, GameCanvas.strings[10], 0 + GameConstants.SOFTKEY_W[3] + 8, 320 - 10, 35);
                    break;
            }
            GameCanvas.textRenderer.resetLetterSpacing();

            // Image 86 holds four hint frames side by side. Drawing it at 120 - arrowW/2 -
            // k*arrowW puts frame k in the centred clip: magic uses frame 1, range frame 3, the
            // default frame 0 and stage 14 frame 2.
            int arrowW = GameCanvas.imageWidths[86] / 4;
            int arrowH = GameCanvas.imageHeights[86];
            switch (stage) {
                default:
                    break;
                case 13:
                    if (isMagic) {
                        canvas.setClip(120 - arrowW / 2, 320 - arrowH - (arrowH / 2 - 7), arrowW, arrowH);
                        canvas.drawImage(GameCanvas.images[86], 120 - arrowW - arrowW / 2, 320 - arrowH - (arrowH / 2 - 7));
                        canvas.setClip(120 + arrowW / 2 - 2 * (GameConstants.HINT_W[0] / 3), 320 - arrowH - 8, GameConstants.HINT_W[0], 14);
                        canvas.drawImage(GameCanvas.images[89], 120 + arrowW / 2 - 2 * (GameConstants.HINT_W[0] / 3), 320 - arrowH - 8);
                        break;
                    }
                    if (isRange) {
                        // In range mode the hint shows only while isReady is false.
                        if (!isReady) {
                            canvas.setClip(120 - arrowW / 2, 320 - arrowH - (arrowH / 2 - 7), arrowW, arrowH);
                            canvas.drawImage(GameCanvas.images[86], 120 - arrowW / 2 - arrowW * 3, 320 - arrowH - (arrowH / 2 - 7));
                            canvas.setClip(120 + arrowW / 2 - 2 * (GameConstants.HINT_W[0] / 3), 320 - arrowH - 8, GameConstants.HINT_W[0], 14);
                            canvas.drawImage(GameCanvas.images[89], 120 + arrowW / 2 - 2 * (GameConstants.HINT_W[0] / 3), 320 - arrowH - 8);
                        }
                        break;
                    }
                    // The default stage 13 hint shows only when player.findSlot(11) returns -1.
                    if (GameEngine.player.findSlot(11) == -1) {
                        canvas.setClip(120 - arrowW / 2, 320 - arrowH - (arrowH / 2 - 7), arrowW, arrowH);
                        canvas.drawImage(GameCanvas.images[86], 120 - arrowW / 2, 320 - arrowH - (arrowH / 2 - 7));
                        canvas.setClip(120 + arrowW / 2 - 2 * (GameConstants.HINT_W[0] / 3), 320 - arrowH - 8, GameConstants.HINT_W[0], 14);
                        canvas.drawImage(GameCanvas.images[89], 120 + arrowW / 2 - 2 * (GameConstants.HINT_W[0] / 3), 320 - arrowH - 8);
                    }
                    break;
                case 14:
                    // Stage 14's hint needs isFrozen false and isRanged true.
                    if (!isFrozen
                            && isRanged) {
                        canvas.setClip(120 - arrowW / 2, 320 - arrowH - (arrowH / 2 - 7), arrowW, arrowH);
                        canvas.drawImage(GameCanvas.images[86], 120 - arrowW / 2 - arrowW * 2, 320 - arrowH - (arrowH / 2 - 7));
                        canvas.setClip(120 + arrowW / 2 - 2 * (GameConstants.HINT_W[0] / 3), 320 - arrowH - 8, GameConstants.HINT_W[0], 14);
                        canvas.drawImage(GameCanvas.images[89], 120 + arrowW / 2 - 2 * (GameConstants.HINT_W[0] / 3), 320 - arrowH - 8);
                    }
                    break;
            }
        }
    }

    /**
     * Moves the side pad panel one step a frame: it opens while panelShown and closes while
     * panelClosing. In stage 15 with no actions left it is pinned at 256.
     */
    private void tickSlide() {
        // The opening test reduces to slideOffset < cardHeight - 42, so the offset grows by
        // slideStep until it reaches that bound. For example, with cardHeight 60 and step 5 it
        // stops at 20.
        if (panelShown
                && stage == 15
                && unitStats[0][2] == 0) panelY = 256;
        else if (panelShown
                && panelY + cardHeight - 30 - 12 > panelY + slideOffset) {
            slideOffset += slideStep;
        } else panelShown = false;
        // Closing runs while slideOffset is 0 or more, so it ends one step below 0. For example,
        // 20 with step 5 ends at -5.
        if (panelClosing
                && stage == 15
                && unitStats[0][2] == 0) panelY = 256;
        else if (panelClosing
                && panelY <= panelY + slideOffset) {
            slideOffset -= slideStep;
        } else {
            panelClosing = false;
        }
        // Draws the pad sheet's second part with width PAD_W[1], then the hint icon beside it, at
        // the current offset.
        canvas.setClip(240 - GameConstants.PAD_W[0] - 2 - GameConstants.ARROW_W[1], panelY + slideOffset + 6 + 1, GameConstants.PAD_W[1], 30);
        canvas.drawImage(GameCanvas.images[85], 240 - GameConstants.PAD_W[0] - 2 - GameConstants.ARROW_W[1] - GameConstants.PAD_W[0], panelY + slideOffset + 6 + 1);
        canvas.setClip(240 - GameConstants.PAD_W[0] - 2 - GameConstants.ARROW_W[1] - GameConstants.HINT_W[1] + GameConstants.PAD_W[1], panelY + slideOffset + 6 + 1, GameConstants.HINT_W[1], 14);
        canvas.drawImage(GameCanvas.images[89], 240 - GameConstants.PAD_W[0] - 2 - GameConstants.ARROW_W[1] - GameConstants.HINT_W[1] - GameConstants.HINT_W[0] + GameConstants.PAD_W[1], panelY + slideOffset + 6 + 1);
    }

    /**
     * Returns value*max/base through a whole percent, so the result is truncated twice. For
     * example, 250, 500, 48 gives 50%, then 5000, then 24. Value 1 over base 500 gives 0%, so 0. A
     * zero value returns 0 before dividing; any other value needs a non-zero base, or the division
     * throws ArithmeticException.
     */
    private static int scaleValue(int value, int base, int max) {
        int scaled = 0;
        if (value != 0) {
            scaled = value * 100 / base;
            scaled *= 100;
            scaled = scaled * max / 10000;
        } else {
            scaled = 0;
        }
        return scaled;
    }

    /**
     * Copies the player into row 0, copies its flags and hand, and rebuilds the description pages
     * when the selected card changes. Requires allocUnitStats to have run.
     */
    public final void loadCard(BattleState player) {
        unitStats[0][14] = 0;
        unitStats[0][0] = player.hp;
        unitStats[0][1] = player.deck.getDrawPileSize();
        unitStats[0][2] = player.actionsLeft;
        unitStats[0][3] = player.actionsPerTurn;
        unitStats[0][4] = player.delay;
        unitStats[0][5] = player.turnOrder;
        unitStats[0][6] = player.deck.getHandSize();
        // Screen position is the world position less the camera scroll in GameEngine.
        unitStats[0][7] = player.posX - GameEngine.scrollX;
        unitStats[0][8] = player.posY - GameEngine.scrollY;
        // Width and height come from the player's current animation, so they change as it
        // animates.
        unitStats[0][9] = BattleState.snakeSheet.getAnimWidth(player.body.getAnimation());
        unitStats[0][10] = BattleState.snakeSheet.getAnimHeight(player.body.getAnimation());
        unitStats[0][11] = player.maxHp;
        unitStats[0][13] = player.dir;
        unitStats[0][15] = -1;

        // isMagic is true for states 3 and 7 and isRange for states 2 and 14.
        isMagic = BattleState.state == 3 || BattleState.state == 7;
        isRange = BattleState.state == 2 || BattleState.state == 14;
        isFrozen = player.hasStruck;
        isRanged = player.guarding;
        isReady = player.hasSwung;
        fromRight = player.attacked;
        selectedSlot = player.slotCursor;
        slotCards = player.slots;
        isOn = player.isPlayer;

        // Only a non-empty hand replaces cardRefs.
        if (player.deck.getHandSize() > 0) {
            cardRefs = new Integer[player.deck.getHandSize()];
            player.deck.copyHand(cardRefs);
        }

        // lastCardId keeps the wrap work from repeating every frame. pageIndex and the page
        // timer restart for a new card.
        if (player.deck.getCursor() != -1
                && player.deck.getSelected() != -1
                && lastCardId != player.deck.getSelected()) {
            cursor = player.deck.getCursor();
            pageIndex = 0;
            lastTime = 0;
            GameCanvas.textRenderer.setLetterSpacing(1);
            // Reads from cardRefs at the deck cursor, so cursor must index into the array copied
            // just above.
            String description = GameCanvas.strings[DefinitionTable.definitions[cardRefs[cursor].intValue()]
                    .getDescriptionKey()];
            if (DefinitionTable.definitions[cardRefs[cursor].intValue()]
                    .getEffectType() == 2) {
                // Type 2 cards put a percent line in front of the description, and type 1 cards of
                // category 0 put damage and chance lines in front. "|" separates the lines.
                description = GameCanvas.strings[500] + ":"
                        + DefinitionTable.definitions[cardRefs[cursor].intValue()]
                        .getPercent() + "%|"
                        + description;
            }
            if (DefinitionTable.definitions[cardRefs[cursor].intValue()]
                    .getEffectType() == 1
                    && DefinitionTable.definitions[cardRefs[cursor].intValue()]
                    .getCategory() == 0) {
                // For example, value 12, stack count 3 and chance 40 give the lines "<string
                // 498>:12 x 3" and "<string 499>:40%" ahead of the text. A stack count of 1 drops
                // the " x " part.
                description = GameCanvas.strings[498] + ":"
                        + DefinitionTable.definitions[cardRefs[cursor].intValue()]
                        .getValue()
                        + (DefinitionTable.definitions[cardRefs[cursor].intValue()]
                        .getStackCount() > 1
                        ? " x " + DefinitionTable.definitions[cardRefs[cursor].intValue()]
                        .getStackCount() : "")
                        + "|"
                        + GameCanvas.strings[499] + ":"
                        + DefinitionTable.definitions[cardRefs[cursor].intValue()]
                        .getChance() + "%|"
                        + description;
            }
            // Upper-cased and wrapped to detailCardWidth - 12, the same width drawCardDetail
            // passes, so each page fits the card's text area.
            pages = GameCanvas.textRenderer.wrapText(4, description.toUpperCase(), detailCardWidth - 10 - 2, 5);
            GameCanvas.textRenderer.resetLetterSpacing();
        }
        // Stored on every call, so the next frame with the same selection skips the wrap. cursor
        // is refreshed even when nothing changed.
        lastCardId = player.deck.getSelected();
        cursor = player.deck.getCursor();
    }

    /**
     * Unit i fills row i + 1. Kinds 6, 7 and 9 are skipped and keep whatever their row held
     * before. units.length must not exceed the size given to allocUnitStats.
     */
    public final void loadUnits(Assets[] units) {
        for (int i = 0; i < units.length; i++) {
            if (units[i].kind != 6
                    && units[i].kind != 7
                    && units[i].kind != 9) {
                unitStats[i + 1][14] = 0;
                // Columns 12 and 11 both receive maxHitPoints; drawUnitCard reads column 11.
                unitStats[i + 1][12] = units[i].maxHitPoints;
                unitStats[i + 1][0] = units[i].hitPoints;
                unitStats[i + 1][1] = units[i].deck.getDrawPileSize();
                unitStats[i + 1][2] = units[i].actionPoints;
                unitStats[i + 1][3] = units[i].maxActionPoints;
                unitStats[i + 1][4] = units[i].delay;
                unitStats[i + 1][5] = units[i].turnOrder;
                unitStats[i + 1][6] = units[i].deck.getHandSize();
                // Kind 5 positions are moved left by half the animation width. drawUnitCard also
                // places the boxes of kind 5 further right and lower.
                if (units[i].kind == 5) {
                    unitStats[i + 1][7] = units[i].posX - GameEngine.scrollX
                            - units[i].sprites.getAnimWidth(units[i].animator.getAnimation()) / 2;
                } else {
                    unitStats[i + 1][7] = units[i].posX - GameEngine.scrollX;
                }
                unitStats[i + 1][8] = units[i].posY - GameEngine.scrollY;
                unitStats[i + 1][9] = units[i].sprites.getAnimWidth(units[i].animator.getAnimation());
                unitStats[i + 1][10] = units[i].sprites.getAnimHeight(units[i].animator.getAnimation());
                unitStats[i + 1][11] = units[i].maxHitPoints;
                unitStats[i + 1][13] = units[i].facing;
                unitStats[i + 1][15] = units[i].kind;
            }
        }
    }

    /**
     * Draws the top status bar: the on or off badge, a 48x13 gauge scaled from hp over 500,
     * the two slot icons and actions left/max.
     */
    private void drawStatusBar() {
        // The badge size comes from image 43 and is used for both badge images.
        int badgeWidth = GameCanvas.imageWidths[43];
        int badgeHeight = GameCanvas.imageHeights[43];
        int smallH = GameCanvas.textRenderer.getLineHeight(7);
        int normalH = GameCanvas.textRenderer.getLineHeight(0);
        // headerHeight is the height of this bar. drawUnitCard hides stat boxes whose top would
        // fall inside it.
        headerHeight = smallH + 19;
        int x = 4 + badgeWidth / 8;
        int y = 5 + normalH / 2;
        canvas.setClip(x, y, badgeWidth, badgeHeight);
        if (isOn) {
            canvas.drawImage(GameCanvas.images[44], x, y);
            GameCanvas.textRenderer.drawText(canvas, 7, GameCanvas.strings[467], x, 5, 19);
        } else {
            canvas.drawImage(GameCanvas.images[43], x, y);
            GameCanvas.textRenderer.drawText(canvas, 7, GameCanvas.strings[466], x, 5, 19);
        }
        // The gauge starts after the width of string 466 whichever badge text is shown, so it does
        // not move when isOn changes.
        int gaugeX = x + GameCanvas.textRenderer.getTextWidth(7, GameCanvas.strings[466]);
        int gaugeY = 5;
        int gaugeWidth = 48;
        int gaugeHeight = 13;
        // hp over 500 scaled to 48 pixels. For example, hp 250 gives 24. Values over 500 are cut
        // at the gauge edge by the clip.
        int gaugeFill = scaleValue(unitStats[0][0], 500, gaugeWidth);
        canvas.setClip(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
        canvas.setColor(0);
        canvas.fillRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
        canvas.setColor(13421772);
        canvas.fillRect(gaugeX, gaugeY, gaugeFill - 1, gaugeHeight - 1);
        canvas.setColor(0);
        canvas.drawRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
        canvas.setColor(16777215);
        canvas.drawRect(gaugeX + 1, gaugeY + 1, gaugeWidth - 3, gaugeHeight - 3);
        canvas.setColor(0);
        canvas.drawRect(gaugeX + 2, gaugeY + 2, gaugeWidth - 5, gaugeHeight - 5);
        // In stage 9 reorder mode the target slot's icon is hidden so the blinking candidate below
        // can take its place.
        for (int i = 0; i < 2; i++) {
            if (slotCards[i] != -1
                    && (stage != 9
                    || !reorderMode
                    || i != selectedSlot)) {
                // The frame index is the card's category. Each icon is centred in a cell SLOT_W[1]
                // wide, and cell i starts i cells right of gaugeX.
                canvas.setClip(gaugeX + (GameConstants.SLOT_W[1] / 2
                                - GameConstants.SLOT_W[0 + DefinitionTable.definitions[slotCards[i]].getCategory()] / 2)
                                + i * GameConstants.SLOT_W[1],
                        19 - (6 - smallH / 2),
                        GameConstants.SLOT_W[0 + DefinitionTable.definitions[slotCards[i]].getCategory()],
                        12);
                canvas.drawImage(GameCanvas.images[90], gaugeX + (GameConstants.SLOT_W[1] / 2
                                - GameConstants.SLOT_W[0 + DefinitionTable.definitions[slotCards[i]].getCategory()] / 2)
                                + i * GameConstants.SLOT_W[1]
                                - GameConstants.SLOT_X[0 + DefinitionTable.definitions[slotCards[i]].getCategory()],
                        19 - (6 - smallH / 2));
            }
        }
        // the card being placed blinks in its target slot
        if (stage == 9
                && reorderMode
                && blinkTimer < 4) {
            canvas.setClip(gaugeX + (GameConstants.SLOT_W[1] / 2
                            - GameConstants.SLOT_W[0 + DefinitionTable.definitions[cardRefs[cursor].intValue()].getCategory()] / 2)
                            + selectedSlot * GameConstants.SLOT_W[1],
                    19 - (6 - smallH / 2),
                    GameConstants.SLOT_W[0 + DefinitionTable.definitions[cardRefs[cursor].intValue()].getCategory()],
                    12);
            canvas.drawImage(GameCanvas.images[90], gaugeX + (GameConstants.SLOT_W[1] / 2
                            - GameConstants.SLOT_W[0 + DefinitionTable.definitions[cardRefs[cursor].intValue()].getCategory()] / 2)
                            + selectedSlot * GameConstants.SLOT_W[1]
                            - GameConstants.SLOT_X[0 + DefinitionTable.definitions[cardRefs[cursor].intValue()].getCategory()],
                    19 - (6 - smallH / 2));
        }
        // Actions left over max, drawn right-aligned at the gauge's right edge.
        canvas.setClip(gaugeX, smallH + 20, gaugeWidth, smallH);
        GameCanvas.textRenderer.drawText(canvas, 7, unitStats[0][2] + "/" + unitStats[0][3], gaugeX + gaugeWidth, 19, 21);
    }

    /**
     * Draws a 20x29 stat box beside a sprite whose centre is (x, y): an hp bar over maxHp and
     * three numbers. index 0 is the player, and kind 5 gets its own placement.
     */
    private void drawUnitCard(int x, int y, int w, int h,
                              int hp, int maxHp, int energy, int strength, int defense,
                              int facing, int index, int kind) {
        // Box top sits h/2 - 14 above the given y.
        int py = y - (h / 2 - 14);
        int px;
        if (kind != 5) {
            // Facing 8 puts the box left of the sprite. For the player in stage 7 it is pushed
            // right of the detail card.
            if (facing == 8) {
                px = x - 25;
                // Off the right edge the box moves to x - 5. Off the left edge it moves to x + 45,
                // right of the sprite.
                if (px > 240) {
                    px = x - 5;
                } else if (px < 0) {
                    px = x + 40 + 5;
                }
                if (index == 0 && stage == 7 && px <= detailCardWidth) {
                    px = detailCardWidth + w / 2;
                }
            } else {
                // For other facings the box goes right of the sprite and flips to x - 25 when it
                // would cross x 240. If it is still fully off the left edge, it is pinned at 0.
                px = x + w / 2 + 5;
                if (px + 20 > 240) {
                    px = x - 20 - 5;
                } else if (px + 20 < 0) {
                    px = 0;
                }
            }
        } else {
            // Kind 5 boxes sit 20 pixels further right and 29 pixels lower than the usual
            // right-side box.
            px = x + w / 2 + 20 + 5;
            py += 29;
        }
        // A box running past the bottom moves up by its own height. A negative top is pinned at 0.
        if (py + 29 > 320) {
            py -= 29;
        } else if (py < 0) {
            py = 0;
        }
        // The box is drawn only if some part of it, with a 5-pixel margin, is on screen.
        if (px + 20 + 5 >= 0
                && px <= 240
                && py + 29 + 5 >= 0
                && py <= 320) {
            // Boxes whose top is at or above the status bar's height are hidden rather than drawn
            // under it.
            if (py > headerHeight) {
                // Fill out of 20 pixels. For example hp 5 with maxHp 10 gives 10 pixels.
                int energyFill = scaleValue(hp, maxHp, 20);
                canvas.setClip(px, py, 20, 29);
                canvas.setColor(0);
                canvas.fillRect(px, py, 20, 29);
                canvas.setColor(16777215);
                // hp bar 5 pixels high, with its outline drawn on top.
                canvas.fillRect(px, py, energyFill, 5);
                canvas.setColor(0);
                canvas.drawRect(px, py, 19, 5);
                // Three 8-pixel rows, each with an icon from sheet frames 2, 3 and 4 and its
                // number right-aligned at px + 19.
                canvas.setClip(px + 1, py + 5 + 8 - 8, GameConstants.STAT_W[2], 8);
                canvas.drawImage(GameCanvas.images[45], px + 1 - GameConstants.STAT_X[2], py + 5 + 8 - 8);
                GameCanvas.textRenderer.setLetterSpacing(1);
                GameCanvas.textRenderer.drawText(canvas, 2, "" + energy, px + 20 - 1, py + 5 + 8, 69);
                canvas.setClip(px + 1, py + 5 + 16 - 8, GameConstants.STAT_W[3], 8);
                canvas.drawImage(GameCanvas.images[45], px + 1 - GameConstants.STAT_X[3], py + 5 + 16 - 8);
                GameCanvas.textRenderer.drawText(canvas, 2, "" + strength, px + 20 - 1, py + 5 + 16, 69);
                canvas.setClip(px + 1, py + 5 + 24 - 8, GameConstants.STAT_W[4], 8);
                canvas.drawImage(GameCanvas.images[45], px + 1 - GameConstants.STAT_X[4], py + 5 + 24 - 8);
                GameCanvas.textRenderer.drawText(canvas, 2, "" + defense, px + 20 - 1, py + 5 + 24, 69);
                GameCanvas.textRenderer.resetLetterSpacing();
            }
        }
    }

    /**
     * Opens the main menu: clears menus, then sets up the list to slide in from off-screen with
     * labels from string 46.
     */
    public final void start() {
        reset();
        borderWidth = 5;
        // The list travels 144 pixels from -144 to about 0 in steps of 144*2/20 = 14. The step is
        // kept at least 1 so the slide always ends.
        scrollStep = (borderWidth + 1 + 138) * 2 / 20;
        if (scrollStep == 0) scrollStep = 1;
        scrollX = -(borderWidth + 1 + 138);
        animating = true;
        actionIds = null;
        menuIds = new int[GameConstants.MENU_ITEMS.length];
        int i;
        for (i = 0; i < GameConstants.MENU_ITEMS.length; i++) {
            menuIds[i] = GameConstants.MENU_ITEMS[i];
        }
        menuLabels = new int[GameConstants.MENU_ITEMS.length];
        for (i = 0; i < GameConstants.MENU_ITEMS.length; i++) {
            // Label index is 46 plus the id's distance from the first menu id.
            menuLabels[i] = 46 + (menuIds[i] - menuIds[0]);
        }
        altMenuIds = null;
        altMenuLabels = null;
        altMode = false;
        showList = true;
        // 0 marks the main menu as open, so the back key in stepIndex only clears altMode.
        lastChoice = 0;
    }

    /**
     * Clears every menu and action list and the selections. It then asks the painter to collect
     * garbage, since the dropped arrays are no longer referenced.
     */
    public final void reset() {
        scrollX = 0;
        scrollY = 0;
        scrollStep = 0;
        menuIds = null;
        altMenuIds = null;
        menuLabels = null;
        altMenuLabels = null;
        selectedIndex = 0;
        altSelectedIndex = 0;
        lastChoice = -1;
        altMode = false;
        showList = false;
        actionIds = null;
        Painter.collectGarbage();
    }

    /**
     * Draws a list at scrollX, scrollY: a drawColor frame, black rows in font 6, and the selected
     * row redrawn in font 5 with a coloured band and, unless hidePointer, the pointer icon. A null
     * ids draws nothing, and labels must be at least as long as ids.
     */
    private void drawChoiceList(int selected, int[] ids, int[] labels, boolean hidePointer) {
        if (ids != null) {
            // Row height and pointer width come from image 46, which holds two frames side by
            // side.
            int itemHeight = GameCanvas.imageHeights[46];
            int iconWidth = GameCanvas.imageWidths[46] / 2;
            int lineHeight = GameCanvas.textRenderer.getLineHeight(4);
            int longestIdx = 0;
            int longestLen = 0;
            int longest = 0;
            int totalHeight = itemHeight * ((ids != null) ? ids.length : 1);
            // The widest box is sized from the label with the most characters; with >= the later
            // label wins a tie. Its width is measured with "__" appended as spare room.
            for (int i = 0; i < labels.length; i++) {
                if (GameCanvas.strings[labels[i]].length() >= longestLen) {
                    longestIdx = i;
                    longestLen = GameCanvas.strings[labels[i]].length();
                }
            }
            longest = GameCanvas.textRenderer.getTextWidth(5, GameCanvas.strings[labels[longestIdx]] + "__");
            int totalWidth = borderWidth + 1 + 6 + iconWidth + longest;
            canvas.setColor(drawColor);
            // The outer fill extends 2 pixels above and below the rows. The black inner fill
            // leaves a borderWidth band of drawColor on the left.
            canvas.setClip(scrollX, scrollY - 2, totalWidth + 2, totalHeight + 4);
            canvas.fillRect(scrollX, scrollY - 2, totalWidth + 2, totalHeight + 4);
            canvas.setColor(drawColor);
            canvas.setColor(0);
            canvas.setClip(scrollX + borderWidth,
                    scrollY,
                    totalWidth - borderWidth,
                    totalHeight);
            canvas.fillRect(scrollX + borderWidth,
                    scrollY,
                    totalWidth - borderWidth,
                    totalHeight);
            String text = null;
            if (ids != null) {
                for (int i = 0; i < ids.length; i++) {
                    text = GameCanvas.strings[labels[i]].toUpperCase();
                    // Ids 7, 6 and 8 get an on or off word from strings 1 or 2, read from the
                    // sound and music flags. Id 4 gets the difficulty number.
                    if (ids[i] == 7) {
                        if (SoundPlayer.sfxOn) {
                            text = GameCanvas.strings[labels[i]].toUpperCase() + " " + GameCanvas.strings[1].toUpperCase();
                        } else {
                            text = GameCanvas.strings[labels[i]].toUpperCase() + " " + GameCanvas.strings[2].toUpperCase();
                        }
                    }
                    if (ids[i] == 6) {
                        if (SoundPlayer.musicOn) {
                            text = GameCanvas.strings[labels[i]].toUpperCase() + " " + GameCanvas.strings[1].toUpperCase();
                        } else {
                            text = GameCanvas.strings[labels[i]].toUpperCase() + " " + GameCanvas.strings[2].toUpperCase();
                        }
                    }
                    if (ids[i] == 8) {
                        if (GameCanvas.musicOn) {
                            text = GameCanvas.strings[labels[i]].toUpperCase() + " " + GameCanvas.strings[1].toUpperCase();
                        } else {
                            text = GameCanvas.strings[labels[i]].toUpperCase() + " " + GameCanvas.strings[2].toUpperCase();
                        }
                    }
                    if (ids[i] == 4) {
                        text = GameCanvas.strings[labels[i]].toUpperCase() + " " + GameCanvas.difficulty;
                    }
                    GameCanvas.textRenderer.drawText(canvas, 6, text, scrollX + borderWidth + 1
                                    + iconWidth + 3,
                            scrollY + itemHeight * i + (itemHeight / 2 - lineHeight / 2), 19);
                }
                // Indices at or beyond the list length draw no highlight.
                if (selected < ids.length) {
                    text = GameCanvas.strings[labels[selected]].toUpperCase();
                    if (ids[selected] == 7) {
                        if (SoundPlayer.sfxOn) {
                            text = GameCanvas.strings[labels[selected]].toUpperCase() + " " + GameCanvas.strings[1].toUpperCase();
                        } else {
                            text = GameCanvas.strings[labels[selected]].toUpperCase() + " " + GameCanvas.strings[2].toUpperCase();
                        }
                    }
                    if (ids[selected] == 6) {
                        if (SoundPlayer.musicOn) {
                            text = GameCanvas.strings[labels[selected]].toUpperCase() + " " + GameCanvas.strings[1].toUpperCase();
                        } else {
                            text = GameCanvas.strings[labels[selected]].toUpperCase() + " " + GameCanvas.strings[2].toUpperCase();
                        }
                    }
                    if (ids[selected] == 8) {
                        if (GameCanvas.musicOn) {
                            text = GameCanvas.strings[labels[selected]].toUpperCase() + " " + GameCanvas.strings[1].toUpperCase();
                        } else {
                            text = GameCanvas.strings[labels[selected]].toUpperCase() + " " + GameCanvas.strings[2].toUpperCase();
                        }
                    }
                    if (ids[selected] == 4) {
                        text = GameCanvas.strings[labels[selected]].toUpperCase() + " " + GameCanvas.difficulty;
                    }
                    // The band beside the selected row marks it. The black backing then covers the
                    // font 6 text so the font 5 text replaces it.
                    canvas.setColor(drawColor);
                    canvas.setClip(scrollX,
                            scrollY + itemHeight * selected,
                            borderWidth,
                            itemHeight);
                    canvas.fillRect(scrollX,
                            scrollY + itemHeight * selected,
                            borderWidth,
                            itemHeight);
                    canvas.setColor(0);
                    canvas.setClip(scrollX + borderWidth,
                            scrollY + itemHeight * selected,
                            longest,
                            itemHeight);
                    canvas.fillRect(scrollX + borderWidth,
                            scrollY + itemHeight * selected,
                            longest,
                            itemHeight);
                    GameCanvas.textRenderer.drawText(canvas, 5, text, scrollX + borderWidth + 1
                                    + iconWidth + 3,
                            scrollY + itemHeight * selected + (itemHeight / 2 - lineHeight / 2), 19);
                    if (!hidePointer) {
                        canvas.setClip(scrollX + borderWidth + 1,
                                scrollY + itemHeight * selected,
                                iconWidth,
                                itemHeight);
                        canvas.drawImage(GameCanvas.images[46],
                                scrollX + borderWidth + 1,
                                scrollY + itemHeight * selected);
                    }
                }
            }
        }
    }

    /**
     * Sub list drawn below the main list, starting at row offset, with labels taken from
     * altMenuLabels. Its width allows for "_OFF" so on or off text fits.
     */
    private void drawAltChoiceList(int selected, int[] ids, int offset) {
        if (ids != null) {
            int itemHeight = GameCanvas.imageHeights[46];
            int iconWidth = GameCanvas.imageWidths[46] / 2;
            int lineHeight = GameCanvas.textRenderer.getLineHeight(4);
            // offset counts rows, so render's selectedIndex + 1 starts the sub list just below the
            // chosen main item.
            int startY = itemHeight * offset;
            String text = null;
            int longestIdx = 0;
            int longestLen = 0;
            int longest = 0;
            int totalHeight = itemHeight * ((ids != null) ? ids.length : 1);
            for (int i = 0; i < altMenuLabels.length; i++) {
                if (GameCanvas.strings[altMenuLabels[i]].length() >= longestLen) {
                    longestIdx = i;
                    longestLen = GameCanvas.strings[altMenuLabels[i]].length();
                }
            }
            longest = GameCanvas.textRenderer.getTextWidth(5, GameCanvas.strings[altMenuLabels[longestIdx]] + "_OFF");
            int totalWidth = borderWidth + 1 + 6 + iconWidth + longest;
            canvas.setColor(drawColor);
            // The sub list frame is shifted right by one pointer width to show nesting.
            canvas.setClip(scrollX + iconWidth,
                    scrollY + startY - 2,
                    totalWidth + 2,
                    totalHeight + 4);
            canvas.fillRect(scrollX + iconWidth,
                    scrollY + startY - 2,
                    totalWidth + 2,
                    totalHeight + 4);
            canvas.setColor(0);
            canvas.setClip(scrollX + borderWidth + (iconWidth - 1),
                    scrollY + startY,
                    totalWidth - borderWidth,
                    totalHeight);
            canvas.fillRect(scrollX + borderWidth,
                    scrollY + startY,
                    totalWidth - borderWidth + (iconWidth - 1),
                    totalHeight);
            if (ids != null) {
                for (int i = 0; i < ids.length; i++) {
                    text = GameCanvas.strings[altMenuLabels[i]].toUpperCase();
                    if (ids[i] == 7) {
                        if (SoundPlayer.sfxOn) {
                            text = GameCanvas.strings[altMenuLabels[i]].toUpperCase() + " " + GameCanvas.strings[1].toUpperCase();
                        } else {
                            text = GameCanvas.strings[altMenuLabels[i]].toUpperCase() + " " + GameCanvas.strings[2].toUpperCase();
                        }
                    }
                    if (ids[i] == 6) {
                        if (SoundPlayer.musicOn) {
                            text = GameCanvas.strings[altMenuLabels[i]].toUpperCase() + " " + GameCanvas.strings[1].toUpperCase();
                        } else {
                            text = GameCanvas.strings[altMenuLabels[i]].toUpperCase() + " " + GameCanvas.strings[2].toUpperCase();
                        }
                    }
                    if (ids[i] == 8) {
                        if (GameCanvas.musicOn) {
                            text = GameCanvas.strings[altMenuLabels[i]].toUpperCase() + " " + GameCanvas.strings[1].toUpperCase();
                        } else {
                            text = GameCanvas.strings[altMenuLabels[i]].toUpperCase() + " " + GameCanvas.strings[2].toUpperCase();
                        }
                    }

                    // Text is indented by two pointer widths, so it sits right of the sub pointer.
                    GameCanvas.textRenderer.drawText(canvas, 6, text, scrollX + borderWidth + 1
                                    + 2 * (iconWidth - 1) + 3,
                            scrollY + itemHeight * i + startY + (itemHeight / 2
                                    - lineHeight / 2), 19);
                }
                // The pointer is always drawn here, and the selected row is redrawn in font 5 with
                // the same on or off suffix rules.
                if (selected < ids.length) {
                    text = GameCanvas.strings[altMenuLabels[selected]].toUpperCase();
                    canvas.setClip(scrollX + borderWidth + 1
                                    + iconWidth - 1,
                            scrollY + itemHeight * selected + startY,
                            iconWidth,
                            itemHeight);
                    canvas.drawImage(GameCanvas.images[46],
                            scrollX + borderWidth + 1
                                    + iconWidth - 1,
                            scrollY + itemHeight * selected + startY);
                    if (ids[selected] == 7) {
                        if (SoundPlayer.sfxOn) {
                            text = GameCanvas.strings[altMenuLabels[selected]].toUpperCase() + " " + GameCanvas.strings[1].toUpperCase();
                        } else {
                            text = GameCanvas.strings[altMenuLabels[selected]].toUpperCase() + " " + GameCanvas.strings[2].toUpperCase();
                        }
                    }
                    if (ids[selected] == 6) {
                        if (SoundPlayer.musicOn) {
                            text = GameCanvas.strings[altMenuLabels[selected]].toUpperCase() + " " + GameCanvas.strings[1].toUpperCase();
                        } else {
                            text = GameCanvas.strings[altMenuLabels[selected]].toUpperCase() + " " + GameCanvas.strings[2].toUpperCase();
                        }
                    }
                    if (ids[selected] == 8) {
                        if (GameCanvas.musicOn) {
                            text = GameCanvas.strings[altMenuLabels[selected]].toUpperCase() + " " + GameCanvas.strings[1].toUpperCase();
                        } else {
                            text = GameCanvas.strings[altMenuLabels[selected]].toUpperCase() + " " + GameCanvas.strings[2].toUpperCase();
                        }
                    }
                    GameCanvas.textRenderer.drawText(canvas, 5, text, scrollX + borderWidth + 1
                                    + 2 * (iconWidth - 1) + 3,
                            scrollY + itemHeight * selected + startY + (itemHeight / 2
                                    - lineHeight / 2), 19);
                }
            }
        }
    }

    /**
     * An 80-pixel gauge at x 100 whose fill is percent*79/100; 50 gives 39 pixels. The fill
     * switches between two colours every 4 frames. It needs a painter from an earlier render.
     */
    public final void drawGauge(int percent) {
        int gaugeX = 100;
        int gaugeY = 5;
        int gaugeWidth = 30 * 2 + 20;
        int gaugeHeight = 12;
        canvas.setClip(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
        canvas.setColor(16711680);
        canvas.fillRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
        canvas.setColor(0);
        canvas.fillRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
        if (blinkTimer < 4) {
            canvas.setColor(16711680);
        } else {
            canvas.setColor(11480367);
        }
        // percent above 100 widens the fill past 79, but the clip keeps it within 80 pixels.
        canvas.fillRect(gaugeX, gaugeY, percent * 79 / 100, gaugeHeight - 1);
        canvas.setColor(0);
        canvas.drawRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
        canvas.setColor(16777215);
        canvas.drawRect(gaugeX + 1, gaugeY + 1, gaugeWidth - 3, gaugeHeight - 3);
        canvas.setColor(0);
        canvas.drawRect(gaugeX + 2, gaugeY + 2, gaugeWidth - 5, gaugeHeight - 5);
        // String 491 and the percent text are drawn under the gauge.
        GameCanvas.textRenderer.drawText(canvas, 7, GameCanvas.strings[491], 100, 5 + 12 + 1, 3);
        GameCanvas.textRenderer.drawText(canvas, 7, "" + percent + "%", 100 + 74 + 6, 5 + 12 + 1, 5);
    }

    public final void enableReorder() {
        reorderMode = true;
    }

    public final void disableReorder() {
        reorderMode = false;
    }

    /**
     * Loads the stats screen. ids is copied, so later changes to the caller's array do not show.
     * null leaves the card list empty, and the scroll position returns to the top.
     */
    public final void setList(int timeSpent, int kills, int alarmCount, int bonus, int score, int pickupsFound, int pickupCount, int[] ids) {
        this.timeSpent = timeSpent;
        this.kills = kills;
        this.alarmCount = alarmCount;
        this.bonus = bonus;
        this.score = score;
        this.pickupsFound = pickupsFound;
        this.pickupCount = pickupCount;
        listOffset = 0;
        if (ids != null) {
            listIds = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                listIds[i] = ids[i];
            }
        } else {
            listIds = null;
        }
    }

    /**
     * Zeroes the counts and drops the card list so the stats screen shows empty values.
     */
    public final void clearList() {
        kills = timeSpent = alarmCount = bonus = score = pickupsFound = pickupCount = 0;
        listIds = null;
        listOffset = 0;
    }

    /**
     * Scrolls only when more than 9 cards exist and stops with a full last page. For example, 12
     * cards allow offsets 0 to 3. listIds must be non-null.
     */
    public final void scrollListDown() {
        if (listIds.length > 9) {
            listOffset++;
            if (listOffset + 9 > listIds.length) listOffset = listIds.length - 9;
        }
    }

    /**
     * Same guard as scrolling down, pinned at 0.
     */
    public final void scrollListUp() {
        if (listIds.length > 9) {
            listOffset--;
            if (listOffset < 0) listOffset = 0;
        }
    }

    /**
     * Full-screen summary: a title band, seven rows of label and right-aligned value 20 pixels
     * apart from y 60, then up to 9 card names centred below.
     */
    private void drawStatsScreen() {
        GameCanvas.textRenderer.setLetterSpacing(1);
        int lineHeight = GameCanvas.textRenderer.getLineHeight(5);
        int yPos = 0;
        canvas.setClip(0, 0, 240, 320);
        canvas.setColor(0);
        canvas.fillRect(0, 0, 240, 320);
        canvas.setClip(0, 0, 240, 40);
        canvas.setColor(255);
        canvas.fillRect(0, 0, 240, 40);
        GameCanvas.textRenderer.drawText(canvas, 5, GameCanvas.strings[529], 20, 20, 35);
        yPos = yPos + 40 + 20;
        GameCanvas.textRenderer.drawText(canvas, 5, GameCanvas.strings[530], 20, yPos, 19);
        GameCanvas.textRenderer.drawText(canvas, 5, "" + timeSpent, 220, yPos, 21);
        yPos = yPos + 20;
        GameCanvas.textRenderer.drawText(canvas, 5, GameCanvas.strings[531], 20, yPos, 19);
        GameCanvas.textRenderer.drawText(canvas, 5, "" + kills, 220, yPos, 21);
        yPos = yPos + 20;
        GameCanvas.textRenderer.drawText(canvas, 5, GameCanvas.strings[532], 20, yPos, 19);
        GameCanvas.textRenderer.drawText(canvas, 5, "" + alarmCount, 220, yPos, 21);
        yPos = yPos + 20;
        GameCanvas.textRenderer.drawText(canvas, 5, GameCanvas.strings[533], 20, yPos, 19);
        GameCanvas.textRenderer.drawText(canvas, 5, "" + bonus, 220, yPos, 21);
        yPos = yPos + 20;
        GameCanvas.textRenderer.drawText(canvas, 5, GameCanvas.strings[534], 20, yPos, 19);
        GameCanvas.textRenderer.drawText(canvas, 5, "" + score, 220, yPos, 21);
        yPos = yPos + 20;
        GameCanvas.textRenderer.drawText(canvas, 5, GameCanvas.strings[555], 20, yPos, 19);
        GameCanvas.textRenderer.drawText(canvas, 5, pickupsFound + "/" + pickupCount, 220, yPos, 21);
        yPos = yPos + 20;
        int deckSize = 0;
        if (listIds != null) deckSize = listIds.length;
        GameCanvas.textRenderer.drawText(canvas, 5, GameCanvas.strings[546], 20, yPos, 19);
        GameCanvas.textRenderer.drawText(canvas, 5, "" + deckSize, 220, yPos, 21);
        yPos = yPos + 20;
        canvas.setClip(0, 0, 240, 320);
        // With 9 or fewer cards the whole list is drawn. Since scrolling never moves the offset
        // for such lists, lo stays 0.
        int lo = listOffset;
        int hi = 0;
        if (listIds != null) {
            hi = listIds.length;
            if (hi > 9) {
                hi = lo + 9;
                if (listOffset > 0) {
                    canvas.setColor(16777215);
                    // A five-row triangle that widens downward, drawn at y 200 when rows lie above
                    // the first shown.
                    for (int i = 1; i <= 5; i++) {
                        canvas.fillRect(225 - i - 1, 200 + (i - 1), i * 2 - 1, 1);
                    }
                }
            }
            for (int i = lo; i < hi; i++) {
                GameCanvas.textRenderer.drawText(canvas, 5, GameCanvas.strings[DefinitionTable.definitions[listIds[i]]
                        .getNameKey()].toUpperCase(), 120, yPos, 25);
                yPos = yPos + lineHeight;
            }
            if (listIds.length > 9) {
                if (listOffset + 9 < listIds.length) {
                    canvas.setColor(16777215);
                    // The lower marker widens upward from just below the last row, drawn while
                    // rows remain below.
                    for (int i = 1; i <= 5; i++) {
                        canvas.fillRect(225 - i - 1, yPos - (i - 1), i * 2 - 1, 1);
                    }
                }
            }
        }
        GameCanvas.textRenderer.resetLetterSpacing();
    }

    /**
     * Reads one key from GameCanvas.inputMask and returns the new index. Bit 1 steps back and bit
     * 4 steps forward, both wrapping (index 0 of 4 going back gives 3). Bits 16 or 512 act on the
     * selected id, and bit 256 goes back. With altActive set, the index is returned unchanged.
     */
    private int stepIndex(int selected, int[] ids, boolean altActive) {
        int sel = selected;
        if (!altActive) {
            if ((GameCanvas.inputMask & 1) != 0) {
                sel--;
                if (sel < 0) sel = ids.length - 1;
                // Each branch clears the keys so one press moves or acts only once.
                GameCanvas.clearKeys();
            } else if ((GameCanvas.inputMask & 4) != 0) {
                sel++;
                if (sel > ids.length - 1) sel = 0;
                GameCanvas.clearKeys();
            } else if ((GameCanvas.inputMask & 16) != 0
                    || (GameCanvas.inputMask & 512) != 0) {
                // Ids 6 and 8 toggle music through the player and the canvas, 7 toggles sound
                // effects, and 4 cycles difficulty 1 to 3. Id 3 opens the submenu with labels from
                // string 54.
                switch (ids[sel]) {
                    default:
                        break;
                    case 6:
                        GameCanvas.sound.toggleMusic();
                        break;
                    case 7:
                        GameCanvas.sound.toggleSfx();
                        // A sound is played only when effects have just been turned on, so muting
                        // stays silent.
                        if (SoundPlayer.sfxOn) GameCanvas.sound.play(0, 13, 0);
                        break;
                    case 8:
                        GameCanvas.toggleMusic();
                        break;
                    case 4:
                        GameCanvas.difficulty++;
                        if (GameCanvas.difficulty > 3) GameCanvas.difficulty = 1;
                        break;
                    case 3:
                        lastChoice = 3;
                        altMode = true;
                        setMenuLists(GameConstants.SUBMENU_ITEMS, 54, altMode);
                        break;
                }
                GameCanvas.clearKeys();
            } else if ((GameCanvas.inputMask & 256) != 0) {
                if (lastChoice != 0) {
                    altMode = false;
                    if (stage == 16) {
                        setMenuLists(GameConstants.MENU_ITEMS_ALT, 47, altMode);
                    } else {
                        setMenuLists(GameConstants.MENU_ITEMS, 46, altMode);
                    }
                    altMenuIds = null;
                    altMenuLabels = null;
                    altSelectedIndex = 0;
                    sel = 0;
                    lastChoice = 0;
                } else {
                    altMode = false;
                }
                GameCanvas.clearKeys();
            }
        }
        return sel;
    }

    /**
     * Copies ids into the main or submenu arrays. Each label is baseIndex plus the id's distance
     * from the first id; for example, ids {3, 4, 6} with base 54 give labels 54, 55 and 57.
     */
    private static void setMenuLists(int[] ids, int baseIndex, boolean alternate) {
        int i;
        if (alternate) {
            altMenuIds = new int[ids.length];
            for (i = 0; i < ids.length; i++) {
                altMenuIds[i] = ids[i];
            }
            altMenuLabels = new int[ids.length];
            for (i = 0; i < ids.length; i++) {
                altMenuLabels[i] = baseIndex + (altMenuIds[i] - altMenuIds[0]);
            }
        } else {
            menuIds = new int[ids.length];
            for (i = 0; i < ids.length; i++) {
                menuIds[i] = ids[i];
            }
            menuLabels = new int[ids.length];
            for (i = 0; i < ids.length; i++) {
                menuLabels[i] = baseIndex + (menuIds[i] - menuIds[0]);
            }
        }
    }

    /**
     * Returns the id under the cursor. In submenu mode the main list ignores keys and the submenu
     * reads them. If a back press there has just dropped the submenu, altMenuIds is null and 0 is
     * returned.
     */
    public final int nextSelection() {
        selectedIndex = stepIndex(selectedIndex, menuIds, altMode);
        if (altMode) {
            altSelectedIndex = stepIndex(altSelectedIndex, altMenuIds, false);
            if (altMenuIds != null) {
                return altMenuIds[altSelectedIndex];
            }
            return 0;
        }
        return menuIds[selectedIndex];
    }

    /**
     * Caches card image sizes. It must run before any panel layout or openPanel, since they all
     * divide or offset by these values.
     */
    public final void loadLayout() {
        detailIconWidth = GameCanvas.imageWidths[52];
        detailIconHeight = GameCanvas.imageHeights[52];
        thumbIconWidth = GameCanvas.imageWidths[60];
        cardWidth = GameCanvas.imageWidths[73];
        detailCardWidth = GameCanvas.imageWidths[68];
        cardHeight = GameCanvas.imageHeights[73];
        detailCardHeight = GameCanvas.imageHeights[68];
    }

    /**
     * Left or right (bits 2 and 8) moves the selection back to the first action. Requires actionIds
     * to be non-null.
     */
    public final int nextAction() {
        // Requires actionIds to be non-null. The selection wraps as in stepIndex.
        selectedIndex = stepIndex(selectedIndex, actionIds, false);
        if ((GameCanvas.inputMask & 2) != 0
                || (GameCanvas.inputMask & 8) != 0) selectedIndex = 0;
        return actionIds[selectedIndex];
    }

    /**
     * True once selectCard has set a list; reset clears it.
     */
    public static boolean hasActions() {
        if (actionIds != null) return true;
        return false;
    }

    /**
     * Resets the menus, then chooses the action list by card category. Categories 1 and 3 with
     * effect type 2 use the type 2 list, and category 4 with type 0 uses the group 4 list. Any
     * other category leaves actionIds null.
     */
    public final void selectCard(int cardId) {
        reset();
        switch (DefinitionTable.definitions[cardId].getCategory()) {
            default:
                break;
            case 0:
                setActionList(GameConstants.CARD_ACTIONS, 57);
                break;
            case 1:
                if (DefinitionTable.definitions[cardId].getEffectType() == 2) {
                    setActionList(GameConstants.CARD_ACTIONS_TYPE2, 57);
                } else {
                    setActionList(GameConstants.CARD_ACTIONS, 57);
                }
                break;
            case 2:
                setActionList(GameConstants.CARD_ACTIONS_GROUP2, 57);
                break;
            case 3:
                if (DefinitionTable.definitions[cardId].getEffectType() == 2) {
                    setActionList(GameConstants.CARD_ACTIONS_TYPE2, 57);
                } else {
                    setActionList(GameConstants.CARD_ACTIONS, 57);
                }
                break;
            case 4:
                if (DefinitionTable.definitions[cardId].getType() == 0) {
                    setActionList(GameConstants.CARD_ACTIONS_GROUP4, 57);
                } else {
                    setActionList(GameConstants.CARD_ACTIONS, 57);
                }
                break;
        }
    }

    /**
     * Copies ids into the static actionIds, with each label at string 57 plus the id.
     */
    private static void setActionList(int[] ids, int labelStart) {
        int i;
        actionIds = new int[ids.length];
        for (i = 0; i < ids.length; i++) {
            actionIds[i] = ids[i];
        }
        actionLabels = new int[ids.length];
        for (i = 0; i < ids.length; i++) {
            actionLabels[i] = 57 + ids[i];
        }
    }

    /**
     * Draws the hand. First the detail card slides in from x -detailCardWidth, then it slides back
     * out. After that, with the panel closed, it draws the arrows, the detail card and the action
     * list. The panel flags are cleared at the end.
     */
    private void drawCardPanel() {
        // Nothing is drawn until loadCard has set a hand and a cursor.
        if (cardRefs != null
                && cursor != -1) {
            int baseY = 320 - cardHeight;
            int cardId;
            // Slide in: slideAccum rises from -detailCardWidth toward 0 by slideDelta per frame.
            // The early return keeps the flags set until it ends. For example, a width of 70 gives
            // steps of 7 over 10 frames.
            if (slideAccum < 0
                    && sliding) {
                layoutCards(cardRefs);
                cardId = cardRefs[cursor].intValue();
                slideAccum += slideDelta;
                drawCardDetail(cardId, slideAccum, 320 - detailCardHeight - cardHeight - 15);
                return;
            }
            // Slide out: after closePanel, slideAccum falls from 0 to -detailCardWidth. When it
            // ends, the flags below are cleared, which also drops panelOpen.
            if (slideAccum > -detailCardWidth
                    && panelOpen) {
                layoutCards(cardRefs);
                cardId = cardRefs[cursor].intValue();
                slideAccum -= slideDelta;
                drawCardDetail(cardId, slideAccum, 320 - detailCardHeight - cardHeight - 15);
                return;
            }
            if (!panelOpen) {
                int arrowX = 0;
                int arrowY = 0;
                int arrowWidth = 0;
                int arrowHeight = 0;
                layoutCards(cardRefs);
                // Arrow frames 6 and 7 replace frames 2 and 3 while a hand shift in that direction
                // runs.
                if (animating && shiftedForward) {
                    arrowX = GameConstants.CARD_ARROW_W[2] / 2;
                    arrowY = baseY;
                    arrowWidth = GameConstants.CARD_ARROW_W[6];
                    arrowHeight = 14;
                    canvas.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
                    canvas.drawImage(GameCanvas.images[47],
                            arrowX - GameConstants.CARD_ARROW_X[6],
                            arrowY);
                } else {
                    arrowX = GameConstants.CARD_ARROW_W[2] / 2;
                    arrowY = baseY;
                    arrowWidth = GameConstants.CARD_ARROW_W[2];
                    arrowHeight = 14;
                    canvas.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
                    canvas.drawImage(GameCanvas.images[47],
                            arrowX - GameConstants.CARD_ARROW_X[2],
                            arrowY);
                }
                if (animating && shiftedBack) {
                    arrowX = 240
                            - GameConstants.CARD_ARROW_W[3] - GameConstants.CARD_ARROW_W[3] / 2;
                    arrowY = baseY;
                    arrowWidth = GameConstants.CARD_ARROW_W[7];
                    arrowHeight = 14;
                    canvas.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
                    canvas.drawImage(GameCanvas.images[47],
                            arrowX - GameConstants.CARD_ARROW_X[7],
                            arrowY);
                } else {
                    arrowX = 240
                            - GameConstants.CARD_ARROW_W[3] - GameConstants.CARD_ARROW_W[3] / 2;
                    arrowY = baseY;
                    arrowWidth = GameConstants.CARD_ARROW_W[3];
                    arrowHeight = 14;
                    canvas.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
                    canvas.drawImage(GameCanvas.images[47],
                            arrowX - GameConstants.CARD_ARROW_X[3],
                            arrowY);
                }
                cardId = cardRefs[cursor].intValue();
                drawCardDetail(cardId, 0, 320 - detailCardHeight - cardHeight - 15);
                // The action list is placed right of the detail card, its bottom 4 pixels above
                // the hand row. A null action list counts as 1 pixel high.
                scrollX = detailCardWidth + 2;
                scrollY = 320 - cardHeight - 15
                        - ((actionIds != null)
                        ? actionIds.length * GameCanvas.imageHeights[46] : 1) - 4;
                borderWidth = 2;
                // Each of the five categories sets the list colour. Other values keep the previous
                // colour.
                switch (DefinitionTable.definitions[cardRefs[cursor].intValue()]
                        .getCategory()) {
                    case 0:
                        drawColor = 16716947;
                        break;
                    case 1:
                        drawColor = 4312599;
                        break;
                    case 2:
                        drawColor = 16743936;
                        break;
                    case 3:
                        drawColor = 255;
                        break;
                    case 4:
                        drawColor = 4473924;
                        break;
                    default:
                        break;
                }
                GameCanvas.textRenderer.setLetterSpacing(2);
                if (inPanel) {
                    drawChoiceList(selectedIndex, actionIds, actionLabels, false);
                }
                GameCanvas.textRenderer.resetLetterSpacing();
            }
            // Reached only once no slide is still running.
            panelOpen = false;
            panelShown = false;
            sliding = false;
            panelClosing = false;
        }
    }

    /**
     * Starts the slide animation and sends the pad panel down. The card slide starts only while
     * actions are left. The step amounts are floored at 1 so the motion always advances.
     */
    public final void openPanel() {
        if (unitStats[0][2] > 0) {
            // The card starts fully off the left edge and moves a tenth of its width per frame.
            // The thumbnails start cardHeight - 2 below their rest place.
            slideAccum = -detailCardWidth;
            slideDelta = detailCardWidth / 10;
            if (slideDelta == 0) slideDelta = 1;
            slideDistance = cardHeight - 2;
            slideStepAmount = cardHeight / 40;
            if (slideStepAmount == 0) slideStepAmount = 1;
            animating = true;
            sliding = true;
            panelOpen = false;
        }

        // The pad steps a tenth of cardHeight - 2 from its start height. For example, cardHeight
        // 60 gives a step of 5 and panelY 202.
        slideStep = (cardHeight - 2) / 10;
        panelY = 320 - cardHeight - 14 - 44;
        if (slideStep == 0) slideStep = 1;
        panelClosing = true;
        panelShown = false;
    }

    /**
     * Starts the slide in the other direction and pins the pad panel at y 256. As in openPanel,
     * the card part needs actions left.
     */
    public final void closePanel() {
        if (unitStats[0][2] > 0) {
            // The card starts in place and the thumbnails at offset 0. panelOpen starts the
            // slide-out in drawCardPanel and sinks the thumbnails.
            slideAccum = 0;
            slideDelta = detailCardWidth / 10;
            if (slideDelta == 0) slideDelta = 1;
            slideDistance = 0;
            slideStepAmount = cardHeight / 40;
            if (slideStepAmount == 0) slideStepAmount = 1;
            animating = true;
            panelOpen = true;
            sliding = false;
        }

        slideStep = (cardHeight - 2) / 10;
        // The pad is placed at y 256 and opened from there by the next tickSlide.
        panelY = 256;
        if (slideStep == 0) slideStep = 1;
        panelShown = true;
        panelClosing = false;
    }

    /**
     * Draws the large card at (xPos, yPos): the category's card and icon images (category 3 picks
     * its icon by type), the effect label, the right-aligned cost, the shortened name and the
     * current description page.
     */
    private void drawCardDetail(int cardId, int xPos, int yPos) {
        Image cardImg = null;
        Image iconImg = null;
        switch (DefinitionTable.definitions[cardId].getCategory()) {
            default:
                break;
            case 0:
                iconImg = GameCanvas.images[52];
                cardImg = GameCanvas.images[68];
                break;
            case 1:
                iconImg = GameCanvas.images[48];
                cardImg = GameCanvas.images[66];
                break;
            case 2:
                iconImg = GameCanvas.images[51];
                cardImg = GameCanvas.images[67];
                break;
            case 3:
                if (DefinitionTable.definitions[cardId].getType() == 4) {
                    iconImg = GameCanvas.images[53];
                } else if (DefinitionTable.definitions[cardId].getType() == 12) {
                    iconImg = GameCanvas.images[54];
                } else if (DefinitionTable.definitions[cardId].getType() == 11) {
                    iconImg = GameCanvas.images[55];
                } else {
                    iconImg = GameCanvas.images[50];
                }
                cardImg = GameCanvas.images[65];
                break;
            case 4:
                iconImg = GameCanvas.images[49];
                cardImg = GameCanvas.images[64];
                break;
        }

        GameCanvas.textRenderer.setLetterSpacing(1);
        int normalH = GameCanvas.textRenderer.getLineHeight(0);
        // The clip is the card's size, so during a slide the parts off the left edge are cut.
        canvas.setClip(xPos, yPos, detailCardWidth, detailCardHeight);
        canvas.drawImage(cardImg, xPos, yPos);
        canvas.drawImage(iconImg,
                xPos + (detailCardWidth / 2
                        - detailIconWidth / 2) - 1,
                yPos + (detailCardHeight - detailIconHeight) / 7 + 1);
        GameCanvas.textRenderer.setLetterSpacing(0);
        GameCanvas.textRenderer.getTextWidth(0, GameCanvas.strings[57 + DefinitionTable.definitions[cardId].getEffectType()].toUpperCase());
        GameCanvas.textRenderer.drawText(canvas, 0, GameCanvas.strings[57 + DefinitionTable.definitions[cardId].getEffectType()].toUpperCase(),
                xPos + ((detailCardWidth - 2) / 2
                        - detailIconWidth / 2),
                yPos + (detailCardHeight - detailIconHeight) / 7 + 1, 19);
        GameCanvas.textRenderer.getTextWidth(0,
                "" + DefinitionTable.definitions[cardId].getCost());
        GameCanvas.textRenderer.drawText(canvas, 8, "" + DefinitionTable.definitions[cardId].getCost(),
                xPos + (detailCardWidth / 2 - detailIconWidth / 2)
                        - 2 + detailIconWidth - 1,
                yPos + (detailCardHeight - detailIconHeight) / 7 + 1, 21);
        GameCanvas.textRenderer.getTextWidth(0, GameCanvas.strings[DefinitionTable.definitions[cardId]
                .getNameKey()]);
        String shortName;
        // names longer than 11 characters are cut and end with a dot
        if ((shortName = GameCanvas.strings[DefinitionTable.definitions[cardId]
                .getNameKey()]).length() > 1) {
            shortName = GameCanvas.strings[DefinitionTable.definitions[cardId]
                    .getNameKey()].substring(0,
                    (GameCanvas.strings[DefinitionTable.definitions[cardId]
                            .getNameKey()].length() > 11)
                            ? 11
                            : GameCanvas.strings[DefinitionTable.definitions[cardId]
                            .getNameKey()].length()) + ((GameCanvas.strings[DefinitionTable.definitions[cardId]
                    .getNameKey()].length() > 11)
                    ? "." : "");
        }
        GameCanvas.textRenderer.drawText(canvas, 0, shortName, xPos + detailCardWidth / 2,
                yPos + detailCardHeight / 2 + normalH / 2, 41);
        GameCanvas.textRenderer.setLetterSpacing(1);
        // On timeout the page moves on, wrapping to the first, and the timer restarts. A single
        // page only clears the flag.
        if (timeUp) {
            if (pages.length > 1) {
                pageIndex++;
                if (pageIndex > pages.length - 1) pageIndex = 0;
                lastTime = 0;
            }
            timeUp = false;
        }
        // pages must hold at least one page from loadCard, and pageIndex must be in range.
        GameCanvas.textRenderer.drawTextAligned(canvas, 4, pages[pageIndex], xPos + 5,
                yPos + detailCardHeight / 2 + normalH + 1,
                detailCardWidth - 10 - 2, 19);
        GameCanvas.textRenderer.resetLetterSpacing();
    }

    /**
     * Draws a thumbnail card: the category's card image with its icon centred 3 pixels from the
     * top. Category 3 picks its icon by type.
     */
    private void drawCardThumb(int cardId, int xPos, int yPos) {
        Image iconImg = null;
        Image cardImg = null;
        switch (DefinitionTable.definitions[cardId].getCategory()) {
            default:
                break;
            case 0:
                iconImg = GameCanvas.images[60];
                cardImg = GameCanvas.images[73];
                break;
            case 1:
                iconImg = GameCanvas.images[56];
                cardImg = GameCanvas.images[71];
                break;
            case 2:
                iconImg = GameCanvas.images[59];
                cardImg = GameCanvas.images[72];
                break;
            case 3:
                if (DefinitionTable.definitions[cardId].getType() == 4) {
                    iconImg = GameCanvas.images[61];
                } else if (DefinitionTable.definitions[cardId].getType() == 12) {
                    iconImg = GameCanvas.images[62];
                } else if (DefinitionTable.definitions[cardId].getType() == 11) {
                    iconImg = GameCanvas.images[63];
                } else {
                    iconImg = GameCanvas.images[58];
                }
                cardImg = GameCanvas.images[70];
                break;
            case 4:
                iconImg = GameCanvas.images[57];
                cardImg = GameCanvas.images[69];
                break;
        }
        canvas.setClip(xPos, yPos, cardWidth, cardHeight);
        canvas.drawImage(cardImg, xPos, yPos);
        canvas.drawImage(iconImg, xPos + (cardWidth
                / 2 - thumbIconWidth / 2), yPos + 3);
    }

    /**
     * Lays the hand out as a fan of up to six slots along the bottom, reading cards as a ring that
     * starts near the cursor. During a shift, shiftX and shiftY grow each call until the move
     * ends. After that the static fan is drawn with the vertical slide offset.
     */
    private void layoutCards(Integer[] cards) {
        // Space left after six cards. A sixth of it goes between cards and before the first; for
        // example, 240 - 6*36 = 24 gives a gap of 4. A negative gap overlaps the cards.
        int gap = 240 - 6 * cardWidth;
        int step = 0;
        int baseX = 0;
        int offset = 0;
        int cardY = 0;
        int nextY = 0;
        int startIndex;
        int xA;
        int xB;
        int y1;
        int y2;
        int xDist;
        int yDist;
        int cardId;

        // Slot offset: 3 to 5 cards start at slot 1, six at slot 0 and one or two at slot 2, so
        // the cursor card lands in slot 2. A single card also counts as shifted forward.
        if (cards.length >= 3
                && cards.length != 6) offset = 1;
        else if (cards.length <= 2) offset = 2;

        if (cards.length == 1) {
            offset = 2;
            shiftedForward = true;
            shiftedBack = false;
        }

        // Starting cursor - (2 - offset) cards back puts the cursor card in slot 2. For example, 4
        // cards with cursor 0 start at index 3, so index 0 lands in slot 2.
        if (cards.length >= 3) {
            startIndex = cursor - (2 - offset);
            if (startIndex < 0) {
                startIndex += cards.length;
            }
        } else if (cards.length == 2) {
            startIndex = cursor;
        } else if (cards.length == 1) {
            startIndex = cursor;
        } else {
            startIndex = cursor - (1 - offset);
            if (startIndex < 0) startIndex += cards.length;
        }
        if (gap == 0) {
            step = 0;
        } else if (gap > 0) {
            step = gap / 6;
            baseX = step;
        } else if (gap < 0) {
            step = -(Math.abs(gap) / 6);
        }

        // xA, xB and y1, y2 are the ends of one slot-to-slot move, used to size each shift step
        // and to tell when it is done.
        if (shiftedBack) {
            if (cards.length == 2) {
                xA = baseX + (offset - 1)
                        * (cardWidth + step)
                        + cardWidth / 2 * offset;
                xB = baseX + (offset + 0)
                        * (cardWidth + step)
                        + cardWidth / 2 * offset;
            } else {
                xA = baseX + (offset + 0)
                        * (cardWidth + step)
                        + cardWidth / 2 * offset;
                xB = baseX + (offset - 1)
                        * (cardWidth + step)
                        + cardWidth / 2 * offset;
            }
            y1 = 320 - (cardHeight - cardHeight / 4) + 2;
            y2 = 320 - (cardHeight - cardHeight / 2) + 2;
        } else {
            xA = baseX + (offset - 1)
                    * (cardWidth + step)
                    + cardWidth / 2 * offset;
            xB = baseX + (offset + 0)
                    * (cardWidth + step)
                    + cardWidth / 2 * offset;
            y1 = 320 - (cardHeight - cardHeight / 2) + 2;
            y2 = 320 - (cardHeight - cardHeight / 4) + 2;
        }

        // Each step is a quarter of cardHeight - 2. For example, cardHeight 42 gives a divisor of
        // 10, y ends 301 and 290, and so 1 pixel per call. cardHeight must be at least 6 or the
        // divisor is 0.
        yDist = Math.abs(y2 - y1);
        yDist /= (cardHeight - 2) / 4;

        xDist = xB - xA;
        xDist /= (cardHeight - 2) / 4;

        // A forward shift moves the cards right and up, a back shift left and down.
        if (shiftedBack) {
            shiftX -= xDist;
            shiftY += yDist;
        } else {
            shiftX += xDist;
            shiftY -= yDist;
        }

        // Two cards never move sideways.
        if (cards.length == 2) {
            shiftX = 0;
        }

        for (int i = 0; i < cards.length; i++) {
            int cardX;
            int nextX;
            if (shiftedBack) {
                if (cards.length != 2) {
                    cardX = baseX + (i + offset)
                            * (cardWidth + step)
                            + cardWidth / 2 * offset;
                    nextX = baseX + (i - 1 + offset)
                            * (cardWidth + step)
                            + cardWidth / 2 * offset;
                } else {
                    cardX = baseX + (i - 1 + offset)
                            * (cardWidth + step)
                            + cardWidth / 2 * offset;
                    nextX = baseX + (i + offset)
                            * (cardWidth + step)
                            + cardWidth / 2 * offset;
                }
            } else {
                cardX = baseX + (i - 1 + offset)
                        * (cardWidth + step) + cardWidth / 2 * offset;
                nextX = baseX + (i + offset)
                        * (cardWidth + step) + cardWidth / 2 * offset;
            }
            // A null entry ends the layout early.
            if (cards[i] == null) {
                break;
            }
            // startIndex wraps so that the hand is read as a ring starting at the cursor.
            if (startIndex >= cards.length) {
                startIndex = 0;
            }
            // Slot 2 sits highest at 320 - cardHeight + 2, slots 1 and 3 a quarter lower and slot
            // 0 half lower. Slots 4 and 5 depend on whether the hand has six cards. cardY is this
            // slot's height and nextY the height it moves toward.
            switch (i + offset) {
                default:
                    break;
                case 0:
                    if (shiftedBack) {
                        cardY = 320 - (cardHeight - cardHeight / 2) + 2;
                        nextY = 320 - (cardHeight - cardHeight / 2) + 2;
                    } else {
                        nextY = 320 - (cardHeight - cardHeight / 2) + 2;
                        cardY = 320 - (cardHeight - cardHeight / 2) + 2;
                    }
                    break;
                case 1:
                    if (shiftedBack) {
                        nextY = 320 - (cardHeight - cardHeight / 4) + 2;
                        cardY = 320 - (cardHeight - cardHeight / 2) + 2;
                    } else {
                        cardY = 320 - (cardHeight - cardHeight / 4) + 2;
                        nextY = 320 - (cardHeight - cardHeight / 2) + 2;
                    }
                    break;
                case 2:
                    if (shiftedBack) {
                        nextY = 320 - cardHeight + 2;
                        cardY = 320 - (cardHeight - cardHeight / 4) + 2;
                    } else {
                        cardY = 320 - cardHeight + 2;
                        nextY = 320 - (cardHeight - cardHeight / 4) + 2;
                    }
                    break;
                case 3:
                    if (shiftedBack) {
                        nextY = 320 - (cardHeight - cardHeight / 4) + 2;
                        cardY = 320 - cardHeight + 2;
                    } else {
                        cardY = 320 - (cardHeight - cardHeight / 4) + 2;
                        nextY = 320 - cardHeight + 2;
                    }
                    break;
                case 4:
                    if (shiftedBack) {
                        if (cards.length < 6) {
                            cardY = 320 - (cardHeight - cardHeight / 4) + 2;
                            nextY = 320 - (cardHeight - cardHeight / 2) + 2;
                        } else {
                            cardY = 320 - (cardHeight - cardHeight / 4) + 2;
                            nextY = 320 - (cardHeight - cardHeight / 4) + 2;
                        }
                    } else if (cards.length < 6) {
                        nextY = 320 - (cardHeight - cardHeight / 4) + 2;
                        cardY = 320 - (cardHeight - cardHeight / 2) + 2;
                    } else {
                        nextY = 320 - (cardHeight - cardHeight / 4) + 2;
                        cardY = 320 - (cardHeight - cardHeight / 4) + 2;
                    }
                    break;
                case 5:
                    if (shiftedBack) {
                        if (cards.length < 6) {
                            cardY = 320 - (cardHeight - cardHeight / 2) + 2;
                            nextY = 320 - (cardHeight - cardHeight / 2) + 2;
                        } else {
                            cardY = 320 - (cardHeight - cardHeight / 4) + 2;
                            nextY = 320 - (cardHeight - cardHeight / 2) + 2;
                        }
                    } else if (cards.length < 6) {
                        nextY = 320 - (cardHeight - cardHeight / 2) + 2;
                        cardY = 320 - (cardHeight - cardHeight / 2) + 2;
                    } else {
                        nextY = 320 - (cardHeight - cardHeight / 4) + 2;
                        cardY = 320 - (cardHeight - cardHeight / 2) + 2;
                    }
                    break;
            }

            if (cards.length == 2) {
                nextX = cardX;
            }

            // A single card is drawn in place with the slide offset and never animates sideways.
            if (cards.length == 1) {
                animating = false;
                cardId = cards[startIndex].intValue();
                int centerX = cardX + cardWidth / 2;
                int offY = 0;
                // Each thumbnail draw moves slideDistance one step: down to below 0 while sliding
                // in, up to 320 while panelOpen sinks them. With more cards, each frame takes more
                // steps.
                if (sliding
                        && slideDistance >= 0) {
                    slideDistance -= slideStepAmount;
                    offY = slideDistance;
                } else {
                    if (panelOpen
                            && slideDistance < 320) {
                        slideDistance += slideStepAmount;
                        offY = slideDistance;
                    }
                }
                drawCardThumb(cardId, centerX, cardY + offY);
            } else if (shiftedForward
                    && y1 + shiftY > y2
                    && cards.length != 1) {
                if (i + offset <= 2
                        && i + offset != 0) {
                    cardId = cards[startIndex].intValue();
                    drawCardThumb(cardId, cardX + shiftX, nextY + shiftY);
                    if (cards.length == 4
                            && i + offset == 1) {
                        cardId = cards[startIndex].intValue();
                        // A copy drawn one ring-width to the right keeps the fan looking
                        // continuous while cards wrap.
                        drawCardThumb(cardId, cardX + shiftX + cards.length
                                * (cardWidth + step), cardY + cardHeight / 4 - shiftY);
                    }
                    if (cards.length < 4
                            && i + offset == 1) {
                        cardId = cards[startIndex].intValue();
                        drawCardThumb(cardId, cardX + shiftX + cards.length
                                * (cardWidth + step), cardY - shiftY);
                    }
                } else if (i + offset == 3
                        || i + offset == 5
                        || i + offset == 4
                        && cards.length <= 5) {
                    cardId = cards[startIndex].intValue();
                    drawCardThumb(cardId, cardX + shiftX, nextY - shiftY);
                } else if (i + offset == 4
                        || i + offset == 0) {
                    cardId = cards[startIndex].intValue();
                    drawCardThumb(cardId, cardX + shiftX, cardY);
                }
            } else if (shiftedBack
                    && y1 + shiftY < y2
                    && cards.length != 1) {
                if (i + offset <= 2) {
                    // During a back shift, each slot shows the card before startIndex, wrapping to
                    // the last card.
                    cardId = cards[startIndex - 1 < 0 ? cards.length - 1 : startIndex - 1].intValue();
                    drawCardThumb(cardId, cardX - shiftX, nextY + shiftY);
                    if (cards.length == 4
                            && i + offset <= 1) {
                        cardId = cards[startIndex - 1 < 0 ? cards.length - 1 : startIndex - 1].intValue();
                        drawCardThumb(cardId, cardX - shiftX + cards.length
                                * (cardWidth + step), cardY + cardHeight / 4 - shiftY);
                    }
                    if (cards.length < 4
                            && i + offset <= 1) {
                        cardId = cards[startIndex - 1 < 0 ? cards.length - 1 : startIndex - 1].intValue();
                        drawCardThumb(cardId, cardX - shiftX + cards.length
                                * (cardWidth + step), cardY - shiftY);
                    }
                } else if (i + offset == 3
                        || i + offset == 5
                        && cards.length == 6
                        || i + offset == 4
                        && cards.length <= 5) {
                    cardId = cards[startIndex - 1 < 0 ? cards.length - 1 : startIndex - 1].intValue();
                    drawCardThumb(cardId, cardX - shiftX, nextY - shiftY);
                } else if (i + offset == 4
                        || i + offset == 5
                        && cards.length <= 5) {
                    cardId = cards[startIndex - 1 < 0 ? cards.length - 1 : startIndex - 1].intValue();
                    drawCardThumb(cardId, cardX - shiftX, cardY);
                }
                if ((i + offset == 3
                        || i + offset == 5)
                        && cards.length == 6) {
                    cardId = cards[startIndex - 1 < 0 ? cards.length - 1 : startIndex - 1].intValue();
                    drawCardThumb(cardId, cardX - shiftX, nextY - shiftY);
                }
            } else {
                // Static layout after a back shift: the previous card sits at its new slot, with
                // wrap copies for short hands.
                if (shiftedBack) {
                    if (i + offset != 1
                            || cards.length > 4) {
                        cardId = cards[startIndex - 1 < 0 ? cards.length - 1 : startIndex - 1].intValue();
                        int offY = 0;
                        if (sliding
                                && slideDistance >= 0) {
                            slideDistance -= slideStepAmount;
                            offY = slideDistance;
                        } else {
                            if (panelOpen
                                    && slideDistance < 320) {
                                slideDistance += slideStepAmount;
                                offY = slideDistance;
                            }
                        }
                        drawCardThumb(cardId, nextX, cardY + offY);
                    }
                    if (cards.length < 4
                            && i + offset <= 1
                            || cards.length == 6
                            && i + offset == 0) {
                        cardId = cards[startIndex - 1 < 0 ? cards.length - 1 : startIndex - 1].intValue();
                        int offY = 0;
                        if (sliding
                                && slideDistance >= 0) {
                            slideDistance -= slideStepAmount;
                            offY = slideDistance;
                        } else {
                            if (panelOpen
                                    && slideDistance < 320) {
                                slideDistance += slideStepAmount;
                                offY = slideDistance;
                            }
                        }
                        drawCardThumb(cardId, nextX + cards.length
                                * (cardWidth + step), nextY + offY);
                    }
                    if (cards.length == 4
                            && i + offset <= 1
                            || cards.length == 6
                            && i + offset == 0) {
                        cardId = cards[startIndex - 1 < 0 ? cards.length - 1 : startIndex - 1].intValue();
                        int offY = 0;
                        if (sliding
                                && slideDistance >= 0) {
                            slideDistance -= slideStepAmount;
                            offY = slideDistance;
                        } else {
                            if (panelOpen
                                    && slideDistance < 320) {
                                slideDistance += slideStepAmount;
                                offY = slideDistance;
                            }
                        }
                        drawCardThumb(cardId, nextX + cards.length
                                * (cardWidth + step), nextY + cardHeight / 4 + offY);
                    }
                } else if (i + offset == 5
                        && cards.length <= 5) {
                    cardId = cards[startIndex].intValue();
                    int offY = 0;
                    if (sliding
                            && slideDistance >= 0) {
                        slideDistance -= slideStepAmount;
                        offY = slideDistance;
                    } else {
                        if (panelOpen
                                && slideDistance < 320) {
                            slideDistance += slideStepAmount;
                            offY = slideDistance;
                        }
                    }
                    drawCardThumb(cardId, nextX - cards.length
                            * (cardWidth + step), cardY + offY);
                } else {
                    cardId = cards[startIndex].intValue();
                    int offY = 0;
                    if (sliding
                            && slideDistance >= 0) {
                        slideDistance -= slideStepAmount;
                        offY = slideDistance;
                    } else {
                        if (panelOpen
                                && slideDistance < 320) {
                            slideDistance += slideStepAmount;
                            offY = slideDistance;
                        }
                    }
                    drawCardThumb(cardId, nextX, cardY + offY);
                }
                // Any static draw ends the shift animation.
                animating = false;
            }
            // Next card in the ring; the test at the top of the next pass wraps it to 0.
            startIndex++;
        }
    }

    /**
     * Starts a forward hand shift from zero offsets and restarts the page timer so the new card's
     * first page gets its full time.
     */
    public final void shiftCardsForward() {
        shiftX = 0;
        shiftY = 0;
        shiftedForward = true;
        shiftedBack = false;
        animating = true;
        lastTime = 0;
    }

    /**
     * Same as the forward call, in the other direction.
     */
    public final void shiftCardsBack() {
        shiftX = 0;
        shiftY = 0;
        shiftedBack = true;
        shiftedForward = false;
        animating = true;
        lastTime = 0;
    }

    public final boolean isAnimating() {
        return animating;
    }

    public final void enterPanel() {
        inPanel = true;
    }

    public final void leavePanel() {
        inPanel = false;
    }

    /**
     * Centres string titleKey in a black box with a 4-pixel margin, wrapped to 216 pixels and
     * centred at (120, 160).
     */
    private void drawTitleBox() {
        GameCanvas.textRenderer.setLetterSpacing(2);
        int textHeight = GameCanvas.textRenderer.getTextHeight(5, GameCanvas.strings[titleKey], 216);
        int textWidth = GameCanvas.textRenderer.getWrappedWidth(5, GameCanvas.strings[titleKey], 216);
        canvas.setClip(0, 0, 240, 320);
        canvas.setColor(0);
        canvas.fillRect(120 - textWidth / 2 - 4, 160 - textHeight / 2 - 4, textWidth + 8, textHeight + 8);
        canvas.setColor(16777215);
        canvas.drawRect(120 - textWidth / 2 - 4, 160 - textHeight / 2 - 4, textWidth + 8 - 1, textHeight + 8 - 1);
        GameCanvas.textRenderer.drawTextAligned(canvas, 5, GameCanvas.strings[titleKey], 120, 160, textWidth, 160);
        GameCanvas.textRenderer.resetLetterSpacing();
    }

    /**
     * A 30-pixel band from y 145 with a 15-pixel black stripe from y 152, and the text centred at
     * (120, 160). It needs a painter from an earlier render.
     */
    public final void drawMessage(String msg) {
        canvas.setClip(0, 145, 240, 30);
        canvas.setColor(3421236);
        canvas.fillRect(0, 145, 240, 30);
        canvas.setColor(0);
        canvas.fillRect(0, 152, 240, 15);
        GameCanvas.textRenderer.setLetterSpacing(2);
        GameCanvas.textRenderer.drawText(canvas, 5, msg, 120, 160, 40);
        GameCanvas.textRenderer.resetLetterSpacing();
    }

    public final void setTitleKey(int key) {
        titleKey = key;
    }

    /**
     * render reads these on its next call. No other state is reset here.
     */
    public final void setStage(int stage, int subStage) {
        this.stage = stage;
        this.subStage = subStage;
    }

    /**
     * Entries come in triples: text string key, speaker key and side flag. Each text is wrapped to
     * 200 pixels, and each wrapped piece becomes 4 elements. For example, one triple whose text
     * wraps in two gives 8 elements. entries.length must be a multiple of 3.
     */
    public final void setDialog(int[] entries) {
        dialogItems = new Vector();
        dialogOffset = 0;
        for (int i = 0; i < entries.length; i += 3) {
            String[] wrapped = GameCanvas.textRenderer.wrapText(7, GameCanvas.strings[entries[i]].toUpperCase(), 200, 3);
            for (int w = 0; w < wrapped.length; w++) {
                // Speaker keys listed here map to portrait image indices. Any other speaker gets
                // -1, and no portrait is drawn.
                switch (entries[i + 1]) {
                    default:
                        dialogItems.addElement(new Integer(-1));
                        break;
                    case 285:
                        dialogItems.addElement(new Integer(76));
                        break;
                    case 294:
                        dialogItems.addElement(new Integer(77));
                        break;
                    case 291:
                        dialogItems.addElement(new Integer(80));
                        break;
                    case 290:
                        dialogItems.addElement(new Integer(79));
                        break;
                    case 288:
                        dialogItems.addElement(new Integer(75));
                        break;
                    case 286:
                        dialogItems.addElement(new Integer(78));
                        break;
                    case 289:
                        dialogItems.addElement(new Integer(82));
                        break;
                    case 292:
                        dialogItems.addElement(new Integer(81));
                        break;
                }
                dialogItems.addElement(new Integer(entries[i + 1]));
                dialogItems.addElement(wrapped[w]);
                dialogItems.addElement(new Integer(entries[i + 2]));
            }
        }
        dialogEmpty = false;
    }

    /**
     * Needs a prior setDialog, since dialogItems is created there. trimToSize releases the emptied
     * storage.
     */
    public final void clearDialog() {
        dialogItems.removeAllElements();
        dialogItems.trimToSize();
        dialogOffset = 0;
        dialogEmpty = true;
    }

    /**
     * Moves to the next 4-element line. Running past the end marks the dialog empty, and render
     * then stops drawing the dialog.
     */
    public final void advanceDialog() {
        // For example, with 8 elements one step gives offset 4 and the next reaches 8, which
        // resets to 0 and marks the dialog empty.
        dialogOffset += 4;
        if (dialogOffset >= dialogItems.size()) {
            dialogOffset = 0;
            dialogEmpty = true;
        }
    }

    public final boolean isDialogEmpty() {
        return dialogEmpty;
    }

    /**
     * Only hides the dialog. Items and offset are kept.
     */
    public final void resetDialog() {
        dialogEmpty = true;
    }

    /**
     * Draws the current line in a 228x64 box at (6, 224) with a 2-pixel black border. The speaker
     * name sits in a tab along the top edge, on the left for side 0 and on the right otherwise,
     * and the portrait stands above the tab.
     */
    private void drawDialog() {
        int y = 288 - dialogHeight;
        int w = dialogWidth;
        int h = dialogHeight;
        int fontH = GameCanvas.textRenderer.getLineHeight(7);
        int tabHeight = fontH + 2;
        int tabWidth = GameCanvas.textRenderer.getTextWidth(7, GameCanvas.strings[((Integer) dialogItems.elementAt(dialogOffset + 1)).intValue()].toUpperCase()) + 12;
        canvas.setColor(0);
        canvas.setClip(6, y, w, h);
        canvas.fillRect(6, y, w, h);
        canvas.setColor(3421236);
        canvas.setClip(6 + 2, y + 2, w - 4, h - 4);
        canvas.fillRect(6 + 2, y + 2, w - 4, h - 4);
        // Wrapped to 200 pixels from x 18 and started so three lines sit centred in the box.
        GameCanvas.textRenderer.drawTextAligned(canvas, 7, ((String) dialogItems.elementAt(dialogOffset + 2)).toUpperCase(),
                18, y + (h / 2 - fontH * 3 / 2), 200, 19);
        // speaker tab on the left or on the right side of the box
        if (((Integer) dialogItems.elementAt(dialogOffset + 3)).intValue() == 0) {
            canvas.setClip(6, y, tabWidth, tabHeight);
            canvas.setColor(0);
            canvas.fillRect(6, y, tabWidth, tabHeight);
            int offX = tabWidth + 6;
            canvas.setClip(offX, y, tabHeight, tabHeight);
            // Each column one pixel shorter than the last, forming a slope beside the tab.
            for (int i = tabHeight; i > 0; i--) {
                canvas.fillRect(offX + (tabHeight - i), y, 1, i);
            }
            // Moves back to the tab's left edge, so the name and portrait line up with the box's
            // left side.
            offX -= tabWidth;
            GameCanvas.textRenderer.drawText(canvas, 7, GameCanvas.strings[((Integer) dialogItems.elementAt(dialogOffset + 1)).intValue()].toUpperCase(),
                    offX + 6, y + tabHeight / 2, 35);
            if (((Integer) dialogItems.elementAt(dialogOffset)).intValue() != -1) {
                canvas.setClip(offX, y - portraitHeight, portraitWidth, portraitHeight);
                canvas.drawImage(GameCanvas.images[((Integer) dialogItems.elementAt(dialogOffset)).intValue()],
                        offX, y - portraitHeight);
            }
        } else {
            int offX = 6 + w;
            canvas.setClip(offX - tabWidth, y, tabWidth, tabHeight);
            canvas.setColor(0);
            canvas.fillRect(offX - tabWidth, y, tabWidth, tabHeight);
            offX -= tabWidth;
            canvas.setClip(offX - tabHeight, y, tabHeight, tabHeight);
            for (int i = tabHeight; i > 0; i--) {
                canvas.fillRect(offX - (tabHeight - i), y, 1, i);
            }
            offX += tabWidth;
            GameCanvas.textRenderer.drawText(canvas, 7, GameCanvas.strings[((Integer) dialogItems.elementAt(dialogOffset + 1)).intValue()].toUpperCase(),
                    offX - 6, y + tabHeight / 2, 37);
            // The portrait is placed so its right edge meets the box's right edge.
            offX -= portraitWidth;
            if (((Integer) dialogItems.elementAt(dialogOffset)).intValue() != -1) {
                canvas.setClip(offX, y - portraitHeight, portraitWidth, portraitHeight);
                canvas.drawImage(GameCanvas.images[((Integer) dialogItems.elementAt(dialogOffset)).intValue()],
                        offX, y - portraitHeight);
            }
        }
    }

    /**
     * Help screen with an option box at the top, switched by the side arrows, and below it a text
     * box showing one wrapped page at a time, with up and down markers. Requires helpPages to be
     * loaded through loadHelpPages.
     */
    private void drawHelpScreen() {
        GameCanvas.textRenderer.setLetterSpacing(1);
        GameCanvas.textRenderer.getTextWidth(4, GameCanvas.strings[536].toUpperCase());
        int lineHeight = GameCanvas.textRenderer.getLineHeight(7);
        GameCanvas.textRenderer.getTextWidth(4, "0000000");
        canvas.setClip(0, 0, 240, 320);
        canvas.setColor(15659277);
        canvas.fillRect(0, 0, 240, 320);
        canvas.setColor(16777215);
        canvas.fillRect(0, 0, 240, 12);
        canvas.setColor(0);
        canvas.drawLine(0, 12, 240, 12);
        GameCanvas.textRenderer.drawText(canvas, 4, GameCanvas.strings[536].toUpperCase(), 240 / 2, 6, 41);
        // Centre line for the side arrows beside the option box.
        int centerY = 27 + (lineHeight * 3 / 2 - 8);
        canvas.setColor(0);
        // Left arrow built from rows that narrow while moving right, so it points left; the right
        // arrow at x 205 points right.
        for (int i = 0; i < 8; i++) {
            canvas.fillRect(i + 27, centerY + 8 - i, 8 - i + 1, 1);
            canvas.fillRect(i + 27, centerY + 8 + i, 8 - i + 1, 1);
        }
        canvas.setColor(0);
        for (int i = 0; i < 8; i++) {
            canvas.fillRect(205, centerY + 8 - i, 8 - i + 1, 1);
            canvas.fillRect(205, centerY + 8 + i, 8 - i + 1, 1);
        }
        canvas.setColor(0);
        canvas.setStrokeStyle(Graphics.SOLID);
        // Option box 160 wide and three lines tall, showing string 537 plus the option.
        canvas.drawRect(40, 27, 160, lineHeight * 3);
        GameCanvas.textRenderer.drawTextAligned(canvas, 7, GameCanvas.strings[537 + optionSelection],
                240 / 2, 27 + lineHeight * 3 / 2, 155, 160);
        // Page box 15 pixels below the option box and 17 lines tall.
        int listY = 27 + (15 + lineHeight * 3);
        canvas.setColor(0);
        canvas.drawRect(39, listY - 1, 161, lineHeight * 17 + 1);
        // Up marker at the top right when earlier pages exist.
        if (helpPageIndex > 0) {
            canvas.setColor(0);
            for (int i = 0; i < 8; i++) {
                canvas.fillRect(i + 213, listY + 8 + i, 1, 8 - i + 1);
                canvas.fillRect(213 - i, listY + 8 + i, 1, 8 - i + 1);
            }
        }
        // helpPages must be non-null. resetLines nulls it, so loadHelpPages must run before this
        // screen draws.
        GameCanvas.textRenderer.drawTextAligned(canvas, 7, helpPages[helpPageIndex], 42,
                listY + lineHeight / 2, 155, 19);
        int arrowY = listY + (lineHeight * 17 - 8);
        // Down marker at the bottom right while a later page exists.
        if (helpPages.length > 1) {
            if (helpPageIndex < helpPages.length - 1) {
                canvas.setColor(0);
                canvas.setClip(0, 0, 240, 320);
                for (int i = 0; i < 8; i++) {
                    canvas.fillRect(i + 213, arrowY, 1, 8 - i + 1);
                    canvas.fillRect(213 - i, arrowY, 1, 8 - i + 1);
                }
            }
        }
    }

    /**
     * With two options this flips between 0 and 1, then reloads pages from string 539 plus the
     * option and returns to the first page.
     */
    public final void nextOption() {
        optionSelection--;
        if (optionSelection < 0) optionSelection = 1;
        loadHelpPages(539 + optionSelection);
    }

    /**
     * Flips the other way; with two options the result is the same as nextOption.
     */
    public final void prevOption() {
        optionSelection++;
        if (optionSelection > 1) optionSelection = 0;
        loadHelpPages(539 + optionSelection);
    }

    /**
     * Moves back one page and stops at the first. Needs helpPages loaded.
     */
    public final void previousHelpPage() {
        if (helpPages.length > 1) {
            helpPageIndex--;
            if (helpPageIndex < 0) {
                helpPageIndex = 0;
            }
        }
    }

    /**
     * Moves on one page and stops at the last, without wrapping.
     */
    public final void nextHelpPage() {
        if (helpPages.length > 1) {
            helpPageIndex++;
            if (helpPageIndex > helpPages.length - 1) {
                helpPageIndex = helpPages.length - 1;
            }
        }
    }

    /**
     * Wraps to 150 pixels, inside the 155 the page box draws with. The page index restarts at 0
     * for the new text.
     */
    public final void loadHelpPages(int stringId) {
        helpPageIndex = 0;
        GameCanvas.textRenderer.setLetterSpacing(1);
        helpPages = GameCanvas.textRenderer.wrapText(7, GameCanvas.strings[stringId], 150, 16);
        GameCanvas.textRenderer.resetLetterSpacing();
    }

    /**
     * Returns the help screen to the first option and drops the pages. loadHelpPages must run
     * again before the next draw.
     */
    public final void resetLines() {
        helpPageIndex = 0;
        optionSelection = 0;
        helpPages = null;
    }
}
