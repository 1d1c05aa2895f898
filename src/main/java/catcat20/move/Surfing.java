/*
 * Moves the robot each tick by wave surfing. onTick reads enemy states from Radar and treats each
 * legal energy drop as a shot, adding a SurfWave for it; it also adds short-lived ram waves for
 * enemies that are very close, or before any shot has been seen. updateWaves then retires passed
 * waves, learns from them and refreshes each wave's KNN neighbours, and doSurfing scores candidate
 * moves with the recursive simulate and steers with setBackAsFront. Danger comes from KNN
 * guess-factor density, reduced by own-bullet shadows and scaled by bullet damage; in melee,
 * getBotRisk adds nearness to enemies. The static _waves list is shared state, and init must run
 * before the first onTick.
 */
package catcat20.move;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.gun.LambdaGun;
import catcat20.core.move.KNNResultWithWave;
import catcat20.core.move.NonWaveMove;
import catcat20.core.move.SurfPathPos;
import catcat20.core.move.SurfWave;
import catcat20.core.move.formula.SurfKNNModel;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.MovementPredictor;
import catcat20.core.utils.PreciseWallSmooth;
import catcat20.core.utils.ShadowBullet;
import catcat20.core.utils.knn.GFData;
import catcat20.core.utils.knn.KNNData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import robocode.AdvancedRobot;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.Rules;
import robocode.SkippedTurnEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

public class Surfing {
    /**
     * When true, updateNearestNeighbors reads only the flattener models for duel waves, and a
     * passing wave refreshes every wave's neighbours even if the shooter has not enabled its
     * flattener.
     */
    public static boolean FLATTENER_ONLY_MODE = false;
    public static final double FLATTENER_WEIGHT = 0.5;

    public NonWaveMove nonWaveMove;
    /**
     * Number of evenly spaced headings tried in melee, both at the top level and at each branch; 6
     * gives steps of 60 degrees.
     */
    public static int DIRECTIONS = 6;
    // these are only for duel mode.
    private static double DESIRED_DISTANCE = 650;
    /**
     * 81 degrees in radians; attackAngle clamps its result to plus or minus this value.
     */
    private static double MAX_ATTACK_ANGLE = 81 * Math.PI / 180;
    /**
     * Length of the probe that wallSmoothing projects ahead of the robot.
     */
    public static int WALL_STICK = 150;
    /**
     * Probe length for meleeWallSmoothing, and the offset of the translucent circles drawn for the
     * melee candidate headings.
     */
    public static int MELEE_STICK = 110;

    public boolean PATH_DRAW_MODE = false;
    public boolean drawListener = false;
    public boolean MELEE_SURF_MODE = false;
    public boolean MELEE_BOTDANGER_MODE = false;
    /**
     * Caps how many collected waves simulate recurses through; the recursion depth is waveCount -
     * 1, so the value 2 allows one branch point per path.
     */
    public static int MAX_SURF;

    /**
     * Damage taken so far, booked as duel or melee by the enemy count at the time of the hit;
     * endTask prints both totals.
     */
    public double duelHitLost = 0;
    public double meleeHitLost = 0;

    public TeamRobot _robot;
    /**
     * Static, so other code can read it. onTick resets it to the current position, and doSurfing
     * then projects it one tick ahead along the chosen angle.
     */
    public static Point2D.Double nextMyPos = new Point2D.Double();
    public static ArrayList<SurfWave> _waves;
    Point2D.Double _myPos = new Point2D.Double();
    long _time;
    int _others;
    double _energy;
    /**
     * Index into bot.states and bot.shotDataMaps. onTick compares energy at index BACK_STATE_LOG -
     * 1 with the current state, so an enemy needs more than this many entries before it is
     * examined.
     */
    public final int BACK_STATE_LOG = 2;

    /**
     * True only while onTick runs; onSkippedTurn prints it to show whether a skipped turn fell
     * inside the movement computation.
     */
    public boolean isProcessing = false;
    /**
     * Work counters reset at the start of every onTick and printed by onSkippedTurn: risk
     * evaluations, simulated ticks, simulate calls, pruned branches, danger calls and their time
     * in microseconds.
     */
    public int riskCalled;
    public int loops;
    public int nodes;
    public int dangerCalled;
    public long dangerTime;
    public int cutNodes;

    /**
     * Running sums and counts of wave risk and bot risk gathered by simulate. onTick turns them
     * into averages and zeroes them; the starting value of 1 gives an average of 1 on the first
     * tick.
     */
    public double sumWaveRisk = 1f;
    public double waveRiskCount = 1f;
    public double waveRiskAve = 1f;
    public double sumBotRisk = 1f;
    public double botRiskCount = 1f;
    public double botRiskAve = 1f;

    /**
     * The robot is kept for sensor reads and move commands; NonWaveMove handles duel ticks that
     * have no waves.
     */
    public Surfing(TeamRobot r) {
        this._robot = r;
        nonWaveMove = new NonWaveMove(r);
    }

    /**
     * Must run before onTick, because _waves is static and stays null until it is created here; it
     * also resets both damage totals.
     */
    public void init() {
        _waves = new ArrayList<SurfWave>();
        duelHitLost = 0;
        meleeHitLost = 0;
    }

    /**
     * Latched true whenever _waves becomes empty and cleared once a real shot is detected. While
     * it is true, every eligible enemy gets a ram wave each tick. It is forced false in a duel.
     */
    public boolean fallback_move = true;

    /**
     * Runs once per tick. It first snapshots the robot state, then detects shots and ram threats
     * for each enemy, then ages the waves, and finally either surfs or hands control to
     * NonWaveMove.
     */
    public void onTick() {
        PATH_DRAW_MODE = drawListener;
        // Defaults to the field centre; in a duel the loop below overwrites it with the enemy
        // position. orbitAngle and simulate's nearness penalty measure from this point.
        duelEnPos = new Point2D.Double(LConstants.fieldCenter.x, LConstants.fieldCenter.y);
        nextMyPos = new Point2D.Double(_robot.getX(), _robot.getY());
        _myPos = new Point2D.Double(_robot.getX(), _robot.getY());
        _time = _robot.getTime();
        _others = _robot.getOthers();
        _energy = _robot.getEnergy();
        isProcessing = true;
        loops = 0;
        nodes = 0;
        riskCalled = 0;
        cutNodes = 0;
        dangerCalled = 0;
        dangerTime = 0;

        // Averages of the previous tick's sums. The 1e-5 terms keep 0/0 defined: a tick with no
        // samples yields (0 + 1e-5) / (0 + 1e-5) = 1.
        waveRiskAve = (sumWaveRisk + 1e-5) / (waveRiskCount + 1e-5);
        botRiskAve = (sumBotRisk + 1e-5) / (botRiskCount + 1e-5);
        sumWaveRisk = 0;
        sumBotRisk = 0;
        waveRiskCount = 0;
        botRiskCount = 0;

        if (_waves.isEmpty()) fallback_move = true;
        if (_others <= 1) fallback_move = false;

        // Teammates, dead enemies, and enemies without enough state or shot history are skipped.
        // shotDataMaps must also hold an entry for the enemy's current nearest bot.
        for (Bot bot : Radar.enemies.values()) {
            if (_robot.isTeammate(bot.name)) continue;
            if (!bot.isAlive) continue;
            if (bot.states.size() <= BACK_STATE_LOG) continue;
            if (bot.shotDataMaps.size() <= BACK_STATE_LOG) continue;
            if (!bot.shotDataMaps.get(BACK_STATE_LOG).containsKey(bot.nearestBotName)) continue;
            if (_others <= 1) duelEnPos.setLocation(bot.currentState.x, bot.currentState.y);
            double dist = _myPos.distance(bot.currentState.x, bot.currentState.y);
            // Ram mode applies only in a duel, after tick 30, with the enemy within 250 px.
            boolean isRam = dist <= 250;
            if (_others > 1) isRam = false;
            if (_others <= 1) if (_time <= 30) isRam = false;
            boolean canFire = false;
            // In a duel, a drop counts as a shot only when the tracked gun heat is at most two
            // ticks of cooling. In melee, any drop in range counts.
            if (_others <= 1) if (bot.gunHeat <= LConstants.GUN_COOLING_RATE * 2) canFire = true;
            if (_others > 1) canFire = true;

            // A drop strictly between 0.01 and 3.01 matches Robocode's bullet power range of 0.1
            // to 3 with some slack. Larger drops, such as collision damage, are not treated as
            // shots.
            double energyDrop = bot.states.get(BACK_STATE_LOG - 1).energy - bot.currentState.energy;
            // fire wave
            if ((energyDrop > 0.01) && (energyDrop < 3.01) && canFire) { // new bullet, fire wave
                fallback_move = false;

                if (_others <= 1) {
                    // Duel gun heat is reset to Rules.getGunHeat(power), which is 1 + power/5,
                    // less two ticks of cooling, then clamped to [0, 3].
                    bot.youShotsFiredDuel++;
                    // 0 <= limit <= 3
                    bot.gunHeat = LUtils.limit(0, Rules.getGunHeat(energyDrop) - LConstants.GUN_COOLING_RATE * 2, 3);

                } else {
                    // In melee, the cooling subtracted spans every tick since gunHeatTime,
                    // inclusive.
                    bot.gunHeat = LUtils.limit(0, Rules.getGunHeat(energyDrop) - LConstants.GUN_COOLING_RATE * (_time - bot.gunHeatTime + 1), 3);
                }
                // Stores the observed power against the firing situation, so the duel branch below
                // can predict the next power.
                bot.bulletPowerPredictor.addPoint(bot.bulletPowerDataPoint(bot.currentState.energy, bot.nearestBotEnergy, bot.nearestBotDist, _others), energyDrop);

                // Fire time is placed two ticks before the midpoint of now and the last scan. For
                // example, time 100 and last scan 96 give 96, so ago is 4, and the wave starts
                // from the state at index 3. states is indexed in ticks back from currentState.
                long fireTime = (long) ((_time + bot.lastScanTime) / 2.0 - 2);
                int ago = (int) (_time - fireTime); // botのcurrentStateを基準とする．
                BotState botState = bot.states.get(ago);
                BotState fireBotState = bot.states.get(ago - 1); // 座標を取得するためのslot．
                SurfWave w = new SurfWave(fireBotState.x, fireBotState.y, bot.name, energyDrop, fireTime);
                w.myPos = (Point2D.Double) _myPos.clone();
                // A wave counts as "mine" when the shooter's nearest bot is this robot. In melee
                // only such waves branch in simulate, while in a duel every wave does.
                w.isMyWave = bot.nearestBotName.equals(Radar.myName);
                if (_others > 1) {
                    w.doBranchWave = false;
                    if (w.isMyWave) w.doBranchWave = true;
                } else w.doBranchWave = true;  // duel modeの場合は、全ての波を分岐させる．
                w.isMeleeWave = _others > 1;
                _waves.add(w);
            } else if (fallback_move || isRam) {
                // Ram wave: its source is the enemy state BACK_STATE_LOG ticks back. Its power is
                // the one whose bullet speed is 8, it is fired one tick ago, and updateWaves drops
                // it once more than one tick has passed. It is therefore rebuilt every tick while
                // the condition holds.
                BotState botState = bot.states.get(BACK_STATE_LOG); // 座標を取得するためのslot．
                BotState youState = null;
                if (bot.nearestBotName.equals(Radar.myName)) youState = Radar.myStates.get(BACK_STATE_LOG);
                else youState = Radar.getBot(bot.nearestBotName).states.get(BACK_STATE_LOG);
                double ramAngle = LUtils.absoluteBearing(botState.x, botState.y, youState.x, youState.y);
                long fireTime = _time - 1;
                double ramPower = LUtils.bulletPowerFromVelocity(8.0);
                SurfWave w = new SurfWave(botState.x, botState.y, bot.name, ramPower, fireTime);
                w.myPos = (Point2D.Double) _myPos.clone();
                w.isMeleeWave = _others > 1;
                if (bot.nearestBotName.equals(Radar.myName)) w.isMyWave = true;
                else w.isMyWave = false;
                if (_others > 1) {
                    w.doBranchWave = false;
                } else w.doBranchWave = true;  // duel modeの場合は、全ての波を分岐させる．
                w.isRamWave = true;
                _waves.add(w);
            }
            if (_others <= 1) {
                // Duel only: predicts the next bullet power from the single nearest neighbour and
                // calls getMea with our current lateral direction. Only getMea's drawing of the
                // predicted escape paths is used here.
                ArrayList<KNNData<Double>> power = bot.bulletPowerPredictor.getNearestNeighborsList(bot.bulletPowerDataPoint(bot.currentState.energy, _energy, _myPos.distance(bot.currentState.x, bot.currentState.y), _others), 1);
                if (!(power == null || power.isEmpty())) getMea(power.get(0).data, Radar.myState, bot.currentState.x, bot.currentState.y, 0, _robot.getGraphics(), LUtils.sign(Bot.lateralVelocity(bot.currentState, Radar.myState)));
            }
        } // for
        // 波がない場合だけnon-wave.
        updateWaves();
        // NonWaveMove runs only in a duel with no waves. In melee doSurfing is called anyway and
        // returns early when _waves is empty.
        if (_waves.isEmpty() && _others <= 1) {
            nonWaveMove.onTick();
        } else {
            doSurfing();
        }
        // drawListener is cleared here, so path drawing on the next tick needs another onPaint
        // call to set it again.
        isProcessing = false;
        drawListener = false;
    }

