/*
 * Chooses where the gun points and when it fires, once per tick. In melee it defers to a single
 * play-it-forward gun. In duel it runs every gun in the list, scores each with virtual bullets,
 * and aims with whichever has the most virtual hits on the nearest bot. onTick drives the work in
 * order: it clears cached virtual shots, moves our origin to the predicted next position, advances
 * existing virtual bullets, builds a new wave and fresh angles in duel, then turns the gun and
 * fires. Waves stay until they pass the enemy, when each wave gun logs them; virtual bullets and
 * fire counts are committed only on ticks where a real bullet leaves the gun, and init must run
 * first to create the lists.
 */
package catcat20.core.gun;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.core.gun.perceptual.AntiSurferFirstShot;
import catcat20.core.gun.pif.PlayItForward;
import catcat20.core.gun.waveGun.GunWave;
import catcat20.core.gun.waveGun.WaveGun;
import catcat20.core.gun.waveGun.formula.AntiSurferGunFormula;
import catcat20.core.gun.waveGun.formula.GunKNNModel;
import catcat20.core.move.Surfing;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.MovementPredictor;
import catcat20.core.utils.PreciseWallSmooth;
import catcat20.core.utils.ShadowBullet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.Rules;
import robocode.TeamRobot;
import robocode.util.Utils;

/**
 * State is split: the melee gun, first-shot gun, real-bullet list and best-gun fields are static,
 * while waves, virtual bullets, cache and power totals are instance fields; init recreates the
 * lists, including the static realBullets, and zeroes the totals.
 */
public class LambdaGun {

    // Robot connection
    public TeamRobot _robot;

    /**
     * The gun for melee scenarios
     */
    public static PlayItForward meleeGun;

    /**
     * Gun used for the early shots of the first round.
     */
    public static AntiSurferFirstShot firstShotGun;

    // Maintain lists of bullets
    public static ArrayList<ShadowBullet> realBullets;
    /**
     * Duel waves still in flight; updateWave widens their guess-factor bounds while they cross the
     * enemy and hands them to every wave gun once they have passed.
     */
    public ArrayList<GunWave> waves;
    /**
     * All the guns that fire virtual bullets. In duel, the gun with the most
     * virtual hits is used.
     */
    public ArrayList<Gun> guns;
    /**
     * The subset of guns that are wave guns; only these receive each new wave through setWave and
     * log passed waves, while the play-it-forward gun is in guns only.
     */
    public ArrayList<WaveGun> waveGuns;

    // Gun result
    public double duelLostPower = 0;
    /**
     * Energy totals: lost sums the power of real bullets fired, get sums the hit bonus counted in
     * onBulletHit, split by whether more than one opponent remained.
     */
    public double duelGetPower = 0;
    public double meleeLostPower = 0;
    public double meleeGetPower = 0;

    /**
     * Origin for waves, virtual bullets and distance checks; onTick sets it to the position
     * surfing predicts for next tick, which is where the next bullet leaves from.
     */
    public Point2D.Double _myPos;

    /**
     * The gun with the most virtual hits in duel mode.
     */
    public static Gun currentBestGun;
    /**
     * Best gun as chosen at the end of the previous tick; duel compares against it so the switch
     * message prints only when the choice changes.
     */
    public static Gun previousBestGun;

    /**
     * Angle produced this tick by the current best gun, used by onTick when no other aiming rule
     * applies.
     */
    public double duelCurrentBestAngle;

    /**
     * Maintain a list of virtual bullets to visualize them and determine which gun
     * is the most performant.
     */
    public ArrayList<VirtualBullet> virtualBullets;

    /**
     * Cache bullets from all guns, to add to gun only when the real gun is used.
     */
    public ArrayList<VirtualBullet> vbCache;

