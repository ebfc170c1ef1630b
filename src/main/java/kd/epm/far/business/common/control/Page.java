/*
 * Describes a dynamically built form page as lists of areas and dynamic entries, and pushes them
 * into a live form view. updatePage drives the flow. First, bindCtrlMapping runs check, which
 * resolves the entity metadata and hands it to every area and entry element. It then binds the
 * areas, in sort order when any sort is set, and then the entries. Next, addToFront builds their
 * layout controls. Finally, each area's container metadata and each entry's grid columns are sent
 * to the client. Lookup methods search the children by sign, and the page cache can hold a
 * serialized property collection for pages marked unstable.
 */
package kd.epm.far.business.common.control;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.control.entry.DynamicEntry;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.util.ObjectSerialUtil;

public class Page extends PageBasicInfo {

	private static final long serialVersionUID = 1L;
	/**
	 * Binding may run in sort order, but the sort works on a copy, so this list keeps insertion
	 * order.
	 */
	private List<Area> areaList;
	private List<DynamicEntry> entryList;
	private boolean isChangeable;

	private boolean unStable;


	public Page() {
		this.areaList = new ArrayList<>();
		this.entryList = new ArrayList<>();
	}

	public List<Area> getAreaList() {
		return areaList;
	}

	public void addArea(Area area) {
		this.areaList.add(area);
	}

	public void addEntry(DynamicEntry entry) {
		this.entryList.add(entry);
	}

	public boolean isChangeable() {
		return isChangeable;
	}



	public void setChangeable(boolean changeable) {
		isChangeable = changeable;
	}

	public void bulidPage(IFormView view) {

	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = (MainEntityType) view.getModel().getDataEntityType();
		mainEntityType.getProperties();
		// check runs first because it sets the entity metadata that each element uses when it adds
		// fields.
		check(view);
		bindAreaList(view);
		entryList.forEach(entry -> entry.bindCtrlMapping(view));
	}

	private void bindAreaList(IFormView view){
		// Sort order applies only when some area has a non-zero sort. List.sort is stable, so
		// areas with sorts 2, 0, 0 bind as the second, third, then first area. With all sorts
		// zero, insertion order is used.
		boolean useSort = areaList.stream().anyMatch(area -> area.getSort() != 0);
		if (useSort) {
			List<Area> sortedList = new ArrayList<>(areaList);
			sortedList.sort(Comparator.comparingInt(Area::getSort));
			sortedList.forEach(area -> area.bindCtrlMapping(view));
		} else {
			areaList.forEach(area -> area.bindCtrlMapping(view));
		}
	}

	@Override
	public void addToFront() {
		areaList.forEach(area -> area.addToFront());
		entryList.forEach(entry -> entry.addToFront());
	}



	/**
	 * Searches area elements only, with a case-sensitive match; the first match wins, and the
	 * result is null when nothing matches.
	 */
	public Control findControlBySign(IFormView view, String sign) {
		for (Area area : areaList) {
			for (Element ele : area.getElementListList()) {
				if (ele.getSign().equals(sign)) {
					return ele.getControl(view);
				}
			}
		}
		return null;
	}

	/**
	 * Unlike findControlBySign, matching ignores case and entries are searched after areas, so an
	 * area element wins over an entry element with the same sign.
	 */
	public Element findElementBySign(String sign) {
		for (Area area : areaList) {
			for (Element ele : area.getElementListList()) {
				if (ele.getSign().equalsIgnoreCase(sign)) {
					return ele;
				}
			}
		}

		for (DynamicEntry entry : entryList) {
			for (Element ele : entry.getElementListList()) {
				if (ele.getSign().equalsIgnoreCase(sign)) {
					return ele;
				}
			}
		}
		return null;
	}

	public Area findAreaBySign(String sign) {
		for (Area area : areaList) {
			if (area.getSign().equals(sign)) {
				return area;
			}
		}
		return null;
	}

