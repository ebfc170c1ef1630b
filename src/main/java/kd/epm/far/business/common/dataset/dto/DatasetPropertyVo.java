/*
 * Describes one dataset column (its number, column type, source, and optional property number)
 * together with the filters set on it. getKey builds the column's lookup key from the column type,
 * and isRootAttribute tells whether the column is the root attribute or a sub-property. getFilter
 * turns the filter list into one QFilter by OR-ing the per-condition filters that getQfilterList
 * builds, treating string and numeric fields differently.
 */
package kd.epm.far.business.common.dataset.dto;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.far.calculate.CalculateHelper;
import kd.epm.far.common.common.enums.FieldTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class DatasetPropertyVo implements Serializable {

    private String id;
    private String number;
    private Integer type;
    private String source;
    private List<DatasetFilterVo> filters;


    private String name;
    private String propertyNumber;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public List<DatasetFilterVo> getFilters() {
        return filters;
    }

    public void setFilters(List<DatasetFilterVo> filters) {
        this.filters = filters;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPropertyNumber() {
        return propertyNumber;
    }

    public void setPropertyNumber(String propertyNumber) {
        this.propertyNumber = propertyNumber;
    }
    
    /**
     * True when there is no property number or it equals number, which is the same test getKey
     * uses to pick number over propertyNumber.
     */
    public boolean isRootAttribute() {
    	return Objects.isNull(this.propertyNumber) || Objects.equals(this.number, this.propertyNumber);
    	
    }

    /**
     * With source "S", number "n" and propertyNumber "p", an attribute column gives
     * "S-Property-p", or "S-Property-n" when propertyNumber is null or "n". A fixed column gives
     * "S-n". Any other type, including null, gives just "n".
     */
    public String getKey() {
        if (Objects.equals(ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode(), type)) {
            if (Objects.isNull(this.propertyNumber) || Objects.equals(this.number, this.propertyNumber)) {
                return this.source + "-Property-" + this.number;
            }
            return this.source + "-Property-" + this.propertyNumber;
        } else if (Objects.equals(ColumnTypeEnum.FIXED_COLUMN.getCode(), type)) {
            return source + "-" + this.number;
        }
        return this.number;
    }



    /**
     * With no filters, or none that produce a condition, returns the always-true
     * QFilter("1","=",1) so callers can AND it in without a null check. Otherwise it joins entries
     * after the first onto the first with or() and returns that first filter.
     */
    public QFilter getFilter(String key, String fieldTypeEnum) {
        if (CollectionUtils.isEmpty(filters)){
            return new QFilter("1","=",1);
        }
        QFilter returnFilter = null;
        List<QFilter> qfilterList = getQfilterList(key, fieldTypeEnum);
        if (CollectionUtils.isEmpty(qfilterList)){
            return new QFilter("1","=",1);
        }
        returnFilter = qfilterList.get(0);
        if (qfilterList.size() == 1){  // 一个设置返回
            return returnFilter;
        }else {
            for (int i=1;i<qfilterList.size();i++){
                returnFilter.or(qfilterList.get(i));
            }
            return returnFilter;
        }
    }

    // 不返回 null 的
    private List<QFilter> getQfilterList(String key, String fieldTypeEnum) {
        // For string fields, "in" values are split on ";" and, together with "=" values, go into
        // one deduplicated set. A "like" condition becomes a contains match "%value%", and other
        // conditions are ignored. For numeric fields, a value that fails
        // CalculateHelper.checkNumber is skipped; a condition listed in DatasetUtil.conditions
        // becomes a BigDecimal comparison, and "=" values join the set as BigDecimal. The set, if
        // not empty, becomes one "in" filter appended last. For example, a string field with
        // filters in "a;b", = "c" and like "x" gives [like "%x%", in {a,b,c}].
        List<QFilter> list = Lists.newArrayListWithExpectedSize(filters.size());
        Set<Object> inFilter = Sets.newHashSetWithExpectedSize(16);
        boolean isString = FieldTypeEnum.isString(fieldTypeEnum);
        for (DatasetFilterVo filter : filters) {
            if (isString) {
                // in 的值用 ; 分割
                if (StringUtils.equals("in",filter.getCondition())) {
                    inFilter.addAll(Arrays.stream(filter.getValue().split(";")).collect(Collectors.toSet()));
                }else {
                    if (StringUtils.equals("like",filter.getCondition())){
                        list.add(new QFilter(key,"like","%"+filter.getValue()+"%"));
                    }else if (StringUtils.equals("=",filter.getCondition())){
                        inFilter.add(filter.getValue());
                    } // 其他的先不管
                }
               
            } else {
                if (!CalculateHelper.checkNumber(filter.getValue())) {
                    continue;
                }
                if (DatasetUtil.conditions.contains(filter.getCondition())) {
                    list.add(new QFilter(key, filter.getCondition(), new BigDecimal(filter.getValue())));
                }else {
                    if (StringUtils.equals("=",filter.getCondition())) {
                        inFilter.add(new BigDecimal(filter.getValue()));
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(inFilter)){
            list.add(new QFilter(key,"in",inFilter));
        }
        return list;
    }

    /**
     * Shows only number, type, source and filters; id, name and propertyNumber are left out.
     */
    @Override
    public String toString() {
        return "DatasetPropertyVo{" +
                "number='" + number + '\'' +
                ", type=" + type +
                ", source='" + source + '\'' +
                ", filters=" + filters +
                '}';
    }
}
