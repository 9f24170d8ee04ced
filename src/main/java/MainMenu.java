/*
 * Runs the title-screen flow as a small state machine over the screens menu, help, about,
 * settings, notice and option, with a cover-art intro before the menu takes input. Key and
 * soft-key handlers only record intents in static flags (pendingScroll, selectPressed,
 * backPressed). engine consumes them once per frame. setState marks needsRebuild, and the next
 * engine call runs enterScreen to build the MenuScreen content, restore the cursor and register
 * the soft keys. Leaving for the game or exiting is deferred: dirty and pendingState are set, and
 * beforeEngine hands the state to Flags.applyState. Most fields are static, so every instance
 * shares them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MainMenu implements GameScreen {
	/**
	 * Only entry 0 is used here, as the canvas text colour; -1 is white in the low 24 bits. The
	 * whole array is exposed through getPalette.
	 */
	private static int[] palette = {-1, -1, 0x503C24, 0x663300, 0x000000, 0x9B7D46, 0xFFDD00, 0xEBCE9A, 0x000000, 0xFFFFFF};

	/**
	 * Upper bound for the cursor in engine; reset and recounted each time a menu-type screen is
	 * built.
	 */
	private static int itemCount = 0;//菜单项总数
	private static boolean needsRebuild = false;//界面需要重新设置
	private static boolean selectPressed = false;
	/**
	 * Set by commandAction for BACK or CANCEL soft keys. Unlike the other intents, engine does not
	 * clear it on a rebuild.
	 */
	private static boolean backPressed = false;
	private static int pendingScroll = 0; // -1 up, 0 none, 1 down
	/**
	 * Shared across instances; setState and enterScreen use it to add and remove soft commands.
	 */
	private static GameCanvas canvas = null; // 设置软键
	/**
	 * Commands registered for the current screen, kept so setState can remove them before the next
	 * screen is built.
	 */
	private static Command[] softCommands = null;
	/**
	 * Tells beforeEngine that pendingState must be applied through Flags.applyState.
	 */
	private static boolean dirty = false;
	/**
	 * Value handed to Flags.applyState: 0 while a menu screen is wanted, 1 for STATE_GAME, 4 for
	 * exit.
	 */
	private static int pendingState = 0;
	/**
	 * Indexed by the first number of each pair in commandSpecs.
	 */
	private final String[] commandLabels = { "确定", "返回", "退出", "取消", "选择" };
	// 每个界面的软键：{标签下标, command类型, ...}
	private final int[][] commandSpecs = { 
			{ 0, 4, 2, 7 },
			{ 1, 2 },
			{ 1, 2 },
			{ 4, 4, 1, 2 },
			{},
			{ 0, 4, 1, 2 },
			{},
			{}
	};

	private static final String[] helpText = {
		"操作说明",
		"2,4,6,8 - 移动\\n5 - 使用特技\\n9 - 使用血瓶\\n* - 切换技能\\n1,3 - 购买物品、佣兵\\n0 - 开/关 状态栏\\n5/8 - 翻页/关闭对话\\n# - 显示当前任务信息"
	};
	private static final String[] aboutText = {
		"关于",
		"内容提供：\\n示例工作室\\nwww.studio.example\\n\\n客服电话\\n000-00000000\\n\\n客服Email\\nsupport@studio.example"
	};
	private static final String[] noticeText = {
		"注意",
		"新游戏将删除原来的游戏记录！"
	};

	/**
	 * States run from 1 to 8, and state - 1 indexes both Flags.savedCursors and commandSpecs.
	 */
	public static final int STATE_MENU = 1;
	public static final int STATE_HELP = 2;
	public static final int STATE_ABOUT = 3;
	public static final int STATE_SETTINGS = 4;
	public static final int STATE_GAME = 5;
	public static final int STATE_NOTICE = 6;
	public static final int STATE_OPTION = 7;
	public static final int STATE_START = 8;

