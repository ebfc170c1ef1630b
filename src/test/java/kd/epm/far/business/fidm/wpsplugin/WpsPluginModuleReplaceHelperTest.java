/*
 * Runs WpsPluginModuleReplaceHelper.excute twice on the same template and module. In preview mode
 * it returns a temp-file url flagged true. With preview off and a chapter id set, it returns a url
 * under that chapter flagged false. Both outputs must read "Revenue 1,234.50".
 */
package kd.epm.far.business.fidm.wpsplugin;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.chapter.FidmCase;
import kd.epm.far.business.fidm.design.dto.PreviewInput;
import kd.bos.dataentity.Tuple;

public class WpsPluginModuleReplaceHelperTest extends FidmCase {

    @Test
    public void rendersModuleResultsIntoTheirPlaceholders() {
        JSONObject module = JSONObject.parseObject("{id:'9',name:'Rev',type:'1',dataResult:{code:'0000',data:{singleValue:1234.5}}}");
        // The parameters are keyed by the tag name without braces, the same as the template's
        // {{module01}}.
        Map<String, JSONObject> params = Collections.singletonMap("module01", module);
        PreviewInput input = new PreviewInput();
        input.setDocUrl(DisclosureFileHelper.uploadTempFile(new ByteArrayInputStream(docx(null, "Revenue {{module01}}")), "t", ""));
        input.setDocUrlIsTempFile(true);
        input.setModuleList(Collections.singletonList(module));
        input.setFileName("out");
        input.setPreview(true);
        // The consumer ignores each module, and 1.0 is passed as given.
        Tuple<String, Boolean> preview = WpsPluginModuleReplaceHelper.excute(input, params, m -> { }, 1.0);
        assertTrue(preview.item2);
        // In preview, item2 is true and the url is read back as a temp file; 1234.5 renders with
        // grouping and two decimals.
        assertEquals("Revenue 1,234.50", text(file(preview.item1, true)));

        input.setPreview(false);
        input.setChapterId(77L);
        // With preview off, item2 is false and the url embeds chapter id 77 under
        // "/fidm_webpreview/".
        Tuple<String, Boolean> generated = WpsPluginModuleReplaceHelper.excute(input, params, m -> { }, 1.0);
        assertFalse(generated.item2);
        assertTrue(generated.item1.contains("/fidm_webpreview/77/"));
        assertEquals("Revenue 1,234.50", text(file(generated.item1, false)));
    }
}
