// Stand-in for the host platform: receives the rows a group reduction emits.
package kd.bos.algo;

public interface Collector {

    void collect(Object[] row);
}
