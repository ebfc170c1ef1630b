/*
 * Keeps form combo fields in line with their allowed options. buildComboEditValue drops stored
 * comma-separated values that are not in an allowed list. buildComboEdit fills a ComboEdit
 * control's items from a key-to-label map, and for the "groupby" control under a parent view it
 * first removes keys listed in the page cache entry "metanumtype".
 */
package kd.epm.far.business.common.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.far.common.common.util.TypeConversionUtil;

public class ComboEditUtil {

    /**
     * Rewrites the field so only parts found in list remain, each followed by a comma; e.g.
     * "a,b,x" with list [a,b] becomes "a,b,". A blank field is left unchanged, and if nothing
     * matches the field is set to an empty string.
     */
    public static void buildComboEditValue(List<String> list, String key, IDataModel model) {
        String stringValue = TypeConversionUtil.getStringValue(key, model);
        if (StringUtils.isBlank(stringValue)) {
            return;
        }
        String[] split = stringValue.split(",");
        StringBuilder sb = new StringBuilder();
        for (String s : split) {
            // Membership is tested on the untrimmed part, so " a" does not match "a".
            if (!StringUtils.isBlank(s.trim()) && list.contains(s)) {
                sb.append(s).append(",");
            }
        }
        model.setValue(key, sb.toString());
    }

    public static void buildComboEdit(Map<String, String> combos, String comboEditKey, IFormView modelView) {
        // For "groupby", this empty map survives when there is no parent view, no cache entry or
        // no combos. In that case no items are set and the control keeps its earlier items.
        Map<String, String> showCombos = Maps.newLinkedHashMapWithExpectedSize(1);
        if ("groupby".equals(comboEditKey)) {
            if (Objects.nonNull(modelView.getParentView())) {
                String metaNumTypeCache = modelView.getPageCache().get("metanumtype");
                if (kd.bos.util.StringUtils.isNotEmpty(metaNumTypeCache)) {
                    Set<String> metaNumTypeList = (Set<String>) SerializationUtils.fromJsonString(metaNumTypeCache, Set.class);
                    Set<String> finalMetaNumTypeList = metaNumTypeList;
                    if (Objects.nonNull(combos) && combos.size() > 0) {
                        // Collectors.toMap promises no iteration order, so the item order here may
                        // differ from combos.
                        Map<String, String> filterCombos = combos.entrySet().stream().filter(entry -> !finalMetaNumTypeList.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                        showCombos = filterCombos;
                    }
                }
            }
        } else {
            showCombos = combos;
        }
        if (showCombos != null && showCombos.size() > 0) {
            List<ComboItem> items = Lists.newArrayListWithExpectedSize(showCombos.size());
            ComboEdit comboEdit = (ComboEdit) modelView.getControl(comboEditKey);
            if (showCombos == null || showCombos.size() <= 0) {
                comboEdit.setComboItems(items);
                return;
            }
            // Each entry becomes a ComboItem with the map value as its caption and the key as its
            // stored value.
            showCombos.forEach((key, value) -> items.add(new ComboItem(new LocaleString(value), key)));
            comboEdit.setComboItems(items);
        }
    }

}
