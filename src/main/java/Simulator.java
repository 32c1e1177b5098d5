import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import org.jgrapht.alg.interfaces.MatchingAlgorithm;
import org.jgrapht.alg.matching.MaximumWeightBipartiteMatching;
import org.jgrapht.generate.SimpleWeightedBipartiteGraphMatrixGenerator;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleWeightedGraph;

public class Simulator {


	/**
	 * These index constants give the slot positions in each cell array, {CDR3 alpha, CDR3 beta,
	 * CDR1 alpha, CDR1 beta}. They must agree with the array built in generateCellSample.
	 */
	private static int cdr3AlphaIndex = 0;

	private static int cdr3BetaIndex = 1;

	private static int cdr1AlphaIndex = 2;

	private static int cdr1BetaIndex = 3;

	// Methods 

	public static void main (String[] args) {

		// All six arguments are parsed as integers. Any non-numeric one throws
		// NumberFormatException.
		if (args.length < 6) {
			System.out.println("Usage: Simulator <distinct cells> <CDR1 frequency> <wells> <cells per well> <low overlap threshold> <high overlap threshold>");
			return;
		}

		Integer lowThreshold = Integer.valueOf(args[4]);
		Integer highThreshold = Integer.valueOf(args[5]);

		CellSample sample = generateCellSample(Integer.valueOf(args[0]), Integer.valueOf(args[1]));

		Plate samplePlate = new Plate(sample.getCells(), Integer.valueOf(args[2]), Integer.valueOf(args[3]));

		MatchingResult cdr3Result = matchCDR3s(sample.getCells(), samplePlate, lowThreshold, highThreshold);
		printResult(cdr3Result);

		// CDR1 matching reads the alpha-to-beta match map from the CDR3 result, so it must run
		// after matchCDR3s.
		for (MatchingResult cdr1Result : matchCDR1s(sample.getCells(), samplePlate, lowThreshold, highThreshold, cdr3Result)) {
			printResult(cdr1Result);
		}
	}

	// Prints the header, then one line a row, values comma-separated.
	private static void printResult (MatchingResult result) {

		System.out.println(String.join(",", result.getHeaders()));

		for (List<String> row : result.getAllResults()) {
			System.out.println(String.join(",", row));
		}
	}

	public static CellSample generateCellSample (Integer numDistinctCells,
						 Integer cdr1Freq) {
		
		List<Integer> numbersCDR3 = new ArrayList<Integer>();
		List<Integer> numbersCDR1 = new ArrayList<Integer>();		
		
		// Two CDR3s per cell, plus one spare.
		Integer numDistCDR3s = (2 * numDistinctCells) + 1;

		// Distinct alpha or beta chains. 
		IntStream.range(1, (numDistCDR3s + 1)).forEach(cdr3Number -> numbersCDR3.add(cdr3Number));

		// CDR1 numbers start above the CDR3 range, about one CDR1 per cdr1Freq CDR3s.
		IntStream.range((numDistCDR3s + 1), ((numDistCDR3s + 1) + ((numDistCDR3s) / cdr1Freq) + 1)).forEach(cdr1Number -> numbersCDR1.add(cdr1Number));

		// Worked example: 5 cells give CDR3s 1 to 11. With cdr1Freq 3, 11 / 3 = 3 plus one gives 4
		// CDR1s, numbered 12 to 15. A cdr1Freq of 0 throws ArithmeticException from the integer
		// division.
		Collections.shuffle(numbersCDR3);
		Collections.shuffle(numbersCDR1);

		List<Integer[]> distinctCells = new ArrayList<>();
		
		// Minus one so that the odd leftover CDR3 is not paired.
		for (int i = 0; i < numbersCDR3.size() - 1; i += 2) {

			Integer tmpCDR3a = numbersCDR3.get(i);

			Integer tmpCDR3b = numbersCDR3.get(i + 1);

			// Modulo reuses CDR1s across cells.
			Integer tmpCDR1a = numbersCDR1.get(i % numbersCDR1.size());

			// Example with 4 CDR1s: i = 0 takes CDR1s 0 and 1, i = 2 takes 2 and 3, and i = 4
			// wraps back to 0 and 1. So cells 1 and 3 share both CDR1s.
			Integer tmpCDR1b = numbersCDR1.get((i + 1) % numbersCDR1.size());

			// The order here must match cdr3AlphaIndex, cdr3BetaIndex, cdr1AlphaIndex and
			// cdr1BetaIndex.
			Integer[] tmp = {tmpCDR3a, tmpCDR3b, tmpCDR1a, tmpCDR1b};

			distinctCells.add(tmp);

		}	

		return new CellSample(distinctCells, cdr1Freq);

	}

