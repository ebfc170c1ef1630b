/*
 * Holds the input of one multi-value dataset calculation: the dataset id, variable parameters and
 * default dimension members. Its type is fixed to the MultiValue calculation type.
 */
package kd.epm.far.business.common.dataset.calculate.dto;

import java.util.Map;
import java.util.Set;

import kd.epm.far.business.common.dataset.calculate.base.IDataSetInput;
import kd.epm.far.business.common.enums.DataSetCalculateTypeEnum;
import kd.epm.far.common.common.util.GlobalIdUtil;

public class MutilValueInputDto implements IDataSetInput {

    /**
     * A new global id is generated for each instance when it is constructed.
     */
    private Long uuid = GlobalIdUtil.genGlobalLongId();
    private String type;

    private Long datasetId;

    private Map<String,Object> params;
    private Map<String,Set<String>>  dimDefaultMembers;

    public MutilValueInputDto(Long datasetId,Map<String,Object> params, Map<String,Set<String>> dimDefaultMembers){
        this.datasetId = datasetId;
        this.params = params;
        this.dimDefaultMembers = dimDefaultMembers;
        // Type always takes the MultiValue enum value, and there is no setter, so it cannot be
        // changed.
        this.type = DataSetCalculateTypeEnum.MultiValue.getType();
    }

    public Long getUuid() {
        return uuid;
    }

    @Override
    public String getType() {
        return type;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Map<String, Set<String>> getDimDefaultMembers() {
        return dimDefaultMembers;
    }
}
