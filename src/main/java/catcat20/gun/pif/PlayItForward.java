/*
 * A play-it-forward gun for Robocode. On every execute() call it records each live enemy as a
 * PIFData record, linked to that enemy's previous record, and holds it in stayPIFData until it is
 * more than 20 ticks old. It then adds the record to a nearest-neighbour model: the duel model
 * while one opponent remains, the melee model otherwise. getAngle() queries the model with each
 * enemy's newest record, replays the movement that followed every match through simPos, and fires
 * at the densest cluster of predicted bearings. init() must run before getAngle(), because it
 * creates the drawing lists that getAngle() clears.
 */
package catcat20.gun.pif;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.core.gun.Gun;
import catcat20.core.gun.pif.PIFData;
import catcat20.move.Surfing;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.MovementPredictor;
import catcat20.core.utils.PreciseWallSmooth;
import catcat20.core.utils.knn.KNNData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import robocode.RoundEndedEvent;
import robocode.Rules;
import robocode.TeamRobot;
import robocode.util.Utils;

public class PlayItForward extends Gun {
	
	/**
	 * One candidate shot: bearing to a predicted position, distance to it, angular kernel width at
	 * that distance, and a weight taken from how close the neighbour matched.
	 */
	private static class MeleeFiringAngle {
		public final double angle;
		public final double distance;
		public final double bandwidth;
		public double scanWeight;

		public MeleeFiringAngle(double angle, double distance, double bandwidth, double scanWeight) {
			this.angle = angle;
			this.distance = distance;
			this.bandwidth = bandwidth;
			this.scanWeight = scanWeight;
		}
	}
	
	public PlayItForward(TeamRobot _robot) {
		super(_robot);
	}	

	/**
	 * With length 1 and tick 1, a duel pattern is the feature vector of a single record; execute()
	 * still requires this many back links before it queues duel data.
	 */
	public static final int PATTERN_LENGTH = 1;
	public static final int PATTERN_TICK = 1;
	
