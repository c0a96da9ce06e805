package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
      private String recordPrefix = "BRRS";
      private byte[][] recordData = new byte[2][];
      private static byte[] soundData;
      private static byte[] levelData;
      private int[][] frameTable;
      private static int[] crcTable;
      private int[] imageKeys = new int[256];
      private static short[][] charMaps = new short[2][];
      private int frameRate = 60;
      private int[] palette = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1, 1667327590, -1};
      private Player[] players = new Player[1];
      private int[] playerStates = new int[1];
      public ResourceLoader host;
      private static int gameState;
      private static int flagsA;
      private static int cameraX2;
      private static int menuFlags = 1;
      private static String titleText;
      private static Thread gameThread;
      private static long lastTickTime;
      private static int cursorX2;
      private int[] currentTable;
      private int currentIndex;
      private static byte[] cardSlots;
      private static int cursorX3;
      private static int cursorY2;
      private static int levelIndex;
      private static int bonusValue;
      private static char[] charBuffer;
      private static int lastKey = -1;
      private static int cursorY3 = -1;
      private static byte activeSlot = -1;
      private static int fontId;
      private static int frameTick;
      private static int animTick2;
      private static int goldAmount;
      private static int highlightFlag;
      private static int cursorFrame;
      private static byte[] pairA = new byte[2];
      private static byte[] pairB = new byte[2];
      private static short[][] frames;
      private static Graphics canvasGraphics;
      private static short baseValue;
      private static int menuSelection = -1;
      private static byte difficulty;
      private static byte currentLevel;
      private static byte[] mixBuffer = new byte[8];
      private static int activeTrack = -1;
      private static int[][] cardTable;
      private static byte focusIndex;
      private static byte selectedSlot;
      private static short[] cardScores = new short[18];
      private static byte[] config = new byte[4];
      private static boolean nightMode;
      private static int[] statCounts = new int[33];
      private static byte startState;
      private static String[][] dialogLines = new String[16][];
      private static int dialogIndex;
      private static byte[] dialogBytes;
      private static byte[] dialogFlags;
      private static int[] menuTable;
      private static int[] flagsL;
      private static int dialogPage;
      private static int blinkPhase;
      private static String[] altLabels;
      private static int lastSelection = -1;
      private static boolean hasBonus;
      private static byte lastSlot;
      private static String[][] creditLines;
      private static int creditIndex;
      private static int creditRows;
      private static byte readyFlag;
      private static byte cheatFlags;
      private static byte modeState;
      private static Image logoImage;
      private static String[] defaultLabels;
      private static String[] buttonLabels;

      private void handleAction(int action, int arg) {
            if (action == -1) {
                  GameScreen.unloadPack(4);
            }
            if (action == 10) {
                  if (this.menuSelection != -1) {
                        this.releaseImage(this.menuSelection);
                        this.menuSelection = -1;
                  }
                  if (this.readyFlag == 1) {
                        if (this.activeSlot == -1) {
                              this.addFlag(21, false, -1);
                              this.addFlag(20, false, -1);
                        }
                        else {
                              this.addFlag(22, false, -1);
                              this.addFlag(20, false, -1);
                        }
                  }
                  else if (this.activeSlot == -1) {
                        this.addFlag(19, false, -1);
                  }
                  else {
                        this.addFlag(22, false, -1);
                  }
                  this.focusIndex = 0;
                  if (this.cardSlots == null) {
                        this.creditLines = null;
                  }
                  else {
                        this.creditLines = new String[this.cardSlots.length][];
                        for (int v = 0; v < this.cardSlots.length; ++v) {
                              // The low 7 bits select the card; bit 0x80 marks a new entry and
                              // adds a "* " before its name.
                              final int u = this.cardSlots[v] & 0x7F;
                              // Out-of-range cards use 4; a stored value of -1 gives 192, which is
                              // then replaced by the current level's entry.
                              this.dialogIndex = 193 + ((u < this.dialogBytes.length) ? this.dialogBytes[u] : 4);
                              if (this.dialogIndex == 192) {
                                    this.dialogIndex = 193 + unnamed.GameScreen.dialogFlags[this.currentLevel << 2];
                              }
                              final String gg = this.getLabel(74);
                              final String aa = this.getLabel(199 + (u << 1));
                              final byte[] tt = this.substitutePlaceholders(199 + (u << 1) + 1);
                              final String[] pp = this.wrapText(tt, GameScreen.fontId, 111);
                              this.creditLines[v] = new String[pp.length + 2];
                              this.creditLines[v][0] = (((this.cardSlots[v] & 0x80) != 0) ? ("* " + aa) : aa);
                              this.creditLines[v][1] = gg;
                              for (int r = 2; r < this.creditLines[v].length; ++r) {
                                    this.creditLines[v][r] = pp[r - 2];
                              }
                        }
                  }
            }
            if (action == 13) {
                  if (this.currentIndex == 14) {
                        this.lastSelection = 1310720;
                  }
                  else {
                        this.lastSelection = this.menuTable[this.cardSlots[this.focusIndex] & 0x7F];
                  }
            }
            if (action == 14) {
                  this.buildTrackMenu();
            }
            if (action == 6) {
                  this.creditIndex = 0;
                  if ((this.modeState == 1 || this.modeState == 2) && !this.containsEntryValue(6, 65554)) {
                        final int l = 65554;
                        final int l2 = 256;
                        final int n = -1000;
                        this.appendTableEntries(6, 6, new int[] { 0x3000000 | 0x100, -1000, -1, l });
                  }
                  this.logoImage = null;
            }
            this.setCurrentTable(action, arg, false);
            int t2;
            if (this.activeSlot != -1) {
                  t2 = 12;
            }
            else {
                  t2 = this.currentLevel;
            }
            this.blinkPhase = 0;
            if (action == 12 && t2 > 0) {
                  final byte b;
                  // Each level uses four bytes of dialogFlags; the second is read here, and bit
                  // (level - 1) of dialogPage records it as already shown so it appears only once.
                  if ((b = unnamed.GameScreen.dialogFlags[(t2 - 1 << 2) + 1]) != 0 && (this.dialogPage >> t2 - 1 & 0x1) == 0x0) {
                        unnamed.GameScreen.dialogPage |= 1 << t2 - 1;
                        // The byte goes in the high half and 2 in the low bits, e.g. b = 3 gives
                        // 0x30002.
                        this.blinkPhase = b << 16 | 0x2;
                        byte b2;
                        if (b >= 1 && b <= 4) {
                              b2 = 1;
                        }
                        else {
                              b2 = 0;
                        }
                        this.altLabels = this.wrapText(this.getLabel(((b2 != 0) ? 91 : 85) + this.cardTable[t2 - 1][(b2 != 0) ? 0 : 1]), GameScreen.fontId, 112);
                  }
            }
            int q = 0;
            if (action == 21) {
                  q = 268435456;
            }
            if (action == 24) {
                  if (this.activeTrack >= 0) {
                        // The slot after each found item holds its label id, which is overwritten
                        // here.
                        this.currentTable[this.findCurrentItem(4) + 1] = 33;
                        this.currentTable[this.findCurrentItem(this.countEntries() - 2) + 1] = 5;
                  }
                  else if (this.nightMode) {
                        this.currentTable[this.findCurrentItem(4) + 1] = 32;
                        this.currentTable[this.findCurrentItem(this.countEntries() - 2) + 1] = 5;
                  }
                  else {
                        this.currentTable[this.findCurrentItem(4) + 1] = 32;
                        this.currentTable[this.findCurrentItem(this.countEntries() - 2) + 1] = 23;
                  }
            }
            else if (action == 25 && this.selectedSlot == 0) {
                  this.currentTable[this.findCurrentItem(1) + 1] = 135;
            }
            this.prepareItems();
            this.animTick2 = 0;
            this.frameTick = 0;
            this.goldAmount = 0;
            if (action == 11) {
                  this.buildStatsMenu();
            }
            this.setMode(0x5 | q);
            this.menuFlags &= 0xFFFFFFEF;
            if (action != 1 && action != 8 && action != 0 && action != 24 && action != 26 && action != 25 && action != 7) {
                  switch (this.currentTable[2]) {
                        case 2: {
                              this.selectSound(199);
                              break;
                        }
                        default: {
                              this.selectSound(-1);
                              break;
                        }
                  }
            }
            int p = -1;
            int p2 = -1;
            int w = 3;
            // Entries are variable length: the low byte of the first word is the entry's length in
            // words, and a zero high byte marks a header entry.
            while (w < this.currentTable.length) {
                  if ((this.currentTable[w] & 0xFF000000) == 0x0) {
                        if (this.currentTable[w + 2] == 0) {
                              // A third word of 0 gives the left header label, anything else the
                              // right one.
                              p = this.currentTable[w + 1];
                        }
                        else {
                              p2 = this.currentTable[w + 1];
                        }
                  }
                  // A low byte of 0 would never advance and loop forever, so every entry must give
                  // a length.
                  w += (this.currentTable[w] & 0xFF);
            }
            this.setHeader((p != -1) ? this.getLabel(p) : null, (p2 != -1) ? this.getLabel(p2) : null);
            if (action == 0 && this.currentTable[1] >> 16 == -1) {
                  this.setHeaderIds(-1, 9);
            }
            if (this.currentIndex == 20 && GameScreen.charBuffer[0] == ' ') {
                  this.setHeader(GameScreen.titleText, null);
            }
            if (action == 13) {
                  this.frameTable[action][3 + this.findItemByFlag(true)] = this.lastSelection;
                  this.setHeaderIds(10, (this.lastSelection != -1) ? 9 : -1);
            }
            if (action != 9 && action != 12) {
                  // Only actions 9 and 12 go on to set the bonus entry and header ids.
                  return;
            }
            this.currentTable[3 + this.findItemByFlag(false)] = (this.hasBonus ? 196608 : 65542);
            this.setHeaderIds(this.hasBonus ? 10 : 5, -1);
      }

      // Gives each text entry of the current table its own slot of wrapped lines.
      private void prepareItems() {
            // Slots count up from 0 and are stored in the entry's third word; at most 16 fit, the
            // size of dialogLines.
            int slot = 0;
            int u = 3;
            while (u < this.currentTable.length) {
                  switch (this.currentTable[u] & 0xFF000000) {
                        case 100663296: {
                              if ((this.currentTable[u] & 0x2000) != 0x0) {
                                    this.buildItemMenu(146 + this.creditIndex, 137 + this.creditIndex);
                                    break;
                              }
                              if ((this.currentTable[u] & 0x8000) != 0x0) {
                                    this.buildItemMenu(157 + this.creditIndex, 155 + this.creditIndex);
                                    break;
                              }
                              this.buildItemMenu(this.currentTable[u + 1], -1);
                              break;
                        }
                        case 16777216:
                        case 33554432:
                        case 50331648:
                        case 83886080: {
                              int wrapWidth = 116;
                              // Entries with any of the flag bits 0x808000 set are wrapped 4
                              // pixels narrower.
                              if ((this.currentTable[u] & 0x808000) != 0x0) {
                                    wrapWidth = 112;
                              }
                              this.currentTable[u + 2] = slot;
                              // -1001 and -1002 use the prebuilt button and default label lists
                              // instead of wrapped text.
                              if (this.currentTable[u + 1] == -1001) {
                                    unnamed.GameScreen.dialogLines[slot++] = unnamed.GameScreen.buttonLabels;
                                    break;
                              }
                              if (this.currentTable[u + 1] == -1002) {
                                    unnamed.GameScreen.dialogLines[slot++] = unnamed.GameScreen.defaultLabels;
                                    break;
                              }
                              final byte[] s = this.substitutePlaceholders(this.currentTable[u + 1]);
                              unnamed.GameScreen.dialogLines[slot++] = this.wrapText(s, GameScreen.fontId, wrapWidth);
                              break;
                        }
                  }
                  u += (this.currentTable[u] & 0xFF);
            }
      }

      private static void loadLevelParams() {
            int t;
            // With an active slot, row 11 of cardTable is used in place of the current level.
            if (unnamed.GameScreen.activeSlot != -1) {
                  t = 11;
            }
            else {
                  t = unnamed.GameScreen.currentLevel;
            }
            // Columns from 2 onward are copied; mixBuffer holds 8, so a row longer than 10 would
            // overflow it.
            for (int i = 2; i < unnamed.GameScreen.cardTable[t].length; ++i) {
                  unnamed.GameScreen.mixBuffer[i - 2] = (byte)unnamed.GameScreen.cardTable[t][i];
            }
      }

      /**
       * The first four mix values go to config and the next two pairs to pairA and pairB.
       */
      private static void copyParams() {
            unnamed.GameScreen.config[0] = unnamed.GameScreen.mixBuffer[0];
            unnamed.GameScreen.config[1] = unnamed.GameScreen.mixBuffer[1];
            unnamed.GameScreen.config[2] = unnamed.GameScreen.mixBuffer[2];
            unnamed.GameScreen.config[3] = unnamed.GameScreen.mixBuffer[3];
            unnamed.GameScreen.pairA[0] = unnamed.GameScreen.mixBuffer[4];
            unnamed.GameScreen.pairA[1] = unnamed.GameScreen.mixBuffer[5];
            unnamed.GameScreen.pairB[0] = unnamed.GameScreen.mixBuffer[6];
            unnamed.GameScreen.pairB[1] = unnamed.GameScreen.mixBuffer[7];
      }

      /**
       * Adds slot n once, at the front of cardSlots, with bit 0x80 set to mark it new; n of -1 or
       * a value already present (compared on the low 7 bits) changes nothing. The other two
       * arguments are not used.
       */
      private static void addFlag(final int n, final boolean b, final int n2) {
            if (n == -1) {
                  return;
            }
            boolean b2 = false;
            if (unnamed.GameScreen.cardSlots != null) {
                  for (int i = 0; i < unnamed.GameScreen.cardSlots.length; ++i) {
                        if ((unnamed.GameScreen.cardSlots[i] & 0x7F) == n) {
                              b2 = true;
                        }
                  }
            }
            if (b2) {
                  return;
            }
            final int n3 = (unnamed.GameScreen.cardSlots != null) ? unnamed.GameScreen.cardSlots.length : 0;
            final byte[] cards = new byte[n3 + 1];
            if (n3 != 0) {
                  // Existing slots shift one place right to free index 0 for the new entry.
                  System.arraycopy(unnamed.GameScreen.cardSlots, 0, cards, 1, n3);
            }
            unnamed.GameScreen.cardSlots = cards;
            unnamed.GameScreen.cardSlots[0] = (byte)(n | 0x80);
      }

      private void buildItemMenu(final int n, final int n2) {
            String[] array;
            if (n == -1001) {
                  array = unnamed.GameScreen.buttonLabels;
            }
            else if (n == -1002) {
                  array = unnamed.GameScreen.defaultLabels;
            }
            else {
                  final String label;
                  if (this.currentIndex == 3) {
                        label = this.expandText(n);
                  }
                  else {
                        label = this.getLabel(n);
                  }
                  array = this.wrapText(label, GameScreen.fontId, 111);
            }
            this.creditLines = new String[1][];
            this.creditLines[0] = new String[array.length + 2];
            // Rows 0 and 1 are the title and subtitle; wrapped text starts at row 2.
            this.creditLines[0][0] = "";
            this.creditLines[0][1] = ((n2 != -1) ? this.getLabel(n2) : "");
            for (int i = 2; i < this.creditLines[0].length; ++i) {
                  this.creditLines[0][i] = array[i - 2];
            }
      }

      private void buildStatsMenu() {
            this.focusIndex = 0;
            this.creditLines = new String[33][];
            for (int i = 0; i < 33; ++i) {
                  final String s = new StringBuffer().append(this.getLabel(96 + i)).toString();
                  String xx = new StringBuffer().append("").append(unnamed.GameScreen.statCounts[i]).toString();
                  // Rows 12 and 13 are formatted with different arguments, and rows 0 to 2, 12 and
                  // 13 show "--" when zero.
                  if (i == 12) {
                        if (unnamed.GameScreen.statCounts[i] == 0) {
                              xx = "--";
                        }
                        else {
                              xx = new StringBuffer().append("").append(this.formatValue(unnamed.GameScreen.statCounts[i], 1)).toString();
                        }
                  }
                  else if (i == 13) {
                        if (unnamed.GameScreen.statCounts[i] == 0) {
                              xx = "--";
                        }
                        else {
                              xx = new StringBuffer().append("").append(this.formatValue(unnamed.GameScreen.statCounts[i], 8)).toString();
                        }
                  }
                  else if (i < 3 && unnamed.GameScreen.statCounts[i] == 0) {
                        xx = "--";
                  }
                  this.creditLines[i] = new String[1];
                  this.creditLines[i][0] = new StringBuffer().append(s).append(" : ").append(xx).toString();
            }
      }

      private void buildTrackMenu() {
            this.creditLines = new String[12][];
            final byte t = unnamed.GameScreen.currentLevel;
            // currentLevel is borrowed as the loop counter so the lookups below read each level's
            // entry, and is restored afterwards.
            GameScreen.currentLevel = 0;
            while (GameScreen.currentLevel < 12) {
                  this.dialogIndex = 193 + ((19 < this.dialogBytes.length) ? this.dialogBytes[19] : 4);
                  if (this.dialogIndex == 192) {
                        this.dialogIndex = 193 + unnamed.GameScreen.dialogFlags[GameScreen.currentLevel << 2];
                  }
                  final String gg = this.getLabel(74);
                  final String aa = this.getLabel(237);
                  final byte[] tt = this.substitutePlaceholders(238);
                  final String[] pp = this.wrapText(tt, GameScreen.fontId, 111);
                  this.creditLines[GameScreen.currentLevel] = new String[pp.length + 2];
                  this.creditLines[GameScreen.currentLevel][0] = aa;
                  this.creditLines[GameScreen.currentLevel][1] = gg;
                  for (int i = 2; i < this.creditLines[GameScreen.currentLevel].length; ++i) {
                        this.creditLines[GameScreen.currentLevel][i] = pp[i - 2];
                  }
                  ++GameScreen.currentLevel;
            }
            GameScreen.currentLevel = t;
      }

      private static String getTitle() {
            int i;
            // The name ends at the first space; a buffer of only spaces gives an empty string.
            for (i = 0; i < unnamed.GameScreen.charBuffer.length && unnamed.GameScreen.charBuffer[i] != ' '; ++i) {}
            if (i == 0) {
                  return "";
            }
            return new String(unnamed.GameScreen.charBuffer, 0, i);
      }

      private void saveState() {
            try {
                  final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                  // The field order written here must match loadState byte for byte, since the
                  // record has no field tags.
                  byteArrayOutputStream.write(unnamed.GameScreen.startState);
                  writeInt(byteArrayOutputStream, unnamed.GameScreen.levelIndex);
                  for (int i = 0; i < 33; ++i) {
                        writeInt(byteArrayOutputStream, unnamed.GameScreen.statCounts[i]);
                  }
                  writeInt(byteArrayOutputStream, unnamed.GameScreen.bonusValue);
                  writeChars(byteArrayOutputStream, unnamed.GameScreen.charBuffer);
                  byteArrayOutputStream.write(unnamed.GameScreen.currentLevel);
                  writeInt(byteArrayOutputStream, unnamed.GameScreen.dialogPage);
                  for (int i = 0; i < 13; ++i) {
                        if (unnamed.GameScreen.flagsL == null) {
                              writeInt(byteArrayOutputStream, 0);
                        }
                        else {
                              writeInt(byteArrayOutputStream, unnamed.GameScreen.flagsL[i]);
                        }
                  }
                  byteArrayOutputStream.write(unnamed.GameScreen.lastSlot);
                  // The slot count is written as one byte, so more than 255 slots would wrap and
                  // make loadState misread every field after it.
                  byteArrayOutputStream.write((unnamed.GameScreen.cardSlots == null) ? 0 : unnamed.GameScreen.cardSlots.length);
                  if (unnamed.GameScreen.cardSlots != null) {
                        for (int i = 0; i < unnamed.GameScreen.cardSlots.length; ++i) {
                              byteArrayOutputStream.write(unnamed.GameScreen.cardSlots[i]);
                        }
                  }
                  byteArrayOutputStream.write(unnamed.GameScreen.activeSlot);
                  byteArrayOutputStream.write(unnamed.GameScreen.readyFlag);
                  byteArrayOutputStream.write(unnamed.GameScreen.difficulty);
                  byteArrayOutputStream.write(unnamed.GameScreen.selectedSlot);
                  for (int i = 0; i < 18; ++i) {
                        byteArrayOutputStream.write(unnamed.GameScreen.cardScores[i] >> 8 & 0xFF);
                        byteArrayOutputStream.write(unnamed.GameScreen.cardScores[i] & 0xFF);
                  }
                  byteArrayOutputStream.close();
                  final byte[] byteArray = byteArrayOutputStream.toByteArray();
                  this.recordData[1] = byteArray;
                  this.saveRecord(1);
            }
            catch (Exception ex) {}
      }

      // Restores progress from the stored record; starts fresh when it is missing or unreadable.
      private void loadState() {
            final byte[] loadRecord = this.loadRecord(1);
            boolean b = false;
            if (loadRecord != null) {
                  try {
                        int n = 0 + 1;
                        unnamed.GameScreen.startState = loadRecord[0];
                        unnamed.GameScreen.levelIndex = readInt2(loadRecord, n);
                        n += 4;
                        for (int i = 0; i < 33; ++i) {
                              unnamed.GameScreen.statCounts[i] = readInt2(loadRecord, n);
                              n += 4;
                        }
                        unnamed.GameScreen.bonusValue = readInt2(loadRecord, n);
                        n += 4;
                        final byte[] array = loadRecord;
                        int n2 = n;
                        final int int2 = readInt2(array, n2);
                        n2 += 4;
                        final char[] chars = new char[int2];
                        for (int j = 0; j < int2; ++j) {
                              chars[j] = (char)(((array[n2++] & 0xFF) << 8) | (array[n2++] & 0xFF));
                        }
                        unnamed.GameScreen.charBuffer = chars;
                        // n2 has walked past the length and the chars; this moves n by the same
                        // amount (4 bytes plus 2 per char, so 16 for a 6-char name).
                        n += ((unnamed.GameScreen.charBuffer.length << 1) + 4);
                        unnamed.GameScreen.currentLevel = loadRecord[n++];
                        unnamed.GameScreen.dialogPage = readInt2(loadRecord, n);
                        n += 4;
                        if (unnamed.GameScreen.flagsL == null) {
                              unnamed.GameScreen.flagsL = new int[13];
                        }
                        for (int k = 0; k < 13; ++k) {
                              unnamed.GameScreen.flagsL[k] = readInt2(loadRecord, n);
                              n += 4;
                        }
                        unnamed.GameScreen.lastSlot = loadRecord[n++];
                        final byte b2;
                        // A count of zero, or a negative byte, leaves cardSlots unchanged from
                        // what it was before loading.
                        if ((b2 = loadRecord[n++]) > 0) {
                              unnamed.GameScreen.cardSlots = new byte[b2];
                              for (int l = 0; l < b2; ++l) {
                                    unnamed.GameScreen.cardSlots[l] = loadRecord[n++];
                              }
                        }
                        unnamed.GameScreen.activeSlot = loadRecord[n++];
                        unnamed.GameScreen.readyFlag = loadRecord[n++];
                        unnamed.GameScreen.difficulty = loadRecord[n++];
                        unnamed.GameScreen.selectedSlot = loadRecord[n++];
                        for (int n3 = 0; n3 < 18; ++n3) {
                              unnamed.GameScreen.cardScores[n3] = (short)(((loadRecord[n++] & 0xFF) << 8) | (loadRecord[n++] & 0xFF));
                        }
                        // Only set once every field has been read, so a short record that throws
                        // part way falls back to a fresh start below.
                        b = true;
                        // Bit 0x4 of levelIndex is always cleared after a successful load, so it
                        // never survives a save and reload.
                        unnamed.GameScreen.levelIndex &= 0xFFFFFFFB;
                  }
                  catch (Exception ex) {}
            }
            if (!b) {
                  // Any fields assigned before a failure are overwritten here or in resetState.
                  unnamed.GameScreen.startState = -1;
                  unnamed.GameScreen.levelIndex = 0;
                  resetState();
                  final int[] statCounts = unnamed.GameScreen.statCounts;
                  statCounts[32] = 0;
                  unnamed.GameScreen.levelIndex |= 0x10;
                  unnamed.GameScreen.levelIndex |= 0x2;
            }
      }

      private static void resetState() {
            final int levelIndex = unnamed.GameScreen.levelIndex;
            // Equals 0xF regardless of bit 0x10000000 in gameState; only in that state are bits
            // 0x17 of the old levelIndex carried over.
            if ((unnamed.GameScreen.gameState & 0xEFFFFFFF) == 0xF) {
                  unnamed.GameScreen.levelIndex |= (levelIndex & 0x17);
            }
            unnamed.GameScreen.bonusValue = 0;
            unnamed.GameScreen.charBuffer = new char[6];
            for (int i = 0; i < 6; ++i) {
                  unnamed.GameScreen.charBuffer[i] = ' ';
            }
            unnamed.GameScreen.flagsL = new int[13];
            unnamed.GameScreen.cardSlots = null;
            for (int j = 0; j < 32; ++j) {
                  unnamed.GameScreen.statCounts[j] = 0;
            }
            final int[] statCounts = unnamed.GameScreen.statCounts;
            final int n = 32;
            // Index 32 is counted up on every reset instead of cleared, unlike indices 0 to 31.
            ++statCounts[n];
            unnamed.GameScreen.readyFlag = 0;
            unnamed.GameScreen.difficulty = 0;
            unnamed.GameScreen.currentLevel = 0;
            unnamed.GameScreen.dialogPage = 0;
            unnamed.GameScreen.activeSlot = -1;
            for (int k = 0; k < unnamed.GameScreen.cardScores.length; ++k) {
                  unnamed.GameScreen.cardScores[k] = 0;
            }
            unnamed.GameScreen.selectedSlot = 0;
            unnamed.GameScreen.creditRows = 0;
            unnamed.GameScreen.cheatFlags = 0;
            unnamed.GameScreen.focusIndex = 0;
            unnamed.GameScreen.lastSlot = 0;
      }

      private static void writeInt(final OutputStream outputStream, final int n) throws IOException {
            // Big-endian: the unsigned shift on the top byte gives 0 to 255 even for negative n.
            outputStream.write(n >>> 24);
            outputStream.write(n >> 16 & 0xFF);
            outputStream.write(n >> 8 & 0xFF);
            outputStream.write(n & 0xFF);
      }

      /**
       * Reads four bytes big-endian starting at n, matching writeInt; the caller must advance its
       * own offset by 4.
       */
      private static int readInt2(final byte[] array, int n) {
            return (array[n++] & 0xFF) << 24 | (array[n++] & 0xFF) << 16 | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF);
      }

      private static void writeChars(final OutputStream outputStream, final char[] array) throws IOException {
            // The length goes first as a four-byte int, then each char as two big-endian bytes.
            writeInt(outputStream, array.length);
            for (int i = 0; i < array.length; ++i) {
                  outputStream.write(array[i] >> 8 & 0xFF);
                  outputStream.write(array[i] & 0xFF);
            }
      }

      public final void keyPressed(final int n) {
            this.handleKey(mapKeyCode(n), true);
            // While menu flag 0x10 is set, each key press also sets bit 30 of cursorX2.
            if ((unnamed.GameScreen.menuFlags & 0x10) != 0x0) {
                  unnamed.GameScreen.cursorX2 |= 1073741824;
            }
      }

      // Only the single player slot exists, so the argument is not used.
      private void stopPlayer(final int n) {
            if (this.players[0] != null) {
                  try {
                        this.playerStates[0] = 0;
                        this.players[0].stop();
                  }
                  catch (Exception ex) {}
            }
      }

}
