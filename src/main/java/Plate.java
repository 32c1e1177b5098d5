import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Plate {

	private List<List<Integer[]>> wells = new ArrayList<>();

	public Plate (List<Integer[]> cells, Integer numWells, Integer cellsPerWell) {

		// Unseeded, so each plate differs between runs.
		Random rand = new Random();

		// Each well draws its cells at random, with replacement, from the sample.
		for (int n = 0; n < numWells; n++) {
			List<Integer[]> well = new ArrayList<>();
			for (int c = 0; c < cellsPerWell; c++) {
				// An empty sample makes nextInt throw once a cell is drawn. The same cell array
				// can land in many wells, or twice in one.
				well.add(cells.get(rand.nextInt(cells.size())));
			}
			wells.add(well);
		}
	}

	public int getSize () {
		return wells.size();
	}

	/*** Peptides at the given indices in well n.
	* Index 1 (key) - peptide.
	* Index 2 (value) - number of the well's cells that carry it.
	*/
	public Map<Integer, Integer> assayWellsPeptides (int n, int[] peptideIndices) {

		Map<Integer, Integer> assay = new HashMap<Integer, Integer>();

		for (Integer[] cell : wells.get(n)) {
			for (int i : peptideIndices) {
				// Counts per listed index, so one cell adds one for each chain slot asked for.
				assay.merge(cell[i], 1, (k, one) -> k + one);
			}
		}
		return assay;
	}

	/*** Peptides at the given indices on the whole plate.
	* Index 1 (key) - peptide.
	* Index 2 (value) - number of wells it occurs in.
	*/
	public Map<Integer, Integer> assayWellsPeptides (int[] peptideIndices) {

		Map<Integer, Integer> assay = new HashMap<Integer, Integer>();

		for (int n = 0; n < wells.size(); n++) {
			// Only keys are counted, so a peptide adds one per well however many cells carry it.
			for (Integer p : assayWellsPeptides(n, peptideIndices).keySet()) {
				assay.merge(p, 1, (k, one) -> k + one);
			}
		}
		return assay;
	}

}