	public static MatchingResult matchCDR3s (List<Integer[]> distinctCells, 
											 Plate samplePlate,
											 Integer lowThreshold,
											 Integer highThreshold) {

		System.out.println( "Cells: " + distinctCells.size());

		Instant start = Instant.now();

		// Number of wells on the plate.
		int numWells = samplePlate.getSize();

		// These are one-element arrays to fit the int[] index parameter. The CDR1 pass passes two
		// indices so that alpha and beta chains are pooled.
		int[] alphaIndex = {cdr3AlphaIndex};

		int[] betaIndex = {cdr3BetaIndex};

		/*** Each map uses the following protocol:
		* Index 1 (key) - peptide.
		* Index 2 (value) - count of occurrence.
		*/
		Map<Integer, Integer> allAlphas;
		Map<Integer, Integer> allBetas;

		System.out.println("Making cell maps");

		// Maps each cell's CDR3 alpha to its CDR3 beta.
		Map<Integer, Integer> distCellsMapAlphaKey = makePeptideToPeptideMap(distinctCells, cdr3AlphaIndex, cdr3BetaIndex);

		System.out.println("Cell maps made");
		System.out.println("Making well maps");

		allAlphas = samplePlate.assayWellsPeptides(alphaIndex);
		allBetas = samplePlate.assayWellsPeptides(betaIndex);

		int alphaCount = allAlphas.size();
		System.out.println("all alphas count: " + alphaCount);

		int betaCount = allBetas.size();
		System.out.println("all betas count: " + betaCount);

		System.out.println("Well maps made");
		System.out.println("Removing peptides present in all wells.");

		System.out.println("Removing peptides with occupancy below the minimum overlap threshold");

		// The upper bound numWells - 1 drops peptides seen in every well, because they co-occur
		// with everything. Example: with 96 wells and low 5, peptides seen in 5 to 95 wells are
		// kept.
		filterByOccupancyThreshold(allAlphas, lowThreshold, numWells - 1);

		filterByOccupancyThreshold(allBetas, lowThreshold, numWells - 1);

		System.out.println("Peptides removed");

		int pairableAlphaCount = allAlphas.size();
		System.out.println("Remaining alpha count: " + pairableAlphaCount);

		int pairableBetaCount = allBetas.size();
		System.out.println("Remaining beta count: " + pairableBetaCount);

		// Create map of V1 and V2 vertexes.
		System.out.println("Making vertex maps");

		// Alpha vertices are numbered from 0; beta vertices continue after them.
		Integer vertexStartValue = 0;

		Map<Integer, Integer> plateVtoAMap = makeVertexToPeptideMap (allAlphas, vertexStartValue);
		vertexStartValue += plateVtoAMap.size();

		Map<Integer, Integer> plateVtoBMap = makeVertexToPeptideMap(allBetas, vertexStartValue);

		Map<Integer, Integer> plateAtoVMap = invertVertexMap(plateVtoAMap);
		Map<Integer, Integer> plateBtoVMap = invertVertexMap(plateVtoBMap);

		System.out.println("Vertex maps made");
		System.out.println("Creating adjacency matrix");

		// Number of wells each peptide occurs in.
		Map<Integer, Integer> alphaWellCounts = new HashMap<Integer, Integer>();
		Map<Integer, Integer> betaWellCounts = new HashMap<Integer, Integer>();

		double[][] weights = new double[plateVtoAMap.size()][plateVtoBMap.size()];

		countPeptidesAndFillMatrix(samplePlate,
								   allAlphas,
								   allBetas, 
								   plateAtoVMap,
								   plateBtoVMap,
								   alphaIndex,
								   betaIndex,
								   alphaWellCounts,
								   betaWellCounts,
								   weights);
								
		System.out.println ("matrix created");

		System.out.println ("creating graph");

		// Create bipartite graph from the weight matrix.
		SimpleWeightedGraph<Integer, DefaultWeightedEdge> graph = new SimpleWeightedGraph<Integer, DefaultWeightedEdge>
																										(DefaultWeightedEdge.class);
		
		SimpleWeightedBipartiteGraphMatrixGenerator<Integer, DefaultWeightedEdge> graphGenerator = new SimpleWeightedBipartiteGraphMatrixGenerator<>();

		// First bipartite of two.
		List<Integer> alphaVertices = new ArrayList<Integer>();
		// Vertex maps are LinkedHashMaps numbered in insertion order, so list position k holds
		// vertex k. The generator pairs first.get(i) and second.get(j) with weights[i][j]. That
		// lines up only because rows and columns are numbered in this same order.
		alphaVertices.addAll(plateVtoAMap.keySet());
		graphGenerator.first(alphaVertices);

		// Second bipartite of two.
		List<Integer> betaVertices = new ArrayList<Integer>();
		betaVertices.addAll(plateVtoBMap.keySet());
		graphGenerator.second(betaVertices);

		// To set edge weights.
		graphGenerator.weights(weights);
		graphGenerator.generateGraph(graph);

		System.out.println("Graph created");

		System.out.println("Eliminating edges with weights outside threshold values");
		
		filterByOverlapThreshold(graph, lowThreshold, highThreshold);
		
		System.out.println("Over- and under-weight edges set to 0.0");
		System.out.println("Finding maximum weighted matching");

		// Finds a maximum weight matching in a bipartite graph.
		MaximumWeightBipartiteMatching<Integer, DefaultWeightedEdge> maxWeightMatching = new MaximumWeightBipartiteMatching<>(graph, 
																							  plateVtoAMap.keySet(), 
																							  plateVtoBMap.keySet());
		MatchingAlgorithm.Matching<Integer, DefaultWeightedEdge> graphMatching = maxWeightMatching.getMatching();

		System.out.println("Matching completed");

		// Results Output

		Instant stop = Instant.now();
	
		List<String> header = new ArrayList<String>();
		header.add("Alpha");
		header.add("Alpha well count");
		header.add("Beta");
		header.add("Beta well count");
		header.add("Overlap well count");
		header.add("Matched correctly?");
		header.add("P-value");

		List<List<String>> allResults = new ArrayList<>();

		NumberFormat nf = NumberFormat.getInstance(Locale.US);

		// This keeps three significant digits, rounding HALF_UP. Example: 0.012345 becomes 0.0123.
		MathContext mc = new MathContext(3);

		Iterator<DefaultWeightedEdge> weightIter = graphMatching.iterator();					

		DefaultWeightedEdge e = null;

		int trueCount = 0;
		int falseCount = 0;
		boolean check = false;

		// Alpha to beta map built from the matching
		Map<Integer, Integer> matchMap = new HashMap<>();
		
		while (weightIter.hasNext()) {
		    e = weightIter.next();
		    Integer source = graph.getEdgeSource(e);
		    Integer target = graph.getEdgeTarget(e);
		    // The map is keyed by the alpha peptide, not the vertex. matchCDR1s reads it as an
		    // alpha-to-beta map.
		    matchMap.put(plateVtoAMap.get(source), plateVtoBMap.get(target));

			// Correct if the matched beta is the beta of the alpha's cell
			check = plateVtoBMap.get(target).equals(distCellsMapAlphaKey.get(plateVtoAMap.get(source)));
			
			if (check == true) {
				++trueCount;
			} else {
				++falseCount;
			}
			
			// Outputting the results of the test
			List<String> result = new ArrayList<>();
			result.add(plateVtoAMap.get(source).toString());
		    result.add(alphaWellCounts.get(plateVtoAMap.get(source)).toString());
			result.add(plateVtoBMap.get(target).toString());
			result.add(betaWellCounts.get(plateVtoBMap.get(target)).toString());
			// The edge weight is the overlap well count. Example: an alpha in 30 wells and a beta
			// in 25 wells may share 20 wells.
			result.add(Double.toString(graph.getEdgeWeight(e)));
			result.add(Boolean.toString(check));

			// Calculate and output the p value
			double pValue = Equations.pValue(numWells, 
											 alphaWellCounts.get(plateVtoAMap.get(source)), 
											 betaWellCounts.get(plateVtoBMap.get(target)), 
											 graph.getEdgeWeight(e));

			BigDecimal pValueTrunc = new BigDecimal(pValue, mc);

			result.add(pValueTrunc.toString());

			allResults.add(result);
			
		}

		// Attempt rate is relative to the smaller of the two chain counts.
		int min = alphaCount > betaCount ? betaCount : alphaCount;

		// Example: 40 pairings with 50 alphas and 45 betas give 40 / 45 = 0.889. The alpha and
		// beta counts are taken before the occupancy filter.
		double attemptRate = (double) (trueCount + falseCount) / min;

		// Truncates numeric values to three significant digits.
		BigDecimal attemptRateTrunc = new BigDecimal(attemptRate, mc);

		// Estimating error rate.
		double pairingErrorRate = (double) falseCount / (trueCount + falseCount);

		// Truncates numeric value to three significant digits; with no pairings the rate stays NaN.
		String pairingErrorRateTrunc = Double.isNaN(pairingErrorRate) ? "NaN" : new BigDecimal(pairingErrorRate, mc).toString();
		
		List<String> comments = new ArrayList<>();
		comments.add("Total alphas found: " + alphaCount);
		comments.add("Total betas found: " + betaCount);
		comments.add("High overlap threshold: " + highThreshold);
		comments.add("Low overlap threshold: " + lowThreshold);
		comments.add("Pairing attempt rate: " + attemptRateTrunc);
		comments.add("Correct pairings: " + trueCount);
		comments.add("Incorrect pairings: " + falseCount);
		comments.add("Pairing error rate: " + pairingErrorRateTrunc);
		
		Duration time = Duration.between(start, stop);

		// toSeconds drops the fraction, so runs shorter than one second show 0.
		comments.add("Simulation time: " + nf.format(time.toSeconds()) + " seconds");

		for (String s: comments) {
			System.out.println(s);
		}
		
		return new MatchingResult (comments, header, allResults, matchMap, time);
		
	}
	