    /**
     * The main wave gun is added first, so it is picked when no gun has more hits than it, because
     * selection keeps the earlier gun on ties. meleeGun is a separate PlayItForward instance from
     * the one placed in guns.
     */
    public LambdaGun(TeamRobot _robot) {
        this._robot = _robot;
        meleeGun = new PlayItForward(_robot);
        firstShotGun = new AntiSurferFirstShot(_robot);

        // Add gun. This list is used to fire every gun, but only the current best gun
        // generate the angle.
        guns = new ArrayList<>();
        waveGuns = new ArrayList<>();

        WaveGun mainGun = new WaveGun(_robot, Color.red, "Main Gun", false);
        guns.add(mainGun);
        waveGuns.add(mainGun);

        // Anti-surfer gun.
        WaveGun asGun = new WaveGun(_robot, Color.blue, "AntiSurfer Gun", true);
        guns.add(asGun);
        waveGuns.add(asGun);

        // Play it forward gun.
        PlayItForward playItForwardGun = new PlayItForward(_robot);
        guns.add(playItForwardGun);

        currentBestGun = guns.get(0);
    }

    /**
     * Per-round reset: takes our current position, recreates the bullet, wave and cache lists,
     * zeroes the power totals and initialises the melee gun and every listed gun; the virtual hit
     * counts kept on each Bot are not touched here.
     */
    public void init() {
        _myPos = new Point2D.Double(_robot.getX(), _robot.getY());

        realBullets = new ArrayList<>();
        virtualBullets = new ArrayList<>();
        vbCache = new ArrayList<>();
        waves = new ArrayList<>();

        duelLostPower = 0;
        duelGetPower = 0;
        meleeLostPower = 0;
        meleeGetPower = 0;
        meleeGun.init();

        for (Gun gun : guns) {
            gun.init();
        }
        System.out.println("Using: " + currentBestGun.getLabel());
    }

    // To avoid creating multiple Instances of Rectangle2D.Double within updateVirtualBullet()
    Rectangle2D.Double rect = new Rectangle2D.Double();

    /**
     * Move the virtual bullets to see if they hit an enemy.
     */
    public void updateVirtualBullet() {
        long time = _robot.getTime();
        Graphics2D g = _robot.getGraphics();

        // Each bullet is projected to next tick, drawn as a 4-pixel dot in its gun's colour, and
        // tested against a square of side 2*BOT_HALFSIZE centred on its target's current position.
        for (int i = 0; i < virtualBullets.size(); i++) {

            VirtualBullet bullet = virtualBullets.get(i);

            Point2D.Double pos = bullet.simulatePos(time + 1);

            // paint
            g.setColor(bullet.gun.getColor());
            int radius = 2;
            g.fillOval((int) pos.x - radius, (int) pos.y - radius, 2 * radius, 2 * radius);

            rect.setRect(bullet.bot.currentState.x - Surfing.BOT_HALFSIZE, bullet.bot.currentState.y - Surfing.BOT_HALFSIZE, Surfing.BOT_HALFSIZE * 2, Surfing.BOT_HALFSIZE * 2);

            // bullet inside the enemy's bounding box
            if (rect.contains(bullet.simulatePos(time + 1))) {
                // A hit credits the firing gun in that bot's hit counts; the entry exists because
                // duel seeds it before any shot from that gun is cached.
                bullet.bot.virtualGunHitCount.put(bullet.gun,
                        bullet.bot.virtualGunHitCount.get(bullet.gun) + 1);
                virtualBullets.remove(i);
                // Stepping i back after a removal keeps the loop from skipping the element that
                // shifted into slot i.
                i--;
            } else if (!LConstants.field.contains(pos)) {
                // Bullets leaving the field are dropped without credit to any gun.
                virtualBullets.remove(i);
                i--;
            }
        }
    }

    Color transGray = new Color(0.75f, 0.75f, 0.75f, 0.75f);

