/*
 * One race, driven by the canvas while its screen is 7: the track and the cars live in Assets,
 * update advances them by one fixed 20 ms step, and paint draws the road ahead in plain 2D into
 * the frame buffer with the status strip below it. Distances are in centimetres, lanes run from
 * -1000 at the left road edge to 1000 at the right one, and speeds are in hundredths of km/h.
 * Texts used here from string table 0: 40 " km/h", 60 continue, 76 full version, 97 quit,
 * 148 paused, 149 resume, 150 restart, 151 retry, 152 next race, 153 lap, 154 position,
 * 155 time, 156 go, 157 won, 158 lost.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's car is row 0 of Assets.raceObjects and three opponents follow it; the pause and
 * end menus report their choice through pauseMenuIndex, finished and actionPending.
 */
final class RaceScene {
    /** Columns of a car row in Assets.raceObjects: distance into the lap, lane, speed, laps done, cruising speed, colour. */
    static final int CAR_DISTANCE = 0, CAR_LANE = 1, CAR_SPEED = 2, CAR_LAP = 3, CAR_CRUISE = 4, CAR_COLOUR = 5;
    /** Length of a track segment in centimetres. */
    private static final int SEGMENT = 500;
    /** Per track 1..3, pairs of segment count and curve (negative to the left). */
    private static final int[][] trackLayouts = new int[][] {
        { 10, 0, 24, 2, 16, 0, 20, -3, 20, 0, 30, 2, 10, 0, 20, -2 },
        { 14, 0, 30, -2, 16, 0, 24, 3, 20, 0, 26, -3, 20, 0, 20, 2, 10, 0 },
        { 10, 0, 24, 3, 16, -2, 24, 0, 30, -4, 20, 0, 26, 3, 20, 0, 30, -2, 10, 0 },
    };
    /** Cruising speed of the three opponents in hundredths of the player car's top speed. */
    private static final int[] opponentPace = new int[] { 90, 94, 97 };
    /** Steps of the countdown before the start, three seconds. */
    private static final int COUNTDOWN_STEPS = 150;
    /** Projection: horizon row, focal length, camera height and camera distance behind the car. */
    private static final int HORIZON = 90, FOCAL = 160, CAMERA_HEIGHT = 380, CAMERA_BACK = 450;
    /** Half the road width in centimetres, and the number of segments drawn ahead. */
    private static final int ROAD_HALF = 350, DRAWN_SEGMENTS = 50;
    /** Pause menu entries as pauseMenuIndex values, and their text ids. */
    private static final int[] pauseEntries = new int[] { 0, 1, 3, 4 }, pauseTexts = new int[] { 149, 150, 76, 97 };
    /** Car the player drives, read by the canvas's beginScreen for a retry. */
    static int carIndex;
    /** Track 1..3. */
    int trackNumber;
    /** Race kind 25..27. */
    int raceMode;
    /** True while the pause menu shows; the race does not advance. */
    boolean paused;
    /** Pause menu entry highlighted, and after a choice the entry chosen. */
    int pauseMenuIndex;
    /** Set once an end-menu choice has been handed to the canvas with beginScreen. */
    boolean actionPending;
    /** Set when a pause-menu entry other than resume has been chosen. */
    boolean finished;
    /** The canvas that runs this race. */
    private RacingCanvas canvas;
    /** Laps to drive. */
    private int laps;
    /** Length of a lap in centimetres. */
    private int lapLength;
    /** Steps left in the countdown; the race runs at 0. */
    private int countdown;
    /** Steps since the start, counted for the "go" sign. */
    private int stepsRaced;
    /** Race time in milliseconds, from the start to the player's finish. */
    private int raceTime;
    /** Player's place, 1 to 4, frozen at the finish. */
    private int position;
    /** True once the player has finished and the end menu shows. */
    private boolean raceOver;
    /** Entries of the end menu as beginScreen modes, and their text ids. */
    private int[] endEntries, endTexts;
    /** Entry highlighted on the end menu. */
    private int endMenuIndex;
    /** Controls held: accelerate with up, accelerate with fire, brake, steer left, steer right. */
    private boolean upHeld, fireHeld, brakeHeld, leftHeld, rightHeld;
    /** Projected road centre, row and half width of each drawn segment edge. */
    private int[] roadX = new int[DRAWN_SEGMENTS + 1], roadY = new int[DRAWN_SEGMENTS + 1], roadHalf = new int[DRAWN_SEGMENTS + 1];
    /** Road centre in world centimetres at each drawn segment edge, for placing the opponents. */
    private int[] worldX = new int[DRAWN_SEGMENTS + 1];

