import javax.microedition.lcdui.Graphics;

/**
 * A car on the looping track: the player (type 0), the opponent that stands for the rest of the
 * field (1), a traffic car (2) or a parked car (4). A car sits in a segment (1024 units long, one
 * unit = 1 cm) at position 0..1023 and lane, its distance from the road's centre line; speed is in
 * metres per second, 4.12 fixed point, so (km/h << 12) * 10 / 36. The race calls, per frame:
 * steer / control / record (driver), move (motion), keepOnRoad (walls), play (contact with the
 * player); the renderer calls isVisible, update (shadow) and draw. The player marks the HUD
 * sections it changes in GameCanvas.dirtyFlags (speedometer 0x1000, lap 0x200), which the HUD
 * clears once it has drawn them.
 */
final class Car {
    /** Lateral speed of full steering, units per second, reached from 100 km/h on. */
    private static final int STEER = 800;
    private static final int FULL_STEER_SPEED = 113777;
    /** Braking, 80 km/h per second. */
    private static final int BRAKE = 91022;
    /** A traffic car hit this much faster than it goes wrecks the player: 60 km/h. */
    private static final int CRASH_SPEED = 68266;
    private static final int LENGTH = 400;
    /** Fall acceleration, units per second squared, and the vertical speed a crest must throw. */
    private static final int GRAVITY = 2000;
    private static final int LIFT = 300;

    /** The player's gear, 1 up; gear g spans gearSpeeds[g - 1] to gearSpeeds[g]. */
    static int gear = 1;
    /** Time left of the slow-down after a knock, which the camera zoom decays over. */
    static int slowdownTime;
    /** Type of the car the player is touching, -1 none. */
    static int targetIndex = -1;
    /** Touches between the player and another car, and opponents passed, this race. */
    static int hitCount;
    static int bonusCount;
    /** Speed bonus in km/h of the opponent by the number of cars ahead of it (row 6: 6 or more). */
    static int[][] speedLimits = new int[7][2];
    /** Allocated by the race loader; no car rule reads it. */
    static int[][] slots;
    /** The six lane tables of the player's car record; no car rule reads them. */
    static byte[][] laneBytes;
    /** Player's body (variant chosen in the garage), its shadow, its brake light, its effects. */
    static Sprite carSprite;
    static Sprite shadowSprite;
    static Sprite lightSprite;
    static Sprite effectSprite;

    int type;
    /** -1 rolling start at pace, 0 driving, 1 running out after the finish, 2 duel opponent. */
    int mode;
    boolean active;
    /**
     * Car record: [6] cruise speed of a computer driver in km/h, [9] acceleration in 0.1 km/h
     * per second, [10] and [11] the effect animations.
     */
    short[] values;
    int[] gearSpeeds;
    int trackWidth;
    int friction;
    int[] sectionLengths = new int[4];
    int startLimit;
    int maxSpeed;
    byte pitch;

    int lap;
    int segment;
    int position;
    int lane;
    int speed;
    int sideSpeed;
    /** Height above the road, and the car's vertical speed in units per second. */
    int altitude;
    private int climb;
    int lastLap;
    int lastSegment;
    int pace;
    /** Time left during which the car touches nobody. */
    int shield;
    int bumpTimer;
    boolean braking;
    boolean crashed;
    boolean drifting;
    /** Drift angle, signed, 0 when the car grips. */
    int slip;
    /** Speed from which the player is told of top speed. */
    int topSpeed;
    boolean hitLeft;
    boolean hitRight;
    /** A wall was touched this frame after not being touched the frame before. */
    boolean hitActive;
    /** The opponent's count of cars ahead of it. */
    int lapIndex;
    /** Camera preset, -1 = no HUD. */
    int viewMode;
    private int anim;
    private int sx;
    private int sy;
    private int groundY;
    private int scale;

    Car(int type) {
        this.type = type;
    }

    void copyFrom(Car car) {
        values = new short[car.values.length];
        System.arraycopy(car.values, 0, values, 0, values.length);
        gearSpeeds = car.gearSpeeds;
        trackWidth = car.trackWidth;
    }

