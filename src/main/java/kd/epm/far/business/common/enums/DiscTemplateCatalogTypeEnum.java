/*
 * Defines the two template catalog kinds and chooses one by application id. The application id
 * "far" selects the analysis dashboard catalog, and every other id selects the report template
 * catalog. The choice comes either as a constant or as a ready QFilter on the catalogtype field.
 */
package kd.epm.far.business.common.enums;

import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.util.LanguageUtil;
import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public enum DiscTemplateCatalogTypeEnum {

    /**
     * 报告模板分类
     */
    TMPL_CATALOG(new MultiLangEnumBridge("报告模板分类","DiscTemplateCatalogTypeEnum_1","epm-far-business"),"1"),

    /**
     * 分析看板分类
     */
    FAR_CATALOG(new MultiLangEnumBridge("分析看板分类","DiscTemplateCatalogTypeEnum_2","epm-far-business"),"2"),
    ;

    private final String type;
    private final MultiLangEnumBridge bridge;

    DiscTemplateCatalogTypeEnum(MultiLangEnumBridge bridge, String type) {
        this.type = type;
        this.bridge = bridge;
    }

    /**
     * The match is exact, so "FAR", null or any other id falls back to TMPL_CATALOG. Example:
     * "far" gives catalogtype = "2", and anything else gives catalogtype = "1". This matches
     * getCatalogByAppId.
     */
    public static QFilter getCatalogTypeQfByAppId(String appId){
        if ("far".equals(appId)){
            return new QFilter("catalogtype", "=",FAR_CATALOG.getType());
        }
        return new QFilter("catalogtype", "=",TMPL_CATALOG.getType());
    }

    public static DiscTemplateCatalogTypeEnum getCatalogByAppId(String appId){
        if ("far".equals(appId)){
            return FAR_CATALOG;
        }
        return TMPL_CATALOG;
    }

    public String getName(){
        return bridge.loadKDString();
    }

    /**
     * Unlike getName, this passes the bridge's description, resource id and system type to
     * LanguageUtil.getValue and returns that result as an Object.
     */
    public Object getLanguageName(){
        return LanguageUtil.getValue(bridge.getDescription(),bridge.getResourceID(),bridge.getSystemType());
    }

    public String getType() {
        return type;
    }
}
