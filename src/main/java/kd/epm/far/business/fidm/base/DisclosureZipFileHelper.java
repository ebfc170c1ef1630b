/*
 * Packs files fetched through DisclosureFileHelper into a zip built wholly in memory and uploads
 * it as one temp file. It also does the reverse: it unpacks a temp zip and uploads each matching
 * entry as its own temp file, returning a ZipFileItem per entry. Both directions copy data in
 * 512-byte chunks and log failures. Each failure is then rethrown as a KDBizException carrying
 * only the message. closeStream lets cleanup go on past a stream that fails to close.
 */
package kd.epm.far.business.fidm.base;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.base.dto.ZipFileItem;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.GlobalIdUtil;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public class DisclosureZipFileHelper {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureZipFileHelper.class);
    private static final int BUFFER = 512;
    public static final String Zip_FILE_SUFFIX = ".zip";

    /**
     * Returns the URL of the uploaded zip, or null when no item yielded a readable stream.
     */
    public static String zipFile(String zipfileName, List<ZipFileItem> zipFileItemList, String urlPrefix) {
        if (zipFileItemList == null || zipFileItemList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("压缩文件列表不存在，请检查。", "WpsFileServiceHelper_5", "epm-far-business", new Object[0]));
        }
        if (StringUtils.isEmpty(zipfileName)) {
            // With no name given, a generated global id plus ".zip" becomes the name.
            zipfileName = GlobalIdUtil.genGlobalLongId()+ Zip_FILE_SUFFIX;
        }
        // The name is trimmed and given ".zip" only when ".zip" is absent or sits at index 0. Thus
        // "report" becomes "report.zip" and ".zip" becomes ".zip.zip", while "a.zip.bak" (index 1)
        // is kept as is.
        int docTypeIndex = zipfileName.indexOf(Zip_FILE_SUFFIX);
        if (docTypeIndex <= 0) {
            zipfileName = zipfileName.trim() + Zip_FILE_SUFFIX;
        }
        byte[] buffer = new byte[BUFFER];
        int readLength = 0;
        // Counts entries actually written and decides whether anything is uploaded.
        int exists = 0;
        ByteArrayOutputStream oo = new ByteArrayOutputStream();
        // Declared outside the loop so the outer finally can still reach the last stream opened.
        InputStream inputStream = null;
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(oo)) {

            for (ZipFileItem entry : zipFileItemList) {
                try {
                    inputStream = DisclosureFileHelper.getFileInputStream(entry.getUrl(), entry.isTempFile());
                    // Items with no stream are skipped silently and add no entry.
                    if (inputStream == null) {
                        continue;
                    }
                    // Entry names come from getFileName. A name already used in this archive makes
                    // putNextEntry throw a ZipException, which aborts the whole zip.
                    ZipEntry z = new ZipEntry(entry.getFileName());
                    zipOutputStream.putNextEntry(z);
                    while ((readLength = inputStream.read(buffer, 0, BUFFER)) != -1) {
                        zipOutputStream.write(buffer, 0, readLength);
                    }
                    zipOutputStream.closeEntry();
                    exists++;
                } catch (Exception ex) {
                    logger.error("dm getFileInputStream error", ex);
                    // Rethrowing stops the loop at the first bad item; the outer catch turns it
                    // into a KDBizException.
                    throw ex;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }

        } catch (Exception ex1) {
            logger.error("dm ZipOutputStream error", ex1);
            throw new KDBizException(ex1.getMessage());
        } finally {
            try {
                if (oo != null) {
                    // Closing a ByteArrayOutputStream has no effect, so oo.toByteArray() below
                    // still returns the bytes.
                    oo.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
                logger.error("dm ZipOutputStream close error", ex);
            }
        }

        if (exists > 0) {
            // By this point the try-with-resources has closed zipOutputStream, so the zip's
            // closing records are already in oo.
            InputStream finalInputStream = new ByteArrayInputStream(oo.toByteArray());
            return DisclosureFileHelper.uploadTempFile(finalInputStream, zipfileName, urlPrefix, "");
        }
        return null;
    }

    /**
     * 解压Zip文件
     */
    public static List<ZipFileItem> unzipFile(String tempUrl, List<String> filters, String urlPrefix, String fileType) {
        // Reads the zip at tempUrl entry by entry and skips directories and filtered-out types.
        // Each remaining entry is buffered and uploaded, and its returned URL is recorded. The 100
        // is only an initial capacity.
        List<ZipFileItem> fileItemList = new ArrayList<>(100);
        InputStream fis = null;
        BufferedInputStream bis = null;
        ZipArchiveInputStream inputStream = null;
        try {
            fis = DisclosureFileHelper.getFileInputStream(tempUrl, true);
            bis = new BufferedInputStream(fis);
            inputStream = new ZipArchiveInputStream(bis);

            ZipArchiveEntry entry = null;
            int readLength = 0;
            byte[] buffer = new byte[BUFFER];

            while ((entry = inputStream.getNextZipEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // A null or empty filter list keeps every file. Otherwise the type from
                // getFileType is checked against the filters with TypeUtils.endsWithIgnore.
                if (filters != null && filters.size() > 0) {
                    String curfileType = DisclosureFileHelper.getFileType(entry.getName());
                    if (!TypeUtils.endsWithIgnore(filters, curfileType)) {
                        continue;
                    }
                }

                ByteArrayOutputStream os = null;
                try {
                    os = new ByteArrayOutputStream();
                    // ZipArchiveInputStream.read returns -1 at the end of the current entry, so
                    // this loop copies exactly one entry.
                    while ((readLength = inputStream.read(buffer, 0, BUFFER)) != -1) {
                        os.write(buffer, 0, readLength);
                    }
                    InputStream itemIn = new ByteArrayInputStream(os.toByteArray());

                    String itemUrl = DisclosureFileHelper.uploadTempFile(itemIn, entry.getName(), urlPrefix, fileType, 3600);
                    ZipFileItem zipFileItem = new ZipFileItem();

                    // The name is the full entry path in the archive, including any folder part.
                    zipFileItem.setFileName(entry.getName());
                    zipFileItem.setTempFile(true);
                    zipFileItem.setUrl(itemUrl);
                    fileItemList.add(zipFileItem);
                } finally {
                    if (os != null) {
                        os.close();
                    }
                }
            }
            logger.info("******************unzip finish********************");
        } catch (Exception e) {
            logger.error("unzip file error", e);
            // Any failure discards the partial list. Items already uploaded before the failure are
            // not removed here.
            throw new KDBizException(e.getMessage());

        } finally {
            // Each stream is closed on its own, outermost wrapper first; a failed close is only
            // logged and does not stop the rest.
            closeStream(inputStream);
            closeStream(bis);
            closeStream(fis);

        }
        return fileItemList;
    }
    /**
     * Ignores null and logs an IOException instead of throwing it, so callers can close several
     * streams in a row inside finally.
     */
    private static void closeStream(Closeable closeStream){
        if(closeStream != null){
            try {
                closeStream.close();
            } catch (IOException e) {
                logger.error("closeStream error", e);
            }
        }
    }
}
