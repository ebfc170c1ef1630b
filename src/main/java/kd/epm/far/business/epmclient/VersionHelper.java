/*
 * Resolves client package versions for the current user and reads stored attachments as bytes.
 * getVersion scans the platform's product version list. getEpmClientPackageInfoByVersion queries
 * enabled client records visible to the current user and compares each record's version with the
 * caller's through compareVersion. It then returns either the exact match or one merged entry
 * built by getLatestVersion from all newer records. getFileBytes stands apart and returns a whole
 * stored file, or an empty array when it can't be read; the class holds no state besides its
 * logger.
 */
package kd.epm.far.business.epmclient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.epmclient.dto.EpmClientVersion;

public class VersionHelper {
    /**
     * Used only by getFileBytes, to record read and close failures together with the url involved.
     */
    private static Log log = LogFactory.getLog(VersionHelper.class);

    /**
     * Later matches overwrite earlier ones, so this returns the version of the last entry whose
     * product number starts with "constellation_"; if no entry matches, the fixed default string
     * is returned as is.
     */
    public static String getVersion() {
        List<Version> versions = VersionService.getVersionInfos();
        Iterator<Version> versionIterator = versions.iterator();
        String versionNum = "0.0.000.0";
        while (versionIterator.hasNext()) {
            Version version = versionIterator.next();
            if (version.getProductNumber().startsWith("constellation_")) {
                versionNum = version.getVersion();
            }
        }

        return versionNum;
    }

