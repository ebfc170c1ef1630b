package kd.epm.far.common.common.util;

/**
 * Marks a model whose serialized form may be stored compressed.
 */
public interface ISupportGZip {
}
