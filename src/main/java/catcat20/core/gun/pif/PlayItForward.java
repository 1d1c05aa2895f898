/*
 * Aims a Play-It-Forward gun. Each tick it snapshots each qualifying enemy into a PIFData record
 * that is linked to the enemy's previous record. After a delay, each record is filed into one of
 * two KNN models: a duel model of pattern points, or a melee model with wall, neighbour and ray
 * features. getAngle finds the neighbours of the newest snapshot and replays each one's later
 * movement from the enemy's current position until a bullet would reach it. It then fires at the
 * replayed bearing with the highest kernel density. init must run first because the drawing lists
 * start null, and execute must run each tick to grow the linked history.
 */
package catcat20.core.gun.pif;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.core.gun.Gun;
import catcat20.core.move.Surfing;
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

/**
 * Play It Forward gun.
 *
 * This gun stores every enemy's action, and predicts it with KNN.
 * With this predicted position, it uses VCS to calculate the best firing angle.
 * Bandwidth is also calculated from the enemy distance.
 *
 */
public class PlayItForward extends Gun {
	/**
	 * Number of snapshots per pattern point and the spacing between them. duelPatternWeights is
	 * sized from PATTERN_LENGTH when the class loads, so it matches patternDataPoint only for the
	 * value set at that time. With both set to 1, a pattern is the single latest snapshot.
	 */
	public static int PATTERN_LENGTH = 1;
	public static int PATTERN_TICK = 1;

	/**
	 * Debug drawing buffers, refilled by getAngle and simPos only while isPaint is set. drawPosX,
	 * drawPosY, drawPathFire and drawPathDistance are appended together, so one index describes
	 * one replayed position.
	 */
	ArrayList<Polygon> drawPathPolygons;
	ArrayList<Double>
		drawPathDistance;
	ArrayList<Integer> drawPathFire;
	ArrayList<Double>
		drawPathX;
	ArrayList<Double>
		drawPathY,
		drawPosX, drawPosY;
	/**
	 * Opponent count, refreshed in execute and getAngle. A value of 1 or fewer selects the duel
	 * model and features; more selects melee.
	 */
	int _others;
	/**
	 * One candidate shot: its absolute angle, its distance to the replayed position, a kernel
	 * half-width in radians, and a weight that getAngle rescales once all of the enemy's
	 * neighbours are collected.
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
	 * Creates the drawing lists, which are null until this runs, and drops each enemy's
	 * not-yet-filed snapshots so that stale ones never reach the models.
	 */
	public void init() {
		drawPathFire = new ArrayList<Integer>();
		drawPathX = new ArrayList<Double>();
		drawPathY = new ArrayList<Double>();
		drawPosX = new ArrayList<Double>();
		drawPosY = new ArrayList<Double>();
		drawPathDistance = new ArrayList<Double>();
		drawPathPolygons = new ArrayList<Polygon>();
		for (Bot bot : Radar.enemyList) {
			bot.stayPIFData.clear();
		}
	}

	/**
	 * onPaint sets lastPaint, and execute copies it to isPaint and then clears it. Drawing data is
	 * therefore gathered only on ticks that follow a paint call.
	 */
	boolean isPaint = false;
	boolean lastPaint = false;

