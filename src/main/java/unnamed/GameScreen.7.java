package unnamed;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static long randomSeed;
    private static byte[] soundData;
    private static byte[] levelData;
    private static int[] offsetTable;
    private int[] colorTable = new int[256];
    private static short[] charWidths;
    private static int[] fontAscent = new int[2];
    private static short[][] charMaps = new short[2][];
    private int[] audioSignatures = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1, 1667327590, -1};
    private int[] playerSoundIds = new int[1];
    private Player[] players = new Player[1];
    private int[] playerLoops = new int[1];
    private int[] playerFlags = new int[1];
    public ResourceLoader host;
    private static int gameState;
    private static int cameraY;
    private static int frameCount;
    private static int keyCode;
    private int[] pixelBuffer;
    private static char[] textChars;
    private static int lastKey = -1;
    private static int cursorY3 = -1;
    private static int fontId;
    private static int stateTick;
    private static int animFrame;
    private static int goldAmount;
    private static int attackPower;
    private static byte[] cardValues;
    private static byte[] levelStats = new byte[2];
    private static byte[] bonusStats = new byte[2];
    private static int lineHeight;
    private static int savedX;
    private static int savedY;
    private static int lastTarget;
    private static int cursorX;
    private static int cursorY;
    private static int targetX;
    private static int targetY;
    private static int anchorX;
    private static int anchorY;
    private static int carHeight;
    private static int shotSpread;
    private static int aimX;
    private static int aimY;
    private static int envelopePhase;
    private static int baseValue;
    private static int attackTime;
    private static int idleCounter;
    private static int terrainType;
    private static int cellWidth;
    private static int startX;
    private static int startY;
    private static int cursorCol;
    private static int originX;
    private static int originY;
    private static int camAngle;
    private static int gain;
    private static int curvature;
    private static short nearestTarget;
    private static boolean hitWall;
    private static int fadeStep;
    private static int fadeSteps;
    private static int dragLimitX;
    private static int hScrollMax;
    private static int blinkTimer;
    private static int barThickness;
    private static int barWidth;
    private static int effectVolume;
    private static String[] hintLines;
    private static int[] cellScores;
    private static byte[] menuBytes;
    private static byte currentLevel;
    private static byte actionId;
    private static boolean demoMode;
    private static String[] hintTexts;
    private static int scrollOffset;
    private static int hintTimer;
    private static int hintX;
    private static int effectFlags;
    private static int hintWidth;
    private static byte activeSlot2;
    private static int[] hintColors;
    private static int[][] levelTable;
    private static int[][] levelRows;
    private static int hoverIndex;
    private static boolean curBeta = false;
    private static short bestTile;
    private static byte aiMove;
    private static byte movePtr;
    private static byte boost;
    private static byte fogDensity;
    private static int cloudOffset;
    private static int cloudSpeed;
    private static byte selectedSlot;
    private static short[] cardScores = new short[18];
    private static byte[] config = new byte[4];
    private static byte animTick2;
    private static int[] records = new int[33];

    private void chooseAiMove() {
        int distance = approxDistance(targetX - cloudOffset, targetY - cloudSpeed) >> 8;
        terrainType = getZoneAt(startX, startY);
        movePtr = 0;
        carHeight = sampleHeight(startX, startY) << 1;
        byte bestMove = 0;
        if (terrainType != 8) {
            int bestScore = -1000000;
            for (int candidate = 0; candidate < 17; candidate++) {
                // Moves 1, 3 and 5 are never chosen by this search.
                if (candidate != 1 && candidate != 3 && candidate != 5) {
                    aiMove = (byte) candidate;
                    int chance = computeChance(camAngle);
                    int duration;
                    int diff;
                    // The chance-scaled reach is compared against the remaining distance:
                    // overshooting costs half the excess, while falling short costs the whole
                    // shortfall.
                    if ((duration = computeDuration() * chance / 100) > distance) {
                        diff = distance - duration >> 1;
                    } else {
                        diff = duration - distance;
                    }
                    int score = diff - (100 - chance >> 1);
                    // Moves 0 to 3 are heavily penalised unless the ball is still at the anchor
                    // position.
                    if ((cloudOffset != anchorX || cloudSpeed != anchorY) && candidate <= 3) {
                        score -= 128;
                    }
                    if (candidate == 16) {
                        score -= 24;
                    }
                    if (score > bestScore) {
                        bestMove = (byte) candidate;
                        bestScore = score;
                    }
                }
            }
        } else {
            bestMove = 16;
        }
        // curBeta is set only when move 16 wins and the ball is within 6 units, or 8 units if
        // boost is positive.
        curBeta = bestMove == 16 && distance < (boost > 0 ? 6 : 8);
        aiMove = bestMove;
    }

    private void setupShotParams() {
        byte move;
        if ((move = aiMove) <= 4) {
            attackTime = 20 + (move - -1 << 1);
            shotSpread = 20 + (move + 1) * 3;
        } else if (move <= 13) {
            attackTime = 30 + (move - 4 << 1);
            shotSpread = 40 + (move + 1 - 5) * 3;
        } else if (move == 14) {
            attackTime = 50;
            shotSpread = 75;
        } else if (move == 15) {
            attackTime = 55;
            shotSpread = 85;
        } else {
            attackTime = 30;
            shotSpread = 40;
        }
        if (cloudOffset == anchorX && cloudSpeed == anchorY) {
            // At the anchor the attack time is pulled toward 60 by about 10 percent; for example,
            // 30 becomes 60 - (30 * 230 >> 8) = 60 - 26 = 34.
            attackTime = 60 - ((60 - attackTime) * 230 >> 8);
        }
        attackTime = (attackTime >> 1) * (100 + computeChance(fogDensity)) / 100;
        shotSpread = 90 - (90 - shotSpread) * (256 - config[1] * 10 + (config[0] << 1) - levelStats[1] * 6) / 256;
        if (cloudOffset == anchorX && cloudSpeed == anchorY) {
            shotSpread = 90 - ((90 - shotSpread) * 240 >> 8);
        }
        // The spread is reduced to 66 percent and then snapped to one of three fixed levels, 25,
        // 47 or 68.
        if ((shotSpread = shotSpread * 66 / 100) < 36) {
            shotSpread = 25;
        } else if (shotSpread < 57) {
            shotSpread = 47;
        } else {
            shotSpread = 68;
        }
        baseValue = 256;
        aimY = -1;
        aimX = 0;
        envelopePhase = 0;
        cursorX = 64;
        cursorY = 96;
    }

    private void runState(int state) {
        switch (state) {
            case 0:
                idleCounter = 0;
                break;
            case 1:
                setupShotParams();
                break;
            case 3:
                // Move 16 skips the aiming step and goes straight to the launch state; a launch
                // from zone 8 also increments records[27].
                if (aiMove == 16) {
                    if (terrainType == 8) {
                        records[27]++;
                    }
                    runState(4);
                    return;
                }
                aimX += nextRandom(7) - 3;
                break;
            case 4:
                {
                    // The phase is normalised to 64 units per attackTime and then squared with its
                    // sign kept; for example, a phase equal to attackTime gives 64, and 64 * 64 >>
                    // 6 is 64 again.
                    if ((envelopePhase = (envelopePhase << 6) / attackTime) < 0) {
                        envelopePhase = -(envelopePhase * envelopePhase) >> 6;
                    } else {
                        envelopePhase = envelopePhase * envelopePhase >> 6;
                    }
                    if (aimX < 256) {
                        envelopePhase >>= 1;
                    }
                    envelopePhase = envelopePhase * (70 * (256 + (config[1] << 1) + config[2] * 7 + (bonusStats[1] << 1)) >> 8) / 100;
                    long seed;
                    randomSeed = seed = randomSeed;
                    actionId = 0;
                    cellWidth = 0;
                    startX = cloudOffset;
                    startY = cloudSpeed;
                    carHeight = sampleHeight(startX, startY) << 1;
                    cursorCol = aiMove;
                    camAngle = fogDensity;
                    curvature = envelopePhase;
                    gain = aimX;
                    originX = startX;
                    originY = startY;
                    hitWall = false;
                    computeGain(true);
                    break;
                }
            case 6:
                {
                    // Keep the best totals for the front nine, the back nine and the full round
                    if (selectedSlot == 8 && (currentLevel == 2 || currentLevel == 4 || currentLevel == 5 || currentLevel == 7 || currentLevel == 9 || currentLevel == 11)) {
                        // A total of 0 in a record slot means no record yet, so the first finished
                        // round always stores its total.
                        int total = 0;
                        for (int hole = 0; hole < 9; hole++) {
                            total += cardScores[hole];
                        }
                        if (records[0] == 0 || total < records[0]) {
                            records[0] = total;
                        }
                    }
                    if (selectedSlot == 17 && (currentLevel == 3 || currentLevel == 4 || currentLevel == 6 || currentLevel == 7 || currentLevel == 11)) {
                        int total = 0;
                        for (int hole = 9; hole < 18; hole++) {
                            total += cardScores[hole];
                        }
                        if (records[1] == 0 || total < records[1]) {
                            records[1] = total;
                        }
                    }
                    if (selectedSlot == 17 && (currentLevel == 4 || currentLevel == 7 || currentLevel == 11)) {
                        int total = 0;
                        for (int hole = 0; hole < 18; hole++) {
                            total += cardScores[hole];
                        }
                        if (records[2] == 0 || total < records[2]) {
                            records[2] = total;
                        }
                    }
                    if (animTick2 != 0) {
                        records[17]++;
                    }
                    int columns = levelTable[currentLevel][1];
                    int rows = (levelTable[currentLevel].length - 2) / (columns + 1);
                    goldAmount = 0;
                    (hintLines = new String[rows + 15])[1] = getTitle();
                    hintLines[2] = getLabel(165);
                    hintLines[3] = getLabel(164);
                    hintLines[4] = getLabel(166);
                    hintLines[5] = getLabel(167);
                    hintLines[6] = getLabel(186);
                    hintLines[7] = getLabel(188);
                    hintLines[8] = getLabel(189);
                    hintLines[9] = getLabel(180);
                    hintLines[10] = getLabel(181);
                    hintLines[11] = getLabel(183);
                    hintLines[12] = getLabel(182);
                    hintLines[13] = getLabel(168);
                    hintLines[14] = getLabel(169);
                    for (int row = 0; row < rows; row++) {
                        hintLines[row + 15] = getLabel(159 + levelRows[currentLevel][row]);
                    }
                    int labelWidth = max(measureWidth(fontId, hintLines[1]), measureWidth(fontId, hintLines[7]));
                    for (int line = 15; line < rows + 15; line++) {
                        labelWidth = max(labelWidth, measureWidth(fontId, hintLines[line]));
                    }
                    cellScores = new int[154];
                    menuBytes = new byte[]{(byte) (rows + 2 | 0x80), (byte) (rows + 3 | 0x80)};
                    if (rows > 1) {
                        menuBytes = new byte[]{1, 2, (byte) (rows + 2 | 0x80), 3, 4, (byte) (rows + 3 | 0x80)};
                    }
                    int cellW = measureWidth(fontId, "00") + 4;
                    // Each total or summary column takes a total label width plus a sign width,
                    // while each hole column takes only the width of two digits.
                    int totalW = measureWidth(fontId, hintLines[3]) + 4;
                    int signW = measureWidth(fontId, "+/-") + 2;
                    int selectedX = 0;
                    blinkTimer = (rows + 2 + (rows == 3 ? 2 : 0)) * lineHeight;
                    // Fewer than nine holes get one total column, exactly nine get two (the nine
                    // total and the round total), and more get three (front nine, back nine, round
                    // total).
                    hScrollMax = (columns < 9 ? 1 : columns == 9 ? 2 : 3) * totalW + columns * cellW + signW;
                    barThickness = 102 - (12 + lineHeight * 5 + 5);
                    barWidth = 108 - (labelWidth + 12 + 2 + 5);
                    if (blinkTimer <= barThickness) {
                        barWidth = 108 - (labelWidth + 8 + 2) + 1;
                    }
                    // Slot count is the hole columns plus the total columns: 5 holes give 6 slots,
                    // 9 holes give 11, and 18 holes give 21.
                    int slotCount = columns < 9 ? columns + 1 : columns == 9 ? 11 : 21;
                    int selectedTotal = 0;
                    int matchPlay = levelTable[currentLevel][0] != 2 && levelTable[currentLevel][0] != 4 ? 0 : 1;
                    int bestBall = levelTable[currentLevel][0] != 4 && levelTable[currentLevel][0] != 5 ? 0 : 1;
                    fadeSteps = 0;
                    fadeStep = 0;
                    int offsetX = 0;
                    int column = 0;
                    for (int slot = 0; slot < slotCount; slot++) {
                        // Total columns sit after the last hole of a short course, at slots 9 and
                        // 10 for nine holes, and at slots 9, 19 and 20 for eighteen; they only
                        // advance the x offset and never consume a hole.
                        if (columns < 9 && slot == slotCount - 1 || slot == 9 || slot == 10 && columns == 9 || slot == 19 || slot == 20) {
                            offsetX += totalW + signW;
                        } else {
                            // Entries from index 2 onward are hole numbers counted from 1, which
                            // is why the par lookup subtracts one.
                            int hole = levelTable[currentLevel][column + 2];
                            byte par = cardValues[hole - 1];
                            setCell(0, column, par);
                            if (column <= selectedSlot) {
                                for (int row = 0; row < rows; row++) {
                                    // The row data holds per-hole offsets from par, so par is
                                    // added back to get the stroke count shown.
                                    setCell(row + 1, column, levelTable[currentLevel][2 + (row + 1) * columns + column] + par);
                                }
                            }
                            if (column == selectedSlot) {
                                // The row 0 total is read here, while only the holes up to and
                                // including this one have been added, so it holds par through the
                                // selected hole.
                                selectedTotal = cellScores[20];
                                selectedX = offsetX;
                            }
                            setCell(rows + 1, column, cardScores[column]);
                            // In best-ball play each side's score is the better of two player
                            // rows; otherwise the rows at 22 and 44 are the two sides directly.
                            int sideA = bestBall != 0 ? min(cellScores[column + 22], cellScores[column + 44]) : cellScores[column + 22];
                            int sideB = bestBall != 0 ? min(cellScores[column + 66], cellScores[column + 88]) : cellScores[column + 44];
                            setCell(rows + 2, column, sideA);
                            setCell(rows + 3, column, sideB);
                            offsetX += cellW;
                            column++;
                        }
                    }
                    if (hScrollMax > barWidth) {
                        // The horizontal scroll is in 8.8 fixed point and is clamped to the range
                        // from 0 to (hScrollMax - barWidth) << 8, so the selected column lands
                        // near the middle of the visible bar.
                        if ((fadeStep = selectedX - (barWidth >> 1) << 8) < 0) {
                            fadeStep = 0;
                        }
                        if (fadeStep > hScrollMax - barWidth << 8) {
                            fadeStep = hScrollMax - barWidth << 8;
                        }
                    }
                    if (blinkTimer > barThickness) {
                        if ((fadeSteps = barThickness << 8) < 0) {
                            fadeSteps = 0;
                        }
                        if (fadeSteps > blinkTimer - barThickness << 8) {
                            fadeSteps = blinkTimer - barThickness << 8;
                        }
                    }
                    int scoreB = 0;
                    int scoreA = 0;
                    boolean decided = false;
                    if (matchPlay != 0) {
                        for (int col = 0; col < columns; col++) {
                            // The side rows sit at rows + 2 and rows + 3, each 22 ints wide,
                            // matching the layout written through setCell.
                            if (cellScores[22 * (rows + 2) + col] < cellScores[22 * (rows + 3) + col]) {
                                scoreA++;
                                scoreB--;
                            } else if (cellScores[22 * (rows + 2) + col] > cellScores[22 * (rows + 3) + col]) {
                                scoreA--;
                                scoreB++;
                            }
                        }
                        // A match is decided once half the hole lead is larger than the holes
                        // still to play; for example, a lead of 3 won holes gives a difference of
                        // 6, so 6 >> 1 = 3 exceeds 2 remaining holes.
                        if (max(scoreA, scoreB) - min(scoreA, scoreB) >> 1 > columns - (selectedSlot + 1)) {
                            decided = true;
                        }
                    } else {
                        for (int col = 0; col < columns; col++) {
                            scoreA += cellScores[22 * (rows + 2) + col];
                            scoreB += cellScores[22 * (rows + 3) + col];
                        }
                    }
                    // While holes remain and the match is not decided, only a running status is
                    // shown, and dragLimitX stays 0 so the closing result text below is skipped.
                    if (selectedSlot + 1 < levelTable[currentLevel][1] && !decided) {
                        if (matchPlay != 0) {
                            if (scoreB < 0) {
                                hintLines[0] = new StringBuffer().append(-scoreB).append(" ").append(getLabel(185)).toString();
                            } else if (scoreB > 0) {
                                hintLines[0] = new StringBuffer().append(scoreB).append(" ").append(getLabel(184)).toString();
                            } else {
                                hintLines[0] = getLabel(187);
                            }
                        } else {
                            int diff;
                            // The difference is the row's total minus par through the selected
                            // hole, so a negative value reads as under par.
                            if ((diff = cellScores[22 * (rows + 1) + 20] - selectedTotal) < 0) {
                                hintLines[0] = new StringBuffer().append(-diff).append(" ").append(getLabel(176)).toString();
                            } else if (diff > 0) {
                                hintLines[0] = new StringBuffer().append(diff).append(" ").append(getLabel(175)).toString();
                            } else {
                                hintLines[0] = getLabel(174);
                            }
                        }
                        dragLimitX = 0;
                    } else {
                        switch (levelTable[currentLevel][0]) {
                            case 0:
                            case 1:
                            case 3:
                            case 5:
                                // In these stroke modes the lower total wins, so the comparison
                                // runs the opposite way from the match-play case below, where a
                                // higher scoreB means more holes won.
                                if (scoreB < scoreA) {
                                    hintLines[0] = getLabel(bestBall != 0 ? 172 : 170);
                                    dragLimitX = 1;
                                    break;
                                }
                                if (scoreB > scoreA) {
                                    hintLines[0] = getLabel(bestBall != 0 ? 173 : 171);
                                    dragLimitX = -1;
                                    break;
                                }
                                hintLines[0] = getLabel(bestBall != 0 ? 179 : 178);
                                dragLimitX = -2;
                                break;
                            case 2:
                            case 4:
                                if (scoreB > scoreA) {
                                    hintLines[0] = getLabel(bestBall != 0 ? 172 : 170);
                                    dragLimitX = 1;
                                } else if (scoreB < scoreA) {
                                    hintLines[0] = getLabel(bestBall != 0 ? 173 : 171);
                                    dragLimitX = -1;
                                } else {
                                    hintLines[0] = getLabel(bestBall != 0 ? 179 : 178);
                                    dragLimitX = -2;
                                }
                                if (decided) {
                                    if (scoreB < 0) {
                                        hintLines[0] = new StringBuffer().append(hintLines[0]).append(" ")
                                                .append(substitutePlaceholder(4, getLabel(177), String.valueOf(-scoreB))).toString();
                                    } else if (scoreB > 0) {
                                        hintLines[0] = new StringBuffer().append(hintLines[0]).append(" ")
                                                .append(substitutePlaceholder(4, getLabel(177), String.valueOf(scoreB))).toString();
                                    }
                                    // Placeholder 18 receives the count of unplayed holes, as in
                                    // the phrase "3 and 2".
                                    hintLines[0] = substitutePlaceholder(18, hintLines[0], String.valueOf(columns - (selectedSlot + 1)));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    effectVolume = 1;
                    if (dragLimitX != 0) {
                        int bestBallMode = levelTable[currentLevel][0] != 4 && levelTable[currentLevel][0] != 5 ? 0 : 1;
                        int textId = 284;
                        activeSlot2 = 1;
                        if (bestBallMode != 0) {
                            if (currentLevel == 11) {
                                textId = 286;
                            } else {
                                textId = 285;
                            }
                        }
                        if (dragLimitX == -1) {
                            textId = 287;
                            activeSlot2 = 2;
                        } else if (dragLimitX == -2) {
                            textId = 287;
                            activeSlot2 = 2;
                        }
                        hintTexts = wrapText(loadText(textId), fontId, 111);
                        hintTimer = -16;
                        // Switching to state 24 makes the result dialog run before the usual
                        // header change; the tick counters below are still reset for the new
                        // state.
                        state = 24;
                        break;
                    }
                    setHeaderIds(-1, 9);
                    break;
                }
            case 7:
                runState(5);
                state = 5;
                break;
            case 8:
                records[19]++;
                cardScores[selectedSlot]++;
                hintTimer = -16;
                activeSlot2 = 2;
                hintTexts = wrapText(loadText(283), fontId, 111);
                setHeaderIds(13, 12);
                break;
            case 10:
                hintTimer = -16;
                activeSlot2 = 3;
                hintTexts = wrapText(loadText(282), fontId, 111);
                cardScores[selectedSlot]++;
                startX = cloudOffset;
                startY = cloudSpeed;
                camAngle = fogDensity;
                bestTile = nearestTarget = findNearestTarget(startX, startY);
                lastTarget = nearestTarget;
                savedX = startX;
                savedY = startY;
                break;
            case 12:
                if (hoverIndex != -1) {
                    resetChannels();
                    cursorY3 = -1;
                    lastKey = -1;
                    moveSelection(hoverIndex, 0, true);
                    hoverIndex = -1;
                }
                break;
            case 30:
                runState(0);
                state = 0;
                break;
            default:
                break;
        }
        attackPower = state;
        stateTick = 0;
        animFrame = 0;
    }

    // Each score row holds 22 ints: 18 holes, front nine, back nine, total and the difference to par
    private static void setCell(int row, int column, int value) {
        cellScores[row * 22 + column] = value;
        cellScores[row * 22 + 20] += value;
        if (column <= selectedSlot) {
            cellScores[row * 22 + 21] += value - cardValues[levelTable[currentLevel][column + 2] - 1];
        }
        if (levelTable[currentLevel][column + 2] - 1 < 9) {
            cellScores[row * 22 + 18] += value;
            return;
        }
        cellScores[row * 22 + 19] += value;
    }

    private void postEvent(int event) {
        setMode(event | 0x10000000);
    }

    private static void resetTurn() {
        effectFlags = 0;
        hintX = -2;
        hintWidth = -2;
        activeSlot2 = 0;
        hintTexts = null;
        demoMode = false;
    }

    private void startTurn() {
        resetTurn();
        advanceScript(1);
        demoMode = true;
    }

    private void advanceScript(int step) {
        // The script holds pairs of text id and flags, so the index moves two entries per step,
        // and running past the end closes the turn with the scorecard state.
        if ((hintX += step << 1) >= hintColors.length) {
            resetTurn();
            runState(6);
            return;
        }
        effectFlags = hintColors[hintX + 1];
        int id = hintColors[hintX];
        // Text is rewrapped only when the id changes, and an id of -1 keeps the previous text.
        if (hintWidth != id) {
            hintWidth = id;
            if (id != -1) {
                hintTexts = (String[]) wrapString(expandText(hintWidth), fontId, 111);
                animFrame = 0;
                scrollOffset = 0;
                if ((effectFlags & 2) != 0) {
                    hintTimer = -16;
                }
            }
        }
    }

    private String expandText(int id) {
        String text = getLabel(id);
        String[] tokens = {"%ZERO%", "%FIRE%", "%STAR%", "%LEFT%", "%RIGHT%", "%UP%", "%DOWN%"};
        // Each pass swaps every known token for label 355 plus its index; a '%' that does not
        // begin a known token keeps the outer loop from ever ending.
        while (text.indexOf("%") != -1) {
            for (int index = 0; index < tokens.length; index++) {
                int pos;
                if ((pos = text.indexOf(tokens[index])) != -1) {
                    int length = tokens[index].length();
                    String head = new StringBuffer().append(text.substring(0, pos)).append(getLabel(index + 355)).toString();
                    if (pos != text.length() - length) {
                        head = new StringBuffer().append(head).append(text.substring(pos + length)).toString();
                    }
                    text = head;
                }
            }
        }
        return text;
    }

    private String[] wrapText(byte[] data, int font, int limit) {
        if (data == null) {
            return null;
        }
        String[] lines = null;
        short length = readShort(data, 1);
        short breakCount;
        // The header byte gives the character size in bits 0 and 1, and bit 2 marks a break count
        // stored after the length, which moves the text from offset 3 to offset 5.
        int textStart = (breakCount = (data[0] & 4) != 0 ? readShort(data, 3) : (short) 0) != 0 ? 5 : 3;
        int charSize = data[0] & 3;
        char[] chars = new char[length + 1];
        int[] charW = new int[length + 1];
        if (charSize == 1) {
            for (int index = 0; index < length; index++) {
                chars[index] = (char) (data[textStart + index] & 0xff);
            }
        } else {
            for (int index = 0; index < length; index++) {
                chars[index] = (char) readShort(data, textStart + (index << 1));
            }
        }
        // The trailing '\n' sentinel makes the wrap loop flush the last line when pos reaches
        // length.
        chars[length] = '\n';
        int totalWidth = 0;
        for (int index = 0; index < length; index++) {
            charW[index] = charWidth2(font, chars[index]);
            totalWidth += charW[index];
        }
        // Text that fits on one line and has no newline returns a single line without the two-pass
        // wrap.
        if (totalWidth <= limit) {
            boolean hasNewline = false;
            for (int index = 0; index < length; index++) {
                if (chars[index] == '\n') {
                    hasNewline = true;
                }
            }
            if (!hasNewline) {
                (lines = new String[1])[0] = replaceSoftHyphens(new String(chars, 0, length));
                return lines;
            }
        }
        // Optional list of positions where a word may be split with a hyphen
        int[] breaks = null;
        if (breakCount != 0) {
            breaks = new int[breakCount];
            // Break positions are stored as bytes when the text is shorter than 256 characters,
            // and as shorts otherwise.
            if (length < 256) {
                for (int index = 0; index < breakCount; index++) {
                    breaks[index] = data[textStart + length * charSize + index] & 0xff;
                }
            } else {
                for (int index = 0; index < breakCount; index++) {
                    breaks[index] = readShort(data, textStart + length * charSize + (index << 1));
                }
            }
        }
        int spaceWidth = charWidth2(font, ' ');
        int hyphenWidth = charWidth2(font, '-');
        // First pass counts the lines, second pass fills them
        for (int pass = 0; pass < 2; pass++) {
            int lineIdx = 0;
            int lineStart = 0;
            int wordWidth = 0;
            int wordLength = 0;
            int lineWidth = 0;
            int breakIdx = 0;
            for (int pos = 0; pos <= length; pos++) {
                char ch = chars[pos];
                boolean isBreak = breakIdx < breakCount && pos == breaks[breakIdx];
                if (ch != ' ' && ch != '\n' && !isBreak) {
                    if (ch == '\u00ac') {
                        wordWidth += spaceWidth;
                    } else {
                        wordWidth += charW[pos];
                    }
                    if (!isBreak) {
                        wordLength++;
                    }
                } else {
                    // Only a line that already holds text is emitted here; a single word wider
                    // than the limit starts its own line and is never split.
                    if (lineWidth + wordWidth + (isBreak ? hyphenWidth : 0) > limit) {
                        int wrapPos = pos - wordLength;
                        if (lineWidth != 0) {
                            if (pass == 1) {
                                lines[lineIdx] = new String(chars, lineStart, wrapPos - lineStart - (chars[wrapPos - 1] == ' ' ? 1 : 0));
                                // When the wrap falls on a break position, a hyphen is appended to
                                // the emitted line.
                                if (breakCount != 0 && breakIdx != 0 && breaks[breakIdx - 1] == wrapPos) {
                                    lines[lineIdx] = new StringBuffer().append(lines[lineIdx]).append("-").toString();
                                }
                            }
                            lineIdx++;
                        }
                        lineStart = wrapPos;
                        lineWidth = 0;
                    }
                    if (ch == ' ') {
                        lineWidth += spaceWidth;
                    }
                    lineWidth += wordWidth;
                    if (isBreak) {
                        // At a break position the character there starts the next word and keeps
                        // its width.
                        wordLength = 1;
                        wordWidth = charW[pos];
                    } else {
                        wordLength = 0;
                        wordWidth = 0;
                    }
                    if (ch == '\n') {
                        if (pass == 1) {
                            lines[lineIdx] = new String(chars, lineStart, pos - lineStart);
                        }
                        lineIdx++;
                        lineStart = pos + 1;
                        lineWidth = 0;
                    }
                }
                if (isBreak) {
                    breakIdx++;
                }
            }
            if (pass == 0) {
                // The first pass only counts lines, and the array sized here is filled by the
                // second pass using the same logic.
                lines = new String[lineIdx];
            }
        }
        for (int index = 0; index < lines.length; index++) {
            lines[index] = replaceSoftHyphens(lines[index]);
        }
        return lines;
    }
}
