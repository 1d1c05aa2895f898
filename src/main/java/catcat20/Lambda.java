/*
 * Runs the robot's round: it sets the battle constants, may load stored hot-tree JSON, then builds
 * the radar, surfing movement and gun and initialises them. Each tick it drives radar, surfing and
 * gun in that fixed order and then ends the turn. Robocode events go to whichever component
 * handles them, and at round end surfing and gun each get a closing call.
 */
package catcat20;

import catcat20.core.gun.LambdaGun;
import catcat20.core.move.SurfDefaultTree;
import catcat20.core.move.Surfing;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;

import java.awt.Graphics2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.TeamRobot;

/**
 * The robot Robocode starts: it joins the radar, the surfing movement and the gun.
 */
public class Lambda extends TeamRobot {
    private Radar radar;
    private Surfing surfing;
    private LambdaGun gun;

    @Override
    public void run() {
        // Runs before the components are built, so anything they read from LConstants already
        // matches this round's field size and cooling rate.
        LConstants.init(getBattleFieldWidth(), getBattleFieldHeight(), getGunCoolingRate());
        if (LConstants.LEARN_DEFAULTTREE_MODE && SurfDefaultTree.hotTrees == null) {
            readDefaultTree();
        }
        radar = new Radar(this);
        surfing = new Surfing(this);
        gun = new LambdaGun(this);
        // Radar.init resets the static per-round state (my states, nearest bot, each known Bot's
        // history) but keeps the Bot objects from earlier rounds.
        radar.init();
        surfing.init();
        gun.init();
        // Lets gun and radar turn on their own, so the radar's turn can be worked out from its own
        // heading alone.
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);

        while (true) {
            // Radar goes first so its static myState and nearestBot are current before surfing and
            // the gun use them.
            radar.onTick();
            // Surfing sets Surfing.nextMyPos, which the gun reads
            surfing.onTick();
            gun.onTick();
            // Sends every set* command queued this tick and waits for the next turn.
            execute();
        }
    }

    // the hot trees that Surfing.endTask() wrote in learn mode, read back by Bot
    private void readDefaultTree() {
        File file = getDataFile("defaultTree.txt");
        // With no file or an empty one, the static is left as it was.
        if (!file.exists() || file.length() == 0) {
            return;
        }
        // The file holds one serialized String; try-with-resources closes the stream even when
        // reading fails.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            SurfDefaultTree.hotTreeJson = (String) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent e) {
        radar.onScannedRobot(e);
    }

    @Override
    public void onRobotDeath(RobotDeathEvent e) {
        radar.onRobotDeath(e);
    }

    @Override
    public void onHitByBullet(HitByBulletEvent e) {
        surfing.onHitByBullet(e);
    }

    @Override
    public void onBulletHitBullet(BulletHitBulletEvent e) {
        surfing.onBulletHitBullet(e);
    }

    @Override
    public void onSkippedTurn(SkippedTurnEvent e) {
        surfing.onSkippedTurn(e);
    }

    @Override
    public void onBulletHit(BulletHitEvent e) {
        gun.onBulletHit(e);
    }

    @Override
    public void onPaint(Graphics2D g) {
        surfing.onPaint(g);
        gun.onPaint(g);
    }

    @Override
    public void onRoundEnded(RoundEndedEvent e) {
        surfing.endTask();
        gun.endTask();
    }
}