	/**
	 * Records one snapshot per qualifying enemy per tick and files older snapshots into the KNN
	 * models. Nothing happens while this robot's energy is below 0.1.
	 */
	public void execute() {
		isPaint = lastPaint;
		_others = _robot.getOthers();
		final double firePower = Radar.getFirePower();
		final long time = _robot.getTime();
		if (_robot.getEnergy() >= 0.1) {
			for (Bot bot : Radar.enemyList) {

				final ArrayList<PIFData> stayPIFData = bot.stayPIFData;
				for (int i = 0; i < stayPIFData.size(); i++) {
					final PIFData stayed = stayPIFData.get(i);
					// Snapshots wait more than 20 ticks before entering a tree, which gives
					// matched neighbours later snapshots, linked through next, for simPos to
					// replay. The isMelee flag fixed at capture chooses both the model and the
					// feature vector.
					if (time - stayed.putTime > 20) {
						if (!stayed.isMelee) {
							bot.pifModel.addPoint(patternDataPoint(
								stayed, PATTERN_LENGTH, PATTERN_TICK), stayed);
						} else {
							bot.meleePIFModel.addPoint(meleeDataPoint(stayed), stayed);
						}

						// The index steps back after removal so that the element shifted into slot
						// i is not skipped.
						stayPIFData.remove(i);
						i--;
					}
				}
				BotState nearBot;
				ArrayList<BotState> nearBotStates;
				final boolean canPut;
				// The enemy's nearest robot may be this robot, whose states are kept in Radar
				// rather than in the bot list.
				if (bot.nearestBotName.equals(Radar.myName)) {
					nearBot = Radar.myState;
					nearBotStates = Radar.myStates;
				} else {
					nearBot = Radar.getBot(bot.nearestBotName).currentState;
					nearBotStates = Radar.getBot(bot.nearestBotName).states;
				}

				// A duel needs only enough enemy history for the pattern. Melee also needs the
				// nearest robot's current state and at least three of its states, because index 1
				// is read below.
				if (_others <= 1) {
					canPut =
						bot.isAlive
							&& bot.currentState != null
							&& bot.states.size() > PATTERN_LENGTH * PATTERN_TICK + 1;
				} else {
					canPut =
						bot.isAlive
							&& bot.currentState != null
							&& bot.states.size() > PATTERN_LENGTH * PATTERN_TICK + 1
							&& nearBot != null
							&& nearBotStates.size() > 2;
				}

				if (canPut) {
					final PIFData data = new PIFData();
					data.myState = Radar.myState.clone();
					// Index 1 of a states list is taken as the previous state and feeds last-tick
					// features such as lastLatVel.
					data.lastMyState = Radar.myStates.get(1);
					data.enState = bot.currentState;
					data.lastEnState = bot.states.get(1);
					data.power = firePower;
					data.dirChangeTime = bot.dirChangeTimeFromMe;
					data.velDirChangeTime = bot.velDirChangeTime;
					data.putTime = time;
					final BotState state = bot.currentState;
					// Heading is 0 at north and grows clockwise, so x velocity uses sine and y
					// velocity uses cosine. Each closer wall replaces the previous candidate, and
					// advVelToNearestWall is positive when moving toward that wall. For example,
					// at x=100 on an 800-wide field, with both horizontal walls farther away and
					// velX=-8, the left wall wins and the value is 8.
					final double velX = state.velocity * Math.sin(state.heading);
					final double velY = state.velocity * Math.cos(state.heading);
					double distToWall = state.x;
					double advVelToNearestWall = -velX;
					if (LConstants.fieldWidth - state.x < distToWall) {
						distToWall = LConstants.fieldWidth - state.x;
						advVelToNearestWall = velX;
					}
					if (state.y < distToWall) {
						distToWall = state.y;
						advVelToNearestWall = -velY;
					}
					if (LConstants.fieldHeight - state.y < distToWall) {
						distToWall = LConstants.fieldHeight - state.y;
						advVelToNearestWall = velY;
					}
					data.wallDist = distToWall;
					data.advVelToWall = advVelToNearestWall;
					// Keeps the minimum squared distance to the four corners and takes the square
					// root once, after the loop.
					double distToCorner = Double.POSITIVE_INFINITY;
					for (int i = 0; i < 4; i++) {
						distToCorner = Math.min(state.distanceSq(LConstants.cornerX[i], LConstants.cornerY[i]), distToCorner);
					}
					distToCorner = Math.sqrt(distToCorner);
					data.cornerDist = distToCorner;
					// Neighbour states are stored only in melee, and meleeDataPoint requires them.
					if (_others > 1) {
						data.nearState = nearBot;
						data.lastNearState = nearBotStates.get(1);
					}
					// Measures displacement against the state up to 120, 60, 30, 16 and 8 entries
					// back. limit clamps the index to size-1, so with 50 states both dist120 and
					// dist60 measure against index 49.
					BotState last = bot.states.get(LUtils.limit(0, bot.states.size() - 1, 120));
					data.dist120 = bot.currentState.distance(last.x, last.y);
					last = bot.states.get(LUtils.limit(0, bot.states.size() - 1, 60));
					data.dist60 = bot.currentState.distance(last.x, last.y);
					last = bot.states.get(LUtils.limit(0, bot.states.size() - 1, 30));
					data.dist30 = bot.currentState.distance(last.x, last.y);
					last = bot.states.get(LUtils.limit(0, bot.states.size() - 1, 16));
					data.dist16 = bot.currentState.distance(last.x, last.y);
					last = bot.states.get(LUtils.limit(0, bot.states.size() - 1, 8));
					data.dist8 = bot.currentState.distance(last.x, last.y);
					// Doubly links snapshots in capture order: simPos walks forward through next,
					// and patternDataPoint walks back through back.
					if (bot.lastPIFData != null) {
						bot.lastPIFData.next = data;
						data.back = bot.lastPIFData;
					}
					bot.lastPIFData = data;
					// A snapshot is marked melee unless at most one opponent remains. In a duel
					// the escape angles are measured from this robot; in melee they are measured
					// from the enemy's nearest robot.
					data.isMelee = true;
					if (_others <= 1) {
						data.isMelee = false;
						data.shotsFired = bot.shotsFiredDuel;
						data.mea = LUtils.maxEscapeAngle(Rules.getBulletSpeed(firePower));
						data.meas =
							getMea(
								firePower,
								bot.currentState,
								Radar.myState.x,
								Radar.myState.y,
								0,
								1,
								_robot.getGraphics());
						// Duel snapshots are queued only when PATTERN_LENGTH*PATTERN_TICK earlier
						// snapshots are linked, so patternDataPoint can walk back without reaching
						// null.
						boolean notNull = true;
						PIFData currentData = data;
						for (int i = 0; i < PATTERN_LENGTH * PATTERN_TICK; i++) {
							currentData = currentData.back;
							if (currentData == null) {
								notNull = false;
								break;
							}
						}
						if (notNull) {
							bot.stayPIFData.add(data);
						}
					} else {
						data.mea = LUtils.maxEscapeAngle(Rules.getBulletSpeed(firePower));
						data.meas =
							getMea(
								firePower,
								bot.currentState,
								nearBot.x,
								nearBot.y,
								0,
								1,
								_robot.getGraphics());
						bot.stayPIFData.add(data);
					}
				}
			}
		}
		lastPaint = false;
	}