    Color whiteRed = new Color(255, 190, 190); // 赤い線
    Color whiteBlue = new Color(190, 190, 255); // 青い線
    /**
     * Scratch sine and cosine shared by every smoothHeading call. Each caller writes it just
     * before the call, because the previous caller's values are left in it.
     */
    PreciseWallSmooth.Trig trig = new PreciseWallSmooth.Trig();
    public Point2D.Double duelEnPos;

    /**
     * Predicts where the target could get to by orbiting at full speed perpendicular to the
     * source, wall-smoothed, in both directions. It stops once a bullet of this power would reach
     * it. It returns the absolute angular offsets of the two end points from the direct bearing,
     * red path first and then blue, drawing each step. For example, distance 500 and power 2 give
     * speed 14, so 500/14 = 35.7 and at most 35 steps.
     */
    public double[] getMea(double power, BotState target, double sourceX, double sourceY, long time, Graphics2D g, int direction) {
        // this method makes predict position of enemy.
        MovementPredictor.PredictionStatus status = new MovementPredictor.PredictionStatus(target.x, target.y, target.heading, target.velocity, time);
        double absBearing = LUtils.absoluteBearing(sourceX, sourceY, target.x, target.y);

        double distance = Point2D.Double.distance(sourceX, sourceY, target.x, target.y);
        double bft = distance / Rules.getBulletSpeed(power);
        int count = (int) bft;

        MovementPredictor.PredictionStatus dir1 = (MovementPredictor.PredictionStatus) status.clone();
        double distTravel1 = 0;
        for (int i = 0; i < count; i++) {
            distTravel1 += Rules.getBulletSpeed(power);
            double dist1 = Point2D.Double.distance(sourceX, sourceY, dir1.x, dir1.y);
            if (dist1 - distTravel1 > 0) {
                // The red path turns +90 degrees times direction from the bearing back to the
                // source; the blue loop below uses -90 degrees and the opposite smoothing
                // orientation.
                double angle = LUtils.absoluteBearing(dir1.x, dir1.y, sourceX, sourceY) + (Math.PI / 2) * direction;
                trig.sin = Math.sin(angle);
                trig.cos = Math.cos(angle);
                angle = LConstants.preciseWallSmooth.smoothHeading(angle, trig, dir1.x, dir1.y, -1 * direction);
                dir1 = MovementPredictor.predict(dir1, angle, Rules.MAX_VELOCITY);
                g.setColor(whiteRed);
                g.drawOval((int) dir1.x - 1, (int) dir1.y - 1, 2, 2);
            } else break;
        }

        double distTravel2 = 0;
        MovementPredictor.PredictionStatus dir2 = (MovementPredictor.PredictionStatus) status.clone();
        for (int i = 0; i < count; i++) {
            distTravel2 += Rules.getBulletSpeed(power);
            double dist2 = Point2D.Double.distance(sourceX, sourceY, dir2.x, dir2.y);
            if (dist2 - distTravel2 > 0) {
                double angle = LUtils.absoluteBearing(dir2.x, dir2.y, sourceX, sourceY) - (Math.PI / 2) * direction;
                trig.sin = Math.sin(angle);
                trig.cos = Math.cos(angle);
                angle = LConstants.preciseWallSmooth.smoothHeading(angle, trig, dir2.x, dir2.y, 1 * direction);
                dir2 = MovementPredictor.predict(dir2, angle, Rules.MAX_VELOCITY);
                g.setColor(whiteBlue);
                g.drawOval((int) dir2.x - 1, (int) dir2.y - 1, 2, 2);
            } else break;
        }
        // Offsets are normalised to [-pi, pi] before the absolute value, so an end point just
        // across the 0/2pi seam still gives a small angle.
        double mea1 = Utils.normalRelativeAngle(LUtils.absoluteBearing(sourceX, sourceY, dir1.x, dir1.y) - absBearing);
        double mea2 = Utils.normalRelativeAngle(LUtils.absoluteBearing(sourceX, sourceY, dir2.x, dir2.y) - absBearing);

        return new double[]{Math.abs(mea1), Math.abs(mea2)};
    }


    /**
     * Set by doSurfing when the surfed set includes a wave aimed at this robot; it is always true
     * in a duel.
     */
    boolean isContainingMyWave = false;
    /**
     * Melee destination kept across ticks and re-scored against new candidates each tick; NaN
     * until the first doSurfing call seeds it with the current position.
     */
    public double lastDestX = Double.NaN, lastDestY = Double.NaN;
    public static final int BOT_HALFSIZE = 18;
    /**
     * Movement codes that are added together to form GO_TYPE. For example, ORBIT_SURFDISTANCER +
     * ORBIT_FORWARD = 9, and simulate subtracts the modifier to recover direction 1. HEADING (-1)
     * means "keep the given angle or head for the destination".
     */
    public static final int ORBIT_FORWARD = 1;
    public static final int ORBIT_REVERSE = 2;
    public static final int ORBIT_BACK = 4;
    public static final int ORBIT_SURFDISTANCER = 8;
    public static final int ORBIT_ANTIRAMDISTANCER = 16;
    public static final int HEADING = -1;

