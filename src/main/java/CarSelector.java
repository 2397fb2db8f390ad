/*
 * The five cars of the car screen (screen 2): their data, which ones are unlocked, and the one
 * on show, drawn as a flat-colour placeholder in the band between the header and the specs.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Scrolls over all five cars, locked ones included; the canvas draws the padlock and refuses a
 * locked choice.
 */
final class CarSelector {
    /** The car the default progress unlocks. */
    static final int starterCar = 1;
    /** The car the first championship stage unlocks. */
    static final int secondCar = 0;
    /** The car the second championship stage unlocks. */
    static final int thirdCar = 2;
    /** The car the third championship stage unlocks. */
    static final int fourthCar = 3;
    /** The car the fourth championship stage unlocks. */
    static final int fifthCar = 4;
    /** Logo file name part per car: /Res/logo_<name>.png. */
    static String[] logoNames = new String[] { "falco", "astra", "vento", "mako", "corsa" };
    /** Country per car: the cell of flag_car.png and the index into countryTextIds. */
    static int[] countryOfCar = new int[] { 1, 0, 2, 3, 4 };
    /** Text id of each country's name. */
    static int[] countryTextIds = new int[] { 42, 43, 44, 45, 46 };
    /** Per car: engine litres, engine tenths, power in hp, 0-100 km/h in hundredths, top speed in km/h. */
    static int[][] carSpecs = new int[][] {
        { 2, 5, 240, 520, 215 },
        { 2, 0, 190, 610, 200 },
        { 3, 2, 300, 470, 235 },
        { 4, 0, 380, 430, 255 },
        { 5, 5, 480, 390, 280 },
    };
    /** Body colour of each car, on the car screen and in the race. */
    static final int[] bodyColours = new int[] { 0x2060d0, 0xd02020, 0xe0c020, 0x20a040, 0xe0e0e0 };
    /** Index of the car on show. */
    int selected;
    /** Unlock flag per car, shared with the canvas's progress. */
    private boolean[] unlocked;

    /** Takes the unlock flags and shows the first unlocked car. */
    CarSelector(boolean[] unlocked) {
        this.unlocked = unlocked;
        this.resetView();
    }

    /** Number of cars. */
    int size() {
        return carSpecs.length;
    }

    /** Whether a car may be chosen. */
    boolean isUnlocked(int car) {
        return this.unlocked != null && this.unlocked[car];
    }

    /** Replaces the unlock flags, e.g. after the progress is reset. */
    void setUnlocked(boolean[] unlocked) {
        this.unlocked = unlocked;
        this.resetView();
    }

    /** Shows the next car to the right or to the left, wrapping over all five. */
    void scroll(boolean right) {
        this.selected = (this.selected + (right ? 1 : this.size() - 1)) % this.size();
    }

    /** Shows the first unlocked car again, or the first car when none is unlocked. */
    void resetView() {
        for(int i = 0; i < this.size(); ++i) {
            if(this.isUnlocked(i)) {
                this.selected = i;
                return;
            }
        }

        this.selected = 0;
    }

    /** Text id of the shown car's name. */
    int nameTextId() {
        return 20 + this.selected;
    }

    /** Draws the shown car seen from the side, in its colour, in the band y 70..200. */
    void paint(Graphics g) {
        g.setColor(bodyColours[this.selected]);
        g.fillRoundRect(30, 125, 180, 36, 12, 12);
        g.fillRoundRect(70, 98, 96, 34, 20, 20);
        g.setColor(0x9fc8e8);
        g.fillRect(82, 106, 34, 20);
        g.fillRect(122, 106, 34, 20);
        g.setColor(0x202020);
        g.fillArc(48, 146, 36, 36, 0, 360);
        g.fillArc(156, 146, 36, 36, 0, 360);
        g.setColor(0xa0a0a0);
        g.fillArc(58, 156, 16, 16, 0, 360);
        g.fillArc(166, 156, 16, 16, 0, 360);
        g.setColor(0xffffff);
    }

    /** Drops the unlock flags; the selector is not used again. */
    void release() {
        this.unlocked = null;
    }
}
