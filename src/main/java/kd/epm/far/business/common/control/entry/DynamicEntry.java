/*
 * Groups form elements under one entry key. addElement links each element back to this entry,
 * bindCtrlMapping and addToFront pass the call on to every element in insertion order, and
 * getEntryAp lazily builds the entry's layout metadata keyed by the sign.
 */
package kd.epm.far.business.common.control.entry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.PageBasicInfo;

public class DynamicEntry extends PageBasicInfo{

    private List<Element> elementListList = new ArrayList<>();



    /**
     * Transient, so Java serialization skips it; getEntryAp rebuilds it from the sign whenever it
     * is null.
     */
    private transient EntryAp entryAp;


    public DynamicEntry(String sign) {
        this.setSign(sign);
    }

    public void addElement(Element element){
        elementListList.add(element);
        element.setEntry(this);
    }

    public List<Element> getElementListList() {
        return elementListList;
    }

    public void bindCtrlMapping(IFormView view){
        elementListList.forEach(e -> e.bindCtrlMapping(view));
    }


    public void addToFront(){
        elementListList.forEach(e -> e.addToFront());
    }


    public EntryAp getEntryAp() {
        if(entryAp==null){
            entryAp = new EntryAp();
            entryAp.setKey(getSign());
        }
        return entryAp;
    }
}
