/*
 * Outcome of a module reset: the originating ModuleResetInput, the updated module JSON list, a URL
 * for a new temporary Word file, and an HTML preview tree. Only moduleList has a default, an empty
 * list; the other fields stay null until set.
 */
package kd.epm.far.business.fidm.report.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.fidm.html.dto.HtmlPreviewNode;

/**
 * 为公式重新赋值以及word编辑返回值
 */
public class ModuleResetResult implements Serializable {

    /**
     * Keeping the request here lets a caller match this result to its input, for example through
     * ModuleResetInput.getId.
     */
    private ModuleResetInput input;

    private List<JSONObject> moduleList = new ArrayList<>(1000);

    private String newTempWordUrl;

    private HtmlPreviewNode previewJson;

    //============getter setter================
    public ModuleResetInput getInput() {
        return input;
    }

    public void setInput(ModuleResetInput input) {
        this.input = input;
    }

    public List<JSONObject> getModuleList() {
        return moduleList;
    }

    public void setModuleList(List<JSONObject> moduleList) {
        this.moduleList = moduleList;
    }

    public String getNewTempWordUrl() {
        return newTempWordUrl;
    }

    public void setNewTempWordUrl(String newTempWordUrl) {
        this.newTempWordUrl = newTempWordUrl;
    }

    public HtmlPreviewNode getPreviewJson() {
        return previewJson;
    }

    public void setPreviewJson(HtmlPreviewNode previewJson) {
        this.previewJson = previewJson;
    }
}
