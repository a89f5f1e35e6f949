import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music: track 0 is the game tune /music0.mid, track 1 the title tune /music1.mid. level is
 * twice the on-screen volume. Media errors are caught so that the game goes on without sound.
 */
public class AudioSettings {
	boolean soundOff;
	int level = 100;
	private Player player;
	private int track;

	void playTrack(int track, boolean on) {
		stop();
		if (on) {
			this.track = track;
			if (!soundOff) {
				play();
			}
		}
	}

	void setPaused(boolean paused) {
		if (paused) {
			stop();
		} else if (!soundOff) {
			play();
		}
	}

	void setMuted(boolean muted) {
		soundOff = muted;
		if (muted) {
			stop();
		} else {
			applyLevel();
		}
	}

	void release() {
		stop();
		if (player != null) {
			player.close();
			player = null;
		}
	}

	private void play() {
		try {
			release();
			InputStream in = getClass().getResourceAsStream("/music" + track + ".mid");
			player = Manager.createPlayer(in, "audio/midi");
			player.setLoopCount(-1);
			player.realize();
			applyLevel();
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	private void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
		}
	}

	private void applyLevel() {
		if (player != null) {
			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null) {
				volume.setLevel(level);
			}
		}
	}
}
