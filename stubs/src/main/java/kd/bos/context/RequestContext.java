// Stand-in for the host platform: a settable per-thread request context.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private long currUserId;
    private String userName;
    private long orgId;
    private String accountId;
    private String tenantId;
    private String lang = "zh_CN";
    private String client;
    private String loginIP;
    private String globalSessionId;
    private String traceId;
    private String userAgent;
    private String clientFullContextPath;

    /** The current thread's context; one is made on first use. */
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId; c.userName = userName; c.orgId = orgId; c.accountId = accountId; c.tenantId = tenantId;
        c.lang = lang; c.client = client; c.loginIP = loginIP; c.globalSessionId = globalSessionId; c.traceId = traceId;
        c.userAgent = userAgent; c.clientFullContextPath = clientFullContextPath;
        return c;
    }

    public long getCurrUserId() { return currUserId; }
    public void setCurrUserId(long currUserId) { this.currUserId = currUserId; }
    public String getUserId() { return String.valueOf(currUserId); }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }
    public String getLoginIP() { return loginIP; }
    public void setLoginIP(String loginIP) { this.loginIP = loginIP; }
    public String getGlobalSessionId() { return globalSessionId; }
    public void setGlobalSessionId(String globalSessionId) { this.globalSessionId = globalSessionId; }
    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public String getClientFullContextPath() { return clientFullContextPath; }
    public void setClientFullContextPath(String clientFullContextPath) { this.clientFullContextPath = clientFullContextPath; }
}
