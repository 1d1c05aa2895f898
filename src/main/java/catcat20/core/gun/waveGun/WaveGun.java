/*
 * Aims at the nearest enemy by looking up guess-factor ranges stored for situations like the
 * current gun wave and picking the angle most of them support. setWave must supply currentWave
 * before getAngle, which queries the anti-surfer or main nearest-neighbour model on the bot, turns
 * the neighbours into angles in gaussDensity, paints the choice and returns it, or
 * Double.POSITIVE_INFINITY when nothing is available. logHit feeds the same model with a wave's
 * recorded guess-factor bounds, and maxOverlap is an interval-counting alternative to the density
 * pick.
 */
package catcat20.core.gun.waveGun;

import catcat20.core.bot.Bot;
import catcat20.core.gun.Gun;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.knn.KNNData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;

import robocode.RoundEndedEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

public class WaveGun extends Gun {
    public Color color;
    public String label;

    private static class MeleeFiringAngle {
        public final double angle;
        public final double distance;
        public final double bandwidth;
        public double scanWeight;
        /**
         * Creates a new Melee Firing Angle.
         *
         * @param angle     The firing angle
         *                  发射角度
         * @param distance  The distance to the bot
         *                  与bot的距离
         * @param bandwidth Our observed bandwidth of his guess factors
         *           对 bot guess factor的观察
         */
        public MeleeFiringAngle(double angle, double distance, double bandwidth, double scanWeight) {
            this.angle = angle;
            this.distance = distance;
            this.bandwidth = bandwidth;
            this.scanWeight = scanWeight;
        }
    }




    /**
     * Selects both which model on the bot is queried and updated and how gaussDensity maps guess
     * factors to angles.
     */
    public boolean antiSurfer = false;
    public GunWave currentWave;

    public WaveGun(TeamRobot _robot,Color color, String label,boolean antiSurferModel) {
        super(_robot);
        this.color=color;
        this.label=label;
        this.antiSurfer = antiSurferModel;
    }

    public void init() {

    }

    @Override
    public void execute() {

    }

    @Override
    public void onRoundEnded(RoundEndedEvent e) {

    }
    public void setWave(GunWave w) {
        currentWave = w;
    }


    /**
     * Ten percent opaque fills for the per-neighbour arcs, red for the main model and blue for the
     * anti-surfer one.
     */
    Color transRed = new Color(1,0,0,0.1f);
    Color transBlue = new Color(0,0,1,0.1f);
    Point2D.Double myPos;
    public double getAngle(double power) {
        if(currentWave!=null){
            // gaussDensity and maxOverlap draw from myPos, so it has to be set here before either
            // runs.
            myPos = new Point2D.Double(_robot.getX(), _robot.getY());
            Graphics2D g = _robot.getGraphics();
            Point2D.Double drawPos = new Point2D.Double();
            Bot bot = Radar.nearestBot;
            if(bot != null&&bot.currentState!=null&&bot.isAlive){

                ArrayList<KNNData<GunGF>> nearestNeighbors = null;
                // The anti-surfer model uses a tenth of its stored points as k and the main model
                // their square root, both passed through LUtils.limit(1, k, 16); with 400 points
                // that is 40 and 20, so 16 either way.
                if(antiSurfer){
                    int k = bot.antiSurferModel.tree.size()/10;
                    k = LUtils.limit(1,k,16);
                    nearestNeighbors = bot.antiSurferModel.getNearestNeighborsList(currentWave,k);
                }
                else{
                    int k = (int)Math.sqrt(bot.mainGunModel.tree.size());
                    k = LUtils.limit(1,k,16);
                    nearestNeighbors = bot.mainGunModel.getNearestNeighborsList(currentWave,k);
                }

                double bestAngle = gaussDensity(nearestNeighbors);



                // Only a finite result is drawn, as a white 4-pixel line under a 2.5-pixel line in
                // the gun colour, with the previous stroke restored afterwards.
                if (bestAngle != Double.POSITIVE_INFINITY
                        && !Double.isNaN(bestAngle))
                {
                    Stroke reset = g.getStroke();
                    g.setStroke(bsw);
                    LUtils.projectWithCache(myPos,bestAngle,1500,drawPos);
                    g.setColor(Color.white);
                    g.drawLine((int) myPos.x, (int) myPos.y, (int) drawPos.x, (int) drawPos.y);
                    g.setStroke(bs);
                    LUtils.projectWithCache(myPos,bestAngle,1500,drawPos);
                    g.setColor(getColor());
                    g.drawLine((int) myPos.x, (int) myPos.y, (int) drawPos.x, (int) drawPos.y);
                    g.setStroke(reset);
                    return bestAngle;
                }
            }
        }
        return Double.POSITIVE_INFINITY;
    }




