/*
 * Checks the built robot in real battles, run once for all tests by @BeforeClass: a 3-round duel
 * on an 800 field and a 2-round melee on a 1000 field. Tests read the BattleRun results, the radar
 * counters and labelled numbers Lambda printed.
 */
package catcat20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;

/**
 * The built robot jar in real Robocode battles.
 */
public class LambdaBattleIT {
	private static BattleRun duel;
	private static BattleRun melee;

	@BeforeClass
	public static void runBattles() {
		duel = BattleRun.run(3, 800, "sample.Walls");
		melee = BattleRun.run(2, 1000, "sample.Walls,sample.SpinBot,sample.Crazy,sample.RamFire,sample.Tracker");
	}

	private static void assertRanWithoutException(BattleRun run) {
		assertTrue(run.errors.toString(), run.errors.isEmpty());
		assertNotNull("Lambda is not in the results", run.lambdaResults());
		assertFalse(run.output.toString(), run.output.toString().contains("Exception"));
	}

	/**
	 * Sums every "label: number" in the output and fails when none is found; the pattern matches
	 * only unsigned digits and dots.
	 */
	private static double sum(BattleRun run, String label) {
		Matcher m = Pattern.compile(label + ": ([0-9.]+)").matcher(run.output);
		double sum = 0;
		int count = 0;
		while (m.find()) {
			sum += Double.parseDouble(m.group(1));
			count++;
		}
		assertTrue("no round-end report '" + label + "'", count > 0);
		return sum;
	}

	@Test
	public void duelRunsFiresAndWins() {
		assertRanWithoutException(duel);
		// A positive "duel lost" total is what the test takes as proof Lambda fired.
		assertTrue("Lambda never fired", sum(duel, "duel lost") > 0);
		BattleResults lambda = duel.lambdaResults();
		assertEquals(1, lambda.getRank());
		assertTrue(lambda.getBulletDamage() > 0);
	}

	@Test
	public void radarKeepsDuelEnemySeen() {
		assertTrue(duel.duelTurns > 100);
		// At least 90% of the measured duel turns must have the radar sweep over the enemy.
		assertTrue(duel.duelTurnsSeen + " of " + duel.duelTurns, duel.duelTurnsSeen >= 0.9 * duel.duelTurns);
	}

	@Test
	public void surfingReportsDuelPain() {
		// Passes whenever the label is printed at least once; sum does the check.
		sum(duel, "duel pain");
	}

	@Test
	public void firstRoundFiresFromFirstTicksWithEveryGun() {
		// the gun is cool from turn 30; AntiSurferFirstShot aims until turn 100
		assertTrue("first shot at turn " + duel.firstShotTurn, duel.firstShotTurn >= 0 && duel.firstShotTurn <= 100);
		for (String gun : new String[]{"Main Gun", "AntiSurfer Gun", "PIF"}) {
			// Requires "] <gun>: number / " followed by a digit 1-9.
			assertTrue(gun, Pattern.compile("\\] " + gun + ": [0-9.]+ / [1-9]").matcher(duel.output).find());
		}
	}

	@Test
	public void meleeRunsAndFires() {
		assertRanWithoutException(melee);
		assertTrue("Lambda never fired in melee", sum(melee, "melee lost") > 0);
		assertTrue(melee.lambdaResults().getBulletDamage() > 0);
	}
}