    /** Remembers the race to build: track 1..3, the player's car, the race kind and the laps. */
    RaceScene(RacingCanvas canvas, int trackNumber, int car, int raceMode, int laps) {
        this.canvas = canvas;
        this.trackNumber = trackNumber;
        carIndex = car;
        this.raceMode = raceMode;
        this.laps = laps;
    }

    /** Builds the track's segments and the cars on the grid into Assets, showing progress on the loading bar. */
    void start() {
        this.canvas.setLoadProgress(0);
        int[] layout = trackLayouts[this.trackNumber - 1];
        int count = 0;
        for(int i = 0; i < layout.length; i += 2) {
            count += layout[i];
        }

        int[] curves = new int[count];
        int segment = 0;
        for(int i = 0; i < layout.length; i += 2) {
            for(int j = 0; j < layout[i]; ++j) {
                curves[segment++] = layout[i + 1];
            }
        }

        Assets.raceResources = curves;
        this.lapLength = count * SEGMENT;
        this.canvas.setLoadProgress(50);
        int top = CarSelector.carSpecs[carIndex][4] * 100;
        int[][] cars = new int[4][6];
        cars[0][CAR_LANE] = 500;
        cars[0][CAR_CRUISE] = top;
        cars[0][CAR_COLOUR] = CarSelector.bodyColours[carIndex];
        for(int i = 1; i < 4; ++i) {
            cars[i][CAR_DISTANCE] = i * 1000;
            cars[i][CAR_LANE] = i == 2 ? 500 : -500;
            cars[i][CAR_CRUISE] = top * opponentPace[i - 1] / 100;
            cars[i][CAR_COLOUR] = CarSelector.bodyColours[(carIndex + i) % CarSelector.bodyColours.length];
        }

        Assets.raceObjects = cars;
        this.countdown = COUNTDOWN_STEPS;
        this.position = 4;
        this.canvas.setLoadProgress(100);
    }

    /** Advances the race by one 20 ms step; the canvas's loop gives each frame at least 20 ms. */
    void update() {
        if(this.paused || this.finished) {
            // Releases during the pause arrive as raw codes, so the controls start released.
            this.upHeld = this.fireHeld = this.brakeHeld = this.leftHeld = this.rightHeld = false;
            return;
        }

        if(this.countdown > 0) {
            --this.countdown;
            return;
        }

        ++this.stepsRaced;
        int[][] cars = Assets.raceObjects;
        int[] player = cars[0];
        boolean control = !this.raceOver;
        this.drive(player, control && (this.upHeld || this.fireHeld), control && this.brakeHeld);
        if(control) {
            int steer = 6 + 24 * player[CAR_SPEED] / player[CAR_CRUISE];
            if(this.leftHeld) {
                player[CAR_LANE] -= steer;
            }
            if(this.rightHeld) {
                player[CAR_LANE] += steer;
            }
        }

        // The curve pushes the car outwards, more the faster it goes.
        player[CAR_LANE] -= this.curveAt(player[CAR_DISTANCE]) * player[CAR_SPEED] / 5000;
        player[CAR_LANE] = Math.max(-1500, Math.min(1500, player[CAR_LANE]));
        for(int i = 1; i < cars.length; ++i) {
            this.drive(cars[i], true, false);
            this.checkContact(player, cars[i]);
        }

        // Hundredths of km/h for 20 ms make speed / 180 centimetres.
        for(int i = 0; i < cars.length; ++i) {
            cars[i][CAR_DISTANCE] += cars[i][CAR_SPEED] / 180;
            if(cars[i][CAR_DISTANCE] >= this.lapLength) {
                cars[i][CAR_DISTANCE] -= this.lapLength;
                ++cars[i][CAR_LAP];
            }
        }

        if(!this.raceOver) {
            this.raceTime += 20;
            this.position = 1;
            for(int i = 1; i < cars.length; ++i) {
                if(this.raced(cars[i]) > this.raced(player)) {
                    ++this.position;
                }
            }

            if(player[CAR_LAP] >= this.laps) {
                this.finishRace();
            }
        }
    }

