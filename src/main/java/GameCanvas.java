/*
 * Runs a fixed 240 by 320 full-screen MIDP canvas through title, splash, loading, main menu,
 * options, help and in-game screens, all picked by one static state code that paint, the key
 * handlers and run switch on. Key presses either move between screens, with each change followed
 * by enterState to set up labels, texts and counters, or pass direction codes to GameWorld. run is
 * entered again for every startThread, and the work each new thread does is chosen by state (and
 * phase in the game state) at the moment it starts, so callers set those fields before starting
 * it. Worker threads hand off to paint by clearing frameReady, calling repaint and polling until
 * paint sets it back.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable has no single loop here: each started thread runs one job for the current state and
 * then returns.
 */
public class GameCanvas extends Canvas implements Runnable {
	private SuXiaoXiao midlet;
	private Image logoImage;

	/**
	 * Static and read by several threads at once, so a worker sees whatever state is current when
	 * it checks.
	 */
	private static short state;

	/**
	 * Ends every worker loop in run. exitGame, openWebsite and the game's return-to-menu path set
	 * it, and only enterState for STATE_GAME clears it again.
	 */
	private static boolean exiting;
	/**
	 * Set by pause; while true the game loop skips gameWorld.update but keeps spinning.
	 */
	private static boolean paused;

	/**
	 * Menu row 0-5 or options row 0-2. In STATE_GAME, 0 makes paint draw the game world and any
	 * other value draws the black progress-bar screen.
	 */
	private static int selection;
	private static final short STATE_TITLE = 0;
	private static final short STATE_MENU = 1;
	private static final short STATE_LOADING = 2;
	private static final short STATE_GAME = 3;
	private static final short STATE_MORE_GAMES = 4;
	private static final short STATE_HELP = 5;
	private static final short STATE_OPTIONS = 6;
	private static final short STATE_LOGO_A = 7;
	private static final short STATE_LOGO_B = 8;
	private static final short STATE_SPLASH = 9;
	/**
	 * Picks the game-state job a new thread does: 1 runs the loading bar and main loop, 4 starts
	 * the game, 2 loads a scene, 5 saves.
	 */
	private static int phase;
	/**
	 * Handshake flag: a worker clears it before repaint, and paint sets it only after it finishes
	 * drawing without an exception.
	 */
	private boolean frameReady;

	/**
	 * Set to 240 and 320 in the constructor, not read from getWidth or getHeight, and all layout
	 * arithmetic uses them.
	 */
	public int screenWidth, screenHeight;

	private Font textFont;
	private Font menuFont;

	/**
	 * While true, keyPressed ignores every key except those handled by the exit dialog.
	 */
	private boolean transitioning;
	private static int tick;
	private int leftSoftKey;
	private int rightSoftKey;
	/**
	 * Completion flag polled by waiting loops. It is set by helper threads (GameWorld creation,
	 * startGame, save) or by any key on the splash screen.
	 */
	private static boolean finished;
	private String[] menuLabels;

	String statusText;
	String dialogText;
	/**
	 * Index just past the last character drawTextWrapped drew; moveDown scrolls only while this is
	 * below dialogText.length().
	 */
	private int textPos;
	private static int pageIndex;
	/**
	 * Start index in dialogText of each scroll step. Each paint of the help text records the start
	 * of its second row here, so there is room for 20 entries.
	 */
	private int[] pageStarts = new int[20];
	private GameWorld gameWorld;
	private AudioSettings settings;
	private boolean continueGame;
	/**
	 * Progress counter reused per screen: the pixel fill of the 80, 100 or 40 px bars, or a 0-5
	 * blink counter on the splash screen.
	 */
	private int loadProgress;
	/**
	 * Held-direction flags written on press and release: 0 right, 1 left, 2 up, 3 down, with 1
	 * meaning held.
	 */
	private static int[] keyStates = new int[4];
	private static int[] menuBounds = new int[4];
	public Graphics graphics;
	/**
	 * Either 0 or 3, selecting menuLabels[0] or menuLabels[3] as the options status row. On
	 * confirm, 0 mutes the audio.
	 */
	private int statusIndex;
	/**
	 * Options volume from 0 to 50 in steps of 5. It is the pixel width of the sound bar and is
	 * stored doubled in settings.level.
	 */
	private int volume;
	private Image soundIcon;
	private String[] itemNames;
	private String[] messages;
	private String[] promptTexts;
	PlayerProfile profile;
	/**
	 * Frame counter shared by the title flash timer and the delay before the title screen ends.
	 */
	private int idleTicks;
	private Image exitIcon;
	private Image lastLogo;
	private Image outLogo;
	/**
	 * False shows the first exit-dialog page, true the second; the two pages use different images
	 * and key actions.
	 */
	private boolean showingOut;
	private boolean exitDialogOpen;

	/**
	 * Leaves state at STATE_TITLE; resume starts the first worker thread.
	 */
	public GameCanvas(SuXiaoXiao midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);

		textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		leftSoftKey = -6;  //left soft key
		rightSoftKey = -7;  //right soft key

