/*
 * Plays races reached through the menus and checks fields of the race object and rows of
 * Assets.raceObjects. The tests use index 0 of a row as distance, 1 as side offset, 2 as speed, 3
 * as lap and 4 as top speed. startRace passes screens 20, 2 and 4; play goes through loading
 * screens 67 and 75 to the race screen 7. finish then puts the player at the line and waits for
 * raceOver.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The race: built from the menus, driven, paused, finished, and the demo's time limit. */
public class RaceTest {
    @Before
    public void freshGame() {
        Emulator.restart();
        Emulator.mainMenu();
    }

    /** Main menu > single race > street race > starter car > first track, through the waiting screens. */
    private static Object startRace() {
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(20);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(4);
        Emulator.press(Emulator.FIRE);
        return play();
    }

    /** From a loading screen: the "press a key" screen, the seconds-left screen, then the race. */
    private static Object play() {
        Emulator.waitScreen(67);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(75);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(7);
        return Emulator.get(Emulator.canvas(), "raceScene");
    }

    /**
     * Row 0 is the player's car; rows 1 to 3 are the opponents moved in finish and hit in the
     * contact test.
     */
    private static int[] car(int index) {
        return ((int[][]) Emulator.get(Emulator.gameClass("Assets"), "raceObjects"))[index];
    }

    /** Puts the player 2 m before the end of the last lap, ahead of everyone, and drives over the line. */
    private static void finish(Object race) {
        Emulator.waitFor("the start", () -> Emulator.getInt(race, "countdown") == 0, 5000);
        Emulator.hold(Emulator.UP);
        // Opponents set back to lap 0 stay behind, so the player crosses the line in first place.
        car(1)[3] = car(2)[3] = car(3)[3] = 0;
        // lapLength - 200 leaves the player 200 units short of the line, the 2 m the method
        // comment counts.
        car(0)[0] = Emulator.getInt(race, "lapLength") - 200;
        car(0)[3] = 2;
        Emulator.waitFor("the finish", () -> (Boolean) Emulator.get(race, "raceOver"), 5000);
        Emulator.release(Emulator.UP);
    }

