/*
 * Carries what writing recalculated expressions back needs: the file name, a URL prefix, the
 * NiceXWPFDocument being rewritten and the expression results keyed by string.
 */
package kd.epm.far.business.fidm.wpsplugin.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import com.deepoove.poi.xwpf.NiceXWPFDocument;
import kd.epm.far.business.common.expression.dto.ExpressionResult;

/**
 * WPS表达式重算写回输入
 */
public class WpsPluginExpressionResetInput {
    private String fileName;
    private String urlPrefix;
    private NiceXWPFDocument wordDocumemnt;
    /**
     * A LinkedHashMap keeps insertion order, so iteration visits expressions in the order they
     * were put; setExpressionMap can replace it with a map that has no such order.
     */
    private Map<String, ExpressionResult> expressionMap = new LinkedHashMap<>(16);

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public NiceXWPFDocument getWordDocumemnt() {
        return wordDocumemnt;
    }

    public void setWordDocumemnt(NiceXWPFDocument wordDocumemnt) {
        this.wordDocumemnt = wordDocumemnt;
    }

    public Map<String, ExpressionResult> getExpressionMap() {
        return expressionMap;
    }

    public void setExpressionMap(Map<String, ExpressionResult> expressionMap) {
        this.expressionMap = expressionMap;
    }
}
