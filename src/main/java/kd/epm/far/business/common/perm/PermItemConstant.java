/*
 * Holds the permission item ids that PermissionHelper pairs with form entity numbers to check
 * function permissions on a model. The values are opaque ids compared as strings by the permission
 * service. Many of them, such as the query, delete, commit and enable ids, are shared by several
 * entity lists, so changing one value changes the check on every list that uses it.
 */
package kd.epm.far.business.common.perm;

/**
 * Holds constants only; each one is passed as the permItem argument of
 * PermissionHelper.checkFunctionPermission.
 */
public class PermItemConstant {
    //表单查询
    public static final String PERM_QUERY = "47150e89000000ac";
    //删除
    public static final String PERM_DELETE = "4715e1f1000000ac";
    //新增
    public static final String PERM_ADD = "47156aff000000ac";

    //操作列表权限的时候用的
    //模板管理-管理模板
    public static final String PERM_TEMPLATE_BASEINFO = "1=DS4UJ=H4CX";
    //生成工作表列表
    public static final String PERM_GENERATE_REPORT = "2N37YASZMO0K";

    //启用
    public static final String PERM_ENABLED = "4730fc5d000000ac";
    //禁用
    public static final String PERM_DISABLED = "47160c2b000000ac";

    /**
     * Copy permission item, checked for the template list, the variable list and the dataset list.
     */
    public static final String PERM_COPY = "4730fc9f000020ae";
    /**
     * Edit permission item, checked for the variable list and the dataset list; it is separate
     * from the chapter and catalog edit ids below.
     */
    public static final String PERM_EDIT = "4715a0df000000ac";

    //我的报表-查看视图
    public static final String PERM_REPORT_VIEW = "2R3S=C4SM5IS";
    //我的报表-修改视图
    public static final String PERM_REPORT_EDIT = "0AQ3YJ2LET+U";
    //提交
    public static final String PERM_COMMIT = "804f6478000000ac";
    //反提交
    public static final String PERM_UNCOMMIT = "4730fc9f000000ae";
    //我的报表-审核
    public static final String PERM_REPORT_AUDIT = "47162f66000000ac";
    //我的报表-反审核
    public static final String PERM_REPORT_UNAUDIT = "47165e8e000000ac";
    //我的报表-归档
    public static final String PERM_REPORT_ARCHIVE = "/=N=NAA4+3V2";
    //我的报表-反归档
    public static final String PERM_REPORT_UNARCHIVE = "/=N=Y++CAOOZ";

    //编辑页面点击保存/保存并关闭--批注保存
    public static final String PERM_CHAPTER_EDIT_SAVE = "2R609B5J9YU/";

    /**
     * Save permission item, checked for the report designer, the module repository list and the
     * chapter repository list; it is separate from PERM_CHAPTER_EDIT_SAVE, which only the
     * my-report list checks.
     */
    public static final String PERM_SAVE = "0=KX5+QVF5+R";

    //我的报表-勾稽校验
    public static final String PERM_CHAPTER_CHECK = "2N6Q4FDWO2UB";
    //我的报表-反勾稽
    public static final String PERM_CHAPTER_UNCHECK = "2N6Q7NTRD19R";

    //预览
    public static final String PERM_PREVIEW = "1C8UBNOYX9F0";

    // 我的报表--批量生成工作表功能
    public static final String PERM_BATCH_GENERATE_REPORT = "2N39FB04/VF3";

    // 报表模块目录新增
    public static final String PERM_MODULE_CATALOG_ADD = "3K95+NA+3M23";

    // 报表模块目录编辑
    public static final String PERM_MODULE_CATALOG_EDIT = "3K9529+5A2+3";

    // 报表模块目录删除
    public static final String PERM_MODULE_CATALOG_DELETE = "3K954=3YIKHR";

    // 报表模块目录移动
    public static final String PERM_MODULE_CATALOG_MOVE = "3KERC26X4SE6";

    // 章节仓库目录新增
    public static final String PERM_CHAPTER_CATALOG_ADD = "3M0K+A=8R1F/";
    // 章节仓库目录编辑
    public static final String PERM_CHAPTER_CATALOG_EDIT = "3M0K/DLCIZBJ";
    // 章节仓库目录删除
    public static final String PERM_CHAPTER_CATALOG_DELETE = "3M0K11LII2ZM";
    // 章节仓库目录移动
    public static final String PERM_CHAPTER_CATALOG_MOVE = "3M0K2ABKZLT9";
    // 模块仓库另存
    public static final String PERM_MODULE_SAVE_AS = "3M0=JW7HW5IO";
    // 模板管理-新增目录
    public static final String PERM_TEMPLATE_CATALOG_ADD = "3M0ELI1UPWOB";
    // 模板管理-编辑目录
    public static final String PERM_TEMPLATE_CATALOG_EDIT = "3M0ENNT7J+93";
    // 模板管理-删除目录
    public static final String PERM_TEMPLATE_CATALOG_DELETE = "3M0EPBLB+D/Z";
    // 模板管理-移动目录
    public static final String PERM_TEMPLATE_CATALOG_MOVE = "3M0EQH+F0XQ5";
    // 报表管理－查看基本信息
    public static final String PERM_REPORT_VIEW_BASEINFO = "3M0J0S6/CURB";
    //章节仓库--关联资源--编辑
    public static final String PERM_CHAPTER_EDIT = "41N30J3IQ7V8";
    //章节仓库--关联资源--另存
    public static final String PERM_CHAPTER_SAVEAS = "41N3/8L6WDHJ";
    //章节仓库--关联资源--删除
    public static final String PERM_CHAPTER_DELETE = "41N48C4H=C1P";
}