	final BasicStroke bs = new BasicStroke(2.5f);
	final BasicStroke bsw = new BasicStroke(4f);
	Point2D.Double _myPos = new Point2D.Double();

	/**
	 * Returns the absolute firing angle, or POSITIVE_INFINITY when no neighbour yields an in-field
	 * replayed position. It also sets _myPos, which simPos reads as the firing point, so simPos
	 * depends on this call having set it first.
	 */
	public double getAngle(double power) {
		_others = _robot.getOthers();
		final Graphics2D g = _robot.getGraphics();
		drawPathX.clear();
		drawPathFire.clear();
		drawPathY.clear();
		drawPosX.clear();
		drawPosY.clear();
		drawPathDistance.clear();
		drawPathPolygons.clear();
		final double bulletVel = Rules.getBulletSpeed(power);
		// Angles and distances are measured from Surfing.nextMyPos rather than from the current
		// position.
		Point2D.Double myPos = Surfing.nextMyPos;
		_myPos = myPos;
		final ArrayList<MeleeFiringAngle> firingAngles = new ArrayList<MeleeFiringAngle>();
		final Point2D.Double drawPos = new Point2D.Double();

		for (Bot bot : Radar.enemyList) {
			// An enemy qualifies only with a history of twice the pattern span plus two and at
			// least one snapshot.
			if (bot.isAlive
					&& bot.currentState != null
					&& bot.states.size() > PATTERN_LENGTH * PATTERN_TICK * 2 + 2
					&& bot.lastPIFData != null) {

				// This enemy's share of the total strength; it is applied only to melee weights.
				final double strongScore = bot.getStrongScore() / Radar.totalStrengthValue;
				final ArrayList<MeleeFiringAngle> enemyAngles = new ArrayList<MeleeFiringAngle>();
				ArrayList<KNNData<PIFData>> nearestNeighbors = null;
				int k = 0;
				if (_others <= 1) {
					final int maxK = 20;
					// Duel k is the square root of the tree size, clamped to [1, 20]: 100 points
					// give 10, and 900 points give 20.
					k = (int) LUtils.limit(1, Math.sqrt(bot.pifModel.tree.size()), maxK);
					nearestNeighbors =
						bot.pifModel.getNearestNeighborsList(
							patternDataPoint(bot.lastPIFData, PATTERN_LENGTH, PATTERN_TICK), k);
				} else {
					// Melee k shrinks as opponents increase and is capped by the tree size. For
					// example, 5 opponents give 75/5+1=16, and a tree of 100 points caps that at
					// 11.
					k = (int) (75.0 / _others) + 1;
					k = Math.min(k, (int) Math.sqrt(bot.meleePIFModel.tree.size()) + 1);
					nearestNeighbors =
						bot.meleePIFModel.getNearestNeighborsList(meleeDataPoint(bot.lastPIFData), k);
				}
				double totalWeight = 0;
				for (KNNData<PIFData> data : nearestNeighbors) {
					final Point2D.Double pos = simPos(data.data, bulletVel, bot.lastPIFData);
					if (pos != null && LConstants.field.contains(pos)) {
						final double fireAngle = LUtils.absoluteBearing(myPos, pos);
						final double preEnDist = myPos.distance(pos);
						// Closer neighbours weigh more. totalWeight sums the unscaled weights, so
						// after normalisation each enemy's weights add up to 1 in a duel. In melee
						// they add up to strongScore divided by the square root of energy (floored
						// at 0.1), which favours strong, low-energy targets.
						double scanWeight = 1.0 / data.distance;
						totalWeight += scanWeight;
						if (_others > 1) {
							scanWeight *= strongScore;
							scanWeight *= 1.0 / Math.sqrt(Math.max(bot.currentState.energy, 0.1));
						}
						// The kernel half-width is the angle subtended by 36 pixels: at 360 px,
						// asin(0.1) is about 0.100 rad, and below 36 px it saturates at pi/2.
						final double bandwidth = Math.asin(Math.min(36.0 / preEnDist, 1));
						final MeleeFiringAngle angle =
								new MeleeFiringAngle(fireAngle, preEnDist, bandwidth, scanWeight);
						enemyAngles.add(angle);
						if (isPaint) {
							drawPosX.add(pos.x);
							drawPosY.add(pos.y);
							drawPathFire.add(data.data.shotsFired);
							drawPathDistance.add(data.distance);
							LUtils.projectWithCache(myPos, angle.angle, 130, drawPos);
							g.setColor(Color.lightGray);
							g.drawLine((int) myPos.x, (int) myPos.y, (int) drawPos.x, (int) drawPos.y);
						}
					}
				}
				// normalize scan weights
				for (MeleeFiringAngle angle : enemyAngles) {
					angle.scanWeight /= totalWeight;
				}
				firingAngles.addAll(enemyAngles);
			}
		}

		// Picks, among the candidate angles themselves, the one with the highest sum of Gaussian
		// kernels over all candidates of all enemies. Each kernel is scaled by its weight and
		// divided by its distance, so nearer targets dominate.
		Double bestAngle = null;
		double bestDensity = Double.NEGATIVE_INFINITY;
		for (MeleeFiringAngle xFiringAngle : firingAngles) {
			double xDensity = 0.0;
			for (MeleeFiringAngle yFiringAngle : firingAngles) {
				// The offset is expressed in kernel widths and wrapped to [-pi, pi), so angles on
				// either side of north compare correctly.
				final double ux =
					Utils.normalRelativeAngle(xFiringAngle.angle - yFiringAngle.angle)
						/ yFiringAngle.bandwidth;
				xDensity +=
					yFiringAngle.scanWeight
						* Math.exp(-0.5 * ux * ux)
						/ yFiringAngle.distance;
			}
			if (xDensity > bestDensity) {
				bestAngle = xFiringAngle.angle;
				bestDensity = xDensity;
			}
		}

		// No surviving candidate yields the infinite result. Otherwise the chosen line is drawn
		// twice, a wide white stroke under a thinner line in the gun's colour, and the previous
		// stroke is restored.
		if (bestAngle == null) {
			return Double.POSITIVE_INFINITY;
		} else {
			final Stroke reset = g.getStroke();
			g.setStroke(bsw);
			LUtils.projectWithCache(myPos, bestAngle, 1500, drawPos);
			g.setColor(Color.white);
			g.drawLine((int) myPos.x, (int) myPos.y, (int) drawPos.x, (int) drawPos.y);
			g.setStroke(bs);
			LUtils.projectWithCache(myPos, bestAngle, 1500, drawPos);
			g.setColor(getColor());
			g.drawLine((int) myPos.x, (int) myPos.y, (int) drawPos.x, (int) drawPos.y);

			g.setStroke(reset);
			return bestAngle;
		}
	}

