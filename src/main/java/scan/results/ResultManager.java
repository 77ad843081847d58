/*
 * Lazily creates one shared instance that makes new ResultCollection objects and saves a
 * collection through its own save method.
 */
package scan.results;

/** Creates the result collections and saves them */
public class ResultManager {
	private static ResultManager instance;

	private ResultManager() {}

	public static ResultManager getInstance() {
		if (instance == null)
			instance = new ResultManager();
		return instance;
	}

	public ResultCollection newResultCollection() throws Exception { return new ResultCollection(); }

	public void saveResultCollection(ResultCollection results) throws Exception { results.save(); }
}