    /**
     * Picks the lowest-risk move for this tick. In a duel it compares a few orbit variants through
     * simulate; in melee it compares DIRECTIONS short destinations plus last tick's destination.
     * It then applies the winner and updates nextMyPos.
     */
    public void doSurfing() {
        if (Double.isNaN(lastDestX) && Double.isNaN(lastDestY)) {
            lastDestX = _myPos.x;
            lastDestY = _myPos.y;
        }

        if (_waves.isEmpty()) return;

        MELEE_SURF_MODE = _others > 1;
        MELEE_BOTDANGER_MODE = _others > 1;
        // A duel surfs at most 2 waves. Melee collects up to 10 for simulate's hit checks, while
        // MAX_SURF still caps the recursion depth below.
        int waveCount = 0;
        if (_others <= 1) {
            MAX_SURF = 2;
            waveCount = Math.min(_waves.size(), MAX_SURF);
        } else {
            waveCount = Math.min(_waves.size(), 10);
            MAX_SURF = 2;
        }

        SurfWave surfWave;
        isContainingMyWave = false;

        ArrayList<SurfWave> clonedWaves = (ArrayList<SurfWave>) _waves.clone();
        ArrayList<SurfWave> surfWaves = new ArrayList<SurfWave>();
        surfWave = null;
        double lastWaveDist = 0;
        for (int i = 0; i < waveCount; i++) {
            // Repeatedly takes the soonest-arriving wave from a cloned list and removes it, so
            // each pass finds the next one. The result is the waves in arrival order, with _waves
            // left untouched.
            SurfWave nearWave = getClosestSurfableWave(clonedWaves, _myPos.x, _myPos.y, _time);
            double waveDist = _myPos.distance(nearWave.x, nearWave.y) / nearWave.bulletVelocity;
            if (_others <= 1) {
                nearWave.doBranchWave = true; // 全ての波を分岐させる．
                isContainingMyWave = true;
            }
            if (nearWave.isMyWave) isContainingMyWave = true;
            // The soonest wave is the reference for orbit angles and for the ram and distance test
            // that picks the duel candidate set.
            if (i == 0) {
                // for distance surf
                surfWave = nearWave;
                lastWaveDist = waveDist;
            }
            surfWaves.add(nearWave);
            clonedWaves.remove(nearWave);
            if (waveDist - lastWaveDist > 10) {
                lastWaveDist = waveDist;
            }
        }
        // Depth passed to simulate is waveCount - 1; with the duel cap of 2 that allows one
        // recursion below the first branch.
        waveCount = Math.min(waveCount, MAX_SURF);

        double velocity = _robot.getVelocity();
        double heading = _robot.getHeadingRadians();
        double bestGoAngle = heading;
        double bestMaxVelocity = 8.0;
        double bestRisk = Double.POSITIVE_INFINITY;
        double bestDist = 100;
        ArrayList<SurfPathPos> bestPathPosList = null;
        ArrayList<SurfPathPos> pathPosList = null;
        // Duel candidates: a forward and a reverse orbit, with the distance correction scaled by
        // 0.6. If the soonest wave is a real shot more than 250 px away, a stop candidate
        // (maxVelocity 0) is added. Otherwise the first two results are replaced: anti-ram orbits
        // scaled by 1 and two "back" orbits compete instead.
        if (!MELEE_SURF_MODE) {
            if (PATH_DRAW_MODE) pathPosList = new ArrayList<SurfPathPos>();
            double goAngle = orbitAngle(ORBIT_FORWARD, _myPos.x, _myPos.y, surfWave, 0.6);
            double nextRisk0 = simulate(surfWaves, _myPos.x, _myPos.y, heading, velocity, 8.0, waveCount - 1, goAngle, ORBIT_SURFDISTANCER + ORBIT_FORWARD, _time, pathPosList);
            bestGoAngle = goAngle;
            bestMaxVelocity = 8.0;
            bestRisk = nextRisk0;
            bestPathPosList = pathPosList;

            if (PATH_DRAW_MODE) pathPosList = new ArrayList<SurfPathPos>();
            goAngle = orbitAngle(ORBIT_REVERSE, _myPos.x, _myPos.y, surfWave, 0.6);
            double nextRisk1 = simulate(surfWaves, _myPos.x, _myPos.y, heading, velocity, 8.0, waveCount - 1, goAngle, ORBIT_SURFDISTANCER + ORBIT_REVERSE, _time, pathPosList);
            if (nextRisk1 < bestRisk) {
                bestGoAngle = goAngle;
                bestRisk = nextRisk1;
                bestMaxVelocity = 8.0;
                bestPathPosList = pathPosList;
            }

            if (!surfWave.isRamWave && (surfWave.distanceSq(_myPos) > 250 * 250)) {
                if (PATH_DRAW_MODE) pathPosList = new ArrayList<SurfPathPos>();
                goAngle = orbitAngle(ORBIT_FORWARD, _myPos.x, _myPos.y, surfWave, 0.6);
                // maxVelocity 0 simulates braking to a stop while facing the forward orbit angle.
                double nextRisk2 = simulate(surfWaves, _myPos.x, _myPos.y, heading, velocity, 0, waveCount - 1, goAngle, ORBIT_SURFDISTANCER + ORBIT_FORWARD, _time, pathPosList);
                if (nextRisk2 < bestRisk) {
                    bestGoAngle = goAngle;
                    bestRisk = nextRisk2;
                    bestMaxVelocity = 0;
                    bestPathPosList = pathPosList;
                }
            } else {
                if (PATH_DRAW_MODE) pathPosList = new ArrayList<SurfPathPos>();
                // Anti-ram orbit: the multiplier 1 makes the distance correction stronger than the
                // 0.6 used for normal surfing.
                goAngle = orbitAngle(ORBIT_FORWARD, _myPos.x, _myPos.y, surfWave, 1);
                nextRisk0 = simulate(surfWaves, _myPos.x, _myPos.y, heading, velocity, 8.0, waveCount - 1, goAngle, ORBIT_ANTIRAMDISTANCER + ORBIT_FORWARD, _time, pathPosList);
                bestGoAngle = goAngle;
                bestMaxVelocity = 8.0;
                bestRisk = nextRisk0;
                bestPathPosList = pathPosList;

                if (PATH_DRAW_MODE) pathPosList = new ArrayList<SurfPathPos>();
                goAngle = orbitAngle(ORBIT_REVERSE, _myPos.x, _myPos.y, surfWave, 1);
                nextRisk1 = simulate(surfWaves, _myPos.x, _myPos.y, heading, velocity, 8.0, waveCount - 1, goAngle, ORBIT_ANTIRAMDISTANCER + ORBIT_REVERSE, _time, pathPosList);
                if (nextRisk1 < bestRisk) {
                    bestGoAngle = goAngle;
                    bestRisk = nextRisk1;
                    bestMaxVelocity = 8.0;
                    bestPathPosList = pathPosList;
                }


                if (PATH_DRAW_MODE) pathPosList = new ArrayList<SurfPathPos>();
                // With multiplier 10000, attackAngle saturates at plus or minus 81 degrees. At 300
                // px from the wave source, for example, the factor is negative, so the move is 81
                // degrees past perpendicular, almost straight away from duelEnPos.
                goAngle = orbitAngle(ORBIT_FORWARD, _myPos.x, _myPos.y, surfWave, 10000);
                double nextRisk = simulate(surfWaves, _myPos.x, _myPos.y, heading, velocity, 8.0, waveCount - 1, goAngle, ORBIT_BACK + ORBIT_FORWARD, _time, pathPosList);
                if (nextRisk < bestRisk) {
                    bestGoAngle = goAngle;
                    bestRisk = nextRisk;
                    bestMaxVelocity = 8.0;
                    bestPathPosList = pathPosList;
                }

                if (PATH_DRAW_MODE) pathPosList = new ArrayList<SurfPathPos>();
                goAngle = orbitAngle(ORBIT_REVERSE, _myPos.x, _myPos.y, surfWave, 10000);
                nextRisk = simulate(surfWaves, _myPos.x, _myPos.y, heading, velocity, 8.0, waveCount - 1, goAngle, ORBIT_BACK + ORBIT_REVERSE, _time, pathPosList);
                if (nextRisk < bestRisk) {
                    bestGoAngle = goAngle;
                    bestRisk = nextRisk;
                    bestMaxVelocity = 8.0;
                    bestPathPosList = pathPosList;
                }

            }
        }
        // melee
        else
        {
            // The melee search starts from last tick's destination, so that destination is kept
            // unless some candidate beats it.
            double bestDestX = lastDestX;
            double bestDestY = lastDestY;

            int direction = DIRECTIONS;
            for (int i = 0; i < direction; i++) {
                if (PATH_DRAW_MODE) {
                    pathPosList = new ArrayList<SurfPathPos>();
                }

                // Headings are spread from the current heading. Each is smoothed away from walls,
                // and the destination is set 125 px along it, clamped 20 px inside the field.
                double goAngle = heading + Math.toRadians(i * (360.0 / direction));
                goAngle = meleePreciseSmooth(goAngle);
                // g is the Graphics2D saved by onPaint; it is null until the first paint.
                if (g != null) {
                    double preX = _myPos.x + Math.sin(goAngle) * MELEE_STICK;
                    double preY = _myPos.y + Math.cos(goAngle) * MELEE_STICK;
                    g.setColor(new Color(255, 255, 255, 50));
                    g.fillOval((int) preX - BOT_HALFSIZE, (int) preY - BOT_HALFSIZE, BOT_HALFSIZE * 2, BOT_HALFSIZE * 2);
                }
                double dist = 125;
                double nextDestX = _myPos.x + Math.sin(goAngle) * dist;
                double nextDestY = _myPos.y + Math.cos(goAngle) * dist;
                int margin = 20;
                nextDestX = LUtils.limit(margin, nextDestX, LConstants.fieldWidth - margin);
                nextDestY = LUtils.limit(margin, nextDestY, LConstants.fieldHeight - margin);
                if (PATH_DRAW_MODE) {
                    g.setColor(Color.blue);
                    g.fillOval((int) nextDestX - 5, (int) nextDestY - 5, 10, 10);
                }

                // Passing bestRisk as the minimum lets simulate stop a candidate early once its
                // branch risk already exceeds the best so far.
                double nextRisk = simulate(surfWaves, _myPos.x, _myPos.y, heading, velocity, 8.0, waveCount - 1, goAngle, HEADING, _time, pathPosList, nextDestX, nextDestY, bestRisk);

                if (bestRisk > nextRisk) {
                    bestRisk = nextRisk;
                    bestMaxVelocity = 8.0;
                    bestGoAngle = goAngle;
                    bestPathPosList = pathPosList;
                    bestDestX = nextDestX;
                    bestDestY = nextDestY;
                    bestDist = Point2D.Double.distance(_myPos.x, _myPos.y, nextDestX, nextDestY);
                }

            }

            if (PATH_DRAW_MODE) pathPosList = new ArrayList<SurfPathPos>();
            // Re-scores last tick's destination; it takes over only if its risk is strictly lower
            // than the best new candidate's.
            double goAngle = LUtils.absoluteBearing(_myPos.x, _myPos.y, lastDestX, lastDestY);
            goAngle = meleePreciseSmooth(goAngle);
            if (g != null) {
                g.setColor(new Color(0, 255, 0));
                g.fillOval((int) lastDestX - 5, (int) lastDestY - 5, 10, 10);
            }
            double nextRisk = simulate(surfWaves, _myPos.x, _myPos.y, heading, velocity, 8.0, waveCount - 1, goAngle, HEADING, _time, pathPosList, lastDestX, lastDestY, bestRisk);
            if (bestRisk > nextRisk) {
                bestRisk = nextRisk;
                bestMaxVelocity = 8.0;
                bestGoAngle = goAngle;
                bestPathPosList = pathPosList;
                bestDestX = lastDestX;
                bestDestY = lastDestY;
                bestDist = Point2D.Double.distance(_myPos.x, _myPos.y, lastDestX, lastDestY);
            }

            // The chosen melee destination persists, so the next tick starts from it.
            lastDestX = bestDestX;
            lastDestY = bestDestY;
            if (g != null) {
                g.setColor(Color.red);
                g.fillOval((int) lastDestX - 6, (int) lastDestY - 6, 12, 12);
            }
        }

        // manage path
        if (PATH_DRAW_MODE && bestPathPosList != null) {
            // Draws the chosen path from the robot. Connected points are joined by lines, and
            // points larger than size 2 are filled; unconnected points, which are branch markers,
            // are drawn as squares. PATH_DRAW_MODE is only true after onPaint has set g.
            double oldX = _myPos.x, oldY = _myPos.y;
            Stroke reset = g.getStroke();
            g.setStroke(bs);
            for (SurfPathPos pos : bestPathPosList) {
                g.setColor(pos.color);
                int size = (int) pos.size;
                if (pos.isConnected) {
                    if (size > 2) g.fillOval((int) (pos.x - size), (int) (pos.y - size), size * 2, size * 2);
                    g.drawLine((int) oldX, (int) oldY, (int) pos.x, (int) pos.y);
                    oldX = pos.x;
                    oldY = pos.y;
                } else g.drawRect((int) (pos.x - size), (int) (pos.y - size), size * 2, size * 2);
            }
            g.setStroke(reset);
        }

        // Adds a random offset in [-1e-12, 1e-12) to the velocity cap before it is applied and
        // projected.
        double epsilon = Utils.getRandom().nextDouble(-1e-12, 1e-12);
        _robot.setMaxVelocity(bestMaxVelocity + epsilon);
        if (MELEE_SURF_MODE) {
            setBackAsFront(_robot, bestGoAngle);
        } else setBackAsFront(_robot, bestGoAngle);

        // In a duel, when the chosen cap is a stop, half the time the angle is flipped. This
        // happens after steering has been issued, so it only changes the nextMyPos projection.
        if ((_others <= 1) && ((bestMaxVelocity <= 0.1) && (Math.random() < 0.5))) {
            bestGoAngle += Math.PI;
        }
        // nextMyPos becomes this position moved one tick along the angle, at the velocity
        // MovementPredictor gives for reaching the cap from the current speed.
        LUtils.projectWithCache(nextMyPos, bestGoAngle, MovementPredictor.getVelocity(velocity, bestMaxVelocity + epsilon, Double.POSITIVE_INFINITY), nextMyPos);
    } // do surfing

