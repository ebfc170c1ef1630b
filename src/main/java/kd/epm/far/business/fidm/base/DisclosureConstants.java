/*
 * Holds shared string constants and two plain enums for the disclosure code, with no logic of its
 * own. The string values are literal keys and codes that other code reads or writes, and
 * DisclosureFormHelper uses APPID and FormInputParams. The enums carry no fields, so a constant's
 * name and its position are its only data.
 */
package kd.epm.far.business.fidm.base;

public class DisclosureConstants {

    /**
     * Each value is the exact literal that users of the constant send or read. Renaming a Java
     * field is harmless, but editing a value changes every place that uses it, and matching is
     * case-sensitive.
     */
    public static final String KEY_DATATYPE = "dataType";
    public static final String KEY_PAGECONFIG = "pageConfig";
    public static final String KEY_Template = "template";

    public static final String KEY_CHAPTER = "chapter";
    public static final String KEY_REPORT = "report";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_I18N = "i18n";
    public static final String KEY_DESIGNMODE = "designMode";
    public static final String KEY_DATA = "data";
    public static final String KEY_GBVARLIST = "gbVarList";
    public static final String KEY_LOCALVARLIST = "localVarList";
    public static final String KEY_GBDATASETLIST = "gbDatasetList";
    public static final String KEY_LOCALDATASETLIST = "localDatasetList";
    public static final String KEY_ITEMLIST = "itemList";
    public static final String KEY_BOOKMARKLIST = "bookmarkList";
    public static final String KEY_DIMLIST = "dimList";
    public static final String KEY_MODULELIST = "moduleList";
    public static final String KEY_PRIMARYKEY = "primaryKey";
    public static final String KEY_TIME = "t";
    public static final String KEY_ISRESET = "isReset";
    public static final String KEY_GPT = "gpt";
    public static final String KEY_ERROR = "error";
    public static final String KEY_SUCCESS = "success";
    public static final String KEY_AYNCFILEURL = "ayncFileUrl";

    /**
     * APPID is the app id that DisclosureFormHelper.resetAppId assigns to a form.
     */
    public static final String APPID = "fidm";
    public static final String TOC_CONTENTS = "Table of Contents";
    public static final String DATARESULT = "dataResult";
    /**
     * SUCCESSCODE and FAILCODE are four-character strings, not numbers, so compare them with
     * equals and keep the leading zeros.
     */
    public static final String SUCCESSCODE = "0000";
    public static final String FAILCODE = "0001";
    /**
     * FormInputParams is the custom-parameter key under which DisclosureFormHelper stores and
     * later reads an entity serialized to JSON.
     */
    public static final String FormInputParams = "inputEnityParam";
    public static final String FormUnitTestParams = "FormUnitTestParams";

    /**
     * Unlike the fields above, these six are not final, so any code can reassign them at run time.
     * RETURN_DATA_NAME and ECHARTS_DATA_NAME hold the same text, "data", as KEY_DATA.
     */
    public static  String RETURN_DATA_NAME = "data";
    public static  String ECHARTS_SERIES_NAME = "series";
    public static  String ECHARTS_XAXIS_NAME = "xAxis";
    public static  String ECHARTS_NAME_NAME = "name";
    public static  String ECHARTS_TYPE_NAME = "type";
    public static  String ECHARTS_DATA_NAME = "data";

    /**
     * A plain enum whose name() is its only value; inserting a constant in the middle shifts the
     * ordinal of every constant after it.
     */
    public enum PropsDataType {
        DATA_INIT,
        DATA_SAVE,
        DATA_CLEAR,
        DATA_PREVIEW,
        DATA_PREVIEW_CHAPTER,
        DATA_GETITEMID_RESULT,
        DATA_VAR_REFRESH,
        DATA_DS_REFRESH,
        DATA_DS_F7_RESULT,
        DATA_DS_FILTER_RESULT,
        DATA_DATASET_FORMULA_RESULT,
        DATA_DS_LIST,
        DATA_DS_DETAIL,
        DATA_DIM_F7_RESULT,
        DATA_DIM_MEMBER_LIST,
        DATA_MODULE_REFRESH,
        DATA_MODULE_ADDITEM_RESULT,
        DATA_ADDITEM_RESULT,
        DATA_INFO,
        DATA_ERROR,
        DATA_DOCUMENT_CHANGED,
        DATA_MIDDLE,
        DATA_OPENDOC,
        DATA_MODULEDATARESET,
        DATA_UPLOAD_IMAGE,//上传图片结果
        DATA_AI_USER_COMMAND,//AI算法
        DATA_CHAPTER_TREE//章节树
    }

    /**
     * Same shape as PropsDataType; the trailing comma after EVENT_EXIT is legal Java and adds no
     * constant.
     */
    public enum CallBackType {
        EVENT_SAVE,
        EVENT_GETITEMID,// 插入书签后执行本操作
        EVENT_VAR_ADD,
        EVENT_VAR_DELETE,
        EVENT_VAR_EDIT,
        EVENT_DS_ADD,
        EVENT_DS_DELETE,
        EVENT_DS_EDIT,
        EVENT_DS_F7,
        EVENT_DS_FILTER,
        EVENT_DATASET_VIEW,
        EVENT_DATASET_FORMULA,
        EVENT_DS_LIST,
        EVENT_DS_DETAIL,
        EVENT_DIM_F7,
        EVENT_DIM_MEMBER_LIST,
        EVENT_MODULE_SAVE,
        EVENT_MODULE_ADDITEM,
        EVENT_MODULE_CHANGENAME,
        EVENT_MODULE_DELETE,
        EVENT_FOCUS_BOOKMARK,
        EVENT_DOCUMENT_CHANGED,
        EVENT_MODULEDATARESET,
        EVENT_UPLOAD_IMAGE,//上传文件事件
        EVENT_AI_USER_COMMAND,// ai算法 用户输入
        EVENT_CHAPTER_ADD,// 章节新增
        EVENT_CHAPTER_EDIT,// 章节编辑
        EVENT_CHAPTER_DELETE,// 章节删除
        EVENT_CHAPTER_SHARE,// 章节共享
        EVENT_CHAPTER_MOVE,// 章节移动
        EVENT_CHAPTER_SWITCH,// 章节切换
        EVENT_REPORT_CHAPTER_SWITCH,//报告书切换
        EVENT_EXIT,

    }

}
