package catcat20.core.gun.perceptual;

import catcat20.core.gun.waveGun.GunWave;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LUtils;

import robocode.TeamRobot;

/**
 * Aim for the first shots, before any gun has data. A surfer with no data yet dodges head-on
 * and linear aim (see Surfing.defaultDanger): this aims halfway between head-on and the
 * precise escape angle on the side the target moves to, where neither of those aims goes.
 */
public class AntiSurferFirstShot {

    public TeamRobot _robot;
    public GunWave lastWave;

    public AntiSurferFirstShot(TeamRobot _robot) {
        this._robot = _robot;
    }

    public double getAngle(double firePower) {
        if (lastWave == null) {
            if (Radar.nearestBot == null || Radar.nearestBot.currentState == null) {
                return _robot.getGunHeadingRadians();
            }
            return LUtils.absoluteBearing(_robot.getX(), _robot.getY(),
                    Radar.nearestBot.currentState.x, Radar.nearestBot.currentState.y);
        }
        // the escape angle on the side of the target's direction
        double forward = LUtils.sign(lastWave.meas[0]) == lastWave.direction ? lastWave.meas[0] : lastWave.meas[1];
        return lastWave.directAngle + forward / 2;
    }
}