	public void init() {
		drawPathFire = new ArrayList<Integer>();
		drawPathX = new ArrayList<Double>();
		drawPathY = new ArrayList<Double>();
		drawPosX = new ArrayList<Double>();
		drawPosY = new ArrayList<Double>();
		drawPathDistance = new ArrayList<Double>();
		drawPathPolygons = new ArrayList<Polygon>();
		// Dropping the queued records means none of them ever reaches a model.
		for(Bot b : Radar.enemies.values()) b.stayPIFData.clear();
	}
	/**
	 * isPaint is copied from lastPaint at the start of execute(). lastPaint is set by onPaint()
	 * and cleared at the end of execute(), so getAngle() gathers drawing data only when a paint
	 * happened since the previous execute().
	 */
	boolean isPaint=false;
	boolean lastPaint=false;
	public void execute() {
		isPaint=lastPaint;
		_others = _robot.getOthers();
		double firePower = Radar.getFirePower();
		long time = _robot.getTime();
		
		// Below 0.1 energy nothing is recorded or committed this tick.
		if(_robot.getEnergy() < 0.1) {
			lastPaint=false;
			return;
		}

		for(Bot bot : Radar.enemies.values()) {
			// Commit stored data once it is old enough to have a recorded future
			ArrayList<PIFData> stayPIFData = bot.stayPIFData;
			for(int i=0; i<stayPIFData.size(); i++) {
				PIFData stayedData = stayPIFData.get(i);
				// Waiting over 20 ticks lets later records of the same enemy be linked through
				// next, giving simPos a future to replay.
				if(time - stayedData.putTime > 20) {
					if(!stayedData.isMelee) {
						bot.pifModel.addPoint(
								patternDataPoint(stayedData, PATTERN_LENGTH, PATTERN_TICK),
								stayedData);
					} else {
						bot.meleePIFModel.addPoint(
								meleeDataPoint(stayedData),
								stayedData);
					}
					// Removing shifts the following element into slot i, so i is stepped back to
					// visit it.
					stayPIFData.remove(i);
					i--;
				}
			}
			
			ArrayList<BotState> nearBotStates = null;
			BotState nearBot = null;
			// The nearest bot can be ourselves, in which case our own state and history stand in
			// for it.
			if(bot.nearestBotName.equals(Radar.myName)) {
				nearBot = Radar.myState;
				nearBotStates = Radar.myStates;
			} else {
				nearBot = Radar.getBot(bot.nearestBotName).currentState;
				nearBotStates = Radar.getBot(bot.nearestBotName).states;
			}
			
			boolean canPut = false;
			// In a duel no nearest-bot history is needed, because melee features are not built.
			if(_others <= 1) {
				canPut = bot.isAlive
				&& bot.currentState != null && bot.states.size() > PATTERN_LENGTH * PATTERN_TICK + 1;
			} else {
				canPut = bot.isAlive
				&& bot.currentState != null && bot.states.size() > PATTERN_LENGTH * PATTERN_TICK + 1
				&& nearBot != null && nearBotStates.size() > 2;
			}
			
			if(canPut) {
				PIFData data = new PIFData();
				data.myState = Radar.myState.clone();
				// Index 1 of a state list is read as the previous scan, since the lists are
				// indexed newest-first (see the 8 to 120 tick look-backs below).
				data.lastMyState = Radar.myStates.get(1);
				data.enState = bot.currentState;
				data.lastEnState = bot.states.get(1);
				data.power = firePower;
				data.dirChangeTime = bot.dirChangeTimeFromMe;
				data.velDirChangeTime = bot.velDirChangeTime;
				data.putTime = time;
				// distance to the nearest wall and velocity towards it
				BotState state = bot.currentState;
				// Robocode headings run clockwise from north, so x uses sin and y uses cos. The
				// left wall is the starting guess, and each closer wall replaces it along with the
				// velocity component toward it. Example: on an 800x600 field at (100, 50), left is
				// 100, right 700, bottom 50, top 550, so the result is 50 with advVel equal to
				// -velY.
				double velX = state.velocity * Math.sin(state.heading);
				double velY = state.velocity * Math.cos(state.heading);
				double distToWall = state.x;
				double advVelToNearestWall = -velX;
				if(LConstants.fieldWidth - state.x < distToWall) {
					distToWall = LConstants.fieldWidth - state.x;
					advVelToNearestWall = velX;
				}
				if(state.y < distToWall) {
					distToWall = state.y;
					advVelToNearestWall = -velY;
				}
				if(LConstants.fieldHeight - state.y < distToWall) {
					distToWall = LConstants.fieldHeight - state.y;
					advVelToNearestWall = velY;
				}
				data.wallDist = distToWall;
				data.advVelToWall = advVelToNearestWall;
				
				// Squared distances are compared, and the square root is taken once for the
				// nearest corner.
				double distToCorner = Double.POSITIVE_INFINITY;
				for(int i=0; i<4; i++) {
					distToCorner = Math.min(
							state.distanceSq(LConstants.cornerX[i], LConstants.cornerY[i]),
							distToCorner);
				}
				distToCorner = Math.sqrt(distToCorner);
				data.cornerDist = distToCorner;
				
				if(_others > 1) {
					data.nearState = nearBot;
					data.lastNearState = nearBotStates.get(1);
				}
				
				// distance moved over recent ticks
				BotState last120 = bot.states.get(LUtils.limit(0, bot.states.size()-1, 120));
				data.dist120 = bot.currentState.distance(last120.x, last120.y);
				BotState last60 = bot.states.get(LUtils.limit(0, bot.states.size()-1, 60));
				data.dist60 = bot.currentState.distance(last60.x, last60.y);
				BotState last30 = bot.states.get(LUtils.limit(0, bot.states.size()-1, 30));
				data.dist30 = bot.currentState.distance(last30.x, last30.y);
				BotState last16 = bot.states.get(LUtils.limit(0, bot.states.size()-1, 16));
				data.dist16 = bot.currentState.distance(last16.x, last16.y);
				BotState last8 = bot.states.get(LUtils.limit(0, bot.states.size()-1, 8));
				data.dist8 = bot.currentState.distance(last8.x, last8.y);
				
				// Every record of this enemy, duel or melee, joins one doubly linked chain. simPos
				// walks it forward via next, and patternDataPoint walks it back via back.
				if(bot.lastPIFData != null) {
					bot.lastPIFData.next = data;
					data.back = bot.lastPIFData;
				}
				bot.lastPIFData = data;
				
				data.isMelee = true;
				if(_others <= 1) {
					data.isMelee = false;
					data.shotsFired = bot.shotsFiredDuel;
					data.mea = LUtils.maxEscapeAngle(Rules.getBulletSpeed(firePower));
					// Escape angles are measured from our position, with direction 1, and the
					// predicted escape paths are drawn on the robot's graphics.
					data.meas = getMea(firePower, bot.currentState, Radar.myState.x, Radar.myState.y, 0, 1, _robot.getGraphics());
					boolean notNull = true;
					PIFData currentData = data;
					// A duel record is queued only if the chain reaches PATTERN_LENGTH records
					// back. With a length of 1, an enemy's very first record is never committed.
					for(int i=0; i<PATTERN_LENGTH; i++) {
						currentData = currentData.back;
						if(currentData == null) {
							notNull = false;
							break;
						}
					}
					if(notNull) bot.stayPIFData.add(data);
				} else {
					data.mea = LUtils.maxEscapeAngle(Rules.getBulletSpeed(firePower));
					data.meas = getMea(firePower, bot.currentState, nearBot.x, nearBot.y, 0, 1, _robot.getGraphics());
					// Melee records are always queued. nearState was filled above, which
					// meleeDataPoint needs.
					bot.stayPIFData.add(data);
				}
			}
		}
		lastPaint=false;
	}
	ArrayList<Polygon> drawPathPolygons;
	ArrayList<Double> drawPathDistance;
	ArrayList<Integer> drawPathFire;
	ArrayList<Double> drawPathX;
	ArrayList<Double> drawPathY;
	ArrayList<Double> drawPosX;
	ArrayList<Double> drawPosY;
	int _others;
	BasicStroke bs = new BasicStroke(2.5f);
	BasicStroke bsw = new BasicStroke(4f);
	Point2D.Double _myPos = new Point2D.Double();
	/**
	 * Returns the chosen absolute bearing, or positive infinity when no candidate survives. It
	 * sets _myPos before simPos reads it.
	 */
	public double getAngle(double power) {
		_others = _robot.getOthers();
		Graphics2D g = _robot.getGraphics();
		drawPathX.clear();
		drawPathFire.clear();
		drawPathY.clear();
		drawPosX.clear();
		drawPosY.clear();
		drawPathDistance.clear();
		drawPathPolygons.clear();

		double bulletVel = Rules.getBulletSpeed(power);
		
		// Shots are aimed from the position the surfing movement predicts for us next.
		Point2D.Double myPos = Surfing.nextMyPos;
		_myPos = myPos;
		
		ArrayList<MeleeFiringAngle> firingAngles = new ArrayList<MeleeFiringAngle>();
		Point2D.Double drawPos = new Point2D.Double();
		for(Bot bot : Radar.enemies.values()) {
			// Requires more than 2*PATTERN_LENGTH*PATTERN_TICK+2 states, that is more than 4, plus
			// at least one recorded PIFData.
			if(bot.isAlive && bot.currentState != null && bot.states.size() > PATTERN_LENGTH * PATTERN_TICK * 2 + 2 && bot.lastPIFData != null) {
				
				ArrayList<KNNData<PIFData>> nearestNeighbors = null;
				int k=0;
				if(_others <= 1) {
					// Duel k is the square root of the tree size, clamped to 1..50. For example,
					// 400 points gives 20, and 10000 points gives 50.
					k = (int)LUtils.limit(1, Math.sqrt(bot.pifModel.tree.size()), 50);
					nearestNeighbors =
						bot.pifModel.getNearestNeighborsList(
								patternDataPoint(
										bot.lastPIFData,
										PATTERN_LENGTH, PATTERN_TICK),
										k);
				} else {
					// Melee k is 100/others+1, capped at a tenth of the stored points. With 4
					// others it is 26, but with 150 points it becomes 15. Below 10 points the cap
					// truncates to 0.
					k = (int)(100.0 / _others) + 1;
					k = (int)Math.min(k, bot.meleePIFModel.tree.size() / 10.0);
					nearestNeighbors =
						bot.meleePIFModel.getNearestNeighborsList(
								meleeDataPoint(
										bot.lastPIFData),
										k);
				}
				
				for(KNNData<PIFData> data : nearestNeighbors) {
					// The matched record supplies the movement to replay, and the enemy's newest
					// record supplies the starting position and heading.
					Point2D.Double pos = simPos(data.data, bulletVel, bot.lastPIFData);
					
					// Failed replays and positions outside the field give no candidate.
					if(pos != null && LConstants.field.contains(pos)) {
						double fireAngle = LUtils.absoluteBearing(myPos, pos);
						double preEnDist = myPos.distance(pos);
			
						// Closer matches weigh more. A neighbour distance of 0.04 gives 5, and an
						// exact match (distance 0) gives infinity.
						double scanWeight = 1.0 / Math.sqrt(data.distance);
						// The kernel narrows with distance: at 360 px it is asin(0.1), about 0.1
						// rad. Within 36 px the argument is capped at 1, giving pi/2.
						double bandwidth = Math.asin(Math.min(36.0 / preEnDist, 1));
			
						MeleeFiringAngle angle = new MeleeFiringAngle(
								fireAngle, preEnDist, bandwidth, scanWeight);
						firingAngles.add(angle);
						if(isPaint){
						// PAINT CODE (ARE YOU STUPID?)
						drawPosX.add(pos.x);
						drawPosY.add(pos.y);
						drawPathFire.add(data.data.shotsFired);
						drawPathDistance.add(data.distance);
						LUtils.projectWithCache(myPos, angle.angle, 130, drawPos);
						g.setColor(Color.lightGray);
						g.drawLine((int)myPos.x, (int)myPos.y, (int)drawPos.x, (int)drawPos.y);
					}}
				}
			}
		}

		Double bestAngle = null;
		double bestDensity = Double.NEGATIVE_INFINITY;
		// Each candidate's density sums every candidate's Gaussian in angle, scaled by its weight
		// and divided by its distance, so near predictions count more. Example: two candidates at
		// the same bearing, each with weight 1 at 200 px, both score 0.01. Ties keep the first
		// candidate.
		for(MeleeFiringAngle xFiringAngle : firingAngles){
			double xDensity = 0;
			for(MeleeFiringAngle yFiringAngle : firingAngles){
				double ux = Utils.normalRelativeAngle(xFiringAngle.angle - yFiringAngle.angle) / yFiringAngle.bandwidth;
				xDensity += yFiringAngle.scanWeight * Math.exp(-0.5*ux*ux) / yFiringAngle.distance;
			}
			if(xDensity > bestDensity){
				bestAngle = xFiringAngle.angle;
				bestDensity = xDensity;
			}
		}

		if(bestAngle == null)
			return Double.POSITIVE_INFINITY;
		// PAINT CODE (ARE YOU STUPID?)
		Stroke reset = g. getStroke();
		g.setStroke(bsw);
		LUtils.projectWithCache(myPos, bestAngle, 1500, drawPos);
		g.setColor(Color.white);
		g.drawLine((int)myPos.x, (int)myPos.y, (int)drawPos.x, (int)drawPos.y);
		g.setStroke(bs);
		LUtils.projectWithCache(myPos, bestAngle, 1500, drawPos);
		g.setColor(Color.red);
		g.drawLine((int)myPos.x, (int)myPos.y, (int)drawPos.x, (int)drawPos.y);
		g.setStroke(reset);
		return (double)bestAngle;
	}
	
