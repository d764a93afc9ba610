// A car on the circuit: where it is (segment, segmentPos, lateral), its speed, lap and times,
// and its driver: the player's keys or an opponent's line and pace.
// Distances and positions are fixed point with 10 fraction bits, as RaceScreen's.
public final class Car
{
    static RaceScreen raceScreen;

    /**
     * segmentPos counts down from this value at the segment's start to 0 at its end; 32768 is 1 <<
     * 15, which travelled() shifts back out.
     */
    private static final int SEGMENT = 32768;       // segmentPos where a segment starts
    private static final int CAR_LENGTH = 18 << 10;
    private static final int DRIFT_PUSH = 1024;     // a bend pushing this hard makes the car slide
    private static final int REVERSE = -2048;

    public int rank = 1;
    public int lap;
    public int segment;
    public int segmentPos;
    public int lateral;
    public int posX;
    public int posY;
    public int speed;
    public int flags;
    public int laneRange = 12 << 10;
    public int depth;
    public int raceTime;
    public int lapTimes[];
    public int gearRatios[] = { 32, 22, 16, 12, 10 };
    public boolean active;
    public boolean collidable;
    public boolean penalized;
    public boolean drifting;
    int type;
    int line;
    private boolean player;
    private int top = 12288;
    private int throttle;
    private int steer;
    private int boostTimer;
    private int lapStart;
    private int furthestLap;    // a lap begun again after backing over the line keeps its time

    Car(int type, boolean player)
    {
        this.type = type;
        this.player = player;
        lapTimes = new int[raceScreen.lapCount];
    }

    public void reset()
    {
        rank = 1;
        lap = 0;
        speed = 0;
        flags = 0;
        raceTime = 0;
        lapStart = 0;
        furthestLap = 0;
        boostTimer = 0;
        for(int i = 0; i < lapTimes.length; i++)
            lapTimes[i] = 0;
        active = true;
        collidable = true;
        penalized = false;
        drifting = false;
    }

    public void placeAt(int segment, int lateral)
    {
        this.segment = segment;
        // The car stands at the very start of the segment; lateral comes in whole units and gets
        // 10 fraction bits.
        segmentPos = SEGMENT;
        this.lateral = lateral << 10;
        settle();
    }

    // Puts the car's world position where its segment, segmentPos and lateral say
    public void settle()
    {
        int next = nextSegment(segment);
        int length = raceScreen.segmentLengths[segment];
        Track.locate(segment, travelled());
        // Offsets the centre-line point sideways along the segment's direction turned a quarter,
        // scaled by lateral; long keeps the product from overflowing int.
        posX = Track.pointX - (int)((long)(raceScreen.trackY[next] - raceScreen.trackY[segment]) * lateral / length);
        posY = Track.pointY + (int)((long)(raceScreen.trackX[next] - raceScreen.trackX[segment]) * lateral / length);
    }

    // Distance from the start of the car's segment to the car
    int travelled()
    {
        // Example: segmentPos 16384 on a segment 20480 long gives 16384 * 20480 >> 15 = 10240,
        // half way.
        return (int)((long)(SEGMENT - segmentPos) * raceScreen.segmentLengths[segment] >> 15);
    }

    // An opponent's pace: a little faster on each later circuit, and its own
    public void initAi()
    {
        // Stays 0 when the track is not in trackIds; otherwise it is the last matching index.
        int level = 0;
        for(int i = 0; i < GameCanvas.trackIds.length; i++)
            if(GameCanvas.trackIds[i] == RaceScreen.trackIndex)
                level = i;
        // Example: level 2, type 1 gives 10900 + 320 + 100 plus the random part.
        top = 10900 + level * 160 + type * 100 + GameScreen.nextRandomAbs(300);
    }

    public int topSpeed()
    {
        return top;
    }

    public static int nextSegment(int s)
    {
        // The points form a closed loop: after the last segment comes segment 0.
        return s + 1 < raceScreen.trackX.length ? s + 1 : 0;
    }

    // Cars wait on the grid until GO
    static boolean started()
    {
        return raceScreen.state != 1 || raceScreen.timer <= -45;
    }

    public void beginFrame()
    {
        flags = 0;
    }

    public void endFrame()
    {
        // Race time stops once the car is past the last lap.
        if(started() && lap <= raceScreen.lapCount)
            raceTime++;
        if(boostTimer > 0)
            boostTimer--;
    }

