/*
 * Wraps a Runnable so it can travel as a queue item.
 */
package com.android.dev.queue;

public class QueueEvent
{
    public Runnable runner;

    public QueueEvent(Runnable runner)
    {
        this.runner = runner;
    }
}
