import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameEngine implements GameConstants {
   private final byte[][][] frames;
   private final byte[][] tileData;
   private final int[][][] animFrames;
   private final int[] levelBonus;
   private Vector cachedItems;
   private String statusText;
   private final int[][][] collisionMaps;

   public static BattleState player;

   private static short cameraY = 0;
   private static short screenHeight = 320;
   /**
    * With 20-pixel tiles, a height of 320 gives 320/20+2 = 18 cells.
    */
   private static int halfTilesWide = screenWidth / 20 + 2;
   private static int halfTilesHigh = screenHeight / 20 + 2;
   public static Image backgroundImage = null;
   public static Painter bufferGraphics = null;
   private short minX;
   private short minY;
   private static int animTick = 0;
   public static int levelIndex = 0;
   public static int mapWidth = 0;
   public static int mapHeight = 0;
   private static byte[][] mapCells = null;
   public static byte[][] collisionMap = null;
   private static byte[][] blockMap = null;
   public static byte[][] cellFlags = null;
   public static byte[][] itemData = null;
   private static boolean alarmed = false;
   public static Assets[] enemies;
   private static Turret[] effects;
   private static int alarmTimer = 0;
   private static int cautionTimer = 0;

   /**
    * Scans rows -2..+2 and columns -1..+3 around the sprite's cell. Row 0 and column 0 are skipped
    * by the bounds test.
    */
   private void spawnNear(Sprite sprite) {
      int rowCenter = sprite.posY / 20;
      int colCenter = sprite.posX / 20;

      for(int r = rowCenter - 2; r < rowCenter + 3; r++) {
         for(int c = colCenter - 1; c < colCenter + 4; c++) {
            if (r > 0 && r < mapHeight && c > 0 && c < mapWidth) {
               if (collisionMap[r][c] != -1) {
                  // The third value is the row plus the low four bits of cellFlags, plus one,
                  // times 20. Row 5 with low bits 2 gives (5+2+1)*20 = 160.
                  insertActor(new Sprite(c * 20, r * 20, (r + (cellFlags[r][c] & 15) + 1) * 20, collisionMap[r][c]));
               }

               if (blockMap[r][c] != -1) {
                  // Block-layer sprites always get 10000 as the third value.
                  insertActor(new Sprite(c * 20, r * 20, 10000, blockMap[r][c]));
               }
            }
         }
      }
   }

   /**
    * Tile ids map to five sheets per level: 0-19, 20-49, 50-86, 87-111 and 112-121. Any other id
    * draws nothing. Each sheet is a column of 20-pixel tiles, so the image is raised by index*20
    * under a 20x20 clip. For example, id 55 uses sheet entry 2 and draws at screenY-100.
    */
   public static void drawTile(Painter painter, int tileId, int screenX, int screenY) {
      int sheetId = 0;
      if (tileId >= 0 && tileId < 20) {
         sheetId = GameConstants.stageAssets[levelIndex][0];
      } else if (tileId >= 20 && tileId < 50) {
         tileId -= 20;
         sheetId = GameConstants.stageAssets[levelIndex][1];
         // On level 13, second-range tiles shift with animTick and wrap through a band one tile
         // taller than the screen.
         if (levelIndex == 13) {
            screenY = (screenY + animTick) % (screenHeight + 20) - 20;
         }
      } else if (tileId >= 50 && tileId < 87) {
         tileId -= 50;
         sheetId = GameConstants.stageAssets[levelIndex][2];
      } else if (tileId >= 87 && tileId < 112) {
         tileId -= 87;
         sheetId = GameConstants.stageAssets[levelIndex][3];
      } else {
         if (tileId < 112 || tileId >= 122) {
            return;
         }

         tileId -= 112;
         sheetId = GameConstants.stageAssets[levelIndex][4];
      }

      int srcY = tileId * 20;
      painter.setClip(screenX, screenY, 20, 20);
      painter.drawImage(GameCanvas.images[sheetId], screenX, screenY - srcY);
   }

   /**
    * The buffer is a ring of halfTilesWide by halfTilesHigh cells, and a map cell lands at its
    * coordinate modulo that size. The negative branch matches the modulo only for values down to
    * -halfTilesWide.
    */
   private static void drawCell(int cellX, int cellY) {
      int drawX;
      if (cellX >= 0) {
         drawX = cellX % halfTilesWide * 20;
      } else {
         drawX = (halfTilesWide + cellX) * 20;
      }

      int drawY;
      if (cellY >= 0) {
         drawY = cellY % halfTilesHigh * 20;
      } else {
         drawY = (halfTilesHigh + cellY) * 20;
      }

      bufferGraphics.setClip(drawX, drawY, 20, 20);
      bufferGraphics.setColor(0);
      // Cells outside the map are filled black. Inside, the three layers are drawn in order, so
      // later layers cover earlier ones.
      if (cellY >= 0 && cellX >= 0 && cellX < mapWidth && cellY < mapHeight) {
         if (mapCells[cellY][cellX] != -1) {
            drawTile(bufferGraphics, mapCells[cellY][cellX], drawX, drawY);
         }

         if (collisionMap[cellY][cellX] != -1) {
            drawTile(bufferGraphics, collisionMap[cellY][cellX], drawX, drawY);
         }

         if (blockMap[cellY][cellX] != -1) {
            drawTile(bufferGraphics, blockMap[cellY][cellX], drawX, drawY);
         }
      } else {
         bufferGraphics.fillRect(drawX, drawY, 20, 20);
      }
   }

   /**
    * After this, drawCell throws until bufferGraphics is set again.
    */
   public static void releaseImages() {
      bufferGraphics = null;
      backgroundImage = null;
   }

   /**
    * The player's cell is checked first, then the one at tileX-1. hasTarget keeps
    * toggleFuses(true) from running again until the player leaves.
    */
   private void updatePlayerCell() {
      if (!player.hasTarget) {
         if (blockMap[player.tileX][player.tileY] != -1) {
            toggleFuses(true);
            player.setTarget(player.tileX, player.tileY);
         } else if (player.tileX - 1 > 0 && blockMap[player.tileX - 1][player.tileY] != -1) {
            toggleFuses(true);
            player.setTarget(player.tileX - 1, player.tileY);
         }
      }

      // Leaving needs all four cells at tileX-1..tileX, tileY..tileY+1 to be empty in blockMap;
      // then the entries are stepped back.
      if (player.hasTarget
         && blockMap[player.tileX][player.tileY] == -1
         && blockMap[player.tileX - 1][player.tileY] == -1
         && blockMap[player.tileX - 1][player.tileY + 1] == -1
         && blockMap[player.tileX][player.tileY + 1] == -1) {
         toggleFuses(false);
         player.hasTarget = false;
      }
   }

   /**
    * Shifts every positive blockMap entry by one and redraws those inside the visible window.
    * Entries at or below zero are left as they are. Calls with true and false must stay paired, or
    * the entries drift.
    */
   private void toggleFuses(boolean isDetectingPlayer) {
      for(int r = 0; r < blockMap.length; r++) {
         for(int c = 0; c < blockMap[r].length; c++) {
            if (blockMap[r][c] > 0) {
               if (isDetectingPlayer) {
                  blockMap[r][c]++;
               } else {
                  blockMap[r][c]--;
               }

               // c is compared with minX and r with minY, matching drawCell(c, r).
               if (c >= minX && c < minX + halfTilesWide && r >= minY && r < minY + halfTilesHigh) {
                  drawCell(c, r);
               }
            }
         }
      }

      alarmed = isDetectingPlayer;
   }

   /**
    * Direction bits: 1 is lower x, 2 lower y, 4 higher x, 8 higher y. Ties on a diagonal go by
    * quadrant: (0,0) to (3,3) gives 8, to (3,-3) gives 4, to (-3,3) gives 8, and to (-3,-3) gives
    * 2. Equal points give a random single bit.
    */
   public static int directionBetween(int startX, int startY, int targetX, int targetY) {
      int dx = targetX - startX;
      int dy = targetY - startY;
      if (dx == 0 && dy == 0) {
         return 1 << GameCanvas.randomInt(0, 3);
      } else if (dx >= 0) {
         if (dy >= 0) {
            return dx > dy ? 4 : 8;
         } else {
            return -dy > dx ? 2 : 4;
         }
      } else if (dy >= 0) {
         return -dx > dy ? 1 : 8;
      } else {
         return -dx > -dy ? 1 : 2;
      }
   }

   // Exact diagonals yield the combined mask of both directions.
   public static int getDirectionMask(int startX, int startY, int targetX, int targetY, int defaultDir) {
      int dx = targetX - startX;
      int dy = targetY - startY;
      if (dx > 0) {
         if (dy > 0) {
            // This pair of tests means dx == dy. For example, (0,0) to (2,2) gives 12, which is
            // 4|8.
            if (dx >= dy && dx <= dy) {
               return 12;
            } else {
               return dx > dy ? 4 : 8;
            }
         } else if (dy < 0) {
            if (-dx >= dy && -dx <= dy) {
               return 6;
            } else {
               return -dy > dx ? 2 : 4;
            }
         } else {
            return 4;
         }
      } else if (dx < 0) {
         if (dy > 0) {
            if (-dx >= dy && -dx <= dy) {
               return 9;
            } else {
               return -dx > dy ? 1 : 8;
            }
         } else if (dy < 0) {
            if (-dx >= -dy && -dx <= -dy) {
               return 3;
            } else {
               return -dx > -dy ? 1 : 2;
            }
         } else {
            return 1;
         }
      } else {
         // dx == 0 with dy == 0 also returns 2.
         return dy > 0 ? 8 : 2;
      }
   }

   private static int sign(int x) {
      if (x > 0) {
         return 1;
      } else {
         return x < 0 ? -1 : 0;
      }
   }

   // Walks a line over the wall flags in itemData until a wall blocks it, adding the cells
   // at even offsets from the start as (x, y) pairs into the first free slots of hits.
   private static void traceLine(int startX, int startY, int endX, int endY, int[] hits) {
      int x = startX;
      int y = startY;
      int dy = endY - startY;
      int dx = endX - startX;
      int absDy = Math.abs(dy);
      int absDx = Math.abs(dx);
      int signDy = sign(dy);
      int signDx = sign(dx);
      // On an exact diagonal the line is moved one step lower in x when heading left, and one step
      // higher in y when heading toward higher y. Start and end shift together, so the step count
      // is unchanged.
      if (absDy == absDx) {
         if (signDx < 0) {
            x--;
            endX--;
         }

         if (signDy > 0) {
            y++;
            endY++;
         }
      }

      int lastX = x;
      int lastY = y;
      int stepsY = endY - y;
      int stepsX = endX - x;
      int lenY = Math.abs(stepsY);
      int lenX = Math.abs(stepsX);
      int stepY = sign(stepsY);
      int stepX = sign(stepsX);
      // The error terms start at half the major length, so sideways steps fall at the midpoints,
      // as in Bresenham's line.
      int errX = lenX >> 1;
      int errY = lenY >> 1;

      while(x != endX || y != endY) {
         if (lenY >= lenX) {
            if ((errY += lenX) >= lenY) {
               errY -= lenY;
               x += stepX;
            }

            y += stepY;
         } else {
            if ((errX += lenY) >= lenX) {
               errX -= lenX;
               y += stepY;
            }

            x += stepX;
         }

         boolean diagonal = y != lastY && x != lastX;
         if (x != lastX) {
            if (stepX < 0) {
               // x is the first index of itemData and is bounded by mapHeight; y is the second and
               // is bounded by mapWidth. A move to lower x is blocked by bit 1 of the cell left
               // behind or bit 4 of the cell entered. A move to higher x checks the same two bits
               // the other way round.
               if (x + 1 >= mapHeight || (itemData[x + 1][lastY] & 1) != 0 || (itemData[x][y] & 4) != 0) {
                  return;
               }
            } else if (stepX > 0 && (x - 1 < 0 || (itemData[x - 1][lastY] & 4) != 0 || (itemData[x][y] & 1) != 0)) {
               return;
            }

            if (!diagonal) {
               lastX = x;
            }
         }

         if (y != lastY) {
            if (stepY < 0) {
               // On a diagonal step lastX still holds the old column here, so this reads the walls
               // of the cell just left. lastX catches up only after both axes are checked.
               if (y + 1 >= mapWidth || (itemData[lastX][y + 1] & 2) != 0 || (itemData[x][y] & 8) != 0) {
                  return;
               }
            } else if (stepY > 0 && (y - 1 < 0 || (itemData[lastX][y - 1] & 8) != 0 || (itemData[x][y] & 2) != 0)) {
               return;
            }

            lastY = y;
            if (diagonal) {
               lastX = x;
            }
         }

         int cellY = y;
         int cellX = x;
         boolean aligned = false;
         // Only cells at even offsets from the start on both axes are recorded. An odd offset is
         // snapped to the neighbour at y-1 and/or x+1. For example, with start (4,4), reaching
         // (5,7) records (6,6).
         if ((y - startY & 1) == 0 && (x - startX & 1) == 0) {
            aligned = true;
         } else if ((y - 1 - startY & 1) == 0 && (x - startX & 1) == 0) {
            cellY--;
            aligned = true;
         } else if ((y - 1 - startY & 1) == 0 && (x + 1 - startX & 1) == 0) {
            cellY--;
            cellX++;
            aligned = true;
         } else if ((y - startY & 1) == 0 && (x + 1 - startX & 1) == 0) {
            cellX++;
            aligned = true;
         }

         if (aligned && (cellY != startY || cellX != startX)) {
            // Stops at the first free slot or at an equal pair, so each cell is stored once. When
            // hits is full the cell is dropped.
            for(int slot = 0; slot < hits.length; slot += 2) {
               if (hits[slot] == -1) {
                  hits[slot] = cellX;
                  hits[slot + 1] = cellY;
                  slot = hits.length;
               } else if (hits[slot] == cellX && hits[slot + 1] == cellY) {
                  slot = hits.length;
               }
            }
         }
      }
   }

   public static boolean canMoveDirection(int startX, int startY, int endX, int endY, int direction) {
      int dy = endY - startY;
      int dx = endX - startX;
      int absDy = Math.abs(dy);
      int absDx = Math.abs(dx);
      // On an exact diagonal one line is tested. The length checks here always hold, so only the
      // sign of dx or dy decides.
      if (absDy == absDx) {
         switch (direction) {
            case 1:
               if (dx < 0 && absDy <= absDx) {
                  return isPathClear(startX, startY, endX, endY);
               }

               return false;
            case 2:
               if (dy < 0 && absDx <= absDy) {
                  return isPathClear(startX, startY, endX, endY);
               }

               return false;
            case 4:
               if (dx > 0 && absDy <= absDx) {
                  return isPathClear(startX, startY, endX, endY);
               }

               return false;
            case 8:
               if (dy > 0 && absDx <= absDy) {
                  return isPathClear(startX, startY, endX, endY);
               }

               return false;
         }
      } else {
         // Otherwise two parallel lines one cell apart are tested, and the move is allowed if
         // either is clear.
         switch (direction) {
            case 1:
               if (dx < 0 && absDy <= absDx) {
                  if (!isPathClear(startX - 1, startY, endX, endY) && !isPathClear(startX - 1, startY + 1, endX, endY + 1)) {
                     return false;
                  }

                  return true;
               }

               return false;
            case 2:
               if (dy < 0 && absDx <= absDy) {
                  if (!isPathClear(startX, startY, endX, endY) && !isPathClear(startX - 1, startY, endX - 1, endY)) {
                     return false;
                  }

                  return true;
               }

               return false;
            case 4:
               if (dx > 0 && absDy <= absDx) {
                  if (!isPathClear(startX, startY, endX - 1, endY) && !isPathClear(startX, startY + 1, endX - 1, endY + 1)) {
                     return false;
                  }

                  return true;
               }

               return false;
            case 8:
               if (dy > 0 && absDx <= absDy) {
                  if (!isPathClear(startX, startY + 1, endX, endY) && !isPathClear(startX - 1, startY + 1, endX - 1, endY)) {
                     return false;
                  }

                  return true;
               }

               return false;
         }
      }

      // Any direction other than 1, 2, 4 or 8 gives false, including the combined masks from
      // getDirectionMask.
      return false;
   }

   // Returns whether a line from start to end crosses no wall flagged in itemData.
   public static boolean isPathClear(int startX, int startY, int endX, int endY) {
      int x = startX;
      int y = startY;
      int dy = endY - startY;
      int dx = endX - startX;
      int absDy = Math.abs(dy);
      int absDx = Math.abs(dx);
      int signDy = sign(dy);
      int signDx = sign(dx);
      if (absDy == absDx) {
         if (signDx < 0) {
            x--;
            endX--;
         }

         if (signDy > 0) {
            y++;
            endY++;
         }
      }

      int lastX = x;
      int lastY = y;
      int stepsY = endY - y;
      int stepsX = endX - x;
      int lenY = Math.abs(stepsY);
      int lenX = Math.abs(stepsX);
      int stepY = sign(stepsY);
      int stepX = sign(stepsX);
      int errX = lenX >> 1;
      int errY = lenY >> 1;

      while(x != endX || y != endY) {
         if (lenY >= lenX) {
            if ((errY += lenX) >= lenY) {
               errY -= lenY;
               x += stepX;
            }

            y += stepY;
         } else {
            if ((errX += lenY) >= lenX) {
               errX -= lenX;
               y += stepY;
            }

            x += stepX;
         }

         boolean diagonal = y != lastY && x != lastX;
         if (x != lastX) {
            if (stepX < 0) {
               if (x + 1 >= mapHeight || (itemData[x + 1][lastY] & 1) != 0 || (itemData[x][y] & 4) != 0) {
                  return false;
               }
            } else if (stepX > 0 && (x - 1 < 0 || (itemData[x - 1][lastY] & 4) != 0 || (itemData[x][y] & 1) != 0)) {
               return false;
            }

            if (!diagonal) {
               lastX = x;
            }
         }

         if (y != lastY) {
            if (stepY < 0) {
               if (y + 1 >= mapWidth || (itemData[lastX][y + 1] & 2) != 0 || (itemData[x][y] & 8) != 0) {
                  return false;
               }
            } else if (stepY > 0 && (y - 1 < 0 || (itemData[lastX][y - 1] & 8) != 0 || (itemData[x][y] & 2) != 0)) {
               return false;
            }

            lastY = y;
            if (diagonal) {
               lastX = x;
            }
         }
      }

      return true;
   }

   // Fills hits with the cells seen along offsets 3, 0 and 6, then appends the end cells
   // of offsets 1, 2, 4 and 5 that can be reached in the given direction.
   public static void collectPath(int[][] offsets, int[] hits, int startX, int startY, int direction) {
      if (offsets != null) {
         // Any out-of-range index ends the fill silently and keeps the hits written so far. This
         // covers a short hits array, fewer than seven offsets, or a line leaving itemData.
         try {
            for(int i = 0; i < hits.length; i++) {
               hits[i] = -1;
            }

            // Offsets are doubled: offset (1,-1) from (4,4) ends the line at (6,2).
            traceLine(startX, startY, startX + (offsets[3][0] << 1), startY + (offsets[3][1] << 1), hits);
            traceLine(startX, startY, startX + (offsets[0][0] << 1), startY + (offsets[0][1] << 1), hits);
            traceLine(startX, startY, startX + (offsets[6][0] << 1), startY + (offsets[6][1] << 1), hits);

            int next;
            // Pairs are written together, so the first -1 is at an even index. If hits is full
            // this runs past the end, and the catch below ends the method with what was filled.
            for(next = 0; hits[next] != -1; next++) {
            }

            if (canMoveDirection(startX, startY, startX + (offsets[1][0] << 1), startY + (offsets[1][1] << 1), direction)) {
               hits[next] = startX + (offsets[1][0] << 1);
               hits[next + 1] = startY + (offsets[1][1] << 1);
               next += 2;
            }

            if (canMoveDirection(startX, startY, startX + (offsets[2][0] << 1), startY + (offsets[2][1] << 1), direction)) {
               hits[next] = startX + (offsets[2][0] << 1);
               hits[next + 1] = startY + (offsets[2][1] << 1);
               next += 2;
            }

            if (canMoveDirection(startX, startY, startX + (offsets[4][0] << 1), startY + (offsets[4][1] << 1), direction)) {
               hits[next] = startX + (offsets[4][0] << 1);
               hits[next + 1] = startY + (offsets[4][1] << 1);
               next += 2;
            }

            if (canMoveDirection(startX, startY, startX + (offsets[5][0] << 1), startY + (offsets[5][1] << 1), direction)) {
               hits[next] = startX + (offsets[5][0] << 1);
               hits[next + 1] = startY + (offsets[5][1] << 1);
            }
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Alive enemies within r of (ax, ay) are sent toward (px, py). With notifyAll false, those that
    * already have a target are skipped.
    */
   public static void notifyMonsters(int ax, int ay, int px, int py, int r, boolean notifyAll) {
      for(int i = 0; i < enemies.length; i++) {
         if (enemies[i].alive && manhattanDistance(ax, ay, enemies[i].tileRow, enemies[i].tileCol) <= r && (notifyAll || !enemies[i].hasTarget)) {
            enemies[i].queueAttack(px, py);
         }
      }
   }

   /**
    * Only alive enemies within 8 tiles and not in aiState 0, 3 or 4 act. Setting cautionTimer
    * inside the loop already affects the enemies after this one in the same call.
    */
   public static boolean updateMonsters() {
      boolean hitHero = false;

      for(int i = 0; i < enemies.length; i++) {
         if (enemies[i].alive
            && enemies[i].aiState != 3
            && enemies[i].aiState != 4
            && enemies[i].aiState != 0
            && manhattanDistance(GameEngine.player.tileX, GameEngine.player.tileY, enemies[i].tileRow, enemies[i].tileCol) <= 8) {
            boolean targetHadTarget = enemies[i].hasTarget;
            if (enemies[i].hitHeroIfReachable()) {
               hitHero = true;
               // A kind 9 hit pauses and alerts every enemy within 12 tiles, even those that
               // already have a target.
               if (enemies[i].kind == 9) {
                  setPaused(true);
                  notifyMonsters(enemies[i].tileRow, enemies[i].tileCol, GameEngine.player.tileX, GameEngine.player.tileY, 12, true);
               } else if (alarmTimer > 0) {
                  cautionTimer = 100;
               }
            }

            // attacked is set only when an enemy gains a target during this call.
            if (!targetHadTarget && enemies[i].hasTarget) {
               GameEngine.player.attacked = true;
            }

            if (cautionTimer > 0) {
               int shieldSlot = GameEngine.player.findSlot(15);
               int shieldType = shieldSlot != -1 ? GameEngine.player.slots[shieldSlot] : -1;
               // Enemies chase or attack only if the player holds no item 15 and BattleState.state
               // is neither 3 nor 7.
               if (shieldType == -1 && BattleState.state != 3 && BattleState.state != 7 && enemies[i].isTileReachable(GameEngine.player.tileX, GameEngine.player.tileY)) {
                  if (enemies[i].hasTarget) {
                     enemies[i].queueAttack(GameEngine.player.tileX, GameEngine.player.tileY);
                  } else {
                     enemies[i].queueChase(GameEngine.player.tileX, GameEngine.player.tileY);
                  }
               }
            }
         }
      }

      // Bit 64 in the player's cell flags raises both timers to 100 and alerts everything within
      // 12 tiles, except in states 5 and 3.
      if ((cellFlags[GameEngine.player.tileX][GameEngine.player.tileY] & 64) == 64 && BattleState.state != 5 && BattleState.state != 3) {
         alarmTimer = 100;
         cautionTimer = 100;
         notifyMonsters(GameEngine.player.tileX, GameEngine.player.tileY, GameEngine.player.tileX, GameEngine.player.tileY, 12, true);
      }

      // Only one item 11 is removed per call that hits the hero.
      if (hitHero && GameEngine.player.findSlot(11) != -1) {
         GameEngine.player.clearSlot(GameEngine.player.findSlot(11));
      }

      return hitHero;
   }

   /**
    * Alive enemies that can reach (row, col) start chasing it unless the player holds item 15.
    */
   private static void alertFromNoise(int row, int col) {
      for(int i = 0; i < enemies.length; i++) {
         if (enemies[i].alive) {
            int shieldSlot = GameEngine.player.findSlot(15);
            int shieldType = shieldSlot != -1 ? GameEngine.player.slots[shieldSlot] : -1;
            if (shieldType == -1 && enemies[i].isTileReachable(row, col)) {
               System.out.println("set Caution from sound/knock");
               enemies[i].queueChase(row, col);
            }
         }
      }
   }

   /**
    * An enemy or centered effect is marked only if it is in range and canMoveDirection allows the
    * player's current facing. Effects use a fixed range of 10.
    */
   public static boolean updateSightings(int range) {
      boolean hasSighting = false;

      for(int i = 0; i < enemies.length; i++) {
         if (enemies[i].alive) {
            if (manhattanDistance(GameEngine.player.tileX, GameEngine.player.tileY, enemies[i].tileRow, enemies[i].tileCol) > range
               || !canMoveDirection(GameEngine.player.tileX, GameEngine.player.tileY, enemies[i].tileRow, enemies[i].tileCol, GameEngine.player.dir)) {
               enemies[i].wasHit = false;
            } else {
               enemies[i].wasHit = true;
               hasSighting = true;
            }
         }
      }

      for(int i = 0; i < effects.length; i++) {
         if (effects[i] != null && effects[i].centered) {
            if (manhattanDistance(GameEngine.player.tileX, GameEngine.player.tileY, effects[i].col, effects[i].row) > 10
               || !canMoveDirection(GameEngine.player.tileX, GameEngine.player.tileY, effects[i].col, effects[i].row, GameEngine.player.dir)) {
               effects[i].fired = false;
            } else {
               effects[i].fired = true;
               hasSighting = true;
            }
         }
      }

      return hasSighting;
   }

   public static int manhattanDistance(int ax, int ay, int bx, int by) {
      return Math.abs(ay - by) + Math.abs(ax - bx);
   }

}
