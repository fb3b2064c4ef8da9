/*
 * Draws and measures bitmap-font text with MIDP images. Each font slot pairs one strip image,
 * holding every glyph of charset side by side, with a width per glyph and a line height. loadFont
 * fills a slot. drawText forwards to drawTextAligned, which measures the text, inserts line breaks
 * through fitText unless wrapping is turned off, picks start positions from the alignment flags,
 * then draws each glyph by clipping to its cell and shifting the strip image. wrapText applies the
 * same word wrapping and hyphenation, but also groups lines into pages and returns them as
 * separate strings. letterSpacing and the break, marker and space characters are shared by every
 * method, and regionWidth is the default bound that a draw temporarily replaces.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontEngine {

	/**
	 * Default wrap bound. drawText passes this value as the bound, so drawTextAligned treats a
	 * rightBound equal to it as meaning no explicit bound; drawTextAligned overwrites it during a
	 * draw and restores it before returning.
	 */
	private int regionWidth;

	/**
	 * Number of font slots; the three per-slot arrays are sized from it and loadFont refuses an
	 * index at or above it.
	 */
	private int imageCapacity;

	/**
	 * One image per slot with all glyphs laid side by side in charset order, shown one at a time
	 * through a clip window.
	 */
	private Image[] glyphImages;

	/**
	 * Per-slot line height, used both as the vertical step between lines and as the clip height of
	 * each glyph; a slot never loaded reads 0.
	 */
	private int[] lineHeights;

	/**
	 * Per-slot glyph widths indexed by position in charset. drawTextAligned skips a glyph with a
	 * negative width and does not advance, while the measuring methods add the value as it is.
	 */
	private int[][] glyphAdvances;

	/**
	 * Extra pixels added after every glyph, spaces included, by drawing and measuring alike;
	 * several measurers subtract one copy to drop the gap after the last glyph.
	 */
	private int letterSpacing;

	// Explicit line break inside a text
	private char lineBreakChar = '|';

	// Page break inserted by wrapText
	private char wrapMarkerChar = '^';

	// Glyph whose width is used for spaces
	private char spaceGlyphChar = '_';

	/**
	 * wrapText and fitText hyphenate a word only when its scanned length reaches this many
	 * characters.
	 */
	private int minHyphenWordLength = 10;

	// Glyph order inside the font images; a glyph's position is its index here
	private static final StringBuffer charBuffer = new StringBuffer()
			.append("!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}")
			.append("À")
			.append("Á")
			.append("Â")
			.append("Ã")
			.append("Ä")
			.append("Æ")
			.append("Ç")
			.append("È")
			.append("É")
			.append("Ê")
			.append("Ë")
			.append("Ì")
			.append("Í")
			.append("Î")
			.append("Ï")
			.append("Ð")
			.append("Ñ")
			.append("Ò")
			.append("Ó")
			.append("Ô")
			.append("Õ")
			.append("Ö")
			.append("Ù")
			.append("Ú")
			.append("Û")
			.append("Ü")
			.append("ß")
			.append("¡")
			.append("¿")
			.append("à")
			.append("á")
			.append("â")
			.append("ã")
			.append("ä")
			.append("æ")
			.append("ç")
			.append("è")
			.append("é")
			.append("ê")
			.append("ë")
			.append("ì")
			.append("í")
			.append("ì")
			.append("í")
			.append("î")
			.append("ï")
			.append("ð")
			.append("ñ")
			.append("ò")
			.append("ó")
			.append("ô")
			.append("õ")
			.append("ö")
			.append("ù")
			.append("ú")
			.append("û")
			.append("ü");

	/**
	 * Every glyph lookup goes through this string. A character absent from it yields index -1,
	 * which throws ArrayIndexOutOfBoundsException on the width arrays, so drawn or measured text
	 * must use only these characters plus the space, which is mapped to spaceGlyphChar.
	 */
	private static final String charset = charBuffer.toString();

	/**
	 * Sets a 240-pixel wrap bound, 15 font slots and zero spacing. Every slot starts empty, so
	 * loadFont must fill a slot before any method reads its widths; otherwise the null width array
	 * throws NullPointerException.
	 */
	public FontEngine(int regionWidth, int fontCount) {
		this.regionWidth = 240;
		this.imageCapacity = 15;
		this.glyphImages = new Image[this.imageCapacity];
		this.lineHeights = new int[this.imageCapacity];
		this.glyphAdvances = new int[this.imageCapacity][];
		this.letterSpacing = 0;
	}

	public final boolean loadFont(int index, String imageBase,
			int[] glyphWidths, int lineHeight) {
		// A negative index is not caught here and throws when the arrays are indexed.
		if (index >= this.imageCapacity)
			return false;
		// Cleared first so a failed load leaves no image in the slot; the widths and line height
		// of an earlier font in that slot stay in place in that case.
		this.glyphImages[index] = null;
		try {
			// Loads the resource "/" + imageBase + ".png" from the application's class path
			// through MIDP's Image.createImage.
			this.glyphImages[index] = Image.createImage("/" + imageBase
					+ ".png");
		} catch (IOException exception) {
			return false;
		}
		// The caller's array itself is stored, so changing it later changes the glyph widths this
		// slot uses.
		this.glyphAdvances[index] = glyphWidths;
		this.lineHeights[index] = lineHeight;
		return true;
	}

	public final int getLineHeight(int font) {
		return this.lineHeights[font];
	}

	// alignFlags: 1 = no wrapping, 2 = left, 4 = right, 8 = center on widest line,
	// 32 = vertical center, 64 = bottom, 128 = center each line
	public final void drawTextAligned(Painter g, int font, String text,
			int x, int y, int rightBound, int alignFlags) {
		int spacing = this.letterSpacing;
		int drawX = x;
		int drawY = y;
		int savedClipX = g.clipX();
		int savedClipY = g.clipY();
		int savedClipW = g.clipWidth();
		int savedClipH = g.clipHeight();
		int savedRegionWidth = this.regionWidth;
		// Widest line when wrapped at the given bound. It is the centering width for flag 8 and
		// becomes the wrap bound for flags 8, 128 and 4 when an explicit bound was given.
		int computedRightBound = measureMaxLineWidth(font, text, 0, rightBound);
		// Horizontal flags are tested in the order 8, 128, 4, so only the first one set counts;
		// with none of them the text is left aligned.
		if ((alignFlags & 8) != 0) {
			if (rightBound != this.regionWidth) {
				this.regionWidth = computedRightBound;
			}
			if ((alignFlags & 1) == 0) {
				text = fitText(font, text, this.regionWidth);
				// Centers the whole block on its widest line: x=120 with a widest line of 80 gives
				// drawX=80, and every later line restarts there.
				drawX = x
						- (computedRightBound >> 1);
			} else {
				drawX = x
						- (getTextWidth(font, text) >> 1);
			}
		} else if ((alignFlags & 128) != 0) {
			if (rightBound != this.regionWidth) {
				this.regionWidth = computedRightBound;
			}
			if ((alignFlags & 1) == 0) {
				text = fitText(font, text, this.regionWidth);
				// Only the first line is measured here; each later line is re-centered when its
				// break character is reached.
				drawX = x
						- (measureFitWidth(font, text, 0,
								this.regionWidth) >> 1);
			} else {
				drawX = x
						- (measureFitWidth(font, text, 0,
								this.regionWidth) >> 1);
			}
		} else if ((alignFlags & 4) != 0) {
			if (rightBound != this.regionWidth) {
				this.regionWidth = computedRightBound;
			} else {
				// With no explicit bound, right-aligned text ending at x has x pixels to its left
				// to wrap into.
				this.regionWidth = x;
			}
			if ((alignFlags & 1) == 0) {
				text = fitText(font, text, this.regionWidth);
				// The first line ends exactly at x: its width without trailing spaces is taken off
				// x.
				drawX = x
						- measureFitWidth(font, text, 0, this.regionWidth);
			} else {
				drawX = x
						- getTextWidth(font, text);
			}
		} else {
			if (rightBound != this.regionWidth) {
				this.regionWidth = rightBound;
			} else {
				// With no explicit bound, the room is the region width minus the start x, e.g. 240
				// - 40 = 200.
				this.regionWidth = this.regionWidth - x;
			}
			if ((alignFlags & 1) == 0)
				text = fitText(font, text, this.regionWidth);
		}
		// The vertical offset uses the wrapped height when wrapping is on and a single line height
		// with flag 1; flag 32 is tested before 64.
		if ((alignFlags & 1) == 0) {
			if ((alignFlags & 32) != 0) {
				drawY = y - getTextHeight(font, text, this.regionWidth) / 2;
			} else if ((alignFlags & 64) != 0)
				drawY = y - getTextHeight(font, text, this.regionWidth);
		} else if ((alignFlags & 32) != 0) {
			// Example: a line height of 12 with flag 32 puts the top at y-6.
			drawY = y - this.lineHeights[font] / 2;
		} else if ((alignFlags & 64) != 0) {
			drawY = y - this.lineHeights[font];
		}
		int textLength = text.length();
		for (int stringPos = 0; stringPos < textLength; stringPos++) {
			char c = text.charAt(stringPos);
			// Left alignment (flag 2, or no horizontal flag) starts each line at x.
			if (c == this.lineBreakChar) {
				// On an explicit break, the next line's start x is set by the same alignment rule
				// from the characters after the break, and y moves down one line height.
				if ((alignFlags & 8) != 0) {
					drawX = x
							- (computedRightBound >> 1);
					drawY += this.lineHeights[font];
				} else if ((alignFlags & 128) != 0) {
					drawX = x
							- (measureFitWidth(font, text, stringPos + 1,
									this.regionWidth) >> 1);
					drawY += this.lineHeights[font];
				} else if ((alignFlags & 4) != 0) {
					drawX = x
							- measureFitWidth(font, text,
									stringPos + 1, this.regionWidth);
					drawY += this.lineHeights[font];
				} else {
					drawX = x;
					drawY += this.lineHeights[font];
				}
			} else {
				boolean isSpace;
				int glyphIndex;
				if (c == ' ') {
					isSpace = true;
					// Spaces take the width of spaceGlyphChar's glyph but are not drawn.
					glyphIndex = charset
							.indexOf(this.spaceGlyphChar);
				} else {
					glyphIndex = charset
							.indexOf(c);
					isSpace = false;
				}
				int characterWidth = this.glyphAdvances[font][glyphIndex];
				if (characterWidth >= 0) {
					// Glyphs sit side by side in one image; offset is the sum of the preceding widths
					int glyphOffset = 0;
					for (int e = 0; e < glyphIndex; e++) {
						glyphOffset += this.glyphAdvances[font][e];
					}
					// The clip window is the glyph's cell at drawX, drawY. Shifting the strip left
					// by glyphOffset brings that glyph under it; with widths 5, 6, 7 for the first
					// three glyphs, the third sits at offset 11.
					g
							.setClip(drawX, drawY, characterWidth,
									this.lineHeights[font]);
					if (!isSpace)
						g
								.drawImageAnchor(
										this.glyphImages[font], drawX
												- glyphOffset,
										drawY, Graphics.TOP | Graphics.LEFT);
					// The advance is glyph width plus letterSpacing, the same sum the measuring
					// methods use.
					drawX += characterWidth + spacing;
				}
			}
		}
		// Restores the default bound and the caller's clip, both changed above.
		this.regionWidth = savedRegionWidth;
		g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	public final void drawText(Painter g, int font, String text, int x,
			int y, int alignFlags) {
		// Passing regionWidth itself tells drawTextAligned that no explicit bound was given.
		drawTextAligned(g, font, text, x, y, this.regionWidth, alignFlags);
	}

	// Wraps text into lines and groups them into pages of linesPerPage lines
	public final String[] wrapText(int font, String text,
			int rightBound, int linesPerPage) {
		int spacing = this.letterSpacing;
		int lineWidth = 0;
		int charWidth = -1;
		int textLength = text.length();
		// wordWidth holds the current word plus its leading space; lineWidth holds the words
		// already placed on the current line.
		int wordWidth = -1;
		// Space and hyphen widths include one letterSpacing, matching the per-character widths
		// added up below.
		int spaceWidth = this.glyphAdvances[font][charset.indexOf(this.spaceGlyphChar)] + spacing;
		int hyphenWidth = this.glyphAdvances[font][charset.indexOf('-')] + spacing;
		String wordBuffer = new String();
		StringBuffer lineBuffer = new StringBuffer("");
		int lineCount = 0;
		// Starts at one page; each time lineCount reaches linesPerPage a wrap marker is written
		// and another page is counted.
		int pageCount = 1;
		int pageStart = 0;
		String wholeWord = "";
		int wholeWordWidth = 0;
		int wordStart = 0;
		int scanPos = 0;
		boolean newWord = true;
		lineBuffer.setLength(0);
		// A single pass builds lineBuffer with break and wrap-marker characters inserted; the
		// pages are cut from it after the loop.
		for (int j = 0; j < textLength; j++) {
			char ch = text.charAt(j);
			if (ch != this.lineBreakChar) {
				int glyphIndex;
				if (ch == ' ') {
					glyphIndex = charset
							.indexOf(this.spaceGlyphChar);
				} else {
					glyphIndex = charset.indexOf(ch);
				}
				charWidth = this.glyphAdvances[font][glyphIndex] + spacing;
			}
			// After this branch the break character falls through to the word-building branch
			// below, so it is carried at the front of the next word's buffer and written out with
			// that word.
			if (ch == this.lineBreakChar) {
				newWord = true;
				// wordWidth already holds a leading space, so it and the trailing spacing are
				// subtracted before comparing with the bound.
				if ((lineWidth + wordWidth - spaceWidth - spacing) >= rightBound) {
					lineBuffer.append(this.lineBreakChar);
					if (++lineCount == linesPerPage) {
						lineCount = 0;
						pageCount++;
						// Page full: the break just written becomes a wrap marker, or a marker is
						// appended, so the page split below cuts here.
						if (lineBuffer
								.charAt(lineBuffer.length() - 1) == this.lineBreakChar) {
							lineBuffer.setCharAt(lineBuffer.length() - 1,
									this.wrapMarkerChar);
						} else {
							lineBuffer.append(this.wrapMarkerChar);
						}
					}
				}
				// The pending word is written, the line width reset and a line counted for the
				// explicit break.
				lineBuffer.append(wordBuffer);
				lineWidth = 0;
				wordWidth = spaceWidth;
				wordBuffer = "";
				if (++lineCount == linesPerPage) {
					lineCount = 0;
					pageCount++;
					if (lineBuffer
							.charAt(lineBuffer.length() - 1) == this.lineBreakChar) {
						lineBuffer.setCharAt(lineBuffer.length() - 1,
								this.wrapMarkerChar);
					} else {
						lineBuffer.append(this.wrapMarkerChar);
					}
				}
			} else if (((lineWidth + wordWidth - spaceWidth - spacing) >= rightBound)
					&& (ch == ' ') && (lineBuffer.length() != 0)) {
				// The word just finished does not fit. The trailing space of lineBuffer becomes a
				// break, or a break is appended, and the space branch below then writes the word
				// onto the new line.
				newWord = true;
				lineWidth = 0;
				// A first word wider than the bound stays on the first line: no break, and no
				// line counted, is added at the very start of the output.
				try {
					if (++lineCount == linesPerPage) {
						lineCount = 0;
						pageCount++;
						if (lineBuffer
								.charAt(lineBuffer.length() - 1) == ' ') {
							lineBuffer.setCharAt(lineBuffer.length() - 1,
									this.wrapMarkerChar);
						} else {
							lineBuffer.append(this.wrapMarkerChar);
						}
					} else if (lineBuffer
							.charAt(lineBuffer.length() - 1) == ' ') {
						lineBuffer.setCharAt(lineBuffer.length() - 1,
								this.lineBreakChar);
					} else {
						lineBuffer.append(this.lineBreakChar);
					}
				} catch (StringIndexOutOfBoundsException exception) {
					System.out.println("PSFontEngine Error:");
					System.out
							.println("One of the words is longer then drawing region width ! In String :");
					System.out.println(text);
				}
			}
			if ((ch == ' ') && (ch != this.lineBreakChar)) {
				lineWidth += wordWidth;
				wordWidth = spaceWidth;
				lineBuffer.append(new StringBuffer().append(wordBuffer)
						.append(' ').toString());
				wordBuffer = "";
				// wordStart marks where the next word begins, for the whole-word scan below.
				wordStart = j + 1;
				newWord = true;
			} else {
				wordWidth += charWidth;
				wordBuffer = new StringBuffer().append(wordBuffer)
						.append(ch).toString();
				// On a word's first character the scan from wordStart measures the full word, so
				// hyphenation can look ahead. It stops at a space, a break or the text's last
				// character, which is left out.
				if (newWord) {
					wholeWordWidth = 0;
					scanPos = wordStart;
					wholeWord = "";
				}
				if (scanPos < text.length()) {
					// Measure the whole current word to decide on hyphenation
					char scanChar = text.charAt(scanPos);
					for (; (scanChar != ' ')
							&& (scanChar != this.lineBreakChar)
							&& (scanPos != (text.length() - 1))
							&& newWord; scanPos++, scanChar = text.charAt(scanPos)) {
						wholeWord = new StringBuffer().append(wholeWord).append("")
								.append(scanChar).toString();
						wholeWordWidth += this.glyphAdvances[font][charset.indexOf(scanChar)]
								+ spacing;
					}
					newWord = false;
					scanPos = 0;
					// Hyphenate when the part so far fits but not with two hyphen widths of slack,
					// the whole word has at least minHyphenWordLength characters and overflows,
					// the line has room for two hyphens, and at least four characters lie on each
					// side of the split. For a 12-character word the split may fall after 4 to 8
					// characters.
					if (((lineWidth + wordWidth + hyphenWidth * 2) >= rightBound)
							&& ((lineWidth + wordWidth) < rightBound)
							&& (wholeWord.length() >= this.minHyphenWordLength)
							&& ((lineWidth + wholeWordWidth) >= rightBound)
							&& ((lineWidth + hyphenWidth * 2) <= rightBound)
							&& (wordBuffer.length() >= 4)
							&& ((wordBuffer.length() - 1) < (wholeWord
									.length() - 4))) {
						// The part and a hyphen end the line. newWord is set again and wordStart
						// is unchanged, so the next character rescans the word from its start.
						newWord = true;
						lineWidth = 0;
						wordWidth = spaceWidth;
						lineBuffer
								.append(new StringBuffer().append(wordBuffer)
										.append('-').append(this.lineBreakChar)
										.toString());
						wordBuffer = "";
						if (++lineCount == linesPerPage) {
							lineCount = 0;
							pageCount++;
							if (lineBuffer
									.charAt(lineBuffer
											.length() - 1) == this.lineBreakChar) {
								lineBuffer.setCharAt(
										lineBuffer.length() - 1,
										this.wrapMarkerChar);
							} else {
								lineBuffer.append(this.wrapMarkerChar);
							}
						}
					}
				}
			}
		}
		// The last word is appended in place when it fits. Otherwise a trailing space or break is
		// removed and the word starts a new line, or a new page if that line fills the page.
		if ((lineWidth + wordWidth) <= rightBound) {
			lineBuffer.append(wordBuffer);
		} else {
			int bufferLength = lineBuffer.length();
			if (bufferLength != 0) {
				char last = lineBuffer.charAt(bufferLength - 1);
				if ((last == ' ') || (last == this.lineBreakChar)) {
					lineBuffer.deleteCharAt(bufferLength - 1);
				}
			}
			// A word buffer holding a break character already starts its own line, so no extra
			// break is added.
			if (wordBuffer.indexOf(this.lineBreakChar) == -1) {
				if (++lineCount == linesPerPage) {
					pageCount++;
					lineBuffer
							.append(new StringBuffer().append(this.wrapMarkerChar)
									.append(wordBuffer).toString());
				} else {
					lineBuffer
							.append(new StringBuffer().append(this.lineBreakChar).append(wordBuffer)
									.toString());
				}
			} else {
				lineBuffer.append(wordBuffer);
			}
		}
		// Each page is the text between successive wrap markers, with a leading break character
		// dropped. With linesPerPage 2, "A|B^C" gives the pages "A|B" and "C".
		String[] pages = new String[pageCount];
		String lineBroken = lineBuffer.toString();
		for (int j = 0; j < pageCount; j++) {
			int markerPos = lineBroken
					.indexOf(this.wrapMarkerChar, pageStart);
			if (markerPos == -1) {
				pages[j] = lineBroken
						.substring(pageStart);
			} else {
				pages[j] = lineBroken.substring(pageStart, markerPos)
						.replace(this.wrapMarkerChar, ' ');
			}
			pageStart = markerPos + 1;
			if (pages[j].length() > 0
					&& pages[j].charAt(0) == this.lineBreakChar) {
				pages[j] = pages[j].substring(1);
			}
		}
		return pages;
	}

	// Inserts line breaks (and hyphens) so the text fits into rightBound
	private String fitText(int font, String text, int rightBound) {
		// Runs the same single pass as wrapText but without page tracking, rebuilding the text
		// with breaks at overflowing spaces and at hyphenated splits. drawTextAligned calls it
		// before drawing whenever flag 1 is clear.
		int spacing = this.letterSpacing;
		int lineWidth = 0;
		int charWidth = -1;
		int textLength = text.length();
		int wordWidth = -1;
		int spaceWidth = this.glyphAdvances[font][charset.indexOf(this.spaceGlyphChar)] + spacing;
		int hyphenWidth = this.glyphAdvances[font][charset.indexOf('-')] + spacing;
		String wordBuffer = new String();
		StringBuffer lineBuffer = new StringBuffer("");
		String wholeWord = "";
		int wholeWordWidth = 0;
		int wordStart = 0;
		int scanPos = 0;
		boolean newWord = true;
		lineBuffer.setLength(0);
		for (int j = 0; j < textLength; j++) {
			char ch = text.charAt(j);
			if (ch != this.lineBreakChar) {
				int glyphIndex;
				if (ch == ' ') {
					glyphIndex = charset
							.indexOf(this.spaceGlyphChar);
				} else {
					glyphIndex = charset.indexOf(ch);
				}
				charWidth = this.glyphAdvances[font][glyphIndex] + spacing;
			}
			if (ch == this.lineBreakChar) {
				newWord = true;
				// A word that would overflow the line before an explicit break goes to a line of
				// its own.
				if ((lineWidth + wordWidth - spaceWidth - spacing) >= rightBound) {
					lineBuffer.append(this.lineBreakChar);
				}
				lineBuffer.append(wordBuffer);
				lineWidth = 0;
				wordWidth = spaceWidth;
				wordBuffer = "";
			} else if (((lineWidth + wordWidth - spaceWidth - spacing) >= rightBound)
					&& (ch == ' ')) {
				newWord = true;
				lineWidth = 0;
				try {
					// While nothing has been written yet no break is added, so an overlong first
					// word stays on the first line.
					if (lineBuffer.length() != 0) {
						if (lineBuffer
								.charAt(lineBuffer.length() - 1) == ' ') {
							lineBuffer.setCharAt(lineBuffer.length() - 1,
									this.lineBreakChar);
						} else {
							lineBuffer.append(this.lineBreakChar);
						}
					}
				} catch (StringIndexOutOfBoundsException exception) {
					System.out.println("PSFontEngine Error:");
					System.out
							.println("One of the words is longer then drawing region width ! In String :");
					System.out.println(text);
				}
			}
			if ((ch == ' ') && (ch != this.lineBreakChar)) {
				wordStart = j + 1;
				lineWidth += wordWidth;
				wordWidth = spaceWidth;
				lineBuffer.append(new StringBuffer().append(wordBuffer)
						.append(' ').toString());
				wordBuffer = "";
				newWord = true;
			} else {
				wordWidth += charWidth;
				wordBuffer = new StringBuffer().append(wordBuffer)
						.append(ch).toString();
				if (newWord) {
					wholeWord = "";
					wholeWordWidth = 0;
					scanPos = wordStart;
				}
				if (scanPos < text.length()) {
					// Measure the whole current word to decide on hyphenation
					char scanChar = text.charAt(scanPos);
					for (; (scanChar != ' ')
							&& (scanChar != this.lineBreakChar)
							&& (scanPos != (text.length() - 1))
							&& newWord; scanPos++, scanChar = text.charAt(scanPos)) {
						wholeWord = new StringBuffer().append(wholeWord).append("")
								.append(scanChar).toString();
						wholeWordWidth += this.glyphAdvances[font][charset.indexOf(scanChar)]
								+ spacing;
					}
					newWord = false;
					scanPos = 0;
					// Looser than wrapText: there is no minimum number of characters on either
					// side of the split, and the two-hyphen margin test is strict.
					if (((lineWidth + wordWidth + hyphenWidth * 2) > rightBound)
							&& (wholeWord.length() >= this.minHyphenWordLength)
							&& ((lineWidth + wholeWordWidth) >= rightBound)
							&& ((lineWidth + hyphenWidth * 2) <= rightBound)) {
						newWord = true;
						lineWidth = 0;
						wordWidth = spaceWidth;
						lineBuffer
								.append(new StringBuffer().append(wordBuffer)
										.append('-').append(this.lineBreakChar)
										.toString());
						wordBuffer = "";
					}
				}
			}
		}
		// This end test subtracts the trailing letterSpacing, which wrapText's end test does not.
		if ((lineWidth + wordWidth - spacing) <= rightBound) {
			lineBuffer.append(wordBuffer);
		} else {
			int bufferLength = lineBuffer.length();
			if (bufferLength != 0) {
				char last = lineBuffer.charAt(bufferLength - 1);
				if ((last == ' ') || (last == this.lineBreakChar)) {
					lineBuffer.deleteCharAt(bufferLength - 1);
				}
			}
			if (wordBuffer.indexOf(this.lineBreakChar) == -1) {
				lineBuffer.append(new StringBuffer().append(this.lineBreakChar)
						.append(wordBuffer).toString());
			} else {
				lineBuffer.append(wordBuffer);
			}
		}
		return lineBuffer.toString();
	}

	/**
	 * Counts wrapped lines with the same word-width rules as the wrappers and multiplies by the
	 * font's line height; drawTextAligned uses it for vertical centering and bottom alignment.
	 */
	public final int getTextHeight(int font, String text,
			int rightBound) {
		int spacing = this.letterSpacing;
		int lineCount = 0;
		int textWidth = getTextWidth(font, text);
		int textLength = text.length();
		int wordWidth = -1;
		int lineWidth = -1;
		int spaceWidth = this.glyphAdvances[font][charset.indexOf(this.spaceGlyphChar)] + spacing;
		int charWidth = -1;
		int height;
		// Fast path: text that fits whole and has no break is one line high. The break is searched
		// for as a one-character string.
		if ((textWidth <= rightBound)
				&& (text.indexOf(new StringBuffer().append("")
						.append(this.lineBreakChar).toString()) == -1)) {
			height = this.lineHeights[font];
		} else {
			// Otherwise counting starts at one line, and each explicit break and each overflow
			// adds one; three lines at line height 12 give 36.
			lineCount++;
			for (int j = 0; j < textLength; j++) {
				char ch = text.charAt(j);
				if ((lineWidth + wordWidth) <= rightBound) {
					// An explicit break ends the line; the next word starts a new one.
					if (ch == this.lineBreakChar) {
						lineCount++;
						lineWidth = 0;
						wordWidth = 0;
						continue;
					}
					int glyphIndex;
					if (ch == ' ') {
						glyphIndex = charset
								.indexOf(this.spaceGlyphChar);
					} else {
						glyphIndex = charset.indexOf(ch);
					}
					charWidth = this.glyphAdvances[font][glyphIndex] + spacing;
				} else {
					lineCount++;
					lineWidth = 0;
					// The word moves to the new line, so its leading space is taken off its width.
					wordWidth -= spaceWidth;
				}
				if (ch == ' ') {
					lineWidth += wordWidth;
					wordWidth = spaceWidth;
				} else {
					wordWidth += charWidth;
				}
			}
			// A last word that still overflows takes one more line.
			if ((lineWidth + wordWidth) > rightBound) {
				lineCount++;
			}
			height = lineCount * this.lineHeights[font];
		}
		return height;
	}

	/**
	 * Sums glyph width plus letterSpacing over every character except breaks. A multi-line text
	 * therefore measures as one line, and the result includes the gap after the last glyph: widths
	 * 5 and 6 with spacing 1 give 13 for "ab".
	 */
	public final int getTextWidth(int font, String text) {
		int textLength = text.length();
		int width = 0;
		int spacing = this.letterSpacing;
		for (int j = 0; j < textLength; j++) {
			char ch = text.charAt(j);
			if (ch != this.lineBreakChar) {
				int glyphIndex;
				if (ch == ' ') {
					glyphIndex = charset
							.indexOf(this.spaceGlyphChar);
				} else {
					glyphIndex = charset.indexOf(ch);
				}
				width += this.glyphAdvances[font][glyphIndex] + spacing;
			}
		}
		return width;
	}

	// Width of the line starting at startIdx, without trailing spaces
	private int measureFitWidth(int font, String text, int startIdx,
			int rightBound) {
		int spacing = this.letterSpacing;
		int lineWidth = 0;
		int textWidth = getTextWidth(font, text);
		int textLength = text.length();
		int wordWidth = -1;
		int spaceWidth = this.glyphAdvances[font][charset.indexOf(this.spaceGlyphChar)] + spacing;
		int lastSpace = -1;
		boolean endsWithSpace = false;
		int width;
		// The fast path measures the whole text regardless of startIdx. It applies only to text
		// without breaks, and drawTextAligned passes a nonzero startIdx only after a break.
		if (((textWidth - spacing) <= rightBound)
				&& (text.indexOf(new StringBuffer().append("")
						.append(this.lineBreakChar).toString()) == -1)) {
			width = textWidth - spacing;
			int idx = textLength - 1;
			while (idx >= 0 && text.charAt(idx--) == ' ') {
				width -= spaceWidth;
			}
		} else {
			char ch;
			// Walks from startIdx until a break, the end or an overflow, remembering the last
			// space so trailing spaces can be removed.
			for (int j = startIdx; j < textLength
					&& (ch = text.charAt(j)) != this.lineBreakChar
					&& (lineWidth + wordWidth - spacing) <= rightBound; j++) {
				int glyphIndex;
				if (ch == ' ') {
					glyphIndex = charset
							.indexOf(this.spaceGlyphChar);
				} else {
					glyphIndex = charset.indexOf(ch);
				}
				int advance = this.glyphAdvances[font][glyphIndex] + spacing;
				if (ch == ' ') {
					lineWidth += wordWidth;
					wordWidth = spaceWidth;
					lastSpace = j;
					endsWithSpace = true;
				} else {
					wordWidth += advance;
					endsWithSpace = false;
				}
			}
			// Trailing spaces are taken off the width, one space width per space counted back from
			// the last one.
			if (endsWithSpace) {
				while (text.charAt(lastSpace--) == ' ') {
					lineWidth -= spaceWidth;
				}
			}
			width = lineWidth + wordWidth;
		}
		return width;
	}

	// Width of the widest line when wrapping at rightBound
	private int measureMaxLineWidth(int font, String text, int startIdx,
			int rightBound) {
		int spacing = this.letterSpacing;
		int lineWidth = 0;
		int textWidth = getTextWidth(font, text);
		int textLength = text.length();
		int wordWidth = 0;
		int spaceWidth = this.glyphAdvances[font][charset.indexOf(this.spaceGlyphChar)] + spacing;
		int charWidth = -1;
		int maxWidth = 0;
		int width;
		// Fast path: the whole text is one line, measured without the gap after its last glyph.
		if (((textWidth - spacing) <= rightBound)
				&& (text.indexOf(new StringBuffer().append("")
						.append(this.lineBreakChar).toString()) == -1)) {
			width = textWidth - spacing;
		} else {
			// Break characters are skipped in this loop, so only overflow closes a line here; each
			// closed line's width is compared with the widest so far.
			for (int j = 0; j < textLength; j++) {
				char ch = text.charAt(j);
				if (ch != this.lineBreakChar) {
					if ((lineWidth + wordWidth - spacing) <= rightBound) {
						int glyphIndex;
						if (ch == ' ') {
							glyphIndex = charset
									.indexOf(this.spaceGlyphChar);
						} else {
							glyphIndex = charset.indexOf(ch);
						}
						charWidth = this.glyphAdvances[font][glyphIndex]
								+ spacing;
					} else {
						if ((lineWidth - spacing) >= maxWidth) {
							maxWidth = lineWidth;
						}
						lineWidth = 0;
						// The word moves to the next line, so its leading space is taken off.
						wordWidth -= spaceWidth;
					}
					if (ch == ' ') {
						lineWidth += wordWidth;
						wordWidth = spaceWidth;
					} else {
						wordWidth += charWidth;
					}
				}
			}
			// The last line counts in full when it fits; otherwise only its placed words count.
			if ((lineWidth + wordWidth - spacing) <= rightBound) {
				if ((lineWidth + wordWidth - spacing) >= maxWidth) {
					maxWidth = lineWidth + wordWidth;
				}
			} else if ((lineWidth - spacing) >= maxWidth) {
				maxWidth = lineWidth;
			}
			// One letterSpacing is taken off to drop the gap after the last glyph.
			width = maxWidth - spacing;
		}
		return width;
	}

	/**
	 * Slot 5 must be loaded before this is called, since its width array is read.
	 */
	public final int getWrappedWidth(int font, String text,
			int rightBound) {
		// The font argument is ignored; slot 5 is always measured.
		return measureMaxLineWidth(5, text, 0, rightBound);
	}

	/**
	 * Takes effect on the next draw or measurement; a negative value pulls glyphs closer together.
	 */
	public final void setLetterSpacing(int spacing) {
		this.letterSpacing = spacing;
	}

	public final void resetLetterSpacing() {
		this.letterSpacing = 0;
	}

	public final void setSpaceChar(char c) {
		this.spaceGlyphChar = ';';
	}
}
