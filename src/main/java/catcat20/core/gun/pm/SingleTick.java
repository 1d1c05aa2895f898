/*
 * Predicts the nearest enemy's position by pattern matching on its movement and returns the
 * bearing to fire at. Each getAngle call encodes the latest heading change and rounded velocity as
 * one char symbol, counts it in bot.matcher under every recent prefix of bot.enemyHistory (newest
 * symbol first), then prepends it. It then replays the most frequent next symbols tick by tick
 * until a bullet of the given power would arrive, and keeps the simulated points for onPaint.
 */
package catcat20.core.gun.pm;

import catcat20.core.bot.Bot;
import catcat20.core.gun.Gun;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import robocode.RoundEndedEvent;
import robocode.Rules;
import robocode.TeamRobot;
import robocode.util.Utils;

public class SingleTick extends Gun {
    private static final int MAX_PATTERN_LENGTH = 30;
    private static List<Point2D.Double> predictions = new ArrayList<Point2D.Double>();
    public SingleTick(TeamRobot _robot) {
        super(_robot);
    }
    /**
     * Resets only the per-enemy history strings; the frequency tables in bot.matcher keep their
     * counts.
     */
    public void init() {
        for (Bot bot : Radar.enemyList) {
            bot.enemyHistory = "";
        }
    }
    public void execute() {
    }

    @Override
    public void onRoundEnded(RoundEndedEvent e) {

    }

    /**
     * Returns Double.POSITIVE_INFINITY when there is no live nearest bot, when bot.states has
     * fewer than three entries, or when the turn is too large to encode.
     */
    public double getAngle(double power) {

        Point2D.Double myPos = new Point2D.Double(_robot.getX(), _robot.getY());
        Bot bot = Radar.nearestBot;
        if(bot!=null&&bot.isAlive){
        	if(bot.currentState==null||bot.states.size()<=2){
        		return Double.POSITIVE_INFINITY;
        	}
            double absoluteBearing = LUtils.absoluteBearing(myPos.x, myPos.y, bot.currentState.x, bot.currentState.y);
            
            double enemyH = bot.currentState.heading;
            int enemyV = (int) Math.rint(bot.currentState.velocity);
            
            
            int thisStep = encode(Utils.normalRelativeAngle(enemyH
                - bot.states.get(1).heading), enemyV);
            if (thisStep == 65535) {
                return Double.POSITIVE_INFINITY;
            }

            // Recording before prepending makes each counted prefix the context that came before
            // thisStep.
            record(bot, thisStep);

            // Now the player's history has been updated
            bot.enemyHistory = (char)thisStep + bot.enemyHistory;

            predictions.clear();

            // Find a path
            Point2D.Double enemyP = new Point2D.Double(bot.currentState.x, bot.currentState.y);
            String pattern = bot.enemyHistory;
            // The bound uses the latest projected position, so the loop ends once the bullet
            // distance d reaches that range; power 2 advances d by 14 per tick.
            for (double d = 0; d < myPos.distance(enemyP); d += Rules.getBulletSpeed(power)) {

                int nextStep = predict(bot,pattern);
                enemyH += decodeDH(nextStep);
                enemyV = decodeV(nextStep);

                enemyP = LUtils.project(enemyP, enemyH, enemyV);
                predictions.add(enemyP);
                pattern =  (char)nextStep + pattern;

            }
                        
            // atan2(dx, dy) yields Robocode's bearing, where zero points up and angles grow
            // clockwise.
            absoluteBearing = Math.atan2(enemyP.x - myPos.x, enemyP.y - myPos.y);


            return absoluteBearing;

        }
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public Color getColor() {
        return Color.yellow;
    }
    @Override
    public String getLabel() {
        return "AntiSurfer PM";
    }
    public void onPaint(Graphics2D g) {
        g.setColor(Color.WHITE);
        for (Point2D.Double p : predictions) {
            g.fillOval((int) p.x-1, (int) p.y-1,3,3);
        }
    }

    /**
     * Counts thisStep under each history prefix of length 0 up to 30, creating a zeroed 17*21
     * table on first use; the length-zero prefix is counted on every call.
     */
    private void record(Bot bot, int thisStep) {
        int maxLength = Math.min(MAX_PATTERN_LENGTH, bot.enemyHistory.length());
        for (int i = 0; i <= maxLength; i++) {
            String pattern = bot.enemyHistory.substring(0, i);
            int[] frequencies = bot.matcher.get(pattern);
            if (frequencies == null) {
                frequencies = new int[17*21];
                bot.matcher.put(pattern, frequencies);
            }

            frequencies[thisStep]++;

        }
    }
    /**
     * Shortens the prefix from at most 30 symbols until a table exists; getAngle records the
     * length-zero prefix before predicting, so the search ends. The highest count wins, and ties
     * go to the lowest symbol.
     */
    private int predict(Bot bot, String pattern) {
        int[] frequencies = null;
        int patternLength = Math.min(pattern.length(), MAX_PATTERN_LENGTH);
        while (frequencies == null) {

            frequencies = bot.matcher.get(pattern.substring(0, patternLength));
            patternLength--;
        }

        int nextTick = 0;

        for (int i = 1; i < frequencies.length; i++) {
            if (frequencies[nextTick] < frequencies[i]) {
                nextTick = i;
            }
        }

        return nextTick;
    }
    /**
     * Access-ordered map that drops the least recently used entry once size exceeds maxSize,
     * printing only on the first eviction; the capacity maxSize/0.75+2 (1335 for 1000) leaves room
     * for maxSize entries without rehashing.
     */
    public static class LRUMap<K, T> extends LinkedHashMap<K, T> {
        private final int maxSize;
        private boolean hitCap = false;
        /**
         * Constructs an LRUMap
         *
         * @param maxSize the maximum number of entries to store
         */
        public LRUMap(int maxSize) {
            super((int) (maxSize / 0.75) + 2, 0.75f, true);
            this.maxSize = maxSize;
        }
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, T> eldest) {
            if (size() > maxSize) {


                if (!hitCap) {
                    System.out.println("Hit memory cap (" + maxSize + ")");
                    hitCap = true;
                }
                return true;
            }
            return false;

        }
    }


    /**
     * Returns 65535 for turns beyond the maximum turn rate, outside the 0 to 356 range of real
     * symbols. Example: a 3 degree turn at velocity 8 gives 17*13+16 = 237; decodeDH(237) gives
     * 237/17-10 = 3 degrees and decodeV gives 237%17-8 = 8.
     */
    private static int encode(double dh, int v) {

        if (Math.abs(dh) > Rules.MAX_TURN_RATE_RADIANS) {
            return 65535;
        }

        int dhCode = (int) Math.rint(Math.toDegrees(dh)/1) + 10; // -10 ... 10
        int vCode = v+8; // 0 ... 16

        return (char) (17 * dhCode + vCode);
    }
    private static double decodeDH(int symbol) {
        return Math.toRadians(symbol/17 - 10);
    }

    private static int decodeV(int symbol) {
        return symbol % 17 - 8;
    }
}
