package clientapp;

/**
 * While an SMS with the device password check is being sent, asks the server for its progress
 * once a second (HostConnection.getProgress); the answer is shown by MainWindow.setSmsProgress.
 */
public class CheckNewPassThread extends Thread {
    private static volatile boolean needProgress = false;
    private static CheckNewPassThread thread;

    /**
     * Synchronized so two callers cannot both find thread null and start two pollers. Clearing the
     * flag only pauses the requests, and the thread keeps running.
     */
    public static synchronized void setNeedProgressFlag(boolean flag) {
        needProgress = flag;
        if (flag && thread == null) {
            thread = new CheckNewPassThread();
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                return;
            }
            if (needProgress) {
                HostConnection.getProgress();
            }
        }
    }
}
