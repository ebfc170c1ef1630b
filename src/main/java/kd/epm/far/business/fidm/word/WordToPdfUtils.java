/*
 * Converts a stored Word file to PDF through the attachment file service's preview conversion and
 * uploads the result as a temporary .pdf file. getPdfUrl is the entry point and returns the
 * uploaded path. wordToPdf does the conversion and throws a localized KDBizException when no
 * stream comes back.
 */
package kd.epm.far.business.fidm.word;

import java.io.InputStream;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;

public class WordToPdfUtils {

	private static final Log log = LogFactory.getLog(WordToPdfUtils.class);


	public static String getPdfUrl(String docUrl, String fileName, String urlPrefix){
		// The forced ".doc" suffix sends wordToPdf down the preview branch, e.g. "report" becomes
		// "report.doc".
		String docFileName = fileName + ".doc";
		log.info("wordToPdf docUrl : "+docUrl);

		// An empty docUrl is returned unchanged, with no conversion or upload.
		if(StringUtils.isEmpty(docUrl))
			return docUrl;

		try {
			InputStream pdfInputStream = wordToPdf(docUrl,docFileName);

			String path = DisclosureFileHelper.uploadTempFile(pdfInputStream, fileName, urlPrefix, ".pdf");
			log.info("wordToPdf path : "+path);

			return path;

		} catch (KDBizException kdBizException){
			throw kdBizException;
		}
		catch (Exception ex) {
			log.error("dm getPdfUrl error", ex);
			throw new KDBizException(ResManager.loadKDString("文件生成失败，请联系管理员。", "WordToPdfUtils_0", "epm-far-business"));
		}
  

	}

	private static InputStream wordToPdf(String path, String filename){
		log.info("path:" + path + ",filename:" + filename);
		InputStream in = null;
		if (!StringUtils.isEmpty(filename) && !StringUtils.isEmpty(path)){
			// Text after the last dot; a name without a dot yields the whole name, since
			// lastIndexOf returns -1 and -1 + 1 is 0.
			String subfix = filename.substring(filename.lastIndexOf('.')+1);
			FileService service = FileServiceFactory.getAttachmentFileService();
			if("doc".equalsIgnoreCase(subfix) || "docx".equalsIgnoreCase(subfix)){
				try{
					Map<String, Object> preview = service.preview(filename, path, RequestContext.get().getUserAgent());
					String status = (String) preview.get(PreviewParams.STATUS.getEnumName());
					// Only PDF_SUCCESS and NOT_NEED_CHANGE supply a stream; ERROR, XLSX_SUCCESS or
					// any other status leaves in null and ends in the exception below.
					if (PreviewParams.ERROR.getEnumName().equals(status)
							|| PreviewParams.XLSX_SUCCESS.getEnumName().equals(status)) {
					}
					else if (PreviewParams.PDF_SUCCESS.getEnumName().equals(status)
							|| PreviewParams.NOT_NEED_CHANGE.getEnumName().equals(status)) {
						in = (InputStream) preview.get(PreviewParams.RESULT.getEnumName());
					}
					
				}catch(Exception ex){
					// Any preview failure becomes this exception, with the original not attached.
					throw new KDBizException(ResManager.loadKDString("生成PDF文件失败，请检查预览服务是否可用。", "WordToPdfUtils_1", "epm-far-business"));
				}		
			}else{
				in = service.getInputStream(path);
			}

		}
		
		if (in == null){
			throw new KDBizException(ResManager.loadKDString("生成PDF文件失败，请检查预览服务是否可用。", "WordToPdfUtils_1", "epm-far-business"));
		}

		return in;
	}
}
