/*
 * Builds a UserInfo for the user of the current request. The id comes from RequestContext, and the
 * rest of the profile comes from a one-id lookup through UserServiceHelper, with each map value
 * turned into a string.
 */
package kd.epm.far.business.common.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.far.business.common.user.dto.UserInfo;

public class UserHelper {
	public static UserInfo getUserInfo() {
		long userId = RequestContext.get().getCurrUserId();
		
		List<Long> userIds = new ArrayList<>(1);
		userIds.add(userId);
		List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
		if(userInfoList == null || userInfoList.isEmpty()) {
			return null;
		}
		
		// Only the first row is read, since exactly one id was requested. If the lookup returned
		// nothing, the method has already returned null.
		Map<String, Object> userinfo = userInfoList.get(0);
		
		UserInfo user = new UserInfo();
		user.setId(userId);
		// String.valueOf turns an absent or null map entry into the text "null", not a Java null.
		user.setNumber(String.valueOf(userinfo.get("number")));
		user.setName(String.valueOf(userinfo.get("name")));
		user.setUsername(String.valueOf(userinfo.get("username")));
		user.setGender(String.valueOf(userinfo.get("gender")));
		user.setPhone(String.valueOf(userinfo.get("phone")));
		user.setEmail(String.valueOf(userinfo.get("email")));
		user.setAvatar(String.valueOf(userinfo.get("picturefield")));
		
		return user;
	}
}
