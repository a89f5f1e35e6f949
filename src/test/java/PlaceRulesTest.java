/*
 * Checks the rules of the place menus, the clock and levels on a world built by newWorld before
 * each test, apart from the one the canvas paints. Each test sets place, time and attributes
 * directly, runs an action with run, and compares any message with the canvas's string of group 2
 * for that prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/** The rules of the place menus, time and levels, on a world of its own. */
public class PlaceRulesTest extends Host {
	private GameWorld world;

	@Before
	public void start() throws Exception {
		world = newWorld();
	}

	private void run(int action) {
		// ACTION_START holds each place's first action number, so the row is the action minus it.
		world.cursor = action - GameWorld.ACTION_START[world.place];
		world.pressKey(4);
	}

	private void expect(int prompt) {
		assertEquals(canvas.getString(2, prompt), world.message);
		world.pressKey(8);
		assertNull(world.message);
	}

	@Test
	public void thePoetryMeetingWantsTalentEveryThirdDayAtNoon() {
		world.place = 1;
		// Talent 29 is refused and 30 passes that check. Day 1 then gets prompt 12, and on day 3
		// hours 5 and 7 get their own prompts. Only hour 6 runs, raising talent by 10 and moving
		// the clock to 7.
		world.attr[GameWorld.TALENT] = 29;
		run(6);
		expect(9);
		world.attr[GameWorld.TALENT] = 30;
		run(6);
		expect(12);
		world.day = 3;
		world.hour = 5;
		run(6);
		expect(10);
		world.hour = 7;
		run(6);
		expect(11);
		world.hour = 6;
		run(6);
		assertNull(world.message);
		assertEquals(40, world.attr[GameWorld.TALENT]);
		assertEquals(10, world.attr[GameWorld.POPULARITY]);
		assertEquals(40, world.attr[GameWorld.VIGOUR]);
		assertEquals(7, world.hour);
	}

	@Test
	public void withoutVigourHeIsSentHome() {
		world.place = 1;
		// With vigour 9 the studies don't happen; a scene starts instead and ends with him at home
		// at hour 5 with prompt 26.
		world.attr[GameWorld.VIGOUR] = 9;
		run(5);
		assertEquals(0, world.attr[GameWorld.STUDIES]);
		assertEquals(1, world.getScene());
		world.loadScene();
		assertEquals(3, world.getScene());
		world.setScene(0);
		assertEquals(0, world.place);
		assertEquals(5, world.hour);
		expect(26);
	}

	@Test
	public void confinementEndsWithTheDayAndOnlyAwayFromHomeCancelOpensTheMap() {
		// Confinement refuses action 3 with prompt 25 until resting at hour 11 carries the clock
		// into day 2. pressKey(5) opens the map only away from home.
		world.confined = true;
		run(3);
		expect(25);
		world.hour = 11;
		run(0);
		assertEquals(2, world.day);
		assertEquals(0, world.hour);
		world.pressKey(5);
		assertEquals(0, world.getMode());
		run(3);
		assertEquals(6, world.getMode());
		world.pressKey(5);
		world.place = 3;
		world.pressKey(5);
		assertEquals(6, world.getMode());
	}

	@Test
	public void experienceRaisesTheLevelAtALevelsHundred() {
		world.place = 4;
		// Action 13 carries experience from 90 past 100, giving level 2, 5 points and 55 maximum
		// inner power; a second run stays short of the next level.
		world.attr[GameWorld.EXPERIENCE] = 90;
		run(13);
		assertEquals(2, world.attr[GameWorld.LEVEL]);
		assertEquals(5, world.attr[GameWorld.POINTS]);
		assertEquals(55, world.maximum[GameWorld.INNER_POWER]);
		run(13);
		assertEquals(2, world.attr[GameWorld.LEVEL]);
	}

	@Test
	public void theEndingTitleIsTheHighestThatHolds() {
		// Each raise makes a higher title hold, and showEnding names the highest one that holds.
		world.attr[GameWorld.STUDIES] = 100;
		world.showEnding();
		assertEquals("称号:秀才", world.message.substring(0, 5));
		world.attr[GameWorld.TALENT] = 100;
		world.showEnding();
		assertEquals("称号:风流才子", world.message.substring(0, 7));
		world.attr[GameWorld.AFFECTION] = 100;
		world.showEnding();
		assertEquals("称号:情圣\n功名:100\n声望:0\n武艺:1\n剧情:100\n完成度:100%", world.message);
	}
}
