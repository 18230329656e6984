import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

    // ==== instance fields ====
    private LogoScreen dataLoader;
    boolean hasSaveData;
    Image backBuffer2 = null;
    byte[][] pendingData;
    int chapter;
    int[] backgroundMap;
    // fade overlay colours, from transparent to opaque white
    int[] alphaLevels = {16777215, 872415231, 1728053247, -1711276033, -855638017, -1};
    String[][] messageLines;
    boolean gameFailed;
    int menuSelection;
    int menuHeight = 160;
    /**
     * 160 / 4 = 40 per step.
     */
    int menuItemHeight = menuHeight / 4;
    boolean showMenu = true;
    SpriteAnimation buttonSprite;
    int dlgX;
    int dlgY;
    int dlgWidth;
    int dlgHeight;
    String[] saveSlots;
    int slotCount = 4;
    Date date;
    Calendar calendar;
    int time;
    int shapeCycle;
    int messagePage;
    int maxVisibleItems = 8;
    SpriteAnimation dialogMenu;
    SpriteAnimation arrowSprite;
    int formation;
    int scrollOffset;
    int fallbackIndex;
    int fightEndFlag;
    int[][] spareItems;
    int[] itemCounts;
    int[] spareCounts;
    Actor selectedActor;
    int statusText;
    int itemOffset;
    Combatant[] bullets;
    int menuSelection2;
    Combatant mainCharacter;
    Combatant partnerFighter;
    int defaultSave;
    int screen2State;
    int anchorY;
    int itemIndex;
    boolean debugMemory;
    int totalMemory = 0;
    int freeMemory = 0;
    int dragDistance;
    int messageBoxHeight;
    int messageAreaHeight;
    boolean dirty;
    boolean needsRedraw;
    int gameMode;
    boolean gameOver;
    int lastState;
    boolean needsRedraw2;
    boolean busy;
    int actionType = 0;
    int dialogFrameLimit;
    int dialogCursorLimit;
    int curX;
    int curY;
    int fightScene;
    int speed;
    int stepCount;
    int nextSceneId = -1;
    int dialogIndex;
    String dialogText;
    boolean checkpointed;
    boolean confirmed;
    int pendingEventId = -1;
    int hasSaveSlot;
    int hasSaveSlot2;
    short[][] grid;
    int attackPower;
    String[] menuLabels;
    int pageCount;
    int[] config;
    String[] labels;
    String[] archiveNames;
    short[][] inventory;
    short[] currencyMap;
    short[][] cellData;
    short[][] itemStats;
    int risk;
    int lineIndex;
    int charIndex;
    int[][][] animFrames;
    String[][] itemDescriptions;
    Actor currentPage;
    Actor saveScene;
    Actor fightScene2;
    int curX2;
    int[] ammoTable;
    int[] weaponIds;
    int[] helmetIds;
    int[] amuletSlots;
    int[] bootIds;
    int[] moneyMap;
    short[][] itemLookup;
    TileMap cameraPos;
    TileMap cameraTarget;
    Image backBuffer;
    Graphics screenGraphics;
    int currentSceneId;
    int animTick;
    boolean dialogActive;
    String[][] dialogLines2;
    boolean frozen;
    int selectedCell;
    boolean active;
    boolean ready;
    boolean detailView;
    final int lineSpacing;
    int screenState;
    int cancelState;
    MainMIDlet midlet;
    boolean paused;
    boolean autoRepeat;
    final int screenWidth;
    int screenHeight;
    boolean keyWasReleased;
    boolean keyMapVisible;
    int keyMapState;

    void drawEquipPanel(Graphics g, boolean isAnimating) {
        // Drawing to screenGraphics renders the static part into the back buffer; any other target
        // gets that buffer blitted and the changing parts drawn on top.
        if (g == screenGraphics) {
            drawBackground(g);
            buttonSprite.drawSequenceFrame(g, screenWidth >> 1, screenHeight >> 1, 49);
            arrowSprite.drawSequenceFrame(g, 48, 170, anchorY);
            buttonSprite.drawSequenceFrame(g, 85, 168, 77 + anchorY);

            // current stats of the selected character
            int indent = 70;
            int y = 60;
            int lineGap = 24;
            drawNumberText(g, indent, y, "" + selectedActor.attack, 0);
            y += lineGap;
            drawNumberText(g, indent, y, "" + selectedActor.defense, 0);
            y += lineGap;
            drawNumberText(g, indent, y, "" + selectedActor.dexterity, 0);
            y += lineGap;
            drawNumberText(g, indent, y, "" + selectedActor.magic, 0);

            drawPanel(g, 16, 209, screenWidth - 32, 96);

            // frames of the five equipment slots
            int slotX = 115;
            int slotY = 64;
            drawFrame(g, slotX + 2, slotY, 16, 16, 12353804, 16441775);
            drawFrame(g, slotX + 43, slotY + 37, 16, 16, 12353804, 16441775);
            drawFrame(g, slotX + 78, slotY + 77, 16, 16, 12353804, 16441775);
            drawFrame(g, slotX + 88, slotY + 22, 16, 16, 12353804, 16441775);
            drawFrame(g, slotX + 62, slotY + 2, 16, 16, 12353804, 16441775);
            // Without spares the equipped items and the message are part of the static picture;
            // with spares they are drawn each frame with the compared slot highlighted.
            if (spareCounts[anchorY] <= 0) {
                dialogMenu.drawSequenceFrame(g, slotX + 2, slotY, weaponIds[anchorY]);
                dialogMenu.drawSequenceFrame(g, slotX + 62, slotY + 2, helmetIds[anchorY]);
                dialogMenu.drawSequenceFrame(g, slotX + 43, slotY + 37, ammoTable[anchorY]);
                dialogMenu.drawSequenceFrame(g, slotX + 88, slotY + 22, amuletSlots[anchorY]);
                dialogMenu.drawSequenceFrame(g, slotX + 78, slotY + 77, bootIds[anchorY]);
                g.setColor(0);
                g.drawString("无后备装备", screenWidth >> 1, 223, 17);
            }

            buttonSprite.drawSequenceFrame(g, screenWidth, screenHeight, 80);
            buttonSprite.drawSequenceFrame(g, 0, screenHeight, 46);
        } else {
            g.drawImage(backBuffer, 0, 0, 0);
        }

        // During a transition only the static part is wanted, since it is drawn into the back
        // buffer behind the overlay.
        if (isAnimating) {
            return;
        }
        int lineGap = 24;
        if (spareCounts[anchorY] > 0) {
            // row of spare items that can be equipped
            int listX = screenWidth - (spareCounts[anchorY] > maxVisibleItems ? maxVisibleItems : spareCounts[anchorY]) * 17 >> 1;
            int listY = 182;
            // scrollOffset is zero or negative, so i is the real spare index and column its
            // visible position; at most maxVisibleItems are drawn.
            for (int i = -scrollOffset; i < spareCounts[anchorY] && i < -scrollOffset + maxVisibleItems; i++) {
                int column = i + scrollOffset;
                short item = itemLookup[0][spareItems[anchorY][i]];
                // Stat 9 is the required level; frame 68 marks a spare the character can wear, 69
                // one it cannot.
                if (selectedActor.level >= itemStats[item][9]) {
                    dialogMenu.drawSequenceFrame(g, listX + column * 17, listY, 68);
                } else {
                    dialogMenu.drawSequenceFrame(g, listX + column * 17, listY, 69);
                }
                dialogMenu.drawSequenceFrame(g, listX + column * 17, listY, item);
            }
            // Arrows appear only when the row scrolls: left when scrolled, right while items
            // remain past the visible end.
            if (spareCounts[anchorY] > maxVisibleItems) {
                g.setColor(65280);
                if (scrollOffset < 0) {
                    buttonSprite.drawSequenceFrame(g, 16, listY + 9, 75);
                }
                if (maxVisibleItems - scrollOffset < spareCounts[anchorY]) {
                    buttonSprite.drawSequenceFrame(g, screenWidth - 16, listY + 9, 76);
                }
            }
            short item = itemLookup[0][spareItems[anchorY][fallbackIndex]];
            g.setColor(0);
            for (int i = 0; i < itemDescriptions[item].length; i++) {
                g.drawString(itemDescriptions[item][i], 26, 223 + i * 20, 0);
            }
            drawCursor(g, listX + (fallbackIndex + scrollOffset) * 17, listY, 17, 17, true);

            // stat differences against the item currently worn in the same slot
            int diffX = 90;
            int y = 60;
            // Item types 0 and 1 both compare against the weapon slot, since no branch below
            // handles them.
            int equipped = weaponIds[anchorY];
            if (itemStats[item][0] == 2) {
                equipped = helmetIds[anchorY];
            } else if (itemStats[item][0] == 3) {
                equipped = ammoTable[anchorY];
            } else if (itemStats[item][0] == 4) {
                equipped = amuletSlots[anchorY];
            } else if (itemStats[item][0] == 5) {
                equipped = bootIds[anchorY];
            }
            int diff = itemStats[item][1] - itemStats[equipped][1];
            if (diff < 0) {
                drawNumberText(g, diffX, y, "" + diff, 0);
            } else if (diff > 0) {
                drawNumberText(g, diffX, y, "+" + diff, 0);
            } else {
                drawNumberText(g, diffX, y, "+0", 0);
            }
            y += lineGap;
            diff = itemStats[item][2] - itemStats[equipped][2];
            if (diff < 0) {
                drawNumberText(g, diffX, y, "" + diff, 0);
            } else if (diff > 0) {
                drawNumberText(g, diffX, y, "+" + diff, 0);
            } else {
                drawNumberText(g, diffX, y, "+0", 0);
            }
            y += lineGap;
            // The rows show attack, defense, dexterity and magic, so item stats 4 and 3 are taken
            // in that order here.
            diff = itemStats[item][4] - itemStats[equipped][4];
            if (diff < 0) {
                drawNumberText(g, diffX, y, "" + diff, 0);
            } else if (diff > 0) {
                drawNumberText(g, diffX, y, "+" + diff, 0);
            } else {
                drawNumberText(g, diffX, y, "+0", 0);
            }
            y += lineGap;
            diff = itemStats[item][3] - itemStats[equipped][3];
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
            dialogMenu.drawSequenceFrame(g, slotX + 2, slotY, weaponIds[anchorY]);
            // The outline colours are swapped to highlight the slot the selected spare would
            // replace.
            if (itemStats[item][0] == 0 || itemStats[item][0] == 1) {
                drawFrame(g, slotX + 2, slotY, 16, 16, 16441775, 12353804);
            }
            dialogMenu.drawSequenceFrame(g, slotX + 62, slotY + 2, helmetIds[anchorY]);
            if (itemStats[item][0] == 2) {
                drawFrame(g, slotX + 62, slotY + 2, 16, 16, 16441775, 12353804);
            }
            dialogMenu.drawSequenceFrame(g, slotX + 43, slotY + 37, ammoTable[anchorY]);
            if (itemStats[item][0] == 3) {
                drawFrame(g, slotX + 43, slotY + 37, 16, 16, 16441775, 12353804);
            }
            dialogMenu.drawSequenceFrame(g, slotX + 88, slotY + 22, amuletSlots[anchorY]);
            if (itemStats[item][0] == 4) {
                drawFrame(g, slotX + 88, slotY + 22, 16, 16, 16441775, 12353804);
            }
            dialogMenu.drawSequenceFrame(g, slotX + 78, slotY + 77, bootIds[anchorY]);
            if (itemStats[item][0] == 5) {
                drawFrame(g, slotX + 78, slotY + 77, 16, 16, 16441775, 12353804);
            }
        }
    }

    void drawSlotHighlight(Graphics g) {
        drawBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        int startX = 16;
        int startY = 42;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16755821);
        // The outer rectangle is one pixel larger on each side to form a border; slots are 74
        // pixels apart.
        g.fillRoundRect(startX + 74 * itemIndex - 1, startY - 1, 64, 63, 10, 10);
        g.setColor(16615467);
        g.fillRoundRect(startX + 74 * itemIndex, startY, 62, 61, 10, 10);

        buttonSprite.drawSequenceFrame(g, screenWidth >> 1, screenHeight >> 1, 44);
        buttonSprite.drawSequenceFrame(g, screenWidth, screenHeight, 80);
        buttonSprite.drawSequenceFrame(g, 0, screenHeight, 43);
    }

    void drawPartyHighlight(Graphics g) {
        drawBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        int prevClip = 10;
        int cursor = 35;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16755821);
        // Party members are 56 pixels apart.
        g.fillRoundRect(prevClip + 56 * anchorY - 1, cursor - 1, 46, 58, 10, 10);
        g.setColor(16615467);
        g.fillRoundRect(prevClip + 56 * anchorY, cursor, 44, 56, 10, 10);
        arrowSprite.drawSequenceFrame(g, 33, 65, 0);
        buttonSprite.drawSequenceFrame(g, 33, 81, 77);
        arrowSprite.drawSequenceFrame(g, 89, 65, 1);
        buttonSprite.drawSequenceFrame(g, 89, 81, 78);
        buttonSprite.drawSequenceFrame(g, screenWidth, screenHeight, 80);
        buttonSprite.drawSequenceFrame(g, 0, screenHeight, 43);
    }

    void drawScrollingText(Graphics g, int color, String[] lines, int x, int y, int lineHeight) {
        if (!paused) {
            charIndex++;
            // One character per call. At the end of the last line charIndex steps back, so the
            // full text stays shown; lines must be non-empty and lineIndex and charIndex reset by
            // the caller.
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
                // Lines past lineIndex are not drawn yet.
                g.drawSubstring(lines[i], 0, charIndex, x + 1, y + i * lineHeight, 0);
            }
        }
    }

    public void run() {
        // Each pass is one frame; screenState 12 clears autoRepeat and the loop ends by releasing
        // resources and quitting the MIDlet.
        while (autoRepeat) {
            long startTime = System.currentTimeMillis();
            animTick++;

            if (keyMapVisible) {
                handleKeyMap(keyMapState);
            }
            if (!paused) {
                // While gameOver is set a screen transition runs and every other update is
                // skipped.
                if (gameOver) {
                    runScreenAction();
                } else if (messageLines != null) {
                    updateTransition();
                } else if (screenState == 0) {
                    loadSaveSlots();
                } else if (screenState == 6) {
                    tickLoading();
                } else if (screenState == 12) {
                    autoRepeat = false;
                } else if (screenState == 9) {
                    stepWorld();
                } else if (screenState == 7) {
                    runGameStep();
                } else if (screenState == 8) {
                    finishScene();
                }
            }

            // State is updated once per release, after the frame logic, and the key map is hidden.
            if (keyWasReleased) {
                updateState();
                keyMapVisible = false;
                keyWasReleased = false;
            }
            if (!paused && !gameOver) {
                updateSoftKeys();
            }

            repaint();
            serviceRepaints();

            long elapsed = System.currentTimeMillis() - startTime;
            long sleepTime;
            if (gameOver) {
                // cancelState is the frame length in ms; transitions run at half that period, so
                // twice as fast.
                sleepTime = cancelState / 2 - elapsed;
            } else {
                sleepTime = cancelState - elapsed;
            }
            // A frame that ran over its budget starts the next one at once.
            if (sleepTime > 0L) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            // Forcing a collection first makes the free-memory figure comparable between frames;
            // dragDistance holds the frame time including it.
            if (debugMemory) {
                System.gc();
                totalMemory = (int) Runtime.getRuntime().totalMemory();
                freeMemory = (int) Runtime.getRuntime().freeMemory();
                dragDistance = (int) (System.currentTimeMillis() - startTime);
            }
        }
        this.midlet.releaseResources();
        this.midlet.quitApp();
    }

    void updateTransition() {
        if (showMenu) {
            if (menuSelection == menuHeight) {
                // A nonzero shapeCycle counts down and then turns the page as if key 53 were
                // pressed.
                if (shapeCycle != 0) {
                    shapeCycle--;
                    if (shapeCycle == 0) {
                        advanceOnKey(53);
                    }
                }
                if (needsRedraw) {
                    if (dirty) {
                        if (messageBoxHeight == 0) {
                            // The box shrinks to zero before the page changes, so new text never
                            // shows in the old box size.
                            dirty = false;
                            messagePage++;
                            // Box height fits the page: 3 lines give 3 * 18 + 10 = 64.
                            messageAreaHeight = messageLines[messagePage].length * 18 + 10;
                        }
                        // Height moves by half the area per frame, clamped at zero or the full
                        // height, so each open or close takes two frames.
                        messageBoxHeight = messageBoxHeight - messageAreaHeight / 2 < 0 ? 0 : messageBoxHeight - messageAreaHeight / 2;
                    } else {
                        if (messageBoxHeight == messageAreaHeight) {
                            needsRedraw = false;
                        }
                        messageBoxHeight = messageBoxHeight + messageAreaHeight / 2 > messageAreaHeight ? messageAreaHeight : messageBoxHeight + messageAreaHeight / 2;
                    }
                }
            } else {
                // The frame opens by menuItemHeight per frame: 160 / 40 gives four frames.
                menuSelection = menuSelection + menuItemHeight > menuHeight ? menuHeight : menuSelection + menuItemHeight;
            }
        } else {
            if (menuSelection == 0) {
                if (screenState == 8) {
                    // A failed game returns to state 1 with the message state cleared.
                    if (gameFailed) {
                        messageLines = (String[][]) null;
                        showMenu = true;
                        attackPower = 0;
                        selectedCell = 4;
                        setState(1);
                    } else if (hasSaveSlot == 0 && hasSaveSlot2 == 0) {
                        // When no save slot is set, the fight ends only once every combatant is
                        // dead.
                        boolean allDead = true;
                        for (int i = bullets.length - 1; i >= 0; i--) {
                            if (!bullets[i].dead) {
                                allDead = false;
                                break;
                            }
                        }
                        if (allDead) {
                            setState(7);
                        }
                    } else {
                        // Slot values choose which actor, 0 or 1, the next screen works on.
                        if (hasSaveSlot != 0) {
                            anchorY = 0;
                            selectedActor = saveScene;
                        } else {
                            anchorY = 1;
                            selectedActor = fightScene2;
                        }
                        resetSelection();
                        setState(2);
                    }
                }
                messageLines = (String[][]) null;
                showMenu = true;
                needsRedraw = false;
            }
            menuSelection = menuSelection - menuItemHeight < 0 ? 0 : menuSelection - menuItemHeight;
        }
    }

    void advanceOnKey(int key) {
        // Keys count only while the box is fully open and not resizing, so a press mid-animation
        // is ignored.
        if (!needsRedraw && messageBoxHeight == messageAreaHeight && menuSelection == menuHeight) {
            if (key == 53 || key == -5) {
                // On the last page the box starts closing instead of paging.
                if (messagePage == messageLines.length - 1) {
                    showMenu = false;
                    shapeCycle = 0;
                } else {
                    needsRedraw = true;
                    dirty = true;
                }
            }
        }
    }

    void runScreenAction() {
        // step records how far the method got, since any exception is only logged with this
        // number.
        int step = 0;
        try {
            // The screen swap happens only at chapter 15, the frame after the overlay became fully
            // opaque, so the change of screenState is never visible.
            if (chapter == 15 && needsRedraw2) {
                screen2State = 0;
                scrollOffset = 0;
                fallbackIndex = 0;
                defaultSave = 0;
                screen2State = 0;
                pendingData = (byte[][]) null;
                if (lastState == 0) {
                    if (active) {
                        detailView = true;
                    }
                } else if (lastState == 2) {
                    scrollOffset = 0;
                    fallbackIndex = 0;
                    fightEndFlag = 0;
                    if (screenState == 8) {
                        applyFightResult();
                        fightEndFlag = 1;
                    }
                } else if (lastState == 5) {
                    statusText = 0;
                    itemOffset = 0;
                } else if (lastState == 7) {
                    if (screenState == 7) {
                        if (dialogActive) {
                            dialogIndex++;
                            dialogActive = false;
                            dialogText = null;
                            dialogLines2 = (String[][]) null;
                        } else if (nextSceneId != -1 && currentSceneId != nextSceneId) {
                            frozen = true;
                            currentSceneId = nextSceneId;
                            nextSceneId = -1;
                            startBattle();
                        } else if (busy && actionType != 4) {
                            confirmed = false;
                        } else {
                            confirmed = true;
                        }
                        if (fightScene == 44) {
                            saveScene.placeObject(0, 0, 0, curX2, 4, 0, saveScene.facing, 1, saveScene.pixelX / 16, saveScene.pixelY / 16);
                        }
                    } else if (screenState == 8) {
                        applyFightResult();
                    }
                    currentPage = saveScene;
                    saveScene.moveTo(saveScene.pixelX, saveScene.pixelY);
                    // Camera and view are snapped to the actor except with actionType 4.
                    if (actionType != 4) {
                        curX = saveScene.viewX;
                        dialogFrameLimit = curX;
                        cameraTarget.offsetX = curX;
                        cameraPos.offsetX = curX;
                        curY = saveScene.viewY;
                        dialogCursorLimit = curY;
                        cameraTarget.offsetY = curY;
                        cameraPos.offsetY = curY;
                    }
                    speed = -30;
                    stepCount = -40;
                } else if (lastState == 8 && screenState == 7) {
                    saveScene.target.resetState();
                }

                if (actionType == 4 && --gameMode <= 0) {
                    gameMode = 0;
                    endAction();
                    initScene();
                }

                // With actionType 4 the swap waits until gameMode counts down to zero;
                // needsRedraw2 stays set, chapter stays at 15 and the screen stays fully covered
                // meanwhile.
                if (actionType != 4 || gameMode == 0) {
                    screenState = lastState;
                    drawScreen(screenGraphics, screenState);
                    needsRedraw2 = false;
                }
                step = 1;
            } else if (chapter == 30) {
                pendingData = (byte[][]) null;
                gameOver = false;
                animTick = 0;
                if (lastState == 0) {
                    setFullScreenMode(true);
                }
            }

            step = 2;
            // fade in while switching, fade out afterwards
            int alphaIndex;
            // While the screen is being covered, chapter climbs 5, 10, 15 and picks alpha levels
            // 1, 3, 5; after the switch it climbs 20, 25, 30 and picks levels 3, 1, 0, so the
            // overlay clears in reverse.
            if (needsRedraw2) {
                if (chapter < 15) {
                    chapter += 5;
                }
                alphaIndex = chapter;
            } else {
                if (chapter < 30) {
                    chapter += 5;
                }
                alphaIndex = 30 - chapter;
            }

            // The whole overlay is one flat colour.
            for (int i = 0; i < backgroundMap.length; i++) {
                backgroundMap[i] = alphaLevels[alphaIndex / 3];
            }

            step = 3;
            if (!gameOver) {
                if (lastState == 2) {
                    drawStatus(screenGraphics, true);
                } else if (lastState == 10) {
                    drawMedicine(screenGraphics, true);
                    if (formation == 1) {
                        // This is 0x66000000, a dark overlay while two characters are shown.
                        int col = 1711276032;
                        for (int i = 0; i < backgroundMap.length; i++) {
                            backgroundMap[i] = col;
                        }
                    }
                } else if (lastState == 15) {
                    drawEquipPanel(screenGraphics, true);
                } else if (lastState == 3 || lastState == 4) {
                    drawScrollList(screenGraphics, dlgX, dlgY, dlgWidth, dlgHeight, menuLabels, true);
                } else if (lastState == 5) {
                    drawSell(screenGraphics, true);
                } else if (lastState == 8) {
                    drawFight(screenGraphics, true);
                }
            }
        } catch (Exception ex) {
            System.out.println("runScreenActionErro=" + step);
        }
    }

    void applyFightResult() {
        int step = 0;
        try {
            saveScene.target.visible = true;
            saveScene.target.clearTile(saveScene.target.pixelX / 16, saveScene.target.pixelY / 16);
            saveScene.clearTile(saveScene.pixelX / 16, saveScene.pixelY / 16);
            saveScene.setDirection(saveScene.baseDirection);
            // Snaps the actor to its tile: pixelX 37 becomes 40 and pixelY 37 becomes 44. The old
            // tile is cleared before the snap and the new one marked after it, so the occupancy
            // follows the actor.
            saveScene.pixelX = saveScene.pixelX / 16 * 16 + 8;
            saveScene.pixelY = saveScene.pixelY / 16 * 16 + 12;
            saveScene.markTile(saveScene.pixelX / 16, saveScene.pixelY / 16);
            step = 1;
            // Defeating some kinds of target queues a follow-up event; kinds 23 and 24 also hide
            // the target and set it to state 3.
            if (saveScene.target.kind == 18) {
                pendingEventId = 129;
            } else if (saveScene.target.kind == 23) {
                saveScene.target.visible = false;
                saveScene.target.state = 3;
                pendingEventId = 83;
            } else if (saveScene.target.kind == 24) {
                saveScene.target.visible = false;
                saveScene.target.state = 3;
                pendingEventId = 90;
            } else if (saveScene.target.kind == 28) {
                pendingEventId = 108;
                triggerEvent(14, true);
                initScene();
            } else if (saveScene.target.kind == 29) {
                pendingEventId = 110;
                triggerEvent(15, true);
                initScene();
            } else if (saveScene.target.kind == 30) {
                pendingEventId = 112;
            } else if (saveScene.target.kind == 34) {
                pendingEventId = 127;
            } else if (saveScene.target.kind == 33) {
                pendingEventId = 128;
            }
            saveScene.target = null;
            // Battle HP and MP are copied back to the map actors, and HP is raised to at least 1
            // so no one leaves a fight dead.
            saveScene.hp = mainCharacter.hp;
            saveScene.mp = mainCharacter.mp;
            if (formation == 1) {
                fightScene2.hp = partnerFighter.hp;
                fightScene2.mp = partnerFighter.mp;
                if (fightScene2.hp <= 0) {
                    fightScene2.hp = 1;
                }
                partnerFighter.dead = false;
            }
            step = 2;
            if (saveScene.hp <= 0) {
                saveScene.hp = 1;
            }
            mainCharacter.dead = false;
        } catch (Exception ex) {
            System.out.println("outFightSetValueerro=" + step);
        }
    }

    void loadSaveSlots() {
        // active makes the loading run only once per entry to this screen.
        if (active) {
            return;
        }
        dataLoader.releaseImages();
        // The config record is read as two ints; the second is the page count.
        config = MainMIDlet.toIntArray(MainMIDlet.loadRecord("GCJZNLS"), 2);
        pageCount = config[1];
        if (!hasSaveData) {
            MainMIDlet.musicVolume = 0;
        } else {
            MainMIDlet.musicVolume = 80;
        }
        if (!ready) {
            // slot 0 is not a save slot; each slot takes two text lines
            for (int i = 1; i < slotCount; i++) {
                int[] slot = MainMIDlet.toIntArray(MainMIDlet.loadRecord("GCJZNLS" + i), 6);
                // A zero first value marks an empty slot, shown as two blank lines.
                if (slot[0] != 0) {
                    saveSlots[i * 2] = "<存档" + slot[5] + ">" + archiveNames[slot[1]];
                    date.setTime(time);
                    calendar.setTime(date);
                    // Values 2 to 4 of the slot record form the date, each printed with two
                    // digits.
                    saveSlots[i * 2 + 1] = twoDigit(slot[2]) + "/" + twoDigit(slot[3]) + "/"
                            + twoDigit(slot[4]);
                } else {
                    String[] arr = saveSlots;
                    saveSlots[i * 2 + 1] = "";
                    arr[i * 2] = "";
                }
            }
            initMenu();
        }
        buttonSprite.nextFrame();
        active = true;
    }
}
