import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless host and drives its canvas by key codes. */
class Host {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int UP = 50;
	static final int LEFT = 52;
	static final int FIRE = 53;
	static final int RIGHT = 54;
	static final int DOWN = 56;

	static GameCanvas canvas;

	/** Starts the MIDlet, answers the title's sound question with soundKey and waits for the menu. */
	static void start(int soundKey) throws Exception {
		launch();
		answer(soundKey);
	}

	/** Answers the title's sound question with soundKey and passes the splash to the menu. */
	static void answer(int soundKey) throws Exception {
		press(soundKey);
		waitFor(() -> state() == 9 && !(Boolean) get(canvas, "transitioning"));
		press(FIRE);
		waitFor(() -> state() == 1 && !(Boolean) get(canvas, "transitioning"));
	}

	/** Starts the MIDlet anew and waits for the title's sound question. */
	static void launch() throws Exception {
		if (running()) {
			canvas.exitGame();
		}
		Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "SuXiaoXiao"});
		waitFor(() -> running() && ((SuXiaoXiao) MIDletBridge.getCurrentMIDlet()).canvas != null);
		canvas = ((SuXiaoXiao) MIDletBridge.getCurrentMIDlet()).canvas;
		waitFor(() -> canvas.profile.waiting);
	}

	/** The menu of a running MIDlet, started with sound on when it does not run. */
	static void menu() throws Exception {
		if (!running()) {
			start(LEFT_SOFT);
		} else if (state() == 3) {
			quit();
		}
		waitFor(() -> state() == 1 && !(Boolean) get(canvas, "transitioning"));
	}

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet() instanceof SuXiaoXiao;
	}

	/**
	 * Picks a main menu entry from the top at a person's pace: each menu move starts a thread that
	 * repaints in the state it finds, so it must run before select changes the state.
	 */
	static void pick(int entry) throws Exception {
		for (int index = 0; index < entry; index++) {
			press(DOWN);
			Thread.sleep(100);
		}
		press(FIRE);
	}

	/** A new game (entry 0) or the saved one (1), once its place menu takes keys. */
	static GameWorld play(int entry) throws Exception {
		menu();
		pick(entry);
		waitFor(() -> state() == 3 && !(Boolean) get(canvas, "transitioning") && (Integer) get(canvas, "selection") == 0);
		return world();
	}

	/** Runs the action of the place menu's row. */
	static void act(int row) throws Exception {
		GameWorld world = world();
		while (world.cursor != row) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Back to the main menu from any screen of the game, by the home's quit action. */
	static void quit() throws Exception {
		world().reset();
		world().place = 0;
		act(4);
		waitFor(() -> state() == 1);
	}

	/** Moves the cursor to the row that starts with text and selects it. */
	static void select(String text) throws Exception {
		GameWorld world = world();
		// '#' does nothing in a list but build the rows of the screen now shown.
		press(35);
		while (!world.rowTexts[world.cursor].startsWith(text)) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** A world of its own on the running canvas, with a new game in it. */
	static GameWorld newWorld() throws Exception {
		menu();
		GameWorld world = new GameWorld(canvas);
		world.init(240, 320);
		world.startGame(false);
		return world;
	}

	/** A random source that gives these numbers in turn. */
	static Random rolls(int... values) {
		return new Random() {
			int next;

			public int nextInt(int bound) {
				return values[next++];
			}
		};
	}

	/** The game's message is text; a key closes it. */
	static void expect(String text) throws Exception {
		assertEquals(text, world().message);
		press(FIRE);
	}

	static GameWorld world() throws Exception {
		return (GameWorld) get(canvas, "gameWorld");
	}

	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	static int state() throws Exception {
		return (Short) get(canvas, "state");
	}

	static Object get(Object owner, String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
