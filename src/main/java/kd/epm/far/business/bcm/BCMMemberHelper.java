/*
 * Reads the dimension data of a consolidation model and turns query rows into DTOs. The data
 * covers members, enum values, deleted-member logs, scenario periods, period validity,
 * organisation change records, property values and member-range expansions. Every method is static
 * and shares no state, and each call runs its own queries. The public getDimMembers(model,
 * dimension, time) loads the model's dimensions and passes each one to getMembers. getMembers
 * picks the fields to select from the member entity, and convertToDimMemberModel reads back
 * exactly those fields. A non-null modifyTime turns the member, period and delete-log queries into
 * incremental reads of rows changed after that moment.
 */
package kd.epm.far.business.bcm;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.dto.DimMember;
import kd.epm.far.business.bcm.dto.DimProperty;
import kd.epm.far.business.bcm.dto.EnumValue;
import kd.epm.far.business.bcm.dto.MemberRange;
import kd.epm.far.business.bcm.dto.MemberRangeInput;
import kd.epm.far.business.bcm.dto.MemberRangeResult;
import kd.epm.far.business.bcm.dto.OrgBizChangeRecord;
import kd.epm.far.business.bcm.dto.OrgNameChangeRecord;
import kd.epm.far.business.bcm.dto.PeriodMemberEx;
import kd.epm.far.business.bcm.invest.ChangeTypeModel;
import kd.epm.far.business.bcm.invest.InvestServiceHelper;
import kd.epm.far.business.common.enums.OrgBizChangeEffEnum;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimMemberRange;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.enums.OrgBizChangeTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

/**
 * BCM维度成员相关数据操作
 */
public class BCMMemberHelper {
	

	/**
	 * Loads all dimensions of the model, or only one when dimensionId > 0, in ascending id order
	 * and concatenates their members. With a non-null modifyTime only members modified after it
	 * are returned, and getDeleteMembers reports removals over the same window.
	 */
	public static List<DimMember> getDimMembers(long modelId, long dimensionId, Date modifyTime) {
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", QCP.equals, modelId));
		if (dimensionId > 0) {
			qFilters.add(new QFilter("id", QCP.equals, dimensionId));
		}
		DynamicObjectCollection dimDatas = QueryServiceHelper.query("bcm_dimension",
				"id,membermodel,issysdimension", qFilters.toArray(new QFilter[] {}), "id asc");

		List<DimMember> members = new ArrayList<>(6);
		for (DynamicObject dimData : dimDatas) {
			// The parameter is reused as the loop variable, so each getMembers call gets the
			// current dimension's id, which is then stamped on every member it returns.
			dimensionId = dimData.getLong("id");
			members.addAll(getMembers(modelId, dimensionId, dimData.getBoolean("issysdimension"), modifyTime,
					dimData.getString("membermodel")));
		}
		return members;
	}

	/**
	 * 根据维度和成员id获取维度成员集合
	 *
	 * @param dimId
	 * @param memberIds
	 * @return
	 */
	public static List<DimMember> getDimMembers(Long dimId, Set<Long> memberIds) {
		// An id that LongUtil rejects, or one with no dimension behind it, gives an immutable
		// empty list rather than null.
		if (!LongUtil.isvalidLong(dimId)) {
			return Collections.emptyList();
		}
		DynamicObject dim = BCMDimensionHelper.getDimensionDynById(dimId);
		if (Objects.isNull(dim)) {
			return Collections.emptyList();
		}

		// Members are looked up in the entity named by the dimension's membermodel and scoped to
		// the dimension's model, and only id, number and name are filled in.
		QFilter qFilter = new QFilter("model_id", QCP.equals, dim.getLong("model.id"));
		qFilter.and(new QFilter("id", QCP.in, memberIds));
		String selectFields = "id,number,name";
		DynamicObjectCollection memberDatas = QueryServiceHelper.query(dim.getString("membermodel"), selectFields,
				qFilter.toArray());
		if (CollectionUtils.isEmpty(memberDatas)) {
			return Collections.emptyList();
		}
		List<DimMember> list = Lists.newArrayListWithCapacity(memberDatas.size());
		memberDatas.forEach(dy -> {
			DimMember dimMember = new DimMember();
			dimMember.setId(dy.getLong("id"));
			dimMember.setNumber(dy.getString("number"));
			dimMember.setName(dy.getString("name"));
			list.add(dimMember);
		});

		return list;

	}

