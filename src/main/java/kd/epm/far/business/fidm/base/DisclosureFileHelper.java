/*
 * Static helpers that move disclosure documents between two stores: the attachment file service,
 * addressed by a stored path, and the temporary file cache, addressed by a temporary URL that
 * expires after a set number of seconds. Uploads pass the name through withFileType, which appends
 * a default extension only when the name has none, and saveAsNew builds a path with a fresh global
 * id under app, form and record. Readers return null for an empty or missing address, and the byte
 * readers log I/O failures and return null. Blank and placeholder Word files are built in memory
 * with POI. URLs can gain a session token or ticket parameter, which getFileInputStream strips
 * again before reading a temp file.
 */
package kd.epm.far.business.fidm.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.epm.far.common.common.util.GlobalIdUtil;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;

/**
 * 披露文件帮助类：附件文件（文件服务，返回存储路径）与临时文件（临时文件缓存，返回临时地址）的上传下载
 */
public class DisclosureFileHelper {
    private static final Log log = LogFactory.getLog(DisclosureFileHelper.class);
    //Word文件类型
    private static final String DOCX = ".docx";
    //临时文件默认有效期（秒）
    private static final int TEMP_TIMEOUT = 7200;
    //文件类型：文件名末尾的“.扩展名”（扩展名含字母）
    private static final Pattern FILE_TYPE = Pattern.compile("\\.(?=[0-9]*[A-Za-z])[A-Za-z0-9]{1,5}$");
    /**
     * DOTALL lets the payload after "base64," span line breaks; group 1 is everything after that
     * comma.
     */
    private static final Pattern BASE64_DATA = Pattern.compile("^data:[^;,]*;base64,(.*)$", Pattern.DOTALL);

    /**
     * 上传客户端文档（Base64）为附件，返回存储路径
     */
    public static String upload(String formId, long pkId, String fileName, String docBytes) {
        // The basic decoder accepts no line breaks or other characters outside the Base64
        // alphabet; bad input throws IllegalArgumentException, which is not caught here.
        byte[] data = Base64.getDecoder().decode(docBytes);
        return saveAsNew(new ByteArrayInputStream(data), DisclosureConstants.APPID, formId, pkId, fileName);
    }

    /**
     * 另存为新的附件文件（Word），返回存储路径
     */
    public static String saveAsNew(InputStream in, String appId, String formId, Object pkId, String fileName) {
        String name = withFileType(fileName, DOCX);
        // Example: form "f1", record 100, name "report" gives "/<appId>/f1/100/<global
        // id>/report.docx"; the global id segment keeps two saves with the same name apart.
        String path = "/" + appId + "/" + formId + "/" + pkId + "/" + GlobalIdUtil.genGlobalLongId() + "/" + name;
        FileService service = FileServiceFactory.getAttachmentFileService();
        return service.upload(path, in);
    }

    /**
     * 临时文件另存为附件文件（WPS保存），返回存储路径
     */
    public static String uploadFile(String tempUrl, String formId, String docId, String fileName) {
        // The address is a temp cache URL, so a trailing token or ticket is stripped before the
        // read; a missing temp file yields null and nothing is uploaded.
        InputStream in = getFileInputStream(tempUrl, true);
        if (in == null) {
            return null;
        }
        // The finally block closes the temp stream even when the upload throws.
        try {
            return saveAsNew(in, DisclosureConstants.APPID, formId, docId, fileName);
        } finally {
            close(in);
        }
    }

    /**
     * 读取文件，地址为空或文件不存在时返回null
     */
    public static InputStream getFileInputStream(String url, boolean isTempFile) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        // Only a token or ticket that is the final query parameter is removed, e.g.
        // "/t/a.docx?access_token=x" becomes "/t/a.docx".
        if (isTempFile) {
            // 去掉addToken/addTicket追加的参数
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .getInputStream(url.replaceAll("[?&](access_token|kd_cs_ticket)=[^&]*$", ""));
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }

