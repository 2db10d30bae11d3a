/*
 * Extends ThreadPoolExecutor so that worker threads get names, exceptions thrown by plain Runnable
 * tasks go to a supplied handler instead of ending the worker, and the pool is shut down when the
 * JVM exits. execute and both Runnable submit overloads wrap tasks in AbortRunnable. The
 * constructor registers a shutdown hook, and terminated removes it again. createCached and
 * createSingle are ready-made configurations.
 */
package uk.co.norrotec.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool extends ThreadPoolExecutor
{
    private final String name;
    private final Thread.UncaughtExceptionHandler exceptionHandler;
    private final Thread shutdownHook;
    
    /**
     * Delegates creation to the default factory and only renames the thread: name io and thread id
     * 17 give io-17.
     */
    private static class NamedThreadFactory implements ThreadFactory
    {
        private final String name;
        private final ThreadFactory factory;
        
        private NamedThreadFactory (String name)
        {
            this.name = name;
            factory = Executors.defaultThreadFactory ();
        }
        
        @Override public Thread newThread (Runnable r)
        {
            Thread t;
            
            t = factory.newThread (r);
            t.setName (name + "-" + t.getId ());
            return t;
        }
    }
    
    public ThreadPool (
        int corePoolSize,
        int maximumPoolSize,
        long keepAliveTime,
        TimeUnit unit,
        BlockingQueue <Runnable> workQueue,
        String name,
        Thread.UncaughtExceptionHandler exceptionHandler)
    {
        super (corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, 
            new NamedThreadFactory (name));
        this.name = name;
        this.exceptionHandler = exceptionHandler;
        // On JVM exit the hook interrupts running tasks with shutdownNow and waits up to ten
        // seconds; any failure is ignored because the exit goes ahead anyway.
        shutdownHook = new Thread (new Runnable ()
            {
                @Override public void run ()
                {
                    try {
                        shutdownNow ();
                        awaitTermination (10, TimeUnit.SECONDS);
                    } catch (Throwable t) {
                        /* ignore */
                    }
                }
            }, name + "-Pool-Shutdown");
        try {
            Runtime.getRuntime ().addShutdownHook (shutdownHook);
        } catch (IllegalStateException | SecurityException ignore) {
            /* 
             * If we can't install the shutdown hook, we can't do anything
             * about it.
             */
        }
    }
    
    /**
     * Runs once the pool has fully terminated; removing the hook stops the runtime from holding a
     * reference to this pool and from running the hook for a pool that has already finished.
     */
    @Override protected void terminated ()
    {
        super.terminated ();
        try {
            Runtime.getRuntime ().removeShutdownHook (shutdownHook);
        } catch (IllegalStateException | SecurityException ignore) {
            /* 
             * If we can't remove the shutdown hook (e.g. because the VM
             * is already shutting down), there is nothing to do about it.
             */
        }
    }
    
    /**
     * Inner class so that it can call isTerminating and reach exceptionHandler.
     */
    private class AbortRunnable implements Runnable
    {
        private final Runnable task;
        
        AbortRunnable (Runnable task)
        {
            this.task = task;
        }
        
        @Override public void run ()
        {
            try {
                task.run ();
            } catch (Throwable t) {
                // Exceptions raised once shutdown has begun are dropped rather than reported.
                if (!isTerminating ()) {
                    exceptionHandler.uncaughtException (Thread.currentThread (), t);
                }
                /* swallow the exception to prevent the thread from exiting */
            }
        }
    }
    
    @Override public void execute (Runnable command)
    {
        try {
            // super.submit wraps the AbortRunnable in a FutureTask and calls back into this
            // method, so anything that is a Future passes through unwrapped and is not wrapped
            // twice.
            if (command instanceof Future) {
                super.execute (command);
            } else {
                super.execute (new AbortRunnable (command));
            }
        } catch (RejectedExecutionException ree) {
            /* This happens if the pool is terminating. */
            if (command instanceof Future) {
                ((Future <?>) command).cancel (false);
            }
        }
    }
    
    /*
     * Submitted tasks are wrapped so that exceptions they throw are
     * passed to the exception handler.
     */

    @Override public Future <?> submit (Runnable task)
    {
        // Because AbortRunnable catches everything, the returned Future completes normally even
        // when the task throws; only the handler sees the exception.
        return super.submit (new AbortRunnable (task));
    }

    @Override public <T> Future <T> submit (Runnable task, T result)
    {
        return super.submit (new AbortRunnable (task), result);
    }
    
    /**
     * Return a ThreadPoolExecutor.
     * This implements an Executor with these features:
     * - It runs tasks immediately.
     * - If necessary, it creates new Threads to do so.
     * - It removes idle Threads after 60 seconds.
     * - Exceptions thrown by tasks are passed to the given handler.
     * @param name
     *      Name for the threads.
     * @param ueh
     *      Handler for exceptions thrown by tasks.
     */
    public static ExecutorService createCached (String name, Thread.UncaughtExceptionHandler ueh)
    {
        // With no core threads and a SynchronousQueue, each task is handed straight to an idle
        // thread or to a new one, so the thread count is unbounded.
        return new ThreadPool (
            0,                                      /* corePoolSize */
            Integer.MAX_VALUE,                      /* maximumPoolSize */
            60,                                     /* keepAliveTime */
            TimeUnit.SECONDS,
            new SynchronousQueue <Runnable> (),     /* workQueue */
            name,                                   /* thread name prefix */
            ueh
            );
    }
    
    public static ExecutorService createSingle (String name, Thread.UncaughtExceptionHandler ueh)
    {
        // One thread drains an unbounded FIFO queue, so tasks run one at a time in submission
        // order; the keep-alive has no effect because a core thread does not time out by default.
        return new ThreadPool (
                1,                                      /* corePoolSize */
                1,                                      /* maximumPoolSize */
                0,                                      /* keepAliveTime */
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue <Runnable> (),  /* workQueue */
                name,                                   /* thread name prefix */
                ueh
                );
    }
}
