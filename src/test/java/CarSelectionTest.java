/*
 * Drives the car screen (2) by key presses and reads the choice from the canvas's carSelector by
 * reflection. The @Before method restarts the MIDlet and walks from the main menu to that screen,
 * so each test starts on the starter car with no state left by an earlier test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

/** The car screen (2): walking over the five cars, locked cars, and the way to the track screen. */
public class CarSelectionTest {
    @Before
    public void carScreen() {
        Emulator.restart();
        Emulator.mainMenu();
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(20);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(2);
    }

    private static int selected() {
        return Emulator.getInt(Emulator.get(Emulator.canvas(), "carSelector"), "selected");
    }

    @Test
    public void leftAndRightWalkThroughAllFiveCarsAndWrap() {
        assertEquals("the starter car shows first", 1, selected());
        int[] seen = new int[5];
        for (int i = 0; i < 5; ++i) {
            Emulator.press(Emulator.RIGHT);
            seen[i] = selected();
        }
        // Starting at 1, five right presses give 2, 3, 4, wrap to 0 and come back to 1; the two
        // left presses then go from 1 to 0 and wrap to 4.
        assertArrayEquals(new int[] { 2, 3, 4, 0, 1 }, seen);
        Emulator.press(Emulator.LEFT, Emulator.LEFT);
        assertEquals(4, selected());
    }

    @Test
    public void lockedCarIsRefusedAndTheUnlockedOneLeadsToTheTrackScreen() {
        Emulator.press(Emulator.RIGHT);
        assertFalse((Boolean) Emulator.call(Emulator.get(Emulator.canvas(), "carSelector"), "isUnlocked", 2));
        Emulator.press(Emulator.FIRE);
        // No screen change is expected here, so a fixed pause stands in for a wait before the
        // screen is read.
        Emulator.sleep(200);
        assertEquals("select does nothing on a locked car", 2, Emulator.screen());
        Emulator.press(Emulator.LEFT, Emulator.FIRE);
        Emulator.waitScreen(4);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(2);
    }
}
