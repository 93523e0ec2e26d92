/*
 * The atomic getAndIncrement gives concurrent callers distinct codes: the first call returns 1000,
 * the next 1001.
 */
package com.calvinix.nattinatasha.karolg;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes that are unique within the process.
 */
final class RequestCodeGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
