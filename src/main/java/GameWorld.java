/*
 * Holds the whole game state and turns keys into changes of it: pressKey first rebuilds the rows
 * of the current mode with refresh, then moves the cursor, goes back, or hands the chosen row's
 * value to choose, which dispatches by mode to place actions, the shop, item use or fight turns.
 * drawGame rebuilds the same rows each frame and draws them, the map, or a message box over
 * either. Walking into another place's box sets scene 1; loadScene, called from outside, finishes
 * the move and sets scene 3, and keys are ignored while scene is not 0. Time moves forward only
 * through passHour. update hands save requests, the return to the menu and the ending to the
 * caller.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game itself: the places and their actions, time, the walking map, the status screen, the
 * shop, the fight and the save. GameCanvas drives it, and every text comes from its getString
 * tables: 0 item names and descriptions, 1 messages, 2 prompts.
 */
public class GameWorld {
	/**
	 * Modes steer both refresh and the key handling; MODE_COUNT asks for an amount and then goes
	 * back to returnMode, MODE_CHOICE is the use, discard or keep menu of one bag item.
	 */
	static final int MODE_PLACE = 0;
	private static final int MODE_STATUS = 1;
	private static final int MODE_BUY = 2;
	private static final int MODE_SELL = 3;
	private static final int MODE_GIFT = 4;
	private static final int MODE_FIGHT = 5;
	static final int MODE_MAP = 6;
	private static final int MODE_COUNT = 7;
	private static final int MODE_CHOICE = 8;
	private static final int MODE_FIGHT_SKILL = 9;
	private static final int MODE_FIGHT_ITEM = 10;

	// The attributes in the order of messages[3]; defence and attack come only from equipment.
	static final int EXPERIENCE = 0;
	static final int INNER_POWER = 1;
	static final int LIFE = 2;
	static final int VIGOUR = 3;
	static final int STUDIES = 4;
	static final int TALENT = 5;
	static final int PERCEPTION = 6;
	static final int AFFECTION = 7;
	static final int MONEY = 8;
	static final int POPULARITY = 9;
	static final int STRENGTH = 10;
	static final int INTELLIGENCE = 11;
	static final int CONSTITUTION = 12;
	static final int AGILITY = 13;
	static final int POINTS = 14;
	static final int LEVEL = 15;
	static final int DEFENCE = 16;
	static final int ATTACK = 17;

	/** Place p offers the actions of messages[5] from ACTION_START[p] to ACTION_START[p + 1] - 1. */
	static final int[] ACTION_START = {0, 5, 8, 11, 13, 15, 17};
	/** Where the tab names 基本属性 物品 装备 技能 and the enemies stand in messages[1]. */
	private static final int[] TAB_START = {2, 6, 8, 10, 12};
	/**
	 * Enemy e's name is label(ENEMY_START[e], ENEMY_START[e + 1]); startFight rolls only enemies 0
	 * to 2, and the span 37 to 39 is prefixed to the header for a mutant.
	 */
	private static final int[] ENEMY_START = {30, 33, 35, 37, 39};
	/** Where the titles stand in prompts[24], from 小布丁 to 情圣. */
	private static final int[] TITLE_START = {3, 6, 8, 10, 14, 16};
	/**
	 * The most distinct item kinds addToBag lets the bag hold.
	 */
	private static final int BAG_KINDS = 12;

	private GameCanvas canvas;
	private int width;
	private int height;
	private Image cursorImage;
	private Image playerImage;
	private Image background;
	Random random = new Random();

	/**
	 * attr and maximum are indexed by the attribute constants up to LEVEL; attribute() shows a
	 * maximum only when it is above 0.
	 */
	int[] attr;
	int[] maximum;
	/**
	 * day starts at 1 and the ending is due when it reaches 31; hour runs 0 to 11 and picks a
	 * two-character 时辰 name from messages[4].
	 */
	int day;
	int hour;
	int place;
	/** The count of each item 1 to 62 in the bag. */
	int[] bag;
	/** The worn items of the head, body, shield, boots and weapon slots, 0 for none. */
	int[] equipment;
	/** The levels of the skills of items 21 to 24. */
	int[] skill;
	/**
	 * Set when beaten in a fight and cleared when the day turns over; while set, action 3 refuses
	 * the map.
	 */
	boolean confined;

	private int mode;
	/**
	 * 0 lets keys through; advance sets 1 and loadScene 3, other values come from setScene.
	 */
	private int scene;
	private int result;
	private int target;
	int cursor;
	private int tab;
	/**
	 * The item that the choice menu, the count or the shop is working on.
	 */
	private int chosen;
	private int count;
	private int countMax;
	/**
	 * Both the prompt shown beside the count and the selector in confirmCount: 0 takes medicine,
	 * 14 sells, 18 buys.
	 */
	private int countPrompt;
	private int returnMode;
	String message;
	int playerX;
	int playerY;
	private boolean facingLeft;

