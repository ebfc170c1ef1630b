// Stand-in for the host platform: a source of DataSet rows.
package kd.bos.algo;

public interface Input {
}
