/*
 * Runs a full-screen game canvas that turns hardware keys, and touches on a drawn keypad, into
 * queued key events, and also loads packed resource blocks, strings and images, plays sounds and
 * keeps save data. The key callbacks fill small static arrays, and flushKeys later drains them
 * into midlet.handleKey, so the game loop decides when events are handled. Resource files carry a
 * size header and a block table, and a 32-bit handle names the file in its upper 16 bits and the
 * block in its lower 16; resourceData holds only the most recently loaded file. setMidlet must
 * create the instance before loadData runs, because loadData fills the properties, languages, soft
 * key table, font and keypad image that drawing and touch hit-testing depend on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and reached through the single instance made in setMidlet, so helpers that
 * touch instance, graphics or softKeys need setMidlet and then loadData to have run.
 */
public final class GameScreen extends GameCanvas implements PlayerListener {
    /**
     * Drawn under the soft key bar, and its height is part of every getBarTop result, so it must
     * be loaded before any drawing or touch handling.
     */
    private static Image keypadImage;
    /**
     * Key code of the keypad cell that the current touch pressed, or 0 when none; pointerReleased
     * releases this code wherever the finger ends up.
     */
    private int pointerKey = 0;
    private static GameMidlet midlet;
    private static boolean hidden;
    /**
     * Set by show so that the showNotify caused by its own setCurrent call does not restart the
     * midlet.
     */
    private static boolean skipShowNotify;
    /**
     * Soft key id that the left soft key and the left third of the bar trigger, or -1 when the
     * slot is empty.
     */
    private static int leftSoftKey;
    private static String leftLabel;
    private static int leftPriority;
    private static int rightSoftKey;
    private static String rightLabel;
    private static int rightPriority;
    /**
     * Holds three entries per soft key id: the string handle under the id itself, the label under
     * id | 16777216 and the priority under id | 50331648, so ids must stay below 16777216 to keep
     * the entries apart.
     */
    private static Hashtable softKeys;
    private static Font softKeyFont;
    /**
     * Starts as the system font height plus 6 in loadData and can only grow through
     * setSoftKeyRenderer.
     */
    private static int softKeyBarHeight;
    private static GameScreen instance;
    /**
     * Keys currently held, at indices 0 to heldCount; a count of -1 means the list is empty, and
     * the array grows by one slot when a press finds it full.
     */
    private static int[] heldKeys;
    private static int heldCount;
    /**
     * Fixed at five slots; presses beyond the fifth before a flush are dropped, although
     * keysPressed is still set.
     */
    private static int[] pressedKeys;
    private static int pressedCount;
    private static int[] releasedKeys;
    private static int releasedCount;
    private static int[] repeatedKeys;
    private static int repeatedCount;
    /**
     * These flags tell flushKeys which queues have entries, so it can skip the empty ones.
     */
    private static boolean keysPressed = false;
    private static boolean keysReleased = false;
    private static boolean keysRepeated = false;
    private static Font2 labelRenderer;
    private static Graphics graphics;
    /**
     * createPlayer uses only index 0, so every sound block is handed to the player as MIDI.
     */
    private static final String[] MIME_TYPES = {"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
    private static Player player;
    private static int currentSound;
    /**
     * 0 turns sound off: playSound does nothing and setSoundMode stops the current player.
     */
    private static int soundMode;
    /**
     * A value of -1 marks a looping sound, which updateTimers restarts once its track length has
     * passed.
     */
    private static int soundLoop;
    /**
     * Time the looping sound was last started, or 0 when no loop timer is running.
     */
    private static long soundStartTime;
    /**
     * Name of the resource now held in resourceData; loadResource compares against it to skip
     * reloading the same file.
     */
    private static String resourceName;
    private static byte[] resourceData;
    private static int language;
    private static String[] languageCodes;
    /**
     * One row per language, holding strings 0 and 130 read from that language's files.
     */
    private static String[][] languageTable;
    /**
     * 24 values, read through getString with a 1-based index, filled from resource "p" and then
     * overridden by application properties.
     */
    private static String[] properties;
    /**
     * Once set, saveRecord only writes when called with mode 1.
     */
    private static boolean savesLocked;
    private static SoundCache soundCache;

    /**
     * Each count holds the index of the last entry, so -1 stands for an empty queue and the first
     * entry goes to index 0.
     */
    public GameScreen() {
        // Passing false to GameCanvas keeps the keyPressed, keyReleased and keyRepeated callbacks
        // firing.
        super(false);
        setFullScreenMode(true);
        heldKeys = new int[5];
        pressedKeys = new int[5];
        releasedKeys = new int[5];
        repeatedKeys = new int[5];
        heldCount = -1;
        pressedCount = -1;
        releasedCount = -1;
        repeatedCount = -1;
    }

    /**
     * Adds the key to the held list and queues it once for flushKeys; both steps are needed,
     * because flushKeys forwards presses while updateTimers(0) later releases whatever is still
     * held.
     */
    protected final void keyPressed(int keyCode) {
        heldCount++;
        // heldCount already holds the new index, so with five slots the sixth press finds index 5
        // and the array is copied into one of length 6.
        if (heldCount >= heldKeys.length) {
            int[] oldKeys = heldKeys;
            heldKeys = new int[oldKeys.length + 1];
            System.arraycopy(oldKeys, 0, heldKeys, 0, oldKeys.length);
        }
        heldKeys[heldCount] = keyCode;
        // Stops at index 4, the last of the five slots, so extra presses are not queued.
        if (pressedCount < 4) {
            pressedCount++;
            pressedKeys[pressedCount] = keyCode;
        }
        keysPressed = true;
    }

    /**
     * A null player is skipped, and any exception from close is swallowed, so callers can pass
     * whatever reference they hold.
     */
    private static void closePlayer(Player player) {
        if (player != null) {
            try {
                player.close();
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Screen height minus the bar and keypad image heights; for example, a height of 320, a bar of
     * 18 and a keypad of 80 put the bar top at 222.
     */
    public static int getBarTop() {
        return (instance.getHeight() - softKeyBarHeight) - keypadImage.getHeight();
    }

    /**
     * A handle of -1 gives null rather than a stream; otherwise the block's bytes are wrapped for
     * typed reads.
     */
    public static DataInputStream openStream(int handle) {
        if (handle != -1) {
            return new DataInputStream(new ByteArrayInputStream(readBlock(handle)));
        }
        return null;
    }

    /**
     * Rebuilds the whole save table from the record store on each call, so a key that was never
     * saved, or a store that is missing, gives null.
     */
    public static byte[] getRecord(String key) {
        GameMidlet.resourceAccess = true;
        GameMidlet.gameReset = true;
        return (byte[]) loadRecords().get(key);
    }

    /**
     * For example, handle 196613 shifts to file 3 and masks to block 5, so resource "r3" is
     * loaded, or reused if already cached, and block 5 is copied out of it.
     */
    public static byte[] readBlock(int handle) {
        byte[] data = null;
        if (handle != -1) {
            int file = handle >>> 16;
            int block = handle & 0xffff;
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("r").append(file);
            loadResource(stringBuffer.toString());
            data = extractBlock(block);
        }
        return data;
    }

    /**
     * Prefetches only when the player is not already prefetched, then starts it; if createPlayer
     * returned null, the getState call throws inside the try and null is returned.
     */
    private static Player startPlayer(int sound) {
        Player player = null;
        try {
            player = createPlayer(sound);
            if (player.getState() != Player.PREFETCHED) {
                player.prefetch();
            }
            player.start();
        } catch (Exception unused) {
        }
        return player;
    }

    public static int getLanguage() {
        return language;
    }

    // The on-screen keypad below the soft key bar has rows 26 px high and columns 48 px wide.
    public final void pointerReleased(int i, int i2) {
        // Waits 10 ms on this object's monitor before handling the release; a key recorded in
        // pointerKey is then released wherever the finger lifted, and only keys pressed without
        // recording it, such as the -8 cell, are found by hit-testing here.
        try {
            synchronized (this) {
                wait(10L);
            }
            if (this.pointerKey != 0) {
                keyReleased(this.pointerKey);
                this.pointerKey = 0;
                return;
            }
            // Only releases below the soft key bar reach the keypad grid.
            if (i2 > getBarTop() + softKeyBarHeight) {
                // barTop here is the lower edge of the first keypad row: row 0 lies above it, row
                // 1 between it and 26 px lower, and row 2 beyond that. With a bar top of 222 and a
                // bar of 18, the rows end at 266 and 292.
                int barTop = getBarTop() + softKeyBarHeight + 26;
                // Skips the top-left cell, whose -6 key is always released through pointerKey; the
                // comparisons are strict, so a point exactly on an edge such as x = 96 or y =
                // barTop matches no cell.
                if (i >= 48 || i2 >= barTop) {
                    if (i < 48 && i2 > barTop && i2 < barTop + 26) {
                        keyReleased(-8);
                    } else if (i < 48 && i2 > barTop + 26) {
                        keyReleased(42);
                    } else if (i > 48 && i < 96 && i2 < barTop) {
                        keyReleased(49);
                    } else if (i > 48 && i < 96 && i2 > barTop && i2 < barTop + 26) {
                        keyReleased(52);
                    } else if (i > 48 && i < 96 && i2 > barTop + 26) {
                        keyReleased(55);
                    } else if (i > 96 && i < 144 && i2 < barTop) {
                        keyReleased(50);
                    } else if (i > 96 && i < 144 && i2 > barTop && i2 < barTop + 26) {
                        keyReleased(53);
                    } else if (i > 96 && i < 144 && i2 > barTop + 26) {
                        keyReleased(56);
                    } else if (i > 144 && i < 192 && i2 < barTop) {
                        keyReleased(51);
                    } else if (i > 144 && i < 192 && i2 > barTop && i2 < barTop + 26) {
                        keyReleased(54);
                    } else if (i > 144 && i < 192 && i2 > barTop + 26) {
                        keyReleased(57);
                    }
                }
                // The right column beyond 192 px is checked separately because the grid above
                // stops at 192. Its row 1, the right soft key, is released through pointerKey.
                if (i <= 192 || i2 >= barTop) {
                    if (i > 192 && i2 > barTop && i2 < barTop + 26) {
                        keyReleased(48);
                        return;
                    }
                    if (i > 192 && i2 > barTop + 26) {
                        keyReleased(35);
                    }
                }
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Sorts a touch into three zones: above the bar it goes to the game as a pointer event, in the
     * bar it fires a soft key, and below the bar it presses a keypad cell.
     */
    public final void pointerPressed(int i, int i2) {
        try {
            updateTimers(3);
            if (i2 <= getBarTop() + softKeyBarHeight) {
                if (i2 > getBarTop()) {
                    // The bar is split into thirds; with a width of 240, x below 80 picks the left
                    // soft key, x above 160 picks the right one, and the middle third does
                    // nothing.
                    boolean left = i < instance.getWidth() / 3;
                    boolean z = i > instance.getWidth() - (instance.getWidth() / 3);
                    if (leftSoftKey != -1 && left) {
                        midlet.handleKey(leftSoftKey, 3);
                        return;
                    } else if (rightSoftKey != -1 && z) {
                        midlet.handleKey(rightSoftKey, 3);
                        return;
                    }
                } else {
                    // Touches above the soft key bar are passed to the game with a last argument
                    // of 0.
                    midlet.pointerPressed(i, i2, 0);
                    return;
                }
            } else {
                // Uses the same row layout as pointerReleased, with the first row ending 26 px
                // below the bar.
                int barTop = getBarTop() + softKeyBarHeight + 26;
                if (i < 48 && i2 < barTop) {
                    // The top-left cell sends -6, which flushKeys turns into the left soft key
                    // action.
                    this.pointerKey = -6;
                    keyPressed(-6);
                } else if (i < 48 && i2 > barTop && i2 < barTop + 26) {
                    // No pointerKey is recorded for this cell, so its release is found by
                    // hit-testing the lift position.
                    keyPressed(-8);
                } else if (i < 48 && i2 > barTop + 26) {
                    // pointerKey remembers which key was pressed so that pointerReleased can
                    // release it even if the finger has moved.
                    this.pointerKey = 42;
                    keyPressed(42);
                } else if (i > 48 && i < 96 && i2 < barTop) {
                    this.pointerKey = 49;
                    keyPressed(49);
                } else if (i > 48 && i < 96 && i2 > barTop && i2 < barTop + 26) {
                    this.pointerKey = 52;
                    keyPressed(52);
                } else if (i > 48 && i < 96 && i2 > barTop + 26) {
                    this.pointerKey = 55;
                    keyPressed(55);
                } else if (i > 96 && i < 144 && i2 < barTop) {
                    this.pointerKey = 50;
                    keyPressed(50);
                } else if (i > 96 && i < 144 && i2 > barTop && i2 < barTop + 26) {
                    this.pointerKey = 53;
                    keyPressed(53);
                } else if (i > 96 && i < 144 && i2 > barTop + 26) {
                    this.pointerKey = 56;
                    keyPressed(56);
                } else if (i > 144 && i < 192 && i2 < barTop) {
                    this.pointerKey = 51;
                    keyPressed(51);
                } else if (i > 144 && i < 192 && i2 > barTop && i2 < barTop + 26) {
                    this.pointerKey = 54;
                    keyPressed(54);
                } else if (i > 144 && i < 192 && i2 > barTop + 26) {
                    this.pointerKey = 57;
                    keyPressed(57);
                }
                // The right column, beyond x = 192, holds -7 at the top, which flushKeys routes to
                // the right soft key, then 0 and pound below it.
                if (i > 192 && i2 < barTop) {
                    this.pointerKey = -7;
                    keyPressed(-7);
                    return;
                }
                if (i > 192 && i2 > barTop && i2 < barTop + 26) {
                    this.pointerKey = 48;
                    keyPressed(48);
                    return;
                } else if (i > 192 && i2 > barTop + 26) {
                    this.pointerKey = 35;
                    keyPressed(35);
                    return;
                } else {
                    return;
                }
            }
            return;
        } catch (Exception unused) {
        }
    }

    public static String[][] getLanguageTable() {
        return languageTable;
    }

    // Block table: entry count at offset 4, block start offsets from offset 8.
    private static byte[] extractBlock(int block) {
        // The last block runs to the end of the data, and every other block ends where the next
        // one starts. With three blocks at offsets 20, 50 and 90 in 120 bytes, block 1 is 40 bytes
        // long and block 2 is 30.
        int length = resourceData.length;
        int count = readInt(4);
        // Each table entry is 4 bytes, so block n's offset sits at 8 + 4n, and the offsets count
        // from the start of resourceData.
        int offset = readInt((block << 2) + 8);
        if (block == count - 1) {
            length -= offset;
        } else {
            length = readInt((block << 2) + 8 + 4) - offset;
        }
        byte[] data = new byte[length];
        System.arraycopy(resourceData, offset, data, 0, length);
        return data;
    }

    /**
     * With one argument only "%U" is replaced; otherwise "%0U", "%1U" and so on are, so "Level %0U
     * of %1U" with {"2", "5"} becomes "Level 2 of 5". Only the first occurrence of each
     * placeholder changes, and an exception returns the text as replaced so far.
     */
    public static String formatString(String text, String[] args) {
        try {
            if (args.length == 1) {
                return replace(text, "%U", args[0]);
            }
            for (int i = 0; i < args.length; i++) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("%").append(i).append("U");
                text = replace(text, stringBuffer.toString(), args[i]);
            }
        } catch (Exception unused) {
        }
        return text;
    }

    /**
     * Delivers queued events to the midlet in a fixed order, presses, then releases, then repeats,
     * and empties each queue. Pressed soft key codes -6 and -7 become the assigned soft key ids
     * with mode 3, other presses use mode 0, releases use 1 and repeats use 2.
     */
    public static void flushKeys() {
        if (keysPressed) {
            for (int i = 0; i <= pressedCount; i++) {
                updateTimers(3);
                int key = pressedKeys[i];
                if (key == -6) {
                    if (leftSoftKey != -1) {
                        midlet.handleKey(leftSoftKey, 3);
                    }
                } else if (key == -7) {
                    if (rightSoftKey != -1) {
                        midlet.handleKey(rightSoftKey, 3);
                    }
                } else {
                    midlet.handleKey(key, 0);
                }
            }
            keysPressed = false;
            pressedCount = -1;
        }
        if (keysReleased) {
            for (int i = 0; i <= releasedCount; i++) {
                int key = releasedKeys[i];
                int removed = 0;
                // Removes every match by shifting the later entries down; for example, held [4, 7,
                // 9] with key 7 becomes [4, 9] and heldCount drops from 2 to 1.
                for (int j = 0; j <= heldCount; j++) {
                    if (heldKeys[j] == key) {
                        removed++;
                    }
                    if (j + removed <= heldCount) {
                        heldKeys[j] = heldKeys[j + removed];
                    }
                }
                heldCount -= removed;
                // Soft key releases are not forwarded, because their action already fired on
                // press.
                if (key != -6 && key != -7) {
                    midlet.handleKey(key, 1);
                }
            }
            keysReleased = false;
            releasedCount = -1;
        }
        if (keysRepeated) {
            for (int i = 0; i <= repeatedCount; i++) {
                midlet.handleKey(repeatedKeys[i], 2);
            }
            keysRepeated = false;
            repeatedCount = -1;
        }
    }

    /**
     * Lets the game draw its frame first, then paints the soft key bar and keypad over it and
     * flushes everything to the screen in one step.
     */
    public static void drawSoftKeys() {
        midlet.render(graphics);
        int width = instance.getWidth();
        // Labels are bottom-aligned 2 px above the lower edge of the bar.
        int barTop = (getBarTop() + softKeyBarHeight) - 2;
        // The clip ends at the bottom of the bar, so labels cannot spill into the keypad area.
        graphics.setClip(0, 0, instance.getWidth(), getBarTop() + softKeyBarHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, getBarTop(), instance.getWidth(), softKeyBarHeight);
        graphics.setFont(softKeyFont);
        if (leftSoftKey != -1) {
            if (labelRenderer != null) {
                labelRenderer.drawText(graphics, leftLabel, 2, barTop, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                // Without a bitmap font, the label is drawn in black at one pixel up, down, left
                // and right, then in white on top, which gives it an outline.
                int x = 3;
                int y = barTop - 1;
                graphics.setColor(0);
                graphics.drawString(leftLabel, x - 1, y, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftLabel, x, y - 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftLabel, x + 1, y, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftLabel, x, y + 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString(leftLabel, x, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (rightSoftKey != -1) {
            if (labelRenderer != null) {
                // The x value puts the right edge of the text 2 px from the screen edge, since the
                // renderer is given a left anchor.
                labelRenderer.drawText(graphics, rightLabel, (width - 2) - labelRenderer.stringWidth(rightLabel), barTop, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                int x = width - 2;
                int y = barTop - 1;
                graphics.setColor(0);
                graphics.drawString(rightLabel, x - 1, y, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightLabel, x, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightLabel, x + 1, y, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightLabel, x, y + 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(16777215);
                graphics.drawString(rightLabel, x, y, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        graphics.setClip(0, 0, instance.getWidth(), instance.getHeight());
        graphics.setColor(0, 0, 0);
        // Fills the keypad area with black before drawing the image, so any part the image leaves
        // uncovered stays black.
        graphics.fillRect(0, getBarTop() + softKeyBarHeight, instance.getWidth(), keypadImage.getHeight());
        graphics.drawImage(keypadImage, 0, getBarTop() + softKeyBarHeight, Graphics.TOP | Graphics.LEFT);
        instance.flushGraphics();
    }

    /**
     * After this call, saveRecord writes only when given mode 1.
     */
    public static void lockSaves() {
        savesLocked = true;
    }

    /**
     * Calls midlet.startApp each time the canvas is shown, except for the single show made by
     * show(), and any error from the midlet is ignored.
     */
    protected final void showNotify() {
        if (skipShowNotify) {
            skipShowNotify = false;
            return;
        }
        try {
            midlet.startApp();
        } catch (Throwable unused) {
        }
    }

    /**
     * A handle of -1 gives null; otherwise the block bytes are decoded as an image.
     */
    public static Image loadImage(int handle) {
        Image image = null;
        if (handle != -1) {
            byte[] data = readBlock(handle);
            image = Image.createImage(data, 0, data.length);
        }
        return image;
    }

    /**
     * Empties both slots; the stored priorities stay, but setSoftKey only compares them while a
     * slot holds an id.
     */
    public static void clearSoftKeys() {
        leftSoftKey = -1;
        leftLabel = null;
        rightSoftKey = -1;
        rightLabel = null;
    }

    /**
     * Digits, star and pound pass through unchanged, fire and the four directions become 5, 2, 8,
     * 4 and 6, and anything else gives 0; getGameAction can throw for a code that is not valid,
     * which is caught and also gives 0.
     */
    public static int mapGameAction(int keyCode) {
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        int action = 0;
        try {
            action = instance.getGameAction(keyCode);
        } catch (Exception unused) {
        }
        if (action != 0) {
            if (action == FIRE) {
                return KEY_NUM5;
            }
            if (action == UP) {
                return KEY_NUM2;
            }
            if (action == DOWN) {
                return KEY_NUM8;
            }
            if (action == LEFT) {
                return KEY_NUM4;
            }
            if (action == RIGHT) {
                return KEY_NUM6;
            }
        }
        return 0;
    }

    public static int getSoundMode() {
        return soundMode;
    }

    /**
     * The label is read at once in the current language, so changing the language later does not
     * change a label already stored.
     */
    public static void putSoftKey(int id, int handle, int priority) {
        softKeys.put(new Integer(id), new Integer(handle));
        softKeys.put(new Integer(16777216 | id), readString(handle));
        softKeys.put(new Integer(50331648 | id), new Integer(priority));
    }

    public static String readString(int handle) {
        String text = null;
        if (handle == -1) {
            return null;
        }
        if (handle == -2) {
            return "";
        }
        try {
            int file = handle >>> 16;
            int block = handle & 0xffff;
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("l").append(language).append("_").append(file);
            loadResource(stringBuffer.toString());
            byte[] data = extractBlock(block);
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            text = dataInputStream.readUTF();
            dataInputStream.close();
        } catch (Exception unused) {
        }
        return text;
    }

    /**
     * An id never passed to putSoftKey finds no entry, and intValue on the null then throws
     * NullPointerException.
     */
    public static int getPriority(int id) {
        return ((Integer) softKeys.get(new Integer(50331648 | id))).intValue();
    }

    /**
     * Forces the next resource access to read its file again.
     */
    public static void resetResource() {
        resourceName = null;
        resourceData = null;
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    /**
     * Does nothing while sound is off or the sound is -1. Otherwise it stops the current sound
     * first, and a loop value of -1 starts the timer that updateTimers(2) checks.
     */
    public static void playSound(int sound, int loop) {
        if (soundMode != 0) {
            if (sound != -1) {
                closePlayer(null);
                stopCurrent();
                soundLoop = loop;
                player = startPlayer(sound);
                currentSound = sound;
                if (loop == -1) {
                    soundStartTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * A cache hit returns true without reading anything. Otherwise the first 4 bytes give the
     * whole file size, header included, and the rest is read into a fresh array of that size from
     * offset 4. A missing resource returns false and leaves resourceName null, so the next call
     * tries again.
     */
    private static boolean loadResource(String name) {
        boolean loaded = false;
        if (name.equals(resourceName)) {
            loaded = true;
        } else {
            GameMidlet.resourceAccess = true;
            GameMidlet.gameReset = true;
            resourceName = null;
            resourceData = null;
            try {
                resourceData = new byte[4];
                InputStream resourceAsStream = instance.getClass().getResourceAsStream(name);
                if (resourceAsStream != null) {
                    resourceAsStream.read(resourceData, 0, 4);
                    int size = readInt(0);
                    int offset = 4;
                    resourceData = new byte[size];
                    while (offset < size) {
                        offset += resourceAsStream.read(resourceData, offset, size - offset);
                    }
                    resourceAsStream.close();
                    resourceName = name;
                    loaded = true;
                }
            } catch (Exception unused) {
            }
        }
        return loaded;
    }

    /**
     * Picks a handle from the last row by the number in property 22 and treats a one-character
     * string as no label, returning "" instead of null. A value outside 0 to 4, or one that is not
     * a number, throws out of this method.
     */
    public static String getLabel(int i) {
        String label;
        int[][] labelHandles = {new int[]{-1, -2, -2, -2, -2}, new int[]{-1, -2, -2, -2, -1}, new int[]{-1, 160, -2, 161, 162}};
        String property = properties[21];
        if (property != null) {
            label = readString(labelHandles[2][Integer.parseInt(property)]);
            if (label != null) {
                if (label.length() == 1) {
                    label = null;
                }
            }
        } else {
            label = null;
        }
        return label != null ? label : "";
    }

    /**
     * The bar grows to the renderer's height plus 4 when that is taller, but never shrinks, and
     * null keeps the current height.
     */
    public static void setSoftKeyRenderer(Font2 font2) {
        labelRenderer = font2;
        if (font2 != null) {
            int height = labelRenderer.getHeight() + 2 + 2;
            if (height > softKeyBarHeight) {
                softKeyBarHeight = height;
            }
        }
    }

    /**
     * Mode 1 puts the key on the left, modes other than 0 and 1 put it on the right, and mode 0
     * places it by priority. A priority of 0 or 1 aims for the left and wins it only when lower
     * than the current left priority, while any other priority aims for the right and wins it only
     * when higher. A key that wins an occupied slot pushes the old key to the other side, so a
     * left key 4 with priority 1, met by a new key 7 with priority 0, ends with 7 left and 4
     * right.
     */
    public static void setSoftKey(int id, int mode) {
        String label = (String) softKeys.get(new Integer(16777216 | id));
        int priority = ((Integer) softKeys.get(new Integer(50331648 | id))).intValue();
        boolean left = true;
        int displaced = -1;
        if (mode == 0) {
            if (priority != 0 && priority != 1) {
                if (rightSoftKey == -1) {
                    left = false;
                } else if (priority > rightPriority) {
                    displaced = rightSoftKey;
                    left = false;
                }
            } else if (leftSoftKey != -1) {
                if (priority < leftPriority) {
                    displaced = leftSoftKey;
                } else {
                    left = false;
                }
            }
            if (displaced != -1) {
                // Both slots are cleared before the displaced key is placed again through the
                // forced modes, so a key on the opposite side is dropped.
                clearSoftKeys();
                if (left) {
                    setSoftKey(displaced, 3);
                } else {
                    setSoftKey(displaced, 1);
                }
            }
        } else if (mode != 1) {
            left = false;
        }
        if (left) {
            leftSoftKey = id;
            leftLabel = label;
            leftPriority = priority;
        } else {
            rightSoftKey = id;
            rightLabel = label;
            rightPriority = priority;
        }
    }

    /**
     * Closes the player but keeps its reference and currentSound, unlike stopCurrent, so
     * setSoundMode can still find a player and start the same sound again.
     */
    public static void stopMusic() {
        soundStartTime = 0L;
        if (player != null) {
            closePlayer(player);
        }
    }

    public static void setLanguage(int index) {
        language = index;
    }

    /**
     * skipShowNotify makes the showNotify that follows this setCurrent return without calling
     * midlet.startApp.
     */
    public static void show(boolean z) {
        instance.setFullScreenMode(true);
        hidden = false;
        skipShowNotify = true;
        Display.getDisplay(GameMidlet.instance).setCurrent(instance);
    }

    public static void clearPlayer() {
        closePlayer(null);
    }

    /**
     * Soft key repeats are ignored, and only five repeats are queued between flushes.
     */
    protected final void keyRepeated(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            if (repeatedCount < 4) {
                repeatedCount++;
                repeatedKeys[repeatedCount] = keyCode;
            }
            keysRepeated = true;
        }
    }

    // Shows the off-screen buffer that flushGraphics fills.
    public final void paint(Graphics graphics) {
        super.paint(graphics);
    }

    /**
     * Does nothing; loops are restarted by updateTimers on elapsed time rather than by player
     * events.
     */
    public final void playerUpdate(Player player, String str, Object obj) {
    }

    /**
     * Takes the key out of the held list at once, using the same compaction as flushKeys, and
     * queues one release for delivery, up to five per flush.
     */
    protected final void keyReleased(int keyCode) {
        int removed = 0;
        for (int i = 0; i <= heldCount; i++) {
            if (heldKeys[i] == keyCode) {
                removed++;
            }
            if (i + removed <= heldCount) {
                heldKeys[i] = heldKeys[i + removed];
            }
        }
        heldCount -= removed;
        if (releasedCount < 4) {
            releasedCount++;
            releasedKeys[releasedCount] = keyCode;
        }
        keysReleased = true;
    }

    /**
     * Rewrites the whole save table on every call: it loads every entry, then stores or removes
     * the key (a null value means remove). Every entry is then written to record 1 as a count byte
     * followed by each UTF key, an int length and the value bytes. loadRecords reads the count as
     * a signed byte, so more than 127 entries read back as none.
     */
    public static void saveRecord(String key, byte[] value, int mode) {
        GameMidlet.resourceAccess = true;
        GameMidlet.gameReset = true;
        // The resource flags are still set when a locked save returns without writing.
        if (savesLocked && mode != 1) {
            return;
        }
        Hashtable records = loadRecords();
        if (value != null) {
            records.put(key, value);
        } else {
            records.remove(key);
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            Enumeration keys = records.keys();
            dataOutputStream.writeByte(records.size());
            while (keys.hasMoreElements()) {
                String entryKey = (String) keys.nextElement();
                byte[] entryValue = (byte[]) records.get(entryKey);
                dataOutputStream.writeUTF(entryKey);
                dataOutputStream.writeInt(entryValue.length);
                dataOutputStream.write(entryValue);
            }
            byte[] data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            RecordStore store = RecordStore.openRecordStore("trs", true);
            try {
                // Record IDs in a record store start at 1, so the first addRecord creates the
                // record that setRecord and getRecord use later.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Mode 0 stops and forgets the current sound. Other modes restart the current sound only when
     * a player reference exists, so after mode 0 nothing plays until the next playSound.
     */
    public static void setSoundMode(int mode) {
        soundMode = mode;
        if (mode == 0) {
            stopCurrent();
            return;
        }
        closePlayer(player);
        if (soundMode != 0 && player != null) {
            player = startPlayer(currentSound);
            if (soundLoop == -1) {
                soundStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Hit-tests drag positions with the same keypad grid as pointerReleased and reports the cell
     * under the finger as a repeat.
     */
    public final void pointerDragged(int i, int i2) {
        try {
            if (i2 > getBarTop() + softKeyBarHeight) {
                int barTop = getBarTop() + softKeyBarHeight + 26;
                if (i >= 48 || i2 >= barTop) {
                    if (i < 48 && i2 > barTop && i2 < barTop + 26) {
                        keyRepeated(-8);
                    } else if (i < 48 && i2 > barTop + 26) {
                        keyRepeated(42);
                    } else if (i > 48 && i < 96 && i2 < barTop) {
                        keyRepeated(49);
                    } else if (i > 48 && i < 96 && i2 > barTop && i2 < barTop + 26) {
                        keyRepeated(52);
                    } else if (i > 48 && i < 96 && i2 > barTop + 26) {
                        keyRepeated(55);
                    } else if (i > 96 && i < 144 && i2 < barTop) {
                        keyRepeated(50);
                    } else if (i > 96 && i < 144 && i2 > barTop && i2 < barTop + 26) {
                        keyRepeated(53);
                    } else if (i > 96 && i < 144 && i2 > barTop + 26) {
                        keyRepeated(56);
                    } else if (i > 144 && i < 192 && i2 < barTop) {
                        keyRepeated(51);
                    } else if (i > 144 && i < 192 && i2 > barTop && i2 < barTop + 26) {
                        keyRepeated(54);
                    } else if (i > 144 && i < 192 && i2 > barTop + 26) {
                        keyRepeated(57);
                    }
                }
                if (i <= 192 || i2 >= barTop) {
                    if (i > 192 && i2 > barTop && i2 < barTop + 26) {
                        keyRepeated(48);
                        return;
                    }
                    if (i > 192 && i2 > barTop + 26) {
                        keyRepeated(35);
                    }
                }
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Replaces only the first occurrence of the placeholder, and returns the text unchanged when
     * there is none.
     */
    private static String replace(String text, String placeholder, String value) {
        int index = text.indexOf(placeholder);
        if (index >= 0) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(text.substring(0, index)).append(value).append(text.substring(index + placeholder.length()));
            return stringBuffer.toString();
        }
        return text;
    }

    /**
     * The canvas is created only once, while each call replaces the midlet that receives events.
     */
    public static void setMidlet(GameMidlet gameMidlet) {
        if (instance == null) {
            instance = new GameScreen();
        }
        midlet = gameMidlet;
    }

    /**
     * Unlike stopMusic, this also drops the player and sets currentSound to -1, so setSoundMode
     * has nothing to restart.
     */
    public static void stopCurrent() {
        soundStartTime = 0L;
        closePlayer(player);
        currentSound = -1;
        player = null;
    }

    /**
     * Pauses the midlet whenever the canvas leaves the screen, and ignores any error it throws.
     */
    protected final void hideNotify() {
        try {
            midlet.pauseApp();
        } catch (Throwable unused) {
        }
    }

    /**
     * A missing store makes openRecordStore throw with create set to false, which is caught and
     * gives an empty table; a truncated record gives the entries read before the failure.
     */
    private static Hashtable loadRecords() {
        Hashtable hashtable = new Hashtable();
        try {
            RecordStore store = RecordStore.openRecordStore("trs", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            if (data != null) {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = dataInputStream.readByte(); i > 0; i--) {
                    String key = dataInputStream.readUTF();
                    byte[] value = new byte[dataInputStream.readInt()];
                    dataInputStream.readFully(value);
                    hashtable.put(key, value);
                }
            }
        } catch (Exception unused) {
        }
        return hashtable;
    }

    private static Player createPlayer(int sound) {
        try {
            // Every sound block is handed to the player as MIDI, and this canvas is registered as
            // the player listener.
            Player newPlayer = Manager.createPlayer(new ByteArrayInputStream(readBlock(sound)), MIME_TYPES[0]);
            newPlayer.addPlayerListener(instance);
            return newPlayer;
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Must run after setMidlet, since it needs instance for resource streams and graphics. It
     * fills properties, probes the languages, picks the default one and prepares the soft key
     * state that drawSoftKeys and the touch handlers read.
     */
    public static void loadData() {
        GameMidlet.resourceAccess = true;
        GameMidlet.gameReset = true;
        properties = new String[24];
        try {
            InputStream resourceAsStream = instance.getClass().getResourceAsStream("p");
            if (resourceAsStream != null) {
                DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
                try {
                    while (true) {
                        byte index = dataInputStream.readByte();
                        // Resource "p" holds pairs of a 1-based index byte and a UTF string, read
                        // until end of file; an index outside 1 to 24 throws into the outer catch
                        // and stops reading.
                        properties[index - 1] = dataInputStream.readUTF();
                    }
                } catch (EOFException unused) {
                    dataInputStream.close();
                }
            }
        } catch (Exception unused2) {
        }
        // Application properties "DCHOC-1" to "DCHOC-24" override the matching values read from
        // resource "p".
        for (int i = 1; i <= 24; i++) {
            String appProperty = GameMidlet.instance.getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString());
            if (appProperty != null) {
                properties[i - 1] = appProperty;
            }
        }
        // This probes language files l0_0, l1_0 and so on until one fails to load. Language 0 is
        // always read, even when l0_0 is missing, so there is at least one language. For each
        // language it reads strings 0, 1 and 130 in that order. The loop below takes them back out
        // in the same order, three per language.
        int count = 0;
        Vector vector = new Vector();
        do {
            language = count;
            vector.addElement(readString(0));
            vector.addElement(readString(1));
            vector.addElement(readString(130));
            count++;
        } while (loadResource(new StringBuffer().append("l").append(count).append("_0").toString()));
        languageTable = new String[count][2];
        languageCodes = new String[count];
        int next = 0;
        int selected = 0;
        for (int i = 0; i < count; i++) {
            languageTable[i][0] = (String) vector.elementAt(next++);
            languageCodes[i] = (String) vector.elementAt(next++);
            // The language whose code equals property 7 becomes the default; when none matches,
            // language 0 is used.
            if (languageCodes[i].equals(properties[6])) {
                selected = i;
            }
            languageTable[i][1] = (String) vector.elementAt(next++);
        }
        language = selected;
        softKeys = new Hashtable();
        leftSoftKey = -1;
        rightSoftKey = -1;
        softKeyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Font height plus 2 px above, 2 px below and 2 px for the baseline offset used when the
        // labels are drawn.
        softKeyBarHeight = softKeyFont.getHeight() + 2 + 2 + 2;
        graphics = instance.getGraphics();
        // Loaded last, after graphics, because getBarTop and every keypad hit-test read this
        // image's height.
        keypadImage = loadImage(131074);
    }

    /**
     * Sets the label for soft key id 0 and updates any slot that currently shows id 0, so the
     * change appears on the next drawSoftKeys.
     */
    public static void setSoftKeyLabel(String str) {
        softKeys.put(new Integer(16777216), str);
        if (leftSoftKey == 0) {
            leftLabel = str;
        }
        if (rightSoftKey == 0) {
            rightLabel = str;
        }
    }

    /**
     * The index is 1-based, so getString(7) returns properties[6].
     */
    public static String getString(int i) {
        return properties[i - 1];
    }

    /**
     * Mode 0 releases every held key to the midlet, empties the held list and stops the loop
     * timer. Mode 2 restarts a looping sound once its track length has passed. For example, a
     * track of 1634 ms started at 10000 is restarted at 11700 and its timer reset; a sound not
     * listed keeps a length of 0 and restarts on any later call.
     */
    public static void updateTimers(int mode) {
        if (mode == 0) {
            for (int i = 0; i <= heldCount; i++) {
                midlet.handleKey(heldKeys[i], 1);
            }
            heldCount = -1;
        }
        long startTime = soundStartTime;
        if (mode == 0) {
            soundStartTime = 0L;
        }
        if (mode != 2 || startTime == 0) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        int trackLength = 0;
        // Track lengths in milliseconds for looping sounds
        switch (currentSound) {
            case 65544:
                trackLength = 39098;
                break;
            case 65545:
                trackLength = 69829;
                break;
            case 65546:
                trackLength = 50078;
                break;
            case 65547:
                trackLength = 68569;
                break;
            case 65548:
                trackLength = 1634;
                break;
        }
        if (currentTimeMillis - startTime > trackLength) {
            closePlayer(player);
            player = startPlayer(currentSound);
            soundStartTime = System.currentTimeMillis();
        }
    }

    // Reads a big-endian int from the loaded resource data.
    private static int readInt(int offset) {
        // For example, bytes 00 00 01 2C give 300; masking each byte with 255 stops sign extension
        // of values above 127.
        return (resourceData[offset] & 255) << 24 | (resourceData[offset + 1] & 255) << 16 | (resourceData[offset + 2] & 255) << 8 | resourceData[offset + 3] & 255;

    }

    /**
     * Created on first use and then shared by every caller.
     */
    public static SoundCache getSoundCache() {
        if (soundCache == null) {
            soundCache = new SoundCache();
        }
        return soundCache;
    }
}