	/**
	 * Starts from the enemy's current position and heading and applies each later recorded tick's
	 * heading change and speed. It stops once a bullet, moving bulletVel per tick, has covered the
	 * current distance to us, after 1000 ticks, or when the chain ends. Returns null if the chain
	 * ends.
	 */
	public Point2D.Double simPos(PIFData data, double bulletVel, PIFData currentData) {
		// replay the recorded movement that followed the matched data from the current enemy state
		double distanceTraveled = 0;
		Polygon polygon = new Polygon();

		Point2D.Double pos = new Point2D.Double(currentData.enState.x, currentData.enState.y);
		double heading = currentData.enState.heading;
		double velocity = currentData.enState.velocity;
		
		PIFData next = data;
		// A match with no successor has nothing to replay.
		if (next != null && next.next == null) return null;
		int tick = 0;
		
		double dist = Point2D.Double.distance(data.enState.x, data.enState.y, _myPos.x, _myPos.y);
		do {
			tick++;
			distanceTraveled += bulletVel;
			next = next.next;
			if(next != null) {
				// Only heading changes are copied, so the recorded path is replayed rotated to the
				// enemy's present heading rather than at its old absolute angles.
				double headingChange = -next.back.enState.heading + next.enState.heading;
				heading += headingChange;
				double vel = next.enState.velocity;
				velocity = MovementPredictor.getVelocity(velocity, vel, 1000.0);
				// Within 25 px of our position the step length becomes 0, so the prediction stops
				// there.
				if(_myPos.distance(pos)<=25) vel=0;
				// The position is projected in place, overwriting pos.
				LUtils.projectWithCache(pos, heading, vel, pos);
				if(isPaint) polygon.addPoint((int)pos.x, (int)pos.y);
				dist = Point2D.Double.distance(pos.x, pos.y, _myPos.x, _myPos.y);
			} else {
				pos = null;
			}
		} while(
				next != null 
				&& distanceTraveled < dist
				&& tick < 1000
				&& pos!=null);
		
		if(isPaint) drawPathPolygons.add(polygon);
		
		// A position counts only if the record reached still has a successor; a replay that ends
		// on the last linked record gives null.
		if(next != null && next.next != null)
			return pos;
		return null;
	}
	