		screenWidth = 240;
		screenHeight = 320;
		exiting = false;
		paused = false;
		selection = 1;
		state = STATE_TITLE;
		finished = false;
		// A failure here is only printed, and construction continues with whichever of profile and
		// settings was not assigned left null.
		try {
			profile = new PlayerProfile(this);
			settings = new AudioSettings();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Table 0 for getString. Entries come in pairs, a name followed by its description text,
		// starting at index 0.
		itemNames = new String[]{"无", "无", "千年人参", "任务物品",
				"天山雪莲",
				"任务物品,与千年人参配合使用", "落神惊叹", "任务物品,周瑜诗集", "謦心绝唱",
				"周瑜诗集", "八股奥义", "任务物品", "红灯笼", "起照明作用",
				"广陵散", "特殊物品", "印度神油",
				"产于印度的神秘物品", "丝绸头巾", "防御+5", "逍遥巾",
				"防御+20,敏捷+2", "龙牙冠", "防御+50,敏捷+10", "布衣",
				"防御+5", "青铜甲", "防御+40", "火龙战甲", "防御+80",
				"石盾", "防御+20", "魔丝盾", "防御+40", "天龙盾",
				"防御+120", "牛皮靴", "敏捷+8", "青铜靴", "敏捷+20", "风神靴",
				"敏捷+40", "多重剑", "单体攻击,最高5级", "长虹贯日",
				"单体攻击,最高5级", "刺龙", "单体攻击,最高5级", "气疗术",
				"恢复生命,最高5级", "活血散", "恢复50点生命", "疆边红花",
				"恢复50点生命", "牧木草", "恢复100点生命", "大力丸",
				"恢复200点生命", "补气剂", "恢复50点内力", "清神悠兰",
				"恢复50点内力", "葡荷叶", "恢复100点内力", "碧玉竹心",
				"恢复300点内力", "虎王丹", "恢复20点活力", "回春草",
				"恢复50点活力", "丹心菇", "恢复100点活力", "圣菩提",
				"增加内力上限10", "千年龟甲", "增加生命上限10", "龙虎丹",
				"增加活力上限5", "论语", "增加学业+5", "孟子", "增加学业+10",
				"飘渺仙踪", "增加才华+5", "唐伯虎集", "增加才华+10", "奇珍杂谈",
				"提高感知+2", "长铁剑", "攻击+10", "离火剑", "攻击+40", "太阿剑",
				"攻击+80", "吐蕃宝石", "木乃伊陪葬品", "海玛瑙",
				"木乃伊陪葬品", "熊掌", "熊的掌", "熊胆", "熊的胆", "翡翠",
				"强盗收藏品", "紫金砂", "强盗收藏品", "香囊", "精制的香囊",
				"珍珠项链", "珍珠穿成的项链", "红宝石", "红色的宝石",
				"兰宝石", "兰色的宝石", "精致手镯", "精致的手镯", "丝绸",
				"正宗杭州丝绸", "笆比娃娃", "玩具", "正版手游",
				"正版手机游戏", "五彩风衣", "嫦娥跳舞用衣", "盘龙玉萧",
				"小乔信物"};
		// Table 1 for getString. This class reads index 6 for the splash prompt, 7-12 for menu
		// labels, 9-11 for screen titles, 13 for loading, 14-15 for page bodies and 17-18 for save
		// progress.
		messages = new String[]{"静心厅阅微轩闹市区凝灵院沁芳斋落霞阁",
				"周瑜基本属性物品装备技能名称数量价格武功等级确定丢弃取消内力木乃伊野熊强盗变异", "一二三四五六七八九十",
				"经验内力生命活力学业才华感知好感金钱人缘力量智力体质敏捷点数等级", "子时丑时寅时卯时辰时巳时午时未时申时酉时戌时亥时",
				"休息一下查看状态保存日志四处转转退出游戏读书学习参加诗会撰写诗集摆摊卖画购进物品卖出物品促膝长谈登门拜访潜心修炼入山修行赠送礼物约会出游",
				"按任意键继续....", "新 的 旅 程",
				"再 续 前 缘", "更 多 游 戏", "音 效 控 制",
				"帮 助 关 于 ", "退 出 游 戏", "数据载入中..",
				"[游戏名称]\n0红尘一笑\n0[游戏介绍]\n0一个动荡的年代，一次玄妙的际遇，使她由一名弱不禁风的女子蜕变成一位风华绝代的将军！在闺房中，她是那么的楚楚可怜，温婉可人；在战场上，她是那么的足智多谋，盛气凌人。常言道，冲冠一怒为红颜，而如今，红颜忿怒为国安！试问兮，谁说女子不如男！\n0[操作指南]\n01.数字键2向上移动\n02.数字键4向左移动\n03.数字键6向右移动\n04.数字键8向下移动\n05.数字键5确定\n06.数字键1调出/关闭右键选项菜单\n0[公司名称]\n0示例游戏工作室\n0[客服电话]\n04000000000\n0[客服邮箱]\n0service@studio.example\n0",
				"", "弹", "正在保存.....", "保存完毕", "资料载入中..", "是否开启音效?"};
		// Table 2 for getString; this class does not read it itself.
		promptTexts = new String[]{"使用数量:", "已经学习", "您领悟了'", "物品已空", "不能使用", "卸载装备",
				"请选择：", "您还不会任何技能", "内力不足", "您还不是诗会成员", "不是诗会时间", "诗会时间已过", "今天没有诗会", "无装备可以卸载", "出售数量:", "现有金钱:",
				"出售成功", "购买成功", "购买数量:", "金钱不足", "物品栏已满", "没有什么特别的", "无技能可用", "战斗胜利",
				"称号:小布丁秀才情痴风流才子情圣功名:声望:武艺:剧情:完成度:", "禁闭中不能出门", "体力不支,该回去了", "您没有合适的礼物", "逃跑成功", "逃跑失败", "不能逃跑"};
	}

