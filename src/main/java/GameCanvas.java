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
	Image backBuffer = null;
	Graphics backGraphics = null;
	private Image logoImage = null;
	private LogoScreen dataLoader;
	boolean isLargeScreen;
	Image overlayImage = null;
	
	private int pointerX = 0;
	private int pointerY = 0;
	boolean started = false;

	int[] menuOffsets = { 170, 202, 150, 212, 190, 192 };
	int[][] buttonLayouts = { { 62, 86 }, { 47, 96, 85, 76 }, { 32, 96, 70, 96, 92, 76 } };
	byte[][] tileMap;
	byte[][] collisionMap;
	int levelIndex;
	static short[] sharedTable;
	int[] pixelBuffer;
	short[] tileIndices;
	short[][] tileLayers;
	int selectedItem = -1;
	int previousItem = -1;
	int pendingAction = -1;
	SpriteAnimation effectSprite;
	// 白色，透明度逐级增加
	int[] fadeColors = { 16777215, 872415231, 1728053247, -1711276033, -855638017, -1 };
	String[][] pageTexts;
	boolean textScrolling;
	int textLine;
	int panelWidth = 160;
	int panelQuarter = panelWidth / 4;
	boolean firstRun = true;
	String[][] menuItems = { { "\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", "\u5173\u4e8e", "\u5e2e\u52a9",
			"\u9000\u51fa\u6e38\u620f" }, new String[0] };
	SpriteAnimation heroSprite;
	SpriteAnimation enemySprite;
	int posX;
	int posY;
	int moveSpeed;
	int direction;
	int actionState;
	int[][] pathPoints;
	int[] valueList;
	int[] scoreList;
	int scoreCount;
	Actor player;
	int playerLevel;
	int playerExp;
	int[] playerStats;
	short[][] itemTable;
	int mapWidth;
	int mapHeight;
	int viewX;
	int viewY;
	int targetX;
	int targetY;
	int shakeTimer;
	MapObject[] mapItems;
	MapObject[] activeItems;
	int itemCount;
	int activeCount;
	int itemCursor;
	MapObject currentItem;
	MapObject heldItem;
	short[] itemFlags;
	Actor[] enemies;
	int[] enemyStates;
	int enemyCount;
	int enemyIndex;
	String[] enemyNames;
	int battleTurn;
	int battleTimer;
	int battleResult;
	int menuCursor;
	int menuOffset;
	boolean menuLocked;
	int scrollX = 0;
	int scrollY = 0;
	int gold;
	int goldShown;
	int damageValue;
	boolean inBattle;
	boolean battleWon;
	int rewardValue;
	boolean showReward;
	int rewardTimer;
	boolean flashOn;
	boolean needsRedraw;
	boolean busy;
	int loadProgress = 0;
	boolean loadDone;
	int cameraX;
	int cameraY;
	int cameraTargetX;
	int cameraTargetY;
	int tick;
	int subTick;
	short[][] eventTable;
	short[][] triggerTable;
	short[] eventFlags;
	int eventIndex;
	int eventStep;
	int eventTarget = -1;
	int eventTimer;
	String eventText;
	int textSpeed;
	boolean textFinished;
	int textX;
	int textY;
	int textWidth;
	boolean choiceActive;
	int choiceIndex = -1;
	String[] choiceTexts;
	int choiceCount;
	int choiceTop;
	int choiceHeight;
	String[][] dialogPages;
	int rowHeight = 35;
	String[][] shopTexts;
	short[][][] shopTables;
	short[][] shopItems;
	int shopCursor;
	int shopPage;
	int shopCount;
	boolean shopOpen;
	int buyCount;
	int buyPrice;
	short[][] skillTable;
	int skillIndex;
	boolean skillReady;
	boolean skillActive;
	int selectedOption;
	String[] optionTexts;
	String[][] displayText;
	int optionCount;
	boolean optionChanged;
	int[] optionValues;
	String[][] helpPages;
	String titleText;
	int helpPage;
	int helpLine;
	boolean helpShown;
	int mapIndex;
	int mapType;
	int pageCount;
	int[] config;
	String[] itemNames;
	String[] skillNames;
	String[] enemyDescriptions;
	String[] labels;
	String[] archiveNames;
	String[] mapNames;
	short[][] spriteFrames;
	short[][] spriteOffsets;
	short[][] spriteSequences;
	short[][] effectFrames;
	short[][] effectOffsets;
	short[] effectTimes;
	short[][] effectSequences;
	short[][] npcTable;
	short[][] npcPositions;
	short[][] npcDialogs;
	int npcCount;
	int npcIndex;
	String[] questTexts;
	int[] questStates;
	int questIndex;
	int questCount;
	int questStep;
	int questTimer;
	int questReward;
	String[][][][] scriptTexts;
	int[][][] scriptData;
	String[][] scriptLines;
	Actor partner;
	Actor[] party;
	int[][] partyStats;
	int partySize;
	int partyIndex;
	Actor attacker;
	Actor defender;
	short[][] damageTable;
	int attackPower;
	int defensePower;
	int hitChance;
	int critChance;
	int effectX;
	int effectY;
	int effectStep;
	int effectType;
	int effectDelay;
	int[] baseHp;
	int[] baseMp;
	int[] baseAttack;
	int[] baseDefense;
	int[] baseSpeed;
	int[] growthHp;
	int[] growthMp;
	int[] growthAttack;
	int[] growthDefense;
	int[] growthSpeed;
	short[][] animTable;
	DataTable mapData;
	DataTable tileData;
	byte[][] layerMap;
	DataTable enemyData;
	DataTable itemData;
	short[][] frameTable;
	short[][][] animFrames;
	short[][][] animOffsets;
	Image[] tileImages;
	Image backBuffer2;
	Graphics screenGraphics;
	int bufferX;
	int bufferY;
	boolean dialogActive;
	String[][] messageLines;
	boolean messageShown;
	int selectedCell;
	int cellCount;
	int panelHeight;
	boolean loading;
	boolean ready;
	boolean exitRequested;
	int[][] colorTable;
	static Font font;
	Thread gameThread;
	Random random;
	int randomSeed;
	final int KEY_NEG5;
	final int KEY_NEG4;
	final int KEY_NEG3;
	final int KEY_NEG2;
	final int KEY_NEG1;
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
	final int STATE_11;
	final int STATE_12;
	int screenState;
	int nextState;
	int stateTimer;
	int frameDelay;
	boolean keyHeld;

	/**
	 * 处理屏幕触摸的方法，
	 * @see javax.microedition.lcdui.Canvas#pointerPressed(int, int)
	 */
	protected void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;

		if (paused) {
			// (-1,-1) is the released-pointer value; any real touch while paused sends -7.
			if (x != -1 || y != -1) {
				animTick2 = -7;
			}
		} else {
			// 如果不是大屏幕，需要检测点击的按键
			if (!isLargeScreen) {
				// 根据屏幕状态来判断点击的区域，进而判断是否符合条件
				switch (screenState) {
				case 0:
					if (pointerMode) {
						if (detailView) {
							
							// Cells 7 and 8 are skipped, so only 7 of the 9 cells respond, in
							// three 80x80 rows starting at y 40. Setting i = 3 ends the outer loop
							// once the inner loop breaks.
							for (byte i = 0; i < 3; i++) {    
								for (byte j = 0; j < 3; j++) {
									if (i == 2 && (j == 1 || j == 2)) {  // 排除(2,1)和(2,2)
										continue;
									}
									if (isPointerInside( 0 + 80 * j,  40 + 80 * i, 80, 80)) {
										selectedCell = i * 3 + j;
										animTick2 = -5;  
										i = 3;  // 跳出外层循环
										break;
									}
								}
							}
						} else {
							if (isPointerInside(0, 0, screenWidth, screenHeight)) {
								animTick2 = -5;
							}
						}
					} else {
						// Without detail handling only the cell is chosen here; no key code is
						// set.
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
					switch (selectedCell) {
					case 1:
					case 3:
						// animTick2 becomes -7 on each missed row and -5 on a hit, so a touch
						// outside all rows sends -7. Rows map to selectedOption 1..3.
						for (byte i = 0; i < 3; i++) {
							if (isPointerInside(10, 74 + 66 * i, 220, 66)) {
								selectedOption = i + 1;
								animTick2 = -5;
								break;
							}
							animTick2 = -7;
						}
						break;
					case 4:
						// Same rule as above with four 52-pixel rows mapping to selectedOption
						// 0..3.
						for (byte i = 0; i < 4; i++) {
							if (isPointerInside(10, 66 + 52 * i, 220, 52)) {
								selectedOption = i;
								animTick2 = -5;
								break;
							}
							animTick2 = -7;
						}
						break;
					default:
						break;
					}
					break;
				// The tab strip spans y 280..320. Touches at 0..60 send -6, five 24-wide slots
				// from x 60 send -1..-5, and 180..240 sends -7. drawKeyHighlight uses the same
				// offsets.
				case 2:
				case 10:
				case 15:
					//Check Tab bar
					if (isPointerInside(60, 280, 24, 40)) {
						animTick2 = -1;
					} else if (isPointerInside(84, 280, 24, 40)) {
						animTick2 = -2;
					} else if (isPointerInside(108, 280, 24, 40)) {
						animTick2 = -3;
					} else if (isPointerInside(132, 280, 24, 40)) {
						animTick2 = -4;
					} else if (isPointerInside(156, 280, 24, 40)) {
						animTick2 = -5;
					} else if (isPointerInside(0, 280, 60, 40)) {
						animTick2 = -6;
					} else if (isPointerInside(180, 280, 60, 40)) {
						animTick2 = -7;
					}
					break;
				case 3:
				case 4:
					// A touch exactly on row screenHeight/2 falls in neither half and sets no code
					// here.
					if (isPointerInside(0, 0, screenWidth, screenHeight >> 1)) {
						animTick2 = -1;
					} else if (isPointerInside(0, screenHeight >> 1, screenWidth,
							screenHeight >> 1)) {
						animTick2 = -2;
					}
					break;
				case 7:
					if (dialogActive) {
						if (isPointerInside(0, 0, screenWidth,
								screenHeight)) {
							animTick2 = -5;
						}
					} else if (messageLines != null && messageLines[0] != null) {
						if (isPointerInside(0, 0, screenWidth,
								screenHeight)) {
							animTick2 = -5;
						}
					}
					break;
				case 9:
					if (isPointerInside(0, screenHeight - 60, screenWidth, 60)) {
						animTick2 = -5;
					}
					break;
				case 14:
					for (byte i = 0; i < 2; i++) {
						if (isPointerInside(0 + 80 * i, 30, 80, 76)) {
							menuCursor = i;
							break;

						}
					}
					break;
				default:
					break;
				}
				// 结束判断不同屏幕区域点击情况后，再检测底部操作键
				animTick2 = checkBottomButtons();
			} else {
				animTick2 = checkCharButtons();
			}
		}
		System.out.println("触摸传入键值"+animTick2);
		keyPressed(animTick2);
		// The first touch enables drawKeyMap and changes which label initMenu wraps into
		// displayText[1].
		if (!started) {
			started = true;
		}
	}

	/**
	 * Overrides the code only when a bottom corner square is hit. Otherwise it returns animTick2
	 * unchanged, so the code chosen by the screen switch is kept. If nothing matched, that is 0
	 * after a release. The corners win over any region they overlap, such as the bottom strip on
	 * screen 9.
	 */
	private int checkBottomButtons() {
		if (isPointerInside(0, screenHeight - 60, 60, 60)) {
			animTick2 = -6;
		} else if (isPointerInside(screenWidth - 60, screenHeight - 60, 60, 60)) {
			animTick2 = -7;
		}
		return animTick2;
	}

	/**
	 * This is the button row for the 360x640 layout at y 580..640. It spans 90 + 5*36 + 90 = 360
	 * pixels and maps left to right to -6, -1..-5, -7.
	 */
	private int checkCharButtons() {
		if (isPointerInside(0, 580, 90, 60)) {
			animTick2 = -6;
		} else if (isPointerInside(90, 580, 36, 60)) {
			animTick2 = -1;
		} else if (isPointerInside(126, 580, 36, 60)) {
			animTick2 = -2;
		} else if (isPointerInside(162, 580, 36, 60)) {
			animTick2 = -3;
		} else if (isPointerInside(198, 580, 36, 60)) {
			animTick2 = -4;
		} else if (isPointerInside(234, 580, 36, 60)) {
			animTick2 = -5;
		} else if (isPointerInside(270, 580, 90, 60)) {
			animTick2 = -7;
		}
		return animTick2;
	}

	private Image keyMapImage = null;
	private Image backBuffer3 = null;
	private int animTick2 = 0;

	// 图片还没加载时先加载，加载好以后再绘制
	private void drawKeyMap(int x, int y, Graphics g) {
		if (started && !isLargeScreen) {
			// The call that loads the images draws nothing; drawing starts on the next call. If
			// loading fails, both stay null and loading is retried on every call.
			if (keyMapImage == null || backBuffer3 == null) {
				try {
					keyMapImage = Image.createImage("/keyMap0.png");
					backBuffer3 = Image.createImage("/keyMap0pre.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// The clip is left set to the key map's bounds when this returns.
				g.setClip(x, y, keyMapImage.getWidth(), keyMapImage.getHeight());
				g.drawImage(keyMapImage, x, y, 0);
				drawKeyHighlight(x, y, g);  // 绘制高亮效果
			}
		}
	}

	// 绘制当前按下按键的高亮
	private void drawKeyHighlight(int x, int y, Graphics g) {
	    if (!keyMapVisible) return;

	    // keyMapState -1..-7 selects the pressed button. The source x in backBuffer3 equals the
	    // drawing offset from x, so the highlight covers the same slot of keyMapImage. The initial
	    // value 100 matches no case and draws nothing.
	    switch (keyMapState) {
	        case -7:
	            g.drawRegion(backBuffer3, 180, 0, 60, 40, 0, x + 60 + 120, y, 0);
	            break;
	        case -6:
	            g.drawRegion(backBuffer3, 0, 0, 60, 40, 0, x, y, 0);
	            break;
	        case -5:
	            g.drawRegion(backBuffer3, 156, 0, 24, 40, 0, x + 60 + 96, y, 0);
	            break;
	        case -4:
	            g.drawRegion(backBuffer3, 132, 0, 24, 40, 0, x + 60 + 72, y, 0);
	            break;
	        case -3:
	            g.drawRegion(backBuffer3, 108, 0, 24, 40, 0, x + 60 + 48, y, 0);
	            break;
	        case -2:
	            g.drawRegion(backBuffer3, 84, 0, 24, 40, 0, x + 60 + 24, y, 0);
	            break;
	        case -1:
	            g.drawRegion(backBuffer3, 60, 0, 24, 40, 0, x + 60, y, 0);
	            break;
	    }
	}

	/**
	 * Strict comparisons exclude the rectangle's edges, so adjacent regions never both match and a
	 * point on a shared border matches neither. After a release the pointer is (-1,-1), which no
	 * region starting at 0 or more contains.
	 */
	private boolean isPointerInside(int x, int y, int w, int h) {
		return x < pointerX && x + w > pointerX && y < pointerY
				&& y + h > pointerY;
	}

	protected void pointerReleased(int x, int y) {
		// Releases the code that was sent on press, before it is reset to 0.
		keyReleased(animTick2);
		pointerX = -1;
		pointerY = -1;
		animTick2 = 0;
	}

	/**
	 * Scales the image to tileX by tileY with nearest-neighbour sampling in two passes: columns
	 * first, then rows of that result. Each one-pixel clip exposes a single source column or row.
	 * Example: w = 40 and tileX = 80 give srcX = 10*40/80 = 5 at x = 10, so the image is drawn at
	 * 10-5 = 5 and its column 5 lands in column 10.
	 */
	private Image tileImage(Image image, int tileX, int tileY) {
		int w = image.getWidth();
		int h = image.getHeight();

		// 创建X轴拉伸的Tile图片 (tileX × h)
		Image imageX = Image.createImage(tileX, h);
		Graphics gX = imageX.getGraphics();

		// 逐列绘制，X轴拉伸
		for (int x = 0; x < tileX; x++) {
			// 设置绘制区域为当前列
			gX.setClip(x, 0, 1, h);
			// 计算当前列对应的原图列索引（线性插值）
			int srcX = x * w / tileX;
			// 绘制整个图片，但只显示当前列（通过clip）
			// 需要偏移使得srcX位置显示在当前x位置
			gX.drawImage(image, x - srcX, 0, 0);
		}

		// 创建最终的Tile图片 (tileX × tileY)
		Image image_1 = Image.createImage(tileX, tileY);
		Graphics gY = image_1.getGraphics();

		// 逐行绘制，Y轴拉伸
		for (int y = 0; y < tileY; y++) {
			// 设置绘制区域为当前行
			gY.setClip(0, y, tileX, 1);
			// 计算当前行对应的中间图片行索引（线性插值）
			int srcY = y * h / tileY;
			// 绘制拉伸后的图片，但只显示当前行
			gY.drawImage(imageX, 0, y - srcY, 0);
		}
		return image_1;
	}

	public GameCanvas(MainMIDlet midlet) {
		maxTime = 2000;
		panelHeight = 110;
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
		frameDelay = 80;
		autoRepeat = true;
		keyMapState = 100;
		// 将画布设置为全屏，当前界面也相应的放大为全屏
		setFullScreenMode(true);
		// 获取机器的分辨率
		screenWidth = MainMIDlet.screenWidth;
		screenHeight = MainMIDlet.screenHeight;
		// 将上游传送过来的主线程对象保存下来
		this.midlet = midlet;
		// 创建一个小号的系统字体
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// 创建画布大小的像素缓冲区
		pixelBuffer = new int[screenWidth * screenHeight];
		
		archiveNames = TextTable.archiveNames;
		labels = TextTable.labels;
		// 如果有配置，读取配置中的按键布局
		if (MainMIDlet.hasConfig) {
			// 将配置文件中的默认按键布局信息取出来保存下来
			config = MainMIDlet.parseInts(MainMIDlet.readConfig("GCJZNLS"), 2);
			// Indexes 0 and 1 are read, so the parsed config needs at least two values.
			pageCount = config[1];
			MainMIDlet.keyLayout=config[0];
			pointerMode = true;
		} else {
			// 将指针模式默认设置为true
			pointerMode = true;
		}
		// 创建一个图像缓冲区域，在当前的游戏画布大小上面，对长和宽都加了16， 用的时候需要在16边界切割
		backBuffer2 = Image.createImage(
				(screenWidth + 15) / 16 * 16 + 16,
				(screenHeight + 15) / 16 * 16 + 16);
		// 获取备份图片的画笔
		screenGraphics = backBuffer2.getGraphics();
		// 创建一个二维数组，用于记录整个游戏屏幕列数和行数，满足每一个格子都有一个游戏元素
		tileMap = new byte[(screenHeight + 15) / 16 + 1][(screenWidth + 15) / 16 + 1];
		// 将一个随机工具类保存到本类缓存，多处可以调用
		random = new Random();
		// slotCount is already 4 here, since field initializers run before the constructor body,
		// so this array holds 8 entries.
		saveSlots = new String[slotCount*2];
		// 获取当前日期对象
		now = new Date();
		// 获取日历工具类
		calendar = Calendar.getInstance();
		// 创建logo屏幕，传递本类过去
		dataLoader = new LogoScreen(screenWidth, screenHeight, this);

		// 360x640 的屏幕使用大屏幕布局
		isLargeScreen = ((Canvas) this).getWidth() == 360
				&& ((Canvas) this).getHeight() == 640;

		// Started last so the thread sees every field assigned above.
		new Thread(this).start();
	}

	Image[] menuImages;
	SpriteAnimation buttonSprite;
	int dlgX, dlgY, dlgWidth, dlgHeight;
	String[] saveSlots;
	int slotCount = 4;

	Date now;
	Calendar calendar;
	int saveTime;
	int scrollOffset2;
	int introTimer;
	int frameCounter;
	int tileSize = 8;

	/**
	 * 加载UI元素
	 */
	void initMenu() {
		menuImages = new Image[4];
		Image[] _menuImages = menuImages;
		menuImages[0] = MainMIDlet.loadImage("menuBack.png");
		_menuImages[1] = MainMIDlet.loadImage("menuImg1.png");
		_menuImages[2] = MainMIDlet.loadImage("menuImg2.png");
		_menuImages[3] = MainMIDlet.loadImage("menuImg3.png");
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
		// Masks each sequence entry to 0..255; the listed values are already in range and pass
		// unchanged.
		int i = sequenceData.length;
		while (--i >= 0) {
			int j = sequenceData[i].length;
			while (--j >= 0) {
				sequenceData[i][j] &= 0xff;
			}
		}
		buttonSprite = new SpriteAnimation(menuImages[2], frameCoords, frameDefs,
				sequenceData);
		buttonSprite.setSequence(0);

		dlgX = 10;
		dlgY = 50;
		dlgWidth = 220 + 20;
		dlgHeight = 25;

		displayText = new String[2][];
		displayText[0] = MainMIDlet.wrapText(labels[0], 200,
				0, font);
		// After a first touch, labels[3] is used on the 360x640 layout and labels[2] otherwise;
		// before any touch labels[1] is used.
		if (started) {
			if (isLargeScreen) {
				displayText[1] = MainMIDlet.wrapText(labels[3], 200, 0, font);
			} else {
				displayText[1] = MainMIDlet.wrapText(labels[2], 200, 0, font);
			}
		} else {
			displayText[1] = MainMIDlet.wrapText(labels[1], 200, 0, font);
		}

		System.gc();
		// Set only after every menu image, the sprite and both texts exist.
		ready = true;
	}

	void startLoop() {
		gameThread = new LoaderThread(this);
		gameThread.start();
	}

	final int maxTime;
	boolean hasLoadData;
	MainMIDlet midlet;
	boolean paused;
	boolean autoRepeat;
	final int screenWidth;
	int screenHeight;
	boolean keyWasReleased;

	boolean keyMapVisible = false;
	int keyMapState;

	boolean detailView;
	boolean pointerMode;
}
