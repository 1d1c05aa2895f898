/*
 * Wave-surfing movement for a Robocode team robot. Each tick, onTick turns enemy energy drops into
 * SurfWave objects, or adds short-lived ram and fallback waves when no shot is seen. updateWaves
 * then adds shadows, logs passed waves and drops them. doSurfing picks a heading by running
 * candidate moves through simulate, which scores walls, closeness to the duel enemy, and wave
 * danger from KNN guess-factor neighbours (getDangerScore); in melee it also adds getBotRisk, and
 * it recurses at branch points. Hit events call logHit to train the models and refresh every
 * wave's neighbours. The static _waves list and the last-destination fields carry state between
 * ticks, and init must run before onTick because it creates _waves.
 */
package catcat20.core.move;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.core.gun.LambdaGun;
import catcat20.core.move.SurfWave.WaveData;
import catcat20.core.move.formula.SurfKNNModel;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.MovementPredictor;
import catcat20.core.utils.PreciseWallSmooth;
import catcat20.core.utils.ShadowBullet;
import catcat20.core.utils.knn.GFData;
import catcat20.core.utils.knn.KNNData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ReflectionAccessFilter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import robocode.AdvancedRobot;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.RobocodeFileOutputStream;
import robocode.Rules;
import robocode.SkippedTurnEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

public class Surfing {

	/**
	 * When set, any move whose max velocity is above 1 follows the stop-and-go schedule of
	 * getRabbitVelocity, both in the real move and inside simulate.
	 */
	public static boolean RABBIT_MODE = false;
	public static boolean TRON_MODE = false; // experiment
	public static boolean DIA_MODE = false; // experiment
	public static boolean CURVE_DECEL = false; // experiment
	public static boolean ZIGZAG = false; // experiment
	/**
	 * Randomises the angle offset and the step length of the melee destination candidates, in
	 * doSurfing and in simulate's second-level search.
	 */
	public static boolean PATH_RANDOM_SEARCH = false;
	/**
	 * Non-melee waves then take neighbours only from the flattener models, and each passed wave
	 * triggers a neighbour refresh of all waves.
	 */
	public static boolean FLATTENER_ONLY_MODE = false;

	public static final double FLATTENER_WEIGHT = 0.5;
	/**
	 * Copied from drawListener at the start of each onTick, so paths are only recorded and drawn
	 * on ticks that follow an onPaint call.
	 */
	public boolean PATH_DRAW_MODE = false;
	public boolean drawListener = false;
	/**
	 * All three are set again in each doSurfing call from the live enemy count (true with more
	 * than one other bot), so setting them elsewhere lasts only until the next call.
	 */
	public boolean MELEE_BRANCH_MODE = false;
	public boolean MELEE_SURF_MODE = false;
	public boolean MELEE_BOTDANGER_MODE = false;
	
	/**
	 * Caps how many waves are surfed in depth; simulate gets waveCount-1 as its recursion depth,
	 * so 2 means one branch level below the first wave.
	 */
	public static int MAX_SURF;
	/**
	 * Drives the robot on duel ticks that have no waves to surf.
	 */
	public NonWaveMove nonWaveMove;
	
	/**
	 * Bullet damage taken, split by duel or melee at the moment of the hit; endTask prints both.
	 */
	public double duelHitLost = 0;
	public double meleeHitLost = 0;

	public TeamRobot _robot;

	/**
	 * Static and shared by every method here; init replaces it with a new list, so onTick and the
	 * event handlers need init to have run first.
	 */
	public static ArrayList<SurfWave> _waves;
	Point2D.Double _myPos = new Point2D.Double();
	long _time;
	int _others;
	double _energy;
	/**
	 * Index into each bot's state and shot-map history; fire detection compares the state at index
	 * 1 with the current one, so bots with three or fewer entries are skipped.
	 */
	public final int BACK_STATE_LOG = 2;
	/**
	 * True only while onTick is running; onSkippedTurn and onPaint print it.
	 */
	public boolean isProcessing=false;
	/**
	 * Per-tick counters, reset in onTick, counted by simulate, getBotRisk and getDangerScore, and
	 * shown by onPaint and onSkippedTurn.
	 */
	public int riskCalled;
	public int loops;
	public int nodes;
	public int dangerCalled;
	public long dangerTime;
	public int cutNodes;

	/**
	 * Running sums of wave and bot risk. onTick turns the previous tick's sums into the ...Ave
	 * fields and resets them; starting at 1 makes the first averages 1.
	 */
	public double sumWaveRisk = 1;
	public double waveRiskCount = 1;
	public double waveRiskAve = 1;
	public double sumBotRisk = 1;
	public double botRiskCount = 1;
	public double botRiskAve = 1;
	
	/**
	 * Keeps the robot handle that all movement commands, positions and graphics come from.
	 */
	public Surfing(TeamRobot robot) {
		this._robot=robot;
		nonWaveMove = new NonWaveMove(robot);
	}

	/**
	 * Per-round reset; NaN destinations make doSurfing seed them from the current position on its
	 * first call.
	 */
	public void init() {
		_waves = new ArrayList<SurfWave>();
		duelHitLost = 0;
		meleeHitLost = 0;
		lastDestX=Double.NaN;
		lastDestY=Double.NaN;
	}

	/**
	 * True while no wave exists. Cleared in duels and whenever a shot is detected; while it stays
	 * true in melee, enemies without a detected shot still get a fallback ram wave so that
	 * simulate has something to surf.
	 */
	public boolean fallback_move=true;
	
	/**
	 * Runs once per tick: it snapshots the robot's state, detects shots, creates waves, predicts
	 * each enemy's bullet power, ages the waves, and then either surfs or hands the tick to
	 * NonWaveMove.
	 */
	public void onTick() {
		PATH_DRAW_MODE = drawListener;
		
		// duelEnPos defaults to the field centre and is overwritten with the enemy's position only
		// in duels, so in melee orbitAngle circles around the centre and the close-range penalty
		// in simulate is measured from it.
		duelEnPos = new Point2D.Double(LConstants.fieldCenter.x, LConstants.fieldCenter.y);
		nextMyPos = new Point2D.Double(_robot.getX(), _robot.getY());
		_myPos = new Point2D.Double(_robot.getX(), _robot.getY());
		_time = _robot.getTime();
		_others = _robot.getOthers();
		_energy = _robot.getEnergy();
		
		isProcessing=true;
		loops=0;
		nodes=0;
		riskCalled=0;
		cutNodes=0;
		dangerCalled=0;
		dangerTime=0;
		// Adding 1e-5 to both sides keeps a tick with no samples from dividing by zero: sums 0 and
		// counts 0 give 1e-5/1e-5 = 1.
		waveRiskAve=(sumWaveRisk+ 1e-5)/(waveRiskCount+ 1e-5);
		botRiskAve = (sumBotRisk+ 1e-5)/(botRiskCount+ 1e-5);
		sumWaveRisk=0;
		sumBotRisk=0;
		waveRiskCount=0;
		botRiskCount=0;
		
		// currentCorner is the corner of my quadrant; getBotRisk compares each candidate's corner
		// distance against currentCornerDist.
		setCorner(_myPos.x, _myPos.y, currentCorner);
		currentCornerDist = _myPos.distance(currentCorner);
				
		if(_waves.isEmpty()){
			fallback_move=true;
		}
				
		if(_others<=1){
			fallback_move=false;
		}
		
		// Each live, non-teammate enemy may add at most one wave per tick: a fired wave or a
		// ram/fallback wave.
		for (Bot bot : Radar.enemyList) {
			if(_robot.isTeammate(bot.name)){
				continue;
			}
			// Needs more than BACK_STATE_LOG states and shot maps, and a shot entry two ticks back
			// aimed at the bot's nearest target; the later indexing and wave setup depend on
			// these.
			if (!bot.isAlive || bot.states.size()<=BACK_STATE_LOG||bot.shotDataMaps.size()<=BACK_STATE_LOG||!bot.shotDataMaps.get(BACK_STATE_LOG).containsKey(bot.nearestBotName)) {
				continue;
			}
			double dist;
			if(_others<=1){
				duelEnPos.setLocation(bot.currentState.x, bot.currentState.y);
			}
			dist=_myPos.distance(bot.currentState.x, bot.currentState.y);
			// Ram waves are for duels only, within 250 px, and not in the first 30 ticks of the
			// round.
			boolean isRam = dist<=250;
			if(_others>1){
				isRam=false;
			}
			if(_others<=1 && _time<=30){
				isRam=false;
			}

			// In duels a drop only counts as a shot when the tracked gun heat is within two ticks
			// of cooling; in melee every drop in range counts.
			boolean canFire = false;
			if(_others<=1 && bot.gunHeat<=LConstants.GUN_COOLING_RATE*2){
				canFire=true;
			}
			if(_others>1){
				canFire=true;
			}
			// The energy lost since the state one back; 0.01 to 3.01 brackets the legal bullet
			// powers 0.1 to 3 with some tolerance.
			double energyDrop = bot.states.get(BACK_STATE_LOG-1).energy - bot.currentState.energy;
			if (energyDrop > 0.01 && energyDrop < 3.01 && canFire) {		
				fallback_move=false;
				bot.waveFiredCount += 1;
				bot.firedPowerSum += energyDrop;
				if(_others<=1){
					bot.youShotsFiredDuel++;
					//assume ticks until gun cooling is 2 (4 might b more accurate, though)
					bot.gunHeat = LUtils.limit(0, Rules.getGunHeat(energyDrop) - LConstants.GUN_COOLING_RATE*2, 3);
				}else{
					// In melee the heat left over is reduced by the cooling for the ticks since
					// gunHeatTime, plus one.
					bot.gunHeat = LUtils.limit(0, Rules.getGunHeat(energyDrop) - LConstants.GUN_COOLING_RATE*(_time-bot.gunHeatTime+1), 3);
				}

				//bullet power log
				bot.bulletPowerPredictor.addPoint(bot.bulletPowerDataPoint(bot.currentState.energy, bot.nearestBotEnergy, bot.nearestBotDist, _others),
						energyDrop);

				// Fire time is estimated as the midpoint between now and the last scan, minus 2.
				// Example: _time 100 and lastScanTime 98 give fireTime 97 and ago 3, so the wave
				// starts at states.get(2). The states list must hold at least ago entries.
				long fireTime = (long) ((_time + bot.lastScanTime) / 2.0 - 2);
				int ago = (int) (_time - fireTime);
				BotState botState = bot.states.get(ago);
				BotState fireBotState = bot.states.get(ago-1);
				// The wave is centred on the shooter's position one tick after fireTime (index
				// ago-1).
				SurfWave w = new SurfWave(fireBotState.x, fireBotState.y, bot.name, energyDrop,fireTime);
				w.nearestBotFromSource = bot.nearestBotName;
				w.myPos = (Point2D.Double) _myPos.clone();
				w.isMyWave = bot.nearestBotName.equals(Radar.myName);
				// In melee only waves aimed at me are marked for branching; in duels every wave
				// is.
				if(_others>1){
					w.doBranchWave=false;
					if(w.isMyWave){
						w.doBranchWave=true;
					}
				}else{
					w.doBranchWave=true;
				}
				w.isMeleeWave=_others>1;
				_waves.add(w);
			}
			else if(fallback_move || isRam ){
				BotState botState = bot.states.get(BACK_STATE_LOG);
				BotState youState = null;
				if(bot.nearestBotName.equals(Radar.myName)){
					youState = Radar.myStates.get(BACK_STATE_LOG);
				}	
				else{
					youState = Radar.getBot(bot.nearestBotName).states.get(BACK_STATE_LOG);
				}
				double angle = LUtils.absoluteBearing(botState.x, botState.y, youState.x, youState.y);
				
				// Fired one tick ago. updateWaves drops ram waves once more than one tick has
				// passed since firing, so they are rebuilt almost every tick rather than tracked.
				long fireTime = _time-1;
				// The wave's power comes from LUtils.bulletPowerFromVelocity(8) instead of from
				// any observed energy drop.
				double ramPower = LUtils.bulletPowerFromVelocity(8);				
				SurfWave w = new SurfWave(botState.x, botState.y, bot.name, ramPower, fireTime);
				w.nearestBotFromSource = bot.nearestBotName;
				w.myPos = (Point2D.Double) _myPos.clone();
				w.isMeleeWave=_others>1;
				if(bot.nearestBotName.equals(Radar.myName)){
					w.isMyWave=true;
				}else{
					w.isMyWave=false;
				}
				if(_others>1){
					w.doBranchWave=false;
				}else{
					w.doBranchWave=true;
				}
				// Fallback waves exist only in melee; getDangerScore gives them zero danger, so in
				// simulate they only affect branching and hit counts.
				if(_others >1 && fallback_move){
					w.isFallbackWave=true;
				}
				w.isRamWave=true;
				_waves.add(w);
			}
			//predict bullet power
			ArrayList<KNNData<Double>> power = bot.bulletPowerPredictor.getNearestNeighborsList(bot.bulletPowerDataPoint(bot.currentState.energy, _energy,
					_myPos.distance(bot.currentState.x,bot.currentState.y), _others),1);
			// With no KNN neighbour, the prediction falls back to the mean of all detected shot
			// powers. Both results are clamped to 0.1..3 and stored in predictedPowerCache, which
			// getBotRisk reads.
			if(power==null || power.isEmpty()){
				bot.predictedPowerCache = LUtils.limit(0.1, bot.firedPowerSum/bot.waveFiredCount, 3);
			}else{
				bot.predictedPowerCache = LUtils.limit(0.1, power.get(0).data, 3);
			}
			if(PATH_DRAW_MODE){
				g.setColor(Color.white);
				g.drawString("p: "+bot.predictedPowerCache, (int) bot.currentState.x-50,(int) bot.currentState.y-61);
			}

			// In duels getMea is run only to draw the two escape paths; its returned angles are
			// not used here.
			if(_others<=1 && power!=null && !power.isEmpty()){
				getMea(power.get(0).data,	Radar.myState, bot.currentState.x, bot.currentState.y, 0, 
						_robot.getGraphics(), LUtils.sign(Bot.lateralVelocity(bot.currentState, Radar.myState)) );
			}
			
		}

		// Waves are aged, shadowed and given neighbours before surfing, so doSurfing only sees
		// waves that are still live.
		updateWaves();

		// A duel with no waves uses NonWaveMove. A melee tick with no waves still reaches
		// doSurfing, which seeds lastDest and returns.
		if(_waves.isEmpty() && _others<=1){			
			nonWaveMove.onTick();
		}else{
			doSurfing();	
		}

		isProcessing=false;
		
		// Cleared so that PATH_DRAW_MODE is only true on the tick after another onPaint.
		drawListener=false;
	}