	/**
	 * Sixteen values, lining up in order with the sixteen features of patDataPoint.
	 * duelPatternWeights repeats them once per pattern step.
	 */
	private static final double[] patDuelWeights = {
		3.00, 0, 7.00, 7.00,
		0.00, 0.00, 1.00, 1.00, 1.00, 1.00,
		2.00, 0, 3.00, 3.00,
		0.01, 3.00};

	// pif
	public double[] patDataPoint(PIFData data) {
		// Features are scaled to about 0..1. A velocity v maps to (v+8)/16, so -8..8 becomes 0..1.
		// A distance covered over n ticks is divided by 8n, the most that can be covered at 8 px
		// per tick. Acceleration maps -2..1 onto 0..1. For heading change, zero turn gives 0.5 and
		// full turn rate either way gives 0 or 1.
		double distance = data.enState.distance(data.myState.x, data.myState.y);
		double bft = distance / Rules.getBulletSpeed(data.power);
		double latVel = Bot.lateralVelocity(data.myState, data.enState);
		double advVel =  Bot.advancingVelocity(data.myState, data.enState);
		
		double headingChange = (Utils.normalRelativeAngle(data.enState.heading - data.lastEnState.heading)
				+ Rules.MAX_TURN_RATE_RADIANS) / (Rules.MAX_TURN_RATE_RADIANS * 2);
		double lastLatVel = Bot.lateralVelocity(data.lastMyState, data.lastEnState);
		double accel = LUtils.accel(Math.abs(latVel), Math.abs(lastLatVel));
		
		return new double[] {
				bft / 91.0,
				(data.enState.velocity + 8) / 16.0,	
				(latVel + 8.0) / 16.0,				// lateral velocity
				(lastLatVel + 8) / 16.0,
				(advVel + 8.0) / 16.0,				// advancing velocity
				(accel + 2.0) / (2 + 1),			// accel
				
				data.dist16 / (16.0 * 8),			// last 16 ticks distance
				data.dist30 / (30.0 * 8),			// last 30 ticks distance
				data.dist60 / (60.0 * 8),
				data.dist120 / (120.0 * 8),
				
				LUtils.limit(0.0, data.dirChangeTime / 30.0, 1.0),
				headingChange,						// heading change rate
				data.meas[0] / data.mea,
				data.meas[1] / data.mea,
				data.shotsFired / 20000000.0,		// fire
				(LUtils.sign(data.enState.velocity) + 1.0) / 2.0,
		};
	}

