/*
 * Callback contract that loads member records for a collection of member ids.
 */
package kd.epm.far.business.bcm.dimension;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public interface StoredMemberFetch {

    DynamicObject[] fetch(Collection<Long> ids);

}