	/**
	 * Builds the select list for one member entity. Every field added here is read back by
	 * convertToDimMemberModel under the same condition, so the two methods must change together.
	 */
	private static List<DimMember> getMembers(long modelId, long dimensionId, boolean isSysDimension, Date modifyTime,
			String memberModel) {
		List<QFilter> qMemberFilters = new ArrayList<>();
		qMemberFilters.add(new QFilter("model_id", QCP.equals, modelId));
		if (modifyTime != null) {
			qMemberFilters.add(new QFilter("modifytime", QCP.large_than, modifyTime));
		}
		boolean hasDataType = false;

		String selectFields = "id,number,name,isleaf,level,parent_id,modifytime,dpropertyid1.id,longnumber,dseq,storagetype";
		// A non-system dimension is also restricted to its dimension_id and selects datatype and
		// enumitem.
		if (!isSysDimension) {
			qMemberFilters.add(new QFilter("dimension_id", QCP.equals, dimensionId));
			hasDataType = true;
			selectFields += ",datatype,enumitem";
		}
		// The entity tree replaces the whole field list instead of appending to it, so this step
		// has to come before the appends that follow.
		if (memberModel.equals("bcm_entitymembertree")) {
			selectFields = "id,number,name,isleaf,level,parent_id,modifytime,"
					+ "dpropertyid1.id,longnumber,dseq,cslscheme.id,currency.number,storagetype";
		}
		// 币种、流程维度不查询 copyfrom 字段
		if (!memberModel.equals("bcm_currencymembertree") && !memberModel.equals("bcm_processmembertree")) {
			selectFields += ",copyfrom.id";
		}
		// Scene, account and change-type trees get datatype and enumitem, while the data-sort tree
		// gets datatype only. The converter matches this by skipping enumitem for data-sort.
		if (memberModel.equals("bcm_scenemembertree") || memberModel.equals("bcm_accountmembertree")
				|| memberModel.equals("bcm_changetypemembertree")) {
			hasDataType = true;
			selectFields += ",datatype,enumitem";
		}
		if (memberModel.equals("bcm_datasortmembertree")) {
			hasDataType = true;
			selectFields += ",datatype";
		}
		if (memberModel.equals("bcm_audittrialmembertree")) {
			selectFields += ",datasource";
		}

		// Rows come back in descending id order, and the list keeps that order.
		DynamicObjectCollection memberDatas = QueryServiceHelper.query(memberModel, selectFields,
				qMemberFilters.toArray(new QFilter[] {}), "id desc");
		return convertToDimMemberModel(memberDatas, memberModel, hasDataType, dimensionId);
	}

	/**
	 * Maps rows to DimMember. A missing or empty datatype becomes "0", and "0" is also used
	 * whenever hasDataType is false. For example, an account member whose datatype is null ends up
	 * with data type "0".
	 */
	private static List<DimMember> convertToDimMemberModel(DynamicObjectCollection dyMembers, String memberModel,
			boolean hasDataType, long dimensionId) {
		List<DimMember> members = new ArrayList<>(dyMembers.size());
		for (DynamicObject memberRow : dyMembers) {
			DimMember member = new DimMember();
			member.setId(memberRow.getLong("id"));
			member.setNumber(memberRow.getString("number"));
			member.setName(memberRow.getString("name"));
			member.setIsLeaf(memberRow.getBoolean("isleaf"));
			member.setLevel(memberRow.getInt("level"));
			member.setParentId(memberRow.getLong("parent_id"));
			member.setModifyTime(memberRow.getDate("modifytime"));
			member.setPropertyId(memberRow.getLong("dpropertyid1.id"));
			member.setLongNumber(memberRow.getString("longnumber"));
			member.setStorageType(memberRow.getInt("storagetype"));

			member.setDseq(memberRow.getLong("dseq"));
			member.setDimensionId(dimensionId);

			if (memberModel.equals("bcm_entitymembertree")) {
				member.setSchemeId(memberRow.getLong("cslscheme.id"));
				member.setCurrencyNumber(memberRow.getString("currency.number"));
			}
			// This condition must stay identical to the one in getMembers that appends
			// copyfrom.id, otherwise the field would be read without having been selected.
			if (!memberModel.equals("bcm_currencymembertree") && !memberModel.equals("bcm_processmembertree")) {
				member.setCopyFrom(memberRow.getLong("copyfrom.id"));
			}
			if (hasDataType) {
				if (!memberModel.equals("bcm_datasortmembertree")) {
					member.setEnumItemId(memberRow.getLong("enumitem"));
				}
				String dataType = memberRow.getString("datatype");
				if (StringUtils.isEmpty(dataType)) {
					member.setDataType("0");
				} else {
					member.setDataType(dataType);
				}
			} else {
				member.setDataType("0");
			}
			// datasource is copied only when non-empty; otherwise the member keeps DimMember's
			// default.
			if (memberModel.equals("bcm_audittrialmembertree")) {
				if (!StringUtils.isEmpty(memberRow.getString("datasource"))) {
					member.setAtSourceFrom(memberRow.getString("datasource"));
				}
			}
			members.add(member);
		}
		return members;
	}