    /** Centimetres a car has driven since the start line. */
    private int raced(int[] car) {
        return car[CAR_LAP] * this.lapLength + car[CAR_DISTANCE];
    }

    /** Curve of the segment at a distance into the lap. */
    private int curveAt(int distance) {
        int[] curves = Assets.raceResources;
        return curves[distance / SEGMENT % curves.length];
    }

    /** Speeds a car up towards its top speed (slower off the road) or brakes it, by the player car's 0-100 time. */
    private void drive(int[] car, boolean accelerate, boolean brake) {
        int accel = 20000 / CarSelector.carSpecs[carIndex][3];
        int top = car[CAR_CRUISE];
        if(car[CAR_LANE] < -1000 || car[CAR_LANE] > 1000) {
            top = top * 40 / 100;
        }

        if(brake) {
            car[CAR_SPEED] -= 3 * accel;
        } else if(car[CAR_SPEED] > top) {
            car[CAR_SPEED] -= 2 * accel;
        } else if(accelerate) {
            car[CAR_SPEED] = Math.min(top, car[CAR_SPEED] + accel);
        } else {
            car[CAR_SPEED] -= accel / 4;
        }

        car[CAR_SPEED] = Math.max(0, car[CAR_SPEED]);
    }

    /** Slows the player when it runs into a slower opponent ahead, or an opponent that runs into the player from behind. */
    private void checkContact(int[] player, int[] opponent) {
        int gap = opponent[CAR_DISTANCE] - player[CAR_DISTANCE];
        if(gap > this.lapLength / 2) {
            gap -= this.lapLength;
        } else if(gap < -this.lapLength / 2) {
            gap += this.lapLength;
        }

        if(Math.abs(opponent[CAR_LANE] - player[CAR_LANE]) >= 450 || gap <= -400 || gap >= 400) {
            return;
        }

        if(gap > 0 && player[CAR_SPEED] > opponent[CAR_SPEED]) {
            player[CAR_SPEED] = opponent[CAR_SPEED] * 80 / 100;
        } else if(gap <= 0 && opponent[CAR_SPEED] > player[CAR_SPEED]) {
            opponent[CAR_SPEED] = player[CAR_SPEED] * 80 / 100;
        }
    }

    /** Ends the player's race: reports it to the canvas once and builds the end menu. */
    private void finishRace() {
        this.raceOver = true;
        boolean won = this.position == 1;
        this.canvas.finishRun(this.trackNumber - 1, this.raceMode, this.raceTime, won);
        if(!this.canvas.inChampionship || !won) {
            this.endEntries = new int[] { 0, 4 };
            this.endTexts = new int[] { 151, 97 };
        } else if(this.canvas.isStageEnd()) {
            this.endEntries = new int[] { 2, 4 };
            this.endTexts = new int[] { 60, 97 };
        } else {
            this.endEntries = new int[] { 3, 4 };
            this.endTexts = new int[] { 152, 97 };
        }

        this.endMenuIndex = 0;
    }

