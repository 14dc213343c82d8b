/*
 * Runs a five-a-side ball game on a 128 × 128 canvas. A worker thread started from showNotify
 * turns elapsed time into timeStep (1024 per second) and calls step(null), which runs updateGame;
 * it then requests a repaint, and paint calls step(g) to render. World positions are fixed point
 * with 1024 units per tile on a 20 × 40 tile pitch, projected isometrically so one tile moves 12
 * pixels across and 6 down. Match state lives in shared arrays (playerData rows, also reached per
 * team through teamPlayers, and teamData per side) and in gameState, which only changeState
 * switches. init must run before newGame or loadGame, which load the team-coloured sprites that
 * render needs; saveGame and loadGame share one fixed field order.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The same object is both the canvas and its loop thread's body; run hands over to BaseCanvas.run
 * when screenMode is not 2.
 */
public final class ImageBank extends BaseCanvas implements Runnable {

	/**
	 * Team palette read as nine rows of five: loadImages writes colors[c * 5 + teamColor] into
	 * sprite palette entries 2 to 10, and the score bar's team swatch uses colors[10 + teamColor].
	 * Team colour indexes are 0 to 3, so the highest entry read is 8 * 5 + 3 = 43.
	 */
	private int[] colors = {16750950, 16750950, 16750950, 16750950, 1611776, 16764057, 16764057, 16764057, 16764057, 2541056,
			16711680, 56027, 16771328, 10461087, 2541056, 14484741, 376511, 14535173, 9211020, 2140160, 13369344, 44719,
			13416960, 8355711, 1611776, 10040115, 3378059, 10063923, 7566195, 2779662, 13635086, 963765, 13680398,
			8882055, 2268160, 9240576, 31097, 9273600, 5789784, 483328, 10027008, 33668, 10062848, 6250335, 682496};
	/**
	 * Line colours for the lightning bolts; bolt b of twelve uses grayShades[b >> 1], so each
	 * shade draws two bolts.
	 */
	private int[] grayShades = {16777215, 13086189, 12351698, 9183899, 6558328, 4457028};
	/**
	 * Held-key flags: 0 to 7 are directions matching the dirVectors indexes, 8 is fire and 9 is
	 * the 0 key. keyPressed sets them and keyReleased or clearKeys clears them; some handlers also
	 * clear a flag after acting, so one press acts once.
	 */
	private boolean[] keyStates = new boolean[10];
	/**
	 * Loop flag for run; hideNotify clears it to end the thread and showNotify sets it again.
	 */
	private boolean running;
	private Thread gameThread;
	private Image optionsImage;
	private int optionsX;
	/**
	 * Time left, in 1/1024 s, to show optionsImage; showNotify sets 6144 (six seconds) and
	 * updateGame counts it down.
	 */
	private int fadeTimer;
	private int optionsY;
	private long lastTimeMs;
	private int elapsedMs;
	/**
	 * Time covered by the current update in 1/1024 s: run computes elapsedMs * 1024 / 1000 with
	 * elapsedMs capped at 100, so it ranges from 0 to 102. Every timer, velocity and animation in
	 * this class scales by it.
	 */
	private int timeStep;
	/**
	 * Formation (x, y) slot pairs, each a fraction of the pitch in 1/1024; loadFormation copies
	 * ten consecutive values, and init copies from offset 20 into both awaySlots and homeSlots.
	 */
	private int[] formationData = {512, 0, 300, 300, 724, 300, 300, 900, 724, 900, 512, 0, 512, 300, 300, 900, 512, 900, 724, 900,
			512, 0, 300, 300, 800, 600, 300, 1024, 800, 1024};
	/**
	 * Slot pairs read by applyFormation and setSideTargets: slot s uses entry 2s across the pitch
	 * and entry 2s + 1 for depth.
	 */
	private int[] homeSlots = new int[10];
	private int[] awaySlots = new int[10];
	/**
	 * Kick-off (x, y) per slot for side 1; newGame mirrors them for side 0.
	 */
	private int[] startPositions;
	/**
	 * For each facing, where the ball sits relative to its carrier; centerCamera and the restart
	 * phases add these to the carrier's position.
	 */
	private int[] dirOffsetX;
	private int[] dirOffsetY;
	/**
	 * Direction vectors of length 1024 for the eight facings: 0 points toward y = 0, 2 toward +x,
	 * 4 toward +y, 6 toward -x, and odd indexes lie between. 724 is 1024 / √2 rounded, so the
	 * diagonals also have a length of about 1024.
	 */
	private int[][] dirVectors;
	/**
	 * Two wall images in 4444 pixel format: 25 × 29 from w1.bsi at offset 0 and 25 × 40 from
	 * w2.bsi at offset 725 (= 25 × 29).
	 */
	private short[] wallPixels;
	/**
	 * A 22 × 21 image from wc.bsi, drawn near the ends of the long walls.
	 */
	private short[] cornerPixels;
	/**
	 * Ball images indexed [shotType][ballFrame]; shot types 0 to 4 share one image across the
	 * three frames, and type 5 has three.
	 */
	private Image[][] ballFrames;
	private Image selectorImage;
	private Image goalPostImage;
	private Image vsImage;
	/**
	 * Bumper images indexed by bumper number and by bumperFrame (0 or 1).
	 */
	public Image[][] bumperFrames;
	private Image freezeImage;
	private Image[] decorationImages;
	/**
	 * Pitch decoration per tile, indexed [tile y 0–39][tile x 0–19]; a null cell draws nothing.
	 * newGame and loadGame refill it.
	 */
	private Image[][] tileImages;
	/**
	 * Both sides' recoloured player sheets in 4444 format: side t, pose p and frame f start at t *
	 * 15000 + p * 3000 + f * 25 in a sheet 100 pixels wide, so each frame is 25 × 30.
	 */
	private short[] playerPixels;
	/**
	 * Screen offset of the view's origin tile, set by setCamera; every projection adds it.
	 */
	private int cameraX;
	private int cameraY;
	/**
	 * Tile at the view's origin, from setCamera. render walks tiles relative to it and subtracts
	 * tileCol << 10 and tileRow << 10 from world positions before projecting.
	 */
	private int tileCol;
	private int tileRow;
	private int viewX;
	private int viewY;
	/**
	 * Ball position at the start of the update, compared at the end to decide whether the ball
	 * frame advances.
	 */
	private int prevBallX;
	private int prevBallY;
	/**
	 * Ball position in world units; moveBall and centerCamera keep x within 0 to 20187 and y
	 * within 0 to 40667.
	 */
	private int ballX;
	private int ballY;
	/**
	 * Current ball kind, 0 to 5. It selects the ball image row and changes what a kick, pass or
	 * contact does; changeState and most contacts reset it to 4.
	 */
	private int shotType;
	/**
	 * Ball velocity in world units per second.
	 */
	private int velX;
	private int velY;
	private int ballFrame;
	/**
	 * Speed that moveBall's friction scales both velocity components by, so it must be refreshed
	 * with updateBallSpeed after any velocity change on a rolling ball.
	 */
	private int ballSpeed;
	/**
	 * True while a pass is in flight: friction is skipped, flightTime counts down, and the ball
	 * goes to passTarget when it runs out.
	 */
	private boolean ballAirborne;
	private int flightTime;
	private int[] passTarget;
	private boolean showTitle;
	/**
	 * Current phase, where 0 is open play; only changeState sets it, and it resets several timers
	 * as it does.
	 */
	private int gameState;
	/**
	 * Per-phase clock in 1/1024 s; some phases count it up from 0, others down from the 3072 or
	 * 3584 that changeState sets.
	 */
	private int stateTime;
	private String stateTitle;
	private int prevState;
	/**
	 * Fifteen (key, id) pairs sorted each update by key = y * 20480 + x, so objects further toward
	 * +y draw later. 20480 exceeds the largest x, so y decides and x only breaks ties. Id -1 is
	 * the ball, -2 to -5 are bumpers 0 to 3, and 0 to 9 are players.
	 */
	private int[][] drawList;
	/**
	 * Ten players of thirteen ints: 0–1 position, 2 animation frame, 3 animation timer, 4 facing,
	 * 5 time left on the current run, 6–7 target (6 set to -1 makes the AI pick a new run target),
	 * 8–9 velocity, 10 slot in the team (0 is the goalkeeper), 11 side, 12 runs made since gaining
	 * the ball.
	 */
	private int[][] playerData;
	/**
	 * The same row arrays as playerData, seen per side: teamPlayers[t][s] is playerData[t * 5 +
	 * s], so a write through either is seen by both.
	 */
	private int[][][] teamPlayers;
	/**
	 * Player steered by a phase rather than by movePlayers' walk to target; movePlayers moves it
	 * only by its own velocity.
	 */
	private int[] targetPlayer;
	/**
	 * Player holding the ball, or null while the ball is loose or in flight.
	 */
	private int[] ballCarrier;
	/**
	 * Player who last released the ball; until prevTimer (set to 1024, one second) runs out, it
	 * cannot pick the ball up again.
	 */
	private int[] lastCarrier;
	/**
	 * Pass receiver shown with the red selector. While the human side carries, movePlayers sets it
	 * to the nearest teammate ahead of the carrier.
	 */
	private int[] highlightedPlayer;
	private int prevTimer;
	/**
	 * Side of the last goal; changeState(19) gives the restart to the other side through restartSide.
	 */
	private int scoringSide;
	/**
	 * Side that takes the next restart: its slot 4 player collects and carries the ball in states
	 * 1, 2 and 10. The human side is controlledTeam.
	 */
	private int restartSide;
	/**
	 * Side in possession for the current restart, read by states 3 and 4.
	 */
	private int activeSide;
	private int startSide;
	/**
	 * Per side, nine ints: 0 attack facing (0 toward y = 0, 4 toward +y), 1 control mode (-1 none,
	 * 0 carrying, 2 awaiting a pass, 3 running for the ball, 4 contesting it, 5 pausing), 2 goals,
	 * 3 pause timer, 4 time spent in mode 3, 5 goalkeeper state 0–3, 6 the goal-line y the keeper
	 * returns to, 7 colour 0–3, 8 a copy of the shot type.
	 */
	private int[][] teamData;
	/**
	 * Per side, the player that side's logic drives: the human's through controlPlayer, the AI's
	 * through decideAction.
	 */
	private int[][] selectedPlayers;
	/**
	 * Human side, 0 or 1, or -1 for a demo where both sides are AI.
	 */
	private int controlledTeam;
	/**
	 * Halves completed (0 or 1). Match time is halves * 184320 + halfElapsed, and a half lasts
	 * 184320 (180 s).
	 */
	private int halves;
	private int halfElapsed;
	private String leftScoreText;
	private String rightScoreText;
	/**
	 * Left score, separator text and right score joined for the middle of the post-goal banner.
	 */
	private String scoreLine;
	/**
	 * Three (start, end, end − start) triplets: x of the left score, x of the right score and y of
	 * the separator, used to slide the post-goal banner in and out.
	 */
	private int[] scoreLayout;
	private int digitWidth;
	private Image[] digitImages;
	/**
	 * Minutes and seconds left as four digits, from updateClock; scoreDigits holds two digits per
	 * side's goals, from updateScoreDigits.
	 */
	private byte[] clockDigits;
	private byte[] scoreDigits;
	private int scoreBaseX;
	private int drawCursorX;
	private int separatorHalfWidth;
	private Image colonImage;
	/**
	 * Kick charge: -1 when not charging, else a value that sweeps between 0 and 768 while fire is
	 * held, rising while chargeRising is true.
	 */
	private int kickPower;
	private boolean chargeRising;
	private Image selectorRedImage;
	/**
	 * dx − dy and dx + dy between two positions; these follow the screen x and y axes of the
	 * isometric projection, and render uses them to place the off-screen arrow.
	 */
	private int edgeDiffL;
	private int edgeDiffR;
	private boolean offscreenArrow;
	private Image[] arrowImages;
	/**
	 * Bonus score parts: 0 time-based goal points, 1 the result (10000 for a win, 5000 for a
	 * draw), 2 play bonuses, 3 the match time of the human side's last goal.
	 */
	private int[] pointsBoard;
	/**
	 * Six digits each for the amount being counted (row 0) and the running total (row 1) on the
	 * tally screen.
	 */
	private byte[][] resultDigits;
	private String[] messageTexts;
	/**
	 * Holds the tallest of the three tally messages, in pixels; render spaces the tally lines by
	 * it.
	 */
	private int maxMessageHeight;
	private int titleHeight;
	private String titleText;
	private String currentMessage;
	/**
	 * Side whose players animate in state 7, copied from scoringSide.
	 */
	private int celebratingSide;
	private int animFrame;
	/**
	 * Set by a kick press in open play; controlPlayer treats it as a quick pass when no charge was
	 * built, then clears it.
	 */
	private boolean kickRequested;
	/**
	 * Time before the human may kick again. transferBall sets 256 when the non-human side gains
	 * the ball, and open play counts it down.
	 */
	private int cooldown;
	/**
	 * A delay of 256 after each changeState before isSkipPressed lets a key press skip the phase.
	 */
	private int timeoutTimer;
	/**
	 * Any key pressed since the last update; step clears it after each update.
	 */
	private boolean anyKeyPressed;
	/**
	 * Four bumpers of four ints: x, y, timer and active flag. An active bumper touched by the
	 * carrier makes its own index the new shot type.
	 */
	private int[] bumpers;
	private int bumperFrame;
	private int bumperTimer;
	/**
	 * Player frozen by a shot-type-1 contact: movement skips it, render draws freezeImage for it,
	 * and it is released when tackleTimer runs out.
	 */
	private int[] tackledPlayer;
	private int tackleTimer;
	/**
	 * Side that released a shot-type-2 kick and the side opposite it. controlPlayer sets them,
	 * state 6 uses them, and changeState resets them to -1 on leaving state 6.
	 */
	private int kickingSide;
	private int defendingSide;
	/**
	 * Time spent in state 6, which ends after 7168.
	 */
	private int idleTimer;
	private Image[] lightningImages;
	/**
	 * The last three ball positions in state 6; render projects them into arcPoints and draws
	 * lightning between them.
	 */
	private int[][] ballTrail;
	private int[][] arcPoints;
	private int lightningFrame;
	private int lightningTimer;
	/**
	 * Time the ball has been loose with shot type 0; after 2048 the shot type reverts to 4.
	 */
	private int idleCounter;
	/**
	 * World position of the view's origin tile, refreshed each frame before objects are drawn.
	 */
	private int camOriginX;
	private int camOriginY;
	/**
	 * render reuses these fields as loop counters and projected screen coordinates; no value
	 * carries from one frame to the next.
	 */
	private int relX;
	private int relY;
	/**
	 * Wall-strip state found while render walks the tiles and used after the objects: whether each
	 * outer wall run was seen, where it starts, and how far along the pitch it is.
	 */
	private boolean topRowDone;
	private boolean bottomRowDone;
	private int topRowX;
	private int bottomRowX;
	private int topRowY;
	private int bottomRowY;
	private int dimStep;
	private int bottomRowStep;
	private int loopJ;
	private int tempRow;
	private int tempX;
	private int tempY;
	private int rowBase;
	private int colBase;
	private int cellRow;
	private int cellCol;
	/**
	 * Loop counters for updateBumpers.
	 */
	private int bumperIndex;
	private int bumperOffset;
	/**
	 * Side being processed by controlPlayer or movePlayers, and its opponent.
	 */
	private int curSide;
	private int otherSide;
	private Image scoreBarImage;
	/**
	 * Left x that centres the score bar on the 128-pixel screen.
	 */
	private int scoreBarX;
	/**
	 * Vertical offset of the clock or score in the bar: -fontHeight is hidden and 0 is fully
	 * shown.
	 */
	private int clockY;
	/**
	 * Time since the bar last swapped between clock and score; it swaps after 10240 (ten seconds).
	 */
	private int clockPhase;
	private boolean showClockFace;
	/**
	 * Nine sounds from 0.bns to 8.bns; an entry that fails to load stays null and playSound skips
	 * it.
	 */
	private Object[] sounds;
	/**
	 * Passes completed in a row, up to 5; each catch by the human side adds streak * 50 to
	 * pointsBoard[2].
	 */
	private int streak;
	private Image shadowImage;
	/**
	 * AI movement speed factor in 1/1024; setPowerScale(90) gives 921.
	 */
	private int powerScale;
	/**
	 * True until state 20 has played its opening sound once.
	 */
	private boolean introSoundPending;
	/**
	 * 256-entry table shared by crc32, built on first use.
	 */
	private static long[] crcTable;
	/**
	 * Let loadImages skip the shared images and the freeze and ball images when they are already
	 * loaded; releaseResources clears both flags.
	 */
	private boolean imagesLoaded;
	private boolean freezeLoaded;

	/**
	 * Fills only fixed tables; the player, team and tile arrays come from init, which must run
	 * before a game starts.
	 */
	public ImageBank() {
		this.startPositions = new int[]{9728, 19456, 8192, 18944, 11264, 18944, 6656, 19968, 12800, 19968};
		this.dirOffsetX = new int[]{365, 831, 1024, 831, 365, -99, -293, -99};
		this.dirOffsetY = new int[]{-293, -99, 365, 831, 1024, 831, 365, -99};
		this.dirVectors = new int[][]{{0, -1024}, {724, -724}, {1024, 0}, {724, 724}, {0, 1024}, {-724, 724}, {-1024, 0}, {-724, -724}};
		this.selectedPlayers = new int[2][];
		this.scoreBaseX = 0;
		this.drawCursorX = 0;
		this.bottomRowStep = 0;
		this.imagesLoaded = false;
		this.freezeLoaded = false;
	}

	/**
	 * Converts a percentage to 1/1024 units: 90 gives 921, 50 gives 512, and 0 stops AI runs and
	 * chases.
	 */
	public final void setPowerScale(int percent) {
		this.powerScale = percent * 1024 / 100;
	}

	public final void playSound(Object sound) {
		if (sound != null) {
			super.playSound(sound);
		}
	}

