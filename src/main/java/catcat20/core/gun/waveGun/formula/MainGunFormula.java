package catcat20.core.gun.waveGun.formula;

import catcat20.core.bot.Bot;
import catcat20.core.gun.waveGun.GunWave;
import catcat20.core.utils.LUtils;

import java.awt.geom.Point2D;

public class MainGunFormula extends GunFormula {

	public MainGunFormula() {
		// A weight of 0 on entries 3 to 5 means those features are computed but add nothing to the
		// weighted Manhattan distance.
		super(new double[]{6, 4, 8, 0, 0, 0, 3, 1.5, 0.1});
	}

	@Override
	public double[] dataPoint(GunWave w) {

		double latVel = Bot.lateralVelocity(w.myState, w.enState);
		double oldLatVel = Bot.lateralVelocity(w.oldMyState, w.oldEnState);
		double accel = LUtils.accel(latVel, oldLatVel);
		double dist = Point2D.distance(w.myState.x, w.myState.y, w.enState.x, w.enState.y);
		// The flight time is in ticks. For example, 500 units at speed 11 gives about 45 ticks,
		// which becomes about 0.5 after dividing by 91.
		double bft = dist / w.bulletVelocity;

		// (accel + 2) / 4 maps an acceleration of -2 to 0 and 2 to 1.
		return new double[]{
				Math.abs(latVel) / 8,                           //0 Lateral Velocity
				(accel + 2) / 4,                                    //1 Acceleration
				bft / 91,                                           //2 Bullet flight time
				w.dist8 / 64.0,
				w.dist30 / 240.0,
				LUtils.limit(0, w.dirChangeTime / 30.0, 1),         //5 Time since direction change
				w.meas[0] / w.maxEscapeAngle(),
				w.meas[1] / w.maxEscapeAngle(),
				w.enState.shotsFired / 300.0                    //8 Enemy shots fired
		};
	}
}
