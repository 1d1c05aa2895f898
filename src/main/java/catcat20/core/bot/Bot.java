/*
 * Tracks one robot across ticks: onScannedRobot turns a scan into a fresh state and back-fills any
 * skipped ticks, updateState decays gun heat and pushes the newest state onto the front of the
 * history, and updateOtherInfo then derives displacement, direction-change timers, the nearest bot
 * and per-opponent GunData. The newest state is extrapolated one tick when no fresh scan arrived.
 * updateOtherInfo must follow updateState each tick, because it reads the states list and creates
 * the shotDataMap that updateGunData writes into. Surfing models are created lazily per robot name
 * from the static factory methods. A shared default melee model list is loaded once when the class
 * is initialised.
 */
package catcat20.core.bot;

import catcat20.core.gun.Gun;
import catcat20.core.gun.pif.PIFData;
import catcat20.core.gun.pif.PlayItForward;
import catcat20.core.gun.pm.SingleTick;
import catcat20.core.gun.waveGun.GunGF;
import catcat20.core.gun.waveGun.formula.AntiSurferGunFormula;
import catcat20.core.gun.waveGun.formula.GunKNNModel;
import catcat20.core.gun.waveGun.formula.MainGunFormula;
import catcat20.core.move.SurfDefaultTree;
import catcat20.core.move.formula.SurfKNNModel;
import catcat20.core.move.formula.duel.FlattenerFormula;
import catcat20.core.move.formula.duel.NormalFormula;
import catcat20.core.move.formula.duel.SimpleFormula;
import catcat20.core.move.formula.duel.recent.RecentNormalFormula;
import catcat20.core.move.formula.melee.MeleeComplexFormula;
import catcat20.core.move.formula.melee.MeleeFormula;
import catcat20.core.radar.Radar;
import catcat20.core.shield.angle.ApproxEnAngle;
import catcat20.core.shield.angle.CurrentEnAngle;
import catcat20.core.shield.angle.CurrentEnMyAngle;
import catcat20.core.shield.angle.LastEnMyAngle;
import catcat20.core.shield.angle.ReverseAbsAngle;
import catcat20.core.shield.angle.ReverseCurAbsAngle;
import catcat20.core.shield.angle.ShieldAngle;
import catcat20.core.utils.LConstants;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.knn.GFData;
import catcat20.core.utils.knn.KNNModel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.awt.Color;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

public class Bot {
    public String name;
    public boolean isAlive = false;
    public boolean FLATTENER_ENABLE = false;
    public boolean FLATTENER_LOG = true;
    /*
     * movement vars
     */
    public long lastScanTime;
    /**
     * Clamped to [-1, 3.5] and reduced by one tick of cooling in updateState; gunHeatTime records
     * the tick at which it reached zero or below.
     */
    public double gunHeat = 3;
    public long gunHeatTime = -1;
    // 0 is most recent. last entry is oldest state.
    public ArrayList<BotState> states;

    /**
     * Last state built from a real scan; onScannedRobot uses its position in states to find which
     * later entries to overwrite.
     */
    private BotState lastScanState;
    /**
     * State for the current tick, either from a scan or extrapolated in updateState; it differs
     * from states.get(0) until updateState pushes it.
     */
    public BotState currentState;

    /*
     * Gun vars
     */
    public KNNModel<Double> bulletPowerPredictor;
    public boolean doFired = true;
    public ArrayList<ShieldAngle> shieldAngles;

    public GunKNNModel<GunGF> mainGunModel;
    public GunKNNModel<GunGF> antiSurferModel;
    public Map<String, int[]> matcher = new SingleTick.LRUMap<>(40000);
    public String enemyHistory = "";
    public KNNModel<PIFData> pifModel;
    public KNNModel<PIFData> meleePIFModel;
    public PIFData lastPIFData;
    public ArrayList<PIFData> stayPIFData = new ArrayList<>();
    public int shotsFiredDuel;
    /**
     * Tick counters since the sign of velocity, and of lateral velocity relative to the myState
     * given to updateOtherInfo, last flipped; oldVel keeps last tick's velocity for that check.
     */
    public double oldVel, velDirChangeTime, dirChangeTimeFromMe;
    private double oldLatVel;

    public boolean useDefaultHOT = true;
    public boolean useDefaultLinear = true;
    public double predictedPowerCache = 1;
    public double firedPowerSum = 1;
    public double waveFiredCount = 1;
    /*
     * Melee Vars
     */
    public int youShotsFiredDuel;

