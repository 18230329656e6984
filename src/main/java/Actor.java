import javax.microedition.lcdui.Graphics;

//地图上的角色: 主角、同伴和各个NPC都由该类产生
//Position (posX, posY) is the anchor at the feet: tile (tx,ty) <-> (16tx+8, 16ty+12).
public class Actor {
	private static final int SPEED = 4;//每帧移动像素, 16的约数, 所以总能正好停在锚点上
	// direction: 0 up, 1 down, 2 left, 3 right (the opposite is direction ^ 1)
	private static final int[] DX = { 0, 0, -1, 1 };
	private static final int[] DY = { -1, 1, 0, 0 };

	private GameCanvas scene = null;
	SpriteAnimation animation;//身体
	int type;//行为类型: 0主角(总是参与排序), 2敌人(面对它按确认键即交手), 4和7的存档动作原样恢复, 7只在任务进行中出现
	int kind;//外形 = pathData的行, 也用来认出被打败的头目
	int teamIndex;//队伍序号: 0主角, 1同伴, 其他为NPC
	int jobIndex;//技能表的行(头目战用), 初值同teamIndex
	int level;//等级
	int id;//脚本编号(动作表/事件表)
	int slot;//actorSlots中的位置, 必须小于29
	int questId;//type 7: 该任务未完成时才出现
	int state;//状态, 存档保存, loadStats时归0
	int progress;//进度, 存档保存
	int direction;//朝向
	int action;//当前动画: 0-3站立, 4-7行走(4+朝向), 8以上特殊姿势
	boolean hidden;//不参与绘制排序
	boolean removed;//退出场景(事件、战斗结束等), 不绘制也不占格子
	boolean active;//正由玩家或脚本控制
	int fightMode;//作为对手的战斗方式: 2 = 强制战斗(不能逃跑, 使用技能)
	int posX, posY;//地图像素坐标(脚下)
	int viewX, viewY;//让该角色处于画面内的地图偏移
	int width, height;//裁剪用的大小
	int stepX, stepY;//按键锁定的行走速度, 0表示不走(脚本开始时清0)
	int hp, maxHp, mp, maxMp;
	int exp, expNext;//经验, 升级所需的累计经验
	int attack, defense, agility, magic;
	Actor partner;//对话中的对象
	Actor opponent;//战斗的对手

	private int moveDir = -1;//正在走的一步的方向, -1表示站着
	private int targetX = -1, targetY;//脚本行走的目标锚点, -1表示没有
	private int markX = -1, markY;//在collision中标记的格子

	Actor(GameCanvas canvas, int type, int kind, int team, int lv, int id, int quest,
			int act, int unused, int tx, int ty) {
		scene = canvas;
		placeObject(type, kind, team, lv, id, quest, act, unused, tx, ty);
	}

	// Arguments as in an actorData record: type, kind, team, level, id/slot, quest id, action,
	// (8th: not used), tile x, tile y. Also re-places an existing actor (the hero, in runTransition).
	void placeObject(int type, int kind, int team, int lv, int id, int quest,
			int act, int unused, int tx, int ty) {
		int step = 0;
		try {
			this.type = type;
			this.kind = kind;
			teamIndex = jobIndex = team;
			this.id = slot = id;
			questId = quest;
			posX = tx * 16 + 8;
			posY = ty * 16 + 12;
			width = 32;
			height = 48;
			moveDir = targetX = -1;
			stepX = stepY = 0;
			step = 1;
			// The map sprite: characterTable columns 0 (image) and 1 (frame slot); columns 3 and 5 are
			// the fight body used by FightCharacter. Without it the actor still plays, unseen.
			animation = null;
			try {
				animation = new SpriteAnimation(
						scene.spriteImages[scene.characterTable[kind][0]],
						scene.tileTables[scene.characterTable[kind][1]],
						scene.frameData[scene.characterTable[kind][1]],
						scene.sequenceTables[scene.characterTable[kind][1]]);
			} catch (Exception e) {
				System.out.println("actorShapeErro,kind=" + kind);
			}
			step = 2;
			direction = act & 3;
			action = direction;
			setAction(act);
			step = 3;
			loadStats(lv);
			step = 4;
			if (scene.actorSlots != null && slot >= 0 && slot < scene.actorSlots.length)
				scene.actorSlots[slot] = this;
			markTile(tx, ty);
		} catch (Exception e) {
			System.out.println("initActorErro=" + step + ",kind=" + kind);
		}
	}

