/**
 * Timing and gauge constants of the race. Times are seconds in 4.12 fixed point (4096 = 1 s),
 * counted down by the frame step; angles use 2048 steps a turn.
 */
final class Config {
    /** How long a race message stays up (announcements stay three times as long): 3.5 s. */
    static final int messageTime = 14336;

    /** Half period of the blinking last-lap time: 0.5 s. */
    static final int blinkDelay = 2048;

    /** How long the last-lap time flashes after a lap is completed: 3.5 s. */
    static final int raceTime = 14336;

    /**
     * Rest angle of the rev needle. It sweeps half a turn, from here at the bottom of a gear's
     * speed band up to 0 at its top.
     */
    static final int startOffset = -1024;

    /** The needle angle the start of the intro shows and eases back to when the engine idles. */
    static final int viewHeight = -1024;

    /** The needle angle a race starts with. */
    static final int state = -1024;
}