    // How far the bend at the end of segment s pushes a car at speed v outward in a frame
    static int push(int s, int v)
    {
        // Example: bend 410, v 10240, length 20480 give turned 307 and push 307 * 10240 / 2860 =
        // 1099, over DRIFT_PUSH.
        int turned = Track.bend(s) * (v * 3 / 2) / raceScreen.segmentLengths[s];
        return turned * v / 2860;
    }

    // How far the other car is ahead along the road, negative behind; out of reach when far
    int ahead(Car other)
    {
        int dx = other.posX - posX;
        int dy = other.posY - posY;
        // MAX_VALUE fails every gap test in control() and makes collide() return early.
        if(Math.abs(dx) > 128 << 10 || Math.abs(dy) > 128 << 10)
            return Integer.MAX_VALUE;
        int next = nextSegment(segment);
        // The offset projected on the segment's direction, divided by its length: a signed
        // distance along the road.
        return (int)(((long)dx * (raceScreen.trackX[next] - raceScreen.trackX[segment])
                + (long)dy * (raceScreen.trackY[next] - raceScreen.trackY[segment])) / raceScreen.segmentLengths[segment]);
    }

    // The driver's wish for this frame
    void control(Car cars[], int count)
    {
        RaceScreen race = raceScreen;
        throttle = 0;
        steer = 0;
        if(!started())
            return;
        // Steering grows with speed and is 0 standing still; at speed 10240 it is (10240 + 1536) *
        // 5 / 24 = 2453.
        int capacity = speed == 0 ? 0 : (Math.abs(speed) + 1536) * 5 / 24;
        if(player)
        {
            // In state 3 the player's car gets no throttle or steering.
            if(race.state == 3)
                return;
            int keys = GameScreen.keysHeld;
            if((keys & 1) != 0)
                throttle = 1;
            else if((keys & 2) != 0)
                throttle = -1;
            if((keys & 4) != 0)
                steer = -capacity;
            else if((keys & 8) != 0)
                steer = capacity;
            // A boost only starts in state 0, uses one boostLevel and lasts 30 frames.
            if(race.state == 0 && RaceScreen.boostLevel > 0 && GameScreen.consumeKey(16))
            {
                RaceScreen.boostLevel--;
                boostTimer = 30;
            }
            return;
        }
        // slow enough for the sharpest bend in the next stretch of road
        int wanted = top;
        int s = segment;
        // From the start of the car's segment until 96 units ahead of it, speed drops by 1/16 per
        // step until no bend pushes over 1536; the 2048 floor ends the loop.
        for(int d = -travelled(); d < 96 << 10; d += race.segmentLengths[s], s = nextSegment(s))
            while(wanted > 2048 && Math.abs(push(s, wanted)) > 1536)
                wanted -= wanted >> 4;
        // keep to its own line, clear of a car alongside and around a slower one in front
        int target = (line == 0 ? race.offsetsA : race.offsetsB)[segment];
        for(int i = 0; i < count; i++)
        {
            Car other = cars[i];
            int gap = ahead(other);
            // A car counts from one car length behind to 96 ahead, if it overlaps or is slower,
            // and only when it is near in lane.
            if(other != this && gap > -CAR_LENGTH && gap < 96 << 10 && (gap < CAR_LENGTH || other.speed < speed)
                    && Math.abs(other.lateral - lateral) < laneRange + (4 << 10))
            {
                // Pass on the side away from it, 6 units clear of its lane.
                target = other.lateral > lateral ? other.lateral - laneRange - (6 << 10) : other.lateral + laneRange + (6 << 10);
                // Close behind and in the same lane, the car keeps to its speed.
                if(gap > 0 && gap < 40 << 10 && Math.abs(other.lateral - lateral) < laneRange)
                    wanted = Math.min(wanted, other.speed);
            }
        }
        int room = race.segmentWidths[segment] - (8 << 10);
        target = Math.max(-room, Math.min(room, target));
        // The 512 band above wanted stops throttle from flipping every frame.
        throttle = speed < wanted ? 1 : speed > wanted + 512 ? -1 : 0;
        // Adding the push steers against the push that move() takes off.
        steer = Math.max(-capacity, Math.min(capacity, target - lateral + push(segment, speed)));
    }