    /**
     * Calculate the best guess factor.
     */
    public void updateWave() {
        _robot.getGraphics();
        long time = _robot.getTime();
        Bot bot = Radar.nearestBot;
        // A wave overlaps the bot when its radius is within 12.5 of the bot's distance from the
        // wave origin; at distance 300 the wave counts from radius 287.5 through 312.5.
        double botWidth = 12.5;

        // update for each wave of the current nearest bot
        for (int i = 0; i < waves.size(); i++) {
            // Waves only advance while a live nearest bot with a known state exists; otherwise
            // they wait unchanged in the list.
            GunWave w = waves.get(i);

            // Only while the bot is alive.
            if (bot != null && bot.currentState != null && bot.isAlive) {

                // intersecting
                if (w.distance(bot.currentState.x, bot.currentState.y) + botWidth >= w
                        .getDistanceTraveled(time)
                        && w.distance(bot.currentState.x, bot.currentState.y) - botWidth <= w
                        .getDistanceTraveled(time)) {
                    // Plain guess factor from the wave's own conversion, kept as a running min and
                    // max over every tick of overlap.
                    double gf = w.guessFactor(LUtils.absoluteBearing(w.x, w.y, bot.currentState.x, bot.currentState.y));

                    w.minGuessFactor = Math.min(w.minGuessFactor, gf);
                    w.maxGuessFactor = Math.max(w.maxGuessFactor, gf);

                    // More precise MEA and guess factor bounding.
                    double guessAngle = w.direction * Utils.normalRelativeAngle(LUtils.absoluteBearing(w.x, w.y,
                            bot.currentState.x, bot.currentState.y) - w.directAngle);
                    // The precise factor divides the offset, flipped by wave direction, by the
                    // escape angle on that side from getMea: a non-negative offset uses meas[0], a
                    // negative one meas[1]. With meas = {0.6, -0.5}, an offset of 0.3 gives 0.5
                    // and an offset of -0.25 gives -0.5.
                    double preciseGF = 0;
                    if (guessAngle >= 0) {
                        preciseGF = guessAngle / w.meas[0];
                    } else {
                        preciseGF = -guessAngle / w.meas[1];
                    }

                    w.preciseMinGuessFactor = Math.min(w.preciseMinGuessFactor, preciseGF);
                    w.preciseMaxGuessFactor = Math.max(w.preciseMaxGuessFactor, preciseGF);

                    // The wave has passed the bot
                } else if (w.distance(bot.currentState.x, bot.currentState.y) + botWidth < w.getDistanceTraveled(time)) {
                    // Once the wave's radius exceeds the bot's distance by more than 12.5, every
                    // wave gun logs it and it is removed.
                    for (WaveGun gun : waveGuns) {
                        gun.logHit(w);
                    }
                    waves.remove(i);
                    i--;
                }
            }
        }
    }

    GunWave lastWave = null;

