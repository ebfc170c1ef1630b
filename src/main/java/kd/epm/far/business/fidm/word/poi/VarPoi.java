/*
 * Replaces a placeholder run in a Word paragraph with a field whose instruction is an IF
 * expression and whose displayed result is a variable's text. The JSONObject bind computes the
 * variable through getData and VarHelper, then hands its text and color to the string bind. That
 * bind clears the placeholder, inserts begin, instruction, separate, result and end runs in front
 * of it, and copies the placeholder's formatting onto the instruction and result runs. The
 * WordTextNode bind does the same but overlays the node's own styling. getFormularString builds
 * the instruction, and checkFormularString and getIdFromFormularString recognise such instructions
 * and pull the module id back out of them.
 */
package kd.epm.far.business.fidm.word.poi;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.module.calculate.VarHelper;
import kd.epm.far.business.fidm.module.calculate.dto.VarResult;
import kd.epm.far.business.fidm.word.dto.WordTextNode;
import kd.epm.far.business.fidm.word.helper.WordRepairHelper;

import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;

/**
 * 变量类型指标展示工具类
 */
public class VarPoi extends AbstractPoi {

	/**
	 * 计算变量并绑定到Run
	 * @param where
	 * @param moduleProperties
	 */
	public static void bind(XWPFRun where, JSONObject moduleProperties) {
		VarResult varResult = getVar(moduleProperties);
		// The module's "id" becomes the field's IF condition; the computed color is applied to the
		// placeholder before its style is copied to the new runs.
		bind(where, moduleProperties.getLong("id"), varResult.getResult(), varResult.getColor());
	}

	/**
	 * Loads the module's data map and lets VarHelper derive the result text and color from the
	 * properties plus that data.
	 */
	public static VarResult getVar(JSONObject moduleProperties) {
		Map<String, Object> dataObject = getData(moduleProperties);
		return VarHelper.getVar(moduleProperties, dataObject);
	}

	/**
	 * 以IF域的形式写入变量显示内容
	 * @param moduleId
	 * @param text 文本显示内容
	 */
	public static void bind(XWPFRun where,Long moduleId,String text,String fontColor) {
		// Every step runs inside one try, and a failure is only logged, so the paragraph can be
		// left holding the field runs inserted before the failing step.
		try {
			// 清除组件显示
		    where.setText("", 0);
		    // The "#" is stripped because the run color is set as bare hex digits, for example
		    // "#FF0000" becomes "FF0000"; an empty color keeps the placeholder's existing color.
		    if (StringUtils.isNotEmpty(fontColor)) {
				where.setColor(fontColor.replace("#",""));
			}
		    // The cast assumes the run's parent is a paragraph; any other parent throws here, and
		    // the exception is caught and logged below.
		    XWPFParagraph paragraph = (XWPFParagraph) where.getParent();
		    // 在占位符所在位置之前依次插入域
		    int index = paragraph.getRuns().indexOf(where);
		    // 变量显示：设置域类型
		    XWPFRun run = paragraph.insertNewRun(index);
		    // insertNewRun puts the new run at index and pushes the placeholder one slot right, so
		    // incrementing index keeps the runs in order: with the placeholder at 2 the runs
		    // become begin 2, instruction 3, separate 4, result 5, end 6, and the placeholder
		    // moves to 7.
		    index ++;

		    CTFldChar fldChar = run.getCTR().addNewFldChar();
		    // The begin, separate and end markers make Word read the runs between begin and
		    // separate as the field instruction and the runs between separate and end as its
		    // cached display value.
		    fldChar.setFldCharType(STFldCharType.Enum.forString("begin"));
		    // 给当前域增加显示标识
		    String formularStr = getFormularString(moduleId.toString(), text);
		    run = paragraph.insertNewRun(index);
			index ++;
		    CTText ctText = run.getCTR().addNewInstrText();
		    ctText.setStringValue(formularStr);
		    // Preserve keeps the leading and trailing spaces that getFormularString puts around
		    // the instruction.
		    ctText.setSpace(SpaceAttribute.Space.Enum.forString("preserve"));
			setXWPFRunStyle(where, run);

		    run = paragraph.insertNewRun(index);
			index ++;
		    fldChar = run.getCTR().addNewFldChar();
		    fldChar.setFldCharType(STFldCharType.Enum.forString("separate"));
		    // 设置显示结果值
		    run = paragraph.insertNewRun(index);
			index ++;
		    // This text is what the document shows before the field is recalculated; both IF
		    // branches carry the same text, so recalculating shows it unchanged.
		    run.setText(text);
			setXWPFRunStyle(where, run);

		    run = paragraph.insertNewRun(index);
			index ++;
		    fldChar = run.getCTR().addNewFldChar();
		    fldChar.setFldCharType(STFldCharType.Enum.forString("end"));
		    // 修复占位符所在Run的多余元素
			WordRepairHelper.repairRun(where);
		} catch(Exception ex) {
			logger.error("ModuleGeneral varpoi error info:" , ex);
		}

	}