    /** Puts the car at position of segment in lap (position may leave the segment), centred. */
    void place(int lap, int segment, int position, int shield) {
        this.lap = lap;
        this.segment = segment;
        this.position = 0;
        this.shield = shield;
        lane = 0;
        advance(position);
        lastLap = this.lap;
        lastSegment = this.segment;
    }

    /** Puts the car d units ahead of car, on the other half of the road. */
    void start(Car car, int d) {
        lap = car.lap;
        segment = car.segment;
        position = car.position;
        advance(d);
        lane = car.lane < 0 ? GameCanvas.cellWidth >> 1 : -(GameCanvas.cellWidth >> 1);
        speed = car.speed;
    }

    /** Moves d units along the track; crossing into segment 0 starts a lap. */
    void advance(int d) {
        position += d;
        for (; position >= 1024; position -= 1024) {
            if (++segment >= GameCanvas.lastCommand2) {
                segment = 0;
                lap++;
            }
        }
        for (; position < 0; position += 1024) {
            if (--segment < 0) {
                segment = GameCanvas.lastCommand2 - 1;
                lap--;
            }
        }
        if (mode == -1 && lap > 0) {
            mode = 0;
        }
        if (type == 0 && lap != lastLap) {
            GameCanvas.dirtyFlags |= 0x200;
        }
    }

    /** Signed distance along the track to car, laps counted: positive when this car is ahead. */
    int distanceTo(Car car) {
        int segments = (lap - car.lap) * GameCanvas.lastCommand2 + segment - car.segment;
        return segments * 1024 + position - car.position;
    }

    /** This car's lead over the player. */
    int remaining() {
        return distanceTo(GameCanvas.playerSprite);
    }

    /** The player's driver: down or 8 brakes, left/right or 4/6 steer; the car speeds up by itself. */
    void steer(int dt) {
        byte[] keys = GameCanvas.keyStates;
        int dir = 0;
        braking = false;
        if (GameCanvas.firstRun2) {
            braking = true;
            mode = speed > 0 ? 1 : 0;
        } else if (mode == -1) {
            speed = pace;
        } else {
            braking = keys[12] > 0 || keys[9] > 0;
            dir = keys[13] > 0 || keys[5] > 0 ? -1 : keys[14] > 0 || keys[7] > 0 ? 1 : 0;
        }
        if (braking) {
            brake(dt);
        } else if (mode != -1) {
            accelerate(dt);
        }
        sideSpeed = dir * STEER * Math.min(speed, FULL_STEER_SPEED) / FULL_STEER_SPEED;
        // Steering into a curve at speed drifts: the slip angle builds and the car loses a
        // sixteenth of its speed a second.
        drifting = dir * GameCanvas.mapIndex[segment] < 0 && speed > FULL_STEER_SPEED;
        int step = dt >> 2;
        if (drifting) {
            slip = dir < 0 ? Math.max(slip - step, -256) : Math.min(slip + step, 256);
            speed -= speed * dt >> 16;
        } else {
            slip = slip > 0 ? Math.max(slip - step, 0) : Math.min(slip + step, 0);
        }
        int last = gearSpeeds.length - 1;
        for (gear = 1; gear < last && speed >= gearSpeeds[gear]; gear++) {
        }
        topSpeed = gearSpeeds[last] * 15 / 16;
        GameCanvas.dirtyFlags |= 0x1000;
    }

    /** Speeds up by the car's acceleration, to its top speed. */
    void accelerate(int dt) {
        speed += values[9] * dt / 36;
        int top = cruise();
        if (speed > top) {
            speed = top;
        }
    }

    private void brake(int dt) {
        if ((speed -= BRAKE * dt >> 12) < 0) {
            speed = 0;
        }
    }

    /** Top speed: the last gear's for the player, the record's cruise speed for a driver. */
    private int cruise() {
        if (type == 0) {
            return gearSpeeds[gearSpeeds.length - 1];
        }
        int kmh = values[6];
        if (type == 1) {
            kmh += speedLimits[Math.min(lapIndex, 6)][0];
        }
        return (kmh << 12) * 10 / 36;
    }

