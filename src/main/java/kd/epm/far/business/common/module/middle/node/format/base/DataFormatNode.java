/*
 * Holds how a dashboard component formats and labels data values: unit, thousands separator,
 * currency sign, decimal places, data type and label position, plus chart-only switches for what
 * each label shows. The two nested enums map each choice to an int code.
 */
package kd.epm.far.business.common.module.middle.node.format.base;

import kd.epm.far.business.common.enums.DataPatternEnum;

/**
 * 仪表盘：数据格式
 *
 */
public class DataFormatNode {
	/**
	 * 是否显示
	 */
	public boolean visible = false;
	public DataPatternEnum unit = DataPatternEnum.YUAN;
	/**
	 * 千分位
	 */
	public boolean thousandth = false;
	/**
	 * 币种
	 */
	public String currencysign;
	/**
	 * 小数位
	 */
	public int decimalPlace = 2;
	/**
	 * 数据类型
	 */
	public DataTypeEnum dataType = DataTypeEnum.Number;
	/**
	 * 角度
	 */
	public int angle = 0;

	/**
	 * 图例标识
	 */
	public boolean showLegendKey = false;
	/**
	 * 是否启用
	 */
	public boolean enable = true;
	/**
	 * 数据标签类型
	 */
	public DataLabelEnum dataLabelType = DataLabelEnum.outEnd;
	
	public String data;
	
	public int unitarea = 1;
	
	/**
	 * Uses FontNode.AlignmentEnum, not the BodyNode enum of the same name, so values of the two
	 * types cannot be assigned to each other.
	 */
	public FontNode.AlignmentEnum alignment = FontNode.AlignmentEnum.Center;
	
	public boolean showCategoryName = false;  // 图表特有，显示类别名称

	public boolean showDisplayValue = true;  // 图表特有，显示值

	public boolean showPercent = false;  // 图表特有，显示百分比

	public boolean showSeriesName = false;  // 图表特有，显示系列名称

  /**
   * 数据类型
   *
   */
  public static enum DataTypeEnum {
    /**
     * The codes follow declaration order, so Number, the default, is 0 and Percent is 2.
     */
    Number(0), Currency(1), Percent(2);

    int type = 0;

    private DataTypeEnum(int type) {
      this.type = type;
    }

    public int getType() {
      return type;
    }
  }


  /**
   * 数据标签类型
   */
  public static enum DataLabelEnum {
    /**
     * The codes follow declaration order from not at 0 to inBase at 4; outEnd, the default label
     * type, has code 3.
     */
    not(0), inEnd(1), center(2), outEnd(3), inBase(4);

    int type = 0;

    private DataLabelEnum(int type) {
      this.type = type;
    }

    public int getType() {
      return type;
    }
  }
}
