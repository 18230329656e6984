import java.util.Random;

import javax.microedition.lcdui.Canvas;

class GameCanvas extends Canvas implements Runnable {
    String[][] messageLines;
    boolean gameFailed;
    Button buttonSprite;
    int baseSize = 8;
    int partyMode;
    int[] slotValues;
    int[] levelValues;
    FightCharacter[] enemies;
    FightCharacter[] bullets;
    int battleState;
    int framePos;
    FightCharacter boss;
    FightCharacter cursorSprite;
    boolean gameOver;
    boolean ready;
    boolean busy;
    int curX;
    int curY;
    int dialogFrameLimit;
    int dialogCursorLimit;
    short[][] actionTable;
    int stepCount;
    int speed;
    int battleId = -1;
    int nextSceneId = -1;
    int messageTimer;
    short[][][] skillTable;
    short[][] eventTable;
    int energy;
    int itemNum;
    int sceneTime;
    boolean cheatEnabled;
    int cooldown;
    int targetIndex;
    int[] baseStats;
    int menuCursor;
    String[] textLines;
    short[][] itemTable;
    short[][] grid;
    short[][] routeData;
    short[] shortValues;
    short[][] shortTable;
    short[][] itemData;
    int counter;
    Actor activeScene;
    Actor[] chests;
    int columnSpan;
    Actor defaultSave;
    Actor fightScene;
    int nodeParamA;
    int nodeParamB;
    int endX;
    int[] slotData;
    int[] bonusValues;
    Viewport cameraPos;
    Viewport cameraTarget;
    int currentIndex;
    boolean useAltMenu;
    int[][] colorMap;
    Random random;
    int screenState;
    boolean paused;
    boolean keyMapVisible;
    int keyMapState;
    boolean handled;

    /**
     * Column order for Actor: 1 attack, 2 defense, 3 magic, 4 agility. Bonuses only add, so
     * applying the same item twice doubles it.
     */
    void applyItemBonus(Actor actor, int itemId) {
        actor.attack += itemData[itemId][1];
        actor.defense += itemData[itemId][2];
        actor.agility += itemData[itemId][4];
        actor.magic += itemData[itemId][3];
    }

    /**
     * FightCharacter takes the same columns in another order: 1 speed, 2 attack, 3 spirit, 4
     * vitality.
     */
    void applyItemBonus(FightCharacter sprite, int itemId) {
        sprite.speed += itemData[itemId][1];
        sprite.attack += itemData[itemId][2];
        sprite.vitality += itemData[itemId][4];
        sprite.spirit += itemData[itemId][3];
    }

