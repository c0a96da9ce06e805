/*
 * Reads a text resource in which each line describes one sprite frame, groups the frames by image
 * name into AnimSprite sets, and loads the PNG images those frames name. The constructor works in
 * three passes: it counts the frames per set, sizes each set's arrays, then fills in every frame's
 * numbers and can also load its image. Image loading goes through a single-entry cache
 * (loadCachedImage) and, before any file read, through a search of the images already loaded by
 * every bank (findImage). As a result, a file shared by several frames or banks is read once while
 * it stays loaded.
 */
package unnamed;

import com.slg.j2me.lib.sys.Application2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Loads sets of sprite frames described by a text resource and caches their images. */
public final class ImageBank {

    /**
     * Keyed by the image name parsed from each line, which is the text between the first '/' and
     * the next '_'; each value collects every frame with that name.
     */
    public Hashtable entries = new Hashtable();

    /**
     * Last image returned by loadCachedImage, paired with cachedName, so frames that name the same
     * file in a row reuse it without another lookup.
     */
    private static Image cachedImage = null;

    private static String cachedName;

    /**
     * Every bank whose resource was read, in creation order; findImage searches them, and nothing
     * in this class removes them.
     */
    private static Vector instances = new Vector();
    /**
     * Holds the resource's lines only while the constructor runs; it is null afterwards.
     */
    public String[] lines = null;
    /**
     * Static, so it is shared by all banks and reset by each constructor: it gathers one character
     * per registered frame when recordChars is true, and stays null otherwise.
     */
    public static String nameChars;