	/**
	 * When true, getMea draws every predicted step, so the Graphics2D passed to it must be usable.
	 */
	public static boolean drawMEA = true;
	Color whiteRed = new Color(255, 190, 190);
	Color whiteBlue = new Color(190, 190, 255);
	/**
	 * Shared sin/cos cache for PreciseWallSmooth.smoothHeading; each caller refills it right
	 * before each call, so no value carries over between calls.
	 */
	PreciseWallSmooth.Trig trig = new PreciseWallSmooth.Trig();
	
	/**
	 * maximum escape angles of a bot orbiting at full speed in both directions
	 * 
	 * @return absolute escape angles for both directions
	 */
	public double[] getMea(double power, BotState target, double sourceX, double sourceY, long time,  Graphics2D g, int direction) {
		
		// Both escape paths start from the target's current position, heading and velocity.
		MovementPredictor.PredictionStatus status = new MovementPredictor.PredictionStatus(target.x, target.y, target.heading, target.velocity, time);
		double absBearing = LUtils.absoluteBearing(sourceX, sourceY, target.x, target.y);
		double distance = Point2D.Double.distance(sourceX, sourceY, target.x, target.y);
		// Whole ticks of bullet flight limit each path. Example: 400 px at power 2 (speed 20-3·2 =
		// 14) gives 28.57 ticks, so at most 28 steps.
		double bft = distance / Rules.getBulletSpeed(power);
		int count = (int) bft;
		
		MovementPredictor.PredictionStatus dir1 = (MovementPredictor.PredictionStatus) status.clone();
		double distTravel1=0;
		double dist1;
		// Each step widens the bullet's radius by one speed step and moves the target
		// perpendicular to the source (+90° times direction), wall-smoothed, at full speed; the
		// path stops once the radius reaches the target.
		for (int i = 0; i <count ; i++) {
			distTravel1 += Rules.getBulletSpeed(power);
			dist1 = Point2D.Double.distance(sourceX, sourceY, dir1.x, dir1.y);
			if(dist1 - distTravel1 > 0 ){
				double angle = LUtils.absoluteBearing(dir1.x, dir1.y, sourceX, sourceY) + Math.PI/2 * direction;
				trig.sin = Math.sin(angle);
				trig.cos = Math.cos(angle);
				// Smoothing is turned opposite to the orbit direction (-direction), matching the
				// +90° offset used above.
				angle = LConstants.preciseWallSmooth.smoothHeading(angle, trig, dir1.x, dir1.y, -1 * direction);				
				dir1 = MovementPredictor.predict(dir1, angle, Rules.MAX_VELOCITY );
				if(drawMEA){
					g.setColor(whiteRed);
					g.drawOval((int)dir1.x - 1, (int)dir1.y - 1, 2, 2);
				}
			}else{
				break;
			}
		}

		double distTravel2=0;
		MovementPredictor.PredictionStatus dir2 = (MovementPredictor.PredictionStatus) status.clone();
		double dist2;
		// Mirror of the first loop: orbiting the other way with -90° and the opposite smoothing
		// orientation.
		for (int i = 0; i < count; i++) {
			distTravel2 += Rules.getBulletSpeed(power);
			dist2 = Point2D.Double.distance(sourceX, sourceY, dir2.x, dir2.y);
			if( dist2 - distTravel2 > 0 ){
				double angle = LUtils.absoluteBearing(dir2.x, dir2.y, sourceX, sourceY) - Math.PI/2 * direction;
				trig.sin = Math.sin(angle);
				trig.cos = Math.cos(angle);
				angle = LConstants.preciseWallSmooth.smoothHeading(angle, trig, dir2.x, dir2.y, 1 * direction);
				dir2 = MovementPredictor.predict(dir2, angle, Rules.MAX_VELOCITY  );				
				if(drawMEA){
					g.setColor(whiteBlue);
					g.drawOval((int)dir2.x - 1, (int)dir2.y - 1, 2, 2);
				}
			}else{
				break;
			}
		}
		
		// Each end point's bearing from the source, relative to the direct bearing and normalised
		// to ±π. Absolute values are returned, so each side is reported as a positive angle.
		double mea1 = Utils.normalRelativeAngle(LUtils.absoluteBearing(sourceX, sourceY, dir1.x, dir1.y) - absBearing);
		double mea2 = Utils.normalRelativeAngle(LUtils.absoluteBearing(sourceX, sourceY, dir2.x, dir2.y) - absBearing);
		return new double[] { Math.abs(mea1), Math.abs(mea2) };
	}
	
	
	/**
	 * Set in doSurfing: true in duels, or when any selected wave is aimed at me.
	 */
	boolean isContainingMyWave=false;
	/**
	 * The melee destination kept between ticks and re-tested as a candidate in doSurfing. In duels
	 * simulate overwrites it at every branch point it reaches, so it ends up holding the last
	 * branch point simulated.
	 */
	public static double lastDestX=Double.NaN;
	public static double lastDestY=Double.NaN;
	/**
	 * The second-level destination chosen at the last melee branch; simulate tests it again when a
	 * path is still heading for lastDest.
	 */
	public static double lastSecondDestX=Double.NaN;
	public static double lastSecondDestY=Double.NaN;
	
	/**
	 * The first wave that doSurfing orders by arrival on the latest tick.
	 */
	public static SurfWave currentSurfWave;
	public static final int BOT_HALFSIZE = 18;
	/**
	 * GO_TYPE flags. An orbit direction (1 or 2) is added to a mode flag (4, 8 or 16), and
	 * simulate subtracts the mode to decode it. Example: ORBIT_SURFDISTANCER+ORBIT_FORWARD = 9;
	 * 9-16 < 0, so 9-8 = 1 goes to orbitAngle with multiplier 0.6.
	 */
	public static final int ORBIT_FORWARD = 1;
	public static final int ORBIT_REVERSE = 2;
	public static final int ORBIT_BACK = 4;
	public static final int ORBIT_SURFDISTANCER = 8;
	public static final int ORBIT_ANTIRAMDISTANCER = 16;
	/**
	 * Non-positive GO_TYPE: simulate keeps the goAngle it was given, or steers toward a
	 * destination if one is set.
	 */
	public static final int HEADING = -1;
	/**
	 * Melee search width and step: 6 directions give 60° spacing, each aimed 100 px away.
	 */
	public static int FIRST_DIRECTIONS = 6;
	public static int SECOND_DIRECTIONS = 6;
	public static double FIRST_LENGTH = 100;
	public static double SECOND_LENGTH = 100;
	/**
	 * Distance at which attackAngle returns zero, giving a pure perpendicular orbit.
	 */
	private static double DESIRED_DISTANCE = 650;
	/**
	 * Caps the orbit tilt at 81°, so the move is never aimed straight at or away from the enemy.
	 */
	private static double MAX_ATTACK_ANGLE = 81 * Math.PI / 180;
	/**
	 * The expected position after this tick's move, rebuilt in onTick and projected at the end of
	 * doSurfing.
	 */
	public static Point2D.Double nextMyPos = new Point2D.Double();
	