    /** Takes a key: game-action codes drive the car, and raw codes work the pause and end menus. */
    void onKeyDown(int key) {
        boolean up = key == -1 || key == 50;
        boolean down = key == -2 || key == 56;
        boolean select = key == -5 || key == 53 || key == -6;
        if(this.paused) {
            if(up || down) {
                this.pauseMenuIndex = this.step(pauseEntries, this.pauseMenuIndex, up);
            } else if(key == -7 || key == -11) {
                this.pauseMenuIndex = 0;
                this.paused = false;
            } else if(select) {
                this.paused = this.pauseMenuIndex != 0;
                this.finished = this.paused;
            }
        } else if(this.raceOver) {
            if(up || down) {
                this.endMenuIndex = (this.endMenuIndex + 1) % this.endEntries.length;
            } else if(select) {
                this.canvas.beginScreen(this.endEntries[this.endMenuIndex]);
                this.actionPending = true;
            }
        } else if(key == -6 || key == -7 || key == -11) {
            this.paused = true;
            this.pauseMenuIndex = 0;
        } else {
            this.setHeld(key, true);
        }
    }

    /** Releases a control key. */
    void onKeyUp(int key) {
        this.setHeld(key, false);
    }

    /** Marks the control of a game-action code as held or released. */
    private void setHeld(int key, boolean held) {
        switch(key) {
            case 50:
                this.upHeld = held;
                break;
            case 53:
                this.fireHeld = held;
                break;
            case 56:
                this.brakeHeld = held;
                break;
            case 52:
                this.leftHeld = held;
                break;
            case 54:
                this.rightHeld = held;
                break;
        }
    }

    /** Position of a value among the menu entries. */
    private static int indexOf(int[] entries, int value) {
        int index = 0;
        while(entries[index] != value) {
            ++index;
        }

        return index;
    }

    /** Value of the menu entry before or after the current value, wrapping. */
    private int step(int[] entries, int value, boolean back) {
        return entries[(indexOf(entries, value) + (back ? entries.length - 1 : 1)) % entries.length];
    }

    /** Lets go of the canvas; the canvas clears the race's data in Assets after every release. */
    void release() {
        this.canvas = null;
    }

