/*
 * The banner drawn across the main menu, the loading screens and the unlock panel, built once
 * from the third menu picture.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps a copy of the banner so the canvas can drop the source picture.
 */
final class BannerDrawer {
    /** The picture the banner is taken from; null after prepare. */
    private Image source;
    /** The banner's own copy of the picture, made by prepare. */
    private Image banner;

    /** Remembers the source picture. */
    BannerDrawer(Image source) {
        this.source = source;
    }

    /** Copies the source's pixels into the banner and lets the source go. */
    void prepare() {
        int width = this.source.getWidth();
        int height = this.source.getHeight();
        int[] pixels = new int[width * height];
        this.source.getRGB(pixels, 0, width, 0, 0, width, height);
        this.banner = Image.createRGBImage(pixels, width, height, true);
        this.source = null;
    }

    /** Draws a prepared banner at x, y placed by a MIDP anchor; a missing banner draws nothing. */
    static void draw(Graphics g, BannerDrawer drawer, int x, int y, int anchor) {
        if(drawer != null && drawer.banner != null) {
            g.drawImage(drawer.banner, x, y, anchor);
        }
    }
}
