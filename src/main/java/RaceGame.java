/*
 * Runs one top-down driving level on a tile map: loadLevel reads the mission settings, tiles,
 * obstacles and road graph, and update drives a state machine that builds the cars, waits on Input
 * between phases and steps the race each frame. Positions are kept in world units of 512 per tile,
 * drawing uses 40 pixels per tile, and angles use 256 steps per turn through the shared sine
 * table. During play, update steers the player from the steering flags, moves every car through
 * CarSet, pushes cars out of walls, checks the current mission's goal and steers computer cars
 * along waypointGrid or toward the player. The paint methods read the camera position that
 * updateCamera sets, and readFrames reads the sprite tables, so loadSprites must fill them before
 * a level is built or drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RaceGame
{

    // ── Layout & flags ──────────────────────────────────────────────────

    int                 screenWidth;
    /**
     * screenWidth and this height are set only by initScreen; the height is
     * GameScreen.getBarTop(), so the map area stops at that bar and every screen-centre
     * calculation uses half of it.
     */
    int                 screenHeight;
    /**
     * Bit set that this class only ORs into: setState adds 2, markDone adds 1, and the state 3
     * input codes add 8, 0x10, 0x20 or 2; loadLevel clears it to zero.
     */
    public int          flags;
    boolean             started              = false;
    /**
     * True from loadLevel until the next update in state 1, 4 or 5 has built the player and the
     * mission cars; clearing it first makes that build happen once per load.
     */
    boolean             levelPending         = false;
    /**
     * Mission time in milliseconds, read from the level and counted down in state 2; at zero or
     * below play moves to state 5 unless the goal is met in the same frame.
     */
    public int                 timer                = 0;
    public int                 score                = 0;
    /**
     * Level number given to loadLevel, -1 before any load; onInput passes it to
     * Input.triggerForStage.
     */
    public int                 stage                = -1;
    /**
     * Mission kind 0 to 6 read from the level; it picks which cars are spawned, which goal check
     * runs in state 2, and whether visibility culling applies, which it does only for kind 0.
     */
    public int                 missionType          = 0;
    /**
     * Goal that progress is compared with. Kinds 2 and 4 multiply it by 1000 so seconds become
     * milliseconds, kind 2 replaces it with carCount and then 1 as its phases change, and kind 5
     * multiplies it by the node count to size the route.
     */
    public int                 targetCount          = 0;
    /**
     * Mission progress: tiles reached in kind 1, milliseconds or dropped chasers in kind 2,
     * milliseconds as target in kind 4, nodes reached by the role 6 car in kind 6. Play is won
     * once it reaches targetCount.
     */
    public int                 progress             = 0;
    /**
     * Milliseconds since the last chaser check in mission 2; any car found out of range resets it
     * to 0, so at most one chaser is handled per check.
     */
    private int                chaseTimer           = 0;
    /**
     * Mission 2 phase flags: secondPhase is set once the timed first part is done, finished once
     * enough chasers have been dropped; loadLevel and spawnMission(2) clear both.
     */
    public boolean             secondPhase;
    public boolean             finished;
    /**
     * Mission 6 count of milliseconds spent outside the 4 to 5 tile band around the target car;
     * spawnMission starts it at -5000, which allows ten seconds before the 5000 limit zeroes
     * timer. paintMarker also uses it to choose and animate the mark.
     */
    private int                stuckTimer           = 0;
    /**
     * Non-tile sprites, filled by loadSprites from the upper part of its resource table at index j
     * - 41; car art and the marks 17 to 26 are looked up here by fixed index.
     */
    public Sprite[]            sprites              = null;
    /**
     * Play state: -1 before start, 0 idle, 1 building the level, 2 driving, 3 waiting on Input, 4
     * goal met and 5 goal missed; changed only through setState.
     */
    public int                 state                = -1;
    /**
     * Steering input written from outside this class; state 2 reads it each frame, turning by
     * minus the turn rate when steerLeft is set, plus it when only steerRight is set, and centring
     * otherwise.
     */
    boolean             steering             = false;
    boolean             steerLeft            = false;
    boolean             steerRight           = false;
    /**
     * Level points as [x, y] in tiles; missions use entry 0 as a spawn or finish tile and cycle
     * through the list for mission 1 routes and mission 3 chaser spawns.
     */
    public int[][]             waypoints;
    /**
     * Player start in world units at a tile centre; startAngle below is in quarter turns and is
     * shifted left by 6 into the 256-step angle.
     */
    int                 startX;
    int                 startY;
    /**
     * Car type codes from the level; spawnTraffic avoids both, an enemyType of 0 or more fixes the
     * mission cars' type, -2 picks it randomly and other negatives cycle i % 10.
     */
    int                 playerType;
    int                 enemyType;
    /**
     * Number of mission or traffic cars: racers in mission 5, cars of roles 2 and 4 in those
     * missions, the second-phase goal in mission 2, and traffic in missions 0, 1, 3 and 6.
     */
    int                 carCount;
    int                 startAngle;

    // ── Map data ────────────────────────────────────────────────────────

    int[]               cameraPos            = new int[2];
    /**
     * Smoothed look-ahead offset in 16.16 pixels that updateCamera blends toward a point ahead of
     * the car; cameraPos holds the resulting view centre in whole pixels.
     */
    private int                cameraX;
    private int                cameraY;
    /**
     * Map size in tiles; tileData is row-major with mapWidth tiles per row, and the world-unit
     * size of each axis is this value shifted left by 9.
     */
    public int          mapWidth;
    public int          mapHeight;
    /**
     * Map size in pixels at 40 per tile, used only to clamp the camera.
     */
    int                 worldWidth;
    int                 worldHeight;
    /**
     * One byte per tile; isWalkable treats values 0 to 20, read unsigned, as drivable, and paint
     * draws every value but 40 from tileSprites at that value.
     */
    public byte[]              tileData;
    private Sprite[]           tileSprites;
    /**
     * Eight ints per obstacle: a world-unit rectangle x, y, width, height, then two values passed
     * on to drawBox, a layout style 0 to 4 and a colour set 0 to 3, all read by paintObstacles.
     */
    public int[][]             obstacles;
    public int[][]             decorations;
    /**
     * Route for missions 1 and 5: flat tile indices y * mapWidth + x in mission 1, waypointGrid
     * node numbers in mission 5; a car's route index points into it.
     */
    public int[]               routeOrder;
    /**
     * Number of route entries; a car whose route index reaches it has finished. It holds 10 until
     * spawnMission sets it for missions 1 and 5.
     */
    private int                routeLength          = 10;

    int                 totalCars;
    /**
     * Player's race position from rankOf, 1 being first; mission 5 counts as won only when it is 1
     * or lower as the race ends.
     */
    int                 rank;

    // ── Entities ────────────────────────────────────────────────────────

    public Car           target;
    public Car                 pendingTarget;
    /**
     * Reset to 1500 by spawnMission; mission 4 counts it down each frame while it is not negative.
     */
    public int cooldown = 0;

    /**
     * Road graph: six bytes per node, tile x and y, then four neighbour node numbers with -1 for
     * none; placeOnRoute walks it.
     */
    public int[][]             waypointGrid;
    /**
     * Created fresh by loadLevel; every spawn adds to it, and the update and paint passes read its
     * arrays only up to the first null entry.
     */
    CarSet              carSet;
    Car                 player;
    private Font2              font;

    /**
     * Sine of 256 angle steps in 16.16 fixed point, shared by every instance through lookupSin.
     */
    static int[]               sinTable             = new int[256];

    // 256 steps of a full turn in 16.16 fixed point: step 64 is +y, down the screen.
    static
    {
        for (int i = 0; i < 256; i++)
        {
            // Example: i = 32 gives sin(pi / 4) * 65536 = 46340.95, cast down to 46340; negative
            // values are cut toward zero.
            sinTable[i] = (int) (Math.sin(i * Math.PI / 128) * 65536);
        }
    }

    /**
     * Indices into loadSprites' resource table sorted by resource id; built on the first call and
     * reused after that.
     */
    private int[] loadOrder;
    private int                stateTimer = 0;
    private int                elapsed;

    /**
     * initScreen runs first so the screen size and state -1 are in place; the first font is kept
     * for the HUD digits and both fonts go to Input.
     */
    public RaceGame(Font2 fnt, Font2 instructionFont) 
    {
        initScreen();
        this.font = fnt;
        Input.init(fnt, instructionFont);
    }

    /**
     * Leaves the screen size at zero and font null, so the HUD paint methods need the other
     * constructor or a later initScreen and font.
     */
    public RaceGame()
    {
    }

    /**
     * Reads the level of the stage from file r4, block = stage: mission settings, the start in
     * cells, the tile map, obstacles, waypoints and the road graph. The race is reset and state 1
     * builds the cars on the next update.
     */
    public final void loadLevel(int stage)
    {
        // The reads below must follow the level data layout field by field; there are no markers,
        // so one missing or extra read shifts every later field.
        DataInputStream in = GameScreen.openStream(262144 + stage);
        try
        {
            this.stage = stage;
            // readByte is signed, so bytes above 127 come back negative in every count and size
            // read here.
            missionType = in.readByte();
            targetCount = in.readShort();
            timer = in.readInt();
            playerType = in.readByte();
            enemyType = in.readByte();
            carCount = in.readByte();
            // Tile number to world units at the tile centre: tile 3 gives (3 << 9) + 256 = 1792.
            startX = (in.readByte() << 9) + 256;
            startY = (in.readByte() << 9) + 256;
            startAngle = in.readByte();
            mapWidth = in.readByte();
            mapHeight = in.readByte();
            // 40 pixels per tile: a 30-tile row is 1200 pixels wide for the camera clamp.
            worldWidth = mapWidth * 40;
            worldHeight = mapHeight * 40;
            tileData = new byte[mapWidth * mapHeight];
            in.readFully(tileData);
            // Each table is a count byte followed by its entries: eight ints per obstacle, two
            // bytes per waypoint and six bytes per grid node.
            obstacles = new int[in.readByte()][8];
            for (int i = 0; i < obstacles.length; i++)
            {
                for (int k = 0; k < 8; k++)
                {
                    obstacles[i][k] = in.readInt();
                }
            }
            waypoints = new int[in.readByte()][2];
            for (int i = 0; i < waypoints.length; i++)
            {
                waypoints[i][0] = in.readByte();
                waypoints[i][1] = in.readByte();
            }
            waypointGrid = new int[in.readByte()][6];
            for (int i = 0; i < waypointGrid.length; i++)
            {
                for (int k = 0; k < 6; k++)
                {
                    waypointGrid[i][k] = in.readByte();
                }
            }
        }
        catch (IOException e)
        {
            // Any read failure, including a short block, stops loading with an unchecked exception
            // after the fields read so far have already been overwritten.
            throw new IllegalStateException(e.toString());
        }

        // Resets the goal counters and drops the old player; the new CarSet empties the field, and
        // state 1 with levelPending rebuilds it on the next update.
        progress = 0;
        flags = 0;
        secondPhase = false;
        finished = false;
        player = null;
        carSet = new CarSet(this);
        levelPending = true;
        setState(1);
    }

    // ── Update loop ─────────────────────────────────────────────────────

    public final void update(int deltaTime)
    {
        // stateTimer counts down the 800 ms that setState starts; elapsed counts up from setState.
        if (stateTimer > 0)
        {
            stateTimer -= deltaTime;
        }

        elapsed += deltaTime;

        // State -1 only moves on to idle state 0; state 0 does nothing until loadLevel sets state
        // 1.
        if (state == -1)
        {
            setState(0);
            return;
        }

        if (state == 0)
        {
            return;
        }

        // States 1, 4 and 5 keep sprites animating and the camera following, but only the one-time
        // build calls carSet.update, so cars do not move here; 4 and 5 wait one second before
        // handing a code to Input.
        if (state == 1 || state == 4 || state == 5)
        {
            if (levelPending)
            {
                levelPending = false;

                // The player is built first, before any mission or traffic car, from the hull
                // points readFrames extracts from its sprite.
                int modelCar = Car.spriteIndexOf(playerType);

                player = Car.create(0, modelCar, readFrames(modelCar));
                carSet.add(player);
                player.setPosition(startX, startY);
                // Quarter turns to the 256-step angle: 1 becomes 64, facing down the screen.
                player.setAngle(startAngle << 6);

                // Spawn order per kind: 1, 3 and 6 add mission cars then carCount traffic cars, 2
                // adds nine traffic cars, 4 and 5 add none. Mission cars must come first because
                // spawnMission gives every car then in the set its role, while traffic sets its
                // own role 0 afterwards.
                if (missionType == 0)
                {
                    spawnTraffic(carCount);
                }
                else if (missionType == 1)
                {
                    spawnMission(1);
                    spawnTraffic(carCount);
                }
                else if (missionType == 2)
                {
                    spawnMission(2);
                    spawnTraffic(9);
                }
                else if (missionType == 3)
                {
                    spawnMission(3);
                    spawnTraffic(carCount);
                }
                else if (missionType == 4)
                {
                    spawnMission(4);
                }
                else if (missionType == 5)
                {
                    spawnMission(5);
                }
                else if (missionType == 6)
                {
                    spawnMission(6);
                    spawnTraffic(carCount);
                }

                // One visibility pass and one CarSet step before the first frame, then the stage's
                // opening code 0 through onInput, which enters state 3 when Input accepts it.
                updateVisibility();
                carSet.update(deltaTime);

                onInput(0);
            }

            updateSprites(deltaTime);
            updateCamera(player, deltaTime);

            // After one second of state 4 or 5 the matching result code goes to Input and play
            // moves to state 3.
            if (state == 4 && elapsed > 1000)
            {
                Input.trigger(131072);
                setState(3);
            }

            if (state == 5 && elapsed > 1000)
            {

                Input.trigger(131073);

                setState(3);
                return;
            }
            
            return;
        }

        // State 3: Integer.MIN_VALUE from Input.update means keep waiting, the next codes above it
        // set flag bits and stay, and any other code is passed to Input.trigger.
        if (state == 3)
        {
            updateSprites(deltaTime);

            int action = Input.update(deltaTime);

            if (action == Integer.MIN_VALUE)
            {
                return;
            }

            // codes just above Integer.MIN_VALUE only raise flags
            if (action != -2147483647)
            {
                if (action == -2147483646)
                {
                    flags |= 0x20;
                    return;
                }

                if (action == -2147483644)
                {
                    flags |= 8;
                    return;
                }

                if (action == -2147483645)
                {
                    flags |= 0x10;
                    return;
                }

                if (action == -2147483643)
                {
                    flags |= 2;
                    return;
                }

                // Input.trigger returning true keeps state 3 and restarts its timers through
                // setState; false, or the code Integer.MIN_VALUE + 1, falls through to driving in
                // state 2.
                if (Input.trigger(action))
                {
                    setState(3);
                    return;
                }
            }

            setState(2);
            return;
        }

        if (state == 2)
        {
            if (steering)
            {

                // Each frame's turn is the car's full turn rate in the chosen direction; with
                // neither side held the wheel is centred.
                int step = player.getTurnRate();

                if (steerLeft)
                {
                    player.steer(-step);
                }
                else if (steerRight)
                {
                    player.steer(step);
                }
                else
                {
                    player.centerSteering();
                }

            }
            else
            {
                player.centerSteering();
            }

            // A stunned player drives at half top speed; otherwise the speed is set to the
            // maximum, so the player moves at one of these two speeds in this state.
            if (player.getStunTimer() > 0)
            {
                player.setSpeed(player.getMaxSpeed() / 2);
            }
            else
            {
                player.setSpeed(player.getMaxSpeed());
            }

            // Visibility is refreshed before moving, so in mission 0 only cars near the view get
            // the wall fixes further down.
            updateVisibility();

            carSet.update(deltaTime);

            Car[] cars = carSet.getCars();

            // wrap positions around the map
            for (int i = 0; i < cars.length; i++)
            {
                if (cars[i] == null)
                {
                    break;
                }

                Car item = cars[i];
                int w = mapWidth << 9;
                int h = mapHeight << 9;
                // Adding the map size first keeps the remainder non-negative for positions down to
                // one map size below zero: x = -100 on a 10240-unit map gives 10140.
                int x = (item.getX() + w) % w;
                int y = (item.getY() + h) % h;

                item.setPosition(x, y);
            }

            Car[] missionCars = carSet.getCars();

            if (missionType == 5)
            {
                // Node the player is heading for; zone is 0 at the start, 1 when this node's y
                // byte differs from the previous node's, else 2. Zone 0 pads the trigger box by
                // 256 units on both axes, zone 1 pads rowPad by 1024 and zone 2 pads colPad by
                // 1024.
                int node = routeOrder[player.getRouteIndex()];
                int zone;
                int rowPad = (zone = player.getRouteIndex() == 0 ? 0
                        : waypointGrid[node][1] != waypointGrid[routeOrder[player.getRouteIndex() - 1]][1] ? 1 : 2) == 0 ? 256
                        : zone == 1 ? 1024 : 0;
                int colPad = zone == 0 ? 256 : zone == 2 ? 1024 : 0;

                // Called for its side effect: rankOf stores the player's current position in rank
                // each frame.
                rankOf(player);

                if (carOverlaps(player, (waypointGrid[node][1] << 9) - colPad,
                        (waypointGrid[node][0] << 9) - rowPad,
                        (waypointGrid[node][1] + 1 << 9) + colPad,
                        (waypointGrid[node][0] + 1 << 9) + rowPad))
                {
                    // Code 2 goes to Input when a node at the start of a lap, a route index that
                    // is a multiple of the node count, is reached before the route ends; the index
                    // then advances by one.
                    if (player.getRouteIndex() % waypointGrid.length == 0 && player.getRouteIndex() < routeLength)
                    {
                        onInput(2);
                    }
                    player.setRouteIndex(player.getRouteIndex() + 1);
                }

                // Race ends when the player passes the last route entry or progress reaches the
                // goal: first place turns it into a win by setting progress to the goal, and timer
                // -1 sends any other result to state 5 below.
                if (player.getRouteIndex() >= routeLength || progress >= targetCount)
                {
                    if (rank <= 1)
                    {
                        progress = targetCount;
                    }

                    timer = -1;
                }

                // While between 0 and 5000 the clock is pushed back to 99999, so missions 5, 6 and
                // 2 do not end by counting down; the values -1 and 0 set by the mission code lie
                // outside this window and still end play.
                if (timer > 0 && timer < 5000)
                {
                    timer = 99999;
                }
            }
            else 
            {
                if (missionType == 6)
                {
                    if (timer > 0 && timer < 5000)
                    {
                        timer = 99999;
                    }
                    // Distances in whole tiles; the player must stay 4 or 5 tiles from the target
                    // car by MathUtil.sqrt. Example: 3 tiles across and 4 down gives 25 and a
                    // distance of 5, which resets stuckTimer to 0.
                    int px = player.getX() / 512;
                    int py = player.getY() / 512;
                    int tx = target.getX() / 512;
                    int ty = target.getY() / 512;
                    
                    int xDist = Math.abs(px - tx);
                    int yDist = Math.abs(py - ty);
                    int distSq = xDist * xDist + yDist * yDist;
                    int dist;
                    
                    if ((dist = MathUtil.sqrt(distSq)) < 4 || dist > 5)
                    {
                        stuckTimer += deltaTime;
                        // Five seconds outside the band, added up across frames, ends the mission
                        // by setting timer to 0.
                        if (stuckTimer >= 5000)
                        {
                            timer = 0;
                        }
                    }
                    else
                    {
                        stuckTimer = 0;
                    }
                }
                else if (missionType == 2)
                {
                    if (timer > 0 && timer < 5000)
                    {
                        timer = 99999;
                    }
                    if (finished)
                    {
                        // After the chasers are dropped, touching waypoint 0's tile meets the goal
                        // of 1.
                        if (carOverlaps(player, waypoints[0][1] << 9, waypoints[0][0] << 9, (waypoints[0][1] + 1) << 9, (waypoints[0][0] + 1) << 9))
                        {
                            progress = targetCount;
                        }
                    }
                    else
                    {
                        int px = player.getX() / 512;
                        int py = player.getY() / 512;
                        // chaseTimer grows every frame; a role 2 car is tested only once it
                        // exceeds 4000 ms, or 6000 ms in the second phase.
                        chaseTimer += deltaTime;
                        
                        for (int i = 0; i < missionCars.length; i++)
                        {
                            if (missionCars[i] == null)
                            {
                                break;
                            }
                            
                            Car car = missionCars[i];
                            int checkDelay = secondPhase ? 6000 : 4000;
                            
                            if (car != player && car.getRole() == 2 && chaseTimer > checkDelay)
                            {
                                int tx = car.getX() / 512;
                                int ty = car.getY() / 512;
                                int quadrant;
                                boolean lost;
                                // respawn offset in front of the player, by heading quadrant
                                int offX = 3;
                                int offY = 3;
                                
                                // Player heading rounded to the nearest axis: angle 250 gives (250
                                // + 32) % 256 / 64 = 0, facing +x, and 100 gives 2, facing -x. A
                                // chaser is lost when it leaves a box reaching 28 tiles ahead, 7
                                // behind and 14 to each side of that axis.
                                if ((quadrant = (player.getAngle() + 32) % 256 / 64) == 0)
                                {
                                    if (tx + 7 < px || tx > px + 28 || Math.abs(ty - py) > 14)
                                    {
                                        lost = true;
                                    }
                                    else
                                    {
                                        lost = false;
                                    }
                                    offX = 5;
                                }
                                else if (quadrant == 1)
                                {
                                    if (ty + 7 < py || ty > py + 28 || Math.abs(tx - px) > 14)
                                    {
                                        lost = true;
                                    }
                                    else
                                    {
                                        lost = false;
                                    }
                                    offY = 5;
                                }
                                else if (quadrant == 2)
                                {
                                    if (tx + 28 < px || tx > px + 7 || Math.abs(ty - py) > 14)
                                    {
                                        lost = true;
                                    }
                                    else
                                    {
                                        lost = false;
                                    }
                                    offX = -5;
                                }
                                else if (quadrant == 3)
                                {
                                    if (ty + 28 < py || ty > py + 7 || Math.abs(tx - px) > 14)
                                    {
                                        lost = true;
                                    }
                                    else
                                    {
                                        lost = false;
                                    }
                                    offY = -5;
                                }
                                else
                                {
                                    lost = false;
                                }
                                
                                // In the second phase a lost chaser counts toward the goal and is
                                // removed; in the first it is put back 5 tiles ahead and 3 along
                                // the other axis, capped at the last row and column. Resetting
                                // chaseTimer then stops further checks this frame.
                                if (lost)
                                {
                                    if (secondPhase)
                                    {
                                        progress++;
                                        carSet.remove(car);
                                    }
                                    else
                                    {
                                        placeAt(car, Math.min(px + offX, mapWidth - 1), Math.min(py + offY, mapHeight - 1));
                                    }
                                    chaseTimer = 0;
                                }
                            }
                        }
                        
                        // In phase one progress counts milliseconds up to targetCount; reaching it
                        // starts phase two with the goal set to carCount lost chasers, and
                        // reaching that sets finished with a goal of 1 for the drive to waypoint
                        // 0. Codes 2 and 3 go to Input at each change.
                        if (secondPhase)
                        {
                            if (progress >= targetCount)
                            {
                                finished = true;
                                progress = 0;
                                targetCount = 1;
                                onInput(3);
                            }
                        }
                        else
                        {
                            progress += deltaTime;
                            if (progress >= targetCount)
                            {
                                secondPhase = true;
                                progress = 0;
                                targetCount = carCount;
                                onInput(2);
                            }
                        }
                    }
                }
                else if (missionType == 1)
                {
                    int tile = routeOrder[player.getRouteIndex()];
                    // For mission 1, routeOrder holds flat tile indices (y * mapWidth + x). Here
                    // tile / mapWidth is used as the row for top and bottom, and tile % mapWidth as
                    // the column.
                    if (carOverlaps(player, tile / mapWidth << 9, tile % mapWidth << 9, (tile / mapWidth + 1) << 9, (tile % mapWidth + 1) << 9))
                    {
                        // Each reached tile counts once and moves the player's target to the next
                        // entry; routeLength is targetCount + 1, so the index stays inside
                        // routeOrder until progress meets the goal.
                        progress++;
                        player.setRouteIndex(player.getRouteIndex() + 1);
                    }
                }
                else if (missionType == 4)
                {
                    // Progress grows only while the player is the target, so mission 4's goal is
                    // milliseconds spent as target.
                    if (cooldown >= 0)
                    {
                        cooldown -= deltaTime;
                    }

                    if (target == player)
                    {
                        progress += deltaTime;
                    }
                }
            }

            // The countdown runs for every mission; reaching full damage ends play by zeroing it.
            if (timer > 0)
            {
                timer -= deltaTime;
            }

            if (player.damage >= player.getMaxDamage())
            {
                timer = 0;
            }

            // The goal check comes after the timer, so meeting the goal in the same frame the time
            // runs out still gives state 4.
            if (progress >= targetCount)
            {
                timer = 0;
                setState(4);
            }
            else if (timer <= 0)
            {
                setState(5);
            }

            for (int i = 0; i < cars.length; i++)
            {
                if (cars[i] == null)
                {
                    break;
                }

                Car car = cars[i];

                // Only visible cars get wall correction, up to 151 passes: each pass either moves
                // the car out of a blocked tile or fixes one corner or edge contact, and the loop
                // repeats while a fix was made.
                if (car.isVisible())
                {
                    int tries = 0;
                    boolean retry;

                    do
                    {
                        retry = false;
                        int cx = car.getX() / 512;
                        int cy = car.getY() / 512;

                        if (!isWalkable(cx, cy))
                        {
                            // search outward for walkable ground and nudge toward it
                            boolean found = false;
                            int dist = 1;

                            while (!found)
                            {
                                if (isWalkable(cx - dist, cy))
                                {
                                    // Each nudge is dist << 7 units, a quarter tile per ring: at
                                    // ring 2 the car moves 256 units, half a tile. A sideways and
                                    // an up or down nudge can both apply in one ring.
                                    car.setPosition(car.getX() - (dist << 7), car.getY());
                                    found = true;
                                }
                                else if (isWalkable(cx + dist, cy))
                                {
                                    car.setPosition(car.getX() + (dist << 7), car.getY());
                                    found = true;
                                }

                                if (isWalkable(cx, cy + dist))
                                {
                                    car.setPosition(car.getX(), car.getY() + (dist << 7));
                                    found = true;
                                }
                                else if (isWalkable(cx, cy - dist))
                                {
                                    car.setPosition(car.getX(), car.getY() - (dist << 7));
                                    found = true;
                                }

                                if (!found)
                                {
                                    // When no straight neighbour in this ring is walkable, the
                                    // diagonal cells of the ring choose the nudge direction on
                                    // each axis.
                                    if (isWalkable(cx - dist, cy - dist)
                                            || isWalkable(cx - dist, cy + dist))
                                    {
                                        car.setPosition(car.getX() - (dist << 7), car.getY());
                                        found = true;
                                    }
                                    else if (isWalkable(cx + dist, cy - dist)
                                            || isWalkable(cx + dist, cy + dist))
                                    {
                                        car.setPosition(car.getX() + (dist << 7), car.getY());
                                        found = true;
                                    }

                                    if (isWalkable(cx + dist, cy + dist)
                                            || isWalkable(cx - dist, cy + dist))
                                    {
                                        car.setPosition(car.getX(), car.getY() + (dist << 7));
                                        found = true;
                                    }
                                    else if (isWalkable(cx + dist, cy - dist)
                                            || isWalkable(cx - dist, cy - dist))
                                    {
                                        car.setPosition(car.getX(), car.getY() - (dist << 7));
                                        found = true;
                                    }
                                }

                                dist++;
                            }

                            retry = true;
                        }
                        else if (pushCar(car, cx, cy, -1, -1, 32, 0, 64)
                                || pushCar(car, cx, cy, 1, -1, 96, 128, 64)
                                || pushCar(car, cx, cy, -1, 1, 224, 0, 192)
                                || pushCar(car, cx, cy, 1, 1, 160, 128, 192)
                                || slideCar(car, cx, cy, 0, -1, 64)
                                || slideCar(car, cx, cy, 0, 1, 192)
                                || slideCar(car, cx, cy, -1, 0, 0)
                                || slideCar(car, cx, cy, 1, 0, 128))
                        {
                            retry = true;
                        }
                    }
                    while (retry && ++tries <= 150);
                }

                if (car.getKind() == 5)
                {
                    // A stunned computer car drives at half speed with a random steer from -2
                    // times its turn rate upward, and continue skips the rest of its steering this
                    // frame.
                    if (car.getStunTimer() > 0)
                    {
                        car.setSpeed(car.getMaxSpeed() / 2);
                        car.steer(-2 * car.getTurnRate() + MathUtil.random(4 * car.getTurnRate()));
                        continue;
                    }
                    // In mission 5 rivals that have finished the route slow to a tenth of top
                    // speed; every other computer car drives at full speed.
                    if (missionType == 5)
                    {
                        if (car != player && car.getRouteIndex() >= routeLength)
                        {
                            car.setSpeed(car.getMaxSpeed() / 10);
                        }
                        else
                        {
                            car.setSpeed(car.getMaxSpeed());
                        }
                    }
                    else
                    {
                        car.setSpeed(car.getMaxSpeed());
                    }

                    int clearance = 256;

                    // Racers and the mission 6 car count as arrived at 384 units from their
                    // target, other cars at 256, half a tile.
                    if (car.getRole() == 5 || car.getRole() == 6)
                    {
                        clearance = 384;
                    }

                    // A from-node of -1 marks a car without a route yet; it starts from node 0 and
                    // draws a random next node.
                    if (car.getFromNode() == -1)
                    {
                        car.setFromNode(0);
                        placeOnRoute(car, -1);
                    }

                    // Arrival means within clearance on both axes of the target, e.g. 200 units
                    // off in x and 100 in y with clearance 256.
                    if (Math.abs(car.getTargetX() - car.getX()) < clearance && Math.abs(car.getTargetY() - car.getY()) < clearance)
                    {
                        // Racers follow routeOrder and after its end wander to random neighbours;
                        // other roles pick a random neighbour, retrying up to ten times to avoid
                        // going back to the node they came from.
                        if (car.getRole() == 5)
                        {
                            car.setRouteIndex(car.getRouteIndex() + 1);
                            car.setFromNode(car.getToNode());

                            if (car.getRouteIndex() >= routeLength)
                            {
                                placeOnRoute(car, -1);
                            }
                            else
                            {
                                placeOnRoute(car, routeOrder[car.getRouteIndex()]);
                            }
                        }
                        else
                        {
                            int prev = car.getFromNode();

                            car.setFromNode(car.getToNode());
                            placeOnRoute(car, -1);

                            for (int m = 0; m < 10 && car.getToNode() == prev; m++)
                            {
                                placeOnRoute(car, -1);
                            }

                            // Non-traffic roles get aiTimer 2000 so their 2000 ms decision below
                            // runs at once; role 6 counts each reached node as mission 6 progress.
                            if (car.getRole() != 0)
                            {
                                car.setAiTimer(2000);
                            }

                            if (car.getRole() == 6)
                            {
                                progress++;
                            }
                        }

                        car.setDetourTarget(-1);
                        car.setDetourDir(-1);
                    }

                    // Steering for cars not stunned: angle starts at the heading placeOnRoute
                    // chose and may be replaced by the detour, diagonal or straight rules;
                    // turnStrength 32 is the angle gap that gives a full-rate turn.
                    if (car.getStunTimer() <= 0)
                    {
                        int turnStrength = 32;
                        int angle = car.getTargetAngle();
                        int cx = car.getX() / 512;
                        int cy = car.getY() / 512;

                        // Role 4: while the player is the target, other cars head for a point
                        // ahead of the player every 2000 ms or when within 1536 units, three
                        // tiles, on both axes. With a car as target, the rest pick a random
                        // walkable tile near the map centre every 2000 ms and the target car heads
                        // for a far side.
                        if (car.getRole() == 4)
                        {
                            car.setAiTimer(car.getAiTimer() + deltaTime);

                            if (car != target && target == player
                                    && (car.getAiTimer() >= 2000
                                            || Math.abs(car.getX() - player.getX()) < 1536
                                                    && Math.abs(car.getY() - player.getY()) < 1536))
                            {
                                placeNearPlayer(car);
                            }
                            else if (car != target)
                            {
                                if (car.getAiTimer() >= 2000)
                                {
                                    // Random tile in a square around the map centre: for a 20-wide
                                    // map qx = 10 and dim = 9, so x is 1 plus random(18); the loop
                                    // redraws until the tile is walkable. The y range also uses
                                    // mapWidth.
                                    int qx = mapWidth >> 1;
                                    int qy = mapHeight >> 1;
                                    int dim = 2 * mapWidth / 4 - 1;
                                    int x = qx - dim + MathUtil.random(dim << 1);
                                    int y = qy - dim + MathUtil.random(dim << 1);

                                    while (!isWalkable(x, y))
                                    {
                                        x = qx - dim + MathUtil.random(dim << 1);
                                        y = qy - dim + MathUtil.random(dim << 1);
                                    }

                                    car.setTarget((x << 9) + 256, (y << 9) + 256);
                                    car.setDetourTarget(-1);
                                    car.setDetourDir(-1);
                                    car.setAiTimer(0);
                                }
                            }
                            else if (car.getAiTimer() >= 2000)
                            {
                                placeOffscreen(car);
                            }
                        }
                        else if (car.getRole() == 3)
                        {
                            // Role 3: every 2000 ms a car within 10000 of the player by
                            // MathUtil.distance heads for a far side, and a car further away heads
                            // for a point ahead of the player.
                            car.setAiTimer(car.getAiTimer() + deltaTime);
                            if (car.getAiTimer() >= 2000)
                            {
                                if (MathUtil.distance(car.getX() - player.getX(), car.getY() - player.getY()) < 10000)
                                {
                                    placeOffscreen(car);
                                }
                                else
                                {
                                    placeNearPlayer(car);
                                }
                            }
                        }
                        else if (car.getRole() == 2)
                        {
                            // Role 2 adds only half the frame time, so its 2000 ms timer takes
                            // about 4000 ms of play; being within three tiles on both axes also
                            // retargets it ahead of the player.
                            car.setAiTimer(car.getAiTimer() + deltaTime / 2);
                            if (car.getAiTimer() >= 2000 || Math.abs(car.getX() - player.getX()) < 1536
                                    && Math.abs(car.getY() - player.getY()) < 1536)
                            {
                                placeNearPlayer(car);
                            }
                        }

                        // Detour state: directions 0 and 2 steer until column detourTarget is
                        // reached, 1 and 3 until row detourTarget. Angles follow the sine table, 0
                        // = +x, 64 = +y, 128 = -x, 192 = -y, and reaching the target keeps the
                        // current heading and ends the detour.
                        if (car.getDetourDir() != -1 && car.getDetourTarget() != -1)
                        {
                            // Direction 0 moves sideways toward the target column while that way
                            // is open, else goes up (192); going down (64) switches to direction
                            // 2.
                            if (car.getDetourDir() == 0)
                            {
                                if (cx == car.getDetourTarget())
                                {
                                    angle = car.getAngle();
                                    car.setDetourDir(-1);
                                    car.setDetourTarget(-1);
                                }
                                else if (cx == car.getDetourTarget() - 1 && isWalkable(cx + 1, cy))
                                {
                                    angle = 0;
                                }
                                else if (cx < car.getDetourTarget() - 1 && isWalkable(cx + 1, cy))
                                {
                                    angle = 0;
                                }
                                else if (cx < car.getDetourTarget() && isWalkable(cx, cy - 1))
                                {
                                    angle = 192;
                                }
                                else if (cx < car.getDetourTarget() && isWalkable(cx, cy + 1))
                                {
                                    angle = 64;
                                    car.setDetourDir(2);
                                }
                                else if (cx == car.getDetourTarget() + 1 && isWalkable(cx - 1, cy))
                                {
                                    angle = 128;
                                }
                                else if (cx > car.getDetourTarget() + 1 && isWalkable(cx - 1, cy))
                                {
                                    angle = 128;
                                }
                                else if (cx > car.getDetourTarget() && isWalkable(cx, cy - 1))
                                {
                                    angle = 192;
                                }
                                else if (cx > car.getDetourTarget() && isWalkable(cx, cy + 1))
                                {
                                    angle = 64;
                                    car.setDetourDir(2);
                                }
                            }
                            else if (car.getDetourDir() == 2)
                            {
                                if (cx == car.getDetourTarget())
                                {
                                    angle = car.getAngle();
                                    car.setDetourDir(-1);
                                    car.setDetourTarget(-1);
                                }
                                else if (cx == car.getDetourTarget() - 1 && isWalkable(cx + 1, cy))
                                {
                                    angle = 0;
                                }
                                else if (cx < car.getDetourTarget() - 1 && isWalkable(cx + 1, cy))
                                {
                                    angle = 0;
                                }
                                else if (cx < car.getDetourTarget() && isWalkable(cx, cy + 1))
                                {
                                    angle = 64;
                                }
                                else if (cx < car.getDetourTarget() && isWalkable(cx - 1, cy))
                                {
                                    angle = 128;
                                    car.setDetourDir(3);
                                    car.setDetourTarget(cy + 2);
                                }
                                else if (cx == car.getDetourTarget() + 1 && isWalkable(cx - 1, cy))
                                {
                                    angle = 128;
                                }
                                else if (cx > car.getDetourTarget() + 1 && isWalkable(cx - 1, cy))
                                {
                                    angle = 128;
                                }
                                else if (cx > car.getDetourTarget() && isWalkable(cx, cy + 1))
                                {
                                    angle = 64;
                                }
                                else if (cx > car.getDetourTarget() && isWalkable(cx + 1, cy))
                                {
                                    angle = 0;
                                    car.setDetourDir(1);
                                    car.setDetourTarget(cy + 2);
                                }
                            }
                            else if (car.getDetourDir() == 1)
                            {
                                if (cy == car.getDetourTarget())
                                {
                                    angle = car.getAngle();
                                    car.setDetourDir(-1);
                                    car.setDetourTarget(-1);
                                }
                                else if (cy == car.getDetourTarget() - 1 && isWalkable(cx, cy + 1))
                                {
                                    angle = 64;
                                }
                                else if (cy < car.getDetourTarget() - 1 && isWalkable(cx, cy + 1))
                                {
                                    angle = 64;
                                }
                                else if (cy < car.getDetourTarget() && isWalkable(cx + 1, cy))
                                {
                                    angle = 0;
                                }
                                else if (cy < car.getDetourTarget() && isWalkable(cx - 1, cy))
                                {
                                    angle = 128;
                                    car.setDetourDir(3);
                                }
                                else if (cy == car.getDetourTarget() + 1 && isWalkable(cx, cy - 1))
                                {
                                    angle = 192;
                                }
                                else if (cy > car.getDetourTarget() + 1 && isWalkable(cx, cy - 1))
                                {
                                    angle = 192;
                                }
                                else if (cy > car.getDetourTarget() && isWalkable(cx + 1, cy))
                                {
                                    angle = 0;
                                }
                                else if (cy > car.getDetourTarget() && isWalkable(cx - 1, cy))
                                {
                                    angle = 128;
                                    car.setDetourDir(3);
                                }
                            }
                            else if (car.getDetourDir() == 3)
                            {
                                if (cy == car.getDetourTarget())
                                {
                                    angle = car.getAngle();
                                    car.setDetourDir(-1);
                                    car.setDetourTarget(-1);
                                }
                                else if (cy == car.getDetourTarget() - 1 && isWalkable(cx, cy + 1))
                                {
                                    angle = 64;
                                }
                                else if (cy < car.getDetourTarget() - 1 && isWalkable(cx, cy + 1))
                                {
                                    angle = 64;
                                }
                                else if (cy < car.getDetourTarget() && isWalkable(cx - 1, cy))
                                {
                                    angle = 128;
                                }
                                else if (cy < car.getDetourTarget() && isWalkable(cx, cy - 1))
                                {
                                    angle = 192;
                                    car.setDetourDir(0);
                                    car.setDetourTarget(cx - 2);
                                }
                                else if (cy == car.getDetourTarget() + 1 && isWalkable(cx, cy - 1))
                                {
                                    angle = 192;
                                }
                                else if (cy > car.getDetourTarget() + 1 && isWalkable(cx, cy - 1))
                                {
                                    angle = 192;
                                }
                                else if (cy > car.getDetourTarget() && isWalkable(cx - 1, cy))
                                {
                                    angle = 128;
                                }
                                else if (cy > car.getDetourTarget() && isWalkable(cx, cy + 1))
                                {
                                    angle = 0;
                                    car.setDetourDir(2);
                                    car.setDetourTarget(cx - 2);
                                }
                            }
                        }
                        else if (car.getX() > car.getTargetX() + clearance
                                && car.getY() > car.getTargetY() + clearance)
                        {
                            if (isWalkable(cx, cy - 1) && isWalkable(cx - 1, cy)
                                    && isWalkable(cx - 1, cy - 1))
                            {
                                angle = 160;
                            }
                            else if (!isWalkable(cx, cy - 1) && isWalkable(cx - 1, cy))
                            {
                                angle = 128;
                            }
                            else if (isWalkable(cx, cy - 1) && !isWalkable(cx - 1, cy))
                            {
                                angle = 192;
                            }
                            else if (car.getDetourSide() == 0)
                            {
                                car.setDetourTarget(cx - 2);
                                car.setDetourDir(2);
                                car.setDetourSide(1);
                            }
                            else
                            {
                                car.setDetourDir(1);
                                car.setDetourTarget(cy - 2);
                                car.setDetourSide(0);
                            }
                        }
                        else if (car.getX() > car.getTargetX() + clearance && car.getY() < car.getTargetY() - clearance)
                        {
                            if (isWalkable(cx, cy + 1) && isWalkable(cx - 1, cy)
                                    && isWalkable(cx - 1, cy + 1))
                            {
                                angle = 96;
                            }
                            else if (!isWalkable(cx, cy + 1) && isWalkable(cx - 1, cy))
                            {
                                angle = 128;
                            }
                            else if (isWalkable(cx, cy + 1) && !isWalkable(cx - 1, cy))
                            {
                                angle = 64;
                            }
                            else if (car.getDetourSide() == 0)
                            {
                                car.setDetourTarget(cx - 2);
                                car.setDetourDir(0);
                                car.setDetourSide(1);
                            }
                            else
                            {
                                car.setDetourDir(1);
                                car.setDetourTarget(cy + 2);
                                car.setDetourSide(0);
                            }
                        }
                        else if (car.getX() < car.getTargetX() - clearance && car.getY() > car.getTargetY() + clearance)
                        {
                            if (isWalkable(cx, cy - 1) && isWalkable(cx + 1, cy)
                                    && isWalkable(cx + 1, cy - 1))
                            {
                                angle = 224;
                            }
                            else if (!isWalkable(cx, cy - 1) && isWalkable(cx + 1, cy))
                            {
                                angle = 0;
                            }
                            else if (isWalkable(cx, cy - 1) && !isWalkable(cx + 1, cy))
                            {
                                angle = 192;
                            }
                            else
                            {
                                car.setDetourTarget(cy - 2);
                                car.setDetourDir(3);

                                if (car.getDetourSide() == 0)
                                {
                                    car.setDetourTarget(cx + 2);
                                    car.setDetourDir(2);
                                    car.setDetourSide(1);
                                }
                                else
                                {
                                    car.setDetourDir(3);
                                    car.setDetourTarget(cy - 2);
                                    car.setDetourSide(0);
                                }
                            }
                        }
                        else if (car.getX() < car.getTargetX() - clearance && car.getY() < car.getTargetY() - clearance)
                        {
                            if (isWalkable(cx, cy + 1) && isWalkable(cx + 1, cy)
                                    && isWalkable(cx + 1, cy + 1))
                            {
                                angle = 32;
                            }
                            else if (!isWalkable(cx, cy + 1) && isWalkable(cx + 1, cy))
                            {
                                angle = 0;
                            }
                            else if (isWalkable(cx, cy + 1) && !isWalkable(cx + 1, cy))
                            {
                                angle = 64;
                            }
                            else if (car.getDetourSide() == 0)
                            {
                                car.setDetourTarget(cx + 2);
                                car.setDetourDir(0);
                                car.setDetourSide(1);
                            }
                            else
                            {
                                car.setDetourDir(3);
                                car.setDetourTarget(cy + 2);
                                car.setDetourSide(0);
                            }
                        }
                        else if (car.getX() > car.getTargetX() + clearance)
                        {
                            if (isWalkable(cx - 1, cy))
                            {
                                angle = 128;
                            }
                            else if (isWalkable(cx, cy - 1) && isWalkable(cx, cy - 2))
                            {
                                car.setDetourTarget(cx - 1);
                                car.setDetourDir(0);
                            }
                            else if (isWalkable(cx, cy + 1) && isWalkable(cx, cy + 2))
                            {
                                car.setDetourTarget(cx - 1);
                                car.setDetourDir(2);
                            }
                            else
                            {
                                car.setDetourTarget(cy + 2);
                                car.setDetourDir(3);
                            }
                        }
                        else if (car.getX() < car.getTargetX() - clearance)
                        {
                            if (isWalkable(cx + 1, cy))
                            {
                                angle = 0;
                            }
                            else if (isWalkable(cx, cy - 1) && isWalkable(cx, cy - 2))
                            {
                                car.setDetourTarget(cx + 1);
                                car.setDetourDir(0);
                            }
                            else if (isWalkable(cx, cy + 1) && isWalkable(cx, cy + 2))
                            {
                                car.setDetourTarget(cx + 1);
                                car.setDetourDir(2);
                            }
                            else
                            {
                                car.setDetourTarget(cy - 2);
                                car.setDetourDir(3);
                            }
                        }
                        else if (car.getY() < car.getTargetY() - clearance)
                        {
                            if (isWalkable(cx, cy + 1))
                            {
                                angle = 64;
                            }
                            else if (isWalkable(cx + 1, cy) && isWalkable(cx + 2, cy))
                            {
                                car.setDetourTarget(cy + 1);
                                car.setDetourDir(1);
                            }
                            else if (isWalkable(cx - 1, cy) && isWalkable(cx - 2, cy))
                            {
                                car.setDetourTarget(cy + 1);
                                car.setDetourDir(3);
                            }
                            else
                            {
                                car.setDetourTarget(cx + 2);
                                car.setDetourDir(0);
                            }
                        }
                        else if (car.getY() > car.getTargetY() + clearance)
                        {
                            if (isWalkable(cx, cy - 1))
                            {
                                angle = 192;
                            }
                            else if (isWalkable(cx + 1, cy) && isWalkable(cx + 2, cy))
                            {
                                car.setDetourTarget(cy - 1);
                                car.setDetourDir(1);
                            }
                            else if (isWalkable(cx - 1, cy) && isWalkable(cx - 2, cy))
                            {
                                car.setDetourTarget(cy - 1);
                                car.setDetourDir(3);
                            }
                            else
                            {
                                car.setDetourTarget(cx + 2);
                                car.setDetourDir(2);
                            }
                        }

                        // Mission 0 traffic already within 4 steps of the wanted angle, on either
                        // side of the 0/256 wrap, holds the wheel straight.
                        if (missionType == 0 && (Math.abs(angle - car.getAngle()) < 4
                                || Math.abs(angle - car.getAngle()) > 252))
                        {
                            car.steer(0);
                        }
                        else
                        {
                            // Turn scales with the gap up to turnStrength: a gap of 16 with turn
                            // rate 6 gives 16 * 6 / 32 = 3, and a gap of 32 or more gives the full
                            // rate.
                            int turnAmount = Math.min(Math.abs(angle - car.getAngle()), turnStrength);
                            turnAmount = turnAmount * car.getTurnRate() / turnStrength;

                            // Positive steering when the wanted angle lies less than half a turn
                            // ahead; the second test covers the wrap, e.g. wanted 10 with heading
                            // 250 are 240 apart the other way, so the car steers positive.
                            if (angle > car.getAngle() && angle - car.getAngle() < 128
                                    || angle < car.getAngle() && car.getAngle() - angle > 128)
                            {
                                car.steer(turnAmount);
                            }
                            else
                            {
                                car.steer(-turnAmount);
                            }
                        }
                    }
                }
            }

            // Sprites and camera advance after every car has moved and been corrected, so the next
            // paint uses final positions.
            updateSprites(deltaTime);
            updateCamera(player, deltaTime);
            return;
        }
    }

    /**
     * Only mission 0 culls: a car is visible while its screen position lies within half a screen
     * beyond each edge, a box twice the screen size; every other mission keeps all cars visible,
     * so all get wall fixes and are drawn.
     */
    private void updateVisibility()
    {
        Car[] cars = carSet.getAllCars();
        for (int m = 0; m < cars.length; m++)
        {
            if (cars[m] == null)
            {
                break;
            }

            Car car = cars[m];
            
            if (missionType == 0)
            {
                int wx = toPixels(car.getX());
                int wy = toPixels(car.getY());
                int sx = (screenWidth >> 1) + (wx - cameraPos[0]);
                int sy = (screenHeight >> 1) + (wy - cameraPos[1]);
                int cx = screenWidth / 2;
                int cy = screenHeight / 2;
                int rx = screenWidth;
                int ry = screenHeight;

                if (sx < cx - rx || sx >= cx + rx || sy < cy - ry
                        || sy >= cy + ry)
                {
                    car.setVisible(false);
                }
                else
                {
                    car.setVisible(true);
                }
            }
            else
            {
                car.setVisible(true);
            }
        }
    }

    /**
     * Draws the tile layer around the camera: cameraPos goes back to world units and the range is
     * widened to whole tiles. Example: a 240-pixel-wide screen with cameraPos[0] = 300 gives camX
     * 3840, minX 2048, maxX 5632 (tiles 4 to 10) and a first offset ox of -21.
     */
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);

        // camera centre in world units
        int camX = (cameraPos[0] << 9) / 40;
        int camY = (cameraPos[1] << 9) / 40;
        int minX = Math.max(0, (camX - ((1 + screenWidth / 2) << 9) / 40) / 512 << 9);
        int maxX = (camX + ((1 + screenWidth / 2) << 9) / 40) / 512 + 1 << 9;
        int minY = Math.max(0, (camY - ((1 + screenHeight / 2) << 9) / 40) / 512 << 9);
        int maxY = (camY + ((1 + screenHeight / 2) << 9) / 40) / 512 + 1 << 9;
        int ox = screenWidth / 2 - toPixels(camX - minX) - 1;

        while (minX < maxX)
        {
            int y = minY;
            int oy = screenHeight / 2 - toPixels(camY - y) - 1;

            while (y < maxY)
            {
                // Steps to the tile centre, half a tile (256 units, 20 pixels) on both axes, so
                // index names that tile and its sprite is drawn centred there; minX and ox are
                // then restored while y and oy end one full tile further on.
                minX += 256;
                y += 256;
                ox += 20;
                oy += 20;

                int index = y / 512 * mapWidth + minX / 512;
                byte t;

                // Indices outside the map and tiles of value 40 draw nothing.
                if (index >= 0 && index < mapWidth * mapHeight && (t = tileData[index]) != 40)
                {
                    tileSprites[t].draw(g, ox, oy);
                }

                minX -= 256;
                y += 256;
                ox -= 20;
                oy += 20;
            }

            minX += 512;
            ox += 40;
        }
    }

    /**
     * Masking with 0xff wraps any angle into the table: -1 reads entry 255 and 300 reads entry 44;
     * callers add 64 to get the cosine.
     */
    public static int lookupSin(int angle)
    {
        return sinTable[angle & 0xff];
    }

    /**
     * World units to pixels at 40 per 512: 512 gives 40 and 256 gives 20; multiplying before
     * dividing keeps precision, and negative inputs round toward zero.
     */
    public static int toPixels(int units)
    {
        return units * 40 / 512;
    }

    /**
     * Each state change restarts the 800 ms stateTimer and elapsed, sets flag bit 2 and zeroes the
     * player's steering; calling it with the current state is how state 3 restarts its timing.
     */
    final void setState(int state)
    {
        stateTimer = 800;
        elapsed = 0;

        this.state = state;
        flags |= 2;

        if (player != null)
        {
            player.steer(0);
        }
    }

    /**
     * Off-map cells count as blocked, so wall checks and searches never index outside tileData; &
     * 255 reads the byte unsigned, so values above 127 stay blocked.
     */
    private boolean isWalkable(int x, int y)
    {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
        {
            if ((tileData[y * mapWidth + x] & 255) <= 20)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a car touching a blocked diagonal tile at offset (p0, p1) and returns whether it
     * touched. With both adjacent edge tiles open it deflects at p2 and backs off 32 units per
     * step until the corner is clear; otherwise it snaps x, y or both to the tile edge less the
     * hull offset, deflecting at p3 or p4.
     */
    private boolean pushCar(Car car, int x, int y, int p0, int p1, int p2, int p3, int p4)
    {
        boolean hit = false;
        int tileX = x + p0;
        int tileY = y + p1;

        if (!isWalkable(tileX, tileY) && carInTile(car, tileX, tileY))
        {
            hit = true;
            int carX = car.getX();
            int carY = car.getY();
            int[][] hull = car.getHull();
            boolean sideOpen = isWalkable(tileX, y);
            boolean verticalOpen = isWalkable(x, tileY);

            if (sideOpen && verticalOpen)
            {
                car.setDeflectAngle(p2);
                
                while (!isWalkable(tileX, tileY) && carInTile(car, tileX, tileY))
                {
                    // (-p0 << 9) >> 4 is 32 units away from the corner: p0 = -1 gives +32.
                    carX += -p0 << 9 >> 4;
                    carY += -p1 << 9 >> 4;
                    car.setPosition(carX, carY);
                    tileX = carX / 512 + p0;
                    tileY = carY / 512 + p1;
                }
            }
            else
            {
                if (!sideOpen)
                {
                    car.setDeflectAngle(p3);
                    if (p0 == -1)
                    {
                        // Hull point 3's x offset sets that point on the tile's right edge for a
                        // wall on the left; point 1's x serves a wall on the right, and the y of
                        // points 0 and 2 serve walls above and below.
                        carX = (tileX + 1 << 9) - hull[3][0];
                    }
                    else if (p0 == 1)
                    {
                        carX = (tileX << 9) - hull[1][0];
                    }
                }
                if (!verticalOpen)
                {
                    car.setDeflectAngle(p4);
                    if (p1 == -1)
                    {
                        carY = (tileY + 1 << 9) - hull[0][1];
                    }
                    else if (p1 == 1)
                    {
                        carY = (tileY << 9) - hull[2][1];
                    }
                }

                car.setPosition(carX, carY);
            }
        }

        return hit;
    }

    /**
     * Edge case of pushCar for a blocked tile straight above, below, left or right: deflects at p2
     * and snaps the matching coordinate to the tile edge less the hull offset, repeating while any
     * hull point is still inside.
     */
    private boolean slideCar(Car car, int x, int y, int p0, int p1, int p2)
    {
        boolean hit = false;
        int tileX = x + p0;
        int tileY = y + p1;

        if (!isWalkable(tileX, tileY) && carInTile(car, tileX, tileY))
        {
            hit = true;
            int carX = car.getX();
            int carY = car.getY();
            car.setDeflectAngle(p2);
            int[][] hull = car.getHull();

            while (carInTile(car, tileX, tileY))
            {
                if (p1 == -1)
                {
                    carY = (tileY + 1 << 9) - hull[0][1];
                }
                else if (p1 == 1)
                {
                    carY = (tileY << 9) - hull[2][1];
                }
                else if (p0 == -1)
                {
                    carX = (tileX + 1 << 9) - hull[3][0];
                }
                else if (p0 == 1)
                {
                    carX = (tileX << 9) - hull[1][0];
                }

                car.setPosition(carX, carY);
            }
        }

        return hit;
    }

    /**
     * True when any hull point, offset by the car position, lies strictly inside the box; a point
     * on an edge does not count. Example: tile (2, 3) spans x 1024 to 1536 and y 1536 to 2048, and
     * a point at (1100, 1600) is inside.
     */
    private static boolean carOverlaps(Car car, int top, int left, int bottom, int right)
    {
        boolean inside = false;
        int carX = car.getX();
        int carY = car.getY();
        int[][] hull = car.getHull();

        for (int k = 0; k < hull.length; k++)
        {
            int vx = carX + hull[k][0];
            int vy = carY + hull[k][1];
            inside |= vx > left && vx < right && vy > top && vy < bottom;
        }

        return inside;
    }

    /**
     * Box of tile (x, y) in world units, passed in carOverlaps' order of top, left, bottom, right.
     */
    private static boolean carInTile(Car car, int x, int y)
    {
        return carOverlaps(car, y << 9, x << 9, y + 1 << 9, x + 1 << 9);
    }

    /**
     * Look-ahead camera: offsets the view toward the car's heading, smoothed by frame time.
     */
    private void updateCamera(Car car, int deltaTime)
    {
        int px = car.getX();
        int py = car.getY();
        int angle = car.getAngle();
        // dirX and dirY are the heading's unit vector in 16.16 (cosine, sine); the look-ahead
        // point is 30% of the screen size along it. dx fits an int only while screenWidth * 30 *
        // 65536 stays below 2^31, that is up to a width of 1092.
        int dirX = lookupSin(angle + 64);
        int dirY = lookupSin(angle);
        int dx = dirX * screenWidth * 30 / 100;
        int dy = dirY * screenHeight * 30 / 100;
        // Frame-time weight in 16.16: 5 ms gives 0, 100 ms gives 65536 and 50 ms gives 31043; it
        // then picks a blend weight between 1310 and 9830, so longer frames move the offset
        // further toward the look-ahead point.
        int weight = (deltaTime - 5 << 16) / 95;
        weight = Car.fixMul(1310, 65536 - weight) + Car.fixMul(9830, weight);
        cameraX = Car.fixMul(dx, weight) + Car.fixMul(cameraX, 65536 - weight);
        cameraY = Car.fixMul(dy, weight) + Car.fixMul(cameraY, 65536 - weight);

        // View centre in pixels is the car plus the smoothed offset, clamped so the view stays
        // inside the map; on a map narrower than the screen the upper clamp runs last and wins.
        cameraPos[0] = toPixels(px) + (cameraX >> 16);
        cameraPos[1] = toPixels(py) + (cameraY >> 16);

        if (cameraPos[0] < screenWidth >> 1)
        {
            cameraPos[0] = screenWidth >> 1;
        }
        if (cameraPos[1] < screenHeight >> 1)
        {
            cameraPos[1] = screenHeight >> 1;
        }
        if (cameraPos[0] > worldWidth - (screenWidth >> 1))
        {
            cameraPos[0] = worldWidth - (screenWidth >> 1);
        }
        if (cameraPos[1] > worldHeight - (screenHeight >> 1))
        {
            cameraPos[1] = worldHeight - (screenHeight >> 1);
        }
    }

    /**
     * Advances sprites 12 to 26, the range holding the marks used by paintCar and paintMarker;
     * loadSprites must have filled all fifteen.
     */
    private void updateSprites(int deltaTime)
    {
        int off = 12;

        sprites[off + 0].update(deltaTime);
        sprites[off + 1].update(deltaTime);
        sprites[off + 2].update(deltaTime);
        sprites[off + 3].update(deltaTime);
        sprites[off + 4].update(deltaTime);
        sprites[off + 5].update(deltaTime);
        sprites[off + 6].update(deltaTime);
        sprites[off + 7].update(deltaTime);
        sprites[off + 8].update(deltaTime);
        sprites[off + 9].update(deltaTime);
        sprites[off + 10].update(deltaTime);
        sprites[off + 11].update(deltaTime);
        sprites[off + 12].update(deltaTime);
        sprites[off + 13].update(deltaTime);
        sprites[off + 14].update(deltaTime);
    }

    /**
     * Loads sprites in ascending resource-id order: table entries 0 to 40 fill tileSprites at the
     * tile value, entries 41 to 76 fill sprites[j - 41], and -1 entries are skipped. Only null
     * slots are filled, so a second call reloads nothing already present.
     */
    public final void loadSprites(boolean disable)
    {
        System.gc();
        int[] data = new int[] { 196671, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 196672, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 196673, 196671, 196674,
                196675, 196676, 196677, 196678, 196679, 196680, 196681, 196682, 196683, -1, -1, 196684, 196685, 196686,
                196687, 196688, 196689, 196690, 196691, 196692, 196694, 196693, 196697, 196698, 196695, 196696, -1, -1,
                -1, -1, -1, -1, -1, -1, -1 };
        int j;
        boolean enable;

        if (loadOrder == null)
        {
            loadOrder = new int[data.length];

            for (int i = 0; i < loadOrder.length; i++)
            {
                loadOrder[i] = i;
            }

            // sort indices by resource id
            for (int i = 0; i < loadOrder.length - 1; i++)
            {
                if ((i >= 0)
                        && (data[loadOrder[i]] > data[loadOrder[i + 1]]))
                {
                    // After a swap i drops by 2 and the loop's i++ takes it back one step, so the
                    // smaller id keeps sinking left; equal ids never swap, so their order holds.
                    // Example: ids 7 then 3 become 3 then 7.
                    j = loadOrder[i + 1];
                    loadOrder[i+1] = loadOrder[i];
                    loadOrder[i] = j;
                    i -= 2;
                }
            }
        }

        for (int y = 0; y < data.length; y++)
        {
            j = loadOrder[y];

            if (j >= 41)
            {
                enable = false;
            }
            else
            {
                enable = true;
            }

            if (sprites == null)
            {
                sprites = new Sprite[36];
            }

            if (tileSprites == null)
            {
                tileSprites = new Sprite[41];
            }


            if (data[j] == -1)
            {
                continue;
            }

            boolean repeat = false;

            // A fixed set of resource ids is created with repeat = true for the Sprite
            // constructor; all others get false.
            if (data[j] == 196684 || data[j] == 196685
                    || data[j] == 196686 || data[j] == 196687
                    || data[j] == 196688 || data[j] == 196689
                    || data[j] == 196690 || data[j] == 196691
                    || data[j] == 196692 || data[j] == 196694
                    || data[j] == 196693 || data[j] == 196697
                    || data[j] == 196698 || data[j] == 196695
                    || data[j] == 196696 || data[j] == -1
                    || data[j] == -1 || data[j] == -1 || data[j] == -1 || data[j] == -1)
            {
                repeat = true;
            }

            // enable is false only for table entries 41 and up, which belong to sprites.
            if (enable == false)
            {
                if (data[j] != -1)
                {
                    if (sprites[j - 41] == null)
                    {
                        sprites[j - 41] = new Sprite(
                                Resources.load(data[j], false), repeat);
                    }
                }
            }
            else if (enable == true && data[j] != -1)
            {
                if (tileSprites[j] == null)
                {
                    tileSprites[j] = new Sprite(Resources.load(data[j], false), repeat);
                }
            }
        }
    }


    /**
     * Turns each frame of a car sprite into part centres in world units for Car.create: blk[4] is
     * the frame count, each frame starts with a part count, and each part is five shorts, the
     * first skipped, then x, y, width, height. Example: a part at (10, 0) sized 10 by 10 has
     * centre (15, 5), stored as (192, 64).
     */
    private int[][][] readFrames(int spriteIdx)
    {
        Sprite spr = sprites[spriteIdx];
        short[] blk = spr.getData();
        int numFrames = blk[4];
        int[][][] result = new int[numFrames][][];
        for (int f = 0; f < numFrames; f++)
        {
            spr.setFrame(f);
            int offset = spr.getFrameOffset();
            int numParts = blk[offset++];
            int[][] fd = new int[numParts][];
            for (int p = 0; p < numParts; p++)
            {
                offset++; // skip one entry
                int cx = blk[offset++];
                int cy = blk[offset++];
                int ww = blk[offset++];
                int hh = blk[offset++];
                cx += ww / 2;
                cy += hh / 2;
                fd[p] = new int[] { (cx << 9) / 40, (cy << 9) / 40 };
            }
            result[f] = fd;
        }

        return result;
    }

    /**
     * Puts the game back in state -1 and reads the current screen size; the next update moves to
     * idle state 0.
     */
    public final void initScreen()
    {
        setState(-1);

        screenWidth = GameScreen.getScreenWidth();
        screenHeight = GameScreen.getBarTop();
    }

    /**
     * Draws each obstacle overlapping the screen as a box coloured from its colour set and style,
     * then the detail shapes for style 0 to 4. Screen positions use the same centre-relative
     * formula as cars, and nothing is drawn before a level has built its player.
     */
    public final void paintObstacles(Graphics g) {
        if (player == null || obstacles == null) {
            return;
        }
        for (int i = 0; i < obstacles.length; i++) {
            int wx = toPixels(obstacles[i][0]);
            int wy = toPixels(obstacles[i][1]);
            int ww = toPixels(obstacles[i][2]);
            int wh = toPixels(obstacles[i][3]);
            int sx = (screenWidth >> 1) + (wx - cameraPos[0]);
            int sy = (screenHeight >> 1) + (wy - cameraPos[1]);

            // The obstacle is skipped only when wholly past an edge; one partly on screen is drawn
            // and clipped by the Graphics clip.
            if (sx > screenWidth || sy > screenHeight || sx + ww < 0 || sy + wh < 0) {
                continue;
            }

            int anim = obstacles[i][4];
            int h = obstacles[i][5];
            int erdaTop = 0;
            int erdaLeft = 0;
            int erdaMid = 0;
            int erdaRight = 0;
            int erdaBot = 0;

            if (obstacles[i][7] == 0) {
                erdaTop = 10252873;
            } else if (obstacles[i][7] == 1) {
                erdaTop = 6182485;
            } else if (obstacles[i][7] == 2) {
                erdaTop = 5066553;
            } else if (obstacles[i][7] == 3) {
                erdaTop = 9072970;
            }

            if (obstacles[i][6] == 0) {
                erdaMid = 4672070;
            } else if (obstacles[i][6] == 1) {
                erdaMid = 4537672;
            } else if (obstacles[i][6] == 2) {
                erdaMid = 3483923;
            } else if (obstacles[i][6] == 3) {
                erdaMid = 7818530;
            } else if (obstacles[i][6] == 4) {
                if (obstacles[i][7] == 0) {
                    erdaMid = 4672070;
                    erdaLeft = 5987674;
                    erdaRight = 3027245;
                } else if (obstacles[i][7] == 1) {
                    erdaMid = 4537672;
                    erdaLeft = 5590360;
                    erdaRight = 3748412;
                } else if (obstacles[i][7] == 2) {
                    erdaMid = 3483923;
                    erdaLeft = 4338714;
                    erdaRight = 2694925;
                } else if (obstacles[i][7] == 3) {
                    erdaMid = 7818530;
                    erdaLeft = 9067823;
                    erdaRight = 6109460;
                }
            }

            drawBox(g, sx, sy, ww, wh, h * 3, erdaTop, erdaMid);

            if (obstacles[i][6] == 0) {
                erdaMid = 5987674;
                erdaBot = 3882555;
                erdaRight = 3027245;
                fillRectScaled(g, sx + 3, sy + 3, ww - 8, 2, erdaRight);
                fillRectScaled(g, sx + 3, sy + 4, 2, wh - 9, erdaRight);
                fillRectScaled(g, sx + 5, sy + wh - 5, ww - 8, 2, erdaMid);
                fillRectScaled(g, sx + ww - 5, sy + 5, 2, wh - 9, erdaMid);
                fillRectScaled(g, sx + 9, sy + 9, 20, 2, erdaMid);
                fillRectScaled(g, sx + 9, sy + 10, 2, 19, erdaMid);
                fillRectScaled(g, sx + 29, sy + 11, 2, 20, erdaRight);
                fillRectScaled(g, sx + 11, sy + 29, 19, 2, erdaRight);
                fillRectScaled(g, sx + 36, sy + 9, ww - 45, 39, erdaBot);
                fillRectScaled(g, sx + ww - 32, sy + 47, 23, wh - 55, erdaBot);
                fillRectScaled(g, sx + 8, sy + 35, 16, 2, erdaRight);
                fillRectScaled(g, sx + 23, sy + 34, 8, 8, erdaRight);
                fillRectScaled(g, sx + 26, sy + 41, 3, wh - 49, erdaRight);
                fillRectScaled(g, sx + 28, sy + wh - 18, ww - 63, 2, erdaRight);
                fillRectScaled(g, sx + 28, sy + wh - 14, ww - 63, 2, erdaRight);
                fillRectScaled(g, sx + 28, sy + wh - 10, ww - 63, 2, erdaRight);
                fillRectScaled(g, sx + 8, sy + 42, 11, 11, erdaRight);
                fillRectScaled(g, sx + 8, sy + wh - 19, 11, 11, erdaRight);
                fillRectScaled(g, sx + ww - 28, sy + 9, 19, 30, erdaRight);
                drawBox(g, sx + 9, sy + 43, 9, 9, anim * 3, 7886917, erdaMid);
                drawBox(g, sx + 9, sy + wh - 18, 9, 9, anim * 3, 7886917, erdaMid);
                drawBox(g, sx + ww - 27, sy + 10, 17, 28, anim * 3, 7886917, erdaMid);
            } else if (obstacles[i][6] == 1) {
                erdaMid = 5590360;
                erdaLeft = 12137010;
                erdaRight = 3748412;
                fillRectScaled(g, sx + 3, sy + 3, ww - 8, 2, erdaRight);
                fillRectScaled(g, sx + 3, sy + 4, 2, wh - 9, erdaRight);
                fillRectScaled(g, sx + 5, sy + wh - 5, ww - 8, 2, erdaMid);
                fillRectScaled(g, sx + ww - 5, sy + 5, 2, wh - 9, erdaMid);
                // Style 1 centres a 56-pixel square panel in the obstacle, and its circles and
                // bars are placed relative to that panel's centre at pCenterX + 28.
                int pCenterX = sx + (ww >> 1) - 28;
                int pCenterY = sy + (wh >> 1) - 28;
                drawBox(g, pCenterX, pCenterY, 56, 56, anim * 3, 6709601, erdaMid);
                fillRectScaled(g, pCenterX + 3, pCenterY + 3, 3, 3, erdaLeft);
                fillRectScaled(g, pCenterX + 56 - 6, pCenterY + 3, 3, 3, erdaLeft);
                fillRectScaled(g, pCenterX + 3, pCenterY + 56 - 6, 3, 3, erdaLeft);
                fillRectScaled(g, pCenterX + 56 - 6, pCenterY + 56 - 6, 3, 3, erdaLeft);
                fillArcScaled(g, pCenterX + 28 - 24, pCenterY + 28 - 24, 48, 48, 0, 360, 14272702);
                fillArcScaled(g, pCenterX + 28 - 21, pCenterY + 28 - 21, 42, 42, 0, 360, 4537672);
                fillRectScaled(g, pCenterX + 28 - 10, pCenterY + 28 - 15, 4, 30, 14272702);
                fillRectScaled(g, pCenterX + 28 + 6, pCenterY + 28 - 15, 4, 30, 14272702);
                fillRectScaled(g, pCenterX + 28 - 8, pCenterY + 28 - 2, 16, 4, 14272702);
            } else if (obstacles[i][6] == 2) {
                erdaMid = 4338714;
                erdaLeft = 3483923;
                erdaRight = 2694925;
                fillRectScaled(g, sx + 3, sy + 3, ww - 8, 2, erdaRight);
                fillRectScaled(g, sx + 3, sy + 4, 2, wh - 9, erdaRight);
                fillRectScaled(g, sx + 5, sy + wh - 5, ww - 8, 2, erdaMid);
                fillRectScaled(g, sx + ww - 5, sy + 5, 2, wh - 9, erdaMid);
                fillRectScaled(g, sx + 9, sy + 15, 23, wh - 48, erdaMid);
                fillRectScaled(g, sx + 25, sy + 34, 11, wh - 42, erdaRight);
                fillRectScaled(g, sx + ww - 31, sy + wh - 35, 21, 12, erdaRight);
                fillRectScaled(g, sx + ww - 36, sy + wh - 36, 21, 11, erdaMid);
                fillRectScaled(g, sx + ww - 31, sy + wh - 34, 16, 9, erdaLeft);
                fillRectScaled(g, sx + ww - 31, sy + wh - 20, 21, 12, erdaRight);
                fillRectScaled(g, sx + ww - 36, sy + wh - 21, 21, 11, erdaMid);
                fillRectScaled(g, sx + ww - 31, sy + wh - 19, 16, 9, erdaLeft);
                fillRectScaled(g, sx + ww - 39, sy + 9, 30, 30, erdaRight);
                erdaMid = 4079690;
                fillArcScaled(g, sx + ww - 38, sy + 10, 28, 28, 0, 360, erdaMid);
            } else if (obstacles[i][6] == 3) {
                erdaMid = 9067823;
                erdaLeft = 6109460;
                fillRectScaled(g, sx + 3, sy + 3, ww - 8, 2, erdaLeft);
                fillRectScaled(g, sx + 3, sy + 4, 2, wh - 9, erdaLeft);
                fillRectScaled(g, sx + 5, sy + wh - 5, ww - 8, 2, erdaMid);
                fillRectScaled(g, sx + ww - 5, sy + 5, 2, wh - 9, erdaMid);
                fillRectScaled(g, sx + 32, sy + 31, ww - 41, 2, erdaLeft);
                fillRectScaled(g, sx + ww - 36, sy + 15, 4, 17, erdaLeft);
                fillRectScaled(g, sx + ww - 29, sy + 15, 4, 17, erdaLeft);
                fillRectScaled(g, sx + ww - 22, sy + 15, 4, 17, erdaLeft);
                fillRectScaled(g, sx + ww - 15, sy + 15, 4, 17, erdaLeft);
                fillRectScaled(g, sx + 9, sy + wh - 31, 11, 21, erdaMid);
                fillRectScaled(g, sx + 23, sy + wh - 31, 11, 21, erdaLeft);
                drawBox(g, sx + 10, sy + 11, 24, 20, anim * 3, 9995869, 9067823);
                drawBox(g, sx + ww - 32, sy + wh - 36, 17, 28, anim * 3, 9995869, 9067823);
            } else if (obstacles[i][6] == 4) {
                fillRectScaled(g, sx + 3, sy + 3, ww - 8, 2, erdaRight);
                fillRectScaled(g, sx + 3, sy + 4, 2, wh - 9, erdaRight);
                fillRectScaled(g, sx + 5, sy + wh - 5, ww - 8, 2, erdaLeft);
                fillRectScaled(g, sx + ww - 5, sy + 5, 2, wh - 9, erdaLeft);
                fillRectScaled(g, sx + 8, sy + wh - 21, 11, 12, erdaLeft);
            }
        }
    }

    /**
     * Coordinates are made relative to the screen centre, shifted left then right by 6 and added
     * back, which returns the same value while it fits in 26 bits, so the rectangle lands at x, y
     * with size w, h.
     */
    private void fillRectScaled(Graphics g, int x, int y, int w, int h, int color) {
        x = (x - (screenWidth >> 1) << 6) >> 6;
        y = (y - (screenHeight >> 1) << 6) >> 6;
        g.setColor(color);
        g.fillRect((screenWidth >> 1) + x, (screenHeight >> 1) + y, w << 6 >> 6, h << 6 >> 6);
    }

    /**
     * Same coordinate handling as fillRectScaled; it passes 0 and 360 to fillArc whatever start
     * and sweep are, so the whole ellipse in the box is filled.
     */
    private void fillArcScaled(Graphics g, int x, int y, int w, int h, int start, int sweep, int color) {
        x = (x - (screenWidth >> 1) << 6) >> 6;
        y = (y - (screenHeight >> 1) << 6) >> 6;
        g.setColor(color);
        g.fillArc((screenWidth >> 1) + x, (screenHeight >> 1) + y, w << 6 >> 6, h << 6 >> 6, 0, 360);
    }

    /**
     * With anim zero the box is first filled with color straight through Graphics; fillColor is
     * then filled over the same box in every case.
     */
    private void drawBox(Graphics g, int x, int y, int w, int h, int anim, int color, int fillColor) {
        if (anim == 0) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
        fillRectScaled(g, x, y, w, h, fillColor);
    }

    /**
     * Depth-sorts the draw-order array in place with the same step-back swap as loadSprites,
     * stopping at the first null, then paints kind 0 cars always and kind 5 cars only while
     * visible; other kinds are not drawn.
     */
    final void paintCars(Graphics g, boolean showBars) {
        Car[] cars = carSet.getDrawOrder();

        // sort by depth
        for (int i = 0; i < cars.length - 1 && cars[i + 1] != null; i++) {
            Car car1 = cars[i];
            Car car2 = cars[i + 1];
            if (car1.compareDepth(car2) > 0) {
                cars[i] = car2;
                cars[i + 1] = car1;
                if (i > 0) {
                    i -= 2;
                }
            }
        }

        for (int i = 0; i < cars.length && cars[i] != null; i++) {
            Car car = cars[i];
            switch (car.getKind()) {
                case 0:
                    paintCar(g, car);
                    break;
                case 5:
                    if (car.isVisible()) {
                        paintCar(g, car);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * World to screen: the camera centre maps to the screen centre. Example: a car at x 2560 units
     * is at 200 pixels, and with cameraPos[0] = 150 on a 240-wide screen it is drawn at 120 + 50 =
     * 170.
     */
    private void paintCar(Graphics g, Car car) {
        int wx = toPixels(car.getX());
        int wy = toPixels(car.getY());
        int sx = (screenWidth >> 1) + (wx - cameraPos[0]);
        int sy = (screenHeight >> 1) + (wy - cameraPos[1]);

        int type = car.getFrame();
        int markId = -1;

        // Outside mission 0 a mark is drawn under mission cars: sprite 25 for the role 6 car and
        // for the current target among roles 3 and 4, sprite 26 for every role 2 car and for role
        // 4 cars while the target's kind is 0.
        if (missionType != 0 && car.getKind() == 5) {
            if (car.getRole() == 6) {
                markId = 25;
            } else if (car.getRole() == 4) {
                if (target.getKind() == 0) {
                    markId = 26;
                } else if (target == car) {
                    markId = 25;
                }
            } else if (car.getRole() == 3) {
                if (target == car) {
                    markId = 25;
                }
            } else if (car.getRole() == 2) {
                markId = 26;
            }

            if (markId != -1) {
                sprites[markId].draw(g, sx, sy);
            }
        }

        int spriteIdx = car.getSpriteIndex();
        sprites[spriteIdx].setFrame(type);
        sprites[spriteIdx].draw(g, sx, sy);

        // Health bar for the player and any damaged car; in role 4 the target car also gets sprite
        // 23 drawn over it.
        if (car == player || car.damage > 0) {
            paintHealthBar(g, car, sx, sy);
        }

        if (car.getRole() == 4 && target == car) {
            sprites[23].draw(g, sx, sy);
        }
    }

    /**
     * A black 18 by 10 frame sits half a sprite height below the car centre, then a bar 16 pixels
     * long at no damage, shortened by damage: maximum 100 and damage 25 leave 16 - 400 / 100 = 12
     * pixels. Damage is capped at the maximum, so the width stays at 0 or more.
     */
    final void paintHealthBar(Graphics g, Car car, int sx, int sy) {
        int spriteIdx = car.getSpriteIndex();
        g.setColor(0);
        g.fillRect(sx - 9, sy + sprites[spriteIdx].getHeight() / 2, 18, 10);
        if (car == player) {
            g.setColor(0x00FF00);
        } else {
            g.setColor(0xFF0000);
        }
        int w = 16 - 16 * Math.min(car.getMaxDamage(), car.damage) / car.getMaxDamage();
        g.fillRect(sx - 8, sy + sprites[spriteIdx].getHeight() / 2 + 1, w, 8);
    }

    /**
     * Marks a world position: off screen the mark is clamped to the edge, leaving two text heights
     * free at the top; type 0 picks an arrow by the larger overshoot, type 3 shows the mission 6
     * target and its stuck progress, and other types are dropped beyond twice half the larger
     * screen side. On screen only type 3 draws, at the target car itself.
     */
    final void paintMarker(Graphics g, int wx, int wy, int markType) {
        int textHei = font.getHeight() << 1;
        wx = toPixels(wx);
        wy = toPixels(wy);
        int sx = (screenWidth >> 1) + (wx - cameraPos[0]);
        int sy = (screenHeight >> 1) + (wy - cameraPos[1]);

        if (sx < 0 || sx > screenWidth || sy < 0 || sy > screenHeight) {
            int edgeL = 0;
            int edgeT = 0;
            int edgeR = screenWidth;
            int edgeB = screenHeight;
            int mx = sx;
            int my = sy;

            int w;
            int h;
            if (markType == 0) {
                w = sprites[18].getWidth();
                h = sprites[17].getHeight();
            } else if (markType == 3) {
                int spriteId;
                if (stuckTimer == 0) {
                    spriteId = 23;
                } else {
                    spriteId = 24;
                }
                w = sprites[spriteId].getWidth();
                h = sprites[spriteId].getHeight();
            } else {
                w = sprites[21].getWidth();
                h = sprites[21].getHeight();
            }

            int deltaEdgeX = 0;
            int deltaEdgeY = 0;

            if (sx < edgeL + (w >> 1)) {
                mx = edgeL + (w >> 1);
                deltaEdgeX = sx - (edgeL + (w >> 1));
            } else if (sx > edgeR - (w >> 1)) {
                mx = edgeR - (w >> 1);
                deltaEdgeX = sx - (edgeR - (w >> 1));
            }

            if (sy < edgeT + textHei + (h >> 1)) {
                my = edgeT + textHei + (h >> 1);
                deltaEdgeY = sy - (edgeT + textHei + (h >> 1));
            } else if (sy > edgeB - (h >> 1)) {
                my = edgeB - (h >> 1);
                deltaEdgeY = sy - (edgeB - (h >> 1));
            }

            if (markType == 0) {
                int spriteId;

                // Arrow choice: 17 when the vertical overshoot is larger and above, 19 when larger
                // and below, 20 when the horizontal one is larger and to the left, 18 otherwise.
                // Example: overshoots of -30 in x and -50 in y give 17.
                if (deltaEdgeX < 0) {
                    if (Math.abs(deltaEdgeX) < Math.abs(deltaEdgeY)) {
                        if (deltaEdgeY < 0) {
                            spriteId = 17;
                        } else {
                            spriteId = 19;
                        }
                    } else {
                        spriteId = 20;
                    }
                } else if (Math.abs(deltaEdgeX) < Math.abs(deltaEdgeY)) {
                    if (deltaEdgeY < 0) {
                        spriteId = 17;
                    } else {
                        spriteId = 19;
                    }
                } else {
                    spriteId = 18;
                }

                sprites[spriteId].draw(g, mx, my);
            } else if (markType == 3) {
                int spriteId;

                if (stuckTimer == 0) {
                    spriteId = 23;
                } else {
                    spriteId = 24;
                    // Frame grows with stuckTimer across the 5000 ms limit: at 2500 ms with 10
                    // frames it shows frame 5.
                    sprites[24].setFrame(stuckTimer * sprites[24].getFrameCount() / 5000);
                }

                my += sprites[spriteId].getAnchorY() - sprites[spriteId].getHeight() / 2;
                sprites[spriteId].draw(g, mx, my);
            } else {
                // r1 is half the larger screen side; positions with dx² + dy² of at least 4 r1²,
                // twice r1 from the centre, get no mark. For a 240 by 320 screen that distance is
                // 320 pixels.
                int r1 = screenWidth > screenHeight ? screenWidth
                        >> 1 : screenHeight >> 1;
                int d = r1;
                d *= d;
                int dx = sx - (screenWidth >> 1);
                int dy = sy - (screenHeight >> 1);

                if (dx * dx + dy * dy >= d << 2) {
                    return;
                }

                int spriteId;

                if (markType == 1) {
                    spriteId = 21;
                } else {
                    spriteId = 22;
                }

                sprites[spriteId].draw(g, mx, my);
            }
        } else if (markType == 3) {
            wx = toPixels(target.getX());
            wy = toPixels(target.getY());
            sx = (screenWidth >> 1) + (wx - cameraPos[0]);
            sy = (screenHeight >> 1) + (wy - cameraPos[1]);

            int spriteId;

            if (stuckTimer == 0) {
                spriteId = 23;
            } else {
                spriteId = 24;
                sprites[24].setFrame(stuckTimer * sprites[24].getFrameCount() / 5000);
            }

            sprites[spriteId].draw(g, sx, sy);
        }
    }

    /**
     * Shows timer as two digits of seconds, a colon and two digits of hundredths, drawn right to
     * left from the box's right edge: 83456 ms reads 83:45 and 99999 reads 99:99.
     */
    final void paintTimer(Graphics g) {
        int tenMins = timer % 100000 / 10000;
        int mins = timer % 10000 / 1000;
        int tenSecs = timer % 1000 / 100;
        int secs = timer % 100 / 10;

        int textWid = (MathUtil.numberWidth(this.font, 10) << 1)
                + this.font.charWidth(':');

        textWid += 10;
        int textHei = this.font.getHeight();

        g.setColor(0x2A3F);
        g.fillRect(0, 0, textWid, textHei);
        g.setColor(0xFFFFFF);
        g.drawRect(0, 0, textWid, textHei);

        int wid = this.font.charWidth('0');

        textWid -= 5;

        MathUtil.drawNumber(g, this.font, secs, 1, textWid, 0);

        textWid -= wid;

        MathUtil.drawNumber(g, this.font, tenSecs, 1, textWid, 0);

        textWid -= wid;

        this.font.drawChar(g, ':', textWid, 0, Graphics.TOP | Graphics.RIGHT);

        textWid -= this.font.charWidth(':');

        MathUtil.drawNumber(g, this.font, mins, 1, textWid, 0);

        textWid -= wid;

        MathUtil.drawNumber(g, this.font, tenMins, 1, textWid, 0);
    }

    /**
     * Second HUD row, one pixel up so its border meets the timer box, showing
     * player.getDisplaySpeed() right-aligned in three digits.
     */
    final void paintSpeed(Graphics g)
    {
        int tenMeters = player.getDisplaySpeed();
        int textWid = MathUtil.numberWidth(this.font, 100);
        textWid += 10;
        int textHei = this.font.getHeight();

        g.setColor(0x2A3F);
        g.fillRect(0, textHei - 1, textWid, textHei);
        g.setColor(0xFFFFFF);
        g.drawRect(0, textHei - 1, textWid, textHei);
        MathUtil.drawNumber(g, this.font, tenMeters, 3, textWid - 5, textHei);
    }

    /**
     * Centred start/limit box at the top, each number in two digits, drawn right to left from the
     * box's right edge with a 5-pixel margin.
     */
    final void paintScore(Graphics g, int start, int limit) {
        int textWid = MathUtil.numberWidth(this.font, 1000)
                + this.font.charWidth('0');

        textWid += 10;
        int textHei = this.font.getHeight();

        g.setColor(0x2A3F);
        g.fillRect((screenWidth >> 1) - (textWid >> 1), 0, textWid, textHei);
        g.setColor(0xFFFFFF);
        g.drawRect((screenWidth >> 1) - (textWid >> 1), 0, textWid, textHei);
        int right = (screenWidth >> 1) + (textWid >> 1);
        textWid = 5;
        MathUtil.drawNumber(g, this.font, limit, 2, right - textWid, 0);
        right -= textWid;
        right -= MathUtil.numberWidth(this.font, 10);
        this.font.drawChar(g, '/', right, 0, Graphics.TOP | Graphics.RIGHT);
        right -= this.font.charWidth('/');
        MathUtil.drawNumber(g, this.font, start, 2, right, 0);
    }

    /**
     * Creates and places the cars for mission kind type after the player exists, then gives every
     * car now in carSet, the player included, the role equal to type. Every kind starts with the
     * player as target and cooldown 1500.
     */
    private void spawnMission(int type)
    {
        int typeId;
        Car car;

        target = player;
        pendingTarget = null;
        cooldown = 1500;

        if (type == 5)
        {
            // Route of targetCount laps over all nodes plus a closing entry: 3 laps on 4 nodes
            // gives 13 entries 0, 1, 2, 3, 0, ... 3, 0.
            routeLength = targetCount * waypointGrid.length + 1;
            totalCars = carCount;
            routeOrder = new int[routeLength];

            for (int i = 0; i < routeLength; i++)
            {
                routeOrder[i] = i % waypointGrid.length;
            }

            for (int i = 0; i < totalCars; i++)
            {
                typeId = enemyType >= 0 ? enemyType : enemyType == -2 ? MathUtil.random(10) : i % 10;
      
                typeId = Car.spriteIndexOf(typeId);
                car = Car.create(5, typeId, readFrames(typeId));
                carSet.add(car);
            }

            // Starting grid: car i in carSet order, the player included, is put near node
            // routeOrder[i], faced toward the next node and given route index i + 1, so the field
            // starts one node apart.
            Car[] cars = carSet.getCars();

            for (int i = 0; i < cars.length; i++)
            {
                if (cars[i] == null)
                {
                    break;
                }

                int[] xy = waypointGrid[routeOrder[i]];
                car = cars[i];

                placeAt(car, xy[0], xy[1]);

                // Node x is compared first: next node to the right gives angle 0, to the left 128;
                // then a node below gives 64 and above 192.
                if (waypointGrid[routeOrder[i]][0] < waypointGrid[routeOrder[i + 1]][0])
                {
                    car.setAngle(0);
                }
                else if (waypointGrid[routeOrder[i]][0] > waypointGrid[routeOrder[i + 1]][0])
                {
                    car.setAngle(128);
                }
                else if (waypointGrid[routeOrder[i]][1] < waypointGrid[routeOrder[i + 1]][1])
                {
                    car.setAngle(64);
                }
                else if (waypointGrid[routeOrder[i]][1] > waypointGrid[routeOrder[i + 1]][1])
                {
                    car.setAngle(192);
                }

                car.setRouteIndex(i + 1);
                // The car leaves from its start node, which placeOnRoute reads.
                car.setFromNode(routeOrder[i]);
                placeOnRoute(car, routeOrder[car.getRouteIndex()]);
                car.setTargetAngle(car.getAngle());
                car.resetState();
            }

            // rank -1 differs from any position rankOf returns, so the call below always stores
            // the player's starting place.
            rank = -1;
            rankOf(player);
        }
        else if (type == 1)
        {
            routeLength = targetCount + 1;
            routeOrder = new int[routeLength];

            for (int i = 0; i < routeOrder.length; i++)
            {
                // Flat tile index y * mapWidth + x from the cycled waypoint list, e.g. waypoint
                // (4, 2) on a 20-wide map gives 44.
                routeOrder[i] = waypoints[i % waypoints.length][1] * mapWidth + waypoints[i % waypoints.length][0];
            }

            player.setRouteIndex(0);
        }
        else if (type == 3)
        {
            spawnChaser();
        }
        else if (type == 4)
        {
            // Mission cars start on walkable tiles picked at random within about four of the
            // centre, and placeAt then puts the player on the centre tile or the nearest free one.
            for (int i = 0; i < carCount; i++)
            {
                typeId = enemyType >= 0 ? enemyType : enemyType == -2 ? MathUtil.random(10) : i % 10;
                typeId = Car.spriteIndexOf(typeId);
                car = Car.create(5, typeId, readFrames(typeId));

                placeAt(car, mapWidth / 2 - 4 + MathUtil.random(8), mapHeight / 2 - 4 + MathUtil.random(8));
                carSet.add(car);
            }

            target = player;

            placeAt(player, mapWidth / 2, mapHeight / 2);

            targetCount *= 1000;
        }
        else if (type == 2)
        {
            // Chasers start anywhere on the map; aiTimer 2000 makes their first role 2 step send
            // them toward the player.
            for (int i = 0; i < carCount; i++)
            {
                typeId = enemyType >= 0 ? enemyType : enemyType == -2 ? MathUtil.random(10) : i % 10;
                typeId = Car.spriteIndexOf(typeId);
                car = Car.create(5, typeId, readFrames(typeId) );
                placeAt(car, MathUtil.random(mapWidth), MathUtil.random(mapHeight));
                car.setAiTimer(2000);
                carSet.add(car);
            }

            targetCount *= 1000;
            finished = false;
            secondPhase = false;
        }
        else if (type == 6)
        {
            // The car to follow starts at waypoint 0 and leaves from the road node nearest to its
            // tile by |dx| + |dy|; its role 0 here is overwritten with 6 by the loop below, and
            // stuckTimer -5000 adds five seconds of grace.
            typeId = enemyType >= 0 ? enemyType : enemyType == -2 ? MathUtil.random(10) : progress % 10;
            car = Car.create(5, typeId, readFrames(typeId));

            placeAt(car, waypoints[0][0], waypoints[0][1]);
            int px = car.getX() / 512;
            int py = car.getY() / 512;

            // nearest route node to the spawn tile
            int nearest = 0;
            int nearestDist = 999;
            for (int i = 0; i < waypointGrid.length; i++)
            {   
                int dist = Math.abs(px - waypointGrid[i][0]) + Math.abs(py - waypointGrid[i][1]);

                if (nearestDist > dist)
                {
                    nearest = i;
                    nearestDist = dist;
                }
            }

            car.setFromNode(nearest);

            placeOnRoute(car, -1);
            car.setRole(0);
            target = car;
            carSet.add(car);
            stuckTimer = -5000;
        }

        Car[] cars = carSet.getCars();

        for (int i = 0; i < cars.length; i++)
        {
            if (cars[i] == null)
            {
                break;
            }

            cars[i].setRole(type);
        }
    }

    /**
     * Race position counting from 1: each other car on a later route index is ahead, and when
     * ranking the player any car past the last route entry is ahead too. On equal index the car
     * further along the heading counts, using the other car's target angle for the player and the
     * car's own otherwise. Example: both at index 4 heading 0, the one with larger x is ahead.
     */
    private int rankOf(Car car)
    {
        Car ref;
        int r = car.getRouteIndex();
        Car[] s = carSet.getCars();
        int i = 1;

        for (int j = 0; j < s.length; j++)
        {
            if (s[j] == null)
            {
                break;
            }

            if (car == player && car != s[j] && s[j].getRouteIndex() >= routeOrder.length)
            {
                i++;
            }
            else if (car != s[j] && s[j].getRouteIndex() > r)
            {
                i++;
            }
            else if (car != s[j] && s[j].getRouteIndex() == r)
            {
                ref = car;

                if (car == player)
                {
                    ref = s[j];
                }

                if (ref.getTargetAngle() == 0)
                {
                    if (s[j].getX() > car.getX())
                    {
                        i++;
                    }
                }
                else if (ref.getTargetAngle() == 128)
                {
                    if (s[j].getX() < car.getX())
                    {
                        i++;
                    }
                }
                else if (ref.getTargetAngle() == 192)
                {
                    if (s[j].getY() < car.getY())
                    {
                        i++;
                    }
                }
                else if (ref.getTargetAngle() == 64 && s[j].getY() > car.getY())
                {
                    i++;
                }
            }
        }

        if (car == player && rank != i)
        {
            rank = i;
        }

        return i;
    }

    /**
     * Adds one chaser at the waypoint picked by progress, cycling the list, makes it the target
     * and sets aiTimer 2000 so its first role 3 decision happens at once.
     */
    public final void spawnChaser()
    {
        int chaserType = enemyType >= 0 ? enemyType : enemyType == -2 ? MathUtil.random(10) : progress % 10;
        chaserType = Car.spriteIndexOf(chaserType);
        Car chaser = Car.create(5, chaserType, readFrames(chaserType));

        placeAt(chaser, waypoints[progress % waypoints.length][0],
                waypoints[progress % waypoints.length][1]);

        chaser.setRole(3);
        chaser.setAiTimer(2000);
        target = chaser;
        carSet.add(chaser);
    }

    /**
     * Sets the car's next node, index -1 meaning a random neighbour of its from-node, and its
     * target point. The random draw repeats until it lands on an entry other than -1, so every
     * node used this way needs at least one neighbour.
     */
    private void placeOnRoute(Car car, int index)
    {
        if (index == -1)
        {
            do
            {
                car.setToNode(waypointGrid[car.getFromNode()][2 + MathUtil.random(4)]);
            }
            while (car.getToNode() == -1);
        }
        else
        {
            car.setToNode(index);
        }

        // The target starts at the node tile's centre, then moves half a tile away from each
        // blocked side among the eight surrounding tiles: a blocked row above shifts it down 256
        // units.
        car.setTarget(waypointGrid[car.getToNode()][0] << 9, waypointGrid[car.getToNode()][1] << 9);
        car.setTarget(car.getTargetX() + 256, car.getTargetY() + 256);
        int px = car.getTargetX();
        int py = car.getTargetY();
        int nearWall = 0;
        int gx = waypointGrid[car.getToNode()][0];
        int gy = waypointGrid[car.getToNode()][1];

        if (!isWalkable(gx - 1, gy - 1) || !isWalkable(gx, gy - 1)
                || !isWalkable(gx + 1, gy - 1))
        {
            nearWall = 1;
            car.setTarget(car.getTargetX(), car.getTargetY() + 256);
        }
        if (!isWalkable(gx - 1, gy + 1) || !isWalkable(gx, gy + 1)
                || !isWalkable(gx + 1, gy + 1))
        {
            nearWall = 1;
            car.setTarget(car.getTargetX(), car.getTargetY() - 256);
        }
        if (!isWalkable(gx - 1, gy - 1) || !isWalkable(gx - 1, gy)
                || !isWalkable(gx - 1, gy + 1))
        {
            nearWall = 1;
            car.setTarget(car.getTargetX() + 256, car.getTargetY());
        }
        if (!isWalkable(gx + 1, gy - 1) || !isWalkable(gx + 1, gy)
                || !isWalkable(gx + 1, gy + 1))
        {
            nearWall = 1;
            car.setTarget(car.getTargetX() - 256, car.getTargetY());
        }

        // Any blocked tile around the from-node also counts as near a wall.
        int px1 = waypointGrid[car.getFromNode()][0];
        int py1 = waypointGrid[car.getFromNode()][1];

        for (int gy1 = -1; gy1 <= 1; gy1++)
        {
            for (int gx1 = -1; gx1 <= 1; gx1++)
            {
                nearWall |= !isWalkable(px1 + gx1, py1 + gy1) ? 1 : 0;
            }
        }

        // Lane offset: away from walls the target sits 256 units to the side of the centre line
        // and 512 back toward the from-node, near walls 128 and 128. Example for travel downward
        // in the open: x - 256 and y - 512.
        int halfOff = (nearWall == 0 ? 512 : 256) >> 1;
        int afterOff = nearWall == 0 ? 512 : 128;

        if (waypointGrid[car.getToNode()][1] > waypointGrid[car.getFromNode()][1])
        {
            car.setTargetAngle(64);
            car.setTarget(car.getTargetX() - halfOff, car.getTargetY() - afterOff);
        }
        else if (waypointGrid[car.getToNode()][1] < waypointGrid[car.getFromNode()][1])
        {
            car.setTargetAngle(192);
            car.setTarget(car.getTargetX() + halfOff, car.getTargetY() + afterOff);
        }
        else if (waypointGrid[car.getToNode()][0] > waypointGrid[car.getFromNode()][0])
        {
            car.setTargetAngle(0);
            car.setTarget(car.getTargetX() - afterOff, car.getTargetY() + halfOff);
        }
        else if (waypointGrid[car.getToNode()][0] < waypointGrid[car.getFromNode()][0])
        {
            car.setTargetAngle(128);
            car.setTarget(car.getTargetX() + afterOff, car.getTargetY() - halfOff);
        }

        // Racers drop the wall and lane shifts and aim at the tile centre saved in px, py.
        if (car.getRole() == 5)
        {
            car.setTarget(px, py);
        }

        car.setDetourTarget(-1);
        car.setDetourDir(-1);
    }

    /**
     * Puts the car on a walkable tile centre near (px, py) that no other car occupies: layer 0
     * tries the tile itself and layer n a random tile within n of it, so the search widens by one
     * each try. It also sets aiTimer 2001 and clears any detour.
     */
    private void placeAt(Car car, int px, int py)
    {
        int gx = px;
        int gy = py;
        int layer = 0;
        Car[] cars;
        car.setAiTimer(2001);
        boolean blocked;
        do
        {
            px = gx - layer + MathUtil.random((layer << 1) + 1);
            py = gy - layer + MathUtil.random((layer << 1) + 1);
            layer++;
            blocked = !isWalkable(px, py);
            cars = carSet.getCars();
            for (int i = 0; i < cars.length; i++)
            {
                if (cars[i] == null)
                {
                    break;
                }
                Car c = cars[i];

                if (c != car)
                {
                    blocked |= carInTile(c, px, py)
                            || c.getX() == (px << 9) + 256
                                    && c.getY() == (py << 9) + 256;
                }
            }
        } while (blocked);
        car.setPosition((px << 9) + 256, (py << 9) + 256);
        car.setDetourTarget(-1);
        car.setDetourDir(-1);
    }

    /**
     * Sends the car toward the side away from the player on each axis, one tile in from the edge:
     * a car right of a player at x 5 on a 20-wide map heads for column 18, but a player within 3
     * of that edge sends it to column 1.
     */
    private void placeOffscreen(Car car)
    {
        car.setAiTimer(0);
        int cx = car.getX() / 512;
        int cy = car.getY() / 512;
        int px = player.getX() / 512;
        int py = player.getY() / 512;
        int destX = 0;
        int destY = 0;
        if (cx > px)
        {
            if (px >= mapWidth - 3)
            {
                destX = 1;
            }
            else
            {
                destX = mapWidth - 2;
            }
        }
        else if (cx <= px)
        {
            if (px > 3)
            {
                destX = 1;
            }
            else
            {
                destX = mapWidth - 2;
            }
        }
        if (cy > py)
        {
            if (py >= mapHeight - 3)
            {
                destY = 1;
            }
            else
            {
                destY = mapHeight - 2;
            }
        }
        else if (cy <= py)
        {
            if (py > 3)
            {
                destY = 1;
            }
            else
            {
                destY = mapHeight - 2;
            }
        }
        car.setTarget((destX << 9) + 256, (destY << 9) + 256);
        car.setDetourTarget(-1);
        car.setDetourDir(-1);
    }

    /**
     * Targets a point in front of the player, the direction values times 200 shifted down by 16
     * added to the player position, and restarts the AI timer.
     */
    private void placeNearPlayer(Car car)
    {
        car.setTarget(
                player.getX() + (player.getDirX() * 200 >> 16),
                player.getY() + (player.getDirY() * 200 >> 16));

        car.setDetourTarget(-1);
        car.setDetourDir(-1);
        car.setAiTimer(0);
    }

    /**
     * Adds count traffic cars of random types other than playerType and enemyType, each near a
     * random road node counted from index 1 up, leaving that node toward a random neighbour in
     * role 0.
     */
    private void spawnTraffic(int count)
    {
        for (int i = 0; i < count; i++)
        {
            int typeId;
            for (typeId = MathUtil.random(10); typeId == playerType || typeId == enemyType; typeId = MathUtil.random(10))
            {
            }

            typeId = Car.spriteIndexOf(typeId);

            Car nc = Car.create(5, typeId,
                    readFrames(typeId));
            int idx = 1 + MathUtil.random(waypointGrid.length - 1);
            int[] wp = waypointGrid[idx];
            placeAt(nc, wp[0], wp[1]);
            nc.setFromNode(idx);
            placeOnRoute(nc, -1);
            nc.setRole(0);
            carSet.add(nc);
        }
    }

    /**
     * Negative codes are ignored; otherwise Input decides for this stage whether the code applies,
     * and a true result enters state 3.
     */
    public final void onInput(int action)
    {
        if (action < 0)
        {
            return;
        }

        if (Input.triggerForStage(action, this.stage))
        {
            setState(3);
        }
    }

    /**
     * Sets bit 1 of flags, the only place this class sets it.
     */
    public final void markDone()
    {
        flags |= 1;
    }
}
