import java.util.List;

public class CellSample {

	// Each cell: {CDR3 alpha, CDR3 beta, CDR1 alpha, CDR1 beta}
	private List<Integer[]> cells;

	private Integer cdr1Freq;

	public CellSample (List<Integer[]> cells, Integer cdr1Freq) {
		this.cells = cells;
		this.cdr1Freq = cdr1Freq;
	}

	/**
	 * Returns the stored list itself, so changes to it show up in this sample.
	 */
	public List<Integer[]> getCells () {
		return cells;
	}

}
