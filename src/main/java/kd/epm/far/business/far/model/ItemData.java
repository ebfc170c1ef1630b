/*
 * Serializable top-level item that bundles a DataSetData with a ConfigData. The config in turn
 * carries a QueryData, forming an item-to-dataset/config-to-query chain.
 */
package kd.epm.far.business.far.model;

import java.io.Serializable;

public class ItemData implements Serializable {

    private static final long serialVersionUID = 3981638568432891010L;
    private DataSetData dataset;
    private ConfigData c;

    public DataSetData getDataset() {
        return dataset;
    }

    public void setDataset(DataSetData dataset) {
        this.dataset = dataset;
    }

    public ConfigData getC() {
        return c;
    }

    public void setC(ConfigData c) {
        this.c = c;
    }
}
