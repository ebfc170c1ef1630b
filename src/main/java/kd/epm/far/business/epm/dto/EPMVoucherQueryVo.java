/*
 * Bean wrapping one boxed queryId, which stays null until setQueryId is called.
 */
package kd.epm.far.business.epm.dto;

public class EPMVoucherQueryVo {
    private Long queryId;

    public Long getQueryId() {
        return queryId;
    }

    public void setQueryId(Long queryId) {
        this.queryId = queryId;
    }
}
