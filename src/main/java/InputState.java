import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen page behind the third main-menu item (GameCanvas states 4 and 6). It shows the
 * text given to setText, word-wrapped to the screen, scrolls it and ends on select or back; the
 * game then reloads and returns to the main menu. It draws into the game's own Graphics and
 * reaches nothing outside the MIDlet.
 */
final class InputState
{
    // Codes that GameCanvas._keyMap (states 4 and 7) gives the released key slots.
    private static final int KEY_UP = 21;
    private static final int KEY_DOWN = 32;
    private static final int KEY_LEFT = 23;
    private static final int KEY_RIGHT = 24;
    private static final int KEY_SELECT = 25;
    private static final int KEY_BACK = 26;
    private static final int MARGIN = 4;

    private static boolean active;
    private static int width;
    private static int height;
    private static Font font;
    private static String[] lines;
    private static int topLine;

    private InputState()
    {
    }

    /** Load step 1: the page is offered once it has a MIDlet and a Display to run under. */
    static void init(MIDlet midlet, Display display, int w, int h)
    {
        active = midlet != null && display != null;
        width = w;
        height = h;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /** True when the main menu should list the page's item; also gates that row's highlight. */
    static boolean isActive()
    {
        return active;
    }

    /** Label kind of the menu item (0 = text 45, 1 = 47, 2 = 490); this host has only kind 0. */
    static int getType()
    {
        return 0;
    }

    /** Opens the page on text, wrapped to the screen width, with line shown at the top. */
    static void setText(String text, int line)
    {
        Vector out = new Vector();
        int max = width - 2 * MARGIN;
        int start = 0;
        int space = -1;
        int n = text.length();
        for (int i = 0; i <= n; i++) {
            char c = i < n ? text.charAt(i) : '\n';
            if (c == '\n') {
                out.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            // Break at the last space of the line, or before this character if there is none.
            if (i > start && font.substringWidth(text, start, i + 1 - start) > max) {
                int cut = space > start ? space : i;
                out.addElement(text.substring(start, cut));
                start = cut == space ? cut + 1 : cut;
                space = -1;
            }
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        topLine = line;
    }

    /** Draws the page over the whole screen; text that fits is centred vertically. */
    static void paint(Graphics g)
    {
        int lineHeight = font.getHeight();
        int shown = Math.min(lines.length - topLine, pageLines());
        int y = shown < pageLines() ? (height - shown * lineHeight) / 2 : MARGIN;
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(16777215);
        g.setFont(font);
        for (int i = topLine; i < topLine + shown; i++) {
            g.drawString(lines[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
    }

    /**
     * Takes one key code: up/down scroll a line, left/right a page. Returns true on select or
     * back, when the game should leave the page.
     */
    static boolean handleKey(int key)
    {
        if (key == KEY_SELECT || key == KEY_BACK) {
            return true;
        }
        int page = pageLines();
        int step = key == KEY_UP ? -1 : key == KEY_DOWN ? 1 : key == KEY_LEFT ? -page : key == KEY_RIGHT ? page : 0;
        topLine = Math.max(0, Math.min(topLine + step, lines.length - page));
        return false;
    }

    private static int pageLines()
    {
        return (height - 2 * MARGIN) / font.getHeight();
    }
}
