import java.util.Vector;

// A short animation where something happens on the track: frames <name>0.png, <name>1.png, ...
// each shown for anim game frames. A loaded effect is the pattern that at() copies to a place.
public final class Effect
{
    public Sprite frames[];
    public boolean ended;
    public boolean removable;
    public int posX;
    public int posY;
    private int anim;
    private int tick;

    public Effect(String name, int anim)
    {
        Vector loaded = new Vector();
        byte data[];
        // Frames load from 0 upwards until a name is missing, so a gap in the numbers ends the
        // list.
        while((data = ResourceLoader.getResource(name + loaded.size() + ".png")) != null)
            loaded.addElement(new Sprite(data));
        frames = new Sprite[loaded.size()];
        loaded.copyInto(frames);
        this.anim = anim;
    }

    private Effect(Effect pattern, int x, int y)
    {
        // Copies share the pattern's frame array.
        frames = pattern.frames;
        anim = pattern.anim;
        posX = x;
        posY = y;
        removable = true;
    }

    // The effect played at a world position
    public Effect at(int x, int y)
    {
        return new Effect(this, x, y);
    }

    public void update()
    {
        // Example: 3 frames of anim 2 end on the 6th update.
        if(++tick >= frames.length * anim)
            ended = true;
    }

    public Sprite frame()
    {
        // Held on the last frame when drawn after the end.
        return frames[Math.min(tick / anim, frames.length - 1)];
    }
}