	/**
	 * Replays a matched neighbour's recorded later motion from the enemy's current position,
	 * applying the recorded heading change and speed at each step. It stops once a bullet of
	 * bulletVel fired from _myPos would have covered the distance to the replayed position. For
	 * example, at speed 14 with the enemy staying 420 px away, the loop stops after 30 ticks.
	 */
	public Point2D.Double simPos(PIFData data, double bulletVel, final PIFData currentData) {
		Polygon polygon = null;
		Point2D.Double pos =
			new Point2D.Double(currentData.enState.x, currentData.enState.y);
		double heading = currentData.enState.heading;
		double velocity = currentData.enState.velocity;
		PIFData next = data;
		// A neighbour with no later snapshot has nothing to replay.
		if (next != null && next.next == null) {
			return null;
		}
		double distanceTraveled = 0;
		double distSq = Point2D.distanceSq(data.enState.x, data.enState.y, _myPos.x, _myPos.y);
		int tick = 0;
		do {
			tick++;
			distanceTraveled += bulletVel;
			next = next.next;
			if (next != null) {
				// Applying the relative heading change keeps the replay oriented from the enemy's
				// present heading rather than from the neighbour's absolute heading.
				final double headingChange = -next.back.enState.heading + next.enState.heading;
				heading += headingChange;
				double vel = next.enState.velocity;
				velocity = MovementPredictor.getVelocity(velocity, vel, 1000);
				// Within 25 px (625 squared) of the firing point, the replay stops moving.
				if (_myPos.distanceSq(pos) <= 625) {
					vel = 0;
				}
				LUtils.projectWithCache(pos, heading, vel, pos);
				if (isPaint) {
					if (polygon == null) {
						polygon = new Polygon();
					}
					polygon.addPoint((int) pos.x, (int) pos.y);
				}
				distSq = Point2D.distanceSq(pos.x, pos.y, _myPos.x, _myPos.y);
			} else {
				pos = null;
			}
		} while (
			next != null && distanceTraveled * distanceTraveled < distSq && tick < 1000 && pos != null);
		if (isPaint) {
			drawPathPolygons.add(polygon);
		}
		// The position is accepted only if the neighbour's chain extends at least one snapshot
		// beyond where the replay stopped; otherwise the result is null.
		if (next != null && next.next != null) {
			return pos;
		} else {
			return null;
		}
	}

