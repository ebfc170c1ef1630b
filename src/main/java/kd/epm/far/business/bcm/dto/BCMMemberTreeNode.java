/*
 * Holds one member of a tree with its id, number, name, sort key, leaf flag and child nodes. Each
 * node owns its children list, so a whole subtree hangs from one root node.
 */
package kd.epm.far.business.bcm.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Member node with its children. NotFoundTreeNode is the shared "no such member" value; callers
 * compare against it by identity.
 */
public class BCMMemberTreeNode {
    /**
     * One shared instance with every field at its default: null id, 0 dSeq, not a leaf and an
     * empty children list. Its setters act on this single object, so a change made through it is
     * seen by every caller that holds it.
     */
    public static final BCMMemberTreeNode NotFoundTreeNode = new BCMMemberTreeNode();

    private Long id;
    private String number;
    private String name;
    private int dSeq;
    private boolean leaf;
    /**
     * Starts as an empty list, so getChildren returns null only after setChildren(null). The
     * getter hands out this list itself, so adding to it changes this node.
     */
    private List<BCMMemberTreeNode> children = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getdSeq() {
        return dSeq;
    }

    public void setdSeq(int dSeq) {
        this.dSeq = dSeq;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public List<BCMMemberTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<BCMMemberTreeNode> children) {
        this.children = children;
    }
}
