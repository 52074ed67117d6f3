/*
 * Walks RaceGame through the prompts of state 3: the briefing a freshly loaded level opens, the
 * prompt that opens mid-drive when a phase ends, and the prompts that follow a win or a loss. A
 * prompt stays open over further updates until Input.confirm, and the flags a confirm leaves, 8
 * for the next stage and 0x20 for a retry, are the ones GameMidlet.handleFlags acts on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The prompts of state 3: briefings, phase prompts and the won and lost texts.
public class PromptTest {
    @Test
    public void briefingOpensFirstAndConfirmStartsDriving() throws Exception {
        RaceGame race = Host.level(0);
        // The first update from state 1 builds the race and opens the briefing, which stays open
        // without a confirm.
        race.update(40);
        assertEquals(3, race.state);
        race.update(40);
        assertEquals(3, race.state);
        Input.confirm();
        race.update(40);
        assertEquals(2, race.state);
    }

    @Test
    public void handleWithoutStringOpensNothing() throws Exception {
        RaceGame race = Host.drive(0);
        // trigger returns false for a handle with no string, so onInput(1) leaves the race
        // driving.
        assertFalse(Input.trigger(65536 + 1));
        race.onInput(1);
        assertEquals(2, race.state);
        race.update(40);
        assertEquals(2, race.state);
    }

    @Test
    public void wonPromptRaisesNextStageAndLostPromptRetry() throws Exception {
        RaceGame race = Host.drive(0);
        for (int i = 0; i < 30; i++) {
            race.update(40);
        }
        race.progress = race.targetCount;
        race.update(40);
        assertEquals(4, race.state);
        // The won state still holds after 500 ms but has become the prompt by 1100 ms; only
        // confirming that prompt raises flag 8.
        race.update(500);
        assertEquals(4, race.state);
        race.update(600);
        assertEquals(3, race.state);
        race.update(40);
        assertEquals(0, race.flags & 8);
        Input.confirm();
        race.update(40);
        assertEquals(8, race.flags & 8);

        race = Host.drive(0);
        // With 30 ms left a 40 ms update loses; 1040 ms later the lost prompt is open, and
        // confirming it sets 0x20 but not 8.
        race.timer = 30;
        race.update(40);
        assertEquals(5, race.state);
        race.update(1040);
        assertEquals(3, race.state);
        Input.confirm();
        race.update(40);
        assertEquals(0x20, race.flags & 0x20);
        assertEquals(0, race.flags & 8);
    }

    @Test
    public void phasePromptOpensWhileDrivingAndConfirmDrivesOn() throws Exception {
        RaceGame race = Host.drive(1);
        race.progress = race.targetCount - 1;
        race.update(40);
        assertTrue(race.secondPhase);
        assertEquals(3, race.state);
        Input.confirm();
        race.update(40);
        assertEquals(2, race.state);
        // 0x28 covers both 8 and 0x20, so confirming a phase prompt neither advances nor retries.
        assertEquals(0, race.flags & 0x28);
    }
}