	/**
	 * Per-feature weights for patDataPoint, in the same order as its vector; a zero weight
	 * switches that feature off.
	 */
	final private static double[] patDuelWeights =
		new double[] {
			3, // bullet flight time
			0, // velocity
			7, // latVel
			7, // lastLatVel
			0, // advVel
			0, // accel
			1, // dist16
			1, // dist30
			1, // dist60
			1, // dist120
			2, // dirChangeTime
			0, // headingChange
			3, // meas[0] / mea
			3, // meas[1] / mea
			0.01, // shotsFired
			3, // velocity sign
		};

	/**
	 * patDuelWeights repeated once per pattern step to match patternDataPoint's layout; with
	 * PATTERN_LENGTH set to 1 it equals patDuelWeights.
	 */
	public final static double[] duelPatternWeights;
	static {
		duelPatternWeights = new double[patDuelWeights.length * PATTERN_LENGTH];
		for (int i = 0; i < PATTERN_LENGTH; i++) {
			for (int j = 0; j < patDuelWeights.length; j++) {
			duelPatternWeights[i * patDuelWeights.length + j] = patDuelWeights[j];
			}
		}
	}

	/**
	 * Duel feature vector of one snapshot, with each value scaled to roughly 0..1. Speeds map
	 * -8..8 onto 0..1, so a latVel of -4 gives 0.25.
	 */
	public double[] patDataPoint(PIFData data) {
		final double distance = data.enState.distance(data.myState.x, data.myState.y);
		final double bft = distance / Rules.getBulletSpeed(data.power);
		final double latVel = Bot.lateralVelocity(data.myState, data.enState);
		final double advVel = Bot.advancingVelocity(data.myState, data.enState);
		// The one-tick heading change is mapped from [-max turn, +max turn] onto [0, 1], so no
		// turn gives 0.5.
		final double headingChange =
				(Utils.normalRelativeAngle(data.enState.heading - data.lastEnState.heading)
						+ Rules.MAX_TURN_RATE_RADIANS)
					/ (Rules.MAX_TURN_RATE_RADIANS * 2);
		final double lastLatVel = Bot.lateralVelocity(data.lastMyState, data.lastEnState);
		final double accel = LUtils.accel(Math.abs(latVel), Math.abs(lastLatVel));
		// Flight time is divided by 91 ticks and shotsFired by 2e7, and the velocity sign maps -1
		// and 1 to 0 and 1.
		return new double[] {
			bft / 91.0,
			(data.enState.velocity + 8.0) / 16.0,
			(latVel + 8.0) / 16.0,
			(lastLatVel + 8.0) / 16.0,
			(advVel + 8.0) / 16.0,
			(accel + 2.0) / 3.0,
			data.dist16 / 128.0,
			data.dist30 / 240.0,
			data.dist60 / 480.0,
			data.dist120 / 960.0,
			LUtils.limit(0, data.dirChangeTime / 30.0, 1),
			headingChange,
			data.meas[0] / data.mea,
			data.meas[1] / data.mea,
			data.shotsFired / 20000000.0,
			(LUtils.sign(data.enState.velocity) + 1.0) / 2.0,
		};
	}

	/**
	 * A smaller duel vector whose nine entries line up with duelWeights.
	 */
	public double[] dataPoint(PIFData data) {
		final double distance = data.enState.distance(data.myState.x, data.myState.y);
		final double latVel = Bot.lateralVelocity(data.myState, data.enState);
		final double advVel = Bot.advancingVelocity(data.myState, data.enState);
		final double lastLatVel = Bot.lateralVelocity(data.lastMyState, data.lastEnState);
		final double accel = LUtils.accel(Math.abs(latVel), Math.abs(lastLatVel));
		return new double[] {
			distance / 1300.0,
			(latVel + 8.0) / 16.0,
			(advVel + 8.0) / 16.0,
			(accel + 2.0) / 3.0,
			data.dist16 / 128.0,
			data.dist30 / 240.0,
			LUtils.limit(0, data.dirChangeTime / 30.0, 1),
			data.meas[0] / data.mea,
			data.meas[1] / data.mea,
		};
	}

