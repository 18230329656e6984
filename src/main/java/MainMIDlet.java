import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 游戏主程序：MIDlet 生命周期、背景音乐，以及全游戏共用的静态工具方法
 * （记录存取、描边文字、文本折行、对话脚本解析、图片与数据资源的读取）。
 *
 * 本类定义的纯文本资源格式（均为 UTF-8 文本，行尾可为 \n 或 \r\n，文件开头的 BOM 会被忽略）：
 *
 * 1. 图片列表（loadImages，如 /gameImg、/mapImg0，无扩展名）
 *    每行一个 PNG 资源路径，如 /img/gameImg0.png（没有开头的 / 时自动补上）；
 *    空行忽略；以 # 开头的行是注释；单独一个 - 表示该位置留空（null）。
 *    按出现顺序返回 Image[]，读不到的 PNG 在对应位置为 null。
 *
 * 2. 地图图层（loadTileLayer，如 /mapValue0、/fightMap0，无扩展名）
 *    第一组数字为 "列数 行数"，随后是第 0 层（地面）的 行数×列数 个图块号，
 *    再随后是第 1 层（物件）的 行数×列数 个图块号。习惯写法：
 *        20 15
 *        （第 0 层：15 行，每行 20 个数，空格分隔）
 *        （空行）
 *        （第 1 层：15 行，每行 20 个数）
 *    解析时只按数字顺序读取（空格、制表符、逗号、换行都是分隔符），空行忽略，
 *    以 # 开头的行和 // 之后的内容是注释。第 1 层的数字不足时缺少的部分为 0。
 *    图块号 0 = 空，t = 图块表第 t-1 格（从左到右、从上到下编号），取值 0..127。
 *
 * 3. 多表数据文件（loadShortTable，即 /game_data）
 *    以 # 开头的行开始一张新表（# 之后到行尾是注释，可写表号和表名），
 *    第一张表（0 号）从第一个 # 行开始，之后按出现顺序编号 0、1、2……；
 *    表内每个非空行是一行数据：若干个整数，用空格、制表符或逗号分隔，
 *    取值 -32768..65535（按 short 存储，32768 以上会变成负数）；
 *    单独一个 . 的行表示一个空行（short[0]）；空行（什么都没有的行）忽略；
 *    // 之后到行尾是注释；两个 # 行之间没有数据行就是一张空表（short[0][]）。
 *    第一个 # 行之前的非空行被忽略（并打印警告）。例：
 *        # 0 单行表
 *        1 2 3 4
 *        # 1 两行的表，第二行为空
 *        5 -6 7
 *        .
 *        # 2 空表
 *        # 3
 *        8, 9
 *
 * 4. 对话脚本（parseDialog，TextData.dialogs 中的对话条目）
 *    # 分隔段落（section），| 分隔一段中的每句话（speech），/ 为强制换行。
 *    每句话的第一个字符是说话人字母 'A'+k（k 为说话人编号，对应 TextData.tipTexts[k]），
 *    例："A你好！|B少侠好。#A走吧。"。各句前后的空白会被去掉，空句、空段被跳过。
 */
public class MainMIDlet extends MIDlet {

	/** 游戏逻辑画面尺寸（360x640 设备上游戏先画到 240x320 再缩放） */
	static int screenWidth = 240, screenHeight = 320;
	/** 矮屏标记：任一为真时跳过开场打字文字。240x320 与 360x640 均为 false */
	static boolean shortScreen, shorterScreen;
	/** 当前运行的 MIDlet */
	static MainMIDlet instance;
	/** 声音设置：0 = 关，80 = 开（同时作为背景音乐音量） */
	static int volume = 0;
	/** 设置记录 GCJZNLS 是否存在（startApp 中在创建画布之前计算） */
	static boolean hasConfig = true;
	/** 当前播放的背景音乐编号，-1 = 无 */
	static int activeIndex = -1;

	/** 游戏画布（包内可见，便于无界面测试通过 MainMIDlet.instance.canvas 访问） */
	GameCanvas canvas;

