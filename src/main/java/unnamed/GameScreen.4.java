package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static byte[] sharedBytes;
    private static byte[][] byteTables;
    private static byte[] dataBytes;
    private int[][] frameIndex;
    private static int[] paletteMap;
    private static int[] indexTable;
    private int[] workBuffer = new int[256];
    private byte[][] blockCache = new byte[128][];
    private static Font[] fonts = new Font[2];
    private static int[] fontValues = new int[2];
    private static short[][] shortTables = new short[2][];
    private static int activeId = -1;
    private static byte[][] byteBlocks;
    private int rate = 60;
    private byte[][] singleBlock = new byte[1][];
    private int[] intHolder = new int[1];
    public AppHost host;
    private static int cameraY;
    private static String titleText;
    private static String bottomText;
    private static int counterValue;
    private static int cursorX2;
    private static int angleSeed;
    private static int frameCount;
    private static int[] columnHeights;
    private int[] currentTable;
    private int currentIndex;
    private int currentItem;
    private static int stateValue;
    private static int fontId;
    private static int frameTick;
    private static int animTick2;
    private static int defense;
    private static int bottomIconIndex;
    private static int[] imageIds = new int[76];
    private static int lineHeight;
    private static byte[] cellTypes;
    private static int[] colorBuffer;
    private static int[] damageTable;
    private static int[] lastBottom;
    private static Image backBuffer;
    private static byte[][] sfxData;
    private static int scrollOffset;
    private static byte activeSlot2;

    /**
     * paletteMap holds pairs of (device key code, game key bit). An unknown code or a missing map
     * gives -1, which handleKey ignores.
     */
    private static int mapKeyCode(int keyCode) {
      if (paletteMap == null) {
        return -1;
      }
      for (int i = 0; i < paletteMap.length; i += 2) {
        if (keyCode == paletteMap[i]) {
          return paletteMap[i + 1];
        }
      }
      return -1;
    }
  
    private void handleKey(int k, boolean pressed) {
      if (k == -1) {
        return;
      }
      // Pressing key bit 8192 hides the screen at once. Its release is not tracked.
      if (k == 8192) {
        if (pressed) {
          hideNotify();
        }
      } else if (pressed) {
        // The soft-key bits are dropped while the matching title or bottom label is empty, so a
        // blank soft key cannot act.
        if ((k & 0x2000000) != 0 && titleText == null) {
          return;
        }
        if ((k & 0x1000000) != 0 && bottomText == null) {
          return;
        }
        cursorX2 |= k;
        angleSeed |= k;
        // Only the low 16 bits are direction or action keys that feed the sequence history. The
        // soft-key bits are left out.
        if ((k & 65535) != 0) {
          // Each key press is shifted into a history of 4-bit codes that is
          // matched against the known sequences below.
          int idx = 0;
          // idx becomes the position of the lowest set bit. The loop ends because k has a set bit
          // in its low 16 bits. Example: k = 8 gives idx = 3.
          while ((k & 1) == 0) {
            k >>= 1;
            idx++;
          }
          // Only the last eight presses fit in the 32-bit history. Older nibbles are shifted out.
          frameCount = (frameCount << 4) | idx;
          if (columnHeights == null) {
            columnHeights =
                new int[] {
                  0,
                  492419,
                  0,
                  4617271,
                  0,
                  1587575,
                  0,
                  469383,
                  0,
                  603015,
                  0,
                  -1,
                  0,
                  -1,
                  0,
                  -1,
                  0,
                  -1,
                  0,
                  -1,
                };
            // Each sequence gets a mask that covers as many nibbles as it has.
            for (int i = 0; i < columnHeights.length; i += 2) {
              int val = columnHeights[i + 1];
              if (val != -1) {
                int nb = 0;
                while (val != 0) {
                  // The shift is masked to 28 bits so the count also ends for negative values.
                  val = (val >> 4) & ((1 << 28) - 1);
                  nb++;
                }
                columnHeights[i] = (1 << (nb << 2)) - 1;
              }
            }
          }
          for (int i = 0; i < columnHeights.length; i += 2) {
            if ((frameCount & columnHeights[i]) == columnHeights[i + 1]) {
              // Each matched sequence sets its own bit in cameraY, by pair index. Bits stay set.
              // Nothing here clears them.
              cameraY |= 1 << (i >> 1);
            }
          }
        }
      } else {
        angleSeed &= ~k;
      }
    }
  
    public final void keyReleased(int keyCode) {
      handleKey(mapKeyCode(keyCode), false);
    }
  
    private boolean isResourceAvailable(String name) {
      try {
        return host.hasResource(name);
      } catch (Exception ex) {
        return false;
      }
    }
  
    private static String requireString(String newValue, boolean required) {
      if (newValue != null) {
        newValue.length();
      }
      return newValue;
    }
  
    /**
     * Table layout: [0] is the entry count and [1] is the saved position of the table that was
     * left. Entries start at 3, and the low byte of an entry's first word is the entry's length in
     * ints.
     */
    private void setCurrentTable(int tableId, int focusCan, boolean reset) {
      currentTable = frameIndex[tableId];
  
      // The return point is stored as (previous table << 16) | previous item.
      if (currentIndex != tableId) {
        currentTable[1] = (currentIndex << 16) | currentItem;
      }
      currentIndex = tableId;
      currentItem = -1;
  
      int logicalIndex = 0;
      for (int i = 3; i < currentTable.length; i += currentTable[i] & 255) {
        if ((currentTable[i] & 0xFF000000) == 0) {
          if (currentTable[i + 2] != 0) {}
        } else if ((currentTable[i] & focusCan) != 0 && currentItem == -1) {
          currentItem = logicalIndex;
        }
        logicalIndex++;
      }
      if (currentItem == -1) {
        currentItem = 0;
      }
    }
  
    /**
     * Returns the array offset of the logicIndex-th entry, or -1 if the table has fewer entries.
     */
    private int findItemOffset(int table, int logicIndex) {
      for (int i = 3; i < frameIndex[table].length; i += frameIndex[table][i] & 255) {
        if (logicIndex-- == 0) {
          return i;
        }
      }
      return -1;
    }
  
    private int findCurrentItem(int logicalIndex) {
      return findItemOffset(currentIndex, logicalIndex);
    }
  
    /**
     * Steps rep selectable entries (bit 256) forward or backward, wrapping around. The selection
     * stays unchanged if a full lap finds too few.
     */
    private void moveSelection(int rep, int startItem, boolean force) {
      int idx = currentItem;
      int total = currentTable[0];
      int dir = rep > 0 ? 1 : -1;
  
      while (true) {
        idx = (idx + dir + total) % total;
  
        int pos = findCurrentItem(idx);
        if ((currentTable[pos] & 256) != 0) {
          if ((rep -= dir) == 0) {
            break;
          }
        }
        if (idx == currentItem) {
          return;
        }
      }
      currentItem = idx;
    }

    private int findItemByFlag(boolean flag) {
      for (int i = 3; i < currentTable.length; i += currentTable[i] & 255) {
        if ((currentTable[i] & 0xFF000000) == 0
            && currentTable[i + 2] == (flag ? 1 : 0)) {
          return i;
        }
      }
      return -1;
    }

    /**
     * The entries are always inserted as logical entry 6 of table 6. tableId is not used. The old
     * table must already hold at least six entries before that point.
     */
    private void appendTableEntries(int tableId, int unused, int[] entries) {
      int[] oldTable = frameIndex[6];
  
      // The low byte of the first word gets the entry length, as the walkers expect.
      entries[0] |= entries.length;

      frameIndex[6] = new int[oldTable.length + entries.length];
      System.arraycopy(oldTable, 0, frameIndex[6], 0, 3);

      // The entry count includes the new entry, so the loop copies every old entry plus the
      // insert.
      frameIndex[6][0]++;
  
      int si = 3;
      int di = 3;

      for (int idx = 0; idx < frameIndex[6][0]; idx++) {
        if (idx != 6) {
          int length = oldTable[si] & 255;
          for (int j = 0; j < length; j++) {
            frameIndex[6][di++] = oldTable[si++];
          }
        } else {
          for (int j = 0; j < entries.length; j++) {
            frameIndex[6][di++] = entries[j];
          }
        }
      }
    }
  
    /**
     * The clip is always the full 128x160 screen, whatever the arguments are.
     */
    private static void clipScreen(Graphics g, int x, int y, int w, int h) {
      g.setClip(x, y, 128, 160);
    }
  
    private int getItemStatus(int slot) {
      if (slot == -1) {
        return 0;
      }
      return getImageProperty(slot, 0, 0, 4);
    }
  
    private int getItemLevel(int slot) {
      if (slot == -1) {
        return 0;
      }
      return getImageProperty(slot, 0, 0, 5);
    }

    private void setHeaderIds(int leftId, int rightId) {
      setHeader(leftId >= 0 ? getLabel(leftId) : null, rightId >= 0 ? getLabel(rightId) : null);
    }

    private void setHeader(String newTitle, String newBottom) {
      // The icon codes are updated on every call. The strings are swapped only when either one
      // differs by value.
      bottomIconIndex = getTextCode(newTitle);
      defense = getTextCode(newBottom);
  
      newTitle = requireString(newTitle, true);
      newBottom = requireString(newBottom, false);
  
      if ((newTitle != titleText && (newTitle == null || !newTitle.equals(titleText)))
          || (newBottom != bottomText
              && (newBottom == null || !newBottom.equals(bottomText)))) {
        titleText = newTitle;
        bottomText = newBottom;
      }
    }

    private int getTextCode(String text) {
      if (text == null) {
        return -1;
      }
      if (text.equals(getLabel(10)) || text.equals(getLabel(11))) {
        return 3;
      } else if (text.equals(getLabel(14))
          || text.equals(getLabel(12))
          || text.equals(getLabel(9))) {
        return 1;
      } else if (text.equals(getLabel(13))) {
        return 2;
      } else if (text.equals(getLabel(5))) {
        return 4;
      } else if (text.equals(getLabel(15))) {
        return -2;
      } else {
        return -1;
      }
    }
  
    // Assembles an 8-bit indexed PNG (IHDR, PLTE, tRNS, IDAT, IEND) in memory.
    // Uncompressed pixel rows are wrapped in stored deflate blocks.
    private Image buildPngImage(
        int w, int h, int bpp, byte[] rawPalette, byte[] rawData, boolean isCompressed) {
      // One byte per pixel at 8-bit indexed depth, so bpl equals w.
      int bpl = (w * 8 + 7) >> 3;
      int dataSize = isCompressed ? rawData.length : (bpl + 1) * h;
      // This is the largest multiple of the row size (filter byte plus pixels) up to 64000. Each
      // stored deflate block then holds whole rows and stays under the 65535-byte block limit.
      // Example: w = 100 gives rows of 101 and blocks of 63933.
      int deflQ = 64000 / (bpl + 1) * (bpl + 1);
      int plen = rawPalette.length >> 2;
      // The 87 fixed bytes cover the signature, the chunk headers and CRCs, the IHDR body, the
      // zlib header and Adler-32. Each block adds a 5-byte header.
      int clen = 87 + 4 * plen + 5 * ((dataSize + deflQ - 1) / deflQ) + dataSize;
      int pos = 0;
      byte[] b = new byte[clen];
  
      pos = writeInt(b, pos, -1991225785);
  
      pos = writeInt(b, pos, 218765834);
      pos = writeInt(b, pos, 13);
      pos = writeInt(b, pos, 1229472850);
  
      pos = writeInt(b, pos, w);
      pos = writeInt(b, pos, h);
      b[pos++] = 8;
      pos = writeInt(b, pos, 50331648);
      // The CRC covers the chunk type plus its body, 4 + 13 = 17 bytes.
      pos = writeInt(b, pos, crc32(b, pos, 17));
  
      pos = writeInt(b, pos, plen * 3);
      pos = writeInt(b, pos, 1347179589);
      // Palette entries are 4 bytes: alpha first, then RGB. RGB goes to PLTE here, and alpha goes
      // to tRNS below.
      for (int i = 0; i < plen; i++) {
        b[pos++] = rawPalette[(i << 2) + 1];
        b[pos++] = rawPalette[(i << 2) + 2];
        b[pos++] = rawPalette[(i << 2) + 3];
      }
      pos = writeInt(b, pos, crc32(b, pos, plen * 3 + 4));
 
      pos = writeInt(b, pos, plen);
      pos = writeInt(b, pos, 1951551059);
      for (int i = 0; i < plen; i++) {
        b[pos++] = rawPalette[(i << 2)];
      }
      pos = writeInt(b, pos, crc32(b, pos, plen + 4));
 
      if (isCompressed) {
        pos =
            writeInt(
                b, pos, rawData.length);
        pos = writeInt(b, pos, 1229209940);
        System.arraycopy(rawData, 0, b, pos, rawData.length);
        pos += rawData.length;
        pos = writeInt(b, pos, crc32(b, pos, rawData.length + 4));
      } else {
        pos =
            writeInt(
                b,
                pos,
                dataSize + 6 + 5 * ((dataSize + deflQ - 1) / deflQ));
        pos = writeInt(b, pos, 1229209940);
        // zlib header for a deflate stream with no preset dictionary.
        b[pos++] = 0x78;
        b[pos++] = (byte) 0xDA;
  
        for (int off = 0; off < dataSize; off += deflQ) {
          int len = dataSize - off;
          if (len > deflQ) {
            len = deflQ;
          }
          // Stored block header: the final-block flag, then LEN little-endian, then its complement
          // NLEN.
          b[pos++] = (byte) (len + off == dataSize ? 1 : 0);
          b[pos++] = (byte) len;
          b[pos++] = (byte) (len >> 8);
          b[pos++] = (byte) ~len;
          b[pos++] = (byte) (~len >> 8);
          for (int y = off / (bpl + 1); y < (off + len) / (bpl + 1); y++) {
            // Filter type 0 (none) starts each row.
            b[pos++] = 0;
            System.arraycopy(rawData, y * bpl, b, pos, bpl);
            pos += bpl;
          }
        }
        // Adler-32 over the stored data, skipping the 5-byte block headers.
        int adler32data = pos;
        int len = dataSize + 5 * ((dataSize - 1) / deflQ);
        int s1 = 1;
        int s2 = 0;
        int blockLeft = deflQ;
        for (int i = pos - len; i < pos; i++) {
          s1 = (s1 + (b[i] & 255)) % 65521;
          s2 = (s2 + s1) % 65521;
          if (--blockLeft == 0) {
            // After each full block, the loop skips the next block's 5-byte header so only pixel
            // data is summed.
            i += 5;
            blockLeft = deflQ;
          }
        }
        pos = writeInt(b, adler32data, (s2 << 16) + s1);
        pos = writeInt(b, pos, crc32(b, pos, dataSize + 15 + 5 * ((dataSize - 1) / deflQ)));
      }
 
      // The empty IEND chunk with its fixed CRC.
      pos = writeInt(b, pos, 0);
      pos = writeInt(b, pos, 1229278788);
      pos = writeInt(b, pos, -1371381630);
  
      Image img;
      return img = Image.createImage(b, 0, b.length);
    }
  
    private static void initBuffers() {
      if (cellTypes == null) {
        cellTypes = new byte[176 * 128];
      }
      if (lastBottom == null) {
        lastBottom = new int[128];
      }
      if (backBuffer == null) {
        backBuffer = Image.createImage(128, 160);
      }
      if (damageTable == null) {
        damageTable = new int[8 * 128];
      }
      if (colorBuffer == null) {
        colorBuffer = new int[64];
      }
    }
  
    private int loadItem(int oldguid, int guid, int id, int slot, boolean increaseRC) {
      if (oldguid != -1) {
        releaseImage(oldguid);
      }
      return cacheImage(guid, id, 1, increaseRC);
    }
  
    private byte[] getImageData(int contentId) {
      // Content ids 18-23 map to sfxData[0..5] and 24-29 to sfxData[6..11] while sfxData is
      // loaded.
      if (sfxData != null && contentId >= 18 && contentId <= 23) {
        return sfxData[contentId - 18];
      }
      if (sfxData != null && contentId >= 24 && contentId <= 29) {
        return sfxData[contentId - 24 + 6];
      }
      return loadRawData(contentId);
    }
  
    private static void fillBox(Graphics g, int x, int y, int w, int h, int color) {
      // Color code 26 selects the frame color. Any other code gives the fill color.
      g.setColor(color == 26 ? 100 : 3905759);
      g.fillRect(x, y, w, h);
    }

    private void drawList(
        Graphics g, int x, int y, int w, int h, String[] m) {

      fillBox(g, x - 2, 80 - lineHeight, 124, h + lineHeight + 2, 26);
      fillBox(g, x, 80, 120, h, 27);

      // Blinks: drawn for 3 of every 8 frames.
      if (animTick2 > 10000 && (frameTick & 7) < 3) {
        drawFrame(g, imageIds[33], 0, x + 120 + 2, 80 - lineHeight, 24);
      }
  
      if (activeSlot2 != -1) {
        int t = (activeSlot2 >> 4) & 15;
        int f = activeSlot2 & 15;
        if (t == 0) {
          f = 0;
        }
        if (imageIds[39 + t] != -1) {
          drawFrame(g, imageIds[39 + t], f, x, 80, 36);
        }
      }

      h -= 4;
  
      int hh = fontHeight(fontId);
      int oh = 0;
      if (m != null) {
        int s =
            m.length % (h / lineHeight) * hh
                + (m.length * hh) / 1;
        // scrollOffset is in 8.8 fixed point. It is clamped between 0 (top) and the offset that
        // shows the end of the text.
        if (scrollOffset > 0) {
          scrollOffset = 0;
        }
        if (scrollOffset < ((4 * lineHeight) - s) << 8) {
          scrollOffset = ((4 * lineHeight) - s) << 8;
        }
        oh = scrollOffset >> 8;
        if (s > h) {
          drawScrollBar(g, x + 120 - 2 - 4, 82, h, -oh, s, false);
        } else {
          // Text that fits is centred vertically and needs no scroll bar.
          oh = (h - s) >> 1;
        }
        g.setClip(x + 2, 82, 120 - 6, h);
        y = oh + 82;
        for (int i = 0; i < m.length; i++) {
          if (y >= 82 - hh && y < h + 4 + 82 - 2 + hh) {
            drawString(g, m[i], x + 2, y, 20, -1);
          }
          y += hh;
        }
        g.setClip(0, 0, 128, 160);
      }
    }
  
   
    /**
     * The first 7 shorts are a header that is copied unchanged. The rest are x,y pairs of a closed
     * path. Each segment is replaced by a cubic Bezier sampled at t = 1/2 and t = 1, so the vertex
     * count doubles. Paths with len <= 7 are returned as they are.
     */
    private static short[] smoothPath(short[] vertices) {
      int len = vertices.length - 2;
      if (len > 7) {
        int newLen = (((len - 5) >> 1) << 2) + 7;
        short[] smoothVertices = new short[newLen];
        for (int i = 0; i < 7; i++) {
          smoothVertices[i] = vertices[i];
        }
        for (int i = 7; i <= len; i += 2) {
          int i0 = i - 2;
          int i1 = i;
          // These indices wrap around the point list, so the first and last segments use
          // neighbours from the other end.
          int i2 = 7 + (i + len - 16) % (len - 5);
          int i3 = 7 + (i - 5) % (len - 5);
          short x0 = vertices[i0];
          short x1 = vertices[i1];
          short x2 = vertices[i2];
          short x3 = vertices[i3];
          short y0 = vertices[i0 + 1];
          short y1 = vertices[i1 + 1];
          short y2 = vertices[i2 + 1];
          short y3 = vertices[i3 + 1];
  
          int d13 = intSqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
          int d20 = intSqrt((x0 - x3) * (x0 - x3) + (y0 - y3) * (y0 - y3));
          int d02 = intSqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
  
          int cp0x, cp0y, cp1x, cp1y;
          // A zero-length chord would divide by zero, so the control point falls back to the
          // endpoint.
          if (d13 != 0) {
            int d = intSqrt((x2 - x0) * (x2 - x0) + (y2 - y0) * (y2 - y0));
            d = d < d02 ? d : d02;
            // The control-point distance is limited to the segment length d02. It is scaled in 8.8
            // fixed point against the neighbour chord, and >> 9 then halves it.
            d = (d << 8) / d13;
            cp0x = x0 + (((x1 - x2) * d) >> 9);
            cp0y = y0 + (((y1 - y2) * d) >> 9);
          } else {
            cp0x = x0;
            cp0y = y0;
          }
          if (d20 != 0) {
            int d = intSqrt((x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
            d = d < d02 ? d : d02;
            d = (d << 8) / d20;
            cp1x = x1 + (((x0 - x3) * d) >> 9);
            cp1y = y1 + (((y0 - y3) * d) >> 9);
          } else {
            cp1x = x1;
            cp1y = y1;
          }
  
          int a1x = 3 * (cp0x - x0);
          int a2x = 3 * (cp1x - cp0x) - a1x;
          int a3x = (x1 - x0) - a1x - a2x;
          int a1y = 3 * (cp0y - y0);
          int a2y = 3 * (cp1y - cp0y) - a1y;
          int a3y = (y1 - y0) - a1y - a2y;
  
          for (int j = 1; j < 3; j++) {
            smoothVertices[((i - 7) >> 1 << 2) + (j << 1) + 5] =
                (short) (x0 + (j * (a1x + ((j * (a2x + ((j * a3x) >> 1))) >> 1)) >> 1));
            smoothVertices[((i - 7) >> 1 << 2) + (j << 1) + 6] =
                (short) (y0 + (j * (a1y + ((j * (a2y + ((j * a3y) >> 1))) >> 1)) >> 1));
          }
        }
        vertices = smoothVertices;
      }
      return vertices;
    }
  }
