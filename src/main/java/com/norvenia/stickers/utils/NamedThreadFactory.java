/*
 * Thread factory whose thread names combine the given prefix, a pool number from a counter shared
 * by all instances, and a per-instance running thread number.
 */
package com.norvenia.stickers.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.CommonHelpers;

public class NamedThreadFactory implements ThreadFactory {
    public static final AtomicInteger poolCounter = new AtomicInteger(1);
    public final AtomicInteger threadCounter = new AtomicInteger(1);
    public final ThreadGroup group;
    public final String namePrefix;

    public NamedThreadFactory(String prefix) {
        SecurityManager s = System.getSecurityManager();
        group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        namePrefix = CommonHelpers.newStringBuilder(prefix, "-pl").append(poolCounter.getAndIncrement()).toString();
    }

    @Override
    public Thread newThread(Runnable r) {
        // Stack size 0 leaves the size to the platform. Daemon status and priority inherited from
        // the creating thread are reset, so each thread is non-daemon at normal priority.
        Thread t = new Thread(group, r, namePrefix + threadCounter.getAndIncrement(), 0);
        if (t.isDaemon()) t.setDaemon(false);
        if (t.getPriority() != Thread.NORM_PRIORITY) t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
