/*
 * One file to merge into a document: its address, whether that address is temporary, a chapter
 * name and an order number.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;

/**
 * 类描述：合并文档的文件项
 *
 */
public class MergeDocFileItem implements Serializable {
    //文件地址
    private String url;
    //是否为临时文件地址
    private boolean tempFile;
    //名称（章节名）
    private String name;
    //排序
    private int seq;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Uses a get prefix instead of is, yet bean introspection still names the property tempFile.
     * seq defaults to 0 when unset.
     */
    public boolean getTempFile() {
        return tempFile;
    }

    public void setTempFile(boolean tempFile) {
        this.tempFile = tempFile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
