/*
 * Fills the inherited colsMapInfo with every dimension of the CM model identified by the DTO's
 * data source id, so later filter parsing can resolve columns by dimension short number.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.cm.filter;

import java.util.List;

import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.formulaengine.dto.ColumnInfoVo;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.FilterProcessor;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * CM 模型的过滤条件处理器。
 * 列信息按维度简码登记。
 */
public class CmFilterProcessor extends FilterProcessor{
    @Override
    public void initColsInfo(DatasetDto dto) {
        Long dataSrcId = dto.getDataSrcId();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dataSrcId, DisModelTypeEnum.CM.getType());
        List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimList();
        for (DimensionInfo v : dimList) {
            // Each entry is tagged with the literal type "1"; dimensions sharing a short number
            // keep only the last one listed.
            colsMapInfo.put(v.getShortNumber(), new ColumnInfoVo(v.getId(), v.getNumber(), v.getShortNumber(),v.getEntityName(),"1"));
        }
    }
}
