package catcat20.core.move;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.core.bot.GunData;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.ShadowBullet;
import catcat20.core.utils.knn.GFData;
import catcat20.core.utils.knn.KNNData;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import robocode.Rules;
import robocode.util.Utils;

/**
 * The wave of an enemy's bullet, fired from (x, y) at fireTime.
 */
public class SurfWave extends Point2D.Double {

	/**
	 * One bot the shooter may have aimed at, as it stood when the shot was aimed.
	 */
	public static class WaveData {
		public String name;
		public BotState targetState;
		public double directAngle;
		public int direction = 1;
		public GunData targetGunData;
		public ArrayList<KNNData<GFData>> nearestNeighbors = new ArrayList<KNNData<GFData>>();
	}

	/**
	 * An arc of the wave, in absolute angles, that a bullet of the shooter cannot pass.
	 */
	public static class BulletShadow {
		public double minAngle;
		public double maxAngle;
	}

	public String sourceName;
	public Bot sourceBot;
	public double bulletPower;
	public double bulletVelocity;
	public long fireTime;
	public Point2D.Double myPos;
	public String nearestBotFromSource;

	public boolean isMyWave;
	public boolean isMeleeWave;
	public boolean isRamWave;
	public boolean isFallbackWave;
	public boolean doBranchWave;
	public boolean hasNeighbors;

	public ArrayList<KNNResultWithWave> allNearestNeighbors = new ArrayList<KNNResultWithWave>();
	public ArrayList<WaveData> waveDataArrayList = new ArrayList<WaveData>();
	public ArrayList<BulletShadow> shadows = new ArrayList<BulletShadow>();
	public Map<ShadowBullet, Long> processedBullets = new HashMap<ShadowBullet, Long>();

	public SurfWave(double x, double y, String sourceName, double bulletPower, long fireTime) {
		super(x, y);
		this.sourceName = sourceName;
		this.bulletPower = bulletPower;
		this.fireTime = fireTime;
		bulletVelocity = Rules.getBulletSpeed(bulletPower);
		sourceBot = Radar.getBot(sourceName);
		if (sourceBot == null || sourceBot.shotDataMaps.isEmpty()) {
			return;
		}
		// what the shooter logged for each bot at the tick it aimed
		int ago = LUtils.limit(0, (int) (Radar.myState.time - fireTime), sourceBot.shotDataMaps.size() - 1);
		for (Map.Entry<String, GunData> entry : sourceBot.shotDataMaps.get(ago).entrySet()) {
			ArrayList<BotState> targetStates = entry.getKey().equals(Radar.myName) ? Radar.myStates
					: Radar.getBot(entry.getKey()).states;
			if (targetStates.isEmpty()) {
				continue;
			}
			WaveData waveData = new WaveData();
			waveData.name = entry.getKey();
			waveData.targetState = targetStates.get(LUtils.limit(0, ago, targetStates.size() - 1));
			waveData.targetGunData = entry.getValue();
			waveData.directAngle = LUtils.absoluteBearing(x, y, waveData.targetState.x, waveData.targetState.y);
			waveData.direction = LUtils.sign(waveData.targetGunData.youLatVel);
			waveDataArrayList.add(waveData);
		}
	}

	public double getDistanceTraveled(long time) {
		return bulletVelocity * (time - fireTime);
	}

	public double maxEscapeAngle() {
		return LUtils.maxEscapeAngle(bulletVelocity);
	}

	/**
	 * The guess factor, seen from the bot aimed at in waveData, of a position on the wave.
	 */
	public double guessFactor(WaveData waveData, Point2D.Double pos) {
		double offset = Utils.normalRelativeAngle(LUtils.absoluteBearing(this, pos) - waveData.directAngle);
		return waveData.direction * offset / maxEscapeAngle();
	}

	/**
	 * The absolute angle of a guess factor; the inverse of guessFactor.
	 */
	public double firingAngle(WaveData waveData, double guessFactor) {
		return waveData.directAngle + guessFactor * waveData.direction * maxEscapeAngle();
	}

	/**
	 * My bullet crosses the wave between time - 1 and time: the stretch it crosses is shadowed.
	 */
	public void addBulletShadows(ShadowBullet bullet, long time) {
		castShadow(bullet.simulatePos(time - 1), bullet.simulatePos(time));
		processedBullets.put(bullet, time);
	}

	/**
	 * The arc that the segment p1-p2 covers, as seen from the wave's source.
	 */
	public void castShadow(Point2D.Double p1, Point2D.Double p2) {
		double angle1 = LUtils.absoluteBearing(this, p1);
		double width = Utils.normalRelativeAngle(LUtils.absoluteBearing(this, p2) - angle1);
		BulletShadow shadow = new BulletShadow();
		shadow.minAngle = Math.min(angle1, angle1 + width);
		shadow.maxAngle = Math.max(angle1, angle1 + width);
		shadows.add(shadow);
	}

	/**
	 * The share, 0 to 1, of [hitAngle - bandwidth, hitAngle + bandwidth] that the shadows cover.
	 */
	public double coveredWidthByShadow(double hitAngle, double bandwidth) {
		if (shadows.isEmpty()) {
			return 0;
		}
		double low = hitAngle - bandwidth;
		double high = hitAngle + bandwidth;
		ArrayList<double[]> parts = new ArrayList<double[]>();
		for (BulletShadow shadow : shadows) {
			double min = LUtils.normalizeAngle(shadow.minAngle, hitAngle);
			double max = min + (shadow.maxAngle - shadow.minAngle);
			if (max > low && min < high) {
				parts.add(new double[]{Math.max(min, low), Math.min(max, high)});
			}
		}
		// overlapping shadows count once
		parts.sort((a, b) -> java.lang.Double.compare(a[0], b[0]));
		double covered = 0;
		double end = low;
		for (double[] part : parts) {
			if (part[1] > end) {
				covered += part[1] - Math.max(part[0], end);
				end = part[1];
			}
		}
		return covered / (high - low);
	}
}
