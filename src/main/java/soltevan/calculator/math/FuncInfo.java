/*
 * Holds a user function's definitions, which the evaluator tries in list order, together with a
 * result cache keyed by argument maps that the evaluator fills and reads.
 */
package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Stores information about functions
 */
public class FuncInfo {
    private final List<MathExpression> functions = new ArrayList<>();
    private final int numOfParameters;
    /**
     * Keys are whole name-to-value maps compared with Map.equals, so calls with equal arguments
     * share one entry.
     */
    private final Map<Map<String, ? extends Number>, Number> cache = new HashMap<>();

    public FuncInfo(int numOfParameters) {
        this.numOfParameters = numOfParameters;
    }

    public List<MathExpression> getFunctions() {
        return functions;
    }

    public int getNumOfParameters() {
        return numOfParameters;
    }

    public void addCache(Map<String, ? extends Number> params, Number cacheValue) {
        cache.put(params, cacheValue);
    }

    public Number getCache(Map<String, ? extends Number> params) {
        return cache.get(params);
    }

    public void clearCache() {
        // Clears only when there are more than 100000 entries, so smaller caches survive a
        // low-memory request.
        if (cache.size() > 100000) {
            System.out.println("Freeing cache: " + cache.size());
            cache.clear();
        }
    }

    @Override
    public String toString() {
        String s = "";
        for (MathExpression f : functions) {
            s += f.toString() + "\n";
        }

        return s;
    }
}
