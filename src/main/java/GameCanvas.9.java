import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Canvas that turns key codes into screen-state changes for menus, saving, dialog, battle and stat
 * allotment. Each branch handles a digit key (50 '2', 52 '4', 54 '6', 56 '8', 53 '5') together
 * with a negative device key code.
 */
class GameCanvas extends Canvas implements Runnable
{
  boolean gameFailed;
  SpriteAnimation buttonSprite;
  String[] saveSlots;
  int slotCount = 4;
  int scrollOffset2;
  int introTimer;
  int stepSize = 8;
  int formation;
  int frameCount;
  Actor currentPage;
  int[] values;
  FightCharacter[] bullets;
  /**
   * In the combat handler, 3 means picking a target for a plain attack and 4 the skill list. It is
   * set from buttonSprite.sequenceIndex, so it runs 3..6 while a command is active.
   */
  int battleState;
  int partyIndex;
  int targetSide;
  FightCharacter boss;
  FightCharacter cursorSprite;
  int[] bonusStats;
  int musicVolume;
  int selectedAction;
  int actionIndex;
  int anchorX;
  int anchorY;
  int itemIndex;
  int lastKey;
  boolean paused;
  boolean busy;
  int actionType = 0;
  int curX;
  int curY;
  int dialogFrameLimit;
  int dialogCursorLimit;
  int actionIndex2;
  short[][] actionTable;
  int battleId = -1;
  int charPos;
  String statusText;
  boolean confirmed;
  int messageIndex;
  int ammo;
  String[][] bloodTexts;
  String[][] bloodPrefixes;
  short[][][] animTable;
  int hasSaveSlot;
  int frameCounter2;
  boolean cheatActive;
  int cooldown;
  boolean loadAstrals;
  int attackPower;
  String[] menuLabels;
  String[][] displayText;
  int scrollSpeed;
  boolean autoAttack;
  int[] baseStats;
  int menuCursor;
  int alertLevel;
  int health;
  int[] astralData;
  String[] texts;
  String[] labels;
  String[] archiveNames;
  short[][] mapData;
  short[][] itemData;
  int dialogCursor;
  int dialogIndex;
  String[] dialogLines;
  int lineIndex;
  int charIndex;
  Actor defaultSave;
  Actor fightScene;
  int nodeParamA;
  int nodeParamB;
  int endX;
  int counter;
  int[] hpBonus;
  int[] angles;
  int[] atkStats;
  int[] bodyIds;
  int[] bonusValues;
  int animTick;
  boolean dialogActive;
  String[][] dialogLines2;
  /**
   * Grid index 0..8 in a three-column layout. Entering the save screen with it at 4 puts that
   * screen in load mode.
   */
  int selectedCell;
  int loadProgress;
  boolean active;
  boolean detailView;
  boolean forceLoad;
  boolean drawing;
  static Font font;
  Random random;
  final int screenHeight;
  int screenState;
  int menuState;
  int tick;
  final int screenWidth;