    /**
     * Built fresh in each updateOtherInfo call, filled by updateGunData, then pushed to the front
     * of shotDataMaps, so while it is being filled index 0 of that list is the previous call's
     * map.
     */
    private HashMap<String, GunData> shotDataMap;
    public ArrayList<HashMap<String, GunData>> shotDataMaps;


    public HashMap<String, ArrayList<SurfKNNModel<GFData>>> surfKNNModels;     // KNN model for surfing

    public HashMap<String, ArrayList<SurfKNNModel<GFData>>> surfWaveFlattenerKNNModels;       // KNN model for the wave flattener

    /**
     * Melee surfing models per robot name, created together with the other two maps.
     */
    public HashMap<String, ArrayList<SurfKNNModel<GFData>>> surfMeleeKNNModels;

    /*
     * Strategy Vars
     */
    public double aliveScore = 1, myHitRateScore = 1, youHitRateScore = 1;
    public HashMap<Gun, Double> virtualGunHitCount, virtualGunFireCount;

    /*
     * Global Vars
     */
    public String nearestBotName;
    public double nearestBotDist;
    public double nearestBotEnergy;

    public double myBotDist;

    /**
     * Translucent colours with alpha .33, passed to setColor on the surfing models.
     */
    public static Color transBluePurple = new Color(.75f, 0, 1f, .33f);
    public static Color transRedPurple = new Color(1f, 0, .75f, .33f);
    public static Color transMangenta = new Color(1f, 0, 1f, .33f);
    public static Color transRed = new Color(1f, 0, 0, .33f);
    public static Color transBlue = new Color(0, 0, 1f, .33f);

    static {
        // Runs once at class load; the default melee models come from JSON when it is present,
        // otherwise from the same factory used per opponent.
        if (SurfDefaultTree.hotTrees == null) {
            if (SurfDefaultTree.hotTreeJson == null) {
                SurfDefaultTree.hotTrees = getSurfMeleeKNNModels();
            } else {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type so Gson can
                // build SurfKNNModel<GFData> entries instead of raw maps.
                Type collectionType = new TypeToken<ArrayList<SurfKNNModel<GFData>>>() {
                }.getType();
                SurfDefaultTree.hotTrees = gson.fromJson(SurfDefaultTree.hotTreeJson, collectionType);
            }
        }
    }

    public double getStrongScore() {
        // youHitRateScore adds .15 per unit while myHitRateScore subtracts .05; with all three at
        // their default of 1 this gives 1 - .05 + .15 = 1.1.
        return aliveScore - myHitRateScore * .05 + youHitRateScore * .15;
    }

    public Bot(String name) {
        this.name = name;
        states = new ArrayList<>();
        shotDataMaps = new ArrayList<>();
        virtualGunFireCount = new HashMap<>();
        virtualGunHitCount = new HashMap<>();
        // One weight per feature produced by bulletPowerDataPoint.
        bulletPowerPredictor = new KNNModel<>(new double[]{10.0, 5.0, 10.0, 10.0});
        surfKNNModels = new HashMap<>();
        surfWaveFlattenerKNNModels = new HashMap<>();
        surfMeleeKNNModels = new HashMap<>();

        mainGunModel = new GunKNNModel<>(new MainGunFormula());
        antiSurferModel = new GunKNNModel<>(new AntiSurferGunFormula());

        pifModel = new KNNModel<>(PlayItForward.duelPatternWeights);

        meleePIFModel = new KNNModel<>(PlayItForward.meleeWeight);

        shieldAngles = new ArrayList<>();
        // getBestShieldAngle picks the lowest score, so CurrentEnAngle at -1 is chosen until
        // scores change, with ApproxEnAngle at -0.5 next.
        shieldAngles.add(new LastEnMyAngle().setScore(0));
        shieldAngles.add(new CurrentEnAngle().setScore(-1));
        shieldAngles.add(new ReverseAbsAngle().setScore(0));
        shieldAngles.add(new ReverseCurAbsAngle().setScore(0));
        shieldAngles.add(new CurrentEnMyAngle().setScore(0));
        shieldAngles.add(new ApproxEnAngle().setScore(-0.5));

        // Names containing any of these substrings keep the head-on default but turn off the
        // linear one.
        if (name.contains("HawkOnFire") || name.contains("Shiz") || name.contains("BlitzBat")) {
            useDefaultHOT = true;
            useDefaultLinear = false;
        }
    }

