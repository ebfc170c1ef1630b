/*
 * Names the document form modes by the string codes "0" through "7".
 */
package kd.epm.far.business.common.enums;

public enum DocumentFormType {    
	Default("0"),
	DesginEdit("1"),
	DesginPreview("2"),
	TemplatePreview("3"),
	RpeortEdit("4"),
	RpeortPreview("5"),
	ModulePreview("6"),
    ChapterPreview("7");
    

    private final String type;

    DocumentFormType(String type) {
        this.type = type;
    }
    
    /**
     * Exact match on the code; an unknown or null code returns null, so callers must check before
     * use.
     */
    public static DocumentFormType getByType(String type){
        for(DocumentFormType value:values()){
            if(value.getType().equals(type)){
                return value;
            }
        }
		return null;
    }

	public String getType() {
		return type;
	}
}
