package kd.epm.far.common.common.enums;

/**
 * Kind of a single-member selector. Its callers only carry a value of it.
 */
public enum SingleF7TypeEnum {
}