    public void duel() {
        GunWave w = null;
        Bot bot = Radar.nearestBot;

        // At least three states are required because the wave reads index 1 of both histories, and
        // the dist fields compare the current position with older entries whose index LUtils.limit
        // bounds by the history length.
        if (bot != null && bot.currentState != null && bot.isAlive && bot.states.size() > 2) {

            // Displacement over a window of up to 120 entries; the 60, 30, 16 and 8 windows below
            // follow the same rule and are stored on the wave.
            BotState last120 = bot.states.get(LUtils.limit(0, bot.states.size() - 1, 120));
            double dist120 = bot.currentState.distance(last120.x, last120.y);

            BotState last60 = bot.states.get(LUtils.limit(0, bot.states.size() - 1, 60));
            double dist60 = bot.currentState.distance(last60.x, last60.y);

            // Fetch recent states.
            BotState last30 = bot.states.get(LUtils.limit(0, bot.states.size() - 1, 30));
            double dist30 = bot.currentState.distance(last30.x, last30.y);

            BotState last16 = bot.states.get(LUtils.limit(0, bot.states.size() - 1, 16));
            double dist16 = bot.currentState.distance(last16.x, last16.y);

            BotState last8 = bot.states.get(LUtils.limit(0, bot.states.size() - 1, 8));
            double dist8 = bot.currentState.distance(last8.x, last8.y);

            double power = Radar.getFirePower();

            //set the direction of the wave.
            int direction = LUtils.sign(Bot.lateralVelocity(Radar.myState, bot.currentState));
            // The sign of the enemy's lateral velocity relative to us orients both the guess
            // factors and the two escape paths.
            double directAngle = LUtils.absoluteBearing(_myPos.x, _myPos.y, bot.currentState.x, bot.currentState.y);

            // Create a new wave from our next position.
            w = new GunWave(_myPos.x, _myPos.y, directAngle,
                    direction, power, _robot.getTime() + 1, false,
                    bot.currentState, bot.states.get(1),
                    Radar.myState, Radar.myStates.get(1));

            w.dist8 = dist8;
            w.dist16 = dist16;
            w.dist30 = dist30;
            w.dist60 = dist60;
            w.dist120 = dist120;
            w.dirChangeTime = bot.dirChangeTimeFromMe;

            // Escape angles are computed from our radar position with time 0 and the live
            // graphics, so when drawMEA is set the escape paths are drawn on every duel tick.
            w.meas = getMea(power, bot.currentState, Radar.myState.x, Radar.myState.y, 0, direction, _robot.getGraphics());

            // The first-shot gun and onTick keep this wave; onTick flags it as real if a bullet is
            // fired this tick.
            firstShotGun.lastWave = w;
            lastWave = w;
            waves.add(w);

            // "minGuessFactor" and "maxGuessFactor" values get updated here.
            updateWave();

            // Set the wave to all guns.
            for (WaveGun gun : waveGuns) {
                gun.setWave(w);
            }

            // Scanning in list order, a gun becomes best only with strictly more hits than every
            // gun before it. A later gun that overtakes saves its own angle in its own iteration,
            // so the angle left at the end always belongs to the final best gun.
            double bestHit = Double.NEGATIVE_INFINITY;
            for (Gun gun : guns) {
                // The first time a gun is seen for this bot, both counters are seeded at zero, so
                // the hit and fire lookups elsewhere find an entry.
                if (!bot.virtualGunHitCount.containsKey(gun)) {
                    bot.virtualGunHitCount.put(gun, 0.0);
                    bot.virtualGunFireCount.put(gun, 0.0);
                }

                double hit = bot.virtualGunHitCount.get(gun);

                if (hit > bestHit) {
                    currentBestGun = gun;
                    bestHit = hit;
                }

                // Run the gun!
                gun.execute();

                // Angle for each gun
                double angle = gun.getAngle(power);

                // Add to output
                VirtualBullet virtualBullet = new VirtualBullet(Surfing.nextMyPos.x,
                        Surfing.nextMyPos.y, angle, power, _robot.getTime() + 1, gun, bot);
                // Every gun's shot is cached from our predicted next position, dated next tick;
                // onTick commits the cache only if a real bullet goes out.
                vbCache.add(virtualBullet);

                if (currentBestGun == gun) {
                    duelCurrentBestAngle = angle;
                }
            }

            // previousBestGun is updated at the end of onTick, so this compares against the gun
            // chosen on the last tick.
            if (currentBestGun != previousBestGun) {
                System.out.println("Switching to " + currentBestGun.getLabel());
            }
        }
    }

    /**
     * Toggles drawing of the escape points and lines in getMea.
     */
    public static boolean drawMEA = true;
    Color whiteRed = new Color(255, 180, 180);
    Color whiteBlue = new Color(180, 180, 255);

    /**
     * Reused holder for the sine and cosine passed to wall smoothing, so getMea allocates none per
     * step.
     */
    PreciseWallSmooth.Trig trig = new PreciseWallSmooth.Trig();