    /** Computer driving: keeps its lane, eases off in curves, up to a third in the sharpest. */
    private void drive(int dt) {
        int target = cruise();
        target -= target * Math.abs(GameCanvas.mapIndex[segment]) >> 8;
        if (braking = speed > target) {
            brake(dt);
            if (speed < target) {
                speed = target;
            }
        } else {
            accelerate(dt);
            if (speed > target) {
                speed = target;
            }
        }
    }

    /** Traffic: once gone or two segments behind the player, it comes back out of sight ahead. */
    void control(int dt) {
        Car player = GameCanvas.playerSprite;
        if (!active || distanceTo(player) < -2048) {
            start(player, 9 << 10);
            lane = DataReader.random(0, 2) == 0 ? lane : -lane;
            speed = cruise();
            active = true;
        }
        drive(dt);
    }

    /**
     * The opponent. Passed and three segments behind, it comes back ten segments ahead as the
     * next car of the field, until none is left ahead of it (not in a duel).
     */
    void record(int dt) {
        if (!active) {
            return;
        }
        Car player = GameCanvas.playerSprite;
        if (GameCanvas.gameState2 != 4 && lapIndex > 0 && distanceTo(player) < -3072) {
            lapIndex--;
            bonusCount++;
            start(player, 10 << 10);
            speed = player.speed * 3 / 4;
        }
        drive(dt);
    }

    /** Moves the car along the track and sideways for a frame of dt, and through the air. */
    void move(int dt) {
        if (!active) {
            return;
        }
        lastLap = lap;
        lastSegment = segment;
        anim += dt;
        bumpTimer = Math.max(bumpTimer - dt, 0);
        shield = Math.max(shield - dt, 0);
        int side = sideSpeed;
        if (type == 0) {
            slowdownTime = Math.max(slowdownTime - dt, 0);
            // A curve pushes the driven car outwards (a positive curve bends left), half as hard
            // while it drifts.
            if (mode != -1) {
                side += GameCanvas.mapIndex[segment] * speed / (drifting ? 81920 : 40960);
            }
        }
        lane += side * dt >> 12;
        // Grounded, the car climbs with the road; where the road falls away faster than a lift
        // speed, it flies on and falls until it meets the road again.
        int roadClimb = (int) ((long) speed * 100 * DataReader.sin(GameCanvas.mapData[segment]) >> 24);
        if (altitude > 0 || climb - roadClimb > LIFT) {
            altitude += (climb - roadClimb) * dt >> 12;
            climb -= GRAVITY * dt >> 12;
            if (altitude <= 0) {
                altitude = 0;
                climb = roadClimb;
            }
        } else {
            climb = roadClimb;
        }
        advance((int) ((long) speed * dt * 100 >> 24));
    }

    /**
     * Walls at the road's edges (narrowed by the segment's trim bits): the car stops there and a
     * new touch costs an eighth of its speed. The player wrecks on a segment that cannot be
     * driven (tile code 0x8xxx) when it is not in the air, and meets the segment's flag or cone.
     */
    void keepOnRoad() {
        int half = GameCanvas.cellWidth;
        // Half the car's width: trackWidth is its width << 12 (one metre without a record).
        int width = trackWidth != 0 ? trackWidth >> 13 : 100;
        int bits = GameCanvas.levelBytes[segment];
        int unit = (half << 1) / GameCanvas.byteValue;
        int left = (bits >> 2 & 3) * unit - half + width;
        int right = half - (bits >> 4 & 3) * unit - width;
        if (left > right) {
            left = width - half;
            right = half - width;
        }
        boolean touching = hitLeft || hitRight;
        hitLeft = lane < left;
        hitRight = lane > right;
        if (hitLeft) {
            lane = left;
        } else if (hitRight) {
            lane = right;
        }
        if (hitActive = (hitLeft || hitRight) && !touching) {
            speed -= speed >> 3;
            if (type == 0) {
                GameCanvas.queueEffect(1228, 2, 0, 1);
            }
        }
        if (type == 0 && !crashed && altitude == 0 && (GameCanvas.itemData[segment] & 0xf000) == 0x8000) {
            crash();
        }
        if (type == 0 && segment != lastSegment) {
            meetItem(width);
        }
    }

