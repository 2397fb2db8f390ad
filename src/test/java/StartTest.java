import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsSplashLanguagesSoundPromptAndMainMenu() {
        Emulator.start();
        Emulator.waitFor("the loading bar", () -> Emulator.screen() == 40
                || ((Number) Emulator.get(Emulator.canvas().getClass(), "loadProgress")).intValue() > 0, 10000);
        Emulator.waitScreen(40);
        assertEquals(100, ((Number) Emulator.get(Emulator.canvas().getClass(), "loadProgress")).intValue());
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(69);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(1);
        assertEquals(0, ((Number) Emulator.get(Emulator.canvas().getClass(), "soundEnabled")).intValue());
        Emulator.press(Emulator.DOWN);
        assertEquals(1, ((Number) Emulator.get(Emulator.canvas(), "selectedItem")).intValue());
        Emulator.press(Emulator.DOWN);
        assertEquals("the dimmed championship entry is skipped", 3, ((Number) Emulator.get(Emulator.canvas(), "selectedItem")).intValue());
        assertTrue(true);
    }
}