    public ShieldAngle getBestShieldAngle() {
        // Strict less-than keeps the earliest entry on ties; the result is null if the list is
        // empty or no score is below positive infinity.
        double bestScore = Double.POSITIVE_INFINITY;
        ShieldAngle bestAngle = null;
        for (ShieldAngle angle : shieldAngles) {
            if (angle.score < bestScore) {
                bestScore = angle.score;
                bestAngle = angle;
            }
        }
        return bestAngle;
    }

    // Normalized features for the bullet power predictor
    public double[] bulletPowerDataPoint(double thisEnergy, double youEnergy, double dist, double others) {
        // Energies are divided by 200 and distance by 1300 while others stays raw; e.g. energies
        // 100 and 50 at distance 650 with 1 other give {0.5, 0.25, 0.5, 1}.
        return new double[]{thisEnergy / 200.0, youEnergy / 200.0,
                dist / 1300.0, others};
    }

    /**
     * Each call returns new model instances, so every robot name gets its own list.
     */
    private static ArrayList<SurfKNNModel<GFData>> getSurfMeleeKNNModels() {
        ArrayList<SurfKNNModel<GFData>> model = new ArrayList<>();

        model.add(new SurfKNNModel<GFData>(new MeleeFormula())
                .setMaxK(5)
                .setColor(transRed)
                .setTreeWeight(1)
                .setKDivisor(1));
        model.add(new SurfKNNModel<GFData>(new MeleeComplexFormula())
                .setMaxK(10)
                .setTreeWeight(10)
                .setColor(transBlue)
                .setKDivisor(3));

        return model;
    }

    private static ArrayList<SurfKNNModel<GFData>> getSurfKNNModels() {
        ArrayList<SurfKNNModel<GFData>> model = new ArrayList<>();

        model.add(new SurfKNNModel<GFData>(new SimpleFormula()).setMaxK(25)
                .setTreeWeight(3)
                .setColor(transMangenta)
                .setKDivisor(5));

        model.add(new SurfKNNModel<GFData>(new NormalFormula()).setMaxK(20)
                .setTreeWeight(40)
                .setColor(transRed)
                .setKDivisor(5));
        // The two RecentNormalFormula models share weight 100 and differ in k (1 against 7),
        // divisor and colour.
        model.add(new SurfKNNModel<GFData>(new RecentNormalFormula()).setMaxK(1)
                .setTreeWeight(100)
                .setColor(transRedPurple)
                .setKDivisor(1));
        model.add(new SurfKNNModel<GFData>(new RecentNormalFormula()).setMaxK(7)
                .setTreeWeight(100)
                .setColor(transBluePurple)
                .setKDivisor(4));
        return model;
    }

    private static ArrayList<SurfKNNModel<GFData>> getSurfWaveFlatenerKNNModels() {
        ArrayList<SurfKNNModel<GFData>> model = new ArrayList<>();
        model.add(new SurfKNNModel<GFData>(new FlattenerFormula())
                .setMaxK(10)
                .setTreeWeight(0.5)
                .setColor(transBlue));

        return model;
    }

    public void updateState(long time, int numOthers) {
        // Clamping before cooling keeps the estimate within [-1, 3.5] whatever was added or missed
        // elsewhere.
        gunHeat = LUtils.limit(-1, gunHeat, 3.5);
        gunHeat -= LConstants.GUN_COOLING_RATE;

        if (gunHeat <= 0) {
            doFired = true;
            gunHeatTime = time;
        }

        // No fresh scan for this tick, or none yet: extrapolate from the newest stored state.
        if (currentState == null || time - lastScanTime > 1) {

            // We interpolate here because sometimes a robot skips a scan
            if (!states.isEmpty()) {
                BotState lastState = states.get(0);
                currentState = new BotState();
                currentState.time = time;
                currentState.isInterpolated = true;
                // Advances one tick along the heading at unchanged speed, with heading 0 pointing
                // up the y axis and sin giving x; e.g. heading 0 and velocity 8 moves y by 8.
                double nextX = lastState.x + Math.sin(lastState.heading)
                        * lastState.velocity;
                double nextY = lastState.y + Math.cos(lastState.heading)
                        * lastState.velocity;

                currentState.x = nextX;
                currentState.y = nextY;
                currentState.name = name;
                currentState.heading = lastState.heading;
                currentState.velocity = lastState.velocity;
                currentState.energy = lastState.energy;
            }
        }

        // Pushed at index 0 so the list stays newest-first; with no scan and an empty history
        // nothing is added.
        if (currentState != null) {
            currentState.shotsFired = youShotsFiredDuel;

            states.add(0, currentState);
        }
    }

