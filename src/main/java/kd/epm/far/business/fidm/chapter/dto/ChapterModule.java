/*
 * Serializable link between a chapter and one module, holding the link's own id, the module id, a
 * bookmark key and a sort value.
 */
package kd.epm.far.business.fidm.chapter.dto;

import java.io.Serializable;

/**
 * 章节组件
 */
public class ChapterModule implements Serializable {
    private long id;
    /**
     * moduleId is separate from id, which identifies this link row rather than the module.
     */
    private long moduleId;
    //书签
    private String key;
    /**
     * Primitive int that defaults to 0 when unset.
     */
    private int dseq;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getModuleId() {
        return moduleId;
    }

    public void setModuleId(long moduleId) {
        this.moduleId = moduleId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
