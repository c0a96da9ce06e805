package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Shares one object as the display canvas, the Runnable and the media listener, so run() serves
 * two roles: the game loop when called on gameThread, and a one-shot loader when called on any
 * other thread with bit 0x10000000 of gameState set.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static byte[] resourceIndex;
    private static byte[] soundData;
    private static byte[][] packCache;
    private static byte[] levelData;
    private int[][] frameTable;
    private static int[] angleTable;
    private int[] lookupTable = new int[256];
    private Image[][] frameImages = new Image[128][];
    private byte[][] dataChunks = new byte[128][];
    private static Font[] fonts = new Font[2];
    private static int[] fontHeights = new int[2];
    private static int[] scratch = new int[2];
    private static short[][] charMaps = new short[2][];
    private static long keepAliveTime;
    // header signature and mask pairs of the audio formats in mimeTypes
    private int[] palette = {
        0x2321414d, 0xffffffff, 0x4d546864, 0xffffffff,
        0xfffb0000, 0xffff0000, 0x52494646, 0xffffffff,
        0x63616666, 0xffffffff
    };
    private String[] mimeTypes = { "audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav", "audio/x-caf" };
    private int[] volumes = new int[0x0001];
    private int[] playerStates = new int[0x0001];
    private static int gameState;
    private static int flagsA;
    private static int cameraX2;
    private static int menuFlags = 1;
    private static String bottomText;
    private static Thread gameThread;
    private static long startTime;
    private static long lastTickTime;
    private static int health;
    private static int cursorX2;
    private static int angleSeed;
    private static int frameCount;
    private int[] currentTable;
    private int currentIndex;

    private static byte[] cardSlots;
    private static int keyState;
    private static int keyReleased;
    private static int levelIndex;
    private static int optionFlags;
    private static int bonusValue;
    private static int highlightIndex = -1;
    private static byte activeSlot = -1;
    private static int fontId;
    private static int frameTick;
    private static int animTick2;
    private static int goldAmount;
    private static int scrollOffset;
    private static int cursorFrame;
    private static int[] imageIds = new int[76];
    private static int[] itemTable;
    private static int[] enemyTable;
    private static byte[] tileMap;
    private static byte[] objectMap;
    private static int minTileX;
    private static int jumpHeight;
    private static int cursorX3;
    private static int maxTileY;
    private static int bossPhase;
    private static short[][] frames;
    private static short[] boundaryPoints;
    private static byte[] cellTypes;
    private static int[] crossings;
    private static int[] edgeScratch;
    private static int[] shadePalette;
    private static int[] soundIds;

    private static Image backgroundImage;
    private static int cursorIndex = -1;
    private static int cameraAngle;
    private static int cameraHeight;
    private static int cameraX;
    private static int cameraY;
    private static int fadeAlpha;
    private static int lastX;
    private static int lastY;
    private static int camAngle;
    private static byte[][] spriteFrames;
    private static int[] iconIds2;
    private static int[] colorPalette;
    private static int[] iconIds;
    private static int[][] palettes;
    private static int[] spriteColors;
    private static int[] instrumentLevels;
    private static int hasPulse;
    private static int startX;
    private static int startY;
    private static short baseValue;
    private static short[] paletteShorts = new short[0x180];
    private static int hudIconId;
    private static int hudValueId;
    private static int menuSelection = -1;
    private static int currentTrack = -1;
    private static int dragLimitX;
    private static Image[] menuImages = new Image[4];
    private static byte[] imageOffsets;
    private static byte[][] sfxData;
    private static byte difficulty;
    private static byte currentLevel;
    private static byte volumeLevel;
    private static int[] hintColors;
    private static int activeTrack = -1;
    private static int[][] levelTable;
    private static int[][] cardTable;
    private static int[][] levelRows;
    private static byte selectedSlot;
    private static short[] cardScores = new short[18];
    private static byte savedStage;
    private static byte savedSlot;
    private static boolean nightMode;
    private static int[] records = new int[0x21];
    private static byte cycleIndex;
    private static int[][] dialogChoices;
    private static byte[] dialogBytes;
    private static byte[] dialogFlags;
    private static int[] dialogOffsets;
    private static int[] dialogLengths;
    private static char[] alphabet;
    private static int[] creditOffsets;
    private static int lastTrack = -1;

    @Override
    public final void run() {
        // Only the thread stored in gameThread runs the loop; every other caller falls through to
        // the pending state work below.
        if (Thread.currentThread() == gameThread) {
            // The loop ends only when gameThread is cleared, checked after each sleep, so clearing
            // it stops the loop within one pass.
            for (;;) {
                if (!isShown()) {
                    hideNotify();
                } else if ((menuFlags & 0x1) == 0) {
                    long currentTimeMillis;
                    // Time since the previous pass; the inner loop consumes it in fixed 100 ms
                    // ticks plus one partial advance.
                    long elapsed = (currentTimeMillis = System.currentTimeMillis()) - lastTickTime;
                    int steps = 0;
                    while (elapsed > 0) {
                        // Milliseconds left until the next 100 ms tick boundary measured from
                        // startTime. With startTime 1000 and lastTickTime 1040, stepMs is 60.
                        long stepMs = startTime + 100L - lastTickTime;
                        if (elapsed >= stepMs) {
                            // Caps catch-up at 20 whole ticks, about two seconds; past that the
                            // tick clock jumps to now and the backlog is dropped, so a long stall
                            // costs no burst of ticks.
                            if ((++steps) > 20) {
                                startTime = currentTimeMillis;
                                elapsed = 0L;
                            } else {
                                // Per-tick input latch: flagsA gets the keys gathered since the
                                // last tick, cameraX2 adds the held keys, and the gatherer is
                                // cleared so each press is seen by exactly one tick.
                                flagsA = cursorX2;
                                cameraX2 = angleSeed | cursorX2;
                                cursorX2 = 0;
                                // Advance runs for the remaining part of the step before tick()
                                // applies the fixed-step logic.
                                advance(stepMs);
                                tick();
                                // Both clocks move on by the tick so the next stepMs is a full 100
                                // again.
                                startTime += 100L;
                                lastTickTime += stepMs;
                                elapsed -= stepMs;
                            }
                        } else {
                            // The leftover under one tick advances smoothly without running
                            // tick(), so motion between ticks stays fluid.
                            advance(elapsed);
                            elapsed = 0L;
                        }
                    }
                    lastTickTime = currentTimeMillis;
                    // A nonzero keepAliveTime is a vibration deadline; once passed, vibration is
                    // switched off.
                    if (keepAliveTime != 0L && keepAliveTime < currentTimeMillis) {
                        vibrate(0);
                    }
                    // State 0 has nothing to draw, so painting is skipped.
                    if (gameState != 0) {
                        repaint();
                        serviceRepaints();
                    }
                } else if (isShown()) {
                    showNotify();
                }
                // sleepMs is never read; the literal 5 is used.
                int sleepMs = 5;
                try {
                    // The short sleep yields the CPU between passes; an interrupt is ignored and
                    // the loop simply goes on.
                    Thread.sleep(5);
                } catch (Exception e) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            return;
        }
        // Loader path: the high flag marks work queued for state (gameState without that bit); it
        // is cleared at the end so each request runs once.
        if ((gameState & 0x10000000) != 0) {
            // Masks off only the request flag so the case matches the bare state number.
            switch (gameState & 0xefffffff) {
                case 1:
                    currentIndex = -1;
                    // Saved data is loaded before the resource map so later steps can read
                    // cycleIndex and other restored values.
                    loadState();
                    {
                        int count;
                        // The resource map layout is: byte 1 the pack count, an int at offset 2
                        // the index count, 10 bytes of level data at 6, then 9-byte records for
                        // each pack and index entry.
                        byte[] resource = readResource("resmap", -1);
                        count = resource[1] & 0xff;
                        int indexCount = readInt(resource, 2);
                        levelData = new byte[10];
                        System.arraycopy(resource, 6, levelData, 0, 10);
                        soundData = new byte[count * 9];
                        System.arraycopy(resource, 16, soundData, 0, count * 9);
                        // Index entries start after the pack records plus one more 9-byte record
                        // and a 7-byte header. With 3 packs, (3+1)*9+7 = 43.
                        int offset = (count + 1) * 9 + 7;
                        resourceIndex = new byte[indexCount * 9];
                        System.arraycopy(resource, offset, resourceIndex, 0, indexCount * 9);
                        int pos = offset + indexCount * 9;
                        int pairCount;
                        // An optional table of pairs, 6 bytes each: a signed 16-bit key then a
                        // 32-bit value, stored as two ints per pair. A zero count leaves
                        // angleTable unset.
                        if ((pairCount = resource[pos++] & 0xff) != 0) {
                            angleTable = new int[pairCount << 1];
                            int pairIndex = 0;
                            while (pairIndex < pairCount) {
                                angleTable[pairIndex << 1] =
                                        (short) ((resource[pos] & 0xff) << 8 | resource[pos + 1] & 0xff);
                                angleTable[(pairIndex << 1) + 1] = readInt(resource, pos + 2);
                                pairIndex++;
                                pos += 6;
                            }
                        }
                        int chunkCount;
                        // Each frame table is a 4-byte count followed by that many 4-byte ints; an
                        // empty table stays null in frameTable.
                        if ((chunkCount = resource[pos++] & 0xff) != 0) {
                            frameTable = new int[chunkCount][];
                            for (int tableIndex = 0; tableIndex < chunkCount; tableIndex++) {
                                int entryCount = readInt(resource, pos);
                                pos += 4;
                                if (entryCount != 0) {
                                    frameTable[tableIndex] = new int[entryCount];
                                    int entryIndex = 0;
                                    while (entryIndex < entryCount) {
                                        frameTable[tableIndex][entryIndex] =
                                                readInt(resource, pos);
                                        entryIndex++;
                                        pos += 4;
                                    }
                                }
                            }
                        }
                        // One cache slot per pack record, filled when loadPack is called.
                        packCache = new byte[count][];
                        animTick2 = 0;
                    }
                    {
                        // Pack 4 stays loaded until the unloadPack(4) below; everything read
                        // between must come from it.
                        loadPack(4);
                        int prevSlot = -1;
                        int slotCount = 3;
                        int cacheKey = cacheImage(4, -1, 1, true);
                        int slotScan = 0;
                        int foundSlot;
                        // Font slot lookup: first reuse a slot already bound to this cacheKey,
                        // otherwise take the first of the two slots with neither a font nor a char
                        // map.
                        while (true) {
                            if (slotScan >= 2) {
                                int slotIndex = 0;
                                while (true) {
                                    if (slotIndex >= 2) {
                                        // With both slots taken the new image is released at once
                                        // and fontId becomes -1.
                                        releaseImage(cacheKey);
                                        foundSlot = -1;
                                        break;
                                    }
                                    if (fonts[slotIndex] == null && charMaps[slotIndex] == null) {
                                        short[][] charMapsLocal = charMaps;
                                        int ssIndex = slotIndex;
                                        int readIndex = 3;
                                        short[] shortsLocal = null;
                                        byte[] shortData;
                                        // The char map is read as big-endian 16-bit values from
                                        // resource 3; if that read yields null the slot still gets
                                        // a null map.
                                        if ((shortData = getImageData(readIndex)) != null) {
                                            shortsLocal = new short[shortData.length >> 1];
                                            for (int shortIdx = 0; shortIdx < shortsLocal.length;
                                                    shortIdx++) {
                                                shortsLocal[shortIdx] =
                                                        readShort(shortData, shortIdx << 1);
                                            }
                                        }
                                        charMapsLocal[ssIndex] = shortsLocal;
                                        scratch[slotIndex] = cacheKey;
                                        foundSlot = slotIndex;
                                        break;
                                    }
                                    slotIndex++;
                                }
                                break;
                            }
                            if (charMaps[slotScan] != null && scratch[slotScan] == cacheKey) {
                                foundSlot = slotScan;
                                break;
                            }
                            slotScan++;
                        }
                        fontId = foundSlot;
                        {
                            sfxData = new byte[12][];
                            // Twelve sound effects: slots 0-5 from resources 18-23 and slots 6-11
                            // from 24-29.
                            for (int index = 0; index < 6; index++) {
                                sfxData[index] = loadResourceBytes(index + 18);
                                sfxData[index + 6] = loadResourceBytes(index + 24);
                            }
                            // -1 marks each image slot as empty; only the ids assigned below are
                            // filled.
                            for (int index = 0; index < imageIds.length; index++) {
                                imageIds[index] = -1;
                            }
                            imageIds[1] = cacheImage(6, -1, 1, false);
                            imageIds[2] = cacheImage(7, -1, 1, false);
                            imageIds[3] = cacheImage(8, -1, 1, false);
                            imageIds[4] = cacheImage(9, -1, 1, false);
                            imageIds[32] = cacheImage(10, -1, 201, false);
                            imageIds[33] = cacheImage(12, -1, 1, false);
                            imageIds[37] = cacheImage(33, -1, 1, false);
                            imageIds[38] = cacheImage(35, -1, 1, false);
                            imageIds[39] = cacheImage(31, -1, 1, true);
                            // A cycleIndex of -1 selects the default sprites with no operator
                            // settings.
                            if (cycleIndex == -1) {
                                loadSprites(0);
                            } else {
                                loadSprites(cycleIndex);
                                loadOperatorSettings();
                            }
                            // Pack 4 is swapped for pack 1 here, so the resources after this line
                            // must come from pack 1.
                            unloadPack(4);
                            loadPack(1);
                            hintColors = loadIntArray(102);
                            tileMap = getImageData(106);
                            objectMap = getImageData(103);
                            palettes = new int[4][];
                            shadePalette = loadIntArray(137);
                            palettes[0] = loadIntArray(136);
                            palettes[1] = loadIntArray(135);
                            palettes[2] = loadIntArray(134);
                            palettes[3] = loadIntArray(133);
                            spriteColors = loadIntArray(138);
                            spriteFrames = new byte[3][];
                            spriteFrames[0] = getImageData(139);
                            spriteFrames[1] = getImageData(140);
                            spriteFrames[2] = getImageData(141);
                            instrumentLevels = new int[2];
                            instrumentLevels[0] = cacheImage(64, -1, 1, true);
                            instrumentLevels[1] = cacheImage(66, -1, 1, true);

                            {
                                // The 13 level and card tables load only once; a second run of
                                // this state keeps the existing arrays.
                                if (levelTable == null) {
                                    levelTable = new int[13][];
                                    for (int index = 0; index < 13; index++) {
                                        levelTable[index] = loadIntArray(index + 107);
                                    }
                                }
                            }
                            {
                                if (cardTable == null) {
                                    cardTable = new int[13][];
                                    for (int index = 0; index < 13; index++) {
                                        cardTable[index] = loadIntArray(index + 120);
                                    }
                                }
                            }
                            // rowData is a flat list split per level. Each levelTable entry has a
                            // 2-int header and records of size levelTable[i][1]+1, so a 22-int
                            // table with field 1 equal to 4 holds 4 rows.
                            int[] rowData = loadIntArray(142);
                            levelRows = new int[13][];
                            int rowOffset = 0;
                            for (int levelIdx = 0; levelIdx < levelRows.length; levelIdx++) {
                                int rowCount = (levelTable[levelIdx].length - 2)
                                        / (levelTable[levelIdx][1] + 1);
                                levelRows[levelIdx] = new int[rowCount];
                                for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
                                    levelRows[levelIdx][rowIdx] = rowData[rowOffset + rowIdx];
                                }
                                rowOffset += rowCount;
                            }
                            {
                                iconIds2 = new int[6];
                                for (int index = 0; index < 6; index++) {
                                    iconIds2[index] = -1;
                                }
                                iconIds2[5] = cacheImage(78, -1, 1, true);
                                colorPalette = loadIntArray(80);
                                menuImages[0] = getImage(81);
                                menuImages[1] = getImage(82);
                                menuImages[2] = getImage(83);
                                menuImages[3] = getImage(84);
                                imageOffsets = getImageData(85);
                                // iconIds is kept across reloads; index 0 is never set here.
                                if (iconIds == null) {
                                    iconIds = new int[5];
                                }
                                iconIds[1] = cacheImage(90, -1, 1, true);
                                iconIds[2] = cacheImage(92, -1, 1, true);
                                iconIds[3] = cacheImage(94, -1, 1, true);
                                iconIds[4] = cacheImage(96, -1, 1, true);
                                hudIconId = cacheImage(86, -1, 1, true);
                                hudValueId = cacheImage(88, -1, 1, true);
                                itemTable = loadIntArray(198);
                                enemyTable = loadIntArray(161);
                            }
                            unloadPack(1);
                            // Level parameters are loaded between packs, with nothing loaded at
                            // that moment.
                            loadLevelParams();
                            loadPack(2);
                            // lastTrack holds the pack-2 image that case 2 and case 4 later
                            // replace.
                            lastTrack = cacheImage(0, -1, 1, true);
                            unloadPack(2);
                        }
                        // Mode 2 and tick counters are reset last, so the screen moves on only
                        // after loading ends.
                        setMode(2);
                        animTick2 = 0;
                        frameTick = 0;
                        break;
                    }
                case 2:
                    loadPack(2);
                    {
                        int previousTrack = lastTrack;
                        // Caches the new track before releasing the old, so lastTrack never points
                        // at a released entry.
                        lastTrack = cacheImage(0 + cursorFrame, -1, 1, true);
                        releaseImage(previousTrack);
                    }
                    unloadPack(2);
                    break;
                case 3:
                    loadLogo();
                    scheduleAction(19, 256);
                    break;
                case 4:
                    loadPack(4);
                    dialogBytes = getImageData(43);
                    dialogOffsets = loadIntArray(44);
                    dialogFlags = getImageData(45);
                    dialogChoices = new int[18][];
                    for (int index = 0; index < 18; index++) {
                        dialogChoices[index] = loadIntArray(index + 46);
                    }
                    loadSizeTable(9);
                    loadSizeTable(-1);
                    loadSizeTable(12);
                    unloadPack(4);
                    loadPack(3);
                    // Player creation order matters: only the second slot gets resource 199, the
                    // other eleven start empty.
                    allocatePlayer(-1);
                    allocatePlayer(199);
                    allocatePlayer(-1);
                    allocatePlayer(-1);
                    allocatePlayer(-1);
                    allocatePlayer(-1);
                    allocatePlayer(-1);
                    allocatePlayer(-1);
                    allocatePlayer(-1);
                    allocatePlayer(-1);
                    allocatePlayer(-1);
                    allocatePlayer(-1);
                    unloadPack(3);
                    {
                        loadPack(2);
                        int previousTrack = lastTrack;
                        lastTrack = cacheImage(2, -1, 1, true);
                        releaseImage(previousTrack);
                    }
                    unloadPack(2);
                    break;
                case 5:
                    // Credit data is built only for indices 20 and 21; pack 4 is unloaded either
                    // way, even if it was never loaded.
                    if (currentIndex == 21 || currentIndex == 20) {
                        loadPack(4);
                        // With the top bit of bonusValue clear all 12 credit tracks are cached;
                        // otherwise only one, picked by bit 8 (set 14 or 16, base 18 or 24) plus
                        // the low byte.
                        if ((bonusValue & 0x80000000) == 0) {
                            creditOffsets = new int[24];
                            for (int index = 0; index < 6; index++) {
                                creditOffsets[index << 1] = cacheImage(14, index + 18, 1, true);
                                creditOffsets[(index << 1) + 1] =
                                        cacheImage(16, index + 24, 1, true);
                            }
                            currentTrack = creditOffsets[0];
                        } else {
                            currentTrack = cacheImage((bonusValue >> 8 & 0x1) == 0 ? 14 : 16,
                                    ((bonusValue >> 8 & 0x1) == 0 ? 18 : 24) + (bonusValue & 0xff),
                                    1, true);
                        }
                        byte[] alphabetBytes;
                        // The alphabet is stored as big-endian UTF-16 code units, two bytes per
                        // char.
                        alphabet = new char[(alphabetBytes = getImageData(30)).length >> 1];
                        for (int index = 0; index < alphabet.length; index++) {
                            alphabet[index] =
                                    (char) (((alphabetBytes[index << 1] & 0xff) << 8)
                                            + (alphabetBytes[(index << 1) + 1] & 0xff));
                        }
                    }
                    unloadPack(4);
                    break;
                case 6:
                    // Keeps only card slots with bit 0x80 set, in order; none left makes cardSlots
                    // null, and an all-kept array is reused.
                    int cardCount = 0;
                    if (cardSlots != null) {
                        for (int cardIndex = 0; cardIndex < cardSlots.length; cardIndex++) {
                            if ((cardSlots[cardIndex] & 0x80) != 0) {
                                cardCount++;
                            }
                        }
                        if (cardCount == 0) {
                            cardSlots = null;
                        } else if (cardCount != cardSlots.length) {
                            byte[] kept = new byte[cardCount];
                            int copyIndex = 0;
                            for (int copyFrom = 0; copyFrom < cardSlots.length; copyFrom++) {
                                if ((cardSlots[copyFrom] & 0x80) != 0) {
                                    kept[copyIndex++] = cardSlots[copyFrom];
                                }
                            }
                            cardSlots = kept;
                        }
                    }
                    releaseBuffers();
                    loadPack(1);
                    // The turn is reset on the first entry, for a replay of activeTrack, or in
                    // night mode; readyFlag stops a second reset on later entries.
                    if (readyFlag == 0 || activeTrack != -1 || nightMode) {
                        if (activeTrack != -1) {
                            difficulty = 1;
                        } else {
                            // Difficulty comes from field 0 of the current level's table, except
                            // for a replay, which always uses 1.
                            difficulty = (byte) levelTable[currentLevel][0];
                        }
                        selectedSlot = 0;
                        for (int cardIndex = 0; cardIndex < 18; cardIndex++) {
                            cardScores[cardIndex] = 0;
                        }
                        resetTurn();
                        if (currentLevel == 0 && ((optionFlags & 0x10) != 0 || nightMode)) {
                            startTurn();
                        }
                        // readyFlag is set only for normal play, so replays and night runs reset
                        // again next time.
                        if (((activeTrack == -1) && !(nightMode))) {
                            readyFlag = 1;
                        }
                    }
                    soundIds = new int[4];
                    soundIds[0] = cacheImage(68, -1, 1, true);
                    soundIds[1] = cacheImage(68, 72, 1, true);
                    soundIds[3] = cacheImage(70, -1, 1, true);
                    // menuSelection is cached only when unset; later entries reuse it.
                    if (menuSelection == -1) {
                        menuSelection = cacheImage(menuSelection,
                                (bonusValue >> 8 & 0x1) == 0 ? 98 : 100,
                                ((bonusValue >> 8 & 0x1) == 0 ? 18 : 24) + (bonusValue & 0xff), 1,
                                true);
                    }
                    iconIds2[4] = cacheImage(iconIds2[4], (bonusValue >> 8 & 0x1) == 0 ? 74 : 76,
                            ((bonusValue >> 8 & 0x1) == 0 ? 18 : 24) + (bonusValue & 0xff), 1,
                            false);
                    unloadPack(1);
                    // The stage is loaded between releaseBuffers above and initBuffers, so buffers
                    // match the new stage.
                    loadStage(true);
                    initBuffers();
                    loadPack(4);
                    currentTrack = cacheImage((bonusValue >> 8 & 0x1) == 0 ? 14 : 16,
                            ((bonusValue >> 8 & 0x1) == 0 ? 18 : 24) + (bonusValue & 0xff), 1,
                            true);
                    unloadPack(4);
                    setMode(9);
                    break;
                case 9:
                    // rasterise the polygons into the 90x40 cell grid, then build the map image
                    int cols = (cursorX3 - minTileX) * bossPhase >> 8;
                    int rows = (maxTileY - jumpHeight) * bossPhase >> 8;
                    int originX = minTileX << 4;
                    int originY = jumpHeight << 4;
                    // Clears the whole 90x40 grid; 3600 = 90*40.
                    for (int cell = 0; cell < 3600; cell++) {
                        cellTypes[cell] = 0;
                    }
                    for (int polyIndex = 0; polyIndex < frames.length; polyIndex++) {
                        int x0 = (frames[polyIndex][1] - originX) * bossPhase >> 12;
                        int y0 = (frames[polyIndex][2] - originY) * bossPhase >> 12;
                        int x1 = (frames[polyIndex][3] - originX) * bossPhase >> 12;
                        int y1 = (frames[polyIndex][4] - originY) * bossPhase >> 12;
                        // Type 6 is a single marker cell at its first point, written without a
                        // bounds check.
                        if (frames[polyIndex][0] == 6) {
                            cellTypes[y0 * 90 + x0] = 6;
                        } else if (x0 < 90 && y0 < 40 && x1 >= 0 && y1 >= 0) {
                            if (x0 < 0) {
                                x0 = 0;
                            }
                            if (y0 < 0) {
                                y0 = 0;
                            }
                            if (x1 >= 90) {
                                x1 = 89;
                            }
                            if (y1 >= 40) {
                                y1 = 39;
                            }
                            int pointCount = frames[polyIndex].length - 2;
                            // Vertices are stored relative to the box at doubled resolution with
                            // -1/+1 offsets, so edges never fall exactly on a cell centre and the
                            // sign tests below do not hit zero.
                            for (int row = 3; row < pointCount; row += 2) {
                                edgeScratch[row - 1] = (
                                        ((frames[polyIndex][row + 2] - originX) * bossPhase >> 12)
                                                - x0 << 1)
                                        - 1;
                                edgeScratch[row] = (((frames[polyIndex][row + 3] - originY)
                                        * bossPhase >> 12) - y0 << 1) + 1;
                            }
                            for (int row = y0; row <= y1; row++) {
                                int bestX = 999;
                                int crossCount = 0;
                                // Each row moves every vertex Y up by 2, one doubled row, so the
                                // current row sits at Y=0 and a sign change in Y marks an edge
                                // crossing.
                                edgeScratch[3] -= 2;
                                for (int crossIdx = 5; crossIdx < pointCount; crossIdx += 2) {
                                    edgeScratch[crossIdx] -= 2;
                                    int xCross;
                                    // Keeps a crossing only if the edge spans this row, some part
                                    // of it is right of the origin, and the interpolated X is
                                    // positive; bestX is the nearest one.
                                    if (edgeScratch[crossIdx - 2] * edgeScratch[crossIdx] < 0
                                            && (edgeScratch[crossIdx - 3] > 0
                                                    || edgeScratch[crossIdx - 1] > 0)
                                            && (xCross =
                                                    edgeScratch[crossIdx - 3]
                                                            - (edgeScratch[crossIdx - 1]
                                                                    - edgeScratch[crossIdx - 3])
                                                                    * edgeScratch[crossIdx - 2]
                                                                    / (edgeScratch[crossIdx]
                                                                            - edgeScratch[crossIdx
                                                                                    - 2])) > 0) {
                                        crossings[crossCount] = xCross;
                                        crossCount++;
                                        if (xCross < bestX) {
                                            bestX = xCross;
                                        }
                                    }
                                }
                                if (crossCount != 0) {
                                    int crossTotal = crossCount;
                                    for (int startCol = x0; startCol <= x1; startCol++) {
                                        int savedBest = bestX;
                                        int col0 = startCol;
                                        // An odd crossing count means the run from here to the
                                        // nearest crossing is inside, so those cells get the
                                        // polygon type.
                                        if ((crossCount & 0x1) == 1) {
                                            for (; bestX >= 0 && startCol <= x1;
                                                    startCol++, bestX -= 2) {
                                                cellTypes[row * 90 + startCol] =
                                                        (byte) frames[polyIndex][0];
                                            }
                                        }
                                        // Skips to the cell after the crossing just used, rounding
                                        // the doubled X up.
                                        startCol += bestX + 1 >> 1;
                                        if (crossCount == 1) {
                                            startCol = x1;
                                        } else {
                                            bestX = 999;
                                            for (int crossScan = 0; crossScan < crossTotal;
                                                    crossScan++) {
                                                int gapX;
                                                // Finds the next crossing ahead; crossings already
                                                // passed reduce crossCount, flipping parity for the
                                                // next span.
                                                if ((gapX =
                                                        crossings[crossScan]
                                                                - (startCol + 1 - x0 << 1)) > 0
                                                        && gapX < bestX) {
                                                    bestX = gapX;
                                                } else if (gapX <= 0
                                                        && gapX >= savedBest
                                                                + (col0 - startCol - 1 << 1)) {
                                                    crossCount--;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The outer boundary is scanned in the same way over the whole grid; cells
                    // outside it, with even parity, are marked -2 as transparent.
                    int boundaryEnd = boundaryPoints.length - 2;
                    for (int bi = 3; bi < boundaryEnd; bi += 2) {
                        edgeScratch[bi - 1] =
                                (((boundaryPoints[bi + 2] - originX) * bossPhase >> 12) << 1) - 1;
                        edgeScratch[bi] =
                                (((boundaryPoints[bi + 3] - originY) * bossPhase >> 12) << 1) + 1;
                    }
                    for (int row2 = 0; row2 < rows; row2++) {
                        int bestX2 = 999;
                        int crossCount2 = 0;
                        edgeScratch[3] -= 2;
                        for (int scanEnd = 5; scanEnd < boundaryEnd; scanEnd += 2) {
                            edgeScratch[scanEnd] -= 2;
                            int gapX2;
                            if (edgeScratch[scanEnd - 2] * edgeScratch[scanEnd] < 0
                                    && (edgeScratch[scanEnd - 3] > 0
                                            || edgeScratch[scanEnd - 1] > 0)
                                    && (gapX2 = edgeScratch[scanEnd - 3]
                                            - (edgeScratch[scanEnd - 1] - edgeScratch[scanEnd - 3])
                                                    * edgeScratch[scanEnd - 2]
                                                    / (edgeScratch[scanEnd]
                                                            - edgeScratch[scanEnd - 2])) > 0) {
                                crossings[crossCount2] = gapX2;
                                crossCount2++;
                                if (gapX2 < bestX2) {
                                    bestX2 = gapX2;
                                }
                            }
                        }
                        int crossTotal2 = crossCount2;
                        for (int col = 0; col < cols; col++) {
                            int startCol2 = bestX2;
                            int col0 = col;
                            if ((crossCount2 & 0x1) == 0) {
                                for (; bestX2 >= 0 && col <= cols; col++, bestX2 -= 2) {
                                    cellTypes[row2 * 90 + col] = -2;
                                }
                            }
                            col += bestX2 + 1 >> 1;
                            bestX2 = 999;
                            for (int crossScan2 = 0; crossScan2 < crossTotal2; crossScan2++) {
                                int gapX3;
                                if ((gapX3 = crossings[crossScan2] - (col + 1 << 1)) > 0
                                        && gapX3 < bestX2) {
                                    bestX2 = gapX3;
                                } else if (gapX3 <= 0 && gapX3 >= startCol2
                                        + (col0 - col - 1 << 1))
                                    crossCount2--;
                            }
                        }
                    }
                    {
                        int[] paletteColors = new int[256];
                        // Palette slot 0 is transparent and slot 1 the outline colour, a darker
                        // shadePalette entry.
                        paletteColors[1] = (shadePalette[hasPulse] & 0xfefefe) >> 1;
                        int colorCount = 2;
                        backgroundImage = null;
                        byte[] pixels = new byte[(cols + 2) * (rows + 2)];
                        int rowY = 0;
                        int cellIdx = 0;
                        while (rowY < rows) {
                            int rowFlag = 0;
                            int rowColor = 5609813;
                            int colX = 0;
                            while (colX < cols) {
                                int cellColor = 0;
                                int colorOverride = -1;
                                switch (cellTypes[cellIdx]) {
                                    case 0: {
                                        colorOverride = 2254387;
                                        // Neighbour tests use offsets of the 90-wide grid: -91 is
                                        // up-left, -1 left, ±90 above and below.
                                        if (rowY > 0 && colX > 0 && cellTypes[cellIdx - 91] == 5) {
                                            colorOverride = 1592100;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        colorOverride = rowColor;
                                        break;
                                    }
                                    case 2: {
                                        colorOverride = 16777198;
                                        if (rowY != 0 && colX != 0 && cellTypes[cellIdx - 91] == 2) {
                                            break;
                                        }
                                        colorOverride = 14277067;
                                        break;
                                    }
                                    case 3: {
                                        int randomColor;
                                        if (nextRandom(8) == 6) {
                                            int rnd = nextRandom(256);
                                            randomColor = 41 + (rnd * 87 >> 8) << 16 |
                                                    137 + (rnd * 55 >> 8) << 8 |
                                                    255;
                                        } else {
                                            randomColor = 2722303;
                                        }
                                        if (rowY > 0 && colX > 0) {
                                            if (cellTypes[cellIdx - 91] != 3) {
                                                randomColor = (randomColor & 0xfcfcfc) * 3 >> 2;
                                            }
                                        }
                                        cellColor = randomColor;
                                        colorOverride = -1;
                                        break;
                                    }
                                    case 4: {
                                        if (nextRandom(4) == 3) {
                                            colorOverride = 8947848 + 1118481 * (nextRandom(256) >> 3 & 3);
                                            break;
                                        }
                                        colorOverride = 13421772;
                                        break;
                                    }
                                    case 5: {
                                        cellColor = 1127185;
                                        break;
                                    }
                                    case 6: {
                                        colorOverride = 0;
                                        break;
                                    }
                                    case 8: {
                                        colorOverride = 5622869;
                                        break;
                                    }
                                    case 9: {
                                        cellColor = 3359795;
                                        break;
                                    }
                                    case 10: {
                                        colorOverride = 5605427;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                if (colorOverride != -1) {
                                    cellColor = colorOverride;
                                }
                                if (cellTypes[cellIdx] != -2) {
                                    // Cuts colours to 4 bits per channel and widens back (0x0N*17
                                    // = 0xNN), so near colours share palette slots. 0x2A7AFF
                                    // becomes 0x2277FF.
                                    int packed = ((cellColor & 0xf0f0f0) >> 4) * 17;
                                    int colorSlot;
                                    for (colorSlot = 0; colorSlot < colorCount; colorSlot++) {
                                        if (packed == paletteColors[colorSlot]) {
                                            pixels[(rowY + 1) * (cols + 2) + colX + 1] =
                                                    (byte) colorSlot;
                                            // 512 leaves the search loop and can never equal
                                            // colorCount, so no new slot is added.
                                            colorSlot = 512;
                                        }
                                    }
                                    // The palette holds at most 256 colours; past that, new
                                    // colours leave the pixel at slot 0.
                                    if (colorSlot == colorCount && colorCount < 256) {
                                        pixels[(rowY + 1) * (cols + 2) + colX + 1] =
                                                (byte) colorCount;
                                        paletteColors[colorCount++] = packed;
                                    }
                                    // Cells next to the grid edge or to transparent cells get an
                                    // outline pixel in slot 1 in the one-pixel border.
                                    if (colX == 0 || cellTypes[cellIdx - 1] == -2) {
                                        pixels[(rowY + 1) * (cols + 2) + colX] = 1;
                                    }
                                    if (colX == cols - 1 || cellTypes[cellIdx + 1] == -2) {
                                        pixels[(rowY + 1) * (cols + 2) + colX + 2] = 1;
                                    }
                                    if (rowY == 0 || cellTypes[cellIdx - 90] == -2) {
                                        pixels[rowY * (cols + 2) + colX + 1] = 1;
                                    }
                                    if (rowY == rows - 1 || cellTypes[cellIdx + 90] == -2) {
                                        pixels[(rowY + 2) * (cols + 2) + colX + 1] = 1;
                                    }
                                }
                                colX++;
                                cellIdx++;
                            }
                            if ((rowY & 0x3) == 0) {
                                // Loading progress from 10 to 100 over the rows, updated every
                                // fourth row; a map of one row divides by zero.
                                health = 10 + rowY * 90 / (rows - 1);
                            }
                            rowY++;
                            // Moves cellIdx past the unused columns to the start of the next
                            // 90-wide grid row.
                            cellIdx += 90 - cols;
                        }
                        byte[] paletteBytes = new byte[1024];
                        for (int slot = 0; slot < colorCount; slot++) {
                            if (slot != 0) {
                                // Palette entries are 4 bytes, alpha then RGB; slot 0 keeps alpha
                                // 0 so it is transparent.
                                paletteBytes[slot << 2] = -1;
                            }
                            for (int channel = 0; channel < 3; channel++) {
                                paletteBytes[(slot << 2) + channel + 1] = (byte) (paletteColors[slot]
                                        >> 16 - (channel << 3));
                            }
                        }
                        // An 8-bit indexed image, the grid plus a one-pixel border on each side.
                        backgroundImage = buildPngImage(cols + 2, rows + 2, 8, paletteBytes, pixels,
                                false);
                        camAngle = baseValue;
                        lastX = startX;
                        lastY = startY;
                        cursorIndex = 0;
                        setMode(10);
                        break;
                    }
                case 10:
                    // renderFrame is repeated until it sets cursorIndex negative; that must happen
                    // or this state never ends.
                    while (cursorIndex >= 0) {
                        renderFrame();
                    }
                    cameraHeight = fadeAlpha;
                    cameraX = lastX;
                    cameraY = lastY;
                    cameraAngle = camAngle;
                    // Sets the middle value of each of the 128 paletteShorts triples.
                    for (int index = 0; index < 0x80; index++) {
                        paletteShorts[index * 3 + 1] = -64;
                    }
                    volumeLevel = 0;
                    setMode(12);
                    runState(30);
                    setHeaderIds(15, 15);
                    break;
                case 11:
                    selectedSlot++;
                    // dragLimitX zero restarts the stage; a positive value is a win, a negative
                    // one a loss.
                    if (dragLimitX == 0) {
                        releaseBuffers();
                        loadStage(true);
                        initBuffers();
                        break;
                    }
                    readyFlag = 0;
                    if (dragLimitX > 0) {
                        if (!nightMode) {
                            dialogLengths[currentLevel] = 0;
                        }
                        records[0xf]++;
                        // Level flags are granted only outside night mode and with no active slot.
                        if (activeSlot == -1 && !nightMode) {
                            addFlag(dialogFlags[((currentLevel << 2) + 0x2)], false, -1);
                            addFlag(dialogFlags[((currentLevel << 2) + 0x3)], false, -1);
                        }
                        // Past level 11 the level stays at 11 and activeSlot becomes 0.
                        if (currentLevel + 1 > 11) {
                            activeSlot = 0;
                            currentLevel = 11;
                        } else {
                            currentLevel++;
                        }
                        // Night mode brings back the stage and slot saved before it began, then
                        // leaves night mode.
                        if (nightMode) {
                            currentLevel = savedStage;
                            selectedSlot = savedSlot;
                            saveState();
                            nightMode = false;
                            scheduleAction(4, 256);
                            break;
                        } else {
                            saveState();
                            handleAction(10, 256);
                            break;
                        }
                    }
                    records[0x10]++;

                    if (nightMode) {
                        currentLevel = savedStage;
                        selectedSlot = savedSlot;
                        saveState();
                        nightMode = false;
                        scheduleAction(4, 256);
                        break;
                    } else {
                        saveState();
                        handleAction(10, 256);
                    }

                    break;
                case 13:
                    saveState();
                    scheduleAction(10, 256);
                    break;
                case 14:
                    cardScores[selectedSlot] = 0;
                    saveState();
                    handleAction(10, 256);
                    break;
                case 15:
                    resetState();
                    saveState();
                    scheduleAction(6, 256);
                    break;
                default:
                    break;
            }
            // Clears only the request bit; a state set through setMode inside this switch is kept.
            gameState &= 0xefffffff;
        }
    }

    private static byte readyFlag;
}