    /**
     * The flag (tile code 0x1xxx) or cone (0x4xxx) of the segment the player has just entered:
     * GameCanvas.hoverX or hoverY names it for the challenge, and a standing one the car passes
     * within its width of is knocked down (state 1), after which it is no longer drawn.
     */
    private void meetItem(int width) {
        int code = GameCanvas.itemData[segment];
        int key = code & 0x7ff;
        int slot;
        int[] states;
        if ((code & 0xf000) == 0x1000 && (slot = GameCanvas.indexOfKeyF(key)) >= 0) {
            states = GameCanvas.frameCounts;
            GameCanvas.hoverX = slot;
        } else if ((code & 0xf000) == 0x4000 && (slot = GameCanvas.indexOfKeyH(key)) >= 0) {
            states = GameCanvas.cueIndices;
            GameCanvas.hoverY = slot;
        } else {
            return;
        }
        if (states[slot] == 0 && Math.abs(lane - GameCanvas.enemyData[key]) < 2 * width) {
            states[slot] = 1;
        }
    }

    /**
     * Contact with the player. The car behind drops to the speed of the one in front less an
     * eighth, and both are pushed apart sideways; running into a traffic car 60 km/h faster than
     * it goes wrecks the player.
     */
    void play() {
        Car player = GameCanvas.playerSprite;
        int gap = distanceTo(player);
        int side = lane - player.lane;
        int width = 200;
        if (shield > 0 || altitude > 0 || player.altitude > 0 || gap <= -LENGTH || gap >= LENGTH
                || side <= -width || side >= width) {
            if (targetIndex == type) {
                targetIndex = -1;
            }
            return;
        }
        if (targetIndex != type) {
            targetIndex = type;
            hitCount++;
            GameCanvas.queueEffect(1228, 3, 2, 1);
        }
        if (type == 2 && gap > 0 && player.speed - speed > CRASH_SPEED) {
            player.crash();
            return;
        }
        Car back = gap > 0 ? player : this;
        Car front = gap > 0 ? this : player;
        if (back.speed > front.speed) {
            back.speed = front.speed - (front.speed >> 3);
        }
        back.bumpTimer = 2048;
        slowdownTime = 4096;
        int push = ((side >= 0 ? width : -width) - side) / 2;
        lane += push;
        player.lane -= push;
    }

    /** Wrecks the player: the race goes to the crash sequence (state 96), then to the respawn. */
    private void crash() {
        crashed = true;
        speed = 0;
        sideSpeed = 0;
        GameCanvas.frozen = true;
        GameCanvas.finishTimer = 10240;
        GameCanvas.openScreen(96, 95);
    }

    /** Clears what the car was doing: knocks, sliding, braking, flying, wall contact. */
    void resetMotion() {
        bumpTimer = 0;
        sideSpeed = 0;
        slip = 0;
        drifting = false;
        braking = false;
        altitude = 0;
        climb = 0;
        hitLeft = hitRight = hitActive = false;
    }

    /**
     * Projects the car through point rel of the frame's projection (relative segment rel) and
     * keeps its screen place; true when it is in front of the near plane and near the screen.
     */
    boolean isVisible(int rel) {
        int nx = GameCanvas.levelFlags[rel];
        int ny = GameCanvas.heights[rel];
        int depth = GameCanvas.costTable[rel] + (ny * position >> 12) - (nx * lane >> 12);
        if (depth < 500) {
            return false;
        }
        int x = GameCanvas.listY[rel] + (nx * position >> 12) + (ny * lane >> 12);
        int z = GameCanvas.listH[rel] + (GameCanvas.colOffsets[rel] * position >> 12);
        int s = (GameCanvas.baseSpeed << 12) / depth;
        sx = 88 + (x * s >> 12);
        groundY = GameCanvas.angle - (z * s >> 12);
        sy = groundY - (altitude * s >> 12);
        // Full size at the player's distance from the camera, smaller further off.
        scale = Math.min(4096, (640 + GameCanvas.angleBase << 12) / depth);
        return sx > -88 && sx < 264;
    }