    /**
     * Smoothing is always judged from _myPos, the robot's real position this tick, whichever
     * position the caller is at. If one orientation turns the angle 30 degrees and the other 50
     * degrees, the 30-degree result is kept; ties keep orientation +1.
     */
    public double meleePreciseSmooth(double goAngle) {
        // 両方向に二回ずつsmoothして、元の角度からの変化が小さい方を採用する．
        trig.sin = Math.sin(goAngle);
        trig.cos = Math.cos(goAngle);
        double smoothed1 = LConstants.preciseWallSmooth.smoothHeading(goAngle, trig, _myPos.x, _myPos.y, 1);
        trig.sin = Math.sin(smoothed1);
        trig.cos = Math.cos(smoothed1);
        smoothed1 = LConstants.preciseWallSmooth.smoothHeading(smoothed1, trig, _myPos.x, _myPos.y, 1);
        trig.sin = Math.sin(goAngle);
        trig.cos = Math.cos(goAngle);
        double smoothed2 = LConstants.preciseWallSmooth.smoothHeading(goAngle, trig, _myPos.x, _myPos.y, -1);
        trig.sin = Math.sin(smoothed2);
        trig.cos = Math.cos(smoothed2);
        smoothed2 = LConstants.preciseWallSmooth.smoothHeading(smoothed2, trig, _myPos.x, _myPos.y, -1);
        if (Math.abs(Utils.normalRelativeAngle(smoothed1 - goAngle)) > Math.abs(Utils.normalRelativeAngle(smoothed2 - goAngle))) {
            goAngle = smoothed2;
        } else {
            goAngle = smoothed1;
        }
        return goAngle;
    }

    /**
     * Folds the bearing into (-pi/2, pi/2) with atan(tan(a)) and drives backward when folding
     * changed it. For example, a target 120 degrees to the right folds to -60, so the robot turns
     * left 60 and backs up.
     */
    private void goTo(double x, double y) {
        x = x - _robot.getX();
        y = y - _robot.getY();
        double angleToTarget = Math.atan2(x, y);
        double targetAngle = Utils.normalRelativeAngle(angleToTarget - _robot.getHeadingRadians());
        double distance = Math.hypot(x, y);
        double turnAngle = Math.atan(Math.tan(targetAngle));
        _robot.setTurnRightRadians(turnAngle);
        if (targetAngle == turnAngle) {
            _robot.setAhead(distance);
        } else {
            _robot.setBack(distance);
        }
    }

    /**
     * Widens the search on both sides in turn, adding step × 2.5 degrees and flipping orientation
     * each time. With orientation +1 this tries +2.5, -2.5, +5, -5 degrees and so on, until the
     * point MELEE_STICK ahead lies inside the shrunken field rectangle, or after 720 steps.
     */
    public double meleeWallSmoothing(Point2D.Double botLocation, double angle, int orientation) {
        double step = 0;
        double v = Math.toRadians(2.5);
        while (!LConstants.safeField.contains(LUtils.project(botLocation, angle, MELEE_STICK))) {
            if (step > 720)
            {
                break;
            }
            step++;
            angle += orientation * step * v;
            orientation *= -1;
        }
        return angle;
    }

    /**
     * Uses a drive distance of 100, which keeps the robot moving for the whole tick.
     */
    public static void setBackAsFront(AdvancedRobot robot, double goAngle) {
        setBackAsFront(robot, goAngle, 100.0);
    }

    /**
     * Drives backward whenever the target is more than 90 degrees off the heading. For example, a
     * relative angle of 150 degrees turns left 30 degrees and backs up dist, which points the rear
     * at the target.
     */
    public static void setBackAsFront(AdvancedRobot robot, double goAngle, double dist) {
        double angle = Utils.normalRelativeAngle(goAngle - robot.getHeadingRadians());
        if (Math.abs(angle) > (Math.PI / 2)) {
            if (angle < 0) {
                robot.setTurnRightRadians(Math.PI + angle);
            } else {
                robot.setTurnLeftRadians(Math.PI - angle);
            } 
            robot.setBack(dist);
        } else {
            if (angle < 0) {
                robot.setTurnLeftRadians(-1 * angle);
            } else {
                robot.setTurnRightRadians(angle);
            } 
            robot.setAhead(dist);
        }
    }

    /**
     * Returns a heading perpendicular to the line to duelEnPos, tilted by attackAngle of the
     * distance from the wave source. For example, at 400 px with mul 0.6: (400 - 650) / 650 × 0.6
     * = -0.23 rad. The heading is then about 103 degrees from the enemy bearing, drifting outward;
     * beyond 650 px the tilt turns inward.
     */
    public double orbitAngle(int GO_TYPE, double x, double y, SurfWave surfWave, double mul) {
        int direction = 1; // forward or reverse
        if (GO_TYPE == ORBIT_REVERSE) direction = -1;
        double distancerAngle = distancer.attackAngle(surfWave.distance(x, y), mul);
        if ((GO_TYPE - ORBIT_BACK) > 0) {
            distancerAngle = Math.PI / 2; // 90deg
            direction = 1;
            if (ORBIT_REVERSE == GO_TYPE - ORBIT_BACK) direction = -1;
        }

        double goAngle = LUtils.absoluteBearing(x, y, duelEnPos.x, duelEnPos.y) + Math.PI + direction * (Math.PI / 2 + distancerAngle);
        trig.sin = Math.sin(goAngle);
        trig.cos = Math.cos(goAngle);
        goAngle = LConstants.preciseWallSmooth.smoothHeading(goAngle, trig, x, y, direction);
        // Within 250 px of the wave source, a second, two-way smoothing is applied on top.
        if (surfWave.distanceSq(x, y) <= 250 * 250) {
            goAngle = meleePreciseSmooth(goAngle);
        }
        return goAngle;
    }

    /**
     * Duel form: no destination, and a minimum of infinity, so no branch is ever pruned.
     */
    public double simulate(ArrayList<SurfWave> waves, double x, double y, double heading, double velocity, double maxVelocity, int depth, double goAngle, int GO_TYPE, long simTime, ArrayList<SurfPathPos> drawPathDest) {
        return simulate(waves, x, y, heading, velocity, maxVelocity, depth, goAngle, GO_TYPE, simTime, drawPathDest, Double.NaN, Double.NaN, Double.POSITIVE_INFINITY);
    }
    Point2D.Double cache = new Point2D.Double();
    ArrayList<SurfWave> removedWaveCache = new ArrayList<SurfWave>(3);

