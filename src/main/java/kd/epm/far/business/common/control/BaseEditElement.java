/*
 * Describes a single-select base-data field that sits in an area or in a dynamic entry. addToFront
 * builds the form metadata, an EntryFieldAp holding a BasedataField, and appends it to the entry's
 * metadata when an entry is set, otherwise to the area's panel. bindCtrlMapping adds the property
 * and control to the live view only when the main entity has no property with this sign. The
 * chosen value is kept in memory and, when it is a DynamicObject, is also serialized into the page
 * cache under "pe" plus the sign.
 */
package kd.epm.far.business.common.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.epm.far.common.common.util.DataEntityUtils;
import kd.epm.far.common.common.util.ObjectSerialUtil;

/**
 * 基础资料要素
 */
public class BaseEditElement extends Element {
	private static final long serialVersionUID = 1L;
	private String number;
	private String entity;
	private String seq;
	private String displayProp;
	
	public BaseEditElement(String name,String sign,String entity){
		setName(name);
		setSign(sign);
		this.entity = entity;
	}
	
	public String getDisplayProp() {
		// A null or empty value falls back to "name"; addToFront uses this, while getControl
		// always sets "name" on the runtime edit.
		if(StringUtils.isEmpty(displayProp)){
			return "name";
		}
		return displayProp;
	}

	public void setDisplayProp(String displayProp) {
		this.displayProp = displayProp;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	@Override
	public void bindCtrlMapping(IFormView view){
		MainEntityType mainEntityType = (MainEntityType) view.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		// Checking first keeps a repeated bind from adding a second property and control for the
		// same sign.
		if( !props.containsKey(getSign())){
			DataEntityUtils.addBasedataF7ToMainEntity(getContainer(view), mainEntityType, getSign(), getEntity(), view.getModel(), view);
		}
	}
	
	@Override
	public void addToFront() {
		
		BasedataField basedata = new BasedataField();
		EntryFieldAp f7Field = new EntryFieldAp();
		f7Field.setName(new LocaleString(getName()));
		f7Field.setKey(getSign());
		f7Field.setLabelDirection("true");
		f7Field.setId(getSign());
		// Only a visibility that has been set explicitly is applied; null leaves the field's own
		// default.
		if(getVisible()!=null){
			f7Field.setVisible(getVisible());
		}
		basedata.setId(getSign());
		basedata.setKey(getSign());
		basedata.setBaseEntityId(getEntity());
		basedata.setViewDetail(false);
		basedata.setDisplayProp(getDisplayProp());
		basedata.setBasedataEditStyle(this.getBasedataEditStyle());
		
		f7Field.setLock(getLock());
		f7Field.setField(basedata);
		
		f7Field.setQuickAddNew(this.isQuickAddNew());
		setDefaultStyle(f7Field);
		// Entry wins over area; when neither is set, getArea() is null and the call fails.
		if(getEntry()!=null)
		getEntry().getEntryAp().getItems().add(f7Field);
		else
			getArea().getContainerap().getItems().add(f7Field);
	}

	@Override
	public Control getControl(IFormView view) {
		BasedataEdit bsEdit = new BasedataEdit();
		bsEdit.setKey(getSign());
		bsEdit.setModel(view.getModel());
		bsEdit.setView(view);
		bsEdit.setFieldKey(getSign());
		bsEdit.setDisplayProp("name");
		if(getEntry()!=null){
			bsEdit.setEntryKey(getEntry().getSign());
		}
		return bsEdit;
	}

	@Override
	public Object getValue(IPageCache pagecache) {
		// Example: for sign "org", setValue caches the serialized object under "peorg". getValue
		// rebuilds a new object of the element's entity type from that string, but only while the
		// in-memory value is still a DynamicObject; otherwise, or when the cache entry is empty,
		// the in-memory value is returned.
		Object oo = super.getValue(pagecache);
		String ss = pagecache.get(getValueSign());
		if(oo instanceof DynamicObject && StringUtils.isNotEmpty(ss)){
			return ObjectSerialUtil.deSerializedToDynaObj(getEntity(), ss);
		}
		return oo;
	}

	@Override
	public void setValue(IPageCache pagecache, Object value) {
		super.setValue(pagecache, value);
		if(value instanceof DynamicObject){
			pagecache.put(getValueSign(), ObjectSerialUtil.toSerializedToDynaObj((DynamicObject) value));
		}
	}

	private String getValueSign() {
		return "pe"+getSign();
	}

	
}
