/*
 * Tests the simulator end to end. Each test draws its own random sample with
 * Simulator.generateCellSample and, where needed, spreads it over a Plate. matchCDR1s is given the
 * result of matchCDR3s, so that call order is kept. The pValue test checks the hypergeometric tail
 * directly, and the last test captures standard output from main.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class SimulatorTest {

	@Test
	public void generateCellSampleMakesDistinctCDR3sAndSharedCDR1s () {

		// Asks for 20 cells with a CDR1 frequency of 4.
		List<Integer[]> cells = Simulator.generateCellSample(20, 4).getCells();

		assertEquals(20, cells.size());

		Set<Integer> cdr3s = new HashSet<Integer>();
		Set<Integer> cdr1s = new HashSet<Integer>();
		for (Integer[] cell : cells) {
			cdr3s.add(cell[0]);
			cdr3s.add(cell[1]);
			cdr1s.add(cell[2]);
			cdr1s.add(cell[3]);
		}
		// Two chains per cell for 20 cells give 40, so no CDR3 is shared between cells or chains.
		assertEquals(40, cdr3s.size());
		assertTrue(cdr3s.stream().allMatch(c -> c >= 1 && c <= 41));
		// 41 CDR3s at one CDR1 per 4 give 11 CDR1s for the 40 CDR1 places.
		assertEquals(11, cdr1s.size());
		// CDR1 values lie above the CDR3 range, so the two kinds never clash as keys in one assay
		// map.
		assertTrue(cdr1s.stream().allMatch(c -> c > 41));
	}

	@Test
	public void plateOccupancyAgreesWithItsWellAssays () {

		// 12 wells of 5 cells, drawn with replacement.
		Plate plate = new Plate(Simulator.generateCellSample(20, 4).getCells(), 12, 5);
		int[] indices = {0, 1};

		assertEquals(12, plate.getSize());

		Map<Integer, Integer> wellCounts = new HashMap<Integer, Integer>();
		for (int n = 0; n < plate.getSize(); n++) {
			// A cell drawn twice into one well adds twice to its chains' counts.
			Map<Integer, Integer> well = plate.assayWellsPeptides(n, indices);
			// Five cells a well, two chains a cell.
			assertEquals(10, well.values().stream().mapToInt(Integer::intValue).sum());
			for (Integer p : well.keySet()) {
				wellCounts.merge(p, 1, (k, one) -> k + one);
			}
		}
		// The plate-wide map counts wells, not cells, so it must equal counting each well's keys
		// once.
		assertEquals(wellCounts, plate.assayWellsPeptides(indices));
	}

	@Test
	public void matchCDR3sPairsEveryAlphaWithItsOwnBeta () {

		List<Integer[]> cells = Simulator.generateCellSample(20, 4).getCells();
		Plate plate = new Plate(cells, 96, 5);

		// Per the note below, 3 is the low well-count threshold.
		MatchingResult result = Simulator.matchCDR3s(cells, plate, 3, 95);

		Map<Integer, Integer> cellPairs = new HashMap<Integer, Integer>();
		for (Integer[] cell : cells) {
			cellPairs.put(cell[0], cell[1]);
		}
		assertEquals(cellPairs, result.getMatchMap());
		assertEquals(20, result.getAllResults().size());
		for (List<String> row : result.getAllResults()) {
			// Column 5 is "Matched correctly?" and column 6 the p-value, matching the header
			// checked in the main test.
			assertEquals("true", row.get(5));
			assertTrue(Double.parseDouble(row.get(6)) < 0.05);
		}
		// A low threshold above every well count leaves nothing to pair.
		assertTrue(Simulator.matchCDR3s(cells, plate, 96, 95).getMatchMap().isEmpty());
	}

	@Test
	public void matchCDR1sKeepsMatchedCDR3PairsAndChecksTheirCDR1s () {

		List<Integer[]> cells = Simulator.generateCellSample(20, 4).getCells();
		Plate plate = new Plate(cells, 96, 5);
		MatchingResult cdr3Result = Simulator.matchCDR3s(cells, plate, 3, 95);

		// Returns two results, one per pass.
		MatchingResult[] results = Simulator.matchCDR1s(cells, plate, 3, 95, cdr3Result);

		assertEquals(2, results.length);

		Map<Integer, Integer[]> cellsByAlpha = new HashMap<Integer, Integer[]>();
		for (Integer[] cell : cells) {
			cellsByAlpha.put(cell[0], cell);
		}
		for (MatchingResult result : results) {
			for (List<String> row : result.getAllResults()) {
				// Row columns: 0 alpha, 1 beta, 2 and 3 the matched CDR1s, 4 whether they are
				// correct.
				Integer[] cell = cellsByAlpha.get(Integer.valueOf(row.get(0)));
				assertEquals(cdr3Result.getMatchMap().get(cell[0]), Integer.valueOf(row.get(1)));
				// Correct when the two CDR1s are the cell's own, in either order.
				Set<String> cellCDR1s = new HashSet<String>(Arrays.asList(cell[2].toString(), cell[3].toString()));
				// Compared as sets, so a cell with CDR1s 42 and 45 counts as correct for a row
				// holding "45","42".
				boolean correct = cellCDR1s.equals(new HashSet<String>(row.subList(2, 4)));
				assertEquals(Boolean.toString(correct), row.get(4));
			}
		}
		// The second pass keeps only pairs that the first pass matched.
		assertTrue(results[0].getAllResults().containsAll(results[1].getAllResults()));
	}

	@Test
	public void pValueIsTheHypergeometricUpperTail () {

		// 4 wells, chains in 2 wells each: both wells shared in 1 of the 6 ways.
		assertEquals(1.0 / 6.0, Equations.pValue(4, 2, 2, 2.0), 1e-12);
		// An overlap of at least 0 covers every outcome, so the tail is 1.
		assertEquals(1.0, Equations.pValue(4, 2, 2, 0.0), 1e-12);
	}

	@Test
	public void mainPrintsTheThreeTablesOrTheUsage () {

		// Standard output is restored in finally, so a failing call cannot leave it redirected for
		// later tests.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			Simulator.main(new String[] {"20", "4", "96", "5", "3", "95"});
			// With no arguments, main prints the usage line, which must come last in the output.
			Simulator.main(new String[] {});
		} finally {
			System.setOut(stdout);
		}

		// \R splits on any line break, so the checks work on both Unix and Windows line endings.
		List<String> lines = Arrays.asList(out.toString().split("\\R"));

		int cdr3Header = lines.indexOf("Alpha,Alpha well count,Beta,Beta well count,Overlap well count,Matched correctly?,P-value");
		assertTrue(cdr3Header >= 0);
		assertEquals(7, lines.get(cdr3Header + 1).split(",").length);
		String cdr1Header = "CDR3 alpha,CDR3 beta,first matched CDR1,second matched CDR1,Correct match?";
		// The CDR1 header appears once for each of the two passes.
		assertEquals(2, lines.stream().filter(cdr1Header::equals).count());
		assertTrue(lines.get(lines.size() - 1).startsWith("Usage: "));
	}

}