	/**
	 * Returns the data point for pattern matching.
	 * @param data the data to analyze
	 * @param putPatSize pattern length
	 * @param tick tick between pattern points
	 */
	public double[] patternDataPoint(PIFData data, int putPatSize, int tick) {
		// Samples every tick-th snapshot while walking backwards through back, placing each vector
		// in consecutive blocks. For example, length 3 and tick 2 take the snapshot itself, the
		// one two back and the one four back. The caller must ensure that (putPatSize-1)*tick
		// earlier snapshots exist.
		final int dataSize = patDuelWeights.length;
		final double[] patternDataPoint = new double[dataSize * putPatSize];
		PIFData currentData = data;
		int count = 0;
		for (int i = 0; i < putPatSize * tick; i++) {
			if (i % tick == 0) {
				double[] point = patDataPoint(currentData);
				System.arraycopy(
					point, 0, patternDataPoint, count * dataSize, point.length);
				count++;
			}
			currentData = currentData.back;
		}
		return patternDataPoint;
	}

	/**
	* Returns KNN data point to effect melee.
	* @param data PIFData to analyze
	*/
	public double[] meleeDataPoint(PIFData data) {
		// Melee feature vector: 19 scalar features followed by LASER_BIN ray distances, in the
		// order of meleeWeight. It needs nearState, which only melee snapshots carry.
		final double distance = data.enState.distance(data.myState.x, data.myState.y);
		double accel = LUtils.accel(Math.abs(data.enState.velocity), Math.abs(data.lastEnState.velocity));
		final double nearDistance = data.nearState.distance(data.enState.x, data.enState.y);
		final double nearLatVel = Bot.lateralVelocity(data.enState, data.nearState);
		final double nearAdvVel = Bot.advancingVelocity(data.enState, data.nearState);
		// 19 + 16
		final double[] dataPoint = new double[19 + LASER_BIN];
		dataPoint[0] = distance / 1300.0;
		dataPoint[1] = (data.enState.velocity + 8.0) / 16.0;
		dataPoint[2] = (data.lastEnState.velocity + 8.0) / 16.0;
		dataPoint[3] = (accel + 2.0) / 3.0;
		dataPoint[4] = data.dist8 / 64.0;
		dataPoint[5] = data.dist16 / 128.0;
		dataPoint[6] = data.dist30 / 240.0;
		dataPoint[7] = data.dist120 / 960.0;
		dataPoint[8] = LUtils.limit(0, data.velDirChangeTime / 30.0, 1);
		// The fraction of the bullet flight time before a straight run leaves the field, capped at
		// 1.
		dataPoint[9] = Math.min(1, directToWallDistance(data.enState.x, data.enState.y, distance, data.enState.heading, data.power));
		dataPoint[10] = nearDistance / 1300.0;
		dataPoint[11] = (nearLatVel + 8.0) / 16.0;
		dataPoint[12] = (nearAdvVel + 8.0) / 16.0;
		dataPoint[13] = data.meas[0] / data.mea;
		dataPoint[14] = data.meas[1] / data.mea;
		dataPoint[15] = data.wallDist / 500;
		dataPoint[16] = (data.advVelToWall + 8) / 16;
		dataPoint[17] = data.cornerDist / 500;
		dataPoint[18] = (LUtils.sign(data.enState.velocity) + 1.0) / 2.0;
		// ray data is from 19 to 34
		final double laser[] = laserInfo(data.enState);
		System.arraycopy(laser, 0, dataPoint, 19, LASER_BIN);
		return dataPoint;
	}
	/**
	 * Scratch points reused by every laserInfo call.
	 */
	Point2D.Double posCache1 = new Point2D.Double();
	Point2D.Double posCache2 = new Point2D.Double();
	double laserLength = 400;

