/*
 * Sums one chosen column over the result rows into a BigDecimal, and returns zero when there are
 * no rows. A dash placeholder counts as zero. A non-numeric cell is returned as it is when it is
 * the only row; otherwise the whole result becomes "#VALUE!".
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.far.calculate.CalculateHelper;

public class MetadataSingleValueCalculate extends MetadataCalculate {

    public MetadataSingleValueCalculate(DatasetDto dto, boolean fromPreview) {
        super(dto,fromPreview);
    }

    @Override
    public Object afterCalculate(Object... params) {
        List<LinkedHashMap<String,Object>> linkedHashMaps = (List<LinkedHashMap<String,Object>>)params[0];
        // The column key to sum is the DTO's value, and params[0] must be the list of row maps.
        String singlevalSelect = dto.getValue();
        BigDecimal bg = new BigDecimal(0);
        if(CollectionUtils.isEmpty(linkedHashMaps)){
            return bg;
        }
        boolean onlyOneData = linkedHashMaps.size() == 1;
        for (Map<String,Object> next : linkedHashMaps) {
            Object v = next.get(singlevalSelect);
            if (v == null) {
                continue;
            } else if (v instanceof String && (v.toString().trim().equals("-")||v.toString().trim().equals("\uff0d"))) {
                v = 0;
            }
            if(!CalculateHelper.checkNumber(v.toString())){
                // For example, a single row "n/a" returns "n/a", while rows "5" and "n/a" return
                // "#VALUE!".
                if(onlyOneData){
                    return v;
                }
                return "#VALUE!";
            }
            bg = bg.add(new BigDecimal(v.toString()));
        }
        return bg;
    }
}
