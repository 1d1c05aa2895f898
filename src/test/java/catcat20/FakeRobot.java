/*
 * Lets tests drive robot code without a battle: every getter returns a public field the test sets
 * or a fixed value (800x600 field, round 0, no gun heat, radar heading 0), and every set command
 * does nothing. setFireBullet returns null, so no bullet object comes back.
 */
package catcat20;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import robocode.Bullet;
import robocode.TeamRobot;

/**
 * Test stand-in for Robocode's side of a robot: the state a test sets, and commands that do nothing.
 */
public class FakeRobot extends TeamRobot {
	/**
	 * energy starts at 100 and others at 1, so the code sees a full-energy duel unless a test
	 * changes them.
	 */
	public double x, y, heading, velocity, energy = 100, gunHeading;
	public long time;
	public int others = 1;
	/**
	 * Painting code gets a real Graphics2D backed by an image in memory.
	 */
	private final Graphics2D graphics = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB).createGraphics();

	public FakeRobot(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Same string as BattleRun.LAMBDA, so name checks behave as in a real battle.
	 */
	public String getName() { return "catcat20.Lambda 1.0"; }
	public double getBattleFieldWidth() { return 800; }
	public double getBattleFieldHeight() { return 600; }
	public double getX() { return x; }
	public double getY() { return y; }
	public double getHeadingRadians() { return heading; }
	public double getVelocity() { return velocity; }
	public double getEnergy() { return energy; }
	public long getTime() { return time; }
	public int getOthers() { return others; }
	public int getRoundNum() { return 0; }
	public double getGunHeadingRadians() { return gunHeading; }
	public double getRadarHeadingRadians() { return 0; }
	public double getGunHeat() { return 0; }
	public double getGunTurnRemaining() { return 0; }
	public double getTurnRemaining() { return 0; }
	public Graphics2D getGraphics() { return graphics; }
	public boolean isTeammate(String name) { return false; }

	public void setAhead(double distance) {}
	public void setBack(double distance) {}
	public void setMaxVelocity(double maxVelocity) {}
	public void setTurnRightRadians(double radians) {}
	public void setTurnLeftRadians(double radians) {}
	public void setTurnGunRightRadians(double radians) {}
	public void setTurnRadarRightRadians(double radians) {}
	public Bullet setFireBullet(double power) { return null; }
}
