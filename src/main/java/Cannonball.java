/*
 * Runs a cannon-shot game on a MIDP canvas: an intro, level loading, aiming, boosted flight,
 * collisions, hit sequences and a result dialog. stepIntro and paintIntro advance the intro by
 * stage. stepGame applies the requested nextScene, runs steer every 100 ms and updateWorld on each
 * batched tick, and paintGame draws the current scene. Key handlers only queue counters and flags,
 * which the next tick consumes. loadLevel builds obstacles sorted by left edge plus landings, and
 * updateWorld keeps windows into both that collide and the draw methods share. On the bonus level,
 * index 12, the shot follows a spline and a scripted event list.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene codes: 0 loads a level, 1 aims, 3 flight, 4 hit sequence, 5 after landing until
 * resultTimer runs out, 7 menu, 9, 10 and 11 dialogs (level intro, result, warning), 13 a text
 * screen. stage runs the intro: 0 logo, 1 text pages, 4 help pages, 2 splash, 3 game drawing, -1
 * done. nextScene is the requested scene, and stepGame() switches to it before updating.
 */
public class Cannonball extends GameMIDlet implements Screen {
	/**
	 * -1 before the intro starts and again after the splash ends. While it is -1, keyPressed
	 * treats keys as game input instead of setting skipPressed.
	 */
	private int stage = -1;
	/**
	 * Intro-clock time, after timeOffset is applied, at which the current logo, page or splash
	 * stage ends. stepIntro compares it with its adjusted timeMs.
	 */
	private int stageTimer;
	/**
	 * Set by keyPressed in intro stages other than 3. stepIntro clears it each time it uses it to
	 * cut the current page or stage short.
	 */
	private boolean skipPressed;
	private Image logoImage;
	private int pageIndex;
	private int helpPageIndex;
	private Image splashImage;
	/**
	 * Three frames of the sprite that crosses the splash screen. stepIntro cycles them every 100
	 * ms, and they are drawn only while pointerIndex is not -1.
	 */
	private Image[] pointerImages = new Image[3];
	private int splashX;
	private int splashY;
	private int pointerX;
	private int pointerY;
	private int pointerIndex;
	/**
	 * Request for handleMenuRequest: 0 means none, and 1 and 2 select which commands are removed
	 * and what is passed to MainMenu.handBack. handleMenuRequest and stateEntered reset it to 0.
	 */
	private int menuRequest = 0;
	/**
	 * Built once in createCommands and compared with == in commandAction, so these fields must
	 * keep the same objects for the game's lifetime.
	 */
	private Command cmdPause = null, cmdBack, cmdConfirm, cmdRetry,
			cmdContinue, cmdMenu, cmdQuit, cmdReplay;
	private boolean resourcesLoaded;
	private boolean levelReady;
	/**
	 * scene is the running scene code. The three pending counters queue fire, up and down presses
	 * from keyPressed; stepGame consumes them on its next tick and zeroes them whenever the scene
	 * changes.
	 */
	private int scene, nextScene, pendingSelect, pendingUp, pendingDown;
	/**
	 * True while fire is held in flight or during a hit sequence. stepGame turns it into shot
	 * state 1 while fuel lasts; keyReleased, land, steer and commandAction clear it.
	 */
	private boolean boostHeld;
	/**
	 * Set by returnToMenu. showMenu(2) then shows text 98 instead of the text shown for a pause in
	 * mid-level.
	 */
	private boolean levelFinished = false;
	private Image groundTileA = null;
	private Image groundTileB = null;
	private Image grassTile = null;
	private Image roadTile = null;
	private Image horizonImage = null;
	private Image hillTile = null;
	private Image hillTileAlt = null;
	private Image aimImage = null;
	/**
	 * cameraX is the world x at the left screen edge. A world point at height y is drawn at screen
	 * y HEIGHT - y + cameraY, so cameraY is the world height at the bottom edge.
	 */
	private int cameraX, cameraY;
	/**
	 * Sky colours as RGB components. drawBackground fades from top to mid over the first 192 px
	 * above the horizon, and from mid to bottom over the next 192 px. loadLevel replaces all
	 * three.
	 */
	private int[] skyTopColor = { 192, 240, 240 };
	private int[] skyMidColor = { 0, 144, 240 };
	private int[] skyBottomColor = { 0, 0, 48 };
	/**
	 * The player's projectile, 10 by 10 px. Its state picks both physics and sprite: 1 boosting, 2
	 * coasting, 3 in the cannon before launch, and 4 to 7 the landed or riding poses.
	 */
	private Entity shot;
	private Image[] shotFramesA = new Image[7];
	private Image[] shotFramesB = new Image[7];
	private Image shotReadyImage = null;
	private Image shotFireImage = null;
	private Image shotBarrelImage = null;
	private Image shotFlashImage = null;
	/**
	 * Countdown in ms after a type-13 hit. While it is positive, steer removes gravity from the
	 * shot and updateWorld pins bonusBall to the shot at half its speed.
	 */
	private int bonusFlash;
	private Entity bonusBall;
	/**
	 * Fillers and level objects, sorted by left edge (x - width/2). The window
	 * obstacleStart..obstacleEnd-1 holds those near the view. finishLevel and handleMenuRequest
	 * set the array to null.
	 */
	private Entity[] obstacles = null;
	private Entity spark;
	private Image obstacleImage = null;
	private Image ballImage = null;
	private Image birdImage = null;
	private Image birdFlapImage = null;
	private Image birdHitImage = null;
	private Image sparkImage = null;
	private Image bonusImage = null;
	private Image bonusFlashA = null;
	private Image bonusFlashB = null;
	private Image targetImageA = null;
	private Image targetHeadImage = null;
	/**
	 * Half-open window [start, end) into obstacles. Both indices only grow during a level, and
	 * startLevel resets them to 0.
	 */
	private int obstacleStart, obstacleEnd;
	/**
	 * Landing platforms in file order. updateWorld walks landingStart..landingEnd-1 the same way
	 * as the obstacle window.
	 */
	private Entity[] landings = null;
	private Image stationImage = null;
	private Image slopeImageA = null;
	private Image slopeImageB = null;
	private Image pillarImage = null;
	private Image bridgeImage = null;
	private Image bridgeLitImage = null;
	private Image flagImage = null;
	private int landingStart, landingEnd;
	/**
	 * ms left in scene 5 before finishLevel runs. land sets 3000 when landing from flight, and
	 * script opcode 1 sets it as well.
	 */
	private int resultTimer;
	/**
	 * ms of screen shake. While it is positive, paintGame shifts the whole frame by -2, 0 or 2 px
	 * on each axis.
	 */
	private int shakeTimer;
	/**
	 * Quarter sine wave in 16.16 fixed point, 1024 entries. sin() mirrors it to cover a full turn
	 * of 4096 units.
	 */
	private static int[] sineTable = new int[1024];
	/**
	 * ms of boost left. startLevel sets 4000, updateWorld drains it in state 1, and drawHud scales
	 * the bar by fuel/4000.
	 */
	private int fuel;
	/**
	 * totalScore is the sum of the other three, recomputed in updateWorld. distanceScore is the
	 * shot's world x while it is in flight.
	 */
	private int distanceScore;
	private int bonusScore;
	private int landingScore;
	private int totalScore;
	/**
	 * ms since launch, counted in flight and after landing. It shrinks the camera's left offset,
	 * and on the bonus level it is the clock that script triggers are compared with.
	 */
	private int travel;
	private int hitCount;
	/**
	 * angle sweeps 1024..64512 in scene 1 at angleStep (±20) per ms. angle/64 gives the direction
	 * in sine units, so the range is 16..1008 units, about 1.4 to 88.6 degrees.
	 */
	private int angle, angleStep;
	private Image fireballImage = null;
	private Image puffImageA = null;
	private Image puffImageB = null;
	/**
	 * Number of fireball sprites scattered around the shot each frame while any puff is alive. Set
	 * to 3 after a hit or a landing.
	 */
	private int puffCount;
	/**
	 * Smoke puffs in ten slots: world x in px, world y shifted left by 10 bits, and ms remaining.
	 * A slot whose timer is 0 or less is free.
	 */
	private int[] puffX = new int[10];
	private int[] puffY = new int[10];
	private int[] puffTimer = new int[10];
	/**
	 * Puffs still to emit, one every 100 ms (puffSpawnTimer) into the first free slot.
	 */
	private int puffsLeft;
	private int puffSpawnTimer;
	/**
	 * Set when the shot passes under a type-12 ball. targetX/Y hold the ball's position,
	 * targetTimer counts up to 1000 ms while the lightning shows, and targetHandled stops the
	 * 500-point reward from repeating.
	 */
	private boolean targetHit = false;
	private int targetX, targetY, targetTimer;
	private boolean targetHandled;
	/**
	 * Images for the hit-sequence box, indexed by sequenceKind. They are loaded by loadStageImages
	 * or on demand in stepGame, using the matching stageImageIds entry.
	 */
	private Image[] stageImages = new Image[6];
	private static final int[] stageImageIds = new int[] { -2147483642,
			-2147483640, -2147483639, -1, -2147483641, -1 };
	/**
	 * Hit sequence in scene 4. sequenceStep 0 shows the game, 1 a white frame, 2 the box with
	 * sequenceValue, and 3 the box with its image. sequenceTimer counts ms. paintGame sets
	 * sequenceDone, so each step is painted at least once before the next.
	 */
	private boolean sequenceDone;
	private int sequenceKind;
	private int sequenceTimer;
	private int sequenceStep;
	private int sequenceValue;
	/**
	 * Digits 0 to 9 for drawNumber. Every digit is positioned using digitImages[0]'s height.
	 */
	private Image[] digitImages = new Image[10];
	/**
	 * Cubic Hermite basis matrix. Rows weight t³, t², t and 1; columns give the weights of start
	 * point, end point, start tangent and end tangent.
	 */
	private static final int[][] matrixCoeffs = new int[][] {
			new int[] { 2, -2, 1, 1 }, new int[] { -3, 3, -2, -1 },
			new int[] { 0, 0, 1, 0 }, new int[] { 1, 0, 0, 0 }, };
	/**
	 * Scratch arrays for the bonus-level spline. splineA/B/C hold the scaled powers of t and their
	 * first and second derivatives, splineXw/Yw/Zw the resulting weights per control value, and
	 * splineCtl the four control values of one axis.
	 */
	private long[] splineCtl = new long[4];
	private long[] splineA = new long[4];
	private long[] splineB = new long[4];
	private long[] splineC = new long[4];
	private long[] splineXw = new long[4];
	private long[] splineYw = new long[4];
	private long[] splineZw = new long[4];
	/**
	 * Bonus-level flight path: 41 points in world px followed by zero entries, one segment per 128
	 * ms of curveT. curveY holds the matching heights.
	 */
	private short[] curveX = new short[] { 40, 50, 63, 75, 89, 104, 119, 134,
			147, 163, 176, 193, 210, 224, 242, 257, 274, 288, 303, 323, 338,
			352, 368, 384, 401, 417, 434, 454, 472, 489, 509, 526, 546, 565,
			584, 602, 622, 641, 661, 679, 697, 0, 0, 0, 0, 0, 0, 0, 0 };
	private short[] curveY = new short[] { 135, 140, 142, 145, 148, 151, 153,
			154, 154, 154, 153, 151, 148, 146, 141, 137, 132, 126, 120, 111,
			104, 98, 91, 83, 76, 69, 64, 58, 53, 49, 43, 39, 34, 30, 26, 21,
			18, 18, 21, 28, 39, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * curveT is ms into the current segment (0..127) and curveIndex the segment's first point.
	 * curveBase is the segment startLevel begins from, and curveDelay counts up from -500 to the
	 * bonus launch.
	 */
	private int curveT, curveIndex, curveBase, curveDelay;
	private Font fontBig;
	private Font fontSmall;
	private Font fontCurrent;
	private String[] titleLines;
	private String[][] pageLines;
	private String[][] helpPages;
	/**
	 * Bonus-level event list: each entry is a travel trigger, an opcode and scriptArgCount(opcode)
	 * arguments, and a trigger of 0 ends the list. For example, the first entry fires opcode 7
	 * once travel reaches 1137, and the entry at trigger 1939 is opcode 12 with argument 16.
	 */
	private int[] script = new int[] { 1137, 7, 1939, 12, 16, 2277, 8, 13, 2899,
			11, 19, 3463, 6, 23, 4764, 1, 2, 679412, 22316, 1234051, 0, -816,
			3244, 4764, 5, 2, 925538, 487178, 5437, 4, 5, 740430, -300, 6235,
			4, 6, 296172, -300, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Index of the next script entry. It moves past the opcode and each argument as updateWorld
	 * reads them.
	 */
	private int scriptPos;
	private int scriptStart;
	/**
	 * True only when startLevel loaded levelIndex 12. The shot then follows curveX/curveY and the
	 * script instead of free physics.
	 */
	private boolean bonusLevel;
	/**
	 * Progress of the loading bar. reportLoadStep adds 1 per loaded item while scene is 0.
	 */
	private int loadProgress;
	private int loadTotal;
	/**
	 * 0..11 are the playable levels that index the tables below; 12 is the bonus level.
	 */
	private int levelIndex;
	/**
	 * Set when the level's own objective is met: a distance, a score, or a hit or landing of a
	 * given kind. Without it finishLevel caps the rank at 2 and unlocks nothing.
	 */
	private boolean levelGoalMet;
	private int menuKind;
	private Image menuLogo = null;
	private Image menuFooter = null;
	private String[] menuLines;
	/**
	 * Text ids per level for the intro dialog. startLevel puts the hint below the uppercased
	 * title.
	 */
	private static final int[] levelHintIds = new int[] { 77, 78, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1 };
	private static final int[] levelTitleIds = new int[] { 54, 55, 56, 57, 58,
			59, 60, 61, 62, 63, 64, 65 };
	/**
	 * Score that gives rank 3 in finishLevel (rank = totalScore*3/goal) and the full star count.
	 */
	private static final int[] levelScoreGoals = new int[] { 2500, 5000, 5500,
			6000, 7500, 8000, 9000, 9500, 11000, 10000, 10000, 14000, 10000 };
	/**
	 * Stars awarded for a score equal to the goal. finishLevel scales linearly below that and caps
	 * at this value.
	 */
	private static final int[] levelMaxStars = new int[] { 2, 5, 6, 7, 7, 7, 7,
			7, 6, 5, 4, 1 };
	/**
	 * Best result per level: stars plus 3 when the goal was met, kept as a maximum.
	 */
	private int[] bestScores = new int[12];
	/**
	 * Number of unlocked levels, raised by finishLevel. At 0 the rapid-tap warning is active, and
	 * below 3 steer warns when the boost is cut.
	 */
	private int unlockedLevels = 0;
	/**
	 * Track started by startLevel and restarted by resumeDialog. Set to -1 after a finish that met
	 * the goal.
	 */
	private int musicId = -1;
	/**
	 * Score popup: the value shown, its screen y with 8 fractional bits, and the ms left. bonusY
	 * drops 10/256 px per ms, so over 1000 ms the popup climbs about 39 px.
	 */
	private int bonusValue, bonusY, bonusTimer;
	/**
	 * Times of the last three fire presses in flight, oldest first. Three presses within 1000 ms
	 * open a warning while unlockedLevels is 0.
	 */
	private long[] recentTaps = new long[3];
	/**
	 * Time the last warning dialog opened. stepGame ignores all input in scene 11 for 1000 ms
	 * after it.
	 */
	private long penaltyTime;
	/**
	 * Debris thrown on landing and by script opcode 5. It is drawn with the fireball image and
	 * retired at timer 1000.
	 */
	private Entity[] sparks = new Entity[5];
	private Image[] medalImages = new Image[4];
	private Image medalImage;
	/**
	 * pendingFlush asks the next stepIntro call to fold the time spent starting music into
	 * timeOffset, which is subtracted from every intro time.
	 */
	private boolean pendingFlush;
	private int timeOffset;
	private boolean assetsFlushed = false;
	/**
	 * Leftover ms between steer calls; stepGame runs steer once per 100 ms of game time.
	 */
	private int frameAcc;
	/**
	 * Time gathered from stepGame calls until it reaches 10 ms, then passed to one update.
	 */
	private int stepAcc = 0;
	private int visibleCount;
	/**
	 * Last six vertical spline accelerations. Their sign picks the bonus shot's sprite only once
	 * all six agree, and bounceDown keeps the last agreed sign.
	 */
	private int[] bounceHistory = new int[6];
	private boolean bounceDown = false;
	/**
	 * loadPending marks a level queued through stateEntered. exitPending is set after the bonus
	 * level finishes and makes stateEntered end the MIDlet.
	 */
	private boolean loadPending = false;
	private boolean exitPending = false;
	/**
	 * State of random(). loadLevel sets it from the level file so the layout repeats, and
	 * startLevel then reseeds it from the clock.
	 */
	private int seed = 0;

	/**
	 * Builds the shot and the five debris entities, fills the shared sine table and picks fonts.
	 * scene and nextScene start at -1, so no game scene runs until one is queued.
	 */
	public Cannonball() {
		super();
		this.shot = new Entity(1);
		this.shot.width = 10;
		this.shot.height = 10;

		// sine table built by small rotation steps, 16.16 fixed point
		int sine = 0;
		int cosine = 65536;
		for (int idx = 0; idx < 1024; idx++) {
			Cannonball.sineTable[idx] = sine;
			// cosine is updated before sine uses it, a semi-implicit step that keeps the amplitude
			// near 65536. Each step turns by 100/65536 rad, so 1024 steps cover 1.5625 rad, just
			// under a quarter turn, matching 1024 units per quadrant in sin().
			cosine -= sine * 100 >> 16;
			sine += cosine * 100 >> 16;
		}

		this.scene = this.nextScene = -1;
		this.fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.fontBig = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		this.fontCurrent = this.fontSmall;

		// Slot 7 is set to 1 here and by showMenu, returnToMenu and the bonus level, and to 0 when
		// a normal level starts.
		State.setSlot(7, 1);
		Resources.text(79);

		for (int idx = 0; idx < 5; idx++) {
			this.sparks[idx] = new Entity(31);
		}
	}

	/**
	 * Builds each command once from its text resource. Later calls keep the existing objects,
	 * which commandAction compares by reference.
	 */
	protected final void createCommands() {
		Resources.image(2);
		if (this.cmdPause == null) {
			this.cmdPause = new Command(Resources.text(37), Command.SCREEN, 1);
		}
		if (this.cmdBack == null) {
			this.cmdBack = new Command(Resources.text(15), Command.BACK, 1);
		}
		if (this.cmdConfirm == null) {
			this.cmdConfirm = new Command(Resources.text(13), Command.OK, 1);
		}
		if (this.cmdRetry == null) {
			this.cmdRetry = new Command(Resources.text(14), Command.OK, 1);
		}
		if (this.cmdContinue == null) {
			this.cmdContinue = new Command(Resources.text(100), Command.OK, 1);
		}
		if (this.cmdMenu == null) {
			this.cmdMenu = new Command(Resources.text(31), Command.BACK, 1);
		}
		if (this.cmdReplay == null) {
			this.cmdReplay = new Command(Resources.text(96), Command.OK, 1);
		}
		if (this.cmdQuit == null) {
			this.cmdQuit = new Command(Resources.text(32), Command.CANCEL, 1);
		}
	}

	/**
	 * Goes through commandAction as the pause command, which releases a held boost and sets
	 * menuRequest 2, then calls Dialog.turnPage(0).
	 */
	protected final void requestPause() {
		this.commandAction(this.cmdPause);
		Dialog.turnPage(0);
	}

	protected final void stopSound() {
		Sound.stop();
	}

	/**
	 * Loads what the intro draws: logo and splash, plus the ground tiles and pointer frames,
	 * because the splash stage paints over drawBackground. reportLoadStep counts nothing here
	 * unless scene is 0.
	 */
	protected final void loadIntro() {
		this.logoImage = Resources.image(3);
		this.splashImage = Resources.image(4);

		this.groundTileA = this.loadImage(12);
		this.groundTileB = this.loadImage(13);
		this.grassTile = this.loadImage(14);
		this.roadTile = this.loadImage(15);
		this.pointerImages[0] = this.loadImage(77);
		this.pointerImages[1] = this.loadImage(78);
		this.pointerImages[2] = this.loadImage(79);
		Resources.freeMemory();
	}

	/**
	 * Drops the intro images and clears both flags, so the next startLevel runs the full load with
	 * flags 7 and builds the level again.
	 */
	protected final void releaseIntro() {
		this.logoImage = null;
		this.splashImage = null;
		this.pointerImages[0] = null;
		this.pointerImages[1] = null;
		this.pointerImages[2] = null;
		this.groundTileA = this.groundTileB = this.grassTile = this.roadTile = null;

		this.levelReady = this.resourcesLoaded = false;
	}

	/**
	 * Advances the intro by the clock timeMs: logo for 2 s, title and text pages (4 s for the
	 * first page, 5 s for the rest), then a 5 s splash animation. A key sets skipPressed and ends
	 * the current step early. Returns false when the splash ends or is missing, true otherwise.
	 */
	protected final boolean stepIntro(int delta, int timeMs) {
		// On the previous call timeOffset was set to minus that call's clock, so adding this
		// call's raw time cuts the gap between the two calls out of the clock. Example: offset 0
		// and clock 9000 at the switch, raw 9400 now; the offset becomes 400 and timeMs reads 9000
		// again.
		if (this.pendingFlush) {
			this.timeOffset += timeMs;
			this.pendingFlush = false;
		}
		timeMs -= this.timeOffset;

		// Stage -1 starts the logo stage with a 2 s limit.
		if (this.stage == -1) {
			this.stageTimer = timeMs + 2000;
			this.stage = 0;
		}

		if (this.stage == 0) {
			if (this.stageTimer < timeMs || this.skipPressed) {
				this.stageTimer = timeMs + 4000;

				this.titleLines = Dialog.wrap(Resources.text(67),
						Cannonball.WIDTH - 10, this.fontBig);

				// lineY holds the number of small-font lines that fit below the title and a 15 px
				// margin, and paginate uses it as lines per page. With HEIGHT 208, two 20 px title
				// lines and a 14 px small font it would be (208-15-40)/14 = 10.
				int lineY = (Cannonball.HEIGHT - 15 - this.fontBig
						.getHeight()
						* this.titleLines.length)
						/ this.fontSmall.getHeight();
				this.pageLines = Dialog.paginate(Resources.text(68),
						lineY, Cannonball.WIDTH - 10, this.fontSmall);

				this.pageIndex = 0;
				this.stage = 1;
				this.skipPressed = false;
			}
		}

		// Stage 4 shows one of helpPages per 4 s. After the last page it rebuilds the title and
		// text pages and goes on with stage 1.
		if (this.stage == 4) {
			if (this.stageTimer < timeMs || this.skipPressed) {
				this.stageTimer = timeMs + 4000;

				this.helpPageIndex++;
				if (this.helpPageIndex >= this.helpPages.length) {
					this.titleLines = Dialog.wrap(Resources.text(67),
							Cannonball.WIDTH - 10, this.fontBig);

					int lineY = (Cannonball.HEIGHT - 15 - this.fontBig
							.getHeight()
							* this.titleLines.length)
							/ this.fontSmall.getHeight();
					this.pageLines = Dialog.paginate(Resources.text(68),
							lineY, Cannonball.WIDTH - 10, this.fontSmall);

					this.pageIndex = 0;
					this.stage = 1;
				}
				this.skipPressed = false;
			}
		}

		// Stage 1 shows one text page per 5 s, then moves to the splash. When slot 3 is 0 (the
		// condition applySound uses to turn sound on), it also starts music and sets pendingFlush.
		if (this.stage == 1) {
			if (this.stageTimer < timeMs || this.skipPressed) {
				// Set before the last-page test, so the splash stage also starts with exactly 5000
				// ms, which its elapsed formula relies on.
				this.stageTimer = timeMs + 5000;
				this.pageIndex++;
				if (this.pageIndex >= this.pageLines.length) {
					this.stage = 2;
					if (State.slot(3) == 0) {
						this.timeOffset = -timeMs;
						Sound.playMusic(80, 2);
						this.pendingFlush = true;
					}
				}
				this.skipPressed = false;
			}
		}

		if (this.stage == 2) {
			// Without a splash image the intro hands over to the game: stage 3 makes paintIntro
			// call paintGame, and scene 0 with levelIndex 12 loads the bonus level on the next
			// stepGame.
			if (this.splashImage == null) {
				this.stage = 3;
				this.skipPressed = false;
				this.scene = -1;
				this.nextScene = 0;
				this.levelReady = false;
				this.levelIndex = 12;
				return false;
			}
			// At the end of the splash, or on a key, the images are dropped and stage returns to
			// -1, which also makes keyPressed treat keys as game input.
			if (timeMs > this.stageTimer || this.skipPressed) {
				this.logoImage = null;
				this.splashImage = null;
				this.stage = -1;
				return false;
			}

			// ms since the splash began, 0..5000. In 0-1 s the splash slides down from above the
			// screen, in 1-3 s the pointer crosses, in 3-4 s the splash jitters by up to 3 px, and
			// in 4-5 s it falls off the bottom.
			int elapsed = 5000 - (this.stageTimer - timeMs);
			this.splashX = Cannonball.WIDTH / 2;

			// splashY is a bottom anchor. At 0 the image is fully above the screen, at
			// splashBottom fully below it, and at splashBottom/2 it is centred.
			int splashBottom = Cannonball.HEIGHT + this.splashImage.getHeight();
			this.pointerIndex = -1;

			if (elapsed < 1000) {
				this.splashY = elapsed * (splashBottom / 2) / 1000;
			} else if (elapsed < 3000) {
				int t1 = elapsed - 1000;
				this.splashY = splashBottom / 2;

				int pw = Cannonball.WIDTH + this.pointerImages[0].getWidth();
				int ps = Cannonball.WIDTH / 5;

				// The pointer crosses from half off the left edge to half past the right over 2 s,
				// sinking by WIDTH/5 px. Its frame changes every 100 ms.
				this.pointerX = t1 * pw / 2000
						- this.pointerImages[0].getWidth() / 2;
				this.pointerY = Cannonball.HEIGHT / 2 + t1 * ps / 2000 - ps / 2;
				this.pointerIndex = (t1 / 100) % 3;
			} else if (elapsed < 4000) {
				this.splashX += this.random(7) - 3;
				this.splashY = splashBottom / 2 + this.random(7) - 3;
			} else if (elapsed < 5000) {
				int t1;
				// t1 runs 0..1000 over the last second, and t1²·(splashBottom/2)/10⁶ grows from 0
				// to splashBottom/2, so splashY ends at splashBottom with the image just below the
				// screen. At t1 = 500 it has covered a quarter of that drop.
				int sq = (t1 = (elapsed - 1000 - 2000 - 1000)) * t1
						* (splashBottom / 2);
				this.splashY = (splashBottom / 2) + sq / 1000000;
			}
		}

		return true;
	}

	/**
	 * Draws the intro stage that stepIntro has reached; stage 3 draws the game through paintGame.
	 */
	protected final void paintIntro(Graphics graphics) {
		if (this.stage == 0) {
			graphics.setClip(0, 0, Cannonball.WIDTH, Cannonball.HEIGHT);
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, Cannonball.WIDTH, Cannonball.HEIGHT);

			if (this.logoImage != null) {
				graphics.drawImage(logoImage, Cannonball.WIDTH >> 1, Cannonball.HEIGHT >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		} else if (this.stage == 4) {
			graphics.setClip(0, 0, Cannonball.WIDTH, Cannonball.HEIGHT);
			graphics.setColor(7169638);
			graphics.fillRect(0, 0, Cannonball.WIDTH, Cannonball.HEIGHT);

			int y = 5;
			y += 5;
			graphics.setColor(16777215);
			graphics.setFont(this.fontSmall);
			for (int line = 0; line < this.helpPages[this.helpPageIndex].length; line++) {
				graphics.drawString(this.helpPages[this.helpPageIndex][line],
						Cannonball.WIDTH / 2, y, Graphics.TOP
								| Graphics.HCENTER);
				y += this.fontSmall.getHeight();
			}
		} else if (this.stage == 1) {
			graphics.setClip(0, 0, Cannonball.WIDTH, Cannonball.HEIGHT);
			graphics.setColor(7169638);
			graphics.fillRect(0, 0, Cannonball.WIDTH, Cannonball.HEIGHT);

			int y = 5;
			graphics.setColor(16711680);
			graphics.setFont(this.fontBig);
			for (int line = 0; line < this.titleLines.length; line++) {
				graphics.drawString(this.titleLines[line], Cannonball.WIDTH / 2, y, Graphics.TOP
						| Graphics.HCENTER);
				y += this.fontBig.getHeight();
			}

			y += 5;
			graphics.setColor(16777215);
			graphics.setFont(this.fontSmall);
			for (int line = 0; line < this.pageLines[this.pageIndex].length; line++) {
				graphics.drawString(this.pageLines[this.pageIndex][line],
						Cannonball.WIDTH / 2, y, Graphics.TOP
								| Graphics.HCENTER);
				y += this.fontSmall.getHeight();
			}
		} else if (this.stage == 2) {
			graphics.setClip(0, 0, Cannonball.WIDTH, Cannonball.HEIGHT);

			this.drawBackground(graphics);

			if (this.splashImage != null) {
				graphics.drawImage(this.splashImage, this.splashX, this.splashY, Graphics.HCENTER | Graphics.BOTTOM);
			}

			if (this.pointerIndex != -1) {
				graphics.drawImage(this.pointerImages[this.pointerIndex],
						this.pointerX, this.pointerY, Graphics.HCENTER | Graphics.VCENTER);
			}
		} else if (this.stage == 3) {
			this.paintGame(graphics, false);
		}
	}

	/**
	 * Counts one loaded item and repaints at once, but only while scene is 0. startLevel forces
	 * scene 0 for the whole load, so the bar moves during the blocking loads.
	 */
	private void reportLoadStep() {
		if (this.scene == 0) {
			this.loadProgress++;
			this.paintNow();
		}
	}

	/**
	 * Each image loaded through here advances the loading bar, so beginLoading's totals must match
	 * the number of calls.
	 */
	private Image loadImage(int id) {
		Image image = Resources.image(id);
		this.reportLoadStep();
		return image;
	}

	/**
	 * Loads only missing entries, so images already loaded on demand by stepGame's hit sequence
	 * are not loaded again.
	 */
	private void loadStageImages() {
		for (int idx = 0; idx < 6; idx++) {
			if (this.stageImages[idx] == null) {
				this.stageImages[idx] = this.loadImage(Cannonball.stageImageIds[idx]);
			}
		}
	}

	/**
	 * Runs Resources.freeMemory() at most once for this instance.
	 */
	private void flushAssets() {
		if (this.assetsFlushed) {
			return;
		}
		Resources.freeMemory();
		this.assetsFlushed = true;
	}

	/**
	 * Sets the bar's total from flags (1 images, 4 stage images, 2 level data) and clears
	 * progress. A total of 0 makes paintGame draw nothing in scene 0.
	 */
	private void beginLoading(int flags) {
		// Loading-bar total: 63 for the main image set, 6 for the stage images and 3 for the three
		// reportLoadStep calls in loadLevel. The bar only advances while scene is 0.
		this.loadTotal = 0;

		// A part is counted only if it will load now: resourcesLoaded and stageImages[0] tell
		// whether those images are already in memory.
		if ((flags & 1) > 0 && !this.resourcesLoaded) {
			this.loadTotal += 63;
		}
		if ((flags & 4) > 0 && this.stageImages[0] == null) {
			this.loadTotal += 6;
		}
		if ((flags & 2) > 0) {
			this.loadTotal += 3;
		}

		this.loadProgress = 0;
		this.paintNow();
	}

	/**
	 * Loads every game image in a fixed order. The 63 loadImage calls after loadStageImages match
	 * beginLoading's total. It must run before loadLevel, which reads image sizes to size the
	 * entities.
	 */
	private void loadResources() {
		this.loadStageImages();
		this.obstacleImage = this.loadImage(10);
		this.ballImage = this.loadImage(11);
		this.groundTileA = this.loadImage(12);
		this.groundTileB = this.loadImage(13);
		this.grassTile = this.loadImage(14);
		this.roadTile = this.loadImage(15);

		for (int idx = 0; idx < 7; idx++) {
			this.shotFramesA[idx] = this.loadImage(16 + idx);
		}
		for (int idx = 0; idx < 7; idx++) {
			this.shotFramesB[idx] = this.loadImage(23 + idx);
		}
		this.shotReadyImage = this.loadImage(30);
		this.shotFireImage = this.loadImage(31);
		this.shotBarrelImage = this.loadImage(32);
		this.shotFlashImage = this.loadImage(33);
		this.horizonImage = this.loadImage(34);
		this.hillTile = this.loadImage(35);
		this.hillTileAlt = this.loadImage(36);
		this.aimImage = this.loadImage(37);
		this.birdImage = this.loadImage(38);
		this.birdFlapImage = this.loadImage(39);
		this.birdHitImage = this.loadImage(40);
		this.stationImage = this.loadImage(41);
		this.slopeImageA = this.loadImage(42);
		this.slopeImageB = this.loadImage(43);
		this.pillarImage = this.loadImage(44);
		this.bridgeImage = this.loadImage(45);
		this.bridgeLitImage = this.loadImage(46);
		this.flagImage = this.loadImage(47);
		this.fireballImage = this.loadImage(48);
		this.puffImageA = this.loadImage(49);
		this.puffImageB = this.loadImage(50);
		this.sparkImage = this.loadImage(52);
		this.bonusImage = this.loadImage(53);
		this.bonusFlashA = this.loadImage(-2147483594);
		this.bonusFlashB = this.loadImage(-2147483593);
		this.targetImageA = this.loadImage(56);
		this.targetHeadImage = this.loadImage(57);

		for (int idx = 0; idx < 10; idx++) {
			this.digitImages[idx] = this.loadImage(59 + idx);
		}

		this.medalImages[0] = this.loadImage(69);
		this.medalImages[1] = this.loadImage(70);
		this.medalImages[2] = this.loadImage(71);
		this.medalImages[3] = this.loadImage(72);

		this.menuLogo = this.loadImage(75);
		this.menuFooter = this.loadImage(-1);

		this.resourcesLoaded = true;

		Resources.freeMemory();
	}

	/**
	 * Reads one level record and builds obstacles and landings. As read: one skipped byte, then a
	 * table of shorts, where this level's short gives the distance from after it to the record;
	 * then three sky colours, a seed, filler settings, objects and landings. File positions are in
	 * 4 px units.
	 */
	private void loadLevel(int level, int levelId) {
		try {
			DataInputStream dis = Resources.data(-2147483562);
			dis.read();
			dis.skip(2 * level);
			dis.skip(dis.readShort());

			int topColor = dis.readInt();
			int midColor = dis.readInt();
			int bottomColor = dis.readInt();

			// Each int is 0xRRGGBB. It is split into components so drawBackground can step each
			// channel.
			this.skyTopColor = new int[] { topColor >> 16 & 255,
					topColor >> 8 & 255, topColor & 255 };
			this.skyMidColor = new int[] { midColor >> 16 & 255,
					midColor >> 8 & 255, midColor & 255 };
			this.skyBottomColor = new int[] { bottomColor >> 16 & 255,
					bottomColor >> 8 & 255, bottomColor & 255 };

			// Seeding from the file makes the random filler layout and object timers the same each
			// time this level loads.
			this.seed = dis.readShort() & 65535;
			int fillerCount = dis.read();
			int fillerSpacing = dis.read();
			int movingChance = dis.read();
			int objectCount = dis.read();
			// Room for all fillers and objects. Fillers fill the front in x order, and objects are
			// then inserted by left edge.
			this.obstacles = new Entity[objectCount + fillerCount];

			int x = 0;
			int placed;
			// Fillers are placed every fillerSpacing px. With movingChance 30, about 30 in 100
			// become birds (type 3) at heights 50..249 flying left; the rest are static type-2
			// scenery at 150..299 drawn behind the shot.
			for (placed = 0; placed < fillerCount; placed++) {
				x += fillerSpacing;
				boolean moving = this.random(100) < movingChance;
				int velocityX = 0;
				boolean active = false;
				boolean behind = false;
				int y;
				int type;
				int width;
				int height;
				if (moving) {
					y = this.random(200) + 50;
					type = 3;
					width = this.birdImage.getWidth();
					height = this.birdImage.getHeight();
					velocityX = -512000;
					active = true;
				} else {
					y = this.random(150) + 150;
					type = 2;
					width = this.obstacleImage.getWidth();
					height = this.obstacleImage.getHeight();
					behind = true;
				}

				Entity filler = new Entity(type);
				// setPosition takes the centre, so x is the filler's left edge, the key the sort
				// below compares.
				filler.setPosition(x + width / 2, y);
				filler.width = width;
				filler.height = height;
				filler.velX = velocityX;
				filler.velY = 0;
				filler.active = active;
				filler.behind = behind;
				this.obstacles[placed] = filler;
			}
			this.reportLoadStep();
			int insertAt = 0;
			int count = placed;
			for (int n = 0; n < objectCount; n++) {
				int type = dis.read();
				// x is read as a signed short and y as an unsigned byte, both scaled by 4, so y
				// reaches at most 1020.
				int objX = dis.readShort() * 4;
				int objY = dis.read() * 4;

				int width = 0;
				int height = 0;
				int velocityX = 0;
				int velocityY = 0;
				boolean active = false;

				// Sizes come from each type's sprite. Type 11 is drawn as three birds and gets a
				// doubled box, and type 13's extra 50 px covers the line drawObstacles draws 50 px
				// to its right.
				switch (type) {
				case 11:
					width = this.birdImage.getWidth() * 2;
					height = this.birdImage.getHeight() * 2;
					velocityX = -512000;
					active = true;
					break;
				case 12:
					width = this.ballImage.getWidth();
					height = this.ballImage.getHeight();
					active = true;
					break;
				case 13:
					width = this.bonusImage.getWidth() + 50;
					height = this.bonusImage.getHeight();
					active = true;
					break;
				case 14:
					width = this.targetImageA.getWidth();
					height = this.targetImageA.getHeight();
					velocityY = -512000;
					active = true;
					break;
				case 16:
					width = this.sparkImage.getWidth();
					height = this.sparkImage.getHeight();
					velocityY = 512000;
					active = true;
					break;
				default:
					break;
				}
				Entity object = new Entity(type);
				object.setPosition(objX + width / 2, objY);
				object.width = width;
				object.height = height;
				object.velX = velocityX;
				object.velY = velocityY;
				object.active = active;
				// A random phase, 0..65535, so the flapping and swinging of objects of one type do
				// not run in step.
				object.timer = this.random(65536);
				object.behind = false;

				// keep the array sorted by left edge
				while (this.obstacles[insertAt] != null) {
					if (this.obstacles[insertAt].x()
							- this.obstacles[insertAt].width / 2 < objX - width / 2) {
						insertAt++;
						continue;
					}
					for (int slot = count; slot > insertAt; slot--) {
						this.obstacles[slot] = this.obstacles[slot - 1];
						this.obstacles[slot - 1] = null;
					}
				}

				this.obstacles[insertAt++] = object;

				count++;
			}

			this.reportLoadStep();
			int landingCount = dis.read();

			this.landings = new Entity[landingCount];

			// Landings in file order; the x short is scaled by 4 and each type has a fixed height.
			// A type-25 record fills three consecutive slots (two extra pillars at heights 13 and
			// 5 plus the main one), so landingCount counts slots, not records.
			for (int n = 0; n < landingCount; n++) {
				// Base height 5. The slope types add 15 or 20, the post lengths drawLandings draws
				// under them.
				int y = 5;
				int width = 0;
				int height = 0;
				boolean active = false;
				boolean behind = true;
				int type = dis.read();
				int landX = dis.readShort() * 4;
				switch (type) {
				case 21:
					width = this.stationImage.getWidth();
					height = this.stationImage.getHeight();
					active = true;
					break;
				case 22:
					width = this.slopeImageA.getWidth();
					height = this.slopeImageA.getHeight();
					y += 15;
					active = true;
					break;
				case 23:
					width = this.slopeImageB.getWidth();
					height = this.slopeImageB.getHeight();
					y += 20;
					active = true;
					break;
				case 24:
					width = this.bridgeImage.getWidth() + 42;
					height = this.bridgeImage.getHeight();
					active = true;
					break;
				case 25: {
					width = this.pillarImage.getWidth();
					height = this.pillarImage.getHeight();
					active = true;
					Entity first = new Entity(type);
					first.setPosition(landX - width / 2 - 5, 13);
					first.width = width;
					first.height = height;
					first.active = true;
					this.landings[n++] = first;
					Entity second = new Entity(type);
					second.setPosition(landX - width / 2 - 10, 5);
					second.width = width;
					second.height = height;
					second.active = true;
					this.landings[n++] = second;
					break;
				}
				case 26:
					width = this.flagImage.getWidth();
					height = this.flagImage.getHeight();
					active = true;
					behind = false;
					break;
				default:
					break;
				}
				Entity landing = new Entity(type);
				landing.setPosition(landX - width / 2, y);
				landing.width = width;
				landing.height = height;
				landing.active = active;
				landing.state = 0;
				landing.behind = behind;

				this.landings[n] = landing;
			}
			this.reportLoadStep();
		} catch (IOException ioexception) {
		}

		// Fresh helper entities for each load, both inactive. bonusBall takes its width from the
		// bonus image for the off-screen test in updateWorld.
		this.spark = new Entity(4);
		this.spark.active = false;
		this.bonusBall = new Entity(13);
		this.bonusBall.active = false;
		this.bonusBall.width = this.bonusImage.getWidth();
		this.levelReady = true;
	}

	/**
	 * Loads the level for levelIndex and resets the per-flight state. scene is forced to 0 during
	 * loading so reportLoadStep paints the bar, then restored. A normal level opens its intro
	 * dialog (scene 9); the bonus level waits at the cannon and launches itself.
	 */
	private void startLevel() {
		boolean bonus = false;
		int originalScene = this.scene;
		this.scene = 0;
		if (!this.resourcesLoaded) {
			this.beginLoading(7);
			this.loadResources();
		} else {
			this.beginLoading(2);
		}
		// Only levels 0, 1 and 12 have a record (records 1, 2 and 0). Levels 2..11 print a message
		// and return before any flight state is reset.
		int levelFile = 0;
		switch (this.levelIndex) {
		case 0:
			levelFile = 1;
			break;
		case 1:
			levelFile = 2;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			System.out.println("Cannot load level " + this.levelIndex);
			return;
		case 12:
			levelFile = 0;
			bonus = true;
			break;
		default:
			break;
		}
		this.bonusLevel = bonus;
		this.loadLevel(levelFile, this.levelIndex);
		this.scene = originalScene;
		if (!this.bonusLevel) {
			State.setSlot(7, 0);
		}
		// State 3 shows the shot in the cannon until launch.
		this.shot.state = 3;
		if (!this.bonusLevel && this.levelIndex != 12) {
			this.nextScene = 9;
			String msg = Resources.text(Cannonball.levelTitleIds[this.levelIndex])
					.toUpperCase()
					+ "\\n\\n"
					+ Resources.text(Cannonball.levelHintIds[this.levelIndex]);
			Dialog.open(10, 20, Cannonball.WIDTH - 20, Cannonball.HEIGHT - 40, 255, 1, null);
			Dialog.setText(msg);
		}
		this.pendingSelect = 0;
		this.fuel = 4000;
		this.obstacleStart = this.obstacleEnd = 0;
		this.landingStart = this.landingEnd = 0;
		// Reseeded from the clock after the layout is built, so the starting aim and in-flight
		// randomness differ between plays while the layout stays fixed.
		this.seed = (int) System.currentTimeMillis();
		// random(63488) gives 0..63487, so the start angle lies in 1024..64511, inside the sweep
		// limits.
		this.angle = 1024 + this.random(63488);
		this.angleStep = this.random(2) == 0 ? 20 : -20;
		this.targetHit = false;
		this.puffCount = 0;
		for (int idx = 0; idx < 10; idx++) {
			this.puffTimer[idx] = 0;
		}
		this.puffsLeft = 0;
		this.puffSpawnTimer = 0;
		this.cameraX = 0;
		this.cameraY = 0;
		this.levelGoalMet = false;
		if (this.bonusLevel) {
			for (int idx = 0; idx < this.bounceHistory.length; idx++) {
				this.bounceHistory[idx] = 0;
			}
			// travel is set to the start time of segment curveBase at 128 ms per segment, so the
			// script's travel triggers line up with the curve.
			this.angle = 0;
			this.curveDelay = -500;
			this.curveIndex = this.curveBase & 0x9ff;
			this.travel = (this.curveBase - 1) * 128;
			this.curveT = 0;
			// find the nearest script entry still ahead of the current travel
			int closestPos = 0;
			int closestTrigger = -1;
			int trigger;
			// The scan moves from entry to entry using scriptArgCount and stops at a zero trigger.
			// It covers at most 1280 positions, the range the 0x4ff mask addresses.
			for (int pos = this.scriptStart; pos < this.scriptStart + 1280
					&& (trigger = this.script[pos & 0x4ff]) != 0; pos += 2 + this
					.scriptArgCount(this.script[pos + 1 & 0x4ff])) {
				if (trigger > this.travel
						&& (closestTrigger == -1 || trigger < closestPos)) {
					closestTrigger = pos;
					closestPos = trigger;
				}
			}
			this.scriptPos = closestTrigger;
			// launch sets the velocity now, but nextScene is then reset to 1. The shot waits in
			// scene 1 until updateWorld calls launch again when curveDelay crosses 0, 500 ms
			// later.
			this.launch();
			this.nextScene = 1;
			this.angleStep = 20;
			State.setSlot(7, 1);
		} else {
			this.distanceScore = 0;
			// Only levels 0 and 6, and 1 and 7, get a track; the other levels select -1.
			int music = -1;
			switch (this.levelIndex) {
			case 0:
			case 6:
				music = 82;
				break;
			case 1:
			case 7:
				music = 83;
				break;
			case 2:
			case 8:
				music = -1;
				break;
			case 3:
			case 9:
				music = -1;
				break;
			case 4:
			case 10:
				music = -1;
				break;
			case 5:
			case 11:
				music = -1;
				break;
			case 12:
				music = -1;
				break;
			default:
				break;
			}
			this.musicId = music;
			if (State.slot(3) == 0) {
				Sound.stop();
				Sound.playMusic(music, -1);
			}
			this.distanceScore = 0;
			this.bonusScore = 0;
			this.landingScore = 0;
			this.totalScore = 0;
		}
		// Input queued before the level started is discarded, and all debris is switched off.
		this.frameAcc = 0;
		this.pendingSelect = 0;
		this.pendingUp = 0;
		this.pendingDown = 0;
		this.boostHeld = false;
		for (int idx = 0; idx < 5; idx++) {
			this.sparks[idx].active = false;
		}
	}

	/**
	 * Fires the shot along the current angle at speed 2000000 and requests flight (scene 3). On a
	 * normal level it also resets travel, the curve and the script position. Every launch starts
	 * five smoke puffs and clears recentTaps, so presses before the launch are not counted.
	 */
	private void launch() {
		this.shot.state = 2;
		this.nextScene = 3;
		// angle/64 is the direction in sine units; angle 32768 gives 512, close to 45 degrees, and
		// dx and dy each come out at roughly 1.4 million. The long casts keep the 16.16 product
		// from overflowing an int.
		int direction = this.angle * 4096 / 262144;
		int speed = 2000000;
		int dx = (int) ((long) Cannonball.cos(direction) * speed / 65536L);
		int dy = (int) ((long) Cannonball.sin(direction) * speed / 65536L);
		this.shot.velX = dx;
		this.shot.velY = dy;
		if (!this.bonusLevel) {
			this.travel = 0;
			this.curveT = 0;
			this.scriptPos = 0;
			this.scriptStart = 0;
			this.curveIndex = 0;
			this.curveBase = 1;
			int startX = this.shot.x();
			int startY = this.shot.y();
			// setPosition undoes the position change from the reversed 128 ms update, and the
			// launch velocity is then restored, so only what update changes besides position and
			// velocity remains.
			this.shot.velX = -dx;
			this.shot.velY = -dy;
			this.shot.update(128);
			this.shot.setPosition(startX, startY);
			this.shot.velX = dx;
			this.shot.velY = dy;
			if (State.slot(3) == 0) {
				Sound.playEffect(-1, 1);
			}
		}
		this.frameAcc = 0;
		this.boostHeld = false;
		this.puffsLeft = 5;
		this.puffSpawnTimer = 0;
		for (int idx = 0; idx < this.recentTaps.length; idx++) {
			this.recentTaps[idx] = 0L;
		}
	}

	/**
	 * Requests the hit sequence (scene 4), which shows value and stageImages[kind]. stepGame steps
	 * it once the scene switch has happened.
	 */
	private void startSequence(int kind, int value) {
		this.nextScene = 4;
		this.sequenceKind = kind;
		this.sequenceStep = 0;
		this.sequenceTimer = 0;
		this.sequenceDone = false;
		this.sequenceValue = value;
	}

	/**
	 * Restarts the smoke after a hit: three fireballs and five more puffs, the first of them on
	 * the next update.
	 */
	private void resetPuffs() {
		this.puffCount = 3;
		this.puffsLeft = 5;
		this.puffSpawnTimer = 0;
	}

	/**
	 * Ends the flight: requests scene 5, sets the shot's sprite state, grants the landing bonus
	 * once per level, optionally stops the shot, and throws ten puffs and five sparks from its
	 * position. Called from collide and on ground contact. Only from scene 3 does it also start
	 * the 3000 ms result countdown and the 400 ms shake.
	 */
	private void land(int bonus, int shotState, boolean reset) {
		if (this.scene == 3) {
			this.resultTimer = 3000;
			this.shakeTimer = 400;
		}
		this.nextScene = 5;
		this.shot.state = shotState;
		if (bonus > 0 && this.landingScore == 0) {
			this.landingScore += bonus;
			this.bonusValue = bonus;
			// The whole difference is shifted, giving bonusY 8 fractional bits. Only the first
			// landing bonus of a level counts, because landingScore must still be 0.
			this.bonusY = Cannonball.HEIGHT -
				(this.shot.y() - this.cameraY) << 8;
			this.bonusTimer = 1000;
		}
		if (reset) {
			this.shot.velX = this.shot.velY = this.shot.accX = this.shot.accY = 0;
		}
		// Ten puffs around the shot with timers 1000..1450 (1000 + 50·idx), so later ones wait up
		// to 450 ms before rising. The << 10 applies to the whole sum.
		for (int idx = 0; idx < 10; idx++) {
			this.puffTimer[idx] = 0;
		}
		this.puffsLeft = 0;
		for (int idx = 0; idx < 10; idx++) {
			this.puffX[idx] = this.shot.x() + this.shot.width +
				this.random(31) - 15;
			this.puffY[idx] = this.shot.y() - 5 + this.random(10) << 10;
			this.puffTimer[idx] = 1000 + 1000 * idx / 20;
		}
		this.puffCount = 3;
		for (int idx = 0; idx < 5; idx++) {
			this.sparks[idx].active = true;
			// Start values 0..499; updateWorld retires a spark once its timer reaches 1000.
			this.sparks[idx].timer = this.random(1000) / 2;
			this.sparks[idx].posX = this.shot.posX;
			this.sparks[idx].posY = this.shot.posY;

			// x speed is the shot's plus or minus up to 3000<<8 (768000). y speed is
			// 512000..1024256, with gravity -700 pulling it back.
			this.sparks[idx].velX = this.shot.velX + (
					this.random(6001)
					- 3000 << 8);
			this.sparks[idx].velY =
				this.random(2001)
				+ 2000 << 8;
			this.sparks[idx].accY = -700;
		}
		this.boostHeld = false;
	}

	/**
	 * One game tick. It applies a pending scene change, batches time to at least 10 ms, consumes
	 * queued keys, then runs the current scene. Scene 7 does nothing but call openDownloadPage.
	 */
	public final void stepGame(int step, int millis) {
		if (this.scene == 7) {
			this.openDownloadPage();
			return;
		}
		// Switching scenes drops keys queued for the old scene. keyPressed also ignores presses
		// while scene differs from nextScene, so no input crosses a transition.
		if (this.scene != this.nextScene) {
			this.pendingSelect = 0;
			this.pendingUp = 0;
			this.pendingDown = 0;
			this.scene = this.nextScene;
			this.dropKeys();
		}
		// With 4 ms steps, for example, updates run on every third call with elapsed 12, and the
		// whole batch is passed on as one time step.
		this.stepAcc += step;
		if (this.stepAcc < 10) {
			return;
		}
		int elapsed = this.stepAcc;
		this.stepAcc = 0;
		// Dialog scenes 9..11 use pendingSelect to turn pages, so only other scenes pass it to
		// handleSelect, once per queued press.
		if (this.scene != 9 && this.scene != 10 && this.scene != 11) {
			while (this.pendingSelect > 0) {
				this.pendingSelect--;
				this.handleSelect();
			}
			// Boost control: releasing fire drops state 1 to 2 and restarts the shot's timer, and
			// holding it with fuel left returns state 2 to 1.
			if (this.scene == 3) {
				if (!this.boostHeld && this.shot.state == 1) {
					this.shot.state = 2;
					this.shot.timer = 0;
				}

				if (this.boostHeld && this.shot.state == 2
					&& this.fuel > 0) {
					this.shot.state = 1;
				}
			}
		}
		switch (this.scene) {
		// Scene 0 runs the whole load synchronously inside this tick, then adds the in-game soft
		// keys.
		case 0:
			State.setSlot(7, 0);
			this.flushAssets();
			this.startLevel();
			SoftKeys.add(this.cmdPause, null);
			SoftKeys.add(this.cmdQuit, null);
			return;
		case 3:
		case 5:
		case 1:
			// frameAcc starts at 0, so steer runs on the first tick and then each time 100 ms have
			// built up. With 12 ms ticks, frameAcc goes 12 (steer, then -88), -76 and so on, until
			// it is 0 or above again.
			for (this.frameAcc += elapsed; this.frameAcc >= 0; this.frameAcc -= 100) {
				this.steer();
			}
			this.updateWorld(elapsed, millis);
			return;
		case 4:
			// Timing (normal level / bonus level): step 1 at 300/100 ms, step 2 at 500/300, back
			// to flight at 1500/1000. Each step waits for paintGame to set sequenceDone. The timer
			// stops during step 2, so the box with the number is painted once before the image
			// load in the next branch can stall the tick.
			if (this.sequenceStep != 2) {
				this.sequenceTimer += elapsed;
			}
			if ((this.bonusLevel && this.sequenceDone && this.sequenceTimer >= 1000)
				|| this.sequenceDone && this.sequenceTimer >= 1500) {
				this.nextScene = 3;
				return;
			}
			if (((this.bonusLevel && this.sequenceDone && this.sequenceTimer >= 300))
				|| (this.sequenceDone && this.sequenceTimer >= 500)) {
				// Step 2 moves to 3 after loading the stage image on demand and freeing memory. In
				// step 3 later ticks only clear sequenceDone until the exit time.
				if (this.sequenceStep == 2) {
					if (this.stageImages[this.sequenceKind] == null) {
						this.stageImages[this.sequenceKind] =
							this.loadImage(Cannonball.stageImageIds[this.sequenceKind]);
						Resources.freeMemory();
					}
					this.sequenceStep = 3;
				}
				if (this.sequenceStep == 1) {
					this.sequenceStep = 2;
				}
				this.sequenceDone = false;
				return;
			}
			if (((this.bonusLevel && this.sequenceDone && this.sequenceTimer >= 100))
				|| (this.sequenceDone && this.sequenceTimer >= 300)) {
				this.sequenceStep = 1;
				this.sequenceDone = false;
				return;
			}
			break;
		case 9:
		case 10:
		case 11:
			// A warning dialog (scene 11) drops all input for 1000 ms after it opened.
			if (this.scene == 11 && System.currentTimeMillis() < this.penaltyTime + 1000L) {
				this.pendingUp = this.pendingDown = this.pendingSelect = 0;
				return;
			}
			// Up turns back a page. Down or fire on the last page closes the dialog and moves on:
			// from 9 to aiming, from 10 to the menu, from 11 back to flight. On other pages they
			// turn forward one page.
			if (this.pendingUp > 0) {
				this.pendingUp--;
				Dialog.turnPage(-1);
			}
			if (this.pendingDown > 0) {
				this.pendingDown--;
				if (Dialog.onLastPage()) {
					Dialog.close();
					if (this.scene == 9) {
						this.nextScene = 1;
					} else if (this.scene == 10) {
						this.returnToMenu();
					} else if (this.scene == 11) {
						this.nextScene = 3;
					}
				} else {
					Dialog.turnPage(1);
				}
			}
			if (this.pendingSelect > 0) {
				this.pendingSelect--;
				if (Dialog.onLastPage()) {
					Dialog.close();
					// Only presses in flight are recorded, so clearing here keeps earlier flight
					// taps from joining the next rapid-tap check.
					for (int idx = 0; idx < this.recentTaps.length; idx++) {
						this.recentTaps[idx] = 0L;
					}

					if (this.scene == 9) {
						this.nextScene = 1;
						return;
					}
					if (this.scene == 10) {
						this.returnToMenu();
						return;
					}
					if (this.scene == 11) {
						this.nextScene = 3;
						return;
					}
				} else {
					Dialog.turnPage(1);
					return;
				}
			}
			break;
		case 13:
			// Scene 13 asks State for state 4 on every tick.
			State.set(4);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs only while State.get() is 7. It falls back to a fixed address when the Download-URL
	 * property is missing or unreadable, then asks handleMenuRequest for request 2.
	 */
	private void openDownloadPage() {
		if (State.get() == 7) {
			String url;
			try {
				url = this.getAppProperty("Download-URL");
			} catch (Exception internal) {
				url = "http://downloads.example/test/index.wml";
			}
			if (url == null) {
				url = "http://downloads.example/test/index.wml";
			}
			try {
				this.platformRequest(url);
			} catch (Exception request) {
			}
			this.menuRequest = 2;
			return;
		}
	}

	/**
	 * Runs once per 100 ms. After landing or in flight, states 1 and 2 get gravity -700, or none
	 * while bonusFlash runs. While boosting in flight the velocity is turned by turnStep through
	 * acceleration. When the turn condition fails while fire is held, the boost is cancelled and,
	 * before level 3 is unlocked, a warning opens.
	 */
	private void steer() {
		if (this.scene == 3 || this.scene == 5) {
			if (this.shot.state == 1 || this.shot.state == 2) {
				this.shot.accY = -700;
				if (this.bonusFlash > 0) {
					this.shot.accY = 0;
				}
				this.shot.accX = 0;
			}
			if (this.scene == 3 && this.shot.state == 1) {
				int vx = this.shot.velX;
				int vy = this.shot.velY;
				int kvx = vx >> 8;
				int kvy = vy >> 8;
				int turnStep = 0;
				// turnStep is set to 1 here when vx*5 > vy and the speed, in units of velX>>8, is
				// above about 3135 (3135² ≈ 9830400). The launch speed 2000000 gives 7812.
				if (this.shot.state == 1 && vx * 5 > vy
					&& kvx * kvx +
						kvy * kvy > 9830400) {
					turnStep++;
				} else if (this.boostHeld) {
					this.shot.state = 2;
					this.boostHeld = false;
					if (this.unlockedLevels < 3
						&& this.levelIndex != 12) {
						this.nextScene = 11;
						String warning = Resources.text(91);
						Dialog.open(10, 20, Cannonball.WIDTH - 20, Cannonball.HEIGHT - 40, 255, 1, null);
						Dialog.setText(warning);
						this.pendingSelect = 0;
						this.penaltyTime = System.currentTimeMillis();
					}
				}
				// Only turnStep 0 or 1 occurs here. The other rows turn by ±9, ±20 and 30 degrees
				// (sines 1564, 3420 and 5000 out of 10000).
				int targetVx;
				int targetVy;
				if (turnStep != 0) {
					// Rotation with cos and sin scaled by 10000. turnStep 1 turns the velocity
					// by about 9 degrees. The long operands keep vx * ca from overflowing.
					long ca = 10000L;
					long sa = 0L;
					if (turnStep == -2) {
						ca = 9397L;
						sa = -3420L;
					} else if (turnStep == -1) {
						ca = 9877L;
						sa = -1564L;
					} else if (turnStep == 1) {
						ca = 9877L;
						sa = 1564L;
					} else if (turnStep == 2) {
						ca = 9397L;
						sa = 3420L;
					} else if (turnStep == 3) {
						ca = 8660L;
						sa = 5000L;
					}
					targetVx = (int) ((vx * ca - vy * sa) / 10000L);
					targetVy = (int) ((vy * ca + vx * sa) / 10000L);
				} else {
					targetVx = vx;
					targetVy = vy;
				}
				// Adds a hundredth of the gap between the turned and the current velocity as
				// acceleration. It acts until the next steer call, 100 ms later, resets accX and
				// accY.
				this.shot.accX += (targetVx - vx) / 100;
				this.shot.accY += (targetVy - vy) / 100;
			}
		}
	}

	/**
	 * Advances the world by dT ms: the bonus launch timing, shot physics (spline and script on the
	 * bonus level), ground contact and goals, the camera, the aim or the fuel, the obstacle and
	 * landing windows with their collisions, and all effect timers. Any exception is caught and
	 * logged with the window indices.
	 */
	private void updateWorld(int dT, int millis) {
		try {
			if (this.bonusLevel && this.scene != 4) {
				this.curveDelay += dT;
				// True only on the update where curveDelay crosses from negative to 0 or above, so
				// launch runs once.
				if (this.curveDelay >= 0 && this.curveDelay - dT < 0) {
					this.launch();
				}
			}
			if (this.scene == 3) {
				this.travel += dT;
			}
			this.shot.update(dT);
			if (this.bonusLevel) {
				if (this.scene == 3) {
					this.curveT += dT;

					// One segment per 128 ms. A dT above 128 still advances only one segment per
					// update.
					if (this.curveT >= 128) {
						this.curveT -= 128;
						this.curveIndex++;
					}

					// Hermite basis for position, velocity and acceleration at curveT
					this.splineA[3] = 1L;
					this.splineA[2] = this.splineA[3] * this.curveT;
					this.splineA[1] = this.splineA[2] * this.curveT;
					this.splineA[0] = this.splineA[1] * this.curveT;
					this.splineB[3] = 0L;
					this.splineB[2] = 1L;
					this.splineB[1] = 2 * this.curveT;
					this.splineB[0] = 3 * this.curveT * this.curveT;
					this.splineC[3] = 0L;
					this.splineC[2] = 0L;
					this.splineC[1] = 2L;
					this.splineC[0] = 6 * this.curveT;
					// The scaling makes each power that of u = curveT/128 in 16.16: t³·2^16/2^21 =
					// t³>>5, then t²<<2, t<<9 and 1<<16. B and C use the same scaling, so they are
					// derivatives per ms, not per segment.
					this.splineA[0] >>= 5;
					this.splineB[0] >>= 5;
					this.splineC[0] >>= 5;
					this.splineA[1] <<= 2;
					this.splineB[1] <<= 2;
					this.splineC[1] <<= 2;
					this.splineA[2] <<= 9;
					this.splineB[2] <<= 9;
					this.splineC[2] <<= 9;
					this.splineA[3] <<= 16;
					this.splineB[3] <<= 16;
					this.splineC[3] <<= 16;
					// Multiplies the power rows by the Hermite matrix, giving four weights per
					// row. At curveT 64 the position weights are 32768, 32768, 8192 and -8192,
					// that is 0.5, 0.5, 0.125 and -0.125.
					for (int col = 0; col < 4; col++) {
						this.splineXw[col] = this.splineA[0] * Cannonball.matrixCoeffs[0][col]
							+ this.splineA[1] * Cannonball.matrixCoeffs[1][col]
							+ this.splineA[2] * Cannonball.matrixCoeffs[2][col]
							+ this.splineA[3] * Cannonball.matrixCoeffs[3][col];
						this.splineYw[col] = this.splineB[0] * Cannonball.matrixCoeffs[0][col]
							+ this.splineB[1] * Cannonball.matrixCoeffs[1][col]
							+ this.splineB[2] * Cannonball.matrixCoeffs[2][col]
							+ this.splineB[3] * Cannonball.matrixCoeffs[3][col];
						this.splineZw[col] = this.splineC[0] * Cannonball.matrixCoeffs[0][col]
							+ this.splineC[1] * Cannonball.matrixCoeffs[1][col]
							+ this.splineC[2] * Cannonball.matrixCoeffs[2][col]
							+ this.splineC[3] * Cannonball.matrixCoeffs[3][col];
					}
					short pointX = this.curveX[this.curveIndex & 0x9ff];
					short pointY = this.curveY[this.curveIndex & 0x9ff];
					short nextX = this.curveX[this.curveIndex + 1 & 0x9ff];
					short nextY = this.curveY[this.curveIndex + 1 & 0x9ff];
					short prevX = 0;
					short prevY = 0;
					if (this.curveIndex > 0) {
						prevX = this.curveX[this.curveIndex - 1 & 0x9ff];
						prevY = this.curveY[this.curveIndex - 1 & 0x9ff];
					}
					short afterX = this.curveX[this.curveIndex + 2 & 0x9ff];
					short afterY = this.curveY[this.curveIndex + 2 & 0x9ff];
					// Catmull-Rom control values: the segment's two points, and tangents of half
					// the neighbouring differences; before segment 1 the previous point counts as
					// 0. Segment 0 (40, 50, then 63) gives tangents 25 and 11, and at curveT 64 x
					// = (40·32768 + 50·32768 + 25·8192 - 11·8192) >> 16 = 46.
					this.splineCtl[0] = pointX;
					this.splineCtl[1] = nextX;
					this.splineCtl[2] = nextX - prevX >> 1;
					this.splineCtl[3] = afterX - pointX >> 1;
					int x = (int) (this.splineCtl[0] * this.splineXw[0]
						+ this.splineCtl[1] * this.splineXw[1]
						+ this.splineCtl[2] * this.splineXw[2]
						+ this.splineCtl[3] * this.splineXw[3] >> 16);
					// This sum is not shifted, so vx stays in 16.16 per millisecond and is cut by
					// 5 more bits when stored in velX.
					int vx = (int) (this.splineCtl[0] * this.splineYw[0]
						+ this.splineCtl[1] * this.splineYw[1]
						+ this.splineCtl[2] * this.splineYw[2]
						+ this.splineCtl[3] * this.splineYw[3]);
					this.splineCtl[0] = pointY;
					this.splineCtl[1] = nextY;
					this.splineCtl[2] = nextY - prevY >> 1;
					this.splineCtl[3] = afterY - pointY >> 1;
					int y = (int) (this.splineCtl[0] * this.splineXw[0]
						+ this.splineCtl[1] * this.splineXw[1]
						+ this.splineCtl[2] * this.splineXw[2]
						+ this.splineCtl[3] * this.splineXw[3] >> 16);
					int vy = (int) (this.splineCtl[0] * this.splineYw[0]
						+ this.splineCtl[1] * this.splineYw[1]
						+ this.splineCtl[2] * this.splineYw[2]
						+ this.splineCtl[3] * this.splineYw[3]);
					// ay, the second derivative, only feeds bounceHistory for the sprite choice
					// below.
					int ay = (int) (this.splineCtl[0] * this.splineZw[0]
						+ this.splineCtl[1] * this.splineZw[1]
						+ this.splineCtl[2] * this.splineZw[2]
						+ this.splineCtl[3] * this.splineZw[3]);
					this.shot.setPosition(x, y);
					this.shot.velX = vx >> 5;
					this.shot.velY = vy >> 5;
					int slot;
					// Shifts the history by one place; the loop leaves slot at 5, where ay is
					// appended.
					for (slot = 0; slot < 5; slot++) {
						this.bounceHistory[slot] = this.bounceHistory[slot + 1];
					}
					this.bounceHistory[slot] = ay;
					boolean same = true;
					// A value below 1 counts as falling. bounceDown changes only when all six
					// samples agree, and it picks the coasting (2) or boosting (1) sprite.
					boolean falling = this.bounceHistory[0] < 1;
					for (int idx = 1; idx < 6; idx++) {
						if ((this.bounceHistory[idx] < 1) != falling) {
							same = false;
						}
					}
					if (same) {
						this.bounceDown = falling;
					}
					if (this.bounceDown) {
						this.shot.state = 2;
					} else {
						this.shot.state = 1;
					}
				}
				// At most one script entry runs per update, once travel has reached its trigger.
				// scriptPos then points past its opcode and arguments at the next entry.
				int trigger;
				if ((trigger = this.script[this.scriptPos & 0x4ff]) != 0
					&& this.travel >= trigger) {
					this.scriptPos++;
					switch (this.script[this.scriptPos++ & 0x4ff]) {
					// Opcode 1 sets the shot's state, position, velocity and acceleration outright
					// and enters scene 5 with a 3000 ms result countdown.
					case 1: {
						int state = this.script[this.scriptPos++ & 0x4ff];
						int posX = this.script[this.scriptPos++ & 0x4ff];
						int posY = this.script[this.scriptPos++ & 0x4ff];
						int velX = this.script[this.scriptPos++ & 0x4ff];
						int velY = this.script[this.scriptPos++ & 0x4ff];
						int accX = this.script[this.scriptPos++ & 0x4ff];
						int accY = this.script[this.scriptPos++ & 0x4ff];
						this.shot.state = state;
						this.shot.posX = posX;
						this.shot.posY = posY;
						this.shot.velX = velX;
						this.shot.velY = velY;
						this.shot.accX = accX;
						this.shot.accY = accY;
						this.nextScene = 5;
						this.resultTimer = 3000;
						break;
					}
					case 2:
						this.shot.velX = 0;
						this.shot.velY = 0;
						this.shot.accX = 0;
						this.shot.accY = 0;
						break;
					// Opcode 3 sets a landing's state bits, which drawLandings uses for bridges,
					// and clears its active flag.
					case 3: {
						int index = this.script[this.scriptPos++ & 0x4ff];
						Entity landing = this.landings[index];
						landing.state = this.script[this.scriptPos++ & 0x4ff];
						landing.active = false;
						break;
					}
					// Opcode 4 sets a landing moving. A shot not in state 4 rides it in state 7 at
					// its speed, placed just above it; a shot already in state 4 keeps two fifths
					// of its x speed and slides on.
					case 4: {
						int index = this.script[this.scriptPos++ & 0x4ff];
						Entity landing = this.landings[index];
						landing.velX = this.script[this.scriptPos++ & 0x4ff];
						landing.accX = this.script[this.scriptPos++ & 0x4ff];
						landing.active = false;
						if (this.shot.state != 4) {
							this.shot.velX = landing.velX;
							this.shot.accX = landing.accX;
							this.shot.velY = 0;
							this.shot.accY = 0;
							this.shot.setPosition(landing.x() + 3, landing.y() + landing.height - landing.height / 2 + this.shot.height + 1);
							this.shot.state = 7;
							break;
						}
						this.shot.velX = this.shot.velX * 2 / 5;
						this.shot.velY = 0;
						this.shot.accY = 0;
						this.shot.state = 4;
						break;
					}
					// Opcode 5 knocks a landing away with the given speeds and gravity -1400. It
					// drops the shot to height 10 in state 4 at half speed and throws puffs and
					// sparks as land() does, without scoring.
					case 5: {
						int index = this.script[this.scriptPos++ & 0x4ff];
						Entity landing = this.landings[index];
						landing.velX = this.script[this.scriptPos++ & 0x4ff];
						landing.velY = this.script[this.scriptPos++ & 0x4ff];
						landing.accY = -1400;
						landing.active = false;
						this.shot.velX /= 2;
						this.shot.setPosition(this.shot.x(), 10);
						this.shot.velY = 0;
						this.shot.accY = 0;
						this.shot.state = 4;
						for (int idx = 0; idx < 10; idx++) {
							this.puffTimer[idx] = 0;
						}
						this.puffsLeft = 0;
						for (int idx = 0; idx < 10; idx++) {
							this.puffX[idx] = this.shot.x() + this.shot.width +
								this.random(31) - 15;
							this.puffY[idx] = this.shot.y() - 5 + this.random(10) << 10;
							this.puffTimer[idx] = 1000 + 1000 * idx / 20;
						}
						this.puffCount = 3;
						for (int idx = 0; idx < 5; idx++) {
							this.sparks[idx].active = true;
							this.sparks[idx].timer = this.random(1000) / 2;
							this.sparks[idx].posX = this.shot.posX;
							this.sparks[idx].posY = this.shot.posY;
							this.sparks[idx].velX = this.shot.velX + (this.random(6001) - 3000 << 8);
							this.sparks[idx].velY = this.random(2001) + 2000 << 8;
							this.sparks[idx].accY = -700;
						}
						break;
					}
					// Opcodes 6 to 12 repeat collide's reactions without scoring: 6 type 11, 7 the
					// type-12 target, 8 type 13, 9 type 14, 11 type 16 and 12 a type-3 bird.
					case 6: {
						int index = this.script[this.scriptPos++ & 0x4ff];
						this.obstacles[index].active = false;
						this.resetPuffs();
						this.startSequence(1, 600);
						break;
					}
					case 7:
						this.resetPuffs();
						this.startSequence(0, 500);
						break;
					case 8: {
						int index = this.script[this.scriptPos++ & 0x4ff];
						Entity obstacle = this.obstacles[index];
						obstacle.active = false;
						obstacle.accY = -1400;
						this.bonusFlash = 1500;
						this.bonusBall.active = true;
						this.resetPuffs();
						this.startSequence(2, 700);
						break;
					}
					case 9: {
						int index = this.script[this.scriptPos++ & 0x4ff];
						Entity obstacle = this.obstacles[index];
						obstacle.active = false;
						obstacle.timer = 0;
						this.resetPuffs();
						this.startSequence(5, 1000);
						break;
					}
					case 11: {
						int index = this.script[this.scriptPos++ & 0x4ff];
						Entity obstacle = this.obstacles[index];
						obstacle.velY = 0;
						obstacle.accY = -1000;
						obstacle.active = false;
						this.spark.active = true;
						this.spark.posX = obstacle.posX;
						this.spark.posY = obstacle.posY;
						this.spark.velX = this.shot.velX * 4 / 3;
						this.spark.velY = 0;
						this.spark.accY = -700;
						this.resetPuffs();
						this.startSequence(4, 900);
						break;
					}
					case 12: {
						int index = this.script[this.scriptPos++ & 0x4ff];
						Entity obstacle = this.obstacles[index];
						obstacle.active = false;
						obstacle.velX = this.shot.velX * 3 / 4;
						obstacle.accY = -800;
						break;
					}
					default:
						break;
					}
				}
			}
			// velX is held at 1 or more from here on; drawPlayer divides by it.
			if (this.shot.velX < 1) {
				this.shot.velX = 1;
			}
			if (!this.bonusLevel) {
				// Three fire presses within 1000 ms while nothing is unlocked open warning text 90
				// in scene 11, which freezes the flight under the dialog.
				if (this.unlockedLevels == 0 && this.recentTaps[0] != 0L
					&& this.recentTaps[2] - this.recentTaps[0] < 1000L
					&& this.levelIndex != 12) {
					for (int idx = 0; idx < 3; idx++) {
						this.recentTaps[idx] = 0L;
					}
					this.nextScene = 11;
					String msg = Resources.text(90);
					Dialog.open(10, 20, Cannonball.WIDTH - 20, Cannonball.HEIGHT - 40, 255, 1, null);
					Dialog.setText(msg);
					this.pendingSelect = 0;
					this.penaltyTime = System.currentTimeMillis();
				}
				if (this.scene == 3) {
					this.distanceScore = this.shot.x();
				}
				// Ground contact: a flying shot at height 10 or lower is held at 10, given
				// friction accX -1000 and landed in state 4 with no bonus.
				if ((this.shot.state == 1
					|| this.shot.state == 2) && this.shot.y() <= 10) {
					this.shot.setPosition(this.shot.x(), 10);
					this.shot.accX = -1000;
					this.shot.velY = this.shot.accY = 0;
					this.land(0, 4, false);
					if (State.slot(3) == 0) {
						Sound.playEffect(-1, 1);
					}
				}
				// Landed and riding states move only horizontally, and x motion ends once it has
				// slowed to 1 or less.
				if (this.shot.state == 4 || this.shot.state == 5
					|| this.shot.state == 6
					|| this.shot.state == 7) {
					this.shot.velY = this.shot.accY = 0;
					if (this.shot.velX <= 1) {
						this.shot.velX = this.shot.accX = 0;
					}
				}
			}

			// The shot starts centred, and the camera lets it drift to 30 px from the left edge as
			// travel grows. With WIDTH = 176 the offset is 88 - travel/10, reaching 30 at travel
			// 580.
			int camOffset = Math.max(30, (Cannonball.WIDTH >> 1) - this.travel / 10);

			// Looks ahead by about velX >> 17 pixels (>>8<<8 only clears low bits). velX = 2000000
			// moves the view about 15 px.
			this.cameraX = this.shot.x() - camOffset + ((this.shot.velX >> 8 << 8) / 256 >> 9);
			this.cameraX = Math.max(0, this.cameraX);
			this.cameraY = this.shot.y() - (Cannonball.HEIGHT >> 1) + ((this.shot.velY >> 8 << 8) / 256 >> 9);

			// The bonus level may look 14 px below ground, the height of the black bars
			// drawBonusFrame paints.
			int minCameraY = 0;
			if (this.bonusLevel) {
				minCameraY = -14;
			}
			this.cameraY = Math.max(minCameraY, this.cameraY);

			switch (this.scene) {
			// Scene 1 aims. The angle bounces between its limits, one sweep taking (64512 -
			// 1024)/20 ≈ 3174 ms, and the shot sits at the barrel's tip with the camera centred on
			// it.
			case 1: {
				this.angle += this.angleStep * dT;

				if (this.angle < 1024) {
					this.angle = 1024;
					this.angleStep = 20;
				}
				if (this.angle > 64512) {
					this.angle = 64512;
					this.angleStep = -20;
				}
				// The shot sits 33 units along the barrel from the pivot at x 15, the same pivot
				// drawCannon uses.
				int pivotHeight = this.hillTile.getHeight() * 4
					+ this.horizonImage.getHeight() + 16;
				int direction = this.angle * 4096 / 262144;
				int x = 15 + Cannonball.cos(direction) * 33 / 65536;
				int y = pivotHeight + Cannonball.sin(direction) * 33 / 65536;
				this.shot.setPosition(x, y);
				this.cameraX = this.shot.x() - (Cannonball.WIDTH >> 1);
				this.cameraY = this.shot.y() - (Cannonball.HEIGHT >> 1);
				this.cameraX = Math.max(this.cameraX, 0);
				this.cameraY = Math.max(this.cameraY, 0);
				break;
			}
			case 3:
				// Fuel drains 1 per ms only in state 1, so the 4000 from startLevel gives 4 s. At
				// zero the state drops to 2, and stepGame() will not return it to 1 because that
				// requires fuel > 0.
				if (this.shot.state == 1) {
					this.fuel -= dT;
					if (this.fuel <= 0) {
						this.fuel = 0;
						this.shot.state = 2;
					}
				}
				break;
			// travel keeps growing after landing, so the camera's left offset keeps shrinking
			// toward 30 px.
			case 5:
				this.travel += dT;
				break;
			default:
				break;
			}
			boolean advanced;
			do {
				advanced = false;
				if (this.obstacleStart < this.obstacles.length) {
					Entity obstacle = this.obstacles[this.obstacleStart];
					int width = obstacle.width;
					int left = obstacle.x() - width / 2;
					// obstacleStart skips entries whose right edge is left of the camera, or whose
					// y() is below -10, but never moves past the last entry. Both window scans
					// rely on the array being sorted by left edge.
					if (obstacle.y() < -10
						|| left + width < this.cameraX
						&& this.obstacleStart < this.obstacles.length - 1) {
						this.obstacleStart++;
						advanced = true;
					}
				}
			} while (advanced);
			// obstacleEnd takes in each entry whose left edge is left of the screen's right edge.
			// With the array sorted, it stops at the first entry beyond that edge.
			do {
				advanced = false;
				if (this.obstacleEnd < this.obstacles.length) {
					Entity obstacle = this.obstacles[this.obstacleEnd];
					int left = obstacle.x() - obstacle.width / 2;
					if (left < this.cameraX + Cannonball.WIDTH
						&& this.obstacleEnd < this.obstacles.length) {
						this.obstacleEnd++;
						advanced = true;
					}
				}
			} while (advanced);
			this.visibleCount = 0;
			// Entities in the window move on every update, active or not. On the bonus level only
			// type 12 collides, since the script plays the other hits.
			for (int idx = this.obstacleStart; idx < this.obstacleEnd; idx++) {
				Entity obstacle = this.obstacles[idx];
				obstacle.update(dT);
				if (obstacle.active && (!this.bonusLevel || obstacle.type == 12)) {
					this.collide(obstacle, idx);
				}
				this.visibleCount++;
			}
			if (this.spark.active) {
				this.spark.update(dT);
			}
			// After the flash ends, bonusBall is retired once its right edge has left the screen
			// on the left.
			if (this.bonusBall.active) {
				this.bonusBall.update(dT);
				if (this.bonusFlash <= 0
					&& this.bonusBall.x() - this.cameraX +
					this.bonusBall.width / 2 < 0) {
					this.bonusBall.active = false;
				}
			}
			do {
				advanced = false;
				if (this.landingStart < this.landings.length) {
					Entity landing = this.landings[this.landingStart];
					int width = landing.width;
					int left = landing.x() - width / 2;
					if (left + width < this.cameraX
						&& this.landingStart < this.landings.length - 1) {
						this.landingStart++;
						advanced = true;
					}
				}
			} while (advanced);
			do {
				advanced = false;
				if (this.landingEnd < this.landings.length) {
					Entity landing = this.landings[this.landingEnd];
					int left = landing.x() - landing.width / 2;
					if (left < this.cameraX + Cannonball.WIDTH
						&& this.landingEnd < this.landings.length) {
						this.landingEnd++;
						advanced = true;
					}
				}
			} while (advanced);
			for (int idx = this.landingStart; idx < this.landingEnd; idx++) {
				Entity landing = this.landings[idx];
				landing.update(dT);
				if (!this.bonusLevel && landing.active) {
					this.collide(landing, idx);
				}
				this.visibleCount++;
			}
			// After a ball is passed, the shot must cross a 1 by 20 px strip 10..30 px below the
			// ball's centre within 1000 ms. That earns 500 points and a 10% speed-up, once.
			if (this.targetHit) {
				int shotX = this.shot.x() - this.shot.width / 2;
				int shotY = this.shot.y() - this.shot.height / 2;
				int shotW = this.shot.width;
				int shotH = this.shot.height;
				if (!this.bonusLevel && !this.targetHandled
					&& overlaps(shotX, shotY, shotW, shotH, this.targetX,
						this.targetY - 30, 1, 20)) {
					this.hitCount++;
					this.startSequence(0, 500);
					this.bonusScore += 500;
					this.targetHandled = true;
					this.resetPuffs();
					this.shot.velX = this.shot.velX * 11 / 10;
					this.shot.velY = this.shot.velY * 11 / 10;
					if (this.levelIndex == 1) {
						this.levelGoalMet = true;
					}
					if (State.slot(3) == 0) {
						Sound.playEffect(-1, 1);
					}
				}
				this.targetTimer += dT;
				if (this.targetTimer >= 1000) {
					this.targetHit = false;
				}
				this.visibleCount++;
			}
			// While the flash runs, bonusBall restarts each update from the shot with half its
			// speed and gravity -700, so it separates only after the flash ends.
			if (this.bonusFlash > 0) {
				this.bonusFlash -= dT;
				this.bonusBall.posX = this.shot.posX;
				this.bonusBall.posY = this.shot.posY;
				this.bonusBall.velX = this.shot.velX / 2;
				this.bonusBall.velY = this.shot.velY / 2;
				this.bonusBall.accX = 0;
				this.bonusBall.accY = -700;
			}
			// One puff every 100 ms into the first free slot. If all ten slots are busy, that puff
			// is skipped but still counted.
			if (this.puffsLeft > 0) {
				this.puffSpawnTimer -= dT;
				if (this.puffSpawnTimer <= 0) {
					for (int idx = 0; idx < 10; idx++) {
						if (this.puffTimer[idx] <= 0) {
							this.puffX[idx] = this.shot.x()
								+ this.shot.width;
							this.puffY[idx] = this.shot.y() << 10;
							this.puffTimer[idx] = 1000;
							break;
						}
					}
					this.puffsLeft--;
					this.puffSpawnTimer = 100;
				}
			}
			// A puff rises 15/1024 px per ms (about 15 px per second) once its timer is under
			// 1000, and frees its slot at 0.
			for (int idx = 0; idx < 10; idx++) {
				if (this.puffTimer[idx] > 0) {
					this.puffTimer[idx] -= dT;
					if (this.puffTimer[idx] < 1000) {
						this.puffY[idx] += 15 * dT;
					}
				}
			}
			for (int idx = 0; idx < 5; idx++) {
				if (this.sparks[idx].active) {
					this.sparks[idx].update(dT);
					if (this.sparks[idx].timer >= 1000) {
						this.sparks[idx].active = false;
					}
				}
			}
			if (this.shakeTimer > 0) {
				this.shakeTimer -= dT;
			}
			// Scene 5 ends in finishLevel once resultTimer runs out.
			if (this.scene == 5) {
				this.resultTimer -= dT;
				if (this.resultTimer <= 0) {
					this.finishLevel();
				}
			}
			if (this.bonusTimer > 0) {
				this.bonusTimer -= dT;
				this.bonusY -= 10 * dT;
			}
			// && binds first, so scores update in flight on normal levels and in scene 5 on any
			// level. Levels 0, 8 and 11 meet their goal by score here; the other goals are set in
			// collide or at the target.
			if (!this.bonusLevel && this.scene == 3 || this.scene == 5) {
				this.totalScore = this.distanceScore + this.bonusScore + this.landingScore;
				if (this.levelIndex == 0 && this.distanceScore >= 1500) {
					this.levelGoalMet = true;
				}
				if (this.levelIndex == 8 && this.distanceScore >= 3500) {
					this.levelGoalMet = true;
				}
				if (this.levelIndex == 11 && this.totalScore >= 12000) {
					this.levelGoalMet = true;
					return;
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			System.out.println("obstacles: " + this.obstacles.length + ", "
				+ this.obstacleStart + ", " + this.obstacleEnd);
			System.out.println("landings: " + this.landings.length + ", "
				+ this.landingStart + ", " + this.landingEnd);
		}
	}

	/**
	 * Ends a level after scene 5. It drops the level data and the in-game commands, then either
	 * leaves the bonus level through menuRequest 2 or opens the result dialog (scene 10) with
	 * rank, medal, stars and unlocking.
	 */
	private void finishLevel() {
		SoftKeys.remove(this.cmdPause);
		SoftKeys.remove(this.cmdQuit);
		this.obstacles = null;
		this.landings = null;
		this.scene = -1;
		System.gc();
		this.loadPending = false;
		if (this.bonusLevel) {
			this.exitPending = true;
			this.menuRequest = 2;
		} else {
			this.nextScene = 10;
			int goal = Cannonball.levelScoreGoals[this.levelIndex];
			// Example: level 0 (goal 2500) with 1800 points gives 5400/2500 = 2. Rank 3 or more
			// needs levelGoalMet, and texts 80..83 and medals 0..3 follow the rank.
			int rank = this.totalScore * 3 / goal;
			if (rank > 2 && !this.levelGoalMet) {
				rank = 2;
			}
			int textId;
			if (rank == 0) {
				textId = 80;
			} else if (rank == 1) {
				textId = 81;
			} else if (rank == 2) {
				textId = 82;
			} else {
				textId = 83;
			}
			String msg = Resources.text(textId);
			// The second line is text 86 when the goal was missed. Otherwise it is 84, followed by
			// 85 when this finish is on the newest open level.
			if (!this.levelGoalMet) {
				msg += "\\n" + Resources.text(86);
			} else if (this.levelIndex >= this.unlockedLevels
				&& this.unlockedLevels < 11) {
				msg += "\\n" + Resources.text(84);
				msg += "\\n" + Resources.text(85);
			} else {
				msg += "\\n" + Resources.text(84);
			}
			if (State.slot(3) == 0) {
				Sound.stop();
			}
			if (this.levelGoalMet) {
				this.musicId = -1;
				if (State.slot(3) == 0) {
					Sound.stop();
					Sound.playMusic(81, 1);
				}
			}
			int medal = rank;
			if (rank > 3) {
				medal = 3;
			}
			this.medalImage = this.medalImages[medal];
			int medalWidth = this.medalImage.getWidth();
			// The dialog is shifted right by the medal's width; paintGame draws the medal at the
			// lower left in scene 10.
			Dialog.open(20 + medalWidth, 20, Cannonball.WIDTH - 30 - medalWidth, Cannonball.HEIGHT - 40, 255, 1, null);
			Dialog.setText(msg);
			this.pendingSelect = 0;
			if (this.levelIndex != 12) {
				// Stars scale the score by levelMaxStars/goal with a cap, and meeting the goal
				// adds 3. Level 0 with 3000 points: 3000·2/2500 = 2 stars, plus 3 gives 5, stored
				// if above the old best.
				int stars = Math.min(
						this.totalScore * Cannonball.levelMaxStars[this.levelIndex] / goal,
						Cannonball.levelMaxStars[this.levelIndex]);
				int best = Math.max(stars + (this.levelGoalMet ? 3 : 0),
						this.bestScores[this.levelIndex]);
				this.bestScores[this.levelIndex] = best;
				// Only a goal met on the newest open level unlocks another one. Levels 0 and 1 set
				// the count to 1 and 2 directly.
				if (this.levelGoalMet
					&& this.levelIndex >= this.unlockedLevels
					&& this.unlockedLevels < 12) {
					this.unlockedLevels++;
					if (this.levelIndex == 0) {
						this.unlockedLevels = 1;
					}
					if (this.levelIndex == 1) {
						this.unlockedLevels = 2;
					}
				}
			}
		}
	}

	/**
	 * Leaves the result dialog: requests 1 from handleMenuRequest and marks the level as finished
	 * for showMenu.
	 */
	private void returnToMenu() {
		State.setSlot(7, 1);
		this.scene = -1;
		this.levelFinished = true;
		this.menuRequest = 1;
	}

	/**
	 * Argument counts per opcode. They must match the number of values updateWorld reads for each
	 * opcode, or both the scan in startLevel and the run in updateWorld lose step. Unknown opcodes
	 * take none.
	 */
	private int scriptArgCount(int op) {
		switch (op) {
		case 1:
			return 7;
		case 4:
			return 3;
		case 5:
			return 3;
		case 12:
			return 1;
		case 6:
			return 1;
		case 8:
			return 1;
		case 3:
			return 2;
		case 11:
			return 1;
		case 9:
			return 1;
		}
		return 0;
	}

	/**
	 * Handles one queued fire press outside dialogs: in scene 1 it launches, and in flight or a
	 * hit sequence it resets hitCount.
	 */
	private void handleSelect() {
		switch (this.scene) {
		case 1:
			this.launch();
			break;
		case 3:
		case 4:
			this.hitCount = 0;
		}
	}

	/**
	 * Tests the shot against one active obstacle or landing and applies its effect. Boxes are
	 * built from centres, and several types use a reduced or shifted box. A hit deactivates the
	 * entity so it reacts once; most hits also add score, start a hit sequence and restart the
	 * smoke.
	 */
	private void collide(Entity obstacle, int index) {
		int shotX = this.shot.x() - this.shot.width / 2;
		int shotY = this.shot.y() - this.shot.height / 2;
		int shotW = this.shot.width;
		int shotH = this.shot.height;
		int objX = obstacle.x() - obstacle.width / 2;
		int objY = obstacle.y() - obstacle.height / 2;
		int objW = obstacle.width;
		int objH = obstacle.height;
		switch (obstacle.type) {
		case 3:
			if (overlaps(shotX, shotY, shotW, shotH, objX, objY, objW, objH)) {
				obstacle.velX = this.shot.velX * 3 / 4;
				obstacle.accY = -800;
				obstacle.active = false;

				this.bonusScore += 100;
				this.bonusValue = 100;
				this.bonusY = Cannonball.HEIGHT -
					(obstacle.y() - this.cameraY) << 8;

				this.bonusTimer = 1000;

				if (State.slot(3) == 0) {
					Sound.playEffect(-1, 1);
				}
			}
			break;
		case 11:
			// Only the inner three quarters count, with a margin of 1/8 on each side.
			if (overlaps(shotX, shotY, shotW, shotH,
					objX + objW / 8, objY + objH / 8,
					objW * 3 / 4, objH * 3 / 4)) {
				this.hitCount++;
				obstacle.active = false;
				this.startSequence(1, 600);
				this.bonusScore += 600;
				this.resetPuffs();
				if (this.levelIndex == 2) {
					this.levelGoalMet = true;
				}
				if (State.slot(3) == 0) {
					Sound.playEffect(-1, 1);
				}
			}
			break;
		case 12:
			// The box runs from two thirds of a width left of the ball, and from twice its height
			// below the ball up to its top. Passing it only arms the lightning; updateWorld
			// decides the reward.
			if (overlaps(shotX, shotY, shotW, shotH,
					objX - objW * 2 / 3, objY - objH * 2,
					objW, objH * 3)) {
				this.targetX = obstacle.x();
				this.targetY = obstacle.y();
				this.targetHit = true;
				this.targetTimer = 0;
				this.targetHandled = false;
				obstacle.active = false;
			}
			break;
		case 13: {
			// Tested with the image width centred on x, not the entity width with its extra 50 px.
			int width = this.bonusImage.getWidth();
			if (overlaps(shotX, shotY, shotW, shotH,
					obstacle.x() - width / 2, objY, width, objH)) {
				this.hitCount++;
				obstacle.active = false;
				obstacle.accY = -1400;
				this.bonusFlash = 1500;
				this.bonusBall.active = true;
				this.startSequence(2, 700);
				this.bonusScore += 700;
				this.resetPuffs();
				if (this.levelIndex == 4) {
					this.levelGoalMet = true;
				}
				if (State.slot(3) == 0) {
					Sound.playEffect(-1, 1);
				}
			}
			break;
		}
		case 14:
			if (overlaps(shotX, shotY, shotW, shotH,
					objX + objW / 8, objY + objH / 8,
					objW * 3 / 4, objH * 3 / 4)) {
				this.hitCount++;

				obstacle.active = false;
				this.startSequence(5, 1000);
				this.bonusScore += 1000;
				obstacle.timer = 0;
				this.resetPuffs();
				if (this.levelIndex == 9) {
					this.levelGoalMet = true;
				}
				if (State.slot(3) == 0) {
					Sound.playEffect(-1, 1);
				}
			}
			break;
		case 16:
			// Only the lower third of the box counts. The hit adds 204800 to the shot's x speed
			// and throws a spark at 4/3 of that speed.
			if (overlaps(shotX, shotY, shotW, shotH,
					objX, objY + objH * 2 / 3,
					objW, objH / 3)) {
				this.hitCount++;
				this.shot.velX += 204800;
				obstacle.velY = 0;
				obstacle.accY = -1000;
				obstacle.active = false;
				this.spark.active = true;
				this.spark.posX = obstacle.posX;
				this.spark.posY = obstacle.posY;
				this.spark.velX = this.shot.velX * 4 / 3;
				this.spark.velY = 0;
				this.spark.accY = -700;

				this.startSequence(4, 900);
				this.bonusScore += 900;
				this.resetPuffs();
				if (this.levelIndex == 6) {
					this.levelGoalMet = true;
				}
				if (State.slot(3) == 0) {
					Sound.playEffect(-1, 1);
				}
			}
			break;
		case 21:
			if (overlaps(shotX, shotY, shotW, shotH, objX, objY, objW, objH)) {
				if (this.scene == 3) {
					// The landing x is shotX clamped between a quarter and a half of the station
					// width from its left edge.
					int landX = Math.max(Math.min(shotX, objX + objW / 2),
							objX + objW / 4);
					// landY is an absolute height of nine tenths of the station's height.
					int landY = objH * 9 / 10;
					this.shot.setPosition(landX, landY);
					this.land(600, 5, true);
					if (State.slot(3) == 0) {
						Sound.playEffect(-1, 1);
					}
				} else {
					this.resetPuffs();
					this.shot.velX = this.shot.velY =
						this.shot.accX = this.shot.accY = 0;
					this.shakeTimer = 400;
					this.boostHeld = false;
					this.shot.state = 4;
					if (this.landingScore == 0) {
						this.landingScore += 600;
						this.bonusValue = 600;
						this.bonusY = Cannonball.HEIGHT -
							(this.shot.y() - this.cameraY) << 8;
						this.bonusTimer = 1000;
					}
				}
				obstacle.active = false;
			}
			break;
		case 22: {
			int top = obstacle.y();
			// Only the front half of the shot is tested, against a band starting 15 + shotH/3
			// above the landing's y, with height objH - 15 - 2·shotH/3.
			if (overlaps(shotX + shotW / 2, shotY, shotW / 2, shotH,
					objX, top + 15 + shotH / 3,
					objW, objH - 15 - shotH * 2 / 3)) {
				this.shot.setPosition(objX - 5, top + objH * 9 / 14);
				obstacle.active = false;
				this.land(300, 6, true);
				if (State.slot(3) == 0) {
					Sound.playEffect(-1, 1);
				}
			}
			break;
		}
		case 23: {
			int top = obstacle.y();
			if (overlaps(shotX + shotW / 2, shotY, shotW / 2, shotH,
					objX, top + 11, objW, objH - 22)) {
				this.shot.setPosition(objX, top + objH / 2);
				obstacle.active = false;
				this.land(500, 6, true);
				if (this.levelIndex == 7) {
					this.levelGoalMet = true;
				}
				if (State.slot(3) == 0) {
					Sound.playEffect(-1, 1);
				}
			}
			break;
		}
		case 24:
			if (overlaps(shotX, shotY, shotW, shotH, objX, objY, objW, objH)) {
				// Sets a state bit (0..3) for each 14 px segment the shot overlaps; drawLandings
				// draws those segments lit.
				for (int part = 0; part < 4; part++) {
					if (overlaps(shotX, shotY, shotW, shotH,
							objX + part * 14, objY,
							this.bridgeImage.getWidth(), objH)) {
						obstacle.state |= 1 << part;
					}
				}
				obstacle.active = false;
				this.land(200, 4, true);
				if (State.slot(3) == 0) {
					Sound.playEffect(-1, 1);
				}
			}
			break;
		case 25:
			if (overlaps(shotX, shotY, shotW, shotH, objX, objY, objW, objH)) {
				obstacle.accY = -1400;
				// The pillar gets the smaller of a height-based speed and the shot's larger speed
				// component, minus a fifth of the shot's y speed. The shot loses half its x speed
				// and any upward motion.
				int push = Math.max(this.shot.velX, -this.shot.velY);
				obstacle.velY = Math.min((4 + this.random(4) + objY) * 51200, push)
						- this.shot.velY / 5;
				obstacle.active = false;
				this.shot.velX /= 2;
				this.shot.velY = Math.min(this.shot.velY, 0);
				obstacle.velX = (this.random(10) + 5) * this.shot.velX / 8;
				this.land(400, 2, false);
				if (this.levelIndex == 3) {
					this.levelGoalMet = true;
				}
				if (State.slot(3) == 0) {
					Sound.playEffect(-1, 1);
				}
			}
			break;
		case 26:
			if (overlaps(shotX, shotY, shotW, shotH, objX, objY, objW, objH)) {
				// In flight, the shot lands on the flag and both ride on at half the shot's speed
				// with drag -500. Otherwise the flag is pushed ahead with 3/5 of the speed and the
				// shot keeps 2/5.
				if (this.scene == 3) {
					this.shot.velX = this.shot.velX / 2;
					this.shot.accX = -500;
					this.shot.velY = this.shot.accY = 0;
					obstacle.velX = this.shot.velX;
					obstacle.accX = this.shot.accX;
					this.shot.setPosition(objX + obstacle.width / 2 + 3,
							objY + obstacle.height + this.shot.height + 1);
					this.land(700, 7, false);
					if (this.levelIndex == 10) {
						this.levelGoalMet = true;
					}
					if (State.slot(3) == 0) {
						Sound.playEffect(-1, 1);
					}
				} else {
					obstacle.velX = this.shot.velX * 3 / 5;
					obstacle.accX = -300;
					this.shot.velX = this.shot.velX * 2 / 5;
					this.shot.velY = Math.min(this.shot.velY, 0);

					this.shot.state = 4;
				}
				obstacle.active = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Open-interval box test, so edges that only touch do not overlap. overlaps(0,0,10,10,
	 * 10,0,5,5) is false because 0 > 10 - 10 fails.
	 */
	private static boolean overlaps(int x1, int y1, int w1,
		int h1, int x2, int y2, int w2, int h2) {
		if (x1 > x2 - w1 && x1 < x2 + w2
				&& y1 > y2 - h1 && y1 < y2 + h2) {
			return true;
		}
		return false;
	}

	/**
	 * Slot 3 at 0 means sound on, the same condition each sound call in this class checks.
	 */
	protected final void applySound() {
		Sound.setOn(State.slot(3) == 0);
	}

	/**
	 * Shows menu kind 1 (replay) or 2 (continue) as scene 7, with matching soft keys and wrapped
	 * text. Logo and footer are loaded here when the full image set has not loaded them.
	 */
	private void showMenu(int kind) {
		if (this.menuLogo == null) {
			this.menuLogo = Resources.image(75);
		}
		if (this.menuFooter == null) {
			this.menuFooter = Resources.image(-1);
		}
		this.menuKind = kind;
		State.setSlot(7, 1);
		if (kind == 1) {
			SoftKeys.add(this.cmdReplay, null);
			SoftKeys.add(this.cmdMenu, null);

			this.menuLines = Dialog.wrap(Resources.text(101), Cannonball.WIDTH - 10, this.fontCurrent);
		} else if (kind == 2) {
			SoftKeys.add(this.cmdContinue, null);
			SoftKeys.add(this.cmdMenu, null);
			if (this.levelFinished) {
				this.menuLines = Dialog.wrap(Resources.text(98), Cannonball.WIDTH - 10, this.fontCurrent);
			} else {
				this.menuLines = Dialog.wrap(Resources.text(99), Cannonball.WIDTH - 10, this.fontCurrent);
			}
		}
		this.scene = 7;
	}

	/**
	 * Reacts to a new State value. 5 and 8 show the menus. 6 shows the continue menu after a
	 * queued level, or else returns to state 4, ending the MIDlet first after the bonus level. 9
	 * starts or resumes play depending on slot 7, and 10 queues the bonus level.
	 */
	public final void stateEntered() {
		this.menuRequest = 0;
		switch (State.get()) {
		case 5:
			this.showMenu(2);
			break;
		case 6:
			if (!this.loadPending) {
				if (this.exitPending) {
					this.notifyDestroyed();
				}
				State.set(4);
				break;
			}
			this.showMenu(2);
			break;
		case 7:
			break;
		case 9:
			this.levelFinished = false;
			if (State.slot(7) == 4) {
				this.startFirstLevel();
				this.loadPending = true;
				this.exitPending = false;
			}
			if (State.slot(7) == 3) {
				this.resumeDialog();
				return;
			}
			break;
		case 8:
			this.showMenu(1);
			break;
		case 10:
			this.scene = -1;
			this.nextScene = 0;
			this.levelReady = false;
			this.levelIndex = 12;
		}
	}

	/**
	 * Queues level 1 for loading on the next stepGame and adds the in-game soft keys.
	 */
	private void startFirstLevel() {
		this.scene = -1;
		this.nextScene = 0;
		this.levelReady = false;

		this.levelIndex = 1;
		SoftKeys.add(this.cmdPause, null);
		SoftKeys.add(this.cmdQuit, null);
	}

	/**
	 * Restores play: reopens the dialog that was showing with its saved geometry and text, or
	 * closes it, then re-adds the soft keys and restarts the level's music.
	 */
	private void resumeDialog() {
		State.setSlot(7, 0);
		if (Dialog.shown) {
			Dialog.open(Dialog.x, Dialog.y, Dialog.width, Dialog.height, Dialog.grey, Dialog.frame,
				Dialog.font);
			Dialog.setText(Dialog.text);
		} else {
			Dialog.close();
		}
		SoftKeys.add(this.cmdPause, null);
		SoftKeys.add(this.cmdQuit, null);
		if (State.slot(3) == 0) {
			Sound.playMusic(this.musicId, -1);
		}
	}

	/**
	 * Runs a pending request once. 1 removes all eight commands, hands back with 1, stops sound
	 * and drops the level data. 2 removes all commands but cmdConfirm and hands back with 2. The
	 * request is then cleared.
	 */
	public final void handleMenuRequest() {
		switch (this.menuRequest) {
		case 0:
			break;
		case 1:
			SoftKeys.remove(this.cmdPause);
			SoftKeys.remove(this.cmdMenu);
			SoftKeys.remove(this.cmdBack);
			SoftKeys.remove(this.cmdContinue);
			SoftKeys.remove(this.cmdConfirm);
			SoftKeys.remove(this.cmdQuit);
			SoftKeys.remove(this.cmdRetry);
			SoftKeys.remove(this.cmdReplay);
			MainMenu.handBack(1);
			if (State.slot(3) == 0) {
				Sound.stop();
			}
			this.obstacles = null;
			this.landings = null;
			System.gc();
			break;
		case 2:
			SoftKeys.remove(this.cmdPause);
			SoftKeys.remove(this.cmdBack);
			SoftKeys.remove(this.cmdRetry);
			SoftKeys.remove(this.cmdContinue);
			SoftKeys.remove(this.cmdMenu);
			SoftKeys.remove(this.cmdQuit);
			SoftKeys.remove(this.cmdReplay);
			MainMenu.handBack(2);
			if (State.slot(3) == 0) {
				Sound.stop();
			}
		}
		this.menuRequest = 0;
	}

	/**
	 * Draws the current scene. Game scenes draw back to front: sky and ground, the behind layers,
	 * the shot, the cannon near the start, then the front layers and the HUD. Scene 4 adds the
	 * sequence box, scene 11 its dialog and the bonus level its frame.
	 */
	public final void paintGame(Graphics graphics, boolean bool) {
		graphics.setClip(0, 0, Cannonball.WIDTH, Cannonball.HEIGHT);
		switch (this.scene) {
		case 0:
			if (this.loadTotal == 0) {
				return;
			}
			graphics.setColor(7169638);
			graphics.fillRect(0, 0, Cannonball.WIDTH, Cannonball.HEIGHT);
			// With WIDTH 176 the inside of the bar is 164 px, so 36 of 72 steps fill 82 px.
			int barWidth =
				this.loadProgress
					* (Cannonball.WIDTH - 2 * 5 - 2) / this.loadTotal;
			graphics.setColor(16777215);
			graphics.drawRect(5, Cannonball.HEIGHT - 5 - 4,
				Cannonball.WIDTH - 2 * 5 - 1, 4);
			graphics.setColor(16771910);
			graphics.fillRect(5 + 1, Cannonball.HEIGHT - 5 - 3, barWidth, 3);
			break;
		case 3:
		case 5:
		case 1:
		case 4:
		case 11:
			if (!this.resourcesLoaded || !this.levelReady) {
				return;
			}
			// Sequence step 1 replaces the whole frame with white.
			if (this.scene != 4 || this.sequenceStep != 1) {
				if (this.shakeTimer > 0) {
					graphics.translate(2 * (this.random(3) - 1),
						2 * (this.random(3) - 1));
				}
				this.drawBackground(graphics);
				this.drawObstacles(graphics, true);
				this.drawLandings(graphics, true);
				this.drawPlayer(graphics);
				// The hill and cannon are drawn only while cameraX is below 60.
				if (this.cameraX < 60) {
					this.drawCannon(graphics);
				}
				this.drawObstacles(graphics, false);
				this.drawLandings(graphics, false);
				if (!this.bonusLevel) {
					this.drawHud(graphics);
				}
			} else {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, Cannonball.WIDTH, Cannonball.HEIGHT);
			}
			if (this.scene == 4) {
				if (this.sequenceStep == 2 || this.sequenceStep == 3) {
					// A 51 by 56 box, centred horizontally, at four fifths of the height minus 56
					// but never above y 15. The image is inset equally on the top and left.
					int boxX = (Cannonball.WIDTH - 51) / 2;
					int boxY = Cannonball.HEIGHT * 4 / 5 - 56;
					boxY = boxY < 15 ? 15 : boxY;

					graphics.setColor(16777215);
					graphics.fillRect(boxX + 1, boxY + 1, 49, 54);
					graphics.setColor(6579300);
					graphics.drawRect(boxX, boxY, 50, 55);
					Image image;
					if (this.sequenceStep == 3
						&& (image = this.stageImages[this.sequenceKind]) != null) {
						int inset = (51 - image.getWidth()) / 2;
						graphics.drawImage(image, boxX + inset,
							boxY + inset,
							Graphics.TOP | Graphics.LEFT);
					}
					this.drawNumber(graphics, this.sequenceValue, Cannonball.WIDTH / 2,
						boxY - 1,
						Graphics.BOTTOM | Graphics.HCENTER);
				}
				// This is the only place sequenceDone becomes true, which lets stepGame() advance
				// the sequence.
				this.sequenceDone = true;
			}
			if (this.scene == 11) {
				State.dialogDrawn = true;
				Dialog.turnPage(0);
				Dialog.paint(graphics);
			}
			if (this.bonusLevel) {
				this.drawBonusFrame(graphics);
			}
			break;
		case 7:
			this.drawMenu(graphics);
			break;
		case 9:
			this.drawBackground(graphics);
			this.drawCannon(graphics);

			State.dialogDrawn = true;
			Dialog.turnPage(0);
			Dialog.paint(graphics);
			break;
		case 10:
			this.drawBackground(graphics);

			State.dialogDrawn = true;

			Dialog.turnPage(0);
			Dialog.paint(graphics);
			graphics.drawImage(this.medalImage, 10, Cannonball.HEIGHT - 5,
				Graphics.BOTTOM | Graphics.LEFT);
			break;
		case 13:
			graphics.setClip(0, 0, Cannonball.WIDTH, Cannonball.HEIGHT);
			graphics.setColor(0);
			graphics.fillRect(0, 0, Cannonball.WIDTH, Cannonball.HEIGHT);
			graphics.setColor(254, 254, 254);
			graphics.drawString(Resources.text(95), Cannonball.WIDTH / 2, Cannonball.HEIGHT / 2,
				Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void drawMenu(Graphics graphics) {
		graphics.setColor(109, 102, 102);
		graphics.fillRect(0, 0, Cannonball.WIDTH, Cannonball.HEIGHT);
		if (this.menuLogo != null) {
			graphics.drawImage(this.menuLogo, Cannonball.WIDTH / 2, 0, Graphics.TOP
					| Graphics.HCENTER);
		}
		graphics.setColor(255, 255, 255);
		// Reads menuLogo's height, so the logo must be loaded; showMenu loads it when missing.
		int y = this.menuLogo.getHeight() + 15;
		graphics.setFont(this.fontCurrent);
		int line;
		if (this.menuKind == 1) {
			for (line = 0; line < this.menuLines.length; line++) {
				graphics.drawString(this.menuLines[line], Cannonball.WIDTH / 2, y,
						Graphics.TOP | Graphics.HCENTER);
				y += this.fontCurrent.getHeight();
			}
		}
		if (this.menuKind == 2) {
			for (line = 0; line < this.menuLines.length; line++) {
				graphics.drawString(this.menuLines[line], Cannonball.WIDTH / 2, y,
						Graphics.TOP | Graphics.HCENTER);
				y += this.fontCurrent.getHeight();
			}
			if (this.menuFooter != null) {
				graphics.drawImage(this.menuFooter, Cannonball.WIDTH / 2, y,
						Graphics.TOP | Graphics.HCENTER);
				y += this.menuFooter.getHeight();
			}
			graphics.drawString(Resources.text(97), Cannonball.WIDTH / 2, y,
					Graphics.TOP | Graphics.HCENTER);
		}
		graphics.setClip(0, 0, Cannonball.WIDTH, Cannonball.HEIGHT);
	}

	/**
	 * Draws sky, ground tiles, grass and road, scrolled by the camera. roadY is the screen y of
	 * world height 0, and the sky is painted upward from the horizon line above the grass.
	 */
	private void drawBackground(Graphics graphics) {
		int roadY = Cannonball.HEIGHT + this.cameraY;
		int grassY = roadY - this.roadTile.getHeight();
		int horizonY = grassY;
		if (this.grassTile != null) {
			horizonY -= this.grassTile.getHeight();
		}
		// sky: two gradients of 48 bands, 4 pixels each, then a solid top
		int color = (this.skyTopColor[0] << 16) + (this.skyTopColor[1] << 8) + this.skyTopColor[2];
		// Per-channel steps packed into one int, so one subtraction per band changes all three
		// channels. With the default colours, (192, 240, 240) to (0, 144, 240) gives steps 4, 2
		// and 0, and 48 bands end exactly on the mid colour.
		int colorStep = ((this.skyTopColor[0] - this.skyMidColor[0]) / 48 << 16)
				+ ((this.skyTopColor[1] - this.skyMidColor[1]) / 48 << 8)
				+ (this.skyTopColor[2] - this.skyMidColor[2]) / 48;
		// Pixels of gradient below the screen bottom, rounded down to whole bands. Those bands are
		// skipped and the colour is advanced as if they had been drawn.
		int hidden = (horizonY - Cannonball.HEIGHT) / 4 * 4;
		int band = 0;
		if (0 < hidden) {
			band = hidden;
			color -= colorStep * (hidden / 4);
		}
		// Stops after 48 bands (192 px) or at the top of the screen.
		for (; band < 192 && horizonY - band > 0; band += 4) {
			int bandY = horizonY - band;
			graphics.setColor(color);
			graphics.fillRect(0, bandY - 4, Cannonball.WIDTH, 4);
			color -= colorStep;
		}
		int upperColor = (this.skyMidColor[0] << 16) + (this.skyMidColor[1] << 8) + this.skyMidColor[2];
		int upperStep = ((this.skyMidColor[0] - this.skyBottomColor[0]) / 48 << 16)
				+ ((this.skyMidColor[1] - this.skyBottomColor[1]) / 48 << 8)
				+ (this.skyMidColor[2] - this.skyBottomColor[2]) / 48;
		int upperBand = 192;
		if (192 < hidden) {
			upperBand = hidden;
			upperColor -= upperStep * ((hidden - 192) / 4);
		}
		for (; upperBand < 384 && horizonY - upperBand > 0; upperBand += 4) {
			int bandY = horizonY - upperBand;
			graphics.setColor(upperColor);
			graphics.fillRect(0, bandY - 4, Cannonball.WIDTH, 4);
			upperColor -= upperStep;
		}
		int topHeight;
		// Higher than 384 px above the horizon the sky is the flat bottom colour.
		if ((topHeight = horizonY - 384) > 0) {
			graphics.setColor(this.skyBottomColor[0], this.skyBottomColor[1],
					this.skyBottomColor[2]);
			graphics.fillRect(0, 0, Cannonball.WIDTH, topHeight);
		}
		int grassWidth = this.grassTile != null ? this.grassTile.getWidth() : 2;
		int roadWidth = this.roadTile.getWidth();
		// Grass scrolls at 1/7 of the camera speed and the road at full speed. The ground tiles
		// above them do not scroll.
		int grassX = -(this.cameraX / 7 % grassWidth);
		int roadX = -(this.cameraX % roadWidth);
		for (int tileX = 0; tileX < Cannonball.WIDTH; tileX += this.groundTileA
				.getWidth()) {
			graphics.drawImage(this.groundTileA, tileX, horizonY,
					Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(this.groundTileB, tileX + 33,
					horizonY - this.groundTileA.getHeight(),
					Graphics.BOTTOM | Graphics.LEFT);
		}
		if (this.grassTile != null) {
			for (; grassX < Cannonball.WIDTH; grassX += grassWidth) {
				graphics.drawImage(this.grassTile, grassX, grassY,
						Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		for (; roadX < Cannonball.WIDTH; roadX += roadWidth) {
			graphics.drawImage(this.roadTile, roadX, roadY,
					Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Draws the shot's sprite for its state and direction, the smoke puffs, fireballs around the
	 * shot while smoke lasts, and the sparks.
	 */
	private void drawPlayer(Graphics graphics) {
		int x = this.shot.x();
		int y = Cannonball.HEIGHT - this.shot.y();

		int vratio = 0;
		if (this.shot.velX != 0) {
			// 100*velY/velX. Larger values pick lower frames and values below -10 pick frames 4..6.
			// Example: velY = velX/2 gives 50, frame 2.
			vratio = 100 * this.shot.velY / this.shot.velX;
		}
		int frame = 3;
		if (vratio > 30) {
			frame = 2;
		}
		if (vratio > 60) {
			frame = 1;
		}
		if (vratio > 200) {
			frame = 0;
		}
		if (vratio < -10) {
			frame = 4;
		}
		if (vratio < -60) {
			frame = 5;
		}
		if (vratio < -200) {
			frame = 6;
		}
		Image sprite = null;
		// Flying states use the seven direction frames; states 3, 4 and 7 have fixed sprites, and
		// states 5 and 6 are drawn clipped below.
		if (this.shot.state == 1 || this.shot.state == 2) {
			sprite = this.shotFramesB[frame];
			// In state 1 the sprite alternates between the two frame sets every 200 of its timer.
			if (this.shot.state == 1 && (this.shot.timer / 200 & 1) == 0) {
				sprite = this.shotFramesA[frame];
			}
		}
		if (this.shot.state == 3) {
			sprite = this.shotReadyImage;
		} else if (this.shot.state == 4) {
			sprite = this.shotFireImage;
		} else if (this.shot.state == 7) {
			sprite = this.shotBarrelImage;
		}
		if (sprite != null) {
			graphics.drawImage(sprite, x
				- this.cameraX, y + this.cameraY,
				Graphics.VCENTER | Graphics.HCENTER);
		}
		// State 5 draws the barrel sprite clipped 10 px short at the bottom, then restores the
		// previous clip.
		if (this.shot.state == 5) {
			Image barrel = this.shotBarrelImage;

			int barrelClipX = graphics.getClipX();
			int barrelClipY = graphics.getClipY();
			int barrelClipWidth = graphics.getClipWidth();
			int barrelClipHeight = graphics.getClipHeight();

			int barrelX = x - this.cameraX + 4;
			int barrelY = y + this.cameraY;

			graphics.setClip(
				barrelX - barrel.getWidth() / 2,
				barrelY - barrel.getHeight() / 2,
				barrel.getWidth(),
				barrel.getHeight() - 10);

			graphics.drawImage(barrel, barrelX, barrelY,
				Graphics.VCENTER | Graphics.HCENTER);

			graphics.setClip(barrelClipX, barrelClipY,
				barrelClipWidth, barrelClipHeight);
		}
		// State 6 draws frame 4 shifted 6 px right inside a clip of its own size, then the flash
		// image 11 px right without the clip.
		if (this.shot.state == 6) {
			Image shotBase = null;
			if ((this.shot.timer / 200 & 1) == 0) {
				shotBase = this.shotFramesA[4];
			} else {
				shotBase = this.shotFramesB[4];
			}

			int shotClipX = graphics.getClipX();
			int shotClipY = graphics.getClipY();
			int shotClipWidth = graphics.getClipWidth();
			int shotClipHeight = graphics.getClipHeight();

			int shotBaseX = x - this.cameraX;
			int shotBaseY = y + this.cameraY;

			graphics.setClip(
				shotBaseX - shotBase.getWidth() / 2,
				shotBaseY - shotBase.getHeight() / 2,
				shotBase.getWidth(),
				shotBase.getHeight());

			graphics.drawImage(shotBase, shotBaseX + 6, shotBaseY,
				Graphics.VCENTER | Graphics.HCENTER);

			graphics.setClip(shotClipX, shotClipY,
				shotClipWidth, shotClipHeight);

			graphics.drawImage(this.shotFlashImage, shotBaseX + 11, shotBaseY,
				Graphics.VCENTER | Graphics.HCENTER);
		}
		boolean drawSmoke = false;
		for (int idx = 0; idx < 10; idx++) {
			if (this.puffTimer[idx] > 0) {
				// Three phases of about 333 ms: timer 900 gives phase 2 and puffImageA, 500 gives
				// phase 1 and puffImageB, and 200 gives phase 0. Timers of 1000 or more, from
				// land(), give phase 3 or 4 and draw nothing yet, though they still count as
				// smoke.
				int phase = this.puffTimer[idx] * 3 / 1000;
				Image image = null;
				if (phase == 1) {
					image = this.puffImageB;
				} else if (phase == 0 || phase == 2) {
					image = this.puffImageA;
				}
				if (image != null) {
					graphics.drawImage(image, this.puffX[idx]
							- this.cameraX,
							Cannonball.HEIGHT -
									(this.puffY[idx] >> 10) +
											this.cameraY,
							Graphics.VCENTER | Graphics.HCENTER);
				}
				drawSmoke = true;
			}
		}
		if (drawSmoke) {
			for (int idx = 0; idx < this.puffCount; idx++) {
				// Fireballs land up to 7 px from the shot through random(), so drawing also
				// advances the seed.
				int worldX =
					this.shot.x() + this.shot.width / 2
						+ this.random(15) - 7;
				int worldY =
					this.shot.y() + this.random(15) - 7;
				int screenX = worldX - this.cameraX;
				int screenY =
					Cannonball.HEIGHT -
							worldY + this.cameraY;
				graphics.drawImage(this.fireballImage, screenX, screenY,
						Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		for (int idx = 0; idx < 5; idx++) {
			if (this.sparks[idx].active) {
				int screenX =
					this.sparks[idx].x() - this.cameraX;
				int screenY =
					Cannonball.HEIGHT -
						this.sparks[idx].y() + this.cameraY;
				graphics.drawImage(this.fireballImage, screenX, screenY,
						Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Draws one layer (behind or front) of the obstacle window, right to left, so entries further
	 * left cover those to their right. The lightning appears only on the front layer; the spark
	 * and bonusBall are drawn on every call.
	 */
	private void drawObstacles(Graphics graphics, boolean behind) {
		if (this.targetHit && !behind) {
			// During a hit sequence the bolt uses a seed taken from the shot's y and the game seed
			// is put back. Since updateWorld does not run in scene 4, the bolt keeps one shape and
			// game randomness is untouched.
			int savedSeed = this.seed;
			if (this.scene == 4) {
				this.seed = this.shot.posY;
			}
			int startX = this.targetX - this.cameraX;
			int startY = Cannonball.HEIGHT - this.targetY
					+ this.cameraY;
			graphics.setColor(16776960);
			int endX = startX + this.random(9);
			int endY = startY + 30;
			int midX = (startX + endX >> 1) + this.random(9) - 4;
			int midY = (startY + endY >> 1) + this.random(9) - 4;
			int forkX = endX + midX >> 1;
			int forkY = endY + midY >> 1;
			int forkEndX = forkX + this.random(15) - 7;
			int forkEndY = forkY + this.random(15) - 7;
			graphics.drawLine(startX, startY, midX, midY);
			graphics.drawLine(midX, midY, endX, endY);
			graphics.drawLine(forkX, forkY, forkEndX, forkEndY);
			graphics.drawLine(startX + 1, startY, midX + 1, midY);
			graphics.drawLine(midX + 1, midY, endX + 1, endY);
			graphics.drawLine(forkX + 1, forkY, forkEndX + 1, forkEndY);
			if (this.scene == 4) {
				this.seed = savedSeed;
			}
		}
		for (int idx = this.obstacleEnd - 1; idx >= this.obstacleStart; idx--) {
			Entity obstacle;
			if ((obstacle = this.obstacles[idx]).behind == behind) {
				int screenX = obstacle.x() - this.cameraX;
				int screenY =
					Cannonball.HEIGHT -
							obstacle.y() + this.cameraY;
				int type = obstacle.type;
				int timer = obstacle.timer;
				Image image = null;
				switch (type) {
				case 2:
					image = this.obstacleImage;
					break;
				case 3:
					// Wings alternate every 400 of the timer; a knocked bird, with accY set, uses
					// the hit sprite.
					image = ((timer / 400 & 1) == 0 ? this.birdImage : this.birdFlapImage);
					if (obstacle.accY != 0) {
						image = this.birdHitImage;
					}
					break;
				case 11: {
					screenX -= this.birdImage.getWidth();
					screenY -= this.birdImage.getHeight();
					// Each bird bobs on a triangle wave: |50000 - (timer·13 mod 100000)| runs
					// 0..50000, scaled to 0..2 bird heights. Masking to 24 bits keeps timer·17
					// within int range, and the different multipliers and flap periods keep the
					// three birds out of step.
					int bob1 =
						Math.abs(50000 - (timer & 16777215) * 13 % 100000)
							* this.birdImage.getHeight() * 1000 / 1000
							/ 25000;
					int bob2 =
						Math.abs(50000 - (timer & 16777215) * 15 % 100000)
							* this.birdImage.getHeight() * 1000 / 1000
							/ 25000;
					int bob3 =
						Math.abs(50000 - (timer & 16777215) * 17 % 100000)
							* this.birdImage.getHeight() * 1000 / 1000
							/ 25000;
					Image image1 = ((timer / 400 & 1) == 0 ? this.birdImage : this.birdFlapImage);
					Image image2 = ((timer / 450 & 1) == 0 ? this.birdImage : this.birdFlapImage);
					Image image3 = ((timer / 490 & 1) == 0 ? this.birdImage : this.birdFlapImage);
					graphics.drawImage(image1, screenX, screenY + bob1,
							Graphics.LEFT | Graphics.VCENTER);
					graphics.drawImage(image2, screenX +
							this.birdImage.getWidth() / 2,
							screenY + bob2,
							Graphics.LEFT | Graphics.VCENTER);
					graphics.drawImage(image3, screenX +
							this.birdImage.getWidth(),
							screenY + bob3,
							Graphics.LEFT | Graphics.VCENTER);
					break;
				}
				case 12:
					image = this.ballImage;
					break;
				case 13:
					if (obstacle.active) {
						image = this.bonusImage;
						if (this.bonusFlashA != null) {
							graphics.drawImage((timer / 400 & 1) == 0 ? this.bonusFlashA : this.bonusFlashB,
									screenX - 3, screenY + 7,
									Graphics.RIGHT | Graphics.TOP);
						}
					}
					// A grey line from the object to world height -10, 50 px to its right.
					graphics.setColor(8355711);
					graphics.drawLine(screenX, screenY, screenX + 50,
							Cannonball.HEIGHT + 10 + this.cameraY);
					break;
				case 14: {
					image = this.targetImageA;
					// Three ropes run from the head image to the target's top. The target sways by
					// up to a quarter of its width each way, and once hit it falls by
					// timer·(timer+100)/10000 px, for example 110 px at timer 1000.
					int ropeTop = screenY - obstacle.height / 2 - this.targetHeadImage.getHeight() + 2;
					graphics.drawImage(this.targetHeadImage, screenX, ropeTop,
							Graphics.HCENTER | Graphics.BOTTOM);
					int ropeLeft = screenX - this.targetHeadImage.getWidth() / 2 + 1;
					int ropeMid = screenX;
					int ropeRight = screenX + this.targetHeadImage.getWidth() / 2 - 1;
					graphics.setColor(6246207);
					screenX += (Math.abs(5000 - (timer & 16777215) * 7 % 10000) - 2500)
							* image.getWidth() / 10000;
					graphics.drawLine(ropeLeft, ropeTop, screenX, screenY + obstacle.height / 2);
					graphics.drawLine(ropeMid, ropeTop, screenX, screenY + obstacle.height / 2);
					graphics.drawLine(ropeRight, ropeTop, screenX, screenY + obstacle.height / 2);
					if (!obstacle.active) {
						screenY += timer * (timer + 100) / 10000;
					}
					break;
				}
				case 16:
					image = this.sparkImage;
					if (obstacle.active) {
						int leftX = screenX - this.sparkImage.getWidth() / 2 + 9;
						int rightX = leftX + 4;
						int lineY = screenY - this.sparkImage.getHeight() / 2 + 1;
						// Fuse lines grow and shrink between 0 and 12 px every 500 of the timer.
						int length = Math.abs(250 - (timer & 16777215) % 500) / 20;
						graphics.setColor(4144959);
						graphics.drawLine(leftX, lineY, leftX - length, lineY);
						graphics.drawLine(rightX, lineY, rightX + length, lineY);
					}
					break;
				default:
					break;
				}
				if (image != null) {
					graphics.drawImage(image, screenX, screenY,
							Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
		// The knocked-free spark draws only its fuse lines, each one px longer than on a resting
		// spark.
		if (this.spark != null && this.spark.active) {
			int screenX = this.spark.x() - this.cameraX;
			int screenY =
				Cannonball.HEIGHT -
						this.spark.y() + this.cameraY;
			int timer = this.spark.timer;
			int leftX =
				screenX
					- this.sparkImage.getWidth() / 2 + 10;
			int rightX = leftX + 1;
			int lineY =
				screenY - this.sparkImage.getHeight() / 2 + 1;
			int length =
				Math.abs(250 - (timer & 16777215) % 500)
					/ 20 + 1;
			graphics.setColor(4144959);
			graphics.drawLine(leftX, lineY, leftX - length,
					lineY);
			graphics.drawLine(rightX, lineY, rightX + length,
					lineY);
		}
		if (this.bonusBall != null && this.bonusBall.active) {
			int screenX =
				this.bonusBall.x() - this.cameraX;
			int screenY =
				Cannonball.HEIGHT -
						this.bonusBall.y() + this.cameraY;
			// The flash alternates on the shot's timer, not the ball's.
			Image image = ((this.shot.timer / 400 & 1) == 0 ? this.bonusFlashA : this.bonusFlashB);
			graphics.drawImage(image, screenX - 3, screenY + 7,
					Graphics.RIGHT | Graphics.TOP);
			graphics.drawImage(this.bonusImage, screenX, screenY,
					Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * Draws one layer of the landing window, right to left; images are anchored at their bottom
	 * centre.
	 */
	private void drawLandings(Graphics graphics, boolean behind) {
		for (int idx = this.landingEnd - 1; idx >= this.landingStart;
				idx--) {
			Entity landing;
			if ((landing = this.landings[idx]).behind == behind) {
				int screenX = landing.x() - this.cameraX;
				int screenY =
					Cannonball.HEIGHT -
							landing.y() + this.cameraY;
				int type = landing.type;
				Image image = null;
				switch (type) {
				case 21:
					image = this.stationImage;
					break;
				case 22: {
					image = this.slopeImageA;
					// A two-tone post 15 px long under the left edge, the same 15 px loadLevel
					// raised this slope by.
					int postX = screenX - 1;
					int postY = screenY;
					graphics.setColor(8092539);
					graphics.drawLine(postX, postY, postX,
							postY + 15);
					graphics.setColor(5921370);
					graphics.drawLine(postX + 1, postY, postX + 1,
							postY + 15);
					break;
				}
				case 23: {
					image = this.slopeImageB;
					int postX =
						screenX
							+ (image.getWidth() + 1)
									/ 2 - 1;
					int postY = screenY;
					graphics.setColor(8092539);
					graphics.drawLine(postX, postY, postX,
							postY + 20 + 5);
					graphics.setColor(5921370);
					graphics.drawLine(postX + 1, postY, postX + 1,
							postY + 20 + 5);
					int backX = postX - (image.getWidth() - 3);
					postY -= 11;
					graphics.setColor(8092539);
					graphics.drawLine(backX, postY, backX,
							postY + 20 + 5);
					graphics.setColor(5921370);
					graphics.drawLine(backX + 1, postY, backX + 1,
							postY + 20 + 5);
					break;
				}
				case 24: {
					int width = landing.width;
					for (int part = 3; part >= 0; part--) {
						Image image1 = this.bridgeImage;
						// Bit part of state marks a segment the shot touched; segments sit 14 px
						// apart, hence width = image width + 42.
						if ((landing.state & 1 << part) > 0) {
							image1 = this.bridgeLitImage;
						}
						graphics.drawImage(image1, screenX
								- width / 2 +
								part * 14, screenY,
								Graphics.BOTTOM
										| Graphics.LEFT);
					}
					break;
				}
				case 25:
					image = this.pillarImage;
					break;
				case 26:
					image = this.flagImage;
					break;
				default:
					break;
				}
				if (image != null) {
					graphics.drawImage(image, screenX, screenY,
							Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
		}
	}

	/**
	 * Draws the hill, 4 rows of 3 tiles overlapping by 2 px, the horizon strip on top, and the
	 * barrel as a shaded 30 by 10 px rectangle turned to the aim around a pivot 15 px from the
	 * world's left edge.
	 */
	private void drawCannon(Graphics graphics) {
		int x0 = -this.cameraX;
		int y0 = Cannonball.HEIGHT + this.cameraY;
		for (int row = 0; row < 4; row++) {
			int x1 = x0;
			for (int col = 0; col < 3; col++) {
				Image image = this.hillTile;
				// The alternate tile falls on columns 0, 1, 0 and 2 in rows 0 to 3.
				if (col % 3 == (row + row * 2 / 3) % 3) {
					image = this.hillTileAlt;
				}
				graphics.drawImage(image, x1, y0, Graphics.BOTTOM |
						Graphics.LEFT);
				x1 += this.hillTile.getWidth() - 2;
			}
			y0 -= this.hillTile.getHeight();
		}
		graphics.drawImage(this.horizonImage, x0, y0, Graphics.BOTTOM |
				Graphics.LEFT);
		int pivotHeight =
			this.hillTile.getHeight() * 4 +
			this.horizonImage.getHeight() + 16;

		int direction = this.angle * 4096 / 262144;

		int alongX = Cannonball.cos(direction) * 30;
		int alongY = Cannonball.sin(direction) * 30;
		int acrossX = Cannonball.sin(direction) * 5;
		int acrossY = Cannonball.cos(direction) * 5;

		int pivotX = 15 - this.cameraX;
		int pivotY = Cannonball.HEIGHT - pivotHeight +
				this.cameraY;

		// Screen y grows downward, so the y parts are subtracted. The back and front corners lie 5
		// px to one side of the barrel's axis, at the pivot and 30 px along; the far corner is 10
		// px across from the front one.
		int backCornerX = pivotX - acrossX / 65536;
		int backCornerY = pivotY - acrossY / 65536;

		int frontCornerX = pivotX + (alongX - acrossX) / 65536;
		int frontCornerY = pivotY - (alongY + acrossY) / 65536;

		int farCornerX = pivotX + (alongX + acrossX) / 65536;
		int farCornerY = pivotY - (alongY - acrossY) / 65536;
		int edgeX = farCornerX - frontCornerX;
		int edgeY = farCornerY - frontCornerY;

		int lineFrontX = frontCornerX;
		int lineFrontY = frontCornerY;
		int lineBackX = backCornerX;
		int lineBackY = backCornerY;
		int gradR = 255;
		int gradG = 255;
		int gradB = 255;
		// Both edge components are non-negative for directions from 0 to 1024 units, which the
		// angle limits keep, so the sweep only ever steps +1. steps is 10 to 14 px, and the colour
		// drops by 255/steps per line, for example 25 for 10 steps.
		int steps = Math.abs(edgeX) + Math.abs(edgeY);

		int stepR = -255 / steps;
		int stepG = -255 / steps;
		int stepB = -255 / steps;
		// sweep a shaded line across the barrel, darkening as it goes
		for (int n = 0; n < steps; n++) {
			graphics.setColor(gradR, gradG, gradB);

			gradR += stepR;
			gradG += stepG;
			gradB += stepB;

			graphics.drawLine(lineFrontX, lineFrontY, lineBackX, lineBackY);

			// The cross product of the edge direction with what remains to the far corner picks an
			// x or a y step, Bresenham-style. This keeps the sweep on the straight line toward the
			// far corner.
			int restX = farCornerX - lineFrontX;
			int restY = farCornerY - lineFrontY;
			int cross1 = edgeX * restY;
			int cross2 = restX * edgeY;

			if (cross1 < cross2) {
				lineFrontX++;
				lineBackX++;
			} else if (cross1 > cross2) {
				lineFrontY++;
				lineBackY++;
			} else if (restX > restY) {
				lineFrontX++;
				lineBackX++;
			} else {
				lineFrontY++;
				lineBackY++;
			}
		}
		graphics.drawImage(this.aimImage, pivotX, pivotY + 6,
				Graphics.VCENTER | Graphics.HCENTER);
	}

	private void drawNumber(Graphics graphics, int value, int x,
		int y, int anchor) {
		int divisor = 1;
		boolean started = false;
		// Unless LEFT is set, the width is measured first: place grows by 10 until a single digit
		// remains, and divisor keeps that place for drawing. Each digit takes its image width plus
		// 1. value must not be negative, since a negative digit would index digitImages below 0.
		if ((anchor & Graphics.LEFT) == 0) {
			int width = 0;
			int place = 1;
			int rest = value;
			while (place > 0) {
				int digit;
				if ((digit = rest / place) >= 10) {
					divisor = place *= 10;
					continue;
				}
				if (digit > 0 || place == 1) {
					started = true;
				}
				if (started) {
					width += this.digitImages[digit].getWidth() + 1;
					rest -= digit * place;
				}
				place /= 10;
			}
			if ((anchor & Graphics.RIGHT) > 0) {
				x -= width;
			}
			if ((anchor & Graphics.HCENTER) > 0) {
				x -= width / 2;
			}
		}
		int height = this.digitImages[0].getHeight();
		if ((anchor & Graphics.BOTTOM) > 0) {
			y -= height;
		}
		if ((anchor & Graphics.VCENTER) > 0) {
			y -= height / 2;
		}
		// Example: value 305 centred. Measuring ends with divisor 100 and width 3·(w+1), so x
		// moves left by half of that; the loop then draws 3, 0 and 5, the 0 because started is
		// already true.
		while (divisor > 0) {
			int digit;
			if ((digit = value / divisor) >= 10) {
				divisor *= 10;
				continue;
			}
			if (digit > 0 || divisor == 1) {
				started = true;
			}
			if (started) {
				graphics.drawImage(this.digitImages[digit], x,
						y, Graphics.TOP | Graphics.LEFT);
				x += this.digitImages[digit].getWidth() + 1;
				value -= digit * divisor;
			}
			divisor /= 10;
		}
	}

	/**
	 * Right-aligns the score 5 px from the right edge with room for five digits and gives the rest
	 * to the fuel bar. The fill is inset 2 px and turns red while boosting.
	 */
	private void drawHud(Graphics graphics) {
		int scoreLeft = Cannonball.WIDTH - 5 - 3
				- (this.digitImages[0].getWidth() + 1) * 5;
		int barWidth = scoreLeft - 5;
		this.drawNumber(graphics, this.totalScore, Cannonball.WIDTH - 5, 5, Graphics.TOP
				| Graphics.RIGHT);
		graphics.setColor(0);
		graphics.drawRect(5, 5, barWidth, 5);
		// Example: fuel 2000 of 4000 gives half the outline's width.
		int fuelWidth = this.fuel * barWidth / 4000;
		graphics.setColor(16777215);
		if (this.shot.state == 1) {
			graphics.setColor(16711680);
		}
		graphics.fillRect(7, 7, fuelWidth - 4 + 1, 2);

		if (this.bonusTimer > 0) {
			// The popup is drawn at x 30 with its bottom at bonusY >> 8.
			this.drawNumber(graphics, this.bonusValue, 30, this.bonusY >> 8,
					Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Black 14 px bars at top and bottom with thin side rails and small corner ticks, drawn over
	 * the bonus level.
	 */
	private void drawBonusFrame(Graphics graphics) {
		graphics.setColor(0);
		graphics.drawRect(0, 14, 1, Cannonball.HEIGHT - 28 - 1);
		graphics.drawRect(Cannonball.WIDTH - 2, 14, 1, Cannonball.HEIGHT - 28 - 1);
		graphics.fillRect(0, 0, Cannonball.WIDTH, 14);
		graphics.fillRect(0, Cannonball.HEIGHT - 14, Cannonball.WIDTH, 14);
		graphics.drawLine(2, 14, 5, 14);
		graphics.drawLine(2, 15, 2, 17);
		graphics.drawLine(Cannonball.WIDTH - 3, 14, Cannonball.WIDTH - 6, 14);
		graphics.drawLine(Cannonball.WIDTH - 3, 15, Cannonball.WIDTH - 3, 17);
		graphics.drawLine(2, Cannonball.HEIGHT - 14 - 1, 5, Cannonball.HEIGHT - 14 - 1);
		graphics.drawLine(2, Cannonball.HEIGHT - 14 - 2, 2, Cannonball.HEIGHT - 14 - 4);
		graphics.drawLine(Cannonball.WIDTH - 3, Cannonball.HEIGHT - 14 - 1,
				Cannonball.WIDTH - 6, Cannonball.HEIGHT - 14 - 1);
		graphics.drawLine(Cannonball.WIDTH - 3, Cannonball.HEIGHT - 14 - 2,
				Cannonball.WIDTH - 3, Cannonball.HEIGHT - 14 - 4);
	}

	// linear congruential generator; returns a value in 0..range-1
	private int random(int range) {
		this.seed = -1644122275 * this.seed - 1644122275;
		// Uses the low 16 bits of the new seed. range·bits stays below 2^32 for range up to 65536,
		// and >>> reads it unsigned, so the result is 0..range-1 even when the int product is
		// negative. Range 100 with low bits 32768 gives 50.
		return range * (this.seed & 65535) >>> 16;
	}

	/**
	 * Table lookup with 4096 units per turn and 1024 per quadrant: quadrants 1 and 3 read the
	 * table backwards, and 2 and 3 negate. Units 1536 falls in quadrant 1 and returns
	 * sineTable[511]. Adding 4096 keeps the quadrant right for units down to -4096.
	 */
	public static final int sin(int units) {
		int quadrant = (4096 + units) * 4 / 4096 & 3;
		int index = units & 1023;
		switch (quadrant) {
		case 0:
			return sineTable[index];
		case 1:
			return sineTable[1023 - index];
		case 2:
			return -sineTable[index];
		case 3:
			return -sineTable[1023 - index];
		default:
			return 0;
		}
	}

	/**
	 * Cosine: sin taken a quarter turn (1024 units) ahead.
	 */
	public static final int cos(int units) {
		return Cannonball.sin(units + 1024);
	}

	/**
	 * Only queues input. In game mode (stage -1), fire, up and down increment the pending
	 * counters; in intro stages other than 3, any key sets skipPressed. Presses during a scene
	 * change are ignored.
	 */
	public final void keyPressed(int keyCode, int gameAction) {
		if (this.scene != this.nextScene) {
			return;
		}
		int type = this.keyKind(keyCode, gameAction);
		if (this.stage == -1) {
			if (type == 1) {
				this.pendingSelect++;
				// Fire held in flight keeps boostHeld set until the key-release handler clears
				// it. The press time goes into the three-slot recentTaps window, oldest first.
				if (this.scene == 3 || this.scene == 4) {
					this.boostHeld = true;
					int slot;
					for (slot = 0; slot < this.recentTaps.length - 1; slot++) {
						this.recentTaps[slot] = this.recentTaps[slot + 1];
					}
					this.recentTaps[slot] = System.currentTimeMillis();
				}
			}
			if (type == 2) {
				this.pendingUp++;
			}
			if (type == 3) {
				this.pendingDown++;
			}
		} else if (this.stage != 3) {
			this.skipPressed = true;
		}
	}

	/**
	 * Releasing fire ends the boost; the next stepGame tick moves the shot from state 1 to 2.
	 */
	public final void keyReleased(int keyCode, int gameAction) {
		if (this.keyKind(keyCode, gameAction) == 1) {
			this.boostHeld = false;
		}
	}

	/**
	 * Maps soft-key commands to requests. Menu in states 5, 6 and 8 returns to state 4; retry,
	 * continue, replay and quit request 1; back and pause request 2.
	 */
	public final void commandAction(Command command) {
		if ((State.get() == 5
			|| State.get() == 6
			|| State.get() == 8) && command == this.cmdMenu) {
			State.set(4);
		}
		if (command == this.cmdRetry || command == this.cmdContinue
				|| command == this.cmdReplay || command == this.cmdQuit) {
			this.menuRequest = 1;
		}
		if (command == this.cmdBack || command == this.cmdPause) {
			if (this.boostHeld) {
				// Simulates the fire release, so boostHeld does not stay set after leaving for
				// the menu.
				this.keyReleased(Canvas.KEY_NUM5, Canvas.FIRE);
			}
			this.menuRequest = 2;
		}
	}

	/**
	 * Classifies a key as 1 fire, 2 up, 3 down or -1 other, by key code or by game action.
	 */
	private int keyKind(int keyCode, int gameAction) {
		int kind = -1;

		// If a key matches more than one test, the later test wins.
		if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
			kind = 1;
		}
		if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			kind = 2;
		}
		if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			kind = 3;
		}

		return kind;
	}
}
