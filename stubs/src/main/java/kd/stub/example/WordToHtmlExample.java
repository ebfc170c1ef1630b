// Example, not product code: it plays the host's part (signs a user in on the stand-in, as the host does before a
// form plugin runs) and hands a .docx to the business layer, which turns it into the editor's HTML.
package kd.stub.example;

import java.io.FileInputStream;
import java.io.InputStream;

import kd.bos.context.RequestContext;
import kd.epm.far.business.fidm.html.HtmlConvert;
import kd.epm.far.business.fidm.word.WordConvert;
import kd.epm.far.business.fidm.word.dto.WordRootNode;

public final class WordToHtmlExample {
    /** Prints the editor HTML of each part (body, headers, footers) of the .docx named by the first argument. */
    public static void main(String[] args) throws Exception {
        RequestContext rc = new RequestContext();
        rc.setCurrUserId(1001L);
        rc.setUserName("example");
        RequestContext.set(rc);
        try (InputStream in = new FileInputStream(args[0])) {
            for (WordRootNode rootNode : new WordConvert().fromWord(in)) {
                System.out.println(new HtmlConvert().toHtml(rootNode));
            }
        }
    }
}
