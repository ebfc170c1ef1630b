/*
 * Lists the operations an operation-log entry can record. Each constant carries a multi-language
 * text whose resource keys run from OperationName_0 to OperationName_22 in declaration order.
 * AnalysisOpLogHelper writes the loaded text both as opname and at the start of opdescription.
 */
package kd.epm.far.common.common.log.oplog;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

/**
 * The operation an operation-log entry records.
 */
public enum OperationName {
    ARCHIVE(new MultiLangEnumBridge("归档", "OperationName_0", "epm-far-common")),
    AUDIT(new MultiLangEnumBridge("审核", "OperationName_1", "epm-far-common")),
    BACKED(new MultiLangEnumBridge("打回", "OperationName_2", "epm-far-common")),
    BACKED_REPORT(new MultiLangEnumBridge("打回报告", "OperationName_3", "epm-far-common")),
    CATALOG_DELETE(new MultiLangEnumBridge("删除目录", "OperationName_4", "epm-far-common")),
    COMMIT(new MultiLangEnumBridge("提交", "OperationName_5", "epm-far-common")),
    COMMIT_REPORT(new MultiLangEnumBridge("提交报告", "OperationName_6", "epm-far-common")),
    COPY(new MultiLangEnumBridge("复制", "OperationName_7", "epm-far-common")),
    CREATE(new MultiLangEnumBridge("新增", "OperationName_8", "epm-far-common")),
    DELETE(new MultiLangEnumBridge("删除", "OperationName_9", "epm-far-common")),
    DELETE_REPORT(new MultiLangEnumBridge("删除报告", "OperationName_10", "epm-far-common")),
    DISABLE(new MultiLangEnumBridge("禁用", "OperationName_11", "epm-far-common")),
    EDIT(new MultiLangEnumBridge("修改", "OperationName_12", "epm-far-common")),
    ENABLE(new MultiLangEnumBridge("启用", "OperationName_13", "epm-far-common")),
    /**
     * This constant's default text refers to report chapters, while EXPORT_REPORT2's refers to a
     * whole report; the two must keep distinct resource keys.
     */
    EXPORT_REPORT(new MultiLangEnumBridge("导出报告章节", "OperationName_14", "epm-far-common")),
    EXPORT_REPORT2(new MultiLangEnumBridge("导出报告", "OperationName_15", "epm-far-common")),
    GENERALMYREPORT(new MultiLangEnumBridge("生成报告", "OperationName_16", "epm-far-common")),
    OPER(new MultiLangEnumBridge("设置", "OperationName_17", "epm-far-common")),
    SAVE(new MultiLangEnumBridge("保存", "OperationName_18", "epm-far-common")),
    SYNC(new MultiLangEnumBridge("同步", "OperationName_19", "epm-far-common")),
    UNARCHIVE(new MultiLangEnumBridge("反归档", "OperationName_20", "epm-far-common")),
    UNAUDIT(new MultiLangEnumBridge("反审核", "OperationName_21", "epm-far-common")),
    /**
     * Its default text reads as an unknown operation.
     */
    UNKNOWN(new MultiLangEnumBridge("未知操作", "OperationName_22", "epm-far-common"));

    private final MultiLangEnumBridge name;

    OperationName(MultiLangEnumBridge name) {
        this.name = name;
    }

    /**
     * Package-private, so only code in this package reads the localized text.
     */
    String getName() {
        return name.loadKDString();
    }
}
