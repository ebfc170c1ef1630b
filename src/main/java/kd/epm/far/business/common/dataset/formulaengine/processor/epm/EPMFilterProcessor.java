/*
 * Adapts the shared filter processing to EPM voucher datasets. Column info comes from the
 * voucher's fields, looked up by voucher id through EPMServiceHelper, and each field is registered
 * as an ISC-typed column keyed by its field number; getFieldTypeEnum is also used by
 * EPMValueProcessor to learn which field numbers exist. exFillData attaches the voucher type,
 * number and id to the dataset JSON on the dto. The property hooks turn a bracketed,
 * backslash-escaped key into a metadata property whose id, name and number are all the unescaped
 * key.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.epm;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetVoucherVo;
import kd.epm.far.business.common.dataset.formulaengine.dto.ColTypeEnum;
import kd.epm.far.business.common.dataset.formulaengine.dto.ColumnInfoVo;
import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.FilterProcessor;
import kd.epm.far.business.epm.EPMServiceHelper;
import kd.epm.far.business.epm.dto.EPMVoucherFieldVo;
import kd.epm.far.common.common.Pair;

public class EPMFilterProcessor extends FilterProcessor {

    @Override
    public void initColsInfo(DatasetDto dto) {
        try {
            Map<String, String> fieldTypeEnum = getFieldTypeEnum(dto);
            for (String key : fieldTypeEnum.keySet()) {
                // The id is 0, and both the number and the short number are the field number
                // itself.
                this.colsMapInfo.put(key, new ColumnInfoVo(0L, key, key, "epdm_dm", ColTypeEnum.ISC.getType()));
            }
        } catch (Exception e) {
            // Any lookup failure, including a null field list that fails when streamed, is
            // reported as code 212.
            throw new InvalidFormulaException(FormulaError.CODE_212.getCode(), FormulaError.CODE_212.getMsg(), e);
        }
    }

    public static Map<String, String> getFieldTypeEnum(DatasetDto dto) {
        List<EPMVoucherFieldVo> field = EPMServiceHelper.getField(dto.getVoucherId());
        Map<String, String> fieldTypeEnum =
            field.stream().collect(Collectors.toMap(EPMVoucherFieldVo::getNumber, EPMVoucherFieldVo::getType, (k1, k2) -> {
                return k1;
            }));
        return fieldTypeEnum;
    }

    /**
     * @Desc: 处理数据，根据凭证模型添加数据
     */
    @Override
    protected void exFillData(DatasetDto dto) {
        String data = dto.getData();
        // Null or empty data is rejected with code 211, since there is no dataset JSON to attach
        // the voucher to.
        if (StringUtils.isEmpty(data)) {
            throw new InvalidFormulaException(FormulaError.CODE_211.getCode(), FormulaError.CODE_211.getMsg());
        }
        DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
        DatasetVoucherVo datasetVoucherVo = new DatasetVoucherVo(dto.getVoucherType(), dto.getVoucherNumber());
        datasetVoucherVo.setId(dto.getVoucherId());
        datasetDataVo.setDatasetVoucherVo(datasetVoucherVo);
        // The whole object is serialized back, replacing the dto's data string with one that now
        // carries the voucher.
        dto.setData(JSONObject.toJSONString(datasetDataVo));
    }

    /**
     * 获取数据集属性对象
     *
     * @param propertyPrefix 属性前缀
     * @return 数据集属性对象
     */
    @Override
    protected DatasetPropertyVo getDatasetPropertyVo(Pair<String, String> propertyPrefix) {
        DatasetPropertyVo datasetPropertyVo = new DatasetPropertyVo();
        // Only p1 is used; getPropertyPrefix in this class always returns an empty p2.
        datasetPropertyVo.setId(propertyPrefix.p1);
        datasetPropertyVo.setName(propertyPrefix.p1);
        datasetPropertyVo.setNumber(propertyPrefix.p1);
        datasetPropertyVo.setSource("metadata");
        return datasetPropertyVo;
    }

    @Override
    protected Pair<String, String> getPropertyPrefix(String key) {
        if (StringUtils.isEmpty(key)) {
            // Empty input yields empty parts rather than null, so callers can read p1 safely.
            return new Pair<>("", "");
        }
        // 去掉首尾的方括号
        key = key.replaceAll("^\\[|\\]$", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // A backslash keeps only the character after it, so "[a\]b]" becomes "a\]b" after the
            // bracket strip and then "a]b"; a lone trailing backslash fails the length guard and
            // is kept.
            if (c == '\\' && i < key.length() - 1) {
                // 判断是否是转义字符
                i++;
                sb.append(key.charAt(i));
            } else {
                // 非转义字符，直接添加到结果中
                sb.append(key.charAt(i));
            }
        }
        return new Pair<>(sb.toString(), "");
    }
}