	/**
	 * A nine-feature duel vector without the pattern extras; it has as many entries as
	 * duelWeights.
	 */
	public double[] dataPoint(PIFData data) {
		double distance = data.enState.distance(data.myState.x, data.myState.y);
		double latVel = Bot.lateralVelocity(data.myState, data.enState);
		double advVel =  Bot.advancingVelocity(data.myState, data.enState);
		
		double lastLatVel = Bot.lateralVelocity(data.lastMyState, data.lastEnState);
		double accel = LUtils.accel(Math.abs(latVel), Math.abs(lastLatVel));
		
		return new double[] {
				distance / 1300.0,
				(latVel + 8.0) / 16.0,
				(advVel + 8.0) / 16.0,
				(accel + 2.0) / (2 + 1),

				data.dist16 / (16.0 * 8),
				data.dist30 / (30.0 * 8),
				LUtils.limit(0.0, data.dirChangeTime / 30.0, 1.0),
				data.meas[0] / data.mea,
				data.meas[1] / data.mea,
		};
	}
	
	// Concatenates the data points of a pattern going back in time
	// putPatSize : number of points
	// tick : interval in ticks between points
	public double[] patternDataPoint(PIFData data, int putPatSize, int tick) {
		// The output holds putPatSize blocks of patDuelWeights.length values, one per tick step
		// back along the chain. Example: size 2 with tick 3 uses this record and the one 3 back.
		// The chain must reach (putPatSize-1)*tick records back, or patDataPoint receives null.
		int dataSize = patDuelWeights.length;
		double[] patternDataPoint = new double[dataSize * putPatSize];
		PIFData currentData = data;
		
		int count = 0;
		for(int i=0; i<putPatSize * tick; i++) {
			if(i%tick==0) {
				double[] point = patDataPoint(currentData);
				
				System.arraycopy(point, 0, patternDataPoint, count*dataSize+0, point.length);
				
				count++;
			}
			currentData = currentData.back;
		}
		
		return patternDataPoint;
	}
	