    /**
     * Calculate the precise escape angles in both directions.
     *
     * @return an array containing the two escape angles relative to the direct bearing
     */
    public double[] getMea(double power, BotState en, double myX, double myY, long time, int direction, Graphics2D g) {
        // Each escape path starts from the enemy's state and moves at full speed across the line
        // to us, with wall smoothing, until our bullet would have covered its distance. The step
        // cap is distance over bullet speed: at 400 pixels and power 2 the speed is 14, giving 28
        // steps.
        MovementPredictor.PredictionStatus status = new MovementPredictor.PredictionStatus(en.x, en.y, en.heading, en.velocity, time);
        // initial
        double absBearing = LUtils.absoluteBearing(myX, myY, en.x, en.y);
        double distance = Point2D.Double.distance(myX, myY, en.x, en.y);
        double bft = distance / Rules.getBulletSpeed(power);
        int count = (int) bft;

        // first direction
        MovementPredictor.PredictionStatus dir1 = (MovementPredictor.PredictionStatus) status.clone();
        double distTravel1 = 0;
        for (int i = 0; i < count; i++) {
            distTravel1 += Rules.getBulletSpeed(power);

            double dist1 = Point2D.Double.distance(myX, myY, dir1.x, dir1.y);
            // Stops as soon as the bullet's travelled distance reaches the predicted position's
            // distance, that is, once the bullet would have caught it.
            if (dist1 - distTravel1 > 0) {
                // Adding direction times a right angle to the bearing back toward us heads across
                // the line of fire; the second path subtracts it and passes the opposite sign to
                // smoothHeading.
                double angle = LUtils.absoluteBearing(dir1.x, dir1.y, myX, myY) + direction * (Math.PI / 2);
                trig.sin = Math.sin(angle);
                trig.cos = Math.cos(angle);

                angle = LConstants.preciseWallSmooth.smoothHeading(angle, trig, dir1.x, dir1.y, -1 * direction);
                dir1 = MovementPredictor.predict(dir1, angle, Rules.MAX_VELOCITY);

                // draw the escape point
                if (g != null && drawMEA) {
                    g.setColor(whiteRed);
                    g.drawOval((int) dir1.x - 1, (int) dir1.y - 1, 2, 2);
                }
            } else {
                break;
            }
        }

        // other direction
        double distTravel2 = 0;
        MovementPredictor.PredictionStatus dir2 = (MovementPredictor.PredictionStatus) status.clone();
        for (int i = 0; i < count; i++) {
            distTravel2 += Rules.getBulletSpeed(power);

            double dist2 = Point2D.Double.distance(myX, myY, dir2.x, dir2.y);
            if (dist2 - distTravel2 > 0) {
                double angle = LUtils.absoluteBearing(dir2.x, dir2.y, myX, myY) - direction * (Math.PI / 2);

                trig.sin = Math.sin(angle);
                trig.cos = Math.cos(angle);
                angle = LConstants.preciseWallSmooth.smoothHeading(angle, trig, dir2.x, dir2.y, direction);
                dir2 = MovementPredictor.predict(dir2, angle, Rules.MAX_VELOCITY);

                // draw the escape point
                if (g != null && drawMEA) {
                    g.setColor(whiteBlue);
                    g.drawOval((int) dir2.x - 1, (int) dir2.y - 1, 2, 2);
                }
            } else {
                break;
            }
        }

        // Each result is the bearing to a path's end point minus the direct bearing, normalised to
        // -pi..pi, so meas[0] comes from the first path and meas[1] from the second.
        double mea1 = Utils.normalRelativeAngle(LUtils.absoluteBearing(myX, myY, dir1.x, dir1.y) - absBearing);
        double mea2 = Utils.normalRelativeAngle(LUtils.absoluteBearing(myX, myY, dir2.x, dir2.y) - absBearing);

        // Lines are drawn 1000 pixels out from _myPos, not from the myX, myY origin, along each
        // escape bearing.
        if (g != null && drawMEA) {
            g.setColor(whiteRed);
            Point2D.Double test1 = LUtils.project(_myPos, mea1 + absBearing, 1000);
            g.drawLine((int) _myPos.x, (int) _myPos.y, (int) test1.x, (int) test1.y);

            g.setColor(whiteBlue);
            test1 = LUtils.project(_myPos, mea2 + absBearing, 1000);
            g.drawLine((int) _myPos.x, (int) _myPos.y, (int) test1.x, (int) test1.y);
        }

        return new double[]{mea1, mea2};
    }

    /**
     * Gun method for melee situations. Only Play it forward is used here.
     */
    public void melee() {
        meleeGun.execute();
    }

