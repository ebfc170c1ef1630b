/*
 * Links business records to permission classes through the bcm_permclass_entity table, and works
 * out a user's access level to a class from bcm_auth_info grants held by the user, the user's
 * groups and every ancestor of those groups. Form code restricts class pickers with
 * setPermClassFilter, shows a record's class with loadPermClass and stores it with the
 * savePermClass / saveDiscPermClass overloads, which delete the link once no class is chosen.
 * Levels are the strings "1" no access, "2" read-only and "3" read-write (see PermClassEnum);
 * where user and group grants both exist the smaller number wins, and the permission maps group
 * entity ids under these level strings. The app-aware variants accept classes of the given app
 * plus "bcm", except for FAR, which accepts only its own app code, and the batch path keeps query
 * results in ThreadCache.
 */
package kd.epm.far.business.common.perm.permclass;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.MultiLangEnumBridge;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.enums.Permission.UserTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.MD5Utils;
import kd.epm.far.common.common.util.QFBuilder;

/**
 * 描述： 用于操作权限类主子体
 */
public class PermClassEntityHelper {

    /**
     * Used both as the form field key read and written on IDataModel and as the property name on
     * the bcm_permclass_entity row.
     */
    public static final String PERM_CLASS = "permclass";
    /**
     * Name of the model field on link rows used by the app-aware methods; setPermClassFilter
     * compares modelSign against it to decide between the app-aware admin check with an app filter
     * and the root-permission check.
     */
    public static final String FIDMMODL = "fidmmodel";


    /** 过滤入口参数可能为任意实体类型（仓库、报告、模板...） */
    public static void setPermClassFilter(BasedataEdit basedataEdit, Object modelId){
        // Passes modelSign "model" and an empty appType, so the root-permission admin check is
        // used and no app condition is added.
        setPermClassFilter(basedataEdit, modelId, "model", "");
    }

