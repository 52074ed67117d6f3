import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite block: a short count n, n shorts of data, then a PNG with the frames side by side.
 * The data holds frame width, frame height, anchor x, anchor y, frame count and ms per frame,
 * then for each frame a part count followed by id, x, y, w and h for each part, in pixels from
 * the anchor.
 */
public final class Sprite {
    private final short[] data;
    private final Image image;
    private final boolean repeat;
    private int frame;
    private int time;

    public Sprite(byte[] block, boolean repeat) {
        data = new short[readShort(block, 0)];
        for (int i = 0; i < data.length; i++) {
            data[i] = readShort(block, 2 + (i << 1));
        }
        int imageStart = 2 + (data.length << 1);
        image = Image.createImage(block, imageStart, block.length - imageStart);
        this.repeat = repeat;
    }

    private static short readShort(byte[] block, int i) {
        return (short) (block[i] << 8 | block[i + 1] & 255);
    }

    public final short[] getData() {
        return data;
    }

    // Frames outside the sprite are held at the first or the last frame.
    public final void setFrame(int i) {
        frame = Math.max(0, Math.min(data[4] - 1, i));
    }

    public final int getFrameCount() {
        return data[4];
    }

    // Index in the data of the current frame's part count; the first frame's is at 6.
    public final int getFrameOffset() {
        int offset = 6;
        for (int f = 0; f < frame; f++) {
            offset += 1 + 5 * data[offset];
        }
        return offset;
    }

    public final int getWidth() {
        return data[0];
    }

    public final int getHeight() {
        return data[1];
    }

    public final int getAnchorY() {
        return data[3];
    }

    // Repeat sprites with a frame time loop through their frames; others keep the frame set.
    public final void update(int deltaTime) {
        if (repeat && data[5] > 0) {
            time += deltaTime;
            frame = time / data[5] % data[4];
        }
    }

    // Draws the current frame with its anchor at x, y.
    public final void draw(Graphics g, int x, int y) {
        g.drawRegion(image, frame * data[0], 0, data[0], data[1],
                javax.microedition.lcdui.game.Sprite.TRANS_NONE, x - data[2], y - data[3], Graphics.TOP | Graphics.LEFT);
    }
}