	/**
	 * Orders the nearest waves by arrival, scores a fixed set of candidate moves with simulate,
	 * keeps the lowest risk, and sends its angle and speed to the robot.
	 */
	public void doSurfing() {
		// First surf of the round: lastDest starts at the current position, so the melee
		// persistence candidate begins as "stay here".
		if(Double.isNaN(lastDestX) && Double.isNaN(lastDestY)){
			lastDestX=_myPos.x;
			lastDestY=_myPos.y;
		}
		if (_waves.isEmpty()) {
			return;
		}
		
		// The melee modes follow the live enemy count, so they change on the tick the duel starts.
		MELEE_SURF_MODE = _others > 1;
		MELEE_BRANCH_MODE = _others > 1;
		MELEE_BOTDANGER_MODE = _others >1;
		
		//tests
		if(DIA_MODE||TRON_MODE){
			MELEE_SURF_MODE=true;
			MELEE_BRANCH_MODE=true;
		}
		
		// Duels select up to 2 waves. Melee selects up to 10 into sWaves for hit scoring, but the
		// depth cap later shrinks waveCount back to MAX_SURF.
		int waveCount = 0;
		if(_others<=1){
			MAX_SURF = 2; // must be non-zero value
			waveCount = Math.min(_waves.size(), MAX_SURF);
		}else{
			waveCount = Math.min(_waves.size(), 10);
			MAX_SURF = 2;
		}

		//先推正在躲的波
		isContainingMyWave=false;

		//modify waves and get waves ready
		ArrayList<SurfWave> wavesCache = (ArrayList<SurfWave>) _waves.clone();
		ArrayList<SurfWave> sWaves  = new ArrayList<SurfWave>();
		SurfWave surfWave=null;//for orbit
		double lastWaveDist = 0;
		// Each pass moves the wave with the smallest time to impact from the copy into sWaves, so
		// sWaves is sorted by arrival. Working on a clone leaves _waves untouched.
		for(int n=0;n<waveCount;n++){
			SurfWave nearWave = getClosestSurfableWave(wavesCache, _myPos.x, _myPos.y, _time);
			double waveDist = _myPos.distance(nearWave.x, nearWave.y) / nearWave.bulletVelocity;
			// In duels every selected wave is forced to branch, and the duel counts as containing
			// my wave.
			if(_others<=1){
				// always branch in duels
				nearWave.doBranchWave=true;
				isContainingMyWave=true;
			}
			if (nearWave.isMyWave) {
				isContainingMyWave = true;
			}
			// The soonest wave sets the orbit centre distance used by orbitAngle in all duel
			// candidates.
			if(n<=0){
				currentSurfWave = nearWave;
				surfWave=nearWave;
				lastWaveDist=waveDist;
			}
			//for next closest wave
			sWaves.add(nearWave);
			wavesCache.remove(nearWave);
			if(waveDist - lastWaveDist > 10){
				lastWaveDist = waveDist;
			}
		}
		//for switch between one>two vs many mode
		waveCount = Math.min(waveCount, MAX_SURF);
		
		// Candidates start from the real heading and velocity; bestRisk starts at infinity so the
		// first result is always taken.
		double velocity = _robot.getVelocity();
		double heading = _robot.getHeadingRadians();
		double bestGoAngle = heading;
		double bestMaxVelocity = Rules.MAX_VELOCITY;
		double bestRisk = Double.POSITIVE_INFINITY;
		double bestDist = 100;

		ArrayList<SurfPathPos> bestPathPosList=null;
		ArrayList<SurfPathPos> pathPosList=null;
		// Duel candidates: orbit forward and reverse at full speed with a gentle 0.6 multiplier,
		// plus stopping in place when the wave is not a ram wave and its source is over 250 px
		// away.
		if(!MELEE_SURF_MODE){
			if(PATH_DRAW_MODE){				
				pathPosList=new ArrayList<SurfPathPos>();
			}
			// Example multiplier: at 400 px, (400-650)/650 · 0.6 = -0.23 rad, so the orbit leans
			// about 13° away from perpendicular, opening the distance.
			double goAngle = orbitAngle(ORBIT_FORWARD, _myPos.x, _myPos.y, surfWave, 0.6);
			double nextRisk0 = simulate(sWaves, _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, waveCount-1, goAngle, ORBIT_SURFDISTANCER + ORBIT_FORWARD, _time, pathPosList);
			bestGoAngle=goAngle;
			bestMaxVelocity=Rules.MAX_VELOCITY;
			bestRisk=nextRisk0;
			bestPathPosList = pathPosList;
			
			if(PATH_DRAW_MODE){
				pathPosList=new ArrayList<SurfPathPos>();
			}
			goAngle = orbitAngle(ORBIT_REVERSE, _myPos.x, _myPos.y, surfWave, 0.6);
			double nextRisk1 = simulate(sWaves, _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, waveCount-1, goAngle, ORBIT_SURFDISTANCER + ORBIT_REVERSE, _time, pathPosList);
			if(nextRisk1<bestRisk){
				bestGoAngle=goAngle;
				bestRisk=nextRisk1;
				bestMaxVelocity=Rules.MAX_VELOCITY;
				bestPathPosList=pathPosList;
			}
			
			if(!surfWave.isRamWave && surfWave.distanceSq(_myPos)>250*250){
				if(PATH_DRAW_MODE){
					pathPosList=new ArrayList<SurfPathPos>();
				}
				goAngle = orbitAngle(ORBIT_FORWARD, _myPos.x, _myPos.y, surfWave, 0.6);
				// Same angle but with max velocity 0, scoring the option of braking to a stop.
				double nextRisk2 = simulate(sWaves, _myPos.x, _myPos.y, heading, velocity, 0, waveCount-1, goAngle, ORBIT_SURFDISTANCER + ORBIT_FORWARD, _time, pathPosList);
				if(nextRisk2<bestRisk){
					bestGoAngle=goAngle;
					bestRisk=nextRisk2;
					bestMaxVelocity=0;
					bestPathPosList=pathPosList;
				}
			}else{
				//怕被Ram
				if(PATH_DRAW_MODE){
					pathPosList=new ArrayList<SurfPathPos>();
				}
				// Close or ram case. The first anti-ram candidate replaces the best outright, so
				// here only the anti-ram and back-off candidates compete.
				goAngle = orbitAngle(ORBIT_FORWARD, _myPos.x, _myPos.y, surfWave, 1.0);
				nextRisk0 = simulate(sWaves, _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, waveCount-1, goAngle, ORBIT_ANTIRAMDISTANCER + ORBIT_FORWARD, _time, pathPosList);
				bestGoAngle=goAngle;
				bestMaxVelocity=Rules.MAX_VELOCITY;
				bestRisk=nextRisk0;
				bestPathPosList = pathPosList;
				
				if(PATH_DRAW_MODE){
					pathPosList=new ArrayList<SurfPathPos>();
				}
				goAngle = orbitAngle(ORBIT_REVERSE, _myPos.x, _myPos.y, surfWave, 1.0);
				nextRisk1 = simulate(sWaves, _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, waveCount-1, goAngle, ORBIT_ANTIRAMDISTANCER + ORBIT_REVERSE, _time, pathPosList);
				if(nextRisk1<bestRisk){
					bestGoAngle=goAngle;
					bestRisk=nextRisk1;
					bestMaxVelocity=Rules.MAX_VELOCITY;
					bestPathPosList=pathPosList;
				}
				
				if(PATH_DRAW_MODE){
					pathPosList=new ArrayList<SurfPathPos>();
				}
				// Multiplier 10000 saturates attackAngle at ±81°. Below 650 px the angle points
				// about 9° off straight away from the enemy; beyond 650 px it points about 9° off
				// straight toward it.
				goAngle = orbitAngle(ORBIT_FORWARD, _myPos.x, _myPos.y, surfWave, 10000.0);
				double nextRisk = simulate(sWaves, _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, waveCount-1, goAngle, ORBIT_BACK + ORBIT_FORWARD, _time, pathPosList);
				if(nextRisk<bestRisk){
					bestGoAngle=goAngle;
					bestRisk=nextRisk;
					bestMaxVelocity=Rules.MAX_VELOCITY;
					bestPathPosList=pathPosList;
				}
				if(PATH_DRAW_MODE){
					pathPosList=new ArrayList<SurfPathPos>();
				}
				goAngle = orbitAngle(ORBIT_REVERSE, _myPos.x, _myPos.y, surfWave, 10000.0);
				nextRisk = simulate(sWaves, _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, waveCount-1, goAngle, ORBIT_BACK + ORBIT_REVERSE, _time, pathPosList);
				if(nextRisk<bestRisk){
					bestGoAngle=goAngle;
					bestRisk=nextRisk;
					bestMaxVelocity=Rules.MAX_VELOCITY;
					bestPathPosList=pathPosList;
				}
			}
		}
		else{
			double bestDestX=lastDestX;
			double bestDestY=lastDestY;
			// The offset is a random angle in radians when PATH_RANDOM_SEARCH is set, otherwise 0;
			// dist is random in 0..200 px in that case.
			int direction = FIRST_DIRECTIONS; 
			double dist = FIRST_LENGTH;
			double offset=0;
			if(PATH_RANDOM_SEARCH){
				offset = Math.random() * Math.PI * 10;
				dist = Math.random()*200;
			}
			double nextRisk = 0;
			double nextDestX=0;
			double nextDestY=0;
			for(int i=0;i<direction;i++){
				if(PATH_DRAW_MODE){
					pathPosList=new ArrayList<SurfPathPos>();
				}
				double goAngle=0;
				if(DIA_MODE){
					goAngle = Math.toRadians(45+i*(360/(double)direction));
				}else if(TRON_MODE){
					goAngle = Math.toRadians(i*(360/(double)direction));
				}else{
					// Outside the DIA and TRON tests, directions are measured from the current
					// heading, so candidate 0 continues straight ahead.
					goAngle = offset+heading+Math.toRadians(i*(360/(double)direction));
				}
				nextDestX = _myPos.x + Math.sin(goAngle) * dist;
				nextDestY = _myPos.y + Math.cos(goAngle) * dist;
				int margin = 20;
				// The heading is wall-smoothed; the destination itself is not, since the 20 px
				// clamp keeps it on the field. DIA mode drops unsafe destinations instead.
				if(!DIA_MODE){
					goAngle = meleePreciseSmooth(goAngle);
				}else if(!LConstants.safeField.contains(nextDestX,nextDestY) ){
					continue;
				}
				nextDestX = LUtils.limit(margin, nextDestX, LConstants.fieldWidth-margin);
				nextDestY = LUtils.limit(margin, nextDestY, LConstants.fieldHeight-margin);
				if(g!=null){
					double preX= _myPos.x + Math.sin(goAngle) * MELEE_STICK;
					double preY= _myPos.y + Math.cos(goAngle) * MELEE_STICK;
					g.setColor(new Color(255, 255, 255, 50));
					g.fillOval((int)preX - BOT_HALFSIZE , (int)preY - BOT_HALFSIZE, BOT_HALFSIZE*2, BOT_HALFSIZE*2);
				}
				if(PATH_DRAW_MODE){
					g.setColor(Color.blue);
					g.fillOval((int)nextDestX - 5, (int)nextDestY - 5, 10, 10);
				}
				// With a destination given, simulate steers toward it on every tick, so goAngle
				// matters here mainly as the heading applied if this candidate wins.
				nextRisk = simulate(sWaves, _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, waveCount-1, goAngle, HEADING, _time, pathPosList, nextDestX, nextDestY, Rules.MAX_VELOCITY, bestRisk);
				if(bestRisk>nextRisk){
					bestRisk=nextRisk;
					bestMaxVelocity=Rules.MAX_VELOCITY;
					bestGoAngle=goAngle;
					bestPathPosList=pathPosList;
					bestDestX=nextDestX;
					bestDestY=nextDestY;
					bestDist=Point2D.Double.distance(_myPos.x, _myPos.y, nextDestX, nextDestY);
				}
			}

			if(PATH_DRAW_MODE){
				pathPosList=new ArrayList<SurfPathPos>();
			}
			// Persistence candidate: keep heading for last tick's destination, so a winner already
			// chosen is not dropped unless a new option scores lower.
			double goAngle = LUtils.absoluteBearing(_myPos.x, _myPos.y, lastDestX, lastDestY);
			nextDestX = lastDestX;
			nextDestY = lastDestY;
			if(g!=null){
				g.setColor(new Color(0, 255, 255));
				g.fillOval((int) lastSecondDestX - 5, (int) lastSecondDestY - 5, 10, 10);
				g.setColor(new Color(0, 255, 0));
				g.fillOval((int) lastDestX - 5, (int) lastDestY - 5, 10, 10);
			}
			nextRisk = simulate(sWaves, _myPos.x, _myPos.y, heading, velocity, Rules.MAX_VELOCITY, waveCount-1, goAngle, HEADING, _time, pathPosList, nextDestX, nextDestY, Rules.MAX_VELOCITY,bestRisk);
			if(bestRisk>nextRisk){
				bestRisk=nextRisk;
				bestMaxVelocity=Rules.MAX_VELOCITY;
				bestGoAngle=goAngle;
				bestPathPosList=pathPosList;
				bestDestX=nextDestX;
				bestDestY=nextDestY;
				bestDist=Point2D.Double.distance(_myPos.x, _myPos.y, nextDestX,nextDestY);
			}

			// Stores the winning melee destination for the next tick's persistence candidate.
			lastDestX=bestDestX;
			lastDestY=bestDestY;
			if(g!=null){
				g.setColor(Color.red);
				g.fillOval((int) lastDestX - 6, (int) lastDestY - 6, 12, 12);
			}
			
		}

		// Draws the winning path: connected points as a polyline (dots above size 2), and branch
		// points as squares.
		if(PATH_DRAW_MODE && bestPathPosList!=null){
			//draw path
			double oldX = _myPos.x;
			double oldY = _myPos.y;
			Stroke reset = g.getStroke();
			g.setStroke(bs);
			for(SurfPathPos pos  : bestPathPosList){
				g.setColor(pos.color);
				int size = (int) pos.size;
				if(pos.isConnected){
					if(size>2){
						g.fillOval((int)(pos.x-size), (int)(pos.y-size), size*2, size*2);
					}
					g.drawLine((int)oldX, (int)(oldY), (int)(pos.x), (int) (pos.y));
					oldX = pos.x;
					oldY = pos.y;
				}else{
					g.drawRect((int)(pos.x-size), (int)(pos.y-size), size*2, size*2);				
				}
			}
			g.setStroke(reset);
		}

		//tiny random jitter on the max velocity
		double epsilon = Utils.getRandom().nextDouble(-1e-12, 1e-12);
		// Rabbit mode only overrides moves that are not already a stop (max velocity above 1).
		if(RABBIT_MODE && bestMaxVelocity > 1){
			bestMaxVelocity = getRabbitVelocity(_time);
		}else{
			if(CURVE_DECEL){
				if(Math.abs(_robot.getTurnRemaining())>22.5 && bestMaxVelocity>0){
					//slow down while still have turns..
					bestMaxVelocity=3;
				}
			}
		}
		// A random epsilon of ±1e-12 is added to the chosen max velocity before it is applied.
		_robot.setMaxVelocity(bestMaxVelocity+epsilon);
		
		if(ZIGZAG){
			if(Math.abs(_robot.getVelocity())>4){
				bestGoAngle += getZigZag(_robot.getTime());
			}
		}
		
		// Melee drives the distance to the chosen destination; duels use the default 100, since
		// only the turn direction matters there.
		if(MELEE_SURF_MODE){
			//melee needs smooth or path finding
			setBackAsFront(_robot, bestGoAngle, bestDist);
		}else{
			//dist does not matter
			setBackAsFront(_robot, bestGoAngle);
		}
		
		//update next position
		if(_others<=1){
			// A stopping duel candidate flips the projected direction half the time; this only
			// changes nextMyPos, not the command already sent.
			if(bestMaxVelocity<=0.1 && Math.random()<0.5){
				bestGoAngle+=Math.PI;
			}
		}
		// nextMyPos is projected one tick along the chosen angle, using the velocity
		// MovementPredictor gives for the requested max speed.
		LUtils.projectWithCache(nextMyPos, bestGoAngle, MovementPredictor.getVelocity(velocity, bestMaxVelocity+epsilon,Double.POSITIVE_INFINITY), nextMyPos);
		
	}

	/**
	 * Stick length for wallSmoothing.
	 */
	public static int WALL_STICK = 150;
	/**
	 * Stick length for meleeWallSmoothing and for the melee preview circles.
	 */
	public static int MELEE_STICK = 110;
	/**
	 * Smooths the angle twice in each rotation direction from _myPos and returns whichever result
	 * turns the least from the requested angle; a tie goes to the +1 orientation.
	 */
	public double meleePreciseSmooth(double goAngle){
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
		if(Math.abs(Utils.normalRelativeAngle(smoothed1-goAngle)) 
				> Math.abs(Utils.normalRelativeAngle(smoothed2-goAngle)) ){
			goAngle = smoothed2;
		}
		else{
			goAngle = smoothed1;
		}
		return goAngle;
	}

