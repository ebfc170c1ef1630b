/*
 * Describes a file uploaded for template import: its type, address and name, and whether that
 * address is temporary.
 */
package kd.epm.far.business.fidm.template.convert.dto;

import java.io.Serializable;

/**
 * 模板导入上传文件
 */
public class TemplateUploadFile implements Serializable {
    //文件类型（带点，如 .zip）
    private String fileType;
    private String url;
    private String fileName;
    //是否为临时文件地址
    private boolean tempFile;

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * tempFile defaults to false, so a file counts as not temporary unless setTempFile(true) is
     * called.
     */
    public boolean isTempFile() {
        return tempFile;
    }

    public void setTempFile(boolean tempFile) {
        this.tempFile = tempFile;
    }
}
