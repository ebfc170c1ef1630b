/*
 * Carries one Word document through splitting: its raw bytes, its file name, and a list of
 * fastjson JSONObject modules, all read and written through plain getters and setters with no
 * checks.
 */
package kd.epm.far.business.fidm.template.convert.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TemplateSplitWordDto implements Serializable {

    private byte[] fileData;//文档bytes

    /**
     * Starts as an empty ArrayList with room for 100 items, so getModuleList returns a usable list
     * unless setModuleList was given null.
     */
    private List<JSONObject> moduleList = new ArrayList<JSONObject>(100);

    private String fileName;

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public List<JSONObject> getModuleList() {
        return moduleList;
    }

    public void setModuleList(List<JSONObject> moduleList) {
        this.moduleList = moduleList;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
