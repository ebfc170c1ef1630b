/*
 * Computes data for every module of a preview input in parallel on the module calculation thread
 * pool, then waits on a latch until each task has finished. Results go into a synchronized map
 * keyed by each result's "name", and each module that succeeds reports an equal share of the
 * progress. After the first pass, report-section modules that ModuleDataGeneralHelper marks as
 * errors are run again, for at most MaxRestartTimes rounds.
 */
package kd.epm.far.business.fidm.design.preview;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.thread.ThreadPoolService;
import kd.epm.far.business.fidm.design.dto.PreviewInput;
import kd.epm.far.business.fidm.module.calculate.ModuleDataGeneralHelper;
import kd.epm.far.business.fidm.task.dto.TaskMessage;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class DisclosurePreviewModuleHelper {

    protected final static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosurePreviewModuleHelper.class);

    /**
     * Number of retry rounds after the first pass; with 1, the retry loop runs at most once.
     */
    private final static Integer MaxRestartTimes = 1;

    /**
     * A module whose calculation throws is left out of the map, and a later result with the same
     * name overwrites an earlier one.
     */
    public static Map<String, JSONObject> excute(
            PreviewInput reportPreview,
            Consumer<TaskMessage> taskConsumer,
            Double taskAllIns
    ) {
        // 多线程并发写入结果
        Map<String, JSONObject> moduleCalResult = Collections.synchronizedMap(new HashMap<>(reportPreview.getModuleList().size()));
        long start = System.currentTimeMillis();

        if (reportPreview.getModuleList().size() > 0) {
            // Each module's share of the progress: for example, 0.6 over 3 modules gives 0.2 each.
            // Only modules that succeed report their share.
            Double moduleTaskIns = taskAllIns / reportPreview.getModuleList().size();
            // Counted down on both the success and the failure path, so await returns once every
            // task has ended.
            CountDownLatch latch = new CountDownLatch(reportPreview.getModuleList().size());
            for (JSONObject module : reportPreview.getModuleList()) {
                ThreadPoolService.runInModuleCalculateThread(() -> {
                    try {
                        JSONObject moduleResult = ModuleDataGeneralHelper.getData(
                                reportPreview.getDmModelId(),
                                reportPreview.getChapterId(),
                                reportPreview.getDimensionInfos(),
                                reportPreview.getModifyName(),
                                module);

                        moduleCalResult.put(moduleResult.getString("name"), moduleResult);
                        DisclosurePreviewHelper.addProgressIns(taskConsumer, moduleTaskIns);

                        latch.countDown();
                    } catch (Exception ex) {
                        latch.countDown();
                        logger.error("DM ThreadPoolService.runInModuleCalculateThread error", ex);
                    }
                });
            }
            try {
                // If interrupted, the wait ends, the interrupt flag is restored and the preview
                // fails.
                latch.await();
            } catch (InterruptedException e) {
                logger.error("DM ThreadPoolService.runInModuleCalculateThread Interrupted", e);
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        } else {
            // 没有模块
            DisclosurePreviewHelper.addProgressIns(taskConsumer, taskAllIns);
        }

        // The finally block decrements the counter even after an exception or a break, so the loop
        // stops after MaxRestartTimes rounds.
        int restartTimes = MaxRestartTimes;
        while (restartTimes > 0) {
            try {
                List<JSONObject> restartModules = getErrorTask(moduleCalResult);
                logger.info("fidm-errorTaskRestart restartTimes:" + restartTimes + ",restartModules.size=" + restartModules.size());
                // No failed report-section modules means no retry is needed.
                if (restartModules.size() == 0) {
                    break;
                }
                errorTaskRestart(reportPreview, moduleCalResult, restartModules);
            } catch (Exception e) {
                logger.error("fidm-errorTaskRestart error restartTimes:" + restartTimes, e);
            } finally {
                restartTimes--;
            }
        }

        final long end = System.currentTimeMillis();
        logger.info(String.format("%s--fidm--moduledatacreate--spentime-->%dms", Thread.currentThread().getName(), (end - start)));

        return moduleCalResult;
    }

    /**
     * Only REPORT_SECTION and EB_REPORT_SECTION results, with their type compared
     * case-insensitively, are candidates; filerErrorModules then picks the failed ones.
     */
    private static List<JSONObject> getErrorTask(Map<String, JSONObject> buildParams) {
        List<JSONObject> modules = new ArrayList<>(buildParams.size());
        for (Map.Entry<String, JSONObject> moduleTask : buildParams.entrySet()) {
            JSONObject moduleProperties = moduleTask.getValue();
            if (moduleProperties == null) {
                continue;
            }

            if (ModuleEnum.REPORT_SECTION.getType().equalsIgnoreCase(moduleProperties.getString("type"))) {
                modules.add(moduleProperties);
            } else if (ModuleEnum.EB_REPORT_SECTION.getType().equalsIgnoreCase(moduleProperties.getString("type"))) {
                modules.add(moduleProperties);
            }
        }
        return ModuleDataGeneralHelper.filerErrorModules(modules);
    }

    /**
     * Runs the given modules again with the same inputs and replaces their map entries by name,
     * without reporting progress. On interrupt it restores the flag and returns, unlike excute,
     * which throws.
     */
    private static void errorTaskRestart(
            PreviewInput reportPreview,
            Map<String, JSONObject> buildParams,
            List<JSONObject> list) {
        if (list == null || list.size() == 0) {
            return;
        }

        CountDownLatch latch = new CountDownLatch(list.size());
        for (JSONObject module : list) {
            ThreadPoolService.runInModuleCalculateThread(() -> {
                try {
                    JSONObject moduleResult = ModuleDataGeneralHelper.getData(
                            reportPreview.getDmModelId(),
                            reportPreview.getChapterId(),
                            reportPreview.getDimensionInfos(),
                            reportPreview.getModifyName(),
                            module);
                    buildParams.put(moduleResult.getString("name"), moduleResult);

                    latch.countDown();
                } catch (Exception ex) {
                    latch.countDown();
                    logger.error("DM ThreadPoolService.runInModuleCalculateThread restart error", ex);
                }
            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            logger.error("DM ThreadPoolService.runInModuleCalculateThread restart Interrupted", e);
            Thread.currentThread().interrupt();
        }
    }
}
