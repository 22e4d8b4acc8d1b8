/*
 * Runs a tile-fitting puzzle on a fixed 176×208 screen, moving from logos and an animated intro
 * through menus and a level list into play. A thread in run ticks about every 100 ms, applies
 * per-state logic and cursor motion, then repaints. paint draws the current state and also
 * advances some states, so both share the state, frameCount, cursor and selection fields. A level
 * is read into a cell grid and a solution grid, and five pieces are built from the solution.
 * Placing or lifting a piece rewrites six cells, and a full board clears the level. Cleared flags
 * persist in a record store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable supplies the game loop thread and PlayerListener lets the single music Player restart
 * itself at end of media for looping.
 */
public final class SquarePuzzleCanvas extends Canvas implements Runnable, PlayerListener {

	/**
	 * The whole layout uses these fixed pixel sizes rather than getWidth/getHeight, so every
	 * hard-coded coordinate below assumes a 176×208 canvas.
	 */
	private final int screenWidth = 176;

	private final int screenHeight = 208;

	private final int menuTop = 100;

	private static final int backgroundTypeCount = 6;

	private static final int sheetCount = 3;

	private static final int introImageCount = 5;

	private static final int slotPadding = 2;

	private static final int initialPhase = 1;

	private static final int defaultStateCode = 1;

	private static final int drawLayers = 6;

	private static final int stepFast = 2;

	private static final int stepSlow = 5;

	/**
	 * These are magnitudes of the negative device key codes for the right soft key, left soft key
	 * and select key. keyPressed and keyReleased compare Math.abs(keyCode) with them before any
	 * call to getGameAction.
	 */
	private static final int rightSoftKeyCode = 22;

	private static final int leftSoftKeyCode = 21;

	private static final int selectKeyCode = 20;
	/**
	 * Splash layout values are set by initLayout from the size of logoImages[3]; drawSplash reads
	 * them while in stateLogos.
	 */
	private int titleTop;
	private int logoOffset;
	private int loadingProgress = 0;
	private int splashWidth;
	private int splashHalfHeight;
	private int skyHeight;
	private int splashY;
	private int splashX;
	private int scrollWrap;
	/**
	 * Sixteen star positions for the splash. Entries 0..11 lie above splashY and entries 12..15
	 * lie in the gradient band from skyHeight down; tickLoading drops both arrays once loading
	 * ends.
	 */
	private int[] starX = new int[16];
	private int[] starY = new int[16];
	private int scrollOffset = 0;

	/**
	 * The loading bar is drawn at screenHeight minus this value, which is y 168.
	 */
	private int loadingBarY = 40;

	/**
	 * The numeric values matter beyond being distinct. keyPressed pauses only when state >=
	 * statePlaying, and the help screens return to their menus by subtracting 3 (8 to 5, 18 to
	 * 15).
	 */
	private final byte stateStart = 0;

	private final byte stateLogos = 1;

	private final byte stateLoading = 2;

	private final byte stateSound = 7;

	private final byte stateIntro = 3;

	private final byte stateIntroEllipse = 6;

	private final byte stateTitle = 4;

	private final byte stateMainMenu = 5;

	private final byte stateHelp = 8;

	private final byte stateGameMenu = 15;

	private final byte stateGameMenuHelp = 18;

	private final byte stateLevelList = 30;

	private final byte statePlaying = 31;

	private final byte stateWin = 50;

	private final byte stateWinEffect = 55;

	private final byte stateLose = 60;

	private final byte stateQuit = 100;
	/**
	 * Held-direction flags are set by keyPressed, cleared by keyReleased, hideNotify and pause,
	 * and read once per tick by moveCursor, so the cursor keeps moving while a key stays down.
	 */
	private boolean moveUp;
	private boolean moveDown;
	private boolean moveLeft;
	private boolean moveRight;

