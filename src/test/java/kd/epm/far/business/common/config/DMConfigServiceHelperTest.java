/*
 * Round-trips global disclosure parameters through DMConfigServiceHelper, checking what is stored
 * in fidm_configsetting and what is logged to bos_operationlog. One test covers the open-type
 * parameter FIDM01 and the text parameter FIDM04. The other sets product.version and checks that
 * the GPT parameters stay out of the list.
 */
package kd.epm.far.business.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.FarTestCase;

public class DMConfigServiceHelperTest extends FarTestCase {

    @Test
    public void storesOpenTypeAndRepairsUnsupportedOnes() {
        // With nothing stored, the open type reads back as "3".
        assertEquals("3", DMConfigServiceHelper.getAndCheckOpenWordEnum());
        // Parameters are global: the model id given is ignored.
        assertTrue(DMConfigServiceHelper.save(55L, "FIDM01", "1", ""));
        assertEquals("1", DMConfigServiceHelper.getAndCheckOpenWordEnum());
        assertEquals("金山WPS在线版", DMConfigServiceHelper.getList(0L).get(0).get("configname"));
        DMConfigServiceHelper.repair();
        assertEquals("3", DMConfigServiceHelper.getValueByNumber("FIDM01"));
        assertEquals(1, QueryServiceHelper.query("fidm_configsetting", "id", null).size());
        // Each save is logged with the number and the value.
        assertEquals("FIDM01，1|FIDM01，3", QueryServiceHelper.query("bos_operationlog", "opdescription",
                new QFilter("bizobjid", "=", "fidm_configsetting").toArray()).stream()
                .map(r -> r.getString("opdescription").replaceAll(".*：(.*)，.*", "$1")).collect(Collectors.joining("|")));

        // FIDM04 is passed in the text argument with an empty value, and it is read back through
        // getTextByNumber rather than getValueByNumber.
        DMConfigServiceHelper.save(0L, "FIDM04", "", "{\"prompt\":\"P1\"}");
        assertEquals("{\"prompt\":\"P1\"}", DMConfigServiceHelper.getTextByNumber(0L, "FIDM04"));
    }

    @Test
    public void keepsGptParametersHiddenWithoutLicence() {
        // Keeps the previous product.version so the finally block can restore it, or clear it if
        // it was unset, so later tests do not see "6.0.0".
        String old = System.getProperty("product.version");
        System.setProperty("product.version", "6.0.0");
        try {
            assertFalse(DMConfigServiceHelper.checkGPTParamsExist());
            // Under this version only FIDM01 is listed, and the FIDM04 prompt stays hidden.
            assertEquals(Collections.singletonList("FIDM01"), DMConfigServiceHelper.getList(0L).stream()
                    .map(m -> m.get("number")).collect(Collectors.toList()));
        } finally {
            if (old == null) {
                System.clearProperty("product.version");
            } else {
                System.setProperty("product.version", old);
            }
        }
    }
}
