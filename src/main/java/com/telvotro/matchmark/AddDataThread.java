/*
 * Waits about a millisecond under its own monitor, then posts an AddDataRunnable to the owner
 * activity, which stores the title and value pair and redraws the extra-data rows on the UI
 * thread.
 */
package com.telvotro.matchmark;

class AddDataThread extends Thread
{
    final AssetData owner;
    final String dataTitle;
    final String dataValue;

    AddDataThread(AssetData owner, String title, String value)
    {
        this.owner = owner;
        dataTitle = title;
        dataValue = value;
    }

    @Override
    public void run()
    {
        try {
            synchronized (this) {
                wait(1);
                owner.runOnUiThread(new AddDataRunnable(this));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
