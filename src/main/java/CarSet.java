/**
 * The cars of one race, the player first. getCars and getAllCars hand out the live array, with
 * null after the last car; getDrawOrder holds the same cars for paintCars to sort.
 */
public final class CarSet {
    private final RaceGame race;
    private Car[] cars = new Car[16];
    private Car[] drawOrder = new Car[16];
    private int count;

    public CarSet(RaceGame race) {
        this.race = race;
    }

    public final void add(Car car) {
        if (count + 1 >= cars.length) {
            Car[] grown = new Car[cars.length << 1];
            System.arraycopy(cars, 0, grown, 0, count);
            cars = grown;
            grown = new Car[cars.length];
            System.arraycopy(drawOrder, 0, grown, 0, count);
            drawOrder = grown;
        }
        cars[count] = car;
        drawOrder[count] = car;
        count++;
    }

    // Later cars move down over the removed one, so the order of the others is kept.
    public final void remove(Car car) {
        if (removeFrom(cars, car)) {
            removeFrom(drawOrder, car);
            count--;
        }
    }

    private boolean removeFrom(Car[] list, Car car) {
        for (int i = 0; i < count; i++) {
            if (list[i] == car) {
                System.arraycopy(list, i + 1, list, i, count - i - 1);
                list[count - 1] = null;
                return true;
            }
        }
        return false;
    }

    public final Car[] getCars() {
        return cars;
    }

    public final Car[] getAllCars() {
        return cars;
    }

    public final Car[] getDrawOrder() {
        return drawOrder;
    }

    /**
     * Moves every car, then pushes each touching pair apart. Unless one of the two is already
     * stunned, both take 1 damage and 1000 ms of stun. Contacts also drive the mission rules: in
     * mission 3 the player catches the target, and in mission 4 a car touching the holder takes
     * the target once the cooldown has run out.
     */
    public final void update(int deltaTime) {
        for (int i = 0; i < count; i++) {
            cars[i].update(deltaTime);
        }
        Car caught = null;
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                Car a = cars[i];
                Car b = cars[j];
                if (!touches(a, b) && !touches(b, a)) {
                    continue;
                }
                pushApart(a, b);
                if (a.getStunTimer() <= 0 && b.getStunTimer() <= 0) {
                    a.damage++;
                    b.damage++;
                    a.setStunTimer(1000);
                    b.setStunTimer(1000);
                }
                Car other = a == race.target ? b : b == race.target ? a : null;
                if (race.missionType == 3 && other == race.player) {
                    caught = race.target;
                } else if (race.missionType == 4 && other != null && race.cooldown < 0) {
                    race.pendingTarget = other;
                }
            }
        }
        if (caught != null) {
            race.progress++;
            remove(caught);
            if (race.progress < race.targetCount) {
                race.spawnChaser();
            }
        }
        if (race.pendingTarget != null) {
            race.target = race.pendingTarget;
            race.pendingTarget = null;
            race.cooldown = 1500;
        }
    }

    // True when a hull point of a lies strictly inside the box of b's hull.
    private static boolean touches(Car a, Car b) {
        int[][] hull = a.getHull();
        int[][] box = b.getHull();
        for (int k = 0; k < hull.length; k++) {
            int px = a.getX() + hull[k][0];
            int py = a.getY() + hull[k][1];
            if (px > b.getX() + box[3][0] && px < b.getX() + box[1][0]
                    && py > b.getY() + box[0][1] && py < b.getY() + box[2][1]) {
                return true;
            }
        }
        return false;
    }

    // Moves both cars apart, half the overlap each, along the axis where their boxes overlap less.
    private static void pushApart(Car a, Car b) {
        int[][] ha = a.getHull();
        int[][] hb = b.getHull();
        int overlapX = Math.min(a.getX() + ha[1][0], b.getX() + hb[1][0]) - Math.max(a.getX() + ha[3][0], b.getX() + hb[3][0]);
        int overlapY = Math.min(a.getY() + ha[2][1], b.getY() + hb[2][1]) - Math.max(a.getY() + ha[0][1], b.getY() + hb[0][1]);
        int sign = 1;
        if (overlapX < overlapY) {
            int push = (overlapX >> 1) + 1;
            if (a.getX() < b.getX()) {
                sign = -1;
            }
            a.setPosition(a.getX() + sign * push, a.getY());
            b.setPosition(b.getX() - sign * push, b.getY());
        } else {
            int push = (overlapY >> 1) + 1;
            if (a.getY() < b.getY()) {
                sign = -1;
            }
            a.setPosition(a.getX(), a.getY() + sign * push);
            b.setPosition(b.getX(), b.getY() - sign * push);
        }
    }
}
