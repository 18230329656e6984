/*
 * Runs the MIDlet lifecycle around a single GameCanvas, plays looping MIDI music through one
 * Player, stores settings and saves as single-record RMS stores, and parses the game's text
 * resources. startApp builds the canvas on the first call only, pauseApp hands off to the canvas,
 * and quitApp tears down once through destroyApp. The music methods are synchronized and share the
 * player field. Every resource reader goes through readText and splits on newlines. Tile-layer
 * files keep only the last file in a static cache, while data-table files stay in a Hashtable
 * keyed by resource name; loadTileLayer with a negative layer clears both caches.
 */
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
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// 游戏主程序：MIDlet 生命周期、背景音乐，以及全游戏共用的静态方法
// （记录存取、描边文字、文本折行、对话脚本、资源读取）。资源均为 UTF-8 文本：
// 图片列表（/gameImg、/mapImg0）：每行一个 PNG 路径，- 表示留空，# 开头的行是注释。
// 地图图层（/mapValue0、/fightMap0 等）："列数 行数"，再是第 0 层（地面）和第 1 层（物件）
//   各 行数×列数 个图块号，空格分隔；# 开头的行和空行忽略。图块号 0 = 空，t = 图块表第 t-1 格。
// 数据表（/game_data）：# 行开始下一张表（编号 0、1、2……），表内每行是空格分隔的整数，
//   按 short 存储；单独一个 . 是空行（short[0]）；// 之后是注释。
// 对话脚本（TextData.dialogs）：# 分段，| 分句，/ 换行，每句以说话人字母开头（A = speakerNames[0]）。
public class MainMIDlet extends MIDlet {

	// 游戏逻辑画面尺寸（360x640 设备上游戏先画到 240x320 再缩放）
	static int screenWidth = 240, screenHeight = 320;
	// 矮屏标记：任一为真时跳过开场打字文字。240x320 与 360x640 均为 false
	static boolean shortScreen, shorterScreen;
	// 当前运行的 MIDlet
	static MainMIDlet instance;
	// 声音设置：0 = 关，80 = 开（同时作为背景音乐音量）
	static int volume = 0;
	// 设置记录 GCJZNLS 是否存在（startApp 中在创建画布之前计算）
	static boolean hasConfig = true;
	// 当前播放的背景音乐编号，-1 = 无
	static int musicTrack = -1;

	// 游戏画布
	GameCanvas canvas;

	/**
	 * The only live Player; playTrack and stopTrack both replace it through stopPlayer, so at most
	 * one track plays at a time.
	 */
	private Player player;
	/**
	 * Set under the lock in quitApp, so destroyApp and notifyDestroyed run once even if two
	 * threads ask to quit.
	 */
	private boolean quitting;

	public MainMIDlet() {
	}

	protected void startApp() {
		// startApp is called again when the app resumes; the null check keeps the existing canvas
		// and its game state and only shows it again.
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

	// 游戏主循环结束后调用：销毁并通知系统退出。重复调用无效果
	void quitApp() {
		// The check and the set must happen together under the lock; otherwise two callers could
		// both see false and both destroy the app.
		synchronized (this) {
			if (quitting) {
				return;
			}
			quitting = true;
		}
		destroyApp(true);
		notifyDestroyed();
	}

	// 释放音乐播放器等资源
	void releaseResources() {
		stopTrack();
		System.gc();
	}

	// 地图读取开始时（读取线程上）调用：先停掉音乐，腾出内存
	void prepareLoading() {
		stopTrack();
	}

	// 停止当前音乐，循环播放 /music/<track>.mid（0 = 标题，2 = 地图，3 = 战斗）。
	// 失败只打印；也记下 musicTrack，避免每帧重试
	synchronized void playTrack(int track) {
		stopPlayer();
		musicTrack = track;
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
			// Looping is set while the player is only realized, before start, because a started
			// Player refuses setLoopCount.
			p.setLoopCount(-1);
			// Some devices have no VolumeControl; the track then plays at the device's default
			// level, and a volume of 0 does not mute it.
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
			p.prefetch();
			p.start();
		} catch (Throwable e) {
			System.out.println("播放音乐失败 " + track + ": " + e);
			// Closes whatever was half-built; musicTrack still names the failed track, so callers
			// that compare against it do not retry.
			stopPlayer();
		}
	}

	// 停止并关闭当前音乐
	synchronized void stopTrack() {
		stopPlayer();
		musicTrack = -1;
	}