	public double[] meleeDataPoint(PIFData data) {
		// Nineteen features, one per meleeWeight entry. nearState is read here, and it is set only
		// for records captured with more than one opponent.
		double distance = data.enState.distance(data.myState.x, data.myState.y);
		double accel = LUtils.accel(Math.abs(data.enState.velocity), Math.abs(data.lastEnState.velocity));
		double nearDistance = data.nearState.distance(data.enState.x, data.enState.y);
		double nearLatVel = Bot.lateralVelocity(data.enState, data.nearState);
		double nearAdvVel = Bot.advancingVelocity(data.enState, data.nearState);
		
		return new double[] {
				distance / 1300.0,
				(data.enState.velocity + 8.0) / 16.0,
				(data.lastEnState.velocity + 8.0) / 16.0,
				(accel + 2.0) / (2 + 1),
				data.dist8 / (8.0 * 8),
				data.dist16 / (16.0 * 8),
				data.dist30 / (30.0 * 8),
				data.dist120 / (120.0 * 8),
				LUtils.limit(0.0, data.velDirChangeTime / 30.0, 1.0),
				Math.min(1.0,
						directToWallDistance(data.enState.x, data.enState.y, distance, data.enState.heading, data.power)),
				nearDistance / 1300.0,
				(nearLatVel + 8.0) / 16.0,
				(nearAdvVel + 8.0) / 16.0,
				data.meas[0] / data.mea,
				data.meas[1] / data.mea,
				data.wallDist / 500.0,
				(data.advVelToWall + 8.0) / 16.0,
				data.cornerDist / 500.0,
				(LUtils.sign(data.enState.velocity) + 1.0) / 2.0,
		};
	}
	
