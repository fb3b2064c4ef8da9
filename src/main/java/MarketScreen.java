import javax.microedition.lcdui.Image;

/**
 * Market screen driven by a small state machine. handleInput changes the state and render draws
 * whatever the current state shows. Layout assumes a 240x320 screen.
 */
public final class MarketScreen implements GameConstants
{
	// Cursor selection in the main menu
	private int cursor = 0;
	// Cursor selection in the tab submenu
	private int tabIndex = 0;
	// Current screen
	// (0)=MENU_DRAW, (1)=TAB_DRAW, (2)=ITEM_LIST_DRAW, (3)=CAROUSEL_DRAW,
	// (4)=ITEM_CAROUSEL_DRAW, (5)=MESSAGE_DRAW, (6)=EXIT_DRAW
	private int state = 0;
	// drawing position
	private int drawX = 0;
	private int drawY = 0;
	// standard pagination
	private int page = 0;
    /**
     * In the list (state 2) this is the absolute row in visibleItems. In the item carousel (state
     * 4) it is the slot in Game.pickedSlots, from 0 to 2.
     */
    private int itemIndex = 0;
    private int categoryIndex = 0;
    // string index of the shown message, also decides the screen to return to
    private int returnState = 0;
    
    private int itemCount = 0;
    // indices of unlocked items
    private int[] visibleItems;
    // number of list pages
    private int pageCount = 0;

    private int[][] itemsByCategory;
    private int[] categoryCounts;
    private boolean hasMessage = false;
    /**
     * Number of units chosen on the selected row. It is 1 when owned minus reserved is above zero,
     * otherwise 0, and it never goes above that available count.
     */
    private int quantity = 1;
    /**
     * All three start at -1, so the distinct-pick loop condition holds and its body runs at least
     * once.
     */
    private int[] selectedSlots = {-1, -1, -1};
    private String message;
    private int scrollStep = 0;
    private int scrollOffset = 0;
    private int scrollTarget = 0;
    private boolean scrollLeft = false;
    private boolean scrollRight = false;
    private int cellWidth = 0;
    private int cellHeight = 0;
    private int labelWidth;
    private int labelHeight;
    private int cardWidth;
    private int cardHeight;
    private int carouselStep = 0;
    private int carouselOffset = 0;
    private int carouselTarget = 0;
    private Painter graphics;
    /**
     * Counts down once per handleInput call; the list only moves when it reaches zero or below.
     */
    private int inputDelay = 0;

	public MarketScreen()
	{
		// One-shot notice: open in state 6 showing string 553, then clear the flag so it appears
		// only once.
		if (Game.needsInit)
		{
			state = 6;
			returnState = 553;
			Game.needsInit = false;
		}
	}

	/**
	 * Rebuilds visibleItems from scratch. Call it again after anything that changes which items
	 * are unlocked or owned, such as a sale.
	 */
	private void loadVisibleItems()
	{
		// clear arrays and invoke GC
		itemCount = 0;
		// Drops the old array before asking for garbage collection, so both arrays are never held
		// at once.
		visibleItems = null;
		Painter.collectGarbage();
		
		// count visible items
		for (int i = 0; i < Item.definitions.length; i++)
		{
			if (Item.definitions[i].isUnlocked())
				itemCount++;
		}

		// allocate visible items array
		int click = 0;
		// Two passes, first counting and then filling, so the array gets its exact size.
		visibleItems = new int[itemCount];

		// get visible item indices
		for (int i = 0; i < Item.definitions.length; i++)
		{
			if (Item.definitions[i].isUnlocked())
				visibleItems[click++] = i;
		}

		// calculate pages
		pageCount = (itemCount / 10);
		if (itemCount % 10 != 0)
			pageCount++;
	}

	/**
	 * Sizes of the item icon (52), the card (68) and the carousel cell (94). Card and carousel
	 * layout read these, so call this before entering states 2, 3 or 4.
	 */
	private void loadImageSizes()
	{
		labelWidth = Game.imageWidths[52];
		labelHeight = Game.imageHeights[52];
		cardWidth = Game.imageWidths[68];
		cardHeight = Game.imageHeights[68];
		cellWidth = Game.imageWidths[94];
		cellHeight = Game.imageHeights[94];
	}