	/**
	 * Turns by the smaller angle and drives forward or backward to reach (x, y).
	 */
	private void goTo(double x, double y) {
		x = x - _robot.getX();
		y = y - _robot.getY();
		double angleToTarget = Math.atan2(x, y);
		double targetAngle = Utils.normalRelativeAngle(angleToTarget - _robot.getHeadingRadians());
		double distance = Math.hypot(x, y);
		// atan(tan(a)) folds the bearing into (-π/2, π/2). Example: 2.5 rad becomes 2.5-π = -0.64,
		// and since that differs from the target angle the robot backs up.
		double turnAngle = Math.atan(Math.tan(targetAngle));
		_robot.setTurnRightRadians(turnAngle);
		if (targetAngle == turnAngle) 
			_robot.setAhead(distance);
		else 
			_robot.setBack(distance);
	}


	/**
	 * Alternates sides with a growing step until a point MELEE_STICK px ahead lies in the safe
	 * field. With 2.5° steps the tries go +2.5°, -2.5°, +5°, -5° and so on, for at most 721 tries.
	 */
	public double meleeWallSmoothing(Point2D.Double botLocation, double angle, int orientation) {
		double smooth=0;
		double v = Math.toRadians(2.5);
		// alternate the search direction with a growing step
		while (!LConstants.safeField.contains(LUtils.project(botLocation, angle, MELEE_STICK)) && smooth <=720) {
			smooth++;
			angle += orientation*smooth*v;
			orientation *= -1;
		}
		return angle;
	}

	/**
	 * Same as the three-argument version with a fixed distance of 100.
	 */
	public static void setBackAsFront(AdvancedRobot robot, double goAngle) {
		setBackAsFront( robot, goAngle, 100);
	}
	
	/**
	 * Picks the smaller of turning to face goAngle or turning to back into it. Example: goAngle
	 * 2.0 rad right of heading exceeds π/2, so the robot turns left π-2.0 = 1.14 rad and moves
	 * back.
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

	public Point2D.Double duelEnPos;
	/**
	 * Heading for orbiting the duel enemy (or the field centre in melee), tilted by distance,
	 * wall-smoothed in the orbit direction, and smoothed again within 250 px of the wave source.
	 */
	public double orbitAngle(int GO_TYPE, double x, double y, SurfWave surfWave, double mul) {
		int direction = 1;
		if(GO_TYPE == ORBIT_REVERSE){
			direction = -1;
		}
		// The tilt uses the distance from the wave source, while the orbit bearing is taken from
		// duelEnPos.
		double distancerAngle = distancer.attackAngle(surfWave.distance(x, y), mul);
		// A GO_TYPE above ORBIT_BACK forces a π/2 tilt, which makes the move point straight away
		// from the centre, with the direction taken from the remaining flag.
		if( (GO_TYPE-ORBIT_BACK)>0){
			distancerAngle = Math.PI/2;
			direction=1;	
			if(ORBIT_REVERSE == GO_TYPE-ORBIT_BACK){
				direction=-1;
			}
		}
		// Pointing away from the centre (+π), then rotating ±(90° + tilt): tilt 0 is
		// perpendicular, a negative tilt leans away and a positive tilt leans toward the centre.
		double goAngle = LUtils.absoluteBearing(x, y, duelEnPos.x, duelEnPos.y) + Math.PI + direction * (Math.PI/2 + distancerAngle);
		
		trig.sin = Math.sin(goAngle);
		trig.cos = Math.cos(goAngle);
		goAngle = LConstants.preciseWallSmooth.smoothHeading(goAngle, trig, x, y, direction);
		// Within 250 px of the wave source the angle also goes through meleePreciseSmooth.
		if(surfWave.distanceSq(x, y)<=250*250){
			goAngle = meleePreciseSmooth(goAngle);
		}
		return goAngle;
	}
	
	/**
	 * The sign of sin(40° · time) switches the offset every half of a 9-tick cycle. Ticks 1–4 of
	 * the cycle give +7.5°, ticks 5–8 give -7.5°, and a multiple of 9 gives 0.
	 */
	public static double getZigZag(long time) {
		int dir = (int) Math.signum( Math.sin(Math.toRadians(time*40)) );
		return dir*Math.toRadians(7.5);
	}
	
	/**
	 * A 20-tick cycle: full speed for time mod 20 from 0 to 16, then a stop for the last 3 ticks.
	 */
	public static double getRabbitVelocity(long time){
		long mod = time % 20;
		double vel=Rules.MAX_VELOCITY;
		if(mod >= 17){
			vel=0;
		}
		return LUtils.limit(0, vel, Rules.MAX_VELOCITY);
	}

	/**
	 * Entry without a destination: no target point and no pruning bound.
	 */
	public double simulate(ArrayList<SurfWave> waves, double x, double y, double heading, double velocity, double maxVelocity, int depth, double goAngle, int GO_TYPE, long simTime, ArrayList<SurfPathPos> drawPathDest) {
		return simulate(waves, x, y, heading, velocity, maxVelocity, depth, goAngle, GO_TYPE, simTime, drawPathDest,Double.NaN, Double.NaN, maxVelocity,Double.POSITIVE_INFINITY);
	}

