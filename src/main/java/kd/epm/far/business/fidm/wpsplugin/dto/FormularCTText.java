/*
 * Groups the runs that make up one Word field: the runs holding the begin, preserve, separate and
 * end markers, the result runs, and the field's instruction text. It only keeps references to a
 * document's XWPFRun objects, so editing a run through it edits that document.
 */
package kd.epm.far.business.fidm.wpsplugin.dto;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFRun;

/**
 * Word域：开始、保留、分隔、结束标记所在run，结果run与域指令
 */
public class FormularCTText {
    private XWPFRun begin;
    private XWPFRun preserve;
    private XWPFRun separate;
    private XWPFRun end;
    /**
     * Starts as an empty list with capacity 2, so getContents returns null only if setContents was
     * given null.
     */
    private List<XWPFRun> contents = new ArrayList<>(2);
    private String instrText;

    public XWPFRun getBegin() {
        return begin;
    }

    public void setBegin(XWPFRun begin) {
        this.begin = begin;
    }

    public XWPFRun getPreserve() {
        return preserve;
    }

    public void setPreserve(XWPFRun preserve) {
        this.preserve = preserve;
    }

    public XWPFRun getSeparate() {
        return separate;
    }

    public void setSeparate(XWPFRun separate) {
        this.separate = separate;
    }

    public XWPFRun getEnd() {
        return end;
    }

    public void setEnd(XWPFRun end) {
        this.end = end;
    }

    public List<XWPFRun> getContents() {
        return contents;
    }

    public void setContents(List<XWPFRun> contents) {
        this.contents = contents;
    }

    public String getInstrText() {
        return instrText;
    }

    public void setInstrText(String instrText) {
        this.instrText = instrText;
    }
}
