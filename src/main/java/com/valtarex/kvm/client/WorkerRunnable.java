/*
 * Runs runWorker on the RemoteScreen given at construction.
 */
package com.valtarex.kvm.client;

class WorkerRunnable implements Runnable {
    final RemoteScreen owner;

    WorkerRunnable(RemoteScreen owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.runWorker();
    }
}