	/**
	 * Not read anywhere in this class.
	 */
	Point2D.Double cache=new Point2D.Double();
	ArrayList<SurfWave> removedWaveCache = new ArrayList<SurfWave>(3);
	/**
	 * Steps the robot forward up to 60 ticks, adding risk from walls, closeness to duelEnPos and
	 * each wave it overlaps. At a branch point it adds the best child path's risk, and in melee it
	 * also adds bot risk. It returns early once risk exceeds minimum.
	 */
	public double simulate(ArrayList<SurfWave> waves, double x, double y, double heading, double velocity, double maxVelocity, int depth, double goAngle, int GO_TYPE, long simTime, ArrayList<SurfPathPos> drawPathDest, double destX, double destY, double targetVel, double minimum){
		// Each call counts one node.
		nodes++;
		double firstX=x;
		double firstY=y;
		double addDistance=0;
		double risk = 0;
		int hitCount=0;
		SurfWave surfWave=null;
		double distRemaining;
		
		//infinite loop escape
		int counter=0;
		// Caps one path segment at 60 simulated ticks whether or not it reaches a branch point.
		while(counter<60){
			//updates
			simTime = simTime+1;
			loops++;
			counter++;

			//set maxVelocity for rabbit
			if(RABBIT_MODE && targetVel > 1){
				maxVelocity = getRabbitVelocity(simTime);
			}

			//get closest wave
			surfWave = getClosestSurfableWave(waves, x, y, simTime);

			//check for normal or orbit
			distRemaining = Double.POSITIVE_INFINITY;
			// Orbit types recompute the heading every tick from the simulated position and the
			// wave closest at that time. The largest mode flag is tested first, so 17, 9 and 5
			// each decode correctly.
			if(GO_TYPE > 0){
				if( (GO_TYPE-ORBIT_ANTIRAMDISTANCER)>0){
					goAngle = orbitAngle(GO_TYPE-ORBIT_ANTIRAMDISTANCER, x, y, surfWave,1.0);
				}
				else if( (GO_TYPE-ORBIT_SURFDISTANCER)>0){
					goAngle = orbitAngle(GO_TYPE-ORBIT_SURFDISTANCER, x, y, surfWave,0.6);
				}
				else if( (GO_TYPE-ORBIT_BACK)>0){
					goAngle = orbitAngle(GO_TYPE-ORBIT_BACK, x, y, surfWave,10000.0);
				}
			}

			//check pos
			double posDist = Point2D.Double.distance(x, y, destX, destY);
			// A destination overrides orbiting: steer toward it and brake within its remaining
			// distance.
			if (!Double.isNaN(destX) && !Double.isNaN(destY) && posDist >=0) {
				goAngle = Utils.normalAbsoluteAngle(LUtils.absoluteBearing(x, y, destX, destY));
				distRemaining = posDist;
			}

			if(ZIGZAG){
				if(Math.abs(velocity)>4){
					goAngle += getZigZag(simTime);
				}
			}

			//goto
			int moveDir = 1;
			// Back-as-front: if the goal is behind, aim the rear and drive backwards.
			double relativeGoAngle = goAngle - heading;

			if (Math.cos(relativeGoAngle) < 0) {
				// set to opposite goal angle to go backward
				moveDir = -1;
				relativeGoAngle += Math.PI;
			}
			relativeGoAngle = Utils.normalRelativeAngle(relativeGoAngle);

			//set turn limiter
			double maxTurning = Math.toRadians(10 - 0.75 * Math.abs(velocity));
			double turn = LUtils.limit(-maxTurning, relativeGoAngle, maxTurning);
			heading += turn;

			//set vel
			if(CURVE_DECEL){
				//slow down when need for turns
				if(Math.abs(turn)> Math.PI/8 && maxVelocity>0){
					maxVelocity=3;
				}
			}
			// The remaining distance carries moveDir's sign, so MovementPredictor accelerates or
			// brakes in the driving direction.
			velocity = MovementPredictor.getVelocity(velocity, maxVelocity, distRemaining * moveDir);
			x += Math.sin(heading) * velocity;
			y += Math.cos(heading) * velocity;

			if(PATH_DRAW_MODE){
				SurfPathPos pos = new SurfPathPos().setX(x).setY(y).setSize(1);
				if(!LConstants.roundRect.contains(x, y)){
					pos.color=Color.red;
				}
				drawPathDest.add(pos);
			}
			//wall check
			if (!LConstants.safeField.contains(x, y)) {
				// Each tick outside the safe field adds 5e8, which outweighs the other penalties
				// shown in this method.
				risk += 5e8;
			}

			//keep distance from the duel opponent
			double distSq = duelEnPos.distanceSq(x, y);
			// Near the duel enemy: 5000/distSq within 50 px, plus a flat 5000 within 42 px.
			// Example: at 40 px, 5000/1600 = 3.1 + 5000.
			if(distSq<=50*50){
				risk += (50 * 100 /distSq);
			}
			if(distSq <=42*42){
				risk += (50 * 100 );
			}

			if(g!=null && drawListener){
				if(depth==1){
					g.setColor(Color.gray);
					g.drawRect((int)x - 1, (int)y - 1, 2, 2);
				}
			}

			boolean isBranch=false;
			for (int i = 0; i < waves.size(); i++) {
				SurfWave otherWave = waves.get(i);
				boolean isHit=false;
				// Melee waves count as hitting within ±velocity/1.5 of the wave front. Other waves
				// count from 18 px ahead of the front to about 25.5 px plus one bullet step behind
				// it, so one wave adds risk over several ticks.
				if(otherWave.isMeleeWave){
					isHit = otherWave.distance(x,y) - otherWave.getDistanceTraveled(simTime) <= otherWave.bulletVelocity / 1.5
							&& otherWave.distance(x,y) - otherWave.getDistanceTraveled(simTime) >= -otherWave.bulletVelocity / 1.5;
				}else{
					isHit = otherWave.distance(x,y) - otherWave.getDistanceTraveled(simTime) <  BOT_HALFSIZE
							&& otherWave.distance(x,y) - otherWave.getDistanceTraveled(simTime) > -BOT_HALFSIZE*1.4142 - otherWave.bulletVelocity;
				}
				if(isHit){
					// Angular width of the robot as seen from the source, asin(36/d); widened by
					// 10% in melee.
					double bandwidth = Math.asin(BOT_HALFSIZE*2	/ otherWave.distance(x, y));
					if(MELEE_BOTDANGER_MODE){
						bandwidth*=1.1;
					}
					double hitAngle = LUtils.absoluteBearing(otherWave.x, otherWave.y, x, y);
					hitCount++;
					double currentRisk =0;
					// Danger is scaled by the damage the bullet would do, except for ram waves,
					// which keep their raw kernel danger.
					double waveRisk = getDangerScoreWithShadow(otherWave, hitAngle, bandwidth);
					if(!otherWave.isRamWave){
						if(otherWave.isMeleeWave){
							waveRisk *= Rules.getBulletDamage(otherWave.bulletPower);
						}else{	
						waveRisk *= Rules.getBulletDamage(otherWave.bulletPower);
						}
					}
					// In melee: (danger+1)^3, doubled for waves aimed at me.
					if(MELEE_BOTDANGER_MODE){
						waveRisk += 1;
						waveRisk = Math.pow(waveRisk,3);
						if (otherWave.isMyWave) {
							waveRisk *=(2);
						}
					}
					waveRiskCount++;
					sumWaveRisk += waveRisk;
					// Melee risk is divided by time to impact here and again in the next block, so
					// the divisor is squared. Example: 5 ticks away divides by 25; distances under
					// one bullet step divide by 1.
					if (MELEE_BOTDANGER_MODE) {
						double currentDistanceToWaveSource = otherWave.distance(x, y);
						double currentDistanceToWave = currentDistanceToWaveSource - otherWave.getDistanceTraveled(simTime);
						double timeToImpact = Math.max(1, currentDistanceToWave / otherWave.bulletVelocity);
						waveRisk /= timeToImpact;
						// The weight ends at 1, except that melee ram waves get 0 and add nothing.
						double waveWeight = 1 * _others * 2 + 1;
						waveWeight = 1;
						if(otherWave.isMeleeWave && otherWave.isRamWave){
							waveWeight=0;
						}
						currentRisk = waveWeight * waveRisk;
					}else{
						currentRisk=waveRisk;
					}
					if(MELEE_BOTDANGER_MODE){
						double currentDistanceToWaveSource = otherWave.distance(x, y);
						double currentDistanceToWave = currentDistanceToWaveSource - otherWave.getDistanceTraveled(simTime);
						double timeToImpact = Math.max(1, currentDistanceToWave / otherWave.bulletVelocity);
						currentRisk /= timeToImpact;
						double firstDistanceToWaveSource = otherWave.distance(firstX, firstY);
						// Also divides by (current/start distance from the source)^3, so paths
						// that move closer to the shooter than where they started score higher.
						currentRisk /= Math.pow((currentDistanceToWaveSource / firstDistanceToWaveSource), 3);
					}
					
					risk += currentRisk;
					
					if(PATH_DRAW_MODE){
						SurfPathPos pathPos = new SurfPathPos().setX(x).setY(y).setSize(3);
						if(surfWave.isMyWave){
							pathPos.color=Color.cyan;
						}
						drawPathDest.add(pathPos);
					}
				}
				else{//not hit
					if(surfWave==otherWave){
					}
					else if (otherWave.distance(x, y) - otherWave.getDistanceTraveled(simTime) <= -BOT_HALFSIZE*1.4142 - otherWave.bulletVelocity) {
					}
				}

				//branch!
				if(!MELEE_BRANCH_MODE){
						// Outside melee branching, a branch happens when any wave's front is
						// within one bullet step of the simulated position, so branch points fall
						// just as a wave arrives.
						if (otherWave.distance(x,y) - otherWave.getDistanceTraveled(simTime) <= otherWave.bulletVelocity
								&& otherWave.distance(x,y) - otherWave.getDistanceTraveled(simTime) >= 0 ) {
							isBranch=true;
						}
				}else{
					//melee branching :save your life
					if(depth >= 1 && !Double.isNaN(destX) && !Double.isNaN(destY) && Point2D.Double.distance(x,y,destX,destY)<=8){
						isBranch=true;
					}
					if(simTime-_time>40){
						if(isContainingMyWave){
						}
						isBranch=true;
					}
				}
			}

			//prune when already worse than the best found
			if(risk>minimum){
				cutNodes++;
				return risk;
			}
			// At a branch point the surf continues: from the current simulated state, child paths
			// are scored and the best is added.
			if(isBranch){

				if(PATH_DRAW_MODE){
					SurfPathPos pos = new SurfPathPos().setX(x).setY(y).setSize(BOT_HALFSIZE);
					pos.isConnected=false;
					if(!LConstants.roundRect.contains(x, y)){
						pos.color=Color.red;
					}
					drawPathDest.add(pos);
				}
				
				// Melee risk collected so far is averaged over the number of ticks spent inside
				// waves.
				if(surfWave.isMeleeWave){
					risk = risk / Math.max(1, hitCount);
				}

				double bestSecondRisk = Double.POSITIVE_INFINITY;
				
				ArrayList<SurfPathPos> bestSecondPaths = null;
				if(depth > 0 ){
					// In pure duel mode each branch point is also written into lastDest.
					if(_others<=1 && !MELEE_SURF_MODE && !MELEE_BRANCH_MODE){
						//record history
						lastDestX=x;
						lastDestY=y;
					}
					if(!MELEE_SURF_MODE){
						ArrayList<SurfPathPos> secondPaths=null;
						if(PATH_DRAW_MODE){
							secondPaths=new ArrayList<SurfPathPos>();
						}
						// The duel children are the same forward, reverse and stop orbits as the
						// top level, started from the simulated state and time.
						double nextRisk = simulate(waves, x, y, heading, velocity, Rules.MAX_VELOCITY, depth-1, goAngle, ORBIT_SURFDISTANCER + ORBIT_FORWARD, simTime, secondPaths);
						if(nextRisk<bestSecondRisk){
							bestSecondRisk = nextRisk;
							bestSecondPaths=secondPaths;
						}
						ArrayList<SurfPathPos> secondPaths1=null;
						if(PATH_DRAW_MODE){
							secondPaths1=new ArrayList<SurfPathPos>();
						}
						double nextRisk1 = simulate(waves, x, y, heading, velocity, Rules.MAX_VELOCITY, depth-1, goAngle, ORBIT_SURFDISTANCER + ORBIT_REVERSE, simTime, secondPaths1);
						if(nextRisk1<bestSecondRisk){
							bestSecondRisk = nextRisk1;
							bestSecondPaths=secondPaths1;
						}
						// The stop child is allowed by the real position's distance to the wave
						// source, not the simulated one.
						if(!surfWave.isRamWave && surfWave.distanceSq(_myPos)>250*250){
							ArrayList<SurfPathPos> secondPaths2=null;
							if(PATH_DRAW_MODE){
								secondPaths2=new ArrayList<SurfPathPos>();
							}
							double nextRisk2 = simulate(waves, x, y, heading, velocity, 0, depth-1, goAngle, ORBIT_SURFDISTANCER + ORBIT_FORWARD, simTime, secondPaths2);
							if(nextRisk2<bestSecondRisk){
								bestSecondRisk = nextRisk2;
								bestSecondPaths=secondPaths2;
							}
						}
						// Only the cheapest child is added, so the returned value is the best
						// continuation from this branch.
						risk += bestSecondRisk;
					}
					else{
						ArrayList<SurfPathPos> secondPaths=null;
						double bestDestX=x;
						double bestDestY=y;
						// Melee children: destinations FIRST_LENGTH px out, in SECOND_DIRECTIONS
						// directions around the simulated heading, clamped 20 px from the walls.
						int direction = SECOND_DIRECTIONS; 
						double dist1 = FIRST_LENGTH;
						double offset=0;
						if(PATH_RANDOM_SEARCH){
							offset = Math.random() * Math.PI * 10;
							dist1 = Math.random()*200;
						}
						double nextRisk = 0;
						double nextDestX=0;
						double nextDestY=0;
						for(int i=0;i<direction;i++){
							if(PATH_DRAW_MODE){
								secondPaths=new ArrayList<SurfPathPos>();
							}
							double dirAngle=heading+Math.toRadians(i*(360/(double)direction));
							if(DIA_MODE){
								dirAngle = Math.toRadians(45+i*(360/(double)direction));
							}else if(TRON_MODE){
								dirAngle = Math.toRadians(i*(360/(double)direction));
							}else{
								dirAngle = offset+heading+Math.toRadians(i*(360/(double)direction));
							}
							nextDestX = x + Math.sin(dirAngle) * dist1;
							nextDestY = y + Math.cos(dirAngle) * dist1;

							if(!DIA_MODE){
								dirAngle = meleePreciseSmooth(dirAngle);
							}else if(!LConstants.safeField.contains(nextDestX,nextDestY) ){
								continue;
							}
							
							int margin=20;
							nextDestX = LUtils.limit(margin, nextDestX, LConstants.fieldWidth-margin);
							nextDestY = LUtils.limit(margin, nextDestY, LConstants.fieldHeight-margin);
							// The bound passed down is bestSecondRisk+risk, which stays infinite
							// until a first child has scored.
							nextRisk = simulate(waves, x, y, heading, velocity, Rules.MAX_VELOCITY, depth-1, dirAngle, HEADING, simTime, secondPaths, nextDestX, nextDestY, Rules.MAX_VELOCITY, bestSecondRisk+risk);
							if(bestSecondRisk > nextRisk){
								bestSecondPaths=secondPaths;
								bestSecondRisk=nextRisk;
								bestDestX=nextDestX;
								bestDestY=nextDestY;
							}
						}

						//smart escape!
						if(!DIA_MODE && ! TRON_MODE){
							if(PATH_DRAW_MODE){
								secondPaths=new ArrayList<SurfPathPos>();
							}
							// Escape child: brake to a stop along the wall-smoothed current
							// heading.
							double dirAngle = meleePreciseSmooth(heading);//smooth when my heading
							nextRisk = simulate(waves, x, y, heading, velocity, 0, depth-1, dirAngle, HEADING, simTime, secondPaths);
							if(bestSecondRisk > nextRisk){
								bestSecondPaths=secondPaths;
								bestSecondRisk=nextRisk;
								bestDestX=x;
								bestDestY=y;
							}
							// When this path is still heading for last tick's destination, last
							// tick's second-level point is tested again, which keeps consecutive
							// choices consistent.
							if(destX==lastDestX&&destY==lastDestY){
								nextRisk = simulate(waves, x, y, heading, velocity, Rules.MAX_VELOCITY, depth-1, dirAngle, HEADING, simTime, secondPaths,lastSecondDestX,lastSecondDestY, Rules.MAX_VELOCITY,bestSecondRisk+risk);
								if(bestSecondRisk > nextRisk){
									bestSecondPaths=secondPaths;
									bestSecondRisk=nextRisk;
									bestDestX=lastSecondDestX;
									bestDestY=lastSecondDestY;
								}
							}
						}

						// The chosen second-level point is stored for the next tick.
						lastSecondDestX=bestDestX;
						lastSecondDestY=bestDestY;
						risk += bestSecondRisk;
					}
					if(PATH_DRAW_MODE && bestSecondPaths!=null){
						drawPathDest.addAll(bestSecondPaths);
					}
					
				}

				//check for multi mode
				if(MELEE_BOTDANGER_MODE){
					// Bot risk is added once per branch point. posWeight is worked out from the
					// enemy count and then set to 1, so it has no effect. A next step outside
					// roundRect adds 1e6.
					double botRisk = getBotRisk(x,y, heading, destX, destY);
					sumBotRisk += botRisk;
					botRiskCount++;

					double posWeight = LUtils.limit(0.00001, 1*(_others-1), 5); 
					double posMul = 5;
					if(_others<=3){
						posMul=4;
					}else if(_others<=5){
						posMul=5;
					}else{
						posMul=6;
					}
					posWeight *= posMul;
					posWeight=1;
					double nextX = x + Math.sin(heading)*velocity;
					double nextY = y + Math.cos(heading)*velocity;
					if(!LConstants.roundRect.contains(nextX, nextY)){
						risk+=1000000;
					}
					risk += botRisk * posWeight;
				}

				return risk;
			}
		}
		
		// A path that reaches 60 ticks without branching is averaged over its hit ticks and gets
		// bot risk at its end point.
		if(MELEE_BOTDANGER_MODE){
			risk = risk / Math.max(hitCount, 1);
			
			double botRisk = getBotRisk(x,y, heading, destX, destY);
			sumBotRisk += botRisk;
			botRiskCount++;

			double posWeight = LUtils.limit(0.00001, 1*(_others-1), 5); 
			double posMul = 5;
			if(_others<=3){
				posMul=4;
			}else if(_others<=5){
				posMul=5;
			}else{
				posMul=6;
			}
			posWeight *= posMul;
			posWeight=1;
			risk += botRisk * posWeight;
		}
		return risk;
	}

