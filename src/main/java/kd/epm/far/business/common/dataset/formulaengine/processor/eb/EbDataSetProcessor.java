/*
 * Validates that the dataset named by a formula parameter exists for the dto's data source and,
 * when it does, records it on the dto as the EB dataset. The parameter is resolved through the
 * inherited resolveParam and checked against the dataset numbers the EB service returns for the
 * source number, and only a passing check writes the value.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.eb;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.IParamProcessor;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDataset;

/**
 * @描述 : 校验EB数据集并写入数据集编码
 */
public class EbDataSetProcessor implements IParamProcessor {

    @Override
    public void process(String param, DatasetDto dto) {
        String resolveParam = resolveParam(param);
        List<EbDataset> dataset = EbServiceHelper.getDataset(dto.getDataSrcNumber());
        List<String> collect = dataset.stream().map(v -> v.getNumber()).collect(Collectors.toList());
        // An empty dataset list for the source fails with code 215 before the membership check, so
        // code 216 only reports a name missing among datasets that do exist.
        if (null == collect || collect.isEmpty()) {
            throw new InvalidFormulaException(FormulaError.CODE_215.getCode(),
                String.format(FormulaError.CODE_215.getMsg(), dto.getDataSrcNumber()));
        }
        if (!collect.contains(resolveParam)) {
            throw new InvalidFormulaException(FormulaError.CODE_216.getCode(),
                String.format(FormulaError.CODE_216.getMsg(), dto.getDataSrcNumber(), resolveParam));
        }
        // Stored only after both checks pass, so the dto never holds an unknown dataset name.
        dto.setEbDataset(resolveParam(param));
    }
}
