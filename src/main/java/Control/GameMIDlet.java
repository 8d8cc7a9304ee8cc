/*
 * Starts the game: a field initializer builds the GameCanvas, the constructor shows it, pauseApp
 * pauses the engine through the canvas, and the canvas loop calls exitGame to end the MIDlet.
 */
package Control;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	GameCanvas canvas = new GameCanvas(this);

	public GameMIDlet() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void startApp() {

	}

	public void pauseApp() {
		canvas.hideNotify();		
	}

	public void destroyApp(boolean u) {

	}

	public void openWebsite() {
		try {
			platformRequest("http://portal.example/gamecms/go/jpgd");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void exitGame() {
		destroyApp(false);
		notifyDestroyed();
		System.gc();
	}

}