	Point2D.Double currentCorner = new Point2D.Double();
	double currentCornerDist;
	Point2D.Double cornerCache = new Point2D.Double();
	Line2D line2D = new Line2D.Double();
	/**
	 * Melee position risk: a weighted sum of closeness to each enemy, scaled by how near the point
	 * is to its corner compared with me now, plus a field-centre term. The total is raised to the
	 * 15th power so small differences grow.
	 */
	public double getBotRisk(double x, double y, double heading, double destX, double destY){

		double risk=0;
		riskCalled++;
		double count=0;
		for(Bot bot : Radar.enemyList){
			// Skips dead bots, bots without a current state, and three bots matched by exact name;
			// count holds the bots that do contribute.
			if(!bot.isAlive || bot.currentState==null || bot.name.equals("aaa.r.ScalarR 0.005h.053")||bot.name.equals("aaa.r.ScalarR 0.005h.047")||bot.name.equals("eem.IWillFireNoBullet v2.8")){
				continue;
			}
			count++;
			BotState state = bot.currentState;
			// Enemy-to-my energy ratio clamped to 0.25..2, so a very strong or a nearly dead bot
			// cannot dominate.
			double energyRatio = LUtils.limit(0.25, state.energy / _energy, 2); //balance between self and enemy
			double dist = state.distance(x, y) + 1;
			// sui is |cos| of the angle between my heading and the bearing from that enemy to the
			// point: 1 when moving straight toward or away from it, 0 when perpendicular.
			double sui = Math.abs ( Math.cos(LUtils.absoluteBearing(state.x,state.y,x,y) - heading) ); // 0 - 1
			double pointDistanceSq = Point2D.distanceSq(x, y, state.x, state.y);
			int closer = Radar.botsCloser(pointDistanceSq*0.8) + 1;

			energyRatio *= (1 + bot.predictedPowerCache); //predicted power damage ratio
			// Example: ratio 1 with predicted power 2 gives 1·3 = 3, then 3·3+8 = 17; if closer is
			// 1 and sui is 0.5, that becomes 25.5.
			energyRatio = energyRatio * 3 + 8;
			if(closer<=1){
				energyRatio *= 1 + sui * 1; 
			}
			else if(closer<=2){
				energyRatio *= 1 + sui * .5; 
			}
			
			// A larger share of Radar.totalStrengthValue makes strongRatio smaller, lowering that
			// bot's contribution.
			double strongRatio = 1 - (bot.getStrongScore() / Radar.totalStrengthValue);
			// Falls with the squared distance times closer. Example: 25.5·0.5 at 300 px gives
			// 12.75/90001 ≈ 1.4e-4.
			risk += (energyRatio*strongRatio)
					/ (Math.pow(pointDistanceSq,1.0) * closer + 1) ; 
		}

		setCorner(x, y, cornerCache);
		double destCornerDist = cornerCache.distance(x, y);
		double cornerMul = LUtils.limit(0.5, Math.pow(currentCornerDist / destCornerDist, 2), 2);
		risk *= cornerMul;
		//penalize the field center while several bots remain
		risk += ((_others-1)/4.0 / Math.pow(LConstants.fieldCenter.distance(x, y) + 1, 2));
		
		// (risk+1)^15·1e6/count: 1.4e-4 becomes about 1.0021e6, so tiny risks stay near 1e6/count
		// while larger ones grow steeply.
		return (  Math.pow(risk+1, 15) *  (1e6)   / 1 / count  );
	}

	/**
	 * Writes the corner of the quadrant containing (x, y) into cache; points on the centre lines
	 * go to the lower-coordinate corner.
	 */
	public void setCorner(double x, double y, Point2D.Double cache) {
		if (x <= LConstants.fieldWidth / 2) {
			if (y <= LConstants.fieldHeight / 2) {

				cache.setLocation(0, 0);
			} else {
				cache.setLocation(0, LConstants.fieldHeight);
			}
		} else {
			if (y <= LConstants.fieldHeight / 2) {
				cache.setLocation(LConstants.fieldWidth, 0);
			} else {
				cache.setLocation(LConstants.fieldWidth, LConstants.fieldHeight);
			}
		}
	}

	/**
	 * Kernel danger scaled by the uncovered fraction of the bot's width.
	 */
	public double getDangerScoreWithShadow(SurfWave w, double hitAngle, double hitBandwidth) {
		double danger = getDangerScore(w, hitAngle, hitBandwidth);
		// The factor is clamped to 0.1..1, so a fully shadowed angle still keeps 10% of its
		// danger.
		double factor = LUtils.limit(0.1, 1 - w.coveredWidthByShadow(hitAngle, hitBandwidth), 1);
		danger *= factor; 
		return danger;
	}

	/**
	 * Gets the immediate danger at a given hit angle on the wave.
	 */
	public double getDangerScore(SurfWave w, double hitAngle, double hitBandwidth) {
		// Only the KNN path is timed; the fallback and ram returns leave dangerTime and
		// dangerCalled unchanged.
		long then = System.nanoTime();
		// Fallback waves carry no danger; they only matter for branching and hit counting in
		// simulate.
		if(w.isFallbackWave){
			return 0;
		}
		// Ram waves use a single head-on kernel, scaled by a third.
		if(w.isRamWave){
			return ramDanger(w, hitAngle, hitBandwidth)/3;
		}
		int totalEnableSize=0;
		double totalDanger = 0;
		double totalScanWeight = 0;
		totalEnableSize += w.allNearestNeighbors.size();
		for (KNNResultWithWave knnResultWithWave : w.allNearestNeighbors) {
			KNNData<GFData> gfData = knnResultWithWave.neighbor;
			double density = 0;
			double viewScanWeight = 0;
			// Each neighbour's weight is its data weight times its tree weight. In melee it is
			// also times the 1/dist² distanceWeight and doubled when the neighbour was logged
			// against this shooter's nearest bot; it is then divided by sqrt(KNN distance+1).
			double scanWeight = gfData.data.weight * gfData.treeWeight;
			if (w.isMeleeWave) {
				scanWeight *= knnResultWithWave.distanceWeight;//weight for closer!
				if (w.nearestBotFromSource.equals(knnResultWithWave.waveData.name)) {
					// weight for nearer wave source!
					scanWeight *= 2.0;
				}
			}
			scanWeight /= Math.sqrt(gfData.distance + 1);
			double xFiringAngle =LUtils.normalizeAngle(w.firingAngle(knnResultWithWave.waveData, gfData.data.guessFactor), hitAngle);
			// Gaussian kernel in units of the bot's angular width. Example: a neighbour one full
			// width from hitAngle gives exp(-0.5) = 0.61 of its weight.
			double ux = (xFiringAngle - hitAngle) / hitBandwidth;
			density += scanWeight * Math.exp(-.5 * ux * ux);
			viewScanWeight += scanWeight;
			totalScanWeight += viewScanWeight;
			totalDanger += density;
		}

		long micros = TimeUnit.NANOSECONDS.toMicros(System.nanoTime()-then);
		dangerTime += micros;
		dangerCalled++;
		// With no neighbours, defaultDanger is used; otherwise the weighted mean kernel value,
		// which lies between 0 and 1.
		if(totalEnableSize==0){
			return defaultDanger(w, hitAngle, hitBandwidth);
		}else{
			return totalDanger / totalScanWeight;
		}
	}

	/**
	 * Sums one kernel per WaveData at guess factor 0 (the direct angle), with weight 1.
	 */
	private double ramDanger(SurfWave w, double hitAngle,   double hitBandwidth) {
		double[] guessFactors = {0};
		double[] weights={1};
		double danger=0;
		for (WaveData waveData : w.waveDataArrayList) {
			for(int x = 0; x < guessFactors.length;x++){
				// Guess factor times direction times the wave's max escape angle gives the firing
				// angle.
				double firingAngle = waveData.directAngle + guessFactors[x] * waveData.direction * w.maxEscapeAngle();
				double ux =(firingAngle - LUtils.normalizeAngle(hitAngle, firingAngle)) / hitBandwidth;
				danger += weights[x] * Math.exp(-.5 * ux * ux);
			}
		}
		return danger;
	}

	/**
	 * Baseline when no neighbours exist: averages a head-on kernel (if the shooter's useDefaultHOT
	 * is set) and, outside melee, a linear-targeting kernel (if useDefaultLinear is set) over the
	 * WaveData entries.
	 */
	private double defaultDanger(SurfWave w, double hitAngle, double hitBandwidth) {
		double[] guessFactors = {0};
		double[] weights={1};

		double totalDanger=0;
		double totalWeight=0;
		for (WaveData waveData : w.waveDataArrayList) {
			double danger=0;
			double weight=0;
			if(w.sourceBot.useDefaultHOT){
				for(int x = 0; x < guessFactors.length;x++){
					double firingAngle = waveData.directAngle + guessFactors[x] * waveData.direction * w.maxEscapeAngle();
					double ux =(firingAngle - LUtils.normalizeAngle(hitAngle, firingAngle)) / hitBandwidth;
					danger += weights[x] * Math.exp(-.5 * ux * ux);
					weight += weights[x];
				}
			}
			// The linear aim is the direct angle plus asin(lateral velocity / bullet speed).
			if(!w.isMeleeWave && w.sourceBot.useDefaultLinear){
				double firingAngle = waveData.directAngle + Math.asin(waveData.targetGunData.youLatVel/w.bulletVelocity);
				double ux =(firingAngle - LUtils.normalizeAngle(hitAngle, firingAngle)) / hitBandwidth;
				danger += 1 * Math.exp(-.5 * ux * ux);
				weight += 1;
			}
			totalDanger += danger;
			totalWeight += weight;
		}
		// If neither default is enabled, both totals stay 0 and the result is 0/0.
		return totalDanger / totalWeight;
	}
	
	/**
	 * Turns the heading until a point WALL_STICK px ahead is back in the safe field, trying at
	 * most 25 times.
	 */
	public double wallSmoothing(double x, double y, double startAngle, int orientation, int smoothTowardEnemy) {
		double angle = startAngle;
		// Adding 4π keeps the angle positive, so the (int) truncations below round down instead of
		// toward zero.
		angle += 4 * Math.PI;
		double testX = x + Math.sin(angle) * (WALL_STICK);
		double testY = y + Math.cos(angle) * (WALL_STICK);
		double extra = BOT_HALFSIZE + 0.5;
		double wallDistanceX = Math.min(x - extra, LConstants.fieldWidth - x - extra);
		double wallDistanceY = Math.min(y - extra, LConstants.fieldHeight - y - extra);
		double testDistanceX = Math.min(testX - extra, LConstants.fieldWidth - testX - extra);
		double testDistanceY = Math.min(testY - extra, LConstants.fieldHeight - testY - extra);
		double adjacent = 0;
		int iterations=0;
		// wallDistanceX/Y come from the start position and stay fixed; only the test point is
		// recomputed each pass.
		while (!(LConstants.safeField.contains(testX, testY))  && iterations++<25 ) {
			if (testDistanceY < 0 && testDistanceY < testDistanceX) { // top or bottom wall
				// Top or bottom wall: the angle is rounded to the nearest multiple of π, pointing
				// straight at that wall.
				angle = (int) ((angle + (Math.PI / 2)) / Math.PI) * Math.PI;
				adjacent = Math.abs(wallDistanceY);
			} else if (testDistanceX < 0 && testDistanceX <= testDistanceY) { // left or right wall
				// Side wall: the angle is set to π/2 past the multiple of π below it, pointing at
				// a side wall.
				angle = (int) (angle / Math.PI) * Math.PI + Math.PI / 2;
				adjacent = Math.abs(wallDistanceX);
			}
			// Rotating by acos(wall distance/stick) puts the stick's tip on the wall line; the
			// extra 0.005 moves it just inside. Example: 75 px from the wall gives acos(0.5) =
			// 60°.
			angle += smoothTowardEnemy * orientation * (Math.abs(Math.acos(adjacent / WALL_STICK)) + 0.005);
			testX = x + Math.sin(angle) * (WALL_STICK);
			testY = y + Math.cos(angle) * (WALL_STICK);
			testDistanceX = Math.min(testX - extra, LConstants.fieldWidth - testX - extra);
			testDistanceY = Math.min(testY - extra, LConstants.fieldHeight - testY - extra);
		}
		return angle;
	}
	
	/**
	 * orbitAngle reads attackAngle from here.
	 */
	DistanceController distancer = new DistanceController();
	
	private static class DistanceController {

		/**
		 * Distance-banded multipliers: 1.65 under 150 px, 1 under 250 px, 0.6 otherwise.
		 */
		public double surfAttackAngle(double currentDistance) {
			if (currentDistance < 150) {
				return attackAngle(currentDistance, 1.65);
			} else if (currentDistance < 250) {
				return attackAngle(currentDistance, 1);
			} else {
				return attackAngle(currentDistance, 0.6);
			}
		}
		public double surfEscapeFromRamAngle(double currentDistance) {
			if (currentDistance < 150) {
				return attackAngle(currentDistance, 1.0);
			} else if (currentDistance < 250) {
				return attackAngle(currentDistance, 1.5);
			} else {
				return attackAngle(currentDistance, 1.0);
			}
		}
		public double orbitAttackAngle(double currentDistance) {
			return attackAngle(currentDistance, 1.65);
		}

		/**
		 * Tilt = (distance-650)/650 · multiplier, clamped to ±81°. Negative when too close, which
		 * orbitAngle turns into leaning away.
		 */
		private double attackAngle(double currentDistance, double offsetMultiplier) {
			double distanceFactor = (currentDistance - DESIRED_DISTANCE) / DESIRED_DISTANCE;
			return LUtils.limit(-MAX_ATTACK_ANGLE, distanceFactor * offsetMultiplier, MAX_ATTACK_ANGLE);
		}

	}
	