    /**
     * Steps the robot forward up to 100 ticks using Robocode-style turning and acceleration,
     * re-aiming each tick by GO_TYPE or toward the destination. Risk accumulates from wall exits,
     * nearness to duelEnPos and wave hits. At a branch point with depth left, it tries the child
     * moves from the branch state and adds the cheapest child risk.
     */
    public double simulate(ArrayList<SurfWave> waves, double x, double y, double heading,
        double velocity, double maxVelocity, int depth, double goAngle, int GO_TYPE,
        long simTime, ArrayList<SurfPathPos> drawPathDest, double destX, double destY, double minimum) {
        nodes++;
        double firstX = x;
        double firstY = y;

        double addDistance = 0;
        double risk = 0;
        int hitCount = 0;

        int counter = 0;
        while (counter < 100) {
            simTime++;
            loops++;
            counter++;
            // The soonest wave at the simulated time drives both the orbit angle and the duel
            // branch test. The list is never empty here, because doSurfing returns on empty waves.
            SurfWave surfWave = getClosestSurfableWave(waves, x, y, simTime);
            double distRemaining = Double.POSITIVE_INFINITY;
            // goAngle更新
            if (GO_TYPE > 0) {
                if ((GO_TYPE - ORBIT_ANTIRAMDISTANCER) > 0) goAngle = orbitAngle(GO_TYPE - ORBIT_ANTIRAMDISTANCER, x, y, surfWave, 1.0) ;
                else if ((GO_TYPE - ORBIT_SURFDISTANCER) > 0) goAngle = orbitAngle(GO_TYPE - ORBIT_SURFDISTANCER, x, y, surfWave, 0.6);
                else if (GO_TYPE - ORBIT_BACK > 0) goAngle = orbitAngle(GO_TYPE - ORBIT_BACK, x, y, surfWave, 10000.0);
            }
            double posDist = Point2D.Double.distance(x, y, destX, destY);
            // With a destination, the heading toward it replaces goAngle on every tick.
            if (!Double.isNaN(destX) && !Double.isNaN(destY)) if (posDist >= 0) {
                    goAngle = Utils.normalAbsoluteAngle(LUtils.absoluteBearing(x, y, destX, destY));
                }

            // Back-as-front: a target more than 90 degrees away is reached by reversing, with the
            // target flipped by pi.
            int moveDir = 1;
            double relativeGoAngle = goAngle - heading;
            if (Math.cos(relativeGoAngle) < 0) {
                // 後方へ行く場合の処理．
                moveDir = -1;
                relativeGoAngle += Math.PI;
            }
            relativeGoAngle = Utils.normalRelativeAngle(relativeGoAngle);
            // Turn limit per tick is 10 - 0.75 × velocity degrees, so at velocity 8 it is 4
            // degrees.
            double maxTurning = Math.toRadians(10 - 0.75 * velocity);
            heading += LUtils.limit(-maxTurning, relativeGoAngle, maxTurning);

            // distRemaining is infinite, so the velocity just accelerates toward maxVelocity in
            // the sign of moveDir, or decelerates when maxVelocity is 0.
            velocity = MovementPredictor.getVelocity(velocity, maxVelocity, distRemaining * moveDir);
            x = x + Math.sin(heading) * velocity;
            y = y + Math.cos(heading) * velocity;

            if (PATH_DRAW_MODE) {
                SurfPathPos pos = new SurfPathPos().setX(x).setY(y).setSize(1);
                if (!LConstants.roundRect.contains(x, y)) pos.color = Color.red;
                drawPathDest.add(pos);
            }
            // Every simulated tick outside roundRect adds 5e8, which outweighs any normal wave
            // risk.
            if (!LConstants.roundRect.contains(x, y)) risk += 5e8;

            // Penalty for closing on duelEnPos: 5000/distSq inside 50 px, plus 5000 inside 42 px.
            // At 40 px, for example, it adds 3.125 + 5000.
            double distSq = duelEnPos.distanceSq(x, y);
            if (distSq <= 50 * 50) risk += 50 * 100 / distSq; // 接近するにつれて高くなる．  // 50^2
            if (distSq <= 42 * 42) risk += 5000;  // consider ram

            if ((g != null) && drawListener && (depth == 1)) {
                g.setColor(Color.gray);
                g.drawRect((int) x - 1, (int) y - 1, 2, 2);
            }
            boolean isBranch = false;
            for (int i = 0; i < waves.size(); i++) {
                SurfWave otherWave = waves.get(i);
                boolean isHit = false;
                // A melee wave "hits" while its front is within plus or minus speed/1.5 of the
                // robot centre; at speed 14 that is about plus or minus 9.3 px.
                if (otherWave.isMeleeWave) {
                    isHit = (otherWave.distance(x,y)-otherWave.getDistanceTraveled(simTime)) <= otherWave.bulletVelocity/1.5 
                         && (otherWave.distance(x,y)-otherWave.getDistanceTraveled(simTime)) >= -otherWave.bulletVelocity/1.5 ;

                }
                else isHit = (otherWave.distance(x, y) - otherWave.getDistanceTraveled(simTime) < BOT_HALFSIZE 
                                && otherWave.distance(x, y) - otherWave.getDistanceTraveled(simTime) > -BOT_HALFSIZE * 1.4142 - otherWave.bulletVelocity);

                if (isHit) {  // hit
                    // Angular width of the robot, asin(36/d); at 400 px it is about 0.09 rad. It
                    // is used as the kernel width in the danger functions.
                    double bandwidth = Math.asin(BOT_HALFSIZE * 2 / otherWave.distance(x, y));  // 36px = botSize
                    double hitAngle = LUtils.absoluteBearing(otherWave.x, otherWave.y, x, y); // 波の発射地点と、自分自身の位置とでどの角度か

                    hitCount++;
                    double currentRisk = 0;
                    // Ram waves keep their raw danger; shot waves are multiplied by
                    // Rules.getBulletDamage of their power.
                    double waveRisk = getDangerScoreWithShadow(otherWave, hitAngle, bandwidth);

                    if (!otherWave.isRamWave) {
                        if (otherWave.isMeleeWave) {
                            waveRisk *= Rules.getBulletDamage(otherWave.bulletPower);
                        } else {
                            waveRisk *= Rules.getBulletDamage(otherWave.bulletPower);
                        }
                    }
                    // Melee reshaping: (danger + 1)^2.5, doubled for waves aimed at this robot.
                    // For example, a danger of 1 becomes 2^2.5 ≈ 5.66, then 11.3.
                    if (MELEE_BOTDANGER_MODE) {
                        waveRisk += 1;
                        waveRisk = Math.pow(waveRisk, 2.5);
                        if (otherWave.isMyWave) {
                            waveRisk*=2.0;
                        }
                    }
                    // Sums feed waveRiskAve on the next tick.
                    waveRiskCount++;
                    sumWaveRisk += waveRisk;
                    // Melee risk is divided by time to impact (at least 1), here and again below.
                    // Melee ram waves get weight 0, so they add nothing.
                    if (MELEE_BOTDANGER_MODE) {
                        double currentDistanceToWaveSource = otherWave.distance(x, y);
                        double currentDistanceToWave = currentDistanceToWaveSource - otherWave.getDistanceTraveled(simTime);
                        double timeToImpact = Math.max(1, currentDistanceToWave / otherWave.bulletVelocity);
                        waveRisk /= timeToImpact;
                        double waveWeight = _others * 2 + 1;
                        waveWeight = 1;
                        if (otherWave.isMeleeWave && otherWave.isRamWave) waveWeight = 0;

                        currentRisk = waveWeight * waveRisk;
                    } else currentRisk = waveRisk;
                    if (MELEE_BOTDANGER_MODE) {
                        double currentDistanceToWaveSource = otherWave.distance(x, y);
                        double currentDistanceToWave = currentDistanceToWaveSource - otherWave.getDistanceTraveled(simTime);
                        double timeToImpact = Math.max(1, currentDistanceToWave / otherWave.bulletVelocity);
                        currentRisk /= timeToImpact;
                        // Divides by the cube of how far the robot has moved from the source
                        // relative to where the path started. Moving from 300 to 330 px, for
                        // example, divides by 1.1³ ≈ 1.33.
                        double firstDistanceToWaveSource = otherWave.distance(firstX, firstY);
                        currentRisk /= Math.pow(currentDistanceToWaveSource / firstDistanceToWaveSource, 3);
                    }

                    risk += currentRisk;

                    if (PATH_DRAW_MODE) {
                        SurfPathPos pathPos = new SurfPathPos().setX(x).setY(y).setSize(3);
                        if (surfWave.isMyWave) pathPos.color = Color.cyan;
                        drawPathDest.add(pathPos);
                    }
                } // hit End
                else if (surfWave != otherWave && otherWave.distance(x, y) - otherWave.getDistanceTraveled(simTime) <= -BOT_HALFSIZE * 1.4142 - otherWave.bulletVelocity) {
                }
                if (!MELEE_SURF_MODE) {
                    // Duel branch point: the surfed wave's front has passed the robot centre by
                    // more than 18 - speed/2 px, which is -11 at speed 14.
                    if ((surfWave.distance(x, y) - surfWave.getDistanceTraveled(simTime)) < (-BOT_HALFSIZE + surfWave.bulletVelocity / 2)) {
                        isBranch = true;
                    }
                } else
                {
                    // Melee branch point: within 8 px of the destination, or more than 75
                    // simulated ticks past now.
                    if (!Double.isNaN(destX) && !Double.isNaN(destY)) {
                        // dest座標についたら分岐
                        if (Point2D.Double.distance(x, y, destX, destY) <= 8) {
                            isBranch = true;
                        }
                    }
                    if (simTime - _time > 75) {
                        isBranch = true;
                    }
                    if (isContainingMyWave) {
                    }
                }
            } // for i = wave.size()

            if (isBranch) {
                if (PATH_DRAW_MODE) {
                    SurfPathPos pos = new SurfPathPos().setX(x).setY(y).setSize(BOT_HALFSIZE);
                    pos.isConnected = false;
                    if (!LConstants.roundRect.contains(x, y)) pos.color = Color.red;
                    drawPathDest.add(pos);
                }
                // When the surfed wave is a melee wave, risk is averaged over all hits counted so
                // far.
                if (surfWave.isMeleeWave) {
                    risk /= Math.max(1, hitCount);
                }
                if (depth > 0) {
                    // Prunes before recursing: a path already worse than minimum returns its
                    // partial risk. The duel calls pass infinity, so this only bites in melee.
                    if (risk > minimum) {
                        cutNodes++;
                        return risk;
                    }
                    double bestSecondRisk = Double.POSITIVE_INFINITY;
                    ArrayList<SurfPathPos> bestSecondPaths = null;
                    // Duel children mirror the top-level orbit set: forward, reverse, and a stop
                    // when the surfed wave is a real shot. The 250 px test uses the robot's real
                    // position.
                    if (!MELEE_SURF_MODE) {// normal
                        ArrayList<SurfPathPos> secondPaths = null;
                        if (PATH_DRAW_MODE) {
                            secondPaths = new ArrayList<SurfPathPos>();
                        }
                        double nextRisk = simulate(waves, x, y, heading, velocity, 8.0, depth - 1, goAngle, ORBIT_SURFDISTANCER + ORBIT_FORWARD, simTime, secondPaths);
                        if (nextRisk < bestSecondRisk) {
                            bestSecondRisk = nextRisk;
                            bestSecondPaths = secondPaths;
                        }
                        ArrayList<SurfPathPos> secondPaths1 = null;
                        if (PATH_DRAW_MODE) {
                            secondPaths1 = new ArrayList<SurfPathPos>();
                        }
                        double nextRisk1 = simulate(waves, x, y, heading, velocity, 8.0, depth - 1, goAngle, ORBIT_SURFDISTANCER + ORBIT_REVERSE, simTime, secondPaths1);
                        if (nextRisk1 < bestSecondRisk) {
                            bestSecondRisk = nextRisk1;
                            bestSecondPaths = secondPaths1;
                        }
                        if (!surfWave.isRamWave && (surfWave.distanceSq(_myPos) > 250 * 250)) {
                            ArrayList<SurfPathPos> secondPaths2 = null;
                            if (PATH_DRAW_MODE) {
                                secondPaths2 = new ArrayList<SurfPathPos>();
                            }
                            double nextRisk2 = simulate(waves, x, y, heading, velocity, 0, depth - 1, goAngle, ORBIT_SURFDISTANCER + ORBIT_FORWARD, simTime, secondPaths2);
                            if (nextRisk2 < bestSecondRisk) {
                                bestSecondRisk = nextRisk2;
                                bestSecondPaths = secondPaths2;
                            }
                        }
                        risk += bestSecondRisk;
                    } else {
                        // Melee Mode
                        ArrayList<SurfPathPos> secondPaths = null;
                        // Melee children aim 150 px along each smoothed direction. Each is pruned
                        // against the best sibling result plus this path's accumulated risk.
                        int direction = DIRECTIONS;
                        for (int i = 0; i < direction; i++) {
                            if (PATH_DRAW_MODE) {
                                secondPaths = new ArrayList<SurfPathPos>();
                            }
                            double dirAngle = heading + Math.toRadians(i * (360.0 / direction));
                            dirAngle = meleePreciseSmooth(dirAngle);
                            double dist1 = 150;
                            double nextDestX = x + Math.sin(dirAngle) * dist1;
                            double nextDestY = y + Math.cos(dirAngle) * dist1;
                            int margin = 20;
                            nextDestX = LUtils.limit(margin, nextDestX, LConstants.fieldWidth - margin);
                            nextDestY = LUtils.limit(margin, nextDestY, LConstants.fieldHeight - margin);
                            double nextRisk = simulate(waves, x, y, heading, velocity, 8.0, depth - 1, dirAngle, HEADING, simTime, secondPaths, nextDestX, nextDestY, bestSecondRisk + risk);
                            if (bestSecondRisk > nextRisk) {
                                bestSecondPaths = secondPaths;
                                bestSecondRisk = nextRisk;
                                double bestDestX = nextDestX, bestDestY = nextDestY;
                            }
                        }
                        risk += bestSecondRisk;
                    }
                    if (PATH_DRAW_MODE) {
                        if (bestSecondPaths != null) {
                            drawPathDest.addAll(bestSecondPaths);
                        }
                    }
                } // depth > 0
                // In melee, position risk is added at the branch point, plus 1e6 if one more tick
                // at the current heading would leave roundRect.
                if (MELEE_BOTDANGER_MODE) {
                    double botRisk = getBotRisk(x, y, heading);
                    sumBotRisk += botRisk;
                    botRiskCount++;
                    double posWeight = LUtils.limit(1e-5, _others - 1, 5);
                    double posMul = 5.0;
                    if (_others <= 3) {
                        posMul = 4.0;
                    } else if (_others <= 5) {
                        posMul = 5.0;
                    } else {
                        posMul = 6.0;
                    }
                    posWeight *= posMul;
                    posWeight = 1.0;
                    double nextX = x + Math.sin(heading) * velocity;
                    double nextY = y + Math.cos(heading) * velocity;
                    if (!LConstants.roundRect.contains(nextX, nextY)) risk += 1e6;
                    risk += botRisk * posWeight;
                }
                return risk;
            } // Branch    
        }

        // Reached when 100 ticks pass without a branch point. Melee risk is averaged over hits,
        // then the end position's bot risk is added.
        if (MELEE_BOTDANGER_MODE) {
            risk /= Math.max(hitCount, 1);
            double botRisk = getBotRisk(x, y, heading);
            sumBotRisk += botRisk;
            botRiskCount++;
            double posWeight = LUtils.limit(1e-5, _others - 1, 5);
            double posMul = 5.0;
            if (_others <= 3) {
                posMul = 4.0;
            } else if (_others <= 5) {
                posMul = 5.0;
            } else {
                posMul = 6.0;
            }
            posWeight *= posMul;
            posWeight = 1.0;
            risk += botRisk * posWeight;
        }
        return risk;
    } // simulate