    public void updateOtherInfo(String myName, BotState myState) {
        shotDataMap = new HashMap<>();
        if (currentState != null) {
            // The index is min(size-1, 8), so with fewer than nine stored states the oldest is
            // used; dist8 is the straight-line displacement over that span, and dist20 likewise
            // over up to 20 entries.
            BotState last8 = states.get(LUtils.limit(0, states.size() - 1, 8));
            currentState.dist8 = currentState.distance(last8.x, last8.y);

            BotState last20 = states.get(LUtils.limit(0, states.size() - 1, 20));
            currentState.dist20 = currentState.distance(last20.x, last20.y);

            velDirChangeTime += 1;
            // Resets whenever the velocity sign differs from last tick's, so the counter holds
            // ticks since the last reversal.
            if (LUtils.sign(currentState.velocity) != LUtils.sign(oldVel)) {
                velDirChangeTime = 0;
            }
            oldVel = currentState.velocity;

            double latVel = lateralVelocity(myState, currentState);

            dirChangeTimeFromMe++;
            if (LUtils.sign(latVel) != LUtils.sign(oldLatVel)) {
                dirChangeTimeFromMe = 0;
            }
            oldLatVel = latVel;

            // Starts at infinity so the robot passed as myName is first taken as nearest, then
            // replaced by any closer live enemy.
            double bestDist = Double.POSITIVE_INFINITY;
            // Models are created the first time a name is seen and kept from then on.
            if (!surfKNNModels.containsKey(myName)) {
                surfKNNModels.put(myName, getSurfKNNModels());
                surfWaveFlattenerKNNModels.put(myName, getSurfWaveFlatenerKNNModels());
                surfMeleeKNNModels.put(myName, getSurfMeleeKNNModels());
            }

            double dist = currentState.distance(myState.x, myState.y);
            if (bestDist > dist) {
                bestDist = dist;
                nearestBotName = myName;
                nearestBotEnergy = myState.energy;
            }

            myBotDist = dist;
            updateGunData(myName, myState);

            for (Bot bot : Radar.enemyList) {
                // This runs before the skip below, so models are created even for dead or
                // unscanned enemies and for this bot's own name.
                if (!surfKNNModels.containsKey(bot.name)) {
                    surfKNNModels.put(bot.name, getSurfKNNModels());
                    surfWaveFlattenerKNNModels.put(bot.name, getSurfWaveFlatenerKNNModels());
                    surfMeleeKNNModels.put(bot.name, getSurfMeleeKNNModels());
                }

                // This bot itself and enemies without a current state neither count for nearest
                // nor get GunData.
                if (name.equals(bot.name) || !bot.isAlive || bot.states.isEmpty() || bot.currentState == null) {
                    continue;
                }

                double dist1 = currentState.distance(bot.currentState.x, bot.currentState.y);

                if (bestDist > dist1) {
                    nearestBotEnergy = bot.currentState.energy;
                    bestDist = dist1;
                    nearestBotName = bot.name;
                }

                updateGunData(bot.name, bot.currentState);
            }

            nearestBotDist = bestDist;
        }
        // Pushed even when currentState is null, in which case the map is empty, so shotDataMaps
        // gains one entry per call.
        shotDataMaps.add(0, shotDataMap);
    }

