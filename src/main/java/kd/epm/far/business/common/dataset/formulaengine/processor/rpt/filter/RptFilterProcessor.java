/*
 * Fills the filter processor's column map with the dimensions of the report model named by the
 * dataset's data source id. Each dimension is keyed by its short number and recorded as a DIM
 * column carrying its id, number and entity name.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.rpt.filter;

import java.util.Arrays;
import java.util.List;

import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.formulaengine.dto.ColTypeEnum;
import kd.epm.far.business.common.dataset.formulaengine.dto.ColumnInfoVo;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.FilterProcessor;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;

public class RptFilterProcessor extends FilterProcessor {

    public static final List<String> noDims = Arrays.asList("BP","AT");
    @Override
    public void initColsInfo(DatasetDto dto) {
        Long dataSrcId = dto.getDataSrcId();
        // The data source id is treated as a model id of RPT type; the dimension list comes from
        // that model's strategy.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dataSrcId, DisModelTypeEnum.RPT.getType());
        List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimList();
        for (DimensionInfo v : dimList) {
            // Keying by short number means a later dimension with the same short number replaces
            // the earlier one.
            colsMapInfo.put(v.getShortNumber(),new ColumnInfoVo(v.getId(),v.getNumber(),v.getShortNumber(),v.getEntityName(),ColTypeEnum.DIM.getType()));
        }
    }

}
