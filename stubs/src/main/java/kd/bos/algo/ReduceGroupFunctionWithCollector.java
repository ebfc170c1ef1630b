// Stand-in for the host platform: reduces the rows of one group to result rows.
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector {

    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterator<Row> rows, Collector collector);
}
