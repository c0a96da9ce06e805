package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static byte[] resourceBytes;
    private static byte[] tempBytes;
    private static int[] intData;
    private int[] colorTable = new int[256];
    private static byte[][] byteArrays;
    // Header words used to recognise sound formats
    private int[] audioSignatures = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1, 1667327590, -1};
    private byte[][] chunkBuffer = new byte[1][];
    private int[] chunkSize = new int[1];
    private static int screenState;
    private static int displayFlags = 1;
    private static String rightSoftKeyLabel;
    private static String leftSoftKeyLabel;
    private static int[] valueTable;
    private int[] menuData;
    private int menuId;
    private int selectedIndex;
    private static int optionFlags;
    private static int settingsValue;
    private static char[] nameChars;
    private static byte levelOverride = -1;
    private static int fontId;
    private static int frameCounter;
    private static int counter;
    private static int leftSoftKeyIcon;
    private static int rightSoftKeyIcon;
    private static int[] imageIds = new int[76];
    private static int lineHeight;
    private static Image offscreenImage;
    private static byte levelIndex;
    private static int[][] levelRatings;
    private static byte sectionIndex;
    private static String[][] texts = new String[16][];
    private static String[] messageLines;
    private static int ratingAnim;
    private static String[] altRatingText;
    private static int pendingCommand = -1;
    private static String[][] sectionTexts;
    private static int cursorIndex;
    private static int[] slotImageIds;
    private static int splashImageId = -1;
    private static byte adjustX;
    private static byte adjustY;
    private static int loadingTick;
    private static Image customImage;

    /**
     * Everything drawn here assumes a fixed 128x160 screen, and the clip is reset first because
     * earlier paints may leave a narrower clip behind.
     */
    private synchronized void paintScreen(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        // Bit 0x10000000 in screenState, or a state of 0, skips every screen below and falls
        // through to the loading indicator at the end.
        if ((screenState & 0x10000000) == 0 && screenState != 0) {
            setFont(graphics, fontId);
            // While display flag 0x10 is set, the message lines replace the whole screen and no
            // menu is drawn.
            if ((displayFlags & 0x10) != 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                int height = fontHeight(fontId);
                for (int line = 0; messageLines != null && line < messageLines.length; line++) {
                    // The block of lines is centred vertically: with 3 lines of height 12 the
                    // first baseline is (160 - 36) >> 1 = 62, and later lines are 12 apart. Shift
                    // binds looser than minus, so the subtraction happens first.
                    drawString(graphics, messageLines[line], 64, (160 - messageLines.length * height >> 1) + line * height, 3, -1);
                }
                return;
            }
            switch (screenState) {
                case 2:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, 160);
                    drawImageAligned(graphics, splashImageId, 0, 0, 64, 80, 3);
                    return;
                case 4:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, 160);
                    drawImageAligned(graphics, splashImageId, 0, 0, 64, 80, 3);
                    return;
                case 5: {
                    lineHeight = fontHeight(fontId);
                    // These three menus stretch their plain option bars to the right edge (see
                    // fillBar).
                    boolean fullWidth = menuId == 4 || menuId == 24 || menuId == 26;
                    int y;
                    // Menus 24, 25 and 26 are drawn over the game scene and start lower, at y 12.
                    // All other menus get a flat background and start at y 4.
                    if (menuId != 24 && menuId != 26 && menuId != 25) {
                        graphics.setColor(8169964);
                        graphics.fillRect(0, 0, 128, 160);
                        y = 4;
                    } else {
                        drawScene(graphics);
                        y = 12;
                    }
                    if (menuData != null) {
                        boolean hasRightArrow = false;
                        boolean hasLeftArrow = false;
                        // Menu records start at index 3. Each record's first word holds its type
                        // in the top byte and its length in words in the low byte. The walk steps
                        // by that length, so a record with length 0 would never advance.
                        for (int scanPos = 3; scanPos < menuData.length; scanPos += menuData[scanPos] & 0xff) {
                            // Type 0x04000000 records draw nothing themselves. They only tell the
                            // title whether to show the right arrow (when the next word is 1) or
                            // the left arrow (any other value).
                            if ((menuData[scanPos] & ~0xffffff) == 67108864) {
                                if (menuData[scanPos + 1] == 1) {
                                    hasRightArrow = true;
                                } else {
                                    hasLeftArrow = true;
                                }
                            }
                        }
                        int itemIndex = 0;
                        for (int pos = 3; pos < menuData.length; pos += menuData[pos] & 0xff) {
                            int itemHeight = 0;
                            // Menu kinds 4 and 5, read from menuData[2], draw their backing box
                            // once, before the first record.
                            if (itemIndex == 0) {
                                if (menuData[2] == 4) {
                                    fillBox(graphics, 2, 4, 124, 100, 26);
                                } else if (menuData[2] == 5) {
                                    int boxHeight = 6 * lineHeight + 4;
                                    // Kind 5 centres a box six lines tall. With lineHeight 12 it
                                    // is 76 high and starts at y (160 - 76) >> 1 = 42.
                                    fillBox(graphics, 2, 160 - boxHeight >> 1, 124, boxHeight, 26);
                                }
                            }
                            switch (menuData[pos] & ~0xffffff) {
                                case 16777216: {
                                    // A low byte of 255 in the title's fourth word keeps the
                                    // running y. Any other value moves it to 12.
                                    int titleFlag = menuData[pos + 3] & 0xff;
                                    if (titleFlag != 255) {
                                        y = 12;
                                    }
                                    if (menuData[2] == 2) {
                                        fillBox(graphics, 2, 4, 124, 97, 26);
                                        y = 5;
                                        // For menu 13, these two pending commands swap the stored
                                        // title for a per-level label that starts at label 247.
                                        if (menuId == 13 && (pendingCommand == 1310720 || pendingCommand == 2097152)) {
                                            drawString(graphics, getLabel(247 + levelIndex), 4, 5, 20, -1);
                                        } else if (menuId != -1) {
                                            drawString(graphics, texts[menuData[pos + 2]][0], 4, 5, 20, -1);
                                        }
                                        // Only the boxed title of kind 2 takes up room; other
                                        // titles add no height.
                                        itemHeight = lineHeight + 1;
                                    }
                                    if (menuId != 4 && menuId != 21 && menuId != 20 && menuId != 24) {
                                        if (hasRightArrow) {
                                            // absValue(frameCounter % 6 - 3) runs through
                                            // 3,2,1,0,1,2, so the arrows bob by up to 3 pixels and
                                            // mirror each other.
                                            drawImageAligned(graphics, imageIds[32], 0, 7, 125 - absValue(frameCounter % 6 - 3),
                                                    4 + (lineHeight >> 1), 10);
                                        }
                                        if (hasLeftArrow) {
                                            drawImageAligned(graphics, imageIds[32], 0, 3, 115 + absValue(frameCounter % 6 - 3),
                                                    4 + (lineHeight >> 1), 10);
                                        }
                                    }
                                    break;
                                }
                                case 33554432:
                                    if (menuId == 19 && menuData[pos + 1] == -1002) {
                                        // When customImage is set it takes the place of the text
                                        // for this record, and its height drives the layout.
                                        if (customImage != null) {
                                            graphics.drawImage(customImage, 128 - customImage.getWidth() >> 1, y, 20);
                                            itemHeight = customImage.getHeight();
                                            break;
                                        }
                                        if (texts[menuData[pos + 2]] != null) {
                                            itemHeight = texts[menuData[pos + 2]].length * lineHeight + 1;
                                            drawLines(graphics, texts[menuData[pos + 2]], 64, y, 17, lineHeight);
                                        }
                                        break;
                                    }
                                    itemHeight = texts[menuData[pos + 2]].length * lineHeight + 1;
                                    if (menuData[2] == 5) {
                                        int boxHeight = 6 * lineHeight + 4;
                                        // Inside a kind-5 box the text block is centred within the
                                        // box, not placed at the running y.
                                        y = (160 - boxHeight >> 1) + (boxHeight - itemHeight >> 1);
                                    }
                                    drawLines(graphics, texts[menuData[pos + 2]], 64, y, 17, lineHeight);
                                    break;
                                case 50331648: {
                                    int itemFlags = menuData[pos] & 0xffff00;
                                    int textY = y + 5;
                                    // The fourth word's low 16 bits pick one bit of optionFlags. A
                                    // set bit shows label 12, a clear bit shows label 13.
                                    int enabled = (optionFlags & 1 << (menuData[pos + 3] & 0xffff)) != 0 ? 1 : 0;
                                    String stateText = enabled == 1 ? getLabel(12) : getLabel(13);
                                    String caption = texts[menuData[pos + 2]][0];
                                    // Each flag group below draws a caption with a value box and
                                    // left/right arrows on the selected row. Only the first
                                    // matching group is drawn.
                                    if ((itemFlags & 0xb000) != 0) {
                                        drawSlotRow(graphics, stateText, 70, y, 1 - enabled, 2);
                                        itemHeight = 15;
                                        fillBar(graphics, 9, y, 49, itemIndex == selectedIndex, false);
                                        drawString(graphics, caption, 33, textY, 3, -1);
                                        if (itemIndex == selectedIndex) {
                                            drawImageAligned(graphics, imageIds[32], 0, 7, 67 - absValue(frameCounter % 6 - 3), y + 5, 10);
                                            drawImageAligned(graphics, imageIds[32], 0, 3, absValue(frameCounter % 6 - 3), y + 5, 6);
                                        }
                                        break;
                                    }
                                    if ((itemFlags & 0x200) != 0) {
                                        // Bit 8 of settingsValue is a two-way choice, shown as
                                        // label 47 or 48.
                                        int slot = settingsValue >> 8 & 1;
                                        drawSlotRow(graphics, getLabel(slot + 47), 70, y, slot, 2);
                                        itemHeight = 15;
                                        fillBar(graphics, 9, y, 53, itemIndex == selectedIndex, false);
                                        drawString(graphics, caption, 35, textY, 3, -1);
                                        if (itemIndex == selectedIndex) {
                                            drawImageAligned(graphics, imageIds[32], 0, 7, 71 - absValue(frameCounter % 6 - 3), y + 5, 10);
                                            drawImageAligned(graphics, imageIds[32], 0, 3, absValue(frameCounter % 6 - 3), y + 5, 6);
                                        }
                                        break;
                                    }
                                    if ((itemFlags & 0x400) != 0) {
                                        // The low byte of settingsValue is shown counting from 1.
                                        // Its remainder by 3 picks the style passed to
                                        // drawSlotRow.
                                        int slot = settingsValue & 0xff;
                                        drawSlotRow(graphics,
                                                new StringBuffer().append("").append(slot + 1).toString(), 70,
                                                y, slot % 3, 3);
                                        itemHeight = 15;
                                        fillBar(graphics, 9, y, 53, itemIndex == selectedIndex, false);
                                        drawString(graphics, caption, 35, textY, 3, -1);
                                        if (itemIndex == selectedIndex) {
                                            drawImageAligned(graphics, imageIds[32], 0, 7, 71 - absValue(frameCounter % 6 - 3), y + 5, 10);
                                            drawImageAligned(graphics, imageIds[32], 0, 3, absValue(frameCounter % 6 - 3), y + 5, 6);
                                        }
                                        break;
                                    }
                                    if ((itemFlags & 0x10000) != 0) {
                                        drawSlotRow(graphics,
                                                new StringBuffer().append(adjustX > 0 ? "+" : "").append(adjustX)
                                                .toString(), 70, y, 0, 1);
                                        itemHeight = 15;
                                        fillBar(graphics, 9, y, 49, itemIndex == selectedIndex, false);
                                        drawString(graphics, caption, 33, textY, 3, -1);
                                        if (itemIndex == selectedIndex) {
                                            drawImageAligned(graphics, imageIds[32], 0, 7, 67 - absValue(frameCounter % 6 - 3), y + 5, 10);
                                            drawImageAligned(graphics, imageIds[32], 0, 3, absValue(frameCounter % 6 - 3), y + 5, 6);
                                        }
                                        break;
                                    }
                                    if ((itemFlags & 0x20000) != 0) {
                                        drawSlotRow(graphics,
                                                new StringBuffer().append(adjustY > 0 ? "+" : "").append(adjustY)
                                                .toString(), 70, y, 0, 1);
                                        itemHeight = 15;
                                        fillBar(graphics, 9, y, 49, itemIndex == selectedIndex, false);
                                        drawString(graphics, caption, 33, textY, 3, -1);
                                        if (itemIndex == selectedIndex) {
                                            drawImageAligned(graphics, imageIds[32], 0, 7, 67 - absValue(frameCounter % 6 - 3), y + 5, 10);
                                            drawImageAligned(graphics, imageIds[32], 0, 3, absValue(frameCounter % 6 - 3), y + 5, 6);
                                        }
                                        break;
                                    }
                                    if ((itemFlags & 0x800) != 0) {
                                        // Name entry: six characters centred, cursor under the current one
                                        fillBar(graphics, 39, y, 49, itemIndex == selectedIndex, false);
                                        drawString(graphics, caption, 64, textY, 3, -1);
                                        y += 22;
                                        fillBar(graphics, 15, y, 98, false, false);
                                        itemHeight = 15;
                                        int charX = 64;
                                        int charY = y;
                                        int totalWidth = 0;
                                        int spaceWidth = charWidth2(fontId, ' ');
                                        // The first pass only sums the six character widths; the
                                        // second pass starts half that sum left of centre. Widths
                                        // totalling 36 start drawing at x 46.
                                        for (int pass = 0; pass < 2; pass++) {
                                            if (pass == 1) {
                                                charX -= totalWidth >> 1;
                                            }
                                            for (int ci = 0; ci < 6; ci++) {
                                                int charW = charWidth2(fontId, nameChars[ci]);
                                                if (pass == 0) {
                                                    totalWidth += charW;
                                                } else {
                                                    if (ci != cursorIndex) {
                                                        graphics.setColor(8169964);
                                                    } else {
                                                        graphics.setColor(-1);
                                                    }
                                                    if (nameChars[ci] != ' ') {
                                                        drawText(graphics, null, nameChars, ci, 1, charX, charY, 20, -1);
                                                    } else if (ci == cursorIndex && (frameCounter & 3) < 2 || ci != cursorIndex) {
                                                        graphics.drawLine(charX + 1, charY + lineHeight, charX + spaceWidth - 2,
                                                                charY + lineHeight);
                                                    }
                                                    if (ci == cursorIndex && (frameCounter & 3) < 2) {
                                                        graphics.drawLine(charX, charY + lineHeight, charX + charW - 2, charY + lineHeight);
                                                    }
                                                    if (ci == cursorIndex) {
                                                        drawImageAligned(graphics, imageIds[32], 0, 0, charX + (charW + 1 >> 1) - 1,
                                                                charY - 3, 33);
                                                        drawImageAligned(graphics, imageIds[32], 0, 6, charX + (charW + 1 >> 1) - 1,
                                                                y + 15 - 1, 17);
                                                    }
                                                    // The left arrow appears only when the cursor can
                                                    // move left. The right arrow appears only when it
                                                    // can move right and the first character is not
                                                    // blank.
                                                    if (ci == 0 && cursorIndex > 0) {
                                                        drawImageAligned(graphics, imageIds[32], 0, 3, charX - 3, charY + (lineHeight >> 1),
                                                                10);
                                                    }
                                                    if (ci == 5 && cursorIndex < 5 && nameChars[0] != ' ') {
                                                        drawImageAligned(graphics, imageIds[32], 0, 7, charX + charW + 2,
                                                                charY + (lineHeight >> 1), 6);
                                                    }
                                                    charX += charW;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    fillBar(graphics, 9, y, 110, itemIndex == selectedIndex, fullWidth);
                                    itemHeight = 15;
                                    drawString(graphics, texts[menuData[pos + 2]][0], 64, y + 5, 3, -1);
                                    break;
                                }
                                case 83886080:
                                    if ((menuData[pos] & 0x1000) != 0) {
                                        y--;
                                        drawString(graphics, texts[menuData[pos + 2]][0], 4, y, 20, -1);
                                        y += 12;
                                        int boxHeight = lineHeight * 6 + 4;
                                        drawTile(graphics, 4, y, 120, boxHeight, -1, true);
                                        y += 2 + lineHeight + boxHeight;
                                        break;
                                    }
                                    if ((menuData[pos] & 0x2000) != 0) {
                                        y--;
                                        drawString(graphics, sectionTexts[sectionIndex][1], 4, y, 20, -1);
                                        y += 12;
                                        int boxHeight = lineHeight * 6 + 4;
                                        drawTile(graphics, 4, y, 120, boxHeight, -1, false);
                                        y += 2 + lineHeight + boxHeight;
                                        break;
                                    }
                                    if ((menuData[pos] & 0x20000) != 0) {
                                        y += 3;
                                        drawTile(graphics, 4, y, 120, lineHeight * 6 + 4, -1, true);
                                        break;
                                    }
                                    if ((menuData[pos] & 0x80000) == 0) {
                                        if ((menuData[pos] & 0x100000) != 0) {
                                            y += 11;
                                            int boxHeight = lineHeight * 6 + 4;
                                            drawTile(graphics, 4, y, 120, boxHeight, -1, true);
                                            y += 2 + lineHeight + boxHeight;
                                            break;
                                        }
                                        if ((menuData[pos] & 0x4000) == 0) {
                                            if ((menuData[pos] & 0x808000) != 0) {
                                                // Rating panel with five stars, animated while a rating changes
                                                int lowerRow = (menuData[pos] & 0x800000) != 0 ? 1 : 0;
                                                // While levelOverride is set, ratings are read from
                                                // row 12 whatever the current level is.
                                                byte level = levelOverride != -1 ? (byte) 12 : levelIndex;
                                                int boxY = y;
                                                int slideX = 0;
                                                // The lower-row variant reads column 0 of the
                                                // level's ratings; the other reads column 1.
                                                int rating = levelRatings[level][lowerRow != 0 ? 0 : 1];
                                                String[] lines = texts[menuData[pos + 2]];
                                                if (ratingAnim != 0) {
                                                    // Bits 16 to 23 of ratingAnim select what is
                                                    // animating: values 1 to 4 target the lower-row
                                                    // panel, values 5 to 8 the other. The low byte is
                                                    // the animation tick; ticks 0 and 1 leave the panel
                                                    // unchanged.
                                                    int animRow = ratingAnim >> 16 & 0xff;
                                                    if ((lowerRow != 0 && animRow >= 1 && animRow <= 4
                                                            || lowerRow == 0 && animRow >= 5 && animRow <= 8) && (ratingAnim & 0xff) > 1) {
                                                        if ((ratingAnim & 0xff) < 16) {
                                                            rating--;
                                                            lines = altRatingText;
                                                        } else if ((ratingAnim & 0xff) < 32) {
                                                            // From tick 16 to 31 the panel slides right by 8
                                                            // pixels per tick: (tick - 16) << 7 >> 4 equals
                                                            // (tick - 16) * 8, reaching 120 (the box width) at
                                                            // tick 31.
                                                            slideX = (ratingAnim & 0xff) - 16 << 7 >> 4;
                                                            rating--;
                                                            lines = altRatingText;
                                                        } else if ((ratingAnim & 0xff) < 48) {
                                                            // From tick 32 to 47 it slides back in, with the new
                                                            // text but still the old rating. At tick 33 it is
                                                            // 120 pixels out, at tick 47 only 8.
                                                            slideX = 48 - (ratingAnim & 0xff) << 7 >> 4;
                                                            rating--;
                                                        } else if ((ratingAnim & 0xff) > 48 && (ratingAnim >> 1 & 1) == 0) {
                                                            rating--;
                                                        }
                                                    }
                                                }
                                                fillBox(graphics, slideX + 4, boxY, 120, 38, 27);
                                                int length = lines.length;
                                                // The text lines and the star row, together length +
                                                // 1 lines, are centred in the 38-pixel box.
                                                int linesY = boxY + (38 - (length + 1) * lineHeight >> 1);
                                                drawLines(graphics, lines, slideX + 4 + 1, linesY, 20, lineHeight);
                                                int starY = linesY + length * lineHeight;
                                                int starX = slideX + 4 + 1;
                                                for (int star = 0; star < 5; star++) {
                                                    // A star is lit when its index is at most the
                                                    // rating, so a rating of 0 lights one star and -1
                                                    // lights none.
                                                    drawFrame(graphics, imageIds[star <= rating ? 72 : 71], 0, starX + star * 14,
                                                            starY, 20);
                                                }
                                                itemHeight = 40;
                                                break;
                                            }
                                            if ((menuData[pos] & 0x10000) != 0) {
                                                graphics.setColor(0);
                                                graphics.fillRect(4, y, 120, 34);
                                                graphics.fillRect(4, y + 37 + 8, 120, 34);
                                                int iconX = 7;
                                                y += 34;
                                                // One icon is drawn per finished level, or 12 while
                                                // levelOverride is set. Icons go six to a row, then
                                                // wrap 45 pixels down.
                                                for (int icon = 0; icon < (levelOverride == -1 ? levelIndex : (byte) 12); icon++) {
                                                    drawFrame(graphics, imageIds[44], 0, iconX, y, 36);
                                                    int iconWidth = imageWidth(imageIds[44]);
                                                    // The six icons share 114 pixels with five equal
                                                    // gaps. With 16-pixel icons each gap is (114 - 96) /
                                                    // 5 = 3.
                                                    iconX += iconWidth + (114 - iconWidth * 6) / 5;
                                                    if (icon == 5) {
                                                        iconX = 7;
                                                        y += 45;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 100663296: {
                                    // The first two entries of sectionTexts[0] are not counted as
                                    // body lines.
                                    int contentHeight = 4 + (sectionTexts[0].length - 2) * lineHeight;
                                    int boxHeight;
                                    if ((menuData[pos] & 0x4000) != 0) {
                                        boxHeight = minOf(contentHeight,
                                                160 - (y + 20) - lineHeight - ((menuData[pos] & 0x4000) != 0 ? 36 : 0));
                                        y += (160 - (y + 20) - boxHeight >> 1) - 6;
                                    } else {
                                        boxHeight = lineHeight * 6 + 4;
                                        // Without 0x4000 the six-line box is anchored so it ends 2
                                        // pixels above y 104.
                                        y = 104 - boxHeight - 2;
                                    }
                                    drawTile(graphics, 4, y, 120, boxHeight, -1, false);
                                    if ((menuData[pos] & 0x10000) != 0) {
                                        drawString(graphics, texts[menuData[5]][0], 6, y - lineHeight - 1, 20, -1);
                                    } else {
                                        drawString(graphics, sectionTexts[sectionIndex][1], 6, y - lineHeight - 1, 20, -1);
                                    }
                                    if ((menuData[pos] & 0xa000) != 0) {
                                        drawImageAligned(graphics, imageIds[32], 0, 3, 110 + absValue(frameCounter % 6 - 3), y - 3, 36);
                                        drawImageAligned(graphics, imageIds[32], 0, 7, 124 - absValue(frameCounter % 6 - 3), y - 3, 40);
                                    }
                                    itemHeight = boxHeight + 4;
                                    break;
                                }
                                default:
                                    break;
                            }
                            y += itemHeight;
                            itemIndex++;
                        }
                        if (menuId == 21 || menuId == 20) {
                            int freeSpace = 160 - (55 + imageHeight(imageIds[1]));
                            // Two images per slot value: the low byte picks the pair, and bit 8
                            // picks which one of the pair.
                            int slotImage = slotImageIds[((settingsValue & 0xff) << 1) + (settingsValue >> 8 & 1)];
                            int slotHeight = imageHeight(slotImage);
                            // The bar sits under the slot image. It is centred in the space
                            // between y 51 and the height of image 1 subtracted from the screen
                            // height.
                            int barY = 51 + (freeSpace >> 1) + (slotHeight >> 1) - 22 + 5;
                            fillBox(graphics, 22, 51 + (freeSpace >> 1) - (slotHeight >> 1), 84, slotHeight + 8, 26);
                            fillBox(graphics, 30, 51 + (freeSpace >> 1) - (slotHeight >> 1) + 4, 68, slotHeight, 27);
                            // The clip is reset because the box helpers may have narrowed it.
                            graphics.setClip(0, 0, 128, 160);
                            graphics.setColor(-12817047);
                            graphics.fillRect(32, barY, 64, 20);
                            graphics.drawLine(33, barY + 22 - 2, 94, barY + 22 - 2);
                            graphics.drawLine(34, barY + 22 - 1, 93, barY + 22 - 1);
                            drawFrame(graphics, slotImage, 0, 64, 51 + (freeSpace >> 1), 3);
                        }
                    }
                    paintBottomBar(graphics);
                    return;
                }
                case 6:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, 160);
                    return;
                case 12:
                    drawScene(graphics);
                    break;
                default:
                    break;
            }
            return;
        }
        // Loading indicator: a row of fading dots moving along a small bar
        int offset = loadingTick++ % 14 * 3;
        graphics.setColor(-16777216);
        graphics.fillRect(48, 146, 32, 4);
        graphics.setClip(49, 146, 30, 4);
        int[] colors = {-16777116, -13814910, -10918240, -7956035, -5059365, -2097159};
        for (int dot = 0; dot < 6; dot++) {
            graphics.setColor(colors[dot]);
            // Six dots trail leftward 3 pixels apart, their colours fading from the first to the
            // last.
            graphics.fillRect(offset + 48 - dot * 3, 147, 2, 2);
        }
        graphics.setColor(-16774846);
        graphics.setClip(47, 145, 34, 6);
        graphics.drawRect(47, 145, 33, 5);
    }

    private void paintBottomBar(Graphics graphics) {
        graphics.setColor(2114);
        graphics.fillRect(0, 145, 128, 6);
        // A soft-key icon is drawn only when its label exists and the icon index is not negative.
        if (rightSoftKeyLabel != null && rightSoftKeyIcon >= 0) {
            drawFrame(graphics, imageIds[rightSoftKeyIcon], 0, 120, 156, 40);
        }
        if (leftSoftKeyLabel != null && leftSoftKeyIcon >= 0) {
            drawFrame(graphics, imageIds[leftSoftKeyIcon], 0, 8, 156, 36);
        }
    }

    private static void fillBar(Graphics graphics, int startX, int startY, int width, boolean highlight, boolean fullWidth) {
        if (fullWidth) {
            // The full-width bar runs from startX to the last pixel column: from x 9 it is 119
            // pixels wide.
            width = 128 - startX - 1 + 1;
        }
        graphics.setColor(highlight ? 1001472 : 89);
        graphics.fillRect(startX, startY, width, 12);
    }
}
