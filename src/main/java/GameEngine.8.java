import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameEngine implements GameConstants {
	private final byte[][] tileData;
	private final int[][][] animFrames;
	private final int[] levelBonus;
	private Vector cachedItems;
	private final int[][][] collisionMaps;
	public static BattleState player;
	private static short totalBonus = 0;
	private static short pendingCount = 0;
	public static final int MAP_PIXEL_WIDTH = halfTilesWide * 20;

	public static Image backgroundImage = null;
	public static Painter bufferGraphics = null;
	private int moveCount;
	private boolean gameOver;
	public static int levelIndex = 0;
	public static int mapHeight = 0;
	private static int[][] exitZones;
	private int hitPoints;
	public static boolean actionPending = false;
	public static Assets[] enemies;
	private static Turret[] effects;
	private int accumulatedDamage;
	private int state;
	private int nextState;
	private int lastState;
	private Vector activeSprites;

	private BattleHud renderer;
	private static int alarmTimer = 0;
	private static int cautionTimer = 0;
	private static boolean alarmPlayed = false;
	private int bossHp;
	private String commandText;
	private int bonus;
	private int idleTimerB;
	private static int levelTimer = 0;
	private int coinsCollected;
	private boolean flagH;
	private boolean attacking;

	// Executes the current script command (column 4 holds its type) and moves on to the next one.
	private void runScriptStep() {
		// hitPoints is the script cursor here. Past the end of exitZones nothing runs, but the
		// cursor still advances and actionPending is still cleared.
		if (hitPoints < exitZones.length) {
			switch (exitZones[hitPoints][4]) {
			case 0:
				// A negative text index in column 5 makes this a no-op, and the state does not
				// change.
				if (exitZones[hitPoints][5] >= 0) {
					GameCanvas.sound.play(0, 8, 0);
					renderer.showText(
							MapLayout.layout[exitZones[hitPoints][5]]);
					nextState = 1;
				}
				break;
			case 1:
				// The phase is saved before switching to 2, so it can be restored when the scroll
				// ends.
				lastState = state;
				state = 2;
				// Column 6 is scaled as x and column 5 as y, at 20 pixels per cell. This is the
				// same factor MAP_PIXEL_WIDTH uses.
				startScrollTo(exitZones[hitPoints][6] * 20,
						exitZones[hitPoints][5] * 20, 20);
				// This fires only when the target matches the row in levelScripts. That can differ
				// once exitZones is changed at run time, as case 9 does. flagH keeps the sound to
				// one play per engine.
				if (levelIndex == 17 && levelScripts[levelIndex][hitPoints][6] == exitZones[hitPoints][6]
						&& levelScripts[levelIndex][hitPoints][5] == exitZones[hitPoints][5] && !flagH) {
					flagH = true;
					GameCanvas.sound.play(1, 6, 0);
				}
				gameOver = true;
				break;
			case 5:
				nextState = 3;
				break;
			case 6:
				lastState = state;
				state = 2;
				bossHp = exitZones[hitPoints][5];
				GameCanvas.clearKeys();
				break;
			case 7:
				commandText = "";
				// Every word from column 5 onward is followed by a space, so the comparisons below
				// must include the trailing space.
				for (int k = 5; k < exitZones[hitPoints].length; k++) {
					commandText += GameCanvas.strings[exitZones[hitPoints][k]];
					commandText += " ";
				}
				if (commandText.equals(GameCanvas.strings[495] + " " + GameCanvas.strings[496] + " ")) {
					GameCanvas.sound.play(1, 3, 0);
				} else if (commandText.equals(GameCanvas.strings[495] + " " + GameCanvas.strings[497] + " ")) {
					GameCanvas.sound.play(1, 4, 0);
				}
				nextState = 26;
				break;
			case 8:
				// (levelIndex - 6) / 100 is integer division, so the factor stays 1 for levels 6
				// to 105. Example: 4 kills, levelBonus 1000, levelTimer 2 and 10 coins give 4*300
				// + 1000 - (200 + 50) = 1950. The result can be negative.
				bonus = idleTimerB * 300 * (1 + (levelIndex - 6) / 100) + levelBonus[levelIndex]
						- (levelTimer * 100 + coinsCollected * 5);
				GameCanvas.totalScore += bonus;
				// slotLists is indexed from level 6, so this needs levelIndex >= 6. The limit is
				// checked before adding, so the stored count can end up above
				// collisionMaps[levelIndex].length.
				if ((((Integer) GameCanvas.slotLists[levelIndex - 6].firstElement()))
						.intValue() < collisionMaps[levelIndex].length) {
					GameCanvas.slotLists[levelIndex - 6].setElementAt(new Integer(
							((Integer) GameCanvas.slotLists[levelIndex - 6].elementAt(0)).intValue() + cachedItems.size()), 0);
				}
				renderer.showResults(coinsCollected, idleTimerB,
						levelTimer, bonus, GameCanvas.totalScore,
						cachedItems.size(), collisionMaps[levelIndex].length, chooseUnitsToDeploy());
				alarmTimer = 0;
				nextState = 18;
				break;
			case 9:
				// Sprites are rebuilt from scratch. The player is added after buildSprites, so it
				// ends up last in activeSprites.
				activeSprites.removeAllElements();
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].alive) {
						enemies[i].kill();
					}
				}
				buildSprites(tileData);
				player.accum = 0;
				activeSprites.addElement(player);
				// This rewrites the first script row in place, so the change lasts for the rest of
				// this level's script.
				exitZones[0][0] = 2;
				updateView();
				// Stats are allocated for enemies.length before loadUnits receives the same array.
				renderer.allocUnitStats(enemies.length);
				renderer.loadCard(player);
				renderer.loadUnits(enemies);
				nextState = 23;
				break;
			case 10:
				// This is the same as case 0 without the sound. It moves to phase 27 instead of 1.
				if (exitZones[hitPoints][5] >= 0) {
					renderer.showText(MapLayout.layout[exitZones[hitPoints][5]]);
					nextState = 27;
				}
				break;
			}
		}
		actionPending = false;
		hitPoints++;
	}

	public static void setPaused(boolean paused) {
		if (paused) {
			if (!alarmPlayed) {
				GameCanvas.sound.play(0, 7, 0);
				alarmPlayed = true;
			}
			// levelTimer counts once each time the alarm is raised from below 100. Repeated calls
			// while it is at 100 add nothing.
			if (alarmTimer < 100) {
				levelTimer++;
			}
			alarmTimer = 100;
			cautionTimer = 100;
		} else {
			// The alarm sound may replay only after cautionTimer has run out. Unpausing earlier
			// keeps it muted.
			if (cautionTimer <= 0) {
				alarmPlayed = false;
			}
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].resetChase();
			}
		}
	}

	public final int getPhase() {
		return state;
	}

	/**
	 * Returns true while some unit is still acting, or when a death was handled this call. Returns
	 * false only when the turn has settled and checkZone has run.
	 */
	private boolean advanceUnits() {
		int anyActive = 0;
		player.handleInput(0);
		for (int i = 0; i < enemies.length; i++) {
			// Kinds 6 and 7 never act and are never removed as dead here.
			if (enemies[i].kind != 6 && enemies[i].kind != 7) {
				if (enemies[i].isActing) {
					enemies[i].takeTurn();
					anyActive = 1;
				}
				if (enemies[i].stepDelay > 0) {
					anyActive = 1;
				}
			}
		}
		if (!player.busy && anyActive == 0) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].kind != 9) {
					// Only effect slots 1 to 4 are checked, and slot 0 is ignored. Triggering
					// kills the effect, so it fires once, and the unit's actionPoints are set to
					// 0.
					for (int k = 1; k < 5; k++) {
						if (effects[k] != null && effects[k].visible && !effects[k].dead
								&& enemies[i].tileRow == effects[k].col && enemies[i].tileCol == effects[k].row) {
							effects[k].kill();
							triggerAreaEffect(effects[k].col, effects[k].row, 1, effects[k].timer, 4);
							GameCanvas.sound.play(0, 9, 0);
							enemies[i].actionPoints = 0;
						}
					}
				}
				if (enemies[i].kind != 6 && enemies[i].kind != 7) {
					if (enemies[i].alive && enemies[i].hitPoints <= 0) {
						enemies[i].kill();
						idleTimerB++;
						activeSprites.removeElement(enemies[i]);
						activeSprites.trimToSize();
						centerOn(enemies[i].posX, enemies[i].posY);
						// Only one death is handled per call. Units after this one keep their
						// wasHit flag until a later call.
						return true;
					} else {
						enemies[i].wasHit = false;
					}
				}
			}
			if (player.hp <= 0) {
				// The hit animation starts first. Only a later call made while BattleState.state
				// is 13 moves to phase 4.
				if (BattleState.state != 13) {
					player.startHit();
				} else {
					nextState = 4;
				}
				return true;
			} else {
				checkZone();
				return false;
			}
		}
		return true;
	}

	// Codes 99-102 each award three random picks from category (code - 99); other codes are awarded directly.
	private int[] chooseUnitsToDeploy() {
		// Returns null when no reward codes are cached. Otherwise it returns every awarded
		// definition index in cache order. Example: [5, 100] gives length 4, with 5 first and then
		// three picks from category 1.
		if (cachedItems.size() > 0) {
			int[] picks = { -1, -1, -1 };
			Object placeholderA = null;
			Object placeholderB = null;
			int unusedCount = 0;
			int totalSlots = 0;
			Vector[] vectors = new Vector[4];
			int[] candidateCounts = new int[4];
			for (int i = 0; i < 4; i++) {
				vectors[i] = new Vector(0);
				candidateCounts[i] = 0;
			}
			for (int i = 0; i < DefinitionTable.definitions.length; i++) {
				if (DefinitionTable.definitions[i].isAvailable()) {
					// getCategory must return 0 to 3, since only four candidate lists exist.
					candidateCounts[DefinitionTable.definitions[i].getCategory()]++;
					vectors[DefinitionTable.definitions[i].getCategory()].addElement(new Integer(i));
				}
			}
			for (int i = 0; i < cachedItems.size(); i++) {
				int intValue;
				switch (intValue = ((Integer) cachedItems.elementAt(i)).intValue()) {
				case 99:
				case 100:
				case 101:
				case 102:
					totalSlots += 3;
					break;
				default:
					totalSlots++;
					break;
				}
			}
			int[] result = new int[totalSlots];
			int resultIndex = 0;
			for (int j = 0; j < cachedItems.size(); j++) {
				int intValue;
				switch (intValue = ((Integer) cachedItems.elementAt(j)).intValue()) {
				case 99:
				case 100:
				case 101:
				case 102:
					if (102 != intValue) {
						// Codes 99 to 101 redraw until all three picks differ. This needs at least
						// three available definitions in that category. The all -1 start forces at
						// least one draw.
						while (picks[0] == picks[1] || picks[1] == picks[2] || picks[2] == picks[0]) {
							for (int k = 0; k < picks.length; k++) {
								picks[k] = ((Integer) vectors[intValue - 99]
										.elementAt(GameCanvas.randomInt(0, candidateCounts[intValue - 99] - 1)))
										.intValue();
							}
						}
					} else {
						// Code 102 draws once, so duplicate picks are possible, and each duplicate
						// adds another count.
						for (int k = 0; k < picks.length; k++) {
							picks[k] = ((Integer) vectors[intValue - 99]
									.elementAt(GameCanvas.randomInt(0, candidateCounts[intValue - 99] - 1)))
									.intValue();
						}
					}
					for (int k = 0; k < picks.length; k++) {
						if (!DefinitionTable.definitions[picks[k]].isUnlocked()) {
							DefinitionTable.definitions[picks[k]].unlock();
						}
						DefinitionTable.definitions[picks[k]].setCount(DefinitionTable.definitions[picks[k]].getCount() + 1);
						result[resultIndex] = picks[k];
						resultIndex++;
						// Resetting to -1 makes the next reward code's distinctness loop draw
						// again instead of reusing these picks.
						picks[k] = -1;
					}
					break;
				default:
					if (!DefinitionTable.definitions[intValue].isUnlocked()) {
						DefinitionTable.definitions[intValue].unlock();
					}
					DefinitionTable.definitions[intValue].setCount(DefinitionTable.definitions[intValue].getCount() + 1);
					result[resultIndex] = intValue;
					resultIndex++;
					break;
				}
			}
			return result;
		}
		return null;
	}

	private void buildHintText() {
		// Each unlock for the level is appended to GameCanvas.playerName. A "|" separator is added
		// only when the text is not empty, and messageDirty is set.
		attacking = true;
		switch (levelIndex) {
		case 6:
			// Level 6 starts both indexes from 0. Later levels read extraLevelIds[indexI - 1] and
			// bonusLevelIds[indexJ - 1], so they need both indexes to be at least 1.
			if (GameCanvas.indexI == 0) {
				GameCanvas.indexI++;
				GameCanvas.messageDirty = true;
				GameCanvas.playerName = GameCanvas.strings[33] + "|" + GameCanvas.strings[493] + " "
						+ (GameConstants.extraLevelIds[GameCanvas.indexI - 1] - 6 + 1);
			}
			if (GameCanvas.indexJ == 0) {
				GameCanvas.indexJ++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.indexJ - 1] - 6 + 1);
			}
			break;
		case 7:
			// Each level raises spellLevel or rankLevel by at most one, up to that level's cap.
			// For spellLevel the caps are 2, 3 and 4 on levels 7, 9 and 11. For rankLevel they are
			// 1 to 5 on levels 8, 10, 13, 15 and 17.
			if (GameCanvas.spellLevel < 2) {
				GameCanvas.spellLevel++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[545] + " "
						+ GameCanvas.strings[544] + "|" + GameCanvas.strings[522];
			}
			// Each index moves forward by at most one step per call, and only while the current
			// entry is below this level number.
			if (GameConstants.extraLevelIds[GameCanvas.indexI - 1] < 7) {
				GameCanvas.indexI++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[33] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.extraLevelIds[GameCanvas.indexI - 1] - 6 + 1);
			}
			if (GameConstants.bonusLevelIds[GameCanvas.indexJ - 1] < 7) {
				GameCanvas.indexJ++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.indexJ - 1] - 6 + 1);
			}
			break;
		case 8:
			if (!GameCanvas.hasStatus) {
				GameCanvas.hasStatus = true;
			}
			if (GameCanvas.rankLevel < 1) {
				GameCanvas.rankLevel++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[35] + "|" + GameCanvas.strings[547];
			}
			if (GameConstants.extraLevelIds[GameCanvas.indexI - 1] < 8) {
				GameCanvas.indexI++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[33] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.extraLevelIds[GameCanvas.indexI - 1] - 6 + 1);
			}
			if (GameConstants.bonusLevelIds[GameCanvas.indexJ - 1] < 8) {
				GameCanvas.indexJ++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.indexJ - 1] - 6 + 1);
			}
			break;
		case 9:
			if (GameCanvas.spellLevel < 3) {
				GameCanvas.spellLevel++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[545] + " "
						+ GameCanvas.strings[544] + "|" + GameCanvas.strings[523];
			}
			if (GameConstants.extraLevelIds[GameCanvas.indexI - 1] < 9) {
				GameCanvas.indexI++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[33] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.extraLevelIds[GameCanvas.indexI - 1] - 6 + 1);
			}
			if (GameConstants.bonusLevelIds[GameCanvas.indexJ - 1] < 9) {
				GameCanvas.indexJ++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.indexJ - 1] - 6 + 1);
			}
			break;
		case 10:
			if (GameCanvas.rankLevel < 2) {
				GameCanvas.rankLevel++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[35] + "|" + GameCanvas.strings[548];
			}
			break;
		case 11:
			if (GameCanvas.spellLevel < 4) {
				GameCanvas.spellLevel++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[545] + " "
						+ GameCanvas.strings[544] + "|" + GameCanvas.strings[524];
			}
			if (GameConstants.extraLevelIds[GameCanvas.indexI - 1] < 11) {
				GameCanvas.indexI++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[33] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.extraLevelIds[GameCanvas.indexI - 1] - 6 + 1);
			}
			if (GameConstants.bonusLevelIds[GameCanvas.indexJ - 1] < 11) {
				GameCanvas.indexJ++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.indexJ - 1] - 6 + 1);
			}
			break;
		case 12:
			if (GameConstants.extraLevelIds[GameCanvas.indexI - 1] < 12) {
				GameCanvas.indexI++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[33] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.extraLevelIds[GameCanvas.indexI - 1] - 6 + 1);
			}
			if (GameConstants.bonusLevelIds[GameCanvas.indexJ - 1] < 12) {
				GameCanvas.indexJ++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.indexJ - 1] - 6 + 1);
			}
			break;
		case 13:
			if (GameCanvas.rankLevel < 3) {
				GameCanvas.rankLevel++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[35] + "|" + GameCanvas.strings[549];
			}
			if (GameConstants.bonusLevelIds[GameCanvas.indexJ - 1] < 13) {
				GameCanvas.indexJ++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.indexJ - 1] - 6 + 1);
			}
			break;
		// Levels 14 and 16 unlock nothing, but attacking is still set.
		case 14:
			break;
		case 15:
			if (GameCanvas.rankLevel < 4) {
				GameCanvas.rankLevel++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[35] + "|" + GameCanvas.strings[550];
			}
			if (GameConstants.extraLevelIds[GameCanvas.indexI - 1] < 15) {
				GameCanvas.indexI++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[33] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.extraLevelIds[GameCanvas.indexI - 1] - 6 + 1);
			}
			if (GameConstants.bonusLevelIds[GameCanvas.indexJ - 1] < 15) {
				GameCanvas.indexJ++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[34] + "|" + GameCanvas.strings[493]
						+ " " + (GameConstants.bonusLevelIds[GameCanvas.indexJ - 1] - 6 + 1);
			}
			break;
		case 16:
			break;
		case 17:
			if (GameCanvas.rankLevel < 5) {
				GameCanvas.rankLevel++;
				GameCanvas.messageDirty = true;
				if (!GameCanvas.playerName.equals("")) {
					GameCanvas.playerName = GameCanvas.playerName + "|";
				}
				GameCanvas.playerName = GameCanvas.playerName + GameCanvas.strings[35] + "|" + GameCanvas.strings[551];
				break;
			}
			break;
		}
	}
}
