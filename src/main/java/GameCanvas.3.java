import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable
{
  private Image gameNameImage = null;
  private IntroScreen introScreen;
  boolean isLargeScreen;
  Image background = null;
  Graphics backGraphics = null;
  Image physicalKeyMap = null;
  Image outMenuImage = null;
  private int tickCount = 0;
  boolean active = false;
  int[] sizes = {170, 202, 150, 212, 190, 192};
  int mapId;
  short[] battleShapeIds;
  short[][] battleData;
  SpriteAnimation markerSprite;
  String[][] tipTexts;
  boolean menuLocked;
  int tipWrapWidth = 160;
  Image[] menuImages;
  SpriteAnimation buttonSprite;
  int textBoxMargin;
  int textBoxY;
  int textBoxHeight;
  int lineHeight;
  int scrollY;
  int tipIndex;
  int borderWidth = 8;
  SpriteAnimation dialogMenu;
  SpriteAnimation arrowSprite;
  short[][] battleSprites;
  int baseAttack;
  int baseDefense;
  int baseSpeed;
  int baseLuck;
  int baseHealth;
  int baseMagic;
  short[] characterShapeIds;
  boolean showDebugInfo;
  int totalMemory = 0;
  int freeMemory = 0;
  int actualFrameTime;
  int tipHeight;
  int tipTargetHeight;
  boolean loading;
  int loadStage;
  boolean showLoadingText;
  int eventStage = 0;
  int eventId;
  short[][] battleCols;
  short[][] battleRows;
  int nextMapIndex = -1;
  boolean eventFlag;
  short[][][] battleDIs;
  short[][] characterShapes;
  int frameIndex;
  short[][] characterFrames;
  String[] helpLines;
  int scrollSpeed;
  String[] mapNames;
  short[][] eventMaps;
  short[][] eventPosX;
  short[][] eventPosY;
  short[][] eventStates;
  short[][] eventAttrs;
  short[] textPages;
  short[][] noPassPosX;
  short[][] noPassPosY;
  short[][] mainPath;
  short[][] mainPathActions;
  short[][] eventDirs;
  int stateTimer;
  short[][] battleShapes;
  short[][] frameInfo;
  short[][][] frameData;
  short[][][] frameMasks;
  Image[] spriteImages;
  Image textBoxImage;
  Graphics textBoxGraphics;
  int currentMapIndex;
  int blinkTimer;
  int menuCursor;
  boolean menuReady;
  boolean startMenuOpen;
  boolean touchMode;
  static Font font;
  final int frameRate;
  int screenState;
  int targetFrameTime;
  boolean paused;
  final int screenWidth;
  int screenHeight;

  /**
   * Reads the "/game_data" tables strictly in order through the cursor c, so each field depends on
   * its position in the file. Inserting, removing or reordering a read shifts every later field.
   * In total 148 entries are read: 0-104 for the sprite slots, 105-107 for character tables,
   * 108-109 skipped, 110-126 for battle and event tables, and 127-147 for battleDIs.
   */
  void loadGameData() {
    int progress = 0;
    try
    {
      // Each of the 35 slots takes three consecutive entries: one info row (only row 0 is kept),
      // the frame data and the frame masks. So slot s starts at entry 3*s.
      int count = 35;
      frameInfo = new short[count][];
      frameData = new short[count][][];
      frameMasks = new short[count][][];
      int c = 0;
      for (int s = 0; s < count; s++)
      {
        this.frameInfo[s] = MainMIDlet.loadShortTable("/game_data", c++)[0];
        this.frameData[s] = MainMIDlet.loadShortTable("/game_data", c++);
        this.frameMasks[s] = MainMIDlet.loadShortTable("/game_data", c++);
        // keep only the low byte of every mask value
        int j = this.frameMasks[s].length;
        while (--j >= 0)
        {
          int k = this.frameMasks[s][j].length;
          while (--k >= 0) {
            // The compound assignment narrows back to short, so every mask value ends in 0..255;
            // for example a stored -1 becomes 255.
            this.frameMasks[s][j][k] &= 0xFF;
          }
        }
      }
      int dialogSlot = 17;
      // Slots 17-20 need both spriteImages and the frame tables just loaded, so spriteImages must
      // be filled before this method runs.
      this.dialogMenu = new SpriteAnimation(this.spriteImages[dialogSlot], this.frameInfo[dialogSlot], this.frameData[dialogSlot], this.frameMasks[dialogSlot]);
      int arrowSlot = 18;
      this.arrowSprite = new SpriteAnimation(this.spriteImages[arrowSlot], this.frameInfo[arrowSlot], this.frameData[arrowSlot], this.frameMasks[arrowSlot]);
      int markerSlot = 19;
      this.markerSprite = new SpriteAnimation(this.spriteImages[markerSlot], this.frameInfo[markerSlot], this.frameData[markerSlot], this.frameMasks[markerSlot]);
      int buttonSlot = 20;
      this.buttonSprite = new SpriteAnimation(this.spriteImages[buttonSlot], this.frameInfo[buttonSlot], this.frameData[buttonSlot], this.frameMasks[buttonSlot]);

      this.characterShapeIds = MainMIDlet.loadShortTable("/game_data", c++)[0];
      this.characterShapes = MainMIDlet.loadShortTable("/game_data", c++);
      this.characterFrames = MainMIDlet.loadShortTable("/game_data", c++);
      // this entry is skipped
      c++;
      // The six base stats come from the fixed sizes array, not from the file; the skipped entries
      // around them only advance the cursor.
      baseAttack = this.sizes[0];
      baseDefense = this.sizes[1];
      baseSpeed = this.sizes[2];
      baseLuck = this.sizes[3];
      baseHealth = this.sizes[4];
      baseMagic = this.sizes[5];
      // this entry is skipped
      c++;
      this.battleShapes = MainMIDlet.loadShortTable("/game_data", c++);
      this.battleShapeIds = MainMIDlet.loadShortTable("/game_data", c++)[0];
      this.eventMaps = MainMIDlet.loadShortTable("/game_data", c++);
      this.eventPosX = MainMIDlet.loadShortTable("/game_data", c++);
      this.eventPosY = MainMIDlet.loadShortTable("/game_data", c++);
      this.eventDirs = MainMIDlet.loadShortTable("/game_data", c++);
      this.eventStates = MainMIDlet.loadShortTable("/game_data", c++);
      this.eventAttrs = MainMIDlet.loadShortTable("/game_data", c++);
      this.textPages = MainMIDlet.loadShortTable("/game_data", c++)[0];
      this.noPassPosX = MainMIDlet.loadShortTable("/game_data", c++);
      this.noPassPosY = MainMIDlet.loadShortTable("/game_data", c++);
      this.mainPath = MainMIDlet.loadShortTable("/game_data", c++);
      this.mainPathActions = MainMIDlet.loadShortTable("/game_data", c++);
      this.battleSprites = MainMIDlet.loadShortTable("/game_data", c++);
      this.battleCols = MainMIDlet.loadShortTable("/game_data", c++);
      this.battleRows = MainMIDlet.loadShortTable("/game_data", c++);
      this.battleData = MainMIDlet.loadShortTable("/game_data", c++);

      int diCount = 21;
      battleDIs = new short[diCount][][];
      for (int s = 0; s < diCount; s++) {
        battleDIs[s] = MainMIDlet.loadShortTable("/game_data", c++);
      }
      // This is the last statement of the try block, so an exception always prints 0. Any fields
      // after the failing read stay null.
      progress = 1;
    }
    catch (Exception ex)
    {
      System.out.println("initCharatorShapeErro=" + progress);
    }
  }

  /**
   * On the first call, the back buffer is created. On a large screen all drawing goes to an
   * offscreen image that is scaled onto g. Otherwise the back buffer is the paint Graphics itself.
   */
  protected void paint(Graphics g)
  {
    if ((this.backGraphics != null) && (this.background != null))
    {
      // The pause screen replaces the whole frame and returns before any game drawing. Anchor 33
      // is HCENTER|BOTTOM and 17 is HCENTER|TOP, so the two lines sit just above and below the
      // centre.
      if (this.paused)
      {
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(16777215);
        g.drawString("游戏暂停中", w >> 1, (h >> 1) - 5, 33);
        // The active flag chooses the tap-to-continue text; otherwise the right soft key resumes.
        if (this.active) {
          g.drawString("点屏幕继续", w >> 1, (h >> 1) + 5, 17);
          return;
        }
        g.drawString("按右软键继续", w >> 1, (h >> 1) + 5, 17);
        return;
      }
    }
    else
    {
      this.background = Image.createImage(this.screenWidth, this.screenHeight);
      if (this.isLargeScreen) {
        this.backGraphics = this.background.getGraphics();
      } else {
        this.backGraphics = g;
      }
    }
    if (this.loading)
    {
      // Loading text is shown only for this exact map, stage and state combination. Every other
      // load draws nothing over the previous frame.
      if (this.showLoadingText && this.mapId == 15 && this.loadStage == 7 && this.screenState == 7)
      {
        this.backGraphics.setFont(font);
        if (this.eventStage == 4)
        {
          // Only event ids 76, 77 and 78 have a day message; any other id during stage 4 shows
          // nothing.
          if (this.eventId == 76) {
            MainMIDlet.drawStyledString(this.backGraphics, "一天过去了，未见林冲", 0, 8421504, this.screenWidth >> 1, (this.screenHeight >> 1) - 10, 17, 2);
          } else if (this.eventId == 77) {
            MainMIDlet.drawStyledString(this.backGraphics, "两天过去了，未见林冲", 0, 8421504, this.screenWidth >> 1, (this.screenHeight >> 1) - 10, 17, 2);
          } else if (this.eventId == 78) {
            MainMIDlet.drawStyledString(this.backGraphics, "三天过去了，未见林冲", 0, 8421504, this.screenWidth >> 1, (this.screenHeight >> 1) - 10, 17, 2);
          }
        }
        else if (this.nextMapIndex != -1 && this.currentMapIndex != this.nextMapIndex)
        {
          MainMIDlet.drawStyledString(this.backGraphics, "读取< " + this.mapNames[this.nextMapIndex] + " >", 0, 8421504, this.screenWidth >> 1, this.screenHeight - 5, 33, 2);
        }
      }
    }
    else
    {
      paintScreen(this.backGraphics, this.screenState);
      if (this.tipTexts != null) {
        drawTips(this.backGraphics);
      }
      if (this.isLargeScreen)
      {
        // The key map image is loaded on the first frame that lacks it and drawn from the next
        // frame on.
        if (this.physicalKeyMap != null) {
          g.drawImage(this.physicalKeyMap, 0, getHeight() - this.physicalKeyMap.getHeight(), 0);
        } else {
          try
          {
            this.physicalKeyMap = Image.createImage("/keyMap1.png");
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
        // The scaled background fills the screen height minus the key map strip at the bottom.
        g.drawImage(scaleImage(this.background, getWidth(), getHeight() - this.physicalKeyMap.getHeight()), 0, 0, 0);
      }
    }
    // Memory figures are shown in KB; totalMemory minus freeMemory gives the used amount.
    if (this.showDebugInfo)
    {
      this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.backGraphics.setColor(16711680);
      this.backGraphics.drawString("总计内存：" + this.totalMemory / 1024, 10, 25, 0);
      this.backGraphics.drawString("使用内存：" + (this.totalMemory - this.freeMemory) / 1024, 10, 40, 0);
      this.backGraphics.drawString("单次循环：设定" + this.targetFrameTime + " 实际 " + this.actualFrameTime, 10, 10, 0);
    }
  }

  /**
   * Appends one wrapped tip to tipTexts by copying the old references into an array one longer.
   * The first tip resets tipIndex to 0.
   */
  void pushTipText(String text)
  {
    int progress = 0;
    try
    {
      String[][] previous = null;
      String[][] expanded;
      if (this.tipTexts != null)
      {
        expanded = new String[this.tipTexts.length + 1][];
        for (int s = 0; s < this.tipTexts.length; s++) {
          expanded[s] = this.tipTexts[s];
        }
      }
      else
      {
        expanded = new String[1][];
        this.tipIndex = 0;
      }
      progress = 1;
      // Text is wrapped 10 px narrower than tipWrapWidth, so the default width of 160 gives 150 px
      // lines.
      expanded[expanded.length - 1] = MainMIDlet.wrapText(text, this.tipWrapWidth - 10, 0, font);
      this.tipTexts = expanded;
      progress = 2;
      // Both heights are set from the tip at tipIndex, which is the new tip only when it is the
      // first one. Each line takes 18 px plus 10 px of padding, so 3 lines give 64.
      this.tipHeight = this.tipTargetHeight = this.tipTexts[this.tipIndex].length * 18 + 10;
      String[][] released = null;
      progress = 3;
    }
    catch (Exception ex)
    {
      System.out.println("pushTiShiStrErro=" + progress + ";" + ex.toString());
    }
  }

  void paintScreen(Graphics graphics, int state)
  {
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    graphics.setFont(font);
    // Negative states are the intro sequence, handled by introScreen. State 12 and unknown states
    // draw nothing.
    switch (state)
    {
      case -5:
        this.introScreen.paintLoading(graphics);
        break;
      case -4:
        this.introScreen.paintLogo(graphics);
        break;
      case -3:
        this.introScreen.paintSplash(graphics);
        break;
      case -2:
        this.introScreen.paintPrompt(graphics);
        break;
      case -1:
        this.introScreen.paintCover(graphics);
        break;
      case 0:
        drawMenu(graphics);
        break;
      case 1:
        drawOptionsScreen(graphics);
        break;
      case 2:
        drawStatusScreen(graphics, false);
        drawSoftKeys(0, 280, graphics);
        break;
      case 3:
      // States 3 and 4 share the text box; drawTextBox picks the title from screenState.
      case 4:
        drawTextBox(graphics, this.textBoxMargin, this.textBoxY, this.textBoxHeight, this.lineHeight, this.helpLines, false);
        break;
      case 5:
        drawItemScreen(graphics, false);
        break;
      case 6:
        drawShopScreen(graphics);
        break;
      case 7:
        drawMapScreen(graphics);
        break;
      case 8:
        drawEquipScreen(graphics, false);
        break;
      case 9:
        drawMapScreen(graphics);
        drawDialogOverlay(graphics);
        break;
      case 10:
        drawSkillScreen(graphics, false);
        drawSoftKeys(0, 280, graphics);
        break;
      case 11:
        drawBattleScreen(graphics);
        break;
      case 13:
        drawSaveScreen(graphics);
        break;
      case 14:
        drawLoadScreen(graphics);
        break;
      case 15:
        drawTeamScreen(graphics, false);
        drawSoftKeys(0, 280, graphics);
        break;
      default:
        break;
    }
  }

  /**
   * Nothing is drawn until menuReady is set.
   */
  void drawMenu(Graphics graphics)
  {
    if (this.menuReady)
    {
      int top = 39;
      int left = 8;
      if (this.touchMode)
      {
        if (this.startMenuOpen)
        {
          drawBackground(graphics);
          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          graphics.setColor(16615467);
          // The touch menu is a 3-column grid with 80 px steps. For example, cursor 4 is column 1,
          // row 1, giving x = 8 + 80 = 88 and y = 39 + 80 = 119.
          graphics.fillRoundRect(left + 80 * (this.menuCursor % 3), top + 80 * (this.menuCursor / 3), 65, 78, 10, 10);
          this.introScreen.drawPointer(200, 112, graphics);
          if (MainMIDlet.soundSetting == 0) {
            this.buttonSprite.drawFrame(graphics, this.screenWidth >> 1, this.screenHeight >> 1, 1);
          } else {
            this.buttonSprite.drawFrame(graphics, this.screenWidth >> 1, this.screenHeight >> 1, 0);
          }
        }
        else
        {
          graphics.drawImage(this.menuImages[0], 0, 0, 0);
          // The title image is loaded on the first frame and drawn from the next one.
          if (this.gameNameImage == null) {
            this.gameNameImage = MainMIDlet.loadImage("gameName.png");
          } else {
            graphics.drawImage(this.gameNameImage, this.screenWidth >> 1, this.screenHeight - 10, 33);
          }
          if (this.active)
          {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(16711680);
            // blinking prompt
            if (this.blinkTimer % 3 != 0)
            {
              if (!this.isLargeScreen) {
                graphics.drawString("点击继续", this.screenWidth >> 1, this.screenHeight - (this.screenHeight >> 2), 17);
              } else {
                graphics.drawString("点确认键继续", this.screenWidth >> 1, this.screenHeight - (this.screenHeight >> 2), 17);
              }
            }
            // While active, the button frame below is not drawn.
            return;
          }
          this.buttonSprite.drawFrame(graphics, this.screenWidth >> 1, this.screenHeight - 33, 2);
          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
      }
      else
      {
        drawBackground(graphics);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        int gridTop = 37;
        int gridLeft = 16;
        int rowStep = 75;
        int colStep = 72;
        // When the menu is locked, cursors 0-3 get a plain black highlight instead of the two-tone
        // one.
        if (this.menuLocked && (this.menuCursor == 0 || this.menuCursor == 1 || this.menuCursor == 2 || this.menuCursor == 3))
        {
          graphics.setColor(0);
          graphics.fillRoundRect(gridLeft + colStep * (this.menuCursor % 3), gridTop + rowStep * (this.menuCursor / 3), 64, 66, 10, 10);
        }
        else
        {
          graphics.setColor(16755821);
          // The outer rounded rect plus the 1 px inset rect form a border around the selected
          // cell.
          graphics.fillRoundRect(gridLeft + colStep * (this.menuCursor % 3), gridTop + rowStep * (this.menuCursor / 3), 64, 66, 10, 10);
          graphics.setColor(16615467);
          graphics.fillRoundRect(gridLeft + 1 + colStep * (this.menuCursor % 3), gridTop + 1 + rowStep * (this.menuCursor / 3), 62, 64, 10, 10);
        }
        if (MainMIDlet.soundSetting == 0) {
          this.buttonSprite.drawFrame(graphics, this.screenWidth >> 1, (this.screenHeight >> 1) - 2, 42);
        } else {
          this.buttonSprite.drawFrame(graphics, this.screenWidth >> 1, (this.screenHeight >> 1) - 2, 41);
        }
        if (this.outMenuImage != null)
        {
          int exitX = 168;
          int exitY = 235;
          int width = this.outMenuImage.getWidth();
          int height = this.outMenuImage.getHeight();
          graphics.setClip(exitX, exitY, width, height);
          // Cursor 8 is the exit button.
          if (this.menuCursor == 8) {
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
        if (!this.menuLocked) {
          this.buttonSprite.drawFrame(graphics, this.screenWidth >> 1, (this.screenHeight >> 1) - 2, 88);
        }
      }
    }
  }

  void drawBackground(Graphics graphics)
  {
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    if (this.touchMode)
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
        // Row count is ceil((h - 24) / 32) and the loop runs down to 0 inclusive, so one extra row
        // covers any remainder. For example, h = 320 gives 10, so 11 rows of 32 px are drawn, and
        // clipping trims the overflow. The four tile columns sit at x = 16, 48, w-48 and w-80.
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
      this.buttonSprite.drawFrame(graphics, this.screenWidth >> 1, this.screenHeight >> 1, 40);
    }
  }

  /**
   * The frame is rendered only when drawing into textBoxGraphics. Any other target gets a copy of
   * textBoxImage, so the frame must have been drawn into that buffer first. scrollY is the y of
   * line 0.
   */
  void drawTextBox(Graphics graphics, int margin, int top, int height, int lineSpacing, String[] lines, boolean frameOnly)
  {
    // the frame is redrawn only on the cached frame buffer
    if (graphics == this.textBoxGraphics)
    {
      drawBackground(graphics);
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
      // The scroll bar with arrows is drawn only when the lines are taller than the box; otherwise
      // a solid bar is drawn.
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
      if (this.screenState == 4) {
        MainMIDlet.drawStyledString(graphics, "游戏帮助", 0, 16777215, this.screenWidth >> 1, top - 23, 17, 1);
      } else {
        MainMIDlet.drawStyledString(graphics, "关\u3000\u3000于", 0, 16777215, this.screenWidth >> 1, top - 23, 17, 1);
      }
      if (this.touchMode) {
        MainMIDlet.drawStyledString(graphics, "返回", 0, 0, this.screenWidth - 2, this.screenHeight, 40, 2);
      } else {
        // Anchor 80 is the sprite frame index here, not an anchor.
        this.buttonSprite.drawFrame(graphics, this.screenWidth, this.screenHeight, 80);
      }
    }
    else
    {
      graphics.drawImage(this.textBoxImage, 0, 0, 0);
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
      // The up arrow appears once scrolled past the start. The down arrow appears until the lowest
      // scroll position is reached.
      if (this.scrollY < top) {
        for (int k = 0; k < 7; k++) {
          graphics.drawLine(this.screenWidth - margin - 5, top + 3, this.screenWidth - margin - 8 + k, top + 6);
        }
      }
      if (this.scrollY != top + height - lines.length * lineSpacing - 10) {
        for (int k = 0; k < 7; k++) {
          graphics.drawLine(this.screenWidth - margin - 5, top + height - 3, this.screenWidth - margin - 8 + k, top + height - 6);
        }
      }
      graphics.setColor(0);
      // The thumb moves from top+9 at the start to top+height-15 at the end. For example, top 40,
      // height 200 and 20 lines of 18 px give a range of 49..225. The divisor is positive because
      // this branch needs the lines to be taller than the box.
      graphics.fillRect(this.screenWidth - margin - 8, top + 9 + (height - 24) * (top - this.scrollY) / (lines.length * lineSpacing - height + 10), 7, 7);
      if (!this.paused)
      {
        // scroll and clamp to the text range
        this.scrollY += this.scrollSpeed;
        // scrollY stays between top (first line at the top) and top+height-lines*spacing-10. With
        // the same numbers as above, that is 40 down to -130.
        if (this.scrollY >= top) {
          this.scrollY = top;
        } else if (this.scrollY <= top + height - lines.length * lineSpacing - 10) {
          this.scrollY = top + height - lines.length * lineSpacing - 10;
        }
      }
    }
    // Lines are skipped only when more than one full line is above the box.
    if (this.scrollY < top - lineSpacing) {
      firstLine = (top - this.scrollY) / lineSpacing;
    }
    if (lines.length * lineSpacing + this.scrollY > top + height) {
      // When the text runs past the box bottom, this stays below lines.length, so lastLine never
      // exceeds the last index. For example, scrollY 0 gives lastLine = 240 / 18 = 13.
      lastLine = (top + height - this.scrollY) / lineSpacing;
    }
    graphics.setClip(0, top, this.screenWidth, height);
    graphics.setColor(0);
    for (int line = firstLine; line < lastLine + 1; line++) {
      graphics.drawString(lines[line], margin + 5, this.scrollY + line * lineSpacing + 5, 0);
    }
  }
}
