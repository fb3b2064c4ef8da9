/*
 * Places and draws a fixed map object of one of several kinds on a 20-pixel tile grid. The
 * constructor turns a tile row, column and kind into a pixel position, a layer, an anchor and a
 * frame count. For some kinds it also sets bits in GameEngine.itemData or adds 16 to
 * GameEngine.enemyData for the tiles it covers, and setReversed and kill undo some of these marks.
 * draw renders the current frame of the image sheet through a clip and steps the frame counters.
 * update paints a level-coloured shape over some kinds, and updateAnimation advances the explosion
 * animator used once the object is dead.
 */
import javax.microedition.lcdui.Graphics;

public final class Turret extends Sprite
{
	Animator animation;
	private int anchor = 0;
	public int row = 0;
	public int col = 0;
	private int frames = 1;
	public int sheetFrame = 0;
	private int frameWidth;
	private int frameTick = 0;
	public boolean centered = false;
	public boolean fired = false;
	public boolean dead = false;
	public boolean visible = true;
	public boolean highlighted = false;
	public int timer = 0;
	public int drawMarginLeft = 0;
	public int state = 0;
	public int drawMarginTop = 0;
	public int speed = 0;
	private boolean reversed = false;
	
	public Turret(){}
	
	/**
	 * kind is stored in frame as the image index and also picks the case below; kind 10000 is the
	 * one case that swaps in another image. Unlisted kinds leave position and layer unchanged and
	 * use one frame.
	 */
	public Turret(int tileRow, int tileCol, int kind)
	{
		row = tileRow;
		col = tileCol;
		frame = kind;
		dead = false;
		switch (kind)
		{
			case 19:
				anchor = 0;
				posX = tileCol * 20 - 10;
				posY = tileRow * 20 - 50;
				layer = tileRow * 20;
				drawMarginTop = 60;
				break;

			case 20:
				anchor = 0;
				posX = tileCol * 20 - 10;
				posY = tileRow * 20 - 40 - 6;
				layer = tileRow * 20;
				break;

			case 21:
				anchor = 0;
				posX = tileCol * 20 - 20;
				posY = tileRow * 20 - GameCanvas.imageHeights[kind] + 10;
				layer = tileRow * 20;
				drawMarginLeft = 80;
				frames = 2;
				break;

			case 22:
				anchor = 0;
				posX = tileCol * 20 - 20;
				posY = tileRow * 20 - 20;
				layer = tileRow * 20 + 2;
				frames = 5;
				sheetFrame = 0;
				// Sets bit 4 on the anchor tile and the tile to its right and bit 1 on the two
				// tiles below, a 2x2 block that needs row + 1 and col + 1 inside the grid;
				// setReversed clears and restores exactly these bits.
				GameEngine.itemData[row][col] |= 4;
				GameEngine.itemData[row][col + 1] |= 4;
				GameEngine.itemData[row + 1][col] |= 1;
				GameEngine.itemData[row + 1][col + 1] |= 1;
				drawMarginLeft = 40;
				break;

			case 23:
				anchor = 0;
				posX = tileCol * 20 - 20 - 2;
				posY = tileRow * 20 - 60;
				layer = tileRow * 20 - 2;
				frames = 4;
				sheetFrame = 0;
				// Covers the block to the left of and above the anchor tile, so row and col must
				// both be at least 1 here.
				GameEngine.itemData[row - 1][col] |= 2;
				GameEngine.itemData[row][col] |= 2;
				GameEngine.itemData[row - 1][col - 1] |= 8;
				GameEngine.itemData[row][col - 1] |= 8;
				drawMarginTop = 40;
				break;

			case 25:
				anchor = 0;
				frames = 4;
				animation = new Animator(Assets.explosionSheet);
				break;

			case 26:
				posX = tileCol * 20;
				posY = tileRow * 20;
				layer = -10001;
				anchor = Graphics.HCENTER | Graphics.VCENTER;
				centered = true;
				animation = new Animator(Assets.explosionSheet);
				break;

			case 27:
				anchor = 0;
				frames = 16;
				animation = new Animator(Assets.explosionSheet);
				break;

			case 28:
				posX = tileCol * 20;
				posY = tileRow * 20 - 10;
				layer = posY;
				anchor = Graphics.HCENTER | Graphics.VCENTER;
				// Adds 16 to this tile's enemyData; kind 92 does the same, and kill subtracts it
				// again for that kind.
				GameEngine.enemyData[row][col] += 16;
				break;

			case 32:
				posX = (tileCol - 1) * 20 + 4;
				posY = (tileRow - 1) * 20;
				layer = posY;
				anchor = 0;
				frames = 6;
				sheetFrame = 0;
				break;

			case 91:
				posX = tileCol * 20 - 10 - 2;
				posY = tileRow * 20 - 10 - 2;
				layer = -10001;
				frames = 2;
				break;

			case 92:
				posX = tileCol * 20;
				posY = tileRow * 20;
				layer = posY;
				anchor = Graphics.HCENTER | Graphics.VCENTER;
				centered = true;
				GameEngine.enemyData[row][col] += 16;
				timer = 100;
				animation = new Animator(Assets.explosionSheet);
				break;

			case 10000:
				// Uses the image of kind 23 and marks the same tiles, but is placed 4 pixels
				// further left.
				frame = 23;
				posX = tileCol * 20 - 20 - 6;
				posY = tileRow * 20 - 60;
				layer = tileRow * 20 - 2;
				frames = 4;
				sheetFrame = 0;
				GameEngine.itemData[row - 1][col] |= 2;
				GameEngine.itemData[row][col] |= 2;
				GameEngine.itemData[row - 1][col - 1] |= 8;
				GameEngine.itemData[row][col - 1] |= 8;
				drawMarginTop = 40;
				break;
		}
		// Width of one frame in a horizontal sheet: a 100-pixel sheet with 5 frames gives 20, and
		// integer division drops any remainder.
		frameWidth = GameCanvas.imageWidths[frame] / frames;
	}

	
	public final void draw(Painter g)
	{    
		if(visible){
		
			int x = (posX + 20) - GameEngine.scrollX;
			int y = posY - GameEngine.scrollY;

			if(anchor == (Graphics.HCENTER | Graphics.VCENTER))
			{
				// A centred anchor draws centred, so the clip is shifted by half a frame each way to match.
				g.setClip(x - frameWidth / 2, y - GameCanvas.imageHeights[frame] / 2, frameWidth, GameCanvas.imageHeights[frame]);
			} else
			{
				g.setClip(x, y, frameWidth, GameCanvas.imageHeights[frame]);
			}
	
			if(!dead)
			{
				if(frame == 22 || frame == 23)
				{
					// Steps sheetFrame by one per draw toward the last frame when reversed and
					// back toward 0 otherwise, then holds at the end.
					if(reversed)
					{
						if(sheetFrame < frames - 1)
						{
							sheetFrame++;
						}
					} else
					{
						if(sheetFrame > 0)
						{
							sheetFrame--;
						}
					}
				} else
				if(frame == 32)
				{
					frameTick++;
					// Each of the 6 frames is held for two draws: the tick runs 0 to 11 and
					// sheetFrame is tick / 2.
					if(frameTick >= frames << 1)
					{
						frameTick = 0;
					}
					sheetFrame = frameTick >> 1;
				} else
				if(frame == 91)
				{
					frameTick++;
					// Each frame is held for four draws: with 2 frames the tick runs 0 to 7 and
					// sheetFrame is tick / 4.
					if(frameTick >= frames << 2)
					{
						frameTick = 0;
					}
					sheetFrame = frameTick >> 2;
				}

				// The sheet is shifted left by sheetFrame frame widths so the clip shows only the
				// current frame.
				g.drawImageAnchor(GameCanvas.images[frame], x - sheetFrame * frameWidth, y, anchor);

				if(frame == 21)
				{
					// Kind 21 draws in two passes: first two red horizontal bars cut off at 72
					// pixels, then, clipped from x + 60, the sheet shifted so frame sheetFrame + 1
					// starts at x + 60.
					g.setClip(x, y, 72, GameCanvas.imageHeights[frame]);
					g.setColor(0xff0000);
					g.fillRect(x + 8, y + 25, 80, 2);
					g.fillRect(x + 8, y + 28, 80, 2);
					g.setClip(x + 60, y, frameWidth, GameCanvas.imageHeights[frame]);
					g.drawImageAnchor(GameCanvas.images[frame], x - (sheetFrame + 1) * frameWidth + 60, y, anchor);

				} else if(frame == 19)
				{
					// Kind 19 adds two red vertical bars 80 pixels tall from y + 10, with the clip
					// made 80 pixels taller to fit them.
					g.setClip(x + 7, y + 10, frameWidth, GameCanvas.imageHeights[frame] + 80);
					g.setColor(0xff0000);
					g.fillRect(x + 7, y + 10, 2, 80);
					g.fillRect(x + 11, y + 10, 2, 80);
				}
			}

			if(dead)
			{
				// Relies on animation, which only kinds 25, 26, 27 and 92 create. The explosion is
				// centred on the object's screen point, with a clip the size of the current
				// animation.
				short w = Assets.explosionSheet.getAnimWidth(animation.getAnimation());
				short h = Assets.explosionSheet.getAnimHeight(animation.getAnimation());
				int left = x - w / 2;
				int top = y - h / 2;
				g.setClip(left, top, w, h);
				animation.setOffset(left, top);
				animation.draw(g);
			}
		}
	}