	public DynamicEntry findEntryBySign(String sign) {
		for (DynamicEntry entry : entryList) {
			if (entry.getSign().equals(sign)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Each entry's grid columns go to the client as a map of id and columns before that entry is
	 * refreshed.
	 */
	public void updatePage(IFormView view) {
		bindCtrlMapping(view);
		addToFront();
		areaList.forEach(area -> view.updateControlMetadata(area.getSign(), area.getContainerap().createControl()));

		entryList.forEach(entry -> {
			Map<String, Object> mapEntry = new HashMap<>();
			mapEntry.put("id", entry.getSign());
			mapEntry.put("columns", entry.getEntryAp().createControl().get("columns"));
			final IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
			clientViewProxy.preInvokeControlMethod("entryentity","createGridColumns",
					new Object[]{mapEntry});
			view.updateView(entry.getSign());
		});
	}


	/**
	 * Same flow as the overload above, but createGridColumns is sent to the control keyed by
	 * entityNumber instead of entryentity.
	 */
	public void updatePage(IFormView view, String entityNumber) {
		bindCtrlMapping(view);
		addToFront();
		areaList.forEach(area -> view.updateControlMetadata(area.getSign(), area.getContainerap().createControl()));

		entryList.forEach(entry -> {
			Map<String, Object> mapEntry = new HashMap<>();
			mapEntry.put("id", entry.getSign());
			mapEntry.put("columns", entry.getEntryAp().createControl().get("columns"));
			final IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
			clientViewProxy.preInvokeControlMethod(entityNumber,"createGridColumns", new Object[]{mapEntry});
			view.updateView(entry.getSign());
		});
	}

	/**
	 * An area's own sign is checked before its elements, so an area that shares a sign with one of
	 * its elements wins; entries are not searched.
	 */
	public PageBasicInfo seaechSign(String sign) {
		for (Area area : areaList) {
			if (area.getSign().equals(sign)) {
				return area;
			}
			for (Element ele : area.getElementListList()) {
				if (ele.getSign().equals(sign)) {
					return ele;
				}
			}
		}
		return null;
	}

	/**
	 * Each area element is cleared in three places: the model, its stored value and the page
	 * cache. Entry elements are left untouched.
	 */
	public void clearOldValue(AbstractFormPlugin plugin) {
		for (Area area : areaList) {
			for (Element ele : area.getElementListList()) {
				plugin.getView().getModel().getDataEntity().set(ele.getSign(), null);
				ele.setValue(plugin.getPageCache(), null);
				plugin.getPageCache().put(ele.getSign(), null);
			}
		}

	}

	@Override
	public void check(IFormView view) {
		super.check(view);
		// entityMeta is transient, so after deserialization it is null and is loaded again through
		// a thread cache keyed by page id. The load reads the form metadata by the entity type's
		// name, then that form's entity metadata.
		if(entityMeta==null){
			entityMeta = (EntityMetadata) ThreadCache.get(CacheKey.PrefixString + view.getPageId(), ()->{
				MainEntityType mainType = (MainEntityType)view.getModel().getDataEntityType();
				FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
				EntityMetadata nentityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
				return nentityMeta;
			});
		}
		areaList.forEach(area -> area.getElementListList().forEach(ele-> ele.setEntityMeta(entityMeta)));
		entryList.forEach(entry -> entry.getElementListList().forEach(ele -> ele.setEntityMeta(entityMeta)));
	}

	public boolean isUnStable() {
		return unStable;
	}

	public void setUnStable(boolean unStable) {
		this.unStable = unStable;
	}
	public void cacheMainProp(IPageCache pageCache, DataEntityPropertyCollection properties){
		// Only the first collection is stored; later calls keep it.
		if(this.isUnStable() && pageCache.get("mainProp")==null){
			pageCache.put("mainProp", ObjectSerialUtil.toByteSerialized(properties));
		}
	}

	public DataEntityPropertyCollection getProperties(IPageCache pageCache){
		String pc = pageCache.get("mainProp");
		// Null when nothing is cached.
		if(StringUtils.isNotEmpty(pc)){
			DataEntityPropertyCollection  pro = (DataEntityPropertyCollection)ObjectSerialUtil.deSerializedBytes(pc);
			return pro;
		}
		return null;
	}
	public void rebuildProperties(IFormView view){
		if(this.isUnStable()){
			DataEntityPropertyCollection pro = getProperties(view.getPageCache());
			if(pro!=null){
				// The live collection is emptied and refilled in place, so code that holds it sees
				// the restored properties.
				DataEntityPropertyCollection curpro= view.getModel().getDataEntityType().getProperties();
				curpro.clear();
				curpro.addAll(pro);
			}
		}
	}

}
