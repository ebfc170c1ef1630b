/*
 * Serializable outcome of one preview. It holds the input that produced it, the preview URL with a
 * flag for whether that URL points at a temporary file, an optional HTML preview tree, and an int
 * sequence used for ordering results.
 */
package kd.epm.far.business.fidm.design.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.html.dto.HtmlPreviewNode;

public class PreviewResult implements Serializable {

    private PreviewInput input;
    private String previewUrl;
    //是否为临时文件地址
    private boolean tempFile;
    //html预览
    private HtmlPreviewNode htmlPreviewNode;
    //排序
    private int seq;

    public PreviewInput getInput() {
        return input;
    }
    public void setInput(PreviewInput input) {
        this.input = input;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }
    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    /**
     * getTempFile and isTempFile read the same field, so code using either getter naming
     * convention sees one value.
     */
    public boolean getTempFile() {
        return tempFile;
    }
    public boolean isTempFile() {
        return tempFile;
    }

    public void setTempFile(boolean tempFile) {
        this.tempFile = tempFile;
    }

    /**
     * seq is a primitive int, so a result that is never given a sequence sorts as 0.
     */
    public int getSeq() {
        return seq;
    }
    public void setSeq(int seq) {
        this.seq = seq;
    }

    public HtmlPreviewNode getHtmlPreviewNode() {
        return htmlPreviewNode;
    }

    public void setHtmlPreviewNode(HtmlPreviewNode htmlPreviewNode) {
        this.htmlPreviewNode = htmlPreviewNode;
    }
}
