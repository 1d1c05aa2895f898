package catcat20.core.gun;

import java.awt.Color;
import java.awt.Graphics2D;

import robocode.RoundEndedEvent;
import robocode.TeamRobot;

/**
 * Abstract class representing a gun with basic methods : getting the fire angle.
 */
public abstract class Gun {

    public TeamRobot _robot;

    public Gun(TeamRobot _robot) {
        this._robot = _robot;
    }

    public abstract void init();

    /**
     * Execute some code to get the bullet angle.
     */
    public abstract void execute();

    public abstract void onRoundEnded(RoundEndedEvent event);

    public abstract double getAngle(double firePower);

    public abstract Color getColor();

    public abstract String getLabel();

    public abstract void onPaint(Graphics2D g);
}
