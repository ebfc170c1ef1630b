/*
 * Turns a source T into a result R, taking context S from a supplier.
 */
package kd.epm.far.business.fidm.template.dto;

import java.util.function.Supplier;

public interface ILoader<T, R, S> {
    R loadDynaObject(T t, Supplier<S> s);
}
