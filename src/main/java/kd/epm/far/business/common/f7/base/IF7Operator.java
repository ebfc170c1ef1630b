/*
 * Declares a single setter through which implementers receive a custom QFilter.
 */
package kd.epm.far.business.common.f7.base;

import kd.bos.orm.query.QFilter;

public interface IF7Operator {

    public void setCustomFilter(QFilter customFilter);

}
