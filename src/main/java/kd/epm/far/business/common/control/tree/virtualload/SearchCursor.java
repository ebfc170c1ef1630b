/*
 * Steps back and forth through an ordered list of node ids collected from a search. The cursor
 * starts at -1, so the first next returns element 0. Each move first saves the id it is leaving in
 * prevNodeId, and moving past either end raises a business exception.
 */
package kd.epm.far.business.common.control.tree.virtualload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.epm.far.common.common.MessageConstant;

public class SearchCursor implements Serializable {


    private static final long serialVersionUID = 1L;

    private int cursor = -1;

    private String prevNodeId = "";

    private List<String> searchList = new ArrayList<>();


    public void addSearchItem(String nodeId){

        searchList.add(nodeId);

    }

    public boolean hasNextSearchRecord(){

        return !searchList.isEmpty() && searchList.size()-1 > cursor;
    }

    public boolean hasPrevSearchRecord(){

        // Requires the cursor to be at least 1, so prev is refused while on the first item.
        return cursor > 0;
    }



    public String next(){

        if(hasNextSearchRecord()){
            recordCurrentNode();
            return searchList.get(++cursor);
        }else{
            throw new KDBizException(MessageConstant.getSELECT_LAST());
        }

    }

    public String prev(){

        if(hasPrevSearchRecord()){
            recordCurrentNode();
            return searchList.get(--cursor);
        }else{
            throw new KDBizException(MessageConstant.getSELECT_FIRST());
        }
    }


    private void recordCurrentNode(){

        if(cursor>=0){
            prevNodeId = searchList.get(cursor);
        }

    }

    public String getPrevNodeId() {
        return prevNodeId;
    }

    public void reset(){

        // prevNodeId is left unchanged, so it still holds the last id left before the reset.
        cursor = -1;
        searchList.clear();
    }


}
