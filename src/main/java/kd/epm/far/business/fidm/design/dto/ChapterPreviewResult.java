/*
 * Serializable result of one chapter preview: an id, module preview results, a preview address
 * with a temp-file flag, a title and tips. The previewResults list is synchronized so that several
 * threads can add to it.
 */
package kd.epm.far.business.fidm.design.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.epm.far.common.common.util.GlobalIdUtil;

/**
 * 章节预览结果（多线程追加预览结果，列表为同步列表）
 */
public class ChapterPreviewResult implements Serializable {
    /**
     * Filled from a new global id at construction, so every instance gets its own id unless setId
     * replaces it.
     */
    private Long id = GlobalIdUtil.genGlobalLongId();
    /**
     * Each single call is synchronized; iterating the list still needs a synchronized block on the
     * list itself.
     */
    private List<PreviewResult> previewResults = Collections.synchronizedList(new ArrayList<>(2));
    private String previewUrl;
    //是否为临时文件地址
    private boolean tempFile;
    private String title;
    /**
     * A plain ArrayList, so adding tips from several threads at once needs outside locking.
     */
    private List<String> tips = new ArrayList<>(2);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<PreviewResult> getPreviewResults() {
        return previewResults;
    }

    /**
     * Stores the given list as is, so the synchronized wrapper applies only to the default list.
     */
    public void setPreviewResults(List<PreviewResult> previewResults) {
        this.previewResults = previewResults;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public boolean isTempFile() {
        return tempFile;
    }

    public void setTempFile(boolean tempFile) {
        this.tempFile = tempFile;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getTips() {
        return tips;
    }

    public void setTips(List<String> tips) {
        this.tips = tips;
    }
}
