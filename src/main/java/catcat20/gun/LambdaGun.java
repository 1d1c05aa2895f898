/*
 * Runs the robot's gun each tick: it updates a PlayItForward predictor, turns the gun toward the
 * predicted bearing or straight at the nearest bot, and fires with the power chosen by Radar.
 * Fired bullets are recorded in a static shadow-bullet list. Energy spent on bullets and energy
 * won back from hits are tallied separately for a duel (at most one opponent) and for melee. init
 * must be called before the first onTick.
 */
package catcat20.gun;

import catcat20.gun.pif.PlayItForward;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.ShadowBullet;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.Rules;
import robocode.TeamRobot;
import robocode.util.Utils;

public class LambdaGun {
    
    public TeamRobot _robot;
    
    public static PlayItForward meleeGun;
    
    /**
     * This list is static, so every instance shares it; init replaces it, and each fired bullet is
     * added with its start point, fire tick, velocity and heading.
     */
    public static ArrayList<ShadowBullet> realBullets;
    
    /**
     * The "lost" totals add the power of each fired bullet, and the "get" totals add the hit
     * bonus.
     */
    public double duelLostPower = 0;
    public double duelGetPower = 0;
    
    public double meleeLostPower = 0;
    public double meleeGetPower = 0;
    
    public LambdaGun(TeamRobot robot) {
        _robot = robot;
        meleeGun = new PlayItForward(robot);
    }
    
    /**
     * realBullets stays null until this runs, so onTick fails on a fired bullet if init was
     * skipped.
     */
    public void init() {
        realBullets = new ArrayList<>();
        
        duelLostPower = 0;
        duelGetPower = 0;
        
        meleeLostPower = 0;
        meleeGetPower = 0;
        
        meleeGun.init();
    }
    
    public void onTick() {
        int others = _robot.getOthers();
        
        Point2D.Double myPos = new Point2D.Double(_robot.getX(), _robot.getY());
        
        // The predictor is updated every tick, even on ticks when the gun is not aimed with it.
        meleeGun.execute();
        
        double firePower = Radar.getFirePower();
        
        boolean doTurnGun = false;
        
        // Aiming starts while the gun is still cooling, up to three cooling ticks early, so the
        // gun can already be turned when it becomes able to fire.
        if(_robot.getGunHeat() <= LConstants.GUN_COOLING_RATE * 3) {
            doTurnGun = true;
        }else if(Radar.nearestBot != null && Radar.nearestBot.isAlive && Radar.nearestBot.currentState != null
            && others <= 1 && Radar.nearestBot.currentState.distance(myPos.x, myPos.y) <= 250) {
            doTurnGun = true;
        }
        
        if(doTurnGun) {
            double absBearing = meleeGun.getAngle(firePower);
            
            // Shifts the bearing by less than 1e-12 radians either way, which does not change
            // where the shot lands.
            double fudge = Utils.getRandom().nextDouble(-1e-12, 1e-12);
            
            absBearing += fudge;
            
            _robot.setTurnGunRightRadians(Utils.normalRelativeAngle((absBearing - _robot.getGunHeadingRadians())));
        }else if(Radar.nearestBot != null && Radar.nearestBot.isAlive && Radar.nearestBot.currentState != null
            && (others <= 1 || !(Radar.nearestBot.currentState.distance(myPos.x, myPos.y) > 100)) && others <= 1) {
            double absBearing = LUtils.absoluteBearing(myPos.x, myPos.y, Radar.nearestBot.currentState.x, Radar.nearestBot.currentState.y);
            
            double fudge = Utils.getRandom().nextDouble(-1e-12, 1e-12);
            
            absBearing += fudge;
            
            _robot.setTurnGunRightRadians(Utils.normalRelativeAngle((absBearing - _robot.getGunHeadingRadians())));
        }
        
        // This runs after both aiming branches, so within 80 in a duel the direct bearing replaces
        // any earlier turn.
        if(Radar.nearestBot != null && Radar.nearestBot.isAlive && Radar.nearestBot.currentState != null &&
            others <= 1 && Radar.nearestBot.currentState.distance(myPos.x, myPos.y) <= 80) {
            double absBearing = LUtils.absoluteBearing(myPos.x, myPos.y, Radar.nearestBot.currentState.x, Radar.nearestBot.currentState.y);
            
            double fudge = Utils.getRandom().nextDouble(-1e-12, 1e-12);
            
            absBearing += fudge;
            
            _robot.setTurnGunRightRadians(Utils.normalRelativeAngle((absBearing - _robot.getGunHeadingRadians())));
        }
        
        Bullet b = null;
        
        // Robocode reports the remaining gun turn in degrees. With firePower 2, energy must be
        // above 2.15. Within 100 in a duel, the gun fires without waiting for the turn to finish.
        if(doTurnGun && _robot.getGunTurnRemaining() < 1 && _robot.getEnergy() > firePower + 0.15) {
            b = _robot.setFireBullet(firePower);
        }else if(Radar.nearestBot != null && Radar.nearestBot.isAlive && Radar.nearestBot.currentState != null &&
            others <= 1 && Radar.nearestBot.currentState.distance(myPos.x, myPos.y) <= 100 &&
            _robot.getEnergy() > firePower + 0.15) {
            b = _robot.setFireBullet(firePower);
        }
        
        // setFireBullet returns null when no bullet is fired, so only real shots are counted.
        if(b != null) {
            if(others <= 1 && Radar.nearestBot != null)
                Radar.nearestBot.shotsFiredDuel++;
            
            realBullets.add(new ShadowBullet(b.getX(), b.getY(),
                _robot.getTime(), b.getVelocity(),
                b.getHeadingRadians()));
            
            if(others <= 1)
                duelLostPower += b.getPower();
            else
                meleeLostPower += b.getPower();
        }
    }
    
    public void endTask() {
        System.out.println();
        System.out.println("duel lost: " + duelLostPower);
        System.out.println("duel get: " + duelGetPower);
        
        System.out.println();
        System.out.println("melee lost: " + meleeLostPower);
        System.out.println("melee get: " + meleeGetPower);
        System.out.println();
    }
    
    /**
     * A power-2 hit adds Rules.getBulletHitBonus(2) = 6 to the total.
     */
    public void onBulletHit(BulletHitEvent e) {
        if(_robot.getOthers() <= 1)
            duelGetPower += Rules.getBulletHitBonus(e.getBullet().getPower());
        else
            meleeGetPower += Rules.getBulletHitBonus(e.getBullet().getPower());
    }
    
    public void onPaint(Graphics2D g) {
        meleeGun.onPaint(g);
    }
    
}
