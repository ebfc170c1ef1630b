/*
 * Pairs a piece of text with one fastjson JSONObject module; both fields start null and are set
 * and read through plain accessors without validation.
 */
package kd.epm.far.business.fidm.template.convert.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class TemplateTextSplitDto implements Serializable {


    private String text;

    private JSONObject module;


    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public JSONObject getModule() {
        return module;
    }

    public void setModule(JSONObject module) {
        this.module = module;
    }
}
