/*
 * Models one combatant in a battle, built from rows of the canvas's characterTable and stat
 * tables, then stepped and drawn by the canvas each frame. The constructor runs init, which builds
 * the body and optional effect animations, then calls setAction and applyLevel to derive hp, mp,
 * damage and gauge rate. moveTo starts a glide toward a target that update advances each frame.
 * draw renders the body, an hp bar or status label, and a rising number driven by popupValue and
 * popupTimer.
 */
import javax.microedition.lcdui.Graphics;

//战斗中的兵,玩家的兵和对方的兵都由该类产生
public class FightCharacter {
	boolean dead;
	SpriteAnimation body;//身体,用于画面的渲染
	SpriteAnimation effect;//攻击效果, 画在目标的位置
	int range;//攻击范围
	int type;//类型
	int gaugeRate;//行动槽每帧的增量
	int actionGauge;
	int hp;//血量
	int maxHp;//最大血量
	int mp;//魔量
	int maxMp;//最大魔量
	int attackDamage;
	int mark;
	int frame;//当前帧
	int actionIndex;//动画动作
	
	GameCanvas scene = null;
	int kind;
	int level;
	
	int attack;//攻击力
	int speed;//速度
	int vitality;//活力
	int spirit;//精神
	int posX;//初始位置X
	int posY;//初始位置Y

	int curX;//当前X
	int curY;//当前Y

	int stepX;//移动中的X步长
	int stepY;//移动中的Y步长

	int targetX;//移动目标X
	int targetY;//移动目标Y
	boolean moving;//移动过程中
	boolean slowed;//减速中
	
	/**
	 * Pixels above posY where the hp bar and its label are drawn, taken from column 7 of the
	 * character row.
	 */
	int barOffset;
	int halfWidth;
	
	/**
	 * Number floating above the character; zero means no popup, negative values are drawn as they
	 * are, positive ones with a plus sign.
	 */
	int popupValue;
	/**
	 * Rises by 5 per draw up to 40, lifting the popup 5 pixels each time, so it shows for 8 draws
	 * before both fields reset to zero.
	 */
	int popupTimer;
	
	FightCharacter(GameCanvas canvas, int type, int kind, int lv, int x, int y) {
		scene = canvas;
		init(type, kind, lv, x, y);
	}