	/**
	 * Returns the model's enum values, limited to one dimension when dimensionId > 0, in
	 * descending id order.
	 */
	public static List<EnumValue> getEnumValues(long modelId, long dimensionId) {
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", QCP.equals, modelId));
		if (dimensionId > 0) {
			qFilters.add(new QFilter("dimension_id", QCP.equals, dimensionId));
		}
		DynamicObjectCollection enumValueData = QueryServiceHelper.query("bcm_enumvalue",
				"id,dimension_id,enumitemid," + "datatype,name,enumvalue,dseq",
				qFilters.toArray(new QFilter[] {}), "id desc");
		List<EnumValue> enumValues = new ArrayList<>(enumValueData.size());
		for (DynamicObject valueRow : enumValueData) {
			EnumValue enumValue = new EnumValue();
			enumValue.setId(valueRow.getLong("id"));
			enumValue.setDimensionId(valueRow.getLong("dimension_id"));
			enumValue.setEnumItemId(valueRow.getLong("enumitemid"));
			enumValue.setDataType(valueRow.getInt("datatype"));
			enumValue.setName(valueRow.getString("name"));
			enumValue.setValue(valueRow.getString("enumvalue"));
			enumValue.setDseq(valueRow.getInt("dseq"));
			enumValues.add(enumValue);
		}
		return enumValues;
	}

	/**
	 * Returns, per dimension id, the distinct member ids that have a delete or delete_share log
	 * created after modifyTime. A null modifyTime means a full load, so there is nothing to report
	 * and the map is empty.
	 */
	public static Map<Long, List<Long>> getDeleteMembers(long modelId, long dimensionId, Date modifyTime) {
		Map<Long, List<Long>> map = new HashMap<>(16);

		if (modifyTime == null) {
			return map;
		}

		List<QFilter> qFilters = new ArrayList<>(3);
		qFilters.add(new QFilter("model_id", QCP.equals, modelId));
		qFilters.add(new QFilter("createtime", QCP.large_than, modifyTime));
		// The two operation filters are OR-combined into one condition, so a log matches on either
		// operation.
		qFilters.add(new QFilter("operatenumber", QCP.equals, "delete")
				.or(new QFilter("operatenumber", QCP.equals, "delete_share")));
		if (dimensionId > 0) {
			qFilters.add(new QFilter("dimension.id", QCP.equals, dimensionId));
		}
		DynamicObjectCollection logs = QueryServiceHelper.query("bcm_dimensionmodifylog",
				"id,dimension.id,memberid", qFilters.toArray(new QFilter[] {}), "dimension.id asc");

		// Groups in two passes: first the distinct dimension ids, then a filter over all logs for
		// each dimension. For example, logs (d1,m5), (d1,m5), (d2,m7) give {d1:[m5], d2:[m7]}.
		List<Long> dimIds = logs.stream().map(log -> log.getLong("dimension.id")).distinct()
				.collect(Collectors.toList());
		for (Long dimId : dimIds) {
			List<Long> memberIds = logs.stream().filter(log -> log.getLong("dimension.id") == dimId)
					.map(log -> log.getLong("memberid")).distinct().collect(Collectors.toList());
			map.put(dimId, memberIds);
		}
		return map;
	}

