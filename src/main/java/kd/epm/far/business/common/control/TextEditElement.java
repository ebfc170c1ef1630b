/*
 * Describes a single text field on a dynamic page. bindCtrlMapping adds it to the live form once:
 * a text property on the runtime entity type, a text field in the entity metadata, and a runtime
 * edit control in its container. addToFront builds the matching layout control. The control goes
 * into the entry grid's layout when the element belongs to an entry, and into its area's container
 * otherwise. getControl returns a fresh edit control bound to the view.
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
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class TextEditElement extends Element {
	private static final long serialVersionUID = 1L;
	private String number;
	private String entity;
	private int editStyle;
	private int fieldStyle;
	private boolean showTitle;

	/**
	 * Defaults are edit style 1, field style 0 and a shown title.
	 */
	public TextEditElement(String name, String sign, String entity) {
		super.setName(name);
		super.setSign(sign);
		this.entity = entity;
		setEditStyle(1);
		setFieldStyle(0);
		setShowTitle(true);
	}

	/**
	 * Registers the text field in three places: the runtime entity type, the entity metadata when
	 * one is given, and the container's runtime items. With a null entityMeta the field gets no
	 * metadata link. isDbIgnore is passed straight to the property.
	 */
	public static void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta, String fieldKey, IDataModel model, IFormView view, boolean isDbIgnore) {
		TextProp fieldprop = new TextProp();
		fieldprop.setName(fieldKey);
		fieldprop.setDbIgnore(isDbIgnore);
		targetEntity.addProperty(fieldprop);
		// fields inside an entry grid also belong to the entry's row type
		if(targContainer instanceof EntryGrid){
			((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(fieldprop);
		}

		FieldAp field = new FieldAp();
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);
		TextField textFiled = new TextField();
		textFiled.setKey(fieldKey);
		if (entityMeta != null) {
			textFiled.setEntityMetadata(entityMeta);
			entityMeta.getItems().add(textFiled);
		}
		field.setField(textFiled);
		final FieldEdit control = (FieldEdit) ((ControlAp) field).buildRuntimeControl();
		control.setModel(model);
		control.setView(view);
		targContainer.getItems().add(control);
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public final void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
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

	public int getEditStyle() {
		return editStyle;
	}

	public final void setEditStyle(int editStyle) {
		this.editStyle = editStyle;
	}

	public int getFieldStyle() {
		return fieldStyle;
	}

	public final void setFieldStyle(int fieldStyle) {
		this.fieldStyle = fieldStyle;
	}

	@Override
	public void addToFront() {
		// EntryFieldAp is used inside an entry grid and FieldAp otherwise; both are handled
		// through the FieldAp cast below.
		ControlAp ap = getEntry() != null ? new EntryFieldAp() : new FieldAp();
		((FieldAp) ap).setFireUpdEvt(Boolean.TRUE);
		((FieldAp) ap).setName(new LocaleString(getName()));
		((FieldAp) ap).setKey(getSign());

		TextField basedata = new TextField();
		basedata.setEditStyle(getEditStyle());
		((FieldAp) ap).setId(getSign());
		basedata.setId(getSign());
		basedata.setKey(getSign());
		((FieldAp) ap).setShowTitle(isShowTitle());
		((FieldAp) ap).setField(basedata);
		((FieldAp) ap).setLock(getLock());
		// Runs after setField because the must-input step reaches the field through the control.
		// The field style is set afterwards, so it replaces any field style the custom hook
		// applied.
		setDefaultStyle(ap);
		((FieldAp)ap).setFieldStyle(getFieldStyle());

		if (getEntry() != null) {
			getEntry().getEntryAp().getItems().add(ap);
		} else {
			getArea().getContainerap().getItems().add(ap);
		}
	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = (MainEntityType) view.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		// An existing property with this sign means the field is already bound, so repeated
		// updatePage calls add no duplicate.
		if (props.containsKey(getSign())) {
			return;
		} else {
			TextEditElement.addTextFieldToMainEntity(getContainer(view), mainEntityType, entityMeta, getSign(), view.getModel(), view, isDbIgnore());
		}
	}

	@Override
	public Control getControl(IFormView view) {
		// Builds a new control on each call. Inside an entry, the entry key is set to the entry's
		// sign.
		TextEdit edit = new TextEdit();
		edit.setKey(getSign());
		edit.setModel(view.getModel());
		edit.setView(view);
		if(getEntry()!=null){
			edit.setEntryKey(getEntry().getSign());
		}
		return edit;
	}

}
