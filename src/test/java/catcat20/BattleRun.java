/*
 * Runs one real Robocode battle and, as the battle listener, records what the tests check. run()
 * registers the listener, runs the battle with waiting on and closes the engine in finally, so
 * fields are complete when it returns. onBattleCompleted fills results. onTurnEnded appends
 * Lambda's printed output each turn, notes the turn of its first bullet in round 0, and in
 * two-robot battles counts the turns whose radar sweep covered the enemy.
 */
package catcat20;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.util.Utils;

/**
 * Runs a real battle in Robocode (home: the robocode.home property, filled by the build) and keeps
 * what the tests read: the results, Lambda's output, its first shot of each round and how often
 * its radar swept over its duel enemy.
 */
class BattleRun extends BattleAdaptor {
	static final String LAMBDA = "catcat20.Lambda 1.0";

	BattleResults[] results;
	final List<String> errors = new ArrayList<>();
	final StringBuilder output = new StringBuilder();
	/**
	 * Stays -1 until one of Lambda's bullets is in a round 0 snapshot; after that the guard keeps
	 * it fixed.
	 */
	int firstShotTurn = -1;
	/**
	 * Turns that passed every filter in onTurnEnded; duelTurnsSeen counts those where the sweep
	 * covered the enemy.
	 */
	int duelTurns;
	int duelTurnsSeen;
	/**
	 * NaN means there is no heading to compare with: set at turn 0 so a new round never compares
	 * against the last round's heading.
	 */
	private double lastRadarHeading = Double.NaN;

	static BattleRun run(int rounds, int size, String opponents) {
		BattleRun run = new BattleRun();
		RobocodeEngine engine = new RobocodeEngine(new File(System.getProperty("robocode.home", "target/robocode-home")));
		try {
			engine.addBattleListener(run);
			engine.setVisible(false);
			// Robots are listed as one comma-separated string, Lambda first.
			BattleSpecification battle = new BattleSpecification(rounds, new BattlefieldSpecification(size, size),
					engine.getLocalRepository(LAMBDA + "," + opponents));
			engine.runBattle(battle, true);
		} finally {
			engine.close();
		}
		return run;
	}

	BattleResults lambdaResults() {
		for (BattleResults result : results) {
			// Null is returned when no result carries the full LAMBDA name.
			if (result.getTeamLeaderName().equals(LAMBDA)) {
				return result;
			}
		}
		return null;
	}

	@Override
	public void onBattleCompleted(BattleCompletedEvent event) {
		results = event.getSortedResults();
	}

	@Override
	public void onBattleError(BattleErrorEvent event) {
		errors.add(event.getError());
	}

	@Override
	public void onTurnEnded(TurnEndedEvent event) {
		ITurnSnapshot turn = event.getTurnSnapshot();
		IRobotSnapshot[] robots = turn.getRobots();
		IRobotSnapshot lambda = null;
		for (IRobotSnapshot robot : robots) {
			if (robot.getName().equals(LAMBDA)) {
				lambda = robot;
			}
		}
		output.append(lambda.getOutputStreamSnapshot());
		if (turn.getRound() == 0 && firstShotTurn < 0) {
			for (IBulletSnapshot bullet : turn.getBullets()) {
				if (bullet.getOwnerIndex() == lambda.getRobotIndex()) {
					firstShotTurn = turn.getTurn();
				}
			}
		}
		// duel: did the radar sweep over the enemy this turn?
		double previous = lastRadarHeading;
		// The snapshot heading is in radians, the same unit as atan2 below.
		lastRadarHeading = turn.getTurn() == 0 ? Double.NaN : lambda.getRadarHeading();
		// Only duels are measured, and the first ten turns of each round are skipped.
		if (robots.length != 2 || Double.isNaN(previous) || turn.getTurn() < 10) {
			return;
		}
		// In a two-robot array the other index is 1 minus Lambda's.
		IRobotSnapshot enemy = robots[1 - lambda.getRobotIndex()];
		if (!lambda.getState().isAlive() || !enemy.getState().isAlive()) {
			return;
		}
		double dx = enemy.getX() - lambda.getX();
		double dy = enemy.getY() - lambda.getY();
		// Angular half-width of 25 units around the enemy's centre: at distance 400, atan(25/400)
		// ≈ 0.062 rad.
		double halfWidth = Math.atan(25 / Math.hypot(dx, dy));
		// Both the sweep and the bearing are relative to last turn's heading, so the swept arc
		// runs from 0 to sweep.
		double sweep = Utils.normalRelativeAngle(lambda.getRadarHeading() - previous);
		double bearing = Utils.normalRelativeAngle(Math.atan2(dx, dy) - previous);
		duelTurns++;
		// min/max make this work for either turning direction: sweep -0.5 and bearing -0.3 lie
		// within [-0.5 - hw, hw].
		if (bearing >= Math.min(0, sweep) - halfWidth && bearing <= Math.max(0, sweep) + halfWidth) {
			duelTurnsSeen++;
		}
	}
}
