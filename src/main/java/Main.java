/*
 * Creates the GameScreen once, on the first start, and saves the record when the MIDlet is
 * destroyed.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
    private GameScreen screen;

    protected void startApp()
    {
        if(screen == null)
            screen = new GameScreen(this);
    }

    protected void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        GameScreen.saveRecord(0);
    }
}
