import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameEngine implements GameConstants {
    private final byte[][] tileData;
    private Vector pendingList;
    private String popupText;
    private final int[][][] layerData;
    public static Commander commander;
    public static short cameraX = 0;
    public static short cameraY = 0;
    private static short screenWidth = 240;
    private static short screenHeight = 320;
    private static int tilesAcross = screenWidth / 20 + 2;
    private static int tilesDown = screenHeight / 20 + 2;
    public static Image background = null;
    private int bgLeft;
    private int bgTop;
    private int bgRight;
    private int bgBottom;
    private short lastTileX;
    private short lastTileY;
    private short[][] tileCache;
    private static boolean loaded = false;
    private static int animTick = 0;
    public static int stageId = 0;
    private static int stageVariant = 0;
    public static int mapCols = 0;
    public static int mapRows = 0;
    private static byte[][] overlayLayer = null;
    public static byte[][] blockLayer = null;
    private static byte[][] objectLayer = null;
    public static byte[][] terrainLayer = null;
    public static byte[][] eventLayer = null;
    private static boolean ignoreObjects = false;
    public static boolean finished = false;
    int scenarioType;
    public static Enemy[] enemies;
    private static Ally[] allies;
    private int rowStart;
    private int colStart;
    private int rowEnd;
    private int colEnd;
    private int viewTop;
    private int viewBottom;
    private int viewLeft;
    private int viewRight;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private int tileDrawX;
    private int tileDrawY;
    private int frameCounter;
    private int pulse;
    private Vector sprites;
    private int minDepth;
    private int prevState;
    private int state;
    private int overlayState;
    private Vector enemyList;
    private Hud hud;
    private boolean hudDirty;
    private static int fadeLevel = 0;
    private static int fadeTarget = 0;
    private int turnCount;
    private String message;
    private int markerX;
    private int markerY;
    private boolean released;
    private int[] highlightTiles;
    private int selectedTile;
    private boolean hideHighlights;
    private int pendingX;
    private int pendingY;
    private static int stepCount = 0;
    private int stepIndex;
    private int popupTimer;

    // 적 데이터를 읽어 같은 번호의 레코드를 하나의 적으로 묶는다
    private void loadEnemies(byte[][] data) {
        // The array is sized from the id in the last row, so rows must be sorted by id with the
        // highest last. Rows that share an id must be adjacent: a row whose id already has an
        // enemy is skipped, so a later run of that id is ignored.
        enemies = new Enemy[data[data.length - 1][0] + 1];
        // This writes into the caller's array. It changes column 1 of the first row only. Variant
        // 1 and any other value leave it unchanged.
        if (scenarioType == 3) {
            switch (stageVariant) {
                case 0:
                    data[0][1] = 11;
                    break;
                case 2:
                    data[0][1] = 12;
                    break;
                case 3:
                    data[0][1] = 13;
                    break;
                default:
                    break;
            }
        }
        for (int index = 0; index < data.length; index++) {
            if (enemies[data[index][0]] == null) {
                byte enemyId = data[index][0];
                int count = 0;
                for (int next = index; next < data.length && enemyId == data[next][0]; next++) {
                    count++;
                }
                int[][] records = new int[count][4];
                for (int next = index; next < index + count; next++) {
                    records[next - index][0] = data[next][2];
                    records[next - index][1] = data[next][3];
                    records[next - index][2] = data[next][4];
                    records[next - index][3] = data[next][5];
                }
                enemies[data[index][0]] = new Enemy(data[index][2], data[index][3], data[index][2], data[index][1], records, data[index][0]);
                // Kinds 6, 7 and 9 stay in enemies but are left out of enemyList. listIndex is the
                // list size after the add, so it counts from 1.
                if (enemies[data[index][0]].kind != 6 && enemies[data[index][0]].kind != 7 && enemies[data[index][0]].kind != 9) {
                    enemyList.addElement(enemies[data[index][0]]);
                    enemies[data[index][0]].listIndex = enemyList.size();
                }
            }
        }
    }

    /**
     * The HUD and the commander's animation are released before their references are dropped. The
     * statics are cleared because they outlive this instance.
     */
    public final void release() {
        hud.release();
        pendingList = null;
        commander.animation.release();
        hud = null;
        sprites = null;
        overlayLayer = null;
        blockLayer = null;
        objectLayer = null;
        terrainLayer = null;
        eventLayer = null;
        commander = null;
        enemyList = null;
        for (int index = 0; index < enemies.length; index++) {
            enemies[index] = null;
        }
        enemies = null;
        for (int index = 0; index < allies.length; index++) {
            allies[index] = null;
        }
        allies = null;
        fadeLevel = 0;
        fadeTarget = 0;
        tileCache = null;
        loaded = false;
        // The last tile position is reset to one full view of tiles before the origin.
        lastTileX = (short) -tilesAcross;
        lastTileY = (short) -tilesDown;
        pendingX = 0;
        pendingY = 0;
        stepCount = 0;
        stepIndex = 0;
        turnCount = 0;
        finished = false;
        released = true;
        Painter.clearCache();
    }

    public final void paint(Painter painter) {
        // After release() every layer and list is null, so painting must stop here.
        if (released) {
            return;
        }
        // A pending HUD repaint is drawn once before the map, and the flag is cleared.
        if (hudDirty) {
            hud.paint(painter);
            hudDirty = false;
        }
        // In overlay state 27 only the HUD is drawn, over the full screen.
        if (overlayState == 27) {
            painter.setClip(0, 0, screenWidth, screenHeight);
            hud.paint(painter);
            return;
        }
        // When the camera is left of or above the map origin, the background clip starts at
        // -cameraX / -cameraY. That strip is filled black below. For example, cameraX = -30 clips
        // x from 30 with width 210 and fills 0..30.
        if (cameraY < 0 && cameraX < 0) {
            painter.setClip(0 - cameraX, 0 - cameraY, screenWidth + cameraX, screenHeight + cameraY);
        } else if (cameraX < 0) {
            painter.setClip(0 - cameraX, 0, screenWidth + cameraX, screenHeight);
        } else if (cameraY < 0) {
            painter.setClip(0, 0 - cameraY, screenWidth, screenHeight + cameraY);
        } else {
            painter.setClip(0, 0, screenWidth, screenHeight);
        }
        // Four copies at the two x offsets and the two y offsets cover the screen across the
        // background's seam on both axes.
        painter.drawImage(background, -bgLeft, -bgTop);
        painter.drawImage(background, -bgLeft, bgBottom);
        painter.drawImage(background, bgRight, -bgTop);
        painter.drawImage(background, bgRight, bgBottom);
        painter.setClip(0, 0, screenWidth, screenHeight);
        if (cameraX < 0) {
            painter.setColor(0);
            painter.fillRect(0, 0, -cameraX, screenHeight);
        }
        if (cameraY < 0) {
            painter.setColor(0);
            painter.fillRect(0, 0, screenWidth, -cameraY);
        }
        if (stageId == 13) {
            if ((animTick += 10) >= Integer.MAX_VALUE) {
                animTick = 0;
            }
            int drawY = tileDrawY;
            for (int row = rowStart; row <= rowEnd; row++) {
                int drawX = tileDrawX;
                for (int col = colStart; col <= colEnd; col++) {
                    // Only overlay values of 20 and above are drawn, and only inside the map
                    // bounds.
                    if (row >= 0 && col >= 0 && row < mapRows && col < mapCols && overlayLayer[row][col] != -1 && overlayLayer[row][col] >= 20) {
                        drawTile(painter, overlayLayer[row][col], drawX + offsetX, drawY + offsetY);
                    }
                    drawX += 20;
                }
                drawY += 20;
            }
        }
        for (int index = 0; index < sprites.size(); index++) {
            ((Sprite) sprites.elementAt(index)).drawBelow(painter);
        }
        // 이동 범위: 스프라이트 아래에 그려지는 칸
        if (state == 13 || state == 22 && prevState == 13) {
            // The range grid steps two tiles per cell and is centred on the commander: with 5
            // rows, 5>>1<<1 = 4, so cell 0 starts 4 tiles left of and above the commander. The row
            // count is used for both axes, so the grid is taken as square.
            int startCol = commander.tileCol - (commander.moveRange.length >> 1 << 1);
            int startRow = commander.tileRow - (commander.moveRange.length >> 1 << 1);
            painter.setClip(0, 0, screenWidth, screenHeight);
            for (int r = 0; r < commander.moveRange.length; r++) {
                for (int c = 0; c < commander.moveRange[r].length; c++) {
                    if (commander.moveRange[r][c][0] > -2) {
                        // Each range cell is 40x40 and is drawn as two 40x20 halves. tileRow is
                        // the lower half and tileRow-1 the upper. Rows tileRow-1 and column
                        // tileCol+1 must be inside the layers.
                        int tileRow = (r << 1) + commander.rangeRow + 1;
                        int tileCol = (c << 1) + commander.rangeCol;
                        int drawX = ((c << 1) + startCol) * 20 - cameraX - offsetX;
                        int drawY = ((r << 1) + startRow - 1) * 20 - cameraY - offsetY;
                        // During action states 6 and 7 the commander's own cell gets its own
                        // colour. Otherwise the cursor cell is white and -1 cells are dimmed.
                        if (Commander.actionState != 6 && Commander.actionState != 7 || tileRow != commander.row || tileCol != commander.col) {
                            if (tileRow == commander.cursorRow && tileCol == commander.cursorCol) {
                                painter.setColor(16777215);
                            } else if (commander.moveRange[r][c][0] == -1) {
                                painter.setColor(4473924);
                            } else {
                                painter.setColor(15659277);
                            }
                        } else {
                            painter.setColor(913393);
                        }
                        // A half is drawn solid here, under the sprites, only when nothing covers
                        // it. The pass below draws exactly the opposite halves over the sprites,
                        // so the two conditions must stay complements of each other.
                        if ((objectLayer[tileRow][tileCol] == -1 || ignoreObjects) && (blockLayer[tileRow][tileCol] == -1 || blockLayer[tileRow][tileCol + 1] == -1)) {
                            for (int line = 0; line < 2; line++) {
                                // The clip keeps only this half of the square. Two passes with an
                                // inset of 3 then 4 pixels give a 2-pixel border: 33x33, then
                                // 31x31.
                                painter.setClip(drawX + offsetX, drawY + offsetY + 20, 40, 20);
                                painter.drawRect(drawX + offsetX + 3 + line, drawY + offsetY + 3 + line, 33 - line * 2, 33 - line * 2);
                            }
                        }
                        if ((objectLayer[tileRow - 1][tileCol] == -1 || ignoreObjects) && (blockLayer[tileRow - 1][tileCol] == -1 || blockLayer[tileRow - 1][tileCol + 1] == -1)) {
                            for (int line = 0; line < 2; line++) {
                                painter.setClip(drawX + offsetX, drawY + offsetY, 40, 20);
                                painter.drawRect(drawX + offsetX + 3 + line, drawY + offsetY + 3 + line, 33 - line * 2, 33 - line * 2);
                            }
                        }
                    }
                }
            }
        }
        painter.setClip(0, 0, screenWidth, screenHeight);
        // allies[0] is inserted by depth before the sprite list is drawn.
        if (allies[0] != null) {
            insertSorted(allies[0]);
            updateSprite(allies[0]);
        }
        for (int index = 0; index < sprites.size(); index++) {
            ((Sprite) sprites.elementAt(index)).draw(painter);
        }
        // 이동 범위: 가려진 칸은 스프라이트 위에 점선으로 그린다
        if (state == 13 || state == 22 && prevState == 13) {
            painter.setClip(0, 0, screenWidth, screenHeight);
            painter.setStrokeStyle(1);
            int startCol = commander.tileCol - (commander.moveRange.length >> 1 << 1);
            int startRow = commander.tileRow - (commander.moveRange.length >> 1 << 1);
            for (int r = 0; r < commander.moveRange.length; r++) {
                for (int c = 0; c < commander.moveRange[r].length; c++) {
                    if (commander.moveRange[r][c][0] > -2) {
                        int tileRow = (r << 1) + commander.rangeRow + 1;
                        int tileCol = (c << 1) + commander.rangeCol;
                        int drawX = ((c << 1) + startCol) * 20 - cameraX - offsetX;
                        int drawY = ((r << 1) + startRow - 1) * 20 - cameraY - offsetY;
                        if (Commander.actionState != 6 && Commander.actionState != 7 || tileRow != commander.row || tileCol != commander.col) {
                            if (tileRow == commander.cursorRow && tileCol == commander.cursorCol) {
                                painter.setColor(16777215);
                            } else if (commander.moveRange[r][c][0] == -1) {
                                painter.setColor(4473924);
                            } else {
                                painter.setColor(15659277);
                            }
                        } else {
                            painter.setColor(913393);
                        }
                        // This is the negation of the test in the first pass. Change both
                        // together, or a half is drawn twice or not at all.
                        if (objectLayer[tileRow][tileCol] != -1 && !ignoreObjects || blockLayer[tileRow][tileCol] != -1 && blockLayer[tileRow][tileCol + 1] != -1) {
                            for (int line = 0; line < 2; line++) {
                                painter.setClip(drawX + offsetX, drawY + offsetY + 20, 40, 20);
                                painter.drawRect(drawX + offsetX + 3 + line, drawY + offsetY + 3 + line, 33 - line * 2, 33 - line * 2);
                            }
                        }
                        if (objectLayer[tileRow - 1][tileCol] != -1 && !ignoreObjects || blockLayer[tileRow - 1][tileCol] != -1 && blockLayer[tileRow - 1][tileCol + 1] != -1) {
                            for (int line = 0; line < 2; line++) {
                                painter.setClip(drawX + offsetX, drawY + offsetY, 40, 20);
                                painter.drawRect(drawX + offsetX + 3 + line, drawY + offsetY + 3 + line, 33 - line * 2, 33 - line * 2);
                            }
                        }
                    }
                }
            }
            painter.setStrokeStyle(0);
        }
        if (state == 22) {
            painter.setClip(0, 0, 240, 320);
            painter.setColor(5915624);
            painter.setStrokeStyle(1);
            // On stage 17 only enemy 0 shows attack tiles.
            for (int n = 0; n < enemies.length && (stageId != 17 || n <= 0); n++) {
                if (enemies[n].alive && enemies[n].statusIcon != 3 && enemies[n].statusIcon != 4 && enemies[n].statusIcon != 0
                        && enemies[n].pixelX >= viewLeft - enemies[n].marginLeft && enemies[n].pixelX <= viewRight + enemies[n].marginRight
                        && enemies[n].pixelY >= viewTop - enemies[n].marginTop && enemies[n].pixelY <= viewBottom + enemies[n].marginBottom) {
                    // attackTiles holds (row, col) pairs. A row of -1 marks an unused pair.
                    for (int k = 0; k < enemies[n].attackTiles.length; k += 2) {
                        if (enemies[n].attackTiles[k] > -1) {
                            // The marker is filled when either neighbouring cell is free of block
                            // and object, and outlined otherwise.
                            if (blockLayer[enemies[n].attackTiles[k] - 1][enemies[n].attackTiles[k + 1]] == -1
                                    && objectLayer[enemies[n].attackTiles[k] - 1][enemies[n].attackTiles[k + 1]] == -1
                                    || blockLayer[enemies[n].attackTiles[k]][enemies[n].attackTiles[k + 1] + 1] == -1
                                    && objectLayer[enemies[n].attackTiles[k]][enemies[n].attackTiles[k + 1] + 1] == -1) {
                                // A 9x9 square offset by 20-4 is centred on the tile corner at
                                // col*20+20, row*20.
                                painter.fillRect(enemies[n].attackTiles[k + 1] * 20 - cameraX + 20 - 4,
                                        (enemies[n].attackTiles[k] - 1) * 20 - cameraY + 20 - 4, 9, 9);
                            } else {
                                painter.drawRect(enemies[n].attackTiles[k + 1] * 20 - cameraX + 20 - 4,
                                        (enemies[n].attackTiles[k] - 1) * 20 - cameraY + 20 - 4, 9, 9);
                            }
                        }
                    }
                }
            }
            painter.setStrokeStyle(0);
        }
        if (state == 12 && !hideHighlights) {
            painter.setClip(0, 0, 240, 320);
            painter.setStrokeStyle(1);
            for (int k = 0; k < highlightTiles.length; k += 2) {
                // selectedTile is matched against the even index k, so it must hold the index of a
                // row entry, not a pair number.
                if (k == selectedTile) {
                    painter.setColor(16743936);
                } else {
                    painter.setColor(16711680);
                }
                if (highlightTiles[k] > -1) {
                    if (blockLayer[highlightTiles[k] - 1][highlightTiles[k + 1]] == -1 && objectLayer[highlightTiles[k] - 1][highlightTiles[k + 1]] == -1
                            || blockLayer[highlightTiles[k]][highlightTiles[k + 1] + 1] == -1 && objectLayer[highlightTiles[k]][highlightTiles[k + 1] + 1] == -1) {
                        painter.fillRect(highlightTiles[k + 1] * 20 - cameraX + 20 - 4, (highlightTiles[k] - 1) * 20 - cameraY + 20 - 4, 9, 9);
                    } else {
                        painter.drawRect(highlightTiles[k + 1] * 20 - cameraX + 20 - 4, (highlightTiles[k] - 1) * 20 - cameraY + 20 - 4, 9, 9);
                    }
                }
            }
            painter.setStrokeStyle(0);
        }
        if (state == 13 || state == 14 || state == 22) {
            painter.setClip(0, 0, 240, 320);
            // pulse runs 0, 2, ... 38 and wraps. The ring shrinks from 40 to 2 pixels over 20
            // frames. States 11 and 13/14/22 never overlap, so pulse advances once per frame.
            pulse += 2;
            pulse %= 40;
            for (int n = 0; n < enemies.length; n++) {
                if (enemies[n].alive && enemies[n].pixelX >= viewLeft && enemies[n].pixelX <= viewRight && enemies[n].pixelY >= viewTop && enemies[n].pixelY <= viewBottom
                        && enemies[n].highlighted) {
                    int size = 40 - pulse;
                    painter.setColor(16743936);
                    painter.drawArc(enemies[n].pixelX + 20 - cameraX - (size >> 1), enemies[n].pixelY - cameraY - (size >> 1), size, size, 0, 360);
                    painter.fillArc(enemies[n].pixelX + 20 - cameraX - 5, enemies[n].pixelY - cameraY - 5, 10, 10, 0, 360);
                }
            }
        }
        // 방향 선택 화살표
        if (state == 14 && Commander.controlMode != 2 && !commander.busy) {
            // The arrow sheet is 4 frames across, one per direction, and 2 down. Row 1 is the
            // direction that matches facing.
            int frameHeight = Resources.heights[36] / 2;
            int frameWidth = Resources.widths[36] / 4;
            int baseX = commander.pixelX + 20 - frameWidth / 2 - cameraX;
            int baseY = commander.pixelY - 25 - frameHeight / 2 - cameraY;
            for (int dir = 0; dir < 4; dir++) {
                int selected = 0;
                // facing is a bitmask, so direction dir matches when facing == 1 << dir.
                if (1 << dir == commander.facing) {
                    selected = 1;
                }
                switch (dir) {
                    case 0:
                        painter.setClip(baseX, baseY - 15, frameWidth, frameHeight);
                        // Direction 0 needs no column shift because frameWidth * 0 is zero.
                        painter.drawImage(Resources.images[36], baseX, baseY - 15 - frameHeight * selected);
                        break;
                    case 1:
                        painter.setClip(baseX - 15, baseY, frameWidth, frameHeight);
                        painter.drawImage(Resources.images[36], baseX - 15 - frameWidth * dir, baseY - frameHeight * selected);
                        break;
                    case 2:
                        painter.setClip(baseX, baseY + 15, frameWidth, frameHeight);
                        painter.drawImage(Resources.images[36], baseX - frameWidth * dir, baseY + 15 - frameHeight * selected);
                        break;
                    case 3:
                        painter.setClip(baseX + 15, baseY, frameWidth, frameHeight);
                        painter.drawImage(Resources.images[36], baseX + 15 - frameWidth * dir, baseY - frameHeight * selected);
                        break;
                    default:
                        break;
                }
            }
        }
        if (state == 11 && !commander.targetConfirmed) {
            hud.showTarget = true;
            pulse += 2;
            pulse %= 40;
            int size = 40 - pulse;
            int unusedX = 0;
            int unusedY = 0;
            painter.setClip(0, 0, 240, 320);
            painter.setColor(16743936);
            int targetX;
            int targetY;
            if (commander.targetIsAlly) {
                targetX = allies[commander.allyTargets[commander.targetIndex]].pixelX;
                targetY = allies[commander.allyTargets[commander.targetIndex]].pixelY;
            } else {
                targetX = enemies[commander.enemyTargets[commander.targetIndex]].pixelX;
                targetY = enemies[commander.enemyTargets[commander.targetIndex]].pixelY;
            }
            painter.fillArc(targetX + 20 - cameraX - 5, targetY - cameraY - 5, 10, 10, 0, 360);
            painter.drawArc(targetX + 20 - cameraX - (size >> 1), targetY - cameraY - (size >> 1), size, size, 0, 360);
        } else {
            hud.showTarget = false;
        }
        if (stageId == 12 && state == 28) {
            int drawX = markerX - cameraX;
            int drawY = markerY - cameraY;
            painter.setClip(drawX, drawY, Resources.widths[34], Resources.heights[34]);
            painter.drawImage(Resources.images[34], drawX, drawY);
        }
        for (int n = 0; n < enemies.length; n++) {
            if (enemies[n].alive) {
                int drawX = enemies[n].pixelX + 10 - cameraX;
                int markY = enemies[n].pixelY - 30 - Resources.heights[29] - cameraY;
                // Sheet 29 holds two marks side by side. markFirst shows the left half and
                // markSecond the right half.
                if (enemies[n].showMark) {
                    if (enemies[n].markFirst) {
                        painter.setClip(drawX, markY, Resources.widths[29] / 2, Resources.heights[29]);
                        painter.drawImage(Resources.images[29], drawX - Resources.widths[29] / 2, markY);
                    } else if (enemies[n].markSecond) {
                        painter.setClip(drawX, markY, Resources.widths[29] / 2, Resources.heights[29]);
                        painter.drawImage(Resources.images[29], drawX, markY);
                    }
                }
                drawX += 10;
                int iconY = enemies[n].pixelY - 30 - Resources.heights[30] - cameraY;
                // Sheet 30 has 5 frames, and statusIcon picks the frame.
                if (enemies[n].statusIcon != -1) {
                    painter.setClip(drawX, iconY, Resources.widths[30] / 5, Resources.heights[30]);
                    painter.drawImage(Resources.images[30], drawX - Resources.widths[30] / 5 * enemies[n].statusIcon, iconY);
                }
                // Damage numbers rise one pixel per frame for 40 frames. Negative values are drawn
                // as their absolute value in style 13, and others in style 14.
                if (enemies[n].damageTimer < 40) {
                    Resources.font.setStyle(1);
                    if (enemies[n].damageValue < 0) {
                        Resources.font.drawString(painter, 13, Integer.toString(-enemies[n].damageValue), enemies[n].pixelX - cameraX,
                                enemies[n].pixelY - cameraY - enemies[n].damageTimer, 41);
                    } else {
                        Resources.font.drawString(painter, 14, Integer.toString(enemies[n].damageValue), enemies[n].pixelX - cameraX,
                                enemies[n].pixelY - cameraY - enemies[n].damageTimer, 41);
                    }
                    Resources.font.resetStyle();
                    enemies[n].damageTimer++;
                }
            }
        }
        if (commander.damageTimer < 40) {
            Resources.font.setStyle(1);
            if (commander.damageValue < 0) {
                Resources.font.drawString(painter, 13, Integer.toString(-commander.damageValue), commander.pixelX - cameraX, commander.pixelY - cameraY - commander.damageTimer, 41);
            } else {
                Resources.font.drawString(painter, 14, Integer.toString(commander.damageValue), commander.pixelX - cameraX, commander.pixelY - cameraY - commander.damageTimer, 41);
            }
            Resources.font.resetStyle();
            commander.damageTimer++;
        }
        if (popupTimer < 40) {
            Resources.font.setStyle(1);
            int anchor = 37;
            // Left of the screen centre (120 of 240) the popup uses the other anchor, so the text
            // stays on screen.
            if (commander.pixelX - cameraX < 120) {
                anchor = 35;
            }
            Resources.font.drawString(painter, 7, popupText, commander.pixelX - cameraX, commander.pixelY - cameraY - popupTimer, anchor);
            Resources.font.resetStyle();
            popupTimer++;
        }
        // The icon shows only when both block columns at the commander's cell are set and the
        // commander is in the sprite list.
        if (blockLayer[commander.row][commander.col] != -1 && blockLayer[commander.row][commander.col + 1] != -1 && sprites.contains(commander)) {
            int iconHeight = Resources.heights[31];
            int iconWidth = Resources.widths[31];
            int drawX = commander.pixelX + 20 - iconWidth / 2 - cameraX;
            int drawY = commander.pixelY - 30 - iconHeight - cameraY;
            int phase;
            // frameCounter % 16 is folded into a triangle 0..8..0, and halving it gives a bounce
            // of 0 to 4 pixels. For example, 12 folds to 4 and bounces 2.
            if ((phase = frameCounter % 16) > 8) {
                phase = 16 - phase;
            }
            int bounce = phase / 2;
            painter.setClip(drawX, drawY - bounce, iconWidth, iconHeight);
            painter.drawImage(Resources.images[31], drawX, drawY - bounce);
        }
        if (state == 7) {
            hud.prepareMenu();
        }
        hud.paint(painter);
        // A fade is stepped only while fadeLevel is above 0. It moves one level per frame toward
        // fadeTarget and stops being drawn once it reaches 0.
        if (fadeLevel > 0) {
            if (fadeLevel > fadeTarget) {
                fadeLevel--;
            } else if (fadeLevel < fadeTarget) {
                fadeLevel++;
            }
            hud.drawFade(fadeLevel);
        }
        if (state == 26) {
            hud.drawMessage(message);
        }
    }

    // 깊이 값 순서로 스프라이트 목록에 삽입한다
    private void insertSorted(Sprite sprite) {
        int depth;
        // A depth at or below the smallest depth seen goes straight to the front. minDepth is only
        // ever lowered here.
        if ((depth = sprite.depth) <= minDepth) {
            sprites.insertElementAt(sprite, 0);
            minDepth = depth;
            return;
        }
        int index;
        // The sprite is inserted before the first entry of equal or greater depth, so it goes
        // ahead of ties. If nothing matched, or the list is empty, the loop ends with index ==
        // size and the sprite is appended.
        for (index = 0; index < sprites.size(); index++) {
            if (depth <= ((Sprite) sprites.elementAt(index)).depth) {
                sprites.insertElementAt(sprite, index);
                break;
            }
        }
        if (index == sprites.size()) {
            sprites.addElement(sprite);
        }
    }
}
