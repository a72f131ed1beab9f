/*
 * Posted to the UI thread so that RefreshHandler binds to the main looper.
 */
package com.zl.bulogame.event;

class InitHandlerTask implements Runnable {
    final ListLoader loader;

    InitHandlerTask(ListLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.handler = new ListLoader.RefreshHandler(loader);
    }
}
