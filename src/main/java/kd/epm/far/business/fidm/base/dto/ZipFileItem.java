/*
 * Serializable entry for zipping or unzipping one file: its name, its address, and a flag telling
 * whether the address is a temp-cache URL.
 */
package kd.epm.far.business.fidm.base.dto;

import java.io.Serializable;

/**
 * 压缩/解压文件项
 */
public class ZipFileItem implements Serializable {
    private String fileName;
    private String url;
    //是否为临时文件地址
    private boolean tempFile;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isTempFile() {
        return tempFile;
    }

    public void setTempFile(boolean tempFile) {
        this.tempFile = tempFile;
    }
}
