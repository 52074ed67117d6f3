/*
 * Plays each stage from 0 to 6 on its real level through Host.drive and checks how its mission is
 * decided, with state 2 for driving, 3 for a prompt, 4 for won and 5 for lost. Tests clear traffic
 * or place cars with putInCell, where a cell is 512 world units, and then run one short update so
 * that only a single tick's checks decide the outcome. The last two tests set flag 8 or 0x20 and
 * call GameMidlet.handleFlags, checking the saved stage record and the rebuild of the same stage
 * on retry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Each mission type played on its real level, and the stage flow of GameMidlet.
public class MissionTest {
    @Test
    public void checkpointsCountWhenTheHullEntersAndTheLastWins() throws Exception {
        RaceGame race = Host.drive(0);
        assertEquals(1, race.missionType);
        Host.clearTraffic(race, null);
        // Each checkpoint cell comes from routeOrder at the player's route index; a cell index is
        // row * mapWidth + column.
        for (int i = 0; i < race.targetCount; i++) {
            int cell = race.routeOrder[race.player.getRouteIndex()];
            race.player.setAngle(0);
            // Only the nose reaches into the cell from the left.
            Host.putInCell(race.player, cell % race.mapWidth, cell / race.mapWidth, -460, 0);
            race.update(20);
            assertEquals(2, race.state);
            assertEquals(i, race.progress);
            // The centre moves from 204 to 124 units left of the cell's left edge (256 - 460, then
            // 256 - 380); only the second counts, so more of the hull than the nose must be
            // inside.
            Host.putInCell(race.player, cell % race.mapWidth, cell / race.mapWidth, -380, 0);
            race.update(20);
            assertEquals(i + 1, race.progress);
        }
        assertEquals(4, race.state);
    }

    @Test
    public void pursuitShakesOffEachPursuerThenReachesTheGarage() throws Exception {
        RaceGame race = Host.drive(1);
        assertEquals(2, race.missionType);
        int pursuers = race.carCount;
        // One short of targetCount, a single update ends the first phase and opens the second,
        // where targetCount becomes the number of pursuers.
        race.progress = race.targetCount - 1;
        race.update(40);
        assertTrue(race.secondPhase);
        assertEquals(pursuers, race.targetCount);
        // Confirming the phase prompt returns the race to driving before the chase.
        Input.confirm();
        race.update(40);
        for (int lost = 1; lost <= pursuers; lost++) {
            // The first pursuer in the set, so it is checked before any other.
            Car[] cars = race.carSet.getCars();
            // Index 0 is the player, so the search for the first role-2 car starts at 1.
            int first = 1;
            while (cars[first].getRole() != 2) {
                first++;
            }
            Car pursuer = cars[first];
            // Heading east on the middle road, the pursuer ten cells behind.
            race.player.setAngle(0);
            Host.putInCell(race.player, 20, 13, 0, 0);
            Host.putInCell(pursuer, 9, 13, 0, 0);
            // At this distance one plain update keeps the pursuer; losing it also needs
            // chaseTimer.
            race.update(40);
            assertTrue(Host.contains(race.carSet.getCars(), pursuer));
            // chaseTimer is set to 7000 by reflection and the pursuer put back where it was before
            // its move, so the next update removes it.
            Host.set(race, "chaseTimer", new Integer(7000));
            Host.putInCell(pursuer, 9, 13, 0, 0);
            race.update(40);
            assertFalse(Host.contains(race.carSet.getCars(), pursuer));
        }
        // With every pursuer gone, finished is set and a prompt opens; once confirmed, reaching
        // the cell of the first waypoint wins.
        assertTrue(race.finished);
        assertEquals(3, race.state);
        Input.confirm();
        race.update(40);
        Host.putInCell(race.player, race.waypoints[0][0], race.waypoints[0][1], 0, 0);
        race.update(20);
        assertEquals(4, race.state);
    }

    @Test
    public void catchingTheLastRunnerWins() throws Exception {
        RaceGame race = Host.drive(2);
        // Only the player and race.target are left; with progress one short, the target 150 units
        // east of the player counts as caught and is removed, ending the race won.
        Host.clearTraffic(race, race.target);
        race.progress = race.targetCount - 1;
        race.target.setPosition(race.player.getX() + 150, race.player.getY());
        race.update(20);
        assertEquals(race.targetCount, race.progress);
        assertEquals(1, Host.count(race.carSet.getCars()));
        assertEquals(4, race.state);
    }

    @Test
    public void heldTimeCountsOnlyWhileThePlayerHoldsTheTarget() throws Exception {
        RaceGame race = Host.drive(3);
        // Here targetCount is held time in milliseconds, and progress grows by each update's delta
        // (40) only while target is the player.
        assertEquals(20000, race.targetCount);
        int held = race.progress;
        race.update(40);
        assertEquals(held + 40, race.progress);
        race.target = race.carSet.getCars()[1];
        race.update(40);
        assertEquals(held + 40, race.progress);
        race.target = race.player;
        // Ten milliseconds short of 20000, one 40 ms step reaches the goal and wins.
        race.progress = race.targetCount - 10;
        race.update(40);
        assertEquals(4, race.state);
    }

    @Test
    public void raceFollowsTheRouteKeepsTheRankAndNeedsFirstPlace() throws Exception {
        RaceGame race = Host.drive(4);
        Car player = race.player;
        // The player starts at route index 1; standing in that node's cell moves it to 2.
        assertEquals(1, player.getRouteIndex());
        int[] node = race.waypointGrid[race.routeOrder[1]];
        Host.putInCell(player, node[0], node[1], 0, 0);
        race.update(20);
        assertEquals(2, player.getRouteIndex());
        Car[] cars = race.carSet.getCars();
        // With every rival at index 0 the player ranks first; two rivals at index 5 push it to
        // third.
        for (int i = 1; cars[i] != null; i++) {
            cars[i].setRouteIndex(0);
        }
        race.update(20);
        assertEquals(1, race.rank);
        cars[1].setRouteIndex(5);
        cars[2].setRouteIndex(5);
        race.update(20);
        assertEquals(3, race.rank);

        // At the finish with a car already through it: lost.
        int last = race.routeOrder.length - 1;
        // A rival already past the last index means the player reaching the last node moves to
        // last + 1 but loses (state 5).
        cars[1].setRouteIndex(last + 1);
        cars[2].setRouteIndex(0);
        player.setRouteIndex(last);
        node = race.waypointGrid[race.routeOrder[last]];
        Host.putInCell(player, node[0], node[1], 0, 0);
        race.update(20);
        assertEquals(last + 1, player.getRouteIndex());
        assertEquals(5, race.state);
    }

    @Test
    public void tailFailsAfterFiveSecondsOutOfRangeOnly() throws Exception {
        RaceGame race = Host.drive(5);
        Car target = race.target;
        assertEquals(6, target.getRole());
        // stuckTimer starts at zero so the loops below measure only their own time.
        Host.set(race, "stuckTimer", new Integer(0));
        for (int i = 0; i < 150; i++) {
            // Four and a half cells above or below the target, inside the map: 4 or 5 cells
            // apart after both move.
            int side = target.getY() < race.mapHeight * 256 ? 1 : -1;
            // mapHeight * 256 is half the map's height in world units, so side sends the player
            // toward the middle of the map.
            race.player.setPosition(target.getX(), target.getY() + side * (4 * 512 + 256));
            race.update(40);
        }
        assertEquals(2, race.state);
        // 150 steps of 40 ms are six seconds, and stuckTimer stays 0, so four to five cells counts
        // as in range.
        assertEquals(0, ((Integer) Host.get(race, "stuckTimer")).intValue());
        // Ten cells away, 124 steps are 4960 ms and the race goes on; the 125th reaches 5000 ms
        // and fails.
        for (int i = 0; i < 124; i++) {
            race.player.setPosition(target.getX() + 10 * 512, target.getY());
            race.update(40);
            assertEquals(2, race.state);
        }
        race.player.setPosition(target.getX() + 10 * 512, target.getY());
        race.update(40);
        assertEquals(5, race.state);
    }

    @Test
    public void freeDriveSpawnsTrafficCullsItAndEndsWithTheTime() throws Exception {
        RaceGame race = Host.drive(6);
        assertEquals(0, race.missionType);
        Car[] cars = race.carSet.getCars();
        // Free drive spawns carCount rivals beside the player.
        assertEquals(race.carCount + 1, Host.count(cars));
        // After one update the car near the far corner is hidden and the one at cell 3,1 stays
        // visible.
        Host.putInCell(cars[1], race.mapWidth - 2, race.mapHeight - 2, 0, 0);
        Host.putInCell(cars[2], 3, 1, 0, 0);
        race.update(20);
        assertFalse(cars[1].isVisible());
        assertTrue(cars[2].isVisible());
        // With 20 ms left, a 20 ms update runs the clock out and ends free drive in state 5.
        race.timer = 20;
        race.update(20);
        assertEquals(5, race.state);
    }

    @Test
    public void stageFlowSavesTheNextStageWhereTheNextStartBegins() throws Exception {
        GameMidlet midlet = Host.start();
        RaceGame race = midlet.race;
        // Flag 8 advances stage 0 to 1, whose mission type is 2, and saves 1 as the "stage"
        // record.
        race.flags |= 8;
        midlet.handleFlags();
        assertEquals(1, race.stage);
        assertEquals(2, race.missionType);
        assertArrayEquals(new byte[] {1}, GameScreen.getRecord("stage"));
        // A new GameMidlet's startApp starts on the stage in the "stage" record, here 3 with
        // mission type 4; pauseApp stops its loop again.
        GameScreen.saveRecord("stage", new byte[] {3}, 0);
        GameMidlet next = new GameMidlet();
        next.startApp();
        next.pauseApp();
        assertEquals(3, next.race.stage);
        assertEquals(4, next.race.missionType);
    }

    @Test
    public void retryRebuildsTheSameStageWithFreshCars() throws Exception {
        GameMidlet midlet = Host.start();
        RaceGame race = midlet.race;
        race.update(40);
        CarSet old = race.carSet;
        Car oldPlayer = race.player;
        // Flag 0x20 keeps stage 0 but returns to state 1 with a new CarSet; the next update builds
        // a new player at index 0 on startX.
        race.flags |= 0x20;
        midlet.handleFlags();
        assertEquals(0, race.stage);
        assertEquals(1, race.state);
        assertNotSame(old, race.carSet);
        race.update(40);
        assertNotSame(oldPlayer, race.player);
        assertSame(race.player, race.carSet.getCars()[0]);
        assertEquals(race.startX, race.player.getX());
    }
}
