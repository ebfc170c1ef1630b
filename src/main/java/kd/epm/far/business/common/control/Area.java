/*
 * Groups page elements under one sign and provides a flex-panel container for their front-end
 * metadata, built on first request. addElement gives each element a back-reference to this area,
 * and bindCtrlMapping and addToFront then pass the call to every element in insertion order.
 * addToFront keeps a per-thread cache keyed by area and element sign, so repeated calls in the
 * same thread add each element's metadata only once.
 */
package kd.epm.far.business.common.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.epm.far.common.common.cache.CacheKey;

/**
 * 区域
 */
public class Area extends PageBasicInfo{

	private static final long serialVersionUID = 1L;
	private List<Element> elementListList = new ArrayList<Element>();
	/**
	 * Transient, so after deserialization it is null and getContainerap builds a new, empty panel
	 * keyed by the sign.
	 */
	private transient ContainerAp containerap;
	private String userDefindSign;
	private int sort;
	
	
	public Area(String sign){
		setSign(sign);
	}
	
	public Area(String sign,int sort){
		this(sign);
		this.sort = sort;
	}
	
	public String getUserDefindSign() {
		return userDefindSign;
	}

	public void setUserDefindSign(String userDefindSign) {
		this.userDefindSign = userDefindSign;
	}

	public List<Element> getElementListList() {
		return elementListList;
	}
	
	/**
	 * The back-reference is set before adding because an element's addToFront and getContainer use
	 * getArea() to find where it belongs.
	 */
	public void addElement(Element element){
		
		element.setArea(this);
		this.elementListList.add(element);
	}
	

	public ContainerAp getContainerap() {
		if(containerap == null){
			FlexPanelAp pageviewpanel = new FlexPanelAp();
			pageviewpanel.setKey(getSign());
			setContainerap(pageviewpanel);
			return pageviewpanel;
		}
		return containerap;
	}
	
	private void setContainerap(ContainerAp containerap) {
		this.containerap = containerap;
	}


	@Override
	public void bindCtrlMapping(IFormView view){
		elementListList.forEach(e->e.bindCtrlMapping(view));
	}

	@Override
	public void addToFront() {
		
		for(Element e:elementListList){
			//同一线程内每个元素只添加一次
			if(!ThreadCache.exists(CacheKey.PrefixString+this.getSign()+"|"+e.getSign()))
			{
				e.addToFront();
				// The mark is written only after addToFront returns, so an element whose call
				// throws is retried later. Example: area "main" and element "amt" give the key
				// prefix + "main|amt"; two elements that share a sign in one area share that key,
				// so only the first is added.
				ThreadCache.put(CacheKey.PrefixString+this.getSign()+"|"+e.getSign(),true);
			}
		}
	}
	
	public int getSort(){
		return sort;
	}
	
}
