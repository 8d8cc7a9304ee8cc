/*
 * Runs the game on a full-screen canvas. It creates the GameEngine at 240x320 and shows the logo
 * screen. A loop on its own thread then updates the engine, paints it and sleeps out the rest of
 * each frame. Key and pointer events become action codes for the engine's key queue. Numbered
 * picture sets load into picCache, where a null slot marks a set as not loaded. stop ends the
 * loop, which then drops the cache and asks the MIDlet to exit.
 */
package Control;

import com.game.core.GameEngine;
import com.game.core.IoUtil;
import com.game.core.LogoScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	public static boolean debug = false;
	public static boolean active = true;
	// true draws flipped images with drawRegion and never fetches the Nokia DirectGraphics
	public static boolean noDirectGraphics = false;
	// smaller layout and shorter menus for screens smaller than 240x320
	public static boolean compactMode = false;
	public GameEngine world;
	/**
	 * Action codes handed to the engine; mapKeyToAction yields only 0 to 6 and 10 to 16, or -1 for
	 * a key it does not map.
	 */
	final byte actionUp = 0;
	final byte actionDown = 1;
	final byte actionLeft = 2;
	final byte actionRight = 3;
	final byte actionFire = 4;
	final byte actionLeftSoftKey = 5;
	final byte actionRightSoftKey = 6;
	final byte actionCode7 = 7;
	final byte actionCode8 = 8;
	final byte actionCode9 = 9;
	final byte actionKey1 = 10;
	final byte actionKey3 = 11;
	final byte actionKey7 = 12;
	final byte actionKey9 = 13;
	final byte actionKey0 = 14;
	final byte actionStarKey = 15;
	final byte actionPoundKey = 16;
	final byte actionCode17 = 17;
	final byte actionCode18 = 18;
	final byte actionCode19 = 19;
	final byte actionCode20 = 20;
	final byte actionCode21 = 21;
	final byte actionCode22 = 22;
	final byte actionCode23 = 23;
	final byte actionCode24 = 24;
	final byte actionCode25 = 25;
	final byte actionCode26 = 26;
	final byte actionCode27 = 27;
	final byte actionCode28 = 28;
	final byte actionCode29 = 29;
	final byte actionCode30 = 30;
	final byte actionCode31 = 31;
	final byte actionCode32 = 32;
	final byte actionCode33 = 33;
	final byte actionCode34 = 34;
	final byte actionCode35 = 35;
	final byte actionCode36 = 36;
	final byte actionCode37 = 37;
	final byte actionCode38 = 38;
	final byte actionCode39 = 39;
	final byte actionCode40 = 40;
	final byte actionCode41 = 41;
	final byte actionCode42 = 42;
	final byte actionCode43 = 43;
	final byte actionCode44 = 44;
	final byte actionCode45 = 45;
	final byte actionCode46 = 46;
	final byte actionCode47 = 47;
	final byte actionCode48 = 48;
	final byte actionCode49 = 49;
	final byte actionCode50 = 50;
	final byte actionCode51 = 51;
	final byte actionCode52 = 52;
	final byte actionCode53 = 53;
	final byte actionCode54 = 54;
	final byte actionCode55 = 55;
	final byte actionCode56 = 56;
	final byte actionCode57 = 57;
	public int frameDelay;
	public static GameMIDlet midlet;
	/**
	 * Indexed by picture-set number; the constructor makes 57 slots, so valid numbers are 0 to 56.
	 */
	public Image picCache[][] = null;
	public static boolean stopped = false;
	long frameStartTime = 0L;
	long frameElapsed = 0L;

	public GameCanvas(GameMIDlet midlet) {
		super.setFullScreenMode(true);
		picCache = new Image[57][];

		world = new GameEngine(this, 240, 320);
		GameCanvas.midlet = midlet;
		new LogoScreen(this);
		// The thread starts last, after world and midlet are set, since run uses both.
		new Thread(this).start();
	}

	protected void paint(Graphics g) {
		world.paintScreen(g);
	}

	public void run() {
		while (!stopped) {
			frameDelay = 60;
			frameStartTime = System.currentTimeMillis();
			// This state runs at 80 ms per frame instead of 60 while timerA is above zero.
			if (world.sceneState == 17 && world.timerA > 0)
				frameDelay = 80;

			world.update();
			repaint();
			// serviceRepaints waits until the pending paint has run, so the measured frame time
			// includes drawing.
			serviceRepaints();
			frameElapsed = System.currentTimeMillis() - frameStartTime;
			try {
				// Only the rest of the frame is slept: with a 60 ms target and 25 ms of work the
				// thread sleeps 35 ms, while a frame that runs long gets no sleep and is not made
				// up later.
				if (frameElapsed < frameDelay)
					Thread.sleep(frameDelay - frameElapsed);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		picCache = null;
		midlet.exitGame();
	}

	public void keyPressed(int i) {
		// letter keys are mapped onto the numeric keypad codes
		switch(i){
		case 116: i = 50; break;
		case 121: i = 51; break;
		case 102: i = 52; break;
		case 103: i = 53; break;
		case 104: i = 54; break;
		case 118: i = 55; break;
		case 98: i = 56; break;
		case 110: i = 57; break;
		case 114: i = 49; break;
		case 109: i = 48; break;
		default: break;
		}
		
		// lastKey keeps the remapped code, so a later pointer release repeats exactly this key's
		// release.
		lastKey = i;
		world.queueKey(mapKeyToAction(i));
	}

	public void keyReleased(int i) {
		
		switch(i){
		case 116: i = 50; break;
		case 121: i = 51; break;
		case 102: i = 52; break;
		case 103: i = 53; break;
		case 104: i = 54; break;
		case 118: i = 55; break;
		case 98: i = 56; break;
		case 110: i = 57; break;
		case 114: i = 49; break;
		case 109: i = 48; break;
		default: break;
		}
		
		// 10000 matches no case in mapKeyToAction, so a pointer release after this clears action
		// -1.
		lastKey = 10000;
		world.clearKey(mapKeyToAction(i));
	}
	public void hideNotify() {
		world.pause();
	}

	int lastKey;

	protected void pointerPressed(int x, int y) {
		world.handlePress(x, y);
	}

	/**
	 * A touch release also ends the last key press, using the code saved in lastKey.
	 */
	protected void pointerReleased(int x, int y) {
		world.clearHover();
		keyReleased(lastKey);
	}

	/**
	 * Game keys arrive as negative codes (-1 to -7) and keypad keys as their characters; 2, 4, 6
	 * and 8 repeat the directions and 5 repeats fire. After keyPressed's remap, 103 becomes 53,
	 * which is '5', so it fires.
	 */
	public int mapKeyToAction(int i) {
		int actionCode = -1;
		switch (i) {
		case -5:
		case '5':
			actionCode = actionFire;
			break;
		case -4:
			actionCode = actionRight;
			break;
		case -3:
			actionCode = actionLeft;
			break;
		case -2:
			actionCode = actionDown;
			break;
		case -1:
			actionCode = actionUp;
			break;
		case '6':
			actionCode = actionRight;
			break;
		case '4':
			actionCode = actionLeft;
			break;
		case '8':
			actionCode = actionDown;
			break;
		case '2':
			actionCode = actionUp;
			break;
		case 49:
			actionCode = actionKey1;
			break;
		case 51:
			actionCode = actionKey3;
			break;
		case 55:
			actionCode = actionKey7;
			break;
		case 57:
			actionCode = actionKey9;
			break;
		case '*':
			actionCode = actionStarKey;
			break;
		case '0':
			actionCode = actionKey0;
			break;
		case '#':
			actionCode = actionPoundKey;
			break;
		case -6:
			actionCode = actionLeftSoftKey;
			break;
		case -7:
			actionCode = actionRightSoftKey;
			break;
		default:
			break;
		}
		return actionCode;
	}

	public void releasePicSet(int k) {
		picCache[k] = null;
	}

	public void loadPicSet(int k) {
		// Cleared first so a failed or empty load leaves the slot null instead of the previous
		// set.
		picCache[k] = null;
		Image[] images = null;
		try {
			images = world.loadImages("/data/pic/" + IoUtil.padNumber(k, 2) + ".data");
			// An empty result is not cached, so the slot stays null and isPicUnloaded keeps
			// returning true; a null result throws and is caught the same way.
			if (images.length > 0) {
				picCache[k] = images;
			}
		} catch (Exception e) {
			System.out.println("tmp = ");
		}
	}

	/**
	 * Caches only frame f of set k as a one-element array, replacing whatever the slot held; if
	 * loadImage returns null without throwing, the slot holds a null element and isPicUnloaded
	 * reports false.
	 */
	public void loadPicFrame(int k, int f) {
		picCache[k] = null;
		Image image = null;
		try {
			image = world.loadImage("/data/pic/" + IoUtil.padNumber(k, 2) + ".data", f);
			picCache[k] = new Image[1];
			picCache[k][0] = image;
		} catch (Exception e) {
			System.out.println("tmp = ");
		}
	}

	/**
	 * Big-endian, with b0 as the high byte; masking each byte with 0xff stops sign extension, so
	 * bytes 1, 2, 3 and -1 give 0x010203FF, which is 16909311.
	 */
	public int packInt(byte b0, byte b1, byte b2, byte b3) {
		return ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16)
				| ((b2 & 0xff) << 8) | (b3 & 0xff);
	}

	public int packIntFromBytes(byte b[]) {
		return packInt(b[0], b[1], b[2], b[3]);
	}

	public boolean isPicUnloaded(int gid) {
		return picCache[gid] == null;
	}

	/**
	 * run checks the flag only at the top of each pass, so the current frame finishes first.
	 */
	public void stop() {
		stopped = true;
	}
}
