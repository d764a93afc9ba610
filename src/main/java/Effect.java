public final class Effect
{
    public Sprite frames[];
    public boolean ended, removable;
    public Effect(String name, int anim) { }
    public void update() { }
}
