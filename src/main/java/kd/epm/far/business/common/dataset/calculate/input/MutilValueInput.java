/*
 * Wraps a dataset record's id, the caller's parameter map (params[0]) and its
 * dimension-to-member-set map (params[1]) into a MutilValueInputDto, with no expression
 * processing.
 */
package kd.epm.far.business.common.dataset.calculate.input;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.common.dataset.calculate.dto.MutilValueInputDto;

public class MutilValueInput extends AbstractInput {
    public MutilValueInputDto create(DynamicObject dataset, Object... params) {
        MutilValueInputDto input = new MutilValueInputDto(dataset.getLong("id"), (Map<String, Object>)params[0], (Map<String, Set<String>>)params[1]);
        return input;
    }
}