	public final void render(Painter g)
	{
		// starting destination point
		drawX = 0;
		drawY = 0;

		graphics = g;

		int labelLength;
		int buttonWidth;
		int buttonHeight;

        Game.textRenderer.setLetterSpacing(1);
		
		labelLength = Game.textRenderer.getTextWidth(4, Game.strings[516]);
		int numberWidth = Game.textRenderer.getTextWidth(4, "0000000");
		
		// Image 93 is a strip of 8 equal button frames. Frames 0 to 3 are the normal looks and
		// frames 4 to 7 the highlighted looks of the same four buttons.
		buttonWidth = Game.imageWidths[93]/8;
		buttonHeight = Game.imageHeights[93];
		
		g.setClip(drawX, drawY, 240, 320);
		g.drawImage(Game.images[40], drawX, drawY);

		g.setColor(0x00FFFFFF);
		g.fillRect(drawX, drawY, 240, 12);
		
		g.setColor(0x00000000);
		g.drawLine(drawX, 12, 240, 12);

		drawX = drawX+2;
		
		// header icon
		g.setClip(drawX, drawY, textLengths[0], 12);
		// Clip to one slice of the icon strip (image 88), then shift the image left by that
		// slice's offset so only the slice shows.
		g.drawImage(Game.images[88], drawX-textOffsets[0], drawY);
		g.setClip(0, 0, 240, 320);
		
		// The dotted style stays on for the header dividers and the button row until it is reset
		// after the buttons.
		g.setStrokeStyle(Painter.DOTTED);
		drawX = drawX+2 + textLengths[0];
		g.drawLine(drawX, drawY, drawX, 12);
		
		// market label
		drawX = drawX + 3;
		Game.textRenderer.drawText(g,4,Game.strings[516],drawX,6,35);
		
		drawX = drawX+labelLength+2 + textLengths[0];
		// right border
		g.drawLine(drawX, drawY, drawX, 12);
		
		// coin icon
		drawX = drawX + 3;
		g.setClip(drawX, drawY, textLengths[1], 12);
		g.drawImage(Game.images[88], drawX-textOffsets[1], drawY);
		drawX = drawX+2 + textLengths[1] + 1 + numberWidth;
		// coin count
		Game.textRenderer.drawText(g,4,""+Game.coins,drawX,6,37);

		g.setClip(0, 0, 240, 320);
		drawX = drawX + textLengths[1];
		// right border
		g.drawLine(drawX, drawY, drawX, 12);
		
		// button row
		drawY = drawY+12+6;
		
		// set pivot point
		drawX = 120 - ((buttonWidth*4 + 6*3)/2);
		
		// draw buttons
		for (int i=0; i<2; i++)
		{
			g.setClip(drawX+i*(buttonWidth+6), drawY, buttonWidth, buttonHeight);
			// selected button
			if (i == cursor)
			{
				// Shifting by buttonWidth*(i+4) shows highlighted frame i+4 through the clip
				// window at slot i.
				g.drawImage(Game.images[93], (drawX+i*(buttonWidth+6))-(buttonWidth*(i+4)), drawY);

				// The whole condition reduces to state == 1, so the tab buttons only appear while
				// the tab submenu is open.
				if ((cursor+1 == 1 || state == 3 || state == 4) && state == 1)
				{
					for (int j=2; j<4; j++)
					{
						// The tab buttons sit in slots 2 and 3, so tabIndex 0 or 1 is offset by 2
						// to match.
						if (tabIndex + 2 == j && state != 0)
						{
							g.setClip(drawX+j*(buttonWidth+6), drawY, buttonWidth, buttonHeight);
							g.drawImage(Game.images[93], (drawX+j*(buttonWidth+6))-(buttonWidth*(j+4)), drawY);
							if (state == 1)
								Game.textRenderer.drawTextAligned(g,4,Game.strings[517+j],120,160,240,40);
						}
						else
						{
							g.setClip(drawX+j*(buttonWidth+6), drawY, buttonWidth, buttonHeight);
							g.drawImage(Game.images[93], (drawX+j*(buttonWidth+6))-(buttonWidth*j), drawY);
						}
					}
				}

				if (state == 0)
					Game.textRenderer.drawTextAligned(g,4,Game.strings[517+i],120,160,240,40);
			}
			else
			{
				g.drawImage(Game.images[93], (drawX+i*(buttonWidth+6))-(buttonWidth*i), drawY);
			}
		}

		// separator line
		drawY = drawY+buttonHeight+6;

        g.setStrokeStyle(0);
		g.setClip(0, 0, 240, 320);
		g.drawLine(0, drawY, 240, drawY);
		
		if (state == 2)
			drawItemList();
		
		if (state == 5)
			drawMessage();
		
		if (state == 3)
		{
			drawCarousel();
			if (hasMessage)
			{
				// Entries are joined with '|' when the bundle is bought; the message covers the
				// whole carousel until dismissed.
				String messageText = this.message;
				g.setColor(0x00000000);
				g.setClip(0, 0, 240, 320);
				g.fillRect(0, 0, 240, 320);
				Game.textRenderer.drawTextAligned(g, 5, messageText.toUpperCase(), 120, 160, 228, 161);
			}
		}
		
		if (state == 4)
			drawItemCarousel();
		
		if (state == 6)
			drawMessage();
		
		Game.textRenderer.resetLetterSpacing();
	}

