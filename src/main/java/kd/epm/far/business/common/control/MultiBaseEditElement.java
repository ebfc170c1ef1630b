/*
 * Describes a multi-select base-data field placed in an area or in a dynamic entry. addToFront
 * writes an EntryFieldAp holding a MulBasedataField into the entry's or the area's metadata, with
 * multi-select, fuzzy query, an optional button icon and update events turned on. bindCtrlMapping
 * adds the live property and control only when the main entity has no property with this sign. The
 * value is kept in memory; a DynamicObjectCollection is also serialized into the page cache under
 * the bare sign, and getValue turns that back into a list of DynamicObjects.
 */
package kd.epm.far.business.common.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.epm.far.common.common.util.DataEntityUtils;
import kd.epm.far.common.common.util.ObjectSerialUtil;

/**
 * 多选基础资料要素
 */
public class MultiBaseEditElement extends Element {
	
	private static final long serialVersionUID = 1L;
	private String number;
	private String entity;
	private String seq;
	/**
	 * Defaults to true, so fuzzy query is on unless it is turned off before addToFront runs.
	 */
	private boolean fuzzySearch=true;
	private String btnFontClass;   //字体图标编码
	
	public MultiBaseEditElement(String name,String sign,String entity){
		setName(name);
		setSign(sign);
		this.entity = entity;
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

	public boolean isFuzzySearch() {
		return fuzzySearch;
	}

	public void setFuzzySearch(boolean fuzzySearch) {
		this.fuzzySearch = fuzzySearch;
	}

	public String getBtnFontClass() {
		return btnFontClass;
	}

	public void setBtnFontClass(String btnFontClass) {
		this.btnFontClass = btnFontClass;
	}
	
	@Override
	public void bindCtrlMapping(IFormView view){
		MainEntityType mainEntityType = (MainEntityType) view.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		if( !props.containsKey(getSign())){
			DataEntityUtils.addMultiBasedataF7ToMainEntity(getContainer(view), mainEntityType, getSign(), getEntity(), view.getModel(), view);
		}
	}
	
	
	@Override
	public void addToFront() {
		
		MulBasedataField basedata = new MulBasedataField();
		EntryFieldAp f7Field = new EntryFieldAp();
		f7Field.setName(new LocaleString(getName()));
		f7Field.setKey(getSign());
		f7Field.setId(getSign());
		f7Field.setLabelDirection("true");
		// Multi-select is set here on the metadata and again on the runtime edit in getControl.
		f7Field.setF7MultipleSelect(true);
		basedata.setBaseEntityId(getEntity());
		basedata.setId(getSign());
		basedata.setKey(getSign());
		basedata.setOpenFuzzyQuery(fuzzySearch);
		basedata.setBasedataBtnIcon(btnFontClass);
		
		// The edit style is fixed at 1, unlike the single-select element, which takes it from
		// getBasedataEditStyle().
		basedata.setBasedataEditStyle(1);
		f7Field.setField(basedata);
		f7Field.setQuickAddNew(this.isQuickAddNew());
		f7Field.setFireUpdEvt(true);
		setDefaultStyle(f7Field);
		if(getEntry()!=null)
		getEntry().getEntryAp().getItems().add(f7Field);
		else
			getArea().getContainerap().getItems().add(f7Field);
	}

	@Override
	public Control getControl(IFormView view) {
		MulBasedataEdit bsEdit = new MulBasedataEdit();
	 	bsEdit.setKey(getSign());
		bsEdit.setModel(view.getModel());
		bsEdit.setView(view);
		bsEdit.setF7BatchFill(true);
		bsEdit.setF7MultipleSelect(true);
		bsEdit.setFieldKey(getSign());
		// Drag and drop follow the element's flags, which are both false unless set.
		bsEdit.setDraggable(this.isDragable());
		bsEdit.setDroppable(this.isDropable());
		bsEdit.setDisplayProp("name");
		
		if(getEntry()!=null){ 
			bsEdit.setEntryKey(getEntry().getSign());
		}
		return bsEdit;
	}

	@Override
	public Object getValue(IPageCache pagecache) {
		Object oo = super.getValue(pagecache);
		// The cache key is the bare sign, not the "pe"-prefixed key that BaseEditElement uses.
		String ss = pagecache.get(getSign());
		// When the cache holds a value, the result is a new List of DynamicObjects rather than a
		// DynamicObjectCollection. The cached string is read as a serialized list of strings, and
		// each string is deserialized as an object of the element's entity.
		if(oo instanceof DynamicObjectCollection){
			List<DynamicObject> re = new ArrayList<DynamicObject>();
			// An empty or missing cache entry falls through to the in-memory collection; when the
			// in-memory value is not a collection, the cache is ignored.
			if(StringUtils.isNotEmpty(ss)){
				List<String> ress = (List<String>) ObjectSerialUtil.deSerializedBytes(ss);
				for(String s:ress)
				{
					re.add(ObjectSerialUtil.deSerializedToDynaObj(getEntity(), s));
				}
				return re;
			}
		}
		return oo;
	}
	@Override
	public void setValue(IPageCache pagecache, Object value) {
		super.setValue(pagecache, value);
		// Only collections are cached. Other values, including null, change only the in-memory
		// value, and getValue then skips any earlier cache entry because it checks the in-memory
		// type first.
		if(value instanceof DynamicObjectCollection){
			pagecache.put(getSign(), ObjectSerialUtil.toSerializedToDynaObj((DynamicObjectCollection)value));
		}
	}

}