	Point2D.Double enCache1=new Point2D.Double();
	Point2D.Double enCache2=new Point2D.Double();
	/**
	 * Prunes bullets that have left the field, adds shadows to each wave, logs and removes waves
	 * that have passed me, drops stale ram waves, and gives new waves their neighbours.
	 */
	public void updateWaves() {
		Graphics2D g = _robot.getGraphics();
		//shadows
		ArrayList<ShadowBullet> realBullets = LambdaGun.realBullets;
		// Index-based loop: after a removal the index steps back so the next bullet is not
		// skipped.
		for (int i = 0; i < realBullets.size(); i++) {
			ShadowBullet bullet = realBullets.get(i);
			if(PATH_DRAW_MODE){
				Point2D.Double cur = bullet.simulatePos(_time);
				Point2D.Double next = bullet.simulatePos(_time + 1);
				g.setColor(Color.white);
				g.drawLine((int)cur.x,(int)cur.y,(int)next.x,(int)next.y);
			}
			if(!LConstants.field.contains(bullet.simulatePos(_time))){
				realBullets.remove(i);
				i--;
			}
		}
		
		for (int x = 0; x < _waves.size(); x++) {
			SurfWave w = _waves.get(x);
			Bot bot = Radar.getBot(w.sourceName);

			//shadows of my own bullets, duel only
			if(_others<=1){
				setShadows(w);
			}
			//other bots crossing the wave cast shadows
			if(_others>1){ 
				// In melee, another enemy within half a bullet step of the wave front casts
				// shadows from the four edges of its 36 px box.
				for (Bot en : Radar.enemyList) {
					if (!Objects.equals(en.name, bot.name)) {
						if(en.isAlive && en.currentState!=null){
							double wavDist = en.currentState.distance(w.x,w.y);
							// The front must lie within ±velocity/2 of that enemy's distance from
							// the source.
							if(wavDist+w.bulletVelocity/2 >= w.getDistanceTraveled(_time) && wavDist-w.bulletVelocity/2 <= w.getDistanceTraveled(_time)){				
								enCache1.setLocation(en.currentState.x - BOT_HALFSIZE, en.currentState.y - BOT_HALFSIZE);
								enCache2.setLocation(en.currentState.x + BOT_HALFSIZE, en.currentState.y - BOT_HALFSIZE);
								w.castShadow(enCache1, enCache2);//upper
								enCache1.setLocation(en.currentState.x + BOT_HALFSIZE, en.currentState.y - BOT_HALFSIZE);
								enCache2.setLocation(en.currentState.x + BOT_HALFSIZE, en.currentState.y + BOT_HALFSIZE);
								w.castShadow(enCache1, enCache2);//right
								enCache1.setLocation(en.currentState.x + BOT_HALFSIZE, en.currentState.y + BOT_HALFSIZE);
								enCache2.setLocation(en.currentState.x - BOT_HALFSIZE, en.currentState.y + BOT_HALFSIZE);
								w.castShadow(enCache1, enCache2);//lower
								enCache1.setLocation(en.currentState.x - BOT_HALFSIZE, en.currentState.y - BOT_HALFSIZE);
								enCache2.setLocation(en.currentState.x - BOT_HALFSIZE, en.currentState.y + BOT_HALFSIZE);
								w.castShadow(enCache1, enCache2);//left
							}
						}
					}
				}
			}

			// log
			if (w.getDistanceTraveled(_time) > _myPos.distance(w) + w.bulletVelocity*1 + BOT_HALFSIZE) {

					// A passed wave logs the guess factor of my current position as flattener
					// data, or refreshes every wave's neighbours when flattening is on; melee
					// waves are removed without logging.
					if (bot != null){
						for (WaveData waveData : w.waveDataArrayList) {
							GFData data = new GFData();
							// Every flattener sample gets weight 1.
							data.guessFactor = w.guessFactor(waveData, _myPos);
							data.weight = 1;
							if(!w.isMeleeWave){
								//フラットナー用KNNを追加 
								if(bot.FLATTENER_LOG){
									for (SurfKNNModel<GFData> tree : bot.surfWaveFlattenerKNNModels.get(waveData.name)) {
										tree.addPoint(w, waveData, data);
									}
								}
								
								//wave flatting
									if(bot.FLATTENER_ENABLE || FLATTENER_ONLY_MODE){
										// The new flattener data changes the neighbours of all
										// live waves, so each one is recomputed.
										for(SurfWave ew : _waves){
												updateNearestNeighbors(ew);
										}
								}
							}
						}
					}
				// Stepping the index back keeps the next wave from being skipped after the
				// removal.
				_waves.remove(x);
				x--;
			}

			//remove ramwave if not the next tick of creating the wave
			else if(w.isRamWave && _time - w.fireTime > 1) {
				// A ram wave lives only until the tick after it was fired.
				_waves.remove(x);
				x--;
			}

			else {
				// Neighbours are computed once per wave; later refreshes come from hits, flattener
				// logging or new shadows.
				if (!w.hasNeighbors) {
					updateNearestNeighbors(w);
				}
			}			
		}
	}

	/**
	 * For each of my real bullets not yet processed for this wave, finds the first tick the bullet
	 * is inside the wave circle and records that crossing as a shadow.
	 */
	public void setShadows(SurfWave w) {
		boolean updated=false;
		for (ShadowBullet bullet : LambdaGun.realBullets) {
			// The search starts at the later of the two fire times, since neither exists before
			// then.
			long startTime = Math.max(w.fireTime, bullet.fireTime);
			// Only bullets still outside the wave circle at that start can cross it later.
			if ( !w.processedBullets.containsKey(bullet) && w.distanceSq(bullet.simulatePos(startTime)) > LUtils.square(w.getDistanceTraveled(startTime))) {
				long time = startTime;
				int counter=0;
				do {
					time += 1;
					counter++;
					// Steps one tick at a time while the bullet is on the field; crossings after
					// 400 steps are not recorded.
					if (w.distanceSq(bullet.simulatePos(time)) < LUtils.square(w.getDistanceTraveled(time)) && counter<400) {
						w.addBulletShadows(bullet, time);
						updated=true;
						break;
					}
				} while (LConstants.field.contains(bullet.simulatePos(time)));
			}
		}
		// Neighbours are refreshed whenever any shadow was added.
		if(updated){
			updateNearestNeighbors(w);
		}
	}

