/*
 * Keeps the current user's permission multimap for one model in the page cache as JSON under
 * "permClass", and returns the id list stored for a given permission key.
 */
package kd.epm.far.business.common.perm.permclass;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.far.common.common.util.ObjectSerialUtil;

public class PermClassCache {


    public static  List<Long>  getPermissionMap(IPageCache pageCache,String perm ){
        String permJson = pageCache.get("permClass");
        if( StringUtils.isEmpty(permJson)){
            // Before anything is cached, callers get a new empty list.
            return new ArrayList<>();
        }

        ArrayListMultimap<String,Long> permissionMap =  (ArrayListMultimap<String,Long>)ObjectSerialUtil.parseObject(permJson,ArrayListMultimap.class);
        // A key absent from the multimap yields an empty list.
        return  permissionMap.get(perm);
    }

    public static void  cachePermission( IPageCache pageCache,String entityName,String modelId){
        pageCache.get("permClass");
        // A blank modelId leaves the cache unchanged.
        if(  !StringUtils.isEmpty(modelId)){
            ArrayListMultimap<String, Long> permissionMap  =    PermClassEntityHelper.getPermissionMap(entityName,modelId,RequestContext.get().getUserId());
            String  json = ObjectSerialUtil.toJson(permissionMap);
            pageCache.put("permClass",json);
        }
    }


}
