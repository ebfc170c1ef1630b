/*
 * Declares one callback taking a module id and its JSON data.
 */
package kd.epm.far.business.fidm.base;

import com.alibaba.fastjson.JSONObject;

/**
 * 复制操作
 */
public interface ICopyOperation {
    void changeModule(Long moduleId, JSONObject data);
}
