/*
 * Turns a gun wave into a nine-entry feature vector, most entries divided down toward a 0 to 1
 * scale, and supplies the per-feature weights that GunFormula stores for the nearest-neighbour
 * distance.
 */
package catcat20.core.gun.waveGun.formula;

import catcat20.core.bot.Bot;
import catcat20.core.gun.waveGun.GunWave;
import catcat20.core.utils.LUtils;

import java.awt.geom.Point2D;

public class AntiSurferGunFormula extends GunFormula {

	public AntiSurferGunFormula() {
		// Unlike MainGunFormula, entries 3 to 5 get nonzero weight here, so the dist8, dist30 and
		// direction-change features count in the distance.
		super(new double[]{6, 4, 8, 2, 2, 1, 5, 1.75, 1});
	}

	@Override
	public double[] dataPoint(GunWave w) {

		double latVel = Bot.lateralVelocity(w.myState, w.enState);
		double oldLatVel = Bot.lateralVelocity(w.oldMyState, w.oldEnState);
		double accel = LUtils.accel(latVel, oldLatVel);
		double dist = Point2D.distance(w.myState.x, w.myState.y, w.enState.x, w.enState.y);
		double bft = dist / w.bulletVelocity;

		return new double[]{
				Math.abs(latVel) / 8,
				(accel + 2) / 4,
				bft / 91,
				w.dist8 / 64.0,
				w.dist30 / 240.0,
				LUtils.limit(0, w.dirChangeTime / 30.0, 1),
				w.meas[0] / w.maxEscapeAngle(),
				w.meas[1] / w.maxEscapeAngle(),
				w.enState.shotsFired / 10.0
		};
	}
}
