/**
 * Holds mutable static game settings, with every toggle on, volume 2 and start level 1 by default.
 */
final class GameFlags {
    static boolean soundEnabled = true;
    static int defaultVolume = 2;
    static boolean musicEnabled = true;
    static boolean vibrationEnabled = true;
    static boolean notificationsEnabled = true;
    static int startLevel = 1;
    static boolean tutorialEnabled = true;
}
