/*
 * Wraps an LCDUI Image. It draws the image directly, or, after prepare(), draws a packed 16-bit
 * copy of the pixels through GameCanvas.drawPixels. The anchored draw turns the anchor into a
 * top-left corner itself, so both paths place the sprite the same way.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image loaded from PNG bytes, a named resource or a cell of a sheet
public final class Sprite
{
    public int width;
    public int height;
    private Image image;
    private short pixels[];

    public Sprite(byte data[])
    {
        this(Image.createImage(data, 0, data.length));
    }

    public Sprite(String name)
    {
        this(ResourceLoader.getResource(name));
    }

    public Sprite(Sprite sheet, int x, int y, int w, int h)
    {
        this(Image.createImage(sheet.image, x, y, w, h, 0));
    }

    private Sprite(Image image)
    {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    // Keeps the pixels as 4444 ARGB, drawn with the phone's direct graphics from then on
    public void prepare()
    {
        int rgb[] = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        pixels = new short[rgb.length];
        for(int i = 0; i < rgb.length; i++)
        {
            int c = rgb[i];
            // Keeps the top four bits of each 8-bit channel: alpha in bits 12-15, red in 8-11,
            // green in 4-7 and blue in 0-3. For example, 0xFF80C0E0 becomes 0xF8CE.
            pixels[i] = (short)((c >>> 28) << 12 | (c >> 20 & 0xf) << 8 | (c >> 12 & 0xf) << 4 | c >> 4 & 0xf);
        }
    }

    public void draw(Graphics g, int x, int y)
    {
        if(pixels != null)
            GameCanvas.drawPixels(g, pixels, 0, width, x, y, width, height);
        else
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void draw(Graphics g, int x, int y, int anchor)
    {
        // Anchors are applied here rather than by drawImage, so the drawPixels path places the
        // sprite the same way. For example, HCENTER on a sprite 20 pixels wide moves x 10 pixels
        // left.
        if((anchor & Graphics.HCENTER) != 0)
            x -= width >> 1;
        else if((anchor & Graphics.RIGHT) != 0)
            x -= width;
        if((anchor & Graphics.VCENTER) != 0)
            y -= height >> 1;
        else if((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        draw(g, x, y);
    }
}
