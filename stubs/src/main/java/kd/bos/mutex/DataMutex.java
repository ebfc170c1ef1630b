// Stand-in for the host platform.
package kd.bos.mutex;

import java.io.Closeable;
import java.util.Map;

public interface DataMutex extends Closeable {
    boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict);

    boolean release(String dataObjId, String entityKey, String operationKey);

    Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey);
}
