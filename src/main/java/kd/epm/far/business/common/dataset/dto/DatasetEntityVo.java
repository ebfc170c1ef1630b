/*
 * Groups the three lists saved for a dataset's list view: return fields as calculate entries,
 * joined entities and field renames; DatasetDto carries it as manageVo. Each list is stored by
 * reference exactly as set and is null until a setter runs.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.List;

/**
 * @Description: 保存清单
 */
public class DatasetEntityVo implements Serializable {

    /** 返回字段 */
    private List<DatasetCalculateVo> calculateVos;

    /** 关联实体 */
    private List<DatasetJoinVo> joinVos;

    /** 字段重命名 */
    private List<DatasetRenameVo> renameVos;


    public List<DatasetCalculateVo> getCalculateVos() {
        return calculateVos;
    }

    public void setCalculateVos(List<DatasetCalculateVo> calculateVos) {
        this.calculateVos = calculateVos;
    }

    public List<DatasetJoinVo> getJoinVos() {
        return joinVos;
    }

    public void setJoinVos(List<DatasetJoinVo> joinVos) {
        this.joinVos = joinVos;
    }

    public List<DatasetRenameVo> getRenameVos() {
        return renameVos;
    }

    public void setRenameVos(List<DatasetRenameVo> renameVos) {
        this.renameVos = renameVos;
    }
}
