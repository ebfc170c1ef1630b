/*
 * Carries one permission check result: an entity number, an item number and a flag. The
 * constructor sets only the two numbers, so hasPerm stays false until setHasPerm is called.
 */
package kd.epm.far.business.common.perm.dto;

public class FunctionPermItem {

    private  String  entityNumber;

    private  String  itemNumber;

    private  boolean  hasPerm;

    public FunctionPermItem(String entity,String item){
        this.entityNumber=entity;
        this.itemNumber=item;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }
}
