package unnamed;

import com.cyreria.GameProperties;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// 遊戯画面
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
  
  private static final int MAX_OBJECTS = 256;
  private static final int MAX_GRAPHICS = 128;
  
  private static byte[] soundData;
  private static byte[] levelData;
  private static int[] angleTable;
  private static Class resourceClass;
  
  private int[] lookupTable = new int[MAX_OBJECTS];
  private byte[][] dataChunks = new byte[MAX_GRAPHICS][];
  
  private static Font[] fonts = new Font[2];
  private static int[] fontWidths = new int[2];
  private static int[] fontIds = new int[2];
  private static short[][] charMaps = new short[2][];
  private static int currentFont = -1;
  private static long keepAliveTime;
  private int frameRate = 60;
  
  private int[] palette = { 589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1, 1667327590, -1 };
  private byte[][] dataChunks2 = new byte[1][];
  private int[] volumes = new int[1];
  // プレイヤ群
  private Player[] players = new Player[1];
  private int[] playerStates = new int[1];
  private int[] playerVolumes = new int[1];
    
  public ResourceLoader host;
  
  private static int gameState;
  private static int cameraY;
  private static int menuFlags = 1;
  private static String bottomText;
  private static int health;
  private static int cursorX2;
  private static int angleSeed;
  private static int[] columnHeights;
    
  private int[] currentTable;
  private int currentIndex;
  private int currentItem;
  
  private static int keyState;
  private static int cursorX3;
  private static int keyReleased;
  private static int cursorY2;
  private static int levelIndex;

  private static int lastKey = -1;
  private static int cursorY3 = -1;
  private static byte activeSlot = -1;

  private static int fontId;
  private static int highlightFlag;
  private static int cursorFrame;
  private static int attackPower;

  private static int[] imageIds = new int[76];
  private static byte[] objectTable;
  private static byte[] levelStats = new byte[2];
  private static byte[] bonusStats = new byte[2];
  private static int targetX, targetY;

  private static int delayTicks;
  private static int aimX, aimY;

  private static int envelopeLevel;
  
  private static int velX, velY;
  private static int amplitude;
  private static int terrainType;
  private static int boostTicks = 0;
  private static int boostX, boostY;
  private static int startX, startY;
  private static int aimAngle;
  private static int gain;
  private static int curvature;
  private static boolean demoMode;
  private static int effectFlags;
  private static boolean hardMode = false;
  private static short bestTile;
  private static byte aiMove;
  private static byte aiFlag;
  private static byte boost;

  private static byte fogDensity;
  private static int cloudOffset;
  private static int cloudSpeed;
  private static byte[] config = new byte[4];
  private static byte startState;
  private static byte checksum;

  private static Image logoImage;
  private static String[] defaultLabels;
  private static String[] buttonLabels;
  private static String exitMessage;
  private static String aboutText;
  
  // 打球の初速を計算する
  private void computeGain(boolean playerShooter) {
    // The base launch strength grows with config[0], levelStats[1] and bonusStats[0]. For example,
    // all zero gives 1300.
    int g = 1300 + (config[0] * 12 + levelStats[1] * 10 + (bonusStats[0] << 3));

    if (playerShooter) {
      if (gain <= 256 && aiMove != 16) {
        // A gain of 256 or less is shaped by the curve 1 - (1 - gain/256)^2 in 1/256 units. For
        // example, gain 128 keeps 192/256 of g.
        g = g * (256 - ((256 - gain) * (256 - gain) >> 8)) >> 8;
      } else {
        g = (g * gain) >> 8;
      }
      if (hardMode) {
        g >>= 2;
      }
    } else if (aiMove != 16) {
      if (aiFlag == 1) {
        g = g * 244 >> 8;
      } else if (aiFlag == 2) {
        g = g * 228 >> 8;
      } else if (aiFlag == 4) {
        g >>= 1;
      }
    }

    if (playerShooter) {
      int g2 = shotAccuracy(aimAngle);
      // Accuracy is a percentage and is shaped the same way. For example, accuracy 80 keeps 96
      // percent of g.
      g = g * (100 - ((100 - g2) * (100 - g2)) / 100) / 100;
    }
    if (boost > 0 && aiMove != 16) {
      g = g * 254 >> 8;
    }

    int power;
    int v;
    if (aiMove <= 4) {
      int loft = 11 + 3 * aiMove;
      // Lofted shots lose horizontal power by the cosine of their launch angle. The shift by 18
      // removes 10 bits from the cosine and 8 bits from the fixed-point gain.
      power = g * 350 * cosDegrees((loft << 1) - 5) >> 18;
      v = 15 + (loft - 15 >> 1);
    } else if (aiMove != 16) {
      int loft = aiMove <= 13 ? (aiMove << 2) - 5 : aiMove * 6 - 32;
      power = g * 280 * cosDegrees(loft + 5) >> 18;
      v = 25 + (loft - 25 >> 1);
    } else {
      v = 0;
      power = g * 200 >> 8;
    }

    if (aiMove != 16) {
      if (aiFlag == 1) {
        v >>= 1;
      } else if (aiFlag == 2) {
        v = 50 - ((50 - v) * 7 >> 3);
      }
    }
    if (aiFlag == 4 && playerShooter) {
      v = 5;
      power = power * 320 >> 8;
    }
    if (aiFlag == 3 && playerShooter) {
      v = v * 288 >> 8;
    }

    // bestTile stores a heading in its upper bits; the AI always aims straight at 180 degrees.
    int a = playerShooter ? bestTile >> 4 : 180;
    if (playerShooter) {
      int h = shotAccuracy(aimAngle);
      boolean b = false;
      if (demoMode && (effectFlags & 8192) != 0 && aiFlag != 2) {
        b = true;
        h = 0;
      }

      if (h != 100) {
        if (gain > 256) {
          h = h * (512 - gain) >> 8;
        }

        int i = random(101);
        // A roll at or above the adjusted accuracy is a miss shot, so config[3] lowers the chance
        // of a miss. Power and loft are scaled by how far the roll overshot, and the heading gets
        // a random spread of up to ±v2 degrees.
        if ((i -= config[3] << 1) >= h) {
          if (b) {
            power = power * 40 / 100;
            v = v * 40 / 100;
            a += 16;
            curvature += 8;
          } else {
            power = power * (120 - i) / (120 - h);
            v = v * (150 - i) / (150 - h);
            int v2 = 16 - ((config[2] << 1) - config[3] >> 1);
            int vv = random((v2 << 1) + 1) - v2;
            a += vv;
            curvature += vv >> 1;
          }
        }
      }
    }
    
    if (aiFlag == 3 && playerShooter) {
      boostTicks =  4;
    }
    // The horizontal velocity is the product of heading sin/cos and loft cosine, each 1024-scaled.
    // The shifts by 2 and 10 keep the product in range.
    velX = ((power * sinDegrees(a) >> 2) * cosDegrees(v)) >> 10;
    velY = ((power * -cosDegrees(a) >> 2) * cosDegrees(v)) >> 10;
    amplitude = ((power * sinDegrees(v) >> 2) / 3);
    if (boostTicks != 0) {
      int gg = (v - 31) * 29 + 654;
      boostX = (gg * sinDegrees(a) >> 2) * cosDegrees(v) >> 14;
      boostY = (gg * -cosDegrees(a) >> 2) * cosDegrees(v) >> 14;
    }
    if (playerShooter) {
      velX = velX * 2 / 5;
      velY = velY * 2 / 5;
      amplitude /= 5;
      // The vertical speed is corrected by the terrain height difference across one step, so
      // slopes change the apex.
      amplitude += (lookupTerrainHeight(cloudOffset + (velX >> 8), cloudSpeed + (velY >> 8)) - lookupTerrainHeight(cloudOffset, cloudSpeed)) << 8;
    }
  }

  // 周囲の着地点をランダムに選ぶ
  private void chooseTarget() {
    int r = 0;
    int a = random(360);
    // After every 10 rejected distances a new direction is drawn, so the search cannot stay stuck
    // on one blocked bearing. It repeats until the zone is not one of the excluded types.
    do {
      if (++r >= 10) { a = random(360); r = 0; }
      int g = 20 + random(160);
      g = g*2/5;
      cloudOffset = targetX + (cosDegrees(a) * g >> 2);
      cloudSpeed = targetY + (sinDegrees(a) * g >> 2);
      terrainType = getZoneAt(cloudOffset, cloudSpeed);
    } while(terrainType == 8 || terrainType == -2 || terrainType == 9 || terrainType == 5 || terrainType == 3);
    fogDensity = (byte)lookupTerrainVolume(amplitude >> 8);
    startX = cloudOffset;
    startY = cloudSpeed;
    aimAngle = fogDensity;
  }

  // 地形 8 の地点をランダムに選ぶ
  private void chooseFarTarget() {
    int r = 0;
    int a = random(360);
    do {
      if (++r >= 10) { a = random(360); r = 0; }
      int g = 2+random(20);
      cloudOffset = targetX + (cosDegrees(a) * g >> 4);
      cloudSpeed = targetY + (sinDegrees(a) * g >> 4);
    } while(getZoneAt(cloudOffset, cloudSpeed) != 8);
    fogDensity = 100;
    startX = cloudOffset;
    startY = cloudSpeed;
    aimAngle = fogDensity;
  }

  private static int lookupTerrainVolume(int height) {
    // The mod-257 term adds pseudo-random spread from the current velocity, and the result is
    // clamped to 0..256. It then interpolates between two per-terrain bounds stored in five-byte
    // rows of objectTable.
    int v = ((velX + velY) % 257 - (height << 1));
    if (v < 0) v = 0;
    else if (v > 256) v = 256;
    v = objectTable[terrainType * 5 + 1] + ((objectTable[terrainType * 5 + 2] - objectTable[terrainType * 5 + 1]) * v >> 8);
    if (boost > 0 && v != 100) {
      v = (v * 224) >> 8;
    }
    return v;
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
    if ((levelIndex & 2) != 0) {
      ResourceLoader.device.vibrate(duration);
      if(duration > 0) {
        keepAliveTime = System.currentTimeMillis() + duration;
      } else {
        keepAliveTime = 0;
      }
    }
  }

  // 音を開始
  private void playSound(int soundKey, int volume, int times) {
    int v;
    // Nothing plays when sound is off in levelIndex bit 0, or when the same key was just
    // requested. lastKey suppresses immediate repeats until stopSound clears it.
    if (((levelIndex & 1)>0) && lastKey!=soundKey) {
      if (soundKey >= 0) {
        int priority = 1;
        int i = -1;
        int playing = 0;
        for(v = 0; v < 1; v++) {
          if ((players[v] != null)) {
            if(isPlayingState(players[v].getState())) {
              ++playing;
              if (priority > playerVolumes[0]) i=0;
            }
          }
        }

        int p = allocatePlayer(soundKey);
        if (p != -1) {
          startPlayer(p);
          boolean b = true;
          if (playing >= 1) {
              if (i != -1) {
                  stopPlayer(0);
              } else {
                  b = false;
              }
          }
          if (b) {
              // Zero times means an endless loop, since MIDP setLoopCount takes -1 for that.
              playerStates[p] = (times==0)?-1:times;
              try {
                  // 400 is Player.STARTED. The player is stopped first so that rewinding and
                  // restarting work on it.
                  if (players[p].getState() == 400) {
                      players[p].stop();
                  }
                  // ループ回数を設定
                  players[p].setLoopCount(playerStates[p]);
                  // 音量を設定
                  try {
                      ((VolumeControl) ((Controllable) players[p]).
                          getControl("VolumeControl")).setLevel(frameRate);
                  } catch(Exception e) { }
                  try {
                      players[p].setMediaTime(0L);
                  } catch(Exception e) { }
                  // 再生開始
                  players[p].start();
              } catch(Exception e) { }
          }
        }
      }
      lastKey = soundKey;
    }
  }
  
  // 音を停止
  private void stopSound(int soundKey) {
    for(int i = 0; i < 1; i++) {
      if (players[i] != null)
        if (volumes[i] == soundKey) {
          stopPlayer(i);
      }
    }

    cursorY3 = -1;
    lastKey = -1;
  }

  private static String substitutePlaceholder(int index, String message, String arg) {
    if (message.indexOf("%") == -1) {
      return message;
    }
    // A placeholder "%n%" is 3 characters long for one-digit n and 4 characters for two-digit n.
    // The text after it is appended only when the placeholder is not at the end.
    byte b = index < 10 ?(byte)3 : (byte)4;
    int i = message.indexOf("%" + index + "%");
    String s = message.substring(0, i) + arg;
    if (i != message.length() - b) {
      s += message.substring(i + b);
    }

    return s;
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
      int spaceWidth = fontWidth == -1 ? charWidth2(currentFont, ' ') : fontWidth;
      int font = fontIds[currentFont];
      int width = frameMetric(font, 0, 0, 4);
      if ((align & 9) != 0) {
        if (fontWidth == -1) {
          int textWidth = 0;
          for(int i = 0; i < length; i++) {
            textWidth += charWidth2(currentFont, text != null ? text.charAt(index + i) : characters[index + i]);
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
          int charIndex = indexOfChar(currentFont, c);
          if (charIndex != -1) {
            int charOffset = frameMetric(font, charIndex, 0, 8);
            drawFrame(graphics, font, charIndex, x - charOffset % width, y, 20);
            if (fontWidth == -1) {
              x += charWidth2(currentFont, c);
            } else {
              x += fontWidth;
            }
          }
        }
      }
      return;
    }
    graphics.setColor(fontWidths[currentFont]);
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
  private int charWidth2(int fontSize, char i) {
    if (fonts[fontSize] == null) {
      if (i == ' ') {
        // The high byte of charMaps[n][1] is a signed spacing added to every glyph, and the low
        // byte is the width of a space.
        return (byte)(charMaps[fontSize][1]>>8) + (charMaps[fontSize][1] & 255);
      }
      return (byte)(charMaps[fontSize][1]>>8) + frameMetric(fontIds[fontSize], indexOfChar(fontSize, i), 0, 6);
    } else {
      return fonts[fontSize].charWidth(i);
    }
  }

  private int fontHeight(int fontSize) {
    int height;
    if (fonts[fontSize] == null) {
      height = frameMetric(fontIds[fontSize], 0, 0, 5);
    } else {
      height = fonts[fontSize].getHeight();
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
        if ((volumes[i] == key && (dataChunks2[i] != null || players[i] != null)))  {
          return 0;
        }
      }
      for(i = 0; i < 1; i++) {
        if ((dataChunks2[i] == null && players[i] == null)
            && (dataChunks2[i] = getImageData(key)) != null) {
          volumes[i] = key;
          startPlayer(i);
          return 0;
        }
      }
    }
    return -1;
  }

  // オペレータ設定を読み込む
  private void loadOperatorSettings() {
    try { checksum = (byte)Integer.parseInt(readProperty("Operator-Mode")); } catch(Exception e) { }
    defaultLabels = loadStringArray("Operator-Message");
    buttonLabels = loadStringArray("Operator-Prompt");
    exitMessage = unescapeUnicode(readProperty("Operator-Menu"));
    aboutText = readProperty("Operator-URL");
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
    String[] s = null;
    String ss = readProperty(key);
    if (ss != null) {
      ss = unescapeUnicode(ss);
      if (ss != null) {
        s = wrapText(ss, fontId, 116);
      }
    }
    return s;
  }
  
  private String readProperty(String key) {
    String value = null;
    try {
      if ((value = GameProperties.instance.getGameProperty(key,1)) == null) {
        // A property is looked up first by its plain key, then by its locale-suffixed key, then by
        // the "-gn" fallback.
        if ((value = GameProperties.instance.getGameProperty(key + "-" + lookupString(startState < 0 ? 0 : startState),1)) == null) {
            value = GameProperties.instance.getGameProperty(key+"-gn",1);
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

  private void loadSizeTable(int size) {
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

    // The same sound is restarted only when menuFlags bit 16 is set; otherwise a repeated request
    // is ignored.
    if (cursorY3 != soundKey || (menuFlags & 16) != 0) {
      stopSound(cursorY3);
      playSound(soundKey, 0, 0);
      cursorY3 = soundKey;
    }
  }

  private void releaseSound() {
    if (cursorY3 == -1) return;
    stopSound(cursorY3);
    cursorY3 = -1;
  }
  
  // 経過時間に応じて状態を進める
  private synchronized void advance(long time) {
    if (gameState == 2) {
      highlightFlag += time;
      // highlightFlag accumulates milliseconds. Every 2000 ms the screen advances, and after two
      // frames the next action is scheduled.
      if (highlightFlag >= 2000) {
        ++cursorFrame;
        if (cursorFrame < 2) { setMode(268435458); highlightFlag = 0; }
        else {
          if (startState==-1) scheduleAction(0,256);
          else scheduleAction(1,256);
        }
      }
    }
    if (gameState == 12) {
      long dt = time;
      boolean ignoreDMY = demoMode && (effectFlags & 536870912+268435456)!=0;
      if (!ignoreDMY) {
        if (attackPower == 2) {
          // The value rises by about 32 per 200 ms and is capped just above envelopeLevel + 32.
          int v = aimX+(32*(int)dt+1)/200;
          if (v > envelopeLevel+32) v = envelopeLevel+33;
          aimX=v; aimY=v;
        } else if (attackPower == 3) {
          int c = 256*delayTicks/180;
          // The rise rate depends on whether aimY is above envelopeLevel. The cap grows with
          // delayTicks, at 256 per 180 ticks.
          int v = aimY > envelopeLevel ? (aimY>>1) - 96 : (aimY>>5) + 32;
          v = aimX+(v*(int)dt+1)/200;
          if (v > (envelopeLevel+32)*2 + c) v = (envelopeLevel+32)*2 + c;
          aimX = v;
        }
      }
    }
  }

}
