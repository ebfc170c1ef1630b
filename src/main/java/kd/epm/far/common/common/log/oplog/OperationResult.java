/*
 * Two outcomes of a logged operation; AnalysisOpLogHelper stores name() in opresult and puts the
 * localized text at the end of the description.
 */
package kd.epm.far.common.common.log.oplog;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

/**
 * Outcome of a logged operation.
 */
public enum OperationResult {
    SUCCESS(new MultiLangEnumBridge("成功", "OperationResult_0", "epm-far-common")),
    FAILURE(new MultiLangEnumBridge("失败", "OperationResult_1", "epm-far-common"));

    private final MultiLangEnumBridge name;

    OperationResult(MultiLangEnumBridge name) {
        this.name = name;
    }

    String getName() {
        return name.loadKDString();
    }
}
