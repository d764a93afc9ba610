import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

public final class Track
{
    public void setup(int trackIndex, int raceType) { }
    public void read(DataInputStream in) throws IOException { }
    public Car createCar(int type, boolean isPlayer) { return new Car(); }
    public static void loadShared() { }
    public static void tickShared() { }
    public void prepareFrame() { }
    public void update() { }
    public void draw(Graphics g) { }
    public void release() { }
}
