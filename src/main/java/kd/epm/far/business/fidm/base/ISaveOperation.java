/*
 * Declares one method deriving a URL string from a DynamicObject.
 */
package kd.epm.far.business.fidm.base;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISaveOperation {
    String getUrl(DynamicObject billObj);
}