  void handleOptionKey(int paramInt)
  {
    if (!this.active)
      return;
    if (this.detailView)
    {
      switch (paramInt)
      {
        case -5:
        case -6:
        case 53:
          switch (this.selectedCell)
          {
            case 0:
              this.drawing = true;
              this.charPos = 0;
              this.loadProgress = 9;
              setState(6);

              break;
            case 1:
              this.attackPower = 1;
              setState(1);

              break;
            case 2:
              setState(-1);

              break;
            case 3:
              // Sound is either off or at 80; pressing toggles between the two.
              if (MainMIDlet.soundVolume == 0)
              {
                MainMIDlet.soundVolume = 80;
              }
              else
              {
                MainMIDlet.soundVolume = 0;
              }

              break;
            case 4:
              this.menuLabels = this.displayText[1];
              this.scrollOffset2 = 50;
              setState(4);

              break;
            case 5:
              this.menuLabels = this.displayText[0];
              this.scrollOffset2 = 50;
              setState(3);

              break;
            case 6:
              setState(-4);
          }

          break;
        case -4:
        case 54:
          // Moves right and wraps within the row. For example, 5 becomes 6, which is past 5/3*3+2
          // = 5, so it goes back to 3. The detail view has only cells 0..6, so the stray cells 7
          // and 8 are folded back onto 6.
          this.selectedCell = (this.selectedCell + 1 > this.selectedCell / 3 * 3 + 2 ? this.selectedCell / 3 * 3 : this.selectedCell + 1);

          if (this.selectedCell == 7)
            this.selectedCell -= 1;

          break;
        case -3:
        case 52:
          // Moves left and wraps within the row. From 6 this gives 8, which is then pulled back to
          // 6, the only cell in the bottom row.
          this.selectedCell = (this.selectedCell - 1 < this.selectedCell / 3 * 3 ? this.selectedCell / 3 * 3 + 2 : this.selectedCell - 1);

          if (this.selectedCell == 8)
            this.selectedCell -= 2;

          break;
        case -2:
        case 56:
          // Moves down and wraps to the top row. From 4 this gives 7, which is past the last cell,
          // so it becomes 1.
          this.selectedCell = (this.selectedCell + 3 > 8 ? this.selectedCell - 6 : this.selectedCell + 3);

          if ((this.selectedCell == 7) || (this.selectedCell == 8))
            this.selectedCell -= 6;

          break;
        case -1:
        case 50:
          // Moves up and wraps to the bottom row. From 1 this gives 7, which is reduced to 4.
          this.selectedCell = (this.selectedCell - 3 < 0 ? this.selectedCell + 6 : this.selectedCell - 3);

          if ((this.selectedCell == 7) || (this.selectedCell == 8))
            this.selectedCell -= 3;
      }

    }
    else if ((paramInt == 53) || (paramInt == -5))
    {
      setState(0);
    }
  }