	public static MatchingResult[] matchCDR1s (List<Integer[]> distinctCells,
										   Plate samplePlate, 
										   Integer lowThreshold, 
										   Integer highThreshold,
										   MatchingResult priorResult) {
		
		/**
		 * Finds two successive maximum weight matchings of CDR3s to CDR1s, the second without
		 * the edges of the first, then keeps the CDR3 pairs whose CDR1 matches swapped between them.
		 */
		Instant start = Instant.now();
		
		// Pulling data out of CDR3 test results 
		Duration previousTime = priorResult.getTime();
	
		Map<Integer, Integer> previousMatches = priorResult.getMatchMap();
		
		// The user-specified number of wells on the plate
		int numWells = samplePlate.getSize();
		
		int[] cdr3Indices = {cdr3AlphaIndex, cdr3BetaIndex};
		
		int[] cdr1Indices = {cdr1AlphaIndex, cdr1BetaIndex};
		
		Map<Integer, Integer> cdr3AtoBMap, 
							  cdr3BtoAMap,
							  alphaCDR3toCDR1Map,
							  betaCDR3toCDR1Map,
							  allCDR3s,
							  allCDR1s;
		
		/**
		 * First we need to get all of our CDR3 - CDR3 maps, starting with the previously matched CDR3s.
		 */
		System.out.println("Making previous match maps");
		// This is the prior result's own map object. It is only read here.
		cdr3AtoBMap = previousMatches;
		// The matching pairs each alpha with a distinct beta, so this inverse loses no pairs.
		cdr3BtoAMap = invertVertexMap(cdr3AtoBMap);
		
		System.out.println("Previous match maps made");
		
		System.out.println("Making cell maps");
		// Next, we need to make the CDR3 - CDR1 maps
		alphaCDR3toCDR1Map = makePeptideToPeptideMap(distinctCells, cdr3AlphaIndex, cdr1AlphaIndex);
		betaCDR3toCDR1Map = makePeptideToPeptideMap(distinctCells, cdr3BetaIndex, cdr1BetaIndex);
		System.out.println("Cell maps made");
		
		System.out.println("Making well maps");
		
		allCDR3s = samplePlate.assayWellsPeptides(cdr3Indices);
		allCDR1s = samplePlate.assayWellsPeptides(cdr1Indices);
		
		int CDR3Count = allCDR3s.size();
		System.out.println("all CDR3s count: " + CDR3Count);
		
		int CDR1Count = allCDR1s.size();
		System.out.println("all CDR1s count: " + CDR1Count);
		
		System.out.println("Well maps made");
		System.out.println("Removing unpaired CDR3s from well maps");
		
		List<Integer> unpairedCDR3s = new ArrayList<Integer>();
		// We have to remove all unpaired CDR3s from the pool of CDR3s to iterate through
		// Using the first map we created, and the benefit of a bijection, we can do this cheaply
		for (Integer i : allCDR3s.keySet()){
			// A CDR3 is kept if the CDR3 pass paired it, either as an alpha (a key) or as a beta
			// (a value). The inverted map handles the value lookup without scanning.
			if (cdr3AtoBMap.containsKey(i)){
			// Checking to see if it's an 'alpha' or 'beta'
			} else if (cdr3BtoAMap.containsKey(i)){
			} else {
				unpairedCDR3s.add(i);
			}
		}
		
		// Removal happens after the scan, because removing from allCDR3s while iterating its key
		// set would break the iteration.
		for (Integer i : unpairedCDR3s){
			allCDR3s.remove(i);
		}
		
		System.out.println("Unpaired CDR3s removed.");
		System.out.println("Remaining CDR3 count: " + allCDR3s.size());
		
		System.out.println("Removing below-minimum-overlap-threshold and saturating-occupancy CDR1s");
		// Remove CDR1s present in every well and CDR1s that don't reach our min threshold
		filterByOccupancyThreshold(allCDR1s, lowThreshold, numWells - 1);
		
		System.out.println("CDR1s removed.");
		System.out.println("Remaining CDR1 count: " + allCDR1s.size());
		
		System.out.println("Making vertex maps");
		
		// First step, we need to create V1 and V2 vertices, starting with V1
		// We start everything at zero //
		Integer vertexStartValue = 0;
		
		Map<Integer, Integer> plateVtoCDR3Map = makeVertexToPeptideMap(allCDR3s, vertexStartValue);
		vertexStartValue += plateVtoCDR3Map.size();
		
		Map<Integer, Integer> plateVtoCDR1Map = makeVertexToPeptideMap(allCDR1s, vertexStartValue);
		
		Map<Integer, Integer> plateCDR3toVMap = invertVertexMap(plateVtoCDR3Map);
		Map<Integer, Integer> plateCDR1toVMap = invertVertexMap(plateVtoCDR1Map);
		
		System.out.println("Vertex maps made");
		System.out.println("Creating adjacency matrix");
	
		Map<Integer, Integer> cdr3WellCounts = new HashMap<Integer, Integer>();
		Map<Integer, Integer> cdr1WellCounts = new HashMap<Integer, Integer>();
		
		double[][] weights = new double[plateVtoCDR3Map.size()][plateVtoCDR1Map.size()];
	
		countPeptidesAndFillMatrix(samplePlate,
								   allCDR3s,
								   allCDR1s, 
								   plateCDR3toVMap,
								   plateCDR1toVMap,
								   cdr3Indices,
								   cdr1Indices,
								   cdr3WellCounts,
								   cdr1WellCounts,
								   weights);
		
		System.out.println("Matrix created");
		System.out.println("Creating graph");
		
		SimpleWeightedGraph<Integer, DefaultWeightedEdge> graph = new SimpleWeightedGraph<Integer, DefaultWeightedEdge>
																											(DefaultWeightedEdge.class);
		SimpleWeightedBipartiteGraphMatrixGenerator<Integer, DefaultWeightedEdge> graphGenerator = new SimpleWeightedBipartiteGraphMatrixGenerator<>();

		// First vertex list
		List<Integer> cdr3Vertices = new ArrayList<Integer>();
		// As in the CDR3 pass, list order must match the weight matrix rows, and the CDR1 list
		// order must match its columns.
		cdr3Vertices.addAll(plateVtoCDR3Map.keySet());
		graphGenerator.first(cdr3Vertices);
		
		//Second vertex list
		List<Integer> cdr1Vertices = new ArrayList<Integer>();
		cdr1Vertices.addAll(plateVtoCDR1Map.keySet());
		graphGenerator.second(cdr1Vertices);
		
		// Weights
		graphGenerator.weights(weights);
		graphGenerator.generateGraph(graph);
		
		System.out.println("Graph created");
	
		System.out.println("Removing edges outside of weight thresholds");
	
		filterByOverlapThreshold(graph, lowThreshold, highThreshold);
		
		System.out.println("Over- and under-weight edges set to 0.0");
		System.out.println("Finding first maximum weighted matching");
		
		// initialize a new object
		MaximumWeightBipartiteMatching<Integer, DefaultWeightedEdge> firstMaxWeightMatching = new MaximumWeightBipartiteMatching<>(graph, 
																							  plateVtoCDR3Map.keySet(), 
																							  plateVtoCDR1Map.keySet());
		MatchingAlgorithm.Matching<Integer, DefaultWeightedEdge> graphMatching = firstMaxWeightMatching.getMatching();
		
		System.out.println("First maximum weighted matching found");

		// Making the resulting map from the matching
		Map<Integer, Integer> firstMatchCDR3toCDR1Map = new HashMap<>();
		Iterator<DefaultWeightedEdge> weightIter = graphMatching.iterator();					
		DefaultWeightedEdge e = null;
		
		while (weightIter.hasNext()) {
		    e = weightIter.next();
		    Integer source = graph.getEdgeSource(e);
		    Integer target = graph.getEdgeTarget(e);
		    firstMatchCDR3toCDR1Map.put(plateVtoCDR3Map.get(source), plateVtoCDR1Map.get(target));
		}

		System.out.println("First pass matches: " + firstMatchCDR3toCDR1Map.size());
		
		// Having that saved, we need to remove the edges from the old graph
		System.out.println("Removing edges from first maximum weighted matching");
		
		weightIter = graphMatching.iterator();
		while (weightIter.hasNext()) {
		    // Only the edges chosen by the first matching are removed, and zero-weight edges stay.
		    // This makes the second matching differ from the first on every edge.
		    graph.removeEdge(weightIter.next());
		}
		
		System.out.println("Edges removed");
		System.out.println("Finding second maximum weighted matching");
		
		// Reinitialize the matching object
		MaximumWeightBipartiteMatching<Integer, DefaultWeightedEdge> secondMaxWeightMatching = new MaximumWeightBipartiteMatching<>(graph, 
																							  plateVtoCDR3Map.keySet(), 
																							  plateVtoCDR1Map.keySet());
		// Redefine 
		graphMatching = secondMaxWeightMatching.getMatching();
		
		System.out.println("Second maximum weighted matching found");
		
		// Our second matching map
		Map<Integer, Integer> secondMatchCDR3toCDR1Map = new HashMap<>();
		weightIter = graphMatching.iterator();					
		
		while (weightIter.hasNext()) {
		    e = weightIter.next();
		    Integer source = graph.getEdgeSource(e);
		    Integer target = graph.getEdgeTarget(e);
		    secondMatchCDR3toCDR1Map.put(plateVtoCDR3Map.get(source), plateVtoCDR1Map.get(target));

		}
		System.out.println("Second pass matches: " + secondMatchCDR3toCDR1Map.size());
		
		////////////			Having made both graphs, its time to intersect them.			//////////////////
		
		System.out.println("Mapping first pass CDR3 alpha/beta pairs");
		
		Map<Integer, Integer> firstMatchesMap = new LinkedHashMap<>();
		
		// A pair is kept only if both its alpha and its beta received a CDR1 in the first
		// matching. Pairs with only one match are skipped.
		for (Integer alphaCDR3 : cdr3AtoBMap.keySet()){
			if (firstMatchCDR3toCDR1Map.containsKey(alphaCDR3)){
				Integer betaCDR3 = cdr3AtoBMap.get(alphaCDR3);
				// Both CDR3s of the pair need a first pass CDR1 match
				if (firstMatchCDR3toCDR1Map.containsKey(betaCDR3)) {
					firstMatchesMap.put(alphaCDR3, firstMatchCDR3toCDR1Map.get(alphaCDR3));
					firstMatchesMap.put(betaCDR3, firstMatchCDR3toCDR1Map.get(betaCDR3));
				} else {
			    }
			} else {
			}
		}
		
		System.out.println("First pass CDR3 alpha/beta pairs mapped");
		System.out.println("Mapping second pass CDR3 alpha/beta pairs.");

		
		System.out.println("Finding CDR3 pairs that swapped CDR1 matches between first pass and second pass.");
		/** First step - find the pairs in the Alpha CDR3 - Beta CDR3 map that are also in both CDR3 - CDR1 maps
		 * created by the simulation.
		 */
		
		Map<Integer, Integer> dualMatchesMap = new LinkedHashMap<>();
		
		for (Integer i : cdr3AtoBMap.keySet()){
			if (firstMatchCDR3toCDR1Map.containsKey(i) && secondMatchCDR3toCDR1Map.containsKey(i)){
				
				// Both CDR3s of the pair need a match in both passes
				Integer j = cdr3AtoBMap.get(i);
				if (firstMatchCDR3toCDR1Map.containsKey(j) && secondMatchCDR3toCDR1Map.containsKey(j)) {
					// This will compare all values from all 4 maps for each CDR3/CDR3 pair
					if ((firstMatchCDR3toCDR1Map.get(i).equals(secondMatchCDR3toCDR1Map.get(j))) && 
							(firstMatchCDR3toCDR1Map.get(j).equals(secondMatchCDR3toCDR1Map.get(i)))) {
												
						dualMatchesMap.put(i, firstMatchCDR3toCDR1Map.get(i));
						dualMatchesMap.put(j, firstMatchCDR3toCDR1Map.get(j));
					}
				} else {
					
				}
					
			
			} else {
				
			}
		}
		
		System.out.println("Second pass mapping made. Dual CDR3/CDR1 pairings found.");
		
		// The stop time is taken before result rows are checked and formatted, so timing covers
		// only the matching work.
		Instant stop = Instant.now();

		
		// Check each matched pair against the true CDR3 to CDR1 maps of the distinct cells.
		System.out.println("RESULTS FOR FIRST PASS MATCHING");
		
		List<List<String>> allResults = new ArrayList<>();
		Integer trueCount = 0;
		
		// We need an iterator for the keys
    	Iterator<Integer> iter = firstMatchesMap.keySet().iterator(); 
		
			while (iter.hasNext()) {
    		
        	Boolean proven = false; // temporary value for each list of results
        	
        	// Stores the individual results until they have been placed in the 'all results' List
        	List<String> tmp = new ArrayList<>();
        	
        	// indexes 0 and 1, respectively
        	tmp.add(iter.next().toString()); // CDR3 alpha
        	// Each pass reads two keys, an alpha and then its beta. This relies on firstMatchesMap
        	// being a LinkedHashMap that is only ever filled in alpha/beta pairs, in that order.
        	tmp.add(iter.next().toString()); // CDR3 beta
        	
        	// indexes 2 and 3, respectively
        	tmp.add(firstMatchesMap.get(Integer.valueOf(tmp.get(0))).toString()); // first matched CDR1 for CDR3 alpha
        	tmp.add(firstMatchesMap.get(Integer.valueOf(tmp.get(1))).toString()); // first matched CDR1 for CDR3 beta
        	
        	// The pair is correct if its two CDR1s belong to the two CDR3s, in either order.
        	// check to see if the first set matches
        	if (alphaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(0))).equals(Integer.valueOf(tmp.get(2)))) {
        		if (betaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(1))).equals(Integer.valueOf(tmp.get(3)))) {
        			proven = true;
        		}
        	
        	} else {
        	//check to see if the second possibility holds
        			if (alphaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(0))).equals(Integer.valueOf(tmp.get(3))) 
        				&& (betaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(1))).equals(Integer.valueOf(tmp.get(2))))) {
        			proven = true;
        			
        		}
        	}
        	
        	// This is to be put at the end of the allResults
        	tmp.add(proven.toString()); // correct match?
        	
        	allResults.add(tmp);
        	
		
	    	if (proven == true) {
	    		++trueCount;
	    	}
	    	
	    }
		
		// Here is where we add in the performance metrics
		
		List<String> comments = new ArrayList<>();
        	
        comments.add("Plate size: " + samplePlate.getSize() + " wells");

        comments.add("Previous pairs found: " + previousMatches.size());
       
        comments.add("CDR1 matches attempted: " + allResults.size());

        // Each result row is one CDR3 pair and previousMatches has one entry per pair, so both are
        // counted in pairs. Example: 30 rows from 40 pairs give 0.75.
        double attemptRate = (double) allResults.size() / previousMatches.size();

        comments.add("Matching attempt rate: " + attemptRate);
        
        comments.add("Number of correct matches: " + trueCount);
        
        // With no rows, 0 / 0 in double arithmetic prints as NaN.
        double correctRate = (double) trueCount / allResults.size();
        
        comments.add("Correct matching rate: " + correctRate);
        
        // Importing Number Format from the Java Text package to include separators. 
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        // Gets Duration between our start and stop for the final outputted matches. 
        Duration time = Duration.between(start, stop);
        // Adds the Duration of the prior CDR3 matching
        time = time.plus(previousTime);
        
        comments.add("Simulation time: " + nf.format(time.toSeconds()) + " seconds");
        
        for (String s: comments) {
        	System.out.println(s);
        }
		
        List<String> headers = new ArrayList<String>();
        
			headers.add("CDR3 alpha");
			headers.add("CDR3 beta");
			headers.add("first matched CDR1");
			headers.add("second matched CDR1");
			headers.add("Correct match?");
        	
        	
        // firstTest and dualTest share the same headers list and the same duration.
        MatchingResult firstTest = new MatchingResult(comments, headers, allResults, firstMatchesMap, time);
					      
		System.out.println("RESULTS FOR SECOND PASS MATCHING");
        allResults = new ArrayList<>();
        trueCount = 0;
        
        // We need an iterator for the keys
    	iter = dualMatchesMap.keySet().iterator(); 
		
			while (iter.hasNext()) {
    		
        	Boolean proven = false; // temporary value for each list of results
        	
        	// Stores the individual results until they have been placed in the 'all results' List
        	List<String> tmp = new ArrayList<>();
        	
        	// indexes 0 and 1, respectively
        	tmp.add(iter.next().toString()); // CDR3 alpha
        	// Two keys per pass, as above. dualMatchesMap is likewise only filled in i/j pairs,
        	// alpha first.
        	tmp.add(iter.next().toString()); // CDR3 beta
        	
        	// indexes 2 and 3, respectively
        	tmp.add(dualMatchesMap.get(Integer.valueOf(tmp.get(0))).toString()); // first matched CDR1 for CDR3 alpha
        	tmp.add(dualMatchesMap.get(Integer.valueOf(tmp.get(1))).toString()); // first matched CDR1 for CDR3 beta
        	
        	// The pair is correct if its two CDR1s belong to the two CDR3s, in either order.
        	// check to see if the first set matches
        	if (alphaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(0))).equals(Integer.valueOf(tmp.get(2)))) {
        		if (betaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(1))).equals(Integer.valueOf(tmp.get(3)))) {
        			proven = true;
        		}
        	
        	} else {
        	//check to see if the second possibility holds
        			if (alphaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(0))).equals(Integer.valueOf(tmp.get(3))) 
        				&& (betaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(1))).equals(Integer.valueOf(tmp.get(2))))) {
        			proven = true;
        			
        		}
        	}
        	
        	// This is to be put at the end of the allResults
        	tmp.add(proven.toString()); // correct match?
        	
        	allResults.add(tmp);
        	
		
	    	if (proven == true) {
	    		++trueCount;
	    	}
	    	
	    }
		
		// Here is where we add in the performance metrics
		
		comments = new ArrayList<>();
        	
        comments.add("Plate size: " + samplePlate.getSize() + " wells");

        comments.add("Previous pairs found: " + previousMatches.size());

        comments.add("High overlap threshold: " + highThreshold);

        comments.add("Low overlap threshold: " + lowThreshold);
       
        comments.add("CDR1 matches attempted: " + allResults.size());

        attemptRate = (double) allResults.size() / previousMatches.size();

        comments.add("Matching attempt rate: " + attemptRate);
        
        comments.add("Number of correct matches: " + trueCount);
        
        correctRate = (double) trueCount / allResults.size();
        
        comments.add("Correct matching rate: " + correctRate);
        
        
        comments.add("Simulation time: " + nf.format(time.toSeconds()) + " seconds");
        
        for (String s: comments) {
        	System.out.println(s);
        }

        System.out.println("Simulation time: " + nf.format(time.toSeconds()) + " seconds");
		
        
        // dualMatchesMap stores the first-pass CDR1s. In swapped pairs the second-pass CDR1s are
        // the same two values in reverse.
        MatchingResult dualTest = new MatchingResult(comments, headers, allResults, dualMatchesMap, time);
		
		MatchingResult[] output = {firstTest, dualTest};
		
		return output;
		
	}
	
	private static void countPeptidesAndFillMatrix (Plate samplePlate,
													Map<Integer, Integer> allRowPeptides,
													Map<Integer, Integer> allColumnPeptides,
													Map<Integer, Integer> rowPeptideToVertexMap,
													Map<Integer, Integer> columnPeptideToVertexMap,
													int[] rowPeptideIndices,
													int[] colPeptideIndices,
													Map<Integer, Integer> rowPeptideCounts,
													Map<Integer, Integer> columnPeptideCounts,
													double[][] weights) {
		
		Map<Integer, Integer> wellNRowPeptides = null;
		Map<Integer, Integer> wellNColumnPeptides = null;
		
		// Column vertices are numbered after the row vertices.
		int vertexStartValue = rowPeptideToVertexMap.size();
		int numWells = samplePlate.getSize();
		
		// Each well is visited once and its peptides come from a key set, so a well adds at most 1
		// to any weight. A weight is therefore the number of wells holding both peptides, from 0
		// to numWells.
		for (int n = 0; n < numWells; n++) {
			// Method for finding the row peptides in well n, using the input peptide indices
			wellNRowPeptides = samplePlate.assayWellsPeptides(n, rowPeptideIndices);
			// This loop is for counting the individual row peptides in all the wells!
			
			// This if statement ensures there are no additional peptides added from the well
			for (Integer a : wellNRowPeptides.keySet()){
				if (allRowPeptides.containsKey(a)){
					// This counts wells, not copies: a peptide present in a well adds 1 however
					// often it occurs there. Peptides dropped by the occupancy filter are never
					// counted.
					rowPeptideCounts.merge(a, 1, (k, one) -> k + one);
				}
			}
				// Method for finding the column peptides in well n, using the input peptide indices	
				wellNColumnPeptides = samplePlate.assayWellsPeptides(n, colPeptideIndices);

				// This loop is for counting the individual column peptides in all the wells!
				// This if statement ensures there are no additional peptides added from the well				
				for (Integer b : wellNColumnPeptides.keySet()){
					if (allColumnPeptides.containsKey(b)){
						columnPeptideCounts.merge(b, 1, (k, one) -> k + one);
					}
				}
				
				for (Integer i : wellNRowPeptides.keySet()){
					if (allRowPeptides.containsKey(i)){
						for (Integer j : wellNColumnPeptides.keySet()){
							if (allColumnPeptides.containsKey(j)){
								// Row vertices are numbered from 0, so a row vertex is its own row
								// index. Column vertices continue after the rows, so subtracting
								// the row count gives the column. Example: with 3 alphas (vertices
								// 0 to 2), beta vertex 4 goes to column 1.
								weights[rowPeptideToVertexMap.get(i)][columnPeptideToVertexMap.get(j) - vertexStartValue] += 1.0;
							}
						}
					}
				}
		}
	}
	
	private static void filterByOverlapThreshold (SimpleWeightedGraph<Integer, DefaultWeightedEdge> graph, 
													   int low, 
													   int high) {
		
		// Setting the weight to zero, instead of removing the edge, leaves edgeSet unchanged
		// during the loop. Both bounds are inclusive. Example: with low 5 and high 20, weights 5
		// and 20 stay, while 4 and 21 become 0.0.
		for (DefaultWeightedEdge e : graph.edgeSet()) {
			// A weight of zero marks the edge as no match
			if (graph.getEdgeWeight(e) > high || graph.getEdgeWeight(e) < low) {
				graph.setEdgeWeight(e, 0.0);
		   	}
		}
	}
		      
	private static void filterByOccupancyThreshold (Map<Integer, Integer> wellMap, 
													int low, 
													int high) {
		
		List<Integer> noise = new ArrayList<Integer>();
		
		for (Integer k : wellMap.keySet()) {

			if (wellMap.get(k) > high || wellMap.get(k) < low) {

				noise.add(k);

			}
		}

		// Keys are collected first and removed afterwards so the key set is never changed while it
		// is being iterated.
		for (Integer k : noise) {
			wellMap.remove(k);
		}		
	}
	
	/*** Creates cell map, but you have to know what keyPeptideIndex to put in for the key and 
	*end up with a 1:1 mapping back to cell (say, alpha to beta). 
	*/
	private static Map<Integer, Integer> makePeptideToPeptideMap (List<Integer[]> cells, 
															  	  int keyPeptideIndex, 
															  	  int valuePeptideIndex) {
	
		Map<Integer, Integer> keyPeptideToValuePeptideMap = new HashMap<Integer, Integer>();
	
		for (Integer[] cell : cells) {
			// If two cells share a key peptide, the later cell's value replaces the earlier one.
			keyPeptideToValuePeptideMap.put(cell[keyPeptideIndex], cell[valuePeptideIndex]);
		}
		return keyPeptideToValuePeptideMap;
	}
	
	private static Map<Integer, Integer> makeVertexToPeptideMap (Map<Integer, Integer> peptides, 
																 Integer startValue) {
		
		Map<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
	
		// Numbering from startValue keeps the vertices of both partitions distinct.
		Integer index = startValue;
		
		for (Integer k : peptides.keySet()) {
			
			// Vertices get the numbers startValue to startValue + size - 1, in the key set's
			// iteration order.
			map.put(index, k);
			
			++index;
			}
	
		return map;
	
		}

	/**
	 * If two keys share a value, the key visited last wins. The inverse is lossless only for
	 * one-to-one maps, such as vertex maps and a matching.
	 */
	private static Map<Integer, Integer> invertVertexMap (Map<Integer, Integer> map) {
	
			Map<Integer, Integer> inverse = new HashMap<Integer, Integer>();
	
			for (Integer k : map.keySet()) {
			inverse.put(map.get(k), k);
			}
	
			return inverse;
		}
	
}
