/**
 * Plays one animation of a Sprite at a screen position: the charge bar flash (sprite 50) and the
 * speedometer flash (sprite 52) of the race HUD. refresh moves it one step, draw paints the
 * current step on GameCanvas.screenGraphics.
 */
final class Hud {

    private final Sprite sprite;

    private int x;

    private int y;

    private int anim;

    private int step;

    /** Plays left; -1 repeats forever. */
    private int loops;

    /** The last argument is null at every call site and is not used. */
    Hud(Sprite sprite, int x, int y, Object unused) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    /** Starts animation anim at its first step; it plays loops times, -1 = forever. */
    void setAnimation(int anim, int loops) {
        this.anim = anim;
        this.loops = loops;
        this.step = 0;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Advances one step; after the last one it restarts while plays are left, else it stays. */
    void refresh() {
        if (++this.step >= this.sprite.getFrameType(this.anim)) {
            if (this.loops < 0 || --this.loops > 0) {
                this.step = 0;
            } else {
                this.loops = 0;
                this.step--;
            }
        }
    }

    void draw() {
        this.sprite.drawPiece(GameCanvas.screenGraphics, this.anim, this.step, this.x, this.y, 0);
    }
}
