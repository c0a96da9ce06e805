/*
 * Generates the resource files in one run: main calls font, sheet and plain, each of which draws a
 * BufferedImage and saves it as a PNG under out, then language writes the string tables. The font
 * and sheet methods also build a text descriptor through text, one line per frame, which maps a
 * set name and frame index to a rectangle in the PNG. Both static initialisers fill CHARS and the
 * EN and DE tables at class load, before main runs, so font and language always read complete
 * data. Nothing here creates the output directory.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/**
 * Makes the menu game's data (game 2) in src/main/resources: its two fonts, drawn from the
 * platform's sans-serif font; its sprite sheets and backgrounds, plain placeholders of the sizes
 * the code uses (MicroEmulator's screen is 176x220); and /language.bin with English and German.
 * Run from the project root: java src/data/menu/MakeMenuData.java
 * Formats: descriptor lines "sheet.png/set_suffix:x,y,w,h",
 * LF only, no blank line, a final newline; in a font the suffix is the three-digit character code.
 */
public class MakeMenuData {
    /**
     * The output directory is relative to the working directory. main replaces it with its first
     * argument before anything is written, so every file goes to the same place.
     */
    static File out = new File("src/main/resources");

    // Characters of both fonts: printable ASCII and the German letters.
    static final String CHARS;
    static {
        StringBuilder s = new StringBuilder();
        // Codes 32 to 126 run from space to tilde, 95 characters. With the seven letters appended,
        // CHARS holds 102, which is also the glyph count of each font.
        for (char c = 32; c < 127; c++) s.append(c);
        CHARS = s + "\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df";
    }

    public static void main(String[] args) throws IOException {
        // Set before any image is made, so that Graphics2D and ImageIO work without a screen.
        System.setProperty("java.awt.headless", "true");
        if (args.length > 0) out = new File(args[0]);
        // The sizes are point sizes of a bold sans-serif font. The cell heights follow the font's
        // metrics, not these numbers.
        font("display-small", 10);
        font("gamefont", 13);
        // Sprite sheets: each frame a plain filled rectangle.
        sheet("menubars", 176, 52, new Object[]{
                "bar", 0, 0, 176, 16, 0x1B2347,
                "menu-header", 0, 16, 160, 36, 0x2B3A7A});
        // button-icon and pointer appear more than once, and sheet numbers each repeat of a name.
        // pointer becomes frames 0, 1 and 2 of one set. Every rectangle fits inside 96 by 36: the
        // stick ends at row 18 + 16 = 34.
        sheet("menu", 96, 36, new Object[]{
                "button", 0, 0, 72, 18, 0x202020,
                "button-icon", 0, 18, 12, 12, 0x3CB043,   // frame 0: on / unlocked
                "button-icon", 12, 18, 12, 12, 0xD03030,  // frame 1: off / locked
                "left-tri", 24, 18, 8, 8, 0xFFFFFF,
                "right-tri", 32, 18, 8, 8, 0xFFFFFF,
                "pointer", 40, 18, 10, 10, 0xFFD700,
                "pointer", 50, 18, 10, 10, 0xFFD700,
                "pointer", 60, 18, 10, 10, 0xFFD700,
                "stick", 70, 18, 4, 16, 0x8B5A2B,
                "lock", 74, 18, 10, 12, 0x808080,
                "confetti", 84, 18, 4, 4, 0xFF69B4});
        // Plain images get no descriptor, only a PNG filled with one colour.
        plain("slglogo", 176, 220, 0x000000);
        plain("menu_bg", 176, 220, 0x30386A);
        plain("title", 140, 50, 0xE8A33D);
        plain("title_bg", 176, 160, 0x2E8B57);
        plain("bg-scrolling-sky", 100, 70, 0x6EC6F0);
        plain("bg-scrolling-sky2", 100, 70, 0x8AD3F5);
        // Runs last, after the images.
        language();
    }

