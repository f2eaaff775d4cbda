/*
 * Runs check-item tasks on one shared, fixed pool of eight daemon threads with an unbounded queue.
 * Submissions therefore queue rather than block or get rejected for capacity.
 */
package kd.data.idi.engine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * 检查项并行执行的线程池，任务在发起请求的上下文中执行
 */
public class IDITaskManager {

    private static final int POOL_SIZE = 8;
    private static final AtomicInteger THREAD_NO = new AtomicInteger(0);
    private static final ExecutorService POOL = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread thread = new Thread(r, "idi-decision-" + THREAD_NO.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    private IDITaskManager() {
    }

    public static void executeDecision(Runnable task, RequestContext requestContext) {
        POOL.execute(() -> {
            // Pool threads are reused, so the caller's request context is copied onto the worker
            // before each task. Any throwable is logged and swallowed, so a failing task never
            // reaches the submitter.
            RequestContext.copyAndSet(requestContext);
            try {
                task.run();
            } catch (Throwable e) {
                SchemaExecutorLogger.error(e);
            }
        });
    }
}
