import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The custom font of the HUD and the prompts: an lcdui Font drawn in one colour. Anchors are the
 * usual lcdui anchors, such as 24 for TOP | RIGHT.
 */
public final class Font2 {
    private final Font font;
    private final int color;

    public Font2(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    public final void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public final void drawChar(Graphics g, char c, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawChar(c, x, y, anchor);
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public final int charWidth(char c) {
        return font.charWidth(c);
    }

    public final int getHeight() {
        return font.getHeight();
    }
}
