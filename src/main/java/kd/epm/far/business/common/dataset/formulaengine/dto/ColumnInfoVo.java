/*
 * Mutable value holder describing one column: a numeric id, a display name, a number and a short
 * number, an entity name and a custom summary string. The constructors cover the usual
 * combinations of identifying fields, and the rest are plain getters and setters.
 */
package kd.epm.far.business.common.dataset.formulaengine.dto;

public class ColumnInfoVo {

    private static final long serialVersionUID = -3219301013952547001L;


    private Long id;

    private String name;

    private String number;

    private String shortNumber;

    /**
     * 实体编码
     */
    private String entityName;

    /**
     * 自定义扩展信息摘要	 */

    private String custom;

    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public ColumnInfoVo() {
    }

    /**
     * No constructor sets name, so it stays null until setName is called; this one also leaves id
     * and custom null.
     */
    public ColumnInfoVo(String number, String shortNumber, String entityName){
        this.number = number;
        this.shortNumber = shortNumber;
        this.entityName = entityName;
    }

    public ColumnInfoVo(Long id, String number, String shortNumber, String entityName){
        this.id = id;
        this.number = number;
        this.shortNumber = shortNumber;
        this.entityName = entityName;
    }

    /**
     * Only this constructor fills custom as well as the identifying fields.
     */
    public ColumnInfoVo(Long id, String number, String shortNumber, String entityName, String custom){
        this.id = id;
        this.number = number;
        this.shortNumber = shortNumber;
        this.entityName = entityName;
        this.custom = custom;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }
}
