/*
 * Decides whether a dimension member is permitted, by id or by number, and builds a query filter
 * for the same rule. The constructor loads the BCMPerm once, and only when both ids pass
 * LongUtil.isvalidLong. Each check first returns early for a model admin via BCMDataReader.isAdmin
 * and then requires the loaded permission object. It applies that object as an allow list when the
 * default is NOPERM and as a deny list otherwise.
 */
package kd.epm.far.business.bcm.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.bcm.BCMDataReader;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.common.common.enums.PermEnum;
import kd.epm.far.common.common.util.LongUtil;

public class BcmPermService {

    private Long modelId;

    private Long dimId;

    private BCMPerm perm;

    public BcmPermService(Long modelId, Long dimId) {
        this.modelId = modelId;
        this.dimId = dimId;

        if (LongUtil.isvalidLong(modelId) && LongUtil.isvalidLong(dimId)) {
            this.perm = BCMMsServiceHelper.getMemberPerm(modelId, dimId);
        }
    }

    /**
     * Throws when the constructor skipped loading because an id was invalid, or when the lookup
     * returned null.
     */
    private void checkPermExist() {
        if (Objects.isNull(perm)) {
            throw new KDBizException(ResManager.loadKDString("权限信息获取失败,请检查来源体系。", "BcmPermService_0", "epm-far-business", new Object[0]));
        }
    }

    public Long getDimId() {
        return dimId;
    }

    public BCMPerm getPerm() {
        return perm;
    }

    /**
     * 判断成员权限，id形式
     */
    public boolean hasPerm(Long memberId) {
        boolean isCmAdmin=BCMDataReader.isAdmin(modelId);
        if(isCmAdmin){return Boolean.TRUE;}
        checkPermExist();
        // With default NOPERM only members listed for read or write pass; otherwise every member
        // passes except those in the no-permission set. For example, with default NOPERM and read
        // set {5}, member 5 gives true and member 6 gives false.
        if (Objects.equals(PermEnum.NOPERM.getValue(), perm.getDefaultPerm())) {
            return perm.getReadPermSets().contains(memberId) || perm.getWritePermSets().contains(memberId);
        }
        return !perm.getNoPermSets().contains(memberId);
    }

    /**
     * 判断成员权限，number形式
     */
    public boolean hasPerm(String number) {
        boolean isCmAdmin=BCMDataReader.isAdmin(modelId);
        if(isCmAdmin){return Boolean.TRUE;}
        checkPermExist();
        // Converts the id sets to numbers on demand; the lookup runs only while a number set is
        // empty.
        perm.initNumberSet(dimId);
        if (Objects.equals(PermEnum.NOPERM.getValue(), perm.getDefaultPerm())) {
            return perm.getReadPermNumberSets().contains(number) || perm.getWritePermNumberSets().contains(number);
        }
        return !perm.getNoPermNumberSets().contains(number);
    }

    public QFilter getPermQFilter(String property) {


        boolean isCmAdmin=BCMDataReader.isAdmin(modelId);
        if(isCmAdmin){return new QFilter("1", "=", 1);}

        checkPermExist();
        if (Objects.equals(PermEnum.NOPERM.getValue(), perm.getDefaultPerm())) {
            List<Long> ids = new ArrayList<>(perm.getReadPermSets().size() + perm.getWritePermSets().size());
            if (perm.getReadPermSets().size() > 0) {
                ids.addAll(perm.getReadPermSets());
            }
            if (perm.getWritePermSets().size() > 0) {
                ids.addAll(perm.getWritePermSets());
            }

            // If both sets are empty, the in filter receives an empty list.
            return new QFilter(property, "in", ids);
        } else {
            List<Long> ids = new ArrayList<>(perm.getNoPermSets().size());
            if (perm.getNoPermSets().size() > 0) {
                ids.addAll(perm.getNoPermSets());
            }

            if (ids.size()>0){
                return new QFilter(property, "not in", ids);
            }
        }
        // Reached only when the deny list is empty. Null here means no restriction, so callers
        // must check for it before combining filters.
        return null;
    }
}