    void runMapStep() {
        // callId records the last stage reached, so the catch can log where an exception stopped
        // the step.
        int callId = 0;
        try {
            // A facing of 4..7 makes stepCount fall by 2 to a floor of -30 and speed fall by 3 to
            // a floor of -40; any other facing moves both back toward 0. For example, stepCount
            // -29 becomes -30.
            if (defaultSave.facing / 4 == 1) {
                stepCount = stepCount - 2 < -30 ? -30 : stepCount - 2;
                speed = speed - 3 < -40 ? -40 : speed - 3;
            } else {
                stepCount = stepCount + 2 > 0 ? 0 : stepCount + 2;
                speed = speed + 3 > 0 ? 0 : speed + 3;
            }
            callId = 1;

            cameraPos.offsetX = cameraTarget.offsetX = activeScene.scrollX;
            cameraPos.offsetY = cameraTarget.offsetY = activeScene.scrollY;
            callId = 2;
            for (int i = 0; i < columnSpan - 1; i++) {
                if (!chests[i].opened) {
                    chests[i].tick();
                }
            }
            callId = 3;
            updateEntities();
            callId = 4;
            // grid rows: [0] scene, [1],[2] tile origin, [3] span in tiles, [4] battleId, [5],[6]
            // node params, [7] layer, [8] required key or -1. Positions are in pixels, and /16
            // turns them into tiles (posX 40 is tile 2).
            for (int i = 0; i < grid.length; i++) {
                if (grid[i][0] == currentIndex && defaultSave.layer == grid[i][7]) {
                    int mapX = defaultSave.posX / 16;
                    int mapY = defaultSave.posY / 16;
                    // Layer 2 or more is a vertical strip in column [1]; layer 0 or 1 is a
                    // horizontal strip on row [2]. The span is half-open, so span 3 from tile 5
                    // covers 5..7.
                    if ((grid[i][7] > 1 && mapX == grid[i][1] && mapY >= grid[i][2] && mapY < grid[i][2] + grid[i][3])
                            || ((grid[i][7] < 2 && mapX >= grid[i][1] && mapX < grid[i][1] + grid[i][3] && mapY == grid[i][2]))) {
                        boolean flag = false;
                        if (colorMap != null) {
                            // A key matches when colorMap[0] has its id and colorMap[1] holds 1 at
                            // the same index. When colorMap[0] is empty this loop never runs, so
                            // even a row marked -1 does not fire.
                            for (int j = 0; j < colorMap[0].length; j++) {
                                if (grid[i][8] == -1 || (colorMap[0][j] == grid[i][8] && colorMap[1][j] == 1)) {
                                    flag = true;
                                    break;
                                }
                            }
                        } else if (grid[i][8] == -1) {
                            flag = true;
                        }
                        if (flag) {
                            endX = grid[i][7];
                            nodeParamA = grid[i][5];
                            nodeParamB = grid[i][6];
                            battleId = grid[i][4];
                            defaultSave.applyTrigger(defaultSave.layer);
                            setState(7);
                            // Only the first matching trigger fires.
                            break;
                        }
                    }
                }
            }
            callId = 5;
            if (!busy && nextSceneId == -1) {
                for (int i = 0; i < actionTable.length; i++) {
                    // Only rows for the current scene with [5] equal to 0 apply. Orientation 1
                    // needs y to equal row*16+12 exactly (row 3 gives 60); orientation 0 needs x
                    // to equal column*16+8.
                    if (currentIndex == actionTable[i][0] && actionTable[i][5] == 0) {
                        boolean flag = false;
                        int x = defaultSave.posX;
                        int y = defaultSave.posY;
                        if ((actionTable[i][4] == 1 && x / 16 >= actionTable[i][1] && x / 16 < actionTable[i][1] + actionTable[i][3] && y == actionTable[i][2] * 16 + 12)
                                || (actionTable[i][4] == 0 && y / 16 >= actionTable[i][2] && y / 16 < actionTable[i][2] + actionTable[i][3] && x == actionTable[i][1] * 16 + 8)) {
                            // The last column holds the required key id, or -1 for none. A gated
                            // row with no colorMap, or with no matching key, returns at once, so
                            // the queued scene below is not started this step.
                            if (actionTable[i][actionTable[i].length - 1] != -1) {
                                if (colorMap != null) {
                                    for (int j = 0; j < colorMap[0].length; j++) {
                                        if (colorMap[0][j] == actionTable[i][actionTable[i].length - 1] && colorMap[1][j] == 1) {
                                            flag = true;
                                            break;
                                        }
                                    }
                                } else
                                    return;
                            } else
                                flag = true;
                            if (flag) {
                                startAction(i);
                            } else
                                return;
                            return;
                        }
                    }
                }
            }
            callId = 6;
            // Reached when busy, when a scene is queued, or when no action row matched;
            // nextSceneId may still be -1 here.
            startAction(nextSceneId);
        } catch (Exception e) {
            System.out.println("runGame_gameErro=" + callId);
        }
    }

