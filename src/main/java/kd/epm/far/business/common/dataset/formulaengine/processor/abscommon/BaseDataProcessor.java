/*
 * Resolves the data-source parameter against the dto's data-source type and writes the matching
 * identifiers onto the dto. The parameter is unquoted and unescaped first. A switch on the type
 * then takes one of three paths: a model record found by its show number, a metadata type found in
 * an enum, or a voucher record found by id whose number and type are also serialized into the
 * dto's data JSON. Lookups that find nothing or fail raise InvalidFormulaException with a code for
 * that path.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.abscommon;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetMetadataVo;
import kd.epm.far.business.common.dataset.dto.DatasetVoucherVo;
import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.epm.enums.VoucherModelTypeEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 数据源类型处理器
 */
public class BaseDataProcessor implements IParamProcessor {


    @Override
    public void process(String param, DatasetDto dto) {
        String newParam=resolveParam(param);
        String dataSrcType = dto.getDataSrcType();
        DataSrcTypeEnum typeEnum = DataSrcTypeEnum.getByType(dataSrcType);
        // The data-source type must already be set on the dto. Enum constants not listed in this
        // switch leave the dto unchanged.
        switch (typeEnum){
            case MERGE_MODEL:
            case RPT_MODEL:
            case EB_MODEL: {
                String filterStrByAppType = getFilterStrByAppType(dataSrcType);
                // The form id comes from the type enum and only the id field is loaded. The record
                // must match the unescaped parameter on the field that getFilterStrByAppType
                // returns.
                DynamicObject dyna = BusinessDataServiceHelper.loadSingle(DataSrcTypeEnum.getByType(dataSrcType).getFormId(), "id", new QFilter[]{new QFilter(filterStrByAppType, "=",newParam)});
                if (dyna == null) {
                    throw new InvalidFormulaException(FormulaError.CODE_206.getCode(), String.format(FormulaError.CODE_206.getMsg(), newParam));
                }
                dto.setDataSrcId(dyna.getLong("id"));
                dto.setDataSrcNumber(newParam);
                break;
            }

            case ISC_METADATA: {
                // The parameter must be a known metadata number. Only the resulting type is
                // written to the dto, not an id.
                DatasetMetadataVo.MetadataTypeEnum metaEnumByNumber = DatasetMetadataVo.MetadataTypeEnum.getMetaEnumByNumber(newParam);
                if ( metaEnumByNumber== null) {
                    throw new InvalidFormulaException(FormulaError.CODE_207.getCode(), String.format(FormulaError.CODE_207.getMsg(),newParam));
                }
                dto.setMetadataType(metaEnumByNumber.getType());
                break;
            }

            case EPM_VOUCHER: {//凭证模型
                try {
                    // The parameter is read as the voucher id, and the record's number and type
                    // number are then read from epdm_dm.
                    Long voucherId = LongUtil.toLong(newParam);
                    DynamicObject one = QueryServiceHelper.queryOne("epdm_dm", "number,type.number", new QFilter[]{new QFilter("id", "=", voucherId)});
                    dto.setVoucherId(voucherId);
                    dto.setVoucherNumber(one.getString("number"));
                    String type=one.getString("type.number");
                    VoucherModelTypeEnum voucherType=VoucherModelTypeEnum.getByNumber(type);
                    dto.setVoucherType(voucherType.getIndex());
                    // The same id, type index and number are wrapped in a DatasetDataVo and stored
                    // as JSON, replacing any data already on the dto.
                    DatasetVoucherVo datasetVoucherVo=new DatasetVoucherVo();
                    datasetVoucherVo.setId(voucherId);
                    datasetVoucherVo.setVoucherType(voucherType.getIndex());
                    datasetVoucherVo.setVoucherNumber(dto.getVoucherNumber());
                    DatasetDataVo datasetDataVo=new DatasetDataVo();
                    datasetDataVo.setDatasetVoucherVo(datasetVoucherVo);
                    dto.setData(JSON.toJSONString(datasetDataVo));
                } catch (Exception e) {
                    throw new InvalidFormulaException(FormulaError.CODE_220.getCode(), String.format(FormulaError.CODE_220.getMsg(),newParam),e);
                }


            }
        }
    }

    /**
     * Both branches return "shownumber", so every type matches on the same field.
     */
    public String getFilterStrByAppType(String type){
        if("1".equals(type)|| "6".equals(type)){
            return "shownumber";
        }
        return "shownumber";
    }

}
