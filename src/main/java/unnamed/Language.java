/*
 * Loads one locale's strings from a binary resource and keeps the chosen locale index, which can
 * be saved and restored through data streams. The resource holds the two counts, a code and a name
 * per locale, then each locale's strings in turn.
 */
package unnamed;

import com.slg.j2me.lib.sys.Application2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Language {

    /**
     * Stays -1 until a locale is chosen; setting it before the first loadStrings, e.g. through
     * readLanguage, skips detection.
     */
    public static int current = -1;

    public static int stringCount = 0;

    public static int localeCount = 0;

    public static String[] strings;

    public static String[] localeCodes;

    public static String[] localeNames;

    public static String resourcePath;

    public static final void loadStrings(String path) 
    {
        resourcePath = path;
        InputStream in = Application2.instance.getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(in);
        String str;
        try {
            localeCount = dis.readShort();
            stringCount = dis.readShort();
            // Arrays are sized on the first load only, and later loads assume the same counts.
            if (localeCodes == null) {
                localeCodes = new String[localeCount];
                localeNames = new String[localeCount];
                strings = new String[stringCount];
            }
            for (int i = 0; i < localeCodes.length; i++) {
                localeCodes[i] = dis.readUTF();
                localeNames[i] = dis.readUTF();
            }
            if (current == -1) {
                detectLocale();
            }
            // Strings of every locale before current are read and discarded, because the stream is
            // read in order.
            for (int i = 0; i <= current; i++) {
                for (int j = 0; j < stringCount; j++) {
                    str = dis.readUTF();
                    if (i == current) {
                        strings[j] = str;
                    }
                }
            }
        } catch (IOException e) {
        }
        try {
            dis.close();
        } catch (IOException e) {
        }
    }

    public static final void detectLocale() 
    {
        String loc = System.getProperty("microedition.locale");
        for (int i = 0; i < localeCount; i++) {
            // Prefix match, first hit wins: a locale of "en-US" selects code "en"; with no match
            // or no property, locale 0 is used.
            if (loc != null && loc.startsWith(localeCodes[i])) {
                current = i;
                break;
            }
        }
        if (current == -1) {
            current = 0;
        }
    }

    public static final void setLanguage(int num) 
    {
        current = num;
        // Needs an earlier loadStrings call to have set resourcePath.
        loadStrings(resourcePath);
    }

    public static final void readLanguage(DataInputStream in) 
    {
        try {
            // Only sets the index; the strings are not reloaded until loadStrings or setLanguage
            // runs.
            current = in.readShort();
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void writeLanguage(DataOutputStream out) 
    {
        try {
            out.writeShort(current);
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final String getString(int id) 
    {
        if (id < 0 || id >= stringCount) {
            return "XX LANGUAGE ERROR XX";
        }
        else {
            return strings[id];
        }
    }
}
