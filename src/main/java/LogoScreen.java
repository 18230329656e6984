/*
 * Shows the opening logo animation, the sound on/off question, an exit confirmation that returns
 * to the main menu, and an exit screen that can open a web page. The canvas calls one draw method
 * per frame according to its screenState. Each method paints the whole screen and then moves a
 * small state machine from canvas.pressedKey and canvas.keyDown, writing results back into the
 * canvas (screenState, soundOn, running) or into this object (frameCount, exitState,
 * moreScreenState). The constructor loads every logo image up front, while the MIDI player is
 * created only when the player turns sound on and is closed by stopMusic at the end of the logo
 * animation.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * 游戏logo显示
 */
public class LogoScreen {
    /**
     * Draws the logo animation, sound question, exit confirmation and more-games screen. Each is
     * drawn once per frame and reads canvas.pressedKey.
     */
    private GameCanvas canvas;
    
    /**
     * Eleven images: indexes 0 to 8 are pieces of the logo animation, 9 is the sound prompt and 10
     * is the back picture. The draw methods index it without a null check, so releaseImages must
     * only run once the logo and sound screens are finished.
     */
    private Image[] logoImages;
    private Image moreImage;
    private Image moreScreenImage;
    /**
     * Non-null only from a successful createPlayer in playMusic until stopMusic closes it.
     */
    private Player midiPlayer;
    
    /**
     * These sizes are static, so every instance shares them and the last constructor called sets
     * them.
     */
    private static int screenWidth;        //屏幕宽度
    private static int screenHeight;        //屏幕高度
    /**
     * Raised once per drawLogoAnimation call and set back to 0 when the animation ends after frame
     * 55.
     */
    private int frameCount;                    //logo画面的动画帧
    private byte moreScreenState;
    /**
     * 0 means waiting for the key that opened the exit confirmation to be released; 1 means
     * waiting for a choice.
     */
    private byte exitState;
    
    private final int anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;
    private final int anchorBottomRight = Graphics.BOTTOM | Graphics.RIGHT;
    private final int anchorBottomCenter = Graphics.BOTTOM | Graphics.HCENTER;
    private final int anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
    private final int anchorTopRight = Graphics.TOP | Graphics.RIGHT;
    private final int anchorTopLeft = Graphics.TOP | Graphics.LEFT;

