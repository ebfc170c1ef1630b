/*
 * Runs a callback inside a TXHandle from TX.required(). Any exception marks the transaction for
 * rollback and is rethrown, and try-with-resources closes the handle either way.
 */
package kd.epm.far.business.common.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class PlatUtil {
    public static void executeWithTXNew(Consumer<TXHandle> consumer) {
        try (TXHandle txHandle = TX.required()) {
            try {
                consumer.accept(txHandle);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }
}
