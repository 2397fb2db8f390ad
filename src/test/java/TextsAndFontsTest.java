/*
 * Checks two things from the main menu of a restarted game: picking a language switches the texts
 * and survives a reload, and the text fonts wrap, measure, anchor and tint as the screens expect.
 * Font output is drawn on a black 240x320 image and judged by the bounds and the brightest colour
 * of its lit pixels. Game classes and fields are reached through Emulator by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The language choice and the BitmapFont rules the screens rest on. */
public class TextsAndFontsTest {
    /**
     * Runs before each test, so every test starts at the main menu of a new game.
     */
    @Before
    public void freshGame() {
        Emulator.restart();
        Emulator.mainMenu();
    }

    private static String text(int id) {
        // Looks up a text id through TextTable's get, with 0 as its first argument.
        return (String) Emulator.call(Emulator.gameClass("TextTable"), "get", 0, id);
    }

    @Test
    public void languageChosenUnderOptionsChangesTheTextsAndIsKept() {
        assertEquals("Options", text(99));
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(22);
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(40);
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(22);
        assertEquals("Optionen", text(99));
        assertEquals("Sprache", text(0));
        // Record 5 must hold the chosen index 2 at offset 5.
        assertEquals("record 5 holds the string set", 2, Emulator.recordInt(5, 5));
        Class<?> canvasClass = Emulator.canvas().getClass();
        // Clearing languageIndex and then calling loadSave shows that the choice is read back from
        // storage, since loadSave must set it to 2 again.
        Emulator.set(canvasClass, "languageIndex", 0);
        Emulator.call(Emulator.canvas(), "loadSave");
        assertEquals(2, Emulator.getInt(canvasClass, "languageIndex"));
    }

    /** Bounds of the lit pixels of a 240x320 picture: left, top, right, bottom, or -1s. */
    private static int[] litBounds(Image image) {
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        // The bounds start past the far edges so that any lit pixel pulls them in. On an all-black
        // picture, left and top stay 240 and 320 while right and bottom stay -1.
        int[] bounds = { 240, 320, -1, -1 };
        for (int i = 0; i < pixels.length; ++i) {
            // Alpha is masked off, so only the colour decides whether a pixel is lit.
            if ((pixels[i] & 0xffffff) != 0) {
                // The flat index maps back to a position row by row: for example, i 241 gives x 1
                // and y 1.
                bounds[0] = Math.min(bounds[0], i % 240);
                bounds[1] = Math.min(bounds[1], i / 240);
                bounds[2] = Math.max(bounds[2], i % 240);
                bounds[3] = Math.max(bounds[3], i / 240);
            }
        }
        return bounds;
    }

    /** The brightest colour a string draws in, for telling palettes apart. */
    private static int drawnColour(Object font, int palette) {
        Image image = blank();
        Emulator.call(font, "setPalette", palette);
        // Anchor 20 is TOP|LEFT in MIDP Graphics.
        Emulator.call(font, "drawString", image.getGraphics(), "HHH", 10, 10, 20);
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int best = 0;
        for (int pixel : pixels) {
            int rgb = pixel & 0xffffff;
            // Brightness is the sum of the three channels: 0xf7ec78 sums to 603 and 0x8a8a8a to
            // 414. Ties keep the first pixel found, and black sums to 0, so a string that draws
            // nothing returns 0.
            if ((rgb >> 16) + (rgb >> 8 & 255) + (rgb & 255) > (best >> 16) + (best >> 8 & 255) + (best & 255)) {
                best = rgb;
            }
        }
        // Palette 0 is set back so that later drawing with this shared font is not tinted.
        Emulator.call(font, "setPalette", 0);
        return best;
    }

    /** A black 240x320 picture. */
    private static Image blank() {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        return image;
    }

    private static Image drawn(Object font, String s, int x, int y, int anchor) {
        Image image = blank();
        Emulator.call(font, "drawString", image.getGraphics(), s, x, y, anchor);
        return image;
    }

