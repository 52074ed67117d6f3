import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The prompt of RaceGame's state 3: a text read by its string handle, drawn word-wrapped over the
 * race until GameMidlet confirms it. Its result then comes out of update once.
 */
public final class Input {
    private static Font2 textFont;
    private static int handle = -1;
    private static Vector lines;
    private static boolean confirmed;

    // The prompt text is drawn in the instruction font; the other font has no use here.
    public static void init(Font2 font, Font2 instructionFont) {
        textFont = instructionFont;
    }

    /**
     * Opens the prompt of the string handle. A handle without a string, null or empty, opens
     * nothing and gives false.
     */
    public static boolean trigger(int stringHandle) {
        String text = GameScreen.readString(stringHandle);
        if (text == null || text.length() == 0) {
            return false;
        }
        handle = stringHandle;
        lines = wrap(text, GameScreen.getScreenWidth() - 24);
        confirmed = false;
        return true;
    }

    // Strings of file l<language>_1 hold four prompts a stage, one for each action.
    public static boolean triggerForStage(int action, int stage) {
        return trigger(65536 + 4 * stage + action);
    }

    // Closes the open prompt; update gives its result on its next call.
    public static void confirm() {
        if (handle != -1) {
            confirmed = true;
        }
    }

    /**
     * Integer.MIN_VALUE while the prompt waits. Once confirmed: -2147483644 (next stage) for the
     * won text 131072, -2147483646 (retry) for the lost text 131073, and -2147483647 (drive on)
     * for every other prompt.
     */
    public static int update(int deltaTime) {
        if (!confirmed) {
            return Integer.MIN_VALUE;
        }
        int closed = handle;
        handle = -1;
        confirmed = false;
        if (closed == 131072) {
            return -2147483644;
        }
        if (closed == 131073) {
            return -2147483646;
        }
        return -2147483647;
    }

    // The open prompt in a box across the middle of the play area.
    public static void paint(Graphics g) {
        if (handle == -1) {
            return;
        }
        int lineHeight = textFont.getHeight();
        int width = GameScreen.getScreenWidth();
        int height = lines.size() * lineHeight + 12;
        int top = (GameScreen.getBarTop() - height) / 2;
        g.setColor(0x2A3F);
        g.fillRect(6, top, width - 12, height);
        g.setColor(0xFFFFFF);
        g.drawRect(6, top, width - 13, height - 1);
        for (int i = 0; i < lines.size(); i++) {
            textFont.drawText(g, (String) lines.elementAt(i), width / 2, top + 6 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Splits text at spaces into lines no wider than maxWidth; a longer word keeps a line alone.
    private static Vector wrap(String text, int maxWidth) {
        Vector result = new Vector();
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && textFont.stringWidth(joined) > maxWidth) {
                result.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        result.addElement(line);
        return result;
    }
}