  void handleMenuKey(int paramInt) {
    switch (paramInt)
    {
      case -5:
      case -6:
      case 53:
        switch (this.selectedCell)
        {
          case 0:
            // After a game over, only loading, sound, the two text pages and exit stay usable.
            if (this.gameFailed)
            {
              pushMessage("游戏失败，请选择读档重新开始游戏。");

              break;
            }

            this.anchorY = 0;

            // With formation 0 the stat page opens directly on defaultSave; otherwise state 13 is
            // entered first.
            if (this.formation == 0)
            {
              this.currentPage = this.defaultSave;
              resetSelection();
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
              pushMessage("游戏失败，请选择读档重新开始游戏。");

              break;
            }

            this.itemIndex = 0;
            setState(14);

            break;
          case 2:
            if (this.gameFailed)
            {
              pushMessage("游戏失败，请选择读档重新开始游戏。");

              break;
            }

            // health holds the state to return to when state 11 is closed.
            this.health = this.screenState;
            setState(11);

            break;
          case 3:
            if (this.gameFailed)
            {
              pushMessage("游戏失败，请选择读档重新开始游戏。");

              break;
            }
            // attackPower is the slot index on the save screen. Saving starts at slot 1, and
            // loading starts at slot 0 with selectedCell still 4.
            this.attackPower = 1;
            setState(1);

            break;
          case 4:
            this.attackPower = 0;
            setState(1);

            break;
          case 5:
            if (MainMIDlet.soundVolume == 0)
            {
              MainMIDlet.soundVolume = 80;
            }
            else
            {
              MainMIDlet.soundVolume = 0;
            }

            break;
          case 6:
            this.menuLabels = this.displayText[1];
            this.scrollOffset2 = 50;
            setState(4);

            break;
          case 7:
            this.menuLabels = this.displayText[0];
            this.scrollOffset2 = 50;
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
        // The right soft key returns to the screen the menu was opened from, except after a game
        // over.
        if (this.gameFailed)
          break;

        setState(this.menuState);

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
        // Slot 0 starts from scratch through the loading state 6 instead of reading a record.
        if (this.attackPower == 0)
        {
          this.drawing = true;
          this.charPos = 0;
          this.loadProgress = 9;
          setState(6);

          break;
        }

        // Save mode applies unless the screen was entered from menu cell 4 or forceLoad is set.
        if ((this.selectedCell != 4) && (!this.forceLoad))
        {
          saveRecord();
          setState(this.menuState);
          pushMessage("保存成功");

          break;
        }

        // Each slot takes two entries in saveSlots, so slot n starts at index 2n.
        if (this.saveSlots[this.attackPower * 2] != "")
        {
          this.drawing = true;
          this.loadAstrals = true;
          this.charPos = 0;
          this.loadProgress = 9;
          // The record name is the fixed prefix followed by the slot number, passed through
          // MainMIDlet.encode. A leading 0 in the loaded data turns the extra load off.
          this.astralData = MainMIDlet.loadInts(MainMIDlet.encode(new StringBuffer().append("GCJZNLS").append(this.attackPower).toString()), 2);
          if (this.astralData[0] == 0)
            this.loadAstrals = false;
          setState(6);
        }

        break;
      case -2:
      case 56:
        // slot 0 can only be picked when loading
        if (this.selectedCell == 4)
        {
          this.attackPower = (this.attackPower + 1 > this.slotCount - 1 ? 0 : this.attackPower + 1);

          break;
        }
        this.attackPower = (this.attackPower + 1 > this.slotCount - 1 ? 1 : this.attackPower + 1);

        break;
      case -1:
      case 50:
        if (this.selectedCell == 4)
        {
          this.attackPower = (this.attackPower - 1 < 0 ? this.slotCount - 1 : this.attackPower - 1);

          break;
        }
        this.attackPower = (this.attackPower - 1 < 1 ? this.slotCount - 1 : this.attackPower - 1);
    }
  }

  void handleScrollKey(int key) {
    switch (key)
    {
      case -7:
      case -11:
        setState(0);

        break;
      case -2:
      case 56:
        // A negative speed scrolls the text one way and a positive speed the other; the key only
        // sets the direction and speed.
        this.scrollSpeed = -8;
        break;
      case -1:
      case 50:
        this.scrollSpeed = 8;
    }
  }

  void handleBattleKey(int paramInt)
  {
    if (this.dialogActive) {
      // While a status line is typing out, fire jumps straight to its end and the key is used up.
      if ((paramInt == -5) || (paramInt == 53))
        this.charPos = this.statusText.length();
      return;
    }
    // Input is ignored for the first animation ticks and after a game over.
    if ((this.animTick < 2) || (this.gameFailed))
      return;
    if (this.busy)
    {
      if (this.confirmed)
        return;

      switch (paramInt)
      {
        case -5:
        case -6:
        case 53:
          // Action 128 does not run a table row. It opens the save screen in load mode at slot 0.
          if (this.actionIndex2 == 128)
          {
            this.attackPower = 0;
            this.selectedCell = 4;
            setState(1);
          }
          else
          {
            // Columns 8..11 of the action row give the battle id and its parameters. They must be
            // copied before endAction and setState(7).
            this.endX = this.actionTable[this.actionIndex2][11];
            this.nodeParamA = this.actionTable[this.actionIndex2][9];
            this.nodeParamB = this.actionTable[this.actionIndex2][10];
            this.battleId = this.actionTable[this.actionIndex2][8];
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
      switch (paramInt)
      {
        case -6:
        case -11:
          if ((!this.gameFailed) && (!this.busy))
          {
            // The current state is stored so that the menu's right soft key can return to it.
            this.menuState = this.screenState;
            this.selectedCell = 0;
            this.archiveNames = GameData.archiveNames;
            this.labels = GameData.labels;
            setState(0);
          }
          break;
        case -7:
          this.health = this.screenState;
          setState(11);
      }

      // The key reaches defaultSave only once the cursor has reached its limits.
      if ((this.curX == this.dialogFrameLimit) && (this.curY == this.dialogCursorLimit))
        this.defaultSave.handleKey(paramInt);
    }
  }

  void advanceDialog(int paramInt)
  {
    // Dialog is shown two lines per page. A block of 5 lines gives pages of 2, 2 and 1.
    int i = 2;

    if ((paramInt == -5) || (paramInt == 53) || (paramInt == -2) || (paramInt == 56))
    {
      // The first press shows the whole page, and a press on a fully shown page turns the page.
      if ((this.lineIndex == this.dialogLines.length - 1) && (this.charIndex == this.dialogLines[this.lineIndex].length()))
      {
        this.dialogCursor += i;
        this.charIndex = 0;
        this.lineIndex = 0;
        if (this.dialogCursor >= this.dialogLines2[this.dialogIndex].length)
        {
          this.dialogIndex += 1;
          // After the last block the counters reset to 0, any running action is ended, and the
          // screen goes to state 7.
          if (this.dialogIndex == this.dialogLines2.length)
          {
            this.dialogIndex -= 1;
            this.dialogCursor -= i;
            this.dialogIndex = 0;
            this.dialogCursor = 0;
            if (this.busy)
            {
              endAction();
            }
            this.screenState = 7;
            return;
          }
          this.dialogCursor = 0;
        }
        // The page holds two lines, or fewer if the block has fewer left.
        this.dialogLines = new String[this.dialogLines2[this.dialogIndex].length - this.dialogCursor > i ? i : this.dialogLines2[this.dialogIndex].length - this.dialogCursor];

        for (int j = 0; j < this.dialogLines.length; j++)
          this.dialogLines[j] = this.dialogLines2[this.dialogIndex][(this.dialogCursor + j)];
      }
      else
      {
        this.lineIndex = (this.dialogLines.length - 1);
        this.charIndex = this.dialogLines[this.lineIndex].length();
      }
    }
  }

  void handleCombatKey(int key) {
    if ((key == -7) || (key == -11))
    {
      // The back keys undo one level at a time: item target first, then attack target, then skill
      // target, then the skill list.
      if (this.anchorX != -1)
      {
        this.anchorX = -1;
      }
      else if (this.battleState == 3)
      {
        this.battleState = 0;
      }
      else if (this.battleState == 4)
      {
        if (this.autoAttack)
        {
          this.autoAttack = false;
        }
        else
        {
          this.battleState = 0;
        }
      }
    }

    // The rest only runs while cheatActive is set and a command (sequence 3..6) is active.
    if ((!this.cheatActive) || (this.buttonSprite.sequenceIndex <= 2) || (this.buttonSprite.sequenceIndex >= 7))
      return;

    if (this.battleState == 3) {
      switch (key) {
        case -4:
        case 54:
        case -2:
        case 56:
          // This direction moves to the next entry without checking hp, while the opposite
          // direction skips fallen ones.
          this.partyIndex = ((this.partyIndex + 1 == this.bullets.length) ? 0 : this.partyIndex + 1);

          break;
        case -5:
        case 53:
          this.buttonSprite.setSequence(7);
          break;
        case -3:
        case 52:
        case -1:
        case 50:
          // This loop never ends unless bullets holds at least one entry with hp above 0.
          do {
            this.partyIndex = ((this.partyIndex - 1 < 0) ? this.bullets.length - 1 : this.partyIndex - 1);
          }
          while (this.bullets[this.partyIndex].hp <= 0);
      }

    }
    else if (this.battleState == 4) {
      if (this.autoAttack) {
        switch (key) {
          case -4:
          case 54:
          case -2:
          case 56:
            // Each move flips targetSide and steps to the next living entry in bullets.
            this.targetSide = (this.targetSide == 0 ? 1 : 0);

            do {
              this.partyIndex = ((this.partyIndex + 1 == this.bullets.length) ? 0 : this.partyIndex + 1);
            }
            while (this.bullets[this.partyIndex].hp <= 0);
            break;
          case -5:
          case 53:
            // With formation 0 there is only one side to pick from.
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
              this.partyIndex = ((this.partyIndex - 1 < 0) ? this.bullets.length - 1 : this.partyIndex - 1);
            }
            while (this.bullets[this.partyIndex].hp <= 0);
        }

      }
      else if ((key == -1) || (key == 50)) {
        // The skill list has baseStats[cooldown] entries and wraps around. The last entry shows no
        // damage line.
        this.menuCursor = (this.menuCursor - 1 < 0 ? this.baseStats[this.cooldown] - 1 : this.menuCursor - 1);
        if (this.menuCursor < this.baseStats[this.cooldown] - 1)
        {
          FightCharacter character = this.boss;
          if (this.cooldown == 1) character = this.cursorSprite;
          // Damage shown is base + level*3/10 + base*level*(level-req)/1000, using integer
          // division. With base 20, level 10 and req 5 this gives 20 + 3 + 1 = 24. cooldown 1 uses
          // cursorSprite's level; any other value uses boss's.
          this.bloodTexts[this.cooldown][this.menuCursor] = new StringBuffer().append(this.bloodPrefixes[this.cooldown][this.menuCursor]).append(this.animTable[this.cooldown][this.menuCursor][1] + character.level * 3 / 10 + this.animTable[this.cooldown][this.menuCursor][1] * character.level * (character.level - this.animTable[this.cooldown][this.menuCursor][0]) / 1000).append("点血。").toString();
        }

        // The line starts scrolling 50 pixels left of the right edge, and ammo keeps its pixel
        // width.
        this.messageIndex = (this.screenWidth - 50);
        this.ammo = font.stringWidth(this.bloodTexts[this.cooldown][this.menuCursor]);
      }
      else if ((key == -2) || (key == 56)) {
        this.menuCursor = (this.menuCursor + 1 == this.baseStats[this.cooldown] ? 0 : this.menuCursor + 1);
        if (this.menuCursor < this.baseStats[this.cooldown] - 1)
        {
          FightCharacter character = this.boss;
          if (this.cooldown == 1) character = this.cursorSprite;
          this.bloodTexts[this.cooldown][this.menuCursor] = new StringBuffer().append(this.bloodPrefixes[this.cooldown][this.menuCursor]).append(this.animTable[this.cooldown][this.menuCursor][1] + character.level * 3 / 10 + this.animTable[this.cooldown][this.menuCursor][1] * character.level * (character.level - this.animTable[this.cooldown][this.menuCursor][0]) / 1000).append("点血。").toString();
        }

        this.messageIndex = (this.screenWidth - 50);
        this.ammo = font.stringWidth(this.bloodTexts[this.cooldown][this.menuCursor]);
      }
      else if ((key == -5) || (key == 53)) {
        // the last entry of the skill list backs out of the menu
        if (this.menuCursor == this.baseStats[this.cooldown] - 1) {
          this.battleState = -1;
        }
        else
        {
          this.autoAttack = true;
          this.targetSide = 0;
          // The mp cost in column 2 is only checked when the acting character's cooldown is 2000.
          if (this.boss.cooldown == 2000) {
            if (this.boss.mp < this.animTable[0][this.menuCursor][2]) {
              this.autoAttack = false;
              pushMessage("内力不足");
              this.introTimer = 4;
            }
            else
            {
              int i = 0;
              // This counts living enemies. Scanning down leaves partyIndex on the lowest living
              // index, and with exactly one the target choice is skipped.
              for (int j = this.bullets.length - 1; j >= 0; j--) {
                if (this.bullets[j].hp > 0) {
                  this.partyIndex = j;
                  i++;
                }
              }
              if (i == 1) {
                this.autoAttack = false;
                this.buttonSprite.setSequence(7);
              }
            }
          }
          else if ((this.formation != 0) && (this.cursorSprite.cooldown == 2000)) {
            if (this.cursorSprite.mp < this.animTable[1][this.menuCursor][2]) {
              this.autoAttack = false;
              pushMessage("内力不足");
              this.introTimer = 4;
            }
            else
            {
              int i = 0;
              for (int j = this.bullets.length - 1; j >= 0; j--) {
                if (this.bullets[j].hp > 0) {
                  this.partyIndex = j;
                  i++;
                }
              }
              if (i == 1) {
                this.autoAttack = false;
                this.buttonSprite.setSequence(7);
              }
            }
          }
        }
      }
    }
    else if (this.anchorX != -1)
    {
      switch (key) {
        case -4:
        case 54:
        case -2:
        case 56:
          this.targetSide = (this.targetSide == 0 ? 1 : 0);
          // targetSide 0 is boss and 1 is cursorSprite. A fallen character can only be picked by
          // an item whose type column 7 is 2. If boss is down, the choice goes to 1 even with
          // formation 0.
          if (this.formation == 0)
            this.targetSide = 0;
          else if ((this.cursorSprite.hp <= 0) && (this.itemData[this.anchorX][7] != 2))
            this.targetSide = 0;
          if ((this.boss.hp <= 0) && (this.itemData[this.anchorX][7] != 2))
            this.targetSide = 1;
          break;
        case -5:
        case 53:
          if (this.formation == 0)
            this.targetSide = 0;
          else if ((this.cursorSprite.hp <= 0) && (this.itemData[this.anchorX][7] != 2))
            this.targetSide = 0;
          if ((this.boss.hp <= 0) && (this.itemData[this.anchorX][7] != 2))
            this.targetSide = 1;
          // hp is read before useItem so that a revive from 0 or below can be seen afterwards.
          int hpBefore = this.boss.hp;
          if (this.targetSide == 1) {
            hpBefore = this.cursorSprite.hp;
          }
          useItem(this.anchorX, 0, this.targetSide);

          // a reviving item brings a fallen character back on its feet
          if (this.itemData[this.anchorX][7] == 2)
          {
            if (this.targetSide == 0) {
              if (hpBefore <= 0)
                this.boss.setAction(0);
            }
            else if (hpBefore <= 0) {
              this.cursorSprite.setAction(0);
            }
          }
          this.anchorX = -1;
          this.buttonSprite.setSequence(7);
          break;
        case -3:
        case 52:
        case -1:
        case 50:
          this.targetSide = (this.targetSide == 0 ? 1 : 0);
          if (this.formation == 0)
            this.targetSide = 0;
          else if ((this.cursorSprite.hp <= 0) && (this.itemData[this.anchorX][7] != 2))
            this.targetSide = 0;
          if ((this.boss.hp <= 0) && (this.itemData[this.anchorX][7] != 2))
            this.targetSide = 1;
      }
    }
    else
    {
      switch (key) {
        case -3:
        case 52:
          // Commands cycle through sequences 3..6 in both directions.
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
          // The chosen sequence becomes the battle state: 3 attack, 4 skills, 5 items, 6 escape.
          this.battleState = this.buttonSprite.sequenceIndex;
          this.autoAttack = false;
          this.menuCursor = 0;

          if (this.buttonSprite.sequenceIndex == 3) {
            int i = 0;
            for (int j = this.bullets.length - 1; j >= 0; j--) {
              if (this.bullets[j].hp > 0) {
                this.partyIndex = j;
                i++;
              }
            }
            // With only one living enemy, the target step is skipped and battleState becomes 30.
            if (i == 1) {
              this.buttonSprite.setSequence(7);
              this.battleState = 30;
            }
          }
          else if (this.buttonSprite.sequenceIndex == 4) {
            // Fewer than two entries means only the back entry exists, so there are no skills.
            if (this.baseStats[this.cooldown] < 2)
            {
              pushMessage("目前无招式");
              this.introTimer = 4;
              this.battleState = -1;
            }
            else
            {
              if (this.menuCursor < this.baseStats[this.cooldown] - 1)
              {
                FightCharacter character = this.boss;
                if (this.cooldown == 1) character = this.cursorSprite;
                this.bloodTexts[this.cooldown][this.menuCursor] = new StringBuffer().append(this.bloodPrefixes[this.cooldown][this.menuCursor]).append(this.animTable[this.cooldown][this.menuCursor][1] + character.level * 3 / 10 + this.animTable[this.cooldown][this.menuCursor][1] * character.level * (character.level - this.animTable[this.cooldown][this.menuCursor][0]) / 1000).append("点血。").toString();
              }

              this.messageIndex = (this.screenWidth - 50);
              this.ammo = font.stringWidth(this.bloodTexts[this.cooldown][this.menuCursor]);
            }
          } else if (this.buttonSprite.sequenceIndex == 5) {
            // A living default target is chosen before the item screen opens, and alertLevel keeps
            // the state to return to.
            if (this.formation == 0)
              this.targetSide = 0;
            else if (this.cursorSprite.hp <= 0) {
              this.targetSide = 0;
            }
            if (this.boss.hp <= 0) {
              this.targetSide = 1;
            }
            this.actionIndex = 0;
            this.alertLevel = this.screenState;
            setState(10);
          } else if (this.buttonSprite.sequenceIndex == 6) {
            // escape succeeds half the time, never against this kind of foe
            if ((this.random.nextInt() >>> 1) % 2 != 0) {
              if (this.defaultSave.info.kind != 2)
              {
                setState(7);

                return;
              }
            }
            pushMessage("逃跑失败");
            this.buttonSprite.setSequence(7);
            this.introTimer = 4;
          }
      }
    }
  }

  void handleStatKey(int key) {
    switch (key)
    {
      case -4:
      case 54:
        // bonusStats 0..3 are the per-stat allotments and index 4 is the pool of unspent points. A
        // point moves only if its source is above 0.
        if (this.bonusStats[4] > 0)
        {
          int[] stats = this.bonusStats;
          stats[this.musicVolume] += 1;
          this.bonusStats[4] -= 1;
        }
        // selectedAction marks which arrow was pressed, 6 for right and 4 for left.
        this.selectedAction = 6;

        break;
      case -3:
      case 52:
        if (this.bonusStats[this.musicVolume] > 0)
        {
          int[] stats = this.bonusStats;
          stats[this.musicVolume] -= 1;
          this.bonusStats[4] += 1;
        }
        this.selectedAction = 4;

        break;
      case -2:
      case 56:
        // musicVolume is used here as the stat row index, wrapping over 0..3.
        this.musicVolume = (this.musicVolume + 1 == 4 ? 0 : this.musicVolume + 1);

        break;
      case -1:
      case 50:
        this.musicVolume = (this.musicVolume - 1 == -1 ? 3 : this.musicVolume - 1);

        break;
      case -11:
      case -7:
        // Allotments are added to the hero at anchorY, and the unspent pool is stored for later.
        this.hpBonus[this.anchorY] += this.bonusStats[0];
        this.angles[this.anchorY] += this.bonusStats[1];
        this.atkStats[this.anchorY] += this.bonusStats[2];
        this.bodyIds[this.anchorY] += this.bonusStats[3];
        this.bonusValues[this.anchorY] = this.bonusStats[4];

        // When lastKey is 8, defaultSave is handled while hasSaveSlot is set, then fightScene if
        // frameCounter2 is non-zero; otherwise the screen goes to state 7.
        if (this.lastKey == 8) {
          if (this.hasSaveSlot != 0) {
            this.defaultSave.setCount(this.defaultSave.count);
            this.hasSaveSlot = 0;

            if (this.frameCounter2 == 0)
            {
              setState(7);


            }
            else
            {
              this.currentPage = this.fightScene;
              this.anchorY = 1;
              resetSelection();
              setState(2);
              // This is set again after setState(2) so that the next confirm comes back to this
              // branch.
              this.lastKey = 8;
            }
          }
          else {
            this.fightScene.setCount(this.fightScene.count);
            this.frameCounter2 = 0;
            setState(7);
          }
        } else {
          restoreHero(this.currentPage);

          if (this.formation == 0)
            setState(0);
          else
            setState(13);
        }
    }
  }
}
