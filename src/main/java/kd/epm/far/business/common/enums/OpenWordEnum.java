/*
 * Lists the ways a document can be opened, each with a numeric string type and a localized name,
 * and derives combo items, a joined label text and a ChapterComeFromEnum source from those types.
 * getByType underlies getComefromByType and getText and falls back to WEB for any unknown type.
 */
package kd.epm.far.business.common.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public enum OpenWordEnum {
    WEBOFFICE(new MultiLangEnumBridge("WEBOFFICE", "OpenWordEnum_0", "epm-far-business"),"0"),
    WPS(new MultiLangEnumBridge("金山WPS在线版", "OpenWordEnum_1", "epm-far-business"),"1"),
    WPSPLUGIN(new MultiLangEnumBridge("金山WPS客户端", "OpenWordEnum_2", "epm-far-business"),"2"),
    WEB(new MultiLangEnumBridge("在线版本", "OpenWordEnum_3", "epm-far-business"),"3"),
    EPMCLIENT(new MultiLangEnumBridge("EPM客户端", "OpenWordEnum_4", "epm-far-business"),"4"),
    ;

    private final String type;
    private final MultiLangEnumBridge nameBridge;

    OpenWordEnum(MultiLangEnumBridge nameBridge,String type) {
        this.type = type;
        this.nameBridge = nameBridge;
    }

    public static OpenWordEnum getByType(String type){
        for(OpenWordEnum value:values()){
            if(value.getType().equals(type)){
                return value;
            }
        }
        return OpenWordEnum.WEB;
    }
    /**
     * Only EPMCLIENT, type "4", maps to ChapterComeFromEnum.EPMC; every other type, known or not,
     * maps to FIDM because getByType substitutes WEB for unknown ones.
     */
    public static ChapterComeFromEnum getComefromByType(String type){
        OpenWordEnum openWordEnum = getByType(type);
        if(openWordEnum==null)  return ChapterComeFromEnum.FIDM;
        if(openWordEnum==EPMCLIENT) return ChapterComeFromEnum.EPMC;
        return ChapterComeFromEnum.FIDM;
    }

    /**
     * Builds one combo item per constant, in declaration order, with the localized name as caption
     * and the type string as value.
     */
    public static List<ComboItem> getItems(){
        List<ComboItem> list=new ArrayList<>(2);
        for(OpenWordEnum value:values()){
            ComboItem item=new ComboItem();
            item.setCaption(new LocaleString(value.getName()));
            item.setValue(value.type);
            list.add(item);
        }
        return list;
    }

    public String getType() {
        return type;
    }
    /**
     * Every type is a digit string, so the parse succeeds for each constant, e.g. WPSPLUGIN gives
     * 2.
     */
    public int getTypeToInt() {
        return Integer.parseInt(type);
    }
    public String getName() {
        return nameBridge.loadKDString();
    }

    /**
     * Joins the names in the set's iteration order with commas and cuts the trailing comma;
     * unknown types show WEB's name and an empty set gives "". E.g. {"1","4"} yields the WPS and
     * EPMCLIENT names separated by one comma, in whatever order the set returns them.
     */
    public static String getText(Set<String> types){
        StringBuilder sb=new StringBuilder();
        for(String wordType:types){
            sb.append(OpenWordEnum.getByType(wordType).getName()).append(",");
        }
        if(sb.length()>0){
            return sb.substring(0,sb.length()-1);
        }
        return "";
    }
}
