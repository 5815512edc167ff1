/*
 * Race state lives entirely in static fields shared by the canvas's methods. resetRace returns
 * those fields to their starting values, with some choices depending on the mode held in
 * gameState2. It then calls prepareRace, and calls refreshView only after the camera and scale
 * fields are set. insertVisibleSprite fills per-segment draw lists, ordered by position, and
 * collision lists, indexed by a segment number taken relative to segmentBase[0].
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
	private static int[] intTable;
	private static byte[] byteTable;
	static int gameState2;
	static boolean finished;
	static int[] results;
	static int distance;
	private static int scale;
	private static long elapsedTime;
	private static int targetScale;
	private static int lastScale;
	private static int smoothScale;
	private static int lastDifficulty;
	private static int totalA;
	private static boolean bonusActive;
	private static int[] bonusValues;
	private static int comboCount;
	private static int comboTimer;
	private static int shakeTimer;
	private static boolean shaking;
	private static int roadOffset;
	static int baseSpeed;
	private static int page;
	private static int frameCounter;
	private static int cameraOffsetX;
	private static int cameraOffsetY;
	private static int cameraSegment;
	private static int cameraPosition;
	private static int cameraLane;
	private static int cameraTilt;
	private static int steerTimer;
	static int scrollX;
	static int scrollY;
	static int hitTimer;
	static int horizon;
	private static int driftLeft;
	private static int initialFuel;
	private static int fuel;
	private static int driftRight;
	private static int initialNitro;
	private static int nitro;
	private static int part;
	static int keyState;
	static int segmentCount;
	static int startDelay;
	static boolean boostDefault;
	private static int speedFactor;
	/**
	 * segmentBase[0] is subtracted from a sprite's segment to get the index into the per-segment
	 * count and sprite arrays below.
	 */
	private static int[] segmentBase;
	private static short[] segmentSpriteCounts;
	private static Sprite2[][] segmentSprites;
	private static short[] collidableCounts;
	private static Sprite2[][] collidableSprites;
	static Sprite2 player;
	static Sprite2 aiCar;
	static boolean boost;
	static int cameraLimit;
	static Sprite2 ghostCar;
	static Sprite2[] rivals;
	static int difficulty2;
	private static int pickupCount;
	static long raceTime;
	private static int points;
	private static int pointsShown;
	private static int pointsBonus;
	static boolean finishedLap;
	private static int timeLimit;
	static int overtakes;
	static boolean goalReached;
	private static int bestEn;
	private static String msg;
	private static int touchStartX;
	private static int touchStartY;
	private static boolean bossActive;
	static boolean aiCarEnabled;
	private static int finishDelay;
	private static boolean crashed;

	// Adds an active sprite to the draw list of its segment, sorted by position,
	// and to the collision list when its type takes part in collisions.
	private static void insertVisibleSprite(Sprite2 sprite) {
		if (!sprite.active) {
			return;
		}
		int segment;
		// The relative index wraps around the track. For example, with segmentBase[0] 10, sprite
		// segment 2 and segmentCount 12, the index is -8 + 12 = 4.
		if ((segment = sprite.segment - segmentBase[0]) < 0) {
			segment += segmentCount;
		}
		// Relative segments 0 to 6 are taken whole. Segment 7 is taken only for sprites whose
		// position is below cameraPosition. isVisible must also agree.
		if ((segment < 7 || segment == 7 && sprite.position < cameraPosition) && sprite.isVisible(segment)) {
			short count = segmentSpriteCounts[segment];
			Sprite2[] sprites = segmentSprites[segment];
			int insertAt = 0;
			// When the segment's draw list is already full, the sprite is left out of it.
			if (count < sprites.length) {
				// Skips past entries whose position is greater or equal, so the list stays in
				// descending position order and ties keep their arrival order. Positions [900,
				// 500, 100] with a new 500 give insertAt 2.
				for (; insertAt < count && sprites[insertAt].position >= sprite.position; insertAt++) {}
				for (int i = count; i > insertAt; i--) {
					sprites[i] = sprites[i - 1];
				}
				sprites[insertAt] = sprite;
				segmentSpriteCounts[segment]++;
			}
			// Only types 0 and 4 enter the collision list, and this step does not depend on the
			// draw-list branch above.
			if (sprite.type == 0 || sprite.type == 4) {
				collidableSprites[segment][collidableCounts[segment]] = sprite;
				collidableCounts[segment]++;
			}
		}
	}

	private static void resetRace() {
		baseSpeed = 128;
		page = 1080;
		part = 0;
		crashed = false;
		finished = false;
		msg = null;
		for (int i = 0; i < 2; i++) {
			rivals[i].active = false;
		}
		// In mode 3, aiCar and ghostCar keep their current active flag, and the ghost is not
		// reinitialised further down.
		if (aiCarEnabled && gameState2 != 3) {
			aiCar.active = false;
		}
		if (bossActive && gameState2 != 3) {
			ghostCar.active = false;
		}
		player.place(0, segmentCount - 1, 1023, 0);
		player.speed = 0;
		player.turn = 0;
		player.active = true;
		Sprite2.crashCount = 0;
		Sprite2.lastHit = -1;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		cameraSegment = player.segment;
		// The camera starts 640 units behind the player.
		cameraPosition = player.position - 640;
		cameraLane = player.lane;
		cameraTilt = 0;
		scrollX = 0;
		scrollY = 0;
		// the camera sits behind the player and may fall into the previous segment
		if (cameraPosition < 0) {
			cameraPosition += 1024;
			// Example: a player position of 300 gives -340, which becomes 684 in the previous
			// segment. Segment 0 wraps to segmentCount - 1.
			if (--cameraSegment < 0) {
				cameraSegment += segmentCount;
			}
		}
		driftLeft = 0;
		driftRight = 0;
		horizon = 120;
		scale = 1024;
		distance = 0;
		points = 0;
		pointsShown = 0;
		pointsBonus = 0;
		finishedLap = false;
		cameraLane = player.lane;
		boost = boostDefault;
		cameraLimit = 16384;
		// Rows 0 to 2 get a limit of 30 and the other rows 20, scaled by speedFactor / 128. A
		// speedFactor of 256 gives 60 and 40. Column 0 is then copied from column 1.
		for (int i = 0; i < 7; i++) {
			if (i < 3) {
				Sprite2.speedLimits[i][1] = 30 * speedFactor >> 7;
			} else {
				Sprite2.speedLimits[i][1] = 20 * speedFactor >> 7;
			}
			Sprite2.speedLimits[i][0] = Sprite2.speedLimits[i][1];
		}
		if (bossActive && gameState2 != 3) {
			Sprite2.initGhost();
		}
		// Mode 4 fixes difficulty2 at 1 and mode 3 at 0. Every other mode uses startDelay. bestEn
		// starts from the same value.
		if (gameState2 == 4) {
			difficulty2 = 1;
		} else if (gameState2 == 3) {
			difficulty2 = 0;
		} else {
			difficulty2 = startDelay;
		}
		bestEn = difficulty2;
		// Runs after difficulty2, bestEn and the speed limits are set, and before the timers and
		// results are cleared.
		prepareRace();
		elapsedTime = 0L;
		for (int i = 0; i < results.length; i++) {
			results[i] = 0;
		}
		player.state = 0;
		Sprite2.lap = 1;
		if (gameState2 == 4) {
			timeLimit = 20;
		}
		if (gameState2 == 3) {
			// In mode 3 the player is placed again after prepareRace, overriding the earlier
			// placement, and starts with state -1 and raceTime 0.
			player.place(0, segmentCount - 1, -7168, 0);
			player.pace = 68266;
			raceTime = 0L;
			player.state = -1;
		}
		pickupCount = 0;
		bonusActive = false;
		for (int i = 0; i < 1; i++) {
			bonusValues[i] = 0;
		}
		comboCount = 0;
		comboTimer = 0;
		fuel = initialFuel;
		nitro = initialNitro;
		driftLeft = 0;
		driftRight = 0;
		Sprite2.resetAll();
		shakeTimer = 0;
		shaking = false;
		// All scale trackers start equal to the 1024 set earlier, so target, smoothed and last
		// values agree on the first frame.
		targetScale = scale;
		smoothScale = scale;
		lastScale = scale;
		lastDifficulty = difficulty2;
		totalA = Config.state;
		frameCounter = 0;
		// Called only after every camera, scroll and scale field has its starting value.
		refreshView();
		overtakes = 0;
		hitTimer = 0;
		steerTimer = 0;
		Sprite2.hitCount = 0;
		Sprite2.bonusCount = 0;
		goalReached = false;
		touchStartX = -1;
		touchStartY = -1;
		finishDelay = 0;
	}
}