	public final void handleInput()
	{
		switch(state)
		{
			case 0:
				if ((Game.inputMask & 2) != 0)
				{
					cursor--;
					if (cursor < 0)
						cursor = 1;
				}
				else if ((Game.inputMask & 8) != 0)
				{
					cursor++;
					if (cursor > 1)
						cursor = 0;
				}
				else if ((Game.inputMask & 0x10) != 0 || (Game.inputMask & 0x200) != 0)
				{
					// cursor 0 opens the tab submenu (state 1) and cursor 1 opens the item list
					// (state 2).
					state = cursor + 1;
					itemIndex = 0;
					page = 0;

					if (state == 2)
					{
						loadImageSizes();
						loadVisibleItems();

						// preset quantity
						if (Item.definitions[visibleItems[itemIndex]].getOwned()-Item.definitions[visibleItems[itemIndex]].getReserved() > 0)
							quantity = 1;
						else
							quantity = 0;
					}
					else
					{
						// load category items and image sizes
						loadImageSizes();
						categoryCounts = null;
						itemsByCategory = null;
						Painter.collectGarbage();
						// Four categories are assumed: category values from getCategory must fall
						// between 0 and 3.
						itemsByCategory = new int[4][];
						categoryCounts = new int[4];
						
						for (int i = 0; i < 4; i++)
							categoryCounts[i] = 0;
						for (int i = 0; i < Item.definitions.length; i++)
						{
							if (Item.definitions[i].isForSale()) 
								categoryCounts[Item.definitions[i].getCategory()]++;
						}
						for (int i = 0; i < 4; i++)
						{
							int click = 0;
							itemsByCategory[i] = new int[categoryCounts[i]];
							for (int j = 0; j < Item.definitions.length; j++)
							{
								if (Item.definitions[j].isForSale() && Item.definitions[j].getCategory() == i)
									itemsByCategory[i][click++] = j;
							}
						}

						// Restock of the item carousel. Three item ids are drawn from one random
						// category, and the loop only ends once all three differ. That category
						// therefore needs at least three items for sale.
						if (Game.ammoFull)
						{
							// pick a random category
							int pick = Game.randomInt(0, Game.categoryTotal-1);
							// randomize slots until no duplicates
							while (Game.pickedSlots[0] == Game.pickedSlots[1] || Game.pickedSlots[1] == Game.pickedSlots[2] || Game.pickedSlots[2] == Game.pickedSlots[0])
								for (int j = 0; j <Game.pickedSlots.length; j++)
									Game.pickedSlots[j] = itemsByCategory[pick][Game.randomInt(0, categoryCounts[pick]-1)];
							Game.ammoFull = false;
						}
					}

					Game.sound.play(0, 12, 0);
				}
				else if ((Game.inputMask & 0x100) != 0)
					Game.nextState = 5;

				Game.clearKeys();
				break;

			case 1:
				if ((Game.inputMask & 2) != 0)
				{
					tabIndex--;
					if (tabIndex < 0)
						tabIndex = 1;
				}
				else if ((Game.inputMask & 8) != 0)
				{
					tabIndex++;
					if (tabIndex > 1)
						tabIndex = 0;
				}
				else if ((Game.inputMask & 0x10) != 0 || (Game.inputMask & 0x200) != 0)
				{
					// tabIndex 0 opens the bundle carousel (state 3) and tabIndex 1 opens the item
					// carousel (state 4).
					state = tabIndex + 3;
					Game.sound.play(0, 12, 0);
				}
				else if ((Game.inputMask & 0x100) != 0)
				{
					state = 0;
					tabIndex = 0;
				}
				
				Game.clearKeys();
				break;
				
			case 2:
				// Keys are not cleared on up and down, so a held key repeats. Resetting inputDelay
				// to 2 makes it move at most every other call.
				inputDelay--;
				
				if ((Game.inputMask & 1) != 0) {
					
					if (inputDelay <= 0) {
					
						itemIndex--; // scroll up
						// Step back a page when the cursor leaves the top of the current one;
						// wrapping from row 0 jumps to the last row and the last page.
						if (itemIndex < page*10)
							page--;
						if (page < 0)
							page = pageCount-1;
						if (itemIndex < 0) {
							itemIndex = itemCount-1;
							page = pageCount-1;
						}
	
						if (Item.definitions[visibleItems[itemIndex]].getOwned() - Item.definitions[visibleItems[itemIndex]].getReserved() > 0)
							quantity = 1;
						else
							quantity = 0;
						inputDelay = 2;
					}
					return;
						
				} 
				else if ((Game.inputMask & 4) != 0)
				{
						if (inputDelay <= 0) {
							itemIndex++; // scroll down
							// Crossing a 10-row boundary turns the page; running past the last
							// item wraps to row 0 and page 0.
							if (itemIndex == page*10+10)
								page++;
							if (itemIndex > itemCount-1) {
								itemIndex = 0;
								page = 0;
							}
		
							if (Item.definitions[visibleItems[itemIndex]].getOwned()-Item.definitions[visibleItems[itemIndex]].getReserved() > 0)
								quantity = 1;
							else
								quantity = 0;
							
							inputDelay = 2;
						}
						return;
				}
				else if ((Game.inputMask & 8) != 0)
				{
					// Raise quantity only while at least one more unit stays free of reservation,
					// so quantity never exceeds owned minus reserved.
					if((Item.definitions[visibleItems[itemIndex]].getOwned()-Item.definitions[visibleItems[itemIndex]].getReserved()) - quantity > 0)
					{
						Game.sound.play(0, 13, 0);
						quantity++;
					}
					Game.clearKeys();
					return;
				}
				else if ((Game.inputMask & 2) != 0)
				{
					Game.sound.play(0, 13, 0);
					if (quantity > 1)
						quantity--;
					Game.clearKeys();
					return;
				}
				else if ((Game.inputMask & 0x10) != 0 || (Game.inputMask & 0x200) != 0)
				{
					// Selling needs at least one unreserved unit; string 515 is the confirmation
					// shown in state 5.
					if ((Item.definitions[visibleItems[itemIndex]].getOwned()-Item.definitions[visibleItems[itemIndex]].getReserved()) > 0)
					{
						// No clearKeys here or below when no key is pressed, so nothing is
						// consumed on idle calls.
						returnState = 515;
						state = 5;
					}
				}
				else if ((Game.inputMask & 0x100) != 0)
					state = 0;
				else
					return;
				
				Game.clearKeys();
				break;
				
			case 3:
				if (!hasMessage)
				{
					if ((Game.inputMask & 2) != 0)
					{
						categoryIndex--;
						if (categoryIndex < 0)
							categoryIndex = Game.categoryTotal-1;
						scrollLeft = false;
						scrollRight = true;
						// About 20 frames per slide: the distance to the neighbour divided into 20
						// steps. For example, cellWidth 60 gives a target of 150 and a step of 7.
						scrollStep = (120+cellWidth/2)/20;
						scrollOffset = 0;
						scrollTarget = (120+cellWidth/2);
					}
					else if ((Game.inputMask & 8) != 0)
					{
						categoryIndex++;
						if (categoryIndex > Game.categoryTotal-1)
							categoryIndex = 0;
						scrollLeft = true;
						scrollRight = false;
						scrollStep = (120+cellWidth/2-cellWidth/10)/20;
						scrollOffset = 0;
						scrollTarget = -(120+cellWidth/2-cellWidth/10);
					}
					else if ((Game.inputMask & 0x10) != 0 || (Game.inputMask & 0x200) != 0)
					{
						// A bundle needs enough coins and at least one bundle left in this
						// category. With coins short, string 541 is shown; with no bundles left,
						// nothing happens.
						if (Game.coins >= bundlePrices[categoryIndex] && Game.ammo[categoryIndex] > 0)
						{
							message = Game.strings[526]+"| |";
							// Category 3 may give the same item more than once; every other
							// category rerolls until the three picks differ, which needs at least
							// three items in that category.
							if (categoryIndex != 3)
							{
								// randomize slots until no duplicate result
								while (selectedSlots[0] == selectedSlots[1] || selectedSlots[1] == selectedSlots[2] || selectedSlots[2] == selectedSlots[0])
									for (int j = 0; j < selectedSlots.length; j++)
									{
										selectedSlots[j] = itemsByCategory[categoryIndex][Game.randomInt(0, categoryCounts[categoryIndex]-1)];
									}
							}
							else
							{
								for (int j = 0; j < selectedSlots.length; j++)
								{
									selectedSlots[j] = itemsByCategory[categoryIndex][Game.randomInt(0, categoryCounts[categoryIndex]-1)];
								}
							}

							for (int i = 0; i < selectedSlots.length; i++)
							{
								if (!Item.definitions[selectedSlots[i]].isUnlocked()) 
									Item.definitions[selectedSlots[i]].unlock();
								Item.definitions[selectedSlots[i]].setOwned(Item.definitions[selectedSlots[i]].getOwned() + 1);
								message += Game.strings[Item.definitions[selectedSlots[i]].getNameKey()]+"|";
								// Resetting each slot to -1 makes the next purchase's
								// distinct-pick loop run again.
								selectedSlots[i] = -1;
							}

							// Coins and stock are deducted only after all three items are granted,
							// and the save follows the whole change.
							Game.coins -= bundlePrices[categoryIndex];
							Game.ammo[categoryIndex]--;
							hasMessage = true;
							Game.saveGame();
						}
						else if (Game.coins < bundlePrices[categoryIndex])
						{
							state = 5;
							returnState = 541;
						}
					}
					else if ((Game.inputMask & 0x100) != 0)
						state = 1;
				}
				else
				{
					if ((Game.inputMask & 0x10) != 0 || (Game.inputMask & 0x200) != 0 || (Game.inputMask & 0x100) != 0)
						hasMessage = false;
				}
				
				Game.clearKeys();
				break;
				
			case 4:
				if ((Game.inputMask & 2) != 0)
				{
					itemIndex--;
					if (itemIndex < 0)
						itemIndex = selectedSlots.length-1;
					scrollLeft = false;
					scrollRight = true;
					carouselStep = (120+cardWidth/2-cardWidth/10)/20;
					carouselOffset = 0;
					carouselTarget = (120+cardWidth/2)-cardWidth/10;
				}
				else if ((Game.inputMask & 8) != 0)
				{
					itemIndex++;
					if (itemIndex > selectedSlots.length-1)
						itemIndex = 0;
					scrollLeft = true;
					scrollRight = false;
					carouselStep = (120+cardWidth/2-cardWidth/10)/20;
					carouselOffset = 0;
					carouselTarget = -(120+cardWidth/2-cardWidth/10);
				}
				else if ((Game.inputMask & 0x10) != 0 || (Game.inputMask & 0x200) != 0)
				{
					// A slot of -1 has already been bought and shows as empty; confirming on it
					// does nothing.
					if (Game.pickedSlots[itemIndex] != -1 && Game.coins >= Item.definitions[Game.pickedSlots[itemIndex]].getPrice())
					{
						if (!Item.definitions[Game.pickedSlots[itemIndex]].isUnlocked()) 
							Item.definitions[Game.pickedSlots[itemIndex]].unlock();
						Item.definitions[Game.pickedSlots[itemIndex]].setOwned(Item.definitions[Game.pickedSlots[itemIndex]].getOwned() + 1);
						Game.coins -= Item.definitions[Game.pickedSlots[itemIndex]].getPrice();
						// Mark the slot as sold so it cannot be bought twice and is drawn as a
						// blank card.
						Game.pickedSlots[itemIndex] = -1;
						Game.saveGame();
					}
					else if (Game.pickedSlots[itemIndex] != -1 && Game.coins < Item.definitions[Game.pickedSlots[itemIndex]].getPrice())
					{
						returnState = 542;
						state = 5;
					}
				}
				else if ((Game.inputMask & 0x100) != 0)
				{
					state = 1;
					itemIndex = 0;
				}
				
				Game.clearKeys();
				break;
				
			case 5:
				if ((Game.inputMask & 0x10) != 0 || (Game.inputMask & 0x200) != 0)
				{
					if (returnState == 515)
						{
							// Confirmed sale (string 515). The owned count drops by quantity and
							// the item is reset once nothing is owned or reserved.
							int itemId = visibleItems[itemIndex];
							
							Item.definitions[itemId].setOwned(Item.definitions[itemId].getOwned() - quantity);
							
							// if neither owned or reserved quantity, re-init item slot
							if (Item.definitions[itemId].getReserved() == 0 && Item.definitions[itemId].getOwned() == 0)
								Item.definitions[itemId].reset();
							// Credits one tenth of the price, the same figure shown in the list's
							// price column.
							Game.coins += Item.definitions[itemId].getPrice()/10;
							
							// Rebuilt after the sale, because an item reset above can leave the
							// list and shift the indices.
							this.loadVisibleItems();
							
							// if the sold item is gone from the list ...
							if (Item.definitions[itemId].getOwned() == 0 && itemIndex > 0)
							{
								itemIndex--; // scroll up
								if (itemIndex < page*10)
									page--;
								if (page < 0)
									page = pageCount-1;
								if (itemIndex < 0)
								{
									itemIndex = itemCount-1;
									page = pageCount-1;
								}
							}
							
							if (Item.definitions[visibleItems[itemIndex]].getOwned()-Item.definitions[visibleItems[itemIndex]].getReserved() > 0)
								quantity = 1;
							else
								quantity = 0;
							
							if (itemIndex < 0)
								itemIndex = itemCount-1;
							Game.saveGame();
							state = 2;
						}
					else if (returnState == 541)
						state = 3;
					else if (returnState == 542)
						state = 4;
					else
						state = 0;
				}
				else if ((Game.inputMask & 0x100) != 0)
				{
					// Cancel: go back to whichever screen raised the message, picked by its string
					// index.
					if (returnState == 515)
					{
						if (Item.definitions[visibleItems[itemIndex]].getOwned()-Item.definitions[visibleItems[itemIndex]].getReserved() > 0)
							quantity = 1;
						else
							quantity = 0;
						state = 2;
					}
					else if (returnState == 541)
						state = 3;
					else if (returnState == 542)
						state = 4;
					else
					{
						itemIndex = 0;
						state = 0;
					}
				}
				
				Game.clearKeys();
				break;
				
			case 6:
				if ((Game.inputMask & 0x10) != 0 || (Game.inputMask & 0x200) != 0)
					state = 0;
				else if ((Game.inputMask & 0x100) != 0)
					Game.nextState = 5;
				
				Game.clearKeys();
				break;
			
			default:
				break;
		}
	}