	// 按等级计算属性, 血和内力加满. Base row baseStats[type] like FightCharacter; allotments and the
	// five equipment slots only for the party (teamIndex 0/1).
	void loadStats(int lv) {
		level = lv;
		agility = magic = defense = attack = 0;
		if (type >= 0 && type < scene.baseStats.length) {
			agility = scene.baseStats[type][0];
			magic = scene.baseStats[type][1];
			defense = scene.baseStats[type][2];
			attack = scene.baseStats[type][3];
		}
		if (teamIndex == 0 || teamIndex == 1) {
			int t = teamIndex;
			attack += scene.attackAllot[t];
			defense += scene.defenseAllot[t];
			agility += scene.agilityAllot[t];
			magic += scene.magicAllot[t];
			equip(scene.weaponIds[t]);
			equip(scene.helmetIds[t]);
			equip(scene.armorIds[t]);
			equip(scene.amuletIds[t]);
			equip(scene.bootIds[t]);
		}
		hp = maxHp = agility * agility + lv * 20;
		mp = maxMp = magic * magic + lv * 20;
		state = 0;
		// Cumulative thresholds 100, 300, 600, ...; exp is not saved, so a new actor starts at the
		// threshold of its level.
		expNext = 50 * lv * (lv + 1);
		if (exp < 50 * (lv - 1) * lv)
			exp = 50 * (lv - 1) * lv;
	}

	private void equip(int item) {
		if (item >= 0)
			scene.applyItemBonus(this, item);
	}

	// Selects animation sequence i; out-of-range values are ignored. Does not change direction.
	void setAction(int i) {
		if (animation == null || i < 0 || i >= animation.sequences.length)
			return;
		action = i;
		animation.setSequence(i);
	}

	// Map offset that puts (x, y) in the middle of the screen, clamped to the map edges; a map
	// smaller than the screen is centred.
	void updateView(int x, int y) {
		TileMap m = scene.groundLayer;
		viewX = clamp(scene.screenWidth / 2 - x, scene.screenWidth - m.mapPixelWidth);
		viewY = clamp(scene.screenHeight / 2 - y, scene.screenHeight - m.mapPixelHeight);
	}

	private static int clamp(int v, int min) {
		if (min > 0)
			return min / 2;
		return v > 0 ? 0 : v < min ? min : v;
	}

	// 地图状态下的按键(每次按下一次). Directions latch a walk that advance() carries out until
	// reset(); fire turns the actor in front to face this one, and starts a fight with an enemy.
	void handleKey(int key) {
		int d;
		switch (key) {
		case -1:
		case 50:
			d = 0;
			break;
		case -2:
		case 56:
			d = 1;
			break;
		case -3:
		case 52:
			d = 2;
			break;
		case -4:
		case 54:
			d = 3;
			break;
		case -5:
		case 53:
			Actor a = occupant((posX >> 4) + DX[direction], (posY >> 4) + DY[direction]);
			if (a != null && a.action < 4) {
				a.direction = direction ^ 1;
				a.setAction(a.direction);
			}
			if (a != null && a.type == 2) {//敌人: 交手(不是头目战, 可以逃跑)
				opponent = a;
				scene.setState(8);
			}
			return;
		default:
			return;//软键等
		}
		direction = d;
		stepX = DX[d] * SPEED;
		stepY = DY[d] * SPEED;
	}

	// 停下: drops the key latch and the scripted target. A step in progress is finished by
	// advance(), so the actor always stops on an anchor.
	void reset() {
		stepX = stepY = 0;
		targetX = -1;
		if (moveDir < 0 || onAnchor()) {
			moveDir = -1;
			setAction(direction);
		}
	}

	// Scripted walk target: tile (tx, ty).
	void setTargetTile(int tx, int ty) {
		targetX = tx * 16 + 8;
		targetY = ty * 16 + 12;
	}

