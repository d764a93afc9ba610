public final class Car
{
    static RaceScreen raceScreen;
    public int rank = 1, lap, segment, segmentPos, lateral, posX, posY, speed, flags, laneRange, depth, raceTime;
    public boolean active, collidable, penalized, drifting;
    public int lapTimes[] = new int[3];
    public int gearRatios[] = {1};
    public void reset() { }
    public void placeAt(int segment, int lateral) { }
    public void settle() { }
    public void initAi() { }
    public void beginFrame() { }
    public void endFrame() { }
    public void collide(Car other) { }
    public int topSpeed() { return 1; }
    public static int nextSegment(int s) { return s + 1; }
}
