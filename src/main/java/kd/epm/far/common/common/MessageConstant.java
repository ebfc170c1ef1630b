/*
 * Loads two localized messages from the epm-far-common resources, passing the Chinese text as the
 * default along with each resource key.
 */
package kd.epm.far.common.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Shared localized messages.
 */
public class MessageConstant {

    public static String getSELECT_LAST() {
        // MessageConstant_0 tells the user the current record is already the last one.
        return ResManager.loadKDString("已经是最后一条记录。", "MessageConstant_0", "epm-far-common");
    }

    public static String getSELECT_FIRST() {
        return ResManager.loadKDString("已经是第一条记录。", "MessageConstant_1", "epm-far-common");
    }
}
