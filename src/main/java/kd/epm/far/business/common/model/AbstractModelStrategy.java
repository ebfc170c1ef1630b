/*
 * Empty abstract base type that ModelStrategyEx extends.
 */
package kd.epm.far.business.common.model;

public abstract class AbstractModelStrategy {
}
