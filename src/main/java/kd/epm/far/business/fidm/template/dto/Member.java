/*
 * Keeps a member's dimension and scope type as entries in the inherited key-value store, and adds
 * the scope key to the fields the base class includes.
 */
package kd.epm.far.business.fidm.template.dto;

public class Member extends DynaEntityObject{

	private static final long serialVersionUID = 1L;
	
	public Dimension getDimension() {
		return (Dimension)get("dimension");
	}
	
    public void setDimension(Dimension dim) {
    	put("dimension",dim);
    }
    
    /**
     * 成员范围类型，未设置时默认为10
     */	
    public int getScope() {
    	return get("scope")==null?10:(int)get("scope");
    }
    
    public void setScope(int scopeType) {
    	put("scope",scopeType);
    }
    
    @Override
	public boolean isIncludeField(Object key) {
		return super.isIncludeField(key) || "scope".equals(key);
	}

}