	private Player player;
	private boolean quitting;

	public MainMIDlet() {
	}

	// ------------------------------------------------------------------
	// 生命周期
	// ------------------------------------------------------------------

	protected void startApp() {
		if (canvas == null) {
			instance = this;
			screenWidth = 240;
			screenHeight = 320;
			shortScreen = false;
			shorterScreen = false;
			hasConfig = storeExists("GCJZNLS");
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
		// 系统暂停 MIDlet 时与画布被隐藏一样：游戏暂停、松开按键、停止音乐
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	protected void destroyApp(boolean unconditional) {
		releaseResources();
	}

	/** 游戏主循环结束后调用：销毁并通知系统退出。重复调用无效果 */
	void quitApp() {
		synchronized (this) {
			if (quitting) {
				return;
			}
			quitting = true;
		}
		destroyApp(true);
		notifyDestroyed();
	}

	/** 释放音乐播放器等资源 */
	void releaseResources() {
		deactivate();
		System.gc();
	}

	/** 地图读取开始时（读取线程上）调用：先停掉音乐，腾出内存 */
	void prepareLoading() {
		deactivate();
	}

	// ------------------------------------------------------------------
	// 背景音乐：0 = 标题，2 = 地图，3 = 战斗，资源为 /music/<编号>.mid
	// ------------------------------------------------------------------

	/**
	 * 停止当前音乐，循环播放第 track 首。任何失败都只打印，不抛出；
	 * 即使失败也记下 activeIndex，避免每帧重试。
	 */
	synchronized void activate(int track) {
		stopPlayer();
		activeIndex = track;
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream("/music/" + track + ".mid");
			if (is == null) {
				System.out.println("找不到音乐 /music/" + track + ".mid");
				return;
			}
			Player p = Manager.createPlayer(is, "audio/midi");
			player = p;
			p.realize();
			p.setLoopCount(-1);
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
			p.prefetch();
			p.start();
		} catch (Throwable e) {
			System.out.println("播放音乐失败 " + track + ": " + e);
			stopPlayer();
		}
	}

	/** 停止并关闭当前音乐 */
	synchronized void deactivate() {
		stopPlayer();
		activeIndex = -1;
	}

	private void stopPlayer() {
		Player p = player;
		player = null;
		if (p == null) {
			return;
		}
		try {
			p.stop();
		} catch (Throwable e) {
			// 已停止或不支持
		}
		try {
			p.close();
		} catch (Throwable e) {
			// 忽略
		}
	}

	// ------------------------------------------------------------------
	// 记录存取：每个记录仓库只有一条记录
	// "GCJZNLS" = 设置 [音量, 存档计数]；"GCJZNLS1".."GCJZNLS3" = 存档位
	// ------------------------------------------------------------------

	/** 读出记录仓库 name 中的唯一记录；仓库或记录不存在时返回 null */
	static byte[] readRecord(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			int id = firstRecordId(rs);
			if (id > 0) {
				return rs.getRecord(id);
			}
		} catch (RecordStoreNotFoundException e) {
			// 还没有保存过
		} catch (Exception e) {
			System.out.println("读取记录失败 " + name + ": " + e);
		} finally {
			closeStore(rs);
		}
		return null;
	}