    /**
     * Sums, over live enemies, energy-weighted inverse-square nearness, divided further by how
     * many bots are closer. A few enemies matched by exact name add only a tiny negative term and
     * are left out of count. The total is raised steeply and averaged over the counted enemies.
     */
    public double getBotRisk(double x, double y, double heading) {
        double deltaRisk, risk = 0;
        riskCalled++;
        double count = 0;
        for (Bot bot : Radar.enemies.values()) {
            if (!bot.isAlive || bot.currentState == null) continue;
            if (bot.name.equals("aaa.r.ScalarR 0.005h.053") ||
                bot.name.equals("aaa.r.ScalarR 0.005h.047") || bot.name.equals("eem.IWillFireNoBullet v2.8")) {
                BotState state = bot.currentState;
                double pointDistance = Point2D.Double.distance(x, y, state.x, state.y);
                risk += (-0.0001) / (Math.pow(pointDistance, 2) + 1f);
            } else {
                count++;
                BotState state = bot.currentState; // cache
                // Energy ratio is clamped to [0.25, 2], multiplied by 1.75 if this robot is the
                // enemy's nearest, or by 1.25 if this robot is over 100 px nearer than its
                // nearest, then mapped to 8 + 3r. For example, 50 vs our 100 targeting us gives 8
                // + 3 × 0.875 = 10.625.
                double energyRatio = LUtils.limit(0.25, state.energy / _energy, 2.0);
                double dist = state.distance(x, y) + 1f;
                // Ranges from 1 to 1.25; it grows as the heading lines up with the line to the
                // enemy. It applies only when at most one bot is closer than 0.8 × d².
                double sui = (Math.abs(Math.cos(LUtils.absoluteBearing(state.x, state.y, x, y) - heading)) * 0.25 + 1.0);
                if (bot.nearestBotName.equals(Radar.myName)) {
                    energyRatio *= 1.75;
                } else if (bot.myBotDist + 100 < bot.nearestBotDist) {
                    energyRatio *= 1.25;
                }
                double pointDistance = Point2D.Double.distance(x, y, state.x, state.y);
                int closer = Radar.botsCloser(pointDistance * pointDistance * 0.8);
                energyRatio = 8f + 3 * energyRatio;
                if (closer <= 1) energyRatio *= sui;
                // With d = 200 and one closer bot: 10.625 / 40001 ≈ 2.7e-4.
                deltaRisk = energyRatio / (Math.pow(pointDistance, 2) * closer + 1);
                risk += deltaRisk;
            } // bot
        } // for	  
        // The steep power stresses crowding; a sum of 0.001 gives 1.001^7.5 ≈ 1.0075, times 75000,
        // divided by the counted enemies.
        return Math.pow(risk + 1, 7.5) * 75000 / 1 / count;
    }

    /**
     * Duel waves are scaled by 1 minus the share of the hit band that own bullets cover, clamped
     * to [0, 1]; melee waves are not shadowed.
     */
    public double getDangerScoreWithShadow(SurfWave w, double hitAngle, double hitBandwidth) {
        double danger = getDangerScore(w, hitAngle, hitBandwidth);
        if (!w.isMeleeWave) {
            double factor = LUtils.limit(0.0, 1.0 - w.coveredWidthByShadow(hitAngle, hitBandwidth), 1.0);
            danger *= factor;
        }
        return danger;
    }

    /**
     * Gaussian kernel density of the wave's neighbours at hitAngle, with the bot width as sigma,
     * divided by total weight. A neighbour exactly at hitAngle counts fully, and one bandwidth
     * away counts e^-0.5 ≈ 0.61. Ram waves use ramDanger/3, and waves without neighbours use
     * defaultDanger.
     */
    public double getDangerScore(SurfWave w, double hitAngle, double hitBandwidth) {
        long then = System.nanoTime();
        double totalWeight, deltaWeight;
        double totalDanger, density, ux;

        if (w.isRamWave) return ramDanger(w, hitAngle, hitBandwidth) / 3.0;

        int totalEnableSize = 0;
        totalDanger = 0;
        totalWeight = 0.0;
        totalEnableSize += w.allNearestNeighbors.size();
        for (KNNResultWithWave knnResultWithWave : w.allNearestNeighbors) {
            KNNData<GFData> gfData = knnResultWithWave.neighbor;
            deltaWeight = 0;
            density = 0;
            // Neighbour weight is data weight × tree weight × the wave's distance weight, damped
            // by sqrt(knn distance + 1).
            deltaWeight = gfData.data.weight * gfData.treeWeight;
            deltaWeight *= knnResultWithWave.distanceWeight;
            deltaWeight /= Math.sqrt(gfData.distance + 1f);
            // The neighbour's guess factor becomes an absolute firing angle for its WaveData,
            // normalised against hitAngle before the difference is taken.
            double xFiringAngle = LUtils.normalizeAngle(w.firingAngle(knnResultWithWave.waveData, gfData.data.guessFactor), hitAngle);
            ux = (xFiringAngle - hitAngle) / hitBandwidth;
            density += deltaWeight * Math.exp(-0.5 * ux * ux); // gaussian kernel
            totalWeight += deltaWeight;
            totalDanger += density;

        }
        long then2 = System.nanoTime();
        long micros = TimeUnit.NANOSECONDS.toMicros(then2 - then);
        dangerTime += micros;
        dangerCalled++;
        if (totalEnableSize == 0) {
            return defaultDanger(w, hitAngle, hitBandwidth);
        }
        return (totalDanger / totalWeight);
    }

    /**
     * Sums a unit Gaussian at the direct (guess factor 0) angle for each WaveData, without
     * averaging, so melee ram waves with several targets score higher.
     */
    private double ramDanger(SurfWave w, double hitAngle, double hitBandwidth) {
        double[] guessFactors = new double[]{0};
        double[] weights = new double[]{1.0};
        double danger = 0;
        for (SurfWave.WaveData waveData : w.waveDataArrayList) {
            for (int x = 0; x < guessFactors.length; x++) {
                double firingAngle = waveData.directAngle + guessFactors[x] * waveData.direction * w.maxEscapeAngle();
                double ux = (firingAngle - LUtils.normalizeAngle(hitAngle, firingAngle)) / hitBandwidth;
                danger += weights[x] * Math.exp(-0.5 * ux * ux);
            }
        }
        return danger;
    }

    /**
     * Used before any neighbours exist: it averages head-on danger and, for duel waves,
     * linear-targeting danger at asin(lateral velocity / bullet speed). At lateral velocity 8 and
     * speed 14, that is asin(0.571) ≈ 0.61 rad.
     */
    private double defaultDanger(SurfWave w, double hitAngle, double hitBandwidth) {
        double[] guessFactors = new double[]{0};
        double[] weights = new double[]{1.0};
        double totalDanger = 0;
        double totalWeight = 0;
        for (SurfWave.WaveData waveData : w.waveDataArrayList) {
            double danger = 0;
            double weight = 0;
            for (int x = 0; x < guessFactors.length; x++) {
                double firingAngle = waveData.directAngle + guessFactors[x] * waveData.direction * w.maxEscapeAngle();
                double ux = (firingAngle - LUtils.normalizeAngle(hitAngle, firingAngle)) / hitBandwidth;
                danger += weights[x] * Math.exp(-0.5 * ux * ux);
                weight += weights[x];
            }
            if (!w.isMeleeWave) {
                double firingAngle = waveData.directAngle + Math.asin(waveData.targetGunData.youLatVel / w.bulletVelocity); // linear targeting angle
                double ux = (firingAngle - LUtils.normalizeAngle(hitAngle, firingAngle)) / hitBandwidth;
                danger += 1.0 * Math.exp(-0.5 * ux * ux);
                weight += 1.0;
            }
            totalDanger += danger;
            totalWeight += weight;
        }
        return totalDanger / totalWeight;
    }

    /**
     * Iterative wall smoothing with a WALL_STICK probe. When the probe leaves the field, the angle
     * snaps parallel to the violated wall, then turns by acos(wall distance / stick) + 0.005
     * toward orientation × smoothTowardEnemy. It gives up after 25 tries.
     */
    public double wallSmoothing(double x, double y, double startAngle, int orientation, int smoothTowardEnemy) {
        double angle = startAngle;

        // Adding 4π keeps the angle positive, so the int truncations below round it to whole
        // multiples of pi.
        angle += 4 * Math.PI;
        double testX = x + Math.sin(angle) * WALL_STICK;
        double testY = y + Math.cos(angle) * WALL_STICK;
        double extra = BOT_HALFSIZE + 0.5;
        double wallDistanceX = Math.min(x - extra, LConstants.fieldWidth - x - extra);
        double wallDistanceY = Math.min(y - extra, LConstants.fieldHeight - y - extra);
        double testDistanceX = Math.min(testX - extra, LConstants.fieldWidth - testX - extra);
        double testDistanceY = Math.min(testY - extra, LConstants.fieldHeight - testY - extra);

        double adjacent = 0;
        int iterations = 0; // iteration count
        while (!LConstants.safeField.contains(testX, testY)) {
            if (iterations++ >= 25) break;
            if (testDistanceY < 0 && testDistanceY < testDistanceX) {
                angle = (int) ((angle + (Math.PI / 2)) / Math.PI) * Math.PI;
                adjacent = Math.abs(wallDistanceY);
            } else if (testDistanceX < 0 && testDistanceX <= testDistanceY) {
                angle = (int) ((angle) / Math.PI) * Math.PI + Math.PI / 2;
                adjacent = Math.abs(wallDistanceX);
            }
            angle += (smoothTowardEnemy) * orientation * (Math.abs(Math.acos(adjacent / WALL_STICK)) + 0.005);
            testX = x + Math.sin(angle) * WALL_STICK;
            testY = y + Math.cos(angle) * WALL_STICK;
            testDistanceX = Math.min(testX - extra, LConstants.fieldWidth - testX - extra);
            testDistanceY = Math.min(testY - extra, LConstants.fieldHeight - testY - extra);
        } // while

        return angle;
    }
    DistanceController distancer = new DistanceController();

    /**
     * Converts distance into the tilt added to a perpendicular orbit.
     */
    private static class DistanceController {

        public double surfAttackAngle(double currentDistance) {
            if (currentDistance < 150) return attackAngle(currentDistance, 1.65);
            if (currentDistance < 250) return attackAngle(currentDistance, 1);
            return attackAngle(currentDistance, 0.6);
        }

