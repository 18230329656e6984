/*
 * Runs the game on one canvas. A frame thread in run() handles the held key, updates the current
 * screen (title, save slots, loading, map, dialog or fight) and repaints. Touches become the same
 * negative key codes as the soft keys and go through keyPressed, so each per-screen key handler
 * serves touch and keys alike. Every screen change goes through setState, and runTransition swaps
 * screenState at the opaque point of a fade. Static screen layers are kept in screenBuffer, and
 * the draw methods copy that buffer before adding live parts. Game tables load from "/game_data",
 * maps load in initGame, and saveRecord writes saves as int records that initGame reads back.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏画布：触摸处理、虚拟按键图、菜单初始化和共享的字段
class GameCanvas extends Canvas implements Runnable {
	Image overlayImage = null;
	
	/**
	 * Last touch position. pointerPressed sets it and pointerReleased resets it to -1, so between
	 * touches isPointerInside fails for every rectangle that starts at 0 or more.
	 */
	private int pointerX = 0;
	private int pointerY = 0;

	int[] menuOffsets = { 170, 202, 150, 212, 190, 192 };
	int[][] buttonLayouts = { { 62, 86 }, { 47, 96, 85, 76 }, { 32, 96, 70, 96, 92, 76 } };
	byte[][] tileMap;
	static short[] sharedTable;
	String[][] titleLabels = { { "\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", "\u5173\u4e8e", "\u5e2e\u52a9",
			"\u9000\u51fa\u6e38\u620f" }, new String[0] };
	int posX;
	int posY;
	int moveSpeed;
	int direction;
	int actionState;
	int mapHeight;
	int viewX;
	int viewY;
	int targetX;
	int targetY;
	int shakeTimer;
	int choiceCount;
	int choiceTop;
	int choiceHeight;
	int rowHeight = 35;
	String[][] shopTexts;
	boolean shopOpen;
	int buyPrice;
	int skillIndex;
	boolean skillReady;
	String titleText;
	String[] skillNames;
	String[] enemyDescriptions;
	int questIndex;
	int questCount;
	int questTimer;
	int questReward;
	int[][] partyStats;
	int partySize;
	int partyIndex;
	int critChance;
	int effectX;
	int effectY;
	int effectStep;
	int effectType;
	int effectDelay;
	short[][][] animFrames;
	short[][][] animOffsets;
	int cellCount;
	int randomSeed;
	/**
	 * Named copies of the soft-key codes -5 to -1, each given its own value once in the
	 * constructor. The handlers below compare against the literal numbers instead.
	 */
	final int KEY_NEG5;
	final int KEY_NEG4;
	final int KEY_NEG3;
	final int KEY_NEG2;
	final int KEY_NEG1;
	/**
	 * Named copies of screen state numbers. The constructor gives each one the number in its name,
	 * while setState, paintScreen and handleKey use the literal values.
	 */
	final int STATE_0;
	final int STATE_1;
	final int STATE_3;
	final int STATE_4;
	final int STATE_6;
	final int STATE_7;
	final int STATE_13;
	final int STATE_14;
	final int STATE_5;
	final int STATE_8;
	final int STATE_9;
	final int STATE_2;
	final int STATE_10;
	final int STATE_15;
	boolean keyHeld;

	/**
	 * 处理屏幕触摸的方法，
	 * @see javax.microedition.lcdui.Canvas#pointerPressed(int, int)
	 */
	protected void pointerPressed(int x, int y) {
		// The position is stored first because every isPointerInside test below reads pointerX and
		// pointerY rather than the parameters.
		pointerX = x;
		pointerY = y;

		// While paused, any touch other than the (-1, -1) pair becomes -7, the only key handleKey
		// accepts to leave the pause.
		if (paused) {
			if (x != -1 || y != -1) {
				touchKeyCode = -7;
			}
		} else {
			// 如果不是大屏幕，需要检测点击的按键
			if (!isLargeScreen) {
				// 根据屏幕状态来判断点击的区域，进而判断是否符合条件
				switch (screenState) {
				// State 0 is the menu. With the pointer grid shown, the 3x3 grid of 80-pixel cells
				// from y 40 both selects a cell and confirms it with -5. Cells (2,1) and (2,2) are
				// skipped, so only seven cells answer a touch.
				case 0:
					if (pointerMode) {
						if (menuGridShown) {
							
							// Example: a touch at (100, 130) falls in column 1 (x 80 to 160) and
							// row 1 (y 120 to 200), giving selectedCell 1*3+1 = 4.
							for (byte i = 0; i < 3; i++) {    
								for (byte j = 0; j < 3; j++) {
									if (i == 2 && (j == 1 || j == 2)) {  // 排除(2,1)和(2,2)
										continue;
									}
									if (isPointerInside( 0 + 80 * j,  40 + 80 * i, 80, 80)) {
										selectedCell = i * 3 + j;
										touchKeyCode = -5;  
										i = 3;  // 跳出外层循环
										break;
									}
								}
							}
						} else {
							// Before the grid is shown, a touch anywhere on the screen confirms
							// and moves on from the title picture.
							if (isPointerInside(0, 0, screenWidth, screenHeight)) {
								touchKeyCode = -5;
							}
						}
					} else {
						// The key-layout grid uses rows 76 pixels tall from y 30. A touch here
						// only moves selectedCell and sends no code of its own, so confirming
						// still needs a key or a bottom corner touch.
						for (byte i = 0; i < 3; i++) {
							for (byte j = 0; j < 3; j++) {
								if (isPointerInside(80 * j, 30 + 76 * i, 80, 76)) {
									selectedCell = i * 3 + j;
									i = 3;
									break;
								}
							}
						}
					}
					break;
				case 1:
					// selectedCell still holds the menu cell that opened the save screen. Cells 1
					// and 3 show slots 1 to 3, and cell 4, the load entry, also shows slot 0 for a
					// new game, so its rows are smaller.
					switch (selectedCell) {
					case 1:
					case 3:
						// touchKeyCode becomes -7 on each missed row and -5 on a hit, so a touch
						// outside all rows sends -7. Rows map to saveSlotCursor 1..3.
						for (byte i = 0; i < 3; i++) {
							// Example: y 150 lies in row i 1 (y 140 to 206), so saveSlotCursor
							// becomes 2 and -5 confirms it at once.
							if (isPointerInside(10, 74 + 66 * i, 220, 66)) {
								saveSlotCursor = i + 1;
								touchKeyCode = -5;
								break;
							}
							touchKeyCode = -7;
						}
						break;
					case 4:
						// Same rule as above with four 52-pixel rows mapping to saveSlotCursor
						// 0..3.
						for (byte i = 0; i < 4; i++) {
							// Example: y 130 lies in row 1 (y 118 to 170) and selects slot 1; slot
							// 0 is the top row from y 66.
							if (isPointerInside(10, 66 + 52 * i, 220, 52)) {
								saveSlotCursor = i;
								touchKeyCode = -5;
								break;
							}
							touchKeyCode = -7;
						}
						break;
					default:
						break;
					}
					break;
				// States 2, 10 and 15 draw the key map image at (0, 280), so the strip from y 280
				// to 320 is split the way that image is. Five 24-pixel keys from x 60 send -1 to
				// -5, and the 60-pixel ends send -6 and -7, the same slots drawKeyHighlight
				// lights.
				case 2:
				case 10:
				case 15:
					//Check Tab bar
					if (isPointerInside(60, 280, 24, 40)) {
						touchKeyCode = -1;
					} else if (isPointerInside(84, 280, 24, 40)) {
						touchKeyCode = -2;
					} else if (isPointerInside(108, 280, 24, 40)) {
						touchKeyCode = -3;
					} else if (isPointerInside(132, 280, 24, 40)) {
						touchKeyCode = -4;
					} else if (isPointerInside(156, 280, 24, 40)) {
						touchKeyCode = -5;
					} else if (isPointerInside(0, 280, 60, 40)) {
						touchKeyCode = -6;
					} else if (isPointerInside(180, 280, 60, 40)) {
						touchKeyCode = -7;
					}
					break;
				// Help and about pages: the upper half sends -1 and the lower half -2, which
				// handleScrollKey turns into scroll speeds of 8 and -8 while the touch lasts.
				case 3:
				case 4:
					if (isPointerInside(0, 0, screenWidth, screenHeight >> 1)) {
						touchKeyCode = -1;
					} else if (isPointerInside(0, screenHeight >> 1, screenWidth,
							screenHeight >> 1)) {
						touchKeyCode = -2;
					}
					break;
				// On the map, a touch anywhere confirms only while the opening text is typing
				// (dialogActive) or a typed page exists in dialogPages. Otherwise only the bottom
				// corners act.
				case 7:
					if (dialogActive) {
						if (isPointerInside(0, 0, screenWidth,
								screenHeight)) {
							touchKeyCode = -5;
						}
					} else if (dialogPages != null && dialogPages[0] != null) {
						if (isPointerInside(0, 0, screenWidth,
								screenHeight)) {
							touchKeyCode = -5;
						}
					}
					break;
				// In dialog state 9 only the bottom 60 pixels, where drawDialog puts its 56-pixel
				// panel, advance the text.
				case 9:
					if (isPointerInside(0, screenHeight - 60, screenWidth, 60)) {
						touchKeyCode = -5;
					}
					break;
				// Item menu: two 80-pixel columns at y 30 set equipOrItems to 0 or 1 without
				// confirming, so a second press or a corner is needed to open the choice.
				case 14:
					for (byte i = 0; i < 2; i++) {
						if (isPointerInside(0 + 80 * i, 30, 80, 76)) {
							equipOrItems = i;
							break;

						}
					}
					break;
				default:
					break;
				}
				// 结束判断不同屏幕区域点击情况后，再检测底部操作键
				touchKeyCode = checkBottomButtons();
			} else {
				// The 360x640 layout checks only the key strip at y 580, so the per-screen regions
				// above are not used there.
				touchKeyCode = checkLargeScreenButtons();
			}
		}
		System.out.println("触摸传入键值"+touchKeyCode);
		// The touch goes in as an ordinary key press, so handleKey and handleKeyRelease treat it
		// like a key. keyPressed drops it if a key is still held.
		keyPressed(touchKeyCode);
		// The first touch enables drawKeyMap and changes which label initMenu wraps into
		// helpAboutTexts[1].
		if (!touchUsed) {
			touchUsed = true;
		}
	}

	/**
	 * Overrides the code only when a bottom corner square is hit. Otherwise it returns touchKeyCode
	 * unchanged, so the code chosen by the screen switch is kept. If nothing matched, that is 0
	 * after a release. The corners win over any region they overlap, such as the bottom strip on
	 * screen 9.
	 */
	private int checkBottomButtons() {
		if (isPointerInside(0, screenHeight - 60, 60, 60)) {
			touchKeyCode = -6;
		} else if (isPointerInside(screenWidth - 60, screenHeight - 60, 60, 60)) {
			touchKeyCode = -7;
		}
		return touchKeyCode;
	}

	/**
	 * Same key order as the small-screen tab bar, laid over the bottom 60-pixel strip of a 360x640
	 * screen: 90-pixel soft keys at each end and five 36-pixel keys between them. A touch outside
	 * the strip leaves touchKeyCode as it was.
	 */
	private int checkLargeScreenButtons() {
		if (isPointerInside(0, 580, 90, 60)) {
			touchKeyCode = -6;
		} else if (isPointerInside(90, 580, 36, 60)) {
			touchKeyCode = -1;
		} else if (isPointerInside(126, 580, 36, 60)) {
			touchKeyCode = -2;
		} else if (isPointerInside(162, 580, 36, 60)) {
			touchKeyCode = -3;
		} else if (isPointerInside(198, 580, 36, 60)) {
			touchKeyCode = -4;
		} else if (isPointerInside(234, 580, 36, 60)) {
			touchKeyCode = -5;
		} else if (isPointerInside(270, 580, 90, 60)) {
			touchKeyCode = -7;
		}
		return touchKeyCode;
	}

	/**
	 * Key map images, loaded on first use by drawKeyMap. Both must be non-null before anything is
	 * drawn.
	 */
	private Image keyMapImage = null;
	private Image keyMapPressedImage = null;
	/**
	 * Code chosen by the last touch. pointerReleased passes it to keyReleased and then clears it
	 * to 0, so a later touch that matches nothing sends 0.
	 */
	private int touchKeyCode = 0;

	// 图片还没加载时先加载，加载好以后再绘制
	private void drawKeyMap(int x, int y, Graphics g) {
		// The key map appears only after a first touch and only on the small layout; the large
		// layout draws keyMap1.png from paint instead.
		if (touchUsed && !isLargeScreen) {
			// The first call only loads the two images and draws nothing, so the key map appears
			// from the next frame on.
			if (keyMapImage == null || keyMapPressedImage == null) {
				try {
					keyMapImage = Image.createImage("/keyMap0.png");
					keyMapPressedImage = Image.createImage("/keyMap0pre.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// The clip is narrowed to the key map's own rectangle, because earlier drawing may
				// have left a different clip.
				g.setClip(x, y, keyMapImage.getWidth(), keyMapImage.getHeight());
				g.drawImage(keyMapImage, x, y, 0);
				drawKeyHighlight(x, y, g);  // 绘制高亮效果
			}
		}
	}

	// 绘制当前按下按键的高亮
	private void drawKeyHighlight(int x, int y, Graphics g) {
	    // The highlight shows only while a key is held. pressedKey may hold a keypad code, which
	    // no case below matches, so keypad presses light nothing.
	    if (!keyDown) return;

	    // pressedKey -1..-7 selects the pressed button. The source x in keyMapPressedImage equals the
	    // drawing offset from x, so the highlight covers the same slot of keyMapImage. The initial
	    // value 100 matches no case and draws nothing.
	    switch (pressedKey) {
	        case -7:
	            g.drawRegion(keyMapPressedImage, 180, 0, 60, 40, 0, x + 60 + 120, y, 0);
	            break;
	        case -6:
	            g.drawRegion(keyMapPressedImage, 0, 0, 60, 40, 0, x, y, 0);
	            break;
	        case -5:
	            g.drawRegion(keyMapPressedImage, 156, 0, 24, 40, 0, x + 60 + 96, y, 0);
	            break;
	        case -4:
	            g.drawRegion(keyMapPressedImage, 132, 0, 24, 40, 0, x + 60 + 72, y, 0);
	            break;
	        case -3:
	            g.drawRegion(keyMapPressedImage, 108, 0, 24, 40, 0, x + 60 + 48, y, 0);
	            break;
	        case -2:
	            g.drawRegion(keyMapPressedImage, 84, 0, 24, 40, 0, x + 60 + 24, y, 0);
	            break;
	        case -1:
	            g.drawRegion(keyMapPressedImage, 60, 0, 24, 40, 0, x + 60, y, 0);
	            break;
	    }
	}

	/**
	 * Strict comparisons on all four sides, so a point lying exactly on an edge counts as outside.
	 * After a release pointerX and pointerY are -1, which fails any rectangle starting at 0 or
	 * more.
	 */
	private boolean isPointerInside(int x, int y, int w, int h) {
		return x < pointerX && x + w > pointerX && y < pointerY
				&& y + h > pointerY;
	}

	/**
	 * The release sends the code the press sent, so it matches pressedKey and run() handles the
	 * release on its next frame.
	 */
	protected void pointerReleased(int x, int y) {
		keyReleased(touchKeyCode);
		pointerX = -1;
		pointerY = -1;
		touchKeyCode = 0;
	}

	/**
	 * Scales the image to targetWidth by targetHeight with nearest-neighbour sampling in two passes:
	 * columns first, then rows of that result. Each one-pixel clip exposes a single source column or
	 * row. Example: w = 40 and targetWidth = 80 give srcX = 10*40/80 = 5 at x = 10, so the image is drawn at
	 * 10-5 = 5 and its column 5 lands in column 10.
	 */
	private Image scaleImage(Image image, int targetWidth, int targetHeight) {
		int w = image.getWidth();
		int h = image.getHeight();

		// 创建X轴拉伸的Tile图片 (tileX × h)
		Image imageX = Image.createImage(targetWidth, h);
		Graphics gX = imageX.getGraphics();

		// 逐列绘制，X轴拉伸
		for (int x = 0; x < targetWidth; x++) {
			// 设置绘制区域为当前列
			gX.setClip(x, 0, 1, h);
			// 计算当前列对应的原图列索引（线性插值）
			int srcX = x * w / targetWidth;
			// 绘制整个图片，但只显示当前列（通过clip）
			// 需要偏移使得srcX位置显示在当前x位置
			gX.drawImage(image, x - srcX, 0, 0);
		}

		// 创建最终的Tile图片 (tileX × tileY)
		Image scaled = Image.createImage(targetWidth, targetHeight);
		Graphics gY = scaled.getGraphics();

		// 逐行绘制，Y轴拉伸
		for (int y = 0; y < targetHeight; y++) {
			// 设置绘制区域为当前行
			gY.setClip(0, y, targetWidth, 1);
			// 计算当前行对应的中间图片行索引（线性插值）
			int srcY = y * h / targetHeight;
			// 绘制拉伸后的图片，但只显示当前行
			gY.drawImage(imageX, 0, y - srcY, 0);
		}
		return scaled;
	}

	/**
	 * Sets up everything the frame loop and paint read, then starts the loop thread last.
	 * Thread.start makes every field assigned before it visible to run().
	 */
	public GameCanvas(MainMIDlet midlet) {
		// maxTime is the gauge value at which a fighter acts in runFight and drawFight. loadMax is
		// the value at which tickLoading ends the loading bar.
		maxTime = 2000;
		loadMax = 110;
		KEY_NEG5 = -5;
		KEY_NEG4 = -4;
		KEY_NEG3 = -3;
		KEY_NEG2 = -2;
		KEY_NEG1 = -1;
		STATE_0 = 0;
		STATE_1 = 1;
		STATE_3 = 3;
		STATE_4 = 4;
		STATE_6 = 6;
		STATE_7 = 7;
		STATE_13 = 13;
		STATE_14 = 14;
		STATE_5 = 5;
		STATE_8 = 8;
		STATE_9 = 9;
		STATE_2 = 2;
		STATE_10 = 10;
		STATE_15 = 15;
		STATE_11 = 11;
		STATE_12 = 12;
		// 将屏幕状态初始值定为-2
		screenState = -2;
		// frameDelay is the target frame length in milliseconds for run(); 80 ms gives about
		// twelve frames a second, and transitions use half of it.
		frameDelay = 80;
		running = true;
		// 100 matches no handled key and no case in drawKeyHighlight, so nothing counts as pressed
		// at start.
		pressedKey = 100;
		// 将画布设置为全屏，当前界面也相应的放大为全屏
		setFullScreenMode(true);
		// 获取机器的分辨率
		screenWidth = MainMIDlet.screenWidth;
		// Both sizes come from the MIDlet rather than getWidth(). The buffers below round them up
		// to 16-pixel tiles plus one tile, so 240x320 gives a 256x336 screenBuffer.
		screenHeight = MainMIDlet.screenHeight;
		// 将上游传送过来的主线程对象保存下来
		this.midlet = midlet;
		// 创建一个小号的系统字体
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// 创建画布大小的像素缓冲区
		overlayPixels = new int[screenWidth * screenHeight];
		
		// Map names and help or about texts come from TextData. initMenu wraps helpAboutSource,
		// and the save slot labels index mapNames.
		mapNames = TextData.mapNames;
		helpAboutSource = TextData.helpAboutSource;
		// 如果有配置，读取配置中的按键布局
		if (MainMIDlet.hasConfig) {
			// 将配置文件中的默认按键布局信息取出来保存下来
			recordBuffer = MainMIDlet.recordToInts(MainMIDlet.readRecord("GCJZNLS"), 2);
			// The settings record holds two ints, volume then save count, in the order
			// saveSettings writes them.
			saveCount = recordBuffer[1];
			MainMIDlet.volume=recordBuffer[0];
			// pointerMode is true on both paths, so drawMenu and drawBackground take their pointer
			// layouts.
			pointerMode = true;
		} else {
			// 将指针模式默认设置为true
			pointerMode = true;
		}
		// 创建一个图像缓冲区域，在当前的游戏画布大小上面，对长和宽都加了16， 用的时候需要在16边界切割
		screenBuffer = Image.createImage(
				(screenWidth + 15) / 16 * 16 + 16,
				(screenHeight + 15) / 16 * 16 + 16);
		// 获取备份图片的画笔
		screenGraphics = screenBuffer.getGraphics();
		// 创建一个二维数组，用于记录整个游戏屏幕列数和行数，满足每一个格子都有一个游戏元素
		tileMap = new byte[(screenHeight + 15) / 16 + 1][(screenWidth + 15) / 16 + 1];
		// 将一个随机工具类保存到本类缓存，多处可以调用
		random = new Random();
		// Two strings per slot, a label and a date. slotCount is 4, giving eight entries; slot 0
		// stands for the new game and loadSaveSlots never fills it.
		saveSlots = new String[slotCount*2];
		// 获取当前日期对象
		date = new Date();
		// 获取日历工具类
		calendar = Calendar.getInstance();
		// 创建logo屏幕，传递本类过去
		introScreen = new LogoScreen(screenWidth, screenHeight, this);

		// 360x640 的屏幕使用大屏幕布局
		isLargeScreen = getWidth() == 360
				&& getHeight() == 640;

		// The loop thread starts only after isLargeScreen and every buffer are set, since run()
		// and paint read them from the first frame on.
		new Thread(this).start();
	}

	/**
	 * 加载UI元素
	 */
	void initMenu() {
		// Loads the title graphics and builds the title button sprite from inline tables, then
		// sets ready so drawMenu starts drawing. loadSaveSlots calls it only while ready is still
		// false.
		menuImages = new Image[4];
		menuImages[0] = MainMIDlet.loadImage("menuBack.png");
		menuImages[1] = MainMIDlet.loadImage("menuImg1.png");
		menuImages[2] = MainMIDlet.loadImage("menuImg2.png");
		menuImages[3] = MainMIDlet.loadImage("menuImg3.png");
		short[] frameCoords = { 36, 0, 26, 44, 0, 0, 36, 38, 69, 42, 21, 30, 0,
				38, 37, 41, 37, 44, 32, 30, 62, 0, 40, 42, 90, 42, 11, 16, 82,
				72, 7, 7, 69, 113, 8, 12, 0, 79, 52, 13, 52, 100, 51, 13, 77,
				113, 27, 13, 0, 105, 52, 13, 0, 92, 52, 13, 52, 87, 52, 13, 90,
				59, 13, 13, 75, 72, 7, 10, 0, 118, 69, 13, 52, 74, 13, 13, 90,
				72, 13, 13, 31, 49, 1, 1, 65, 74, 10, 13 };
		short[][] frameDefs = {
				{ 0, 0, -90, -113, 1, 0, -20, -113, 2, 0, -91, -21, 3, 0, -16,
						-33, 4, 0, 65, -28, 5, 0, -101, 46, 9, 0, -106, -61, 10,
						0, -25, -61, 11, 0, -104, 19, 12, 0, -25, 19, 13, 0, 54,
						19, 14, 0, -106, 99, 18, 0, -71, 19, 21, 0, -84, -34 },
				{ 0, 0, -90, -113, 1, 0, -20, -113, 2, 0, -91, -21, 3, 0, -16,
						-33, 4, 0, 65, -28, 5, 0, -101, 46, 9, 0, -106, -61, 10,
						0, -25, -61, 11, 0, -104, 19, 12, 0, -25, 19, 13, 0, 54,
						19, 14, 0, -106, 99, 19, 0, -71, 19, 21, 0, -84, -34 },
				{ 15, 0, -49, 0, 16, 0, -30, 3, 17, 0, -17, 0 },
				{ 6, 0, -11, -16 }, { 8, 0, -8, -12 }, { 7, 0, -7, -7 },
				{ 20, 0, 0, -2 } };
		short[][] sequenceData = { { 5, 5, 4, 3, 3, 3, 3, 3, 4, 6, 6, 6, 6, 6,
				6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 } };
		// Masks every sequence entry to its low byte, as loadGameData does for the sprite tables,
		// so each entry is read as 0 to 255.
		int i = sequenceData.length;
		while (--i >= 0) {
			int j = sequenceData[i].length;
			while (--j >= 0) {
				sequenceData[i][j] &= 0xff;
			}
		}
		// The button sprite starts on sequence 0. The title screens draw single frames of it by
		// index through drawSequenceFrame.
		buttonSprite = new SpriteAnimation(menuImages[2], frameCoords, frameDefs,
				sequenceData);
		buttonSprite.setSequence(0);

		// Text box geometry for the help and about pages, used by drawTextBox: a 10-pixel side
		// margin, the top at y 50, a height of 240 and 25 pixels per line.
		textBoxMargin = 10;
		textBoxTop = 50;
		textBoxHeight = 220 + 20;
		textBoxLineSpacing = 25;

		helpAboutTexts = new String[2][];
		// Entry 0 becomes the about text shown in state 3, and the entry chosen below becomes the
		// help text shown in state 4. Both are wrapped to 200 pixels.
		helpAboutTexts[0] = MainMIDlet.wrapText(helpAboutSource[0], 200,
				0, font);
		// After a first touch, helpAboutSource[3] is used on the 360x640 layout and
		// helpAboutSource[2] otherwise; before any touch helpAboutSource[1] is used.
		if (touchUsed) {
			if (isLargeScreen) {
				helpAboutTexts[1] = MainMIDlet.wrapText(helpAboutSource[3], 200, 0, font);
			} else {
				helpAboutTexts[1] = MainMIDlet.wrapText(helpAboutSource[2], 200, 0, font);
			}
		} else {
			helpAboutTexts[1] = MainMIDlet.wrapText(helpAboutSource[1], 200, 0, font);
		}

		// ready is set last, after the sprite and texts exist, because drawMenu tests it before
		// drawing anything.
		System.gc();
		ready = true;
	}

	/**
	 * tickLoading calls this while loaderThread is null and clears the field once loading ends, so
	 * each load gets a new LoaderThread bound to this canvas.
	 */
	void startLoader() {
		loaderThread = new LoaderThread(this);
		loaderThread.start();
	}

	final int maxTime;
	boolean hasLoadData;

	/**
	 * Set by keyPressed and cleared by run() after the release is handled. While it is true,
	 * further presses are dropped.
	 */
	boolean keyDown = false;
    short[] newGameValues;
    short[][] actorData;
    /**
     * Ids of the tile sheet, map layer file and fight map loaded last. initGame reuses the loaded
     * data when the next map names the same ids, and -1 matches none.
     */
    int loadedImageId = -1;
    int loadedMapValueId = -1;
    int loadedFightMapId = -1;
    /**
     * Tip box pages, one wrapped String[] per pushTipText call. While it is non-null, run()
     * updates only the box and paint draws it over the screen.
     */
    String[][] messageLines;
    boolean gameFailed;
    /**
     * True while the tip box opens or is shown, false while it narrows shut. updateMessageBox sets
     * it back to true once the box is gone.
     */
    boolean messageOpening = true;
    Image[] menuImages;
    SpriteAnimation buttonSprite;
    int tick;
    /**
     * Width in entries of the spare-item window in drawEquipPanel and onEquipKey.
     */
    int maxVisibleItems = 8;
    /**
     * 0 when the hero fights alone, 1 when the companion fights too. It sizes fighterDrawOrder and
     * picks the fight layouts and menu paths.
     */
    int formation;
    /**
     * Index lists into inventory built by sortItems: row 0 and row 1 for the two members'
     * equipment, row 2 for medicines, with 66 places each.
     */
    int[][] bagSlots;
    int[] equipCounts;
    int medicineCount;
    FightCharacter[] fighterDrawOrder;
    FightCharacter[] enemyFighters;
    /**
     * Command chosen in a fight: 3 attack, 4 skill, 30 an attack whose single target was picked by
     * itself, 0 idle, -1 back to the command wheel.
     */
    int battleState;
    Actor[] actorSlots;
    String[] statDescriptions;
    boolean actionActive;
    /**
     * Scripted action rows. Column 0 is the map, 1 to 4 the trigger area, 5 the done flag, 6 the
     * action type and 7 onward type data. The last six columns are the event, next action, quest
     * to complete, quest to add, final action and required key id.
     */
    short[][] actionTable;
    /**
     * Rows of map id, stage, then actor ids. triggerEvent shows or removes those actors and
     * toggles the stage between 0 and 1.
     */
    short[][] mapEvents;
    /**
     * Stage column of mapEvents as first loaded, used to restore every event on a new game.
     */
    short[] mapEventDefaults;
    /**
     * Offsets eased by runMapStep toward their floors of -30 and -40 or back toward 0, and reset
     * to the floors on each map load.
     */
    int hudSlideA;
    int hudSlideB;
    String typedText;
    boolean mapShown;
    /**
     * Action row queued by endAction and started by runMapStep, or -1 when none is waiting.
     */
    int nextActionId = -1;
    String[][] skillDescriptions;
    int effectImageIndex = 35;
    String[][] skillDescPrefixes;
    short[][][] skillTable;
    /**
     * Set when a filled slot is chosen. initGame then reads the save record instead of the
     * new-game values, and clears it when done.
     */
    boolean loadingSave;
    int saveSlotCursor;
    int[] skillCounts;
    String[][] commandNames;
    String inputText;
    /**
     * Ints of the last record read or written. initGame reads a loaded save from it in a fixed
     * order that matches saveRecord's writes.
     */
    int[] recordBuffer;
    String[] dialogs;
    String[] itemNames;
    String[] itemDescriptions;
    String[] skillTexts;
    String[] speakerNames;
    short[][] mapResources;
    short[][] blockedTiles;
    short[] bigData;
    short[][] questTable;
    short[][] itemData;
    int questStep;
    /**
     * Per quest: pages of lines, each line a String[] with its leading speaker letter removed, and
     * questSpeakers holds that letter as a number.
     */
    String[][][][] questDialogs;
    int[][][] questSpeakers;
    String[][] itemInfoLines;
    Actor controlledActor;
    Actor[] actors;
    /**
     * Row 0 holds the y position and row 1 the actor index, sorted by y in sortVisibleActors. Only
     * the first visibleCount columns are valid.
     */
    int[][] drawOrder;
    int actorCount;
    int visibleCount;
    Actor hero;
    Actor companion;
    short[][] startPoints;
    int spawnTileX;
    int spawnTileY;
    int spawnFacing;
    int heroLevel;
    int companionTileX;
    int companionTileY;
    int companionFacing;
    int companionLevel;
    int gold;
    int[] armorIds;
    int[] weaponIds;
    int[] helmetIds;
    int[] amuletIds;
    int[] bootIds;
    int[] attackAllot;
    int[] defenseAllot;
    int[] agilityAllot;
    int[] magicAllot;
    int[] statPoints;
    /**
     * Row 0 holds item ids and row 1 counts, at matching indexes. null stands for an empty bag,
     * and giveItem and useItem rebuild the rows as they change.
     */
    short[][] inventory;
    TileMap groundLayer;
    TileMap objectLayer;
    /**
     * 1 where the ground or object tile is in blockedTiles for the loaded sheet, 0 elsewhere;
     * initGame rebuilds it for each map.
     */
    byte[][] collision;
    TileMap fightGround;
    TileMap fightObjects;
    Image[] spriteImages;
    int mapId;
    /**
     * True while the opening text is typed full screen. A new game sets it and a load or the end
     * of the typing clears it.
     */
    boolean dialogActive;
    String[][] dialogPages;
    boolean mapLoading;
    /**
     * True until the first load finishes. It picks title key handling in state 0 and the title
     * music track.
     */
    boolean atTitle = true;
    /**
     * Asks initGame to start from the start point or the loaded save instead of keeping the
     * current state; initGame clears it afterwards.
     */
    boolean resetState;
    /**
     * Row 0 holds quest ids and row 1 their flags, 0 active and 1 done; null when no quest has
     * been given.
     */
    int[][] questStates;
    static Font font;
    MainMIDlet midlet;
    final int screenWidth;
    int screenHeight;
    int pressedKey;

    /**
     * Builds the current map. The first call from the title also frees title images and loads all
     * game data and texts, and a reset sets new-game or saved values. It then loads or reuses the
     * map image and layers, builds collision and actors, applies saved actor state and events, and
     * places the camera. step is printed if anything throws.
     */
    void initGame() {
        // progress marker printed when loading fails
        int step = 0;
        try {
            mapLoading = true;
            midlet.prepareLoading();
            keyReleased(pressedKey);
            if (atTitle) {
                // The title images are released and collected before the game images load, so both
                // sets are never held at once. menuImg1 stays: the in-game menu's touch layout
                // draws it as its background.
                menuImages[0] = menuImages[2] = null;
                buttonSprite = null;
                System.gc();
                // All game sprite images load at once, and loadGameData builds sprites from them
                // by slot, so this must come first.
                spriteImages = MainMIDlet.loadImages("/gameImg", 0, 0);
                effectImageIndex = 35;
                step = 1000;
                // loadGameData must run before the loops below, which read mapEvents, questTable,
                // itemData and skillTable.
                loadGameData();
                skillDescPrefixes = TextData.skillDescPrefixes;
                commandNames = TextData.skillNames;
                statDescriptions = TextData.statDescriptions;
                dialogs = TextData.dialogs;
                itemNames = TextData.itemNames;
                itemDescriptions = TextData.itemDescriptions;
                speakerNames = TextData.speakerNames;
                step = 11000;
                // Keeps the stage column of every event as loaded, so a new game can restore it
                // after play has toggled stages.
                mapEventDefaults = new short[mapEvents.length];
                for (int i = 0; i < mapEventDefaults.length; i++) {
                    mapEventDefaults[i] = mapEvents[i][1];
                }
                // The length of questTable row 0 sizes both per-quest arrays; row 7 below gives
                // each quest's dialog text index.
                questDialogs = new String[questTable[0].length][][][];
                questSpeakers = new int[questTable[0].length][][];
                itemInfoLines = new String[itemNames.length][];
                // Builds each item's info text: its description, then the hp and mp restore
                // amounts from itemData columns 5 and 6, joined with '/', wrapped to 170 pixels.
                for (int i = itemInfoLines.length - 1; i > -1; i--) {
                    String s = "" + itemDescriptions[i];
                    if (itemData[i][5] > 0) {
                        if (!s.equals("")) {
                            s = s + "/";
                        }
                        s = s + "\u6062\u590d\u751f\u547d\u503c" + itemData[i][5];
                    }
                    if (itemData[i][6] > 0) {
                        if (!s.equals("")) {
                            s = s + "/";
                        }
                        s = s + "\u6062\u590d\u5185\u529b\u503c" + itemData[i][6];
                    }
                    itemInfoLines[i] = MainMIDlet.wrapText(s, 170, 0, font);
                }
                step = 2;
                // sortItems fills these lists, so each list can index at most 66 inventory
                // entries.
                bagSlots = new int[3][66];
                // Two entries each: index 0 for the hero and 1 for the companion, matching
                // memberIndex and the useItem who parameter.
                helmetIds = new int[2];
                amuletIds = new int[2];
                armorIds = new int[2];
                weaponIds = new int[2];
                bootIds = new int[2];
                this.attackAllot = new int[2];
                this.defenseAllot = new int[2];
                this.agilityAllot = new int[2];
                magicAllot = new int[2];
                statPoints = new int[2];
                this.equipCounts = new int[2];
                try {
                    // Only quests listed in questTable row 7 get dialog pages. A parse error stops
                    // the loop, the catch only logs, and the later quests stay null.
                    for (int quest = 0; quest < questTable[7].length; quest++) {
                        questDialogs[quest] = MainMIDlet.parseDialog(dialogs[questTable[7][quest]], 192);
                        questSpeakers[quest] = new int[questDialogs[quest].length][];
                        for (int page = 0; page < questSpeakers[quest].length; page++) {
                            questSpeakers[quest][page] = new int[questDialogs[quest][page].length];
                            for (int line = 0; line < questSpeakers[quest][page].length; line++) {
                                // the first letter of each line encodes the speaker
                                questSpeakers[quest][page][line] = questDialogs[quest][page][line][0].charAt(0) - 65;
                                // The speaker letter is then dropped from the text, so 'B'
                                // followed by a line gives speaker 1 and the line without the
                                // letter.
                                questDialogs[quest][page][line][0] = questDialogs[quest][page][line][0].substring(1);
                            }
                        }
                    }
                } catch (Exception e) {
                    System.out.println("\u4efb\u52a1\u5bf9\u8bdd\u521d\u59cb\u5316\u9519\u8bef");
                }
                // Eight descriptions per member. Row 0 starts empty and row 1 copies its prefixes,
                // and handleCombatKey rebuilds entries as skills are highlighted. One column more
                // than skillTable's row is filled, so each of those rows must hold at most seven
                // skills.
                skillDescriptions = new String[2][8];
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < skillTable[row].length + 1; col++) {
                        if (row == 0) {
                            skillDescriptions[row][col] = "";
                        } else {
                            skillDescriptions[row][col] = skillDescPrefixes[row][col];
                        }
                    }
                }
                this.skillCounts = new int[2];
            }
            // The companion starts at tile (0, 0) unless a save below gives its place.
            companionTileY = 0;
            companionTileX = 0;
            step = 1;
            // Save indexes 0 to 45 are fixed. readIndex then walks the variable part (inventory,
            // quests, action flags, events, actors) with pre-increment, so the first variable
            // value is read from index 46.
            int readIndex = 45;
            // Only a new game or a load resets state; a plain map change goes straight to the map
            // loading below.
            if (resetState) {
                // startPoints row 0 holds the start map, tile x, tile y and facing.
                mapId = startPoints[0][0];
                spawnTileX = startPoints[0][1];
                spawnTileY = startPoints[0][2];
                spawnFacing = startPoints[0][3];
                heroLevel = 1;
                companionLevel = 1;
                questStates = null;
                // newGameValues holds five equipped item ids per character (types 2 and 4, the weapon,
                // types 3 and 5). Indices 0 to 4 are for character 0, 5 to 9 for character 1, and 10
                // is gold.
                helmetIds[0] = newGameValues[0];
                amuletIds[0] = newGameValues[1];
                weaponIds[0] = newGameValues[2];
                armorIds[0] = newGameValues[3];
                bootIds[0] = newGameValues[4];
                helmetIds[1] = newGameValues[5];
                amuletIds[1] = newGameValues[6];
                weaponIds[1] = newGameValues[7];
                armorIds[1] = newGameValues[8];
                bootIds[1] = newGameValues[9];
                attackAllot[0] = attackAllot[1] = defenseAllot[0] = defenseAllot[1] = agilityAllot[0] = agilityAllot[1]
                        = magicAllot[0] = magicAllot[1] = statPoints[0] = statPoints[1]
                        = equipCounts[0] = equipCounts[1] = medicineCount = 0;
                skillCounts[0] = skillCounts[1] = 0;
                gold = newGameValues[10];
                formation = 0;
                // Column 5 of each action row is its done flag; clearing them lets every scripted
                // action fire again.
                for (int i = 0; i < actionTable.length; i++) {
                    actionTable[i][5] = 0;
                }
                for (int i = 0; i < mapEventDefaults.length; i++) {
                    mapEvents[i][1] = mapEventDefaults[i];
                }
                // A new game opens with dialogs[0] typed full screen, and a load clears
                // dialogActive below so it starts on the map.
                dialogActive = true;
                dialogPages = null;
                typedText = dialogs[0];
                questStep = 0;
                step = 111111111;
                if (loadingSave) {
                    // The first read takes only the length, since saveRecord stores the int count
                    // at index 0. The record is then read again with that many ints.
                    recordBuffer = MainMIDlet.recordToInts(MainMIDlet.readRecord("GCJZNLS" + saveSlotCursor), 1);
                    recordBuffer = MainMIDlet.recordToInts(MainMIDlet.readRecord("GCJZNLS" + saveSlotCursor), recordBuffer[0]);
                    saveSlotCursor = 0;
                    step = 122222;
                    dialogActive = false;
                    // Fixed layout written by saveRecord: 1 map, 2 to 4 date, 5 save count, 6 and
                    // 11 formation, 7 and 8 levels, 9 gold, 10 questStep, 12 to 14 hero tile and
                    // facing, 15 to 17 hero state, hp and mp. The companion's fields follow from
                    // 26, and helmet, amulet and skill counts end at 45.
                    mapId = recordBuffer[1];
                    gold = recordBuffer[9];
                    questStep = recordBuffer[10];
                    formation = recordBuffer[11];
                    spawnTileX = recordBuffer[12];
                    spawnTileY = recordBuffer[13];
                    spawnFacing = recordBuffer[14];
                    this.attackAllot[0] = recordBuffer[18];
                    this.defenseAllot[0] = recordBuffer[19];
                    this.agilityAllot[0] = recordBuffer[20];
                    magicAllot[0] = recordBuffer[21];
                    statPoints[0] = recordBuffer[22];
                    armorIds[0] = recordBuffer[23];
                    weaponIds[0] = recordBuffer[24];
                    bootIds[0] = recordBuffer[25];
                    companionTileX = recordBuffer[26];
                    companionTileY = recordBuffer[27];
                    companionFacing = recordBuffer[28];
                    this.attackAllot[1] = recordBuffer[32];
                    this.defenseAllot[1] = recordBuffer[33];
                    this.agilityAllot[1] = recordBuffer[34];
                    magicAllot[1] = recordBuffer[35];
                    statPoints[1] = recordBuffer[36];
                    armorIds[1] = recordBuffer[37];
                    weaponIds[1] = recordBuffer[38];
                    bootIds[1] = recordBuffer[39];
                    helmetIds[0] = recordBuffer[40];
                    amuletIds[0] = recordBuffer[41];
                    helmetIds[1] = recordBuffer[42];
                    amuletIds[1] = recordBuffer[43];
                    this.skillCounts[0] = recordBuffer[44];
                    this.skillCounts[1] = recordBuffer[45];
                    step = 1444444444;
                    // The inventory block is a count followed by all ids and then all counts; a
                    // count of 0 means an empty bag.
                    int stockSize = recordBuffer[++readIndex];
                    if (stockSize == 0) {
                        inventory = null;
                    } else {
                        inventory = new short[2][stockSize];
                        for (int row = 0; row < 2; row++) {
                            for (int col = 0; col < stockSize; col++) {
                                inventory[row][col] = (short) recordBuffer[++readIndex];
                            }
                        }
                    }
                    step = 1555555555;
                    // The quest block has the same form: a count, then the ids, then the done
                    // flags.
                    int npcCount = recordBuffer[++readIndex];
                    if (npcCount == 0) {
                        questStates = null;
                    } else {
                        questStates = new int[2][npcCount];
                        for (int row = 0; row < 2; row++) {
                            for (int col = 0; col < questStates[0].length; col++) {
                                questStates[row][col] = (byte) recordBuffer[++readIndex];
                            }
                        }
                    }
                    step = 1666666666;
                    // Action flags and event stages follow in table order, one int per row, so the
                    // tables must have the same lengths as when the save was written.
                    for (int i = 0; i < actionTable.length; i++) {
                        actionTable[i][5] = (short) recordBuffer[++readIndex];
                    }
                    for (int i = 0; i < mapEvents.length; i++) {
                        mapEvents[i][1] = (short) recordBuffer[++readIndex];
                    }
                }
                // the bag lists (equipment, medicine) follow the new or loaded bag
                sortItems();
                resetState = false;
            }
            step = 2;
            fighterDrawOrder = null;
            enemyFighters = null;
            Image image = null;
            byte[][] groundTiles = null;
            byte[][] objectTiles = null;
            byte[][] fightGroundTiles = null;
            byte[][] fightObjectTiles = null;
            step = 21111;
            // 29 places indexed by each actor's slot number; the map actors register themselves
            // here below.
            actorSlots = new Actor[29];
            step = 2222;
            // reuse the resources of the previous map where they are the same
            if (groundLayer != null) {
                if (loadedImageId == mapResources[mapId][0]) {
                    image = groundLayer.tileSheet;
                }
                step = 2333;
                if (loadedMapValueId == mapResources[mapId][1]) {
                    groundTiles = groundLayer.mapData;
                    objectTiles = objectLayer.mapData;
                }
                // Fight layers are reused only if the previous map had them and the new map names
                // the same fight map.
                if (fightGround != null && mapResources[mapId][2] == loadedFightMapId) {
                    fightGroundTiles = fightGround.mapData;
                    fightObjectTiles = fightObjects.mapData;
                }
            }
            step = 3;
            inputText = "";
            messageLines = null;
            // The old layers, actors and messages are dropped before System.gc so their memory can
            // be freed before the new map loads; reused arrays stay held in the locals above.
            fightObjects = null;
            fightGround = null;
            objectLayer = null;
            groundLayer = null;
            collision = null;
            actors = null;
            controlledActor = null;
            mapShown = true;
            messageOpening = true;
            actionActive = false;
            gameFailed = false;
            // HUD offsets restart at their floors, so runMapStep eases them in again on the new
            // map.
            hudSlideA = -30;
            hudSlideB = -40;
            nextActionId = -1;
            tick = 0;
            System.gc();
            step = 4;
            if (image == null) {
                // mapResources columns: 0 tile sheet id, 1 map layer file id, 2 fight map id or
                // -1, 3 drop table row, which runFight reads.
                image = MainMIDlet.loadImages("/mapImg" + mapResources[mapId][0], 0, 0)[0];
                loadedImageId = mapResources[mapId][0];
            }
            step = 411;
            if (groundTiles == null) {
                // Layer 0 of the file is the ground and layer 1 the objects, and both share the
                // tile sheet loaded above.
                groundTiles = MainMIDlet.loadTileLayer("/mapValue" + mapResources[mapId][1], 0);
                objectTiles = MainMIDlet.loadTileLayer("/mapValue" + mapResources[mapId][1], 1);
            }
            step = 422;
            groundLayer = new TileMap(image, groundTiles, 16, 16, this);
            objectLayer = new TileMap(image, objectTiles, 16, 16, this);
            step = 433;
            if (mapResources[mapId][2] != -1) {
                if (fightGroundTiles == null) {
                    fightGroundTiles = MainMIDlet.loadTileLayer("/fightMap" + mapResources[mapId][2], 0);
                    fightObjectTiles = MainMIDlet.loadTileLayer("/fightMap" + mapResources[mapId][2], 1);
                    loadedFightMapId = mapResources[mapId][2];
                }
                fightGround = new TileMap(image, fightGroundTiles, 16, 16, this);
                fightObjects = new TileMap(image, fightObjectTiles, 16, 16, this);
            }
            step = 444;
            // A cell is blocked if either layer's tile id is in the blocked list for the loaded
            // sheet. For example, with the list {5, 9}, a cell whose object tile is 9 gets 1.
            collision = new byte[groundLayer.mapData.length][groundLayer.mapData[0].length];
            for (int row = 0; row < groundLayer.mapData.length; row++) {
                for (int col = 0; col < groundLayer.mapData[0].length; col++) {
                    for (int k = blockedTiles[loadedImageId].length - 1; k >= 0; k--) {
                        if (groundLayer.mapData[row][col] == blockedTiles[loadedImageId][k]
                                || objectLayer.mapData[row][col] == blockedTiles[loadedImageId][k]) {
                            collision[row][col] = 1;
                            break;
                        }
                    }
                }
            }
            step = 5;
            int heroState = 0;
            int heroHp = 0;
            int heroMp = 0;
            int companionState = 0;
            int companionHp = 0;
            int companionMp = 0;
            int restore = 0;
            // On a plain map change, the previous hero's and companion's state, phase, timer,
            // animation and exp carry over to the new actors.
            if (!loadingSave && !dialogActive && this.hero != null) {
                restore = 1;
                heroState = this.hero.state;
                heroHp = this.hero.hp;
                heroMp = this.hero.mp;
                // The levels are taken from the old actors too, so the new hero and companion are
                // built at the current levels.
                heroLevel = this.hero.level;
                companionState = companion.state;
                companionHp = companion.hp;
                companionMp = companion.mp;
                companionLevel = companion.level;
            }
            step = 5111;
            // Hero kind 2 is used until action row 44 is done, after which kind 0 is used;
            // runTransition swaps the kind at that row.
            int heroKind = 2;
            if (actionTable[44][5] == 1) {
                heroKind = 0;
            }
            // The old actors are kept so their exp can be copied once the new ones exist.
            Actor oldHero = this.hero, oldCompanion = companion;
            this.hero = new Actor(this, 0, heroKind, 0, heroLevel, 4, 0, spawnFacing, 1, spawnTileX, spawnTileY);
            companion = new Actor(this, 3, 1, 1, companionLevel, 5, 0, companionFacing, 1, companionTileX, companionTileY);
            // The companion starts hidden and is shown when an action of type 6 brings him out.
            companion.hidden = true;
            step = 5222;
            if (restore != 0) {
                this.hero.state = heroState;
                this.hero.hp = heroHp;
                this.hero.mp = heroMp;
                companion.state = companionState;
                companion.hp = companionHp;
                companion.mp = companionMp;
                this.hero.exp = oldHero.exp;
                companion.exp = oldCompanion.exp;
            }
            controlledActor = this.hero;
            controlledActor.active = true;
            // updateView computes the view offset for the actor's position, and both map layers
            // start at it so the first frame is already scrolled.
            controlledActor.updateView(controlledActor.posX, controlledActor.posY);
            groundLayer.offsetX = objectLayer.offsetX = controlledActor.viewX;
            groundLayer.offsetY = objectLayer.offsetY = controlledActor.viewY;
            step = 5333;
            // Each map actor takes ten shorts in actorData, passed in order to the Actor
            // constructor, and two more places hold the companion and hero at the end. For
            // example, 30 shorts give 3 + 2 = 5 actors.
            actorCount = actorData[mapId].length / 10 + 2;
            actors = new Actor[actorCount];
            step = 5444;
            if (actorCount > 2) {
                for (int n = 0; n < actorCount - 2; n++) {
                    actors[n] = new Actor(this, actorData[mapId][n * 10 + 0], actorData[mapId][n * 10 + 1],
                            actorData[mapId][n * 10 + 2], actorData[mapId][n * 10 + 3], actorData[mapId][n * 10 + 4],
                            actorData[mapId][n * 10 + 5], actorData[mapId][n * 10 + 6], actorData[mapId][n * 10 + 7],
                            actorData[mapId][n * 10 + 8], actorData[mapId][n * 10 + 9]);
                    actorSlots[actors[n].slot] = actors[n];
                }
            }
            step = 555555555;
            // The hero is always last and the companion next to last. runMapStep ticks all but the
            // last, and saveRecord stores every actor but the last.
            actors[actorCount - 1] = this.hero;
            actors[actorCount - 2] = companion;
            if (loadingSave) {
                // Saved levels are applied and stats reloaded before the saved state, hp and mp
                // are set, so loadStats cannot overwrite them.
                this.hero.level = recordBuffer[7];
                this.hero.loadStats(this.hero.level);
                this.hero.state = recordBuffer[15];
                this.hero.hp = recordBuffer[16];
                this.hero.mp = recordBuffer[17];
                companion.level = recordBuffer[8];
                companion.loadStats(companion.level);
                companion.state = recordBuffer[29];
                companion.hp = recordBuffer[30];
                companion.mp = recordBuffer[31];
                // Seven ints per actor, the hero excluded, in the order saveRecord writes them:
                // state, tile x, tile y, action, progress, a not-removed flag and a visible flag.
                for (int n = 0; n < actors.length - 1; n++) {
                    actors[n].state = recordBuffer[++readIndex];
                    // The old tile mark is cleared before the move, and the new tile is marked
                    // only if the actor is visible.
                    actors[n].clearTile(actors[n].posX / 16, actors[n].posY / 16);
                    // Tile to pixel is x*16+8 and y*16+12, so tile (3, 2) becomes pixel (56, 44),
                    // the foot point used everywhere on the map.
                    actors[n].posX = recordBuffer[++readIndex] * 16 + 8;
                    actors[n].posY = recordBuffer[++readIndex] * 16 + 12;
                    int action = recordBuffer[++readIndex];
                    // Types 4 and 7 take the saved action as is. Other types set a facing
                    // animation only for actions below 8 and always keep action % 4 as their
                    // direction.
                    if (actors[n].type != 4) {
                        if (actors[n].type != 7) {
                            if (action < 8) {
                                actors[n].setAction(action % 4);
                            }
                            actors[n].direction = action % 4;
                        } else {
                            actors[n].setAction(action);
                        }
                    } else {
                        actors[n].setAction(action);
                    }
                    actors[n].progress = recordBuffer[++readIndex];
                    if (recordBuffer[++readIndex] == 0) {
                        actors[n].removed = true;
                    } else {
                        actors[n].removed = false;
                    }
                    if (recordBuffer[++readIndex] == 0) {
                        actors[n].hidden = true;
                    } else {
                        actors[n].hidden = false;
                    }
                    if (!actors[n].hidden) {
                        actors[n].markTile(actors[n].posX / 16, actors[n].posY / 16);
                    }
                }
                recordBuffer = null;
                loadingSave = false;
            }
            step = 566666666;
            // Events at stage 1 on this map are applied without advancing, which removes their
            // actors from the map.
            for (int n = 0; n < mapEvents.length; n++) {
                if (mapEvents[n][1] == 1 && mapEvents[n][0] == mapId) {
                    triggerEvent(n, false);
                }
            }
            step = 6;
            sortVisibleActors();
            step = 72;
            MainMIDlet.loadTileLayer("", -1);
            // Map 3 special case: while action 57 is done and 59 is not, the hero starts in action
            // 8.
            if (mapId == 3 && actionTable[57][5] == 1 && actionTable[59][5] == 0) {
                this.hero.setAction(8);
            }
            refreshView();
            // On the short-screen builds the typed opening text is skipped.
            if (MainMIDlet.shorterScreen || MainMIDlet.shortScreen) {
                dialogActive = false;
            }
            // mapLoading clears last, and tickLoading waits for that before it leaves the loading
            // screen.
            mapLoading = false;
        } catch (Exception e) {
            // A failure is only logged with the last step reached, so the map may be left half
            // built.
            System.out.println("initErro=" + step);
        }
    }

    // 新地图的第一帧：镜头停在受控角色的视野上，再刷新一次可见角色
    void refreshView() {
        cameraX = cameraTargetX = controlledActor.viewX;
        cameraY = cameraTargetY = controlledActor.viewY;
        updateCamera();
    }

    // collects the actors on screen and orders them by y for drawing
    void sortVisibleActors() {
        // Allocated at full actorCount on every call; visibleCount tells how many columns are
        // used.
        drawOrder = new int[2][actorCount];
        visibleCount = 0;
        for (int i = 0; i < actorCount; i++) {
            // An actor counts as on screen when its y plus the scroll lies between 0 and
            // screenHeight plus its height, and its x lies within one width beyond either edge.
            // Type 0 actors are always kept.
            if (actors[i].posY + groundLayer.offsetY > 0
                    && actors[i].posY + groundLayer.offsetY < screenHeight + actors[i].height
                    && actors[i].posX + groundLayer.offsetX > -actors[i].width
                    && actors[i].posX + groundLayer.offsetX < screenWidth + actors[i].width || actors[i].type == 0) {
                // A type 7 actor's hidden flag is recomputed on every call. It is visible only if
                // questStates has an entry with its npcId and state 0.
                if (actors[i].type == 7) {
                    actors[i].hidden = true;
                    if (questStates != null) {
                        for (int j = 0; j < questStates[0].length; j++) {
                            if (questStates[0][j] == actors[i].questId && questStates[1][j] == 0) {
                                actors[i].hidden = false;
                                break;
                            }
                        }
                    }
                }
                if (!actors[i].hidden) {
                    drawOrder[0][visibleCount] = actors[i].posY;
                    drawOrder[1][visibleCount] = i;
                    visibleCount++;
                }
            }
        }
        // Swap sort by y ascending, so actors lower on screen are drawn later and overlap the ones
        // above.
        for (int i = 0; i < visibleCount; i++) {
            for (int j = i; j < visibleCount; j++) {
                if (drawOrder[0][j] < drawOrder[0][i]) {
                    int y = drawOrder[0][i];
                    drawOrder[0][i] = drawOrder[0][j];
                    drawOrder[0][j] = y;
                    int index = drawOrder[1][i];
                    drawOrder[1][i] = drawOrder[1][j];
                    drawOrder[1][j] = index;
                }
            }
        }
    }
  private Image gameNameImage = null;
  // ==== instance fields ====
  private LogoScreen introScreen;
  /**
   * True only when getWidth and getHeight are 360x640. paint then draws into paintBuffer and
   * stretches it over the area above keyMap1.png.
   */
  boolean isLargeScreen;
  /**
   * Frame target. On the large layout paintGraphics draws into this offscreen image; otherwise it
   * is the Graphics of the first paint call.
   */
  Image paintBuffer = null;
  Graphics paintGraphics = null;
  Image keyMap1Image = null;
  Image outMenuImage = null;
  private int tickCounter = 0;
  boolean touchUsed = false;
  /**
   * Fight spots as x, y pairs: the hero alone, the hero in a pair, and the partner. loadGameData
   * copies them into the named position fields.
   */
  int[] partySpots = {170, 202, 150, 212, 190, 192};
  /**
   * Runs from 0 to 30 in steps of 5 during a transition, with the screen swap at 15.
   */
  int fadeStep;
  SpriteAnimation markerSprite;
  int messageBoxMaxWidth = 160;
  int textBoxMargin;
  int textBoxTop;
  int textBoxHeight;
  int textBoxLineSpacing;
  int textScrollY;
  int messagePage;
  SpriteAnimation itemIconSprite;
  SpriteAnimation portraitSprite;
  short[][] troopTable;
  int mainPosX;
  int mainPosY;
  int duoMainPosX;
  int duoMainPosY;
  int partnerPosX;
  int partnerPosY;
  short[] dialogIcons;
  boolean debugInfo;
  int totalMemory = 0;
  int freeMemory = 0;
  int measuredFrameTime;
  int messageBoxHeight;
  int messageBoxMaxHeight;
  /**
   * Set by setState for the whole fade; run() then only steps runTransition and paint skips the
   * screen.
   */
  boolean inTransition;
  int targetState;
  boolean covering;
  /**
   * Current scripted action type and row; actionIndex -1 means no row, and endAction returns at
   * once then.
   */
  int actionType = 0;
  int actionIndex;
  int nextMapId = -1;
  boolean eventFlag;
  short[][] skillMoveTypes;
  int frameIndex;
  short[][] baseStats;
  String[] helpLines;
  int scrollSpeed;
  String[] mapNames;
  short[][] mapExits;
  short[][] characterTable;
  short[][] dropTable;
  short[][] backLayer;
  short[][] frontLayer;
  int stateTimer;
  /**
   * Per sprite slot tables read from "/game_data", three consecutive entries per slot, used to
   * build the SpriteAnimation objects.
   */
  short[][] tileTables;
  short[][][] frameData;
  short[][][] sequenceTables;
  Graphics screenGraphics;
  int animTick;
  /**
   * Menu grid cell 0 to 8 as row*3+col. It also tells the save screen whether it serves loading
   * (4) or saving.
   */
  int selectedCell;
  boolean ready;
  boolean menuGridShown;
  boolean pointerMode;
  final int STATE_12;
  /**
   * Current screen. Negative values are LogoScreen pages, 0 to 15 game screens, and 12 ends the
   * run loop.
   */
  int screenState;
  /**
   * Target frame length in milliseconds, halved during transitions by run().
   */
  int frameDelay;
  boolean paused;

  /**
   * Reads the "/game_data" tables strictly in order through the cursor c, so each field depends on
   * its position in the file. Inserting, removing or reordering a read shifts every later field.
   * In total 148 entries are read: 0-104 for the sprite slots, 105-107 for character tables,
   * 108-109 skipped, 110-126 for battle and event tables, and 127-147 for skillTable.
   */
  void loadGameData() {
    int progress = 0;
    try
    {
      // 35 sprite slots with three consecutive entries each, so the cursor c reaches 105 after
      // this loop.
      int count = 35;
      tileTables = new short[count][];
      frameData = new short[count][][];
      sequenceTables = new short[count][][];
      int c = 0;
      for (int s = 0; s < count; s++)
      {
        // Only the first row of each tile table is kept.
        this.tileTables[s] = MainMIDlet.loadShortTable("/game_data", c++)[0];
        this.frameData[s] = MainMIDlet.loadShortTable("/game_data", c++);
        this.sequenceTables[s] = MainMIDlet.loadShortTable("/game_data", c++);
        // keep only the low byte of every mask value
        int j = this.sequenceTables[s].length;
        while (--j >= 0)
        {
          int k = this.sequenceTables[s][j].length;
          while (--k >= 0) {
            this.sequenceTables[s][j][k] &= 0xFF;
          }
        }
      }
      // Slots 17 to 20 become the shared UI sprites, and slot 20 replaces the title's buttonSprite
      // with the game's one.
      int itemIconSlot = 17;
      this.itemIconSprite = new SpriteAnimation(this.spriteImages[itemIconSlot], this.tileTables[itemIconSlot], this.frameData[itemIconSlot], this.sequenceTables[itemIconSlot]);
      int portraitSlot = 18;
      this.portraitSprite = new SpriteAnimation(this.spriteImages[portraitSlot], this.tileTables[portraitSlot], this.frameData[portraitSlot], this.sequenceTables[portraitSlot]);
      int markerSlot = 19;
      this.markerSprite = new SpriteAnimation(this.spriteImages[markerSlot], this.tileTables[markerSlot], this.frameData[markerSlot], this.sequenceTables[markerSlot]);
      int buttonSlot = 20;
      this.buttonSprite = new SpriteAnimation(this.spriteImages[buttonSlot], this.tileTables[buttonSlot], this.frameData[buttonSlot], this.sequenceTables[buttonSlot]);

      // Portrait frame per speaker code; drawDialog reads it through dialogSpeakers.
      this.dialogIcons = MainMIDlet.loadShortTable("/game_data", c++)[0];
      this.skillMoveTypes = MainMIDlet.loadShortTable("/game_data", c++);
      this.baseStats = MainMIDlet.loadShortTable("/game_data", c++);
      // this entry is skipped
      c++;
      // The six fight positions come from the fixed partySpots array, not from the file; the
      // skipped entries around them only advance the cursor.
      mainPosX = this.partySpots[0];
      mainPosY = this.partySpots[1];
      duoMainPosX = this.partySpots[2];
      duoMainPosY = this.partySpots[3];
      partnerPosX = this.partySpots[4];
      partnerPosY = this.partySpots[5];
      // this entry is skipped
      c++;
      // The starting bag comes from this entry, so a new game begins with whatever it holds; a
      // load replaces it later in initGame.
      this.inventory = MainMIDlet.loadShortTable("/game_data", c++);
      // Only the first row is kept; initGame reads indexes 0 to 10 from it.
      this.newGameValues = MainMIDlet.loadShortTable("/game_data", c++)[0];
      this.mapResources = MainMIDlet.loadShortTable("/game_data", c++);
      this.blockedTiles = MainMIDlet.loadShortTable("/game_data", c++);
      this.mapExits = MainMIDlet.loadShortTable("/game_data", c++);
      this.startPoints = MainMIDlet.loadShortTable("/game_data", c++);
      this.characterTable = MainMIDlet.loadShortTable("/game_data", c++);
      this.dropTable = MainMIDlet.loadShortTable("/game_data", c++);
      this.bigData = MainMIDlet.loadShortTable("/game_data", c++)[0];
      this.backLayer = MainMIDlet.loadShortTable("/game_data", c++);
      this.frontLayer = MainMIDlet.loadShortTable("/game_data", c++);
      this.questTable = MainMIDlet.loadShortTable("/game_data", c++);
      this.itemData = MainMIDlet.loadShortTable("/game_data", c++);
      this.troopTable = MainMIDlet.loadShortTable("/game_data", c++);
      this.actionTable = MainMIDlet.loadShortTable("/game_data", c++);
      this.mapEvents = MainMIDlet.loadShortTable("/game_data", c++);
      this.actorData = MainMIDlet.loadShortTable("/game_data", c++);

      // 21 skill tables follow. Rows 0 and 1 are read as the two members' skill lists (column 2
      // the mp cost), and enemy skill users index the table by their jobIndex.
      int skillTableCount = 21;
      skillTable = new short[skillTableCount][][];
      for (int s = 0; s < skillTableCount; s++) {
        skillTable[s] = MainMIDlet.loadShortTable("/game_data", c++);
      }
      // progress becomes 1 only after every read; on failure 0 is printed and the fields after the
      // failing read stay null.
      progress = 1;
    }
    catch (Exception ex)
    {
      System.out.println("initCharatorShapeErro=" + progress);
    }
  }

  /**
   * Paints one frame from the loop's repaint: the pause screen, the caption during a fade, or the
   * current screen and tip box, then the large-layout stretch and the debug text.
   */
  protected void paint(Graphics g)
  {
    // paintGraphics and paintBuffer are created on the first paint; the pause screen is drawn only
    // once they exist.
    if ((this.paintGraphics != null) && (this.paintBuffer != null))
    {
      // The pause screen replaces the whole frame and returns before any game drawing. The two
      // lines sit just above and below the centre.
      if (this.paused)
      {
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(16777215);
        g.drawString("游戏暂停中", w >> 1, (h >> 1) - 5, Graphics.BOTTOM | Graphics.HCENTER);
        // The touchUsed flag chooses the tap-to-continue text; otherwise the right soft key resumes.
        if (this.touchUsed) {
          g.drawString("点屏幕继续", w >> 1, (h >> 1) + 5, Graphics.TOP | Graphics.HCENTER);
          return;
        }
        g.drawString("按右软键继续", w >> 1, (h >> 1) + 5, Graphics.TOP | Graphics.HCENTER);
        return;
      }
    }
    else
    {
      // paintBuffer is created on every layout, but only the large layout draws into it.
      this.paintBuffer = Image.createImage(this.screenWidth, this.screenHeight);
      if (this.isLargeScreen) {
        this.paintGraphics = this.paintBuffer.getGraphics();
      } else {
        this.paintGraphics = g;
      }
    }
    // During a fade the screen is not repainted here. At full cover on the map a caption names a
    // passing day for action type 4 rows 76 to 78, or names the map being loaded.
    if (this.inTransition)
    {
      if (this.covering && this.fadeStep == 15 && this.targetState == 7 && this.screenState == 7)
      {
        this.paintGraphics.setFont(font);
        if (this.actionType == 4)
        {
          if (this.actionIndex == 76) {
            MainMIDlet.drawBorderedString(this.paintGraphics, "一天过去了，未见林冲", 0, 8421504, this.screenWidth >> 1, (this.screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER, 2);
          } else if (this.actionIndex == 77) {
            MainMIDlet.drawBorderedString(this.paintGraphics, "两天过去了，未见林冲", 0, 8421504, this.screenWidth >> 1, (this.screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER, 2);
          } else if (this.actionIndex == 78) {
            MainMIDlet.drawBorderedString(this.paintGraphics, "三天过去了，未见林冲", 0, 8421504, this.screenWidth >> 1, (this.screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER, 2);
          }
        }
        else if (this.nextMapId != -1 && this.mapId != this.nextMapId)
        {
          MainMIDlet.drawBorderedString(this.paintGraphics, "读取< " + this.mapNames[this.nextMapId] + " >", 0, 8421504, this.screenWidth >> 1, this.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER, 2);
        }
      }
    }
    else
    {
      paintScreen(this.paintGraphics, this.screenState);
      // The tip box is drawn over whatever screen is current while messageLines is set.
      if (this.messageLines != null) {
        drawMessageBox(this.paintGraphics);
      }
      // On the large layout keyMap1.png loads on the first frame and is drawn along the bottom,
      // and the stretched frame fills the height above it.
      if (this.isLargeScreen)
      {
        if (this.keyMap1Image != null) {
          g.drawImage(this.keyMap1Image, 0, getHeight() - this.keyMap1Image.getHeight(), 0);
        } else {
          try
          {
            this.keyMap1Image = Image.createImage("/keyMap1.png");
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
        // Example: a 240x320 frame on the 360x640 screen, with a key image 60 pixels tall, is
        // stretched to 360x580.
        g.drawImage(scaleImage(this.paintBuffer, getWidth(), getHeight() - this.keyMap1Image.getHeight()), 0, 0, 0);
      }
    }
    // Memory figures are in kilobytes and the frame time in milliseconds; run() refreshes them
    // each frame while debugInfo is set.
    if (this.debugInfo)
    {
      this.paintGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.paintGraphics.setColor(16711680);
      this.paintGraphics.drawString("总计内存：" + this.totalMemory / 1024, 10, 25, 0);
      this.paintGraphics.drawString("使用内存：" + (this.totalMemory - this.freeMemory) / 1024, 10, 40, 0);
      this.paintGraphics.drawString("单次循环：设定" + this.frameDelay + " 实际 " + this.measuredFrameTime, 10, 10, 0);
    }
  }

  /**
   * Appends one wrapped tip to messageLines by copying the old references into an array one longer.
   * The first tip resets messagePage to 0.
   */
  void pushTipText(String text)
  {
    int progress = 0;
    try
    {
      String[][] expanded;
      if (this.messageLines != null)
      {
        expanded = new String[this.messageLines.length + 1][];
        for (int s = 0; s < this.messageLines.length; s++) {
          expanded[s] = this.messageLines[s];
        }
      }
      else
      {
        expanded = new String[1][];
        this.messagePage = 0;
      }
      progress = 1;
      // Text is wrapped 10 px narrower than messageBoxMaxWidth, so the default width of 160 gives 150 px
      // lines.
      expanded[expanded.length - 1] = MainMIDlet.wrapText(text, this.messageBoxMaxWidth - 10, 0, font);
      this.messageLines = expanded;
      progress = 2;
      // Both heights are set from the tip at messagePage, which is the new tip only when it is the
      // first one. Each line takes 18 px plus 10 px of padding, so 3 lines give 64.
      this.messageBoxHeight = this.messageBoxMaxHeight = this.messageLines[this.messagePage].length * 18 + 10;
      progress = 3;
    }
    catch (Exception ex)
    {
      System.out.println("pushTiShiStrErro=" + progress + ";" + ex.toString());
    }
  }

  /**
   * Draws the screen for a state; negative states are LogoScreen pages. States 2, 10 and 15 also
   * draw the touch key map at (0, 280), state 9 draws the map under the dialog panel, and 12 draws
   * nothing.
   */
  void paintScreen(Graphics graphics, int state)
  {
    // The clip and font are reset because the previous drawing may have left a narrower clip or
    // another font.
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    graphics.setFont(font);
    switch (state)
    {
      case -5:
        this.introScreen.drawExitConfirm(graphics);
        break;
      case -4:
        this.introScreen.drawMoreScreen(graphics);
        break;
      case -3:
        this.introScreen.drawLogoAnimation(graphics);
        break;
      case -2:
        this.introScreen.drawSoundQuestion(graphics);
        break;
      case -1:
        this.introScreen.paintExit(graphics);
        break;
      case 0:
        drawMenu(graphics);
        break;
      case 1:
        drawSaveSlots(graphics);
        break;
      case 2:
        drawStatus(graphics, false);
        drawKeyMap(0, 280, graphics);
        break;
      case 3:
      case 4:
        drawTextBox(graphics, this.textBoxMargin, this.textBoxTop, this.textBoxHeight, this.textBoxLineSpacing, this.helpLines, false);
        break;
      case 5:
        drawShop(graphics, false);
        break;
      case 6:
        drawLoading(graphics);
        break;
      case 7:
        drawScene(graphics);
        break;
      case 8:
        drawFight(graphics, false);
        break;
      case 9:
        drawScene(graphics);
        drawDialog(graphics);
        break;
      case 10:
        drawMedicine(graphics, false);
        drawKeyMap(0, 280, graphics);
        break;
      case 11:
        drawTask(graphics);
        break;
      case 13:
        drawPartyHighlight(graphics);
        break;
      case 14:
        drawItemMenu(graphics);
        break;
      case 15:
        drawEquipPanel(graphics, false);
        drawKeyMap(0, 280, graphics);
        break;
      default:
        break;
    }
  }

  /**
   * Nothing is drawn until ready is set.
   */
  void drawMenu(Graphics graphics)
  {
    if (this.ready)
    {
      // Pointer grid: 80-pixel cells from (8, 39), so selectedCell 4 lights column 1, row 1 at
      // (88, 119).
      int top = 39;
      int left = 8;
      if (this.pointerMode)
      {
        if (this.menuGridShown)
        {
          drawBackground(graphics);
          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          graphics.setColor(16615467);
          graphics.fillRoundRect(left + 80 * (this.selectedCell % 3), top + 80 * (this.selectedCell / 3), 65, 78, 10, 10);
          this.introScreen.drawMoreImage(200, 112, graphics);
          // Frame 1 is drawn when volume is 0 and frame 0 otherwise.
          if (MainMIDlet.volume == 0) {
            this.buttonSprite.drawSequenceFrame(graphics, this.screenWidth >> 1, this.screenHeight >> 1, 1);
          } else {
            this.buttonSprite.drawSequenceFrame(graphics, this.screenWidth >> 1, this.screenHeight >> 1, 0);
          }
        }
        else
        {
          // Before the grid is shown the title picture is drawn. gameName.png loads on the first
          // frame and shows from the next one.
          graphics.drawImage(this.menuImages[0], 0, 0, 0);
          if (this.gameNameImage == null) {
            this.gameNameImage = MainMIDlet.loadImage("gameName.png");
          } else {
            graphics.drawImage(this.gameNameImage, this.screenWidth >> 1, this.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
          }
          if (this.touchUsed)
          {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(16711680);
            // blinking prompt
            if (this.animTick % 3 != 0)
            {
              // The prompt shows on two frames of every three, and the large layout uses a text
              // that names the confirm key instead of a tap.
              if (!this.isLargeScreen) {
                graphics.drawString("点击继续", this.screenWidth >> 1, this.screenHeight - (this.screenHeight >> 2), Graphics.TOP | Graphics.HCENTER);
              } else {
                graphics.drawString("点确认键继续", this.screenWidth >> 1, this.screenHeight - (this.screenHeight >> 2), Graphics.TOP | Graphics.HCENTER);
              }
            }
            // While touchUsed, the button frame below is not drawn.
            return;
          }
          this.buttonSprite.drawSequenceFrame(graphics, this.screenWidth >> 1, this.screenHeight - 33, 2);
          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
      }
      else
      {
        // Key-layout grid: 64x66 cells stepped 72 across and 75 down from (16, 37).
        drawBackground(graphics);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        int gridTop = 37;
        int gridLeft = 16;
        int rowStep = 75;
        int colStep = 72;
        // After a defeat cells 0 to 3 get a dark box, and handleMenuKey refuses those cells while
        // gameFailed is set.
        if (this.gameFailed && (this.selectedCell == 0 || this.selectedCell == 1 || this.selectedCell == 2 || this.selectedCell == 3))
        {
          graphics.setColor(0);
          graphics.fillRoundRect(gridLeft + colStep * (this.selectedCell % 3), gridTop + rowStep * (this.selectedCell / 3), 64, 66, 10, 10);
        }
        else
        {
          graphics.setColor(16755821);
          graphics.fillRoundRect(gridLeft + colStep * (this.selectedCell % 3), gridTop + rowStep * (this.selectedCell / 3), 64, 66, 10, 10);
          graphics.setColor(16615467);
          // The lighter box is drawn one pixel inside the darker one, leaving a one-pixel border.
          graphics.fillRoundRect(gridLeft + 1 + colStep * (this.selectedCell % 3), gridTop + 1 + rowStep * (this.selectedCell / 3), 62, 64, 10, 10);
        }
        if (MainMIDlet.volume == 0) {
          this.buttonSprite.drawSequenceFrame(graphics, this.screenWidth >> 1, (this.screenHeight >> 1) - 2, 42);
        } else {
          this.buttonSprite.drawSequenceFrame(graphics, this.screenWidth >> 1, (this.screenHeight >> 1) - 2, 41);
        }
        // outMenu.png loads on first use and shows from the next frame, lit when cell 8 is
        // selected; handleMenuKey sends cell 8 to state -5.
        if (this.outMenuImage != null)
        {
          int exitX = 168;
          int exitY = 235;
          int width = this.outMenuImage.getWidth();
          int height = this.outMenuImage.getHeight();
          graphics.setClip(exitX, exitY, width, height);
          if (this.selectedCell == 8) {
            graphics.setColor(16615467);
          } else {
            graphics.setColor(16764517);
          }
          graphics.fillRect(exitX, exitY, width, height);
          graphics.drawImage(this.outMenuImage, exitX, exitY, 0);
        }
        else
        {
          try
          {
            this.outMenuImage = Image.createImage("/outMenu.png");
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
        if (!this.gameFailed) {
          this.buttonSprite.drawSequenceFrame(graphics, this.screenWidth >> 1, (this.screenHeight >> 1) - 2, 88);
        }
      }
    }
  }

  /**
   * Pointer mode draws menuImg1.png except on the loading screen (6), which gets the striped frame
   * also used by the key layout; the key layout adds a button frame in the centre.
   */
  void drawBackground(Graphics graphics)
  {
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    if (this.pointerMode)
    {
      if (this.screenState == 6)
      {
        graphics.setColor(16764006);
        graphics.fillRect(0, 24, this.screenWidth, this.screenHeight - 24);
        graphics.setColor(16038211);
        graphics.fillRect(0, 24, 6, this.screenHeight - 24);
        graphics.fillRect(this.screenWidth - 6, 24, 6, this.screenHeight - 24);
        graphics.fillRect(14, 16, 2, this.screenHeight - 16);
        graphics.fillRect(this.screenWidth - 16, 24, 2, this.screenHeight - 24);
        // Rows cover the height below the 24-pixel bar, rounded up. For example, height 320 gives
        // (296+31)/32 = 10, so rows 10 down to 0 are drawn.
        for (int row = (this.screenHeight - 24 + 31) / 32; row >= 0; row--)
        {
          graphics.drawImage(this.menuImages[3], 16, 24 + row * 32, 0);
          graphics.drawImage(this.menuImages[3], 48, 24 + row * 32, 0);
          graphics.drawImage(this.menuImages[3], this.screenWidth - 48, 24 + row * 32, 0);
          graphics.drawImage(this.menuImages[3], this.screenWidth - 80, 24 + row * 32, 0);
        }
        graphics.setColor(8659200);
        graphics.fillRect(0, 0, this.screenWidth, 24);
        graphics.setColor(16615467);
        graphics.fillRect(0, 0, this.screenWidth, 22);
      }
      else
      {
        graphics.drawImage(this.menuImages[1], 0, 0, 0);
      }
    }
    else
    {
      graphics.setColor(16764006);
      graphics.fillRect(0, 16, this.screenWidth, this.screenHeight - 16);
      graphics.setColor(16038211);
      graphics.fillRect(0, 16, 6, this.screenHeight - 16);
      graphics.fillRect(this.screenWidth - 6, 16, 6, this.screenHeight - 16);
      graphics.fillRect(14, 16, 2, this.screenHeight - 16);
      graphics.fillRect(this.screenWidth - 16, 16, 2, this.screenHeight - 16);
      for (int row = (this.screenHeight - 16 + 31) / 32; row >= 0; row--)
      {
        graphics.drawImage(this.menuImages[3], 16, 16 + row * 32, 0);
        graphics.drawImage(this.menuImages[3], 48, 16 + row * 32, 0);
        graphics.drawImage(this.menuImages[3], this.screenWidth - 48, 16 + row * 32, 0);
        graphics.drawImage(this.menuImages[3], this.screenWidth - 80, 16 + row * 32, 0);
      }
      this.buttonSprite.drawSequenceFrame(graphics, this.screenWidth >> 1, this.screenHeight >> 1, 40);
    }
  }

  /**
   * The frame is rendered only when drawing into screenGraphics. Any other target gets a copy of
   * screenBuffer, so the frame must have been drawn into that buffer first. textScrollY is the y
   * of line 0.
   */
  void drawTextBox(Graphics graphics, int margin, int top, int height, int lineSpacing, String[] lines, boolean frameOnly)
  {
    // the frame is redrawn only on the cached frame buffer
    if (graphics == this.screenGraphics)
    {
      drawBackground(graphics);
      // The box spans the width minus both margins, so 240 wide with margin 10 gives 220.
      int boxWidth = this.screenWidth - margin * 2;
      graphics.setClip(margin - 1, top - 1, boxWidth + 3, height + 3);
      graphics.setColor(16777215);
      graphics.setColor(12631999);
      graphics.drawLine(margin, top + height, margin + boxWidth, top + height);
      graphics.setColor(12373);
      graphics.setColor(0);
      graphics.drawRect(margin, top, boxWidth + 3, height + 3);
      graphics.drawLine(margin + boxWidth - 10, top + 1, margin + boxWidth - 10, top + height);
      graphics.setColor(4210752);
      graphics.setColor(6972259);
      graphics.drawRect(margin - 1, top - 1, boxWidth + 2, height + 2);
      graphics.drawLine(margin + boxWidth - 11, top, margin + boxWidth - 11, top + height);
      graphics.setColor(16777215);
      graphics.setColor(12631999);
      graphics.drawLine(margin + boxWidth - 12, top, margin + boxWidth - 12, top + height);
      graphics.drawLine(margin + boxWidth, top, margin + boxWidth, top + height);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // When the lines are taller than the box, an outline scroll bar with grey arrows is drawn;
      // otherwise both arrows and a filled bar are drawn in black.
      if (height < lines.length * lineSpacing)
      {
        graphics.setColor(8421504);
        for (int k = 0; k < 7; k++) {
          graphics.drawLine(this.screenWidth - margin - 5, top + 3, this.screenWidth - margin - 8 + k, top + 6);
        }
        for (int k = 0; k < 7; k++) {
          graphics.drawLine(this.screenWidth - margin - 5, top + height - 3, this.screenWidth - margin - 8 + k, top + height - 6);
        }
        graphics.setColor(0);
        graphics.drawRect(this.screenWidth - margin - 8, top + 8, 6, height - 16);
      }
      else
      {
        graphics.setColor(0);
        for (int k = 0; k < 7; k++)
        {
          graphics.drawLine(this.screenWidth - margin - 5, top + height - 3, this.screenWidth - margin - 8 + k, top + height - 6);
          graphics.drawLine(this.screenWidth - margin - 5, top + 3, this.screenWidth - margin - 8 + k, top + 6);
        }
        graphics.fillRect(this.screenWidth - margin - 8, top + 8, 7, height - 15);
      }
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // State 4 gets the help title and any other state the about title.
      if (this.screenState == 4) {
        MainMIDlet.drawBorderedString(graphics, "游戏帮助", 0, 16777215, this.screenWidth >> 1, top - 23, Graphics.TOP | Graphics.HCENTER, 1);
      } else {
        MainMIDlet.drawBorderedString(graphics, "关\u3000\u3000于", 0, 16777215, this.screenWidth >> 1, top - 23, Graphics.TOP | Graphics.HCENTER, 1);
      }
      if (this.pointerMode) {
        MainMIDlet.drawBorderedString(graphics, "返回", 0, 0, this.screenWidth - 2, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT, 2);
      } else {
        // 80 is the sprite frame index here, not an anchor.
        this.buttonSprite.drawSequenceFrame(graphics, this.screenWidth, this.screenHeight, 80);
      }
    }
    else
    {
      graphics.drawImage(this.screenBuffer, 0, 0, 0);
    }
    if (frameOnly) {
      return;
    }
    int firstLine = 0;
    int lastLine = lines.length - 1;
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    if (height < lines.length * lineSpacing)
    {
      graphics.setColor(0);
      // The up arrow darkens once text has scrolled down, and the down arrow stays dark until the
      // lowest position is reached.
      if (this.textScrollY < top) {
        for (int k = 0; k < 7; k++) {
          graphics.drawLine(this.screenWidth - margin - 5, top + 3, this.screenWidth - margin - 8 + k, top + 6);
        }
      }
      if (this.textScrollY != top + height - lines.length * lineSpacing - 10) {
        for (int k = 0; k < 7; k++) {
          graphics.drawLine(this.screenWidth - margin - 5, top + height - 3, this.screenWidth - margin - 8 + k, top + height - 6);
        }
      }
      graphics.setColor(0);
      // The thumb moves linearly with textScrollY: at top it sits at top+9, and at the lowest
      // scroll at top+9+height-24, because top minus textScrollY then equals the divisor.
      graphics.fillRect(this.screenWidth - margin - 8, top + 9 + (height - 24) * (top - this.textScrollY) / (lines.length * lineSpacing - height + 10), 7, 7);
      if (!this.paused)
      {
        // scroll and clamp to the text range
        this.textScrollY += this.scrollSpeed;
        // textScrollY stays between top (first line at the top) and top+height-lines*spacing-10. With
        // the same numbers as above, that is 40 down to -130.
        if (this.textScrollY >= top) {
          this.textScrollY = top;
        } else if (this.textScrollY <= top + height - lines.length * lineSpacing - 10) {
          this.textScrollY = top + height - lines.length * lineSpacing - 10;
        }
      }
    }
    // Only lines inside the box are drawn. Example: top 50, spacing 25 and textScrollY -30 give
    // firstLine (50+30)/25 = 3.
    if (this.textScrollY < top - lineSpacing) {
      firstLine = (top - this.textScrollY) / lineSpacing;
    }
    if (lines.length * lineSpacing + this.textScrollY > top + height) {
      // When the text runs past the box bottom, this stays below lines.length, so lastLine never
      // exceeds the last index. For example, textScrollY 0 gives lastLine = 240 / 18 = 13.
      lastLine = (top + height - this.textScrollY) / lineSpacing;
    }
    // The clip keeps partly shown lines inside the box.
    graphics.setClip(0, top, this.screenWidth, height);
    graphics.setColor(0);
    for (int line = firstLine; line < lastLine + 1; line++) {
      graphics.drawString(lines[line], margin + 5, this.textScrollY + line * lineSpacing + 5, 0);
    }
  }
	/**
	 * Current tip box width, stepped toward messageBoxMaxWidth while opening and toward 0 while
	 * closing.
	 */
	int messageBoxWidth;
	String saveSlots[];
	int slotCount = 4;
	int offsetX;
	int valueList[];
	/**
	 * Actor whose numbers the status and equipment pages show; the stat page writes its allotment
	 * to this actor's member index.
	 */
	Actor pageActor;
	int statAllot[];
	int statRow;
	int statArrow;
	int memberIndex;
	/**
	 * State that opened the stat page; 8 means a level-up after a fight, and handleStatKey then
	 * returns to the map.
	 */
	int statSourceState;
	/**
	 * Column offset into the current action row's waypoint pairs, growing by 2 per reached
	 * waypoint.
	 */
	int stepOffset;
	/**
	 * Set by action type 8. drawScene then draws expanding rings at waveX, waveY and ends the
	 * action after 15 frames.
	 */
	boolean waveActive;
	int waveX;
	int waveY;
	int waveTimer;
	/**
	 * Wrapped notice text of an action type 2 row, shown scrolling while mapShown is false.
	 */
	String noticeLines[];
	int validationCode;
	int loadProgress;
	int loadMax;

	/**
	 * Draws the slot boxes centred on the screen. With selectedCell 4 (loading) slot 0, the new
	 * game, is included and the gap shrinks to 3 pixels.
	 */
	void drawSaveSlots(Graphics graphics) {
		drawBackground(graphics);
		int firstSlot = 1;
		int gap = 15;
		if (selectedCell == 4) {
			firstSlot = 0;
			gap = 3;
		}
		int h = 50;
		int margin = 10;
		// Example: 320 high with three 50-pixel slots and two 15-pixel gaps gives
		// ((320-150-30)>>1)+12 = 82 for the first box.
		int y = (((screenHeight - (h * (slotCount - firstSlot))) - (gap * ((slotCount - 1) - firstSlot))) >> 1) + 12;
		int rowStep = h + gap;
		for (int j = firstSlot; j < slotCount; j++) {
			int slotY = y + ((j - firstSlot) * rowStep) - 1;
			graphics.setColor(16746547);
			graphics.fillRect(10, slotY, screenWidth - 20, h);
			// The cursor slot's frame colours are swapped so it looks pressed.
			if (j == saveSlotCursor) {
				drawFrame(graphics, margin, slotY, screenWidth - (margin * 2), h, 16777215, 0);
			} else {
				drawFrame(graphics, margin, slotY, screenWidth - (margin * 2), h, 0, 16777215);
			}
			graphics.setColor(0);
			if (j == 0) {
				if (j == saveSlotCursor) {
					MainMIDlet.drawBorderedString(graphics, "<\u65b0\u6e38\u620f>", 255, 263328, margin + 10, slotY + 8, 0, 2);
					MainMIDlet.drawBorderedString(graphics, "\u5f00\u59cb\u65b0\u65c5\u7a0b\u3002", 255, 263328, margin + 10, slotY + 26, 0, 2);
				} else {
					graphics.drawString("<\u65b0\u6e38\u620f>", margin + 10, slotY + 8, 0);
					graphics.drawString("\u5f00\u59cb\u65b0\u65c5\u7a0b\u3002", margin + 10, slotY + 26, 0);
				}
			} else if (saveSlots[j * 2] != "") {
				// Slots whose label is not the empty literal show label and date; loadSaveSlots
				// stores the empty literal for unused slots.
				if (j == saveSlotCursor) {
					MainMIDlet.drawBorderedString(graphics, saveSlots[j * 2], 255, 263328, margin + 10, slotY + 8, 0, 2);
					MainMIDlet.drawBorderedString(graphics, saveSlots[(j * 2) + 1], 255, 263328, margin + 10, slotY + 26, 0, 2);
				} else {
					graphics.drawString(saveSlots[j * 2], margin + 10, slotY + 8, 0);
					graphics.drawString(saveSlots[(j * 2) + 1], margin + 10, slotY + 26, 0);
				}
			} else if (j == saveSlotCursor) {
				MainMIDlet.drawBorderedString(graphics, "<\u7a7a\u5b58\u6863>", 255, 263328, margin + 10, slotY + 20, 0, 2);
			} else {
				graphics.drawString("<\u7a7a\u5b58\u6863>", margin + 10, slotY + 20, 0);
			}
		}
		// No cursor is drawn while resetState is set, which happens once a slot has been picked to
		// start or load.
		if (!resetState) {
			// The cursor uses the same row formula as the slots, so saveSlotCursor must not be
			// below the first shown slot.
			drawCursor(graphics, margin - 3, (y + (((saveSlotCursor - firstSlot) * rowStep) - 3)), screenWidth - ((margin - 3) * 2), h + 7, true);
		}
		if (selectedCell != 4) {
			if (!resetState) {
			}
		}
		MainMIDlet.drawBorderedString(graphics, "\u786e\u5b9a", -1, 0, 4, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT, 1);
		MainMIDlet.drawBorderedString(graphics, "\u8fd4\u56de", -1, 0, screenWidth - 4, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT, 1);
	}

	/**
	 * Pads to two digits: 7 gives "07" and 12 gives "12"; values above 99 keep all their digits.
	 */
	String twoDigit(int n) {
		return String.valueOf(new StringBuffer(String.valueOf(n < 10 ? "0" : "")).append(n));
	}

	/**
	 * Draws a frame holding up to five bar blocks whose number and colour grow with loadProgress,
	 * and an animated loading text.
	 */
	void drawLoading(Graphics graphics) {
		drawBackground(graphics);
		int left = 46;
		int top = 130;
		graphics.setColor(16777215);
		graphics.fillRect(left + 16, top, 132, 16);
		graphics.fillRect(left, top + 16, 144, 36);
		graphics.fillRect(left + 16, top + 52, 132, 16);
		graphics.setColor(0);
		graphics.fillRect((left + 16) + 2, top + 2, 128, 12);
		graphics.fillRect(left + 2, (top + 16) + 2, 16, 32);
		graphics.fillRect((left + 16) + 2, (top + 52) + 2, 128, 12);
		graphics.fillRect((left + 16) + 2, (top + 12) + 2, 124, 40);
		graphics.setColor(16777215);
		graphics.fillRect((left + 4) + 2, (top + 18) + 4, 16, 24);
		graphics.fillRect((left + 16) + 6, (top + 4) + 2, 120, 56);

		// bar colour goes from red to green as loading advances
		int[] barColors = {16711680, 16737792, 16763904, 13434624, 65280};
		// blockCount is 5*progress/loadMax + 1, capped at 5. For example, progress 44 of 110 gives
		// 2 + 1 = 3 blocks, all in the third colour.
		int blockCount = ((5 * loadProgress) / loadMax) + 1;
		if (blockCount > 5) {
			blockCount = 5;
		}
		graphics.setColor(barColors[blockCount - 1]);
		for (int block = 0; block < blockCount; block++) {
			// Blocks fill from the right: block 0 at left+122 and each next one 24 pixels further
			// left.
			graphics.fillRect((left + 122) - (block * 24), (top + 4) + 6, 16, 48);
		}
		// The text shows six to eleven characters as animTick advances, revealing the trailing
		// dots one character at a time.
		MainMIDlet.drawBorderedString(graphics,
				"\u8bfb \u53d6 \u4e2d . . ."
						.substring(0, 6 + (animTick % 6)),
				16777215, 0, left + 40, top + 72, 0, 1);
	}

	/**
	 * Draws the map screen: the typed opening text while dialogActive, the scrolling notice while
	 * mapShown is false, and otherwise the ground, the actors in y order, the object layer, the
	 * wave rings and the map name. stage is printed if drawing throws.
	 */
	void drawScene(Graphics graphics) {

		int stage = 0;
		try {

			stage = 2;
			if (dialogActive) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				stage = 21;
				// Lines are 22 pixels apart from y 40. When more exist than fit, all shift up so
				// the newest stay visible. For example, 320 high fits 270/22 = 12 lines, so 15
				// lines shift up by 3*22.
				int areaHeight = (screenHeight - 40) - 10;
				int itemsPerPage = areaHeight / 22;
				graphics.setClip(0, 40, screenWidth, screenHeight);
				graphics.setColor(16777215);

				if (dialogPages != null && dialogPages[0] != null) {
					int len = dialogPages[0].length;

					// only the last lines that fit on screen are visible
					for (int i = 0; i < len; i++) {
						if (dialogPages[0][i] != null) {
							graphics.drawString(
									dialogPages[0][i],
									35, (40 + (i * 22)) - (22 * (len > itemsPerPage ? len
																	- itemsPerPage :
																	0)), 0);
						}
					}
				}
			} else {
				stage = 3;
				// The notice text of an action type 2 row is drawn over the menu background until
				// a key leaves it.
				if (!mapShown) {
					drawBackground(graphics);
					int start = 0;
					int end = noticeLines.length - 1;
					int lineHeight = 20;
					int left = 35;
					int top = 35;
					int height = (screenHeight - (top * 2));
					MainMIDlet.drawBorderedString(graphics, "\u8df3\u8fc7", 0, 0, 10,
							screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 2);
					drawFrame(graphics, left - 2, top - 2,
							(screenWidth - ((left - 2) * 2)),
							(screenHeight - ((top - 2) * 2)), 16441775, 12353804);

					// textScrollY is the y of line 0. Lines wholly above the area are skipped:
					// with top 35 and offset -45, start is 80/20 = 4.
					if (textScrollY < (top - lineHeight)) {
						start = ((top - textScrollY) / lineHeight);
					}
					// end is the last line that starts inside the area. This branch only runs when
					// the list overruns the bottom, which keeps end below noticeLines.length.
					if (((noticeLines.length * lineHeight) + textScrollY) > (top + height)) {
						end = ((((top + height) - textScrollY) / lineHeight));
					}

					graphics.setClip(left, top, screenWidth, height);
					graphics.setColor(0);
					for (int line = start; line < end + 1; line++) {
						graphics.drawString(noticeLines[line], left,
								textScrollY + (lineHeight * line), 0);
					}

					if (!paused) {
						// scrollSpeed is 0 unless a key is held, so the notice drifts up 2 pixels
						// a frame; handleMapKey's -3 speeds it up and 6 reverses it. After passing
						// the top it starts again from the bottom of the area.
						textScrollY += -2 + scrollSpeed;

						if (textScrollY <= ((top - lineHeight) - (noticeLines.length * lineHeight))) {
							textScrollY = top + height;
						} else if (textScrollY >= top + height) {
							textScrollY = top + height;
						}
					}

				} else {
					stage = 4;

					// drawMap is told whether the target is the cached screenBuffer.
					if (graphics == screenGraphics) {
						groundLayer.drawMap(graphics, true);
					} else {
						groundLayer.drawMap(graphics, false);
					}

					// The upper ring arcs go behind the actors when actionIndex is 1 and in front
					// of them otherwise. The lower arcs below are always drawn last.
					if (waveActive && actionIndex == 1) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(16777215);
						int i = 0;

						// Rings drawn = waveTimer % 5, and each extra ring is 5 px wider and 3 px
						// taller on each side.
						while (i < waveTimer % 5) {
							graphics.drawArc(((waveX + groundLayer.offsetX)
									- (i * 5)) - 2,
									((waveY + groundLayer.offsetY)
											- (i * 3)) - 2, 4 + (5 * i) * 2,
									4 + (3 * i) * 2, 15, 165);
							i++;
						}
					}

					stage = 5;

					// Actors are drawn in drawOrder[1] order, so a later entry overlaps an earlier
					// one.
					for (int objectIndex = 0; objectIndex < visibleCount; objectIndex++) {
						actors[drawOrder[1][objectIndex]].draw(
								graphics,
								actors[drawOrder[1][objectIndex]].posX
										+ groundLayer.offsetX,
								actors[drawOrder[1][objectIndex]].posY
										+ groundLayer.offsetY);
					}

					stage = 6;

					// The object layer is drawn after the actors so its tiles cover them.
					objectLayer.drawMap(graphics, true);

					if (waveActive && actionIndex != 1) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(16777215);
						int i = 0;

						while (i < waveTimer % 5) {
							graphics.drawArc(((waveX + groundLayer.offsetX)
									- (i * 5)) - 2,
									((waveY + groundLayer.offsetY)
											- (i * 3)) - 2, 4 + (5 * i) * 2,
									4 + (3 * i) * 2, 15, 165);
							i++;
						}
					}

					// The lower arcs, 165 to 375 degrees, always go on top of everything.
					if (waveActive) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(16777215);
						int i = 0;

						while (i < waveTimer % 5) {
							graphics.drawArc(((waveX + groundLayer.offsetX)
									- (i * 5)) - 2,
									((waveY + groundLayer.offsetY)
											- (i * 3)) - 2, 4 + (5 * i) * 2,
									4 + (3 * i) * 2, 165, 210);
							i++;
						}

						graphics.setColor(16711680);
						// waveTimer advances once per drawn frame while waveActive, and the
						// action ends when it reaches 15.
						waveTimer++;
						if (waveTimer == 15) {
							endAction();
						}
					}

					stage = 7;

					// The map name goes at the top right. In state 7 both soft key frames are
					// drawn at the bottom corners; state 9 leaves them off.
					MainMIDlet.drawBorderedString(graphics, mapNames[mapId], 16317189,
							11908866, screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT, 2);
					if (screenState == 7) {
						buttonSprite.drawSequenceFrame(graphics, 0,
								screenHeight, 66);
						buttonSprite.drawSequenceFrame(graphics, screenWidth,
								screenHeight, 65);

					}

					stage = 8;
				}
			}

		} catch (Exception e) {
			System.out.println(new StringBuffer().append("drawGameErro=")
					.append(stage).append(e.getMessage()).append("; ")
					.append(e.toString()).toString());

		}

	}

	/**
	 * Draws the tip box centred at its current animated size. Nothing is drawn during a fade or
	 * while either size is 0.
	 */
	void drawMessageBox(Graphics graphics) {
		if (!inTransition && messageLines != null && messageBoxWidth > 0
				&& messageBoxHeight > 0) {
			// Line spacing comes from the full height: a three-line page with max height 64 gives
			// (64-10)/3 = 18.
			int lineHeight = (messageBoxMaxHeight - 10)
					/ messageLines[messagePage].length;
			int x = (screenWidth - messageBoxWidth) >> 1;
			int y = (screenHeight - messageBoxHeight) >> 1;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(8664832);
			graphics.fillRoundRect(x - 1, y - 1, messageBoxWidth + 2,
					messageBoxHeight + 2, 20, 20);
			graphics.setColor(16754729);
			graphics.fillRoundRect(x, y, messageBoxWidth, messageBoxHeight, 20,
					20);
			// messageBoxWidth and messageBoxHeight act as the box's width and height. Text is placed
			// from messageBoxMaxHeight, not the current box size, so it stays put while the box
			// grows and the clip reveals it.
			if (messageBoxWidth > 4 && messageBoxHeight > 4) {
				graphics.setClip(x + 2, y + 2, messageBoxWidth - 4,
						messageBoxHeight - 4);
				int fullTop = (screenHeight - messageBoxMaxHeight) >> 1;
				graphics.setColor(0);
				int textY = fullTop + 7;

				for (int line = 0; line < messageLines[messagePage].length; line++) {
					MainMIDlet.drawBorderedString(graphics, messageLines[messagePage][line], 0,
							8421504, screenWidth >> 1, textY + (line * lineHeight),
							Graphics.TOP | Graphics.HCENTER, 2);
				}

			}
		}
	}

	/**
	 * Bevel: bottomRightColor colours the right and bottom edges and topLeftColor the top and left.
	 * Swapping them makes the frame look pressed.
	 */
	void drawFrame(Graphics graphics, int x, int y, int w, int h, int bottomRightColor,
			int topLeftColor) {
		graphics.setColor(bottomRightColor);
		graphics.drawLine(x + w, y, x + w, y + h);
		graphics.drawLine(x, y + h, x + w, y + h);
		graphics.setColor(topLeftColor);
		graphics.drawLine(x, y, x + w, y);
		graphics.drawLine(x, y, x, y + h);
	}

	/**
	 * Status page of pageActor: the static part holds level, hp, mp and exp with bars; the live
	 * part shows the four stats with pending points, arrows, the cursor and the row's description.
	 */
	void drawStatus(Graphics graphics, boolean staticOnly) {
		// The full layout is drawn only onto screenGraphics. Any other target gets a copy of
		// screenBuffer instead.
		if (graphics == screenGraphics) {
			drawBackground(graphics);
			buttonSprite.drawSequenceFrame(graphics, screenWidth >> 1,
					screenHeight >> 1, 47);
			// The portrait frame and the frame 77 + memberIndex below it are picked by
			// memberIndex, 0 for the hero and 1 for the companion.
			portraitSprite.drawSequenceFrame(graphics, 49, 73, memberIndex);
			buttonSprite.drawSequenceFrame(graphics, 49, 101, 77 + memberIndex);
			int i = 137;
			int levelY = 51;
			int rowStep = 24;
			drawNumberText(graphics, i - 5, levelY + 1,
					new StringBuffer().append("").append(pageActor.level)
							.toString(), 0);
			buttonSprite.drawSequenceFrame(graphics, i - 18, levelY + 13, 90);
			// The three bars come from rows 117, 131 and 124 of the button sheet, each 72 pixels
			// at full.
			drawBarNarrow(graphics, i - 14, levelY + 17, pageActor.hp,
					pageActor.maxHp);
			int hpY = levelY + rowStep;
			// The number moves 4 pixels left once the maximum has more than three digits.
			drawNumberText(graphics, i
					- (pageActor.maxHp > 999 ? 4 : 0),
					hpY,
					new StringBuffer().append("").append(pageActor.hp)
							.append("|").append(pageActor.maxHp).toString(),
					-1);
			buttonSprite.drawSequenceFrame(graphics, i - 18, hpY + 13, 90);
			drawBarWide(graphics, i - 14, hpY + 17, pageActor.mp,
					pageActor.maxMp);
			int mpY = hpY + rowStep;
			drawNumberText(graphics, i
					- (pageActor.maxMp > 999 ? 4 : 0),
					mpY,
					new StringBuffer().append("").append(pageActor.mp)
							.append("|").append(pageActor.maxMp).toString(),
					-1);
			buttonSprite.drawSequenceFrame(graphics, i - 18, mpY + 13, 90);
			drawBarMedium(graphics, i - 14, mpY + 17, pageActor.exp,
					pageActor.expNext);
			int expY = mpY + rowStep;
			drawNumberText(graphics, i
					- (pageActor.expNext > 999 ? 4 : 0),
					expY,
					new StringBuffer().append("").append(pageActor.exp)
							.append("|").append(pageActor.expNext).toString(),
					-1);
			int arrowX = 64;
			int arrowRowStep = 24;
			drawFrame(graphics, 140, 188, 54, 30, 16441775, 12353804);
			int arrowTop = 164;
			// Unlit arrow frames 60 and 59 go on all four stat rows, and the live frames for the
			// selected row are drawn over them later.
			for (int row = 0; row < 4; row++) {
				buttonSprite.drawSequenceFrame(graphics, arrowX + 21, arrowTop + (row * arrowRowStep),
						60);
				buttonSprite.drawSequenceFrame(graphics, arrowX + 30, arrowTop + (row * arrowRowStep),
						59);
			}

			drawPanel(graphics, 16, 248, screenWidth - 32, 64);
			// Frame 43 is drawn at the bottom right once any point is allotted, frame 80
			// otherwise.
			if (statAllot[0] != 0 || statAllot[1] != 0 || statAllot[2] != 0
					|| statAllot[3] != 0) {
				buttonSprite.drawSequenceFrame(graphics, screenWidth - 28,
						screenHeight, 43);
			} else {
				buttonSprite.drawSequenceFrame(graphics, screenWidth,
						screenHeight, 80);
			}
		} else {
			graphics.drawImage(screenBuffer, 0, 0, 0);
		}
		// staticOnly stops after the background and leaves the values and cursor undrawn.
		if (staticOnly) {
			return;
		}
		int statX = 64;
		int i = 165;
		int statRowStep = 24;
		// Each stat is shown with its pending allotment already added.
		drawNumberText(graphics, statX, i,
				new StringBuffer().append("")
						.append(pageActor.attack + statAllot[0]).toString(),
				0);
		drawNumberText(graphics, statX, i + statRowStep,
				new StringBuffer().append("")
						.append(pageActor.defense + statAllot[1])
						.toString(), 0);
		drawNumberText(graphics, statX, i + statRowStep * 2,
				new StringBuffer().append("")
						.append(pageActor.agility + statAllot[2]).toString(),
				0);
		drawNumberText(graphics, statX, i + statRowStep * 3,
				new StringBuffer().append("")
						.append(pageActor.magic + statAllot[3]).toString(), 0);
		// The free point count moves 4 pixels left at two digits.
		drawNumberText(graphics,
				167 - (statAllot[4] > 9 ? 4 : 0),
				210, new StringBuffer().append("").append(statAllot[4])
						.toString(), 0);
		int statArrowTop = 164;
		for (int stat = 0; stat < 4; stat++) {
			// Arrows are shown only on the selected row. statArrow 4 and 6 light the left and
			// right arrow.
			if (statRow == stat) {
				if (statArrow == 4) {
					buttonSprite.drawSequenceFrame(graphics, statX + 21, statArrowTop + (stat * statRowStep),
							58);
				} else {
					buttonSprite.drawSequenceFrame(graphics, statX + 21, statArrowTop + (stat * statRowStep),
							56);
				}
				if (statArrow == 6) {
					buttonSprite.drawSequenceFrame(graphics, statX + 30, statArrowTop + (stat * statRowStep),
							57);
				} else {
					buttonSprite.drawSequenceFrame(graphics, statX + 30, statArrowTop + (stat * statRowStep),
							55);
				}
			}
		}

		int bonusX = 106;
		int bonusY = 165;
		if (statAllot[0] > 0) {
			drawNumberText(graphics, bonusX, bonusY,
					new StringBuffer().append("+").append(statAllot[0])
							.toString(), 1);
		}
		bonusY += statRowStep;
		if (statAllot[1] > 0) {
			drawNumberText(graphics, bonusX, bonusY,
					new StringBuffer().append("+").append(statAllot[1])
							.toString(), 1);
		}
		bonusY += statRowStep;
		if (statAllot[2] > 0) {
			drawNumberText(graphics, bonusX, bonusY,
					new StringBuffer().append("+").append(statAllot[2])
							.toString(), 1);
		}
		bonusY += statRowStep;
		if (statAllot[3] > 0) {
			drawNumberText(graphics, bonusX, bonusY,
					new StringBuffer().append("+").append(statAllot[3])
							.toString(), 1);
		}
		// The cursor follows statRow in 24-pixel steps from y 151.
		drawCursor(graphics, 29, 151 + (statRowStep * statRow),
				73, 16, true);
		// The description is wrapped again every frame from statDescriptions by row.
		String[] descLines = MainMIDlet.wrapText(statDescriptions[statRow], 180,
				0, font);
		graphics.setColor(0);

		for (int line = 0; line < descLines.length; line++) {
			graphics.drawString(descLines[line], 30, 260 + (18 * line), 0);
		}

	}

	/**
	 * Builds a panel from 16-pixel edge frames 71 to 74, fills the centre inset by 10 pixels, then
	 * draws corner frames 67 to 70 on top. Example: w 208 gives (208-5)/16 = 12, so columns 12
	 * down to 0 are drawn.
	 */
	void drawPanel(Graphics graphics,
			int x, int y, int w, int h) {
		int col = (w - 5) / 16;
		while (col >= 0) {
			buttonSprite.drawSequenceFrame(graphics, x + (col * 16), y,
					71);
			buttonSprite.drawSequenceFrame(graphics, x + (col * 16), y + h,
					72);
			col--;
		}
		int row = (h - 5) / 16;
		while (row >= 0) {
			buttonSprite.drawSequenceFrame(graphics, x, y + (row * 16),
					73);
			buttonSprite.drawSequenceFrame(graphics, x + w, y + (row * 16),
					74);
			row--;
		}
		graphics.setColor(16755234);
		graphics.fillRect(x + 10, y + 10, w - 20, h - 20);
		buttonSprite.drawSequenceFrame(graphics, x, y,
				67);
		buttonSprite.drawSequenceFrame(graphics, x + w, y,
				68);
		buttonSprite.drawSequenceFrame(graphics, x + w, y + h,
				70);
		buttonSprite.drawSequenceFrame(graphics, x, y + h,
				69);
	}

	/**
	 * Draws corner frames 61 to 64 around the rectangle; a selected cursor pulses outward by one
	 * pixel every other tick.
	 */
	void drawCursor(Graphics graphics,
			int x, int y, int w, int h, boolean selected) {
		int offset = 0;
		if (selected) {
			// corners pulse outward every other tick
			offset = animTick % 2;
		}

		buttonSprite.drawSequenceFrame(graphics, x - offset, y - offset,
				61);
		buttonSprite.drawSequenceFrame(graphics, x + w + offset, y - offset,
				62);
		buttonSprite.drawSequenceFrame(graphics, x + w + offset, y + h + offset,
				64);
		buttonSprite.drawSequenceFrame(graphics, x - offset, y + h + offset,
				63);
	}

	/**
	 * Opens the stat page fresh for memberIndex. statSourceState records the state that asked, so
	 * handleStatKey knows where to go back.
	 */
	void resetStatAllot() {
		statSourceState = screenState;
		statRow = 0;
		statArrow = 0;
		statAllot = new int[5];
		// The four stat bonuses restart at zero, and the fifth is seeded from statPoints by
		// memberIndex.
		statAllot[4] = statPoints[memberIndex];
	}

	/**
	 * Rebuilds the three bagSlots lists from inventory by item type in itemData column 0. Type 0
	 * goes to member 0's list, 1 to member 1's, 6 to the medicines, 7 nowhere, and any other type
	 * to both members' lists. An empty bag leaves all counts 0.
	 */
	void sortItems() {
		equipCounts[0] = 0;
		equipCounts[1] = 0;
		medicineCount = 0;
		if (inventory != null && inventory[0] != null && inventory[0].length >= 1) {
			for (int i = 0; i < inventory[0].length; i++) {
				if (itemData[inventory[0][i]][0] == 0) {
					bagSlots[0][equipCounts[0]++] = i;
				} else if (itemData[inventory[0][i]][0] == 1) {
					bagSlots[1][equipCounts[1]++] = i;
				} else if (itemData[inventory[0][i]][0] == 6) {
					bagSlots[2][medicineCount++] = i;
				} else if (itemData[inventory[0][i]][0] != 7) {
					bagSlots[0][equipCounts[0]++] = i;
					bagSlots[1][equipCounts[1]++] = i;
				}
			}
		}
	}

	/**
	 * Draws a 7-pixel strip from row 131 of the button sheet, value/max of 72 pixels wide, so 30
	 * of 120 gives 18. Values at or above max draw all 72 pixels.
	 */
	void drawBarWide(Graphics graphics, int x, int y, int value,
			int max) {
		if (value >= max) {
			MainMIDlet.drawImageRegion(graphics, buttonSprite.sheet, x,
					y, 0, 131, 72, 7);
		} else {
			MainMIDlet.drawImageRegion(graphics, buttonSprite.sheet, x,
					y, 0, 131, (72 * value) / max, 7);
		}
	}

	/**
	 * Same as drawBarWide, with the strip at row 124.
	 */
	void drawBarMedium(Graphics graphics, int x, int y, int value,
			int max) {
		if (value >= max) {
			MainMIDlet.drawImageRegion(graphics, buttonSprite.sheet, x,
					y, 0, 124, 72, 7);
		} else {
			MainMIDlet.drawImageRegion(graphics, buttonSprite.sheet, x,
					y, 0, 124, (72 * value) / max, 7);
		}
	}

	/**
	 * Same as drawBarWide, with the strip at row 117.
	 */
	void drawBarNarrow(Graphics graphics, int x, int y,
			int value, int max) {
		if (value >= max) {
			MainMIDlet.drawImageRegion(graphics, buttonSprite.sheet, x,
					y, 0, 117, 72, 7);
		} else {
			MainMIDlet.drawImageRegion(graphics, buttonSprite.sheet, x,
					y, 0, 117, (72 * value) / max, 7);
		}
	}

	// draws digits and signs from sprite frames, one glyph every 7 pixels
	void drawNumberText(Graphics graphics, int x, int y, String text,
			int colorIndex) {
		// Digit d is frame colorIndex*10 + 10 + d, so colorIndex -1 uses frames 0 to 9, 0 uses 10
		// to 19 and 1 uses 20 to 29. '+' and '*' share frame 52, '-' is 53 and '|' is 54 one pixel
		// higher, and other characters leave a 7-pixel gap.
		int frameBase = colorIndex * 10;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '+') {
				buttonSprite.drawSequenceFrame(graphics, x + (i * 7), y,
						52);
			} else if (ch == '-') {
				buttonSprite.drawSequenceFrame(graphics, x + (i * 7), y,
						53);
			} else if (ch == '|') {
				buttonSprite.drawSequenceFrame(graphics, x + (i * 7), y - 1,
						54);
			} else if (ch == '*') {
				buttonSprite.drawSequenceFrame(graphics, x + (i * 7), y,
						52);
			} else if (ch > '/' && ch < ':') {
				buttonSprite.drawSequenceFrame(graphics, x + (i * 7), y,
						frameBase + 10 + (ch - '0'));
			}
		}
	}
  /**
   * Screen-sized ARGB fill. drawMedicine draws it over the screen, and runTransition rewrites it
   * each step with the current fade colour.
   */
  int[] overlayPixels;
  /**
   * -1 by default; 0 picks the light ticker bar in drawFight.
   */
  int colorTheme = -1;
  /**
   * 0 or negative: the number of bag rows scrolled down in the shop.
   */
  int shopScroll;
  int shopCursor;
  int[] shopItems;
  int shopKeeper;
  int enemyCursor;
  /**
   * Party member picked for an item or a target pointer: 0 the hero, 1 the partner.
   */
  int targetSide;
  FightCharacter heroFighter;
  FightCharacter partnerFighter;
  int medicineCursor;
  /**
   * Item picked on the medicine screen for use in the fight, or -1 when none.
   */
  int battleItem;
  /**
   * cameraX and cameraY move toward the target in 8-pixel steps. Equality means the camera has
   * settled, and that gates dialog keys, hero keys and actor refreshes.
   */
  int cameraX;
  int cameraY;
  int cameraTargetX;
  int cameraTargetY;
  boolean active;
  /**
   * x of the scrolling skill description in drawFight; tickerWidth is its pixel width.
   */
  int tickerX;
  int tickerWidth;
  /**
   * 0 or 1 for the party member whose command is being chosen.
   */
  int actingMember;
  /**
   * Party member an enemy attack goes to: 0 the hero, 1 the partner.
   */
  int enemyTarget;
  boolean skillTargetPick;
  int skillCursor;
  int useTargetCursor;
  boolean useTargetOpen;
  /**
   * State that opened the medicine screen. 8 sends a choice back to the fight, and any other value
   * uses the item at once.
   */
  int medicineSourceState;
  String[] messageTexts;
  int dialogPageIndex;
  String[] visibleDialogLines;
  /**
   * Speaker code per dialog page, indexing dialogIcons and speakerNames.
   */
  int[] dialogSpeakers;

  // The static layer is drawn only into the off-screen buffer; other targets get a copy of it.
  void drawShop(Graphics graphics, boolean staticOnly)
  {
    // Only the screen's own buffer gets the full static redraw. Any other target gets a copy of
    // screenBuffer, so it assumes that buffer already holds this screen's static layer.
    if (graphics == screenGraphics)
    {
      drawBackground(graphics);
      drawPanel(graphics, 16, 190, screenWidth - 32, 96);
      portraitSprite.drawSequenceFrame(graphics, 32, 64, characterTable[shopKeeper][2]);
      buttonSprite.drawSequenceFrame(graphics, 31, 90, 79);
      portraitSprite.drawSequenceFrame(graphics, 210, 146, 0);
      buttonSprite.drawSequenceFrame(graphics, 210, 172, 77);
      graphics.setColor(0);
      graphics.drawLine(5, 102, screenWidth - 5, 102);
      graphics.drawLine(5, 101, screenWidth - 5, 101);
      // Two 7x3 grids of empty cells, 25 pixels apart: the shop stock at y 32 and the bag at y
      // 106.
      for (int col = 0; col < 7; col++) {
        for (int row = 0; row < 3; row++) {
          itemIconSprite.drawSequenceFrame(graphics, 60 + col * 25, 32 + row * 25, 68);
          itemIconSprite.drawSequenceFrame(graphics, 5 + col * 25, 106 + row * 25, 68);
        }
      }
      int textX = 30;
      int textY = 205;
      for (int k = 0; k < shopItems.length; k++) {
        // Stock icons fill row by row, so item 9 lands at column 2, row 1.
        itemIconSprite.drawSequenceFrame(graphics, 60 + k % 7 * 25, 33 + k / 7 * 25, shopItems[k]);
      }
      // The no-goods text appears only when the bag is empty.
      if ((inventory == null) || (inventory[0] == null) || (inventory[0].length <= 0)) {
        graphics.setColor(0);
        graphics.drawString("无可售物品", textX, textY, 0);
      }
      buttonSprite.drawSequenceFrame(graphics, screenWidth, screenHeight, 80);
      buttonSprite.drawSequenceFrame(graphics, 0, screenHeight, 43);
    } else {
      graphics.drawImage(this.screenBuffer, 0, 0, 0);
    }
    if (staticOnly) return;

    int textX = 30;
    int textY = 205;
    if ((inventory != null) && (inventory[0] != null) && (inventory[0].length > 0)) {
      // shopScroll is zero or negative. It counts rows scrolled down, so first is the index of the
      // first visible bag item. With shopScroll -1, first is 7, and item 7 lands on row (1 + -1) =
      // 0.
      int first = -shopScroll * 7;
      for (int k = first; (k < first + 21) && (k < inventory[0].length); k++) {
        itemIconSprite.drawSequenceFrame(graphics, 5 + k % 7 * 25, 107 + (k / 7 + shopScroll) * 25, inventory[0][k]);
      }
      if (shopScroll < 0) buttonSprite.drawSequenceFrame(graphics, 180, 111, 45);
      // The down arrow shows while bag rows remain below the three visible. For example, 22 items
      // make 4 rows, so it shows at shopScroll 0 and hides at -1.
      if (3 - shopScroll < (inventory[0].length + 6) / 7) {
        buttonSprite.drawSequenceFrame(graphics, 180, 167, 50);
      }
    }
    // Cursor values 0 to 20 sit on the stock grid; 21 and up sit on the bag grid, shifted by
    // shopScroll.
    if (shopCursor < 21) {
      drawCursor(graphics, 60 + shopCursor % 7 * 25, 32 + shopCursor / 7 * 25, 16, 16, true);
    } else if ((inventory != null) && (inventory[0] != null) && (inventory[0].length > 0)) {
      drawCursor(graphics, 5 + (shopCursor - 21) % 7 * 25, 106 + ((shopCursor - 21) / 7 + shopScroll) * 25, 16, 16, true);
    }

    // An index past the stock or the bag shows the nothing-selected text.
    int itemId = -1;
    if (shopCursor < 21) {
      if (shopCursor < shopItems.length) {
        itemId = shopItems[shopCursor];
      }
    } else if ((inventory != null) && (inventory[0] != null) && (inventory[0].length > 0) && (shopCursor < inventory[0].length + 21)) {
      itemId = inventory[0][(shopCursor - 21)];
    }
    graphics.setColor(16711680);
    if (itemId == -1) {
      MainMIDlet.drawBorderedString(graphics, "未选中物品", 16711680, 16777215, textX, textY, 0, 1);
    }
    else {
      if (shopCursor < 21) {
        // Buying shows the price from column 8 and, for types below 5, the level from column 9.
        String text = "售价:" + itemData[itemId][8];
        if (itemData[itemId][0] < 5) text = text + " 等级:" + itemData[itemId][9];
        MainMIDlet.drawBorderedString(graphics, text, 16711680, 16777215, textX, textY, 0, 1);
      } else {
        String text = "不可出售物品";
        // Selling shows a third of the price. Types 7 and up, or a price of 0 or less, show the
        // not-for-sale text.
        if ((itemData[itemId][0] < 7) && (itemData[itemId][8] > 0)) {
          text = "收价:" + itemData[itemId][8] / 3 + " 拥有:" +
            inventory[1][(shopCursor - 21)];
        }
        MainMIDlet.drawBorderedString(graphics, text, 16711680, 16777215, textX, textY, 0, 1);
      }
      graphics.setColor(0);
      for (int line = 0; line < itemInfoLines[itemId].length; line++)
        graphics.drawString(itemInfoLines[itemId][line], textX, textY + 18 + line * 18, 0);
    }
  }

  /**
   * The static part in screenBuffer holds the fight ground, the bottom panel with portraits and
   * bar frames, and the gauge track. The live part draws hp and mp, gauge markers, fighters,
   * effects, the command wheel, the skill menu and target pointers.
   */
  void drawFight(Graphics graphics, boolean staticOnly)
  {
    if (graphics == screenGraphics)
    {
      int step = 0;
      try
      {
        if (fightGround == null)
        {
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        else
        {
          fightGround.drawMap(graphics, false);
        }
        step = 1;

        // The 48-pixel bottom panel holds HP/MP bars: one column for a single fighter (formation
        // 0), two columns otherwise.
        drawPanel(graphics, 0, screenHeight - 48, screenWidth, 48);
        step = 2;

        if (formation == 0)
        {
          portraitSprite.drawSequenceFrame(graphics, 18, screenHeight - 8, 0);
          buttonSprite.drawSequenceFrame(graphics, 60, screenHeight - 39, 90);
          buttonSprite.drawSequenceFrame(graphics, 60, screenHeight - 24, 90);
        }
        else
        {
          buttonSprite.drawSequenceFrame(graphics, 37, screenHeight - 45, 90);
          buttonSprite.drawSequenceFrame(graphics, 37, screenHeight - 24, 90);
          buttonSprite.drawSequenceFrame(graphics, 124, screenHeight - 45, 90);
          buttonSprite.drawSequenceFrame(graphics, 124, screenHeight - 24, 90);
          portraitSprite.drawSequenceFrame(graphics, 18, screenHeight - 8, 0);
          portraitSprite.drawSequenceFrame(graphics, screenWidth - 18, screenHeight - 8, 1);
        }
        step = 4;
        step = 5;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The gauge track spans barX to screenWidth-barX just above the panel, so 240 wide gives
        // 35 to 205.
        int barY = screenHeight - 49;
        int barX = 35;
        int barWidth = screenWidth - barX * 2;

        graphics.setColor(6327316);
        graphics.drawLine(barX, barY, barWidth + barX, barY);
        graphics.drawLine(barX, barY + 2, barWidth + barX, barY + 2);
        graphics.setColor(10808395);
        graphics.drawLine(barX, barY + 1, barWidth + barX, barY + 1);
        graphics.setColor(3295004);
        graphics.drawLine(barX, barY + 3, barWidth + barX, barY + 3);
        step = 21;
      }
      catch (Exception e)
      {
        System.out.println("绘制打斗错误:" + step);
        System.out.println("fightCharatorL=" + fighterDrawOrder.length + ",fightNpcID=" + enemyCursor);
        e.printStackTrace();
      }
    } else {
      graphics.drawImage(this.screenBuffer, 0, 0, 0);
    }
    if (staticOnly) return;

    int step = 0;
    try
    {
      step = 2;
      if (formation == 0)
      {
        drawBarWide(graphics, 64, screenHeight - 35, heroFighter.hp, heroFighter.maxHp);
        drawNumberText(graphics, 76, screenHeight - 28, heroFighter.hp + "|" + heroFighter.maxHp, -1);
        drawBarMedium(graphics, 64, screenHeight - 20, heroFighter.mp, heroFighter.maxMp);
        drawNumberText(graphics, 76, screenHeight - 13, heroFighter.mp + "|" + heroFighter.maxMp, -1);
      }
      else
      {
        drawBarWide(graphics, 41, screenHeight - 41, heroFighter.hp, heroFighter.maxHp);
        drawNumberText(graphics, 50, screenHeight - 23, heroFighter.hp + "|" + heroFighter.maxHp, 0);
        drawBarMedium(graphics, 41, screenHeight - 20, heroFighter.mp, heroFighter.maxMp);
        drawNumberText(graphics, 50, screenHeight - 4, heroFighter.mp + "|" + heroFighter.maxMp, 0);

        drawBarWide(graphics, 128, screenHeight - 41, partnerFighter.hp, partnerFighter.maxHp);
        drawNumberText(graphics, 137, screenHeight - 23, partnerFighter.hp + "|" + partnerFighter.maxHp, 0);
        drawBarMedium(graphics, 128, screenHeight - 20, partnerFighter.mp, partnerFighter.maxMp);
        drawNumberText(graphics, 137, screenHeight - 4, partnerFighter.mp + "|" + partnerFighter.maxMp, 0);
      }
      step = 4;
      int enemyCount = enemyFighters.length;
      step = 5;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int barY = screenHeight - 49;
      int barX = 35;
      int barWidth = screenWidth - barX * 2;

      // action gauge markers: a full gauge is maxTime (2000)
      for (int k = 0; k < enemyCount; k++)
      {
        if (!enemyFighters[k].dead) {
          // Marker x is barX + barWidth*gauge/2000, so gauge 1000 on a 170-pixel track sits at
          // 35+85 = 120.
          markerSprite.drawSequenceFrame(graphics, barX + barWidth * enemyFighters[k].actionGauge / maxTime, barY + 3, characterTable[enemyFighters[k].kind][4]);
        }
      }
      graphics.setColor(65280);
      if ((formation == 1) && (!partnerFighter.dead)) {
        markerSprite.drawSequenceFrame(graphics, barX + barWidth * partnerFighter.actionGauge / maxTime, barY + 3, characterTable[1][4]);
      }
      if (!heroFighter.dead) {
        markerSprite.drawSequenceFrame(graphics, barX - 3 + barWidth * heroFighter.actionGauge / maxTime, barY + 3, characterTable[0][4]);
      }
      step = 9;
      // Drawing from the end of fighterDrawOrder, which runFight sorts by descending curY, puts
      // the lowest fighter on screen last and on top.
      for (int k = fighterDrawOrder.length - 1; k >= 0; k--)
      {
        // Dead fighters vanish except kind 0, the value initFight passes for the hero, who stays
        // drawn.
        if ((!fighterDrawOrder[k].dead) || (fighterDrawOrder[k].kind == 0))
        {
          step = 10;
          fighterDrawOrder[k].draw(graphics);
          step = 11;
          if (fighterDrawOrder[k].kind == 0) {
            step = 11;
            // Enemy attack effects are drawn on the member the enemy targets (enemyTarget): main for
            // 0, partner for 1.
            if (enemyTarget == 0) {
              for (int n = 0; n < enemyCount; n++) {
                if ((enemyFighters[n].effect != null) && (enemyFighters[n].effect.sequences[enemyFighters[n].effect.sequenceIndex].length > 0)) {
                  enemyFighters[n].drawEffect(graphics, mainPosX, mainPosY);
                }
              }
            }
          }
          else if (fighterDrawOrder[k].kind == 1)
          {
            step = 12;
            if (enemyTarget == 1) {
              for (int n = 0; n < enemyCount; n++) {
                if ((enemyFighters[n].effect != null) && (enemyFighters[n].effect.sequences[enemyFighters[n].effect.sequenceIndex].length > 0)) {
                  enemyFighters[n].drawEffect(graphics, partnerPosX, partnerPosY);
                }
              }
            }
          }
          else if (fighterDrawOrder[k] == enemyFighters[enemyCursor]) {}
        }
      }
      // Fight object tiles go over all fighters.
      fightObjects.drawMap(graphics, true);
      step = 14;

      // The command wheel shows while a party gauge is full and the sequence is past 1; runFight
      // plays 2 into 3, 3 to 6 are commands and 7 carries one out.
      if (((heroFighter.actionGauge == maxTime) || ((formation != 0) && (partnerFighter.actionGauge == maxTime))) && (buttonSprite.sequenceIndex > 1)) {
        buttonSprite.drawCurrent(graphics, screenWidth >> 1, (screenHeight >> 1) - 12);
        // Between sequences 3 and 6, frame 77 is drawn for the hero's turn and 78 for the
        // partner's.
        if ((buttonSprite.sequenceIndex > 2) && (buttonSprite.sequenceIndex < 7)) {
          if (heroFighter.actionGauge == maxTime) {
            buttonSprite.drawSequenceFrame(graphics, screenWidth >> 1, (screenHeight >> 1) + 78, 77);
          }
          else {
            buttonSprite.drawSequenceFrame(graphics, screenWidth >> 1, (screenHeight >> 1) + 78, 78);
          }
        }
      }

      // battleState 3 is choosing an attack target: a pointer bobs over the enemy and over its
      // gauge marker.
      if (battleState == 3)
      {
        step = 15;
        // Adding animTick % 2 bobs the target pointer by one pixel on alternate frames, over
        // both the enemy and its gauge marker.
        buttonSprite.drawSequenceFrame(graphics, enemyFighters[enemyCursor].posX, enemyFighters[enemyCursor].posY - enemyFighters[enemyCursor].barOffset + animTick % 2 - 7, 50);
        buttonSprite.drawSequenceFrame(graphics, barX + barWidth * enemyFighters[enemyCursor].actionGauge / maxTime, barY - 16 + animTick % 2, 50);
      }
      else if ((battleState == 4) && skillTargetPick || (battleItem != -1))
      {
        // Skill or item target pointers: items point at the party member targetSide names, skills
        // at the enemy under enemyCursor.
        step = 16;
        if (heroFighter.actionGauge == maxTime)
        {
          step = 17;
          if (battleItem != -1)
          {
            if (formation == 0) {
              buttonSprite.drawSequenceFrame(graphics, mainPosX, mainPosY - heroFighter.barOffset + animTick % 2, 50);
            }
            else if (targetSide == 0) {
              buttonSprite.drawSequenceFrame(graphics, duoMainPosX, duoMainPosY - heroFighter.barOffset + animTick % 2, 50);
            }
            else
            {
              buttonSprite.drawSequenceFrame(graphics, partnerPosX, partnerPosY - partnerFighter.barOffset + animTick % 2, 50);
            }
          }
          else
          {
            buttonSprite.drawSequenceFrame(graphics, enemyFighters[enemyCursor].posX, enemyFighters[enemyCursor].posY - enemyFighters[enemyCursor].barOffset + animTick % 2 - 7, 50);
            buttonSprite.drawSequenceFrame(graphics, barX + barWidth * enemyFighters[enemyCursor].actionGauge / maxTime, barY - 16 + animTick % 2, 50);
          }
        }
        else if ((formation != 0) && (partnerFighter.actionGauge == maxTime))
        {
          step = 18;
          if ((skillCursor != 0) && (battleItem == -1)) {
            buttonSprite.drawSequenceFrame(graphics, enemyFighters[enemyCursor].posX, enemyFighters[enemyCursor].posY - enemyFighters[enemyCursor].barOffset + animTick % 2 - 7, 50);
            buttonSprite.drawSequenceFrame(graphics, barX + barWidth * enemyFighters[enemyCursor].actionGauge / maxTime, barY - 16 + animTick % 2, 50);
          }
          else if (formation == 0) {
            buttonSprite.drawSequenceFrame(graphics, mainPosX, mainPosY - heroFighter.barOffset + animTick % 2, 50);
          }
          else if (targetSide == 0) {
            buttonSprite.drawSequenceFrame(graphics, duoMainPosX, duoMainPosY - heroFighter.barOffset + animTick % 2, 50);
          }
          else {
            buttonSprite.drawSequenceFrame(graphics, partnerPosX, partnerPosY - partnerFighter.barOffset + animTick % 2, 50);
          }
        }
      } else if ((battleState == 4) && (buttonSprite.sequenceIndex != 7) && (!heroFighter.moving) && ((
        (formation == 0) || (!partnerFighter.moving))))
      {
        // The skill menu sits above the gauge, one 17-pixel row per command with a last cancel
        // row, its height rounded up to 16-pixel panel tiles. Three rows give (51+8+15)/16*16 =
        // 64.
        step = 19;
        int rowHeight = 17;
        int menuTop = screenHeight - 49 - rowHeight * skillCounts[actingMember] - 8;
        drawPanel(graphics, screenWidth - 70, menuTop, 70, (rowHeight * skillCounts[actingMember] + 8 + 15) / 16 * 16);

        for (int row = 0; row < skillCounts[actingMember]; row++)
        {
          if (skillCursor == row) {
            graphics.setColor(16711680);
          } else
            graphics.setColor(16777215);
          if (row == skillCounts[actingMember] - 1) {
            graphics.drawString("取　　消", screenWidth - 35, menuTop + 6 + row * rowHeight, Graphics.TOP | Graphics.HCENTER);
          } else {
            graphics.drawString(commandNames[actingMember][row], screenWidth - 35, menuTop + 6 + row * rowHeight, Graphics.TOP | Graphics.HCENTER);
          }
        }

        step = 20;

        if (colorTheme == 0)
        {
          graphics.setColor(12290133);
          graphics.fillRect(0, 0, screenWidth, 22);
          graphics.setColor(8997890);
          graphics.drawRect(0, 0, screenWidth - 1, 22);
          graphics.setColor(0);
        }
        else
        {
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, 22);
          graphics.setColor(4079166);
          graphics.drawRect(0, 0, screenWidth - 1, 22);
          graphics.setColor(16777215);
        }
        graphics.setClip(2, 0, screenWidth - 4, 22);

        // scrolling description of the highlighted command
        graphics.drawString(skillDescriptions[actingMember][skillCursor], tickerX, 3, 0);

        // The ticker moves 3 pixels a frame and wraps to the right edge once its text has fully
        // passed the left edge.
        tickerX -= 3;
        if (tickerX < -tickerWidth - 3) {
          tickerX = screenWidth;
        }
        // animTick % 4 / 2 * 2 gives 0,0,2,2, so the cursor arrow jogs 2 pixels every two
        // frames.
        buttonSprite.drawSequenceFrame(graphics, screenWidth - 70 - animTick % 4 / 2 * 2, menuTop + 10 + skillCursor * rowHeight, 76);
      }

      step = 21;
    }
    catch (Exception e)
    {
      System.out.println("绘制打斗错误:" + step);
      System.out.println("fightCharatorL=" + fighterDrawOrder.length + ",fightNpcID=" + enemyCursor);
      e.printStackTrace();
    }
  }

  /**
   * Draws the speaker panel at the bottom: the portrait from dialogIcons and the name from
   * speakerNames, both picked by the speaker code of the current page, then types the visible
   * lines.
   */
  void drawDialog(Graphics graphics)
  {
    int step = 0;
    try
    {
      // only drawn once the camera has reached its target
      if ((cameraX != cameraTargetX) || (cameraY != cameraTargetY)) return;
      step = 1;
      int panelHeight = 56;
      int top = screenHeight - panelHeight;
      int lineHeight = 19;
      drawPanel(graphics, 0, top, screenWidth, panelHeight);
      portraitSprite.drawSequenceFrame(graphics, 20, screenHeight - (panelHeight - 32) / 2, dialogIcons[dialogSpeakers[dialogPageIndex]]);
      step = 2;
      MainMIDlet.drawBorderedString(graphics, speakerNames[dialogSpeakers[dialogPageIndex]], 16777215, 0, 2, top, Graphics.BOTTOM | Graphics.LEFT, 1);
      step = 3;
      top += 9;
      drawTypingText(graphics, 0, visibleDialogLines, 37, top, lineHeight);
    }
    catch (Exception e)
    {
      System.out.println("drawDialogerro:" + step);
    }
  }

  /**
   * Medicine screen: a 9x5 grid of 23-pixel cells from (21, 51), indexes 0 to 44, with item info
   * below. While useTargetOpen, a dim overlay and the two portraits let the player pick who gets
   * the item.
   */
  void drawMedicine(Graphics graphics, boolean staticOnly)
  {
    int step = 0;
    try
    {
      int cellSize = 23;
      if (graphics == screenGraphics)
      {
        drawBackground(graphics);
        for (int row = 0; row < 5; row++) {
          for (int col = 0; col < 9; col++)
            itemIconSprite.drawSequenceFrame(graphics, 21 + col * cellSize, 51 + row * cellSize, 68);
        }
        drawPanel(graphics, 16, 196, screenWidth - 32, 96);

        step = 1;
        int textY = 210;
        if (medicineCount <= 0) {
          graphics.setColor(0);
          graphics.drawString("无药品", screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
        }
        // Opened from a fight (state 8), only the frame 43 key is drawn; otherwise frames 80 and
        // 46 go at the corners.
        if (medicineSourceState == 8) {
          buttonSprite.drawSequenceFrame(graphics, screenWidth - 28, screenHeight, 43);
        } else {
          buttonSprite.drawSequenceFrame(graphics, screenWidth, screenHeight, 80);
          buttonSprite.drawSequenceFrame(graphics, 0, screenHeight, 46);
        }

        step = 2;
      }
      else {
        graphics.drawImage(this.screenBuffer, 0, 0, 0);
      }
      if (staticOnly) return;
      step = 3;

      for (int row = 0; row < 5; row++) {
        for (int col = 0; col < 9; col++) {
          if (row * 9 + col < medicineCount) {
            // bagSlots[2] maps a medicine slot to its index in inventory. Row 0 of inventory
            // holds item ids and row 1 holds counts.
            itemIconSprite.drawSequenceFrame(graphics, 21 + col * cellSize, 51 + row * cellSize, inventory[0][bagSlots[2][(row * 9 + col)]]);
          }
        }
      }

      // The grid cursor stops pulsing while the target choice is open.
      if (useTargetOpen)
        drawCursor(graphics, 20 + medicineCursor % 9 * cellSize, 51 + medicineCursor / 9 * cellSize, 17, 17, false);
      else {
        drawCursor(graphics, 20 + medicineCursor % 9 * cellSize, 51 + medicineCursor / 9 * cellSize, 17, 17, true);
      }

      step = 4;
      int textY = 210;
      int textX = 28;
      if (medicineCount > 0) {
        int lineHeight = 20;
        // A cell past the last medicine shows the nothing-selected text.
        if (medicineCursor >= medicineCount) {
          graphics.setColor(0);
          graphics.drawString("未选中药品", textX, textY, 0);
        } else {
          short itemId = inventory[0][bagSlots[2][medicineCursor]];
          graphics.setColor(0);
          // The owned count comes from inventory row 1 at the same index as the id.
          graphics.drawString("拥有<" + itemNames[itemId] + ">:" + inventory[1][bagSlots[2][medicineCursor]], textX, textY, 0);
          for (int line = 0; line < itemInfoLines[itemId].length; line++)
            graphics.drawString(itemInfoLines[itemId][line], textX, textY + lineHeight + line * lineHeight, 0);
        }
      } else {
        graphics.setColor(0);
        graphics.drawString("无药品", screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
      }
      step = 5;
      if (useTargetOpen) {
        // overlayPixels is blended over the whole screen with alpha to dim the grid behind the confirm
        // choice.
        graphics.drawRGB(overlayPixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        step = 6;

        portraitSprite.drawSequenceFrame(graphics, 64, 96, 0);
        buttonSprite.drawSequenceFrame(graphics, 64, 112, 77);

        portraitSprite.drawSequenceFrame(graphics, 112, 96, 1);
        buttonSprite.drawSequenceFrame(graphics, 112, 112, 78);

        // useTargetCursor 0 or 1 gives x 46 or 94. Each 36-pixel box is centred on the icon at 64 or
        // 112.
        drawCursor(graphics, 46 + useTargetCursor * 48, 62, 36, 36, true);
      }
    }
    catch (Exception e)
    {
      System.out.println("drawGame_itemErro=" + step);
    }
  }

  /**
   * Shows the active quest, the last entry in questStates with flag 0, with its title from
   * questTable row 6 and its detail from row 8. With no entry at flag 0, taskId stays 0.
   */
  void drawTask(Graphics graphics)
  {
    drawBackground(graphics);
    drawFrame(graphics, 68, 45, 152, 42, 16441775, 12353804);
    drawFrame(graphics, 24, 115, screenWidth - 48, 170, 16441775, 12353804);

    portraitSprite.drawSequenceFrame(graphics, 40, 77, memberIndex);

    if ((questStates != null) && (questStates[0] != null)) {
      int taskId = 0;
      // the task whose state is 0 is the one shown
      for (int k = 0; k < questStates[0].length; k++) {
        if (questStates[1][k] == 0)
        {
          taskId = questStates[0][k];
        }
      }
      // Row 6 of questTable indexes the title text and row 8 the detail text. They are
      // wrapped to 140 and 180 pixels.
      String[] titleLines = MainMIDlet.wrapText(dialogs[questTable[6][taskId]], 140, 0, font);
      for (int line = 0; line < titleLines.length; line++)
        MainMIDlet.drawBorderedString(graphics, titleLines[line], 0, 8421504, 75, 50 + line * 18, 0, 2);
      String[] detailLines = MainMIDlet.wrapText(dialogs[questTable[8][taskId]], 180, 0, font);
      for (int line = 0; line < detailLines.length; line++)
        MainMIDlet.drawBorderedString(graphics, detailLines[line], 0, 8421504, 30, 124 + line * 18, 0, 2);
    } else {
      graphics.setColor(0);
      graphics.drawString("当前无任务", 65, 50, 0);
    }

    buttonSprite.drawSequenceFrame(graphics, screenWidth, screenHeight, 80);
  }
    /**
     * loadSaveSlots turns this into volume 0 or 80.
     */
    boolean soundOn;
    /**
     * Offscreen copy of the current screen's static layer, drawn by setState and runTransition and
     * copied each frame by the screen's draw method.
     */
    Image screenBuffer = null;
    byte[][] paintedTiles;
    // fade overlay colours, from transparent to opaque white
    // 白色，透明度逐级增加
    int[] alphaLevels = {16777215, 872415231, 1728053247, -1711276033, -855638017, -1};
    /**
     * Computed once from the starting max width: 160/4 = 40 pixels per frame.
     */
    int messageBoxWidthStep = messageBoxMaxWidth / 4;
    Date date;
    Calendar calendar;
    int time;
    /**
     * Frames until the tip box turns its page by itself; 0 waits for a key.
     */
    int messageAutoClose;
    int scrollOffset;
    int equipCursor;
    int fightEndFlag;
    int menuSelection2;
    int equipOrItems;
    /**
     * messageResizing runs a height animation, and messagePageTurn makes it shrink to 0 and switch
     * page before it grows again.
     */
    boolean messagePageTurn;
    boolean messageResizing;
    int actionHoldFrames;
    int typedChars;
    /**
     * Points granted by the last level-up. While either is non-zero, the fight does not return to
     * the map until the stat page is done.
     */
    int heroLevelUpPoints;
    int partnerLevelUpPoints;
    int saveCount;
    String[] helpAboutSource;
    /**
     * Typing position inside visibleDialogLines, advanced by drawTypingText and set to the end by
     * advanceDialog.
     */
    int lineIndex;
    int charIndex;
    int[] moneyMap;
    /**
     * Set once loadSaveSlots has run for the menu; it gates title keys, the grid and the music.
     */
    boolean menuLoaded;
    boolean running;
    boolean keyWasReleased;

    /**
     * Equipment page. The static part shows stats and the five slot frames, plus the worn items
     * when no spares exist. The live part shows the spare list, the selected item's info, stat
     * differences and the worn items, with the matching slot lit.
     */
    void drawEquipPanel(Graphics g, boolean staticOnly) {
        if (g == screenGraphics) {
            drawBackground(g);
            buttonSprite.drawSequenceFrame(g, screenWidth >> 1, screenHeight >> 1, 49);
            portraitSprite.drawSequenceFrame(g, 48, 170, memberIndex);
            buttonSprite.drawSequenceFrame(g, 85, 168, 77 + memberIndex);

            // current stats of the selected character
            int indent = 70;
            int y = 60;
            int lineGap = 24;
            drawNumberText(g, indent, y, "" + pageActor.attack, 0);
            y += lineGap;
            drawNumberText(g, indent, y, "" + pageActor.defense, 0);
            y += lineGap;
            drawNumberText(g, indent, y, "" + pageActor.agility, 0);
            y += lineGap;
            drawNumberText(g, indent, y, "" + pageActor.magic, 0);

            drawPanel(g, 16, 209, screenWidth - 32, 96);

            // frames of the five equipment slots
            int slotX = 115;
            int slotY = 64;
            // Slot offsets from (115, 64): weapon (2, 0), armor (43, 37), boots (78, 77), amulet
            // (88, 22), helmet (62, 2).
            drawFrame(g, slotX + 2, slotY, 16, 16, 12353804, 16441775);
            drawFrame(g, slotX + 43, slotY + 37, 16, 16, 12353804, 16441775);
            drawFrame(g, slotX + 78, slotY + 77, 16, 16, 12353804, 16441775);
            drawFrame(g, slotX + 88, slotY + 22, 16, 16, 12353804, 16441775);
            drawFrame(g, slotX + 62, slotY + 2, 16, 16, 12353804, 16441775);
            if (equipCounts[memberIndex] <= 0) {
                itemIconSprite.drawSequenceFrame(g, slotX + 2, slotY, weaponIds[memberIndex]);
                itemIconSprite.drawSequenceFrame(g, slotX + 62, slotY + 2, helmetIds[memberIndex]);
                itemIconSprite.drawSequenceFrame(g, slotX + 43, slotY + 37, armorIds[memberIndex]);
                itemIconSprite.drawSequenceFrame(g, slotX + 88, slotY + 22, amuletIds[memberIndex]);
                itemIconSprite.drawSequenceFrame(g, slotX + 78, slotY + 77, bootIds[memberIndex]);
                g.setColor(0);
                g.drawString("无后备装备", screenWidth >> 1, 223, Graphics.TOP | Graphics.HCENTER);
            }

            buttonSprite.drawSequenceFrame(g, screenWidth, screenHeight, 80);
            buttonSprite.drawSequenceFrame(g, 0, screenHeight, 46);
        } else {
            g.drawImage(screenBuffer, 0, 0, 0);
        }

        if (staticOnly) {
            return;
        }
        int lineGap = 24;
        if (equipCounts[memberIndex] > 0) {
            // row of spare items that can be equipped
            int listX = screenWidth - (equipCounts[memberIndex] > maxVisibleItems ? maxVisibleItems : equipCounts[memberIndex]) * 17 >> 1;
            int listY = 182;
            // Shows entries from -scrollOffset up to maxVisibleItems further, and column is the
            // position inside that window.
            for (int i = -scrollOffset; i < equipCounts[memberIndex] && i < -scrollOffset + maxVisibleItems; i++) {
                int column = i + scrollOffset;
                short item = inventory[0][bagSlots[memberIndex][i]];
                // Items above the member's level get frame 69 behind them instead of 68.
                if (pageActor.level >= itemData[item][9]) {
                    itemIconSprite.drawSequenceFrame(g, listX + column * 17, listY, 68);
                } else {
                    itemIconSprite.drawSequenceFrame(g, listX + column * 17, listY, 69);
                }
                itemIconSprite.drawSequenceFrame(g, listX + column * 17, listY, item);
            }
            if (equipCounts[memberIndex] > maxVisibleItems) {
                g.setColor(65280);
                if (scrollOffset < 0) {
                    buttonSprite.drawSequenceFrame(g, 16, listY + 9, 75);
                }
                if (maxVisibleItems - scrollOffset < equipCounts[memberIndex]) {
                    buttonSprite.drawSequenceFrame(g, screenWidth - 16, listY + 9, 76);
                }
            }
            // equipCursor indexes the member's bag list, which then indexes inventory for the item
            // id.
            short item = inventory[0][bagSlots[memberIndex][equipCursor]];
            g.setColor(0);
            for (int i = 0; i < itemInfoLines[item].length; i++) {
                g.drawString(itemInfoLines[item][i], 26, 223 + i * 20, 0);
            }
            drawCursor(g, listX + (equipCursor + scrollOffset) * 17, listY, 17, 17, true);

            // stat differences against the item currently worn in the same slot
            int diffX = 90;
            int y = 60;
            // The worn item to compare with follows the item's type: 2 helmet, 3 armor, 4 amulet,
            // 5 boots, anything else the weapon.
            int equipped = weaponIds[memberIndex];
            if (itemData[item][0] == 2) {
                equipped = helmetIds[memberIndex];
            } else if (itemData[item][0] == 3) {
                equipped = armorIds[memberIndex];
            } else if (itemData[item][0] == 4) {
                equipped = amuletIds[memberIndex];
            } else if (itemData[item][0] == 5) {
                equipped = bootIds[memberIndex];
            }
            // Rows are attack, defense, agility and magic from itemData columns 1, 2, 4 and 3, as
            // applyItemBonus uses for an Actor. For example, 12 against 9 shows +3.
            int diff = itemData[item][1] - itemData[equipped][1];
            if (diff < 0) {
                drawNumberText(g, diffX, y, "" + diff, 0);
            } else if (diff > 0) {
                drawNumberText(g, diffX, y, "+" + diff, 0);
            } else {
                drawNumberText(g, diffX, y, "+0", 0);
            }
            y += lineGap;
            diff = itemData[item][2] - itemData[equipped][2];
            if (diff < 0) {
                drawNumberText(g, diffX, y, "" + diff, 0);
            } else if (diff > 0) {
                drawNumberText(g, diffX, y, "+" + diff, 0);
            } else {
                drawNumberText(g, diffX, y, "+0", 0);
            }
            y += lineGap;
            diff = itemData[item][4] - itemData[equipped][4];
            if (diff < 0) {
                drawNumberText(g, diffX, y, "" + diff, 0);
            } else if (diff > 0) {
                drawNumberText(g, diffX, y, "+" + diff, 0);
            } else {
                drawNumberText(g, diffX, y, "+0", 0);
            }
            y += lineGap;
            diff = itemData[item][3] - itemData[equipped][3];
            if (diff < 0) {
                drawNumberText(g, diffX, y, "" + diff, 0);
            } else if (diff > 0) {
                drawNumberText(g, diffX, y, "+" + diff, 0);
            } else {
                drawNumberText(g, diffX, y, "+0", 0);
            }

            // equipped items, with the slot of the selected item highlighted
            int slotX = 115;
            int slotY = 64;
            itemIconSprite.drawSequenceFrame(g, slotX + 2, slotY, weaponIds[memberIndex]);
            // Types 0 and 1 are the two members' weapons, so both light the weapon slot.
            if (itemData[item][0] == 0 || itemData[item][0] == 1) {
                drawFrame(g, slotX + 2, slotY, 16, 16, 16441775, 12353804);
            }
            itemIconSprite.drawSequenceFrame(g, slotX + 62, slotY + 2, helmetIds[memberIndex]);
            if (itemData[item][0] == 2) {
                drawFrame(g, slotX + 62, slotY + 2, 16, 16, 16441775, 12353804);
            }
            itemIconSprite.drawSequenceFrame(g, slotX + 43, slotY + 37, armorIds[memberIndex]);
            if (itemData[item][0] == 3) {
                drawFrame(g, slotX + 43, slotY + 37, 16, 16, 16441775, 12353804);
            }
            itemIconSprite.drawSequenceFrame(g, slotX + 88, slotY + 22, amuletIds[memberIndex]);
            if (itemData[item][0] == 4) {
                drawFrame(g, slotX + 88, slotY + 22, 16, 16, 16441775, 12353804);
            }
            itemIconSprite.drawSequenceFrame(g, slotX + 78, slotY + 77, bootIds[memberIndex]);
            if (itemData[item][0] == 5) {
                drawFrame(g, slotX + 78, slotY + 77, 16, 16, 16441775, 12353804);
            }
        }
    }

    /**
     * Two choices 74 pixels apart, lit by equipOrItems: 0 equipment, 1 items.
     */
    void drawItemMenu(Graphics g) {
        drawBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        int startX = 16;
        int startY = 42;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16755821);
        g.fillRoundRect(startX + 74 * equipOrItems - 1, startY - 1, 64, 63, 10, 10);
        g.setColor(16615467);
        g.fillRoundRect(startX + 74 * equipOrItems, startY, 62, 61, 10, 10);

        buttonSprite.drawSequenceFrame(g, screenWidth >> 1, screenHeight >> 1, 44);
        buttonSprite.drawSequenceFrame(g, screenWidth, screenHeight, 80);
        buttonSprite.drawSequenceFrame(g, 0, screenHeight, 43);
    }

    /**
     * Member choice: boxes 56 pixels apart, lit at memberIndex, with both portraits.
     */
    void drawPartyHighlight(Graphics g) {
        drawBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        int startX = 10;
        int startY = 35;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16755821);
        g.fillRoundRect(startX + 56 * memberIndex - 1, startY - 1, 46, 58, 10, 10);
        g.setColor(16615467);
        g.fillRoundRect(startX + 56 * memberIndex, startY, 44, 56, 10, 10);
        portraitSprite.drawSequenceFrame(g, 33, 65, 0);
        buttonSprite.drawSequenceFrame(g, 33, 81, 77);
        portraitSprite.drawSequenceFrame(g, 89, 65, 1);
        buttonSprite.drawSequenceFrame(g, 89, 81, 78);
        buttonSprite.drawSequenceFrame(g, screenWidth, screenHeight, 80);
        buttonSprite.drawSequenceFrame(g, 0, screenHeight, 43);
    }

    /**
     * Each unpaused frame shows one more character. charIndex runs one past the line's length
     * before moving to the next line, and on the last line it stops at the full length. Lines
     * before lineIndex are drawn whole, the current one up to charIndex, later ones not at all.
     */
    void drawTypingText(Graphics g, int color, String[] lines, int x, int y, int lineHeight) {
        if (!paused) {
            charIndex++;
            if (charIndex == lines[lineIndex].length() + 1) {
                if (lineIndex == lines.length - 1) {
                    charIndex--;
                } else {
                    charIndex = 0;
                    lineIndex++;
                }
            }
        }
        g.setColor(color);
        for (int i = 0; i < lines.length; i++) {
            if (i < lineIndex) {
                g.drawString(lines[i], x + 1, y + i * lineHeight, 0);
            } else if (i == lineIndex) {
                g.drawSubstring(lines[i], 0, charIndex, x + 1, y + i * lineHeight, 0);
            }
        }
    }

    public void run() {
        // Each pass is one frame; screenState 12 clears running and the loop ends by releasing
        // resources and quitting the MIDlet.
        while (running) {
            long startTime = System.currentTimeMillis();
            animTick++;

            // The held key is handled before the update so it acts in the same frame; keyHandled
            // makes handleKey act once per press.
            if (keyDown) {
                handleKey(pressedKey);
            }
            if (!paused) {
                // While inTransition is set a screen transition runs and every other update is
                // skipped.
                if (inTransition) {
                    runTransition();
                } else if (messageLines != null) {
                    updateMessageBox();
                } else if (screenState == 0) {
                    loadSaveSlots();
                } else if (screenState == 6) {
                    tickLoading();
                } else if (screenState == 12) {
                    running = false;
                } else if (screenState == 9) {
                    updateCamera();
                } else if (screenState == 7) {
                    runGameStep();
                } else if (screenState == 8) {
                    runFight();
                }
            }

            // The release is handled after the update, so a tap lasting a single frame still acts
            // once.
            if (keyWasReleased) {
                handleKeyRelease();
                keyDown = false;
                keyWasReleased = false;
            }
            if (!paused && !inTransition) {
                updateMusic();
            }

            // serviceRepaints waits for paint to finish, so elapsed below covers the whole frame.
            repaint();
            serviceRepaints();

            // For example, an 80 ms delay with 30 ms of work sleeps 50 ms; a frame longer than the
            // delay does not sleep.
            long elapsed = System.currentTimeMillis() - startTime;
            long sleepTime;
            if (inTransition) {
                // frameDelay is the frame length in ms; transitions run at half that period, so
                // twice as fast.
                sleepTime = frameDelay / 2 - elapsed;
            } else {
                sleepTime = frameDelay - elapsed;
            }
            if (sleepTime > 0L) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            // Forcing a collection first makes the free-memory figure comparable between frames;
            // measuredFrameTime holds the frame time including it.
            if (debugInfo) {
                System.gc();
                totalMemory = (int) Runtime.getRuntime().totalMemory();
                freeMemory = (int) Runtime.getRuntime().freeMemory();
                measuredFrameTime = (int) (System.currentTimeMillis() - startTime);
            }
        }
        this.midlet.releaseResources();
        this.midlet.quitApp();
    }

    /**
     * Animates the tip box. It widens to full width, then resizes the height on page turns. On
     * closing it narrows, and at width 0 it clears the box and, in a fight, moves the fight on.
     */
    void updateMessageBox() {
        if (messageOpening) {
            if (messageBoxWidth == messageBoxMaxWidth) {
                // A nonzero messageAutoClose counts down and then turns the page as if key 53 were
                // pressed.
                if (messageAutoClose != 0) {
                    messageAutoClose--;
                    if (messageAutoClose == 0) {
                        advanceOnKey(53);
                    }
                }
                if (messageResizing) {
                    if (messagePageTurn) {
                        // A page turn shrinks the height in half-height steps to 0, switches to
                        // the next page and its height, then the other branch grows it back. For
                        // max 64 that is 64, 32, 0.
                        if (messageBoxHeight == 0) {
                            messagePageTurn = false;
                            messagePage++;
                            messageBoxMaxHeight = messageLines[messagePage].length * 18 + 10;
                        }
                        messageBoxHeight = messageBoxHeight - messageBoxMaxHeight / 2 < 0 ? 0 : messageBoxHeight - messageBoxMaxHeight / 2;
                    } else {
                        if (messageBoxHeight == messageBoxMaxHeight) {
                            messageResizing = false;
                        }
                        messageBoxHeight = messageBoxHeight + messageBoxMaxHeight / 2 > messageBoxMaxHeight ? messageBoxMaxHeight : messageBoxHeight + messageBoxMaxHeight / 2;
                    }
                }
            } else {
                // The frame opens by messageBoxWidthStep per frame: 160 / 40 gives four frames.
                messageBoxWidth = messageBoxWidth + messageBoxWidthStep > messageBoxMaxWidth ? messageBoxMaxWidth : messageBoxWidth + messageBoxWidthStep;
            }
        } else {
            if (messageBoxWidth == 0) {
                // Closing a tip in a fight decides what comes next. A defeat goes to the load
                // screen on slot 0. With no level-up points, the map returns once all enemies are
                // dead. Otherwise the stat page opens for whoever leveled, the hero first.
                if (screenState == 8) {
                    if (gameFailed) {
                        messageLines = null;
                        messageOpening = true;
                        saveSlotCursor = 0;
                        selectedCell = 4;
                        setState(1);
                    } else if (heroLevelUpPoints == 0 && partnerLevelUpPoints == 0) {
                        boolean allDead = true;
                        for (int i = enemyFighters.length - 1; i >= 0; i--) {
                            if (!enemyFighters[i].dead) {
                                allDead = false;
                                break;
                            }
                        }
                        if (allDead) {
                            setState(7);
                        }
                    } else {
                        if (heroLevelUpPoints != 0) {
                            memberIndex = 0;
                            pageActor = hero;
                        } else {
                            memberIndex = 1;
                            pageActor = companion;
                        }
                        resetStatAllot();
                        setState(2);
                    }
                }
                messageLines = null;
                messageOpening = true;
                messageResizing = false;
            }
            messageBoxWidth = messageBoxWidth - messageBoxWidthStep < 0 ? 0 : messageBoxWidth - messageBoxWidthStep;
        }
    }

    /**
     * Only a fully open, settled box reacts. Confirm on the last page starts closing, and on any
     * other page it starts a page turn.
     */
    void advanceOnKey(int key) {
        if (!messageResizing && messageBoxHeight == messageBoxMaxHeight && messageBoxWidth == messageBoxMaxWidth) {
            if (key == 53 || key == -5) {
                if (messagePage == messageLines.length - 1) {
                    messageOpening = false;
                    messageAutoClose = 0;
                } else {
                    messageResizing = true;
                    messagePageTurn = true;
                }
            }
        }
    }

    /**
     * Steps the fade started by setState: up to fadeStep 15 it covers, swaps states there, then
     * clears up to 30. Each step refills overlayPixels, and at the end the new screen's static
     * layer is drawn into screenBuffer.
     */
    void runTransition() {
        int step = 0;
        try {
            // The screen swap happens only at fadeStep 15, the frame after the overlay became fully
            // opaque, so the change of screenState is never visible.
            if (fadeStep == 15 && covering) {
                // List cursors reset on every swap, so a new screen never opens partway through a
                // list.
                medicineCursor = 0;
                scrollOffset = 0;
                equipCursor = 0;
                statRow = 0;
                medicineCursor = 0;
                paintedTiles = null;
                // Coming back to state 0 shows the grid once the menu has loaded.
                if (targetState == 0) {
                    if (menuLoaded) {
                        menuGridShown = true;
                    }
                } else if (targetState == 2) {
                    scrollOffset = 0;
                    equipCursor = 0;
                    fightEndFlag = 0;
                    // Entering the stat page straight from a fight applies the fight result first,
                    // and fightEndFlag records that.
                    if (screenState == 8) {
                        applyFightResult();
                        fightEndFlag = 1;
                    }
                } else if (targetState == 5) {
                    shopScroll = 0;
                    shopCursor = 0;
                } else if (targetState == 7) {
                    // Map to map: end the typed opening, load a new map, show an action's notice
                    // (mapShown false for types other than 4), or show the map again.
                    if (screenState == 7) {
                        if (dialogActive) {
                            typedChars++;
                            dialogActive = false;
                            typedText = null;
                            dialogPages = null;
                        } else if (nextMapId != -1 && mapId != nextMapId) {
                            mapLoading = true;
                            mapId = nextMapId;
                            nextMapId = -1;
                            initGame();
                        } else if (actionActive && actionType != 4) {
                            mapShown = false;
                        } else {
                            mapShown = true;
                        }
                        // Action row 44 places the hero again as kind 0 on his current tile,
                        // matching the heroKind switch in initGame.
                        if (actionIndex == 44) {
                            hero.placeObject(0, 0, 0, heroLevel, 4, 0, hero.action, 1, hero.posX / 16, hero.posY / 16);
                        }
                    } else if (screenState == 8) {
                        applyFightResult();
                    }
                    // Control goes back to the hero. With action type 4 the camera stays on the
                    // actor chosen by startAction.
                    controlledActor = hero;
                    hero.updateView(hero.posX, hero.posY);
                    if (actionType != 4) {
                        cameraTargetX = hero.viewX;
                        cameraX = cameraTargetX;
                        objectLayer.offsetX = cameraTargetX;
                        groundLayer.offsetX = cameraTargetX;
                        cameraTargetY = hero.viewY;
                        cameraY = cameraTargetY;
                        objectLayer.offsetY = cameraTargetY;
                        groundLayer.offsetY = cameraTargetY;
                    }
                    hudSlideA = -30;
                    hudSlideB = -40;
                } else if (targetState == 8 && screenState == 7) {
                    // Map to fight: the opponent is reset before initFight builds the fighters.
                    hero.opponent.reset();
                    initFight();
                }

                if (actionType == 4 && --actionHoldFrames <= 0) {
                    actionHoldFrames = 0;
                    endAction();
                    sortVisibleActors();
                }

                // With actionType 4 the swap waits until actionHoldFrames counts down to zero;
                // covering stays set, fadeStep stays at 15 and the screen stays fully covered
                // meanwhile.
                if (actionType != 4 || actionHoldFrames == 0) {
                    screenState = targetState;
                    paintScreen(screenGraphics, screenState);
                    covering = false;
                }
                step = 1;
            } else if (fadeStep == 30) {
                paintedTiles = null;
                inTransition = false;
                animTick = 0;
                if (targetState == 0) {
                    setFullScreenMode(true);
                }
            }

            step = 2;
            // fade in while switching, fade out afterwards
            int alphaIndex;
            // While the screen is being covered, fadeStep climbs 5, 10, 15 and picks alpha levels
            // 1, 3, 5; after the switch it climbs 20, 25, 30 and picks levels 3, 1, 0, so the
            // overlay clears in reverse.
            if (covering) {
                if (fadeStep < 15) {
                    fadeStep += 5;
                }
                alphaIndex = fadeStep;
            } else {
                if (fadeStep < 30) {
                    fadeStep += 5;
                }
                alphaIndex = 30 - fadeStep;
            }

            // The whole overlay is refilled each step with one colour from alphaLevels.
            for (int i = 0; i < overlayPixels.length; i++) {
                overlayPixels[i] = alphaLevels[alphaIndex / 3];
            }

            step = 3;
            // Once the fade is over, the new screen's static layer is drawn into screenBuffer, and
            // the screen's draw method copies it every frame.
            if (!inTransition) {
                if (targetState == 2) {
                    drawStatus(screenGraphics, true);
                } else if (targetState == 10) {
                    drawMedicine(screenGraphics, true);
                    // With a partner, the medicine screen uses a fixed dim colour for its target
                    // overlay instead of the fade colour.
                    if (formation == 1) {
                        int dimColor = 1711276032;
                        for (int i = 0; i < overlayPixels.length; i++) {
                            overlayPixels[i] = dimColor;
                        }
                    }
                } else if (targetState == 15) {
                    drawEquipPanel(screenGraphics, true);
                } else if (targetState == 3 || targetState == 4) {
                    drawTextBox(screenGraphics, textBoxMargin, textBoxTop, textBoxHeight, textBoxLineSpacing, helpLines, true);
                } else if (targetState == 5) {
                    drawShop(screenGraphics, true);
                } else if (targetState == 8) {
                    drawFight(screenGraphics, true);
                }
            }
        } catch (Exception ex) {
            System.out.println("runScreenActionErro=" + step);
        }
    }

    // Where the enemies stand (x, y by index): the foe itself at 0 in front, its troop behind.
    int[] enemySpots = {80, 202, 45, 178, 45, 226};

    // Builds the fight at the map's fade into state 8: the party from the Actors (hp and mp
    // clamped to the fighters' maxima), the enemies from the opponent and troopTable, whose row
    // jobIndex holds kind, type, level for each fighter of its troop; then resets the fight state
    // an earlier fight (an escape above all) may have left.
    void initFight() {
        Actor foe = hero.opponent;
        // The hero stands at the single or paired main spot, picked by formation.
        heroFighter = new FightCharacter(this, hero.type, 0, hero.level, formation == 0 ? mainPosX : duoMainPosX,
                formation == 0 ? mainPosY : duoMainPosY);
        heroFighter.hp = Math.min(hero.hp, heroFighter.maxHp);
        heroFighter.mp = Math.min(hero.mp, heroFighter.maxMp);
        partnerFighter = null;
        if (formation == 1) {
            partnerFighter = new FightCharacter(this, companion.type, 1, companion.level, partnerPosX, partnerPosY);
            partnerFighter.hp = Math.min(companion.hp, partnerFighter.maxHp);
            partnerFighter.mp = Math.min(companion.mp, partnerFighter.maxMp);
        }
        short[] troop = troopTable[foe.jobIndex];
        // Troop rows hold three shorts per extra enemy, so a 6-short row gives 1 + 2 = 3 enemies.
        // enemySpots has places for at most two extras.
        enemyFighters = new FightCharacter[1 + troop.length / 3];
        enemyFighters[0] = new FightCharacter(this, foe.type, foe.kind, foe.level, enemySpots[0], enemySpots[1]);
        for (int i = 1; i < enemyFighters.length; i++) {
            // For i = 1 this reads troop indexes 1, 0 and 2 as the constructor's type, kind and
            // level.
            enemyFighters[i] = new FightCharacter(this, troop[i * 3 - 2], troop[i * 3 - 3], troop[i * 3 - 1], enemySpots[i * 2],
                    enemySpots[i * 2 + 1]);
        }
        // The draw order holds the hero, the partner when formation is 1, then every enemy, so its
        // length is enemies + formation + 1.
        fighterDrawOrder = new FightCharacter[enemyFighters.length + formation + 1];
        fighterDrawOrder[0] = heroFighter;
        if (formation == 1) {
            fighterDrawOrder[1] = partnerFighter;
        }
        System.arraycopy(enemyFighters, 0, fighterDrawOrder, formation + 1, enemyFighters.length);
        battleState = enemyCursor = targetSide = actingMember = enemyTarget = skillCursor = 0;
        heroLevelUpPoints = partnerLevelUpPoints = 0;
        battleItem = -1;
        actionRunning = skillTargetPick = false;
        buttonSprite.setSequence(0);
    }

    /**
     * Ends a fight. It removes the defeated opponent from the map, snaps the hero to his tile
     * centre, queues a follow-up action for some opponent kinds, and copies the fighters' hp and
     * mp back with at least 1 hp.
     */
    void applyFightResult() {
        int step = 0;
        try {
            hero.opponent.removed = true;
            hero.opponent.clearTile(hero.opponent.posX / 16, hero.opponent.posY / 16);
            hero.clearTile(hero.posX / 16, hero.posY / 16);
            hero.setAction(hero.direction);
            // Snapping: posX 53 becomes 3*16+8 = 56.
            hero.posX = hero.posX / 16 * 16 + 8;
            hero.posY = hero.posY / 16 * 16 + 12;
            hero.markTile(hero.posX / 16, hero.posY / 16);
            step = 1;
            // Kinds 23 and 24 go back on the map in state 3 instead of staying removed; kinds 28
            // and 29 also apply events 14 and 15.
            if (hero.opponent.kind == 18) {
                nextActionId = 129;
            } else if (hero.opponent.kind == 23) {
                hero.opponent.removed = false;
                hero.opponent.state = 3;
                nextActionId = 83;
            } else if (hero.opponent.kind == 24) {
                hero.opponent.removed = false;
                hero.opponent.state = 3;
                nextActionId = 90;
            } else if (hero.opponent.kind == 28) {
                nextActionId = 108;
                triggerEvent(14, true);
                sortVisibleActors();
            } else if (hero.opponent.kind == 29) {
                nextActionId = 110;
                triggerEvent(15, true);
                sortVisibleActors();
            } else if (hero.opponent.kind == 30) {
                nextActionId = 112;
            } else if (hero.opponent.kind == 34) {
                nextActionId = 127;
            } else if (hero.opponent.kind == 33) {
                nextActionId = 128;
            }
            hero.opponent = null;
            hero.hp = heroFighter.hp;
            hero.mp = heroFighter.mp;
            if (formation == 1) {
                companion.hp = partnerFighter.hp;
                companion.mp = partnerFighter.mp;
                if (companion.hp <= 0) {
                    companion.hp = 1;
                }
                partnerFighter.dead = false;
            }
            step = 2;
            if (hero.hp <= 0) {
                hero.hp = 1;
            }
            heroFighter.dead = false;
        } catch (Exception ex) {
            System.out.println("outFightSetValueerro=" + step);
        }
    }

    void loadSaveSlots() {
        // menuLoaded makes the loading run only once per entry to this screen.
        if (menuLoaded) {
            return;
        }
        // The LogoScreen images are released before the title graphics load.
        introScreen.releaseImages();
        // The config record is read as two ints; the second is the save count.
        recordBuffer = MainMIDlet.recordToInts(MainMIDlet.readRecord("GCJZNLS"), 2);
        saveCount = recordBuffer[1];
        if (!soundOn) {
            MainMIDlet.volume = 0;
        } else {
            MainMIDlet.volume = 80;
        }
        // Slot labels are built only before initMenu has run, since ready stays true after that.
        if (!ready) {
            // slot 0 is not a save slot; each slot takes two text lines
            for (int i = 1; i < slotCount; i++) {
                // Each slot's first six ints are length, map, year, month, day and save count, as
                // saveRecord writes them; a 0 length means an empty slot.
                int[] slot = MainMIDlet.recordToInts(MainMIDlet.readRecord("GCJZNLS" + i), 6);
                if (slot[0] != 0) {
                    saveSlots[i * 2] = "<存档" + slot[5] + ">" + mapNames[slot[1]];
                    date.setTime(time);
                    calendar.setTime(date);
                    saveSlots[i * 2 + 1] = twoDigit(slot[2]) + "/" + twoDigit(slot[3]) + "/"
                            + twoDigit(slot[4]);
                } else {
                    saveSlots[i * 2 + 1] = "";
                    saveSlots[i * 2] = "";
                }
            }
            initMenu();
        }
        // Steps the title button sprite one frame on the run that loads the menu.
        buttonSprite.nextFrame();
        menuLoaded = true;
    }

    Image cachedImage = null;
    int mapWidth;
    boolean actionAnimPending;
    boolean cameraSettled;
    int typingDelay;
    int mapIndex;
    short[][] mapData;
    String[] menuTexts;
    int dialogLineOffset;
    int[] partyIds;
    Thread loaderThread;
    final int STATE_11;

    /**
     * Starts a fade to state and resets fadeStep, so a call during a fade starts it over.
     * paintScreen is given screenState, the state being left, so screenBuffer holds the outgoing
     * screen while it is covered.
     */
    void setState(int state)
    {
        fadeStep = 0;
        inTransition = true;
        covering = true;
        targetState = state;
        // The new screen is drawn at once into the offscreen buffer, using screenState.
        paintScreen(screenGraphics, screenState);
    }

    /**
     * While the map loads, the bar creeps one unit a frame. Once mapLoading is false it gains 11 a
     * frame, and at loadMax the fade to the map starts, so from 9 a finished load takes 10 frames.
     */
    void tickLoading()
    {
        if(loaderThread == null)
            startLoader();
        if(mapLoading)
            loadProgress++;
        else
            loadProgress += 11;
        if(loadProgress > loadMax)
            loadProgress = loadMax;
        if(!mapLoading && loadProgress >= loadMax)
        {
            setState(7);
            atTitle = false;
            loaderThread = null;
        }
        System.gc();
    }

    void updateCamera()
    {
        // Visible actors are refreshed through drawOrder[1] only while the camera rests. During a
        // pan, both maps and the actor view follow the camera instead.
        if(cameraX == cameraTargetX && cameraY == cameraTargetY)
        {
            for(int i = 0; i < visibleCount; i++)
                actors[drawOrder[1][i]].refresh();
        } else
        {
            moveCameraTowardTarget();
            controlledActor.viewX = cameraX;
            objectLayer.offsetX = cameraX;
            groundLayer.offsetX = cameraX;
            controlledActor.viewY = cameraY;
            objectLayer.offsetY = cameraY;
            groundLayer.offsetY = cameraY;
            sortVisibleActors();
        }
    }

    /**
     * Map logic for one frame. It types the opening text, walks a scripted actor along its
     * waypoints or plays its animation, or lets the controlled actor act while the camera catches
     * up, then runs runMapStep for exits and triggers.
     */
    void runGameStep()
    {
        int currentStep = 0;
        try
        {
            if(dialogActive)
            {
                // Text is revealed one character per tick while typingDelay is 0. partialText is
                // taken before the increment, so it always holds at least one character.
                if(typedChars < typedText.length())
                {
                    if(typingDelay > 0)
                        typingDelay--;
                    String partialText = typedText.substring(0, typedChars + 1);
                    if(typingDelay == 0)
                        typedChars++;
                    char nextChar = '1';
                    if(typedChars < typedText.length())
                        nextChar = typedText.charAt(typedChars);
                    // pause the typing a little longer at punctuation
                    if((nextChar == '\uFF0C' || nextChar == '\u3002' || nextChar == '\uFF01' || nextChar == '\uFF1F' || nextChar == '\u2014') && typingDelay == 0)
                    {
                        // The pause is 5 extra frames for the first listed mark and 7 for the
                        // others.
                        typingDelay = 7;
                        if(nextChar == '\uFF0C')
                            typingDelay = 5;
                    }
                    // Each tick replaces dialogPages with a single page of the wrapped partial
                    // text.
                    dialogPages = new String[1][];
                    dialogPages[0] = MainMIDlet.wrapText(partialText, screenWidth - 70, 0, font);
                    return;
                }
                // When every character has been shown, the state stored in screenState is
                // entered.
                if(typedChars == typedText.length())
                    setState(screenState);
                return;
            }
            currentStep = 1;
            // Any action other than types 3 and 8 first pans the camera until it settles, then
            // walks the controlled actor along its waypoints; type 2 does nothing here.
            if(actionActive && actionType != 3 && actionType != 8)
            {
                if(actionType == 2)
                    return;
                if(!cameraSettled)
                {
                    currentStep = 2;
                    if(cameraX == cameraTargetX && cameraY == cameraTargetY)
                        cameraSettled = true;
                    else
                        moveCameraTowardTarget();
                } else
                {
                    currentStep = 3;
                    // Waypoints are tile pairs from column 8 on. Reaching one adds 2 to
                    // stepOffset, and the walk ends at the pair just before the six trailing
                    // columns. For example, a 20-column row has waypoints at 8, 10 and 12 and ends
                    // at stepOffset 4.
                    if(controlledActor.posX == actionTable[actionIndex][8 + stepOffset] * 16 + 8 && controlledActor.posY == actionTable[actionIndex][9 + stepOffset] * 16 + 12)
                    {
                        if(9 + stepOffset + 7 == actionTable[actionIndex].length)
                            endAction();
                        else
                            stepOffset += 2;
                    } else
                    {
                        controlledActor.setTargetTile(actionTable[actionIndex][8 + stepOffset], actionTable[actionIndex][9 + stepOffset]);
                        controlledActor.advance();
                        if(controlledActor.fightMode != 0)
                            controlledActor.markMoved();
                        controlledActor.updateView(controlledActor.posX, controlledActor.posY);
                    }
                }
            } else
            {
                currentStep = 4;
                controlledActor.advance();
                // Type 3 plays an animation in place once the camera arrives.
                if(actionActive && actionType == 3)
                {
                    currentStep = 5;
                    if(cameraX == cameraTargetX && cameraY == cameraTargetY)
                    {
                        if(actionAnimPending)
                        {
                            // On the first tick after the camera arrives, a removed actor is
                            // re-placed on its tile and the frame from column 8 starts. The action
                            // ends once that animation finishes.
                            if(controlledActor.removed)
                                controlledActor.markTile(controlledActor.posX >> 4, controlledActor.posY >> 4);
                            controlledActor.removed = false;
                            controlledActor.setAction(actionTable[actionIndex][8]);
                            actionAnimPending = false;
                        } else
                        if(controlledActor.animation.finished)
                            endAction();
                    } else
                    {
                        moveCameraTowardTarget();
                    }
                } else
                if(cameraX == cameraTargetX && cameraY == cameraTargetY)
                {
                    // With no queued action, the view follows the controlled actor.
                    if(nextActionId == -1)
                    {
                        currentStep = 7;
                        controlledActor.updateView(controlledActor.posX, controlledActor.posY);
                    }
                } else
                {
                    currentStep = 6;
                    moveCameraTowardTarget();
                    // actionActive is cleared while the camera pans back, so runMapStep can look
                    // for the next trigger.
                    actionActive = false;
                }
            }
            currentStep = 8;
            runMapStep();
            currentStep = 9;
        }
        catch(Exception ex)
        {
            System.out.println("runGameErro=" + currentStep + "," + ex.toString());
        }
    }

    /**
     * Moves each axis up to 8 pixels toward its target and lands on it when closer than 8. For
     * example, 100 toward 60 goes 92, 84, 76, 68, 60.
     */
    void moveCameraTowardTarget()
    {
        int previousX;
        int previousY;
        do
        {
            previousX = cameraX;
            previousY = cameraY;
            if(cameraTargetX < cameraX)
                cameraX = cameraX - cameraTargetX < 8 ? cameraTargetX : cameraX - 8;
            else
            if(cameraTargetX > cameraX)
                cameraX = cameraTargetX - cameraX < 8 ? cameraTargetX : cameraX + 8;
            if(cameraTargetY < cameraY)
                cameraY = cameraY - cameraTargetY < 8 ? cameraTargetY : cameraY - 8;
            else
            if(cameraTargetY > cameraY)
                cameraY = cameraTargetY - cameraY < 8 ? cameraTargetY : cameraY + 8;
            controlledActor.viewX = cameraX;
            controlledActor.viewY = cameraY;
        } while(previousX == cameraX && previousY == cameraY && cameraX != cameraTargetX && cameraY != cameraTargetY);
    }

    /**
     * Finishes the current action row. It completes and adds quests from the trailing columns,
     * applies its event, runs per-row specials and sets the final pose. Then it either queues the
     * next row or hands control and camera back to the hero.
     */
    void endAction()
    {
        if(actionIndex == -1)
            return;
        int currentStep = 0;
        try
        {
            currentStep = 1;
            // Trailing columns: length-6 event, -5 next action, -4 quest to complete, -3 quest to
            // add, -2 final action, -1 key id read by runMapStep.
            completeQuest(actionTable[actionIndex][actionTable[actionIndex].length - 4]);
            addQuest((byte)actionTable[actionIndex][actionTable[actionIndex].length - 3]);
            if(actionTable[actionIndex][actionTable[actionIndex].length - 6] > -1)
            {
                triggerEvent(actionTable[actionIndex][actionTable[actionIndex].length - 6], true);
                // Row 78 also toggles event 8.
                if(actionIndex == 78)
                    triggerEvent(8, true);
            }
            if(actionIndex == 37)
                pushTipText("\u6768\u6587\u8C26\u624B\u673A\u88AB\u62A2");
            else
            if(actionIndex == 81)
                formation = 1;
            else
            if(actionIndex == 90)
            {
                triggerEvent(10, true);
                triggerEvent(11, true);
                sortVisibleActors();
            } else
            if(actionIndex == 100)
            {
                if(skillCounts[0] < 2)
                    pushTipText("<\u6768\u6587\u8C26>\u638C\u63E1" + TextData.skillNames[0][0]);
                skillCounts[0] = 3;
                pushTipText("<\u6768\u6587\u8C26>\u638C\u63E1" + TextData.skillNames[0][1]);
            }
            currentStep = 2;
            controlledActor.hidden = false;
            waveActive = false;
            controlledActor.reset();
            short frameIndex = actionTable[actionIndex][actionTable[actionIndex].length - 2];
            if(frameIndex != -1)
            {
                // Final action values below 4 are facings and also set the direction; larger ones
                // only set the animation.
                controlledActor.action = controlledActor.direction = frameIndex < 4 ? frameIndex : controlledActor.direction;
                controlledActor.setAction(frameIndex);
            } else
            {
                controlledActor.setAction(controlledActor.direction);
            }
            // Types 6 and 7 also set the hero's action from column 7, and type 7 then removes the
            // companion.
            if(actionTable[actionIndex][6] == 6)
            {
                if(actionTable[actionIndex][7] != -1)
                    hero.setAction(actionTable[actionIndex][7]);
            } else
            if(actionTable[actionIndex][6] == 7)
            {
                if(actionTable[actionIndex][7] != -1)
                    hero.setAction(actionTable[actionIndex][7]);
                companion.removed = true;
            }
            currentStep = 3;
            actionActive = false;
            controlledActor.active = false;
            // A queued next row keeps the camera where the map is, so the next action starts from
            // the current view.
            if(actionTable[actionIndex][actionTable[actionIndex].length - 5] != -1 && nextActionId == -1)
            {
                nextActionId = actionTable[actionIndex][actionTable[actionIndex].length - 5];
                int sceneX = groundLayer.offsetX;
                cameraX = sceneX;
                cameraTargetX = sceneX;
                controlledActor.viewX = sceneX;
                int sceneY = groundLayer.offsetY;
                cameraY = sceneY;
                cameraTargetY = sceneY;
                controlledActor.viewY = sceneY;
            } else
            {
                // Control goes back to the hero. The camera starts at the current scroll and
                // glides toward the hero's view, because the hero's view is set back to the camera
                // after updateView.
                hero.opponent = hero.partner;
                if(frameIndex == -1)
                    controlledActor.reset();
                cameraX = groundLayer.offsetX;
                cameraY = groundLayer.offsetY;
                controlledActor = hero;
                controlledActor.active = true;
                controlledActor.updateView(controlledActor.posX, controlledActor.posY);
                cameraTargetX = controlledActor.viewX;
                cameraTargetY = controlledActor.viewY;
                controlledActor.viewX = cameraX;
                controlledActor.viewY = cameraY;
                // For a dialog action whose row has 1 in column 9, the partner is kept in
                // hero.opponent with fightMode 2 before moving to state 8. Otherwise hero.opponent
                // is cleared.
                if(actionType == 1 && actionTable[actionIndex][9] == 1)
                {
                    actionIndex = -1;
                    hero.opponent.fightMode = 2;
                    actionIndex = -1;
                    hero.partner = null;
                    setState(8);
                } else
                {
                    hero.opponent = null;
                }
                actionIndex = -1;
                hero.partner = null;
            }
        }
        catch(Exception ex)
        {
            System.out.println("setActionEndErro=" + currentStep);
        }
    }

    /**
     * Applies an event to the actors listed from column 2 of mapEvents. At stage 0, or when
     * advanceStage is false, they are removed and their tiles cleared; at stage 1 with
     * advanceStage they come back. advanceStage then flips the stage, so triggering twice removes
     * and then restores.
     */
    void triggerEvent(int eventIndex, boolean advanceStage)
    {
        int currentStep = 0;
        try
        {
            if(eventIndex == -1)
                return;
            currentStep = 1;
            for(int i = 0; i < actorCount; i++)
            {
                for(int j = 2; j < mapEvents[eventIndex].length; j++)
                {
                    currentStep = 2;
                    if(actors[i].id == mapEvents[eventIndex][j])
                    {
                        if(mapEvents[eventIndex][1] == 0)
                        {
                            currentStep = 3;
                            actors[i].removed = true;
                            actors[i].clearTile(actors[i].posX / 16, actors[i].posY / 16);
                        } else
                        if(!advanceStage)
                        {
                            currentStep = 4;
                            actors[i].removed = true;
                            actors[i].clearTile(actors[i].posX / 16, actors[i].posY / 16);
                        } else
                        {
                            currentStep = 5;
                            actors[i].removed = false;
                            actors[i].markTile(actors[i].posX / 16, actors[i].posY / 16);
                        }
                    }
                }
            }
            currentStep = 6;
            if(advanceStage)
            {
                if(mapEvents[eventIndex][1] == 0)
                    mapEvents[eventIndex][1] = 1;
                else
                    mapEvents[eventIndex][1] = 0;
            }
        }
        catch(Exception ex)
        {
            System.out.println("setEventErro=" + currentStep);
            ex.printStackTrace();
        }
    }

    /**
     * Starts action row index: marks it done, records its type and sets up the type's work. At the
     * end the controlled actor becomes active and the camera targets its view.
     */
    void startAction(int index)
    {
        int currentStep = 0;
        try
        {
            if(index == -1)
                return;
            boolean resetActor = true;
            // If the previous row ended on a fixed final action, the actor is not reset and keeps
            // that pose.
            if(actionIndex != -1 && actionTable[actionIndex][actionTable[actionIndex].length - 2] != -1)
                resetActor = false;
            currentStep = 1;
            // Type 2 rows leave the actor as it is.
            if(resetActor && actionTable[index][6] != 2)
            {
                controlledActor.hidden = false;
                controlledActor.reset();
            }
            currentStep = 2;
            controlledActor.stepX = 0;
            controlledActor.stepY = 0;
            actionTable[index][5] = 1;
            actionActive = true;
            mapShown = true;
            actionIndex = index;
            actionType = actionTable[index][6];
            nextActionId = -1;
            // The camera starts from the current map scroll.
            cameraX = groundLayer.offsetX;
            cameraY = groundLayer.offsetY;
            controlledActor.active = false;
            currentStep = 2;
            // Column 7 names the actor to move by id. If no actor matches, the previous
            // controlledActor stays selected.
            if(actionType == 0)
            {
                currentStep = 3;
                for(int i = 0; i < actors.length; i++)
                {
                    if(actors[i].id == actionTable[index][7])
                    {
                        controlledActor = actors[i];
                        break;
                    }
                }
                cameraSettled = false;
                stepOffset = 0;
                currentStep = 3;
            } else
            if(actionType == 1)
            {
                currentStep = 4;
                if(resetActor)
                    controlledActor.reset();
                for(int i = 0; i < actors.length; i++)
                {
                    if(actors[i].id == actionTable[index][8])
                    {
                        controlledActor = actors[i];
                        hero.partner = controlledActor;
                        controlledActor.updateView(controlledActor.posX, controlledActor.posY);
                        break;
                    }
                }
                // Type 1 opens a dialog (state 9) on the actor named in column 8, with its text
                // from column 7.
                openDialog(actionTable[index][7]);
                currentStep = 5;
            } else
            if(actionType == 2)
            {
                currentStep = 6;
                messageLines = null;
                scrollSpeed = 0;
                textScrollY = 265;
                // A text index past the end of dialogs falls back to entry 3.
                short textIndex = actionTable[index][7] >= dialogs.length ? 3 : actionTable[index][7];
                noticeLines = MainMIDlet.wrapText(dialogs[textIndex], 170, 0, font);
                setState(7);
                currentStep = 7;
            } else
            if(actionType == 3)
            {
                currentStep = 8;
                for(int i = 0; i < actors.length; i++)
                {
                    if(actors[i].id == actionTable[index][7])
                    {
                        controlledActor = actors[i];
                        break;
                    }
                }
                actionAnimPending = true;
                cameraSettled = false;
                stepOffset = 0;
                currentStep = 9;
            } else
            if(actionType == 4)
            {
                currentStep = 10;
                setState(7);
                // Type 4 puts the hero on the tile in columns 8 and 9 with the action in column
                // 10, jumps the camera to the actor in column 11, and holds for column 12 frames
                // inside the fade.
                hero.posX = actionTable[index][8] * 16 + 8;
                hero.posY = actionTable[index][9] * 16 + 12;
                hero.setAction(actionTable[index][10]);
                for(int i = 0; i < actors.length; i++)
                {
                    if(actors[i].id != actionTable[index][11])
                        continue;
                    controlledActor = actors[i];
                    controlledActor.updateView(controlledActor.posX, controlledActor.posY);
                    int viewX = controlledActor.viewX;
                    objectLayer.offsetX = viewX;
                    groundLayer.offsetX = viewX;
                    cameraX = viewX;
                    int viewY = controlledActor.viewY;
                    objectLayer.offsetY = viewY;
                    groundLayer.offsetY = viewY;
                    cameraY = viewY;
                    sortVisibleActors();
                    break;
                }
                actionHoldFrames = actionTable[index][12];
                currentStep = 11;
            } else
            if(actionType == 5)
            {
                currentStep = 12;
                // 商店: column 7 names the shopkeeper (his kind gives the portrait), the stock runs
                // from column 8 to the six trailing fields. The row ends at once, so the map goes
                // on when the shop is left.
                for(int i = 0; i < actors.length; i++)
                {
                    if(actors[i].id == actionTable[index][7])
                    {
                        shopKeeper = actors[i].kind;
                        break;
                    }
                }
                // Shop stock runs from column 8 up to length-7; a 20-column row gives 6 items in
                // columns 8 to 13.
                shopItems = new int[actionTable[index].length - 14];
                for(int i = 0; i < shopItems.length; i++)
                    shopItems[i] = actionTable[index][8 + i];
                setState(5);
                endAction();
                currentStep = 13;
            } else
            if(actionType == 6)
            {
                currentStep = 14;
                controlledActor = companion;
                companion.removed = false;
                // the companion is hidden since the map was loaded; stepping out shows him
                companion.hidden = false;
                companion.posX = hero.posX;
                companion.posY = hero.posY;
                cameraSettled = false;
                stepOffset = 0;
                actionType = 0;
                currentStep = 15;
            } else
            if(actionType == 7)
            {
                currentStep = 16;
                controlledActor = companion;
                cameraSettled = false;
                stepOffset = 0;
                actionType = 0;
                currentStep = 17;
            } else
            if(actionType == 8)
            {
                // Type 8 starts the rings at the tile in columns 8 and 9; drawScene runs them for
                // 15 frames and then calls endAction.
                waveTimer = 0;
                waveActive = true;
                waveX = actionTable[index][8] * 16 + 12;
                waveY = actionTable[index][9] * 16;
            }
            currentStep = 18;
            controlledActor.active = true;
            // updateView fills viewX/viewY, which become the camera target. The camera itself starts
            // from the background scroll set above, so the view pans toward the target.
            controlledActor.updateView(controlledActor.posX, controlledActor.posY);
            cameraTargetX = controlledActor.viewX;
            cameraTargetY = controlledActor.viewY;
        }
        catch(Exception ex)
        {
            System.out.println("startActionErro=" + currentStep);
            ex.printStackTrace();
        }
    }

    /**
     * Parses the dialog text into pages, takes each page's speaker from its first line, shows the
     * first two lines, and switches to state 9 at once without a fade.
     */
    void openDialog(int textIndex)
    {
        int currentStep = 0;
        try
        {
            dialogPageIndex = 0;
            dialogLineOffset = 0;
            // An index past the end of dialogs falls back to entry 3.
            int index = textIndex >= dialogs.length ? 3 : textIndex;
            dialogPages = MainMIDlet.parseDialog(dialogs[index], 192)[0];
            dialogSpeakers = new int[dialogPages.length];
            currentStep = 1;
            // the leading letter of each entry encodes the speaker
            for(int j = 0; j < dialogSpeakers.length; j++)
            {
                // Speaker letter 'A' is 0; dialogIcons and speakerNames are indexed by this value.
                dialogSpeakers[j] = dialogPages[j][0].charAt(0) - 65;
                dialogPages[j][0] = dialogPages[j][0].substring(1);
            }

            currentStep = 2;
            visibleDialogLines = new String[dialogPages[0].length > 2 ? 2 : dialogPages[0].length];
            for(int k = 0; k < visibleDialogLines.length; k++)
                visibleDialogLines[k] = dialogPages[0][k];

            currentStep = 3;
            screenState = 9;
        }
        catch(Exception ex)
        {
            System.out.println("setDialogErro=" + currentStep + "isShengBo=" + waveActive);
        }
    }

    /**
     * giveWhat 1 buys (checks and spends gold), 2 grants with a tip, and 0 puts an item back
     * silently. Ids above itemNames.length are silver amounts, so with 50 items id 80 gives 30. An
     * id equal to itemNames.length or below 0 does nothing.
     */
    void giveItem(int id, int giveWhat)
    {
        // ids past the item list stand for an amount of silver
        if(id > itemNames.length)
        {
            gold += id - itemNames.length;
            if(giveWhat == 2)
                pushTipText("\u83B7\u5F97\u94F6\u4E24" + (id - itemNames.length) + "\u4E24");
            return;
        }
        if(id != itemNames.length && id >= 0)
        {
            if(giveWhat == 1)
            {
                if(gold < itemData[id][8])
                {
                    pushTipText("\u94F6\u4E24\u4E0D\u8DB3");
                    return;
                }
                pushTipText("\u8D2D\u5F97 <" + itemNames[id] + ">/\u82B1\u8D39\u94F6\u4E24" + itemData[id][8] + "\u4E24");
                gold -= itemData[id][8];
            } else
            if(giveWhat == 2)
                pushTipText("\u83B7\u5F97 <" + itemNames[id] + ">");
            // A new id adds a column to both inventory rows, and an owned one adds 1 to its count;
            // sortItems then rebuilds the bag lists.
            if(inventory == null)
            {
                inventory = new short[2][1];
                inventory[0][0] = (short)id;
                inventory[1][0] = 1;
                sortItems();
                return;
            }
            for(int j = 0; j < inventory[0].length; j++)
            {
                if(inventory[0][j] == id)
                {
                    inventory[1][j]++;
                    sortItems();
                    return;
                }
            }

            short grown[][] = new short[2][inventory[0].length + 1];
            System.arraycopy(inventory[0], 0, grown[0], 0, inventory[0].length);
            System.arraycopy(inventory[1], 0, grown[1], 0, inventory[1].length);
            grown[0][inventory[0].length] = (short)id;
            grown[1][inventory[1].length] = 1;
            inventory[0] = grown[0];
            inventory[1] = grown[1];
            sortItems();
        }
    }

    /**
     * mode 0 uses or equips for who (0 hero, 1 companion), mode 1 sells, and other modes, like
     * completeQuest's 2, only remove. Once past the checks, one of the item leaves the bag and
     * empty stacks are dropped.
     */
    void useItem(int itemId, int mode, int who)
    {
        int currentStep = 0;
        try
        {
            if(inventory != null && itemId >= 0)
            {
                currentStep = 1;
                int slot = -1;
                for(int i = 0; i < inventory[0].length; i++)
                {
                    if(inventory[0][i] == itemId)
                    {
                        slot = i;
                        break;
                    }
                }

                if(slot == -1)
                    return;
                currentStep = 2;
                Actor target = hero;
                if(who == 1)
                    target = companion;
                if(mode == 0)
                {
                    if(itemData[itemId][0] > 6)
                        return;
                    if(itemData[itemId][0] == 6)
                    {
                        // Column 7 values 2 and 5 restore a share of the maximum, others a fixed
                        // amount. For example, 30 with maxHp 200 gives 60.
                        if(itemData[itemId][7] != 2 && itemData[itemId][7] != 5)
                        {
                            target.hp += itemData[itemId][5];
                            target.mp += itemData[itemId][6];
                        } else
                        {
                            target.hp += (itemData[itemId][5] * target.maxHp) / 100;
                            target.mp += (itemData[itemId][6] * target.maxMp) / 100;
                        }
                        if(target.hp > target.maxHp)
                            target.hp = target.maxHp;
                        if(target.mp > target.maxMp)
                            target.mp = target.maxMp;
                        // The same heal goes to the matching fighter when one exists, keeping map
                        // and fight numbers in step.
                        FightCharacter fightCharacter = heroFighter;
                        if(target.teamIndex == 1)
                            fightCharacter = partnerFighter;
                        if(fightCharacter != null)
                        {
                            if(itemData[itemId][7] != 2 && itemData[itemId][7] != 5)
                            {
                                fightCharacter.hp += itemData[itemId][5];
                                fightCharacter.mp += itemData[itemId][6];
                            } else
                            {
                                fightCharacter.hp += (itemData[itemId][5] * fightCharacter.maxHp) / 100;
                                fightCharacter.mp += (itemData[itemId][6] * fightCharacter.maxMp) / 100;
                            }
                            if(fightCharacter.hp > fightCharacter.maxHp)
                                fightCharacter.hp = fightCharacter.maxHp;
                            if(fightCharacter.mp > fightCharacter.maxMp)
                                fightCharacter.mp = fightCharacter.maxMp;
                        }
                    } else
                    if(itemData[itemId][0] < 6)
                    {
                        int previous = 0;
                        if(itemData[itemId][0] != 0 && itemData[itemId][0] != 1)
                        {
                            if(itemData[itemId][0] == 2)
                            {
                                previous = helmetIds[who];
                                helmetIds[who] = itemId;
                            } else
                            if(itemData[itemId][0] == 3)
                            {
                                previous = armorIds[who];
                                armorIds[who] = itemId;
                            } else
                            if(itemData[itemId][0] == 4)
                            {
                                previous = amuletIds[who];
                                amuletIds[who] = itemId;
                            } else
                            if(itemData[itemId][0] == 5)
                            {
                                previous = bootIds[who];
                                bootIds[who] = itemId;
                            }
                        } else
                        {
                            previous = weaponIds[who];
                            weaponIds[who] = itemId;
                        }
                        reloadStats(target);
                        // The item taken off goes back to the bag without a tip, before the
                        // equipped item is removed below.
                        giveItem(previous, 0);
                    }
                } else
                if(mode == 1)
                {
                    if(itemData[itemId][0] > 6 || itemData[itemId][8] < 0)
                    {
                        pushTipText("\u4EFB\u52A1\u7269\u54C1\uFF0C/\u4E0D\u53EF\u51FA\u552E\uFF01");
                        return;
                    }
                    pushTipText("\u552E\u51FA <" + itemNames[itemId] + ">/\u5F97\u5230\u94F6\u4E24" + (itemData[itemId][8] / 3) + "\u4E24");
                    gold += itemData[itemId][8] / 3;
                }
                currentStep = 3;
                int remaining = 0;
                // remaining counts the stacks whose count is still non-zero after the decrement.
                for(int k = 0; k < inventory[0].length; k++)
                {
                    if(inventory[0][k] == itemId)
                        inventory[1][k]--;
                    if(inventory[1][k] != 0)
                        remaining++;
                }

                currentStep = 4;
                if(remaining == 0)
                {
                    inventory = null;
                    sortItems();
                    return;
                }
                // The bag is rebuilt without the empty stacks, keeping their order.
                short kept[][] = new short[2][remaining];
                int next = 0;
                for(int j = 0; j < inventory[0].length; j++)
                {
                    if(inventory[1][j] != 0)
                    {
                        kept[0][next] = inventory[0][j];
                        kept[1][next] = inventory[1][j];
                        next++;
                    }
                }

                currentStep = 5;
                inventory = kept;
                sortItems();
                return;
            }
            return;
        }
        catch(Exception ex)
        {
            System.out.println("Erro=" + currentStep);
        }
    }

    void reloadStats(Actor actor)
    {
        // HP, MP and state survive the stat reload and are then capped at the new maxima, so
        // removing gear can lower current HP.
        int hp = actor.hp;
        int mp = actor.mp;
        int savedState = actor.state;
        actor.loadStats(actor.level);
        actor.hp = hp;
        actor.mp = mp;
        actor.state = savedState;
        if(actor.hp > actor.maxHp)
            actor.hp = actor.maxHp;
        if(actor.mp > actor.maxMp)
            actor.mp = actor.maxMp;
    }
    int[] slotValues;
    int[] levelValues;
    int enemyAction;
    /**
     * Damage set when an attack starts and applied when the target's hit animation ends.
     */
    int hitDamage;
    boolean actionRunning;
    String[] textLines;
    int[] slotData;
    Random random;
    /**
     * Set after handleKey runs and cleared by handleKeyRelease, so a held key acts only once.
     */
    boolean keyHandled;

    /**
     * Adds an item's columns to an Actor: 1 attack, 2 defense, 4 agility, 3 magic.
     */
    void applyItemBonus(Actor actor, int itemId) {
        actor.attack += itemData[itemId][1];
        actor.defense += itemData[itemId][2];
        actor.agility += itemData[itemId][4];
        actor.magic += itemData[itemId][3];
    }

    /**
     * FightCharacter takes the same columns in another order: 1 attack, 2 speed, 3 spirit, 4
     * vitality.
     */
    void applyItemBonus(FightCharacter fighter, int itemId) {
        fighter.attack += itemData[itemId][1];
        fighter.speed += itemData[itemId][2];
        fighter.vitality += itemData[itemId][4];
        fighter.spirit += itemData[itemId][3];
    }

    void runMapStep() {
        // step records the last stage reached, so the catch can log where an exception stopped
        // the step.
        int step = 0;
        try {
            // An action of 4..7 makes hudSlideA fall by 2 to a floor of -30 and hudSlideB fall by 3
            // to a floor of -40; any other action moves both back toward 0. For example, hudSlideA
            // -29 becomes -30.
            if (hero.action / 4 == 1) {
                hudSlideA = hudSlideA - 2 < -30 ? -30 : hudSlideA - 2;
                hudSlideB = hudSlideB - 3 < -40 ? -40 : hudSlideB - 3;
            } else {
                hudSlideA = hudSlideA + 2 > 0 ? 0 : hudSlideA + 2;
                hudSlideB = hudSlideB + 3 > 0 ? 0 : hudSlideB + 3;
            }
            step = 1;

            // Both layers follow the controlled actor's view.
            groundLayer.offsetX = objectLayer.offsetX = controlledActor.viewX;
            groundLayer.offsetY = objectLayer.offsetY = controlledActor.viewY;
            step = 2;
            // Every actor but the last, the hero, ticks unless it is the active one.
            for (int i = 0; i < actorCount - 1; i++) {
                if (!actors[i].active) {
                    actors[i].tick();
                }
            }
            step = 3;
            sortVisibleActors();
            step = 4;
            // mapExits rows: [0] scene, [1],[2] tile origin, [3] span in tiles, [4] nextMapId, [5],[6]
            // node params, [7] layer, [8] required key or -1. Positions are in pixels, and /16
            // turns them into tiles (posX 40 is tile 2).
            for (int i = 0; i < mapExits.length; i++) {
                // Column 7 is the direction. Values above 1 describe a vertical edge at tile x
                // spanning down from y, and 0 or 1 a horizontal edge at tile y spanning right from
                // x. The hero must face that way.
                if (mapExits[i][0] == mapId && hero.direction == mapExits[i][7]) {
                    int tileX = hero.posX / 16;
                    int tileY = hero.posY / 16;
                    if ((mapExits[i][7] > 1 && tileX == mapExits[i][1] && tileY >= mapExits[i][2] && tileY < mapExits[i][2] + mapExits[i][3])
                            || ((mapExits[i][7] < 2 && tileX >= mapExits[i][1] && tileX < mapExits[i][1] + mapExits[i][3] && tileY == mapExits[i][2]))) {
                        boolean unlocked = false;
                        if (questStates != null) {
                            // A key matches when questStates[0] has its id and questStates[1] holds 1 at
                            // the same index. When questStates[0] is empty this loop never runs, so
                            // even a row marked -1 does not fire.
                            for (int j = 0; j < questStates[0].length; j++) {
                                if (mapExits[i][8] == -1 || (questStates[0][j] == mapExits[i][8] && questStates[1][j] == 1)) {
                                    unlocked = true;
                                    break;
                                }
                            }
                        } else if (mapExits[i][8] == -1) {
                            unlocked = true;
                        }
                        if (unlocked) {
                            spawnFacing = mapExits[i][7];
                            spawnTileX = mapExits[i][5];
                            spawnTileY = mapExits[i][6];
                            nextMapId = mapExits[i][4];
                            hero.setAction(hero.direction);
                            setState(7);
                            break;
                        }
                    }
                }
            }
            step = 5;
            if (!actionActive && nextActionId == -1) {
                for (int i = 0; i < actionTable.length; i++) {
                    if (mapId == actionTable[i][0] && actionTable[i][5] == 0) {
                        boolean unlocked = false;
                        int x = hero.posX;
                        int y = hero.posY;
                        // Column 4 value 1 is a horizontal line at row column 2, from column 1 for
                        // column 3 tiles, and the hero's y must be that tile's centre; 0 is a
                        // vertical line. For example, 5, 4, 3 triggers at pixel y 76 for tile x 5
                        // to 7.
                        if ((actionTable[i][4] == 1 && x / 16 >= actionTable[i][1] && x / 16 < actionTable[i][1] + actionTable[i][3] && y == actionTable[i][2] * 16 + 12)
                                || (actionTable[i][4] == 0 && y / 16 >= actionTable[i][2] && y / 16 < actionTable[i][2] + actionTable[i][3] && x == actionTable[i][1] * 16 + 8)) {
                            // The last column holds the required key id, or -1 for none. A gated
                            // row with no questStates, or with no matching key, returns at once, so
                            // the queued scene below is not started this step.
                            if (actionTable[i][actionTable[i].length - 1] != -1) {
                                if (questStates != null) {
                                    for (int j = 0; j < questStates[0].length; j++) {
                                        if (questStates[0][j] == actionTable[i][actionTable[i].length - 1] && questStates[1][j] == 1) {
                                            unlocked = true;
                                            break;
                                        }
                                    }
                                } else
                                    return;
                            } else
                                unlocked = true;
                            if (unlocked) {
                                startAction(i);
                            } else
                                return;
                            return;
                        }
                    }
                }
            }
            step = 6;
            // Reached when busy, when a scene is queued, or when no action row matched;
            // nextActionId may still be -1 here.
            startAction(nextActionId);
        } catch (Exception e) {
            System.out.println("runGame_gameErro=" + step);
        }
    }

    /**
     * One fight frame. It checks defeat and updates every fighter, filling gauges while idle. Then
     * it advances the running action (party command, enemy attack, hit, drops and exp) or picks
     * the next actor, and finally sorts the draw order again.
     */
    void runFight() {
        int step = 0;
        try {
            step = 1;
            if (messageLines != null) {
                return;
            }
            // In mode 0 a zero hp on heroFighter ends the fight as lost. In mode 1 both heroFighter and
            // partnerFighter must be at zero.
            boolean partyDefeated = (formation == 0 && heroFighter.hp <= 0) || (formation == 1 && heroFighter.hp <= 0
                    && partnerFighter.hp <= 0);
            if (partyDefeated) {
                pushTipText("游戏失败");
                gameFailed = true;
                return;
            }

            step = 2;
            heroFighter.update();
            if (!actionRunning && heroFighter.hp > 0) {
                // A turn starts only when a gauge equals exactly 2000, so every gauge is capped at
                // 2000; an uncapped gauge could step past 2000 and never trigger. Gauges fill only
                // while actionRunning is false, meaning no action is under way.
                heroFighter.actionGauge = (heroFighter.actionGauge + heroFighter.gaugeRate) > maxTime ? maxTime : (heroFighter.actionGauge + heroFighter.gaugeRate);
            }

            if (formation != 0 && partnerFighter.hp > 0) {
                partnerFighter.update();
                if (!actionRunning) {
                    partnerFighter.actionGauge = (partnerFighter.actionGauge + partnerFighter.gaugeRate) > maxTime ? maxTime : (partnerFighter.actionGauge + partnerFighter.gaugeRate);
                }
            }

            step = 211111;
            for (int i = enemyFighters.length - 1; i >= 0; i--) {
                enemyFighters[i].update();
                if (!actionRunning && enemyFighters[i].hp > 0) {
                    enemyFighters[i].actionGauge = (enemyFighters[i].actionGauge + enemyFighters[i].gaugeRate) > maxTime ? maxTime : (enemyFighters[i].actionGauge + enemyFighters[i].gaugeRate);
                }
            }

            step = 3;
            if (actionRunning) {
                step = 4;
                if (heroFighter.actionGauge == maxTime) {
                    if (buttonSprite.sequenceIndex > 1) {
                        buttonSprite.nextFrame();
                        if (buttonSprite.finished) {
                            // Sequence 2 plays into the idle sequence 3. Sequence 7 carries out
                            // the chosen command: battleState 3 or 30 walks to the target, 4 casts
                            // skill skillCursor, and anything else ends the turn without acting.
                            if (buttonSprite.sequenceIndex == 2) {
                                buttonSprite.setSequence(3);
                            } else if (buttonSprite.sequenceIndex == 7) {
                                if (battleState == 3 || battleState == 30) {
                                    // Stands in front of target enemyCursor, offset by both half-widths, 5
                                    // pixels right and 20 down.
                                    heroFighter.moveTo(heroFighter.curX, heroFighter.curY, enemyFighters[enemyCursor].posX - enemyFighters[enemyCursor].halfWidth - heroFighter.halfWidth + 5,
                                            enemyFighters[enemyCursor].posY + 20);
                                } else if (battleState == 4) {
                                    if (skillMoveTypes[0][skillCursor + 1] == 0) {
                                        heroFighter.moveTo(heroFighter.curX, heroFighter.curY, enemyFighters[enemyCursor].posX - enemyFighters[enemyCursor].halfWidth - heroFighter.halfWidth + 5,
                                                enemyFighters[enemyCursor].posY + 20);
                                    } else {
                                        if (skillMoveTypes[0][skillCursor + 1] == 1) {
                                            heroFighter.curX = enemyFighters[enemyCursor].posX - enemyFighters[enemyCursor].halfWidth - heroFighter.halfWidth;
                                            heroFighter.curY = enemyFighters[enemyCursor].posY + 1;
                                        }
                                        heroFighter.setAction(5 + skillCursor);
                                        battleState = 0;
                                    }
                                    // The mp is spent when the skill starts.
                                    heroFighter.mp -= skillTable[0][skillCursor][2];
                                } else {
                                    actionRunning = false;
                                    heroFighter.actionGauge = 0;
                                    battleState = 0;
                                }
                                buttonSprite.setSequence(0);
                            }
                        }
                    }

                    if (heroFighter.moving) {
                        // On arrival the fighter plays its attack (4) or its skill (5 +
                        // skillCursor).
                        if (heroFighter.curX == heroFighter.targetX && heroFighter.curY == heroFighter.targetY) {
                            if (battleState != 3 && battleState != 30) {
                                heroFighter.setAction(5 + skillCursor);
                            } else {
                                heroFighter.setAction(4);
                            }

                            battleState = 0;
                            heroFighter.moving = false;
                        }
                    } else if (heroFighter.actionIndex > 3 && heroFighter.body.finished) {
                        // When the attack animation ends, the enemy starts its hit animation with
                        // hitDamage ready; the hp change waits for that animation below.
                        enemyFighters[enemyCursor].setAction(1);

                        if (heroFighter.actionIndex == 4) {
                            hitDamage = heroFighter.attackDamage;
                        } else {
                            // Skill damage is base + spirit*3/10 + base*spirit*(spirit - column
                            // 0)/1000. For example, base 20, spirit 30 and column 0 of 10 give 20
                            // + 9 + 12 = 41.
                            hitDamage = skillTable[0][skillCursor][1]
                                    + heroFighter.spirit * 3 / 10
                                    + skillTable[0][skillCursor][1] * heroFighter.spirit * (heroFighter.spirit - skillTable[0][skillCursor][0]) / 1000;
                        }

                        enemyFighters[enemyCursor].popupValue = -hitDamage;
                        enemyFighters[enemyCursor].popupTimer = 0;
                        // The fighter returns to its home spot and its gauge restarts.
                        heroFighter.curX = heroFighter.posX;
                        heroFighter.curY = heroFighter.posY;

                        heroFighter.actionGauge = 0;
                        heroFighter.setAction(0);
                    }
                } else {
                    if (formation != 0 && partnerFighter.actionGauge == maxTime) {
                        step = 5;
                        if (buttonSprite.sequenceIndex > 1) {
                            buttonSprite.nextFrame();
                            if (buttonSprite.finished) {
                                if (buttonSprite.sequenceIndex == 2) {
                                    buttonSprite.setSequence(3);
                                } else if (buttonSprite.sequenceIndex == 7) {
                                    if (battleState == 3 || battleState == 30) {
                                        partnerFighter.moveTo(partnerFighter.curX, partnerFighter.curY,
                                                enemyFighters[enemyCursor].posX - enemyFighters[enemyCursor].halfWidth - partnerFighter.halfWidth + 5,
                                                enemyFighters[enemyCursor].posY + 20);
                                    } else if (battleState == 4) {
                                        if (skillMoveTypes[1][skillCursor + 1] == 0) {
                                            partnerFighter.moveTo(partnerFighter.curX, partnerFighter.curY,
                                                    enemyFighters[enemyCursor].posX - enemyFighters[enemyCursor].halfWidth - partnerFighter.halfWidth + 5,
                                                    enemyFighters[enemyCursor].posY + 20);
                                        } else {
                                            if (skillMoveTypes[1][skillCursor + 1] == 1) {
                                                partnerFighter.curX = enemyFighters[enemyCursor].posX - enemyFighters[enemyCursor].halfWidth - partnerFighter.halfWidth;
                                                partnerFighter.curY = enemyFighters[enemyCursor].posY + 1;
                                            }
                                            partnerFighter.setAction(5 + skillCursor);
                                            battleState = 0;
                                        }
                                        partnerFighter.mp -= skillTable[1][skillCursor][2];
                                    } else {
                                        actionRunning = false;
                                        partnerFighter.actionGauge = 0;
                                        battleState = 0;
                                    }
                                    buttonSprite.setSequence(0);
                                }
                            }
                        }

                        if (partnerFighter.moving) {
                            if (partnerFighter.curX == partnerFighter.targetX && partnerFighter.curY == partnerFighter.targetY) {
                                if (battleState != 3 && battleState != 30) {
                                    partnerFighter.setAction(5 + skillCursor);
                                } else {
                                    partnerFighter.setAction(4);
                                }
                                partnerFighter.moving = false;
                                battleState = 0;
                            }
                        } else if (formation != 0 && partnerFighter.actionIndex > 3
                                && partnerFighter.body.finished) {
                            enemyFighters[enemyCursor].setAction(1);

                            if (partnerFighter.actionIndex == 4) {
                                hitDamage = partnerFighter.attackDamage;
                            } else {
                                hitDamage = skillTable[1][skillCursor][1]
                                        + partnerFighter.spirit * 3 / 10
                                        + skillTable[1][skillCursor][1] * partnerFighter.spirit * (partnerFighter.spirit - skillTable[1][skillCursor][0])
                                        / 1000;
                            }

                            enemyFighters[enemyCursor].popupValue = -hitDamage;
                            enemyFighters[enemyCursor].popupTimer = 0;

                            partnerFighter.actionGauge = 0;
                            partnerFighter.setAction(0);

                            partnerFighter.curX = partnerFighter.posX;
                            partnerFighter.curY = partnerFighter.posY;
                        }
                    } else {
                        step = 6;
                        // Enemy turn: the mover switches to its chosen action on arrival, and
                        // after the action ends the prepared hit goes to enemyTarget. The loop
                        // stops after one enemy.
                        for (int i = enemyFighters.length - 1; i >= 0; i--) {
                            if (enemyFighters[i].actionGauge == maxTime) {
                                if (enemyFighters[i].moving) {
                                    if (enemyFighters[i].curX == enemyFighters[i].targetX
                                            && enemyFighters[i].curY == enemyFighters[i].targetY) {
                                        enemyFighters[i].setAction(enemyAction);
                                        enemyFighters[i].moving = false;
                                    }
                                } else if (enemyFighters[i].actionIndex > 3
                                        && enemyFighters[i].body.finished) {
                                    enemyFighters[i].actionGauge = 0;
                                    enemyFighters[i].setAction(0);
                                    enemyFighters[i].curX = enemyFighters[i].posX;
                                    enemyFighters[i].curY = enemyFighters[i].posY;
                                    if (enemyTarget == 0) {
                                        heroFighter.setAction(1);
                                        heroFighter.popupValue = -hitDamage;
                                        heroFighter.popupTimer = 0;
                                    } else {
                                        partnerFighter.setAction(1);
                                        partnerFighter.popupValue = -hitDamage;
                                        partnerFighter.popupTimer = 0;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                step = 7;
                // Damage is applied when the hit animation (action 1) finishes, not when the
                // attack lands. Hp is clamped at 0. heroFighter plays action 2 at zero, while
                // partnerFighter is flagged dead.
                if (heroFighter.actionIndex == 1 && heroFighter.body.finished) {
                    heroFighter.setAction(0);

                    heroFighter.hp -= hitDamage;
                    if (heroFighter.hp <= 0) {
                        heroFighter.hp = 0;
                        heroFighter.setAction(2);
                    }

                    actionRunning = false;
                } else if (formation != 0 && partnerFighter.actionIndex == 1
                        && partnerFighter.body.finished) {
                    partnerFighter.setAction(0);

                    partnerFighter.hp -= hitDamage;
                    if (partnerFighter.hp <= 0) {
                        partnerFighter.hp = 0;
                        partnerFighter.dead = true;
                    }

                    actionRunning = false;
                } else {
                    step = 8;
                    for (int i = enemyFighters.length - 1; i >= 0; i--) {
                        if (enemyFighters[i].actionIndex == 1 && enemyFighters[i].body.finished) {
                            enemyFighters[i].setAction(0);

                            enemyFighters[i].hp -= hitDamage;
                            if (enemyFighters[i].hp <= 0) {
                                enemyFighters[i].dead = true;
                                enemyFighters[i].hp = 0;

                                boolean isAllDead = true;
                                for (int j = enemyFighters.length - 1; j >= 0; j--) {
                                    if (!enemyFighters[j].dead) {
                                        isAllDead = false;
                                        break;
                                    }
                                }

                                if (isAllDead) {
                                    heroLevelUpPoints = 0;
                                    partnerLevelUpPoints = 0;

                                    // The >>> 1 clears the sign bit, so dropRoll is always 0..9. A roll
                                    // of 0-2 drops an entry whose id is at or past the end of
                                    // itemData, 3-5 drops an itemData entry, and 6-9 drops
                                    // nothing.
                                    int dropRoll = ((random.nextInt() >>> 1) % 10);
                                    if (dropRoll < 3) {
                                        step = 8111;
                                        int dropTotal = 0;
                                        for (int j = dropTable[mapResources[mapId][3]].length - 1; j >= 0; j--) {
                                            if (dropTable[mapResources[mapId][3]][j] >= itemData.length) {
                                                dropTotal++;
                                            }
                                        }

                                        if (dropTotal > 0) {
                                            int selectDrop = ((random.nextInt() >>> 1) % dropTotal), currentDrop = 0;
                                            for (int j = dropTable[mapResources[mapId][3]].length - 1; j >= 0; j--) {
                                                if (dropTable[mapResources[mapId][3]][j] >= itemData.length) {
                                                    if (currentDrop == selectDrop) {
                                                        giveItem(dropTable[mapResources[mapId][3]][j], 2);
                                                        break;
                                                    } else {
                                                        currentDrop++;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (dropRoll < 6) {
                                        step = 82222;
                                        int dropTotal = 0;
                                        for (int j = dropTable[mapResources[mapId][3]].length - 1; j >= 0; j--) {
                                            if (dropTable[mapResources[mapId][3]][j] < itemData.length) {
                                                dropTotal += itemData[dropTable[mapResources[mapId][3]][j]][10];
                                            }
                                        }

                                        if (dropTotal > 0) {
                                            // Weighted pick where column 10 of itemData is the
                                            // weight. With weights 2 and 3 (scanned from the end),
                                            // dropTotal is 5; selectDrop 0-1 picks the first one
                                            // scanned and 2-4 the second. A total weight of 0
                                            // skips the drop.
                                            int selectDrop = ((random.nextInt() >>> 1) % dropTotal), currentDrop = 0;
                                            for (int j = dropTable[mapResources[mapId][3]].length - 1; j >= 0; j--) {
                                                if (dropTable[mapResources[mapId][3]][j] < itemData.length) {
                                                    if (selectDrop >= currentDrop
                                                            && selectDrop < currentDrop + itemData[dropTable[mapResources[mapId][3]][j]][10]) {
                                                        giveItem(dropTable[mapResources[mapId][3]][j], 2);
                                                        break;
                                                    } else {
                                                        currentDrop += itemData[dropTable[mapResources[mapId][3]][j]][10];
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    step = 8333;
                                    for (int j = enemyFighters.length - 1; j >= 0; j--) {
                                        // Each enemy gives level*11+9 exp to the hero, and to the
                                        // companion in a pair; three level-2 enemies give 93.
                                        hero.exp += enemyFighters[j].level * 11
                                                + 9;
                                        if (formation == 1) {
                                            companion.exp += enemyFighters[j].level
                                                    * 11 + 9;
                                        }
                                    }

                                    step = 844;

                                    // At most one level is gained per fight, even if exp passes
                                    // several thresholds.
                                    if (hero.exp >= hero.expNext) {
                                        hero.level++;
                                        heroFighter.applyLevel(hero.level);
                                        pushTipText("<杨文谦>升至" + hero.level + "级");
                                        // Each level grants 3 stat points.
                                        statPoints[0] += 3;
                                        heroLevelUpPoints = statPoints[0];

                                        if (hero.level >= 6 && skillCounts[0] < 2) {
                                            skillCounts[0] = 2;
                                            pushTipText("<杨文谦>掌握" + TextData.skillNames[0][0]);
                                        }
                                    }

                                    step = 1000;
                                    if (formation == 1 && companion.exp >= companion.expNext) {
                                        companion.level++;
                                        partnerFighter.applyLevel(companion.level);
                                        pushTipText("<林冲>升至" + companion.level + "级");
                                        // statPoints holds stat points for spending. heroLevelUpPoints and
                                        // partnerLevelUpPoints keep the points just granted, and a non-zero
                                        // value holds back setState(7) below.
                                        partnerLevelUpPoints = statPoints[1] += 3;

                                        if (companion.level >= 6
                                                && skillCounts[1] < 2) {
                                            skillCounts[1] = 2;
                                            pushTipText("<林冲>掌握"
                                                    + TextData.skillNames[1][0]);
                                        }

                                        if (companion.level >= 10
                                                && skillCounts[1] < 3) {
                                            skillCounts[1] = 3;
                                            pushTipText("<林冲>掌握"
                                                    + TextData.skillNames[1][1]);
                                        }

                                    }

                                    step = 1111;
                                    if (messageLines == null && heroLevelUpPoints == 0
                                            && partnerLevelUpPoints == 0) {
                                        setState(7);
                                    }
                                }
                            }

                            actionRunning = false;
                        }

                        if (enemyFighters[i].actionIndex == 1) {
                            actionRunning = true;
                        }
                    }
                }
            } else {

                // No action is under way, so the next actor is picked. Priority goes to heroFighter, then
                // partnerFighter, then enemies from the last index; only the first full gauge acts
                // this frame. actingMember records 0 or 1 for which party member acts.
                step = 9;
                if (heroFighter.actionGauge == maxTime) {
                    step = 911;
                    buttonSprite.setSequence(2);
                    actingMember = 0;
                    actionRunning = true;
                } else if (formation != 0 && partnerFighter.actionGauge == maxTime) {
                    step = 922;
                    buttonSprite.setSequence(2);
                    actingMember = 1;
                    actionRunning = true;
                } else {
                    step = 933;
                    for (int i = enemyFighters.length - 1; i >= 0; i--) {
                        if (enemyFighters[i].actionGauge == maxTime && enemyFighters[i].hp > 0) {
                            step = 944;
                            enemyTarget = 0;
                            if (formation != 0) {
                                // When both are under 40% hp the weaker one is chosen; otherwise a
                                // partner under 40%, otherwise whoever has more gauge. A fighter
                                // at 0 hp loses to a living one below. With maxHp 200, under 80
                                // counts as low.
                                if (heroFighter.hp < heroFighter.maxHp * 40 / 100
                                        && partnerFighter.hp < partnerFighter.maxHp * 40 / 100) {
                                    if (partnerFighter.hp < heroFighter.hp) {
                                        enemyTarget = 1;
                                    }
                                } else if (partnerFighter.hp < partnerFighter.maxHp * 40 / 100) {
                                    enemyTarget = 1;
                                } else if (partnerFighter.actionGauge > heroFighter.actionGauge) {
                                    enemyTarget = 1;
                                }
                            }
                            step = 955;
                            if (heroFighter.hp <= 0) {
                                enemyTarget = 1;
                            }
                            if (formation != 0 && partnerFighter.hp <= 0) {
                                enemyTarget = 0;
                            }

                            step = 966;
                            enemyAction = 4;

                            // enemyAction is the action index to play; 4 is the plain attack. An
                            // enemy at index 0 with fightMode 2 picks a random skill row, which is
                            // index 4 + row.
                            if (i == 0 && hero.opponent.fightMode == 2) {
                                enemyAction = 4 + ((random.nextInt() >>> 1) % skillTable[hero.opponent.jobIndex].length);
                            }

                            // skillMoveTypes for the enemy's kind at action-4: 0 walks to the
                            // target, 1 jumps beside it, and anything else acts in place.
                            if (skillMoveTypes[enemyFighters[i].kind][enemyAction - 4] == 0) {
                                step = 977;
                                if (enemyTarget == 0) {
                                    enemyFighters[i].moveTo(enemyFighters[i].posX,
                                            enemyFighters[i].posY, heroFighter.posX + heroFighter.halfWidth
                                                    + enemyFighters[i].halfWidth - 15, heroFighter.posY - 15);
                                } else {
                                    enemyFighters[i].moveTo(enemyFighters[i].posX,
                                            enemyFighters[i].posY, partnerFighter.posX
                                                    + partnerFighter.halfWidth
                                                    + enemyFighters[i].halfWidth - 15, partnerFighter.posY - 15);
                                }
                            } else {
                                step = 988;
                                if (skillMoveTypes[enemyFighters[i].kind][enemyAction - 4] == 1) {
                                    if (enemyTarget == 0) {
                                        enemyFighters[i].curX = heroFighter.posX + heroFighter.halfWidth + enemyFighters[i].halfWidth;
                                        enemyFighters[i].curY = heroFighter.posY + 1;
                                    } else {
                                        enemyFighters[i].curX = partnerFighter.posX + partnerFighter.halfWidth
                                                + enemyFighters[i].halfWidth;
                                        enemyFighters[i].curY = partnerFighter.posY + 1;
                                    }
                                }

                                enemyFighters[i].setAction(enemyAction);
                            }

                            step = 999;
                            hitDamage = enemyFighters[i].attackDamage;
                            if (hero.opponent.fightMode == 2 && i == 0) {
                                // For the skill user, damage comes from column 0 of its skill row
                                // instead of attackDamage.
                                hitDamage = skillTable[hero.opponent.jobIndex][enemyAction - 4][0];
                            }

                            step = 9999999;
                            actionRunning = true;
                            break;
                        }
                    }
                }
            }

            // sort by curY, descending
            for (int i = 0; i < fighterDrawOrder.length; i++) {
                for (int j = i; j < fighterDrawOrder.length; j++) {
                    if (fighterDrawOrder[j].curY > fighterDrawOrder[i].curY) {
                        FightCharacter temp = fighterDrawOrder[i];
                        fighterDrawOrder[i] = fighterDrawOrder[j];
                        fighterDrawOrder[j] = temp;
                        temp = null;
                    }
                }
            }
            step = 10;
        } catch (Exception e) {
            System.out.println("runGameFight=" + step);
        }
    }

    void returnToMap() {
        setState(7);
    }

    /**
     * Half-open test: left and top edges count as inside, right and bottom as outside.
     */
    boolean isInsideRect(int pointX, int pointY, int x, int y, int w, int h) {
        return pointX >= x && pointX < x + w && pointY >= y && pointY < y + h;
    }

    protected void keyPressed(int keyCode) {
        if (keyDown)
            return;
        // Only codes from -39 to 59 are kept. One key is held until keyDown is cleared, and
        // presses arriving before then are dropped.
        if (keyCode > -40 && keyCode < 60) {
            keyDown = true;
            pressedKey = keyCode;
        }
    }

    void handleKey(int key) {
        // keyHandled makes each key act once; keyHandled is set at the end even when no branch used the
        // key.
        if (keyHandled)
            return;
        if (paused) {
            if (key == -7) {
                paused = false;
            }
        } else if (!inTransition) {
            if (messageLines != null) {
                advanceOnKey(key);
            } else {
                switch (screenState) {
                    case 0:
                        if (atTitle) {
                            handleTitleKey(key);
                        } else {
                            handleMenuKey(key);
                        }
                        break;

                    case 1:
                        handleSaveKey(key);
                        break;

                    case 2:
                        handleStatKey(key);
                        break;

                    case 3:
                    case 4:
                        handleScrollKey(key);
                        break;

                    case 5:
                        handleShopKey(key);
                        break;

                    case 7:
                        handleMapKey(key);
                        break;

                    case 8:
                        handleCombatKey(key);
                        break;

                    case 9:
                        if (cameraX == cameraTargetX && cameraY == cameraTargetY) {
                            advanceDialog(key);
                        }
                        break;

                    case 10:
                        handleMedicineKey(key);
                        break;

                    case 11:
                        handleReturnKey(key);
                        break;

                    case 13:
                        handlePartyKey(key);
                        break;

                    case 14:
                        handleItemMenuKey(key);
                        break;

                    case 15:
                        onEquipKey(key);
                        break;
                    default:
                        break;
                }
            }
        }
        keyHandled = true;
    }
  int frameCount;
  String[][] helpAboutTexts;
  int infoReturnState;
  String[] texts;
  int counter;
  int menuReturnState;

  /**
   * Title grid keys. Confirm runs the cell: 0 new game, 1 load, 2 state -1, 3 sound, 4 help, 5
   * about, 6 state -4. Arrows wrap within rows and columns and skip cells 7 and 8.
   */
  void handleTitleKey(int key)
  {
    if (!this.menuLoaded)
      return;
    if (this.menuGridShown)
    {
      switch (key)
      {
        case -5:
        case -6:
        case 53:
          switch (this.selectedCell)
          {
            case 0:
              this.resetState = true;
              this.typedChars = 0;
              this.loadProgress = 9;
              setState(6);

              break;
            case 1:
              this.saveSlotCursor = 1;
              setState(1);

              break;
            case 2:
              setState(-1);

              break;
            case 3:
              if (MainMIDlet.volume == 0)
              {
                MainMIDlet.volume = 80;
              }
              else
              {
                MainMIDlet.volume = 0;
              }

              break;
            case 4:
              this.helpLines = this.helpAboutTexts[1];
              this.textScrollY = 50;
              setState(4);

              break;
            case 5:
              this.helpLines = this.helpAboutTexts[0];
              this.textScrollY = 50;
              setState(3);

              break;
            case 6:
              setState(-4);
          }

          break;
        case -4:
        case 54:
          // Example: 5 + 1 passes its row end 5 and wraps to 3, while 6 + 1 = 7 is moved back to
          // 6.
          this.selectedCell = (this.selectedCell + 1 > this.selectedCell / 3 * 3 + 2 ? this.selectedCell / 3 * 3 : this.selectedCell + 1);

          if (this.selectedCell == 7)
            this.selectedCell -= 1;

          break;
        case -3:
        case 52:
          this.selectedCell = (this.selectedCell - 1 < this.selectedCell / 3 * 3 ? this.selectedCell / 3 * 3 + 2 : this.selectedCell - 1);

          if (this.selectedCell == 8)
            this.selectedCell -= 2;

          break;
        case -2:
        case 56:
          // Example: down from 5 gives 8, which is excluded and becomes 2.
          this.selectedCell = (this.selectedCell + 3 > 8 ? this.selectedCell - 6 : this.selectedCell + 3);

          if ((this.selectedCell == 7) || (this.selectedCell == 8))
            this.selectedCell -= 6;

          break;
        case -1:
        case 50:
          // Example: up from 1 gives 7, which is excluded and becomes 4.
          this.selectedCell = (this.selectedCell - 3 < 0 ? this.selectedCell + 6 : this.selectedCell - 3);

          if ((this.selectedCell == 7) || (this.selectedCell == 8))
            this.selectedCell -= 3;
      }

    }
    else if ((key == 53) || (key == -5))
    {
      // Before the grid shows, confirm enters state 0 again, and runTransition then shows the grid
      // once the menu has loaded.
      setState(0);
    }
  }

  /**
   * In-game menu cells: 0 status, 1 items, 2 tasks, 3 save, 4 load, 5 sound, 6 help, 7 about, 8
   * state -5. After a defeat, cells 0 to 3 show a tip and -7 no longer leaves.
   */
  void handleMenuKey(int key) {
    switch (key)
    {
      case -5:
      case -6:
      case 53:
        switch (this.selectedCell)
        {
          case 0:
            if (this.gameFailed)
            {
              pushTipText("游戏失败，请选择读档重新开始游戏。");

              break;
            }

            this.memberIndex = 0;

            // With formation 0 the stat page opens directly on hero; otherwise state 13 is
            // entered first.
            if (this.formation == 0)
            {
              this.pageActor = this.hero;
              resetStatAllot();
              setState(2);

            }
            else
            {
              setState(13);
            }

            break;
          case 1:
            if (this.gameFailed)
            {
              pushTipText("游戏失败，请选择读档重新开始游戏。");

              break;
            }

            this.equipOrItems = 0;
            setState(14);

            break;
          case 2:
            if (this.gameFailed)
            {
              pushTipText("游戏失败，请选择读档重新开始游戏。");

              break;
            }

            // infoReturnState holds the state to return to when state 11 is closed.
            this.infoReturnState = this.screenState;
            setState(11);

            break;
          case 3:
            if (this.gameFailed)
            {
              pushTipText("游戏失败，请选择读档重新开始游戏。");

              break;
            }
            // saveSlotCursor is the slot index on the save screen. Saving starts at slot 1, and
            // loading starts at slot 0 with selectedCell still 4.
            this.saveSlotCursor = 1;
            setState(1);

            break;
          case 4:
            this.saveSlotCursor = 0;
            setState(1);

            break;
          case 5:
            if (MainMIDlet.volume == 0)
            {
              MainMIDlet.volume = 80;
            }
            else
            {
              MainMIDlet.volume = 0;
            }

            break;
          case 6:
            this.helpLines = this.helpAboutTexts[1];
            this.textScrollY = 50;
            setState(4);

            break;
          case 7:
            this.helpLines = this.helpAboutTexts[0];
            this.textScrollY = 50;
            setState(3);

            break;
          case 8:
            setState(-5);
        }

        break;
      case -4:
      case 54:
        this.selectedCell = (this.selectedCell + 1 > this.selectedCell / 3 * 3 + 2 ? this.selectedCell / 3 * 3 : this.selectedCell + 1);
        break;
      case -7:
        if (this.gameFailed)
          break;

        setState(this.menuReturnState);

        break;
      case -3:
      case 52:
        this.selectedCell = (this.selectedCell - 1 < this.selectedCell / 3 * 3 ? this.selectedCell / 3 * 3 + 2 : this.selectedCell - 1);
        break;
      case -2:
      case 56:
        this.selectedCell = (this.selectedCell + 3 > 8 ? this.selectedCell - 6 : this.selectedCell + 3);
        break;
      case -1:
      case 50:
        this.selectedCell = (this.selectedCell - 3 < 0 ? this.selectedCell + 6 : this.selectedCell - 3);
    }
  }

  /**
   * Save screen: back returns to state 0. Confirm starts a new game from slot 0, saves when opened
   * for saving, or loads a filled slot.
   */
  void handleSaveKey(int key) {
    switch (key)
    {
      case -11:
      case -7:
        setState(0);

        break;
      case -6:
      case -5:
      case 53:
        // Slot 0 starts from scratch through the loading state 6 instead of reading a record,
        // reloading the game data as the title's new game does (the starting bag comes from it).
        if (this.saveSlotCursor == 0)
        {
          this.atTitle = true;
          this.resetState = true;
          this.typedChars = 0;
          this.loadProgress = 9;
          setState(6);

          break;
        }

        // Save mode applies unless the screen was entered from menu cell 4 or atTitle is set.
        if ((this.selectedCell != 4) && (!this.atTitle))
        {
          saveRecord();
          setState(this.menuReturnState);
          pushTipText("保存成功");

          break;
        }

        // Empty slots are ignored when loading.
        if (this.saveSlots[this.saveSlotCursor * 2] != "")
        {
          this.resetState = true;
          this.loadingSave = true;
          this.typedChars = 0;
          this.loadProgress = 9;
          // Reads the first two ints of the slot's record, "GCJZNLS" followed by the slot number.
          // A leading 0 in them turns the extra load off.
          this.recordBuffer = MainMIDlet.recordToInts(MainMIDlet.readRecord(new StringBuffer().append("GCJZNLS").append(this.saveSlotCursor).toString()), 2);
          if (this.recordBuffer[0] == 0)
            this.loadingSave = false;
          setState(6);
        }

        break;
      case -2:
      case 56:
        // slot 0 can only be picked when loading
        if (this.selectedCell == 4)
        {
          this.saveSlotCursor = (this.saveSlotCursor + 1 > this.slotCount - 1 ? 0 : this.saveSlotCursor + 1);

          break;
        }
        this.saveSlotCursor = (this.saveSlotCursor + 1 > this.slotCount - 1 ? 1 : this.saveSlotCursor + 1);

        break;
      case -1:
      case 50:
        if (this.selectedCell == 4)
        {
          this.saveSlotCursor = (this.saveSlotCursor - 1 < 0 ? this.slotCount - 1 : this.saveSlotCursor - 1);

          break;
        }
        this.saveSlotCursor = (this.saveSlotCursor - 1 < 1 ? this.slotCount - 1 : this.saveSlotCursor - 1);
    }
  }

  /**
   * Holding up or down scrolls by 8 pixels a frame; handleKeyRelease sets the speed back to 0.
   */
  void handleScrollKey(int key) {
    switch (key)
    {
      case -7:
      case -11:
        setState(0);

        break;
      case -2:
      case 56:
        this.scrollSpeed = -8;
        break;
      case -1:
      case 50:
        this.scrollSpeed = 8;
    }
  }

  /**
   * Map keys. During the opening text, confirm shows it all. During a notice, confirm leaves for
   * the map in the row's columns 8 to 11 and the arrows scroll. Otherwise -6 opens the menu, -7
   * the task page, and keys reach the hero.
   */
  void handleMapKey(int key)
  {
    if (this.dialogActive) {
      if ((key == -5) || (key == 53))
        this.typedChars = this.typedText.length();
      return;
    }
    // Keys are ignored for the first two frames after a fade, since runTransition zeroes animTick.
    if ((this.animTick < 2) || (this.gameFailed))
      return;
    if (this.actionActive)
    {
      if (this.mapShown)
        return;

      switch (key)
      {
        case -5:
        case -6:
        case 53:
          if (this.actionIndex == 128)
          {
            this.saveSlotCursor = 0;
            this.selectedCell = 4;
            setState(1);
          }
          else
          {
            this.spawnFacing = this.actionTable[this.actionIndex][11];
            this.spawnTileX = this.actionTable[this.actionIndex][9];
            this.spawnTileY = this.actionTable[this.actionIndex][10];
            this.nextMapId = this.actionTable[this.actionIndex][8];
            this.actionType = 0;
            endAction();
            setState(7);
          }
          break;
        case -2:
        case 56:
          this.scrollSpeed = -3;
          break;
        case -1:
        case 50:
          this.scrollSpeed = 6;
      }

    }
    else
    {
      switch (key)
      {
        case -6:
        case -11:
          if ((!this.gameFailed) && (!this.actionActive))
          {
            this.menuReturnState = this.screenState;
            this.selectedCell = 0;
            this.mapNames = TextData.mapNames;
            this.helpAboutSource = TextData.helpAboutSource;
            setState(0);
          }
          break;
        case -7:
          this.infoReturnState = this.screenState;
          setState(11);
      }

      // The key reaches hero only once the camera has reached its target.
      if ((this.cameraX == this.cameraTargetX) && (this.cameraY == this.cameraTargetY))
        this.hero.handleKey(key);
    }
  }

  /**
   * Two lines show at a time. A key while typing completes the lines. Once complete, it moves to
   * the next two lines or the next page, and after the last page it returns to state 7 and ends
   * any action.
   */
  void advanceDialog(int key)
  {
    int linesPerPage = 2;

    if ((key == -5) || (key == 53) || (key == -2) || (key == 56))
    {
      // Example: with two visible lines, the second fully typed moves on; otherwise the lines
      // complete at once.
      if ((this.lineIndex == this.visibleDialogLines.length - 1) && (this.charIndex == this.visibleDialogLines[this.lineIndex].length()))
      {
        this.dialogLineOffset += linesPerPage;
        this.charIndex = 0;
        this.lineIndex = 0;
        if (this.dialogLineOffset >= this.dialogPages[this.dialogPageIndex].length)
        {
          this.dialogPageIndex += 1;
          if (this.dialogPageIndex == this.dialogPages.length)
          {
            this.dialogPageIndex -= 1;
            this.dialogLineOffset -= linesPerPage;
            this.dialogPageIndex = 0;
            this.dialogLineOffset = 0;
            if (this.actionActive)
            {
              endAction();
            }
            this.screenState = 7;
            return;
          }
          this.dialogLineOffset = 0;
        }
        this.visibleDialogLines = new String[this.dialogPages[this.dialogPageIndex].length - this.dialogLineOffset > linesPerPage ? linesPerPage : this.dialogPages[this.dialogPageIndex].length - this.dialogLineOffset];

        for (int j = 0; j < this.visibleDialogLines.length; j++)
          this.visibleDialogLines[j] = this.dialogPages[this.dialogPageIndex][(this.dialogLineOffset + j)];
      }
      else
      {
        this.lineIndex = (this.visibleDialogLines.length - 1);
        this.charIndex = this.visibleDialogLines[this.lineIndex].length();
      }
    }
  }

  void handleCombatKey(int key) {
    // Back cancels one level: an item choice, then target picking, then the skill list.
    if ((key == -7) || (key == -11))
    {
      if (this.battleItem != -1)
      {
        this.battleItem = -1;
      }
      else if (this.battleState == 3)
      {
        this.battleState = 0;
      }
      else if (this.battleState == 4)
      {
        if (this.skillTargetPick)
        {
          this.skillTargetPick = false;
        }
        else
        {
          this.battleState = 0;
        }
      }
    }

    // The rest only runs while actionRunning is set and a command (sequence 3..6) is active.
    if ((!this.actionRunning) || (this.buttonSprite.sequenceIndex <= 2) || (this.buttonSprite.sequenceIndex >= 7))
      return;

    if (this.battleState == 3) {
      switch (key) {
        case -4:
        case 54:
        case -2:
        case 56:
          do {
            this.enemyCursor = ((this.enemyCursor + 1 == this.enemyFighters.length) ? 0 : this.enemyCursor + 1);
          }
          while (this.enemyFighters[this.enemyCursor].hp <= 0);

          break;
        case -5:
        case 53:
          // Sequence 7 makes runFight carry out the chosen command.
          this.buttonSprite.setSequence(7);
          break;
        case -3:
        case 52:
        case -1:
        case 50:
          // This loop never ends unless enemyFighters holds at least one entry with hp above 0.
          do {
            this.enemyCursor = ((this.enemyCursor - 1 < 0) ? this.enemyFighters.length - 1 : this.enemyCursor - 1);
          }
          while (this.enemyFighters[this.enemyCursor].hp <= 0);
      }

    }
    else if (this.battleState == 4) {
      if (this.skillTargetPick) {
        switch (key) {
          case -4:
          case 54:
          case -2:
          case 56:
            // Each move flips targetSide and steps to the next living entry in enemyFighters.
            this.targetSide = (this.targetSide == 0 ? 1 : 0);

            do {
              this.enemyCursor = ((this.enemyCursor + 1 == this.enemyFighters.length) ? 0 : this.enemyCursor + 1);
            }
            while (this.enemyFighters[this.enemyCursor].hp <= 0);
            break;
          case -5:
          case 53:
            if (this.formation == 0) {
              this.targetSide = 0;
            }
            this.buttonSprite.setSequence(7);
            break;
          case -3:
          case 52:
          case -1:
          case 50:
            this.targetSide = (this.targetSide == 0 ? 1 : 0);

            do {
              this.enemyCursor = ((this.enemyCursor - 1 < 0) ? this.enemyFighters.length - 1 : this.enemyCursor - 1);
            }
            while (this.enemyFighters[this.enemyCursor].hp <= 0);
        }

      }
      else if ((key == -1) || (key == 50)) {
        // The skill list has skillCounts[actingMember] entries and wraps around. The last entry shows no
        // damage line.
        this.skillCursor = (this.skillCursor - 1 < 0 ? this.skillCounts[this.actingMember] - 1 : this.skillCursor - 1);
        if (this.skillCursor < this.skillCounts[this.actingMember] - 1)
        {
          FightCharacter character = this.heroFighter;
          if (this.actingMember == 1) character = this.partnerFighter;
          // Damage shown is base + level*3/10 + base*level*(level-req)/1000, using integer
          // division. With base 20, level 10 and req 5 this gives 20 + 3 + 1 = 24. actingMember 1 uses
          // partnerFighter's level; any other value uses heroFighter's.
          this.skillDescriptions[this.actingMember][this.skillCursor] = new StringBuffer().append(this.skillDescPrefixes[this.actingMember][this.skillCursor]).append(this.skillTable[this.actingMember][this.skillCursor][1] + character.level * 3 / 10 + this.skillTable[this.actingMember][this.skillCursor][1] * character.level * (character.level - this.skillTable[this.actingMember][this.skillCursor][0]) / 1000).append("点血。").toString();
        }

        // The line starts scrolling 50 pixels left of the right edge, and tickerWidth keeps its pixel
        // width.
        this.tickerX = (this.screenWidth - 50);
        this.tickerWidth = font.stringWidth(this.skillDescriptions[this.actingMember][this.skillCursor]);
      }
      else if ((key == -2) || (key == 56)) {
        this.skillCursor = (this.skillCursor + 1 == this.skillCounts[this.actingMember] ? 0 : this.skillCursor + 1);
        if (this.skillCursor < this.skillCounts[this.actingMember] - 1)
        {
          FightCharacter character = this.heroFighter;
          if (this.actingMember == 1) character = this.partnerFighter;
          this.skillDescriptions[this.actingMember][this.skillCursor] = new StringBuffer().append(this.skillDescPrefixes[this.actingMember][this.skillCursor]).append(this.skillTable[this.actingMember][this.skillCursor][1] + character.level * 3 / 10 + this.skillTable[this.actingMember][this.skillCursor][1] * character.level * (character.level - this.skillTable[this.actingMember][this.skillCursor][0]) / 1000).append("点血。").toString();
        }

        this.tickerX = (this.screenWidth - 50);
        this.tickerWidth = font.stringWidth(this.skillDescriptions[this.actingMember][this.skillCursor]);
      }
      else if ((key == -5) || (key == 53)) {
        // the last entry of the skill list backs out of the menu
        if (this.skillCursor == this.skillCounts[this.actingMember] - 1) {
          // -1 is no command, so later keys fall to the command wheel branch.
          this.battleState = -1;
        }
        else
        {
          this.skillTargetPick = true;
          this.targetSide = 0;
          // The mp cost in column 2 is only checked when the acting character's actionGauge is 2000.
          if (this.heroFighter.actionGauge == maxTime) {
            if (this.heroFighter.mp < this.skillTable[0][this.skillCursor][2]) {
              this.skillTargetPick = false;
              pushTipText("内力不足");
              this.messageAutoClose = 4;
            }
            else
            {
              int aliveCount = 0;
              // This counts living enemies. Scanning down leaves enemyCursor on the lowest living
              // index, and with exactly one the target choice is skipped.
              for (int j = this.enemyFighters.length - 1; j >= 0; j--) {
                if (this.enemyFighters[j].hp > 0) {
                  this.enemyCursor = j;
                  aliveCount++;
                }
              }
              if (aliveCount == 1) {
                this.skillTargetPick = false;
                this.buttonSprite.setSequence(7);
              }
            }
          }
          else if ((this.formation != 0) && (this.partnerFighter.actionGauge == maxTime)) {
            if (this.partnerFighter.mp < this.skillTable[1][this.skillCursor][2]) {
              this.skillTargetPick = false;
              pushTipText("内力不足");
              this.messageAutoClose = 4;
            }
            else
            {
              int aliveCount = 0;
              for (int j = this.enemyFighters.length - 1; j >= 0; j--) {
                if (this.enemyFighters[j].hp > 0) {
                  this.enemyCursor = j;
                  aliveCount++;
                }
              }
              if (aliveCount == 1) {
                this.skillTargetPick = false;
                this.buttonSprite.setSequence(7);
              }
            }
          }
        }
      }
    }
    else if (this.battleItem != -1)
    {
      switch (key) {
        case -4:
        case 54:
        case -2:
        case 56:
          this.targetSide = (this.targetSide == 0 ? 1 : 0);
          // targetSide 0 is heroFighter and 1 is partnerFighter. A fallen character can only be picked by
          // an item whose type column 7 is 2. If heroFighter is down, the choice goes to 1 even with
          // formation 0.
          if (this.formation == 0)
            this.targetSide = 0;
          else if ((this.partnerFighter.hp <= 0) && (this.itemData[this.battleItem][7] != 2))
            this.targetSide = 0;
          if ((this.heroFighter.hp <= 0) && (this.itemData[this.battleItem][7] != 2))
            this.targetSide = 1;
          break;
        case -5:
        case 53:
          if (this.formation == 0)
            this.targetSide = 0;
          else if ((this.partnerFighter.hp <= 0) && (this.itemData[this.battleItem][7] != 2))
            this.targetSide = 0;
          if ((this.heroFighter.hp <= 0) && (this.itemData[this.battleItem][7] != 2))
            this.targetSide = 1;
          int hpBefore = this.heroFighter.hp;
          if (this.targetSide == 1) {
            hpBefore = this.partnerFighter.hp;
          }
          useItem(this.battleItem, 0, this.targetSide);

          // a reviving item brings a fallen character back on its feet
          if (this.itemData[this.battleItem][7] == 2)
          {
            if (this.targetSide == 0) {
              if (hpBefore <= 0)
                this.heroFighter.setAction(0);
            }
            else if (hpBefore <= 0) {
              this.partnerFighter.setAction(0);
            }
          }
          this.battleItem = -1;
          this.buttonSprite.setSequence(7);
          break;
        case -3:
        case 52:
        case -1:
        case 50:
          this.targetSide = (this.targetSide == 0 ? 1 : 0);
          if (this.formation == 0)
            this.targetSide = 0;
          else if ((this.partnerFighter.hp <= 0) && (this.itemData[this.battleItem][7] != 2))
            this.targetSide = 0;
          if ((this.heroFighter.hp <= 0) && (this.itemData[this.battleItem][7] != 2))
            this.targetSide = 1;
      }
    }
    else
    {
      switch (key) {
        case -3:
        case 52:
          if (this.buttonSprite.sequenceIndex == 3) {
            this.buttonSprite.setSequence(6);
          } else {
            this.buttonSprite.setSequence(this.buttonSprite.sequenceIndex - 1);

          }
          break;
        case -4:
        case 54:
          if (this.buttonSprite.sequenceIndex == 6) {
            this.buttonSprite.setSequence(3);
          } else {
            this.buttonSprite.setSequence(this.buttonSprite.sequenceIndex + 1);

          }
          break;
        case -5:
        case 53:
          // The wheel's sequence is the command: 3 attack, 4 skill, 5 item, 6 escape.
          this.battleState = this.buttonSprite.sequenceIndex;
          this.skillTargetPick = false;
          this.skillCursor = 0;

          if (this.buttonSprite.sequenceIndex == 3) {
            int aliveCount = 0;
            for (int j = this.enemyFighters.length - 1; j >= 0; j--) {
              if (this.enemyFighters[j].hp > 0) {
                this.enemyCursor = j;
                aliveCount++;
              }
            }
            if (aliveCount == 1) {
              this.buttonSprite.setSequence(7);
              // With one living enemy the attack goes straight to it as state 30.
              this.battleState = 30;
            }
          }
          else if (this.buttonSprite.sequenceIndex == 4) {
            if (this.skillCounts[this.actingMember] < 2)
            {
              pushTipText("目前无招式");
              this.messageAutoClose = 4;
              this.battleState = -1;
            }
            else
            {
              if (this.skillCursor < this.skillCounts[this.actingMember] - 1)
              {
                FightCharacter character = this.heroFighter;
                if (this.actingMember == 1) character = this.partnerFighter;
                this.skillDescriptions[this.actingMember][this.skillCursor] = new StringBuffer().append(this.skillDescPrefixes[this.actingMember][this.skillCursor]).append(this.skillTable[this.actingMember][this.skillCursor][1] + character.level * 3 / 10 + this.skillTable[this.actingMember][this.skillCursor][1] * character.level * (character.level - this.skillTable[this.actingMember][this.skillCursor][0]) / 1000).append("点血。").toString();
              }

              this.tickerX = (this.screenWidth - 50);
              this.tickerWidth = font.stringWidth(this.skillDescriptions[this.actingMember][this.skillCursor]);
            }
          } else if (this.buttonSprite.sequenceIndex == 5) {
            // A living default target is chosen before the item screen opens, and medicineSourceState keeps
            // the state to return to.
            if (this.formation == 0)
              this.targetSide = 0;
            else if (this.partnerFighter.hp <= 0) {
              this.targetSide = 0;
            }
            if (this.heroFighter.hp <= 0) {
              this.targetSide = 1;
            }
            this.medicineCursor = 0;
            this.medicineSourceState = this.screenState;
            setState(10);
          } else if (this.buttonSprite.sequenceIndex == 6) {
            // escape succeeds half the time, never against this kind of foe
            if ((this.random.nextInt() >>> 1) % 2 != 0) {
              if (this.hero.opponent.fightMode != 2)
              {
                setState(7);

                return;
              }
            }
            pushTipText("逃跑失败");
            this.buttonSprite.setSequence(7);
            this.messageAutoClose = 4;
          }
      }
    }
  }

  void handleStatKey(int key) {
    switch (key)
    {
      case -4:
      case 54:
        // statAllot 0..3 are the per-stat allotments and index 4 is the pool of unspent points. A
        // point moves only if its source is above 0.
        if (this.statAllot[4] > 0)
        {
          // Example: with 3 free points, two presses on attack give statAllot {2, 0, 0, 0, 1}.
          this.statAllot[this.statRow] += 1;
          this.statAllot[4] -= 1;
        }
        // statArrow marks which arrow was pressed, 6 for right and 4 for left.
        this.statArrow = 6;

        break;
      case -3:
      case 52:
        if (this.statAllot[this.statRow] > 0)
        {
          this.statAllot[this.statRow] -= 1;
          this.statAllot[4] += 1;
        }
        this.statArrow = 4;

        break;
      case -2:
      case 56:
        // statRow is used here as the stat row index, wrapping over 0..3.
        this.statRow = (this.statRow + 1 == 4 ? 0 : this.statRow + 1);

        break;
      case -1:
      case 50:
        this.statRow = (this.statRow - 1 == -1 ? 3 : this.statRow - 1);

        break;
      case -11:
      case -7:
        // Allotments are added to the hero at memberIndex, and the unspent pool is stored for later.
        this.attackAllot[this.memberIndex] += this.statAllot[0];
        this.defenseAllot[this.memberIndex] += this.statAllot[1];
        this.agilityAllot[this.memberIndex] += this.statAllot[2];
        this.magicAllot[this.memberIndex] += this.statAllot[3];
        this.statPoints[this.memberIndex] = this.statAllot[4];

        // When statSourceState is 8, hero is handled while heroLevelUpPoints is set, then companion if
        // partnerLevelUpPoints is non-zero; otherwise the screen goes to state 7.
        if (this.statSourceState == 8) {
          if (this.heroLevelUpPoints != 0) {
            this.hero.loadStats(this.hero.level);
            this.heroLevelUpPoints = 0;

            if (this.partnerLevelUpPoints == 0)
            {
              setState(7);

            }
            else
            {
              this.pageActor = this.companion;
              this.memberIndex = 1;
              resetStatAllot();
              setState(2);
              this.statSourceState = 8;
            }
          }
          else {
            this.companion.loadStats(this.companion.level);
            this.partnerLevelUpPoints = 0;
            setState(7);
          }
        } else {
          reloadStats(this.pageActor);

          if (this.formation == 0)
            setState(0);
          else
            setState(13);
        }
    }
  }
	boolean toggled;
	int pressTimer;

	/**
	 * Cursor over a 7-column grid. Indices 0 to 20 are three fixed rows read from shopItems; from
	 * 21 on, an index maps to inventory[0][shopCursor - 21]. shopScroll is 0 or negative and
	 * counts bag rows scrolled, with three bag rows visible.
	 */
	void handleShopKey(int key) {
//背包
		switch (key) {
			case -6:
			case -5:
			case '5':
				// Confirm buys a stock item or sells one of a bag item. If a sale emptied a stack,
				// cursor and scroll are pulled back inside the shorter bag.
				if (shopCursor < 21) {
					if (shopCursor < shopItems.length) {
						giveItem(shopItems[shopCursor], 1);
					}
				} else {
					if (inventory != null && inventory[0] != null && inventory[0].length > 0)
						if (shopCursor - 21 < inventory[0].length) {
							int oldCount = inventory[0].length;
							useItem(inventory[0][shopCursor - 21], 1, 0);
							if (inventory == null || inventory[0] == null || inventory[0].length <= 0) {
								shopCursor = 0;
								break;
							}
							if (inventory[0].length < oldCount) {
								if (shopCursor >= 21 + inventory[0].length)
									shopCursor = 21 + inventory[0].length - 1;
								if (shopScroll < 0 && (oldCount + 6) / 7 !=
										(inventory[0].length + 6) / 7)
									shopScroll++;

							}
						}
				}
				break;
			case -4:
			case '6':
				if (shopCursor / 7 > 2) {
					if (inventory != null && inventory[0] != null && inventory[0].length > 0) {
						int bagRow = shopCursor / 7 - 3;
						int oldScroll = shopScroll;
						// Moving right from the last column of the last visible bag row scrolls
						// down one row. If that passes the bag's last row, both cursor and scroll
						// are restored.
						if (bagRow == -shopScroll + 3 - 1 &&
								shopCursor % 7 == 6)
							shopScroll--;
						shopCursor++;
						if (shopCursor >= (inventory[0].length + 6) / 7 * 7 + 21) {
							shopScroll = oldScroll;
							shopCursor--;
						}
					}
				} else {
					shopCursor++;
					if ((inventory == null || inventory[0] == null || inventory[0].length <= 0) &&
							shopCursor >= 21)
						shopCursor--;
				}
				break;
			case -3:
			case '4':
				if (shopCursor / 7 < 3) {
					shopCursor = shopCursor - 1 >= 0 ? shopCursor - 1 : shopCursor;
				} else {
					if (inventory != null && inventory[0] != null && inventory[0].length > 0) {
						if (shopScroll == 0) {
							shopCursor = shopCursor - 1 >= 0 ? shopCursor - 1 : shopCursor;
						} else {
							// Moving left from the first column of the top visible bag row scrolls
							// up.
							if (shopCursor / 7 - 3 == -shopScroll && shopCursor % 7 == 0)
								shopScroll++;
							shopCursor--;
						}
					}
				}
				break;
			case -2:
			case '8':
				if (shopCursor / 7 > 2) {
					if (inventory != null && inventory[0] != null && inventory[0].length > 0) {
						int cursorRow = shopCursor / 7 - 3;
						int savedScroll = shopScroll;
						// Example: at shopScroll 0, a cursor on bag row 2, the third visible,
						// scrolls down when moving down.
						if (cursorRow == -shopScroll + 3 - 1)
							shopScroll--;
						shopCursor += 7;
						if (shopCursor >= (inventory[0].length + 6) / 7 * 7 + 21) {
							shopScroll = savedScroll;
							shopCursor -= 7;
						}
					}
				} else {
					shopCursor += 7;
					if ((inventory == null ||
							inventory[0] == null ||
							inventory[0].length <= 0) &&
							shopCursor >= 21)
						shopCursor -= 7;
				}
				break;
			case -1:
			case '2':
				if (shopCursor / 7 < 3) {
					shopCursor = shopCursor - 7 >= 0 ? shopCursor - 7 : shopCursor;
				} else {
					if (inventory != null && inventory[0] != null && inventory[0].length > 0) {
						if (shopScroll == 0) {
							shopCursor = shopCursor - 7 >= 0 ? shopCursor -
									7 : shopCursor;
						} else {
							if (shopCursor / 7 - 3 == -shopScroll)
								shopScroll++;
							shopCursor -= 7;
						}
					}
				}
				break;
			case -11:
			case -7:

				setState(7);
				break;
		}
	}

	/**
	 * Equip list of member memberIndex: equipCursor picks the entry, scrollOffset (0 or negative)
	 * shifts a window of maxVisibleItems entries.
	 */
	void onEquipKey(int key) {
// 装备页
		switch (key) {
			case -6:
			case -5:
			case '5':
				if (equipCounts[memberIndex] > 0) {
					int oldCount = equipCounts[memberIndex];
					short itemId = inventory[0][bagSlots[memberIndex][equipCursor]];
					// An item whose column 9 level is above the member's level is refused with a
					// tip.
					if (pageActor.level >= itemData[itemId][9]) {
						boolean alreadyEquipped = false;
						// Column 0 picks the slot to compare with: 2 helmetIds, 3 armorIds, 4
						// amuletIds, 5 bootIds, anything else weaponIds.
						if (itemData[itemId][0] == 2) {
							if (itemId == helmetIds[memberIndex]) {
								alreadyEquipped = true;
							}
						} else if (itemData[itemId][0] == 3) {
							if (itemId == armorIds[memberIndex]) {
								alreadyEquipped = true;
							}
						} else if (itemData[itemId][0] == 4) {
							if (itemId == amuletIds[memberIndex]) {
								alreadyEquipped = true;
							}
						} else if (itemData[itemId][0] == 5) {
							if (itemId == bootIds[memberIndex]) {
								alreadyEquipped = true;
							}
						} else if (itemId == weaponIds[memberIndex]) {
							alreadyEquipped = true;
						}

						if (alreadyEquipped) {
							pushTipText("与目前装备相同");
						} else {
							useItem(itemId, 0, memberIndex);
							// After equipping, the old item returns and the new one leaves the
							// bag. If the list got shorter, cursor and window move back inside it.
							if (equipCounts[memberIndex] > 0 && equipCounts[memberIndex] < oldCount)
								if (equipCursor >= equipCounts[memberIndex]) {
									equipCursor = equipCounts[memberIndex] - 1;
									if (scrollOffset < 0)
										scrollOffset++;
								} else if (scrollOffset < 0 &&
										-scrollOffset + maxVisibleItems >
												equipCounts[memberIndex])
									scrollOffset++;
							pushTipText(new StringBuffer().append("<").
									append(itemNames[itemId]).
									append(">装备成功").toString());
						}
					} else {
						pushTipText(new StringBuffer().append("升至").
								append(itemData[itemId][9]).
								append("级才可装备").toString());
					}
				}

				break;

			case -4:
			case '6':
				if (equipCounts[memberIndex] > 0 && equipCursor + 1 < equipCounts[memberIndex]) {
					// The window scrolls when the cursor steps past its right end.
					if (equipCursor == -scrollOffset + maxVisibleItems - 1)
						scrollOffset--;
					equipCursor++;
				}
				break;
			case -3:
			case '4':
				if (equipCounts[memberIndex] > 0 && equipCursor > 0) {
					if (equipCursor == -scrollOffset)
						scrollOffset++;
					equipCursor--;
				}
				break;

			case -11:
			case -7:
				if (formation == 0)
					setState(14);
				else
					setState(13);
				break;
		}
	}

	/**
	 * Item grid of 9 columns, indices 0 to 44. With medicineSourceState 8 the pick goes back to state 8 as
	 * battleItem (-1 for an empty cell) with a target side. Otherwise, with formation 1, the first
	 * press starts target choice (useTargetOpen) and the second uses the item on target
	 * useTargetCursor.
	 */
	void handleMedicineKey(int key) {
		switch (key) {
			case -6:
			case -5:
			case '5':
				if (medicineSourceState == 8) {
					if (medicineCursor < medicineCount && inventory != null &&
							inventory[0] != null &&
							inventory[0].length > 0) {
						battleItem = inventory[0][bagSlots[2][medicineCursor]];
						targetSide = 0;
						if (formation == 0) {
							targetSide = 0;
						} else if (partnerFighter.hp <= 0 &&
								itemData[battleItem][7] != 2) {
							targetSide = 0;
						}
						// This check runs last, so a heroFighter with no hp sets side 1 even in formation
						// 0, unless itemData column 7 is 2.
						if (heroFighter.hp <= 0 &&
								itemData[battleItem][7] != 2) {
							targetSide = 1;
						}
					} else {
						battleItem = -1;
					}
					setState(8);
				} else if (medicineCursor < medicineCount) {
					if (useTargetOpen || formation == 0) {
						useTargetOpen = false;
						if (formation == 0) {
							useTargetCursor = 0;
						}
						useItem(inventory[0][bagSlots[2][medicineCursor]], 0, useTargetCursor);
					} else {
						useTargetOpen = true;
						useTargetCursor = 0;
					}
				}

				break;
			case -2:
			case '8':
				if (!useTargetOpen)
					medicineCursor = medicineCursor + 9 > 44 ? medicineCursor : medicineCursor + 9;
				break;
			case -3:
			case '4':
				if (useTargetOpen) {
					if (formation == 1) {
						useTargetCursor = useTargetCursor == 0 ? 1 : 0;
					} else {
						useTargetCursor = 0;
					}
				} else {
					medicineCursor = medicineCursor - 1 < 0 ? medicineCursor : medicineCursor - 1;
				}

				break;

			case -4:
			case '6':
				if (useTargetOpen) {
					if (formation == 1) {
						useTargetCursor = useTargetCursor == 0 ? 1 : 0;
					} else {
						useTargetCursor = 0;
					}
				} else {
					medicineCursor = medicineCursor + 1 > 44 ? medicineCursor : medicineCursor + 1;
				}

				break;
			case -1:
			case '2':
				if (!useTargetOpen)
					medicineCursor = medicineCursor - 9 < 0 ? medicineCursor : medicineCursor - 9;
				break;
			case -11:
			case -7:
				// Back from a fight also sends the item under the cursor, just as confirm does.
				if (medicineSourceState == 8) {
					if (medicineCursor < medicineCount && inventory != null &&
							inventory[0] != null &&
							inventory[0].length > 0) {
						battleItem = inventory[0][bagSlots[2][medicineCursor]];
						targetSide = 0;
						if (formation == 0) {
							targetSide = 0;
						} else if (partnerFighter.hp <= 0 &&
								itemData[battleItem][7] != 2) {
							targetSide = 0;
						}
						if (heroFighter.hp <= 0 &&
								itemData[battleItem][7] != 2) {
							targetSide = 1;
						}
					} else {
						battleItem = -1;
					}
					setState(8);
				} else if (useTargetOpen) {
					useTargetOpen = false;
				} else {
					setState(14);
				}
				break;
		}
	}

	/**
	 * Confirm opens equipment (directly for a lone hero, through the member choice otherwise) or
	 * the medicine screen; left and right toggle.
	 */
	void handleItemMenuKey(int key) {
		switch (key) {
			case -6:
			case -5:
			case '5':
				memberIndex = 0;
				if (equipOrItems == 0) {
					if (formation == 0) {
						pageActor = hero;
						setState(15);

					} else
						setState(13);
				} else {
					medicineSourceState = screenState;
					setState(10);
				}
				break;

			case -4:
			case -3:
			case '4':
			case '6':
				equipOrItems = equipOrItems == 0 ? 1 : 0;
				break;
			case -11:
			case -7:
				setState(0);
				break;
		}
	}

	/**
	 * selectedCell tells why the member page opened: 0 for status, otherwise the item menu's
	 * choice in equipOrItems.
	 */
	void handlePartyKey(int key) {
		switch (key) {
			case -6:
			case -5:
			case '5':
				if (formation == 1 &&
						memberIndex == 1)
					pageActor = companion;
				else
					pageActor = hero;
				if (selectedCell == 0) {
					resetStatAllot();
					setState(2);
				} else if (equipOrItems == 0) {
					setState(15);
				} else {
					medicineSourceState = screenState;
					setState(10);

				}
				break;

			case -4:
			case -3:
			case '4':
			case '6':
				// Toggles between the two members; companion is chosen only when formation is 1.
				memberIndex = memberIndex == 0 ? 1 : 0;
				break;
			case -11:
			case -7:
				if (selectedCell == 0)
					setState(0);
				else
					setState(14);

				break;
		}
	}

	/**
	 * Returns to the state saved in infoReturnState.
	 */
	void handleReturnKey(int key) {
		switch (key) {
			case -11:
			case -7:
				setState(infoReturnState);
				break;
		}
	}

	/**
	 * Appends a quest id with done flag 0 by copying both parallel rows into arrays one longer.
	 * Duplicate ids are not checked; -1 means no quest.
	 */
	void addQuest(int questId) {
		if (questId == -1) {
			return;
		}
		pushTipText(dialogs[questTable[6][questId]]);
		if (questStates == null) {
			questStates = new int[2][1];
			questStates[0][0] = questId;
			questStates[1][0] = 0;
		} else {
			int[][] grown = new int[2][questStates[0].length + 1];
			for (int j = 0; j < questStates[0].length; j++) {
				grown[0][j] = questStates[0][j];
				grown[1][j] = questStates[1][j];
			}

			grown[0][questStates[0].length] = questId;
			questStates = grown;
		}
	}

	/**
	 * Marks a listed, unfinished quest done, gives its reward item from questTable row 4 with a
	 * tip, and takes its item from row 5 silently. A finished quest is left alone.
	 */
	void completeQuest(int questId) {
		if (questId == -1) {
			return;
		}
		if (questStates != null) {
			for (int j = 0; j < questStates[0].length; j++) {
				if (questStates[0][j] != questId) {
					continue;
				}
				if (questStates[1][j] == 0) {
					questStates[1][j] = 1;
					giveItem(questTable[4][questId], 2);
					useItem(questTable[5][questId], 2, 0);
				}
			}

		}
	}

	/**
	 * Only pressedKey is tracked, so releases of other keys are ignored.
	 */
	protected void keyReleased(int keyCode) {
		if (keyCode == pressedKey) {
			keyWasReleased = true;
		}
	}

	/**
	 * Run once per release from run(). It re-arms handleKey, stops map scrolling and the hero, and
	 * clears the stat arrow.
	 */
	void handleKeyRelease() {
		keyHandled = false;
		if (screenState != 3 && screenState != 4) {
			if (screenState == 7) {
				scrollSpeed = 0;
				if (!actionActive && !gameFailed)
					hero.reset();
			} else if (screenState == 2) {
				if (pressedKey == -3 || pressedKey == '4') {
					if (statArrow == 4) {
						statArrow = 0;
					}
				} else if (pressedKey == -4 || pressedKey == '6') {
					if (statArrow == 6) {
						statArrow = 0;
					}
				}
			}
		} else {
			pressTimer = 0;
			scrollSpeed = 0;
		}
	}

	/**
	 * When the canvas is hidden the game pauses, the held key is released and the music stops; -7
	 * resumes.
	 */
	protected void hideNotify() {
		paused = true;
		keyReleased(pressedKey);
		midlet.stopTrack();
	}

	static final void drawAnimFrame(Graphics graphics, Image image, int x, int y, int sx, int sy, int w, int h, int transform) {
		// The clip is reset to the full screen before each part.
		graphics.setClip(0, 0, MainMIDlet.screenWidth, MainMIDlet.screenHeight);
		if (transform == 0) {
			MainMIDlet.drawImageRegion(graphics, image, x, y, sx, sy, w, h);
		} else {
			// transform is the drawRegion transform, and each gets its own anchor so (x, y) names a
			// different corner. A transform outside 1 to 7 keeps 0, which is TOP|LEFT.
			int anchor = 0;
			if (transform == 1)
				anchor = Graphics.BOTTOM | Graphics.LEFT;
			else if (transform == 2)
				anchor = Graphics.TOP | Graphics.RIGHT;
			else if (transform == 3)
				anchor = Graphics.BOTTOM | Graphics.RIGHT;
			else if (transform == 4)
				anchor = Graphics.TOP | Graphics.LEFT;
			else if (transform == 5)
				anchor = Graphics.TOP | Graphics.RIGHT;
			else if (transform == 6)
				anchor = Graphics.BOTTOM | Graphics.LEFT;
			else if (transform == 7)
				anchor = Graphics.BOTTOM | Graphics.RIGHT;
			graphics.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
		}
	}

	/**
	 * Builds the save as ints with pos+1 as the write index: a fixed part at 1 to 45, then
	 * inventory, quests, action flags, event stages and every actor but the hero, with record[0]
	 * holding the count. The order matches initGame's reads, and 800 ints must hold it all.
	 */
	void saveRecord() {
		int pos = 0;
		int record[] = new int[800];
		record[pos + 1] = mapId;
		long now = System.currentTimeMillis();
		date.setTime(now);
		calendar.setTime(date);
		// Calendar fields 1, 2 and 5 are year, month (0-based, hence the +1) and day of month.
		record[++pos + 1] = calendar.get(1);
		record[++pos + 1] = calendar.get(2) + 1;
		record[++pos + 1] = calendar.get(5);
		saveCount++;
		record[++pos + 1] = saveCount;
		record[++pos + 1] = formation;
		record[++pos + 1] = hero.level;
		record[++pos + 1] = companion.level;
		record[++pos + 1] = gold;
		record[++pos + 1] = questStep;
		// formation is written twice, and initGame reads it from index 11.
		record[++pos + 1] = formation;
		record[++pos + 1] = hero.posX / 16;
		record[++pos + 1] = hero.posY / 16;
		record[++pos + 1] = hero.direction;
		record[++pos + 1] = hero.state;
		record[++pos + 1] = hero.hp;
		record[++pos + 1] = hero.mp;
		record[++pos + 1] = attackAllot[0];
		record[++pos + 1] = defenseAllot[0];
		record[++pos + 1] = agilityAllot[0];
		record[++pos + 1] = magicAllot[0];
		record[++pos + 1] = statPoints[0];
		record[++pos + 1] = armorIds[0];
		record[++pos + 1] = weaponIds[0];
		record[++pos + 1] = bootIds[0];
		record[++pos + 1] = companion.posX / 16;
		record[++pos + 1] = companion.posY / 16;
		record[++pos + 1] = companion.direction;
		record[++pos + 1] = companion.state;
		record[++pos + 1] = companion.hp;
		record[++pos + 1] = companion.mp;
		record[++pos + 1] = attackAllot[1];
		record[++pos + 1] = defenseAllot[1];
		record[++pos + 1] = agilityAllot[1];
		record[++pos + 1] = magicAllot[1];
		record[++pos + 1] = statPoints[1];
		record[++pos + 1] = armorIds[1];
		record[++pos + 1] = weaponIds[1];
		record[++pos + 1] = bootIds[1];
		record[++pos + 1] = helmetIds[0];
		record[++pos + 1] = amuletIds[0];
		record[++pos + 1] = helmetIds[1];
		record[++pos + 1] = amuletIds[1];
		record[++pos + 1] = skillCounts[0];
		record[++pos + 1] = skillCounts[1];

		if (inventory == null) {
			record[++pos + 1] = 0;
		} else {
			record[++pos + 1] = inventory[0].length;
			for (int j = 0; j < 2; j++) {
				for (int slot = 0; slot < inventory[0].length; slot++)
					record[++pos + 1] = inventory[j][slot];

			}
		}
		if (questStates == null) {
			record[++pos + 1] = 0;
		} else {
			record[++pos + 1] = questStates[0].length;
			for (int k = 0; k < 2; k++) {
				for (int quest = 0; quest < questStates[0].length; quest++)
					record[++pos + 1] = questStates[k][quest];

			}
		}
		for (int action = 0; action < actionTable.length; action++) {
			record[++pos + 1] = actionTable[action][5];
		}

		for (int event = 0; event < mapEvents.length; event++) {
			record[++pos + 1] = mapEvents[event][1];
		}

		// The loop stops before the last actor, the hero, whose fields are saved above.
		for (int chest = 0; chest < actors.length - 1; chest++) {
			record[++pos + 1] = actors[chest].state;
			record[++pos + 1] = actors[chest].posX / 16;
			record[++pos + 1] = actors[chest].posY / 16;
			record[++pos + 1] = actors[chest].action;
			record[++pos + 1] = actors[chest].progress;
			if (actors[chest].removed == true) {
				record[++pos + 1] = 0;
			} else {
				record[++pos + 1] = 1;
			}
			if (actors[chest].hidden == true) {
				record[++pos + 1] = 0;
			} else {
				record[++pos + 1] = 1;
			}
		}

		// the record length: last written index plus one
		record[0] = pos + 2;
		// For example, a last write at index 300 leaves pos at 299, so the length is 301.
		recordBuffer = new int[record[0]];
		for (int n = 0; n < record[0]; n++)
			recordBuffer[n] = record[n];

		record = null;
		// Each slot has its own record, the base name plus saveSlotCursor; the bare base name holds
		// the settings record.
		MainMIDlet.saveData(MainMIDlet.toBytes(recordBuffer), new StringBuffer().append("GCJZNLS").append(saveSlotCursor).toString());
		// Two strings per slot: label at 2*saveSlotCursor, date at 2*saveSlotCursor+1. The label shows
		// slot 5 and uses slot 1 as an index into mapNames.
		saveSlots[saveSlotCursor * 2] = new StringBuffer().append("<存档").
				append(recordBuffer[5]).
				append(">").
				append(mapNames[recordBuffer[1]]).
				toString();
		date.setTime(now);
		calendar.setTime(date);
		saveSlots[saveSlotCursor * 2 + 1] =
				new StringBuffer().append(twoDigit(recordBuffer[2])).
						append("/").append(twoDigit(recordBuffer[3])).
						append("/").append(twoDigit(recordBuffer[4])).toString();

		saveSettings();
	}

	/**
	 * Writes volume and save count, the two ints the constructor and loadSaveSlots read back.
	 */
	void saveSettings() {
		int settings[] = new int[2];
		settings[0] = MainMIDlet.volume;
		settings[1] = saveCount;
		MainMIDlet.saveData(MainMIDlet.toBytes(settings), "GCJZNLS");
	}

	/**
	 * Plays the track for the current state when sound is on and nothing is loading, and stops any
	 * track otherwise. Entering a fight switches to track 3 once the fade ends.
	 */
	void updateMusic() {
		if (MainMIDlet.volume != 0 && screenState != 6 && !mapLoading &&
				menuLoaded && (screenState != 7 || !dialogActive)) {
			// While inTransition, a change of music track from the last state is held back.
			if (inTransition && musicTrackFor(screenState) != musicTrackFor(targetState)) {
				return;
			} else {
				int track = musicTrackFor(screenState);
				if (MainMIDlet.musicTrack != track && track != -1)
					midlet.playTrack(track);
			}
		} else if (MainMIDlet.musicTrack != -1)
			midlet.stopTrack();
	}

	/**
	 * Every branch overwrites the start value, so the result depends only on state, menuLoaded,
	 * atTitle and medicineSourceState.
	 */
	int musicTrackFor(int state) {
		int track = MainMIDlet.musicTrack;
		if (state == 0 && menuLoaded) {
			if (atTitle)
				track = 0;
			else
				track = 2;
		} else if (state == 1 || state == 4 || state == 3) {
			if (atTitle)
				track = 0;
			else
				track = 2;
		} else if (state == 8) {
			track = 3;
		} else if (state == 10) {
			if (medicineSourceState == 8)
				track = 3;
			else
				track = 2;
		} else if (state == -4) {
			track = 0;
		} else {
			track = 2;
		}
		return track;
	}
}
