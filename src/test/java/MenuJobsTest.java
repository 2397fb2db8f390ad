/*
 * Checks the main-menu and Options entries by pressing keys, then reading canvas fields, static
 * fields of the canvas class and records of the game's record store. The @Before method restarts
 * the MIDlet and reaches screen 1. Options is screen 22: option(downs) opens it with two downs and
 * fire, moves the highlight down that many rows and selects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the main menu and of Options: sound, controls, reset, about, credits, quit, full version. */
public class MenuJobsTest {
    @Before
    public void freshGame() {
        Emulator.restart();
        Emulator.mainMenu();
    }

    /** Main menu > Options, then down to an entry and select it. */
    private static void option(int downs) {
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(22);
        for (int i = 0; i < downs; ++i) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void soundEntryTogglesAndIsSaved() {
        option(0);
        // mainMenu answers the sound prompt with sound off, so selecting entry 0 is expected to
        // set soundEnabled to 1 and come back to screen 22.
        Emulator.waitFor("sound on, back on Options", () -> Emulator.screen() == 22
                && Emulator.getInt(Emulator.canvas().getClass(), "soundEnabled") == 1, 3000);
        // Record 5 is read as little-endian ints: int 2 holds the sound setting and int 1 the
        // control mode, as the controls test checks.
        assertEquals("record 5 holds the sound setting", 1, Emulator.recordInt(5, 2));
    }

    @Test
    public void controlsKeepTheHighlightedChoiceOnBack() {
        option(1);
        Emulator.waitScreen(29);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.getInt(Emulator.canvas(), "selectedItem"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(22);
        assertEquals(1, Emulator.getInt(Emulator.canvas().getClass(), "controlMode"));
        assertEquals("record 5 holds the control choice", 1, Emulator.recordInt(5, 1));
    }

    @Test
    public void resetAsksAndOnYesRestoresTheDefaults() {
        // The array read here is the canvas's own, so setting entry 3 unlocks car 3 without
        // playing; back must keep that flag and yes must clear it.
        boolean[] cars = (boolean[]) Emulator.get(Emulator.canvas(), "carUnlocked");
        cars[3] = true;
        option(3);
        Emulator.waitScreen(30);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(22);
        assertTrue("back keeps the progress", ((boolean[]) Emulator.get(Emulator.canvas(), "carUnlocked"))[3]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(30);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(22);
        assertFalse(((boolean[]) Emulator.get(Emulator.canvas(), "carUnlocked"))[3]);
        assertFalse((Boolean) Emulator.call(Emulator.get(Emulator.canvas(), "carSelector"), "isUnlocked", 3));
        // Byte 3 of record 1 is the flag of car 3, since writeRecord stores booleans one byte
        // each.
        assertEquals("record 1 holds the defaults", 0, Emulator.record(1)[3]);
    }

    @Test
    public void aboutAndCreditsScrollTheirTextAndReturn() {
        option(4);
        Emulator.waitScreen(54);
        int start = Emulator.getInt(Emulator.canvas(), "scrollPos");
        Emulator.waitFor("the text to scroll", () -> Emulator.getInt(Emulator.canvas(), "scrollPos") > start + 20, 3000);
        assertTrue("the JAD's version replaces %v", ((String) Emulator.get(Emulator.canvas(), "versionText")).contains("Version 1.0.0"));
        Emulator.waitFor("the return", () -> Emulator.screen() == 22, 20000);
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(55);
        Emulator.waitFor("the return", () -> Emulator.screen() == 22, 20000);
    }

    @Test
    public void quitAsksAndOnYesEndsTheMIDlet() {
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(23);
        // Soft-right on the quit prompt goes back to the main menu; fire there opens the prompt
        // again, and the second fire answers yes.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(23);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the MIDlet to end", Emulator::destroyed, 5000);
    }

    @Test
    public void fullVersionHandsTheJadUrlOnAndEnds() {
        // A fresh main menu has the full-version entry highlighted, so a single fire is expected
        // to end the MIDlet.
        assertEquals("http://localhost/", Emulator.get(Emulator.canvas().getClass(), "appUrl"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the MIDlet to end", Emulator::destroyed, 5000);
    }
}
