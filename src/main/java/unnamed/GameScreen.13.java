package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
	private static byte[] resourceBytes;
	private static byte[] scratchBytes;
	private int[][] frameTable;
	private static int[] sharedInts;
	private int[] imageKeys = new int[256];
	private int[] lookupTable = new int[256];
	private boolean[] frameLoaded = new boolean[128];
	private static Font[] fonts = new Font[2];
	private static short[][] charMaps = new short[2][];
	private static byte[][] dataBlocks;
	private int[] palette = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1, 1667327590, -1};
	private int[] volumes = new int[1];
	private int[] playerStates = new int[1];
	private static int flagsA;
	private static String titleText;
	private static String bottomText;
	private static long lastTickTime;
	private static int frameCount;
	private int[] currentTable;
	private int currentIndex;
	private int currentItem;
	private static byte[] cardSlots;
	private static int keyReleased;
	private static int keyPressed;
	private static int keyHeld;
	private static int flagsR;
	private static int bonusValue;
	private static char[] charBuffer;
	private static int lastKey = -1;
	private static int repeatKey = -1;
	private static byte activeSlot = -1;
	private static int counterV;
	private static int counterW;
	private static int counterX;
	private static int counterY;
	private static int counterZ;
	private static byte[] cardValues;
	private static byte cursorIndex;
	private static short[][] frames;
	private static int lineHeight;
	private static Image backBuffer;
	private static Graphics canvasGraphics;
	private static short baseValue;
	private static int currentTrack = -1;
	private static byte currentLevel;
	private static String[] hintTexts;
	private static int scrollOffset;
	private static int activeTrack = -1;
	private static int[][] levelTable;
	private static int[][] cardTable;
	private static byte focusIndex;
	private static byte selectedSlot;
	private static short[] cardScores = new short[18];
	private static byte savedStage;
	private static byte savedAction;
	private static boolean nightMode;
	private static byte startState;
	private static int[][] dialogChoices;
	private static int dialogIndex;
	private static byte directionDelta;
	private static boolean hasBonus;
	private static String[][] creditLines;
	private static int creditIndex;
	private static char[] alphabet;
	private static int creditRows;
	private static int[] previewIds;
	private static byte readyFlag;
	private static byte bonusBase;
	private static byte achievementFlags;
	private static byte launchMode;
	private static Image logoImage;
	private static String exitMessage;
	private static String aboutText;

	private void drawScrollableMenu(Graphics g,int posX,int posY,int width,int height,int unusedStart,boolean useScroll) {
		if(height<6) height=6;
		fillBox(g,posX,posY,120,height,27);

		int innerH = height - 4;
		if(creditLines!=null&&creditLines.length!=0){
			// Without scrolling, the list is the focused entry's lines from index 2 onward; the
			// first two are not drawn. With scrolling, each entry shows its first line.
			int contentHeight = (useScroll?creditLines.length:creditLines[focusIndex].length-2) * lineHeight;

			if(useScroll){
				// Once the focused line would pass the middle of the inner area, the list scrolls
				// so the focused line stays near the middle.
				if(focusIndex*lineHeight>innerH>>1){
					// scrollOffset is kept in 24.8 fixed point. Only the whole part is used, via
					// >>8.
					scrollOffset=-(focusIndex-(innerH/lineHeight>>1))*lineHeight<<8;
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
			for(int i = (useScroll?0:2);i<(useScroll?creditLines.length:creditLines[focusIndex].length);i++){
				// Only lines that are at least partly inside the box, with a margin of one line
				// height either way, are drawn.
				if(y>=posY+2-lineHeight && y<posY+2+height-2+lineHeight){
					String text = (useScroll?creditLines[i][0]:creditLines[focusIndex][i]);
					int shift = 0;
					int textWidth = measureWidth(counterV, text);
					g.setClip(posX,posY+2, 112, innerH+2);
					if(useScroll&&i==focusIndex&&creditLines!=null&&creditLines.length>0){
						g.setColor(0x0F4800);
						g.fillRect(posX, y, 112, 12);
						// the selected line scrolls sideways when it is too wide
						shift = calcBonus(112,textWidth+2);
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
					currentLevel=savedStage;
					selectedSlot=savedAction;
				}
				// hasBonus is set only when the 2818048 variant reaches this shared path.
				hasBonus=(command&0xFF0000)==2818048;
				if(currentIndex==4){
					saveState();
				}
				scheduleAction(command&0xFFFF,256);
				if((command&0xFF0000)==720896){
					// The shift is arithmetic, so a value with bit 31 set gives a negative index.
					currentItem=(command&~0xFFFFFF)>>28;
					return;
				}
			break;

			case 131072:
				if(currentIndex==10){
					if(cardSlots!=null){
						cardSlots[focusIndex]&=~0x80;
						if((cardSlots[focusIndex]&0x7F)==22){
							scheduleAction(14,256);
							return;
						}
						scheduleAction(13,256);
						return;
					}
					break;
				}
				// For any other screen, the command stored three ints past the current item's
				// entry is run again.
				dispatchCommand(currentTable[findCurrentItem(currentItem)+3]);
			return;

			case 196608:
				swapCurrentEntry();
			return;

			case 262144:
				saveState();
				shutdown();
			return;

			case 327680:
				// The argument is a bit index in flagsR, so it must be below 32. Bit 0 toggling
				// also releases the sound.
				flagsR^=1<<(command&0xFFFF);
				if((command&0xFFFF)==0){
					releaseSound();
					return;
				}
			break;

			case 393216:
				flagsR|=1<<(command&0xFFFF);
				counterX=0;
				counterW=0;
				setHeader((String)null,(String)null);
				setMode((launchMode==3?3:4)|0x10000000);
			return;

			case 458752:
				flagsR&=~(1<<(command&0xFFFF));
				counterX=0;
				counterW=0;
				setHeader((String)null,(String)null);
				setMode((launchMode==3?3:4)|0x10000000);
			return;

			case 524288:
				setMode(0x10000000|15);
			return;

			case 589824:
			{
				boolean adAvailable = false;
				if(aboutText!=null){
					adAvailable = isResourceAvailable(aboutText);
				}
				if(adAvailable){
					if(launchMode==1){
						shutdown();
						return;
					}
					scheduleAction(6,256);
					return;
				}
				// When the resource is absent, the menu entry's command is rewritten to 0x10006, a
				// 65536-type command with argument 6.
				frameTable[19][findItemOffset(19,2)+3]=0x10006;
				setMode(0x10000000|3);
				return;
			}

			case 655360:
				counterX=0;
				setMode(0x10000000|4);
				logoImage=null;
			break;

			case 786432:
				setMode(command&0xFFFF|0x10000000);
			return;

			case 851968:
				loadSprites(command&0xFFFF);
				// A startState of -1 means no start selection has been made yet.
				if(startState==-1){
					scheduleAction(1,256);
				}else{
					swapCurrentEntry();
				}
				startState=(byte)(command&0xFFFF);
				loadOperatorSettings();
			return;

			case 983040:
				// Bit 8 of bonusValue is toggled. Adding 255<<8 mod 512 is the same as subtracting
				// 1, so either direction flips it. previewIds holds two ids per player, and this
				// bit picks one.
				bonusValue=(bonusValue&~0xFF00)+((bonusValue&0xFF00)+((directionDelta<0?255:1)<<8))%512;
				currentTrack=previewIds[((bonusValue&0xFF)<<1)+(bonusValue>>8&1)];
			return;

			case 1048576:
			{
				int playerIndex = (bonusValue&0xFF)+directionDelta;
				// Going left from player 0 wraps to 5, and %6 wraps 6 back to 0, so the index
				// stays in 0..5.
				if(playerIndex<0) playerIndex=5;
				bonusValue=(bonusValue&~0xFF)+playerIndex%6;
				currentTrack=previewIds[((bonusValue&0xFF)<<1)+(bonusValue>>8&1)];
				return;
			}

			case 1179648:
				if(charBuffer[0]!=' '){
					// Bit 31 records that a name was entered, and the 1376256 case checks it. A
					// blank first character means no name.
					bonusValue|=0x80000000;
					scheduleAction(22,256);
					return;
				}
			break;

			case 1245184:
				for(int i = 0;i<6;i++){
					releaseImage(previewIds[i<<1]);
					releaseImage(previewIds[(i<<1)+1]);
				}
				previewIds=null;
				setMode(0x10000000|13);
			return;

			case 1310720:
				readyFlag=0;
				// falls through
			case 2097152:
				scrollOffset=0;
				activeTrack=-1;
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
				if((bonusValue&0x80000000)==0){
					scheduleAction(21,256);
					return;
				}
				scheduleAction(10,256);
			return;

			case 1441792:
				scrollOffset=0;
				if(activeTrack==-1){
					readyFlag=1;
				}
				hintTexts=null;
				if(currentLevel==0){
					startTurn();
				}
				if(activeTrack==-1){
					cardScores[selectedSlot]=0;
				}
				setMode(0x10000000|6);
			return;

			case 1507328:
				// The level and slot are saved so that a later return from level 12 can restore
				// them.
				savedStage=currentLevel;
				savedAction=selectedSlot;
				currentLevel=12;
				selectedSlot=0;
				activeTrack=command&0xFFFF;
				releaseSound();
				loadLevelParams();
				copyParams();
				setMode(0x10000000|6);
			return;

			case 1638400:
				if(currentLevel>0){
					scheduleAction(17,256);
					return;
				}
				scheduleAction(16,256);
			return;

			case 1703936:
				scrollOffset=0;
				// Index 7 is skipped in both directions, and the range wraps over 0..8.
				if(++creditIndex==7){
					creditIndex++;
				}
				if(creditIndex>=9){
					creditIndex=0;
				}
				prepareItems();
			return;

			case 1769472:
				scrollOffset=0;
				if(--creditIndex==7){
					creditIndex--;
				}
				if(creditIndex<0){
					creditIndex=8;
				}
				prepareItems();
			return;

			case 1835008:
				if(selectedSlot==0){
					readyFlag=0;
					scheduleAction(10,256);
					return;
				}
				setMode(0x10000000|14);
			return;

			case 1900544:
				if(activeTrack>=0){
					scheduleAction(7,256);
					return;
				}
				if(nightMode){
					scheduleAction(8,256);
					return;
				}
				scheduleAction(25,256);
			return;

			case 1966080:
			{
				// cardValues is 1-based through levelTable, so an entry of 0 would index -1.
				byte levelEnergy = cardValues[levelTable[currentLevel][selectedSlot+2]-1];
				cardScores[selectedSlot]=(short)(levelEnergy+bonusBase);
				setHeaderIds(15,15);
				runState(6);
				setMode(12);
				return;
			}

			case 2031616:
			{
				int count = levelTable[currentLevel][1];
				int sum = 0;
				for(int i = 0;i<count;i++){
					sum+=cardValues[levelTable[currentLevel][i+2]-1];
				}
				// Integer division leaves a remainder. The remainder is added to the last slot so
				// the scores still sum to sum+achievementFlags. count must not be 0.
				int div = (sum+achievementFlags)/count;
				int used = 0;
				for(int i = 0;i<count;i++){
					cardScores[i]=(short)div;
					used+=div;
				}
				// the remainder goes to the last slot
				cardScores[count-1]+=sum+achievementFlags-used;
				selectedSlot=(byte)(count-1);
				setHeaderIds(15,15);
				runState(6);
				setMode(12);
				return;
			}

			case 2162688:
				// The chained assignment sets both currentLevel and activeSlot to the focused
				// entry.
				currentLevel=activeSlot=focusIndex;
				scheduleAction(13,256);
			return;

			case 2228224:
				if(currentLevel>0){
					savedStage=currentLevel;
					savedAction=selectedSlot;
					nightMode=true;
					currentLevel=0;
					selectedSlot=0;
					activeTrack=-1;
					releaseSound();
					copyParams();
					setMode(0x10000000|6);
					return;
				}
				scheduleAction(15,256);
			return;

			case 2621440:
			return;

			case 2686976:
				scrollOffset=0;
				if(++creditIndex>=2){
					creditIndex=0;
				}
				prepareItems();
			return;

			case 2752512:
				scrollOffset=0;
				if(--creditIndex<0){
					creditIndex=1;
				}
				prepareItems();
			return;

			case 2883584:
			return;

			case 2949120:
				nightMode=false;
				currentLevel=savedStage;
				selectedSlot=savedAction;
				resetTurn();
				// This issues a 65536-type command with argument 6, so the sound is released
				// before the shared path runs.
				dispatchCommand(1074462726);
			return;

			case 3014656:
				bonusValue&=0x7FFFFFFF;
				scheduleAction(20,256);
			return;

			default:
			break;
		}
	}

	private void cycleNameCharacter(int cursorDelta,int charDelta){
		char ch = charBuffer[creditRows];
		int index = -1;
		for(int i = 0;i<alphabet.length;i++){
			if(alphabet[i]==ch){
				index=i;
				break;
			}
		}

		int nameLength;
		// The name ends at the first space, or at the buffer's end.
		for(nameLength = 0;nameLength<charBuffer.length&&charBuffer[nameLength]!=' ';nameLength++){}

		if((creditRows+=cursorDelta)<0){
			creditRows=0;
		}
		// The cursor may move only within the typed name plus one position past it, and never past
		// the last buffer slot. Otherwise the move is undone.
		if(creditRows>0&&(nameLength==0||creditRows>nameLength||creditRows==charBuffer.length)){
			creditRows-=cursorDelta;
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
		if(next==0&&nameLength>0&&creditRows!=nameLength-1){
			next+=charDelta;
		}
		if(next<0){
			next=alphabet.length-1;
		}
		if(next>=alphabet.length){
			next=0;
		}

		if(cursorDelta==0){
			charBuffer[creditRows]=alphabet[next];
		}
		if(charBuffer[0]==' '){
			setHeader(titleText,null);
			return;
		}
		setHeader(titleText,getLabel(14));
	}

	private int findEntryByFlag(boolean flag) {
		// Entries are variable-length. The low byte of each entry's first int is its length in
		// ints, and entries start at index 3. A length of 0 would loop forever.
		for(int j = 3;j<currentTable.length;j+=(currentTable[j]&0x000000FF)){
			if((currentTable[j]&0xFF000000)==0x04000000 && currentTable[j+1]==(flag?1:0)){
				return j;
			}
		}
		return -1;
	}

	private byte[] substitutePlaceholders(int id){
		int group = 0;
		int matched = 0;
		if(id==-1000){
			return encodeString(exitMessage);
		}
		byte[] data = dataBlocks[id];
		// While a slot is active, level 12 is used for the card table lookups.
		byte level = activeSlot!=-1?(byte)12:currentLevel;
		// Each pass replaces one placeholder group. group advances past each match, so every group
		// of the 18 is tried at most once, and the loop ends when none matches.
		while(matched!=-1){
			matched=-1;
			String newStr = null;
			if(dialogChoices!=null){
				search:
				for(;group<18;group++){
					for(int k = 0;k<dialogChoices[group].length;k++){
						if(dialogChoices[group][k]==id){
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
						newStr=getTitle();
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
						newStr=getLabel(dialogIndex);
						break;
					case 5:
						newStr=""+1;
						break;
					case 6:
						newStr=getLabel(85+cardTable[level][1]);
						break;
					case 7:
						newStr=getLabel(91+cardTable[level][0]);
						break;
					case 8:
						newStr=""+levelTable[currentLevel][2+selectedSlot];
						break;
					case 15:
						newStr=null;
						break;
					case 16:
						newStr=getLabel(247+currentLevel);
						break;
					case 17:{
						String main = getLabel(270+currentLevel);
						boolean paired = levelTable[currentLevel][0]==2||levelTable[currentLevel][0]==4;
						newStr=getLabel(190)+getLabel(191+(paired?0:1))+"\n\n"+main;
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
		for(int offset = 3;offset<currentTable.length;offset+=(currentTable[offset]&0x000000FF)){
			count++;
		}
		return count;
	}

	private boolean containsEntryValue(int unusedKey, int value) {
		for(int offset = 3;offset<frameTable[6].length;offset+=(frameTable[6][offset]&0x000000FF)){
			if(frameTable[6][offset+3]==value){
				return true;
			}
		}
		return false;
	}

	private void scheduleAction(int action, int delay) {
		handleAction(action,delay);
		scrollOffset=0;
	}

	private void swapCurrentEntry() {
		GameScreen mainMidlet = this;
		// currentTable[1] packs the target action in the high 16 bits and an item index in the low
		// 16. After the switch, the new table's slot 1 receives the target's old slot-1 value.
		int targetAction = currentTable[1]>>16;
		int selectedIndex = mainMidlet.currentTable[1]&0x0000FFFF;
		int selected = mainMidlet.frameTable[targetAction][1];
		mainMidlet.scheduleAction(targetAction,0);
		mainMidlet.currentItem=selectedIndex;
		mainMidlet.currentTable[1]=selected;
	}
}
