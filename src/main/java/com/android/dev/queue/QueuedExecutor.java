/*
 * Worker thread that drains a queue one item at a time, handing each to onNext. Producers call
 * enqueue from any thread, which wakes the worker. When the queue is empty the worker asks onDone
 * whether to stop; otherwise it sleeps until the next enqueue or finish. After start, either
 * finish or onDone returning true ends the loop, and the queue is then emptied.
 */
package com.android.dev.queue;

import java.util.concurrent.LinkedBlockingQueue;

public abstract class QueuedExecutor<T> extends Thread
{
    private final Object lock = new Object();
    LinkedBlockingQueue<T> blockingQueue;
    /**
     * Volatile so a finish call from another thread is seen by the loop.
     */
    volatile boolean running;

    public QueuedExecutor()
    {
        this.blockingQueue = new LinkedBlockingQueue<>();
    }

    public final boolean enqueue(T t)
    {
        if (blockingQueue.offer(t))
        {
            synchronized (lock)
            {
                lock.notify();
            }
            return true;
        }

        return false;
    }

    public final boolean remove(T t)
    {
        return blockingQueue.remove(t);
    }

    public final void clear()
    {
        blockingQueue.clear();
    }


    public final int size()
    {
        return blockingQueue.size();
    }

    public abstract void onNext(T t);

    public abstract boolean onDone();

    public final void finish()
    {
        running = false;
        synchronized (lock)
        {
            lock.notify();
        }
    }

    @Override
    public synchronized void start()
    {
        // Set before the thread starts, so run does not read false and exit at once.
        running = true;
        super.start();
    }

    @Override
    public void run()
    {
        while (running)
        {
            try
            {
                T t = blockingQueue.poll();
                if (t != null)
                    onNext(t);
                else if (onDone())
                    break;
                else
                {
                    synchronized (lock)
                    {
                        // Waits with no timeout; only enqueue or finish wakes it. Checked under
                        // the lock, so one that came after the poll is not missed.
                        if (running && blockingQueue.isEmpty())
                            lock.wait();
                    }
                }
            }
            catch (Exception|Error e)
            {
                // A failing onNext is only logged, and the loop moves on to the next item.
                e.printStackTrace();
            }
        }

        cleanUp();
    }

    private void cleanUp()
    {
        this.blockingQueue.clear();
        this.blockingQueue = null;
    }
}
