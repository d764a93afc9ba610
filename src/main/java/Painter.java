/*
 * Draws and measures text in the font and colour that GameCanvas.config pairs for each type, with
 * each type's line height cached when the class loads. Every drawText overload ends in the
 * String-array form, which stacks lines at the cached height. The id forms first look the text up
 * in GameScreen.texts, and the width forms first wrap it through GameScreen.wrapText.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text by font type: type t uses GameCanvas.fonts[config[t*2]] in the colour config[t*2+1].
// Text ids index GameScreen.texts; the forms with a width wrap with GameScreen.wrapText.
public final class Painter
{
    /**
     * There is one entry per font type, since config holds two ints per type. The array is filled
     * in the static block, so GameCanvas.fonts and config must be ready before Painter is first
     * used.
     */
    public static final int metrics[] = new int[GameCanvas.config.length >> 1];

    static
    {
        for(int t = 0; t < metrics.length; t++)
            metrics[t] = font(t).getHeight();
    }

    private static Font font(int type)
    {
        return GameCanvas.fonts[GameCanvas.config[type << 1]];
    }

    // Lines one under another; Graphics.drawString refuses VCENTER, so the block is placed here
    public static void drawText(int type, Graphics g, String lines[], int x, int y, int anchor)
    {
        int lineHeight = metrics[type];
        // Example: three lines of height 12 start 18 pixels above y with VCENTER, and 36 pixels
        // above y with BOTTOM.
        if((anchor & Graphics.VCENTER) != 0)
            y -= lines.length * lineHeight >> 1;
        else if((anchor & Graphics.BOTTOM) != 0)
            y -= lines.length * lineHeight;
        // The block has already been placed vertically, so the vertical flags are replaced by TOP
        // and only the horizontal flag is kept.
        anchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
        g.setFont(font(type));
        g.setColor(GameCanvas.config[(type << 1) + 1]);
        for(int i = 0; i < lines.length; i++)
            g.drawString(lines[i], x, y + i * lineHeight, anchor);
    }

    public static void drawText(int type, Graphics g, String text, int x, int y, int anchor)
    {
        drawText(type, g, new String[] { text }, x, y, anchor);
    }

    public static void drawText(int type, Graphics g, String text, int x, int y, int width, int anchor)
    {
        drawText(type, g, GameScreen.wrapText(text, width, type), x, y, anchor);
    }

    public static void drawText(int type, Graphics g, int id, int x, int y, int anchor)
    {
        drawText(type, g, GameScreen.texts[id], x, y, anchor);
    }

    public static void drawText(int type, Graphics g, int id, int x, int y, int width, int anchor)
    {
        drawText(type, g, GameScreen.texts[id], x, y, width, anchor);
    }

    // Height in pixels of the text wrapped to the width
    public static int textHeight(int type, String text, int width)
    {
        return GameScreen.wrapText(text, width, type).length * metrics[type];
    }

    public static int textHeight(int type, int id, int width)
    {
        return textHeight(type, GameScreen.texts[id], width);
    }

    public static int textWidth(int type, String text)
    {
        return font(type).stringWidth(text);
    }

    public static int textWidth(int type, int id)
    {
        return textWidth(type, GameScreen.texts[id]);
    }

    public static int charWidth(int type, char c)
    {
        return font(type).charWidth(c);
    }
}
