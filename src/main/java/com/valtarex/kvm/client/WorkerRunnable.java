package com.valtarex.kvm.client;

class WorkerRunnable implements Runnable {
    final RemoteScreen processor;

    WorkerRunnable(RemoteScreen processor) {
        this.processor = processor;
    }

    public void run() {
        this.processor.runWorker();
    }
}
