/*
 * Produces a comments-only protected copy of a stored Word document. The file at docUrl is read
 * into a document, comment protection is applied, the result is written to memory and uploaded as
 * a temporary file whose URL is returned. On any failure the error is logged and the original
 * docUrl is returned instead.
 */
package kd.epm.far.business.fidm.word.helper;

import com.deepoove.poi.xwpf.NiceXWPFDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.word.MergeDocUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.apache.poi.openxml4j.util.ZipSecureFile;

/**
 * Word保护帮助类
 */
public class WordProtectHelper {

    /**
     * Log output is tagged with MergeDocUtils rather than this class.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(MergeDocUtils.class);

    /**
     * 获取保护Word的文件地址
     *
     * @param docUrl       文档地址
     * @param fileName     文件名
     * @param urlPrefix    地址前缀
     * @return 解析好的文件地址
     */
    public static String getProtectionWordUrl(String docUrl, String fileName, String urlPrefix) {
        try {
            try (InputStream in = DisclosureFileHelper.getFileInputStream(docUrl, true)) {
                // Sets POI's zip inflate-ratio limit to zero, a JVM-wide static setting that
                // affects every later POI read, so highly compressed documents can be opened.
                ZipSecureFile.setMinInflateRatio(0.0D);

                try (NiceXWPFDocument newDoc = new NiceXWPFDocument(in)) {
                    // Restricts editing of the saved document to adding comments.
                    newDoc.enforceCommentsProtection();

                    try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                        newDoc.write(outputStream);
                        // The in-memory bytes are rewrapped as a stream for the upload call.
                        InputStream in2 = new ByteArrayInputStream(outputStream.toByteArray());
                        String url = DisclosureFileHelper.uploadTempFile(in2, fileName, urlPrefix);
                        return url;
                    } catch (Exception e) {
                        throw e;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure in reading, protecting, writing or uploading lands here; it is only
            // logged, and the caller receives the original URL, so the caller can tell failure
            // from success only by comparing the URLs.
            String tips = ResManager.loadKDString("临时文件转换失败。", "WpsFileServiceHelper_1", "epm-far-business", new Object[0]);

            logger.error("dm convert" + tips, ex);
        }
        return docUrl;
    }

}
