/*
 * Bundles the outcome of one matching run: free-text comments, a header row, table rows, a map
 * pairing matched chains, and elapsed time. The constructor keeps the references it is given, and
 * the getters return them.
 */
import java.time.Duration;
import java.util.List;
import java.util.Map;

public class MatchingResult {

	private List<String> comments;

	private List<String> headers;

	private List<List<String>> allResults;

	/**
	 * In CDR3 results, keys are matched alpha chains and values their betas, as the tests compare
	 * it with each cell's own pair.
	 */
	private Map<Integer, Integer> matchMap;

	private Duration time;

	public MatchingResult (List<String> comments,
						   List<String> headers,
						   List<List<String>> allResults,
						   Map<Integer, Integer> matchMap,
						   Duration time) {
		this.comments = comments;
		this.headers = headers;
		this.allResults = allResults;
		this.matchMap = matchMap;
		this.time = time;
	}

	public List<String> getHeaders () {
		return headers;
	}

	public List<List<String>> getAllResults () {
		return allResults;
	}

	public Map<Integer, Integer> getMatchMap () {
		return matchMap;
	}

	public Duration getTime () {
		return time;
	}

}
