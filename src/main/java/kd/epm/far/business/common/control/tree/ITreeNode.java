/*
 * Contract for serializable tree nodes; the default methods add id lookup, a leaf test and a
 * depth-limited pre-order walk, all built only on getId and getChildren.
 */
package kd.epm.far.business.common.control.tree;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

public interface ITreeNode<T> extends Serializable {


    String getId();

    String getName();

    T getData();

    ITreeNode<T> getParent();

    void setParent(ITreeNode<T> parent);

    List<ITreeNode<T>> getChildren();

    void addChild(ITreeNode<T> child);

    boolean removeChild(ITreeNode<T> child);

    boolean removeAll();

    boolean addAllChild(List<ITreeNode<T>> children);

    boolean isOpened();

    void SetIsOpened(boolean isOpened);


    /**
     * Depth-first search comparing ids case-insensitively. maxLevel 0 checks only this node, 1
     * also its direct children, and so on; the first match wins, otherwise null.
     */
    default ITreeNode<T> getTreeNode(String id, int maxLevel){

        if(this.getId().equalsIgnoreCase(id)){
            return this;
        }else{
            if(maxLevel>0 && this.getChildren()!=null){
                for(ITreeNode<T> child : this.getChildren()){
                    ITreeNode<T> node = child.getTreeNode(id,maxLevel-1);
                    if(node!=null){
                        return node;
                    }

                }
            }

        }

        return null;
    }

    default boolean isLeaf(){

        return this.getChildren()==null || this.getChildren().size()==0;
    }

    /**
     * Visits this node before its children. With maxLevel 1 the callback runs on this node and
     * each direct child but not on grandchildren.
     */
    default void iterate(int maxLevel, Consumer<ITreeNode<T>> callback) {
        callback.accept(this);
        if (maxLevel > 0 && this.getChildren() != null) {
            for (ITreeNode<T> child : this.getChildren()) {
                child.iterate(maxLevel - 1, callback);
            }
        }
    }




}