	// ===== 文本 / 字体 =====
	// Font / text metrics
	private static final Font bodyFont = Font.getFont(
			Font.FACE_SYSTEM,
			Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	/**
	 * Width of one CJK character in the body font. It is used to measure how far the scrolling
	 * hint has travelled and to place the level label to the left of the cursor.
	 */
	private final int cjkCharWidth = bodyFont.charWidth('国');
	/**
	 * Both wrapText and drawTextPage divide a box height by this value, so they agree on how many
	 * lines fit on a page.
	 */
	private final int lineHeight = bodyFont.getHeight() + 1;
	private final int lineGap = 1;
	/**
	 * pageIndex is the help page on screen; lastPage is the last page index that wrapText found.
	 */
	private byte pageIndex;
	private byte lastPage;
	/**
	 * Static, so the page table is shared across instances; wrapText replaces it on each call with
	 * room for ten page starts.
	 */
	private static short[] pageStarts; // 每页起始偏移 / start offsets

	// ===== 线程 / 播放状态字段 =====
	// Thread / playback state
	private boolean paused = false;

	/**
	 * Holds the thread made by start. run exits on the finished flag, not on this field.
	 */
	private volatile Thread gameThread;

	private byte state = stateStart;

	/**
	 * The animation clock: run adds one per tick, and paint and the intro code reset it at several
	 * state changes so that each animation counts from zero.
	 */
	private static int frameCount = 0;

	/**
	 * In the main menu this runs 0..3; in the in-game menu it runs 4..9 so that it can index
	 * menuLabels directly.
	 */
	private static int menuSel = 0;

	/**
	 * When false, playMusic still prepares the Player but does not start it, so turning music on
	 * later can resume the pending track.
	 */
	boolean musicOn = true;

	/**
	 * Set only by the stateQuit branch of run; the loop then ends and the MIDlet is told to quit.
	 */
	boolean finished = false;

	private Player player;

	/**
	 * Track number of the loaded Player. playMusic compares it to decide whether the Player must
	 * be rebuilt.
	 */
	private int currentTrack = -1;

	/**
	 * Track that resumeMusic restarts after a pause or after music is switched back on.
	 */
	private int pendingTrack = -1;

	/**
	 * Loop state read by playerUpdate: -1 repeats forever, a positive value is the number of
	 * repeats left, and 0 means none remain and resume does nothing.
	 */
	private int loopCounter = 0;

	private int queuedLoops;

	/**
	 * Seeded from the clock, so star, particle and feedback choices differ from run to run.
	 */
	private Random random = new Random(System.currentTimeMillis());

	// ===== 媒体资源缓存 =====
	// Media caches
	Image[] logoImages = new Image[4];
	/**
	 * Loaded by loadImages during the loading phase; titleImages and boxImages are set to null
	 * when the title screen is left, so only menu and game code after that point may use
	 * backgroundImages.
	 */
	private Image[] backgroundImages;
	private Image[] titleImages;
	private Image[] boxImages;

	private Image[] faceImages;
	private Image portraitImage;
	private Image portraitShadow;
	private Image frameImage;
	/**
	 * Vertical scroll offset of each of the four level lists. 31 puts the list at its top, just
	 * under the tab bar, and smaller values scroll it upward.
	 */
	private int[] listOffsets;

	private Image[] modeImages;
	private Image[] pieceImages;
	private Image[] trayPieceImages;
	private Image fingerImage;
	private Image[] tileImages;
	// ===== 文本内容 =====
	// Text content
	private String[] menuLabels = {"开始游戏", "游戏规则", " ", "退    出", "返回游戏", "再来一次", "重新选关", " ",
			"查看帮助", "返回主菜单", "音效：关", "音效：开"};
	/**
	 * The three parts are joined and paged as one text; '&' marks a forced line break for wrapText
	 * and drawTextPage.
	 */
	private String[] helpTexts = {
			"游戏的目的和玩法:&玩家要运用5块魔块来拼接完整的已提供的形状。当选择了一种魔块后，就必须把其中所有的三个单位格全部镶入空缺的部分。&",
			"&游戏的帮助信息:&方向键或数字键的“2.4.6.8”控制“手”的移动，5键可以拿起手指附近的魔块，而后同样按动方向键的或数字键的“2.4.6.8”将魔块移动到你想放置的地方。有光圈闪烁的地方才可以放置，按动5键放置。想取回已经放置的魔块，只要将手移动到魔块上，按动5键就能直接取回。0键可以进行方块选择，还可以将手上的方块放回原处。左软键：呼出菜单或返回。右软键：暂停游戏或确定。&",
			"&客户服务:&示例移动代理发行&发行商网站：&http://www.publisher.example&客服电话：&000-00000000&客服EMAIL: &service@publisher.example&内容提供：示例工作室"};
	/**
	 * checkLevelResult picks one of these by the number of empty cells left when time runs out.
	 */
	private String[] endTexts = {"一个都没有放，你真笨！", "唉,让我怎么说你好呢？", "你已经很努力了，加油吧！！",
			"下次一定可以通过的，加油噢,！"};
	/**
	 * Index chosen by time left on a cleared board: at least half the limit, at least a quarter,
	 * or less.
	 */
	private String[] winTexts = {"哇,好崇拜你哟!", "你真棒！千万别骄傲噢!", "不错嘛，相信你会做得更好的！"};
	/**
	 * updateHint shows these as idle time passes: index 0 after 10 s, 1 after 20 s, 2 after 30 s
	 * and 3 repeatedly after 40 s.
	 */
	private String[] hintTexts = {"唉,有什么好犹豫的呢？", "难道你还没有看出来应该怎么放吗？", "怎么还在犹豫，人家要生气了！！",
			"讨厌啦!你不会那么笨吧！！"};
	/**
	 * tipTexts follow a successful drop and failTexts follow lifting a piece off the board; the
	 * choice between entries is random.
	 */
	private String[] tipTexts = {"是放在这里吗？", "呵呵，也许是其他地方哟", "完成所有的游戏就可以看到姐姐们的照片了，加油！"};
	private String[] failTexts = {"想试试放在其他的地方吗？加油啊！", "呵呵，和我想到一起去了。", "呜，我倒觉得是应该放在这里的。"};

	// 背景浮动图标坐标 / Floating background icon positions
	private int[] iconX = {4, 1, 57, 93, 117, 9, 17, 51, 70, 71, 112, 137, 153, 157};

	/**
	 * Index 0 is the large rising icon, indices 1..4 show 30 px frames of one strip and 5..13 show
	 * 20 px frames of another. drawBackground changes these y values on every call.
	 */
	private int[] iconY = {4, 110, 165, 27, 179, 70, 182, 130, 12, 87, 109, 113, 9, 29};

	// 粒子效果数据 / Particle effect data
	private int particleCount = -1;

	/**
	 * Particle slots 0..20. particleCount is the index of the last live particle, and -1 means
	 * none.
	 */
	private int[] particleX = new int[21];

	private int[] particleY = new int[21];

	private byte[] particleKind = new byte[21];

	/**
	 * Positions of the five intro tiles while they fly apart. drawSlide then reads some entries as
	 * phase markers (-1, 0 or 2) and slideX[0] as a sweep position.
	 */
	private int[] slideX = {88, 88, 88, 88, 88};

	private int[] slideY = {50, 65, 65, 80, 80};

	/**
	 * Starts below the screen; drawSlide raises the title panel 10 px a frame until it reaches 0.
	 */
	private int panelOffset = screenHeight;

	/**
	 * Byte offset of each of the 54 level records inside the level resource, read once by
	 * loadSkipOffsets.
	 */
	private int[] skipOffsets = new int[54]; // 每关偏移 / per-level offsets

	private int boardCols; // 列数 / columns

	private int boardRows; // 行数 / rows

	/**
	 * The anchor cell where the held piece fits under the current preview. It is -1 when nothing
	 * fits, and applyDrop places the piece only at this cell.
	 */
	private int selRow = -1; // 选中层行 / selected row

	private int selCol = -1; // 选中层列 / selected col

	/**
	 * Each pair is the anchor (row, col) of that piece while it lies on the board, or -1, -1 while
	 * it is in the tray or held. Lifting and outlining a placed piece rely on it.
	 */
	private int[] barCell = new int[2]; // 长条坐标 / bar cell

	private int[] hookCell = new int[2]; // 拐角坐标 / hook cell

	private int[] stepCell = new int[2]; // 台阶坐标 / step cell

	private int[] quadCell = new int[2]; // 四格坐标 / quad cell

	private int[] blockCell = new int[2]; // 块坐标 / block cell
	/**
	 * Sized from the two counts read at the start of the level record. Cell (row, col) is drawn at
	 * pixel (5 + 13*col, 50 + 10*row).
	 */
	private int[][] boardCells; // 网格值 / grid values (0 none, 1 empty, 2~6 pieces)
	private int[][] boardSolution; // 目标布局 / solution layout
	private int levelIndex = 0; // 当前关卡 / current level index (0-based)
	/**
	 * Exactly 54 bytes, each 0 or 1; this array is the body of record 1 in the save store.
	 */
	private byte[] levelCleared; // 每关通关标记 / per-level cleared flags
	private int[] levelRowY = new int[54]; // 列表行坐标 / list row Y
	private int category = 0;
	/**
	 * Pixel position of the finger cursor, clamped by moveCursor. During the win and lose effects
	 * cursorY is reused as the wipe position.
	 */
	private int cursorX; // 光标 X / cursor X
	private int cursorY; // 光标 Y / cursor Y
	/**
	 * The list cursor y saved when a level starts and restored when play returns to the level
	 * list.
	 */
	private int savedCursorY; // 保存光标 Y / saved cursor Y

	/**
	 * Board origin. Cells are 13 px wide and 10 px high, and each piece image strip spans two
	 * cells.
	 */
	private final int boardLeft = 5; // 地图左 / board left

	private final int boardTop = 50; // 地图顶 / board top
	/**
	 * Slots 0..3 are the category tabs and 4..17 the visible level rows of the current category;
	 * drawLevelList rebuilds the row slots every frame.
	 */
	private Cell[] listSlots = new Cell[18];
	private Cell[] pieceSlots = new Cell[5];
	/**
	 * Meaning depends on state. In the level list it is a listSlots index. In play it is the
	 * hovered tray slot 0..4, or 10..14 while a piece is held (10 block, 11 bar, 12 step, 13 hook,
	 * 14 quad), and -1 otherwise.
	 */
	private int selectedSlot = -1;
	/**
	 * Index 0..4 of the held piece as returned by drawTrayPieces, or -1; drawPieceByIndex draws
	 * that piece at the cursor.
	 */
	private int heldIndex = -1;
	/**
	 * Set by a key in the level list and consumed on the next paint by handleSelect, so a
	 * selection is applied during drawing, once the hovered slot is known.
	 */
	private boolean selectPressed = false;

	private final int timeLimitMs = 90 * 1000; // 90 秒

	/**
	 * Reduced by 100 on each painted frame of play, so the clock counts frames rather than wall
	 * time: 900 frames drain the 90 s limit.
	 */
	private int timeLeftMs = timeLimitMs; // 剩余时间 / remaining time

	/**
	 * Start of the idle period that updateHint measures. Drops and new rounds reset it; lifting a
	 * piece does not.
	 */
	private long timerStart; // 计时起点 / timer start

	/**
	 * Selects the character face: 0..4 use one frame image and 5..7 another.
	 */
	private byte faceIndex = 2;
	/**
	 * The hint scrolls left 4 px a frame from x 104 and is clipped to the strip that starts at x
	 * 30.
	 */
	private String hintText;
	private int hintX;
	/**
	 * One object per piece kind. Their state field is 2 while in the tray, 1 while held and 0 once
	 * on the board.
	 */
	private RowSprite barPiece;
	private FlippedTriSprite blockPiece;
	private VerticalTriSprite stepPiece;
	private AltTriSprite hookPiece;
	private TriSprite quadPiece;
	private RecordStore saveStore;

	/**
	 * 启动游戏线程。
	 * Start the game thread.
	 */
	public final synchronized void start() {
		// Each call makes a new thread; run keeps looping until finished is set.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * 清除线程引用。
	 * Clear the thread reference.
	 */
	public final synchronized void stop() {
		// Only drops the reference. run tests finished, so the loop keeps going until the quit
		// state sets it.
		gameThread = null;
	}

	/**
	 * 唤醒通知。
	 * Called when shown.
	 */
	protected final void showNotify() {
	}

	/**
	 * 隐藏通知，暂停游戏与音乐。
	 * Called when hidden; pause game and music.
	 */
	protected final void hideNotify() {
		// The movement flags are cleared so that the cursor does not keep moving on resume if a
		// release event was missed. Music stops, but its loop counter is kept for resumeMusic.
		paused = true;
		clearMoveFlags();
		pauseMusic();
	}

	/**
	 * 重置方向键状态。
	 * Reset move flags.
	 */
	private final void clearMoveFlags() {
		moveUp = false;
		moveDown = false;
		moveLeft = false;
		moveRight = false;
	}

	GameMIDlet midlet; // 保存 / main MIDlet

	/**
	 * 构造函数，预设布局与资源。
	 * Constructor: set layout and load images.
	 */
	public SquarePuzzleCanvas(GameMIDlet m) {
		// The logos must load before initLayout, which reads the size of logoImages[3]; if a logo
		// fails to load, initLayout's catch reports the failure.
		this.midlet = m;
		try {
			for (int i = 0; i < 4; i++) {
				logoImages[i] = Image.createImage("/logo" + i + ".png");
			}
		} catch (IOException e) {
		}
		initLayout();
	}

	/**
	 * 初始化坐标布局，星空等参数。
	 * Initialize layout metrics and stars.
	 */
	public void initLayout() {
		// Splash geometry: the logo sits at y 94 and the colour gradient starts at y 104.
		logoOffset = 24;
		titleTop = 40;
		skyHeight = 104;
		splashY = 94;
		for (int i = 0; i < 12; i++) {
			starX[i] = randomInt(screenWidth);
			starY[i] = randomInt(splashY);
		}
		// Stars 12..15 draw y in [0, 188) and retry by stepping i back until y is at least
		// skyHeight, so they end up in the band from 104 to 187.
		for (int i = 12; i < 16; i++) {
			starX[i] = randomInt(screenWidth);
			starY[i] = randomInt(splashY * 2);
			if (starY[i] < skyHeight) {
				i--;
			}
		}
		// scrollWrap is the logo width minus 4 and is the modulus for the light sweep position in
		// drawSplash.
		try {
			splashWidth = logoImages[3].getWidth();
			splashHalfHeight = logoImages[3].getHeight() / 2;
			splashX = (screenWidth - splashWidth) / 2;
			scrollWrap = splashWidth - 4;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 绘制启动动画。
	 * Draw splash animation.
	 */
	public void drawSplash(Graphics g) {
		// Each gradient step i paints two lines at y 104 + 2i with colour (i, i, min(255, 5i));
		// for example i = 20 gives (20, 20, 100) at y 144 and 145. Steps past 51 fall below the
		// screen.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < skyHeight; i++) {
			g.setColor(i, i, Math.min(255, i * 5));
			g.drawLine(0, i * 2 + skyHeight, screenWidth, i * 2 + skyHeight);
			g.drawLine(0, i * 2 + skyHeight + 1, screenWidth, i * 2 + skyHeight + 1);
		}
		// The clip is the upper half of the logo's box. The image is drawn there, then the light
		// lines over it.
		g.setClip(splashX, splashY, splashWidth, splashHalfHeight);
		g.drawImage(logoImages[3], splashX, splashY, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 2; i++) {
			g.setColor(255 - i * 10, 255 - i * 10, 140 - i * 30);
			g.drawLine(scrollOffset + i + splashX, splashY, scrollOffset + i + splashX,
					splashY + splashHalfHeight - 5);
			g.drawLine(scrollOffset - i + splashX, splashY, scrollOffset - i + splashX,
					splashY + splashHalfHeight - 5);
		}
		// Drawing the image again half its height higher shows its lower half in the same clip
		// window, on top of the light lines.
		g.drawImage(logoImages[3], splashX, splashY - splashHalfHeight, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		// The sweep moves 7 px a frame and wraps at scrollWrap, so it keeps crossing the logo.
		scrollOffset = (scrollOffset + 7) % scrollWrap;
		g.setColor(255, 255, 255);
		for (int i = 0; i < 16; i++) {
			drawSparkle(g, starX[i], starY[i], 1);
		}
		// One random star per frame is drawn as a larger cross, which gives the twinkle.
		int highlightIdx = randomInt(16);
		drawSparkle(g, starX[highlightIdx], starY[highlightIdx], 2);
	}

	/**
	 * 绘制加载界面。
	 * Draw loading screen.
	 */
	public void drawLoading(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		// Each tick adds 3 to loadingProgress, and each unit draws a 2 px segment on a 3 px pitch
		// with shifting colour. tickLoading leaves this state once progress passes 30, which is
		// after 11 ticks.
		g.drawString("载入中...", 88, 104, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xe4dc04);
		g.drawRoundRect(37, screenHeight - loadingBarY, 101, 6, 2, 2);
		for (int i = 0; i < loadingProgress; i++) {
			g.setColor(250 - i * 7, 150 + i * 3, i * 3);
			g.fillRect(37 + 3 * i + 2, screenHeight - loadingBarY + 2, 2, 3);
		}
	}

	/**
	 * 返回 [0,bound) 的随机整数。
	 * Return random int in [0,bound).
	 */
	public int randomInt(int n) {
		// Shifting left and then unsigned right by one clears the sign bit, so the value is never
		// negative before the modulo. For example -1 becomes 0x7FFFFFFF, and for n 16 that gives
		// 15. n must be positive.
		int v = random.nextInt();
		v = v << 1 >>> 1;
		return v % n;
	}

	/**
	 * 绘制闪烁的星星。
	 * Draw sparkle star.
	 */
	public void drawSparkle(Graphics g, int x, int y, int r) {
		// r 1 plots a single pixel and r 2 a cross with a small box; other radii draw nothing.
		if (r == 1) {
			g.drawLine(x, y, x, y);
		} else if (r == 2) {
			g.drawLine(x - r, y, x + r, y);
			g.drawLine(x, y - r, x, y + r);
			g.drawRect(x - 1, y - 1, r, r);
		}
	}

	/**
	 * 加载过渡逻辑。
	 * Loading tick to switch state.
	 */
	public void tickLoading() {
		// Progress rises 3 per tick. Above 30 the splash-only data is released before loadImages
		// so that both sets are not held at once, and the sound prompt follows.
		loadingProgress = loadingProgress + 3;
		if (loadingProgress > 30) {
			starX = null;
			starY = null;
			logoImages = null;
			System.gc();
			frameCount = 0;
			loadImages();
			state = stateSound;
		}
	}

	// ===== 游戏初始化 / Game Init =====

	/**
	 * 初始化游戏资源与数据。
	 * Initialize game resources and data.
	 */
	private void initGame() {
		// Board sprites and level offsets load here, after the title screen has freed the intro
		// images. A missing or invalid save falls back to 54 uncleared levels.
		loadBoardImages();
		loadSkipOffsets();
		hintText = " ";

		if (!loadProgress()) {
			levelCleared = new byte[54];
			for (int i = 0; i < 54; i++) {
				levelCleared[i] = 0;
			}
		}
		// Row y positions per category, 20 px apart, starting at 86, 148, 130 and 110. listOffsets
		// shifts each category's rows together.
		for (int i = 0; i < 13; i++) {
			levelRowY[i] = 86 + i * 20;
		}
		for (int i = 13; i < 27; i++) {
			levelRowY[i] = 148 + (i - 13) * 20;
		}
		for (int i = 27; i < 40; i++) {
			levelRowY[i] = 130 + (i - 27) * 20;
		}
		for (int i = 40; i < 54; i++) {
			levelRowY[i] = 110 + (i - 40) * 20;
		}

		// All placed-piece anchors start at -1, which means no piece is on the board.
		cursorX = 16;
		cursorY = 16;
		for (int i = 0; i < 2; i++) {
			blockCell[i] = -1;
			hookCell[i] = -1;
			stepCell[i] = -1;
			barCell[i] = -1;
			quadCell[i] = -1;
		}
	}

	/**
	 * 加载基础界面图片与资源。
	 * Load UI images and resources.
	 */
	private void loadImages() {
		// All four list offsets start at 31, the top of each list. An image failure stops the
		// loop, and entries after it stay null.
		listOffsets = new int[4];
		boxImages = new Image[introImageCount];
		modeImages = new Image[introImageCount];
		backgroundImages = new Image[backgroundTypeCount];
		titleImages = new Image[backgroundTypeCount];
		try {
			for (int i = 0; i < 4; i++) {
				listOffsets[i] = 31;
			}
			for (int i = 0; i < introImageCount; i++) {
				boxImages[i] = Image.createImage("/box" + i + ".png");
				modeImages[i] = Image.createImage("/mode" + i + ".png");
			}
			for (int i = 0; i < backgroundTypeCount; i++) {
				backgroundImages[i] = Image.createImage("/bg" + i + ".png");
				titleImages[i] = Image.createImage("/bg0" + i + ".png");
			}

		} catch (Exception e) {
			System.out.println("img" + e.getMessage());
		}
	}

	/**
	 * 加载地图相关图片。
	 * Load board image resources.
	 */
	private void loadBoardImages() {
		// Sheets are loaded into a local array and cut into small images below, so only the cut
		// images stay referenced.
		Image[] sheets = new Image[sheetCount];
		faceImages = new Image[10];
		try {
			fingerImage = Image.createImage("/finger.png");
			frameImage = Image.createImage("/mm4.png");
			for (int i = 0; i < sheetCount; i++) {
				sheets[i] = Image.createImage("/img" + i + ".png");
			}
			for (int i = 0; i < 10; i++) {
				faceImages[i] = Image.createImage("/face" + i + ".png");
			}

		} catch (Exception e) {
			System.out.println("img" + e.getMessage());
		}
		// img0 is cut into twelve 16×16 tiles, four per row, at index j + 4*i.
		tileImages = new Image[12];
		// Each tile is made by drawing the whole sheet into a 16×16 image at a negative offset, so
		// only the wanted cell lands inside.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				tileImages[j + i * 4] = Image.createImage(16, 16);
				tileImages[j + i * 4].getGraphics().drawImage(sheets[0], -16 * j, -16 * i, Graphics.TOP | Graphics.LEFT);
			}
		}
		pieceImages = new Image[6];
		trayPieceImages = new Image[5];
		for (int i = 0; i < 5; i++) {
			pieceImages[i] = Image.createImage(26, 10);
			// pieceImages[i] takes 10 px strip i + 1 of img1, and slot 5 takes strip 0. The
			// tray pieces take 5 px strips of img2.
			pieceImages[i].getGraphics().drawImage(sheets[1], 0, -10 * (i + 1), Graphics.TOP | Graphics.LEFT);
			trayPieceImages[i] = Image.createImage(12, 5);
			trayPieceImages[i].getGraphics().drawImage(sheets[2], 0, -5 * i, Graphics.TOP | Graphics.LEFT);
		}
		// Slot 5 holds strip 0 of img1, which drawGrid uses for empty cells (value 1, since 6 − 1
		// = 5).
		pieceImages[5] = Image.createImage(26, 10);
		pieceImages[5].getGraphics().drawImage(sheets[1], 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 播放音乐（避免重复加载）。
	 * Play music (loop optional).
	 */
	public void playMusic(int track, int loopTimes) {
		// Playing the same track again reuses the Player; only a track change closes the old one
		// and builds a new one.
		try {
			boolean needReload = (player == null) || (currentTrack != track);
			// The old Player is stopped and closed first, and after a collection and a 20 ms pause
			// the new one is created, so two MIDI players are not open at once.
			if (needReload) {
				if (player != null) {
					player.stop();
					player.close();
					player = null;
					System.gc();
					Thread.sleep(20);
				}
				player = Manager.createPlayer(
						getClass().getResourceAsStream("au" + track + ".mid"), "audio/midi");
				player.addPlayerListener(this);
			}
			// Stopping first makes a start below take effect even when the same Player is already
			// running.
			player.stop();
			// loopTimes -1 repeats forever, and n > 0 plays once plus n − 1 repeats: playMusic(3,
			// 1) gives loopCounter 0, so it plays once. 0 leaves the counter as it was.
			if (loopTimes < 0) {
				loopCounter = -1;
			} else if (loopTimes > 0) {
				loopCounter = loopTimes - 1;
			}
			// pendingTrack is kept so that resumeMusic can restart this track after a pause.
			currentTrack = track;
			pendingTrack = track;
			if (musicOn) {
				player.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止音乐并清零计数。
	 * Stop music and reset loop counter.
	 */
	public void stopMusic() {
		// Clearing the counter stops playerUpdate from looping and makes resumeMusic a no-op until
		// the next playMusic.
		if (player != null) {
			try {
				player.stop();
				loopCounter = 0;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 暂停音乐（不清除计数）。
	 * Pause music without resetting counter.
	 */
	private void pauseMusic() {
		// The counter is kept, so resumeMusic can restart the same track later.
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 继续音乐。
	 * Resume music.
	 */
	private void resumeMusic() {
		// Goes through playMusic with the remaining count. -1 stays -1, but a positive count n
		// becomes n − 1 there, so each resume of a finite loop uses up one repeat.
		if (musicOn) {
			if (loopCounter != 0) {
				playMusic(pendingTrack, loopCounter);
			}
		}
	}

	/**
	 * 播放结束自动循环。
	 * Auto-loop when media ends.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		try {
			// Compared by identity with the interface constant. A finite loop restarts and counts
			// down; -1 restarts every time.
			if (event == PlayerListener.END_OF_MEDIA) {
				if (loopCounter > 0) {
					player.start();
					loopCounter--;
				} else if (loopCounter < 0) {
					player.start();
				}
			}
		} catch (Exception e) {
		}
	}

	// ===== 主循环 / Main Loop =====

	/**
	 * 主循环，按状态分发逻辑。
	 * Main loop, handles state machine.
	 */
	public void run() {
		// frameCount starts at 0 so that the logo timing in paint begins fresh.
		frameCount = 0;
		try {
			while (!finished) {
				// While paused the loop repaints the pause overlay and goes straight back round
				// without the 100 ms wait; keyPressed clears paused.
				if (paused) {
					repaint();
					serviceRepaints();
					continue;
				}
				long begin = now();
				// stateLoading is advanced here by tickLoading and drawn by drawLoading in paint.
				// stateLogos advances inside paint by frameCount.
				switch (state) {
				// The start state is moved straight to the logo state (initialPhase is 1,
				// stateLogos). paint then times the logos with frameCount.
				case stateStart:
					state = initialPhase;
					break;
				case stateLoading:
					tickLoading();
					break;
				case stateLevelList:
					moveCursor(15, 8);
					scrollLevelList(8);
					break;
				// The held hint scrolls 4 px a tick. The cursor speed depends on the region: above
				// y 60 + 10*boardRows (120 for 6 rows) it moves 6 by 5 px for fine placement, then
				// 15 px up to y 168, then 10 px below that.
				case statePlaying:
					hintX = hintX - 4;
					if (cursorY < 60 + 10 * boardRows) {
						moveCursor(6, 5);
					} else {
						if (cursorY >= 60 + 10 * boardRows && cursorY < 168) {
							moveCursor(15, 15);
						} else {
							moveCursor(10, 10);
						}
					}
					// Run sets this to the hovered tray slot, but while a piece is held the next
					// paint sets it back to 10..14 through drawTrayPieces.
					selectedSlot = findHoveredSlot(pieceSlots, 5);
					updateHint();
					break;
				// Progress is saved and music stopped before the loop ends, then midlet.quit runs
				// after the loop.
				case stateQuit:
					saveProgress();
					stopMusic();
					finished = true;
					break;
				}
				repaint();
				serviceRepaints();
				frameCount++;
				long elapsed = now() - begin;
				// Waits out the rest of a 100 ms frame; for example 30 ms of work gives a 70 ms
				// wait. A slow frame only yields.
				if (elapsed < 100) {
					synchronized (this) {
						wait(100 - elapsed);
					}
				} else {
					Thread.yield();
				}
			}
			// Reached only after finished is set by the quit state.
			midlet.quit();
		} catch (InterruptedException ie) {
			System.out.println("Run InterruptedException ERROR: " + ie.getMessage());
		}
	}

	/**
	 * 绘制当前状态画面。
	 * Paint current state screen.
	 */
	protected void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(bodyFont);
		final String pauseLabel = "暂停中...";
		final String resumeLabel = "按右软键继续游戏";
		// The pause overlay replaces every state's drawing, so no state logic inside paint runs
		// while paused.
		if (paused) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString(pauseLabel, screenWidth / 2, 100, Graphics.HCENTER | Graphics.TOP);
			g.drawString(resumeLabel, screenWidth / 2, 150, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		switch (state) {
		// Three 15-frame phases of about 1.5 s each: the first logo centred, the second logo at
		// the left edge, then the splash. paint itself then moves to stateLoading and resets
		// frameCount.
		case stateLogos:
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (frameCount < 15) {
				g.drawImage(logoImages[0], screenWidth / 2, screenHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				if (frameCount >= 15 && frameCount < 30) {
					g.drawImage(logoImages[1], 0, screenHeight / 2,
							Graphics.LEFT | Graphics.VCENTER);
				} else {
					if (frameCount >= 30 && frameCount < 45) {
						drawSplash(g);
					} else {
						state = stateLoading;
						frameCount = 0;
					}
				}
			}
			break;
		case stateLoading:
			drawLoading(g);
			break;
		// Labels sit over the soft keys: left turns music off and right turns it on, matching the
		// stateSound branch of keyPressed.
		case stateSound:
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString("是否打开音乐？", screenWidth / 2, 104, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString("关闭", 2, 207, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("打开", 174, 207, Graphics.RIGHT | Graphics.BOTTOM);
			break;
		case stateIntro:
			drawIntro(g);
			// The skip prompt is drawn only on every third frame, so it blinks.
			if (frameCount % 3 == 0) {
				g.setColor(255, 0, 0);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawString("按*键跳过", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			}
			break;
		// The box and particle animation from the intro keeps running behind the title; particles
		// still move here, so particle arrays must stay alive while this state is drawn.
		case stateTitle:
			drawBackground(g);
			g.drawImage(boxImages[0], 0, 24, Graphics.TOP | Graphics.LEFT);
			g.drawImage(boxImages[4], 88, 0, Graphics.TOP | Graphics.HCENTER);
			drawParticles(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(titleImages[1], 0, 9, Graphics.TOP | Graphics.LEFT);
			g.drawImage(titleImages[5], 61, 58, Graphics.TOP | Graphics.LEFT);
			// The animation frame cell is 131 px wide, so the clip window at x 26 shows exactly
			// one frame.
			g.setClip(26, 0, 131, 108);
			// titleImages[0] is a strip of four 131 px frames; the clip at x 26 shows frame
			// frameCount % 4.
			g.drawImage(titleImages[0], 26 - (frameCount % 4) * 131, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(titleImages[4], 88, 104, Graphics.TOP | Graphics.HCENTER);
			g.setColor(200, 200, 200);
			g.setFont(bodyFont);
			g.drawString("按任意键继续", 88, 7, Graphics.TOP | Graphics.HCENTER);
			g.drawString("©EXAMPLE STUDIO 2005", 88, screenHeight - 7, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case stateMainMenu:
			drawMainMenu(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			// The finger y of 30 + 48*menuSel lines up with the buttons that drawMainMenu places
			// at 15 + 48*i.
			g.drawImage(fingerImage, 104, 30 + 48 * menuSel, Graphics.TOP | Graphics.LEFT);
			break;
		// For 16 frames a white ellipse centred near (88, 135) grows 18 px wide and 19 px high per
		// frame. At frame 10 it is 180×190 at (−2, 15), nearly covering the screen. The title
		// follows.
		case stateIntroEllipse:
			if (frameCount < 16) {
				drawBackground(g);
				g.drawImage(boxImages[0], 0, 24, Graphics.TOP | Graphics.LEFT);
				g.drawImage(boxImages[4], 88, 0, Graphics.TOP | Graphics.HCENTER);
				drawParticles(g);
				g.setClip(0, 0, screenWidth, screenHeight);

				g.drawImage(titleImages[1], 0, 9, Graphics.TOP | Graphics.LEFT);
				g.setClip(26, 0, 131, 108);
				g.drawImage(titleImages[0], 26 - (frameCount % 4) * 131, 0, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(255, 255, 255);
				g.fillArc(88 - 9 * frameCount, 135 - 12 * frameCount, 18 * frameCount, 19 * frameCount, 0, 360);
				if (frameCount % 3 == 0) {
					g.setColor(255, 0, 0);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawString("按*键跳过", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				}
			} else {
				state = stateTitle;
			}
			break;
		case stateHelp:
		// The page table must already exist; both menu entries that lead here call wrapText before
		// switching state.
		case stateGameMenuHelp: {
			drawBackground(g);
			String pageText = helpTexts[0] + helpTexts[1] + helpTexts[2];
			drawTextPage(g, pageText, 10, 12, 140, 184, pageIndex, 1);
			break;
		}
		case stateGameMenu:
			drawLevelMenu(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			// In-game menu buttons are 34 px apart, so the finger y is 13 + 34 times the offset
			// from entry 4.
			g.drawImage(fingerImage, 104, 13 + 34 * (menuSel - 4), Graphics.TOP | Graphics.LEFT);
			break;
		// Hover and selection are handled inside paint because drawLevelList rebuilds listSlots
		// each frame; handleSelect must run after it and before the cursor is drawn.
		case stateLevelList:
			drawLevelList(g);
			selectedSlot = findHoveredSlot(listSlots, 18);
			handleSelect(selectPressed, g);
			drawCursor(g);
			break;
		// drawTrayPieces must run before drawDropPreview, because it sets selectedSlot to 10..14
		// for the held piece that the preview reads, and it returns the index for
		// drawPieceByIndex.
		case statePlaying:
			drawGameHud(g);
			drawGrid(g);
			heldIndex = drawTrayPieces(g);
			drawDropPreview(g);
			drawPieceByIndex(g, heldIndex);
			drawCursor(g);
			updateHint();
			break;
		// cursorY was set to 0 on entry and grows 20 px a frame. Three red bars slide in from
		// alternating sides until it reaches 176. The banner then stays and the hint scrolls.
		case stateWinEffect: {
			drawGameHud(g);
			drawGrid(g);
			g.setColor(255, 0, 0);
			if (cursorY < screenWidth) {
				g.fillRect(cursorY - screenWidth, 20, screenWidth, 10);
				g.fillRect(screenWidth - cursorY, 30, screenWidth, 10);
				g.fillRect(cursorY - screenWidth, 40, screenWidth, 10);
				cursorY += 20;
			} else {
				g.fillRect(0, 20, screenWidth, 30);
				drawOutlinedText(g, "恭喜过关", 88, 27, Graphics.TOP | Graphics.HCENTER, 128, 124, 255, 255, 255,
						255);
				hintX -= 4;
			}
			// Leaves once the hint's right end reaches x 88. For example a 10-character hint with
			// 12 px characters starting at 104 ends after 34 more frames.
			if (hintX + hintText.length() * cjkCharWidth <= 88) {
				cursorY = savedCursorY;
				state = stateLevelList;
			}
		}
			break;
		// Same wipe and exit rule as the win effect, in black with a different banner.
		case stateLose: {
			drawGameHud(g);
			drawGrid(g);
			g.setColor(0x000000);
			if (cursorY < screenWidth) {
				g.fillRect(cursorY - screenWidth, 20, screenWidth, 10);
				g.fillRect(screenWidth - cursorY, 30, screenWidth, 10);
				g.fillRect(cursorY - screenWidth, 40, screenWidth, 10);
				cursorY += 20;
			} else {
				g.fillRect(0, 20, screenWidth, 30);
				drawOutlinedText(g, "游戏失败", 88, 27, Graphics.TOP | Graphics.HCENTER, 255, 124, 128, 255, 255,
						255);
				hintX -= 4;
			}
			if (hintX + hintText.length() * cjkCharWidth <= 88) {
				cursorY = savedCursorY;
				state = stateLevelList;
			}
		}
			break;
		}
	}

	/**
	 * 按键事件处理。
	 * Handle key press events.
	 */
	protected void keyPressed(int keyCode) {
		int act = -1;
		// Negative codes are device keys. 20, 21 and 22 (select, left soft and right soft here) are
		// kept by magnitude, and all other negative codes go through getGameAction. Positive codes
		// (digits, '*') pass through as key codes. So act holds a game action (1..12), a key code
		// (35..57) or 20..22, and case labels from these three sets never collide.
		int code = Math.abs(keyCode);
		if (keyCode < 0 && code != rightSoftKeyCode && code != leftSoftKeyCode && code != selectKeyCode) {
			act = getGameAction(keyCode);
		} else {
			act = code;
		}

		// While paused every key except the right soft key is ignored.
		if (paused) {
			if (act == rightSoftKeyCode) {
				paused = false;
				resumeMusic();
			}
			return;
		}

		// The right soft key pauses only from statePlaying (31) upward, which covers play, the win
		// and lose effects, and quit. In stateLevelList (30) it picks instead.
		if (state >= statePlaying && act == rightSoftKeyCode) {
			paused = true;
			clearMoveFlags();
			pauseMusic();
			return;
		}

		// Each state reads act here. The intro states only accept '*' to skip to the title.
		switch (state) {
		case stateIntro:
		case stateIntroEllipse:
			if (act == Canvas.KEY_STAR) {
				state = stateTitle;
			}
			break;
		case stateTitle:
			// The intro's particle arrays and images are dropped before initGame loads the game
			// images, so both sets are not held at once. State must change in this same call,
			// because the stateTitle paint still draws particles.
			particleX = null;
			particleY = null;
			particleKind = null;
			titleImages = null;
			boxImages = null;
			System.gc();
			initGame();
			state = stateMainMenu;
			menuSel = 0;
			break;
		// Adding 4 before subtracting keeps the modulo operand non-negative, so moving up from
		// entry 0 wraps to 3.
		case stateMainMenu:
			switch (act) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				menuSel = (4 + menuSel - 1) % 4;
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				menuSel = (menuSel + 1) % 4;
				break;
			case selectKeyCode:
			case rightSoftKeyCode:
				switch (menuSel) {
				// Starting a game opens category 0: its portrait and shadow are reloaded, every
				// list is scrolled to the top and the cursor is parked near the top.
				case 0:
					initCategoryTabs();
					try {
						portraitImage = null;
						portraitShadow = null;
						System.gc();
						portraitImage = Image.createImage("/mm0.png");
						portraitShadow = Image.createImage("/mmd0.png");
					} catch (IOException e) {
					}
					for (int i = 0; i < 4; i++) {
						listOffsets[i] = 31;
					}
					category = 0;
					cursorY = 16;
					state = stateLevelList;
					break;
				case 1: {
					// wrapText builds the page table before the state switch so that the first
					// help paint can read pageStarts.
					String helpBody = helpTexts[0] + helpTexts[1] + helpTexts[2];
					wrapText(helpBody, 140, 184, 1);
					state = stateHelp;
				}
					break;
				case 2:
					// Turning music back on restarts only if a loop count remains, which holds for
					// the menu track that plays with -1.
					if (musicOn) {
						musicOn = false;
						pauseMusic();
					} else {
						musicOn = true;
						resumeMusic();
					}
					break;
				case 3:
					state = stateQuit;
					break;
				}
				break;
			}
			break;
		// Both choices start the menu track looping. With music off the Player is prepared but not
		// started, so enabling music later can resume it.
		case stateSound:
			if (act == rightSoftKeyCode) {
				musicOn = true;
				playMusic(1, -1);
				frameCount = 0;
				state = stateIntro;
			}
			if (act == leftSoftKeyCode) {
				musicOn = false;
				playMusic(1, -1);
				frameCount = 0;
				state = stateIntro;
			}
			break;
		// Paging stays within 0..lastPage as found by wrapText.
		case stateHelp:
		case stateGameMenuHelp:
			switch (act) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				if (pageIndex > 0) {
					pageIndex--;
				}
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				if (pageIndex < lastPage) {
					pageIndex++;
				}
				break;
			case leftSoftKeyCode:
				pageIndex = 0;
				// Relies on the state numbering: stateHelp 8 returns to stateMainMenu 5,
				// and stateGameMenuHelp 18 returns to stateGameMenu 15.
				state -= 3;
				break;
			}
			break;
		case stateGameMenu:
			switch (act) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				menuSel--;
				// The in-game menu's selection runs 4..9 and wraps at both ends. It indexes
				// menuLabels[4..9], and the finger's y is 13 + 34*(menuSel - 4).
				if (menuSel == 3) {
					menuSel = 9;
				}
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				menuSel++;
				if (menuSel == 10) {
					menuSel = 4;
				}
				break;
			case selectKeyCode:
			case rightSoftKeyCode:
				// Entry 4 continues, 5 restarts the same level, 6 returns to the level list with
				// its cursor restored and the menu track, 7 toggles sound, 8 opens help and 9 goes
				// to the main menu.
				switch (menuSel) {
				case 4:
					menuSel = 4;
					state = statePlaying;
					break;
				case 5:
					resetBoard();
					state = statePlaying;
					break;
				case 6:
					cursorY = savedCursorY;
					playMusic(1, -1);
					state = stateLevelList;
					break;
				case 7:
					if (musicOn) {
						musicOn = false;
						pauseMusic();
					} else {
						musicOn = true;
						resumeMusic();
					}
					break;
				case 8: {
					String helpBody = helpTexts[0] + helpTexts[1] + helpTexts[2];
					wrapText(helpBody, 140, 184, 1);
					state = stateGameMenuHelp;
				}
					break;
				case 9:
					menuSel = 0;
					playMusic(1, -1);
					state = stateMainMenu;
					break;
				}
				break;
			case leftSoftKeyCode:
				menuSel = 4;
				state = statePlaying;
				break;
			}
			break;
		// Only flags are set here; run moves the cursor, and the selection is applied on the next
		// paint.
		case stateLevelList:
			switch (act) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				moveUp = true;
				break;
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				moveLeft = true;
				break;
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				moveRight = true;
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				moveDown = true;
				break;
			case selectKeyCode:
			case rightSoftKeyCode:
			case Canvas.KEY_NUM5:
				selectPressed = true;
				break;
			}
			break;
		case statePlaying:
			switch (act) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				moveUp = true;
				break;
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				moveLeft = true;
				break;
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				moveRight = true;
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				moveDown = true;
				break;
			// Select on a hovered tray slot takes that piece into the hand, select while holding
			// drops it at the previewed cell, and select elsewhere lifts the board piece under the
			// cursor.
			case selectKeyCode:
			case Canvas.KEY_NUM5:
				if (selectedSlot >= 0 && selectedSlot < 5) {
					consumePiece();
				} else if (selectedSlot >= 10 && selectedSlot < 15) {
					applyDrop();
				} else {
					pickUpPiece();
				}
				break;
			case leftSoftKeyCode:
				menuSel = 4;
				state = stateGameMenu;
				break;
			// With a piece held, key 0 puts it back: the cursor jumps to its tray slot, the slot
			// shows again and the piece returns to state 2, drawn off-screen at x −50. Held piece
			// 10 + k maps to tray slot k.
			case Canvas.KEY_NUM0: {
				if (selectedSlot >= 10 && selectedSlot < 15) {
					cursorX = pieceSlots[selectedSlot - 10].x + pieceSlots[selectedSlot - 10].width / 2;
					cursorY = pieceSlots[selectedSlot - 10].y + pieceSlots[selectedSlot - 10].height / 2;
					pieceSlots[selectedSlot - 10].shown = true;
					switch (selectedSlot) {
					case 10:
						blockPiece.state = 2;
						blockPiece.x = -50;
						break;
					case 11:
						barPiece.state = 2;
						barPiece.x = -50;
						break;
					case 12:
						stepPiece.state = 2;
						stepPiece.x = -50;
						break;
					case 13:
						hookPiece.state = 2;
						hookPiece.x = -50;
						break;
					case 14:
						quadPiece.state = 2;
						quadPiece.x = -50;
						break;
					}
				} else {
					// With nothing held, key 0 jumps the cursor to the next shown tray slot after
					// the hovered one (slot 0 when none is hovered). The loop needs at least one
					// shown slot to end.
					int next = (selectedSlot + 1) % 5;
					while (!pieceSlots[next].shown) {
						next = (next + 1) % 5;
					}
					cursorX = pieceSlots[next].x + pieceSlots[next].width / 2;
					cursorY = pieceSlots[next].y + pieceSlots[next].height / 2;
				}
				break;
			}
			}

			break;
		// Any key cuts the win or lose effect short and returns to the level list.
		case stateWinEffect:
		case stateLose:
			cursorY = savedCursorY;
			state = stateLevelList;
			break;
		}
	}

	/**
	 * 按键释放事件处理。
	 * Handle key release events.
	 */
	protected void keyReleased(int keyCode) {
		// Key codes map to actions as in keyPressed; only the direction flags are cleared here.
		int act = -1;
		int code = Math.abs(keyCode);
		if (keyCode < 0 && code != rightSoftKeyCode && code != leftSoftKeyCode && code != selectKeyCode) {
			act = getGameAction(keyCode);
		} else {
			act = code;
		}

		switch (act) {
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			moveUp = false;
			break;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			moveLeft = false;
			break;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			moveRight = false;
			break;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			moveDown = false;
			break;
		}
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * stepX moves cursorX and stepY moves cursorY. The cursor is clamped to x
	 * 0..164 and y 0..198.
	 */
	private void moveCursor(int stepX, int stepY) {
		if (moveUp) {
			cursorY -= stepY;
			if (cursorY < 0) {
				cursorY = 0;
			}
		}
		if (moveDown) {
			cursorY += stepY;
			if (cursorY > 198) {
				cursorY = 198;
			}
		}
		if (moveLeft) {
			cursorX -= stepX;
			if (cursorX < 0) {
				cursorX = 0;
			}
		}
		if (moveRight) {
			cursorX += stepX;
			if (cursorX > 164) {
				cursorX = 164;
			}
		}
	}

	/**
	 * The list scrolls only while the cursor is pinned at an edge and the key is held. Upward
	 * motion stops at 31. Downward motion stops when the portrait and shadow bottom meets the
	 * screen bottom: a 300 px portrait with a 20 px shadow stops at 208 − 320 = −112.
	 */
	private void scrollLevelList(int stepY) {
		if (cursorY <= 0 && moveUp) {
			listOffsets[category] += stepY;
			if (listOffsets[category] >= 31) {
				listOffsets[category] = 31;
			}
		}
		if (cursorY >= 198 && moveDown) {
			listOffsets[category] -= stepY;
			if (listOffsets[category] + portraitImage.getHeight() + portraitShadow.getHeight() <= screenHeight) {
				listOffsets[category] = screenHeight - portraitImage.getHeight() - portraitShadow.getHeight();
			}
		}
	}

	private void initCategoryTabs() {
		// Slot 17 gets a non-null placeholder so that the 13-level categories can hide it before
		// any 14-level list has filled it. The tabs are 32 px squares at x 23, 55, 87 and 119.
		listSlots[17] = new Cell(-1, -1, -1, -1, -1);
		for (int i = 0; i < 4; i++) {
			listSlots[i] = new Cell(23 + 32 * i, 0, 32, 32, i);
			listSlots[i].shown = true;
		}
	}

	private void resetTraySlots() {
		// Tray rectangles sit side by side at y 182, one per piece in the order block, bar, step,
		// hook, quad; each width fits its piece.
		pieceSlots[0] = new Cell(14, screenHeight - 26, 26, 20, 2);
		pieceSlots[1] = new Cell(41, screenHeight - 26, 38, 20, 2);
		pieceSlots[2] = new Cell(80, screenHeight - 26, 25, 20, 2);
		pieceSlots[3] = new Cell(106, screenHeight - 26, 20, 20, 2);
		pieceSlots[4] = new Cell(127, screenHeight - 26, 33, 20, 2);
		for (int i = 0; i < 5; i++) {
			pieceSlots[i].shown = true;
		}
	}

	private void clearPieceRefs() {
		if (barPiece != null) {
			barPiece = null;
		}
		if (blockPiece != null) {
			blockPiece = null;
		}
		if (stepPiece != null) {
			stepPiece = null;
		}
		if (hookPiece != null) {
			hookPiece = null;
		}
		if (quadPiece != null) {
			quadPiece = null;
		}
	}

	private void buildPieces() {
		// Each flag makes sure that only the first cell of each value, in row-major order, decides
		// that piece's orientation.
		boolean quadSet = false;
		boolean hookSet = false;
		boolean stepSet = false;
		boolean barSet = false;
		boolean blockSet = false;
		clearPieceRefs();
		// The first cell found is the shape's top-left cell on its top row, which is the same
		// anchor that the place methods and previews use. This keeps the chosen orientation and
		// the anchor consistent.
		for (int row = 0; row < boardRows; row++) {
			for (int col = 0; col < boardCols; col++) {
				// For the quad, a top row that reaches col + 3 means the four-cell row is on top
				// (pattern 0 or 1). The cell below the anchor then tells 0 from 1, and for 2
				// versus 3 the cell below and to the right decides.
				if (!quadSet && boardSolution[row][col] == 2) {
					quadSet = true;
					if (col + 3 < boardCols && boardSolution[row][col + 3] == 2) {
						if (boardSolution[row + 1][col] == 2) {
							quadPiece = new TriSprite(0, trayPieceImages[4], pieceImages[4]);
						} else {
							quadPiece = new TriSprite(1, trayPieceImages[4], pieceImages[4]);
						}
					} else {
						if (boardSolution[row + 1][col + 1] == 2) {
							quadPiece = new TriSprite(3, trayPieceImages[4], pieceImages[4]);
						} else {
							quadPiece = new TriSprite(2, trayPieceImages[4], pieceImages[4]);
						}
					}
				}
				// Hook, step and block each test the cell straight below the anchor: it belongs to
				// the piece only in the flipped layouts, whose lower rows extend to the left.
				if (!hookSet && boardSolution[row][col] == 3) {
					hookSet = true;
					if (boardSolution[row + 1][col] == 3) {
						hookPiece = new AltTriSprite(true, trayPieceImages[3], pieceImages[3]);
					} else {
						hookPiece = new AltTriSprite(false, trayPieceImages[3], pieceImages[3]);
					}
				}
				if (!stepSet && boardSolution[row][col] == 4) {
					stepSet = true;
					if (boardSolution[row + 1][col] == 4) {
						stepPiece = new VerticalTriSprite(true, trayPieceImages[2], pieceImages[2]);
					} else {
						stepPiece = new VerticalTriSprite(false, trayPieceImages[2], pieceImages[2]);
					}
				}
				if (!barSet && boardSolution[row][col] == 5) {
					barSet = true;
					barPiece = new RowSprite(trayPieceImages[1], pieceImages[1]);
				}
				if (!blockSet && boardSolution[row][col] == 6) {
					blockSet = true;
					if (boardSolution[row + 1][col] == 6) {
						blockPiece = new FlippedTriSprite(true, trayPieceImages[0], pieceImages[0]);
					} else {
						blockPiece = new FlippedTriSprite(false, trayPieceImages[0], pieceImages[0]);
					}
				}
			}
		}
	}

	private void drawGrid(Graphics g) {
		// drawIndex counts non-zero cells drawn so far and filledCount counts cells that hold a
		// piece.
		int drawIndex = 0;
		int filledCount = 0;
		for (int row = 0; row < boardRows; row++) {
			for (int col = 0; col < boardCols; col++) {
				// With five six-cell pieces, 30 filled cells means every piece is on the board.
				// The check runs only while state is playing, so it fires once.
				if (boardCells[row][col] > 1) {
					filledCount++;
					// 30 个格子全部填满即过关 / all 30 cells filled clears the level
					if (state == statePlaying && filledCount == 30) {
						levelCleared[levelIndex] = 1;
						saveProgress();
						// The thresholds are half (45000) and a quarter (22500) of the 90000 ms
						// limit. faceIndex 5..7 picks the matching face in drawFace.
						if (timeLeftMs >= 45000) {
							faceIndex = 5;
							hintText = winTexts[0];
						} else {
							if (timeLeftMs < 45000 && timeLeftMs >= 22500) {
								faceIndex = 6;
								hintText = winTexts[1];
							} else {
								faceIndex = 7;
								hintText = winTexts[2];
							}
						}
						hintX = 104;
						cursorY = 0;
						playMusic(3, 1);
						state = stateWinEffect;
						return;
					}
				}
				if (boardCells[row][col] > 0) {
					drawIndex++;
					// pieceImages strips are 26 px wide, which is two 13 px cells, so only
					// every odd-numbered occupied cell draws one and it also covers its right-hand
					// neighbour. The count runs on across rows, so each row must hold an even
					// number of non-zero cells. The strip slot is 6 minus the cell value: 1
					// (empty) uses slot 5, 2 uses slot 4 and 6 uses slot 0.
					if (drawIndex % 2 == 1) {
						g.drawImage(pieceImages[6 - boardCells[row][col]], boardLeft + 13 * col,
								boardTop + 10 * row, 0);
					}
				}
			}
		}
	}

	private int drawTrayPieces(Graphics g) {
		// A held piece (state 1) is not drawn in the tray. Its index and slot 10 + index are
		// recorded instead; if more than one were held, the last checked (quad) would win.
		int drawn = -1;
		if (barPiece.state == 2) {
			barPiece.drawBase(g);
		} else if (barPiece.state == 1) {
			drawn = 1;
			selectedSlot = 11;
		}
		if (blockPiece.state == 2) {
			blockPiece.drawBase(g);
		} else if (blockPiece.state == 1) {
			drawn = 0;
			selectedSlot = 10;
		}
		if (stepPiece.state == 2) {
			stepPiece.drawBase(g);
		} else if (stepPiece.state == 1) {
			drawn = 2;
			selectedSlot = 12;
		}
		if (hookPiece.state == 2) {
			hookPiece.drawBase(g);
		} else if (hookPiece.state == 1) {
			drawn = 3;
			selectedSlot = 13;
		}
		if (quadPiece.state == 2) {
			quadPiece.drawBase(g);
		} else if (quadPiece.state == 1) {
			drawn = 4;
			selectedSlot = 14;
		}
		// The red box marks the hovered tray slot, which is set only while nothing is held.
		if (selectedSlot >= 0 && selectedSlot <= 4) {
			g.setColor(255, 0, 0);
			g.drawRect(pieceSlots[selectedSlot].x, pieceSlots[selectedSlot].y, pieceSlots[selectedSlot].width,
					pieceSlots[selectedSlot].height);
		}
		return drawn;
	}

	private void drawPieceByIndex(Graphics g, int drawIndex) {
		// Index order 0 block, 1 bar, 2 step, 3 hook, 4 quad matches the tray slot order.
		switch (drawIndex) {
		case 0:
			blockPiece.drawAt(g, cursorX, cursorY);
			break;
		case 1:
			barPiece.drawAt(g, cursorX, cursorY);
			break;
		case 2:
			stepPiece.drawAt(g, cursorX, cursorY);
			break;
		case 3:
			hookPiece.drawAt(g, cursorX, cursorY);
			break;
		case 4:
			quadPiece.drawAt(g, cursorX, cursorY);
			break;
		}
	}

	private void resetBoard() {
		// Restarting a round empties every playable cell (anything above 0 becomes 1), returns
		// every piece to the tray and resets the clock and idle timer.
		timeLeftMs = timeLimitMs;
		for (int row = 0; row < boardRows; row++) {
			for (int col = 0; col < boardCols; col++) {
				if (boardCells[row][col] > 0) {
					boardCells[row][col] = 1;
				}
			}
		}
		barPiece.state = 2;
		blockPiece.state = 2;
		stepPiece.state = 2;
		hookPiece.state = 2;
		quadPiece.state = 2;
		resetTraySlots();
		cursorX = 16;
		cursorY = 192;
		faceIndex = 2;
		timerStart = now();
		hintText = "";
	}

	private void drawDropPreview(Graphics g) {
		// The preview anchor is cleared at the start of every frame, so applyDrop sees a fit only
		// when this frame's preview found one.
		int previewRow = -1;
		int previewCol = -1;
		selRow = -1;
		selCol = -1;
		g.setColor(255, 0, 0);
		switch (selectedSlot) {
		case 10: {
			int col;
			int row;
			if (blockPiece.flipped) {
				// Pixel to cell: col = (x − 5)/13 and row = (y − 50)/10; x 44 gives col 3. Flipped
				// block, step and hook layouts put the anchor 1, 2 and 1 columns right of the
				// shape's left edge, which explains the offsets. Division truncates toward zero,
				// so x from −7 to 17 all give col 0.
				col = (blockPiece.x - boardLeft) / 13 + 1;
				row = (blockPiece.y - boardTop) / 10;
			} else {
				col = (blockPiece.x - boardLeft) / 13;
				row = (blockPiece.y - boardTop) / 10;
			}
			if (row >= 0 && row < boardRows && col >= 0 && col < boardCols) {
				drawBlockPreview(g, row, col);
			}
		}
			break;
		case 11: {
			int col = (barPiece.x - boardLeft) / 13;
			int row = (barPiece.y - boardTop) / 10;
			if (row >= 0 && row < boardRows && col >= 0 && col < boardCols) {
				drawBarPreview(g, row, col);
			}
		}
			break;
		case 12: {
			int col;
			int row;
			if (stepPiece.flipped) {
				col = (stepPiece.x - boardLeft) / 13 + 2;
				row = (stepPiece.y - boardTop) / 10;
			} else {
				col = (stepPiece.x - boardLeft) / 13;
				row = (stepPiece.y - boardTop) / 10;
			}
			if (row >= 0 && row < boardRows && col >= 0 && col < boardCols) {
				drawStepPreview(g, row, col);
			}
		}
			break;
		case 13: {
			int col;
			int row;
			if (hookPiece.flipped) {
				col = (hookPiece.x - boardLeft) / 13 + 1;
				row = (hookPiece.y - boardTop) / 10;
			} else {
				col = (hookPiece.x - boardLeft) / 13;
				row = (hookPiece.y - boardTop) / 10;
			}
			if (row >= 0 && row < boardRows && col >= 0 && col < boardCols) {
				drawHookPreview(g, row, col);
			}
		}
			break;
		// Quad anchors lie 1 column in (pattern 0) or 3 columns in (pattern 2) from the left edge;
		// patterns 1 and 3 start at the left edge.
		case 14:
			switch (quadPiece.pattern) {
			case 0:
				previewCol = (quadPiece.x - boardLeft) / 13 + 1;
				previewRow = (quadPiece.y - boardTop) / 10;
				break;
			case 1:
			case 3:
				previewCol = (quadPiece.x - boardLeft) / 13;
				previewRow = (quadPiece.y - boardTop) / 10;
				break;
			case 2:
				previewCol = (quadPiece.x - boardLeft) / 13 + 3;
				previewRow = (quadPiece.y - boardTop) / 10;
				break;
			}
			if (previewRow >= 0 && previewRow < boardRows && previewCol >= 0 && previewCol < boardCols) {
				drawQuadPreview(g, previewRow, previewCol);
			}
			break;
		default:
			// When a tray slot is hovered nothing is outlined; otherwise the placed piece under
			// the cursor tip is outlined from its stored anchor.
			if (selectedSlot >= 0 && (selectedSlot <= 4 || selectedSlot >= 10) && selectedSlot <= 14) {
				return;
			}
			// The +1 matches the cursor tip offset used by findHoveredSlot and pickUpPiece.
			int col = (cursorX + 1 - boardLeft) / 13;
			int row = (cursorY + 1 - boardTop) / 10;
			if (row >= 0 && row < boardRows && col >= 0 && col < boardCols) {
				switch (boardCells[row][col]) {
				case 2:
					drawQuadOutline(g, quadCell[0], quadCell[1], quadPiece.pattern);
					break;
				case 3:
					drawHookOutline(g, hookCell[0], hookCell[1], hookPiece.flipped);
					break;
				case 4:
					drawStepOutline(g, stepCell[0], stepCell[1], stepPiece.flipped);
					break;
				case 5:
					drawBarOutline(g, barCell[0], barCell[1]);
					break;
				case 6:
					drawBlockOutline(g, blockCell[0], blockCell[1], blockPiece.flipped);
					break;
				default:
					break;
				}
			}
			break;
		}
	}

	private void drawBarPreview(Graphics g, int row, int col) {
		// Cells are drawn in pairs, so an even count of occupied cells up to col means col is the
		// right half of a pair and the anchor moves one left. For example with occupied cells from
		// column 0, col 3 gives a count of 4, so the anchor becomes 2.
		int ownedCount = 0;
		for (int i = 0; i <= col; i++) {
			if (boardCells[row][i] > 0) {
				ownedCount++;
			}
		}
		if (ownedCount % 2 == 0 && boardCells[row][col] > 0) {
			col--;
		}
		// The bar occupies six cells in one row from col. The outline and selRow/selCol are set
		// only when the tested cells are all empty.
		if (row >= 0 && row < boardRows && col >= 0 && col + 5 < boardCols && boardCells[row][col] == 1
				&& boardCells[row][col + 2] == 1 && boardCells[row][col + 4] == 1 && boardCells[row][col + 5] == 1) {
			selRow = row;
			selCol = col;
			drawBarOutline(g, row, col);
		}
	}

	private void drawBlockPreview(Graphics g, int row, int col) {
		int ownedCount = 0;
		for (int i = 0; i <= col; i++) {
			if (boardCells[row][i] > 0) {
				ownedCount++;
			}
		}
		if (ownedCount % 2 == 0 && boardCells[row][col] > 0) {
			col--;
		}
		// Unflipped block: four cells on top from col with two below at col + 1 and col + 2.
		// Flipped: two on top with four below from col − 1.
		if (blockPiece.flipped) {
			if (row >= 0 && row + 1 < boardRows && col - 1 >= 0 && col + 2 < boardCols && boardCells[row][col] == 1
					&& boardCells[row][col + 1] == 1 && boardCells[row + 1][col - 1] == 1
					&& boardCells[row + 1][col + 2] == 1) {
				selRow = row;
				selCol = col;
				drawBlockOutline(g, row, col, blockPiece.flipped);
			}
		} else {
			if (row >= 0 && row + 1 < boardRows && col >= 0 && col + 3 < boardCols && boardCells[row][col] == 1
					&& boardCells[row][col + 2] == 1 && boardCells[row][col + 3] == 1 && boardCells[row + 1][col + 1] == 1) {
				selRow = row;
				selCol = col;
				drawBlockOutline(g, row, col, blockPiece.flipped);
			}
		}
	}

	private void drawStepPreview(Graphics g, int row, int col) {
		int ownedCount = 0;
		for (int i = 0; i <= col; i++) {
			if (boardCells[row][i] > 0) {
				ownedCount++;
			}
		}
		if (ownedCount % 2 == 0 && boardCells[row][col] > 0) {
			col--;
		}
		// Unflipped step descends one column right per row over three rows; flipped descends one
		// column left per row.
		if (stepPiece.flipped) {
			if (row >= 0 && row + 2 < boardRows && col - 2 >= 0 && col + 1 < boardCols && boardCells[row][col] == 1
					&& boardCells[row + 1][col - 1] == 1 && boardCells[row + 1][col] == 1
					&& boardCells[row + 2][col - 2] == 1) {
				selRow = row;
				selCol = col;
				drawStepOutline(g, row, col, stepPiece.flipped);
			}
		} else {
			if (row >= 0 && row + 2 < boardRows && col >= 0 && col + 3 < boardCols && boardCells[row][col] == 1
					&& boardCells[row + 1][col + 1] == 1 && boardCells[row + 2][col + 2] == 1
					&& boardCells[row + 2][col + 3] == 1) {
				selRow = row;
				selCol = col;
				drawStepOutline(g, row, col, stepPiece.flipped);
			}
		}
	}

	private void drawHookPreview(Graphics g, int row, int col) {
		int ownedCount = 0;
		for (int i = 0; i <= col; i++) {
			if (boardCells[row][i] > 0) {
				ownedCount++;
			}
		}
		if (ownedCount % 2 == 0 && boardCells[row][col] > 0) {
			col--;
		}
		// Hook rows are two, two and two cells. The middle row is shifted right by one when
		// unflipped and left by one when flipped.
		if (hookPiece.flipped) {
			if (row >= 0 && row + 2 < boardRows && col - 1 >= 0 && col + 1 < boardCols && boardCells[row][col] == 1
					&& boardCells[row + 1][col - 1] == 1 && boardCells[row + 2][col] == 1
					&& boardCells[row + 2][col + 1] == 1) {
				selRow = row;
				selCol = col;
				drawHookOutline(g, row, col, hookPiece.flipped);
			}
		} else {
			if (row >= 0 && row + 2 < boardRows && col >= 0 && col + 2 < boardCols && boardCells[row][col] == 1
					&& boardCells[row + 1][col + 2] == 1 && boardCells[row + 2][col] == 1
					&& boardCells[row + 2][col + 1] == 1) {
				selRow = row;
				selCol = col;
				drawHookOutline(g, row, col, hookPiece.flipped);
			}
		}
	}

	private void drawQuadPreview(Graphics g, int row, int col) {
		int ownedCount = 0;
		for (int i = 0; i <= col; i++) {
			if (boardCells[row][i] > 0) {
				ownedCount++;
			}
		}
		if (ownedCount % 2 == 0 && boardCells[row][col] > 0) {
			col--;
		}
		// Each pattern pairs a two-cell row with a four-cell row, differing in which row is on top
		// and which way the offset runs; the bounds checks match placeQuad.
		switch (quadPiece.pattern) {
		case 0:
			if (row >= 0 && row + 1 < boardRows && col - 1 >= 0 && col + 3 < boardCols && boardCells[row][col] == 1
					&& boardCells[row][col + 2] == 1 && boardCells[row][col + 3] == 1
					&& boardCells[row + 1][col - 1] == 1) {
				selRow = row;
				selCol = col;
				drawQuadOutline(g, row, col, quadPiece.pattern);
			}
			break;
		case 1:
			if (row >= 0 && row + 1 < boardRows && col >= 0 && col + 4 < boardCols && boardCells[row][col] == 1
					&& boardCells[row][col + 2] == 1 && boardCells[row + 1][col + 3] == 1
					&& boardCells[row + 1][col + 4] == 1) {
				selRow = row;
				selCol = col;
				drawQuadOutline(g, row, col, quadPiece.pattern);
			}
			break;
		case 2:
			if (row >= 0 && row + 1 < boardRows && col - 3 >= 0 && col + 1 < boardCols && boardCells[row][col] == 1
					&& boardCells[row][col + 1] == 1 && boardCells[row + 1][col - 3] == 1
					&& boardCells[row + 1][col - 1] == 1) {
				selRow = row;
				selCol = col;
				drawQuadOutline(g, row, col, quadPiece.pattern);
			}
			break;
		case 3:
			if (row >= 0 && row + 1 < boardRows && col >= 0 && col + 4 < boardCols && boardCells[row][col] == 1
					&& boardCells[row + 1][col + 1] == 1 && boardCells[row + 1][col + 3] == 1
					&& boardCells[row + 1][col + 4] == 1) {
				selRow = row;
				selCol = col;
				drawQuadOutline(g, row, col, quadPiece.pattern);
			}
			break;
		}
	}

	private void drawBarOutline(Graphics g, int row, int col) {
		// A bar outline is one 78 × 10 rectangle, six 13 px cells wide. The negative anchor values
		// stored for a piece off the board draw nothing.
		if (row >= 0 && col >= 0) {
			g.drawRect(boardLeft + 13 * col, boardTop + 10 * row, 78, 10);
		}
	}

	private void drawBlockOutline(Graphics g, int row, int col, boolean flipped) {
		// Lines trace the shape's outer edge along cell borders, built from the same (5 + 13*col,
		// 50 + 10*row) mapping as drawGrid.
		if (row >= 0 && col >= 0) {
			if (flipped) {
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row,
						boardLeft + 13 * (col + 2), boardTop + 10 * row);
				g.drawLine(boardLeft + 13 * (col - 1), boardTop + 10 * (row + 1),
						boardLeft + 13 * col, boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 2), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 3), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col - 1), boardTop + 10 * (row + 2),
						boardLeft + 13 * (col + 3), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row, boardLeft + 13 * col,
						boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 2), boardTop + 10 * row,
						boardLeft + 13 * (col + 2), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col - 1), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col - 1), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * (col + 3), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 3), boardTop + 10 * (row + 2));
			} else {
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row,
						boardLeft + 13 * (col + 4), boardTop + 10 * row);
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 1), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 3), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 4), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 1), boardTop + 10 * (row + 2),
						boardLeft + 13 * (col + 3), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row, boardLeft + 13 * col,
						boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 4), boardTop + 10 * row,
						boardLeft + 13 * (col + 4), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 1), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 1), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * (col + 3), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 3), boardTop + 10 * (row + 2));
			}
		}
	}