	/**
	 * Casts LASER_BIN rays spaced evenly around the enemy's heading, each 400 px long with its
	 * endpoint clamped 18 px inside the field, and stores each length divided by 750. Any other
	 * live enemy then shortens the ray nearest its bearing to its own scaled distance.
	 */
	public double[] laserInfo(BotState bot) {
		final double[] info = new double[LASER_BIN];
		posCache1.setLocation(bot.x, bot.y);
		for (int i = 0; i < LASER_BIN; i++) {
			final double angle = bot.heading + Math.toRadians(i * 360.0 / LASER_BIN);
			LUtils.projectWithCache(posCache1, angle, laserLength, posCache2);
			posCache2.x = LUtils.limit(18, posCache2.x, LConstants.fieldWidth - 18);
			posCache2.y = LUtils.limit(18, posCache2.y, LConstants.fieldHeight - 18);
			info[i] = posCache1.distance(posCache2) / 750.0;
		}
		for (Bot other : Radar.enemyList) {
			if (!other.name.equals(bot.name) && other.isAlive && other.currentState != null) {
				final double absAngle = LUtils.absoluteBearing(posCache1.x, posCache1.y, other.currentState.x, other.currentState.y);
				final double offset = Utils.normalRelativeAngle(absAngle - bot.heading);
				final double guessFactor = Math.max(-1, Math.min(1, offset / Math.PI));
				// Maps the relative bearing to a ray. An offset of 0 gives round(8*2)=16, which
				// wraps to ray 0 along the heading; an offset of pi/2 gives 20 % 16 = 4, the
				// 90-degree ray.
				final int index = (int) Math.round(LASER_BIN / 2 * (guessFactor + 2)) % LASER_BIN;
				final double dist = posCache1.distance(other.currentState.x, other.currentState.y) / 750.0;
				if (dist < info[index]) {
					info[index] = dist;
				}
			}
		}
		return info;
	}

	public static final int LASER_BIN = 16;

 /**
  * Weights for meleeDataPoint by index. The zeros disable distance, velocity, acceleration,
  * dist120 and the wall-run feature, and every ray gets a weight of 1.
  */
 public static final double[] meleeWeight = new double[19 + LASER_BIN];
 static {
	meleeWeight[0] = 0.0;
	meleeWeight[1] = 0.0;
	meleeWeight[2] = 0.0;
	meleeWeight[3] = 0.0;
	meleeWeight[4] = 2.0;
	meleeWeight[5] = 2.0;
	meleeWeight[6] = 2.0;
	meleeWeight[7] = 0.0;
	meleeWeight[8] = 2.5;
	meleeWeight[9] = 0.0;
	meleeWeight[10] = 4.0;
	meleeWeight[11] = 5.0;
	meleeWeight[12] = 3.0;
	meleeWeight[13] = 1.0;
	meleeWeight[14] = 1.0;
	meleeWeight[15] = 5.0;
	meleeWeight[16] = 5.0;
	meleeWeight[17] = 2.25;
	meleeWeight[18] = 10.0;
	for (int i = 19; i < meleeWeight.length; i++) meleeWeight[i] = 1.0;
 }

	/**
	 * Weights for dataPoint, in its feature order.
	 */
	public static final double[] duelWeights =
		new double[] {
			1, // distance
			8, // latVel
			2, // advVel
			4, // accel
			3, // dist16
			3, // dist30
			3, // dirChangeTime
			3, // meas[0] / mea
			3, // meas[1] / mea
		};

	/**
	 * Steps 8 px per tick along the heading for up to twice the bullet flight ticks. It returns
	 * the first step outside the field divided by the flight ticks, or 2 if the path stays inside;
	 * for example, 30 flight ticks and an exit at step 12 give 0.4.
	 */
	public double directToWallDistance(double posx, double posy, double distance, double heading, double bulletPower) {
		double wallDistance = 2;
		final int bulletTicks = LUtils.bulletTicksFromPower(distance, bulletPower);
		final double sinHeading = Math.sin(heading);
		final double cosHeading = Math.cos(heading);
		for (int x = 0; x < 2*bulletTicks; x++) {
			if (!LConstants.field.contains(
					posx + sinHeading * 8.0 * x,
					posy + cosHeading * 8.0 * x)) {
				wallDistance = (double) x / (double) bulletTicks;
				break;
			}
		}
		return wallDistance;
	}

