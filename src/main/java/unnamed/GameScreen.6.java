package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static long randomSeed;
    private static byte[] soundData;
    private static int[] pairBuffer = new int[2];
    private static byte[][] dataBlocks;
    private int[] palette = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1, 1667327590, -1};
    private byte[][] soundClips = new byte[1][];
    private int[] volumes = new int[1];
    private Player[] players = new Player[1];
    private int[] playerStates = new int[1];
    private static int loadProgress;
    private static int pendingValue;
    private static int pendingCount;
    private int[] currentTable;
    private static byte[] cardValues;
    private static byte cursorIndex;
    private static int mapWidth;
    private static int mapHeight;
    private static short[][] frames;
    private static short[] dirCounts = new short[4];
    private static byte[] heightMap;
    private static byte[] shadeMap;
    private static int[] enemyTypes;
    private static int particleCount;
    private static int[] projected;
    private static byte[] cellTypes;
    private static int[] crossings;
    private static int[] edgePoints;
    private static int[] lastBottom;
    private static int[] skyColors;
    private static int[] backdropSprites;
    private static Image backBuffer;
    private static int loadState = -1;
    private static Graphics canvasGraphics;
    private static int headingAngle;
    private static int camSin;
    private static int camCos;
    private static int flashTimer;
    private static int groundHeight;
    private static int lastX;
    private static int lastY;
    private static int cameraAngle;
    private static int[] colorRow = new int[128];
    private static int[] topRow = new int[128];
    private static byte[][] spriteFrames;
    private static int[][] palettes;
    private static int[] colorDelta;
    private static int[] colorBase;
    private static int[] propColors;
    private static int skyIndex;
    private static int targetX;
    private static int targetY;
    private static int idleCounter;
    private static byte boost;
    private static byte selectedSlot;

    // Performs one step of building the landscape view; each call advances loadState.
    private void renderFrame() {
        int step;
        if ((step = loadState) == 0) {
            System.gc();
            idleCounter = 0;
            camSin = sinDegrees(cameraAngle >> 4);
            camCos = -cosDegrees(cameraAngle >> 4);
            groundHeight = sampleHeight(lastX, lastY);
            randomSeed = lastX * 7 + lastY * 12299;
            for (int i = 0; i < enemyTypes.length; i++) {
                enemyTypes[i] = -1;
            }
            particleCount = 0;
            // cellTypes is a 176 by 128 grid (176 * 128 = 22528), indexed as (row << 7) + column.
            int cell = 22528;
            while (cell-- != 0) {
                cellTypes[cell] = 0;
            }
            flashTimer = -1;
            colorDelta = new int[14];
            colorBase = new int[14];
            System.arraycopy(palettes[boost > 0 ? 0 : 1], 0, colorDelta, 0, 14);
            System.arraycopy(palettes[boost > 0 ? 2 : 3], 0, colorBase, 0, 14);
            for (int i = 0; i < colorDelta.length; i++) {
                // Per channel, (target - base) >> 4 gives a sixteenth step, so base + delta *
                // (light >> 4) spans base to target as light goes 0..255. The red and green terms
                // are shifted back into place; a negative difference borrows from the channel
                // above, which the sum accounts for.
                colorDelta[i] = ((colorDelta[i] & 0xff0000) - (colorBase[i] & 0xff0000) >> 20 << 16)
                        + ((colorDelta[i] & 0xff00) - (colorBase[i] & 0xff00) >> 12 << 8)
                        + ((colorDelta[i] & 0xff) - (colorBase[i] & 0xff) >> 4);
            }
        } else {
            step--;
            // Steps 1..frames.length each rasterize one map shape into cellTypes; later steps draw
            // the sky, then 176 terrain rows, then flush.
            if (step < frames.length) {
                // project one map shape and rasterize it into the cell grid
                int shape = step;
                projected[0] = frames[shape][0];
                int length = frames[shape].length;
                for (int p = 5; p < length; p += 2) {
                    int dx = (frames[shape][p] << 4) - lastX;
                    int dy = (frames[shape][p + 1] << 4) - lastY;
                    int side = -dx * camCos + dy * camSin >> 8;
                    int depth;
                    // Points at or behind the viewer get a small positive depth so the divisions
                    // below never divide by zero or flip sign.
                    if ((depth = (dx * camSin + dy * camCos >> 8) + 5120) <= 0) {
                        depth = 64;
                    }
                    // Screen column 79 is the view centre; side * 125 / depth is the perspective
                    // offset.
                    projected[p] = 79 + (side >> 16) + side * 125 / depth;
                    // The y value is 65536000 / depth, a pseudo-depth compared against 22528 and
                    // turned into a row with intSqrt(y * 88) >> 3.
                    projected[p + 1] = 65536000 / depth;
                }
                int minX = projected[5];
                int maxX = minX;
                int minY = projected[6];
                int maxY = minY;
                // Stopping two short keeps p + 1 in range, but it also skips the last stored point
                // in the bounding box.
                length -= 2;
                for (int p = 7; p < length; p += 2) {
                    if (projected[p] < minX) {
                        minX = projected[p];
                    } else if (projected[p] > maxX) {
                        maxX = projected[p];
                    }
                    if (projected[p + 1] < minY) {
                        minY = projected[p + 1];
                    } else if (projected[p + 1] > maxY) {
                        maxY = projected[p + 1];
                    }
                }
                // Type 6 marks a single flag point; only its cell index is kept, and it is written
                // after all shapes so later shapes cannot overwrite it.
                if (projected[0] == 6) {
                    if (minX >= 0 && minX < 128 && minY < 22528) {
                        // The cell index is row * 128 + column. For example minY = 1000 gives
                        // intSqrt(88000) >> 3 = 296 >> 3 = 37, which is row 37.
                        flashTimer = ((intSqrt(minY * 88) >> 3) << 7) + minX;
                    }
                } else if (minX < 128 && minY < 22528 && maxX >= 0 && projected[0] != 7) {
                    int spread = 0;
                    byte type;
                    // Types 5, 1, 9, 4 and 10 get edges jittered by up to 3 columns and type 2 by
                    // up to 2. Every other type is drawn with exact edges.
                    if ((type = (byte) projected[0]) != 5 && type != 1 && type != 9 && type != 4 && type != 10) {
                        if (type == 2) {
                            spread = 2;
                        }
                    } else {
                        spread = 3;
                    }
                    if (minX < 0) {
                        minX = 0;
                    }
                    if (maxY >= 22528) {
                        maxY = 22527;
                    }
                    // This copies the points, relative to the box corner, two slots lower, so
                    // edgePoints[p - 1] and edgePoints[p] hold x and y of the point at projected[p
                    // + 2].
                    for (int p = 3; p < length; p += 2) {
                        edgePoints[p - 1] = projected[p + 2] - minX;
                        edgePoints[p] = projected[p + 3] - minY;
                    }
                    int firstRow = intSqrt(minY * 88) >> 3;
                    int lastRow = intSqrt(maxY * 88) >> 3;
                    for (int row = firstRow; row <= lastRow; row++) {
                        // Each row shifts every y by the row's pseudo-depth step, so the sign
                        // changes found below are the polygon edges that cross this row.
                        int rowOffset = row == firstRow ? 0 : (row - 1 << 7) / 88;
                        int lastSlope = 0;
                        int count = 0;
                        edgePoints[3] -= rowOffset;
                        for (int p = 5; p < length; p += 2) {
                            edgePoints[p] -= rowOffset;
                            // An edge crosses when its endpoints have opposite signs or one is
                            // zero. Flat edges are excluded to avoid dividing by zero.
                            if ((edgePoints[p - 2] <= 0 && edgePoints[p] >= 0 || edgePoints[p] <= 0 && edgePoints[p - 2] >= 0)
                                    && edgePoints[p - 2] != edgePoints[p]) {
                                int edgeX = edgePoints[p - 1] - edgePoints[p - 3];
                                int startY = edgePoints[p - 2];
                                int edgeY = edgePoints[p] - edgePoints[p - 2];
                                // halve the terms so that the product stays within int range
                                for (; (edgeX > 1024 || edgeX < -1024) && edgeY != -1 && edgeY != 1; edgeX >>= 1, edgeY >>= 1) {}
                                // Halving stops at a slope of plus or minus 1 so edgeY never
                                // reaches zero in the division below.
                                for (; (startY > 1024 || startY < -1024) && edgeY != -1 && edgeY != 1; startY >>= 1, edgeY >>= 1) {}
                                // A crossing is recorded only when the edge direction flips from
                                // the last one recorded, so a vertex shared by two edges is
                                // counted once.
                                if (count == 0 || edgeY < 0 && lastSlope > 0 || lastSlope < 0 && edgeY > 0) {
                                    lastSlope = edgeY;
                                    crossings[count++] = edgePoints[p - 3] - edgeX * startY / edgeY;
                                }
                            }
                        }
                        if (count != 0) {
                            int floor = -99999;
                            // Crossings are taken in pairs from left to right without sorting. The
                            // decrements let two equal crossings still be picked one after another
                            // instead of matching the same value twice.
                            for (int c = 0; c < count; c += 2) {
                                int left = 99999;
                                for (int k = 0; k < count; k++) {
                                    if (crossings[k] >= floor && crossings[k] < left) {
                                        left = crossings[k];
                                        crossings[k]--;
                                    }
                                }
                                int right = 99999;
                                for (int k = 0; k < count; k++) {
                                    if (crossings[k] >= left && crossings[k] < right) {
                                        right = crossings[k];
                                        crossings[k]--;
                                    }
                                }
                                floor = right;
                                // A random jitter of up to spread columns roughens both ends of
                                // the span.
                                int from = left + (minX - nextRandom(spread));
                                int to;
                                if ((to = right + (minX + nextRandom(spread))) >= 0 && from < 128) {
                                    if (from < 0) {
                                        from = 0;
                                    }
                                    if (to >= 128) {
                                        to = 127;
                                    }
                                    int cell = (row << 7) + from;
                                    int run = to + 1 - from;
                                    while (run-- != 0) {
                                        cellTypes[cell] = type;
                                        cell++;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                int sub;
                if ((sub = step - frames.length) == 0) {
                    // draw the sky and the backdrop, then prepare the column buffers
                    if (flashTimer != -1) {
                        // The flag cell is set here, after all shapes are rasterized, so it stays
                        // visible on top of them.
                        cellTypes[flashTimer] = 6;
                    }
                    canvasGraphics = backBuffer.getGraphics();
                    Graphics graphics = canvasGraphics;
                    graphics.setColor(skyColors[skyIndex]);
                    graphics.fillRect(0, 0, 128, 80);
                    int scroll = ((angleOf(sinDegrees(headingAngle >> 4), -cosDegrees(headingAngle >> 4)) >> 4) + 675
                            + cardValues[selectedSlot] << 5) / 45;
                    // The three copies at k = -1, 0 and 1 cover the 128-pixel strip whatever the
                    // scroll offset is.
                    for (int k = -1; k < 2; k++) {
                        drawSprite(graphics, backdropSprites[skyIndex], 0,
                                79 - ((0 - (k << 8)) * spriteWidth(backdropSprites[skyIndex]) >> 8),
                                82 - spriteHeight(backdropSprites[skyIndex]), 20);
                    }
                    for (int k = -1; k < 2; k++) {
                        drawSprite(graphics, backdropSprites[3], 0,
                                79 - (((scroll & 0xff) - (k << 8)) * spriteWidth(backdropSprites[3]) >> 8),
                                82 - spriteHeight(backdropSprites[3]), 20);
                    }
                    for (int k = 0; k < 128; k++) {
                        lastBottom[k] = 0;
                        // 999 marks a column with no pending run yet.
                        topRow[k] = 999;
                    }
                    // Terrain rows are drawn in a coordinate space that starts at y = 80.
                    // flushColumns undoes this shift.
                    canvasGraphics.translate(0, 80);
                } else if (--sub < 176) {
                    // render one row of terrain, from near to far
                    int row = sub;
                    // Row depth grows with the square of the row, which inverts the intSqrt row
                    // mapping used when rasterizing.
                    int rowDepth = (row * row << 6) / 88;
                    // Row 0 has a depth of zero, so it gets a fixed far distance instead of a
                    // division.
                    int distance = rowDepth == 0 ? 4096000 : 4096000 / rowDepth;
                    int halfWidth = -(distance * 79 << 6) / ((distance >> 10) + 8000);
                    int worldX = (distance - 320) * camSin - halfWidth * camCos + (lastX << 8);
                    int worldY = (distance - 320) * camCos + halfWidth * camSin + (lastY << 8);
                    int horizonY = rowDepth >> 8;
                    int stepX = halfWidth * camCos / 79;
                    int stepY = -halfWidth * camSin / 79;
                    int scale = 64000 / distance;
                    int size = scale * 218 >> 8;
                    int fog = horizonY * 257 / 88;
                    // Light eases in from the fog value. fog 0 gives 0 and fog 256 gives 256, with
                    // a faster rise near the horizon.
                    int light = 256 - ((256 - fog) * (256 - fog) >> 8);
                    // The clamp leaves one cell of margin so the index + 1 and index + mapWidth
                    // neighbours stay inside the map.
                    int clampX = (mapWidth << 8) - 257;
                    int clampY = (mapHeight << 8) - 257;
                    int column = 0;
                    while (column < 128) {
                        int sampleX;
                        if ((sampleX = worldX >> 11) < 0) {
                            sampleX = 0;
                        } else if (sampleX > clampX) {
                            sampleX = clampX;
                        }
                        int sampleY;
                        if ((sampleY = worldY >> 11) < 0) {
                            sampleY = 0;
                        } else if (sampleY > clampY) {
                            sampleY = clampY;
                        }
                        int index = (sampleY >> 8) * mapWidth + (sampleX >> 8);
                        int near = (heightMap[index] << 4)
                                + ((heightMap[index + 1] - heightMap[index]) * (sampleX & 0xff) >> 4);
                        int far = (heightMap[index + mapWidth] << 4)
                                + ((heightMap[index + mapWidth + 1] - heightMap[index + mapWidth]) * (sampleX & 0xff) >> 4);
                        int height = ((((far - near) * (sampleY & 0xff) >> 4) + (near << 4) - (groundHeight << 8))
                                * scale >> 15);
                        // Heights are limited so the drawn line never rises above the top of the
                        // image.
                        if (height < horizonY - 79) {
                            height = horizonY - 79;
                        }
                        int cell = cellTypes[(row << 7) + column];
                        // Only terrain that shows below what nearer rows already drew is coloured.
                        // Row 0 always draws.
                        if (row == 0 || horizonY - height > lastBottom[column]) {
                            int shadeNear = shadeMap[index]
                                    + ((shadeMap[index + 1] - shadeMap[index]) * (sampleX & 0xff) >> 8);
                            int shade = shadeNear + ((shadeMap[index + mapWidth]
                                    + ((shadeMap[index + mapWidth + 1] - shadeMap[index + mapWidth]) * (sampleX & 0xff) >> 8)
                                    - shadeNear) * (sampleY & 0xff) >> 8) + 7;
                            if (cell == 1) {
                                // Types 1 and 8 alternate by world tile to give stripes and a
                                // checkerboard, using palette entries 12, 13 and 10.
                                cell = 12 + (worldY >> 16 & 1);
                            } else if (cell == 8 && ((worldY >> 16 & 1) == 0 && (worldX >> 16 & 1) == 0
                                    || (worldY >> 16 & 1) == 1 && (worldX >> 16 & 1) == 1)) {
                                cell = 10;
                            }
                            int color = colorBase[cell] + colorDelta[cell] * (light >> 4);
                            if (cell == 3) {
                                // Type 3 is lightened toward white by a random amount, with a
                                // fixed shade.
                                color += ((16777215 - color & ~0xf0f0f) >> 4) * (nextRandom(16) >> 2);
                                shade = 64;
                            }
                            int shaded;
                            if (cell != 8 && cell != 10) {
                                shaded = ((color & 0xf0f0f0) >> 4) * (8 + (shade >> 3));
                            } else {
                                shaded = color;
                            }
                            // Runs of the same colour up to 10 pixels long are merged and drawn
                            // with one drawLine when they end.
                            if (shaded == colorRow[column] && lastBottom[column] + 1 - topRow[column] <= 10) {
                                if (lastBottom[column] + 1 < topRow[column]) {
                                    topRow[column] = horizonY - height;
                                }
                            } else {
                                if (topRow[column] < lastBottom[column] + 1) {
                                    canvasGraphics.setColor(colorRow[column]);
                                    canvasGraphics.drawLine(column, topRow[column], column, horizonY - height);
                                }
                                colorRow[column] = shaded;
                                topRow[column] = horizonY - height;
                            }
                        }
                        if (cell == 6) {
                            // flag: pole plus a triangular cloth
                            canvasGraphics.setColor(colorRow[column]);
                            canvasGraphics.drawLine(column, topRow[column], column, horizonY - height);
                            // 999 resets the column's run after the pole cuts it short.
                            topRow[column] = 999;
                            int flagHeight = size * 64 >> 8;
                            int baseY;
                            if ((baseY = horizonY - height) > lastBottom[column]) {
                                // A flag standing behind nearer terrain has its base pulled
                                // halfway toward the drawn edge.
                                baseY = baseY + lastBottom[column] >> 1;
                            }
                            if (flagHeight < 8) {
                                flagHeight = 8;
                            }
                            int poleWidth;
                            if ((poleWidth = flagHeight / 20) == 0) {
                                poleWidth = 1;
                            }
                            for (int k = 0; k < poleWidth; k++) {
                                // 1052688 is 0x101010, so the multiplier gives a grey level that
                                // is lighter for the left strokes of the pole.
                                canvasGraphics.setColor(1052688 * (((poleWidth - 1 - k << 1) + 1 << 1) / poleWidth + 12));
                                canvasGraphics.drawLine(column - (poleWidth >> 1) + k, baseY, column - (poleWidth >> 1) + k,
                                        baseY - flagHeight);
                            }
                            if (poleWidth > 1) {
                                canvasGraphics.setColor(6710886);
                                canvasGraphics.drawLine(column - (poleWidth >> 1) - 1, baseY,
                                        column - (poleWidth >> 1) + poleWidth, baseY);
                            }
                            int clothRows = (flagHeight + 2) / 5;
                            canvasGraphics.setColor(-65536);
                            for (int k = 0; k < clothRows; k++) {
                                if (k <= clothRows >> 1) {
                                    canvasGraphics.drawLine(column, baseY - flagHeight + k, column + (k * 5 >> 1) + 1,
                                            baseY - flagHeight + k);
                                } else {
                                    canvasGraphics.drawLine(column, baseY - flagHeight + k,
                                            column + ((clothRows - 1 - k) * 5 >> 1) + 1, baseY - flagHeight + k);
                                }
                            }
                        } else if ((cell == 5 || cell == 9) && horizonY < 50) {
                            // vegetation
                            int place = 0;
                            // Near the horizon, props are placed at random with a chance that
                            // grows with size. Closer rows use a fixed grid of world cells
                            // instead, so their positions stay the same from frame to frame.
                            if (horizonY < 30 ? nextRandom((size * size << 14 >> 18) + 12) < 1
                                    : (worldY & 0xe000) == 8192 && (worldX & 0xe000) == 8192 && ((worldY + 20 >> 16 & 1) == 0
                                    && (worldX + 20 >> 16 & 1) == 0 || (worldY + 20 >> 16 & 1) == 1 && (worldX + 20 >> 16 & 1) == 1)) {
                                place = 1;
                            }
                            if (place != 0) {
                                int packed;
                                // Reseeding from the packed world position makes a prop look the
                                // same each time it is drawn.
                                randomSeed = packed = worldX >> 8 & 0xffff | (worldY >> 8 & 0xffff) << 16;
                                int packedX = packed & 0xffff;
                                int packedY = packed >> 16 & 0xffff;
                                boolean free = true;
                                for (int slot = 0; slot < particleCount; slot++) {
                                    int placedX = enemyTypes[slot] & 0xffff;
                                    int placedY = enemyTypes[slot] >> 16 & 0xffff;
                                    // A new prop is placed only when no earlier one lies within
                                    // 100 units on both axes.
                                    if (packedX >= placedX + 100 || packedX <= placedX - 100
                                            || packedY >= placedY + 100 || packedY <= placedY - 100) {
                                        continue;
                                    }
                                    free = false;
                                    break;
                                }
                                if (free) {
                                    enemyTypes[particleCount++] = packed;
                                    // The placement list wraps around and overwrites the oldest
                                    // entries once it is full.
                                    if (particleCount >= enemyTypes.length) {
                                        particleCount = 0;
                                    }
                                    int propScale = (size * 128 >> 3) * (240 + nextRandom(32)) >> 8;
                                    int kind;
                                    if (cell == 5) {
                                        // Type 5 cells use prop kind 0 or 1 (255 >> 7 is at most
                                        // 1). Type 9 cells always use kind 2.
                                        kind = nextRandom(255) >> 7;
                                    } else {
                                        kind = 2;
                                    }
                                    int trunkFrom = propColors[kind << 2] & 0xf0f0f0;
                                    int trunkTo = propColors[(kind << 2) + 1] & 0xf0f0f0;
                                    int leafFrom = propColors[(kind << 2) + 2] & 0xf0f0f0;
                                    int leafTo = propColors[(kind << 2) + 3] & 0xf0f0f0;
                                    // Each prop part takes 5 bytes: part type, x, y, width and
                                    // height. Parts with a type below 3 are filled rectangles and
                                    // the rest are blob clusters.
                                    for (int pos = 0; pos < spriteFrames[kind].length; pos += 5) {
                                        byte part = spriteFrames[kind][pos];
                                        int partX = spriteFrames[kind][pos + 1] & 0xff;
                                        int partY = spriteFrames[kind][pos + 2] & 0xff;
                                        int partW = spriteFrames[kind][pos + 3] & 0xff;
                                        int partH = spriteFrames[kind][pos + 4] & 0xff;
                                        if (part < 3) {
                                            canvasGraphics.setColor(((trunkFrom
                                                    + ((trunkTo >> 4) - (trunkFrom >> 4)) * (part * 112 + nextRandom(32) >> 4) & 0xf0f0f0)
                                                    >> 4) * (9 + (size >> 5)));
                                            // Sprite coordinates are centred at x = 128 and based
                                            // at y = 240. They are scaled by propScale / 4096.
                                            canvasGraphics.fillRect(column + ((partX - 128) * propScale >> 12),
                                                    horizonY - height - ((240 - partY) * propScale >> 12), partW * propScale >> 12,
                                                    partH * propScale >> 12);
                                        } else {
                                            int diameter = partW + partH >> 1;
                                            int blobs;
                                            if ((blobs = propScale * diameter * diameter >> 20) < 8) {
                                                // Blob counts below 8 collapse to a single blob.
                                                blobs = 1;
                                            }
                                            int blobSize = (diameter * propScale >> 12) / intSqrt(blobs) + 1 + size / 80;
                                            int radius = diameter * (blobs - 1) / (blobs << 1);
                                            int blobCount = (blobs - 1 << 1) + 1;
                                            int centerX = partX + (diameter >> 1);
                                            int centerY = partY + (diameter >> 1);
                                            for (int blob = 0; blob < blobCount; blob++) {
                                                int rnd = nextRandom(256);
                                                int dist = radius * (blobCount - 1 - blob) / blobCount;
                                                int tone;
                                                if ((tone = rnd << 1) > 256) {
                                                    tone = 512 - tone;
                                                }
                                                // Blobs farther from the centre take more extreme
                                                // tones.
                                                int blobTone = (tone - 128) * (dist + 1) / (radius + 1) + 128;
                                                int angle = (rnd * 360 >> 8) + 135;
                                                int offX = dist * cosDegrees(angle) >> 10;
                                                int offY = dist * sinDegrees(angle) >> 10;
                                                canvasGraphics.setColor(((leafFrom
                                                        + ((leafTo >> 4) - (leafFrom >> 4)) * (blobTone + offX + centerX >> 5)
                                                        & 0xf0f0f0) >> 4) * (9 + (size >> 5)));
                                                canvasGraphics.fillArc(column + ((centerX + offX - 128) * propScale >> 12) - (blobSize >> 1),
                                                        horizonY - height - ((240 - (centerY + offY)) * propScale >> 12) - (blobSize >> 1),
                                                        blobSize, blobSize, 0, 360);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        lastBottom[column] = horizonY - height;
                        column++;
                        worldX += stepX;
                        worldY += stepY;
                    }
                } else {
                    flushColumns();
                }
            }
        }
        // Negative states, such as -2 after flushing, stop the stepping.
        if (loadState >= 0) {
            loadState++;
            // The total counts one start step, one step per shape, the sky step, 176 rows and the
            // flush. It assumes frames.length + 179 >= 20, since otherwise the modulo would divide
            // by zero.
            int total = frames.length + 179;
            if (loadState % (total / 20) == 0) {
                loadProgress = loadState * 100 / total;
            }
        }
    }

    // Draws the pending color runs of every column and fills the space below with ground.
    private static void flushColumns() {
        for (int i = 0; i < 128; i++) {
            canvasGraphics.setColor(colorRow[i]);
            canvasGraphics.drawLine(i, topRow[i], i, lastBottom[i]);
            if (lastBottom[i] < 79) {
                canvasGraphics.setColor(3182608);
                canvasGraphics.drawLine(i, lastBottom[i] + 1, i, 79);
            }
        }
        canvasGraphics.translate(0, -80);
        // State -2 ends the build and stops further calls from advancing it.
        loadState = -2;
    }

    // Bilinear interpolation of the height map at the given world position.
    private static int sampleHeight(int x, int y) {
        int cx;
        if ((cx = x >> 3) < 0) {
            cx = 0;
        } else if (cx > (mapWidth << 8) - 257) {
            cx = (mapWidth << 8) - 257;
        }
        int cy;
        if ((cy = y >> 3) < 0) {
            cy = 0;
        } else if (cy > (mapHeight << 8) - 257) {
            cy = (mapHeight << 8) - 257;
        }
        int index = (cy >> 8) * mapWidth + (cx >> 8);
        int near = (heightMap[index] << 4) + ((heightMap[index + 1] - heightMap[index]) * (cx & 255) >> 4);
        int far = (heightMap[index + mapWidth] << 4)
                + ((heightMap[index + mapWidth + 1] - heightMap[index + mapWidth]) * (cx & 255) >> 4);
        // The result is the height in map units, kept at a 16x scale. For example, heights 2 and 4
        // halfway between give a value around 48 >> 4 = 3 in the same units as the map.
        return ((far - near) * (cy & 255) >> 4) + (near << 4) >> 8;
    }

    private static short findNearestTarget(int px, int py) {
        int bx = targetX, by = targetY, bd = 0;
        int cd = approxDistance(bx - px, by - py);
        for (int i = 0; i < cursorIndex; i++) {
            int d = approxDistance((dirCounts[i << 1] << 8) - targetX, (dirCounts[(i << 1) + 1] << 8) - targetY);
            // A candidate replaces the current target only if it is more than 12800 closer to the
            // target than the current position is, and farther away than the best candidate found
            // so far.
            if (d < cd - 12800 && d > bd) {
                bx = dirCounts[i << 1] << 8;
                by = dirCounts[(i << 1) + 1] << 8;
                bd = d;
            }
        }
        return (short) angleOf(bx - px, by - py);
    }
}
