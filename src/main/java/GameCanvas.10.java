import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

	int tileSize = 8;

	int fallbackIndex;

	int listSize;


	int[][] bagSlots;
	int[] itemCounts;
	Actor currentPage;
	int listScroll;
	int formation;
	int scrollOffset;
	int cursorIndex;
	int[] hpValues;
	int targetSide;
	Combatant boss;
	Combatant cursorSprite;
	int selectedAction;
	int actionIndex;
	int anchorX;
	int itemIndex;
	int menuChoice;
	boolean gameOver;
	int lastState;
	boolean toggled;
	boolean busy;
	short[][] actionTable;
	short[][] bonusRows;
	int counter;
	int attackPower;
	int scrollSpeed;
	int[] baseStats;
	int blinkTimer;
	boolean blink;
	int alertLevel;
	int health;
	int pageCount;
	int[] config;
	String[] messages2;
	String[] itemNames;
	String[] texts;
	String[] archiveNames;
	short[][] collisionData;
	short[][] itemData;
	int rotation;
	Actor[] chests;
	Actor defaultSave;
	Actor fightScene;
	int cameraX;
	int[] ammoTable;
	int[] armorSlots;
	int[] helmetIds;
	int[] amuletSlots;
	int[] bootIds;
	int[] hpBonus;
	int[] angles;
	int[] atkStats;
	int[] bodyIds;
	int[] bonusValues;
	short[][] inventory;
	Image bufferImage;
	int currentIndex;
	boolean dialogActive;
	boolean frozen;
	int selectedCell;
	boolean active;
	boolean reversed;
	int[][] colorMap;
	int pressTimer;
	int screenState;
	MainMIDlet midlet;
	boolean paused;




	/**
	 * Cursor over a 7-column grid. Indices 0 to 20 are three fixed rows read from hpValues; from
	 * 21 on, an index maps to inventory[0][cursorIndex - 21]. listScroll is 0 or negative and
	 * counts bag rows scrolled, with three bag rows visible.
	 */
	void moveInventoryCursor(int i) {
//背包
		switch (i) {
			// Each negative key code is paired with its keypad digit and both act the same.
			case -6:
			case -5:
			case '5':
				if (cursorIndex < 21) {
					if (cursorIndex < hpValues.length) {
						giveItem(hpValues[cursorIndex], 1);
					}
				} else {
					if (inventory != null && inventory[0] != null && inventory[0].length > 0)
						if (cursorIndex - 21 < inventory[0].length) {
							int i2 = inventory[0].length;
							useItem(inventory[0][cursorIndex - 21], 1, 0);
							if (inventory == null || inventory[0] == null || inventory[0].length <= 0) {
								cursorIndex = 0;
								break;
							}
							// Using an item may remove it. Keep the cursor on the last remaining
							// item and, if the row count (n + 6) / 7 fell, scroll back one row;
							// e.g. 8 items to 7 goes from 2 rows to 1.
							if (inventory[0].length < i2) {
								if (cursorIndex >= 21 + inventory[0].length)
									cursorIndex = 21 + inventory[0].length - 1;
								if (listScroll < 0 && (i2 + 6) / 7 !=
										(inventory[0].length + 6) / 7)
									listScroll++;

							}
						}
				}
				break;
			case -4:
			case '6':
				if (cursorIndex / 7 > 2) {
					if (inventory != null && inventory[0] != null && inventory[0].length > 0) {
						int i3 = cursorIndex / 7 - 3;
						int i4 = listScroll;
						// At the last column of the bottom visible row, moving right scrolls down;
						// the scroll is undone below if the move is rejected.
						if (i3 == -listScroll + 3 - 1 &&
								cursorIndex % 7 == 6)
							listScroll--;
						cursorIndex++;
						// The limit rounds up to a whole row, so the cursor may rest on blank
						// cells: 10 items allow indices up to 34.
						if (cursorIndex >= (inventory[0].length + 6) / 7 * 7 + 21) {
							listScroll = i4;
							cursorIndex--;
						}
					}
				} else {
					cursorIndex++;
					if ((inventory == null || inventory[0] == null || inventory[0].length <= 0) &&
							cursorIndex >= 21)
						cursorIndex--;
				}
				break;
			case -3:
			case '4':
				if (cursorIndex / 7 < 3) {
					cursorIndex = cursorIndex - 1 >= 0 ? cursorIndex - 1 : cursorIndex;
				} else {
					if (inventory != null && inventory[0] != null && inventory[0].length > 0) {
						// Unscrolled, the cursor may leave the bag into the fixed rows above, e.g.
						// 21 goes to 20.
						if (listScroll == 0) {
							cursorIndex = cursorIndex - 1 >= 0 ? cursorIndex - 1 : cursorIndex;
						} else {
							// At column 0 of the top visible row, scroll up before stepping back.
							if (cursorIndex / 7 - 3 == -listScroll && cursorIndex % 7 == 0)
								listScroll++;
							cursorIndex--;
						}
					}
				}
				break;
			case -2:
			case '8':
				if (cursorIndex / 7 > 2) {
					if (inventory != null && inventory[0] != null && inventory[0].length > 0) {
						int i5 = cursorIndex / 7 - 3;
						int i7 = listScroll;
						if (i5 == -listScroll + 3 - 1)
							listScroll--;
						cursorIndex += 7;
						if (cursorIndex >= (inventory[0].length + 6) / 7 * 7 + 21) {
							listScroll = i7;
							cursorIndex -= 7;
						}
					}
				} else {
					cursorIndex += 7;
					if ((inventory == null ||
							inventory[0] == null ||
							inventory[0].length <= 0) &&
							cursorIndex >= 21)
						cursorIndex -= 7;
				}
				break;
			case -1:
			case '2':
				if (cursorIndex / 7 < 3) {
					cursorIndex = cursorIndex - 7 >= 0 ? cursorIndex - 7 : cursorIndex;
				} else {
					if (inventory != null && inventory[0] != null && inventory[0].length > 0) {
						if (listScroll == 0) {
							cursorIndex = cursorIndex - 7 >= 0 ? cursorIndex -
									7 : cursorIndex;
						} else {
							if (cursorIndex / 7 - 3 == -listScroll)
								listScroll++;
							cursorIndex -= 7;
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
	 * Equip list of member itemIndex: fallbackIndex picks the entry, scrollOffset (0 or negative)
	 * shifts a window of tileSize entries.
	 */
	void onEquipKey(int i) {
// 装备页
		switch (i) {
			case -6:
			case -5:
			case '5':
				if (itemCounts[itemIndex] > 0) {
					int i1 = itemCounts[itemIndex];
					short i2 = inventory[0][bagSlots[itemIndex][fallbackIndex]];
					// Column 9 of itemData is the required level.
					if (currentPage.level >= itemData[i2][9]) {
						boolean bl = false;
						// Column 0 picks the slot to compare with: 2 helmetIds, 3 ammoTable, 4
						// amuletSlots, 5 bootIds, anything else armorSlots.
						if (itemData[i2][0] == 2) {
							if (i2 == helmetIds[itemIndex]) {
								bl = true;
							}
						} else if (itemData[i2][0] == 3) {
							if (i2 == ammoTable[itemIndex]) {
								bl = true;
							}
						} else if (itemData[i2][0] == 4) {
							if (i2 == amuletSlots[itemIndex]) {
								bl = true;
							}
						} else if (itemData[i2][0] == 5) {
							if (i2 == bootIds[itemIndex]) {
								bl = true;
							}
						} else if (i2 == armorSlots[itemIndex]) {
							bl = true;
						}

						if (bl) {
							pushMessage("与目前装备相同");
						} else {
							useItem(i2, 0, itemIndex);
							// Equipping can shorten this member's list; keep the selection inside
							// it and pull the window back so no rows past the end show.
							if (itemCounts[itemIndex] > 0 && itemCounts[itemIndex] < i1)
								if (fallbackIndex >= itemCounts[itemIndex]) {
									fallbackIndex = itemCounts[itemIndex] - 1;
									if (scrollOffset < 0)
										scrollOffset++;
								} else if (scrollOffset < 0 &&
										-scrollOffset + tileSize >
												itemCounts[itemIndex])
									scrollOffset++;
							pushMessage(new StringBuffer().append("<").
									append(itemNames[i2]).
									append(">装备成功").toString());
						}
					} else {
						pushMessage(new StringBuffer().append("升至").
								append(itemData[i2][9]).
								append("级才可装备").toString());
					}
				}

				break;

			case -4:
			case '6':
				if (itemCounts[itemIndex] > 0 && fallbackIndex + 1 < itemCounts[itemIndex]) {
					if (fallbackIndex == -scrollOffset + tileSize - 1)
						scrollOffset--;
					fallbackIndex++;
				}
				break;
			case -3:
			case '4':
				if (itemCounts[itemIndex] > 0 && fallbackIndex > 0) {
					if (fallbackIndex == -scrollOffset)
						scrollOffset++;
					fallbackIndex--;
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
	 * Item grid of 9 columns, indices 0 to 44. With alertLevel 8 the pick goes back to state 8 as
	 * anchorX (-1 for an empty cell) with a target side. Otherwise, with formation 1, the first
	 * press starts target choice (blink) and the second uses the item on target blinkTimer.
	 */
	void handleGridKey(int i) {
		switch (i) {
			case -6:
			case -5:
			case '5':
				if (alertLevel == 8) {
					if (actionIndex < listSize && inventory != null &&
							inventory[0] != null &&
							inventory[0].length > 0) {
						anchorX = inventory[0][bagSlots[2][actionIndex]];
						targetSide = 0;
						if (formation == 0) {
							targetSide = 0;
						} else if (cursorSprite.hp <= 0 &&
								itemData[anchorX][7] != 2) {
							targetSide = 0;
						}
						// This check runs last, so a boss with no hp sets side 1 even in formation
						// 0, unless itemData column 7 is 2.
						if (boss.hp <= 0 &&
								itemData[anchorX][7] != 2) {
							targetSide = 1;
						}
					} else {
						anchorX = -1;
					}
					setState(8);
				} else if (actionIndex < listSize) {
					if (blink || formation == 0) {
						blink = false;
						if (formation == 0) {
							blinkTimer = 0;
						}
						useItem(inventory[0][bagSlots[2][actionIndex]], 0, blinkTimer);
					} else {
						blink = true;
						blinkTimer = 0;
					}
				}

				break;
			case -2:
			case '8':
				if (!blink)
					actionIndex = actionIndex + 9 > 44 ? actionIndex : actionIndex + 9;
				break;
			case -3:
			case '4':
				if (blink) {
					if (formation == 1) {
						// Only formation 1 lets the target toggle between 0 and 1.
						blinkTimer = blinkTimer == 0 ? 1 : 0;
					} else {
						blinkTimer = 0;
					}
				} else {
					actionIndex = actionIndex - 1 < 0 ? actionIndex : actionIndex - 1;
				}

				break;

			case -4:
			case '6':
				if (blink) {
					if (formation == 1) {
						blinkTimer = blinkTimer == 0 ? 1 : 0;
					} else {
						blinkTimer = 0;
					}
				} else {
					actionIndex = actionIndex + 1 > 44 ? actionIndex : actionIndex + 1;
				}

				break;
			case -1:
			case '2':
				if (!blink)
					actionIndex = actionIndex - 9 < 0 ? actionIndex : actionIndex - 9;
				break;
			case -11:
			case -7:
				if (alertLevel == 8) {
					if (actionIndex < listSize && inventory != null &&
							inventory[0] != null &&
							inventory[0].length > 0) {
						anchorX = inventory[0][bagSlots[2][actionIndex]];
						targetSide = 0;
						if (formation == 0) {
							targetSide = 0;
						} else if (cursorSprite.hp <= 0 &&
								itemData[anchorX][7] != 2) {
							targetSide = 0;
						}
						if (boss.hp <= 0 &&
								itemData[anchorX][7] != 2) {
							targetSide = 1;
						}
					} else {
						anchorX = -1;
					}
					setState(8);
				} else if (blink) {
					blink = false;
				} else {
					setState(14);
				}
				break;
		}
	}

	void handleNewMenuKey(int i) {
		switch (i) {
			case -6:
			case -5:
			case '5':
				itemIndex = 0;
				if (menuChoice == 0) {
					if (formation == 0) {
						currentPage = defaultSave;
						setState(15);

					} else
						setState(13);
				} else {
					alertLevel = screenState;
					setState(10);
				}
				break;

			case -4:
			case -3:
			case '4':
			case '6':
				menuChoice = menuChoice == 0 ? 1 : 0;
				break;
			case -11:
			case -7:
				setState(0);
				break;
		}
	}

	void handleStorageKey(int i) {
		switch (i) {
			case -6:
			case -5:
			case '5':
				if (formation == 1 &&
						itemIndex == 1)
					currentPage = fightScene;
				else
					currentPage = defaultSave;
				if (selectedCell == 0) {
					resetSelection();
					setState(2);
				} else if (menuChoice == 0) {
					setState(15);
				} else {
					alertLevel = screenState;
					setState(10);

				}
				break;

			case -4:
			case -3:
			case '4':
			case '6':
				// Toggles between the two members; fightScene is chosen only when formation is 1.
				itemIndex = itemIndex == 0 ? 1 : 0;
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

	void handleReturnKey(int i) {
		switch (i) {
			case -11:
			case -7:
				setState(health);
				break;
		}
	}


	boolean gameFailed;


	/**
	 * Appends an event id with done flag 0 by copying both parallel rows into arrays one longer.
	 * Duplicate ids are not checked; -1 means no event.
	 */
	void addEvent(int i) {
		if (i == -1) {
			return;
		}
		pushMessage(messages2[collisionData[6][i]]);
		if (colorMap == null) {
			colorMap = new int[2][1];
			colorMap[0][0] = i;
			colorMap[1][0] = 0;
		} else {
			int[][] as = new int[2][colorMap[0].length + 1];
			for (int j = 0; j < colorMap[0].length; j++) {
				as[0][j] = colorMap[0][j];
				as[1][j] = colorMap[1][j];
			}

			as[0][colorMap[0].length] = i;
			colorMap = as;
		}
	}


	/**
	 * Each matching entry rewards at most once: its flag goes to 1, so later calls do nothing.
	 * Unknown ids do nothing.
	 */
	void completeEvent(int i) {
		if (i == -1) {
			return;
		}
		if (colorMap != null) {
			for (int j = 0; j < colorMap[0].length; j++) {
				if (colorMap[0][j] != i) {
					continue;
				}
				if (colorMap[1][j] == 0) {
					colorMap[1][j] = 1;
					giveItem(collisionData[4][i], 2);
					useItem(collisionData[5][i], 2, 0);
				}
			}

		}
	}


	boolean keyWasReleased;


	int keyMapState;

	/**
	 * Only the release of the last recorded key counts.
	 */
	protected void keyReleased(int i) {
		if (i == keyMapState) {
			keyWasReleased = true;
		}
	}


	boolean handled;


	void updateState() {
		handled = false;
		if (screenState != 3 && screenState != 4) {
			if (screenState == 7) {
				scrollSpeed = 0;
				if (!busy && !gameFailed)
					defaultSave.reset();
			} else if (screenState == 2) {
				if (keyMapState == -3 || keyMapState == '4') {
					if (selectedAction == 4) {
						selectedAction = 0;
					}
				} else if (keyMapState == -4 || keyMapState == '6') {
					if (selectedAction == 6) {
						selectedAction = 0;
					}
				}
			}
		} else {
			pressTimer = 0;
			scrollSpeed = 0;
		}
	}

	protected void hideNotify() {
		paused = true;
		// Releases the held key so it is not stuck on return.
		keyReleased(keyMapState);
		midlet.deactivate();
	}

	static final void drawAnimFrame(Graphics graphics, Image image, int i, int j, int k, int l, int i1, int j1, int k1) {
		// Full-screen clip so an earlier clip cannot cut the frame.
		graphics.setClip(0, 0, MainMIDlet.screenWidth, MainMIDlet.screenHeight);
		if (k1 == 0) {
			MainMIDlet.drawImageRegion(graphics, image, i, j, k, l, i1, j1);
		} else {
			// k1 is the drawRegion transform, and each gets its own anchor so (i, j) names a
			// different corner: 36 is BOTTOM|LEFT, 24 TOP|RIGHT, 40 BOTTOM|RIGHT, 20 TOP|LEFT. k1
			// outside 1 to 7 keeps 0, which is TOP|LEFT.
			int i2 = 0;
			if (k1 == 1)
				i2 = 36;
			else if (k1 == 2)
				i2 = 24;
			else if (k1 == 3)
				i2 = 40;
			else if (k1 == 4)
				i2 = 20;
			else if (k1 == 5)
				i2 = 24;
			else if (k1 == 6)
				i2 = 36;
			else if (k1 == 7)
				i2 = 40;
			graphics.drawRegion(image, k, l, i1, j1, k1, i, j, i2);
		}
	}

	Date now;
	Calendar calendar;

	void saveRecord() {
		int i = 0;
		// The header, bag, events, tables and chest rows must all fit in these 800 ints, or the
		// writes throw ArrayIndexOutOfBoundsException. Index 0 is kept for the length, so fields
		// start at index 1.
		int ai[] = new int[800];
		ai[i + 1] = currentIndex;
		long l = System.currentTimeMillis();
		now.setTime(l);
		calendar.setTime(now);
		// Calendar field 1 is YEAR, 2 is the zero-based MONTH (hence +1), 5 is DAY_OF_MONTH. Slots
		// 1 to 5 are read back below for the slot label and date, so this header order must stay.
		ai[++i + 1] = calendar.get(1);
		ai[++i + 1] = calendar.get(2) + 1;
		ai[++i + 1] = calendar.get(5);
		// The counter is raised before it is written, so slot 5 holds the new count; saveSettings
		// stores it as well.
		pageCount++;
		ai[++i + 1] = pageCount;
		ai[++i + 1] = formation;
		ai[++i + 1] = defaultSave.level;
		ai[++i + 1] = fightScene.level;
		ai[++i + 1] = cameraX;
		ai[++i + 1] = rotation;
		ai[++i + 1] = formation;
		// Positions are stored in 16-pixel units, e.g. posX 200 saves as 12, so offsets inside a
		// tile are lost.
		ai[++i + 1] = defaultSave.posX / 16;
		ai[++i + 1] = defaultSave.posY / 16;
		ai[++i + 1] = defaultSave.direction;
		ai[++i + 1] = defaultSave.state;
		ai[++i + 1] = defaultSave.hp;
		ai[++i + 1] = defaultSave.mp;
		ai[++i + 1] = hpBonus[0];
		ai[++i + 1] = angles[0];
		ai[++i + 1] = atkStats[0];
		ai[++i + 1] = bodyIds[0];
		ai[++i + 1] = bonusValues[0];
		ai[++i + 1] = ammoTable[0];
		ai[++i + 1] = armorSlots[0];
		ai[++i + 1] = bootIds[0];
		ai[++i + 1] = fightScene.posX / 16;
		ai[++i + 1] = fightScene.posY / 16;
		ai[++i + 1] = fightScene.direction;
		ai[++i + 1] = fightScene.state;
		ai[++i + 1] = fightScene.hp;
		ai[++i + 1] = fightScene.mp;
		ai[++i + 1] = hpBonus[1];
		ai[++i + 1] = angles[1];
		ai[++i + 1] = atkStats[1];
		ai[++i + 1] = bodyIds[1];
		ai[++i + 1] = bonusValues[1];
		ai[++i + 1] = ammoTable[1];
		ai[++i + 1] = armorSlots[1];
		ai[++i + 1] = bootIds[1];
		ai[++i + 1] = helmetIds[0];
		ai[++i + 1] = amuletSlots[0];
		ai[++i + 1] = helmetIds[1];
		ai[++i + 1] = amuletSlots[1];
		ai[++i + 1] = baseStats[0];
		ai[++i + 1] = baseStats[1];


		// Bag layout: count n, then the n entries of row 0, then the n of row 1. A null bag writes
		// only the count 0.
		if (inventory == null) {
			ai[++i + 1] = 0;
		} else {
			ai[++i + 1] = inventory[0].length;
			for (int j = 0; j < 2; j++) {
				for (int l1 = 0; l1 < inventory[0].length; l1++)
					ai[++i + 1] = inventory[j][l1];

			}
		}
		// Events use the same layout: count, then ids, then done flags.
		if (colorMap == null) {
			ai[++i + 1] = 0;
		} else {
			ai[++i + 1] = colorMap[0].length;
			for (int k = 0; k < 2; k++) {
				for (int i2 = 0; i2 < colorMap[0].length; i2++)
					ai[++i + 1] = colorMap[k][i2];

			}
		}
		for (int j2 = 0; j2 < actionTable.length; j2++) {
			ai[++i + 1] = actionTable[j2][5];
		}


		for (int i3 = 0; i3 < bonusRows.length; i3++) {
			ai[++i + 1] = bonusRows[i3][1];
		}


		// Every chest but the last is written, seven ints each.
		for (int k3 = 0; k3 < chests.length - 1; k3++) {
			ai[++i + 1] = chests[k3].state;
			ai[++i + 1] = chests[k3].posX / 16;
			ai[++i + 1] = chests[k3].posY / 16;
			ai[++i + 1] = chests[k3].count;
			ai[++i + 1] = chests[k3].timer;
			// Flags are stored inverted: 0 means true, 1 means false.
			if (chests[k3].visible == true) {
				ai[++i + 1] = 0;
			} else {
				ai[++i + 1] = 1;
			}
			if (chests[k3].enabled == true) {
				ai[++i + 1] = 0;
			} else {
				ai[++i + 1] = 1;
			}
		}

		// the record length: last written index plus one
		ai[0] = i + 2;
		config = new int[ai[0]];
		for (int l3 = 0; l3 < ai[0]; l3++)
			config[l3] = ai[l3];

		ai = null;
		// Each slot has its own record, the base name plus attackPower; the bare base name holds
		// the settings record.
		MainMIDlet.saveData(MainMIDlet.toBytes(config), new StringBuffer().append("GCJZNLS").append(attackPower).toString());
		// Two strings per slot: label at 2*attackPower, date at 2*attackPower+1. The label shows
		// slot 5 and uses slot 1 as an index into archiveNames.
		saveSlots[attackPower * 2] = new StringBuffer().append("<存档").
				append(config[5]).
				append(">").
				append(archiveNames[config[1]]).
				toString();
		now.setTime(l);
		calendar.setTime(now);
		saveSlots[attackPower * 2 + 1] =
				new StringBuffer().append(twoDigit(config[2])).
						append("/").append(twoDigit(config[3])).
						append("/").append(twoDigit(config[4])).toString();

		saveSettings();
	}

	/**
	 * Settings record: setting value and save count under the base name shared by all slots.
	 */
	void saveSettings() {
		int ai[] = new int[2];
		ai[0] = MainMIDlet.settingValue;
		ai[1] = pageCount;
		MainMIDlet.saveData(MainMIDlet.toBytes(ai), "GCJZNLS");
	}

	String[] saveSlots;

	void updateSoftKeys() {
		if (MainMIDlet.settingValue != 0 && screenState != 6 && !frozen &&
				active && (screenState != 7 || !dialogActive)) {
			// While gameOver, a change of soft key set from the last state is held back.
			if (gameOver && softKeyFor(screenState) != softKeyFor(lastState)) {
				return;
			} else {
				int i = MainMIDlet.activeIndex;
				int j = softKeyFor(screenState);
				if (MainMIDlet.activeIndex != j && j != -1)
					midlet.activate(j);
			}
		} else if (MainMIDlet.activeIndex != -1)
			midlet.deactivate();
	}

	/**
	 * Every branch overwrites the start value, so the result depends only on i, active, reversed
	 * and alertLevel.
	 */
	int softKeyFor(int i) {
		int j = MainMIDlet.activeIndex;
		if (i == 0 && active) {
			if (reversed)
				j = 0;
			else
				j = 2;
		} else if (i == 1 || i == 4 || i == 3) {
			if (reversed)
				j = 0;
			else
				j = 2;
		} else if (i == 8) {
			j = 3;
		} else if (i == 10) {
			if (alertLevel == 8)
				j = 3;
			else
				j = 2;
		} else if (i == -4) {
			j = 0;
		} else {
			j = 2;
		}
		return j;
	}

}
