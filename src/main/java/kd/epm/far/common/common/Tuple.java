package kd.epm.far.common.common;

/**
 * Three values read through the public fields p1, p2 and p3; any of them may be null.
 */
public class Tuple<A, B, C> {

    public A p1;
    public B p2;
    public C p3;

    public Tuple(A p1, B p2, C p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }
}
