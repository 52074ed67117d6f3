import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts GameScreen and the race, runs the game loop on its own thread, turns keys
 * and touches into steering and prompt confirms, and moves between stages.
 */
public final class GameMidlet extends MIDlet implements Runnable {
    static GameMidlet instance;
    // GameScreen sets both on every resource read; gameReset makes the loop play the next frame
    // with 0 ms, so time spent loading does not count as driving time.
    static boolean resourceAccess;
    static boolean gameReset;
    // One stage for each of the seven mission types.
    static final int STAGES = 7;
    RaceGame race;
    private volatile Thread loop;

    /**
     * The first call sets up the screen, the race and the saved stage; a later call, after a
     * pause, only restarts the loop and the stage music.
     */
    public final void startApp() {
        if (race == null) {
            instance = this;
            GameScreen.setMidlet(this);
            GameScreen.loadData();
            Font2 font = new Font2(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF);
            Font2 instructionFont = new Font2(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF);
            race = new RaceGame(font, instructionFont);
            race.loadSprites(false);
            GameScreen.setSoundMode(1);
            // Soft key 0 is OK: string 2 of l<language>_0, priority 0 so it sits on the left.
            GameScreen.putSoftKey(0, 2, 0);
            byte[] saved = GameScreen.getRecord("stage");
            startStage(saved == null ? 0 : saved[0]);
            GameScreen.show(true);
        } else if (loop == null) {
            GameScreen.playSound(65544 + race.stage % 5, -1);
        }
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    // Releases held keys, stops the music and stops the loop until startApp.
    public final void pauseApp() {
        GameScreen.updateTimers(0);
        GameScreen.stopMusic();
        loop = null;
    }

    public final void destroyApp(boolean unconditional) {
        loop = null;
        GameScreen.stopCurrent();
    }

    private void startStage(int stage) {
        race.loadLevel(stage);
        GameScreen.playSound(65544 + stage % 5, -1);
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            int deltaTime = (int) (now - last);
            last = now;
            if (gameReset) {
                gameReset = false;
                deltaTime = 0;
            }
            GameScreen.flushKeys();
            race.update(deltaTime);
            handleFlags();
            GameScreen.updateTimers(2);
            GameScreen.drawSoftKeys();
            try {
                Thread.sleep(30);
            } catch (InterruptedException unused) {
            }
        }
    }

    /**
     * Flag 8 saves and starts the next stage, 0x20 restarts this one, and 2 (state changed) shows
     * the OK soft key while a prompt is open.
     */
    final void handleFlags() {
        if ((race.flags & 8) != 0) {
            race.flags &= ~8;
            int next = (race.stage + 1) % STAGES;
            GameScreen.saveRecord("stage", new byte[] {(byte) next}, 0);
            startStage(next);
        }
        if ((race.flags & 0x20) != 0) {
            race.flags &= ~0x20;
            startStage(race.stage);
        }
        if ((race.flags & 2) != 0) {
            race.flags &= ~2;
            if (race.state == 3) {
                GameScreen.setSoftKey(0, 0);
            } else {
                GameScreen.clearSoftKeys();
            }
        }
    }

    /**
     * Mode 0 press, 1 release, 2 repeat (a press), 3 a soft key id. '4' and '6' steer while held;
     * '5' and soft key 0 confirm the open prompt.
     */
    public final void handleKey(int key, int mode) {
        if (mode == 3) {
            if (key == 0) {
                Input.confirm();
            }
            return;
        }
        int action = GameScreen.mapGameAction(key);
        boolean down = mode != 1;
        if (action == '4') {
            race.steerLeft = down;
        } else if (action == '6') {
            race.steerRight = down;
        } else if (action == '5' && down) {
            Input.confirm();
        }
        race.steering = race.steerLeft || race.steerRight;
    }

    // A touch on the play area confirms the open prompt.
    public final void pointerPressed(int x, int y, int mode) {
        Input.confirm();
    }

    /**
     * Draws the race once its player car exists: tiles, buildings, cars, the mission's marker,
     * the HUD, and the prompt while one is open.
     */
    public final void render(Graphics g) {
        Car player = race.player;
        if (player == null) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getBarTop());
        race.paint(g);
        race.paintObstacles(g);
        race.paintCars(g, true);
        int mission = race.missionType;
        if (mission == 1 || mission == 5) {
            int index = player.getRouteIndex();
            if (index < race.routeOrder.length) {
                int cell = race.routeOrder[index];
                if (mission == 1) {
                    paintCellMarker(g, cell % race.mapWidth, cell / race.mapWidth);
                } else {
                    paintCellMarker(g, race.waypointGrid[cell][0], race.waypointGrid[cell][1]);
                }
            }
        } else if (mission == 2) {
            Car[] cars = race.carSet.getCars();
            for (int i = 0; i < cars.length && cars[i] != null; i++) {
                if (cars[i].getRole() == 2 && cars[i] != player) {
                    race.paintMarker(g, cars[i].getX(), cars[i].getY(), 2);
                }
            }
            if (race.finished) {
                paintCellMarker(g, race.waypoints[0][0], race.waypoints[0][1]);
            }
        } else if ((mission == 3 || mission == 4) && race.target != player) {
            race.paintMarker(g, race.target.getX(), race.target.getY(), 1);
        } else if (mission == 6) {
            race.paintMarker(g, race.target.getX(), race.target.getY(), 3);
        }
        race.paintTimer(g);
        race.paintSpeed(g);
        if (mission == 4 || mission == 2 && !race.secondPhase) {
            race.paintScore(g, race.progress / 1000, race.targetCount / 1000);
        } else if (mission == 5) {
            race.paintScore(g, race.rank, race.totalCars + 1);
        } else if (mission != 0) {
            race.paintScore(g, race.progress, race.targetCount);
        }
        if (race.state == 3) {
            Input.paint(g);
        }
    }

    // The route marker (type 0) at the centre of a map cell.
    private void paintCellMarker(Graphics g, int cellX, int cellY) {
        race.paintMarker(g, (cellX << 9) + 256, (cellY << 9) + 256, 0);
    }
}
