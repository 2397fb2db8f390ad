/*
 * Screen positions shared by the menus that the canvas does not fix itself.
 */

/**
 * Positions in pixels on the 240x320 screen.
 */
final class Layout {
    /** Top of the control explanation on screen 29, below the header and the "demo" line. */
    static int controlsTextY = 96;
}
