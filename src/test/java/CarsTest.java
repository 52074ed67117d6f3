/*
 * Each test builds a race with Host.drive, places cars with Host helpers or Car setters, then
 * steps RaceGame.update with fixed milliseconds and reads RaceGame's public fields (state, target,
 * progress, cooldown) and each car's angle, position and damage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Cars driven through RaceGame.update: steering, walls, crashes and the contact rules.
public class CarsTest {
    @Test
    public void steeringTurnsThePlayerUntilReleased() throws Exception {
        RaceGame race = Host.drive(6);
        Car player = race.player;
        int rate = player.getTurnRate();
        race.steering = true;
        race.steerLeft = true;
        race.update(50);
        // Car.update scales the turn by deltaTime / 50, so one 50 ms step turns exactly the turn
        // rate; from heading 0 a left turn wraps to 256 - rate.
        assertEquals(256 - rate, player.getAngle());
        race.steerLeft = false;
        race.steerRight = true;
        race.update(50);
        race.update(50);
        // Two right steps from 256 - rate reach 256 + rate, which wraps to rate.
        assertEquals(rate, player.getAngle());
        race.steerRight = false;
        race.steering = false;
        race.update(50);
        // With the steering released, a further step leaves the heading unchanged.
        assertEquals(rate, player.getAngle());
    }

    @Test
    public void carDrivenIntoAWallSlidesAlongIt() throws Exception {
        RaceGame race = Host.drive(6);
        Host.clearTraffic(race, null);
        Car player = race.player;
        // On the top road, heading up and to the right into the border wall of row 0.
        Host.putInCell(player, 4, 1, 0, -100);
        player.setAngle(224);
        int startX = player.getX();
        Host.run(race, 25, 40);
        // The top hull point never passes y 512, the lower edge of row 0, since Car.update drops
        // the part of the move that points into the wall.
        assertTrue(player.getY() + player.getHull()[0][1] >= 512);
        // Heading 224 still carries the car more than two 512-unit cells to the right along the
        // wall.
        assertTrue(player.getX() - startX > 1024);
        assertEquals(224, player.getAngle());
        assertEquals(2, race.state);
    }

    @Test
    public void crashDamagesBothCarsOnceWhileStunned() throws Exception {
        RaceGame race = Host.drive(6);
        Car other = race.carSet.getCars()[1];
        Host.clearTraffic(race, other);
        Host.putInCell(race.player, 10, 1, 0, 0);
        race.player.setAngle(0);
        Host.putInCell(other, 10, 1, 350, 0);
        other.setAngle(128);
        race.update(40);
        race.update(40);
        assertEquals(1, race.player.damage);
        assertEquals(1, other.damage);
        // The first contact costs each car 1 damage and 1000 ms of stun.
        assertTrue(race.player.getStunTimer() > 0 && other.getStunTimer() > 0);
        // Pushed apart, they meet again within the stun and take nothing more.
        Host.run(race, 10, 40);
        // Ten 40 ms steps make 400 ms, well inside the 1000 ms stun, so repeated contacts add no
        // damage.
        assertEquals(1, race.player.damage);
        assertEquals(1, other.damage);
    }

    @Test
    public void wreckedPlayerLosesTheStage() throws Exception {
        RaceGame race = Host.drive(0);
        race.player.damage = race.player.getMaxDamage();
        race.update(40);
        assertEquals(5, race.state);
    }

    @Test
    public void playerCatchesTheRunnerAndTheNextOneSpawns() throws Exception {
        RaceGame race = Host.drive(2);
        Car runner = race.target;
        assertEquals(3, runner.getRole());
        Host.clearTraffic(race, runner);
        runner.setPosition(race.player.getX() + 150, race.player.getY());
        race.update(20);
        assertEquals(1, race.progress);
        // The caught runner is removed; because progress stays below targetCount, a new target is
        // spawned.
        assertFalse(Host.contains(race.carSet.getCars(), runner));
        assertNotSame(runner, race.target);
        assertTrue(Host.contains(race.carSet.getCars(), race.target));
        assertEquals(2, race.state);
    }

    @Test
    public void targetPassesOnContactOnlyAfterTheCooldown() throws Exception {
        RaceGame race = Host.drive(3);
        Car chaser = race.carSet.getCars()[1];
        Host.clearTraffic(race, chaser);
        assertSame(race.player, race.target);
        chaser.setPosition(race.player.getX() + 100, race.player.getY());
        race.update(20);
        // While cooldown is not below 0, contact does not pass the target.
        assertSame(race.player, race.target);
        race.cooldown = -1;
        chaser.setPosition(race.player.getX() + 100, race.player.getY());
        race.update(20);
        assertSame(chaser, race.target);
        // The hand-off sets the cooldown to 1500, and 20 ms of this step are already counted off.
        assertEquals(1500 - 20, race.cooldown);
    }
}
