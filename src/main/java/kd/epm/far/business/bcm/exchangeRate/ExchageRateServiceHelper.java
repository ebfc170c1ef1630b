/*
 * Narrows a member query filter in place by member model: entity trees keep only isexchangerate 0,
 * version members drop isactual 1, and other models add nothing.
 */
package kd.epm.far.business.bcm.exchangeRate;

import kd.bos.orm.query.QFilter;

public class ExchageRateServiceHelper {

	public static void delExchangeRatePlanFilter(QFilter filter,String membermodel){
		if(filter == null){
			return ;
		}
			
		if("bcm_entitymembertree".equals(membermodel)){
			filter.and(new QFilter("isexchangerate","=","0"));
		}else if("bcm_eb_versionmember".equals(membermodel)){
			filter.and(new QFilter("isactual","!=","1"));
		}else if("bcm_eb_versionmembertree".equals(membermodel)){
			//当前版本树形结构不过滤
		}
		
	}
}
