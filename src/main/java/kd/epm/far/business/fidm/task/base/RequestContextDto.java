/*
 * Serializable carrier for the client, login IP and org id that a task input takes along, so the
 * executing task can restore them onto its own RequestContext.
 */
package kd.epm.far.business.fidm.task.base;

import java.io.Serializable;

/**
 * RequestContextDto
 */
public class RequestContextDto implements Serializable {
    private String client;
    private String loginIP;
    /**
     * Primitive, so it is 0 when never set; AbstractTaskEx copies it only when the current
     * context's org id is 0 or below.
     */
    private long orgId;

    /** getter */
    public String getClient() {
        return client;
    }

    /** setter */
    public void setClient(String client) {
        this.client = client;
    }

    /** getter */
    public String getLoginIP() {
        return loginIP;
    }

    /** setter */
    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    /** getter */
    public long getOrgId() {
        return orgId;
    }

    /** setter */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
