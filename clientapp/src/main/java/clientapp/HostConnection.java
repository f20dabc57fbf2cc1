/*
 * Keeps one shared client socket to the server and runs requests over it one at a time on a
 * background thread. The public static methods only build a task object and put it on a blocking
 * queue. run() takes each task, logs in first when no connection is marked, and then calls it. A
 * task serializes a ServiceMessage, writes it, polls the input stream for up to responseWait
 * milliseconds, reads the bytes then available and turns the answer into MainWindow updates,
 * mostly on the Swing event thread. The socket, its streams, the connected and vmismatch flags and
 * loginResult are static state shared by all tasks, and rememberLoginData must run before any
 * automatic login.
 */
package clientapp;

import channelserver.Command;
import channelserver.Device;

import enums.ServiceMessageType;

import gui.ButtonColumn;
import gui.ChangeDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import reports.RemoteReportEntry;

import service.ServiceMessage;
import utils.Validation;

/**
 * Only run() takes from the task queue, so with one running instance tasks execute one after
 * another in queue order. A task that is put back goes to the end of the queue.
 */
public class HostConnection extends Thread {
    /**
     * Copied from MainWindow once, when this class is initialized. Sockets are opened with these
     * static values, so a later change to MainWindow's values only takes effect if these fields
     * are reassigned.
     */
    public static InetAddress IP = MainWindow.IP;
    public static Integer PORT = MainWindow.PORT;

    /**
     * A null socket means no open connection. Both connect methods open one only while it is null,
     * and disconnect sets it back to null after closing it. The streams are taken right after
     * opening and are used directly by every task.
     */
    static Socket socket = null;
    static InputStream is = null;
    static OutputStream os = null;
    /**
     * Set by either connect method and cleared by disconnect. run() checks it to decide whether a
     * login must come first, and processMessageWaitOK returns false without sending while it is
     * false.
     */
    private static boolean connected = false;
    /**
     * Set when a login gets ACCESS; nothing in this class clears it again.
     */
    public static boolean wasConnectedOnce = false;

    /**
     * Reset to 0 by each successful connect and increased by one on every disconnect call,
     * including calls made while already disconnected.
     */
    static int noConnCount = 0;
    static final int noConnLimit = 3;

    /**
     * Used for the automatic logins made by connect() and by run() when a task arrives while
     * disconnected. Both stay null until rememberLoginData is called.
     */
    static String login;
    static String password;

    /**
     * Holds the result of the most recent CheckNewThread run and is written only by run().
     */
    static Boolean lastCheckNew;
    /**
     * Filled by the static request methods, and by EditDevice and RemoveDeviceThread when they put
     * themselves back. The queue is unbounded, so adding never blocks the caller.
     */
    private static final LinkedBlockingQueue<GeneralTasks> tasks = new LinkedBlockingQueue();

    /**
     * Total milliseconds a task waits for the first bytes of an answer. Each wait loop checks ten
     * times and sleeps responseWait / 10 before each check, so the default gives ten sleeps of 300
     * ms.
     */
    public static int responseWait = 3000;
    public static final int maxResponseWait = 15000;
    /**
     * A server answer equal to exactly these bytes, instead of a serialized message, is treated as
     * a version mismatch.
     */
    private static final byte[] VERSIONERROR = "VERSIONERROR".getBytes();
    /**
     * Makes the version mismatch dialog appear only once in a row. Any answer that is not the
     * mismatch marker clears the flag, so a later mismatch shows the dialog again.
     */
    private static boolean vmismatch = false;
    /**
     * When the bytes collected so far don't deserialize, CheckNewThread waits at most toutPieces
     * sleeps of toutPiece milliseconds for more. toutPiece is 0 until setResponseWait runs, so
     * before that those sleeps last no time.
     */
    private static final int toutPieces = 7;
    private static int toutPiece;
    private static final int maxToutPiece = 1000;

    /**
     * Must run before any queued task needs to log in automatically, because connect() and run()
     * build their LoginThread from these fields.
     */
    public static void rememberLoginData(String login, String password) {
        HostConnection.login = login;
        HostConnection.password = password;
    }

    /**
     * s is in seconds. responseWait becomes 60% of it and toutPiece 0.5%, each with a cap. For s =
     * 10, responseWait is 6000 ms (600 per check) and toutPiece is 50 ms, so CheckNewThread waits
     * up to 7 × 50 = 350 ms for more bytes. For s = 30, 18000 is capped to 15000 and toutPiece is
     * 150.
     */
    public static void setResponseWait(int s) {
        responseWait = (int) (s * 1000 * 0.6);
        if (responseWait > maxResponseWait) {
            responseWait = maxResponseWait;
        }
        toutPiece = (int) (s * 1000 * 0.005);
        if (toutPiece > maxToutPiece) {
            toutPiece = maxToutPiece;
        }
    }

