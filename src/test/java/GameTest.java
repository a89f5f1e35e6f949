/*
 * Drives the running MIDlet through Host's helpers to check the title, the main menu and the game
 * loop end to end. Each test reaches a screen by pressing key codes on the shared static canvas,
 * then asserts or waits on private canvas fields read by reflection. Tests start from whatever the
 * previous one left, so each opens with start, launch, menu or play, which restart the MIDlet or
 * return to the menu as needed. Waits poll for up to 20 seconds because the title, paint and menu
 * threads change state apart from the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The jobs of the title, the main menu and the game loop, through the running MIDlet. */
public class GameTest extends Host {

	@Test
	public void eachSoundChoiceOfTheTitleLeadsToTheMenu() throws Exception {
		// The right soft key answers the sound question with sound off; the same check at the end
		// expects the left soft key to turn it on.
		start(RIGHT_SOFT);
		AudioSettings settings = (AudioSettings) get(canvas, "settings");
		assertTrue(settings.soundOff);
		// Entry 5 opens the exit dialog, and the two right soft presses leave the MIDlet, so the
		// next start launches a fresh one.
		pick(5);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		waitFor(() -> !running());
		start(LEFT_SOFT);
		settings = (AudioSettings) get(canvas, "settings");
		assertFalse(settings.soundOff);
	}

	@Test
	public void hidingAndShowingTheTitleStartsNoSecondTitle() throws Exception {
		// Threads already in GameCanvas.run from earlier tests are recorded, so the new title
		// thread can be told apart from them.
		Set<Thread> earlier = canvasThreads();
		launch();
		// startApp starts the title thread just after it sets the canvas.
		waitFor(() -> !earlier.containsAll(canvasThreads()));
		Set<Thread> before = canvasThreads();
		canvas.hideNotify();
		canvas.showNotify();
		// The pause gives a thread started by showNotify time to enter run before the second
		// snapshot is taken.
		Thread.sleep(200);
		Set<Thread> after = canvasThreads();
		after.removeAll(before);
		assertTrue(after.isEmpty());
		// Answering leaves the title, so the next test finds a menu rather than a question.
		answer(LEFT_SOFT);
	}

