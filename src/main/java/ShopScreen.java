/*
 * Runs a three-tab menu over the card definitions in DefinitionTable. One tab edits the deck held
 * in GameCanvas.pool, one fills that deck at random, and one spends GameCanvas.money to change
 * card stock. update() acts on the keys in GameCanvas.inputMask and sets needsRedraw, and paint()
 * draws only while that flag is set, then clears it. The integer mode selects both the key
 * handling and the drawing: 0 tab row, 1 deck list, 2 random-fill prompt, 3 purchase list, 4
 * message, 5 intro message. Lists are arrays of definition indices rebuilt when a tab is opened,
 * shown ten rows per page, with pageIndex and itemIndex shared as the cursor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All cursor, list and layout state lives in instance fields. The private draw helpers read
 * canvas, drawX and drawY, which paint sets before calling them, and they are called only from
 * paint.
 */
public final class ShopScreen
    implements GameConstants {

    /**
     * Starts on the tab row with tab 0 selected and needsRedraw set, so the first paint draws.
     */
    public ShopScreen() {
        selectedTab = 0;
        mode = 0;
        drawX = 0;
        drawY = 0;
        pageIndex = 0;
        itemIndex = 0;
        messageKey = 0;
        filteredCount = 0;
        filteredIndices = null;
        visibleCount = 0;
        visibleIndices = null;
        filteredPageCount = 0;
        visiblePageCount = 0;
        confirmPending = false;
        repeatTimer = 0;
        needsRedraw = true;
        // Loading must happen before the shopIntroPending check and before the image sizes are
        // read below, since both come from the game state.
        GameCanvas.loadGame(15);
        // When the intro flag is set, mode 5 shows message 552 once. The flag is cleared so later
        // instances start on the tab row.
        if (GameCanvas.shopIntroPending) {
            mode = 5;
            messageKey = 552;
            GameCanvas.shopIntroPending = false;
        }
        // There are five slots, one per category value 0 to 4, matching the cases in drawItemCard
        // and the five-column footer loops. A getCategory() outside that range would throw an
        // array index exception where the counts are gathered.
        categoryCounts = new int[5];
        // Icon and slot sizes are read once from images 52 and 68, which are the category 0 icon
        // and background in drawItemCard. They are used to place the preview for every category.
        iconWidth = GameCanvas.imageWidths[52];
        iconHeight = GameCanvas.imageHeights[52];
        slotWidth = GameCanvas.imageWidths[68];
        slotHeight = GameCanvas.imageHeights[68];
    }

    /**
     * Collects, in table order, the indices of definitions that are both unlocked and upgradable.
     * The first pass counts so the array can be sized exactly, and the second fills it. Both
     * passes must use the same test, or the fill would overrun the array or leave unused zero
     * entries.
     */
    private void rebuildVisibleList() {
        visibleCount = 0;
        visibleIndices = null;
        for (int i = 0; i < DefinitionTable.definitions.length; i++) {
            if (DefinitionTable.definitions[i].isUnlocked() && DefinitionTable.definitions[i].isUpgradable()) {
                visibleCount++;
            }
        }
        visibleIndices = new int[visibleCount];
        int j = 0;
        for (int i = 0; i < DefinitionTable.definitions.length; i++) {
            if (DefinitionTable.definitions[i].isUnlocked() && DefinitionTable.definitions[i].isUpgradable()) {
                visibleIndices[j++] = i;
            }
        }
        // The page count is rounded up. 23 entries give 23 / 10 = 2, plus one for the remainder of
        // 3, so 3 pages; 20 give exactly 2; 0 give 0.
        visiblePageCount = visibleCount / 10;
        if (visibleCount % 10 != 0) {
            visiblePageCount++;
        }
    }

    /**
     * Draws the whole screen only when needsRedraw is set, otherwise the previous frame stays.
     * drawX and drawY start at 0 on every call and act as a pen position, so the list helpers
     * continue just under the tab row.
     */
    public final void paint(Painter painter) {
        drawX = 0;
        drawY = 0;
        // Stored so the private draw helpers use the same painter without it being passed to each.
        canvas = painter;
        GameCanvas.textRenderer.setLetterSpacing(1);
        if (needsRedraw) {
            // Modes 4 and 5 cover the whole screen with drawMessage, so the background, title bar
            // and tabs are skipped for them.
            if (mode != 4 && mode != 5) {
                int titleWidth = GameCanvas.textRenderer.getTextWidth(4, GameCanvas.strings[480]);
                int goldWidth = GameCanvas.textRenderer.getTextWidth(4, "0000000");
                // Image 87 holds six tab frames side by side, and each tab is one sixth of its
                // width. Frames 0 to 2 are drawn for unselected tabs and frames 3 to 5 for the
                // selected one.
                int tabWidth = GameCanvas.imageWidths[87] / 6;
                int tabHeight = GameCanvas.imageHeights[87];
                // Title bar: a white 12-pixel strip with a black rule under it. Label sprites, the
                // title text and the money value follow, separated by dotted lines and laid out
                // left to right by advancing drawX.
                canvas.setClip(drawX, drawY, 240, 320);
                canvas.drawImage(GameCanvas.images[40], drawX, drawY);
                canvas.setColor(0xffffff);
                canvas.fillRect(drawX, drawY, 240, 12);
                canvas.setColor(0);
                canvas.drawLine(drawX, 12, 240, 12);
                drawX += 2;
                // Image 88 is a sheet of labels: clipping to labelWidths[n] and drawing the sheet
                // shifted left by labelOffsets[n] shows only label n. The clip is set back to the
                // full 240 by 320 screen afterwards so later drawing is not cut off.
                canvas.setClip(drawX, drawY, GameConstants.labelWidths[0], 12);
                canvas.drawImage(GameCanvas.images[88], drawX - GameConstants.labelOffsets[0], drawY);
                canvas.setClip(0, 0, 240, 320);
                canvas.setStrokeStyle(Graphics.DOTTED);
                drawX += 2 + GameConstants.labelWidths[0];
                canvas.drawLine(drawX, drawY, drawX, 12);
                drawX += 3;
                // The title is string 480 drawn in font 4. titleWidth, measured above with the
                // same font and string, moves the pen past it to the next separator.
                GameCanvas.textRenderer.drawText(canvas, 4, GameCanvas.strings[480], drawX, 6, 35);
                drawX += titleWidth + 2 + GameConstants.labelWidths[0];
                canvas.drawLine(drawX, drawY, drawX, 12);
                drawX += 3;
                canvas.setClip(drawX, drawY, GameConstants.labelWidths[1], 12);
                canvas.drawImage(GameCanvas.images[88], drawX - GameConstants.labelOffsets[1], drawY);
                // Room the width of "0000000" in font 4 is left for the money, so up to seven
                // digits fit before the closing separator.
                drawX += GameConstants.labelWidths[1] + 2 + goldWidth + 1;
                GameCanvas.textRenderer.drawText(canvas, 4, "" + GameCanvas.money, drawX, 6, 37);
                canvas.setClip(0, 0, 240, 320);
                drawX += GameConstants.labelWidths[1];
                canvas.drawLine(drawX, drawY, drawX, 12);
                // Tabs start 18 pixels down. Three tabs with two 6-pixel gaps are centred on x
                // 120: with a tabWidth of 60 the row is 192 wide and starts at x 24.
                drawY += 18;
                drawX = 120 - (tabWidth * 3 + 12) / 2;
                for (int tab = 0; tab < 3; tab++) {
                    // Each tab clips to its own rectangle, so only one frame of the sheet shows
                    // through.
                    canvas.setClip(drawX + tab * (tabWidth + 6), drawY, tabWidth, tabHeight);
                    if (tab == selectedTab) {
                        // The sheet is shifted so that frame tab + 3 lands in the clip. For tab 1
                        // the shift is tabWidth * 4 from the tab's x, which shows the second of
                        // the selected frames.
                        canvas.drawImage(GameCanvas.images[87], drawX + tab * (tabWidth + 6) - (tabWidth * tab + tabWidth * 3), drawY);
                        if (mode == 0) {
                            // Only on the tab row, the selected tab's string, 487 plus the tab
                            // number, is shown centred in the middle of the screen.
                            GameCanvas.textRenderer.drawTextAligned(canvas, 4, GameCanvas.strings[tab + 487], 120, 160, 240, 40);
                        }
                    } else {
                        // Unselected tabs shift the sheet by tabWidth * tab, which shows frame tab
                        // from the first three.
                        canvas.drawImage(GameCanvas.images[87], drawX + tab * (tabWidth + 6) - tabWidth * tab, drawY);
                    }
                }
                // In the deck list the tab row also shows string 543 with the deck total and pool
                // capacity, such as 12/30, placed just right of the third tab.
                if (mode == 1) {
                    GameCanvas.textRenderer.drawTextAligned(canvas, 4, GameCanvas.strings[543] + " " + sumCategoryCounts() + "/" + GameCanvas.pool.getCapacity(), drawX + 3 * (tabWidth + 6), drawY + tabHeight / 2, 240, 35);
                }
                // drawY is left 6 pixels under the tab row, which is where drawItemList and
                // drawUpgradeList start their table box.
                drawY += tabHeight + 6;
                canvas.setStrokeStyle(Graphics.SOLID);
            }
            if (mode == 1) {
                drawItemList();
            }
            if (mode == 4) {
                drawMessage();
            }
            if (mode == 2) {
                // Mode 2 draws only text under the tab row: string 488 at the current pen height
                // and string 501 centred mid screen.
                GameCanvas.textRenderer.drawText(canvas, 4, GameCanvas.strings[488].toUpperCase(), 120, drawY, 24);
                GameCanvas.textRenderer.drawTextAligned(canvas, 4, GameCanvas.strings[501].toUpperCase(), 120, 160, 228, 40);
            }
            if (mode == 3) {
                drawUpgradeList();
            }
            if (mode == 5) {
                drawMessage();
            }
        }
        // Letter spacing is set to 1 at the start and changed by the helpers, so it is reset here
        // whichever branch ran.
        GameCanvas.textRenderer.resetLetterSpacing();
        needsRedraw = false;
    }

    /**
     * Advances the screen by one frame from the keys held in GameCanvas.inputMask. Most branches call
     * GameCanvas.clearKeys(), so one press acts only once. Holding up or down in the lists repeats,
     * throttled by repeatTimer.
     */
    public final void update() {
        System.currentTimeMillis();
        switch (mode) {
            case 0:
                // Bits 2 and 8 move the tab choice back and forward, wrapping round the three
                // tabs; going back from tab 0 gives tab 2.
                if ((GameCanvas.inputMask & 2) != 0) {
                    selectedTab--;
                    if (selectedTab < 0) {
                        selectedTab = 2;
                    }
                    needsRedraw = true;
                } else if ((GameCanvas.inputMask & 8) != 0) {
                    selectedTab++;
                    if (selectedTab > 2) {
                        selectedTab = 0;
                    }
                    needsRedraw = true;
                } else if ((GameCanvas.inputMask & 0x10) != 0
                           || (GameCanvas.inputMask & 0x200) != 0) {
                    // Tab n opens mode n + 1, with the cursor put on the first row of the first
                    // page.
                    mode = selectedTab + 1;
                    itemIndex = 0;
                    pageIndex = 0;
                    // Modes 1 and 2 share filteredIndices, which holds all unlocked definitions;
                    // mode 3 uses visibleIndices instead.
                    if (mode != 3) {
                        filteredCount = 0;
                        filteredIndices = null;
                        for (int i = 0; i < DefinitionTable.definitions.length; i++) {
                            if (DefinitionTable.definitions[i].isUnlocked()) {
                                filteredCount++;
                            }
                        }
                        // categoryCounts is rebuilt from zero out of each unlocked card's
                        // getCount(), adding only positive counts to that card's category.
                        for (int i = 0; i < categoryCounts.length; i++) {
                            categoryCounts[i] = 0;
                        }
                        // The same two-pass count-then-fill as rebuildVisibleList is used here,
                        // with the category totals gathered during the fill pass.
                        filteredIndices = new int[filteredCount];
                        int j = 0;
                        for (int i = 0; i < DefinitionTable.definitions.length; i++) {
                            if (DefinitionTable.definitions[i].isUnlocked()) {
                                filteredIndices[j++] = i;
                                if (DefinitionTable.definitions[i].getCount() > 0) {
                                    categoryCounts[DefinitionTable.definitions[i].getCategory()]
                                        += DefinitionTable.definitions[i].getCount();
                                }
                            }
                        }
                        filteredPageCount = filteredCount / 10;
                        if (filteredCount % 10 != 0) {
                            filteredPageCount++;
                        }
                    } else {
                        rebuildVisibleList();
                    }
                    // An empty list (no card owned, or none upgradable) is not opened.
                    if (mode == 1 && filteredCount == 0 || mode == 3 && visibleCount == 0) {
                        mode = 0;
                    }
                    // The sound plays and a redraw is requested even when the list was empty and
                    // mode went back to 0. Mode 2 has no emptiness check: with no unlocked card
                    // its fill sees a totalStock of 0 and stops at once.
                    GameCanvas.sound.play(0, 12, 0);
                    needsRedraw = true;
                } else if ((GameCanvas.inputMask & 0x100) != 0) {
                    // On the tab row, the 0x100 key sets GameCanvas.nextState to 5 and leaves mode
                    // unchanged.
                    GameCanvas.nextState = 5;
                }
                // Keys are cleared on every tab-row frame, so each tab move or open needs a fresh
                // press.
                GameCanvas.clearKeys();
                break;
            case 1:
                // In this list repeatTimer drops on every frame, whether or not a key is held. It
                // is set to 2 after a move, so a held key moves on every second frame: 2, then 1,
                // then 0, which moves again.
                repeatTimer--;
                if ((GameCanvas.inputMask & 1) != 0) {
                    if (repeatTimer <= 0) {
                        itemIndex--;
                        // Moving up past the first row of a page turns back one page, for example
                        // from item 10 on page 1 to item 9 on page 0. From item 0 the page becomes
                        // -1 and wraps to the last page, and the item then wraps to the last entry
                        // as well.
                        if (itemIndex < pageIndex * 10) {
                            pageIndex--;
                        }
                        if (pageIndex < 0) {
                            pageIndex = filteredPageCount - 1;
                        }
                        if (itemIndex < 0) {
                            itemIndex = filteredCount - 1;
                            pageIndex = filteredPageCount - 1;
                        }
                        repeatTimer = 2;
                        needsRedraw = true;
                    }
                } else if ((GameCanvas.inputMask & 4) != 0) {
                    if (repeatTimer <= 0) {
                        itemIndex++;
                        // Moving down onto row 10 of a page opens the next page. Moving past the
                        // last item wraps to item 0 on page 0.
                        if (itemIndex == pageIndex * 10 + 10) {
                            pageIndex++;
                        }
                        if (itemIndex > filteredCount - 1) {
                            itemIndex = 0;
                            pageIndex = 0;
                        }
                        repeatTimer = 2;
                        needsRedraw = true;
                    }
                } else if ((GameCanvas.inputMask & 8) != 0) {
                    // Adding one copy needs three things: the card is under its max in the deck,
                    // it has unused stock (owned minus count), and the deck total is below the
                    // pool capacity. With a capacity of 30 and 30 cards already in, nothing is
                    // added.
                    int count = DefinitionTable.definitions[filteredIndices[itemIndex]].getCount();
                    if (count < DefinitionTable.definitions[filteredIndices[itemIndex]].getMax()
                        && DefinitionTable.definitions[filteredIndices[itemIndex]].getOwned() - count > 0
                        && GameCanvas.pool.getCapacity() > sumCategoryCounts()) {
                        GameCanvas.sound.play(0, 13, 0);
                        // categoryCounts is updated by hand together with addCard, so the footer
                        // total and the capacity check follow the change without a rebuild.
                        categoryCounts[DefinitionTable.definitions[filteredIndices[itemIndex]]
                            .getCategory()]++;
                        GameCanvas.pool.addCard(filteredIndices[itemIndex]);
                        needsRedraw = true;
                    }
                    GameCanvas.clearKeys();
                } else if ((GameCanvas.inputMask & 2) != 0) {
                    int count = DefinitionTable.definitions[filteredIndices[itemIndex]].getCount();
                    // A copy can be taken out only if one is in the deck and the total stays at
                    // least 10 afterwards: a total of 11 drops to 10, while a total of 10 is
                    // refused.
                    if (count > 0 && sumCategoryCounts() > 10) {
                        GameCanvas.sound.play(0, 13, 0);
                        categoryCounts[DefinitionTable.definitions[filteredIndices[itemIndex]]
                            .getCategory()]--;
                        GameCanvas.pool.removeCard(filteredIndices[itemIndex]);
                        needsRedraw = true;
                    }
                    GameCanvas.clearKeys();
                } else if ((GameCanvas.inputMask & 0x10) != 0
                           || (GameCanvas.inputMask & 0x200) != 0) {
                    // Both keys leave through a message: 485 after the confirm keys, 486 after
                    // 0x100. Only 485 saves when it is confirmed in mode 4.
                    messageKey = 485;
                    mode = 4;
                    GameCanvas.clearKeys();
                    needsRedraw = true;
                } else if ((GameCanvas.inputMask & 0x100) != 0) {
                    messageKey = 486;
                    mode = 4;
                    GameCanvas.clearKeys();
                    needsRedraw = true;
                }
                break;
            case 2:
                if ((GameCanvas.inputMask & 0x10) != 0
                    || (GameCanvas.inputMask & 0x200) != 0) {
                    // Fill the deck at random: cards of type 12 first, then any owned card
                    int added = 0;
                    int amount = 0;
                    int maxAmount = 0;
                    int totalStock = 0;
                    int slot = 0;
                    // The pool is emptied first, so added counts only the cards placed during this
                    // fill.
                    GameCanvas.pool.clear();
                    for (int i = 0; i < filteredIndices.length; i++) {
                        // Cards of type 12 are placed first, each with a random amount from 1 up
                        // to the smaller of its free places under max and its unused stock. For
                        // example, stock 5, count 1 and max 3 give a maxAmount of 2.
                        if (DefinitionTable.definitions[filteredIndices[i]].getType() == 12) {
                            slot = i;
                            if (DefinitionTable.definitions[filteredIndices[slot]].getCount()
                                < DefinitionTable.definitions[filteredIndices[slot]].getMax()) {
                                if (DefinitionTable.definitions[filteredIndices[slot]].getOwned()
                                    - DefinitionTable.definitions[filteredIndices[slot]].getCount() > 0) {
                                    maxAmount = (DefinitionTable.definitions[filteredIndices[slot]]
                                               .getOwned()
                                           - DefinitionTable.definitions[filteredIndices[slot]]
                                                 .getCount()
                                           >= DefinitionTable.definitions[filteredIndices[slot]]
                                                  .getMax() - DefinitionTable.definitions[filteredIndices[slot]].getCount())
                                        ? DefinitionTable.definitions[filteredIndices[slot]]
                                              .getMax() - DefinitionTable.definitions[filteredIndices[slot]].getCount()
                                        : (DefinitionTable.definitions[filteredIndices[slot]]
                                               .getOwned()
                                           - DefinitionTable.definitions[filteredIndices[slot]]
                                                 .getCount());
                                    // amount is drawn by randomInt between 1 and maxAmount, and
                                    // each copy goes into the pool with its own addCard call.
                                    amount = GameCanvas.randomInt(1, maxAmount);
                                    for (int k = 1; k <= amount; k++) {
                                        GameCanvas.pool.addCard(filteredIndices[slot]);
                                        added++;
                                    }
                                }
                            }
                        }
                        // totalStock counts the copies of every owned card that fit under its max,
                        // including the type 12 cards, and bounds the loop below along with the
                        // capacity.
                        totalStock += Math.min(DefinitionTable.definitions[filteredIndices[i]].getOwned(), DefinitionTable.definitions[filteredIndices[i]].getMax());
                    }
                    // The loop leaves only through the break at the top, once added reaches the
                    // pool capacity or totalStock. Picks that are already at max or have no unused
                    // stock add nothing, and the loop draws again.
                    do {
                        if (added >= GameCanvas.pool.getCapacity() || added >= totalStock) {
                            break;
                        }
                        // pick is a random position in filteredIndices, so any unlocked card can
                        // be drawn, including the type 12 cards already placed above.
                        int pick = GameCanvas.randomInt(0, filteredIndices.length - 1);
                        if (DefinitionTable.definitions[filteredIndices[pick]].getCount()
                            < DefinitionTable.definitions[filteredIndices[pick]].getMax()
                            && DefinitionTable.definitions[filteredIndices[pick]].getOwned()
                                   - DefinitionTable.definitions[filteredIndices[pick]]
                                         .getCount()
                                   > 0) {
                            maxAmount = (DefinitionTable.definitions[filteredIndices[pick]].getOwned()
                                       - DefinitionTable.definitions[filteredIndices[pick]]
                                             .getCount()
                                   >= DefinitionTable.definitions[filteredIndices[pick]].getMax() - DefinitionTable.definitions[filteredIndices[pick]].getCount())
                                ? DefinitionTable.definitions[filteredIndices[pick]].getMax() - DefinitionTable.definitions[filteredIndices[pick]].getCount()
                                : (DefinitionTable.definitions[filteredIndices[pick]].getOwned()
                                   - DefinitionTable.definitions[filteredIndices[pick]].getCount());
                            amount = GameCanvas.randomInt(1, maxAmount);
                            for (int k = 1; k <= amount; k++) {
                                GameCanvas.pool.addCard(filteredIndices[pick]);
                                added++;
                                // Stops in the middle of a batch when the pool becomes full, so a
                                // large amount never places more cards than the capacity; the
                                // check at the top then ends the fill.
                                if (added == GameCanvas.pool.getCapacity()) {
                                    break;
                                }
                            }
                        }
                    } while (true);
                    // After filling, or on 0x100, the screen returns to the tab row;
                    // categoryCounts is not recomputed in this branch.
                    mode = 0;
                    needsRedraw = true;
                } else if ((GameCanvas.inputMask & 0x100) != 0) {
                    mode = 0;
                    needsRedraw = true;
                }
                // Keys are cleared whatever was pressed, so a held confirm key fills the deck only
                // once.
                GameCanvas.clearKeys();
                break;
            case 3:
                // Here repeatTimer falls only while a key is held and no move happens. It is 2
                // after a move, so a held key moves on every third frame: 2 to 1, 1 to 0, then a
                // move. It is not lowered while no key is held.
                if ((GameCanvas.inputMask & 1) != 0) {
                    if (repeatTimer <= 0) {
                        itemIndex--;
                        if (itemIndex < pageIndex * 10) {
                            pageIndex--;
                        }
                        if (pageIndex < 0) {
                            pageIndex = visiblePageCount - 1;
                        }
                        if (itemIndex < 0) {
                            itemIndex = visibleCount - 1;
                            pageIndex = visiblePageCount - 1;
                        }
                        repeatTimer = 2;
                        needsRedraw = true;
                    } else {
                        repeatTimer--;
                    }
                } else if ((GameCanvas.inputMask & 4) != 0) {
                    if (repeatTimer <= 0) {
                        itemIndex++;
                        if (itemIndex == pageIndex * 10 + 10) {
                            pageIndex++;
                        }
                        if (itemIndex > visibleCount - 1) {
                            itemIndex = 0;
                            pageIndex = 0;
                        }
                        repeatTimer = 2;
                        needsRedraw = true;
                    } else {
                        repeatTimer--;
                    }
                } else if ((GameCanvas.inputMask & 0x10) != 0
                           || (GameCanvas.inputMask & 0x200) != 0) {
                    // A purchase needs money of at least the price of the card under the cursor.
                    // With too little money the keys are just cleared and nothing is redrawn.
                    if (GameCanvas.money >= DefinitionTable.definitions[visibleIndices[itemIndex]].getPrice()) {
                        needsRedraw = true;
                        int boughtIndex = visibleIndices[itemIndex];
                        // getUpgradeId names, by card id rather than table index, the card that
                        // receives the extra stock.
                        int groupId = DefinitionTable.definitions[boughtIndex].getUpgradeId();
                        int groupIndex = 0;
                        // The card whose id equals the bought card's groupId gets one more stock
                        // after unlock(). If no card matches, index 0 is changed instead.
                        for (int i = 0; i < DefinitionTable.definitions.length; i++) {
                            if (DefinitionTable.definitions[i].getId() == groupId) {
                                groupIndex = i;
                                break;
                            }
                        }
                        DefinitionTable.definitions[groupIndex].unlock();
                        DefinitionTable.definitions[groupIndex].setOwned(DefinitionTable.definitions[groupIndex].getOwned() + 1);
                        // When every copy of the bought card is in the deck, one is taken out of
                        // the deck first, so count never goes above the lowered stock.
                        if (DefinitionTable.definitions[boughtIndex].getOwned()
                            == DefinitionTable.definitions[boughtIndex].getCount()) {
                            GameCanvas.pool.removeCard(boughtIndex);
                        }
                        // A bought card with one or no stock left is locked before its stock is
                        // lowered, so it leaves the purchase list when the list is rebuilt below.
                        // Example: owned 1 and count 1 first removes one copy from the deck, then
                        // locks the card and leaves owned at 0.
                        if (DefinitionTable.definitions[boughtIndex].getOwned() <= 1) {
                            DefinitionTable.definitions[boughtIndex].lock();
                        }
                        DefinitionTable.definitions[boughtIndex].setOwned(DefinitionTable.definitions[boughtIndex].getOwned() - 1);
                        // Money is lowered by the bought card's price after the stock changes
                        // above.
                        GameCanvas.money -= DefinitionTable.definitions[boughtIndex].getPrice();
                        // Message 503 is shown in mode 4 with confirmPending set, so confirming
                        // returns to this list rather than to the tab row.
                        messageKey = 503;
                        confirmPending = true;
                        // The list is rebuilt right away because the purchase can change what is
                        // owned; itemIndex is moved back when it points past the new end.
                        rebuildVisibleList();
                        // Example: with 11 entries and the cursor on item 10, a purchase that
                        // locks a card leaves 10 entries, so the cursor moves to item 9 on page 0.
                        // If the list becomes empty the cursor becomes -1, and mode 4 then returns
                        // to the tab row instead of this list.
                        if (itemIndex > visibleCount - 1) {
                            itemIndex = visibleCount - 1;
                            pageIndex = itemIndex / 10;
                        }
                        mode = 4;
                    }
                    GameCanvas.clearKeys();
                } else if ((GameCanvas.inputMask & 0x100) != 0) {
                    // Leaving the purchase list with 0x100 saves at once, then returns to the tab
                    // row.
                    mode = 0;
                    GameCanvas.saveGame();
                    GameCanvas.clearKeys();
                    needsRedraw = true;
                }
                break;
            case 4:
                if ((GameCanvas.inputMask & 0x10) != 0
                    || (GameCanvas.inputMask & 0x200) != 0) {
                    // After a purchase, confirming returns to the shop, or to the tabs when the
                    // purchase left the shop list empty. Otherwise it goes back to the tabs, and
                    // it saves only for the 485 message.
                    if (confirmPending) {
                        mode = visibleCount > 0 ? 3 : 0;
                        confirmPending = false;
                    } else {
                        if (messageKey == 485) {
                            GameCanvas.saveGame();
                        }
                        mode = 0;
                    }
                    needsRedraw = true;
                } else if ((GameCanvas.inputMask & 0x100) != 0) {
                    // While a purchase message is shown, 0x100 keeps mode at 4 and only redraws.
                    // Otherwise it returns to the deck list without saving, which covers the 485
                    // and 486 messages set in mode 1.
                    if (!confirmPending) {
                        mode = 1;
                    }
                    needsRedraw = true;
                }
                GameCanvas.clearKeys();
                break;
            case 5:
                if ((GameCanvas.inputMask & 0x10) != 0
                    || (GameCanvas.inputMask & 0x200) != 0) {
                    // On confirm, the intro message gives way to the tab row. On 0x100 it sets
                    // GameCanvas.nextState to 5, the same as leaving from the tab row.
                    mode = 0;
                    needsRedraw = true;
                } else if ((GameCanvas.inputMask & 0x100) != 0) {
                    GameCanvas.nextState = 5;
                    needsRedraw = true;
                }
                GameCanvas.clearKeys();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the deck list from filteredIndices: a header, up to ten rows of the current page with
     * the cursor row inverted, a page bar, a footer of category totals, and the preview card and
     * description of the card under the cursor. It continues from the drawY that paint left and
     * moves drawY down as it goes.
     */
    private void drawItemList() {
        drawX = 0;
        // Column widths come from the width of sample digits and from label sprite widths: the id
        // column fits three digits, the cost column two, and the name column is 120 plus half an
        // id width. rowWidth is the width of the inverted cursor bar.
        int idWidth = GameCanvas.textRenderer.getTextWidth(4, "000");
        int nameWidth = 120 + idWidth / 2;
        int costWidth = GameCanvas.textRenderer.getTextWidth(4, "00");
        int categoryWidth = GameConstants.labelWidths[6];
        int countWidth = GameConstants.labelWidths[5] + idWidth / 2;
        int rowWidth = idWidth + nameWidth + costWidth + categoryWidth + countWidth + 20;
        canvas.setClip(0, 0, 240, 320);
        canvas.setStrokeStyle(Graphics.SOLID);
        // The table box is 134 pixels high: a 12-pixel header, ten 12-pixel rows and 2 pixels of
        // border. Dotted lines mark the four inner column borders over the full height.
        canvas.drawRect(drawX, drawY, 240, 134);
        canvas.setStrokeStyle(Graphics.DOTTED);
        drawX += idWidth + 4;
        canvas.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
        drawX += nameWidth + 4;
        canvas.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
        drawX += costWidth + 4;
        canvas.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
        drawX += categoryWidth + 4;
        canvas.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
        canvas.setStrokeStyle(Graphics.SOLID);
        // Header: strings 482 and 481 are drawn as text over the id and name columns. The cost,
        // category and count labels come from image 88, each centred in its column by half the
        // column width minus half the label width.
        drawX = 2 + idWidth / 2;
        GameCanvas.textRenderer.drawText(canvas, 4, GameCanvas.strings[482], drawX, drawY + 6, 41);
        drawX += 8 + idWidth / 2;
        GameCanvas.textRenderer.drawText(canvas, 4, GameCanvas.strings[481], drawX, drawY + 6, 35);
        drawX += nameWidth + 2 + (costWidth / 2 - GameConstants.labelWidths[3] / 2);
        // drawY moves down 1 for the header labels and 13 more after them, so rows begin 14 pixels
        // below the box top, with a solid rule under the header.
        drawY++;
        canvas.setClip(drawX, drawY, GameConstants.labelWidths[3], 12);
        canvas.drawImage(GameCanvas.images[88], drawX - GameConstants.labelOffsets[3], drawY);
        drawX += costWidth / 2 + GameConstants.labelWidths[3] / 2 + 4 + (categoryWidth / 2 - GameConstants.labelWidths[4] / 2);
        canvas.setClip(drawX, drawY, GameConstants.labelWidths[4], 12);
        canvas.drawImage(GameCanvas.images[88], drawX - GameConstants.labelOffsets[4], drawY);
        drawX += 4 + (categoryWidth / 2 + GameConstants.labelWidths[4] / 2) + (countWidth / 2 - GameConstants.labelWidths[5] / 2);
        canvas.setClip(drawX, drawY, GameConstants.labelWidths[5], 12);
        canvas.drawImage(GameCanvas.images[88], drawX - GameConstants.labelOffsets[5], drawY);
        canvas.setClip(0, 0, 240, 320);
        drawX = 0;
        drawY += 13;
        canvas.drawLine(drawX, drawY, 240, drawY);
        // rowEnd is one past the last row of this page, capped by the list length. With 23 cards
        // it is 23 on page 2 and 10 on page 0.
        int rowEnd = pageIndex * 10 + 10;
        if (rowEnd > filteredCount) {
            rowEnd = pageIndex * 10 + (filteredCount - pageIndex * 10);
        }
        for (int row = pageIndex * 10; row < rowEnd; row++) {
            // The selected row is drawn inverted, with black fill and text fonts 5 and 12, and
            // uses the highlighted category labels at labelWidths index 16 and above instead of
            // index 6 and above.
            if (row == itemIndex) {
                drawX = 0;
                canvas.setColor(0);
                canvas.setClip(drawX, drawY, rowWidth, 12);
                canvas.fillRect(drawX, drawY, rowWidth, 12);
                drawX += 2;
                GameCanvas.textRenderer.drawText(canvas, 5, "" + DefinitionTable.definitions[filteredIndices[row]].getId(),
                                        drawX, drawY + 6, 35);
                drawX += idWidth + 6;
                GameCanvas.textRenderer.drawText(canvas, 5, GameCanvas.strings[
                                        DefinitionTable.definitions[filteredIndices[row]]
                                            .getNameKey()].toUpperCase(), drawX,
                                        drawY + 6, 35);
                drawX += nameWidth + 2 + costWidth / 2;
                GameCanvas.textRenderer.drawText(canvas, 5, "" + DefinitionTable.definitions[filteredIndices[row]]
                                        .getCost(), drawX, drawY + 6, 41);
                // The category label's x is worked out from the normal label width at index 6 plus
                // the category. The cursor row then clips and draws the label at index 16 plus the
                // category.
                drawX += costWidth / 2 - 2
                        + (categoryWidth - GameConstants.labelWidths[6 + DefinitionTable
                            .definitions[filteredIndices[row]].getCategory()] / 2);
                canvas.setClip(drawX, drawY,
                               GameConstants.labelWidths[16 + DefinitionTable.definitions[
                                   filteredIndices[row]].getCategory()],
                               12);
                canvas.drawImage(GameCanvas.images[88],
                                 drawX
                                 - GameConstants.labelOffsets[16 + DefinitionTable.definitions[
                                     filteredIndices[row]].getCategory()],
                                 drawY);
                drawX += 6
                        + (categoryWidth / 2
                           + GameConstants.labelWidths[16 + DefinitionTable.definitions[filteredIndices[row]]
                               .getCategory()] / 2)
                        + (countWidth / 2 - GameConstants.labelWidths[5] / 2);
                // The count column reads count/max(unused): 2 copies in the deck, a max of 3 and 5
                // owned show as 2/3(3).
                GameCanvas.textRenderer.drawText(canvas, 12, "" + DefinitionTable.definitions[filteredIndices[row]]
                                        .getCount() + "/" + DefinitionTable
                                            .definitions[filteredIndices[row]]
                                            .getMax() + "(" + (DefinitionTable.definitions[
                                                filteredIndices[row]].getOwned()
                                                               - DefinitionTable.definitions[
                                                                   filteredIndices[row]]
                                                                   .getCount()) + ")",
                                        drawX, drawY + 7, 35);
                drawY += 12;
            } else {
                drawX = 2;
                GameCanvas.textRenderer.drawText(canvas, 4, "" + DefinitionTable.definitions[filteredIndices[row]].getId(),
                                        drawX, drawY + 6, 35);
                drawX += idWidth + 6;
                GameCanvas.textRenderer.drawText(canvas, 4, GameCanvas.strings[
                                        DefinitionTable.definitions[filteredIndices[row]]
                                            .getNameKey()].toUpperCase(), drawX,
                                        drawY + 6, 35);
                drawX += nameWidth + 2 + costWidth / 2;
                GameCanvas.textRenderer.drawText(canvas, 4, "" + DefinitionTable.definitions[filteredIndices[row]]
                                        .getCost(), drawX, drawY + 6, 41);
                drawX += costWidth / 2 - 2
                        + (categoryWidth - GameConstants.labelWidths[6 + DefinitionTable
                            .definitions[filteredIndices[row]].getCategory()] / 2);
                canvas.setClip(drawX, drawY,
                               GameConstants.labelWidths[6 + DefinitionTable
                               .definitions[filteredIndices[row]].getCategory()],
                               12);
                canvas.drawImage(GameCanvas.images[88],
                                 drawX
                                 - GameConstants.labelOffsets[6 + DefinitionTable
                                     .definitions[filteredIndices[row]].getCategory()],
                                 drawY);
                drawX += 6
                        + (categoryWidth / 2
                           + GameConstants.labelWidths[6 + DefinitionTable.definitions[filteredIndices[row]]
                               .getCategory()] / 2)
                        + (countWidth / 2 - GameConstants.labelWidths[5] / 2);
                GameCanvas.textRenderer.drawText(canvas, 11, "" + DefinitionTable.definitions[filteredIndices[row]]
                                        .getCount() + "/" + DefinitionTable
                                            .definitions[filteredIndices[row]]
                                            .getMax() + "(" + (DefinitionTable.definitions[
                                                filteredIndices[row]].getOwned()
                                                               - DefinitionTable.definitions[
                                                                   filteredIndices[row]]
                                                                   .getCount()) + ")",
                                        drawX, drawY + 7, 35);
                drawY += 12;
            }
        }
        // Short pages are padded: with 3 rows on the last page, drawY moves 7 rows or 84 pixels,
        // so the page bar sits at the same height as on a full page. A full page adds nothing.
        if (pageIndex * 10 + 10 - rowEnd < 10) {
            drawY += (pageIndex * 10 + 10 - rowEnd) * 12;
        }
        drawX = 0;
        canvas.setClip(0, 0, 240, 320);
        canvas.setStrokeStyle(Graphics.SOLID);
        // Page bar: two short solid lines mark off a box one category width wide at each end. Each
        // box holds a small triangle, with the page number shown as current/total in the middle.
        drawX += categoryWidth;
        canvas.drawLine(drawX, drawY + 1, drawX, drawY + 12 - 1);
        drawX = 240 - categoryWidth - 1;
        canvas.drawLine(drawX, drawY + 1, drawX, drawY + 12 - 1);
        // Page arrows
        drawX = categoryWidth / 2 - 2;
        // Each triangle is four one-pixel rows, 1, 3, 5 and 7 pixels wide. The left one widens
        // going down from drawY + 4, and the right one narrows going down from its 7-pixel row at
        // drawY + 8.
        for (int step = 1; step <= 4; step++) {
            canvas.fillRect(drawX + 4 - step - 1, drawY + 4 + (step - 1), step * 2 - 1, 1);
        }
        drawX = 240 - categoryWidth / 2 - 2;
        for (int step = 4; step > 0; step--) {
            canvas.fillRect(drawX + 2 - step, drawY + 8 - (step - 1), step * 2 - 1, 1);
        }
        GameCanvas.textRenderer.drawText(canvas, 11, "" + (pageIndex + 1) + "/" + filteredPageCount,
                            120, drawY + 6, 41);
        drawX = 0;
        drawY += 12;
        canvas.drawLine(drawX, drawY, 240, drawY);
        // Footer: a strip as tall as image 43 between two rules, with image 43 at its left edge.
        // Dotted dividers follow every categoryWidth + 8 + costWidth pixels.
        canvas.drawLine(drawX, drawY + GameCanvas.imageHeights[43], 240,
                        drawY + GameCanvas.imageHeights[43]);
        canvas.setClip(drawX, drawY, GameCanvas.imageWidths[43], GameCanvas.imageHeights[43]);
        canvas.drawImage(GameCanvas.images[43], drawX, drawY);
        drawX += GameCanvas.imageWidths[43] + 2;
        canvas.setClip(0, 0, 240, 320);
        canvas.setStrokeStyle(Graphics.DOTTED);
        for (int column = 0; column < 6; column++) {
            canvas.drawLine(drawX + column * (categoryWidth + 8 + costWidth), drawY,
                            drawX + column * (categoryWidth + 8 + costWidth),
                            drawY + GameCanvas.imageHeights[43]);
        }
        drawX += 2;
        // Each of the five categories shows its label and its total from categoryCounts, padded to
        // two digits: 7 is drawn as 07, 12 as 12, and 100 stays 100.
        for (int category = 0; category < 5; category++) {
            canvas.setClip(drawX + category * (categoryWidth + 8 + costWidth),
                           drawY + (GameCanvas.imageHeights[43] / 2 - 6),
                           GameConstants.labelWidths[category + 6], 12);
            canvas.drawImage(GameCanvas.images[88],
                             drawX + category * (categoryWidth + 8 + costWidth)
                             - GameConstants.labelOffsets[category + 6],
                             drawY + (GameCanvas.imageHeights[43] / 2 - 6));
            GameCanvas.textRenderer.drawTextAligned(canvas, 4, "" + (categoryCounts[category] < 10 ? "0" : "")
                                       + categoryCounts[category],
                                       drawX + category * (categoryWidth + 8 + costWidth) + categoryWidth + costWidth,
                                       drawY + (GameCanvas.imageHeights[43] / 2
                                           - GameCanvas.textRenderer.getLineHeight(4) / 2),
                                       80, 21);
        }
        drawY += GameCanvas.imageHeights[43];
        canvas.setStrokeStyle(Graphics.SOLID);
        canvas.setClip(0, 0, 240, 320);
        // A vertical line at x 120 splits the rest of the screen. The preview card is centred on x
        // 60 in the left half, and the description fills the right half from x 122, 114 pixels
        // wide.
        canvas.drawLine(120, drawY, 120, 320);
        drawX = 60 - slotWidth / 2;
        drawY += 6;
        // The list is never empty here: the editor is not opened when no card is owned.
        drawItemCard(filteredIndices[itemIndex], drawX, drawY);
        GameCanvas.textRenderer.setLetterSpacing(1);
        String description = GameCanvas.strings[DefinitionTable.definitions[filteredIndices[itemIndex]]
            .getDescriptionKey()];
        // Effect type 2 cards get their percent shown before the description; type 1 cards of
        // category 0 get value, stack count and chance. The '|' appears to act as a line break for
        // drawTextAligned.
        if (DefinitionTable.definitions[filteredIndices[itemIndex]].getEffectType() == 2) {
            // Example: a percent of 25 gives string 500, then ":25%|", ahead of the description.
            description = GameCanvas.strings[500] + ":"
                     + DefinitionTable.definitions[filteredIndices[itemIndex]]
                           .getPercent() + "%|" + description;
        }
        if (DefinitionTable.definitions[filteredIndices[itemIndex]].getEffectType() == 1
            && DefinitionTable.definitions[filteredIndices[itemIndex]]
                   .getCategory() == 0) {
            // Example: value 30, stack count 2 and chance 50 give string 498 with ":30 x 2|", then
            // string 499 with ":50%|", and then the description. With a stack count of 1 the " x "
            // part is left out.
            description = GameCanvas.strings[498] + ":" + DefinitionTable.definitions[
                filteredIndices[itemIndex]].getValue()
                     + (DefinitionTable.definitions[filteredIndices[itemIndex]].getStackCount()
                        > 1 ? (" x " + DefinitionTable.definitions[filteredIndices[itemIndex]]
                                           .getStackCount()) : "")
                     + "|" + GameCanvas.strings[499] + ":"
                     + DefinitionTable.definitions[filteredIndices[itemIndex]].getChance()
                     + "%|" + description;
        }
        drawX = 122;
        GameCanvas.textRenderer.drawTextAligned(canvas, 4, description.toUpperCase(), drawX, drawY,
                                       114, 18);
    }

    /**
     * Renders the full-screen message overlay (black background with centered text).
     */
    private void drawMessage() {
        canvas.setColor(0);
        canvas.setClip(0, 0, 240, 320);
        canvas.fillRect(0, 0, 240, 320);
        // messageKey selects the text. update sets it before switching to mode 4, and the
        // constructor sets it for mode 5.
        GameCanvas.textRenderer.drawTextAligned(canvas, 5, GameCanvas.strings[messageKey], 120,
                                   160, 228, 40);
    }

    /**
     * Draws the card preview: a background chosen by category, an icon, the effect type label, the
     * cost and a shortened name. Category 3 picks its icon by type.
     */
    private void drawItemCard(int definitionIndex, int x, int y) {
        // Both images stay null for any category other than 0 to 4.
        Image background = null;
        Image icon = null;
        switch (DefinitionTable.definitions[definitionIndex].getCategory()) {
            case 0:
                icon = GameCanvas.images[52];
                background = GameCanvas.images[68];
                break;
            case 1:
                icon = GameCanvas.images[48];
                background = GameCanvas.images[66];
                break;
            case 2:
                icon = GameCanvas.images[51];
                background = GameCanvas.images[67];
                break;
            case 3:
                if (DefinitionTable.definitions[definitionIndex].getType() == 4) {
                    icon = GameCanvas.images[53];
                } else if (DefinitionTable.definitions[definitionIndex].getType() == 12) {
                    icon = GameCanvas.images[54];
                } else if (DefinitionTable.definitions[definitionIndex].getType() == 11) {
                    icon = GameCanvas.images[55];
                } else {
                    icon = GameCanvas.images[50];
                }
                background = GameCanvas.images[65];
                break;
            case 4:
                icon = GameCanvas.images[49];
                background = GameCanvas.images[64];
                break;
            default:
                break;
        }
        // The line height of font 0 is read so the name can be placed half a line below the slot's
        // middle.
        int lineHeight = GameCanvas.textRenderer.getLineHeight(0);
        // The clip is the slot rectangle, so the icon and text are cut at the edges of the
        // preview.
        canvas.setClip(x, y, slotWidth, slotHeight);
        canvas.drawImage(background, x, y);
        // The icon is centred across the slot and placed down one seventh of the height left under
        // it, plus one pixel. The effect label and cost are drawn at that same height.
        canvas.drawImage(icon, x + (slotWidth / 2 - iconWidth / 2) - 1,
                         y + (slotHeight - iconHeight) / 7 + 1);
        GameCanvas.textRenderer.setLetterSpacing(0);
        GameCanvas.textRenderer.getTextWidth(7, GameCanvas.strings[57 + DefinitionTable.definitions[definitionIndex].getEffectType()].toUpperCase());
        // The effect label is string 57 plus getEffectType(), drawn with letter spacing 0, which
        // is set back to 1 at the end of this method.
        GameCanvas.textRenderer.drawText(canvas, 7, GameCanvas.strings[57 + DefinitionTable.definitions[definitionIndex].getEffectType()].toUpperCase(),
                                x + ((slotWidth - 2) / 2 - iconWidth / 2),
                                y + (slotHeight - iconHeight) / 7 + 1, 19);
        GameCanvas.textRenderer.getTextWidth(8, "" + DefinitionTable.definitions[definitionIndex].getCost());
        GameCanvas.textRenderer.drawText(canvas, 8, "" + DefinitionTable.definitions[definitionIndex].getCost(),
                                x + (slotWidth / 2 - iconWidth / 2) - 2 + iconWidth - 1,
                                y + (slotHeight - iconHeight) / 7 + 1, 21);
        GameCanvas.textRenderer.getTextWidth(0, GameCanvas.strings[DefinitionTable.definitions[definitionIndex].getNameKey()]);
        String nameText = GameCanvas.strings[DefinitionTable.definitions[definitionIndex].getNameKey()];
        // Only names of at least two characters go through the cut. For a 14-character name the
        // first 11 are kept and a dot is added; a name of 11 or fewer characters is kept whole.
        if (nameText.length() > 1) {
            // Names longer than 11 characters are cut and end with a dot
            nameText = GameCanvas.strings[DefinitionTable.definitions[definitionIndex].getNameKey()]
                       .substring(0,
                                  GameCanvas.strings[DefinitionTable.definitions[definitionIndex].getNameKey()].length()
                                  > 11
                      ? 11
                      : GameCanvas.strings[DefinitionTable.definitions[definitionIndex].getNameKey()].length())
                       + (GameCanvas.strings[DefinitionTable.definitions[definitionIndex].getNameKey()].length()
                          > 11
                          ? "." : "");
        }
        GameCanvas.textRenderer.drawText(canvas, 0, nameText, x + slotWidth / 2,
                                y + slotHeight / 2 + lineHeight / 2, 41);
        GameCanvas.textRenderer.setLetterSpacing(1);
    }

    /**
     * Draws the purchase list the same way as drawItemList, but from visibleIndices and
     * visibleCount, and the last column shows getPrice() instead of the count/max(unused) text.
     * The footer shows categoryCounts as they were last built or changed in modes 1 and 2.
     */
    private void drawUpgradeList() {
        drawX = 0;
        int idWidth = GameCanvas.textRenderer.getTextWidth(4, "000");
        int nameWidth = 120 + idWidth / 2;
        int costWidth = GameCanvas.textRenderer.getTextWidth(4, "00");
        int categoryWidth = GameConstants.labelWidths[6];
        int countWidth = GameConstants.labelWidths[5] + idWidth / 2;
        int rowWidth = idWidth + nameWidth + costWidth + categoryWidth + countWidth + 20;
        canvas.setClip(0, 0, 240, 320);
        canvas.setStrokeStyle(Graphics.SOLID);
        canvas.drawRect(drawX, drawY, 240, 134);
        canvas.setStrokeStyle(Graphics.DOTTED);
        drawX += idWidth + 4;
        canvas.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
        drawX += nameWidth + 4;
        canvas.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
        drawX += costWidth + 4;
        canvas.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
        drawX += categoryWidth + 4;
        canvas.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
        canvas.setStrokeStyle(Graphics.SOLID);
        drawX = 2 + idWidth / 2;
        GameCanvas.textRenderer.drawText(canvas, 4, GameCanvas.strings[482], drawX, drawY + 6, 41);
        drawX += 8 + idWidth / 2;
        GameCanvas.textRenderer.drawText(canvas, 4, GameCanvas.strings[481], drawX, drawY + 6, 35);
        drawX += nameWidth + 2 + (costWidth / 2 - GameConstants.labelWidths[3] / 2);
        drawY++;
        canvas.setClip(drawX, drawY, GameConstants.labelWidths[3], 12);
        canvas.drawImage(GameCanvas.images[88], drawX - GameConstants.labelOffsets[3], drawY);
        drawX += costWidth / 2 + GameConstants.labelWidths[3] / 2 + 4 + (categoryWidth / 2 - GameConstants.labelWidths[4] / 2);
        canvas.setClip(drawX, drawY, GameConstants.labelWidths[4], 12);
        canvas.drawImage(GameCanvas.images[88], drawX - GameConstants.labelOffsets[4], drawY);
        // The last column header uses the label at index 1, not index 5, while the column is still
        // sized from labelWidths[5].
        drawX += 4 + (categoryWidth / 2 + GameConstants.labelWidths[4] / 2) + (countWidth / 2 - GameConstants.labelWidths[1] / 2);
        canvas.setClip(drawX, drawY, GameConstants.labelWidths[1], 12);
        canvas.drawImage(GameCanvas.images[88], drawX - GameConstants.labelOffsets[1], drawY);
        canvas.setClip(0, 0, 240, 320);
        drawX = 0;
        drawY += 13;
        canvas.drawLine(drawX, drawY, 240, drawY);
        // Pages are capped as in the deck list but against visibleCount, which can fall after a
        // purchase. update moves itemIndex back first, so the shown page still holds the cursor.
        int rowEnd = pageIndex * 10 + 10;
        if (rowEnd > visibleCount) {
            rowEnd = pageIndex * 10 + (visibleCount - pageIndex * 10);
        }
        for (int row = pageIndex * 10; row < rowEnd; row++) {
            if (row == itemIndex) {
                drawX = 0;
                canvas.setColor(0);
                canvas.setClip(drawX, drawY, rowWidth, 12);
                canvas.fillRect(drawX, drawY, rowWidth, 12);
                drawX += 2;
                GameCanvas.textRenderer.drawText(canvas, 5, "" + DefinitionTable.definitions[visibleIndices[row]].getId(),
                                        drawX, drawY + 6, 35);
                drawX += idWidth + 6;
                GameCanvas.textRenderer.drawText(canvas, 5, GameCanvas.strings[
                                        DefinitionTable.definitions[visibleIndices[row]]
                                            .getNameKey()].toUpperCase(), drawX,
                                        drawY + 6, 35);
                drawX += nameWidth + 2 + costWidth / 2;
                GameCanvas.textRenderer.drawText(canvas, 5, "" + DefinitionTable.definitions[visibleIndices[row]]
                                        .getCost(), drawX, drawY + 6, 41);
                drawX += costWidth / 2 - 2
                        + (categoryWidth - GameConstants.labelWidths[6 + DefinitionTable
                            .definitions[visibleIndices[row]].getCategory()] / 2);
                canvas.setClip(drawX, drawY,
                               GameConstants.labelWidths[16 + DefinitionTable.definitions[
                                   visibleIndices[row]].getCategory()],
                               12);
                canvas.drawImage(GameCanvas.images[88],
                                 drawX
                                 - GameConstants.labelOffsets[16 + DefinitionTable.definitions[
                                     visibleIndices[row]].getCategory()],
                                 drawY);
                drawX += 6
                        + (categoryWidth / 2
                           + GameConstants.labelWidths[16 + DefinitionTable.definitions[visibleIndices[row]]
                               .getCategory()] / 2)
                        + (countWidth / 2 - GameConstants.labelWidths[5] / 2);
                // The cursor row draws the price in font 12 and other rows in font 11, at the
                // count column's x position.
                GameCanvas.textRenderer.drawText(canvas, 12, "" + DefinitionTable.definitions[visibleIndices[row]]
                                        .getPrice(), drawX, drawY + 7, 35);
                drawY += 12;
            } else {
                drawX = 2;
                GameCanvas.textRenderer.drawText(canvas, 4, "" + DefinitionTable.definitions[visibleIndices[row]].getId(),
                                        drawX, drawY + 6, 35);
                drawX += idWidth + 6;
                GameCanvas.textRenderer.drawText(canvas, 4, GameCanvas.strings[
                                        DefinitionTable.definitions[visibleIndices[row]]
                                            .getNameKey()].toUpperCase(), drawX,
                                        drawY + 6, 35);
                drawX += nameWidth + 2 + costWidth / 2;
                GameCanvas.textRenderer.drawText(canvas, 4, "" + DefinitionTable.definitions[visibleIndices[row]]
                                        .getCost(), drawX, drawY + 6, 41);
                drawX += costWidth / 2 - 2
                        + (categoryWidth - GameConstants.labelWidths[6 + DefinitionTable
                            .definitions[visibleIndices[row]].getCategory()] / 2);
                canvas.setClip(drawX, drawY,
                               GameConstants.labelWidths[6 + DefinitionTable
                               .definitions[visibleIndices[row]].getCategory()],
                               12);
                canvas.drawImage(GameCanvas.images[88],
                                 drawX
                                 - GameConstants.labelOffsets[6 + DefinitionTable
                                     .definitions[visibleIndices[row]].getCategory()],
                                 drawY);
                drawX += 6
                        + (categoryWidth / 2
                           + GameConstants.labelWidths[6 + DefinitionTable.definitions[visibleIndices[row]]
                               .getCategory()] / 2)
                        + (countWidth / 2 - GameConstants.labelWidths[5] / 2);
                GameCanvas.textRenderer.drawText(canvas, 11, "" + DefinitionTable.definitions[visibleIndices[row]]
                                        .getPrice(), drawX, drawY + 7, 35);
                drawY += 12;
            }
        }
        if (pageIndex * 10 + 10 - rowEnd < 10) {
            drawY += (pageIndex * 10 + 10 - rowEnd) * 12;
        }
        drawX = 0;
        canvas.setClip(0, 0, 240, 320);
        canvas.setStrokeStyle(Graphics.SOLID);
        drawX += categoryWidth;
        canvas.drawLine(drawX, drawY + 1, drawX, drawY + 12 - 1);
        drawX = 240 - categoryWidth - 1;
        canvas.drawLine(drawX, drawY + 1, drawX, drawY + 12 - 1);
        // Page arrows
        drawX = categoryWidth / 2 - 2;
        for (int step = 1; step <= 4; step++) {
            canvas.fillRect(drawX + 4 - step - 1, drawY + 4 + (step - 1), step * 2 - 1, 1);
        }
        drawX = 240 - categoryWidth / 2 - 2;
        for (int step = 4; step > 0; step--) {
            canvas.fillRect(drawX + 2 - step, drawY + 8 - (step - 1), step * 2 - 1, 1);
        }
        // The page total here is visiblePageCount, which rebuildVisibleList updates after each
        // purchase.
        GameCanvas.textRenderer.drawText(canvas, 11, "" + (pageIndex + 1) + "/" + visiblePageCount,
                            120, drawY + 6, 41);
        drawX = 0;
        drawY += 12;
        canvas.drawLine(drawX, drawY, 240, drawY);
        canvas.drawLine(drawX, drawY + GameCanvas.imageHeights[43], 240,
                        drawY + GameCanvas.imageHeights[43]);
        canvas.setClip(drawX, drawY, GameCanvas.imageWidths[43], GameCanvas.imageHeights[43]);
        canvas.drawImage(GameCanvas.images[43], drawX, drawY);
        drawX += GameCanvas.imageWidths[43] + 2;
        canvas.setClip(0, 0, 240, 320);
        canvas.setStrokeStyle(Graphics.DOTTED);
        for (int column = 0; column < 6; column++) {
            canvas.drawLine(drawX + column * (categoryWidth + 8 + costWidth), drawY,
                            drawX + column * (categoryWidth + 8 + costWidth),
                            drawY + GameCanvas.imageHeights[43]);
        }
        drawX += 2;
        for (int category = 0; category < 5; category++) {
            canvas.setClip(drawX + category * (categoryWidth + 8 + costWidth),
                           drawY + (GameCanvas.imageHeights[43] / 2 - 6),
                           GameConstants.labelWidths[category + 6], 12);
            canvas.drawImage(GameCanvas.images[88],
                             drawX + category * (categoryWidth + 8 + costWidth)
                             - GameConstants.labelOffsets[category + 6],
                             drawY + (GameCanvas.imageHeights[43] / 2 - 6));
            GameCanvas.textRenderer.drawTextAligned(canvas, 4, "" + (categoryCounts[category] < 10 ? "0" : "")
                                       + categoryCounts[category],
                                       drawX + category * (categoryWidth + 8 + costWidth) + categoryWidth + costWidth,
                                       drawY + (GameCanvas.imageHeights[43] / 2
                                           - GameCanvas.textRenderer.getLineHeight(4) / 2),
                                       80, 21);
        }
        drawY += GameCanvas.imageHeights[43];
        canvas.setStrokeStyle(Graphics.SOLID);
        canvas.setClip(0, 0, 240, 320);
        canvas.drawLine(120, drawY, 120, 320);
        drawX = 60 - slotWidth / 2;
        drawY += 6;
        // The list is never empty here: the shop is not opened, or is left, when it is.
        drawItemCard(visibleIndices[itemIndex], drawX, drawY);
        GameCanvas.textRenderer.setLetterSpacing(1);
        String description = GameCanvas.strings[DefinitionTable.definitions[visibleIndices[itemIndex]]
            .getDescriptionKey()];
        // The description gets the same prefixes as in the deck list: a percent for effect type 2,
        // and value, stack count and chance for effect type 1 in category 0.
        if (DefinitionTable.definitions[visibleIndices[itemIndex]].getEffectType() == 2) {
            description = GameCanvas.strings[500] + ":"
                     + DefinitionTable.definitions[visibleIndices[itemIndex]]
                           .getPercent() + "%|" + description;
        }
        if (DefinitionTable.definitions[visibleIndices[itemIndex]].getEffectType() == 1
            && DefinitionTable.definitions[visibleIndices[itemIndex]]
                   .getCategory() == 0) {
            description = GameCanvas.strings[498] + ":" + DefinitionTable.definitions[
                visibleIndices[itemIndex]].getValue()
                     + (DefinitionTable.definitions[visibleIndices[itemIndex]].getStackCount()
                        > 1 ? (" x " + DefinitionTable.definitions[visibleIndices[itemIndex]]
                                           .getStackCount()) : "")
                     + "|" + GameCanvas.strings[499] + ":"
                     + DefinitionTable.definitions[visibleIndices[itemIndex]].getChance()
                     + "%|" + description;
        }
        drawX = 122;
        GameCanvas.textRenderer.drawTextAligned(canvas, 4, description.toUpperCase(), drawX, drawY,
                                       114, 18);
    }

    /** Sum up all category item counts for capacity checking */
    private int sumCategoryCounts() {
        // The result is the deck total. It is shown against the pool capacity, checked against
        // that capacity before adding, and checked against 10 before removing.
        int total = 0;
        for (int i = 0; i < categoryCounts.length; i++) {
            total += categoryCounts[i];
        }
        return total;
    }

    /**
     * Lets a caller see whether a purchase message is waiting. The flag is set by a purchase in
     * mode 3 and cleared when that message is confirmed in mode 4.
     */
    public final boolean isConfirmPending() {
        return confirmPending;
    }

    /**
     * Painter from the latest paint call, used by the draw helpers during that call.
     */
    private Painter canvas;
    /**
     * Tab under the cursor on the tab row, 0 to 2; opening it sets mode to selectedTab + 1.
     */
    private int selectedTab;
    /**
     * Screen state read by both update and paint: 0 tab row, 1 deck list, 2 fill prompt, 3
     * purchase list, 4 message, 5 intro message.
     */
    private int mode;
    /**
     * Pen position while painting; reset to 0 at each paint and carried from paint into the list
     * helpers.
     */
    private int drawX;
    private int drawY;
    /**
     * Number of unlocked definitions and their table indices in table order, built when mode 1 or
     * 2 is opened and read by both.
     */
    private int filteredCount;
    private int[] filteredIndices;
    /**
     * Number and table indices of the definitions that are both unlocked and upgradable, built by
     * rebuildVisibleList for mode 3.
     */
    private int visibleCount;
    private int[] visibleIndices;
    /**
     * Preview sizes, read once in the constructor.
     */
    private int iconWidth;
    private int iconHeight;
    private int slotWidth;
    private int slotHeight;
    /**
     * Page shown (0 based) and cursor position within the current list, not a table index. Both
     * are shared by the two lists and reset when a tab is opened.
     */
    private int pageIndex;
    private int itemIndex;
    /**
     * Index into GameCanvas.strings of the text drawMessage shows.
     */
    private int messageKey;
    /**
     * Pages of ten for each list, rounded up.
     */
    private int filteredPageCount;
    private int visiblePageCount;
    private boolean confirmPending;
    /**
     * Deck copies per category 0 to 4, summed by sumCategoryCounts.
     */
    private int[] categoryCounts;
    /**
     * Frame countdown for held up and down keys in the lists; a move happens only when it is 0 or
     * less.
     */
    private int repeatTimer;
    /**
     * Set by update whenever something visible changes and cleared at the end of paint. It starts
     * true so the first paint draws.
     */
    private boolean needsRedraw;
}