        public double surfEscapeFromRamAngle(double currentDistance) {
            if (currentDistance < 150) return attackAngle(currentDistance, 1);
            if (currentDistance < 250) return attackAngle(currentDistance, 1.5);
            return attackAngle(currentDistance, 1);
        }

        public double orbitAttackAngle(double currentDistance) {
            return attackAngle(currentDistance, 1.65);
        }

        /**
         * Tilt is (distance - 650) / 650 × multiplier, clamped to plus or minus 81 degrees. For
         * example, 325 px with multiplier 1 gives -0.5 rad, turning away.
         */
        private double attackAngle(double currentDistance, double offsetMultiplier) {
            double distanceFactor = (currentDistance - DESIRED_DISTANCE) / DESIRED_DISTANCE;
            return LUtils.limit(-MAX_ATTACK_ANGLE, distanceFactor * offsetMultiplier, MAX_ATTACK_ANGLE);
        }
    }

    /**
     * First drops own bullets that have left the field, stepping the index back after each
     * removal. Then, for each wave, it marks shadows and either retires it, learning from it, or
     * fetches its neighbours if it has none yet.
     */
    public void updateWaves() {
        Graphics2D g = _robot.getGraphics();
        ArrayList<ShadowBullet> realBullets = LambdaGun.realBullets;
        for (int i = 0; i < realBullets.size(); i++) {
            ShadowBullet bullet = realBullets.get(i);
            if (PATH_DRAW_MODE) {
                Point2D.Double cur = bullet.simulatePos(_time);
                Point2D.Double next = bullet.simulatePos(_time + 1);
                g.setColor(Color.white);
                g.drawLine((int) cur.x, (int) cur.y, (int) next.x, (int) next.y);            
            }
            if (!LConstants.field.contains(bullet.simulatePos(_time))) {
                realBullets.remove(i);
                i--;
            }
        }

        for (int x = 0; x < _waves.size(); x++) {
            SurfWave w = _waves.get(x);
            Bot bot = Radar.getBot(w.sourceName);
            setShadows(w);
            // если волна прошла нас то убираем ее
            if (w.getDistanceTraveled(_time) > _myPos.distance(w) + w.bulletVelocity * 1 + BOT_HALFSIZE) {
                if (bot != null) for (SurfWave.WaveData waveData : w.waveDataArrayList) {
                        // Each WaveData records the guess factor of where we stood, with weight 1.
                        // It goes into the flattener models only when FLATTENER_LOG is set, and
                        // every wave is then re-queried if flattening is in use.
                        GFData data = new GFData();
                        data.guessFactor = w.guessFactor(waveData, _myPos);
                        data.weight = 1;
                        if (!w.isMeleeWave) {
                            if (bot.FLATTENER_LOG) {
                                for (SurfKNNModel<GFData> tree : bot.surfWaveFlattenerKNNModels.get(waveData.name)) {
                                    tree.addPoint(w, waveData, data);
                                }
                            }
                            if (bot.FLATTENER_ENABLE || Surfing.FLATTENER_ONLY_MODE) {
                                for (SurfWave ew : _waves) {
                                    updateNearestNeighbors(ew);
                                }
                            }
                        }

                    }

                _waves.remove(x);
                x--;
            } else if (w.isRamWave && _time - w.fireTime > 1) {
                _waves.remove(x);
                x--;
            } else if (!w.hasNeighbors) updateNearestNeighbors(w);
        }
    }

    /**
     * For each own bullet not yet processed for this wave, starting from the later fire time while
     * the bullet is still outside the wave circle, it steps forward until the bullet falls inside.
     * That crossing is recorded as a shadow, provided it happens before tick 1500 and while the
     * bullet is on the field.
     */
    public void setShadows(SurfWave w) {
        boolean updated = false;
        for (ShadowBullet bullet : LambdaGun.realBullets) {
            long startTime = Math.max(w.fireTime, bullet.fireTime);
            if (!w.processedBullets.containsKey(bullet)) {
                if (w.distanceSq(bullet.simulatePos(startTime)) > LUtils.square(w.getDistanceTraveled(startTime))) {
                    long time = startTime;
                    do {
                        time++;
                        if (w.distanceSq(bullet.simulatePos(time)) < LUtils.square(w.getDistanceTraveled(time)) && time < 1500) {
                            w.addBulletShadows(bullet, time);
                            updated = true;
                            break;
                        }
                    } while (LConstants.field.contains(bullet.simulatePos(time)));
                }
            }
        }
        // New shadows change danger only through the neighbour lists, so they are rebuilt.
        if (updated) {
            updateNearestNeighbors(w);
        }
    }

    /**
     * Rebuilds the wave's neighbour list. Duel waves use the flattener models only, or the surf
     * models plus flattener models when the flattener is enabled; melee waves use the melee
     * models. Each result gets the distance weight 1/d², where d is the wave source to that
     * WaveData's target, so nearer targets count more; at 400 px that weight is 6.25e-6.
     */
    public void updateNearestNeighbors(SurfWave w) {
        w.hasNeighbors = true;
        w.allNearestNeighbors = new ArrayList<KNNResultWithWave>();
        Bot bot = Radar.getBot(w.sourceName);
        for (SurfWave.WaveData waveData : w.waveDataArrayList) {
            ArrayList<KNNData<GFData>> nearestNeighbors = new ArrayList<KNNData<GFData>>();
            if (!w.isMeleeWave) {
                if (FLATTENER_ONLY_MODE) {
                    for (SurfKNNModel<GFData> tree : bot.surfWaveFlattenerKNNModels.get(waveData.name)) {
                        nearestNeighbors.addAll(tree.getNearestNeighborsList(w, waveData));
                    }
                } else {
                    for (SurfKNNModel<GFData> tree : bot.surfKNNModels.get(waveData.name)) {
                        nearestNeighbors.addAll(tree.getNearestNeighborsList(w, waveData, tree.kDivisor));
                    }
                    if (bot.FLATTENER_ENABLE) {
                        for (SurfKNNModel<GFData> tree : bot.surfWaveFlattenerKNNModels.get(waveData.name)) {
                            nearestNeighbors.addAll(tree.getNearestNeighborsList(w, waveData));
                        }
                    }
                }
            } else {
                for (SurfKNNModel<GFData> tree : bot.surfMeleeKNNModels.get(waveData.name)) {
                    nearestNeighbors.addAll(tree.getNearestNeighborsList(w, waveData));
            	}
            }
            waveData.nearestNeighbors = nearestNeighbors;
            for (KNNData<GFData> data : nearestNeighbors) {
                double dist = w.distance(waveData.targetState.x, waveData.targetState.y);
                w.allNearestNeighbors.add(new KNNResultWithWave(data, waveData).setDistanceWeight(1 / (dist * dist)));
            }
        }
    }

    /**
     * Returns the wave with the least time to arrival among waves whose front is less than 18 px
     * past the point. A single wave is returned unchecked, and if every wave has passed, the first
     * one in the list is returned.
     */
    public SurfWave getClosestSurfableWave(ArrayList<SurfWave> waves, double x, double y, long currentTime) {
        double closestBFT = Double.POSITIVE_INFINITY;
        SurfWave surfWave = null;
        int size = waves.size();
        if (size == 0) return null;
        if (size == 1) return waves.get(0);
        for (SurfWave ew : waves) {
            if (surfWave == null) surfWave = ew;
            double distance = ew.distance(x, y) - ew.getDistanceTraveled(currentTime);
            double bft = distance / ew.bulletVelocity;
            if (distance > -BOT_HALFSIZE && bft < closestBFT) {
                surfWave = ew;
                closestBFT = bft;
            }
        }

        return surfWave;
    }

    /**
     * Stores the guess factor of the hit position in each WaveData's surf or melee models. A melee
     * hit is kept only when the value lies within plus or minus (maxEscapeAngle + bot width); duel
     * hits are always kept. All waves' neighbours are refreshed afterwards.
     */
    public void logHit(SurfWave w, Point2D.Double hitPos) {
        System.out.println("[" + _robot.getTime() + "] log");
        Bot bot = Radar.getBot(w.sourceName);
        if (bot != null) {
            for (SurfWave.WaveData waveData : w.waveDataArrayList) {
                double gf = w.guessFactor(waveData, hitPos);
                double botwidth = Math.asin(BOT_HALFSIZE * 2 / w.distance(hitPos.x, hitPos.y));
                if ((gf >= -w.maxEscapeAngle() - botwidth && gf <= w.maxEscapeAngle() + botwidth) || !w.isMeleeWave) {
                    GFData data = new GFData();
                    data.guessFactor = gf;
                    data.weight = 1;
                    if (!w.isMeleeWave) {
                        for (SurfKNNModel<GFData> tree : bot.surfKNNModels.get(waveData.name)) {
                            tree.addPoint(w, waveData, data);
                        }
                    } else
                        for (SurfKNNModel<GFData> tree : bot.surfMeleeKNNModels.get(waveData.name)) {
                            tree.addPoint(w, waveData, data);
                        }
                }
            }
            for (SurfWave ew : _waves) {
                updateNearestNeighbors(ew);
            }
        }
    }

    /**
     * Damage is booked before any checks. The matching wave must have a radius within 50 px of the
     * bullet's distance from its source, a speed within 0.001, and the same shooter name.
     * Otherwise the wave nearest in front of us is logged, and that wave is not removed.
     */
    public void onHitByBullet(HitByBulletEvent e) {
        if (_others <= 1) duelHitLost += Rules.getBulletDamage(e.getPower());
        else meleeHitLost += Rules.getBulletDamage(e.getPower());
        Bot bot = Radar.getBot(e.getName());
        if (bot == null) return;
        if (_waves.isEmpty()) return;
        Point2D.Double hitBulletLocation = new Point2D.Double(e.getBullet().getX(), e.getBullet().getY());
        SurfWave hitWave = null;
        SurfWave nearestWave = null;
        double bestDist = Double.POSITIVE_INFINITY;
        for (int x = 0; x < _waves.size(); x++) {
            SurfWave w = _waves.get(x);
            // The match stops at the first qualifying wave in list order.
            if (Math.abs(w.getDistanceTraveled(e.getTime()) - hitBulletLocation.distance(w)) < 50 && Math.abs(Rules.getBulletSpeed(e.getBullet().getPower()) - w.bulletVelocity) < 0.001 && Objects.equals(e.getBullet().getName(), w.sourceName)) {
                hitWave = w;
                break;
            }
            if (_myPos.distance(w) - w.getDistanceTraveled(e.getTime()) < bestDist) {
                nearestWave = w;
                bestDist = _myPos.distance(w) - w.getDistanceTraveled(e.getTime());
            }
        }
        if (hitWave != null) {
            logHit(hitWave, hitBulletLocation);
            // melee waves are kept after a hit.
            if (!hitWave.isMeleeWave) _waves.remove(hitWave);
        } else {
            if (nearestWave == null) return;
            logHit(nearestWave, hitBulletLocation);
            System.out.println("In \"onHitByBullet\" the nearest wave was recorded instead of the actual wave.");
        }
    }

