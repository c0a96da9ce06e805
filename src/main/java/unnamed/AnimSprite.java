package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames of one set in an ImageBank. Each frame is a rectangle (x, y, width, height) cut from
 * one of the set's PNG files.
 */
public final class AnimSprite {

    /**
     * Set by draw, which leaves the clip on the frame it drew. Code that fills the screen resets
     * the clip first when this is set.
     */
    public static boolean clipReset = false;

    public int count;

    /** Write cursor used by ImageBank while it stores the frames. */
    public int index;

    /** Four shorts per frame: source x, source y, width, height. */
    public short[] frameData;

    /** Per frame, the index into frameNames; null when every frame comes from file 0. */
    public byte[] imageIndexes;

    public Image[] frameImages;

    /** File names of the set, each once. */
    public Vector frameNames = new Vector();

    public final void addName(String name) {
        if (!frameNames.contains(name)) {
            frameNames.addElement(name);
        }
    }

    public final int findIndex(String name) {
        return frameNames.indexOf(name);
    }

    public final void setFrame(int frame, int x, int y, int width, int height) {
        // Four shorts per frame, so frame 3's data starts at index 12.
        frame <<= 2;
        // Each value is cast to short; anything outside -32768 to 32767 wraps.
        frameData[frame] = (short) x;
        frameData[frame + 1] = (short) y;
        frameData[frame + 2] = (short) width;
        frameData[frame + 3] = (short) height;
    }

    public final int getWidth(int frame) {
        return frameData[(frame << 2) + 2];
    }

    public final int getHeight(int frame) {
        return frameData[(frame << 2) + 3];
    }

    /** Draws the frame with its top-left corner at (x, y), clipped to the frame. */
    public final void draw(Graphics g, int frame, int x, int y) {
        // Every frame uses file 0 when imageIndexes is null.
        int image = imageIndexes == null ? 0 : imageIndexes[frame];
        if (frameImages[image] == null) {
            // Images load lazily, on the first draw that needs them.
            ImageBank.ensureFrameLoaded(this, frame);
        }
        int i = frame << 2;
        g.setClip(x, y, frameData[i + 2], frameData[i + 3]);
        // The image is offset by the frame's source position, so only that rectangle shows. A
        // frame at (24, 18) drawn at (100, 50) puts the image at (76, 32).
        g.drawImage(frameImages[image], x - frameData[i], y - frameData[i + 1], Graphics.TOP | Graphics.LEFT);
        // Callers that draw across the screen must reset the clip while this is set.
        clipReset = true;
    }

    public final void load() {
        for (int i = 0; i < count; ++i) {
            ImageBank.ensureFrameLoaded(this, i);
        }
    }

    public final void unload() {
        // Only the images are dropped; frameData stays, and draw reloads a file on demand.
        for (int i = 0; i < frameImages.length; ++i) {
            frameImages[i] = null;
        }
    }
}
