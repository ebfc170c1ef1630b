/*
 * Recomputes the data of report components and writes the results back into either a Word document
 * or an HTML preview. getValidItems pulls the component objects out of a request's itemList and,
 * unless everything is to be reset, keeps only what the filter helper returns; calc then runs one
 * computation per component on the module-calculate thread pool, waits for all of them, and hands
 * the collected results to the WPS or web replace helper. Progress goes to an optional consumer as
 * shares of a given total.
 */
package kd.epm.far.business.fidm.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.thread.ThreadPoolService;
import kd.epm.far.business.fidm.html.dto.HtmlPreviewNode;
import kd.epm.far.business.fidm.module.calculate.ModuleDataGeneralHelper;
import kd.epm.far.business.fidm.report.dto.ModuleResetInput;
import kd.epm.far.business.fidm.report.dto.ModuleResetResult;
import kd.epm.far.business.fidm.task.dto.TaskMessage;
import kd.epm.far.business.fidm.web.WebModuleResetHelper;
import kd.epm.far.business.fidm.wpsplugin.WpsModuleResetHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

//报告组件数据重置服务
public class ReportModuleResetService {
    protected final static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportModuleResetService.class);

    public static List<JSONObject> getValidItems(JSONObject jsonObject, boolean resetAll) {
        String tips = "";
        JSONArray oldItemArray = jsonObject.getJSONArray("itemList");
        // A missing itemList yields an empty list, and entries that are not JSON objects are
        // dropped before any filtering.
        if (oldItemArray == null) {
            return new ArrayList<>(10);
        }
        List<JSONObject> itemList = new ArrayList<>(oldItemArray.size());
        for (Object item : oldItemArray) {
            if (item instanceof JSONObject) {
                itemList.add((JSONObject) item);
            }
        }
        if (!resetAll) {
            // With resetAll false, an empty result after filtering is a business error rather than
            // a no-op.
            itemList = ModuleDataGeneralHelper.filerErrorModules(itemList);
            if (itemList.size() == 0) {
                tips = ResManager.loadKDString("文档内容没有执行失败或未执行计算的组件，不能做组件数据计算操作。", "AbstractReportPlugin_25", "epm-far-business");
                throw new KDBizException(tips);
            }
        }
        return itemList;
    }

    public static ModuleResetResult calc(ModuleResetInput moduleResetInput, Consumer<TaskMessage> taskConsumer, Double allModuleTaskIns) {
        // 各计算线程并发写入结果
        List<JSONObject> newItemList = Collections.synchronizedList(new ArrayList<>(moduleResetInput.getModuleList().size()));
        //计算执行
        long start = System.currentTimeMillis();
        if (moduleResetInput.getModuleList().size() > 0) {
            // The total progress is split evenly, e.g. 60.0 over 3 components reports 20.0 per
            // finished component; a failing component reports nothing.
            Double moduleTaskIns = allModuleTaskIns / moduleResetInput.getModuleList().size();
            // Each task counts down on both its success and its error path, so await returns once
            // every component has finished or failed.
            CountDownLatch latch = new CountDownLatch(moduleResetInput.getModuleList().size());
            for (JSONObject module : moduleResetInput.getModuleList()) {
                ThreadPoolService.runInModuleCalculateThread(() -> {
                    try {
                        JSONObject moduleResult = ModuleDataGeneralHelper.getData(moduleResetInput.getDmModelId(),
                                moduleResetInput.getChapterId(), moduleResetInput.getDimensionInfos(),
                                moduleResetInput.getModifyName(), module);
                        newItemList.add(moduleResult);
                        if (taskConsumer != null) {
                            taskConsumer.accept(new TaskMessage(moduleTaskIns, ""));
                        }
                        latch.countDown();
                    } catch (Exception e1) {
                        latch.countDown();
                        logger.error("DM ModuleReset ThreadPoolService.runInModuleCalculateThread error", e1);
                    }
                });
            }
            try {
                // If interrupted, waiting stops, the interrupt flag is restored and the reset fails.
                latch.await();
            } catch (InterruptedException e) {
                logger.error("DM ModuleReset ThreadPoolService.runInModuleCalculateThread Interrupted", e);
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }

        } else {
            // With no components the whole progress share is reported at once, so the caller's
            // total still completes.
            if (taskConsumer != null) {
                taskConsumer.accept(new TaskMessage(allModuleTaskIns, ""));
            }
        }
        logger.info(String.format("%s--fidm--ModuleReset--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        //用新的组件替换原数据
        ModuleResetResult result = new ModuleResetResult();
        result.setInput(moduleResetInput);
        result.setModuleList(newItemList);
        // The flag selects the output: a new temporary Word file URL, or an HTML preview tree
        // built from the same result.
        if (moduleResetInput.isResetWord()) {
            String url = WpsModuleResetHelper.replaceData(result);
            result.setNewTempWordUrl(url);
        } else {
            HtmlPreviewNode previewNode = WebModuleResetHelper.replaceData(result);
            result.setPreviewJson(previewNode);
        }
        return result;
    }

}
