import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Sprites, the sine table and the markers that RaceGame draws.
public class DrawingTest {
    private static final int MARKER = 0xFFD000;

    @Test
    public void loadSpritesFillsTheSlotsOfItsTableOnly() throws Exception {
        RaceGame race = Host.level(0);
        for (int i = 0; i < race.sprites.length; i++) {
            boolean named = i < 10 || i >= 12 && i <= 26;
            assertEquals("sprite " + i, named, race.sprites[i] != null);
        }
        Sprite[] tiles = (Sprite[]) Host.get(race, "tileSprites");
        for (int i = 0; i < tiles.length; i++) {
            boolean named = i == 0 || i == 15 || i == 39 || i == 40;
            assertEquals("tile " + i, named, tiles[i] != null);
        }
        assertEquals(8, race.sprites[24].getFrameCount());
    }

    @Test
    public void readFramesTurnsPartsIntoHullPointsInWorldUnits() throws Exception {
        RaceGame race = Host.level(0);
        // One frame with one 8x8 part at 10,4; the image is any PNG.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        short[] data = {8, 8, 0, 0, 1, 0, 1, 0, 10, 4, 8, 8};
        out.writeShort(data.length);
        for (int i = 0; i < data.length; i++) {
            out.writeShort(data[i]);
        }
        out.write(GameScreen.readBlock(131074));
        race.sprites[0] = new Sprite(bytes.toByteArray(), false);
        int[][][] frames = (int[][][]) Host.call(race, "readFrames", int.class, new Integer(0));
        assertEquals(1, frames.length);
        assertArrayEquals(new int[] {179, 102}, frames[0][0]);

        // A real car: one frame per heading step, each with top, right, bottom and left points.
        frames = (int[][][]) Host.call(race, "readFrames", int.class, new Integer(3));
        assertEquals(16, frames.length);
        int[][] east = frames[0];
        assertEquals(4, east.length);
        assertTrue(east[0][1] < 0 && east[2][1] > 0 && east[3][0] < 0 && east[1][0] > 0);
        assertTrue(east[1][0] > -east[0][1]);
        int[][] south = frames[4];
        assertTrue(south[2][1] > south[1][0]);
    }

    @Test
    public void lookupSinWrapsAnyAngle() {
        assertEquals(0, RaceGame.lookupSin(0));
        assertEquals(65536, RaceGame.lookupSin(64));
        assertEquals(RaceGame.lookupSin(192), RaceGame.lookupSin(-64));
        assertEquals(-65536, RaceGame.lookupSin(-64));
        assertEquals(RaceGame.lookupSin(64), RaceGame.lookupSin(64 + 256 * 3));
        assertEquals(RaceGame.lookupSin(32), RaceGame.lookupSin(-224));
    }

    @Test
    public void offScreenMarkerIsPinnedToTheBorderWithTheArrowOfTheLargerOvershoot() throws Exception {
        RaceGame race = Host.drive(0);
        int width = race.screenWidth;
        int height = race.screenHeight;
        // Far to the right and a little above the screen: the right arrow, at the right edge.
        int[] pixels = drawMarker(race, width + 400, -20);
        int top = Host.font().getHeight() * 2;
        assertEquals(MARKER, pixel(pixels, width, width - 8 + 5, top + 8));
        assertFalse(MARKER == pixel(pixels, width, width - 8, top + 8 - 6));
        // Far above and a little to the right: the up arrow, at the top below the text rows.
        pixels = drawMarker(race, width + 20, -400);
        assertEquals(MARKER, pixel(pixels, width, width - 8, top + 8 - 6));
        assertFalse(MARKER == pixel(pixels, width, width - 8 + 5, top + 8));
        // On screen, a route marker draws nothing.
        pixels = drawMarker(race, width / 2, height / 2);
        for (int i = 0; i < pixels.length; i++) {
            assertFalse(MARKER == (pixels[i] & 0xFFFFFF));
        }
    }

    // Draws a type-0 marker at the screen point x, y (camera at the screen centre) on black.
    private static int[] drawMarker(RaceGame race, int x, int y) {
        int width = race.screenWidth;
        int height = race.screenHeight;
        race.cameraPos[0] = width / 2;
        race.cameraPos[1] = height / 2;
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        race.paintMarker(g, x * 512 / 40, y * 512 / 40, 0);
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    private static int pixel(int[] pixels, int width, int x, int y) {
        return pixels[y * width + x] & 0xFFFFFF;
    }
}
