// Stand-in for the host platform: reads the result map's success, log and errorInfo entries.
package kd.bos.service.upgrade;

import java.util.Map;

public class UpgradeResult {
    private final Map<String, Object> result;

    public UpgradeResult(Map<String, Object> result) { this.result = result; }

    public boolean isSuccess() { return result != null && Boolean.TRUE.equals(result.get("success")); }
    public String getLog() { return result == null ? null : (String) result.get("log"); }
    public String getErrorInfo() { return result == null ? null : (String) result.get("errorInfo"); }
}