	private void drawStepOutline(Graphics g, int row, int col, boolean flipped) {
		// The loop draws the two side edges and the joining top and bottom edges for each of the
		// three staggered rows; the two extra lines close the top and bottom ends.
		if (row >= 0 && col >= 0) {
			if (flipped) {
				for (int i = 0; i < 3; i++) {
					g.drawLine(boardLeft + 13 * (col - i), boardTop + 10 * (row + i),
							boardLeft + 13 * (col - i), boardTop + 10 * (row + (1 + i)));
					g.drawLine(boardLeft + 13 * (col + 2 - i), boardTop + 10 * (row + i),
							boardLeft + 13 * (col + 2 - i), boardTop + 10 * (row + (1 + i)));
					g.drawLine(boardLeft + 13 * (col - i), boardTop + 10 * (row + i),
							boardLeft + 13 * (col + 1 - i), boardTop + 10 * (row + i));
					g.drawLine(boardLeft + 13 * (col + 1 - i), boardTop + 10 * (row + (1 + i)),
							boardLeft + 13 * (col + 2 - i), boardTop + 10 * (row + (1 + i)));
				}
				g.drawLine(boardLeft + 13 * (col + 1), boardTop + 10 * row,
						boardLeft + 13 * (col + 2), boardTop + 10 * row);
				g.drawLine(boardLeft + 13 * (col - 2), boardTop + 10 * (row + 3),
						boardLeft + 13 * (col - 1), boardTop + 10 * (row + 3));
			} else {
				for (int i = 0; i < 3; i++) {
					g.drawLine(boardLeft + 13 * (col + i), boardTop + 10 * (row + i),
							boardLeft + 13 * (col + i), boardTop + 10 * (row + (1 + i)));
					g.drawLine(boardLeft + 13 * (col + 2 + i), boardTop + 10 * (row + i),
							boardLeft + 13 * (col + 2 + i), boardTop + 10 * (row + (1 + i)));
					g.drawLine(boardLeft + 13 * (col + i), boardTop + 10 * (row + (1 + i)),
							boardLeft + 13 * (col + 1 + i), boardTop + 10 * (row + (1 + i)));
					g.drawLine(boardLeft + 13 * (col + 1 + i), boardTop + 10 * (row + i),
							boardLeft + 13 * (col + 2 + i), boardTop + 10 * (row + i));
				}
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row, boardLeft + 13 * (col + 1),
						boardTop + 10 * row);
				g.drawLine(boardLeft + 13 * (col + 3), boardTop + 10 * (row + 3),
						boardLeft + 13 * (col + 4), boardTop + 10 * (row + 3));
			}
		}
	}

	private void drawHookOutline(Graphics g, int row, int col, boolean flipped) {
		// The outline follows the hook's three rows: horizontal edges at row boundaries 0..3 and
		// side edges for each row's pair of cells.
		if (row >= 0 && col >= 0) {
			if (flipped) {
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row,
						boardLeft + 13 * (col + 2), boardTop + 10 * row);
				g.drawLine(boardLeft + 13 * (col - 1), boardTop + 10 * (row + 1),
						boardLeft + 13 * col, boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 1), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 2), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col - 1), boardTop + 10 * (row + 2),
						boardLeft + 13 * col, boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * (col + 1), boardTop + 10 * (row + 2),
						boardLeft + 13 * (col + 2), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * (row + 3),
						boardLeft + 13 * (col + 2), boardTop + 10 * (row + 3));
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row, boardLeft + 13 * col,
						boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 2), boardTop + 10 * row,
						boardLeft + 13 * (col + 2), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col - 1), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col - 1), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * (col + 1), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 1), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * (row + 2),
						boardLeft + 13 * col, boardTop + 10 * (row + 3));
				g.drawLine(boardLeft + 13 * (col + 2), boardTop + 10 * (row + 2),
						boardLeft + 13 * (col + 2), boardTop + 10 * (row + 3));
			} else {
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row,
						boardLeft + 13 * (col + 2), boardTop + 10 * row);
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 1), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 2), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 3), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * (row + 2),
						boardLeft + 13 * (col + 1), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * (col + 2), boardTop + 10 * (row + 2),
						boardLeft + 13 * (col + 3), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * (row + 3),
						boardLeft + 13 * (col + 2), boardTop + 10 * (row + 3));
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row, boardLeft + 13 * col,
						boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 2), boardTop + 10 * row,
						boardLeft + 13 * (col + 2), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 1), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 1), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * (col + 3), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 3), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * (row + 2),
						boardLeft + 13 * col, boardTop + 10 * (row + 3));
				g.drawLine(boardLeft + 13 * (col + 2), boardTop + 10 * (row + 2),
						boardLeft + 13 * (col + 2), boardTop + 10 * (row + 3));
			}
		}
	}

	private void drawQuadOutline(Graphics g, int row, int col, byte pattern) {
		// Only the outer edges of the four patterns are traced; pattern numbers and shapes match
		// placeQuad.
		if (row >= 0 && col >= 0) {
			switch (pattern) {
			case 0:
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row,
						boardLeft + 13 * (col + 4), boardTop + 10 * row);
				g.drawLine(boardLeft + 13 * (col - 1), boardTop + 10 * (row + 1),
						boardLeft + 13 * col, boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 1), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 4), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col - 1), boardTop + 10 * (row + 2),
						boardLeft + 13 * (col + 1), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row, boardLeft + 13 * col,
						boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 4), boardTop + 10 * row,
						boardLeft + 13 * (col + 4), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col - 1), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col - 1), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * (col + 1), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 1), boardTop + 10 * (row + 2));
				break;
			case 1:
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row,
						boardLeft + 13 * (col + 4), boardTop + 10 * row);
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 3), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 4), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 5), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 3), boardTop + 10 * (row + 2),
						boardLeft + 13 * (col + 5), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row, boardLeft + 13 * col,
						boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 4), boardTop + 10 * row,
						boardLeft + 13 * (col + 4), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 3), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 3), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * (col + 5), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 5), boardTop + 10 * (row + 2));
				break;
			case 2:
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row,
						boardLeft + 13 * (col + 2), boardTop + 10 * row);
				g.drawLine(boardLeft + 13 * (col - 3), boardTop + 10 * (row + 1),
						boardLeft + 13 * col, boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 1), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 2), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col - 3), boardTop + 10 * (row + 2),
						boardLeft + 13 * (col + 1), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row, boardLeft + 13 * col,
						boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 2), boardTop + 10 * row,
						boardLeft + 13 * (col + 2), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col - 3), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col - 3), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * (col + 1), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 1), boardTop + 10 * (row + 2));
				break;
			case 3:
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row,
						boardLeft + 13 * (col + 2), boardTop + 10 * row);
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 1), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 2), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 5), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 1), boardTop + 10 * (row + 2),
						boardLeft + 13 * (col + 5), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * col, boardTop + 10 * row, boardLeft + 13 * col,
						boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 2), boardTop + 10 * row,
						boardLeft + 13 * (col + 2), boardTop + 10 * (row + 1));
				g.drawLine(boardLeft + 13 * (col + 1), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 1), boardTop + 10 * (row + 2));
				g.drawLine(boardLeft + 13 * (col + 5), boardTop + 10 * (row + 1),
						boardLeft + 13 * (col + 5), boardTop + 10 * (row + 2));
				break;
			}
		}
	}

	private void applyDrop() {
		// Uses the anchor that the last preview found. If nothing fitted it is -1 and the range
		// test fails, so select does nothing.
		int row = selRow;
		int col = selCol;
		switch (selectedSlot) {
		case 10:
			// On a fit: a sound effect plays once, feedback text is chosen, the hand is emptied
			// and the piece moves to board state 0.
			if (row >= 0 && row < boardRows && col >= 0 && col < boardCols
					&& placeBlock(true, row, col, blockPiece.flipped)) {
				playMusic(2, 1);
				dropFeedback();
				selectedSlot = -1;
				blockPiece.state = 0;
			}
			break;
		case 11:
			if (row >= 0 && row < boardRows && col >= 0 && col < boardCols && placeBar(true, row, col)) {
				playMusic(2, 1);
				dropFeedback();
				selectedSlot = -1;
				barPiece.state = 0;
			}
			break;
		case 12:
			if (row >= 0 && row < boardRows && col >= 0 && col < boardCols
					&& placeStep(true, row, col, stepPiece.flipped)) {
				playMusic(2, 1);
				dropFeedback();
				selectedSlot = -1;
				stepPiece.state = 0;
			}
			break;
		case 13:
			if (row >= 0 && row < boardRows && col >= 0 && col < boardCols
					&& placeHook(true, row, col, hookPiece.flipped)) {
				playMusic(2, 1);
				dropFeedback();
				selectedSlot = -1;
				hookPiece.state = 0;
			}
			break;
		case 14:
			if (row >= 0 && row < boardRows && col >= 0 && col < boardCols
					&& placeQuad(true, row, col, quadPiece.pattern)) {
				playMusic(2, 1);
				dropFeedback();
				selectedSlot = -1;
				quadPiece.state = 0;
			}
			break;
		}
	}

	private void dropFeedback() {
		// Math.abs of Integer.MIN_VALUE stays negative, giving rand −48, which falls through to
		// the last branch. Otherwise 0..49 (50%) gives tip 0, 50..79 (30%) tip 1 and 80..99 (20%)
		// tip 2.
		int rand = Math.abs(random.nextInt()) % 100;
		timerStart = now();
		hintX = 104;
		// Placing resets the idle timer, so the nagging hints start over.
		if (rand >= 0 && rand < 50) {
			faceIndex = 4;
			hintText = tipTexts[0];
		} else if (rand >= 50 && rand < 80) {
			faceIndex = 3;
			hintText = tipTexts[1];
		} else {
			faceIndex = 6;
			hintText = tipTexts[2];
		}
	}

	private void pickUpPiece() {
		// Reads the value of the cell under the cursor tip and lifts the whole piece of that value
		// through its stored anchor, not the touched cell.
		int col = (cursorX + 1 - boardLeft) / 13;
		int row = (cursorY + 1 - boardTop) / 10;
		if (row >= 0 && row < boardRows && col >= 0 && col < boardCols) {
			// Lifting uses the place method with place false, which requires the tested cells to
			// still hold the piece value. On success the piece becomes held (state 1) and its
			// anchor is cleared.
			switch (boardCells[row][col]) {
			case 2:
				if (placeQuad(false, quadCell[0], quadCell[1], quadPiece.pattern)) {
					pickUpFeedback();
					quadPiece.state = 1;
					quadCell[0] = -1;
					quadCell[1] = -1;
				}
				break;
			case 3:
				if (placeHook(false, hookCell[0], hookCell[1], hookPiece.flipped)) {
					pickUpFeedback();
					hookPiece.state = 1;
					hookCell[0] = -1;
					hookCell[1] = -1;
				}
				break;
			case 4:
				if (placeStep(false, stepCell[0], stepCell[1], stepPiece.flipped)) {
					pickUpFeedback();
					stepPiece.state = 1;
					stepCell[0] = -1;
					stepCell[1] = -1;
				}
				break;
			case 5:
				if (placeBar(false, barCell[0], barCell[1])) {
					pickUpFeedback();
					barPiece.state = 1;
					barCell[0] = -1;
					barCell[1] = -1;
				}
				break;
			case 6:
				if (placeBlock(false, blockCell[0], blockCell[1], blockPiece.flipped)) {
					pickUpFeedback();
					blockPiece.state = 1;
					blockCell[0] = -1;
					blockCell[1] = -1;
				}
				break;
			}
		}
	}

	private void pickUpFeedback() {
		// Same random split as dropFeedback, but with the fail texts, and the idle timer is left
		// running.
		int rand = Math.abs(random.nextInt()) % 100;
		hintX = 104;
		if (rand >= 0 && rand < 50) {
			faceIndex = 4;
			hintText = failTexts[0];
		} else if (rand >= 50 && rand < 80) {
			faceIndex = 3;
			hintText = failTexts[1];
		} else {
			faceIndex = 1;
			hintText = failTexts[2];
		}
	}

	private boolean placeBar(boolean place, int row, int col) {
		boolean placed = false;
		int newValue;
		int expectedValue;
		// true places the bar on empty cells (1 becomes 5); false lifts it back (5 becomes
		// 1). Each piece covers six cells, and the fit test reads four of them.
		if (place) {
			newValue = 5;
			expectedValue = 1;
		} else {
			newValue = 1;
			expectedValue = 5;
		}
		// Cells are checked against expectedValue before any write, so a failed test leaves the
		// board unchanged.
		if (row >= 0 && row < boardRows && col >= 0 && col + 5 < boardCols && boardCells[row][col] == expectedValue
				&& boardCells[row][col + 2] == expectedValue && boardCells[row][col + 4] == expectedValue
				&& boardCells[row][col + 5] == expectedValue) {
			boardCells[row][col] = newValue;
			boardCells[row][col + 1] = newValue;
			boardCells[row][col + 2] = newValue;
			boardCells[row][col + 3] = newValue;
			boardCells[row][col + 4] = newValue;
			boardCells[row][col + 5] = newValue;
			placed = true;
			if (place) {
				barCell[0] = row;
				barCell[1] = col;
			} else {
				barCell[0] = -1;
				barCell[1] = -1;
			}
		}
		// After any successful change the preview anchor and the piece's position are reset, which
		// stops the preview from offering the same anchor again.
		if (placed) {
			selRow = -1;
			selCol = -1;
			barPiece.x = -1;
			barPiece.y = -1;
		}
		return placed;
	}

	private boolean placeBlock(boolean place, int row, int col, boolean flipped) {
		boolean placed = false;
		int newValue;
		int expectedValue;
		// Block uses value 6: true places it on empty cells, false lifts it back to 1.
		if (place) {
			newValue = 6;
			expectedValue = 1;
		} else {
			newValue = 1;
			expectedValue = 6;
		}
		// Flipped block: two cells on top at col and col + 1, four below from col − 1 to col + 2.
		if (flipped) {
			if (row >= 0 && row + 1 < boardRows && col - 1 >= 0 && col + 2 < boardCols
					&& boardCells[row][col] == expectedValue && boardCells[row][col + 1] == expectedValue
					&& boardCells[row + 1][col - 1] == expectedValue && boardCells[row + 1][col + 2] == expectedValue) {
				boardCells[row][col] = newValue;
				boardCells[row][col + 1] = newValue;
				boardCells[row + 1][col - 1] = newValue;
				boardCells[row + 1][col] = newValue;
				boardCells[row + 1][col + 1] = newValue;
				boardCells[row + 1][col + 2] = newValue;
				placed = true;
				if (place) {
					blockCell[0] = row;
					blockCell[1] = col;
				} else {
					blockCell[0] = -1;
					blockCell[1] = -1;
				}
			}
		} else {
			if (row >= 0 && row + 1 < boardRows && col >= 0 && col + 3 < boardCols
					&& boardCells[row][col] == expectedValue && boardCells[row][col + 2] == expectedValue
					&& boardCells[row][col + 3] == expectedValue && boardCells[row + 1][col + 1] == expectedValue) {
				boardCells[row][col] = newValue;
				boardCells[row][col + 1] = newValue;
				boardCells[row][col + 2] = newValue;
				boardCells[row][col + 3] = newValue;
				boardCells[row + 1][col + 1] = newValue;
				boardCells[row + 1][col + 2] = newValue;
				placed = true;
				if (place) {
					blockCell[0] = row;
					blockCell[1] = col;
				} else {
					blockCell[0] = -1;
					blockCell[1] = -1;
				}
			}
		}
		if (placed) {
			selRow = -1;
			selCol = -1;
			blockPiece.x = -1;
			blockPiece.y = -1;
		}
		return placed;
	}

	private boolean placeStep(boolean place, int row, int col, boolean flipped) {
		boolean placed = false;
		int newValue;
		int expectedValue;
		if (place) {
			newValue = 4;
			expectedValue = 1;
		} else {
			newValue = 1;
			expectedValue = 4;
		}
		// Flipped step: pairs at (row, col), (row + 1, col − 1) and (row + 2, col − 2), each pair
		// extending one cell right.
		if (flipped) {
			if (row >= 0 && row + 2 < boardRows && col - 2 >= 0 && col + 1 < boardCols
					&& boardCells[row][col] == expectedValue && boardCells[row + 1][col - 1] == expectedValue
					&& boardCells[row + 1][col] == expectedValue && boardCells[row + 2][col - 2] == expectedValue) {
				boardCells[row][col] = newValue;
				boardCells[row][col + 1] = newValue;
				boardCells[row + 1][col - 1] = newValue;
				boardCells[row + 1][col] = newValue;
				boardCells[row + 2][col - 2] = newValue;
				boardCells[row + 2][col - 1] = newValue;
				placed = true;
				if (place) {
					stepCell[0] = row;
					stepCell[1] = col;
				} else {
					stepCell[0] = -1;
					stepCell[1] = -1;
				}
			}
		} else {
			if (row >= 0 && row + 2 < boardRows && col >= 0 && col + 3 < boardCols
					&& boardCells[row][col] == expectedValue && boardCells[row + 1][col + 1] == expectedValue
					&& boardCells[row + 2][col + 2] == expectedValue && boardCells[row + 2][col + 3] == expectedValue) {
				boardCells[row][col] = newValue;
				boardCells[row][col + 1] = newValue;
				boardCells[row + 1][col + 1] = newValue;
				boardCells[row + 1][col + 2] = newValue;
				boardCells[row + 2][col + 2] = newValue;
				boardCells[row + 2][col + 3] = newValue;
				placed = true;
				if (place) {
					stepCell[0] = row;
					stepCell[1] = col;
				} else {
					stepCell[0] = -1;
					stepCell[1] = -1;
				}
			}
		}
		if (placed) {
			selRow = -1;
			selCol = -1;
			stepPiece.x = -1;
			stepPiece.y = -1;
		}
		return placed;
	}

	private boolean placeHook(boolean place, int row, int col, boolean flipped) {
		boolean placed = false;
		int newValue;
		int expectedValue;
		if (place) {
			newValue = 3;
			expectedValue = 1;
		} else {
			newValue = 1;
			expectedValue = 3;
		}
		// Flipped hook: top pair at col, middle pair at col − 1, bottom pair at col. Unflipped
		// shifts the middle pair to col + 1.
		if (flipped) {
			if (row >= 0 && row + 2 < boardRows && col - 1 >= 0 && col + 1 < boardCols
					&& boardCells[row][col] == expectedValue && boardCells[row + 1][col - 1] == expectedValue
					&& boardCells[row + 2][col] == expectedValue && boardCells[row + 2][col + 1] == expectedValue) {
				boardCells[row][col] = newValue;
				boardCells[row][col + 1] = newValue;
				boardCells[row + 1][col - 1] = newValue;
				boardCells[row + 1][col] = newValue;
				boardCells[row + 2][col] = newValue;
				boardCells[row + 2][col + 1] = newValue;
				placed = true;
				if (place) {
					hookCell[0] = row;
					hookCell[1] = col;
				} else {
					hookCell[0] = -1;
					hookCell[1] = -1;
				}
			}
		} else {
			if (row >= 0 && row + 2 < boardRows && col >= 0 && col + 2 < boardCols
					&& boardCells[row][col] == expectedValue && boardCells[row + 1][col + 2] == expectedValue
					&& boardCells[row + 2][col] == expectedValue && boardCells[row + 2][col + 1] == expectedValue) {
				boardCells[row][col] = newValue;
				boardCells[row][col + 1] = newValue;
				boardCells[row + 1][col + 1] = newValue;
				boardCells[row + 1][col + 2] = newValue;
				boardCells[row + 2][col] = newValue;
				boardCells[row + 2][col + 1] = newValue;
				placed = true;
				if (place) {
					hookCell[0] = row;
					hookCell[1] = col;
				} else {
					hookCell[0] = -1;
					hookCell[1] = -1;
				}
			}
		}
		if (placed) {
			selRow = -1;
			selCol = -1;
			hookPiece.x = -1;
			hookPiece.y = -1;
		}
		return placed;
	}

	private boolean placeQuad(boolean place, int row, int col, byte pattern) {
		boolean placed = false;
		int newValue;
		int expectedValue;
		if (place) {
			newValue = 2;
			expectedValue = 1;
		} else {
			newValue = 1;
			expectedValue = 2;
		}
		// Pattern 0: four on top from col, two below from col − 1. Pattern 1: four on top, two
		// below from col + 3. Pattern 2: two on top, four below ending at col. Pattern 3: two on
		// top, four below from col + 1.
		switch (pattern) {
		case 0:
			if (row >= 0 && row + 1 < boardRows && col - 1 >= 0 && col + 3 < boardCols
					&& boardCells[row][col] == expectedValue && boardCells[row][col + 2] == expectedValue
					&& boardCells[row][col + 3] == expectedValue && boardCells[row + 1][col - 1] == expectedValue) {
				boardCells[row][col] = newValue;
				boardCells[row][col + 1] = newValue;
				boardCells[row][col + 2] = newValue;
				boardCells[row][col + 3] = newValue;
				boardCells[row + 1][col - 1] = newValue;
				boardCells[row + 1][col] = newValue;
				placed = true;
				if (place) {
					quadCell[0] = row;
					quadCell[1] = col;
				} else {
					quadCell[0] = -1;
					quadCell[1] = -1;
				}
			}
			break;
		case 1:
			if (row >= 0 && row + 1 < boardRows && col >= 0 && col + 4 < boardCols
					&& boardCells[row][col] == expectedValue && boardCells[row][col + 2] == expectedValue
					&& boardCells[row + 1][col + 3] == expectedValue && boardCells[row + 1][col + 4] == expectedValue) {
				boardCells[row][col] = newValue;
				boardCells[row][col + 1] = newValue;
				boardCells[row][col + 2] = newValue;
				boardCells[row][col + 3] = newValue;
				boardCells[row + 1][col + 3] = newValue;
				boardCells[row + 1][col + 4] = newValue;
				if (place) {
					quadCell[0] = row;
					quadCell[1] = col;
				} else {
					quadCell[0] = -1;
					quadCell[1] = -1;
				}
				placed = true;
			}
			break;
		case 2:
			if (row >= 0 && row + 1 < boardRows && col - 3 >= 0 && col + 1 < boardCols
					&& boardCells[row][col] == expectedValue && boardCells[row][col + 1] == expectedValue
					&& boardCells[row + 1][col - 3] == expectedValue && boardCells[row + 1][col - 1] == expectedValue) {
				boardCells[row][col] = newValue;
				boardCells[row][col + 1] = newValue;
				boardCells[row + 1][col - 3] = newValue;
				boardCells[row + 1][col - 2] = newValue;
				boardCells[row + 1][col - 1] = newValue;
				boardCells[row + 1][col] = newValue;
				placed = true;
				if (place) {
					quadCell[0] = row;
					quadCell[1] = col;
				} else {
					quadCell[0] = -1;
					quadCell[1] = -1;
				}
			}
			break;
		case 3:
			if (row >= 0 && row + 1 < boardRows && col >= 0 && col + 4 < boardCols
					&& boardCells[row][col] == expectedValue && boardCells[row + 1][col + 1] == expectedValue
					&& boardCells[row + 1][col + 3] == expectedValue && boardCells[row + 1][col + 4] == expectedValue) {
				boardCells[row][col] = newValue;
				boardCells[row][col + 1] = newValue;
				boardCells[row + 1][col + 1] = newValue;
				boardCells[row + 1][col + 2] = newValue;
				boardCells[row + 1][col + 3] = newValue;
				boardCells[row + 1][col + 4] = newValue;
				placed = true;
				if (place) {
					quadCell[0] = row;
					quadCell[1] = col;
				} else {
					quadCell[0] = -1;
					quadCell[1] = -1;
				}
			}
			break;
		}
		if (placed) {
			selRow = -1;
			selCol = -1;
			quadPiece.x = -1;
			quadPiece.y = -1;
		}
		return placed;
	}

	private void drawFace(Graphics g, byte face) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// Faces 0..4 sit in frame image 8 and 5..7 in frame image 9, each at its own centre; other
		// values draw nothing.
		if (face >= 0 && face <= 4) {
			g.drawImage(faceImages[8], 176, 176, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawImage(faceImages[face], 126, 119, Graphics.HCENTER | Graphics.VCENTER);
		} else if (face >= 5 && face <= 7) {
			g.drawImage(faceImages[9], 176, 176, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawImage(faceImages[face], 138, 113, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private void drawTimer(Graphics g) {
		// With no time left, the clock shows 0 : 00.
		int mins = 0;
		int secs = 0;
		if (timeLeftMs > 0) {
			// Whole seconds, then minutes and seconds: 65400 ms gives 65 s, drawn as "1 : 05".
			int total = (timeLeftMs - timeLeftMs % 1000) / 1000;
			mins = (total - total % 60) / 60;
			secs = total % 60;
		}
		if (secs < 10) {
			g.drawString(mins + " : 0" + secs, 175, 1, Graphics.TOP | Graphics.RIGHT);
		} else {
			g.drawString(mins + " : " + secs, 175, 1, Graphics.TOP | Graphics.RIGHT);
		}
		// The clock ticks only while playing, so the win and lose effects freeze it. Reaching zero
		// hands over to checkLevelResult.
		if (state == statePlaying) {
			timeLeftMs -= 100;
			if (timeLeftMs <= 0) {
				checkLevelResult(levelIndex);
			}
		}
	}

	private void checkLevelResult(int level) {
		// Counts empty playable cells. With a 30-cell board of six-cell pieces the count is a
		// multiple of 6 from 0 to 30.
		int remain = 0;
		for (int row = 0; row < boardRows; row++) {
			for (int col = 0; col < boardCols; col++) {
				if (boardCells[row][col] == 1) {
					remain++;
				}
			}
		}
		hintX = 104;
		cursorY = 0;
		// 0 empty is a cleared board with the lowest rating; 6, 12, 18/24 and 30 choose the lose
		// messages, from fewest to most cells left.
		switch (remain) {
		case 0:
			faceIndex = 7;
			hintText = winTexts[2];
			playMusic(3, 1);
			state = stateWinEffect;
			break;
		case 6:
			faceIndex = 4;
			hintText = endTexts[3];
			playMusic(4, 1);
			state = stateLose;
			break;
		case 12:
			faceIndex = 3;
			hintText = endTexts[2];
			playMusic(4, 1);
			state = stateLose;
			break;
		case 18:
		case 24:
			faceIndex = 1;
			hintText = endTexts[1];
			playMusic(4, 1);
			state = stateLose;
			break;
		case 30:
			faceIndex = 0;
			hintText = endTexts[0];
			playMusic(4, 1);
			state = stateLose;
			break;
		}
	}

	private void updateHint() {
		// Called from both run and paint in play, so the thresholds are checked about twice per
		// frame.
		long elapsed = now() - timerStart;
		// After 40 s without a placement, the last hint fires in the first 200 ms of each 10 s
		// window, about twice per window at 100 ms frames. timerStart is reset by each placement
		// and each new round.
		if (elapsed >= 40000L) {
			long delta = elapsed - 40000L;
			if (delta % 10000L <= 200L) {
				faceIndex = 0;
				hintText = hintTexts[3];
				hintX = 104;
			}
		} else if (elapsed >= 30000L) {
			// Comparing by reference sets each stage's message and face once, so hintX is not
			// reset to 104 every frame and the text can scroll.
			if (hintText != hintTexts[2]) {
				faceIndex = 0;
				hintText = hintTexts[2];
				hintX = 104;
			}
		} else if (elapsed >= 20000L) {
			if (hintText != hintTexts[1]) {
				faceIndex = 1;
				hintText = hintTexts[1];
				hintX = 104;
			}
		} else if (elapsed >= 10000L) {
			if (hintText != hintTexts[0]) {
				faceIndex = 1;
				hintText = hintTexts[0];
				hintX = 104;
			}
		}
	}

	private int findHoveredSlot(Cell[] slots, int count) {
		// Returns the first shown slot, in index order, whose rectangle contains the cursor tip at
		// (cursorX + 1, cursorY + 1); -1 when none does.
		for (int i = 0; i < count; i++) {
			if (slots[i].shown && pointInRect(slots[i].x, slots[i].y, slots[i].width, slots[i].height,
					cursorX + 1, cursorY + 1)) {
				return i;
			}
		}
		return -1;
	}

	private boolean pointInRect(int x, int y, int w, int h, int px, int py) {
		// Both edges are inclusive, so a rectangle covers width + 1 pixels. Tray slot 0 spans x
		// 14..40 and slot 1 starts at 41, so neighbours never overlap.
		return !(px < x || px > x + w || py < y || py > y + h);
	}

	private boolean handleSelect(boolean selectPressed, Graphics g) {
		// The field is cleared before anything else, so a press is used at most once even when
		// nothing is hovered. The parameter holds the value it had.
		this.selectPressed = false;
		if (selectedSlot == -1) {
			return false;
		}
		// A tab switch reloads that category's portrait and shadow and scrolls its list to the
		// top; the hovered tab gets a yellow ring.
		if (selectedSlot >= 0 && selectedSlot < 4) {
			if (selectPressed) {
				category = selectedSlot;
				try {
					portraitImage = null;
					portraitShadow = null;
					System.gc();
					portraitImage = Image.createImage("/mm" + category + ".png");
					portraitShadow = Image.createImage("/mmd" + category + ".png");
				} catch (IOException e) {
				}
				listOffsets[category] = 31;
			}
			g.setColor(255, 255, 0);
			g.drawArc(23 + 32 * selectedSlot, -1, 31, 31, 0, 360);
			return true;
		}
		if (selectedSlot >= 4) {
			int levelNumber = listSlots[selectedSlot].value;
			String label = "第" + levelNumber + "关";
			// The level label goes left of the cursor unless that would start left of x 32. With
			// cursorX 40 and 12 px characters, 40 − 37 = 3, so it moves to x 65.
			int drawX = cursorX - cjkCharWidth * 3 - 1;
			if (drawX < 32) {
				drawX = cursorX + 25;
			}
			g.setColor(255, 255, 0);
			g.drawString(label, drawX, listSlots[selectedSlot].y, Graphics.LEFT | Graphics.TOP);
			// Choosing a level loads it and its pieces, fills the tray, saves the list cursor y
			// and starts a full clock with the cursor parked over the tray.
			if (selectPressed) {
				levelIndex = listSlots[selectedSlot].value - 1;
				loadLevel(levelIndex);
				resetTraySlots();
				savedCursorY = cursorY;
				cursorX = 16;
				cursorY = 192;
				timeLeftMs = timeLimitMs;
				faceIndex = 2;
				timerStart = now();
				hintText = "";
				// Menu music is stopped and no track is started for play itself.
				stopMusic();
				state = statePlaying;
			}
			return true;
		}
		return false;
	}

	private boolean consumePiece() {
		// Taking a piece from the tray hides its slot and lowers the piece from tray (2) to held
		// (1). Slot k maps to block, bar, step, hook and quad in that order.
		if (selectedSlot >= 0 && selectedSlot <= 4) {
			pieceSlots[selectedSlot].shown = false;
		}
		switch (selectedSlot) {
		case 0:
			blockPiece.state--;
			break;
		case 1:
			barPiece.state--;
			break;
		case 2:
			stepPiece.state--;
			break;
		case 3:
			hookPiece.state--;
			break;
		case 4:
			quadPiece.state--;
			break;
		default:
			return false;
		}
		return true;
	}

	private void drawIntro(Graphics g) {
		drawBackground(g);
		// Frames 0..5 show the first box, 6..7 the second while spawning three particles a frame,
		// 8..9 the third, and 10..11 the open box after releasing images 1..3. Frames 12..23 fly
		// the tiles and from 24 the title panel slides in.
		if (frameCount >= 0 && frameCount < 6) {
			g.drawImage(boxImages[0], 0, 24, Graphics.TOP | Graphics.LEFT);
			g.drawImage(boxImages[1], 88, 37, Graphics.TOP | Graphics.HCENTER);
		} else if (frameCount >= 6 && frameCount < 8) {
			g.drawImage(boxImages[0], 0, 24, Graphics.TOP | Graphics.LEFT);
			g.drawImage(boxImages[2], 88, 30, Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; i < 3; i++) {
				spawnParticle();
			}
		} else if (frameCount >= 8 && frameCount < 10) {
			g.drawImage(boxImages[0], 0, 24, Graphics.TOP | Graphics.LEFT);
			drawParticles(g);
			g.drawImage(boxImages[3], 88, 24, Graphics.TOP | Graphics.HCENTER);
		} else if (frameCount >= 10 && frameCount < 12) {
			if (frameCount == 10) {
				for (int i = 1; i <= 3; i++) {
					boxImages[i] = null;
				}
				System.gc();
			}
			g.drawImage(boxImages[0], 0, 24, Graphics.TOP | Graphics.LEFT);
			g.drawImage(boxImages[4], 88, 0, Graphics.TOP | Graphics.HCENTER);
			drawParticles(g);
		} else if (frameCount >= 12 && frameCount < 24) {
			g.drawImage(boxImages[0], 0, 24, Graphics.TOP | Graphics.LEFT);
			g.drawImage(boxImages[4], 88, 0, Graphics.TOP | Graphics.HCENTER);
			drawParticles(g);
			drawFallingTiles(g);
		} else {
			// The tile images are needed only by drawFallingTiles, so they are released on the
			// first frame after that phase.
			if (frameCount == 24) {
				for (int i = 0; i < 5; i++) {
					modeImages[i] = null;
				}
				System.gc();
			}
			g.drawImage(boxImages[0], 0, 24, Graphics.TOP | Graphics.LEFT);
			g.drawImage(boxImages[4], 88, 0, Graphics.TOP | Graphics.HCENTER);
			drawParticles(g);
			drawSlide(g);
		}
	}

	private void drawBackground(Graphics g) {
		// The base is fourteen rows of a 16 px tile image. The icons move on each call, so
		// background motion advances once per frame in which this is drawn.
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int row = 0; row <= 13; row++) {
			g.drawImage(backgroundImages[0], 0, 16 * row, 0);
		}
		// Each small icon shows frame i − 5 of the 20 px strip, rises 2 px a frame and wraps to
		// the screen bottom once fully above the top.
		for (int i = 5; i <= 13; i++) {
			g.setClip(iconX[i], iconY[i], 20, 20);
			g.drawImage(backgroundImages[3], iconX[i] - 20 * (i - 5), iconY[i], 0);
			iconY[i] = iconY[i] - 2;
			if (iconY[i] <= -20) {
				iconY[i] = screenHeight;
			}
		}
		// Medium icons show frame j − 1 of the 30 px strip, rise 5 px a frame and wrap at −30.
		for (int j = 1; j <= 4; j++) {
			g.setClip(iconX[j], iconY[j], 30, 30);
			g.drawImage(backgroundImages[2], iconX[j] - 30 * (j - 1), iconY[j], 0);
			iconY[j] = iconY[j] - 5;
			if (iconY[j] <= -30) {
				iconY[j] = screenHeight;
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The large icon rises 8 px a frame and wraps once 60 px above the top.
		g.drawImage(backgroundImages[1], iconX[0], iconY[0], 0);
		iconY[0] = iconY[0] - 8;
		if (iconY[0] <= -60) {
			iconY[0] = screenHeight;
		}
	}

	private void spawnParticle() {
		int kind;
		particleCount++;
		// At most 21 particles, indices 0..20. kind lies in 0..13.
		if (particleCount > 20) {
			particleCount = 20;
			return;
		}
		// New particles start at (88, 84) with a random kind 0..13.
		particleX[particleCount] = 88;
		particleY[particleCount] = 84;
		kind = randomInt(14);
		particleKind[particleCount] = (byte) kind;
	}

	private void drawParticles(Graphics g) {
		int j;
		g.setClip(0, 0, screenWidth, screenHeight);
		// Off-screen particles are removed by shifting the later entries down. The entry shifted
		// into i is then drawn and moved in this pass without its own bounds test.
		for (int i = 0; i <= particleCount; i++) {
			if ((particleX[i] < screenWidth && particleX[i] > 0) && (particleY[i] < screenHeight && particleY[i] > 0)) {
				// 仍在屏幕内 / still on screen
			} else {
				// An off-screen entry is dropped by shifting the entries after it down one place
				// and shrinking the count.
				for (j = i; j < particleCount; j++) {
					particleX[j] = particleX[j + 1];
					particleY[j] = particleY[j + 1];
					particleKind[j] = particleKind[j + 1];
				}
				particleCount--;
				if (particleCount < 0) {
					particleCount = -1;
					break;
				}
			}
			// Remainder of a signed int, so the jitter is −4..4 pixels, applied in opposite
			// directions to the two particle images.
			j = random.nextInt() % 5;
			if (particleKind[i] < 7) {
				g.drawImage(titleImages[3], particleX[i] + j, particleY[i] - j, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.drawImage(titleImages[2], particleX[i] - j, particleY[i] + j, Graphics.HCENTER | Graphics.VCENTER);
			}
			// kind % 7 picks one of seven directions; kinds below 7 draw titleImages[3].
			switch (particleKind[i] % 7) {
			case 0:
				particleX[i] = particleX[i] + 8;
				particleY[i] = particleY[i] - 11;
				break;
			case 1:
				particleX[i] = particleX[i] + 12;
				break;
			case 2:
				particleX[i] = particleX[i] + 11;
				particleY[i] = particleY[i] + 12;
				break;
			case 3:
				particleY[i] = particleY[i] + 12;
				break;
			case 4:
				particleX[i] = particleX[i] - 11;
				particleY[i] = particleY[i] + 11;
				break;
			case 5:
				particleX[i] = particleX[i] - 12;
				break;
			case 6:
				particleX[i] = particleX[i] - 8;
				particleY[i] = particleY[i] - 11;
				break;
			}
		}
		spawnParticle();
	}

	private void drawFallingTiles(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// The five tiles start stacked at x 88. From frame 14 tile 0 moves up, 1 left, 2 right, 3
		// down-left and 4 down-right, about 12 px a frame for the remaining ten frames.
		for (int i = 0; i < 5; i++) {
			g.drawImage(modeImages[i], slideX[i], slideY[i], Graphics.HCENTER | Graphics.TOP);
		}
		if (frameCount > 13) {
			slideX[0] = slideX[0] - 0;
			slideY[0] = slideY[0] - 12;
			slideX[1] = slideX[1] - 12;
			slideY[1] = slideY[1] - 2;
			slideX[2] = slideX[2] + 12;
			slideY[2] = slideY[2] - 2;
			slideX[3] = slideX[3] - 8;
			slideY[3] = slideY[3] + 12;
			slideX[4] = slideX[4] + 8;
			slideY[4] = slideY[4] + 12;
		}
	}

	private void drawSlide(Graphics g) {
		int margin = 25;
		int speed = 25;
		int limit = 20;
		g.setColor(255, 255, 255);
		// From 208 the panel reaches 0 after 21 frames (the last step gives −2, clamped to 0). The
		// ellipse state then starts with frameCount reset.
		if (panelOffset != 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(titleImages[1], 0, panelOffset + 9, 0);
			g.setClip(26, panelOffset, 131, 108);
			g.drawImage(titleImages[0], 26 - (frameCount % 4) * 131, panelOffset, 0);
			// The panel rises 10 px a frame from 208, which takes 21 frames. Then the ellipse
			// starts with frameCount reset.
			if (panelOffset > 0) {
				panelOffset -= 10;
				if (panelOffset <= 0) {
					panelOffset = 0;
					frameCount = 0;
					state = stateIntroEllipse;
					return;
				}
			}
			return;
		}
		// When the panel is already at 0, the branches below run a portrait sequence. Each step
		// either sweeps slideX[0] by 25 px or slides a portrait in by 20 px, then sets the next
		// marker value and loads the next portrait image.
		if (slideX[3] == 2 && slideX[4] == -1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(titleImages[1], 0, 9, 0);
			g.setClip(26, 0, 131, 108);
			g.drawImage(titleImages[0], 26 - (frameCount % 4) * 131, 0, 0);
			slideX[0] += speed;
			if (slideX[0] >= 208) {
				slideX[4] = 0;
			}
		} else if (slideX[3] == 2 && slideX[4] == 0) {
			g.setClip(0, slideY[4], screenWidth, screenHeight);
			g.fillRect(0, slideY[4], screenWidth, screenHeight);
			g.drawImage(portraitImage, 0, slideY[4], 0);
			slideY[4] -= limit;
			if (slideY[4] <= -10) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(titleImages[1], 0, 9, 0);
				g.setClip(26, 0, 131, 108);
				g.drawImage(titleImages[0], 26 - (frameCount % 4) * 131, 0, 0);
				frameCount = 0;
				state = stateIntroEllipse;
			}
		} else if (slideY[2] == 2 && slideX[3] == -1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(titleImages[1], 0, 9, 0);
			g.setClip(26, 0, 131, 108);
			g.drawImage(titleImages[0], 26 - (frameCount % 4) * 131, 0, 0);
			slideX[0] -= speed;
			if (slideX[0] <= -margin) {
				slideX[3] = 0;
			}
		} else if (slideY[2] == 2 && slideX[3] == 0) {
			g.setClip(0, slideY[3], screenWidth, screenHeight);
			g.fillRect(0, slideY[3], screenWidth, screenHeight);
			g.drawImage(portraitImage, 0, slideY[3], 0);
			slideY[3] += limit;
			if (slideY[3] >= 0) {
				slideX[3] = 2;
				slideX[0] = 0;
				try {
					portraitImage = null;
					System.gc();
					portraitImage = Image.createImage("/mm3.png");
				} catch (IOException e) {
				}
			}
		} else if (slideY[1] == 2 && slideY[2] == -1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(titleImages[1], 0, 9, 0);
			g.setClip(26, 0, 131, 108);
			g.drawImage(titleImages[0], 26 - (frameCount % 4) * 131, 0, 0);
			slideX[0] += speed;
			if (slideX[0] >= 176) {
				slideY[2] = 0;
			}
		} else if (slideY[1] == 2 && slideY[2] == 0) {
			g.setClip(slideX[2], 0, screenWidth, screenHeight);
			g.fillRect(slideX[2], 0, screenWidth, screenHeight);
			g.drawImage(portraitImage, slideX[2], 0, 0);
			slideX[2] -= limit;
			if (slideX[2] <= 0) {
				slideY[2] = 2;
				slideX[0] = 208;
				try {
					portraitImage = null;
					System.gc();
					portraitImage = Image.createImage("/mm2.png");
				} catch (IOException e) {
				}
			}
		} else if (slideY[1] == -1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(titleImages[1], 0, 9, 0);
			g.setClip(26, 0, 131, 108);
			g.drawImage(titleImages[0], 26 - (frameCount % 4) * 131, 0, 0);
			slideX[0] -= speed;
			if (slideX[0] + margin <= 0) {
				slideY[1] = 0;
			}
		} else if (slideY[1] == 0) {
			g.setClip(slideX[1], 0, screenWidth, screenHeight);
			g.fillRect(slideX[1], 0, screenWidth, screenHeight);
			g.drawImage(portraitImage, slideX[1], 0, 0);
			slideX[1] += limit;
			if (slideX[1] >= 0) {
				slideY[1] = 2;
				slideX[0] = 0;
				try {
					portraitImage = null;
					System.gc();
					portraitImage = Image.createImage("/mm1.png");
				} catch (IOException e) {
				}
			}
		}
	}

	private void drawMainMenu(Graphics g) {
		// Four buttons 48 px apart from y 15, each label 8 px below its button's top; the sound
		// label covers the blank entry 2.
		drawBackground(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < 4; i++) {
			drawButton(g, 24, 15 + 48 * i);
		}
		for (int i = 0; i < 4; i++) {
			drawOutlinedText(g, menuLabels[i], screenWidth / 2, 23 + 48 * i,
					Graphics.TOP | Graphics.HCENTER, 255, 124, 128, 255, 255, 255);
		}
		if (!musicOn) {
			drawOutlinedText(g, menuLabels[10], screenWidth / 2, 119,
					Graphics.TOP | Graphics.HCENTER, 255, 124, 128, 255, 255, 255);
		} else {
			drawOutlinedText(g, menuLabels[11], screenWidth / 2, 119,
					Graphics.TOP | Graphics.HCENTER, 255, 124, 128, 255, 255, 255);
		}
	}

	private void drawLevelMenu(Graphics g) {
		// Six buttons 34 px apart from y 2. The sound label at y 112 covers blank entry 7, the
		// fourth row.
		drawBackground(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < 6; i++) {
			drawButton(g, 24, 2 + 34 * i);
		}
		for (int i = 0; i < 6; i++) {
			drawOutlinedText(g, menuLabels[i + 4], screenWidth / 2, 10 + 34 * i,
					Graphics.TOP | Graphics.HCENTER, 255, 124, 128, 255, 255, 255);
		}
		if (!musicOn) {
			drawOutlinedText(g, menuLabels[10], screenWidth / 2, 112,
					Graphics.TOP | Graphics.HCENTER, 255, 124, 128, 255, 255, 255);
		} else {
			drawOutlinedText(g, menuLabels[11], screenWidth / 2, 112,
					Graphics.TOP | Graphics.HCENTER, 255, 124, 128, 255, 255, 255);
		}
	}

	/**
	 * Builds a 128×32 button from 16 px tiles. The right cap is mirrored; the bottom row is flipped
	 * vertically, and its right cap turned 180°.
	 */
	private void drawButton(Graphics g, int x, int y) {
		g.drawImage(tileImages[0], 0 + x, 0 + y, 0);
		g.drawImage(tileImages[1], 16 + x, 0 + y, 0);
		g.drawImage(tileImages[2], 32 + x, 0 + y, 0);
		g.drawImage(tileImages[2], 48 + x, 0 + y, 0);
		g.drawImage(tileImages[2], 64 + x, 0 + y, 0);
		g.drawImage(tileImages[2], 80 + x, 0 + y, 0);
		drawTransformed(g, tileImages[1], 96 + x, 0 + y, Sprite.TRANS_MIRROR);
		drawTransformed(g, tileImages[0], 112 + x, 0 + y, Sprite.TRANS_MIRROR);
		// TRANS_MIRROR_ROT180 is a vertical flip, so the bottom row mirrors the top row's caps and
		// fill; the last two tiles use ROT180 to flip both ways.
		drawTransformed(g, tileImages[0], 0 + x, 16 + y, Sprite.TRANS_MIRROR_ROT180);
		drawTransformed(g, tileImages[1], 16 + x, 16 + y, Sprite.TRANS_MIRROR_ROT180);
		drawTransformed(g, tileImages[2], 32 + x, 16 + y, Sprite.TRANS_MIRROR_ROT180);
		drawTransformed(g, tileImages[2], 48 + x, 16 + y, Sprite.TRANS_MIRROR_ROT180);
		drawTransformed(g, tileImages[2], 64 + x, 16 + y, Sprite.TRANS_MIRROR_ROT180);
		drawTransformed(g, tileImages[2], 80 + x, 16 + y, Sprite.TRANS_MIRROR_ROT180);
		drawTransformed(g, tileImages[1], 96 + x, 16 + y, Sprite.TRANS_ROT180);
		drawTransformed(g, tileImages[0], 112 + x, 16 + y, Sprite.TRANS_ROT180);
	}

	private void drawLevelList(Graphics g) {
		// Rows for uncleared levels get a full-width hit area, while cleared levels get only a 16
		// px box at x 160. This matches drawLevelRow, which draws only one tile for a cleared
		// level.
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int row = 0; row <= 13; row++) {
			g.drawImage(backgroundImages[0], 0, 16 * row, 0);
		}
		g.drawImage(portraitImage, 88, listOffsets[category], Graphics.HCENTER | Graphics.TOP);
		g.drawImage(portraitShadow, 88, listOffsets[category] + portraitImage.getHeight(),
				Graphics.HCENTER | Graphics.TOP);
		// Categories list levels in blocks: 1-13, 14-27, 28-40 and 41-54, stored in listSlots from
		// 4 up to 16 or 17. The 13-level blocks hide slot 17, which may still hold a row from a
		// 14-level block.
		switch (category) {
		case 0:
			// Only rows whose 16 px band lies between y 31 and the screen bottom are drawn and
			// marked shown. For example, with offset 31 level 1's row sits at 86 + 31 = 117.
			for (int i = 0; i < 13; i++) {
				if (levelCleared[i] == 0) {
					listSlots[i + 4] = new Cell(0, levelRowY[i] + listOffsets[category], screenWidth, 16, i + 1);
				} else {
					listSlots[i + 4] = new Cell(160, levelRowY[i] + listOffsets[category], 16, 16, i + 1);
				}
				if (levelRowY[i] + listOffsets[category] >= 31
						&& (levelRowY[i] + listOffsets[category] + 16 <= screenHeight)) {
					drawLevelRow(g, i, levelRowY[i] + listOffsets[category]);
					listSlots[i + 4].shown = true;
				}
			}
			listSlots[17].shown = false;
			break;
		case 1:
			for (int i = 13; i < 27; i++) {
				if (levelCleared[i] == 0) {
					listSlots[i - 9] = new Cell(0, levelRowY[i] + listOffsets[category], screenWidth, 16, i + 1);
				} else {
					listSlots[i - 9] = new Cell(160, levelRowY[i] + listOffsets[category], 16, 16, i + 1);
				}
				if (levelRowY[i] + listOffsets[category] >= 31
						&& (levelRowY[i] + listOffsets[category] + 16 <= screenHeight)) {
					drawLevelRow(g, i, levelRowY[i] + listOffsets[category]);
					listSlots[i - 9].shown = true;
				}
			}
			break;
		case 2:
			for (int i = 27; i < 40; i++) {
				if (levelCleared[i] == 0) {
					listSlots[i - 23] = new Cell(0, levelRowY[i] + listOffsets[category], screenWidth, 16, i + 1);
				} else {
					listSlots[i - 23] = new Cell(160, levelRowY[i] + listOffsets[category], 16, 16, i + 1);
				}
				if (levelRowY[i] + listOffsets[category] >= 31
						&& (levelRowY[i] + listOffsets[category] + 16 <= screenHeight)) {
					drawLevelRow(g, i, levelRowY[i] + listOffsets[category]);
					listSlots[i - 23].shown = true;
				}
			}
			listSlots[17].shown = false;
			break;
		case 3:
			for (int i = 40; i < 54; i++) {
				if (levelCleared[i] == 0) {
					listSlots[i - 36] = new Cell(0, levelRowY[i] + listOffsets[category], screenWidth, 16, i + 1);
				} else {
					listSlots[i - 36] = new Cell(160, levelRowY[i] + listOffsets[category], 16, 16, i + 1);
				}
				if (levelRowY[i] + listOffsets[category] >= 31
						&& (levelRowY[i] + listOffsets[category] + 16 <= screenHeight)) {
					drawLevelRow(g, i, levelRowY[i] + listOffsets[category]);
					listSlots[i - 36].shown = true;
				}
			}
			break;
		}
		// The up arrow shows once the list has scrolled away from the top, and the down arrow
		// while the portrait and shadow still extend below the screen. Both bob by frameCount % 3.
		if (listOffsets[category] < 31) {
			g.setClip(75, 36 - (frameCount % 3), 26, 13);
			g.drawImage(backgroundImages[4], 88, 36 - (frameCount % 3),
					Graphics.HCENTER | Graphics.TOP);
		}
		if ((listOffsets[category] + portraitImage.getHeight() + portraitShadow.getHeight()) > screenHeight) {
			g.setClip(75, 190 + (frameCount % 3), 26, 13);
			g.drawImage(backgroundImages[4], 88, 203 + (frameCount % 3),
					Graphics.HCENTER | Graphics.BOTTOM);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The frame image is drawn over the rows and the red ring marks the active tab.
		g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 0, 0);
		g.drawArc(23 + 32 * category, -1, 31, 31, 0, 360);
	}

	private void drawGameHud(Graphics g) {
		// drawTimer is called only from here, so the play clock runs only while the HUD is painted
		// in the playing state.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(backgroundImages[5], 88, 0, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffff00);
		g.drawString("关卡:" + (levelIndex + 1), 1, 1, 0);
		drawTimer(g);
		drawBottomBar(g);
		// The hint is clipped to a strip from x 30 so that it does not draw over the face on the
		// left.
		g.setClip(30, 160, 146, 20);
		g.drawString(hintText, hintX, 158, 0);
		// faceIndex picks the face: 0..4 draw on faceImages[8], 5..7 on faceImages[9], and other
		// values draw nothing.
		drawFace(g, faceIndex);
	}

	private void drawBottomBar(Graphics g) {
		// The header image is drawn again just below itself, then a tiled panel three 16 px rows
		// deep is built beneath it.
		g.drawImage(backgroundImages[5], 0, backgroundImages[5].getHeight(), 0);
		g.drawImage(tileImages[0], 0, backgroundImages[5].getHeight() - 1, Graphics.TOP | Graphics.LEFT);
		drawTransformed(g, tileImages[0], 15, backgroundImages[5].getHeight() - 1, Sprite.TRANS_MIRROR);
		g.drawImage(tileImages[4], 0, backgroundImages[5].getHeight() + 16, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 8; i++) {
			g.drawImage(tileImages[5], 16 + i * 16, backgroundImages[5].getHeight() + 16, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(tileImages[6], 144, backgroundImages[5].getHeight() + 16, Graphics.TOP | Graphics.LEFT);
		g.drawImage(tileImages[7], 160, backgroundImages[5].getHeight() + 16, Graphics.TOP | Graphics.LEFT);
		g.drawImage(tileImages[8], 0, backgroundImages[5].getHeight() + 32, Graphics.TOP | Graphics.LEFT);
		for (int j = 0; j < 9; j++) {
			g.drawImage(tileImages[9], 16 + j * 16, backgroundImages[5].getHeight() + 32, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(tileImages[10], 160, backgroundImages[5].getHeight() + 32, Graphics.TOP | Graphics.LEFT);
	}

	private void drawLevelRow(Graphics g, int index, int y) {
		// An uncleared level draws a full-width bar of tiles; a cleared level draws one tile at
		// the right edge.
		if (levelCleared[index] == 0) {
			g.drawImage(tileImages[0], 0, y, 0);
			g.drawImage(tileImages[1], 16, y, 0);
			for (int col = 0; col <= 9; col++) {
				g.drawImage(tileImages[2], 32 + col * 16, y, 0);
			}
		} else {
			g.drawImage(tileImages[0], screenWidth, y, Graphics.TOP | Graphics.RIGHT);
		}
	}

	private void drawCursor(Graphics g) {
		// The finger image's top-left corner is at the cursor, while hit tests use the point one
		// pixel further in.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(fingerImage, cursorX, cursorY, 0);
	}

	/**
	 * 绘制描边文字。
	 * Draw outlined text.
	 */
	private final void drawOutlinedText(Graphics g, String s, int x, int y, int anchor,
			int outlineR, int outlineG, int outlineB,
			int fillR, int fillG, int fillB) {
		// Eight copies offset by one pixel in every direction form the outline, and the fill
		// colour is drawn last on top.
		g.setColor(outlineR, outlineG, outlineB);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x - 1, y - 1, anchor);
		g.drawString(s, x - 1, y + 1, anchor);
		g.drawString(s, x + 1, y - 1, anchor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(fillR, fillG, fillB);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * 文本分页，记录每页起始偏移（'&' 为换行）。
	 * Split text into pages, recording each page's start offset ('&' breaks a line).
	 */
	public int wrapText(String text, int width, int height, int lineInc) {
		// Lays the text out as drawTextPage would, without drawing, and records where each page
		// begins. The return value is not used by the callers shown.
		int j = 0;
		int i = 0;
		int line = 1;
		// Lines per page = box height divided by lineHeight; a 184 px box with a 13 px line holds
		// 14 lines.
		int maxLines = height / lineHeight;
		int curWidth = 0;
		char ch = ' ';
		char next = text.charAt(i);
		if (pageStarts != null) {
			pageStarts = null;
		}
		// Room for ten page starts, so the text must fit in ten pages.
		pageStarts = new short[10];
		pageStarts[0] = 0;
		pageIndex = 0;
		try {
			for (; i < text.length(); i++) {
				ch = next;
				j = bodyFont.charWidth(ch);
				if (i < text.length() - 1) {
					next = text.charAt(i + 1);
				}
				// '&' ends the line without being measured; reaching one line past the page limit
				// opens a new page starting after the '&'.
				if (ch == '&') {
					line++;
					curWidth = 0;
					if (line == maxLines + 1) {
						pageIndex++;
						line = 1;
						// pageStarts[p] is the character index where page p starts.
						pageStarts[pageIndex] = (short) (i + 1);
					}
					continue;
				}
				curWidth += j + lineInc;
				// A line breaks when the next character would reach the width. With 12 px
				// characters, lineInc 1 and width 140, ten characters give 130, and 130 + 12 ≥ 140
				// breaks. drawTextPage applies the same rule, so pages match.
				if ((curWidth + bodyFont.charWidth(next)) < width) {
					continue;
				}
				line++;
				curWidth = 0;
				if (line == maxLines + 1) {
					pageIndex++;
					line = 1;
					pageStarts[pageIndex] = (short) (i + 1);
				}
			}
		} catch (Exception e) {
			System.out.println("error ch = " + ch);
		}
		// lastPage bounds paging in keyPressed, and the view resets to the first page.
		lastPage = pageIndex;
		pageIndex = 0;
		return i / maxLines;
	}

	/**
	 * 绘制文本页并显示翻页提示。
	 * Draw text page with page hints.
	 */
	public void drawTextPage(Graphics g, String text, int x, int y, int width, int height, int page, int lineInc) {
		int j = 0;
		// Drawing starts at the page's recorded start and stops after the same number of lines
		// that wrapText counted per page.
		int i = pageStarts[page];
		int lines = 0;
		int maxLines = height / lineHeight;
		int curX = x;
		char ch = ' ';
		char next = text.charAt(i);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.setFont(bodyFont);
		try {
			for (; i < text.length() && lines < maxLines; i++) {
				ch = next;
				j = bodyFont.charWidth(ch);
				if (i < text.length() - 1) {
					next = text.charAt(i + 1);
				}
				if (ch == '&') {
					lines++;
					curX = x;
					continue;
				}
				// Characters are drawn one at a time so that the per-character advance matches
				// wrapText's measurement exactly.
				g.drawSubstring(text, i, 1, curX, y + lines * lineHeight, Graphics.TOP | Graphics.LEFT);
				curX += j + lineInc;
				if ((curX + bodyFont.charWidth(next)) < width + x) {
					continue;
				}
				lines++;
				curX = x;
			}
		} catch (Exception e) {
			System.out.println("error ch = " + ch);
		}
		// Arrows at the box's right edge: down when more pages follow and up when earlier pages
		// exist, bobbing by frameCount % 3.
		if (page != lastPage) {
			g.setClip(x + width + 1, y + height - 10 - (frameCount % 3), 26, 13);
			g.drawImage(backgroundImages[4], x + width + 1, y + height - 23 - (frameCount % 3), 0);
		}
		if (page != 0) {
			g.setClip(x + width + 1, y + (frameCount % 3), 26, 13);
			g.drawImage(backgroundImages[4], x + width + 1, y + (frameCount % 3), 0);
		}
	}

	private final void drawTransformed(Graphics g, Image img, int x, int y, int transform) {
		// Draws the whole image with a Sprite transform, top-left anchored at (x, y).
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void loadSkipOffsets() {
		InputStream in = getClass().getResourceAsStream("/Skipoffset.bin");
		try {
			DataInputStream dis = new DataInputStream(in);
			// 54 big-endian shorts, one per level, read in order; a short read stops the loop and
			// later offsets stay 0.
			for (int i = 0; i < 54; i++) {
				skipOffsets[i] = dis.readShort();
			}
		} catch (Exception e) {
			System.out.println("skipnum read error");
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	private void loadLevel(int index) {
		// A fresh stream is opened for each level, so the offset is always counted from the start
		// of the resource.
		InputStream in = getClass().getResourceAsStream("/Squarecard.bin");
		DataInputStream dis = new DataInputStream(in);
		if (boardCells != null) {
			boardCells = null;
			boardSolution = null;
		}
		try {
			// skipOffsets[index] is the byte offset of the level's record. readFully passes over
			// exactly that many bytes, where a skip call may skip fewer. A record is a column
			// count, a row count, rows*cols cell bytes, then as many solution bytes.
			dis.readFully(new byte[skipOffsets[index]]);
		} catch (IOException e) {
		}
		try {
			// Column count comes before row count. Cells and solution follow in row-major order,
			// one byte each; read returns -1 at the end of the stream, which leaves a cell value
			// below 1.
			boardCols = dis.read();
			boardRows = dis.read();
			boardCells = new int[boardRows][boardCols];
			boardSolution = new int[boardRows][boardCols];
			for (int row = 0; row < boardRows; row++) {
				for (int col = 0; col < boardCols; col++) {
					boardCells[row][col] = dis.read();
				}
			}
			for (int row = 0; row < boardRows; row++) {
				for (int col = 0; col < boardCols; col++) {
					boardSolution[row][col] = dis.read();
				}
			}
		} catch (IOException e) {
		}
		try {
			dis.close();
		} catch (IOException e) {
		}
		// Pieces are rebuilt from the new solution every time, so orientations always match the
		// loaded level.
		buildPieces();
	}

	public void saveProgress() {
		// A store that cannot be opened is created with one zeroed 54-byte record. The first
		// record of a new store gets ID 1, which is the record overwritten below.
		byte[] data = null;
		try {
			try {
				saveStore = RecordStore.openRecordStore("Square", false);
				saveStore.closeRecordStore();
			} catch (Exception e) {
				saveStore = RecordStore.openRecordStore("Square", true);
				data = new byte[54];
				for (int i = 0; i < 54; i++) {
					data[i] = 0;
				}
				int tempID = saveStore.addRecord(data, 0, data.length);
				saveStore.closeRecordStore();
				System.out.println("tempID:" + tempID);
			}
			// The whole cleared-flag array replaces record 1 on every save.
			saveStore = RecordStore.openRecordStore("Square", false);
			saveStore.setRecord(1, levelCleared, 0, levelCleared.length);
			saveStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("SaveRecord Error!");
		}
	}

	public boolean loadProgress() {
		// Returns false when the store is missing, unreadable or holds an invalid record; initGame
		// then replaces levelCleared with 54 zeros.
		try {
			try {
				saveStore = RecordStore.openRecordStore("Square", false);
			} catch (RecordStoreException e) {
				System.out.println("Load openRecord Error");
				saveStore.closeRecordStore();
				return false;
			}
			levelCleared = saveStore.getRecord(1);
			saveStore.closeRecordStore();
			// Valid only when the record is exactly 54 bytes and every byte is 0 or 1.
			for (int i = 0; i < 54; i++) {
				if (levelCleared.length != 54 || (levelCleared[i] != 0 && levelCleared[i] != 1)) {
					System.out.println("Record Error!");
					return false;
				}
			}
		} catch (Exception e) {
			System.out.println("LoadRecord Error!");
			return false;
		}
		return true;
	}
}