	/**
	 * Each failure is swallowed, so a missing file leaves a null slot instead of aborting; init
	 * reads sounds[1] right after this.
	 */
	public final void loadSounds() {
		this.sounds = new Object[9];
		for (int i = 0; i < 9; i++) {
			try {
				byte[] data = BaseCanvas.readBytes(this.getClass().getResourceAsStream(i + ".bns"));
				this.sounds[i] = new Sound(data, 1);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Drops every image and pixel array so the collector can reclaim them. It dereferences
	 * decorationImages, lightningImages, arrowImages, ballFrames and tileImages, so it must run only
	 * after init and after a loadImages that reached those allocations. Clearing both load flags
	 * makes the next loadImages rebuild everything.
	 */
	public final void releaseResources() {
		this.playerPixels = null;
		this.wallPixels = null;
		this.cornerPixels = null;
		this.imagesLoaded = false;
		this.shadowImage = null;
		for (int i = 0; i < this.decorationImages.length; i++) {
			this.decorationImages[i] = null;
		}
		this.decorationImages = null;
		this.scoreBarImage = null;
		this.vsImage = null;
		for (int i = 0; i < 4; i++) {
			this.lightningImages[i] = null;
			this.arrowImages[i] = null;
		}
		this.lightningImages = null;
		this.arrowImages = null;
		this.optionsImage = null;
		this.selectorRedImage = null;
		this.selectorImage = null;
		this.goalPostImage = null;
		this.freezeImage = null;
		for (int i = 0; i < this.ballFrames.length; i++) {
			for (int j = 0; j < this.ballFrames[i].length; j++) {
				this.ballFrames[i][j] = null;
			}
			this.ballFrames[i] = null;
		}
		this.ballFrames = null;
		this.freezeLoaded = false;
		for (int row = 0; row < 40; row++) {
			for (int col = 0; col < 20; col++) {
				this.tileImages[row][col] = null;
			}
		}
		System.gc();
	}

	/**
	 * Allocates the match arrays, links teamPlayers to playerData rows, loads sounds, registers
	 * cheat words, finds the digit and colon images and lays out the post-goal banner.
	 */
	public final void init(Gauge gauge) {
		this.tileImages = new Image[40][20];
		this.ballTrail = new int[3][2];
		this.arcPoints = new int[3][2];
		this.bumpers = new int[16];
		this.resultDigits = new byte[2][6];
		this.drawList = new int[15][2];
		this.clockDigits = new byte[4];
		this.scoreDigits = new byte[4];
		this.pointsBoard = new int[4];
		this.playerData = new int[10][13];
		this.teamPlayers = new int[2][5][];
		this.teamData = new int[2][9];
		// Row team * 5 + slot doubles as teamPlayers[team][slot]; columns 11 and 10 record side
		// and slot so playerIndex can reverse the mapping when saving.
		for (int team = 0; team < 2; team++) {
			for (int slot = 0; slot < 5; slot++) {
				this.teamPlayers[team][slot] = this.playerData[team * 5 + slot];
				this.teamPlayers[team][slot][11] = team;
				this.teamPlayers[team][slot][10] = slot;
			}
		}
		System.gc();
		loadSounds();
		BaseCanvas.shared.menuSound = this.sounds[1];
		addCheat("bscheatft");
		addCheat("bscheatht");
		addCheat("bscheatfl");
		addCheat("bscheatfr");
		addCheat("bscheattp");
		addCheat("bscheatli");
		addCheat("bscheattb");
		addCheat("bscheatc2");
		addCheat("bscheatc1");
		this.digitImages = new Image[10];
		this.digitWidth = 0;
		// Without the digit file, each digit takes the first glyph whose name contains that digit;
		// every digit needs a match, because the width check dereferences the entry.
		if (!BaseCanvas.shared.useDigitFile) {
			for (int digit = 0; digit < 10; digit++) {
				for (int glyph = 0; glyph < BaseCanvas.shared.glyphNames.length; glyph++) {
					if (BaseCanvas.shared.glyphNames[glyph].indexOf("" + digit) != -1) {
						this.digitImages[digit] = BaseCanvas.shared.glyphImages[glyph];
						break;
					}
				}
				if (this.digitImages[digit].getWidth() > this.digitWidth) {
					this.digitWidth = this.digitImages[digit].getWidth();
				}
			}
			for (int glyph = 0; glyph < BaseCanvas.shared.glyphNames.length; glyph++) {
				if (BaseCanvas.shared.glyphNames[glyph].indexOf(":") != -1) {
					this.colonImage = BaseCanvas.shared.glyphImages[glyph];
					break;
				}
			}
		} else {
			try {
				// nums.mbi holds eleven length-prefixed images in the compact format that
				// buildPngImage reads: digits 0 to 9, then the colon. A read error is swallowed
				// and leaves later entries null.
				DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/nums.mbi"));
				for (int entry = 0; entry < 11; entry++) {
					byte[] data = new byte[stream.readInt()];
					for (int b = 0; b < data.length; b++) {
						data[b] = stream.readByte();
					}
					if (entry != 10) {
						this.digitImages[entry] = buildPngImage(data);
						if (this.digitImages[entry].getWidth() > this.digitWidth) {
							this.digitWidth = this.digitImages[entry].getWidth();
						}
					} else {
						this.colonImage = buildPngImage(data);
					}
				}
				stream.close();
			} catch (Exception e) {
			}
		}
		System.gc();
		// Half the separator's width sets the gap around the colon in the bar and the banner
		// positions.
		this.separatorHalfWidth = textWidth(super.texts[6]) >> 1;
		int halfHeight = textHeight(super.texts[6]) >> 1;
		// The left score slides between -digitWidth and just left of the separator, the right
		// score between 128 + digitWidth and just right of it, and the separator between y 128 and
		// the middle; the loop fills each third entry with end − start. Example: digitWidth 6 and
		// separatorHalfWidth 10 give the left triplet (-6, 45, 51).
		this.scoreLayout = new int[]{-this.digitWidth, 64 - this.separatorHalfWidth - 3 - this.digitWidth, 0, 128 + this.digitWidth, 64 + this.separatorHalfWidth + 3, 0, 128, 64 - halfHeight, 0};
		for (int i = 0; i < 3; i++) {
			this.scoreLayout[i * 3 + 2] = this.scoreLayout[i * 3 + 1] - this.scoreLayout[i * 3];
		}
		loadFormation(this.awaySlots, 20);
		loadFormation(this.homeSlots, 20);
		System.gc();
	}

	/**
	 * Wraps texts to 128 pixels and measures them: titleHeight is the tally title's height and
	 * maxMessageHeight the tallest of texts 7 to 9. texts 0 to 5 are wrapped in place.
	 */
	public final void prepareTexts() {
		if (this.messageTexts == null) {
			this.messageTexts = new String[3];
		}
		this.titleText = wrapText(super.texts[10], 128);
		this.maxMessageHeight = 0;
		for (int i = 0; i < this.messageTexts.length; i++) {
			this.messageTexts[i] = wrapText(super.texts[7 + i], 128);
			if (textHeight(this.messageTexts[i]) > this.maxMessageHeight) {
				this.maxMessageHeight = textHeight(this.messageTexts[i]);
			}
		}
		this.titleHeight = textHeight(this.titleText);
		for (int i = 0; i < 6; i++) {
			super.texts[i] = wrapText(super.texts[i], 128);
		}
	}

	/**
	 * Reads fields in exactly the order saveGame writes them, so adding or moving a field in one
	 * but not the other shifts every later value. Player references come back through
	 * resolvePlayer as shared playerData rows. Input state and kick charge are reset rather than
	 * stored, sprites are reloaded for the saved colours, and the tile decoration is drawn again
	 * at random. An exception is swallowed after a partial load, and the gauge still reaches 100.
	 */
	public final void loadGame(byte[] data, Gauge gauge) {
		setPowerScale(90);
		try {
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bytes);
			this.gameState = in.readInt();
			this.stateTime = in.readInt();
			this.prevState = in.readInt();
			for (int i = 0; i < this.playerData.length; i++) {
				for (int j = 0; j < this.playerData[i].length; j++) {
					this.playerData[i][j] = in.readInt();
				}
			}
			this.targetPlayer = resolvePlayer(in.readInt());
			this.ballCarrier = resolvePlayer(in.readInt());
			this.lastCarrier = resolvePlayer(in.readInt());
			this.passTarget = resolvePlayer(in.readInt());
			this.tackledPlayer = resolvePlayer(in.readInt());
			this.tackleTimer = in.readInt();
			for (int i = 0; i < this.teamData.length; i++) {
				for (int j = 0; j < this.teamData[i].length; j++) {
					this.teamData[i][j] = in.readInt();
				}
				this.selectedPlayers[i] = resolvePlayer(in.readInt());
			}
			this.prevTimer = in.readInt();
			this.scoringSide = in.readInt();
			this.restartSide = in.readInt();
			this.activeSide = in.readInt();
			this.startSide = in.readInt();
			this.controlledTeam = in.readInt();
			this.halves = in.readInt();
			this.halfElapsed = in.readInt();
			this.ballX = in.readInt();
			this.ballY = in.readInt();
			this.shotType = in.readInt();
			this.prevBallX = in.readInt();
			this.prevBallY = in.readInt();
			this.velX = in.readInt();
			this.velY = in.readInt();
			this.ballSpeed = in.readInt();
			this.ballFrame = in.readInt();
			this.flightTime = in.readInt();
			this.ballAirborne = in.readBoolean();
			this.streak = in.readInt();
			this.idleCounter = in.readInt();
			for (int i = 0; i < 16; i++) {
				this.bumpers[i] = in.readInt();
			}
			for (int i = 0; i < 4; i++) {
				this.pointsBoard[i] = in.readInt();
			}
			this.offscreenArrow = in.readBoolean();
			this.edgeDiffL = in.readInt();
			this.edgeDiffR = in.readInt();
			this.kickingSide = in.readInt();
			this.defendingSide = in.readInt();
			this.kickPower = -1;
			this.kickRequested = false;
			for (int i = 0; i < this.keyStates.length; i++) {
				this.keyStates[i] = false;
			}
			loadImages(gauge, 0, 70, this.teamData[0][7], this.teamData[1][7]);
			for (int row = 0; row < 40; row++) {
				for (int col = 0; col < 20; col++) {
					this.tileImages[row][col] = null;
				}
			}
			for (int i = 0; i < 10; i++) {
				int row = random(36) + 1;
				int col = random(18) + 1;
				this.tileImages[row][col] = this.decorationImages[0];
			}
			this.tileImages[20][9] = this.decorationImages[1];
			updateDrawList();
			// With timeStep 0, centerCamera places the camera without moving a loose ball.
			this.timeStep = 0;
			centerCamera();
			in.close();
		} catch (Exception e) {
		}
		gauge.setValue(100);
	}

	/**
	 * Reverses playerIndex: -1 gives null, and team * 5 + slot selects the shared playerData row.
	 */
	public final int[] resolvePlayer(int index) {
		if (index == -1) {
			return null;
		}
		return this.playerData[index];
	}

	/**
	 * Returns null if writing fails, leaving the gauge at 5.
	 */
	public final byte[] saveGame(Gauge gauge) {
		try {
			gauge.setValue(5);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(this.gameState);
			out.writeInt(this.stateTime);
			out.writeInt(this.prevState);
			for (int i = 0; i < this.playerData.length; i++) {
				for (int j = 0; j < this.playerData[i].length; j++) {
					out.writeInt(this.playerData[i][j]);
				}
			}
			out.writeInt(playerIndex(this.targetPlayer));
			out.writeInt(playerIndex(this.ballCarrier));
			out.writeInt(playerIndex(this.lastCarrier));
			out.writeInt(playerIndex(this.passTarget));
			out.writeInt(playerIndex(this.tackledPlayer));
			out.writeInt(this.tackleTimer);
			for (int i = 0; i < this.teamData.length; i++) {
				for (int j = 0; j < this.teamData[i].length; j++) {
					out.writeInt(this.teamData[i][j]);
				}
				out.writeInt(playerIndex(this.selectedPlayers[i]));
			}
			out.writeInt(this.prevTimer);
			out.writeInt(this.scoringSide);
			out.writeInt(this.restartSide);
			out.writeInt(this.activeSide);
			out.writeInt(this.startSide);
			out.writeInt(this.controlledTeam);
			out.writeInt(this.halves);
			out.writeInt(this.halfElapsed);
			out.writeInt(this.ballX);
			out.writeInt(this.ballY);
			out.writeInt(this.shotType);
			out.writeInt(this.prevBallX);
			out.writeInt(this.prevBallY);
			out.writeInt(this.velX);
			out.writeInt(this.velY);
			out.writeInt(this.ballSpeed);
			out.writeInt(this.ballFrame);
			out.writeInt(this.flightTime);
			out.writeBoolean(this.ballAirborne);
			out.writeInt(this.streak);
			out.writeInt(this.idleCounter);
			for (int i = 0; i < 16; i++) {
				out.writeInt(this.bumpers[i]);
			}
			for (int i = 0; i < 4; i++) {
				out.writeInt(this.pointsBoard[i]);
			}
			out.writeBoolean(this.offscreenArrow);
			out.writeInt(this.edgeDiffL);
			out.writeInt(this.edgeDiffR);
			out.writeInt(this.kickingSide);
			out.writeInt(this.defendingSide);
			out.flush();
			out.close();
			gauge.setValue(50);
			return bytes.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Example: side 1, slot 3 gives 8, which resolvePlayer maps back to playerData[8].
	 */
	public final int playerIndex(int[] player) {
		if (player == null) {
			return -1;
		}
		return player[11] * 5 + player[10];
	}

	/**
	 * A choice of 0 to 3 sets the human side (choice / 2) and its colour (choice); 4 or more
	 * starts a demo. The other colour is drawn again until it differs, so the two sides never
	 * share one.
	 */
	public final void newGame(int choice, Gauge gauge) {
		this.introSoundPending = true;
		setPowerScale(90);
		this.selectedPlayers[0] = null;
		this.selectedPlayers[1] = null;
		this.targetPlayer = null;
		this.highlightedPlayer = null;
		this.ballCarrier = null;
		this.lastCarrier = null;
		if (choice < 4) {
			this.controlledTeam = choice / 2;
			this.teamData[this.controlledTeam][7] = choice;
			int other = 0;
			if (this.controlledTeam == 0) {
				other = 1;
			}
			this.teamData[other][7] = this.teamData[this.controlledTeam][7];
			while (this.teamData[other][7] == this.teamData[this.controlledTeam][7]) {
				this.teamData[other][7] = random(4);
			}
		} else {
			// demo match: both teams computer-controlled
			this.controlledTeam = -1;
			this.teamData[0][7] = random(4);
			this.teamData[1][7] = this.teamData[0][7];
			while (this.teamData[1][7] == this.teamData[0][7]) {
				this.teamData[1][7] = random(4);
			}
		}
		loadImages(gauge, 0, 70, this.teamData[0][7], this.teamData[1][7]);
		for (int row = 0; row < 40; row++) {
			for (int col = 0; col < 20; col++) {
				this.tileImages[row][col] = null;
			}
		}
		for (int i = 0; i < 10; i++) {
			int row = random(36) + 1;
			int col = random(18) + 1;
			this.tileImages[row][col] = this.decorationImages[0];
		}
		this.tileImages[20][9] = this.decorationImages[1];
		for (int i = 0; i < 4; i++) {
			this.pointsBoard[i] = 0;
		}
		this.ballCarrier = null;
		this.targetPlayer = null;
		this.kickPower = -1;
		// A random side takes the first restart; startSide keeps it so updateClock can give the
		// second-half restart to the other side.
		this.restartSide = random(2);
		if (this.restartSide == 1) {
			this.startSide = 1;
		} else {
			this.startSide = 0;
		}
		// Side 0 starts attacking toward y = 0 (facing 0) and side 1 toward +y (facing 4); goals,
		// clock and halves reset.
		this.teamData[0][0] = 0;
		this.teamData[1][0] = 4;
		this.teamData[0][2] = 0;
		this.teamData[1][2] = 0;
		this.halfElapsed = 0;
		this.timeStep = 0;
		this.halves = 0;
		updateClock();
		this.ballX = 10533;
		this.ballY = 20773;
		// Side 1 uses startPositions moved one tile toward y = 0; side 0 mirrors them across both
		// axes and moves one tile the other way. Example: slot 0 (9728, 19456) puts side 1 at
		// (9728, 18432) and side 0 at (9728, 21504).
		for (int i = 0; i < 10; i++) {
			this.playerData[i][8] = 0;
			this.playerData[i][9] = 0;
			this.playerData[i][2] = 0;
			this.playerData[i][3] = 0;
			if (i < 5) {
				this.playerData[i][0] = 19456 - this.startPositions[i * 2];
				this.playerData[i][1] = 39936 - this.startPositions[i * 2 + 1] + 1024;
			} else {
				this.playerData[i][0] = this.startPositions[(i - 5) * 2];
				this.playerData[i][1] = this.startPositions[(i - 5) * 2 + 1] - 1024;
			}
		}
		updateDrawList();
		setCamera(this.ballX, this.ballY);
		randomizeBumpers();
		this.shotType = 4;
		// State 20 shows the team-name intro; its countdown leads to state 15 and then to the
		// walk-on.
		changeState(20);
		gauge.setValue(100);
	}

	public final boolean isInPlay() {
		if (this.gameState == 0) {
			return true;
		}
		return false;
	}

	/**
	 * With the menu open, the code from menuAction applies a match shortcut and nothing else. In
	 * game mode, keys set keyStates flags for the next update, and any key also sets anyKeyPressed
	 * so a phase can be skipped.
	 */
	public final void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		if (super.menuOpen) {
			int action;
			if ((action = menuAction(keyCode)) == 0) {
				// halves = 1 with a full halfElapsed makes the next updateClock end the second
				// half.
				this.halves = 1;
				this.halfElapsed = 184320;
				return;
			}
			if (action == 1) {
				// Ends only the current half at the next clock update.
				this.halfElapsed = 184320;
				return;
			}
			if (action == 6) {
				int side = this.controlledTeam;
				int other = 0;
				if (this.controlledTeam == 0) {
					other = 1;
				}
				// Puts the ball on the human's selected player through transferBall, then gives
				// the opponent a new chaser held in mode 5 for 512.
				transferBall(side, other, this.selectedPlayers[this.controlledTeam]);
				selectNearestPlayer(other);
				this.teamData[other][1] = 5;
				this.teamData[other][3] = 512;
				this.selectedPlayers[this.controlledTeam][6] = -1;
				this.keyStates[8] = false;
				this.streak = 0;
				return;
			}
			// Codes 7 and 8 slow AI movement to 50% or stop it; codes 2 to 5 set the carrier's
			// shot type.
			if (action == 7) {
				setPowerScale(50);
				return;
			}
			if (action == 8) {
				setPowerScale(0);
				return;
			}
			if (this.ballCarrier != null) {
				if (action == 2) {
					this.teamData[this.ballCarrier[11]][8] = 0;
					this.shotType = 0;
					return;
				}
				if (action == 3) {
					this.teamData[this.ballCarrier[11]][8] = 1;
					this.shotType = 1;
					return;
				}
				if (action == 4) {
					this.teamData[this.ballCarrier[11]][8] = 3;
					this.shotType = 3;
					return;
				}
				if (action == 5) {
					this.teamData[this.ballCarrier[11]][8] = 2;
					this.shotType = 2;
				}
			}
			return;
		}
		if (super.screenMode != 2) {
			return;
		}
		// Outside the restart waits (states 3 and 4), the arrow keys, the 2/4/6/8 keys and the
		// corner digit keys set the eight direction flags. Fire or 5 requests a kick only in open
		// play and only once cooldown has run out.
		int gameAction = getGameAction(keyCode);
		this.anyKeyPressed = true;
		if (this.gameState != 3 && this.gameState != 4) {
			if (gameAction == LEFT || keyCode == KEY_NUM4) {
				this.keyStates[5] = true;
				return;
			}
			if (gameAction == RIGHT || keyCode == KEY_NUM6) {
				this.keyStates[1] = true;
				return;
			}
			if (gameAction == UP || keyCode == KEY_NUM2) {
				this.keyStates[7] = true;
				return;
			}
			if (gameAction == DOWN || keyCode == KEY_NUM8) {
				this.keyStates[3] = true;
				return;
			}
			if ((gameAction == FIRE || keyCode == KEY_NUM5) && this.gameState == 0 && this.cooldown < 0) {
				this.keyStates[8] = true;
				this.kickRequested = true;
				return;
			}
			if (keyCode == KEY_NUM1) {
				this.keyStates[6] = true;
				return;
			}
			if (keyCode == KEY_NUM3) {
				this.keyStates[0] = true;
				return;
			}
			if (keyCode == KEY_NUM7) {
				this.keyStates[4] = true;
				return;
			}
			if (keyCode == KEY_NUM9) {
				this.keyStates[2] = true;
				return;
			}
			if (keyCode == KEY_NUM0) {
				this.keyStates[9] = true;
			}
		} else if (this.highlightedPlayer != null) {
			if (gameAction == LEFT || keyCode == KEY_NUM4) {
				this.keyStates[5] = true;
				return;
			}
			if (gameAction == RIGHT || keyCode == KEY_NUM6) {
				this.keyStates[1] = true;
				return;
			}
			if (gameAction == FIRE || keyCode == KEY_NUM5) {
				this.keyStates[8] = true;
				return;
			}
		}
	}

	/**
	 * Clears the flag that keyPressed's mapping sets, in every phase, so a key released while the
	 * menu was open or during a restart cannot stay held.
	 */
	public final void keyReleased(int keyCode) {
		int gameAction;
		if ((gameAction = getGameAction(keyCode)) != LEFT && keyCode != KEY_NUM4) {
			if (gameAction != RIGHT && keyCode != KEY_NUM6) {
				if (gameAction != UP && keyCode != KEY_NUM2) {
					if (gameAction != DOWN && keyCode != KEY_NUM8) {
						if (gameAction != FIRE && keyCode != KEY_NUM5) {
							if (keyCode == KEY_NUM1) {
								this.keyStates[6] = false;
								return;
							}
							if (keyCode == KEY_NUM3) {
								this.keyStates[0] = false;
								return;
							}
							if (keyCode == KEY_NUM7) {
								this.keyStates[4] = false;
								return;
							}
							if (keyCode == KEY_NUM9) {
								this.keyStates[2] = false;
								return;
							}
							if (keyCode == KEY_NUM0) {
								this.keyStates[9] = false;
							}
							return;
						}
						this.keyStates[8] = false;
						return;
					}
					this.keyStates[3] = false;
					return;
				}
				this.keyStates[7] = false;
				return;
			}
			this.keyStates[1] = false;
			return;
		}
		this.keyStates[5] = false;
	}

	/**
	 * One simulation tick: the bar animation and score digits first, then the branch for the
	 * current gameState, and finally the ball frame advances if the ball moved. Several branches
	 * call changeState partway through and return early, skipping the rest of the old phase's work
	 * for that tick.
	 */
	public final void updateGame() {
		this.prevBallX = this.ballX;
		this.prevBallY = this.ballY;
		if (this.fadeTimer > 0) {
			this.fadeTimer -= this.timeStep;
		}
		// The bar swaps between clock and score every 10240; after a swap the text stays hidden
		// for 512, then slides down over 1024. Example: clockPhase 1024 puts it at -fontHeight /
		// 2.
		if (this.clockPhase > 10240) {
			this.clockPhase = 0;
			this.clockY = -BaseCanvas.shared.fontHeight;
			this.showClockFace = !this.showClockFace;
		} else {
			this.clockPhase += this.timeStep;
			if (this.clockPhase < 512) {
				this.clockY = -BaseCanvas.shared.fontHeight;
			} else if (this.clockPhase < 1536) {
				this.clockY = (BaseCanvas.shared.fontHeight * (this.clockPhase - 512) >> 10) - BaseCanvas.shared.fontHeight;
			} else {
				this.clockY = 0;
			}
		}
		updateScoreDigits();
		if (this.gameState == 0) {
			if (this.tackleTimer > 0) {
				this.tackleTimer -= this.timeStep;
				if (this.tackleTimer < 0) {
					this.tackledPlayer = null;
				}
			}
			// If the other side holds the ball without being in carrying mode, transferBall
			// registers that carrier again (its side to mode 0), and selectNearestPlayer gives the
			// human side a chaser. A demo has no human side.
			if (this.controlledTeam > -1 && this.ballCarrier != null && this.ballCarrier[11] != this.controlledTeam) {
				int other = 0;
				if (this.controlledTeam == 0) {
					other = 1;
				}
				if (this.teamData[other][1] != 0) {
					transferBall(other, this.controlledTeam, this.ballCarrier);
					selectNearestPlayer(this.controlledTeam);
				}
			}
			// Goalkeepers update first, so any catch or save they make is already in ballCarrier
			// when the field players decide.
			updatePlayerMove(this.teamPlayers[0][0], 0, 1);
			updatePlayerMove(this.teamPlayers[1][0], 1, 0);
			// With the human on side 0, side 0 uses awaySlots and controlPlayer while side 1 uses
			// homeSlots and the AI; the else branch mirrors this with the human on side 1.
			if (this.controlledTeam == 0) {
				setSideTargets(this.awaySlots, 0);
				setSideTargets(this.homeSlots, 1);
				this.curSide = 0;
				this.otherSide = 1;
				controlPlayer(this.selectedPlayers[0]);
				decideAction(this.selectedPlayers[1], 1, 0);
				// A special pass started inside controlPlayer has switched to state 5, so the rest
				// of open play is skipped this tick.
				if (this.gameState == 5) {
					this.offscreenArrow = false;
					centerCamera();
					updateDrawList();
					updateClock();
					return;
				}
				// controlPlayer sets kickingSide when a shot-type-2 kick is released; if the
				// carrier is still on that side, state 6 launches the ball.
				if (this.kickingSide != -1 && this.ballCarrier[11] == this.kickingSide) {
					changeState(6);
					return;
				}
				this.kickingSide = -1;
				movePlayers();
			} else {
				setSideTargets(this.homeSlots, 0);
				setSideTargets(this.awaySlots, 1);
				decideAction(this.selectedPlayers[0], 0, 1);
				if (this.selectedPlayers[1] != null) {
					this.curSide = 1;
					this.otherSide = 0;
					controlPlayer(this.selectedPlayers[1]);
				}
				if (this.gameState == 5) {
					this.offscreenArrow = false;
					centerCamera();
					updateDrawList();
					updateClock();
					return;
				}
				if (this.kickingSide != -1 && this.ballCarrier[11] == this.kickingSide) {
					changeState(6);
					return;
				}
				this.kickingSide = -1;
				movePlayers();
			}
			if (this.shotType == 0) {
				if (this.ballCarrier != null) {
					this.idleCounter = 0;
				} else {
					this.idleCounter += this.timeStep;
					if (this.idleCounter > 2048) {
						this.shotType = 4;
					}
				}
			}
			// The arrow is worked out again each tick. While the human side carries (mode 0), it
			// points from the selected player toward an off-screen highlighted receiver. In modes
			// 3 and 4 it holds the selected player's offset from the ball when that player is off
			// screen. The screen test uses the same projection and offsets as the ball drawing in
			// render.
			this.offscreenArrow = false;
			centerCamera();
			if (this.controlledTeam > -1) {
				if (this.teamData[this.controlledTeam][1] != 3 && this.teamData[this.controlledTeam][1] != 4) {
					if (this.teamData[this.controlledTeam][1] == 0 && this.highlightedPlayer != null) {
						int dx = this.highlightedPlayer[0] - this.selectedPlayers[this.controlledTeam][0];
						int dy = this.highlightedPlayer[1] - this.selectedPlayers[this.controlledTeam][1];
						int rx = this.highlightedPlayer[0] - (this.tileCol << 10);
						int ry = this.highlightedPlayer[1] - (this.tileRow << 10);
						int screenX = this.cameraX + ((rx - ry) * 12 >> 10) + 9;
						int screenY = this.cameraY + ((rx + ry) * 6 >> 10) - 12;
						if (screenX < 0 || screenX >= 128 || screenY < 0 || screenY >= 128) {
							this.offscreenArrow = true;
							this.edgeDiffL = dx - dy;
							this.edgeDiffR = dx + dy;
						}
					}
				} else {
					int dx = this.selectedPlayers[this.controlledTeam][0] - this.ballX;
					int dy = this.selectedPlayers[this.controlledTeam][1] - this.ballY;
					int rx = this.selectedPlayers[this.controlledTeam][0] - (this.tileCol << 10);
					int ry = this.selectedPlayers[this.controlledTeam][1] - (this.tileRow << 10);
					int screenX = this.cameraX + ((rx - ry) * 12 >> 10) + 9;
					int screenY = this.cameraY + ((rx + ry) * 6 >> 10) - 12;
					if (screenX < 0 || screenX >= 128 || screenY < 0 || screenY >= 128) {
						this.offscreenArrow = true;
						this.edgeDiffL = dx - dy;
						this.edgeDiffR = dx + dy;
					}
				}
				// render divides by edgeDiffL to place the arrow, so an arrow with a zero there is
				// dropped.
				if (this.edgeDiffL == 0) {
					this.offscreenArrow = false;
				}
			}
			// An AI side still in mode 3 after 256 of chasing picks its nearest player again,
			// which also restarts the count.
			if (this.controlledTeam != 0 && this.teamData[0][1] == 3) {
				this.teamData[0][4] += this.timeStep;
				if (this.teamData[0][4] >= 256) {
					selectNearestPlayer(0);
				}
			}
			if (this.controlledTeam != 1 && this.teamData[1][1] == 3) {
				this.teamData[1][4] += this.timeStep;
				if (this.teamData[1][4] >= 256) {
					selectNearestPlayer(1);
				}
			}
			updateDrawList();
			updateClock();
			updateBumpers();
			if (this.cooldown >= 0) {
				this.cooldown -= this.timeStep;
			}
			// The last carrier's pickup ban ends when prevTimer runs out.
			if (this.lastCarrier != null) {
				this.prevTimer -= this.timeStep;
				if (this.prevTimer < 0) {
					this.lastCarrier = null;
				}
			}
		} else if (this.gameState == 6) {
			this.offscreenArrow = false;
			// The lightning node frame advances every 256 and wraps after 3.
			if (this.lightningTimer > 256) {
				this.lightningTimer -= 256;
				this.lightningFrame++;
				if (this.lightningFrame > 3) {
					this.lightningFrame = 0;
				}
			} else {
				this.lightningTimer += this.timeStep;
			}
			for (int i = 0; i < 5; i++) {
				this.teamPlayers[this.kickingSide][i][8] = 0;
				this.teamPlayers[this.kickingSide][i][9] = 0;
				this.teamPlayers[this.kickingSide][i][5] = 10000;
			}
			updatePlayerMove(this.teamPlayers[this.defendingSide][0], this.defendingSide, this.kickingSide);
			if (this.gameState != 6) {
				updateDrawList();
				return;
			}
			setSideTargets(this.homeSlots, this.defendingSide);
			decideAction(this.selectedPlayers[this.defendingSide], this.defendingSide, this.kickingSide);
			movePlayers();
			for (int dir = 0; dir < 8; dir++) {
				if (this.keyStates[dir]) {
					for (int t = this.ballTrail.length - 1; t > 0; t--) {
						this.ballTrail[t][0] = this.ballTrail[t - 1][0];
						this.ballTrail[t][1] = this.ballTrail[t - 1][1];
					}
					setBallVelocity(this.dirVectors[dir][0] * 14336 >> 10, this.dirVectors[dir][1] * 14336 >> 10);
					updateBallSpeed();
					this.keyStates[dir] = false;
				}
			}
			centerCamera();
			this.ballTrail[0][0] = this.ballX + 146;
			this.ballTrail[0][1] = this.ballY + 146;
			updateDrawList();
			if (this.gameState != 6) {
				return;
			}
			this.stateTime += this.timeStep;
			this.animFrame = (this.stateTime >> 7) % 3;
			// animFrame steps 0, 1, 2 every 128, and stateTime wraps at 768 to keep it small.
			if (this.stateTime > 768) {
				this.stateTime -= 768;
			}
			this.idleTimer += this.timeStep;
			// Ends when the shot type changes (a wall bounce sets 4), when someone gains the ball,
			// or after 7168.
			if (this.shotType != 2 || this.ballCarrier != null || this.idleTimer > 7168) {
				changeState(0);
			}
		} else if (this.gameState == 5) {
			if (this.stateTime < 1228) {
				this.shotType = 5;
				if (this.stateTime < 614) {
					this.ballFrame = this.stateTime * 5 >> 10;
				} else {
					if (this.ballCarrier != this.passTarget) {
						this.ballCarrier = this.passTarget;
						playSound(this.sounds[5]);
					}
					this.ballFrame = 5 - (this.stateTime * 5 >> 10);
				}
				setCamera(this.ballCarrier[0] + 1024, this.ballCarrier[1]);
				this.ballX = this.ballCarrier[0] + this.dirOffsetX[this.ballCarrier[4]];
				this.ballY = this.ballCarrier[1] + this.dirOffsetY[this.ballCarrier[4]];
				this.stateTime += this.timeStep;
			} else {
				this.selectedPlayers[this.passTarget[11]] = this.passTarget;
				this.ballCarrier = this.passTarget;
				this.ballX = this.ballCarrier[0];
				this.ballY = this.ballCarrier[1];
				this.ballCarrier[5] = 1024 + random(2048);
				this.ballAirborne = false;
				this.velX = 0;
				this.velY = 0;
				this.flightTime = 0;
				this.shotType = 4;
				centerCamera();
				changeState(0);
			}
			updateDrawList();
		} else if (this.gameState == 7) {
			this.stateTime += this.timeStep;
			this.animFrame = (this.stateTime >> 7) % 3;
			byte[] celebrationFrames = {0, 6, 7};
			int other = 0;
			if (this.celebratingSide == 0) {
				other = 1;
			}
			for (int i = 0; i < 5; i++) {
				this.teamPlayers[this.celebratingSide][i][4] = this.teamData[this.celebratingSide][0];
				this.teamPlayers[this.celebratingSide][i][2] = celebrationFrames[(this.animFrame + i) % 3];
				this.teamPlayers[other][i][2] = 0;
			}
			moveBall(this.timeStep);
			updateDrawList();
			resetBumpers();
			if (this.stateTime < 1024) {
				setCamera(this.ballX, this.ballY);
			} else if (this.stateTime < 6144) {
				int slot = this.stateTime - 1024 >> 10;
				setCamera(this.teamPlayers[this.celebratingSide][slot][0], this.teamPlayers[this.celebratingSide][slot][1]);
			} else {
				changeState(8);
			}
			if (isSkipPressed()) {
				changeState(8);
			}
			this.highlightedPlayer = null;
		} else if (this.gameState == 8) {
			this.selectedPlayers[0] = null;
			this.selectedPlayers[1] = null;
			this.teamData[0][1] = -1;
			this.teamData[1][1] = -1;
			setFormationTargets(10240, 20480);
			if (this.ballCarrier == null) {
				if (this.ballAirborne) {
					this.ballAirborne = false;
					updateBallSpeed();
				}
				moveBall(this.timeStep);
				int dx = this.ballX - this.playerData[0][0];
				int dy = this.ballY - this.playerData[0][1];
				int nearest = 0;
				int nearestDist = dx * dx + dy * dy;
				for (int i = 1; i < 10; i++) {
					int px = this.ballX - this.playerData[i][0];
					int py = this.ballY - this.playerData[i][1];
					if (px * px + py * py < nearestDist) {
						nearest = i;
						nearestDist = px * px + py * py;
					}
				}
				this.targetPlayer = this.playerData[nearest];
				changeState(9);
			} else {
				this.targetPlayer = null;
				changeState(10);
			}
			this.highlightedPlayer = null;
		} else if (this.gameState == 9) {
			moveBall(this.timeStep);
			movePlayers();
			int dx = this.ballX - this.targetPlayer[0];
			int dy = this.ballY - this.targetPlayer[1];
			setVelocity(this.targetPlayer, dx, dy);
			int gapX = this.ballX - this.targetPlayer[0];
			int gapY = this.ballY - this.targetPlayer[1];
			setCamera(this.ballX, this.ballY);
			updateDrawList();
			resetBumpers();
			if (Math.abs(gapX) < 768 && Math.abs(gapY) < 768) {
				this.ballCarrier = this.targetPlayer;
				this.ballX = this.ballCarrier[0] + this.dirOffsetX[this.ballCarrier[4]];
				this.ballY = this.ballCarrier[1] + this.dirOffsetY[this.ballCarrier[4]];
				this.targetPlayer = null;
				changeState(10);
			}
			if (isSkipPressed()) {
				endPlayerMove();
			}
			this.highlightedPlayer = null;
		} else if (this.gameState == 10) {
			resetBumpers();
			if (this.ballAirborne) {
				moveBall(this.timeStep);
				movePlayers();
				setCamera(this.ballX, this.ballY);
				updateDrawList();
			} else if (this.ballCarrier != this.teamPlayers[this.restartSide][4]) {
				passBall(this.teamPlayers[this.restartSide][4]);
				this.targetPlayer = this.teamPlayers[this.restartSide][4];
			} else {
				this.targetPlayer = null;
				this.selectedPlayers[0] = null;
				this.selectedPlayers[1] = null;
				setFormationTargets(10240, 20480);
				changeState(1);
			}
			if (isSkipPressed()) {
				endPlayerMove();
			}
			this.highlightedPlayer = null;
		} else if (this.gameState == 2) {
			this.activeSide = this.restartSide;
			this.selectedPlayers[this.activeSide] = this.teamPlayers[this.activeSide][4];
			this.targetPlayer = this.selectedPlayers[this.activeSide];
			this.teamData[0][1] = -1;
			this.teamData[1][1] = -1;
			this.ballCarrier = this.selectedPlayers[this.activeSide];
			this.ballX = this.ballCarrier[0] + this.dirOffsetX[this.ballCarrier[4]];
			this.ballY = this.ballCarrier[1] + this.dirOffsetY[this.ballCarrier[4]];
			this.stateTime = 1024;
			if (this.controlledTeam == this.activeSide) {
				this.highlightedPlayer = this.teamPlayers[this.activeSide][3];
			} else {
				this.highlightedPlayer = null;
			}
			for (int i = 0; i < 10; i++) {
				this.playerData[i][4] = this.teamData[this.playerData[i][11]][0];
				this.playerData[i][8] = 0;
				this.playerData[i][9] = 0;
			}
			changeState(3);
			// changeState set 3072; leaving 3071 skips the one-time setup in states 3 and 4, which
			// runs only when stateTime is exactly 3072.
			this.stateTime--;
		} else if (this.gameState == 3 || this.gameState == 4) {
			if (this.gameState == 4) {
				this.ballCarrier[4] = this.teamData[this.ballCarrier[11]][0];
				this.ballCarrier[6] = this.ballCarrier[0];
				this.ballCarrier[7] = this.ballCarrier[1];
				this.ballCarrier[9] = 0;
				this.ballCarrier[8] = 0;
			}
			if (this.stateTime == 3072) {
				this.stateTime -= this.timeStep;
				if (this.controlledTeam == this.activeSide && this.highlightedPlayer == null) {
					this.highlightedPlayer = this.teamPlayers[this.controlledTeam][1];
				}
				int side = this.ballCarrier[11];
				int other = 0;
				if (side == 0) {
					other = 1;
				}
				if (this.controlledTeam == -1) {
					applyFormation(this.homeSlots, side, 10094, 20334);
					applyFormation(this.homeSlots, other, 10094, 20334);
				} else if (this.controlledTeam == side) {
					applyFormation(this.awaySlots, side, 10094, 20334);
					applyFormation(this.homeSlots, other, 10094, 20334);
				} else {
					applyFormation(this.homeSlots, side, 10094, 20334);
					applyFormation(this.awaySlots, other, 10094, 20334);
				}
				this.teamData[0][1] = -1;
				this.teamData[1][1] = -1;
				this.selectedPlayers[side] = this.ballCarrier;
				this.selectedPlayers[other] = null;
				this.targetPlayer = null;
			}
			// movePlayers recomputes highlightedPlayer, so the receiver choice is saved and
			// restored around the call.
			int[] highlighted = this.highlightedPlayer;
			movePlayers();
			for (int i = 0; i < 10; i++) {
				this.playerData[i][4] = this.teamData[this.playerData[i][11]][0];
			}
			this.highlightedPlayer = highlighted;
			centerCamera();
			updateDrawList();
			resetBumpers();
			if (this.controlledTeam == this.activeSide) {
				setCamera(this.highlightedPlayer[0], this.highlightedPlayer[1]);
				if (this.keyStates[5]) {
					// findOpenSlot moves the choice to the neighbouring slot, wrapping between 1
					// and 4 and skipping the carrier and any frozen player.
					this.highlightedPlayer = this.teamPlayers[this.controlledTeam][findOpenSlot(this.highlightedPlayer[10], -1, this.controlledTeam)];
					this.keyStates[5] = false;
					return;
				}
				if (this.keyStates[1]) {
					this.highlightedPlayer = this.teamPlayers[this.controlledTeam][findOpenSlot(this.highlightedPlayer[10], 1, this.controlledTeam)];
					this.keyStates[1] = false;
					return;
				}
				if (this.keyStates[8]) {
					this.keyStates[8] = false;
					passTo(this.highlightedPlayer, this.controlledTeam);
					this.targetPlayer = null;
					if (this.gameState != 5) {
						changeState(0);
					}
				}
				return;
			}
			setCamera(this.ballX, this.ballY);
			this.stateTime -= this.timeStep;
			if (this.stateTime <= 0) {
				// State 4 tries slots 1 to 4 in order, each with a 6 in 10 chance and skipping the
				// frozen player; slot 3 is the fallback.
				if (this.gameState == 4) {
					int receiver = 0;
					for (int slot = 1; slot < 5; slot++) {
						if (this.teamPlayers[this.activeSide][slot] != this.tackledPlayer && random(10) < 6) {
							receiver = slot;
							slot = 5;
						}
					}
					if (receiver == 0) {
						receiver = 3;
					}
					passTo(this.teamPlayers[this.activeSide][receiver], this.activeSide);
				} else {
					passTo(this.teamPlayers[this.activeSide][3], this.activeSide);
				}
				this.targetPlayer = null;
				changeState(0);
			}
		} else if (this.gameState == 1) {
			this.targetPlayer = null;
			this.selectedPlayers[0] = null;
			this.selectedPlayers[1] = null;
			movePlayers();
			for (int i = 0; i < 10; i++) {
				if (this.playerData[i][6] == this.playerData[i][0] && this.playerData[i][7] == this.playerData[i][1]) {
					this.playerData[i][4] = this.teamData[this.playerData[i][11]][0];
				}
			}
			if (this.ballCarrier == null) {
				int dx = this.ballX - this.teamPlayers[this.restartSide][4][0];
				int dy = this.ballY - this.teamPlayers[this.restartSide][4][1];
				if (dx * dx + dy * dy < 1048576) {
					this.ballCarrier = this.teamPlayers[this.restartSide][4];
				}
			}
			if (this.ballCarrier != null) {
				this.ballX = this.ballCarrier[0] + this.dirOffsetX[this.ballCarrier[4]];
				this.ballY = this.ballCarrier[1] + this.dirOffsetY[this.ballCarrier[4]];
			}
			setCamera(this.ballX, this.ballY);
			updateDrawList();
			resetBumpers();
			// State 2 starts only when all ten players stand exactly on target; movePlayers snaps
			// a player onto its target within one step, so exact equality is reached.
			if (isFormationReached()) {
				changeState(2);
			} else if (isSkipPressed()) {
				endPlayerMove();
			}
			this.highlightedPlayer = null;
		} else if (this.gameState == 12) {
			// end-of-match score tally
			this.stateTime += this.timeStep;
			// Each of pointsBoard[0], [1] and [2] is shown with its message, counted into the
			// total over 2048 (the amount falls as the total rises) and then added to totalScore
			// when the message clears. After the last one the total is held until 12800. Example:
			// 1000 points, 1024 into the count, show 500 left and total + 500.
			if (this.stateTime < 512) {
				this.currentMessage = null;
				super.totalScore = 0;
				writeDigits(super.totalScore, this.resultDigits[1]);
			} else if (this.stateTime < 1024) {
				this.currentMessage = this.messageTexts[0];
				writeDigits(this.pointsBoard[0], this.resultDigits[0]);
			} else if (this.stateTime < 3072) {
				int elapsed = this.stateTime - 1024;
				int points = this.pointsBoard[0];
				writeDigits(points - elapsed * points / 2048, this.resultDigits[0]);
				writeDigits(super.totalScore + elapsed * points / 2048, this.resultDigits[1]);
			} else if (this.stateTime < 3584) {
				if (this.currentMessage != null) {
					this.currentMessage = null;
					super.totalScore = this.pointsBoard[0];
				}
				writeDigits(super.totalScore, this.resultDigits[1]);
			} else if (this.stateTime < 4608) {
				this.currentMessage = this.messageTexts[1];
				writeDigits(this.pointsBoard[1], this.resultDigits[0]);
			} else if (this.stateTime < 6656) {
				int elapsed = this.stateTime - 4608;
				int points = this.pointsBoard[1];
				writeDigits(points - elapsed * points / 2048, this.resultDigits[0]);
				writeDigits(super.totalScore + elapsed * points / 2048, this.resultDigits[1]);
			} else if (this.stateTime < 7168) {
				if (this.currentMessage != null) {
					this.currentMessage = null;
					super.totalScore += this.pointsBoard[1];
				}
				writeDigits(super.totalScore, this.resultDigits[1]);
			} else if (this.stateTime < 7680) {
				this.currentMessage = this.messageTexts[2];
				writeDigits(this.pointsBoard[2], this.resultDigits[0]);
			} else if (this.stateTime < 9728) {
				int elapsed = this.stateTime - 7680;
				int points = this.pointsBoard[2];
				writeDigits(points - elapsed * points / 2048, this.resultDigits[0]);
				writeDigits(super.totalScore + elapsed * points / 2048, this.resultDigits[1]);
			} else if (this.stateTime < 12800) {
				if (this.currentMessage != null) {
					this.currentMessage = null;
					super.totalScore += this.pointsBoard[2];
				}
				writeDigits(super.totalScore, this.resultDigits[1]);
			} else {
				// Sends the finish command to the listener and parks in state -1, where only the
				// countdown in the final branch runs.
				super.listener.commandAction(super.finishCommand, this);
				changeState(-1);
			}
		} else {
			// Title phases count stateTime down and move on when it goes below 0: 20 to 15, 15 to
			// 1, 18 to 3, 16 to 8, 19 to 7, 17 to 12. State 20's sound plays on the first tick,
			// while stateTime is still exactly 3584.
			if (this.gameState == 20 && this.stateTime == 3584 && this.introSoundPending) {
				playSound(this.sounds[1]);
				this.introSoundPending = false;
			}
			this.stateTime -= this.timeStep;
			if (this.stateTime < 0) {
				// Clears the clock and sets each player's target to where its current velocity and
				// run time would take it.
				if (this.gameState == 15) {
					this.halves = 0;
					this.halfElapsed = 0;
					movePlayers();
					for (int i = 0; i < 10; i++) {
						this.playerData[i][6] = this.playerData[i][0] + (this.playerData[i][8] * this.playerData[i][5] >> 10);
						this.playerData[i][7] = this.playerData[i][1] + (this.playerData[i][9] * this.playerData[i][5] >> 10);
					}
					changeState(1);
				} else if (this.gameState == 20) {
					changeState(15);
				} else if (this.gameState == 18) {
					changeState(3);
				} else if (this.gameState == 16) {
					changeState(8);
				} else if (this.gameState == 17) {
					changeState(12);
				} else if (this.gameState == 19) {
					changeState(7);
				}
			}
		}
		// The ball image cycles frames 0 to 2 only while the ball moves.
		if (this.prevBallX != this.ballX || this.prevBallY != this.ballY) {
			this.ballFrame++;
			if (this.ballFrame > 2) {
				this.ballFrame = 0;
			}
		}
	}

	/**
	 * Skips a walk: puts everyone straight onto formation targets around the centre and goes to
	 * state 2.
	 */
	public final void endPlayerMove() {
		setFormationTargets(10094, 20334);
		for (int i = 0; i < 10; i++) {
			this.playerData[i][0] = this.playerData[i][6];
			this.playerData[i][1] = this.playerData[i][7];
		}
		changeState(2);
	}

	/**
	 * True only after the 256 delay since the last changeState and only in a tick where a key was
	 * pressed; until then each call counts the delay down. Callers use it to let a key skip a
	 * phase.
	 */
	public final boolean isSkipPressed() {
		if (this.timeoutTimer < 0) {
			if (this.anyKeyPressed) {
				return true;
			}
		} else {
			this.timeoutTimer -= this.timeStep;
		}
		return false;
	}

	/**
	 * Example: the ball at (10533, 20773) gets key 20773 * 20480 + 10533 = 425441573. The largest
	 * y, 40667, still keeps the key below 2^31. Inactive bumpers get key 0 and sort first, and
	 * render skips them.
	 */
	public final void updateDrawList() {
		this.drawList[0][0] = this.ballY * 20480 + this.ballX;
		this.drawList[0][1] = -1;
		for (int i = 0; i < 4; i++) {
			int base = i * 4;
			if (this.bumpers[base + 3] == 1) {
				this.drawList[i + 1][0] = this.bumpers[base + 1] * 20480 + this.bumpers[base + 0];
			} else {
				this.drawList[i + 1][0] = 0;
			}
			this.drawList[i + 1][1] = -(i + 2);
		}
		for (int i = 5; i < this.drawList.length; i++) {
			int player = i - 5;
			this.drawList[i][0] = this.playerData[player][1] * 20480 + this.playerData[player][0];
			this.drawList[i][1] = player;
		}
		sortDrawList(this.drawList, 0, this.drawList.length - 1);
	}

	/**
	 * Moves one side's formation with the play. A depth line is chosen from who has the ball, then
	 * each slot's target is its (across, depth) fraction scaled to the pitch. For a side attacking
	 * +y, the depth is at least 30720 while it has the ball and never above 37888; the mirrored
	 * branch does the same for a side attacking y = 0, using 10240 and a floor of 3072.
	 */
	public final void setSideTargets(int[] slots, int side) {
		if (this.teamData[side][0] == 4) {
			int depth;
			if (this.ballCarrier == null) {
				if (this.ballAirborne) {
					if (this.passTarget[11] == side) {
						depth = 30720;
						if (30720 < this.ballY) {
							depth = this.ballY;
						}
					} else {
						depth = 20480;
					}
				} else {
					depth = this.ballY;
				}
			} else if (this.ballCarrier[11] == side) {
				depth = 30720;
				if (30720 < this.ballY) {
					depth = this.ballY;
				}
			} else if (this.ballY > 24576) {
				depth = 24576;
			} else {
				depth = 20480;
			}
			if (depth > 37888) {
				depth = 37888;
			}
			for (int slot = 0; slot < 5; slot++) {
				// Once past 31130 toward goal, the carrier keeps its own target, so decideAction's
				// run for goal is not overwritten.
				if (this.ballCarrier != this.teamPlayers[side][slot] || this.ballCarrier[1] <= 31130) {
					// Example: slot (512, 300) with depth 30720 gives x 9728 and y = 300 * 29696
					// >> 10 = 8700.
					this.teamPlayers[side][slot][6] = 19456 * slots[slot << 1] >> 10;
					this.teamPlayers[side][slot][7] = slots[(slot << 1) + 1] * (depth - 1024) >> 10;
				}
			}
			return;
		}
		int depth;
		if (this.ballCarrier == null) {
			if (this.ballAirborne) {
				if (this.passTarget[11] == side) {
					depth = 10240;
					if (10240 > this.ballY) {
						depth = this.ballY;
					}
				} else {
					depth = 20480;
				}
			} else {
				depth = this.ballY;
			}
		} else if (this.ballCarrier[11] == side) {
			depth = 10240;
			if (10240 > this.ballY) {
				depth = this.ballY;
			}
		} else if (this.ballY < 16384) {
			depth = 16384;
		} else {
			depth = 20480;
		}
		if (depth < 3072) {
			depth = 3072;
		}
		for (int slot = 0; slot < 5; slot++) {
			if (this.ballCarrier != this.teamPlayers[side][slot] || this.ballCarrier[1] >= 9830) {
				this.teamPlayers[side][slot][6] = 19456 - (19456 * slots[slot << 1] >> 10);
				this.teamPlayers[side][slot][7] = 39936 - (slots[(slot << 1) + 1] * (39936 - depth) >> 10);
			}
		}
	}

	/**
	 * Sets fixed formation targets for one side with depth from centerY, and zeroes each run time
	 * so movePlayers turns toward them on its next pass. A side attacking y = 0 mirrors the depth:
	 * with centerY 20334 and slot depth 300 it gets y = 39936 − (300 * (39936 − 20626) >> 10) =
	 * 34279.
	 */
	public final void applyFormation(int[] slots, int side, int centerX, int centerY) {
		int depth = centerY;
		if (this.teamData[side][0] == 4) {
			for (int slot = 0; slot < 5; slot++) {
				this.teamPlayers[side][slot][6] = 19456 * slots[slot << 1] >> 10;
				this.teamPlayers[side][slot][7] = slots[(slot << 1) + 1] * (depth - 1024) >> 10;
				this.teamPlayers[side][slot][5] = 0;
			}
			return;
		}
		int mirrored = 40960 - depth;
		for (int slot = 0; slot < 5; slot++) {
			this.teamPlayers[side][slot][6] = 19456 - (19456 * slots[slot << 1] >> 10);
			this.teamPlayers[side][slot][7] = 39936 - (slots[(slot << 1) + 1] * (39936 - mirrored) >> 10);
			this.teamPlayers[side][slot][5] = 0;
		}
	}

	/**
	 * The human side uses awaySlots and the AI side homeSlots; in a demo both use homeSlots. Run
	 * times of -1 make every player re-aim at once, and restartSide's slot 4 is sent to (centerX,
	 * centerY) to take the restart.
	 */
	public final void setFormationTargets(int centerX, int centerY) {
		if (this.controlledTeam == -1) {
			applyFormation(this.homeSlots, 0, centerX, centerY);
			applyFormation(this.homeSlots, 1, centerX, centerY);
		} else if (this.controlledTeam == 0) {
			applyFormation(this.awaySlots, 0, centerX, centerY);
			applyFormation(this.homeSlots, 1, centerX, centerY);
		} else {
			applyFormation(this.homeSlots, 0, centerX, centerY);
			applyFormation(this.awaySlots, 1, centerX, centerY);
		}
		this.teamPlayers[this.restartSide][4][6] = centerX;
		this.teamPlayers[this.restartSide][4][7] = centerY;
		for (int i = 0; i < 10; i++) {
			this.playerData[i][5] = -1;
			this.playerData[i][4] = this.teamData[this.playerData[i][11]][0];
			this.playerData[i][2] = 0;
		}
	}

	public final boolean isFormationReached() {
		for (int i = 0; i < 10; i++) {
			if (this.playerData[i][6] != this.playerData[i][0] || this.playerData[i][7] != this.playerData[i][1]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves all ten players for one tick and resolves contacts. Goalkeepers in open play follow
	 * teamData[side][5]. Field players not under control walk toward their targets and re-aim when
	 * their run time ends. Controlled players move by velocity and, in open play, can reach the
	 * ball. While the human side carries, it also finds the nearest teammate ahead of the carrier
	 * for highlightedPlayer.
	 */
	public final void movePlayers() {
		int nearest = -1;
		int nearestDist = 0;
		int aheadX = 0;
		int aheadY = 0;
		int dirX = 0;
		int dirY = 0;
		boolean userHasBall = false;
		// The reference point is one tile in front of the carrier along its facing; a teammate
		// counts as ahead when its offset from that point has a positive dot product with the
		// facing.
		if (this.ballCarrier != null && this.ballCarrier[11] == this.controlledTeam) {
			userHasBall = true;
			dirX = this.dirVectors[this.ballCarrier[4]][0];
			dirY = this.dirVectors[this.ballCarrier[4]][1];
			aheadX = this.ballCarrier[0] + dirX;
			aheadY = this.ballCarrier[1] + dirY;
		}
		for (int n = 0; n < 10; n++) {
			this.curSide = this.playerData[n][11];
			boolean chasing = false;
			if (this.playerData[n] != this.tackledPlayer) {
				// Goalkeeper in open play; in other phases keepers walk to targets like everyone
				// else.
				if (this.playerData[n][10] == 0 && this.gameState == 0) {
					// goalkeeper
					this.playerData[n][0] += this.playerData[n][8] * this.timeStep >> 10;
					this.playerData[n][1] += this.playerData[n][9] * this.timeStep >> 10;
					// Keeper states 2 and 3 run on their run time: when it expires the keeper
					// snaps onto its target.
					if (this.teamData[this.curSide][5] == 1) {
						this.playerData[n][4] = directionIndex(this.playerData[n][8], this.playerData[n][9], this.playerData[n][4]);
						updatePlayerAnim(this.playerData[n], true);
					} else if (this.teamData[this.curSide][5] != 2 && this.teamData[this.curSide][5] != 3) {
						if (this.playerData[n][8] == 0) {
							this.playerData[n][2] = 0;
							this.playerData[n][5] = 0;
						} else {
							this.playerData[n][0] += this.playerData[n][8] * this.timeStep >> 10;
							this.playerData[n][1] += this.playerData[n][9] * this.timeStep >> 10;
							if (this.playerData[n][3] < 0) {
								if (this.playerData[n][2] != 1 && this.playerData[n][2] != 3) {
									if (this.playerData[n][8] < 0) {
										this.playerData[n][2] = 3;
										this.playerData[n][3] = 122;
									} else {
										this.playerData[n][2] = 1;
										this.playerData[n][3] = 122;
									}
								} else {
									this.playerData[n][2] = 0;
									this.playerData[n][3] = 122;
								}
							} else {
								this.playerData[n][3] -= this.timeStep;
							}
						}
					} else {
						this.playerData[n][5] -= this.timeStep;
						if (this.playerData[n][5] < 0) {
							this.playerData[n][0] = this.playerData[n][6];
							this.playerData[n][1] = this.playerData[n][7];
						}
						this.playerData[n][4] = directionIndex(this.playerData[n][8], this.playerData[n][9], this.playerData[n][4]);
						updatePlayerAnim(this.playerData[n], false);
					}
				} else {
					// Only the human side's players, while it carries, compete to be highlighted.
					if (userHasBall && this.curSide == this.controlledTeam) {
						int dx = this.playerData[n][0] - aheadX;
						int dy = this.playerData[n][1] - aheadY;
						if (dx * dirX + dy * dirY > 0) {
							if (nearest == -1) {
								nearest = n;
								nearestDist = dx * dx + dy * dy;
							} else {
								int dist;
								if ((dist = dx * dx + dy * dy) < nearestDist) {
									nearestDist = dist;
									nearest = n;
								}
							}
						}
					}
					// Free players walk to (6, 7). When less than 1 of run time remains they
					// re-aim with setVelocity, snapping onto the target if it lies within one step
					// at 4096 per second (timeStep * 4). Otherwise they advance and are clamped to
					// the pitch, and reaching an edge ends the run.
					if (this.selectedPlayers[0] != this.playerData[n] && this.selectedPlayers[1] != this.playerData[n] && this.targetPlayer != this.playerData[n]) {
						int remaining;
						if ((remaining = this.playerData[n][5] - this.timeStep) < 1) {
							int dx = this.playerData[n][6] - this.playerData[n][0];
							int dy = this.playerData[n][7] - this.playerData[n][1];
							int step = this.timeStep * 4096 >> 10;
							if (dx * dx + dy * dy <= step * step) {
								this.playerData[n][0] = this.playerData[n][6];
								this.playerData[n][1] = this.playerData[n][7];
							}
							setVelocity(this.playerData[n], dx, dy);
						} else {
							this.playerData[n][0] += this.playerData[n][8] * this.timeStep >> 10;
							this.playerData[n][1] += this.playerData[n][9] * this.timeStep >> 10;
							this.playerData[n][5] = remaining;
							if (this.playerData[n][0] < 0) {
								this.playerData[n][0] = 0;
								this.playerData[n][5] = 0;
							} else if (this.playerData[n][0] > 19456) {
								this.playerData[n][0] = 19456;
								this.playerData[n][5] = 0;
							}
							if (this.playerData[n][1] < 0) {
								this.playerData[n][1] = 0;
								this.playerData[n][5] = 0;
							} else if (this.playerData[n][1] > 39936) {
								this.playerData[n][1] = 39936;
								this.playerData[n][5] = 0;
							}
						}
					} else {
						// Controlled players move freely but stay on the pitch; a carrier pushed
						// onto an end line is tested as a goal.
						this.playerData[n][0] += this.playerData[n][8] * this.timeStep >> 10;
						this.playerData[n][1] += this.playerData[n][9] * this.timeStep >> 10;
						if (this.playerData[n][0] < 0) {
							this.playerData[n][0] = 0;
						} else if (this.playerData[n][0] > 19456) {
							this.playerData[n][0] = 19456;
						}
						if (this.playerData[n][1] < 0) {
							this.playerData[n][1] = 0;
							if (this.ballCarrier == this.playerData[n]) {
								checkGoal(this.playerData[n][0], this.playerData[n][1], false);
							}
						} else if (this.playerData[n][1] > 39936) {
							this.playerData[n][1] = 39936;
							if (this.ballCarrier == this.playerData[n]) {
								checkGoal(this.playerData[n][0], this.playerData[n][1], false);
							}
						}
						if (this.gameState == 0) {
							// A side in mode 4 reaches the ball within one tile unless it is loose
							// with shot type 0. Against shot type 1 the ball bounces back and the
							// player freezes for 5120. Otherwise this player takes the ball, the
							// other side gets a chaser held in a 512 pause, and target -1 makes
							// the new carrier's AI choose a fresh run.
							if (this.teamData[this.curSide][1] == 4) {
								if (this.ballCarrier != null || this.ballCarrier == null && this.shotType != 0) {
									int dx = this.ballX - this.playerData[n][0];
									int dy = this.ballY - this.playerData[n][1];
									chasing = true;
									if (dx * dx + dy * dy < 1048576) {
										this.otherSide = 0;
										if (this.curSide == 0) {
											this.otherSide = 1;
										}
										if (this.shotType == 1) {
											this.velX = -this.velX;
											this.velY = -this.velY;
											this.tackledPlayer = this.playerData[n];
											if (this.tackledPlayer[11] != this.controlledTeam) {
												this.pointsBoard[2] += 40;
											}
											this.tackleTimer = 5120;
											selectNearestPlayer(this.curSide);
											playSound(this.sounds[3]);
										} else {
											transferBall(this.curSide, this.otherSide, this.playerData[n]);
											selectNearestPlayer(this.otherSide);
											this.teamData[this.otherSide][1] = 5;
											this.teamData[this.otherSide][3] = 512;
											this.playerData[n][6] = -1;
											vibrate(100, 300);
											this.keyStates[8] = false;
											this.streak = 0;
										}
										this.shotType = 4;
									}
								}
							} else if (this.controlledTeam > -1 && this.ballCarrier == null && this.teamData[this.controlledTeam][1] != 5 && this.playerData[n] != this.lastCarrier && this.curSide == this.controlledTeam) {
								// The human side, when not pausing, picks up a loose ball within
								// one tile, except for the player who just released it; a
								// shot-type-0 ball cannot be picked up, and catching a pass meant
								// for this player extends the streak.
								int dx = this.ballX - this.playerData[n][0];
								int dy = this.ballY - this.playerData[n][1];
								if (dx * dx + dy * dy < 1048576) {
									this.otherSide = 0;
									if (this.curSide == 0) {
										this.otherSide = 1;
									}
									if (this.shotType == 1) {
										this.velX = -this.velX;
										this.velY = -this.velY;
										this.tackledPlayer = this.playerData[n];
										if (this.tackledPlayer[11] != this.controlledTeam) {
											this.pointsBoard[2] += 40;
										}
										this.tackleTimer = 5120;
										this.shotType = 4;
										selectNearestPlayer(this.curSide);
										playSound(this.sounds[3]);
									} else if (this.shotType != 0) {
										transferBall(this.curSide, this.otherSide, this.playerData[n]);
										selectNearestPlayer(this.otherSide);
										this.keyStates[8] = false;
										this.shotType = 4;
										if (this.ballAirborne && this.playerData[n] == this.passTarget) {
											if (this.streak < 5) {
												this.streak++;
												if (this.ballCarrier[11] == this.controlledTeam) {
													this.pointsBoard[2] += this.streak * 50;
												}
											}
										} else {
											this.streak = 0;
										}
									}
								}
							}
							// A carrier touching an active bumper takes that bumper's index as the
							// shot type and hides it, with 25 points for the human side.
							if (this.playerData[n] == this.ballCarrier) {
								for (int b = 0; b < 4; b++) {
									if (this.bumpers[b * 4 + 3] == 1) {
										int dx = this.playerData[n][0] - this.bumpers[b * 4 + 0];
										int dy = this.playerData[n][1] - this.bumpers[b * 4 + 1];
										if (dx * dx + dy * dy < 1048576) {
											this.bumpers[b * 4 + 3] = 0;
											this.teamData[this.curSide][8] = b;
											this.shotType = b;
											if (this.playerData[n][11] == this.controlledTeam) {
												this.pointsBoard[2] += 25;
											}
											playSound(this.sounds[6]);
										}
									}
								}
							}
						}
					}
					this.playerData[n][4] = directionIndex(this.playerData[n][8], this.playerData[n][9], this.playerData[n][4]);
					updatePlayerAnim(this.playerData[n], chasing);
				}
			}
		}
		if (nearest == -1) {
			this.highlightedPlayer = null;
			return;
		}
		this.highlightedPlayer = this.playerData[nearest];
	}

	/**
	 * Frame 0 stands. Moving players alternate frames 1 and 2 every 122 (about 0.12 s), counting
	 * backward in state 4, while chasing players alternate 1 and 3. A player that has just started
	 * moving jumps to frame 1 with its timer reset.
	 */
	public final void updatePlayerAnim(int[] player, boolean chasing) {
		if (player[8] == 0 && player[9] == 0) {
			player[2] = 0;
			return;
		}
		if (player[2] == 0) {
			player[3] = 0;
			player[2] = 1;
			return;
		}
		if (chasing) {
			if (player[2] == 3) {
				if (player[3] < 122) {
					player[3] += this.timeStep;
					return;
				}
				player[2] = 1;
				player[3] = 0;
				return;
			}
			if (player[2] == 1) {
				if (player[3] < 122) {
					player[3] += this.timeStep;
					return;
				}
				player[2] = 3;
				player[3] = 0;
				return;
			}
			player[2] = 3;
			player[3] = 0;
			return;
		}
		if (player[2] == 3) {
			player[3] = 0;
			player[2] = 1;
			return;
		}
		player[3] += this.timeStep;
		if (player[3] > 122) {
			player[3] = 0;
			if (this.gameState == 4) {
				player[2]--;
				if (player[2] < 1) {
					player[2] = 2;
					return;
				}
			} else {
				player[2]++;
				if (player[2] > 2) {
					player[2] = 1;
				}
			}
		}
	}

	/**
	 * Goalkeeper state machine in teamData[side][5]: 0 patrols its line following the ball's x, 1
	 * chases an opponent carrier, 2 chases a loose ball, and 3 walks back to the middle of its
	 * goal line and returns to 0. A chase starts within 6656 of the keeper (44302336 = 6656²) and
	 * is dropped once the ball is beyond 6656 from the goal's centre.
	 */
	public final void updatePlayerMove(int[] keeper, int side, int opponent) {
		if (this.tackledPlayer == keeper) {
			return;
		}
		if (this.teamData[side][5] == 0) {
			keeper[5] -= this.timeStep;
			keeper[4] = this.teamData[side][0];
			if (keeper[5] < 0) {
				if (keeper[8] == 0) {
					int offset;
					// The patrol target x is 6656 + offset with offset clamped to 1024–6144, so
					// the keeper stays between 7680 and 12800; example: ballX 9000 gives 10024. It
					// moves only when more than 512 off.
					if (this.ballX < 5632) {
						offset = 1024;
					} else if (this.ballX > 12800) {
						offset = 6144;
					} else {
						offset = this.ballX - 5632;
					}
					int dx;
					if (Math.abs(dx = 6656 + offset - keeper[0]) > 512) {
						keeper[3] = -1;
						setVelocity(keeper, dx, 0);
					} else {
						keeper[5] = 512;
					}
				} else {
					keeper[0] = keeper[6];
					keeper[5] = 512;
				}
			} else {
				keeper[8] = 0;
				keeper[9] = 0;
			}
			if (this.ballCarrier != null) {
				if (this.ballCarrier[11] == opponent) {
					int dx = keeper[0] - this.ballCarrier[0];
					int dy = keeper[1] - this.ballCarrier[1];
					if (dx * dx + dy * dy < 44302336) {
						keeper[2] = 0;
						this.teamData[side][5] = 1;
						return;
					}
				}
			} else {
				int dx = keeper[0] - this.ballX;
				int dy = keeper[1] - this.ballY;
				// A pass flying to the keeper's own side is not chased.
				if ((!this.ballAirborne || this.passTarget[11] != side) && dx * dx + dy * dy < 44302336) {
					keeper[2] = 0;
					this.teamData[side][5] = 2;
					return;
				}
			}
		} else if (this.teamData[side][5] == 1) {
			if (this.ballCarrier == null) {
				keeper[2] = 0;
				this.teamData[side][5] = 2;
				return;
			}
			int goalDy = this.teamData[side][6] - this.ballY;
			int goalDx;
			if ((goalDx = 10240 - this.ballX) * goalDx + goalDy * goalDy > 44302336) {
				this.teamData[side][5] = 3;
				return;
			}
			int dx = this.ballX - keeper[0];
			int dy = this.ballY - keeper[1];
			setVelocity(keeper, dx, dy);
			keeper[4] = directionIndex(keeper[8], keeper[9], keeper[4]);
			// Within one tile: shot type 1 freezes the keeper and bounces the ball; a loose shot-0
			// ball is only blocked, and the keeper stands still for 2048; anything else is taken,
			// and transferBall and setupKickoff give the keeper's side a restart.
			if (dx * dx + dy * dy < 1048576) {
				if (this.shotType == 1) {
					this.velX = -this.velX;
					this.velY = -this.velY;
					this.tackledPlayer = keeper;
					if (side != this.controlledTeam) {
						this.pointsBoard[2] += 40;
					}
					this.tackleTimer = 5120;
					this.shotType = 4;
					playSound(this.sounds[3]);
					return;
				}
				if (this.shotType == 0 && this.ballCarrier == null) {
					keeper[8] = 0;
					keeper[9] = 0;
					keeper[6] = keeper[0];
					keeper[7] = keeper[1];
					keeper[5] = 2048;
					return;
				}
				transferBall(side, opponent, keeper);
				selectNearestPlayer(opponent);
				setupKickoff(side, opponent);
				this.teamData[side][5] = 3;
				this.keyStates[8] = false;
				this.shotType = 4;
				this.streak = 0;
				vibrate(100, 300);
				return;
			}
		} else if (this.teamData[side][5] == 2) {
			if (this.ballCarrier != null) {
				if (this.ballCarrier[11] == opponent) {
					keeper[2] = 0;
					this.teamData[side][5] = 1;
					return;
				}
				this.teamData[side][5] = 3;
				return;
			}
			int goalDy = this.teamData[side][6] - this.ballY;
			int goalDx;
			if ((goalDx = 10240 - this.ballX) * goalDx + goalDy * goalDy > 44302336) {
				this.teamData[side][5] = 3;
				return;
			}
			int dx = this.ballX - keeper[0];
			int dy = this.ballY - keeper[1];
			setVelocity(keeper, dx, dy);
			if (dx * dx + dy * dy < 1048576) {
				if (this.shotType == 1) {
					this.velX = -this.velX;
					this.velY = -this.velY;
					this.tackledPlayer = keeper;
					if (side != this.controlledTeam) {
						this.pointsBoard[2] += 40;
					}
					this.tackleTimer = 5120;
					this.shotType = 4;
					playSound(this.sounds[3]);
					return;
				}
				if (this.shotType == 0) {
					keeper[8] = 0;
					keeper[9] = 0;
					keeper[6] = keeper[0];
					keeper[7] = keeper[1];
					keeper[5] = 2048;
					return;
				}
				transferBall(side, opponent, keeper);
				selectNearestPlayer(opponent);
				setupKickoff(side, opponent);
				this.teamData[side][5] = 3;
				this.keyStates[8] = false;
				this.shotType = 4;
				this.streak = 0;
				return;
			}
		} else if (this.teamData[side][5] == 3) {
			keeper[7] = this.teamData[side][6];
			keeper[6] = 10240;
			setVelocity(keeper, keeper[6] - keeper[0], keeper[7] - keeper[1]);
			// Returning ends only on an exact y match; the run time from setVelocity lets
			// movePlayers snap the keeper onto the line.
			if (keeper[1] == keeper[7]) {
				keeper[8] = 0;
				keeper[9] = 0;
				keeper[5] = 512;
				keeper[3] = 0;
				keeper[4] = this.teamData[side][0];
				this.teamData[side][5] = 0;
			}
		}
	}

	/**
	 * AI for one side's selected player, by teamData[side][1]. Mode 2 waits for a pass and starts
	 * carrying on arrival (a keeper gets a restart instead). Mode 3 runs at the ball and switches
	 * to 4 within two tiles (4194304 = 2048²); mode 4 gives up beyond two tiles; mode 5 waits out
	 * its pause. Mode 0 carries: shoot in the final zone, run for the goal area in the attacking
	 * zone, otherwise make short runs and pass.
	 */
	public final void decideAction(int[] player, int side, int opponent) {
		if (this.tackledPlayer == player) {
			return;
		}
		if (this.teamData[side][1] == 2) {
			if (this.ballCarrier != null) {
				if (this.ballCarrier != player) {
					selectNearestPlayer(side);
					return;
				}
				if (player[10] == 0) {
					setupKickoff(side, opponent);
					return;
				}
				this.teamData[side][1] = 0;
				this.ballCarrier[12] = 0;
				this.ballCarrier[5] = 0;
				// The opponent gets a chaser unless it is the human side and already has a
				// selected player.
				if (opponent != this.controlledTeam || this.selectedPlayers[opponent] == null) {
					selectNearestPlayer(opponent);
					return;
				}
			}
		} else if (this.teamData[side][1] == 3) {
			setVelocity(player, this.ballX - this.selectedPlayers[side][0], this.ballY - this.selectedPlayers[side][1]);
			player[8] = player[8] * this.powerScale >> 10;
			player[9] = player[9] * this.powerScale >> 10;
			int dx = this.ballX - player[0];
			int dy = this.ballY - player[1];
			if (dx * dx + dy * dy < 4194304) {
				this.teamData[side][1] = 4;
				return;
			}
		} else if (this.teamData[side][1] == 4) {
			int dx = this.ballX - player[0];
			int dy = this.ballY - player[1];
			if (dx * dx + dy * dy > 4194304) {
				selectNearestPlayer(side);
				return;
			}
		} else if (this.teamData[side][1] == 5) {
			this.teamData[side][3] -= this.timeStep;
			if (this.teamData[side][3] <= 0) {
				selectNearestPlayer(side);
				return;
			}
		} else if (this.teamData[side][1] == 0) {
			// 9830 and 4915 equal 40960 − 31130 and 40960 − 36045, so both directions use the same
			// attacking and shooting distances from their goal.
			if (this.teamData[side][0] == 4 && this.selectedPlayers[side][1] >= 31130 || this.teamData[side][0] == 0 && this.selectedPlayers[side][1] <= 9830) {
				if (this.teamData[side][0] == 4 && this.selectedPlayers[side][1] >= 36045 || this.teamData[side][0] == 0 && this.selectedPlayers[side][1] <= 4915) {
					// close enough to the goal: shoot
					int dx = 6656 + 7168 * (this.selectedPlayers[side][0] - 4096) / 12288 - this.selectedPlayers[side][0];
					int dy;
					if (this.teamData[side][0] == 0) {
						dy = -this.selectedPlayers[side][1];
					} else {
						dy = 40960 - this.selectedPlayers[side][1];
					}
					// The aim maps the shooter's x from 4096–16384 linearly onto the goal mouth
					// 6656–13824, so a shooter at 10240 aims at 10240. Doubling the offset gives a
					// speed that would cover it in about half a second before friction.
					setBallVelocity(dx << 1, dy << 1);
					this.prevTimer = 1024;
					this.lastCarrier = this.ballCarrier;
					this.ballCarrier[8] = 0;
					this.ballCarrier[9] = 0;
					this.ballCarrier = null;
					this.ballAirborne = false;
					updateBallSpeed();
					this.teamData[side][3] = 512;
					this.teamData[side][1] = 5;
					return;
				}
				// On entering the attacking zone without a run target, the carrier picks a random
				// point across its own half of the goal area and heads there at powerScale speed.
				if (player[6] == -1) {
					int offset = random(6144);
					if (player[0] < 10240) {
						player[6] = 4096 + offset;
					} else {
						player[6] = 10240 + offset;
					}
					if (this.teamData[side][0] == 4) {
						player[7] = 36045;
					} else {
						player[7] = 4915;
					}
					setVelocity(player, this.selectedPlayers[side][6] - this.selectedPlayers[side][0], this.selectedPlayers[side][7] - this.selectedPlayers[side][1]);
					player[8] = player[8] * this.powerScale >> 10;
					player[9] = player[9] * this.powerScale >> 10;
					return;
				}
			} else {
				// Outside the attacking zone the carrier runs in short bursts. When a burst ends
				// it passes if random(player[12]) is at least 3, a test that gets easier as runs
				// add up; otherwise it starts a new burst. In mid-burst it passes with a 1 in 4
				// chance when the opponent's selected player is within two tiles.
				player[5] -= this.timeStep;
				if (player[5] <= 0) {
					if (random(player[12]) >= 3 && this.shotType != 1) {
						// The receiver is the next slot up (slot 4 passes to 3), moving past a
						// frozen player and turning back at slots 1 and 4.
						int slot = player[10];
						boolean upward = true;
						if (slot == 4) {
							slot = 3;
						} else {
							slot++;
						}
						while (this.teamPlayers[side][slot] == this.tackledPlayer) {
							if (upward) {
								if (++slot > 4) {
									slot = 4;
									upward = !upward;
								}
								continue;
							}
							if (--slot < 1) {
								slot = 1;
								upward = !upward;
							}
						}
						passTo(this.teamPlayers[side][slot], side);
						return;
					}
					// A burst heads mostly toward goal: an angle of 724 to 1023 splits a speed of
					// 3686 between sideways and forward, e.g. 724 gives (1079, 2606) before
					// powerScale. The sideways sign flips at the right edge, and otherwise at
					// random when there is room to the left; the burst lasts 320 to 512.
					int angle = random(300) + 724;
					int runX = 3686 * (1024 - angle) >> 10;
					int runY = 3686 * angle >> 10;
					if (this.teamData[side][0] == 0) {
						runY = -runY;
					}
					if (player[0] + runX >= 19456) {
						runX = -runX;
					} else if (player[0] - runX > 0 && random(2) >= 1) {
						runX = -runX;
					}
					player[8] = runX * this.powerScale >> 10;
					player[9] = runY * this.powerScale >> 10;
					player[5] = (5 + random(4)) * 64;
					player[12]++;
					return;
				}
				int dx = player[0] - this.selectedPlayers[opponent][0];
				int dy = player[1] - this.selectedPlayers[opponent][1];
				if (dx * dx + dy * dy < 4194304 && this.shotType != 1) {
					if (random(4) >= 3) {
						int slot = player[10];
						boolean upward = true;
						if (slot == 4) {
							slot = 3;
						} else {
							slot++;
						}
						while (this.teamPlayers[side][slot] == this.tackledPlayer) {
							if (upward) {
								if (++slot > 4) {
									slot = 4;
									upward = !upward;
								}
								continue;
							}
							if (--slot < 1) {
								slot = 1;
								upward = !upward;
							}
						}
						passTo(this.teamPlayers[side][slot], side);
						return;
					}
				} else {
					int angle = random(300) + 724;
					int runX = 3686 * (1024 - angle) >> 10;
					int runY = 3686 * angle >> 10;
					if (this.teamData[side][0] == 0) {
						runY = -runY;
					}
					if (player[0] + runX >= 19456) {
						runX = -runX;
					} else if (player[0] - runX > 0 && random(2) >= 1) {
						runX = -runX;
					}
					player[8] = runX * this.powerScale >> 10;
					player[9] = runY * this.powerScale >> 10;
					player[5] = (5 + random(4)) * 64;
					player[12]++;
				}
				// Clears the run target so the next entry into the attacking zone picks a new one.
				player[6] = -1;
			}
		}
	}

	/**
	 * Human input for the selected player. A frozen player can only hand control to a teammate,
	 * and a pausing side only runs its timer. Mode 2 works as in decideAction. Otherwise the
	 * direction flags set facing and a speed of 4096, and fire charges, passes, shoots or starts a
	 * tackle depending on the mode.
	 */
	public final void controlPlayer(int[] player) {
		if (this.tackledPlayer == player) {
			if (this.keyStates[8] && this.teamData[this.curSide][1] == 3) {
				selectNearestPlayer(player[11]);
			}
			return;
		}
		if (this.teamData[this.curSide][1] == 5) {
			this.teamData[this.curSide][3] -= this.timeStep;
			if (this.teamData[this.curSide][3] <= 0) {
				selectNearestPlayer(this.curSide);
			}
			return;
		}
		if (player != null) {
			if (this.teamData[this.curSide][1] == 2) {
				if (this.ballCarrier != null) {
					if (this.ballCarrier == player) {
						if (player[10] == 0) {
							setupKickoff(this.curSide, this.otherSide);
						} else {
							this.teamData[this.curSide][1] = 0;
							this.ballCarrier[12] = 0;
							this.ballCarrier[5] = 0;
							selectNearestPlayer(this.otherSide);
						}
					} else {
						selectNearestPlayer(this.curSide);
					}
				}
			} else {
				// Single keys pick a facing; left or right held together with up or down picks the
				// facing between them, e.g. left with down gives 4, because screen directions are
				// diagonal on the isometric pitch.
				if (this.keyStates[3]) {
					player[4] = 3;
				} else if (this.keyStates[7]) {
					player[4] = 7;
				} else if (this.keyStates[4]) {
					player[4] = 4;
				} else if (this.keyStates[2]) {
					player[4] = 2;
				} else if (this.keyStates[6]) {
					player[4] = 6;
				} else if (this.keyStates[0]) {
					player[4] = 0;
				}
				if (this.keyStates[5]) {
					if (this.keyStates[3]) {
						player[4] = 4;
					} else if (this.keyStates[7]) {
						player[4] = 6;
					} else {
						player[4] = 5;
					}
				} else if (this.keyStates[1]) {
					if (this.keyStates[3]) {
						player[4] = 2;
					} else if (this.keyStates[7]) {
						player[4] = 0;
					} else {
						player[4] = 1;
					}
				}
				player[8] = this.dirVectors[player[4]][0] * 4096 >> 10;
				player[9] = this.dirVectors[player[4]][1] * 4096 >> 10;
				if (this.keyStates[8]) {
					if (this.teamData[this.curSide][1] == 0) {
						// kick power oscillates while fire is held
						if (this.kickPower == -1) {
							this.chargeRising = true;
							this.kickPower = this.timeStep;
						} else if (this.chargeRising) {
							this.kickPower += this.timeStep;
							// Brings an overshoot back to exactly 768 before turning down, so a
							// held charge sweeps 0 → 768 → 0 every 1536.
							if (this.kickPower > 768) {
								this.kickPower -= this.kickPower - 768;
								this.chargeRising = false;
							}
						} else {
							this.kickPower -= this.timeStep;
							if (this.kickPower < 0) {
								this.kickPower = -this.kickPower;
								this.chargeRising = true;
							}
						}
					} else if (this.teamData[this.curSide][1] == 3) {
						if (this.kickPower == -1) {
							selectNearestPlayer(this.curSide);
						}
						if (player != this.lastCarrier || this.prevTimer <= 0) {
							this.teamData[this.curSide][1] = 4;
						}
					}
				} else if (this.teamData[this.curSide][1] == 0) {
					// On release: shot type 2 hands over to state 6 through kickingSide. A tap
					// under 109 passes to the highlighted teammate, or, for shot type 3 with none,
					// to a random other slot; shot type 3 always passes. Anything else shoots
					// along the facing at kickPower * 14336 / 768; a charge of 384 gives 7168.
					if (this.kickPower > -1) {
						if (this.shotType == 2) {
							this.kickingSide = this.curSide;
							this.defendingSide = this.otherSide;
							return;
						}
						if (this.kickPower < 109) {
							if (this.shotType == 3 && this.highlightedPlayer == null) {
								int slot;
								// Draws slots 1 to 4 until one differs from the shooter's own.
								for (slot = player[10]; slot == player[10]; slot = random(4) + 1) {
								}
								passTo(this.teamPlayers[this.controlledTeam][slot], this.curSide);
							} else {
								passTo(this.highlightedPlayer, this.curSide);
							}
						} else if (this.shotType == 3 && this.highlightedPlayer != null) {
							passTo(this.highlightedPlayer, this.curSide);
						} else if (this.shotType == 3) {
							int slot;
							for (slot = player[10]; slot == player[10]; slot = random(4) + 1) {
							}
							passTo(this.teamPlayers[this.controlledTeam][slot], this.curSide);
						} else {
							this.kickPower <<= 10;
							this.kickPower /= 768;
							setBallVelocity(this.dirVectors[player[4]][0] * (this.kickPower * 14336 >> 10) >> 10, this.dirVectors[player[4]][1] * (this.kickPower * 14336 >> 10) >> 10);
							this.prevTimer = 1024;
							this.lastCarrier = this.ballCarrier;
							this.ballCarrier = null;
							this.ballAirborne = false;
							updateBallSpeed();
							this.streak = 0;
							this.teamData[this.curSide][1] = 3;
							if (this.shotType == 0) {
								this.pointsBoard[2] += 40;
								playSound(this.sounds[4]);
								vibrate(100, 300);
							}
						}
					} else if (this.kickRequested) {
						// A kick press released before any tick saw the key held passes straight
						// to the highlighted teammate.
						passTo(this.highlightedPlayer, this.curSide);
					}
					this.kickPower = -1;
				} else if (this.teamData[this.curSide][1] == 4) {
					selectNearestPlayer(this.curSide);
				}
			}
		}
		this.kickRequested = false;
	}

	/**
	 * Sets speed 4096 toward (dx, dy) and stores in [5] the time to arrive, 1024 per second. It
	 * approximates the direction from the slope s = |dy / dx| in 1/1024 without dividing by the
	 * length: for s ≤ 1 the components are 4096 * (1 − 0.293 s) and 4096 * 0.707 s, and for s > 1
	 * the same with 1 / s and the axes swapped, so 45° gives (2896, 2896). Example: dx 4096, dy 0
	 * gives (4096, 0) and 1024.
	 */
	public final void setVelocity(int[] player, int dx, int dy) {
		if (dx == 0) {
			if (dy == 0) {
				player[8] = 0;
				player[9] = 0;
				return;
			}
			player[8] = 0;
			player[9] = 4096 * (dy / Math.abs(dy));
			player[5] = Math.abs((dy << 10) / 4096);
			return;
		}
		if (dy == 0) {
			player[8] = 4096 * (dx / Math.abs(dx));
			player[9] = 0;
			player[5] = Math.abs((dx << 10) / 4096);
			return;
		}
		int slope;
		if ((slope = Math.abs((dy << 10) / dx)) <= 1024) {
			player[8] = (4096 * (1024 - (300 * slope >> 10)) >> 10) * (dx / Math.abs(dx));
			player[9] = (4096 * (724 * slope >> 10) >> 10) * (dy / Math.abs(dy));
			player[5] = Math.abs((dx << 10) / player[8]);
			return;
		}
		player[8] = (4096 * (741376 / slope) >> 10) * (dx / Math.abs(dx));
		player[9] = (4096 * (1024 - 307200 / slope) >> 10) * (dy / Math.abs(dy));
		player[5] = Math.abs((dy << 10) / player[9]);
	}

	/**
	 * In-place quicksort of list[from..to] by key. The middle element moves to the end as the
	 * pivot, the two scans swap out-of-place pairs, and the pivot goes to its final place before
	 * each side is sorted. Equal keys may land in either order.
	 */
	public final void sortDrawList(int[][] list, int from, int to) {
		int low = from;
		int high = to;
		if (low >= high) {
			return;
		}
		if (low == high - 1) {
			if (list[low][0] > list[high][0]) {
				int[] swap = list[low];
				list[low] = list[high];
				list[high] = swap;
			}
			return;
		}
		int[] pivot = list[(low + high) / 2];
		list[(low + high) / 2] = list[high];
		list[high] = pivot;
		while (low < high) {
			for (; list[low][0] <= pivot[0] && low < high; low++) {
			}
			for (; pivot[0] <= list[high][0] && low < high; high--) {
			}
			if (low < high) {
				int[] swap = list[low];
				list[low] = list[high];
				list[high] = swap;
			}
		}
		list[to] = list[high];
		list[high] = pivot;
		sortDrawList(list, from, low - 1);
		sortDrawList(list, high + 1, to);
	}

	/**
	 * Each time the canvas is shown, the options hint appears again for six seconds. In game mode,
	 * keys are cleared and the loop thread is restarted unless the menu is open or the loop is
	 * already running; a thread still finishing after a hide just gets running set again.
	 */
	public final void showNotify() {
		this.fadeTimer = 6144;
		if (super.screenMode != 2) {
			super.showNotify();
			return;
		}
		clearKeys();
		if (!super.menuOpen && !this.running) {
			if (this.gameThread == null) {
				this.running = true;
				this.gameThread = new Thread(this);
				this.gameThread.start();
				return;
			}
			if (this.gameThread.isAlive()) {
				this.running = true;
				return;
			}
			this.running = true;
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}
	}

	public final void hideNotify() {
		this.running = false;
	}

	public final void clearKeys() {
		for (int i = 0; i < 10; i++) {
			this.keyStates[i] = false;
		}
	}

	/**
	 * Clearing repaintPending after drawing releases run's wait before the next update.
	 */
	public final void paint(Graphics g) {
		if (super.screenMode != 2) {
			super.paint(g);
			return;
		}
		step(g);
		super.repaintPending = false;
	}

	/**
	 * Draws one frame from the state updateGame left. Field phases (below 11, or 15 and up) draw
	 * back to front: tiles, walls and goal posts row by row, then shadows and selectors, objects
	 * in drawList order, the outer wall strips, and finally the overlays, score bar and any title.
	 * Phases 11 to 14 draw a black screen, with the tally in 12.
	 */
	public final void render(Graphics g) {
		if (this.gameState < 11 || this.gameState >= 15) {
			g.setColor(6710886);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0);
			this.topRowDone = false;
			this.bottomRowDone = false;
			this.topRowX = 0;
			this.bottomRowX = 0;
			this.topRowY = 0;
			this.bottomRowY = 0;
			this.dimStep = 0;
			this.bottomRowStep = 0;
			DirectGraphics direct = DirectUtils.getDirectGraphics(g);

			// pitch walls, goals and tiles
			for (this.tempRow = -2; this.tempRow < 25; this.tempRow++) {
				// Screen rows step down 6 pixels, with odd rows shifted half a tile (12 pixels).
				// Along a row, cellRow is the tile x (0–19) and cellCol the tile y (0–39).
				this.tempX = this.cameraX - (this.tempRow & 1) * 12;
				this.tempY = this.cameraY + this.tempRow * 6 - 6;
				this.rowBase = this.tileRow + (this.tempRow + 1 >> 1);
				this.colBase = this.tileCol + (this.tempRow >> 1);
				for (this.loopJ = -3; this.loopJ < 10; this.loopJ++) {
					this.cellRow = this.loopJ + this.colBase;
					this.cellCol = this.rowBase - this.loopJ;
					// Tile x 0 is one long side: its wall pieces fill black up to the screen top
					// and, at tile y 35, add the corner marker.
					if (this.cellRow == 0 && (this.cellCol & 1) == 1) {
						if (this.cellCol >= 0 && this.cellCol < 40) {
							int x = this.loopJ * 24 + this.tempX;
							g.fillRect(x, 0, 25, this.tempY - 6);
							if (this.cellCol == 35) {
								g.fillRect(0, 0, x - 48, 128);
								direct.drawPixels(this.cornerPixels, true, 0, 22, x - 70, this.tempY + 22, 22, 21, 0, 4444);
							}
							direct.drawPixels(this.wallPixels, true, 0, 25, x, this.tempY - 20, 25, 29, 0, 4444);
						}
					} else if (this.cellRow == 19 && (this.cellCol & 1) == 1 && this.cellCol > 0 && !this.topRowDone) {
						this.topRowDone = true;
						this.topRowX = this.loopJ * 24 + this.tempX + 12;
						this.topRowY = this.tempY;
						this.dimStep = this.cellCol;
					}
					// Tile y 0 and 39 are the two end lines, where the goal posts stand at tile x
					// 6 and 13.
					if (this.cellCol == 0) {
						if ((this.cellRow & 1) == 0 && this.cellRow < 20 && this.cellRow > -1) {
							int x = this.loopJ * 24 + 12 + this.tempX;
							g.fillRect(x, 0, 25, this.tempY);
							if (this.cellRow == 16) {
								g.fillRect(x + 48, 0, 80 - x, 128);
								direct.drawPixels(this.cornerPixels, true, 0, 22, x + 48, this.tempY + 16, 22, 21, 8192, 4444);
							}
							direct.drawPixels(this.wallPixels, true, 0, 25, x, this.tempY - 15, 25, 29, 8192, 4444);
						}
						if (this.cellRow == 13 || this.cellRow == 6) {
							g.drawImage(this.goalPostImage, this.loopJ * 24 + this.tempX, this.tempY, 20);
						}
					} else if (this.cellCol == 39) {
						if (!this.bottomRowDone && (this.cellRow & 1) == 0 && this.cellRow >= 0) {
							this.bottomRowDone = true;
							this.bottomRowX = this.loopJ * 24 + this.tempX;
							this.bottomRowY = this.tempY + 30;
							this.bottomRowStep = this.cellRow;
						}
						if (this.cellRow == 13 || this.cellRow == 6) {
							g.drawImage(this.goalPostImage, this.loopJ * 24 + this.tempX, this.tempY, 20);
						}
					}
					int x;
					// Decoration draws only inside the pitch and only when its 52 × 26 box could
					// reach the screen.
					if (this.cellCol > -1 && this.cellCol < 40 && this.cellRow > -1 && this.cellRow < 20 && this.tileImages[this.cellCol][this.cellRow] != null && (x = this.loopJ * 24 + this.tempX) < 128
							&& this.tempY < 128 && x + 52 > 0 && this.tempY + 26 > 0) {
						g.drawImage(this.tileImages[this.cellCol][this.cellRow], x, this.tempY, 20);
					}
				}
			}
			this.camOriginX = this.tileCol << 10;
			this.camOriginY = this.tileRow << 10;

			// shadows
			for (this.cellCol = 0; this.cellCol < this.drawList.length; this.cellCol++) {
				// Shadows for players and active bumpers are drawn before any object, so they
				// never cover one; the ball has none.
				if (this.drawList[this.cellCol][1] != -1) {
					if (this.drawList[this.cellCol][1] < 0) {
						this.cellRow = (-this.drawList[this.cellCol][1] - 2) * 4;
						if (this.bumpers[this.cellRow + 3] == 1) {
							this.relX = this.bumpers[this.cellRow + 0] - this.camOriginX;
							this.relY = this.bumpers[this.cellRow + 1] - this.camOriginY;
							this.loopJ = this.cameraX + ((this.relX - this.relY) * 12 >> 10) + 2;
							this.tempRow = this.cameraY + ((this.relX + this.relY) * 6 >> 10);
							if (this.loopJ >= -15 && this.loopJ < 128 && this.tempRow >= -35 && this.tempRow < 128) {
								g.drawImage(this.shadowImage, this.loopJ, this.tempRow, 20);
							}
						}
					} else {
						this.cellRow = this.drawList[this.cellCol][1];
						this.relX = this.playerData[this.cellRow][0] - this.camOriginX;
						this.relY = this.playerData[this.cellRow][1] - this.camOriginY;
						this.loopJ = this.cameraX + ((this.relX - this.relY) * 12 >> 10) + 1;
						this.tempRow = this.cameraY + ((this.relX + this.relY) * 6 >> 10) - 3;
						if (this.loopJ >= -15 && this.loopJ < 128 && this.tempRow >= -35 && this.tempRow < 128) {
							g.drawImage(this.shadowImage, this.loopJ, this.tempRow, 20);
						}
					}
				}
			}
			// The red selector marks the chosen receiver and the plain one the human's controlled
			// player.
			if (this.controlledTeam > -1) {
				if (this.highlightedPlayer != null) {
					this.relX = this.highlightedPlayer[0] - this.camOriginX;
					this.relY = this.highlightedPlayer[1] - this.camOriginY;
					g.drawImage(this.selectorRedImage, this.cameraX + ((this.relX - this.relY) * 12 >> 10), this.cameraY + ((this.relX + this.relY) * 6 >> 10) - 5, 20);
				}
				if (this.selectedPlayers[this.controlledTeam] != null) {
					this.relX = this.selectedPlayers[this.controlledTeam][0] - this.camOriginX;
					this.relY = this.selectedPlayers[this.controlledTeam][1] - this.camOriginY;
					g.drawImage(this.selectorImage, this.cameraX + ((this.relX - this.relY) * 12 >> 10), this.cameraY + ((this.relX + this.relY) * 6 >> 10) - 5, 20);
				}
			}

			// ball, bumpers and players in depth order
			for (this.cellCol = 0; this.cellCol < this.drawList.length; this.cellCol++) {
				// Objects draw in drawList order, so those further toward +y cover earlier ones.
				// The ball image is ballFrames[shotType][ballFrame].
				if (this.drawList[this.cellCol][1] == -1) {
					this.relY = this.ballY - this.camOriginY;
					this.relX = this.ballX - this.camOriginX;
					g.drawImage(this.ballFrames[this.shotType][this.ballFrame], this.cameraX + ((this.relX - this.relY) * 12 >> 10) + 9, this.cameraY + ((this.relX + this.relY) * 6 >> 10) - 9, 20);
				} else if (this.drawList[this.cellCol][1] < 0) {
					this.cellRow = (-this.drawList[this.cellCol][1] - 2) * 4;
					if (this.bumpers[this.cellRow + 3] == 1) {
						this.relX = this.bumpers[this.cellRow + 0] - this.camOriginX;
						this.relY = this.bumpers[this.cellRow + 1] - this.camOriginY;
						this.loopJ = this.cameraX + ((this.relX - this.relY) * 12 >> 10) + 6;
						this.tempRow = this.cameraY + ((this.relX + this.relY) * 6 >> 10) - 16;
						if (this.loopJ >= -15 && this.loopJ < 128 && this.tempRow >= -35 && this.tempRow < 128) {
							g.drawImage(this.bumperFrames[this.cellRow / 4][this.bumperFrame], this.loopJ, this.tempRow, 20);
						}
					}
				} else {
					this.cellRow = this.drawList[this.cellCol][1];
					this.relX = this.playerData[this.cellRow][0] - this.camOriginX;
					this.relY = this.playerData[this.cellRow][1] - this.camOriginY;
					this.loopJ = this.cameraX + ((this.relX - this.relY) * 12 >> 10);
					this.tempRow = this.cameraY + ((this.relX + this.relY) * 6 >> 10) - 25;
					if (this.loopJ >= -15 && this.loopJ < 128 && this.tempRow >= -35 && this.tempRow < 128) {
						if (this.playerData[this.cellRow] == this.tackledPlayer) {
							g.drawImage(this.freezeImage, this.loopJ, this.tempRow, 20);
						} else if (this.playerData[this.cellRow][10] == 0) {
							// Five poses are stored: facings 4 to 6 reuse poses 2 to 0 flipped
							// horizontally (8192), and facing 7 uses pose 4. Example: facing 5
							// with side 1 and frame 2 uses pose 1 flipped at offset 15000 + 3000 +
							// 50 = 18050.
							int facing = this.playerData[this.cellRow][4];
							int transform = 0;
							if (facing == 7) {
								facing = 4;
							} else if (facing > 3) {
								facing = 6 - facing;
								transform = 8192;
							}
							int offset = this.playerData[this.cellRow][11] * 15000 + facing * 3000 + this.playerData[this.cellRow][2] * 25;
							direct.drawPixels(this.playerPixels, true, offset, 100, this.loopJ, this.tempRow, 25, 30, transform, 4444);
						} else {
							int facing = this.playerData[this.cellRow][4];
							int transform = 0;
							if (facing == 7) {
								facing = 4;
							} else if (facing > 3) {
								facing = 6 - facing;
								transform = 8192;
							}
							int offset = this.playerData[this.cellRow][11] * 15000 + facing * 3000 + this.playerData[this.cellRow][2] * 25;
							direct.drawPixels(this.playerPixels, true, offset, 100, this.loopJ, this.tempRow, 25, 30, transform, 4444);
						}
					}
				}
			}

			// lightning pass effect
			if (this.gameState == 6) {
				// Projects the three trail points. Twelve jittered bolts per segment join point 0
				// to 1 and point 1 to 2, with wider spread and a later shade for later bolts; some
				// bolts kink at a random 1/4 to 3/4 of the way. First-segment bolts all end
				// exactly on point 1, and node images are centred (anchor 3) on points 1 and 2.
				for (int p = 0; p < 3; p++) {
					this.relX = this.ballTrail[p][0] - this.camOriginX;
					this.relY = this.ballTrail[p][1] - this.camOriginY;
					this.arcPoints[p][1] = this.cameraY + ((this.relX + this.relY) * 6 >> 10) - 9;
					this.arcPoints[p][0] = this.cameraX + ((this.relX - this.relY) * 12 >> 10) + 14;
				}
				for (int p = 0; p < 3; p++) {
					if (p < 2) {
						for (int bolt = 0; bolt < 12; bolt++) {
							g.setColor(this.grayShades[bolt >> 1]);
							int spread;
							int startX = -(spread = bolt + 1) + random(spread << 1);
							int startY = -spread + random(spread << 1);
							int endX = -spread + random(spread << 1);
							int endY = -spread + random(spread << 1);
							if (p == 0) {
								endX = 0;
								endY = 0;
							}
							if (random(bolt + 1) > 3) {
								int spanX = this.arcPoints[p + 1][0] - this.arcPoints[p][0];
								int spanY = this.arcPoints[p + 1][1] - this.arcPoints[p][1];
								int fraction = 256 + random(512);
								int kinkX = (spanX * fraction >> 10) + (-(spread << 1) + random(spread << 2));
								int kinkY = (spanY * fraction >> 10) + (-(spread << 1) + random(spread << 2));
								g.drawLine(this.arcPoints[p][0] + startX, this.arcPoints[p][1] + startY, this.arcPoints[p][0] + kinkX, this.arcPoints[p][1] + kinkY);
								g.drawLine(this.arcPoints[p][0] + kinkX, this.arcPoints[p][1] + kinkY, this.arcPoints[p + 1][0] + endX,
										this.arcPoints[p + 1][1] + endY);
							} else {
								g.drawLine(this.arcPoints[p][0] + startX, this.arcPoints[p][1] + startY, this.arcPoints[p + 1][0] + endX,
										this.arcPoints[p + 1][1] + endY);
							}
						}
					}
					if (p > 0) {
						g.drawImage(this.lightningImages[this.lightningFrame], this.arcPoints[p][0], this.arcPoints[p][1], 3);
					}
				}
				g.setColor(0);
			}
			// Each strip continues its wall diagonally down the screen, 24 across and 12 down per
			// tile, filling black below it, until it leaves the screen or passes the end of the
			// pitch.
			if (this.topRowDone) {
				while (this.topRowX > -24 && this.dimStep < 40 && this.topRowY - 14 < 128) {
					g.fillRect(this.topRowX, this.topRowY + 14, 24, 128 - (this.topRowY + 14));
					direct.drawPixels(this.wallPixels, true, 725, 25, this.topRowX - 1, this.topRowY - 14, 25, 40, 8192, 4444);
					this.topRowX -= 24;
					this.topRowY += 12;
					this.dimStep += 2;
				}
			}
			if (this.bottomRowDone) {
				while (this.bottomRowX < 128 && this.bottomRowStep < 20) {
					g.fillRect(this.bottomRowX, this.bottomRowY - 12, 24, 128 - (this.bottomRowY - 12));
					direct.drawPixels(this.wallPixels, true, 725, 25, this.bottomRowX, this.bottomRowY - 38, 25, 40, 0, 4444);
					this.bottomRowX += 24;
					this.bottomRowY += 12;
					this.bottomRowStep += 2;
				}
			}

			// arrow pointing at an off-screen player
			if (this.offscreenArrow) {
				// loopJ = 64 − edgeDiffR * 64 / edgeDiffL comes from the ratio of the two
				// differences. Their signs choose among the four arrows, placed at the top below
				// the score bar (0), the bottom (1), the left (2) and the right (3), and the ratio
				// sets the position along that edge.
				this.loopJ = 64 - this.edgeDiffR * 64 / this.edgeDiffL;
				if (this.edgeDiffL < 0) {
					if (this.edgeDiffR < 0) {
						if (this.loopJ >= 0) {
							g.drawImage(this.arrowImages[2], 0, this.loopJ - 4, 20);
						} else {
							g.drawImage(this.arrowImages[0], -this.loopJ * this.edgeDiffL / this.edgeDiffR - 4, this.scoreBarImage.getHeight(), 20);
						}
					} else if (this.loopJ <= 128) {
						g.drawImage(this.arrowImages[2], 0, this.loopJ - 4, 20);
					} else {
						g.drawImage(this.arrowImages[1], (128 - this.loopJ) * this.edgeDiffL / this.edgeDiffR - 4, 123, 20);
					}
				} else if (this.edgeDiffR < 0) {
					if (this.loopJ >= 128) {
						g.drawImage(this.arrowImages[0], -this.loopJ * this.edgeDiffL / this.edgeDiffR - 4, this.scoreBarImage.getHeight(), 20);
					} else {
						g.drawImage(this.arrowImages[3], 123, 128 * this.edgeDiffR / this.edgeDiffL + this.loopJ - 4, 20);
					}
				} else if (this.loopJ >= 0) {
					g.drawImage(this.arrowImages[3], 123, 128 * this.edgeDiffR / this.edgeDiffL + this.loopJ - 4, 20);
				} else {
					g.drawImage(this.arrowImages[1], (128 - this.loopJ) * this.edgeDiffL / this.edgeDiffR - 4, 123, 20);
				}
			}

			// kick power bar
			if (this.kickPower > -1) {
				g.setColor(0);
				g.fillRect(116, 0, 12, 128);
				g.setColor(16711935);
				this.dimStep = 127 - this.kickPower * 126 / 768;
				g.fillRect(117, this.dimStep, 10, 126 - this.dimStep);
			}
			g.drawImage(this.scoreBarImage, this.scoreBarX, 0, 20);
			// Clock mode draws mm:ss. Score mode draws side 0's colour swatch, its goals without a
			// leading zero, the colon, side 1's goals (one digit plus a blank digit's width when
			// under ten) and side 1's swatch.
			if (!this.showClockFace) {
				this.drawCursorX = this.scoreBaseX + (64 - (this.digitWidth << 1) - (this.separatorHalfWidth >> 1));
				for (this.loopJ = 0; this.loopJ < 2; this.loopJ++) {
					g.drawImage(this.digitImages[this.clockDigits[this.loopJ]], this.drawCursorX, this.clockY, 20);
					this.drawCursorX += this.digitWidth;
				}
				g.drawImage(this.colonImage, this.drawCursorX, this.clockY, 20);
				this.drawCursorX += this.separatorHalfWidth + 2;
				for (this.loopJ = 2; this.loopJ < 4; this.loopJ++) {
					g.drawImage(this.digitImages[this.clockDigits[this.loopJ]], this.drawCursorX, this.clockY, 20);
					this.drawCursorX += this.digitWidth;
				}
			} else if (this.showClockFace) {
				this.drawCursorX = 64 - (this.separatorHalfWidth >> 1) - (this.digitWidth << 1) - 11;
				g.setColor(this.colors[10 + this.teamData[0][7]]);
				g.fillRect(this.drawCursorX, this.clockY, 8, 8);
				this.drawCursorX += 9;
				for (this.loopJ = 0; this.loopJ < 2; this.loopJ++) {
					if (this.loopJ == 1 || this.scoreDigits[this.loopJ] > 0) {
						g.drawImage(this.digitImages[this.scoreDigits[this.loopJ]], this.drawCursorX, this.clockY, 20);
					}
					this.drawCursorX += this.digitWidth;
				}
				g.drawImage(this.colonImage, this.drawCursorX, this.clockY, 20);
				this.drawCursorX += this.separatorHalfWidth + 2;
				if (this.scoreDigits[2] == 0) {
					g.drawImage(this.digitImages[this.scoreDigits[3]], this.drawCursorX, this.clockY, 20);
					this.drawCursorX += this.digitWidth + this.digitWidth;
				} else {
					g.drawImage(this.digitImages[this.scoreDigits[2]], this.drawCursorX, this.clockY, 20);
					this.drawCursorX += this.digitWidth;
					g.drawImage(this.digitImages[this.scoreDigits[3]], this.drawCursorX, this.clockY, 20);
					this.drawCursorX += this.digitWidth;
				}
				this.drawCursorX++;
				g.setColor(this.colors[10 + this.teamData[1][7]]);
				g.fillRect(this.drawCursorX, this.clockY, 8, 8);
			}
			if (super.menuOpen) {
				drawLabel(super.texts[0], 64, 64, g);
			} else if (this.showTitle) {
				// stateTime counts down from 3584: above 3072 the pieces slide in from their start
				// positions, below 512 they slide back out, and in between the whole score line
				// stands centred. Example: stateTime 3328 gives loopJ 256, halfway in.
				if (this.gameState == 19) {
					drawLabel(this.stateTitle, 64, (textHeight(this.stateTitle) >> 1) + 6, g);
					if (this.stateTime < 512) {
						this.loopJ = 512 - this.stateTime;
						if (this.loopJ > 3072) {
							this.loopJ = 3072;
						}
						drawLabel(this.leftScoreText, this.scoreLayout[1] + -this.scoreLayout[2] * this.loopJ / 512, 64, g);
						drawLabel(this.rightScoreText, this.scoreLayout[4] + -this.scoreLayout[5] * this.loopJ / 512, 64, g);
						drawLabel(super.texts[6], 64, this.scoreLayout[7] + -this.scoreLayout[8] * this.loopJ / 512, g);
					} else if (this.stateTime > 3072) {
						this.loopJ = 3584 - this.stateTime;
						if (this.loopJ > 3584) {
							this.loopJ = 3584;
						}
						drawLabel(this.leftScoreText, this.scoreLayout[0] + this.scoreLayout[2] * this.loopJ / 512, 64, g);
						drawLabel(this.rightScoreText, this.scoreLayout[3] + this.scoreLayout[5] * this.loopJ / 512, 64, g);
						drawLabel(super.texts[6], 64, this.scoreLayout[6] + this.scoreLayout[8] * this.loopJ / 512, g);
					} else {
						drawLabel(this.scoreLine, 64, 64, g);
					}
				} else if (this.gameState == 20) {
					if (this.stateTime < 512) {
						this.loopJ = 512 - this.stateTime;
						if (this.loopJ > 3072) {
							this.loopJ = 3072;
						}
						drawText(g, this.leftScoreText, BaseCanvas.shared.glyphImages,
								5 + (textWidth(this.leftScoreText) >> 1)
										+ (128 + (textHeight(this.leftScoreText) >> 1) - (5 + (textWidth(this.leftScoreText) >> 1))) * this.loopJ / 512,
								64 - this.vsImage.getHeight() / 2 - (textHeight(this.leftScoreText) >> 1), 17);
						drawText(g, this.rightScoreText, BaseCanvas.shared.glyphImages,
								123 - (textWidth(this.rightScoreText) >> 1)
										+ (-(textWidth(this.rightScoreText) >> 1) - 123 - (textWidth(this.rightScoreText) >> 1)) * this.loopJ / 512,
								64 + this.vsImage.getHeight() / 2, 17);
					} else if (this.stateTime > 3072) {
						this.loopJ = 3584 - this.stateTime;
						if (this.loopJ > 3584) {
							this.loopJ = 3584;
						}
						drawText(g, this.leftScoreText, BaseCanvas.shared.glyphImages,
								(5 + (textWidth(this.leftScoreText) >> 1) + textWidth(this.leftScoreText)) * this.loopJ / 512 - textWidth(this.leftScoreText),
								64 - this.vsImage.getHeight() / 2 - (textHeight(this.leftScoreText) >> 1), 17);
						drawText(g, this.rightScoreText, BaseCanvas.shared.glyphImages,
								128 + (textWidth(this.rightScoreText) >> 1)
										+ (123 - (textWidth(this.rightScoreText) >> 1) - (128 + (textWidth(this.rightScoreText) >> 1))) * this.loopJ / 512,
								64 + this.vsImage.getHeight() / 2, 17);
					} else {
						fillColorRect(3, 61 - this.vsImage.getHeight() / 2 - (textHeight(this.leftScoreText) >> 1), 122,
								67 + this.vsImage.getHeight() / 2 + textHeight(this.rightScoreText)
										- (61 - this.vsImage.getHeight() / 2 - (textHeight(this.leftScoreText) >> 1)), 16777215, g);
						fillColorRect(4, 62 - this.vsImage.getHeight() / 2 - (textHeight(this.leftScoreText) >> 1), 120,
								66 + this.vsImage.getHeight() / 2 + textHeight(this.rightScoreText)
										- (62 - this.vsImage.getHeight() / 2 - (textHeight(this.leftScoreText) >> 1)), 16711680, g);
						drawText(g, this.leftScoreText, BaseCanvas.shared.glyphImages, 5 + (textWidth(this.leftScoreText) >> 1),
								64 - this.vsImage.getHeight() / 2 - (textHeight(this.leftScoreText) >> 1), 17);
						drawText(g, this.rightScoreText, BaseCanvas.shared.glyphImages, 123 - (textWidth(this.rightScoreText) >> 1), 64 + this.vsImage.getHeight() / 2,
								17);
						g.drawImage(this.vsImage, 64 - this.vsImage.getWidth() / 2, 64 - this.vsImage.getHeight() / 2, 20);
					}
				} else {
					drawLabel(this.stateTitle, 64, 64, g);
				}
			}
			// Shown at the bottom while fadeTimer is positive; in its last 4096 it slides down out
			// of view, e.g. with 2048 left a 16-pixel image sits 8 pixels lower.
			if (this.fadeTimer > 0) {
				this.optionsY = 128 - this.optionsImage.getHeight();
				if (this.fadeTimer < 4096) {
					this.optionsY += this.optionsImage.getHeight() - this.fadeTimer * this.optionsImage.getHeight() / 4096;
				}
				g.drawImage(this.optionsImage, this.optionsX, this.optionsY, 20);
			}
			return;
		}
		// Tally screen: the title at the top, the current message with its amount centred below
		// (leading zeros skipped, last digit always drawn), texts[4] near the bottom and the total
		// under it. The total blinks every 256 once stateTime reaches 9728.
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		if (this.gameState == 12) {
			drawText(g, this.titleText, BaseCanvas.shared.glyphImages, 64, 3, 17);
			int messageY = this.titleHeight + 6;
			boolean started = false;
			int x;
			if (this.currentMessage != null) {
				drawText(g, this.currentMessage, BaseCanvas.shared.glyphImages, 64, messageY, 17);
				int digitX = messageY + (this.maxMessageHeight + 3);
				for (int d = 0; d < 6; d++) {
					if ((this.resultDigits[0][d] > 0 || d == 5) && !started) {
						started = true;
						digitX = 64 - ((6 - d) * this.digitWidth >> 1);
					}
					if (started) {
						g.drawImage(this.digitImages[this.resultDigits[0][d]], digitX, 64 - (BaseCanvas.shared.fontHeight >> 1), 20);
						digitX += this.digitWidth;
					}
				}
				x = digitX + (BaseCanvas.shared.fontHeight + 3);
			} else {
				x = messageY + (this.maxMessageHeight + 3 + BaseCanvas.shared.fontHeight + 3);
			}
			drawText(g, super.texts[4], BaseCanvas.shared.glyphImages, 64, 122 - BaseCanvas.shared.fontHeight - textHeight(super.texts[4]), 17);
			if (this.stateTime >= 9728 && this.stateTime / 256 % 2 == 0 || this.stateTime < 9728) {
				boolean totalStarted = false;
				for (int d = 0; d < 6; d++) {
					if ((this.resultDigits[1][d] > 0 || d == 5) && !totalStarted) {
						totalStarted = true;
						x = 64 - ((6 - d) * this.digitWidth >> 1);
					}
					if (totalStarted) {
						g.drawImage(this.digitImages[this.resultDigits[1][d]], x, 128 - BaseCanvas.shared.fontHeight - 3, 20);
						x += this.digitWidth;
					}
				}
				return;
			}
		}
	}

	public final void fillColorRect(int x, int y, int width, int height, int color, Graphics g) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	/**
	 * Draws a box three pixels larger than the text on each side, a second box one pixel inside
	 * it, then the text centred horizontally with its middle at centerY.
	 */
	public final void drawLabel(String text, int centerX, int centerY, Graphics g) {
		fillColorRect(centerX - (textWidth(text) >> 1) - 3, centerY - (textHeight(text) >> 1) - 3, textWidth(text) + 6, textHeight(text) + 6,
				16777215, g);
		fillColorRect(centerX - (textWidth(text) >> 1) - 2, centerY - (textHeight(text) >> 1) - 2, textWidth(text) + 4, textHeight(text) + 4,
				16711680, g);
		drawText(g, text, BaseCanvas.shared.glyphImages, centerX, centerY - (textHeight(text) >> 1), 17);
	}

	/** Advances the game when called without graphics, otherwise draws it. */
	public final synchronized void step(Graphics g) {
		// Both paths hold this object's lock, so the update thread and paint never overlap.
		// anyKeyPressed clears only after an update, so a press counts for one tick.
		if (g == null) {
			updateGame();
			this.anyKeyPressed = false;
			return;
		}
		render(g);
	}

	/**
	 * Game loop: each pass measures the time since the last one, capped at 100 ms so a stall
	 * cannot make objects jump, turns it into 1/1024 s (100 ms gives 102) and updates. It then
	 * asks for a repaint and sleeps in 16 ms steps until paint clears repaintPending or the loop
	 * stops.
	 */
	public final void run() {
		if (super.screenMode != 2) {
			super.run();
			return;
		}
		this.lastTimeMs = System.currentTimeMillis();
		while (this.running) {
			this.elapsedMs = (int) (System.currentTimeMillis() - this.lastTimeMs);
			if (this.elapsedMs > 100) {
				this.elapsedMs = 100;
			}
			this.timeStep = (this.elapsedMs << 10) / 1000;
			this.lastTimeMs = System.currentTimeMillis();
			step((Graphics) null);
			if (this.running) {
				super.repaintPending = true;
				repaint();
				try {
					while (super.repaintPending && this.running) {
						Thread.sleep(16L);
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * With a carrier, the ball sits in front of it for its facing, clamped to the pitch, and the
	 * camera looks one tile toward the carrier's +x. Without one, this is where a loose ball moves
	 * each tick (moveBall) before the camera follows, so each call in a tick moves it again.
	 */
	public final void centerCamera() {
		if (this.ballCarrier == null) {
			moveBall(this.timeStep);
			setCamera(this.ballX, this.ballY);
			return;
		}
		this.ballX = this.ballCarrier[0] + this.dirOffsetX[this.ballCarrier[4]];
		this.ballY = this.ballCarrier[1] + this.dirOffsetY[this.ballCarrier[4]];
		if (this.ballX < 0) {
			this.ballX = 0;
		} else if (this.ballX > 20187) {
			this.ballX = 20187;
		}
		if (this.ballY < 0) {
			this.ballY = 0;
		} else if (this.ballY > 40667) {
			this.ballY = 40667;
		}
		setCamera(this.ballCarrier[0] + 1024, this.ballCarrier[1]);
	}

	/**
	 * Clamps the point, shifts it by a fixed view offset, then splits it into a whole tile
	 * (tileCol, tileRow) and a fraction projected to pixels. Example: (10240, 20480) gives viewX
	 * 1536 and viewY 17408, so tileCol 0, tileRow 17, fractions 512 and 0, cameraX = −6 − 12 = −18
	 * and cameraY = −3.
	 */
	public final void setCamera(int x, int y) {
		if (y > 39568) {
			y = 39568;
		}
		if (x > 20139) {
			x = 20139;
		}
		if (y < -4096) {
			y = -4096;
		}
		if (x < -4096) {
			x = -4096;
		}
		this.viewX = x - 8704;
		this.viewY = y - 3072;
		this.tileCol = (this.viewX >> 10) - 1;
		this.tileRow = this.viewY >> 10;
		this.viewX &= 0x3ff;
		this.viewY &= 0x3ff;
		this.cameraX = -((this.viewX - this.viewY) * 12 >> 10) - 12;
		this.cameraY = -((this.viewY + this.viewX) * 6 >> 10);
	}

	/**
	 * Counts a goal when a ball not in flight, or a carrier, reaches an end line between x 6656
	 * and 13824 in open play or state 6; the scorer is the side attacking that end (from
	 * teamData[0][0]). For the human side it adds 500 for shot types 0 and 2, plus time points:
	 * the first goal gives matchTime / 64, later ones the time since the previous goal / 64 plus
	 * that time * (goals − 1) / 32. Example: a first goal at 92160 gives 1440.
	 */
	public final void checkGoal(int x, int y, boolean airborne) {
		if ((this.gameState == 0 || this.gameState == 6) && !airborne && x > 6656 && x < 13824) {
			if (y < 20480) {
				if (this.teamData[0][0] == 0) {
					this.teamData[0][2]++;
					this.scoringSide = 0;
				} else {
					this.teamData[1][2]++;
					this.scoringSide = 1;
				}
			} else if (this.teamData[0][0] == 4) {
				this.teamData[0][2]++;
				this.scoringSide = 0;
			} else {
				this.teamData[1][2]++;
				this.scoringSide = 1;
			}
			if (this.scoringSide == this.controlledTeam) {
				if (this.shotType == 0 || this.shotType == 2) {
					this.pointsBoard[2] += 500;
				}
				int matchTime = this.halves * 184320 + this.halfElapsed;
				if (this.pointsBoard[3] == 0) {
					this.pointsBoard[3] = matchTime;
					this.pointsBoard[0] = matchTime * 512 >> 10 >> 5;
				} else {
					int gapPoints = (matchTime - this.pointsBoard[3]) * 512 >> 10 >> 5;
					this.pointsBoard[0] += gapPoints;
					int bonus = (matchTime - this.pointsBoard[3]) * (this.teamData[this.controlledTeam][2] - 1) >> 5;
					this.pointsBoard[0] += bonus;
					this.pointsBoard[3] = matchTime;
				}
			}
			changeState(19);
		}
	}

	/**
	 * Moves the ball by velocity * step / 1024. A side wall reflects the velocity at 819 / 1024
	 * (about 0.8) and resets the shot type; an end wall does the same after checkGoal. A rolling
	 * ball loses 3840 of speed per second, both components scaled by the new speed; example: step
	 * 102 removes 382, and a slower ball stops. A ball in flight counts flightTime down instead.
	 */
	public final void moveBall(int step) {
		this.ballX += this.velX * step >> 10;
		this.ballY += this.velY * step >> 10;
		if (this.ballX < 0) {
			this.ballX = 0;
			this.velX = -(this.velX * 819) >> 10;
			this.shotType = 4;
			updateBallSpeed();
			playSound(this.sounds[8]);
		} else if (this.ballX > 20187) {
			this.ballX = 20187;
			this.velX = -(this.velX * 819) >> 10;
			this.shotType = 4;
			updateBallSpeed();
			playSound(this.sounds[8]);
		}
		if (this.ballY < 0) {
			this.ballY = 0;
			this.velY = -(this.velY * 819) >> 10;
			checkGoal(this.ballX, this.ballY, this.ballAirborne);
			this.shotType = 4;
			updateBallSpeed();
			if (this.gameState == 0) {
				playSound(this.sounds[8]);
			}
		} else if (this.ballY > 40667) {
			this.ballY = 40667;
			this.velY = -(this.velY * 819) >> 10;
			checkGoal(this.ballX, this.ballY, this.ballAirborne);
			this.shotType = 4;
			updateBallSpeed();
			if (this.gameState == 0) {
				playSound(this.sounds[8]);
			}
		}
		if (this.gameState != 6) {
			if (!this.ballAirborne) {
				// rolling friction
				int friction;
				if ((friction = 3840 * step >> 10) >= this.ballSpeed) {
					this.velX = 0;
					this.velY = 0;
					return;
				}
				this.velX = this.velX * (this.ballSpeed - friction) / this.ballSpeed;
				this.velY = this.velY * (this.ballSpeed - friction) / this.ballSpeed;
				this.ballSpeed -= friction;
				return;
			}
			// A flight that ends with no carrier completes the pass: the receiver holds the ball,
			// waits 1024 to 3071 before its first AI run, and the streak grows.
			this.flightTime -= this.timeStep;
			if (this.flightTime < 0) {
				if (this.ballCarrier == null) {
					this.ballCarrier = this.passTarget;
					this.ballX = this.ballCarrier[0];
					this.ballY = this.ballCarrier[1];
					this.ballCarrier[5] = 1024 + random(2048);
					this.ballAirborne = false;
					this.velX = 0;
					this.velY = 0;
					if (this.streak < 5) {
						this.streak++;
						if (this.ballCarrier[11] == this.controlledTeam) {
							this.pointsBoard[2] += this.streak * 50;
							return;
						}
					}
				} else {
					this.ballAirborne = false;
				}
			}
		}
	}

	/**
	 * Central phase switch. Leaving state 6 releases the firing side's frozen players. Every
	 * switch resets the streak, the kick charge, anyKeyPressed and the 256 skip delay, and sets
	 * stateTime to 3072, which later branches may override. Title phases (15 to 20) take
	 * stateTitle from texts[state − 14]. Entering state 6 launches the ball instead of resetting
	 * the shot type.
	 */
	public final void changeState(int state) {
		if (this.gameState == 6 && state != 6) {
			for (int i = 0; i < 5; i++) {
				this.teamPlayers[this.kickingSide][i][2] = 0;
				this.teamPlayers[this.kickingSide][i][8] = 0;
				this.teamPlayers[this.kickingSide][i][9] = 0;
				this.teamPlayers[this.kickingSide][i][5] = 0;
			}
		}
		this.streak = 0;
		this.stateTime = 3072;
		this.prevState = this.gameState;
		this.gameState = state;
		this.anyKeyPressed = false;
		this.timeoutTimer = 256;
		this.kickPower = -1;
		if (this.gameState != 6) {
			this.kickingSide = -1;
			this.defendingSide = -1;
			// Leaving open play also unfreezes any frozen player.
			if (this.gameState != 0) {
				this.tackledPlayer = null;
				this.tackleTimer = -1;
			}
			this.shotType = 4;
			if (this.gameState > 14) {
				this.stateTitle = super.texts[this.gameState - 14];
				this.showTitle = true;
				// At the start of each half, a side's keeper line is set opposite its attack: a
				// side attacking y = 0 defends 39936.
				if (this.gameState == 15 || this.gameState == 16) {
					for (int i = 0; i < 2; i++) {
						if (this.teamData[i][0] == 0) {
							this.teamData[i][6] = 39936;
						} else {
							this.teamData[i][6] = 0;
						}
					}
				}
				if (this.gameState == 19) {
					if (this.scoringSide == this.controlledTeam) {
						playSound(this.sounds[1]);
						vibrate(100, 300);
					} else {
						playSound(this.sounds[0]);
					}
					this.leftScoreText = toGlyphText("" + this.teamData[0][2], BaseCanvas.shared.glyphNames);
					this.rightScoreText = toGlyphText("" + this.teamData[1][2], BaseCanvas.shared.glyphNames);
					this.scoreLine = this.leftScoreText + super.texts[6] + this.rightScoreText;
					this.stateTime = 3584;
					// The side that conceded takes the restart.
					if (this.scoringSide == 0) {
						this.restartSide = 1;
						return;
					}
					this.restartSide = 0;
					return;
				}
				// The intro walks players toward formation targets and wraps both team names to 96
				// pixels.
				if (this.gameState == 20) {
					setFormationTargets(10094, 20334);
					this.stateTime = 3584;
					this.leftScoreText = wrapText(BaseCanvas.shared.teamNames[this.teamData[0][7]], 96);
					this.rightScoreText = wrapText(BaseCanvas.shared.teamNames[this.teamData[1][7]], 96);
				}
				return;
			}
			if (this.gameState == 5) {
				this.stateTime = 0;
			} else if (this.gameState == 0) {
				this.cooldown = -1;
			} else if (this.gameState == 7) {
				this.stateTime = 0;
				this.celebratingSide = this.scoringSide;
				this.animFrame = 0;
			} else if (state == 12) {
				this.stateTime = 0;
				writeDigits(0, this.resultDigits[1]);
				this.currentMessage = null;
			}
			this.showTitle = false;
			return;
		}
		// lightning pass: the ball leaves the carrier at full speed
		setBallVelocity(this.dirVectors[this.ballCarrier[4]][0] * 14336 >> 10, this.dirVectors[this.ballCarrier[4]][1] * 14336 >> 10);
		// The firing side switches to chase mode, the trail starts gathered at the ball, and the
		// human side earns 40 when it fired.
		this.teamData[this.ballCarrier[11]][1] = 3;
		this.ballCarrier = null;
		this.ballAirborne = false;
		updateBallSpeed();
		this.stateTime = 0;
		this.idleTimer = 0;
		for (int i = 0; i < 3; i++) {
			this.ballTrail[i][0] = this.ballX;
			this.ballTrail[i][1] = this.ballY;
		}
		this.kickPower = -1;
		if (this.kickingSide == this.controlledTeam) {
			this.pointsBoard[2] += 40;
		}
		vibrate(100, 300);
		playSound(this.sounds[2]);
	}

	/** Fixed-point (10 fractional bits) square root by Newton iteration. */
	public static final int sqrtFixed(int value) {
		// Returns r with r * r / 1024 ≈ value, starting from (value + 1024) / 2 and stopping when
		// an iteration repeats or after ten. Example: 4096 (4.0) goes 2560, 2099, 2048, 2048, i.e.
		// 2.0. value << 10 must fit in an int, so value must stay below 2^21.
		if (value == 0) {
			return 0;
		}
		int previous = 0;
		int estimate = value + 1024 >> 1;
		int iteration = 0;
		while (iteration < 10 && previous != estimate) {
			previous = estimate;
			estimate = estimate + (value << 10) / estimate >> 1;
			iteration++;
		}
		return estimate;
	}

	/**
	 * A null receiver is ignored. Except with shot type 3, which hands over to state 5, the
	 * passing side's selection moves to the receiver and the side waits in mode 2.
	 */
	public final void passTo(int[] receiver, int side) {
		if (receiver == null) {
			return;
		}
		passBall(receiver);
		if (this.shotType != 3) {
			this.selectedPlayers[side] = receiver;
			this.teamData[side][1] = 2;
		}
	}

	/**
	 * Shot type 3 starts state 5 instead of a flight. Otherwise the ball flies straight at where
	 * the receiver stands now, at distance / 1.5 per second with a floor of 5000, so long passes
	 * take 1.5 s and short ones less; flightTime is the travel time. Example: 4096 away gives
	 * speed 5000, a flight of 838 and a velocity of 5005.
	 */
	public final void passBall(int[] receiver) {
		if (this.shotType == 3) {
			changeState(5);
			this.passTarget = receiver;
			if (this.passTarget[11] == this.controlledTeam) {
				this.pointsBoard[2] += 40;
			}
			playSound(this.sounds[5]);
			return;
		}
		this.shotType = 4;
		int dx = receiver[0] - this.ballCarrier[0];
		int dy = receiver[1] - this.ballCarrier[1];
		int distance;
		int speed;
		if ((speed = ((distance = sqrtFixed((dx * dx >> 10) + (dy * dy >> 10))) << 10) / 1536) < 5000) {
			speed = 5000;
		}
		int travelTime;
		if ((travelTime = (distance << 10) / speed) == 0) {
			setBallVelocity(dx, dy);
		} else {
			setBallVelocity((dx << 10) / travelTime, (dy << 10) / travelTime);
		}
		receiver[8] = 0;
		receiver[9] = 0;
		this.ballAirborne = true;
		this.prevTimer = 1024;
		this.lastCarrier = this.ballCarrier;
		this.ballCarrier = null;
		this.flightTime = travelTime;
		this.passTarget = receiver;
	}

	public final void updateBallSpeed() {
		this.ballSpeed = sqrtFixed((this.velX * this.velX >> 10) + (this.velY * this.velY >> 10));
	}

	/**
	 * Stops the ball and gives it to player. A goalkeeper starts a restart through setupKickoff
	 * and drops the other side's selection. A field player becomes the carrier with its AI
	 * counters reset, its side goes to mode 0 and the other side pauses for 512; when the
	 * non-human side gains the ball, the human's kick is also held off for 256.
	 */
	public final void transferBall(int side, int opponent, int[] player) {
		setBallVelocity(0, 0);
		this.ballSpeed = 0;
		if (player[10] == 0) {
			if (this.selectedPlayers[opponent] != null) {
				this.selectedPlayers[opponent][5] = 0;
				this.selectedPlayers[opponent] = null;
			}
			this.targetPlayer = player;
			this.selectedPlayers[side] = null;
			setupKickoff(side, opponent);
		} else {
			if (side != this.controlledTeam) {
				this.cooldown = 256;
			}
			this.teamData[side][1] = 0;
			this.teamData[opponent][3] = 512;
			this.teamData[opponent][1] = 5;
			this.ballCarrier = player;
			this.ballCarrier[12] = 0;
			this.ballCarrier[5] = 0;
		}
		this.kickPower = -1;
	}

	/**
	 * Chooses among slots 1 to 4, never the keeper, skipping the frozen player and starting from
	 * slot 1 or 2. A closer player replaces the pick if at least twice as close in squared
	 * distance, or if merely closer and between the ball and its own goal. Puts the side in mode 3
	 * and restarts its chase timer.
	 */
	public final void selectNearestPlayer(int side) {
		this.teamData[side][1] = 3;
		int best = 1;
		if (this.teamPlayers[side][1] == this.tackledPlayer) {
			best++;
		}
		int dx = this.ballX - this.teamPlayers[side][best][0];
		int dy = this.ballY - this.teamPlayers[side][best][1];
		int bestDist = dx * dx + dy * dy;
		for (int slot = best + 1; slot < 5; slot++) {
			if (this.teamPlayers[side][slot] != this.tackledPlayer) {
				int sx = this.ballX - this.teamPlayers[side][slot][0];
				int sy = this.ballY - this.teamPlayers[side][slot][1];
				int dist = sx * sx + sy * sy;
				if (bestDist > dist) {
					// dist > 0 keeps a player standing on the ball from causing a division by
					// zero.
					if (dist > 0 && bestDist / dist >= 2) {
						best = slot;
						bestDist = dist;
					} else if (this.teamData[side][0] == 0) {
						if (this.teamPlayers[side][slot][1] >= this.ballY) {
							best = slot;
							bestDist = dist;
						}
					} else if (this.teamPlayers[side][slot][1] <= this.ballY) {
						best = slot;
						bestDist = dist;
					}
				}
			}
		}
		this.teamData[side][4] = 0;
		this.selectedPlayers[side] = this.teamPlayers[side][best];
	}

	/**
	 * Restart from a goalkeeper: the restarting side's formation uses depth 30720 and the other
	 * side's 20480. The ball goes to side's keeper, who faces its attack and keeps its own spot as
	 * target; the human side highlights slot 1, and state 4 follows.
	 */
	public final void setupKickoff(int side, int opponent) {
		if (this.controlledTeam == -1) {
			applyFormation(this.homeSlots, side, 10240, 30720);
			applyFormation(this.homeSlots, opponent, 10240, 20480);
		} else if (this.controlledTeam == side) {
			applyFormation(this.awaySlots, side, 10240, 30720);
			applyFormation(this.homeSlots, opponent, 10240, 20480);
		} else {
			applyFormation(this.homeSlots, side, 10240, 30720);
			applyFormation(this.awaySlots, opponent, 10240, 20480);
		}
		this.stateTime = 512;
		this.teamData[0][1] = -1;
		this.teamData[1][1] = -1;
		this.ballCarrier = this.teamPlayers[side][0];
		this.selectedPlayers[side] = this.ballCarrier;
		this.selectedPlayers[opponent] = null;
		this.ballX = this.ballCarrier[0];
		this.ballY = this.ballCarrier[1];
		this.ballCarrier[8] = 0;
		this.ballCarrier[9] = 0;
		this.ballCarrier[4] = this.teamData[side][0];
		this.ballCarrier[6] = this.ballCarrier[0];
		this.ballCarrier[7] = this.ballCarrier[1];
		this.activeSide = side;
		this.targetPlayer = null;
		if (side == this.controlledTeam) {
			this.highlightedPlayer = this.teamPlayers[side][1];
		}
		changeState(4);
	}

	/**
	 * Maps a velocity to one of eight facings using slope = vy * 1024 / vx. A |slope| under 512
	 * (about 26.6°) counts as horizontal, over 2048 (about 63.4°) as vertical, and anything
	 * between as diagonal. Zero velocity keeps the current facing. Example: (1000, 1000) gives
	 * slope 1024 and facing 3.
	 */
	public final int directionIndex(int vx, int vy, int current) {
		if (vx == 0) {
			if (vy == 0) {
				return current;
			}
			if (vy > 0) {
				return 4;
			}
			return 0;
		}
		if (vy == 0) {
			if (vx > 0) {
				return 2;
			}
			return 6;
		}
		int slope = (vy << 10) / vx;
		if (vy < 0) {
			if (vx < 0) {
				if (slope < 512) {
					return 6;
				}
				if (slope > 2048) {
					return 0;
				}
				return 7;
			}
			if (slope > -512) {
				return 2;
			}
			if (slope < -2048) {
				return 0;
			}
			return 1;
		}
		if (vx < 0) {
			if (slope > -512) {
				return 6;
			}
			if (slope < -2048) {
				return 4;
			}
			return 5;
		}
		if (slope < 512) {
			return 2;
		}
		if (slope > 2048) {
			return 4;
		}
		return 3;
	}

	/**
	 * Returns 0 for bound 0, which decideAction passes through player[12] right after a player
	 * gains the ball.
	 */
	public final int random(int bound) {
		if (bound == 0) {
			return 0;
		}
		return super.random(bound);
	}

	/**
	 * Adds the tick to the half. At 184320 (180 s) the half ends, both sides swap attack
	 * directions, and the side opposite startSide takes the next restart. After the first half
	 * state 16 follows; after the second the human's result points are set and state 17 follows.
	 * The display counts down 6:00 over 368640: 184320 left shows 03:00.
	 */
	public final void updateClock() {
		this.halfElapsed += this.timeStep;
		if (this.halfElapsed >= 184320) {
			this.halfElapsed = 0;
			this.halves++;
			for (int i = 0; i < 2; i++) {
				if (this.teamData[i][0] == 0) {
					this.teamData[i][0] = 4;
				} else {
					this.teamData[i][0] = 0;
				}
			}
			this.scoringSide = this.startSide;
			if (this.scoringSide == 0) {
				this.restartSide = 1;
			} else {
				this.restartSide = 0;
			}
			if (this.halves == 1) {
				changeState(16);
			} else {
				int other = 0;
				if (this.controlledTeam == 0) {
					other = 1;
				}
				if (this.controlledTeam == -1) {
					this.pointsBoard[1] = 0;
				} else if (this.teamData[this.controlledTeam][2] > this.teamData[other][2]) {
					this.pointsBoard[1] = 10000;
					playSound(this.sounds[1]);
				} else if (this.teamData[this.controlledTeam][2] == this.teamData[other][2]) {
					this.pointsBoard[1] = 5000;
				} else {
					this.pointsBoard[1] = 0;
					playSound(this.sounds[0]);
				}
				playSound(this.sounds[7]);
				changeState(17);
			}
		}
		int remaining = 368640 - (this.halves * 184320 + this.halfElapsed);
		int minutes = remaining * 6 / 368640;
		int seconds = remaining * 360 / 368640 - minutes * 60;
		this.clockDigits[0] = (byte) (minutes / 10);
		this.clockDigits[1] = (byte) (minutes % 10);
		this.clockDigits[2] = (byte) (seconds / 10);
		this.clockDigits[3] = (byte) (seconds % 10);
	}

	/**
	 * Two digits per side, so goals from 0 to 99 display correctly.
	 */
	public final void updateScoreDigits() {
		this.scoreDigits[0] = (byte) (this.teamData[0][2] / 10);
		this.scoreDigits[1] = (byte) (this.teamData[0][2] % 10);
		this.scoreDigits[2] = (byte) (this.teamData[1][2] / 10);
		this.scoreDigits[3] = (byte) (this.teamData[1][2] % 10);
	}

	/**
	 * Steps through slots 1 to 4 with wraparound, skipping the carrier and the frozen player. At
	 * most two of the four are skipped, so the recursion ends within three steps. Example: slot 4,
	 * step +1, with slot 1 carrying, gives 2.
	 */
	public final int findOpenSlot(int slot, int step, int side) {
		int next = slot + step;
		if (step < 0 && next < 1) {
			next = 4;
		} else if (step > 0 && next > 4) {
			next = 1;
		}
		if (this.teamPlayers[side][next] != this.ballCarrier && this.teamPlayers[side][next] != this.tackledPlayer) {
			return next;
		}
		return findOpenSlot(next, step, side);
	}

	public final void loadFormation(int[] slots, int offset) {
		for (int i = 0; i < 10; i++) {
			slots[i] = this.formationData[offset + i];
		}
	}

	public final void setBallVelocity(int vx, int vy) {
		this.velX = vx;
		this.velY = vy;
	}

	/**
	 * Writes value as fixed-width decimal, most significant digit first: 1234 into six bytes gives
	 * 0 0 1 2 3 4. Only the lowest digits.length digits are kept.
	 */
	public final void writeDigits(int value, byte[] digits) {
		int divisor = 10;
		digits[digits.length - 1] = (byte) (value % 10);
		for (int i = digits.length - 2; i > -1; i--) {
			digits[i] = (byte) (value / divisor % 10);
			divisor *= 10;
		}
	}

	/**
	 * Overwrites one RGB triplet in a compact-format image's palette, which starts at byte 8 with
	 * three bytes per entry; loadImages recolours entries 2 to 10 this way for each team before
	 * decoding.
	 */
	public final void writeColor(byte[] image, int paletteIndex, int color) {
		int offset = paletteIndex * 3 + 8;
		image[offset] = (byte) (color >> 16 & 0xff);
		image[offset + 1] = (byte) (color >> 8 & 0xff);
		image[offset + 2] = (byte) (color & 0xff);
	}

	/**
	 * Hides all bumpers and gives each a 2048 delay before updateBumpers can place it again;
	 * non-play phases call this every tick.
	 */
	public final void resetBumpers() {
		for (int i = 0; i < 4; i++) {
			int base = i * 4;
			this.bumpers[base + 2] = 2048;
			this.bumpers[base + 3] = 0;
		}
	}

	/**
	 * Each bumper appears with the odds of random(5) > 0 at a random tile, x 1–18 and y 6–33, for
	 * 8192; otherwise it waits 2048.
	 */
	public final void randomizeBumpers() {
		for (int i = 0; i < 4; i++) {
			int base = i * 4;
			if (random(5) > 0) {
				this.bumpers[base + 2] = 8192;
				this.bumpers[base + 0] = 1 + random(18) << 10;
				this.bumpers[base + 1] = 6 + random(28) << 10;
				this.bumpers[base + 3] = 1;
			} else {
				this.bumpers[base + 2] = 2048;
				this.bumpers[base + 3] = 0;
			}
			this.bumperFrame = 0;
			this.bumperTimer = 0;
		}
	}

	/**
	 * Cycles each bumper: shown for 8192, hidden for 256 to 896, then shown again at a new random
	 * tile. The shared animation frame flips every 204.
	 */
	public final void updateBumpers() {
		this.bumperIndex = 0;
		while (this.bumperIndex < 4) {
			this.bumperOffset = this.bumperIndex * 4;
			if (this.bumpers[this.bumperOffset + 2] > 0) {
				this.bumpers[this.bumperOffset + 2] -= this.timeStep;
			} else if (this.bumpers[this.bumperOffset + 3] == 1) {
				this.bumpers[this.bumperOffset + 3] = 0;
				this.bumpers[this.bumperOffset + 2] = 256 + (random(6) << 7);
			} else {
				this.bumpers[this.bumperOffset + 3] = 1;
				this.bumpers[this.bumperOffset + 2] = 8192;
				this.bumpers[this.bumperOffset + 0] = 1 + random(18) << 10;
				this.bumpers[this.bumperOffset + 1] = 6 + random(28) << 10;
			}
			this.bumperIndex++;
		}
		if (this.bumperTimer > 0) {
			this.bumperTimer -= this.timeStep;
			return;
		}
		this.bumperTimer = 204;
		if (this.bumperFrame == 0) {
			this.bumperFrame = 1;
			return;
		}
		this.bumperFrame = 0;
	}

	/** Rebuilds a PNG file from the compact palette image format and decodes it. */
	public static final Image buildPngImage(byte[] source) {
		// Source layout: bytes 2–3 width, 4–5 height, 6 flags (bit 7 requests a transparent
		// palette entry 0, bits 3–6 become the bit depth, bits 0–2 the colour type), 7 palette
		// size, then size × 3 palette bytes and one index byte per pixel, row by row.
		int width = (source[2] & 0xff) << 8 | source[3] & 0xff;
		int height;
		int pixelCount;
		// dataSize is width × height plus one filter byte per row. It fills a single stored
		// deflate block whose length fields are 16 bits, so it must stay below 65536.
		int dataSize = (pixelCount = (height = (source[4] & 0xff) << 8 | source[5] & 0xff) * width) + pixelCount / width;
		int paletteSize;
		if ((paletteSize = source[7]) < 0) {
			paletteSize += 256;
		}
		// Total: 41 bytes up to the palette data (signature, header chunk, and the palette chunk's
		// length and type), the palette, its CRC, 13 for the optional transparency chunk, 12 for
		// the data chunk's length, type and CRC, 11 for the zlib header, block header and
		// Adler-32, the pixel rows, and 12 for the end chunk.
		byte[] png = new byte[41 + paletteSize * 3 + 4 + ((source[6] & 0x80) > 0 ? 13 : 0) + 12 + 11 + dataSize + 12];
		// The fixed PNG signature, then the header chunk's length and type.
		png[0] = -119;
		png[1] = 80;
		png[2] = 78;
		png[3] = 71;
		png[4] = 13;
		png[5] = 10;
		png[6] = 26;
		png[7] = 10;
		png[8] = 0;
		png[9] = 0;
		png[10] = 0;
		png[11] = 13;
		png[12] = 73;
		png[13] = 72;
		png[14] = 68;
		png[15] = 82;
		png[16] = (byte) (width >> 24);
		png[17] = (byte) (width >> 16);
		png[18] = (byte) (width >> 8);
		png[19] = (byte) width;
		png[20] = (byte) (height >> 24);
		png[21] = (byte) (height >> 16);
		png[22] = (byte) (height >> 8);
		png[23] = (byte) height;
		// Bytes 26–28 (compression, filter and interlace methods) stay 0 from the new array.
		png[24] = (byte) (source[6] >> 3 & 0xf);
		png[25] = (byte) (source[6] & 7);
		// A chunk's CRC covers its type and data but not its length: here bytes 12 to 28.
		int crc = crc32(png, 12, 29);
		png[29] = (byte) (crc >> 24);
		png[30] = (byte) (crc >> 16);
		png[31] = (byte) (crc >> 8);
		png[32] = (byte) crc;
		png[33] = (byte) (paletteSize * 3 >> 24);
		png[34] = (byte) (paletteSize * 3 >> 16);
		png[35] = (byte) (paletteSize * 3 >> 8);
		png[36] = (byte) (paletteSize * 3);
		png[37] = 80;
		png[38] = 76;
		png[39] = 84;
		png[40] = 69;
		System.arraycopy(source, 8, png, 41, paletteSize * 3);
		int pos = 41 + paletteSize * 3;
		crc = crc32(png, 37, pos);
		png[pos++] = (byte) (crc >> 24);
		png[pos++] = (byte) (crc >> 16);
		png[pos++] = (byte) (crc >> 8);
		png[pos++] = (byte) crc;
		// chunkStart marks the type field of the chunk after the palette, where the next CRC
		// begins.
		int chunkStart = 37 + (12 + paletteSize * 3);
		int sourcePos = 8 + paletteSize * 3;
		if ((source[6] & 0x80) > 0) {
			// tRNS chunk: palette entry 0 is transparent
			pos += 3;
			// Length 1 in the low byte; the single data byte stays 0, giving palette entry 0 an
			// alpha of 0.
			png[pos++] = 1;
			png[pos++] = 116;
			png[pos++] = 82;
			png[pos++] = 78;
			png[pos++] = 83;
			pos++;
			crc = crc32(png, chunkStart, pos);
			png[pos++] = (byte) (crc >> 24);
			png[pos++] = (byte) (crc >> 16);
			png[pos++] = (byte) (crc >> 8);
			png[pos++] = (byte) crc;
			chunkStart += 13;
		}
		// Data chunk length = 2-byte zlib header + 5-byte block header + data + 4-byte Adler-32 =
		// 11 + dataSize.
		png[pos++] = (byte) (11 + dataSize >> 24);
		png[pos++] = (byte) (11 + dataSize >> 16);
		png[pos++] = (byte) (11 + dataSize >> 8);
		png[pos++] = (byte) (11 + dataSize);
		png[pos++] = 73;
		png[pos++] = 68;
		png[pos++] = 65;
		png[pos++] = 84;
		// zlib header, then one final stored block: a type byte of 1, then LEN little-endian and
		// its complement NLEN.
		png[pos++] = 120;
		png[pos++] = -38;
		png[pos++] = 1;
		png[pos++] = (byte) (dataSize & 0xff);
		png[pos++] = (byte) (dataSize >> 8 & 0xff);
		png[pos++] = (byte) ((dataSize ^ 0xff) & 0xff);
		png[pos++] = (byte) ((dataSize >> 8 ^ 0xff) & 0xff);
		// Skips the first row's filter byte; each row copies width pixels and skips the next
		// filter byte, which stays 0 (no filter).
		pos++;
		for (int row = 0; row < height; row++) {
			System.arraycopy(source, sourcePos + row * width, png, pos, width);
			pos += width + 1;
		}
		// Steps back over the extra filter slot skipped after the last row.
		pos--;
		// Adler-32 of the stored zlib data
		int sumA = 1;
		int sumB = 0;
		for (int i = pos - dataSize; i < pos; i++) {
			sumA = (sumA + (png[i] & 0xff)) % 65521;
			sumB = (sumB + sumA) % 65521;
		}
		int adler = (sumB << 16) + sumA;
		png[pos++] = (byte) (adler >> 24 & 0xff);
		png[pos++] = (byte) (adler >> 16 & 0xff);
		png[pos++] = (byte) (adler >> 8 & 0xff);
		png[pos++] = (byte) (adler & 0xff);
		crc = crc32(png, chunkStart, pos);
		png[pos++] = (byte) (crc >> 24);
		png[pos++] = (byte) (crc >> 16);
		png[pos++] = (byte) (crc >> 8);
		png[pos++] = (byte) crc;
		// Skips the end chunk's zero length bytes; its type and constant CRC follow.
		pos += 4;
		png[pos++] = 73;
		png[pos++] = 69;
		png[pos++] = 78;
		png[pos++] = 68;
		png[pos++] = -82;
		png[pos++] = 66;
		png[pos++] = 96;
		png[pos] = -126;
		return Image.createImage(png, 0, png.length);
	}

	/**
	 * Table-driven CRC-32 over data[from..to): the table is built on first use, the register
	 * starts at all ones, and the result is inverted. Masking after the XOR discards the sign
	 * extension of negative bytes.
	 */
	public static final int crc32(byte[] data, int from, int to) {
		if (crcTable == null) {
			crcTable = new long[256];
			for (int i = 0; i < 256; i++) {
				long value = i;
				for (int bit = 0; bit < 8; bit++) {
					if ((value & 1L) == 1L) {
						value = 0xedb88320L ^ value >> 1;
					} else {
						value >>= 1;
					}
				}
				crcTable[i] = value;
			}
		}
		long crc = 4294967295L;
		for (int i = from; i < to; i++) {
			crc = crcTable[(int) ((crc ^ data[i]) & 0xffL)] ^ crc >> 8;
		}
		return (int) (crc ^ 0xffffffffL);
	}

	/**
	 * Loads graphics while moving gauge from start to end in thirtieths. Shared images and the
	 * freeze and ball images load once each, as imagesLoaded and freezeLoaded allow; player sheets
	 * are rebuilt on every call because they carry the two teams' colours. Errors in a group are
	 * swallowed and leave its later images null, and the gauge still ends at end.
	 */
	public final void loadImages(Gauge gauge, int start, int end, int homeColor, int awayColor) {
		gauge.setValue(start);
		System.gc();
		if (this.playerPixels == null) {
			this.playerPixels = new short[30000];
		}
		int range = end - start;
		gauge.setValue(start + range * 1 / 30);
		if (!this.imagesLoaded) {
			try {
				this.shadowImage = Image.createImage("/shadow-object.png");
				this.decorationImages = new Image[2];
				this.decorationImages[1] = null;
				this.scoreBarImage = Image.createImage("/score-bar.png");
				this.scoreBarX = (128 - this.scoreBarImage.getWidth()) / 2;
				gauge.setValue(start + range * 2 / 30);
				this.vsImage = Image.createImage("/Vs.png");
				gauge.setValue(start + range * 3 / 30);
				this.lightningImages = new Image[4];
				this.lightningImages[0] = Image.createImage("/lightning-node1.png");
				for (int i = 1; i < 4; i++) {
					this.lightningImages[i] = this.lightningImages[0];
				}
				gauge.setValue(start + range * 4 / 30);
				this.arrowImages = new Image[4];
				this.arrowImages[0] = Image.createImage("/A.png");
				for (int i = 1; i < 4; i++) {
					this.arrowImages[i] = this.arrowImages[0];
				}
				this.optionsImage = Image.createImage("/Options.png");
				// The hint is left-aligned for soft key -6 and right-aligned for -7.
				if (super.softKeyCode == -6) {
					this.optionsX = 0;
				} else if (super.softKeyCode == -7) {
					this.optionsX = 128 - this.optionsImage.getWidth();
				}
				this.selectorRedImage = Image.createImage("/selector-red+white.png");
				gauge.setValue(start + range * 5 / 30);
				System.gc();
				gauge.setValue(start + range * 6 / 30);
				this.selectorImage = Image.createImage("/selector.png");
				this.goalPostImage = Image.createImage("/goalpostjumpers.png");
				gauge.setValue(start + range * 7 / 30);
				this.imagesLoaded = true;
			} catch (Exception e) {
			}
		}
		System.gc();
		gauge.setValue(start + range * 8 / 30);
		if (!this.freezeLoaded) {
			try {
				gauge.setValue(start);
				this.freezeImage = buildPngImage(BaseCanvas.readBytes(this.getClass().getResourceAsStream("/freeze.bsi")));
				gauge.setValue(start + range * 9 / 30);
				System.gc();
				this.ballFrames = new Image[6][3];
				// bas.mbi holds length-prefixed compact images: one for each of shot types 0 to 4,
				// shared by all three frames, then three frames for type 5.
				DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/bas.mbi"));
				for (int type = 0; type < 6; type++) {
					if (type < 5) {
						int length;
						byte[] data = new byte[length = stream.readInt()];
						for (int b = 0; b < length; b++) {
							data[b] = stream.readByte();
						}
						this.ballFrames[type][0] = buildPngImage(data);
						System.gc();
						for (int frame = 1; frame < 3; frame++) {
							this.ballFrames[type][frame] = this.ballFrames[type][0];
						}
					} else {
						for (int frame = 0; frame < 3; frame++) {
							int length;
							byte[] data = new byte[length = stream.readInt()];
							for (int b = 0; b < length; b++) {
								data[b] = stream.readByte();
							}
							this.ballFrames[type][frame] = buildPngImage(data);
							System.gc();
						}
					}
				}
				stream.close();
				gauge.setValue(start + range * 10 / 30);
				System.gc();
				this.freezeLoaded = true;
			} catch (Exception e) {
			}
		}
		System.gc();
		gauge.setValue(start + range * 13 / 30);
		int sheet = 0;
		try {
			// Sheets p0 to p3 become poses 0 to 3 and p7 becomes pose 4; sheets 4 to 6 are skipped
			// but still advance the gauge. Each sheet is decoded twice, with side 0's colours at
			// pose * 3000 and side 1's at 15000 + pose * 3000, its palette entries 2 to 10
			// rewritten in place between the two.
			for (; sheet < 8; sheet++) {
				if (sheet < 4 || sheet == 7) {
					int pose = sheet;
					if (sheet == 7) {
						pose = 4;
					}
					byte[] data = BaseCanvas.readBytes(this.getClass().getResourceAsStream("/p" + sheet + ".bsi"));
					for (int c = 0; c < 9; c++) {
						writeColor(data, 2 + c, this.colors[c * 5 + homeColor]);
					}
					decodeSprite(this.playerPixels, 0 + pose * 3000, data);
					for (int c = 0; c < 9; c++) {
						writeColor(data, 2 + c, this.colors[c * 5 + awayColor]);
					}
					decodeSprite(this.playerPixels, 15000 + pose * 3000, data);
				}
				System.gc();
				gauge.setValue(start + range * (18 + sheet) / 30);
			}
			// Allocated once: w1's 725 pixels at offset 0, w2 from 725, and the 462-pixel marker.
			if (this.wallPixels == null) {
				this.wallPixels = new short[1725];
				this.cornerPixels = new short[462];
			}
			readSprite(this.wallPixels, 0, this.getClass().getResourceAsStream("/w1.bsi"));
			System.gc();
			readSprite(this.wallPixels, 725, this.getClass().getResourceAsStream("/w2.bsi"));
			System.gc();
			readSprite(this.cornerPixels, 0, this.getClass().getResourceAsStream("/wc.bsi"));
			System.gc();
			gauge.setValue(start + range * 28 / 30);
		} catch (Exception e) {
		}
		gauge.setValue(end);
	}

	/**
	 * Reads the compact format from a stream: skips six bytes, reads width × height, skips the
	 * flags byte and reads the palette, then converts each pixel's index to a 4444 value, with
	 * index 0 transparent, and closes the stream.
	 */
	private final void readSprite(short[] target, int offset, InputStream stream) throws Exception {
		byte[] one = new byte[1];
		for (int i = 0; i < 6; i++) {
			stream.read(one);
		}
		int pixelCount = ((stream.read() & 0xff) << 8 | stream.read() & 0xff)
				* ((stream.read() & 0xff) << 8 | stream.read() & 0xff);
		stream.read(one);
		int paletteSize;
		if ((paletteSize = stream.read()) < 0) {
			paletteSize += 256;
		}
		byte[] palette = new byte[paletteSize * 3];
		for (int i = 0; i < palette.length; i++) {
			stream.read(one);
			palette[i] = one[0];
		}
		int pos = offset;
		for (int i = 0; i < pixelCount; i++) {
			stream.read(one);
			int entry = one[0] * 3;
			boolean transparent = false;
			if (entry == 0) {
				transparent = true;
			}
			int red = palette[entry];
			int green = palette[entry + 1];
			int blue = palette[entry + 2];
			if (red < 0) {
				red += 256;
			}
			if (green < 0) {
				green += 256;
			}
			if (blue < 0) {
				blue += 256;
			}
			target[pos] = toRgb444(transparent, red, green, blue);
			pos++;
		}
		stream.close();
	}

	/**
	 * Same conversion as readSprite, but from an in-memory image whose palette is read straight
	 * from the array, so colours written by writeColor take effect; writes pixelCount shorts from
	 * offset and returns target.
	 */
	private final short[] decodeSprite(short[] target, int offset, byte[] data) {
		int pixelCount = ((data[2] & 0xff) << 8 | data[3] & 0xff) * ((data[4] & 0xff) << 8 | data[5] & 0xff);
		int paletteSize;
		if ((paletteSize = data[7]) < 0) {
			paletteSize += 256;
		}
		int source = 8 + paletteSize * 3;
		int pos = offset;
		for (int i = 0; i < pixelCount; i++) {
			int entry = 8 + data[source] * 3;
			boolean transparent = false;
			if (data[source] == 0) {
				transparent = true;
			}
			int red = data[entry];
			int green = data[entry + 1];
			int blue = data[entry + 2];
			if (red < 0) {
				red += 256;
			}
			if (green < 0) {
				green += 256;
			}
			if (blue < 0) {
				blue += 256;
			}
			target[pos] = toRgb444(transparent, red, green, blue);
			pos++;
			source++;
		}
		return target;
	}

	/**
	 * Packs a colour into 16-bit ARGB 4444 with full alpha, or returns 0 (fully transparent) for
	 * palette index 0. Each channel scales by 15 / 255, so (255, 128, 0) gives 0xFF70.
	 */
	private final short toRgb444(boolean transparent, int red, int green, int blue) {
		if (transparent) {
			return 0;
		}
		return (short) (0xf000 | red * 15 / 255 << 8 | green * 15 / 255 << 4 | blue * 15 / 255);
	}
}