	int enemy;
	boolean mutant;
	int enemyLife;
	int enemyAttack;

	/**
	 * Filled by refresh through head and row; the shop's list is the longest fixed one, 48 rows.
	 */
	private String[] headerTexts = new String[3];
	private int headerCount;
	String[] rowTexts = new String[64];
	private int[] rowValues = new int[64];
	int rowCount;
	private String emptyText;

	public GameWorld(GameCanvas canvas) {
		this.canvas = canvas;
	}

	void init(int width, int height) {
		this.width = width;
		this.height = height;
		cursorImage = canvas.loadImage(6);
		playerImage = canvas.loadImage(7);
		newGame();
	}

	void reset() {
		background = null;
		message = null;
		mode = MODE_PLACE;
		scene = 0;
		result = 0;
	}

	/**
	 * newGame runs before load so load reads into fresh arrays of the right sizes and a missing
	 * save leaves a new game; the background image index is the place.
	 */
	void startGame(boolean continueGame) {
		reset();
		newGame();
		if (continueGame) {
			load();
		}
		background = canvas.loadImage(place);
		cursor = 0;
	}

	private void newGame() {
		attr = new int[16];
		maximum = new int[16];
		attr[LIFE] = maximum[LIFE] = 100;
		attr[INNER_POWER] = maximum[INNER_POWER] = 50;
		attr[VIGOUR] = maximum[VIGOUR] = 50;
		attr[MONEY] = 500;
		for (int index = STRENGTH; index <= AGILITY; index++) {
			attr[index] = 10;
		}
		attr[LEVEL] = 1;
		day = 1;
		hour = 4;
		place = 0;
		bag = new int[63];
		equipment = new int[5];
		skill = new int[4];
		confined = false;
		// Free ground between the two columns of places.
		playerX = 112;
		playerY = 152;
	}

