import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The title screen. GameCanvas sets waiting, soundOn and active from the sound choice, counts
 * countdown and ends flash; this draws /title.png and, until the choice, the question.
 */
public class PlayerProfile {
	boolean waiting = true;
	boolean soundOn;
	boolean active;
	boolean flash;
	int countdown;
	private int frame;
	private GameCanvas canvas;
	private Image titleImage;

	public PlayerProfile(GameCanvas canvas) {
		this.canvas = canvas;
		try {
			titleImage = Image.createImage("/title.png");
		} catch (Exception e) {
		}
	}

	void drawTitle(Graphics g) {
		int width = canvas.screenWidth;
		int height = canvas.screenHeight;
		frame++;
		if (active && countdown == 0) {
			flash = true;
		}
		if (flash && frame % 2 == 0) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, width, height);
			return;
		}
		if (titleImage != null) {
			g.drawImage(titleImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (waiting) {
			// messages[20] is the question; its first two characters are yes and no.
			String question = canvas.getString(1, 20);
			g.setColor(255, 255, 255);
			g.drawString(question, width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
			g.drawString(question.substring(0, 1), 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(question.substring(1, 2), width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
}
