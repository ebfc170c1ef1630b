/*
 * Default-dimension entry row of a template, bound to entity "fidm_template.defmembentry". It
 * turns one dimension/member pair into a single entry row when genDynamicObject builds the
 * template object. It also rebuilds entries from stored rows, reading dimension and member data
 * from the cache.
 */
package kd.epm.far.business.fidm.template.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DefaultDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection, List<DefaultDimensionEntry>, DiscTemplateModel> {
    private static final long serialVersionUID = 1L;

    public DefaultDimensionEntry(DiscTemplateModel template) {
        super(template);
        setDataEntityNumber("fidm_template.defmembentry");
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // The simple object already holds id, plus number, name and entryId where the type
        // declares them; seq and the three default-dimension fields are added below.
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        // The counter starts at 1 in genDynamicObject and is shared across the list, so entries
        // get seq 1, 2, 3 in list order.
        dyna.set("seq", incrementer.getAndIncrement());
        dyna.set("defdimtype", getDimension().getDataEntityNumber());
        // getId assigns a freshly generated id to a dimension or member that has none, so these
        // reads can change them.
        dyna.set("defdimension", getDimension().getId());
        dyna.set("defmemberid", getMember().getId());
        coll.add(dyna);
        return coll;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        return super.isIncludeField(key) ||
                "defdimtype".equals(key) ||
                "defdimension".equals(key) ||
                "defmemberid".equals(key);
    }

    @Override
    public List<DefaultDimensionEntry> loadDynaObject(DynamicObjectCollection dynamicObjects, Supplier<DiscTemplateModel> s) {
        // An empty collection yields an empty list; each row gets a new entry bound to the
        // template the supplier returns.
        List<DefaultDimensionEntry> entries = new ArrayList<>();
        for (DynamicObject o : dynamicObjects) {
            DefaultDimensionEntry entry = new DefaultDimensionEntry(s.get());
            entry.setId(o.getLong("id"));
            entry.setSeq(o.getInt("seq"));
            Dimension d = new Dimension();
            // The dimension is found by the id on the defdimension reference, in the entity that
            // defdimtype names, loading only the listed fields; a null reference throws here.
            DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(o.getDynamicObject("defdimension").get("id"), o.getString("defdimtype"), "id,name,number,membermodel,fieldmapped");
            d.loadSimpleDynamicObject(dyna);
            d.setDataEntityNumber(dyna.getDataEntityType().getName());
            // membermodel names the member entity: it becomes the dimension's member entity number
            // and the entity the member is loaded from.
            String membermodel = dyna.getString("membermodel");
            d.setMemberEntityNumber(membermodel);
            d.setFieldmapped(dyna.getString("fieldmapped"));
            entry.setDimension(d);
            Member m = new Member();
            m.setDimension(d);
            m.setDataEntityNumber(membermodel);
            DynamicObject memberDy = BusinessDataServiceHelper.loadSingleFromCache(o.getLong("defmemberid"), membermodel, "id,name,number");
            m.loadSimpleDynamicObject(memberDy);
            entry.setMember(m);
            entries.add(entry);
        }
        return entries;
    }
}
