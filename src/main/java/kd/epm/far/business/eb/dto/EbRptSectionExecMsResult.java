/*
 * Serializable result of a report-section run, carrying error messages keyed by Long id, a global
 * error text and a tables URL.
 */
package kd.epm.far.business.eb.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EbRptSectionExecMsResult implements Serializable
{

    /**
     * 报告编制 错误存储
     */
    private final Map<Long, String> errorSectionInfo = new HashMap<>(16);

    /**
     * 全局异常
     */
    private String globalError;

    /**
     * The map is final and has no setter, so errors are recorded by putting entries into the
     * returned map itself.
     */
    public Map<Long, String> getErrorSectionInfo() {
        return errorSectionInfo;
    }

    /**
     * 数据获取时的自定义地址
     */
    private String tablesUrl;

    public String getTablesUrl() {
        return tablesUrl;
    }

    public void setTablesUrl(String tablesUrl) {
        this.tablesUrl = tablesUrl;
    }

    public String getGlobalError() {
        return globalError;
    }

    public void setGlobalError(String globalError) {
        this.globalError = globalError;
    }
}
