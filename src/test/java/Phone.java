import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Boots the real MIDlet in MicroEmulator's headless mode in this JVM and presses its keys
final class Phone {
    /**
     * These are the values handed to keyPressed; the soft keys are -6 and -7.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    // GameScreen.keysHeld masks
    static final int HOLD_UP = 1, HOLD_DOWN = 2, HOLD_LEFT = 4, HOLD_RIGHT = 8;

    static void boot(String jad, String... extra) {
        String[] args = new String[4 + extra.length];
        // The game runs in the system class loader, so its static fields are the ones these tests
        // read and set.
        args[0] = "--usesystemclassloader";
        args[1] = "Main";
        args[2] = "--propertiesjad";
        args[3] = jad;
        // Extra arguments follow the four fixed ones in their given order.
        System.arraycopy(extra, 0, args, 4, extra.length);
        Headless.main(args);
    }

    // Sound "No", then past the logo and the title to the main menu
    static void bootToMainMenu(String jad, String... extra) {
        boot(jad, extra);
        await(() -> GameScreen.state == 6, "sound question");
        press(FIRE);
        await(() -> GameScreen.state == 2, "title");
        press(FIRE);
        await(() -> GameScreen.state == 10 && MenuController.screen == 0, "main menu");
    }

    static void press(int code) {
        GameScreen.instance.keyPressed(code);
        GameScreen.instance.keyReleased(code);
        // The pause gives the game thread time to handle the key before the next press or check.
        sleep(240);
    }

    static void press(int... codes) {
        for (int code : codes) {
            press(code);
        }
    }

    static void await(BooleanSupplier condition, String what) {
        // After 15 s the wait fails and names the state it stopped in.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (GameScreen.state " + GameScreen.state + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // The frame the game would show now
    static int[] frame() {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The frame is painted into an image of the game's screen size, off the display.
        GameScreen.instance.paint(image.getGraphics());
        int[] rgb = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
        image.getRGB(rgb, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return rgb;
    }

    static int count(int[] frame, int colour) {
        int n = 0;
        for (int i = 0; i < frame.length; i++) {
            // The alpha byte is masked off, so colours are compared as 0xRRGGBB.
            if ((frame[i] & 0xffffff) == colour) n++;
        }
        return n;
    }

    static int pixel(int[] frame, int x, int y) {
        return frame[y * GameCanvas.screenWidth + x] & 0xffffff;
    }

    // A private field of a class (static) or of an object
    static Object field(Object owner, String name) {
        try {
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // A static field is read with a null receiver.
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int intField(Object owner, String name) {
        // A field that does not hold an int fails here with a ClassCastException.
        return ((Integer) field(owner, name)).intValue();
    }

    // The running race's frames, stepped in the test thread once the game thread is paused
    static void step(int frames, int keys) {
        for (int i = 0; i < frames; i++) {
            // The held mask is set before each update, so every stepped frame sees the same keys.
            GameScreen.keysHeld = keys;
            RaceScreen.instance.update();
        }
    }

    static Car[] cars() {
        return (Car[]) field(RaceScreen.instance, "cars");
    }

    // Holds UP, leans into the bends and goes around cars in front, until the player finishes
    static void driveWell(int frames) {
        RaceScreen race = RaceScreen.instance;
        Car me = race.player;
        for (int i = 0; i < frames && race.state != 3; i++) {
            // The car aims against the bend's push, four times over, to keep to the road.
            int want = -Car.push(me.segment, me.speed) * 4;
            Car[] cars = cars();
            for (int c = 0; c < cars.length; c++) {
                int gap = me.ahead(cars[c]);
                // A car ahead within 60 << 10 and 16 << 10 to the side makes it aim 20 << 10 past
                // that car, on the side nearer the middle.
                if (cars[c] != me && gap > 0 && gap < 60 << 10 && Math.abs(cars[c].lateral - me.lateral) < 16 << 10) {
                    want = cars[c].lateral > 0 ? cars[c].lateral - (20 << 10) : cars[c].lateral + (20 << 10);
                }
            }
            // A dead band of 2048 keeps the steering from flicking left and right around the aim.
            step(1, HOLD_UP | (want - me.lateral > 2048 ? HOLD_RIGHT : want - me.lateral < -2048 ? HOLD_LEFT : 0));
        }
    }

    // Pauses the game thread and drives the race well to the finish and its results
    static void finishRace() {
        GameScreen.paused = true;
        // The 200 ms let the game thread stop calling update, so only the test thread steps the
        // race.
        sleep(200);
        driveWell(3000);
        // The race needs 45 frames past the finish to reach its results.
        step(45, 0);
        GameScreen.paused = false;
    }
}
