/*
 * Hands out increasing long ids from a single counter shared by the whole process.
 */
package kd.fi.ar.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 数据库相关调用
 */
public class DbInvoker {

    /**
     * The start value is the start-up time in milliseconds times 2^20 (1,048,576), and
     * incrementAndGet makes the first id one above it.
     */
    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis() << 20);

    /**
     * 全局唯一的长整型id：毫秒时间左移20位起递增，进程内不重复
     */
    public static long genGlobalLongId() {
        return LAST_ID.incrementAndGet();
    }
}