    /**
     * Returns false and does nothing when a socket is already open, and true after opening a new
     * one. After opening, it logs in at once with the remembered credentials. That LoginThread
     * calls connect(false), which finds the socket set and returns; synchronized methods are
     * reentrant, so the nested call on the same thread does not block. The login outcome is left
     * in loginResult, not in the return value.
     */
    public static synchronized boolean connect() throws IOException {
        try {
            if (socket != null) {
                return false;
            }
            socket = new Socket(IP, PORT);
            is = socket.getInputStream();
            os = socket.getOutputStream();
            // The labels are changed through the Swing event thread because this method runs on
            // the task thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    MainWindow.noIrzConnLabel.setVisible(false);
                    MainWindow.noConnLabel.setVisible(false);
                }
            });
            connected = true;
            noConnCount = 0;
            new LoginThread(login, password, false).call();
            return true;
        } catch (IOException e) {
            // If the socket cannot be opened, tab index 2 is disabled and, if it was selected, the
            // view switches to tab 0. The exception is then rethrown to the caller.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    MainWindow.jTabbedPane1.setEnabledAt(2, false);
                    if (MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                        MainWindow.jTabbedPane1.setSelectedIndex(0);
                    }
                }
            });
            throw e;
        }
    }
    /**
     * The return value means the reverse of connect(): true when a socket was already open, false
     * when this call opened it. It logs in and queues a delivery set request only when
     * startRefresh is set. LoginThread passes false, so opening the socket from inside a login
     * does not start a second login.
     */
    public static synchronized boolean connect(boolean startRefresh) throws IOException {
        try {
            if (socket != null) {
                return true;
            }
            socket = new Socket(IP, PORT);
            is = socket.getInputStream();
            os = socket.getOutputStream();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    MainWindow.noIrzConnLabel.setVisible(false);
                    MainWindow.noConnLabel.setVisible(false);
                }
            });
            connected = true;
            noConnCount = 0;
            if (startRefresh) {
                new LoginThread(login, password, false).call();
                // This only queues a task, which runs after the current task has finished on the
                // run() thread.
                getDeliverySet();
            }
            return false;
        } catch (IOException e) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    MainWindow.jTabbedPane1.setEnabledAt(2, false);
                    if (MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                        MainWindow.jTabbedPane1.setSelectedIndex(0);
                    }
                }
            });
            throw e;
        }
    }
    /**
     * Reads the flag without locking, so the value can change right after it is returned.
     */
    public static boolean isConnected() {
        return connected;
    }
    /**
     * Errors while closing are ignored. The finally block still clears connected, counts the
     * disconnect, drops the socket, and shows the no-connection label with a log line, even when a
     * close threw.
     */
    public static synchronized void disconnect() {
        try {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            if (socket != null) {
                socket.close();
            }

        } catch (IOException e) {
        } finally {
            connected = false;

            noConnCount++;
            socket = null;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    MainWindow.noIrzConnLabel.setVisible(true);
                    MainWindow.LOG("Не смог подключится к серверу");
                }
            });
        }
    }
    /**
     * Each request method only queues a task and returns at once. The work, and any dialog it
     * shows, happens later on the run() thread in queue order.
     */
    public static void commandDevices() {
        tasks.add(new CommandDevicesTask());
    }
    public static void login(String login, String password, boolean refreshing) {
        tasks.add(new LoginThread(login, password, refreshing));
    }
    public static void getFreeComs() {
        tasks.add(new GetFreeComsTask());
    }
    public static void getRawSmsReportReady() {
        tasks.add(new GetRawSmsReportTask());
    }
    public static void setDeliverySet(LinkedList<String> set) {
        tasks.add(new SetDeliverySetTask(set));
    }
    public static void getDeliverySet() {
        tasks.add(new GetDeliverySetTask());
    }
    public static void sendRemoteSettings(String[] imeis, byte[] file, boolean deleteFiles, String[] pass) {
        tasks.add(new SetRemoteSettingsThread(imeis, file, deleteFiles, pass));
    }
    public static void firmwareATM(String[] imeis, byte[] fw, String[] servicePass) {
        tasks.add(new FirmwareATMThread(imeis, fw, servicePass));
    }
    public static void getDevSettings(ArrayList<String[]> imPass) {
        tasks.add(new GetDevSettingsTask(imPass));
    }

    /**
     * The progress flag is set at once on the caller's thread, before the queued send has run.
     */
    public static void smsDevices(ArrayList<String> numbers, String sms, boolean needPassCheck) {
        tasks.add(new SMSDevicesThread(numbers, sms));
        CheckNewPassThread.setNeedProgressFlag(needPassCheck);
    }

    public static void getProgress() {
        tasks.add(new GetSmsProgressTask());
    }

    public static void pduSMSDevices(ArrayList<String> sms) {
        tasks.add(new PDUSMSDevicesThread(sms));
    }

    /**
     * Attempt counting shared by all tasks, with a limit of three. run() counts an attempt after
     * running a task or after a failed login for it. It puts a failed task back while fewer than
     * three attempts are counted, and setAllAttemptsMade stops any further requeue.
     */
    private abstract static class GeneralTasks implements Callable<Boolean>{
        private static final int maxAttempts = 3;

        private int attempts = 0;

        public boolean allAttemptsUsed(){
            return attempts >= maxAttempts;
        }

        public void attemptMade(){
            attempts++;
        }

        public void setAllAttemptsMade(){
            attempts = maxAttempts;
        }
    }

    static class PDUSMSDevicesThread extends GeneralTasks {

        ArrayList<String> sms = new ArrayList<>();

        public PDUSMSDevicesThread(ArrayList<String> sms) {
            this.sms = sms;
        }

        @Override
        public Boolean call() {
            // Returns processMessageWaitOK's result; the error text comes from the localized
            // language table.
            ServiceMessage sm = ServiceMessage.getPDUSMSDevices(sms);
            return processMessageWaitOK(sm, MainWindow.language[92]);
        }
    }

    static class SMSDevicesThread extends GeneralTasks {

        ArrayList<String> numbers = new ArrayList<>();
        String sms;

        public SMSDevicesThread(ArrayList<String> numbers, String sms) {
            this.numbers = numbers;
            this.sms = sms;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getSMSDevices(numbers, sms);
            return processMessageWaitOK(sm, MainWindow.language[70]);
        }
    }

    /**
     * The deleteFiles constructor argument is stored as tc65 and passed as the third argument of
     * getRemoteSettings.
     */
    static class SetRemoteSettingsThread extends GeneralTasks {
        String[] imeis;
        byte[] file;
        boolean tc65;
        String[] pass;

        public SetRemoteSettingsThread(String[] imeis, byte[] file, boolean deleteFiles, String[] pass) {
            this.imeis = imeis;
            this.file = file;
            tc65 = deleteFiles;
            this.pass = pass;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getRemoteSettings(imeis, file, tc65, pass);
            return processMessageWaitOK(sm, MainWindow.language[53]);
        }
    }

    static class GetDevSettingsTask extends GeneralTasks {
        ArrayList<String[]> imPass;

        public GetDevSettingsTask(ArrayList<String[]> imPass) {
            this.imPass = imPass;
        }

        @Override
        public Boolean call() {
            // Only an OK answer is checked for here; processMessageWaitOK reads no data from the
            // answer.
            ServiceMessage sm = ServiceMessage.getGetDevSettings(imPass);
            return processMessageWaitOK(sm, MainWindow.language[329]);
        }
    }

    static class SetDeliverySetTask extends GeneralTasks {
        LinkedList<String> set;

        public SetDeliverySetTask(LinkedList<String> set) {
            this.set = set;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getSetDelSet(set);
            // On success, a separate thread shows the saved label for 3 seconds and then hides it,
            // so the sleep does not hold up the task queue.
            boolean res = processMessageWaitOK(sm, MainWindow.language[268]);
            if (res) {
                new Thread() {
                    @Override
                    public void run() {
                        MainWindow.delSetSavedLabel.setVisible(true);
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException ex) {
                        }
                        MainWindow.delSetSavedLabel.setVisible(false);
                    }
                }.start();
            }
            return res;
        }
    }

    /**
     * Shared send-and-expect-OK path for tasks whose answer carries no data. It returns false at
     * once, without sending, when the connection is not marked. True means the answer was OK,
     * NOMODEM or ERRORFILEFORMAT. The last two show their own dialog but still count as handled,
     * so self-retrying tasks do not resend. Any other type shows errorMessage and returns false.
     */
    private static boolean processMessageWaitOK(ServiceMessage sm, String errorMessage) {
        if (!connected) {
            return false;
        }
        try {
            // connect() returns at once when the socket is already open; it opens and logs in only
            // when the socket is null.
            connect();
            os.write(sm.serialize());
            // Sleeps responseWait / 10 before each of ten checks, so the default 3000 gives up to
            // about 3 s. If nothing has arrived by the tenth check, the connection is closed,
            // errorMessage is shown when it is not null, and false is returned.
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.sleep(responseWait / 10);
                } catch (InterruptedException _e) {
                }
                if (is.available() > 0) {
                    break;
                } else if (i == 9) {
                    disconnect();
                    if (errorMessage != null) {
                        MainWindow.showError(errorMessage, MainWindow.language[12]);
                    }
                    return false;
                }
            }
            // Reads only the bytes already available at this moment and treats them as the whole
            // answer.
            byte[] answer = new byte[is.available()];
            is.read(answer);
            if (Arrays.equals(answer, VERSIONERROR)) {
                if (!vmismatch) {
                    MainWindow.showError(MainWindow.language[269], MainWindow.language[12]);
                    vmismatch = true;
                }
                disconnect();
                return false;
            }
            // Any answer other than the mismatch marker resets the flag, so the next mismatch
            // shows its dialog again.
            vmismatch = false;
            ServiceMessage ans = ServiceMessage.Deserialize(answer);
            if (ans.getType().equals(ServiceMessageType.NOMODEM)) {
                MainWindow.showError(MainWindow.language[193], MainWindow.language[12]);
                return true;
            }
            if (ans.getType().equals(ServiceMessageType.ERRORFILEFORMAT)) {
                MainWindow.showError(MainWindow.language[272], MainWindow.language[12]);
                return true;
            }
            if (!ans.getType().equals(ServiceMessageType.OK)) {
                MainWindow.showError(errorMessage, MainWindow.language[12]);
                return false;
            }
            return true;
        } catch (IOException ex) {
            disconnect();
            MainWindow.showError(errorMessage, MainWindow.language[12]);
            return false;
        } catch (ClassNotFoundException ex) {
            MainWindow.showError(errorMessage, MainWindow.language[12]);
            return false;
        }
    }

    /**
     * Passes null as the error text, so a timeout closes the connection without a dialog.
     */
    static class CommandDevicesTask extends GeneralTasks {

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getSendCommand();
            return processMessageWaitOK(sm, null);
        }
    }

    /**
     * Runs on the caller's thread, outside the queue. It writes a CSQ task message and reads no
     * answer; an IOException is only logged.
     */
    static void TASK() {
        try {
            System.out.println("TASK");
            ServiceMessage sm = ServiceMessage.getCSQTASK();
            connect();
            os.write(sm.serialize());
        } catch (IOException ex) {
            Logger.getLogger(HostConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Fetches the raw SMS report, which comes back as text rather than a serialized message, and
     * shows it in the remote report dialog. This task does no version marker check.
     */
    static class GetRawSmsReportTask extends GeneralTasks {

        @Override
        public Boolean call() {
            try {
                ServiceMessage sm = ServiceMessage.getRawSmsReport();
                connect();
                os.write(sm.serialize());
                for (int i = 0; i < 10; i++) {
                    try {
                        Thread.sleep(responseWait / 10);
                    } catch (InterruptedException _e) {
                    }
                    if (is.available() > 0) {
                        break;
                    } else if (i == 9) {
                        disconnect();
                        return false;
                    }
                }
                byte[] answer = new byte[is.available()];
                is.read(answer);
                LinkedList<RemoteReportEntry> res = new LinkedList<>();

                // Each line holds fields separated by ';'. Field 0 is parsed as a long, field 1 is
                // kept, field 2 is replaced by an empty string, and field 3 is parsed as an int.
                // For "17;abc;x;5" the entry is (17, "abc", "", 5, SMS). A non-numeric field
                // throws NumberFormatException, which is not caught here and ends in run()'s
                // catch-all.
                String[] data = new String(answer).split("\n");
                for (String d : data) {
                    String[] dd = d.split(";");
                    // an empty answer or a short line holds no report entry
                    if (dd.length < 4) {
                        continue;
                    }
                    res.add(new RemoteReportEntry(Long.valueOf(dd[0]), dd[1], "", Integer.valueOf(dd[3]), RemoteReportEntry.SMS));
                }
                // With no parsed entries, a message dialog is shown instead of an empty report.
                if (res.isEmpty()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            MainWindow.showMessage(MainWindow.language[88], MainWindow.language[217]);
                        }
                    });
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            ((RemoteReportTableModel) MainWindow.remoteReportTable.getModel()).setDataVector(res);
                            ((RemoteReportTableModel) MainWindow.remoteReportTable.getModel()).reportType = RemoteReportEntry.SMS;
                            MainWindow.remoteDialog.setSize(MainWindow.remoteDialog.getPreferredSize());
                            MainWindow.remoteDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                            MainWindow.remoteDialog.setVisible(true);
                            MainWindow.remoteDialog.toFront();
                        }
                    });
                }
            } catch (IOException ex) {
                HostConnection.disconnect();
                return false;
            }
            return true;
        }
    }

    static class GetFreeComsTask extends GeneralTasks {

        @Override
        public Boolean call() {
            try {
                // Asks for free COM pairs. A NODATA answer sets an empty array, and this task does
                // no version marker check.
                ServiceMessage sm = ServiceMessage.getGetAvailComs();
                connect();
                os.write(sm.serialize());
                for (int i = 0; i < 10; i++) {
                    try {
                        Thread.sleep(responseWait / 10);
                    } catch (InterruptedException _e) {
                    }
                    if (is.available() > 0) {
                        break;
                    } else if (i == 9) {
                        disconnect();
                        return false;
                    }
                }
                byte[] answer = new byte[is.available()];
                is.read(answer);
                ServiceMessage ans = ServiceMessage.Deserialize(answer);
                if (ans.getType() == ServiceMessageType.NODATA) {
                    ChangeDialog.setComPairs(new int[0]);
                } else {
                    String[] pairs;
                    try {
                        // The data holds pairs separated by '.', with ',' inside each pair,
                        // flattened in order: "1,2.3,4" gives {1, 2, 3, 4}. The IOException catch
                        // covers UnsupportedEncodingException and falls back to the platform
                        // charset.
                        pairs = new String(ans.getData(), "UTF-8").split("\\.");
                    } catch (IOException e) {
                        pairs = new String(ans.getData()).split("\\.");
                    }
                    int[] cp = new int[pairs.length * 2];
                    for (int i = 0; i < pairs.length; i++) {
                        String[] pp = pairs[i].split(",");
                        cp[i * 2] = Integer.valueOf(pp[0]);
                        cp[i * 2 + 1] = Integer.valueOf(pp[1]);
                    }
                    ChangeDialog.setComPairs(cp);
                }
            } catch (IOException ex) {
                disconnect();
                return false;
            } catch (ClassNotFoundException ex) {
                return false;
            }
            return true;
        }
    }

    static class GetDeliverySetTask extends GeneralTasks {

        @Override
        public Boolean call() {
            try {
                // Requests the stored delivery set. NODATA clears the set in MainWindow and DELSET
                // fills it; any other type is ignored, and the task still returns true.
                ServiceMessage sm = ServiceMessage.getGetDelSet();
                connect();
                os.write(sm.serialize());
                for (int i = 0; i < 10; i++) {
                    try {
                        Thread.sleep(responseWait / 10);
                    } catch (InterruptedException _e) {
                    }
                    if (is.available() > 0) {
                        break;
                    } else if (i == 9) {
                        disconnect();
                        return false;
                    }
                }
                byte[] answer = new byte[is.available()];
                is.read(answer);
                if (Arrays.equals(answer, VERSIONERROR)) {
                    if (!vmismatch) {
                        MainWindow.showError(MainWindow.language[269], MainWindow.language[12]);
                        vmismatch = true;
                    }
                    disconnect();
                    return false;
                }
                vmismatch = false;
                ServiceMessage ans = ServiceMessage.Deserialize(answer);
                if (ans.getType() == ServiceMessageType.NODATA) {
                    MainWindow.clearDelSet();
                } else if (ans.getType() == ServiceMessageType.DELSET) {
                    LinkedList<String> set = new LinkedList<>();
                    // The -1 limit keeps trailing empty entries, so "a;b;" gives "a", "b", "". The
                    // bytes are decoded with the platform default charset.
                    String[] data = new String(ans.getData()).split(";", -1);
                    set.addAll(Arrays.asList(data));
                    MainWindow.fillDelSet(set);
                }
            } catch (IOException ex) {
                disconnect();
                return false;
            } catch (ClassNotFoundException ex) {
                return false;
            }
            return true;
        }
    }

    static class GetSmsProgressTask extends GeneralTasks {

        @Override
        public Boolean call() {
            try {
                ServiceMessage sm = ServiceMessage.getGetProgressMessage();
                connect();
                os.write(sm.serialize());
                for (int i = 0; i < 10; i++) {
                    try {
                        Thread.sleep(responseWait / 10);
                    } catch (InterruptedException _e) {
                    }
                    if (is.available() > 0) {
                        break;
                    } else if (i == 9) {
                        disconnect();
                        return false;
                    }
                }
                byte[] answer = new byte[is.available()];
                is.read(answer);
                if (Arrays.equals(answer, VERSIONERROR)) {
                    if (!vmismatch) {
                        MainWindow.showError(MainWindow.language[269], MainWindow.language[12]);
                        vmismatch = true;
                    }
                    disconnect();
                    return false;
                }
                vmismatch = false;
                ServiceMessage ans = ServiceMessage.Deserialize(answer);
                // Only an SMSPROGRESS answer updates MainWindow. Other types leave the progress
                // unchanged and the task still returns true.
                if (ans.getType() == ServiceMessageType.SMSPROGRESS) {
                    MainWindow.setSmsProgress(new String(ans.getData()));
                }
            } catch (IOException ex) {
                disconnect();
                return false;
            } catch (ClassNotFoundException ex) {
                return false;
            }
            return true;
        }
    }

    public static void callDevices(String[] imeis) {
        tasks.add(new CallDevicesThread(imeis));
    }

    static class CallDevicesThread extends GeneralTasks {
        String[] imeis;

        public CallDevicesThread(String[] imeis) {
            // Copies the array, so later changes the caller makes to its own array do not alter
            // the queued request.
            this.imeis = new String[imeis.length];
            System.arraycopy(imeis, 0, this.imeis, 0, imeis.length);
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getCallDevices(imeis);
            return processMessageWaitOK(sm, MainWindow.language[187]);
        }
    }

    public static void devRejected(String imei, boolean showDialogs) {
        tasks.add(new RejectDevice(imei, showDialogs));
    }

    static class RejectDevice extends GeneralTasks {
        String imei;
        boolean showDialogs;

        public RejectDevice(String imei, boolean showDialogs) {
            this.imei = imei;
            this.showDialogs = showDialogs;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getDeviceRejected(imei);
            // The imei is appended to the error text, so a failure names the device.
            return processMessageWaitOK(sm, MainWindow.language[183] + ": " + imei);
        }
    }

    static class FirmwareATMThread extends GeneralTasks {
        String[] imeis;
        byte[] b;
        String[] servicePass;

        public FirmwareATMThread(String[] imeis, byte[] fw, String[] servicePass) {
            this.imeis = imeis;
            b = fw;
            this.servicePass = servicePass;
        }

        @Override
        public Boolean call() {
            // The passwords are passed before the firmware bytes here, which is a different order
            // from the constructor's parameters.
            ServiceMessage sm = ServiceMessage.getFirmwareUpdate(imeis, servicePass, b);
            return processMessageWaitOK(sm, MainWindow.language[92]);
        }
    }

    public static void editDevice(Device newDev, Device oldDev) {
        tasks.add(new EditDevice(newDev, oldDev));
    }

    public static void checkNewDevices() {
        tasks.add(new CheckNewThread());
    }

    public static void removeDevice(ArrayList<Device> devs) {
        tasks.add(new RemoveDeviceThread(devs));
    }

    /**
     * Polls the server for news. The answer is either one serialized service message, handled by
     * its type, or a plain-text list of new devices. Bytes are gathered until they deserialize or
     * no more arrive, and only the text path fills the new devices table.
     */
    static class CheckNewThread extends GeneralTasks {

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getNewList();
            ArrayList<byte[]> temp = new ArrayList<>();
            int bCount = 0;
            try {
                connect();
                os.write(sm.serialize());
                for (int i = 0; i < 10; i++) {
                    try {
                        Thread.sleep(responseWait / 10);
                    } catch (InterruptedException _e0) {
                    }
                    if (is.available() > 0) {
                        break;
                    } else if (i == 9) {
                        disconnect();
                        return false;
                    }
                }
                // Each pass appends all available bytes and tries to deserialize the whole
                // collection. A ClassCastException or StreamCorruptedException is taken to mean
                // the bytes so far are not a service message, so the code waits up to toutPieces ×
                // toutPiece ms for more and loops. A pass that finds nothing new ends the loop.
                while (true) {
                    if (is.available() > 0) {
                        byte[] actByte = new byte[is.available()];
                        is.read(actByte);
                        temp.add(actByte);
                        bCount += actByte.length;
                        try {
                            sm = ServiceMessage.Deserialize(concatAnswer(temp, bCount));
                            // The report window runs from 24 hours before now to 2 hours after
                            // now; 1000 * 60 * 60 * 24 = 86,400,000 ms fits in an int.
                            Calendar cal = Calendar.getInstance();
                            Calendar cal2 = Calendar.getInstance();
                            cal2.setTime(new Date(System.currentTimeMillis() + 1000 * 60 * 60 * 2));
                            cal.setTime(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24));
                            switch (sm.getType()) {
                                case NODATA:
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainWindow.jTabbedPane1.setEnabledAt(2, false);
                                            if (MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                                                MainWindow.jTabbedPane1.setSelectedIndex(0);
                                            }
                                        }
                                    });
                                    break;
                                // Each report-ready answer requests that report type for the
                                // window and queues another check, so the server is polled again.
                                case CALLREPORTREADY:
                                    DBHelper.getRemoteReport(cal.getTime(), cal2.getTime(), RemoteReportEntry.CALL);
                                    checkNewDevices();
                                    break;
                                case UPDREPORTREADY:
                                    DBHelper.getRemoteReport(cal.getTime(), cal2.getTime(), RemoteReportEntry.FIRMWARE);
                                    checkNewDevices();
                                    break;
                                case SETTINGSREPORTREADY:
                                    DBHelper.getRemoteReport(cal.getTime(), cal2.getTime(), RemoteReportEntry.SETTINGS);
                                    checkNewDevices();
                                    break;
                                case SMSREPORTREADY:
                                    DBHelper.getRemoteReport(cal.getTime(), cal2.getTime(), RemoteReportEntry.SMS);
                                    checkNewDevices();
                                    break;
                                case RAWSMSREPORTREADY:
                                    getRawSmsReportReady();
                                    checkNewDevices();
                                    break;
                                case DEVSETTINGSLOADED:
                                    String settings;
                                    try {
                                        settings = new String(sm.getData(), "UTF-8");
                                    } catch (UnsupportedEncodingException ex) {
                                        settings = new String(sm.getData());
                                    }
                                    int ind = 0;
                                    int allLength = settings.length();
                                    String path;
                                    // Settings arrive as repeated "imei;length;content;" records,
                                    // and the length lets the content itself contain ';'. Trace
                                    // for "123;5;abcde;": imei is "123", the length read between
                                    // the first two separators is 5, the content is "abcde", and
                                    // ind moves to 12, past the end. No ';' is found after that,
                                    // so the loop stops. It also stops when the next ';' is the
                                    // final character.
                                    while (settings.indexOf(";", ind) > 0 && settings.indexOf(";", ind) != allLength - 1) {
                                        int next = settings.indexOf(";", ind);
                                        String imei = settings.substring(ind, next);
                                        next = settings.indexOf(";", next + 1);
                                        int length = Integer.valueOf(settings.substring(ind + imei.length() + 1, next));
                                        String set = settings.substring(next + 1, next + 1 + length);
                                        ind = next + 1 + length + 1;
                                        // Error answers are reported per imei with a matching
                                        // message, and no file is written for them.
                                        if (Command.isErrorAnswer(set)) {
                                            if (Command.isErrorPassSetAns(set)) {
                                                MainWindow.updSettingsLoaded(imei, MainWindow.language[185], "", true);
                                            } else if (Command.isUnknownCommandError(set)) {
                                                MainWindow.updSettingsLoaded(imei, MainWindow.language[330], "", true);
                                            } else {
                                                MainWindow.updSettingsLoaded(imei, MainWindow.language[12] + ": " + set, "", true);
                                            }
                                            continue;
                                        }
                                        // saveLoadedSettings must hold an entry for every imei in
                                        // the answer. A directory entry becomes "<imei>.atme"
                                        // inside that directory, and any existing file is deleted
                                        // and written anew in UTF-8.
                                        File f = MainWindow.saveLoadedSettings.get(imei);
                                        if (f.isDirectory()) {
                                            f = new File(f.getAbsolutePath() + "/" + imei + ".atme");
                                        }
                                        if (f.exists()) {
                                            f.delete();
                                        }

                                        try (FileOutputStream out = new FileOutputStream(f)) {
                                            try {
                                                out.write(set.getBytes("UTF-8"));
                                            } catch (UnsupportedEncodingException ex) {
                                                out.write(set.getBytes());
                                            }

                                        }
                                        path = f.getAbsolutePath();
                                        MainWindow.updSettingsLoaded(imei, MainWindow.language[327], path, true);
                                    }
                                    break;
                            }
                            // Any service message ends the task here, and the device list parsing
                            // below is not reached.
                            return true;
                        } catch (ClassCastException | StreamCorruptedException e) {
                            for (int i = 0; i < toutPieces; i++) {
                                try {
                                    Thread.sleep(toutPiece);
                                } catch (InterruptedException ex) {
                                }
                                if (is.available() > 0) {
                                    break;
                                }
                            }
                        }
                    } else {
                        // no more data and no service message: the answer is the plain-text list of new devices
                        break;
                    }
                }
                byte[] all = concatAnswer(temp, bCount);

                // Each line needs at least six ';'-separated fields. Field 0 is the imei and row
                // key, field 1 is later read as the password by addAction, field 2 is the
                // description, and field 4 is the address. Field 3 equal to '-' means not IP, and
                // field 5 equal to '-' sets atmtype. For "111;pw;desc;-;host;x", iptype and
                // atmtype are both false.
                String[] parts = new String(all).split("\n");
                ArrayList<Object[]> l = new ArrayList<>();

                for (int i = 0; i < parts.length; i++) {
                    String[] dev = parts[i].split(";", -1);

                    String descr = dev[2];
                    boolean iptype = !dev[3].equals("-");

                    String address = dev[4];
                    boolean atmtype = dev[5].equals("-");
                    // When the imei is already in the table, the user's edits are kept. The
                    // existing row's non-empty description, non-null IP flag and address (always)
                    // replace the server's values.
                    Object[] exEntry = ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).getObject(dev[0]);
                    if (exEntry != null) {
                        if (exEntry[4] != null && !exEntry[4].toString().isEmpty()) {
                            descr = exEntry[4].toString();
                        }
                        if (exEntry[5] != null) {
                            iptype = (Boolean) exEntry[5];
                        }
                        address = exEntry[6].toString();
                    }
                    Object[] o = new Object[]{dev[0], dev[1], MainWindow.language[180], MainWindow.language[4], descr, iptype, address, atmtype};
                    l.add(o);
                }
                if (!l.isEmpty()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (!MainWindow.jTabbedPane1.isEnabledAt(2)) {
                                MainWindow.jTabbedPane1.setEnabledAt(2, true);
                            }
                            // Locks the table like addAction and rejAction do, so a button click
                            // cannot read a row while the data is replaced. The scroll position
                            // and selected rows are saved and restored around setData, and the add
                            // and reject button columns are recreated for columns 2 and 3.
                            synchronized (MainWindow.newDevsTable) {
                                int scroll = MainWindow.jScrollPane3.getVerticalScrollBar().getValue();
                                int[] rows = MainWindow.newDevsTable.getSelectedRows();
                                MainWindow.devicesTable.getSelectedColumn();
                                ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).setData(l);
                                new ButtonColumn(MainWindow.newDevsTable, addAction, 2, true);
                                new ButtonColumn(MainWindow.newDevsTable, rejAction, 3, false);
                                for (int i = 0; i < rows.length; i++) {
                                    MainWindow.newDevsTable.addRowSelectionInterval(rows[i], rows[i]);
                                }
                                MainWindow.jScrollPane3.getVerticalScrollBar().setValue(scroll);
                            }
                        }
                    });
                } else {
                    // An empty list disables tab 2 and leaves it if it was selected.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            MainWindow.jTabbedPane1.setEnabledAt(2, false);
                            if (MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                                MainWindow.jTabbedPane1.setSelectedIndex(0);
                            }
                        }
                    });
                }
            } catch (IOException ex) {
                disconnect();
                return false;
            } catch (ClassNotFoundException ex) {
                return false;
            }
            return true;
        }
    }

    /**
     * Joins the chunks in arrival order into one array. bCount must equal the sum of their
     * lengths, or arraycopy throws.
     */
    private static byte[] concatAnswer(ArrayList<byte[]> temp, int bCount) {
        byte[] all = new byte[bCount];
        int pos = 0;
        for (byte[] temp1 : temp) {
            System.arraycopy(temp1, 0, all, pos, temp1.length);
            pos += temp1.length;
        }
        return all;
    }

    static class EditDevice extends GeneralTasks {
        Device newDev;
        Device oldDev;

        public EditDevice(Device newDev, Device oldDev) {
            this.newDev = newDev;
            this.oldDev = oldDev;
        }

        @Override
        public Boolean call() {
            // The new device goes first and the old one second in the single EDITDEVICE message.
            ArrayList<Device> dev = new ArrayList<>();
            dev.add(newDev);
            dev.add(oldDev);
            byte[] devSerialized;
            try {
                devSerialized = Device.serializeDevices(dev);
            } catch (IOException e) {
                e.printStackTrace();
                MainWindow.showError(MainWindow.language[14] + ": " + newDev.getImei(), MainWindow.language[12]);
                return false;
            }
            ServiceMessage sm = new ServiceMessage(ServiceMessageType.EDITDEVICE, devSerialized.length, devSerialized);
            // A failed send matters only when the address changed. In that case the task puts
            // itself back while attempts remain and shows the error once they are used up; with an
            // unchanged address, a failed send still returns true.
            if (!processMessageWaitOK(sm, null)) {
                if (!oldDev.getAddress().equals(newDev.getAddress())) {
                    // Tried again while attempts are left; the error shows once they are used.
                    if (!allAttemptsUsed()) {
                        tasks.add(this);
                        return false;
                    }
                    MainWindow.showError(MainWindow.language[317], MainWindow.language[12]);
                    return false;
                }
            }
            return true;
        }

    }

    static class RemoveDeviceThread extends GeneralTasks {
        private ArrayList<Device> devs;

        public RemoveDeviceThread(ArrayList<Device> devs) {
            this.devs = devs;
        }

        /**
         * If every failure happens while connected, attempts is 0, 1 and 2 at the first three
         * failures, and each time the task is re-queued before run() counts it. So the message can
         * go out four times before the error shows.
         */
        @Override
        public Boolean call() {
            try {
                byte[] ser = Device.serializeDevices(devs);
                ServiceMessage sm = new ServiceMessage(ServiceMessageType.UNREGISTERDEVICE, ser.length, ser);
                if (!processMessageWaitOK(sm, null)) {
                    // Tried again while attempts are left; the error shows once they are used.
                    if (!allAttemptsUsed()) {
                        tasks.add(this);
                        return false;
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            MainWindow.showError(MainWindow.language[318], MainWindow.language[12]);
                        }
                    });
                    return false;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MainWindow.showError(MainWindow.language[20], MainWindow.language[12]);
                    }
                });
                return false;
            }
            return true;
        }
    }

    /**
     * loginResult stays NOTREADY while a login runs. The finally block turns a value that is still
     * NOTREADY into NOCONN, so timeouts, read errors, unknown answers and undeserializable answers
     * all end as NOCONN.
     */
    public static final int NOTREADY = -1;
    public static final int NOCONN = 0;
    public static final int VERSERROR = 1;
    public static final int REJECTED = 2;
    public static final int OK = 3;
    /**
     * Public, so other code can read the outcome of the latest login; each LoginThread call
     * overwrites it.
     */
    public static int loginResult = NOTREADY;

    static class LoginThread extends GeneralTasks {
        String login;
        String pass;
        boolean startRefresh;

        public LoginThread(String login, String pass, boolean refreshing) {
            this.login = login;
            this.pass = pass;
            startRefresh = refreshing;
        }

        @Override
        public Boolean call() {
            // Reset first, so a reader can tell a running login from a finished one.
            loginResult = NOTREADY;
            ServiceMessage sm = ServiceMessage.getAuthorization(login, pass);
            try {
                // connect(false) opens the socket if needed without starting another login. On an
                // already open socket, the authorization is simply sent again.
                connect(false);
                os.write(sm.serialize());
                for (int i = 0; i < 10; i++) {
                    try {
                        Thread.sleep(responseWait / 10);
                    } catch (InterruptedException _e) {
                    }
                    if (is.available() > 0) {
                        break;
                    } else if (i == 9) {
                        disconnect();
                        return false;
                    }
                }
                byte[] answer = new byte[is.available()];
                is.read(answer);
                if (Arrays.equals(answer, VERSIONERROR)) {
                    loginResult = VERSERROR;
                    if (!vmismatch) {
                        MainWindow.showError(MainWindow.language[269], MainWindow.language[12]);
                        vmismatch = true;
                    }
                    disconnect();
                    return false;
                }
                vmismatch = false;
                ServiceMessage ans = ServiceMessage.Deserialize(answer);
                // ACCESS marks success and starts refreshing only for logins queued with
                // refreshing set. REJECT closes the connection and shows its dialog only in that
                // case as well.
                if (ans.getType().equals(ServiceMessageType.ACCESS)) {
                    loginResult = OK;
                    if (startRefresh) {
                        MainWindow.startRefreshing();
                    }
                    wasConnectedOnce = true;
                } else if (ans.getType().equals(ServiceMessageType.REJECT)) {
                    loginResult = REJECTED;
                    if (startRefresh) {
                        MainWindow.showError(MainWindow.language[251], MainWindow.language[12]);
                    }
                    disconnect();
                    return false;
                } else {
                    disconnect();
                    return false;
                }
            } catch (IOException ex) {
                disconnect();
                return false;
            } catch (ClassNotFoundException ex) {
                return false;
            } finally {
                if (loginResult == NOTREADY) {
                    loginResult = NOCONN;
                }

            }
            return true;
        }
    }

    /**
     * Loops forever. While connected, it runs the task and counts an attempt, and puts nothing
     * back here. While disconnected, it logs in first unless the task is itself a login. After
     * that login only a login or CheckNewThread task runs at once; any other task goes back to the
     * queue uncounted and runs once the connection is marked.
     */
    @Override
    public void run() {
        while (true) {
            try {
                GeneralTasks t = tasks.take();
                if (connected) {
                    if (t instanceof CheckNewThread) {
                        lastCheckNew = t.call();
                    } else {
                        t.call();
                    }
                    t.attemptMade();
                } else {
                    boolean ok = false;
                    boolean loginCur = (t instanceof LoginThread);
                    boolean checkNewCur = (t instanceof CheckNewThread);
                    // A queued LoginThread is not preceded by a second login; for other tasks the
                    // remembered credentials are used.
                    if (loginCur || new LoginThread(login, password, false).call()) {
                        if (checkNewCur || loginCur) {
                            ok = t.call();
                            if (checkNewCur) {
                                lastCheckNew = ok;
                                // A CheckNewThread is never put back from here; later checks come
                                // from new requests.
                                t.setAllAttemptsMade();
                            } else {
                                t.attemptMade();
                            }
                        }
                    } else {
                        t.attemptMade();
                    }
                    // A failed login counts an attempt, and the task is put back while attempts
                    // remain, unless the latest login was rejected. With a login that keeps
                    // failing, a task is counted at 1, 2 and 3 and put back after the first two,
                    // so three logins are tried for it.
                    if (!checkNewCur && !ok && loginResult != REJECTED) {
                        if (!t.allAttemptsUsed()) {
                            tasks.put(t);
                        }
                    }
                }
            } catch (Exception _ex) {
                // Any exception from a task or from take is printed and the loop goes on. The
                // failing task is dropped without a retry.
                _ex.printStackTrace();
            }
        }
    }

    /**
     * Handler for the add button in column 2 of the new devices table. The action command is
     * parsed as the model row index.
     */
    public static Action addAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            boolean valid = true;
            Device existingDev = null;
            String devType = "";
            int modelRow;
            String imei;
            String description;
            String pass;
            Boolean ipType;
            String address;
            boolean tc65;
            synchronized (MainWindow.newDevsTable) {

                modelRow = Integer.valueOf(e.getActionCommand());
                imei = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 0).toString();
                existingDev = ((DeviceTableModel) MainWindow.devicesTable.getModel()).getDevice(imei);
                description = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 4).toString();
                // In the description, ';' becomes '.' and apostrophes are dropped before the value
                // is passed to DBHelper.
                description = description.replace(";", ".");
                description = description.replace("'", "");
                pass = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 1).toString();
                ipType = (Boolean) MainWindow.newDevsTable.getModel().getValueAt(modelRow, 5);
                address = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 6).toString();
                System.out.println("address: " + address);
                // Column 7 equal to language[189] marks tc65. A value matching neither
                // language[189] nor language[190] is passed on as the devType text.
                tc65 = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 7).equals(MainWindow.language[189]);
                if (!tc65 && !MainWindow.newDevsTable.getModel().getValueAt(modelRow, 7).equals(MainWindow.language[190])) {
                    devType = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 7).toString();
                }
                if (ipType) {
                    if (address != null && address.contains(":")) {
                        String ip = address.substring(0, address.indexOf(":"));
                        if (!Validation.isIP(ip, true)) {
                            valid = false;
                        }
                        String port = address.substring(address.indexOf(":") + 1);
                        if (!Validation.isPort(port, true)) {
                            valid = false;
                        }
                    } else if (existingDev != null && existingDev.isIp() && (address == null || address.isEmpty())) {
                        address = existingDev.getIP().concat(":").concat(String.valueOf(existingDev.getPort()));
                    }
                } else {
                    if (address == null || address.isEmpty()) {
                        valid = false;
                    }
                }
            }
            // Validation results are acted on after the lock is released. On failure the row stays
            // visible and an error dialog names the address.
            if (!valid) {
                MainWindow.showError(MainWindow.language[263].concat(address), MainWindow.language[12]);
                return;
            }
            ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).hideRow(modelRow);
            // The row is hidden first, and the approval is then handed to DBHelper along with the
            // existing device, if there is one.
            DBHelper.deviceApproved(imei, pass, description, ipType, address, tc65, existingDev, devType);
        }
    };
    /**
     * Handler for the reject button in column 3. It hides the row under the table lock, then
     * queues the rejection with dialogs enabled.
     */
    public static Action rejAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            String imei;
            synchronized (MainWindow.newDevsTable) {
                int modelRow = Integer.valueOf(e.getActionCommand());
                imei = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 0).toString();
                ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).hideRow(modelRow);
            }
            devRejected(imei, true);
        }
    };
}