	/**
	 * Rebuilds allNearestNeighbors from the source bot's models, one query per WaveData. It keeps
	 * only neighbours that could reach me and weights each by 1/dist² from the source to that
	 * WaveData's target.
	 */
	public void updateNearestNeighbors(SurfWave w) {
		w.hasNeighbors = true;
		w.allNearestNeighbors = new ArrayList<KNNResultWithWave>();
		Bot bot = Radar.getBot(w.sourceName);
		int discard = 0;
		int allData = 0;
		
		for (WaveData waveData : w.waveDataArrayList) {
			ArrayList<KNNData<GFData>> nearestNeighbors = new ArrayList<KNNData<GFData>>();
			// Duel waves use the main surf models (with the tree's kDivisor) plus the flattener
			// models when enabled, or only the flattener models in FLATTENER_ONLY_MODE. Melee
			// waves use the melee models.
			if (!w.isMeleeWave) {
				if(FLATTENER_ONLY_MODE){
					for (SurfKNNModel<GFData> tree : bot.surfWaveFlattenerKNNModels.get(waveData.name)) {
						nearestNeighbors.addAll(tree.getNearestNeighborsList(w, waveData));
					}
				}else{
					// 本体用KNNを追加 
					for (SurfKNNModel<GFData> tree : bot.surfKNNModels.get(waveData.name)) {
						nearestNeighbors.addAll(tree.getNearestNeighborsList(w, waveData, tree.kDivisor));
					}
					//フラットナー用KNNを追加 
					if(bot.FLATTENER_ENABLE){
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
			// Stored on the WaveData so that onPaint can draw the raw neighbours.
			waveData.nearestNeighbors = nearestNeighbors;

			for (KNNData<GFData> data : nearestNeighbors) {
				allData++;
				double dist;
				// Keeps neighbours whose firing angle is within the max escape angle plus 60° of
				// my current bearing from the source; the rest are discarded.
				if (Math.abs(LUtils.absoluteBearing(w.x, w.y, _myPos.x, _myPos.y)
						- w.firingAngle(waveData, data.data.guessFactor)) < w.maxEscapeAngle() + Math.PI / 3) {
					dist = w.distance(waveData.targetState.x, waveData.targetState.y);
					w.allNearestNeighbors.add(new KNNResultWithWave(data, waveData).setDistanceWeight(1 / (dist * dist)));
				}else{
					discard++;
				}
			}
		}

	}


	/**
	 * Returns the wave that will reach (x, y) soonest, ignoring waves whose front has passed more
	 * than 18 px beyond it.
	 */
	public SurfWave getClosestSurfableWave(ArrayList<SurfWave> waves, double x, double y, long currentTime) {
		double closestBFT = Double.POSITIVE_INFINITY;
		SurfWave surfWave = null;
		int size=waves.size();
		// A single wave is returned even if it has already passed.
		if(size==0){
			return null;
		}else if(size==1){
			return waves.get(0);
		}
		// If every wave has passed, the first one in the list is returned. Example: fronts 40 px
		// ahead at speed 14 (2.9 ticks) and 100 px ahead at speed 17 (5.9 ticks): the first is
		// chosen.
		for (SurfWave ew : waves) {
			if (surfWave==null)
				surfWave = ew;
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
	 * Turns a confirmed hit position into a guess factor for each WaveData, adds it to the
	 * shooter's models and the shared hot trees, then refreshes every wave's neighbours.
	 */
	public void logHit(SurfWave w, Point2D.Double hitPos) {
		Bot bot = Radar.getBot(w.sourceName);
		if (bot != null) {
			for (WaveData waveData : w.waveDataArrayList) {
				double gf = w.guessFactor(waveData, hitPos);
				// Angular width of the bot at the hit distance, asin(36/d).
				double botwidth = Math.asin(BOT_HALFSIZE * 2 / w.distance(hitPos.x, hitPos.y));
				boolean isProperlyHit = gf >= -w.maxEscapeAngle() - botwidth && gf <= w.maxEscapeAngle() + botwidth;
				// Melee hits are logged only when the guess factor lies within ±(max escape angle
				// + bot width); duel hits are always logged.
				if (isProperlyHit || !w.isMeleeWave ) {
					GFData data = new GFData();
					data.guessFactor = gf;
					data.weight = 1;
					if (!w.isMeleeWave) {
						for (SurfKNNModel<GFData> tree : bot.surfKNNModels.get(waveData.name)) {
							tree.addPoint(w, waveData, data);
						}
					} else {
						for (SurfKNNModel<GFData> tree : bot.surfMeleeKNNModels.get(waveData.name)) {
							tree.addPoint(w, waveData, data);
						}
					}					
					// SurfDefaultTree.hotTrees collect every logged hit; endTask writes them out
					// in LEARN_DEFAULTTREE_MODE.
					for (SurfKNNModel<GFData> tree : SurfDefaultTree.hotTrees) {
						tree.addPoint(w, waveData, data);
					}
				}
			}
			// Every live wave's neighbours change with the new data.
			for (SurfWave ew : _waves) {
				updateNearestNeighbors(ew);
			}

		}
	}

	/**
	 * Adds the damage taken, finds the wave that carried the bullet, logs the hit and drops that
	 * wave outside melee.
	 */
	public void onHitByBullet(HitByBulletEvent e) {
		if (_others<=1) {
			duelHitLost += Rules.getBulletDamage(e.getPower());
		} else {
			meleeHitLost += Rules.getBulletDamage(e.getPower());
		}
		Bot bot = Radar.getBot(e.getName());
		if (bot != null) {
			if (_waves.isEmpty()) {
				return;
			}
			Point2D.Double hitBulletLocation = new Point2D.Double(e.getBullet().getX(), e.getBullet().getY());
			SurfWave hitWave = null;
			SurfWave nearestWave=null;
			double bestDist = Double.POSITIVE_INFINITY;
			for (int x = 0; x < _waves.size(); x++) {
				SurfWave w = _waves.get(x);
				// A match needs the wave radius within 50 px of the bullet's distance from the
				// source, the same speed within 0.001, and the same shooter; the first match ends
				// the search.
				if (Math.abs(w.getDistanceTraveled(e.getTime()) - hitBulletLocation.distance(w)) < 50
						&& Math.abs(Rules.getBulletSpeed(e.getBullet().getPower()) - w.bulletVelocity) < 0.001
						&& Objects.equals(e.getBullet().getName(), w.sourceName)) {
					hitWave = w;
					break;
				}
				// Tracks the wave whose front is least ahead of me, or furthest past me, to use
				// when no wave matches.
				if(_myPos.distance(w) - w.getDistanceTraveled(e.getTime()) < bestDist){
					nearestWave=w;
					bestDist=_myPos.distance(w) - w.getDistanceTraveled(e.getTime());
				}
			}
			// Melee waves stay in the list after a hit.
			if (hitWave != null) {
				logHit(hitWave, hitBulletLocation);
				if(!hitWave.isMeleeWave){
					_waves.remove(hitWave);
				}
			}
			else{
				// Logs against the nearest wave instead, and prints a notice.
				if(nearestWave!=null){
					logHit(nearestWave, hitBulletLocation);
					System.out.println("In \"onHitByBullet\" the nearest wave was recorded instead of the actual wave.");
				}
			}
		}
	}

	/**
	 * Same as onHitByBullet for bullet collisions. Here the hit position is my bullet's location,
	 * and the wave is the shooter's wave whose radius best matches, with no speed check or
	 * distance limit.
	 */
	public void onBulletHitBullet(BulletHitBulletEvent e) {
		Bot bot = Radar.getBot(e.getHitBullet().getName());
		if(bot!=null){
			if (_waves.isEmpty()) {
				return;
			}
			// e.getBullet() is my bullet; its position is where the two bullets met.
			Point2D.Double hitBulletLocation = new Point2D.Double(e.getBullet().getX(), e.getBullet().getY());
			SurfWave hitWave = null;
			SurfWave nearestWave=null;
			double bestDist = Double.POSITIVE_INFINITY;
			double bestScore = Double.POSITIVE_INFINITY;
			for (int x = 0; x < _waves.size(); x++) {
				SurfWave w = _waves.get(x);
				if (Math.abs(w.getDistanceTraveled(e.getTime()) - hitBulletLocation.distance(w)) < bestScore
						&& e.getHitBullet().getName().equals(w.sourceName)) {
					hitWave = w;
					bestScore=Math.abs(w.getDistanceTraveled(e.getTime()) - hitBulletLocation.distance(w));
				}
				if(_myPos.distance(w) - w.getDistanceTraveled(e.getTime()) < bestDist){
					nearestWave=w;
					bestDist=_myPos.distance(w) - w.getDistanceTraveled(e.getTime());
				}
			}
			if (hitWave != null) {
				logHit(hitWave, hitBulletLocation);
				if(!hitWave.isMeleeWave){
					_waves.remove(hitWave);
				}
			}
			else{
				if(nearestWave!=null){
					logHit(nearestWave, hitBulletLocation);
					System.out.println("In \"onBulletHitBullet\" the nearest wave was recorded instead of the actual wave.");
				}
			}
		}
	}
	
	/**
	 * Prints the damage totals. In LEARN_DEFAULTTREE_MODE it also writes hotTrees as JSON into the
	 * data file defaultTree.txt.
	 */
	public void endTask(){
		System.out.println();
		System.out.println("duel pain: "+duelHitLost);
		System.out.println("melee pain: "+meleeHitLost);
		System.out.println();

		if(LConstants.LEARN_DEFAULTTREE_MODE){
			// Gson is built with reflection into inaccessible JDK classes blocked.
			Gson gson = new GsonBuilder()
					.addReflectionAccessFilter(ReflectionAccessFilter.BLOCK_INACCESSIBLE_JAVA)
					.create();		
			String data = gson.toJson(SurfDefaultTree.hotTrees);
			System.out.println(data);
			
			String filename  = "defaultTree";
			// The JSON string goes through an ObjectOutputStream, so the file holds a serialized
			// Java String, not plain JSON text.
			try(RobocodeFileOutputStream fileOut = new RobocodeFileOutputStream(_robot.getDataFile(filename+".txt"));
					ObjectOutputStream out = new ObjectOutputStream(fileOut)){
				out.writeObject(data);
				out.flush();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Prints the per-tick search counters to show how much work the skipped turn involved.
	 */
	public void onSkippedTurn(SkippedTurnEvent e) {
		System.out.println("***** skipped turn["+e.getSkippedTurn()+"] *****");
		System.out.println("isProcessing?:"+isProcessing);
		System.out.println("node:"+nodes);
		System.out.println("cutNodes:"+cutNodes);
		System.out.println("riskCalled: "+riskCalled);
		System.out.println("loop:"+loops);
		System.out.println("check danger called:"+dangerCalled);
		System.out.println("danger time:"+dangerTime);
		System.out.println("*************************");
	}

	/**
	 * The last graphics handle from onPaint; doSurfing and simulate draw with it on later ticks,
	 * and it stays null until onPaint first runs.
	 */
	Graphics2D g=null;
	BasicStroke bs = new BasicStroke(1.5f);
	/**
	 * Stores the handle, sets drawListener for the next tick, and draws the counters, every wave
	 * with its danger ring, shadows and neighbour points, and the current corner.
	 */
	public void onPaint(Graphics2D g){
		this.g=g;
		drawListener=true;
		g.setColor(Color.yellow);
		g.draw(LConstants.roundRect);
		g.setColor(Color.white);
		if(Radar.nearestBot!=null && Radar.nearestBot.currentState!=null){
			g.drawString("distance:"+Radar.nearestBot.currentState.distance(_myPos.x, _myPos.y),30,30);
		}
		g.drawString("isProcessing?:"+isProcessing,30,170);
		g.drawString("node:"+nodes,30,150);
		g.drawString("cutNodes:"+cutNodes,30,130);
		g.drawString("riskCalled:"+riskCalled,30,110);
		g.drawString("loop:"+loops,30,90);
		g.drawString("check danger called:"+dangerCalled,30,70);
		g.drawString("danger time:"+dangerTime,30,50);
		
		//draw waves
		double velocity = _robot.getVelocity();
		double heading = _robot.getHeadingRadians();
		Point2D.Double dangerLocation = new Point2D.Double();
		Point2D.Double oldDrawLocation = new Point2D.Double();
		Point2D.Double drawLocation = new Point2D.Double();
		Point2D.Double lengthLocation = new Point2D.Double();
		Point2D.Double drawLocationBuffer=null;
		// The soonest-arriving wave is drawn in red; waves aimed at me are white, the rest gray.
		SurfWave nearestWave = getClosestSurfableWave(_waves, _myPos.x, _myPos.y, _time);

		for (SurfWave enemyWave : _waves) {
			// 720 bins spread over ±π of absolute bearing from the source, just outside the
			// current wave front.
			int numBins = 720;
			if(!enemyWave.isMeleeWave){
				numBins=720;
			}
			
			// Bin x maps to gf = (x - 359.5)/359.5, so bin 0 is -π and bin 719 is +π.
			double halfBins = (double)(numBins - 1) / 2;
			double[] gfDangers = new double[numBins];
			double[] gfShadowed = new double[numBins];
			double mea = Math.PI;
			g.setColor(Color.gray);
			if(enemyWave.isMyWave){
				g.setColor(Color.white);
			}
			if (nearestWave == enemyWave) {
				g.setColor(Color.red);
			}
			int radius = (int) enemyWave.getDistanceTraveled(_time);
			g.drawOval((int) (enemyWave.x - radius), (int) (enemyWave.y - radius), radius * 2, radius * 2);
			
			double currentDistanceToWaveSource = enemyWave.distance(_myPos.x, _myPos.y);
			double currentDistanceToWave = currentDistanceToWaveSource - enemyWave.getDistanceTraveled(_time);
			double timeToImpact = Math.max(1, currentDistanceToWave / enemyWave.bulletVelocity);

			double maxDanger = Double.NEGATIVE_INFINITY;
			double maxPointDanger = Double.NEGATIVE_INFINITY;

			// Danger rings are skipped for melee waves whose front is 300 px or more away.
			if(!(currentDistanceToWave >= 300 && enemyWave.isMeleeWave) ){
				double minDanger = Double.POSITIVE_INFINITY;
				Point2D.Double maxDangerPos=null;
				
				double totalDanger=0;
				for (int x = 0; x <= numBins-1; x++) {
					double gf = (x - halfBins) / halfBins;
					double bearingOffset = gf*mea; 
					// Danger is only computed once the wave has neighbours; until then the bins
					// stay 0.
					LUtils.projectWithCache(enemyWave, 0 + bearingOffset, enemyWave.getDistanceTraveled(_time) + enemyWave.bulletVelocity, dangerLocation);
					if(enemyWave.hasNeighbors){
						gfDangers[x] = getDangerScoreWithShadow(enemyWave, LUtils.absoluteBearing(enemyWave, dangerLocation), Math.asin(BOT_HALFSIZE*2/enemyWave.distance(dangerLocation)));
						totalDanger += gfDangers[x];
					}
					if(gfDangers[x] < minDanger ){
						minDanger= gfDangers[x];
					}
					if (gfDangers[x] > maxDanger) {
						maxDanger = gfDangers[x];
						maxDangerPos = dangerLocation;
					}
				}
				totalDanger /= numBins;

				Stroke cache = g.getStroke();
				g.setStroke(bs);
				for (int x = 0; x <= numBins-1; x++) {
					double gf = (x - halfBins) / halfBins;
					double bearingOffset = gf*mea; 
					LUtils.projectWithCache(enemyWave, 0 + bearingOffset, enemyWave.getDistanceTraveled(_time)-10 + enemyWave.bulletVelocity, drawLocation);

					if(maxPointDanger<gfDangers[x]){
						maxPointDanger=gfDangers[x];
					}
					int drawSize=3;
					// Melee bins are drawn only where the danger/max ratio exceeds the mean/max
					// ratio by more than 0.5, coloured by the squared excess over the mean.
					if(enemyWave.isMeleeWave && gfDangers[x] / maxDanger > totalDanger/maxDanger+0.5){
						Color binColor = getRedBlueColor(LUtils.limit(0, Math.pow(Math.max(0,gfDangers[x]-totalDanger)/(maxDanger-totalDanger),2), 1));
						g.setColor(binColor);
						g.drawOval((int) drawLocation.x - drawSize, (int) drawLocation.y - drawSize, drawSize * 2, drawSize * 2);
					}
					else if(! enemyWave.isMeleeWave && gfDangers[x] / maxDanger > 0.075){
						Color binColor = getRedBlueColor(gfDangers[x] / maxDanger);
						g.setColor(binColor);
						g.fillOval((int) drawLocation.x - drawSize, (int) drawLocation.y - drawSize, drawSize * 2, drawSize * 2);
					}

					if(!enemyWave.isMeleeWave){
						double length = 25 * (gfDangers[x] / maxDanger);
						LUtils.projectWithCache(enemyWave, 0 + bearingOffset, enemyWave.getDistanceTraveled(_time)-10 + enemyWave.bulletVelocity + length, lengthLocation);
						g.drawLine((int) drawLocation.x, (int) drawLocation.y, (int) lengthLocation.x, (int) lengthLocation.y);
					}

					// Swaps the two point objects so the previous location is kept without new
					// allocations.
					drawLocationBuffer = oldDrawLocation;
					oldDrawLocation = drawLocation;
					drawLocation = drawLocationBuffer;
				}
				g.setStroke(cache);
				
			}
			//shadows

			Stroke cache = g.getStroke();
			g.setStroke(bs);
			// Each shadow is drawn in green as a chord between its two angles, 2 px inside the
			// front.
			for(SurfWave.BulletShadow shadow : enemyWave.shadows){
				Point2D.Double p1 = LUtils.project(enemyWave, shadow.minAngle, enemyWave.getDistanceTraveled(_time)-2);
				Point2D.Double p2 = LUtils.project(enemyWave, shadow.maxAngle, enemyWave.getDistanceTraveled(_time)-2);
				g.setColor(Color.green);
				g.drawLine((int)p1.x,(int)p1.y,(int)p2.x,(int)p2.y);
			}
			g.setStroke(cache);

			//wave points
			for (WaveData waveData : enemyWave.waveDataArrayList) {
				for (KNNData<GFData> data : waveData.nearestNeighbors) {
					g.setColor(data.color);
					// Neighbour dots sit one bullet step behind the front, sized 5/sqrt(order), so
					// nearer neighbours draw larger.
					double bearingOffset = waveData.direction * (data.data.guessFactor * (LUtils.maxEscapeAngle(enemyWave.bulletVelocity)));
					Point2D.Double pos = LUtils.project(enemyWave, waveData.directAngle + bearingOffset, enemyWave.getDistanceTraveled(_time) - enemyWave.bulletVelocity);
					int size=(int)(5 / Math.sqrt(data.order));
					g.fillOval((int)pos.x - size, (int)pos.y - size, size*2, size*2);
				}
			}
		}
		
		g.setColor(Color.ORANGE);
		int radius= 5;
		g.fillOval((int)currentCorner.x - radius, (int)currentCorner.y - radius, radius*2, radius*2);
	}
	
	/**
	 * Hue 0.5 + 0.5·d, capped at 1.5: d = 0 gives hue 0.5 (cyan) and d = 1 gives 1.0 (red).
	 */
	public Color getRedBlueColor(double d){
		double colorAmp = 1.8;
		return new Color (Color.HSBtoRGB((float) (0.5+Math.min( 1, (colorAmp*d/3.6) )), 1f, 1f));// blue - red
	}
	//hit rate:0-1
	public Color getColorForHitRate(double rate){
		// Red equals the rate and blue equals one minus it, both clamped to 0..1, with no green.
		return new Color( (float)LUtils.limit(0, rate, 1), LUtils.limit(0, 0, 1), (float)LUtils.limit(0, 1-rate, 1));
	}
}
