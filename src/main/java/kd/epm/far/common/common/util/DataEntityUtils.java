package kd.epm.far.common.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;

/**
 * Adds run-time fields to a form's main entity.
 */
public class DataEntityUtils {

    /**
     * Adds a basedata property fieldKey that refers to baseEntityNumber to the main entity (and to
     * the entry row type when the container is an entry grid), and its F7 control to the container.
     */
    public static void addBasedataF7ToMainEntity(Container container, MainEntityType mainType, String fieldKey,
            String baseEntityNumber, IDataModel model, IFormView view) {
        BasedataProp prop = new BasedataProp();
        prop.setName(fieldKey);
        prop.setBaseEntityId(baseEntityNumber);
        addProperty(container, mainType, prop);
        addControl(container, new BasedataEdit(), fieldKey, baseEntityNumber, model, view);
    }

    /**
     * As addBasedataF7ToMainEntity, with a multi-select basedata property and control.
     */
    public static void addMultiBasedataF7ToMainEntity(Container container, MainEntityType mainType, String fieldKey,
            String baseEntityNumber, IDataModel model, IFormView view) {
        MulBasedataProp prop = new MulBasedataProp();
        prop.setName(fieldKey);
        prop.setBaseEntityId(baseEntityNumber);
        addProperty(container, mainType, prop);
        addControl(container, new MulBasedataEdit(), fieldKey, baseEntityNumber, model, view);
    }

    private static void addProperty(Container container, MainEntityType mainType, IDataEntityProperty prop) {
        mainType.addProperty(prop);
        if ((Object) container instanceof EntryGrid) {
            ((EntryProp) mainType.getProperties().get(container.getKey()))._collectionItemPropertyType.addProperty(prop);
        }
    }

    private static void addControl(Container container, BasedataEdit edit, String fieldKey, String baseEntityNumber,
            IDataModel model, IFormView view) {
        edit.setKey(fieldKey);
        edit.setFieldKey(fieldKey);
        edit.setBaseEntityId(baseEntityNumber);
        if ((Object) container instanceof EntryGrid) {
            edit.setEntryKey(container.getKey());
        }
        edit.setModel(model);
        edit.setView(view);
        container.getItems().add(edit);
    }
}
