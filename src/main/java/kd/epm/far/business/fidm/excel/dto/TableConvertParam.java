/*
 * Carries the settings for converting a list into an Excel sheet. Defaults are set on the fields,
 * and only the empty-cell and font-fit flags can be changed after construction.
 */
package kd.epm.far.business.fidm.excel.dto;

import java.io.Serializable;

/**
 * 列表转Excel 参数
 */
public class TableConvertParam implements Serializable {
	protected String columnType = "1";//列头类型
	protected double widthRate = 1;//宽度比例
	protected String selectedarea;//选中区域
	protected boolean removeEmptyCell = false;//是否移除空单元格
	protected boolean cellFontFit=false;


	/**
	 * The no-argument constructor keeps the field defaults: column type "1", width rate 1, no
	 * selected area and both flags false.
	 */
	public TableConvertParam() {

	}

	public TableConvertParam(String columnType, double widthRate, String selectedarea) {
		this.columnType = columnType;
		this.widthRate = widthRate;
		this.selectedarea = selectedarea;
	}


	public String getColumnType() {
		return columnType;
	}

	public double getWidthRate() {
		return widthRate;
	}

	public String getSelectedarea() {
		return selectedarea;
	}

	public boolean getRemoveEmptyCell() {
		return removeEmptyCell;
	}

	public void setRemoveEmptyCell(boolean removeEmptyCell) {
		this.removeEmptyCell = removeEmptyCell;
	}


	public boolean getCellFontFit() {
		return cellFontFit;
	}

	public void setCellFontFit(boolean columnFont) {
		this.cellFontFit = columnFont;
	}
}
