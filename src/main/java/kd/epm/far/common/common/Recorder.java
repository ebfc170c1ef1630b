package kd.epm.far.common.common;

/**
 * A mutable holder, so that lambdas and recursive calls can write a result back to their caller.
 */
public class Recorder<T> {

    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}