    /** One glyph per character, white with a black outline, in a row; one set per descriptor. */
    static void font(String name, int size) throws IOException {
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, size);
        // The 1x1 image only supplies a Graphics2D, whose FontMetrics measure the glyphs before
        // the width of the real sheet is known.
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
        // The cell height is ascent plus descent, plus one pixel above and one below for the
        // outline.
        int h = fm.getAscent() + fm.getDescent() + 2;
        int total = 0;
        // Each character takes its advance + 2 for the outline + 4 for the gap, which equals the w
        // + 4 step of the drawing loop, so the sheet is exactly wide enough. For example, an
        // advance of 7 gives w 9 and a stride of 13.
        for (char c : CHARS.toCharArray()) total += fm.charWidth(c) + 6;
        BufferedImage img = new BufferedImage(total, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(f);
        StringBuilder desc = new StringBuilder();
        int x = 0;
        for (char c : CHARS.toCharArray()) {
            int w = fm.charWidth(c) + 2;
            String s = String.valueOf(c);
            g.setColor(Color.BLACK);
            // Drawing the glyph at all nine offsets of a 3x3 block in black, then once in white at
            // the centre, leaves a one-pixel black outline.
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++) g.drawString(s, x + 1 + dx, 1 + fm.getAscent() + dy);
            g.setColor(Color.WHITE);
            g.drawString(s, x + 1, 1 + fm.getAscent());
            // A space at x 0 gives "display-small.png/display-small_032:0,0,w,h". The codes run
            // from 32 to 223, so %03d always yields exactly three digits.
            desc.append(String.format("%s.png/%s_%03d:%d,0,%d,%d\n", name, name, (int) c, x, w, h));
            x += w + 4; // a gap, so that no glyph reaches into the next one
        }
        ImageIO.write(img, "png", new File(out, name + ".png"));
        text(name + ".is.anim", desc.toString());
    }

    /** A sheet of frames given as set name, x, y, width, height, colour. */
    static void sheet(String name, int width, int height, Object[] frames) throws IOException {
        // An ARGB image starts fully transparent, so the parts no frame covers stay clear.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        StringBuilder desc = new StringBuilder();
        java.util.Map<Object, Integer> counts = new java.util.HashMap<>();
        // frames is flat, with six entries per frame (name, x, y, w, h, colour), so its length
        // must be a multiple of six.
        for (int i = 0; i < frames.length; i += 6) {
            int x = (Integer) frames[i + 1], y = (Integer) frames[i + 2];
            int w = (Integer) frames[i + 3], h = (Integer) frames[i + 4];
            g.setColor(new Color((Integer) frames[i + 5]));
            g.fillRect(x, y, w, h);
            // merge stores 1 on a name's first use and adds 1 after that, so subtracting 1 numbers
            // repeats 0, 1, 2 in the order they appear. The three pointer entries become
            // pointer_0, pointer_1 and pointer_2.
            int frame = counts.merge(frames[i], 1, Integer::sum) - 1;
            desc.append(String.format("%s.png/%s_%d:%d,%d,%d,%d\n", name, frames[i], frame, x, y, w, h));
        }
        ImageIO.write(img, "png", new File(out, name + ".png"));
        text(name + ".is.anim", desc.toString());
    }

    static void plain(String name, int width, int height, int color) throws IOException {
        // An RGB image has no alpha. The fill covers every pixel anyway.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, width, height);
        ImageIO.write(img, "png", new File(out, name + ".png"));
    }

    static void text(String name, String content) throws IOException {
        // Descriptors hold only names, digits and punctuation. US_ASCII would turn any other
        // character into '?'.
        Files.write(new File(out, name).toPath(), content.getBytes(StandardCharsets.US_ASCII));
    }

    /** Strings by id; ids the code does not use say so. */
    static final String[] EN = new String[67], DE = new String[67];
    /**
     * Both tables are set in one call, so an id always refers to the same message in each
     * language.
     */
    static void put(int id, String en, String de) { EN[id] = en; DE[id] = de; }
    static {
        // Every id first gets a placeholder, so no entry is null when language writes it. writeUTF
        // would throw on null. The calls below overwrite the ids that are used.
        for (int i = 0; i < 67; i++) put(i, "NOT USED", "NICHT BENUTZT");
        put(0, "EASY", "LEICHT");
        put(1, "MEDIUM", "MITTEL");
        put(2, "HARD", "SCHWER");
        // Letters beyond ASCII are written as escapes. Each one is among the seven appended to
        // CHARS, so both fonts have glyphs for it.
        put(7, "PRESS ANY KEY", "TASTE DR\u00dcCKEN");
        put(9, "LANGUAGE", "SPRACHE");
        put(10, "START", "START");
        put(11, "NEW GAME", "NEUES SPIEL");
        put(12, "QUIT", "BEENDEN");
        put(14, "OPTIONS", "OPTIONEN");
        put(15, "ABOUT", "INFO");
        put(16, "MORE GAMES", "MEHR SPIELE");
        put(17, "START", "START");
        put(18, "RESET", "L\u00d6SCHEN");
        put(19, "DIFFICULTY", "SCHWIERIGKEIT");
        put(21, "NOTICE", "HINWEIS");
        put(22, "YOUR PROGRESS IS SAVED.", "DEIN FORTSCHRITT IST GESPEICHERT.");
        put(23, "PROGRESS RESET", "ZUR\u00dcCKGESETZT");
        put(24, "MEDIUM AND HARD ARE LOCKED AGAIN. THE GAME WILL NOW CLOSE.",
                "MITTEL UND SCHWER SIND WIEDER GESPERRT. DAS SPIEL WIRD JETZT BEENDET.");
        put(25, "READY", "BEREIT");
        put(26, "CHOOSE HOW HARD THE GAME SHOULD BE.", "W\u00c4HLE, WIE SCHWER DAS SPIEL SEIN SOLL.");
        put(27, "PRESS FIRE TO CONTINUE", "FEUER DR\u00dcCKEN ZUM WEITERMACHEN");
        put(28, "GAME RUNNING", "SPIEL L\u00c4UFT");
        put(33, "VIBRATION", "VIBRATION");
        put(34, "HELP", "HILFE");
        put(35, "STORY", "GESCHICHTE");
        put(36, "CREDITS", "MITWIRKENDE");
        put(37, "VERSION", "VERSION");
        put(38, "MOVE THROUGH THE MENUS WITH UP AND DOWN. PRESS FIRE OR THE LEFT SOFT KEY TO CHOOSE "
                + "AN ITEM, AND THE RIGHT SOFT KEY TO GO BACK.\n\nSTART OPENS A NEW GAME. FIRST CHOOSE "
                + "WHETHER TO RESET YOUR PROGRESS OR TO PICK A DIFFICULTY. EASY IS ALWAYS OPEN. MEDIUM "
                + "AND HARD ARE LOCKED UNTIL YOU UNLOCK THEM, AND A LOCKED ROW IS GREY.\n\nIN OPTIONS "
                + "YOU CAN TURN VIBRATION ON OR OFF AND CHOOSE THE LANGUAGE. YOUR CHOICES ARE SAVED ON "
                + "THE PHONE.\n\nLONG TEXTS LIKE THIS ONE SCROLL WITH UP AND DOWN.",
                "MIT OBEN UND UNTEN BEWEGST DU DICH DURCH DIE MEN\u00dcS. FEUER ODER DIE LINKE SOFTTASTE "
                + "W\u00c4HLT EINEN PUNKT, DIE RECHTE SOFTTASTE GEHT ZUR\u00dcCK.\n\nSTART BEGINNT EIN NEUES "
                + "SPIEL. W\u00c4HLE ZUERST, OB DU DEINEN FORTSCHRITT ZUR\u00dcCKSETZT ODER EINE "
                + "SCHWIERIGKEIT AUSSUCHST. LEICHT IST IMMER OFFEN. MITTEL UND SCHWER SIND GESPERRT, BIS "
                + "DU SIE FREISCHALTEST; EINE GESPERRTE ZEILE IST GRAU.\n\nIN DEN OPTIONEN SCHALTEST DU "
                + "DIE VIBRATION EIN ODER AUS UND W\u00c4HLST DIE SPRACHE. DEINE WAHL WIRD AUF DEM "
                + "TELEFON GESPEICHERT.\n\nLANGE TEXTE WIE DIESER ROLLEN MIT OBEN UND UNTEN.");
        put(39, "IT IS THE FIRST DAY OF THE SUMMER HOLIDAYS.\n\n", "ES IST DER ERSTE TAG DER SOMMERFERIEN.\n\n");
        put(40, "THE SUN IS OUT, THE BEACH IS NEAR AND THERE IS NOTHING TO DO BUT PLAY.\n\n",
                "DIE SONNE SCHEINT, DER STRAND IST NAH UND ES GIBT NICHTS ZU TUN ALS ZU SPIELEN.\n\n");
        put(41, "START ON EASY TO LEARN THE WAY.\n\n", "BEGINNE MIT LEICHT, UM DICH ZURECHTZUFINDEN.\n\n");
        put(42, "DO WELL AND MEDIUM AND HARD OPEN UP FOR YOU.\n\n",
                "SPIELST DU GUT, WERDEN MITTEL UND SCHWER FREIGESCHALTET.\n\n");
        put(43, "HAVE A GOOD SUMMER!\n\n", "SCH\u00d6NEN SOMMER!\n\n");
        put(44, "VERSION\n", "VERSION\n");
        put(45, "MENU GAME ", "MEN\u00dc-SPIEL ");
        put(46, "PART OF THE 2 FOR 1 SUMMER PACK.\n\n", "TEIL DES 2 F\u00dcR 1 SOMMERPAKETS.\n\n");
        // 47 and 48 are cut at their first space, by character positions: ASCII, with a space.
        // The closing newlines keep the last line clear of the soft keys once scrolled down.
        put(47, " ALL RIGHTS RESERVED.", " ALLE RECHTE VORBEHALTEN.");
        // "FUERS" spells the umlaut as UE, which keeps this string within ASCII as the note above
        // requires.
        put(48, " THANK YOU FOR PLAYING.\n", " DANKE FUERS SPIELEN.\n");
        put(49, "MENU GAME", "MEN\u00dc-SPIEL");
        put(50, "A GAME OF THE 2 FOR 1 SUMMER PACK.", "EIN SPIEL DES 2 F\u00dcR 1 SOMMERPAKETS.");
        put(51, "YOU HAVE SEEN THE WHOLE GAME. WELL DONE!", "DU HAST DAS GANZE SPIEL GESEHEN. GUT GEMACHT!");
        put(52, "PROGRAMMING", "PROGRAMMIERUNG");
        put(53, "GRAPHICS", "GRAFIK");
        put(54, "MUSIC", "MUSIK");
        put(55, "PRODUCER", "PRODUKTION");
        put(56, "TESTING", "TEST");
        put(57, "START A NEW GAME? THE GAME IN PROGRESS WILL BE LOST.",
                "EIN NEUES SPIEL BEGINNEN? DAS LAUFENDE SPIEL GEHT VERLOREN.");
        put(58, "GET MORE GAMES? THIS LEAVES THE GAME.", "MEHR SPIELE HOLEN? DAMIT VERL\u00c4SST DU DAS SPIEL.");
        put(59, "OPEN THE MORE GAMES WEB PAGE? THE GAME WILL CLOSE.",
                "DIE WEBSEITE MIT MEHR SPIELEN \u00d6FFNEN? DAS SPIEL WIRD BEENDET.");
        put(60, "THE WEB PAGE COULD NOT BE OPENED. THE GAME WILL CLOSE.",
                "DIE WEBSEITE KONNTE NICHT GE\u00d6FFNET WERDEN. DAS SPIEL WIRD BEENDET.");
        put(61, "OK", "OK");
        put(63, "BACK", "ZUR\u00dcCK");
        put(64, "SELECT", "W\u00c4HLEN");
        put(65, "YES", "JA");
        put(66, "NO", "NEIN");
    }

    /** Language.loadStrings: locale and string counts, code and name of each locale, then the tables. */
    static void language() throws IOException {
        // try-with-resources flushes and closes the stream even if a write fails.
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(out, "language.bin")))) {
            // The header holds the locale count and the string count as big-endian shorts. They
            // must match what follows: two name pairs, then 67 strings per locale.
            d.writeShort(2);
            d.writeShort(67);
            // writeUTF puts a two-byte length before modified UTF-8, so each umlaut takes two
            // bytes and a string may not exceed 65535 encoded bytes.
            d.writeUTF("en");
            d.writeUTF("ENGLISH");
            d.writeUTF("de");
            d.writeUTF("DEUTSCH");
            // Each table is written whole, ids 0 to 66, EN before DE in the same order as the
            // locales, so string id sits at position id within its locale's block.
            for (String s : EN) d.writeUTF(s);
            for (String s : DE) d.writeUTF(s);
        }
    }
}
