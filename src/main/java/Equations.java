import org.apache.commons.math3.distribution.HypergeometricDistribution;

public class Equations {

	/*** Chance that two chains of unrelated cells, found in alphaWellCount and betaWellCount
	* of numWells wells, share at least overlapWellCount wells: the hypergeometric upper tail.
	*/
	public static double pValue (Integer numWells,
								 Integer alphaWellCount,
								 Integer betaWellCount,
								 double overlapWellCount) {

		HypergeometricDistribution hyperGeo = new HypergeometricDistribution(numWells, alphaWellCount, betaWellCount);

		// The cast drops any fraction, so an overlap of 2.7 is tested as at least 2 shared wells.
		return hyperGeo.upperCumulativeProbability((int) overlapWellCount);
	}

}