	/**
	 * Scans in index order, so when several directions are held the lowest index wins (right
	 * before left before up before down). Returns -1 if none is held.
	 */
	private final int findPressedKey() {
		for (int index = 0; index <= 3; index++) {
			if (keyStates[index] == 1) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Synchronized because key callbacks and the game loop both write the flags.
	 */
	private synchronized void setKeyState(int index, int value) {
		keyStates[index] = value;
	}

	/**
	 * Called on pause and on game transitions, so a key that was held when focus changed does not
	 * keep the player moving.
	 */
	private final void clearKeyStates() {
		for (int index = 0; index <= 3; index++) {
			keyStates[index] = 0;
		}
	}

	/**
	 * Must run right after state is assigned, because it sets up the fields that paint and the
	 * next worker thread read for the new state.
	 */
	private final void enterState() {
		switch (state) {
			case STATE_MENU:
				// Menu entry frees the title and options images and the audio, and resets the
				// world; the menu is only reached after the loading thread created gameWorld.
				soundIcon = null;
				logoImage = null;
				settings.release();
				gameWorld.reset();
				selection = 0;
				menuLabels = new String[6];
				for (int index = 0; index < 6; index++) {
					menuLabels[index] = getString(1, 7 + index);
				}

				// Shift binds looser than minus, so each value is (a - b) >> 1. With a 15 px font,
				// 6 rows of 20 px take 120 px, so the top is (320 - 120) >> 1 = 100.
				menuBounds[0] = screenWidth - menuFont.stringWidth(menuLabels[0]) >> 1;
				menuBounds[1] = screenHeight - 6 * (menuFont.getHeight() + 5) >> 1;
				menuBounds[2] = menuFont.stringWidth(menuLabels[0]);
				menuBounds[3] = menuFont.getHeight() + 5;
				break;
			case STATE_GAME:
				dialogText = null;
				selection = 0;
				statusText = getString(1, 13);
				loadProgress = 0;
				finished = false;
				exiting = false;
				paused = false;
				// The next thread started in STATE_GAME runs the loading bar and then the main
				// loop.
				phase = 1;
				break;
			case STATE_MORE_GAMES:
				// Resets paging, so drawWrappedText starts again from the first character.
				pageIndex = 0;
				pageStarts[0] = 0;
				statusText = getString(1, 9);
				dialogText = getString(1, 15);
				break;
			case STATE_HELP:
				pageIndex = 0;
				pageStarts[0] = 0;
				statusText = getString(1, 11);
				dialogText = getString(1, 14);
				break;
			case STATE_OPTIONS:
				pageIndex = 0;
				pageStarts[0] = 0;
				selection = 0;
				if (settings.soundOff) {
					statusIndex = 0;
				} else {
					statusIndex = 3;
				}
				// For example, level 100 gives volume 50, a full 50 px bar.
				volume = settings.level / 2;
				try {
					// If loading fails, soundIcon stays null.
					soundIcon = Image.createImage("/sound.png");
				} catch (Exception e) {
				}
				statusText = getString(1, 10);
				// Entries 0 and 3 take turns as the status row; 1 and 2 are the volume and done
				// rows.
				menuLabels = new String[]{"状态：关闭", "音量：", "完成", "状态：开启"};
				break;
			case STATE_SPLASH:
				logoImage = null;
				try {
					// If loading fails, logoImage stays null.
					logoImage = Image.createImage("/logo.png");
				} catch (Exception e) {
				}
				loadProgress = 0;
				// The splash loop in run keeps animating until a key press sets finished.
				finished = false;
				statusText = getString(1, 6);
				break;
		}
	}

	void resume() {
		// The title thread starts on the first resume only; a later one in state 0 follows a
		// pause, and that thread still runs.
		if ((state == STATE_TITLE) && (!paused)) {
			startThread();
		}
		// Coming back to the game unpauses the audio and restarts track 0.
		if ((state == STATE_GAME) && (paused)) {
			settings.setPaused(false);
			settings.playTrack(0, true);
			paused = false;
		}
	}

	void pause() {
		paused = true;
		clearKeyStates();
		if (state == STATE_GAME) {
			settings.setPaused(true);
		}
	}

	/**
	 * hideNotify and showNotify are the Canvas visibility callbacks; the paused check keeps them
	 * from pausing or resuming twice.
	 */
	protected void hideNotify() {
		if (!paused) {
			pause();
		}
	}

	protected void showNotify() {
		if (paused) {
			resume();
		}
	}

	void startThread() {
		// Each call starts a new thread running run, which acts on the state and phase it reads at
		// start.
		new Thread(this).start();
	}

	protected synchronized void keyPressed(int keyCode) {
        // The exit dialog takes every key first, even while transitioning is set.
        if (exitDialogOpen) {
            handleExitKey(keyCode);
            return;
        }
		if (!transitioning) {
			if (state == STATE_TITLE) {
				// While the profile waits for the sound prompt, the left soft key turns sound on
				// and plays track 1, and the right soft key turns it off. Other keys do nothing on
				// the title screen.
				if (profile.waiting) {
					if (keyCode == leftSoftKey) {

						profile.soundOn = true;
						profile.active = true;
						profile.waiting = false;
						statusIndex = 0;
						settings.soundOff = false;
						settings.playTrack(1, true);
					}
					if (keyCode == rightSoftKey) {
						profile.soundOn = false;
						profile.active = true;
						profile.waiting = false;
						settings.soundOff = true;
						statusIndex = 3;
					}
				}
				return;
			} else
            if (state == STATE_SPLASH) {
                // Any key ends the splash loop in run, which then starts loading.
                if (!finished) {
                    finished = true;
                }
                return;
            }
			
			if (keyCode == leftSoftKey) {
				select();
			} else if ((keyCode == rightSoftKey) || (keyCode == KEY_NUM1)) {
				cancel();
			} else {
				// Key 1 cancels like the right soft key. Other keys fall back to Canvas game
				// actions.
				if (keyCode == KEY_NUM6) {
					moveRight();
				} else if (keyCode == KEY_NUM4) {
					moveLeft();
				} else if (keyCode == KEY_NUM2) {
					moveUp();
				} else if (keyCode == KEY_NUM8) {
					moveDown();
				} else if (keyCode == KEY_NUM5) {
					select();
				} else if (keyCode == KEY_POUND) {
					// Pound passes code 8 to the world, and only in the game state.
					if ((state == STATE_GAME) && (gameWorld != null)) {
						gameWorld.pressKey(8);
					}
				} else {
					switch (getGameAction(keyCode)) {
						case UP:
							moveUp();
							break;
						case LEFT:
							moveLeft();
							break;
						case RIGHT:
							moveRight();
							break;
						case DOWN:
							moveDown();
							break;
						case FIRE:
							select();
					}
				}
			}
		}
	}

	/**
	 * Only the game state tracks held keys, and the index mapping matches the one used on press,
	 * so a release clears the flag its press set.
	 */
	protected synchronized void keyReleased(int keyCode) {
		if (state == STATE_GAME) {
			if (keyCode == KEY_NUM6) {
				setKeyState(0, 0);
			} else if (keyCode == KEY_NUM4) {
				setKeyState(1, 0);
			} else if (keyCode == KEY_NUM2) {
				setKeyState(2, 0);
			} else if (keyCode == KEY_NUM8) {
				setKeyState(3, 0);
			} else {
				switch (getGameAction(keyCode)) {
					case UP:
						setKeyState(2, 0);
						break;
					case LEFT:
						setKeyState(1, 0);
						break;
					case RIGHT:
						setKeyState(0, 0);
						break;
					case DOWN:
						setKeyState(3, 0);
				}
			}
		}
	}

	private void moveLeft() {
		switch (state) {
			case STATE_TITLE:
			case STATE_SPLASH:
				finished = false;
				break;
			case STATE_GAME:
				// Marks left as held for repeat in the map loop and sends code 1 at once.
				setKeyState(1, 1);
				gameWorld.pressKey(1);
				break;
			case STATE_OPTIONS:
				// Only the volume row responds. Volume steps down by 5 while it is above 0.
				if ((selection == 1) && (volume > 0)) {
					volume -= 5;
				}
				repaint();
				break;
		}
	}

	private void moveRight() {
		switch (state) {
			case STATE_TITLE:
			case STATE_SPLASH:
				finished = false;
				break;
			case STATE_GAME:
				setKeyState(0, 1);
				gameWorld.pressKey(0);
				break;
			case STATE_OPTIONS:
				// Volume steps up by 5 while it is below 50.
				if ((selection == 1) && (volume < 50)) {
					volume += 5;
				}
				repaint();
				break;
		}
	}

	private void select() {
		switch (state) {
			case STATE_MENU:
				switch (selection) {
					case 0:
						// transitioning blocks keys until the main loop clears it. continueGame is
						// read later by the phase-4 thread and passed to startGame.
						transitioning = true;
						continueGame = false;
						state = STATE_GAME;
						enterState();
						startThread();
						break;
					case 1:
						transitioning = true;
						continueGame = true;
						state = STATE_GAME;
						enterState();
						startThread();
						break;
					case 2:
                        openWebsite();

						break;
					case 3:
						state = STATE_OPTIONS;
						enterState();
						repaint();
						break;
					case 4:
						state = STATE_HELP;
						enterState();
						repaint();
						break;
					case 5:
                        // Opens the exit dialog once; the new thread in STATE_MENU repaints so the
                        // dialog appears.
                        if (!exitDialogOpen) {
                            exitDialogOpen = true;
                            startThread();
                        }
						break;
				}

				break;
			case STATE_GAME:
				gameWorld.pressKey(4);
				break;
			case STATE_MORE_GAMES:
			case STATE_HELP:
				state = STATE_MENU;
				enterState();
				repaint();
				break;
			case STATE_OPTIONS:
				// Row 0 flips the status label, and row 2 commits it: level becomes volume * 2
				// (for example, 25 gives 50) and status 0 mutes the audio.
				if (selection == 0) {
					if (statusIndex == 0) {
						statusIndex = 3;
					} else {
						statusIndex = 0;
					}
					repaint();
				} else
				if (selection == 2) {
					settings.level = volume * 2;
					if (statusIndex == 0) {
						settings.setMuted(true);
					} else {
						settings.setMuted(false);
					}
					state = STATE_MENU;
					enterState();
					repaint();
				}
				break;
		}
	}

	private void moveUp() {
		switch (state) {
			case STATE_MENU:
				// The menu wraps from row 0 to row 5. The menu repaints through a worker thread
				// rather than repaint.
				if ((selection > 0) && (selection <= 5)) {
					selection--;
				} else if (selection == 0) {
					selection = 5;
				}
				startThread();
				break;
			case STATE_GAME:
				setKeyState(2, 1);
				gameWorld.pressKey(2);
				break;
			case STATE_MORE_GAMES:
			case STATE_HELP:
				// Each paint already advanced pageIndex one step past the row shown, so stepping
				// back two shows the previous row start. For example, with pageIndex 3, going up
				// gives 1, and painting leaves it at 2.
				if (pageIndex > 1) {
					pageIndex -= 2;
				} else if (pageIndex == 1) {
					pageIndex = 0;
				}
				repaint();
				break;

			case STATE_OPTIONS:
				if ((selection > 0) && (selection <= 2)) {
					selection--;
				} else if (selection == 0) {
					selection = 2;
				}
				repaint();
				break;
		}
	}

	private void cancel() {
		switch (state) {
			case STATE_MORE_GAMES:
			case STATE_HELP:
			case STATE_OPTIONS:
				state = STATE_MENU;
				enterState();
				repaint();
				break;
			case STATE_GAME:
				// Cancel in the game passes code 5 to the world.
				gameWorld.pressKey(5);
				break;
		}
	}

	private void moveDown() {
		switch (state) {
			case STATE_GAME:
				setKeyState(3, 1);
				gameWorld.pressKey(3);
				break;
			case STATE_MORE_GAMES:
			case STATE_HELP:
				// Scrolls only while text remains undrawn. The paint itself advances pageIndex, so
				// moving down just repaints.
				if (textPos < dialogText.length()) {
					repaint();
				}
				break;
			case STATE_OPTIONS:
				if ((selection >= 0) && (selection < 2)) {
					selection++;
				} else if (selection == 2) {
					selection = 0;
				}
				repaint();
				break;
			case STATE_MENU:
				// The menu wraps from row 5 to row 0.
				if ((selection >= 0) && (selection < 5)) {
					selection++;
				} else if (selection == 5) {
					selection = 0;
				}
				startThread();
				break;
		}
	}

	void exitGame() {

		exiting = true;
		midlet.notifyDestroyed();

	}

	/**
	 * Each thread picks its job by state. The title and splash cases go on into the shared
	 * splash-and-loading code after the switch, and the other cases return.
	 */
	public void run() {
		try {
			int step;
			switch (state) {
				case STATE_TITLE:
					Thread.sleep(10L);
					// One title frame per pass. The flash lasts 21 frames (idleTicks 0 to 20).
					// Once the prompt is answered, countdown climbs to 33 and then 16 more frames
					// end the title screen, releasing the audio and dropping the profile.
					while ((!exiting) && (!finished)) {
						frameReady = false;
						repaint();
						while (!frameReady) {
							Thread.sleep(50L);
						}

						if (profile.flash) {
							if (idleTicks < 20)
								idleTicks++;
							else {
								profile.flash = false;
								idleTicks = 0;
							}
						}
						if ((!profile.waiting) && (profile.countdown < 33))
							profile.countdown++;
						if (profile.countdown >= 33) {
							if (idleTicks < 15)
								idleTicks++;
							else {
								profile.active = false;
								settings.release();
								selection = 0;
								finished = true;
								profile = null;
							}
						}
						Thread.sleep(10L);
					}
					// The same thread goes on to run the splash loop below.
					transitioning = true;
					state = STATE_SPLASH;
					enterState();
					break;
				case STATE_MENU:
					// One-shot repaint worker used by menu navigation and the exit dialog.
					frameReady = false;
					repaint();
					while (!frameReady) {
						Thread.sleep(50L);
					}

					Thread.sleep(30L);
					return;
				case STATE_LOADING:
					// The loader thread builds the world and then sets finished, which ends the
					// progress loop further down.
					gameWorld = new GameWorld(this);
					gameWorld.init(screenWidth, screenHeight);
					finished = true;
					return;
				case STATE_GAME:
					switch (phase) {
						case 1:
							// selection 1 makes paint show the progress screen. The bar grows by 2
							// per frame to 100, 50 frames in all, and on the first step (value 2)
							// a phase-4 thread starts the game alongside.
							selection = 1;

							while (!exiting) {
								if (loadProgress < 100) {
									loadProgress += 2;
									frameReady = false;
									repaint();
									while (!frameReady) {
										Thread.sleep(20L);
									}
									Thread.sleep(20L);
									if (loadProgress == 2) {
										phase = 4;
										startThread();
									}
								} else {
									// Waits for the phase-4 thread's finished flag before
									// switching the view to the game world.
									if (finished) {
										selection = 0;
										break;
									}
									Thread.sleep(30L);
								}
							}
							if (exiting) break;
							settings.playTrack(0, true);

							phase = 3;
							startThread();
							Thread.sleep(150L);
							phase = 1;
							// Keys are accepted from here on.
							transitioning = false;
							while (!exiting) {
								if (!paused) {
									// Return codes: 0 plays a frame, 1 returns to the menu, 2
									// saves, 3 shows the ending, and 4 returns to the menu after a
									// 2.5 s hold.
									switch (gameWorld.update()) {
										case 0:

											// On the map, a held direction is sent again every
											// frame, which gives continuous movement.
											if (gameWorld.getMode() == GameWorld.MODE_MAP) {
												int pressed = findPressedKey();
												if (pressed >= 0) {
													gameWorld.pressKey(pressed);
												}
											}
											gameWorld.advance();
											// Scene 1 starts a phase-2 loadScene thread and moves
											// to 2. Scene 3 fills the bar and moves to 4, and
											// scene 4 returns to 0, the normal game view.
											switch (gameWorld.getScene()) {
												case 1:
													gameWorld.setScene(2);
													loadProgress = 0;
													phase = 2;
													startThread();
													break;
												case 2:
													// Scene progress fills the 40 px bar at the bottom
													// in steps of 4, taking ten frames. Scene 3 fills it
													// at once.
													if (loadProgress < 40) loadProgress += 4;
													break;
												case 3:
													loadProgress = 40;
													gameWorld.setScene(4);
													break;
												case 4:
													gameWorld.setScene(0);
													clearKeyStates();
													break;
											}

											// Sleeps 50 ms and then yields until paint completes,
											// so the loop runs at most about 20 frames a second.
											frameReady = false;
											repaint();
											Thread.sleep(50L);
											while (!frameReady) {
												Thread.yield();
											}
											break;
										case 1:
											transitioning = true;
											clearKeyStates();
											// Stops this loop. exiting stays true through the menu
											// until enterState for STATE_GAME clears it.
											exiting = true;
											Thread.sleep(50L);
											state = STATE_MENU;
											enterState();
											Thread.sleep(200L);
											repaint();
											transitioning = false;
											break;
										case 3:
											gameWorld.showEnding();
											frameReady = false;
											repaint();
											while (!frameReady) {
												Thread.sleep(20L);
											}
											Thread.sleep(60L);
											// Blocks keys once the ending frame is painted.
											transitioning = true;
											break;
										case 4:
											repaint();
											while (!frameReady) {
												Thread.sleep(20L);
											}
											Thread.sleep(2500L);
											clearKeyStates();
											exiting = true;
											Thread.sleep(50L);
											state = STATE_MENU;
											enterState();
											Thread.sleep(200L);
											repaint();
											transitioning = false;
											break;
										case 2:
											statusText = getString(1, 17);
											finished = false;
											// selection 2 switches paint to the progress screen
											// while a phase-5 thread saves. The bar climbs by 5 to
											// 100 (20 frames).
											selection = 2;
											loadProgress = 0;
											phase = 5;
											startThread();

											Thread.sleep(100L);
											step = 0;
											while (true) {
												if (loadProgress < 100) {
													loadProgress += 5;
													frameReady = false;
													repaint();
													while (!frameReady) {
														Thread.sleep(20L);
													}
													Thread.sleep(20L);
												} else {
													// After the save finishes, the first pass switches
													// to the done text (index 18), and the next five
													// passes paint it (step 1 to 5). At step 6 the loop
													// breaks.
													if (finished) {
														if (step == 0) {
															statusText = getString(1, 18);
															step++;
														} else {

															if (step > 0 && step < 6) {
																step++;
																frameReady = false;
																repaint();
																while (!frameReady) {
																	Thread.sleep(20L);
																}
																Thread.sleep(30L);

															} else {
																break;
															}

														}
													} else {
														Thread.sleep(30L);
													}
												}
											}
											clearKeyStates();
											// Goes back to the game view in place mode.
											gameWorld.setMode(GameWorld.MODE_PLACE);
											selection = 0;
									}
								}
							}
							break;
						case 4:
							gameWorld.startGame(continueGame);
							finished = true;
							break;
						// Sets no flag; the main loop moves the scene on by itself.
						case 2:
							gameWorld.loadScene();
							break;
						case 5:
							gameWorld.save();
							finished = true;
							break;
					}
					return;
				case STATE_SPLASH:
					break;
				default:
					return;
			}
			// the title screen falls through to the splash screen
			transitioning = false;
			while ((!exiting) && (!finished)) {
				if (loadProgress < 5) {
					loadProgress += 1;
				} else {
					loadProgress = 0;
				}
				frameReady = false;
				repaint();
				while (!frameReady) {
					Thread.sleep(40L);
				}
				Thread.sleep(10L);
			}
			// After a key press: switch to loading, start the GameWorld-building thread, and
			// animate the 80 px bar by 2 per frame until it reaches 80 and the builder sets
			// finished.
			if (!exiting) {
				transitioning = true;
				finished = false;
				loadProgress = 0;
				statusText = "数据载入中..";
				state = STATE_LOADING;
				startThread();

				while (!exiting) {
					Thread.sleep(30L);
					if (loadProgress < 80) {
						loadProgress += 2;
						frameReady = false;
						repaint();
						while (!frameReady) {
							Thread.sleep(20L);
						}
					} else {
						if (finished) {
							break;
						}
					}
				}
				if (!exiting) {
					state = STATE_MENU;
					enterState();
					frameReady = false;
					repaint();
					while (!frameReady) {
						Thread.sleep(50L);
					}
					Thread.sleep(30L);
					transitioning = false;
				}
			}
		} catch (Exception e) {
			// Any exception in a worker is only printed, and that thread ends.
			System.out.println("runerror: " + e.toString());
			e.printStackTrace();
		}
	}

	// A "\n" followed by a digit is a control code: 0 breaks the line, 1-5 select a colour.
	private final void drawWrappedText(int x, int y, int width, int maxRows) {
		graphics.setFont(textFont);
		int currentX = x;
		int currentRow = 0;
		int pendingNewline = 0;
		// Starts at the row start recorded for the current scroll step.
		int index = pageStarts[pageIndex];
		boolean pageAdvanced = false;
		String sourceText = dialogText;
		graphics.setColor(255, 255, 255);

		for (; index < sourceText.length(); index++) {
			// Wraps before drawing if one more full-width glyph would pass x + width. For example,
			// with x 5 and width 230 the limit is 235, so at currentX 225 with a 12 px glyph (237)
			// it wraps.
			pendingNewline = (currentX + textFont.stringWidth("好") > x + width) ? 1 : 0;
			if (pendingNewline == 1) {
				// The first row break of each paint records where the second row begins, so each
				// scroll step moves one row.
				if (!pageAdvanced) {
					pageIndex++;
					pageStarts[pageIndex] = index;
					pageAdvanced = true;
				}
				currentRow++;
				currentX = x;
			}
			// A control code counts only when "\n" sits exactly at index. Both characters are
			// consumed, and back-to-back codes loop.
			int newlinePos = sourceText.indexOf("\n", index);
			while (newlinePos >= 0) {
				if (newlinePos != index) {
					newlinePos = -1;
				} else {
					index++;
					// A non-digit after "\n", or "\n" as the last character, throws. paint catches
					// it and frameReady stays false.
					int colorCode = Integer.parseInt(sourceText.substring(index, index + 1));
					switch (colorCode) {
						case 0:
							// Code 0 does not add a second row if a wrap just started one.
							if (pendingNewline == 0) {
								currentRow++;
								currentX = x;
								pendingNewline = 1;
							}
							if (!pageAdvanced) {
								pageIndex++;
								pageStarts[pageIndex] = index + 1;
								pageAdvanced = true;
							}
							break;
						case 1:
							graphics.setColor(0, 0, 0);
							break;
						case 2:
							graphics.setColor(255, 255, 255);
							break;
						case 3:
							graphics.setColor(255, 255, 0);
							break;
						case 4:
							graphics.setColor(128, 0, 255);
							break;
						case 5:
							graphics.setColor(0, 64, 128);
							break;
						default:
							break;
					}
					index++;
					newlinePos = sourceText.indexOf("\n", index);
				}
			}
			// Stops past row maxRows, or when the next row would reach into the bottom font-height
			// margin. For example, with y 35 and 14 px glyphs the pitch is 16, so rows 0 to 15
			// fit.
			if (currentRow > maxRows) break;
			if (y + (currentRow + 1) * (textFont.getHeight() + 2) > screenHeight - textFont.getHeight()) break;
			graphics.drawString(sourceText.substring(index, index + 1), currentX, y + (currentRow * (textFont.getHeight() + 2)), 0);
			currentX += textFont.stringWidth(sourceText.substring(index, index + 1));
		}
		// Equals dialogText.length() when all remaining text was drawn.
		textPos = index;
	}

	protected void paint(Graphics g) {
		// Asks for garbage collection when free heap is below 250000 bytes.
		if (Runtime.getRuntime().freeMemory() < 250000L) System.gc();
		try {
			// Kept in a field so drawWrappedText, drawMenuItem and drawImageClipped draw to the
			// current Graphics.
			graphics = g;
			switch (state) {
				case STATE_TITLE:
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					profile.drawTitle(g);
					break;
				case STATE_MENU:
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setFont(this.menuFont);
					for (int index = 0; index <= 5; index++) {
						drawMenuItem(index, selection == index, screenWidth - menuFont.stringWidth(menuLabels[0]) >> 1, (screenHeight - 6 * (menuFont.getHeight() + 5) >> 1) + index * (menuFont.getHeight() + 5));
					}
					// The cursor sits 38 px left of the labels, 5 px below the top of the selected
					// row.
					gameWorld.drawCursor(g, (screenWidth - menuFont.stringWidth(menuLabels[0]) >> 1) - 38, (screenHeight - 6 * (menuFont.getHeight() + 5) >> 1) + selection * (menuFont.getHeight() + 5) + 5);
					break;
				case STATE_LOADING:
					g.setFont(this.textFont);
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(255, 255, 255);
					// The 80 px bar is centred: (240 - 80) >> 1 = 80, and it fills loadProgress
					// pixels.
					g.drawString(statusText, screenWidth - 80 >> 1, screenHeight - menuFont.getHeight() - 30, 0);
					g.drawRect(screenWidth - 80 >> 1, screenHeight - 30, 80, 6);
					g.fillRect(screenWidth - 80 >> 1, screenHeight - 30, loadProgress, 6);
					break;
				case STATE_GAME:
					g.setFont(this.textFont);
					if (selection == 0) {
						// Scenes other than 0 draw only the 40 px scene bar over the last frame;
						// there is no clear.
						if (gameWorld.getScene() == 0) {
							gameWorld.drawGame(g);
						} else {
							g.setColor(255, 255, 255);

							g.drawRect(100, screenHeight - 8, 40, 4);
							g.fillRect(100, screenHeight - 8, loadProgress, 4);
						}
					} else {
						g.setColor(0, 0, 0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.setColor(255, 255, 255);
						g.drawString(statusText, 70, screenHeight - textFont.getHeight() - 10 >> 1, 0);
						// The 100 px bar fills to loadProgress, so 100 is full.
						g.drawRect(70, (screenHeight - textFont.getHeight() - 10 >> 1) + textFont.getHeight() + 4, 100, 6);
						g.fillRect(70, (screenHeight - textFont.getHeight() - 10 >> 1) + textFont.getHeight() + 4, loadProgress, 6);
					}
					break;

				case STATE_MORE_GAMES:
				case STATE_HELP:
					g.setFont(this.textFont);
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(255, 255, 0);
					g.drawString(statusText, screenWidth - textFont.stringWidth(statusText) >> 1, 10, 0);
					// Text starts at (5, 35) with 5 px side margins and a row limit of 20.
					drawWrappedText(5, 35, this.screenWidth - 10, 20);
					break;

				case STATE_OPTIONS:
					g.setFont(this.menuFont);
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(255, 255, 0);
					g.drawString(statusText, screenWidth - menuFont.stringWidth(statusText) >> 1, 5, 0);
					g.setColor(255, 255, 255);
					g.drawString(menuLabels[statusIndex], screenWidth - menuFont.stringWidth(menuLabels[0]) >> 1, 80, 0);
					g.drawString(menuLabels[1], screenWidth - menuFont.stringWidth(menuLabels[0]) >> 1, 80 + (menuFont.getHeight() + 5), 0);
					g.drawString(menuLabels[2], screenWidth - menuFont.stringWidth(menuLabels[0]) >> 1, 80 + 2 * (menuFont.getHeight() + 5), 0);
					gameWorld.drawCursor(g, (screenWidth - menuFont.stringWidth(menuLabels[0]) >> 1) - 38, 80 + selection * (menuFont.getHeight() + 5) + (menuFont.getHeight() - 10 >> 1));
					// The sound icon is clipped to volume pixels wide inside a 50 by 10 frame. For
					// example, volume 25 shows half.
					drawImageClipped(soundIcon, 0, 0, volume, 12, 0, (screenWidth - menuFont.stringWidth(menuLabels[0]) >> 1) + this.menuFont.stringWidth(menuLabels[1]), 80 + (menuFont.getHeight() + 5) + (menuFont.getHeight() - 10 >> 1));
					g.setColor(255, 255, 255);
					g.drawRect((screenWidth - menuFont.stringWidth(menuLabels[0]) >> 1) + menuFont.stringWidth(menuLabels[1]), 80 + (menuFont.getHeight() + 5) + (menuFont.getHeight() - 10 >> 1), 50, 10);
					break;
				case STATE_LOGO_A:
					g.drawImage(logoImage, 0, 0, 0);
				case STATE_LOGO_B:
					g.drawImage(logoImage, 0, 0, 0);
					break;
				case STATE_SPLASH:
					g.setFont(this.menuFont);
					g.drawImage(logoImage, 0, 0, 0);
					// Blink gate for the splash prompt, driven by the cycling loadProgress.
					if (loadProgress >= 2) {
						g.setFont(this.menuFont);
						g.setColor(255, 255, 255);
						g.drawString(statusText, screenWidth - menuFont.stringWidth(statusText) >> 1, screenHeight - 40, 0);
					}
					break;
			}
            // The exit dialog is drawn over whatever state is painted.
            if (exitDialogOpen) {
                drawExitDialog(g);
            }
			frameReady = true;            
		} catch (Exception e) {
			System.out.println("painterror: " + e.toString());
			e.printStackTrace();
		}
	}

    /**
     * The label is drawn in white at four 1 px offsets, then again in the fill colour on top,
     * which outlines it. In the menu, row 2 is always red, the selected row blue and the others
     * black.
     */
    private final void drawMenuItem(int index, boolean selected, int x, int y) {
		graphics.setColor(255, 255, 255);
		graphics.drawString(menuLabels[index], x - 1, y, 0);
		graphics.drawString(menuLabels[index], x + 1, y, 0);
		graphics.drawString(menuLabels[index], x, y - 1, 0);
		graphics.drawString(menuLabels[index], x, y + 1, 0);
		if (state == STATE_MENU) {
			if (index == 2) {
				graphics.setColor(255, 0, 0);
			} else if (!selected) {
				graphics.setColor(0, 0, 0);
			} else {
				graphics.setColor(0, 128, 255);
			}
		} else if (!selected) {
			graphics.setColor(0, 0, 0);
		} else {
			graphics.setColor(0, 128, 255);
		}
		graphics.drawString(menuLabels[index], x, y, 0);
	}

	/**
	 * Table 0 is itemNames, 1 messages and 2 promptTexts. Any other table returns null, and an
	 * index out of range throws.
	 */
	public final String getString(int table, int index) {
		String result = null;
		switch (table) {
			case 0:
				result = itemNames[index];
				break;
			case 1:
				result = messages[index];
				break;
			case 2:
				result = promptTexts[index];
				break;
		}
		return result;
	}

	public final Image loadImage(int number) {
		try {
			// Builds the resource path from the number and returns null if loading fails.
			return Image.createImage("/img/file" + number + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Mode 0 draws the w by h region at (srcX, srcY) of the image at (x, y). Any other mode draws
	 * it flipped with DirectGraphics.FLIP_HORIZONTAL, shifted so the same region lands in the
	 * clip. The clip is reset to the full screen afterwards.
	 */
	public final void drawImageClipped(Image image, int srcX, int srcY, int w, int h, int mode, int x, int y) {
		if (mode == 0) {
			graphics.setClip(x, y, w, h);
			graphics.drawImage(image, x - srcX, y - srcY, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		} else {
			graphics.setClip(x, y, w, h);
			// Mirrored drawing maps source column c to (x + srcX + w - width) + (width - 1 - c).
			// For example, with width 100, srcX 10, w 20 and x 50, columns 10 to 29 land on 69
			// down to 50, inside the clip.
			DirectUtils.getDirectGraphics(graphics).drawImage(image, x + srcX + w - image.getWidth(), y - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}

    public void openWebsite()
    {
        String url = "http://games.example/more";
        try {
            // If the platform request throws, the exception is swallowed and nothing else happens.
            // Otherwise the app stops its loops, releases audio and ends.
            midlet.platformRequest(url);
            exiting = true;
            settings.release();
            midlet.notifyDestroyed();
        } catch (Exception ex) {
        }
    }

    private void drawExitDialog(Graphics g) {

        try {
            // Images are loaded the first time the dialog paints and kept until handleExitKey
            // drops them.
            if(exitIcon == null){

                exitIcon = Image.createImage("/logo/exit.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (showingOut) {
            try {
                if(this.outLogo == null){

                    this.outLogo  = Image.createImage("/logo/out.png");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each page centres its image and draws regions of exitIcon as soft-key labels at the
            // bottom left and bottom right corners.
            g.drawImage(outLogo, (screenWidth - outLogo.getWidth()) / 2 , (screenHeight - outLogo.getHeight()) / 2, 0);
            g.drawRegion(exitIcon, 0, 0, 39, 19, 0, 10, screenHeight - 40, 0);
			g.drawRegion(exitIcon, 39, 0, 39, 19, 0, screenWidth - 49, screenHeight - 40, 0);
            g.drawRegion(exitIcon, 104, 4, 29, 14, 0, 15, screenHeight - 40+3, 0);
            g.drawRegion(exitIcon, 133, 4, 29, 13, 0, screenWidth - 49+5, screenHeight - 40+3, 0);
        } else {
            try {
                if(this.lastLogo == null){
                    lastLogo = Image.createImage("/logo/last.png");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            g.drawImage(lastLogo, (screenWidth - lastLogo.getWidth()) / 2, (screenHeight - lastLogo.getHeight()) / 2, 0);

            g.drawRegion(exitIcon, 0, 0, 39, 19, 0, 10, screenHeight - 40, 0);
			g.drawRegion(exitIcon, 39, 0, 39, 19, 0, screenWidth - 49, screenHeight - 40, 0);
            g.drawRegion(exitIcon, 78, 5, 13, 13, 0, 23, screenHeight - 40+3, 0);
            g.drawRegion(exitIcon, 92, 6, 12, 12, 0, screenWidth - 49+13, screenHeight - 40+3, 0);
        }

    }

    private void handleExitKey(int keyCode) {
        if (exitDialogOpen) {
            // First page: the left soft key closes the dialog and drops its images, and the right
            // soft key moves to the second page. Each branch starts a thread that repaints.
            if (!showingOut) {
                 if (keyCode == leftSoftKey) {
                    lastLogo = null;
                    outLogo = null;
                    exitIcon = null;
                    exitDialogOpen = false;
                    startThread();
                    return;
                }
                if (keyCode == rightSoftKey) {
                    showingOut = true;
                    // Only the second page's image is needed from now on. The return keeps the
                    // same key press from also acting on the second page.
                    lastLogo = null;                    
                    startThread();
                    return;
               }
            }

            if (showingOut) {
                // Second page: the left soft key opens the web page, and the right soft key stops
                // the loops, releases audio and ends the app.
                if (keyCode == leftSoftKey) {
                   openWebsite();
                   startThread();
                }
                if (keyCode == rightSoftKey) {
                    exiting = true;
                    settings.release();
                    midlet.notifyDestroyed();
                      startThread();
                }
            }
        }
    }

}