    /**
     * Returns null for an empty address, a missing file or a read error, which is logged; the
     * stream is closed in every case.
     */
    public static byte[] getFileBytes(String url, boolean isTempFile) {
        InputStream in = getFileInputStream(url, isTempFile);
        if (in == null) {
            return null;
        }
        try {
            return readAll(in);
        } catch (IOException ex) {
            log.error("dm getFileBytes error:" + url, ex);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * 上传Word临时文件
     */
    public static String uploadTempFile(InputStream in, String fileName, String urlPrefix) {
        // Uses the .docx extension and the 7200-second lifetime as defaults.
        return uploadTempFile(in, fileName, urlPrefix, DOCX, TEMP_TIMEOUT);
    }

    public static String uploadTempFile(InputStream in, String fileName, String urlPrefix, String fileType) {
        return uploadTempFile(in, fileName, urlPrefix, fileType, TEMP_TIMEOUT);
    }

    /**
     * 上传临时文件：文件名无扩展名时补上fileType；返回临时地址（有前缀时加前缀）
     */
    public static String uploadTempFile(InputStream in, String fileName, String urlPrefix, String fileType, int timeout) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // An empty file name becomes a global id plus fileType; a name that already has an
        // extension keeps it.
        String url = cache.saveAsUrl(withFileType(fileName, fileType), in, timeout);
        // A relative cache URL is joined to the prefix with exactly one slash, e.g. prefix "P" or
        // "P/" with "/t/x" gives "P/t/x"; URLs already starting with "http" are left alone.
        if (StringUtils.isNotEmpty(urlPrefix) && !url.startsWith("http")) {
            url = (urlPrefix.endsWith("/") ? urlPrefix : urlPrefix + "/") + (url.startsWith("/") ? url.substring(1) : url);
        }
        return url;
    }

    /**
     * 附件文件复制为Word临时文件
     */
    public static String uploadTempFile(String srcUrl, String urlPrefix, String fileName, boolean isAddToken) {
        // This overload takes urlPrefix before fileName, while the stream overload it calls takes
        // fileName first.
        InputStream in = getFileInputStream(srcUrl, false);
        if (in == null) {
            // A missing source falls back to a blank Word temp file, so the caller still gets a
            // usable URL.
            return uploadEmptyTempFile(fileName, urlPrefix, isAddToken);
        }
        try {
            String url = uploadTempFile(in, fileName, urlPrefix);
            // The token is added after the prefix, so it ends up as the last parameter, the only
            // position getFileInputStream strips.
            return isAddToken ? addToken(url) : url;
        } finally {
            close(in);
        }
    }

    /**
     * 空白Word临时文件
     */
    public static String uploadEmptyTempFile(String fileName, String urlPrefix, boolean isAddToken) {
        // createDocument(null) writes a Word document with no paragraphs.
        String url = uploadTempFile(new ByteArrayInputStream(createDocument(null)), fileName, urlPrefix);
        return isAddToken ? addToken(url) : url;
    }

    /**
     * 组件预览用的Word临时文件：仅含组件占位符（DisclosurePreviewService.modulePreview把组件名设为component01）
     */
    public static String uploadModuleTempFile(String fileName, String urlPrefix) {
        // The placeholder text is wrapped in the bookmark that createDocument adds for it.
        return uploadTempFile(new ByteArrayInputStream(createDocument("{{component01}}")), fileName, urlPrefix);
    }

    public static String getUrlPrefix() {
        return UrlService.getDomainContextUrl();
    }

    /**
     * 地址加会话令牌（无会话时原样返回）
     */
    public static String addToken(String url) {
        // addParam returns the URL unchanged when the session id is empty.
        return addParam(url, "access_token", RequestContext.get().getGlobalSessionId());
    }

    /**
     * 地址加访问票据，供前端直接访问文件
     */
    public static String addTicket(String url) {
        // The ticket is the same global session id as the token, sent under a different parameter
        // name.
        return addParam(url, "kd_cs_ticket", getTicket());
    }

    public static String getTicket() {
        return RequestContext.get().getGlobalSessionId();
    }

    /**
     * 随机文件名：名称_全局id，fileType为空且withDocType时补.docx
     */
    public static String getRandFileName(String fileName, String fileType, boolean withDocType) {
        // Example: "Report" with ".xlsx" gives "Report_<id>.xlsx"; a null name gives "_<id>".
        // fileType is appended as given, so it must carry its own dot.
        String name = (fileName == null ? "" : fileName) + "_" + GlobalIdUtil.genGlobalLongId();
        if (StringUtils.isNotEmpty(fileType)) {
            return name + fileType;
        }
        return withDocType ? name + DOCX : name;
    }

    /**
     * 文件类型（小写，带点，如 .docx），无扩展名时返回空串
     */
    public static String getFileType(String fileName) {
        if (fileName == null) {
            return "";
        }
        Matcher matcher = FILE_TYPE.matcher(fileName);
        // The pattern is anchored at the end and needs a letter after any digits: "A.DOCX" gives
        // ".docx", "a.mp3" gives ".mp3", while "Q1.2023" and "notes" give "".
        return matcher.find() ? matcher.group().toLowerCase() : "";
    }

    public static String getFileNameNotFileType(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Cuts off as many characters as the detected extension has, so case does not matter:
        // "Q1.Report.DOCX" gives "Q1.Report", and "notes" is returned whole.
        return fileName.substring(0, fileName.length() - getFileType(fileName).length());
    }

    /**
     * data:...;base64,xxx 格式的内容转为字节，非该格式时返回null
     */
    public static byte[] base64ConvertToBytes(String data) {
        // Null is treated as empty and surrounding whitespace is trimmed; input without the
        // data-URI prefix returns null.
        Matcher matcher = BASE64_DATA.matcher(data == null ? "" : data.trim());
        if (!matcher.find()) {
            return null;
        }
        try {
            // The MIME decoder skips line breaks and characters outside the alphabet; padding
            // errors still throw and are turned into null.
            return Base64.getMimeDecoder().decode(matcher.group(1));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * 按地址读取文件字节：http(s)地址直接下载，否则视为附件存储路径；失败时返回null
     */
    public static byte[] urlConvertToBytes(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        InputStream in = null;
        try {
            // Only http and https addresses are downloaded directly; any other string is read as
            // an attachment storage path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                URLConnection connection = new URL(url).openConnection();
                // 10-second connect and 30-second read timeouts; a timeout, like any other
                // exception, is logged and returns null.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                in = connection.getInputStream();
            } else {
                in = getFileInputStream(url, false);
            }
            return in == null ? null : readAll(in);
        } catch (Exception ex) {
            log.error("dm urlConvertToBytes error:" + url, ex);
            return null;
        } finally {
            // close accepts null, which covers a failure before the stream was opened.
            close(in);
        }
    }

    private static String withFileType(String fileName, String fileType) {
        // An empty name is replaced by a global id, e.g. "" with ".docx" gives "<id>.docx".
        String name = StringUtils.isEmpty(fileName) ? String.valueOf(GlobalIdUtil.genGlobalLongId()) : fileName;
        // An existing extension is kept even if it differs from fileType: "a.pdf" stays "a.pdf",
        // but "v1.2" becomes "v1.2.docx" because "2" does not count as an extension.
        if (StringUtils.isEmpty(fileType) || StringUtils.isNotEmpty(getFileType(name))) {
            return name;
        }
        return name + fileType;
    }

    private static String addParam(String url, String key, String value) {
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(value)) {
            return url;
        }
        // The value is appended without URL encoding, after "&" if the URL already has a query and
        // after "?" otherwise.
        return url + (url.contains("?") ? "&" : "?") + key + "=" + value;
    }

    private static byte[] createDocument(String text) {
        // try-with-resources closes both the document and the buffer; the bytes are taken after
        // write and before the close.
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (text != null) {
                // 占位符包在书签module01中（modulePreview为组件建的书签），网页预览按书签替换组件
                XWPFParagraph p = doc.createParagraph();
                // The bookmark start and end share id 1, which is how Word pairs them around the
                // placeholder run.
                CTBookmark mark = p.getCTP().addNewBookmarkStart();
                mark.setName("module01");
                mark.setId(BigInteger.ONE);
                p.createRun().setText(text);
                p.getCTP().addNewBookmarkEnd().setId(BigInteger.ONE);
            }
            doc.write(out);
            return out.toByteArray();
        } catch (IOException ex) {
            // Writing to an in-memory buffer is not expected to fail, so the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1; the stream is not closed here, so callers close
     * it.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * Close failures are logged, not rethrown, so they never replace the result the caller already
     * has.
     */
    private static void close(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException ex) {
            log.error("dm close stream error", ex);
        }
    }
}
