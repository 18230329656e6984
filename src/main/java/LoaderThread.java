/**
 * 地图读取线程：在后台执行 GameCanvas.initGame()。
 */
class LoaderThread extends Thread {
	GameCanvas canvas;

	LoaderThread(GameCanvas c) {
		canvas = c;
		// 在线程启动前就标记"正在读取"：读取画面的进度条每帧检查这个标记，
		// 若等到 initGame 自己设置，第一帧可能还看不到它而提前结束读取画面。
		c.mapLoading = true;
	}

	public void run() {
		canvas.initGame();
	}
}
