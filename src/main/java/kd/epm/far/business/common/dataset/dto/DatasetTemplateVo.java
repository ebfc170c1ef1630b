/*
 * Pairs a template ID with an area string, the same pair DatasetDto holds in its templateId and
 * area fields.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

public class DatasetTemplateVo implements Serializable {

    private Long templateId;

    private String area;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}
