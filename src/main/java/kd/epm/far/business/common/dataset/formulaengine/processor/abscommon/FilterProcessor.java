/*
 * Parses a quoted filter parameter into dataset columns with filter conditions and into a flat
 * expression string, then writes both onto the dto. process runs its steps in a fixed order: quote
 * check, unquote, the subclass fills colsMapInfo through initColsInfo, the text is split into
 * prefix-to-suffix chunks, a check hook runs, and buildFilters walks the chunks. Each chunk's
 * prefix must name a column in colsMapInfo. Bracketed dotted prefixes and columns of custom type
 * "2" or "3" become DatasetPropertyVo entries with parsed conditions, and all other chunks are
 * appended to the expression.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.abscommon;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.formulaengine.dto.ColTypeEnum;
import kd.epm.far.business.common.dataset.formulaengine.dto.ColumnInfoVo;
import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.business.common.dataset.formulaengine.util.QCPUtils;
import kd.epm.far.common.common.Pair;

public abstract class FilterProcessor implements IParamProcessor {

    /**
     * Keyed by the first part returned by getPropertyPrefix and read by buildFilters and
     * getDatasetPropertyVo. It is instance state, so initColsInfo must fill it before buildFilters
     * runs.
     */
    public Map<String, ColumnInfoVo> colsMapInfo = new HashMap<>(12);

    @Override
    public void process(String param, DatasetDto dto) {
        // 前置校验
        beforeCheck(param);
        // 去掉双引号 "  "  -> " "
        String newParams = removeDoubleQuotes(param);
        // 初始化共享对象 colsMap
        initColsInfo(dto);
        // 拆解参数
        Map<String, String> filterChunks = resolveFilterChunks(newParams);
        // 校验拆分结果
        checkFilterChunks(filterChunks,dto);
        // 编译过滤
        buildFilters(filterChunks, dto);
    }

    /**
     * 填充自定义字段
     * @param dto
     */
    public abstract void initColsInfo(DatasetDto dto);

    /**
     * A chunk whose prefix part is missing from colsMapInfo raises CODE_209, naming both parts of
     * the prefix. Chunks come from a HashMap, so the expression's parts follow the map's iteration
     * order, not the order of the input.
     */
    public void buildFilters(Map<String, String> filters, DatasetDto dto){

        StringBuilder sb=new StringBuilder();
        DatasetDataVo datasetDataVo=new DatasetDataVo();
        List<DatasetPropertyVo> propertyVos=new ArrayList<>();

        for (Map.Entry<String, String> entry : filters.entrySet()) {
            String sourcePrefix=entry.getKey();
            String sourceSuffix=entry.getValue();
            Pair<String,String> propertyPrefix=getPropertyPrefix(sourcePrefix);
            // 判断列info是否存在
            ColumnInfoVo columnInfoVo =colsMapInfo.get(propertyPrefix.p1);
            if(columnInfoVo !=null){
                if(isProperty(sourcePrefix, columnInfoVo)){
                   buildProperty(propertyVos, sourceSuffix, propertyPrefix);

                }else {//表达式
                    buildExpression(sb, sourcePrefix, sourceSuffix);
                }
            }else {
                throw new InvalidFormulaException(FormulaError.CODE_209.getCode(),String.format(FormulaError.CODE_209.getMsg(),propertyPrefix.p1,propertyPrefix.p2));
            }

        }

        // Each expression part ends with a comma, so only the final one is stripped. With no
        // expression chunks the result is an empty string.
        String expression=sb.toString().replaceAll(",$","");

        datasetDataVo.setColumns(propertyVos);
        dto.setExpression(expression);
        // The same string is stored as both the expression and the temp expression. The data JSON
        // holds only the property columns.
        dto.setTempExpression(expression);
        dto.setData(JSON.toJSONString(datasetDataVo));
        // Runs last, so a subclass sees the expression and the data already set.
        exFillData(dto);

    }

    /**
     * Example: prefix "Entity" with suffix "{A,B}" appends "Entity.{A;B},", and a bare "*" suffix
     * becomes "$All". Nothing is appended when either side decodes to empty, as for a chunk with
     * no dot, whose suffix is "".
     */
    protected void buildExpression(StringBuilder sb, String sourcePrefix, String sourceSuffix) {
        String handlePrefix = getDecodeStr(sourcePrefix);
        String handleSuffix = handleExpression(sourceSuffix);
        if(!(handlePrefix.isEmpty()|| handleSuffix.isEmpty())) {
            sb.append(handlePrefix).append(".").append(("*".equals(handleSuffix) ? "$All" : handleSuffix)).append(",");
        }
    }

    /**
     * 构建属性字段
     * @param vos
     * @param sourceSuffix
     * @param propertyPrefix
     */
    protected void buildProperty(List<DatasetPropertyVo> vos, String sourceSuffix, Pair<String,String> propertyPrefix) {
        // The column object is built from the prefix and its column type, and the conditions from
        // the suffix. The column is added even when it has no conditions.
        DatasetPropertyVo datasetPropertyVo=getDatasetPropertyVo(propertyPrefix);
        List<DatasetFilterVo> filterVos=getDatasetFilterVos(sourceSuffix);
        datasetPropertyVo.setFilters(filterVos);
        vos.add(datasetPropertyVo);
    }




    /**
     * 额外填充数据源
     * @param dto
     */
    protected void exFillData(DatasetDto dto){

    }

    /**
     * 获取过滤字段对象列表
     * 创建过滤字段对象
     * @param sourceSuffix
     * @return
     */
    protected List<DatasetFilterVo> getDatasetFilterVos(String sourceSuffix) {
        // Conditions with an empty value are skipped. A value without a sign raises CODE_210,
        // naming the value and the whole suffix. The filter object takes the sign first and the
        // value second.
        List<DatasetFilterVo> filterVos = new ArrayList<>(12);
        List<Pair<String, String>> conditions = handleConditions(sourceSuffix);
        for (Pair<String, String> v : conditions) {
            if (!StringUtils.isEmpty(v.p1)) {
                if (StringUtils.isEmpty(v.p2)) {
                    throw new InvalidFormulaException(FormulaError.CODE_210.getCode(), String.format(FormulaError.CODE_210.getMsg(), v.p1, sourceSuffix));
                }
                filterVos.add(new DatasetFilterVo(v.p2, v.p1));
            }
        }
        return filterVos;
    }

    /**
     * 资源化源属性数据集属性类对象
     * @param propertyPrefix
     * @return
     */
    protected DatasetPropertyVo getDatasetPropertyVo(Pair<String,String> propertyPrefix) {
        DatasetPropertyVo datasetPropertyVo = new DatasetPropertyVo();
        // A DIM column uses the field after the dot as its number and the column's own number as
        // its source. DIM_EX and ISC columns use the prefix itself as id and number, with the
        // fixed sources "extend" and "metadata". A column of any other custom type yields an empty
        // object.
        if (ColTypeEnum.DIM.getType().equals(colsMapInfo.get(propertyPrefix.p1).getCustom())) {
            datasetPropertyVo.setNumber(propertyPrefix.p2);
            datasetPropertyVo.setType(getColumnTypeCode(propertyPrefix));
            datasetPropertyVo.setSource(colsMapInfo.get(propertyPrefix.p1).getNumber());
        }else if(ColTypeEnum.DIM_EX.getType().equals(colsMapInfo.get(propertyPrefix.p1).getCustom())){
            datasetPropertyVo.setId(propertyPrefix.p1);
            datasetPropertyVo.setNumber(propertyPrefix.p1);
            datasetPropertyVo.setType(ColumnTypeEnum.MEASURE.getCode());
            datasetPropertyVo.setSource("extend");
        }else if(ColTypeEnum.ISC.getType().equals(colsMapInfo.get(propertyPrefix.p1).getCustom())){
            datasetPropertyVo.setId(propertyPrefix.p1);
            datasetPropertyVo.setName(propertyPrefix.p1);
            datasetPropertyVo.setNumber(propertyPrefix.p1);
            datasetPropertyVo.setSource("metadata");
        }
        return datasetPropertyVo;
    }

    /**
     * 获取列类型
     * @param propertyPrefix
     * @return
     */
    public Integer getColumnTypeCode(Pair<String,String> propertyPrefix){

        // Example: "[Account.Name]" gives the field "Name", which lowercases to "name" and so is a
        // fixed column. "[Account.level]" would be an attribute column.
        if("name".equals(propertyPrefix.p2.toLowerCase(Locale.ENGLISH))|| "number".equals(propertyPrefix.p2.toLowerCase(Locale.ENGLISH))){
            return  ColumnTypeEnum.FIXED_COLUMN.getCode();
        }
        return ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode();
    }

    /**
     * Performs no checks here. Subclasses can override it to reject chunks before anything is
     * built.
     */
    public void checkFilterChunks(Map<String, String> filterChunks,DatasetDto dto){

    }

    /**
     * Strips one outer bracket pair, keeps escaped characters literally and drops unescaped
     * SYSTEM_KEYS characters. Example: "[Account.name]" becomes "Accountname", while "[A\.b]"
     * becomes "A.b".
     */
    public String getDecodeStr( String key) {
        String removeSquareBrackets=removeSquareBrackets(key);
        StringBuilder sb=new StringBuilder();
        for (int i=0;i<removeSquareBrackets.length();i++) {
            char c=removeSquareBrackets.charAt(i);
            if (c=='\\' && i<removeSquareBrackets.length()-1) {
                i++;
                sb.append(removeSquareBrackets.charAt(i));
            }else if(SYSTEM_KEYS.contains(String.valueOf(c))){
                // 去掉符号
            }else {
                sb.append(removeSquareBrackets.charAt(i));
            }
        }
        return sb.toString();
    }

    public  String removeSquareBrackets(String key) {
        return key.replaceAll("^\\[|\\]$", "");
    }

    public  boolean hasSquareBrackets(String key) {
        return key.startsWith("[") && key.endsWith("]");
    }

    // 判断键是否是属性或者表达式
    public boolean isProperty(String key,ColumnInfoVo columnInfoVo) {
        // The dot scan skips the character after each backslash, so an escaped dot does not count.
        // Apart from that scan, custom types "2" and "3" always count as properties, so plain
        // "Entity" is a property only for those types.
        if (key.startsWith("[") && key.endsWith("]")) {
            for (int i=0;i<key.length();i++) {
                char c=key.charAt(i);
                if (c=='\\') {
                    i++;
                    continue;
                }else if (c=='.') {
                    return true;
                }
            }
        }
        if (columnInfoVo.getCustom().equals("2")|| columnInfoVo.getCustom().equals("3")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the text before the last unescaped dot inside brackets and the text after it, with
     * brackets, escapes and other SYSTEM_KEYS characters removed. Example: "[Account.name]" gives
     * ("Account", "name"). Without a bracketed dot both parts are the whole cleaned text, so
     * "Entity" gives ("Entity", "Entity").
     */
    protected Pair<String,String> getPropertyPrefix(String key) {
        String preDimNum="";
        String tailFields="";
        boolean inSQ=false;
        StringBuilder sb=new StringBuilder();
        for (int i=0;i<key.length();i++) {
            char c=key.charAt(i);
            if (c=='\\' && i<key.length()-1) {
                i++;
                sb.append(key.charAt(i));
            }else if (c=='[') {
                inSQ=true;
            }else if (c==']') {
                inSQ=false;
            }else if (c=='.'&& inSQ) {
                preDimNum=sb.toString();
            }else if(SYSTEM_KEYS.contains(String.valueOf(c))){
                // 去掉符号
            }else {
                sb.append(key.charAt(i));
            }
        }

        // The tail is only what was appended after the split point, so "[Account.]" gives
        // ("Account", "").
        if (sb.length()>preDimNum.length()) {
            tailFields=sb.toString().substring(preDimNum.length());
        }

        if (StringUtils.isEmpty(preDimNum)){
            preDimNum=tailFields;
        }

        return new Pair<>(preDimNum,tailFields);
    }

    /**
     * Drops unescaped brackets and resolves escapes but keeps dots, so "[Account.name]" gives
     * "Account.name".
     */
    public String getExFields(String key) {
        StringBuilder sb=new StringBuilder();
        for (int i=0;i<key.length();i++) {
            char c=key.charAt(i);
            if (c=='\\' && i<key.length()-1) {
                i++;
                sb.append(key.charAt(i));
            }else if (c=='[' || c==']') {
            }else {
                sb.append(key.charAt(i));
            }
        }

        return sb.toString();
    }

    /**
     * Splits on commas outside braces and brackets into a map from prefix to suffix, where the
     * prefix ends at the first dot outside them. Backslash escapes are kept for later steps.
     * Example: "[Account].{=1001,=1002},Entity.*" maps "[Account]" to "{=1001,=1002}" and "Entity"
     * to "*". A chunk with no such dot maps its whole text to "", and a repeated prefix keeps only
     * its last suffix.
     */
    public Map<String, String> resolveFilterChunks(String filterStr) {
        String realFilterStr=filterStr.replaceAll("^\"|\"$", "");
        Map<String, String> chunkMaps=new HashMap<>(12);
        char[] charArray=realFilterStr.toCharArray();
        int len=charArray.length;
        StringBuilder sb=new StringBuilder();
        StringBuilder head=new StringBuilder();
        StringBuilder tail=new StringBuilder();
        boolean inSquareBrackets=false;
        boolean inCurlyBraces=false;

        for (int i=0;i<charArray.length;i++) {
            char c=charArray[i];
            if (c=='\\' && i<len-1) {
                sb.append(c).append(charArray[++i]);
            }else if (c=='{') {
                sb.append(c);
                inCurlyBraces=true;
            }else if (c=='}') {
                sb.append(c);
                inCurlyBraces=false;
            }else if (c=='[') {
                sb.append(c);
                inSquareBrackets=true;
            }else if (c==']') {
                sb.append(c);
                inSquareBrackets=false;
            }else if (c=='.'  &&!inCurlyBraces &&!inSquareBrackets) {
                // Only the first outer dot splits the chunk, and later outer dots stay in the
                // suffix. That first dot is never appended, so the suffix is the buffer minus the
                // head's length.
                if (head.length()==0) {
                    head.append(sb);
                }else {
                    sb.append(c);
                }
            }else if (c==',' && !inCurlyBraces &&!inSquareBrackets) {
                boolean notEmpty=head.length()>0;
                chunkMaps.put(notEmpty?head.toString():sb.toString(),notEmpty?tail.append(sb.toString().substring(head.toString().length())).toString():tail.toString());
                sb.setLength(0);
                head.setLength(0);
                tail.setLength(0);
            }else {
                sb.append(c);
            }
        }
        if (sb.length()>0) {
            boolean notEmpty=head.length()>0;
            chunkMaps.put(notEmpty?head.toString():sb.toString(),notEmpty?tail.append(sb.toString().substring(head.toString().length())).toString():tail.toString());
        }
        return chunkMaps;

    }

    // 根据键取类型
    public String prefixType(String prefix) {
        // Returns "1" for a bracketed key with an unescaped dot, "2" for a bracketed key without
        // one, and "3" for anything else.
        if (prefix.startsWith("[") && prefix.endsWith("]")) {
            for (int i=0;i<prefix.length();i++) {
                char c=prefix.charAt(i);
                if (c=='\\') {
                    i++;
                    continue;
                }else if (c=='.') {
                    return "1";
                }
            }
            return "2";
        }else {
            return "3";
        }
    }

    /**
     * 处理条件字段
     * @param suffix
     * @return
     */
    public List<Pair<String,String>> handleConditions(String suffix){
        // Conditions are split on commas only inside braces. Operators are recognized inside
        // braces, or anywhere in a suffix that is not wrapped in braces. Example: "{=1001,>=2000}"
        // gives ("1001", sign of "=") and ("2000", sign of ">=").
        StringBuilder sb=new StringBuilder();
        List<Pair<String,String>> filters=new ArrayList<>(12);
        boolean inSquareBrackets=false;
        boolean singleFilters=true;
        if (suffix.startsWith("{") && suffix.endsWith("}")) {
            singleFilters=false;
        }
        // The operator is reset after each comma-closed condition, so a condition without one
        // passes an empty operator to QCPUtils.getSigns.
        String calType="";
        for (int i=0;i<suffix.length();i++) {
            char c=suffix.charAt(i);
            if (c=='\\' && i<suffix.length()-1) {
                sb.append(suffix.charAt(++i));
            }else if (c=='{') {
                // The flag set here marks being inside curly braces.
                inSquareBrackets=true;

            }else if (c=='}') {
                inSquareBrackets=false;
            }else if (OPERATOR_KEYS.contains(String.valueOf(c))&& (inSquareBrackets || singleFilters)) {
                calType=String.valueOf(c);
                // A following operator character is joined into a two-character operator once
                // checkNextOperateKey accepts the pair.
                if (i<suffix.length()-1 &&  OPERATOR_KEYS.contains(String.valueOf(suffix.charAt(i+1)))) {
                    checkNextOperateKey(String.valueOf(c),String.valueOf(suffix.charAt(i+1)));
                    calType =calType+String.valueOf(suffix.charAt(++i));
                }
            }else if (c==',' && inSquareBrackets)  {
                filters.add(new Pair<>(sb.toString(),QCPUtils.getSigns(calType)));
                calType="";
                sb.setLength(0);
            } else{
                // Unescaped SYSTEM_KEYS characters, such as "*", "." or a comma outside braces,
                // are dropped from values.
                if(SYSTEM_KEYS.contains(String.valueOf(c))){
                    // 去掉符号
                }else{
                    sb.append(c);
                }

            }

        }
        if(sb.length()>0){
            filters.add(new Pair<>(sb.toString(), QCPUtils.getSigns(calType)));
        }

        return filters;
    }

    /**
     * 校验符号 =,>,<,=<,=>,<>
     * @param pre
     * @param next
     */
    protected void checkNextOperateKey(String pre,String next) {
        // Of the two-character pairs, only "<>", ">=" and "<=" pass. Doubled characters such as
        // "==" and every other pair raise CODE_210.
        if (StringUtils.equals(pre, next)) {
            throw new InvalidFormulaException(FormulaError.CODE_210.getCode(),String.format(FormulaError.CODE_210.getMsg(),pre+next,pre+next));
        }else if (!OPERATOR_KEYS.contains(pre+next)) {
            throw new InvalidFormulaException(FormulaError.CODE_210.getCode(),String.format(FormulaError.CODE_210.getMsg(),pre+next,pre+next));
        }
    }

    /**
     * 校验计量,拆分后，编译成适配目标分隔符的值|
     * 特殊符号处理
     * @param suffix
     * @return
     */
    public String handleExpression(String suffix) {
        // Resolves escapes, drops brackets and turns commas outside brackets into semicolons,
        // keeping braces. Example: "{A,[B,C]}" becomes "{A;B,C}".
        StringBuilder sb=new StringBuilder();
        boolean inSquareBrackets=false;
        for (int i=0;i<suffix.length();i++) {
            char c=suffix.charAt(i);
            if (c=='\\' && i<suffix.length()-1) {
                sb.append(suffix.charAt(++i));
            }else if (c=='[') {
                inSquareBrackets=true;
            }else if (c==']') {
                inSquareBrackets=false;
            }else if (c==',' && !inSquareBrackets){
                sb.append(';');
            }else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
