import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet once in MicroEmulator's Headless host, on the 240x320 device, with
 * an in-memory record store, then pauses its loop so that the tests drive the game themselves.
 */
final class Host {
    static GameMidlet start() throws Exception {
        if (GameMidlet.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "GameMidlet"});
            for (int i = 0; i < 400 && GameMidlet.instance == null; i++) {
                Thread.sleep(25);
            }
            GameMidlet.instance.pauseApp();
            Thread.sleep(100);
        }
        return GameMidlet.instance;
    }

    static Font2 font() {
        return new Font2(Font.getDefaultFont(), 0xFFFFFF);
    }

    // A new race on the stage, loaded but not built yet (state 1).
    static RaceGame level(int stage) throws Exception {
        start();
        RaceGame race = new RaceGame(font(), font());
        race.loadSprites(false);
        race.loadLevel(stage);
        return race;
    }

    // A new race on the stage, built, its briefing confirmed: driving (state 2).
    static RaceGame drive(int stage) throws Exception {
        RaceGame race = level(stage);
        race.update(40);
        Input.confirm();
        race.update(40);
        if (race.state != 2) {
            throw new IllegalStateException("stage " + stage + " is in state " + race.state);
        }
        return race;
    }

    // Removes every car but the player and keep (which may be null).
    static void clearTraffic(RaceGame race, Car keep) {
        Car[] cars = race.carSet.getCars();
        for (int i = cars.length - 1; i >= 0; i--) {
            if (cars[i] != null && cars[i] != race.player && cars[i] != keep) {
                race.carSet.remove(cars[i]);
            }
        }
    }

    static int count(Car[] cars) {
        int n = 0;
        while (n < cars.length && cars[n] != null) {
            n++;
        }
        return n;
    }

    static boolean contains(Car[] cars, Car car) {
        for (int i = 0; i < cars.length; i++) {
            if (cars[i] == car) {
                return true;
            }
        }
        return false;
    }

    // Puts the car's centre at the cell's centre, moved by dx, dy world units.
    static void putInCell(Car car, int cellX, int cellY, int dx, int dy) {
        car.setPosition((cellX << 9) + 256 + dx, (cellY << 9) + 256 + dy);
    }

    static void run(RaceGame race, int frames, int deltaTime) {
        for (int i = 0; i < frames; i++) {
            race.update(deltaTime);
        }
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static Object getStatic(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static Object call(Object target, String name, Class parameter, Object argument) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, new Class[] {parameter});
        method.setAccessible(true);
        return method.invoke(target, new Object[] {argument});
    }
}
