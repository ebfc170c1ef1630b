/*
 * Template catalog object that binds itself to the fidm_tmplcatalog entity number when
 * constructed.
 */
package kd.epm.far.business.fidm.template.dto;

public class TemplateCatalog extends DynaEntityObject{

	private static final long serialVersionUID = 1L;

	public TemplateCatalog() {
		this.setDataEntityNumber("fidm_tmplcatalog");
	}

}
