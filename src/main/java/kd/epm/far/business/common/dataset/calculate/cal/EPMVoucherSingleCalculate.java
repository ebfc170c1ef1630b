/*
 * Reduces an EPM voucher dataset to a single number by summing the column named by the dataset's
 * value setting. The afterCalculate here replaces the parent's steps for added columns, the join
 * and value rewriting.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.far.calculate.CalculateHelper;

import org.apache.commons.collections.CollectionUtils;

public class EPMVoucherSingleCalculate extends EPMVoucherCalculate {

    public EPMVoucherSingleCalculate(DatasetDto dto, boolean fromPreview) {
        super(dto,fromPreview);
    }

    @Override
    public Object afterCalculate(Object... params) {
        BigDecimal bg = new BigDecimal(0);
        List<LinkedHashMap<String, Object>> res = (List<LinkedHashMap<String, Object>>) params[0];
        // An empty result sums to zero.
        if (CollectionUtils.isEmpty(res)) {
            return bg;
        }
        String value = dto.getValue();
        boolean onlyOneData = res.size() == 1;
        for (Map<String, Object> next : res) {
            Object v = next.get(value);
            if (v == null) {
                continue;
            }
            // A plain or full-width dash counts as zero, e.g. rows of 10, "-" and 5.5 sum to 15.5.
            if (v instanceof String && (v.toString().trim().equals("-") || v.toString().trim().equals("－"))) {
                v = 0;
            }
            if (!CalculateHelper.checkNumber(v.toString())) {
                // A non-numeric cell is returned as it is when it is the only row; with more than
                // one row, the whole result becomes #VALUE!.
                if (onlyOneData) {
                    return v;
                }
                return "#VALUE!";
            }
            bg = bg.add(new BigDecimal(v.toString()));
        }
        return bg;
    }
}