	// One movement tick: one step at a time from anchor to anchor, towards the scripted target
	// (through anything) or in the latched direction (stopped by collision and other actors).
	// The animation steps here too: a type-3 action calls it on a standing actor and waits for
	// its sequence to finish.
	void advance() {
		int d;
		refresh();
		if (!onAnchor()) {
			d = moveDir;
			int ox = (posX - 8) & 15, oy = (posY - 12) & 15;
			if (d < 0 || (d < 2 ? oy : ox) == 0)
				d = ox != 0 ? (ox < 8 ? 2 : 3) : (oy < 8 ? 0 : 1);//回到所在格的锚点
			moveDir = d;
		} else {
			if (targetX >= 0) {
				if (posX != targetX)
					d = posX < targetX ? 3 : 2;
				else if (posY != targetY)
					d = posY < targetY ? 1 : 0;
				else {
					targetX = moveDir = -1;//到达, 保持姿势
					return;
				}
			} else if (stepX != 0 || stepY != 0) {
				d = stepY < 0 ? 0 : stepY > 0 ? 1 : stepX < 0 ? 2 : 3;
				if (blocked((posX >> 4) + DX[d], (posY >> 4) + DY[d])) {
					moveDir = -1;//挡住: 面向该方向站着, 键还按着就继续试
					direction = d;
					if (action != d)
						setAction(d);
					return;
				}
			} else {
				if (moveDir >= 0) {
					moveDir = -1;
					setAction(direction);
				}
				return;
			}
			// 占下一格, 放开原来的格子
			if (!hidden && !removed) {
				int nx = (posX >> 4) + DX[d], ny = (posY >> 4) + DY[d];
				if (markX >= 0)
					clearTile(markX, markY);
				if (inMap(nx, ny) && occupantOf(scene.collision[ny][nx]) == null)
					markTile(nx, ny);//地形(1)由markTile拒绝
			}
			moveDir = direction = d;
		}
		if (action != 4 + moveDir)
			setAction(4 + moveDir);
		// Never past the next anchor: positive directions (down, right) measure forward.
		int off = moveDir < 2 ? (posY - 12) & 15 : (posX - 8) & 15;
		int s = (moveDir & 1) == 1 ? 16 - off : (off == 0 ? 16 : off);
		if (s > SPEED)
			s = SPEED;
		posX += DX[moveDir] * s;
		posY += DY[moveDir] * s;
	}

	// Moves the occupancy mark to the tile the actor now stands on (nothing during a step,
	// whose target tile advance() has already taken).
	void markMoved() {
		if (!onAnchor() || (markX == posX >> 4 && markY == posY >> 4))
			return;
		if (markX >= 0)
			clearTile(markX, markY);
		if (!hidden && !removed)
			markTile(posX >> 4, posY >> 4);
	}

	// NPC每帧: no wandering; an actor left between two anchors finishes its step.
	void tick() {
		if (!onAnchor())
			advance();
	}

	// 动画走一帧
	void refresh() {
		if (animation != null)
			animation.nextFrame();
	}

	void draw(Graphics g, int x, int y) {
		if (removed || animation == null)
			return;
		animation.drawCurrent(g, x, y);
	}

	// collision: 0 free, 1 terrain (never changed here), slot + 2 = the actor in actorSlots[slot]
	void markTile(int tx, int ty) {
		if (!inMap(tx, ty) || scene.collision[ty][tx] == 1 || slot < 0
				|| scene.actorSlots == null || slot >= scene.actorSlots.length)
			return;
		scene.collision[ty][tx] = (byte) (slot + 2);
		markX = tx;
		markY = ty;
	}

	void clearTile(int tx, int ty) {
		if (inMap(tx, ty) && scene.collision[ty][tx] == slot + 2 && slot >= 0)
			scene.collision[ty][tx] = 0;
		if (tx == markX && ty == markY)
			markX = -1;
	}

	private boolean onAnchor() {
		return ((posX - 8) & 15) == 0 && ((posY - 12) & 15) == 0;
	}

	private boolean inMap(int tx, int ty) {
		return scene.collision != null && ty >= 0 && ty < scene.collision.length && tx >= 0
				&& tx < scene.collision[ty].length;
	}

	// The present actor (not hidden, not removed, not this) that a collision code names.
	private Actor occupantOf(int c) {
		if (c < 2 || scene.actorSlots == null || c - 2 >= scene.actorSlots.length)
			return null;
		Actor a = scene.actorSlots[c - 2];
		return (a == null || a == this || a.hidden || a.removed) ? null : a;
	}

	private Actor occupant(int tx, int ty) {
		return inMap(tx, ty) ? occupantOf(scene.collision[ty][tx]) : null;
	}

	private boolean blocked(int tx, int ty) {
		if (scene.collision == null)
			return false;
		if (!inMap(tx, ty))
			return true;
		int c = scene.collision[ty][tx];
		return c == 1 || occupantOf(c) != null;
	}
}
