/*
 * Base for upgrade services called around SQL script execution. Each hook calls an overridable
 * method, upgradeBefore or upgrade, and wraps its result map in UpgradeResult, turning any
 * Throwable into a fail() map instead of throwing. afterExecuteSqlWithResult also consults
 * UpgradeServiceHelper, so a service with a recorded upgrade type runs once per SQL file name.
 * Subclasses override upgrade() and, to enable recording, getUpgradeType().
 */
package kd.epm.far.business.common.upgrade;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.ThrowableHelper;

/**
 * @Description 升级服务
 * <p>
 * Upgrade Service
 */
public abstract class FarUpgradeService implements IUpgradeService {

    /**
     * Keys of the result map built by success() and fail().
     */
    public final static String UR_SUCCESS = "success";
    public final static String UR_LOG = "log";
    public final static String UR_EL = "el";
    public final static String UR_ERRORINFO = "errorInfo";
    /**
     * The logger is created per instance with getClass(), so log lines carry the concrete
     * subclass.
     */
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(true, this.getClass());


    /**
     * 执行sql前的升级
     *
     * @param ver         小版本
     * @param iteration   迭代版本号
     * @param dbKey       数据库Id
     * @param sqlFileName sql文件名，不带后缀
     * @return 升级结果
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Catches Throwable, so Errors are also reported as a failed result rather than
        // propagated.
        try {
            return new UpgradeResult(upgradeBefore());
        } catch (Throwable t) {
            return new UpgradeResult(fail(t));
        }
    }

    /**
     * 执行sql后的升级，异常时返回 fail() 的结果而不是抛出
     * 需要记录的升级类型在同一sql文件下只执行一次
     *
     * @param ver         小版本
     * @param iteration   迭代版本号
     * @param dbKey       数据库Id
     * @param sqlFileName sql文件名，不带后缀
     * @return 升级结果
     */
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try {
            Pair<Long, String> recorded = null;
            String clzName = this.getClass().getSimpleName();
            // Recording needs both the record table with all its columns and a type other than the
            // default. Otherwise recorded stays null, and it is never dereferenced because every
            // later use checks isRecord first.
            boolean isRecord = UpgradeServiceHelper.isExistTableAndField() && !Objects.equals(getUpgradeType(), "default_not_record");
            if (isRecord) {
                recorded = UpgradeServiceHelper.getNameByTypeClz(getUpgradeType(), clzName);
            }
            // 检查同样upgrateService是否执行完成
            // Check whether the same upgrateService is complete
            if (isRecord && Objects.equals(sqlFileName, recorded.p2)) {
                return new UpgradeResult(success());
            }
            UpgradeResult upgradeResult = new UpgradeResult(upgrade());
            // A record is written only after a successful run, so a failed upgrade runs again next
            // time; recorded.p1 is 0 when no row existed, which makes the helper insert rather
            // than update.
            if (isRecord && upgradeResult.isSuccess()) {
                UpgradeServiceHelper.recordInsertOrUpdate(recorded.p1, getUpgradeType(), sqlFileName, clzName);
            }
            return upgradeResult;
        } catch (Throwable t) {
            return new UpgradeResult(fail(t));
        }
    }


    public Map<String, Object> upgradeBefore() {
        return success();
    }

    public Map<String, Object> upgrade() {
        return success();
    }


    protected Map<String, Object> success() {
        Map<String, Object> result = new HashMap<>(16);
        result.put(UR_SUCCESS, true);
        String className = this.getClass().getName();
        // The log text is the fully qualified class name followed directly by "success", and el
        // and errorInfo are left empty.
        result.put(UR_LOG, className + "success");
        result.put(UR_EL, "");
        result.put(UR_ERRORINFO, "");
        return result;
    }


    protected Map<String, Object> fail(Throwable t) {
        Map<String, Object> result = new HashMap<>(16);
        // The full throwable text goes into both log and el, errorInfo holds only the message
        // (which may be null), and the same text is logged at error level.
        String logInfo = String.format("Upgrade error!\n%s", ThrowableHelper.toString(t));
        result.put(UR_SUCCESS, false);
        result.put(UR_LOG, logInfo);
        result.put(UR_EL, ThrowableHelper.toString(t));
        result.put(UR_ERRORINFO, t.getMessage());
        log.error(logInfo);
        return result;
    }

    // =-------------升级相关---------------------

    /**
     * 升级记录的类型
     *
     * @return 默认不记录执行情况，每次都运行
     */
    protected String getUpgradeType() {
        // This value turns recording off in afterExecuteSqlWithResult, so a service that keeps it
        // runs upgrade() every time.
        return "default_not_record";
    }
}
