/*
 * Runs a code-entry screen: the player spells up to six characters from A–Z and '-', and
 * confirming looks the text up in DefinitionTable.characterNames. A hit unlocks the definition at
 * the same index of codeCards, raises its owned count and shows that card's details. handleInput
 * moves between three values of state: 0 is the entry screen, 1 a failure message and 2 an intro
 * message, and drawMessage draws both messages. Input bit 0x100 in state 0 or 2 sets
 * GameCanvas.nextState to 5. Each frame, paint draws a header bar with title and money, then a
 * table row and card preview for selectedItem, then drawNameRow. drawNameRow turns the
 * pressedArrows flags into highlighted arrows and clears them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NameEntryScreen implements GameConstants {

    /**
     * Set to the Painter of the latest paint call; drawMessage and drawNameRow draw through it, so
     * they are only called from inside paint.
     */
    private Painter graphics;

    /**
     * Slot being edited, 0 to 5; it wraps at both ends in handleInput and is reset to 0 after each
     * confirm.
     */
    private int letterIndex = 0;

    /**
     * Position in the alphabet string of the character in the current slot; it is recomputed
     * whenever the slot changes, so up and down step from that slot's own letter.
     */
    private int charIndex = 0;

    /**
     * 0 is entry, 1 the failure message, 2 the intro message.
     */
    private int state = 0;

    /**
     * Drawing cursors, reset to 0 at the start of each paint and advanced as the layout is built;
     * they carry nothing between frames.
     */
    private int cursorX = 0;

    private int cursorY = 0;

    /**
     * Six slots, filled with 'A' at construction and again after each successful match.
     */
    private char[] nameChars;

    /**
     * Index into GameCanvas.strings shown by drawMessage: 554 for the intro, 556 after a failed
     * match.
     */
    private int messageId = 0;

    /**
     * Index into DefinitionTable.definitions of the last matched card, or -1, which leaves the
     * table data row and card preview empty.
     */
    private int selectedItem = -1;

    // left, right, up, down arrows highlighted for one frame after a key press
    private boolean[] pressedArrows = {false, false, false, false};

    /**
     * Icon size taken from images[52]; every category's icon is placed with these numbers.
     */
    private int tileWidth;

    private int tileHeight;

    /**
     * Frame size taken from images[68]; every category's frame is placed and clipped with these
     * numbers.
     */
    private int boxWidth;

    private int boxHeight;

    public NameEntryScreen() {
        // The pending flag is cleared here, so only the first screen built after it is set opens
        // with message 554.
        if (GameCanvas.nameEntryIntroPending) {
            this.state = 2;
            this.messageId = 554;
            GameCanvas.nameEntryIntroPending = false;
        }
        this.nameChars = new char[6];

        for (int index = 0; index < 6; index++) {
            this.nameChars[index] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(0);
        }

        this.tileWidth = GameCanvas.imageWidths[52];
        this.tileHeight = GameCanvas.imageHeights[52];
        this.boxWidth = GameCanvas.imageWidths[68];
        this.boxHeight = GameCanvas.imageHeights[68];
    }

    public final void paint(Painter painter) {
        // Cursors restart at the top-left every frame, since paint rebuilds the whole layout from
        // them.
        this.cursorX = 0;
        this.cursorY = 0;
        this.graphics = painter;

        // Spacing 1 holds for the header and table; the card preview switches to 0 and back, and
        // resetLetterSpacing at the end restores the renderer's default.
        GameCanvas.textRenderer.setLetterSpacing(1);

        // Widths measured up front: the title, and a slot sized to seven digits that places the
        // money value.
        int titleWidth = GameCanvas.textRenderer.getTextWidth(4, GameCanvas.strings[557]);
        int digitsWidth = GameCanvas.textRenderer.getTextWidth(4, "0000000");

        // Full-screen clip first so the background image 40 covers the whole 240x320 area.
        this.graphics.setClip(this.cursorX, this.cursorY, 240, 320);
        this.graphics.drawImage(GameCanvas.images[40], this.cursorX, this.cursorY);

        // A 12-pixel white header strip with a black rule along y=12.
        this.graphics.setColor(0xffffff);
        this.graphics.fillRect(this.cursorX, this.cursorY, 240, 12);
        this.graphics.setColor(0x000000);
        this.graphics.drawLine(this.cursorX, 12, 240, 12);

        this.cursorX += 2;
        // images[88] is a strip of labels; clipping to labelWidths[n] and shifting left by
        // labelOffsets[n] shows only label n. The same pattern recurs below.
        this.graphics.setClip(this.cursorX, this.cursorY, GameConstants.labelWidths[0], 12);
        this.graphics.drawImage(GameCanvas.images[88], this.cursorX - GameConstants.labelOffsets[0], this.cursorY);
        this.graphics.setClip(0, 0, 240, 320);

        this.graphics.setStrokeStyle(Graphics.DOTTED);
        // The dotted divider sits 2 pixels past the end of label 0.
        this.cursorX += 2 + GameConstants.labelWidths[0];
        this.graphics.drawLine(this.cursorX, this.cursorY, this.cursorX, 12);

        this.cursorX += 3;
        GameCanvas.textRenderer.drawText(this.graphics, 4, GameCanvas.strings[557], this.cursorX, 6, 35);

        this.cursorX += titleWidth + 2 + GameConstants.labelWidths[0];
        this.graphics.drawLine(this.cursorX, this.cursorY, this.cursorX, 12);

        this.cursorX += 3;
        this.graphics.setClip(this.cursorX, this.cursorY, GameConstants.labelWidths[1], 12);
        this.graphics.drawImage(GameCanvas.images[88], this.cursorX - GameConstants.labelOffsets[1], this.cursorY);

        // The money value is placed after label 1 with room reserved for seven digits.
        this.cursorX += GameConstants.labelWidths[1] + 2 + digitsWidth + 1;
        GameCanvas.textRenderer.drawText(this.graphics, 4, new StringBuffer().append("").append(GameCanvas.money).toString(), this.cursorX, 6, 37);
        this.graphics.setClip(0, 0, 240, 320);

        this.cursorX += GameConstants.labelWidths[1];
        this.graphics.drawLine(this.cursorX, this.cursorY, this.cursorX, 12);

        // Content starts at y=18, 6 pixels below the header rule; the table below then runs:
        // headings from 18, rule at 32, data row 32 to 44, bottom rule at 44.
        this.cursorY += 18;

        if (this.state == 0) {
            this.cursorX = 0;

            int idWidth = GameCanvas.textRenderer.getTextWidth(4, "000");
            // Column widths: e.g. idWidth 18 gives nameWidth 120 + 9 = 129; totalWidth is the five
            // columns plus 20 pixels of gaps.
            int nameWidth = 120 + idWidth / 2;
            int costWidth = GameCanvas.textRenderer.getTextWidth(4, "00");
            int categoryWidth = GameConstants.labelWidths[6];
            int countWidth = GameConstants.labelWidths[5] + idWidth / 2;
            int totalWidth = idWidth + nameWidth + costWidth + categoryWidth + countWidth + 20;

            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.setStrokeStyle(Graphics.SOLID);
            // The 26-pixel outline spans the heading row and the data row; each divider is 12+12+2
            // tall for the same reason.
            this.graphics.drawRect(this.cursorX, this.cursorY, 240, 26);
            this.graphics.setStrokeStyle(Graphics.DOTTED);

            // Dividers sit at a running x: each column's width plus a 4-pixel gap.
            this.cursorX += idWidth + 4;
            this.graphics.drawLine(this.cursorX, this.cursorY, this.cursorX, this.cursorY + 12 + 12 + 2);

            this.cursorX += nameWidth + 4;
            this.graphics.drawLine(this.cursorX, this.cursorY, this.cursorX, this.cursorY + 12 + 12 + 2);

            this.cursorX += costWidth + 4;
            this.graphics.drawLine(this.cursorX, this.cursorY, this.cursorX, this.cursorY + 12 + 12 + 2);

            this.cursorX += categoryWidth + 4;
            this.graphics.drawLine(this.cursorX, this.cursorY, this.cursorX, this.cursorY + 12 + 12 + 2);

            this.graphics.setStrokeStyle(Graphics.SOLID);
            this.cursorX = 2 + idWidth / 2;
            GameCanvas.textRenderer.drawText(this.graphics, 4, GameCanvas.strings[482], this.cursorX, this.cursorY + 6, 41);

            this.cursorX += 8 + idWidth / 2;
            GameCanvas.textRenderer.drawText(this.graphics, 4, GameCanvas.strings[481], this.cursorX, this.cursorY + 6, 35);

            // Centres the cost label in the cost column: the column start plus half the column
            // width minus half the label width.
            this.cursorX += nameWidth + 2 + (costWidth / 2 - GameConstants.labelWidths[3] / 2);
            // The three label images are drawn one pixel lower than the text headings.
            this.cursorY++;
            this.graphics.setClip(this.cursorX, this.cursorY, GameConstants.labelWidths[3], 12);
            this.graphics.drawImage(GameCanvas.images[88], this.cursorX - GameConstants.labelOffsets[3], this.cursorY);

            this.cursorX += costWidth / 2 + GameConstants.labelWidths[3] / 2 + 4 + (categoryWidth / 2 - GameConstants.labelWidths[4] / 2);
            this.graphics.setClip(this.cursorX, this.cursorY, GameConstants.labelWidths[4], 12);
            this.graphics.drawImage(GameCanvas.images[88], this.cursorX - GameConstants.labelOffsets[4], this.cursorY);

            this.cursorX += 4 + (categoryWidth / 2 + GameConstants.labelWidths[4] / 2) + (countWidth / 2 - GameConstants.labelWidths[5] / 2);
            this.graphics.setClip(this.cursorX, this.cursorY, GameConstants.labelWidths[5], 12);
            this.graphics.drawImage(GameCanvas.images[88], this.cursorX - GameConstants.labelOffsets[5], this.cursorY);
            this.graphics.setClip(0, 0, 240, 320);

            this.cursorX = 0;
            // 13 pixels down (12 plus the 1 added above) reaches the rule between headings and
            // data row.
            this.cursorY += 13;
            this.graphics.drawLine(this.cursorX, this.cursorY, 240, this.cursorY);

            this.cursorX = 0;
            this.graphics.setColor(0x000000);
            // The data row is filled black across totalWidth, then white dotted dividers are drawn
            // over it, limited by this row's clip.
            this.graphics.setClip(this.cursorX, this.cursorY, totalWidth, 12);
            this.graphics.fillRect(this.cursorX, this.cursorY, totalWidth, 12);
            this.graphics.setColor(0xffffff);
            this.graphics.setStrokeStyle(Graphics.DOTTED);

            this.cursorX += idWidth + 4;
            this.graphics.drawLine(this.cursorX, this.cursorY, this.cursorX, this.cursorY + 12 + 12 + 2);

            this.cursorX += nameWidth + 4;
            this.graphics.drawLine(this.cursorX, this.cursorY, this.cursorX, this.cursorY + 12 + 12 + 2);

            this.cursorX += costWidth + 4;
            this.graphics.drawLine(this.cursorX, this.cursorY, this.cursorX, this.cursorY + 12 + 12 + 2);

            this.cursorX += categoryWidth + 4;
            this.graphics.drawLine(this.cursorX, this.cursorY, this.cursorX, this.cursorY + 12 + 12 + 2);
            this.graphics.setStrokeStyle(Graphics.SOLID);
            // Back to black so later rules and text are not drawn in white.
            this.graphics.setColor(0x000000);

            if (this.selectedItem != -1) {
                this.cursorX = 0;
                this.cursorX += 2;
                GameCanvas.textRenderer.drawText(this.graphics, 5, new StringBuffer().append("").append(DefinitionTable.definitions[this.selectedItem].getId()).toString(), this.cursorX, this.cursorY + 6, 35);

                this.cursorX += idWidth + 6;
                GameCanvas.textRenderer.drawText(this.graphics, 5, GameCanvas.strings[DefinitionTable.definitions[this.selectedItem].getNameKey()].toUpperCase(), this.cursorX, this.cursorY + 6, 35);

                this.cursorX += nameWidth + 2 + costWidth / 2;
                GameCanvas.textRenderer.drawText(this.graphics, 5, new StringBuffer().append("").append(DefinitionTable.definitions[this.selectedItem].getCost()).toString(), this.cursorX, this.cursorY + 6, 41);

                // Skips from the cost column to centre the category label image for the selected
                // definition.
                this.cursorX += costWidth / 2 - 2 + (categoryWidth - GameConstants.labelWidths[6 + DefinitionTable.definitions[this.selectedItem].getCategory()] / 2);
                this.graphics.setClip(this.cursorX, this.cursorY, GameConstants.labelWidths[16 + DefinitionTable.definitions[this.selectedItem].getCategory()], 12);
                this.graphics.drawImage(GameCanvas.images[88], this.cursorX - GameConstants.labelOffsets[16 + DefinitionTable.definitions[this.selectedItem].getCategory()], this.cursorY);

                this.cursorX += 6 + (categoryWidth / 2 + GameConstants.labelWidths[16 + DefinitionTable.definitions[this.selectedItem].getCategory()] / 2) + (countWidth / 2 - GameConstants.labelWidths[5] / 2);
                // Count text, e.g. count 2, max 5 and owned 3 gives "2/5(1)".
                GameCanvas.textRenderer.drawText(this.graphics, 12, new StringBuffer().append(DefinitionTable.definitions[this.selectedItem].getCount()).append("/").append(DefinitionTable.definitions[this.selectedItem].getMax()).append("(").append(DefinitionTable.definitions[this.selectedItem].getOwned() - DefinitionTable.definitions[this.selectedItem].getCount()).append(")").toString(), this.cursorX, this.cursorY + 7, 35);
            }

            // Moves to the bottom rule of the table, at the end of the data row.
            this.cursorY += 12;
            this.cursorX = 0;
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.setStrokeStyle(Graphics.SOLID);
            this.graphics.drawLine(this.cursorX, this.cursorY, 240, this.cursorY);
            this.graphics.setStrokeStyle(Graphics.DOTTED);
            this.graphics.setClip(0, 0, 240, 320);
            // The dotted line at x=120 splits the area below into the card preview (left half,
            // centred at x=60) and the description (from x=126).
            this.graphics.drawLine(120, this.cursorY, 120, this.cursorY + this.boxHeight + 12);

            if (this.selectedItem != -1) {
                // Centres the frame in the left half, e.g. boxWidth 100 gives x=10.
                this.cursorX = 60 - this.boxWidth / 2;
                this.cursorY += 6;
                int x = this.cursorX;
                int y = this.cursorY;
                int index = this.selectedItem;
                Image icon = null;
                Image frame = null;

                // Category picks the frame and icon; category 3 also picks the icon by type: 4,
                // 12, 11 or any other.
                switch (DefinitionTable.definitions[index].getCategory()) {
                    case 0:
                        icon = GameCanvas.images[52];
                        frame = GameCanvas.images[68];
                        break;
                    case 1:
                        icon = GameCanvas.images[48];
                        frame = GameCanvas.images[66];
                        break;
                    case 2:
                        icon = GameCanvas.images[51];
                        frame = GameCanvas.images[67];
                        break;
                    case 3:
                        if (DefinitionTable.definitions[index].getType() == 4) {
                            icon = GameCanvas.images[53];
                        } else if (DefinitionTable.definitions[index].getType() == 12) {
                            icon = GameCanvas.images[54];
                        } else if (DefinitionTable.definitions[index].getType() == 11) {
                            icon = GameCanvas.images[55];
                        } else {
                            icon = GameCanvas.images[50];
                        }
                        frame = GameCanvas.images[65];
                        break;
                    case 4:
                        icon = GameCanvas.images[49];
                        frame = GameCanvas.images[64];
                        break;
                }

                int lineHeight = GameCanvas.textRenderer.getLineHeight(0);
                // Clipping to the frame keeps the icon and card text inside the box.
                this.graphics.setClip(x, y, this.boxWidth, this.boxHeight);
                this.graphics.drawImage(frame, x, y);
                // The icon is centred horizontally (less 1 pixel), and its top is one seventh of
                // the spare height plus 1 down, e.g. boxHeight 80 and tileHeight 45 give 35 / 7 +
                // 1 = 6.
                this.graphics.drawImage(icon, x + (this.boxWidth / 2 - this.tileWidth / 2) - 1, y + (this.boxHeight - this.tileHeight) / 7 + 1);
                // Spacing 0 for the small card text; 266 sets it back to 1 for the description.
                GameCanvas.textRenderer.setLetterSpacing(0);

                GameCanvas.textRenderer.getTextWidth(7, GameCanvas.strings[57 + DefinitionTable.definitions[index].getEffectType()].toUpperCase());
                // Effect name strings[57 + effectType] is drawn at the icon's top edge; the cost
                // follows at the icon's right side.
                GameCanvas.textRenderer.drawText(this.graphics, 7, GameCanvas.strings[57 + DefinitionTable.definitions[index].getEffectType()].toUpperCase(), x + ((this.boxWidth - 2) / 2 - this.tileWidth / 2), y + (this.boxHeight - this.tileHeight) / 7 + 1, 19);

                GameCanvas.textRenderer.getTextWidth(8, new StringBuffer().append("").append(DefinitionTable.definitions[index].getCost()).toString());
                GameCanvas.textRenderer.drawText(this.graphics, 8, new StringBuffer().append("").append(DefinitionTable.definitions[index].getCost()).toString(), x + (this.boxWidth / 2 - this.tileWidth / 2) - 2 + this.tileWidth - 1, y + (this.boxHeight - this.tileHeight) / 7 + 1, 21);

                GameCanvas.textRenderer.getTextWidth(0, GameCanvas.strings[DefinitionTable.definitions[index].getNameKey()]);
                String shortName;

                // Names longer than 11 characters are cut to 11 plus ".", e.g. a 14-character name
                // shows its first 11 and a dot; names of length 0 or 1 skip this branch.
                if ((shortName = GameCanvas.strings[DefinitionTable.definitions[index].getNameKey()]).length() > 1) {
                    shortName = new StringBuffer().append(GameCanvas.strings[DefinitionTable.definitions[index].getNameKey()].substring(0, GameCanvas.strings[DefinitionTable.definitions[index].getNameKey()].length() > 11 ? 11 : GameCanvas.strings[DefinitionTable.definitions[index].getNameKey()].length())).append(GameCanvas.strings[DefinitionTable.definitions[index].getNameKey()].length() > 11 ? "." : "").toString();
                }

                // The name is centred on the frame's middle, half a line below its vertical
                // centre.
                GameCanvas.textRenderer.drawText(this.graphics, 0, shortName, x + this.boxWidth / 2, y + this.boxHeight / 2 + lineHeight / 2, 41);
                this.graphics.setColor(0x000000);
                GameCanvas.textRenderer.setLetterSpacing(1);
                String details = GameCanvas.strings[DefinitionTable.definitions[this.selectedItem].getDescriptionKey()];

                // Effect type 2 starts the description with a percentage line; "|" separates lines
                // for drawTextAligned.
                if (DefinitionTable.definitions[this.selectedItem].getEffectType() == 2) {
                    details = new StringBuffer().append(GameCanvas.strings[500]).append(":").append(DefinitionTable.definitions[this.selectedItem].getPercent()).append("%|").append(details).toString();
                }

                // Effect type 1 in category 0 gets a damage line (with " x stack" only when stack
                // exceeds 1) and a second percentage line.
                if (DefinitionTable.definitions[this.selectedItem].getEffectType() == 1 && DefinitionTable.definitions[this.selectedItem].getCategory() == 0) {
                    details = new StringBuffer().append(GameCanvas.strings[498]).append(":").append(DefinitionTable.definitions[this.selectedItem].getValue()).append(DefinitionTable.definitions[this.selectedItem].getStackCount() > 1 ? new StringBuffer().append(" x ").append(DefinitionTable.definitions[this.selectedItem].getStackCount()).toString() : "").append("|").append(GameCanvas.strings[499]).append(":").append(DefinitionTable.definitions[this.selectedItem].getChance()).append("%|").append(details).toString();
                }

                // Net change here is -6 +32 -32, undoing the +6 from 207; cursorY returns to the
                // table's bottom rule, so 289 measures from the same y whether or not a card is
                // shown.
                this.cursorY -= 6;
                this.cursorX = 126;
                this.cursorY += 32;
                // The description starts at x=126, 32 pixels below the table's bottom rule, in a
                // 102-pixel-wide area.
                GameCanvas.textRenderer.drawTextAligned(this.graphics, 4, details.toUpperCase(), this.cursorX, this.cursorY, 102, 18);
                this.cursorY -= 32;
            }

            this.cursorX = 0;
            // The next rule sits boxHeight + 12 below the table, e.g. boxHeight 80 puts it at 44 +
            // 92 = 136, and the name row is then placed 18 further down.
            this.cursorY += this.boxHeight + 12;
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.setStrokeStyle(Graphics.SOLID);
            this.graphics.drawLine(this.cursorX, this.cursorY, 240, this.cursorY);
            this.cursorY += 18;
            // The name row is centred on x=120, the middle of the screen.
            this.cursorX = 120;
            this.drawNameRow(this.cursorX, this.cursorY);
        }

        // In both message states the header is still drawn first, then drawMessage covers the
        // whole screen.
        if (this.state == 1) {
            this.drawMessage();
        }

        if (this.state == 2) {
            this.drawMessage();
        }

        // Restores the renderer's spacing so later screens are not drawn with this screen's
        // spacing.
        GameCanvas.textRenderer.resetLetterSpacing();
    }

    public final void handleInput() {
        // In state 0 the else-if chain takes one action per call: left, right, up, down, confirm,
        // then leave.
        switch (this.state) {
            case 0:
                // Bit 2 moves to the previous slot, wrapping from 0 to 5.
                if ((GameCanvas.inputMask & 2) != 0) {
                    this.letterIndex--;
                    if (this.letterIndex < 0) {
                        this.letterIndex = 5;
                    }
                    // Resyncs charIndex to the new slot's character.
                    this.charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".indexOf(this.nameChars[this.letterIndex]);
                    this.pressedArrows[0] = true;
                    // The same sound plays for each of the four moves.
                    GameCanvas.sound.play(0, 13, 0);
                } else if ((GameCanvas.inputMask & 8) != 0) {
                    this.letterIndex++;
                    if (this.letterIndex > 5) {
                        this.letterIndex = 0;
                    }
                    this.charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".indexOf(this.nameChars[this.letterIndex]);
                    this.pressedArrows[1] = true;
                    GameCanvas.sound.play(0, 13, 0);
                } else if ((GameCanvas.inputMask & 1) != 0) {
                    // Bit 1 steps back through the alphabet, wrapping from 'A' to '-' at index 26.
                    this.charIndex--;
                    if (this.charIndex < 0) {
                        this.charIndex = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ-").length() - 1;
                    }
                    this.nameChars[this.letterIndex] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(this.charIndex);
                    this.pressedArrows[2] = true;
                    GameCanvas.sound.play(0, 13, 0);
                } else if ((GameCanvas.inputMask & 4) != 0) {
                    // Bit 4 steps forward, wrapping from '-' back to 'A'.
                    this.charIndex++;
                    if (this.charIndex > ("ABCDEFGHIJKLMNOPQRSTUVWXYZ-").length() - 1) {
                        this.charIndex = 0;
                    }
                    this.nameChars[this.letterIndex] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(this.charIndex);
                    this.pressedArrows[3] = true;
                    GameCanvas.sound.play(0, 13, 0);
                } else if ((GameCanvas.inputMask & 0x10) != 0 || (GameCanvas.inputMask & 0x200) != 0) {
                    // Confirm is bit 0x10 or 0x200; the cursor returns to slot 0 either way.
                    this.letterIndex = 0;
                    int found = 0;
                    String typed;
                    int dashIndex;
                    // the entered code ends at the first '-'
                    if ((dashIndex = (typed = new String(this.nameChars)).indexOf("-")) != -1) {
                        // E.g. "AB-CDE" becomes "AB", a '-' in slot 0 gives an empty string, and
                        // text without '-' keeps all six characters.
                        typed = typed.substring(0, dashIndex);
                    }

                    int nameIndex = 0;
                    // The first matching name wins; codeCards is indexed in parallel with
                    // characterNames.
                    while (nameIndex < DefinitionTable.characterNames.length) {
                        if (typed.equals(DefinitionTable.characterNames[nameIndex])) {
                            found = 1;
                            int defId = DefinitionTable.codeCards[nameIndex];
                            // Unlocks the card and adds one to owned on every successful entry,
                            // including one that repeats an earlier code.
                            DefinitionTable.definitions[defId].unlock();
                            DefinitionTable.definitions[defId].setOwned(DefinitionTable.definitions[defId].getOwned() + 1);
                            this.selectedItem = defId;
                            break;
                        }
                        nameIndex++;
                    }

                    // On failure the selection is cleared and message 556 shown, while the typed
                    // text stays for editing; on success the slots go back to all 'A'.
                    if (found == 0) {
                        this.selectedItem = -1;
                        this.state = 1;
                        this.messageId = 556;
                    } else {
                        for (int index = 0; index < this.nameChars.length; index++) {
                            this.nameChars[index] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(0);
                        }
                    }
                    // Resyncs charIndex to slot 0 after the reset or the kept text.
                    this.charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".indexOf(this.nameChars[this.letterIndex]);
                } else if ((GameCanvas.inputMask & 0x100) != 0) {
                    // Bit 0x100 leaves this screen by asking GameCanvas for state 5.
                    GameCanvas.nextState = 5;
                }

                GameCanvas.clearKeys();
                return;
            case 1:
                // From the failure message either key returns to entry with the typed text intact.
                if ((GameCanvas.inputMask & 0x10) != 0 || (GameCanvas.inputMask & 0x200) != 0) {
                    this.state = 0;
                } else if ((GameCanvas.inputMask & 0x100) != 0) {
                    this.state = 0;
                }

                GameCanvas.clearKeys();
                return;
            case 2:
                // From the intro, confirm goes to entry, while bit 0x100 leaves the screen
                // directly.
                if ((GameCanvas.inputMask & 0x10) != 0 || (GameCanvas.inputMask & 0x200) != 0) {
                    this.state = 0;
                } else if ((GameCanvas.inputMask & 0x100) != 0) {
                    GameCanvas.nextState = 5;
                }

                GameCanvas.clearKeys();
                break;
        }
    }

    private void drawMessage() {
        // Fills the entire screen black, hiding the header drawn earlier, then draws the message
        // at the centre (120, 160) within a 236-pixel width.
        this.graphics.setColor(0x000000);
        this.graphics.setClip(0, 0, 240, 320);
        this.graphics.fillRect(0, 0, 240, 320);
        GameCanvas.textRenderer.drawTextAligned(this.graphics, 5, GameCanvas.strings[this.messageId].toUpperCase(), 120, 160, 236, 40);
    }

    private void drawNameRow(int x, int y) {
        // Every letter cell uses the width of "W".
        int letterWidth = GameCanvas.textRenderer.getTextWidth(4, "W");
        // Centres the row on x: two arrows, six letters, five 10-pixel gaps, 12 pixels and two
        // extra letter widths, e.g. arrow 10 and letter 8 give 20+48+50+12+16 = 146 and startX =
        // 120 - 73 = 47.
        int startX = x - (2 * GameConstants.CARD_ARROW_W[6] + letterWidth * this.nameChars.length + 10 * (this.nameChars.length - 1) + 12 + letterWidth * 2) / 2;
        int rowY = y;
        int lineHeight = GameCanvas.textRenderer.getLineHeight(4);

        // Letters start 20 pixels below y, leaving room for the up arrow (14 high) and its 6-pixel
        // gap above the selected letter.
        rowY += 20;
        // Arrow sprites come from images[47]: left uses index 2, or 6 when pressed; the flag is
        // cleared once drawn, so a highlight lasts one frame.
        if (this.pressedArrows[0]) {
            // Top at lineHeight - 7 centres the 14-pixel arrow on the selected letter's box, whose
            // middle is lineHeight down.
            int arrowY = rowY + (lineHeight - 7);
            int arrowX = startX;

            this.graphics.setClip(arrowX, arrowY, GameConstants.CARD_ARROW_W[6], 14);
            this.graphics.drawImage(GameCanvas.images[47], arrowX - GameConstants.CARD_ARROW_X[6], arrowY);
            this.pressedArrows[0] = false;
        } else {
            int arrowY = rowY + (lineHeight - 7);
            int arrowX = startX;

            this.graphics.setClip(arrowX, arrowY, GameConstants.CARD_ARROW_W[2], 14);
            this.graphics.drawImage(GameCanvas.images[47], arrowX - GameConstants.CARD_ARROW_X[2], arrowY);
        }

        // First letter centre: past the left arrow, a 6-pixel gap and half a letter.
        int letterX = startX + (GameConstants.CARD_ARROW_W[6] + 6 + letterWidth / 2);

        for (int index = 0; index < this.nameChars.length; index++) {
            // Only the selected slot gets up and down arrows and a black box; up uses index 0 or
            // 4, down 1 or 5.
            if (index == this.letterIndex) {
                if (this.pressedArrows[2]) {
                    // All four up/down variants are centred using CARD_ARROW_W[4], so they are
                    // expected to be the same width.
                    int drawX = letterX - GameConstants.CARD_ARROW_W[4] / 2;
                    int topY = rowY - 14 - 6;

                    this.graphics.setClip(drawX, topY, GameConstants.CARD_ARROW_W[4], 14);
                    this.graphics.drawImage(GameCanvas.images[47], drawX - GameConstants.CARD_ARROW_X[4], topY);
                    this.pressedArrows[2] = false;
                } else {
                    int drawX = letterX - GameConstants.CARD_ARROW_W[4] / 2;
                    int topY = rowY - 14 - 6;

                    this.graphics.setClip(drawX, topY, GameConstants.CARD_ARROW_W[0], 14);
                    this.graphics.drawImage(GameCanvas.images[47], drawX - GameConstants.CARD_ARROW_X[0], topY);
                }

                this.graphics.setColor(0x000000);
                // The box is two letter widths wide, centred on letterX, and two lines tall.
                this.graphics.setClip(letterX - letterWidth, rowY, letterWidth * 2, lineHeight * 2);
                this.graphics.fillRect(letterX - letterWidth, rowY, letterWidth * 2, lineHeight * 2);
                GameCanvas.textRenderer.drawText(this.graphics, 5, new StringBuffer().append("").append(this.nameChars[index]).toString(), letterX, rowY + lineHeight / 2, 25);

                if (this.pressedArrows[3]) {
                    int drawX = letterX - GameConstants.CARD_ARROW_W[4] / 2;
                    // The down arrow sits 6 pixels below the box.
                    int topY = rowY + 6 + lineHeight * 2;

                    this.graphics.setClip(drawX, topY, GameConstants.CARD_ARROW_W[5], 14);
                    this.graphics.drawImage(GameCanvas.images[47], drawX - GameConstants.CARD_ARROW_X[5], topY);
                    this.pressedArrows[3] = false;
                } else {
                    int drawX = letterX - GameConstants.CARD_ARROW_W[4] / 2;
                    int topY = rowY + 6 + lineHeight * 2;

                    this.graphics.setClip(drawX, topY, GameConstants.CARD_ARROW_W[1], 14);
                    this.graphics.drawImage(GameCanvas.images[47], drawX - GameConstants.CARD_ARROW_X[1], topY);
                }
            } else {
                GameCanvas.textRenderer.drawText(this.graphics, 4, new StringBuffer().append("").append(this.nameChars[index]).toString(), letterX, rowY + lineHeight / 2, 25);
            }

            // Letter pitch is 10 + 1.5 letter widths, e.g. 8-pixel letters give 10 + 4 + 8 = 22.
            letterX += 10 + letterWidth / 2 + letterWidth;
        }

        // Steps back from the next, unused letter centre to the last letter's centre plus half a
        // letter, then adds 6, mirroring the gap after the left arrow.
        int endX = letterX - (letterWidth + 10);
        endX += 6;

        // Right arrow uses index 3, or 7 when pressed.
        if (this.pressedArrows[1]) {
            int arrowY = rowY + (lineHeight - 7);
            int arrowX = endX;

            this.graphics.setClip(arrowX, arrowY, GameConstants.CARD_ARROW_W[7], 14);
            this.graphics.drawImage(GameCanvas.images[47], arrowX - GameConstants.CARD_ARROW_X[7], arrowY);
            this.pressedArrows[1] = false;
        } else {
            int arrowY = rowY + (lineHeight - 7);
            int arrowX = endX;

            this.graphics.setClip(arrowX, arrowY, GameConstants.CARD_ARROW_W[3], 14);
            this.graphics.drawImage(GameCanvas.images[47], arrowX - GameConstants.CARD_ARROW_X[3], arrowY);
        }
    }
}
