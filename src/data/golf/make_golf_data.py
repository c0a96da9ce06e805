#!/usr/bin/env python3
"""Writes the golf game's data files into src/main/resources (the jar root).

Run from anywhere: python3 src/data/golf/make_golf_data.py
Needs python3 and a JDK (`java` draws the font's glyphs from a platform font with AWT).
Formats: those GameScreen reads (resmap, text files, images, holes). Every resource is a standalone
file /ur<id>; the six packs are disabled, and an absent resource points at pack 0, which is never
loaded.
"""
import os, struct, subprocess, tempfile, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "main", "resources")
LANGS = ["en", "de"]                      # language i reads the text file /<code>
HOLE_BASE = 200                           # hole k: shape 200+3k, heights 201+3k, boundary 202+3k
RIVAL = 5                                 # the rival's strokes over par on every hole
MATCH_LEVEL = 2                           # the level whose course is match play


def ints(*values):
    return b"".join(struct.pack(">i", v) for v in values)


def shorts(*values):
    return b"".join(struct.pack(">H", v & 0xFFFF) for v in values)


# ---------------------------------------------------------------- images

def png(w, h):
    """A blank (fully transparent) w x h PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + b"\0" * (w * 4) for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def indexed(w, h, cols, rows, frames, pixels, bpp):
    """Indexed image with a frame table: header 0x82, size, grid, frame records, packed pixels."""
    data = bytes([0x82]) + shorts(w, h, cols, rows)
    for fx, fy, fw, fh in frames:
        data += shorts(fx, fy, fw, fh)
    packed = bytearray((w * h * bpp + 7) // 8)
    for i, p in enumerate(pixels):       # pixels run LSB-first inside each byte
        packed[i * bpp >> 3] |= p << (i * bpp & 7)
    return data + b"\x01" + bytes(packed)


def wav(rate=8000, ms=400):
    """A short quiet tone, 8-bit mono PCM WAV (MicroEmulator's MMAPI plays audio/x-wav)."""
    n = rate * ms // 1000
    pcm = bytes(128 + (24 if (i * 440 * 2 // rate) % 2 else -24) for i in range(n))
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    return (b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " + struct.pack("<I", 16) + fmt
            + b"data" + struct.pack("<I", n) + pcm)


def palette(*argb):
    return b"".join(struct.pack(">I", c & 0xFFFFFFFF) for c in argb)


GLYPHS_JAVA = r"""
import java.awt.*; import java.awt.image.*;
public class Glyphs { public static void main(String[] a) {
  Font font = new Font(a[1], Font.PLAIN, Integer.parseInt(a[2]));
  BufferedImage im = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
  Graphics2D g = im.createGraphics();
  g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
  g.setFont(font); FontMetrics fm = g.getFontMetrics();
  for (char c : a[0].toCharArray()) {
    g.setColor(Color.BLACK); g.fillRect(0, 0, 40, 40); g.setColor(Color.WHITE);
    g.drawString(String.valueOf(c), 0, fm.getAscent());
    StringBuilder s = new StringBuilder().append(fm.charWidth(c));
    for (int y = 0; y < fm.getHeight(); y++) { s.append(' ');
      for (int x = 0; x < 20; x++) s.append((im.getRGB(x, y) & 0xff) > 127 ? '1' : '0'); }
    System.out.println(s);
  } } }
"""


def font(chars, name="DejaVu Sans", size=9, top=1, height=10):
    """Char map (resource 3), glyph sheet (4) and palette (5), drawn from a platform font.
    Each glyph is white with a black shadow one pixel right and down."""
    with tempfile.TemporaryDirectory() as tmp:
        src = os.path.join(tmp, "Glyphs.java")
        with open(src, "w") as f:
            f.write(GLYPHS_JAVA)
        lines = subprocess.run(["java", "-Djava.awt.headless=true", src, chars, name, str(size)],
                               capture_output=True, text=True, check=True).stdout.split("\n")
    glyphs = []
    for line in lines[:len(chars)]:
        parts = line.split(" ")
        glyphs.append((int(parts[0]), parts[1 + top:1 + top + height]))
    cell_w = max(adv for adv, _ in glyphs) + 1
    cell_h = height + 1
    cols = 16
    rows = (len(chars) + cols - 1) // cols
    w, h = cols * cell_w, rows * cell_h
    pixels = [0] * (w * h)
    frames = []
    for i in range(cols * rows):
        x0, y0 = i % cols * cell_w, i // cols * cell_h
        if i >= len(glyphs):
            frames.append((x0, y0, 0, 0))
            continue
        adv, bits = glyphs[i]
        frames.append((x0, y0, adv + 1, cell_h))
        for y, row in enumerate(bits):
            for x in range(min(adv, 20)):
                if row[x] == "1":
                    pixels[(y0 + y) * w + x0 + x] = 1
                    shadow = (y0 + y + 1) * w + x0 + x + 1
                    if pixels[shadow] == 0:
                        pixels[shadow] = 2
    # char width = spacing + frame width: spacing -2 sets glyphs one pixel closer than the font
    # (the shadow column overlaps the next glyph's blank edge); a space is -2 + 5 = 3 pixels
    charmap = shorts(len(chars), (-2 & 0xFF) << 8 | 5) + shorts(*[ord(c) for c in chars])
    return charmap, indexed(w, h, cols, rows, frames, pixels, 2), palette(0, 0xFFFFFFFF, 0xFF000000)


# ---------------------------------------------------------------- holes

def path(points):
    """Start x,y (LE u16), then each further point as 0x88 + absolute x,y (LE u16)."""
    data = struct.pack("<HH", *points[0])
    for p in points[1:]:
        data += b"\x88" + struct.pack("<HH", *p)
    return data


def rect(x0, y0, x1, y1, step=0):
    """Corners of a rectangle, clockwise; with a step, also points along the edges, so that the
    game's path smoothing keeps the shape close to the rectangle."""
    if not step:
        return [(x0, y0), (x1, y0), (x1, y1), (x0, y1)]
    def line(a, b):
        n = max(1, round(max(abs(b[0] - a[0]), abs(b[1] - a[1])) / step))
        return [(a[0] + (b[0] - a[0]) * k // n, a[1] + (b[1] - a[1]) * k // n) for k in range(n)]
    c = rect(x0, y0, x1, y1)
    return line(c[0], c[1]) + line(c[1], c[2]) + line(c[2], c[3]) + line(c[3], c[0])


# Terrain types: 0 rough (where no block is), 1 fairway, 2 sand, 3 water, 6 pin, 7 tee, 8 green.
# Later blocks lie on top of earlier ones. One unit is 2.5 yards; off the boundary is out of bounds.
HOLES = [
    {"par": 4, "size": (100, 200), "boundary": rect(6, 6, 94, 194, 10), "blocks": [
        (6, [(50, 25), (51, 25), (51, 26)]),          # pin, under the green so the ball lies on green
        (1, rect(38, 45, 62, 178)),                   # fairway
        (2, rect(20, 90, 37, 115)),                   # bunker left of the fairway
        (3, rect(64, 70, 92, 125)),                   # pond right of the fairway
        (8, rect(36, 12, 64, 40)),                    # green
        (2, rect(65, 18, 76, 36)),                    # greenside bunker
        (7, [(50, 185), (51, 185), (51, 186)])]},     # tee
    {"par": 3, "size": (100, 110), "boundary": rect(6, 6, 94, 104, 10), "blocks": [
        (6, [(50, 30), (51, 30), (51, 31)]),
        (1, rect(40, 66, 60, 102)),                   # fairway
        (3, rect(22, 48, 78, 62)),                    # water in front of the green
        (8, rect(36, 16, 64, 44)),                    # green
        (2, rect(24, 20, 35, 42)),                    # bunker left of the green
        (7, [(50, 98), (51, 98), (51, 99)])]},
]


def hole_files(hole):
    w, h = hole["size"]
    shape = struct.pack("<HHHH", 0, 0, w, h)
    for kind, points in hole["blocks"]:
        shape += bytes([len(points), kind]) + path(points)
    shape += bytes([len(hole["blocks"])])           # no dogleg points; the last byte is the block count
    heights = bytes([2, 2, 0, 0, 0, 0])             # flat
    boundary = bytes([len(hole["boundary"])]) + path(hole["boundary"])
    return shape, heights, boundary


# ---------------------------------------------------------------- texts

def texts(lang):
    de = lang == "de"
    t = {
        9: "OK", 12: "Ein" if de else "On", 13: "Aus" if de else "Off",     # option states
        20: "English", 21: "Deutsch",
        22: "Weiter" if de else "Continue",
        23: "Spielen" if de else "Play",
        24: "Beenden" if de else "Save and quit",
        25: "Runde beendet" if de else "Round over",
        35: "Pause. Taste drücken." if de else "Paused. Press a key.",
        74: "Karte" if de else "Card",
        159: "Sam",
        163: "Scorekarte" if de else "Scorecard",
        164: "Aus" if de else "Out", 165: "Ein" if de else "In", 166: "Ges." if de else "Tot",
        167: "Loch" if de else "Hole", 168: "Par", 169: "0",
        170: "Gewonnen!" if de else "You win!", 171: "Verloren" if de else "You lose",
        172: "Gewonnen!" if de else "You win!", 173: "Verloren" if de else "You lose",
        174: "Par", 175: "über Par" if de else "over par", 176: "unter Par" if de else "under par",
        177: "%4% auf" if de else "%4% up", 178: "Unentschieden" if de else "Tied", 179: "Unentschieden" if de else "Tied",
        180: "Über Par" if de else "Over par", 181: "Unter Par" if de else "Under par",
        182: "Lochspiel" if de else "Match play", 183: "Zählspiel" if de else "Stroke play",
        184: "vorn" if de else "up", 185: "hinten" if de else "down", 186: "Partner",
        187: "Gleichstand" if de else "All square", 188: "Spieler" if de else "Player", 189: "Partner",
        190: "", 191: "Lochspiel" if de else "Match play", 192: "Zählspiel" if de else "Stroke play",
        193: "Platzkarte" if de else "Course card",
        238: "Für eine gespielte Runde." if de else "For a round played.",
        282: "Aus! Ein Strafschlag." if de else "Out of bounds! One penalty stroke.",
        283: "Wasser! Ein Strafschlag. Feuer: neu schlagen. Rechter Softkey: am Ufer droppen." if de
             else "Water! One penalty stroke. Fire: play again. Right soft key: drop where it went in.",
        284: "Gut gespielt! Runde gewonnen." if de else "Well played! You won the round.",
        285: "Gut gespielt! Runde gewonnen." if de else "Well played! You won the round.",
        286: "Gut gespielt! Runde gewonnen." if de else "Well played! You won the round.",
        287: "Runde verloren." if de else "You lost the round.",
        337: "%4% yd", 338: "%4% ft", 342: "Wind %4%",
        344: "%4%H" if de else "%4%W", 345: "%4%E" if de else "%4%I",
        346: "PW", 347: "SW", 348: "Putter",
    }
    E = lambda en, de_: de_ if de else en
    t.update({
        5: E("Main menu", "Hauptmenü"), 10: E("Back", "Zurück"), 11: E("Select", "Wählen"),
        14: E("Done", "Fertig"), 15: "Menu" if not de else "Menü",
        23: E("Leave round", "Runde verlassen"),
        26: E("Play", "Spielen"), 27: E("Courses", "Plätze"), 28: E("Player", "Spieler"),
        29: E("Options", "Optionen"), 30: E("Help", "Hilfe"), 31: E("Statistics", "Statistik"),
        32: E("Restart hole", "Loch neu"), 33: E("Restart", "Neu starten"), 34: E("Cards", "Karten"),
        36: E("More", "Mehr"), 37: E("Practice", "Training"), 38: E("Night round", "Nachtrunde"),
        39: E("Reset progress", "Fortschritt löschen"), 40: E("About", "Info"),
        41: E("Sound", "Ton"), 42: E("Vibration", "Vibration"), 43: E("Tutorial", "Anleitung"),
        44: E("Golfer", "Golfer"), 45: E("Style", "Stil"), 46: E("Name", "Name"),
        47: E("Cap", "Mütze"), 48: E("Visor", "Schirm"),
        49: E("Resume", "Weiter"), 50: E("Paused", "Pause"), 51: E("Rules", "Regeln"),
        53: E("Reset all progress? Courses, cards and statistics are lost.",
              "Den ganzen Fortschritt löschen? Plätze, Karten und Statistik gehen verloren."),
        54: E("Yes, reset", "Ja, löschen"),
        55: E("Nothing to reset yet.", "Noch nichts zu löschen."),
        56: E("Hello, %0%! Your name is saved.", "Hallo, %0%! Dein Name ist gespeichert."),
        57: E("Enter your name", "Gib deinen Namen ein"),
        58: E("Win a course first to play at night.", "Gewinne erst einen Platz, um nachts zu spielen."),
        59: E("Leave practice?", "Training beenden?"), 60: E("Leave the night round?", "Nachtrunde verlassen?"),
        61: E("Cheats", "Cheats"), 62: E("Hole", "Loch"), 63: E("Course", "Platz"),
        66: "%16%", 69: "%17%", 67: E("Choose your golfer", "Wähle deinen Golfer"), 68: E("Rating", "Wertung"),
        129: E("Welcome! %FIRE%: next tip. %ZERO%: end the tutorial.", "Willkommen! %FIRE%: nächster Tipp. %ZERO%: Anleitung beenden."),
        130: E("%LEFT% and %RIGHT% aim, %UP% and %DOWN% change the club.", "%LEFT% und %RIGHT% zielen, %UP% und %DOWN% wechseln den Schläger."),
        131: E("%FIRE% swings: once to start, once for power, once for accuracy.", "%FIRE% schlägt: einmal zum Start, einmal für Kraft, einmal für Genauigkeit."),
        134: E("Leave this round? The hole's score is lost.", "Runde verlassen? Der Score des Lochs geht verloren."),
        135: E("Leave", "Verlassen"), 136: E("Save and leave", "Speichern und verlassen"),
        190: "", 237: "%16%",
        239: E("Round in play", "Laufende Runde"), 240: E("Your round is saved. Play on with OK.", "Deine Runde ist gespeichert. Weiter mit OK."),
        241: E("Next course", "Nächster Platz"), 242: E("%16% waits for you. Start it with OK.", "%16% wartet auf dich. Start mit OK."),
        243: E("Course list", "Platzliste"), 244: E("Play any course again.", "Spiele jeden Platz noch einmal."),
        238: E("%16%: two holes by the water.", "%16%: zwei Löcher am Wasser."),
        355: "0", 356: E("Fire", "Feuer"), 357: "*", 358: E("Left", "Links"), 359: E("Right", "Rechts"),
        360: E("Up", "Hoch"), 361: E("Down", "Runter"),
    })
    for i, name in enumerate(["Beginner", "Amateur", "Club player", "Pro", "Champion", "Legend"]):
        t[85 + i] = t[91 + i] = name
    # slot i of stats, row i of the Statistics list; slot 30 is counted nowhere
    stats = ["Best front nine", "Best back nine", "Best 18 holes", "Holes played", "Pars", "Birdies", "Eagles",
             "Albatrosses", "Condors", "Bogeys", "Double bogeys", "Triple bogeys+", "Longest shot",
             "Longest putt", "Holes in one", "Rounds won", "Rounds lost", "Greens in reg.", "Balls in sand",
             "Balls in water", "Straight shots", "Hooks", "Slices", "Chips (C)", "Punches (Pu)",
             "Bunker shots (Bu)", "Backspins (B)", "Putts", "Strokes", "Trees hit", "Unused",
             "Path hits", "Resets"]
    stats_de = ["Beste Hinrunde", "Beste Rückrunde", "Beste 18 Löcher", "Gespielte Löcher", "Pars", "Birdies",
                "Eagles", "Albatrosse", "Condors", "Bogeys", "Doppel-Bogeys", "Triple-Bogeys+",
                "Weitester Schlag", "Längster Putt", "Asse", "Gewonnene Runden", "Verlorene Runden",
                "Grüns in Reg.", "Im Sand", "Im Wasser", "Gerade Schläge", "Hooks", "Slices",
                "Chips (C)", "Punches (Pu)", "Bunkerschläge (Bu)", "Backspins (B)", "Putts", "Schläge",
                "Baumtreffer", "Nicht belegt", "Wegtreffer", "Neustarts"]
    for i in range(33):
        t[96 + i] = (stats_de if de else stats)[i]
    help_en = [("Aim", "%LEFT% and %RIGHT% turn your aim. The arrow shows where the ball will go."),
               ("Clubs", "%UP% and %DOWN% change the club. Long clubs hit far, short clubs lift the ball."),
               ("Swing", "Press %FIRE% to address the ball and %FIRE% again to start the swing."),
               ("Power", "The meter rises. Press %FIRE% to set the power of the shot."),
               ("Accuracy", "The meter comes back. Press %FIRE% on the mark for a straight shot."),
               ("Shot type", "%STAR% and the shot key change the kind of shot."),
               ("Putting", "On the green the putter hits as hard as you set the meter."),
               ("", ""),
               ("Menu", "The soft keys open the pause menu. %ZERO% and the other digits are keys too.")]
    help_de = [("Zielen", "%LEFT% und %RIGHT% drehen die Richtung. Der Pfeil zeigt, wohin der Ball fliegt."),
               ("Schläger", "%UP% und %DOWN% wechseln den Schläger. Lange Schläger schlagen weit."),
               ("Schwung", "%FIRE% spricht den Ball an, %FIRE% noch einmal startet den Schwung."),
               ("Kraft", "Die Anzeige steigt. %FIRE% legt die Kraft des Schlags fest."),
               ("Genauigkeit", "Die Anzeige kommt zurück. %FIRE% auf der Marke gibt einen geraden Schlag."),
               ("Schlagart", "%STAR% und die Schlagtaste wechseln die Art des Schlags."),
               ("Putten", "Auf dem Grün schlägt der Putter so fest, wie die Anzeige steht."),
               ("", ""),
               ("Menü", "Die Softkeys öffnen das Pausenmenü. %ZERO% und die anderen Ziffern sind auch Tasten.")]
    for i, (head, body) in enumerate(help_de if de else help_en):
        if head:
            t[137 + i], t[146 + i] = head, body
    t[155], t[157] = E("Stroke play", "Zählspiel"), E("Every stroke counts. Beat the rival's total over the course.",
                                                       "Jeder Schlag zählt. Schlage die Gesamtzahl des Gegners.")
    t[156], t[158] = E("Match play", "Lochspiel"), E("Each hole is won or lost on its own. Win more holes than your opponent.",
                                                      "Jedes Loch wird einzeln gewonnen. Gewinne mehr Löcher als dein Gegner.")
    t[159], t[160], t[161] = "Sam", "Alex", "Kim"
    for level in range(12):              # 282 is the out-of-bounds text
        t[270 + level] = E("Two holes by the water. Mind the pond.", "Zwei Löcher am Wasser. Achte auf den Teich.")
    for level in range(13):
        t[247 + level] = ("Platz %d" if de else "Course %d") % (level + 1)
        t[199 + 2 * level] = ("Pokal %d" if de else "Trophy %d") % (level + 1)
        t[200 + 2 * level] = ("Für den Sieg auf Platz %d." if de else "For winning course %d.") % (level + 1)
    return t


def text_file(t, count=362):
    """short count, then per record: flags (1 = Latin-1), short length, chars; 0 = empty record."""
    data = struct.pack(">h", count)
    for i in range(count):
        s = t.get(i)
        data += b"\0" if s is None else b"\x01" + struct.pack(">h", len(s)) + s.encode("latin-1")
    return data


# ---------------------------------------------------------------- menus and key map

def item(text, action):      # selectable item; FIRE runs its action
    return [0x03000104, text, 0, action]


def label(text):
    return [0x02000004, text, 0, 0]


def softkey(text, left, action):
    return [0x00000004, text, 1 if left else 0, action]




def side(right, action):      # action of the left/right key
    return [0x04000003, 1 if right else 0, action]


def title(text):             # title line of a kind-2 menu
    return [0x01000004, text, 0, 0]


def menu(*records, kind=2):  # [record count, return slot, kind, records...]; kind 2 plays the music
    return [len(records), 0, kind] + [w for r in records for w in r]


def option(text, bit):       # shows On/Off for option bit; FIRE or left/right toggles it
    return [0x0300B104, text, 0, 0x00050000 | bit]


BACK = softkey(10, False, 0x00010006)                             # right soft key: main menu
RESUME = 0x000C0007                                                  # state 7: back to the hole

MENUS = {
    0: menu(item(20, 0x000D0000), item(21, 0x000D0001), kind=0),   # language
    1: menu(item(22, 0x00070004), kind=0),                          # start: tutorial off, then title
    # main menu
    6: menu(item(26, 0x0001000C), item(27, 0x0001000E), item(28, 0x00010015), item(29, 0x00010004),
            item(30, 0x00010003), item(31, 0x0001000B), item(34, 0x00150000), item(36, 0x00010002),
            item(24, 0x00040000)),
    2: menu(item(37, 0x00170000), item(38, 0x00220000), item(51, 0x00010005), item(39, 0x00190000),
            item(40, 0x000C0003), BACK),                             # more
    3: menu([0x06002004, 0, 0, 0], BACK),                            # help pages 137+/146+
    4: menu(option(41, 0), option(42, 1), option(43, 4),            # options; leaving menu 4 saves
            side(False, 0x00020000), side(True, 0x00020000), BACK),
    5: menu([0x06008004, 0, 0, 0], softkey(10, False, 0x00010002)),  # rules pages 155+/157+
    7: menu(label(59), item(5, 0x00010006), item(49, RESUME), kind=0),     # leave practice
    8: menu(label(60), item(5, 0x002D0000), item(49, RESUME), kind=0),     # leave the night round
    10: menu([0x05001004, 34, 0, 0], BACK),                          # card list: FIRE opens a card
    11: menu([0x05001004, 31, 0, 0], BACK),                          # statistics
    12: menu(title(66), label(69), [0x05008004, 68, 0, 0],          # level intro and rating
             softkey(26, True, 0x00200000), softkey(5, False, 0x00010006)),
    13: menu(title(74), [0x05002004, 74, 0, 0],                     # card detail
             softkey(9, True, -1), softkey(10, False, 0x00030000)),
    14: menu([0x05001004, 27, 0, 0], softkey(11, True, 0x00210000), BACK),   # course list
    15: menu(label(58), softkey(9, True, 0x00010002)),              # no night round yet
    16: menu(label(55), softkey(9, True, 0x00010002)),              # nothing to reset
    17: menu(label(53), item(54, 0x00080000), item(10, 0x00010002)),  # reset progress?
    19: menu(label(-1001), label(-1002), item(-1000, 0x00090000), BACK),   # about / operator
    20: menu(label(57), [0x03000904, 46, 0, 0x00120000],            # name entry
             softkey(14, True, 0x00120000), softkey(10, False, 0x00010006)),
    21: menu(label(67), [0x03000504, 44, 0, 0x00100000], [0x03000304, 45, 0, 0x000F0000],
             item(46, 0x002E0000), side(False, 0x00020000), side(True, 0x00020000), BACK),  # golfer
    22: menu(label(56), softkey(9, True, 0x00130000)),              # name saved: save, card list
    24: menu(label(50), item(49, RESUME), option(41, 0), option(42, 1), item(32, 0x00160000),
             item(23, 0x001D0000), softkey(10, False, RESUME), kind=0),     # pause
    25: menu(label(134), item(136, 0x001C0000), item(49, RESUME), kind=0),  # leave the round?
    26: menu(label(61), item(49, RESUME), [0x03010104, 62, 0, 0x001E0000],
             [0x03020104, 63, 0, 0x001F0000], kind=0),               # cheats
}

# MicroEmulator key codes -> game key bits
KEYS = [(-1, 0x40000), (-2, 0x80000), (-3, 0x10000), (-4, 0x20000), (-5, 0x100000),
        (-6, 0x1000000), (-7, 0x2000000), (42, 0x400), (35, 0x800)] + [(48 + d, 1 << d) for d in range(10)]


# ---------------------------------------------------------------- resources

def resources():
    r = {}
    blank = {0: (128, 160), 1: (128, 160), 2: (128, 160),            # splashes, title
             6: (9, 9), 7: (9, 9), 8: (9, 9), 9: (9, 9), 10: (7, 4), 12: (5, 5),   # soft keys, arrow, "more"
             14: (16, 24), 16: (16, 24), 31: (12, 12), 33: (5, 5), 35: (8, 8),
             64: (6, 6), 66: (6, 6), 68: (128, 16), 70: (128, 16),    # tee markers, backdrops
             74: (3, 5), 76: (3, 5), 78: (5, 7),                        # mini-map golfer and flag
             81: (56, 56), 82: (56, 56), 83: (56, 56), 84: (56, 56),    # swing dial and overlays
             86: (12, 12), 88: (12, 12), 90: (7, 7), 92: (7, 7), 94: (7, 7), 96: (7, 7)}
    for rid, (w, h) in blank.items():
        r[rid] = png(w, h)
    chars = "".join(chr(c) for c in range(33, 127)) + "ÄÖÜäöüß"
    r[3], r[4], r[5] = font(chars)
    # golfer swing sprite: 15 blank 16x24 frames, palette 18 + golfer
    r[98] = indexed(240, 24, 15, 1, [(16 * i, 0, 16, 24) for i in range(15)], [0] * (240 * 24), 1)
    for rid in range(18, 30):
        r[rid] = palette(0, 0xFFFFFFFF)
    r[38] = b""                                           # no level icons
    r[43] = bytes(23)                                     # card category 0 for cards 0..22
    r[45] = b"".join(bytes([0, 0, level, 0xFF]) for level in range(13))   # win on level l awards card l
    for rid in range(46, 64):
        r[rid] = b""                                      # placeholder group rid-46: the texts with %g%
    r[46] = ints(56)                                      # %0% player name
    r[62] = ints(66, 237, 238, 242)                       # %16% level name
    r[63] = ints(69)                                      # %17% match/stroke play and level intro
    r[30] = shorts(*[ord(c) for c in " ABCDEFGHIJKLMNOPQRSTUVWXYZ"])   # name-entry alphabet; 0 is blank
    r[39], r[41] = png(12, 12), png(12, 12)               # rating stars: empty, full
    r[44] = ints(*[-1] * 20, 0x00160000, 0x00200000, -1)  # card detail's OK: 20 play on, 21 next course
    r[199] = wav()                                        # menu music
    r[80] = ints(0xFFFFFF, 0xFFFF40, 0xFF8040, 0xFF80FF, 0x80FFFF, 0x505050, 0x606020, 0x603020, 0x602060, 0x206060)
    r[85] = bytes(6)
    # tutorial script (level 0 with option bit 4): pairs (text id, flags); 2 brings the tips on screen
    # (a banner leaves them off it), 0x80000 waits for FIRE, 0x100000 lets key 0 end it; the last
    # step (4 | 0x100000) ends the tutorial and play goes on
    r[102] = ints(129, 2, 129, 0x180000, 130, 0x180000, 131, 0x180000, -1, 0x100004)
    terrain = {0: (0xD0, 75, 90, 3), 1: (0xF0, 95, 100, 2), 2: (0x60, 40, 65, 6), 3: (0x80, 100, 100, 2),
               4: (0xF8, 90, 100, 2), 5: (0xA0, 50, 70, 3), 6: (0xF0, 100, 100, 2), 7: (0xF0, 100, 100, 2),
               8: (0xF4, 100, 100, 2), 9: (0xA0, 50, 70, 3), 10: (0xD0, 75, 90, 3)}
    r[103] = b"".join(bytes([f, lo, hi, damp, 0]) for f, lo, hi, damp in terrain.values())
    # hole ids 1..18 (practice plays a random one of the 18) reuse the holes of HOLES in turn
    r[106] = bytes([HOLES[k % len(HOLES)]["par"] for k in range(18)])
    for level in range(13):
        # stroke play over holes 1..n against one rival (text 159), who takes RIVAL strokes over par a hole;
        # course 3 (level 2) is match play (type 2) against Alex (text 160), one over par a hole
        # practice (level 12) plays a random one of the 18 hole slots, so its row holds all 18 hole ids
        kind, rival = (2, 1) if level == MATCH_LEVEL else (0, RIVAL)
        count = 18 if level == 12 else len(HOLES)
        r[107 + level] = ints(kind, count, *range(1, count + 1), *[rival] * count)
        r[120 + level] = ints(0, min(level, 4), 0, 0, 0, 0, 0, 0, 0, 0)   # ball colour, rating (stars), 8 params
    # terrain colours by type 0..13 (12/13 fairway stripes, 10 green check): base and lit
    base = [0x1E5A14, 0x2E8A22, 0xB0A060, 0x1A48A0, 0x808080, 0x124010, 0x2E8A22, 0x30902A,
            0x2E9A2E, 0x1E4A18, 0x36A636, 0x1E5A14, 0x2E8A22, 0x38962A]
    lit = [min(c + 0x303030, 0xFFFFFF) & 0xFFFFFF for c in base]
    r[133], r[134], r[135], r[136] = ints(*base), ints(*base), ints(*lit), ints(*lit)
    r[137] = ints(0x90C8F8, 0x8898A8)                     # sky: dry, rain
    r[142] = ints(*[1 if l == MATCH_LEVEL else 0 for l in range(13)])   # opponent names: text 159 + n
    r[198] = ints(*[HOLE_BASE + 3 * (k % len(HOLES)) + j for k in range(18) for j in (0, 1)])
    r[161] = ints(*[HOLE_BASE + 3 * (k % len(HOLES)) + 2 for k in range(18)])
    for k, hole in enumerate(HOLES):
        r[HOLE_BASE + 3 * k], r[HOLE_BASE + 3 * k + 1], r[HOLE_BASE + 3 * k + 2] = hole_files(hole)
    return r


def resmap(res):
    count = HOLE_BASE + 3 * len(HOLES)
    data = bytes([0, 6]) + struct.pack(">i", count) + "".join(LANGS).ljust(10, "\0").encode("ascii")
    data += (b"\xff" + ints(0, 0)) * 6                   # 6 packs, all disabled (file number -1)
    for rid in range(count):
        data += b"\xff" + ints(0, len(res[rid])) if rid in res else b"\x00" + ints(0, 0)
    data += bytes([len(KEYS)]) + b"".join(struct.pack(">hi", k, bits) for k, bits in KEYS)
    tables = max(MENUS) + 1
    data += bytes([tables])
    for i in range(tables):
        words = MENUS.get(i, [])
        data += ints(len(words), *words)
    return data


def main():
    res = resources()
    os.makedirs(OUT, exist_ok=True)
    files = {"resmap": resmap(res), "gmg.png": png(64, 32)}   # about: the operator logo placeholder
    files.update({"ur%d" % rid: data for rid, data in res.items()})
    files.update({code: text_file(texts(code)) for code in LANGS})
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    print("wrote %d files to %s" % (len(files), os.path.normpath(OUT)))


if __name__ == "__main__":
    main()
