package unnamed;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that runs one 100 ms frame per tick. Nearly all state is static, so only one
 * instance is meant to be active at a time.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static byte[] dataBlock;
    private static byte[] auxBlock;
    private int[] lookupTable = new int[256];
    private int[] scratchTable = new int[256];
    private static int[] pairValues = new int[2];
    private static short[][] shortTables = new short[2][];
    private int[] mediaSignatures = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1, 1667327590, -1};
    private int[] playerSounds = new int[1];
    private Player[] players = new Player[1];
    private int[] playerLoops = new int[1];
    private int[] playerVolumes = new int[1];
    public Host host;
    private static int gameFlags;
    private static int mouseY;
    private static int heldKeys;
    private static int eventFlags;
    private static int stateFlags = 1;
    private static String titleText;
    private static String messageText;
    private static int stateError;
    private static int viewX;
    private static int viewY;
    private static int loadStep;
    private static int[] valueTable;
    private int[] menuData;
    private int menuId;
    private int selectedItem;
    private static byte[] listItems;
    private static int auxCount;
    private static int auxIndex;
    private static int auxOffset;
    private static int auxLimit;
    private static int auxStep;
    private static int cursorRow1 = -1;
    private static int cursorRow2 = -1;
    private static int fontId;
    private static int timerBlink;
    private static int timerMove;
    private static int timerAuto;
    private static int shotPhase;
    private static byte[] pars;
    private static byte[] terrainTable;
    private static byte[] shotModifiers = new byte[2];
    private static byte modeByte;
    private static int scrollStep;
    private static int viewState = -1;
    private static int aimCenter;
    private static int cameraX;
    private static int cameraY;
    private static int cameraHeading;
    private static int markerX;
    private static int markerY;
    private static int pendingResult = -1;
    private static int pinX;
    private static int pinY;
    private static int teeX;
    private static int teeY;
    private static int ballHeight;
    private static int swingRange;
    private static int meterPos;
    private static int meterPower;
    private static int meterAccuracy;
    private static int meterBase;
    private static int hookFactor;
    private static int animFrame;
    private static int velX;
    private static int velY;
    private static int velZ;
    private static int lastTerrain;
    private static int terrain;
    private static int gravity = 256;
    private static int bounceCount = 0;
    private static int bounceX;
    private static int bounceY;
    private static int ballX;
    private static int ballY;
    private static int shotClub;
    private static int landX;
    private static int landY;
    private static int lie;
    private static int spinAmount;
    private static short baseHeading;
    private static boolean hasLanded;
    private static boolean useLandingSpot;
    private static int scrollX;
    private static int scrollY;
    private static int statPage;
    private static int contentWidth;
    private static int contentHeight;
    private static int viewHeight;
    private static int viewWidth;
    private static int blinkTimer;
    private static String[] scoreLines;
    private static byte courseIndex;
    private static boolean tutorialMode;
    private static String[] bannerLines;
    private static int fadeStep;
    private static int tutorialFlags;
    private static int tipIndex;
    private static byte tipVariant;
    private static int replayMode = -1;
    private static int[][] courses;
    private static int cameraTarget;
    private static byte listIndex;
    private static short aimHeading;
    private static byte club;
    private static byte shotType;
    private static byte[] aimValues = new byte[2];
    private static byte gripLevel;
    private static byte savedLie;
    private static int lastX;
    private static int lastY;
    private static byte holeIndex;
    private static short[] strokes = new short[18];
    private static byte eagleChance;
    private static int[] stats = new int[33];
    private static String[] dialogLines;
    private static int fadeCounter;
    private static String[] popupLines;
    private static byte lastDirection;
    private static String[][] pagedText;
    private static int actionResult = -1;
    private static byte pauseShown;
    private static byte firstOption;
    private static byte secondOption;

    /**
     * Advances one frame. While gameFlags has 0x10000000 set, it only cycles stateError through
     * 0..19 and leaves every timer untouched. While stateFlags 0x10 is set, the frame belongs to a
     * modal prompt and nothing else runs.
     */
    private synchronized void tick() {
        if ((gameFlags & 0x10000000) != 0) {
            stateError = (stateError + 1) % 20;
            return;
        }
        if ((stateFlags & 0x10) != 0) {
            if (dialogLines == null) {
                // The prompt text is wrapped once, to a width of 128, and kept in dialogLines
                // until a key press clears it.
                dialogLines = wrapText(substitutePlaceholders(35), fontId, 128);
            }
            // Any pressed key closes the prompt. cursorRow2 stays -1 when there is no sound to
            // select.
            if (mouseY != 0) {
                dialogLines = null;
                if (cursorRow2 != -1) {
                    selectSound(cursorRow2);
                }
                stateFlags &= ~0x10;
            }
            return;
        }
        // timerAuto and timerMove count in milliseconds, assuming 100 ms per frame. timerBlink
        // counts frames. For example, timerMove reaches 2000 after 20 ticks.
        timerAuto += 100;
        timerMove += 100;
        timerBlink++;
        // gameFlags is switched on as a whole value. Any extra bit set alongside the mode number
        // sends the frame to the default branch, which does nothing.
        switch (gameFlags) {
            case 0:
                // Mode 0 moves straight on to the mode 268435457, which is 0x10000001, so that
                // mode carries the 0x10000000 bit that freezes tick.
                setMode(268435457);
                return;
            case 3:
                return;
            case 4:
                // Mode 4 holds its screen for 2000 ms of ticks, 20 frames, and then schedules
                // action 6.
                if (timerMove >= 2000) {
                    releaseImage(actionResult);
                    scheduleAction(6, 256);
                    return;
                }
                break;
            case 5:
                {
                    // Menu 12 runs a fade in the low byte of fadeCounter. It adds 2 each frame,
                    // and once the value passes 64 it resets that byte to 1 and keeps the high
                    // bits. Input is ignored until the fade finishes.
                    if (menuId == 12 && (fadeCounter & 0xff) > 1) {
                        if (((fadeCounter += 2) & 0xff) > 64) {
                            fadeCounter = fadeCounter & ~0xff | 1;
                            popupLines = null;
                        }
                        break;
                    }
                    // mouseY holds the keys newly pressed this frame. 0x100000 confirms, and if
                    // nothing is selectable the default action 131072 runs. 0x1000000 and
                    // 0x2000000 run the item found searching forward or backward.
                    if ((mouseY & 0x100000) != 0) {
                        int item;
                        if ((item = findMenuItem(true)) != -1) {
                            // menuData is laid out in records. The offset +3 is the action word of
                            // the found item, so findMenuItem must return a record start.
                            runAction(menuData[item + 3]);
                        } else {
                            runAction(131072);
                        }
                    } else if ((mouseY & 0x1000000) != 0) {
                        int item;
                        if ((item = findMenuItem(true)) != -1) {
                            runAction(menuData[item + 3]);
                        }
                    } else if ((mouseY & 0x2000000) != 0) {
                        int item;
                        if ((item = findMenuItem(false)) != -1) {
                            runAction(menuData[item + 3]);
                        }
                    } else if ((mouseY & 0x40000) != 0) {
                        if (menuId == 20) {
                            moveGrid(0, 1);
                        } else if (menuId != 10 && menuId != 11 && menuId != 14) {
                            moveFocus(-1, 256, true);
                        } else if (--listIndex < 0) {
                            listIndex = 0;
                        }
                        // Resetting both timers after a direct press delays auto-repeat by the
                        // full 500 ms.
                        timerMove = 0;
                        timerAuto = 0;
                    } else if ((mouseY & 0x80000) != 0) {
                        if (menuId == 20) {
                            moveGrid(0, -1);
                        } else if (menuId == 10) {
                            // Each list clamps at its own last index: listItems.length - 1 for
                            // menu 10, 32 for menu 11 (33 entries, matching stats), and 11 for
                            // menu 14. When listItems is null, menu 10 does not move.
                            if (listItems != null && ++listIndex >= listItems.length) {
                                listIndex = (byte) (listItems.length - 1);
                            }
                        } else if (menuId == 11) {
                            if (++listIndex >= 33) {
                                listIndex = 32;
                            }
                        } else if (menuId == 14) {
                            if (++listIndex >= 12) {
                                listIndex = 11;
                            }
                        } else {
                            moveFocus(1, 256, true);
                        }
                        timerMove = 0;
                        timerAuto = 0;
                    } else if ((mouseY & 0x10000) != 0) {
                        // lastDirection records -1 for left and 1 for right, whatever the menu
                        // does with the key.
                        lastDirection = -1;
                        if (menuId == 20) {
                            moveGrid(-1, 0);
                        } else if (menuId == 26) {
                            // Menu 26 changes one option counter depending on which row, 2 or 3,
                            // is selected. No range is checked here, so the byte values can wrap.
                            firstOption -= selectedItem == 2 ? 1 : 0;
                            secondOption -= selectedItem == 3 ? 1 : 0;
                        } else if (menuId == 3) {
                            runAction(1769472);
                        } else if (menuId == 5) {
                            runAction(2752512);
                        } else {
                            int side;
                            if ((side = findSideItem(false)) != -1) {
                                int action = menuData[side + 2];
                                // A side action whose type byte is 0x02, masked as 131072, only
                                // runs in menu 21 or when the selected item's own action type is
                                // 0x05 (327680). Any other type always runs.
                                if (menuId == 21 || (action & 0xff0000) != 131072
                                        || (menuData[itemOffset(selectedItem) + 3] & 0xff0000) == 327680) {
                                    runAction(action);
                                }
                            }
                        }
                    } else if ((mouseY & 0x20000) != 0) {
                        lastDirection = 1;
                        if (menuId == 20) {
                            moveGrid(1, 0);
                        } else if (menuId == 26) {
                            firstOption += selectedItem == 2 ? 1 : 0;
                            secondOption += selectedItem == 3 ? 1 : 0;
                        } else if (menuId == 3) {
                            runAction(1703936);
                        } else if (menuId == 5) {
                            runAction(2686976);
                        } else {
                            int side;
                            if ((side = findSideItem(true)) != -1) {
                                int action = menuData[side + 2];
                                if (menuId == 21 || (action & 0xff0000) != 131072
                                        || (menuData[itemOffset(selectedItem) + 3] & 0xff0000) == 327680) {
                                    runAction(action);
                                }
                            }
                        }
                    }
                    // key repeat while a direction is held
                    if (menuId == 20) {
                        if (timerMove > 500) {
                            if ((heldKeys & 0x40000) != 0 && (mouseY & 0x40000) == 0) {
                                moveGrid(0, 1);
                                break;
                            }
                            if ((heldKeys & 0x80000) != 0 && (mouseY & 0x80000) == 0) {
                                moveGrid(0, -1);
                                break;
                            }
                            // With no key held, timerMove is reset so that repeat waits again.
                            timerMove = 0;
                            break;
                        }
                    } else if (menuId != 10 && menuId != 11 && menuId != 14) {
                        // menuId is never -1 inside this branch because the outer condition
                        // excludes it, so the inner test never passes.
                        if (menuId != 13 && menuId != 3 && menuId != 5 && menuId != 25 && menuId != 22 && menuId != -1
                                && menuId != 16 && menuId != 15) {
                            if ((menuId == -1 || menuId == -1) && pagedText != null) {
                                listIndex = 0;
                                openDialog(6);
                            }
                        } else if (pagedText != null) {
                            // In paged-text menus, listIndex wraps back to the first page before
                            // dialog 6 opens.
                            if (listIndex >= pagedText.length) {
                                listIndex = 0;
                            }
                            openDialog(6);
                            break;
                        }
                    } else if (timerMove > 500) {
                        if ((heldKeys & 0x40000) != 0) {
                            if (--listIndex < 0) {
                                listIndex = 0;
                            }
                            timerAuto = 0;
                            break;
                        }
                        if ((heldKeys & 0x80000) != 0) {
                            if (menuId == 10) {
                                if (listItems != null && ++listIndex >= listItems.length) {
                                    listIndex = (byte) (listItems.length - 1);
                                }
                            } else if (++listIndex >= 33) {
                                listIndex = 32;
                            }
                            timerAuto = 0;
                            break;
                        }
                        timerMove = 0;
                        break;
                    }
                    // Menu mode returns here unless an earlier branch used break. Both paths end
                    // the tick, because the default branch does nothing.
                    return;
                }
            case 7:
                prepareScreen(15, 15);
                setMode(12);
                return;
            case 9:
                setMode(268435465);
                return;
            case 10:
                setMode(268435466);
                return;
            case 11:
                // Mode 11 switches to mode 268435465 like mode 9, but it uses break instead of
                // return. The result is the same.
                setMode(268435465);
                break;
            case 12:
                {
                    long frameMillis = 100L;
                    // The tutorial takes over the swing meter only while flag 0x100 or 0x200 is
                    // set.
                    int tutorialActive = tutorialMode && (tutorialFlags & 0x300) != 0 ? 1 : 0;
                    shotUpdate: {
                        if (shotPhase == 2) {
                            if (tutorialActive != 0) {
                                if (meterPos >= meterBase && (tutorialFlags & 0x100) != 0) {
                                    meterPower = meterPos;
                                    // The meter reflects around the peak (meterBase + 32) * 2.
                                    // With meterBase 100 the peak is 264, so a power of 250 starts
                                    // the accuracy pass at 278.
                                    meterPos = (meterBase + 32 << 1) - meterPos;
                                    advanceTutorial(1);
                                }
                            } else if ((mouseY & 0x100000) != 0 || meterPos > meterBase + 32) {
                                setShotPhase(3);
                                meterPower = meterPos;
                                if (club != 16) {
                                    meterPos = (meterBase + 32 << 1) - meterPos;
                                }
                                break shotUpdate;
                            }
                        } else if (shotPhase == 3 && tutorialActive != 0 && meterPos >= meterBase + 32 << 1) {
                            advanceTutorial(1);
                            shotPhase = 1;
                            meterPos = (meterBase + 32 << 1) - 2;
                        }
                        if (tutorialMode && shotPhase == 1) {
                            if ((tutorialFlags & 0x40) != 0) {
                                // Each frame the marker eases halfway toward (84, 24) and snaps to
                                // the target once it is within 5 on both axes. For example, x goes
                                // 0, 42, 63, 73, 78, 81, then snaps to 84.
                                markerX = markerX + 84 >> 1;
                                markerY = markerY + 24 >> 1;
                                if (abs(markerX - 84) < 5 && abs(markerY - 24) < 5) {
                                    markerX = 84;
                                    markerY = 24;
                                    advanceTutorial(1);
                                }
                                break shotUpdate;
                            }
                            if ((tutorialFlags & 0x800) != 0) {
                                // The same easing toward (64, 96). Phase 1 only accepts the start
                                // of a swing when the marker sits exactly there.
                                markerX = markerX + 64 >> 1;
                                markerY = markerY + 96 >> 1;
                                if (abs(markerX - 64) < 5 && abs(markerY - 96) < 5) {
                                    completeTutorialStep();
                                    advanceTutorial(1);
                                }
                                break shotUpdate;
                            }
                        }
                        if ((tutorialFlags & 2) != 0) {
                            fadeStep = 0;
                            advanceTutorial(1);
                        } else if ((tutorialFlags & 4) != 0) {
                            // fadeStep is set to 20 right before it is tested, so this branch
                            // always completes at once.
                            fadeStep = 20;
                            if (fadeStep == 20) {
                                if ((tutorialFlags & 0x100000) != 0) {
                                    endTutorial();
                                } else {
                                    tipIndex = -1;
                                    bannerLines = null;
                                    tipVariant = (byte) random(5);
                                    advanceTutorial(1);
                                }
                            }
                        } else if ((tutorialFlags & 0x40000000) != 0) {
                            advanceTutorial(-4);
                        } else if ((tutorialFlags & 0x80000) != 0) {
                            // On the final tutorial step, key bit 1 requests an exit by setting
                            // flag 4, which ends the tutorial on the next frame.
                            if ((tutorialFlags & 0x100000) != 0 && (mouseY & 1) != 0) {
                                tutorialFlags |= 4;
                            } else if ((mouseY & 0x100000) != 0) {
                                advanceTutorial(1);
                            }
                        } else if ((tutorialFlags & 0x80) != 0) {
                            if ((mouseY & 0x100000) != 0) {
                                setShotPhase(2);
                                advanceTutorial(1);
                            }
                        } else if ((tutorialFlags & 0x10000000) != 0) {
                            if ((mouseY & 0x100000) != 0) {
                                setShotPhase(3);
                                advanceTutorial(1);
                            }
                        } else if ((tutorialFlags & 0x20000000) != 0 && (mouseY & 0x100000) != 0) {
                            advanceTutorial(1);
                        }
                        // Phases 7, 24 and 30 are banner screens. fadeStep counts by 2 from a
                        // nonzero start and acts at exactly 20, so an odd start value would never
                        // reach it. A value of 0 stays idle until confirm sets it to 2.
                        if (shotPhase != 10 && shotPhase != 8) {
                            if (shotPhase == 7 || shotPhase == 24 || shotPhase == 30) {
                                if (fadeStep < 0) {
                                    fadeStep += 2;
                                } else if (fadeStep > 0) {
                                    fadeStep += 2;
                                }
                                if (fadeStep == 20) {
                                    bannerLines = null;
                                    if (shotPhase == 7) {
                                        if (pendingResult == -1) {
                                            setShotPhase(5);
                                        } else {
                                            setShotPhase(7);
                                        }
                                    } else if (shotPhase == 30) {
                                        setShotPhase(0);
                                    } else {
                                        // Phase 24 ends the round and resets cursors, camera
                                        // target and view.
                                        prepareScreen(-1, 9);
                                        timerAuto = 0;
                                        shotPhase = 6;
                                        clearRound();
                                        cursorRow2 = -1;
                                        cursorRow1 = -1;
                                        cameraTarget = -1;
                                        refreshView(-1, 0, 1);
                                    }
                                } else if ((mouseY & 0x100000) != 0 && fadeStep < 2) {
                                    fadeStep = 2;
                                }
                            }
                        } else {
                            if (fadeStep < 0) {
                                fadeStep += 2;
                            } else if (fadeStep > 0) {
                                fadeStep += 2;
                            }
                            if (shotPhase == 10) {
                                if (fadeStep == 20) {
                                    bannerLines = null;
                                    // viewState -2 means no view is held, so releaseView is
                                    // skipped there.
                                    if (viewState != -2) {
                                        releaseView();
                                    }
                                    viewState = 0;
                                    setupHole();
                                    centerCamera();
                                    enterState(10);
                                } else if (fadeStep == 0 && (mouseY & 0x100020) != 0) {
                                    fadeStep = 2;
                                }
                            } else if (shotPhase == 8) {
                                // While the phase 8 prompt is up, the ball is shown back at the
                                // previous shot position.
                                ballX = lastX;
                                ballY = lastY;
                                if (fadeStep == 20) {
                                    bannerLines = null;
                                    if (useLandingSpot) {
                                        ballX = landX;
                                        ballY = landY;
                                    } else {
                                        ballX = lastX;
                                        ballY = lastY;
                                    }
                                    lastX = ballX;
                                    lastY = ballY;
                                    savedLie = (byte) lie;
                                    aimHeading = baseHeading = headingTo(ballX, ballY);
                                    cameraHeading = baseHeading;
                                    cameraX = ballX;
                                    cameraY = ballY;
                                    if (viewState != -2) {
                                        releaseView();
                                    }
                                    viewState = 0;
                                    setupHole();
                                    centerCamera();
                                    enterState(10);
                                } else if ((mouseY & 0x3100000) != 0) {
                                    fadeStep = 2;
                                    if ((mouseY & 0x2000000) != 0) {
                                        useLandingSpot = true;
                                    } else {
                                        useLandingSpot = false;
                                    }
                                }
                            }
                        }
                        // An open banner takes the frame, and the per-phase logic waits.
                        if (bannerLines != null) {
                            openDialog(4);
                        } else {
                            switch (shotPhase) {
                                case 0:
                                    if ((mouseY & 0x100000) != 0) {
                                        setShotPhase(1);
                                        break;
                                    }
                                    // Aiming is held to 368 heading units either side of aimCenter
                                    // while viewState is -2. Leaving that range re-centres the
                                    // view on the new heading.
                                    if (aimHeading >= aimCenter - 368 && aimHeading <= aimCenter + 368 || viewState != -2) {
                                        if ((heldKeys & 0x10000) != 0) {
                                            aimHeading -= 16;
                                        } else if ((heldKeys & 0x20000) != 0) {
                                            aimHeading += 16;
                                        }
                                        // Clubs cannot be changed when the last terrain is 8.
                                        if (lastTerrain != 8) {
                                            int clubStep;
                                            if ((clubStep = ((mouseY & 0x80000) != 0 ? 1 : 0) - ((mouseY & 0x40000) != 0 ? 1 : 0))
                                                    != 0) {
                                                // Clubs cycle modulo 17 and skip 1, 3 and 5. Adding
                                                // 17 keeps the remainder non-negative when stepping
                                                // down from 0. For example, club 0 stepping down
                                                // gives 16, and club 2 stepping up gives 4 because 3
                                                // is skipped.
                                                while ((club = (byte) ((club + 17 + clubStep) % 17)) == 1 || club == 3
                                                        || club == 5) {}
                                            }
                                            // Key 0x800 cycles shotType 0..4, except with club 16.
                                            if (club != 16 && (mouseY & 0x800) != 0 && ++shotType >= 5) {
                                                shotType = 0;
                                            }
                                        }
                                        // random(384) >> 7 is 0, 1 or 2, so aimValues[1] drifts by
                                        // -1, 0 or +1 each aiming frame.
                                        aimValues[1] += (random(384) >> 7) - 1;
                                        break;
                                    }
                                    viewState = 0;
                                    cameraHeading = baseHeading = aimHeading;
                                    enterState(10);
                                    break;
                                case 1:
                                    // Confirm only starts the swing once the marker has finished
                                    // easing to (64, 96). Any other key except 0x1000000 and
                                    // 0x2000000 goes back to aiming.
                                    if ((mouseY & 0x100000) != 0 && markerX == 64 && markerY == 96) {
                                        setShotPhase(2);
                                        break;
                                    }
                                    if ((mouseY & 0xfcffffff) != 0) {
                                        setShotPhase(0);
                                    }
                                    break;
                                case 3:
                                    {
                                        // The accuracy window grows with swingRange. For example,
                                        // swingRange 90 gives a window of 128, so a hit is
                                        // accepted within about 128 of the peak, or forced at peak
                                        // + window.
                                        int window = (swingRange << 8) / 180;
                                        if (meterPos > (meterBase + 32 << 1) - window
                                                && ((mouseY & 0x100000) != 0 || meterPos >= (meterBase + 32 << 1) + window)) {
                                            // Accuracy is the signed distance from the peak,
                                            // scaled by hookFactor / window. Positive and negative
                                            // values count as the two kinds of miss, and 0 counts
                                            // as perfect.
                                            meterAccuracy = ((meterAccuracy = meterPos - (meterBase + 32 << 1)) << 8) * hookFactor / window >> 8;
                                            meterPos = meterPower;
                                            if (club != 16) {
                                                if (shotType == 1) {
                                                    // shotType changes the power: type 1 gives 200/256
                                                    // (about 78%), type 2 gives 170/256, and type 4
                                                    // gives half. Type 3 keeps full power and only
                                                    // counts a stat.
                                                    meterPos = meterPower * 200 >> 8;
                                                    stats[24]++;
                                                } else if (shotType == 2) {
                                                    meterPos = meterPower * 170 >> 8;
                                                    stats[25]++;
                                                } else if (shotType == 4) {
                                                    meterPos = meterPower >> 1;
                                                    stats[23]++;
                                                } else if (shotType == 3) {
                                                    stats[26]++;
                                                }
                                            }
                                            if (meterAccuracy > 0) {
                                                stats[22]++;
                                            } else if (meterAccuracy < 0) {
                                                stats[21]++;
                                            } else {
                                                stats[20]++;
                                            }
                                            setShotPhase(4);
                                        }
                                        break;
                                    }
                                case 4:
                                    // The swing animation runs frames 0..18 from the frame
                                    // counter, and the ball is launched after 4 frames for shot
                                    // type 4 and 6 frames otherwise.
                                    if (animFrame < 18) {
                                        animFrame = timerBlink % 19;
                                    }
                                    if (timerBlink > (shotType == 4 ? 4 : 6)) {
                                        int launchVelZ = velZ;
                                        int moving = 1;
                                        // Full shots advance the ball two physics sub-steps per
                                        // frame. Club 16 and shot type 4 advance one.
                                        int steps = shotClub != 16 && shotType != 4 ? 2 : 1;
                                        // ball in flight: advance one or two sub-steps, then bounce or roll on the ground
                                        while (true) {
                                            int remaining = steps;
                                            steps = remaining - 1;
                                            if (remaining == 0 || moving == 0) {
                                                break;
                                            }
                                            // Positions, velocities and height use 8 fractional
                                            // bits. ballHeight is kept at twice the ground scale,
                                            // so ground contact compares ballHeight >> 1.
                                            ballX += velX >> 8;
                                            ballY += velY >> 8;
                                            velZ -= 256 * gravity >> 8;
                                            ballHeight += velZ >> 8;
                                            // terrainAt returns -2 off the course. That ends the
                                            // flight immediately and later counts as out of
                                            // bounds.
                                            if ((terrain = terrainAt(ballX, ballY)) != -2) {
                                                int ground = heightAt(ballX, ballY);
                                                int dx = pinX - ballX >> 4;
                                                int dy = pinY - ballY >> 4;
                                                // The pin distance is measured in units of 16, so
                                                // pinDistSq < 6 means within about 39 position
                                                // units.
                                                int pinDistSq = dx * dx + dy * dy;
                                                if (ballHeight >> 1 <= ground) {
                                                    int prevVelX = velX;
                                                    int prevVelY = velY;
                                                    ballHeight = ground << 1;
                                                    if (!hasLanded) {
                                                        hasLanded = true;
                                                        // The first landing counts stats[31] when it comes
                                                        // down hard, with a vertical speed below -5, on
                                                        // terrain 4.
                                                        if (velZ >> 8 < -5 && terrain == 4) {
                                                            stats[31]++;
                                                        }
                                                    }
                                                    if (bounceCount != 0) {
                                                        moving = 1;
                                                        // Each remaining bounce takes away a shrinking share
                                                        // of the bounce vector and halves velZ. With
                                                        // bounceCount 3 the share is 1/4, and with 1 it is
                                                        // 3/4.
                                                        velX -= bounceX * (4 - bounceCount) / 4;
                                                        velY -= bounceY * (4 - bounceCount) / 4;
                                                        velZ >>= 1;
                                                        bounceCount--;
                                                    }
                                                    if (pinDistSq < 6) {
                                                        // Near the pin the ball drops only if its squared
                                                        // whole-unit speed is under 16384, which is speed
                                                        // 128. Faster balls are pulled toward the hole and
                                                        // kicked up.
                                                        if ((velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8)
                                                                < 16384) {
                                                            moving = 0;
                                                            ballX = pinX;
                                                            ballY = pinY;
                                                            short strokeCount;
                                                            if ((strokeCount = strokes[holeIndex]) != 0 && strokeCount != pars[holeIndex] - 4
                                                                    && strokeCount != pars[holeIndex] - 3 && strokeCount != pars[holeIndex] - 2) {
                                                                int parLimit = pars[holeIndex] - 1;
                                                            }
                                                            cameraTarget = -1;
                                                        } else {
                                                            velX = (velX >> 1) + (pinX - ballX << 7);
                                                            velY = (velY >> 1) + (pinY - ballY << 7);
                                                            velZ += (velX + velY & 1) + 1 << 8;
                                                        }
                                                    } else if (terrain == 3) {
                                                        moving = 0;
                                                        cameraTarget = -1;
                                                    } else {
                                                        // terrainTable holds 5 bytes per terrain. Byte 0 is
                                                        // the rolling friction out of 256, lowered by 16
                                                        // when gripLevel is set. Byte 3 divides the vertical
                                                        // response and must not be 0.
                                                        int friction = terrainTable[terrain * 5] & 0xff;
                                                        if (gripLevel > 0 && friction > 16) {
                                                            friction -= 16;
                                                        }
                                                        velX = velX * friction >> 8;
                                                        velY = velY * friction >> 8;
                                                        int rise;
                                                        velZ = (rise = heightAt(ballX + (velX >> 8), ballY + (velY >> 8))
                                                                - heightAt(ballX, ballY)) + (rise - (velZ >> 8)) / terrainTable[terrain * 5 + 3]
                                                                << 8;
                                                        // Slope pushes the ball along the height difference
                                                        // 128 units either side. Terrain 8 doubles that
                                                        // push.
                                                        velX -= (heightAt(ballX + 128, ballY) - heightAt(ballX - 128, ballY)) * 3
                                                                << (terrain == 8 ? 7 : 6);
                                                        velY -= (heightAt(ballX, ballY + 128) - heightAt(ballX, ballY - 128)) * 3
                                                                << (terrain == 8 ? 7 : 6);
                                                    }
                                                    int changeX = prevVelX - velX;
                                                    int changeY = prevVelY - velY;
                                                    // The ball stops when its speed is under 64 whole
                                                    // units, since (v >> 6)^2 < 4096, and its velocity
                                                    // barely changed this sub-step.
                                                    if ((velX >> 6) * (velX >> 6) + (velY >> 6) * (velY >> 6) < 4096
                                                            && (changeX >> 6) * (changeX >> 6) + (changeY >> 6) * (changeY >> 6) < 16) {
                                                        moving = 0;
                                                    }
                                                } else {
                                                    // In the air, speed decays by 250/256 per sub-step,
                                                    // and wind is added in proportion to height and
                                                    // reduced by shotModifiers[1].
                                                    velX = velX * 250 >> 8;
                                                    velY = velY * 250 >> 8;
                                                    int thrust = aimValues[0] * (((ballHeight >> 6) + 128) * (512 - (shotModifiers[1] << 5)) >> 7);
                                                    velX += sin(aimValues[1] << 2) * thrust >> 14;
                                                    velY -= cos(aimValues[1] << 2) * thrust >> 14;
                                                    if (meterAccuracy != 0) {
                                                        // A nonzero accuracy error rotates the velocity by a
                                                        // small angle scaled by spinAmount, which curves the
                                                        // flight.
                                                        int turnedX = velX - (3 * spinAmount * velY >> 13);
                                                        int turnedY = velY + (3 * spinAmount * velX >> 13);
                                                        velX = turnedX;
                                                        velY = turnedY;
                                                    }
                                                    int clearance = (ballHeight >> 1) - ground;
                                                    // Passing low and close over the pin pulls the ball
                                                    // toward it.
                                                    if (pinDistSq < 5 && clearance < 64) {
                                                        velX -= pinX - ballX << 8;
                                                        velY -= pinY - ballY << 8;
                                                        velZ -= (velX + velY & 7) << 8;
                                                    } else if (terrain == 5 && clearance < 128) {
                                                        int forced = 0;
                                                        if (tutorialMode && (tutorialFlags & 0x4000) != 0 && shotType != 1) {
                                                            forced = 1;
                                                        }
                                                        // Low over terrain 5, the outcome depends on the
                                                        // velocity values: most passes scatter the ball when
                                                        // it is above clearance 32, and others deflect it
                                                        // hard and count stats[29]. The tutorial flag 0x4000
                                                        // forces the deflection except for shot type 1.
                                                        if (forced == 0 && (velX + velY) % 40 != 16) {
                                                            if (clearance > 32) {
                                                                velX = (velX * 240 >> 8) + (velX % 9 - 4 << 8);
                                                                velY = (velY * 240 >> 8) + (velY % 9 - 4 << 8);
                                                                velZ -= (velX + velY & 1) << 8;
                                                            }
                                                        } else {
                                                            int speed = sqrt((velX >> 8) * (velX >> 8)
                                                                    + (velY >> 8) * (velY >> 8)) >> 1;
                                                            int angle = (velX + velY) % 360;
                                                            velX = speed * cos(angle) >> 2;
                                                            velY = speed * sin(angle) >> 2;
                                                            velZ -= 8 + (velX + velY & 0xf) << 8;
                                                            stats[29]++;
                                                        }
                                                    } else if (terrain == 9 && clearance < 32) {
                                                        velX = (velX * 240 >> 8) + (velX % 33 - 16 << 8);
                                                        velY = (velY * 240 >> 8) + (velY % 33 - 16 << 8);
                                                        velZ -= (velX + velY & 3) << 8;
                                                    }
                                                }
                                                if (terrain != 3) {
                                                    landX = ballX;
                                                    landY = ballY;
                                                }
                                                // The loop continues with the next sub-step. Only
                                                // leaving the course reaches the code below.
                                                continue;
                                            }
                                            cameraTarget = -1;
                                            moving = 0;
                                        }
                                        if (moving == 0 && terrain != -2 && terrain != 3) {
                                            // The lie is worked out from the launch velocity, and
                                            // only when the ball came to rest on playable ground.
                                            lie = lieFor(launchVelZ >> 8);
                                        }
                                        lastTerrain = terrain;
                                        // Bounces still owed keep the ball moving into the next
                                        // frame.
                                        if (bounceCount != 0 && terrain != 3 && terrain != -2) {
                                            moving = 1;
                                        }
                                        int stopped;
                                        if ((stopped = moving == 0 ? 1 : 0) != 0) {
                                            // Holing out means the ball was placed exactly on the
                                            // pin, since that is the only place that snaps it
                                            // there.
                                            if (ballX == pinX && ballY == pinY) {
                                                startEffect(200);
                                            }
                                            if (ballX == pinX && ballY == pinY) {
                                                setShotPhase(11);
                                                animFrame = 0;
                                                break;
                                            }
                                            animFrame = 0;
                                            setShotPhase(12);
                                        }
                                    }
                                    break;
                                case 5:
                                    {
                                        // Every finished shot counts a stroke first. The tutorial
                                        // and replay branches below take it back when the shot is
                                        // replayed.
                                        strokes[holeIndex]++;
                                        stats[28]++;
                                        // Out of bounds (-2) goes to the drop prompt unless
                                        // replaying or in the tutorial. Terrain 3 always prompts
                                        // unless replaying.
                                        if (lastTerrain == -2 && replayMode < 0 && !tutorialMode) {
                                            setShotPhase(10);
                                            break;
                                        }
                                        if (lastTerrain == 3 && replayMode < 0) {
                                            setShotPhase(8);
                                            break;
                                        }
                                        int shotLength;
                                        if ((shotLength = distance(lastX - ballX, lastY - ballY)) > stats[12]) {
                                            stats[12] = shotLength;
                                        }
                                        int nextClub = -1;
                                        // Each tutorial lesson bit checks for its target outcome.
                                        // On success it advances 5 steps and places the ball at
                                        // the next lesson's fixed spot, with a preset club for
                                        // some. On failure it advances 1 step, removes the stroke
                                        // and puts the ball back for a retry.
                                        if (tutorialMode) {
                                            if ((tutorialFlags & 0x1000) != 0) {
                                                if (lastTerrain == 1) {
                                                    advanceTutorial(5);
                                                    ballX = 16406;
                                                    ballY = 4636;
                                                    nextClub = 8;
                                                    lastTerrain = 5;
                                                    lie = lieFor(velZ >> 8);
                                                } else {
                                                    advanceTutorial(1);
                                                    animFrame = 0;
                                                    strokes[holeIndex]--;
                                                    ballX = teeX;
                                                    ballY = teeY;
                                                    lie = 100;
                                                }
                                            } else if ((tutorialFlags & 0x4000) != 0) {
                                                if (lastTerrain == 1) {
                                                    advanceTutorial(5);
                                                    ballX = 48187;
                                                    ballY = 10293;
                                                    lastTerrain = 8;
                                                    lie = lieFor(velZ >> 8);
                                                } else {
                                                    advanceTutorial(1);
                                                    strokes[holeIndex]--;
                                                    ballX = 16406;
                                                    ballY = 4636;
                                                    nextClub = 8;
                                                    lastTerrain = 5;
                                                    lie = lieFor(velZ >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x2000) != 0) {
                                                if (lastTerrain == 8 && shotType == 2) {
                                                    advanceTutorial(5);
                                                    ballX = 43313;
                                                    ballY = 13191;
                                                    nextClub = 14;
                                                    lastTerrain = 1;
                                                    lie = lieFor(velZ >> 8);
                                                } else {
                                                    advanceTutorial(1);
                                                    strokes[holeIndex]--;
                                                    ballX = 48187;
                                                    ballY = 10293;
                                                    lastTerrain = 8;
                                                    lie = lieFor(velZ >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x8000) != 0) {
                                                if (lastTerrain == 8 && shotType == 3) {
                                                    advanceTutorial(5);
                                                    ballX = 50428;
                                                    ballY = 12261;
                                                    nextClub = 11;
                                                    lastTerrain = 11;
                                                    lie = lieFor(velZ >> 8);
                                                } else {
                                                    advanceTutorial(1);
                                                    strokes[holeIndex]--;
                                                    ballX = 43313;
                                                    ballY = 13191;
                                                    nextClub = 14;
                                                    lastTerrain = 1;
                                                    lie = lieFor(velZ >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x10000) != 0) {
                                                if (lastTerrain == 8 && shotType == 4) {
                                                    advanceTutorial(5);
                                                    ballX = 48393;
                                                    ballY = 14899;
                                                    lastTerrain = 8;
                                                    lie = lieFor(velZ >> 8);
                                                } else {
                                                    advanceTutorial(1);
                                                    strokes[holeIndex]--;
                                                    ballX = 50428;
                                                    ballY = 12261;
                                                    nextClub = 11;
                                                    lastTerrain = 11;
                                                    lie = lieFor(velZ >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x20000) != 0) {
                                                if (ballX == pinX && ballY == pinY) {
                                                    advanceTutorial(5);
                                                    break;
                                                }
                                                advanceTutorial(1);
                                                strokes[holeIndex]--;
                                                ballX = 48393;
                                                ballY = 14899;
                                                lastTerrain = 8;
                                                lie = lieFor(velZ >> 8);
                                            }
                                        } else if (replayMode >= 0) {
                                            if (replayMode == 0) {
                                                strokes[holeIndex]--;
                                                ballX = teeX;
                                                ballY = teeY;
                                                lie = 100;
                                            }
                                            if (replayMode == 1) {
                                                strokes[holeIndex]--;
                                                replayShot();
                                            }
                                            if (replayMode == 2) {
                                                strokes[holeIndex]--;
                                                replayHole();
                                            }
                                        }
                                        // Par is looked up through the course's hole list, where
                                        // entries from index 2 on are 1-based hole ids.
                                        byte par = pars[courses[courseIndex][holeIndex + 2] - 1];
                                        short strokeCount = strokes[holeIndex];
                                        if (ballX == pinX && ballY == pinY) {
                                            stats[3]++;
                                            if (strokeCount == 1) {
                                                stats[14]++;
                                            }
                                            int underPar;
                                            // stats[4..8] count par, one under, two under, three
                                            // under and better. stats[9..11] count bogey, double
                                            // bogey and worse.
                                            if ((underPar = par - strokeCount) >= 0) {
                                                switch (underPar) {
                                                    case 0:
                                                        stats[4]++;
                                                        break;
                                                    case 1:
                                                        stats[5]++;
                                                        break;
                                                    case 2:
                                                        stats[6]++;
                                                        break;
                                                    case 3:
                                                        stats[7]++;
                                                        break;
                                                    default:
                                                        stats[8]++;
                                                        break;
                                                }
                                            } else {
                                                switch (underPar) {
                                                    case -2:
                                                        stats[10]++;
                                                        break;
                                                    case -1:
                                                        stats[9]++;
                                                        break;
                                                    default:
                                                        stats[11]++;
                                                        break;
                                                }
                                            }
                                            if (club == 16 && shotLength > stats[13]) {
                                                stats[13] = shotLength;
                                            }
                                            setShotPhase(6);
                                            break;
                                        }
                                        // eagleChance is set when the ball lies on terrain 8 with
                                        // at least two strokes in hand against par.
                                        if (lastTerrain == 8 && strokeCount <= par - 2) {
                                            eagleChance = 1;
                                        }
                                        if (lastTerrain == 2) {
                                            stats[18]++;
                                        }
                                        lastX = ballX;
                                        lastY = ballY;
                                        // The new position becomes the reference for the next
                                        // shot, its drop point and its default aim toward the
                                        // hole.
                                        savedLie = (byte) lie;
                                        aimHeading = baseHeading = headingTo(ballX, ballY);
                                        cameraHeading = baseHeading;
                                        cameraX = ballX;
                                        cameraY = ballY;
                                        if (viewState != -2) {
                                            releaseView();
                                        }
                                        viewState = 0;
                                        setupHole();
                                        centerCamera();
                                        if (nextClub != -1) {
                                            club = (byte) nextClub;
                                        }
                                        enterState(10);
                                        break;
                                    }
                                case 6:
                                case 29:
                                    {
                                        // The score table scrolls horizontally by one two-digit
                                        // column plus 4 pixels. Scroll values carry 8 fractional
                                        // bits, so each held frame moves half a step, and the
                                        // values are clamped to the content size.
                                        int step = stringWidth(fontId, "00") + 4;
                                        if (contentWidth > viewWidth) {
                                            if ((heldKeys & 0x10000) != 0 && scrollX > 0) {
                                                scrollX -= step << 7;
                                            } else if ((heldKeys & 0x20000) != 0) {
                                                scrollX += step << 7;
                                            }
                                            if (scrollX < 0) {
                                                scrollX = 0;
                                            }
                                            if (scrollX > contentWidth - viewWidth << 8) {
                                                scrollX = contentWidth - viewWidth << 8;
                                            }
                                        }
                                        if (contentHeight > viewHeight) {
                                            if ((heldKeys & 0x40000) != 0 && scrollY > 0) {
                                                scrollY -= scrollStep << 7;
                                            } else if ((heldKeys & 0x80000) != 0) {
                                                scrollY += scrollStep << 7;
                                            }
                                            if (scrollY < 0) {
                                                scrollY = 0;
                                            }
                                            if (scrollY > contentHeight - viewHeight << 8) {
                                                scrollY = contentHeight - viewHeight << 8;
                                            }
                                        }
                                        // blinkTimer runs from -5000 to 5000 ms and wraps around,
                                        // which gives a 10 second blink cycle.
                                        if ((blinkTimer = (int) (blinkTimer + frameMillis)) > 5000) {
                                            blinkTimer = -5000;
                                        }
                                        if ((mouseY & 0x1100400) != 0) {
                                            scoreLines = null;
                                            enterState(11);
                                        }
                                        break;
                                    }
                                case 11:
                                    if (timerBlink > 4) {
                                        setShotPhase(12);
                                    }
                                    break;
                                case 12:
                                    if (animFrame < 3) {
                                        animFrame = timerBlink % 4;
                                    }
                                    if (timerBlink > 20) {
                                        // After the finish animation, the tutorial scores the shot
                                        // at once in phase 5, while normal play shows the result
                                        // banner in phase 7 first.
                                        setShotPhase(tutorialMode ? 5 : 7);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Side-menu keys open the pause menu during any phase except the score and
                    // drop screens.
                    if ((mouseY & 0x3000000) != 0 && shotPhase != 6 && shotPhase != 8) {
                        scheduleAction(24, 256);
                    }
                    // The in-game menu opens only while aiming. pauseShown makes key 0x400 reopen
                    // it after it has been shown once.
                    if (shotPhase == 0 && ((eventFlags & 1) != 0 || pauseShown == 1 && (mouseY & 0x400) != 0)) {
                        if (replayMode < 0) {
                            scheduleAction(26, 256);
                        }
                        eventFlags = 0;
                        pauseShown = 1;
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }
}