    public void onTick() {
        // Clearing first ensures only this tick's virtual shots can be committed below.
        vbCache.clear();

        _myPos.setLocation(Surfing.nextMyPos);

        // More than one remaining opponent selects melee behaviour throughout this method.
        int others = _robot.getOthers();

        // Update virtual bullets
        updateVirtualBullet();

        if (others > 1) {
            melee();
        } else {
            duel();
        }

        double firePower = Radar.getFirePower();
        double shadowAngle = Double.NaN;
        boolean shadowGun = false;
        if (!Double.isNaN(shadowAngle)) {
            // Shadow bullets use very little power.
            firePower = 0.1;
            shadowGun = true;
        }

        // Turn the gun when it is about to be ready, or when the enemy is close in duel.
        boolean doTurnGun = false;

        // The gun turns to the chosen angle when its heat is within three ticks of cooling, or in
        // duel when the enemy is within 250 pixels.
        if (_robot.getGunHeat() <= LConstants.GUN_COOLING_RATE * 3) {
            doTurnGun = true;
        } else if (Radar.nearestBot != null && Radar.nearestBot.isAlive && Radar.nearestBot.currentState != null && others <= 1) {
            if (Radar.nearestBot.currentState.distance(_myPos.x, _myPos.y) <= 250) {
                doTurnGun = true;
            }
        }

        if (doTurnGun) {
            double angle = 0;
            if (others > 1) {
                angle = meleeGun.getAngle(firePower);

            } else if (shadowGun) {
                angle = shadowAngle;
            } else if (firstShotGun != null && (_robot.getRoundNum() <= 0 && _robot.getTime() <= 100)) {
                // The first-shot gun aims only in the first round (round numbers start at zero)
                // and only during its first 100 ticks.
                angle = firstShotGun.getAngle(firePower);
            } else {
                angle = duelCurrentBestAngle;
            }

            // Tiny random offset added to the gun angle.
            double epsilon = Utils.getRandom().nextDouble(-0.000000000001d, 0.000000000001d);
            // A random offset within plus or minus 1e-12 radians perturbs the angle.
            angle += epsilon;

            // The turn is measured from the current gun heading and normalised, so the gun takes
            // the shorter way round.
            _robot.setTurnGunRightRadians(Utils.normalRelativeAngle(angle - _robot.getGunHeadingRadians()));

        } else {

            // While the gun is still cooling in duel, it tracks the enemy's direct bearing.
            if (Radar.nearestBot != null && Radar.nearestBot.isAlive && Radar.nearestBot.currentState != null && (others <= 1 || !(Radar.nearestBot.currentState.distance(_myPos.x, _myPos.y) > 100)) && others <= 1) {
                double angle = LUtils.absoluteBearing(_myPos.x, _myPos.y, Radar.nearestBot.currentState.x, Radar.nearestBot.currentState.y);
                double epsilon = Utils.getRandom().nextDouble(-0.000000000001d, 0.000000000001d);
                angle += epsilon;

                _robot.setTurnGunRightRadians(Utils.normalRelativeAngle(angle - _robot.getGunHeadingRadians()));
            }
        }

        //Check if the gun is too close for firing its best gun ( Too much variance is deadly here)
        if (Radar.nearestBot != null && Radar.nearestBot.isAlive && Radar.nearestBot.currentState != null
                && others <= 1 && Radar.nearestBot.currentState.distance(_myPos.x, _myPos.y) <= 80 ) {
            // Within 80 pixels in duel, direct aim replaces the angle chosen above, because a
            // later setTurnGunRightRadians in the same tick overrides the earlier one.
            double angle =  LUtils.absoluteBearing(_myPos.x, _myPos.y, Radar.nearestBot.currentState.x, Radar.nearestBot.currentState.y);

            double epsilon = Utils.getRandom().nextDouble(-0.000000000001d, 0.000000000001d);
            angle += epsilon;

            _robot.setTurnGunRightRadians(Utils.normalRelativeAngle(angle - _robot.getGunHeadingRadians()));
        }

        /*
         * ********************************************************************
         * ********** End of aiming code  **********
         ********************************************************************
         */

        Bullet bullet = null;
        // Firing requires the gun to have been aimed this tick and its remaining turn to be under
        // 1, which getGunTurnRemaining reports in degrees.
        if (doTurnGun && _robot.getGunTurnRemaining() < 1) {

            if (others <= 1) {
                // fire if our energy is ample, or in TC mode
                if (_robot.getEnergy() > firePower + 0.15 || LConstants.TC_MODE) {
                    // Energy must exceed the power by 0.15 unless TC_MODE is set.
                    bullet = _robot.setFireBullet(firePower);
                }
            } else if ((_robot.getEnergy() > firePower + 0.15 || LConstants.TC_MODE) && Radar.nearestBot != null && Radar.nearestBot.isAlive && Radar.nearestBot.currentState != null) {
                bullet = _robot.setFireBullet(firePower);
            }
        } else {
            // If super close, shoot whenever gun comes close enough to enemy
            if (Radar.nearestBot != null && Radar.nearestBot.isAlive && Radar.nearestBot.currentState != null && others <= 1) {
                // Within 100 pixels in duel, firing is tried even without the aiming condition;
                // setFireBullet returns null while the gun is hot, leaving bullet null.
                if (Radar.nearestBot.currentState.distance(_myPos.x, _myPos.y) <= 100) {
                    // shoot whatever bullet we've decided to shoot.
                    if (_robot.getEnergy() > firePower + 0.15) {
                        bullet = _robot.setFireBullet(firePower);
                    }
                }
            }
        }

        // All bookkeeping below runs only for a bullet that actually left the gun.
        if (bullet != null) {
            // Log which nearest bot we fired at, if we fired in one on one.
            if (others <= 1 && Radar.nearestBot != null) {
                Radar.nearestBot.shotsFiredDuel++;
            }

            if (lastWave != null) {
                // Flags the most recent duel wave as carrying a real bullet; in melee this is
                // whatever duel wave was built last, if any.
                lastWave.isRealWave = true;
            }
            // Each real bullet is logged as a ShadowBullet with its start position, time, speed
            // and heading.
            realBullets.add(new ShadowBullet(bullet.getX(), bullet.getY(),
                    _robot.getTime(), bullet.getVelocity(), bullet.getHeadingRadians()));

            if (others <= 1) {
                duelLostPower += bullet.getPower();
            } else {
                meleeLostPower += bullet.getPower();
            }

            // Committing the cache puts this tick's virtual shots in flight and counts one fire
            // per gun against its target bot, so hit ratios only cover ticks with a real shot.
            virtualBullets.addAll(vbCache);

            for (VirtualBullet vb : vbCache) {
                vb.bot.virtualGunFireCount.put(vb.gun,
                        vb.bot.virtualGunFireCount.get(vb.gun) + 1);
            }
        }

        // Update which gun was used this time
        previousBestGun = currentBestGun;

    }

