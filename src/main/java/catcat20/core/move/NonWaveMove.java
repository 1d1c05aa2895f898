/*
 * Each tick, this code samples candidate points around the robot, scores each with a risk
 * function, drives toward the lowest-risk point, and paints every sample coloured by its risk.
 * onTick takes the nearest enemy from Radar and builds one of two sample patterns. In a duel it
 * makes ten passes of random-radius points; in melee it makes a ring of 100 points. getRisk scores
 * each point. onTick refreshes myPos, myEnergy and isMelee before any scoring, because the risk
 * methods read those fields. Speed limits and path tweaks come from static flags on Surfing.
 */
package catcat20.core.move;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import robocode.Rules;
import robocode.TeamRobot;
import robocode.util.Utils;

public class NonWaveMove {

	public boolean isMelee = false;
	Rectangle2D.Double field;
	Point2D.Double myPos;
	double myEnergy;
	public String myName;
	public TeamRobot robot;
	Point2D.Double centerPos;

	public NonWaveMove(TeamRobot _robot) {
		robot = _robot;
		field = new Rectangle2D.Double(0, 0, robot.getBattleFieldWidth(), robot.getBattleFieldHeight());
		myName = robot.getName();
		centerPos = new Point2D.Double(robot.getBattleFieldWidth() / 2, robot.getBattleFieldHeight() / 2);
	}

	public void onTick(){
		myEnergy = robot.getEnergy();
		// This is recomputed every tick, so the code drops to duel sampling once only one opponent
		// remains.
		isMelee = robot.getOthers() > 1;
		myPos = new Point2D.Double(robot.getX(), robot.getY());
		Bot nearestBot = Radar.nearestBot;
		if(nearestBot != null) {
		BotState en = nearestBot.currentState;
		if(en != null) {
				Graphics2D g = robot.getGraphics();
				ArrayList<Pos> poss = new ArrayList<Pos>();
				Pos bestPos = null;
				double bestRisk = Double.POSITIVE_INFINITY;
				Line2D.Double myEnLine = new Line2D.Double(myPos.x, myPos.y, en.x, en.y);

				double dist = en.distance(myPos.x, myPos.y);

				if (!isMelee) {
					for (double j = 0; j < 10; j++) {
						// Each pass rotates the whole fan of directions by a random offset of up
						// to 36 degrees, so the ten passes test different angles.
						double ran = Math.random() * 36;
						double directions = 36;

						if (Surfing.DIA_MODE || Surfing.TRON_MODE) {
							directions = 4;
						}

						// With 36 directions the step is 10 degrees; with 4 it is 90, giving i =
						// 0, 90, 180, 270.
						for (int i = 0; i < 360; i = (int) (i + 360. / directions)) {
							// The radius is uniform in [0, dist), so no candidate lies farther
							// from us than the enemy is.
							double length = Math.random() * dist;
							Pos pos = new Pos();

							double angle = Math.toRadians(i + ran);

							if (Surfing.DIA_MODE || Surfing.TRON_MODE) {
								// The jitter narrows to [-9, 9) degrees around each axis, and
								// DIA_MODE then turns all four axes by 45 degrees onto the
								// diagonals.
								angle = Math.toRadians(i + ran / 2 - 9);
							}
							if (Surfing.DIA_MODE) {
								angle += Math.PI / 4d;
							}

							pos.pos = LUtils.project(myPos, angle, length);
							pos.pos = chkOutOfField(pos.pos);

							// ptLineDist measures distance to the infinite line through us and the
							// enemy, not the segment. Points near it are dropped before scoring,
							// which rules out moving straight toward or straight away.
							if (myEnLine.ptLineDist(pos.pos) <= 20) {
								continue;
							}

							pos.risk = getRisk(pos.pos, en);

							if (bestRisk > pos.risk) {
								bestPos = pos;
								bestRisk = pos.risk;
							}
							poss.add(pos);
						}
					}
				} else {
					double count = 100;
					double length = 100 + Math.random() * 100;
					// The ring radius of 100 to 200 px is capped at the enemy distance.
					length = Math.min(myPos.distance(en.x, en.y), length);
					// A step of 3.6 degrees gives 100 evenly spaced directions.
					for (double i = 0; i < 360; i += 360 / count) {

						Pos pos = new Pos();
						pos.pos = LUtils.project(myPos, Math.toRadians(i), length);
						pos.pos = chkOutOfField(pos.pos);

						if (myEnLine.ptLineDist(pos.pos) <= 20) {
							continue;
						}

						pos.risk = getRisk(pos.pos, en);

						if (bestRisk > pos.risk) {
							bestPos = pos;
							bestRisk = pos.risk;
						}
						poss.add(pos);
					}
				}
				// bestPos stays null only if every candidate was skipped; the previous movement
				// orders then carry on.
				if (bestPos != null) {
					goTo(bestPos.pos.x, bestPos.pos.y);
				}

				//Draw Positions & Get lowestRisk/highestRisk
				double[] risks = new double[poss.size()];

				//Assign the highest and lowest risk values to INF/-INF so that they are immediately reset.
				int x = 0;
				double lowestRisk = Double.POSITIVE_INFINITY;
				double highestRisk = Double.NEGATIVE_INFINITY;

				for (Pos riskPos : poss) {
					risks[x++] = riskPos.risk;
					if (riskPos.risk < lowestRisk) {
						lowestRisk = riskPos.risk;
					}
					if (riskPos.risk > highestRisk) {
						highestRisk = riskPos.risk;
					}
				}

				double avg = average(risks);
				double stDev = standardDeviation(risks);

				for (Pos riskPos : poss) {
					// Risks are shifted so the lowest is zero, which makes the safest point turn
					// yellow inside riskColor.
					g.setColor(riskColor(riskPos.risk - lowestRisk, avg - lowestRisk, stDev, true, 1));

					if (riskPos.risk <= bestRisk || riskPos.risk <= lowestRisk) {
						g.setColor(Color.yellow);
					}

					g.fillOval((int) riskPos.pos.x - 3, (int) riskPos.pos.y - 3, 6, 6);
				}

				if (bestPos != null) {
					g.setColor(Color.yellow);
					g.fillOval((int) bestPos.pos.x - 5, (int) bestPos.pos.y - 5, 10, 10);
				}

				double bestMaxVelocity = Rules.MAX_VELOCITY;

				if (Surfing.RABBIT_MODE) {
					bestMaxVelocity = Surfing.getRabbitVelocity(robot.getTime());
				} else if (Surfing.CURVE_DECEL && Math.abs(robot.getTurnRemaining()) > 22.5) {
					bestMaxVelocity = 3;
				}

				robot.setMaxVelocity(bestMaxVelocity);

				// A disabled enemy (energy at or below 0) overrides the chosen point. This later
				// goTo replaces the earlier set orders for this tick.
				if (nearestBot != null && nearestBot.currentState != null && nearestBot.currentState.energy <= 0) {
					goTo(nearestBot.currentState.x, nearestBot.currentState.y);
				}
			}
		}
	}

