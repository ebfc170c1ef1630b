/*
 * Builds a FarDataSet from JSON, passing true to the protected constructor's preview flag.
 */
package kd.epm.far.business.common.dataset;

import com.alibaba.fastjson.JSONObject;

public class DataJointDataSet extends FarDataSet{
    public DataJointDataSet(Long datasetId, JSONObject jsonObject){
        super(datasetId,jsonObject,true);
    }

}