    /**
     * With isLatest false, returns the first record in descending version order whose normalized
     * version equals the given one, and leaves its full version unset. With isLatest true, keeps
     * every record newer than the given version and returns one merged entry from
     * getLatestVersion. Returns null when no record is visible or nothing qualifies; a null
     * version argument throws at normalization.
     */
    public static EpmClientVersion getEpmClientPackageInfoByVersion(String version, boolean isLatest) {
        /**
         * 根据当前用户查询开启状态的版本信息（白名单包含当前用户或白名单为空）
         * 按版本号倒序排序
         */
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("status", "=", true));
        // A record is visible when its whitelist holds the current user, or when it has no
        // whitelist entry at all.
        qFilters.add(new QFilter("userwhitelist.fbasedataid", "=", RequestContext.get().getCurrUserId())
                .or(new QFilter("userwhitelist.fbasedataid", "is null", null)));
        // The alias lets getString("url") read the attachment's base data url on each row below.
        String selectFields = "id,version,attach.fbasedataid.url url";
        DynamicObjectCollection clientInfos = QueryServiceHelper.query("bcm_epmclient_info",
                selectFields, qFilters.toArray(new QFilter[0]), "version desc");
        if (clientInfos.isEmpty()) {
            // 没有查找到记录则返回空白
            return null;
        }
        // 查找更新文档
        // 记录id查询
        List<Long> ids = (List<Long>) clientInfos.stream()
                .map(x -> x.getLong("id")).collect(Collectors.toList());
        QFilter idsFilter = new QFilter("id", "in", ids);
        // Remarks come from a second query keyed by the ids already found and are matched back
        // through the map below; a record missing from the map gets no remark.
        DynamicObjectCollection remarks = QueryServiceHelper.query("bcm_epmclient_info",
                "id,remark", new QFilter[]{idsFilter});
        Map<Long, String> idToRemarkMap = (Map<Long, String>) remarks.stream()
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("remark")));

        List<EpmClientVersion> epmVersions = new ArrayList<>(16);
        // 默认版本号删除字母、去空格
        version = version.toUpperCase().replace("V", "").trim();
        for (DynamicObject clientInfo : clientInfos) {
            String versionTarget = clientInfo.getString("version").toUpperCase().replace("V", "").trim();
            Long id = clientInfo.getLong("id");
            if (isLatest) {
                // A negative result means the record is newer. Versions that aren't three
                // dot-separated parts compare as 0, so such records are never collected.
                if (compareVersion(version, versionTarget) < 0) {
                    // 本机版本比当前记录低
                    EpmClientVersion epmClientVersion = new EpmClientVersion();
                    epmClientVersion.setVersion(clientInfo.getString("version"));
                    if (idToRemarkMap.containsKey(id)) {
                        epmClientVersion.setRemark(idToRemarkMap.get(id));
                    }
                    epmClientVersion.setUrl(clientInfo.getString("url"));
                    // Set only on this path; for example, 1.2.3 becomes 0001.0002.3000.
                    epmClientVersion.setFullVersion(getFullVersion(versionTarget));
                    // 将合适的版本插入列表
                    epmVersions.add(epmClientVersion);
                }
            } else {
                // This is an exact string match, so 1.2.30 and 1.2.3 don't match here, even though
                // compareVersion pads both third parts to 3000 and treats them as equal.
                if (version.equals(versionTarget)) {
                    // 匹配到指定的版本
                    EpmClientVersion epmClientVersion = new EpmClientVersion();
                    epmClientVersion.setVersion(clientInfo.getString("version"));
                    if (idToRemarkMap.containsKey(id)) {
                        epmClientVersion.setRemark(idToRemarkMap.get(id));
                    }
                    epmClientVersion.setUrl(clientInfo.getString("url"));
                    return epmClientVersion;
                }
            }
        }
        if (isLatest && !epmVersions.isEmpty()) {
            return getLatestVersion(epmVersions);
        }

        // 所有版本号都不高于当前版本号，或未匹配到指定的版本，则返回null
        return null;
    }

    /**
     * Reads the whole file at fileUrl from the attachment file service in 1024-byte chunks. An
     * empty array comes back when the url is null or empty, when the file doesn't exist, or when
     * reading throws an IOException (which is logged), so callers can't tell these cases from an
     * empty file.
     */
    public static byte[] getFileBytes(String fileUrl) {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (StringUtils.isNotEmpty(fileUrl) && fs.exists(fileUrl)) {
            try (BufferedInputStream inStream =
                         new BufferedInputStream(fs.getInputStream(fileUrl))) {

                byte[] buf = new byte[1024];
                int numBytesRead = 0;
                while ((numBytesRead = inStream.read(buf)) != -1) {
                    output.write(buf, 0, numBytesRead);
                }
                return output.toByteArray();
            } catch (IOException e) {
                log.error("download_file failed on URL: " + fileUrl, e);
            } finally {
                if (output.size() == 0) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        log.error("download_file failed on URL: " + fileUrl, e);
                    }
                }
            }
        }

        return new byte[0];
    }

    /**
     * 比较两个版本号的大小
     * <p>
     * 1. ⾜够简单，不涉及9位长度以上的版本号
     * <p>
     * 2. 不合法的版本号可能造成错误的结果
     *
     * @param version1 版本号一
     * @param version2 版本号二
     * @return 版本号比较的结果，两者相等返回0，version1较大返回正数，反之负数。
     * 当version1或version2不是三段时，返回0。
     */
    private static int compareVersion(String version1, String version2) {
        // The dot is escaped because split takes a regex; "1.2" yields two parts and makes the
        // method return 0.
        String[] versionArray1 = version1.split("\\.");
        String[] versionArray2 = version2.split("\\.");

        // 版本号都需三位
        if (versionArray1.length != 3 || versionArray2.length != 3) {
            return 0;
        }

        int diff = 0;

        // 比较前两位
        for (int index = 0; index < 2; index++) {
            // Within each of the first two parts a longer digit string wins, so 9 vs 10 gives -1;
            // equal lengths fall back to character order, so 12 vs 13 gives -1. diff keeps
            // whichever comparison ended the loop.
            if ((diff = versionArray1[index].length() - versionArray2[index].length()) == 0
                    && (diff = versionArray1[index].compareTo(versionArray2[index])) == 0) {
                // 前缀相同，继续比
                continue;
            } else {
                break;
            }
        }

        if (diff == 0) {
            // 比较第三位
            // 从高位向低位补0
            String thirdStr1 = org.apache.commons.lang3.StringUtils.rightPad(versionArray1[2], 4, "0");
            // 从高位向低位补0
            String thirdStr2 = org.apache.commons.lang3.StringUtils.rightPad(versionArray2[2], 4, "0");

            int version1Int = Integer.parseInt(thirdStr1);
            int version2Int = Integer.parseInt(thirdStr2);

            return version1Int - version2Int;
        } else {
            // 返回前缀字符串大小比较的结果
            return diff;
        }
    }

    /**
     * 获得版本包含的所有位数的版本号
     *
     * @param version 缩略版本号
     * @return 每段补足四位的版本号，不足位的补0
     */
    private static String getFullVersion(String version) {
        // Needs at least three parts, or the indexing below throws. It is only reached for records
        // that already passed compareVersion's three-part check.
        String[] versionArray = version.split("\\.");
        // 从高位向低位补0
        String first = org.apache.commons.lang3.StringUtils.leftPad(versionArray[0], 4, "0");
        // 从高位向低位补0
        String second = org.apache.commons.lang3.StringUtils.leftPad(versionArray[1], 4, "0");
        // 从低位向高位补0
        String third = org.apache.commons.lang3.StringUtils.rightPad(versionArray[2], 4, "0");

        return String.format("%s.%s.%s", first, second, third);
    }

    /**
     * 获得列表中的最后一个版本，并合集后续版本更新信息
     */
    private static EpmClientVersion getLatestVersion(List<EpmClientVersion> versions) {
        // The order comes from EpmClientVersion's own comparison, and the last element after
        // sorting is taken as the latest. Each entry's non-empty remark is joined in that order
        // with no separator, and the result replaces the returned entry's own remark. The caller
        // guarantees the list is not empty.
        Collections.sort(versions);
        String remarks = "";
        for (EpmClientVersion version : versions) {
            if (StringUtils.isNotEmpty(version.getRemark())) {
                remarks = remarks.concat(version.getRemark());
            }
        }
        EpmClientVersion latest = versions.get(versions.size() - 1);
        latest.setRemark(remarks);
        return latest;
    }
}
