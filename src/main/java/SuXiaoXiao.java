/*
 * The MIDlet: startApp creates and shows one GameCanvas, then resumes it on every start; pause and
 * destroy go to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SuXiaoXiao extends MIDlet {
	GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
		canvas.resume();
	}

	protected void pauseApp() {
		canvas.pause();
	}

	protected void destroyApp(boolean unconditional) {
		canvas.exitGame();
	}
}
