package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
	private static byte[] coreData;
	private static byte[] assetBase;
	private static int[] imageScale;
	private int[] crcLookup = new int[256];
	private static int crcValue;
	private static Thread runner;
	private static int originTime;
	private static int deltaTime;
	private static int[] frameTimes;
	private static int selection;
	private static char[] glyphScratch;
	private static int fontId;
	private static int frameCounter;
	private static int playState;
	private static int[] imageIndexes = new int[76];
	private static byte[] holePars;
	private static byte[] surfaceProperties;
	private static byte[] bonusLevels = new byte[2];
	private static int minTileX;
	private static int minTileY;
	private static int maxTileX;
	private static int maxTileY;
	private static short[][] zone;
	private static short[] boundaryPoints;
	private static int fontHeight;
	private static int[] iconIds;
	private static int meterType;
	private static int swingPower;
	private static int swingMarker;
	private static int powerLimit;
	private static int dialAngle;
	private static int ballSpeed;
	private static int verticalSpeed;
	private static int terrainType;
	private static int scrollX;
	private static int scrollY;
	private static int contentWidth;
	private static int contentHeight;
	private static int viewHeight;
	private static int viewWidth;
	private static int matchStatus;
	private static String[] cardLabels;
	private static int[] scoreTable;
	private static byte[] cardRows;
	private static Image[] dialImages = new Image[4];
	private static byte[] dialOffsets;
	private static byte courseIndex;
	private static boolean showHints;
	private static int hintFlags;
	private static int[][] courses;
	private static byte skillLevel;
	private static byte assistMode;
	private static byte backspin;
	private static byte currentHole;
	private static byte[] playerAttributes = new byte[4];

	// Scorecard: hole numbers, pars and every shown player's strokes, scrollable in both directions
	private void drawScorecard(Graphics graphics) {
		if (cardLabels == null) {
			return;
		}
		graphics.setClip(0, 0, 128, 160);
		// Course types 2 and 4 use match play, types 4 and 5 show player icons.
		int matchPlay = courses[courseIndex][0] != 2 && courses[courseIndex][0] != 4 ? 0 : 1;
		int showIcons = courses[courseIndex][0] != 4 && courses[courseIndex][0] != 5 ? 0 : 1;
		// Only course slots 0 and 1 hide every row but the last.
		int showAllRows = (3 >> courseIndex & 1) == 0 ? 1 : 0;
		int holeCount = courses[courseIndex][1];
		// Each player owns holeCount + 1 entries after the type and hole count.
		int playerCount = (courses[courseIndex].length - 2) / (holeCount + 1);
		// Nine or more holes add subtotal and total columns: 9 holes give 11 columns, 18 give 21.
		int columnCount = holeCount < 9 ? holeCount + 1 : holeCount == 9 ? 11 : 21;
		int holeWidth = textWidth(fontId, "00") + 4;
		int totalWidth = textWidth(fontId, cardLabels[3]) + 4;
		int diffWidth = textWidth(fontId, "+/-") + 2;
		drawPanel(graphics, 8, 21 - fontHeight, 112, 106 + fontHeight + 2, 26);
		drawPanel(graphics, 10, 25, 108, 102, 27);
		drawText(graphics, getLabel(163), 64, 25 - fontHeight, 17, -1);
		int titleWidth = textWidth(fontId, cardLabels[0]);
		int titleX = 65;
		if (titleWidth > 106) {
			// a title wider than the card scrolls inside a clip
			titleX = 65 + ((titleWidth - 106 >> 1) - marqueeOffset(106, titleWidth));
			graphics.setClip(11, 29, 106, fontHeight);
		}
		drawText(graphics, cardLabels[0], titleX, 29, 17, -1);
		if (titleWidth > 106) {
			graphics.setClip(0, 0, 128, 160);
		}
		int modeY = 29 + fontHeight;
		drawText(graphics, cardLabels[matchPlay != 0 ? 12 : 11], 64, modeY, 17, -1);
		int firstLegendY = modeY + fontHeight;
		int firstLegendX = 128 - (8 + textWidth(fontId, cardLabels[10])) >> 1;
		drawIcon(graphics, iconIds[1], 0, firstLegendX, firstLegendY + (fontHeight >> 1) + 1, 18);
		firstLegendX += 8;
		drawText(graphics, cardLabels[10], firstLegendX, firstLegendY, 20, -1);
		int secondLegendY = firstLegendY + fontHeight;
		int secondLegendX = 128 - (8 + textWidth(fontId, cardLabels[9])) >> 1;
		drawIcon(graphics, iconIds[2], 0, secondLegendX, secondLegendY + (fontHeight >> 1) + 1, 18);
		secondLegendX += 8;
		drawText(graphics, cardLabels[9], secondLegendX, secondLegendY, 20, -1);
		int tableY = secondLegendY + fontHeight;
		int nameWidth = maxOf(textWidth(fontId, cardLabels[1]), textWidth(fontId, cardLabels[7]));
		for (int label = 15; label < playerCount + 15; label++) {
			nameWidth = maxOf(nameWidth, textWidth(fontId, cardLabels[label]));
		}
		int tableTop = tableY;
		graphics.setColor(-14966273);
		graphics.fillRect(12, tableY, viewWidth + nameWidth + 4, fontHeight);
		drawText(graphics, cardLabels[5], 14, tableY, 20, -1);
		graphics.setClip(14, tableY + fontHeight + 2, nameWidth, viewHeight);
		// Scroll values are 8.8 fixed point; only the whole part moves the rows.
		int parRowY = tableY + (fontHeight + 2 - (scrollY >> 8));
		drawText(graphics, cardLabels[13], 14, parRowY, 20, -1);
		int nameY = parRowY + fontHeight;
		if (playerCount > 1) {
			for (int player = 0; player < 2; player++) {
				drawIcon(graphics, iconIds[3], 0, 14, nameY, 20);
				drawText(graphics, cardLabels[player + 15], 14, nameY, 20, -1);
				nameY += fontHeight;
			}
			drawIcon(graphics, iconIds[3], 0, 14, nameY, 20);
			drawText(graphics, cardLabels[7], 14, nameY, 20, -1);
			int secondNameY = nameY + fontHeight;
			drawIcon(graphics, iconIds[4], 0, 14, secondNameY, 20);
			drawText(graphics, cardLabels[17], 14, secondNameY, 20, -1);
			int thirdNameY = secondNameY + fontHeight;
			drawIcon(graphics, iconIds[4], 0, 14, thirdNameY, 20);
			drawText(graphics, cardLabels[1], 14, thirdNameY, 20, -1);
			int fourthNameY = thirdNameY + fontHeight;
			drawIcon(graphics, iconIds[4], 0, 14, fourthNameY, 20);
			drawText(graphics, cardLabels[8], 14, fourthNameY, 20, -1);
		} else {
			if (showAllRows != 0) {
				drawText(graphics, cardLabels[15], 14, nameY, 20, -1);
				nameY += fontHeight;
			}
			drawText(graphics, cardLabels[1], 14, nameY, 20, -1);
		}
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(-14966273);
		graphics.drawLine(nameWidth + 14 + 1, tableTop + fontHeight + 2, nameWidth + 14 + 1,
				tableTop + fontHeight + 2 + viewHeight);
		graphics.drawLine(nameWidth + 14 + 2, tableTop + fontHeight + 4, nameWidth + 14 + 2,
				tableTop + fontHeight + 4 + viewHeight);
		int columnsLeft = nameWidth + 14 + 2;
		int columnsTop = tableTop + fontHeight + 2;
		int columnX = 14 + (nameWidth + 2 - (scrollX >> 8));
		int holeIndex = 0;
		int firstLead = 0;
		int secondLead = 0;
		for (int column = 0; column < columnCount; column++) {
			int headY = tableTop;
			int isTotal = 0;
			String heading = "";
			if (holeCount < 9) {
				if (column == columnCount - 1) {
					isTotal = 1;
					heading = cardLabels[4];
				}
			} else if (column == 9) {
				isTotal = 1;
				heading = courses[courseIndex][2] == 1 ? cardLabels[3] : cardLabels[2];
			} else if (column == 10 && holeCount == 9) {
				isTotal = 1;
				heading = cardLabels[4];
			} else if (column == 19) {
				isTotal = 1;
				heading = cardLabels[2];
			} else if (column == 20) {
				isTotal = 1;
				heading = cardLabels[4];
			}
			graphics.setClip(columnsLeft + 1, 0, viewWidth - 1, 160);
			if (isTotal != 0) {
				drawText(graphics, heading, columnX + (totalWidth >> 1), headY, 17, -1);
				int scoreIndex = holeIndex;
				// Headings are matched by reference against the label array, so they must be the
				// same String objects.
				if (heading == cardLabels[3]) {
					scoreIndex = 18;
				} else if (heading == cardLabels[2]) {
					scoreIndex = 19;
				} else if (heading == cardLabels[4]) {
					drawText(graphics, "+/-", columnX + totalWidth + (diffWidth >> 1), headY, 17, -1);
					scoreIndex = 20;
				}
				int parY = headY + (fontHeight + 2 - (scrollY >> 8));
				graphics.setClip(columnsLeft + 1, columnsTop, viewWidth - 1, viewHeight);
				drawText(graphics, new StringBuffer().append("").append(scoreTable[scoreIndex]).toString(),
						columnX + (totalWidth >> 1), parY, 17, -1);
				int playerY = parY + fontHeight;
				for (int row = 0; row < cardRows.length; row++) {
					if (showAllRows != 0 || row == cardRows.length - 1) {
						if (showIcons != 0) {
							drawIcon(graphics, iconIds[row < 3 ? 3 : 4], 0, columnX + (totalWidth >> 1), playerY, 17);
						}
						drawText(graphics,
								new StringBuffer().append("").append(scoreTable[22 * (cardRows[row] & 0x7f) + scoreIndex])
										.toString(),
								columnX + (totalWidth >> 1), playerY, 17, -1);
						if (scoreIndex == 20) {
							String diffText = new StringBuffer().append("")
									.append(scoreTable[22 * (cardRows[row] & 0x7f) + scoreIndex + 1]).toString();
							if (scoreTable[22 * (cardRows[row] & 0x7f) + scoreIndex + 1] == 0) {
								// A difference of zero shows label 14 instead of "0".
								diffText = cardLabels[14];
							} else if (scoreTable[22 * (cardRows[row] & 0x7f) + scoreIndex + 1] > 0) {
								diffText = new StringBuffer().append("+").append(diffText).toString();
							}
							drawText(graphics, diffText, columnX + totalWidth + (diffWidth >> 1), playerY, 17, -1);
						}
						playerY += fontHeight;
					}
				}
				columnX += totalWidth;
			} else {
				int hole = courses[courseIndex][holeIndex + 2];
				drawText(graphics, new StringBuffer().append("").append(hole).toString(), columnX + (holeWidth >> 1),
						headY, 17, -1);
				if (holeIndex == currentHole) {
					drawIcon(graphics, imageIndexes[37], 0, columnX + (holeWidth >> 1), headY + (fontHeight >> 1) + 1, 3);
				}
				int parY = headY + (fontHeight + 2 - (scrollY >> 8));
				graphics.setClip(columnsLeft + 1, columnsTop, viewWidth - 1, viewHeight);
				drawText(graphics, new StringBuffer().append("").append(holePars[hole - 1]).toString(),
						columnX + (holeWidth >> 1), parY, 17, -1);
				int playerY = parY + fontHeight;
				// Leads are tallied for every hole column reached, including holes after
				// currentHole, whose scores are not drawn.
				if (scoreTable[22 * (playerCount + 2) + holeIndex] < scoreTable[22 * (playerCount + 3) + holeIndex]) {
					firstLead++;
					secondLead--;
				} else if (scoreTable[22 * (playerCount + 2) + holeIndex] > scoreTable[22 * (playerCount + 3)
						+ holeIndex]) {
					firstLead--;
					secondLead++;
				}
				if (holeIndex <= currentHole) {
					for (int row = 0; row < cardRows.length; row++) {
						if (showAllRows != 0 || row == cardRows.length - 1) {
							if (matchPlay == 0 || (cardRows[row] & 0x80) == 0) {
								// Row 0 of scoreTable holds the reference score the arrow icons
								// compare against.
								if (scoreTable[22 * (cardRows[row] & 0x7f) + holeIndex] < scoreTable[holeIndex]) {
									drawIcon(graphics, iconIds[2], 0, columnX + (holeWidth - 7 >> 1),
											playerY + (fontHeight - 4 >> 1) + 1, 20);
								} else if (scoreTable[22 * (cardRows[row] & 0x7f) + holeIndex] > scoreTable[holeIndex]) {
									drawIcon(graphics, iconIds[1], 0, columnX + (holeWidth - 7 >> 1),
											playerY + (fontHeight - 4 >> 1) + 1, 20);
								}
							}
							if (matchPlay != 0 && (cardRows[row] & 0x80) != 0 && matchStatus > 0) {
								int lead;
								if ((lead = (cardRows[row] & 0x7f) == playerCount + 2 ? firstLead : secondLead) == 0) {
									drawText(graphics, cardLabels[6], columnX + (holeWidth >> 1), playerY, 17, -1);
								} else if (absOf(lead) > 9) {
									drawText(graphics, lead > 0 ? "++" : "  ", columnX + (holeWidth >> 1), playerY, 17, -1);
								} else {
									drawText(graphics,
											lead > 0 ? new StringBuffer().append("+").append(lead).toString() : "  ",
											columnX + (holeWidth >> 1), playerY, 17, -1);
								}
							} else {
								drawText(graphics,
										new StringBuffer().append("").append(scoreTable[22 * (cardRows[row] & 0x7f) + holeIndex])
												.toString(),
										columnX + (holeWidth >> 1), playerY, 17, -1);
							}
							playerY += fontHeight;
						}
					}
				}
				columnX += holeWidth;
				holeIndex++;
			}
		}
		int barTop = columnsTop;
		graphics.setClip(0, 0, 128, 160);
		if (contentHeight > viewHeight) {
			drawScrollBar(graphics, nameWidth + 14 + viewWidth + 4 + 1, barTop, viewHeight, scrollY >> 8, contentHeight, false);
		}
		if (contentWidth > viewWidth) {
			drawScrollBar(graphics, nameWidth + 14 + 2, barTop + viewHeight + 4, viewWidth, scrollX >> 8, contentWidth, true);
		}
	}

	private static void drawScrollBar(Graphics graphics, int x, int y, int length, int position, int total,
			boolean horizontal) {
		int track;
		int thumb;
		// Thumb length is the track scaled by the visible fraction, never under 2 pixels; e.g.
		// length 60, total 120 gives track 56 and thumb 28.
		if ((thumb = (track = length - 4) * length / total) < 2) {
			thumb = 2;
		}
		// Maps the scroll position onto the free track; divides by zero when total equals length,
		// so callers draw the bar only when the content is longer than the view.
		int offset = position * (track - thumb) / (total - length);
		if (horizontal) {
			graphics.setColor(100);
			graphics.fillRect(x, y, length, 5);
			y++;
			int thumbX = x + (offset + 2);
			graphics.setColor(2714525);
			graphics.fillRect(thumbX, y, thumb, 3);
			return;
		}
		graphics.setColor(100);
		graphics.fillRect(x, y, 5, length);
		x++;
		int thumbY = y + (offset + 2);
		graphics.setColor(6270180);
		graphics.fillRect(x, thumbY, 3, thumb);
	}

	private String formatDistance(int distance, int surface) {
		// Distances are 8.8 fixed point; under 256, or on surface 8, label 338 gets the value
		// times 3 instead of the whole part, e.g. 128 becomes 384 >> 8 = 1.
		return distance >= 256 && surface != 8 ? substitutePlaceholder(4, getLabel(337), String.valueOf(distance >> 8))
				: substitutePlaceholder(4, getLabel(338), String.valueOf(distance * 3 >> 8));
	}

	private void drawDial(Graphics graphics, int x, int y) {
		// powerLimit is 8.8 fixed point, so 256 maps to a 180 degree dial and 128 to 90.
		GameScreen.dialAngle = 180 * powerLimit >> 8;
		int height = dialImages[0].getHeight();
		graphics.drawImage(dialImages[0], x - 27, y - (height >> 1), 20);
		int overlay = meterType == 25 ? 1 : meterType == 47 ? 2 : 3;
		if (skillLevel != 16 && playState == 3) {
			graphics.drawImage(dialImages[overlay], x - 27 + dialOffsets[overlay - 1 << 1],
					y - (height >> 1) + dialOffsets[(overlay - 1 << 1) + 1], 20);
		}
		int left = x - 29;
		int top = y - ((height >> 1) + 2);
		height++;
		int power = GameScreen.swingPower;
		int marker = GameScreen.swingMarker;
		// values past the turning point swing back down
		if (power > powerLimit + 32) {
			// Mirrors about powerLimit + 32, e.g. limit 224 and power 300 fold to 512 - 300 = 212.
			power = (powerLimit + 32 << 1) - power;
		}
		// The folded value maps linearly so that the turning point lands 24 degrees past
		// dialAngle.
		int powerAngle = power * (GameScreen.dialAngle + 24) / (powerLimit + 32);
		if (marker > powerLimit + 32) {
			marker = (powerLimit + 32 << 1) - marker;
		}
		int markerAngle = marker * (GameScreen.dialAngle + 24) / (powerLimit + 32);
		// colour, angle, x offset of the first and second line, inner inset
		int[] needles = {15876884, markerAngle, 0, 1, 12};
		for (int needle = 0; needle < needles.length / 5; needle++) {
			int angle = needles[needle * 5 + 1];
			graphics.setColor(needles[needle * 5]);
			// Needles shorten as they swing away from 0: 80 at 0 degrees, 32 at 180; angles over
			// 180 count from 360.
			int reach = 80 - (angle < 0 ? -angle : angle > 180 ? 360 - angle : angle) * 48 / 180;
			int sin = sinDegrees(angle);
			int cos = cosDegrees(angle);
			// Sine and cosine are scaled by 256 and the inset by 256, so >> 18 leaves 256 * 256 *
			// 4; the 27-pixel radius therefore comes out at a quarter per unit, and the y axis
			// uses half the image height less 2.
			int x1 = 27 - (sin * (256 - needles[needle * 5 + 4]) * 27 >> 18) + 1;
			int y1 = (height >> 1) + (cos * (256 - needles[needle * 5 + 4]) * ((height >> 1) - 2) >> 18) + 1;
			int x2 = 27 - (sin * (256 - reach + needles[needle * 5 + 4]) * 27 >> 18) + 1;
			int y2 = (height >> 1) + (cos * (256 - reach + needles[needle * 5 + 4]) * ((height >> 1) - 2) >> 18) + 1;
			graphics.drawLine(left + x1 + needles[needle * 5 + 2], top + y1, left + x2 + needles[needle * 5 + 2], top + y2);
			graphics.drawLine(left + x1 + needles[needle * 5 + 3], top + y1, left + x2 + needles[needle * 5 + 3], top + y2);
		}
		// Hint icons blink, showing on 4 of every 8 frames.
		if (showHints && (hintFlags & 0x10000100) != 0 && (frameCounter & 7) > 3) {
			int angle = GameScreen.dialAngle;
			int sin = sinDegrees(angle);
			int cos = cosDegrees(angle);
			// sin << 8 stands for a full-length radius with no inset.
			drawIcon(graphics, imageIndexes[37], 0, left + (27 - ((sin << 8) * 27 >> 18) + 1) + 2,
					top + ((height >> 1) + ((cos << 8) * ((height >> 1) - 2) >> 18) + 1) + 2, 3);
		}
		if (showHints && (hintFlags & 0x20000200) != 0 && (frameCounter & 7) > 3) {
			int sin = sinDegrees(0);
			int cos = cosDegrees(0);
			drawIcon(graphics, imageIndexes[37], 0, left + (27 - ((sin << 8) * 27 >> 18) + 1) + 2,
					top + ((height >> 1) + ((cos << 8) * ((height >> 1) - 2) >> 18) + 1) + 2, 33);
		}
		graphics.setColor(15876884);
		int step = powerAngle < 0 ? -1 : 1;
		// Fills the arc one degree at a time towards powerLimit's sign; powerAngle 0 draws
		// nothing.
		for (int angle = 0; angle != powerAngle; angle += step) {
			int reach = 80 - (angle < 0 ? -angle : angle > 180 ? 360 - angle : angle) * 48 / 180;
			int sin = sinDegrees(angle);
			int cos = cosDegrees(angle);
			int x1 = 27 - (sin * 244 * 27 >> 18) + 1;
			int y1 = (height >> 1) + (cos * 244 * ((height >> 1) - 2) >> 18) + 1;
			int x2 = 27 - (sin * (256 - reach + 12) * 27 >> 18) + 1;
			int y2 = (height >> 1) + (cos * (256 - reach + 12) * ((height >> 1) - 2) >> 18) + 1;
			graphics.drawLine(left + x1, top + y1, left + x2, top + y2);
			graphics.drawLine(left + x1 + 1, top + y1, left + x2 + 1, top + y2);
		}
	}

	// Simulates the ball's bounces and roll; returns the distance rounded to 5
	private int computeRollDistance() {
		int height = 0;
		int distance = 0;
		// Only terrain 8 keeps its own bounce row; every other terrain uses row 1.
		int surface = terrainType == 8 ? 8 : 1;
		// computeGain is expected to set ballSpeed and verticalSpeed before the loop reads them.
		computeGain(false);
		// Runs until the ball has landed and its speed is at or below 4096 (16.0 in 8.8); a speed
		// that never falls would not end, so bounce must stay under 256.
		while (ballSpeed > 4096 || height > 0) {
			distance += ballSpeed >> 8;
			// Gravity of 5.0 per step in 8.8 fixed point.
			verticalSpeed -= 1280;
			if ((height += verticalSpeed >> 8) < 0) {
				int bounce = surfaceProperties[surface * 5] & 0xff;
				// Backspin cuts the kept speed fraction by 16/256 on every bounce, but never below
				// 16.
				if (backspin > 0 && bounce > 16) {
					bounce -= 16;
				}
				height = 0;
				ballSpeed = ballSpeed * bounce >> 8;
				// Reverses the vertical speed, divides it by the surface damping in whole units
				// and rounds to whole 8.8 steps; a damping byte of 0 throws.
				verticalSpeed = -(verticalSpeed >> 8) / surfaceProperties[surface * 5 + 3] << 8;
				continue;
			}
			// Airborne steps lose about 2.3 percent of speed (250/256).
			ballSpeed = ballSpeed * 250 >> 8;
		}
		// distance is summed in 8.8, so >> 8 gives units; +2 then / 5 * 5 rounds to the nearest 5,
		// e.g. 27 gives 25 and 28 gives 30.
		return ((distance >> 8) + 2) / 5 * 5;
	}

	private static int computeChance(int bias) {
		byte level;
		int percent;
		if ((level = GameScreen.skillLevel) <= 4) {
			// Levels 0 to 4 give 11 to 15 percent, 5 to 13 give 25 to 49 in steps of 3, 14 and 15
			// give 60 and 70, anything higher 5.
			percent = 10 + (level + 1);
		} else if (level <= 13) {
			percent = 25 + (level + 1 - 5) * 3;
		} else if (level == 14) {
			percent = 60;
		} else if (level == 15) {
			percent = 70;
		} else {
			percent = 5;
		}
		if (assistMode != 0) {
			// Assist halves the shortfall from 100, e.g. 25 becomes 63 with integer shifting (100
			// - 37).
			percent = 100 - (100 - percent >> 1);
		}
		// Attributes 2 and 3 and bonus level 1 raise the percent in 1/256 steps, e.g. attribute 2
		// of 4 adds 24/256.
		int aim = percent * (256 + playerAttributes[2] * 6 + (playerAttributes[3] << 1) + bonusLevels[1] * 3) >> 8;
		// Mode 4 returns a sure 100 regardless of the computation above.
		if (assistMode == 4) {
			return 100;
		}
		// Blends bias squared with aim squared, weighted by bias; bias 100 gives 100, bias 0 gives
		// aim squared / 100.
		return (bias * bias + (100 - bias) * (aim * aim) / 100) / 100;
	}

	// -2 outside the course, else the id of the topmost zone under the point, 0 for none
	private int getZoneAt(int x, int y) {
		int tileX = x >> 4;
		int tileY = y >> 4;
		int outside;
		// The bounds are kept in units 16 times coarser than the tile, so tiles are compared
		// against them shifted left by 4.
		if (tileX >= minTileX << 4 && tileY >= minTileY << 4 && tileX < maxTileX << 4 && tileY < maxTileY << 4) {
			if (boundaryPoints != null) {
				// even-odd crossing test against the course boundary
				int last = boundaryPoints.length - 2;
				// Coordinates are doubled and offset by 1 so no vertex lies exactly on the test
				// line, which keeps the product sign test free of zero cases.
				int previous = (boundaryPoints[6] - tileY << 1) - 1;
				int inside = 0;
				// Points start at index 5 as x,y pairs; the last pair is left out, so the list
				// must repeat its first point at the end to close the polygon.
				for (int k = 5; k < last; k += 2) {
					int current = (boundaryPoints[k + 3] - tileY << 1) - 1;
					// A negative product means this edge crosses the point's row; the
					// cross-product sign then tells whether the crossing lies to one side.
					if (previous * current < 0) {
						if (previous > 0) {
							if (((boundaryPoints[k] - tileX << 1) - 1) * (previous - current)
									- previous * (boundaryPoints[k] - boundaryPoints[k + 2] << 1) > 0) {
								inside = inside == 0 ? 1 : 0;
							}
						} else if (((boundaryPoints[k + 2] - tileX << 1) - 1) * (current - previous)
								- current * (boundaryPoints[k + 2] - boundaryPoints[k] << 1) > 0) {
							inside = inside == 0 ? 1 : 0;
						}
					}
					previous = current;
				}
				// A point over an odd number of crossings is inside; with no boundary list every
				// point inside the bounds counts as on course.
				outside = inside == 0 ? 1 : 0;
			} else {
				outside = 0;
			}
		} else {
			outside = 1;
		}
		if (outside != 0) {
			return -2;
		}
		int cellX = x >> 4;
		int cellY = y >> 4;
		// Searched from the last zone down so that later zones take precedence where they overlap.
		for (int z = zone.length - 1; z >= 0; z--) {
			if (cellX >= zone[z][1] && cellY >= zone[z][2] && cellX <= zone[z][3] && cellY <= zone[z][4]
					|| zone[z][1] == zone[z][2]) {
				int last = zone[z].length - 2;
				int previous = (zone[z][6] - cellY << 1) - 1;
				int inside = 0;
				for (int k = 5; k < last; k += 2) {
					int current = (zone[z][k + 3] - cellY << 1) - 1;
					if (previous * current < 0) {
						if (previous > 0) {
							if (((zone[z][k] - cellX << 1) - 1) * (previous - current)
									- previous * (zone[z][k] - zone[z][k + 2] << 1) > 0) {
								inside = inside == 0 ? 1 : 0;
							}
						} else if (((zone[z][k + 2] - cellX << 1) - 1) * (current - previous)
								- current * (zone[z][k + 2] - zone[z][k] << 1) > 0) {
							inside = inside == 0 ? 1 : 0;
						}
					}
					previous = current;
				}
				if (inside != 0) {
					return zone[z][0];
				}
			}
		}
		return 0;
	}
}