	/** 用 data 覆盖（或新建）记录仓库 name 中的唯一记录 */
	static void saveData(byte[] data, String name) {
		if (data == null) {
			data = new byte[0];
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			int id = firstRecordId(rs);
			if (id > 0) {
				rs.setRecord(id, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			System.out.println("保存记录失败 " + name + ": " + e);
		} finally {
			closeStore(rs);
		}
	}

	/**
	 * 把记录还原成 n 个 int（DataInputStream.readInt）。记录为 null 或不足 n 个 int
	 * 时返回 n 个 0（视为没有有效数据）。
	 */
	static int[] recordToInts(byte[] rec, int n) {
		if (n < 0) {
			n = 0;
		}
		int[] v = new int[n];
		if (rec == null || rec.length < n * 4) {
			return v;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
			for (int i = 0; i < n; i++) {
				v[i] = in.readInt();
			}
		} catch (Exception e) {
			return new int[n];
		}
		return v;
	}

	/** 把 int 数组写成字节（每个 int 4 字节，DataOutputStream.writeInt） */
	static byte[] toBytes(int[] v) {
		if (v == null) {
			return new byte[0];
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(v.length * 4);
		DataOutputStream out = new DataOutputStream(bos);
		try {
			for (int i = 0; i < v.length; i++) {
				out.writeInt(v[i]);
			}
			out.flush();
		} catch (IOException e) {
			// 内存流不会出错
		}
		return bos.toByteArray();
	}

	/** 最小的记录编号（没有记录时为 -1） */
	private static int firstRecordId(RecordStore rs) throws Exception {
		if (rs.getNumRecords() == 0) {
			return -1;
		}
		int best = -1;
		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		try {
			while (re.hasNextElement()) {
				int id = re.nextRecordId();
				if (best < 0 || id < best) {
					best = id;
				}
			}
		} finally {
			re.destroy();
		}
		return best;
	}

	private static void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				// 忽略
			}
		}
	}

	private static boolean storeExists(String name) {
		try {
			String[] names = RecordStore.listRecordStores();
			if (names != null) {
				for (int i = 0; i < names.length; i++) {
					if (name.equals(names[i])) {
						return true;
					}
				}
			}
			return false;
		} catch (Throwable e) {
			// 读不到就照常去读（读不到时得到 0）
			return true;
		}
	}

	// ------------------------------------------------------------------
	// 绘制
	// ------------------------------------------------------------------

