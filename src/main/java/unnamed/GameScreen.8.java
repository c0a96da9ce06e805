package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// This file is one section of a larger class that runs the game screen. This section covers
// per-frame drawing of the scene, the HUD and the menus, plus scroll and bonus helpers.
// It relies on the following members declared in other sections:
//   private static int nextRandom(int i)
//   private void drawFrame(Graphics graphics, int i, int i1, int i2, int i3, int i4)
//   private void drawInfoScreen(Graphics graphics)
//   private void paintBottomBar(Graphics graphics)
//   private String getLabel(int i)
//   private int getItemLevel(int i)
//   private static int sampleHeight(int i, int i1)
//   private int computeDuration()
//   private String formatValue(int i, int i1)
//   private static int computeChance(int i)
//   private static int approxDistance(int i, int i1)
//   private static int intSqrt(int i)
//   private static int sinDegrees(int i)
//   private static int cosDegrees(int i)
//   private static int absValue(int i)
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static byte[] tileRecords;
    private static byte[] headerBytes;
    private static int[] crcTable;
    private int[] pixelCache = new int[256];
    private static int[] fontWidths = new int[2];
    private byte[][] dataChunks2 = new byte[1][];
    private static int gameState;
    private static int flagsA;
    private static int cameraY;
    private static Thread gameThread;
    private static int health;
    private static int cursorX2;
    private static int angleSeed;
    private static int frameCount;
    private static int[] columnHeights;
    private static int keyState;
    private static int cursorX3;
    private static int keyReleased;
    private static int cursorY2;
    private static int bonusValue;
    private static char[] charBuffer;
    private static byte activeSlot = -1;
    private static int fontId;
    private static int frameTick;
    private static int animTick2;
    private static int goldAmount;
    private static int attackPower;
    private static int defense;
    private static int bottomIconIndex;
    private static int[] imageIds = new int[76];
    private static byte[] cardValues;
    private static int minTileX;
    private static int jumpHeight;
    private static int fallSpeed;
    private static int maxTileY;
    private static int bossPhase;
    private static int lineHeight;
    private static int[] expTable;
    private static Image backBuffer;
    private static Image backgroundImage;
    private static int cameraAngle;
    private static int cameraHeight;
    private static int cameraX;
    private static int cameraZ;
    private static int[] gaugeValues;
    private static int[] hudTable;
    private static int cursorX;
    private static int cursorY;
    private static int[] instrumentLevels;
    private static int hasPulse;
    private static int targetX;
    private static int targetY;
    private static int carHeight;
    private static int idleCounter;
    private static int terrainType;
    private static int startX;
    private static int startY;
    private static short[] paletteShorts = new short[384];
    private static int hudIconId;
    private static int hudValueId;
    private static int menuSelection = -1;
    private static int currentTrack = -1;
    private static int[] stepDelays = {12, 12, 12, 11, 10, 10, 11, 12, 13, 14, 14, 14};
    private static byte currentLevel;
    private static boolean demoMode;
    private static String[] hintTexts;
    private static int scrollOffset;
    private static int hintTimer;
    private static int effectFlags;
    private static int activeTrack = -1;
    private static int[][] levelTable;
    private static int[][] cardTable;
    private static boolean hardMode = false;
    private static short bestTile;
    private static byte aiMove;
    private static byte aiFlag;
    private static byte[] boostState = new byte[2];
    private static byte boost;
    private static byte fogDensity;
    private static int cloudOffset;
    private static byte selectedSlot;
    private static short[] cardScores = new short[18];
    private static byte colorIndex;

    /**
     * Moves scrollOffset by whole lines in 8.8 fixed point (step * lineHeight << 8). Flag 0x40000
     * scrolls forward and takes priority; 0x80000 scrolls back only when 0x40000 is clear. With
     * neither flag set, nothing changes.
     */
    private static void addScroll(int step) {
        int unused = 0;
        int scrollDelta = step * lineHeight << 8;
        if ((flagsA & 0x40000) != 0) {
            scrollOffset += scrollDelta;
            return;
        }
        if ((flagsA & 0x80000) != 0) {
            scrollOffset -= scrollDelta;
        }
    }

    /**
     * Draws one full frame: the back buffer, the aim rays, the particle streaks, the minimap, the
     * projected marker, the meter, the HUD texts, the compass dial, hints and soft-key arrows. The
     * order matters because later layers paint over earlier ones.
     */
    private void drawScene(Graphics graphics) {
        setFont(graphics, fontId);
        int modeFlag;
        // modeFlag is 1 only when attackPower is 6, and then the info screen replaces the bottom
        // area. hideWorld is also 1 in gameStates 5 and 8, and it suppresses every world layer.
        int hideWorld = (modeFlag = attackPower == 6 ? 1 : 0) == 0 && gameState != 5 && gameState != 8 ? 0 : 1;
        // Anchor 20 is TOP|LEFT, so the pre-rendered back buffer covers the screen from the origin
        // before anything is drawn over it.
        graphics.drawImage(backBuffer, 0, 0, 20);
        if ((attackPower == 0 || attackPower == 1) && hideWorld == 0) {
            // Ray 0 spans the full length. The other rays are dots spaced sweep/8 apart, and
            // frameTick % (sweep>>3) scrolls them along so the dotted line appears to move. When
            // sweep is 8 or less, the dots all sit at the origin.
            int sweep = (computeDuration() << 1) / 5;
            for (int ray = 0; ray < 8; ray++) {
                int rayLen = sweep;
                if (ray > 0) {
                    rayLen = 0;
                    if (sweep > 8) {
                        rayLen = (sweep >> 3) * (ray - 1) + frameTick % (sweep >> 3);
                    }
                }
                int xa = rayLen * sinDegrees(bestTile - cameraAngle >> 4);
                // The constant 5120 pushes every point forward in depth, so depth stays positive
                // and the divisions below cannot divide by zero for non-negative ray lengths.
                int depth = rayLen * cosDegrees(bestTile - cameraAngle >> 4) + 5120;
                // Perspective projection with its horizontal centre at x 79. Worked example: with
                // xa 0 and depth 5120, sx is 79 and baseY is 80 + 256000/5120 = 130.
                int sx = (xa >> 16) + xa * 125 / depth + 79;
                int baseY = 80 + 256000 / depth;
                int projY = sampleHeight(cameraX + (rayLen * sinDegrees(bestTile >> 4) >> 2),
                        cameraZ - (rayLen * cosDegrees(bestTile >> 4) >> 2));
                int scale = 1024000 / depth;
                // The terrain height relative to the camera is scaled by 1024000/depth and then
                // shifted right by 7 to lift the point on screen.
                int sy = baseY - ((projY - cameraHeight) * scale >> 7);
                if (ray == 0) {
                    graphics.setColor(10066176);
                    graphics.drawLine(sx, sy, sx, sy - (scale * 30 >> 8) - 4);
                    graphics.setColor(13421568);
                    graphics.drawLine(sx + 1, sy, sx + 1, sy - (scale * 30 >> 8) - 4);
                } else {
                    graphics.setColor(-65536);
                    graphics.drawLine(sx, sy, sx, sy - 1);
                }
            }
        }
        if (boost > 0 && hideWorld == 0) {
            int dx = boostState[0] * sinDegrees((boostState[1] << 2) - (cameraAngle >> 4)) >> 10;
            int dy = -(boostState[0] * cosDegrees((boostState[1] << 2) - (cameraAngle >> 4))) >> 10;
            graphics.setColor(12186357);
            clipScreen(graphics, 0, 0, 128, 160);
            // paletteShorts holds 128 particles of 3 shorts each (x, height, depth). A particle
            // that reaches zero height or zero depth is respawned at a random position.
            for (int pi = 0; pi < 384; pi += 3) {
                if (paletteShorts[pi + 1] > 0 && paletteShorts[pi + 2] > 0) {
                    paletteShorts[pi] += dx >> 1;
                    paletteShorts[pi + 1] -= 16 + (boostState[0] >> 2);
                    paletteShorts[pi + 2] += dy >> 1;
                } else {
                    paletteShorts[pi] = (short) (nextRandom(384) - 192);
                    // A particle whose height was exactly -64 respawns at any height from 0 to
                    // 255; every other particle respawns near the top, between 240 and 255.
                    paletteShorts[pi + 1] = (short) (paletteShorts[pi + 1] == -64 ? nextRandom(256) : 240 + nextRandom(16));
                    paletteShorts[pi + 2] = (short) (nextRandom(nextRandom(512) + 1) + 1);
                }
                if (paletteShorts[pi + 1] > 0 && paletteShorts[pi + 2] > 0) {
                    int sc = 65536 / (256 + (paletteShorts[pi + 2] << 3)) + 16;
                    int px = 64 + (paletteShorts[pi] * sc << 7 >> 12);
                    int py = 80 + (sc * 120 >> 8) - (paletteShorts[pi + 1] * sc * 160 >> 14);
                    graphics.drawLine(px, py, px + (dx * sc << 7 >> 14), py + (sc * 160 >> 11));
                    // A particle that has left the screen on the side it is moving toward is
                    // forced to respawn on the next frame.
                    if (px < 0 && dx < 0 || px > 128 && dx > 0) {
                        paletteShorts[pi + 1] = 0;
                    }
                }
            }
            clipScreen(graphics, 0, 0, 128, 160);
        }
        // In demo mode, an effect flag makes its element blink: hidden while (frameTick & 7) is 4
        // to 7.
        if (hideWorld == 0 && (!demoMode
                || ((effectFlags & 0x200000) == 0 || (frameTick & 7) <= 3) && (attackPower != 1 && attackPower != 2 && attackPower != 3 || cursorX == 64 && cursorY == 96))) {
            int offX = (fallSpeed - minTileX) * bossPhase >> 8;
            int offY = (maxTileY - jumpHeight) * bossPhase >> 8;
            int camX = minTileX * bossPhase >> 8;
            int camY = jumpHeight * bossPhase >> 8;
            // Centres the minimap horizontally. The scaled map width is offX, and bossPhase acts
            // as an 8.8 zoom, so 256 means 1:1.
            int mapLeft = 10 + (128 - offX) >> 1;
            graphics.drawImage(backgroundImage, mapLeft, 2 + (40 - offY >> 1), 20);
            int tx = (targetX * bossPhase >> 16) - camX + 3 + (mapLeft - 2);
            int ty = (targetY * bossPhase >> 16) - camY + 2 + (40 - offY >> 1);
            drawFrame(graphics, gaugeValues[5], 0, tx - 3, ty - 6, 20);
            if (demoMode && (effectFlags & 0x400000) != 0 && (frameTick & 7) > 3) {
                drawFrame(graphics, imageIds[37], 0, tx, ty, 3);
            }
            int tx2 = (startX * bossPhase >> 16) - camX + 2 + (mapLeft - 2);
            int ty2 = (startY * bossPhase >> 16) - camY + 2 + (40 - offY >> 1);
            if (attackPower == 0 || attackPower == 1) {
                int halfLen = (computeDuration() * bossPhase >> 7) / 5;
                int unusedA = 0;
                int unusedB = 0;
                int lx = tx2 + (halfLen * sinDegrees(bestTile >> 4) >> 10);
                int ly = ty2 - (halfLen * cosDegrees(bestTile >> 4) >> 10);
                graphics.setColor(16711680);
                graphics.drawLine(tx2, ty2, lx, ly);
                graphics.setColor(16776960);
                graphics.drawLine(lx, ly, lx, ly);
                graphics.drawArc(lx - 3, ly - 3, 6, 6, 0, 360);
                if (demoMode && (effectFlags & 0x8000000) != 0 && (frameTick & 7) > 3) {
                    drawFrame(graphics, imageIds[37], 0, lx, ly, 3);
                }
            }
            int zone = sampleHeight(startX, startY);
            if (terrainType != -2 && (terrainType != 3 || carHeight >> 1 != zone) && (startX != targetX || startY != targetY)) {
                graphics.setColor(4473924);
                graphics.drawLine(tx2 - 1, ty2 - 1, tx2, ty2 - 1);
                graphics.drawLine(tx2 - 2, ty2, tx2 + 1, ty2);
                graphics.drawLine(tx2 - 1, ty2 + 1, tx2, ty2 + 1);
                // Raises the marker by the car's height above the sampled terrain. zone is doubled
                // to match carHeight's scale.
                ty2 -= (carHeight - (zone << 1)) * bossPhase >> 14;
                // activeSlot other than -1 selects row 12, whose colour comes from colorIndex
                // instead of the level.
                byte spriteFrame = activeSlot != -1 ? (byte) 12 : currentLevel;
                int colorA = hudTable[cardTable[spriteFrame == 12 ? colorIndex : spriteFrame][0]];
                int sy0 = ty2;
                int sx0 = tx2;
                int colorB = colorA;
                Graphics canvas = graphics;
                graphics.setColor(8947848);
                canvas.drawLine(sx0 - 1, sy0 - 1, sx0, sy0 - 1);
                canvas.drawLine(sx0 - 2, sy0, sx0 - 2, sy0 + 1);
                canvas.drawLine(sx0 + 1, sy0, sx0 + 1, sy0 + 1);
                canvas.drawLine(sx0 - 1, sy0 + 2, sx0, sy0 + 2);
                canvas.setColor(colorB);
                canvas.drawLine(sx0 - 1, sy0, sx0, sy0);
                canvas.drawLine(sx0 - 1, sy0 + 1, sx0, sy0 + 1);
            }
            if (attackPower == 0 || attackPower == 1) {
                if (cloudOffset <= targetX) {
                    drawFrame(graphics, gaugeValues[4], 0, tx2 - 1, ty2, 10);
                } else {
                    drawFrame(graphics, gaugeValues[4], 0, tx2 + 1, ty2, 6);
                }
            }
            clipScreen(graphics, 0, 0, 128, 160);
        }
        // Clips away the top 45 rows so the projected marker cannot overdraw the upper HUD.
        clipScreen(graphics, 2, 45, 128, 160);
        int unusedC = 0;
        int unusedD = 0;
        if ((startX != targetX || startY != targetY) && attackPower != 8 && (terrainType != 3 || attackPower != 11 && attackPower != 12)) {
            int dxT = startX - cameraX;
            int dyT = startY - cameraZ;
            int size;
            // size falls with distance: at distance 0 it is 15000/5120 = 2, and beyond about 2380
            // units it is 0, so nothing is drawn.
            if ((size = 15000 / (intSqrt(dxT * dxT + dyT * dyT) + 5120)) > 0) {
                int sin = sinDegrees(cameraAngle >> 4);
                int cosA = -cosDegrees(cameraAngle >> 4);
                int rx = (dxT * sin + dyT * cosA >> 8) + 5120;
                int ry = -dxT * cosA + dyT * sin >> 8;
                // A point at or behind the camera would give a non-positive divisor, so rx is
                // forced to 64 to keep the division defined.
                if (rx <= 0) {
                    rx = 64;
                }
                int sx = 79 + (ry >> 16) + ry * 125 / rx;
                int sy = 80 + 256000 / rx;
                int scale = 1024000 / rx;
                int zone = sampleHeight(startX, startY);
                int lift = (carHeight >> 1) - zone;
                // aiFlag 4 uses a different lift formula, four times the gap rather than one.
                if (aiFlag == 4) {
                    lift = (carHeight << 1) - (zone << 2);
                }
                graphics.setColor(0);
                graphics.fillRect(sx - (size >> 1), sy - ((zone - cameraHeight) * scale >> 7), size, size - 1);
                byte spriteFrame = activeSlot != -1 ? (byte) 12 : currentLevel;
                int colorIdx = cardTable[spriteFrame == 12 ? colorIndex : spriteFrame][0];
                graphics.setColor(hudTable[colorIdx]);
                graphics.fillRect(sx - (size >> 1), sy - ((zone + lift - cameraHeight) * scale >> 7) - 1, size, size);
                graphics.setColor(hudTable[colorIdx + 5]);
                // A size-2 marker gets two highlight pixels. Larger markers get one pixel in each
                // corner, and the (size+1 & 1) term corrects the right edge for even sizes.
                if (size == 2) {
                    graphics.drawRect(sx, sy - ((zone + lift - cameraHeight) * scale >> 7) - 1, 0, 0);
                    graphics.drawRect(sx - 1, sy - ((zone + lift - cameraHeight) * scale >> 7), 0, 0);
                } else if (size > 2) {
                    graphics.drawRect(sx - (size >> 1), sy - ((zone + lift - cameraHeight) * scale >> 7) - 1, 0, 0);
                    graphics.drawRect(sx + (size >> 1) - (size + 1 & 1), sy - ((zone + lift - cameraHeight) * scale >> 7) - 1, 0, 0);
                    graphics.drawRect(sx - (size >> 1), sy - ((zone + lift - cameraHeight) * scale >> 7) - 2 + size, 0, 0);
                    graphics.drawRect(sx + (size >> 1) - (size + 1 & 1), sy - ((zone + lift - cameraHeight) * scale >> 7) - 2 + size, 0, 0);
                }
            }
        }
        if (modeFlag == 0) {
            Graphics canvas = graphics;
            GameScreen screen = this;
            int lx = 79;
            int ly = 130;
            int selection = screen.menuSelection;
            int icon;
            if (attackPower != 5 && attackPower != 11 && attackPower != 12 && attackPower != 7 && attackPower != 23 && attackPower != 24 && attackPower != 10 && attackPower != 8) {
                // Within the first 11 idle frames, aiMove 16 takes its icon from the stepDelays
                // animation table. Otherwise idleCounter-1 is the icon, capped at 14 for aiMove 16
                // and at 9 for other moves.
                if (idleCounter < 11 && screen.aiMove == 16) {
                    icon = stepDelays[idleCounter];
                } else if ((icon = idleCounter - 1) == -1) {
                    selection = currentTrack;
                    icon = 0;
                } else if (icon >= 10) {
                    if (screen.aiMove == 16) {
                        icon = 14;
                    } else {
                        icon = 9;
                    }
                }
            } else if (screen.aiMove == 16) {
                selection = screen.menuSelection;
                icon = 14;
            } else {
                selection = screen.menuSelection;
                icon = 9;
            }
            if (screen.aiMove == 16) {
                lx -= 25;
                ly += 6;
            } else {
                lx -= 34;
                ly += 5;
            }
            screen.drawFrame(canvas, selection, icon, lx, ly, 36);
            if (activeTrack == -1 && cardScores[selectedSlot] == 0 || activeTrack == 0) {
                int unusedE = 0;
                int unusedF = 0;
                drawFrame(graphics, instrumentLevels[0], 0, 26, 122, 3);
                drawFrame(graphics, instrumentLevels[1], 0, 115, 122, 3);
            }
        }
        clipScreen(graphics, 0, 0, 128, 160);
        if ((!demoMode || (effectFlags & 0x800000) == 0 || (frameTick & 7) <= 3) && hideWorld == 0) {
            int ox = 0;
            int oy = 0;
            // The HUD slide offsets halve every frame, easing them toward 0. For example, 16
            // becomes 8, then 4, 2, 1 and 0.
            keyState >>= 1;
            cursorX3 >>= 1;
            String label = formatValue(approxDistance(targetX - startX, targetY - startY), terrainType);
            int valueCount = getImageProperty(hudValueId, 0, 0, 2);
            int valueSpan = getImageProperty(hudValueId, 0, 0, 4);
            int iconOffset = getImageProperty(hudIconId, 0, 0, 5);
            drawFrame(graphics, hudIconId, 0, keyState + 14, cursorX3 + 36, 20);
            // animTick2 is divided by 200, so each frame of the value sprite holds for 200 ticks.
            // The modulo wraps it within the sprite's frame count.
            drawFrame(graphics, hudValueId, animTick2 / 200 % valueCount, keyState + 14, cursorX3 + 36, 20);
            int cardIndex;
            // cardIndex is zero-based, and it is shown one-based.
            drawString(graphics, String.valueOf((cardIndex = levelTable[currentLevel][2 + selectedSlot] - 1) + 1),
                    keyState + 14 + (valueSpan >> 1),
                    cursorX3 + 36 + (getItemLevel(hudValueId) >> 1) + 1, 3, -1);
            if (attackPower != 4 && attackPower != 1 && attackPower != 2 && attackPower != 3) {
                if (startX != targetX || startY != targetY) {
                    String prefix = "";
                    if (activeTrack < 0) {
                        prefix = String.valueOf(cardScores[selectedSlot] + 1);
                    }
                    String text = new StringBuffer().append(prefix).append("(").append(cardValues[cardIndex]).append(") ").append(label)
                            .toString();
                    graphics.setColor(2114);
                    graphics.fillRect(keyState + 14 + (valueSpan >> 1) - (measureWidth(fontId, text) >> 1) - 1, cursorX3 + 36 + iconOffset + 1, measureWidth(fontId, text) + 2, lineHeight);
                    drawString(graphics, text, keyState + 14 + (valueSpan >> 1), cursorX3 + 36 + iconOffset + 1, 17, -1);
                }
            } else {
                graphics.setColor(2114);
                // The label background is sized to the width of five digits, so it keeps a fixed
                // width as the value changes.
                int zeroWidth = measureWidth(fontId, "00000");
                graphics.fillRect(keyState + 14 + (valueSpan >> 1) - ((zeroWidth >> 1) + 1), cursorX3 + 36 + iconOffset + 1, zeroWidth + 2, lineHeight);
                drawString(graphics, label, keyState + 14 + (valueSpan >> 1), cursorX3 + 36 + iconOffset + 1, 17, -1);
            }
        }
        if (hideWorld == 0 && (attackPower == 0 || attackPower == 1 || attackPower == 2 || attackPower == 3)) {
            graphics.setColor(2114);
            graphics.fillRect(0, 146, 128, 8);
            if (terrainType != 8 && boostState[0] != 0 && (!demoMode || (effectFlags & 0x1000000) == 0 || (frameTick & 7) <= 3)) {
                int ox = 0;
                int oy = 0;
                keyReleased >>= 1;
                cursorY2 >>= 1;
                String stat = substitutePlaceholder(4, getLabel(342), String.valueOf((boostState[0] * 10 >> 4) + 3));
                measureWidth(fontId, "00");
                graphics.setColor(2114);
                int statWidth = measureWidth(fontId, stat);
                graphics.fillRect(114 - (statWidth >> 1) - 1 + keyReleased, 55 + cursorY2, statWidth + 2, lineHeight);
                drawString(graphics, stat, 114 + keyReleased, 55 + cursorY2, 17, -1);
                graphics.setColor(expTable[hasPulse]);
                graphics.fillRect(108 + keyReleased, 38 + cursorY2, 12, 12);
                graphics.setColor(16777215);
                graphics.drawRect(108 + keyReleased, 38 + cursorY2, 12, 12);
                // Clips drawing to the inside of the 12x12 compass frame.
                graphics.setClip(109 + keyReleased, 39 + cursorY2, 11, 11);
                int angle;
                int sinX = sinDegrees(angle = (boostState[1] << 2) - (cameraAngle >> 4)) >> 2;
                int cosY = cosDegrees(angle) >> 2;
                // phase cycles from -128 to 127, so the five stripes glide along the wind
                // direction at a speed scaled by boostState[0].
                int phase = (animTick2 * 3 * boostState[0] << 1 & 0xff) - 128;
                graphics.setColor(-16777216);
                for (int j = -2; j < 3; j++) {
                    int sx1 = sinX * ((j << 8) + phase) >> 8;
                    int sy1 = (cosY * ((j << 8) + phase) >> 8) + 512;
                    int row = 15 - (sy1 * 18 >> 10);
                    int span = 6 + ((12 + (row + 3) * 12 / 18) * sx1 >> 10);
                    graphics.drawLine(span + 108 + keyReleased, row + 38 + cursorY2,
                            114 + ((12 + (row + 3) * 12 / 18) * (sx1 - sinX - cosY) >> 10) + keyReleased,
                            53 - (18 * (sy1 - cosY + sinX) >> 10) + cursorY2);
                    graphics.drawLine(span + 108 + keyReleased, row + 38 + cursorY2,
                            114 + ((12 + (row + 3) * 12 / 18) * (sx1 - sinX + cosY) >> 10) + keyReleased,
                            53 - (18 * (sy1 - cosY - sinX) >> 10) + cursorY2);
                }
                graphics.setClip(0, 0, 128, 160);
            }
            if (hideWorld == 0) {
                int unusedG = 0;
                byte aiIndex;
                String description;
                // aiMove 0–4 and 5–13 are numbered within their own groups, starting at 1; 14, 15
                // and 16 and above each have a fixed label.
                if ((aiIndex = aiMove) <= 4) {
                    description = substitutePlaceholder(4, getLabel(344), String.valueOf(aiMove + 1));
                } else if (aiIndex <= 13) {
                    description = substitutePlaceholder(4, getLabel(345), String.valueOf(aiMove + 1 - 5));
                } else if (aiIndex == 14) {
                    description = getLabel(346);
                } else if (aiIndex == 15) {
                    description = getLabel(347);
                } else {
                    description = getLabel(348);
                }
                String suffix = null;
                if (aiFlag == 2) {
                    suffix = "Bu";
                } else if (aiFlag == 1) {
                    suffix = "Pu";
                } else if (aiFlag == 4) {
                    suffix = "C";
                } else if (aiFlag == 3) {
                    suffix = "B";
                }
                if (suffix != null) {
                    description = new StringBuffer().append(description).append(" (").append(suffix).append(")").toString();
                }
                int duration = computeDuration();
                String durationText;
                // In this combination, the duration is shown tripled. In hard mode it is first
                // divided by 4.
                if (aiIndex == 16 && terrainType == 8) {
                    if (hardMode) {
                        duration >>= 2;
                    }
                    String label;
                    durationText = substitutePlaceholder(4, label = getLabel(338), String.valueOf(duration * 3));
                } else {
                    durationText = substitutePlaceholder(4, getLabel(337), String.valueOf(duration));
                }
                if (!demoMode || (effectFlags & 0x4000000) == 0 || (frameTick & 7) <= 3) {
                    drawString(graphics, new StringBuffer().append(description).append(" ").append(durationText).toString(), 4, 148, 6, -1);
                }
                measureWidth(fontId, durationText);
                if (!demoMode || (effectFlags & 0x2000000) == 0 || (frameTick & 7) <= 3) {
                    int chance = computeChance(fogDensity);
                    // The displayed chance is capped at 100%.
                    drawString(graphics, new StringBuffer().append(chance > 100 ? 100 : chance).append("%").toString(), 124, 149, 10,
                            -1);
                }
            }
            int dialFlag;
            if ((dialFlag = attackPower != 1 && attackPower != 2 && attackPower != 3 ? 0 : 1) != 0) {
                drawDial(graphics, cursorX, cursorY);
            }
        }
        if (hideWorld == 0 && hintTexts != null) {
            // hintTimer slides the hint list in from the right: each unit moves it 230/16 pixels.
            drawList(graphics, 4 + (230 * hintTimer >> 4), 80, 120, (lineHeight << 2) + 4, hintTexts);
        }
        if (modeFlag != 0) {
            drawInfoScreen(graphics);
        }
        // With the world visible, arrows are drawn only for soft keys flagged -2, and the bottom
        // bar is skipped. Info mode and attackPower 8 paint the bottom bar instead.
        if (modeFlag == 0 && attackPower != 8) {
            if (defense == -2) {
                drawSoftKeyArrow(graphics, true);
            }
            if (bottomIconIndex == -2) {
                drawSoftKeyArrow(graphics, false);
            }
            return;
        }
        paintBottomBar(graphics);
    }

    /**
     * Draws a 3-row triangle pointing up, at the bottom left or bottom right corner, for a soft
     * key.
     */
    private static void drawSoftKeyArrow(Graphics graphics, boolean left) {
        graphics.setColor(2114);
        boolean unusedFlag = left;
        int arrowX = left ? 4 : 123;
        for (int step = 0; step < 3; step++) {
            graphics.drawLine(arrowX - step, 158 - step, arrowX - step + (step << 1), 158 - step);
        }
    }

    /**
     * Returns a bonus that rises and falls with goldAmount, scaled by the span of low..high
     * inclusive; zero when high is not above low. For example, low 10, high 19 and goldAmount 3500
     * give 10 * 500 / 1000 = 5.
     */
    private static int calcBonus(int low, int high) {
        int bonus = 0;
        if (high > low) {
            int span = high - low + 1;
            int gold = goldAmount;
            // Below 3000 the ramp has not started, so no bonus.
            if (goldAmount < 3000) {
                gold = 0;
            } else if (goldAmount < 4000) {
                gold -= 3000;
            } else if (goldAmount < 13000) {
                gold = 1000;
            } else if (goldAmount < 14000) {
                gold = absValue(goldAmount - 14000);
            } else {
                gold = 0;
                goldAmount = 0;
            }
            // gold never exceeds 1000, so the bonus is at most the span. The product span * gold
            // can still overflow int for a very wide low..high range.
            bonus = span * gold / 1000;
        }
        // A negative result is clamped to 0 rather than returned.
        if (bonus < 0) {
            return 0;
        }
        return bonus;
    }
}
