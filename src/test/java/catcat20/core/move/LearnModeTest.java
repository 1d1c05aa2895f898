package catcat20.core.move;

import static org.junit.Assert.assertEquals;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.core.bot.GunData;
import catcat20.core.move.formula.SurfKNNModel;
import catcat20.core.move.formula.melee.MeleeComplexFormula;
import catcat20.core.move.formula.melee.MeleeFormula;
import catcat20.core.utils.knn.GFData;

import com.google.gson.GsonBuilder;
import com.google.gson.ReflectionAccessFilter;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The learn mode: hot trees written as JSON come back through Bot's static block and go on learning.
 * Runs in a JVM of its own (surefire forks one a class), so Bot is first loaded here.
 */
public class LearnModeTest {

	@Test
	public void hotTreesReadBackByBotKeepLearning() {
		ArrayList<SurfKNNModel<GFData>> trees = new ArrayList<>();
		// Two trees with different maxK, so the check at the end shows each keeps its own through
		// JSON.
		trees.add(new SurfKNNModel<GFData>(new MeleeFormula()).setMaxK(5));
		trees.add(new SurfKNNModel<GFData>(new MeleeComplexFormula()).setMaxK(10));

		SurfWave w = new SurfWave(100, 100, "shooter", 2, 0);
		SurfWave.WaveData waveData = new SurfWave.WaveData();
		waveData.name = "me";
		waveData.targetState = new BotState();
		waveData.targetState.x = 400;
		waveData.targetState.y = 500;
		waveData.targetGunData = new GunData();
		waveData.targetGunData.youLatVel = 6;
		w.waveDataArrayList.add(waveData);
		GFData data = new GFData();
		data.guessFactor = 0.7;
		data.weight = 1;
		for (SurfKNNModel<GFData> tree : trees) {
			tree.addPoint(w, waveData, data);
		}

		// as Surfing.endTask writes it
		SurfDefaultTree.hotTreeJson = new GsonBuilder()
				.addReflectionAccessFilter(ReflectionAccessFilter.BLOCK_INACCESSIBLE_JAVA)
				.create().toJson(trees);
		new Bot("reader");

		assertEquals(2, SurfDefaultTree.hotTrees.size());
		for (SurfKNNModel<GFData> tree : SurfDefaultTree.hotTrees) {
			// The one point read back still carries GF 0.7.
			assertEquals(0.7, tree.getNearestNeighborsList(w, waveData).get(0).data.guessFactor, 0);
			tree.addPoint(w, waveData, data);
			// The point read back plus the new one: the tree still takes points.
			assertEquals(2, tree.tree.size());
		}
		// maxK survives the round trip.
		assertEquals(5, SurfDefaultTree.hotTrees.get(0).maxK);
	}
}