	private void drawItemList()
	{
		int idWidth, itemWidth, itemCategoryWidth, unitPriceWidth, stockCountWidth, rowWidth;
		int c, end;

		drawX = 0;
		idWidth = Game.textRenderer.getTextWidth(4, "000");
		// Fixed column widths taken from sample strings, so the column lines stay put whatever
		// values are shown.
		itemWidth = 80 + idWidth/2;
		itemCategoryWidth = Game.textRenderer.getTextWidth(4, Game.strings[524]);
		unitPriceWidth = Game.textRenderer.getTextWidth(4, "0000");
		stockCountWidth = textLengths[27] + idWidth/2;
		rowWidth = idWidth + itemWidth + itemCategoryWidth + unitPriceWidth + stockCountWidth + 20;

		// header frame
		graphics.setClip(0, 0, 240, 320);
        graphics.setStrokeStyle(0);
		graphics.drawRect(drawX, drawY, 240, 134);
        graphics.setStrokeStyle(Painter.DOTTED);

		// columns
		drawX = drawX + (idWidth + 4);
		graphics.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
		drawX = drawX + itemWidth + 4;
		graphics.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
		drawX = drawX + itemCategoryWidth + 4;
		graphics.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
		drawX = drawX + unitPriceWidth + 4;
		graphics.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);

