/*
 * Exercises the status screen, the bag, the shop, selling and gifts in the running game through
 * Host. Most tests start a new game with play(0), jump to a place by setting world.place, pick
 * rows by their leading text with select, and close each message with expect. World fields such as
 * money, life and bag counts are set directly to build each case and are read back after. The last
 * test instead works on a world of its own from newWorld, calling pressKey directly and reading
 * the rowTexts it builds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The status screen, the items, the shop and the gifts, in the running game. */
public class ItemsTest extends Host {
	private GameWorld world;

	private void at(int place) throws Exception {
		world = play(0);
		// Setting place skips the walk, so act runs rows of that place's menu.
		world.place = place;
	}

	/** 查看状态 at home, then the tab of the bag. */
	private void bag() throws Exception {
		act(1);
		press(RIGHT);
	}

	@Test
	public void buyingTwoClothesTakesTwiceTheirPrice() throws Exception {
		at(2);
		act(1);
		// The row shows price 50; RIGHT raises the count to 2, so 500 − 2 × 50 = 400.
		select("布衣 50");
		press(RIGHT);
		press(FIRE);
		expect("购买成功");
		assertEquals(400, world.attr[GameWorld.MONEY]);
		assertEquals(2, world.bag[12]);
	}

	@Test
	public void buyingWithoutMoneyOrRoomIsRefused() throws Exception {
		at(2);
		// 49 is one below the clothes' price of 50.
		world.attr[GameWorld.MONEY] = 49;
		act(1);
		select("布衣");
		press(FIRE);
		expect("金钱不足");
		world.attr[GameWorld.MONEY] = 5000;
		// Items 25 to 36 fill twelve slots, so a new kind (12) is refused, while item 36, already
		// held, still stacks to 2.
		for (int item = 25; item < 37; item++) {
			world.bag[item] = 1;
		}
		// These presses reopen the purchase of the row still selected and confirm it.
		press(FIRE);
		press(FIRE);
		expect("物品栏已满");
		assertEquals(0, world.bag[12]);
		select("圣菩提");
		press(FIRE);
		expect("购买成功");
		assertEquals(2, world.bag[36]);
	}

	@Test
	public void aMedicineRestoresLifeUpToItsMaximum() throws Exception {
		at(0);
		world.bag[25] = 2;
		// Starting 30 short of the maximum, life ends at exactly 100 and one medicine is used.
		world.attr[GameWorld.LIFE] = 70;
		bag();
		select("活血散 2");
		press(FIRE);
		press(FIRE);
		assertEquals(100, world.attr[GameWorld.LIFE]);
		assertEquals(1, world.bag[25]);
	}

	@Test
	public void clothesWornAddDefenceAndGoBackToTheBag() throws Exception {
		at(0);
		world.bag[12] = 1;
		bag();
		select("布衣");
		press(FIRE);
		// Wearing the clothes moves them out of the bag and adds 5 defence.
		assertEquals(5, world.value(GameWorld.DEFENCE));
		assertEquals(0, world.bag[12]);
		// RIGHT moves to the next tab, where choosing the worn clothes takes them off; a second
		// try there finds nothing worn.
		press(RIGHT);
		select("布衣");
		expect("卸载装备");
		assertEquals(1, world.bag[12]);
		assertEquals(0, world.value(GameWorld.DEFENCE));
		press(FIRE);
		expect("无装备可以卸载");
	}

	@Test
	public void aSwordBookIsLearntThenRaisedToFive() throws Exception {
		at(0);
		// Six books: one to learn the skill, four to raise it to levels 2 to 5, and one left over
		// when the sixth use is refused.
		world.bag[21] = 6;
		bag();
		select("多重剑");
		press(FIRE);
		expect("您领悟了'多重剑'");
		for (int level = 2; level <= 5; level++) {
			select("多重剑");
			press(FIRE);
			assertEquals(level, world.skill[0]);
		}
		select("多重剑");
		press(FIRE);
		expect("已经学习");
		assertEquals(1, world.bag[21]);
		press(RIGHT);
		press(RIGHT);
		waitFor(() -> "多重剑 五".equals(world.rowTexts[0]));
	}

	@Test
	public void sellingPaysHalfThePrice() throws Exception {
		at(2);
		world.bag[12] = 2;
		act(2);
		// The row gives count 2 and half price 25; RIGHT raises the amount to 2, so 500 + 2 × 25 =
		// 550.
		select("布衣 2 25");
		press(RIGHT);
		press(FIRE);
		expect("出售成功");
		assertEquals(550, world.attr[GameWorld.MONEY]);
		assertEquals(0, world.bag[12]);
	}

	@Test
	public void aGiftRaisesAffectionAndWithoutOneThePromptShows() throws Exception {
		at(5);
		act(0);
		expect("您没有合适的礼物");
		world.bag[53] = 1;
		act(0);
		select("香囊");
		// One gift gives 10 affection and leaves the hour at 5.
		assertEquals(10, world.attr[GameWorld.AFFECTION]);
		assertEquals(0, world.bag[53]);
		assertEquals(5, world.hour);
	}

	@Test
	public void descriptionsGivePricesAndEffectsAndPointsRaiseAttributes() throws Exception {
		world = newWorld();
		world.place = 2;
		world.cursor = 1;
		// With place 2 and cursor 1, pressKey(4) runs the row that act(1) runs in the buying
		// tests.
		world.pressKey(4);
		world.pressKey(8);
		// The rows are joined so a failing assert prints every row.
		String shop = String.join(",", java.util.Arrays.copyOf(world.rowTexts, world.rowCount));
		assertTrue(shop, shop.contains("逍遥巾 220,") && shop.contains("香囊 100,"));
		world.pressKey(5);
		world.place = 0;
		world.bag[10] = 1;
		world.bag[36] = 1;
		world.bag[39] = 1;
		world.cursor = 1;
		world.pressKey(4);
		world.pressKey(0);
		// Using items 10, 36 and 39 in turn sets the values checked below from a new game's
		// starting ones.
		for (int key : new int[] {4, 4, 4, 4, 4, 4, 4, 4}) {
			world.pressKey(key);
		}
		assertEquals(12, world.value(GameWorld.AGILITY));
		assertEquals(20, world.value(GameWorld.DEFENCE));
		assertEquals(60, world.maximum[GameWorld.INNER_POWER]);
		assertEquals(50, world.attr[GameWorld.INNER_POWER]);
		assertEquals(5, world.attr[GameWorld.STUDIES]);
		// One point moves constitution from 10 to 11 and maximum life from 100 to 110, and uses
		// the point up.
		world.attr[GameWorld.POINTS] = 1;
		world.pressKey(1);
		world.cursor = GameWorld.CONSTITUTION;
		world.pressKey(4);
		world.pressKey(4);
		assertEquals(11, world.attr[GameWorld.CONSTITUTION]);
		assertEquals(110, world.maximum[GameWorld.LIFE]);
		assertEquals(0, world.attr[GameWorld.POINTS]);
	}
}
