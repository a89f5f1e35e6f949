/*
 * Tests GameWorld's fight at place 4, whose second action starts it, with Random replaced by fixed
 * rolls: the first picks the enemy, the second makes a mutant when 0, later ones give loot or
 * flight rolls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fight in the mountains of 沁芳斋, with the random rolls fixed. */
public class FightTest extends Host {
	private GameWorld world;

	/** The fight in the running game; the rolls pick the enemy, its 变异 and what follows. */
	private void fight(int... values) throws Exception {
		world = play(0);
		world.place = 4;
		world.random = rolls(values);
		act(1);
	}

	@Test
	public void withoutSkillsNoneCanBeUsed() throws Exception {
		fight(0, 1, 0);
		select("武功");
		expect("无技能可用");
		press(RIGHT_SOFT);
		expect("逃跑成功");
	}

	@Test
	public void theSwordSkillBeatsTheMummyForItsLoot() throws Exception {
		fight(0, 1, 1);
		world.skill[0] = 1;
		select("武功");
		select("多重剑");
		// 50 - (10 × 2 × 1 + 10) = 20; the cast costs 5 inner power, and enemy 0 strikes for 10.
		assertEquals(20, world.enemyLife);
		assertEquals(45, world.attr[GameWorld.INNER_POWER]);
		assertEquals(90, world.attr[GameWorld.LIFE]);
		select("武功");
		select("多重剑");
		expect("战斗胜利");
		// Third roll 1 gives loot 47 + 1; enemy 0 is worth 20 experience.
		assertEquals(1, world.bag[48]);
		assertEquals(20, world.attr[GameWorld.EXPERIENCE]);
		assertEquals(0, world.getMode());
	}

	@Test
	public void withoutInnerPowerTheSkillFails() throws Exception {
		fight(0, 1);
		world.skill[0] = 1;
		world.attr[GameWorld.INNER_POWER] = 4;
		select("武功");
		select("多重剑");
		expect("内力不足");
		assertEquals(50, world.enemyLife);
	}

	@Test
	public void aMutantCannotBeFled() throws Exception {
		fight(0, 0);
		assertEquals(100, world.enemyLife);
		press(RIGHT_SOFT);
		expect("不能逃跑");
		assertEquals(5, world.getMode());
	}

	@Test
	public void beatenHeIsSentHomeAndConfined() throws Exception {
		// Enemy 2 strikes for 30; the roll 99 fails the 60% flight, so life 5 is beaten.
		fight(2, 1, 99);
		world.attr[GameWorld.LIFE] = 5;
		press(RIGHT_SOFT);
		waitFor(() -> world.place == 0 && world.getScene() == 0);
		expect("体力不支,该回去了");
		assertEquals(1, world.attr[GameWorld.LIFE]);
		assertTrue(world.confined);
		act(3);
		expect("禁闭中不能出门");
	}

	@Test
	public void damageAndCostsGrowWithLevelAndEquipment() throws Exception {
		world = newWorld();
		world.place = 4;
		world.random = rolls(2, 1);
		world.skill[1] = 2;
		world.skill[3] = 2;
		world.equipment[4] = 44;
		world.equipment[1] = 13;
		world.cursor = 1;
		world.pressKey(4);
		assertEquals(150, world.enemyLife);
		world.pressKey(4);
		world.pressKey(4);
		assertEquals(70, world.enemyLife);
		assertEquals(30, world.attr[GameWorld.INNER_POWER]);
		assertEquals(80, world.attr[GameWorld.LIFE]);
		for (int key : new int[] {4, 3, 4}) {
			world.pressKey(key);
		}
		assertEquals(10, world.attr[GameWorld.INNER_POWER]);
		// Heal at level 2 costs 20 and restores 60, capped at 100, then the enemy's strike of 20
		// follows.
		assertEquals(100, world.attr[GameWorld.LIFE] + 20);
	}

	@Test
	public void fleeingHangsOnAgility() throws Exception {
		world = newWorld();
		world.place = 4;
		// Enemy 1 as a mutant: 200 life, 40 attack; after clearing mutant, roll 60 fails against
		// 60 and 59 succeeds.
		world.random = rolls(1, 0, 60, 59);
		world.cursor = 1;
		world.pressKey(4);
		assertEquals(200, world.enemyLife);
		assertEquals(40, world.enemyAttack);
		world.mutant = false;
		world.pressKey(5);
		assertEquals(canvas.getString(2, 29), world.message);
		assertEquals(60, world.attr[GameWorld.LIFE]);
		world.pressKey(8);
		world.pressKey(5);
		assertEquals(canvas.getString(2, 28), world.message);
		assertEquals(0, world.getMode());
	}
}
