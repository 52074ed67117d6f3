import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Random numbers, integer roots and the zero-padded numbers of the HUD.
 */
public final class MathUtil {
    private static final Random random = new Random();

    // A value from 0 to n - 1.
    public static int random(int n) {
        return random.nextInt(n);
    }

    // The integer square root, rounded down: 24 gives 4 and 25 gives 5.
    public static int sqrt(int n) {
        return (int) Math.sqrt(n);
    }

    /**
     * The length of (dx, dy). The squares are added as doubles, so map-sized values such as
     * 40000 on both axes do not overflow an int.
     */
    public static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    // The width of n's digits in the font.
    public static int numberWidth(Font2 font, int n) {
        return font.stringWidth(String.valueOf(n));
    }

    /**
     * Draws value padded with leading zeros to at least digits digits, right-aligned at right with
     * its top at y. For example 7 with 3 digits is drawn as 007.
     */
    public static void drawNumber(Graphics g, Font2 font, int value, int digits, int right, int y) {
        StringBuffer text = new StringBuffer(String.valueOf(value));
        while (text.length() < digits) {
            text.insert(0, '0');
        }
        font.drawText(g, text.toString(), right, y, Graphics.TOP | Graphics.RIGHT);
    }
}
