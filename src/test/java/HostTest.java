/*
 * Checks the game started once in the headless emulator: the screen's layout of canvas, soft-key
 * bar and keypad, that touches on the keypad and bar arrive as keys and soft-key presses, that
 * pausing drops held steering, that records save, delete and lock, and how soft keys and strings
 * are resolved. setUp fetches the shared midlet and its current screen before each test, so each
 * test sees whatever earlier tests in the same JVM left behind, such as soft keys, records and the
 * lock.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

// The start in MicroEmulator, and GameScreen's input, records, soft keys and strings.
public class HostTest {
    private GameMidlet midlet;
    private GameScreen screen;
    private int barHeight;

    @Before
    public void setUp() throws Exception {
        midlet = Host.start();
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        // The expected bar height is a bold, small, monospace font's height plus 6 pixels, the sum
        // the layout asserts below rely on.
        barHeight = Font.getFont(32, 1, 8).getHeight() + 6;
    }

    @Test
    public void startShowsTheGameScreenAboveTheBarAndKeypad() {
        assertSame(midlet, GameMidlet.instance);
        assertEquals(320, screen.getHeight());
        // The bar top is the 320-pixel height less the bar and 78 more pixels below it, which the
        // keypad occupies.
        assertEquals(320 - barHeight - 78, GameScreen.getBarTop());
        assertEquals(0, midlet.race.stage);
    }

    @Test
    public void keypadTouchReachesHandleKeyAsThatKey() {
        // firstRow is 13 pixels under the bar's bottom edge; a press 26 pixels lower at x 60 is
        // expected to hit the left-steering key.
        int firstRow = GameScreen.getBarTop() + barHeight + 13;
        screen.pointerPressed(60, firstRow + 26);
        // The race flags are only checked after flushKeys, as the pointer event is not expected to
        // reach the race before the pending keys are flushed.
        GameScreen.flushKeys();
        assertTrue(midlet.race.steerLeft);
        screen.pointerReleased(60, firstRow + 26);
        GameScreen.flushKeys();
        assertFalse(midlet.race.steerLeft);
        // Releasing must clear both the direction flag and the general steering flag.
        assertFalse(midlet.race.steering);
    }

    @Test
    public void touchOnTheBarsLeftThirdFiresTheLeftSoftKey() {
        GameScreen.setSoftKey(0, 0);
        assertTrue(Input.trigger(65536));
        // A press 10 pixels in from the left and 5 below the bar top lies in the bar's left third,
        // so the next Input.update returns the left soft key's value.
        screen.pointerPressed(10, GameScreen.getBarTop() + 5);
        assertEquals(-2147483647, Input.update(0));
    }

    @Test
    public void heldKeyIsReleasedOnPause() {
        // 54 is the MIDP key code of the 6 key, expected to steer right.
        screen.keyPressed(54);
        GameScreen.flushKeys();
        assertTrue(midlet.race.steerRight);
        assertTrue(midlet.race.steering);
        // No keyReleased arrives here, so pauseApp itself must clear both steering flags.
        midlet.pauseApp();
        assertFalse(midlet.race.steerRight);
        assertFalse(midlet.race.steering);
    }

    @Test
    public void recordsRoundTripDeleteAndLock() {
        GameScreen.saveRecord("a", new byte[] {1, 2}, 0);
        GameScreen.saveRecord("b", new byte[] {3}, 0);
        assertArrayEquals(new byte[] {1, 2}, GameScreen.getRecord("a"));
        // Saving null deletes only "a"; "b" keeps its bytes.
        GameScreen.saveRecord("a", null, 0);
        assertNull(GameScreen.getRecord("a"));
        assertArrayEquals(new byte[] {3}, GameScreen.getRecord("b"));
        // Once saves are locked, a save with third argument 0 is ignored, while one with 1 still
        // writes.
        GameScreen.lockSaves();
        GameScreen.saveRecord("b", new byte[] {4}, 0);
        assertArrayEquals(new byte[] {3}, GameScreen.getRecord("b"));
        GameScreen.saveRecord("b", new byte[] {5}, 1);
        assertArrayEquals(new byte[] {5}, GameScreen.getRecord("b"));
    }

    @Test
    public void softKeysArePlacedByPriority() throws Exception {
        // Soft keys left by earlier tests would otherwise take the slots checked here.
        GameScreen.clearSoftKeys();
        GameScreen.putSoftKey(7, 2, 2);
        GameScreen.setSoftKey(7, 0);
        // Keys 7 and 8 are put with priorities 2 and 0, so 7 keeps the right slot and 8 goes left.
        GameScreen.putSoftKey(8, 2, 0);
        GameScreen.setSoftKey(8, 0);
        assertEquals(8, Host.getStatic(GameScreen.class, "leftSoftKey"));
        assertEquals(7, Host.getStatic(GameScreen.class, "rightSoftKey"));
        // A higher priority on the right pushes the old right key to the left, over key 8.
        GameScreen.putSoftKey(9, 2, 5);
        GameScreen.setSoftKey(9, 0);
        assertEquals(7, Host.getStatic(GameScreen.class, "leftSoftKey"));
        assertEquals(9, Host.getStatic(GameScreen.class, "rightSoftKey"));
        assertEquals("OK", Host.getStatic(GameScreen.class, "rightLabel"));
    }

    @Test
    public void stringsAndFormatting() {
        assertNull(GameScreen.readString(-1));
        assertEquals("", GameScreen.readString(-2));
        assertEquals("OK", GameScreen.readString(2));
        // A bare %U takes the first argument, while %0U and %1U pick by index.
        assertEquals("a 5 b", GameScreen.formatString("a %U b", new String[] {"5"}));
        // Only the first occurrence of each placeholder is replaced.
        assertEquals("2 of 7, %0U", GameScreen.formatString("%0U of %1U, %0U", new String[] {"2", "7"}));
    }
}
