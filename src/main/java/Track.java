/*
 * Holds up to three cars, moves them each frame and draws the circuit from a camera behind the
 * player's car. read() derives each segment's width, the two opponent lines and a length from the
 * points already in RaceScreen. locate() and bend() serve both the cars and the drawing, and
 * locate() hands its result back through the static pointX and pointY. update() moves the cars,
 * spawns effects, places the camera and passes visible cars to RaceScreen.insertCar. draw()
 * projects with the camera and view direction that update() left behind, so update() must run
 * before draw().
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// The circuit and the race on it: its data in RaceScreen's fields, the cars it creates and moves,
// and the view from behind the player's car. World distances are fixed point with 10 fraction bits.
public final class Track
{
    private static final int STEP = 16 << 10;          // the road is drawn in bands this long
    private static final int VIEW = 640 << 10;         // and this far ahead
    private static final int NEAR = 8 << 10;
    private static final int CAMERA_BACK = 36 << 10;   // the camera behind the player's car
    private static final int CAMERA_HEIGHT = 45;
    private static final int LOOK_AHEAD = 64 << 10;
    private static final int FOCAL = 96;               // pixels
    private static final int HORIZON_IMAGE = 32;       // height of the bg<stage>_0.png images
    private static final int CAR_WIDTH = 12;
    private static final int CAR_COLOURS[] = { 0xd82020, 0x2060e0, 0xe0c020 };

    // the point that locate() found
    static int pointX;
    static int pointY;

    private Car cars[] = new Car[3];
    private int carCount;
    private int horizon;
    private int viewX;
    private int viewY;
    private int projZ;
    private int projX;
    private int projY;
    private int projScale;
    /**
     * VIEW/STEP is 40, so the arrays hold 42 band edges, and the drawing loops fill the 41 strips
     * between neighbouring edges.
     */
    private int bandX[] = new int[VIEW / STEP + 2];
    private int bandY[] = new int[bandX.length];
    private int bandW[] = new int[bandX.length];
    private int bandZ[] = new int[bandX.length];

    public void setup(int trackIndex, int raceType)
    {
        carCount = 0;
        // + binds tighter than <<, so this is twice (2 + line height of type 3). Example: a line
        // height of 12 gives 28; with a stage top of 20 the larger value is 28, and adding the
        // 32-pixel image gives a horizon at 60.
        horizon = Math.max(GameCanvas.horizonTops[RaceScreen.stageIndex], 2 + Painter.metrics[3] << 1) + HORIZON_IMAGE;
    }

    // The rest of the level file: for each point the road's half width and the opponents' two lines
    public void read(DataInputStream in) throws IOException
    {
        RaceScreen race = Car.raceScreen;
        int n = race.trackX.length;
        race.segmentWidths = new int[n];
        race.offsetsA = new int[n];
        race.offsetsB = new int[n];
        race.segmentLengths = new int[n];
        for(int i = 0; i < n; i++)
        {
            // The width is read as an unsigned byte and the two lines as signed bytes, each a
            // whole unit shifted into fixed point.
            race.segmentWidths[i] = in.readUnsignedByte() << 10;
            race.offsetsA[i] = in.readByte() << 10;
            race.offsetsB[i] = in.readByte() << 10;
            int next = Car.nextSegment(i);
            int heading = RaceScreen.angleBetween(race.trackX[i], race.trackY[i], race.trackX[next], race.trackY[next]);
            // The step to the next point is projected on the heading from angleBetween using
            // RaceScreen's sin and cos, then shifted down 10 bits. Car.travelled, locate and bend
            // all divide by this value.
            race.segmentLengths[i] = (race.trackX[next] - race.trackX[i]) * RaceScreen.sin(heading)
                    - (race.trackY[next] - race.trackY[i]) * RaceScreen.cos(heading) >> 10;
        }
    }

    public Car createCar(int type, boolean isPlayer)
    {
        Car car = new Car(type, isPlayer);
        // Cars take the two opponent lines alternately in creation order: the first and third use
        // offsetsA, the second uses offsetsB.
        car.line = carCount & 1;
        // setup() sets carCount back to zero, so cars created after it fill the array again from
        // the first place; the array holds three.
        cars[carCount++] = car;
        return car;
    }

    public static void loadShared()
    {
        RaceScreen race = Car.raceScreen;
        race.effectA = RaceScreen.loadEffect("dust", 2);
        race.effectB = RaceScreen.loadEffect("smoke", 2);
        race.effectC = RaceScreen.loadEffect("spark", 1);
    }

    public static void tickShared()
    {
        Car.raceScreen.frameCount++;
    }

    // Each driver decides: the player from the keys, the opponents from the road ahead
    public void prepareFrame()
    {
        // Every car decides before any car moves, so each opponent reacts to where the others
        // stood after the previous frame.
        for(int i = 0; i < carCount; i++)
            cars[i].control(cars, carCount);
    }

    public void update()
    {
        RaceScreen race = Car.raceScreen;
        // All cars move first, so the effects, camera and depths below use this frame's positions.
        for(int i = 0; i < carCount; i++)
            cars[i].move();
        race.updateEngine();
        Car player = race.player;
        // Flag 0x1000 on the player spawns dust every second frame; below, each drifting car gives
        // smoke every fourth frame.
        if((player.flags & 0x1000) != 0 && (race.frameCount & 1) == 0)
            race.addEffect(race.effectA.at(player.posX, player.posY));
        for(int i = 0; i < carCount; i++)
            if(cars[i].drifting && (race.frameCount & 3) == 0)
                race.addEffect(race.effectB.at(cars[i].posX, cars[i].posY));
        race.removeDoneEffects();

        // the camera looks along the road from behind the player's car
        int into = player.travelled();
        locate(player.segment, into);
        int x = pointX;
        int y = pointY;
        locate(player.segment, into + LOOK_AHEAD);
        int dx = pointX - x;
        int dy = pointY - y;
        // One factor of each square is shifted down 10 bits, so the sum stays in the same 10-bit
        // fixed point before fixedSqrt.
        int length = RaceScreen.fixedSqrt(dx * (dx >> 10) + dy * (dy >> 10));
        // Shifting up by 10 before dividing by the length leaves a direction with 10 fraction
        // bits, which project() relies on when it shifts its dot products down by 10.
        viewX = (dx << 10) / length;
        viewY = (dy << 10) / length;
        // CAMERA_BACK >> 10 is 36, so a direction scaled by 1024 times 36 places the camera 36
        // world units behind the car.
        race.cameraX = player.posX - viewX * (CAMERA_BACK >> 10);
        race.cameraY = player.posY - viewY * (CAMERA_BACK >> 10);
        race.scrollAngle = RaceScreen.angleBetween(x, y, pointX, pointY);

        for(int i = 0; i < carCount; i++)
        {
            Car car = cars[i];
            project(car.posX, car.posY);
            // Only cars between NEAR and VIEW get a slot. The slot runs from 9 for the nearest to
            // 0 for the farthest; for example, projZ = VIEW/2 gives (VIEW/2)*10/VIEW = 5.
            if(projZ > NEAR && projZ < VIEW)
            {
                car.depth = projZ;
                race.insertCar(car, (VIEW - projZ) * 10 / VIEW);
            }
        }
    }

    public void draw(Graphics g)
    {
        RaceScreen race = Car.raceScreen;
        race.drawBackground(g);
        drawRoad(g, race);
        // Slots are walked upward from 0, so with insertCar's numbering far cars are painted first
        // and nearer cars over them.
        for(int s = 0; s < race.slots.length; s++)
            for(int i = 0; i < race.slotCount[s]; i++)
                drawCar(g, race.slots[s][i]);
        for(int i = 0; i < race.effectCount; i++)
        {
            Effect effect = race.effects[i];
            project(effect.posX, effect.posY);
            // Effects are drawn only within a quarter of the road's view distance.
            if(projZ > NEAR && projZ < VIEW >> 2)
                effect.frame().draw(g, projX, projY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public void release()
    {
        cars = null;
        carCount = 0;
    }

    // The point dist along the centre line from the start of the segment
    static void locate(int segment, int dist)
    {
        RaceScreen race = Car.raceScreen;
        // Walks forward over as many segments as dist spans, so a point past the end of the given
        // segment can be asked for.
        while(dist > race.segmentLengths[segment])
        {
            dist -= race.segmentLengths[segment];
            segment = Car.nextSegment(segment);
        }
        int next = Car.nextSegment(segment);
        // Interpolates linearly between the segment's end points; the long product keeps a
        // coordinate difference times a distance from overflowing int.
        pointX = race.trackX[segment] + (int)((long)(race.trackX[next] - race.trackX[segment]) * dist / race.segmentLengths[segment]);
        pointY = race.trackY[segment] + (int)((long)(race.trackY[next] - race.trackY[segment]) * dist / race.segmentLengths[segment]);
    }

    // The turn where segment s meets the next one, in radians x4096, positive to the right
    static int bend(int s)
    {
        RaceScreen race = Car.raceScreen;
        int n = Car.nextSegment(s);
        int m = Car.nextSegment(n);
        long ax = race.trackX[n] - race.trackX[s];
        long ay = race.trackY[n] - race.trackY[s];
        long bx = race.trackX[m] - race.trackX[n];
        long by = race.trackY[m] - race.trackY[n];
        // The sign comes from the cross product of the two steps, which is divided by both segment
        // lengths and scaled up by 4096 through the << 12.
        return (int)((ax * by - ay * bx << 12) / ((long)race.segmentLengths[s] * race.segmentLengths[n]));
    }

    // Camera space of a world point: projZ ahead, projX and projY on the screen, projScale pixels a unit x1024
    private void project(int x, int y)
    {
        RaceScreen race = Car.raceScreen;
        long dx = x - race.cameraX;
        long dy = y - race.cameraY;
        // projZ is the point's distance along the view direction; projX below uses the component
        // across it.
        projZ = (int)(dx * viewX + dy * viewY >> 10);
        if(projZ > NEAR)
        {
            // At projZ = 96 << 10, projScale = (96 << 20) / (96 << 10) = 1024, which is one pixel
            // per world unit.
            projScale = (FOCAL << 20) / projZ;
            projX = GameCanvas.centerX + (int)((dy * viewX - dx * viewY >> 10) * projScale >> 20);
            // The nearer a point is, the larger projScale, and so the lower on the screen the road
            // below the camera appears.
            projY = horizon + (CAMERA_HEIGHT * projScale >> 10);
        }
    }

    // Bands of road from a little behind the player's car, at whole steps from the lap's start so that they pass by
    private void drawRoad(Graphics g, RaceScreen race)
    {
        Car player = race.player;
        int segment = player.segment;
        // Sums the lengths of all earlier segments to give the lap distance, so bands line up on
        // whole STEPs counted from the line.
        int lapDistance = 0;
        for(int s = 0; s < segment; s++)
            lapDistance += race.segmentLengths[s];
        // Example: a car 100 units into the lap gives (100 - 16) / 16 = 5, so the first band
        // starts 80 units into the lap.
        int first = (lapDistance + player.travelled() - (16 << 10)) / STEP;
        int dist = first * STEP - lapDistance;
        // The first band can fall in an earlier segment or before the line, so this walks back,
        // wrapping from segment 0 to the last.
        while(dist < 0)
        {
            segment = (segment == 0 ? race.trackX.length : segment) - 1;
            dist += race.segmentLengths[segment];
        }
        for(int i = 0; i < bandX.length; i++)
        {
            while(dist > race.segmentLengths[segment])
            {
                dist -= race.segmentLengths[segment];
                segment = Car.nextSegment(segment);
            }
            locate(segment, dist);
            project(pointX, pointY);
            bandZ[i] = projZ;
            bandX[i] = projX;
            bandY[i] = projY;
            bandW[i] = (int)((long)race.segmentWidths[segment] * projScale >> 20);
            dist += STEP;
        }

        int ground = GameCanvas.groundColors[RaceScreen.stageIndex];
        // Takes an eighth off each channel. Masking to 5 bits per byte stops the shift carrying
        // between channels; for example, 0x408020 becomes 0x38701C.
        g.setColor(ground - (ground >> 3 & 0x1f1f1f));
        // Works from far to near and fills only alternate bands, and only where the near edge lies
        // lower on the screen than the far edge.
        for(int i = bandX.length - 2; i >= 0; i--)
            if((first + i & 1) == 0 && bandZ[i] > NEAR && bandZ[i + 1] > NEAR && bandY[i] > bandY[i + 1])
                g.fillRect(0, bandY[i + 1], GameCanvas.screenWidth, bandY[i] - bandY[i + 1]);
        for(int i = bandX.length - 2; i >= 0; i--)
        {
            if(bandZ[i] <= NEAR || bandZ[i + 1] <= NEAR)
                continue;
            // Parity is taken from first + i rather than i, so a band's colour stays with its
            // place on the road and the stripes pass by as the car drives.
            boolean light = (first + i & 1) == 0;
            int x1 = bandX[i], w1 = bandW[i], y1 = bandY[i];
            int x2 = bandX[i + 1], w2 = bandW[i + 1], y2 = bandY[i + 1];
            fillBand(g, light ? 0x747474 : 0x6a6a6a, x1 - w1, x1 + w1, y1, x2 - w2, x2 + w2, y2);
            int colour = light ? 0xffffff : 0xd02020;
            // Kerbs take an eighth of the half width outside each edge, white on light bands and
            // red on dark ones. Light bands also get a centre line of about a sixteenth of the
            // half width.
            fillBand(g, colour, x1 - w1 - (w1 >> 3), x1 - w1, y1, x2 - w2 - (w2 >> 3), x2 - w2, y2);
            fillBand(g, colour, x1 + w1, x1 + w1 + (w1 >> 3), y1, x2 + w2, x2 + w2 + (w2 >> 3), y2);
            if(light)
                fillBand(g, 0xffffff, x1 - (w1 >> 5), x1 + (w1 >> 5) + 1, y1, x2 - (w2 >> 5), x2 + (w2 >> 5) + 1, y2);
        }
    }

    private static void fillBand(Graphics g, int colour, int left1, int right1, int y1, int left2, int right2, int y2)
    {
        g.setColor(colour);
        // Two triangles cover the quadrilateral between a band's near and far edges.
        g.fillTriangle(left1, y1, right1, y1, right2, y2);
        g.fillTriangle(left1, y1, right2, y2, left2, y2);
    }

    // A car seen from behind, smaller when farther
    private void drawCar(Graphics g, Car car)
    {
        project(car.posX, car.posY);
        // The width is 12 world units at the car's scale, and the height is two fifths of the
        // width.
        int w = CAR_WIDTH * projScale >> 10;
        int h = w * 2 / 5;
        int x = projX - (w >> 1);
        int y = projY - h;
        int colour = CAR_COLOURS[car.type];
        // The darker roof loses a quarter of each channel; the mask keeps the shift from carrying
        // between channels.
        g.setColor(colour - (colour >> 2 & 0x3f3f3f));
        g.fillRect(x + w / 6, y - h / 2, w - w / 3, h / 2 + 1);
        g.setColor(colour);
        g.fillRect(x, y, w, h - h / 4);
        g.setColor(0x101010);
        g.fillRect(x, y + h - h / 4, w / 5 + 1, h / 4 + 1);
        g.fillRect(x + w - w / 5 - 1, y + h - h / 4, w / 5 + 1, h / 4 + 1);
        g.setColor(0xff4040);
        g.fillRect(x + 1, y + 1, w / 6 + 1, h / 5 + 1);
        g.fillRect(x + w - w / 6 - 2, y + 1, w / 6 + 1, h / 5 + 1);
    }
}