//	主菜单项目定义

	private final int itemNewGame = 0;
	/**
	 * Item ids are indexes into menuItemLabels and are constant, so engine can switch on them
	 * directly.
	 */
	private final int itemContinue = 1;
	private final int itemSettings = 3;
	private final int itemHelp = 2;
	private final int itemHighScore = 4;
	private final int itemExit = 6;
	private final int itemAbout = 5;
	private final int itemSoundOn = 7;
	private final int itemSoundOff = 8;

	private final String[] menuItemLabels = { "新游戏", "继续游戏", "帮  助", "设  置", "高 分 榜",
			"关  于", "退  出", "声音 开", "声音 关" };

	/**
	 * menuOrder[0] must stay itemContinue, because enterScreen drops exactly the first entry when
	 * option 15 is nonzero.
	 */
	private int[] menuOrder = { itemContinue, itemNewGame, itemSettings,
			itemHelp, itemAbout, itemExit };//主菜单排列顺序
	private int[] soundLabelIndex = { itemSoundOn, itemSoundOff };//根据声音设置选择该菜单项，ON:OFF
	/**
	 * Maps a cursor position to an item id. It is either menuOrder itself or a copy without its
	 * first entry.
	 */
	private int[] visibleItems = null; // 顺序的子集
	/**
	 * Slots 0 to 4 are drawn by the intro; 0 and 1 stay loaded, while releaseCoverImages frees 2
	 * to 5 and activate reloads any empty slot.
	 */
	public static Image[] coverImages = null;
	/**
	 * Per slot, an {x, y} pair. Slot 0 is the left half's target and slot 1's x is the screen
	 * centre where the right half starts. Slots 2 to 5 place coverImages 1 to 4.
	 */
	public static int[][] coverPositions = null;
	/**
	 * Entries 0 and 1 hold the current x of the sliding left and right halves; entry 2 holds the
	 * current reveal width of coverImages[2].
	 */
	public static int[] coverOffsets = null;
	/**
	 * Intro phase: 0 slides, 1 holds 1000 ms, 2 reveals, 3 holds 500 ms, 4 holds 300 ms, 5 holds
	 * 100 ms, then 9 means finished and input is accepted.
	 */
	private int introPhase = 0;
    /**
     * Time in milliseconds when the current hold phase began, compared against
     * System.currentTimeMillis in drawIntroAnimation.
     */
    private long phaseStartTime = 0L;
    private int totalTime = 0; // 在engine中保存切换画面以来的总时间，供绘制图片时使用			
	

	public MainMenu(GameCanvas parent) {
		canvas = parent;
		// init variable
		int numStates = 8;
		canvas.setTextColor(palette[0]);

		// One saved cursor per state, indexed by state - 1.
		Flags.savedCursors = new int[numStates];

		coverImages = new Image[6];
		try {
            // A failed load jumps to the catch, so the images after it and every position and
            // offset stay unset.
            for (int i = 0; i < 6; i++) {
                if(coverImages[i] == null){
				coverImages[i] = Image.createImage("/cover" + i + ".png");
                }
            }
			coverPositions = new int[6][2];
			coverOffsets = new int[6];
			
			// Example with screenWidth 240 and cover0 200 wide: x = 120 - 100 = 20. The right half
			// is drawn starting at x 120.
			coverPositions[0][0] = GameMIDlet.screenWidth / 2
					- coverImages[0].getWidth() / 2;
			coverPositions[0][1] = 5;
			coverPositions[1][0] = GameMIDlet.screenWidth / 2;
			coverPositions[1][1] = 5;
			coverPositions[2][0] =  (GameMIDlet.screenWidth - coverImages[1].getWidth()) >>1;
			coverPositions[2][1] = 15;
			coverPositions[3][0] = (GameMIDlet.screenWidth - coverImages[2].getWidth()) >> 1;
			coverPositions[3][1] = GameMIDlet.screenHeight / 2;
			coverPositions[4][0] = 0;
			coverPositions[4][1] = GameMIDlet.screenHeight - coverImages[3].getHeight();
			coverPositions[5][0] = (GameMIDlet.screenWidth - coverImages[4].getWidth() )>> 1;
			coverPositions[5][1] = GameMIDlet.screenHeight - 35;

			// Must run after coverPositions is filled, since the start offsets are derived from
			// it.
			initCoverOffsets();

		} catch (Exception e) {
			System.out.println("load mainMenuImg error:" + e);
		}
		// The menu is built on the next engine call, since setState only marks needsRebuild.
		setState(STATE_MENU);
		
	}

	public int[] getPalette() {
		return palette;
	}

	/**
	 * Screens change lazily: the current soft keys are freed, the target is stored in Flags.screen
	 * and engine rebuilds it. STATE_GAME sets no rebuild; it only asks beforeEngine to
	 * leave the menu.
	 */
	public void setState(int newState) {
		// 释放原来设置的软键command
		if (softCommands != null) {
			// Soft keys are removed by command type, which clears the matching side of the canvas.
			for (int i = 0; i < softCommands.length; i++) {
				if (softCommands[i] != null)
					canvas.removeSoftCommand(softCommands[i]);
			}
		}
		softCommands = null;

		// STATE_START is never stored. With option 8 equal to 1 it routes through the notice
		// screen, otherwise straight to the game, by a nested setState call.
		if (newState == STATE_START) {
			if (Flags.getOption(8) == 1) {
				setState(STATE_NOTICE);
			} else {
				setState(STATE_GAME);
			}
		} else {
			switch (newState) {

			case STATE_MENU:
				pendingState = 0;
				needsRebuild = true;
				break;
			case STATE_HELP:
				pendingState = 0;
				needsRebuild = true;
				break;
			case STATE_ABOUT:
				pendingState = 0;
				needsRebuild = true;
				break;
			case STATE_SETTINGS:
				pendingState = 0;
				needsRebuild = true;
				break;
			case STATE_GAME: 
				// No rebuild for the game; the hand-over happens in beforeEngine through
				// pendingState.
				pendingState = 1;
				break;
			case STATE_NOTICE:
				pendingState = 0;
				needsRebuild = true;
				break;
			case STATE_OPTION:
				pendingState = 0;
				needsRebuild = true;
				break;
			}

			// Example: going from menu to help while Flags.getState() is already 0 leaves dirty
			// false, so beforeEngine does nothing.
			if (Flags.getState() != pendingState) {
				dirty = true;
			}

			// Written even for STATE_GAME, so engine's switch no longer matches any menu case
			// while the hand-over is pending.
			Flags.screen = newState;
		}
	}

	/**
	 * Must run before engine reads the new screen: it builds the MenuScreen content, creates soft
	 * commands, restores the saved cursor and registers the soft keys last. STATE_OPTION falls to
	 * default and gets only its empty command row.
	 */
	private void enterScreen(int screen) {
		Image itemImage = null;
		int offset = 0;
		Image headerImage = null;
		int menuAlign = 1;
		// 设置软键
		int numActions = commandSpecs[screen - 1].length >> 1;
		softCommands = new Command[numActions];

		for (int i = 0; i < numActions; i++) {
			softCommands[i] = new Command(commandLabels[commandSpecs[screen - 1][i * 2]],
					commandSpecs[screen - 1][(i * 2) + 1], 1);
		}

		int textAlign = 0;
		switch (screen) {
		
		case STATE_HELP: {//主菜单-帮助
			String title = helpText[0];
			String info = helpText[1];
			// 标题
			MenuScreen.showTitle(headerImage, title, textAlign, 0, offset, -1,
					-1);
			// 正文内容
			MenuScreen.setText(info);
			break;
		}
		case STATE_ABOUT: {//主菜单-关于
			String title = aboutText[0];
			String info = aboutText[1];
			// 标题
			MenuScreen.showTitle(headerImage, title, textAlign, 0, offset, -1,
					-1);
			// 正文内容
			MenuScreen.setText(info);
			break;
		}
		case STATE_MENU: {//主菜单-菜单界面
			String title = null;
			visibleItems = null;
			// With option 15 nonzero the continue entry is hidden. Example: six entries become
			// five, starting at new game.
			if (Flags.getOption(15) != 0) {
				visibleItems = new int[menuOrder.length - 1];
				for (int i = 0; i < visibleItems.length; i++)
					visibleItems[i] = menuOrder[i + 1];
			} else {
				visibleItems = menuOrder;
			}
			int length = visibleItems.length;

			// itemCount is rebuilt while items are added, so it always equals the number of
			// visible entries.
			itemCount = 0;
			int kind = 0;

			MenuScreen.showMenu(length, headerImage, title, menuAlign,
					offset, GameMIDlet.screenHeight - 53, -1, 20,
					false);
			for (int i = 0; i < length; i++) {
				String label = menuItemLabels[visibleItems[i]];
				MenuScreen.setItem(itemCount++, itemImage, label, kind);
			}

			break;
		}
		case STATE_SETTINGS: {//主菜单-设置
			String title = "游戏设置";
			MenuScreen.showMenu(1, headerImage, title, textAlign, offset, GameMIDlet.screenHeight / 3, -1, -1, true);

			String label;

			// Option 9 equal to 0 picks soundLabelIndex[0], and any other value picks index 1.
			if (Flags.getOption(9) == 0) {
				label = menuItemLabels[soundLabelIndex[0]];
			} else {
				label = menuItemLabels[soundLabelIndex[1]];
			}

			itemCount = 0;
			int kind = 0;
			itemImage = null;
			MenuScreen.setItem(itemCount++, itemImage, label, kind);
			break;
		}
		case STATE_NOTICE: {//注意界面
			String title = noticeText[0];
			String info = noticeText[1];
			// 标题
			MenuScreen.showTitle(headerImage, title, textAlign, 0, offset, -1,
					-1);
			// 正文内容
			MenuScreen.setText(info);
			break;
		}
		default:
			break;
		}

		// Restores the position saved for this screen; engine callers reset it to 0 before
		// entering most screens.
		Flags.cursor = Flags.savedCursors[Flags.screen - 1];

		for (int i = 0; i < numActions; i++) {
			canvas.setSoftCommand(softCommands[i], null);
		}
		// A zero step selects nothing new and only re-applies the current selection after the
		// rebuild.
		MenuScreen.moveSelection(0);
		

	}

	// 设置当前主菜单返回按键效果
	public void handleBackKey(int screen) {
		Flags.applyState(0);

		switch (screen) {
		case STATE_HELP:
			setState(STATE_MENU);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs once per dirty request: it redraws, frees cover images 2 to 5 and applies pendingState
	 * before clearing the flag.
	 */
	public void beforeEngine() {
		if (dirty) {
			MenuScreen.requestRedraw();
			releaseCoverImages();
			Flags.applyState(pendingState);
			dirty = false;
		}
	}

	/**
	 * Reloads only the slots that are null, so after releaseCoverImages it restores images 2 to 5
	 * and leaves 0 and 1 untouched.
	 */
	public void activate(){
        try {
            for (int i = 0; i < 6; i++) {
                if(coverImages[i] == null){
				coverImages[i] = Image.createImage("/cover" + i + ".png");
                }
            }
		}catch(Exception e){
			System.out.println("load mainMenuImg error:" + e);
		}
	}
	/**
	 * Slots 0 and 1 are kept; the gc and yield give the runtime a chance to reclaim the freed
	 * images right away.
	 */
	private void releaseCoverImages(){
		for(int i = 2; i < 6; i++){
			coverImages[i] = null;
		}
        System.gc();
        Thread.yield();
	}
	/**
	 * frameTime is unused here; totalTime is kept for the intro animation, which reads it while
	 * painting.
	 */
	public void engine(int frameTime , int totalTime) {
		this.totalTime = totalTime;
		
		// A rebuild drops scroll and select intents recorded for the previous screen, so they
		// cannot act on the new one.
		if (needsRebuild) {
			enterScreen(Flags.screen);
			needsRebuild = false;

			pendingScroll = 0;
			selectPressed = false;
		}

		switch (Flags.screen) {
		case STATE_MENU: {//主菜单-菜单界面
			if (pendingScroll != 0) {
				// Example: with the cursor at 0, a scroll of -1 gives -1 and is rejected; either
				// way the intent is consumed.
				if (Flags.cursor + pendingScroll >= 0 && Flags.cursor + pendingScroll < itemCount) {
					Flags.cursor += pendingScroll;
					MenuScreen.moveSelection(pendingScroll);
					Flags.savedCursors[Flags.screen - 1] = Flags.cursor;
				}
				
				pendingScroll = 0;
			}

			if (selectPressed) {
				selectPressed = false;

				// Switches on the item id, not the cursor, since the hidden continue entry shifts
				// positions.
				switch (visibleItems[Flags.cursor]) {
				case itemNewGame: {// 新游戏
					// Option 16 is 0 for a new game here and 1 for continue.
					Flags.setOption(16, 0);
					Flags.savedCursors[STATE_START - 1] = 0;
					setState(STATE_START);
					break;
				}
				case itemContinue: {// 继续游戏
					// Continue skips STATE_START, so no notice screen is shown for it.
					Flags.setOption(16, 1);
					Flags.savedCursors[STATE_GAME - 1] = 0;
					setState(STATE_GAME);
					break;
				}
				case itemHelp: {// 帮助
					Flags.savedCursors[STATE_HELP - 1] = 0;
					setState(STATE_HELP);
					break;
				}
				case itemSettings: {// 设置
					Flags.savedCursors[STATE_SETTINGS - 1] = 0;
					setState(STATE_SETTINGS);
					break;
				}
				case itemAbout: {// 关于
					Flags.savedCursors[STATE_ABOUT - 1] = 0;
					setState(STATE_ABOUT);
					break;
				}
				case itemExit: {// 退出
					// Exit bypasses setState, so soft keys and Flags.screen stay unchanged until
					// beforeEngine hands state 4 over.
					pendingState = 4;
					dirty = true;
					break;
				}
				}
			}

			break;
		}
		case STATE_HELP:
		case STATE_ABOUT: {
			if (pendingScroll != 0) {
				MenuScreen.moveSelection(pendingScroll);
				pendingScroll = 0;
			}

			if (backPressed) {
				backPressed = false;

				setState(STATE_MENU);
			}

			break;
		}
		case STATE_SETTINGS: {
			if (pendingScroll != 0) {
				if (Flags.cursor + pendingScroll >= 0 && Flags.cursor + pendingScroll < itemCount) {
					Flags.cursor += pendingScroll;
					MenuScreen.moveSelection(pendingScroll);
					Flags.savedCursors[Flags.screen - 1] = Flags.cursor;
				}
				pendingScroll = 0;
			}

			if (selectPressed) {
				selectPressed = false;

				// Toggles option 9 between 0 and 1; for example, 1 gives (1 + 1) % 2 = 0.
				int currSound = (Flags.getOption(9) + 1) % 2;

				try {
					Flags.setOption(9, currSound);
				} catch (Exception err) {
					System.out.println("setting error:" + err);
				}

				// The single settings item is relabelled in place instead of rebuilding the
				// screen.
				String label = menuItemLabels[soundLabelIndex[currSound]];
				MenuScreen.setItem(Flags.cursor, null, label, 0);
				MenuScreen.moveSelection(0);
			}

			if (backPressed) {
				backPressed = false;

				setState(STATE_MENU);
			}
			break;
		}
		case STATE_NOTICE: {
			if (pendingScroll != 0) {
				MenuScreen.moveSelection(pendingScroll);
				pendingScroll = 0;
			}

			if (selectPressed) {
				selectPressed = false;

				// Confirming the notice starts the game directly, bypassing STATE_START so the
				// notice is not shown again.
				Flags.savedCursors[STATE_GAME - 1] = 0;
				setState(STATE_GAME);
			}

			if (backPressed) {
				backPressed = false;

				setState(STATE_MENU);
			}
			break;
		}
		// The option screen only scrolls; no select or back intent is handled for it here.
		case STATE_OPTION: {
			if (pendingScroll != 0) {
				MenuScreen.moveSelection(pendingScroll);
				pendingScroll = 0;
			}
			break;
		}
		}

	}
	private void initCoverOffsets(){
		// Each half starts half a screen away from its target. Example with screenWidth 240 and x0
		// 20: the left half starts at -100 and the right half at 240.
		coverOffsets[0] = coverPositions[0][0] -  GameMIDlet.screenWidth / 2;
		coverOffsets[1] = coverPositions[1][0] + GameMIDlet.screenWidth / 2;
		coverOffsets[2] = 0;
	}
    public void draw(Graphics g, boolean fullRedraw) {
		// While the intro runs, only the animation is drawn and its exceptions are caught.
		// Afterwards the menu screen draws its last frame as background under MenuScreen.
		if(Flags.screen == STATE_MENU && introPhase != 9){
			try{ drawIntroAnimation(g);}catch(Exception e){System.out.println("drawMainmenuScreen error:" + e);}
		}else{
            if (Flags.screen == STATE_MENU) {
                drawIntroAnimation(g);
		}
		MenuScreen.drawScreen(g);
        }
	}
    
    private void drawIntroAnimation(Graphics g){
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setColor(0x211010);
        g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // 封面图左右两半滑入
        coverOffsets[0] += this.totalTime >> 7;
        // Each frame moves the halves by totalTime >> 7, that is totalTime / 128 rounded down,
        // so a totalTime under 128 moves nothing; both halves are clamped at their targets.
        if (coverOffsets[0] > coverPositions[0][0])
            coverOffsets[0] = coverPositions[0][0];
        coverOffsets[1] -= this.totalTime >> 7;
        if (coverOffsets[1] < coverPositions[1][0])
            coverOffsets[1] = coverPositions[1][0];
        // Moves to phase 1 only once both halves have reached their targets, in whichever frame
        // that happens.
        if (introPhase == 0
                && coverOffsets[0] == coverPositions[0][0]
                && coverOffsets[1] == coverPositions[1][0]) {
            introPhase = 1;
            this.phaseStartTime = System.currentTimeMillis();
        }

        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		if (introPhase == 0) {
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g
					.clipRect(coverOffsets[0], coverPositions[0][1],
							coverImages[0].getWidth() / 2, coverImages[0]
									.getHeight());
			g.drawImage(coverImages[0], coverOffsets[0], coverPositions[0][1],
					Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g
					.clipRect(coverOffsets[1], coverPositions[1][1],
							coverImages[0].getWidth() / 2, coverImages[0]
									.getHeight());
			// The whole image is drawn shifted left by half its width, so the clip starting at
			// offset 1 shows only its right half.
			g.drawImage(coverImages[0], coverOffsets[1]
					- coverImages[0].getWidth() / 2, coverPositions[1][1],
					Graphics.LEFT | Graphics.TOP);

		}
		if (introPhase == 1) {
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g
					.clipRect(coverPositions[0][0], coverPositions[0][1],
							coverImages[0].getWidth() / 2, coverImages[0]
									.getHeight());
			g.drawImage(coverImages[0], coverPositions[0][0],
					coverPositions[0][1], Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g
					.clipRect(coverPositions[1][0], coverPositions[1][1],
							coverImages[0].getWidth() / 2, coverImages[0]
									.getHeight());
			g.drawImage(coverImages[0], coverPositions[1][0]
					- coverImages[0].getWidth() / 2, coverPositions[1][1],
					Graphics.LEFT | Graphics.TOP);

			// Phase 1 holds the joined cover for 1000 ms before the reveal begins.
			if (System.currentTimeMillis() - phaseStartTime > 1000) {
				introPhase = 2;
				phaseStartTime = System.currentTimeMillis();
			}

		}

		if (introPhase == 2) {
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g
					.clipRect(coverPositions[0][0], coverPositions[0][1],
							coverImages[0].getWidth() / 2, coverImages[0]
									.getHeight());
			g.drawImage(coverImages[0], coverPositions[0][0],
					coverPositions[0][1], Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g
					.clipRect(coverPositions[1][0], coverPositions[1][1],
							coverImages[0].getWidth() / 2, coverImages[0]
									.getHeight());
			g.drawImage(coverImages[0], coverPositions[1][0]
					- coverImages[0].getWidth() / 2, coverPositions[1][1],
					Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g.drawImage(coverImages[1], coverPositions[2][0],
					coverPositions[2][1], Graphics.LEFT | Graphics.TOP);
            // The reveal grows 3 pixels per frame. Example: an image 90 wide needs 30 frames
            // before the clamp ends phase 2.
            coverOffsets[2] += 3;
			if (coverOffsets[2] > coverImages[2].getWidth()) {
                coverOffsets[2] = coverImages[2].getWidth();
				introPhase = 3;
				phaseStartTime = System.currentTimeMillis();
			}
            // The clip is centred, (screenWidth - width) >> 1, so the image opens outward from the
            // middle.
            g.clipRect((GameMIDlet.screenWidth - coverOffsets[2])>>1,
					coverPositions[3][1], coverOffsets[2], coverImages[2]
							.getHeight());
			g.drawImage(coverImages[2], coverPositions[3][0],
					coverPositions[3][1], Graphics.LEFT | Graphics.TOP);
		}

		if (introPhase == 3) {
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			// Once the halves sit at their targets they line up exactly, because sw/2 - w/2 is the
			// left target, so one unclipped draw gives the same picture.
			g.drawImage(coverImages[0], coverPositions[0][0],
					coverPositions[0][1], Graphics.LEFT | Graphics.TOP);
			g.drawImage(coverImages[1], coverPositions[2][0],
					coverPositions[2][1], Graphics.LEFT | Graphics.TOP);
			g.drawImage(coverImages[2], coverPositions[3][0],
					coverPositions[3][1], Graphics.LEFT | Graphics.TOP);

			if (System.currentTimeMillis() - phaseStartTime > 500) {
				introPhase = 4;
				phaseStartTime = System.currentTimeMillis();
			}

		}
		if (introPhase == 4) {
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g
					.clipRect(coverPositions[0][0], coverPositions[0][1],
							coverImages[0].getWidth() / 2, coverImages[0]
									.getHeight());
			g.drawImage(coverImages[0], coverPositions[0][0],
					coverPositions[0][1], Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g
					.clipRect(coverPositions[1][0], coverPositions[1][1],
							coverImages[0].getWidth() / 2, coverImages[0]
									.getHeight());
			g.drawImage(coverImages[0], coverPositions[1][0]
					- coverImages[0].getWidth() / 2, coverPositions[1][1],
					Graphics.LEFT | Graphics.TOP);

			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g.drawImage(coverImages[1], coverPositions[2][0],
					coverPositions[2][1], Graphics.LEFT | Graphics.TOP);
			g.drawImage(coverImages[2], coverPositions[3][0],
					coverPositions[3][1], Graphics.LEFT | Graphics.TOP);
			g.drawImage(coverImages[3], coverPositions[4][0],
					coverPositions[4][1], Graphics.LEFT | Graphics.TOP);

			// The same image, mirrored, is placed in the bottom-right corner to match the copy at
			// the bottom left.
			g.drawRegion(coverImages[3], 0, 0, coverImages[3].getWidth(),
					coverImages[3].getHeight(), Sprite.TRANS_MIRROR,
					GameMIDlet.screenWidth - coverImages[3].getWidth(), GameMIDlet.screenHeight
							- coverImages[3].getHeight(), Graphics.LEFT
							| Graphics.TOP);

			if (System.currentTimeMillis() - phaseStartTime > 300) {
				introPhase = 5;
				phaseStartTime = System.currentTimeMillis();
			}

		}

		// Phase 9 keeps drawing this full frame, which then serves as the menu's background.
		if (introPhase >= 5) {
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g
					.clipRect(coverPositions[0][0], coverPositions[0][1],
							coverImages[0].getWidth() / 2, coverImages[0]
									.getHeight());
			g.drawImage(coverImages[0], coverPositions[0][0],
					coverPositions[0][1], Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g
					.clipRect(coverPositions[1][0], coverPositions[1][1],
							coverImages[0].getWidth() / 2, coverImages[0]
									.getHeight());
			g.drawImage(coverImages[0], coverPositions[1][0]
					- coverImages[0].getWidth() / 2, coverPositions[1][1],
					Graphics.LEFT | Graphics.TOP);

			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g.drawImage(coverImages[1], coverPositions[2][0],
					coverPositions[2][1], Graphics.LEFT | Graphics.TOP);
			g.drawImage(coverImages[2], coverPositions[3][0],
					coverPositions[3][1], Graphics.LEFT | Graphics.TOP);
			g.drawImage(coverImages[3], coverPositions[4][0],
					coverPositions[4][1], Graphics.LEFT | Graphics.TOP);

			g.drawRegion(coverImages[3], 0, 0, coverImages[3].getWidth(),
					coverImages[3].getHeight(), Sprite.TRANS_MIRROR,
					GameMIDlet.screenWidth - coverImages[3].getWidth(), GameMIDlet.screenHeight
							- coverImages[3].getHeight(), Graphics.LEFT
							| Graphics.TOP);

			g.drawImage(coverImages[4], coverPositions[5][0],
					coverPositions[5][1], Graphics.LEFT | Graphics.TOP);
			// After 100 ms the intro ends; from phase 9 on, keyPressed records intents and draw
			// adds MenuScreen.
			if (System.currentTimeMillis() - phaseStartTime > 100) {
                introPhase = 9;
                phaseStartTime = System.currentTimeMillis();
            }
        }
        
    }
    
    

    /**
     * In phase 2 a key sets the reveal to full width, and the next frame clamps it and advances to
     * phase 3. In any other phase before 9 keys are ignored.
     */
    public void keyPressed(int keyCode, int gameAction) {
		// 动画展开中按键直接展开完毕
		if(introPhase == 2){
            coverOffsets[2] = coverImages[2].getWidth();
			return;
		}
		if(introPhase != 9){
			return;
		}
		
			// Only records intent for engine; a later key before that update overwrites an
			// earlier scroll.
			if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
				// A later key pressed before engine runs overwrites an earlier scroll.
				pendingScroll = -1;
			} else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
				pendingScroll = 1;
			} else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
				selectPressed = true;
			}
	}
	
	/**
	 * Empty, so holding a direction scrolls only one step per press.
	 */
	public void keyRepeated(int keyCode, int gameAction) {
	}

	public void keyReleased(int keyCode, int gameAction) {
	}

	/*
	 * 处理软键响应事件
	 */
	public void commandAction(Command command) {
		// Not gated by introPhase, so soft keys act even during the intro. EXIT behaves like the
		// exit item, and OK like the select key.
		switch (command.getCommandType()) {
		case Command.BACK:
		case Command.CANCEL:
			backPressed = true;
			break;
		case Command.OK:
			selectPressed = true;
			break;
		case Command.EXIT:
			pendingState = 4;
			dirty = true;
			break;
		}
	}
}