    /**
     * Picks the wave from the hit bullet's owner whose radius best fits the collision point, with
     * no distance limit. If there is none, it falls back to the wave nearest in front of us.
     */
    public void onBulletHitBullet(BulletHitBulletEvent e) {
        Bot bot = Radar.getBot(e.getHitBullet().getName());
        if (bot == null) return;

        if (_waves.isEmpty()) return;
        Point2D.Double hitBulletLocation = new Point2D.Double(e.getBullet().getX(), e.getBullet().getY());
        SurfWave hitWave = null;
        SurfWave nearestWave = null;
        double bestDist = Double.POSITIVE_INFINITY;
        double bestScore = Double.POSITIVE_INFINITY;
        for (int x = 0; x < _waves.size(); x++) {
            SurfWave w = _waves.get(x);
            if (Math.abs(w.getDistanceTraveled(e.getTime()) - hitBulletLocation.distance(w)) < bestScore && e.getHitBullet().getName().equals(w.sourceName)) {
                hitWave = w;
                bestScore = Math.abs(w.getDistanceTraveled(e.getTime()) - hitBulletLocation.distance(w));
            }
            if (_myPos.distance(w) - w.getDistanceTraveled(e.getTime()) < bestDist) {
                nearestWave = w;
                bestDist = _myPos.distance(w) - w.getDistanceTraveled(e.getTime());
            }
        }
        if (hitWave != null) {
            logHit(hitWave, hitBulletLocation);
            // melee waves are kept after a hit.
            if (!hitWave.isMeleeWave) _waves.remove(hitWave);
        } else if (nearestWave != null) {
            logHit(nearestWave, hitBulletLocation);
            System.out.println("In \"onBulletHitBullet\" the nearest wave was recorded instead of the actual wave.");
        }
    }

    /**
     * Prints the damage totals collected by onHitByBullet.
     */
    public void endTask() {
        System.out.println();
        System.out.println("duel pain: " + duelHitLost);
        System.out.println("melee pain: " + meleeHitLost);
        System.out.println();
    }

    /**
     * Dumps the current tick's counters to help explain where time went when Robocode skips a
     * turn.
     */
    public void onSkippedTurn(SkippedTurnEvent e) {
        System.out.println("***** skipped turn[" + e.getSkippedTurn() + "] *****");
        System.out.println("isProcessing?:" + isProcessing);
        System.out.println("node:" + nodes);
        System.out.println("cutNodes:" + cutNodes);
        System.out.println("riskCalled: " + riskCalled);
        System.out.println("loop:" + loops);
        System.out.println("check danger called:" + dangerCalled);
        System.out.println("danger time:" + dangerTime);
        System.out.println("*************************");
    }
    /**
     * Graphics saved by onPaint; doSurfing and simulate draw through it when it is set.
     */
    Graphics2D g = null;
    BasicStroke bs = new BasicStroke(1.5f); // path_drawing

    /**
     * Besides drawing, this sets drawListener, which turns on path drawing for the next onTick.
     * Each wave is drawn as a circle: white if aimed at us, red if it is the soonest, gray
     * otherwise. Danger is sampled across absolute angles from -pi to pi, in 270 bins for melee
     * waves or 720 for duel waves, only once the wave has neighbours.
     */
    public void onPaint(Graphics2D g) {
        this.g = g;
        drawListener = true;
        g.setColor(Color.yellow);
        g.draw(LConstants.roundRect);

        g.setColor(Color.white);
        if (Radar.nearestBot != null && Radar.nearestBot.currentState != null)
            g.drawString("distance:" + Radar.nearestBot.currentState.distance(_myPos.x, _myPos.y), 30, 30);

        double velocity = _robot.getVelocity();
        double heading = _robot.getHeadingRadians();
        Point2D.Double dangerLocation = new Point2D.Double();
        Point2D.Double oldDrawLocation = new Point2D.Double(), drawLocation = new Point2D.Double(), lengthLocation = new Point2D.Double(), drawLocationBuffer = null;
        SurfWave nearestWave = getClosestSurfableWave(_waves, _myPos.x, _myPos.y, _time);
        for (SurfWave enemyWave : _waves) {
            int numBins = 270;
            if (!enemyWave.isMeleeWave) numBins = 720;
            double halfBins = (double) (numBins - 1) / 2;
            double[] gfDangers = new double[numBins];
            double[] gfShadowed = new double[numBins];
            double mea = Math.PI;
            g.setColor(Color.gray);
            if (enemyWave.isMyWave) g.setColor(Color.white);
            if (nearestWave == enemyWave) g.setColor(Color.red);
            int radius = (int) enemyWave.getDistanceTraveled(_time);
            g.drawOval((int) (enemyWave.x - radius), (int) (enemyWave.y - radius), radius * 2, radius * 2);
            double minDanger = Double.POSITIVE_INFINITY, maxDanger = Double.NEGATIVE_INFINITY, maxPointDanger = Double.NEGATIVE_INFINITY;
            Point2D.Double maxDangerPos = null;
            double totalDanger = 0;
            for (int x = 0; x <= numBins - 1; x++) {
                // Bin to angle: x = 0 maps to -pi and x = numBins - 1 maps to +pi. With 720 bins
                // the step is pi/359.5, about 0.5 degrees.
                double gf = (double) (x - halfBins) / halfBins;
                double bearingOffset = gf * mea;
                double absFiringAngle = 0 + bearingOffset;
                LUtils.projectWithCache(enemyWave, absFiringAngle, enemyWave.getDistanceTraveled(_time) + enemyWave.bulletVelocity, dangerLocation);
                if (enemyWave.hasNeighbors) {
                    gfDangers[x] = getDangerScoreWithShadow(enemyWave, LUtils.absoluteBearing(enemyWave, dangerLocation), Math.asin(BOT_HALFSIZE * 2 / enemyWave.distance(dangerLocation)));
                    totalDanger += gfDangers[x];
                }
                if (gfDangers[x] < minDanger) minDanger = gfDangers[x];
                if (gfDangers[x] > maxDanger) {
                    maxDanger = gfDangers[x];
                    maxDangerPos = dangerLocation;
                }
            } // gfDangers[x] end
            totalDanger /= numBins;
            Stroke cache = g.getStroke();
            g.setStroke(bs);
            for (int x = 0; x <= numBins - 1; x++) { // 波の円周のGFエリア
                double gf = (double) (x - halfBins) / halfBins;
                double bearingOffset = gf * mea;
                LUtils.projectWithCache(enemyWave, 0 + bearingOffset, enemyWave.getDistanceTraveled(_time) - 10 + enemyWave.bulletVelocity, drawLocation);
                if (maxPointDanger < gfDangers[x]) maxPointDanger = gfDangers[x];
                // Melee bins are drawn only where their share of the maximum exceeds the average's
                // share by 0.5; duel bins are drawn above 7.5% of the maximum, and each also gets
                // a radial bar up to 25 px long.
                if (enemyWave.isMeleeWave && (gfDangers[x] / maxDanger) > (totalDanger / maxDanger + 0.5)) {
                    Color binColor = getRedBlueColor(LUtils.limit(0.0, Math.pow(Math.max(0.0, gfDangers[x] - totalDanger) / (maxDanger - totalDanger), 2), 1.0));
                    g.setColor(binColor);
                    g.fillOval((int) drawLocation.x, (int) drawLocation.y, 7, 7); // wave上のgfArea
                } else if (!enemyWave.isMeleeWave && (gfDangers[x] / maxDanger) > 0.075) {
                    Color binColor = getRedBlueColor(gfDangers[x] / maxDanger);
                    g.setColor(binColor);
                    g.fillOval((int) drawLocation.x, (int) drawLocation.y, 8, 8); // wave上のgfArea

                }
                if (!enemyWave.isMeleeWave) {
                    // draw gf slice
                    double length = 25 * (gfDangers[x] / maxDanger);
                    LUtils.projectWithCache(enemyWave, 0 + bearingOffset, enemyWave.getDistanceTraveled(_time) - 10 + enemyWave.bulletVelocity + length, lengthLocation);
                    g.drawLine((int) drawLocation.x, (int) drawLocation.y, (int) lengthLocation.x, (int) lengthLocation.y);
                } // gf slice draw
                // Swaps two point objects, so projectWithCache writes into alternating buffers
                // rather than allocating new ones.
                drawLocationBuffer = oldDrawLocation;
                oldDrawLocation = drawLocation;
                drawLocation = drawLocationBuffer;
            }
            g.setStroke(cache); // restore
            // draw shadows
            cache = g.getStroke();
            g.setStroke(bs);
            for (SurfWave.BulletShadow shadow : enemyWave.shadows) {
                // Each shadow is drawn as a green chord between its angle limits, 2 px inside the
                // wave front.
                Point2D.Double p1 = LUtils.project(enemyWave, shadow.minAngle, enemyWave.getDistanceTraveled(_time) - 2);
                Point2D.Double p2 = LUtils.project(enemyWave, shadow.maxAngle, enemyWave.getDistanceTraveled(_time) - 2);
                g.setColor(Color.green);
                g.drawLine((int) p1.x, (int) p1.y, (int) p2.x, (int) p2.y);
            }
            g.setStroke(cache);
            // draw neighbors
            for (SurfWave.WaveData waveData : enemyWave.waveDataArrayList) {
                for (KNNData<GFData> data : waveData.nearestNeighbors) {
                    g.setColor(data.color);
                    // Each neighbour is drawn at its guess-factor angle, one tick behind the
                    // front, with size 5/sqrt(order), so nearer neighbours look bigger.
                    double bearingOffset = waveData.direction * (data.data.guessFactor * LUtils.maxEscapeAngle(enemyWave.bulletVelocity));
                    Point2D.Double pos = LUtils.project(enemyWave, waveData.directAngle + bearingOffset, enemyWave.getDistanceTraveled(_time) - enemyWave.bulletVelocity);
                    int size = (int) (5 / Math.sqrt(data.order));
                    g.fillOval((int) pos.x - size, (int) pos.y - size, size * 2, size * 2);
                } // for neighbors					
            } // for WaveData in waves
        } // for enemyWave in _waves
    } // onPaint

    /**
     * Hue is 0.5 + min(1, d/2): d = 0 gives cyan at hue 0.5, and d = 1 gives red at hue 1.0.
     */
    public Color getRedBlueColor(double d) {
        double colorAmp = 1.8;
        return new Color(Color.HSBtoRGB((float) (0.5 + Math.min(1.0, colorAmp * d / 3.6d)), 1.0f, 1.0f));
    }

    /**
     * Red grows with d and blue with 1 - d, each clamped to [0, 1], with green at 0.
     */
    public Color getColorForHitRate(double d) {
        return new Color((float) LUtils.limit(0.0, d, 1.0), LUtils.limit(0, 0, 1), (float) LUtils.limit(0.0, 1.0 - d, 1.0));
    }
}