    /** Draws the road and the cars into the frame buffer, copies it to the screen and adds the status strip and panels. */
    void paint(Graphics g, Image frameBuffer) {
        Graphics fb = frameBuffer.getGraphics();
        int[][] cars = Assets.raceObjects;
        int[] player = cars[0];
        this.project(player);
        fb.setColor(0x6fa8dc);
        fb.fillRect(0, 0, 240, HORIZON);
        fb.setColor(0x3a7d2a);
        fb.fillRect(0, HORIZON, 240, 240 - HORIZON);
        int first = player[CAR_DISTANCE] / SEGMENT;
        for(int n = DRAWN_SEGMENTS; n > 0; --n) {
            int y1 = this.roadY[n], y2 = this.roadY[n - 1];
            if(y2 <= y1) {
                continue;
            }
            boolean light = (first + n) / 3 % 2 == 0;
            fb.setColor(light ? 0x4a9436 : 0x3a7d2a);
            fb.fillRect(0, y1, 240, y2 - y1);
            fb.setColor(light ? 0xffffff : 0xc02020);
            this.fillTrapezoid(fb, n, 116);
            fb.setColor(light ? 0x707070 : 0x666666);
            this.fillTrapezoid(fb, n, 100);
            if(light) {
                fb.setColor(0xffffff);
                this.fillTrapezoid(fb, n, 3);
            }
        }

        // Opponents far to near, so nearer boxes cover farther ones.
        int[] order = new int[] { 1, 2, 3 };
        for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < 2 - i; ++j) {
                if(this.gapAhead(player, cars[order[j]]) < this.gapAhead(player, cars[order[j + 1]])) {
                    int swap = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = swap;
                }
            }
        }

        for(int i = 0; i < order.length; ++i) {
            int[] car = cars[order[i]];
            int gap = this.gapAhead(player, car);
            if(gap >= 0) {
                int z = gap + CAMERA_BACK;
                int n = (gap + player[CAR_DISTANCE] % SEGMENT) / SEGMENT;
                int x = 120 + (this.worldX[n] + (car[CAR_LANE] - player[CAR_LANE]) * ROAD_HALF / 1000) * FOCAL / z;
                this.drawCar(fb, car[CAR_COLOUR], x, HORIZON + CAMERA_HEIGHT * FOCAL / z, 180 * FOCAL / z);
            }
        }

        this.drawCar(fb, player[CAR_COLOUR], 120, HORIZON + CAMERA_HEIGHT * FOCAL / CAMERA_BACK, 180 * FOCAL / CAMERA_BACK);
        g.drawImage(frameBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        // The loading screens leave their spacing set; the race draws with the fonts' own.
        RacingCanvas.fontDigits.resetSpacing();
        RacingCanvas.fontTitle.resetSpacing();
        RacingCanvas.fontText.resetSpacing();
        this.paintStatus(g, player);
        RacingCanvas.fontTitle.setPalette(1);
        if(this.countdown > 0) {
            RacingCanvas.fontTitle.drawString(g, String.valueOf((this.countdown + 49) / 50), 120, 110, 3);
        } else if(this.stepsRaced < 50) {
            RacingCanvas.fontTitle.drawString(g, TextTable.get(0, 156).toUpperCase(), 120, 110, 3);
        }

        if(this.paused) {
            this.paintMenu(g, TextTable.get(0, 148), null, pauseTexts, indexOf(pauseEntries, this.pauseMenuIndex));
        } else if(this.raceOver) {
            String result = new StringBuffer().append(TextTable.get(0, 154)).append(" ").append(this.position).append("/4  ").append(formatTime(this.raceTime)).toString();
            this.paintMenu(g, TextTable.get(0, this.position == 1 ? 157 : 158), result, this.endTexts, this.endMenuIndex);
        }

        RacingCanvas.fontTitle.setPalette(0);
    }

    /** Distance in centimetres from the player to an opponent in front within the drawn road, or -1. */
    private int gapAhead(int[] player, int[] opponent) {
        int gap = opponent[CAR_DISTANCE] - player[CAR_DISTANCE];
        if(gap < -this.lapLength / 2) {
            gap += this.lapLength;
        }

        return gap > 0 && gap < (DRAWN_SEGMENTS - 1) * SEGMENT ? gap : -1;
    }

    /** Projects the segment edges ahead of the player onto the frame buffer, bending the road by the curves. */
    private void project(int[] player) {
        int offset = player[CAR_DISTANCE] % SEGMENT;
        int first = player[CAR_DISTANCE] / SEGMENT;
        int x = 0;
        int dx = -this.curveAt(player[CAR_DISTANCE]) * 4 * offset / SEGMENT;
        int cameraX = player[CAR_LANE] * ROAD_HALF / 1000;
        for(int n = 0; n <= DRAWN_SEGMENTS; ++n) {
            int z = Math.max(100, n * SEGMENT - offset + CAMERA_BACK);
            this.worldX[n] = x;
            this.roadX[n] = 120 + (x - cameraX) * FOCAL / z;
            this.roadY[n] = HORIZON + CAMERA_HEIGHT * FOCAL / z;
            this.roadHalf[n] = ROAD_HALF * FOCAL / z;
            x += dx;
            dx += Assets.raceResources[(first + n) % Assets.raceResources.length] * 4;
        }
    }

    /** Fills the band between segment edges n and n - 1, the given hundredths of the road wide. */
    private void fillTrapezoid(Graphics g, int n, int percent) {
        int topHalf = this.roadHalf[n] * percent / 100, bottomHalf = this.roadHalf[n - 1] * percent / 100;
        int x1 = this.roadX[n], y1 = this.roadY[n], x2 = this.roadX[n - 1], y2 = this.roadY[n - 1];
        g.fillTriangle(x1 - topHalf, y1, x1 + topHalf, y1, x2 + bottomHalf, y2);
        g.fillTriangle(x1 - topHalf, y1, x2 + bottomHalf, y2, x2 - bottomHalf, y2);
    }

    /** Draws a car seen from behind as flat boxes: body, rear window, lights and wheels. */
    private void drawCar(Graphics g, int colour, int x, int bottom, int width) {
        int height = width * 55 / 100;
        g.setColor(0x101010);
        g.fillRect(x - width / 2, bottom - height / 4, width / 5, height / 4);
        g.fillRect(x + width / 2 - width / 5, bottom - height / 4, width / 5, height / 4);
        g.setColor(colour);
        g.fillRect(x - width / 2, bottom - height, width, height * 3 / 4);
        g.setColor(0x203040);
        g.fillRect(x - width / 3, bottom - height + height / 8, width * 2 / 3, height / 4);
        g.setColor(0xff3030);
        g.fillRect(x - width / 2, bottom - height / 2, width / 6, height / 8 + 1);
        g.fillRect(x + width / 2 - width / 6, bottom - height / 2, width / 6, height / 8 + 1);
    }

    /** Draws lap, position, time and speed below the road. */
    private void paintStatus(Graphics g, int[] player) {
        g.setColor(0);
        g.fillRect(0, 240, 240, 80);
        g.setColor(12045259);
        g.drawLine(0, 240, 240, 240);
        BitmapFont font = RacingCanvas.fontDigits;
        font.setPalette(0);
        int lap = Math.min(player[CAR_LAP] + 1, this.laps);
        font.drawString(g, new StringBuffer().append(TextTable.get(0, 153).toUpperCase()).append(" ").append(lap).append("/").append(this.laps).toString(), 4, 248, 20);
        font.drawString(g, new StringBuffer().append(TextTable.get(0, 154).toUpperCase()).append(" ").append(this.position).append("/4").toString(), 236, 248, 24);
        font.drawString(g, new StringBuffer().append(TextTable.get(0, 155).toUpperCase()).append(" ").append(formatTime(this.raceTime)).toString(), 4, 280, 20);
        font.drawString(g, new StringBuffer().append(player[CAR_SPEED] / 100).append(TextTable.get(0, 40)).toString(), 236, 280, 24);
    }

    /** Formats milliseconds as minutes'seconds"hundredths, e.g. 83450 as 1'23"45. */
    static String formatTime(int ms) {
        int hundredths = ms / 10 % 100, seconds = ms / 1000 % 60;
        return new StringBuffer().append(ms / 60000).append("'").append(seconds < 10 ? "0" : "").append(seconds).append("\"").append(hundredths < 10 ? "0" : "").append(hundredths).toString();
    }

    /** Draws a panel over the road with a title, an optional line and menu entries, the selected one highlighted. */
    private void paintMenu(Graphics g, String title, String line, int[] texts, int selected) {
        drawTranslucentPanel(g, 0xc0000000, 20, 40, 200, 170);
        BitmapFont font = RacingCanvas.fontTitle;
        font.setPalette(0);
        font.drawString(g, title.toUpperCase(), 120, 50, 17);
        int y = 82;
        if(line != null) {
            RacingCanvas.fontText.setPalette(0);
            RacingCanvas.fontText.drawString(g, line, 120, y, 17);
            y += 28;
        }

        for(int i = 0; i < texts.length; ++i) {
            font.setPalette(i == selected ? 1 : 0);
            font.drawString(g, TextTable.get(0, texts[i]).toUpperCase(), 120, y, 17);
            y += 26;
        }
    }

    /** Blends a colour with its alpha over a rectangle, through an image with alpha. */
    static void fillTranslucentRect(Graphics g, int argb, int x, int y, int w, int h) {
        if(w <= 0 || h <= 0) {
            return;
        }

        int[] pixels = new int[w * h];
        for(int i = 0; i < pixels.length; ++i) {
            pixels[i] = argb;
        }

        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.LEFT | Graphics.TOP);
    }

    /** Blends a colour over a rectangle and frames it. */
    static void drawTranslucentPanel(Graphics g, int argb, int x, int y, int w, int h) {
        fillTranslucentRect(g, argb, x, y, w, h);
        g.setColor(12045259);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Draws a text wrapped in a panel at the centre of the screen. */
    static void drawMessage(Graphics g, String text) {
        BitmapFont font = RacingCanvas.fontText;
        font.setPalette(0);
        font.resetSpacing();
        font.measure(text);
        int h = BitmapFont.textHeight + 24;
        drawTranslucentPanel(g, 0xc0000000, 8, 160 - h / 2, 224, h);
        font.drawWrapped(g, text, 120, 160, 3);
    }
}
