// Stand-in for the host platform: builds in-memory DataSets from inputs.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.input.CollectionInput;

public class Algo {

    public static Algo create(String key) {
        return new Algo();
    }

    /** The rows of all inputs under the row meta of the first. */
    public DataSet createDataSet(Input... inputs) {
        RowMeta meta = ((CollectionInput) inputs[0]).getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Input in : inputs) {
            for (Object[] r : ((CollectionInput) in).getRows()) {
                rows.add(Arrays.copyOf(r, meta.getFieldCount()));
            }
        }
        return new DataSet(meta, rows);
    }
}
