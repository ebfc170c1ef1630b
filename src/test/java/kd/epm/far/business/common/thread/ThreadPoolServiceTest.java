/*
 * Checks that the four ThreadPoolService run methods each run a task on a pool whose thread names
 * begin with that pool's name. Each worker also sees the submitting user's id, 1001, in
 * RequestContext. A second test changes the report pool's max-thread setting up and down, then
 * checks that the pool still runs a task.
 */
package kd.epm.far.business.common.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.util.ConfigurationUtil;
import kd.epm.far.business.FarTestCase;

public class ThreadPoolServiceTest extends FarTestCase {

    @Test
    public void runsTasksOnNamedPoolsUnderTheCallersUser() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // One count per pool, so await returns true only after all four tasks have run; the 10
        // second limit keeps a lost task from hanging the test.
        CountDownLatch done = new CountDownLatch(4);
        IRunner runner = () -> {
            // The trailing "-<digits>" thread index is stripped, so a thread named
            // "fidm_module_calculate-3" is recorded as "fidm_module_calculate:1001".
            seen.add(Thread.currentThread().getName().replaceAll("-\\d+$", "") + ":" + RequestContext.get().getCurrUserId());
            done.countDown();
        };
        ThreadPoolService.runInExpressionCalculateThread(runner);
        ThreadPoolService.runInModuleCalculateThread(runner);
        ThreadPoolService.runInChapterPreviewThread(runner);
        ThreadPoolService.runInReportGeneralThread(runner);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Sorted first because the four tasks can finish in any order.
        assertEquals("[fidm_chapter_preview:1001, fidm_expression_calculate:1001, fidm_module_calculate:1001, fidm_report_general:1001]",
                seen.stream().sorted().collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void resizesPoolWhenItsSettingChanges() throws Exception {
        Consumer<String> resize = n -> ConfigurationUtil.set("fidm_report_general_pool_maxthread", n);
        ThreadPoolService.createRequestContext();
        try {
            resize.accept("150");
            resize.accept("50");
        } finally {
            // Done in finally so the setting goes back to 100 even when a resize throws, and later
            // tests see the same pool size.
            resize.accept("100");
        }
        CountDownLatch done = new CountDownLatch(1);
        // The task must still run after the pool was grown to 150 and shrunk to 50.
        ThreadPoolService.runInReportGeneralThread(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
