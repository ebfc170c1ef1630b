// Stand-in for the host platform: a transaction scope; a marked rollback undoes the store's and the database's changes.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean closed;

    TXHandle() {
        TX.begin();
    }

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end();
        }
    }
}