    public void updateGunData(String youName, BotState youState) {
        if (!shotDataMap.containsKey(youName)) {
            shotDataMap.put(youName, new GunData());
        }

        GunData oldGunData = null;
        // shotDataMaps.get(0) is still the previous call's map here, because the current map is
        // only pushed at the end of updateOtherInfo.
        if (!shotDataMaps.isEmpty() && shotDataMaps.get(0).containsKey(youName)) {
            oldGunData = shotDataMaps.get(0).get(youName);
        }

        GunData gunData = shotDataMap.get(youName);
        if (oldGunData != null) {
            // Carries last tick's lateral velocity and counter forward; a first-seen opponent
            // starts both at 0 from the field defaults.
            gunData.youOldLatVel = oldGunData.youLatVel;
            gunData.youDirChangeTime = oldGunData.youDirChangeTime;
        }

        // Measured along the line from this bot's currentState to the opponent.
        gunData.youLatVel = lateralVelocity(currentState, youState);
        gunData.youAdvVel = advancingVelocity(currentState, youState);

        gunData.youDirChangeTime++;
        if (LUtils.sign(gunData.youOldLatVel) != LUtils.sign(gunData.youLatVel)) {
            gunData.youDirChangeTime = 0;
        }

        // Inputs are magnitudes, so a reversal at unchanged speed gives the same inputs as steady
        // motion.
        gunData.youAccel = LUtils.accel(Math.abs(gunData.youLatVel), Math.abs(gunData.youOldLatVel));
    }

    public BotState getCurrentState() {
        // Returns the newest pushed state, which lags the currentState field between
        // onScannedRobot and updateState.
        if (states.isEmpty())
            return null;
        return states.get(0);
    }

    public static double lateralVelocity(BotState source, BotState target) {
        double absBearing = LUtils.absoluteBearing(source.x, source.y, target.x, target.y);
        // Component of the target's velocity across the source-to-target line, positive when
        // circling clockwise; e.g. heading = bearing + pi/2 at speed 8 gives 8.
        return target.velocity * Math.sin(target.heading - absBearing);
    }

    public static double advancingVelocity(BotState source, BotState target) {
        double absBearing = LUtils.absoluteBearing(source.x, source.y, target.x, target.y);
        // Negated so motion toward the source is positive; e.g. heading = bearing + pi at speed 8
        // gives -cos(pi)*8 = 8.
        return -Math.cos(target.heading - absBearing) * target.velocity;
    }

    public void onScannedRobot(TeamRobot teamRobot, ScannedRobotEvent event) {
        currentState = new BotState();

        // Absolute bearing is the scan's relative bearing plus our heading; projecting the
        // distance along it gives the enemy's field coordinates.
        double angle = event.getBearingRadians() + teamRobot.getHeadingRadians();
        double dist = event.getDistance();
        double x = teamRobot.getX() + Math.sin(angle) * dist;
        double y = teamRobot.getY() + Math.cos(angle) * dist;

        currentState.name = event.getName();
        currentState.time = event.getTime();
        currentState.x = x;
        currentState.y = y;
        currentState.velocity = event.getVelocity();
        currentState.heading = event.getHeadingRadians();
        currentState.energy = event.getEnergy();

        // After a gap of more than one tick, the entries before lastScanState in the newest-first
        // list are extrapolated placeholders, and they are overwritten by blending between the two
        // real scans.
        if (lastScanState != null && currentState.time - lastScanState.time > 1) {
            // indexOf gives -1 when lastScanState is no longer in the list, and the loop then does
            // nothing.
            int toIndex = states.indexOf(lastScanState);

            int fromIndex = 0;
            // linear interpolation
            for (int i = fromIndex; i < toIndex; i++) {
                BotState interpolate = states.get(i);
                // Index 0 is the newest placeholder, so it lies closest to the new scan; e.g.
                // toIndex 2 gives parts 2/3 and 1/3 for indices 0 and 1, with the new scan itself
                // at 1.
                double part = (double) (toIndex - i) / (toIndex + 1);
                interpolate.name = currentState.name;
                interpolate.x = lastScanState.x + (currentState.x - lastScanState.x) * part;
                interpolate.y = lastScanState.y + (currentState.y - lastScanState.y) * part;
                interpolate.velocity = lastScanState.velocity + (currentState.velocity - lastScanState.velocity) * part;
                interpolate.dist8 = lastScanState.dist8 + (currentState.dist8 - lastScanState.dist8) * part;
                interpolate.dist20 = lastScanState.dist20 + (currentState.dist20 - lastScanState.dist20) * part;
                // The relative difference takes the short way round, so halfway from 350 to 10
                // degrees gives 0, not 180, and the result is wrapped back into 0..2pi.
                interpolate.heading = Utils.normalAbsoluteAngle(lastScanState.heading
                        + Utils.normalRelativeAngle(currentState.heading - lastScanState.heading) * part);
            }
        }

        // Kept so the next scan can measure its gap and find the states to back-fill.
        lastScanState = currentState;
    }
}