        graphics.setStrokeStyle(0);

		// header labels
		drawX = 2 + idWidth/2;
		Game.textRenderer.drawText(graphics,4,Game.strings[482],drawX,drawY+6,41);
		drawX = drawX + 8 + idWidth/2;
		Game.textRenderer.drawText(graphics,4,Game.strings[481],drawX,drawY+6,35);

		// category header icon
		drawX = drawX + itemWidth + 2 + (itemCategoryWidth/2-textLengths[26]/2);
		drawY = drawY + 1;
		graphics.setClip(drawX, drawY, textLengths[26], 12);
		graphics.drawImage(Game.images[88], drawX-textOffsets[26], drawY);

		// price header icon
		drawX = drawX + itemCategoryWidth/2 + textLengths[26]/2 + 4 + (unitPriceWidth/2 - textLengths[1]/2);
		graphics.setClip(drawX, drawY, textLengths[1], 12);
		graphics.drawImage(Game.images[88], drawX-textOffsets[1], drawY);

		// quantity header icon
		drawX = drawX + (unitPriceWidth/2+textLengths[1]/2) + 4 + (stockCountWidth/2 - textLengths[27]/2);
		graphics.setClip(drawX, drawY, textLengths[27], 12);
		graphics.drawImage(Game.images[88], drawX-textOffsets[27], drawY);

		graphics.setClip(0, 0, 240, 320);
		drawX = 0;
		drawY = drawY + 13;

		graphics.drawLine(drawX, drawY, 240, drawY);

		// Last row of the page, exclusive: the smaller of page*10+10 and itemCount. For example,
		// 23 items on page 2 gives rows 20 to 22.
		end = page*10+10>itemCount?page*10+(itemCount-page*10):page*10+10;
		for (int i=page*10; i<end; i++)
		{
			// select cursor
			if (i == itemIndex)
			{
				drawX = 0;
				graphics.setColor(0x00000000);
				graphics.setClip(drawX, drawY, rowWidth, 14);
				graphics.fillRect(drawX, drawY, rowWidth, 14);
				
				// id 3digit
				drawX = drawX+2;
				Game.textRenderer.drawText(graphics,5,""+Item.definitions[visibleItems[i]].getId(),drawX,drawY+6,35);
				
				// name left justified
				drawX = drawX + idWidth + 6;
				String displayName = Game.strings[Item.definitions[visibleItems[i]].getNameKey()];
				if (displayName.length() > 1)
					displayName = Game.strings[Item.definitions[visibleItems[i]].getNameKey()].substring(0, Game.strings[Item.definitions[visibleItems[i]].getNameKey()].length() > 12 ? 12:Game.strings[Item.definitions[visibleItems[i]].getNameKey()].length()) + (Game.strings[Item.definitions[visibleItems[i]].getNameKey()].length() > 12 ? ".":"");
				Game.textRenderer.drawText(graphics,5,displayName,drawX,drawY+6,35);
				
				// category label
				drawX = drawX + itemWidth + 2 + itemCategoryWidth/2;
				Game.textRenderer.drawText(graphics,5,Game.strings[521+Item.definitions[visibleItems[i]].getCategory()],drawX,drawY+6,41);
				
				// unit price
				drawX = drawX + itemCategoryWidth/2 + 4 + unitPriceWidth/2;
				Game.textRenderer.drawText(graphics,5,""+ Item.definitions[visibleItems[i]].getPrice()/10,drawX,drawY+6,41);
				
				// quantity
				drawX = drawX + unitPriceWidth/2 + 8 + (stockCountWidth/2 - textLengths[27]/2);
				// Shows selected/remaining(reserved), where remaining = owned - reserved -
				// quantity.
				Game.textRenderer.drawText(graphics,12,""+quantity+"/"+((Item.definitions[visibleItems[i]].getOwned()-Item.definitions[visibleItems[i]].getReserved())-quantity)+"("+Item.definitions[visibleItems[i]].getReserved()+")",drawX,drawY+7,35);
			
				drawY = drawY + 12;
			}
			else
			{
				drawX = 2;
				Game.textRenderer.drawText(graphics,4,""+Item.definitions[visibleItems[i]].getId(),drawX,drawY+6,35);
				
				drawX = drawX + idWidth + 6;
				String displayName = Game.strings[Item.definitions[visibleItems[i]].getNameKey()];
				if (displayName.length() > 1)
					displayName = Game.strings[Item.definitions[visibleItems[i]].getNameKey()].substring(0, Game.strings[Item.definitions[visibleItems[i]].getNameKey()].length() > 12 ? 12:Game.strings[Item.definitions[visibleItems[i]].getNameKey()].length()) + (Game.strings[Item.definitions[visibleItems[i]].getNameKey()].length() > 12 ? ".":"");
				Game.textRenderer.drawText(graphics,4,displayName,drawX,drawY+6,35);
				
				drawX = drawX + itemWidth + 2 + itemCategoryWidth/2;
				Game.textRenderer.drawText(graphics,4,Game.strings[521+Item.definitions[visibleItems[i]].getCategory()],drawX,drawY+6,41);
				
				drawX = drawX + itemCategoryWidth/2 + 4 + unitPriceWidth/2;
				Game.textRenderer.drawText(graphics,4,""+Item.definitions[visibleItems[i]].getPrice()/10,drawX,drawY+6,41);
				
				drawX = drawX + unitPriceWidth/2 + 8 + (stockCountWidth/2 - textLengths[27]/2);
				// Rows that are not selected show the default quantity of 1 or 0 rather than the
				// cursor's quantity.
				c = Item.definitions[visibleItems[i]].getOwned()-Item.definitions[visibleItems[i]].getReserved();
				if (c > 0)
					c = 1;
				else
					c = 0;
				Game.textRenderer.drawText(graphics,11,""+c+"/"+((Item.definitions[visibleItems[i]].getOwned()-Item.definitions[visibleItems[i]].getReserved())-c)+"("+Item.definitions[visibleItems[i]].getReserved()+")",drawX,drawY+7,35);
			
				drawY = drawY + 12;
			}
		}

