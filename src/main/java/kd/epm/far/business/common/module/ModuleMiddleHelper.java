/*
 * Converts a component from one domain's form to another's by passing through an
 * IMiddleModuleEntity. The id-based convertToThird reads the component's comefrom from
 * fidm_modulerepository to choose the begin domain, loads the component through that domain's
 * service, and hands a filled MiddleModuleInput to the input-based overload. That overload asks
 * each domain service for a converter class, instantiates it by reflection, runs source to middle
 * and then middle to target, and gathers every converter's tips into the result. Both entry points
 * turn exceptions into a failed MiddleModuleResult instead of throwing.
 */
package kd.epm.far.business.common.module;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.ComeFromEnum;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleEntity;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleService;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.base.MiddleModuleResult;
import kd.epm.far.business.epmclient.module.EpmModuleMiddleService;
import kd.epm.far.business.epmclient.module.dto.BaseModule;
import kd.epm.far.business.far.module.middle.base.AnalysisModuleMiddleService;
import kd.epm.far.business.fidm.module.middle.base.DiscModuleMiddleService;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 组件在不同领域之间的转换（源领域组件 -> 中间组件实体 -> 目标领域组件）
 */
public class ModuleMiddleHelper {

	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,ModuleMiddleHelper.class);
	
	/**
	 * 领域类型及其组件实体的class
	 */
	public enum ModuleConvertEnum{
		Fidm(1,JSONObject.class),
		Far(2,JSONObject.class),
		EpmClient(3,BaseModule.class);
		int type = 1;
		Class entityClass;
		ModuleConvertEnum(int type,Class entityClass){
			this.type = type;
			this.entityClass = entityClass;
		}
		public Class getEntityClass() {
			return this.entityClass;
		}
	}
	/**
	 * 根据领域类型获得对应的领域组件服务
	 * @param convertEnum
	 * @return
	 */
	public static IMiddleModuleService getService(ModuleConvertEnum convertEnum) {
		// The else branch is reached only when convertEnum is null, since every constant has its
		// own branch.
		IMiddleModuleService iBaseModuleService = null;
		if(convertEnum == ModuleConvertEnum.Fidm) {
			iBaseModuleService = new DiscModuleMiddleService();
		}else if(convertEnum == ModuleConvertEnum.Far) {
			iBaseModuleService = new AnalysisModuleMiddleService();
		}else if(convertEnum == ModuleConvertEnum.EpmClient) {
			iBaseModuleService = new EpmModuleMiddleService();
		}else {
			throw new KDBizException(
					ResManager.loadKDString("目标领域转换服务不存在或未注册。", "ModuleMiddleHelper_1",
							"epm-far-business", new Object[0]));
		}
		return iBaseModuleService;
	}
	/**
	 * 组件模型转换<br> 
	 * @param dmModelId 源领域模型
	 * @param moduleId 源领域组件 联查表ID
	 * @param end 目标领域
	 * @param propertyCheck 是否校验属性
	 * @return
	 */
	public static MiddleModuleResult convertToThird(Long dmModelId,Long moduleId,ModuleConvertEnum end,boolean propertyCheck) {
		MiddleModuleInput input = new MiddleModuleInput();
		try {
			// The source module slot first holds dmModelId; it is replaced by the loaded component
			// once the begin domain is known.
			input.setSourceModule(dmModelId);
			input.setDmModelId(dmModelId);
			// A null moduleId is stored as 0 so the input is complete in a failure result; the
			// check below still rejects the null.
			input.setModuleId(moduleId == null ? 0L : moduleId);
			input.setEnd(end);
			input.setPropertyCheck(propertyCheck);
			// The input is filled before validation so that a failed result echoes what the caller
			// passed.
			if(!LongUtil.isvalidLong(dmModelId)
					|| moduleId == null 
					|| end == null) {
				return fail(input, ResManager.loadKDString("输入参数有误。", "ModuleMiddleHelper_2",
						"epm-far-business", new Object[0]));
			}
			
			// The begin domain comes from the repository row, not from the caller.
			ModuleConvertEnum begin = getModuleConvertEnum(moduleId);
			input.setBegin(begin);
			IMiddleModuleService beginSerivce = getService(input.getBegin());
			input.setSourceModule(beginSerivce.getModule(dmModelId, moduleId));
			// With canSameConvert false, a component whose domain already equals end is returned
			// unchanged.
			return convertToThird(input,false);
		}catch(KDBizException kdEx) {
			return fail(input, kdEx.getMessage());
		}catch(Exception ex) {
			String msg = ResManager.loadKDString("组件转换异常，请查看详情日志。", "ModuleMiddleHelper_3",
					"epm-far-business", new Object[0]);
			logger.error(msg,ex);
			return fail(input,msg);
		}
	}
	
	/**
	 * Requires a valid model id, a source module, begin and end. canSameConvert true forces the
	 * converters to run even when begin equals end.
	 */
	public static MiddleModuleResult convertToThird(MiddleModuleInput input,boolean canSameConvert) {
		if(!LongUtil.isvalidLong(input.getDmModelId())
				|| input.getSourceModule() == null 
				|| input.getBegin() == null
				|| input.getEnd() == null) {
			return fail(input, ResManager.loadKDString("输入参数有误。", "ModuleMiddleHelper_2",
					"epm-far-business", new Object[0]));
		}
		List<String> tips = new ArrayList<>(100);
		
		//同领域 没有领域间的特色业务转换，直接返回原组件
		if(input.getBegin() == input.getEnd() && !canSameConvert) {
			return success(input, input.getSourceModule(), tips);
		}
		try {
			IMiddleModuleService beginSerivce = getService(input.getBegin());
			IMiddleModuleEntity middle = null;
			// A source that is already a middle entity skips the first converter.
			if(input.getSourceModule() instanceof IMiddleModuleEntity) {
				middle = (IMiddleModuleEntity)input.getSourceModule();
			}else {
				// The begin service chooses the converter class by inspecting the source object
				// itself.
				Class beginConvertClass = beginSerivce.getClassByModule(input.getSourceModule());
				middle = toMiddle(beginConvertClass,input,tips);
			}
			Object resultEntity = null;
			// If the target entity class is the middle interface itself, the middle entity is the
			// result and no second converter runs.
			if(input.getEnd().getEntityClass().equals(IMiddleModuleEntity.class)) {
				resultEntity = middle;
			}else {
				IMiddleModuleService endSerivce = getService(input.getEnd());
				Class endConvertClass = endSerivce.getClassByMiddle(middle);
				resultEntity = toModule(endConvertClass,input,middle,tips);
			}
			return success(input,resultEntity,tips);
		}catch(KDBizException kdEx) {
			return fail(input, kdEx.getMessage());
		}catch(Exception ex) {
			String msg = ResManager.loadKDString("组件转换异常，请查看详情日志。", "ModuleMiddleHelper_3",
					"epm-far-business", new Object[0]);
			logger.error(msg,ex);
			return fail(input,msg);
		}
	}
	/**
	 * Returns null when the service supplies no converter class.
	 */
	private static IMiddleModuleEntity toMiddle(Class moduleClass,MiddleModuleInput input,List<String> tips) {
		try {
			if(moduleClass == null) {
				return null;
			}
			IMiddleModuleConvert iBaseModuleConvert = null;
			try{
				// newInstance needs an accessible no-arg constructor. A fresh converter per call
				// keeps its tips tied to this conversion.
				iBaseModuleConvert = (IMiddleModuleConvert) moduleClass.newInstance();
			}catch(Exception ex) {
				logger.error("dm toMiddle createmodule fail",ex);
				throw new KDBizException(ResManager.loadKDString("创建组件转化器失败（转中间组件实体）!", "ModuleMiddleHelper_4", "epm-far-business", new Object[0]));
			}
			IMiddleModuleEntity IShareModuleEntity = (IMiddleModuleEntity)iBaseModuleConvert.toMiddle(input,input.getSourceModule());
			// Tips are read after toMiddle so they include anything the converter recorded during
			// the conversion.
			if(iBaseModuleConvert.getTips() != null) {
				tips.addAll(iBaseModuleConvert.getTips());
			}
			return IShareModuleEntity;
		}catch(KDBizException bizEx) {
			// A KDBizException is rethrown unchanged so its message reaches the caller's fail
			// result; any other exception is logged and replaced by a generic KDBizException.
			throw bizEx;
		}catch(Exception ex) {
			logger.error("dm toMiddle fail", ex);
			throw new KDBizException(ResManager.loadKDString("组件转化失败（转中间组件实体）!", "ModuleMiddleHelper_5", "epm-far-business", new Object[0]));
		}
	}
	
	/**
	 * Mirrors toMiddle for the middle to target step, with its own error messages.
	 */
	private static Object toModule(Class moduleClass,MiddleModuleInput input,IMiddleModuleEntity middle,List<String> tips) {
		try {
			if(moduleClass == null) {
				return null;
			}
			IMiddleModuleConvert iBaseModuleConvert = null;
			try{
				iBaseModuleConvert = (IMiddleModuleConvert) moduleClass.newInstance();
			}catch(Exception ex) {
				logger.error("dm toMiddle createmodule fail",ex);
				throw new KDBizException(ResManager.loadKDString("创建组件转化器失败（转领域组件实体）!", "ModuleMiddleHelper_6", "epm-far-business", new Object[0]));
			}
 			// The converter gets both the input and the middle entity, so it can read end and
 			// propertyCheck.
 			Object module = iBaseModuleConvert.toModule(input,middle);
 			if(iBaseModuleConvert.getTips() != null) {
 				tips.addAll(iBaseModuleConvert.getTips());
			}
			return module;
		}catch(KDBizException bizEx) {
			throw bizEx;
		}catch(Exception ex) {
			logger.error("dm toMiddle fail", ex);
			throw new KDBizException(ResManager.loadKDString("组件转换异常，请查看详情日志。", "ModuleMiddleHelper_3", "epm-far-business", new Object[0]));
		}
	}
	
	/**
	 * The tips of a failed result hold only this message, and no result entity is set.
	 */
	private static MiddleModuleResult fail(MiddleModuleInput input,String msg) {
		List<String> tips = new ArrayList<>(10);
		tips.add(msg);
		MiddleModuleResult result = new MiddleModuleResult();
		result.setSuccess(false);
		result.setTips(tips);
		result.setInput(input);
		return result;
	}
	
	/**
	 * The caller's tips list is stored as is, so tips added by converters appear in the result.
	 */
	private static MiddleModuleResult success(MiddleModuleInput input,Object resultEntity,List<String> tips) {
		MiddleModuleResult result = new MiddleModuleResult();
		result.setSuccess(true);
		result.setTips(tips);
		result.setInput(input);
		result.setResult(resultEntity);
		return result;
	}
	
	
	/**
	 * CM and FIDM both map to Fidm, and any value without its own case also falls back to Fidm.
	 */
	public static ModuleConvertEnum comefromToModuleConvertType(ComeFromEnum comeFrom) {
		switch(comeFrom) {
			case CM:
			case FIDM:
				return ModuleConvertEnum.Fidm;
			case FAR:
				return ModuleConvertEnum.Far;
			case EPMC:
				return ModuleConvertEnum.EpmClient;
			default:
				return ModuleConvertEnum.Fidm;
		}
	}
	private static ModuleConvertEnum getModuleConvertEnum(Long moduleId) {
		ModuleConvertEnum moduleConvertEnum = null;
		// Looks up the component by id. comefrom is stored as a string and mapped through
		// ComeFromEnum.getComeFromByType.
		DynamicObject moduleDy = QueryServiceHelper.queryOne("fidm_modulerepository", "id,scope,comefrom", new QFilter("id","=",moduleId).toArray());
		if(moduleDy == null) {
			throw new KDBizException(
					ResManager.loadKDString("组件不存在", "DisclosureServiceHelper_1",
							"epm-far-business", new Object[0]));
		}
		return comefromToModuleConvertType(ComeFromEnum.getComeFromByType(moduleDy.getString("comefrom")));
	}
}
