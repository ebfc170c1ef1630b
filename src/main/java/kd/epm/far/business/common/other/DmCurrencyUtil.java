/*
 * Passes a cube number, the entity, currency and process lists and the bpall flag unchanged to
 * BCMMsServiceHelper.handleECDC and returns its MultiKeyMap, adding no logic of its own.
 */
package kd.epm.far.business.common.other;

import java.util.List;

import kd.epm.far.business.bcm.BCMMsServiceHelper;

import org.apache.commons.collections4.map.MultiKeyMap;

public class DmCurrencyUtil {

    public static MultiKeyMap<String, Object> handleECDC(String cubeNumber,
                                                         List<String> entitys,
                                                         List<String> currencys,
                                                         List<String> processs, Boolean bpall) {
        return BCMMsServiceHelper.handleECDC(cubeNumber, entitys, currencys,
                processs, bpall);
    }
}