	/**
	 * The base term is inverse-square in 1.5 times the distance to the enemy. For a point 200 px
	 * away: 60 * ~2.1 / 300^2 ≈ 0.0014. sui runs from 1 to 2^0.15 ≈ 1.11, highest when the move
	 * runs along the enemy bearing.
	 */
	public double getDuelRisk(Point2D.Double pos, BotState enemy) {
		double risk = 0;
		double absBearing = LUtils.absoluteBearing(enemy.x, enemy.y, myPos.x, myPos.y);
		double goAngle = LUtils.absoluteBearing(myPos, pos);

		double sui = 1 + Math.abs(Math.cos(absBearing - goAngle));
		sui = Math.pow(sui, 0.15);

		double dist = pos.distance(enemy.x, enemy.y) * 1.5;
		risk += 60 * (1 + sui) / Math.pow(dist, 2);

		// Subtracting twice the added term makes the net term negative, so points near an enemy
		// below 1 energy become the most attractive.
		if (enemy.energy < 1) {
			risk -= 120 * (1 + sui) / Math.pow(dist, 2);
		}

		for (double[] edge : getEdges()) {
			// Each wall adds 5 / (1 + d^2) for distance d to that wall segment. At the 35 px clamp
			// this is about 0.004 per wall.
			risk += 5 / (1 + Line2D.ptSegDistSq(edge[0], edge[1], edge[2], edge[3], pos.x, pos.y));
		}

		for (double[] corner : getCorners()) {
			// Each corner is moved to its midpoint with the enemy. getCorners builds a new array
			// each call, so this change stays local. Only midpoints within 150 px (22500 = 150^2)
			// count, meaning corners within 300 px of the enemy.
			corner[0] = (corner[0] + enemy.x) / 2;
			corner[1] = (corner[1] + enemy.y) / 2;

			if (Point2D.Double.distanceSq(enemy.x, enemy.y, corner[0], corner[1]) < 22500) {
				risk += 5 / (1 + pos.distanceSq(corner[0], corner[1]));
			}
		}
		return risk;
	}

