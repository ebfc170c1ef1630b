/*
 * Reads budget models through EbServiceHelper, EBDimensionHelper, EBDataReader and
 * EBReportsectionReader, using the model that ebModel seeds. The tests cover datasets, dimensions
 * in sequence order, member ranges, batch member lookup and its error, and summed fact data. They
 * also run a report section whose output is an Excel workbook in the temp file cache. source and
 * ids come from SourceModelCase and give the model id and the seeded record ids.
 */
package kd.epm.far.business.eb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.bcm.SourceModelCase;
import kd.epm.far.business.eb.dto.EbDim;
import kd.epm.far.business.eb.dto.EbMember;
import kd.epm.far.business.eb.dto.EbRptSectionExecParam;
import kd.epm.far.common.common.enums.RangeEnum;

public class EbServiceHelperTest extends SourceModelCase {

    @Test
    public void readsBudgetDatasetsDimensionsMembersAndData() {
        ebModel();
        // E01/A01 gets two facts, 4 and 6, so a read over that cell must sum them to 10.
        save("eb_stub_fact", "model", "B1", "dataset", "DS1", "Entity", "E01", "Account", "A01", "FMONEY", new BigDecimal("4"));
        save("eb_stub_fact", "model", "B1", "dataset", "DS1", "Entity", "E01", "Account", "A01", "FMONEY", new BigDecimal("6"));
        save("eb_stub_fact", "model", "B1", "dataset", "DS1", "Entity", "E02", "Account", "A01", "FMONEY", new BigDecimal("1"));
        assertEquals("DS1", EbServiceHelper.getDataset("B1").get(0).getNumber());
        List<EbDim> dims = EbServiceHelper.getDim(source, "DS1");
        // Dimensions come back in the model's sequence order, and Entity is first.
        assertEquals(Arrays.asList("Entity", "BudgetPeriod", "Version", "Account"), dims.stream().map(EbDim::getNumber).collect(Collectors.toList()));
        assertEquals(ids.get("dim:Entity"), dims.get(0).getId());
        assertEquals("epm_entitymembertree", dims.get(0).getMemberModel());
        // Range VALUE_20 under E00 returns E01 and E02.
        List<EbMember> kids = EbServiceHelper.getMember("B1", "DS1", "Entity", "E00", RangeEnum.VALUE_20);
        assertEquals(Arrays.asList("E01", "E02"), kids.stream().map(EbMember::getNumber).collect(Collectors.toList()));

        Map<String, String> m = new HashMap<>();
        m.put("dimNumber", "Account");
        m.put("memberNumber", "A00");
        m.put("range", "50");
        // Range "50" under A00 returns three members.
        assertEquals(3, EbServiceHelper.batchGetMembers("B1", "DS1", Collections.singletonList(m)).getResult().get(0).size());
        m.put("memberNumber", "A99");
        try {
            EbServiceHelper.batchGetMembers("B1", "DS1", Collections.singletonList(m));
            throw new AssertionError("unknown member accepted");
        } catch (KDBizException e) {
            // An unknown member fails the whole batch with a KDBizException that names the member.
            assertEquals("Member A99 not found", e.getMessage());
        }

        Map<String, List<String>> query = new HashMap<>();
        query.put("Entity", Arrays.asList("E01", "E02"));
        query.put("Account", Collections.singletonList("A01"));
        // The method name getReslut is spelled as shown. The result holds three elements, and
        // element 1 carries the E01/A01 total 4 + 6 = 10 in its first cell.
        LinkedList<Object> data = (LinkedList<Object>) EbServiceHelper.getReslut("B1", "DS1", query);
        assertEquals(3, data.size());
        assertEquals(new BigDecimal("10"), ((Object[]) data.get(1))[0]);

        assertEquals("E01 name", EBDimensionHelper.findMemberByNumber(source, "Entity", "E01").getName());
        // Looks up by id within the account member tree.
        assertEquals("A02", EBDimensionHelper.getDimMemberById(source, "epm_accountmembertree", ids.get("A02")).getNumber());
        assertEquals("B1", EBDataReader.getModel(source).getString("number"));
        assertTrue(EBDimensionHelper.getDimSortKey(source).containsValue("Version"));
    }

    @Test
    public void runsBudgetReportSection() throws Exception {
        ebModel();
        save("eb_stub_fact", "model", "B1", "dataset", "DS1", "Entity", "E02", "Account", "A01", "Version", "V1", "FMONEY", new BigDecimal("8"));
        // The dataset ebModel created is the only eb_dataset row.
        long ds = QueryServiceHelper.queryOne("eb_dataset", "id", null).getLong("id");
        long tpl = save("eb_templateentity", "number", "RT", "name", "Rpt", "dataset", ds).getLong("id");
        // Version is a parameter dimension, E01 and E02 are the rows, and A01 is the only column.
        long sec = save("eb_rptsection", "model", source, "number", "S1", "name", "Section", "template", tpl, "paramdims", "Version",
                "rowdim", "Entity", "rowmembers", "E01,E02", "coldim", "Account", "colmembers", "A01").getLong("id");
        // Follows section, then template, then dataset, back to DS1.
        assertEquals("DS1", EBReportsectionReader.getRptTemplate(EBReportsectionReader.getRptsection(sec, true).getLong("template.id")).getString("dataset.number"));
        assertTrue(EbServiceHelper.getRefDimParams(Collections.singletonList(sec)).contains("Version"));
        EbRptSectionExecParam param = new EbRptSectionExecParam();
        param.setModelId(source);
        param.setRptSectionId(sec);
        // The section result is a temp file URL, opened below as a workbook.
        String url = EbServiceHelper.execRptSection(param).getTablesUrl();
        try (XSSFWorkbook wb = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            Sheet sh = wb.getSheetAt(0);
            // Row index 2 holds E02's name and its value 8; E01 has no fact in this test.
            assertEquals("E02 name", sh.getRow(2).getCell(0).getStringCellValue());
            assertEquals(8d, sh.getRow(2).getCell(1).getNumericCellValue(), 0);
        }
        param.setRptSectionId(sec + 1);
        // An unknown section id is reported as a global error text, not thrown.
        assertEquals("Report section " + (sec + 1) + " not found", EbServiceHelper.execRptSection(param).getGlobalError());
    }

    @Test
    public void memberIdOutsideTheModelIsNotFound() {
        ebModel();
        // E01's id belongs to the entity tree, so a lookup in the account tree returns null.
        assertNull(EBDimensionHelper.getDimMemberById(source, "epm_accountmembertree", ids.get("E01")));
    }

    @Test
    public void budgetDimensionsKeepTheirSequenceOrderPastNine() {
        ebModel();
        // Sequences 9 and 10 would sort as "10" before "9" if compared as strings, so the order
        // only holds if dseq is compared as a number.
        for (String[] d : new String[][]{{"Version", "9"}, {"Account", "10"}}) {
            DynamicObject dim = BusinessDataServiceHelper.loadSingle(ids.get("dim:" + d[0]), "epm_dimension");
            dim.set("dseq", Integer.parseInt(d[1]));
            SaveServiceHelper.save(new DynamicObject[]{dim});
        }
        // The map's key order must follow dseq.
        assertEquals(Arrays.asList("Entity", "BudgetPeriod", "Version", "Account"),
                new ArrayList<>(EBDimensionHelper.getBudgetDyoByModelId(source, "DS1", "").keySet()));
    }
}