    /**
     * Registers a listener instead of filtering once: the filter is rebuilt on every picker open,
     * so the current user is read from RequestContext at selection time while modelId, modelSign
     * and appType are captured at registration.
     */
    public static void setPermClassFilter(BasedataEdit basedataEdit, Object modelId, String modelSign, String appType){
        // 根据模型过滤
        basedataEdit.addBeforeF7SelectListener(v -> {
            // Classes are first limited to the model stored in the field named by modelSign; the
            // app and write conditions below are added onto this filter.
            QFilter beforeF7Selectqfilter = new QFilter(modelSign, "=", LongUtil.toLong(modelId));
            boolean adminUserBol;
            // Only modelSign equal to fidmmodel adds the app condition and uses the app-level
            // admin check; any other sign relies on root permission over the model.
            if (StringUtils.equals(FIDMMODL, modelSign)) {
                beforeF7Selectqfilter.and(new QFilter("app","=", appType));
                adminUserBol = MemberPermHelper.isDiscModelAdmin(LongUtil.toLong(modelId), appType);
            } else {
                adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),modelId.toString());
            }
            // Administrators see every class of the model; others only the classes returned by
            // getWriteDataPermission.
            if(!adminUserBol) {
                Set<Long> ids = getWriteDataPermission(modelId.toString(), modelSign, appType);
                if (CollectionUtils.isEmpty(ids)) {
                    // An empty write set still adds an id condition (id = 0) instead of an empty
                    // IN list, so the picker stays restricted rather than falling back to the
                    // model filter alone.
                    beforeF7Selectqfilter.and("id", "=", 0);
                } else {
                    beforeF7Selectqfilter.and("id", "in", ids);
                }
            }
            v.getCustomQFilters().add(beforeF7Selectqfilter);
        });
    }


    /**
     * Runs only for a record with a primary key; a new record keeps whatever the form already
     * holds in the permclass field.
     */
    public static void loadPermClass(IDataModel dataModel, Object modelId){
        // 判断单据是否为新增
        if(dataModel.getDataEntity().getPkValue() != null) {
            // 获取权限类
            DynamicObject dyn = getPermissionClassEntity(dataModel, modelId);
            if(dyn!=null) {
                // Reads permclass.id so the form field receives the class id; if no link row is
                // found the field is left untouched.
                dataModel.setValue(PERM_CLASS, dyn.get("permclass.id"));
            }
        }
    }

    /**
     * Inserts a fresh link row keyed on fidmmodel without looking for an existing one; an empty
     * entity name or a null or non-positive entity id or class id makes it return without saving,
     * while modelId is not checked.
     */
    public static void savePermClass(String entityName, Long entityId, Long modelId, Long permClass){
        if(StringUtils.isEmpty(entityName) || entityId == null || entityId <= 0 || permClass == null || permClass<=0){
            return;
        }
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
        dyn.set("entityname", entityName);
        dyn.set("fidmmodel", modelId);
        dyn.set("entityid", entityId);
        dyn.set("permclass", permClass);
        SaveServiceHelper.save(new DynamicObject[]{dyn});
    }

    /**
     * Same as saveDiscPermClass with the FIDM app code, which limits the lookup of an existing
     * link to FIDM and "bcm" classes.
     */
    public static void savePermClass(IDataModel dataModel, String entityName, Long entityId, Object modelId, OperationStatus status, String modelSign){
        saveDiscPermClass(dataModel, entityName, entityId, modelId, status, modelSign, ApplicationTypeEnum.FIDM.getAppnum());
    }

    /**
     * Reads the existing link first, then branches on the form's class: none means delete and
     * stop; otherwise a new row is built when the status is not EDIT or no link was found, and the
     * found row is updated in place only when editing.
     */
    public static void saveDiscPermClass(IDataModel dataModel, String entityName, Long entityId, Object modelId, OperationStatus status, String modelSign, String appType){
        // 获取权限类
        DynamicObject dyn = getDiscPermissionClassEntity( entityName, entityId, modelId, modelSign, appType);
        Object perm = dataModel.getValue(PERM_CLASS);
        // Both null and any value whose string form is "0" count as no class chosen.
        if(perm == null || "0".equals(perm.toString())){
            // 将原来存在的数据删除
            if(dyn != null){
                DeleteServiceHelper.delete(dyn.getDynamicObjectType(),new Object[]{dyn.getPkValue()});
            }
            return;
        } else if (status != OperationStatus.EDIT || dyn == null) {
            // 创建
            dyn = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            dyn.set("entityname", entityName);
            // The model id is written under the field named by modelSign, so the caller must pass
            // a field name that exists on bcm_permclass_entity.
            dyn.set(modelSign, modelId);
            dyn.set("entityid", entityId);
        }
        dyn.set("permclass", perm);
        SaveServiceHelper.save(new DynamicObject[]{dyn});
    }

    /**
     * Looks up the link for the form's own record by its primary key and entity type name under
     * the "model" field, with no app condition; returns null when none matches.
     */
    public static DynamicObject getPermissionClassEntity(IDataModel dataModel, Object modelId){
        QFBuilder range = new QFBuilder("model","=", LongUtil.toLong(modelId));
        range.add("entityid","=", dataModel.getDataEntity().getPkValue()).and("entityname", "=", dataModel.getDataEntityType().getName());
        // 获取权限类
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass", range.toArray());
    }

    /**
     * For a non-FAR app code X the extra condition is permclass.app in [X, "bcm"]; for FAR it is
     * permclass.app in [FAR code].
     */
    public static DynamicObject getDiscPermissionClassEntity(String name, Long entityId, Object modelId, String modelSign, String appType){
        QFBuilder range = new QFBuilder(modelSign,"=", modelId);
        range.add("entityid","=", entityId).and("entityname", "=", name);
        // An empty or null appType adds no app condition, so a link to a class of any app can be
        // returned.
        if(!StringUtils.isEmpty(appType)){
            // app过滤条件为 1、appType 2、bcm
            List<String> appField = new ArrayList<>(2);
            appField.add(appType);
            if(!ApplicationTypeEnum.FAR.getAppnum().equals(appType)){
                // 非FAR应用同时包含bcm的数据
                appField.add("bcm");
            }
            range.add(new QFilter("permclass.app", "in", appField));
        }
        // 获取权限类
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass", range.toArray());
    }

    /**
     * Same delete, create or update flow as the form variant but driven by a loaded record; there
     * is no status check, so a found link is updated in place and a new one is built only when
     * none exists.
     */
    public static void saveDiscPermClass(DynamicObject dyn, String modelSign, String appType){
        // 获取权限类
        DynamicObject entity = getDiscPermissionClassEntity(dyn, modelSign, appType);
        // Only null counts as no class here; unlike the form variant a value of "0" is saved as
        // is.
        if(dyn.get(PERM_CLASS) == null){
            // 将原来存在的数据删除
            if(entity != null){
                DeleteServiceHelper.delete(entity.getDynamicObjectType(),new Object[]{entity.getPkValue()});
            }
            return;
        } else if( entity == null){
            // 创建
            entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entity.set("entityname",dyn.getDataEntityType().getName());

            // The record's model property may hold a raw Long id or a referenced object, so the id
            // is taken directly or through model.id.
            if (Objects.nonNull(dyn.get("model")) && dyn.get("model") instanceof Long) {
                entity.set(modelSign, dyn.getLong("model"));
            } else {
                entity.set(modelSign, dyn.getLong("model.id"));
            }
            entity.set("entityid",dyn.getLong("id"));
        }
        entity.set(PERM_CLASS,dyn.get(PERM_CLASS));
        SaveServiceHelper.save(new DynamicObject[]{entity});
    }

    public static void savePermClass(DynamicObject dyn, String modelSign){
        saveDiscPermClass(dyn, modelSign, ApplicationTypeEnum.FIDM.getAppnum());
    }

    /**
     * Reads the model's classes through BusinessDataServiceHelper.loadFromCache, returned as a map
     * keyed by primary key; modelSign names the filter field, such as model.id.
     */
    public static Map<Object, DynamicObject> getPermissionClass(Long modelId, String modelSign) {
        QFBuilder range = new QFBuilder(modelSign, "=", modelId);
        String fields = "id,number,modifier,modifytime,remark";
        return BusinessDataServiceHelper.loadFromCache("bcm_permissionclass",fields, range.toArray());
    }

    public static Map<Object, DynamicObject> getPermissionClass(Long modelId) {
        return getPermissionClass(modelId, "model.id");
    }

    /**
     * Same filter and fields as getPermissionClass but through a plain load, returned as an array.
     */
    public static DynamicObject[] getPermissionClassByLoad(Long modelId, String modelSign) {
        QFBuilder range = new QFBuilder(modelSign, "=", modelId);
        String fields = "id,number,modifier,modifytime,remark";
        return BusinessDataServiceHelper.load("bcm_permissionclass",fields, range.toArray());
    }

    /**
     * Record-based lookup; when the model property is a referenced object its primary key is used,
     * otherwise the stored value is passed to the filter unchanged.
     */
    public static DynamicObject getDiscPermissionClassEntity(DynamicObject dyn, String modelSign, String appType){
        Object model = dyn.get("model");
        if (model instanceof DynamicObject) {
            model = dyn.getDynamicObject("model").getPkValue();
        }
        QFBuilder range = new QFBuilder(modelSign,"=",model);
        range.add("entityname","=",dyn.getDataEntityType().getName());
        range.add("entityid","=",dyn.getPkValue());
        if (!StringUtils.isEmpty(appType)) {
            // app过滤条件为 1、appType 2、bcm
            List<String> appField = new ArrayList<>(2);
            appField.add(appType);
            if(!ApplicationTypeEnum.FAR.getAppnum().equals(appType)){
                // 非FAR应用同时包含bcm的数据
                appField.add("bcm");
            }
            range.add("permclass.app", "in", appField);
        }
        // 获取权限类
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass", range.toArray());
    }

    /**
     * 获取当前用户具有写权限的所有权限类ID
     */
    public static Set<Long> getWriteDataPermission(String modelId, String modelSign, String appType) {
        String userId = RequestContext.get().getUserId();
        Set<String> users = new HashSet<>();
        QFilter qf = new QFilter("user", "=", LongUtil.toLong(userId));
        DynamicObjectCollection groupData = QueryServiceHelper.query("bos_usergroupstaff","usergroup.id",qf.toArray());
        if (groupData!= null && groupData.size()!=0){
            Set<String> temp = new HashSet<>();
            // The property handle is looked up once from the first row and reused for each row,
            // which avoids a name lookup per value.
            IDataEntityProperty dataEntityProperty = groupData.get(0).getDataEntityType().getProperties().get("usergroup.id");
            groupData.forEach(g -> temp.add(g.getString(dataEntityProperty)));
            users.addAll(getRelGroupIds(temp));
        }
        // The user's own id joins the group ids, so a single "users in" condition covers both
        // direct and group grants.
        users.add(userId);
        String selectFields = "authclass.id,authclass.number";
        QFilter filter = new QFilter(modelSign, "=",Long.valueOf(modelId));
        Set<Long> usersIds = changeUsersIds(users);
        filter.and(new QFilter("users", "in", usersIds));
        filter.and(new QFilter("data_auth", "=",DataTypeEnum.WRITEIN.getIndex()));
        if (!StringUtils.isEmpty(appType)) {
            // app过滤条件为 1、appType 2、bcm
            List<String> appField = new ArrayList<>(2);
            appField.add(appType);
            if(!ApplicationTypeEnum.FAR.getAppnum().equals(appType)){
                // 非FAR应用同时包含bcm的数据
                appField.add("bcm");
            }
            filter.and(new QFilter("authclass.app", "in",appField));
        }
        //同时包含编码为Default的权限类
        filter.or(new QFilter("authclass.number", "=","Default").and(new QFilter("model", "=",Long.valueOf(modelId))));
        DynamicObjectCollection authObjectCollection = QueryServiceHelper.query("bcm_auth_info", selectFields,filter.toArray());
        Set<Long> authClassList = new HashSet<>(16);
        // Null or empty results give an empty set, which setPermClassFilter turns into an id = 0
        // condition.
        if(authObjectCollection== null || authObjectCollection.size()==0){
            return authClassList;
        }else {
            IDataEntityProperty dataEntityProperty = authObjectCollection.get(0).getDataEntityType().getProperties().get("authclass.id");
            authObjectCollection.forEach(auth -> authClassList.add(auth.getLong(dataEntityProperty)));
        }
       return authClassList;
    }

    /**
     * Converts each id string with LongUtil.toLong; any exception raised during conversion is
     * rethrown as KDBizException with a localized message that embeds the cause's message.
     */
    private static Set<Long> changeUsersIds(Set<String> users) {
        Set<Long> usersIds = new HashSet<>();
        try {
            if (!users.isEmpty()){
                users.forEach(userId -> usersIds.add(LongUtil.toLong(userId)));
            }
            return usersIds;
        }catch (Exception e){
            throw new KDBizException(String.format(ResManager.loadKDString("数据转换异常%s", "PermClassEntityHelper_0", "epm-far-business", new Object[0]), new Object[]{e.getMessage()}));
        }
    }

    /**
     *获得当前用户, 是否被授权了某一个的数据
     *
     * @param userid 用户ID
     * @param userType 用户类型(0用户组1用户)
     * @param PermissionClassId 权限类ID
     * @return 1无权,2只读,3读写
     */
    public static String getDataPermission(String userid, int userType, String PermissionClassId, String modelId, String modelSign) {
        String selectFields = "data_auth";
        QFilter filter = (new QFilter(modelSign, "=", LongUtil.toLong(modelId)));
        filter.and(new QFilter("authclass", "=", LongUtil.toLong(PermissionClassId)));
        filter.and(new QFilter("users", "=", LongUtil.toLong(userid)));
        // usertype is stored as the enum name, so the numeric userType is mapped through
        // UserTypeEnum before filtering; callers in this class pass 1 for a user.
        filter.and(new QFilter("usertype", "=", UserTypeEnum.getUserTypeEnumByIndex(userType).getName()));
        DynamicObject data = BusinessDataServiceHelper.loadSingle("bcm_auth_info", selectFields,filter.toArray());
        // A no-access direct grant overrides any group grant, so the group queries are skipped.
        if(data != null && "1".equals(data.getString("data_auth"))){
            return "1";
        }
        QFilter qf = new QFilter("user", "=", LongUtil.toLong(userid));
        String select = "usergroup.id";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bos_usergroupstaff",select,qf.toArray());
        if(dynamicObjectCollection == null || dynamicObjectCollection.size() == 0){
            if(null != data){
                return data.getString("data_auth");
            }
            // No grant at all yields "1", so a class with no matching rows counts as no access.
            return "1";
        }else{
            Set<String> groups = Sets.newHashSetWithExpectedSize(dynamicObjectCollection.size());
            IDataEntityProperty dataEntityProperty = dynamicObjectCollection.get(0).getDataEntityType().getProperties().get("usergroup.id");
            dynamicObjectCollection.forEach(d -> {
                groups.add(d.getString(dataEntityProperty));
            });
            Set<String> groupIds = getRelGroupIds(groups);
            //计算用户组权限
            Set<Long> groupIds2Long = groupIds.stream().map(s -> LongUtil.toLong(s)).collect(Collectors.toSet());
             QFilter qfs = (new QFilter(modelSign, "=", LongUtil.toLong(modelId)));
             qfs.and(new QFilter("authclass", "=", LongUtil.toLong(PermissionClassId)));
             qfs.and(new QFilter("users", "in", groupIds2Long));
             // Index 0 is the user-group type, matching the usertype values in the doc comment.
             qfs.and(new QFilter("usertype", "=", UserTypeEnum.getUserTypeEnumByIndex(0).getName()));
             DynamicObjectCollection authObjectCollection = QueryServiceHelper.query("bcm_auth_info", selectFields,qfs.toArray());
            if(authObjectCollection== null || authObjectCollection.size()==0){
                if(null != data){
                    return data.getString("data_auth");
                }
                return "1";
            }else if(null == data){
                // Levels are compared as parsed integers, so the most restrictive group grant is
                // chosen; a non-numeric data_auth would throw NumberFormatException here.
                DynamicObject group = Collections.min(authObjectCollection, Comparator.comparingInt(a -> Integer.parseInt(a.getString("data_auth"))));
                return group.getString("data_auth");
            }else{
                int user = data.getInt("data_auth");
                DynamicObject group = Collections.min(authObjectCollection, Comparator.comparingInt(a -> Integer.parseInt(a.getString("data_auth"))));
                int userGroup = group.getInt("data_auth");
                // Example: direct "3" with group rows "2" and "3" gives min(3, 2), so "2" is
                // returned.
                return String.valueOf(Integer.min(user,userGroup));
            }
        }
        }

    /**
     * 获得当前用户, 是否被授权了某一个的数据
     *
     * @param userid           用户ID
     * @param userType         用户类型(0用户组1用户)
     * @param PermissionClassId 权限类ID
     * @return 1无权,2只读,3读写
     */
    public static String getDataPermission(String userid, int userType, String PermissionClassId, String modelId) {
        // Uses "model" as the model field of bcm_auth_info.
        return getDataPermission(userid, userType, PermissionClassId, modelId, "model");
    }
    //获取用户组及其所有上级组
    public static Set<String> getRelGroupIds(Set<String> groupData) {
        //获取用户组关系，父id对应组员id
        HashMap<String, Set<String>> userGroupInhRelation = new HashMap<>(8);
        // Reads every inheritance row with no filter and rebuilds the parent-to-children map on
        // each call, so the cost grows with the whole group tree rather than the input set.
        DynamicObjectCollection authObjectCollection = QueryServiceHelper.query("perm_usrgrp_inh", "parent.id, children.id", null);
        if(authObjectCollection!= null && authObjectCollection.size() > 0) {
            for (DynamicObject object : authObjectCollection){
                String parent = object.getString("parent.id");
                String child = object.getString("children.id");
                // 无父组时使用固定的默认父ID
                String parentId = parent == null ? "8609760E-EF83-4775-A9FF-CCDEC7C0B689" : parent;
                Set<String> childObjects = userGroupInhRelation.computeIfAbsent(parentId, k -> new HashSet<>());
                if (Objects.nonNull(child)) {
                    childObjects.add(child);
                    userGroupInhRelation.put(parentId, childObjects);
                }
            }
        }

        Set<String> groupIds = new HashSet<>(16);
        // Each input group is kept and its ancestors are added; an empty input returns an empty
        // set after the map has been built.
        for (String group : groupData){
            Set<String> oneGroups = new HashSet<>(16);
            oneGroups.add(group);
            getParentsGroups(userGroupInhRelation, group, oneGroups);
            if(oneGroups.size() > 0){
                groupIds.addAll(oneGroups);
            }
        }
        return groupIds;
    }

    /**
     * Scans every parent entry and, for each whose children contain id, adds that parent and
     * recurses from it, so all ancestors along every path are found. Example: with A→B and B→C,
     * starting at C adds B, then A.
     */
    private static void getParentsGroups(HashMap<String, Set<String>> userGroupInhRelation, String id, Set<String> oneGroups){
        userGroupInhRelation.forEach((k, v) -> {
          if(v.contains(id)){
              oneGroups.add(k);
              getParentsGroups(userGroupInhRelation, k, oneGroups);
          }
        });
    }

    /**获得权限,返回<权限标识, 实体ID>*/
    public static ArrayListMultimap<String, Long> getPermissionMap(String entityName, String modelId, String userId){
      // Reads the entity's link rows in the model under "model", computes each distinct class's
      // level once and files every entity id under that level. Example: entities 10 and 11 in
      // class 5 at "2", entity 12 in class 6 at "3" gives {"2": [10, 11], "3": [12]}.
      ArrayListMultimap<String, Long> multimap = ArrayListMultimap.create();
      Map<Long, String> map = new HashMap<>(16);
      // 获取实体权限类
      QFBuilder range = (new QFBuilder("model","=", LongUtil.toLong(modelId))).and("entityname","=",entityName);
      String fields = "entityid,permclass.id";
      DynamicObjectCollection permclassCollection =QueryServiceHelper.query("bcm_permclass_entity", fields, range.toArray());
      // With no link rows the empty multimap is returned, so unlinked entities appear under no
      // level.
      if(CollectionUtils.isEmpty(permclassCollection)){
          return multimap;
      }
      //构造用户数据权限
      DataEntityPropertyCollection dataEntityPropertyCollection = permclassCollection.get(0).getDataEntityType().getProperties();
      IDataEntityProperty permclassEntityProperty = dataEntityPropertyCollection.get("permclass.id");
      IDataEntityProperty entityidEntityProperty = dataEntityPropertyCollection.get("entityid");
      permclassCollection.forEach(object -> {
          long classId = object.getLong(permclassEntityProperty);
          // map memoizes the level per class, so getDataPermission runs once per distinct class
          // rather than once per row.
          if(map.get(classId) == null){
              String perm = PermClassEntityHelper.getDataPermission(userId, 1, String.valueOf(classId), modelId);
              multimap.put(perm, object.getLong(entityidEntityProperty));
              map.put(classId, perm);
          }else {
              String perm = map.get(classId);
              multimap.put(perm, object.getLong(entityidEntityProperty));
          }
      });
      return multimap;
    }

    public static ArrayListMultimap<String, Long> getFIDMPermissionMap(String entityName, Long modelId, Long userId){
        return getDiscPermissionMap(entityName,modelId,userId, ApplicationTypeEnum.FIDM.getAppnum());
    }
    public static ArrayListMultimap<String, Long> getFARPermissionMap(String entityName, Long modelId, Long userId){
        return getDiscPermissionMap(entityName,modelId,userId, ApplicationTypeEnum.FAR.getAppnum());
    }
    /**获得权限,返回<权限标识, 实体ID>,指定app*/
    public static ArrayListMultimap<String, Long> getDiscPermissionMap(String entityName, Long modelId, Long userId,String appType){
        boolean isModelManager = MemberPermHelper.isDiscModelAdmin(modelId,appType);

        ArrayListMultimap<String, Long> multimap = ArrayListMultimap.create();
        Map<Long, String> map = new HashMap<>(16);
        // 获取实体权限类
        QFBuilder range = (new QFBuilder(FIDMMODL,"=", modelId)).and("entityname","=",entityName);
        if(!StringUtils.isEmpty(appType)&&!StringUtils.equals("fidm_dataset",entityName)
            &&!StringUtils.equals("fidm_modulerepository",entityName)){
            // app过滤条件为 1、appType 2、bcm
            List<String> appField = new ArrayList<>(2);
            appField.add(appType);
            if(!ApplicationTypeEnum.FAR.getAppnum().equals(appType)){
                // 非FAR应用同时包含bcm的数据
                appField.add("bcm");
            }
            range.add(new QFilter("permclass.app", "in",appField));
        }
        String fields = "entityid,permclass.id";
        DynamicObjectCollection permclassCollection =QueryServiceHelper.query("bcm_permclass_entity", fields, range.toArray());
        if(CollectionUtils.isEmpty(permclassCollection)){
            return multimap;
        }
        //构造用户数据权限
        DataEntityPropertyCollection dataEntityPropertyCollection = permclassCollection.get(0).getDataEntityType().getProperties();
        IDataEntityProperty permclassEntityProperty = dataEntityPropertyCollection.get("permclass.id");
        IDataEntityProperty entityidEntityProperty = dataEntityPropertyCollection.get("entityid");
        permclassCollection.forEach(object -> {
            long classId = object.getLong(permclassEntityProperty);
            // Rows whose class id reads as 0 are seeded with "3", so their entities are filed as
            // read-write through the memo branch without a grant lookup.
            if(classId == 0L){
                map.put(classId, "3");
            }
            if(map.get(classId) == null){
                String perm = "3";
                // The admin flag is computed once before the loop, so its queries are not repeated
                // per row.
                if(!isModelManager) {
                    perm = PermClassEntityHelper.getDataPermission(String.valueOf(userId), 1, String.valueOf(classId), String.valueOf(modelId),FIDMMODL);
                }
                multimap.put(perm, object.getLong(entityidEntityProperty));
                map.put(classId, perm);
            }else {
                String perm = map.get(classId);
                multimap.put(perm, object.getLong(entityidEntityProperty));
            }
        });
        return multimap;
    }

    public static String getSingleFIDMPermission(String entityName, Long entityId, Long modelId, Long userId, String modelsign){
        return getSingleDiscPermission(entityName,entityId,modelId,userId,modelsign, ApplicationTypeEnum.FIDM.getAppnum());
    }

    /** 获得单个实体在指定app下的权限 */
    public static String getSingleDiscPermission(String entityName, Long entityId, Long modelId, Long userId, String modelsign, String appType) {
        boolean isModelManager = MemberPermHelper.isDiscModelAdmin(modelId,appType);
        QFBuilder range = (new QFBuilder(modelsign, "=", LongUtil.toLong(modelId))).and("entityname", "=", entityName).add("entityid", "=", entityId);
        if(!StringUtils.isEmpty(appType)){
            List<String> appField = new ArrayList<>(2);
            appField.add(appType);
            if(!ApplicationTypeEnum.FAR.getAppnum().equals(appType)){
                appField.add("bcm");
            }
            range.add(new QFilter("permclass.app", "in",appField));
        }
        String fields = "entityid,permclass.id";

        DynamicObject permclass = BusinessDataServiceHelper.loadSingleFromCache("bcm_permclass_entity", fields, range.toArray());
        long classId = 0L;
        if(permclass!=null && !isModelManager) {
            classId = permclass.getLong("permclass.id");
            return PermClassEntityHelper.getDataPermission(String.valueOf(userId), 1, String.valueOf(classId), String.valueOf(modelId), FIDMMODL);
        }
        return "3";
    }

    /**
     * True when any bcm_auth_info row in the model refers to one of the classes; an empty or null
     * list returns false without a query.
     */
    public static boolean checkDistribute(List<Long> classId,Long modelId,String modelSign) {
        boolean flag = false;
        if (!CollectionUtils.isEmpty(classId)) {
            QFBuilder range = new QFBuilder(modelSign, "=", modelId);
            range.add("authclass", "in", (Object) classId);
            flag = QueryServiceHelper.exists("bcm_auth_info", range.toArray());
        }

        return flag;
    }

    /**
     * Same check against link rows, telling whether any record still uses one of the classes.
     */
    public static boolean checkIsItReferenced(List<Long> classId, Long modelId,String modelSign){
        boolean flag = false;
        if(!CollectionUtils.isEmpty(classId)){
            QFBuilder range = new QFBuilder(modelSign, "=", (Object)modelId);
            range.add("permclass","in",classId);
            flag =QueryServiceHelper.exists("bcm_permclass_entity", range.toArray());
        }
        return flag;
    }

    /**
     * The key joins model id, entity name and a fixed suffix; the query in the supplier runs only
     * when ThreadCache has nothing under that key, so callers on one thread share the same
     * collection.
     */
    public static DynamicObjectCollection queryTotalDimensionPermissionClass(long modelId, String entityName){
        String cacheKey = Joiner.on('_').join(modelId,entityName,"model_entity_perm_class_by_query");
        return (DynamicObjectCollection) ThreadCache.get(CacheKey.PrefixString + cacheKey, () -> {
            QFBuilder rangeQf = new QFBuilder("model", "=", modelId).and("entityname","=",entityName);
            return  QueryServiceHelper.query("bcm_permclass_entity","entityid, permclass.id, permclass.number",rangeQf.toArray());
        });
    }


    /**获得权限,返回<权限标识, 实体ID>*/
    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId, String userId){
        // An empty or missing link set returns a new empty multimap before any grant queries.
        DynamicObjectCollection objects = queryTotalDimensionPermissionClass(LongUtil.toLong(modelId),entityName);
        if(CollectionUtils.isEmpty(objects)) {
            return ArrayListMultimap.create();
        }
        return getPermByPermClassList(modelId, userId, objects, entityName, "permclass.id");
    }

    private static ArrayListMultimap<String, Long> getPermByPermClassList(String modelId, String userId,
        List<DynamicObject> permClass, String entityName, String propertyKey) {
        ArrayListMultimap<String, Long> multimap = ArrayListMultimap.create();
        if (CollectionUtils.isEmpty(permClass)) {
            return multimap;
        }

        IDataEntityProperty dataEntityProperty = permClass.get(0).getDataEntityType().getProperties().get(propertyKey);
        // Class ids are deduplicated, and remove(Long) drops the object 0 rather than an index; if
        // only zeros remain the result is empty and nothing is cached.
        List<Long> permClassIds = permClass.stream().map(object -> object.getLong(dataEntityProperty)).distinct().collect(Collectors.toList());
        permClassIds.remove(Long.valueOf(0L));
        if (CollectionUtils.isEmpty(permClassIds)) {
            return multimap;
        }
        // 按模型、用户、权限类和实体缓存查询结果
        String longKey =  Joiner.on('_').join(modelId,userId,permClassIds,entityName,"perm_class_db");
        String key = MD5Utils.stringToMD5(longKey);
        // The cache key covers model, userId, class ids and entity name. The supplier fills
        // the multimap passed in, and that filled map is what gets cached.
        return (ArrayListMultimap<String, Long>) ThreadCache.get(CacheKey.PrefixString + key,() -> getPermByPermClassListFromDb(modelId, userId, permClass, permClassIds, multimap));
    }

    /**
     * Replaces per-class queries with two bulk ones, direct user grants and group grants for all
     * the classes at once, each grouped by class id; the level of each class is then decided from
     * these maps by getDataPermissionBatch.
     */
    private static ArrayListMultimap<String, Long> getPermByPermClassListFromDb(String modelId, String userId,
                                                                                List<DynamicObject> permClass, List<Long> permClassIds, ArrayListMultimap<String, Long> multimap) {
        Map<Long, String> map = new HashMap<>(16);
        String selectFields = "data_auth,authclass.id";
        QFilter filter = (new QFilter("model", "=", Long.parseLong(modelId)));
        filter.and(new QFilter("authclass", "in", permClassIds));
        filter.and(new QFilter("users", "=", LongUtil.toLong(userId)));
        filter.and(new QFilter("usertype", "=", UserTypeEnum.getUserTypeEnumByIndex(1).getName()));
        DynamicObjectCollection authInfos = QueryServiceHelper.query("bcm_auth_info", selectFields,filter.toArray());
        Map<Long, List<DynamicObject>> authInfoMap = Maps.newHashMapWithExpectedSize(authInfos.size());
        if(authInfos!= null && authInfos.size() > 0){
            IDataEntityProperty dataEntityProperty = authInfos.get(0).getDataEntityType().getProperties().get("authclass.id");
            // When there are no direct grants authInfoMap stays empty, so every lookup by class id
            // returns null.
            authInfoMap = authInfos.stream().collect(Collectors.groupingBy(e -> e.getLong(dataEntityProperty)));
        }
      String select = "usergroup.id";
      QFilter qf = new QFilter("user", "=", LongUtil.toLong(userId));
      DynamicObjectCollection groupData = QueryServiceHelper.query("bos_usergroupstaff",select,qf.toArray());
      Set<String> groups = Sets.newHashSetWithExpectedSize(groupData.size());
      if(groupData!= null && groupData.size() > 0){
          IDataEntityProperty groupDataProperty = groupData.get(0).getDataEntityType().getProperties().get("usergroup.id");
          groupData.forEach(e -> groups.add(e.getString(groupDataProperty)));
      }
      // With no memberships the set passed in is empty and getRelGroupIds returns an empty set.
      Set<String> groupIds = PermClassEntityHelper.getRelGroupIds(groups);
     QFilter qfs =  (new QFilter("model", "=", Long.parseLong(modelId)));
     qfs.and(new QFilter("authclass", "in", permClassIds));
     qfs.and(new QFilter("users", "in",  LongUtil.toLongList(groupIds)));
     qfs.and(new QFilter("usertype", "=", UserTypeEnum.getUserTypeEnumByIndex(0).getName()));
     DynamicObjectCollection groupDataAuth = QueryServiceHelper.query("bcm_auth_info", selectFields,qfs.toArray());
     Map<Long, List<DynamicObject>> groupDataAuthMap = Maps.newHashMapWithExpectedSize(groupDataAuth.size());
     if(groupDataAuth!= null && groupDataAuth.size() > 0){
         IDataEntityProperty groupDataAuthProperty = groupDataAuth.get(0).getDataEntityType().getProperties().get("authclass.id");
         groupDataAuthMap = groupDataAuth.stream().collect(Collectors.groupingBy(e -> e.getLong(groupDataAuthProperty)));
     }
     Map<Long, List<DynamicObject>> finalAuthInfoMap = authInfoMap;
     Map<Long, List<DynamicObject>> finalGroupDataAuthMap = groupDataAuthMap;
     permClass.forEach(object -> {
         // Reads permclass.id and entityid by name rather than the propertyKey argument, so the
         // rows must carry both. Rows with class 0, absent from permClassIds, find no grants and
         // end up under "1".
         long classId = object.getLong("permclass.id");
          if(map.get(classId) == null){
              // The memo ensures each class is resolved once even when many entities share it.
              String perm = PermClassEntityHelper.getDataPermissionBatch(userId, 1, classId, modelId, finalAuthInfoMap, groupData, finalGroupDataAuthMap);
              multimap.put(perm, object.getLong("entityid"));
              map.put(classId, perm);
          }else {
              String perm = map.get(classId);
              multimap.put(perm, object.getLong("entityid"));
          }
      });
      return multimap;
    }


    /**
     * Same decision order as getDataPermission, but from the prefetched maps; only the first
     * direct row of a class is consulted and only the size of groupData matters.
     */
    public static String getDataPermissionBatch(String userid, int userType, Long PermissionClassId, String modelId, Map<Long, List<DynamicObject>> authInfoMap, DynamicObjectCollection groupData, Map<Long, List<DynamicObject>> groupDataAuthMap ) {
        List<DynamicObject> data = authInfoMap.get(PermissionClassId);
        // A direct no-access grant ends the check before any group grant is examined.
        if(data != null && data.size() > 0 && "1".equals(data.get(0).getString("data_auth"))){
            return "1";
        }
        // A user without memberships falls back to the direct level, or "1" when no direct grant
        // exists.
        if(groupData.size() == 0){
            if(null != data && data.size() > 0){
                return data.get(0).getString("data_auth");
            }
            return "1";
        }else{
         List<DynamicObject> groupDataAuth = groupDataAuthMap.get(PermissionClassId);
         if(groupDataAuth== null || groupDataAuth.size()==0){
             if(null != data && data.size() > 0){
                 return data.get(0).getString("data_auth");
             }
             return "1";
         }else if(null == data || data.size() == 0){
             // Only group grants exist, so the lowest parsed group level is returned.
             DynamicObject group = Collections.min(groupDataAuth, Comparator.comparingInt(a -> Integer.parseInt(a.getString("data_auth"))));
             return group.getString("data_auth");
         }else{
             int user = data.get(0).getInt("data_auth");
             DynamicObject group = Collections.min(groupDataAuth, Comparator.comparingInt(a -> Integer.parseInt(a.getString("data_auth"))));
             int userGroup = group.getInt("data_auth");
             // Both exist; for example direct 2 and group minimum 3 give "2".
             return String.valueOf(Integer.min(user,userGroup));
         }
        }
    }

    /**权限类型*/
    public enum PermClassEnum {

        /**
         * The value strings are the level codes returned by the permission methods above; the
         * bridge supplies the localized label.
         */
        READWRITE(new MultiLangEnumBridge("读写", "PermClassEntityHelper_1", "epm-far-business"), "3"),
        READONLY(new MultiLangEnumBridge("只读", "PermClassEntityHelper_2", "epm-far-business"), "2"),
        NOPERM(new MultiLangEnumBridge("无权", "PermClassEntityHelper_3", "epm-far-business"), "1");

        private String name;
        private String value;
        private MultiLangEnumBridge bridge;

        PermClassEnum(MultiLangEnumBridge bridge, String value) {
            this.bridge = bridge;
            this.value = value;
        }

        /**
         * Linear search over the constants; for example "2" gives READONLY, and an unknown value
         * throws RuntimeException with the value in its message.
         */
        public static PermClassEnum getPermTypeByVal(String val) {
            for (PermClassEnum p : PermClassEnum.values()) {
                if (p.getValue().equals(val)) {
                    return p;
                }
            }
            throw new RuntimeException("error permEnum value : " + val);
        }

        public String getName() {
            // The label is loaded from the bridge on each call, so it follows the current
            // language.
            return bridge.loadKDString();
        }

        public String getValue() {
            return value;
        }
    }
}