	/**
	 * 以IF域的形式写入变量显示内容，样式取自文本节点
	 * @param moduleId
	 * @param textNode 文本显示内容及样式
	 */
	public static void bind(XWPFRun where, Long moduleId, WordTextNode textNode) {
		try {
			// 清除组件显示
			where.setText("", 0);
			XWPFParagraph paragraph = (XWPFParagraph) where.getParent();
			// 在占位符所在位置之前依次插入域
			int index = paragraph.getRuns().indexOf(where);
			// 变量显示：设置域类型
			XWPFRun run = paragraph.insertNewRun(index);
			index ++;

			CTFldChar fldChar = run.getCTR().addNewFldChar();
			fldChar.setFldCharType(STFldCharType.Enum.forString("begin"));
			// 给当前域增加显示标识
			String formularStr = getFormularString(moduleId.toString(), textNode.getContent());
			run = paragraph.insertNewRun(index);
			index ++;
			CTText ctText = run.getCTR().addNewInstrText();
			ctText.setStringValue(formularStr);
			ctText.setSpace(SpaceAttribute.Space.Enum.forString("preserve"));
			// Unlike the string overload, this one takes size, color and emphasis from the text
			// node and leaves the placeholder run without a repairRun pass.
			setXWPFRunStyleByTextNode(where, run, textNode);

			run = paragraph.insertNewRun(index);
			index ++;
			fldChar = run.getCTR().addNewFldChar();
			fldChar.setFldCharType(STFldCharType.Enum.forString("separate"));
			// 设置显示结果值
			run = paragraph.insertNewRun(index);
			index ++;
			run.setText(textNode.getContent());
			setXWPFRunStyleByTextNode(where, run, textNode);

			run = paragraph.insertNewRun(index);
			index ++;
			fldChar = run.getCTR().addNewFldChar();
			fldChar.setFldCharType(STFldCharType.Enum.forString("end"));
		} catch(Exception ex) {
			logger.error("ModuleGeneral varpoi error info:" , ex);
		}

	}

	/**
	 * Builds " IF <id> > 0 \"text\" \"text\" ". Double quotes in the text become single quotes so
	 * they cannot end the quoted argument early: id 123 with text a"b gives ` IF 123 > 0 "a'b"
	 * "a'b" `. A null id or text becomes empty.
	 */
	public static String getFormularString(String moduleId,String tips){
		if (moduleId == null) {
			moduleId = "";
		}
		if (tips == null) {
			tips = "";
		}
		String formularResult = tips.replace("\"","'");
		String formularStr = " IF " + moduleId + " > 0 \"" + formularResult + "\" \"" + formularResult + "\" ";
		return formularStr;
	}

	/**
	 * 判断是公式域类型
	 * @param formularStr
	 * @return
	 */
	public static boolean checkFormularString(String formularStr) {
		if (StringUtils.isEmpty(formularStr)) {
			return false;
		}
		// Matches the leading-space form written by getFormularString, a bare IF, and a
		// spreadsheet-style "=IF"; anything else, including an empty string, is false.
		if (formularStr.startsWith(" IF") || formularStr.startsWith("IF") || formularStr.startsWith("=IF")) {
			return true;
		}
		return false;
	}

