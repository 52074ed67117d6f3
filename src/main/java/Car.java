/**
 * One car, the player's or an AI car's. Positions are world units, 512 to a map cell; headings
 * run from 0 to 255 over a full turn, 0 along +x and 64 along +y. RaceGame steers and sets the
 * speed; update moves the car and counts its stun down.
 */
public final class Car {
    /**
     * Per car type: top speed in world units per second, turn per 50 ms at full steering, and the
     * damage that wrecks the car.
     */
    private static final int[][] TYPES = {
        {1700, 8, 12}, {1500, 7, 10}, {1400, 7, 10}, {1300, 6, 12}, {1600, 8, 8},
        {1450, 7, 10}, {1350, 6, 12}, {1550, 7, 9}, {1250, 6, 12}, {1500, 8, 9}};

    private final int kind;
    private final int spriteIndex;
    private final int[][][] hullPerFrame;
    private int x;
    private int y;
    // Heading in 8.8 fixed point, so turns of less than one step per frame still add up.
    private int heading;
    private int turn;
    private int speed;
    private int stunTimer;
    private int deflectAngle = -1;
    public int damage;
    private int role;
    private int routeIndex;
    private int fromNode = -1;
    private int toNode;
    private int targetX;
    private int targetY;
    private int aiTimer;
    private int detourTarget = -1;
    private int detourDir = -1;
    private int detourSide;
    private int targetAngle;
    private boolean visible = true;

    private Car(int kind, int spriteIndex, int[][][] hullPerFrame) {
        this.kind = kind;
        this.spriteIndex = spriteIndex;
        this.hullPerFrame = hullPerFrame;
    }

    /**
     * Kind 0 is the player and 5 an AI car. The hull of frame f is hullPerFrame[f]: the top,
     * right, bottom and left points of the car as offsets from its centre.
     */
    public static Car create(int kind, int spriteIndex, int[][][] hullPerFrame) {
        return new Car(kind, spriteIndex, hullPerFrame);
    }

    // Car types 0..9 are drawn by sprites 0..9.
    public static int spriteIndexOf(int type) {
        return type;
    }

    // The 16.16 fixed-point product.
    public static int fixMul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    /**
     * Turns by the steering for the time passed, then drives that time at the set speed along the
     * heading. After a wall contact the part of the move that points into the wall is dropped, so
     * the car slides along it.
     */
    final void update(int deltaTime) {
        heading = heading + (turn * deltaTime << 8) / 50 & 0xFFFF;
        int distance = speed * deltaTime / 1000;
        int dx = fixMul(getDirX(), distance);
        int dy = fixMul(getDirY(), distance);
        if (deflectAngle != -1) {
            int nx = RaceGame.lookupSin(deflectAngle + 64);
            int ny = RaceGame.lookupSin(deflectAngle);
            int into = fixMul(dx, nx) + fixMul(dy, ny);
            if (into < 0) {
                dx -= fixMul(into, nx);
                dy -= fixMul(into, ny);
            }
            deflectAngle = -1;
        }
        x += dx;
        y += dy;
        if (stunTimer > 0) {
            stunTimer = Math.max(0, stunTimer - deltaTime);
        }
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getAngle() {
        return heading >> 8;
    }

    public final void setAngle(int angle) {
        heading = (angle & 255) << 8;
    }

    // The heading as a 16.16 vector.
    public final int getDirX() {
        return RaceGame.lookupSin(getAngle() + 64);
    }

    public final int getDirY() {
        return RaceGame.lookupSin(getAngle());
    }

    // The sprite frame of the heading, the frames spread evenly over a turn from heading 0.
    public final int getFrame() {
        int frames = hullPerFrame.length;
        return (getAngle() * frames + 128) / 256 % frames;
    }

    public final int[][] getHull() {
        return hullPerFrame[getFrame()];
    }

    // The turn per 50 ms, negative to the left.
    public final void steer(int amount) {
        turn = amount;
    }

    public final void centerSteering() {
        turn = 0;
    }

    public final int getTurnRate() {
        return TYPES[spriteIndex][1];
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final int getMaxSpeed() {
        return TYPES[spriteIndex][0];
    }

    // The speed for the HUD in km/h, taking a 512-unit cell as 10 m.
    public final int getDisplaySpeed() {
        return speed * 36 / 512;
    }

    public final int getMaxDamage() {
        return TYPES[spriteIndex][2];
    }

    public final int getStunTimer() {
        return stunTimer;
    }

    public final void setStunTimer(int ms) {
        stunTimer = ms;
    }

    // A wall was touched; angle points away from it.
    public final void setDeflectAngle(int angle) {
        deflectAngle = angle;
    }

    public final void resetState() {
        turn = 0;
        stunTimer = 0;
        deflectAngle = -1;
    }

    // Greater than 0 when this car is lower on the map, so it is drawn after the other.
    public final int compareDepth(Car other) {
        return y - other.y;
    }

    public final int getKind() {
        return kind;
    }

    public final int getSpriteIndex() {
        return spriteIndex;
    }

    public final int getRole() {
        return role;
    }

    public final void setRole(int role) {
        this.role = role;
    }

    public final int getRouteIndex() {
        return routeIndex;
    }

    public final void setRouteIndex(int routeIndex) {
        this.routeIndex = routeIndex;
    }

    public final int getFromNode() {
        return fromNode;
    }

    public final void setFromNode(int fromNode) {
        this.fromNode = fromNode;
    }

    public final int getToNode() {
        return toNode;
    }

    public final void setToNode(int toNode) {
        this.toNode = toNode;
    }

    public final int getTargetX() {
        return targetX;
    }

    public final int getTargetY() {
        return targetY;
    }

    public final void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }

    public final int getAiTimer() {
        return aiTimer;
    }

    public final void setAiTimer(int aiTimer) {
        this.aiTimer = aiTimer;
    }

    public final int getDetourTarget() {
        return detourTarget;
    }

    public final void setDetourTarget(int detourTarget) {
        this.detourTarget = detourTarget;
    }

    public final int getDetourDir() {
        return detourDir;
    }

    public final void setDetourDir(int detourDir) {
        this.detourDir = detourDir;
    }

    public final int getDetourSide() {
        return detourSide;
    }

    public final void setDetourSide(int detourSide) {
        this.detourSide = detourSide;
    }

    public final int getTargetAngle() {
        return targetAngle;
    }

    public final void setTargetAngle(int targetAngle) {
        this.targetAngle = targetAngle;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }
}