		// fill empty rows
		if (page*10+10-end < 10)
			drawY = drawY + ((page*10+10-end)*12);

		drawX = 0;
		graphics.setClip(0, 0, 240, 320);
		// draw arrows
        graphics.setStrokeStyle(0);
		drawX = drawX + unitPriceWidth;
		graphics.drawLine(drawX, drawY+1, drawX, drawY+12-1);
		drawX = (240 - unitPriceWidth)-1;
		graphics.drawLine(drawX, drawY+1, drawX, drawY+12-1);
		
		drawX = 2 + unitPriceWidth/2;
		// Each fillRect is one row of a triangle with widths 1, 3, 5 and 7, giving a left arrow;
		// the second loop draws the same rows in reverse order for a right arrow.
		for (int i = 1; i<=4; i++)
			graphics.fillRect(drawX-i-1, (drawY+4)+(i-1), (i*2)-1, 1);
		drawX = (240 - unitPriceWidth/2);
		for (int i = 4; i>0; i--)
			graphics.fillRect(drawX-i, (drawY+8)-(i-1), (i*2)-1, 1);

		Game.textRenderer.drawText(graphics,11,""+(page+1)+"/"+pageCount,120,drawY+6,41);

		drawX = 0;
		drawY = drawY + 12;
		graphics.drawLine(drawX, drawY, 240, drawY);
		
		// item selected, description detail
		graphics.setStrokeStyle(0);
		graphics.setClip(0, 0, 240, 320);
        graphics.drawLine(120, drawY, 120, 320);
		
		drawX = 60-cardWidth/2;
		drawY = drawY + 6;
		drawItemCard(visibleItems[itemIndex], drawX, drawY);
		