	/**
	 * 获取变量Id
	 * @param instrText
	 * @return
	 */
	public static String getIdFromFormularString(String instrText) {
		if (StringUtils.isEmpty(instrText)){
			return "";
		}
		// 形如：IF(id>0,文本,文本)
		if (instrText.indexOf("IF(") >= 0 && instrText.indexOf(">0") > 0 && instrText.split(",").length >= 3) {
			String first = instrText.split(",")[0];
			String id = first.replace("IF(", "").replace(">0", "").trim();
			return id;
		}
		// 形如： IF id > 0 "文本" "文本"
		if (instrText.indexOf("IF ") >= 0 && instrText.indexOf("> 0") > 0 && instrText.split("\"").length >= 3) {
			int firstIndex = instrText.indexOf("> 0");
			String id = instrText.substring(0, firstIndex).replace("IF", "").replace(" ", "");
			return id;
		}
		return "";
	}

	/**
	 * 变量模型，为新Run设置格式（字体、颜色、斜体、下划线、加粗）
	 * 先沿用旧Run的样式，再以文本节点的样式覆盖
	 * @param oldWhere
	 * @param newWhere
	 */
	private static void setXWPFRunStyleByTextNode(XWPFRun oldWhere, XWPFRun newWhere, WordTextNode textNode) {
		// The placeholder's style is copied first, then the node overrides it. Size and color
		// apply only when set (positive size, non-empty color with "#" removed). Bold, italic,
		// strike-through and vertical alignment are always taken from the node, and its underline
		// flag maps to SINGLE or NONE.
		try{
			setXWPFRunStyle(oldWhere, newWhere);
			if (textNode.getFontSize() > 0) {
				newWhere.setFontSize(textNode.getFontSize());
			}
			if (!StringUtils.isEmpty(textNode.getFontColor())) {
				newWhere.setColor(textNode.getFontColor().replace("#", ""));
			}
			newWhere.setBold(textNode.getBold());
			newWhere.setItalic(textNode.getItalic());
			if (textNode.getUnderline()) {
				newWhere.setUnderline(UnderlinePatterns.SINGLE);
			} else {
				newWhere.setUnderline(UnderlinePatterns.NONE);
			}
			newWhere.setStrikeThrough(textNode.getStrikeThrough());
			newWhere.setVerticalAlignment(textNode.getVerticalAlignment());
		}catch (Exception ex){
			logger.error("dm setXWPFRunStyle error:",ex);
		}
	}

	/**
	 * 变量模型，为新Run设置格式（字体、颜色、斜体、下划线、加粗）
	 * 通过一个旧的Run，来为新Run设置样式
	 * @param oldWhere
	 * @param newWhere
	 */
	private static void setXWPFRunStyle(XWPFRun oldWhere, XWPFRun newWhere) {
		// Size, font family, color, style and underline color are copied only when present, so the
		// new run keeps its own defaults rather than receiving empty values. An exception at any
		// step skips the remaining steps and is only logged.
		try {
			if(oldWhere.getFontSize()>0){
				newWhere.setFontSize(oldWhere.getFontSize());
			}
			if(!StringUtils.isEmpty(oldWhere.getFontFamily())){
				newWhere.setFontFamily(oldWhere.getFontFamily());
			}
			if(!StringUtils.isEmpty(oldWhere.getColor())){
				newWhere.setColor(oldWhere.getColor());
			}
			if(!StringUtils.isEmpty(oldWhere.getStyle())){
				newWhere.setStyle(oldWhere.getStyle());
			}
			newWhere.setBold(oldWhere.isBold());
			newWhere.setItalic(oldWhere.isItalic());
			newWhere.setUnderline(oldWhere.getUnderline());
			newWhere.setStrikeThrough(oldWhere.isStrikeThrough());
			newWhere.setVerticalAlignment(oldWhere.getVerticalAlignment().toString());
			if(StringUtils.isNotEmpty(oldWhere.getUnderlineColor())){
				newWhere.setUnderlineColor(oldWhere.getUnderlineColor());
			}
		}catch (Exception ex){
			logger.error("dm setXWPFRunStyle error:",ex);
		}
	}
}
