/*
 * Describes a static text label inside an area. addToFront adds a LabelAp carrying the element's
 * name to the area panel's metadata, and getControl builds a runtime Label that shows the name.
 * When the live main entity lacks a property with this sign, bindCtrlMapping adds a text property
 * plus a runtime label control, built from a LabelAp, to the area's container. Entries are not
 * handled here.
 */
package kd.epm.far.business.common.control;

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
import kd.bos.form.control.Label;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.LabelAp;

public class LabelElement extends Element {
	private static final long serialVersionUID = 1L;
	
	public LabelElement(String sign,String name) {
		setSign(sign);
		setName(name);
	}
	
	public LabelElement(String sign,String name,LocaleString height) {
		setSign(sign);
		setName(name);
		setHeight(height);
	}

	@Override
	public Control getControl(IFormView view) {
		// The key and the text are set here.
		Label lab = new Label();
		lab.setKey(getSign());
		lab.setModel(view.getModel());
		lab.setView(view);
		lab.setText(getName());
		return lab;
	}

	@Override
	public void addToFront() {
		LabelAp f7Field = new LabelAp();
		f7Field.setName(new LocaleString(getName()));
		f7Field.setKey(getSign());
		setDefaultStyle(f7Field);
		// Labels always go into the area panel and never into an entry, so the area must be set
		// before this runs.
		getArea().getContainerap().getItems().add(f7Field);
	}
	
	
	@Override
	public void bindCtrlMapping(IFormView view){
		MainEntityType mainEntityType = (MainEntityType) view.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		if( !props.containsKey(getSign())){
			// The container is always found by the area's sign, unlike getContainer, which also
			// falls back to the entry.
			addLabelToMainEntity((Container) view.getControl(getArea().getSign()), mainEntityType, entityMeta, getSign(), view.getModel(), view);
		}
	}
	
	private void addLabelToMainEntity(Container targContainer,
            MainEntityType targetEntity, EntityMetadata entityMeta, String fieldKey, IDataModel model, IFormView view) {
		TextProp fieldprop = new TextProp();
		fieldprop.setName(fieldKey);
		targetEntity.addProperty(fieldprop);
		
		// This branch is only taken when the area's sign names an entry grid in the view.
		if((Object) targContainer instanceof EntryGrid){
			((EntryProp)targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(fieldprop);
		}
		
		LabelAp field = new LabelAp();
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);
		// Builds the runtime control from the metadata, then wires it to the model and view by
		// hand.
		Control control = ((ControlAp) field).buildRuntimeControl();
		control.setModel(model);
		control.setView(view);
		targContainer.getItems().add(control);
	}
}