	void init(int k, int l, int lv, int x, int y) {
		int step = 0;
		// step records how far setup got, so the catch can report the failing step; after an
		// exception the object keeps whatever fields were already set.
		try {
			popupValue = 0;
			popupTimer = 0;
			type = k;
			kind = l;
			posX = x;
			curX = posX;
			posY = y;
			curY = posY;

			step = 1;

			effect = null;
			body = null;
			// The kind's characterTable row picks the data: column 3 the sprite image, 5 the body
			// animation tables, 6 the effect tables, 4 the range, 7 the bar offset and 8
			// halfWidth.
			body = new SpriteAnimation(
					scene.spriteImages[scene.characterTable[kind][3]],
					scene.tileTables[scene.characterTable[kind][5]],
					scene.frameData[scene.characterTable[kind][5]],
					scene.sequenceTables[scene.characterTable[kind][5]]);
			step = 2;

			if (scene.characterTable[kind][6] != -1) {
				// The effect only exists when column 6 is not -1; every later effect use checks
				// for null.
				effect = new SpriteAnimation(
						scene.spriteImages[scene.effectImageIndex],
						scene.tileTables[scene.characterTable[kind][6]],
						scene.frameData[scene.characterTable[kind][6]],
						scene.sequenceTables[scene.characterTable[kind][6]]);
			}

			step = 3;

			dead = false;
			step = 4;
			// Needs body, and effect if any, already built, because setAction reads
			// body.sequences.
			setAction(0);
			step = 5;

			// level and the type and kind set above must be in place before applyLevel, which
			// reads them.
			level = lv;
			applyLevel(lv);
			step = 6;
			range = scene.characterTable[kind][4];
			barOffset = scene.characterTable[kind][7];
			halfWidth = scene.characterTable[kind][8];
			step = 7;
		} catch (Exception e) {
			System.out.println("initFightCharactorErro=" + step + ",shape="
					+ kind);
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds every stat from baseStats for type, which also clears slowed, so calling it again
	 * resets any earlier changes.
	 */
	void applyLevel(int lv) {
		slowed = false;
		vitality = scene.baseStats[type][0];
		spirit = scene.baseStats[type][1];
		speed = scene.baseStats[type][2];
		attack = scene.baseStats[type][3];

		// Only kinds 0 and 1 take equipment bonuses and allotted points, each indexed by kind.
		if (kind < 2) {
			scene.applyItemBonus(this, scene.weaponIds[kind]);
			scene.applyItemBonus(this, scene.helmetIds[kind]);
			scene.applyItemBonus(this, scene.armorIds[kind]);
			scene.applyItemBonus(this, scene.amuletIds[kind]);
			scene.applyItemBonus(this, scene.bootIds[kind]);
			vitality += scene.agilityAllot[kind];
			speed += scene.defenseAllot[kind];
			spirit += scene.magicAllot[kind];
			attack += scene.attackAllot[kind];
			attackDamage = attack * 5 + 1;
			// Adds lv/5+1 per level, lv times, so lv*(lv/5+1) in total; for example attack 3 at level
			// 10 gives 16 + 10*3 = 46.
			for (int n = 1; n <= lv; n++) {
				attackDamage += lv / 5 + 1;
			}
		} else {
			if (this.type == 0) {
				// Growth per level after the first; (lv-1)>>1 halves it, so level 5 adds 2 here but
				// 4 to speed.
				vitality += (lv - 1) >> 1;
				attack += (lv - 1) >> 1;
				speed += (lv - 1);
			} else if (this.type == 1) {
				vitality += (lv - 1) >> 1;
				attack += (lv - 1);
				speed += (lv - 1) >> 1;
			} else if (this.type == 2) {
				vitality += (lv - 1);
				attack += (lv - 1) >> 1;
				speed += (lv - 1) >> 1;
			} else if (this.type == 3) {
				vitality += (lv - 1) >> 1;
				attack += (lv - 1) >> 1;
				speed += (lv - 1) >> 1;
			}
			attackDamage = attack * 5;
		}

		// Health grows with the square of vitality, e.g. vitality 5 at level 3 gives 25 + 60 = 85,
		// and hp starts full.
		hp = maxHp = vitality * vitality + lv * 20;
		mp = maxMp = spirit * spirit + lv * 20;
		// For example speed 7 gives 31 + 3 + 1 = 35.
		gaugeRate = (speed * 45) / 10 + speed / 2 + 1;
	}

	// 开始移动
	void moveTo(int sx, int sy, int tx, int ty) {
		targetX = tx;
		targetY = ty;
		// Each axis steps a quarter of its distance, made positive and at least 1 so short moves
		// still advance; e.g. 0 to 40 steps 10 and arrives in four updates, while 0 to 10 steps 2
		// and takes five.
		stepX = (tx - sx) / 4;
		stepY = (ty - sy) / 4;
		if (stepX < 0) {
			stepX = -stepX;
		}
		if (stepY < 0) {
			stepY = -stepY;
		}
		if (stepX == 0) {
			stepX = 1;
		}
		if (stepY == 0) {
			stepY = 1;
		}
		moving = true;
		setAction(3);
	}

	void draw(Graphics g) {
		if (dead)
			return;

		body.drawCurrent(g, curX, curY);
		int barWidth = 30;

		// Kinds 2 and up show the bar at posX, posY rather than curX, curY, so it stays at the
		// start position while the body moves.
		if (kind >= 2) {
			if (slowed) {
				MainMIDlet.drawBorderedString(g, "被降速", 0xff0000, 0xc20618, posX - barWidth
						/ 2 - 2, posY - barOffset - 5, Graphics.TOP | Graphics.RIGHT, 2);
			}
			g.setColor(0x808080);
			g.fillRect(posX - barWidth / 2, posY - barOffset, barWidth, 4);
			g.setColor(0xff0000);
			// Integer scaling of hp to the 30-pixel width, e.g. hp 50 of 200 gives 50*30/200 = 7
			// filled pixels.
			g.fillRect(posX - barWidth / 2, posY - barOffset, hp * barWidth / maxHp, 4);
			g.setColor(0);
			g.drawRect(posX - barWidth / 2, posY - barOffset, barWidth, 4);
			scene.drawNumberText(g, posX - barWidth / 2, posY - barOffset, "" + hp + "|"
					+ maxHp, 2);
		} else {
			// For kinds 0 and 1 the same slowed flag shows a label in a bottom screen corner, left
			// for kind 0 and right otherwise.
			if (slowed) {
				if (kind == 0) {
					MainMIDlet.drawBorderedString(g, "已加速", 0x00ff00, 0x04a804, 0,
							scene.screenHeight - 48, Graphics.BOTTOM | Graphics.LEFT, 2);
				} else {
					MainMIDlet.drawBorderedString(g, "已加速", 0x00ff00, 0x04a804,
							scene.screenWidth, scene.screenHeight - 48, Graphics.BOTTOM | Graphics.RIGHT, 2);
				}
			}
		}

		if (popupValue != 0) {
			if (popupTimer < 40) {
				popupTimer += 5;
				if (popupValue < 0) {
					scene.drawNumberText(g, posX - 8, posY - popupTimer, ""
							+ popupValue, 2);
				} else {
					scene.drawNumberText(g, posX - 8, posY - popupTimer, "+"
							+ popupValue, 1);
				}
			} else {
				popupValue = 0;
				popupTimer = 0;
			}
		}
	}

	/**
	 * Draws the effect at a point the caller gives, not at this character's position, and nothing
	 * when dead or the kind has no effect.
	 */
	void drawEffect(Graphics g, int x, int y) {
		if (dead)
			return;
		if (effect != null) {
			effect.drawCurrent(g, x, y);
		}
	}

	void update() {
		// Animation advances before the dead and gameFailed checks, so only movement stops in
		// those cases.
		updateAnimation();
		if (dead || scene.gameFailed)
			return;

		if (moving) {
			// Each axis moves on its own and clamps at the target, so it never overshoots and
			// stays put once reached while moving remains true.
			if (targetX > curX) {
				curX += stepX;
				curX = curX >= targetX ? targetX : curX;
			} else if (targetX < curX) {
				curX -= stepX;
				curX = curX <= targetX ? targetX : curX;
			}
			if (targetY > curY) {
				curY += stepY;
				curY = curY >= targetY ? targetY : curY;
			} else if (targetY < curY) {
				curY -= stepY;
				curY = curY <= targetY ? targetY : curY;
			}
		}
	}

	void updateAnimation() {
		body.nextFrame();
		if (effect != null)
			effect.nextFrame();
	}

	/**
	 * Indices past the body's sequence count are ignored and keep the current action; otherwise
	 * frame is read from the new sequence at body.frameIndex, or entry 0 when frameIndex is -1.
	 */
	void setAction(int i) {
		if (i >= body.sequences.length)
			return;
		actionIndex = i;
		body.setSequence(actionIndex);
		if (effect != null)
			effect.setSequence(actionIndex);
		frame = body.sequences[actionIndex][body.frameIndex == -1 ? 0
				: body.frameIndex];
	}

}