	/**
	 * Scratch sin/cos holder for the wall smoother, overwritten before each call.
	 */
	PreciseWallSmooth.Trig trig = new PreciseWallSmooth.Trig();
	/**
	 * Estimates how far the enemy could swing around the source by simulating two full-speed
	 * orbits, one on each side, perpendicular to the source with wall smoothing. Each simulation
	 * stops when the bullet wave reaches it or when the initial flight time runs out, and the
	 * method returns the absolute bearing offsets of both end points.
	 */
	public double[] getMea(
			double bulletPower,
			BotState en,
			double sourceX,
			double sourceY,
			long time,
			int direction,
			Graphics2D g) {
		MovementPredictor.PredictionStatus status =
			new MovementPredictor.PredictionStatus(en.x, en.y, en.heading, en.velocity, time);

		double absBearing = LUtils.absoluteBearing(sourceX, sourceY, en.x, en.y);

		double distance = Point2D.Double.distance(sourceX, sourceY, en.x, en.y);
		double bft = distance / Rules.getBulletSpeed(bulletPower);
		// The step count is fixed from the starting distance: power 2 gives a bullet speed of 14,
		// so 500 px allows 35 steps.
		int count = (int) bft;
		MovementPredictor.PredictionStatus dir1 = (MovementPredictor.PredictionStatus) status.clone();
		double distTravel1 = 0;
		for (int i = 0; i < count; i++) {
			distTravel1 += Rules.getBulletSpeed(bulletPower);
			final double dist1 = Point2D.Double.distance(sourceX, sourceY, dir1.x, dir1.y);
			if (dist1 - distTravel1 > 0) {
				// Heads perpendicular to the line to the source on the opposite side from the
				// second loop, and smoothHeading is given the opposite sign for each side.
				double angle =
					LUtils.absoluteBearing(dir1.x, dir1.y, sourceX, sourceY) + Math.PI / 2 * direction;
				trig.sin = Math.sin(angle);
				trig.cos = Math.cos(angle);
				angle =
					LConstants.preciseWallSmooth.smoothHeading(angle, trig, dir1.x, dir1.y, -1 * direction);
				dir1 = MovementPredictor.predict(dir1, angle, Rules.MAX_VELOCITY);
				if (g != null && drawMEA) {
					g.setColor(whiteRed);
					g.drawOval((int) dir1.x - 1, (int) dir1.y - 1, 2, 2);
				}
			} else {
				break;
			}
		}

		double distTravel2 = 0;
		MovementPredictor.PredictionStatus dir2 = (MovementPredictor.PredictionStatus) status.clone();
		for (int i = 0; i < count; i++) {
			distTravel2 += Rules.getBulletSpeed(bulletPower);
			final double dist2 = Point2D.Double.distance(sourceX, sourceY, dir2.x, dir2.y);
			if (dist2 - distTravel2 > 0) {
				double angle =
					LUtils.absoluteBearing(dir2.x, dir2.y, sourceX, sourceY) - Math.PI / 2 * direction;
				trig.sin = Math.sin(angle);
				trig.cos = Math.cos(angle);
				angle =
					LConstants.preciseWallSmooth.smoothHeading(
						angle, trig, dir2.x, dir2.y, direction);
				dir2 = MovementPredictor.predict(dir2, angle, Rules.MAX_VELOCITY);
				if (g != null && drawMEA) {
					g.setColor(whiteRed);
					g.drawOval((int) dir2.x - 1, (int) dir2.y - 1, 2, 2);
				}
			} else {
				break;
			}
		}
		// Offsets are wrapped relative to the initial bearing and taken as absolute values, so
		// both entries are non-negative before they are divided by mea.
		double mea1 = Utils.normalRelativeAngle(LUtils.absoluteBearing(sourceX, sourceY, dir1.x, dir1.y) - absBearing);
		double mea2 = Utils.normalRelativeAngle(LUtils.absoluteBearing(sourceX, sourceY, dir2.x, dir2.y) - absBearing);
		return new double[] { Math.abs(mea1), Math.abs(mea2) };
	}

	public void onRoundEnded(final RoundEndedEvent e) {
	}

	public Color getColor() {
		return Color.magenta;
	}

	public String getLabel() {
		return "PIF";
	}

	Color whiteRed = new Color(255, 180, 180);
	Color whiteBlue = new Color(180, 180, 255);
	BasicStroke pathSt = new BasicStroke(2f);
	public static boolean drawMEA = false;
	/**
	 * Marks that painting happened, then draws the replay paths from the last getAngle call. For
	 * each replayed position it draws a translucent square labelled with the neighbour's KNN
	 * distance to three decimals and, in a duel, with its shotsFired.
	 */
	public void onPaint(Graphics2D g2D) {
		lastPaint = true;
		g2D.setColor(
			new Color(0.75f, 0.00f, 0.00f, 0.375f));
		final Stroke cache = g2D.getStroke();
		g2D.setStroke(pathSt);
		for (Polygon polygon : drawPathPolygons) {
			g2D.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);
		}
		g2D.setStroke(cache);
		final Color red = new Color(1f, 0.000f, 0.000f, 0.175f);
		final int sizef = 9 * 2;
		for (int i = 0; i < drawPosX.size(); i++) {
			final double x = drawPosX.get(i);
			final double y = drawPosY.get(i);
			final int shotFired = drawPathFire.get(i);
			final double dist = drawPathDistance.get(i);
			g2D.setColor(red);
			g2D.fillRect((int) x - sizef, (int) y - sizef, sizef * 2, sizef * 2);
			g2D.setColor(Color.white);
			if (_others <= 1)g2D.drawString("" + shotFired, (int) x - 16, (int) y - 12);
			g2D.drawString(String.valueOf((int) (dist * 1000) / 1000.0), (int) x - 16, (int) y + 4);
		}
	}
}