	public final void update(Painter g)
	{
		int x;
		int y;
		if(visible){
			if(frame == 32)
			{
				// Each branch fills a shape in the current level's colour, half the image's height
				// tall: an oval for kinds 32 and 92, and a rectangle 4 pixels wider than a frame
				// for kind 28.
				x = posX + 20 - GameEngine.scrollX;
				y = (posY - GameEngine.scrollY) + 13;
				g.setClip(x, y, frameWidth, GameCanvas.imageHeights[frame]);
				g.setColor(GameConstants.colorValues[GameEngine.levelIndex]);
				g.fillOval(x, y, frameWidth, GameCanvas.imageHeights[frame] / 2, 0, 360);
	
			}else
			if(frame == 28){
				x = (posX - GameEngine.scrollX) + 5;
				y = (posY - GameEngine.scrollY) + 2;
				g.setClip(x, y, frameWidth + 4, GameCanvas.imageHeights[frame]);
				g.setColor(GameConstants.colorValues[GameEngine.levelIndex]);
				g.fillRect(x, y, frameWidth + 4, GameCanvas.imageHeights[frame] / 2);
	
			}else
			if(frame == 92){
				// x moves left by half a frame, as the centred anchor does in draw.
				x = ((posX - GameEngine.scrollX) + 20) - frameWidth / 2;
				y = posY - GameEngine.scrollY;
				g.setClip(x, y, frameWidth, GameCanvas.imageHeights[frame]);
				g.setColor(GameConstants.colorValues[GameEngine.levelIndex]);
				g.fillOval(x, y, frameWidth, GameCanvas.imageHeights[frame] / 2, 0, 360);
	
			}
		}
	}

