/*
 * Serializable parameter holder for opening a design form: the model and template ids default to
 * 0, the template permission defaults to "3", and per-chapter permission strings are kept in an
 * insertion-ordered map keyed by chapter id.
 */
package kd.epm.far.business.fidm.design.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.far.common.common.util.GlobalIdUtil;

public class DesignFormInput implements Serializable {
    //请求生成的参数标识
    private Long id;
    //模型ID
    private Long dmModelId = 0l;
    //模版id
    private Long templateId = 0l;
    //模版权限配置 1无权限 2查看 3编辑
    private String templatePerm = "3";
    //章节权限配置<chapterId,{'1-'-1,2-'-2',3-'-'3'}>
    private Map<Long, String> chapterPermMap = new LinkedHashMap<>(10);

    public DesignFormInput() {
        // Each new instance takes an id from GlobalIdUtil.genGlobalLongId; setId replaces it.
        this.id = GlobalIdUtil.genGlobalLongId();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplatePerm() {
        return templatePerm;
    }

    public void setTemplatePerm(String templatePerm) {
        this.templatePerm = templatePerm;
    }

    public Map<Long, String> getChapterPermMap() {
        // setChapterPermMap accepts null, and this getter then puts back an empty LinkedHashMap,
        // so callers can add entries without a null check.
        if (chapterPermMap == null) {
            chapterPermMap = new LinkedHashMap<>(10);
        }
        return chapterPermMap;
    }

    public void setChapterPermMap(Map<Long, String> chapterPermMap) {
        this.chapterPermMap = chapterPermMap;
    }
}