    /**
     * End of the round or the battle.
     */
    public void endTask() {
        // Prints the power totals, then hits over fires and their percentage for each enemy and
        // each gun it has a record for.
        System.out.println();
        System.out.println("duel lost: " + duelLostPower);
        System.out.println("duel get: " + duelGetPower);
        System.out.println();
        System.out.println("melee lost: " + meleeLostPower);
        System.out.println("melee get: " + meleeGetPower);
        System.out.println();

        for (Bot bot : Radar.enemyList) {
            for (Gun gun : guns) {
                if (bot.virtualGunHitCount.containsKey(gun)) {
                    double hit = bot.virtualGunHitCount.get(gun);
                    double fire = bot.virtualGunFireCount.get(gun);
                    System.out.println("[" + bot.name + "] " + gun.getLabel() + ": " + hit + " / " + fire + "  (" + (100 * hit / fire) + "%)");
                }
            }
        }
    }


    /**
     * Reset the hit bot's anti surfer model in duel.
     */
    public void onBulletHit(BulletHitEvent e) {
        if (_robot.getOthers() <= 1) {
            // The bonus comes from Rules.getBulletHitBonus for that power; a power 2 bullet yields
            // 6.
            duelGetPower += Rules.getBulletHitBonus(e.getBullet().getPower());

            // Only a bot the radar knows, with a current state, gets a fresh empty model; the
            // bonus above is counted either way.
            Bot bot = Radar.getBot(e.getName());
            if (bot != null && bot.currentState != null) {
                // Start over with a new anti-surfer KNN model.
                bot.antiSurferModel = new GunKNNModel<>(new AntiSurferGunFormula());
            }
        } else {
            meleeGetPower += Rules.getBulletHitBonus(e.getBullet().getPower());
        }
    }

    public void onPaint(Graphics2D g) {

        // Melee paints only the melee gun; duel paints every gun in the list.
        if (_robot.getOthers() > 1) {
            meleeGun.onPaint(g);
        } else {
            for (Gun gun : guns) {
                gun.onPaint(g);
            }
        }
    }

}
