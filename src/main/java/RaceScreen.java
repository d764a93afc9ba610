/*
 * Runs one race: loadTrack reads a level file and creates the cars, reset puts them on the grid,
 * update advances a frame, and paint draws it. update re-ranks the cars, checks collisions, fills
 * the boost meter, records split times and ends the race. The class also builds the sine and angle
 * lookup tables and the fixed-point helpers that use a shared precision. Many fields are static,
 * so they stay set between instances. The constructor sets the static instance and Car.raceScreen.
 * loadTrack must run before update or paint, and it ends by calling reset, which runs update once.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RaceScreen {
    public static boolean debugMode;
    /**
     * Number of cars held in each row of slots; insertCar raises it and update clears every entry
     * at the start of each frame.
     */
    public byte[] slotCount;
    /**
     * Cars per slot in descending depth order; only the first slotCount[slot] entries of a row are
     * meaningful in the current frame.
     */
    public Car[][] slots;
    public Car player;
    public boolean raceOver;
    /**
     * Every car in the race, with the player at index 0; addCar grows it one element at a time and
     * unload replaces it with an empty array.
     */
    private Car[] cars = new Car[0];
    /**
     * Index in cars of the car found directly ahead and close to the player this frame, or -1 when
     * there is none.
     */
    private int nearCarIndex;
    public int startDelay;
    /**
     * Frame counter that counts down: the starting countdown runs from 67 to -60, and after the
     * finish it runs from 45 to 0.
     */
    public int timer;
    public boolean showIntro;
    private boolean showCountdown;
    /**
     * 0 is normal racing, 1 the starting countdown, 2 waits for the player's lap to become
     * positive, 3 the finish delay, and 4 fills the screen on each paint until flashTimer runs
     * out.
     */
    public int state;
    /**
     * Shown speed, scaled from the player's raw speed in update.
     */
    private int speed;
    private int trackLength;
    public int[] trackX;
    public int[] trackY;
    public short[] spriteY;
    public short[] spriteX;
    public byte[] spriteFlags;
    public Effect effectA;
    public Effect effectB;
    public Effect effectC;
    public Effect[] effects;
    public int effectCount;
    /**
     * Together with loadedMode, records what loadTrack last built; -1 means nothing is loaded, so
     * the next loadTrack always rebuilds.
     */
    private int loadedTrack = -1;
    private int loadedMode = -1;
    public static int gameMode;
    public static int trackIndex;
    public static int raceType;
    public static int unlockCount;
    public int lapCount = 0;
    private boolean[] checkpointHit;
    public static int coinCount;
    private int zoneIndex;
    private int maxRpm;
    private int targetRpm;
    private int penalty;
    private boolean launching;
    private int gearIndex;
    public static int finishPosition;
    public static int finishScore;
    /**
     * Lowest positive lap time of the player, set by endRace.
     */
    private static int bestSplit;
    private static int maxSpeed;
    private int speedSum;
    private int speedSamples;
    private static Track track;
    static RaceScreen instance;
    public static int boostLevel;
    /**
     * prevSegmentPos, prevSegment and prevDrift keep the player's position and drift flag from the
     * last frame so that update can measure travel.
     */
    private static int prevSegmentPos;
    private static int prevSegment;
    private static boolean prevDrift;
    private static int totalTravel;
    private static int driftTravel;
    private static int maxDriftTravel;
    /**
     * Boost units collected; addBoost converts each 22 units into one boostLevel.
     */
    private static int boostMeter;
    private static int idleTicks;
    private static int[] positionTexts;
    /**
     * Entries 0 and 1 hold the leader's race time at the bar marks y 120 and 98; entry 2 holds the
     * player's gap to the leader.
     */
    private static int[] splitTimes;
    /**
     * While positive, update skips the split-time checks; it is set to 30 when the player reaches
     * a mark.
     */
    private static int cooldown;
    /**
     * Last y of the player's marker on the progress bar; reset sets it to 142, the bottom of the
     * bar.
     */
    private int lastY;
    private static int screenHeight;
    public static final int halfWidth;
    public static final int hudTop;
    public static final int hudBottom;
    private static int hudOffset;
    public int cameraX;
    public int cameraY;
    public int cameraZ;
    public int cameraPitch;
    public int scrollAngle;
    public int scrollDelta;
    public int pendingIndex = -1;
    public int frameCount;
    private static byte[] headerBytes;
    private Sprite background;
    public static int stageIndex;
    private static int panelX;
    private static String[] countdownLabels;
    public byte[][] wallData;
    public int[] offsetsA;
    public int[] offsetsB;
    public int[] segmentLengths;
    public int[] segmentWidths;
    public short[][] spriteTable;
    public short[] lapSprites;
    /**
     * Sine for each whole degree, scaled so the peak is about 1024; filled by initSinTable.
     */
    private static short[] sinTable;
    /**
     * 20 by 20 grid of angles in whole units, read by angleBetween.
     */
    private static byte[] atanTable;
    /**
     * fixedBits is the number of fraction bits used by fixedMul, fixedDiv and fixedSqrt; the other
     * fixed* fields are rescaled to it by setFixedShift.
     */
    private static int fixedBits = 0;
    private static int fixedMask = 0;
    private static int fixedHalf;
    private static int scoreScale;
    private static int fixedOne;
    private static int fixedTwoPi;
    private static int fixedCoefA;
    private static int fixedCoefB;
    private static int fixedCoefC;
    private static int fixedCoefD;
    /**
     * These constants have 16 fraction bits; setFixedShift writes copies at the active precision
     * into reciprocalScaled.
     */
    private static final int[] reciprocalTable;
    private static int[] reciprocalScaled;
    private static final int[] coefTable;
    private static int[] coefScaled;
    /**
     * Flag that endRace receives; update reads it after the finish delay to choose the next menu
     * screen.
     */
    private static boolean wonRace;
    private int flashTimer;
    private int flashLevel;
    
    static {
        RaceScreen.debugMode = false;
        RaceScreen.gameMode = 0;
        RaceScreen.trackIndex = 0;
        RaceScreen.raceType = 0;
        RaceScreen.unlockCount = 0;
        RaceScreen.boostLevel = 0;
        RaceScreen.boostMeter = 0;
        RaceScreen.idleTicks = 0;
        // Text ids for ranks 1 to 4, indexed by rank - 1.
        RaceScreen.positionTexts = new int[] { 37, 38, 39, 40 };
        RaceScreen.splitTimes = new int[3];
        // Screen height is read once, when the class is initialised.
        RaceScreen.screenHeight = GameCanvas.screenHeight;
        halfWidth = GameCanvas.screenWidth >> 1;
        // Screens taller than 65 pixels put the 42-pixel HUD band at the bottom, so a height of
        // 320 gives 278; shorter screens use 16.
        hudTop = 0 + ((RaceScreen.screenHeight > 65) ? (RaceScreen.screenHeight - 42) : 16);
        hudBottom = RaceScreen.hudTop + 42;
        RaceScreen.hudOffset = RaceScreen.hudTop + 5;
        RaceScreen.headerBytes = new byte[] { 5, 0, 0, 0, 0, 0 };
        RaceScreen.stageIndex = 0;
        // Left edge that centres a 54-pixel panel; a width of 240 gives 93.
        RaceScreen.panelX = GameCanvas.screenWidth - 54 >> 1;
        RaceScreen.countdownLabels = new String[] { "3", "2", "1", "GO" };
        reciprocalTable = new int[] { 43690, 26214, 18724, 14563, 11916, 10036, 9698 };
        RaceScreen.reciprocalScaled = new int[reciprocalTable.length];
        coefTable = new int[] { 10922, -182, 4 };
        RaceScreen.coefScaled = new int[coefTable.length];
        // Ends at 10 to the power 4, which is 10000.
        RaceScreen.scoreScale = 1;
        for (int i = 0; i < 4; ++i) {
            RaceScreen.scoreScale *= 10;
        }
        // Starts with 13 fraction bits; the constructor later switches to 10 through
        // initAngleTable.
        setFixedShift(13);
    }
    
    public RaceScreen() {
        // initAngleTable leaves the fixed-point precision at 10 bits, and that is the precision
        // fixedSqrt uses in update.
        initSinTable();
        initAngleTable();
        Car.raceScreen = this;
        RaceScreen.instance = this;
    }

    /**
     * Draws in layers: cleared background, track, HUD, boost meter, rank on finish, countdown
     * label, finish banner, and last the full-screen flash, so each layer covers the ones before
     * it.
     */
    public final void paint(final Graphics graphics) {
        int countdownStyle = 0;
        GameScreen.fillBackground(graphics, 0);
        // Clips to the screen height read at class initialisation while the track is drawn;
        // renderHUD widens the clip again.
        graphics.setClip(0, 0, GameCanvas.screenWidth, RaceScreen.screenHeight);
        RaceScreen.track.draw(graphics);
        this.renderHUD(graphics);
        if (this.state == 0) {
            GameScreen.drawSoftKeys(graphics, 4);
        }
        drawBoostMeter(graphics);
        // Bit 0x10 of trackFlags marks a track raced in laps; only tracks without it show the rank
        // text at the bottom once the race is finished.
        if ((GameCanvas.trackFlags[RaceScreen.trackIndex] & 0x10) == 0x0 && this.state == 3) {
            Painter.drawText(3, graphics, GameScreen.texts[31] + this.player.rank, 2, GameCanvas.screenHeight - 14 + (14 - Painter.metrics[3] >> 1), 20);
        }
        if (this.showCountdown) {
            if (this.timer < 15) {
                // Moves the label down 10 pixels per frame from the top and stops it at 60: timer
                // 14 gives 10, timer 12 gives 30, and timer 9 or lower gives 60.
                final int labelY = 60 - (60 - (15 - this.timer) * 10 > 0 ? (60 - (15 - this.timer) * 10) : 0);
                final int x = GameCanvas.centerX;
                // While the timer is still positive, label 0 is shown.
                if (this.timer > 0) {
                    GameScreen.drawFontText(graphics, 8, RaceScreen.countdownLabels[0], 7734, 15646464, x, labelY, 17);
                }
                else {
                    // Integer division truncates toward zero, so timer 0 to -14 gives step 0, -15
                    // to -29 gives -1, -30 to -44 gives -2 and -45 to -59 gives -3, picking the
                    // labels in order; update clears showCountdown at -60, before the index could
                    // reach -4.
                    final int step = this.timer / 15;
                    switch (countdownStyle) {
                        case 0: {
                            if (this.timer <= 0) {
                                GameScreen.drawFontText(graphics, 8, RaceScreen.countdownLabels[-step], 7734, 15646464, x, labelY, 17);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (step <= 0 && step > -4 && Math.abs(this.timer % 15) < 3) {
                                GameScreen.drawFontText(graphics, 8, RaceScreen.countdownLabels[-step], 7734, 15646464, x, labelY, 17);
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Text ids 37 to 40 follow 36 in the same order as positionTexts, so 36 + finishPosition
        // is the rank text.
        if (this.state == 3 && GameScreen.state == 100) {
            Painter.drawText(4, graphics, 36, GameCanvas.centerX, GameCanvas.centerY - Painter.metrics[4], 3);
            Painter.drawText(4, graphics, 36 + RaceScreen.finishPosition, GameCanvas.centerX, GameCanvas.centerY, 3);
        }
        // Fills with the colour still set on graphics and counts flashTimer down once per paint;
        // starting from 20, the state returns to 0 after 41 paints, when the timer reaches -21.
        if (this.state == 4) {
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            --this.flashTimer;
            if (this.flashTimer != 0 && this.flashTimer < -20) {
                this.state = 0;
            }
        }
    }
    
    /**
     * Rank text goes at the top left, the lap counter at the top right with the race time below
     * it, and the speed at the bottom right above the soft keys.
     */
    private void renderHUD(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Painter.drawText(6, graphics, RaceScreen.positionTexts[this.player.rank - 1], 2, 2, 20);
        // Race time is kept in frames at 15 per second, so *1000/15 gives milliseconds; 45 frames
        // become 3000 ms, shown as 0:03.00.
        Painter.drawText(7, graphics, GameScreen.texts[32] + "   " + formatTime(this.player.raceTime * 1000 / 15, true, false), GameCanvas.screenWidth - 2, 2 + Painter.metrics[3], 24);
        String s = "-/-";
        if ((GameCanvas.trackFlags[RaceScreen.trackIndex] & 0x10) != 0x0) {
            // The lap number is capped at lapCount because the player's lap goes past it on the
            // finishing frame.
            s = Math.min(this.player.lap, this.lapCount) + "/" + this.lapCount;
        }
        Painter.drawText(7, graphics, GameScreen.texts[33] + "  " + s, GameCanvas.screenWidth - 2, 2, 24);
        Painter.drawText(6, graphics, this.speed + GameScreen.texts[57], GameCanvas.screenWidth - 2, GameCanvas.screenHeight - GameScreen.getSoftKeyHeight(), 40);
    }
    
    private void addBoost(final int amount) {
        // During the starting countdown the meter is held at zero, so nothing is collected before
        // the start.
        if (this.state == 1) {
            RaceScreen.boostMeter = 0;
            return;
        }
        // Once the meter reaches 22, any extra is dropped: a meter at 20 plus 4 gives 24, which
        // becomes one more level and a meter of 0.
        if ((RaceScreen.boostMeter += amount) / 22 >= 1) {
            RaceScreen.boostMeter = 0;
            ++RaceScreen.boostLevel;
        }
    }
    
    /**
     * Draws a 66-pixel bar from y 76 to 142, at 3 pixels per unit so that 22 units fill it, and
     * one small box per boost level beside it.
     */
    private static void drawBoostMeter(final Graphics graphics) {
        graphics.setColor(10356480);
        graphics.drawRect(5, 76, 4, 66);
        graphics.setColor(65535);
        if (RaceScreen.boostMeter != 0) {
            graphics.fillRect(6, 142 - 3 * RaceScreen.boostMeter, 3, 3 * RaceScreen.boostMeter);
        }
        graphics.setColor(10356480);
        graphics.drawRect(11, 134, 4, 8);
        graphics.drawRect(11, 124, 4, 8);
        graphics.setColor(16776960);
        for (int i = 0; i < RaceScreen.boostLevel; ++i) {
            // Level i is drawn at y 142 - (8 << i) - ((i - 1) << 1) - 1, so level 0 lands at 135
            // inside the lower box and level 1 at 125 inside the upper box.
            graphics.fillRect(12, 142 - (8 << i) - (i - 1 << 1) - 1, 3, 7);
        }
    }
    
    private int computeCarY(final Car car) {
        int y;
        if ((GameCanvas.trackFlags[RaceScreen.trackIndex] & 0x10) == 0x0) {
            // Maps what is left of the track onto the 66-pixel bar, with the finish at the top:
            // trackLength 100 and segment 50 give 76 + 66 * 505 / 1000 = 109.
            y = 76 + 66 * ((this.trackLength - car.segment) * 10 + 5) / (this.trackLength * 10);
        }
        else if (car.lap > 0) {
            // Each remaining lap takes 66 / lapCount pixels: with 2 laps, lap 1, segment 50 and
            // trackLength 100, this gives 76 + 33 + max(33 * 505 / 1000, 1) = 125.
            y = 76 + (this.lapCount - car.lap) * 66 / this.lapCount + Math.max(66 / this.lapCount * ((this.trackLength - car.segment) * 10 + 5) / (this.trackLength * 10), 1);
        }
        else {
            // A car that has not yet started a lap sits at the bottom of the bar.
            y = 142;
        }
        final int max = Math.max(y, 76);
        if (car == this.player) {
            // the player's marker only moves up, and by at most 4 pixels per frame
            if (max <= this.lastY && this.lastY - max <= 4) {
                this.lastY = max;
            }
            else {
                return this.lastY;
            }
        }
        return max;
    }
    
    /**
     * Runs one frame in a fixed order: clear the slots, begin the frame on the track and on every
     * car, rank the cars, find the car close ahead, collide pairs, update the track, end the frame
     * on every car, then run the state logic, split times, boost and finish checks.
     */
    public final void update() {
        for (int i = 0; i < this.slotCount.length; ++i) {
            this.slotCount[i] = 0;
        }
        RaceScreen.track.prepareFrame();
        for (int j = 0; j < this.cars.length; ++j) {
            this.cars[j].beginFrame();
        }
        Track.tickShared();
        // Remembers which car was one place ahead before the ranks are recomputed, so that an
        // overtake can be detected below.
        int aheadIndex = -1;
        for (int k = 0; k < this.cars.length; ++k) {
            if (this.cars[k].rank == this.player.rank - 1) {
                aheadIndex = k;
                break;
            }
        }
        if (this.state != 3) {
            for (int index = 0; index < this.cars.length; ++index) {
                final Car car = this.cars[index];
                car.rank = 1;
                for (int otherIndex = 0; otherIndex < this.cars.length; ++otherIndex) {
                    if (index != otherIndex) {
                        final Car other = this.cars[otherIndex];
                        // Rank is 1 plus the number of cars ahead, meaning more laps, or the same
                        // lap and a higher segment, or the same segment and a smaller segmentPos;
                        // exact ties count for neither car, so they share a rank.
                        if (other.lap > car.lap || (other.lap == car.lap && (other.segment > car.segment || (other.segment == car.segment && other.segmentPos < car.segmentPos)))) {
                            ++car.rank;
                        }
                    }
                }
            }
            // The car that was one place ahead has now dropped behind the player, so the overtake
            // earns 4 boost units.
            if (aheadIndex != -1 && this.cars[aheadIndex].rank > this.player.rank) {
                this.addBoost(4);
            }
        }
        int nearIndex = -1;
        for (int j = 0; j < this.cars.length; ++j) {
            final Car candidate = this.cars[j];
            // Looks only at the car ranked one place ahead, in the player's segment or the next
            // one, and within laneRange sideways.
            if (candidate != this.player && candidate.rank == this.player.rank - 1 && (candidate.segment == this.player.segment || candidate.segment == Car.nextSegment(this.player.segment)) && Math.abs(candidate.lateral - this.player.lateral) <= this.player.laneRange) {
                final int dx = this.player.posX - candidate.posX;
                final int dy = this.player.posY - candidate.posY;
                // Each component is shifted down 10 bits before it is squared, which keeps the
                // product in int range; at 10 fraction bits fixedSqrt of dx*dx/1024 is about |dx|,
                // so the result is roughly the plain distance in position units.
                final int distance = fixedSqrt(dx * (dx >> 10) + dy * (dy >> 10));
                if (distance <= 49152) {
                    nearIndex = j;
                    break;
                }
            }
        }
        this.nearCarIndex = nearIndex;
        if (this.nearCarIndex != -1) {
            // Sets flag 0x200 on the player when a close car is found; it is not cleared here.
            this.player.flags |= 0x200;
        }
        // Tests each unordered pair once, and only when both cars are active and collidable.
        for (int first = 0; first < this.cars.length; ++first) {
            final Car car = this.cars[first];
            if (car.active && car.collidable) {
                for (int second = first + 1; second < this.cars.length; ++second) {
                    final Car other = this.cars[second];
                    if (other.active && other.collidable) {
                        car.collide(other);
                    }
                }
            }
        }
        RaceScreen.track.update();
        for (int index = 0; index < this.cars.length; ++index) {
            this.cars[index].endFrame();
        }
        if (this.showCountdown) {
            // On every 15th frame at or below 0, command (3, 2) plays at 0, -15 and -30 and
            // command (3, 3) at -45; positive multiples of 15 make no sound.
            if (this.timer % 15 == 0) {
                if (this.timer == -45) {
                    GameCanvas.soundCommand(3, 3);
                }
                else if (this.timer < 1) {
                    GameCanvas.soundCommand(3, 2);
                }
            }
            if (--this.timer <= -60) {
                this.showCountdown = false;
            }
        }
        if (this.state == 1) {
            // At timer 14, or when key 16 is pressed, startDelay is cleared and the timer is cut
            // to 13, so a press at 40 jumps the countdown to 13.
            if (this.timer == 14 || GameScreen.consumeKey(16)) {
                this.startDelay = 0;
                if (this.timer > 13) {
                    this.timer = 13;
                }
            }
            // The countdown ends on the same frame as showCountdown, so racing starts with state 0
            // here.
            if (this.timer == -60) {
                this.showIntro = false;
                this.state = 0;
            }
        }
        else if (this.state == 2) {
            if (this.player.lap > 0) {
                this.raceOver = false;
                this.state = 0;
            }
        }
        else if (this.state == 3 && --this.timer == 0) {
            if (RaceScreen.gameMode == 0) {
                // In game mode 0, the last track id in trackIds with wonRace false leads to screen
                // 400; every other case goes to screen 300.
                if (RaceScreen.trackIndex == GameCanvas.trackIds[GameCanvas.trackIds.length - 1] && !RaceScreen.wonRace) {
                    MenuController.setScreen(400);
                    return;
                }
                MenuController.resetTabs();
                MenuController.setScreen(300);
            }
            else {
                MenuController.resetTabs();
                MenuController.setScreen(300);
            }
            return;
        }
        // A raw speed of 12288 is shown as 200, and 6144 as 100.
        this.speed = Math.abs(this.player.speed * 200 / 12288);
        if (this.state == 0) {
            if (RaceScreen.cooldown <= 0) {
                // Finds the leader among the first three cars and stores its race time when its
                // marker is exactly at y 98 or y 120.
                for (int index = 0; index < 3; ++index) {
                    final Car car = this.cars[index];
                    if (car.rank == 1) {
                        final int carY = this.computeCarY(car);
                        if (carY == 98) {
                            RaceScreen.splitTimes[1] = car.raceTime;
                        }
                        else if (carY == 120) {
                            RaceScreen.splitTimes[0] = car.raceTime;
                        }
                        break;
                    }
                }
                // When the player's marker reaches one of the same two marks, the gap to the
                // stored leader time is kept and further checks pause for 30 frames.
                final int playerY = this.computeCarY(this.player);
                if (playerY == 98) {
                    RaceScreen.splitTimes[2] = this.player.raceTime - RaceScreen.splitTimes[1];
                    RaceScreen.cooldown = 30;
                }
                else if (playerY == 120) {
                    RaceScreen.splitTimes[2] = this.player.raceTime - RaceScreen.splitTimes[0];
                    RaceScreen.cooldown = 30;
                }
                // With no gap recorded yet, the negated race time of the player is stored instead.
                if (RaceScreen.splitTimes[2] == 0) {
                    RaceScreen.splitTimes[2] = -this.player.raceTime;
                }
            }
            if (this.speed > RaceScreen.maxSpeed) {
                RaceScreen.maxSpeed = this.speed;
            }
            this.speedSum += this.speed;
            ++this.speedSamples;
            if (RaceScreen.prevSegment != -1) {
                int travel;
                if (this.player.segment == RaceScreen.prevSegment) {
                    // Within one segment, travel is how far segmentPos has dropped since the last
                    // frame.
                    travel = RaceScreen.prevSegmentPos - this.player.segmentPos;
                }
                else {
                    // After a segment change, a segment counts as 32768 units: a previous position
                    // of 1000 and a new one of 30000 give 1000 + 2768 = 3768.
                    travel = RaceScreen.prevSegmentPos + (32768 - this.player.segmentPos);
                }
                final int previousTravel = RaceScreen.totalTravel;
                RaceScreen.totalTravel += travel;
                // Each time totalTravel crosses another multiple of 245760, which is 7.5 segments
                // of 32768, one boost unit is added, unless the player is penalized or already has
                // 2 levels.
                if (!this.player.penalized && RaceScreen.boostLevel < 2 && previousTravel / 245760 + 1 <= RaceScreen.totalTravel / 245760) {
                    this.addBoost(1);
                }
                if (this.player.drifting) {
                    final int previousDrift = RaceScreen.driftTravel;
                    RaceScreen.driftTravel += travel;
                    // Drifting also adds 2 units for each 61440 of drift travel, under the same
                    // conditions.
                    if (!this.player.penalized && RaceScreen.boostLevel < 2 && previousDrift / 61440 + 1 <= RaceScreen.driftTravel / 61440) {
                        this.addBoost(2);
                    }
                }
                else {
                    // When a drift ends, its length is kept if it is the longest so far, and the
                    // drift counter starts again.
                    if (RaceScreen.prevDrift) {
                        if (RaceScreen.driftTravel > RaceScreen.maxDriftTravel) {
                            RaceScreen.maxDriftTravel = RaceScreen.driftTravel;
                        }
                        RaceScreen.driftTravel = 0;
                    }
                }
            }
            // The first frame after reset measures from segment 0 and position 0, because reset
            // sets these fields to zero.
            RaceScreen.prevSegmentPos = this.player.segmentPos;
            RaceScreen.prevSegment = this.player.segment;
            RaceScreen.prevDrift = this.player.drifting;
            if (this.lapCount > 0) {
                // Without the lap flag, a non-negative segment ends the race and a negative one
                // starts the flash; lap tracks end once the player's lap goes past lapCount.
                if ((GameCanvas.trackFlags[RaceScreen.trackIndex] & 0x10) == 0x0) {
                    if (this.player.segment >= 0) {
                        this.onRaceEnd();
                    }
                    else if (this.player.segment < 0) {
                        this.startFlash(0);
                    }
                }
                else if (this.player.lap >= this.lapCount + 1) {
                    this.onRaceEnd();
                }
            }
        }
    }
    
    public final void loadTrack() throws IOException {
        final int trackIndex = RaceScreen.trackIndex;
        final int raceType = RaceScreen.raceType;
        // Rebuilds only when the track or race type has changed since the last load, or when
        // zoneIndex is not 0; otherwise only reset runs.
        if (this.loadedTrack != trackIndex || this.loadedMode != raceType || this.zoneIndex != 0) {
            // Drops the previous race's data first, but only if something was loaded.
            if (this.loadedTrack != -1 || this.loadedMode != -1) {
                this.unload();
            }
            GameScreen.waitFrame();
            RaceScreen.track = new Track();
            GameScreen.waitFrame();
            GameScreen.waitFrame();
            ResourceLoader.prepare(65537);
            GameScreen.waitFrame();
            RaceScreen.track.setup(RaceScreen.trackIndex, raceType);
            GameScreen.waitFrame();
            final DataInputStream inputStream;
            // Lap tracks use 2 laps; all other tracks use 1.
            if ((GameCanvas.trackFlags[RaceScreen.trackIndex] & 0x10) != 0x0) {
                this.lapCount = 2;
            }
            else {
                this.lapCount = 1;
            }
            this.checkpointHit = new boolean[4];
            for (int index = 0; index < this.checkpointHit.length; ++index) {
                this.checkpointHit[index] = false;
            }
            this.zoneIndex = 0;
            GameScreen.waitFrame();
            // The player is added first and stays at cars[0]; reset takes the AI cars from cars[1]
            // and cars[2].
            this.player = RaceScreen.track.createCar(0, true);
            this.addCar(this.player);
            GameScreen.waitFrame();
            // Race types 3 and 5 add two AI cars, each of type nextRandomAbs(2) + 1.
            if (raceType == 3 || raceType == 5) {
                for (int index = 0; index < 2; ++index) {
                    final int carType = GameScreen.nextRandomAbs(2) + 1;
                    this.addCar(RaceScreen.track.createCar(carType, false));
                }
            }
            GameScreen.waitFrame();
            for (int index = 0; index < this.cars.length; ++index) {
                final Car car = this.cars[index];
                if (car != this.player) {
                    car.initAi();
                    // AI cars use the player's laneRange, which update also applies when it looks
                    // for a close car.
                    car.laneRange = this.player.laneRange;
                }
            }
            System.gc();
            GameScreen.waitFrame();
            Track.loadShared();
            System.gc();
            GameScreen.waitFrame();
            this.background = new Sprite("bg" + RaceScreen.stageIndex + "_0.png");
            GameScreen.waitFrame();
            final int levelId = GameCanvas.levelFiles[trackIndex];
            // The level file starts with a short point count; each point has two ints and three
            // unsigned bytes, and the rest of the stream is read by track.read.
            inputStream = new DataInputStream(ResourceLoader.openStream("L" + levelId));
            GameScreen.waitFrame();
            this.trackLength = inputStream.readShort();
            this.trackX = new int[this.trackLength];
            this.trackY = new int[this.trackLength];
            this.spriteX = new short[this.trackLength];
            this.spriteY = new short[this.trackLength];
            this.spriteFlags = new byte[this.trackLength];
            for (int index = 0; index < this.trackLength; ++index) {
                this.trackX[index] = inputStream.readInt();
                this.trackY[index] = inputStream.readInt();
                // Sprite offsets are stored for a 240 by 320 screen and scaled to the real one, so
                // a byte of 120 becomes 88 on a screen 176 pixels wide.
                this.spriteX[index] = (short)(inputStream.read() * GameCanvas.screenWidth / 240);
                this.spriteY[index] = (short)(inputStream.read() * GameCanvas.screenHeight / 320);
                this.spriteFlags[index] = (byte)inputStream.read();
            }
            GameScreen.waitFrame();
            RaceScreen.track.read(inputStream);
            inputStream.close();
            ResourceLoader.release();
            GameScreen.waitFrame();
            this.slotCount = new byte[20];
            this.slots = new Car[10][7];
            // Reference engine speed used by updateEngine: the car's top speed times its highest
            // gear ratio.
            this.maxRpm = this.player.topSpeed() * this.player.gearRatios[this.player.gearRatios.length - 1];
            this.loadedTrack = trackIndex;
            this.loadedMode = raceType;
            GameScreen.waitFrame();
            this.effects = new Effect[20];
            GameScreen.waitFrame();
        }
        // Runs on every call, even when nothing was rebuilt.
        this.reset();
    }

    /**
     * Steps a discrete oscillator one degree at a time over the first quarter turn: position peaks
     * at about the starting velocity of 58368, so each value position / 57 peaks at about 1024,
     * and 57 steps per radian make 90 steps a quarter turn.
     */
    private static void initSinTable() {
        RaceScreen.sinTable = new short[360];
        int velocity = 58368;
        int position = 0;
        for (int i = 0; i <= 90; ++i) {
            final int value = position / 57;
            RaceScreen.sinTable[i] = (short)value;
            velocity -= value;
            position += velocity / 57;
        }
        // Degrees 91 to 180 mirror degrees 89 down to 0.
        for (int j = 1; j <= 90; ++j) {
            RaceScreen.sinTable[j + 90] = RaceScreen.sinTable[90 - j];
        }
        // Degrees 181 to 359 are the negated values of degrees 1 to 179.
        for (int k = 1; k < 180; ++k) {
            RaceScreen.sinTable[k + 180] = (short)(-RaceScreen.sinTable[k]);
        }
    }
    
    public static int sin(int degrees) {
        // Wraps the angle into 0 to 359: 720 gives 0, -30 gives 330, and -400 becomes -40 and then
        // 320; -360 is not below -360, so it just becomes 0.
        if (degrees >= 360) {
            degrees %= 360;
        }
        else if (degrees < 0) {
            if (degrees < -360) {
                degrees %= 360;
            }
            degrees += 360;
        }
        return RaceScreen.sinTable[degrees];
    }
    
    public static int cos(int degrees) {
        // Cosine reads the sine table 90 degrees further on, and then wraps the angle the same way
        // as sin.
        degrees += 90;
        if (degrees >= 360) {
            degrees %= 360;
        }
        else if (degrees < 0) {
            if (degrees < -360) {
                degrees %= 360;
            }
            degrees += 360;
        }
        return RaceScreen.sinTable[degrees];
    }
    
    /**
     * Sets 10 fraction bits and does not restore the previous precision, so that setting stays in
     * force after the constructor.
     */
    private static void initAngleTable() {
        setFixedShift(10);
        RaceScreen.atanTable = new byte[400];
        int index = 0;
        for (int i = 0; i < 20; ++i) {
            for (int j = 0; j < 20; ++j) {
                // Row i and column j give the ratio (i + 1) / (j + 1) at 10 fraction bits: i = 0
                // and j = 1 give 512.
                final int ratio = (i + 1 << 10) / (j + 1);
                // Turns the ratio r into r / sqrt(1 + r * r), a value between 0 and 1.
                final int sine = fixedDiv(ratio, fixedSqrt(RaceScreen.fixedOne + fixedMul(ratio, ratio)));
                final boolean negative = sine < 0;
                int absSine = negative ? (-sine) : sine;
                final int root = fixedSqrt(RaceScreen.fixedOne - absSine);
                final int poly1 = fixedMul(RaceScreen.fixedCoefA, absSine) + RaceScreen.fixedCoefB;
                final int poly2 = fixedMul(poly1, absSine) - RaceScreen.fixedCoefC;
                final int poly3 = fixedMul(poly2, absSine) + RaceScreen.fixedCoefD;
                // Subtracts sqrt(1 - x) times a cubic in x from half of fixedTwoPi to get an
                // angle, then converts it to whole units with fixedHalf.
                int angle = RaceScreen.fixedTwoPi / 2 - fixedMul(root, poly3);
                if (negative) {
                    angle = -angle;
                }
                int degrees = fixedMul(angle, RaceScreen.fixedHalf);
                // Adds 5 before dropping the 10 fraction bits, and stores the result as a byte.
                RaceScreen.atanTable[index] = (byte)(degrees + 5 >> 10);
                ++index;
            }
        }
    }
    
    private static void setFixedShift(final int fixedBits) {
        // Precisions outside 0 to 13 are ignored, and the current settings stay.
        if (fixedBits > 13 || fixedBits < 0) {
            return;
        }
        RaceScreen.fixedBits = fixedBits;
        // The constants are written with 16 fraction bits and shifted down to the chosen
        // precision; at 10 bits each one is shifted right by 6 and fixedOne is 1024.
        RaceScreen.fixedTwoPi = 205887 >> 16 - RaceScreen.fixedBits;
        RaceScreen.fixedOne = 1 << RaceScreen.fixedBits;
        RaceScreen.fixedCoefA = -1228 >> 16 - RaceScreen.fixedBits;
        RaceScreen.fixedCoefB = 4866 >> 16 - RaceScreen.fixedBits;
        RaceScreen.fixedCoefC = 13901 >> 16 - RaceScreen.fixedBits;
        RaceScreen.fixedCoefD = 102939 >> 16 - RaceScreen.fixedBits;
        for (int i = 0; i < RaceScreen.reciprocalTable.length; ++i) {
            RaceScreen.reciprocalScaled[i] = RaceScreen.reciprocalTable[i] >> 16 - RaceScreen.fixedBits;
        }
        for (int j = 0; j < RaceScreen.coefTable.length; ++j) {
            RaceScreen.coefScaled[j] = RaceScreen.coefTable[j] >> 16 - RaceScreen.fixedBits;
        }
        RaceScreen.fixedMask = RaceScreen.fixedOne - 1;
        // This must come after fixedBits is set, because fixedDiv reads the new precision.
        RaceScreen.fixedHalf = fixedDiv(180 << RaceScreen.fixedBits, RaceScreen.fixedTwoPi);
    }
    
    // fixed-point division with the current number of fraction bits
    private static int fixedDiv(int dividend, int divisor) {
        // A zero dividend returns 0, and a zero divisor saturates to the largest value with the
        // dividend's sign.
        if (dividend == 0) {
            return 0;
        }
        if (divisor == 0) {
            if (dividend < 0) {
                return Integer.MIN_VALUE + 1;
            }
            return Integer.MAX_VALUE;
        }
        else {
            boolean negativeDividend = false;
            boolean negativeDivisor = false;
            if (dividend < 0) {
                negativeDividend = true;
                dividend = -dividend;
            }
            if (divisor < 0) {
                negativeDivisor = true;
                divisor = -divisor;
            }
            int leadingShift = 0;
            int trailingShift = 0;
            // Shifts the dividend up until bit 30 is set and strips trailing zero bits from the
            // divisor, so the integer quotient keeps as many bits as possible.
            while ((dividend & 1 << 30 - leadingShift) == 0x0) {
                ++leadingShift;
            }
            while ((divisor & 1 << trailingShift) == 0x0) {
                ++trailingShift;
            }
            // Both shifts scaled the quotient up by 2^(leadingShift + trailingShift), so the final
            // shift puts it back at fixedBits: at 10 bits, 2048 / 1024 gives (2048 << 19) / 1 and
            // then >> 19, which is 2048, or 2.0.
            final int shift = RaceScreen.fixedBits - (leadingShift + trailingShift);
            int result = (dividend << leadingShift) / (divisor >> trailingShift);
            if (shift > 0) {
                result <<= shift;
            }
            else {
                result >>= -shift;
            }
            if (negativeDividend ^ negativeDivisor) {
                result = -result;
            }
            return result;
        }
    }
    
    // fixed-point multiplication split into whole and fraction parts to avoid overflow
    private static int fixedMul(int left, int right) {
        if (left == 0 || right == 0) {
            return 0;
        }
        boolean negativeLeft = false;
        boolean negativeRight = false;
        if (left < 0) {
            negativeLeft = true;
            left = -left;
        }
        if (right < 0) {
            negativeRight = true;
            right = -right;
        }
        // Splits each operand into whole and fraction parts and adds the four partial products: at
        // 10 bits, 1536 * 2048 gives (1 * 2 << 10) + 512 * 2 + 0 + 0 = 3072, or 3.0.
        int result = (left >> RaceScreen.fixedBits) * (right >> RaceScreen.fixedBits) << RaceScreen.fixedBits;
        result += (left & RaceScreen.fixedMask) * (right >> RaceScreen.fixedBits);
        result += (left >> RaceScreen.fixedBits) * (right & RaceScreen.fixedMask);
        result += ((left & RaceScreen.fixedMask) * (right & RaceScreen.fixedMask) >> RaceScreen.fixedBits);
        if (negativeLeft ^ negativeRight) {
            result = -result;
        }
        return result;
    }
    
    /**
     * Newton's method: starts from (value + 1) / 2 and runs 8 rounds of averaging the estimate
     * with value / estimate. At 10 bits, 4096 (4.0) goes 2560, 2099 and then on toward 2048; for 0
     * the estimate only halves, ending at 2.
     */
    public static int fixedSqrt(final int value) {
        int estimate = value + RaceScreen.fixedOne >> 1;
        for (int i = 0; i < 8; ++i) {
            estimate = estimate + fixedDiv(value, estimate) >> 1;
        }
        return estimate;
    }
    
    /**
     * Gives the angle from the second point to the first in degrees: points on an axis get 0, 90,
     * 180 or 270 directly, and the rest use the quadrant's base angle plus an atanTable entry.
     */
    public static int angleBetween(final int x1, final int y1, final int x2, final int y2) {
        boolean positiveX = true;
        boolean positiveY = true;
        final int dx = x1 - x2;
        final int dy = y1 - y2;
        if (dx == 0) {
            if (dy >= 0) {
                return 0;
            }
            return 180;
        }
        else {
            if (dy == 0) {
                if (dx >= 0) {
                    return 270;
                }
                return 90;
            }
            else {
                if (dy < 0) {
                    positiveY = false;
                }
                if (dx < 0) {
                    positiveX = false;
                }
                final int absX = Math.abs(dx);
                final int absY = Math.abs(dy);
                final int sum = absX + absY;
                // Each axis is bucketed by its share of |dx| + |dy|; both are nonzero here, so
                // each index stays between 0 and 19: dx = -3 and dy = 1 give column 15 and row 5.
                final int column = absX * 20 / sum;
                final int row = absY * 20 / sum;
                // Each quadrant picks its base angle and whether row or column selects the table
                // row.
                if (!positiveX && positiveY) {
                    return RaceScreen.atanTable[column * 20 + row];
                }
                if (!positiveX) {
                    return 90 + RaceScreen.atanTable[row * 20 + column];
                }
                if (!positiveY) {
                    return 180 + RaceScreen.atanTable[column * 20 + row];
                }
                return 270 + RaceScreen.atanTable[row * 20 + column];
            }
        }
    }
    
    /**
     * Zero or negative frame counts show the placeholder; other times are always shown with
     * minutes, at 15 frames per second.
     */
    public static String formatLapTime(final int frames, final boolean showMinutes) {
        if (frames <= 0) {
            return "-:--.--";
        }
        return formatTime(frames * 1000 / 15, true, false);
    }
    
    private void onRaceEnd() {
        // In game mode 0, first place calls endRace(false) and, outside the demo, unlocks the next
        // track; any other place calls endRace(true). Race type 5 passes whether the player's rank
        // is above 1, and all other races pass false.
        if (RaceScreen.gameMode == 0) {
            if (this.player.rank != 1) {
                this.endRace(true);
            }
            else {
                this.endRace(false);
                if (!DemoScreen.isDemo()) {
                    final int unlockId = GameCanvas.nextTrack[RaceScreen.trackIndex];
                    if (MenuController.isLocked(unlockId)) {
                        MenuController.unlock(unlockId, false);
                        // Moves the menu selection forward by one, clamped to the last index of
                        // trackIds.
                        MenuController.lastSelected = ++MenuController.lastSelected > GameCanvas.trackIds.length - 1 ? (GameCanvas.trackIds.length - 1) : MenuController.lastSelected;
                    }
                }
            }
        }
        else if (RaceScreen.raceType == 5) {
            this.endRace(this.player.rank > 1);
        }
        else {
            this.endRace(false);
        }
    }
    
    /**
     * Sets state 3 with a 45-frame delay, which is 3000 ms in formatTime's terms, and records the
     * finishing rank and race time.
     */
    private void endRace(final boolean wonRace) {
        this.state = 3;
        this.raceOver = true;
        RaceScreen.wonRace = wonRace;
        this.timer = 45;
        RaceScreen.finishPosition = this.player.rank;
        // Starts from the first lap time even if it is 0, and then takes any smaller positive lap
        // time.
        RaceScreen.bestSplit = this.player.lapTimes[0];
        for (int i = 1; i < this.player.lapTimes.length; ++i) {
            if (RaceScreen.bestSplit > this.player.lapTimes[i] && this.player.lapTimes[i] > 0) {
                RaceScreen.bestSplit = this.player.lapTimes[i];
            }
        }
        RaceScreen.finishScore = this.player.raceTime;
        if (wonRace) {
            GameCanvas.soundCommand(3, 7);
        }
        else {
            GameCanvas.soundCommand(3, 6);
        }
    }
    
    /**
     * Clears the boost and drift counters, restarts the countdown in state 1 at timer 67, and puts
     * the cars on the grid.
     */
    public final void reset() {
        this.frameCount = 0;
        RaceScreen.boostLevel = 0;
        RaceScreen.prevSegmentPos = 0;
        RaceScreen.prevSegment = 0;
        RaceScreen.prevDrift = false;
        RaceScreen.totalTravel = 0;
        RaceScreen.driftTravel = 0;
        RaceScreen.maxDriftTravel = 0;
        RaceScreen.boostMeter = 0;
        this.launching = true;
        this.targetRpm = 0;
        this.gearIndex = 0;
        this.lastY = 142;
        this.effectCount = 0;
        this.player.reset();
        for (int i = 0; i < this.cars.length; ++i) {
            this.cars[i].reset();
        }
        this.timer = 67;
        this.showIntro = true;
        this.showCountdown = true;
        this.raceOver = false;
        this.state = 1;
        maxSpeed = (this.speedSum = (this.speedSamples = 0));
        this.speed = 0;
        this.penalty = 0;
        if (this.state == 2) {
            this.player.placeAt(this.trackLength - 15, 0);
            this.player.settle();
        }
        else if (RaceScreen.raceType == 3 || RaceScreen.raceType == 5) {
            if ((GameCanvas.trackFlags[RaceScreen.trackIndex] & 0x10) != 0x0) {
                // Race types 3 and 5 on lap tracks start near the end of the track list: the
                // player at trackLength - 4, the first AI car at trackLength - 2 on the other
                // side, and the second at trackLength - 3. When tabOrder[0] is 0, the second AI
                // car takes trackLength - 4 and the player moves to trackLength - 3.
                this.player.placeAt(this.trackLength - 2 - 2, 15);
                for (int i = 0; i < 2; ++i) {
                    final Car car = this.cars[i + 1];
                    if (i > 0 && 0 == MenuController.tabOrder[0]) {
                        car.placeAt(this.trackLength - 2 - 2, 15);
                        this.player.placeAt(this.trackLength - 2 - 1, 15);
                    }
                    else if (0 == (i & 0x1)) {
                        car.placeAt(this.trackLength - 2, -15);
                    }
                    else {
                        car.placeAt(this.trackLength - 2 - 1, 15);
                    }
                }
            }
            else {
                // On tracks without laps the AI cars start at segment 1, one on each side, cannot
                // collide, and start on lap 1, with the player at segment 0.
                for (int i = 0; i < 2; ++i) {
                    final Car car = this.cars[i + 1];
                    car.collidable = false;
                    car.lap = 1;
                    if (0 == (i & 0x1)) {
                        car.placeAt(1, -15);
                    }
                    else {
                        car.placeAt(1, 15);
                    }
                }
                this.player.lap = 1;
                this.player.placeAt(0, 0);
            }
        }
        else if ((GameCanvas.trackFlags[RaceScreen.trackIndex] & 0x10) != 0x0) {
            // Single-car lap races start the player two segments before the end of the point list.
            this.player.placeAt(this.trackLength - 2, 0);
        }
        else {
            this.player.lap = 1;
            this.player.placeAt(0, 0);
        }
        GameScreen.clearInput();
        // One update computes ranks, slots and speed before the first paint.
        this.update();
    }
    
    public final void unload() {
        // Setting both markers to -1 makes the next loadTrack rebuild everything.
        this.loadedTrack = -1;
        this.loadedMode = -1;
        this.trackX = null;
        this.trackY = null;
        this.spriteY = null;
        this.spriteX = null;
        this.spriteFlags = null;
        this.effectA = null;
        this.effectB = null;
        for (int i = 0; i < this.cars.length; ++i) {
            this.cars[i] = null;
        }
        this.player = null;
        this.cars = new Car[0];
        this.effects = null;
        this.effectCount = 0;
        this.wallData = null;
        this.segmentLengths = null;
        this.segmentWidths = null;
        this.offsetsA = null;
        this.offsetsB = null;
        this.background = null;
        this.slotCount = null;
        this.slots = null;
        this.effects = null;
        this.checkpointHit = null;
        // track.release runs on the static track, and then garbage collection is requested.
        RaceScreen.track.release();
        System.gc();
    }
    
    /**
     * Formats milliseconds as m:ss.hh, with seconds and hundredths padded to two digits and
     * minutes left unpadded: 61000 gives 1:01.00.
     */
    private static String formatTime(final int millis, final boolean showMinutes, final boolean unused) {
        final int hundredths = millis / 10;
        final int totalSeconds = hundredths / 100;
        final int fraction = hundredths - totalSeconds * 100;
        final int minutes = totalSeconds / 60;
        final int seconds = totalSeconds - minutes * 60;
        final StringBuffer sb = new StringBuffer();
        if (showMinutes) {
            sb.append(minutes);
            sb.append(':');
        }
        if (seconds < 10) {
            sb.append(0);
        }
        sb.append(seconds);
        sb.append('.');
        if (fraction < 10) {
            sb.append(0);
        }
        sb.append(fraction);
        return sb.toString();
    }
    
    private void addCar(final Car car) {
        // Copies the array into one a single element longer, so every car added costs a full copy.
        final Car[] cars = new Car[this.cars.length + 1];
        System.arraycopy(this.cars, 0, cars, 0, this.cars.length);
        cars[this.cars.length] = car;
        this.cars = cars;
    }
    
    /**
     * Draws a random index below i. A locked pick is replaced by index i - 1 when that track is
     * unlocked; otherwise the range shrinks by one and it draws again. locked is indexed by track
     * id, not by position in trackIds.
     */
    public static int pickTrack(final boolean[] locked) {
        int pick = -1;
        int i = GameCanvas.trackIds.length;
        while (i > 0) {
            pick = GameScreen.nextRandomAbs(i);
            if (locked[GameCanvas.trackIds[pick]] && !locked[GameCanvas.trackIds[i - 1]]) {
                pick = i - 1;
                break;
            }
            if (!locked[GameCanvas.trackIds[pick]]) {
                break;
            }
            --i;
        }
        return GameCanvas.trackIds[pick];
    }
    
    public final void addEffect(final Effect effect) {
        // Holds at most 20 effects; any more are dropped without notice.
        if (this.effectCount < 20) {
            this.effects[this.effectCount++] = effect;
        }
    }
    
    // keeps each slot sorted by descending depth
    public final void insertCar(final Car car, final int slot) {
        // The new car goes before the first stored car with a smaller depth, so cars with equal
        // depth keep their order of arrival.
        final int count = this.slotCount[slot];
        for (int i = 0; i < count; ++i) {
            if (car.depth > this.slots[slot][i].depth) {
                System.arraycopy(this.slots[slot], i, this.slots[slot], i + 1, count - i);
                this.slots[slot][i] = car;
                ++this.slotCount[slot];
                return;
            }
        }
        this.slots[slot][this.slotCount[slot]++] = car;
    }
    
    public final void updateEngine() {
        // Gear is chosen against maxRpm: with maxRpm 1000, the gear goes up once the engine speed
        // passes 1050 and a higher gear exists, and down one gear when the lower gear would stay
        // under 1000.
        this.targetRpm = this.player.speed * this.player.gearRatios[this.gearIndex];
        if (this.targetRpm > this.maxRpm + this.maxRpm / 20) {
            if (this.gearIndex < this.player.gearRatios.length - 1) {
                this.gearIndex++;
                this.targetRpm = this.player.speed * this.player.gearRatios[this.gearIndex];
            }
        }
        else if (this.gearIndex >= 1) {
            final int lowerRpm = this.player.speed * this.player.gearRatios[this.gearIndex - 1];
            if (lowerRpm < this.maxRpm) {
                this.targetRpm = lowerRpm;
                --this.gearIndex;
            }
        }
        // During the intro or the launch, moving sets flag 0x1000, and the launch ends once the
        // computed speed reaches 80% of maxRpm; the target then alternates between maxRpm and 90
        // plus nextRandomAbs(5) percent of it.
        if (this.showIntro || this.launching) {
            if (this.player.speed > 0) {
                this.player.flags |= 0x1000;
                if (this.targetRpm >= this.maxRpm * 80 / 100) {
                    this.launching = false;
                }
            }
            if (this.targetRpm == this.maxRpm) {
                this.targetRpm = this.maxRpm * (GameScreen.nextRandomAbs(5) + 90) / 100;
            }
            else {
                this.targetRpm = this.maxRpm;
            }
        }
    }
    
    public final void removeDoneEffects() {
        // Walks backwards so that shifting later entries down never skips an effect that has not
        // been checked; each effect is updated before it is tested.
        for (int i = this.effectCount - 1; i >= 0; --i) {
            final Effect effect = this.effects[i];
            effect.update();
            if (effect.ended && effect.removable) {
                this.effects[i] = null;
                for (int j = i; j < this.effectCount; ++j) {
                    // The last of the 20 places has no successor, so it is cleared instead of
                    // copied.
                    if (j == 19) {
                        this.effects[j] = null;
                    }
                    else {
                        this.effects[j] = this.effects[j + 1];
                    }
                }
                --this.effectCount;
            }
        }
    }
    
    public static Effect loadEffect(final String s, final int anim) {
        Effect effect;
        // Any exception during loading or frame preparation gives null, so callers must check for
        // null.
        try {
            effect = new Effect(s, anim);
            if (anim != 0) {
                for (int i = 0; i < effect.frames.length; ++i) {
                    effect.frames[i].prepare();
                }
            }
        }
        catch (Exception ex) {
            // Frames are prepared only when anim is not 0.
            return null;
        }
        return effect;
    }
    
    public final void startFlash(final int flashLevel) {
        // flashTimer starts at 20, and paint counts it down.
        this.state = 4;
        this.flashTimer = 20;
        this.flashLevel = flashLevel;
    }
    
    public final void drawBackground(final Graphics graphics) {
        int top = GameCanvas.horizonTops[RaceScreen.stageIndex];
        // The horizon is kept below the two HUD text lines: a font height of 12 gives a minimum of
        // (2 + 12) << 1 = 28.
        final int minTop = 2 + Painter.metrics[3] << 1;
        if (top < minTop) {
            top = minTop;
        }
        graphics.setColor(GameCanvas.skyColors[RaceScreen.stageIndex]);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, top);
        this.drawScrolling(this.background, graphics, GameCanvas.screenWidth, top);
        graphics.setColor(GameCanvas.groundColors[RaceScreen.stageIndex]);
        // Ground fills everything below the background strip.
        graphics.fillRect(0, this.background.height + top, GameCanvas.screenWidth, GameCanvas.screenHeight - this.background.height - top);
    }
    
    // tiles the sprite across the screen, shifted by the current scroll angle
    private void drawScrolling(final Sprite sprite, final Graphics graphics, final int width, final int y) {
        // Counts enough tiles to cover the width: a width of 240 and tiles 100 wide give 3, a span
        // of 300 and 853 per degree at 10 fraction bits.
        int count = width / sprite.width;
        if (width % sprite.width != 0) {
            ++count;
        }
        final int span = count * sprite.width;
        final int perDegree = (span << 10) / 360;
        // Scroll angle 90 shifts the tiles by 853 * 90 >> 10 = 74, so they are drawn at -74, 26,
        // 126 and 226; the loop stops at the screen width, not at the width parameter.
        for (int x = -(perDegree * this.scrollAngle >> 10) % sprite.width; x < GameCanvas.screenWidth; x += sprite.width) {
            sprite.draw(graphics, x, y);
        }
    }
    
}