	/**
	 * Maps each scenario number to the period numbers in its sceneperiod collection. Whole objects
	 * are loaded because the collection's entries hold the referenced period under fbasedataid. A
	 * scenario with no periods still appears with an empty list, and scenarios sharing a number
	 * share one list.
	 */
	public static Map<String, List<String>> getScenarioPeriods(long modelId) {
		QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId);
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_scenemembertree", "number, sceneperiod.number",
				qfBuilder.toArray());

		Map<String, List<String>> map = new HashMap<>(dys.length);
		for (DynamicObject dy : dys) {
			map.computeIfAbsent(dy.getString("number"), k -> new ArrayList<>());

			if (dy.getDynamicObjectCollection("sceneperiod") != null) {
				dy.getDynamicObjectCollection("sceneperiod").forEach(e -> {
					if (e.getDynamicObject("fbasedataid") != null) {
						map.get(dy.getString("number")).add(e.getDynamicObject("fbasedataid").getString("number"));
					}
				});
			}
		}
		return map;
	}

	/**
	 * Reads the effective and expiry month and day of each period member in the model, in
	 * ascending id order. A non-null modifyTime limits the result to periods modified after it.
	 */
	public static List<PeriodMemberEx> getPeriodMemberEx(long modelId, Date modifyTime) {

		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model", QCP.equals, modelId));
		if (modifyTime != null) {
			qFilters.add(new QFilter("modifytime", QCP.large_than, modifyTime));
		}
		DynamicObjectCollection dys = QueryServiceHelper.query("bcm_periodmembertree",
				"id, effmonth, effday, expmonth, expday,modifytime", qFilters.toArray(new QFilter[] {}), "id asc");

		List<PeriodMemberEx> result = new ArrayList<>(dys.size());
		for (DynamicObject obj : dys) {
			PeriodMemberEx item = new PeriodMemberEx();
			item.setEffday(obj.getInt("effday"));
			item.setEffmonth(obj.getInt("effmonth"));
			item.setExpmonth(obj.getInt("expmonth"));
			item.setExpday(obj.getInt("expday"));
			item.setModelId(modelId);
			item.setId(obj.getLong("id"));
			item.setModifytime(obj.getDate("modifytime"));
			result.add(item);
		}

		return result;
	}

	/**
	 * 获取该模型下所有组织机构的业务异动记录集合
	 *
	 * @param modelId
	 * @return
	 */
	public static List<OrgBizChangeRecord> getEntityBizChangeRecord(long modelId) {
		DBRoute dbRoute = new DBRoute("bcm");
		// Joins the model's entity structure rows to their business change records on fid. Each
		// record is tagged with the structure fid as org id and the entity id as entry id.
		String bizSql = "select x.fid ,t.fentityid,t.feffdate ,t.fexpdate ,t.fseq ,t.fchangetype "
				+ "from  t_bcm_structofent x join t_bcm_entitybizrecord t on  x.fid =t.fid "
				+ " where x.fmodelid =?";
		List<OrgBizChangeRecord> result = new ArrayList<>(16);
		try (DataSet bizDataSet = DB.queryDataSet("getOrgBizChangeRecord", dbRoute, bizSql,
				new Object[] { modelId })) {
			// Builds a map from change type number to its change direction, default flag and model
			// id. Integer.parseInt throws if a configured change value is not numeric. On
			// duplicate numbers the merge keeps the first entry whenever modelId is non-zero,
			// since every entry carries the same modelId.
			Map<String, ChangeTypeModel> invChangeTypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
			Map<String, Map<String, Object>> bizChangeTypeMap = invChangeTypeModel.values().stream()
					.collect(Collectors.toMap(ChangeTypeModel::number, x -> {
						Map<String, Object> map = new HashMap<>();
						map.put("change", Integer.parseInt(x.change()));
						map.put("isdefault", x.isdefault());
						map.put("modelId", modelId);
						return map;
					}, (v1, v2) -> {
						if (((Long) v1.get("modelId")) != 0L) {
							return v1;
						}
						return v2;
					}));

			// If no disable type is configured, one is added with direction 2 and marked default,
			// so its timing comes from the code table below.
			if (!bizChangeTypeMap.containsKey(OrgBizChangeTypeEnum.disable.getValue())) {
				Map<String, Object> disableMap = new HashMap<>();
				disableMap.put("change", 2);
				disableMap.put("isdefault", true);
				bizChangeTypeMap.put(OrgBizChangeTypeEnum.disable.getValue(), disableMap);
			}

			for (Row row : bizDataSet) {
				String changeType = row.getString("fchangetype");
				// Records whose change type is not configured are skipped entirely.
				if (!bizChangeTypeMap.containsKey(changeType)) {
					continue;
				}
				OrgBizChangeRecord record = new OrgBizChangeRecord();
				record.setEffdate(row.getDate("feffdate"));
				record.setExpdate(row.getDate("fexpdate"));
				record.setChangeType(changeType);
				record.setSeq(row.getInteger("fseq"));
				boolean isDefault = (boolean) bizChangeTypeMap.get(changeType).get("isdefault");
				// Default types ignore the configured direction and take their timing and
				// direction from the fixed code table. A default code that is not listed leaves
				// both unset.
				if (isDefault) {
					switch (changeType) {
					case "BD000":
						record.setEffType(OrgBizChangeEffEnum.CurrentMonth.ordinal());
						record.setChangeDirect(2);
						break;
					case "BD001":
					case "BD002":
					case "BD003":
					case "BD004":
					case "BD007":
					case "BD008":
						record.setEffType(OrgBizChangeEffEnum.CurrentMonth.ordinal());
						record.setChangeDirect(1);
						break;
					case "BD005":
					case "BD006":
						record.setEffType(OrgBizChangeEffEnum.NextYear.ordinal());
						record.setChangeDirect(2);
						break;
					case "BD009":
						record.setEffType(OrgBizChangeEffEnum.NextMonth.ordinal());
						record.setChangeDirect(2);
						break;
					}
				} else {
					// Custom types use the configured direction: 1 means current month and 2 means
					// next year. Any other value is stored as the direction but leaves effType
					// unset. For example, a configured change of "2" gives NextYear with direction
					// 2.
					Integer changeDirect = (Integer) bizChangeTypeMap.get(changeType).get("change");
					if (changeDirect == 1) {
						record.setEffType(OrgBizChangeEffEnum.CurrentMonth.ordinal());
					} else if (changeDirect == 2) {
						record.setEffType(OrgBizChangeEffEnum.NextYear.ordinal());
					}
					record.setChangeDirect(changeDirect);
				}

				record.setEntryId(row.getLong("fentityid"));
				record.setOrgId(row.getLong("fid"));
				record.setModelId(modelId);
				result.add(record);
			}
		}
		return result;
	}

	/**
	 * 获取该模型下所有组织机构的名称异动记录集合
	 *
	 * @param modelId
	 * @return
	 */
	public static List<OrgNameChangeRecord> getEntityNameChangeRecord(long modelId) {
		Date beginDate = BCMDataReader.getModelBeginDate(modelId);
		DBRoute dbRoute = new DBRoute("bcm");
		String bizSql = "select x.fid,t.fentityid ,t.fname ,t.fsimplename ,t.feffdate ,"
				+ "t.fexpdate,t.fseq from  t_bcm_structofent x join t_bcm_entitynamerecord t on  x.fid =t.fid where x.fmodelid =? ";
		List<OrgNameChangeRecord> result = new ArrayList<>(16);
		try (DataSet bizDataSet = DB.queryDataSet("getOrgNameChangeRecord", dbRoute, bizSql,
				new Object[] { modelId })) {

			// Formatting both dates as yyyyMMdd compares calendar days and ignores time of day, so
			// two timestamps on the same day count as equal. The formatter is created per call
			// because SimpleDateFormat is not thread-safe.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			for (Row row : bizDataSet) {
				// 跳过无生效日期、或生效日期为模型开始日期且无失效日期的记录
				if (null != row.getDate("feffdate")) {
					if (!fmt.format(beginDate).equals(fmt.format(row.getDate("feffdate")))
							|| null != row.get("fexpdate")) {
						OrgNameChangeRecord record = new OrgNameChangeRecord();
						record.setEffdate(row.getDate("feffdate"));
						record.setExpdate(row.getDate("fexpdate"));
						record.setName(row.getString("fname"));
						record.setSimpleName(row.getString("fsimplename"));
						record.setSeq(row.getInteger("fseq"));
						record.setEntryId(row.getLong("fentityid"));
						record.setOrgId(row.getLong("fid"));
						record.setModelId(modelId);
						result.add(record);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Reads property values for the model, or for one dimension. Top-level values take a dseq from
	 * the position of their property definition within its dimension, and all others keep the
	 * stored dseq.
	 */
	public static List<DimProperty> getProperties(long modelId, long dimensionId) {
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", QCP.equals, modelId));
		if (dimensionId > 0) {
			qFilters.add(new QFilter("dimension_id", QCP.equals, dimensionId));
		}

		Map<Long, Map<Long, Integer>> propertySorts = new HashMap<>(6);
		DynamicObjectCollection roots = QueryServiceHelper.query("bcm_definedproperty", "id,dimension_id",
				qFilters.toArray(new QFilter[] {}));
		Map<Long, List<DynamicObject>> dimProperties = roots.stream()
				.collect(Collectors.groupingBy(r -> r.getLong("dimension_id")));
		// Positions are 1-based and follow the order the definition query returns rows. For
		// example, definitions A then B in a dimension give A→1 and B→2.
		dimProperties.forEach((k, v) -> {
			int i = 1;
			Map<Long, Integer> map = new HashMap<>(6);
			for (DynamicObject dy : v) {
				map.put(dy.getLong("id"), i);
				i++;
			}
			propertySorts.put(k, map);
		});

		DynamicObjectCollection propertyData = QueryServiceHelper.query("bcm_definedpropertyvalue",
				"id,number,name,parentid.id,level,longnumber,dseq," + "dimension_id,propertyid",
				qFilters.toArray(new QFilter[] {}), "id desc");
		List<DimProperty> properties = new ArrayList<>(propertyData.size());
		for (DynamicObject propertyRow : propertyData) {
			DimProperty property = new DimProperty();
			property.setId(propertyRow.getLong("id"));
			property.setNumber(propertyRow.getString("number"));
			property.setName(propertyRow.getString("name"));
			property.setParentId(propertyRow.getLong("parentid.id"));
			property.setLevel(propertyRow.getInt("level"));
			property.setLongNumber(propertyRow.getString("longnumber"));
			property.setDseq(propertyRow.getLong("dseq"));
			property.setDimensionId(propertyRow.getLong("dimension_id"));
			// Only root values, those with parentId 0, whose property definition was found are
			// re-sequenced. A root whose propertyid has no entry keeps its stored dseq.
			if (property.getParentId() == 0 && propertySorts.containsKey(property.getDimensionId())) {
				Integer dseq = propertySorts.get(property.getDimensionId()).get(propertyRow.getLong("propertyid"));
				if (dseq != null) {
					property.setDseq(dseq.intValue());
				}
			}
			properties.add(property);
		}
		return properties;
	}

	/**
	 * 批量获取业务范围内的数据
	 *
	 * @param modelId
	 * @param dim
	 * @param sourceMembers
	 * @return
	 */
	public static List<DimMemberRange> getMemberRangeDetails(Long modelId, DimensionInfo dim,
			List<DimMemberInfo> sourceMembers) {
		List<DimMemberRange> memberRanges = new ArrayList<>(100);
		List<MemberRange> rangeMemberList = new ArrayList<>(100);
		for (DimMemberInfo source : sourceMembers) {
			int range = source.getRange();
			DimMemberRange rangeDim = new DimMemberRange();
			rangeDim.setSource(source);
			rangeDim.setMemberInfos(Collections.singletonList(source));
			memberRanges.add(rangeDim);
			if (range == 10) {
				rangeDim.setMemberInfos(Collections.singletonList(source));
				continue;
			}
			// This list must be mutable because the batch results are appended to it below.
			rangeDim.setMemberInfos(new ArrayList<>(100));
			MemberRange memberRange = new MemberRange();
			memberRange.setId(source.getId());
			memberRange.setRange(range);
			rangeMemberList.add(memberRange);
		}
		// With a null dimension, or when every source has range 10, no call is made and the non-10
		// ranges stay empty.
		if (dim != null && rangeMemberList.size() > 0) {
			MemberRangeInput memberRangeInput = new MemberRangeInput();
			memberRangeInput.setModelId(modelId);
			memberRangeInput.setEntityName(dim.getEntityName());
			memberRangeInput.setMembers(rangeMemberList);

			List<MemberRangeResult> rangeResults = BCMMsServiceHelper.batchGetMembersByIds(memberRangeInput);
			for (MemberRangeResult rangeResult : rangeResults) {
				// Results are matched back by comparing the source id string case-insensitively
				// with inputMemberId. Only the first match receives the result, so a duplicated
				// source id fills only its first range, and a result with no match is dropped.
				DimMemberRange memberRange = memberRanges.stream()
						.filter(m -> m.getSource().getId().toString().equalsIgnoreCase(rangeResult.getInputMemberId())).findFirst()
						.orElse(null);
				if (memberRange == null) {
					continue;
				}
				DimMemberInfo memberInfo = new DimMemberInfo();
				// LongUtil.toLong converts the result's id for the new member info, and only id,
				// number and name are copied from each result.
				memberInfo.setId(LongUtil.toLong(rangeResult.getId()));
				memberInfo.setNumber(rangeResult.getNumber());
				memberInfo.setName(rangeResult.getName());
				memberRange.getMemberInfos().add(memberInfo);
			}
		}
		return memberRanges;
	}
}