	private void stopPlayer() {
		Player p = player;
		// The field is cleared before stop and close, so a Player that throws there is still
		// dropped.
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

	// 每个记录仓库只有一条记录，编号为 1："GCJZNLS" = 设置 [音量, 存档计数]，
	// "GCJZNLS1".."GCJZNLS3" = 存档位。仓库或记录不存在时返回 null
	static byte[] readRecord(String name) {
		RecordStore rs = null;
		try {
			// With create=false a missing store throws RecordStoreNotFoundException, which is
			// caught below and gives null. Record id 1 is the id addRecord gives the first record
			// of a new store in saveData.
			rs = RecordStore.openRecordStore(name, false);
			if (rs.getNumRecords() > 0) {
				return rs.getRecord(1);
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

	// 用 data 覆盖（或新建）记录仓库 name 中的唯一记录
	static void saveData(byte[] data, String name) {
		if (data == null) {
			data = new byte[0];
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			// Overwrites record 1 when the store already has a record, and otherwise adds it, so
			// readRecord finds it at id 1.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			System.out.println("保存记录失败 " + name + ": " + e);
		} finally {
			closeStore(rs);
		}
	}

	// 把记录还原成 n 个 int；记录为 null 或不足 n 个 int 时返回 n 个 0
	static int[] recordToInts(byte[] rec, int n) {
		if (n < 0) {
			n = 0;
		}
		int[] v = new int[n];
		// Each int needs 4 bytes: for n = 2, a 7-byte record gives {0, 0}. Bytes beyond n ints are
		// ignored.
		if (rec == null || rec.length < n * 4) {
			return v;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
			for (int i = 0; i < n; i++) {
				v[i] = in.readInt();
			}
		} catch (Exception e) {
			// Returns fresh zeros rather than the partly filled array.
			return new int[n];
		}
		return v;
	}

	// 把 int 数组写成字节（每个 int 4 字节，DataOutputStream.writeInt）
	static byte[] toBytes(int[] v) {
		if (v == null) {
			return new byte[0];
		}
		// Each int is written as 4 big-endian bytes, the layout that recordToInts reads back.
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

	// 带边的文字：mode 1 = 描边（8 个方向各偏移 1 像素），mode 2 = 右下阴影，其它只画字
	static void drawBorderedString(Graphics g, String s, int color, int edgeColor, int x, int y, int anchor,
			int mode) {
		if (g == null || s == null) {
			return;
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		// The edge colour is drawn at all eight neighbours first, so the main-colour string drawn
		// last sits on top of it.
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

	// 把 img 中 (sx,sy) 起 w×h 的区域画到 (x,y)；裁剪区留在目标矩形上，由调用者重设
	static void drawImageRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
		if (w <= 0 || h <= 0) {
			// A zero-size clip makes any later drawing by the caller invisible until the caller
			// resets the clip.
			g.setClip(x, y, 0, 0);
			return;
		}
		g.setClip(x, y, w, h);
		if (img != null) {
			// Shifting the whole image by (-sx, -sy) puts pixel (sx, sy) at (x, y), and the clip
			// hides the rest. Example: with x = 10 and sx = 32, the image is drawn at x = -22.
			g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		}
	}

	// 按像素宽度折行，'/' 为强制换行且不显示；末尾的 '/' 不产生空行，空文本得到 {""}。x0 未使用
	static String[] wrapText(String s, int width, int x0, Font f) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int cw = f.charWidth(c);
			// A line breaks before the character that would overflow it, but only if the line
			// already holds text, so a character wider than width still gets a line of its own.
			// Example: width 24 with 12-px characters turns "abc" into "ab" and "c". A '/' flushes
			// even an empty line, so "a//b" gives "a", "", "b".
			if (c == '/' || (lineWidth + cw > width && line.length() > 0)) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			}
			if (c != '/') {
				line.append(c);
				lineWidth += cw;
			}
		}
		// A trailing '/' has already flushed, so "ab/" gives {"ab"}; an empty string gives {""}.
		if (line.length() > 0 || lines.size() == 0) {
			lines.addElement(line.toString());
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	// 解析对话脚本，返回 [段][句][行]：每句的正文按 width 折行，说话人字母放回第 0 行行首
	static String[][][] parseDialog(String text, int width) {
		String[] secTexts = split(text, '#');
		String[][][] out = new String[secTexts.length][][];
		for (int i = 0; i < secTexts.length; i++) {
			String[] speeches = split(secTexts[i], '|');
			out[i] = new String[speeches.length][];
			for (int j = 0; j < speeches.length; j++) {
				String[] lines = wrapText(speeches[j].substring(1), width, 0, GameCanvas.font);
				lines[0] = speeches[j].charAt(0) + lines[0];
				out[i][j] = lines;
			}
		}
		return out;
	}

	/**
	 * Empty pieces are kept: "a||b" split on '|' gives {"a", "", "b"}, and a trailing separator
	 * gives a trailing "".
	 */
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

	// 读取 "/"+fileName 图片；失败返回 null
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

	// 按图片列表 res 依次读取图片；列表不存在时返回空数组。a、b 未使用
	static Image[] loadImages(String res, int a, int b) {
		String text = readText(res);
		if (text == null) {
			System.out.println("找不到图片列表 " + res);
			return new Image[0];
		}
		String[] lines = split(text, '\n');
		Vector paths = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String l = lines[i].trim();
			// Blank lines and # lines take no index, but a "-" line keeps its place as a null
			// entry, so image indices follow the order of the listed lines.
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

	// 最近读过的图层文件名和内容（[层][行][列]）
	private static String tileCacheName;
	private static byte[][][] tileCache;

	// 地图图层文件 res 的第 layer 层 byte[行][列]；同一文件连续读两层，所以缓存起来。
	// loadTileLayer("", -1) 清除缓存（连同 loadShortTable 的）。读不出时返回 null
	static byte[][] loadTileLayer(String res, int layer) {
		if (layer < 0 || res == null || res.length() == 0) {
			tileCacheName = null;
			tileCache = null;
			tableCache = null;
			return null;
		}
		// The cache is cleared before parsing, so a failed parse leaves null rather than the
		// previous file's layers.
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
		// parseTileFile always builds exactly two layers, so any layer of 2 or more gives null.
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
			String[] lines = split(text, '\n');
			for (int i = 0; i < lines.length; i++) {
				String l = lines[i].trim();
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
			// After the column and row counts, k walks layer 0 and then layer 1 in row-major
			// order, so the file needs 2 + 2·rows·cols numbers. Fewer numbers throw and are
			// caught, giving null; extra numbers are ignored. Example: "2 1 1 2 3 4" gives layer 0
			// = {{1,2}} and layer 1 = {{3,4}}. Values above 127 wrap to negative bytes.
			byte[][][] layers = new byte[2][rows][cols];
			int k = 2;
			for (int n = 0; n < 2; n++) {
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < cols; c++) {
						layers[n][r][c] = (byte) ((Integer) nums.elementAt(k++)).intValue();
					}
				}
			}
			return layers;
		} catch (Exception e) {
			System.out.println("地图解析失败 " + res + ": " + e);
			return null;
		}
	}

	// 已解析的多表文件：资源名 -> short[表][行][]
	private static Hashtable tableCache;

	// 数据文件 res 的第 index 张表 short[行][]；整个文件只解析一次并缓存（读取时连续调用 148 次）
	static short[][] loadShortTable(String res, int index) {
		if (tableCache == null) {
			tableCache = new Hashtable();
		}
		short[][][] tables = (short[][][]) tableCache.get(res);
		if (tables == null) {
			tables = parseTableFile(res);
			// The parse result is cached even when the file is missing (an empty array), so the
			// file is never read twice.
			tableCache.put(res, tables);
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
		String[] lines = split(text, '\n');
		for (int i = 0; i < lines.length; i++) {
			String l = lines[i].trim();
			// The # check comes before comment stripping; each # line closes the current table and
			// opens the next, so table i starts at the (i+1)-th # line.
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
			// A line that is only a // comment is skipped and adds no row; only "." adds an empty
			// row.
			if (l.length() == 0) {
				continue;
			}
			if (l.equals(".")) {
				rows.addElement(new short[0]);
				continue;
			}
			// On a bad number, the numbers parsed before it stay, so the row is shortened instead
			// of dropped. Example: "1 2 x 4" gives {1, 2}.
			nums.removeAllElements();
			try {
				parseInts(l, nums);
			} catch (NumberFormatException e) {
				System.out.println(res + " 第 " + (i + 1) + " 行数字错误: " + l);
			}
			short[] row = new short[nums.size()];
			for (int k = 0; k < row.length; k++) {
				// Values outside the short range wrap silently.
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

	// 把一行中用空格分隔的整数追加到 out
	private static void parseInts(String l, Vector out) {
		int len = l.length();
		int i = 0;
		while (i < len) {
			// Only the space character separates tokens; a tab stays inside a token and makes
			// parseInt throw.
			if (l.charAt(i) == ' ') {
				i++;
				continue;
			}
			int start = i;
			while (i < len && l.charAt(i) != ' ') {
				i++;
			}
			out.addElement(new Integer(Integer.parseInt(l.substring(start, i))));
		}
	}

	// 以 UTF-8 读取整个文本资源；不存在时返回 null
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
			// The whole stream is collected before decoding, so a multi-byte UTF-8 character split
			// across two 2048-byte reads still decodes correctly.
			byte[] buf = new byte[2048];
			int n;
			while ((n = is.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			return new String(bos.toByteArray(), "UTF-8");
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
}
