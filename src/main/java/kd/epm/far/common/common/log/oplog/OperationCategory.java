/*
 * Lists the kinds of object an operation-log entry can be about; each constant holds a
 * multi-language text given as default text, resource key and project.
 */
package kd.epm.far.common.common.log.oplog;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

/**
 * The kind of object an operation-log entry is about.
 */
public enum OperationCategory {
    TEMPLATE(new MultiLangEnumBridge("模板", "OperationCategory_0", "epm-far-common")),
    TEMPLATECHAPTER(new MultiLangEnumBridge("模板章节", "OperationCategory_1", "epm-far-common")),
    CHAPTEREPOSITORY(new MultiLangEnumBridge("章节库", "OperationCategory_2", "epm-far-common")),
    COMPONENT_GALLERY(new MultiLangEnumBridge("组件库", "OperationCategory_3", "epm-far-common")),
    REPORT(new MultiLangEnumBridge("报告", "OperationCategory_4", "epm-far-common")),
    DATASET(new MultiLangEnumBridge("数据集", "OperationCategory_5", "epm-far-common")),
    GLOBAL_VAR(new MultiLangEnumBridge("全局变量", "OperationCategory_6", "epm-far-common")),
    MODEL(new MultiLangEnumBridge("模型", "OperationCategory_7", "epm-far-common"));

    private final MultiLangEnumBridge name;

    OperationCategory(MultiLangEnumBridge name) {
        this.name = name;
    }

    /**
     * Package-private; AnalysisOpLogHelper puts this text right after the operation name in the
     * description.
     */
    String getName() {
        return name.loadKDString();
    }
}