    void runFight() {
        int callId = 0;
        try {
            callId = 1;
            // The fight is frozen while a message is on screen.
            if (messageLines != null) {
                return;
            }
            // In mode 0 a zero hp on boss ends the fight as lost. In mode 1 both boss and
            // cursorSprite must be at zero.
            boolean bossIsDead = (partyMode == 0 && boss.hp <= 0) || (partyMode == 1 && boss.hp <= 0
                    && cursorSprite.hp <= 0);
            if (bossIsDead) {
                pushMessage("游戏失败");
                gameFailed = true;
                return;
            }

            callId = 2;
            boss.update();
            if (!cheatEnabled && boss.hp > 0) {
                // A turn starts only when a gauge equals exactly 2000, so every gauge is capped at
                // 2000; an uncapped gauge could step past 2000 and never trigger. Gauges fill only
                // while cheatEnabled is false, meaning no action is under way.
                boss.cooldown = (boss.cooldown + boss.moveCost) > 2000 ? 2000 : (boss.cooldown + boss.moveCost);
            }

            if (partyMode != 0 && cursorSprite.hp > 0) {
                cursorSprite.update();
                if (!cheatEnabled) {
                    cursorSprite.cooldown = (cursorSprite.cooldown + cursorSprite.moveCost) > 2000 ? 2000 : (cursorSprite.cooldown + cursorSprite.moveCost);
                }
            }

            callId = 211111;
            for (int i = bullets.length - 1; i >= 0; i--) {
                bullets[i].update();
                if (!cheatEnabled && bullets[i].hp > 0) {
                    bullets[i].cooldown = (bullets[i].cooldown + bullets[i].moveCost) > 2000 ? 2000 : (bullets[i].cooldown + bullets[i].moveCost);
                }
            }

            callId = 3;
            if (cheatEnabled) {
                callId = 4;
                if (boss.cooldown == 2000) {
                    if (buttonSprite.sequenceIndex > 1) {
                        buttonSprite.nextFrame();
                        if (buttonSprite.finished) {
                            // Sequence 2 plays into the idle sequence 3. Sequence 7 carries out
                            // the chosen command: battleState 3 or 30 walks to the target, 4 casts
                            // skill menuCursor, and anything else ends the turn without acting.
                            if (buttonSprite.sequenceIndex == 2) {
                                buttonSprite.setSequence(3);
                            } else if (buttonSprite.sequenceIndex == 7) {
                                if (battleState == 3 || battleState == 30) {
                                    // Stands in front of target framePos, offset by both tiers, 5
                                    // pixels right and 20 down.
                                    boss.moveTo(boss.curX, boss.curY, bullets[framePos].posX - bullets[framePos].tier - boss.tier + 5,
                                            bullets[framePos].posY + 20);
                                } else if (battleState == 4) {
                                    if (eventTable[0][menuCursor + 1] == 0) {
                                        boss.moveTo(boss.curX, boss.curY, bullets[framePos].posX - bullets[framePos].tier - boss.tier + 5,
                                                bullets[framePos].posY + 20);
                                    } else {
                                        if (eventTable[0][menuCursor + 1] == 1) {
                                            boss.curX = bullets[framePos].posX - bullets[framePos].tier - boss.tier;
                                            boss.curY = bullets[framePos].posY + 1;
                                        }
                                        boss.setAction(5 + menuCursor);
                                        battleState = 0;
                                    }
                                    // The skill's mp cost is column 2 of its row, charged whether
                                    // or not the caster moves first.
                                    boss.mp -= skillTable[0][menuCursor][2];
                                } else {
                                    cheatEnabled = false;
                                    boss.cooldown = 0;
                                    battleState = 0;
                                }
                                buttonSprite.setSequence(0);
                            }
                        }
                    }

                    if (boss.moving) {
                        if (boss.curX == boss.targetX && boss.curY == boss.targetY) {
                            if (battleState != 3 && battleState != 30) {
                                boss.setAction(5 + menuCursor);
                            } else {
                                boss.setAction(4);
                            }

                            battleState = 0;
                            boss.moving = false;
                        }
                    } else if (boss.actionIndex > 3 && boss.body.finished) {
                        bullets[framePos].setAction(1);

                        if (boss.actionIndex == 4) {
                            energy = boss.actionTime;
                        } else {
                            // Skill damage is base + spirit*3/10 + base*spirit*(spirit -
                            // threshold)/1000, all in truncating int math. For base 20, spirit 30
                            // and threshold 10 this gives 20 + 9 + 12 = 41. A spirit below the
                            // threshold makes the last term negative.
                            energy = skillTable[0][menuCursor][1]
                                    + boss.spirit * 3 / 10
                                    + skillTable[0][menuCursor][1] * boss.spirit * (boss.spirit - skillTable[0][menuCursor][0]) / 1000;
                        }

                        bullets[framePos].popupValue = -energy;
                        bullets[framePos].popupTimer = 0;
                        boss.curX = boss.posX;
                        boss.curY = boss.posY;

                        boss.cooldown = 0;
                        boss.setAction(0);
                    }
                } else {
                    if (partyMode != 0 && cursorSprite.cooldown == 2000) {
                        callId = 5;
                        if (buttonSprite.sequenceIndex > 1) {
                            buttonSprite.nextFrame();
                            if (buttonSprite.finished) {
                                if (buttonSprite.sequenceIndex == 2) {
                                    buttonSprite.setSequence(3);
                                } else if (buttonSprite.sequenceIndex == 7) {
                                    if (battleState == 3 || battleState == 30) {
                                        cursorSprite.moveTo(cursorSprite.curX, cursorSprite.curY,
                                                bullets[framePos].posX - bullets[framePos].tier - cursorSprite.tier + 5,
                                                bullets[framePos].posY + 20);
                                    } else if (battleState == 4) {
                                        if (eventTable[1][menuCursor + 1] == 0) {
                                            cursorSprite.moveTo(cursorSprite.curX, cursorSprite.curY,
                                                    bullets[framePos].posX - bullets[framePos].tier - cursorSprite.tier + 5,
                                                    bullets[framePos].posY + 20);
                                        } else {
                                            if (eventTable[1][menuCursor + 1] == 1) {
                                                cursorSprite.curX = bullets[framePos].posX - bullets[framePos].tier - cursorSprite.tier;
                                                cursorSprite.curY = bullets[framePos].posY + 1;
                                            }
                                            cursorSprite.setAction(5 + menuCursor);
                                            battleState = 0;
                                        }
                                        cursorSprite.mp -= skillTable[1][menuCursor][2];
                                    } else {
                                        cheatEnabled = false;
                                        cursorSprite.cooldown = 0;
                                        battleState = 0;
                                    }
                                    buttonSprite.setSequence(0);
                                }
                            }
                        }

                        if (cursorSprite.moving) {
                            if (cursorSprite.curX == cursorSprite.targetX && cursorSprite.curY == cursorSprite.targetY) {
                                if (battleState != 3 && battleState != 30) {
                                    cursorSprite.setAction(5 + menuCursor);
                                } else {
                                    cursorSprite.setAction(4);
                                }
                                cursorSprite.moving = false;
                                battleState = 0;
                            }
                        } else if (partyMode != 0 && cursorSprite.actionIndex > 3
                                && cursorSprite.body.finished) {
                            bullets[framePos].setAction(1);

                            if (cursorSprite.actionIndex == 4) {
                                energy = cursorSprite.actionTime;
                            } else {
                                energy = skillTable[1][menuCursor][1]
                                        + cursorSprite.spirit * 3 / 10
                                        + skillTable[1][menuCursor][1] * cursorSprite.spirit * (cursorSprite.spirit - skillTable[1][menuCursor][0])
                                        / 1000;
                            }

                            bullets[framePos].popupValue = -energy;
                            bullets[framePos].popupTimer = 0;

                            cursorSprite.cooldown = 0;
                            cursorSprite.setAction(0);

                            cursorSprite.curX = cursorSprite.posX;
                            cursorSprite.curY = cursorSprite.posY;
                        }
                    } else {
                        callId = 6;
                        // Enemy turn: the mover switches to its chosen action on arrival, and
                        // after the action ends the prepared hit goes to targetIndex. The loop
                        // stops after one enemy.
                        for (int i = bullets.length - 1; i >= 0; i--) {
                            if (bullets[i].cooldown == 2000) {
                                if (bullets[i].moving) {
                                    if (bullets[i].curX == bullets[i].targetX
                                            && bullets[i].curY == bullets[i].targetY) {
                                        bullets[i].setAction(messageTimer);
                                        bullets[i].moving = false;
                                    }
                                } else if (bullets[i].actionIndex > 3
                                        && bullets[i].body.finished) {
                                    bullets[i].cooldown = 0;
                                    bullets[i].setAction(0);
                                    bullets[i].curX = bullets[i].posX;
                                    bullets[i].curY = bullets[i].posY;
                                    if (targetIndex == 0) {
                                        boss.setAction(1);
                                        boss.popupValue = -energy;
                                        boss.popupTimer = 0;
                                    } else {
                                        cursorSprite.setAction(1);
                                        cursorSprite.popupValue = -energy;
                                        cursorSprite.popupTimer = 0;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                callId = 7;
                // Damage is applied when the hit animation (action 1) finishes, not when the
                // attack lands. Hp is clamped at 0. Boss plays action 2 at zero, while
                // cursorSprite is flagged dead.
                if (boss.actionIndex == 1 && boss.body.finished) {
                    boss.setAction(0);

                    boss.hp -= energy;
                    if (boss.hp <= 0) {
                        boss.hp = 0;
                        boss.setAction(2);
                    }

                    cheatEnabled = false;
                } else if (partyMode != 0 && cursorSprite.actionIndex == 1
                        && cursorSprite.body.finished) {
                    cursorSprite.setAction(0);

                    cursorSprite.hp -= energy;
                    if (cursorSprite.hp <= 0) {
                        cursorSprite.hp = 0;
                        cursorSprite.dead = true;
                    }

                    cheatEnabled = false;
                } else {
                    callId = 8;
                    for (int i = bullets.length - 1; i >= 0; i--) {
                        if (bullets[i].actionIndex == 1 && bullets[i].body.finished) {
                            bullets[i].setAction(0);

                            bullets[i].hp -= energy;
                            if (bullets[i].hp <= 0) {
                                bullets[i].dead = true;
                                bullets[i].hp = 0;

                                boolean isAllDead = true;
                                for (int j = bullets.length - 1; j >= 0; j--) {
                                    if (!bullets[j].dead) {
                                        isAllDead = false;
                                        break;
                                    }
                                }

                                if (isAllDead) {
                                    itemNum = 0;
                                    sceneTime = 0;

                                    // The >>> 1 clears the sign bit, so num is always 0..9. A roll
                                    // of 0-2 drops an entry whose id is at or past the end of
                                    // itemData, 3-5 drops an itemData entry, and 6-9 drops
                                    // nothing.
                                    int num = ((random.nextInt() >>> 1) % 10);
                                    if (num < 3) {
                                        callId = 8111;
                                        int canUse = 0;
                                        for (int j = routeData[itemTable[currentIndex][3]].length - 1; j >= 0; j--) {
                                            if (routeData[itemTable[currentIndex][3]][j] >= itemData.length) {
                                                canUse++;
                                            }
                                        }

                                        if (canUse > 0) {
                                            // Uniform pick among the entries counted above, taken
                                            // in the same end-to-start order as the count, so both
                                            // loops must scan alike.
                                            int selectDrop = ((random.nextInt() >>> 1) % canUse), currentDrop = 0;
                                            for (int j = routeData[itemTable[currentIndex][3]].length - 1; j >= 0; j--) {
                                                if (routeData[itemTable[currentIndex][3]][j] >= itemData.length) {
                                                    if (currentDrop == selectDrop) {
                                                        giveItem(routeData[itemTable[currentIndex][3]][j], 2);
                                                        break;
                                                    } else {
                                                        currentDrop++;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (num < 6) {
                                        callId = 82222;
                                        int canUse = 0;
                                        for (int j = routeData[itemTable[currentIndex][3]].length - 1; j >= 0; j--) {
                                            if (routeData[itemTable[currentIndex][3]][j] < itemData.length) {
                                                canUse += itemData[routeData[itemTable[currentIndex][3]][j]][10];
                                            }
                                        }

                                        if (canUse > 0) {
                                            // Weighted pick where column 10 of itemData is the
                                            // weight. With weights 2 and 3 (scanned from the end),
                                            // canUse is 5; selectDrop 0-1 picks the first one
                                            // scanned and 2-4 the second. A total weight of 0
                                            // skips the drop.
                                            int selectDrop = ((random.nextInt() >>> 1) % canUse), currentDrop = 0;
                                            for (int j = routeData[itemTable[currentIndex][3]].length - 1; j >= 0; j--) {
                                                if (routeData[itemTable[currentIndex][3]][j] < itemData.length) {
                                                    if (selectDrop >= currentDrop
                                                            && selectDrop < currentDrop + itemData[routeData[itemTable[currentIndex][3]][j]][10]) {
                                                        giveItem(routeData[itemTable[currentIndex][3]][j], 2);
                                                        break;
                                                    } else {
                                                        currentDrop += itemData[routeData[itemTable[currentIndex][3]][j]][10];
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    callId = 8333;
                                    for (int j = bullets.length - 1; j >= 0; j--) {
                                        // Each enemy gives level*11 + 9 exp, so a level 3 enemy
                                        // gives 42. Only one level is gained per check, even when
                                        // exp covers more.
                                        defaultSave.exp += bullets[j].level * 11
                                                + 9;
                                        if (partyMode == 1) {
                                            fightScene.exp += bullets[j].level
                                                    * 11 + 9;
                                        }
                                    }

                                    callId = 844;

                                    if (defaultSave.exp >= defaultSave.expNext) {
                                        defaultSave.level++;
                                        boss.applyLevel(defaultSave.level);
                                        pushMessage("<杨文谦>升至" + defaultSave.level + "级");
                                        bonusValues[0] += 3;
                                        itemNum = bonusValues[0];

                                        if (defaultSave.level >= 6 && baseStats[0] < 2) {
                                            baseStats[0] = 2;
                                            pushMessage("<杨文谦>掌握" + SkillInfo.names[0][0]);
                                        }
                                    }

                                    callId = 1000;
                                    if (partyMode == 1 && fightScene.exp >= fightScene.expNext) {
                                        fightScene.level++;
                                        cursorSprite.applyLevel(fightScene.level);
                                        pushMessage("<林冲>升至" + fightScene.level + "级");
                                        // bonusValues holds stat points for spending. itemNum and
                                        // sceneTime keep the points just granted, and a non-zero
                                        // value holds back setState(7) below.
                                        sceneTime = bonusValues[1] += 3;

                                        if (fightScene.level >= 6
                                                && baseStats[1] < 2) {
                                            baseStats[1] = 2;
                                            pushMessage("<林冲>掌握"
                                                    + SkillInfo.names[1][0]);
                                        }

                                        if (fightScene.level >= 10
                                                && baseStats[1] < 3) {
                                            baseStats[1] = 3;
                                            pushMessage("<林冲>掌握"
                                                    + SkillInfo.names[1][1]);
                                        }

                                    }

                                    callId = 1111;
                                    // The scene only closes here when no message is queued and no
                                    // points were granted; otherwise another path must call
                                    // setState(7).
                                    if (messageLines == null && itemNum == 0
                                            && sceneTime == 0) {
                                        setState(7);
                                    }
                                }
                            }

                            cheatEnabled = false;
                        }

                        // Any enemy still in action 1 sets the flag again, so the gauges stay
                        // frozen until every hit has been applied.
                        if (bullets[i].actionIndex == 1) {
                            cheatEnabled = true;
                        }
                    }
                }
            } else {

                // No action is under way, so the next actor is picked. Priority goes to boss, then
                // cursorSprite, then enemies from the last index; only the first full gauge acts
                // this frame. cooldown records 0 or 1 for which party member acts.
                callId = 9;
                if (boss.cooldown == 2000) {
                    callId = 911;
                    buttonSprite.setSequence(2);
                    cooldown = 0;
                    cheatEnabled = true;
                } else if (partyMode != 0 && cursorSprite.cooldown == 2000) {
                    callId = 922;
                    buttonSprite.setSequence(2);
                    cooldown = 1;
                    cheatEnabled = true;
                } else {
                    callId = 933;
                    for (int i = bullets.length - 1; i >= 0; i--) {
                        if (bullets[i].cooldown == 2000 && bullets[i].hp > 0) {
                            callId = 944;
                            targetIndex = 0;
                            if (partyMode != 0) {
                                // The default target is 0. In party mode 1 is chosen when both are
                                // below 40% of max hp and 1 has less hp, when only 1 is below 40%,
                                // or when 1 has the fuller gauge. With maxHp 250 the 40% line is
                                // 100. The dead checks below override this choice.
                                if (boss.hp < boss.maxHp * 40 / 100
                                        && cursorSprite.hp < cursorSprite.maxHp * 40 / 100) {
                                    if (cursorSprite.hp < boss.hp) {
                                        targetIndex = 1;
                                    }
                                } else if (cursorSprite.hp < cursorSprite.maxHp * 40 / 100) {
                                    targetIndex = 1;
                                } else if (cursorSprite.cooldown > boss.cooldown) {
                                    targetIndex = 1;
                                }
                            }
                            callId = 955;
                            if (boss.hp <= 0) {
                                targetIndex = 1;
                            }
                            if (partyMode != 0 && cursorSprite.hp <= 0) {
                                targetIndex = 0;
                            }

                            callId = 966;
                            messageTimer = 4;

                            // messageTimer is the action index to play; 4 is the plain attack. An
                            // enemy at index 0 with jobType 2 picks a random skill row, which is
                            // index 4 + row.
                            if (i == 0 && defaultSave.job.jobType == 2) {
                                messageTimer = 4 + ((random.nextInt() >>> 1) % skillTable[defaultSave.job.jobIndex].length);
                            }

                            // Column value 0 walks to the target first; 1 snaps next to the
                            // target; any other value plays in place.
                            if (eventTable[bullets[i].kind][messageTimer - 4] == 0) {
                                callId = 977;
                                if (targetIndex == 0) {
                                    bullets[i].moveTo(bullets[i].posX,
                                            bullets[i].posY, boss.posX + boss.tier
                                                    + bullets[i].tier - 15, boss.posY - 15);
                                } else {
                                    bullets[i].moveTo(bullets[i].posX,
                                            bullets[i].posY, cursorSprite.posX
                                                    + cursorSprite.tier
                                                    + bullets[i].tier - 15, cursorSprite.posY - 15);
                                }
                            } else {
                                callId = 988;
                                if (eventTable[bullets[i].kind][messageTimer - 4] == 1) {
                                    if (targetIndex == 0) {
                                        bullets[i].curX = boss.posX + boss.tier + bullets[i].tier;
                                        bullets[i].curY = boss.posY + 1;
                                    } else {
                                        bullets[i].curX = cursorSprite.posX + cursorSprite.tier
                                                + bullets[i].tier;
                                        bullets[i].curY = cursorSprite.posY + 1;
                                    }
                                }

                                bullets[i].setAction(messageTimer);
                            }

                            callId = 999;
                            energy = bullets[i].actionTime;
                            if (defaultSave.job.jobType == 2 && i == 0) {
                                // For the skill user, damage comes from column 0 of its skill row
                                // instead of actionTime.
                                energy = skillTable[defaultSave.job.jobIndex][messageTimer - 4][0];
                            }

                            callId = 9999999;
                            cheatEnabled = true;
                            break;
                        }
                    }
                }
            }

            // sort by curY, descending
            for (int i = 0; i < enemies.length; i++) {
                for (int j = i; j < enemies.length; j++) {
                    if (enemies[j].curY > enemies[i].curY) {
                        FightCharacter temp = enemies[i];
                        enemies[i] = enemies[j];
                        enemies[j] = temp;
                        temp = null;
                    }
                }
            }
            callId = 10;
        } catch (Exception e) {
            System.out.println("runGameFight=" + callId);
        }
    }

    void openMenu() {
        setState(7);
    }

    boolean isInsideRect(int pointX, int pointY, int x, int y, int w, int h) {
        // Half-open bounds: x 10 with w 5 accepts 10..14.
        return pointX >= x && pointX < x + w && pointY >= y && pointY < y + h;
    }

    protected void keyPressed(int keyCode) {
        if (keyMapVisible)
            return;
        // Only codes from -39 to 59 are kept. One key is held until keyMapVisible is cleared, and
        // presses arriving before then are dropped.
        if (keyCode > -40 && keyCode < 60) {
            keyMapVisible = true;
            keyMapState = keyCode;
        }
    }

    void handleKey(int key) {
        // handled makes each key act once; handled is set at the end even when no branch used the
        // key.
        if (handled)
            return;
        if (paused) {
            // While paused, only -7 is acted on.
            if (key == -7) {
                paused = false;
            }
        } else if (!gameOver) {
            // An open message takes every key before the screen handlers see it.
            if (messageLines != null) {
                advanceOnKey(key);
            } else {
                switch (screenState) {
                    case 0:
                        if (useAltMenu) {
                            handleOptionKey(key);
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
                        moveInventoryCursor(key);
                        break;

                    case 7:
                        handleBattleKey(key);
                        break;

                    case 8:
                        handleCombatKey(key);
                        break;

                    case 9:
                        // Dialog keys act only once the cursor has reached both limits.
                        if (curX == dialogFrameLimit && curY == dialogCursorLimit) {
                            advanceDialog(key);
                        }
                        break;

                    case 10:
                        handleGridKey(key);
                        break;

                    case 11:
                        handleReturnKey(key);
                        break;

                    case 13:
                        handleStorageKey(key);
                        break;

                    case 14:
                        handleNewMenuKey(key);
                        break;

                    case 15:
                        onEquipKey(key);
                        break;
                    default:
                        break;
                }
            }
        }
        handled = true;
    }
}
