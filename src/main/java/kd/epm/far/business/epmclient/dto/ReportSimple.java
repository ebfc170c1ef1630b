/*
 * Small mutable bean summarizing a report for the client: id, name, template id, canEdit flag,
 * integer status code and entity id, with plain accessors.
 */
package kd.epm.far.business.epmclient.dto;

public class ReportSimple {
    private long id;
    private String name;
    private long templateId;
    private boolean canEdit;
    /**
     * status is a bare int with no meaning fixed here; unset it reads 0.
     */
    private int status;
    /**
     * Like id and templateId, entityId is primitive, so unset it reads 0.
     */
    private long entityId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }
}
