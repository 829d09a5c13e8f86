/*
 * Runs on the UI thread to store its thread's title and value pair for the owner asset.
 */
package com.telvotro.matchmark;

class AddDataRunnable implements Runnable {
    final AddDataThread thread;

    AddDataRunnable(AddDataThread thread)
    {
        this.thread = thread;
    }

    @Override
    public void run()
    {
        thread.owner.addAdditionalData(
                thread.dataTitle,
                thread.dataValue);
    }
}