	/**
	 * Built once at class load by tiling patDuelWeights PATTERN_LENGTH times, matching the layout
	 * patternDataPoint produces.
	 */
	public static final double[] duelPatternWeights; static {
		duelPatternWeights = new double[patDuelWeights.length *  PATTERN_LENGTH];
		
		for(int i=0; i<PATTERN_LENGTH; i++) {
			for(int j=0; j<patDuelWeights.length; j++) {
				duelPatternWeights[i*patDuelWeights.length+j]
				              = patDuelWeights[j];
			}
		}
	}

	public static final double[] duelWeights =  new double[] {
		1, 8,
		2, 4,
		3, 3,
		3, 3,
		3};

	public static final double[] meleeWeight = {
		0,0,0,0,
		2, 0,
		2, 0,
		2.5, 0,
		
		4, 5,
		
		3,
		
		1, 1,
		
		5, 5,
		
		2.25,
		
		2
	};

	// Fraction of the bullet flight time after which moving straight on would leave the field (2 if it never does)
	public double directToWallDistance(double posx, double posy, double distance, double heading, double bulletPower) {
		// Steps 8 px along the heading for up to 2*bulletTicks steps. The first step outside the
		// field gives step/bulletTicks. Example: 20 bullet ticks and leaving at step 10 gives 0.5;
		// a start already outside gives 0; 0 bullet ticks skips the loop and gives 2.
		final double lookLength = 8;
		
		int bulletTicks = LUtils.bulletTicksFromPower(distance, bulletPower);
		double wallDistance = 2.0;
		double sinHeading = Math.sin(heading);
		double cosHeading = Math.cos(heading);
		for(int x=0; x<2*bulletTicks; x++) {
			if(!LConstants.field.contains(posx + sinHeading * lookLength * x, posy + cosHeading * lookLength * x)) {
				wallDistance = (double)x / bulletTicks;
				break;
			}
		}
		return wallDistance;
	}
	
	public void onRoundEnded(RoundEndedEvent e) {
	}
	
	public Color getColor() {
		return Color.magenta;
	}
	
	public String getLabel() {
		return "PIF";
	}
	
