/*
 * Tests DisclosureGenerateModuleHelper.resetModuleProperty, which writes a GenerateInputFormular's
 * unit and decimal into a module's number formats. formular builds the input, and its list of
 * types is the module range a module's "type" must belong to. fmt builds a format with unit "1"
 * and two decimals of a given numbertype. The tests check which formats change, and when
 * decimalEnable, an out-of-range type or invalid settings leave the module as it was.
 */
package kd.epm.far.business.fidm.report;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.junit.Test;

import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.fidm.report.dto.GenerateInputFormular;

public class DisclosureGenerateModuleHelperTest extends FarTestCase {

    /**
     * The given types become the module range, so a module is only changed when its "type" is one
     * of them.
     */
    private static GenerateInputFormular formular(String unit, int decimal, boolean decimalEnable, String... types) {
        GenerateInputFormular f = new GenerateInputFormular();
        f.setModuleRange(Arrays.asList(types));
        f.setUnit(unit);
        f.setDecimal(decimal);
        f.setDecimalEnable(decimalEnable);
        return f;
    }

    private static JSONObject fmt(String numbertype) {
        return JSONObject.parseObject("{\"unit\":\"1\",\"decimal\":2,\"numbertype\":\"" + numbertype + "\"}");
    }

    @Test
    public void overridesUnitAndDecimalOfNumberFormatsOnly() {
        JSONObject module = new JSONObject();
        // A type "12" module whose formats differ by numbertype: y1 is "1", y2 is "3" and the axis
        // y2 is "2".
        module.put("type", "12");
        JSONObject dataFormat = new JSONObject();
        dataFormat.put("y1", fmt("1"));
        dataFormat.put("y2", fmt("3"));
        module.put("dataFormat", dataFormat);
        JSONObject axisY2 = new JSONObject();
        axisY2.put("dataFormat", fmt("2"));
        module.put("axis", new JSONObject());
        module.getJSONObject("axis").put("y2", axisY2);

        // Unit "3" and four decimals with decimals enabled; types 12 and 10 are both in range.
        DisclosureGenerateModuleHelper.resetModuleProperty(formular("3", 4, true, "12", "10"), module);

        assertEquals("3", dataFormat.getJSONObject("y1").getString("unit"));
        assertEquals(4, dataFormat.getJSONObject("y1").getIntValue("decimal"));
        // y1 (numbertype "1") and the axis format (numbertype "2") take the new unit, while y2
        // (numbertype "3") keeps unit "1".
        assertEquals("1", dataFormat.getJSONObject("y2").getString("unit"));
        assertEquals("3", axisY2.getJSONObject("dataFormat").getString("unit"));

        // Type "10" keeps its formatting under reportSection.styleData rather than dataFormat.
        JSONObject section = JSONObject.parseObject("{\"type\":\"10\",\"reportSection\":{\"styleData\":{\"unit\":\"1\",\"decimal\":2}}}");
        // With decimalEnable false, only the unit changes to "2" and the decimal stays 2 instead
        // of becoming 0.
        DisclosureGenerateModuleHelper.resetModuleProperty(formular("2", 0, false, "12", "10"), section);
        JSONObject style = section.getJSONObject("reportSection").getJSONObject("styleData");
        assertEquals("2", style.getString("unit"));
        assertEquals(2, style.getIntValue("decimal"));
    }

    @Test
    public void leavesModuleUntouchedOutsideRangeOrWithInvalidSettings() {
        JSONObject pie = JSONObject.parseObject("{\"type\":\"3\",\"dataFormat\":{\"pie\":{\"unit\":\"1\",\"decimal\":2,\"numbertype\":\"1\"}}}");
        String before = pie.toJSONString();
        // The four calls, checked in order: range "1" excludes type 3; decimal 11, unit "9" and
        // unit "0" are each expected to leave the pie unchanged even though type 3 is in range.
        DisclosureGenerateModuleHelper.resetModuleProperty(formular("3", 2, true, "1"), pie);
        DisclosureGenerateModuleHelper.resetModuleProperty(formular("3", 11, true, "3"), pie);
        DisclosureGenerateModuleHelper.resetModuleProperty(formular("9", 2, true, "3"), pie);
        DisclosureGenerateModuleHelper.resetModuleProperty(formular("0", 2, true, "3"), pie);
        assertEquals(before, pie.toJSONString());
    }
}