	/**
	 * Each live, scanned enemy adds a term scaled by its energy relative to ours (capped at 2).
	 * The term is divided by distance, by the Radar.botsCloser count, and by the distance to the
	 * field centre raised to the 0.25 power.
	 */
	public double getMeleeRisk(Point2D.Double pos) {
		double risk = 0;
		double goAngle = LUtils.absoluteBearing(myPos, pos);

		for (Bot bot : Radar.enemyList) {
			if(bot.isAlive && bot.currentState != null) {
				BotState en = bot.currentState;
				double energyRatio = Math.min(en.energy / myEnergy, 2);
				double distance = pos.distance(en.x, en.y);
				int closer = Radar.botsCloser(distance * distance * 0.8);

				double absBearing = LUtils.absoluteBearing(en.x, en.y, pos.x, pos.y);
				double sui = 1 + Math.abs(Math.cos(absBearing - goAngle));
				risk += energyRatio * (1 + sui) / (distance * closer * Math.pow(centerPos.distanceSq(pos), 0.125));
			}
		}

		return risk;
	}

	/**
	 * In melee the passed enemy is ignored and every known enemy is scored instead.
	 */
	public double getRisk(Point2D.Double pos, BotState enemy) {
		double risk = 0;

		if (!isMelee) {
			risk += getDuelRisk(pos, enemy);
		} else {
			risk += getMeleeRisk(pos);
		}

		return risk;
	}

	public double[][] getCorners() {
		return new double[][]{{field.x, field.y}, {field.x, field.y + field.getHeight()}, {field.x + field.width, field.y}, {field.x + field.width, field.y + field.height}};
	}

	public double[][] getEdges() {
		return new double[][]{
				{field.x, field.y, field.x + field.width, field.y},
				{field.x, field.y, field.x, field.y + field.height},
				{field.x, field.y + field.height, field.x + field.width, field.y + field.height},
				{field.x + field.width, field.y, field.x + field.width, field.y + field.height}
		};
	}

	/**
	 * The point is clamped to a 35 px margin inside the field on both axes.
	 */
	public Point2D.Double chkOutOfField(Point2D.Double p) {
		return new Point2D.Double(LUtils.limit(35, p.x, field.width - 35), LUtils.limit(35, p.y, field.height - 35));
	}

	/**
	 * atan2(x, y) gives a Robocode heading (0 = north, clockwise). atan(tan(a)) folds the relative
	 * angle into (-90, 90) degrees. If the fold changed it, the target is behind, so the robot
	 * reverses. Example: 150 degrees folds to -30, the robot turns -30 and backs up.
	 */
	private void goTo(double x, double y) {
		x -= robot.getX();
		y -= robot.getY();
		double angleToTarget = Math.atan2(x, y);

		// The zig-zag offset is added only above speed 4.
		if (Surfing.ZIGZAG && Math.abs(robot.getVelocity()) > 4) {
			angleToTarget += Surfing.getZigZag(robot.getTime());
		}

		double targetAngle = Utils.normalRelativeAngle(angleToTarget - robot.getHeadingRadians());
		double distance = Math.hypot(x, y);
		double turnAngle = Math.atan(Math.tan(targetAngle));

		robot.setTurnRightRadians(turnAngle);
		if (targetAngle == turnAngle) {
			robot.setAhead(distance);
		} else {
			robot.setBack(distance);
		}
	}

	public class Pos {
		public Point2D.Double pos;
		public double risk;
	}

	/**
	 * This is the population standard deviation, dividing by n rather than n - 1.
	 */
	public static double standardDeviation(double[] values) {

		double avg = average(values);
		double sumSquares = 0;
		for (int x = 0; x < values.length; x++) {
			sumSquares += square(avg - values[x]);
		}

		return Math.sqrt(sumSquares / values.length);
	}

	public static double square(double d) {
		return d * d;
	}

	public static double average(double[] values) {
		double sum = 0;
		for (int x = 0; x < values.length; x++) {
			sum += values[x];
		}
		return sum / values.length;
	}

	/**
	 * Red ramps from 0 at avg - maxStDev*stDev up to 255 at avg + maxStDev*stDev, and blue does
	 * the reverse. With avg 10, stDev 2 and maxStDev 1, risk 10 gives red 127 and blue 127. A risk
	 * under 1e-7 returns yellow when safestYellow is set.
	 */
	public static Color riskColor(double risk, double avg, double stDev, boolean safestYellow, double maxStDev) {
		if (risk < 0.0000001 && safestYellow) {
			return Color.yellow;
		}
		return new Color(
				(int) LUtils.limit(0, 255.0 * (risk - (avg - maxStDev * stDev)) / (2 * maxStDev * stDev), 255.0),
				0,
				(int) LUtils.limit(0, 255.0 * (avg + maxStDev * stDev - risk) / (2 * maxStDev * stDev), 255.0)
		);
	}
}
