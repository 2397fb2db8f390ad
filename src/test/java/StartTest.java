/*
 * Drives a freshly restarted game through its start with key presses and checks canvas state read
 * by name at each step: loading progress, the sound answer and the menu cursor.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start: splash with its loading bar, the language list, the sound prompt, the main menu. */
public class StartTest {
    @Test
    public void startShowsSplashLanguagesSoundPromptAndMainMenu() {
        Emulator.restart();
        Class<?> canvasClass = Emulator.canvas().getClass();
        // The splash must show a loading bar that has begun to fill, within the 10000 limit given
        // to waitFor.
        Emulator.waitFor("the loading bar on the splash", () -> Emulator.screen() == 0
                && Emulator.getInt(canvasClass, "loadProgress") > 0, 10000);
        Emulator.waitScreen(40);
        // Progress is read only once the next screen has appeared, so it must have reached its
        // full 100.
        assertEquals(100, Emulator.getInt(canvasClass, "loadProgress"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(69);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(1);
        assertEquals("F2 answers no", 0, Emulator.getInt(canvasClass, "soundEnabled"));
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.getInt(Emulator.canvas(), "selectedItem"));
        Emulator.press(Emulator.DOWN);
        // From item 1, one DOWN lands on 3, so item 2 is passed over.
        assertEquals("the dimmed championship entry is skipped", 3, Emulator.getInt(Emulator.canvas(), "selectedItem"));
        Emulator.press(Emulator.UP);
        assertEquals(1, Emulator.getInt(Emulator.canvas(), "selectedItem"));
    }
}