    //<editor-fold defaultstate="collapsed" desc="构造方法">
    public LogoScreen(int screenWidth, int screenHeight,GameCanvas canvas) {
        logoImages = null;
        moreImage = null;
        moreScreenImage = null;
        frameCount = 0;
        this.moreScreenState = 0;
        this.exitState = 0;
        this.midiPlayer = null;

        LogoScreen.screenWidth = screenWidth;
        LogoScreen.screenHeight = screenHeight;
        this.canvas=canvas;

        // An IOException stops loading at the failing file, leaving that entry and every later one
        // null. Drawing a null image then throws NullPointerException.
        try {
            logoImages = new Image[11];
            logoImages[0] = Image.createImage("/logoadd/000.png");
            logoImages[1] = Image.createImage("/logoadd/001.png");
            logoImages[2] = Image.createImage("/logoadd/002.png");
            logoImages[3] = Image.createImage("/logoadd/003.png");
            logoImages[4] = Image.createImage("/logoadd/004.png");
            logoImages[5] = Image.createImage("/logoadd/005.png");
            logoImages[6] = Image.createImage("/logoadd/006.png");
            logoImages[7] = Image.createImage("/logoadd/007.png");
            logoImages[8] = Image.createImage("/logoadd/008.png");
            logoImages[9] = Image.createImage("/logoadd/soundAsk.png");
            logoImages[10] = Image.createImage("/logoadd/back.png");
            moreImage = Image.createImage("/logoadd/more.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }
    //</editor-fold>
    // 绘制logo动画
    public void drawLogoAnimation(Graphics g) {
        // The counter is raised before drawing, so the first call draws frame 1.
        frameCount++;
        // Before frame 11 the slots show images 6, 1 and 2. y2 and y3 stay 0, so all three pieces
        // are centred vertically.
        int left = 6, middle = 1, right = 2, phase = 0, y2 = 0, y3 = 0;
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // clipRect only narrows the existing clip, so a smaller clip left by earlier drawing still
        // applies.
        g.clipRect(0, 0, screenWidth + 1, screenHeight + 1);
        g.drawImage(logoImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

        // From frame 11 the slot left cycles through 3, 4 and 5. middle and right take the next
        // value in that cycle from frames 14 and 16. At frame 16, left is 4, middle is 5 and right is 3.
        if (frameCount > 10) {
            // For example, at frame 14 the phase is 14 % 3 = 2, so left is 5 and middle wraps to
            // 3. At frame 15 left is 3 and middle is 4.
            phase = (frameCount) % 3;
            left = 3 + phase;
        }
        if (frameCount > 13) {
            if (left == 5) {
                middle = 3;
            } else {
                middle = left + 1;
            }
        }
        if (frameCount > 15) {
            if (middle == 5) {
                right = 3;
            } else {
                right = middle + 1;
            }
        }

        // Near the end the slots lock one at a time to the final pieces: middle shows image 6
        // after frame 32, left shows image 7 after frame 40, and right shows image 8 after frame
        // 45.
        if (frameCount > 32) {
            middle = 6;
        }
        if (frameCount > 40) {
            left = 7;
        }
        if (frameCount > 45) {
            right = 8;
        }
        // On frame 56 the animation stops any music, resets its counter and returns control to the
        // canvas with screenState 0. The pieces are still drawn once more in this call.
        if (frameCount>55){
            stopMusic();
            frameCount=0;
            canvas.screenState=0;
        }


        // The three pieces sit about 52 pixels apart, at -53, -1 and +51 from the horizontal
        // centre.
        g.drawImage(logoImages[left], (screenWidth >> 1) - 53, (screenHeight >> 1) + y2, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(logoImages[middle], (screenWidth >> 1) - 1, (screenHeight >> 1) + y2, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(logoImages[right], (screenWidth >> 1) + 51, (screenHeight >> 1) + y3, Graphics.VCENTER | Graphics.HCENTER);

        switch (frameCount) {
        }
    }
    //<editor-fold defaultstate="collapsed" desc="声音询问">
    // 声音开关询问画面
    public void drawSoundQuestion(Graphics g) {
        // setClip replaces any clip left from earlier drawing, unlike clipRect.
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(0);
        g.fillRect(0,0,screenWidth,screenHeight);

        g.drawImage(logoImages[9], screenWidth >> 1, screenHeight, anchorBottomCenter);
        g.drawImage(logoImages[10], screenWidth >> 1, 40, anchorTopCenter);
        // Image 6 is placed directly above the prompt by subtracting the prompt's height from the
        // screen height.
        g.drawImage(logoImages[6], screenWidth >> 1, (screenHeight - logoImages[9].getHeight()), anchorBottomCenter);
        // Both keys move to screenState -3. Only -6 sets soundOn and starts the music.
        if(canvas.pressedKey==-6)
        {
            canvas.soundOn=true;
            playMusic();
            canvas.screenState=-3;
            return;
        }
        if(canvas.pressedKey==-7)
        {
            canvas.soundOn=false;
            canvas.screenState=-3;
        }
    }
    //</editor-fold>
     
    public void paintExit(Graphics g){
    	 // Nothing is drawn; the first call leaves the application.
    	 openWebsiteAndExit();
    }
    // 打开网站并退出
    private void openWebsiteAndExit() {
        // platformRequest can throw ConnectionNotFoundException. It is caught and printed, and the
        // exit below goes ahead either way.
        try {
            MainMIDlet.instance.platformRequest("http://portal.example/go");
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
            System.out.println("连接网络失败");
        }
        // running is cleared before notifyDestroyed so the canvas loop stops too.
        canvas.running = false;
        MainMIDlet.instance.notifyDestroyed();
    }
    // 绘制"更多"图片
    public void drawMoreImage(int x,int y,Graphics g){
    	g.setClip(0,0,screenWidth,screenHeight);
    	g.drawImage(moreImage,x,y,anchorBottomCenter);
    }
    public void drawExitConfirm(Graphics g){
        g.setClip(0,0,screenWidth,screenHeight);
        g.setColor(0x000000);
        g.fillRect(0,0,screenWidth,screenHeight);
        g.setColor(0xffffff);
        g.drawString("退出游戏", screenWidth >> 1, (screenHeight >> 1) -4, anchorBottomCenter);
        g.drawString("并返回主菜单?", screenWidth >> 1, screenHeight >> 1, anchorTopCenter);

        g.drawString("是", 4, screenHeight - 4, anchorBottomLeft);
        g.drawString("否", screenWidth - 4, screenHeight - 4, anchorBottomRight);

    	// The key check runs after drawing, so a choice takes effect on the next frame.
    	updateExitConfirm();
    }
    private void updateExitConfirm(){
    	// State 0 waits for keyDown to turn false. State 1 reads a key only after it turns
    	// true again.
    	switch(exitState){
    	case 0:
    		if(canvas.keyDown==false){
        		exitState=1;
        	}
    		break;
    	case 1:
    		if(canvas.keyDown==true){
            	// Yes (-6) clears every game table and rebuilds the menu before going to
            	// screenState 0. No (-7) goes to screenState 0 without clearing. Both reset
            	// exitState, so the next visit again waits for a key release first.
            	if(canvas.pressedKey==-6){
                    //清空游戏数据
                    clearGameData();
                    //初始化菜单
                    returnToMainMenu();

            		canvas.screenState=0;
            		exitState=0;
            	}else if(canvas.pressedKey==-7){
            		canvas.screenState=0;
            		exitState=0;
            	}
            }
    		break;
    	}
    }

    // 退出确认及"更多游戏"画面
    public void drawMoreScreen(Graphics g) {
        g.setClip(0,0,screenWidth,screenHeight);
        g.setColor(0x000000);
        g.fillRect(0,0,screenWidth,screenHeight);
        g.setColor(0xffffff);

        // moreScreenState 0 asks to confirm exit. Any other value shows the more-games page.
        switch (moreScreenState) {
            case 0:
                g.drawString("确认退出游戏？", screenWidth >> 1, screenHeight >> 1, anchorTopCenter);
                g.drawString("是", 4, screenHeight - 4, anchorBottomLeft);
                g.drawString("否", screenWidth - 4, screenHeight - 4, anchorBottomRight);                
                break;
                default:
                	// The first frame in a non-zero state only loads last.png and shows the black
                	// background; the text appears from the next frame. If loading fails the image
                	// stays null, so the load is tried again every frame.
                	if(moreScreenImage==null){
                		try {
							moreScreenImage = Image.createImage("/logoadd/last.png");
						} catch (IOException e) {
							e.printStackTrace();
						}
                	}else{
                		g.drawImage(moreScreenImage,0,0,anchorTopLeft);
                        g.drawString("更多精彩游戏", screenWidth >> 1, (screenHeight >> 1) -60, anchorTopCenter);
                        g.drawString("尽在游戏频道", screenWidth >> 1, (screenHeight >> 1) -30, anchorTopCenter);
                        g.drawString("wap.portal.example", screenWidth >> 1, screenHeight >> 1, anchorTopCenter);
                        g.drawString("确认", 4, screenHeight - 4, anchorBottomLeft);
                        g.drawString("退出", screenWidth - 4, screenHeight - 4, anchorBottomRight);
                	}

        }
        // The state machine runs after drawing, so any change shows on the next frame.
        updateMoreScreen();
    }
    private void updateMoreScreen() {
        // 0 goes to 1 on -6 or leaves on -7. 1 waits for keyDown to be false. 2 opens the
        // page and exits on -6, while -7 only clears running and stays in 2.
        switch (moreScreenState) {
            case 0:
                // Going through state 1 makes the same -6 press that confirmed the exit wait for
                // release. Without it, state 2 would see the key still held and act on it.
                if(canvas.pressedKey==-6){
                    moreScreenState=1;
                }
                else if(canvas.pressedKey==-7)
                    canvas.screenState=0;
                break;
            case 1:
                if(canvas.keyDown == false){
                    moreScreenState = 2;
                }
                break;
            case 2:
                // State 2 acts only while a key is down, so it reacts to a fresh press after the
                // release seen in state 1.
                if(canvas.keyDown == true){
                	if(canvas.pressedKey==-6){
                		try {
                            MainMIDlet.instance.platformRequest("http://portal.example/go");
                        } catch (ConnectionNotFoundException ex) {
                            ex.printStackTrace();
                            System.out.println("连接网络失败");
                        }
                        canvas.running = false;
                        MainMIDlet.instance.notifyDestroyed();
                	}
                    else if(canvas.pressedKey==-7)
                        canvas.running = false;
                }
                break;
        }
    }
    
    // 游戏音乐
    public void playMusic() {
		// A missing file gives a null stream, and createPlayer then throws. That exception, like
		// any error while starting, is caught, so the game carries on without music.
		InputStream is = getClass().getResourceAsStream("/logoadd/9.mid");
		try {
			midiPlayer = Manager.createPlayer(is, "audio/midi");
			// realize, prefetch and start follow the Player lifecycle order; start alone would
			// perform the earlier steps implicitly.
			midiPlayer.realize();// 获取播放所需资源
			midiPlayer.prefetch();// 预加载
			midiPlayer.start();
		} catch (Exception e) {
			e.toString();
		}
	}
	public void stopMusic(){
		// Returns at once when no player exists, which is the case when sound was declined.
		if(midiPlayer==null) return;
		try {
			midiPlayer.stop();
			midiPlayer.close();
			// The reference is cleared only if stop and close both succeed; after a MediaException
			// it keeps the old player.
			midiPlayer = null;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
    // 释放logo图片
    public void releaseImages() {
        // Only the logo array is dropped; moreImage and moreScreenImage stay loaded. The gc call
        // asks the VM to reclaim the images now.
        if (logoImages != null) {
            logoImages = null;
        }
        System.gc();
    }
    
    //<editor-fold defaultstate="collapsed" desc="清空游戏数据">
    private void clearGameData(){
        //清空数组(数据)
        canvas.spriteImages=null; canvas.tileTables=null;canvas.frameData=null;
        // Every table, layer and actor reference on the canvas is set to null, so a new game has
        // to rebuild all of them before use.
        canvas.sequenceTables=null;canvas.dialogIcons=null;canvas.skillMoveTypes=null;
        canvas.baseStats=null;canvas.inventory=null;canvas.newGameValues=null;
        canvas.mapResources=null;canvas.blockedTiles=null;canvas.mapExits=null;
        canvas.startPoints=null;canvas.characterTable=null;canvas.dropTable=null;
        canvas.bigData=null;canvas.backLayer=null;canvas.frontLayer=null;
        canvas.questTable=null;canvas.itemData=null;canvas.troopTable=null;
        canvas.actionTable=null;canvas.mapEvents=null;canvas.actorData=null;
        canvas.skillTable=null;canvas.groundLayer=null;canvas.objectLayer=null;
        canvas.collision=null;canvas.fightGround=null;canvas.fightObjects=null;
        canvas.hero=null;canvas.companion=null;canvas.actors=null;

        //清空指示数据
        canvas.formation=0;
    }
    //</editor-fold>
    
    private void returnToMainMenu(){
        //初始化菜单
        canvas.initMenu();
        // These flags are set after initMenu so the menu starts on the title view with the grid
        // shown and cell 0 selected.
        canvas.atTitle=true;
        canvas.menuGridShown=true;
        canvas.selectedCell=0;
    }

}
