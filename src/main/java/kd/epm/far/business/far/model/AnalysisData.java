/*
 * Serializable holder that pairs a chapter id with an item and a query configuration. All three
 * fields start as null and are set only through the setters, which do no checks.
 */
package kd.epm.far.business.far.model;

import java.io.Serializable;

/**
 * Analysis data-set payload read with Jackson.
 */
public class AnalysisData implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed Long, so an unset chapter id stays null rather than 0 and callers must null-check
     * before unboxing.
     */
    private Long chapterId;
    private ItemData item;
    private QueryData queryConfig;

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public ItemData getItem() {
        return item;
    }

    public void setItem(ItemData item) {
        this.item = item;
    }

    public QueryData getQueryConfig() {
        return queryConfig;
    }

    public void setQueryConfig(QueryData queryConfig) {
        this.queryConfig = queryConfig;
    }
}