    // One frame of driving: speed, the move along the road, the bend's push and the road's edge
    void move()
    {
        RaceScreen race = raceScreen;
        int max = top;
        // A boost raises the limit by a quarter: 12288 becomes 15360.
        if(boostTimer > 0)
            max += top >> 2;
        if((flags & 0x200) != 0)
            max += top >> 4;
        // Off the road the limit is 45% of top, whatever the boost; 12288 gives 5529.
        if(penalized)
            max = top * 45 / 100;
        // Throttle closes 1/32 of the gap to max + 1/8 each frame and first brakes a reversing car
        // by 400; braking takes 400 a frame down to 0 and then reverses by 96 down to REVERSE;
        // coasting loses 1/64 plus 8, and under 16 it stops.
        if(throttle > 0)
            speed = speed < 0 ? Math.min(0, speed + 400) : speed + (max + (max >> 3) - speed >> 5);
        else if(throttle < 0)
            speed = speed > 0 ? Math.max(0, speed - 400) : Math.max(REVERSE, speed - 96);
        else
            speed = Math.abs(speed) < 16 ? 0 : speed - speed / 64 - (speed > 0 ? 8 : -8);
        // Pulls an over-limit speed back by 1/8 of the excess each frame, so a boost's end is not
        // abrupt.
        if(speed > max)
            speed -= speed - max >> 3;

        int push = push(segment, speed);
        lateral += steer - push;
        // Moves 1.5 speed units; at speed 10240 on a 20480 segment segmentPos drops 24576.
        segmentPos -= (int)((long)(speed * 3 / 2) * SEGMENT / race.segmentLengths[segment]);
        while(segmentPos < 0)
        {
            // Distance past the segment's end carries into the next, so a frame may cross several
            // segments.
            int over = (int)((long)-segmentPos * race.segmentLengths[segment] >> 15);
            segment = nextSegment(segment);
            if(segment == 0)
            {
                // Only the first crossing into each lap records a time; one begun again after
                // reversing keeps its old time.
                if(lap >= furthestLap)
                {
                    // The first crossing, from lap 0, only starts the clock.
                    if(lap > 0 && lap <= lapTimes.length)
                        lapTimes[lap - 1] = raceTime - lapStart;
                    lapStart = raceTime;
                    furthestLap = lap + 1;
                }
                lap++;
            }
            segmentPos = SEGMENT - (int)((long)over * SEGMENT / race.segmentLengths[segment]);
        }
        while(segmentPos > SEGMENT)
        {
            int over = (int)((long)(segmentPos - SEGMENT) * race.segmentLengths[segment] >> 15);
            // Backing over the start line takes the lap back, but furthestLap stays.
            if(segment == 0)
                lap--;
            segment = (segment == 0 ? race.trackX.length : segment) - 1;
            segmentPos = (int)((long)over * SEGMENT / race.segmentLengths[segment]);
        }

        int edge = race.segmentWidths[segment];
        // Beyond the half width the car is off the road and slowed next frame.
        penalized = Math.abs(lateral) > edge;
        // The barrier stops the car 16 units past the edge.
        int barrier = edge + (16 << 10);
        if(Math.abs(lateral) > barrier)
            lateral = lateral > 0 ? barrier : -barrier;
        // Only a car on the road and going forward drifts.
        drifting = !penalized && speed > 0 && Math.abs(push) >= DRIFT_PUSH;
        settle();
    }

    // Cars that overlap are pushed apart across the road and both lose speed
    public void collide(Car other)
    {
        int side = other.lateral - lateral;
        // They touch only when they overlap both along and across the road.
        if(Math.abs(ahead(other)) >= CAR_LENGTH || Math.abs(side) >= laneRange)
            return;
        // Each moves half the lane overlap plus 512: laneRange 12288 and side 4096 give 4608,
        // ending 13312 apart.
        int shove = (laneRange - Math.abs(side) >> 1) + 512;
        // With side 0 this car goes to the negative side.
        if(side < 0)
            shove = -shove;
        lateral -= shove;
        other.lateral += shove;
        speed -= speed >> 3;
        other.speed -= other.speed >> 3;
        settle();
        other.settle();
        // The spark is placed midway between them.
        raceScreen.addEffect(raceScreen.effectC.at(posX + other.posX >> 1, posY + other.posY >> 1));
    }
}
