/*
 * Runs the market screen as a small state machine over the state field. render draws the shared
 * header and button row, then the view for the current state, while handleInput reads
 * GameCanvas.inputMask, moves cursors, changes state and consumes keys. The item list sells units
 * of unlocked definitions for a tenth of their price, the category carousel buys three random
 * items from one category as a bundle, and the item carousel buys single offers from
 * GameCanvas.marketOffers. Each sale or purchase changes DefinitionTable entries and
 * GameCanvas.money and then calls GameCanvas.saveGame. The draw helpers depend on render having
 * stored the Painter and set drawX and drawY, and on the image sizes and category arrays that
 * handleInput prepares when it leaves the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * labelWidths, labelOffsets, bundlePrices, CARD_ARROW_W and CARD_ARROW_X are used unqualified here
 * and come from the implemented GameConstants interface.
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
	/**
	 * Both coordinates are reset at the start of each render and advanced step by step, so
	 * drawItemList and the carousels continue from the drawY that render leaves below the button
	 * row.
	 */
	private int drawY = 0;
	// standard pagination
	private int page = 0;
    /**
     * In the list (state 2) this is the absolute row in visibleItems. In the item carousel (state
     * 4) it is the slot in GameCanvas.marketOffers, from 0 to 2.
     */
    private int itemIndex = 0;
    /**
     * Centre cell of the category carousel in state 3, kept between 0 and
     * GameCanvas.categoryTotal-1 by wrapping.
     */
    private int categoryIndex = 0;
    // string index of the shown message, also decides the screen to return to
    private int messageId = 0;
    
    /**
     * Number of unlocked definitions, which is also the length of visibleItems.
     */
    private int itemCount = 0;
    // indices of unlocked items
    private int[] visibleItems;
    // number of list pages
    private int pageCount = 0;

    /**
     * For each category, the definition indices that are for sale and whose getRarity equals that
     * category. Rebuilt every time the menu is left toward state 1.
     */
    private int[][] itemsByCategory;
    /**
     * Row lengths of itemsByCategory, used as the upper bound for random picks.
     */
    private int[] categoryCounts;
    /**
     * When true in state 3, the purchase result in message covers the whole screen and any confirm
     * or back key only clears this flag.
     */
    private boolean hasMessage = false;
    /**
     * Units chosen to sell for the selected list row: 0 when owned minus count is not positive,
     * otherwise from 1 up to owned minus count.
     */
    private int quantity = 1;
    /**
     * Picks for one bundle. Each slot is set back to -1 after a purchase, so the next
     * duplicate-check loop starts with equal values and draws at least once.
     */
    private int[] selectedSlots = {-1, -1, -1};
    /**
     * Bundle result text: a heading string followed by one item name per pick, joined with "|".
     */
    private String message;
    /**
     * scrollStep, scrollOffset and scrollTarget animate the category carousel: the offset moves by
     * the step each time it is advanced until it reaches the target.
     */
    private int scrollStep = 0;
    private int scrollOffset = 0;
    private int scrollTarget = 0;
    /**
     * scrollLeft and scrollRight are shared by both carousels. The right key sets scrollLeft with
     * a negative target, the left key sets scrollRight with a positive one, and drawing clears the
     * flag when the slide ends.
     */
    private boolean scrollLeft = false;
    private boolean scrollRight = false;
    /**
     * Size of the first category image (image 94). drawCarousel uses it for every category cell
     * and for the slide distance.
     */
    private int cellWidth = 0;
    private int cellHeight = 0;
    /**
     * iconWidth and iconHeight size the item icon on a card; cardWidth and cardHeight size the
     * card itself and the item carousel slide.
     */
    private int iconWidth;
    private int iconHeight;
    private int cardWidth;
    private int cardHeight;
    /**
     * Same roles as scrollStep, scrollOffset and scrollTarget, but for the item carousel in state
     * 4.
     */
    private int carouselStep = 0;
    private int carouselOffset = 0;
    private int carouselTarget = 0;
    /**
     * Painter passed to the latest render; every private draw helper paints through it, so none of
     * them works before render has been called.
     */
    private Painter graphics;
    /**
     * Countdown that throttles held up and down keys in the list. It drops by one on every state 2
     * call and a row move resets it to 2, so a held key moves one row every second call.
     */
    private int inputDelay = 0;

	/**
	 * Opens on the intro message in state 6 when GameCanvas.marketIntroPending is set, and clears
	 * that flag so later instances start on the menu.
	 */
	public MarketScreen()
	{
		if (GameCanvas.marketIntroPending)
		{
			state = 6;
			messageId = 553;
			GameCanvas.marketIntroPending = false;
		}
	}

	/**
	 * Rebuilds visibleItems in two passes over the definitions, one to count unlocked entries and
	 * one to fill the array, then computes pageCount as itemCount over ten rounded up. For example
	 * 23 items give 2 pages plus 1 for the remainder, 3 in all; 0 items give 0 pages.
	 */
	private void loadVisibleItems()
	{
		// clear arrays and invoke GC
		itemCount = 0;
		// The old array is dropped before the garbage collector is asked to run, so it can be
		// freed before the new one is allocated.
		visibleItems = null;
		Painter.collectGarbage();
		
		// count visible items
		for (int i = 0; i < DefinitionTable.definitions.length; i++)
		{
			if (DefinitionTable.definitions[i].isUnlocked())
				itemCount++;
		}

		// allocate visible items array
		int filled = 0;
		visibleItems = new int[itemCount];

		// get visible item indices
		for (int i = 0; i < DefinitionTable.definitions.length; i++)
		{
			if (DefinitionTable.definitions[i].isUnlocked())
				visibleItems[filled++] = i;
		}

		// calculate pages
		pageCount = (itemCount / 10);
		if (itemCount % 10 != 0)
			pageCount++;
	}

	/**
	 * Caches image sizes read by the carousels and drawItemCard; both branches of the menu confirm
	 * call it before either view is drawn.
	 */
	private void loadImageSizes()
	{
		iconWidth = GameCanvas.imageWidths[52];
		iconHeight = GameCanvas.imageHeights[52];
		cardWidth = GameCanvas.imageWidths[68];
		cardHeight = GameCanvas.imageHeights[68];
		cellWidth = GameCanvas.imageWidths[94];
		cellHeight = GameCanvas.imageHeights[94];
	}

	/**
	 * Paints the frame for every state: background, white top bar with icon, market label and coin
	 * count, then the button row and a separator, and finally the view for the current state.
	 * Letter spacing is set to 1 at the start and reset at the end.
	 */
	public final void render(Painter g)
	{
		// starting destination point
		drawX = 0;
		drawY = 0;

		graphics = g;

		int labelLength;
		int buttonWidth;
		int buttonHeight;

        GameCanvas.textRenderer.setLetterSpacing(1);
		
		labelLength = GameCanvas.textRenderer.getTextWidth(4, GameCanvas.strings[516]);
		// Space for a seven-digit coin count is measured once so the coin count is placed at a
		// fixed distance after the coin icon.
		int numberWidth = GameCanvas.textRenderer.getTextWidth(4, "0000000");
		
		// Image 93 holds eight button frames side by side, so one button is an eighth of its
		// width.
		buttonWidth = GameCanvas.imageWidths[93]/8;
		buttonHeight = GameCanvas.imageHeights[93];
		
		g.setClip(drawX, drawY, 240, 320);
		g.drawImage(GameCanvas.images[40], drawX, drawY);

		g.setColor(0x00FFFFFF);
		g.fillRect(drawX, drawY, 240, 12);
		
		g.setColor(0x00000000);
		g.drawLine(drawX, 12, 240, 12);

		drawX = drawX+2;
		
		// header icon
		g.setClip(drawX, drawY, labelWidths[0], 12);
		g.drawImage(GameCanvas.images[88], drawX-labelOffsets[0], drawY);
		g.setClip(0, 0, 240, 320);
		
		g.setStrokeStyle(Graphics.DOTTED);
		drawX = drawX+2 + labelWidths[0];
		g.drawLine(drawX, drawY, drawX, 12);
		
		// market label
		drawX = drawX + 3;
		GameCanvas.textRenderer.drawText(g,4,GameCanvas.strings[516],drawX,6,35);
		
		drawX = drawX+labelLength+2 + labelWidths[0];
		// right border
		g.drawLine(drawX, drawY, drawX, 12);
		
		// coin icon
		drawX = drawX + 3;
		g.setClip(drawX, drawY, labelWidths[1], 12);
		g.drawImage(GameCanvas.images[88], drawX-labelOffsets[1], drawY);
		// drawX is moved past the coin icon and the seven-digit field before the coin count is
		// drawn at that point.
		drawX = drawX+2 + labelWidths[1] + 1 + numberWidth;
		// coin count
		GameCanvas.textRenderer.drawText(g,4,""+GameCanvas.money,drawX,6,37);

		g.setClip(0, 0, 240, 320);
		drawX = drawX + labelWidths[1];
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
				g.drawImage(GameCanvas.images[93], (drawX+i*(buttonWidth+6))-(buttonWidth*(i+4)), drawY);

				// The whole condition holds only when state is 1, so the two tab buttons at
				// positions 2 and 3 are drawn only in the tab submenu. The tab matching tabIndex
				// uses frame j+4 and shows its label string 517+j.
				if ((cursor+1 == 1 || state == 3 || state == 4) && state == 1)
				{
					for (int j=2; j<4; j++)
					{
						if (tabIndex + 2 == j && state != 0)
						{
							g.setClip(drawX+j*(buttonWidth+6), drawY, buttonWidth, buttonHeight);
							g.drawImage(GameCanvas.images[93], (drawX+j*(buttonWidth+6))-(buttonWidth*(j+4)), drawY);
							if (state == 1)
								GameCanvas.textRenderer.drawTextAligned(g,4,GameCanvas.strings[517+j],120,160,240,40);
						}
						else
						{
							g.setClip(drawX+j*(buttonWidth+6), drawY, buttonWidth, buttonHeight);
							g.drawImage(GameCanvas.images[93], (drawX+j*(buttonWidth+6))-(buttonWidth*j), drawY);
						}
					}
				}

				// In the menu, the label of the highlighted button is drawn at the screen centre.
				if (state == 0)
					GameCanvas.textRenderer.drawTextAligned(g,4,GameCanvas.strings[517+i],120,160,240,40);
			}
			else
			{
				g.drawImage(GameCanvas.images[93], (drawX+i*(buttonWidth+6))-(buttonWidth*i), drawY);
			}
		}

		// separator line
		drawY = drawY+buttonHeight+6;

        g.setStrokeStyle(Graphics.SOLID);
		g.setClip(0, 0, 240, 320);
		g.drawLine(0, drawY, 240, drawY);
		
		// States 5 and 6 share drawMessage; the other view states each have their own helper.
		if (state == 2)
			drawItemList();
		
		if (state == 5)
			drawMessage();
		
		if (state == 3)
		{
			drawCarousel();
			// After the carousel is drawn, a pending purchase result is painted over the whole
			// screen in upper case.
			if (hasMessage)
			{
				g.setColor(0x00000000);
				g.setClip(0, 0, 240, 320);
				g.fillRect(0, 0, 240, 320);
				GameCanvas.textRenderer.drawTextAligned(g, 5, message.toUpperCase(), 120, 160, 228, 161);
			}
		}
		
		if (state == 4)
			drawItemCarousel();
		
		if (state == 6)
			drawMessage();
		
		GameCanvas.textRenderer.resetLetterSpacing();
	}

	/**
	 * Processes one input step for the current state. Bit 2 moves back, bit 8 forward, bit 1 up
	 * and bit 4 down, bits 0x10 or 0x200 confirm and 0x100 goes back. Most paths end with
	 * GameCanvas.clearKeys; the list's up and down keys and a state 2 call with no handled key
	 * return without it.
	 */
	public final void handleInput()
	{
		switch(state)
		{
			case 0:
				if ((GameCanvas.inputMask & 2) != 0)
				{
					// The menu cursor wraps between its two buttons.
					cursor--;
					if (cursor < 0)
						cursor = 1;
				}
				else if ((GameCanvas.inputMask & 8) != 0)
				{
					cursor++;
					if (cursor > 1)
						cursor = 0;
				}
				else if ((GameCanvas.inputMask & 0x10) != 0 || (GameCanvas.inputMask & 0x200) != 0)
				{
					// Cursor 0 opens the tab submenu (state 1) and cursor 1 the sell list (state
					// 2); the row cursor and page start again from zero.
					state = cursor + 1;
					itemIndex = 0;
					page = 0;

					if (state == 2)
					{
						loadImageSizes();
						loadVisibleItems();

						// preset quantity; with no item unlocked there is no list to open
						if (itemCount == 0)
							state = 0;
						else if (DefinitionTable.definitions[visibleItems[itemIndex]].getOwned()-DefinitionTable.definitions[visibleItems[itemIndex]].getCount() > 0)
							quantity = 1;
						else
							quantity = 0;
					}
					else
					{
						// load category items and image sizes
						loadImageSizes();
						// Old category arrays are released before the new ones are allocated.
						categoryCounts = null;
						itemsByCategory = null;
						Painter.collectGarbage();
						// Four categories are assumed: category values from getRarity must fall
						// between 0 and 3.
						itemsByCategory = new int[GameCanvas.categoryTotal][];
						categoryCounts = new int[GameCanvas.categoryTotal];
						
						// Counting first and filling second, as in loadVisibleItems, sizes each
						// category row exactly.
						for (int i = 0; i < GameCanvas.categoryTotal; i++)
							categoryCounts[i] = 0;
						for (int i = 0; i < DefinitionTable.definitions.length; i++)
						{
							if (DefinitionTable.definitions[i].isForSale()) 
								categoryCounts[DefinitionTable.definitions[i].getRarity()]++;
						}
						for (int i = 0; i < GameCanvas.categoryTotal; i++)
						{
							// Each category keeps its own fill position, so rows hold their
							// definitions in table order.
							int filled = 0;
							itemsByCategory[i] = new int[categoryCounts[i]];
							for (int j = 0; j < DefinitionTable.definitions.length; j++)
							{
								if (DefinitionTable.definitions[j].isForSale() && DefinitionTable.definitions[j].getRarity() == i)
									itemsByCategory[i][filled++] = j;
							}
						}

						// Restock of the item carousel. Three item ids are drawn from one random
						// category at least once, and again until all three differ. That category
						// therefore needs at least three items for sale.
						if (GameCanvas.marketOffersDue)
						{
							// pick a random category
							int pick = GameCanvas.randomInt(0, GameCanvas.categoryTotal-1);
							// randomize slots until no duplicates
							do
								for (int j = 0; j <GameCanvas.marketOffers.length; j++)
									GameCanvas.marketOffers[j] = itemsByCategory[pick][GameCanvas.randomInt(0, categoryCounts[pick]-1)];
							while (GameCanvas.marketOffers[0] == GameCanvas.marketOffers[1] || GameCanvas.marketOffers[1] == GameCanvas.marketOffers[2] || GameCanvas.marketOffers[2] == GameCanvas.marketOffers[0]);
							// The offers then stay as they are until marketOffersDue is set true
							// again.
							GameCanvas.marketOffersDue = false;
						}
					}

					// The confirm sound plays even when an empty list sends the state back to the
					// menu.
					GameCanvas.sound.play(0, 12, 0);
				}
				else if ((GameCanvas.inputMask & 0x100) != 0)
					GameCanvas.nextState = 5;

				GameCanvas.clearKeys();
				break;

			case 1:
				if ((GameCanvas.inputMask & 2) != 0)
				{
					// The tab cursor wraps between its two tabs.
					tabIndex--;
					if (tabIndex < 0)
						tabIndex = 1;
				}
				else if ((GameCanvas.inputMask & 8) != 0)
				{
					tabIndex++;
					if (tabIndex > 1)
						tabIndex = 0;
				}
				else if ((GameCanvas.inputMask & 0x10) != 0 || (GameCanvas.inputMask & 0x200) != 0)
				{
					// Tab 0 opens the category carousel (state 3) and tab 1 the item carousel
					// (state 4).
					state = tabIndex + 3;
					GameCanvas.sound.play(0, 12, 0);
				}
				else if ((GameCanvas.inputMask & 0x100) != 0)
				{
					state = 0;
					// Leaving the tabs resets tabIndex, so the first tab is highlighted on the
					// next visit.
					tabIndex = 0;
				}
				
				GameCanvas.clearKeys();
				break;
				
			case 2:
				// Decremented on every call, including calls with no key, so the first press after
				// a pause moves at once.
				inputDelay--;
				
				if ((GameCanvas.inputMask & 1) != 0) {
					
					if (inputDelay <= 0) {
					
						itemIndex--; // scroll up
						// Moving above the first row of the page turns to the previous page, and
						// moving above row 0 wraps to the end. With 23 items, from row 0 the index
						// becomes -1, page -1 wraps to 2, then row 22 on page 2 is chosen.
						if (itemIndex < page*10)
							page--;
						if (page < 0)
							page = pageCount-1;
						if (itemIndex < 0) {
							itemIndex = itemCount-1;
							page = pageCount-1;
						}
	
						// Each new row starts at the default quantity: 1 when owned minus count is
						// positive, otherwise 0.
						if (DefinitionTable.definitions[visibleItems[itemIndex]].getOwned() - DefinitionTable.definitions[visibleItems[itemIndex]].getCount() > 0)
							quantity = 1;
						else
							quantity = 0;
						inputDelay = 2;
					}
					return;
						
				} 
				else if ((GameCanvas.inputMask & 4) != 0)
				{
						if (inputDelay <= 0) {
							itemIndex++; // scroll down
							// Reaching the row after the page's tenth turns to the next page, and
							// passing the last item wraps to row 0 on page 0. With 23 items,
							// moving down from row 22 gives 23, which wraps to 0.
							if (itemIndex == page*10+10)
								page++;
							if (itemIndex > itemCount-1) {
								itemIndex = 0;
								page = 0;
							}
		
							if (DefinitionTable.definitions[visibleItems[itemIndex]].getOwned()-DefinitionTable.definitions[visibleItems[itemIndex]].getCount() > 0)
								quantity = 1;
							else
								quantity = 0;
							
							inputDelay = 2;
						}
						return;
				}
				else if ((GameCanvas.inputMask & 8) != 0)
				{
					// The quantity rises only while it stays below owned minus count, and the tick
					// sound plays only when it rises.
					if((DefinitionTable.definitions[visibleItems[itemIndex]].getOwned()-DefinitionTable.definitions[visibleItems[itemIndex]].getCount()) - quantity > 0)
					{
						GameCanvas.sound.play(0, 13, 0);
						quantity++;
					}
					GameCanvas.clearKeys();
					return;
				}
				else if ((GameCanvas.inputMask & 2) != 0)
				{
					// The tick sound plays even when the quantity is already 1 or 0 and does not
					// change.
					GameCanvas.sound.play(0, 13, 0);
					if (quantity > 1)
						quantity--;
					GameCanvas.clearKeys();
					return;
				}
				else if ((GameCanvas.inputMask & 0x10) != 0 || (GameCanvas.inputMask & 0x200) != 0)
				{
					// A sell confirmation (message 515) opens only when the row has units beyond
					// its count.
					if ((DefinitionTable.definitions[visibleItems[itemIndex]].getOwned()-DefinitionTable.definitions[visibleItems[itemIndex]].getCount()) > 0)
					{
						messageId = 515;
						state = 5;
					}
				}
				else if ((GameCanvas.inputMask & 0x100) != 0)
					state = 0;
				else
					return;
				
				GameCanvas.clearKeys();
				break;
				
			// In the category carousel, left and right both wrap categoryIndex and start a slide
			// of one cell in the matching direction.
			case 3:
				if (!hasMessage)
				{
					if ((GameCanvas.inputMask & 2) != 0)
					{
						categoryIndex--;
						if (categoryIndex < 0)
							categoryIndex = GameCanvas.categoryTotal-1;
						scrollLeft = false;
						scrollRight = true;
						// About 20 frames per slide: the distance to the neighbour divided into 20
						// steps. For example, cellWidth 60 gives a target of 144 and a step of 7.
						scrollStep = (120+cellWidth/2-cellWidth/10)/20;
						scrollOffset = 0;
						scrollTarget = (120+cellWidth/2-cellWidth/10);
					}
					else if ((GameCanvas.inputMask & 8) != 0)
					{
						categoryIndex++;
						if (categoryIndex > GameCanvas.categoryTotal-1)
							categoryIndex = 0;
						scrollLeft = true;
						scrollRight = false;
						scrollStep = (120+cellWidth/2-cellWidth/10)/20;
						scrollOffset = 0;
						scrollTarget = -(120+cellWidth/2-cellWidth/10);
					}
					else if ((GameCanvas.inputMask & 0x10) != 0 || (GameCanvas.inputMask & 0x200) != 0)
					{
						// A bundle needs enough money and a positive packStock for that category.
						// With enough money but no stock, confirm does nothing.
						if (GameCanvas.money >= bundlePrices[categoryIndex] && GameCanvas.packStock[categoryIndex] > 0)
						{
							message = GameCanvas.strings[526]+"| |";
							// Categories other than 3 redraw until all three picks differ, so each
							// of them needs at least three items for sale; category 3 keeps its
							// first three draws, repeats included.
							if (categoryIndex != 3)
							{
								// randomize slots until no duplicate result
								while (selectedSlots[0] == selectedSlots[1] || selectedSlots[1] == selectedSlots[2] || selectedSlots[2] == selectedSlots[0])
									for (int j = 0; j < selectedSlots.length; j++)
									{
										selectedSlots[j] = itemsByCategory[categoryIndex][GameCanvas.randomInt(0, categoryCounts[categoryIndex]-1)];
									}
							}
							else
							{
								for (int j = 0; j < selectedSlots.length; j++)
								{
									selectedSlots[j] = itemsByCategory[categoryIndex][GameCanvas.randomInt(0, categoryCounts[categoryIndex]-1)];
								}
							}

							// Each pick is unlocked if needed, gains one owned unit and adds its
							// name to the result; a repeated pick gains a unit and a line each
							// time.
							for (int i = 0; i < selectedSlots.length; i++)
							{
								if (!DefinitionTable.definitions[selectedSlots[i]].isUnlocked()) 
									DefinitionTable.definitions[selectedSlots[i]].unlock();
								DefinitionTable.definitions[selectedSlots[i]].setOwned(DefinitionTable.definitions[selectedSlots[i]].getOwned() + 1);
								message += GameCanvas.strings[DefinitionTable.definitions[selectedSlots[i]].getNameKey()]+"|";
								selectedSlots[i] = -1;
							}

							// The price is charged and one bundle taken from stock only after all
							// picks are applied, then the result overlay is shown and the game is
							// saved.
							GameCanvas.money -= bundlePrices[categoryIndex];
							GameCanvas.packStock[categoryIndex]--;
							hasMessage = true;
							GameCanvas.saveGame();
						}
						else if (GameCanvas.money < bundlePrices[categoryIndex])
						{
							// Message 541 returns to the category carousel when dismissed.
							state = 5;
							messageId = 541;
						}
					}
					else if ((GameCanvas.inputMask & 0x100) != 0)
						state = 1;
				}
				else
				{
					// While the result overlay is up, every other key is ignored.
					if ((GameCanvas.inputMask & 0x10) != 0 || (GameCanvas.inputMask & 0x200) != 0 || (GameCanvas.inputMask & 0x100) != 0)
						hasMessage = false;
				}
				
				GameCanvas.clearKeys();
				break;
				
			case 4:
				if ((GameCanvas.inputMask & 2) != 0)
				{
					itemIndex--;
					// Slots wrap over the three entries; the length of selectedSlots is used as
					// the slot count here.
					if (itemIndex < 0)
						itemIndex = selectedSlots.length-1;
					scrollLeft = false;
					scrollRight = true;
					carouselStep = (120+cardWidth/2-cardWidth/10)/20;
					carouselOffset = 0;
					// Target and step match the card slide: the same distance as the card spacing,
					// covered in twenty steps.
					carouselTarget = (120+cardWidth/2)-cardWidth/10;
				}
				else if ((GameCanvas.inputMask & 8) != 0)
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
				else if ((GameCanvas.inputMask & 0x10) != 0 || (GameCanvas.inputMask & 0x200) != 0)
				{
					// A sold slot holds -1 and ignores confirm; an affordable offer is unlocked if
					// needed, gains one owned unit, is paid for, marked sold with -1 and saved.
					if (GameCanvas.marketOffers[itemIndex] != -1 && GameCanvas.money >= DefinitionTable.definitions[GameCanvas.marketOffers[itemIndex]].getPrice())
					{
						if (!DefinitionTable.definitions[GameCanvas.marketOffers[itemIndex]].isUnlocked()) 
							DefinitionTable.definitions[GameCanvas.marketOffers[itemIndex]].unlock();
						DefinitionTable.definitions[GameCanvas.marketOffers[itemIndex]].setOwned(DefinitionTable.definitions[GameCanvas.marketOffers[itemIndex]].getOwned() + 1);
						GameCanvas.money -= DefinitionTable.definitions[GameCanvas.marketOffers[itemIndex]].getPrice();
						GameCanvas.marketOffers[itemIndex] = -1;
						GameCanvas.saveGame();
					}
					else if (GameCanvas.marketOffers[itemIndex] != -1 && GameCanvas.money < DefinitionTable.definitions[GameCanvas.marketOffers[itemIndex]].getPrice())
					{
						// Message 542 returns to the item carousel when dismissed.
						messageId = 542;
						state = 5;
					}
				}
				else if ((GameCanvas.inputMask & 0x100) != 0)
				{
					state = 1;
					// The slot is reset so the item carousel opens on slot 0 next time.
					itemIndex = 0;
				}
				
				GameCanvas.clearKeys();
				break;
				
			case 5:
				if ((GameCanvas.inputMask & 0x10) != 0 || (GameCanvas.inputMask & 0x200) != 0)
				{
					// messageId decides both the action on confirm and the screen to return to.
					if (messageId == 515)
						{
							int itemId = visibleItems[itemIndex];
							
							// The chosen quantity leaves the owned total; with a quantity of 0
							// nothing changes.
							DefinitionTable.definitions[itemId].setOwned(DefinitionTable.definitions[itemId].getOwned() - quantity);
							
							// if neither owned or reserved quantity, re-init item slot
							if (DefinitionTable.definitions[itemId].getCount() == 0 && DefinitionTable.definitions[itemId].getOwned() == 0)
								DefinitionTable.definitions[itemId].reset();
							// Credits one tenth of the price, the figure shown in the list's price
							// column, for each unit sold.
							GameCanvas.money += DefinitionTable.definitions[itemId].getPrice()/10*quantity;
							
							// The list is rebuilt after the sale so itemCount, pageCount and
							// visibleItems match the new totals.
							this.loadVisibleItems();
							
							// if the sold item is gone from the list ...
							if (DefinitionTable.definitions[itemId].getOwned() == 0 && itemIndex > 0)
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
							
							// itemCount is checked first because the list may now be empty and
							// visibleItems then has no entry to read.
							if (itemCount > 0 && DefinitionTable.definitions[visibleItems[itemIndex]].getOwned()-DefinitionTable.definitions[visibleItems[itemIndex]].getCount() > 0)
								quantity = 1;
							else
								quantity = 0;
							
							if (itemIndex < 0)
								itemIndex = itemCount-1;
							GameCanvas.saveGame();
							// An empty list, after the last item is sold, is left for the menu.
							state = itemCount > 0 ? 2 : 0;
						}
					else if (messageId == 541)
						state = 3;
					else if (messageId == 542)
						state = 4;
					else
						state = 0;
				}
				else if ((GameCanvas.inputMask & 0x100) != 0)
				{
					// Cancelling a sale puts the quantity back to the row's default instead of
					// keeping the amount chosen.
					if (messageId == 515)
					{
						if (DefinitionTable.definitions[visibleItems[itemIndex]].getOwned()-DefinitionTable.definitions[visibleItems[itemIndex]].getCount() > 0)
							quantity = 1;
						else
							quantity = 0;
						state = 2;
					}
					else if (messageId == 541)
						state = 3;
					else if (messageId == 542)
						state = 4;
					else
					{
						// Any other message returns to the menu with the row cursor reset.
						itemIndex = 0;
						state = 0;
					}
				}
				
				GameCanvas.clearKeys();
				break;
				
			case 6:
				// Confirm on the intro message opens the menu, and back leaves the market through
				// nextState 5, as back does from the menu.
				if ((GameCanvas.inputMask & 0x10) != 0 || (GameCanvas.inputMask & 0x200) != 0)
					state = 0;
				else if ((GameCanvas.inputMask & 0x100) != 0)
					GameCanvas.nextState = 5;
				
				GameCanvas.clearKeys();
				break;
			
			default:
				break;
		}
	}

	/**
	 * Draws the sell list below the button row: a framed table of up to ten rows for the current
	 * page, a footer with page arrows and number, then the selected item's card and description.
	 * Column widths come from measured text, so the layout follows the font.
	 */
	private void drawItemList()
	{
		int idWidth, itemWidth, itemCategoryWidth, unitPriceWidth, stockCountWidth, rowWidth;
		int defaultQuantity, end;

		drawX = 0;
		idWidth = GameCanvas.textRenderer.getTextWidth(4, "000");
		itemWidth = 80 + idWidth/2;
		itemCategoryWidth = GameCanvas.textRenderer.getTextWidth(4, GameCanvas.strings[524]);
		unitPriceWidth = GameCanvas.textRenderer.getTextWidth(4, "0000");
		stockCountWidth = labelWidths[27] + idWidth/2;
		// Total width of the five columns plus padding, used to fill the highlight behind the
		// selected row.
		rowWidth = idWidth + itemWidth + itemCategoryWidth + unitPriceWidth + stockCountWidth + 20;

		// header frame
		graphics.setClip(0, 0, 240, 320);
        graphics.setStrokeStyle(Graphics.SOLID);
		// The frame height of 134 holds the 12-pixel header, ten 12-pixel rows and 2 pixels of
		// margin; the dotted column lines below use the same height.
		graphics.drawRect(drawX, drawY, 240, 134);
        graphics.setStrokeStyle(Graphics.DOTTED);

		// columns
		drawX = drawX + (idWidth + 4);
		graphics.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
		drawX = drawX + itemWidth + 4;
		graphics.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
		drawX = drawX + itemCategoryWidth + 4;
		graphics.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
		drawX = drawX + unitPriceWidth + 4;
		graphics.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);

        graphics.setStrokeStyle(Graphics.SOLID);

		// header labels
		drawX = 2 + idWidth/2;
		GameCanvas.textRenderer.drawText(graphics,4,GameCanvas.strings[482],drawX,drawY+6,41);
		drawX = drawX + 8 + idWidth/2;
		GameCanvas.textRenderer.drawText(graphics,4,GameCanvas.strings[481],drawX,drawY+6,35);

		// category header icon
		drawX = drawX + itemWidth + 2 + (itemCategoryWidth/2-labelWidths[26]/2);
		drawY = drawY + 1;
		graphics.setClip(drawX, drawY, labelWidths[26], 12);
		graphics.drawImage(GameCanvas.images[88], drawX-labelOffsets[26], drawY);

		// price header icon
		drawX = drawX + itemCategoryWidth/2 + labelWidths[26]/2 + 4 + (unitPriceWidth/2 - labelWidths[1]/2);
		graphics.setClip(drawX, drawY, labelWidths[1], 12);
		graphics.drawImage(GameCanvas.images[88], drawX-labelOffsets[1], drawY);

		// quantity header icon
		drawX = drawX + (unitPriceWidth/2+labelWidths[1]/2) + 4 + (stockCountWidth/2 - labelWidths[27]/2);
		graphics.setClip(drawX, drawY, labelWidths[27], 12);
		graphics.drawImage(GameCanvas.images[88], drawX-labelOffsets[27], drawY);

		graphics.setClip(0, 0, 240, 320);
		drawX = 0;
		drawY = drawY + 13;

		graphics.drawLine(drawX, drawY, 240, drawY);

		// The last row is the end of the page or the end of the list, whichever is smaller. With
		// 23 items on page 2 this is 20 + 3 = 23.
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
				GameCanvas.textRenderer.drawText(graphics,5,""+DefinitionTable.definitions[visibleItems[i]].getId(),drawX,drawY+6,35);
				
				// name left justified
				drawX = drawX + idWidth + 6;
				String displayName = GameCanvas.strings[DefinitionTable.definitions[visibleItems[i]].getNameKey()];
				// Names over 12 characters are cut to 12 and get a trailing "."; names of 0 or 1
				// characters are drawn as they are.
				if (displayName.length() > 1)
					displayName = GameCanvas.strings[DefinitionTable.definitions[visibleItems[i]].getNameKey()].substring(0, GameCanvas.strings[DefinitionTable.definitions[visibleItems[i]].getNameKey()].length() > 12 ? 12:GameCanvas.strings[DefinitionTable.definitions[visibleItems[i]].getNameKey()].length()) + (GameCanvas.strings[DefinitionTable.definitions[visibleItems[i]].getNameKey()].length() > 12 ? ".":"");
				GameCanvas.textRenderer.drawText(graphics,5,displayName,drawX,drawY+6,35);
				
				// category label
				drawX = drawX + itemWidth + 2 + itemCategoryWidth/2;
				GameCanvas.textRenderer.drawText(graphics,5,GameCanvas.strings[521+DefinitionTable.definitions[visibleItems[i]].getRarity()],drawX,drawY+6,41);
				
				// unit price
				drawX = drawX + itemCategoryWidth/2 + 4 + unitPriceWidth/2;
				// The price column shows price/10, the amount a unit sells for.
				GameCanvas.textRenderer.drawText(graphics,5,""+ DefinitionTable.definitions[visibleItems[i]].getPrice()/10,drawX,drawY+6,41);
				
				// quantity
				drawX = drawX + unitPriceWidth/2 + 8 + (stockCountWidth/2 - labelWidths[27]/2);
				// Shows quantity, what would remain beyond count, and count in brackets. With
				// owned 5, count 1 and quantity 2 this reads "2/2(1)".
				GameCanvas.textRenderer.drawText(graphics,12,""+quantity+"/"+((DefinitionTable.definitions[visibleItems[i]].getOwned()-DefinitionTable.definitions[visibleItems[i]].getCount())-quantity)+"("+DefinitionTable.definitions[visibleItems[i]].getCount()+")",drawX,drawY+7,35);
			
				drawY = drawY + 12;
			}
			else
			{
				drawX = 2;
				GameCanvas.textRenderer.drawText(graphics,4,""+DefinitionTable.definitions[visibleItems[i]].getId(),drawX,drawY+6,35);
				
				drawX = drawX + idWidth + 6;
				String displayName = GameCanvas.strings[DefinitionTable.definitions[visibleItems[i]].getNameKey()];
				if (displayName.length() > 1)
					displayName = GameCanvas.strings[DefinitionTable.definitions[visibleItems[i]].getNameKey()].substring(0, GameCanvas.strings[DefinitionTable.definitions[visibleItems[i]].getNameKey()].length() > 12 ? 12:GameCanvas.strings[DefinitionTable.definitions[visibleItems[i]].getNameKey()].length()) + (GameCanvas.strings[DefinitionTable.definitions[visibleItems[i]].getNameKey()].length() > 12 ? ".":"");
				GameCanvas.textRenderer.drawText(graphics,4,displayName,drawX,drawY+6,35);
				
				drawX = drawX + itemWidth + 2 + itemCategoryWidth/2;
				GameCanvas.textRenderer.drawText(graphics,4,GameCanvas.strings[521+DefinitionTable.definitions[visibleItems[i]].getRarity()],drawX,drawY+6,41);
				
				drawX = drawX + itemCategoryWidth/2 + 4 + unitPriceWidth/2;
				GameCanvas.textRenderer.drawText(graphics,4,""+DefinitionTable.definitions[visibleItems[i]].getPrice()/10,drawX,drawY+6,41);
				
				drawX = drawX + unitPriceWidth/2 + 8 + (stockCountWidth/2 - labelWidths[27]/2);
				// Unselected rows show the default quantity of 1 or 0 instead of the chosen one.
				defaultQuantity = DefinitionTable.definitions[visibleItems[i]].getOwned()-DefinitionTable.definitions[visibleItems[i]].getCount();
				if (defaultQuantity > 0)
					defaultQuantity = 1;
				else
					defaultQuantity = 0;
				GameCanvas.textRenderer.drawText(graphics,11,""+defaultQuantity+"/"+((DefinitionTable.definitions[visibleItems[i]].getOwned()-DefinitionTable.definitions[visibleItems[i]].getCount())-defaultQuantity)+"("+DefinitionTable.definitions[visibleItems[i]].getCount()+")",drawX,drawY+7,35);
			
				drawY = drawY + 12;
			}
		}

		// fill empty rows
		if (page*10+10-end < 10)
			drawY = drawY + ((page*10+10-end)*12);

		drawX = 0;
		graphics.setClip(0, 0, 240, 320);
		// draw arrows
        graphics.setStrokeStyle(Graphics.SOLID);
		// Two short lines box in the arrow areas at both ends of the footer.
		drawX = drawX + unitPriceWidth;
		graphics.drawLine(drawX, drawY+1, drawX, drawY+12-1);
		drawX = (240 - unitPriceWidth)-1;
		graphics.drawLine(drawX, drawY+1, drawX, drawY+12-1);
		
		drawX = 2 + unitPriceWidth/2;
		// Rows 1, 3, 5 and 7 pixels wide stacked downward form an upward triangle; the second loop
		// stacks them 7 down to 1 for a downward one.
		for (int i = 1; i<=4; i++)
			graphics.fillRect(drawX-i-1, (drawY+4)+(i-1), (i*2)-1, 1);
		drawX = (240 - unitPriceWidth/2);
		for (int i = 4; i>0; i--)
			graphics.fillRect(drawX-i, (drawY+8)-(i-1), (i*2)-1, 1);

		GameCanvas.textRenderer.drawText(graphics,11,""+(page+1)+"/"+pageCount,120,drawY+6,41);

		drawX = 0;
		drawY = drawY + 12;
		graphics.drawLine(drawX, drawY, 240, drawY);
		
		// item selected, description detail
		graphics.setStrokeStyle(Graphics.SOLID);
		graphics.setClip(0, 0, 240, 320);
        // A vertical line at x 120 splits the area under the table into the card on the left and
        // its description on the right.
        graphics.drawLine(120, drawY, 120, 320);
		
		// The card is centred on x 60, the middle of the left half.
		drawX = 60-cardWidth/2;
		drawY = drawY + 6;
		drawItemCard(visibleItems[itemIndex], drawX, drawY);
		
		String displayText = GameCanvas.strings[DefinitionTable.definitions[visibleItems[itemIndex]].getDescriptionKey()];
		// Effect type 2 prepends a percent line, while effect type 1 in category 0 prepends a
		// value line (with " x n" when the stack count is above 1) and a chance line; parts are
		// joined with "|".
		if(DefinitionTable.definitions[visibleItems[itemIndex]].getEffectType() == 2) displayText = GameCanvas.strings[500]+":"+DefinitionTable.definitions[visibleItems[itemIndex]].getPercent()+"%|"+displayText;
		if(DefinitionTable.definitions[visibleItems[itemIndex]].getEffectType() == 1 && DefinitionTable.definitions[visibleItems[itemIndex]].getCategory() == 0) displayText = GameCanvas.strings[498]+":"+DefinitionTable.definitions[visibleItems[itemIndex]].getValue()+(DefinitionTable.definitions[visibleItems[itemIndex]].getStackCount() > 1?" x "+DefinitionTable.definitions[visibleItems[itemIndex]].getStackCount():"")+"|"+GameCanvas.strings[499]+":"+DefinitionTable.definitions[visibleItems[itemIndex]].getChance()+"%|"+displayText;
		drawX = 126;
		GameCanvas.textRenderer.drawTextAligned(graphics,4,displayText.toUpperCase(),drawX,drawY,102,18);
	}

	/**
	 * Draws three category cells (previous, current and next, wrapping) with label, category
	 * image, bundle price and stock, then the two arrows. Cells sit at pivots a fixed distance
	 * apart, shifted by scrollOffset while a slide runs.
	 */
	private void drawCarousel()
	{
		int textHeight = GameCanvas.textRenderer.getLineHeight(4);
		int itemCategory = 0;
		
		drawX = 0;
		// The first pivot lies left of the screen. With cellWidth 60 it is -24, and each later
		// pivot is 144 further, giving 120 for the centre cell and 264 for the right one.
		int pivot = drawX-cellWidth/2+cellWidth/10;
		for (int i=0; i<3; i++)
		{
			switch(i)
			{
				case 0:
					itemCategory = categoryIndex-1<0?GameCanvas.categoryTotal-1:categoryIndex-1;
					break;
				case 1:
					itemCategory = categoryIndex;
					break;
				case 2:
					itemCategory = categoryIndex+1==GameCanvas.categoryTotal?0:categoryIndex+1;
					break;
			}

			// slide animation
			if (scrollRight)
			{
				if (pivot+scrollOffset < pivot+scrollTarget)
				{
					scrollOffset += scrollStep;
					itemCategory++;
					if (itemCategory > GameCanvas.categoryTotal-1)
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
						itemCategory = GameCanvas.categoryTotal-1;
				}
				else
				{
					scrollLeft = false;
					scrollOffset = 0;
				}
			}

			// Vertically centres the block of label, image and the two 12-pixel boxes around y
			// 160.
			drawY = (160-((cellHeight+24)/2));
			GameCanvas.textRenderer.drawText(graphics,4,GameCanvas.strings[521+itemCategory],pivot+scrollOffset,drawY,25);

			drawY = drawY + (textHeight+6);
			graphics.setClip((pivot-cellWidth/2)+scrollOffset, drawY, cellWidth, cellHeight);
			// Category images are consecutive from index 94, so category k uses image 94+k.
			graphics.drawImage(GameCanvas.images[94+itemCategory], (pivot-cellWidth/2)+scrollOffset, drawY);

			drawY = drawY + cellHeight;
			graphics.setStrokeStyle(Graphics.SOLID);
			graphics.setClip(0, 0, 240, 320);
			graphics.drawRect((pivot-cellWidth/2)+scrollOffset, drawY, cellWidth-1, 12);
			graphics.setClip((pivot-cellWidth/2)+scrollOffset+6, drawY, labelWidths[1], 12);
			graphics.drawImage(GameCanvas.images[88], (pivot-cellWidth/2)+scrollOffset+6-labelOffsets[1], drawY);
			GameCanvas.textRenderer.drawText(graphics,4,""+bundlePrices[itemCategory],(pivot-cellWidth/2)+scrollOffset+(cellWidth-6),drawY+6,37);

			drawY = drawY + 12;
			graphics.setClip(0, 0, 240, 320);
			graphics.drawRect((pivot-cellWidth/2)+scrollOffset, drawY, cellWidth-1, 12);
			graphics.setClip((pivot-cellWidth/2)+scrollOffset+6, drawY, labelWidths[26], 12);
			graphics.drawImage(GameCanvas.images[88], (pivot-cellWidth/2)+scrollOffset+6-labelOffsets[26], drawY);
			String ammoAmount;

			// Stock under 10 gets a leading zero, for example 7 shows as "07"; a stock of 0 or
			// less shows string 525 instead.
			if (GameCanvas.packStock[itemCategory] > 0)
				ammoAmount = ""+(GameCanvas.packStock[itemCategory]<10?"0":"")+GameCanvas.packStock[itemCategory];
			else
				ammoAmount = GameCanvas.strings[525];

			GameCanvas.textRenderer.drawText(graphics,4,ammoAmount,(pivot-cellWidth/2)+scrollOffset+cellWidth-6,drawY+6,37);

			// Moves the pivot to the next cell by 120 + cellWidth/2 - cellWidth/10, the same
			// distance the slide covers.
			pivot = pivot-cellWidth/2+(120+cellWidth-cellWidth/10);
		}

		drawY = 260;
		drawX = 6;
		
		// The arrows are drawn pressed while a slide is running.
		if (scrollRight)
			drawPressedLeftArrow(drawX, drawY);
		else
			drawLeftArrow(drawX, drawY);

		// right arrow
		drawX = 234 - CARD_ARROW_W[3];

		if (scrollLeft)
			drawPressedRightArrow(drawX, drawY);
		else
			drawRightArrow(drawX, drawY);
	}

	/**
	 * Draws the three offer slots around itemIndex in the same layout as drawCarousel, using the
	 * card sizes and carouselOffset. A slot holding -1 shows image 64 and string 525 in place of
	 * the card and price.
	 */
	private void drawItemCarousel()
	{
		int slot = 0;
		
		drawX = 0;
		int pivot = drawX-cardWidth/2+cardWidth/10;
		
		for (int i=0; i<3; i++)
		{
			switch(i)
			{
				case 0:
					slot = itemIndex-1<0?GameCanvas.marketOffers.length-1:itemIndex-1;
					break;
				case 1:
					slot = itemIndex;
					break;
				case 2:
					slot = itemIndex+1==GameCanvas.marketOffers.length?0:itemIndex+1;
					break;
			}

			// slide animation
			if (scrollRight)
			{
				if (pivot+carouselOffset < pivot+carouselTarget)
				{
					carouselOffset += carouselStep;
					// itemIndex has already moved, so during a slide each card shows its previous
					// slot until the offset reaches the target.
					slot++;
					if (slot > GameCanvas.marketOffers.length-1)
						slot = 0;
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
					slot--;
					if (slot < 0)
						slot = GameCanvas.marketOffers.length-1;
				}
				else
				{
					scrollLeft = false;
					carouselOffset = 0;
				}
			}

			// Centres the card and its 12-pixel price box around y 160.
			drawY = (160-((cardHeight+12)/2));
			if (GameCanvas.marketOffers[slot] != -1)
				drawItemCard(GameCanvas.marketOffers[slot], (pivot-cardWidth/2)+carouselOffset, drawY);
			else
			{
				graphics.setClip((pivot-cardWidth/2)+carouselOffset, drawY, cardWidth, cardHeight);
				graphics.drawImage(GameCanvas.images[64], (pivot-cardWidth/2)+carouselOffset, drawY);
			}

			drawY = drawY + cardHeight;
			graphics.setStrokeStyle(Graphics.SOLID);
			graphics.setClip(0, 0, 240, 320);
			graphics.drawRect((pivot-cardWidth/2)+carouselOffset, drawY, cardWidth-1, 12);
			graphics.setClip((pivot-cardWidth/2)+carouselOffset+6, drawY, labelWidths[1], 12);
			graphics.drawImage(GameCanvas.images[88], (pivot-cardWidth/2)+carouselOffset+6-labelOffsets[1], drawY);
			String itemPrice;
			if (GameCanvas.marketOffers[slot] != -1)
				itemPrice = ""+DefinitionTable.definitions[GameCanvas.marketOffers[slot]].getPrice();
			else
				itemPrice = GameCanvas.strings[525];

			GameCanvas.textRenderer.drawText(graphics,4,itemPrice,(pivot-cardWidth/2)+carouselOffset+(cardWidth-6),drawY+6,37);

			pivot = pivot-cardWidth/2+(120+cardWidth-cardWidth/10);
		}

		drawY = 260;
		drawX = 6;
		
		// The arrows are drawn pressed while a slide runs, as in drawCarousel.
		if (scrollRight)
			drawPressedLeftArrow(drawX, drawY);
		else
			drawLeftArrow(drawX, drawY);

		// right arrow
		drawX = 234 - CARD_ARROW_W[3];

		if (scrollLeft)
			drawPressedRightArrow(drawX, drawY);
		else
			drawRightArrow(drawX, drawY);
	}

	/**
	 * Clears the whole screen to black and centres the text of messageId on it; used for both the
	 * confirmation messages of state 5 and the intro of state 6.
	 */
	private void drawMessage()
	{
		graphics.setColor(0x00000000);
        graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		// messageId is the index of the text to show.
		GameCanvas.textRenderer.drawTextAligned(graphics,5,GameCanvas.strings[messageId],120,160,228,40);
	}

	/**
	 * Draws the item card for definition id at x, y: texture and icon chosen by category, an
	 * effect label and the cost over the icon, and the name cut to 11 characters. In state 4 it
	 * also draws a description of at most 43 characters. Letter spacing is 1 on return, except in
	 * state 4 where it is reset.
	 */
	private void drawItemCard(int id, int x, int y)
	{
		Image itemIcon = null;
		Image cardTexture = null;
		
		GameCanvas.textRenderer.setLetterSpacing(1);
		
		// Category selects the icon and card texture. Category 3 also picks its icon by type. Any
		// category outside 0 to 4 leaves both images null.
		switch (DefinitionTable.definitions[id].getCategory())
		{
			case 0:
				itemIcon = GameCanvas.images[52];
				cardTexture = GameCanvas.images[68];
				break;
			case 1:
				itemIcon = GameCanvas.images[48];
				cardTexture = GameCanvas.images[66];
				break;
			case 2:
				itemIcon = GameCanvas.images[51];
				cardTexture = GameCanvas.images[67];
				break;
			case 3:
				if (DefinitionTable.definitions[id].getType() == 4)
				itemIcon = GameCanvas.images[53];
				else
				if (DefinitionTable.definitions[id].getType() == 12)
				itemIcon = GameCanvas.images[54];
				else
				if (DefinitionTable.definitions[id].getType() == 11)
				itemIcon = GameCanvas.images[55];
				else
				itemIcon = GameCanvas.images[50];
				cardTexture = GameCanvas.images[65];
				break;
			case 4:
				itemIcon = GameCanvas.images[49];
				cardTexture = GameCanvas.images[64];
				break;
		}

		// Line height of font 0 places the name and the description below the card's middle.
		int lineHeight = GameCanvas.textRenderer.getLineHeight(0);

		// main card
		graphics.setClip(x, y, cardWidth, cardHeight);
		// The clip set above keeps the icon and text inside the card area.
		graphics.drawImage(cardTexture, x, y);
		// item icon
		graphics.drawImage(itemIcon, (x+(cardWidth/2-iconWidth/2)-1), (y+(cardHeight-iconHeight)/7+1));
		
		GameCanvas.textRenderer.setLetterSpacing(0);
		GameCanvas.textRenderer.getTextWidth(7, GameCanvas.strings[57+DefinitionTable.definitions[id].getEffectType()].toUpperCase());
		// The effect label is string 57 plus the effect type, drawn in font 7 with letter spacing
		// 0.
		GameCanvas.textRenderer.drawText(graphics,7,GameCanvas.strings[57+DefinitionTable.definitions[id].getEffectType()].toUpperCase(),(x+((cardWidth-2)/2-iconWidth/2)),(y+(cardHeight-iconHeight)/7+1),19);

		GameCanvas.textRenderer.getTextWidth(8, ""+DefinitionTable.definitions[id].getCost());
		GameCanvas.textRenderer.drawText(graphics,8,""+DefinitionTable.definitions[id].getCost(),((x+(cardWidth/2-iconWidth/2)-2)+iconWidth-1),(y+(cardHeight-iconHeight)/7+1),21);
		
		GameCanvas.textRenderer.getTextWidth(0, GameCanvas.strings[DefinitionTable.definitions[id].getNameKey()]);
		String displayName = GameCanvas.strings[DefinitionTable.definitions[id].getNameKey()];
		if (displayName.length() > 1)
			displayName = GameCanvas.strings[DefinitionTable.definitions[id].getNameKey()].substring(0, GameCanvas.strings[DefinitionTable.definitions[id].getNameKey()].length() > 11 ? 11:GameCanvas.strings[DefinitionTable.definitions[id].getNameKey()].length()) + (GameCanvas.strings[DefinitionTable.definitions[id].getNameKey()].length() > 11 ? ".":"");
		GameCanvas.textRenderer.drawText(graphics,0,displayName,x+cardWidth/2,y+cardHeight/2+lineHeight/2,41);

		GameCanvas.textRenderer.setLetterSpacing(1);

		// Only the item carousel adds a description on the card; the list draws its own beside the
		// card.
		if (state == 4)
		{
			GameCanvas.textRenderer.setLetterSpacing(1);
			String displayText = GameCanvas.strings[DefinitionTable.definitions[id].getDescriptionKey()];
			if(DefinitionTable.definitions[id].getEffectType() == 2) displayText = GameCanvas.strings[500]+":"+DefinitionTable.definitions[id].getPercent()+"%|"+displayText;
			if(DefinitionTable.definitions[id].getEffectType() == 1 && DefinitionTable.definitions[id].getCategory() == 0) displayText = GameCanvas.strings[498]+":"+DefinitionTable.definitions[id].getValue()+(DefinitionTable.definitions[id].getStackCount() > 1?" x "+DefinitionTable.definitions[id].getStackCount():"")+"|"+GameCanvas.strings[499]+":"+DefinitionTable.definitions[id].getChance()+"%|"+displayText;
			// Text over 43 characters is cut and gets " ..." so it fits the icon-wide area below
			// the name.
			if (displayText.length() > 1)
				displayText = displayText.substring(0, displayText.length() > 43 ? 43:displayText.length()) + (displayText.length() > 43 ? " ...":"");
			GameCanvas.textRenderer.drawTextAligned(graphics,4,displayText.toUpperCase(),x+(cardWidth-iconWidth)/2,y+cardHeight/2+lineHeight+1,iconWidth,18);
			
			GameCanvas.textRenderer.resetLetterSpacing();
		}
	}

	/**
	 * All four arrow helpers show one cell of image 47, 14 pixels tall: cells 2 and 3 are the
	 * normal left and right arrows, cells 6 and 7 the pressed ones.
	 */
	private void drawPressedLeftArrow(int x, int y)
	{
		graphics.setClip(x, y, CARD_ARROW_W[6], 14);
		graphics.drawImage(GameCanvas.images[47], x-CARD_ARROW_X[6], y);
	}

	private void drawPressedRightArrow(int x, int y)
	{
		graphics.setClip(x, y, CARD_ARROW_W[7], 14);
		graphics.drawImage(GameCanvas.images[47], x-CARD_ARROW_X[7], y);
	}

	private void drawLeftArrow(int x, int y)
	{
		graphics.setClip(x, y, CARD_ARROW_W[2], 14);
		graphics.drawImage(GameCanvas.images[47], x-CARD_ARROW_X[2], y);
	}

	private void drawRightArrow(int x, int y)
	{
		graphics.setClip(x, y, CARD_ARROW_W[3], 14);
		graphics.drawImage(GameCanvas.images[47], x-CARD_ARROW_X[3], y);
	}
}