    BasicStroke fillbs= new BasicStroke(10);

    BasicStroke bs = new BasicStroke(2.5f);
    BasicStroke bsw = new BasicStroke(4);

     /**
      * Turns each neighbour into a firing angle and returns the angle with the highest summed
      * support from all neighbours, or Double.POSITIVE_INFINITY when there are no neighbours or
      * every density is NaN.
      */
     public double gaussDensity(ArrayList<KNNData<GunGF>> nearestNeighbors){
        Graphics2D g = _robot.getGraphics();
        Point2D.Double drawPos = new Point2D.Double();
        ArrayList<MeleeFiringAngle> firingAngles = new ArrayList<MeleeFiringAngle>();
        double totalWeight = 0;
        for(KNNData<GunGF> data:nearestNeighbors){
            // By default the angle aims at the centre of the neighbour's guess-factor range, e.g.
            // -0.2 to 0.6 gives 0.2, scaled by the wave's maximum escape angle.
            double gf = (data.data.maxGuessFactor+data.data.minGuessFactor)/2;
            double fireAngle = currentWave.firingAngle(gf);
           // In anti-surfer mode the centre of the precise range is used instead, scaled by
           // meas[1] when positive and by meas[0] otherwise in place of the maximum escape angle.
           if(antiSurfer){
               gf = (data.data.preciseMaxGuessFactor+data.data.preciseMinGuessFactor)/2;
               if(gf >0){
                   fireAngle = currentWave.directAngle - gf * currentWave.direction * currentWave.meas[1];
               }
               else{
                   fireAngle = currentWave.directAngle + gf * currentWave.direction * currentWave.meas[0];
               }

           }
            // A smaller neighbour distance gives a larger weight: 0.25 gives 2 and 4 gives 0.5.
            double scanWeight = 1/Math.sqrt(data.distance);
            double bandwidth = (data.data.maxGuessFactor - data.data.minGuessFactor);
            totalWeight += scanWeight;
            // Every entry gets the same distance from the wave's origin to enState, so that
            // divisor scales all densities alike and never changes which angle wins.
            MeleeFiringAngle angle = new MeleeFiringAngle(fireAngle,currentWave.enState.distance(currentWave.x, currentWave.y),bandwidth,scanWeight);
            firingAngles.add(angle);
            LUtils.projectWithCache(myPos,angle.angle,130,drawPos);
            g.setColor(transRed);
           if(antiSurfer){
               g.setColor(transBlue);
           }
            double fireAngle1 = currentWave.firingAngle(data.data.minGuessFactor);
            double width = (data.data.maxGuessFactor - data.data.minGuessFactor);
            g.fillArc((int) myPos.x - 150,
                    (int) myPos.y - 150,
                    300,
                    300,
                    (int) Math.toDegrees(fireAngle1),
                    (int) Math.toDegrees(width));
        }
        Double bestAngle = null;
        double bestDensity = Double.NEGATIVE_INFINITY;

        // Candidates are only the neighbours' own angles; each is scored by summing a Gaussian of
        // its angular gap to every neighbour, the gap divided by that neighbour's bandwidth, and
        // the first of equal scores is kept.
        for (MeleeFiringAngle xFiringAngle : firingAngles) {
            // See what max density it has

            double xDensity = 0;

            // Give density weights to all the points


            for (MeleeFiringAngle yFiringAngle : firingAngles) {
                double ux = Utils.normalRelativeAngle(xFiringAngle.angle
                        - yFiringAngle.angle) / (yFiringAngle.bandwidth);

                xDensity += (yFiringAngle.scanWeight * Math.exp(-0.5 * ux
                        * ux))
                        / (yFiringAngle.distance);


            }

            if (xDensity > bestDensity) {
                bestAngle = xFiringAngle.angle;
                bestDensity = xDensity;
            }
        }
        if (bestAngle == null) {
            return Double.POSITIVE_INFINITY;
        }

        return bestAngle;

    }
    /**
     * Treats each neighbour's guess-factor range as an interval and fires at the middle of the
     * stretch covered by the most intervals; it returns Double.POSITIVE_INFINITY for no neighbours
     * and needs myPos from getAngle for its drawing.
     */
    public double maxOverlap(ArrayList<KNNData<GunGF>> nearestNeighbors){

        if(nearestNeighbors.isEmpty()){
            return Double.POSITIVE_INFINITY;
        }
        Graphics2D g = _robot.getGraphics();
        Indice[] indices = new Indice[nearestNeighbors.size() * 2];
        int k = nearestNeighbors.size();
            for(int i = 0; i < k;i++){
                KNNData<GunGF> e = nearestNeighbors.get(i);
                g.setColor(transRed);
                double fireAngle1 = currentWave.firingAngle(e.data.minGuessFactor);
                double width = currentWave.maxEscapeAngle() * (e.data.maxGuessFactor - e.data.minGuessFactor);
                g.fillArc((int) myPos.x - 150,
                        (int) myPos.y - 150,
                        300,
                        300,
                        (int) Math.toDegrees(fireAngle1),
                        (int) Math.toDegrees(width));
                double weight = 1;
                Indice ind = new Indice();
                ind.position = e.data.minGuessFactor;
                ind.height = weight;
                indices[i*2] = ind;
                ind = new Indice();
                ind.position = e.data.maxGuessFactor;
                ind.height = -weight;
                indices[i*2+1] = ind;
            }

        // Sorted by Indice's own ordering; each range adds +1 at its minimum and -1 at its
        // maximum.
        Arrays.sort(indices);

        int maxIndex = indices.length/2-1;
        double value = 0;
        double maxValue = 0;
        // The sweep stops one short so indices[maxIndex+1] exists, and >= keeps the latest
        // position at the maximum. Ordered by position, ranges -0.2 to 0.4 and 0.1 to 0.6 give
        // running sums 1, 2, 1, so maxIndex is 1 and fireGF is (0.1+0.4)/2 = 0.25.
        for(int i = 0;i<indices.length-1;i++){
            value += indices[i].height;
            if(value >=maxValue){
                maxIndex = i;
                maxValue = value;
            }

        }
        double fireGF = (indices[maxIndex].position + indices[maxIndex + 1].position) / 2;
        System.out.println(fireGF);
        return currentWave.firingAngle(fireGF);

    }

    /**
     * The sample is stored on whichever bot is nearest when this runs, with the wave w as its
     * lookup point, and is dropped when that bot is missing, has no current state or is dead.
     */
    public void logHit(GunWave w) {
        Bot bot = Radar.nearestBot;
        if (bot != null && bot.currentState != null && bot.isAlive) {
            GunGF gf = new GunGF();
            gf.maxGuessFactor = w.maxGuessFactor;
            gf.minGuessFactor = w.minGuessFactor;
            gf.preciseMinGuessFactor = w.preciseMinGuessFactor;
            gf.preciseMaxGuessFactor = w.preciseMaxGuessFactor;

            if(antiSurfer){
                bot.antiSurferModel.addPoint(w, gf);
            }
            else{
                bot.mainGunModel.addPoint(w, gf);
            }
        }
    }
    @Override
    public Color getColor() {
        return color;
    }
    @Override
    public String getLabel() {
        return label;
    }
    public void onPaint(Graphics2D g) {


    }
}
