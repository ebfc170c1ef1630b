/*
 * Copies Word table cells and paragraphs, including their formatting, from a source to a target.
 * `copyTableCell` copies the cell's properties and then rebuilds the target's paragraphs one by
 * one through `copyParagraph`. Both methods catch and log every exception rather than passing it
 * on, so a failed copy can leave the target partly updated.
 */
package kd.epm.far.business.fidm.word.helper;

import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.apache.poi.xwpf.usermodel.TableWidthType;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;

public class WordCopyHelper {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WordCopyHelper.class);

    /**
     * 复制单元格（包括格式）
     *
     */
    public static void copyTableCell(XWPFTableCell sourceCell, XWPFTableCell targetCell){
        try {
            if(sourceCell.getCTTc() != null){
                // Works on a copy of the source XML, so the target's cell properties do not share
                // nodes with the source cell.
                CTTc ctTc  = (CTTc)sourceCell.getCTTc().copy();
                targetCell.getCTTc().setTcPr(ctTc.getTcPr());
            }
            targetCell.setWidthType(sourceCell.getWidthType());
            // Writes the width in the form that matches its type: a percentage width of 50.0
            // becomes "50.0%", while any other type uses the plain integer width, for example
            // "2400".
            targetCell.setWidth(sourceCell.getWidthType() == TableWidthType.PCT
                    ? sourceCell.getWidthDecimal() + "%"
                    : String.valueOf(sourceCell.getWidth()));
            targetCell.setColor(sourceCell.getColor());
            targetCell.setVerticalAlignment(sourceCell.getVerticalAlignment());
            // Removes the target's paragraphs from the last index down, because removing from the
            // front would shift the later indexes and skip every other paragraph.
            for (int i = targetCell.getParagraphs().size() - 1; i >= 0; i--) {
                targetCell.removeParagraph(i);
            }
            // Falls back to copying plain text only when the source has no paragraphs; in that
            // case no formatting is carried over.
            if(sourceCell.getParagraphs() != null &&  sourceCell.getParagraphs().size()>0){
                for (XWPFParagraph sourceParagraph : sourceCell.getParagraphs()) {
                    XWPFParagraph targetParagraph = targetCell.addParagraph();
                    copyParagraph(sourceParagraph, targetParagraph);
                }
            }
            else{
                targetCell.setText(sourceCell.getText());
            }


        }
        catch (Exception ex){
           logger.error("dm copy cell fail",ex);
        }

    }

    /**
     * 复制段落（包括段落格式）
     *
     */
    public static void copyParagraph(XWPFParagraph sourceParagraph, XWPFParagraph targetParagraph){
        try {
            if(sourceParagraph == null || targetParagraph ==null)return;
            targetParagraph.setAlignment(sourceParagraph.getAlignment());
            targetParagraph.setVerticalAlignment(sourceParagraph.getVerticalAlignment());
            targetParagraph.setBorderBetween(sourceParagraph.getBorderBetween());
            targetParagraph.setBorderBottom(sourceParagraph.getBorderBottom());
            targetParagraph.setBorderLeft(sourceParagraph.getBorderLeft());
            targetParagraph.setBorderRight(sourceParagraph.getBorderRight());
            targetParagraph.setFirstLineIndent(sourceParagraph.getFirstLineIndent());
            targetParagraph.setIndentationHanging(sourceParagraph.getIndentationHanging());
            targetParagraph.setIndentationLeft(sourceParagraph.getIndentationLeft());
            targetParagraph.setIndentationLeftChars(sourceParagraph.getIndentationLeftChars());
            targetParagraph.setIndentationRight(sourceParagraph.getIndentationRight());
            targetParagraph.setIndentationRightChars(sourceParagraph.getIndentationRightChars());
            targetParagraph.setSpacingAfter(sourceParagraph.getSpacingAfter());
            targetParagraph.setSpacingAfterLines(sourceParagraph.getSpacingAfterLines());
            targetParagraph.setSpacingBetween(sourceParagraph.getSpacingBetween());
            targetParagraph.setSpacingBefore(sourceParagraph.getSpacingBefore());
            targetParagraph.setSpacingBeforeLines(sourceParagraph.getSpacingBeforeLines());
            // Copies the source's whole paragraph XML, including its runs and properties, into the
            // target; without this step only the formatting set above would be copied, not the
            // text.
            if(sourceParagraph.getCTP() !=null){
                targetParagraph.getCTP().set(sourceParagraph.getCTP().copy());
            }

        }
        catch (Exception ex){
            logger.error("dm copy Paragraph fail",ex);
        }

    }


}
