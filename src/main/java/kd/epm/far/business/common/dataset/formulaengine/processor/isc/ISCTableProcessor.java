/*
 * Resolves a formula parameter to an ISC metadata schema record, matched by number and by the type
 * number derived from the dto's metadata type, using the cached single-record load. When the
 * record is found, its id becomes both the dto's metadata id and its data source id. When it is
 * absent, code 217 reports the type number and the parameter.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.isc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetMetadataVo;
import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.IParamProcessor;

public class ISCTableProcessor implements IParamProcessor {
    @Override
    public void process(String param, DatasetDto dto) {
        String resolveParam = resolveParam(param);
        QFilter qFilter = new QFilter("number", QCP.equals, resolveParam);
        qFilter.and("type", QCP.equals, DatasetMetadataVo.MetadataTypeEnum.getMetaEnumByType(dto.getMetadataType()).getNumber());
        DynamicObject isc =
            BusinessDataServiceHelper.loadSingleFromCache("isc_metadata_schema", new QFilter[] {qFilter});
        if (null == isc) {
            throw new InvalidFormulaException(FormulaError.CODE_217.getCode(), String.format(FormulaError.CODE_217.getMsg(), DatasetMetadataVo.MetadataTypeEnum.getMetaEnumByType(dto.getMetadataType()).getNumber(), resolveParam));
        }
        // Both ids get the same value, so later steps reading either the metadata id or the data
        // source id see this schema.
        dto.setMetadataId(isc.getLong("id"));
        dto.setDataSrcId(isc.getLong("id"));
    }
}