    @Test
    public void raceCountsDownThenTheCarSpeedsUpWhileUpIsHeld() {
        Object race = startRace();
        // The race opens during the countdown, and holding up in that time must leave the distance
        // at 0.
        assertTrue(Emulator.getInt(race, "countdown") > 0);
        Emulator.hold(Emulator.UP);
        Emulator.sleep(500);
        assertEquals("no move before the start", 0, car(0)[0]);
        Emulator.waitFor("the start", () -> Emulator.getInt(race, "countdown") == 0, 5000);
        Emulator.waitFor("speed", () -> car(0)[2] > 5000, 5000);
        int distance = car(0)[0];
        Emulator.waitFor("the car to move", () -> car(0)[0] > distance + 1000, 3000);
        Emulator.release(Emulator.UP);
        // The speed is read after the release, so the wait below sees only the slowing down.
        int speed = car(0)[2];
        Emulator.waitFor("the car to slow down", () -> car(0)[2] < speed, 3000);
        assertTrue(Emulator.getInt(race, "raceTime") > 0);
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() {
        Object race = startRace();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the pause", () -> (Boolean) Emulator.get(race, "paused"), 2000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("resume", () -> !(Boolean) Emulator.get(race, "paused"), 2000);
        // Soft-left opens the pause menu again; down and fire pick restart, which goes through the
        // loading screens again.
        Emulator.press(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.FIRE);
        Object restarted = play();
        assertTrue("restart builds a new race", restarted != race);
        // Up from the top entry reaches the entry that leaves to the main menu (screen 1).
        Emulator.press(Emulator.SOFT_LEFT, Emulator.UP, Emulator.FIRE);
        Emulator.waitScreen(1);
    }

    @Test
    public void pauseMenuOpensTheFullVersionScreen() {
        startRace();
        Emulator.press(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(73);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the MIDlet to end", Emulator::destroyed, 5000);
    }

    @Test
    public void finishingStoresTheBetterTimeAndTheEndMenuRetriesAndQuits() {
        Object race = startRace();
        finish(race);
        int time = Emulator.getInt(race, "raceTime");
        // The first finish on a fresh store is expected to set the record, so recordTime[0] and
        // int 0 of record 8 both equal raceTime.
        assertEquals(time, ((int[]) Emulator.get(Emulator.canvas(), "recordTime"))[0]);
        assertEquals("record 8 holds the street race times", time, Emulator.recordInt(8, 0));
        Emulator.press(Emulator.FIRE);
        Object again = play();
        finish(again);
        // On the end menu, fire retries the race, and down then fire leaves to screen 20.
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(20);
    }

    @Test
    public void wonChampionshipRaceLeadsToTheNextRace() {
        Object canvas = Emulator.canvas();
        Emulator.call(canvas, "resetProgress");
        ((short[][]) Emulator.get(canvas, "screenItems"))[2][1] = 1;
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(21);
        Emulator.press(Emulator.FIRE, Emulator.DOWN);
        // After resetProgress only the first stage is open, so the down press leaves the highlight
        // on 0.
        assertEquals("a fresh save opens the first stage alone", 0, Emulator.getInt(canvas, "selectedItem"));
        assertEquals(1, ((short[][]) Emulator.get(canvas, "screenItems"))[35][1]);
        ((boolean[]) Emulator.get(canvas, "stageUnlocked"))[1] = true;
        // Stage 1 is unlocked by hand, so refreshUnlockStates is called before the menu can offer
        // it to the next down and fire.
        Emulator.call(canvas, "refreshUnlockStates");
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Object race = play();
        assertEquals(1, Emulator.getInt(canvas, "progressIndex"));
        finish(race);
        assertEquals("won", 1, Emulator.getInt(race, "position"));
        Emulator.press(Emulator.FIRE);
        // Fire after the win is expected to load the next race: progressIndex goes from 1 to 2,
        // and the new race is track 1 in mode 26.
        Object next = play();
        assertEquals(2, Emulator.getInt(canvas, "progressIndex"));
        assertEquals(1, Emulator.getInt(next, "trackNumber"));
        assertEquals(26, Emulator.getInt(next, "raceMode"));
    }

    @Test
    public void offTheRoadAndOnContactThePlayerSlowsDown() {
        Object race = startRace();
        // With the loop paused, each update call below is exactly one step, so every speed check
        // compares a single frame.
        Emulator.pauseLoop();
        try {
            Emulator.set(race, "countdown", 0);
            Emulator.set(race, "upHeld", true);
            int[] player = car(0);
            int top = player[4];
            player[1] = 0;
            player[2] = top;
            Emulator.call(race, "update");
            assertEquals("on the road up holds the top speed", top, player[2]);
            // An offset of 1400 counts as off the road, where 0 counts as on it.
            player[1] = 1400;
            Emulator.call(race, "update");
            assertTrue("off the road the car loses speed", player[2] < top);
            int[] opponent = car(1);
            player[0] = opponent[0] - 300;
            player[1] = opponent[1];
            player[2] = 20000;
            opponent[2] = 10000;
            Emulator.call(race, "update");
            // Running into a car 300 units ahead at the same offset sets the player to 80% of its
            // speed: 10000 * 80 / 100 = 8000, down from 20000.
            assertEquals("running into a slower car drops below its speed", opponent[2] * 80 / 100, player[2]);
        } finally {
            Emulator.resumeLoop();
        }
    }

    @Test
    public void sixtySecondsOfRaceTimeEndTheDemo() {
        startRace();
        // 59000 ms leaves one second of the demo's sixty, so screen 74 is expected soon after.
        Emulator.set(Emulator.canvas(), "elapsedMs", 59000L);
        Emulator.waitScreen(74);
    }
}