    @Test
    public void fontsWrapMeasureAnchorAndTint() {
        Class<?> canvasClass = Emulator.canvas().getClass();
        Class<?> fontClass = Emulator.gameClass("BitmapFont");
        // The loop stays paused while the test changes the shared font's spacing and palette. It
        // is resumed in finally, so a failed assertion still leaves it running.
        Emulator.pauseLoop();
        try {
            Object font = Emulator.get(canvasClass, "fontText");
            int height = Emulator.getInt(font, "height");

            Emulator.call(font, "setSpacing", 0);
            Emulator.call(font, "measure", "A\r\nB");
            // textHeight is a static that measure fills, so it is read from the class rather than
            // from the font.
            assertEquals("\\r\\n breaks the line", 2 * height, Emulator.getInt(fontClass, "textHeight"));
            Emulator.call(font, "setSpacing", 4);
            Emulator.call(font, "measure", "A\r\nB");
            // Two lines with spacing 4 have one gap between them: 2 × height + 4.
            assertEquals("spacing goes between lines", 2 * height + 4, Emulator.getInt(fontClass, "textHeight"));
            int a = (Integer) Emulator.call(font, "stringWidth", "A");
            int b = (Integer) Emulator.call(font, "stringWidth", "B");
            // Width works the same way: two glyphs have one gap of 4.
            assertEquals("spacing goes between glyphs", a + b + 4, ((Integer) Emulator.call(font, "stringWidth", "AB")).intValue());
            Emulator.call(font, "setSpacing", 0);
            StringBuilder words = new StringBuilder();
            for (int i = 0; i < 30; ++i) {
                words.append("word ");
            }
            // Thirty copies of "word" joined by single spaces make 149 characters, with no
            // trailing space.
            String longText = words.toString().trim();
            assertTrue((Integer) Emulator.call(font, "stringWidth", longText) > 480);
            Emulator.call(font, "measure", longText);
            // A text wider than 480, which is two 240-pixel screens, cannot fit in two lines.
            assertTrue("a text wider than two screens takes three lines or more", Emulator.getInt(fontClass, "textHeight") >= 3 * height);
            Image wrapped = blank();
            // Anchor 17 is TOP|HCENTER, which centres each wrapped line on x 120.
            Emulator.call(font, "drawWrapped", wrapped.getGraphics(), longText, 120, 0, 17);
            int[] block = litBounds(wrapped);
            // The lit pixels must stay clear of both edge columns and reach at least two line
            // heights down.
            assertTrue("wrapped lines stay on the screen", block[0] > 0 && block[2] < 239 && block[3] >= 2 * height);
            // resetSpacing restores the font's own spacing rather than the 0 set above.
            Emulator.call(font, "resetSpacing");

            // Anchor 24 is RIGHT|TOP, 33 is BOTTOM|HCENTER and 6 is VCENTER|LEFT.
            int[] right = litBounds(drawn(font, "HH", 100, 50, 24));
            assertTrue("RIGHT|TOP ends left of x, starts below y", right[2] < 100 && right[2] > 90 && right[1] >= 50);
            int[] bottom = litBounds(drawn(font, "HH", 120, 80, 33));
            // Centring is allowed 2 pixels of slack, since the midpoint of the bounds is halved
            // with integer division.
            assertTrue("BOTTOM|HCENTER sits above y, centred on x", bottom[3] < 80 && Math.abs((bottom[0] + bottom[2]) / 2 - 120) <= 2);
            int[] middle = litBounds(drawn(font, "HH", 10, 100, 6));
            assertTrue("VCENTER|LEFT spans y from x on", middle[0] >= 10 && middle[1] < 100 && middle[3] > 100);

            Object title = Emulator.get(canvasClass, "fontTitle");
            // Palettes 0, 1 and 2 of the title font must give white, a yellow and a grey as their
            // brightest colours.
            assertEquals("normal", 0xffffff, drawnColour(title, 0));
            assertEquals("selected", 0xf7ec78, drawnColour(title, 1));
            assertEquals("dimmed", 0x8a8a8a, drawnColour(title, 2));
        } finally {
            Emulator.resumeLoop();
        }
    }
}