	public final void kill()
	{
		dead = true;
		// Only kind 92 takes back the 16 it added to enemyData.
		if(frame == 92)
		{
			GameEngine.enemyData[row][col] -= 16;
		}
		fired = false;
		centered = false;
	}

	public final void setReversed(boolean flag)
	{
		// Clear or restore the blocking flags of the tiles this object covers
		if(flag != reversed)
		{
			// Runs only when the flag changes, so repeated calls do not clear or set bits twice.
			// The masks are complements: -5 is ~4, -2 is ~1, -3 is ~2 and -9 is ~8, so each clears
			// just the bit the constructor set. Any kind other than 22 gets the kind-23 tile
			// layout.
			if(flag)
			{
				if(frame == 22)
				{
					GameEngine.itemData[row][col] &= -5;
					GameEngine.itemData[row][col + 1] &= -5;
					GameEngine.itemData[row + 1][col] &= -2;
					GameEngine.itemData[row + 1][col + 1] &= -2;
				} else
				{
					GameEngine.itemData[row - 1][col] &= -3;
					GameEngine.itemData[row][col] &= -3;
					GameEngine.itemData[row - 1][col - 1] &= -9;
					GameEngine.itemData[row][col - 1] &= -9;
				}
			} else
			if(frame == 22)
			{
				GameEngine.itemData[row][col] |= 4;
				GameEngine.itemData[row][col + 1] |= 4;
				GameEngine.itemData[row + 1][col] |= 1;
				GameEngine.itemData[row + 1][col + 1] |= 1;
			} else
			{
				GameEngine.itemData[row - 1][col] |= 2;
				GameEngine.itemData[row][col] |= 2;
				GameEngine.itemData[row - 1][col - 1] |= 8;
				GameEngine.itemData[row][col - 1] |= 8;
			}
		}
		reversed = flag;
	}

	public final void updateAnimation()
	{
		// Kinds without an animator are skipped, so this can be called on every object each tick.
		if(animation != null)
		{
			animation.advance();
		}
	}
}
