package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.cyreria.SkinnerMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    private final static boolean ENABLED = true;
    private final static boolean DISABLED = false;
    
    private final static int DEFAULT_VOLUME = 60;

    private static long randomSeed;
    private String recordPrefix = "BRRS";
    private byte[][] recordData = new byte[2][];
    private static byte[] resIndexTable;
    private static byte[] packTable;
    private static byte[][] packCache;
    private static byte[] langCodes;
    private int[][] menuTables;
    private static int[] keyMap;
    private static Class resourceClass;
    private static int[] crcTable;
    private int[] imageKeys = new int[256];
    private int[] imageSizes = new int[256];
    private Image[][] frameImages = new Image[128][];
    private byte[][] frameTables = new byte[128][];
    // true when an image's frames are stored as separate images instead of regions of one sheet
    private boolean[] imageIsMultiFrame = new boolean[128];
    private static short[] transformTable;
    private static Font[] fonts = new Font[2];
    private static int[] fontColors = new int[2];
    private static int[] fontImageSlots = new int[2];
    private static short[][] charMaps = new short[2][];
    private static int currentFont = -1;
    private static byte[][] textRecords;
    private static long vibrateUntil;
    private int soundVolume = DEFAULT_VOLUME;
    // header signature and mask pairs, in the order of mimeTypes
    private int[] audioMagic = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1, 1667327590, -1};
    private String[] mimeTypes = {"audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav", "audio/x-caf"};
    private byte[][] soundClips = new byte[1][];
    private int[] soundKeys = new int[1];
    private Player[] players = new Player[1];
    private int[] playerLoops = new int[1];
    private int[] playerPriority = new int[1];
    public GameMidlet host;
    private static int gameState;
    private static int keysPressed;
    private static int keysHeld;
    private static int cheatBits;
    private static int screenFlags = 1;
    private static String rightSoftLabel;
    private static String leftSoftLabel;
    private static Thread gameThread;
    private static long tickClock;
    private static long lastTickTime;
    private static int loadProgress;
    private static int pressedGather;
    private static int heldGather;
    private static int keyHistory;
    private static int[] cheatTable;
    private int[] menuData;
    private int menuId;
    private int menuItem;
    private static byte[] cardSlots;
    private static int holePanelSlideX;
    private static int holePanelSlideY;
    private static int windPanelSlideX;
    private static int windPanelSlideY;
    private static int options;
    private static int playerProfile;
    private static char[] playerName;
    private static int lastSoundKey = -1;
    private static int musicKey = -1;
    private static byte activeSlot = -1;
    private static int fontId;
    private static int stateFrames;
    private static int stateMillis;
    private static int marqueeMillis;
    private static int splashMillis;
    private static int splashIndex;
    private static int shotPhase;
    private static int leftSoftIcon;
    private static int rightSoftIcon;
    private static int[] imageIds = new int[76];
    private static int[] holeDataIds;
    private static int[] holeBoundaryIds;
    private static byte[] holePars;
    private static byte[] terrainProps;
    private static byte[] attrPairA = new byte[2];
    private static byte[] attrPairB = new byte[2];
    private static byte doglegCount;
    private static int mapWidth;
    private static int mapHeight;
    private static int courseMinX;
    private static int courseMinY;
    private static int courseMaxX;
    private static int courseMaxY;
    private static int mapScale;
    private static short[][] holeShapes;
    private static short[] holeBoundary;
    private static short[] doglegPoints = new short[4];
    private static byte[] heightMap;
    private static byte[] shadeMap;
    private static int[] propPlacements;
    private static int propCount;
    private static int lineHeight;
    private static int[] projected;
    private static byte[] cellGrid;
    private static int[] crossings;
    private static int[] edgeScratch;
    private static int[] columnBottom;
    private static int[] skyColors;
    private static int[] backdropIds;
    private static Image backBuffer;
    private static Image miniMapImage;
    private static int renderStep = -1;
    private static Graphics backGraphics;
    private static int viewHeading;
    private static int viewGround;
    private static int viewX;
    private static int viewY;
    private static int rCamSin;
    private static int rCamCos;
    private static int rFlagCell;
    private static int pendGround;
    private static int pendViewX;
    private static int pendViewY;
    private static int pendHeading;
    private static int[] columnColor = new int[128];
    private static int[] columnTop = new int[128];
    private static byte[][] propShapes;
    private static int[] mapMarkerIds;
    private static int[] ballColors;
    private static int markerX;
    private static int markerY;
    private static int[] cardIconIds;
    private static int[][] terrainPalettes;
    private static int[] rColorDelta;
    private static int[] rColorBase;
    private static int[] propColors;
    private static int[] entityMasks = {7, 1, 3, 7, 7, 7, 0, 0, 1, 7, 3};
    private static int[] teeMarkerIds;
    private static int pendingResult = -1;
    private static int rainFlag;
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
    // Meter time not yet turned into a whole step (in 1/200 units), so short passes still add up.
    private static int meterCarry;
    private static int hookFactor;
    private static int swingFrame;
    private static int velX;
    private static int velY;
    private static int velZ;
    private static int lieTerrain;
    private static int flightTerrain;
    private static int boostX;
    private static int gravity = 256;
    private static int bounceCount = 0;
    private static int bounceX;
    private static int bounceY;
    private static int ballX;
    private static int ballY;
    private static int shotClub;
    private static int landX;
    private static int landY;
    private static int liePercent;
    private static int shotGain;
    private static int spin;
    private static int blinkTimer;
    private static short baseHeading;
    private static boolean hasLanded;
    private static boolean useLandingSpot;
    private static short[] rainDrops = new short[384];
    private static int hudIconId;
    private static int hudValueId;
    private static int golferSpriteId = -1;
    private static int golferIdleId = -1;
    private static int cardScrollX;
    private static int cardScrollY;
    private static int roundResult;
    private static int cardContentW;
    private static int cardContentH;
    private static int cardViewH;
    private static int cardViewW;
    private static int cardBlink;
    private static String[] cardLabels;
    private static int[] cardCells;
    private static byte[] cardRows;
    private static int[] swingIconSeq = {12, 12, 12, 11, 10, 10, 11, 12, 13, 14, 14, 14};
    private static Image[] dialImages = new Image[4];
    private static byte[] dialOffsets;
    private static byte[][] golferPalettes;
    private static byte difficulty;
    private static byte currentLevel;
    private static byte shotFlag;
    private static byte lapCount;
    private static byte[] levelParams = new byte[8];
    private static boolean tutorialMode;
    private static String[] hintTexts;
    private static int scrollOffset;
    private static int hintSlide;
    private static int scriptPos;
    private static int tutorialFlags;
    private static int hintTextId;
    private static byte resultIcon;
    private static int[] tutorialScript;
    private static int practiceMode = -1;
    private static int[][] courses;
    private static int[][] levelCards;
    private static int[][] opponentNames;
    private static int pendingSound;
    private static byte listIndex;
    private static boolean gimme = false;
    private static short aimHeading;
    private static byte club;
    private static byte shotType;
    private static byte[] wind = new byte[2];
    private static byte rain;
    private static byte lie;
    private static int restX;
    private static int restY;
    private static byte currentHole;
    private static short[] strokes = new short[18];
    private static byte[] playerAttrs = new byte[4];
    private static byte skyBase = 0;
    private static byte skyTop = 0;
    private static byte savedLevel;
    private static byte savedHole;
    private static boolean nightMode;
    private static byte eagleChance;
    private static int[] stats = new int[33];
    private static byte language;
    private static String[][] menuTexts = new String[16][];
    private static String[] promptLines;
    private static int[][] placeholderGroups;
    private static int dialogIndex;
    private static byte[] cardCategory;
    private static byte[] levelFlags;
    private static int[] cardMenuActions;
    private static int[] levelProgress;
    private static int introsShown;
    private static int ratingAnim;
    private static String[] ratingAltText;
    private static byte directionDelta;
    private static int cardAction = -1;
    private static boolean hasBonus;
    private static byte lastSlot;
    private static String[][] pagedText;
    private static int pageIndex;
    private static char[] alphabet;
    private static int nameCursor;
    private static int[] golferPreviewIds;
    private static int splashImageId = -1;
    private static int loadSlot = -1;
    private static byte readyFlag;
    private static byte cheatUnlocked;
    private static byte cheatHoleAdjust;
    private static byte cheatCourseAdjust;
    private static int loadingTick;
    private static byte operatorMode;
    private static Image logoImage;
    private static String[] operatorMessage;
    private static String[] operatorPrompt;
    private static String operatorMenu;
    private static String operatorUrl;

    static
    {
        int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    }

    public GameScreen()
    {
        super(DISABLED);
        setFullScreenMode(ENABLED);
    }

    
    public final void paint(Graphics graphics)
    {
        try
        {
            paintScreen(graphics);
        }
        catch (Throwable anyThrowable)
        {
        }
    }

    // 48-bit linear congruential generator
    private static int nextRandom(int bound)
    {
        // Keeps the seed to 48 bits (2^48 - 1) with the multiplier 25214903917 and increment 11,
        // then takes the top 31 bits by shifting right 17.
        randomSeed = ((randomSeed * 25214903917L) + 11) & 281474976710655L;   
        // The cast keeps bits 17 to 47 of the seed, so the value is never negative and the
        // remainder below stays in 0 to bound - 1 for a positive bound.
        int i = (int) (randomSeed >>> 17);
        // A zero bound returns 0 instead of dividing by zero, but the seed has still advanced.
        if (bound == 0)
        {
            return 0;
        }
        return i % bound;
    }

    private boolean saveRecord(int slot)
    {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        boolean written = false;
        String recordName = recordPrefix + slot;
        
        if (recordData[slot] != null)
        {
            try
            {
                int oldRecordId = -1;
                recordStore = RecordStore.openRecordStore(recordName, ENABLED);
                if (recordStore != null)
                {
                    // the old record is removed only after the new one was added
                    if ((recordStore.getNumRecords() > 0) && ((recordEnumeration = recordStore.enumerateRecords(null, null, DISABLED)) != null))
                    {
                        // Only the first enumerated record id is noted; a store holding more than
                        // one record keeps the rest.
                        oldRecordId = recordEnumeration.nextRecordId();
                        recordEnumeration.destroy();
                    }
                    
                    // The new record is added before the old id is deleted, so a failure part way
                    // through leaves the old save in the store instead of none.
                    recordStore.addRecord(recordData[slot], 0, recordData[slot].length);
                    
                    if (oldRecordId != -1)
                    {
                        recordStore.deleteRecord(oldRecordId);
                    }
                    
                    // True means the add succeeded; a null slot in recordData or any exception
                    // leaves the result false.
                    written = true;
                }
            }
            catch (Exception e)
            {
            }
            
            try
            {
                if (recordStore != null)
                {
                    // The store is closed in a separate try so that a failure while writing still
                    // closes it.
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception e2)
            {
            }
        }
        
        return written;
    }

    private byte[] loadRecord(int slot)
    {
        RecordEnumeration recordEnumeration;
        byte[] rawData = null;
        RecordStore recordStore = null;
        String recName = recordPrefix + slot;
        try
        {
            // Opens without creating, so a missing store throws and the method returns null.
            recordStore = RecordStore.openRecordStore(recName, DISABLED);
            if (recordStore != null)
            {
                if ((recordEnumeration = recordStore.enumerateRecords(null, null, DISABLED)) != null)
                {
                    if (recordEnumeration.hasNextElement())
                    {
                        // Returns the first enumerated record only, matching saveRecord, which
                        // keeps one record per store.
                        rawData = recordEnumeration.nextRecord();
                    }
                    recordEnumeration.destroy();
                }
            }
        }
        catch (Exception anyException)
        {
        }
        try
        {
            // Closed in a separate try, as saveRecord does, so that a failed read still closes it.
            if (recordStore != null)
            {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception e2)
        {
        }
        return rawData;
    }

    private static short readShort(byte[] data, int offset)
    {
        // Big-endian read; the cast makes values of 0x8000 and above negative, e.g. bytes 0xFF
        // 0xFE give -2.
        return (short) (((data[offset] & 255) << 8) | (data[offset + 1] & 255));
    }

    private static int readInt(byte[] data, int offset)
    {
        // Each byte is masked with 255 before shifting so sign extension does not spill ones into
        // the higher bits.
        int readedValue = (data[offset] & 255) << 24;
        readedValue |= (data[offset + 1] & 255) << 16;
        readedValue |= (data[offset + 2] & 255) << 8;
        readedValue |= data[offset + 3] & 255;
        return readedValue;
    }

    /**
     * Writes big-endian, the inverse of readInt, and returns the index just past the four bytes
     * written.
     */
    private static int writeInt(byte[] data, int offset, int value)
    {
        data[offset++] = (byte) (value >> 24);
        data[offset++] = (byte) (value >> 16);
        data[offset++] = (byte) (value >> 8);
        data[offset++] = (byte) value;
        return offset;
    }

    private DataInputStream openResource(String name)
    {
        if (resourceClass == null)
        {
            // The class is looked up once and kept for all later resource opens.
            resourceClass = getClass();
        }
        // Resource names are taken from the jar root.
        return new DataInputStream(resourceClass.getResourceAsStream("/" + name));
    }

    private byte[] readResource(String name, int length)
    {
        DataInputStream dataInputStream;
        byte[] readedBytes = null;
        dataInputStream = openResource(name);
        try
        {
            // A length of -1 reads until end of stream; any other value reads exactly that many
            // bytes, and a short stream makes readFully throw so null is returned.
            if (length == -1)
            {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int i;
                while ((i = dataInputStream.read()) != -1)
                {
                    byteArrayOutputStream.write(i);
                }
                readedBytes = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
            }
            else
            {
                readedBytes = new byte[length];
                dataInputStream.readFully(readedBytes);
            }
            // An exception skips this close, and the method returns whatever was read so far,
            // which is null unless the read finished.
            dataInputStream.close();
        }
        catch (Exception anyException)
        {
        }
        return readedBytes;
    }

    // table entries are 9 bytes: pack file number, offset, length
    private void loadPack(int pack)
    {
        DataInputStream dataInputStream;
        int i;
        // A pack already cached is not read again.
        if (packCache[pack] != null)
        {
            return;
        }
        // A pack number of -1 in packTable means there is nothing to load, but gc still runs.
        if ((i = packTable[pack * 9]) != -1)
        {
            dataInputStream = openResource("pk" + i);
            try
            {
                // skip may skip fewer bytes than asked; the offset is taken as read from byte 1 of
                // the entry.
                dataInputStream.skip(readInt(packTable, (pack * 9) + 1));
                i = 0;
                int j = readInt(packTable, (pack * 9) + 5);
                // The length comes from bytes 5 to 8 of the 9-byte entry, e.g. entry 2 reads its
                // length from packTable[23..26].
                packCache[pack] = new byte[j];
                int k;
                // Reads in a loop because read may return fewer bytes than asked; it stops at end
                // of stream or when j bytes are filled.
                while ((k = dataInputStream.read(packCache[pack], i, j - i)) > 0)
                {
                    i += k;
                }
                dataInputStream.close();
            }
            catch (IOException ioExc)
            {
            }
        }
        // Runs after every load attempt to reclaim memory before more data is allocated.
        System.gc();
    }

    private static void unloadPack(int pack)
    {
        // Unloading a pack that is not cached does nothing.
        if (packCache[pack] != null)
        {
            packCache[pack] = null;
            System.gc();
        }
    }

    // resources live in a loaded pack or, with pack number -1, in their own file
    private byte[] loadRawData(int id)
    {
        byte[] rawData = null;
        int offset;
        // Entry layout in resIndexTable is the same 9 bytes as the pack table: pack number,
        // offset, length.
        int pack = resIndexTable[id * 9];
        int length = readInt(resIndexTable, (id * 9) + 5);
        if (pack != -1)
        {
            offset = readInt(resIndexTable, (id * 9) + 1);
            // If the owning pack has not been loaded with loadPack, null is returned instead of
            // reading the pack file.
            if (packCache[pack] != null)
            {
                rawData = new byte[length];
                System.arraycopy(packCache[pack], offset, rawData, 0, length);
            }
        }
        else
        {
            // Standalone resources are files named "ur" followed by the resource number, read with
            // the length stored in the index.
            rawData = readResource("ur" + id, length);
        }
        return rawData;
    }

    private int[] loadIntArray(int id)
    {
        byte[] rawData;
        int[] array = null;
        if ((rawData = getImageData(id)) != null)
        {
            // Trailing bytes past a multiple of four are ignored, e.g. 10 bytes give 2 ints.
            array = new int[rawData.length >> 2];
            for (int i = 0; i < array.length; i++)
            {
                array[i] = readInt(rawData, i << 2);
            }
        }
        return array;
    }

    private static String lookupString(int index)
    {
        // Each string is two bytes of langCodes, so index n reads bytes 2n and 2n+1 in the
        // platform default encoding.
        return new String(langCodes, index << 1, 2);
    }

    // CRC-32 over the length bytes just before index pos
    private static int crc32(byte[] data, int pos, int length)
    {
        // The CRC starts at all ones and is inverted at the end, as in the standard CRC-32.
        int crc = -1;
        if (crcTable == null)
        {
            // The 256-entry table for the reflected polynomial 0xEDB88320 is built once on first
            // use.
            crcTable = new int[256];
            for (int entryIndex = 0; entryIndex < 256; entryIndex++)
            {
                int currentVal = entryIndex;
                for (int bitMask = 0; bitMask < 8; bitMask++)
                {
                    if ((currentVal & 1) == 1)
                    {
                        currentVal = 0xEDB88320 ^ (currentVal >>> 1);
                    }
                    else
                    {
                        currentVal >>>= 1;
                    }
                }
                crcTable[entryIndex] = currentVal;
            }
        }
        int end = pos;
        // The range is pos - length up to but not including pos, e.g. (buf, 10,
        // 4) covers bytes 6 to 9.
        for (pos = pos - length; pos < end; pos++)
        {
            crc = crcTable[(data[pos] ^ crc) & 255] ^ (crc >>> 8);
        }
        return ~crc;
    }

    private Image getImage(int image) {
        int palette = -1;
        // A palette of -1 makes cacheImage use the next resource as the palette.
        int cacheSlot = cacheImage(image, palette, 1, false);
        Image imgData = frameImages[cacheSlot][0];
        // The cache slot is freed right after the image is taken, so the returned Image is no
        // longer held by the cache.
        releaseImage(cacheSlot);
        return imgData;
    }

    private int cacheImage(int image, int palette, int flip, boolean multiFrame) {
		int emptySlot = -1;
		int i;

		// the palette defaults to the resource after the image
		if (palette == -1)
			palette = image + 1;

		// A slot matching both the image and the palette resource is reused without decoding
		// again.
		for (i = 0; i < 128; i++)
			if (frameImages[i] != null && imageKeys[(i << 1)] == image
					&& imageKeys[(i << 1) + 1] == palette)
				return i;

		for (i = 0; i < 128; i++)
			if (frameImages[i] == null) {
				emptySlot = i;
				imageKeys[(i << 1)] = image;
				imageKeys[(i << 1) + 1] = palette;
				imageIsMultiFrame[i] = multiFrame;
				// Setting i to 128 ends the search at the first free slot.
				i = 128;
			}

		byte[] data;
		byte[] rleData;
		int pixelBitSize;
		byte bNRLE;

		// If every slot is taken, emptySlot stays -1 and later writes with that index would fail.
		if ((data = getImageData(image)) == null)
			return emptySlot;

		// a plain PNG has no header byte
		if (data[0] == -119 && data[1] == 80 && data[2] == 78
				&& data[3] == 71) {
			bNRLE = 0;
			pixelBitSize = 0;
		} else {
			bNRLE = data[0];
			pixelBitSize = 1;
		}

		// A nonzero header byte is followed by a big-endian width and height at bytes 1 to 4.
		if (bNRLE != 0) {
			imageSizes[(emptySlot << 1)] = readShort(data, pixelBitSize);
			imageSizes[(emptySlot << 1) + 1] = readShort(data,
					pixelBitSize + 2);
			pixelBitSize += 4;
		}

		// frame table: columns, rows, then 8 bytes per frame
		if ((bNRLE & 128) != 0) {
			short columns = readShort(data, pixelBitSize);
			short rows = readShort(data, pixelBitSize + 2);

			frameTables[emptySlot] = new byte[4 + ((columns * rows) << 3)];

			System.arraycopy(data, pixelBitSize, frameTables[emptySlot], 0,
					frameTables[emptySlot].length);

			pixelBitSize += frameTables[emptySlot].length;
		}

		// Only the low two bits choose the encoding: 0 PNG, 1 raw data passed to buildPngImage,
		// otherwise indexed pixels with a palette.
		bNRLE &= 3;
		if (bNRLE == 0) {
			frameImages[emptySlot] = new Image[1];
			try {
				frameImages[emptySlot][0] = Image.createImage(data,
						pixelBitSize, data.length - pixelBitSize);

				// For PNG data the size is taken from the created image, replacing any header
				// values.
				imageSizes[(emptySlot << 1)] = frameImages[emptySlot][0]
						.getWidth();
				imageSizes[(emptySlot << 1) + 1] = frameImages[emptySlot][0]
						.getHeight();
			} catch (Exception exception) {
			}
			return emptySlot;
		}

		byte[] palleteData = getImageData(palette);

		if (bNRLE == 1) {
			frameImages[emptySlot] = new Image[1];
			rleData = new byte[data.length - pixelBitSize];
			System.arraycopy(data, pixelBitSize, rleData, 0, rleData.length);
			frameImages[emptySlot][0] = buildPngImage(
					imageSizes[(emptySlot << 1)],
					imageSizes[(emptySlot << 1) + 1], 8, palleteData, rleData,
					true);
			return emptySlot;
		}

		int width = imageSizes[(emptySlot << 1)];
		int height = imageSizes[(emptySlot << 1) + 1];

		// The palette holds four bytes per color; the color count sets bits per pixel, e.g. 5 to
		// 16 colors use 4 bits.
		int colors = palleteData.length >> 2;
		int oldHeight = height;
		int oldWidth = width;
		int oldSize = pixelBitSize;
		pixelBitSize = 8;

		if (colors <= 2)
			pixelBitSize = 1;
		else if (colors <= 4)
			pixelBitSize = 2;
		else if (colors <= 16)
			pixelBitSize = 4;
		int count = 0;
		int k = oldWidth * oldHeight;
		// The byte after the header picks the pixel layout: 0 is run-length, anything else is
		// packed bits.
		int method = data[oldSize++];
		byte[] output = new byte[k];

		if (method == 0) {
			// run-length coded; below 8 bits the value and run share one byte
			int b = 0;
			int n = 0;
			int run = 0;


			while (b < k) {
				if (pixelBitSize == 8) {
					n = data[oldSize++];
					// In 8-bit mode a run byte of 255 gives 256 pixels.
					run = (data[oldSize++] & 255) + 1;
				} else {
					// With 4 bits per pixel the top 4 bits hold the index and the low 4 bits the
					// run minus one, so one byte covers up to 16 pixels.
					n = ((data[oldSize] & 255) >> (8 - pixelBitSize));
					run = (data[oldSize++] & ((1 << (8 - pixelBitSize)) - 1)) + 1;
				}

				// A run that overshoots the image size throws instead of being clipped.
				for (int r = 0; r < run; r++)
					output[b++] = (byte) n;
			}
		} else {
			count = (1 << pixelBitSize) - 1;
			int x = 0;
			for (; x < k; x++) {

				// Packed pixels start at the low bits of each byte, e.g. at 2 bits per pixel pixel
				// 5 is bits 2 and 3 of the second byte.
				output[x] = (byte) ((data[oldSize + ((x * pixelBitSize) >> 3)] >> ((x * pixelBitSize) & 7)) & count);
			}
		}

		byte[] pixelRLE = output;
		int width2 = imageSizes[(emptySlot << 1)];
		int height2 = imageSizes[(emptySlot << 1) + 1];

  		if (multiFrame) {
			// The frame count is the grid columns times rows from the frame table.
			int countWP = getImageProperty(emptySlot, 0, 0, 2)
					* getImageProperty(emptySlot, 0, 0, 3);
			frameImages[emptySlot] = new Image[countWP];
			for (int frame = 0; frame < countWP; frame++) {
				int frameWidth = getImageProperty(emptySlot, frame, 0, 6);
				int frameHeight = getImageProperty(emptySlot, frame, 0, 7);
				
				// Frames of zero width are left null in the frame array.
				if(frameWidth != 0){

				int frameX = getImageProperty(emptySlot, frame, 0, 8);
				int frameY = getImageProperty(emptySlot, frame, 0, 9);

				byte[] target = new byte[frameWidth * frameHeight];

			
				// Each frame is cut row by row from the full decoded image at its stored x and y.
				for (int row = 0; row < frameHeight; row++)
					System.arraycopy(pixelRLE, (frameY + row) * width2
							+ frameX, target, row * frameWidth, frameWidth);

				frameImages[emptySlot][frame] = buildPngImage(frameWidth, frameHeight, 8,
							palleteData, target, false);
				}
			}
		} else {
			frameImages[emptySlot] = new Image[1];
			frameImages[emptySlot][0] = buildPngImage(width2, height2, 8,
					palleteData, pixelRLE, false);
		}

		return emptySlot;
	}

    private void drawImageAligned(Graphics graphics, int image, int unusedFrame, int transform, int x, int y, int anchor)
    {
        int cellHeight;
        int cellWidth;
        cellWidth = getImageProperty(image, 0, transform, 4);
        cellHeight = getImageProperty(image, 0, transform, 5);
        // Anchor bit 1 centers horizontally, bit 8 aligns right; bit 2 centers vertically, bit 32
        // aligns bottom.
        if ((anchor & 1) != 0)
        {
            x -= cellWidth >> 1;
        }
        else if ((anchor & 8) != 0)
        {
            x -= cellWidth;
        }
        if ((anchor & 2) != 0)
        {
            y -= cellHeight >> 1;
        }
        else if ((anchor & 32) != 0)
        {
            y -= cellHeight;
        }
        if (frameTables[image] != null)
        {
            // The frame offset is taken modulo the cell size so it moves the frame only inside its
            // own cell.
            x += getImageProperty(image, 0, transform, 8) % cellWidth;
            y += getImageProperty(image, 0, transform, 9) % cellHeight;
        }
        drawTile(graphics, image, 0, transform, x, y);
    }

    private void drawFrame(Graphics graphics, int image, int frame, int x, int y, int anchor)
    {
        short columns = 1;
        short rows = 1;
        int cellWidth;
        int cellHeight;
        if (frameTables[image] != null)
        {
            columns = readShort(frameTables[image], 0);
            rows = readShort(frameTables[image], 2);
        }
        // Without a frame table the divisors stay 1, so the cell size is the whole image.
        cellWidth = imageSizes[image << 1] / columns;
        cellHeight = imageSizes[(image << 1) + 1] / rows;
        if ((anchor & 1) != 0)
        {
            x -= cellWidth >> 1;
        }
        else if ((anchor & 8) != 0)
        {
            x -= cellWidth;
        }
        if ((anchor & 2) != 0)
        {
            y -= cellHeight >> 1;
        }
        else if ((anchor & 32) != 0)
        {
            y -= cellHeight;
        }
        if (frameTables[image] != null)
        {
            x += readShort(frameTables[image], 4 + (frame << 3)) % cellWidth;
            y += readShort(frameTables[image], 6 + (frame << 3)) % cellHeight;
        }
        drawTile(graphics, image, frame, 0, x, y);
    }

    private void releaseImage(int slot)
    {
        // Clearing both arrays frees the slot for cacheImage, which looks for null frame arrays.
        frameImages[slot] = null;
        frameTables[slot] = null;
    }

    // property picks what is returned: 0/1 size, 2/3 grid, 4/5 cell size, 6/7 frame size, 8/9 frame offset
    private int getImageProperty(int slot, int frame, int transform, int property)
    {
        short columns = 1;
        short rows = 1;
        int side;
         switch (property)
        {
            case 0:
            case 1:
                // Adding transform to the property number swaps width and height when transform
                // is odd.
                return imageSizes[(slot << 1) + ((property + transform) & 1)];
            case 2:
            case 3:
                if (frameTables[slot] != null)
                {
                    return readShort(frameTables[slot], (property & 1) << 1);
                }
                else
                {
                    return 1;
                }
            default:
                if (frameTables[slot] != null)
                {
                    columns = readShort(frameTables[slot], 0);
                    rows = readShort(frameTables[slot], 2);
                }
                switch (property)
                {
                    case 4:
                    case 5:
                        if (((property + transform) & 1) == 0)
                        {
                            return imageSizes[slot << 1] / columns;
                        }
                        return imageSizes[(slot << 1) + 1] / rows;
                    case 6:
                    case 7:
                        if (frameTables[slot] != null)
                        {
                            return readShort(frameTables[slot], 8 + (frame << 3) + (((property + transform) & 1) << 1));
                        }
                        return imageSizes[(slot << 1) + ((property + transform) & 1)];
                    case 8:
                    case 9:
                        if (frameTables[slot] != null)
                        {
                            // Picks which of the four frame margins to return for the orientation
                            // in transform; values above 3 move the x side by two more steps.
                            side = (transform + 1 - (property & 1)) & 3;
                            if ((property == 8) && (transform > 3))
                            {
                                side = (side + 2) & 3;
                            }
                            if (side == 0)
                            {
                                return readShort(frameTables[slot], 6 + (frame << 3));
                            }
                            else if (side == 1)
                            {
                                return readShort(frameTables[slot], 4 + (frame << 3));
                            }
                            else if (side == 2)
                            {
                                // The bottom margin is the image height minus the frame y and
                                // height; the last case gives the right margin the same way from
                                // width.
                                return imageSizes[(slot << 1) + 1] - readShort(frameTables[slot], 6 + (frame << 3)) - readShort(frameTables[slot], 10 + (frame << 3));
                            }
                            else
                            {
                                return imageSizes[slot << 1] - readShort(frameTables[slot], 4 + (frame << 3)) - readShort(frameTables[slot], 8 + (frame << 3));
                            }
                        }
                        else
                        {
                            // An image with no frame table has no frame offsets, so zero is
                            // returned.
                            return 0;
                        }
                    default:
                        return -1;
                }
        }
    }


	private void drawTile(Graphics graphics, int image, int frame, int transform, int x, int y) {
		if (transformTable == null) {
			transformTable = new short[] { 0, 5, 3, 6, 2, 4, 1, 7 };
		}
		// Maps the game's transform index to a Sprite transform constant.
		short region = transformTable[transform];
		if (!imageIsMultiFrame[image]) {
			// A sheet frame is cut out by its x, y, width and height attributes (8, 9, 6, 7); a
			// frame stored alone is drawn whole from 0,0.
			graphics.drawRegion(frameImages[image][0], getImageProperty(image, frame, 0, 8), getImageProperty(image, frame, 0, 9),
					getImageProperty(image, frame, 0, 6), getImageProperty(image, frame, 0, 7), region, x, y, 20);
			return;
		}
		graphics.drawRegion(frameImages[image][frame], 0, 0, getImageProperty(image, frame, 0, 6),
				getImageProperty(image, frame, 0, 7), region, x, y, 20);
	}

	// Each record: flags byte (low bits = bytes per char, 4 = extra table), 16-bit length, chars, optional table
	private void loadTextRecords(int bank) {
		textRecords = null;
		byte[] bs;
		if ((bs = readResource(lookupString(bank), -1)) != null) {
			short count;
			textRecords = new byte[count = readShort(bs, 0)][];
			int pos = 2;
			for (int index = 0; index < count; index++) {
				byte flags;
				if ((flags = bs[pos]) != 0) {
					// The table count sits right after the 16-bit length, so with flag 4 set the
					// chars start at offset 5 instead of 3.
					short extra = (flags & 4) != 0 ? readShort(bs, pos + 3) : (short) 0;
					int charSize = flags & 3;
					short length = readShort(bs, pos + 1);
					// Record size is the 3-byte header plus length*charSize char bytes, plus, when
					// a table is present, a 2-byte count and one entry per count, 2 bytes wide
					// once length exceeds 255; e.g. flags 5, length 10, extra 4 gives 3+10+2+4 =
					// 19.
					int size = 3 + length * charSize + (extra != 0 ? 2 + extra * (length > 255 ? 2 : 1) : 0);
					textRecords[index] = new byte[size];
					System.arraycopy(bs, pos, textRecords[index], 0, size);
					pos += size;
				} else {
					// A zero flags byte marks an empty slot that occupies one byte and leaves its
					// entry null.
					pos++;
				}
			}
		}
	}

	private static byte[] encodeString(String s) {
		int length = s.length();
		byte[] bs;
		(bs = new byte[3 + (length << 1)])[0] = 2;
		bs[1] = (byte) (length >> 8);
		bs[2] = (byte) length;
		for (int i = 0; i < length; i++) {
			char charAt = s.charAt(i);
			bs[3 + (i << 1)] = (byte) (charAt >> 8);
			bs[4 + (i << 1)] = (byte) charAt;
		}
		return bs;
	}

	private String getString(int id) {
		byte[] bs;
		if ((bs = substitutePlaceholders(id)) != null) {
			byte[] record = bs;
			short length = readShort(bs, 1);
			// Skips the 2-byte table count when flag 4 is set, matching the layout in
			// loadTextRecords.
			int start = (record[0] & 4) != 0 ? 5 : 3;
			char[] cs = new char[length];
			// One byte per char is read unsigned; any other width is read as a 16-bit char.
			if ((record[0] & 3) == 1) {
				for (int i = 0; i < length; i++) {
					cs[i] = (char) (record[start + i] & 0xff);
				}
			} else {
				for (int i = 0; i < length; i++) {
					cs[i] = (char) readShort(record, start + (i << 1));
				}
			}
			return new String(cs);
		}
		return null;
	}

	private String[] wrapText(String s, int font, int width) {
		return wrapText(encodeString(s), font, width);
	}

	// replaces every '\u00ac' with a space
	private static String replaceMarkers(String s) {
		String result;
		for (; s.indexOf(172) != -1; s = result) {
			String replacement = " ";
			String marker = "\u00ac";
			String source = s;
			int indexOf;
			if ((indexOf = s.indexOf(marker)) == -1) {
				result = source;
			} else {
				String joined = new StringBuffer().append(source.substring(0, indexOf)).append(replacement).toString();
				if (indexOf != source.length() - marker.length()) {
					joined = new StringBuffer().append(joined).append(source.substring(indexOf + marker.length()))
							.toString();
				}
				result = joined;
			}
		}
		return s;
	}

	private static int charIndex(int font, char c) {
		if (charMaps[font] != null) {
			short count = charMaps[font][0];
			for (int i = 0; i < count; i++) {
				// Entry 0 of a char map holds the count; the characters start at entry 2, so a
				// match at entry i+2 returns index i.
				if (charMaps[font][i + 2] == c) {
					return i;
				}
			}
		}
		return -1;
	}

	private int stringWidth(int font, String s) {
		int width = 0;
		int length = s.length();
		for (int i = 0; i < length; i++) {
			width += charWidth(font, s.charAt(i));
		}
		return width;
	}

	private static void selectFont(Graphics graphics, int font) {
		if (fonts[font] != null) {
			graphics.setFont(fonts[font]);
		}
		currentFont = font;
	}

	private void drawString(Graphics graphics, String s, int x, int y, int anchor, int offset) {
		drawText(graphics, s, null, 0, s.length(), x, y, anchor, -1);
	}

	private void drawLines(Graphics graphics, String[] lines, int x, int y, int anchor, int lineHeight) {
		int length = lines.length;
		if ((anchor & 2) != 0) {
			// Centring moves up by half the block height, e.g. 3 lines of 12 gives y-18.
			y -= lineHeight * length >> 1;
		}
		if ((anchor & 0x20) != 0) {
			y -= lineHeight * length;
		}
		// Each line is drawn top-anchored; the vertical centre (2) and bottom (0x20) anchors were
		// already applied to y for the whole block.
		int lineAnchor = anchor & 0xd | 0x10;
		for (int i = 0; i < length; i++) {
			drawString(graphics, lines[i], x, y + lineHeight * i, lineAnchor, -1);
		}
	}

	private void resetChannels() {
		for (int i = 0; i < 1; i++) {
			stopPlayer(0);
		}
	}

	private void closePlayer(int channel) {
		if (players[channel] != null) {
			players[channel].close();
			players[channel] = null;
		}
	}

	public final void playerUpdate(Player player, String event, Object data) {
		for (int i = 0; i < 1; i++) {
			if (players[0] == player
					&& (event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable")
							|| event.equals("closed"))
					&& (!event.equals("endOfMedia") || playerLoops[0] != -1) && --playerLoops[0] <= 0) {
				closePlayer(0);
				return;
			}
		}
	}

	private static boolean isPlayingState(int state) {
		if (state != 300 && state != 400) {
			return false;
		}
		return true;
	}

	private void startPlayer(int channel) {
		if (players[channel] != null) {
			return;
		}
		Object source = null;
		int header = 0;
		if (soundClips[channel] == null) {
			return;
		}
		int magic = (soundClips[channel][0] & 0xff) << 24 | (soundClips[channel][1] & 0xff) << 16
				| (soundClips[channel][2] & 0xff) << 8 | (soundClips[channel][3] & 0xff);
		int format = -1;
		// The last matching pair wins, and a magic value with no match leaves format at -1, so no
		// player is made.
		for (int i = 0; i < audioMagic.length; i += 2) {
			// The mask lets a pattern check only some bits, so -65536 compares only the top two
			// bytes.
			if ((magic & audioMagic[i + 1]) == audioMagic[i]) {
				format = i >> 1;
			}
		}
		if (format != -1) {
			ByteArrayInputStream stream = new ByteArrayInputStream(soundClips[channel]);
			try {
				players[channel] = Manager.createPlayer(stream, mimeTypes[format]);
				players[channel].addPlayerListener(this);
				// A new player normally starts out unrealized, so this branch runs and decides
				// whether it may be prefetched.
				if (!isPlayingState(players[channel].getState())) {
					int lowest = Integer.MAX_VALUE;
					int victim = -1;
					int playing = 0;
					for (int i = 0; i < 1; i++) {
						if (players[0] != null && isPlayingState(players[0].getState())) {
							playing++;
							if (lowest > playerPriority[0]) {
								victim = 0;
							}
						}
					}
					int canStart = 1;
					// Only one sound may play at a time; the playing player is stopped and closed
					// to make room, and if that cannot happen the new player is closed.
					if (playing >= 1) {
						if (victim != -1) {
							stopPlayer(0);
							closePlayer(0);
						} else {
							canStart = 0;
						}
					}
					if (canStart != 0) {
						players[channel].prefetch();
						return;
					}
					closePlayer(channel);
				}
				return;
			} catch (Exception e) {
				closePlayer(channel);
				return;
			}
		}
	}

	private void setMode(int mode) {
		// A mode with bit 0x10000000 starts its own thread, so a second such mode is ignored while
		// one is active, so that two threads do not run.
		if ((gameState & 0x10000000) != 0 && (mode & 0x10000000) != 0) {
			return;
		}
		gameState = mode;
		keyHistory = 0;
		cheatBits = 0;
		if ((gameState & 0x10000000) != 0) {
			Thread thread;
			(thread = new Thread(this)).setPriority(5);
			thread.start();
		}
	}

	public final void startLoop() {
		// Starts the loop only once; clearThread or shutdown set gameThread to null, so a later
		// call starts a new thread.
		if (gameThread == null) {
			(gameThread = new Thread(this)).setPriority(1);
			gameThread.start();
			// Both timers begin at the same instant.
			lastTickTime = tickClock = System.currentTimeMillis();
		}
	}

	public static void clearThread() {
		gameThread = null;
	}

	public final void hideNotify() {
		// Runs only while a mode is active and bit 1 is clear, so repeated hide events suspend
		// once; showNotify clears bit 1 again.
		if (gameState != 0 && (screenFlags & 1) == 0) {
			screenFlags |= 0x11;
			resetChannels();
			suspendGame(0);
		}
	}

	public final void showNotify() {
		screenFlags &= ~1;
		// Keys held while hidden would stay latched, so both key masks are cleared.
		heldGather = 0;
		pressedGather = 0;
	}

	private void shutdown() {
		gameThread = null;
		host.setQuitting(true);
		host.quit();
	}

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
                } else if ((screenFlags & 0x1) == 0) {
                    long currentTimeMillis;
                    // Time since the previous pass; the inner loop consumes it in fixed 100 ms
                    // ticks plus one partial advance.
                    long elapsed = (currentTimeMillis = System.currentTimeMillis()) - lastTickTime;
                    int steps = 0;
                    while (elapsed > 0) {
                        // Milliseconds left until the next 100 ms tick boundary measured from
                        // tickClock. With tickClock 1000 and lastTickTime 1040, stepMs is 60.
                        long stepMs = tickClock + 100L - lastTickTime;
                        if (elapsed >= stepMs) {
                            // Caps catch-up at 20 whole ticks, about two seconds; past that the
                            // tick clock jumps to now and the backlog is dropped, so a long stall
                            // costs no burst of ticks.
                            if ((++steps) > 20) {
                                tickClock = currentTimeMillis;
                                elapsed = 0L;
                            } else {
                                // Per-tick input latch: keysPressed gets the keys gathered since the
                                // last tick, keysHeld adds the held keys, and the gatherer is
                                // cleared so each press is seen by exactly one tick.
                                keysPressed = pressedGather;
                                keysHeld = heldGather | pressedGather;
                                pressedGather = 0;
                                // Advance runs for the remaining part of the step before tick()
                                // applies the fixed-step logic.
                                advance(stepMs);
                                tick();
                                // Both clocks move on by the tick so the next stepMs is a full 100
                                // again.
                                tickClock += 100L;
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
                    // A nonzero vibrateUntil is a vibration deadline; once passed, vibration is
                    // switched off.
                    if (vibrateUntil != 0L && vibrateUntil < currentTimeMillis) {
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
                    menuId = -1;
                    // Saved data is loaded before the resource map so later steps can read
                    // language and other restored values.
                    loadState();
                    {
                        int count;
                        // The resource map layout is: byte 1 the pack count, an int at offset 2
                        // the index count, 10 bytes of level data at 6, then 9-byte records for
                        // each pack and index entry.
                        byte[] resource = readResource("resmap", -1);
                        count = resource[1] & 0xff;
                        int indexCount = readInt(resource, 2);
                        langCodes = new byte[10];
                        System.arraycopy(resource, 6, langCodes, 0, 10);
                        packTable = new byte[count * 9];
                        System.arraycopy(resource, 16, packTable, 0, count * 9);
                        // Index entries start after the pack records plus one more 9-byte record
                        // and a 7-byte header. With 3 packs, (3+1)*9+7 = 43.
                        int offset = (count + 1) * 9 + 7;
                        resIndexTable = new byte[indexCount * 9];
                        System.arraycopy(resource, offset, resIndexTable, 0, indexCount * 9);
                        int pos = offset + indexCount * 9;
                        int pairCount;
                        // An optional table of pairs, 6 bytes each: a signed 16-bit key then a
                        // 32-bit value, stored as two ints per pair. A zero count leaves
                        // keyMap unset.
                        if ((pairCount = resource[pos++] & 0xff) != 0) {
                            keyMap = new int[pairCount << 1];
                            int pairIndex = 0;
                            while (pairIndex < pairCount) {
                                keyMap[pairIndex << 1] =
                                        (short) ((resource[pos] & 0xff) << 8 | resource[pos + 1] & 0xff);
                                keyMap[(pairIndex << 1) + 1] = readInt(resource, pos + 2);
                                pairIndex++;
                                pos += 6;
                            }
                        }
                        int chunkCount;
                        // Each frame table is a 4-byte count followed by that many 4-byte ints; an
                        // empty table stays null in menuTables.
                        if ((chunkCount = resource[pos++] & 0xff) != 0) {
                            menuTables = new int[chunkCount][];
                            for (int tableIndex = 0; tableIndex < chunkCount; tableIndex++) {
                                int entryCount = readInt(resource, pos);
                                pos += 4;
                                if (entryCount != 0) {
                                    menuTables[tableIndex] = new int[entryCount];
                                    int entryIndex = 0;
                                    while (entryIndex < entryCount) {
                                        menuTables[tableIndex][entryIndex] =
                                                readInt(resource, pos);
                                        entryIndex++;
                                        pos += 4;
                                    }
                                }
                            }
                        }
                        // One cache slot per pack record, filled when loadPack is called.
                        packCache = new byte[count][];
                        stateMillis = 0;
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
                                        fontImageSlots[slotIndex] = cacheKey;
                                        foundSlot = slotIndex;
                                        break;
                                    }
                                    slotIndex++;
                                }
                                break;
                            }
                            if (charMaps[slotScan] != null && fontImageSlots[slotScan] == cacheKey) {
                                foundSlot = slotScan;
                                break;
                            }
                            slotScan++;
                        }
                        fontId = foundSlot;
                        {
                            golferPalettes = new byte[12][];
                            // Twelve golfer palettes: slots 0-5 from resources 18-23 and slots 6-11
                            // from 24-29.
                            for (int index = 0; index < 6; index++) {
                                golferPalettes[index] = loadRawData(index + 18);
                                golferPalettes[index + 6] = loadRawData(index + 24);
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
                            // A language of -1 selects the default sprites with no operator
                            // settings.
                            if (language == -1) {
                                loadTextRecords(0);
                            } else {
                                loadTextRecords(language);
                                loadOperatorSettings();
                            }
                            // Pack 4 is swapped for pack 1 here, so the resources after this line
                            // must come from pack 1.
                            unloadPack(4);
                            loadPack(1);
                            tutorialScript = loadIntArray(102);
                            holePars = getImageData(106);
                            terrainProps = getImageData(103);
                            terrainPalettes = new int[4][];
                            skyColors = loadIntArray(137);
                            terrainPalettes[0] = loadIntArray(136);
                            terrainPalettes[1] = loadIntArray(135);
                            terrainPalettes[2] = loadIntArray(134);
                            terrainPalettes[3] = loadIntArray(133);
                            propColors = loadIntArray(138);
                            propShapes = new byte[3][];
                            propShapes[0] = getImageData(139);
                            propShapes[1] = getImageData(140);
                            propShapes[2] = getImageData(141);
                            teeMarkerIds = new int[2];
                            teeMarkerIds[0] = cacheImage(64, -1, 1, true);
                            teeMarkerIds[1] = cacheImage(66, -1, 1, true);

                            {
                                // The 13 level and card tables load only once; a second run of
                                // this state keeps the existing arrays.
                                if (courses == null) {
                                    courses = new int[13][];
                                    for (int index = 0; index < 13; index++) {
                                        courses[index] = loadIntArray(index + 107);
                                    }
                                }
                            }
                            {
                                if (levelCards == null) {
                                    levelCards = new int[13][];
                                    for (int index = 0; index < 13; index++) {
                                        levelCards[index] = loadIntArray(index + 120);
                                    }
                                }
                            }
                            // rowData is a flat list split per level. Each courses entry has a
                            // 2-int header and records of size courses[i][1]+1, so a 22-int
                            // table with field 1 equal to 4 holds 4 rows.
                            int[] rowData = loadIntArray(142);
                            opponentNames = new int[13][];
                            int rowOffset = 0;
                            for (int levelIdx = 0; levelIdx < opponentNames.length; levelIdx++) {
                                int rowCount = (courses[levelIdx].length - 2)
                                        / (courses[levelIdx][1] + 1);
                                opponentNames[levelIdx] = new int[rowCount];
                                for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
                                    opponentNames[levelIdx][rowIdx] = rowData[rowOffset + rowIdx];
                                }
                                rowOffset += rowCount;
                            }
                            {
                                mapMarkerIds = new int[6];
                                for (int index = 0; index < 6; index++) {
                                    mapMarkerIds[index] = -1;
                                }
                                mapMarkerIds[5] = cacheImage(78, -1, 1, true);
                                ballColors = loadIntArray(80);
                                dialImages[0] = getImage(81);
                                dialImages[1] = getImage(82);
                                dialImages[2] = getImage(83);
                                dialImages[3] = getImage(84);
                                dialOffsets = getImageData(85);
                                // cardIconIds is kept across reloads; index 0 is never set here.
                                if (cardIconIds == null) {
                                    cardIconIds = new int[5];
                                }
                                cardIconIds[1] = cacheImage(90, -1, 1, true);
                                cardIconIds[2] = cacheImage(92, -1, 1, true);
                                cardIconIds[3] = cacheImage(94, -1, 1, true);
                                cardIconIds[4] = cacheImage(96, -1, 1, true);
                                hudIconId = cacheImage(86, -1, 1, true);
                                hudValueId = cacheImage(88, -1, 1, true);
                                holeDataIds = loadIntArray(198);
                                holeBoundaryIds = loadIntArray(161);
                            }
                            unloadPack(1);
                            // Level parameters are loaded between packs, with nothing loaded at
                            // that moment.
                            loadLevelParams();
                            loadPack(2);
                            // splashImageId holds the pack-2 image that case 2 and case 4 later
                            // replace.
                            splashImageId = cacheImage(0, -1, 1, true);
                            unloadPack(2);
                        }
                        // Mode 2 and tick counters are reset last, so the screen moves on only
                        // after loading ends.
                        setMode(2);
                        stateMillis = 0;
                        stateFrames = 0;
                        break;
                    }
                case 2:
                    loadPack(2);
                    {
                        int previousSplash = splashImageId;
                        // Caches the new image before releasing the old, so splashImageId never points
                        // at a released entry.
                        splashImageId = cacheImage(0 + splashIndex, -1, 1, true);
                        releaseImage(previousSplash);
                    }
                    unloadPack(2);
                    break;
                case 3:
                    loadLogo();
                    openMenu(19, 256);
                    break;
                case 4:
                    loadPack(4);
                    cardCategory = getImageData(43);
                    cardMenuActions = loadIntArray(44);
                    levelFlags = getImageData(45);
                    placeholderGroups = new int[18][];
                    for (int index = 0; index < 18; index++) {
                        placeholderGroups[index] = loadIntArray(index + 46);
                    }
                    loadMenuImages(9);
                    loadMenuImages(-1);
                    loadMenuImages(12);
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
                        int previousSplash = splashImageId;
                        splashImageId = cacheImage(2, -1, 1, true);
                        releaseImage(previousSplash);
                    }
                    unloadPack(2);
                    break;
                case 5:
                    // Golfer previews and the alphabet are loaded only for menus 20 and 21; pack 4
                    // is unloaded either way, even if it was never loaded.
                    if (menuId == 21 || menuId == 20) {
                        loadPack(4);
                        // All 12 golfer previews are cached, also once a name was entered: golfer
                        // select draws and switches them by playerProfile (set 14 or 16, base 18 or
                        // 24, plus the low byte).
                        golferPreviewIds = new int[24];
                        for (int index = 0; index < 6; index++) {
                            golferPreviewIds[index << 1] = cacheImage(14, index + 18, 1, true);
                            golferPreviewIds[(index << 1) + 1] =
                                    cacheImage(16, index + 24, 1, true);
                        }
                        golferIdleId = golferPreviewIds[0];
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
                    // The round is reset on the first entry, in practice mode, or in night mode;
                    // readyFlag stops a second reset on later entries.
                    if (readyFlag == 0 || practiceMode != -1 || nightMode) {
                        if (practiceMode != -1) {
                            difficulty = 1;
                        } else {
                            // Difficulty comes from field 0 of the current level's table, except
                            // in practice mode, which always uses 1.
                            difficulty = (byte) courses[currentLevel][0];
                        }
                        currentHole = 0;
                        for (int cardIndex = 0; cardIndex < 18; cardIndex++) {
                            strokes[cardIndex] = 0;
                        }
                        resetTutorial();
                        if (currentLevel == 0 && ((options & 0x10) != 0 || nightMode)) {
                            startTutorial();
                        }
                        // readyFlag is set only for normal play, so replays and night runs reset
                        // again next time.
                        if (((practiceMode == -1) && !(nightMode))) {
                            readyFlag = 1;
                        }
                    }
                    backdropIds = new int[4];
                    backdropIds[0] = cacheImage(68, -1, 1, true);
                    backdropIds[1] = cacheImage(68, 72, 1, true);
                    backdropIds[3] = cacheImage(70, -1, 1, true);
                    // golferSpriteId is cached only when unset; later entries reuse it.
                    if (golferSpriteId == -1) {
                        golferSpriteId = replaceImage(golferSpriteId,
                                (playerProfile >> 8 & 0x1) == 0 ? 98 : 100,
                                ((playerProfile >> 8 & 0x1) == 0 ? 18 : 24) + (playerProfile & 0xff), 1,
                                true);
                    }
                    mapMarkerIds[4] = replaceImage(mapMarkerIds[4], (playerProfile >> 8 & 0x1) == 0 ? 74 : 76,
                            ((playerProfile >> 8 & 0x1) == 0 ? 18 : 24) + (playerProfile & 0xff), 1,
                            false);
                    unloadPack(1);
                    // The stage is loaded between releaseBuffers above and initBuffers, so buffers
                    // match the new stage.
                    loadStage(true);
                    initBuffers();
                    loadPack(4);
                    golferIdleId = cacheImage((playerProfile >> 8 & 0x1) == 0 ? 14 : 16,
                            ((playerProfile >> 8 & 0x1) == 0 ? 18 : 24) + (playerProfile & 0xff), 1,
                            true);
                    unloadPack(4);
                    setMode(9);
                    break;
                case 9:
                    // rasterise the polygons into the 90x40 cell grid, then build the map image
                    int cols = (courseMaxX - courseMinX) * mapScale >> 8;
                    int rows = (courseMaxY - courseMinY) * mapScale >> 8;
                    int originX = courseMinX << 4;
                    int originY = courseMinY << 4;
                    // Clears the whole 90x40 grid; 3600 = 90*40.
                    for (int cell = 0; cell < 3600; cell++) {
                        cellGrid[cell] = 0;
                    }
                    for (int polyIndex = 0; polyIndex < holeShapes.length; polyIndex++) {
                        int x0 = (holeShapes[polyIndex][1] - originX) * mapScale >> 12;
                        int y0 = (holeShapes[polyIndex][2] - originY) * mapScale >> 12;
                        int x1 = (holeShapes[polyIndex][3] - originX) * mapScale >> 12;
                        int y1 = (holeShapes[polyIndex][4] - originY) * mapScale >> 12;
                        // Type 6 is a single marker cell at its first point, written without a
                        // bounds check.
                        if (holeShapes[polyIndex][0] == 6) {
                            cellGrid[y0 * 90 + x0] = 6;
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
                            int pointCount = holeShapes[polyIndex].length - 2;
                            // Vertices are stored relative to the box at doubled resolution with
                            // -1/+1 offsets, so edges never fall exactly on a cell centre and the
                            // sign tests below do not hit zero.
                            for (int row = 3; row < pointCount; row += 2) {
                                edgeScratch[row - 1] = (
                                        ((holeShapes[polyIndex][row + 2] - originX) * mapScale >> 12)
                                                - x0 << 1)
                                        - 1;
                                edgeScratch[row] = (((holeShapes[polyIndex][row + 3] - originY)
                                        * mapScale >> 12) - y0 << 1) + 1;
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
                                                cellGrid[row * 90 + startCol] =
                                                        (byte) holeShapes[polyIndex][0];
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
                    int boundaryEnd = holeBoundary.length - 2;
                    for (int bi = 3; bi < boundaryEnd; bi += 2) {
                        edgeScratch[bi - 1] =
                                (((holeBoundary[bi + 2] - originX) * mapScale >> 12) << 1) - 1;
                        edgeScratch[bi] =
                                (((holeBoundary[bi + 3] - originY) * mapScale >> 12) << 1) + 1;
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
                                    cellGrid[row2 * 90 + col] = -2;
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
                        // skyColors entry.
                        paletteColors[1] = (skyColors[rainFlag] & 0xfefefe) >> 1;
                        int colorCount = 2;
                        miniMapImage = null;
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
                                switch (cellGrid[cellIdx]) {
                                    case 0: {
                                        colorOverride = 2254387;
                                        // Neighbour tests use offsets of the 90-wide grid: -91 is
                                        // up-left, -1 left, ±90 above and below.
                                        if (rowY > 0 && colX > 0 && cellGrid[cellIdx - 91] == 5) {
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
                                        if (rowY != 0 && colX != 0 && cellGrid[cellIdx - 91] == 2) {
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
                                            if (cellGrid[cellIdx - 91] != 3) {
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
                                if (cellGrid[cellIdx] != -2) {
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
                                    if (colX == 0 || cellGrid[cellIdx - 1] == -2) {
                                        pixels[(rowY + 1) * (cols + 2) + colX] = 1;
                                    }
                                    if (colX == cols - 1 || cellGrid[cellIdx + 1] == -2) {
                                        pixels[(rowY + 1) * (cols + 2) + colX + 2] = 1;
                                    }
                                    if (rowY == 0 || cellGrid[cellIdx - 90] == -2) {
                                        pixels[rowY * (cols + 2) + colX + 1] = 1;
                                    }
                                    if (rowY == rows - 1 || cellGrid[cellIdx + 90] == -2) {
                                        pixels[(rowY + 2) * (cols + 2) + colX + 1] = 1;
                                    }
                                }
                                colX++;
                                cellIdx++;
                            }
                            if ((rowY & 0x3) == 0) {
                                // Loading progress from 10 to 100 over the rows, updated every
                                // fourth row; a map of one row divides by zero.
                                loadProgress = 10 + rowY * 90 / (rows - 1);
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
                        miniMapImage = buildPngImage(cols + 2, rows + 2, 8, paletteBytes, pixels,
                                false);
                        pendHeading = baseHeading;
                        pendViewX = ballX;
                        pendViewY = ballY;
                        renderStep = 0;
                        setMode(10);
                        break;
                    }
                case 10:
                    // renderFrame is repeated until it sets renderStep negative; that must happen
                    // or this state never ends.
                    while (renderStep >= 0) {
                        renderFrame();
                    }
                    viewGround = pendGround;
                    viewX = pendViewX;
                    viewY = pendViewY;
                    viewHeading = pendHeading;
                    // Sets the middle value of each of the 128 rainDrops triples.
                    for (int index = 0; index < 0x80; index++) {
                        rainDrops[index * 3 + 1] = -64;
                    }
                    shotFlag = 0;
                    setMode(12);
                    runState(30);
                    setSoftKeyIds(15, 15);
                    break;
                case 11:
                    currentHole++;
                    // roundResult zero restarts the stage; a positive value is a win, a negative
                    // one a loss.
                    if (roundResult == 0) {
                        releaseBuffers();
                        loadStage(true);
                        initBuffers();
                        break;
                    }
                    readyFlag = 0;
                    if (roundResult > 0) {
                        if (!nightMode) {
                            levelProgress[currentLevel] = 0;
                        }
                        stats[0xf]++;
                        // Level flags are granted only outside night mode and with no active slot.
                        if (activeSlot == -1 && !nightMode) {
                            addCard(levelFlags[((currentLevel << 2) + 0x2)], false, -1);
                            addCard(levelFlags[((currentLevel << 2) + 0x3)], false, -1);
                        }
                        // Past level 11 the level stays at 11 and activeSlot becomes 0.
                        if (currentLevel + 1 > 11) {
                            activeSlot = 0;
                            currentLevel = 11;
                        } else {
                            currentLevel++;
                        }
                        // Night mode brings back the level and hole saved before it began, then
                        // leaves night mode.
                        if (nightMode) {
                            currentLevel = savedLevel;
                            currentHole = savedHole;
                            saveState();
                            nightMode = false;
                            openMenu(4, 256);
                            break;
                        } else {
                            saveState();
                            enterMenu(10, 256);
                            break;
                        }
                    }
                    stats[0x10]++;

                    if (nightMode) {
                        currentLevel = savedLevel;
                        currentHole = savedHole;
                        saveState();
                        nightMode = false;
                        openMenu(4, 256);
                        break;
                    } else {
                        saveState();
                        enterMenu(10, 256);
                    }

                    break;
                case 13:
                    saveState();
                    openMenu(10, 256);
                    break;
                case 14:
                    strokes[currentHole] = 0;
                    saveState();
                    enterMenu(10, 256);
                    break;
                case 15:
                    resetState();
                    saveState();
                    openMenu(6, 256);
                    break;
                default:
                    break;
            }
            // Clears only the request bit; a state set through setMode inside this switch is kept.
            gameState &= 0xefffffff;
        }
    }


    /**
     * keyMap holds pairs of (device key code, game key bit). An unknown code or a missing map
     * gives -1, which handleKey ignores.
     */
    private static int mapKeyCode(int keyCode) {
      if (keyMap == null) {
        return -1;
      }
      for (int i = 0; i < keyMap.length; i += 2) {
        if (keyCode == keyMap[i]) {
          return keyMap[i + 1];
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
        // The soft-key bits are dropped while the matching soft-key label is empty, so a blank
        // soft key cannot act.
        if ((k & 0x2000000) != 0 && rightSoftLabel == null) {
          return;
        }
        if ((k & 0x1000000) != 0 && leftSoftLabel == null) {
          return;
        }
        pressedGather |= k;
        heldGather |= k;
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
          keyHistory = (keyHistory << 4) | idx;
          if (cheatTable == null) {
            cheatTable =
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
            for (int i = 0; i < cheatTable.length; i += 2) {
              int val = cheatTable[i + 1];
              if (val != -1) {
                int nb = 0;
                while (val != 0) {
                  // The shift is masked to 28 bits so the count also ends for negative values.
                  val = (val >> 4) & ((1 << 28) - 1);
                  nb++;
                }
                cheatTable[i] = (1 << (nb << 2)) - 1;
              }
            }
          }
          for (int i = 0; i < cheatTable.length; i += 2) {
            if ((keyHistory & cheatTable[i]) == cheatTable[i + 1]) {
              // Each matched sequence sets its own bit in cheatBits, by pair index. Bits stay set.
              // Nothing here clears them.
              cheatBits |= 1 << (i >> 1);
            }
          }
        }
      } else {
        heldGather &= ~k;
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
    private void setCurrentTable(int tableId, int focusMask, boolean reset) {
      menuData = menuTables[tableId];
  
      // The return point is stored as (previous table << 16) | previous item.
      if (menuId != tableId) {
        menuData[1] = (menuId << 16) | menuItem;
      }
      menuId = tableId;
      menuItem = -1;
  
      int logicalIndex = 0;
      for (int i = 3; i < menuData.length; i += menuData[i] & 255) {
        if ((menuData[i] & 0xFF000000) == 0) {
          if (menuData[i + 2] != 0) {}
        } else if ((menuData[i] & focusMask) != 0 && menuItem == -1) {
          menuItem = logicalIndex;
        }
        logicalIndex++;
      }
      if (menuItem == -1) {
        menuItem = 0;
      }
    }
  
    /**
     * Returns the array offset of the logicIndex-th entry, or -1 if the table has fewer entries.
     */
    private int findItemOffset(int table, int logicIndex) {
      for (int i = 3; i < menuTables[table].length; i += menuTables[table][i] & 255) {
        if (logicIndex-- == 0) {
          return i;
        }
      }
      return -1;
    }
  
    private int findCurrentItem(int logicalIndex) {
      return findItemOffset(menuId, logicalIndex);
    }
  
    /**
     * Steps rep selectable entries (bit 256) forward or backward, wrapping around. The selection
     * stays unchanged if a full lap finds too few.
     */
    private void moveSelection(int rep, int startItem, boolean force) {
      int idx = menuItem;
      int total = menuData[0];
      int dir = rep > 0 ? 1 : -1;
  
      while (true) {
        idx = (idx + dir + total) % total;
  
        int pos = findCurrentItem(idx);
        if ((menuData[pos] & 256) != 0) {
          if ((rep -= dir) == 0) {
            break;
          }
        }
        if (idx == menuItem) {
          return;
        }
      }
      menuItem = idx;
    }

    private int findItemByFlag(boolean flag) {
      for (int i = 3; i < menuData.length; i += menuData[i] & 255) {
        if ((menuData[i] & 0xFF000000) == 0
            && menuData[i + 2] == (flag ? 1 : 0)) {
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
      int[] oldTable = menuTables[6];
  
      // The low byte of the first word gets the entry length, as the walkers expect.
      entries[0] |= entries.length;

      menuTables[6] = new int[oldTable.length + entries.length];
      System.arraycopy(oldTable, 0, menuTables[6], 0, 3);

      // The entry count includes the new entry, so the loop copies every old entry plus the
      // insert.
      menuTables[6][0]++;
  
      int si = 3;
      int di = 3;

      for (int idx = 0; idx < menuTables[6][0]; idx++) {
        if (idx != 6) {
          int length = oldTable[si] & 255;
          for (int j = 0; j < length; j++) {
            menuTables[6][di++] = oldTable[si++];
          }
        } else {
          for (int j = 0; j < entries.length; j++) {
            menuTables[6][di++] = entries[j];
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
  
    private int imageCellWidth(int slot) {
      if (slot == -1) {
        return 0;
      }
      return getImageProperty(slot, 0, 0, 4);
    }
  
    private int imageCellHeight(int slot) {
      if (slot == -1) {
        return 0;
      }
      return getImageProperty(slot, 0, 0, 5);
    }

    private void setSoftKeyIds(int rightId, int leftId) {
      setSoftKeys(rightId >= 0 ? getString(rightId) : null, leftId >= 0 ? getString(leftId) : null);
    }

    private void setSoftKeys(String newRight, String newLeft) {
      // The icon codes are updated on every call. The strings are swapped only when either one
      // differs by value.
      rightSoftIcon = softKeyIcon(newRight);
      leftSoftIcon = softKeyIcon(newLeft);
  
      newRight = requireString(newRight, true);
      newLeft = requireString(newLeft, false);
  
      if ((newRight != rightSoftLabel && (newRight == null || !newRight.equals(rightSoftLabel)))
          || (newLeft != leftSoftLabel
              && (newLeft == null || !newLeft.equals(leftSoftLabel)))) {
        rightSoftLabel = newRight;
        leftSoftLabel = newLeft;
      }
    }

    private int softKeyIcon(String text) {
      if (text == null) {
        return -1;
      }
      if (text.equals(getString(10)) || text.equals(getString(11))) {
        return 3;
      } else if (text.equals(getString(14))
          || text.equals(getString(12))
          || text.equals(getString(9))) {
        return 1;
      } else if (text.equals(getString(13))) {
        return 2;
      } else if (text.equals(getString(5))) {
        return 4;
      } else if (text.equals(getString(15))) {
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
  
      return Image.createImage(b, 0, b.length);
    }
  
    private static void initBuffers() {
      if (cellGrid == null) {
        cellGrid = new byte[176 * 128];
      }
      if (columnBottom == null) {
        columnBottom = new int[128];
      }
      if (backBuffer == null) {
        backBuffer = Image.createImage(128, 160);
      }
      if (edgeScratch == null) {
        edgeScratch = new int[8 * 128];
      }
      if (crossings == null) {
        crossings = new int[64];
      }
    }
  
    private int replaceImage(int oldSlot, int image, int palette, int flip, boolean multiFrame) {
      if (oldSlot != -1) {
        releaseImage(oldSlot);
      }
      return cacheImage(image, palette, 1, multiFrame);
    }
  
    private byte[] getImageData(int contentId) {
      // Content ids 18-23 map to golferPalettes[0..5] and 24-29 to golferPalettes[6..11] while golferPalettes is
      // loaded.
      if (golferPalettes != null && contentId >= 18 && contentId <= 23) {
        return golferPalettes[contentId - 18];
      }
      if (golferPalettes != null && contentId >= 24 && contentId <= 29) {
        return golferPalettes[contentId - 24 + 6];
      }
      return loadRawData(contentId);
    }
  
    private static void fillBox(Graphics g, int x, int y, int w, int h, int color) {
      // Color code 26 selects the frame color. Any other code gives the fill color.
      g.setColor(color == 26 ? 100 : 3905759);
      g.fillRect(x, y, w, h);
    }

    private void drawList(
        Graphics g, int x, int y, int w, int h, String[] lines) {

      fillBox(g, x - 2, 80 - lineHeight, 124, h + lineHeight + 2, 26);
      fillBox(g, x, 80, 120, h, 27);

      // Blinks: drawn for 3 of every 8 frames.
      if (stateMillis > 10000 && (stateFrames & 7) < 3) {
        drawFrame(g, imageIds[33], 0, x + 120 + 2, 80 - lineHeight, 24);
      }
  
      if (resultIcon != -1) {
        int iconSet = (resultIcon >> 4) & 15;
        int iconFrame = resultIcon & 15;
        if (iconSet == 0) {
          iconFrame = 0;
        }
        if (imageIds[39 + iconSet] != -1) {
          drawFrame(g, imageIds[39 + iconSet], iconFrame, x, 80, 36);
        }
      }

      h -= 4;
  
      int rowHeight = fontHeight(fontId);
      int offset = 0;
      if (lines != null) {
        int contentHeight =
            lines.length % (h / lineHeight) * rowHeight
                + (lines.length * rowHeight) / 1;
        // scrollOffset is in 8.8 fixed point. It is clamped between 0 (top) and the offset that
        // shows the end of the text.
        if (scrollOffset > 0) {
          scrollOffset = 0;
        }
        if (scrollOffset < ((4 * lineHeight) - contentHeight) << 8) {
          scrollOffset = ((4 * lineHeight) - contentHeight) << 8;
        }
        offset = scrollOffset >> 8;
        if (contentHeight > h) {
          drawScrollBar(g, x + 120 - 2 - 4, 82, h, -offset, contentHeight, false);
        } else {
          // Text that fits is centred vertically and needs no scroll bar.
          offset = (h - contentHeight) >> 1;
        }
        g.setClip(x + 2, 82, 120 - 6, h);
        y = offset + 82;
        for (int i = 0; i < lines.length; i++) {
          if (y >= 82 - rowHeight && y < h + 4 + 82 - 2 + rowHeight) {
            drawString(g, lines[i], x + 2, y, 20, -1);
          }
          y += rowHeight;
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

    /**
     * Drops the per-stage geometry and maps. projected is cleared only when holeShapes is non-null, so
     * it can outlive a call made after holeShapes was already released.
     */
    private static void releaseBuffers() {
        if (holeShapes != null) {
            for (int i = 0; i < holeShapes.length; i++) {
                if (holeShapes[i] != null) {
                    holeShapes[i] = null;
                }
            }

            holeShapes = null;
            projected = null;
        }

        heightMap = null;
        shadeMap = null;
        holeBoundary = null;
    }

    /**
     * Parses one stage: block paths, height and shade maps, trailing direction pairs, the boundary
     * path and the start position. Resource pack 0 or 5 is loaded around the parse and unloaded at
     * the end.
     */
    private void loadStage(boolean isFirstStage) {
        int stageIndex;
        // practiceMode 不为 -1 时随机选择关卡
        if (practiceMode != -1) {
            // 以系统毫秒数作为随机种子
            randomSeed = System.currentTimeMillis();
            // In practice mode the hole is random in 0..17 and currentHole is overwritten with
            // it, so courses is not consulted.
            currentHole = (byte) (stageIndex = nextRandom(18));
        } else {
            // 从 courses[当前等级][2 + 当前槽位] 读取关卡编号（从 1 开始）
            stageIndex = courses[currentLevel][2 + currentHole] - 1;
        }

        // 前 9 关与之后的关卡使用不同的资源包
        loadPack(stageIndex < 9 ? 0 : 5);

        // --- 关卡结构数据解析 ---
        byte[] stageData = getImageData(holeDataIds[stageIndex << 1]);
        int offset = 0;
        // 获取最后一个字节作为总块数
        holeShapes = new short[stageData[stageData.length - 1]][];
        holeBoundary = null;
        int maxFrameLen = 0;
        doglegCount = 0;

        // --- 读取全局属性 (8字节头部) ---
        courseMinX = (stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8);
        courseMinY = (stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8);
        courseMaxX = (stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8);
        courseMaxY = (stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8);

        // --- 循环处理每一个块 ---
        for (int blockIdx = 0; blockIdx < holeShapes.length; blockIdx++) {
            // 1. 动态分配路径空间
            holeShapes[blockIdx] = new short[7 + ((stageData[offset++] & 255) << 1)];
            if (holeShapes[blockIdx].length > maxFrameLen) {
                maxFrameLen = holeShapes[blockIdx].length;
            }

            // 2. 读取块类型
            holeShapes[blockIdx][0] = (short)(stageData[offset++] & 255);

            // 3. 读取起点 (x, y)
            for (int idx = 5; idx < 7; idx++) {
                // Coordinates are shifted left by 4 into fixed point. Values above 2047 overflow
                // the short.
                holeShapes[blockIdx][idx] = (short)(((stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8)) << 4);
            }

            // 4. 处理路径点 (压缩编码)
            for (int pathIdx = 7; pathIdx < holeShapes[blockIdx].length - 2; pathIdx += 2) {
                int opcode;
                if ((opcode = stageData[offset++] & 255) == 136) {
                    // 格式 136：直接读 4 字节的绝对坐标
                    holeShapes[blockIdx][pathIdx] = (short)(((stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8)) << 4);
                    holeShapes[blockIdx][pathIdx + 1] = (short)(((stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8)) << 4);
                } else {
                    // 格式纯1字节：高4位是相对上一个点的x位移，低4位是y位移
                    holeShapes[blockIdx][pathIdx] = (short)(holeShapes[blockIdx][pathIdx - 2] + ((opcode >> 4) - 8 << 4));
                    holeShapes[blockIdx][pathIdx + 1] = (short)(holeShapes[blockIdx][pathIdx - 1] + ((opcode & 15) - 8 << 4));
                }
            }

            // 5. 闭合路径：最后一个点等于起点
            holeShapes[blockIdx][holeShapes[blockIdx].length - 2] = holeShapes[blockIdx][5];
            holeShapes[blockIdx][holeShapes[blockIdx].length - 1] = holeShapes[blockIdx][6];

            // 6. 记录类型 7 与类型 6 块的起点
            if (holeShapes[blockIdx][0] == 7) {
                // This is shifted by a further 4 bits. If several blocks have type 7 or type 6,
                // the last one wins.
                teeX = holeShapes[blockIdx][5] << 4;
                teeY = holeShapes[blockIdx][6] << 4;
            } else if (holeShapes[blockIdx][0] == 6) {
                pinX = holeShapes[blockIdx][5] << 4;
                pinY = holeShapes[blockIdx][6] << 4;
            }
        }

        // --- 级别地形高度图 (HeightMap) 生成 ---
        byte[] rawHeightData = getImageData(holeDataIds[(stageIndex << 1) + 1]);
        // Map dimensions are signed bytes, so sizes above 127 come out negative and the allocation
        // fails.
        mapWidth = rawHeightData[0];
        mapHeight = rawHeightData[1];

        // 初始化高度图数组 (mapWidth * mapHeight)
        heightMap = new byte[mapWidth * mapHeight];
        shadeMap = new byte[mapWidth * mapHeight];
        propPlacements = new int[100];

        // 全部初始化为 -1
        for (int idx = 0; idx < 100; idx++) {
            propPlacements[idx] = -1;
        }

        // 将数据从索引 2 开始拷贝
        System.arraycopy(rawHeightData, 2, heightMap, 0, heightMap.length);

        // 96 减去平均高度
        int totalHeight = 0;
        for (int idx = 0; idx < heightMap.length; idx++) {
            totalHeight += heightMap[idx];
        }
        // heightMap must be non-empty, or this divides by zero. averageHeight shifts the heights
        // so that their mean sits at 96.
        int averageHeight = 96 - totalHeight / heightMap.length;

        // --- 基于 3x3 卷积的光影(Shadow Map)简易生成 ---
        int[] kernel = new int[9];
        for (int idx = 0; idx < 9; idx++) {
            // Each kernel weight is the cosine of the direction to that neighbour. The centre
            // entry uses angleOf(0,0).
            kernel[idx] = cosDegrees(angleOf(idx / 3 - 1, 1 - idx % 3) >> 4);
        }

        int pixelIdx = 0;
        for (int wy = 0; wy < mapHeight; wy++) {
            for (int wx = 0; wx < mapWidth; wx++) {
                // 边界处理
                if (wy == 0 || wx == 0 || wy == mapHeight - 1 || wx == mapWidth - 1) {
                    shadeMap[pixelIdx] = 32;
                } else {
                    // 卷积核心运算：伪3D阴影
                    int sum = -heightMap[pixelIdx];
                    for (int k = 0; k < 9; k++) {
                        int neighborHeight = averageHeight + heightMap[(pixelIdx + ((k % 3) - 1) + (((k / 3) - 1) * mapWidth))];
                        if (neighborHeight > 96) neighborHeight = 96;
                        sum += kernel[k] * neighborHeight;
                    }
                    // 归一化并应用曲线平滑
                    shadeMap[pixelIdx] = (byte)(32 + (sum >> 12));
                    if (shadeMap[pixelIdx] < 0) shadeMap[pixelIdx] = 0;
                    else if (shadeMap[pixelIdx] > 64) shadeMap[pixelIdx] = 64;
                    shadeMap[pixelIdx] = (byte)(64 - ((64 - shadeMap[pixelIdx]) * (64 - shadeMap[pixelIdx]) >> 6));
                }
                pixelIdx++;
            }
        }

        // --- 计算最大投影描述符空间 ---
        projected = new int[7 + ((maxFrameLen - 7 >> 1) << 2)];

        // 剩余字节为成对的 16 位数值，写入 doglegPoints
        while (offset != stageData.length - 1) {
            doglegPoints[doglegCount << 1] = (short)((stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8));
            doglegPoints[(doglegCount << 1) + 1] = (short)((stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8));
            doglegCount++;
        }

        // --- 后处理：路径几何平滑 ---
        for (int i = 0; i < holeShapes.length; i++) {
            // 1. 对路径做平滑处理
            holeShapes[i] = smoothPath(holeShapes[i]);

            // 2. 更新 BBox (包络体: [1,2,3,4]=[minX, minY, maxX, maxY])
            int endPtr = holeShapes[i].length - 2;
            // The bounding box is seeded from the start point after smoothing. The closing
            // duplicate point is excluded from the scan.
            holeShapes[i][1] = holeShapes[i][3] = holeShapes[i][5];
            holeShapes[i][2] = holeShapes[i][4] = holeShapes[i][6];

            for (int j = 7; j < endPtr; j += 2) {
                if (holeShapes[i][j] < holeShapes[i][1]) holeShapes[i][1] = holeShapes[i][j];
                else if (holeShapes[i][j] > holeShapes[i][3]) holeShapes[i][3] = holeShapes[i][j];

                if (holeShapes[i][j + 1] < holeShapes[i][2]) holeShapes[i][2] = holeShapes[i][j + 1];
                else if (holeShapes[i][j + 1] > holeShapes[i][4]) holeShapes[i][4] = holeShapes[i][j + 1];
            }
        }

        // --- 计算缩放因子 ---
        if ((courseMaxX - courseMinX) * 40 > (courseMaxY - courseMinY) * 90) {
            mapScale = (720 << 5) / (courseMaxX - courseMinX);
        } else {
            mapScale = (320 << 5) / (courseMaxY - courseMinY);
        }

        offset = 0;

        // 读取边界路径数据
        byte[] boundaryData = getImageData(holeBoundaryIds[stageIndex]);
        // Byte 0 is the point count, so parsing starts at 1.
        offset++;
        holeBoundary = new short[7 + ((boundaryData[0] & 255) << 1)];

        // 读取边界路径起点
        for (int idx = 5; idx < 7; idx++) {
            holeBoundary[idx] = (short)(((boundaryData[offset++] & 255) + ((boundaryData[offset++] & 255) << 8)) << 4);
        }

        // 解码边界路径点 (编码同上)
        for (int idx = 7; idx < holeBoundary.length - 2; idx += 2) {
            int code;
            if ((code = boundaryData[offset++] & 255) == 136) {
                holeBoundary[idx] = (short)(((boundaryData[offset++] & 255) + ((boundaryData[offset++] & 255) << 8)) << 4);
                holeBoundary[idx + 1] = (short)(((boundaryData[offset++] & 255) + ((boundaryData[offset++] & 255) << 8)) << 4);
            } else {
                holeBoundary[idx] = (short)(holeBoundary[idx - 2] + ((code >> 4) - 8 << 4));
                holeBoundary[idx + 1] = (short)(holeBoundary[idx - 1] + ((code & 15) - 8 << 4));
            }
        }
        holeBoundary[holeBoundary.length - 2] = holeBoundary[5];
        holeBoundary[holeBoundary.length - 1] = holeBoundary[6];

        holeBoundary = smoothPath(holeBoundary);

        // --- 确定起始位置 ---
        if (practiceMode == 1) {
            chooseApproachSpot();
        } else if (practiceMode == 2) {
            chooseGreenSpot();
        } else {
            restX = teeX;
            restY = teeY;
            lie = 100;
            eagleChance = 0;
            ballX = restX;
            ballY = restY;
            liePercent = lie;
        }

        // Both the aim and the view heading start at the target nearest the ball.
        aimHeading = baseHeading = findNearestTarget(ballX, ballY);
        pendHeading = baseHeading;

        resetPlayers();

        wind[0] = (byte)(nextRandom(16) + 1);
        wind[1] = (byte)nextRandom(90);

        // rain 逐步向 0 回归
        if (rain > 0) {
            --rain;
        } else if (rain < 0) {
            ++rain;
        }

        // 33 is binary 100001, so levels 0 and 5 never re-roll rain. Elsewhere a zero rain
        // becomes a random value from -16 to -9.
        if (rain == 0 && (33 >> currentLevel & 1) == 0) {
            rain = (byte)(nextRandom(8) - 16);
        }

        if (rain > 0 && wind[0] < 12) {
            wind[0] += nextRandom(4);
        }

        // 第 0 关使用固定值
        if (currentLevel == 0) {
            wind[1] = 90;
            wind[0] = 1;
        }

        rainFlag = rain <= 0 ? 0 : 1;

        lieTerrain = getZoneAt(restX, restY);
        // The same pack index is released that was loaded above, so the two must stay matched.
        unloadPack(stageIndex < 9 ? 0 : 5);
    }

    // Performs one step of building the landscape view; each call advances renderStep.
    private void renderFrame() {
        int step;
        if ((step = renderStep) == 0) {
            System.gc();
            swingFrame = 0;
            rCamSin = sinDegrees(pendHeading >> 4);
            rCamCos = -cosDegrees(pendHeading >> 4);
            pendGround = sampleHeight(pendViewX, pendViewY);
            randomSeed = pendViewX * 7 + pendViewY * 12299;
            for (int i = 0; i < propPlacements.length; i++) {
                propPlacements[i] = -1;
            }
            propCount = 0;
            // cellGrid is a 176 by 128 grid (176 * 128 = 22528), indexed as (row << 7) + column.
            int cell = 22528;
            while (cell-- != 0) {
                cellGrid[cell] = 0;
            }
            rFlagCell = -1;
            rColorDelta = new int[14];
            rColorBase = new int[14];
            System.arraycopy(terrainPalettes[rain > 0 ? 0 : 1], 0, rColorDelta, 0, 14);
            System.arraycopy(terrainPalettes[rain > 0 ? 2 : 3], 0, rColorBase, 0, 14);
            for (int i = 0; i < rColorDelta.length; i++) {
                // Per channel, (target - base) >> 4 gives a sixteenth step, so base + delta *
                // (light >> 4) spans base to target as light goes 0..255. The red and green terms
                // are shifted back into place; a negative difference borrows from the channel
                // above, which the sum accounts for.
                rColorDelta[i] = ((rColorDelta[i] & 0xff0000) - (rColorBase[i] & 0xff0000) >> 20 << 16)
                        + ((rColorDelta[i] & 0xff00) - (rColorBase[i] & 0xff00) >> 12 << 8)
                        + ((rColorDelta[i] & 0xff) - (rColorBase[i] & 0xff) >> 4);
            }
        } else {
            step--;
            // Steps 1..holeShapes.length each rasterize one map shape into cellGrid; later steps draw
            // the sky, then 176 terrain rows, then flush.
            if (step < holeShapes.length) {
                // project one map shape and rasterize it into the cell grid
                int shape = step;
                projected[0] = holeShapes[shape][0];
                int length = holeShapes[shape].length;
                for (int p = 5; p < length; p += 2) {
                    int dx = (holeShapes[shape][p] << 4) - pendViewX;
                    int dy = (holeShapes[shape][p + 1] << 4) - pendViewY;
                    int side = -dx * rCamCos + dy * rCamSin >> 8;
                    int depth;
                    // Points at or behind the viewer get a small positive depth so the divisions
                    // below never divide by zero or flip sign.
                    if ((depth = (dx * rCamSin + dy * rCamCos >> 8) + 5120) <= 0) {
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
                        rFlagCell = ((intSqrt(minY * 88) >> 3) << 7) + minX;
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
                    // edgeScratch[p - 1] and edgeScratch[p] hold x and y of the point at projected[p
                    // + 2].
                    for (int p = 3; p < length; p += 2) {
                        edgeScratch[p - 1] = projected[p + 2] - minX;
                        edgeScratch[p] = projected[p + 3] - minY;
                    }
                    int firstRow = intSqrt(minY * 88) >> 3;
                    int lastRow = intSqrt(maxY * 88) >> 3;
                    for (int row = firstRow; row <= lastRow; row++) {
                        // Each row shifts every y by the row's pseudo-depth step, so the sign
                        // changes found below are the polygon edges that cross this row.
                        int rowOffset = row == firstRow ? 0 : (row - 1 << 7) / 88;
                        int lastSlope = 0;
                        int count = 0;
                        edgeScratch[3] -= rowOffset;
                        for (int p = 5; p < length; p += 2) {
                            edgeScratch[p] -= rowOffset;
                            // An edge crosses when its endpoints have opposite signs or one is
                            // zero. Flat edges are excluded to avoid dividing by zero.
                            if ((edgeScratch[p - 2] <= 0 && edgeScratch[p] >= 0 || edgeScratch[p] <= 0 && edgeScratch[p - 2] >= 0)
                                    && edgeScratch[p - 2] != edgeScratch[p]) {
                                int edgeX = edgeScratch[p - 1] - edgeScratch[p - 3];
                                int startY = edgeScratch[p - 2];
                                int edgeY = edgeScratch[p] - edgeScratch[p - 2];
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
                                    crossings[count++] = edgeScratch[p - 3] - edgeX * startY / edgeY;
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
                                        cellGrid[cell] = type;
                                        cell++;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                int sub;
                if ((sub = step - holeShapes.length) == 0) {
                    // draw the sky and the backdrop, then prepare the column buffers
                    if (rFlagCell != -1) {
                        // The flag cell is set here, after all shapes are rasterized, so it stays
                        // visible on top of them.
                        cellGrid[rFlagCell] = 6;
                    }
                    backGraphics = backBuffer.getGraphics();
                    Graphics graphics = backGraphics;
                    graphics.setColor(skyColors[rainFlag]);
                    graphics.fillRect(0, 0, 128, 80);
                    int scroll = ((angleOf(sinDegrees(viewHeading >> 4), -cosDegrees(viewHeading >> 4)) >> 4) + 675
                            + holePars[currentHole] << 5) / 45;
                    // The three copies at k = -1, 0 and 1 cover the 128-pixel strip whatever the
                    // scroll offset is.
                    for (int k = -1; k < 2; k++) {
                        drawFrame(graphics, backdropIds[rainFlag], 0,
                                79 - ((0 - (k << 8)) * imageCellWidth(backdropIds[rainFlag]) >> 8),
                                82 - imageCellHeight(backdropIds[rainFlag]), 20);
                    }
                    for (int k = -1; k < 2; k++) {
                        drawFrame(graphics, backdropIds[3], 0,
                                79 - (((scroll & 0xff) - (k << 8)) * imageCellWidth(backdropIds[3]) >> 8),
                                82 - imageCellHeight(backdropIds[3]), 20);
                    }
                    for (int k = 0; k < 128; k++) {
                        columnBottom[k] = 0;
                        // 999 marks a column with no pending run yet.
                        columnTop[k] = 999;
                    }
                    // Terrain rows are drawn in a coordinate space that starts at y = 80.
                    // flushColumns undoes this shift.
                    backGraphics.translate(0, 80);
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
                    int worldX = (distance - 320) * rCamSin - halfWidth * rCamCos + (pendViewX << 8);
                    int worldY = (distance - 320) * rCamCos + halfWidth * rCamSin + (pendViewY << 8);
                    int horizonY = rowDepth >> 8;
                    int stepX = halfWidth * rCamCos / 79;
                    int stepY = -halfWidth * rCamSin / 79;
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
                        int height = ((((far - near) * (sampleY & 0xff) >> 4) + (near << 4) - (pendGround << 8))
                                * scale >> 15);
                        // Heights are limited so the drawn line never rises above the top of the
                        // image.
                        if (height < horizonY - 79) {
                            height = horizonY - 79;
                        }
                        int cell = cellGrid[(row << 7) + column];
                        // Only terrain that shows below what nearer rows already drew is coloured.
                        // Row 0 always draws.
                        if (row == 0 || horizonY - height > columnBottom[column]) {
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
                            int color = rColorBase[cell] + rColorDelta[cell] * (light >> 4);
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
                            if (shaded == columnColor[column] && columnBottom[column] + 1 - columnTop[column] <= 10) {
                                if (columnBottom[column] + 1 < columnTop[column]) {
                                    columnTop[column] = horizonY - height;
                                }
                            } else {
                                if (columnTop[column] < columnBottom[column] + 1) {
                                    backGraphics.setColor(columnColor[column]);
                                    backGraphics.drawLine(column, columnTop[column], column, horizonY - height);
                                }
                                columnColor[column] = shaded;
                                columnTop[column] = horizonY - height;
                            }
                        }
                        if (cell == 6) {
                            // flag: pole plus a triangular cloth
                            backGraphics.setColor(columnColor[column]);
                            backGraphics.drawLine(column, columnTop[column], column, horizonY - height);
                            // 999 resets the column's run after the pole cuts it short.
                            columnTop[column] = 999;
                            int flagHeight = size * 64 >> 8;
                            int baseY;
                            if ((baseY = horizonY - height) > columnBottom[column]) {
                                // A flag standing behind nearer terrain has its base pulled
                                // halfway toward the drawn edge.
                                baseY = baseY + columnBottom[column] >> 1;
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
                                backGraphics.setColor(1052688 * (((poleWidth - 1 - k << 1) + 1 << 1) / poleWidth + 12));
                                backGraphics.drawLine(column - (poleWidth >> 1) + k, baseY, column - (poleWidth >> 1) + k,
                                        baseY - flagHeight);
                            }
                            if (poleWidth > 1) {
                                backGraphics.setColor(6710886);
                                backGraphics.drawLine(column - (poleWidth >> 1) - 1, baseY,
                                        column - (poleWidth >> 1) + poleWidth, baseY);
                            }
                            int clothRows = (flagHeight + 2) / 5;
                            backGraphics.setColor(-65536);
                            for (int k = 0; k < clothRows; k++) {
                                if (k <= clothRows >> 1) {
                                    backGraphics.drawLine(column, baseY - flagHeight + k, column + (k * 5 >> 1) + 1,
                                            baseY - flagHeight + k);
                                } else {
                                    backGraphics.drawLine(column, baseY - flagHeight + k,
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
                                for (int slot = 0; slot < propCount; slot++) {
                                    int placedX = propPlacements[slot] & 0xffff;
                                    int placedY = propPlacements[slot] >> 16 & 0xffff;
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
                                    propPlacements[propCount++] = packed;
                                    // The placement list wraps around and overwrites the oldest
                                    // entries once it is full.
                                    if (propCount >= propPlacements.length) {
                                        propCount = 0;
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
                                    for (int pos = 0; pos < propShapes[kind].length; pos += 5) {
                                        byte part = propShapes[kind][pos];
                                        int partX = propShapes[kind][pos + 1] & 0xff;
                                        int partY = propShapes[kind][pos + 2] & 0xff;
                                        int partW = propShapes[kind][pos + 3] & 0xff;
                                        int partH = propShapes[kind][pos + 4] & 0xff;
                                        if (part < 3) {
                                            backGraphics.setColor(((trunkFrom
                                                    + ((trunkTo >> 4) - (trunkFrom >> 4)) * (part * 112 + nextRandom(32) >> 4) & 0xf0f0f0)
                                                    >> 4) * (9 + (size >> 5)));
                                            // Sprite coordinates are centred at x = 128 and based
                                            // at y = 240. They are scaled by propScale / 4096.
                                            backGraphics.fillRect(column + ((partX - 128) * propScale >> 12),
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
                                                backGraphics.setColor(((leafFrom
                                                        + ((leafTo >> 4) - (leafFrom >> 4)) * (blobTone + offX + centerX >> 5)
                                                        & 0xf0f0f0) >> 4) * (9 + (size >> 5)));
                                                backGraphics.fillArc(column + ((centerX + offX - 128) * propScale >> 12) - (blobSize >> 1),
                                                        horizonY - height - ((240 - (centerY + offY)) * propScale >> 12) - (blobSize >> 1),
                                                        blobSize, blobSize, 0, 360);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        columnBottom[column] = horizonY - height;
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
        if (renderStep >= 0) {
            renderStep++;
            // The total counts one start step, one step per shape, the sky step, 176 rows and the
            // flush. It assumes holeShapes.length + 179 >= 20, since otherwise the modulo would divide
            // by zero.
            int total = holeShapes.length + 179;
            if (renderStep % (total / 20) == 0) {
                loadProgress = renderStep * 100 / total;
            }
        }
    }

    // Draws the pending color runs of every column and fills the space below with ground.
    private static void flushColumns() {
        for (int i = 0; i < 128; i++) {
            backGraphics.setColor(columnColor[i]);
            backGraphics.drawLine(i, columnTop[i], i, columnBottom[i]);
            if (columnBottom[i] < 79) {
                backGraphics.setColor(3182608);
                backGraphics.drawLine(i, columnBottom[i] + 1, i, 79);
            }
        }
        backGraphics.translate(0, -80);
        // State -2 ends the build and stops further calls from advancing it.
        renderStep = -2;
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
        int bx = pinX, by = pinY, bd = 0;
        int cd = approxDistance(bx - px, by - py);
        for (int i = 0; i < doglegCount; i++) {
            int d = approxDistance((doglegPoints[i << 1] << 8) - pinX, (doglegPoints[(i << 1) + 1] << 8) - pinY);
            // A candidate replaces the current target only if it is more than 12800 closer to the
            // target than the current position is, and farther away than the best candidate found
            // so far.
            if (d < cd - 12800 && d > bd) {
                bx = doglegPoints[i << 1] << 8;
                by = doglegPoints[(i << 1) + 1] << 8;
                bd = d;
            }
        }
        return (short) angleOf(bx - px, by - py);
    }

    private void chooseClub() {
        int distance = approxDistance(pinX - restX, pinY - restY) >> 8;
        lieTerrain = getZoneAt(ballX, ballY);
        shotType = 0;
        ballHeight = sampleHeight(ballX, ballY) << 1;
        byte bestClub = 0;
        if (lieTerrain != 8) {
            int bestScore = -1000000;
            for (int candidate = 0; candidate < 17; candidate++) {
                // Clubs 1, 3 and 5 are never chosen by this search.
                if (candidate != 1 && candidate != 3 && candidate != 5) {
                    club = (byte) candidate;
                    int chance = computeChance(liePercent);
                    int duration;
                    int diff;
                    // The chance-scaled reach is compared against the remaining distance:
                    // overshooting costs half the excess, while falling short costs the whole
                    // shortfall.
                    if ((duration = computeRollDistance() * chance / 100) > distance) {
                        diff = distance - duration >> 1;
                    } else {
                        diff = duration - distance;
                    }
                    int score = diff - (100 - chance >> 1);
                    // Clubs 0 to 3 are heavily penalised unless the ball is still on the tee.
                    if ((restX != teeX || restY != teeY) && candidate <= 3) {
                        score -= 128;
                    }
                    if (candidate == 16) {
                        score -= 24;
                    }
                    if (score > bestScore) {
                        bestClub = (byte) candidate;
                        bestScore = score;
                    }
                }
            }
        } else {
            bestClub = 16;
        }
        // gimme is set only when club 16 wins and the ball is within 6 units, or 8 units if
        // rain is positive.
        gimme = bestClub == 16 && distance < (rain > 0 ? 6 : 8);
        club = bestClub;
    }

    private void setupShotParams() {
        if (club <= 4) {
            hookFactor = 20 + (club - -1 << 1);
            swingRange = 20 + (club + 1) * 3;
        } else if (club <= 13) {
            hookFactor = 30 + (club - 4 << 1);
            swingRange = 40 + (club + 1 - 5) * 3;
        } else if (club == 14) {
            hookFactor = 50;
            swingRange = 75;
        } else if (club == 15) {
            hookFactor = 55;
            swingRange = 85;
        } else {
            hookFactor = 30;
            swingRange = 40;
        }
        if (restX == teeX && restY == teeY) {
            // On the tee hookFactor is pulled toward 60 by about 10 percent; for example, 30
            // becomes 60 - (30 * 230 >> 8) = 60 - 26 = 34.
            hookFactor = 60 - ((60 - hookFactor) * 230 >> 8);
        }
        hookFactor = (hookFactor >> 1) * (100 + computeChance(lie)) / 100;
        swingRange = 90 - (90 - swingRange) * (256 - playerAttrs[1] * 10 + (playerAttrs[0] << 1) - attrPairA[1] * 6) / 256;
        if (restX == teeX && restY == teeY) {
            swingRange = 90 - ((90 - swingRange) * 240 >> 8);
        }
        // The spread is reduced to 66 percent and then snapped to one of three fixed levels, 25,
        // 47 or 68.
        if ((swingRange = swingRange * 66 / 100) < 36) {
            swingRange = 25;
        } else if (swingRange < 57) {
            swingRange = 47;
        } else {
            swingRange = 68;
        }
        meterBase = 256;
        meterPower = -1;
        meterPos = 0;
        meterAccuracy = 0;
        markerX = 64;
        markerY = 96;
    }

    private void runState(int state) {
        switch (state) {
            case 0:
                swingFrame = 0;
                break;
            case 1:
                setupShotParams();
                break;
            case 3:
                // Club 16 skips the aiming step and goes straight to the launch state; a launch
                // from zone 8 also increments stats[27].
                if (club == 16) {
                    if (lieTerrain == 8) {
                        stats[27]++;
                    }
                    runState(4);
                    return;
                }
                meterPos += nextRandom(7) - 3;
                break;
            case 4:
                {
                    // The phase is normalised to 64 units per hookFactor and then squared with its
                    // sign kept; for example, a phase equal to hookFactor gives 64, and 64 * 64 >>
                    // 6 is 64 again.
                    if ((meterAccuracy = (meterAccuracy << 6) / hookFactor) < 0) {
                        meterAccuracy = -(meterAccuracy * meterAccuracy) >> 6;
                    } else {
                        meterAccuracy = meterAccuracy * meterAccuracy >> 6;
                    }
                    if (meterPos < 256) {
                        meterAccuracy >>= 1;
                    }
                    meterAccuracy = meterAccuracy * (70 * (256 + (playerAttrs[1] << 1) + playerAttrs[2] * 7 + (attrPairB[1] << 1)) >> 8) / 100;
                    shotFlag = 0;
                    flightTerrain = 0;
                    ballX = restX;
                    ballY = restY;
                    ballHeight = sampleHeight(ballX, ballY) << 1;
                    shotClub = club;
                    liePercent = lie;
                    spin = meterAccuracy;
                    shotGain = meterPos;
                    landX = ballX;
                    landY = ballY;
                    hasLanded = false;
                    computeGain(true);
                    break;
                }
            case 6:
                {
                    // Keep the best totals for the front nine, the back nine and the full round
                    if (currentHole == 8 && (currentLevel == 2 || currentLevel == 4 || currentLevel == 5 || currentLevel == 7 || currentLevel == 9 || currentLevel == 11)) {
                        // A total of 0 in a record slot means no record yet, so the first finished
                        // round always stores its total.
                        int total = 0;
                        for (int hole = 0; hole < 9; hole++) {
                            total += strokes[hole];
                        }
                        if (stats[0] == 0 || total < stats[0]) {
                            stats[0] = total;
                        }
                    }
                    if (currentHole == 17 && (currentLevel == 3 || currentLevel == 4 || currentLevel == 6 || currentLevel == 7 || currentLevel == 11)) {
                        int total = 0;
                        for (int hole = 9; hole < 18; hole++) {
                            total += strokes[hole];
                        }
                        if (stats[1] == 0 || total < stats[1]) {
                            stats[1] = total;
                        }
                    }
                    if (currentHole == 17 && (currentLevel == 4 || currentLevel == 7 || currentLevel == 11)) {
                        int total = 0;
                        for (int hole = 0; hole < 18; hole++) {
                            total += strokes[hole];
                        }
                        if (stats[2] == 0 || total < stats[2]) {
                            stats[2] = total;
                        }
                    }
                    if (eagleChance != 0) {
                        stats[17]++;
                    }
                    int columns = courses[currentLevel][1];
                    int rows = (courses[currentLevel].length - 2) / (columns + 1);
                    marqueeMillis = 0;
                    (cardLabels = new String[rows + 15])[1] = playerName();
                    cardLabels[2] = getString(165);
                    cardLabels[3] = getString(164);
                    cardLabels[4] = getString(166);
                    cardLabels[5] = getString(167);
                    cardLabels[6] = getString(186);
                    cardLabels[7] = getString(188);
                    cardLabels[8] = getString(189);
                    cardLabels[9] = getString(180);
                    cardLabels[10] = getString(181);
                    cardLabels[11] = getString(183);
                    cardLabels[12] = getString(182);
                    cardLabels[13] = getString(168);
                    cardLabels[14] = getString(169);
                    for (int row = 0; row < rows; row++) {
                        cardLabels[row + 15] = getString(159 + opponentNames[currentLevel][row]);
                    }
                    int labelWidth = max(stringWidth(fontId, cardLabels[1]), stringWidth(fontId, cardLabels[7]));
                    for (int line = 15; line < rows + 15; line++) {
                        labelWidth = max(labelWidth, stringWidth(fontId, cardLabels[line]));
                    }
                    cardCells = new int[154];
                    cardRows = new byte[]{(byte) (rows + 2 | 0x80), (byte) (rows + 3 | 0x80)};
                    if (rows > 1) {
                        cardRows = new byte[]{1, 2, (byte) (rows + 2 | 0x80), 3, 4, (byte) (rows + 3 | 0x80)};
                    }
                    int cellW = stringWidth(fontId, "00") + 4;
                    // Each total or summary column takes a total label width plus a sign width,
                    // while each hole column takes only the width of two digits.
                    int totalW = stringWidth(fontId, cardLabels[3]) + 4;
                    int signW = stringWidth(fontId, "+/-") + 2;
                    int selectedX = 0;
                    cardContentH = (rows + 2 + (rows == 3 ? 2 : 0)) * lineHeight;
                    // Fewer than nine holes get one total column, exactly nine get two (the nine
                    // total and the round total), and more get three (front nine, back nine, round
                    // total).
                    cardContentW = (columns < 9 ? 1 : columns == 9 ? 2 : 3) * totalW + columns * cellW + signW;
                    cardViewH = 102 - (12 + lineHeight * 5 + 5);
                    cardViewW = 108 - (labelWidth + 12 + 2 + 5);
                    if (cardContentH <= cardViewH) {
                        cardViewW = 108 - (labelWidth + 8 + 2) + 1;
                    }
                    // Slot count is the hole columns plus the total columns: 5 holes give 6 slots,
                    // 9 holes give 11, and 18 holes give 21.
                    int slotCount = columns < 9 ? columns + 1 : columns == 9 ? 11 : 21;
                    int selectedTotal = 0;
                    int matchPlay = courses[currentLevel][0] != 2 && courses[currentLevel][0] != 4 ? 0 : 1;
                    int bestBall = courses[currentLevel][0] != 4 && courses[currentLevel][0] != 5 ? 0 : 1;
                    cardScrollY = 0;
                    cardScrollX = 0;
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
                            int hole = courses[currentLevel][column + 2];
                            byte par = holePars[hole - 1];
                            setCell(0, column, par);
                            if (column <= currentHole) {
                                for (int row = 0; row < rows; row++) {
                                    // The row data holds per-hole offsets from par, so par is
                                    // added back to get the stroke count shown.
                                    setCell(row + 1, column, courses[currentLevel][2 + (row + 1) * columns + column] + par);
                                }
                            }
                            if (column == currentHole) {
                                // The row 0 total is read here, while only the holes up to and
                                // including this one have been added, so it holds par through the
                                // selected hole.
                                selectedTotal = cardCells[20];
                                selectedX = offsetX;
                            }
                            setCell(rows + 1, column, strokes[column]);
                            // In best-ball play each side's score is the better of two player
                            // rows; otherwise the rows at 22 and 44 are the two sides directly.
                            int sideA = bestBall != 0 ? min(cardCells[column + 22], cardCells[column + 44]) : cardCells[column + 22];
                            int sideB = bestBall != 0 ? min(cardCells[column + 66], cardCells[column + 88]) : cardCells[column + 44];
                            setCell(rows + 2, column, sideA);
                            setCell(rows + 3, column, sideB);
                            offsetX += cellW;
                            column++;
                        }
                    }
                    if (cardContentW > cardViewW) {
                        // The horizontal scroll is in 8.8 fixed point and is clamped to the range
                        // from 0 to (cardContentW - cardViewW) << 8, so the selected column lands
                        // near the middle of the visible bar.
                        if ((cardScrollX = selectedX - (cardViewW >> 1) << 8) < 0) {
                            cardScrollX = 0;
                        }
                        if (cardScrollX > cardContentW - cardViewW << 8) {
                            cardScrollX = cardContentW - cardViewW << 8;
                        }
                    }
                    if (cardContentH > cardViewH) {
                        if ((cardScrollY = cardViewH << 8) < 0) {
                            cardScrollY = 0;
                        }
                        if (cardScrollY > cardContentH - cardViewH << 8) {
                            cardScrollY = cardContentH - cardViewH << 8;
                        }
                    }
                    int scoreB = 0;
                    int scoreA = 0;
                    boolean decided = false;
                    if (matchPlay != 0) {
                        for (int col = 0; col < columns; col++) {
                            // The side rows sit at rows + 2 and rows + 3, each 22 ints wide,
                            // matching the layout written through setCell.
                            if (cardCells[22 * (rows + 2) + col] < cardCells[22 * (rows + 3) + col]) {
                                scoreA++;
                                scoreB--;
                            } else if (cardCells[22 * (rows + 2) + col] > cardCells[22 * (rows + 3) + col]) {
                                scoreA--;
                                scoreB++;
                            }
                        }
                        // A match is decided once half the hole lead is larger than the holes
                        // still to play; for example, a lead of 3 won holes gives a difference of
                        // 6, so 6 >> 1 = 3 exceeds 2 remaining holes.
                        if (max(scoreA, scoreB) - min(scoreA, scoreB) >> 1 > columns - (currentHole + 1)) {
                            decided = true;
                        }
                    } else {
                        for (int col = 0; col < columns; col++) {
                            scoreA += cardCells[22 * (rows + 2) + col];
                            scoreB += cardCells[22 * (rows + 3) + col];
                        }
                    }
                    // While holes remain and the match is not decided, only a running status is
                    // shown, and roundResult stays 0 so the closing result text below is skipped.
                    if (currentHole + 1 < courses[currentLevel][1] && !decided) {
                        if (matchPlay != 0) {
                            if (scoreB < 0) {
                                cardLabels[0] = new StringBuffer().append(-scoreB).append(" ").append(getString(185)).toString();
                            } else if (scoreB > 0) {
                                cardLabels[0] = new StringBuffer().append(scoreB).append(" ").append(getString(184)).toString();
                            } else {
                                cardLabels[0] = getString(187);
                            }
                        } else {
                            int diff;
                            // The difference is the row's total minus par through the selected
                            // hole, so a negative value reads as under par.
                            if ((diff = cardCells[22 * (rows + 1) + 20] - selectedTotal) < 0) {
                                cardLabels[0] = new StringBuffer().append(-diff).append(" ").append(getString(176)).toString();
                            } else if (diff > 0) {
                                cardLabels[0] = new StringBuffer().append(diff).append(" ").append(getString(175)).toString();
                            } else {
                                cardLabels[0] = getString(174);
                            }
                        }
                        roundResult = 0;
                    } else {
                        switch (courses[currentLevel][0]) {
                            case 0:
                            case 1:
                            case 3:
                            case 5:
                                // In these stroke modes the lower total wins, so the comparison
                                // runs the opposite way from the match-play case below, where a
                                // higher scoreB means more holes won.
                                if (scoreB < scoreA) {
                                    cardLabels[0] = getString(bestBall != 0 ? 172 : 170);
                                    roundResult = 1;
                                    break;
                                }
                                if (scoreB > scoreA) {
                                    cardLabels[0] = getString(bestBall != 0 ? 173 : 171);
                                    roundResult = -1;
                                    break;
                                }
                                cardLabels[0] = getString(bestBall != 0 ? 179 : 178);
                                roundResult = -2;
                                break;
                            case 2:
                            case 4:
                                if (scoreB > scoreA) {
                                    cardLabels[0] = getString(bestBall != 0 ? 172 : 170);
                                    roundResult = 1;
                                } else if (scoreB < scoreA) {
                                    cardLabels[0] = getString(bestBall != 0 ? 173 : 171);
                                    roundResult = -1;
                                } else {
                                    cardLabels[0] = getString(bestBall != 0 ? 179 : 178);
                                    roundResult = -2;
                                }
                                if (decided) {
                                    if (scoreB < 0) {
                                        cardLabels[0] = new StringBuffer().append(cardLabels[0]).append(" ")
                                                .append(substitutePlaceholder(4, getString(177), String.valueOf(-scoreB))).toString();
                                    } else if (scoreB > 0) {
                                        cardLabels[0] = new StringBuffer().append(cardLabels[0]).append(" ")
                                                .append(substitutePlaceholder(4, getString(177), String.valueOf(scoreB))).toString();
                                    }
                                    // Placeholder 18 receives the count of unplayed holes, as in
                                    // the phrase "3 and 2".
                                    cardLabels[0] = substitutePlaceholder(18, cardLabels[0], String.valueOf(columns - (currentHole + 1)));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    cardBlink = 1;
                    if (roundResult != 0) {
                        int bestBallMode = courses[currentLevel][0] != 4 && courses[currentLevel][0] != 5 ? 0 : 1;
                        int textId = 284;
                        resultIcon = 1;
                        if (bestBallMode != 0) {
                            if (currentLevel == 11) {
                                textId = 286;
                            } else {
                                textId = 285;
                            }
                        }
                        if (roundResult == -1) {
                            textId = 287;
                            resultIcon = 2;
                        } else if (roundResult == -2) {
                            textId = 287;
                            resultIcon = 2;
                        }
                        hintTexts = wrapText(substitutePlaceholders(textId), fontId, 111);
                        hintSlide = -16;
                        // Switching to state 24 makes the result dialog run before the usual
                        // soft-key change; the tick counters below are still reset for the new
                        // state.
                        state = 24;
                        break;
                    }
                    setSoftKeyIds(-1, 9);
                    break;
                }
            case 7:
                runState(5);
                state = 5;
                break;
            case 8:
                stats[19]++;
                strokes[currentHole]++;
                hintSlide = -16;
                resultIcon = 2;
                hintTexts = wrapText(substitutePlaceholders(283), fontId, 111);
                setSoftKeyIds(13, 12);
                break;
            case 10:
                hintSlide = -16;
                resultIcon = 3;
                hintTexts = wrapText(substitutePlaceholders(282), fontId, 111);
                strokes[currentHole]++;
                ballX = restX;
                ballY = restY;
                liePercent = lie;
                aimHeading = baseHeading = findNearestTarget(ballX, ballY);
                pendHeading = baseHeading;
                pendViewX = ballX;
                pendViewY = ballY;
                break;
            case 12:
                if (pendingSound != -1) {
                    resetChannels();
                    musicKey = -1;
                    lastSoundKey = -1;
                    moveSelection(pendingSound, 0, true);
                    pendingSound = -1;
                }
                break;
            case 30:
                runState(0);
                state = 0;
                break;
            default:
                break;
        }
        shotPhase = state;
        stateFrames = 0;
        stateMillis = 0;
    }

    // Each score row holds 22 ints: 18 holes, front nine, back nine, total and the difference to par
    private static void setCell(int row, int column, int value) {
        cardCells[row * 22 + column] = value;
        cardCells[row * 22 + 20] += value;
        if (column <= currentHole) {
            cardCells[row * 22 + 21] += value - holePars[courses[currentLevel][column + 2] - 1];
        }
        if (courses[currentLevel][column + 2] - 1 < 9) {
            cardCells[row * 22 + 18] += value;
            return;
        }
        cardCells[row * 22 + 19] += value;
    }

    private void postEvent(int event) {
        setMode(event | 0x10000000);
    }

    private static void resetTutorial() {
        tutorialFlags = 0;
        scriptPos = -2;
        hintTextId = -2;
        resultIcon = 0;
        hintTexts = null;
        tutorialMode = false;
    }

    private void startTutorial() {
        resetTutorial();
        advanceScript(1);
        tutorialMode = true;
    }

    private void advanceScript(int step) {
        // The script holds pairs of text id and flags, so the index moves two entries per step,
        // and running past the end closes the turn with the scorecard state.
        if ((scriptPos += step << 1) >= tutorialScript.length) {
            resetTutorial();
            runState(6);
            return;
        }
        tutorialFlags = tutorialScript[scriptPos + 1];
        int id = tutorialScript[scriptPos];
        // Text is rewrapped only when the id changes, and an id of -1 keeps the previous text.
        if (hintTextId != id) {
            hintTextId = id;
            if (id != -1) {
                hintTexts = wrapText(expandText(hintTextId), fontId, 111);
                stateMillis = 0;
                scrollOffset = 0;
                if ((tutorialFlags & 2) != 0) {
                    hintSlide = -16;
                }
            }
        }
    }

    private String expandText(int id) {
        String text = getString(id);
        String[] tokens = {"%ZERO%", "%FIRE%", "%STAR%", "%LEFT%", "%RIGHT%", "%UP%", "%DOWN%"};
        // Each pass swaps every known token for label 355 plus its index; a '%' that does not
        // begin a known token keeps the outer loop from ever ending.
        while (text.indexOf("%") != -1) {
            for (int index = 0; index < tokens.length; index++) {
                int pos;
                if ((pos = text.indexOf(tokens[index])) != -1) {
                    int length = tokens[index].length();
                    String head = new StringBuffer().append(text.substring(0, pos)).append(getString(index + 355)).toString();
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
            charW[index] = charWidth(font, chars[index]);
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
                (lines = new String[1])[0] = replaceMarkers(new String(chars, 0, length));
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
        int spaceWidth = charWidth(font, ' ');
        int hyphenWidth = charWidth(font, '-');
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
            lines[index] = replaceMarkers(lines[index]);
        }
        return lines;
    }

    /**
     * Moves scrollOffset by whole lines in 8.8 fixed point (step * lineHeight << 8). Flag 0x40000
     * scrolls forward and takes priority; 0x80000 scrolls back only when 0x40000 is clear. With
     * neither flag set, nothing changes.
     */
    private static void addScroll(int step) {
        int scrollDelta = step * lineHeight << 8;
        if ((keysPressed & 0x40000) != 0) {
            scrollOffset += scrollDelta;
            return;
        }
        if ((keysPressed & 0x80000) != 0) {
            scrollOffset -= scrollDelta;
        }
    }

    /**
     * Draws one full frame: the back buffer, the aim rays, the particle streaks, the minimap, the
     * projected marker, the meter, the HUD texts, the compass dial, hints and soft-key arrows. The
     * order matters because later layers paint over earlier ones.
     */
    private void drawScene(Graphics graphics) {
        selectFont(graphics, fontId);
        int modeFlag;
        // modeFlag is 1 only when shotPhase is 6, and then the info screen replaces the bottom
        // area. hideWorld is also 1 in gameStates 5 and 8, and it suppresses every world layer.
        int hideWorld = (modeFlag = shotPhase == 6 ? 1 : 0) == 0 && gameState != 5 && gameState != 8 ? 0 : 1;
        // Anchor 20 is TOP|LEFT, so the pre-rendered back buffer covers the screen from the origin
        // before anything is drawn over it.
        graphics.drawImage(backBuffer, 0, 0, 20);
        if ((shotPhase == 0 || shotPhase == 1) && hideWorld == 0) {
            // Ray 0 spans the full length. The other rays are dots spaced sweep/8 apart, and
            // stateFrames % (sweep>>3) scrolls them along so the dotted line appears to move. When
            // sweep is 8 or less, the dots all sit at the origin.
            int sweep = (computeRollDistance() << 1) / 5;
            for (int ray = 0; ray < 8; ray++) {
                int rayLen = sweep;
                if (ray > 0) {
                    rayLen = 0;
                    if (sweep > 8) {
                        rayLen = (sweep >> 3) * (ray - 1) + stateFrames % (sweep >> 3);
                    }
                }
                int xa = rayLen * sinDegrees(aimHeading - viewHeading >> 4);
                // The constant 5120 pushes every point forward in depth, so depth stays positive
                // and the divisions below cannot divide by zero for non-negative ray lengths.
                int depth = rayLen * cosDegrees(aimHeading - viewHeading >> 4) + 5120;
                // Perspective projection with its horizontal centre at x 79. Worked example: with
                // xa 0 and depth 5120, sx is 79 and baseY is 80 + 256000/5120 = 130.
                int sx = (xa >> 16) + xa * 125 / depth + 79;
                int baseY = 80 + 256000 / depth;
                int projY = sampleHeight(viewX + (rayLen * sinDegrees(aimHeading >> 4) >> 2),
                        viewY - (rayLen * cosDegrees(aimHeading >> 4) >> 2));
                int scale = 1024000 / depth;
                // The terrain height relative to the camera is scaled by 1024000/depth and then
                // shifted right by 7 to lift the point on screen.
                int sy = baseY - ((projY - viewGround) * scale >> 7);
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
        if (rain > 0 && hideWorld == 0) {
            int dx = wind[0] * sinDegrees((wind[1] << 2) - (viewHeading >> 4)) >> 10;
            int dy = -(wind[0] * cosDegrees((wind[1] << 2) - (viewHeading >> 4))) >> 10;
            graphics.setColor(12186357);
            clipScreen(graphics, 0, 0, 128, 160);
            // rainDrops holds 128 particles of 3 shorts each (x, height, depth). A particle
            // that reaches zero height or zero depth is respawned at a random position.
            for (int pi = 0; pi < 384; pi += 3) {
                if (rainDrops[pi + 1] > 0 && rainDrops[pi + 2] > 0) {
                    rainDrops[pi] += dx >> 1;
                    rainDrops[pi + 1] -= 16 + (wind[0] >> 2);
                    rainDrops[pi + 2] += dy >> 1;
                } else {
                    rainDrops[pi] = (short) (nextRandom(384) - 192);
                    // A particle whose height was exactly -64 respawns at any height from 0 to
                    // 255; every other particle respawns near the top, between 240 and 255.
                    rainDrops[pi + 1] = (short) (rainDrops[pi + 1] == -64 ? nextRandom(256) : 240 + nextRandom(16));
                    rainDrops[pi + 2] = (short) (nextRandom(nextRandom(512) + 1) + 1);
                }
                if (rainDrops[pi + 1] > 0 && rainDrops[pi + 2] > 0) {
                    int sc = 65536 / (256 + (rainDrops[pi + 2] << 3)) + 16;
                    int px = 64 + (rainDrops[pi] * sc << 7 >> 12);
                    int py = 80 + (sc * 120 >> 8) - (rainDrops[pi + 1] * sc * 160 >> 14);
                    graphics.drawLine(px, py, px + (dx * sc << 7 >> 14), py + (sc * 160 >> 11));
                    // A particle that has left the screen on the side it is moving toward is
                    // forced to respawn on the next frame.
                    if (px < 0 && dx < 0 || px > 128 && dx > 0) {
                        rainDrops[pi + 1] = 0;
                    }
                }
            }
            clipScreen(graphics, 0, 0, 128, 160);
        }
        // In the tutorial, a flag makes its element blink: hidden while (stateFrames & 7) is 4 to
        // 7.
        if (hideWorld == 0 && (!tutorialMode
                || ((tutorialFlags & 0x200000) == 0 || (stateFrames & 7) <= 3) && (shotPhase != 1 && shotPhase != 2 && shotPhase != 3 || markerX == 64 && markerY == 96))) {
            int offX = (courseMaxX - courseMinX) * mapScale >> 8;
            int offY = (courseMaxY - courseMinY) * mapScale >> 8;
            int camX = courseMinX * mapScale >> 8;
            int camY = courseMinY * mapScale >> 8;
            // Centres the minimap horizontally. The scaled map width is offX, and mapScale acts
            // as an 8.8 zoom, so 256 means 1:1.
            int mapLeft = 10 + (128 - offX) >> 1;
            graphics.drawImage(miniMapImage, mapLeft, 2 + (40 - offY >> 1), 20);
            int pinMapX = (pinX * mapScale >> 16) - camX + 3 + (mapLeft - 2);
            int pinMapY = (pinY * mapScale >> 16) - camY + 2 + (40 - offY >> 1);
            drawFrame(graphics, mapMarkerIds[5], 0, pinMapX - 3, pinMapY - 6, 20);
            if (tutorialMode && (tutorialFlags & 0x400000) != 0 && (stateFrames & 7) > 3) {
                drawFrame(graphics, imageIds[37], 0, pinMapX, pinMapY, 3);
            }
            int ballMapX = (ballX * mapScale >> 16) - camX + 2 + (mapLeft - 2);
            int ballMapY = (ballY * mapScale >> 16) - camY + 2 + (40 - offY >> 1);
            if (shotPhase == 0 || shotPhase == 1) {
                int halfLen = (computeRollDistance() * mapScale >> 7) / 5;
                int lx = ballMapX + (halfLen * sinDegrees(aimHeading >> 4) >> 10);
                int ly = ballMapY - (halfLen * cosDegrees(aimHeading >> 4) >> 10);
                graphics.setColor(16711680);
                graphics.drawLine(ballMapX, ballMapY, lx, ly);
                graphics.setColor(16776960);
                graphics.drawLine(lx, ly, lx, ly);
                graphics.drawArc(lx - 3, ly - 3, 6, 6, 0, 360);
                if (tutorialMode && (tutorialFlags & 0x8000000) != 0 && (stateFrames & 7) > 3) {
                    drawFrame(graphics, imageIds[37], 0, lx, ly, 3);
                }
            }
            int groundHeight = sampleHeight(ballX, ballY);
            if (lieTerrain != -2 && (lieTerrain != 3 || ballHeight >> 1 != groundHeight) && (ballX != pinX || ballY != pinY)) {
                graphics.setColor(4473924);
                graphics.drawLine(ballMapX - 1, ballMapY - 1, ballMapX, ballMapY - 1);
                graphics.drawLine(ballMapX - 2, ballMapY, ballMapX + 1, ballMapY);
                graphics.drawLine(ballMapX - 1, ballMapY + 1, ballMapX, ballMapY + 1);
                // Raises the marker by the ball's height above the sampled terrain. groundHeight is
                // doubled to match ballHeight's scale.
                ballMapY -= (ballHeight - (groundHeight << 1)) * mapScale >> 14;
                // activeSlot other than -1 selects row 12, whose colour comes from savedLevel
                // instead of the level.
                byte levelRow = activeSlot != -1 ? (byte) 12 : currentLevel;
                int colorA = ballColors[levelCards[levelRow == 12 ? savedLevel : levelRow][0]];
                graphics.setColor(8947848);
                graphics.drawLine(ballMapX - 1, ballMapY - 1, ballMapX, ballMapY - 1);
                graphics.drawLine(ballMapX - 2, ballMapY, ballMapX - 2, ballMapY + 1);
                graphics.drawLine(ballMapX + 1, ballMapY, ballMapX + 1, ballMapY + 1);
                graphics.drawLine(ballMapX - 1, ballMapY + 2, ballMapX, ballMapY + 2);
                graphics.setColor(colorA);
                graphics.drawLine(ballMapX - 1, ballMapY, ballMapX, ballMapY);
                graphics.drawLine(ballMapX - 1, ballMapY + 1, ballMapX, ballMapY + 1);
            }
            if (shotPhase == 0 || shotPhase == 1) {
                if (restX <= pinX) {
                    drawFrame(graphics, mapMarkerIds[4], 0, ballMapX - 1, ballMapY, 10);
                } else {
                    drawFrame(graphics, mapMarkerIds[4], 0, ballMapX + 1, ballMapY, 6);
                }
            }
            clipScreen(graphics, 0, 0, 128, 160);
        }
        // Clips away the top 45 rows so the projected marker cannot overdraw the upper HUD.
        clipScreen(graphics, 2, 45, 128, 160);
        if ((ballX != pinX || ballY != pinY) && shotPhase != 8 && (lieTerrain != 3 || shotPhase != 11 && shotPhase != 12)) {
            int dxT = ballX - viewX;
            int dyT = ballY - viewY;
            int size;
            // size falls with distance: at distance 0 it is 15000/5120 = 2, and beyond about 2380
            // units it is 0, so nothing is drawn.
            if ((size = 15000 / (intSqrt(dxT * dxT + dyT * dyT) + 5120)) > 0) {
                int sin = sinDegrees(viewHeading >> 4);
                int cosA = -cosDegrees(viewHeading >> 4);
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
                int groundHeight = sampleHeight(ballX, ballY);
                int lift = (ballHeight >> 1) - groundHeight;
                // shotType 4 uses a different lift formula, four times the gap rather than one.
                if (shotType == 4) {
                    lift = (ballHeight << 1) - (groundHeight << 2);
                }
                graphics.setColor(0);
                graphics.fillRect(sx - (size >> 1), sy - ((groundHeight - viewGround) * scale >> 7), size, size - 1);
                byte levelRow = activeSlot != -1 ? (byte) 12 : currentLevel;
                int colorIdx = levelCards[levelRow == 12 ? savedLevel : levelRow][0];
                graphics.setColor(ballColors[colorIdx]);
                graphics.fillRect(sx - (size >> 1), sy - ((groundHeight + lift - viewGround) * scale >> 7) - 1, size, size);
                graphics.setColor(ballColors[colorIdx + 5]);
                // A size-2 marker gets two highlight pixels. Larger markers get one pixel in each
                // corner, and the (size+1 & 1) term corrects the right edge for even sizes.
                if (size == 2) {
                    graphics.drawRect(sx, sy - ((groundHeight + lift - viewGround) * scale >> 7) - 1, 0, 0);
                    graphics.drawRect(sx - 1, sy - ((groundHeight + lift - viewGround) * scale >> 7), 0, 0);
                } else if (size > 2) {
                    graphics.drawRect(sx - (size >> 1), sy - ((groundHeight + lift - viewGround) * scale >> 7) - 1, 0, 0);
                    graphics.drawRect(sx + (size >> 1) - (size + 1 & 1), sy - ((groundHeight + lift - viewGround) * scale >> 7) - 1, 0, 0);
                    graphics.drawRect(sx - (size >> 1), sy - ((groundHeight + lift - viewGround) * scale >> 7) - 2 + size, 0, 0);
                    graphics.drawRect(sx + (size >> 1) - (size + 1 & 1), sy - ((groundHeight + lift - viewGround) * scale >> 7) - 2 + size, 0, 0);
                }
            }
        }
        if (modeFlag == 0) {
            int lx = 79;
            int ly = 130;
            int selection = golferSpriteId;
            int icon;
            if (shotPhase != 5 && shotPhase != 11 && shotPhase != 12 && shotPhase != 7 && shotPhase != 23 && shotPhase != 24 && shotPhase != 10 && shotPhase != 8) {
                // Within the first 11 idle frames, club 16 takes its icon from the swingIconSeq
                // animation table. Otherwise swingFrame-1 is the icon, capped at 14 for club 16
                // and at 9 for other clubs.
                if (swingFrame < 11 && club == 16) {
                    icon = swingIconSeq[swingFrame];
                } else if ((icon = swingFrame - 1) == -1) {
                    selection = golferIdleId;
                    icon = 0;
                } else if (icon >= 10) {
                    if (club == 16) {
                        icon = 14;
                    } else {
                        icon = 9;
                    }
                }
            } else if (club == 16) {
                selection = golferSpriteId;
                icon = 14;
            } else {
                selection = golferSpriteId;
                icon = 9;
            }
            if (club == 16) {
                lx -= 25;
                ly += 6;
            } else {
                lx -= 34;
                ly += 5;
            }
            drawFrame(graphics, selection, icon, lx, ly, 36);
            if (practiceMode == -1 && strokes[currentHole] == 0 || practiceMode == 0) {
                drawFrame(graphics, teeMarkerIds[0], 0, 26, 122, 3);
                drawFrame(graphics, teeMarkerIds[1], 0, 115, 122, 3);
            }
        }
        clipScreen(graphics, 0, 0, 128, 160);
        if ((!tutorialMode || (tutorialFlags & 0x800000) == 0 || (stateFrames & 7) <= 3) && hideWorld == 0) {
            // The HUD slide offsets halve every frame, easing them toward 0. For example, 16
            // becomes 8, then 4, 2, 1 and 0.
            holePanelSlideX >>= 1;
            holePanelSlideY >>= 1;
            String label = formatDistance(approxDistance(pinX - ballX, pinY - ballY), lieTerrain);
            int valueCount = getImageProperty(hudValueId, 0, 0, 2);
            int valueSpan = getImageProperty(hudValueId, 0, 0, 4);
            int iconOffset = getImageProperty(hudIconId, 0, 0, 5);
            drawFrame(graphics, hudIconId, 0, holePanelSlideX + 14, holePanelSlideY + 36, 20);
            // stateMillis is divided by 200, so each frame of the value sprite holds for 200 ticks.
            // The modulo wraps it within the sprite's frame count.
            drawFrame(graphics, hudValueId, stateMillis / 200 % valueCount, holePanelSlideX + 14, holePanelSlideY + 36, 20);
            int cardIndex;
            // cardIndex is zero-based, and it is shown one-based.
            drawString(graphics, String.valueOf((cardIndex = courses[currentLevel][2 + currentHole] - 1) + 1),
                    holePanelSlideX + 14 + (valueSpan >> 1),
                    holePanelSlideY + 36 + (imageCellHeight(hudValueId) >> 1) + 1, 3, -1);
            if (shotPhase != 4 && shotPhase != 1 && shotPhase != 2 && shotPhase != 3) {
                if (ballX != pinX || ballY != pinY) {
                    String prefix = "";
                    if (practiceMode < 0) {
                        prefix = String.valueOf(strokes[currentHole] + 1);
                    }
                    String text = new StringBuffer().append(prefix).append("(").append(holePars[cardIndex]).append(") ").append(label)
                            .toString();
                    graphics.setColor(2114);
                    graphics.fillRect(holePanelSlideX + 14 + (valueSpan >> 1) - (stringWidth(fontId, text) >> 1) - 1, holePanelSlideY + 36 + iconOffset + 1, stringWidth(fontId, text) + 2, lineHeight);
                    drawString(graphics, text, holePanelSlideX + 14 + (valueSpan >> 1), holePanelSlideY + 36 + iconOffset + 1, 17, -1);
                }
            } else {
                graphics.setColor(2114);
                // The label background is sized to the width of five digits, so it keeps a fixed
                // width as the value changes.
                int zeroWidth = stringWidth(fontId, "00000");
                graphics.fillRect(holePanelSlideX + 14 + (valueSpan >> 1) - ((zeroWidth >> 1) + 1), holePanelSlideY + 36 + iconOffset + 1, zeroWidth + 2, lineHeight);
                drawString(graphics, label, holePanelSlideX + 14 + (valueSpan >> 1), holePanelSlideY + 36 + iconOffset + 1, 17, -1);
            }
        }
        if (hideWorld == 0 && (shotPhase == 0 || shotPhase == 1 || shotPhase == 2 || shotPhase == 3)) {
            graphics.setColor(2114);
            graphics.fillRect(0, 146, 128, 8);
            if (lieTerrain != 8 && wind[0] != 0 && (!tutorialMode || (tutorialFlags & 0x1000000) == 0 || (stateFrames & 7) <= 3)) {
                windPanelSlideX >>= 1;
                windPanelSlideY >>= 1;
                String stat = substitutePlaceholder(4, getString(342), String.valueOf((wind[0] * 10 >> 4) + 3));
                stringWidth(fontId, "00");
                graphics.setColor(2114);
                int statWidth = stringWidth(fontId, stat);
                graphics.fillRect(114 - (statWidth >> 1) - 1 + windPanelSlideX, 55 + windPanelSlideY, statWidth + 2, lineHeight);
                drawString(graphics, stat, 114 + windPanelSlideX, 55 + windPanelSlideY, 17, -1);
                graphics.setColor(skyColors[rainFlag]);
                graphics.fillRect(108 + windPanelSlideX, 38 + windPanelSlideY, 12, 12);
                graphics.setColor(16777215);
                graphics.drawRect(108 + windPanelSlideX, 38 + windPanelSlideY, 12, 12);
                // Clips drawing to the inside of the 12x12 compass frame.
                graphics.setClip(109 + windPanelSlideX, 39 + windPanelSlideY, 11, 11);
                int angle;
                int sinX = sinDegrees(angle = (wind[1] << 2) - (viewHeading >> 4)) >> 2;
                int cosY = cosDegrees(angle) >> 2;
                // phase cycles from -128 to 127, so the five stripes glide along the wind
                // direction at a speed scaled by wind[0].
                int phase = (stateMillis * 3 * wind[0] << 1 & 0xff) - 128;
                graphics.setColor(-16777216);
                for (int j = -2; j < 3; j++) {
                    int sx1 = sinX * ((j << 8) + phase) >> 8;
                    int sy1 = (cosY * ((j << 8) + phase) >> 8) + 512;
                    int row = 15 - (sy1 * 18 >> 10);
                    int span = 6 + ((12 + (row + 3) * 12 / 18) * sx1 >> 10);
                    graphics.drawLine(span + 108 + windPanelSlideX, row + 38 + windPanelSlideY,
                            114 + ((12 + (row + 3) * 12 / 18) * (sx1 - sinX - cosY) >> 10) + windPanelSlideX,
                            53 - (18 * (sy1 - cosY + sinX) >> 10) + windPanelSlideY);
                    graphics.drawLine(span + 108 + windPanelSlideX, row + 38 + windPanelSlideY,
                            114 + ((12 + (row + 3) * 12 / 18) * (sx1 - sinX + cosY) >> 10) + windPanelSlideX,
                            53 - (18 * (sy1 - cosY - sinX) >> 10) + windPanelSlideY);
                }
                graphics.setClip(0, 0, 128, 160);
            }
            if (hideWorld == 0) {
                String description;
                // club 0–4 and 5–13 are numbered within their own groups, starting at 1; 14, 15
                // and 16 and above each have a fixed label.
                if (club <= 4) {
                    description = substitutePlaceholder(4, getString(344), String.valueOf(club + 1));
                } else if (club <= 13) {
                    description = substitutePlaceholder(4, getString(345), String.valueOf(club + 1 - 5));
                } else if (club == 14) {
                    description = getString(346);
                } else if (club == 15) {
                    description = getString(347);
                } else {
                    description = getString(348);
                }
                String suffix = null;
                if (shotType == 2) {
                    suffix = "Bu";
                } else if (shotType == 1) {
                    suffix = "Pu";
                } else if (shotType == 4) {
                    suffix = "C";
                } else if (shotType == 3) {
                    suffix = "B";
                }
                if (suffix != null) {
                    description = new StringBuffer().append(description).append(" (").append(suffix).append(")").toString();
                }
                int duration = computeRollDistance();
                String durationText;
                // In this combination, the duration is shown tripled. With a gimme it is first
                // divided by 4.
                if (club == 16 && lieTerrain == 8) {
                    if (gimme) {
                        duration >>= 2;
                    }
                    durationText = substitutePlaceholder(4, getString(338), String.valueOf(duration * 3));
                } else {
                    durationText = substitutePlaceholder(4, getString(337), String.valueOf(duration));
                }
                if (!tutorialMode || (tutorialFlags & 0x4000000) == 0 || (stateFrames & 7) <= 3) {
                    drawString(graphics, new StringBuffer().append(description).append(" ").append(durationText).toString(), 4, 148, 6, -1);
                }
                stringWidth(fontId, durationText);
                if (!tutorialMode || (tutorialFlags & 0x2000000) == 0 || (stateFrames & 7) <= 3) {
                    int chance = computeChance(lie);
                    // The displayed chance is capped at 100%.
                    drawString(graphics, new StringBuffer().append(chance > 100 ? 100 : chance).append("%").toString(), 124, 149, 10,
                            -1);
                }
            }
            int dialFlag;
            if ((dialFlag = shotPhase != 1 && shotPhase != 2 && shotPhase != 3 ? 0 : 1) != 0) {
                drawDial(graphics, markerX, markerY);
            }
        }
        if (hideWorld == 0 && hintTexts != null) {
            // hintSlide slides the hint list in from the right: each unit moves it 230/16 pixels.
            drawList(graphics, 4 + (230 * hintSlide >> 4), 80, 120, (lineHeight << 2) + 4, hintTexts);
        }
        if (modeFlag != 0) {
            drawScorecard(graphics);
        }
        // With the world visible, arrows are drawn only for soft keys flagged -2, and the bottom
        // bar is skipped. Info mode and shotPhase 8 paint the bottom bar instead.
        if (modeFlag == 0 && shotPhase != 8) {
            if (leftSoftIcon == -2) {
                drawSoftKeyArrow(graphics, true);
            }
            if (rightSoftIcon == -2) {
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
        int arrowX = left ? 4 : 123;
        for (int step = 0; step < 3; step++) {
            graphics.drawLine(arrowX - step, 158 - step, arrowX - step + (step << 1), 158 - step);
        }
    }

    /**
     * Returns a scroll offset that rises and falls with marqueeMillis, scaled by the span of low..high
     * inclusive; zero when high is not above low. For example, low 10, high 19 and marqueeMillis 3500
     * give 10 * 500 / 1000 = 5.
     */
    private static int marqueeOffset(int low, int high) {
        int offset = 0;
        if (high > low) {
            int span = high - low + 1;
            int ramp = marqueeMillis;
            // Below 3000 the ramp has not started, so no offset.
            if (marqueeMillis < 3000) {
                ramp = 0;
            } else if (marqueeMillis < 4000) {
                ramp -= 3000;
            } else if (marqueeMillis < 13000) {
                ramp = 1000;
            } else if (marqueeMillis < 14000) {
                ramp = absValue(marqueeMillis - 14000);
            } else {
                ramp = 0;
                marqueeMillis = 0;
            }
            // ramp never exceeds 1000, so the offset is at most the span. The product span * ramp
            // can still overflow int for a very wide low..high range.
            offset = span * ramp / 1000;
        }
        // A negative result is clamped to 0 rather than returned.
        if (offset < 0) {
            return 0;
        }
        return offset;
    }

	// Scorecard: hole numbers, pars and every shown player's strokes, scrollable in both directions
	private void drawScorecard(Graphics graphics) {
		if (cardLabels == null) {
			return;
		}
		graphics.setClip(0, 0, 128, 160);
		// Course types 2 and 4 use match play, types 4 and 5 show player icons.
		int matchPlay = courses[currentLevel][0] != 2 && courses[currentLevel][0] != 4 ? 0 : 1;
		int showIcons = courses[currentLevel][0] != 4 && courses[currentLevel][0] != 5 ? 0 : 1;
		// Only course slots 0 and 1 hide every row but the last.
		int showAllRows = (3 >> currentLevel & 1) == 0 ? 1 : 0;
		int holeCount = courses[currentLevel][1];
		// Each player owns holeCount + 1 entries after the type and hole count.
		int playerCount = (courses[currentLevel].length - 2) / (holeCount + 1);
		// Nine or more holes add subtotal and total columns: 9 holes give 11 columns, 18 give 21.
		int columnCount = holeCount < 9 ? holeCount + 1 : holeCount == 9 ? 11 : 21;
		int holeWidth = stringWidth(fontId, "00") + 4;
		int totalWidth = stringWidth(fontId, cardLabels[3]) + 4;
		int diffWidth = stringWidth(fontId, "+/-") + 2;
		fillBox(graphics, 8, 21 - lineHeight, 112, 106 + lineHeight + 2, 26);
		fillBox(graphics, 10, 25, 108, 102, 27);
		drawString(graphics, getString(163), 64, 25 - lineHeight, 17, -1);
		int titleWidth = stringWidth(fontId, cardLabels[0]);
		int titleX = 65;
		if (titleWidth > 106) {
			// a title wider than the card scrolls inside a clip
			titleX = 65 + ((titleWidth - 106 >> 1) - marqueeOffset(106, titleWidth));
			graphics.setClip(11, 29, 106, lineHeight);
		}
		drawString(graphics, cardLabels[0], titleX, 29, 17, -1);
		if (titleWidth > 106) {
			graphics.setClip(0, 0, 128, 160);
		}
		int modeY = 29 + lineHeight;
		drawString(graphics, cardLabels[matchPlay != 0 ? 12 : 11], 64, modeY, 17, -1);
		int firstLegendY = modeY + lineHeight;
		int firstLegendX = 128 - (8 + stringWidth(fontId, cardLabels[10])) >> 1;
		drawFrame(graphics, cardIconIds[1], 0, firstLegendX, firstLegendY + (lineHeight >> 1) + 1, 18);
		firstLegendX += 8;
		drawString(graphics, cardLabels[10], firstLegendX, firstLegendY, 20, -1);
		int secondLegendY = firstLegendY + lineHeight;
		int secondLegendX = 128 - (8 + stringWidth(fontId, cardLabels[9])) >> 1;
		drawFrame(graphics, cardIconIds[2], 0, secondLegendX, secondLegendY + (lineHeight >> 1) + 1, 18);
		secondLegendX += 8;
		drawString(graphics, cardLabels[9], secondLegendX, secondLegendY, 20, -1);
		int tableY = secondLegendY + lineHeight;
		int nameWidth = max(stringWidth(fontId, cardLabels[1]), stringWidth(fontId, cardLabels[7]));
		for (int label = 15; label < playerCount + 15; label++) {
			nameWidth = max(nameWidth, stringWidth(fontId, cardLabels[label]));
		}
		int tableTop = tableY;
		graphics.setColor(-14966273);
		graphics.fillRect(12, tableY, cardViewW + nameWidth + 4, lineHeight);
		drawString(graphics, cardLabels[5], 14, tableY, 20, -1);
		graphics.setClip(14, tableY + lineHeight + 2, nameWidth, cardViewH);
		// Scroll values are 8.8 fixed point; only the whole part moves the rows.
		int parRowY = tableY + (lineHeight + 2 - (cardScrollY >> 8));
		drawString(graphics, cardLabels[13], 14, parRowY, 20, -1);
		int nameY = parRowY + lineHeight;
		if (playerCount > 1) {
			for (int player = 0; player < 2; player++) {
				drawFrame(graphics, cardIconIds[3], 0, 14, nameY, 20);
				drawString(graphics, cardLabels[player + 15], 14, nameY, 20, -1);
				nameY += lineHeight;
			}
			drawFrame(graphics, cardIconIds[3], 0, 14, nameY, 20);
			drawString(graphics, cardLabels[7], 14, nameY, 20, -1);
			int secondNameY = nameY + lineHeight;
			drawFrame(graphics, cardIconIds[4], 0, 14, secondNameY, 20);
			drawString(graphics, cardLabels[17], 14, secondNameY, 20, -1);
			int thirdNameY = secondNameY + lineHeight;
			drawFrame(graphics, cardIconIds[4], 0, 14, thirdNameY, 20);
			drawString(graphics, cardLabels[1], 14, thirdNameY, 20, -1);
			int fourthNameY = thirdNameY + lineHeight;
			drawFrame(graphics, cardIconIds[4], 0, 14, fourthNameY, 20);
			drawString(graphics, cardLabels[8], 14, fourthNameY, 20, -1);
		} else {
			if (showAllRows != 0) {
				drawString(graphics, cardLabels[15], 14, nameY, 20, -1);
				nameY += lineHeight;
			}
			drawString(graphics, cardLabels[1], 14, nameY, 20, -1);
		}
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(-14966273);
		graphics.drawLine(nameWidth + 14 + 1, tableTop + lineHeight + 2, nameWidth + 14 + 1,
				tableTop + lineHeight + 2 + cardViewH);
		graphics.drawLine(nameWidth + 14 + 2, tableTop + lineHeight + 4, nameWidth + 14 + 2,
				tableTop + lineHeight + 4 + cardViewH);
		int columnsLeft = nameWidth + 14 + 2;
		int columnsTop = tableTop + lineHeight + 2;
		int columnX = 14 + (nameWidth + 2 - (cardScrollX >> 8));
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
				heading = courses[currentLevel][2] == 1 ? cardLabels[3] : cardLabels[2];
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
			graphics.setClip(columnsLeft + 1, 0, cardViewW - 1, 160);
			if (isTotal != 0) {
				drawString(graphics, heading, columnX + (totalWidth >> 1), headY, 17, -1);
				int scoreIndex = holeIndex;
				// Headings are matched by reference against the label array, so they must be the
				// same String objects.
				if (heading == cardLabels[3]) {
					scoreIndex = 18;
				} else if (heading == cardLabels[2]) {
					scoreIndex = 19;
				} else if (heading == cardLabels[4]) {
					drawString(graphics, "+/-", columnX + totalWidth + (diffWidth >> 1), headY, 17, -1);
					scoreIndex = 20;
				}
				int parY = headY + (lineHeight + 2 - (cardScrollY >> 8));
				graphics.setClip(columnsLeft + 1, columnsTop, cardViewW - 1, cardViewH);
				drawString(graphics, new StringBuffer().append("").append(cardCells[scoreIndex]).toString(),
						columnX + (totalWidth >> 1), parY, 17, -1);
				int playerY = parY + lineHeight;
				for (int row = 0; row < cardRows.length; row++) {
					if (showAllRows != 0 || row == cardRows.length - 1) {
						if (showIcons != 0) {
							drawFrame(graphics, cardIconIds[row < 3 ? 3 : 4], 0, columnX + (totalWidth >> 1), playerY, 17);
						}
						drawString(graphics,
								new StringBuffer().append("").append(cardCells[22 * (cardRows[row] & 0x7f) + scoreIndex])
										.toString(),
								columnX + (totalWidth >> 1), playerY, 17, -1);
						if (scoreIndex == 20) {
							String diffText = new StringBuffer().append("")
									.append(cardCells[22 * (cardRows[row] & 0x7f) + scoreIndex + 1]).toString();
							if (cardCells[22 * (cardRows[row] & 0x7f) + scoreIndex + 1] == 0) {
								// A difference of zero shows label 14 instead of "0".
								diffText = cardLabels[14];
							} else if (cardCells[22 * (cardRows[row] & 0x7f) + scoreIndex + 1] > 0) {
								diffText = new StringBuffer().append("+").append(diffText).toString();
							}
							drawString(graphics, diffText, columnX + totalWidth + (diffWidth >> 1), playerY, 17, -1);
						}
						playerY += lineHeight;
					}
				}
				columnX += totalWidth;
			} else {
				int hole = courses[currentLevel][holeIndex + 2];
				drawString(graphics, new StringBuffer().append("").append(hole).toString(), columnX + (holeWidth >> 1),
						headY, 17, -1);
				if (holeIndex == currentHole) {
					drawFrame(graphics, imageIds[37], 0, columnX + (holeWidth >> 1), headY + (lineHeight >> 1) + 1, 3);
				}
				int parY = headY + (lineHeight + 2 - (cardScrollY >> 8));
				graphics.setClip(columnsLeft + 1, columnsTop, cardViewW - 1, cardViewH);
				drawString(graphics, new StringBuffer().append("").append(holePars[hole - 1]).toString(),
						columnX + (holeWidth >> 1), parY, 17, -1);
				int playerY = parY + lineHeight;
				// Leads are tallied for every hole column reached, including holes after
				// currentHole, whose scores are not drawn.
				if (cardCells[22 * (playerCount + 2) + holeIndex] < cardCells[22 * (playerCount + 3) + holeIndex]) {
					firstLead++;
					secondLead--;
				} else if (cardCells[22 * (playerCount + 2) + holeIndex] > cardCells[22 * (playerCount + 3)
						+ holeIndex]) {
					firstLead--;
					secondLead++;
				}
				if (holeIndex <= currentHole) {
					for (int row = 0; row < cardRows.length; row++) {
						if (showAllRows != 0 || row == cardRows.length - 1) {
							if (matchPlay == 0 || (cardRows[row] & 0x80) == 0) {
								// Row 0 of cardCells holds the reference score the arrow icons
								// compare against.
								if (cardCells[22 * (cardRows[row] & 0x7f) + holeIndex] < cardCells[holeIndex]) {
									drawFrame(graphics, cardIconIds[2], 0, columnX + (holeWidth - 7 >> 1),
											playerY + (lineHeight - 4 >> 1) + 1, 20);
								} else if (cardCells[22 * (cardRows[row] & 0x7f) + holeIndex] > cardCells[holeIndex]) {
									drawFrame(graphics, cardIconIds[1], 0, columnX + (holeWidth - 7 >> 1),
											playerY + (lineHeight - 4 >> 1) + 1, 20);
								}
							}
							if (matchPlay != 0 && (cardRows[row] & 0x80) != 0 && cardBlink > 0) {
								int lead;
								if ((lead = (cardRows[row] & 0x7f) == playerCount + 2 ? firstLead : secondLead) == 0) {
									drawString(graphics, cardLabels[6], columnX + (holeWidth >> 1), playerY, 17, -1);
								} else if (absValue(lead) > 9) {
									drawString(graphics, lead > 0 ? "++" : "  ", columnX + (holeWidth >> 1), playerY, 17, -1);
								} else {
									drawString(graphics,
											lead > 0 ? new StringBuffer().append("+").append(lead).toString() : "  ",
											columnX + (holeWidth >> 1), playerY, 17, -1);
								}
							} else {
								drawString(graphics,
										new StringBuffer().append("").append(cardCells[22 * (cardRows[row] & 0x7f) + holeIndex])
												.toString(),
										columnX + (holeWidth >> 1), playerY, 17, -1);
							}
							playerY += lineHeight;
						}
					}
				}
				columnX += holeWidth;
				holeIndex++;
			}
		}
		int barTop = columnsTop;
		graphics.setClip(0, 0, 128, 160);
		if (cardContentH > cardViewH) {
			drawScrollBar(graphics, nameWidth + 14 + cardViewW + 4 + 1, barTop, cardViewH, cardScrollY >> 8, cardContentH, false);
		}
		if (cardContentW > cardViewW) {
			drawScrollBar(graphics, nameWidth + 14 + 2, barTop + cardViewH + 4, cardViewW, cardScrollX >> 8, cardContentW, true);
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
		return distance >= 256 && surface != 8 ? substitutePlaceholder(4, getString(337), String.valueOf(distance >> 8))
				: substitutePlaceholder(4, getString(338), String.valueOf(distance * 3 >> 8));
	}

	private void drawDial(Graphics graphics, int x, int y) {
		// meterBase is 8.8 fixed point, so 256 maps to a 180 degree dial and 128 to 90.
		GameScreen.velX = 180 * meterBase >> 8;
		int height = dialImages[0].getHeight();
		graphics.drawImage(dialImages[0], x - 27, y - (height >> 1), 20);
		int overlay = swingRange == 25 ? 1 : swingRange == 47 ? 2 : 3;
		if (club != 16 && shotPhase == 3) {
			graphics.drawImage(dialImages[overlay], x - 27 + dialOffsets[overlay - 1 << 1],
					y - (height >> 1) + dialOffsets[(overlay - 1 << 1) + 1], 20);
		}
		int left = x - 29;
		int top = y - ((height >> 1) + 2);
		height++;
		int power = GameScreen.meterPos;
		int marker = GameScreen.meterPower;
		// values past the turning point swing back down
		if (power > meterBase + 32) {
			// Mirrors about meterBase + 32, e.g. limit 224 and power 300 fold to 512 - 300 = 212.
			power = (meterBase + 32 << 1) - power;
		}
		// The folded value maps linearly so that the turning point lands 24 degrees past
		// velX.
		int powerAngle = power * (GameScreen.velX + 24) / (meterBase + 32);
		if (marker > meterBase + 32) {
			marker = (meterBase + 32 << 1) - marker;
		}
		int markerAngle = marker * (GameScreen.velX + 24) / (meterBase + 32);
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
		if (tutorialMode && (tutorialFlags & 0x10000100) != 0 && (stateFrames & 7) > 3) {
			int angle = GameScreen.velX;
			int sin = sinDegrees(angle);
			int cos = cosDegrees(angle);
			// sin << 8 stands for a full-length radius with no inset.
			drawFrame(graphics, imageIds[37], 0, left + (27 - ((sin << 8) * 27 >> 18) + 1) + 2,
					top + ((height >> 1) + ((cos << 8) * ((height >> 1) - 2) >> 18) + 1) + 2, 3);
		}
		if (tutorialMode && (tutorialFlags & 0x20000200) != 0 && (stateFrames & 7) > 3) {
			int sin = sinDegrees(0);
			int cos = cosDegrees(0);
			drawFrame(graphics, imageIds[37], 0, left + (27 - ((sin << 8) * 27 >> 18) + 1) + 2,
					top + ((height >> 1) + ((cos << 8) * ((height >> 1) - 2) >> 18) + 1) + 2, 33);
		}
		graphics.setColor(15876884);
		int step = powerAngle < 0 ? -1 : 1;
		// Fills the arc one degree at a time towards meterBase's sign; powerAngle 0 draws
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
		int surface = lieTerrain == 8 ? 8 : 1;
		// computeGain is expected to set velY and velZ before the loop reads them.
		computeGain(false);
		// Runs until the ball has landed and its speed is at or below 4096 (16.0 in 8.8); a speed
		// that never falls would not end, so bounce must stay under 256.
		while (velY > 4096 || height > 0) {
			distance += velY >> 8;
			// Gravity of 5.0 per step in 8.8 fixed point.
			velZ -= 1280;
			if ((height += velZ >> 8) < 0) {
				int bounce = terrainProps[surface * 5] & 0xff;
				// Rain cuts the kept speed fraction by 16/256 on every bounce, but never below
				// 16.
				if (rain > 0 && bounce > 16) {
					bounce -= 16;
				}
				height = 0;
				velY = velY * bounce >> 8;
				// Reverses the vertical speed, divides it by the surface damping in whole units
				// and rounds to whole 8.8 steps; a damping byte of 0 throws.
				velZ = -(velZ >> 8) / terrainProps[surface * 5 + 3] << 8;
				continue;
			}
			// Airborne steps lose about 2.3 percent of speed (250/256).
			velY = velY * 250 >> 8;
		}
		// distance is summed in 8.8, so >> 8 gives units; +2 then / 5 * 5 rounds to the nearest 5,
		// e.g. 27 gives 25 and 28 gives 30.
		return ((distance >> 8) + 2) / 5 * 5;
	}

	private static int computeChance(int bias) {
		int percent;
		if (club <= 4) {
			// Clubs 0 to 4 give 11 to 15 percent, 5 to 13 give 25 to 49 in steps of 3, 14 and 15
			// give 60 and 70, anything higher 5.
			percent = 10 + (club + 1);
		} else if (club <= 13) {
			percent = 25 + (club + 1 - 5) * 3;
		} else if (club == 14) {
			percent = 60;
		} else if (club == 15) {
			percent = 70;
		} else {
			percent = 5;
		}
		if (shotType != 0) {
			// Assist halves the shortfall from 100, e.g. 25 becomes 63 with integer shifting (100
			// - 37).
			percent = 100 - (100 - percent >> 1);
		}
		// Attributes 2 and 3 and bonus level 1 raise the percent in 1/256 steps, e.g. attribute 2
		// of 4 adds 24/256.
		int aim = percent * (256 + playerAttrs[2] * 6 + (playerAttrs[3] << 1) + attrPairB[1] * 3) >> 8;
		// Mode 4 returns a sure 100 regardless of the computation above.
		if (shotType == 4) {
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
		if (tileX >= courseMinX << 4 && tileY >= courseMinY << 4 && tileX < courseMaxX << 4 && tileY < courseMaxY << 4) {
			if (holeBoundary != null) {
				// even-odd crossing test against the course boundary
				int last = holeBoundary.length - 2;
				// Coordinates are doubled and offset by 1 so no vertex lies exactly on the test
				// line, which keeps the product sign test free of zero cases.
				int previous = (holeBoundary[6] - tileY << 1) - 1;
				int inside = 0;
				// Points start at index 5 as x,y pairs; the last pair is left out, so the list
				// must repeat its first point at the end to close the polygon.
				for (int k = 5; k < last; k += 2) {
					int current = (holeBoundary[k + 3] - tileY << 1) - 1;
					// A negative product means this edge crosses the point's row; the
					// cross-product sign then tells whether the crossing lies to one side.
					if (previous * current < 0) {
						if (previous > 0) {
							if (((holeBoundary[k] - tileX << 1) - 1) * (previous - current)
									- previous * (holeBoundary[k] - holeBoundary[k + 2] << 1) > 0) {
								inside = inside == 0 ? 1 : 0;
							}
						} else if (((holeBoundary[k + 2] - tileX << 1) - 1) * (current - previous)
								- current * (holeBoundary[k + 2] - holeBoundary[k] << 1) > 0) {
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
		for (int z = holeShapes.length - 1; z >= 0; z--) {
			if (cellX >= holeShapes[z][1] && cellY >= holeShapes[z][2] && cellX <= holeShapes[z][3] && cellY <= holeShapes[z][4]
					|| holeShapes[z][1] == holeShapes[z][2]) {
				int last = holeShapes[z].length - 2;
				int previous = (holeShapes[z][6] - cellY << 1) - 1;
				int inside = 0;
				for (int k = 5; k < last; k += 2) {
					int current = (holeShapes[z][k + 3] - cellY << 1) - 1;
					if (previous * current < 0) {
						if (previous > 0) {
							if (((holeShapes[z][k] - cellX << 1) - 1) * (previous - current)
									- previous * (holeShapes[z][k] - holeShapes[z][k + 2] << 1) > 0) {
								inside = inside == 0 ? 1 : 0;
							}
						} else if (((holeShapes[z][k + 2] - cellX << 1) - 1) * (current - previous)
								- current * (holeShapes[z][k + 2] - holeShapes[z][k] << 1) > 0) {
							inside = inside == 0 ? 1 : 0;
						}
					}
					previous = current;
				}
				if (inside != 0) {
					return holeShapes[z][0];
				}
			}
		}
		return 0;
	}

  // 打球の初速を計算する
  private void computeGain(boolean realShot) {
    // The base launch strength grows with playerAttrs[0], attrPairA[1] and attrPairB[0]. For example,
    // all zero gives 1300.
    int strength = 1300 + (playerAttrs[0] * 12 + attrPairA[1] * 10 + (attrPairB[0] << 3));

    if (realShot) {
      if (shotGain <= 256 && club != 16) {
        // A gain of 256 or less is shaped by the curve 1 - (1 - gain/256)^2 in 1/256 units. For
        // example, gain 128 keeps 192/256 of strength.
        strength = strength * (256 - ((256 - shotGain) * (256 - shotGain) >> 8)) >> 8;
      } else {
        strength = (strength * shotGain) >> 8;
      }
      if (gimme) {
        strength >>= 2;
      }
    } else if (club != 16) {
      if (shotType == 1) {
        strength = strength * 244 >> 8;
      } else if (shotType == 2) {
        strength = strength * 228 >> 8;
      } else if (shotType == 4) {
        strength >>= 1;
      }
    }

    if (realShot) {
      int accuracy = computeChance(liePercent);
      // Accuracy is a percentage and is shaped the same way. For example, accuracy 80 keeps 96
      // percent of strength.
      strength = strength * (100 - ((100 - accuracy) * (100 - accuracy)) / 100) / 100;
    }
    if (rain > 0 && club != 16) {
      strength = strength * 254 >> 8;
    }

    int power;
    int launchAngle;
    if (club <= 4) {
      int loft = 11 + 3 * club;
      // Lofted shots lose horizontal power by the cosine of their launch angle. The shift by 18
      // removes 10 bits from the cosine and 8 bits from the fixed-point gain.
      power = strength * 350 * cosDegrees((loft << 1) - 5) >> 18;
      launchAngle = 15 + (loft - 15 >> 1);
    } else if (club != 16) {
      int loft = club <= 13 ? (club << 2) - 5 : club * 6 - 32;
      power = strength * 280 * cosDegrees(loft + 5) >> 18;
      launchAngle = 25 + (loft - 25 >> 1);
    } else {
      launchAngle = 0;
      power = strength * 200 >> 8;
    }

    if (club != 16) {
      if (shotType == 1) {
        launchAngle >>= 1;
      } else if (shotType == 2) {
        launchAngle = 50 - ((50 - launchAngle) * 7 >> 3);
      }
    }
    if (shotType == 4 && realShot) {
      launchAngle = 5;
      power = power * 320 >> 8;
    }
    if (shotType == 3 && realShot) {
      launchAngle = launchAngle * 288 >> 8;
    }

    // aimHeading stores a heading in its upper bits; an estimate always aims straight, at 180
    // degrees.
    int heading = realShot ? aimHeading >> 4 : 180;
    if (realShot) {
      int hitChance = computeChance(liePercent);
      boolean forcedMiss = false;
      if (tutorialMode && (tutorialFlags & 8192) != 0 && shotType != 2) {
        forcedMiss = true;
        hitChance = 0;
      }

      if (hitChance != 100) {
        if (shotGain > 256) {
          hitChance = hitChance * (512 - shotGain) >> 8;
        }

        int roll = nextRandom(101);
        // A roll at or above the adjusted accuracy is a miss shot, so playerAttrs[3] lowers the chance
        // of a miss. Power and loft are scaled by how far the roll overshot, and the heading gets
        // a random spread of up to ±spread degrees.
        if ((roll -= playerAttrs[3] << 1) >= hitChance) {
          if (forcedMiss) {
            power = power * 40 / 100;
            launchAngle = launchAngle * 40 / 100;
            heading += 16;
            spin += 8;
          } else {
            power = power * (120 - roll) / (120 - hitChance);
            launchAngle = launchAngle * (150 - roll) / (150 - hitChance);
            int spread = 16 - ((playerAttrs[2] << 1) - playerAttrs[3] >> 1);
            int deviation = nextRandom((spread << 1) + 1) - spread;
            heading += deviation;
            spin += deviation >> 1;
          }
        }
      }
    }
    
    if (shotType == 3 && realShot) {
      bounceCount =  4;
    }
    // The horizontal velocity is the product of heading sin/cos and loft cosine, each 1024-scaled.
    // The shifts by 2 and 10 keep the product in range.
    velX = ((power * sinDegrees(heading) >> 2) * cosDegrees(launchAngle)) >> 10;
    velY = ((power * -cosDegrees(heading) >> 2) * cosDegrees(launchAngle)) >> 10;
    velZ = ((power * sinDegrees(launchAngle) >> 2) / 3);
    if (bounceCount != 0) {
      int bounceSpeed = (launchAngle - 31) * 29 + 654;
      bounceX = (bounceSpeed * sinDegrees(heading) >> 2) * cosDegrees(launchAngle) >> 14;
      bounceY = (bounceSpeed * -cosDegrees(heading) >> 2) * cosDegrees(launchAngle) >> 14;
    }
    if (realShot) {
      velX = velX * 2 / 5;
      velY = velY * 2 / 5;
      velZ /= 5;
      // The vertical speed is corrected by the terrain height difference across one step, so
      // slopes change the apex.
      velZ += (sampleHeight(restX + (velX >> 8), restY + (velY >> 8)) - sampleHeight(restX, restY)) << 8;
    }
  }

  // 周囲の着地点をランダムに選ぶ
  private void chooseApproachSpot() {
    int tries = 0;
    int angle = nextRandom(360);
    // After every 10 rejected distances a new direction is drawn, so the search cannot stay stuck
    // on one blocked bearing. It repeats until the zone is not one of the excluded types.
    do {
      if (++tries >= 10) { angle = nextRandom(360); tries = 0; }
      int distance = 20 + nextRandom(160);
      distance = distance*2/5;
      restX = pinX + (cosDegrees(angle) * distance >> 2);
      restY = pinY + (sinDegrees(angle) * distance >> 2);
      lieTerrain = getZoneAt(restX, restY);
    } while(lieTerrain == 8 || lieTerrain == -2 || lieTerrain == 9 || lieTerrain == 5 || lieTerrain == 3);
    lie = (byte)computeLie(velZ >> 8);
    ballX = restX;
    ballY = restY;
    liePercent = lie;
  }

  // 地形 8 の地点をランダムに選ぶ
  private void chooseGreenSpot() {
    int tries = 0;
    int angle = nextRandom(360);
    do {
      if (++tries >= 10) { angle = nextRandom(360); tries = 0; }
      int distance = 2+nextRandom(20);
      restX = pinX + (cosDegrees(angle) * distance >> 4);
      restY = pinY + (sinDegrees(angle) * distance >> 4);
    } while(getZoneAt(restX, restY) != 8);
    lie = 100;
    ballX = restX;
    ballY = restY;
    liePercent = lie;
  }

  private static int computeLie(int height) {
    // The mod-257 term adds pseudo-random spread from the current velocity, and the result is
    // clamped to 0..256. It then interpolates between two per-terrain bounds stored in five-byte
    // rows of terrainProps.
    int lie = ((velX + velY) % 257 - (height << 1));
    if (lie < 0) lie = 0;
    else if (lie > 256) lie = 256;
    lie = terrainProps[lieTerrain * 5 + 1] + ((terrainProps[lieTerrain * 5 + 2] - terrainProps[lieTerrain * 5 + 1]) * lie >> 8);
    if (rain > 0 && lie != 100) {
      lie = (lie * 224) >> 8;
    }
    return lie;
  }

  private static int approxDistance(int dx, int dy) {
    // Below 2048 per axis the squares fit in an int. Larger deltas are divided by 8 first and the
    // root is scaled back up by 8, so the result is 5/2 of the distance in both branches.
    if (dx < 1 << 11 && dx > -(1 << 11) && dy < 1 << 11 && dy > -(1 << 11)) {
      return (5 *intSqrt((dx * dx) + (dy * dy))) >> 1;
    } else {
      return (5 * intSqrt((dx >> 3) * (dx >> 3) + (dy >> 3) * (dy >> 3))) << 2;
    }
  }

  private void vibrate(int duration) {
    if ((options & 2) != 0) {
      GameMidlet.device.vibrate(duration);
      if(duration > 0) {
        vibrateUntil = System.currentTimeMillis() + duration;
      } else {
        vibrateUntil = 0;
      }
    }
  }

  // 音を開始
  private void playSound(int soundKey, int volume, int times) {
    int v;
    // Nothing plays when sound is off in options bit 0, or when the same key was just
    // requested. lastSoundKey suppresses immediate repeats until stopSound clears it.
    if (((options & 1)>0) && lastSoundKey!=soundKey) {
      if (soundKey >= 0) {
        int priority = 1;
        int victim = -1;
        int playing = 0;
        for(v = 0; v < 1; v++) {
          if ((players[v] != null)) {
            if(isPlayingState(players[v].getState())) {
              ++playing;
              if (priority > playerPriority[0]) victim=0;
            }
          }
        }

        int channel = allocatePlayer(soundKey);
        if (channel != -1) {
          startPlayer(channel);
          boolean canStart = true;
          if (playing >= 1) {
              if (victim != -1) {
                  stopPlayer(0);
              } else {
                  canStart = false;
              }
          }
          if (canStart) {
              // Zero times means an endless loop, since MIDP setLoopCount takes -1 for that.
              playerLoops[channel] = (times==0)?-1:times;
              try {
                  // 400 is Player.STARTED. The player is stopped first so that rewinding and
                  // restarting work on it.
                  if (players[channel].getState() == 400) {
                      players[channel].stop();
                  }
                  // ループ回数を設定
                  players[channel].setLoopCount(playerLoops[channel]);
                  // 音量を設定
                  try {
                      ((VolumeControl) ((Controllable) players[channel]).
                          getControl("VolumeControl")).setLevel(soundVolume);
                  } catch(Exception e) { }
                  try {
                      players[channel].setMediaTime(0L);
                  } catch(Exception e) { }
                  // 再生開始
                  players[channel].start();
              } catch(Exception e) { }
          }
        }
      }
      lastSoundKey = soundKey;
    }
  }
  
  // 音を停止
  private void stopSound(int soundKey) {
    for(int i = 0; i < 1; i++) {
      if (players[i] != null)
        if (soundKeys[i] == soundKey) {
          stopPlayer(i);
      }
    }

    musicKey = -1;
    lastSoundKey = -1;
  }

  private static String substitutePlaceholder(int index, String message, String arg) {
    if (message.indexOf("%") == -1) {
      return message;
    }
    // A placeholder "%n%" is 3 characters long for one-digit n and 4 characters for two-digit n.
    // The text after it is appended only when the placeholder is not at the end.
    byte placeholderLength = index < 10 ?(byte)3 : (byte)4;
    int pos = message.indexOf("%" + index + "%");
    String result = message.substring(0, pos) + arg;
    if (pos != message.length() - placeholderLength) {
      result += message.substring(pos + placeholderLength);
    }

    return result;
  }

  public final void pointerPressed(int x, int y) {
  }

  public final void pointerReleased(int x, int y) {
  }

  public final void pointerDragged(int x, int y) {
  }
  
  // 整数平方根
  private static int intSqrt(int a) {
    int i = a;
    if (a > 0) {
      int prev;
      do {
        prev = i;
      } while ((i = i + a / prev >> 1) < prev && i > 0);
      return i;
    }
    return i;
  }

  private static int angleOf(int a, int b) {
    int angle;

    // The zero vector has no direction, and letting it through would loop forever in the scaling
    // loop below.
    if (a == 0 && b == 0) return 0;

    // The vector is scaled into roughly the range 2^11..2^12 before taking the square root. This
    // keeps the << 10 division precise for small inputs and keeps a*a + b*b from overflowing for
    // large ones; the angle does not change with scale.
    while(a < 1 << 11 && b < 1 << 11 && a > -(1 << 11) && b > -(1 << 11)) {
      a <<= 1;
      b <<= 1;
    }

    while(a > 1 << 12 || b > 1 << 12 || a < -(1 << 12) || b < -(1 << 12)) {
      a >>= 1;
      b >>= 1;
    }
    int abs_a = (a > 0 ? a : -a);
    int abs_b = (b > 0 ? b : -b);
    angle = abs_b > abs_a ? 0 : -1440;
    int a2 = (((abs_b > abs_a) ? a : b) << 10) / intSqrt(a * a + b * b);

    if (abs_b > abs_a) {
      if (b > 0) angle += 2880;
      else a2 = -a2;
    } else {
      if (a > 0) angle += 2880;
      else a2 = -a2;
    }

    // This is a polynomial arctangent of the normalised component, offset into the right octant.
    // The constants 1440 and 2880 suggest a scale of 16 units per degree, so a full turn would be
    // 5760.
    return angle + (abs_b > abs_a ? -1 : 1)
        * ((a2 * (1024 + (a2 * a2 * (171 + (a2 * a2 * (77 + a2 * a2 * 46 >> 20) >> 20)) >> 20)) + 9150) / 1144);
  }

  // 度単位の sin (1024 倍)
  private static int sinDegrees(int deg) {
    while(deg>180) deg-=360;
    while(deg<-180) deg+=360;
    // The angle is first folded into -180..180 and then into -45..45, where the short Taylor
    // series is accurate. Larger angles map onto the other function by symmetry, so sinDegrees and
    // cosDegrees call each other.
    if (deg > 45+90) return sinDegrees(180-deg);
    else if (deg > 45) return cosDegrees(deg-90);
    else if (deg < -45-90) return -sinDegrees(deg+180);
    else if (deg < -45) return -cosDegrees(deg+90);
    
    // The scale 143/8 turns degrees into radians times 1024, since pi/180 * 1024 is about 17.9.
    // For example 30 degrees gives x = 536, and the series returns about 512, i.e. 0.5 * 1024.
    int x = (deg * 143) >> 3;
    int a = 0;
    int a2 = (x * x) >> 11;
    int a5 = ((a2 * x) / 3) >> 10;
    int a7 = ((a5 * x) >> 12) * x / 5 >> 10;
    return a+x - a5 + a7;
  }
  
  // 度単位の cos (1024 倍)
  private static int cosDegrees(int deg) {
    while(deg>180) deg-=360;
    while(deg<-180) deg+=360;
    if (deg > 45+90) return -cosDegrees(180-deg);
    else if (deg > 45) return sinDegrees(90-deg);
    else if (deg < -45-90) return -cosDegrees(deg+180);
    else if (deg < -45) return sinDegrees(deg+90);
    
    // This uses the same radian scaling as sinDegrees. The result is cos * 1024 from 1 - x^2/2 +
    // x^4/24, so for example 0 degrees returns 1024.
    int x = (deg * 143) >> 3;
    int a = 1024;
    int a2 = (x * x) >> 11;
    int a4 = (((a2*x)/3 >> 10) * x) >> 12;
    return a - a2 + a4;
  }

  private static int absValue(int i) {
    return i < 0 ? -i : i;
  }
  
  private static int min(int x, int y) {
    return x < y ? x : y;
  }
  
  private static int max(int x, int y) {
    return x > y ? x : y;
  }

  // 画面への描画
  private void drawText(Graphics graphics, String text, char characters[], int index, int length, int x, int y, int align, int fontWidth) {
    // Text lying wholly outside the vertical band -40..200 is skipped.
    if (y < -40 || y > 200) {
      return;
    }
    // 文字揃え位置を描画に合わせる
    if ((align & 34) != 0) { // y座標を描画に合わせる
      int height = fontHeight(currentFont);
      if ((align & 2) != 0) { // 垂直中央
        y -= height >> 1;
      } else if ((align & 32) != 0) { // 下
        y -= height;
      }
      // Vertical centre and bottom (bits 2 and 32) are turned into an explicit y offset and TOP
      // (16), so both drawing paths only see top anchors.
      align = align & ~34 | 16;
    }
    
    // Without a system font, glyphs are drawn from an image strip, so horizontal alignment must be
    // measured by hand.
    if (fonts[currentFont] == null) {
      int spaceWidth = fontWidth == -1 ? charWidth(currentFont, ' ') : fontWidth;
      int font = fontImageSlots[currentFont];
      int width = getImageProperty(font, 0, 0, 4);
      if ((align & 9) != 0) {
        if (fontWidth == -1) {
          int textWidth = 0;
          for(int i = 0; i < length; i++) {
            textWidth += charWidth(currentFont, text != null ? text.charAt(index + i) : characters[index + i]);
          }
          if ((align & 1) != 0) { // 横中央
            x -= textWidth >> 1;
          } else if ((align & 8) != 0) { // 右
            x -= textWidth;
          }
        } else {
          int textWidth = length * fontWidth;
          if ((align & 1) != 0) x -= textWidth >> 1;
          else if ((align & 8) != 0) x -= textWidth;
        }
      }

      for(int i = 0; i < length; i++) {
        char c = text != null ? text.charAt(index + i) : characters[index + i];
        if (c == ' ') {
          x += spaceWidth;
        } else {
          int charIndex = charIndex(currentFont, c);
          if (charIndex != -1) {
            int charOffset = getImageProperty(font, charIndex, 0, 8);
            drawFrame(graphics, font, charIndex, x - charOffset % width, y, 20);
            if (fontWidth == -1) {
              x += charWidth(currentFont, c);
            } else {
              x += fontWidth;
            }
          }
        }
      }
      return;
    }
    graphics.setColor(fontColors[currentFont]);
    if (fontWidth != -1) {
      if ((align & 9) != 0) {
        int width = length * fontWidth;
        if ((align & 1) != 0) {
          x -= width >> 1;
        } else if ((align & 8) != 0) {
          x -= width;
        }
      }
      for(int i = 0; i < length; i++) {
        graphics.drawChar(text != null ? text.charAt(index + i) : characters[index + i], x, y, 20);
        x += fontWidth;
      }
    } else if (text != null) {
      graphics.drawString(text, x, y, align);
    } else {
      graphics.drawChars(characters, index, length, x, y, align);
    }
  }
  
  // 文字幅を返す
  private int charWidth(int font, char c) {
    if (fonts[font] == null) {
      if (c == ' ') {
        // The high byte of charMaps[n][1] is a signed spacing added to every glyph, and the low
        // byte is the width of a space.
        return (byte)(charMaps[font][1]>>8) + (charMaps[font][1] & 255);
      }
      return (byte)(charMaps[font][1]>>8) + getImageProperty(fontImageSlots[font], charIndex(font, c), 0, 6);
    } else {
      return fonts[font].charWidth(c);
    }
  }

  private int fontHeight(int font) {
    int height;
    if (fonts[font] == null) {
      height = getImageProperty(fontImageSlots[font], 0, 0, 5);
    } else {
      height = fonts[font].getHeight();
    }
    return height;
  }
  
  // 音データを空きスロットに読み込む
  private int allocatePlayer(int key) {
    if (key >= 0) {
      int i;
      for(i = 0; i < 1; i++) {
        // One slot only. A key that is already loaded counts as success, and a slot is filled only
        // when it is fully empty.
        if ((soundKeys[i] == key && (soundClips[i] != null || players[i] != null)))  {
          return 0;
        }
      }
      for(i = 0; i < 1; i++) {
        if ((soundClips[i] == null && players[i] == null)
            && (soundClips[i] = getImageData(key)) != null) {
          soundKeys[i] = key;
          startPlayer(i);
          return 0;
        }
      }
    }
    return -1;
  }

  // オペレータ設定を読み込む
  private void loadOperatorSettings() {
    try { operatorMode = (byte)Integer.parseInt(readProperty("Operator-Mode")); } catch(Exception e) { }
    operatorMessage = loadStringArray("Operator-Message");
    operatorPrompt = loadStringArray("Operator-Prompt");
    operatorMenu = unescapeUnicode(readProperty("Operator-Menu"));
    operatorUrl = readProperty("Operator-URL");
  }

  private void loadLogo() {
    String imageFile = readProperty("Operator-Logo");
    if (imageFile != null) {
      if (imageFile.charAt(0) != '/') imageFile = "/" + imageFile;
    } else {
      imageFile = "/gmg.png"; 
    }
    try {
      logoImage = Image.createImage(imageFile);
    } catch(Exception e) { }
  }

  // テキストを複数行に区切ります
  private String[] loadStringArray(String key) {
    String[] lines = null;
    String text = readProperty(key);
    if (text != null) {
      text = unescapeUnicode(text);
      if (text != null) {
        lines = wrapText(text, fontId, 116);
      }
    }
    return lines;
  }
  
  private String readProperty(String key) {
    String value = null;
    try {
      if ((value = SkinnerMidlet.instance.getGameProperty(key,1)) == null) {
        // A property is looked up first by its plain key, then by its locale-suffixed key, then by
        // the "-gn" fallback.
        if ((value = SkinnerMidlet.instance.getGameProperty(key + "-" + lookupString(language < 0 ? 0 : language),1)) == null) {
            value = SkinnerMidlet.instance.getGameProperty(key+"-gn",1);
        }
      }
    } catch(Exception e) { }
    return value;
  }
  
  // ユニコードエスケープを文字に戻す
  private static String unescapeUnicode(String input) {
    if (input == null) return null;
    int i = 0;
    int index = 0;
    int inputLen = input.length();
    char[] buf = new char[inputLen];
    try {
      while(i < inputLen) {
        char c = input.charAt(i);
        if (c == '\\' && (i + 6) <= inputLen && input.charAt(i+1) == 'u') {
          buf[index++] = (char)Integer.parseInt(input.substring(i+2, i+6), 16);
          i += 6;
        } else {
          buf[index++] = c;
          ++i;
        }
      }
    } catch(Exception e) {
      buf = null;
    }
    String output = null;
    if (buf != null) {
      output = new String(buf, 0, index);
    }
    return output;
  }

  private void loadMenuImages(int size) {
    if (size == 12) {
      imageIds[71] = cacheImage(39, -1, 1, true);
      imageIds[72] = cacheImage(41, -1, 1, true);
    } else if (size == 9) {
      int[] source = loadIntArray(38);
      for (int i = 0; i < source.length; i++) {
        if (source[i] != -1) {
          imageIds[44+i] = cacheImage(source[i], -1, 1, false);
        } else {
          imageIds[44+i] = -1;
        }
      }
    }
  }

  // 音を鳴らす
  private void selectSound(int soundKey) {
    if (soundKey == -1) return;

    // The same sound is restarted only when screenFlags bit 16 is set; otherwise a repeated request
    // is ignored.
    if (musicKey != soundKey || (screenFlags & 16) != 0) {
      stopSound(musicKey);
      playSound(soundKey, 0, 0);
      musicKey = soundKey;
    }
  }

  private void releaseSound() {
    if (musicKey == -1) return;
    stopSound(musicKey);
    musicKey = -1;
  }
  
  // 経過時間に応じて状態を進める
  private synchronized void advance(long time) {
    if (gameState == 2) {
      splashMillis += time;
      // splashMillis accumulates milliseconds. Every 2000 ms the screen advances, and after two
      // frames the next action is scheduled.
      if (splashMillis >= 2000) {
        ++splashIndex;
        if (splashIndex < 2) { setMode(268435458); splashMillis = 0; }
        else {
          if (language==-1) openMenu(0,256);
          else openMenu(1,256);
        }
      }
    }
    if (gameState == 12) {
      boolean meterHeld = tutorialMode && (tutorialFlags & 536870912+268435456)!=0;
      if (!meterHeld) {
        if (shotPhase == 2) {
          // The value rises by about 32 per 200 ms and is capped just above meterBase + 32.
          int v = meterPos+(meterCarry += 32*(int)time)/200;
          meterCarry %= 200;
          if (v > meterBase+32) v = meterBase+33;
          meterPos=v; meterPower=v;
        } else if (shotPhase == 3) {
          int window = 256*swingRange/180;
          // The rise rate depends on whether meterPower is above meterBase. The cap grows with
          // swingRange, at 256 per 180 ticks.
          int v = meterPower > meterBase ? (meterPower>>1) - 96 : (meterPower>>5) + 32;
          v = meterPos+(meterCarry += v*(int)time)/200;
          meterCarry %= 200;
          if (v > (meterBase+32)*2 + window) v = (meterBase+32)*2 + window;
          meterPos = v;
        }
      }
    }
  }


    /**
     * Advances one frame. While gameState has 0x10000000 set, it only cycles loadProgress through
     * 0..19 and leaves every timer untouched. While screenFlags 0x10 is set, the frame belongs to a
     * modal prompt and nothing else runs.
     */
    private synchronized void tick() {
        if ((gameState & 0x10000000) != 0) {
            loadProgress = (loadProgress + 1) % 20;
            return;
        }
        if ((screenFlags & 0x10) != 0) {
            if (promptLines == null) {
                // The prompt text is wrapped once, to a width of 128, and kept in promptLines
                // until a key press clears it.
                promptLines = wrapText(substitutePlaceholders(35), fontId, 128);
            }
            // Any pressed key closes the prompt. musicKey stays -1 when there is no sound to
            // select.
            if (keysPressed != 0) {
                promptLines = null;
                if (musicKey != -1) {
                    selectSound(musicKey);
                }
                screenFlags &= ~0x10;
            }
            return;
        }
        // marqueeMillis and stateMillis count in milliseconds, assuming 100 ms per frame. stateFrames
        // counts frames. For example, stateMillis reaches 2000 after 20 ticks.
        marqueeMillis += 100;
        stateMillis += 100;
        stateFrames++;
        // gameState is switched on as a whole value. Any extra bit set alongside the mode number
        // sends the frame to the default branch, which does nothing.
        switch (gameState) {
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
                if (stateMillis >= 2000) {
                    releaseImage(splashImageId);
                    openMenu(6, 256);
                    return;
                }
                break;
            case 5:
                {
                    // Menu 12 runs a fade in the low byte of ratingAnim. It adds 2 each frame,
                    // and once the value passes 64 it resets that byte to 1 and keeps the high
                    // bits. Input is ignored until the fade finishes.
                    if (menuId == 12 && (ratingAnim & 0xff) > 1) {
                        if (((ratingAnim += 2) & 0xff) > 64) {
                            ratingAnim = ratingAnim & ~0xff | 1;
                            ratingAltText = null;
                        }
                        break;
                    }
                    // keysPressed holds the keys newly pressed this frame. 0x100000 confirms, and if
                    // nothing is selectable the default action 131072 runs. 0x1000000 and
                    // 0x2000000 run the item found searching forward or backward.
                    if ((keysPressed & 0x100000) != 0) {
                        int item;
                        if ((item = findItemByFlag(true)) != -1) {
                            // menuData is laid out in records. The offset +3 is the action word of
                            // the found item, so findItemByFlag must return a record start.
                            dispatchCommand(menuData[item + 3]);
                        } else {
                            dispatchCommand(131072);
                        }
                    } else if ((keysPressed & 0x1000000) != 0) {
                        int item;
                        if ((item = findItemByFlag(true)) != -1) {
                            dispatchCommand(menuData[item + 3]);
                        }
                    } else if ((keysPressed & 0x2000000) != 0) {
                        int item;
                        if ((item = findItemByFlag(false)) != -1) {
                            dispatchCommand(menuData[item + 3]);
                        }
                    } else if ((keysPressed & 0x40000) != 0) {
                        if (menuId == 20) {
                            cycleNameCharacter(0, 1);
                        } else if (menuId != 10 && menuId != 11 && menuId != 14) {
                            moveSelection(-1, 256, true);
                        } else if (--listIndex < 0) {
                            listIndex = 0;
                        }
                        // Resetting both timers after a direct press delays auto-repeat by the
                        // full 500 ms.
                        stateMillis = 0;
                        marqueeMillis = 0;
                    } else if ((keysPressed & 0x80000) != 0) {
                        if (menuId == 20) {
                            cycleNameCharacter(0, -1);
                        } else if (menuId == 10) {
                            // Each list clamps at its own last index: cardSlots.length - 1 for
                            // menu 10, 32 for menu 11 (33 entries, matching stats), and 11 for
                            // menu 14. When cardSlots is null, menu 10 does not move.
                            if (cardSlots != null && ++listIndex >= cardSlots.length) {
                                listIndex = (byte) (cardSlots.length - 1);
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
                            moveSelection(1, 256, true);
                        }
                        stateMillis = 0;
                        marqueeMillis = 0;
                    } else if ((keysPressed & 0x10000) != 0) {
                        // directionDelta records -1 for left and 1 for right, whatever the menu
                        // does with the key.
                        directionDelta = -1;
                        if (menuId == 20) {
                            cycleNameCharacter(-1, 0);
                        } else if (menuId == 26) {
                            // Menu 26 changes one option counter depending on which row, 2 or 3,
                            // is selected. No range is checked here, so the byte values can wrap.
                            cheatHoleAdjust -= menuItem == 2 ? 1 : 0;
                            cheatCourseAdjust -= menuItem == 3 ? 1 : 0;
                        } else if (menuId == 3) {
                            dispatchCommand(1769472);
                        } else if (menuId == 5) {
                            dispatchCommand(2752512);
                        } else {
                            int side;
                            if ((side = findEntryByFlag(false)) != -1) {
                                int action = menuData[side + 2];
                                // A side action whose type byte is 0x02, masked as 131072, only
                                // runs in menu 21 or when the selected item's own action type is
                                // 0x05 (327680). Any other type always runs.
                                if (menuId == 21 || (action & 0xff0000) != 131072
                                        || (menuData[findCurrentItem(menuItem) + 3] & 0xff0000) == 327680) {
                                    dispatchCommand(action);
                                }
                            }
                        }
                    } else if ((keysPressed & 0x20000) != 0) {
                        directionDelta = 1;
                        if (menuId == 20) {
                            cycleNameCharacter(1, 0);
                        } else if (menuId == 26) {
                            cheatHoleAdjust += menuItem == 2 ? 1 : 0;
                            cheatCourseAdjust += menuItem == 3 ? 1 : 0;
                        } else if (menuId == 3) {
                            dispatchCommand(1703936);
                        } else if (menuId == 5) {
                            dispatchCommand(2686976);
                        } else {
                            int side;
                            if ((side = findEntryByFlag(true)) != -1) {
                                int action = menuData[side + 2];
                                if (menuId == 21 || (action & 0xff0000) != 131072
                                        || (menuData[findCurrentItem(menuItem) + 3] & 0xff0000) == 327680) {
                                    dispatchCommand(action);
                                }
                            }
                        }
                    }
                    // key repeat while a direction is held
                    if (menuId == 20) {
                        if (stateMillis > 500) {
                            if ((keysHeld & 0x40000) != 0 && (keysPressed & 0x40000) == 0) {
                                cycleNameCharacter(0, 1);
                                break;
                            }
                            if ((keysHeld & 0x80000) != 0 && (keysPressed & 0x80000) == 0) {
                                cycleNameCharacter(0, -1);
                                break;
                            }
                            // With no key held, stateMillis is reset so that repeat waits again.
                            stateMillis = 0;
                            break;
                        }
                    } else if (menuId != 10 && menuId != 11 && menuId != 14) {
                        // menuId is never -1 inside this branch because the outer condition
                        // excludes it, so the inner test never passes.
                        if (menuId != 13 && menuId != 3 && menuId != 5 && menuId != 25 && menuId != 22 && menuId != -1
                                && menuId != 16 && menuId != 15) {
                            if ((menuId == -1 || menuId == -1) && pagedText != null) {
                                listIndex = 0;
                                addScroll(6);
                            }
                        } else if (pagedText != null) {
                            // In paged-text menus, listIndex wraps back to the first page before
                            // dialog 6 opens.
                            if (listIndex >= pagedText.length) {
                                listIndex = 0;
                            }
                            addScroll(6);
                            break;
                        }
                    } else if (stateMillis > 500) {
                        if ((keysHeld & 0x40000) != 0) {
                            if (--listIndex < 0) {
                                listIndex = 0;
                            }
                            marqueeMillis = 0;
                            break;
                        }
                        if ((keysHeld & 0x80000) != 0) {
                            if (menuId == 10) {
                                if (cardSlots != null && ++listIndex >= cardSlots.length) {
                                    listIndex = (byte) (cardSlots.length - 1);
                                }
                            } else if (menuId == 14) {
                                if (++listIndex >= 12) {
                                    listIndex = 11;
                                }
                            } else if (++listIndex >= 33) {
                                listIndex = 32;
                            }
                            marqueeMillis = 0;
                            break;
                        }
                        stateMillis = 0;
                        break;
                    }
                    // Menu mode returns here unless an earlier branch used break. Both paths end
                    // the tick, because the default branch does nothing.
                    return;
                }
            case 7:
                setSoftKeyIds(15, 15);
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
                                    advanceScript(1);
                                }
                            } else if ((keysPressed & 0x100000) != 0 || meterPos > meterBase + 32) {
                                runState(3);
                                meterPower = meterPos;
                                if (club != 16) {
                                    meterPos = (meterBase + 32 << 1) - meterPos;
                                }
                                break shotUpdate;
                            }
                        } else if (shotPhase == 3 && tutorialActive != 0 && meterPos >= meterBase + 32 << 1) {
                            advanceScript(1);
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
                                if (absValue(markerX - 84) < 5 && absValue(markerY - 24) < 5) {
                                    markerX = 84;
                                    markerY = 24;
                                    advanceScript(1);
                                }
                                break shotUpdate;
                            }
                            if ((tutorialFlags & 0x800) != 0) {
                                // The same easing toward (64, 96). Phase 1 only accepts the start
                                // of a swing when the marker sits exactly there.
                                markerX = markerX + 64 >> 1;
                                markerY = markerY + 96 >> 1;
                                if (absValue(markerX - 64) < 5 && absValue(markerY - 96) < 5) {
                                    completeTutorialStep();
                                    advanceScript(1);
                                }
                                break shotUpdate;
                            }
                        }
                        if ((tutorialFlags & 2) != 0) {
                            hintSlide = 0;
                            advanceScript(1);
                        } else if ((tutorialFlags & 4) != 0) {
                            // hintSlide is set to 20 right before it is tested, so this branch
                            // always completes at once.
                            hintSlide = 20;
                            if (hintSlide == 20) {
                                if ((tutorialFlags & 0x100000) != 0) {
                                    endTutorial();
                                } else {
                                    hintTextId = -1;
                                    hintTexts = null;
                                    resultIcon = (byte) nextRandom(5);
                                    advanceScript(1);
                                }
                            }
                        } else if ((tutorialFlags & 0x40000000) != 0) {
                            advanceScript(-4);
                        } else if ((tutorialFlags & 0x80000) != 0) {
                            // On the final tutorial step, key bit 1 requests an exit by setting
                            // flag 4, which ends the tutorial on the next frame.
                            if ((tutorialFlags & 0x100000) != 0 && (keysPressed & 1) != 0) {
                                tutorialFlags |= 4;
                            } else if ((keysPressed & 0x100000) != 0) {
                                advanceScript(1);
                            }
                        } else if ((tutorialFlags & 0x80) != 0) {
                            if ((keysPressed & 0x100000) != 0) {
                                runState(2);
                                advanceScript(1);
                            }
                        } else if ((tutorialFlags & 0x10000000) != 0) {
                            if ((keysPressed & 0x100000) != 0) {
                                runState(3);
                                advanceScript(1);
                            }
                        } else if ((tutorialFlags & 0x20000000) != 0 && (keysPressed & 0x100000) != 0) {
                            advanceScript(1);
                        }
                        // Phases 7, 24 and 30 are banner screens. hintSlide counts by 2 from a
                        // nonzero start and acts at exactly 20, so an odd start value would never
                        // reach it. A value of 0 stays idle until confirm sets it to 2.
                        if (shotPhase != 10 && shotPhase != 8) {
                            if (shotPhase == 7 || shotPhase == 24 || shotPhase == 30) {
                                if (hintSlide < 0) {
                                    hintSlide += 2;
                                } else if (hintSlide > 0) {
                                    hintSlide += 2;
                                }
                                if (hintSlide == 20) {
                                    hintTexts = null;
                                    if (shotPhase == 7) {
                                        if (pendingResult == -1) {
                                            runState(5);
                                        } else {
                                            runState(7);
                                        }
                                    } else if (shotPhase == 30) {
                                        runState(0);
                                    } else {
                                        // Phase 24 ends the round and resets cursors, camera
                                        // target and view.
                                        setSoftKeyIds(-1, 9);
                                        marqueeMillis = 0;
                                        shotPhase = 6;
                                        clearRound();
                                        musicKey = -1;
                                        lastSoundKey = -1;
                                        pendingSound = -1;
                                        refreshView(-1, 0, 1);
                                    }
                                } else if ((keysPressed & 0x100000) != 0 && hintSlide < 2) {
                                    hintSlide = 2;
                                }
                            }
                        } else {
                            if (hintSlide < 0) {
                                hintSlide += 2;
                            } else if (hintSlide > 0) {
                                hintSlide += 2;
                            }
                            if (shotPhase == 10) {
                                if (hintSlide == 20) {
                                    hintTexts = null;
                                    // renderStep -2 means no view is held, so releaseView is
                                    // skipped there.
                                    if (renderStep != -2) {
                                        releaseView();
                                    }
                                    renderStep = 0;
                                    chooseClub();
                                    centerCamera();
                                    postEvent(10);
                                } else if (hintSlide == 0 && (keysPressed & 0x100020) != 0) {
                                    hintSlide = 2;
                                }
                            } else if (shotPhase == 8) {
                                // While the phase 8 prompt is up, the ball is shown back at the
                                // previous shot position.
                                ballX = restX;
                                ballY = restY;
                                if (hintSlide == 20) {
                                    hintTexts = null;
                                    if (useLandingSpot) {
                                        ballX = landX;
                                        ballY = landY;
                                    } else {
                                        ballX = restX;
                                        ballY = restY;
                                    }
                                    restX = ballX;
                                    restY = ballY;
                                    lie = (byte) liePercent;
                                    aimHeading = baseHeading = findNearestTarget(ballX, ballY);
                                    pendHeading = baseHeading;
                                    pendViewX = ballX;
                                    pendViewY = ballY;
                                    if (renderStep != -2) {
                                        releaseView();
                                    }
                                    renderStep = 0;
                                    chooseClub();
                                    centerCamera();
                                    postEvent(10);
                                } else if ((keysPressed & 0x3100000) != 0) {
                                    hintSlide = 2;
                                    if ((keysPressed & 0x2000000) != 0) {
                                        useLandingSpot = true;
                                    } else {
                                        useLandingSpot = false;
                                    }
                                }
                            }
                        }
                        // An open banner takes the frame, and the per-phase logic waits.
                        if (hintTexts != null) {
                            addScroll(4);
                        } else {
                            switch (shotPhase) {
                                case 0:
                                    if ((keysPressed & 0x100000) != 0) {
                                        runState(1);
                                        break;
                                    }
                                    // Aiming is held to 368 heading units either side of viewHeading
                                    // while renderStep is -2. Leaving that range re-centres the
                                    // view on the new heading.
                                    if (aimHeading >= viewHeading - 368 && aimHeading <= viewHeading + 368 || renderStep != -2) {
                                        if ((keysHeld & 0x10000) != 0) {
                                            aimHeading -= 16;
                                        } else if ((keysHeld & 0x20000) != 0) {
                                            aimHeading += 16;
                                        }
                                        // Clubs cannot be changed when the last terrain is 8.
                                        if (lieTerrain != 8) {
                                            int clubStep;
                                            if ((clubStep = ((keysPressed & 0x80000) != 0 ? 1 : 0) - ((keysPressed & 0x40000) != 0 ? 1 : 0))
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
                                            if (club != 16 && (keysPressed & 0x800) != 0 && ++shotType >= 5) {
                                                shotType = 0;
                                            }
                                        }
                                        // nextRandom(384) >> 7 is 0, 1 or 2, so wind[1] drifts by
                                        // -1, 0 or +1 each aiming frame.
                                        wind[1] += (nextRandom(384) >> 7) - 1;
                                        break;
                                    }
                                    renderStep = 0;
                                    pendHeading = baseHeading = aimHeading;
                                    postEvent(10);
                                    break;
                                case 1:
                                    // Confirm only starts the swing once the marker has finished
                                    // easing to (64, 96). Any other key except 0x1000000 and
                                    // 0x2000000 goes back to aiming.
                                    if ((keysPressed & 0x100000) != 0 && markerX == 64 && markerY == 96) {
                                        runState(2);
                                        break;
                                    }
                                    if ((keysPressed & 0xfcffffff) != 0) {
                                        runState(0);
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
                                                && ((keysPressed & 0x100000) != 0 || meterPos >= (meterBase + 32 << 1) + window)) {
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
                                            runState(4);
                                        }
                                        break;
                                    }
                                case 4:
                                    // The swing animation runs frames 0..18 from the frame
                                    // counter, and the ball is launched after 4 frames for shot
                                    // type 4 and 6 frames otherwise.
                                    if (swingFrame < 18) {
                                        swingFrame = stateFrames % 19;
                                    }
                                    if (stateFrames > (shotType == 4 ? 4 : 6)) {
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
                                            // getZoneAt returns -2 off the course. That ends the
                                            // flight immediately and later counts as out of
                                            // bounds.
                                            if ((flightTerrain = getZoneAt(ballX, ballY)) != -2) {
                                                int ground = sampleHeight(ballX, ballY);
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
                                                        if (velZ >> 8 < -5 && flightTerrain == 4) {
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
                                                            if ((strokeCount = strokes[currentHole]) != 0 && strokeCount != holePars[currentHole] - 4
                                                                    && strokeCount != holePars[currentHole] - 3 && strokeCount != holePars[currentHole] - 2) {
                                                                int parLimit = holePars[currentHole] - 1;
                                                            }
                                                            pendingSound = -1;
                                                        } else {
                                                            velX = (velX >> 1) + (pinX - ballX << 7);
                                                            velY = (velY >> 1) + (pinY - ballY << 7);
                                                            velZ += (velX + velY & 1) + 1 << 8;
                                                        }
                                                    } else if (flightTerrain == 3) {
                                                        moving = 0;
                                                        pendingSound = -1;
                                                    } else {
                                                        // terrainProps holds 5 bytes per terrain. Byte 0 is
                                                        // the rolling friction out of 256, lowered by 16
                                                        // when rain is set. Byte 3 divides the vertical
                                                        // response and must not be 0.
                                                        int friction = terrainProps[flightTerrain * 5] & 0xff;
                                                        if (rain > 0 && friction > 16) {
                                                            friction -= 16;
                                                        }
                                                        velX = velX * friction >> 8;
                                                        velY = velY * friction >> 8;
                                                        int rise;
                                                        velZ = (rise = sampleHeight(ballX + (velX >> 8), ballY + (velY >> 8))
                                                                - sampleHeight(ballX, ballY)) + (rise - (velZ >> 8)) / terrainProps[flightTerrain * 5 + 3]
                                                                << 8;
                                                        // Slope pushes the ball along the height difference
                                                        // 128 units either side. Terrain 8 doubles that
                                                        // push.
                                                        velX -= (sampleHeight(ballX + 128, ballY) - sampleHeight(ballX - 128, ballY)) * 3
                                                                << (flightTerrain == 8 ? 7 : 6);
                                                        velY -= (sampleHeight(ballX, ballY + 128) - sampleHeight(ballX, ballY - 128)) * 3
                                                                << (flightTerrain == 8 ? 7 : 6);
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
                                                    // reduced by attrPairA[1].
                                                    velX = velX * 250 >> 8;
                                                    velY = velY * 250 >> 8;
                                                    int thrust = wind[0] * (((ballHeight >> 6) + 128) * (512 - (attrPairA[1] << 5)) >> 7);
                                                    velX += sinDegrees(wind[1] << 2) * thrust >> 14;
                                                    velY -= cosDegrees(wind[1] << 2) * thrust >> 14;
                                                    if (meterAccuracy != 0) {
                                                        // A nonzero accuracy error rotates the velocity by a
                                                        // small angle scaled by spin, which curves the
                                                        // flight.
                                                        int turnedX = velX - (3 * spin * velY >> 13);
                                                        int turnedY = velY + (3 * spin * velX >> 13);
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
                                                    } else if (flightTerrain == 5 && clearance < 128) {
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
                                                            int speed = intSqrt((velX >> 8) * (velX >> 8)
                                                                    + (velY >> 8) * (velY >> 8)) >> 1;
                                                            int angle = (velX + velY) % 360;
                                                            velX = speed * cosDegrees(angle) >> 2;
                                                            velY = speed * sinDegrees(angle) >> 2;
                                                            velZ -= 8 + (velX + velY & 0xf) << 8;
                                                            stats[29]++;
                                                        }
                                                    } else if (flightTerrain == 9 && clearance < 32) {
                                                        velX = (velX * 240 >> 8) + (velX % 33 - 16 << 8);
                                                        velY = (velY * 240 >> 8) + (velY % 33 - 16 << 8);
                                                        velZ -= (velX + velY & 3) << 8;
                                                    }
                                                }
                                                if (flightTerrain != 3) {
                                                    landX = ballX;
                                                    landY = ballY;
                                                }
                                                // The loop continues with the next sub-step. Only
                                                // leaving the course reaches the code below.
                                                continue;
                                            }
                                            pendingSound = -1;
                                            moving = 0;
                                        }
                                        if (moving == 0 && flightTerrain != -2 && flightTerrain != 3) {
                                            // The lie is worked out from the launch velocity, and
                                            // only when the ball came to rest on playable ground.
                                            liePercent = computeLie(launchVelZ >> 8);
                                        }
                                        lieTerrain = flightTerrain;
                                        // Bounces still owed keep the ball moving into the next
                                        // frame.
                                        if (bounceCount != 0 && flightTerrain != 3 && flightTerrain != -2) {
                                            moving = 1;
                                        }
                                        int stopped;
                                        if ((stopped = moving == 0 ? 1 : 0) != 0) {
                                            // Holing out means the ball was placed exactly on the
                                            // pin, since that is the only place that snaps it
                                            // there.
                                            if (ballX == pinX && ballY == pinY) {
                                                vibrate(200);
                                            }
                                            if (ballX == pinX && ballY == pinY) {
                                                runState(11);
                                                swingFrame = 0;
                                                break;
                                            }
                                            swingFrame = 0;
                                            runState(12);
                                        }
                                    }
                                    break;
                                case 5:
                                    {
                                        // Every finished shot counts a stroke first. The tutorial
                                        // and practice branches below take it back when the shot
                                        // is replayed.
                                        strokes[currentHole]++;
                                        stats[28]++;
                                        // Out of bounds (-2) goes to the drop prompt except in
                                        // practice or the tutorial. Terrain 3 always prompts
                                        // except in practice.
                                        if (lieTerrain == -2 && practiceMode < 0 && !tutorialMode) {
                                            runState(10);
                                            break;
                                        }
                                        if (lieTerrain == 3 && practiceMode < 0) {
                                            runState(8);
                                            break;
                                        }
                                        int shotLength;
                                        if ((shotLength = approxDistance(restX - ballX, restY - ballY)) > stats[12]) {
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
                                                if (lieTerrain == 1) {
                                                    advanceScript(5);
                                                    ballX = 16406;
                                                    ballY = 4636;
                                                    nextClub = 8;
                                                    lieTerrain = 5;
                                                    liePercent = computeLie(velZ >> 8);
                                                } else {
                                                    advanceScript(1);
                                                    swingFrame = 0;
                                                    strokes[currentHole]--;
                                                    ballX = teeX;
                                                    ballY = teeY;
                                                    liePercent = 100;
                                                }
                                            } else if ((tutorialFlags & 0x4000) != 0) {
                                                if (lieTerrain == 1) {
                                                    advanceScript(5);
                                                    ballX = 48187;
                                                    ballY = 10293;
                                                    lieTerrain = 8;
                                                    liePercent = computeLie(velZ >> 8);
                                                } else {
                                                    advanceScript(1);
                                                    strokes[currentHole]--;
                                                    ballX = 16406;
                                                    ballY = 4636;
                                                    nextClub = 8;
                                                    lieTerrain = 5;
                                                    liePercent = computeLie(velZ >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x2000) != 0) {
                                                if (lieTerrain == 8 && shotType == 2) {
                                                    advanceScript(5);
                                                    ballX = 43313;
                                                    ballY = 13191;
                                                    nextClub = 14;
                                                    lieTerrain = 1;
                                                    liePercent = computeLie(velZ >> 8);
                                                } else {
                                                    advanceScript(1);
                                                    strokes[currentHole]--;
                                                    ballX = 48187;
                                                    ballY = 10293;
                                                    lieTerrain = 8;
                                                    liePercent = computeLie(velZ >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x8000) != 0) {
                                                if (lieTerrain == 8 && shotType == 3) {
                                                    advanceScript(5);
                                                    ballX = 50428;
                                                    ballY = 12261;
                                                    nextClub = 11;
                                                    lieTerrain = 11;
                                                    liePercent = computeLie(velZ >> 8);
                                                } else {
                                                    advanceScript(1);
                                                    strokes[currentHole]--;
                                                    ballX = 43313;
                                                    ballY = 13191;
                                                    nextClub = 14;
                                                    lieTerrain = 1;
                                                    liePercent = computeLie(velZ >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x10000) != 0) {
                                                if (lieTerrain == 8 && shotType == 4) {
                                                    advanceScript(5);
                                                    ballX = 48393;
                                                    ballY = 14899;
                                                    lieTerrain = 8;
                                                    liePercent = computeLie(velZ >> 8);
                                                } else {
                                                    advanceScript(1);
                                                    strokes[currentHole]--;
                                                    ballX = 50428;
                                                    ballY = 12261;
                                                    nextClub = 11;
                                                    lieTerrain = 11;
                                                    liePercent = computeLie(velZ >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x20000) != 0) {
                                                if (ballX == pinX && ballY == pinY) {
                                                    advanceScript(5);
                                                    break;
                                                }
                                                advanceScript(1);
                                                strokes[currentHole]--;
                                                ballX = 48393;
                                                ballY = 14899;
                                                lieTerrain = 8;
                                                liePercent = computeLie(velZ >> 8);
                                            }
                                        } else if (practiceMode >= 0) {
                                            if (practiceMode == 0) {
                                                strokes[currentHole]--;
                                                ballX = teeX;
                                                ballY = teeY;
                                                liePercent = 100;
                                            }
                                            if (practiceMode == 1) {
                                                strokes[currentHole]--;
                                                chooseApproachSpot();
                                            }
                                            if (practiceMode == 2) {
                                                strokes[currentHole]--;
                                                chooseGreenSpot();
                                            }
                                        }
                                        // Par is looked up through the course's hole list, where
                                        // entries from index 2 on are 1-based hole ids.
                                        byte par = holePars[courses[currentLevel][currentHole + 2] - 1];
                                        short strokeCount = strokes[currentHole];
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
                                            runState(6);
                                            break;
                                        }
                                        // eagleChance is set when the ball lies on terrain 8 with
                                        // at least two strokes in hand against par.
                                        if (lieTerrain == 8 && strokeCount <= par - 2) {
                                            eagleChance = 1;
                                        }
                                        if (lieTerrain == 2) {
                                            stats[18]++;
                                        }
                                        restX = ballX;
                                        restY = ballY;
                                        // The new position becomes the reference for the next
                                        // shot, its drop point and its default aim toward the
                                        // hole.
                                        lie = (byte) liePercent;
                                        aimHeading = baseHeading = findNearestTarget(ballX, ballY);
                                        pendHeading = baseHeading;
                                        pendViewX = ballX;
                                        pendViewY = ballY;
                                        if (renderStep != -2) {
                                            releaseView();
                                        }
                                        renderStep = 0;
                                        chooseClub();
                                        centerCamera();
                                        if (nextClub != -1) {
                                            club = (byte) nextClub;
                                        }
                                        postEvent(10);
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
                                        if (cardContentW > cardViewW) {
                                            if ((keysHeld & 0x10000) != 0 && cardScrollX > 0) {
                                                cardScrollX -= step << 7;
                                            } else if ((keysHeld & 0x20000) != 0) {
                                                cardScrollX += step << 7;
                                            }
                                            if (cardScrollX < 0) {
                                                cardScrollX = 0;
                                            }
                                            if (cardScrollX > cardContentW - cardViewW << 8) {
                                                cardScrollX = cardContentW - cardViewW << 8;
                                            }
                                        }
                                        if (cardContentH > cardViewH) {
                                            if ((keysHeld & 0x40000) != 0 && cardScrollY > 0) {
                                                cardScrollY -= lineHeight << 7;
                                            } else if ((keysHeld & 0x80000) != 0) {
                                                cardScrollY += lineHeight << 7;
                                            }
                                            if (cardScrollY < 0) {
                                                cardScrollY = 0;
                                            }
                                            if (cardScrollY > cardContentH - cardViewH << 8) {
                                                cardScrollY = cardContentH - cardViewH << 8;
                                            }
                                        }
                                        // cardBlink runs from -5000 to 5000 ms and wraps around,
                                        // which gives a 10 second blink cycle.
                                        if ((cardBlink = (int) (cardBlink + frameMillis)) > 5000) {
                                            cardBlink = -5000;
                                        }
                                        if ((keysPressed & 0x1100400) != 0) {
                                            cardLabels = null;
                                            postEvent(11);
                                        }
                                        break;
                                    }
                                case 11:
                                    if (stateFrames > 4) {
                                        runState(12);
                                    }
                                    break;
                                case 12:
                                    if (swingFrame < 3) {
                                        swingFrame = stateFrames % 4;
                                    }
                                    if (stateFrames > 20) {
                                        // After the finish animation, the tutorial scores the shot
                                        // at once in phase 5, while normal play shows the result
                                        // banner in phase 7 first.
                                        runState(tutorialMode ? 5 : 7);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Side-menu keys open the pause menu during any phase except the score and
                    // drop screens.
                    if ((keysPressed & 0x3000000) != 0 && shotPhase != 6 && shotPhase != 8) {
                        openMenu(24, 256);
                    }
                    // The in-game menu opens only while aiming. cheatUnlocked makes key 0x400 reopen
                    // it after it has been shown once.
                    if (shotPhase == 0 && ((cheatBits & 1) != 0 || cheatUnlocked == 1 && (keysPressed & 0x400) != 0)) {
                        if (practiceMode < 0) {
                            openMenu(26, 256);
                        }
                        cheatBits = 0;
                        cheatUnlocked = 1;
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Everything drawn here assumes a fixed 128x160 screen, and the clip is reset first because
     * earlier paints may leave a narrower clip behind.
     */
    private synchronized void paintScreen(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        // Bit 0x10000000 in gameState, or a state of 0, skips every screen below and falls
        // through to the loading indicator at the end.
        if ((gameState & 0x10000000) == 0 && gameState != 0) {
            selectFont(graphics, fontId);
            // While display flag 0x10 is set, the message lines replace the whole screen and no
            // menu is drawn.
            if ((screenFlags & 0x10) != 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                int height = fontHeight(fontId);
                for (int line = 0; promptLines != null && line < promptLines.length; line++) {
                    // The block of lines is centred vertically: with 3 lines of height 12 the
                    // first baseline is (160 - 36) >> 1 = 62, and later lines are 12 apart. Shift
                    // binds looser than minus, so the subtraction happens first.
                    drawString(graphics, promptLines[line], 64, (160 - promptLines.length * height >> 1) + line * height, 3, -1);
                }
                return;
            }
            switch (gameState) {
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
                                        if (menuId == 13 && (cardAction == 1310720 || cardAction == 2097152)) {
                                            drawString(graphics, getString(247 + currentLevel), 4, 5, 20, -1);
                                        } else if (menuId != -1) {
                                            drawString(graphics, menuTexts[menuData[pos + 2]][0], 4, 5, 20, -1);
                                        }
                                        // Only the boxed title of kind 2 takes up room; other
                                        // titles add no height.
                                        itemHeight = lineHeight + 1;
                                    }
                                    if (menuId != 4 && menuId != 21 && menuId != 20 && menuId != 24) {
                                        if (hasRightArrow) {
                                            // absValue(stateFrames % 6 - 3) runs through
                                            // 3,2,1,0,1,2, so the arrows bob by up to 3 pixels and
                                            // mirror each other.
                                            drawImageAligned(graphics, imageIds[32], 0, 7, 125 - absValue(stateFrames % 6 - 3),
                                                    4 + (lineHeight >> 1), 10);
                                        }
                                        if (hasLeftArrow) {
                                            drawImageAligned(graphics, imageIds[32], 0, 3, 115 + absValue(stateFrames % 6 - 3),
                                                    4 + (lineHeight >> 1), 10);
                                        }
                                    }
                                    break;
                                }
                                case 33554432:
                                    if (menuId == 19 && menuData[pos + 1] == -1002) {
                                        // When logoImage is set it takes the place of the text
                                        // for this record, and its height drives the layout.
                                        if (logoImage != null) {
                                            graphics.drawImage(logoImage, 128 - logoImage.getWidth() >> 1, y, 20);
                                            itemHeight = logoImage.getHeight();
                                            break;
                                        }
                                        if (menuTexts[menuData[pos + 2]] != null) {
                                            itemHeight = menuTexts[menuData[pos + 2]].length * lineHeight + 1;
                                            drawLines(graphics, menuTexts[menuData[pos + 2]], 64, y, 17, lineHeight);
                                        }
                                        break;
                                    }
                                    itemHeight = menuTexts[menuData[pos + 2]].length * lineHeight + 1;
                                    if (menuData[2] == 5) {
                                        int boxHeight = 6 * lineHeight + 4;
                                        // Inside a kind-5 box the text block is centred within the
                                        // box, not placed at the running y.
                                        y = (160 - boxHeight >> 1) + (boxHeight - itemHeight >> 1);
                                    }
                                    drawLines(graphics, menuTexts[menuData[pos + 2]], 64, y, 17, lineHeight);
                                    break;
                                case 50331648: {
                                    int itemFlags = menuData[pos] & 0xffff00;
                                    int textY = y + 5;
                                    // The fourth word's low 16 bits pick one bit of options. A
                                    // set bit shows label 12, a clear bit shows label 13.
                                    int enabled = (options & 1 << (menuData[pos + 3] & 0xffff)) != 0 ? 1 : 0;
                                    String stateText = enabled == 1 ? getString(12) : getString(13);
                                    String caption = menuTexts[menuData[pos + 2]][0];
                                    // Each flag group below draws a caption with a value box and
                                    // left/right arrows on the selected row. Only the first
                                    // matching group is drawn.
                                    if ((itemFlags & 0xb000) != 0) {
                                        drawSlotRow(graphics, stateText, 70, y, 1 - enabled, 2);
                                        itemHeight = 15;
                                        fillBar(graphics, 9, y, 49, itemIndex == menuItem, false);
                                        drawString(graphics, caption, 33, textY, 3, -1);
                                        if (itemIndex == menuItem) {
                                            drawImageAligned(graphics, imageIds[32], 0, 7, 67 - absValue(stateFrames % 6 - 3), y + 5, 10);
                                            drawImageAligned(graphics, imageIds[32], 0, 3, absValue(stateFrames % 6 - 3), y + 5, 6);
                                        }
                                        break;
                                    }
                                    if ((itemFlags & 0x200) != 0) {
                                        // Bit 8 of playerProfile is a two-way choice, shown as
                                        // label 47 or 48.
                                        int slot = playerProfile >> 8 & 1;
                                        drawSlotRow(graphics, getString(slot + 47), 70, y, slot, 2);
                                        itemHeight = 15;
                                        fillBar(graphics, 9, y, 53, itemIndex == menuItem, false);
                                        drawString(graphics, caption, 35, textY, 3, -1);
                                        if (itemIndex == menuItem) {
                                            drawImageAligned(graphics, imageIds[32], 0, 7, 71 - absValue(stateFrames % 6 - 3), y + 5, 10);
                                            drawImageAligned(graphics, imageIds[32], 0, 3, absValue(stateFrames % 6 - 3), y + 5, 6);
                                        }
                                        break;
                                    }
                                    if ((itemFlags & 0x400) != 0) {
                                        // The low byte of playerProfile is shown counting from 1.
                                        // Its remainder by 3 picks the style passed to
                                        // drawSlotRow.
                                        int slot = playerProfile & 0xff;
                                        drawSlotRow(graphics,
                                                new StringBuffer().append("").append(slot + 1).toString(), 70,
                                                y, slot % 3, 3);
                                        itemHeight = 15;
                                        fillBar(graphics, 9, y, 53, itemIndex == menuItem, false);
                                        drawString(graphics, caption, 35, textY, 3, -1);
                                        if (itemIndex == menuItem) {
                                            drawImageAligned(graphics, imageIds[32], 0, 7, 71 - absValue(stateFrames % 6 - 3), y + 5, 10);
                                            drawImageAligned(graphics, imageIds[32], 0, 3, absValue(stateFrames % 6 - 3), y + 5, 6);
                                        }
                                        break;
                                    }
                                    if ((itemFlags & 0x10000) != 0) {
                                        drawSlotRow(graphics,
                                                new StringBuffer().append(cheatHoleAdjust > 0 ? "+" : "").append(cheatHoleAdjust)
                                                .toString(), 70, y, 0, 1);
                                        itemHeight = 15;
                                        fillBar(graphics, 9, y, 49, itemIndex == menuItem, false);
                                        drawString(graphics, caption, 33, textY, 3, -1);
                                        if (itemIndex == menuItem) {
                                            drawImageAligned(graphics, imageIds[32], 0, 7, 67 - absValue(stateFrames % 6 - 3), y + 5, 10);
                                            drawImageAligned(graphics, imageIds[32], 0, 3, absValue(stateFrames % 6 - 3), y + 5, 6);
                                        }
                                        break;
                                    }
                                    if ((itemFlags & 0x20000) != 0) {
                                        drawSlotRow(graphics,
                                                new StringBuffer().append(cheatCourseAdjust > 0 ? "+" : "").append(cheatCourseAdjust)
                                                .toString(), 70, y, 0, 1);
                                        itemHeight = 15;
                                        fillBar(graphics, 9, y, 49, itemIndex == menuItem, false);
                                        drawString(graphics, caption, 33, textY, 3, -1);
                                        if (itemIndex == menuItem) {
                                            drawImageAligned(graphics, imageIds[32], 0, 7, 67 - absValue(stateFrames % 6 - 3), y + 5, 10);
                                            drawImageAligned(graphics, imageIds[32], 0, 3, absValue(stateFrames % 6 - 3), y + 5, 6);
                                        }
                                        break;
                                    }
                                    if ((itemFlags & 0x800) != 0) {
                                        // Name entry: six characters centred, cursor under the current one
                                        fillBar(graphics, 39, y, 49, itemIndex == menuItem, false);
                                        drawString(graphics, caption, 64, textY, 3, -1);
                                        y += 22;
                                        fillBar(graphics, 15, y, 98, false, false);
                                        itemHeight = 15;
                                        int charX = 64;
                                        int charY = y;
                                        int totalWidth = 0;
                                        int spaceWidth = charWidth(fontId, ' ');
                                        // The first pass only sums the six character widths; the
                                        // second pass starts half that sum left of centre. Widths
                                        // totalling 36 start drawing at x 46.
                                        for (int pass = 0; pass < 2; pass++) {
                                            if (pass == 1) {
                                                charX -= totalWidth >> 1;
                                            }
                                            for (int ci = 0; ci < 6; ci++) {
                                                int charW = charWidth(fontId, playerName[ci]);
                                                if (pass == 0) {
                                                    totalWidth += charW;
                                                } else {
                                                    if (ci != nameCursor) {
                                                        graphics.setColor(8169964);
                                                    } else {
                                                        graphics.setColor(-1);
                                                    }
                                                    if (playerName[ci] != ' ') {
                                                        drawText(graphics, null, playerName, ci, 1, charX, charY, 20, -1);
                                                    } else if (ci == nameCursor && (stateFrames & 3) < 2 || ci != nameCursor) {
                                                        graphics.drawLine(charX + 1, charY + lineHeight, charX + spaceWidth - 2,
                                                                charY + lineHeight);
                                                    }
                                                    if (ci == nameCursor && (stateFrames & 3) < 2) {
                                                        graphics.drawLine(charX, charY + lineHeight, charX + charW - 2, charY + lineHeight);
                                                    }
                                                    if (ci == nameCursor) {
                                                        drawImageAligned(graphics, imageIds[32], 0, 0, charX + (charW + 1 >> 1) - 1,
                                                                charY - 3, 33);
                                                        drawImageAligned(graphics, imageIds[32], 0, 6, charX + (charW + 1 >> 1) - 1,
                                                                y + 15 - 1, 17);
                                                    }
                                                    // The left arrow appears only when the cursor can
                                                    // move left. The right arrow appears only when it
                                                    // can move right and the first character is not
                                                    // blank.
                                                    if (ci == 0 && nameCursor > 0) {
                                                        drawImageAligned(graphics, imageIds[32], 0, 3, charX - 3, charY + (lineHeight >> 1),
                                                                10);
                                                    }
                                                    if (ci == 5 && nameCursor < 5 && playerName[0] != ' ') {
                                                        drawImageAligned(graphics, imageIds[32], 0, 7, charX + charW + 2,
                                                                charY + (lineHeight >> 1), 6);
                                                    }
                                                    charX += charW;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    fillBar(graphics, 9, y, 110, itemIndex == menuItem, fullWidth);
                                    itemHeight = 15;
                                    drawString(graphics, menuTexts[menuData[pos + 2]][0], 64, y + 5, 3, -1);
                                    break;
                                }
                                case 83886080:
                                    if ((menuData[pos] & 0x1000) != 0) {
                                        y--;
                                        drawString(graphics, menuTexts[menuData[pos + 2]][0], 4, y, 20, -1);
                                        y += 12;
                                        int boxHeight = lineHeight * 6 + 4;
                                        drawScrollableMenu(graphics, 4, y, 120, boxHeight, -1, true);
                                        y += 2 + lineHeight + boxHeight;
                                        break;
                                    }
                                    if ((menuData[pos] & 0x2000) != 0) {
                                        y--;
                                        drawString(graphics, pagedText[listIndex][1], 4, y, 20, -1);
                                        y += 12;
                                        int boxHeight = lineHeight * 6 + 4;
                                        drawScrollableMenu(graphics, 4, y, 120, boxHeight, -1, false);
                                        y += 2 + lineHeight + boxHeight;
                                        break;
                                    }
                                    if ((menuData[pos] & 0x20000) != 0) {
                                        y += 3;
                                        drawScrollableMenu(graphics, 4, y, 120, lineHeight * 6 + 4, -1, true);
                                        break;
                                    }
                                    if ((menuData[pos] & 0x80000) == 0) {
                                        if ((menuData[pos] & 0x100000) != 0) {
                                            y += 11;
                                            int boxHeight = lineHeight * 6 + 4;
                                            drawScrollableMenu(graphics, 4, y, 120, boxHeight, -1, true);
                                            y += 2 + lineHeight + boxHeight;
                                            break;
                                        }
                                        if ((menuData[pos] & 0x4000) == 0) {
                                            if ((menuData[pos] & 0x808000) != 0) {
                                                // Rating panel with five stars, animated while a rating changes
                                                int lowerRow = (menuData[pos] & 0x800000) != 0 ? 1 : 0;
                                                // While activeSlot is set, ratings are read from
                                                // row 12 whatever the current level is.
                                                byte level = activeSlot != -1 ? (byte) 12 : currentLevel;
                                                int boxY = y;
                                                int slideX = 0;
                                                // The lower-row variant reads column 0 of the
                                                // level's ratings; the other reads column 1.
                                                int rating = levelCards[level][lowerRow != 0 ? 0 : 1];
                                                String[] lines = menuTexts[menuData[pos + 2]];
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
                                                            lines = ratingAltText;
                                                        } else if ((ratingAnim & 0xff) < 32) {
                                                            // From tick 16 to 31 the panel slides right by 8
                                                            // pixels per tick: (tick - 16) << 7 >> 4 equals
                                                            // (tick - 16) * 8, reaching 120 (the box width) at
                                                            // tick 31.
                                                            slideX = (ratingAnim & 0xff) - 16 << 7 >> 4;
                                                            rating--;
                                                            lines = ratingAltText;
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
                                                // activeSlot is set. Icons go six to a row, then
                                                // wrap 45 pixels down.
                                                for (int icon = 0; icon < (activeSlot == -1 ? currentLevel : (byte) 12); icon++) {
                                                    drawFrame(graphics, imageIds[44], 0, iconX, y, 36);
                                                    int iconWidth = imageCellWidth(imageIds[44]);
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
                                    // The first two entries of pagedText[0] are not counted as
                                    // body lines.
                                    int contentHeight = 4 + (pagedText[0].length - 2) * lineHeight;
                                    int boxHeight;
                                    if ((menuData[pos] & 0x4000) != 0) {
                                        boxHeight = min(contentHeight,
                                                160 - (y + 20) - lineHeight - ((menuData[pos] & 0x4000) != 0 ? 36 : 0));
                                        y += (160 - (y + 20) - boxHeight >> 1) - 6;
                                    } else {
                                        boxHeight = lineHeight * 6 + 4;
                                        // Without 0x4000 the six-line box is anchored so it ends 2
                                        // pixels above y 104.
                                        y = 104 - boxHeight - 2;
                                    }
                                    drawScrollableMenu(graphics, 4, y, 120, boxHeight, -1, false);
                                    if ((menuData[pos] & 0x10000) != 0) {
                                        drawString(graphics, menuTexts[menuData[5]][0], 6, y - lineHeight - 1, 20, -1);
                                    } else {
                                        drawString(graphics, pagedText[listIndex][1], 6, y - lineHeight - 1, 20, -1);
                                    }
                                    if ((menuData[pos] & 0xa000) != 0) {
                                        drawImageAligned(graphics, imageIds[32], 0, 3, 110 + absValue(stateFrames % 6 - 3), y - 3, 36);
                                        drawImageAligned(graphics, imageIds[32], 0, 7, 124 - absValue(stateFrames % 6 - 3), y - 3, 40);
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
                            int freeSpace = 160 - (55 + imageCellHeight(imageIds[1]));
                            // Two images per slot value: the low byte picks the pair, and bit 8
                            // picks which one of the pair.
                            int slotImage = golferPreviewIds[((playerProfile & 0xff) << 1) + (playerProfile >> 8 & 1)];
                            int slotHeight = imageCellHeight(slotImage);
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
        if (rightSoftLabel != null && rightSoftIcon >= 0) {
            drawFrame(graphics, imageIds[rightSoftIcon], 0, 120, 156, 40);
        }
        if (leftSoftLabel != null && leftSoftIcon >= 0) {
            drawFrame(graphics, imageIds[leftSoftIcon], 0, 8, 156, 36);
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

	private void drawScrollableMenu(Graphics g,int posX,int posY,int width,int height,int unusedStart,boolean useScroll) {
		if(height<6) height=6;
		fillBox(g,posX,posY,120,height,27);

		int innerH = height - 4;
		if(pagedText!=null&&pagedText.length!=0){
			// Without scrolling, the list is the focused entry's lines from index 2 onward; the
			// first two are not drawn. With scrolling, each entry shows its first line.
			int contentHeight = (useScroll?pagedText.length:pagedText[listIndex].length-2) * lineHeight;

			if(useScroll){
				// Once the focused line would pass the middle of the inner area, the list scrolls
				// so the focused line stays near the middle.
				if(listIndex*lineHeight>innerH>>1){
					// scrollOffset is kept in 24.8 fixed point. Only the whole part is used, via
					// >>8.
					scrollOffset=-(listIndex-(innerH/lineHeight>>1))*lineHeight<<8;
				}else{
					scrollOffset=0;
				}
			}
			if(scrollOffset>0) scrollOffset=0;
			// The offset is clamped to 0 at most and to innerH-contentHeight at least, so the last
			// line never rises above the bottom edge. When the content is shorter than the box the
			// bar is not drawn and the offset is forced to 0.
			if(scrollOffset<innerH-contentHeight<<8){
				scrollOffset=innerH-contentHeight<<8;
			}
			int offset = scrollOffset>>8;
			if(contentHeight>innerH){
				drawScrollBar(g,posX+120-2-4,posY+2,innerH,-offset,contentHeight,false);
			}else{
				offset=0;
			}
			int y = posY+2+offset;
			for(int i = (useScroll?0:2);i<(useScroll?pagedText.length:pagedText[listIndex].length);i++){
				// Only lines that are at least partly inside the box, with a margin of one line
				// height either way, are drawn.
				if(y>=posY+2-lineHeight && y<posY+2+height-2+lineHeight){
					String text = (useScroll?pagedText[i][0]:pagedText[listIndex][i]);
					int shift = 0;
					int textWidth = stringWidth(fontId, text);
					g.setClip(posX,posY+2, 112, innerH+2);
					if(useScroll&&i==listIndex&&pagedText!=null&&pagedText.length>0){
						g.setColor(0x0F4800);
						g.fillRect(posX, y, 112, 12);
						// the selected line scrolls sideways when it is too wide
						shift = marqueeOffset(112,textWidth+2);
						g.setClip(posX,y, 112, lineHeight);
					}

					drawString(g, text, posX+2-shift, y, Graphics.LEFT|Graphics.TOP, -1);
				}
				y+=lineHeight;
			}
		}
		// The clip is reset to the full 128x160 screen so later drawing is not cut to the menu
		// box.
		g.setClip(0,0, 128, 160);
	}

	/**
	 * Every slot except the selected one is a 6-pixel bar on an 8-pixel pitch. The selected slot
	 * is 36 wide on a 38 pitch and carries the label. The rest of the row up to x=128 is filled.
	 * The return value is the row height including the gap.
	 */
	private int drawSlotRow(Graphics g,String label,int x,int y,int selected,int count){
		for(int i = 0;i<count;i++){
			if(i==selected){
				int drawX = x+38;
				g.setColor(0x59);
				g.fillRect(x+1, y, 36, 11);
				if(label!=null){
					drawString(g,label,drawX-19,y+5,Graphics.HCENTER|Graphics.VCENTER,-1);
				}
				x += 38;
			}else{
				g.setColor(0x59);
				g.fillRect(x+1, y, 6, 11);
				x += 8;
			}
		}
		g.setColor(0x59);
		g.fillRect(x+1, y, 128-x, 11);
		return 13;
	}

	private void dispatchCommand(int command) {
		// The upper bits pick the command and the low 16 bits carry its argument. For the 720896
		// case, bits 28 and up also carry an item index.
		switch(command&0xFF0000){
			case 65536:
				if((command&0xFFFF)==6){
					releaseSound();
				}
				// falls through
			case 720896:
			case 2818048:
				if(currentLevel==12){
					currentLevel=savedLevel;
					currentHole=savedHole;
				}
				// hasBonus is set only when the 2818048 variant reaches this shared path.
				hasBonus=(command&0xFF0000)==2818048;
				if(menuId==4){
					saveState();
				}
				openMenu(command&0xFFFF,256);
				if((command&0xFF0000)==720896){
					// The shift is arithmetic, so a value with bit 31 set gives a negative index.
					menuItem=(command&~0xFFFFFF)>>28;
					return;
				}
			break;

			case 131072:
				if(menuId==10){
					if(cardSlots!=null){
						cardSlots[listIndex]&=~0x80;
						if((cardSlots[listIndex]&0x7F)==22){
							openMenu(14,256);
							return;
						}
						openMenu(13,256);
						return;
					}
					break;
				}
				// For any other screen, the command stored three ints past the current item's
				// entry is run again.
				dispatchCommand(menuData[findCurrentItem(menuItem)+3]);
			return;

			case 196608:
				returnToPreviousMenu();
			return;

			case 262144:
				saveState();
				shutdown();
			return;

			case 327680:
				// The argument is a bit index in options, so it must be below 32. Bit 0 toggling
				// also releases the sound.
				options^=1<<(command&0xFFFF);
				if((command&0xFFFF)==0){
					releaseSound();
					return;
				}
			break;

			case 393216:
				options|=1<<(command&0xFFFF);
				stateMillis=0;
				stateFrames=0;
				setSoftKeys(null,null);
				setMode((operatorMode==3?3:4)|0x10000000);
			return;

			case 458752:
				options&=~(1<<(command&0xFFFF));
				stateMillis=0;
				stateFrames=0;
				setSoftKeys(null,null);
				setMode((operatorMode==3?3:4)|0x10000000);
			return;

			case 524288:
				setMode(0x10000000|15);
			return;

			case 589824:
			{
				boolean adAvailable = false;
				if(operatorUrl!=null){
					adAvailable = isResourceAvailable(operatorUrl);
				}
				if(adAvailable){
					if(operatorMode==1){
						shutdown();
						return;
					}
					openMenu(6,256);
					return;
				}
				// When the resource is absent, the menu entry's command is rewritten to 0x10006, a
				// 65536-type command with argument 6.
				menuTables[19][findItemOffset(19,2)+3]=0x10006;
				setMode(0x10000000|3);
				return;
			}

			case 655360:
				stateMillis=0;
				setMode(0x10000000|4);
				logoImage=null;
			break;

			case 786432:
				setMode(command&0xFFFF|0x10000000);
			return;

			case 851968:
				loadTextRecords(command&0xFFFF);
				// A language of -1 means no start selection has been made yet.
				if(language==-1){
					openMenu(1,256);
				}else{
					returnToPreviousMenu();
				}
				language=(byte)(command&0xFFFF);
				loadOperatorSettings();
			return;

			case 983040:
				// Bit 8 of playerProfile is toggled. Adding 255<<8 mod 512 is the same as subtracting
				// 1, so either direction flips it. golferPreviewIds holds two ids per player, and this
				// bit picks one.
				playerProfile=(playerProfile&~0xFF00)+((playerProfile&0xFF00)+((directionDelta<0?255:1)<<8))%512;
				golferIdleId=golferPreviewIds[((playerProfile&0xFF)<<1)+(playerProfile>>8&1)];
			return;

			case 1048576:
			{
				int playerIndex = (playerProfile&0xFF)+directionDelta;
				// Going left from player 0 wraps to 5, and %6 wraps 6 back to 0, so the index
				// stays in 0..5.
				if(playerIndex<0) playerIndex=5;
				playerProfile=(playerProfile&~0xFF)+playerIndex%6;
				golferIdleId=golferPreviewIds[((playerProfile&0xFF)<<1)+(playerProfile>>8&1)];
				return;
			}

			case 1179648:
				if(playerName[0]!=' '){
					// Bit 31 records that a name was entered, and the 1376256 case checks it. A
					// blank first character means no name.
					playerProfile|=0x80000000;
					openMenu(22,256);
					return;
				}
			break;

			case 1245184:
				for(int i = 0;i<6;i++){
					releaseImage(golferPreviewIds[i<<1]);
					releaseImage(golferPreviewIds[(i<<1)+1]);
				}
				golferPreviewIds=null;
				setMode(0x10000000|13);
			return;

			case 1310720:
				readyFlag=0;
				// falls through
			case 2097152:
				scrollOffset=0;
				practiceMode=-1;
				releaseSound();
				// Cards 19 to 22 lose their mark bit (0x80) when play restarts. Only slots 0 and 1
				// are checked.
				if(cardSlots!=null&&cardSlots.length>=1&&((cardSlots[0]&0x7F)==19||(cardSlots[0]&0x7F)==20
						||(cardSlots[0]&0x7F)==21||(cardSlots[0]&0x7F)==22)){
					cardSlots[0]&=~0x80;
				}
				if(cardSlots!=null&&cardSlots.length>=2&&((cardSlots[1]&0x7F)==19||(cardSlots[1]&0x7F)==20
						||(cardSlots[1]&0x7F)==21||(cardSlots[1]&0x7F)==22)){
					cardSlots[1]&=~0x80;
				}
				loadLevelParams();
				copyParams();
				setMode(0x10000000|6);
			return;

			case 1376256:
				if((playerProfile&0x80000000)==0){
					openMenu(21,256);
					return;
				}
				openMenu(10,256);
			return;

			case 1441792:
				scrollOffset=0;
				if(practiceMode==-1){
					readyFlag=1;
				}
				hintTexts=null;
				if(currentLevel==0){
					startTutorial();
				}
				if(practiceMode==-1){
					strokes[currentHole]=0;
				}
				setMode(0x10000000|6);
			return;

			case 1507328:
				// The level and hole are saved so that a later return from level 12 can restore
				// them.
				savedLevel=currentLevel;
				savedHole=currentHole;
				currentLevel=12;
				currentHole=0;
				practiceMode=command&0xFFFF;
				releaseSound();
				loadLevelParams();
				copyParams();
				setMode(0x10000000|6);
			return;

			case 1638400:
				if(currentLevel>0){
					openMenu(17,256);
					return;
				}
				openMenu(16,256);
			return;

			case 1703936:
				scrollOffset=0;
				// Index 7 is skipped in both directions, and the range wraps over 0..8.
				if(++pageIndex==7){
					pageIndex++;
				}
				if(pageIndex>=9){
					pageIndex=0;
				}
				prepareItems();
			return;

			case 1769472:
				scrollOffset=0;
				if(--pageIndex==7){
					pageIndex--;
				}
				if(pageIndex<0){
					pageIndex=8;
				}
				prepareItems();
			return;

			case 1835008:
				if(currentHole==0){
					readyFlag=0;
					openMenu(10,256);
					return;
				}
				setMode(0x10000000|14);
			return;

			case 1900544:
				if(practiceMode>=0){
					openMenu(7,256);
					return;
				}
				if(nightMode){
					openMenu(8,256);
					return;
				}
				openMenu(25,256);
			return;

			case 1966080:
			{
				// holePars is 1-based through courses, so an entry of 0 would index -1.
				byte par = holePars[courses[currentLevel][currentHole+2]-1];
				strokes[currentHole]=(short)(par+cheatHoleAdjust);
				setSoftKeyIds(15,15);
				runState(6);
				setMode(12);
				return;
			}

			case 2031616:
			{
				int count = courses[currentLevel][1];
				int sum = 0;
				for(int i = 0;i<count;i++){
					sum+=holePars[courses[currentLevel][i+2]-1];
				}
				// Integer division leaves a remainder. The remainder is added to the last hole so
				// the scores still sum to sum+cheatCourseAdjust. count must not be 0.
				int div = (sum+cheatCourseAdjust)/count;
				int used = 0;
				for(int i = 0;i<count;i++){
					strokes[i]=(short)div;
					used+=div;
				}
				// the remainder goes to the last hole
				strokes[count-1]+=sum+cheatCourseAdjust-used;
				currentHole=(byte)(count-1);
				setSoftKeyIds(15,15);
				runState(6);
				setMode(12);
				return;
			}

			case 2162688:
				// The chained assignment sets both currentLevel and activeSlot to the focused
				// entry.
				currentLevel=activeSlot=listIndex;
				openMenu(13,256);
			return;

			case 2228224:
				if(currentLevel>0){
					savedLevel=currentLevel;
					savedHole=currentHole;
					nightMode=true;
					currentLevel=0;
					currentHole=0;
					practiceMode=-1;
					releaseSound();
					copyParams();
					setMode(0x10000000|6);
					return;
				}
				openMenu(15,256);
			return;

			case 2621440:
			return;

			case 2686976:
				scrollOffset=0;
				if(++pageIndex>=2){
					pageIndex=0;
				}
				prepareItems();
			return;

			case 2752512:
				scrollOffset=0;
				if(--pageIndex<0){
					pageIndex=1;
				}
				prepareItems();
			return;

			case 2883584:
			return;

			case 2949120:
				nightMode=false;
				currentLevel=savedLevel;
				currentHole=savedHole;
				resetTutorial();
				// This issues a 65536-type command with argument 6, so the sound is released
				// before the shared path runs.
				dispatchCommand(1074462726);
			return;

			case 3014656:
				playerProfile&=0x7FFFFFFF;
				openMenu(20,256);
			return;

			default:
			break;
		}
	}

	private void cycleNameCharacter(int cursorDelta,int charDelta){
		char ch = playerName[nameCursor];
		int index = -1;
		for(int i = 0;i<alphabet.length;i++){
			if(alphabet[i]==ch){
				index=i;
				break;
			}
		}

		int nameLength;
		// The name ends at the first space, or at the buffer's end.
		for(nameLength = 0;nameLength<playerName.length&&playerName[nameLength]!=' ';nameLength++){}

		if((nameCursor+=cursorDelta)<0){
			nameCursor=0;
		}
		// The cursor may move only within the typed name plus one position past it, and never past
		// the last buffer slot. Otherwise the move is undone.
		if(nameCursor>0&&(nameLength==0||nameCursor>nameLength||nameCursor==playerName.length)){
			nameCursor-=cursorDelta;
		}

		int next = index+charDelta;
		if(next<0){
			next=alphabet.length-1;
		}
		if(next>=alphabet.length){
			next=0;
		}

		// Alphabet entry 0 is skipped except at the name's last character, so a blank cannot be
		// placed in the middle of a name.
		if(next==0&&nameLength>0&&nameCursor!=nameLength-1){
			next+=charDelta;
		}
		if(next<0){
			next=alphabet.length-1;
		}
		if(next>=alphabet.length){
			next=0;
		}

		if(cursorDelta==0){
			playerName[nameCursor]=alphabet[next];
		}
		if(playerName[0]==' '){
			setSoftKeys(rightSoftLabel,null);
			return;
		}
		setSoftKeys(rightSoftLabel,getString(14));
	}

	private int findEntryByFlag(boolean flag) {
		// Entries are variable-length. The low byte of each entry's first int is its length in
		// ints, and entries start at index 3. A length of 0 would loop forever.
		for(int j = 3;j<menuData.length;j+=(menuData[j]&0x000000FF)){
			if((menuData[j]&0xFF000000)==0x04000000 && menuData[j+1]==(flag?1:0)){
				return j;
			}
		}
		return -1;
	}

	private byte[] substitutePlaceholders(int id){
		int group = 0;
		int matched = 0;
		if(id==-1000){
			return encodeString(operatorMenu);
		}
		byte[] data = textRecords[id];
		// While a slot is active, level 12 is used for the card table lookups.
		byte level = activeSlot!=-1?(byte)12:currentLevel;
		// Each pass replaces one placeholder group. group advances past each match, so every group
		// of the 18 is tried at most once, and the loop ends when none matches.
		while(matched!=-1){
			matched=-1;
			String newStr = null;
			if(placeholderGroups!=null){
				search:
				for(;group<18;group++){
					for(int k = 0;k<placeholderGroups[group].length;k++){
						if(placeholderGroups[group][k]==id){
							matched=group++;
							break search;
						}
					}
				}
			}
			if(matched!=-1){
				String oldStr = "%"+matched+"%";
				switch(matched){
					case 0:
						newStr=playerName();
						break;
					case 1:
						newStr=""+(currentLevel+1);
						break;
					case 2:{
						int marked = 0;
						if(cardSlots!=null){
							for(int k = 0;k<cardSlots.length;k++){
								if((cardSlots[k]&0x80)==0x80){
									marked++;
								}
							}
						}
						newStr=""+marked;
						}break;
					case 3:
						newStr=getString(dialogIndex);
						break;
					case 5:
						newStr=""+1;
						break;
					case 6:
						newStr=getString(85+levelCards[level][1]);
						break;
					case 7:
						newStr=getString(91+levelCards[level][0]);
						break;
					case 8:
						newStr=""+courses[currentLevel][2+currentHole];
						break;
					case 15:
						newStr=null;
						break;
					case 16:
						newStr=getString(247+currentLevel);
						break;
					case 17:{
						String main = getString(270+currentLevel);
						boolean paired = courses[currentLevel][0]==2||courses[currentLevel][0]==4;
						newStr=getString(190)+getString(191+(paired?0:1))+"\n\n"+main;
						}break;
					default:
						break;
				}
				if(oldStr!=null&&newStr!=null){
					// text block layout: flags byte (bits 0-1 char width, bit 2 marks present),
					// char count, optional mark count, chars, then mark positions
					byte[] source = data;
					byte[] inserted = encodeString(newStr);

					short srcLength = readShort(source,1);
					short srcMarks = (source[0]&0x04)!=0?readShort(source,3):(short)0;
					int srcStart = (srcMarks!=0?5:3);
					int srcWidth = source[0]&0x03;
					char[] srcChars = new char[srcLength];
					if(srcWidth==1){
						for(int n = 0;n<srcLength;n++){
							srcChars[n]=(char)(source[srcStart+n]&0xFF);
						}
					}else{
						for(int n = 0;n<srcLength;n++){
							srcChars[n]=(char)readShort(source,srcStart+(n<<1));
						}
					}
					int[] srcMarkPos = null;
					if(srcMarks!=0){
						srcMarkPos=new int[srcMarks];
						if(srcLength<256){
							for(int n = 0;n<srcMarks;n++){
								srcMarkPos[n]=source[srcStart+srcWidth*srcLength+n]&0xFF;
							}
						}else{
							for(int n = 0;n<srcMarks;n++){
								srcMarkPos[n]=readShort(source,srcStart+srcWidth*srcLength+(n<<1));
							}
						}
					}

					short insLength = readShort(inserted,1);
					short insMarks = (inserted[0]&0x04)!=0?readShort(inserted,3):(short)0;
					int insStart = (insMarks!=0?5:3);
					int insWidth = inserted[0]&0x03;
					char[] insChars = new char[insLength];
					if(insWidth==1){
						for(int n = 0;n<insLength;n++){
							insChars[n]=(char)(inserted[insStart+n]&0xFF);
						}
					}else{
						for(int n = 0;n<insLength;n++){
							insChars[n]=(char)readShort(inserted,insStart+(n<<1));
						}
					}
					int[] insMarkPos = null;
					if(insMarks!=0){
						insMarkPos=new int[insMarks];
						if(insLength<256){
							for(int n = 0;n<insMarks;n++){
								insMarkPos[n]=inserted[insStart+insWidth*insLength+n]&0xFF;
							}
						}else{
							for(int n = 0;n<insMarks;n++){
								insMarkPos[n]=readShort(inserted,insStart+insWidth*insLength+(n<<1));
							}
						}
					}

					char[] keyChars = oldStr.toCharArray();
					int keyLength = keyChars.length;
					// the last occurrence of the placeholder is replaced
					int found = -1;
					// The scan keeps overwriting found, so it ends on the last match.
					for(int n = 0;n<srcLength-keyLength+1;n++){
						int m;
						for(m = 0;m<keyLength&&srcChars[n+m]==keyChars[m];m++){}
						if(m==keyLength){
							found=n;
						}
					}

					byte[] replacement;
					if(found!=-1){
						int newLength = srcLength-keyLength+insLength;
						int markCount = srcMarks+insMarks;
						// The output always uses 2-byte chars. Mark positions take one byte when
						// the new length is under 256, and two bytes otherwise.
						byte[] out = new byte[3+(markCount==0?0:2)+(newLength<<1)+(markCount<<(newLength<256?0:1))];
						out[0]=(byte)(2|(markCount==0?0:4));
						out[1]=(byte)(newLength>>8);
						out[2]=(byte)newLength;
						int pos = 3;
						if(markCount!=0){
							pos++;
							out[3]=(byte)(markCount>>8);
							pos++;
							out[4]=(byte)markCount;
						}
						for(int n = 0;n<found;n++){
							char c = srcChars[n];
							out[pos++]=(byte)(c>>8);
							out[pos++]=(byte)c;
						}
						for(int n = 0;n<insLength;n++){
							char c = insChars[n];
							out[pos++]=(byte)(c>>8);
							out[pos++]=(byte)c;
						}
						for(int n = found+keyLength;n<srcLength;n++){
							char c = srcChars[n];
							out[pos++]=(byte)(c>>8);
							out[pos++]=(byte)c;
						}
						if(markCount!=0){
							boolean placed = false;
							for(int n = 0;n<=srcMarks;n++){
								// The inserted marks go before the first source mark at or after
								// the match, shifted by found. Source marks after that point shift
								// by insLength-keyLength. Example: key "%1%" (3 chars) replaced by
								// "12" (2 chars) moves later marks back by 1.
								if(!placed&&(n==srcMarks||found<=srcMarkPos[n])){
									for(int m = 0;m<insMarks;m++){
										int val = insMarkPos[m]+found;
										if(newLength<256){
											out[pos++]=(byte)val;
										}else{
											out[pos++]=(byte)(val>>8);
											out[pos++]=(byte)val;
										}
									}
									placed=true;
								}
								if(n!=srcMarks){
									int val = srcMarkPos[n];
									if(placed){
										val+=insLength-keyLength;
									}
									if(newLength<256){
										out[pos++]=(byte)val;
									}else{
										out[pos++]=(byte)(val>>8);
										out[pos++]=(byte)val;
									}
								}
							}
						}
						replacement=out;
					}else{
						replacement=source;
					}
					data=replacement;
				}
			}
		}
		return data;
	}

	private int countEntries() {
		int count = 0;
		for(int offset = 3;offset<menuData.length;offset+=(menuData[offset]&0x000000FF)){
			count++;
		}
		return count;
	}

	private boolean containsEntryValue(int unusedKey, int value) {
		for(int offset = 3;offset<menuTables[6].length;offset+=(menuTables[6][offset]&0x000000FF)){
			if(menuTables[6][offset+3]==value){
				return true;
			}
		}
		return false;
	}

	private void openMenu(int menu, int focusMask) {
		enterMenu(menu,focusMask);
		scrollOffset=0;
	}

	private void returnToPreviousMenu() {
		// menuData[1] packs the previous menu in the high 16 bits and its item index in the low
		// 16. After the switch, the new table's slot 1 gets the previous menu's old slot-1 value.
		int previousMenu = menuData[1]>>16;
		int previousItem = menuData[1]&0x0000FFFF;
		int previousReturn = menuTables[previousMenu][1];
		openMenu(previousMenu,0);
		menuItem=previousItem;
		menuData[1]=previousReturn;
	}

      private void enterMenu(int menu, int focusMask) {
            if (menu == -1) {
                  GameScreen.unloadPack(4);
            }
            if (menu == 10) {
                  if (this.golferSpriteId != -1) {
                        this.releaseImage(this.golferSpriteId);
                        this.golferSpriteId = -1;
                  }
                  if (this.readyFlag == 1) {
                        if (this.activeSlot == -1) {
                              this.addCard(21, false, -1);
                              this.addCard(20, false, -1);
                        }
                        else {
                              this.addCard(22, false, -1);
                              this.addCard(20, false, -1);
                        }
                  }
                  else if (this.activeSlot == -1) {
                        this.addCard(19, false, -1);
                  }
                  else {
                        this.addCard(22, false, -1);
                  }
                  this.listIndex = 0;
                  if (this.cardSlots == null) {
                        this.pagedText = null;
                  }
                  else {
                        this.pagedText = new String[this.cardSlots.length][];
                        for (int index = 0; index < this.cardSlots.length; ++index) {
                              // The low 7 bits select the card; bit 0x80 marks a new entry and
                              // adds a "* " before its name.
                              final int card = this.cardSlots[index] & 0x7F;
                              // Out-of-range cards use 4; a stored value of -1 gives 192, which is
                              // then replaced by the current level's entry.
                              this.dialogIndex = 193 + ((card < this.cardCategory.length) ? this.cardCategory[card] : 4);
                              if (this.dialogIndex == 192) {
                                    this.dialogIndex = 193 + levelFlags[this.currentLevel << 2];
                              }
                              final String cardLabel = this.getString(74);
                              final String cardName = this.getString(199 + (card << 1));
                              final byte[] cardText = this.substitutePlaceholders(199 + (card << 1) + 1);
                              final String[] lines = this.wrapText(cardText, GameScreen.fontId, 111);
                              this.pagedText[index] = new String[lines.length + 2];
                              this.pagedText[index][0] = (((this.cardSlots[index] & 0x80) != 0) ? ("* " + cardName) : cardName);
                              this.pagedText[index][1] = cardLabel;
                              for (int r = 2; r < this.pagedText[index].length; ++r) {
                                    this.pagedText[index][r] = lines[r - 2];
                              }
                        }
                  }
            }
            if (menu == 13) {
                  if (this.menuId == 14) {
                        this.cardAction = 1310720;
                  }
                  else {
                        this.cardAction = this.cardMenuActions[this.cardSlots[this.listIndex] & 0x7F];
                  }
            }
            if (menu == 14) {
                  this.buildCourseMenu();
            }
            if (menu == 6) {
                  this.pageIndex = 0;
                  if ((this.operatorMode == 1 || this.operatorMode == 2) && !this.containsEntryValue(6, 65554)) {
                        final int l = 65554;
                        final int l2 = 256;
                        final int n = -1000;
                        this.appendTableEntries(6, 6, new int[] { 0x3000000 | 0x100, -1000, -1, l });
                  }
                  this.logoImage = null;
            }
            this.setCurrentTable(menu, focusMask, false);
            int level;
            if (this.activeSlot != -1) {
                  level = 12;
            }
            else {
                  level = this.currentLevel;
            }
            this.ratingAnim = 0;
            if (menu == 12 && level > 0) {
                  final byte ratingChange;
                  // Each level uses four bytes of levelFlags; the second is read here, and bit
                  // (level - 1) of introsShown records it as already shown so it appears only once.
                  if ((ratingChange = levelFlags[(level - 1 << 2) + 1]) != 0 && (this.introsShown >> level - 1 & 0x1) == 0x0) {
                        introsShown |= 1 << level - 1;
                        // The byte goes in the high half and 2 in the low bits, e.g. ratingChange = 3
                        // gives 0x30002.
                        this.ratingAnim = ratingChange << 16 | 0x2;
                        byte lowerRow;
                        if (ratingChange >= 1 && ratingChange <= 4) {
                              lowerRow = 1;
                        }
                        else {
                              lowerRow = 0;
                        }
                        this.ratingAltText = this.wrapText(this.getString(((lowerRow != 0) ? 91 : 85) + this.levelCards[level - 1][(lowerRow != 0) ? 0 : 1]), GameScreen.fontId, 112);
                  }
            }
            int loaderFlag = 0;
            if (menu == 21) {
                  loaderFlag = 268435456;
            }
            if (menu == 24) {
                  if (this.practiceMode >= 0) {
                        // The slot after each found item holds its label id, which is overwritten
                        // here.
                        this.menuData[this.findCurrentItem(4) + 1] = 33;
                        this.menuData[this.findCurrentItem(this.countEntries() - 2) + 1] = 5;
                  }
                  else if (this.nightMode) {
                        this.menuData[this.findCurrentItem(4) + 1] = 32;
                        this.menuData[this.findCurrentItem(this.countEntries() - 2) + 1] = 5;
                  }
                  else {
                        this.menuData[this.findCurrentItem(4) + 1] = 32;
                        this.menuData[this.findCurrentItem(this.countEntries() - 2) + 1] = 23;
                  }
            }
            else if (menu == 25 && this.currentHole == 0) {
                  this.menuData[this.findCurrentItem(1) + 1] = 135;
            }
            this.prepareItems();
            this.stateMillis = 0;
            this.stateFrames = 0;
            this.marqueeMillis = 0;
            if (menu == 11) {
                  this.buildStatsMenu();
            }
            this.setMode(0x5 | loaderFlag);
            this.screenFlags &= 0xFFFFFFEF;
            if (menu != 1 && menu != 8 && menu != 0 && menu != 24 && menu != 26 && menu != 25 && menu != 7) {
                  switch (this.menuData[2]) {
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
            int rightLabelId = -1;
            int leftLabelId = -1;
            int pos = 3;
            // Entries are variable length: the low byte of the first word is the entry's length in
            // words, and a zero high byte marks a soft-key entry.
            while (pos < this.menuData.length) {
                  if ((this.menuData[pos] & 0xFF000000) == 0x0) {
                        if (this.menuData[pos + 2] == 0) {
                              // A third word of 0 gives the right soft-key label, anything else
                              // the left one.
                              rightLabelId = this.menuData[pos + 1];
                        }
                        else {
                              leftLabelId = this.menuData[pos + 1];
                        }
                  }
                  // A low byte of 0 would never advance and loop forever, so every entry must give
                  // a length.
                  pos += (this.menuData[pos] & 0xFF);
            }
            this.setSoftKeys((rightLabelId != -1) ? this.getString(rightLabelId) : null, (leftLabelId != -1) ? this.getString(leftLabelId) : null);
            if (menu == 0 && this.menuData[1] >> 16 == -1) {
                  this.setSoftKeyIds(-1, 9);
            }
            if (this.menuId == 20 && GameScreen.playerName[0] == ' ') {
                  this.setSoftKeys(GameScreen.rightSoftLabel, null);
            }
            if (menu == 13) {
                  this.menuTables[menu][3 + this.findItemByFlag(true)] = this.cardAction;
                  this.setSoftKeyIds(10, (this.cardAction != -1) ? 9 : -1);
            }
            if (menu != 9 && menu != 12) {
                  // Only menus 9 and 12 go on to set the bonus entry and soft-key ids.
                  return;
            }
            this.menuData[3 + this.findItemByFlag(false)] = (this.hasBonus ? 196608 : 65542);
            this.setSoftKeyIds(this.hasBonus ? 10 : 5, -1);
      }

      // Gives each text entry of the current table its own slot of wrapped lines.
      private void prepareItems() {
            // Slots count up from 0 and are stored in the entry's third word; at most 16 fit, the
            // size of menuTexts.
            int slot = 0;
            int pos = 3;
            while (pos < this.menuData.length) {
                  switch (this.menuData[pos] & 0xFF000000) {
                        case 100663296: {
                              if ((this.menuData[pos] & 0x2000) != 0x0) {
                                    this.buildItemMenu(146 + this.pageIndex, 137 + this.pageIndex);
                                    break;
                              }
                              if ((this.menuData[pos] & 0x8000) != 0x0) {
                                    this.buildItemMenu(157 + this.pageIndex, 155 + this.pageIndex);
                                    break;
                              }
                              this.buildItemMenu(this.menuData[pos + 1], -1);
                              break;
                        }
                        case 16777216:
                        case 33554432:
                        case 50331648:
                        case 83886080: {
                              int wrapWidth = 116;
                              // Entries with any of the flag bits 0x808000 set are wrapped 4
                              // pixels narrower.
                              if ((this.menuData[pos] & 0x808000) != 0x0) {
                                    wrapWidth = 112;
                              }
                              this.menuData[pos + 2] = slot;
                              // -1001 and -1002 use the prebuilt button and default label lists
                              // instead of wrapped text.
                              if (this.menuData[pos + 1] == -1001) {
                                    menuTexts[slot++] = operatorPrompt;
                                    break;
                              }
                              if (this.menuData[pos + 1] == -1002) {
                                    menuTexts[slot++] = operatorMessage;
                                    break;
                              }
                              final byte[] text = this.substitutePlaceholders(this.menuData[pos + 1]);
                              menuTexts[slot++] = this.wrapText(text, GameScreen.fontId, wrapWidth);
                              break;
                        }
                  }
                  pos += (this.menuData[pos] & 0xFF);
            }
      }

      private static void loadLevelParams() {
            int row;
            // With an active slot, row 11 of levelCards is used in place of the current level.
            if (activeSlot != -1) {
                  row = 11;
            }
            else {
                  row = currentLevel;
            }
            // Columns from 2 onward are copied; levelParams holds 8, so a row longer than 10 would
            // overflow it.
            for (int i = 2; i < levelCards[row].length; ++i) {
                  levelParams[i - 2] = (byte)levelCards[row][i];
            }
      }

      /**
       * The first four mix values go to playerAttrs and the next two pairs to attrPairA and attrPairB.
       */
      private static void copyParams() {
            playerAttrs[0] = levelParams[0];
            playerAttrs[1] = levelParams[1];
            playerAttrs[2] = levelParams[2];
            playerAttrs[3] = levelParams[3];
            attrPairA[0] = levelParams[4];
            attrPairA[1] = levelParams[5];
            attrPairB[0] = levelParams[6];
            attrPairB[1] = levelParams[7];
      }

      /**
       * Adds card once, at the front of cardSlots, with bit 0x80 set to mark it new; a card of -1
       * or a value already present (compared on the low 7 bits) changes nothing. The other two
       * arguments are not used.
       */
      private static void addCard(final int card, final boolean unusedFlag, final int unusedArg) {
            if (card == -1) {
                  return;
            }
            boolean present = false;
            if (cardSlots != null) {
                  for (int i = 0; i < cardSlots.length; ++i) {
                        if ((cardSlots[i] & 0x7F) == card) {
                              present = true;
                        }
                  }
            }
            if (present) {
                  return;
            }
            final int count = (cardSlots != null) ? cardSlots.length : 0;
            final byte[] cards = new byte[count + 1];
            if (count != 0) {
                  // Existing slots shift one place right to free index 0 for the new entry.
                  System.arraycopy(cardSlots, 0, cards, 1, count);
            }
            cardSlots = cards;
            cardSlots[0] = (byte)(card | 0x80);
      }

      private void buildItemMenu(final int textId, final int subtitleId) {
            String[] lines;
            if (textId == -1001) {
                  lines = operatorPrompt;
            }
            else if (textId == -1002) {
                  lines = operatorMessage;
            }
            else {
                  final String label;
                  if (this.menuId == 3) {
                        label = this.expandText(textId);
                  }
                  else {
                        label = this.getString(textId);
                  }
                  lines = this.wrapText(label, GameScreen.fontId, 111);
            }
            this.pagedText = new String[1][];
            this.pagedText[0] = new String[lines.length + 2];
            // Rows 0 and 1 are the title and subtitle; wrapped text starts at row 2.
            this.pagedText[0][0] = "";
            this.pagedText[0][1] = ((subtitleId != -1) ? this.getString(subtitleId) : "");
            for (int i = 2; i < this.pagedText[0].length; ++i) {
                  this.pagedText[0][i] = lines[i - 2];
            }
      }

      private void buildStatsMenu() {
            this.listIndex = 0;
            this.pagedText = new String[33][];
            for (int i = 0; i < 33; ++i) {
                  final String label = new StringBuffer().append(this.getString(96 + i)).toString();
                  String value = new StringBuffer().append("").append(stats[i]).toString();
                  // Rows 12 and 13 are formatted with different arguments, and rows 0 to 2, 12 and
                  // 13 show "--" when zero.
                  if (i == 12) {
                        if (stats[i] == 0) {
                              value = "--";
                        }
                        else {
                              value = new StringBuffer().append("").append(this.formatDistance(stats[i], 1)).toString();
                        }
                  }
                  else if (i == 13) {
                        if (stats[i] == 0) {
                              value = "--";
                        }
                        else {
                              value = new StringBuffer().append("").append(this.formatDistance(stats[i], 8)).toString();
                        }
                  }
                  else if (i < 3 && stats[i] == 0) {
                        value = "--";
                  }
                  this.pagedText[i] = new String[1];
                  this.pagedText[i][0] = new StringBuffer().append(label).append(" : ").append(value).toString();
            }
      }

      private void buildCourseMenu() {
            this.listIndex = 0;
            this.pagedText = new String[12][];
            final byte levelBefore = currentLevel;
            // currentLevel is borrowed as the loop counter so the lookups below read each level's
            // entry, and is restored afterwards.
            GameScreen.currentLevel = 0;
            while (GameScreen.currentLevel < 12) {
                  this.dialogIndex = 193 + ((19 < this.cardCategory.length) ? this.cardCategory[19] : 4);
                  if (this.dialogIndex == 192) {
                        this.dialogIndex = 193 + levelFlags[GameScreen.currentLevel << 2];
                  }
                  final String cardLabel = this.getString(74);
                  final String cardName = this.getString(237);
                  final byte[] cardText = this.substitutePlaceholders(238);
                  final String[] lines = this.wrapText(cardText, GameScreen.fontId, 111);
                  this.pagedText[GameScreen.currentLevel] = new String[lines.length + 2];
                  this.pagedText[GameScreen.currentLevel][0] = cardName;
                  this.pagedText[GameScreen.currentLevel][1] = cardLabel;
                  for (int i = 2; i < this.pagedText[GameScreen.currentLevel].length; ++i) {
                        this.pagedText[GameScreen.currentLevel][i] = lines[i - 2];
                  }
                  ++GameScreen.currentLevel;
            }
            GameScreen.currentLevel = levelBefore;
      }

      private static String playerName() {
            int i;
            // The name ends at the first space; a buffer of only spaces gives an empty string.
            for (i = 0; i < playerName.length && playerName[i] != ' '; ++i) {}
            if (i == 0) {
                  return "";
            }
            return new String(playerName, 0, i);
      }

      private void saveState() {
            try {
                  final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                  // The field order written here must match loadState byte for byte, since the
                  // record has no field tags.
                  byteArrayOutputStream.write(language);
                  writeInt(byteArrayOutputStream, options);
                  for (int i = 0; i < 33; ++i) {
                        writeInt(byteArrayOutputStream, stats[i]);
                  }
                  writeInt(byteArrayOutputStream, playerProfile);
                  writeChars(byteArrayOutputStream, playerName);
                  byteArrayOutputStream.write(currentLevel);
                  writeInt(byteArrayOutputStream, introsShown);
                  for (int i = 0; i < 13; ++i) {
                        if (levelProgress == null) {
                              writeInt(byteArrayOutputStream, 0);
                        }
                        else {
                              writeInt(byteArrayOutputStream, levelProgress[i]);
                        }
                  }
                  byteArrayOutputStream.write(lastSlot);
                  // The slot count is written as one byte, so more than 255 slots would wrap and
                  // make loadState misread every field after it.
                  byteArrayOutputStream.write((cardSlots == null) ? 0 : cardSlots.length);
                  if (cardSlots != null) {
                        for (int i = 0; i < cardSlots.length; ++i) {
                              byteArrayOutputStream.write(cardSlots[i]);
                        }
                  }
                  byteArrayOutputStream.write(activeSlot);
                  byteArrayOutputStream.write(readyFlag);
                  byteArrayOutputStream.write(difficulty);
                  byteArrayOutputStream.write(currentHole);
                  for (int i = 0; i < 18; ++i) {
                        byteArrayOutputStream.write(strokes[i] >> 8 & 0xFF);
                        byteArrayOutputStream.write(strokes[i] & 0xFF);
                  }
                  byteArrayOutputStream.close();
                  this.recordData[1] = byteArrayOutputStream.toByteArray();
                  this.saveRecord(1);
            }
            catch (Exception ex) {}
      }

      // Restores progress from the stored record; starts fresh when it is missing or unreadable.
      private void loadState() {
            final byte[] record = this.loadRecord(1);
            boolean loaded = false;
            if (record != null) {
                  try {
                        int pos = 1;
                        language = record[0];
                        options = readInt2(record, pos);
                        pos += 4;
                        for (int i = 0; i < 33; ++i) {
                              stats[i] = readInt2(record, pos);
                              pos += 4;
                        }
                        playerProfile = readInt2(record, pos);
                        pos += 4;
                        int charPos = pos;
                        final int nameLength = readInt2(record, charPos);
                        charPos += 4;
                        final char[] chars = new char[nameLength];
                        for (int j = 0; j < nameLength; ++j) {
                              chars[j] = (char)(((record[charPos++] & 0xFF) << 8) | (record[charPos++] & 0xFF));
                        }
                        playerName = chars;
                        // charPos has walked past the length and the chars; this moves pos by the
                        // same amount (4 bytes plus 2 per char, so 16 for a 6-char name).
                        pos += ((playerName.length << 1) + 4);
                        currentLevel = record[pos++];
                        introsShown = readInt2(record, pos);
                        pos += 4;
                        if (levelProgress == null) {
                              levelProgress = new int[13];
                        }
                        for (int k = 0; k < 13; ++k) {
                              levelProgress[k] = readInt2(record, pos);
                              pos += 4;
                        }
                        lastSlot = record[pos++];
                        final byte slotCount;
                        // A count of zero, or a negative byte, leaves cardSlots unchanged from
                        // what it was before loading.
                        if ((slotCount = record[pos++]) > 0) {
                              cardSlots = new byte[slotCount];
                              for (int l = 0; l < slotCount; ++l) {
                                    cardSlots[l] = record[pos++];
                              }
                        }
                        activeSlot = record[pos++];
                        readyFlag = record[pos++];
                        difficulty = record[pos++];
                        currentHole = record[pos++];
                        for (int n3 = 0; n3 < 18; ++n3) {
                              strokes[n3] = (short)(((record[pos++] & 0xFF) << 8) | (record[pos++] & 0xFF));
                        }
                        // Only set once every field has been read, so a short record that throws
                        // part way falls back to a fresh start below.
                        loaded = true;
                        // Bit 0x4 of options is always cleared after a successful load, so it
                        // never survives a save and reload.
                        options &= 0xFFFFFFFB;
                  }
                  catch (Exception ex) {}
            }
            if (!loaded) {
                  // Any fields assigned before a failure are overwritten here or in resetState.
                  language = -1;
                  options = 0;
                  resetState();
                  stats[32] = 0;
                  options |= 0x10;
                  options |= 0x2;
            }
      }

      private static void resetState() {
            final int oldOptions = options;
            // Equals 0xF regardless of bit 0x10000000 in gameState; only in that state are bits
            // 0x17 of the old options carried over.
            if ((gameState & 0xEFFFFFFF) == 0xF) {
                  options |= (oldOptions & 0x17);
            }
            playerProfile = 0;
            playerName = new char[6];
            for (int i = 0; i < 6; ++i) {
                  playerName[i] = ' ';
            }
            levelProgress = new int[13];
            cardSlots = null;
            for (int j = 0; j < 32; ++j) {
                  stats[j] = 0;
            }
            // Index 32 is counted up on every reset instead of cleared, unlike indices 0 to 31.
            ++stats[32];
            readyFlag = 0;
            difficulty = 0;
            currentLevel = 0;
            introsShown = 0;
            activeSlot = -1;
            for (int k = 0; k < strokes.length; ++k) {
                  strokes[k] = 0;
            }
            currentHole = 0;
            nameCursor = 0;
            cheatUnlocked = 0;
            listIndex = 0;
            lastSlot = 0;
      }

      private static void writeInt(final OutputStream outputStream, final int value) throws IOException {
            // Big-endian: the unsigned shift on the top byte gives 0 to 255 even for negative value.
            outputStream.write(value >>> 24);
            outputStream.write(value >> 16 & 0xFF);
            outputStream.write(value >> 8 & 0xFF);
            outputStream.write(value & 0xFF);
      }

      /**
       * Reads four bytes big-endian starting at offset, matching writeInt; the caller must advance
       * its own offset by 4.
       */
      private static int readInt2(final byte[] data, int offset) {
            return (data[offset++] & 0xFF) << 24 | (data[offset++] & 0xFF) << 16 | (data[offset++] & 0xFF) << 8 | (data[offset++] & 0xFF);
      }

      private static void writeChars(final OutputStream outputStream, final char[] chars) throws IOException {
            // The length goes first as a four-byte int, then each char as two big-endian bytes.
            writeInt(outputStream, chars.length);
            for (int i = 0; i < chars.length; ++i) {
                  outputStream.write(chars[i] >> 8 & 0xFF);
                  outputStream.write(chars[i] & 0xFF);
            }
      }

      public final void keyPressed(final int keyCode) {
            this.handleKey(mapKeyCode(keyCode), true);
            // While menu flag 0x10 is set, each key press also sets bit 30 of pressedGather.
            if ((screenFlags & 0x10) != 0x0) {
                  pressedGather |= 1073741824;
            }
      }

      // Only the single player slot exists, so the argument is not used.
      private void stopPlayer(final int channel) {
            if (this.players[0] != null) {
                  try {
                        this.playerLoops[0] = 0;
                        this.players[0].stop();
                  }
                  catch (Exception ex) {}
            }
      }

    // Hooks of the hole start, the view, the end of a round, the tutorial and hiding; each does
    // only what its callers need, and the empty ones need nothing.
    private void resetPlayers() { chooseClub(); }
    private void centerCamera() {}
    private void releaseView() {}
    private void clearRound() { resetChannels(); }
    private void refreshView(int soundKey, int volume, int times) { playSound(soundKey, volume, times); }
    private void endTutorial() { resetTutorial(); }
    private static void completeTutorialStep() { markerX = 64; markerY = 96; }
    private void suspendGame(int duration) { vibrate(duration); }
}