	/**
	 * 带边的文字。mode 1 = 描边（edgeColor 画在 8 个方向各偏移 1 像素），
	 * mode 2 = 阴影（edgeColor 画在右下偏移 1 像素），其它值只画字。
	 * 使用 g 当前的字体；不改动裁剪区，结束时颜色为 color。
	 */
	static void drawBorderedString(Graphics g, String s, int color, int edgeColor, int x, int y, int anchor,
			int mode) {
		if (g == null || s == null) {
			return;
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		if (mode == 1) {
			g.setColor(edgeColor);
			g.drawString(s, x - 1, y - 1, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x + 1, y - 1, anchor);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x - 1, y + 1, anchor);
			g.drawString(s, x, y + 1, anchor);
			g.drawString(s, x + 1, y + 1, anchor);
		} else if (mode == 2) {
			g.setColor(edgeColor);
			g.drawString(s, x + 1, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * 把 img 中 (sx,sy) 起 w×h 的区域原样画到 (x,y)。裁剪区被替换为目标矩形
	 * （不恢复，调用者自行重设）；w 或 h 不大于 0 时什么也不画。
	 */
	static void drawImageRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
		if (w <= 0 || h <= 0) {
			g.setClip(x, y, 0, 0);
			return;
		}
		g.setClip(x, y, w, h);
		if (img != null) {
			g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		}
	}

	// ------------------------------------------------------------------
	// 文本
	// ------------------------------------------------------------------

	/**
	 * 按像素宽度折行（用 f 测量，f 为 null 时用默认字体）。'/' 与 '\n' 为强制换行且不显示；
	 * 中文任意处可断行，英文单词尽量在空格处断开，行首的中文标点会带上前一个字一起换行。
	 * 末尾的强制换行不产生空行。永不返回空数组：空文本返回 {""}。x0 未使用。
	 */
	static String[] wrapText(String s, int width, int x0, Font f) {
		if (s == null || s.length() == 0) {
			return new String[] { "" };
		}
		if (f == null) {
			f = Font.getDefaultFont();
		}
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (c == '/' || c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				continue;
			}
			if (c == '\r') {
				continue;
			}
			int cw = f.charWidth(c);
			if (lineWidth + cw > width && line.length() > 0) {
				if (c == ' ') {
					// 在空格处换行，空格本身丢掉
					lines.addElement(line.toString());
					line.setLength(0);
					lineWidth = 0;
					continue;
				}
				String carry = "";
				int n = line.length();
				char prev = line.charAt(n - 1);
				if (isWordChar(prev) && (isWordChar(c) || isClosingMark(c))) {
					// 英文单词（及其后的标点）：退回到上一个空格
					int sp = n - 1;
					while (sp >= 0 && line.charAt(sp) != ' ') {
						sp--;
					}
					if (sp > 0) {
						carry = line.toString().substring(sp + 1);
					}
				} else if (isClosingMark(c) && n > 1 && prev != ' ' && !isClosingMark(prev)) {
					// 标点不放在行首：把前一个字一起带到下一行
					carry = line.toString().substring(n - 1);
				}
				if (carry.length() > 0 && f.stringWidth(carry) + cw <= width) {
					String head = line.toString().substring(0, n - carry.length());
					lines.addElement(trimRight(head));
					line.setLength(0);
					line.append(carry);
					lineWidth = f.stringWidth(carry);
				} else {
					lines.addElement(trimRight(line.toString()));
					line.setLength(0);
					lineWidth = 0;
				}
			}
			line.append(c);
			lineWidth += cw;
		}
		if (line.length() > 0 || lines.size() == 0) {
			lines.addElement(line.toString());
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	private static boolean isWordChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '\''
				|| c == '-';
	}

	private static boolean isClosingMark(char c) {
		return "，。！？、；：”’）》」』…,.!?;:)".indexOf(c) >= 0;
	}

	private static String trimRight(String s) {
		int e = s.length();
		while (e > 0 && s.charAt(e - 1) == ' ') {
			e--;
		}
		return s.substring(0, e);
	}

	/**
	 * 解析对话脚本（格式见类注释：# 分段，| 分句，/ 换行，每句以说话人字母开头）。
	 * 返回 [段][句][行]；每句的正文按 width 像素用 GameCanvas.font 折行，
	 * 说话人字母放回第 0 行行首。不以 'A'..'Z' 开头的句子按说话人 A 处理。
	 * 至少返回一段一句（空文本得到 {{{"A"}}}）。
	 */
	static String[][][] parseDialog(String text, int width) {
		Vector sections = new Vector();
		if (text != null) {
			String[] secTexts = split(text, '#');
			for (int i = 0; i < secTexts.length; i++) {
				String[] speechTexts = split(secTexts[i], '|');
				Vector speeches = new Vector();
				for (int j = 0; j < speechTexts.length; j++) {
					String sp = speechTexts[j].trim();
					if (sp.length() == 0) {
						continue;
					}
					char who = sp.charAt(0);
					String body;
					if (who >= 'A' && who <= 'Z') {
						body = sp.substring(1);
					} else {
						who = 'A';
						body = sp;
					}
					String[] lines = wrapText(body, width, 0, GameCanvas.font);
					lines[0] = who + lines[0];
					speeches.addElement(lines);
				}
				if (speeches.size() > 0) {
					String[][] sec = new String[speeches.size()][];
					speeches.copyInto(sec);
					sections.addElement(sec);
				}
			}
		}
		if (sections.size() == 0) {
			return new String[][][] { { { "A" } } };
		}
		String[][][] out = new String[sections.size()][][];
		sections.copyInto(out);
		return out;
	}

	private static String[] split(String s, char sep) {
		Vector parts = new Vector();
		int start = 0;
		int len = s.length();
		for (int i = 0; i < len; i++) {
			if (s.charAt(i) == sep) {
				parts.addElement(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.addElement(s.substring(start));
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	// ------------------------------------------------------------------
	// 资源
	// ------------------------------------------------------------------

	/** 读取 "/"+fileName 图片；失败返回 null */
	static Image loadImage(String fileName) {
		if (fileName == null) {
			return null;
		}
		try {
			return Image.createImage(fileName.startsWith("/") ? fileName : "/" + fileName);
		} catch (IOException e) {
			System.out.println("读取图片失败 " + fileName);
		} catch (Exception e) {
			System.out.println("读取图片失败 " + fileName + ": " + e);
		}
		return null;
	}

	/**
	 * 按图片列表 res（格式见类注释）依次读取图片。列表不存在时返回空数组。
	 * a、b 未使用（所有调用都是 0, 0）。
	 */
	static Image[] loadImages(String res, int a, int b) {
		String text = readText(res);
		if (text == null) {
			System.out.println("找不到图片列表 " + res);
			return new Image[0];
		}
		String[] lines = splitLines(text);
		Vector paths = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String l = lines[i].trim();
			if (l.length() == 0 || l.charAt(0) == '#') {
				continue;
			}
			paths.addElement(l);
		}
		Image[] images = new Image[paths.size()];
		for (int i = 0; i < images.length; i++) {
			String p = (String) paths.elementAt(i);
			if (!p.equals("-")) {
				images[i] = loadImage(p);
			}
		}
		return images;
	}

	/** 最近读过的图层文件名和内容（[层][行][列]） */
	private static String tileCacheName;
	private static byte[][][] tileCache;

	/**
	 * 读取地图图层文件 res（格式见类注释）的第 layer 层（0 或 1），返回 byte[行][列]。
	 * 同一文件连续读两层，所以解析结果缓存起来；loadTileLayer("", -1) 清除缓存
	 * （同时清除 loadShortTable 的缓存）并返回 null。文件不存在或格式错误时返回 null。
	 */
	static byte[][] loadTileLayer(String res, int layer) {
		if (layer < 0 || res == null || res.length() == 0) {
			tileCacheName = null;
			tileCache = null;
			tableCache = null;
			return null;
		}
		if (tileCache == null || !res.equals(tileCacheName)) {
			tileCache = null;
			tileCacheName = null;
			byte[][][] layers = parseTileFile(res);
			if (layers == null) {
				return null;
			}
			tileCache = layers;
			tileCacheName = res;
		}
		if (layer >= tileCache.length) {
			return null;
		}
		return tileCache[layer];
	}

	private static byte[][][] parseTileFile(String res) {
		String text = readText(res);
		if (text == null) {
			System.out.println("找不到地图 " + res);
			return null;
		}
		try {
			Vector nums = new Vector();
			String[] lines = splitLines(text);
			for (int i = 0; i < lines.length; i++) {
				String l = lines[i].trim();
				int cm = l.indexOf("//");
				if (cm >= 0) {
					l = l.substring(0, cm).trim();
				}
				if (l.length() == 0 || l.charAt(0) == '#') {
					continue;
				}
				parseInts(l, nums);
			}
			if (nums.size() < 2) {
				System.out.println("地图格式错误 " + res);
				return null;
			}
			int cols = ((Integer) nums.elementAt(0)).intValue();
			int rows = ((Integer) nums.elementAt(1)).intValue();
			if (cols <= 0 || rows <= 0) {
				System.out.println("地图尺寸错误 " + res);
				return null;
			}
			int cells = cols * rows;
			if (nums.size() - 2 < cells) {
				System.out.println("地图第 0 层数据不足 " + res);
			} else if (nums.size() - 2 != cells * 2 && nums.size() - 2 != cells) {
				System.out.println("地图数据个数不符 " + res + " (" + (nums.size() - 2) + ")");
			}
			byte[][][] layers = new byte[2][rows][cols];
			int k = 2;
			for (int n = 0; n < 2; n++) {
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < cols; c++) {
						if (k < nums.size()) {
							layers[n][r][c] = (byte) ((Integer) nums.elementAt(k)).intValue();
						}
						k++;
					}
				}
			}
			return layers;
		} catch (Exception e) {
			System.out.println("地图解析失败 " + res + ": " + e);
			return null;
		}
	}

	/** 已解析的多表文件：资源名 -> short[表][行][] */
	private static Hashtable tableCache;

	/**
	 * 返回多表数据文件 res（/game_data，格式见类注释）的第 index 张表 short[行][]。
	 * 整个文件只解析一次并缓存（首次读取时会连续调用 148 次）。
	 * 文件不存在或 index 越界时返回 short[0][]。
	 */
	static short[][] loadShortTable(String res, int index) {
		if (tableCache == null) {
			tableCache = new Hashtable();
		}
		short[][][] tables = (short[][][]) tableCache.get(res);
		if (tables == null) {
			tables = parseTableFile(res);
			tableCache.put(res, tables);
		}
		if (index < 0 || index >= tables.length) {
			System.out.println("数据表不存在 " + res + " [" + index + "]，共 " + tables.length + " 张");
			return new short[0][];
		}
		return tables[index];
	}

	private static short[][][] parseTableFile(String res) {
		String text = readText(res);
		if (text == null) {
			System.out.println("找不到数据文件 " + res);
			return new short[0][][];
		}
		Vector tables = new Vector();
		Vector rows = null;
		Vector nums = new Vector();
		String[] lines = splitLines(text);
		for (int i = 0; i < lines.length; i++) {
			String l = lines[i].trim();
			if (l.length() > 0 && l.charAt(0) == '#') {
				if (rows != null) {
					tables.addElement(toTable(rows));
				}
				rows = new Vector();
				continue;
			}
			int cm = l.indexOf("//");
			if (cm >= 0) {
				l = l.substring(0, cm).trim();
			}
			if (l.length() == 0) {
				continue;
			}
			if (rows == null) {
				System.out.println(res + " 第 " + (i + 1) + " 行在第一个 # 之前，已忽略");
				continue;
			}
			if (l.equals(".")) {
				rows.addElement(new short[0]);
				continue;
			}
			nums.removeAllElements();
			try {
				parseInts(l, nums);
			} catch (NumberFormatException e) {
				System.out.println(res + " 第 " + (i + 1) + " 行数字错误: " + l);
			}
			short[] row = new short[nums.size()];
			for (int k = 0; k < row.length; k++) {
				row[k] = (short) ((Integer) nums.elementAt(k)).intValue();
			}
			rows.addElement(row);
		}
		if (rows != null) {
			tables.addElement(toTable(rows));
		}
		short[][][] out = new short[tables.size()][][];
		tables.copyInto(out);
		return out;
	}

	private static short[][] toTable(Vector rows) {
		short[][] t = new short[rows.size()][];
		rows.copyInto(t);
		return t;
	}

	/** 把一行中用空格、制表符或逗号分隔的整数追加到 out */
	private static void parseInts(String l, Vector out) {
		int len = l.length();
		int i = 0;
		while (i < len) {
			char c = l.charAt(i);
			if (c == ' ' || c == '\t' || c == ',') {
				i++;
				continue;
			}
			int start = i;
			while (i < len && (c = l.charAt(i)) != ' ' && c != '\t' && c != ',') {
				i++;
			}
			out.addElement(new Integer(Integer.parseInt(l.substring(start, i))));
		}
	}

	/** 以 UTF-8 读取整个文本资源；不存在时返回 null */
	private static String readText(String res) {
		if (res == null) {
			return null;
		}
		InputStream is = null;
		try {
			is = MainMIDlet.class.getResourceAsStream(res.startsWith("/") ? res : "/" + res);
			if (is == null) {
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[2048];
			int n;
			while ((n = is.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			String s = new String(bos.toByteArray(), "UTF-8");
			if (s.length() > 0 && s.charAt(0) == '\uFEFF') {
				s = s.substring(1);
			}
			return s;
		} catch (Exception e) {
			System.out.println("读取资源失败 " + res + ": " + e);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// 忽略
				}
			}
		}
	}

	/** 按 \n 分行（去掉 \r） */
	private static String[] splitLines(String s) {
		Vector v = new Vector();
		int start = 0;
		int len = s.length();
		for (int i = 0; i <= len; i++) {
			if (i == len || s.charAt(i) == '\n') {
				int end = i;
				if (end > start && s.charAt(end - 1) == '\r') {
					end--;
				}
				if (i < len || end > start) {
					v.addElement(s.substring(start, end));
				}
				start = i + 1;
			}
		}
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}
}
