/*
 * Finds the ids of the user groups a user belongs to by loading the bos_usergroupstaff rows for
 * that user. The resulting set is kept in the thread cache under a key built from the prefix,
 * "usergroup" and the user id.
 */
package kd.epm.far.business.common.perm;

import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.common.common.cache.CacheKey;

public class UserDistributeSpreadLogic {
	/**
	 * 根据用户ID查询所在的用户组，结果缓存在当前线程中
	 */
	Set<Long> queryAllGroupByUserId(long userId) {
		
		// Later calls for the same user on the same thread return the cached set instead of
		// loading it again.
		if(ThreadCache.exists(CacheKey.PrefixString+"usergroup"+userId)) {
			return (Set<Long>) ThreadCache.get(CacheKey.PrefixString+"usergroup"+userId);
		}else {
			Set<Long> usergroupIdList = new HashSet<Long>();
			 
			QFilter userFilter = new QFilter("user", "=", userId);
			BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff", "usergroup.id", new QFilter[] {userFilter}).values()
					.forEach(e->usergroupIdList.add(e.getLong("usergroup.id")));
			ThreadCache.put(CacheKey.PrefixString+"usergroup"+userId, usergroupIdList);
			return usergroupIdList;
		}
	}
}
