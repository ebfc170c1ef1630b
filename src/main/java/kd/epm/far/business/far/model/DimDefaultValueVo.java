/*
 * Serializable value object for the default value of a dynamic parameter. It records the dimension
 * and member the default points to, the default text and default currencies, an encoding, and who
 * last changed the member and when. It has no logic beyond accessors and toString, and every field
 * may be null until set.
 */
package kd.epm.far.business.far.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

public class DimDefaultValueVo implements Serializable {

    private static final long serialVersionUID = -2305828228682938280L;

    //动态参数名称
    private String name;

    //默认值关联的维度id
    private Long dimId;

    //默认值关联的维度成员id
    private Long memberId;

    //默认值
    private String defaultValue;

    //默认币别
    private List<DimMemberInfo> defaultCurs;

    //编码
    private String number;

    //维度成员的更新人姓名
    private String modifiorName;

    //维度成员的更新时间
    private Date modifyTime;

    //实体名称
    private String entityName;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getModifiorName() {
        return modifiorName;
    }

    public void setModifiorName(String modifiorName) {
        this.modifiorName = modifiorName;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Returns the stored list itself, so edits to it change this object.
     */
    public List<DimMemberInfo> getDefaultCurs() {
        return defaultCurs;
    }

    public void setDefaultCurs(List<DimMemberInfo> defaultCurs) {
        this.defaultCurs = defaultCurs;
    }

    /**
     * Prints all nine fields on one line. String fields are wrapped in single quotes, and null
     * fields print as null, so a name of "a" with no dimId gives "name='a', dimId=null".
     * defaultCurs comes last, in quotes, and is rendered by the list's own toString.
     */
    @Override
    public String toString() {
        return "DimDefaultValueVo{" +
                "name='" + name + '\'' +
                ", dimId=" + dimId +
                ", memberId=" + memberId +
                ", defaultValue='" + defaultValue + '\'' +
                ", number='" + number + '\'' +
                ", modifiorName='" + modifiorName + '\'' +
                ", modifyTime=" + modifyTime +
                ", entityName='" + entityName + '\'' +
                ", defaultCurs='" + defaultCurs + '\'' +
                '}';
    }
}
