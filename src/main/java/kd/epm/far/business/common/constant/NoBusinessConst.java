/*
 * Collects the string keys that forms and pages share: field and property names, tree-component
 * and message keys, and single-character punctuation literals. Every member is a public static
 * final String, and the private constructor keeps the class from being instantiated, so members
 * are only read statically. Some constants hold equal or near-equal values, so the exact constant
 * matters wherever keys are compared.
 */
package kd.epm.far.business.common.constant;

/**
 * 非业务常量
 **/
public class NoBusinessConst {
		
		/**
		 * Private so no instance is ever created; super() only runs Object's constructor.
		 */
		private NoBusinessConst() {
			super();
		}
		
		public static final String ID ="id";
		public static final String PARENTID ="parentid";
	    public static final String CHAPTERID="chapterid";
	    public static final String NAME="name";
	    public static final String NUMBER="number";
	    
	    /**
	     * 模型标志
	     */
	    public static final String MODEL="model";
	    public static final String ROOT="root";
	    public static final String SEQUENCE="sequence";
	    public static final String YEAR="year";
	    public static final String PERIOD="period";
	    public static final String RANGE= "range";
	    public static final String SCENE= "scenario";
	    public static final String ENTITY= "entity";
	    public static final String CURRENCY = "currency";
	    /**
	     * Holds MODEL, DROP and ID joined into one string.
	     */
	    public static final String MODEL_ID = "model.id";
	    /**
	     * 模型字段名称
	     */
	    public static final String DMMODEL="dmmodel";
	    public static final String DMMODEL_ID="dmmodel_id";//列表补充字段
	    /**
	     * MODELUPID and MODELLOWID differ only in letter case, so they match different keys
	     * wherever a lookup is case-sensitive.
	     */
	    public static final String MODELUPID = "modelId";
	    public static final String MODELLOWID = "modelid";
	    /**
	     * 模型类型
	     */
	    public static final String MODELTYPE="modeltype";
	    public static final String DIMENSION="dimension";
	    
	    public static final String CREATOR = "creator";
	    public static final String CREATEDATE = "createdate";
	    public static final String CREATETIME = "createtime";
	    public static final String MODIFIER = "modifier";
	    public static final String MODIFYDATE = "modifydate";
	    public static final String MODIFYTIME = "modifytime";
	    
	    //数据类型
	    public static final String VALUETYPE = "valuetype";
	    //关键字段
	    public static final String OPERATE_KEY = "key";
	    //模块标志
	    public static final String MODULE = "module";
	    public static final String DATASET = "dataset";
	    public static final String DATASET_ID = "dataset_id";
	    //数据集类型
	    public static final String DATASET_TYPE = "dataset_type";
	    //账表变量表单标识
	    public static final String VARIABLE = "variable";
	    //分录字段
	    public static final String ENTRYENTITY = "entryentity";
	    //默认值字段
	    public static final String DEFAULTVALUE = "defaultvalue";
	    //成员类型字段
	    public static final String DIMMEMBERTYPE = "dimmembertype";
	    //成员字段
	    public static final String MEMBER = "member";
	    public static final String MEMBERS = "members";
	    public static final String SHORTNUMBER = "shortNumber";
	    //显示名称
	    public static final String SHOW_NAME = "showName";
	    
	    public static final String CAN_EDIT = "canEdit";
	    
	    public static final String ENTITY_NAME = "entityName";
	    
	    public static final String SHOWNUMBER = "shownumber";
	    
	    public static final String BTNOK = "btnok";
	    
	    public static final String MEMBERNAME = "membername";
	    public static final String MEMBERNUM = "membernum";
	    
	    /**
	     * DROP holds a period, not a word.
	     */
	    public static final String LEFT_BRACKET = "{";
	    public static final String RIGHT_BRACKET = "}";
	    public static final String SEMICOLON = ";";
	    public static final String COMMA = ",";
	    public static final String DROP = ".";
	    
	    //tree组件参数
	    public static final String MSG = "msg";
	    
	    public static final String ERROR = "error";
	    public static final String DATA = "data";
	    public static final String ITEM = "item";
	    public static final String MEMBER_MODEL = "membermodel";
	    /**
	     * MODIFIOR holds a different string from MODIFIER, so the two constants never name the
	     * same key.
	     */
	    public static final String MODIFIOR = "modifior";
	    public static final String DIM_ID = "dimid";
	    public static final String DIM_VOS = "dimVos";
	    /**
	     * Holds the same value as BTNOK, so either constant names the same key.
	     */
	    public static final String BTN_OK = "btnok";
	    public static final String MEMBER_ID = "memberid";
	    public static final String FORMULA_TYPE = "formulatype";
	    public static final String TEXT = "text";
	    /**
	     * MONEY and FMONEY differ only in letter case, so they are not interchangeable in
	     * case-sensitive comparisons.
	     */
	    public static final String MONEY = "FMONEY";
	    public static final String FMONEY = "fmoney";
	    public static final String TYPE = "type";
	    public static final String DSEQ = "dseq";
	    //自定义范围名称
	    public static final String RANGENAME = "rangename";
	    
	    public static final String LABEL = "label";
	    
	    /**
	     * Digits kept as strings, for comparison with string-typed values rather than numbers.
	     */
	    public static final String ONE = "1";
	    public static final String TWO = "2";
}
