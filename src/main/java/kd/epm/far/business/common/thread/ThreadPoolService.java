/*
 * Runs caller-supplied work on one of four named thread pools, each sized from a system property
 * that defaults to 100. Each runIn method wraps the IRunner so its elapsed time is logged with the
 * thread name, then passes it to doExecute, which submits it with a request context built on the
 * calling thread. Building a pool also records its executor in a shared map. The static block then
 * uses that map to resize a pool when its configuration key changes, so the map must exist before
 * the pools are built.
 */
package kd.epm.far.business.common.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.util.ConfigurationUtil;

public class ThreadPoolService {
    private static final Log log = LogFactory.getLog(ThreadPoolService.class);
    private static final String pool_name_expressioncalculate = "fidm_expression_calculate";
    private static final String pool_name_modulecalculate = "fidm_module_calculate";
    private static final String pool_name_chapterpreview = "fidm_chapter_preview";
    private static final String pool_name_reportgeneral = "fidm_report_general";

    /**
     * Each value is both the core and the maximum size of its pool; Integer.getInteger reads a JVM
     * system property and falls back to 100 when the property is absent or not an integer.
     */
    private static final int pool_ExpressionCalculate_MaxThread = Integer.getInteger("fidm_expression_calculate_pool_maxthread", 100);
    private static final int pool_ModuleCalculate_MaxThread = Integer.getInteger("fidm_module_calculate_pool_maxthread", 100);
    private static final int pool_ChapterPreview_MaxThread = Integer.getInteger("fidm_chapter_preview_pool_maxthread", 100);
    private static final int pool_ReportGeneral_MaxThread = Integer.getInteger("fidm_report_general_pool_maxthread", 100);

    /**
     * Maps pool name to executor and is filled by genThreadPoolExecutor. It must be declared above
     * the pool fields, because static fields initialize in textual order and building a pool
     * writes into this map.
     */
    private static final Map<String, ThreadPoolExecutor> ThreadPoolExecutorHolder = new ConcurrentHashMap<>(16);
    private static final ThreadPool threadPoolExpressionCaclculate = FIDMThreadPool.createCachedExecutorService(pool_name_expressioncalculate, pool_ExpressionCalculate_MaxThread, pool_ExpressionCalculate_MaxThread);
    private static final ThreadPool threadPoolModuleCaclculate = FIDMThreadPool.createCachedExecutorService(pool_name_modulecalculate, pool_ModuleCalculate_MaxThread, pool_ModuleCalculate_MaxThread);
    private static final ThreadPool threadPoolChapterPreview = FIDMThreadPool.createCachedExecutorService(pool_name_chapterpreview, pool_ChapterPreview_MaxThread, pool_ChapterPreview_MaxThread);
    private static final ThreadPool threadPoolReportGeneral = FIDMThreadPool.createCachedExecutorService(pool_name_reportgeneral, pool_ReportGeneral_MaxThread, pool_ReportGeneral_MaxThread);


    // 配置变更时，按新配置调整各线程池的核心线程数
    static {
        // This block runs after the four pool fields, so the map already holds all four executors
        // and one change listener is registered per pool.
        ThreadPoolExecutorHolder.forEach((key, value) -> {
            ConfigurationUtil.observeChange(key + "_pool_maxthread", (changedKey, newValue) -> {
                // The new size is read back from the system property, not from the listener
                // arguments; a missing or non-positive value leaves the pool unchanged.
                Integer newMaxThread = Integer.getInteger(key + "_pool_maxthread");
                if (newMaxThread != null && newMaxThread > 0) {
                    // The maximum is raised first and never lowered, because ThreadPoolExecutor
                    // rejects a core size above the maximum. With maximum 100, a new value of 150
                    // gives maximum 150 and core 150, while 50 keeps maximum 100 and sets core 50.
                    value.setMaximumPoolSize(Math.max(newMaxThread, value.getMaximumPoolSize()));
                    value.setCorePoolSize(newMaxThread);
                    log.info(String.format("--fidm-- threadPool [%s] set core pool size [%d] successfull.", key, newMaxThread));
                }
            });
        });
    }

    /**
     * The context is built here, on the submitting thread, so it copies the caller's client and
     * login IP rather than the worker's.
     */
    private static void doExecute(ThreadPool threadPool, Runnable runner) {
        threadPool.execute(runner, createRequestContext());
    }


    /**
     * Starts from a thread-pool context and copies only the client and login IP from the current
     * thread's context, so it must run where that context is set.
     */
    public static RequestContext createRequestContext() {
        RequestContext copy = RequestContextCreator.createForThreadPool();
        copy.setClient(RequestContext.get().getClient());
        copy.setLoginIP(RequestContext.get().getLoginIP());
        return copy;
    }


    public static void runInExpressionCalculateThread(IRunner runner) {
        doExecute(threadPoolExpressionCaclculate, () -> {
            // The measured time covers only doRun; when doRun throws, no timing line is logged.
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--fidm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    public static void runInModuleCalculateThread(IRunner runner) {
        doExecute(threadPoolModuleCaclculate, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--fidm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    public static void runInChapterPreviewThread(IRunner runner) {
        doExecute(threadPoolChapterPreview, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--fidm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    public static void runInReportGeneralThread(IRunner runner) {
        doExecute(threadPoolReportGeneral, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--fidm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        });
    }

    /**
     * Builds the executors behind the pools and registers each one in ThreadPoolExecutorHolder
     * under its pool name.
     */
    static class FIDMThreadPool {
        private static ThreadPool createCachedExecutorService(String poolName, int coreThread, int maxThread) {
            return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(genThreadPoolExecutor(poolName, coreThread, maxThread)));
        }

        private static ThreadPoolExecutor genThreadPoolExecutor(String poolName, int coreThread, int maxThread) {
            // The queue is unbounded, so ThreadPoolExecutor never starts threads past the core
            // size and extra tasks wait in the queue; this is why the resize listener sets the
            // core size. Threads are named with the pool name, a dash and a counter starting at 1.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(coreThread, maxThread, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new ThreadFactory() {
                private final AtomicInteger atomicInteger = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
                }
            });
            // Core threads may also exit after 30 seconds idle, so a pool with no work holds no
            // threads.
            executor.allowCoreThreadTimeOut(true);
            // A second executor registered under the same name replaces the earlier one in the
            // map.
            ThreadPoolExecutorHolder.put(poolName, executor);
            return executor;
        }
    }
}
