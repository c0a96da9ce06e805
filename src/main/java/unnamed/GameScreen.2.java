package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	private static byte[] tileRecords;
	private static byte[] headerBytes;
	private static Class resourceClass;
	private static int[] sharedTable;
	private int[] pixelCache = new int[256];
	private Image[][] frameImages = new Image[128][];
	// true when an image's frames are stored as separate images instead of regions of one sheet
	private boolean[] frameLoaded = new boolean[128];
	private static short[] transformTable;
	private static Font[] fonts = new Font[2];
	private static int[] fontSizes = new int[2];
	private static int[] fontSpacings = new int[2];
	private static short[][] charMaps = new short[2][];
	private static int currentFont = -1;
	private static byte[][] textRecords;
	private static long savedTime;
	// pairs of (magic value, mask) matched against the first four bytes of a sound to pick its MIME type
	private int[] palette = { 589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1, 1667327590, -1 };
	private String[] mimeTypes = { "audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav", "audio/x-caf" };
	private byte[][] dataChunks = new byte[1][];
	private Player[] players = new Player[1];
	private int[] playerStates = new int[1];
	private int[] playerVolumes = new int[1];
	public GameMidlet midlet;
	private static int playModes;
	private static int frameCounter;
	private static int cameraY;
	private static int menuFlags = 1;
	private static Thread gameThread;
	private static long lastTickTime;
	private static long startTime;
	private static int pressedKeys;
	private static int heldKeys;
	private static int frameDelay;
	private int[] currentTable;
	private static int queuedState;
	private static int screenState;

	private void drawFrame(Graphics graphics, int image, int frame, int transform, int x, int y) {
		int unusedOffset = 0;
		if (transformTable == null) {
			transformTable = new short[] { 0, 5, 3, 6, 2, 4, 1, 7 };
		}
		// Maps the game's transform index to a Sprite transform constant.
		short region = transformTable[transform];
		if (!frameLoaded[image]) {
			// A sheet frame is cut out by its x, y, width and height attributes (8, 9, 6, 7); a
			// frame stored alone is drawn whole from 0,0.
			graphics.drawRegion(frameImages[image][0], frameAttr(image, frame, 0, 8), frameAttr(image, frame, 0, 9),
					frameAttr(image, frame, 0, 6), frameAttr(image, frame, 0, 7), region, x, y, 20);
			return;
		}
		graphics.drawRegion(frameImages[image][frame], 0, 0, frameAttr(image, frame, 0, 6),
				frameAttr(image, frame, 0, 7), region, x, y, 20);
	}

	// Each record: flags byte (low bits = bytes per char, 4 = extra table), 16-bit length, chars, optional table
	private void loadTextRecords(int bank) {
		textRecords = null;
		byte[] bs;
		if ((bs = readResource(resourceName(bank), -1)) != null) {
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
		if ((bs = textRecord(id)) != null) {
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
		return wrapRecord(encodeString(s), font, width);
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
					&& (!event.equals("endOfMedia") || playerStates[0] != -1) && --playerStates[0] <= 0) {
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
		if (dataChunks[channel] == null) {
			return;
		}
		int magic = (dataChunks[channel][0] & 0xff) << 24 | (dataChunks[channel][1] & 0xff) << 16
				| (dataChunks[channel][2] & 0xff) << 8 | (dataChunks[channel][3] & 0xff);
		int format = -1;
		// The last matching pair wins, and a magic value with no match leaves format at -1, so no
		// player is made.
		for (int i = 0; i < palette.length; i += 2) {
			// The mask lets a pattern check only some bits, so -65536 compares only the top two
			// bytes.
			if ((magic & palette[i + 1]) == palette[i]) {
				format = i >> 1;
			}
		}
		if (format != -1) {
			ByteArrayInputStream stream = new ByteArrayInputStream(dataChunks[channel]);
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
							if (lowest > playerVolumes[0]) {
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
				return;
			}
		}
	}

	private void setMode(int mode) {
		// A mode with bit 0x10000000 starts its own thread, so a second such mode is ignored while
		// one is active, so that two threads do not run.
		if ((playModes & 0x10000000) != 0 && (mode & 0x10000000) != 0) {
			return;
		}
		playModes = mode;
		frameDelay = 0;
		cameraY = 0;
		if ((playModes & 0x10000000) != 0) {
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
			startTime = lastTickTime = System.currentTimeMillis();
		}
	}

	public static void clearThread() {
		gameThread = null;
	}

	public final void hideNotify() {
		// Runs only while a mode is active and bit 1 is clear, so repeated hide events suspend
		// once; showNotify clears bit 1 again.
		if (playModes != 0 && (menuFlags & 1) == 0) {
			menuFlags |= 0x11;
			resetChannels();
			suspendGame(0);
		}
	}

	public final void showNotify() {
		menuFlags &= ~1;
		// Keys held while hidden would stay latched, so both key masks are cleared.
		heldKeys = 0;
		pressedKeys = 0;
	}

	private void shutdown() {
		gameThread = null;
		midlet.setQuitting(true);
		midlet.quit();
	}
}
