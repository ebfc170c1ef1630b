/*
 * Holds the sign, name and display settings shared by the page, its areas and its elements, and is
 * serialized with them. The Style, the entity metadata and the custom style hook are transient, so
 * they come back null after deserialization. Subclasses implement bindCtrlMapping to add runtime
 * properties and addToFront to build layout controls. They can apply the stored settings to a
 * control through setDefaultStyle.
 */
package kd.epm.far.business.common.control;

import java.io.Serializable;
import java.util.HashMap;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;

public abstract class PageBasicInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    protected transient EntityMetadata entityMeta;
	private String sign;
	private String name;
	private HashMap<String, Object> userObject;
	private transient Style style;
	private int fontSize;
	private LocaleString width;
	private LocaleString height;
	private LocaleString labelWidth;
	private String labelDirection;
	private String textAlign;
	private String fieldTextAlign;
	private boolean mustInput = false;
	private boolean showLabel = true;
	private int basedataEditStyle = 0;
	private String lock;
	private int maxLength;
	private String visible;
	protected transient Consumer<ControlAp> customStyle;

	/**
	 * The setters called here are final, so subclass overrides cannot run before the subclass's
	 * own fields are initialised. The defaults are an empty Style, font size 14 and left
	 * alignment.
	 */
	public PageBasicInfo() {
		setStyle(getDefaultStyle());
		setFontSize(14);
		setTextAlign("left");
		userObject = new HashMap<>();
	}

    public EntityMetadata getEntityMeta() {
		return entityMeta;
	}

	public void setEntityMeta(EntityMetadata entityMeta) {
		this.entityMeta = entityMeta;
	}

	public String getTextAlign() {
		return textAlign;
	}

	public final void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}

	public String getFieldTextAlign() {
		// A null or empty value falls back to center.
		if(StringUtils.isEmpty(fieldTextAlign)){
			return "center";
		}
		return fieldTextAlign;
	}

	public void setFieldTextAlign(String fieldTextAlign) {
		this.fieldTextAlign = fieldTextAlign;
	}

	public String getLabelDirection() {
		return labelDirection;
	}

	public void setLabelDirection(String labelDirection) {
		this.labelDirection = labelDirection;
	}

	public int getFontSize() {
		return fontSize;
	}

	public final void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * Backed by a HashMap, so a repeated key replaces the earlier value and a missing key reads as
	 * null.
	 */
	public void addUserObject(String key, Object obj){
		userObject.put(key, obj);
	}

	public Object getUserObject(String key){
		return userObject.get(key);
	}

	public LocaleString getWidth() {
		return width;
	}

	public void setWidth(LocaleString width) {
		this.width = width;
	}

	public LocaleString getHeight() {
		return height;
	}

	public void setHeight(LocaleString height) {
		this.height = height;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public abstract void bindCtrlMapping(IFormView view);

	public abstract void addToFront();

	public Style getStyle() {
		return style;
	}

	public final void setStyle(Style style) {
		this.style = style;
	}

	public String getVisible() { return visible; }

	public void setVisible(String visible) {
		this.visible = visible;
	}

	/**
	 * The length is stored as maxLength.
	 */
	public int getLength() {
		return maxLength;
	}

	public void setLength(int maxLength) {
		this.maxLength = maxLength;
	}

	private Style getDefaultStyle(){
		Style style = new Style();
		return style;
	}

	/**
	 * Copies the stored settings onto a layout control. Height defaults to 40px unless set, and
	 * width is copied only when set. Only FieldAp controls get the field alignment, the label
	 * width (70px by default), the label direction (h unless set), update events and the title
	 * flag. mustInput can only switch the field's must-input on, never off, and needs the
	 * control's field to be attached already. The custom style hook runs last, so it can override
	 * anything set here.
	 */
	public void setDefaultStyle(ControlAp f7Field) {
		f7Field.setTextAlign(getTextAlign());
		f7Field.setHeight(new LocaleString("40px"));
		if(getHeight() != null){
			f7Field.setHeight(getHeight());
		}
		else {
			f7Field.setHeight(new LocaleString("40px"));
		}
		f7Field.setFontSize(getFontSize());
		f7Field.setStyle(getStyle());
		if (getWidth() != null) {
			f7Field.setWidth(getWidth());
		}
		if(FieldAp.class.isAssignableFrom(f7Field.getClass())){
			((FieldAp)f7Field).setFieldTextAlign(getFieldTextAlign());
			((FieldAp)f7Field).setLabelWidth(getLabelWidth());
			((FieldAp)f7Field).setLabelDirection("h");
			((FieldAp)f7Field).setFireUpdEvt(Boolean.TRUE);
			if(getLabelDirection() != null){
				((FieldAp)f7Field).setLabelDirection(getLabelDirection());
			}
			if(isMustInput()){
				((FieldAp)f7Field).getField().setMustInput(true);
			}
			((FieldAp)f7Field).setShowTitle(isShowLabel());
		}
		if(getCustomStyle()!=null){
			getCustomStyle().accept(f7Field);
		}
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	/**
	 * Does nothing here; Page overrides it to resolve and hand out the entity metadata.
	 */
	public void check(IFormView view){

	}

	private boolean isShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	public LocaleString getLabelWidth() {
		if(labelWidth == null){
			return new LocaleString("70px");
		}
		return labelWidth;
	}

	public void setLabelWidth(LocaleString labelWidth) {
		this.labelWidth = labelWidth;
	}

	public Consumer<ControlAp> getCustomStyle() {
		return customStyle;
	}

	public void setCustomStyle(Consumer<ControlAp> customStyle) {
		this.customStyle = customStyle;
	}

	public int getBasedataEditStyle() {
		return basedataEditStyle;
	}

	public void setBasedataEditStyle(int basedataEditStyle) {
		this.basedataEditStyle = basedataEditStyle;
	}

	public String getLock() {
		return lock;
	}

	public void setLock(String lock) {
		this.lock = lock;
	}
}