	BasicStroke pathSt = new BasicStroke(2.0f);
	Color whiteRed = new Color(255, 180, 180); // not red, not white
	Color whiteBlue = new Color(180, 180, 255);
	/**
	 * A scratch sin/cos holder reused by both escape loops in getMea, refilled before each
	 * smoothHeading call.
	 */
	PreciseWallSmooth.Trig trig = new PreciseWallSmooth.Trig();
	/**
	 * Simulates the enemy fleeing perpendicular to us at full speed, both ways, with wall
	 * smoothing. It runs for floor(bullet flight time) ticks, or until the bullet's travel passes
	 * it. Example: 400 px at power 2 gives speed 14, a flight time of 28.57, and 28 ticks. It
	 * returns both absolute bearing offsets, in radians, from the starting bearing.
	 */
	public double[] getMea(double power, BotState en, double sourceX, double sourceY, long time, int direction, Graphics2D g) {
		MovementPredictor.PredictionStatus status = new MovementPredictor.PredictionStatus(en.x, en.y, en.heading, en.velocity, time);
		double absBearing = LUtils.absoluteBearing(sourceX, sourceY, en.x, en.y);
		double distance = Point2D.Double.distance(sourceX, sourceY, en.x, en.y);
		double bft = distance / Rules.getBulletSpeed(power);
		int count = (int) bft;
		
		// escape in one direction with wall smoothing
		MovementPredictor.PredictionStatus dir1 = (MovementPredictor.PredictionStatus) status.clone();
		double distTravel1 = 0;
		for (int i = 0; i < count; i++) {
			distTravel1 += Rules.getBulletSpeed(power);
			double dist1 = Point2D.Double.distance(sourceX, sourceY, dir1.x, dir1.y)  - distTravel1;
			if (dist1 > 0) {
				// Adding a quarter turn to the bearing back toward us gives a perpendicular
				// heading. direction picks the side, and the second loop subtracts it to run the
				// other way.
				double angle = LUtils.absoluteBearing(dir1.x, dir1.y, sourceX, sourceY) + Math.PI / 2 * direction;
				trig.sin = Math.sin(angle);
				trig.cos = Math.cos(angle);
				
				angle = LConstants.preciseWallSmooth.smoothHeading(angle, trig, dir1.x, dir1.y, -1 * direction);
				dir1 = MovementPredictor.predict(dir1, angle, Rules.MAX_VELOCITY);
				if(g!=null) {g.setColor(whiteRed);g.drawOval((int)dir1.x-1, (int)dir1.y-1, 2, 2);}
			} else {
				break;
			}
		}
		
		// escape in the other direction
		double distTravel2 = 0;
		MovementPredictor.PredictionStatus dir2 = (MovementPredictor.PredictionStatus) status.clone();
		for (int i = 0; i < count; i++) {
			distTravel2 += Rules.getBulletSpeed(power);
			double dist2 = Point2D.Double.distance(sourceX, sourceY, dir2.x, dir2.y)  - distTravel2;
			if (dist2 > 0) {
				double angle = LUtils.absoluteBearing(dir2.x, dir2.y, sourceX, sourceY) - Math.PI / 2 * direction;
				
				trig.sin = Math.sin(angle);
				trig.cos = Math.cos(angle);
				
				angle = LConstants.preciseWallSmooth.smoothHeading(angle, trig, dir2.x, dir2.y, direction);
				dir2 = MovementPredictor.predict(dir2, angle, Rules.MAX_VELOCITY);
				if(g!=null) {g.setColor(whiteRed);g.drawOval((int)dir2.x-1, (int)dir2.y-1, 2, 2);}
			} else {
				break;
			}
		}
		
		// Normalising keeps each offset in -pi..pi, so a bearing that wraps past north still gives
		// a small angle.
		double mea1 = Utils.normalRelativeAngle(LUtils.absoluteBearing(sourceX, sourceY, dir1.x, dir1.y) - absBearing);
		double mea2 = Utils.normalRelativeAngle(LUtils.absoluteBearing(sourceX, sourceY, dir2.x, dir2.y) - absBearing);
		
		return new double[] {Math.abs(mea1), Math.abs(mea2)};
	}
	
	public void onPaint(Graphics2D g) {
		// Flags that a paint happened, so the next execute() lets getAngle() collect drawing data.
		lastPaint=true;
		g.setColor(new Color(0.75f, 0f, 0f, 0.375f));
		int size = 1;
		// Replayed paths are drawn only in a duel.
		if(_others <= 1) {
			Stroke cache = g.getStroke();
			g.setStroke(pathSt);
			for(Polygon polygon : drawPathPolygons) {
				g.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);
			}
			g.setStroke(cache);
		}
		Color red = new Color(1f, 0f, 0f, 0.175f);
		size = 18;
		// Each predicted position gets a translucent 36 px square, labelled with the matched
		// record's shotsFired and its neighbour distance truncated to three decimals (0.12345
		// shows as 0.123).
		for(int i=0; i<drawPosX.size(); i++) {
			double x = drawPosX.get(i);
			double y = drawPosY.get(i);
			int shotFired = drawPathFire.get(i);
			double dist = drawPathDistance.get(i);
			g.setColor(red);
			g.fillRect((int)x-size, (int)y-size, size*2, size*2);
			g.setColor(Color.white);
			g.drawString("" + shotFired, (int)x-16, (int)y-12);
			g.drawString(String.valueOf((int)(dist*1000.0)/1000.0), (int)x-16, (int)y+4);
		}
	}
}
