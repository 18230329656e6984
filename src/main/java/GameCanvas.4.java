import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
	private int animTick2 = 0;
	String[][] messageLines;
	int menuSelection;
	Sprite buttonSprite;
	String saveSlots[];
	int slotCount = 4;
	int scrollOffset2;
	int frameCounter;
	int tileSize = 8;
	Sprite arrowSprite;
	int offsetX;
	int bagSlots[][];
	int values[];
	int itemCounts[];
	int listSize;
	Actor currentPage;
	int bonusStats[];
	int musicVolume;
	int selectedAction;
	String descriptions[];
	int anchorY;
	int lastKey;
	int messageBoxHeight;
	int messageAreaHeight;
	boolean gameOver;
	int actionIndex2;
	int doStep;
	boolean checkpointed;
	int effectX;
	int bestScore;
	int coinCount;
	boolean confirmed;
	String messages[];
	int fallbackIndex;
	int scrollSpeed;
	String archiveNames[];
	short bigData[];
	short itemData[][];
	int barIconId;
	Actor chests[];
	int[][] linkTable;
	int linkCount;
	int validationCode;
	int bonusValues[];
	short inventory[][];
	MapLayer cameraPos;
	MapLayer cameraTarget;
	Image backBuffer2;
	Graphics screenGraphics;
	int currentIndex;
	int animTick;
	boolean dialogActive;
	String[][] dialogLines2;
	int selectedCell;
	int loadProgress;
	int loadMax;
	boolean hidden;
	static Font font;
	final int barCapacity;
	int screenState;
	boolean paused;
	final int screenWidth;
	int screenHeight;


	void drawSaveSlots(Graphics graphics2) {
		drawBackground(graphics2);
		int i = 1;
		int off = 15;
		// When selectedCell is 4, slot 0 is listed too and the gap shrinks to 3 px so all four
		// fit. Otherwise the list starts at slot 1.
		if (selectedCell == 4) {
			i = 0;
			off = 3;
		}
		int h = 50;
		int i2 = 10;
		// The block of visible slots is centred vertically and pushed 12 px down. With four slots
		// from index 1 it is 3*50 + 2*15 = 180 px high. When slot 0 is included it is 4*50 + 3*3 =
		// 209 px.
		int y = (((screenHeight - (h * (slotCount - i))) - (off * ((slotCount - 1) - i))) >> 1) + 12;
		int k = h + off;
		for (int j = i; j < slotCount; j++) {
			int y2 = y + ((j - i) * k) - 1;
			graphics2.setColor(16746547);
			graphics2.fillRect(10, y2, screenWidth - 20, h);
			if (j == fallbackIndex) {
				drawFrame(graphics2, i2, y2, screenWidth - (i2 * 2), h, 16777215, 0);
			} else {
				drawFrame(graphics2, i2, y2, screenWidth - (i2 * 2), h, 0, 16777215);
			}
			graphics2.setColor(0);
			if (j == 0) {
				if (j == fallbackIndex) {
					MainMIDlet.drawBorderedString(graphics2, "<\u65b0\u6e38\u620f>", 255, 263328, i2 + 10, y2 + 8, 0, 2);
					MainMIDlet.drawBorderedString(graphics2, "\u5f00\u59cb\u65b0\u65c5\u7a0b\u3002", 255, 263328, i2 + 10, y2 + 26, 0, 2);
				} else {
					graphics2.drawString("<\u65b0\u6e38\u620f>", i2 + 10, y2 + 8, 0);
					graphics2.drawString("\u5f00\u59cb\u65b0\u65c5\u7a0b\u3002", i2 + 10, y2 + 26, 0);
				}
			} else if (saveSlots[j * 2] != "") {
				if (j == fallbackIndex) {
					MainMIDlet.drawBorderedString(graphics2, saveSlots[j * 2], 255, 263328, i2 + 10, y2 + 8, 0, 2);
					MainMIDlet.drawBorderedString(graphics2, saveSlots[(j * 2) + 1], 255, 263328, i2 + 10, y2 + 26, 0, 2);
				} else {
					graphics2.drawString(saveSlots[j * 2], i2 + 10, y2 + 8, 0);
					graphics2.drawString(saveSlots[(j * 2) + 1], i2 + 10, y2 + 26, 0);
				}
			} else if (j == fallbackIndex) {
				MainMIDlet.drawBorderedString(graphics2, "<\u7a7a\u5b58\u6863>", 255, 263328, i2 + 10, y2 + 20, 0, 2);
			} else {
				graphics2.drawString("<\u7a7a\u5b58\u6863>", i2 + 10, y2 + 20, 0);
			}
		}
		if (!hidden) {
			// The cursor uses the same row formula as the slots, so fallbackIndex must not be
			// below the first shown slot.
			drawButtonBox(graphics2, i2 - 3, (y + (((fallbackIndex - i) * k) - 3)), screenWidth - ((i2 - 3) * 2), h + 7, true);
		}
		if (selectedCell != 4) {
			if (!hidden) {
			}
		}
		MainMIDlet.drawBorderedString(graphics2, "\u786e\u5b9a", -1, 0, 4, screenHeight - 4, 36, 1);
		MainMIDlet.drawBorderedString(graphics2, "\u8fd4\u56de", -1, 0, screenWidth - 4, screenHeight - 4, 40, 1);
	}

	/**
	 * Only a single leading zero is added: 7 gives "07" and 12 stays "12". Any value below 10,
	 * negatives too, gets the zero.
	 */
	String twoDigit(int n) {
		return String.valueOf(new StringBuffer(String.valueOf(n < 10 ? "0" : "")).append(n));
	}

	void drawLoading(Graphics graphics) {
		drawBackground(graphics);
		int i2 = 46;
		int i3 = 130;
		graphics.setColor(16777215);
		graphics.fillRect(i2 + 16, i3, 132, 16);
		graphics.fillRect(i2, i3 + 16, 144, 36);
		graphics.fillRect(i2 + 16, i3 + 52, 132, 16);
		graphics.setColor(0);
		graphics.fillRect((i2 + 16) + 2, i3 + 2, 128, 12);
		graphics.fillRect(i2 + 2, (i3 + 16) + 2, 16, 32);
		graphics.fillRect((i2 + 16) + 2, (i3 + 52) + 2, 128, 12);
		graphics.fillRect((i2 + 16) + 2, (i3 + 12) + 2, 124, 40);
		graphics.setColor(16777215);
		graphics.fillRect((i2 + 4) + 2, (i3 + 18) + 4, 16, 24);
		graphics.fillRect((i2 + 16) + 6, (i3 + 4) + 2, 120, 56);

		// bar colour goes from red to green as loading advances
		int[] i5 = {16711680, 16737792, 16763904, 13434624, 65280};
		// Blocks lit is 5*loadProgress/loadMax + 1, capped at 5, so loading starts with one block
		// and fills at max. With loadMax 10 and loadProgress 4 that is 20/10+1 = 3 blocks in the
		// third colour. loadMax must not be zero.
		int i6 = ((5 * loadProgress) / loadMax) + 1;
		if (i6 > 5) {
			i6 = 5;
		}
		graphics.setColor(i5[i6 - 1]);
		for (int i7 = 0; i7 < i6; i7++) {
			graphics.fillRect((i2 + 122) - (i7 * 24), (i3 + 4) + 6, 16, 48);
		}
		// The text is 11 characters long, so the longest cut, 6 + 5, is the whole string and the
		// trailing dots appear one at a time as animTick advances.
		MainMIDlet.drawBorderedString(graphics,
				"\u8bfb \u53d6 \u4e2d . . ."
						.substring(0, 6 + (animTick % 6)),
				16777215, 0, i2 + 40, i3 + 72, 0, 1);
	}

	void drawScene(Graphics graphics) {

		// stage records the last step reached so the log shows where drawing failed. Any exception
		// ends the frame with only part of it drawn.
		int stage = 0;
		try {

			stage = 2;
			if (dialogActive) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				stage = 21;
				int i2 = 40;
				int i3 = 22;
				int i4 = (screenHeight - 40) - 10;
				int itemsPerPage = i4 / 22;
				graphics.setClip(0, 40, screenWidth, screenHeight);
				graphics.setColor(16777215);

				if (dialogLines2 != null && dialogLines2[0] != null) {
					int len = dialogLines2[0].length;

					// only the last lines that fit on screen are visible
					for (int i7 = 0; i7 < len; i7++) {
						if (dialogLines2[0][i7] != null) {
							graphics.drawString(
									dialogLines2[0][i7],
									35, (40 + (i7 * 22)) - (22 * (len > itemsPerPage ? len
																	- itemsPerPage :
																	0)), 0);
						}
					}
				}
			} else {
				stage = 3;
				if (!confirmed) {
					drawBackground(graphics);
					int start = 0;
					int end = messages.length - 1;
					int lineHeight = 20;
					int left = 35;
					int top = 35;
					int height = (screenHeight - (top * 2));
					MainMIDlet.drawBorderedString(graphics, "\u8df3\u8fc7", 0, 0, 10,
							screenHeight - 5, 36, 2);
					drawFrame(graphics, left - 2, top - 2,
							(screenWidth - ((left - 2) * 2)),
							(screenHeight - ((top - 2) * 2)), 16441775, 12353804);

					// scrollOffset2 is the y of line 0. Lines wholly above the area are skipped:
					// with top 35 and offset -45, start is 80/20 = 4.
					if (scrollOffset2 < (top - lineHeight)) {
						start = ((top - scrollOffset2) / lineHeight);
					}
					// end is the last line that starts inside the area. This branch only runs when
					// the list overruns the bottom, which keeps end below messages.length.
					if (((messages.length * lineHeight) + scrollOffset2) > (top + height)) {
						end = ((((top + height) - scrollOffset2) / lineHeight));
					}

					graphics.setClip(left, top, screenWidth, height);
					graphics.setColor(0);
					for (int i5 = start; i5 < end + 1; i5++) {
						graphics.drawString(messages[i5], left,
								scrollOffset2 + (lineHeight * i5), 0);
					}

					if (!paused) {
						// The step is scrollSpeed - 2 per frame. 0 scrolls up 2 px, 2 holds still,
						// and larger values move down.
						scrollOffset2 += -2 + scrollSpeed;

						// Once the last line has passed above the top, the text restarts from the
						// bottom edge. Moving down is capped at that same edge.
						if (scrollOffset2 <= ((top - lineHeight) - (messages.length * lineHeight))) {
							scrollOffset2 = top + height;
						} else if (scrollOffset2 >= top + height) {
							scrollOffset2 = top + height;
						}
					}

				} else {
					stage = 4;

					if (graphics == screenGraphics) {
						cameraPos.draw(graphics, true);
					} else {
						cameraPos.draw(graphics, false);
					}

					// The upper ring arcs go behind the chests when actionIndex2 is 1 and in front
					// of them otherwise. The lower arcs below are always drawn last.
					if (checkpointed && actionIndex2 == 1) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(16777215);
						int i7 = 0;

						// Rings drawn = coinCount % 5, and each extra ring is 5 px wider and 3 px
						// taller on each side.
						while (i7 < coinCount % 5) {
							graphics.drawArc(((effectX + cameraPos.offsetX)
									- (i7 * 5)) - 2,
									((bestScore + cameraPos.offsetY)
											- (i7 * 3)) - 2, 4 + (5 * i7) * 2,
									4 + (3 * i7) * 2, 15, 165);
							i7++;
						}
					}

					stage = 5;

					// Chests are drawn in linkTable[1] order, so a later entry overlaps an earlier
					// one.
					for (int objectIndex = 0; objectIndex < linkCount; objectIndex++) {
						chests[linkTable[1][objectIndex]].draw(
								graphics,
								chests[linkTable[1][objectIndex]].posX
										+ cameraPos.offsetX,
								chests[linkTable[1][objectIndex]].posY
										+ cameraPos.offsetY);
					}

					stage = 6;

					cameraTarget.draw(graphics, true);

					if (checkpointed && actionIndex2 != 1) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(16777215);
						int i7 = 0;

						while (i7 < coinCount % 5) {
							graphics.drawArc(((effectX + cameraPos.offsetX)
									- (i7 * 5)) - 2,
									((bestScore + cameraPos.offsetY)
											- (i7 * 3)) - 2, 4 + (5 * i7) * 2,
									4 + (3 * i7) * 2, 15, 165);
							i7++;
						}
					}

					if (checkpointed) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(16777215);
						int i7 = 0;

						while (i7 < coinCount % 5) {
							graphics.drawArc(((effectX + cameraPos.offsetX)
									- (i7 * 5)) - 2,
									((bestScore + cameraPos.offsetY)
											- (i7 * 3)) - 2, 4 + (5 * i7) * 2,
									4 + (3 * i7) * 2, 165, 210);
							i7++;
						}

						graphics.setColor(16711680);
						// coinCount advances once per drawn frame while checkpointed, and the
						// action ends when it reaches 15.
						coinCount++;
						if (coinCount == 15) {
							endAction();
						}
					}

					stage = 7;

					MainMIDlet.drawBorderedString(graphics, archiveNames[currentIndex], 16317189,
							11908866, screenWidth - 2, 2, 24, 2);
					if (screenState == 7) {
						buttonSprite.drawSequenceFrame(graphics, 0,
								screenHeight, 66);
						buttonSprite.drawSequenceFrame(graphics, screenWidth,
								screenHeight, 65);

					}

					stage = 8;
				}
			}

		} catch (Exception e1) {
			System.out.println(new StringBuffer().append("drawGameErro=")
					.append(stage).append(e1.getMessage()).append("; ")
					.append(e1.toString()).toString());

		}

	}

	void drawMessageBox(Graphics graphics) {
		if (!gameOver && messageLines != null && menuSelection > 0
				&& messageBoxHeight > 0) {
			// Line spacing divides the text area by the page's line count, so the page must not be
			// empty.
			int lineHeight = (messageAreaHeight - 10)
					/ messageLines[frameCounter].length;
			int x = (screenWidth - menuSelection) >> 1;
			int y = (screenHeight - messageBoxHeight) >> 1;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(8664832);
			graphics.fillRoundRect(x - 1, y - 1, menuSelection + 2,
					messageBoxHeight + 2, 20, 20);
			graphics.setColor(16754729);
			graphics.fillRoundRect(x, y, menuSelection, messageBoxHeight, 20,
					20);
			// menuSelection and messageBoxHeight act as the box's width and height. Text is placed
			// from messageAreaHeight, not the current box size, so it stays put while the box
			// grows and the clip reveals it.
			if (menuSelection > 4 && messageBoxHeight > 4) {
				graphics.setClip(x + 2, y + 2, menuSelection - 4,
						messageBoxHeight - 4);
				int i4 = (screenHeight - messageAreaHeight) >> 1;
				graphics.setColor(0);
				int i5 = i4 + 7;

				for (int i6 = 0; i6 < messageLines[frameCounter].length; i6++) {
					MainMIDlet.drawBorderedString(graphics, messageLines[frameCounter][i6], 0,
							8421504, screenWidth >> 1, i5 + (i6 * lineHeight),
							17, 2);
				}

			}
		}
	}

	/**
	 * Bevel: i4 colours the right and bottom edges and i5 the top and left. Swapping them makes
	 * the frame look pressed.
	 */
	void drawFrame(Graphics graphics, int i, int i1, int i2, int i3, int i4,
			int i5) {
		graphics.setColor(i4);
		graphics.drawLine(i + i2, i1, i + i2, i1 + i3);
		graphics.drawLine(i, i1 + i3, i + i2, i1 + i3);
		graphics.setColor(i5);
		graphics.drawLine(i, i1, i + i2, i1);
		graphics.drawLine(i, i1, i, i1 + i3);
	}

	void drawStatus(Graphics graphics, boolean overlay) {
		// The full layout is drawn only onto screenGraphics. Any other target gets a copy of
		// backBuffer2 instead.
		if (graphics == screenGraphics) {
			drawBackground(graphics);
			buttonSprite.drawSequenceFrame(graphics, screenWidth >> 1,
					screenHeight >> 1, 47);
			arrowSprite.drawSequenceFrame(graphics, 49, 73, anchorY);
			buttonSprite.drawSequenceFrame(graphics, 49, 101, 77 + anchorY);
			int i = 137;
			int i2 = 51;
			int i3 = 24;
			drawText(graphics, i - 5, i2 + 1,
					new StringBuffer().append("").append(currentPage.level)
							.toString(), 0);
			buttonSprite.drawSequenceFrame(graphics, i - 18, i2 + 13, 90);
			drawBarNarrow(graphics, i - 14, i2 + 17, currentPage.hp,
					currentPage.maxHp);
			int i5 = i2 + i3;
			// Values above 999 move 4 px left to make room for the extra glyph.
			drawText(graphics, i
					- (currentPage.maxHp > 999 ? 4 : 0),
					i5,
					new StringBuffer().append("").append(currentPage.hp)
							.append("|").append(currentPage.maxHp).toString(),
					-1);
			buttonSprite.drawSequenceFrame(graphics, i - 18, i5 + 13, 90);
			drawBarWide(graphics, i - 14, i5 + 17, currentPage.mp,
					currentPage.maxMp);
			int i7 = i5 + i3;
			drawText(graphics, i
					- (currentPage.maxMp > 999 ? 4 : 0),
					i7,
					new StringBuffer().append("").append(currentPage.mp)
							.append("|").append(currentPage.maxMp).toString(),
					-1);
			buttonSprite.drawSequenceFrame(graphics, i - 18, i7 + 13, 90);
			drawBarMedium(graphics, i - 14, i7 + 17, currentPage.exp,
					currentPage.maxExp);
			int i8 = i7 + i3;
			drawText(graphics, i
					- (currentPage.maxExp > 999 ? 4 : 0),
					i8,
					new StringBuffer().append("").append(currentPage.exp)
							.append("|").append(currentPage.maxExp).toString(),
					-1);
			int i9 = 64;
			int i11 = 24;
			drawFrame(graphics, 140, 188, 54, 30, 16441775, 12353804);
			int i12 = 164;
			for (int i13 = 0; i13 < 4; i13++) {
				buttonSprite.drawSequenceFrame(graphics, i9 + 21, i12 + (i13 * i11),
						60);
				buttonSprite.drawSequenceFrame(graphics, i9 + 30, i12 + (i13 * i11),
						59);
			}

			drawPanel(graphics, 16, 248, screenWidth - 32, 64);
			if (bonusStats[0] != 0 || bonusStats[1] != 0 || bonusStats[2] != 0
					|| bonusStats[3] != 0) {
				buttonSprite.drawSequenceFrame(graphics, screenWidth - 28,
						screenHeight, 43);
			} else {
				buttonSprite.drawSequenceFrame(graphics, screenWidth,
						screenHeight, 80);
			}
		} else {
			graphics.drawImage(backBuffer2, 0, 0, 0);
		}
		// overlay stops after the background and leaves the values and cursor undrawn.
		if (overlay) {
			return;
		}
		int i18 = 64;
		int i = 165;
		int i19 = 24;
		drawText(graphics, i18, i,
				new StringBuffer().append("")
						.append(currentPage.attack + bonusStats[0]).toString(),
				0);
		drawText(graphics, i18, i + i19,
				new StringBuffer().append("")
						.append(currentPage.defense + bonusStats[1])
						.toString(), 0);
		drawText(graphics, i18, i + i19 * 2,
				new StringBuffer().append("")
						.append(currentPage.speed + bonusStats[2]).toString(),
				0);
		drawText(graphics, i18, i + i19 * 3,
				new StringBuffer().append("")
						.append(currentPage.luck + bonusStats[3]).toString(), 0);
		drawText(graphics,
				167 - (bonusStats[4] > 9 ? 4 : 0),
				210, new StringBuffer().append("").append(bonusStats[4])
						.toString(), 0);
		int i21 = 164;
		for (int i27 = 0; i27 < 4; i27++) {
			// Arrows are shown only on the selected row. selectedAction 4 and 6 light the left and
			// right arrow.
			if (musicVolume == i27) {
				if (selectedAction == 4) {
					buttonSprite.drawSequenceFrame(graphics, i18 + 21, i21 + (i27 * i19),
							58);
				} else {
					buttonSprite.drawSequenceFrame(graphics, i18 + 21, i21 + (i27 * i19),
							56);
				}
				if (selectedAction == 6) {
					buttonSprite.drawSequenceFrame(graphics, i18 + 30, i21 + (i27 * i19),
							57);
				} else {
					buttonSprite.drawSequenceFrame(graphics, i18 + 30, i21 + (i27 * i19),
							55);
				}
			}
		}

		int i28 = 106;
		int i29 = 165;
		if (bonusStats[0] > 0) {
			drawText(graphics, i28, i29,
					new StringBuffer().append("+").append(bonusStats[0])
							.toString(), 1);
		}
		i29 += i19;
		if (bonusStats[1] > 0) {
			drawText(graphics, i28, i29,
					new StringBuffer().append("+").append(bonusStats[1])
							.toString(), 1);
		}
		i29 += i19;
		if (bonusStats[2] > 0) {
			drawText(graphics, i28, i29,
					new StringBuffer().append("+").append(bonusStats[2])
							.toString(), 1);
		}
		i29 += i19;
		if (bonusStats[3] > 0) {
			drawText(graphics, i28, i29,
					new StringBuffer().append("+").append(bonusStats[3])
							.toString(), 1);
		}
		drawButtonBox(graphics, 29, 151 + (i19 * musicVolume),
				73, 16, true);
		String[] i39 = MainMIDlet.wrapText(descriptions[musicVolume], 180,
				0, font);
		graphics.setColor(0);

		for (int i40 = 0; i40 < i39.length; i40++) {
			graphics.drawString(i39[i40], 30, 260 + (18 * i40), 0);
		}

	}

	void drawPanel(Graphics graphics,
			int i, int i1, int i2, int i3) {
		// Edge tiles are laid every 16 px from the far end back to 0. A width of 288 gives 283/16
		// + 1 = 18 tiles.
		int i4 = (i2 - 5) / 16;
		while (i4 >= 0) {
			buttonSprite.drawSequenceFrame(graphics, i + (i4 * 16), i1,
					71);
			buttonSprite.drawSequenceFrame(graphics, i + (i4 * 16), i1 + i3,
					72);
			i4--;
		}
		int i5 = (i3 - 5) / 16;
		while (i5 >= 0) {
			buttonSprite.drawSequenceFrame(graphics, i, i1 + (i5 * 16),
					73);
			buttonSprite.drawSequenceFrame(graphics, i + i2, i1 + (i5 * 16),
					74);
			i5--;
		}
		graphics.setColor(16755234);
		graphics.fillRect(i + 10, i1 + 10, i2 - 20, i3 - 20);
		// Corners go on last so they cover the ends of the edge tiles.
		buttonSprite.drawSequenceFrame(graphics, i, i1,
				67);
		buttonSprite.drawSequenceFrame(graphics, i + i2, i1,
				68);
		buttonSprite.drawSequenceFrame(graphics, i + i2, i1 + i3,
				70);
		buttonSprite.drawSequenceFrame(graphics, i, i1 + i3,
				69);
	}

	void drawButtonBox(Graphics graphics,
			int x, int y, int w, int h, boolean selected) {
		// Only the four corners are drawn. A selected box moves them 1 px outward on odd ticks.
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

	void resetSelection() {
		lastKey = screenState;
		musicVolume = 0;
		selectedAction = 0;
		bonusStats = new int[5];
		// The four stat bonuses restart at zero, and the fifth is seeded from bonusValues by
		// anchorY.
		bonusStats[4] = bonusValues[anchorY];
	}

	/**
	 * bagSlots rows hold indices into inventory[0], not item ids. Type 0 goes to row 0, type 1 to
	 * row 1, type 6 to row 2, and type 7 is left out. Any other type is listed in both rows 0 and
	 * 1, so each row must be as long as inventory[0].
	 */
	void sortItems() {
		itemCounts[0] = 0;
		itemCounts[1] = 0;
		listSize = 0;
		if (inventory != null && inventory[0] != null && inventory[0].length >= 1) {
			for (int i2 = 0; i2 < inventory[0].length; i2++) {
				if (itemData[inventory[0][i2]][0] == 0) {
					bagSlots[0][itemCounts[0]++] = i2;
				} else if (itemData[inventory[0][i2]][0] == 1) {
					bagSlots[1][itemCounts[1]++] = i2;
				} else if (itemData[inventory[0][i2]][0] == 6) {
					bagSlots[2][listSize++] = i2;
				} else if (itemData[inventory[0][i2]][0] != 7) {
					bagSlots[0][itemCounts[0]++] = i2;
					bagSlots[1][itemCounts[1]++] = i2;
				}
			}
		}
	}

	void drawBarWide(Graphics graphics, int x, int y, int value,
			int max) {
		// A value at or over max draws the full 72 px. Otherwise the width scales, so 30 of 120
		// gives 18 px. A max of 0 with a value of 0 never divides.
		if (value >= max) {
			MainMIDlet.drawImageRegion(graphics, buttonSprite.sheet, x,
					y, 0, 131, 72, 7);
		} else {
			MainMIDlet.drawImageRegion(graphics, buttonSprite.sheet, x,
					y, 0, 131, (72 * value) / max, 7);
		}
	}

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
	void drawText(Graphics graphics, int x, int y, String text,
			int colorIndex) {
		// Digit frame = colorIndex*10 + 10 + digit, so colorIndex 1 with digit 3 uses frame 23.
		// Characters not handled still take up a 7 px space.
		int i6 = colorIndex * 10;
		// The clip is reset so a clip left by earlier drawing cannot cut the glyphs.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int i7 = 0; i7 < text.length(); i7++) {
			char ch = text.charAt(i7);
			if (ch == '+') {
				buttonSprite.drawSequenceFrame(graphics, x + (i7 * 7), y,
						52);
			} else if (ch == '-') {
				buttonSprite.drawSequenceFrame(graphics, x + (i7 * 7), y,
						53);
			} else if (ch == '|') {
				buttonSprite.drawSequenceFrame(graphics, x + (i7 * 7), y - 1,
						54);
			} else if (ch == '*') {
				buttonSprite.drawSequenceFrame(graphics, x + (i7 * 7), y,
						52);
			} else if (ch > '/' && ch < ':') {
				buttonSprite.drawSequenceFrame(graphics, x + (i7 * 7), y,
						i6 + 10 + (ch - '0'));
			}
		}
	}
}
