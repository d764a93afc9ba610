import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Boots the real MIDlet in MicroEmulator's headless mode in this JVM and presses its keys
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void boot(String jad, String... extra) {
        String[] args = new String[4 + extra.length];
        args[0] = "--usesystemclassloader";
        args[1] = "Main";
        args[2] = "--propertiesjad";
        args[3] = jad;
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
        sleep(240);
    }

    static void press(int... codes) {
        for (int code : codes) {
            press(code);
        }
    }

    static void await(BooleanSupplier condition, String what) {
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
        GameScreen.instance.paint(image.getGraphics());
        int[] rgb = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
        image.getRGB(rgb, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return rgb;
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
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int intField(Object owner, String name) {
        return ((Integer) field(owner, name)).intValue();
    }
}