    /** Draws the player's shadow on the road, under every car of its segment. */
    void update() {
        if (type == 0) {
            shadowSprite.drawModule(GameCanvas.screenGraphics, 0, sx, groundY, 0);
        }
    }

    /**
     * The player: animation 0 of its body (step 0 straight, 1 steering, 2 drifting; mirrored to
     * the left), the brake light, and the effect animation values[10] while it speeds up or
     * values[11] while it drifts or scrapes a wall. The opponent: scaled copies in image slot 0,
     * slot 1 when as near as the player. Traffic: slot 2, slot 3 while it brakes.
     */
    void draw() {
        Graphics g = GameCanvas.screenGraphics;
        int flip = slip < 0 || slip == 0 && sideSpeed < 0 ? 1 : 0;
        if (type == 0) {
            int step = Math.min(drifting ? 2 : sideSpeed != 0 ? 1 : 0, carSprite.getFrameType(0) - 1);
            carSprite.drawPiece(g, 0, step, sx, sy, flip);
            if (braking) {
                lightSprite.drawModule(g, 0, sx, sy, 0);
            }
            boolean skid = drifting || hitLeft || hitRight;
            if (speed > 0 && (skid || speed < gearSpeeds[gearSpeeds.length - 1])) {
                int effect = skid ? values[11] : values[10];
                int n = (anim >> 9) % effectSprite.getFrameType(effect);
                effectSprite.drawPiece(g, effect, n, sx, sy, flip);
            }
        } else if (type == 1) {
            GameCanvas.drawSprite(scale >= 4096 ? 1 : 0, scale, sx, sy, 0);
        } else if (type == 2) {
            GameCanvas.drawSprite(braking ? 3 : 2, scale, sx, sy, 0);
        }
    }

    void release() {
        active = false;
        values = null;
        gearSpeeds = null;
        sectionLengths = null;
    }

    /** Sets up the opponent at the start: the starting rank's cars ahead, the nearest one beside. */
    static void initGhost() {
        Car ghost = GameCanvas.ghostCar;
        int ahead = GameCanvas.defaultDifficulty;
        ghost.lapIndex = Math.max(ahead - 1, 0);
        ghost.start(GameCanvas.playerSprite, ahead > 0 ? 512 : -512);
        ghost.speed = 0;
        ghost.mode = 0;
        ghost.shield = 0;
        ghost.active = GameCanvas.gameState2 != 4;
    }

    /** Clears the shared knock state and every car's motion (race start, respawn). */
    static void resetAll() {
        slowdownTime = 0;
        targetIndex = -1;
        Car[] cars = {GameCanvas.playerSprite, GameCanvas.aiCar, GameCanvas.ghostCar};
        for (int i = 0; i < cars.length; i++) {
            if (cars[i] != null) {
                cars[i].resetMotion();
            }
        }
    }

    /** Runs the cars' engine animations while they wait on the grid. */
    static void updateAll(int dt) {
        Car[] cars = {GameCanvas.playerSprite, GameCanvas.aiCar, GameCanvas.ghostCar};
        for (int i = 0; i < cars.length; i++) {
            if (cars[i] != null) {
                cars[i].anim += dt;
            }
        }
    }

    /**
     * Plays sound id (looped or once) unless channel 0, the only one, is busy: the race music
     * keeps its place. Volume and priority have no use on that single channel.
     */
    static void playEffect(int id, int volume, boolean loop, int priority) {
        if (!DataReader.isPlaying(0)) {
            DataReader.playSound(id, 0, loop ? 0 : 1);
        }
    }
}
