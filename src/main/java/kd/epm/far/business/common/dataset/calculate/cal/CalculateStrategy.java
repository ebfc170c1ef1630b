/*
 * Chooses the IDataSetCalculate implementation for a dataset. The DynamicObject overload reads the
 * dataset type. Multiple-valued datasets go straight to MutilValueCalculate with the raw object,
 * while single-valued and multi-row datasets first load a DatasetDto by id. The DatasetDto
 * overload takes the type directly and accepts only single-valued and multi-row. Within each type,
 * a fixed order of source checks decides the class, and the first match wins.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.calculate.base.IDataSetCalculate;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetMetadataVo;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.util.LongUtil;

public class CalculateStrategy {

    public static IDataSetCalculate getStrategy(final Long caclId, final DynamicObject ds, boolean fromPreview) {
        DataSetTypeEnum typeEnum = DataSetTypeEnum.getEnumByType(ds.getString("type"));
        // Any type not handled below raises a KDBizException carrying a localized "unknown fetch
        // type" message.
        switch (typeEnum) {
            case MULTIPLE_VALUED:
                return new MutilValueCalculate(caclId, ds);
            case SINGLE_VALUED:
                //1单值
                final DatasetDto dto = DatasetUtil.getSingleDataSetDto(ds.getLong("id"));
                return getSingleCalculate(caclId, dto, fromPreview);
            case MULTIPLE_ROW:
                final DatasetDto dto1 = DatasetUtil.getSingleDataSetDto(ds.getLong("id"));
                //2多行
                return getMultiCalculate(caclId, dto1, fromPreview);
            default:
                throw new KDBizException(ResManager.loadKDString("未知的取数类型。", "CalculateStrategy_0", "epm-far-business", new Object[0]));
        }
    }
    public static IDataSetCalculate getStrategy(final Long caclId, final DatasetDto dto, boolean fromPreview, DataSetTypeEnum typeEnum) {
        // Multiple-valued datasets cannot be routed here because they need the raw DynamicObject;
        // they fall through to the exception.
        switch (typeEnum) {
            case SINGLE_VALUED:
                return getSingleCalculate(caclId, dto, fromPreview);
            case MULTIPLE_ROW:
                //2多行
                return getMultiCalculate(caclId, dto, fromPreview);
            default:
                throw new KDBizException(ResManager.loadKDString("未知的取数类型。", "CalculateStrategy_0", "epm-far-business", new Object[0]));
        }
    }

    /**
     * The checks run in this order: EB source, template source, metadata, voucher, extends model,
     * then the default BCM multi-line. A dataset that matches several checks takes the first class
     * in this list.
     */
    private static IDataSetCalculate getMultiCalculate(Long caclId, DatasetDto dto, boolean fromPreview) {
        //2.1 eb取数
        if (checkIsEb(dto)) {
            return new EbMultiLineCalculate(dto, fromPreview);
        }
        if (checkIsTemplate(dto)) {
            return new BcmTemplateCalculate(caclId, dto, fromPreview);
        }
        if(checkIsMetadata(dto)){
            return new MetadataCalculate(dto, fromPreview);
        }
        if(checkIsVoucher(dto)){
            return new EPMVoucherCalculate(dto, fromPreview);
        }
        if (checkIsExtends(dto)) {
            return new BcmMultiLineExCalculate(dto, fromPreview);
        }
        return new BcmMultiLineCalculate(caclId, dto, fromPreview);
    }

    private static boolean checkIsVoucher(DatasetDto dto){
        // Both the voucher number and the voucher type must be non-null.
        if(Objects.nonNull(dto.getVoucherNumber()) && Objects.nonNull(dto.getVoucherType())){
            return true;
        }
        return false;
    }

    private static boolean checkIsTemplate(DatasetDto dto) {
        String dataSrcType = dto.getDataSrcType();
        return Objects.equals(DataSrcTypeEnum.CM_TEMPLATE.getType(), dataSrcType);
    }

    private static boolean checkIsMetadata(DatasetDto dto) {
        String data = dto.getData();
        if(StringUtils.isNotEmpty(data)){
            // Parses the dataset's JSON data on every check. It is true when the metadata block
            // exists and has an id or a type. Empty data means false.
            DatasetDataVo datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {}, new Feature[0]);
            DatasetMetadataVo datasetMetadataVo = datasetDataVo.getMetadata();
            if(Objects.nonNull(datasetMetadataVo) && (Objects.nonNull(datasetMetadataVo.getMetadataId()) ||
                    Objects.nonNull(datasetMetadataVo.getMetadataType()))){
                return true;
            }
        }
        return false;
    }

    /**
     * The single-value order differs from the multi-row order. Here the extends model is checked
     * before metadata and voucher, so a dataset with both an extends model and metadata becomes
     * BcmSingleValueExCalculate here but MetadataCalculate in the multi-row path.
     */
    private static IDataSetCalculate getSingleCalculate (Long caclId, DatasetDto dto, Boolean fromPreview) {
        // 2.1 eb取数
        if (checkIsEb(dto)) {
            return new EbSingleValueCalculate(dto);
        }
        // 2.2 外部取数使用BcmSingleValueExCalculate，其他使用BcmSingleValueCalculate
        if (checkIsExtends(dto)) {
            return new BcmSingleValueExCalculate(dto);
        }

        if(checkIsMetadata(dto)){
            return new MetadataSingleValueCalculate(dto, fromPreview);
        }

        if(checkIsVoucher(dto)){
            return new EPMVoucherSingleCalculate(dto, fromPreview);
        }

        return new BcmSingleValueCalculate(caclId, dto);
    }

    private static boolean checkIsEb(DatasetDto dto) {
        String dataSrcType = dto.getDataSrcType();
        // The EB check uses DisModelTypeEnum.getModelType on the source type and source id, not on
        // the source type alone.
        return Objects.equals(DisModelTypeEnum.EB, DisModelTypeEnum.getModelType(dataSrcType, dto.getDataSrcId()));
    }

    private static boolean checkIsExtends(DatasetDto dto) {
        // Any extends model id that LongUtil.isvalidLong accepts sends the dataset to the external
        // calculations.
        return LongUtil.isvalidLong(dto.getExtendsModelId());
    }


}
