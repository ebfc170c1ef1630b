/*
 * Maps a parameter dimension entry to and from rows of the template's parameter-member entry
 * entity. Writing builds a one-row collection under the given parent, takes the row's sequence
 * from a shared counter and stores the dimension's entity number and id. Loading walks the stored
 * rows and rebuilds each entry against the model the supplier returns. For each row it reads the
 * referenced dimension from cache to restore its entity numbers and field mapping.
 */
package kd.epm.far.business.fidm.template.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParamDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection,List<ParamDimensionEntry>,DiscTemplateModel>{

	private static final long serialVersionUID = 1L;

	public ParamDimensionEntry(DiscTemplateModel template) {
		super(template);
		setDataEntityNumber("fidm_template.parammembentry");
	}

	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		DynamicObject dyna = convert2SimpleDynamicObject();
		DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(),parent);
		// getAndIncrement stamps the current counter value and advances it, e.g. a counter at 3
		// gives this row seq 3 and leaves 4 for the next entry sharing the incrementer.
		dyna.set("seq", incrementer.getAndIncrement());
		dyna.set("paramdimtype", getDimension().getDataEntityNumber());
		dyna.set("paramdimension", getDimension().getId());
		coll.add(dyna);
		return coll;
	}

	@Override
	public List<ParamDimensionEntry> loadDynaObject(DynamicObjectCollection dynaObjects,Supplier<DiscTemplateModel> supplier) {
		List<ParamDimensionEntry> entries = new ArrayList<>();
		for (DynamicObject row : dynaObjects) {
			ParamDimensionEntry entry = new ParamDimensionEntry(supplier.get());
			entry.setId(row.getLong("id"));
			entry.setSeq(row.getInt("seq"));
			// dimension
			Dimension dimension = new Dimension();
			// Loads the dimension by the stored id under the entity type named in paramdimtype,
			// fetching only the fields the steps below read.
			DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(row.getDynamicObject("paramdimension").get("id"),row.getString("paramdimtype"),	"id,name,number,membermodel,fieldmapped");
			dimension.loadSimpleDynamicObject(dyna);
			// 维度实体编码
			dimension.setDataEntityNumber(dyna.getDataEntityType().getName());
			// 成员实体编码
			String membermodel = dyna.getString("membermodel");
			dimension.setMemberEntityNumber(membermodel);
			dimension.setFieldmapped(dyna.getString("fieldmapped"));
			entry.setDimension(dimension);
			entries.add(entry);
		}
		return entries;
	}

	@Override
	protected boolean isIncludeField(Object key) {
		return super.isIncludeField(key) || "paramdimtype".equals(key) || "paramdimension".equals(key);
	}

}
