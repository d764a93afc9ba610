/*
 * Checks the race rules on one championship race that is booted and started once, then frozen with
 * GameScreen.paused. From then on only the test thread advances frames, through Phone.step and
 * RaceScreen.update. Before every test, race.reset() puts the cars back on the grid. Statics such
 * as GameScreen.random, boostLevel, trackFlags and the locks are not touched by this class except
 * where a test sets them. Tests place cars with placeAt and set their speed or lateral directly to
 * reach a case quickly, then step a few frames. Lateral offsets and gaps are written as n << 10, n
 * times 1024.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// A championship race started from the track list; the rules are stepped here with RaceScreen.update()
public class RaceTest {
    static final int UP = Phone.HOLD_UP, DOWN = Phone.HOLD_DOWN, LEFT = Phone.HOLD_LEFT, RIGHT = Phone.HOLD_RIGHT;
    static RaceScreen race;

    @BeforeClass
    public static void start() {
        Phone.bootToMainMenu("program.jad");
        GameScreen.random = new Random(7);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.await(() -> GameScreen.state == 100, "the race");
        // From here the game thread stops running frames; the sleep lets any frame it had begun
        // finish before the test thread steps.
        GameScreen.paused = true; // the test thread runs the frames from here
        Phone.sleep(200);
        race = RaceScreen.instance;
    }

    @Before
    public void restart() {
        // Tests move cars and set their speeds, and JUnit fixes no order, so every test starts
        // from a fresh grid.
        race.reset();
    }

    /**
     * Steps with no keys until Car.started() reports the start, so a test's own input begins at
     * the go.
     */
    static void toGo() {
        while (!Car.started()) {
            Phone.step(1, 0);
        }
    }

    /**
     * Returns the first segment from 2 on that either bends by more than 400 or has no bend and
     * neither neighbour bends. Starting at 2 keeps s - 1 at 1 or more.
     */
    static int segmentWhere(boolean bend) {
        for (int s = 2; ; s++) {
            if (bend ? Track.bend(s) > 400 : Track.bend(s) == 0 && Track.bend(s - 1) == 0 && Track.bend(s + 1) == 0) return s;
        }
    }

    @Test
    public void fireOnTheFirstTrackStartsAChampionshipRaceAgainstTwoOpponents() {
        // Championship on the first list entry: game mode 0, race type 3, track 2, with two
        // opponents over two laps.
        assertEquals(0, RaceScreen.gameMode);
        assertEquals(3, RaceScreen.raceType);
        assertEquals(2, RaceScreen.trackIndex);
        assertEquals(3, Phone.cars().length);
        assertEquals(2, race.lapCount);
        // Lap 0 means the grid is before the line, so crossing the line counts as a lap increment.
        assertEquals("the grid is before the line", 0, race.player.lap);
    }

    @Test
    public void everyCarWaitsOnTheGridUntilGoAndFireSkipsTheIntro() {
        // A car's progress is its segment plus its position in the segment; no car's progress may
        // change while the timer is above -45, even with UP held.
        int[] start = new int[3];
        for (int i = 0; i < 3; i++) start[i] = Phone.cars()[i].segmentPos + Phone.cars()[i].segment;
        while (race.timer > -45) {
            Phone.step(1, UP);
            for (int i = 0; i < 3; i++) assertEquals("car " + i + " at timer " + race.timer, start[i], Phone.cars()[i].segmentPos + Phone.cars()[i].segment);
        }
        // Ten frames later the player moves and its clock runs; after twenty more the race state
        // is 0.
        Phone.step(10, UP);
        assertTrue(race.player.speed > 0);
        assertTrue(race.player.raceTime > 0);
        Phone.step(20, UP);
        assertEquals("racing after the countdown", 0, race.state);

        // FIRE held during the intro jumps the timer to the countdown, 13 or below, within one
        // frame.
        race.reset();
        GameScreen.instance.keyPressed(Phone.FIRE);
        Phone.step(1, 0);
        assertTrue("fire jumps to the countdown", race.timer <= 13);
    }

    @Test
    public void upAcceleratesThroughTheGearsDownBrakesThenReversesAndLeftRightSteer() {
        toGo();
        // Eighty frames of UP take the speed above 6000 and gearIndex to at least 2.
        Phone.step(80, UP);
        int fast = race.player.speed;
        assertTrue(fast > 6000);
        assertTrue("gears went up", Phone.intField(race, "gearIndex") >= 2);
        int lateral = race.player.lateral;
        // Five frames of steering must move the car more than 5 << 10 sideways: LEFT lowers
        // lateral and RIGHT raises it.
        Phone.step(5, UP | LEFT);
        assertTrue(race.player.lateral < lateral - (5 << 10));
        lateral = race.player.lateral;
        Phone.step(5, UP | RIGHT);
        assertTrue(race.player.lateral > lateral + (5 << 10));
        // DOWN first brakes, dropping speed more than 1500 in five frames; held for 80 more, it
        // turns into reverse.
        Phone.step(5, DOWN);
        assertTrue(race.player.speed < fast - 1500);
        Phone.step(80, DOWN);
        assertTrue("reversing", race.player.speed < 0);
        // The HUD speed is the absolute raw speed times 200 / 12288; for example, raw speed -6144
        // shows 100.
        assertEquals("the HUD shows km/h", Math.abs(race.player.speed * 200 / 12288), Phone.intField(race, "speed"));
    }

    @Test
    public void theViewDrawsSkyRoadAndCarsInDepthOrder() {
        toGo();
        Phone.step(30, UP);
        int[] frame = paint();
        // At x 88, two pixels below twice Painter.metrics[3], the pixel is the current stage's sky
        // colour.
        assertEquals("sky", GameCanvas.skyColors[RaceScreen.stageIndex], Phone.pixel(frame, 88, 2 * Painter.metrics[3] + 2));
        // Only the top six bits of the red channel are compared, so small shading changes on the
        // road still match.
        assertEquals("road under the car", 0x74, Phone.pixel(frame, 88, 200) >> 16 & 0xfc);
        assertTrue("the player's car", Phone.count(frame, 0xd82020) > 100);
        // Along each of the ten draw slots, depth never rises from one car to the next.
        for (int s = 0; s < 10; s++) {
            for (int i = 1; i < race.slotCount[s]; i++) {
                assertTrue(race.slots[s][i - 1].depth >= race.slots[s][i].depth);
            }
        }
        int drawn = 0;
        for (int s = 0; s < 10; s++) drawn += race.slotCount[s];
        assertTrue("the opponent ahead is drawn too", drawn >= 2);
    }

    /**
     * Paints only the race view, not the whole game screen as Phone.frame does, at the fixed 176 ×
     * 208 size.
     */
    static int[] paint() {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 208);
        race.paint(image.getGraphics());
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    @Test
    public void bendsPushAFastCarOutwardOffTheRoadItSlowsAndSlidingIsDrifting() {
        toGo();
        Car me = race.player;
        // On a sharp bend at speed 12288, one frame pushes the car more than 512 to the left and
        // marks it drifting.
        me.placeAt(segmentWhere(true), 0);
        me.speed = 12288;
        Phone.step(1, UP);
        assertTrue("a right bend pushes left", me.lateral < -512);
        assertTrue(me.drifting);

        // On a straight with straight neighbours, the same step gives no push and no drift.
        me.placeAt(segmentWhere(false), 0);
        Phone.step(1, UP);
        assertFalse("no push on a straight", me.lateral != 0 || me.drifting);
        // Each frame the car is put 6 << 10 beyond the segment's width, so it is penalized every
        // frame. After 12 frames its speed is below 12288 * 3 / 4, which is 9216.
        for (int i = 0; i < 12; i++) {
            me.lateral = race.segmentWidths[me.segment] + (6 << 10);
            Phone.step(1, UP);
            assertTrue(me.penalized);
        }
        assertTrue("slows on the grass", me.speed < 12288 * 3 / 4);
    }

    @Test
    public void fireSpendsABoostForABurstAboveTopSpeed() {
        toGo();
        // Steps past the start until race state 0, so the boost is used in normal racing.
        Phone.step(250, UP);
        while (race.state != 0) Phone.step(1, UP);
        Car me = race.player;
        me.placeAt(segmentWhere(false), 0);
        me.speed = me.topSpeed();
        // With one boost given, FIRE spends it down to 0, and within 15 frames speed rises more
        // than 500 above top speed.
        RaceScreen.boostLevel = 1;
        GameScreen.instance.keyPressed(Phone.FIRE);
        GameScreen.instance.keyReleased(Phone.FIRE);
        Phone.step(15, UP);
        assertEquals(0, RaceScreen.boostLevel);
        assertTrue(me.speed > me.topSpeed() + 500);
    }

    @Test
    public void launchRaisesDustAndSlipstreamPullsBeyondTopSpeed() {
        toGo();
        // Four frames of UP from the start add at least one effect, the launch dust.
        Phone.step(4, UP);
        assertTrue("wheel-spin dust", race.effectCount > 0);

        Car me = race.player, other = Phone.cars()[1];
        int s = segmentWhere(false);
        // The other car is one segment ahead on the same lap and both are at top speed. One update
        // must set bit 0x200 in the player's flags and pull it past top speed.
        other.placeAt(s + 1, 0);
        me.placeAt(s, 0);
        other.lap = me.lap;
        me.speed = other.speed = me.topSpeed();
        race.update();
        assertTrue((me.flags & 0x200) != 0);
        assertTrue("pulled past top speed", me.speed > me.topSpeed());
    }

    @Test
    public void overlappingCarsArePushedApartAndLoseSpeed() {
        Car a = Phone.cars()[0], b = Phone.cars()[1];
        // With a at lateral 2 and b at -2 on one segment, collide must leave them at least
        // laneRange apart and lower both speeds.
        a.placeAt(segmentWhere(false), 2);
        b.placeAt(a.segment, -2);
        a.speed = b.speed = 10000;
        a.collide(b);
        assertTrue(a.lateral - b.lateral >= a.laneRange);
        assertTrue(a.speed < 10000 && b.speed < 10000);

        // With b made non-collidable, one full update leaves them less than laneRange apart and a
        // still above 9000.
        b.placeAt(a.segment, -2);
        a.lateral = 2 << 10;
        a.speed = b.speed = 10000;
        b.collidable = false;
        race.update();
        assertTrue("no contact with a car that does not collide", a.lateral - b.lateral < a.laneRange && a.speed > 9000);
    }

    @Test
    public void opponentsKeepTheirLinesSlowForBendsAndGoAroundACarInFront() {
        toGo();
        Car one = Phone.cars()[1], two = Phone.cars()[2];
        int bendSpeed = Integer.MAX_VALUE, straightSpeed = 0;
        long off = 0, across = 0;
        // Over 400 frames, each opponent's summed distance from its own line must be under half
        // its distance from the other line. Its slowest bend speed must also be more than 500
        // below its fastest straight speed.
        for (int i = 0; i < 400; i++) {
            Phone.step(1, 0);
            for (Car c : new Car[] {one, two}) {
                int[] line = c.line == 0 ? race.offsetsA : race.offsetsB;
                int[] otherLine = c.line == 0 ? race.offsetsB : race.offsetsA;
                off += Math.abs(c.lateral - line[c.segment]);
                across += Math.abs(c.lateral - otherLine[c.segment]);
                if (Track.bend(c.segment) > 400) bendSpeed = Math.min(bendSpeed, c.speed);
                if (Track.bend(c.segment) == 0) straightSpeed = Math.max(straightSpeed, c.speed);
            }
        }
        assertNotEquals(one.line, two.line);
        assertTrue("each keeps to its own line " + off + " " + across, off < across / 2);
        assertTrue("slower in the bends", bendSpeed < straightSpeed - 500);

        Car me = race.player;
        int s = segmentWhere(false);
        // Opponent one starts four segments behind the player at speed 10000, with opponent two 40
        // segments ahead and out of the way. It must never be both within 18 << 10 along the track
        // and within laneRange sideways of the player, and it must end up past the player.
        me.placeAt(s + 4, 0);
        one.placeAt(s, 0);
        two.placeAt(s + 40, 0);
        one.speed = 10000;
        for (int i = 0; i < 40; i++) {
            Phone.step(1, 0);
            assertTrue("no contact", Math.abs(one.ahead(me)) >= 18 << 10 || Math.abs(one.lateral - me.lateral) >= one.laneRange);
        }
        assertTrue("went past", one.segment > me.segment);
    }

    @Test
    public void theCarsProgressIsComputedOnATrackWithoutLaps() {
        toGo();
        while (race.state != 0) Phone.step(1, 0);
        // Clears bit 0x10 of the current track's flags for one update, so that update takes the
        // path for a track without laps. The finally block sets the bit back even if update
        // throws, and the test passes if no exception escapes.
        GameCanvas.trackFlags[RaceScreen.trackIndex] &= ~0x10;
        try {
            race.update();
        } finally {
            GameCanvas.trackFlags[RaceScreen.trackIndex] |= 0x10;
        }
    }

    @Test
    public void opponentsBeatAPlayerWhoDoesNotDrive() {
        // After 1500 frames with no keys, both opponents have passed lapCount laps and the player
        // ranks third.
        Phone.step(1500, 0);
        for (int i = 1; i < 3; i++) assertTrue(Phone.cars()[i].lap > race.lapCount);
        assertEquals(3, race.player.rank);
    }

    @Test
    public void aWellDrivenRaceCountsLapsFinishesFirstAndUnlocksTheNextTrack() {
        assertTrue(MenuController.isLocked(3));
        toGo();
        int laps = 0;
        // Counts lap increments until race state 3, the finish: one for crossing the line from the
        // grid, then two laps, so 3 in all.
        while (race.state != 3) {
            int lap = race.player.lap;
            Phone.driveWell(1);
            if (race.player.lap == lap + 1) laps++;
        }
        assertEquals("the start, then two laps", 3, laps);
        assertEquals(1, RaceScreen.finishPosition);
        int[] times = race.player.lapTimes;
        // Each lap time is over 100, and the race time covers both laps, so it is at least their
        // sum.
        assertTrue(times[0] > 100 && times[1] > 100);
        assertTrue(race.player.raceTime >= times[0] + times[1]);
        assertEquals(race.player.raceTime, RaceScreen.finishScore);
        assertFalse("the next track opened", MenuController.isLocked(3));
        // Forty-five frames after the finish, the results screen 300 is up.
        Phone.step(45, 0);
        assertEquals("results", 300, MenuController.screen);
    }

    @Test
    public void aQuickRacePicksOnlyUnlockedTracks() {
        // trackLocked is shared with the other tests in this game, so it is copied here and
        // restored afterwards.
        boolean[] locks = GameCanvas.trackLocked.clone();
        java.util.Arrays.fill(GameCanvas.trackLocked, true);
        GameCanvas.trackLocked[2] = GameCanvas.trackLocked[3] = false;
        // All 60 picks must be one of the two open tracks, 2 or 3.
        for (int i = 0; i < 60; i++) {
            int track = RaceScreen.pickTrack(GameCanvas.trackLocked);
            assertTrue("track " + track, track == 2 || track == 3);
        }
        System.arraycopy(locks, 0, GameCanvas.trackLocked, 0, locks.length);
    }
}