	/** Writes the whole state to the one record of RecordStore "save". */
	void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout: 16, 16, 63, 5 and 4 ints, then day, hour, place and the flag; load reads in
			// exactly this order, so both must change together.
			writeInts(out, attr);
			writeInts(out, maximum);
			writeInts(out, bag);
			writeInts(out, equipment);
			writeInts(out, skill);
			out.writeInt(day);
			out.writeInt(hour);
			out.writeInt(place);
			out.writeBoolean(confined);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);
			// The first record added to a store gets id 1, which setRecord then overwrites on
			// later saves.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reads the save over the new game; without one the new game stays. */
	private void load() {
		try {
			// Opening without create throws when no save exists, and the empty catch keeps the new
			// game.
			RecordStore store = RecordStore.openRecordStore("save", false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			readInts(in, attr);
			readInts(in, maximum);
			readInts(in, bag);
			readInts(in, equipment);
			readInts(in, skill);
			day = in.readInt();
			hour = in.readInt();
			place = in.readInt();
			confined = in.readBoolean();
			// The walking position is not saved, so it is rebuilt from the place.
			standInPlace();
		} catch (Exception e) {
		}
	}

	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		for (int index = 0; index < values.length; index++) {
			out.writeInt(values[index]);
		}
	}

	private static void readInts(DataInputStream in, int[] values) throws IOException {
		for (int index = 0; index < values.length; index++) {
			values[index] = in.readInt();
		}
	}

	/** 1 back to the game menu, 2 save, 3 the ending (once, then 4), otherwise 0. */
	int update() {
		// 3 is returned once and replaced by 4, which the next call returns once before clearing
		// to 0; other results are cleared on the first read.
		int value = result;
		result = (value == 3) ? 4 : 0;
		return value;
	}

	int getMode() {
		return mode;
	}

	void setMode(int mode) {
		this.mode = mode;
	}

	int getScene() {
		return scene;
	}

	void setScene(int scene) {
		this.scene = scene;
	}

	/** On the map, standing in another place's box starts the scene load to it (scene 1). */
	synchronized void advance() {
		if ((mode == MODE_MAP) && (scene == 0)) {
			// The sprite is 16 by 16, so this tests its centre.
			int reached = placeAt(playerX + 8, playerY + 8);
			if ((reached >= 0) && (reached != place)) {
				target = reached;
				scene = 1;
			}
		}
	}

	/** The scene load: the target's background, the player in its box, one 时辰, its menu. */
	synchronized void loadScene() {
		background = canvas.loadImage(target);
		// passHour may set result 3 when this move reaches day 31.
		place = target;
		standInPlace();
		passHour();
		enter(MODE_PLACE);
		setScene(3);
	}

	private void standInPlace() {
		// The sprite's centre lands on the box centre (40, 30), inside its own box, so advance
		// does not start a load again.
		playerX = boxX(place) + 32;
		playerY = boxY(place) + 22;
	}

	private void sendHome() {
		// scene 1 with target 0 makes the scene load bring him home, which costs a 时辰 like any
		// move.
		enter(MODE_PLACE);
		target = 0;
		scene = 1;
	}

	private int boxX(int place) {
		// Two columns of three boxes, 80 by 60: place 3 is at x 140, y 135.
		return 20 + place % 2 * 120;
	}

	private int boxY(int place) {
		return 40 + place / 2 * 95;
	}

	private int placeAt(int x, int y) {
		for (int index = 0; index < 6; index++) {
			if ((x >= boxX(index)) && (x < boxX(index) + 80) && (y >= boxY(index)) && (y < boxY(index) + 60)) {
				return index;
			}
		}
		return -1;
	}

	private void passHour() {
		// Twelve 时辰 a day: after hour 11 comes hour 0 of the next day, which also ends
		// confinement.
		hour++;
		if (hour > 11) {
			hour = 0;
			day++;
			confined = false;
			if (day == 31) {
				result = 3;
			}
		}
	}

	/** A costly action takes 10 活力 and one 时辰; short of 活力 he is told so and sent home. */
	private boolean spend() {
		if (attr[VIGOUR] < 10) {
			show(26);
			// At home he only gets the message; elsewhere he is also sent back.
			if (place != 0) {
				sendHome();
			}
			return false;
		}
		attr[VIGOUR] -= 10;
		passHour();
		return true;
	}

	private void gainExperience(int amount) {
		attr[EXPERIENCE] += amount;
		// Experience is kept, not reset: at level 1 with 120 it passes 100, so level 2 and 5
		// points, and stops below 200.
		while (attr[EXPERIENCE] >= attr[LEVEL] * 100) {
			attr[LEVEL]++;
			attr[POINTS] += 5;
		}
	}

	private void show(int prompt) {
		message = canvas.getString(2, prompt);
	}

	private void enter(int mode) {
		this.mode = mode;
		cursor = 0;
	}

	/** 0 right, 1 left, 2 up, 3 down, 4 select, 5 cancel, 8 '#'; any key closes a message. */
	synchronized void pressKey(int key) {
		if (scene != 0) {
			return;
		}
		// Any key only dismisses a message and does nothing else.
		if (message != null) {
			message = null;
			return;
		}
		if (mode == MODE_MAP) {
			walk(key);
			return;
		}
		// Rows are rebuilt first so rowCount and rowValues match the current mode and state.
		refresh();
		switch (key) {
			case 0:
			case 1:
				if (mode == MODE_COUNT) {
					count = (key == 0) ? Math.min(countMax, count + 1) : Math.max(1, count - 1);
				} else if (mode == MODE_STATUS) {
					// Right steps forward and left adds 3, which is one back mod 4: tab 0 left
					// gives 3.
					tab = (tab + ((key == 0) ? 1 : 3)) % 4;
					cursor = 0;
				}
				break;
			case 2:
				if (rowCount > 0) {
					// Adding rowCount before subtracting keeps the index non-negative, so the
					// cursor wraps from 0 to the last row.
					cursor = (cursor + rowCount - 1) % rowCount;
				}
				break;
			case 3:
				if (rowCount > 0) {
					cursor = (cursor + 1) % rowCount;
				}
				break;
			case 4:
				if (mode == MODE_COUNT) {
					confirmCount();
				} else if (rowCount > 0) {
					// rowValues holds the action, attribute, slot or item the row stands for.
					choose(rowValues[cursor]);
				}
				break;
			case 5:
				back();
				break;
		}
	}

	private void walk(int key) {
		switch (key) {
			case 0:
				// Steps are 4 pixels, clamped so the 16-pixel sprite stays on screen.
				playerX = Math.min(width - 16, playerX + 4);
				facingLeft = false;
				break;
			case 1:
				playerX = Math.max(0, playerX - 4);
				facingLeft = true;
				break;
			case 2:
				playerY = Math.max(0, playerY - 4);
				break;
			case 3:
				playerY = Math.min(height - 16, playerY + 4);
				break;
			case 5:
				enter(MODE_PLACE);
				break;
		}
	}

	private void back() {
		switch (mode) {
			case MODE_PLACE:
				// At home cancel does nothing; the map is reached there only through action 3.
				if (place != 0) {
					enter(MODE_MAP);
				}
				break;
			case MODE_STATUS:
			case MODE_BUY:
			case MODE_SELL:
			case MODE_GIFT:
				enter(MODE_PLACE);
				break;
			case MODE_CHOICE:
				enter(MODE_STATUS);
				break;
			case MODE_COUNT:
				enter(returnMode);
				break;
			case MODE_FIGHT:
				flee();
				break;
			case MODE_FIGHT_SKILL:
			case MODE_FIGHT_ITEM:
				enter(MODE_FIGHT);
				break;
		}
	}

	private void choose(int value) {
		switch (mode) {
			case MODE_PLACE:
				doAction(value);
				break;
			case MODE_STATUS:
				switch (tab) {
					case 0:
						spendPoint(value);
						break;
					case 1:
						chosen = value;
						enter(MODE_CHOICE);
						break;
					case 2:
						takeOff(value);
						break;
					case 3:
						// Only the healing skill can be used from the status screen.
						if (value == 24) {
							heal();
						}
						break;
				}
				break;
			case MODE_CHOICE:
				// Row 0 uses the item, row 1 throws all of it away, row 2 just goes back.
				if (cursor == 0) {
					useItem(chosen);
				} else {
					if (cursor == 1) {
						bag[chosen] = 0;
					}
					enter(MODE_STATUS);
				}
				break;
			case MODE_BUY:
				chosen = value;
				// Buying allows up to 99 at a time; selling up to what the bag holds.
				askCount(18, 99);
				break;
			case MODE_SELL:
				chosen = value;
				askCount(14, bag[value]);
				break;
			case MODE_GIFT:
				// The place menu returns first, whether or not spend succeeds or sends him home.
				enter(MODE_PLACE);
				if (spend()) {
					bag[value]--;
					attr[AFFECTION] += 10;
				}
				break;
			case MODE_FIGHT:
				// Row 0 lists skills, row 1 medicines; refresh builds the list so an empty one can
				// fall back to the fight menu with a message.
				enter((value == 0) ? MODE_FIGHT_SKILL : MODE_FIGHT_ITEM);
				refresh();
				if (rowCount == 0) {
					enter(MODE_FIGHT);
					show((value == 0) ? 22 : 3);
				}
				break;
			case MODE_FIGHT_SKILL:
				castSkill(value);
				break;
			case MODE_FIGHT_ITEM:
				// One medicine is applied and taken from the bag, then the enemy answers.
				readItem(value, -1, true);
				bag[value]--;
				endTurn();
				break;
		}
	}

	private void doAction(int action) {
		// Action numbers follow ACTION_START, so 0 to 4 belong to home, 13 and 14 to place 4.
		switch (action) {
			case 0:
				// Resting restores life, inner power and vigour to their maxima for one 时辰 and no
				// vigour.
				attr[LIFE] = maximum[LIFE];
				attr[INNER_POWER] = maximum[INNER_POWER];
				attr[VIGOUR] = maximum[VIGOUR];
				passHour();
				break;
			case 1:
				tab = 0;
				enter(MODE_STATUS);
				break;
			case 2:
				result = 2;
				break;
			case 3:
				if (confined) {
					show(25);
				} else {
					enter(MODE_MAP);
				}
				break;
			case 4:
				result = 1;
				break;
			case 5:
				if (spend()) {
					attr[STUDIES] += 5;
				}
				break;
			case 6:
				// Day 3 at hour 6 with talent 30 passes; day 4 fails on the day, day 3 at hour 5
				// on the hour.
				if (attr[TALENT] < 30) {
					show(9);
				} else if (day % 3 != 0) {
					show(12);
				} else if (hour < 6) {
					show(10);
				} else if (hour > 6) {
					show(11);
				} else if (spend()) {
					attr[TALENT] += 10;
					attr[POPULARITY] += 10;
				}
				break;
			case 7:
				if (spend()) {
					attr[TALENT] += 5;
				}
				break;
			case 8:
				if (spend()) {
					// With a new game's talent and perception at 0 this earns 10.
					attr[MONEY] += attr[TALENT] + attr[PERCEPTION] + 10;
				}
				break;
			case 9:
				enter(MODE_BUY);
				break;
			case 10:
				enter(MODE_SELL);
				break;
			case 11:
				if (spend()) {
					attr[AFFECTION] += 5;
				}
				break;
			case 12:
				if (spend()) {
					attr[POPULARITY] += 5;
				}
				break;
			case 13:
				if (spend()) {
					gainExperience(10);
					maximum[INNER_POWER] += 5;
				}
				break;
			case 14:
				if (spend()) {
					startFight();
				}
				break;
			case 15:
				enter(MODE_GIFT);
				refresh();
				// The gift list holds only items 53 to 62.
				if (rowCount == 0) {
					enter(MODE_PLACE);
					show(27);
				}
				break;
			case 16:
				if (attr[AFFECTION] < 30) {
					show(21);
				} else if (spend()) {
					attr[AFFECTION] += 10;
				}
				break;
		}
	}

	private void spendPoint(int attribute) {
		// Only STRENGTH to AGILITY take points; CONSTITUTION and INTELLIGENCE also raise a maximum
		// by 10 but not the current value.
		if ((attribute >= STRENGTH) && (attribute <= AGILITY) && (attr[POINTS] > 0)) {
			attr[attribute]++;
			attr[POINTS]--;
			if (attribute == CONSTITUTION) {
				maximum[LIFE] += 10;
			} else if (attribute == INTELLIGENCE) {
				maximum[INNER_POWER] += 10;
			}
		}
	}

	/** 确定 on an item of the bag: equipment is worn, a skill book learnt, a medicine taken. */
	private void useItem(int item) {
		enter(MODE_STATUS);
		if (((item >= 9) && (item <= 20)) || ((item >= 44) && (item <= 46))) {
			// Items 9 to 11 go to slot 0, 12 to 14 slot 1, 15 to 17 slot 2, 18 to 20 slot 3, 44 to
			// 46 the weapon slot 4.
			int slot = (item >= 44) ? 4 : (item - 9) / 3;
			bag[item]--;
			if (equipment[slot] != 0) {
				// The item taken off goes straight back without the 12-kind check of addToBag.
				bag[equipment[slot]]++;
			}
			equipment[slot] = item;
		} else if ((item >= 21) && (item <= 24)) {
			// A skill stops at level 5, the last level name.
			if (skill[item - 21] >= 5) {
				show(1);
			} else {
				if (skill[item - 21] == 0) {
					String learnt = canvas.getString(2, 2);
					// Prompt 2 wraps the book's name, its last character repeated after the name.
					message = learnt + itemName(item) + learnt.substring(learnt.length() - 1);
				}
				skill[item - 21]++;
				bag[item]--;
			}
		} else if ((item >= 25) && (item <= 43)) {
			// Medicines ask how many to take; confirmCount applies them.
			askCount(0, bag[item]);
		} else {
			show(4);
		}
	}

	private void takeOff(int slot) {
		if (equipment[slot] == 0) {
			show(13);
		} else if (!addToBag(equipment[slot], 1)) {
			show(20);
		} else {
			equipment[slot] = 0;
			show(5);
		}
	}

	private void askCount(int prompt, int most) {
		// mode is set directly, not through enter, so the cursor of the list is kept for the
		// return.
		returnMode = mode;
		countPrompt = prompt;
		countMax = most;
		count = 1;
		mode = MODE_COUNT;
	}

	private void confirmCount() {
		enter(returnMode);
		// Computed for every case though only buying and selling use it.
		int price = price(chosen);
		switch (countPrompt) {
			case 0:
				for (int index = 0; index < count; index++) {
					readItem(chosen, -1, true);
				}
				bag[chosen] -= count;
				break;
			case 18:
				// Three at a price of 50 need 150 money; nothing changes when money or bag room is
				// short.
				if (attr[MONEY] < price * count) {
					show(19);
				} else if (!addToBag(chosen, count)) {
					show(20);
				} else {
					attr[MONEY] -= price * count;
					show(17);
				}
				break;
			case 14:
				bag[chosen] -= count;
				// Selling at a price of 100 gives 50 each; prices are multiples of 10, so the half
				// is exact.
				attr[MONEY] += price / 2 * count;
				show(16);
				break;
		}
	}

	/** False, and nothing added, when the item is a new kind and the bag holds 12 kinds. */
	private boolean addToBag(int item, int amount) {
		int kinds = 0;
		// Index 0 is not an item and is not counted.
		for (int index = 1; index < bag.length; index++) {
			if (bag[index] > 0) {
				kinds++;
			}
		}
		// An item already held fits whatever the count of kinds.
		if ((bag[item] == 0) && (kinds >= BAG_KINDS)) {
			return false;
		}
		bag[item] += amount;
		return true;
	}

	private int price(int item) {
		int sum = readItem(item, -1, false);
		// Ten times the sum of every number in the description, or 100 when it has none: numbers 5
		// and 3 give 80.
		return (sum == 0) ? 100 : 10 * sum;
	}

	/** What the worn equipment adds to an attribute. */
	private int bonus(int attribute) {
		int sum = 0;
		for (int slot = 0; slot < equipment.length; slot++) {
			if (equipment[slot] != 0) {
				sum += readItem(equipment[slot], attribute, false);
			}
		}
		return sum;
	}

	/** An attribute as it counts: 敏捷 with its equipment, 防御 and 攻击 from equipment alone. */
	int value(int attribute) {
		// DEFENCE and ATTACK have no slot in attr, so only the worn items count.
		if (attribute >= DEFENCE) {
			return bonus(attribute);
		}
		return attr[attribute] + ((attribute == AGILITY) ? bonus(AGILITY) : 0);
	}

	/**
	 * Reads an item's description part by part, parts split at ','. A part with a number names an
	 * attribute: 「恢复N点X」 (X after the number) restores X up to its maximum, 「增加X上限N」 (X
	 * before, no '+') raises X's maximum, 「X+N」 adds N. With apply the effects take place. The
	 * result is the sum of the numbers of the parts naming wanted, or of every number when wanted
	 * is -1.
	 */
	private int readItem(int item, int wanted, boolean apply) {
		// Item n's name is entry 2n and its description entry 2n + 1; the added ',' closes the
		// last part.
		String text = canvas.getString(0, 2 * item + 1) + ",";
		int sum = 0;
		for (int start = 0, end; (end = text.indexOf(',', start)) >= 0; start = end + 1) {
			String part = text.substring(start, end);
			int first = 0;
			// Only the first run of digits in a part counts.
			while ((first < part.length()) && !Character.isDigit(part.charAt(first))) {
				first++;
			}
			int last = first;
			while ((last < part.length()) && Character.isDigit(part.charAt(last))) {
				last++;
			}
			if (first == last) {
				continue;
			}
			int number = Integer.parseInt(part.substring(first, last));
			int attribute = ATTACK;
			int at = -1;
			// The search runs from ATTACK down, so the highest-indexed name found wins; attribute
			// is -1 when none is named.
			while ((attribute >= 0) && ((at = part.indexOf(attributeName(attribute))) < 0)) {
				attribute--;
			}
			if ((wanted == -1) || (attribute == wanted)) {
				sum += number;
			}
			// DEFENCE and ATTACK are never applied; they come only from worn items through bonus.
			if (apply && (attribute >= 0) && (attribute < DEFENCE)) {
				// '+' is checked first, so 「X+N」 adds even though the name stands before the
				// number.
				if ((first > 0) && (part.charAt(first - 1) == '+')) {
					attr[attribute] += number;
				} else if (at < first) {
					maximum[attribute] += number;
				} else {
					attr[attribute] = Math.min(maximum[attribute], attr[attribute] + number);
				}
			}
		}
		return sum;
	}

	private String attributeName(int attribute) {
		switch (attribute) {
			case DEFENCE:
				// 防御 from the description of 丝绸头巾, 攻击 from that of 长铁剑.
				return canvas.getString(0, 19).substring(0, 2);
			case ATTACK:
				return canvas.getString(0, 89).substring(0, 2);
		}
		// Each name is two characters of messages[3], attribute i at 2i.
		return canvas.getString(1, 3).substring(2 * attribute, 2 * attribute + 2);
	}

	private String itemName(int item) {
		return canvas.getString(0, 2 * item);
	}

	private String label(int start, int end) {
		return canvas.getString(1, 1).substring(start, end);
	}

	/** An attribute's name and value, with its maximum where it has one. */
	private String attribute(int attribute) {
		String text = attributeName(attribute) + " " + value(attribute);
		if ((attribute < DEFENCE) && (maximum[attribute] > 0)) {
			text += "/" + maximum[attribute];
		}
		return text;
	}

	private String levelName(int level) {
		// Level 1 to 5 picks one character, index level - 1.
		return canvas.getString(1, 2).substring(level - 1, level);
	}

	private boolean heal() {
		// Level 2 costs 20 inner power and restores up to 60 life.
		int level = skill[3];
		if (attr[INNER_POWER] < 10 * level) {
			show(8);
			return false;
		}
		attr[INNER_POWER] -= 10 * level;
		attr[LIFE] = Math.min(maximum[LIFE], attr[LIFE] + 30 * level);
		return true;
	}

	private void startFight() {
		// Enemy 2 as a mutant has 50 × 3 × 2 = 300 life and 60 attack.
		enemy = random.nextInt(3);
		mutant = random.nextInt(4) == 0;
		enemyLife = 50 * (enemy + 1) * (mutant ? 2 : 1);
		enemyAttack = 10 * (enemy + 1) * (mutant ? 2 : 1);
		enter(MODE_FIGHT);
	}

	private void castSkill(int item) {
		int level = skill[item - 21];
		if (item == 24) {
			if (!heal()) {
				return;
			}
		} else {
			// Skills 21 to 23: item 21 at level 1 costs 5 and deals 20 plus STRENGTH plus the
			// weapon's ATTACK, so 30 with a new game and no weapon.
			int cost = 5 * (item - 20) * level;
			if (attr[INNER_POWER] < cost) {
				show(8);
				return;
			}
			attr[INNER_POWER] -= cost;
			enemyLife -= 10 * (item - 19) * level + attr[STRENGTH] + bonus(ATTACK);
		}
		endTurn();
	}

	/** After his turn: the enemy is beaten, or strikes back and may beat him. */
	private void endTurn() {
		enter(MODE_FIGHT);
		if (enemyLife <= 0) {
			show(23);
			gainExperience(20 * (enemy + 1) * (mutant ? 2 : 1));
			// Enemy 0 drops item 47 or 48, enemy 2 item 51 or 52.
			addToBag(47 + 2 * enemy + random.nextInt(2), 1);
			enter(MODE_PLACE);
			return;
		}
		// Attack 30 against DEFENCE 40 costs 30 - 10 = 20 life; at least 1 is always lost.
		attr[LIFE] -= Math.max(1, enemyAttack - bonus(DEFENCE) / 4);
		if (attr[LIFE] <= 0) {
			// Life stays at 1, so losing a fight never ends the game.
			attr[LIFE] = 1;
			show(26);
			confined = true;
			sendHome();
		}
	}

	private void flee() {
		if (mutant) {
			show(30);
		} else if (random.nextInt(100) < 50 + value(AGILITY)) {
			show(28);
			enter(MODE_PLACE);
		} else {
			show(29);
			endTurn();
		}
	}

	/** The ending: title, 学业, 人缘, 等级, 好感 and completion from prompts[24]. */
	void showEnding() {
		String text = canvas.getString(2, 24);
		int rank = 0;
		// Later checks override earlier ones: 学业 and 好感 both at 100 give rank 2, and 好感 with 才艺 at
		// 100 give rank 4.
		if (attr[STUDIES] >= 100) {
			rank = 1;
		}
		if (attr[AFFECTION] >= 100) {
			rank = 2;
		}
		if (attr[TALENT] >= 100) {
			rank = 3;
		}
		if ((attr[AFFECTION] >= 100) && (attr[TALENT] >= 100)) {
			rank = 4;
		}
		// Fixed spans of prompts[24] give each label; completion is rank × 25, so rank 2 shows
		// 50%.
		message = text.substring(0, 3) + text.substring(TITLE_START[rank], TITLE_START[rank + 1])
				+ "\n" + text.substring(16, 19) + attr[STUDIES]
				+ "\n" + text.substring(19, 22) + attr[POPULARITY]
				+ "\n" + text.substring(22, 25) + attr[LEVEL]
				+ "\n" + text.substring(25, 28) + attr[AFFECTION]
				+ "\n" + text.substring(28, 32) + rank * 25 + "%";
	}

	private void head(String text) {
		headerTexts[headerCount++] = text;
	}

	private void row(String text, int value) {
		rowTexts[rowCount] = text;
		rowValues[rowCount++] = value;
	}

	/** Builds the header and the rows of the current mode. */
	private void refresh() {
		headerCount = 0;
		rowCount = 0;
		emptyText = null;
		switch (mode) {
			case MODE_PLACE:
				// Place names are three characters of messages[0], the 时辰 two of messages[4].
				head(canvas.getString(1, 0).substring(3 * place, 3 * place + 3) + " " + day + " " + canvas.getString(1, 4).substring(2 * hour, 2 * hour + 2));
				head(attribute(LIFE) + " " + attribute(INNER_POWER));
				head(attribute(VIGOUR) + " " + attribute(MONEY));
				for (int action = ACTION_START[place]; action < ACTION_START[place + 1]; action++) {
					// Action labels are four characters each in messages[5].
					row(canvas.getString(1, 5).substring(4 * action, 4 * action + 4), action);
				}
				break;
			case MODE_STATUS:
				head(label(TAB_START[tab], TAB_START[tab + 1]));
				switch (tab) {
					case 0:
						for (int index = 0; index <= ATTACK; index++) {
							row(attribute(index), index);
						}
						break;
					case 1:
						listBag(1, 62, false);
						emptyText = canvas.getString(2, 3);
						break;
					case 2:
						for (int slot = 0; slot < equipment.length; slot++) {
							// Empty slots show item 0's name, so all five slots are always listed.
							row(itemName(equipment[slot]), slot);
						}
						break;
					case 3:
						listSkills();
						emptyText = canvas.getString(2, 7);
						break;
				}
				break;
			case MODE_CHOICE:
				head(itemName(chosen));
				for (int index = 0; index < 3; index++) {
					row(label(22 + 2 * index, 24 + 2 * index), index);
				}
				break;
			case MODE_COUNT:
				head(itemName(chosen));
				head(canvas.getString(2, countPrompt) + count);
				break;
			case MODE_BUY:
				head(canvas.getString(2, 6) + " " + canvas.getString(2, 15) + attr[MONEY]);
				head(label(12, 14) + " " + label(16, 18));
				for (int item = 9; item <= 62; item++) {
					// Items 47 to 52, the fight loot, are not for sale.
					if ((item <= 46) || (item >= 53)) {
						row(itemName(item) + " " + price(item), item);
					}
				}
				break;
			case MODE_SELL:
				head(canvas.getString(2, 15) + attr[MONEY]);
				head(label(12, 14) + " " + label(14, 16) + " " + label(16, 18));
				listBag(1, 62, true);
				emptyText = canvas.getString(2, 3);
				break;
			case MODE_GIFT:
				head(canvas.getString(2, 6));
				listBag(53, 62, false);
				break;
			case MODE_FIGHT:
			case MODE_FIGHT_SKILL:
			case MODE_FIGHT_ITEM:
				head(label(ENEMY_START[enemy], ENEMY_START[enemy + 1]) + " " + enemyLife);
				if (mutant) {
					// The mutant prefix goes before the enemy's name in the first header.
					headerTexts[0] = label(37, 39) + headerTexts[0];
				}
				head(attribute(LIFE) + " " + attribute(INNER_POWER));
				if (mode == MODE_FIGHT) {
					row(label(18, 20), 0);
					row(label(6, 8), 1);
				} else if (mode == MODE_FIGHT_SKILL) {
					listSkills();
				} else {
					listBag(25, 43, false);
				}
				break;
		}
		// Keeps the cursor on a row when the list shrank, or at 0 when it is empty.
		if (cursor >= rowCount) {
			cursor = Math.max(0, rowCount - 1);
		}
	}

	private void listBag(int first, int last, boolean withPrice) {
		for (int item = first; item <= last; item++) {
			if (bag[item] > 0) {
				row(itemName(item) + " " + bag[item] + (withPrice ? " " + price(item) / 2 : ""), item);
			}
		}
	}

	private void listSkills() {
		for (int index = 0; index < skill.length; index++) {
			if (skill[index] > 0) {
				row(itemName(21 + index) + " " + levelName(skill[index]), 21 + index);
			}
		}
	}

	synchronized void drawGame(Graphics g) {
		refresh();
		if (background != null) {
			g.drawImage(background, 0, 0, 0);
		} else {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width, height);
		}
		// Rows are the font height plus 4 apart.
		int line = g.getFont().getHeight() + 4;
		g.setColor(255, 255, 255);
		if (mode == MODE_MAP) {
			drawMap(g);
		} else {
			for (int index = 0; index < headerCount; index++) {
				g.drawString(headerTexts[index], 10, 6 + index * line, 0);
			}
			int top = 6 + (headerCount + 1) * line;
			if ((rowCount == 0) && (emptyText != null)) {
				g.drawString(emptyText, 40, top, 0);
			}
			int visible = (height - top) / line - 1;
			int first = Math.max(0, cursor - visible + 1);
			for (int index = first; (index < rowCount) && (index < first + visible); index++) {
				g.drawString(rowTexts[index], 40, top + (index - first) * line, 0);
			}
			if (rowCount > 0) {
				drawCursor(g, 6, top + (cursor - first) * line + (line - 14 >> 1));
			}
		}
		if (message != null) {
			drawMessage(g, line);
		}
	}

	private void drawMap(Graphics g) {
		String names = canvas.getString(1, 0);
		for (int index = 0; index < 6; index++) {
			g.setColor(0, 0, 0);
			g.fillRect(boxX(index), boxY(index), 80, 60);
			g.setColor(255, 255, (index == place) ? 0 : 255);
			g.drawRect(boxX(index), boxY(index), 80, 60);
			g.drawString(names.substring(3 * index, 3 * index + 3), boxX(index) + 40, boxY(index) + 4, Graphics.HCENTER | Graphics.TOP);
		}
		canvas.drawImageClipped(playerImage, 0, 0, 16, 16, facingLeft ? 1 : 0, playerX, playerY);
	}

	/** The message box: the message, line by line at '\n', then messages[6]. */
	private void drawMessage(Graphics g, int line) {
		String text = message + "\n" + canvas.getString(1, 6);
		int lines = 1;
		for (int index = text.indexOf('\n'); index >= 0; index = text.indexOf('\n', index + 1)) {
			lines++;
		}
		// Subtraction binds tighter than the shift, so this centres the block of lines vertically.
		int top = height - lines * line >> 1;
		g.setColor(0, 0, 0);
		g.fillRect(10, top - 8, width - 20, lines * line + 12);
		g.setColor(255, 255, 255);
		g.drawRect(10, top - 8, width - 20, lines * line + 12);
		int row = 0;
		// start reaches length + 1 after the last line, which ends the loop.
		for (int start = 0, end; start <= text.length(); start = end + 1, row++) {
			end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			g.drawString(text.substring(start, end), 20, top + row * line, 0);
		}
	}

	void drawCursor(Graphics g, int x, int y) {
		if (cursorImage != null) {
			g.drawImage(cursorImage, x, y, 0);
		}
	}
}