	/** The threads now in GameCanvas.run. */
	private static Set<Thread> canvasThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		// Every frame is checked, not just the top one, because run is usually inside a call it
		// made when the stack is sampled.
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
					threads.add(thread);
				}
			}
		});
		return threads;
	}

	@Test
	public void helpScrollsDownAndBackUp() throws Exception {
		menu();
		pick(4);
		// Help opens at page 1, and each DOWN moves one page; pageStarts holds where each page
		// begins, so a later start shows the text really moved on.
		waitFor(() -> (Integer) get(canvas, "pageIndex") == 1);
		press(DOWN);
		waitFor(() -> (Integer) get(canvas, "pageIndex") == 2);
		press(DOWN);
		waitFor(() -> (Integer) get(canvas, "pageIndex") == 3);
		int[] starts = (int[]) get(canvas, "pageStarts");
		assertTrue(starts[2] > starts[1]);
		press(UP);
		waitFor(() -> (Integer) get(canvas, "pageIndex") == 2);
		press(UP);
		waitFor(() -> (Integer) get(canvas, "pageIndex") == 1);
		press(RIGHT_SOFT);
		assertEquals(1, state());
	}

	@Test
	public void soundOptionsChangeAndKeepSoundAndVolume() throws Exception {
		menu();
		AudioSettings settings = (AudioSettings) get(canvas, "settings");
		boolean wasOff = settings.soundOff;
		// Entry 3 opens state 6. FIRE flips sound, DOWN moves to the level, LEFT lowers it to 90,
		// and DOWN then FIRE confirm and return to state 1.
		pick(3);
		assertEquals(6, state());
		press(FIRE);
		press(DOWN);
		press(LEFT);
		press(DOWN);
		press(FIRE);
		assertEquals(1, state());
		assertEquals(!wasOff, settings.soundOff);
		assertEquals(90, settings.level);
		pick(3);
		assertEquals(45, get(canvas, "volume"));
		// On reopening, volume shows 45 for the stored level 90, and statusIndex is 3 when sound
		// is now on and 0 when it is now off.
		assertEquals(wasOff ? 3 : 0, get(canvas, "statusIndex"));
		press(FIRE);
		press(DOWN);
		// The second round flips sound back and RIGHT raises the level to 100, undoing the first
		// round.
		press(RIGHT);
		press(DOWN);
		press(FIRE);
		assertEquals(wasOff, settings.soundOff);
		assertEquals(100, settings.level);
	}

	@Test
	public void moreGamesAndTheExitDialogLeaveByTheWebPage() throws Exception {
		// A Vector holds the texts because the listener may be called on a thread other than the
		// test's.
		Vector<String> requests = new Vector<String>();
		Message.addListener((level, title, text, thrown) -> requests.add(text));
		menu();
		// Entry 2 ends the MIDlet, and its request for the web page reaches the listener as one
		// message.
		pick(2);
		waitFor(() -> !running());
		waitFor(() -> requests.size() == 1);
		assertTrue(requests.get(0).endsWith("http://games.example/more"));

		menu();
		pick(5);
		assertTrue((Boolean) get(canvas, "exitDialogOpen"));
		// The left soft key cancels the dialog. FIRE reopens it, the right soft key sets
		// showingOut, and the left soft key then leaves with a second page request.
		press(LEFT_SOFT);
		assertFalse((Boolean) get(canvas, "exitDialogOpen"));
		assertEquals(1, state());
		press(FIRE);
		press(RIGHT_SOFT);
		assertTrue((Boolean) get(canvas, "showingOut"));
		press(LEFT_SOFT);
		waitFor(() -> !running());
		waitFor(() -> requests.size() == 2);
	}

	@Test
	public void aNewGameActsAndWalksToTheMarket() throws Exception {
		// A new game starts at home, with five rows whose first is the rest action.
		GameWorld world = play(0);
		assertEquals(0, world.place);
		// The rows are rebuilt at each paint, so they are read once a paint has left them.
		waitFor(() -> world.rowCount == 5 && "休息一下".equals(world.rowTexts[0]));
		// Row 3 switches to mode 6; the key is held until a scene starts, and the walk ends at
		// place 2 at hour 5.
		act(3);
		assertEquals(6, world.getMode());
		canvas.keyPressed(LEFT);
		waitFor(() -> world.getScene() != 0);
		canvas.keyReleased(LEFT);
		waitFor(() -> world.place == 2 && world.getScene() == 0);
		assertEquals(40, get(canvas, "loadProgress"));
		assertEquals(0, world.getMode());
		assertEquals(5, world.hour);
		// From the 500 money a new game has, as the selling test shows, row 0 at place 2 adds 10
		// and takes one hour.
		act(0);
		assertEquals(510, world.attr[GameWorld.MONEY]);
		assertEquals(40, world.attr[GameWorld.VIGOUR]);
		assertEquals(6, world.hour);
		act(0);
		// The right soft key toggles between modes 0 and 6.
		press(RIGHT_SOFT);
		assertEquals(6, world.getMode());
		press(RIGHT_SOFT);
		assertEquals(0, world.getMode());
	}

	@Test
	public void saveThenQuitAndContinueBringTheGameBack() throws Exception {
		GameWorld world = play(0);
		act(0);
		// Day and money are set to values a new game never has, so a load that returns them proves
		// it used the save.
		world.day = 9;
		world.attr[GameWorld.MONEY] = 777;
		act(2);
		waitFor(() -> "正在保存.....".equals(canvas.statusText));
		waitFor(() -> "保存完毕".equals(canvas.statusText));
		// selection back at 0 is the sign that the place menu takes keys again after saving.
		waitFor(() -> (Integer) get(canvas, "selection") == 0);
		// The hour moves past the saved hour, so loading hour 5 rather than 6 shows the time came
		// from the save.
		act(0);
		assertEquals(6, world.hour);
		act(4);
		world = play(1);
		assertEquals(9, world.day);
		assertEquals(5, world.hour);
		assertEquals(0, world.place);
		assertEquals(777, world.attr[GameWorld.MONEY]);
		act(4);
	}

	@Test
	public void theThirtyFirstDayEndsTheGame() throws Exception {
		GameWorld world = play(0);
		// At hour 11, resting passes midnight, as the confinement test shows, which makes day 31
		// and brings the ending message and then the menu.
		world.day = 30;
		world.hour = 11;
		act(0);
		waitFor(() -> world.message != null);
		// Nothing was raised, so the lowest title and zero values appear.
		assertTrue(world.message.startsWith("称号:小布丁\n功名:0\n"));
		assertTrue(world.message.endsWith("\n完成度:0%"));
		waitFor(() -> state() == 1);
	}
}
