import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
  int[] intBuffer;
  int colorTheme = -1;
  SpriteAnimation spr_col_char_select;
  SpriteAnimation spr_op_controlsoff;
  int controlButtonSize = 8;
  SpriteAnimation dialogMenu;
  SpriteAnimation spr_up_down_shadow;
  int fightState;
  int[][] intData_ListBag;
  int medicineCount;
  int sellScroll;
  int sellCursor;
  int[] shopItems;
  int shopCharacter;
  int mainPosX;
  int mainPosY;
  int duoMainPosX;
  int duoMainPosY;
  int partnerPosX;
  int partnerPosY;
  FightCharacter[] fightCharatorL;
  FightCharacter[] fightCharatorM;
  int fightPhase;
  int fightNpcID;
  int activeMember;
  FightCharacter fightMainNpc;
  FightCharacter fightChoiceNpc;
  short[] speakerFaces;
  int medicineCursor;
  int allyTarget;
  int taskFace;
  int cameraX;
  int cameraY;
  int cameraTargetX;
  int cameraTargetY;
  boolean active;
  int tickerX;
  int tickerWidth;
  String[][] commandDescriptions;
  int commandMenu;
  int turnOwner;
  boolean targetSelecting;
  int[] commandCounts;
  String[][] commandNames;
  int commandCursor;
  int confirmCursor;
  boolean confirmOpen;
  int menuSource;
  String[] texts;
  String[] itemNames;
  String[] messageTexts;
  String[] speakerNames;
  short[][] characterData;
  short[][] intData_ListMission;
  short[][] itemData;
  int dialogIndex;
  String[] dialogLines;
  int[] dialogSpeakers;
  String[][] itemDescriptions;
  short[][] bagItems;
  TileMap fightMap;
  TileMap overlayMap;
  Image pixelPool;
  Graphics screenParent;
  int frameCounter;
  int[][] taskList;
  static Font font;
  final int fixedSetting;
  final int w;
  int h;

  // The static layer is drawn only into the off-screen buffer; other targets get a copy of it.
  void drawSell(Graphics graphics, boolean staticOnly)
  {
    // Only the screen's own buffer gets the full static redraw. Any other target gets a copy of
    // pixelPool, so it assumes that buffer already holds this screen's static layer.
    if (graphics == screenParent)
    {
      drawBackground(graphics);
      drawPanel(graphics, 16, 190, w - 32, 96);
      spr_up_down_shadow.drawSequenceFrame(graphics, 32, 64, characterData[shopCharacter][2]);
      spr_op_controlsoff.drawSequenceFrame(graphics, 31, 90, 79);
      spr_up_down_shadow.drawSequenceFrame(graphics, 210, 146, 0);
      spr_op_controlsoff.drawSequenceFrame(graphics, 210, 172, 77);
      graphics.setColor(0);
      graphics.drawLine(5, 102, w - 5, 102);
      graphics.drawLine(5, 101, w - 5, 101);
      // Empty cell frames are drawn first: a 7x3 shop grid at y 32 and a 7x3 bag grid at y 106.
      // Item icons are drawn over them later.
      for (int col = 0; col < 7; col++) {
        for (int row = 0; row < 3; row++) {
          dialogMenu.drawSequenceFrame(graphics, 60 + col * 25, 32 + row * 25, 68);
          dialogMenu.drawSequenceFrame(graphics, 5 + col * 25, 106 + row * 25, 68);
        }
      }
      int textX = 30;
      int textY = 205;
      for (int k = 0; k < shopItems.length; k++) {
        dialogMenu.drawSequenceFrame(graphics, 60 + k % 7 * 25, 33 + k / 7 * 25, shopItems[k]);
      }
      // The empty-bag message belongs to the static layer, so it stays in the cached image until
      // the static layer is redrawn.
      if ((bagItems == null) || (bagItems[0] == null) || (bagItems[0].length <= 0)) {
        graphics.setColor(0);
        graphics.drawString("无可售物品", textX, textY, 0);
      }
      spr_op_controlsoff.drawSequenceFrame(graphics, w, h, 80);
      spr_op_controlsoff.drawSequenceFrame(graphics, 0, h, 43);
    } else {
      graphics.drawImage(this.pixelPool, 0, 0, 0);
    }
    // Everything below changes with the cursor or scroll and is redrawn each frame over the cached
    // layer.
    if (staticOnly) return;

    int textX = 30;
    int textY = 205;
    if ((bagItems != null) && (bagItems[0] != null) && (bagItems[0].length > 0)) {
      // sellScroll is zero or negative. It counts rows scrolled down, so first is the index of the
      // first visible bag item. With sellScroll -1, first is 7, and item 7 lands on row (1 + -1) =
      // 0.
      int first = -sellScroll * 7;
      // Shows at most three rows (21 items) from first onward, and stops at the end of the bag.
      for (int k = first; (k < first + 21) && (k < bagItems[0].length); k++) {
        dialogMenu.drawSequenceFrame(graphics, 5 + k % 7 * 25, 107 + (k / 7 + sellScroll) * 25, bagItems[0][k]);
      }
      if (sellScroll < 0) spr_op_controlsoff.drawSequenceFrame(graphics, 180, 111, 45);
      // (length + 6) / 7 is the number of bag rows, rounded up. With 22 items there are 4 rows.
      // The down arrow shows at scroll 0 (3 < 4) but not at scroll -1 (4 < 4).
      if (3 - sellScroll < (bagItems[0].length + 6) / 7) {
        spr_op_controlsoff.drawSequenceFrame(graphics, 180, 167, 50);
      }
    }
    // Cursor values 0..20 address the shop grid. Values from 21 address the bag, offset by 21 and
    // shifted by the same scroll as the icons.
    if (sellCursor < 21) {
      drawButtonBox(graphics, 60 + sellCursor % 7 * 25, 32 + sellCursor / 7 * 25, 16, 16, true);
    } else if ((bagItems != null) && (bagItems[0] != null) && (bagItems[0].length > 0)) {
      drawButtonBox(graphics, 5 + (sellCursor - 21) % 7 * 25, 106 + ((sellCursor - 21) / 7 + sellScroll) * 25, 16, 16, true);
    }

    int itemId = -1;
    if (sellCursor < 21) {
      // A cursor on an empty shop cell leaves itemId at -1, which shows the nothing-selected text.
      if (sellCursor < shopItems.length) {
        itemId = shopItems[sellCursor];
      }
    } else if ((bagItems != null) && (bagItems[0] != null) && (bagItems[0].length > 0) && (sellCursor < bagItems[0].length + 21)) {
      itemId = bagItems[0][(sellCursor - 21)];
    }
    graphics.setColor(16711680);
    if (itemId == -1) {
      MainMIDlet.setColor(graphics, "未选中物品", 16711680, 16777215, textX, textY, 0, 1);
    }
    else {
      Object entry = null;
      if (sellCursor < 21) {
        // Shop items show the full price from itemData column 8. Types below 5 also show the level
        // from column 9.
        String text = "售价:" + itemData[itemId][8];
        if (itemData[itemId][0] < 5) text = text + " 等级:" + itemData[itemId][9];
        MainMIDlet.setColor(graphics, text, 16711680, 16777215, textX, textY, 0, 1);
      } else {
        String text = "不可出售物品";
        // Only types below 7 with a positive price can be sold. They fetch a third of the price,
        // rounded down: 100 gives 33.
        if ((itemData[itemId][0] < 7) && (itemData[itemId][8] > 0)) {
          text = "收价:" + itemData[itemId][8] / 3 + " 拥有:" +
            bagItems[1][(sellCursor - 21)];
        }
        MainMIDlet.setColor(graphics, text, 16711680, 16777215, textX, textY, 0, 1);
      }
      graphics.setColor(0);
      for (int line = 0; line < itemDescriptions[itemId].length; line++)
        graphics.drawString(itemDescriptions[itemId][line], textX, textY + 18 + line * 18, 0);
    }
  }

  void drawFight(Graphics graphics, boolean staticOnly)
  {
    if (graphics == screenParent)
    {
      // step records how far drawing got, so the catch can print where it failed. The exception is
      // swallowed and the frame goes on.
      int step = 0;
      try
      {
        if (fightMap == null)
        {
          graphics.setColor(0);
          graphics.fillRect(0, 0, w, h);
        }
        else
        {
          fightMap.drawMap(graphics, false);
        }
        step = 1;

        // The 48-pixel bottom panel holds HP/MP bars: one column for a single fighter (fightState
        // 0), two columns otherwise.
        drawPanel(graphics, 0, h - 48, w, 48);
        step = 2;

        if (fightState == 0)
        {
          spr_up_down_shadow.drawSequenceFrame(graphics, 18, h - 8, 0);
          spr_op_controlsoff.drawSequenceFrame(graphics, 60, h - 39, 90);
          spr_op_controlsoff.drawSequenceFrame(graphics, 60, h - 24, 90);
        }
        else
        {
          spr_op_controlsoff.drawSequenceFrame(graphics, 37, h - 45, 90);
          spr_op_controlsoff.drawSequenceFrame(graphics, 37, h - 24, 90);
          spr_op_controlsoff.drawSequenceFrame(graphics, 124, h - 45, 90);
          spr_op_controlsoff.drawSequenceFrame(graphics, 124, h - 24, 90);
          spr_up_down_shadow.drawSequenceFrame(graphics, 18, h - 8, 0);
          spr_up_down_shadow.drawSequenceFrame(graphics, w - 18, h - 8, 1);
        }
        step = 4;
        int panelTop = h - 49;
        panelTop += 4;
        step = 5;
        graphics.setClip(0, 0, w, h);
        int barY = h - 49;
        int barX = 35;
        // The gauge track leaves a 35-pixel margin each side. With w 240 it is 170 pixels wide.
        int barWidth = w - barX * 2;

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
        System.out.println("fightCharatorL=" + fightCharatorL.length + ",fightNpcID=" + fightNpcID);
        e.printStackTrace();
      }
    } else {
      graphics.drawImage(this.pixelPool, 0, 0, 0);
    }
    if (staticOnly) return;

    int step = 0;
    try
    {
      step = 2;
      if (fightState == 0)
      {
        drawBarWide(graphics, 64, h - 35, fightMainNpc.hp, fightMainNpc.hpmax);
        drawText(graphics, 76, h - 28, fightMainNpc.hp + "|" + fightMainNpc.hpmax, -1);
        drawBarMedium(graphics, 64, h - 20, fightMainNpc.mp, fightMainNpc.mpmax);
        drawText(graphics, 76, h - 13, fightMainNpc.mp + "|" + fightMainNpc.mpmax, -1);
      }
      else
      {
        drawBarWide(graphics, 41, h - 41, fightMainNpc.hp, fightMainNpc.hpmax);
        drawText(graphics, 50, h - 23, fightMainNpc.hp + "|" + fightMainNpc.hpmax, 0);
        drawBarMedium(graphics, 41, h - 20, fightMainNpc.mp, fightMainNpc.mpmax);
        drawText(graphics, 50, h - 4, fightMainNpc.mp + "|" + fightMainNpc.mpmax, 0);

        drawBarWide(graphics, 128, h - 41, fightChoiceNpc.hp, fightChoiceNpc.hpmax);
        drawText(graphics, 137, h - 23, fightChoiceNpc.hp + "|" + fightChoiceNpc.hpmax, 0);
        drawBarMedium(graphics, 128, h - 20, fightChoiceNpc.mp, fightChoiceNpc.mpmax);
        drawText(graphics, 137, h - 4, fightChoiceNpc.mp + "|" + fightChoiceNpc.mpmax, 0);
      }
      step = 4;
      int panelTop = h - 49;
      panelTop += 4;
      int npcCount = fightCharatorM.length;
      step = 5;
      graphics.setClip(0, 0, w, h);
      int barY = h - 49;
      int barX = 35;
      int barWidth = w - barX * 2;

      // action gauge markers: a full gauge is 2000
      for (int k = 0; k < npcCount; k++)
      {
        if (!fightCharatorM[k].dead) {
          spr_col_char_select.drawSequenceFrame(graphics, barX + barWidth * fightCharatorM[k].actionGauge / 2000, barY + 3, characterData[fightCharatorM[k].characterIndex][4]);
        }
      }
      graphics.setColor(65280);
      if ((fightState == 1) && (!fightChoiceNpc.dead)) {
        spr_col_char_select.drawSequenceFrame(graphics, barX + barWidth * fightChoiceNpc.actionGauge / 2000, barY + 3, characterData[1][4]);
      }
      if (!fightMainNpc.dead) {
        // The main character's marker is shifted 3 pixels left so it stays visible when it
        // overlaps the partner's.
        spr_col_char_select.drawSequenceFrame(graphics, barX - 3 + barWidth * fightMainNpc.actionGauge / 2000, barY + 3, characterData[0][4]);
      }
      step = 9;
      // Drawn from last to first, so earlier entries end up on top. Character index 0 is drawn
      // even when dead.
      for (int k = fightCharatorL.length - 1; k >= 0; k--)
      {
        if ((!fightCharatorL[k].dead) || (fightCharatorL[k].characterIndex == 0))
        {
          step = 10;
          fightCharatorL[k].draw(graphics);
          step = 11;
          if (fightCharatorL[k].characterIndex == 0) {
            step = 11;
            // Enemy shadows are drawn at the position of whichever side owns the turn: main for 0,
            // partner for 1.
            if (turnOwner == 0) {
              for (int n = 0; n < npcCount; n++) {
                if ((fightCharatorM[n].shadow != null) && (fightCharatorM[n].shadow.sequences[fightCharatorM[n].shadow.currentSequenceIndex].length > 0)) {
                  fightCharatorM[n].drawShadow(graphics, mainPosX, mainPosY);
                }
              }
            }
          }
          else if (fightCharatorL[k].characterIndex == 1)
          {
            step = 12;
            if (turnOwner == 1) {
              for (int n = 0; n < npcCount; n++) {
                if ((fightCharatorM[n].shadow != null) && (fightCharatorM[n].shadow.sequences[fightCharatorM[n].shadow.currentSequenceIndex].length > 0)) {
                  fightCharatorM[n].drawShadow(graphics, partnerPosX, partnerPosY);
                }
              }
            }
          }
          else if (fightCharatorL[k] == fightCharatorM[fightNpcID]) {}
        }
      }
      overlayMap.drawMap(graphics, true);
      step = 14;

      // The action prompt only shows once a player gauge is full (2000) and the prompt sprite has
      // moved past its first two sequences.
      if (((fightMainNpc.actionGauge == 2000) || ((fightState != 0) && (fightChoiceNpc.actionGauge == 2000))) && (spr_op_controlsoff.currentSequenceIndex > 1)) {
        spr_op_controlsoff.drawCurrent(graphics, w >> 1, (h >> 1) - 12);
        if ((spr_op_controlsoff.currentSequenceIndex > 2) && (spr_op_controlsoff.currentSequenceIndex < 7)) {
          if (fightMainNpc.actionGauge == 2000) {
            // Frame 77 marks the main character's turn. Frame 78 marks the partner's.
            spr_op_controlsoff.drawSequenceFrame(graphics, w >> 1, (h >> 1) + 78, 77);
          }
          else {
            spr_op_controlsoff.drawSequenceFrame(graphics, w >> 1, (h >> 1) + 78, 78);
          }
        }
      }

      if (fightPhase == 3)
      {
        step = 15;
        // Adding frameCounter % 2 bobs the target pointer by one pixel on alternate frames, over
        // both the enemy and its gauge marker.
        spr_op_controlsoff.drawSequenceFrame(graphics, fightCharatorM[fightNpcID].posX, fightCharatorM[fightNpcID].posY - fightCharatorM[fightNpcID].bodyHeight + frameCounter % 2 - 7, 50);
        spr_op_controlsoff.drawSequenceFrame(graphics, barX + barWidth * fightCharatorM[fightNpcID].actionGauge / 2000, barY - 16 + frameCounter % 2, 50);
      }
      else if ((fightPhase == 4) && targetSelecting || (allyTarget != -1))
      {
        step = 16;
        if (fightMainNpc.actionGauge == 2000)
        {
          step = 17;
          if (allyTarget != -1)
          {
            if (fightState == 0) {
              spr_op_controlsoff.drawSequenceFrame(graphics, mainPosX, mainPosY - fightMainNpc.bodyHeight + frameCounter % 2, 50);
            }
            else if (activeMember == 0) {
              spr_op_controlsoff.drawSequenceFrame(graphics, duoMainPosX, duoMainPosY - fightMainNpc.bodyHeight + frameCounter % 2, 50);
            }
            else
            {
              spr_op_controlsoff.drawSequenceFrame(graphics, partnerPosX, partnerPosY - fightChoiceNpc.bodyHeight + frameCounter % 2, 50);
            }
          }
          else
          {
            spr_op_controlsoff.drawSequenceFrame(graphics, fightCharatorM[fightNpcID].posX, fightCharatorM[fightNpcID].posY - fightCharatorM[fightNpcID].bodyHeight + frameCounter % 2 - 7, 50);
            spr_op_controlsoff.drawSequenceFrame(graphics, barX + barWidth * fightCharatorM[fightNpcID].actionGauge / 2000, barY - 16 + frameCounter % 2, 50);
          }
        }
        else if ((fightState != 0) && (fightChoiceNpc.actionGauge == 2000))
        {
          step = 18;
          // A partner command other than 0, with no ally chosen, points at the enemy. Otherwise
          // the pointer goes to an ally.
          if ((commandCursor != 0) && (allyTarget == -1)) {
            spr_op_controlsoff.drawSequenceFrame(graphics, fightCharatorM[fightNpcID].posX, fightCharatorM[fightNpcID].posY - fightCharatorM[fightNpcID].bodyHeight + frameCounter % 2 - 7, 50);
            spr_op_controlsoff.drawSequenceFrame(graphics, barX + barWidth * fightCharatorM[fightNpcID].actionGauge / 2000, barY - 16 + frameCounter % 2, 50);
          }
          else if (fightState == 0) {
            spr_op_controlsoff.drawSequenceFrame(graphics, mainPosX, mainPosY - fightMainNpc.bodyHeight + frameCounter % 2, 50);
          }
          else if (activeMember == 0) {
            spr_op_controlsoff.drawSequenceFrame(graphics, duoMainPosX, duoMainPosY - fightMainNpc.bodyHeight + frameCounter % 2, 50);
          }
          else {
            spr_op_controlsoff.drawSequenceFrame(graphics, partnerPosX, partnerPosY - fightChoiceNpc.bodyHeight + frameCounter % 2, 50);
          }
        }
      } else if ((fightPhase == 4) && (spr_op_controlsoff.currentSequenceIndex != 7) && (!fightMainNpc.busy) && ((
        (fightState == 0) || (!fightChoiceNpc.busy))))
      {
        step = 19;
        int rowHeight = 17;
        // The last row of each command menu is always drawn as the cancel entry, whatever
        // commandNames holds there.
        int menuTop = h - 49 - rowHeight * commandCounts[commandMenu] - 8;
        // The panel height is rounded up to a multiple of 16. Four rows give 17*4+8 = 76, drawn as
        // 80.
        drawPanel(graphics, w - 70, menuTop, 70, (rowHeight * commandCounts[commandMenu] + 8 + 15) / 16 * 16);

        for (int row = 0; row < commandCounts[commandMenu]; row++)
        {
          if (commandCursor == row) {
            graphics.setColor(16711680);
          } else
            graphics.setColor(16777215);
          if (row == commandCounts[commandMenu] - 1) {
            graphics.drawString("取　　消", w - 35, menuTop + 6 + row * rowHeight, 17);
          } else {
            graphics.drawString(commandNames[commandMenu][row], w - 35, menuTop + 6 + row * rowHeight, 17);
          }
        }

        step = 20;

        if (colorTheme == 0)
        {
          graphics.setColor(12290133);
          graphics.fillRect(0, 0, w, 22);
          graphics.setColor(8997890);
          graphics.drawRect(0, 0, w - 1, 22);
          graphics.setColor(0);
        }
        else
        {
          graphics.setColor(0);
          graphics.fillRect(0, 0, w, 22);
          graphics.setColor(4079166);
          graphics.drawRect(0, 0, w - 1, 22);
          graphics.setColor(16777215);
        }
        // The clip keeps the scrolling text inside the bar. It is reset to the full screen on the
        // next frame at step 5.
        graphics.setClip(2, 0, w - 4, 22);

        // scrolling description of the highlighted command
        graphics.drawString(commandDescriptions[commandMenu][commandCursor], tickerX, 3, 0);

        // The ticker moves 3 pixels per frame. It restarts from the right edge once its full width
        // has passed the left edge.
        tickerX -= 3;
        if (tickerX < -tickerWidth - 3) {
          tickerX = w;
        }
        // frameCounter % 4 / 2 * 2 gives 0,0,2,2, so the cursor arrow jogs 2 pixels every two
        // frames.
        spr_op_controlsoff.drawSequenceFrame(graphics, w - 70 - frameCounter % 4 / 2 * 2, menuTop + 10 + commandCursor * rowHeight, 76);
      }

      step = 21;
    }
    catch (Exception e)
    {
      System.out.println("绘制打斗错误:" + step);
      System.out.println("fightCharatorL=" + fightCharatorL.length + ",fightNpcID=" + fightNpcID);
      e.printStackTrace();
    }
  }

  void drawDialog(Graphics graphics)
  {
    int step = 0;
    try
    {
      // only drawn once the camera has reached its target
      if ((cameraX != cameraTargetX) || (cameraY != cameraTargetY)) return;
      step = 1;
      int panelHeight = 56;
      int top = h - panelHeight;
      int lineHeight = 19;
      drawPanel(graphics, 0, top, w, panelHeight);
      // dialogSpeakers maps the current line to a speaker. That index selects both the face frame
      // and the name.
      spr_up_down_shadow.drawSequenceFrame(graphics, 20, h - (panelHeight - 32) / 2, speakerFaces[dialogSpeakers[dialogIndex]]);
      step = 2;
      MainMIDlet.setColor(graphics, speakerNames[dialogSpeakers[dialogIndex]], 16777215, 0, 2, top, 36, 1);
      step = 3;
      top += 9;
      drawTextLines(graphics, 0, dialogLines, 37, top, lineHeight);
    }
    catch (Exception e)
    {
      System.out.println("drawDialogerro:" + step);
    }
  }

  void drawMedicine(Graphics graphics, boolean staticOnly)
  {
    int step = 0;
    try
    {
      int cellSize = 23;
      if (graphics == screenParent)
      {
        drawBackground(graphics);
        // A 9x5 grid, so at most 45 medicine slots are shown.
        for (int row = 0; row < 5; row++) {
          for (int col = 0; col < 9; col++)
            dialogMenu.drawSequenceFrame(graphics, 21 + col * cellSize, 51 + row * cellSize, 68);
        }
        drawPanel(graphics, 16, 196, w - 32, 96);

        step = 1;
        int textY = 210;
        if (medicineCount <= 0) {
          graphics.setColor(0);
          graphics.drawString("无药品", w >> 1, textY, 17);
        }
        if (menuSource == 8) {
          spr_op_controlsoff.drawSequenceFrame(graphics, w - 28, h, 43);
        } else {
          spr_op_controlsoff.drawSequenceFrame(graphics, w, h, 80);
          spr_op_controlsoff.drawSequenceFrame(graphics, 0, h, 46);
        }

        step = 2;
      }
      else {
        graphics.drawImage(this.pixelPool, 0, 0, 0);
      }
      if (staticOnly) return;
      step = 3;

      for (int row = 0; row < 5; row++) {
        for (int col = 0; col < 9; col++) {
          if (row * 9 + col < medicineCount) {
            // intData_ListBag[2] maps a medicine slot to its index in bagItems. Row 0 of bagItems
            // holds item ids and row 1 holds counts.
            dialogMenu.drawSequenceFrame(graphics, 21 + col * cellSize, 51 + row * cellSize, bagItems[0][intData_ListBag[2][(row * 9 + col)]]);
          }
        }
      }

      // With the confirm box open, the grid cursor is drawn in its other state.
      if (confirmOpen)
        drawButtonBox(graphics, 20 + medicineCursor % 9 * cellSize, 51 + medicineCursor / 9 * cellSize, 17, 17, false);
      else {
        drawButtonBox(graphics, 20 + medicineCursor % 9 * cellSize, 51 + medicineCursor / 9 * cellSize, 17, 17, true);
      }

      step = 4;
      int textY = 210;
      int textX = 28;
      if (medicineCount > 0) {
        int lineHeight = 20;
        if (medicineCursor >= medicineCount) {
          graphics.setColor(0);
          graphics.drawString("未选中药品", textX, textY, 0);
        } else {
          short itemId = bagItems[0][intData_ListBag[2][medicineCursor]];
          graphics.setColor(0);
          graphics.drawString("拥有<" + itemNames[itemId] + ">:" + bagItems[1][intData_ListBag[2][medicineCursor]], textX, textY, 0);
          for (int line = 0; line < itemDescriptions[itemId].length; line++)
            graphics.drawString(itemDescriptions[itemId][line], textX, textY + lineHeight + line * lineHeight, 0);
        }
      } else {
        graphics.setColor(0);
        graphics.drawString("无药品", w >> 1, textY, 17);
      }
      step = 5;
      if (confirmOpen) {
        // intBuffer is blended over the whole screen with alpha to dim the grid behind the confirm
        // choice.
        graphics.drawRGB(intBuffer, 0, w, 0, 0, w, h, true);
        graphics.setClip(0, 0, w, h);
        step = 6;

        spr_up_down_shadow.drawSequenceFrame(graphics, 64, 96, 0);
        spr_op_controlsoff.drawSequenceFrame(graphics, 64, 112, 77);

        spr_up_down_shadow.drawSequenceFrame(graphics, 112, 96, 1);
        spr_op_controlsoff.drawSequenceFrame(graphics, 112, 112, 78);

        // confirmCursor 0 or 1 gives x 46 or 94. Each 36-pixel box is centred on the icon at 64 or
        // 112.
        drawButtonBox(graphics, 46 + confirmCursor * 48, 62, 36, 36, true);
      }
    }
    catch (Exception e)
    {
      System.out.println("drawGame_itemErro=" + step);
    }
  }

  void drawTask(Graphics graphics)
  {
    drawBackground(graphics);
    drawFrame(graphics, 68, 45, 152, 42, 16441775, 12353804);
    drawFrame(graphics, 24, 115, w - 48, 170, 16441775, 12353804);

    spr_up_down_shadow.drawSequenceFrame(graphics, 40, 77, taskFace);

    if ((taskList != null) && (taskList[0] != null)) {
      // The last task in state 0 wins. If none is in state 0, task 0 is shown.
      int taskId = 0;
      // the task whose state is 0 is the one shown
      for (int k = 0; k < taskList[0].length; k++) {
        if (taskList[1][k] == 0)
        {
          taskId = taskList[0][k];
        }
      }
      // Row 6 of intData_ListMission indexes the title text and row 8 the detail text. They are
      // wrapped to 140 and 180 pixels.
      String[] titleLines = MainMIDlet.wrapText(texts[intData_ListMission[6][taskId]], 140, 0, font);
      for (int line = 0; line < titleLines.length; line++)
        MainMIDlet.setColor(graphics, titleLines[line], 0, 8421504, 75, 50 + line * 18, 0, 2);
      String[] detailLines = MainMIDlet.wrapText(texts[intData_ListMission[8][taskId]], 180, 0, font);
      for (int line = 0; line < detailLines.length; line++)
        MainMIDlet.setColor(graphics, detailLines[line], 0, 8421504, 30, 124 + line * 18, 0, 2);
    } else {
      graphics.setColor(0);
      graphics.drawString("当前无任务", 65, 50, 0);
    }

    spr_op_controlsoff.drawSequenceFrame(graphics, w, h, 80);
  }
}
