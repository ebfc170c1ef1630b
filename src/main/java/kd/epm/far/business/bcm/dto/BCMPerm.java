/*
 * Holds one dimension's member permissions as a default level plus exception sets, kept both as
 * member ids and as member numbers. buildPerms fills the id set for one permission level from a
 * JSON value. initNumberSet later translates the id sets into number sets through
 * BCMMemberHelper.getDimMembers. BcmPermService reads these sets to answer permission checks, so
 * initNumberSet must run before any number set is read.
 */
package kd.epm.far.business.bcm.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.far.business.bcm.BCMMemberHelper;
import kd.epm.far.common.common.enums.PermEnum;

import org.apache.commons.collections.CollectionUtils;

public class BCMPerm {
    /**
     * 默认权限类型
     */
    private Integer defaultPerm;

    /**
     * 无权限的成员,默认权限不为无时有效
     */
    private Set<Long> noPermSets;

    /**
     * 有读权限的成员,默认权限为无时有效
     */
    private Set<Long> readPermSets;

    /**
     * 有写权限的成员,默认权限为无时有效
     */
    private Set<Long> writePermSets;

    /****************************成员权限----number**********************************/

    /**
     * 无权限的成员,默认权限不为无时有效
     */
    private Set<String> noPermNumberSets;

    /**
     * 有读权限的成员,默认权限为无时有效
     */
    private Set<String> readPermNumberSets;

    /**
     * 有写权限的成员,默认权限为无时有效
     */
    private Set<String> writePermNumberSets;

    public Integer getDefaultPerm() {
        return defaultPerm;
    }

    public void setDefaultPerm(Integer defaultPerm) {
        this.defaultPerm = defaultPerm;
    }

    public Set<Long> getNoPermSets() {
        return noPermSets;
    }

    public void setNoPermSets(Set<Long> noPermSets) {
        this.noPermSets = noPermSets;
    }

    public Set<Long> getReadPermSets() {
        return readPermSets;
    }

    public void setReadPermSets(Set<Long> readPermSets) {
        this.readPermSets = readPermSets;
    }

    public Set<Long> getWritePermSets() {
        return writePermSets;
    }

    public void setWritePermSets(Set<Long> writePermSets) {
        this.writePermSets = writePermSets;
    }

    public Set<String> getNoPermNumberSets() {
        return noPermNumberSets;
    }

    public void setNoPermNumberSets(Set<String> noPermNumberSets) {
        this.noPermNumberSets = noPermNumberSets;
    }

    public Set<String> getReadPermNumberSets() {
        return readPermNumberSets;
    }

    public void setReadPermNumberSets(Set<String> readPermNumberSets) {
        this.readPermNumberSets = readPermNumberSets;
    }

    public Set<String> getWritePermNumberSets() {
        return writePermNumberSets;
    }

    public void setWritePermNumberSets(Set<String> writePermNumberSets) {
        this.writePermNumberSets = writePermNumberSets;
    }

    /**
     * The value's toString is parsed as a JSON array of longs, so [101,102] gives {101, 102}, and
     * a null value gives an empty set. PermEnum values other than the three handled leave every
     * field unchanged.
     */
    public void buildPerms(PermEnum perm, Object ids) {
        Set<Long> sets = Sets.newHashSetWithExpectedSize(16);
        if (Objects.nonNull(ids)) {
            sets = JSON.parseObject(ids.toString(), new TypeReference<Set<Long>>() {
            });
        }
        switch (perm) {
            case NOPERM:
                setNoPermSets(sets);
                break;
            case READONLY:
                setReadPermSets(sets);
                break;
            case READWRITE:
                setWritePermSets(sets);
                break;
        }
    }

    /**
     * A number set is resolved only while its id set has entries and the number set is still
     * empty, so repeated calls skip the lookup once numbers exist. Any number set still empty is
     * then replaced by an immutable empty set, so later contains calls never meet null, but adding
     * to that set throws.
     */
    public void initNumberSet(Long dimId) {
        if (CollectionUtils.isNotEmpty(noPermSets) && CollectionUtils.isEmpty(noPermNumberSets)) {
            // Members sharing a number collapse into one entry, so this set can be smaller than
            // the id set.
            noPermNumberSets = BCMMemberHelper.getDimMembers(dimId, noPermSets).stream().map(DimMember::getNumber).collect(Collectors.toSet());
        }
        if (CollectionUtils.isNotEmpty(readPermSets) && CollectionUtils.isEmpty(readPermNumberSets)) {
            readPermNumberSets = BCMMemberHelper.getDimMembers(dimId, readPermSets).stream().map(DimMember::getNumber).collect(Collectors.toSet());
        }
        if (CollectionUtils.isNotEmpty(writePermSets) && CollectionUtils.isEmpty(writePermNumberSets)) {
            writePermNumberSets = BCMMemberHelper.getDimMembers(dimId, writePermSets).stream().map(DimMember::getNumber).collect(Collectors.toSet());
        }


        if (CollectionUtils.isEmpty(noPermNumberSets)) {
            noPermNumberSets = Collections.emptySet();
        }
        if (CollectionUtils.isEmpty(readPermNumberSets)) {
            readPermNumberSets = Collections.emptySet();
        }
        if (CollectionUtils.isEmpty(writePermNumberSets)) {
            writePermNumberSets = Collections.emptySet();
        }

    }
}
