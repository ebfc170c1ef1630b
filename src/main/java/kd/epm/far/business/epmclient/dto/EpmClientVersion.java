/*
 * Client package version record with version, remark, url and fullVersion strings; compareTo
 * orders instances by comparing fullVersion strings, so sorting a list puts the oldest first.
 */
package kd.epm.far.business.epmclient.dto;

/**
 * Client package version. Ordered by fullVersion (fixed-width "0003.0001.2500"), oldest first.
 */
public class EpmClientVersion implements Comparable<EpmClientVersion> {
    private String version;
    private String remark;
    private String url;
    private String fullVersion;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFullVersion() {
        return fullVersion;
    }

    public void setFullVersion(String fullVersion) {
        this.fullVersion = fullVersion;
    }

    @Override
    public int compareTo(EpmClientVersion o) {
        // Plain string comparison, correct only because fullVersion is fixed-width:
        // "0003.0001.2500" sorts before "0003.0002.0001" at the ninth character. A null
        // fullVersion on either side throws NullPointerException.
        return fullVersion.compareTo(o.fullVersion);
    }
}
