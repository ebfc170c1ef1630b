/*
 * Fills the inherited column map with the dimensions of the EB dataset already stored on the dto,
 * so that filter expressions can refer to them. Each dimension is keyed by its short number and
 * tagged as a dimension column. Any failure while reading the dimensions is rethrown as a formula
 * error with code 213.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.eb.filter;

import java.util.List;

import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.formulaengine.dto.ColTypeEnum;
import kd.epm.far.business.common.dataset.formulaengine.dto.ColumnInfoVo;
import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.FilterProcessor;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDim;

public class EbFilterProcessor extends FilterProcessor {

    @Override
    public void initColsInfo(DatasetDto dto) {
        // Initialize the column info map
        Long dataSrcId = dto.getDataSrcId();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dataSrcId, DisModelTypeEnum.EB.getType());
        modelStrategyEx.getDim().getDimList();
        try {
            // Reads the dataset stored on the dto, which EbDataSetProcessor sets after its checks
            // pass.
            List<EbDim> eb = EbServiceHelper.getDim(dto.getDataSrcNumber(), dto.getEbDataset());
            for (EbDim v : eb) {
                // Keyed by short number, so a later dimension with the same short number replaces
                // an earlier one.
                colsMapInfo.put(v.getShortNumber(), new ColumnInfoVo(v.getId(), v.getNumber(), v.getShortNumber(),
                    v.getMemberModel(), ColTypeEnum.DIM.getType()));
            }
        } catch (Exception e) {
            throw new InvalidFormulaException(FormulaError.CODE_213.getCode(), FormulaError.CODE_213.getMsg(), e);
        }
    }
}
