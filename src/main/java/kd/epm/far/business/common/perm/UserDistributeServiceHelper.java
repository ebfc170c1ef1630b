/*
 * Static access to UserDistributeSpreadLogic's package-private lookup of a user's group ids, which
 * are cached per thread.
 */
package kd.epm.far.business.common.perm;

import java.util.Set;

public class UserDistributeServiceHelper {

	/**
	 * 根据用户Id获取所在用户组Id 所有 用户组Id
	 */
	public static Set<Long> queryAllGroupByUserId(long userId) {

		UserDistributeSpreadLogic udsl = new UserDistributeSpreadLogic();

		Set<Long> queryAllGroupByUserId = udsl.queryAllGroupByUserId(userId);
		return queryAllGroupByUserId;
	}

}
