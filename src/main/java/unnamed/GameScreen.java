package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    private final static boolean ENABLED = true;
    private final static boolean DISABLED = false;
    
    private final static int FRAME_RATE = 60;

    private static long randomSeed;
    private String recordPrefix = "BRRS";
    private byte[][] recordData = new byte[2][];
    private static byte[] resourceIndex;
    private static byte[] soundData;
    private static byte[][] packCache;
    private static byte[] levelData;
    private int[][] frameTable;
    private static int[] angleTable;
    private static Class resourceClass;
    private static int[] crcTable;
    private int[] imageKeys = new int[256];
    private int[] lookupTable = new int[256];
    private Image[][] frameImages = new Image[128][];
    private byte[][] dataChunks = new byte[128][];
    private boolean[] frameLoaded = new boolean[128];
    private static short[] charWidths;
    private static Font[] fonts = new Font[2];
    private static int[] fontAscent = new int[2];
    private static int[] scratch = new int[2];
    private static short[][] charMaps = new short[2][];
    private static int currentFont = -1;
    private static byte[][] textBlocks;
    private static long keepAliveTime;
    private int frameRate = FRAME_RATE;
    // header signature and mask pairs, in the order of mimeTypes
    private int[] palette = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1, 1667327590, -1};
    private String[] mimeTypes = {"audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav", "audio/x-caf"};
    private byte[][] dataChunks2 = new byte[1][];
    private int[] volumes = new int[1];
    private Player[] players = new Player[1];
    private int[] playerStates = new int[1];
    private int[] playerVolumes = new int[1];
    public ResourceLoader host;
    private static int gameState;
    private static int previousState;
    private static int nextState;
    private static int stateTimer;
    private static int speedFactor = 1;
    private static String titleText;
    private static String statusText;
    private static Thread gameThread;
    private static long startTime;
    private static long lastTickTime;
    private static int frameCount;
    private static int elapsedTime;
    private static int sleepTime;
    private static int keyState;
    private static int[] columnHeights;
    private int[] currentTable;
    private int currentIndex;
    private int currentLength;
    private static byte[] inputBuffer;
    private static int textLength;
    private static int textOffset;
    private static int textLine;
    private static int textColumn;
    private static int textWidth;
    private static int textHeight;
    private static char[] charBuffer;
    private static int lastKey = -1;
    private static int lastPointerY = -1;
    private static byte activeSlot = -1;
    private static int fontId;
    private static int pointerX;
    private static int pointerY;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldKeys;
    private static int repeatTimer;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int[] spriteX = new int[76];
    private static int[] musicOffsets;
    private static int[] soundLengths;
    private static byte[] cardValues;
    private static byte[] cardFlags;
    private static byte[] playerSlots = new byte[2];
    private static byte[] slotStates = new byte[2];
    private static byte cursorIndex;
    private static int mapWidth;
    private static int mapHeight;
    private static int minTileX;
    private static int maxTileY;
    private static int maxTileX;
    private static int minTileY;
    private static int tileSize;
    private static short[][] tileLayers;
    private static short[] tileMap;
    private static short[] viewBounds = new short[4];
    private static byte[] cellTypes;
    private static byte[] cellFlags;
    private static int[] enemyTypes;
    private static int particleCount;
    private static int lineHeight;
    private static int[] projected;
    private static byte[] objectTypes;
    private static int[] colorBuffer;
    private static int[] damageTable;
    private static int[] expTable;
    private static int[] objectX;
    private static int[] objectY;
    private static Image backBuffer;
    private static Image overlayImage;
    private static int overlayId = -1;
    private static Graphics canvasGraphics;
    private static int cameraAngle;
    private static int cameraHeight;
    private static int cameraX;
    private static int cameraY;
    private static int viewMode;
    private static int camSin;
    private static int camCos;
    private static int flashTimer;
    private static int camAngle;
    private static int horizonY;
    private static int horizonOffset;
    private static int[] glyphSpans = new int[128];
    private static int[] glyphOffsets = new int[128];
    private static byte[][] layerData;
    private static int[] gaugeValues;
    private static int[] hudTable;
    private static int cursorX;
    private static int cursorY;
    private static int[] entityIds;
    private static int[][] entityTables;
    private static int[] entityX;
    private static int[] entityY;
    private static int[] entityStates;
    private static int[] entityMasks = {7, 1, 3, 7, 7, 7, 0, 0, 1, 7, 3};
    private static int[] entityTimers;
    private static int activeEntity = -1;
    private static int pulseTimer;
    private static int targetX;
    private static int targetY;
    private static int anchorX;
    private static int anchorY;
    private static int carHeight;
    private static int delayTicks;
    private static int aimX;
    private static int aimY;
    private static int envelopePhase;
    private static int envelopeLevel;
    private static int dialAngle;
    private static int idleCounter;
    private static int velX;
    private static int velY;
    private static int amplitude;
    private static int terrainType;
    private static int gridSize;
    private static int boostX;
    private static int scaleFactor = 256;
    private static int scaleOffset = 0;
    private static int boostY;
    private static int cellWidth;
    private static int startX;
    private static int startY;
    private static int cursorRow;
    private static int gain;
    private static int curvature;
    private static int maxHealth;
    private static int maxEnergy;
    private static int weaponIndex;
    private static int blinkTimer;
    private static short baseValue;
    private static boolean gameInitialized;
    private static boolean gamePaused;
    private static short[] pathPoints = new short[384];
    private static int barThickness;
    private static int barWidth;
    private static int selectedItem = -1;
    private static int hoverItem = -1;
    private static int effectVolume;
    private static int musicVolume;
    private static int scrollX;
    private static int scrollY;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static String[] hintLines;
    private static int[] cellScores;
    private static byte[] stepFlags;
    private static int[] stepDelays = {12, 12, 12, 11, 10, 10, 11, 12, 13, 14, 14, 14};
    private static Image[] menuImages = new Image[4];
    private static byte[] imageOffsets;
    private static byte[][] levelTables;
    private static byte difficulty;
    private static byte currentLevel;
    private static byte actionId;
    private static byte lapCount;
    private static byte[] lapFlags = new byte[8];
    private static boolean soundEnabled;
    private static String[] menuLabels;
    private static int scrollOffset;
    private static int hintX;
    private static int hintY;
    private static int hintWidth;
    private static int hintHeight;
    private static byte menuSlot;
    private static int[] mainTable;
    private static int activeTrack = -1;
    private static int[][] trackPoints;
    private static int[][] trackWidths;
    private static int[][] trackAngles;
    private static int trackLength;
    private static byte focusIndex;
    private static boolean raceStarted = false;
    private static short bestTile;
    private static byte aiMove;
    private static byte boost;
    private static byte[] lanes = new byte[2];
    private static byte fogDensity;
    private static byte weatherType;
    private static int cloudOffset;
    private static int cloudSpeed;
    private static byte selectedSlot;
    private static short[] cardScores = new short[18];
    private static byte[] positions = new byte[4];
    private static byte skyBase = 0;
    private static byte skyTop = 0;
    private static byte dayPhase;
    private static byte raceMode;
    private static boolean raceFinished;
    private static byte finishRank;
    private static int[] records = new int[33];
    private static byte recordIndex;
    private static String[][] dialogLines = new String[16][];
    private static String[] dialogTitles;
    private static int[][] dialogLayouts;
    private static int dialogIndex;
    private static byte[] dialogBytes;
    private static byte[] dialogFlags;
    private static int[] dialogOffsets;
    private static int[] dialogWidths;
    private static int dialogPage;
    private static int dialogPageCount;
    private static String[] altLabels;
    private static byte directionDelta;
    private static int lastSelection = -1;
    private static boolean creditsLoaded;
    private static byte lastSlot;
    private static String[][] creditLines;
    private static int creditIndex;
    private static char[] creditChars;
    private static int creditRows;
    private static int[] creditOffsets;
    private static int lastTrack = -1;
    private static int loadSlot = -1;
    private static byte readyFlag;
    private static byte cheatFlags;
    private static byte bonusBase;
    private static byte achievementFlags;
    private static int animTick;
    private static byte checksum;
    private static Image logoImage;
    private static String[] defaultLabels;
    private static String[] buttonLabels;
    private static String exitMessage;
    private static String aboutText;

    static
    {
        int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    }

    public GameScreen()
    {
        super(DISABLED);
        setFullScreenMode(ENABLED);
    }

    
    public final void paint(Graphics parameter1)
    {
        try
        {
            paintScreen(parameter1);
        }
        catch (Throwable anyThrowable)
        {
        }
    }

    // 48-bit linear congruential generator
    private static int nextRandom(int parameter1)
    {
        // Keeps the seed to 48 bits (2^48 - 1) with the multiplier 25214903917 and increment 11,
        // then takes the top 31 bits by shifting right 17.
        randomSeed = ((randomSeed * 25214903917L) + 11) & 281474976710655L;   
        // The cast keeps bits 17 to 47 of the seed, so the value is never negative and the
        // remainder below stays in 0 to parameter1 - 1 for a positive bound.
        int i = (int) (randomSeed >>> 17);
        // A zero bound returns 0 instead of dividing by zero, but the seed has still advanced.
        if (parameter1 == 0)
        {
            return 0;
        }
        return i % parameter1;
    }

    private boolean saveRecord(int parameter1)
    {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        boolean closedOrNotWritten = false;
        String loopRecName = recordPrefix + parameter1;
        
        if (recordData[parameter1] != null)
        {
            try
            {
                int deleteRecord = -1;
                recordStore = RecordStore.openRecordStore(loopRecName, ENABLED);
                if (recordStore != null)
                {
                    // the old record is removed only after the new one was added
                    if ((recordStore.getNumRecords() > 0) && ((recordEnumeration = recordStore.enumerateRecords(null, null, DISABLED)) != null))
                    {
                        // Only the first enumerated record id is noted; a store holding more than
                        // one record keeps the rest.
                        deleteRecord = recordEnumeration.nextRecordId();
                        recordEnumeration.destroy();
                    }
                    
                    // The new record is added before the old id is deleted, so a failure part way
                    // through leaves the old save in the store instead of none.
                    recordStore.addRecord(recordData[parameter1], 0, recordData[parameter1].length);
                    
                    if (deleteRecord != -1)
                    {
                        recordStore.deleteRecord(deleteRecord);
                    }
                    
                    // True means the add succeeded; a null slot in recordData or any exception
                    // leaves the result false.
                    closedOrNotWritten = true;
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
        
        return closedOrNotWritten;
    }

    private byte[] loadRecord(int parameter1)
    {
        RecordEnumeration recordEnumeration;
        byte[] rawData = null;
        RecordStore recordStore = null;
        String recName = recordPrefix + parameter1;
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
                }
                recordStore.closeRecordStore();
            }
        }
        catch (Exception anyException)
        {
        }
        return rawData;
    }

    private static short readShort(byte[] parameter1, int parameter2)
    {
        // Big-endian read; the cast makes values of 0x8000 and above negative, e.g. bytes 0xFF
        // 0xFE give -2.
        return (short) (((parameter1[parameter2] & 255) << 8) | (parameter1[parameter2 + 1] & 255));
    }

    private static int readInt(byte[] parameter1, int parameter2)
    {
        // Each byte is masked with 255 before shifting so sign extension does not spill ones into
        // the higher bits.
        int readedValue = (parameter1[parameter2] & 255) << 24;
        readedValue |= (parameter1[parameter2 + 1] & 255) << 16;
        readedValue |= (parameter1[parameter2 + 2] & 255) << 8;
        readedValue |= parameter1[parameter2 + 3] & 255;
        return readedValue;
    }

    /**
     * Writes big-endian, the inverse of readInt, and returns the index just past the four bytes
     * written.
     */
    private static int writeInt(byte[] parameter1, int parameter2, int parameter3)
    {
        parameter1[parameter2++] = (byte) (parameter3 >> 24);
        parameter1[parameter2++] = (byte) (parameter3 >> 16);
        parameter1[parameter2++] = (byte) (parameter3 >> 8);
        parameter1[parameter2++] = (byte) parameter3;
        return parameter2;
    }

    private DataInputStream openResource(String parameter1)
    {
        DataInputStream dataInputStream;
        if (resourceClass == null)
        {
            // The class is looked up once and kept for all later resource opens.
            resourceClass = getClass();
        }
        // Resource names are taken from the jar root.
        dataInputStream = new DataInputStream(resourceClass.getResourceAsStream("/" + parameter1));
        return dataInputStream;
    }

    private byte[] readResource(String parameter1, int parameter2)
    {
        DataInputStream dataInputStream;
        byte[] readedBytes = null;
        dataInputStream = openResource(parameter1);
        try
        {
            // A length of -1 reads until end of stream; any other value reads exactly that many
            // bytes, and a short stream makes readFully throw so null is returned.
            if (parameter2 == -1)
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
                readedBytes = new byte[parameter2];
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
    private void loadPack(int parameter1)
    {
        DataInputStream dataInputStream;
        int i;
        // A pack already cached is not read again.
        if (packCache[parameter1] != null)
        {
            return;
        }
        // A pack number of -1 in soundData means there is nothing to load, but gc still runs.
        if ((i = soundData[parameter1 * 9]) != -1)
        {
            dataInputStream = openResource("pk" + i);
            try
            {
                // skip may skip fewer bytes than asked; the offset is taken as read from byte 1 of
                // the entry.
                dataInputStream.skip(readInt(soundData, (parameter1 * 9) + 1));
                i = 0;
                int j = readInt(soundData, (parameter1 * 9) + 5);
                // The length comes from bytes 5 to 8 of the 9-byte entry, e.g. entry 2 reads its
                // length from soundData[23..26].
                packCache[parameter1] = new byte[j];
                int k;
                // Reads in a loop because read may return fewer bytes than asked; it stops at end
                // of stream or when j bytes are filled.
                while ((k = dataInputStream.read(packCache[parameter1], i, j - i)) > 0)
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

    private static void unloadPack(int parameter1)
    {
        // Unloading a pack that is not cached does nothing.
        if (packCache[parameter1] != null)
        {
            packCache[parameter1] = null;
            System.gc();
        }
    }

    // resources live in a loaded pack or, with pack number -1, in their own file
    private byte[] loadRawData(int parameter1)
    {
        byte[] rawData = null;
        int j;
        // Entry layout in resourceIndex is the same 9 bytes as the pack table: pack number,
        // offset, length.
        int i = resourceIndex[parameter1 * 9];
        int k = readInt(resourceIndex, (parameter1 * 9) + 5);
        if (i != -1)
        {
            j = readInt(resourceIndex, (parameter1 * 9) + 1);
            // If the owning pack has not been loaded with loadPack, null is returned instead of
            // reading the pack file.
            if (packCache[i] != null)
            {
                rawData = new byte[k];
                System.arraycopy(packCache[i], j, rawData, 0, k);
            }
        }
        else
        {
            // Standalone resources are files named "ur" followed by the resource number, read with
            // the length stored in the index.
            rawData = readResource("ur" + parameter1, k);
        }
        return rawData;
    }

    private int[] loadIntArray(int parameter1)
    {
        byte[] rawData;
        int[] array = null;
        if ((rawData = getImageData(parameter1)) != null)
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

    private static String lookupString(int parameter1)
    {
        String s2;
        // Each string is two bytes of levelData, so index n reads bytes 2n and 2n+1 in the
        // platform default encoding.
        s2 = new String(levelData, parameter1 << 1, 2);
        return s2;
    }

    // CRC-32 over the parameter3 bytes that end before index parameter2
    private static int crc32(byte[] parameter1, int parameter2, int parameter3)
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
        int paramThirdVal = parameter2;
        // The range is parameter2 - parameter3 up to but not including parameter2, e.g. (buf, 10,
        // 4) covers bytes 6 to 9.
        for (parameter2 = parameter2 - parameter3; parameter2 < paramThirdVal; parameter2++)
        {
            crc = crcTable[(parameter1[parameter2] ^ crc) & 255] ^ (crc >>> 8);
        }
        return ~crc;
    }

    private Image getImage(int slot) {
        int id = -1;
        int subSlot = 0;
        // A sub slot of -1 makes cacheImage use the next resource as the palette.
        subSlot = cacheImage(slot, id, 1, false);
        Image imgData = frameImages[subSlot][0];
        // The cache slot is freed right after the image is taken, so the returned Image is no
        // longer held by the cache.
        releaseImage(subSlot);
        return imgData;
    }

    private int cacheImage(int slot, int subSlot, int flip, boolean multiFrame) {
		int emptySlot = -1;
		int i;

		// the palette defaults to the resource after the image
		if (subSlot == -1)
			subSlot = slot + 1;

		// A slot matching both the image and the palette resource is reused without decoding
		// again.
		for (i = 0; i < 128; i++)
			if (frameImages[i] != null && imageKeys[(i << 1)] == slot
					&& imageKeys[(i << 1) + 1] == subSlot)
				return i;

		for (i = 0; i < 128; i++)
			if (frameImages[i] == null) {
				emptySlot = i;
				imageKeys[(i << 1)] = slot;
				imageKeys[(i << 1) + 1] = subSlot;
				frameLoaded[i] = multiFrame;
				// Setting i to 128 ends the search at the first free slot.
				i = 128;
			}

		byte[] data;
		byte[] rleData;
		int pixelBitSize;
		byte bNRLE;

		// If every slot is taken, emptySlot stays -1 and later writes with that index would fail.
		if ((data = getImageData(slot)) == null)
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
			lookupTable[(emptySlot << 1)] = readShort(data, pixelBitSize);
			lookupTable[(emptySlot << 1) + 1] = readShort(data,
					pixelBitSize + 2);
			pixelBitSize += 4;
		}

		// frame table: columns, rows, then 8 bytes per frame
		if ((bNRLE & 128) != 0) {
			short num0 = readShort(data, pixelBitSize);
			short num1 = readShort(data, pixelBitSize + 2);

			dataChunks[emptySlot] = new byte[4 + ((num0 * num1) << 3)];

			System.arraycopy(data, pixelBitSize, dataChunks[emptySlot], 0,
					dataChunks[emptySlot].length);

			pixelBitSize += dataChunks[emptySlot].length;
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
				lookupTable[(emptySlot << 1)] = frameImages[emptySlot][0]
						.getWidth();
				lookupTable[(emptySlot << 1) + 1] = frameImages[emptySlot][0]
						.getHeight();
			} catch (Exception exception) {
			}
			return emptySlot;
		}

		byte[] palleteData = getImageData(subSlot);

		if (bNRLE == 1) {
			frameImages[emptySlot] = new Image[1];
			rleData = new byte[data.length - pixelBitSize];
			System.arraycopy(data, pixelBitSize, rleData, 0, rleData.length);
			frameImages[emptySlot][0] = buildPngImage(
					lookupTable[(emptySlot << 1)],
					lookupTable[(emptySlot << 1) + 1], 8, palleteData, rleData,
					true);
			return emptySlot;
		}

		int width = lookupTable[(emptySlot << 1)];
		int height = lookupTable[(emptySlot << 1) + 1];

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
		int width2 = lookupTable[(emptySlot << 1)];
		int height2 = lookupTable[(emptySlot << 1) + 1];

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

    private void drawImageAligned(Graphics parameter1, int parameter2, int parameter3, int parameter4, int parameter5, int parameter6, int parameter7)
    {
        int i;
        int j;
        j = getImageProperty(parameter2, 0, parameter4, 4);
        i = getImageProperty(parameter2, 0, parameter4, 5);
        // Anchor bit 1 centers horizontally, bit 8 aligns right; bit 2 centers vertically, bit 32
        // aligns bottom.
        if ((parameter7 & 1) != 0)
        {
            parameter5 -= j >> 1;
        }
        else if ((parameter7 & 8) != 0)
        {
            parameter5 -= j;
        }
        if ((parameter7 & 2) != 0)
        {
            parameter6 -= i >> 1;
        }
        else if ((parameter7 & 32) != 0)
        {
            parameter6 -= i;
        }
        if (dataChunks[parameter2] != null)
        {
            // The frame offset is taken modulo the cell size so it moves the frame only inside its
            // own cell.
            parameter5 += getImageProperty(parameter2, 0, parameter4, 8) % j;
            parameter6 += getImageProperty(parameter2, 0, parameter4, 9) % i;
        }
        drawTile(parameter1, parameter2, 0, parameter4, parameter5, parameter6);
    }

    private void drawFrame(Graphics parameter1, int parameter2, int parameter3, int parameter4, int parameter5, int parameter6)
    {
        short s2 = 1;
        short s3 = 1;
        int i;
        int j;
        if (dataChunks[parameter2] != null)
        {
            s2 = readShort(dataChunks[parameter2], 0);
            s3 = readShort(dataChunks[parameter2], 2);
        }
        // Without a frame table the divisors stay 1, so the cell size is the whole image.
        i = lookupTable[parameter2 << 1] / s2;
        j = lookupTable[(parameter2 << 1) + 1] / s3;
        if ((parameter6 & 1) != 0)
        {
            parameter4 -= i >> 1;
        }
        else if ((parameter6 & 8) != 0)
        {
            parameter4 -= i;
        }
        if ((parameter6 & 2) != 0)
        {
            parameter5 -= j >> 1;
        }
        else if ((parameter6 & 32) != 0)
        {
            parameter5 -= j;
        }
        if (dataChunks[parameter2] != null)
        {
            parameter4 += readShort(dataChunks[parameter2], 4 + (parameter3 << 3)) % i;
            parameter5 += readShort(dataChunks[parameter2], 6 + (parameter3 << 3)) % j;
        }
        drawTile(parameter1, parameter2, parameter3, 0, parameter4, parameter5);
    }

    private void releaseImage(int parameter1)
    {
        // Clearing both arrays frees the slot for cacheImage, which looks for null frame arrays.
        frameImages[parameter1] = null;
        dataChunks[parameter1] = null;
    }

    // parameter4 picks the property: 0/1 size, 2/3 grid, 4/5 cell size, 6/7 frame size, 8/9 frame offset
    private int getImageProperty(int parameter1, int parameter2, int parameter3, int parameter4)
    {
        short s2 = 1;
        short s3 = 1;
        int i2;
         switch (parameter4)
        {
            case 0:
            case 1:
                // Adding parameter3 to the property number swaps width and height when parameter3
                // is odd.
                return lookupTable[(parameter1 << 1) + ((parameter4 + parameter3) & 1)];
            case 2:
            case 3:
                if (dataChunks[parameter1] != null)
                {
                    return readShort(dataChunks[parameter1], (parameter4 & 1) << 1);
                }
                else
                {
                    return 1;
                }
            default:
                if (dataChunks[parameter1] != null)
                {
                    s2 = readShort(dataChunks[parameter1], 0);
                    s3 = readShort(dataChunks[parameter1], 2);
                }
                switch (parameter4)
                {
                    case 4:
                    case 5:
                        if (((parameter4 + parameter3) & 1) == 0)
                        {
                            return lookupTable[parameter1 << 1] / s2;
                        }
                        return lookupTable[(parameter1 << 1) + 1] / s3;
                    case 6:
                    case 7:
                        if (dataChunks[parameter1] != null)
                        {
                            return readShort(dataChunks[parameter1], 8 + (parameter2 << 3) + (((parameter4 + parameter3) & 1) << 1));
                        }
                        return lookupTable[(parameter1 << 1) + ((parameter4 + parameter3) & 1)];
                    case 8:
                    case 9:
                        if (dataChunks[parameter1] != null)
                        {
                            // Picks which of the four frame margins to return for the orientation
                            // in parameter3; values above 3 move the x side by two more steps.
                            i2 = (parameter3 + 1 - (parameter4 & 1)) & 3;
                            if ((parameter4 == 8) && (parameter3 > 3))
                            {
                                i2 = (i2 + 2) & 3;
                            }
                            if (i2 == 0)
                            {
                                return readShort(dataChunks[parameter1], 6 + (parameter2 << 3));
                            }
                            else if (i2 == 1)
                            {
                                return readShort(dataChunks[parameter1], 4 + (parameter2 << 3));
                            }
                            else if (i2 == 2)
                            {
                                // The bottom margin is the image height minus the frame y and
                                // height; the last case gives the right margin the same way from
                                // width.
                                return lookupTable[(parameter1 << 1) + 1] - readShort(dataChunks[parameter1], 6 + (parameter2 << 3)) - readShort(dataChunks[parameter1], 10 + (parameter2 << 3));
                            }
                            else
                            {
                                return lookupTable[parameter1 << 1] - readShort(dataChunks[parameter1], 4 + (parameter2 << 3)) - readShort(dataChunks[parameter1], 8 + (parameter2 << 3));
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

}
