package catcat20.core.radar;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.core.utils.LUtils;

import java.util.ArrayList;
import java.util.HashMap;

import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

/**
 * Scans and tracks every bot. The Bots hold what was learned of them, so they live for the whole battle.
 */
public class Radar {

    public static ArrayList<Bot> enemyList = new ArrayList<>();
    public static HashMap<String, Bot> enemies = new HashMap<>();
    public static Bot nearestBot;

    public static String myName;
    public static BotState myState;
    // 0 is most recent, as Bot.states
    public static ArrayList<BotState> myStates = new ArrayList<>();
    public static double totalStrengthValue = 1;

    public TeamRobot _robot;

    public Radar(TeamRobot _robot) {
        this._robot = _robot;
    }

    /**
     * Start of a round: nobody is seen yet.
     */
    public void init() {
        myName = _robot.getName();
        myState = null;
        myStates = new ArrayList<>();
        nearestBot = null;
        for (Bot bot : enemyList) {
            bot.isAlive = false;
            bot.currentState = null;
            bot.states.clear();
            bot.shotDataMaps.clear();
            bot.lastPIFData = null;
            bot.gunHeat = 3;
            bot.gunHeatTime = -1;
        }
    }

    public void onTick() {
        long time = _robot.getTime();
        myState = new BotState();
        myState.name = myName;
        myState.time = time;
        myState.x = _robot.getX();
        myState.y = _robot.getY();
        myState.heading = _robot.getHeadingRadians();
        myState.velocity = _robot.getVelocity();
        myState.energy = _robot.getEnergy();
        myStates.add(0, myState);

        int others = _robot.getOthers();
        for (Bot bot : enemyList) {
            if (bot.isAlive) {
                bot.updateState(time, others);
            }
        }
        // after every state is in: the nearest bots and the gun data of each
        for (Bot bot : enemyList) {
            if (bot.isAlive) {
                bot.updateOtherInfo(myName, myState);
            }
        }

        nearestBot = null;
        totalStrengthValue = 0;
        double bestDist = Double.POSITIVE_INFINITY;
        for (Bot bot : enemyList) {
            if (bot.isAlive && bot.currentState != null) {
                totalStrengthValue += bot.getStrongScore();
                double dist = bot.currentState.distanceSq(myState.x, myState.y);
                if (dist < bestDist) {
                    bestDist = dist;
                    nearestBot = bot;
                }
            }
        }

        turnRadar(others);
    }

    /**
     * Duel: lock on the enemy. Melee: sweep toward the bot seen longest ago, spin until all are known.
     */
    private void turnRadar(int others) {
        Bot target = null;
        int seen = 0;
        for (Bot bot : enemyList) {
            if (bot.isAlive && bot.currentState != null) {
                seen++;
                if (target == null || bot.lastScanTime < target.lastScanTime) {
                    target = bot;
                }
            }
        }
        if (target == null || seen < others || _robot.getTime() - target.lastScanTime > 8) {
            _robot.setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
            return;
        }
        double turn = Utils.normalRelativeAngle(LUtils.absoluteBearing(myState.x, myState.y,
                target.currentState.x, target.currentState.y) - _robot.getRadarHeadingRadians());
        if (others <= 1) {
            // overshoot a little so the beam stays on the enemy
            _robot.setTurnRadarRightRadians(turn * 2);
        } else {
            _robot.setTurnRadarRightRadians(Math.signum(turn) * Double.POSITIVE_INFINITY);
        }
    }

    public void onScannedRobot(ScannedRobotEvent e) {
        Bot bot = enemies.get(e.getName());
        if (bot == null) {
            bot = new Bot(e.getName());
            enemies.put(bot.name, bot);
            enemyList.add(bot);
        }
        bot.isAlive = true;
        bot.lastScanTime = e.getTime();
        bot.onScannedRobot(_robot, e);
    }

    public void onRobotDeath(RobotDeathEvent e) {
        Bot bot = enemies.get(e.getName());
        if (bot != null) {
            bot.isAlive = false;
        }
    }

    public static Bot getBot(String name) {
        return enemies.get(name);
    }

    /**
     * How many living bots have their own nearest bot closer than that.
     */
    public static int botsCloser(double distanceSq) {
        int count = 0;
        for (Bot bot : enemyList) {
            if (bot.isAlive && bot.currentState != null && bot.nearestBotDist * bot.nearestBotDist < distanceSq) {
                count++;
            }
        }
        return count;
    }

    /**
     * The bullet power to fire at the nearest bot.
     */
    public static double getFirePower() {
        if (myState == null || nearestBot == null || nearestBot.currentState == null) {
            return 1.9;
        }
        double dist = nearestBot.currentState.distance(myState.x, myState.y);
        int others = 0;
        for (Bot bot : enemyList) {
            if (bot.isAlive) {
                others++;
            }
        }
        double power;
        if (others > 1 || dist < 150) {
            power = 3;
        } else {
            power = 1.9;
        }
        // save energy when low
        if (myState.energy < 30) {
            power = Math.min(power, myState.energy / 15);
        }
        // no more than it takes to kill the nearest bot
        double enemyEnergy = nearestBot.currentState.energy;
        power = Math.min(power, enemyEnergy <= 4 ? enemyEnergy / 4 : (enemyEnergy + 2) / 6);
        return LUtils.limit(0.1, power, 3);
    }
}
