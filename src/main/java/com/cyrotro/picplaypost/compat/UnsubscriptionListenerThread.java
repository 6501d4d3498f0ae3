package com.cyrotro.picplaypost.compat;

import java.util.List;

import rx.Subscriber;

/**
 * Stops the listed processes once the subscriber unsubscribes. Interrupting the thread ends the
 * watch.
 */
public class UnsubscriptionListenerThread extends Thread {

    private final Subscriber<?> subscriber;
    private final List<Process> processes;

    public UnsubscriptionListenerThread(Subscriber<?> subscriber, List<Process> processes) {
        this.subscriber = subscriber;
        this.processes = processes;
    }

    @Override
    public void run() {
        try {
            while (!subscriber.isUnsubscribed()) {
                Thread.sleep(100);
            }
            synchronized (processes) {
                for (Process process : processes) {
                    process.destroy();
                }
            }
        } catch (InterruptedException e) {
            // the work ended first
        }
    }
}
