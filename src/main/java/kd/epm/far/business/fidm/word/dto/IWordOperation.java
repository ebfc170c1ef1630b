/*
 * Single-method callback for changing an Apache POI Word paragraph in place.
 */
package kd.epm.far.business.fidm.word.dto;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;

public interface IWordOperation {
    //修改段落
    void changeParagraph(XWPFParagraph paragraph);
}
