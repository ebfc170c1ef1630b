/*
 * Turns a formula parameter into the dataset's default-value type code and stores it on the DTO.
 * process resolves the parameter and looks it up by number, ignoring case, in the nested enum. It
 * then writes that constant's type code, falling back to NONE's code. Both ROOT and SUM carry type
 * code "3", so either number yields the same stored value.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.abscommon;

import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.common.common.enums.MultiLangEnumBridge;

/**
 * 合计处理器
 * 功能: 用于处理合计相关逻辑。
 */
public class TotalValueProcessor implements IParamProcessor {

    /**
     * 处理合计值逻辑，设置数据集的默认值类型。
     * @param param 参数字符串，需调用 resolveParam 解析。
     * @param dto   数据集 DTO，用于存储处理后的默认值类型；未匹配时取不区分。
     */
    @Override
    public void process(String param, DatasetDto dto) {
        // A null resolved parameter gives null here, and any other unmatched text gives NONE, so
        // the NONE fallback on the next line is only reached for null.
        DefValueType defValueType = DefValueType.getByIgnoreNumber(resolveParam(param));
        dto.setDefValue(defValueType != null ? defValueType.getType() : DefValueType.NONE.getType());
    }

    /**
     * 默认值类型。
     */
    enum DefValueType {
        /**
         * 不区分。
         */
        NONE(new MultiLangEnumBridge("不区分", "DefValueType_1", "epm-far-business"), "1", "NONE"),
        /**
         * 合计值。
         */
        ROOT(new MultiLangEnumBridge("合计值", "DefValueType_2", "epm-far-business"), "3", "ROOT"),
        /**
         * 合计值。
         */
        SUM(new MultiLangEnumBridge("合计值", "DefValueType_3", "epm-far-business"), "3", "SUM");

        private final String type;

        private final MultiLangEnumBridge bridge;

        private final String number;

        DefValueType(MultiLangEnumBridge bridge, String type, String number) {
            this.type = type;
            this.bridge = bridge;
            this.number = number;
        }

        /**
         * 根据类型获取默认值类型。
         * @param type 类型
         * @return 默认值类型，未匹配时返回 null。
         */
        public static DefValueType getByType(String type) {
            // Scans in declaration order, so type "3" returns ROOT, never SUM.
            for (DefValueType value : DefValueType.values()) {
                if (value.getType().equals(type)) {
                    return value;
                }
            }
            return null;
        }

        public static DefValueType getByIgnoreNumber(String number) {
            if (number == null) {
                return null;
            }
            for (DefValueType value : DefValueType.values()) {
                if (value.getNumber().equalsIgnoreCase(number)) {
                    return value;
                }
            }
            // Unknown numbers map to NONE rather than null; for example "avg" gives NONE and the
            // stored code "1".
            return DefValueType.NONE;
        }

        public String getType() {
            return type;
        }

        public MultiLangEnumBridge getBridge() {
            return bridge;
        }

        public String getNumber() {
            return number;
        }
    }
}