    public ImageBank(String resource, boolean flag, boolean preloadAll, boolean recordChars) {
        if (recordChars) {
            nameChars = "";
        } else {
            nameChars = null;
        } 
        byte[] data = null;
        int offset = 0;
        int size = 0;
        int lineCount = 0;
        Application2.loadingTick();
        // A missing or unreadable resource leaves the bank empty and not added to instances.
        if ((data = readResource(resource)) == null) {
            return;
        } 
        System.out.println(new StringBuffer().append("nameImageSet ").append(resource).toString());
        System.out.println(new StringBuffer().append("buffer ").append(data.length).toString());
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(in);
            Vector tmpLines = new Vector();
            String all = new String(data);
            int start = 0;
            // Splits on '\n' only, so text after the last newline is not kept: "a\nb" yields just
            // "a".
            while ((offset = all.indexOf("\n", start)) != -1) {
                size = offset - start;
                tmpLines.addElement(new String(all.toCharArray(), start, size));
                start = start + size + 1;
            }
            dis.close();
            lineCount = tmpLines.size();
            lines = new String[tmpLines.size()];
            for (start = 0; start < lines.length; start = start + 1) {
                lines[start] = (String) tmpLines.elementAt(start);
            }
        } catch (Exception e) {
        }
        Vector sets = new Vector();
        // First pass: counts the frames per image name and records each frame's group, the text
        // before the first '/'.
        for (int i = 0; i < lineCount; i++) {
            String image = parseImageName(lines[i]);
            // A line with no image name, such as a blank one, holds no frame and is dropped.
            if (image == null) {
                lines[i] = null;
                continue;
            }
            AnimSprite spr = (AnimSprite) this.entries.get(image);
            if (spr == null) {
                spr = new AnimSprite();
                spr.count = 0;
                spr.index = 0;
                this.entries.put(image, spr);
                sets.addElement(new String(image));
            } 
            spr.addName(parseGroupName(lines[i]));
            spr.count = spr.count + 1;
        }
        for (int i = 0; i < sets.size(); i++) {
            String image = (String) sets.elementAt(i);
            AnimSprite spr = (AnimSprite) this.entries.get(image);
            // Four values per frame, matching the four numbers setFrame receives.
            spr.frameData = new short[spr.count * 4];
            // When the set has a single name, imageIndexes stays null and ensureFrameLoaded uses
            // slot 0 for every frame.
            if (spr.frameNames.size() > 1) {
                spr.imageIndexes = new byte[spr.count];
            } 
            spr.frameImages = new Image[spr.frameNames.size()];
        }
        // Registered before frames are preloaded, so the findImage search in loadImage can already
        // reuse images this bank has loaded.
        instances.addElement(this);
        // Third pass in file order, so spr.index numbers each set's frames 0, 1, 2... as they
        // appear; each line is nulled once it has been used.
        for (int i = 0; i < lineCount; i++) {
            if (lines[i] != null) {
                registerFrame(lines[i], preloadAll);
            }
            lines[i] = null;
        }
        lines = null;
        // Drops the cache's reference so that collectGarbage can reclaim the last loaded image.
        cachedImage = null;
        Application2.collectGarbage();
    }

    /**
     * Returns an image already held by any bank's frames when one matches; otherwise it frees
     * memory first, then reads the PNG, and returns null on IOException.
     */
    public final static Image loadImage(String resource) {
        Image img;
        if ((img = findImage(resource)) != null) {
            return img;
        } 
        Application2.collectGarbage();
        Application2.loadingTick();
        try {
            System.out.println(new StringBuffer().append("Loading PNG ").append(resource).toString());
            img = Image.createImage(resource);
            return img;
        } catch (IOException ioe) {
            System.out.println(new StringBuffer().append("** Failed loading PNG ").append(resource).append(" **").toString());
            return null;
        }
    }

    public final AnimSprite getSet(String name) {
        return (AnimSprite) entries.get(name);
    }

    /**
     * Returns the text between the first '/' and the following '_', e.g. "grp/hero_072:..." gives
     * "hero"; when no '_' follows, substring throws and null is returned.
     */
    private String parseImageName(String line) {
        String name = null;
        try {
            int start = 0;
            int end = 0;
            end = line.indexOf('/');
            start = end;
            end = line.indexOf('_', start);
            name = new String(line.substring(start + 1, end));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Returns everything before the first '/', e.g. "grp" for "grp/hero_072:...".
     */
    private String parseGroupName(String line) {
        int start = 0;
        int end = 0;
        start = end;
        end = line.indexOf('/', start);
        return new String(line.substring(start, end));
    }

    /**
     * Parses a line of the form group/image_...:centerX,centerY,width,height; a malformed number
     * throws NumberFormatException out of the constructor.
     */
    private void registerFrame(String line, boolean preloadAll) {
        String image = parseImageName(line);
        String groupName = parseGroupName(line);
        int nameEnd = line.indexOf('_', line.indexOf('/'));
        int colon = line.indexOf(':');
        int start = colon + 1;
        int end = line.indexOf(',', start);
        int centerX = Integer.parseInt(line.substring(start, end));
        start = end + 1;
        end = line.indexOf(',', start);
        int centerY = Integer.parseInt(line.substring(start, end));
        start = end + 1;
        end = line.indexOf(',', start);
        int width = Integer.parseInt(line.substring(start, end));
        start = end + 1;
        int height = Integer.parseInt(line.substring(start, line.length()));
        AnimSprite spr = (AnimSprite) entries.get(image);
        if (spr.imageIndexes != null) {
            // The frame's image slot is the value findIndex returns for its group name.
            spr.imageIndexes[spr.index] = (byte) spr.findIndex(groupName);
        } 
        spr.setFrame(spr.index, centerX, centerY, width, height);
        if (preloadAll) {
            ensureFrameLoaded(spr, spr.index);
        } 
        if (nameChars != null) {
            // the first three digits after the '_' give the character code
            String ch = line.substring(nameEnd + 1, colon);
            // For example, "_072" gives code 72, which is appended as 'H'.
            int j = Integer.parseInt(ch.substring(0, 3));
            nameChars = new StringBuffer().append(nameChars).append((char) j).toString();
        } 
        // Advances after use, so the set's next line fills the next frame slot.
        spr.index = spr.index + 1;
    }

    /**
     * Prefixes '/' so the name resolves from the resource root, and releases the old image before
     * loading so its memory can be reclaimed; a failed load leaves cachedImage null, so the next
     * call retries.
     */
    public final static Image loadCachedImage(String resource) {
        if (cachedImage == null || cachedName.compareTo(resource) != 0) {
            cachedImage = null;
            cachedImage = loadImage(new StringBuffer().append("/").append(resource).toString());
            cachedName = resource;
        } 
        return cachedImage;
    }

    /**
     * Frames that share an image slot load it only once; later calls find the slot already filled.
     */
    public final static void ensureFrameLoaded(AnimSprite spr, int frameIndex) {
        byte imgIdx = 0;
        if (spr.imageIndexes != null) {
            imgIdx = spr.imageIndexes[frameIndex];
        } 
        if (spr.frameImages[imgIdx] == null) {
            String name = (String) spr.frameNames.elementAt(imgIdx);
            spr.frameImages[imgIdx] = loadCachedImage(name);
        } 
    }

    public final void unloadAll() {
        Enumeration en = entries.elements();
        while (en.hasMoreElements()) {
            AnimSprite spr = (AnimSprite) en.nextElement();
            spr.unload();
        } 
    }

    public final void loadAll() {
        Enumeration en = entries.elements();
        while (en.hasMoreElements()) {
            AnimSprite spr = (AnimSprite) en.nextElement();
            spr.load();
        } 
    }

    /**
     * Searches the banks in creation order and returns the first match.
     */
    public final static Image findImage(String resource) {
        for (int i = 0; i < instances.size(); i++) {
            ImageBank bank = (ImageBank) instances.elementAt(i);
            Image img = bank.findLoadedImage(resource);
            if (img != null) {
                return img;
            } 
        } 
        return null;
    }

    /**
     * Compares against '/' plus each frame name, which is the form loadCachedImage passes to
     * loadImage, and considers only slots that hold a loaded image.
     */
    public final Image findLoadedImage(String resource) {
        Enumeration en = entries.elements();
        while (en.hasMoreElements()) {
            AnimSprite spr = (AnimSprite) en.nextElement();
            for (int i = 0; i < spr.frameNames.size(); i++) {
                String name = (String) spr.frameNames.elementAt(i);
                if (spr.frameImages[i] != null && resource.equals(new StringBuffer().append("/").append(name).toString())) {
                    System.out.println(new StringBuffer().append("found image ").append(resource).append(" in cache. matched:").append(name).toString());
                    return spr.frameImages[i];
                } 
            } 
        } 
        return null;
    }

    /**
     * For a missing resource, getResourceAsStream returns null, so the read throws and null is
     * returned, as with any read error.
     */
    public final byte[] readResource(String resource) {
        try {
            int value = 0;
            ByteArrayOutputStream arrayBuf = new ByteArrayOutputStream();
            InputStream input = getClass().getResourceAsStream(resource);
            while ((value = input.read()) != -1) {
                arrayBuf.write(value);
            } 
            input.close();
            return arrayBuf.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
