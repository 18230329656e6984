import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable
{

    Image cachedImage = null;
    private int tickCounter = 0;
    int stateTicks;
    String[][] messageLines;
    int messageOffset;
    int tileSize = 8;
    int formation;
    int[] tileLayer;
    int[] tileFlags;
    int[] tileAttributes;
    int mapWidth;
    FightCharacter heroFighter;
    FightCharacter helperFighter;
    int actionExtra;
    boolean repaintNeeded;
    int gameState;
    boolean stateChanged;
    boolean interactFlag;
    boolean actionActive;
    int actionType = 0;
    boolean cameraSettled;
    int cameraX;
    int cameraY;
    int cameraTargetX;
    int cameraTargetY;
    int actionIndex;
    int stepOffset;
    short[][] actionTable;
    short[][] eventTable;
    int selectedIndex = -1;
    int dialogIndex;
    String dialogText;
    int effectDelay;
    boolean soundWave;
    int effectX;
    int effectY;
    int effectTimer;
    boolean actionStarted;
    int nextSceneId = -1;
    String[] noticeLines;
    int mapIndex;
    short[][] mapData;
    int messageTimer;
    int[] skillLevels;
    String[] scriptTexts;
    String[] itemNames;
    String[] menuTexts;
    short[] mapTiles;
    short[][] npcTable;
    short[][] itemData;
    int dialogScroll;
    int dialogLine;
    String[] visibleDialogLines;
    int[] dialogSpeakers;
    int[][][] frameTable;
    Actor activeActor;
    Actor[] actors;
    int[][] actorLinks;
    int actorCount;
    int visibleActorCount;
    Actor heroActor;
    Actor helperActor;
    int silver;
    int[] helmetSlots;
    int[] weaponSlots;
    int[] armorSlots;
    int[] amuletSlots;
    int[] bootSlots;
    int[] partyIds;
    short[][] inventory;
    TileMap backgroundMap;
    TileMap foregroundMap;
    Image offscreenImage;
    Graphics offscreenGraphics;
    boolean typingDialog;
    String[][] dialogLines;
    boolean loading;
    int loadProgress;
    int loadMax;
    boolean loadingActive;
    static Font font;
    Thread gameThread;
    final int frameInterval;
    final int screenHeight;
    int pendingState;
    final int screenWidth;

    void setState(int state)
    {
        stateTicks = 0;
        repaintNeeded = true;
        stateChanged = true;
        gameState = state;
        // The new screen is drawn at once into the offscreen buffer, using pendingState.
        drawScreen(offscreenGraphics, pendingState);
    }

    void tickLoading()
    {
        // Lost the loop thread? Restart it before counting progress.
        if(gameThread == null)
            startLoop();
        // Progress creeps by 1 while loading and jumps by 11 after. The bar is clamped to loadMax
        // and finishes only once loading is over.
        if(loading)
            loadProgress++;
        else
            loadProgress += 11;
        if(loadProgress > loadMax)
            loadProgress = loadMax;
        if(!loading && loadProgress >= loadMax)
        {
            setState(7);
            loadingActive = false;
            gameThread = null;
        }
        System.gc();
    }

    void updateCamera()
    {
        // Visible actors are refreshed through actorLinks[1] only while the camera rests. During a
        // pan, both maps and the actor view follow the camera instead.
        if(cameraX == cameraTargetX && cameraY == cameraTargetY)
        {
            for(int i = 0; i < visibleActorCount; i++)
                actors[actorLinks[1][i]].refresh();
        } else
        {
            moveCameraTowardTarget();
            activeActor.viewX = cameraX;
            foregroundMap.scrollX = cameraX;
            backgroundMap.scrollX = cameraX;
            activeActor.viewY = cameraY;
            foregroundMap.scrollY = cameraY;
            backgroundMap.scrollY = cameraY;
            centerCamera();
        }
    }

    void runGameStep()
    {
        int currentStep = 0;
        try
        {
            if(typingDialog)
            {
                // Text is revealed one character per tick while effectDelay is 0. partialText is
                // taken before the increment, so it always holds at least one character.
                if(dialogIndex < dialogText.length())
                {
                    if(effectDelay > 0)
                        effectDelay--;
                    String partialText = dialogText.substring(0, dialogIndex + 1);
                    if(effectDelay == 0)
                        dialogIndex++;
                    char nextChar = '1';
                    if(dialogIndex < dialogText.length())
                        nextChar = dialogText.charAt(dialogIndex);
                    // pause the typing a little longer at punctuation
                    if((nextChar == '\uFF0C' || nextChar == '\u3002' || nextChar == '\uFF01' || nextChar == '\uFF1F' || nextChar == '\u2014') && effectDelay == 0)
                    {
                        // The delay is set only when it has run out, so a pause is never restarted
                        // while it counts down. A full-width comma waits 5 ticks; the other marks
                        // wait 7.
                        effectDelay = 7;
                        if(nextChar == '\uFF0C')
                            effectDelay = 5;
                    }
                    // Each tick replaces dialogLines with a single page of the wrapped partial
                    // text.
                    dialogLines = new String[1][];
                    dialogLines[0] = MainMIDlet.wrapText(partialText, screenWidth - 70, 0, font);
                    return;
                }
                // When every character has been shown, the state stored in pendingState is
                // entered.
                if(dialogIndex == dialogText.length())
                    setState(pendingState);
                return;
            }
            currentStep = 1;
            // Types 3 and 8 go to the branch below, where the active actor advances its animation
            // every tick.
            if(actionActive && actionType != 3 && actionType != 8)
            {
                // Notice actions wait in their own state, so the walk logic is skipped.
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
                    // Path targets are tile pairs from column 8 on; a tile maps to the actor
                    // anchor at (tile*16+8, tile*16+12), so tile (3,5) is pixel (56,92). The actor
                    // walks until it sits exactly on that anchor.
                    if(activeActor.posX == actionTable[actionIndex][8 + stepOffset] * 16 + 8 && activeActor.posY == actionTable[actionIndex][9 + stepOffset] * 16 + 12)
                    {
                        // The path pairs end just before the six trailing fields of the row, so
                        // the last y sits at length-7. When the current y index plus 7 equals the
                        // row length, the path is done.
                        if(9 + stepOffset + 7 == actionTable[actionIndex].length)
                            endAction();
                        else
                            stepOffset += 2;
                    } else
                    {
                        activeActor.setTargetTile(actionTable[actionIndex][8 + stepOffset], actionTable[actionIndex][9 + stepOffset]);
                        activeActor.advance();
                        if(activeActor.frameDelay != 0)
                            activeActor.markMoved();
                        activeActor.snapTo(activeActor.posX, activeActor.posY);
                    }
                }
            } else
            {
                currentStep = 4;
                activeActor.advance();
                if(actionActive && actionType == 3)
                {
                    currentStep = 5;
                    if(cameraX == cameraTargetX && cameraY == cameraTargetY)
                    {
                        if(interactFlag)
                        {
                            // On the first tick after the camera arrives, a dirty actor is
                            // re-placed on its tile and the frame from column 8 starts. The action
                            // ends once that animation finishes.
                            if(activeActor.dirty)
                                activeActor.setTile(activeActor.posX >> 4, activeActor.posY >> 4);
                            activeActor.dirty = false;
                            activeActor.setFrame(actionTable[actionIndex][8]);
                            interactFlag = false;
                        } else
                        if(activeActor.animation.finished)
                            endAction();
                    } else
                    {
                        moveCameraTowardTarget();
                    }
                } else
                if(cameraX == cameraTargetX && cameraY == cameraTargetY)
                {
                    if(nextSceneId == -1)
                    {
                        currentStep = 7;
                        activeActor.snapTo(activeActor.posX, activeActor.posY);
                    }
                } else
                {
                    currentStep = 6;
                    moveCameraTowardTarget();
                    // The action flag is dropped while the camera is still panning toward its
                    // target.
                    actionActive = false;
                }
            }
            currentStep = 8;
            updateDialog();
            currentStep = 9;
        }
        catch(Exception ex)
        {
            // Exceptions are logged with the step reached and swallowed, so a failing tick is
            // skipped and the caller is not interrupted.
            System.out.println("runGameErro=" + currentStep + "," + ex.toString());
        }
    }

    void moveCameraTowardTarget()
    {
        int previousX;
        int previousY;
        do
        {
            previousX = cameraX;
            previousY = cameraY;
            // Each axis moves at most 8 px per call and snaps once it is within 8. A camera at 100
            // with target 77 goes 92, 84, then 77.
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
            activeActor.viewX = cameraX;
            activeActor.viewY = cameraY;
        } while(previousX == cameraX && previousY == cameraY && cameraX != cameraTargetX && cameraY != cameraTargetY);
    }

    void endAction()
    {
        if(actionIndex == -1)
            return;
        int currentStep = 0;
        try
        {
            currentStep = 1;
            // The last six fields of an action row are read from the end: length-6 is an event to
            // toggle, length-5 a scene to jump to, length-4 an event to complete, length-3 an
            // event to add, and length-2 a final frame.
            completeEvent(actionTable[actionIndex][actionTable[actionIndex].length - 4]);
            addEvent((byte)actionTable[actionIndex][actionTable[actionIndex].length - 3]);
            if(actionTable[actionIndex][actionTable[actionIndex].length - 6] > -1)
            {
                triggerEvent(actionTable[actionIndex][actionTable[actionIndex].length - 6], true);
                if(actionIndex == 78)
                    triggerEvent(8, true);
            }
            if(actionIndex == 37)
                pushMessage("\u6768\u6587\u8C26\u624B\u673A\u88AB\u62A2");
            else
            if(actionIndex == 81)
                formation = 1;
            else
            if(actionIndex == 90)
            {
                triggerEvent(10, true);
                triggerEvent(11, true);
                centerCamera();
            } else
            if(actionIndex == 100)
            {
                if(skillLevels[0] < 2)
                    pushMessage("<\u6768\u6587\u8C26>\u638C\u63E1" + GameData.skillNames[0][0]);
                skillLevels[0] = 3;
                pushMessage("<\u6768\u6587\u8C26>\u638C\u63E1" + GameData.skillNames[0][1]);
            }
            currentStep = 2;
            activeActor.hidden = false;
            soundWave = false;
            activeActor.clearPath();
            short frameIndex = actionTable[actionIndex][actionTable[actionIndex].length - 2];
            if(frameIndex != -1)
            {
                // Only frames below 4 become the actor's new default and last frame. Higher values
                // are shown once, and the default is kept.
                activeActor.lastFrame = activeActor.defaultFrame = frameIndex < 4 ? (int)frameIndex : activeActor.defaultFrame;
                activeActor.setFrame(frameIndex);
            } else
            {
                activeActor.setFrame(activeActor.defaultFrame);
            }
            // This reads column 6 of the row, not actionType. startAction rewrites types 6 and 7
            // to 0, so the row is the only place they are still visible.
            if(actionTable[actionIndex][6] == 6)
            {
                if(actionTable[actionIndex][7] != -1)
                    heroActor.setFrame(actionTable[actionIndex][7]);
            } else
            if(actionTable[actionIndex][6] == 7)
            {
                if(actionTable[actionIndex][7] != -1)
                    heroActor.setFrame(actionTable[actionIndex][7]);
                helperActor.dirty = true;
            }
            currentStep = 3;
            actionActive = false;
            activeActor.active = false;
            // A scene change is taken only if none is pending already. The camera and its target
            // are frozen at the current scroll, so no pan runs before the jump.
            if(actionTable[actionIndex][actionTable[actionIndex].length - 5] != -1 && nextSceneId == -1)
            {
                nextSceneId = actionTable[actionIndex][actionTable[actionIndex].length - 5];
                int sceneX = backgroundMap.scrollX;
                cameraX = sceneX;
                cameraTargetX = sceneX;
                activeActor.viewX = sceneX;
                int sceneY = backgroundMap.scrollY;
                cameraY = sceneY;
                cameraTargetY = sceneY;
                activeActor.viewY = sceneY;
            } else
            {
                // Control goes back to the hero. The camera starts at the current scroll and
                // glides toward the hero's view, because the hero's view is set back to the camera
                // after snapTo.
                heroActor.savedPartner = heroActor.partner;
                if(frameIndex == -1)
                    activeActor.clearPath();
                cameraX = backgroundMap.scrollX;
                cameraY = backgroundMap.scrollY;
                activeActor = heroActor;
                activeActor.active = true;
                activeActor.snapTo(activeActor.posX, activeActor.posY);
                cameraTargetX = activeActor.viewX;
                cameraTargetY = activeActor.viewY;
                activeActor.viewX = cameraX;
                activeActor.viewY = cameraY;
                // For a dialog action whose row has 1 in column 9, the partner is kept in
                // savedPartner with frameDelay 2 before moving to state 8. Otherwise savedPartner
                // is cleared.
                if(actionType == 1 && actionTable[actionIndex][9] == 1)
                {
                    actionIndex = -1;
                    heroActor.savedPartner.frameDelay = 2;
                    actionIndex = -1;
                    heroActor.partner = null;
                    setState(8);
                } else
                {
                    heroActor.savedPartner = null;
                }
                actionIndex = -1;
                heroActor.partner = null;
            }
        }
        catch(Exception ex)
        {
            System.out.println("setActionEndErro=" + currentStep);
        }
    }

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
                // Row layout: column 1 is the stage flag (0 or 1) and columns 2 onward are actor
                // ids. Every actor is checked against every id.
                for(int j = 2; j < eventTable[eventIndex].length; j++)
                {
                    currentStep = 2;
                    if(actors[i].id == eventTable[eventIndex][j])
                    {
                        // At stage 0, or when the stage is not advanced, matching actors are
                        // marked. Advancing from stage 1 clears the mark and restores the tile.
                        if(eventTable[eventIndex][1] == 0)
                        {
                            currentStep = 3;
                            actors[i].dirty = true;
                            actors[i].setTileMark(actors[i].posX / 16, actors[i].posY / 16);
                        } else
                        if(!advanceStage)
                        {
                            currentStep = 4;
                            actors[i].dirty = true;
                            actors[i].setTileMark(actors[i].posX / 16, actors[i].posY / 16);
                        } else
                        {
                            currentStep = 5;
                            actors[i].dirty = false;
                            actors[i].setTile(actors[i].posX / 16, actors[i].posY / 16);
                        }
                    }
                }
            }
            currentStep = 6;
            // Advancing flips the stage between 0 and 1, so calling this twice with true restores
            // the original state.
            if(advanceStage)
            {
                if(eventTable[eventIndex][1] == 0)
                    eventTable[eventIndex][1] = 1;
                else
                    eventTable[eventIndex][1] = 0;
            }
        }
        catch(Exception ex)
        {
            System.out.println("setEventErro=" + currentStep);
            ex.printStackTrace();
        }
    }

    void startAction(int index)
    {
        int currentStep = 0;
        try
        {
            if(index == -1)
                return;
            boolean resetActor = true;
            // If the current action ends on a fixed frame (length-2 not -1), the actor's path and
            // visibility are left as they are. The next action then continues from that pose.
            if(actionIndex != -1 && actionTable[actionIndex][actionTable[actionIndex].length - 2] != -1)
                resetActor = false;
            currentStep = 1;
            // Notice actions (type 2) never touch the active actor's path or visibility.
            if(resetActor && actionTable[index][6] != 2)
            {
                activeActor.hidden = false;
                activeActor.clearPath();
            }
            currentStep = 2;
            activeActor.stepX = 0;
            activeActor.stepY = 0;
            // Column 5 of the row is set to 1 once the action has started.
            actionTable[index][5] = 1;
            actionActive = true;
            actionStarted = true;
            actionIndex = index;
            actionType = actionTable[index][6];
            nextSceneId = -1;
            cameraX = backgroundMap.scrollX;
            cameraY = backgroundMap.scrollY;
            activeActor.active = false;
            currentStep = 2;
            // Column 7 names the actor to move by id. If no actor matches, the previous
            // activeActor stays selected.
            if(actionType == 0)
            {
                currentStep = 3;
                for(int i = 0; i < actors.length; i++)
                {
                    if(actors[i].id == actionTable[index][7])
                    {
                        activeActor = actors[i];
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
                    activeActor.clearPath();
                for(int i = 0; i < actors.length; i++)
                {
                    if(actors[i].id == actionTable[index][8])
                    {
                        activeActor = actors[i];
                        heroActor.partner = activeActor;
                        activeActor.snapTo(activeActor.posX, activeActor.posY);
                        break;
                    }
                }
                openDialog(actionTable[index][7]);
                currentStep = 5;
            } else
            if(actionType == 2)
            {
                currentStep = 6;
                messageLines = null;
                messageTimer = 0;
                messageOffset = 265;
                // A text index past the end of scriptTexts falls back to entry 3.
                short textIndex = actionTable[index][7] >= scriptTexts.length ? (short)3 : actionTable[index][7];
                noticeLines = MainMIDlet.wrapText(scriptTexts[textIndex], 170, 0, font);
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
                        activeActor = actors[i];
                        break;
                    }
                }
                interactFlag = true;
                cameraSettled = false;
                stepOffset = 0;
                currentStep = 9;
            } else
            if(actionType == 4)
            {
                currentStep = 10;
                setState(7);
                heroActor.posX = actionTable[index][8] * 16 + 8;
                heroActor.posY = actionTable[index][9] * 16 + 12;
                heroActor.setFrame(actionTable[index][10]);
                for(int i = 0; i < actors.length; i++)
                {
                    if(actors[i].id != actionTable[index][11])
                        continue;
                    activeActor = actors[i];
                    activeActor.snapTo(activeActor.posX, activeActor.posY);
                    int viewX = activeActor.viewX;
                    foregroundMap.scrollX = viewX;
                    backgroundMap.scrollX = viewX;
                    cameraX = viewX;
                    int viewY = activeActor.viewY;
                    foregroundMap.scrollY = viewY;
                    backgroundMap.scrollY = viewY;
                    cameraY = viewY;
                    centerCamera();
                    break;
                }
                actionExtra = actionTable[index][12];
                currentStep = 11;
            } else
            if(actionType == 6)
            {
                currentStep = 14;
                activeActor = helperActor;
                helperActor.dirty = false;
                helperActor.posX = heroActor.posX;
                helperActor.posY = heroActor.posY;
                cameraSettled = false;
                stepOffset = 0;
                // Types 6 and 7 are turned into a plain walk (type 0) driven by the helper. Type 6
                // first puts the helper on the hero's position.
                actionType = 0;
                currentStep = 15;
            } else
            if(actionType == 7)
            {
                currentStep = 16;
                activeActor = helperActor;
                cameraSettled = false;
                stepOffset = 0;
                actionType = 0;
                currentStep = 17;
            } else
            if(actionType == 8)
            {
                effectTimer = 0;
                soundWave = true;
                // The effect origin is a tile from columns 8 and 9; its x is shifted 12 px into
                // the tile.
                effectX = actionTable[index][8] * 16 + 12;
                effectY = actionTable[index][9] * 16;
            }
            currentStep = 18;
            activeActor.active = true;
            // snapTo fills viewX/viewY, which become the camera target. The camera itself starts
            // from the background scroll set above, so the view pans toward the target.
            activeActor.snapTo(activeActor.posX, activeActor.posY);
            cameraTargetX = activeActor.viewX;
            cameraTargetY = activeActor.viewY;
        }
        catch(Exception ex)
        {
            System.out.println("startActionErro=" + currentStep);
            ex.printStackTrace();
        }
    }

    void openDialog(int textIndex)
    {
        int currentStep = 0;
        try
        {
            dialogLine = 0;
            dialogScroll = 0;
            int index = textIndex >= scriptTexts.length ? 3 : textIndex;
            dialogLines = MainMIDlet.parseScript(scriptTexts[index], 192)[0];
            dialogSpeakers = new int[dialogLines.length];
            currentStep = 1;
            // the leading letter of each entry encodes the speaker
            for(int j = 0; j < dialogSpeakers.length; j++)
            {
                dialogSpeakers[j] = dialogLines[j][0].charAt(0) - 65;
                dialogLines[j][0] = dialogLines[j][0].substring(1);
            }

            currentStep = 2;
            // At most the first two lines of the first page are shown at start.
            visibleDialogLines = new String[dialogLines[0].length > 2 ? 2 : dialogLines[0].length];
            for(int k = 0; k < visibleDialogLines.length; k++)
                visibleDialogLines[k] = dialogLines[0][k];

            currentStep = 3;
            pendingState = 9;
        }
        catch(Exception ex)
        {
            System.out.println("setDialogErro=" + currentStep + "isShengBo=" + soundWave);
        }
    }

    void giveItem(int id, int giveWhat)
    {
        // ids past the item list stand for an amount of silver
        if(id > itemNames.length)
        {
            silver += id - itemNames.length;
            if(giveWhat == 2)
                pushMessage("\u83B7\u5F97\u94F6\u4E24" + (id - itemNames.length) + "\u4E24");
            return;
        }
        if(id != itemNames.length && id >= 0)
        {
            if(giveWhat == 1)
            {
                // Buying costs itemData[id][8]. When silver is short, nothing is added.
                if(silver < itemData[id][8])
                {
                    pushMessage("\u94F6\u4E24\u4E0D\u8DB3");
                    return;
                }
                pushMessage("\u8D2D\u5F97 <" + itemNames[id] + ">/\u82B1\u8D39\u94F6\u4E24" + itemData[id][8] + "\u4E24");
                silver -= itemData[id][8];
            } else
            if(giveWhat == 2)
                pushMessage("\u83B7\u5F97 <" + itemNames[id] + ">");
            // inventory holds two parallel rows, ids in [0] and counts in [1], and is null when
            // empty. Every change is followed by sortItems.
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

            // A new id grows both rows by one and gets a count of 1.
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
                Actor target = heroActor;
                if(who == 1)
                    target = helperActor;
                if(mode == 0)
                {
                    // Category in column 0: above 6 is a quest item, 6 is a consumable, 0 and 1 go
                    // to the weapon slot, and 2 to 5 go to armor, helmet, amulet and boots. Quest
                    // items return here and are not consumed.
                    if(itemData[itemId][0] > 6)
                        return;
                    if(itemData[itemId][0] == 6)
                    {
                        // Column 7 equal to 2 or 5 makes columns 5 and 6 percentages of max HP/MP:
                        // 30 with maxHp 250 restores 75. Otherwise they are flat amounts.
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
                        FightCharacter fightCharacter = heroFighter;
                        if(target.teamIndex == 1)
                            fightCharacter = helperFighter;
                        // In battle, the matching fighter gets the same restore, capped by its own
                        // maxima.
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
                                previous = armorSlots[who];
                                armorSlots[who] = itemId;
                            } else
                            if(itemData[itemId][0] == 3)
                            {
                                previous = helmetSlots[who];
                                helmetSlots[who] = itemId;
                            } else
                            if(itemData[itemId][0] == 4)
                            {
                                previous = amuletSlots[who];
                                amuletSlots[who] = itemId;
                            } else
                            if(itemData[itemId][0] == 5)
                            {
                                previous = bootSlots[who];
                                bootSlots[who] = itemId;
                            }
                        } else
                        {
                            previous = weaponSlots[who];
                            weaponSlots[who] = itemId;
                        }
                        // Stats are rebuilt with the new gear before the replaced item goes back
                        // into the inventory. giveItem with mode 0 shows no message.
                        restoreHero(target);
                        giveItem(previous, 0);
                    }
                } else
                if(mode == 1)
                {
                    // Items above category 6, or with a negative price, cannot be sold.
                    if(itemData[itemId][0] > 6 || itemData[itemId][8] < 0)
                    {
                        pushMessage("\u4EFB\u52A1\u7269\u54C1\uFF0C/\u4E0D\u53EF\u51FA\u552E\uFF01");
                        return;
                    }
                    pushMessage("\u552E\u51FA <" + itemNames[itemId] + ">/\u5F97\u5230\u94F6\u4E24" + (itemData[itemId][8] / 3) + "\u4E24");
                    // Selling pays a third of the price, rounded down: 100 gives 33.
                    silver += itemData[itemId][8] / 3;
                }
                currentStep = 3;
                int remaining = 0;
                // Every path that gets here, sells included, removes one of the item. Entries that
                // reach 0 are then dropped, and an all-empty inventory becomes null.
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

    void restoreHero(Actor actor)
    {
        // HP, MP and mode survive the stat reload and are then capped at the new maxima, so
        // removing gear can lower current HP.
        int hp = actor.hp;
        int mp = actor.mp;
        int mode = actor.mode;
        actor.loadStats(actor.statsIndex);
        actor.hp = hp;
        actor.mp = mp;
        actor.mode = mode;
        if(actor.hp > actor.maxHp)
            actor.hp = actor.maxHp;
        if(actor.mp > actor.maxMp)
            actor.mp = actor.maxMp;
    }
}