		String displayText = Game.strings[Item.definitions[visibleItems[itemIndex]].getDescriptionKey()];
		if(Item.definitions[visibleItems[itemIndex]].getEffectType() == 2) displayText = Game.strings[500]+":"+Item.definitions[visibleItems[itemIndex]].getPercent()+"%|"+displayText;
		if(Item.definitions[visibleItems[itemIndex]].getEffectType() == 1 && Item.definitions[visibleItems[itemIndex]].getType() == 0) displayText = Game.strings[498]+":"+Item.definitions[visibleItems[itemIndex]].getAmount()+(Item.definitions[visibleItems[itemIndex]].getStackCount() > 1?" x "+Item.definitions[visibleItems[itemIndex]].getStackCount():"")+"|"+Game.strings[499]+":"+Item.definitions[visibleItems[itemIndex]].getChance()+"%|"+displayText;
		drawX = 126;
		Game.textRenderer.drawTextAligned(graphics,4,displayText.toUpperCase(),drawX,drawY,102,18);
	}

	private void drawCarousel()
	{
		int textHeight = Game.textRenderer.getLineHeight(4);
		int itemCategory = 0;
		
		drawX = 0;
		// Start pivot -w/2 + w/10. Each step below adds 120 + w/2 - w/10, which puts the middle
		// cell's pivot at exactly 120, the screen centre.
		int pivot = drawX-cellWidth/2+cellWidth/10;
		for (int i=0; i<3; i++)
		{
			switch(i)
			{
				case 0:
					// The three cells show the previous, current and next category, wrapping at
					// both ends.
					itemCategory = categoryIndex-1<0?Game.categoryTotal-1:categoryIndex-1;
					break;
				case 1:
					itemCategory = categoryIndex;
					break;
				case 2:
					itemCategory = categoryIndex+1==Game.categoryTotal?0:categoryIndex+1;
					break;
			}

			// slide animation
			if (scrollRight)
			{
				// While sliding, every cell shows its neighbour from before the move. The offset
				// advances once per drawn cell, so three steps per frame, until it reaches the
				// target.
				if (pivot+scrollOffset < pivot+scrollTarget)
				{
					scrollOffset += scrollStep;
					itemCategory++;
					if (itemCategory > Game.categoryTotal-1)
						itemCategory = 0;
				}
				else
				{
					scrollRight = false;
					scrollOffset = 0;
				}
			}

			if (scrollLeft)
			{
				if (pivot+scrollOffset > pivot+scrollTarget)
				{
					scrollOffset -= scrollStep;
					itemCategory--;
					if (itemCategory < 0)
						itemCategory = Game.categoryTotal-1;
				}
				else
				{
					scrollLeft = false;
					scrollOffset = 0;
				}
			}

			drawY = (160-((cellHeight+24)/2));
			Game.textRenderer.drawText(graphics,4,Game.strings[521+itemCategory],pivot+scrollOffset,drawY,25);

			drawY = drawY + (textHeight+6);
			graphics.setClip((pivot-cellWidth/2)+scrollOffset, drawY, cellWidth, cellHeight);
			graphics.drawImage(Game.images[94+itemCategory], (pivot-cellWidth/2)+scrollOffset, drawY);

			drawY = drawY + cellHeight;
			graphics.setStrokeStyle(0);
			graphics.setClip(0, 0, 240, 320);
			graphics.drawRect((pivot-cellWidth/2)+scrollOffset, drawY, cellWidth-1, 12);
			graphics.setClip((pivot-cellWidth/2)+scrollOffset+6, drawY, textLengths[1], 12);
			graphics.drawImage(Game.images[88], (pivot-cellWidth/2)+scrollOffset+6-textOffsets[1], drawY);
			Game.textRenderer.drawText(graphics,4,""+bundlePrices[itemCategory],(pivot-cellWidth/2)+scrollOffset+(cellWidth-6),drawY+6,37);

			drawY = drawY + 12;
			graphics.setClip(0, 0, 240, 320);
			graphics.drawRect((pivot-cellWidth/2)+scrollOffset, drawY, cellWidth-1, 12);
			graphics.setClip((pivot-cellWidth/2)+scrollOffset+6, drawY, textLengths[26], 12);
			graphics.drawImage(Game.images[88], (pivot-cellWidth/2)+scrollOffset+6-textOffsets[26], drawY);
			String ammoAmount;

			// Counts below 10 get a leading zero; zero shows string 525 instead.
			if (Game.ammo[itemCategory] > 0)
				ammoAmount = ""+(Game.ammo[itemCategory]<10?"0":"")+Game.ammo[itemCategory];
			else
				ammoAmount = Game.strings[525];

			Game.textRenderer.drawText(graphics,4,ammoAmount,(pivot-cellWidth/2)+scrollOffset+cellWidth-6,drawY+6,37);

			pivot = pivot-cellWidth/2+(120+cellWidth-cellWidth/10);
		}

		drawY = 260;
		drawX = 6;
		
		// The soft buttons switch to direction arrows while a slide is running.
		if (scrollRight)
			drawLeftButton(drawX, drawY);
		else
			drawActionButton(drawX, drawY);

		// right soft button
		drawX = 234 - CARD_ARROW_W[3];

		if (scrollLeft)
			drawRightButton(drawX, drawY);
		else
			drawCloseButton(drawX, drawY);
	}

	private void drawItemCarousel()
	{
		int itemCategory = 0;
		
		drawX = 0;
		int pivot = drawX-cardWidth/2+cardWidth/10;
		
		for (int i=0; i<3; i++)
		{
			switch(i)
			{
				case 0:
					// Same three-cell layout as drawCarousel, but over the three picked slots,
					// wrapping from 0 to 2.
					itemCategory = itemIndex-1<0?Game.pickedSlots.length-1:itemIndex-1;
					break;
				case 1:
					itemCategory = itemIndex;
					break;
				case 2:
					itemCategory = itemIndex+1==Game.pickedSlots.length?0:itemIndex+1;
					break;
			}

			// slide animation
			if (scrollRight)
			{
				if (pivot+carouselOffset < pivot+carouselTarget)
				{
					carouselOffset += carouselStep;
					itemCategory++;
					if (itemCategory > Game.pickedSlots.length-1)
						itemCategory = 0;
				}
				else
				{
					scrollRight = false;
					carouselOffset = 0;
				}
			}

			if (scrollLeft)
			{
				if (pivot+carouselOffset > pivot+carouselTarget)
				{
					carouselOffset -= carouselStep;
					itemCategory--;
					if (itemCategory < 0)
						itemCategory = Game.pickedSlots.length-1;
				}
				else
				{
					scrollLeft = false;
					carouselOffset = 0;
				}
			}

			drawY = (160-((cardHeight+12)/2));
			// A sold slot (-1) shows the blank card image 64 and string 525 in place of a price.
			if (Game.pickedSlots[itemCategory] != -1)
				drawItemCard(Game.pickedSlots[itemCategory], (pivot-cardWidth/2)+carouselOffset, drawY);
			else
			{
				graphics.setClip((pivot-cardWidth/2)+carouselOffset, drawY, cardWidth, cardHeight);
				graphics.drawImage(Game.images[64], (pivot-cardWidth/2)+carouselOffset, drawY);
			}

			drawY = drawY + cardHeight;
			graphics.setStrokeStyle(0);
			graphics.setClip(0, 0, 240, 320);
			graphics.drawRect((pivot-cardWidth/2)+carouselOffset, drawY, cardWidth-1, 12);
			graphics.setClip((pivot-cardWidth/2)+carouselOffset+6, drawY, textLengths[1], 12);
			graphics.drawImage(Game.images[88], (pivot-cardWidth/2)+carouselOffset+6-textOffsets[1], drawY);
			String itemPrice;
			if (Game.pickedSlots[itemCategory] != -1)
				itemPrice = ""+Item.definitions[Game.pickedSlots[itemCategory]].getPrice();
			else
				itemPrice = Game.strings[525];

			Game.textRenderer.drawText(graphics,4,itemPrice,(pivot-cardWidth/2)+carouselOffset+(cardWidth-6),drawY+6,37);

			pivot = pivot-cardWidth/2+(120+cardWidth-cardWidth/10);
		}

		drawY = 260;
		drawX = 6;
		
		if (scrollRight)
			drawLeftButton(drawX, drawY);
		else
			drawActionButton(drawX, drawY);

		// right soft button
		drawX = 234 - CARD_ARROW_W[3];

		if (scrollLeft)
			drawRightButton(drawX, drawY);
		else
			drawCloseButton(drawX, drawY);
	}

	private void drawMessage()
	{
		graphics.setColor(0x00000000);
        graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		// returnState doubles as the text to show.
		Game.textRenderer.drawTextAligned(graphics,5,Game.strings[returnState],120,160,228,40);
	}

	private void drawItemCard(int id, int x, int y)
	{
		Image itemIcon = null;
		Image cardTexture = null;
		
		Game.textRenderer.setLetterSpacing(1);
		
		// Type selects the icon and card texture. Type 3 also picks its icon by subtype. Any type
		// outside 0 to 4 leaves both images null.
		switch (Item.definitions[id].getType())
		{
			case 0:
				itemIcon = Game.images[52];
				cardTexture = Game.images[68];
				break;
			case 1:
				itemIcon = Game.images[48];
				cardTexture = Game.images[66];
				break;
			case 2:
				itemIcon = Game.images[51];
				cardTexture = Game.images[67];
				break;
			case 3:
				if (Item.definitions[id].getSubType() == 4)
				itemIcon = Game.images[53];
				else
				if (Item.definitions[id].getSubType() == 12)
				itemIcon = Game.images[54];
				else
				if (Item.definitions[id].getSubType() == 11)
				itemIcon = Game.images[55];
				else
				itemIcon = Game.images[50];
				cardTexture = Game.images[65];
				break;
			case 4:
				itemIcon = Game.images[49];
				cardTexture = Game.images[64];
				break;
		}

		int blurbHeight = Game.textRenderer.getLineHeight(0);

		// main card
		graphics.setClip(x, y, cardWidth, cardHeight);
		graphics.drawImage(cardTexture, x, y);
		// item icon
		graphics.drawImage(itemIcon, (x+(cardWidth/2-labelWidth/2)-1), (y+(cardHeight-labelHeight)/7+1));
		
		Game.textRenderer.setLetterSpacing(0);
		Game.textRenderer.getTextWidth(7, Game.strings[57+Item.definitions[id].getEffectType()].toUpperCase());
		Game.textRenderer.drawText(graphics,7,Game.strings[57+Item.definitions[id].getEffectType()].toUpperCase(),(x+((cardWidth-2)/2-labelWidth/2)),(y+(cardHeight-labelHeight)/7+1),19);

		Game.textRenderer.getTextWidth(8, ""+Item.definitions[id].getRank());
		Game.textRenderer.drawText(graphics,8,""+Item.definitions[id].getRank(),((x+(cardWidth/2-labelWidth/2)-2)+labelWidth-1),(y+(cardHeight-labelHeight)/7+1),21);
		
		Game.textRenderer.getTextWidth(0, Game.strings[Item.definitions[id].getNameKey()]);
		String displayName = Game.strings[Item.definitions[id].getNameKey()];
		if (displayName.length() > 1)
			displayName = Game.strings[Item.definitions[id].getNameKey()].substring(0, Game.strings[Item.definitions[id].getNameKey()].length() > 11 ? 11:Game.strings[Item.definitions[id].getNameKey()].length()) + (Game.strings[Item.definitions[id].getNameKey()].length() > 11 ? ".":"");
		Game.textRenderer.drawText(graphics,0,displayName,x+cardWidth/2,y+cardHeight/2+blurbHeight/2,41);

		Game.textRenderer.setLetterSpacing(1);

		// Only the item carousel has room for the description on the card.
		if (state == 4)
		{
			Game.textRenderer.setLetterSpacing(1);
			String displayText = Game.strings[Item.definitions[id].getDescriptionKey()];
			if(Item.definitions[id].getEffectType() == 2) displayText = Game.strings[500]+":"+Item.definitions[id].getPercent()+"%|"+displayText;
			if(Item.definitions[id].getEffectType() == 1 && Item.definitions[id].getType() == 0) displayText = Game.strings[498]+":"+Item.definitions[id].getAmount()+(Item.definitions[id].getStackCount() > 1?" x "+Item.definitions[id].getStackCount():"")+"|"+Game.strings[499]+":"+Item.definitions[id].getChance()+"%|"+displayText;
			// The description is cut at 43 characters and " ..." is appended.
			if (displayText.length() > 1)
				displayText = displayText.substring(0, displayText.length() > 43 ? 43:displayText.length()) + (displayText.length() > 43 ? " ...":"");
			Game.textRenderer.drawTextAligned(graphics,4,displayText.toUpperCase(),x+(cardWidth-labelWidth)/2,y+cardHeight/2+blurbHeight+1,labelWidth,18);
			
			Game.textRenderer.resetLetterSpacing();
		}
	}

	private void drawLeftButton(int x, int y)
	{
		graphics.setClip(x, y, CARD_ARROW_W[6], 14);
		graphics.drawImage(Game.images[47], x-CARD_ARROW_X[6], y);
	}

	private void drawRightButton(int x, int y)
	{
		graphics.setClip(x, y, CARD_ARROW_W[7], 14);
		graphics.drawImage(Game.images[47], x-CARD_ARROW_X[7], y);
	}

	private void drawActionButton(int x, int y)
	{
		graphics.setClip(x, y, CARD_ARROW_W[2], 14);
		graphics.drawImage(Game.images[47], x-CARD_ARROW_X[2], y);
	}

	private void drawCloseButton(int x, int y)
	{
		graphics.setClip(x, y, CARD_ARROW_W[3], 14);
		graphics.drawImage(Game.images[47], x-CARD_ARROW_X[3], y);
	}
}
