/*
 * Describes a drop-down field with a given list of items, placed in an area or in a dynamic entry.
 * addToFront writes a FieldAp holding a ComboField into the entry's or the area's metadata,
 * carrying title visibility, width and the required flag. When the live main entity has no
 * property with this sign, bindCtrlMapping adds a text property, registers a ComboField in the
 * inherited entityMeta, and adds the runtime ComboEdit from getControl to the element's container.
 */
package kd.epm.far.business.common.control;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.form.control.FieldAp;

public class ComboEditElement extends Element{
	private static final long serialVersionUID = 1L;
	private List<ComboItem> items;
	/**
	 * Both flags default to true, so the title is shown and a value is required unless a setter
	 * turns them off.
	 */
	private boolean showTitle = true;
	private boolean mustinput = true;
	
	public ComboEditElement(String sign,String name,List<ComboItem> items){
		setSign(sign);
		setName(name);
		this.setItems(items);
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public boolean isMustinput() {
		return mustinput;
	}

	public void setMustinput(boolean mustinput) {
		this.mustinput = mustinput;
	}

	@Override
	public Control getControl(IFormView view) {
		
		ComboEdit edit = new ComboEdit();
		edit.setKey(getSign());
		edit.setModel(view.getModel());
		edit.setView(view);
		// The runtime options come from the list given to the constructor or to setItems.
		edit.setComboItems(getItems());
		if(getEntry()!=null){
			edit.setEntryKey(getEntry().getSign());
		}
		return edit;
	}
	
	

	@Override
	public void bindCtrlMapping(IFormView view){
		MainEntityType mainEntityType = (MainEntityType) view.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		if( !props.containsKey(getSign())){
			addComboFieldToMainEntity(getContainer(view), mainEntityType, entityMeta, getSign(), view.getModel(), view);
		}
	}
	
	@Override
	public void addToFront() {
		
		FieldAp f7Field = new FieldAp();
		f7Field.setName(new LocaleString(getName()));
		f7Field.setKey(getSign());
		f7Field.setId(getSign());
		
		ComboField combo = new ComboField();
		combo.setId(getSign());
		combo.setKey(getSign());
		f7Field.setField(combo);
		f7Field.setShowTitle(isShowTitle());
		f7Field.setWidth(getWidth());
		setDefaultStyle(f7Field);
		combo.setMustInput(isMustinput());
		
		if(getEntry()!=null)
		getEntry().getEntryAp().getItems().add(f7Field);
		else
			getArea().getContainerap().getItems().add(f7Field);
	}

	private void addComboFieldToMainEntity(Container targContainer,
                                           MainEntityType targetEntity, EntityMetadata entityMeta, String fieldKey, IDataModel model, IFormView view) {
		// The value is held in a text property, so the selected item is stored as a string.
		TextProp fieldprop = new TextProp();
		fieldprop.setName(fieldKey);
		targetEntity.addProperty(fieldprop);
		
		// When the container is an entry grid, the property is also added to that entry's row
		// type, looked up by the grid's key, so each row carries its own value.
		if((Object) targContainer instanceof EntryGrid){
			((EntryProp)targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(fieldprop);
		}
		
		FieldAp field = new FieldAp();
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);
		ComboField comboFiled = new ComboField();
		comboFiled.setKey(fieldKey);
		comboFiled.setEntityMetadata(entityMeta);
		// Registers the combo field in the shared entity metadata.
		entityMeta.getItems().add(comboFiled);
		
		field.setField(comboFiled);
		
		// getControl keys the control by this element's sign, so it matches the added property
		// only when fieldKey equals getSign(), which is what bindCtrlMapping passes.
		Control control = this.getControl(view);
		
		targContainer.getItems().add(control);
	}

	public List<ComboItem> getItems() {
		return items;
	}

	/**
	 * Final because the constructor calls it, so a subclass cannot change what runs during
	 * construction.
	 */
	public final void setItems(List<ComboItem> items) {
		this.items = items;
	}
}
