/*
 * Accumulates QFilter conditions in insertion order; toArray returns a new array each time, and an
 * empty builder gives an empty array.
 */
package kd.epm.far.common.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query conditions that all must hold; add and and are the same.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    /**
     * Equivalent to the empty constructor followed by one add.
     */
    public QFBuilder(String field, String cp, Object value) {
        add(field, cp, value);
    }

    public QFBuilder add(String field, String cp, Object value) {
        return add(new QFilter(field, cp, value));
    }

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    /**
     * Only delegates to add; it does not group or nest conditions.
     */
    public QFBuilder and(String field, String cp, Object value) {
        return add(field, cp, value);
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
