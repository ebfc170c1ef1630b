/*
 * Serializable configuration holder that pairs a chart-parameters flag with the QueryData whose
 * dimension and variable lists describe the query.
 */
package kd.epm.far.business.far.model;

import java.io.Serializable;

public class ConfigData implements Serializable {

    private static final long serialVersionUID = 1854130293315678954L;
    /**
     * Boolean wrapper, so an unset value (null) stays distinct from false.
     */
    private Boolean chartParameters;
    private QueryData queryConfig;

    public Boolean getChartParameters() {
        return chartParameters;
    }

    public void setChartParameters(Boolean chartParameters) {
        this.chartParameters = chartParameters;
    }

    public QueryData getQueryConfig() {
        return queryConfig;
    }

    public void setQueryConfig(QueryData queryConfig) {
        this.queryConfig = queryConfig;
    }
}
