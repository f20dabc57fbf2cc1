/*
 * Keeps the desktop tool's settings in small text and properties files and exposes them through
 * static getters and setters. Every path starts from getAppDir, which on Windows points into a
 * folder under the all-users profile and creates it with its config and lang subfolders on first
 * use; on other systems it returns an empty prefix, so paths start at the working directory.
 * Several getters write a default file when theirs is missing and then read it back, so the first
 * call goes through the same parsing as later calls. Failures are mostly logged through Tray.LOG
 * and turned into null, empty or false results; importWritables instead lets copy errors reach its
 * caller. needImportWritables and importWritables together move files from folders beside the
 * program into the data folder once, and an imported.ini marker records that this has happened.
 */
package utils;

import gui.Tray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class ParseFiles {

    /**
     * Days without contact after which the client's "actual only" view marks an offline device
     * as old (setting "Eset", 30 when unset).
     */
    public static String Eset = getSetting("Eset") == null ? "30" : getSetting("Eset");

    /**
     * The device fields the client's search looks in, from the setting "search": one 0/1 a field
     * (IMEI, description, connection type, address, server address, firmware, SIM, phones, time,
     * OTAP, device type); IMEI and description when unset.
     */
    public static boolean[] getSearch() {
        String set = getSetting("search");
        if (set == null) {
            set = "11000000000";
        }
        boolean[] res = new boolean[11];
        // The loop stops at the shorter of the array and the setting, and any character other than
        // '1' counts as off; e.g. "101" turns on fields 0 and 2 and leaves the other nine off.
        for (int i = 0; i < res.length && i < set.length(); i++) {
            res[i] = set.charAt(i) == '1';
        }
        return res;
    }

    /**
     * Returns null when the key is missing or config.properties cannot be read. The file is loaded
     * fresh on every call.
     */
    public static String getSetting(String set) {
        Properties prop = new Properties();
        // A missing file throws FileNotFoundException, which is an IOException, so it is only
        // logged and prop stays empty.
        try (InputStream is = new FileInputStream((ParseFiles.getAppDir()) + "config\\config.properties")) {
            prop.load(is);
        } catch (IOException ex) {
            Tray.LOG(ex.toString());
        }
        return prop.getProperty(set);
    }

    /**
     * Properties.store rewrites the whole file, so comments in it are lost and key order can
     * change between saves.
     */
    public static void rememberSetting(String set, String value) {
        Properties prop = new Properties();
        try {
            // The existing keys are loaded first so that the store below keeps them; without this
            // step the file would end up holding only the new key.
            try (InputStream is = new FileInputStream((ParseFiles.getAppDir()) + "config\\config.properties")) {
                prop.load(is);
            } catch (FileNotFoundException ex) {
                Tray.LOG(ex.toString());
            }
            // Opening the output stream truncates the file, which is why it comes only after the
            // load above has finished and closed its stream.
            try (OutputStream output = new FileOutputStream((ParseFiles.getAppDir()) + "config\\config.properties")) {
                prop.setProperty(set, value);
                prop.store(output, null);
            }
        } catch (IOException ex) {
            Tray.LOG(ex.toString());
        }
    }

    public static boolean isServ64() {
        // Architecture of the current process
        String arch = System.getenv("PROCESSOR_ARCHITECTURE");
        // Set when a 32-bit process runs on a 64-bit OS
        String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");

        // Example: a 32-bit JVM on 64-bit Windows sees "x86" in the first variable but "AMD64" in
        // the second, so realArch is "64"; only an architecture ending in "64" yields true.
        String realArch = arch.endsWith("64")
                || wow64Arch != null && wow64Arch.endsWith("64") ? "64" : "32";
        Tray.LOG("OS - " + realArch + "Bit");

        if ("64".equals(realArch)) {
            return true;
        }

        return false;
    }

    public static void rememberSocketsOnStart(boolean onStart) {
        String fileName = (ParseFiles.getAppDir()) + "config\\sockets.ini";

        try (OutputStream os = new FileOutputStream(new File(fileName));) {
            // The stored value is inverted: true is saved as "0" and false as "1".
            // openSocketsOnStart reads "0" back as true, so the pair round-trips.
            byte[] b = (onStart) ? "0".getBytes() : "1".getBytes();
            os.write(b);
        } catch (IOException e) {
            Tray.LOG(e.toString());
        }
    }

    public static boolean openSocketsOnStart() {
        boolean isSwitchedOn = false;
        String fileName = (ParseFiles.getAppDir()) + "config\\sockets.ini";

        try (InputStream is = new FileInputStream(new File(fileName));) {
            byte[] b = new byte[is.available()];
            is.read(b);
            // The file must hold exactly "0"; a trailing newline, any other content or a missing
            // file gives false.
            isSwitchedOn = new String(b).equals("0");
        } catch (IOException e) {
            Tray.LOG(e.toString());
        }

        return isSwitchedOn;
    }

    /**
     * Returns host, port, user and password in the order rememberDbParams writes them, each
     * trimmed; lines after the fourth are ignored.
     */
    public static String[] getDbParams() {
        String fileName = (ParseFiles.getAppDir()) + "config\\db.ini";
        Tray.LOG(fileName);
        String[] res = new String[4];
        int i = 0;
        String line;
        File db = new File(fileName);

        if (db.exists()) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));) {
                // Stops at end of file or once four lines are stored, so i ends as the number of
                // lines actually read.
                do {
                    line = br.readLine();
                    if (line != null) {
                        res[i] = line.trim();
                        i++;
                    }
                } while (line != null && i < res.length);
            } catch (IOException e) {
                Tray.LOG(e.toString());
            }
        } else {
            try {
                // A missing file is created with four default lines and read back through the same
                // loop, so the defaults reach the caller by the same path as a saved file.
                db.createNewFile();
                FileWriter db_fw = new FileWriter(db);
                db_fw.write("127.0.0.1\r\n3306\r\nadmin\r\n<password>\r\n");
                db_fw.close();

                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));) {

                    do {
                        line = br.readLine();
                        if (line != null) {
                            res[i] = line.trim();
                            i++;
                        }
                    } while (line != null && i < res.length);
                } catch (IOException e) {
                    Tray.LOG(e.toString());
                }

            } catch (IOException ex) {
                Tray.LOG(ex.toString());
                ex.printStackTrace();
            }
        }

        // A short or failed read is rejected as a whole: e.g. a three-line file leaves i at 3 and
        // res[3] null, and the caller gets null rather than a partly filled array.
        if (i < res.length) {
            return null;
        }

        return res;
    }

    /**
     * Overwrites the file with one value a line; a value holding a line break would shift the
     * fields that getDbParams reads back.
     */
    public static void rememberDbParams(String host, String port, String user, String password) {
        try {
            String fileName = (ParseFiles.getAppDir()) + "config\\db.ini";

            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));) {
                pw.println(host);
                pw.println(port);
                pw.println(user);
                pw.println(password);

            }
        } catch (IOException ex) {
            Tray.LOG(ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Gives the first line of version.ini, "" when reading fails, and null when the file exists
     * but is empty; a missing file is first created holding the default.
     */
    public static String getServerVersion() {
        String v = "";
        String fileName = (ParseFiles.getAppDir()) + "config\\version.ini";
        File version = new File(fileName);

        if (version.exists()) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));) {
                v = br.readLine();

            } catch (IOException e) {
                Tray.LOG(e.toString());
            }
        } else {
            try {
                version.createNewFile();
                FileWriter version_fw = new FileWriter(version);
                version_fw.write("2.4\r\n");
                version_fw.close();

                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));) {
                    v = br.readLine();

                } catch (IOException e) {
                    Tray.LOG(e.toString());
                }

            } catch (IOException ex) {
            }
        }
        return v;
    }

    /**
     * This file name is relative to the working directory, not to getAppDir. Lines are kept
     * untrimmed, empty ones included, and a missing file gives an empty list.
     */
    public static LinkedList<String> getAllowedIms() {
        String fileName = "allowedImei.ini";
        String temp;
        LinkedList<String> ims = new LinkedList<String>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));) {
            temp = br.readLine();
            while (temp != null) {
                ims.add(temp);
                temp = br.readLine();
            }
        } catch (IOException e) {
            Tray.LOG(e.toString());
        }
        return ims;
    }

    public static boolean getMainMode() {

        Properties prop = new Properties();
        // Unlike getSetting, this reads config.properties at the top of the data folder, not in
        // its config subfolder.
        try (InputStream is = new FileInputStream((ParseFiles.getAppDir()) + "config.properties")) {
            prop.load(is);
            // Only the exact value "secondary" selects secondary mode; any other value, such as
            // "Secondary" or "main", gives true.
            if (!prop.getProperty("mode").equals("secondary")) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            Tray.LOG(e.toString());
            // When the file cannot be read, "mode=main" is written, and this call reports main
            // mode as the later calls do.
            prop.setProperty("mode", "main");
            try (OutputStream os = new FileOutputStream((ParseFiles.getAppDir()) + "config.properties")) {
                prop.store(os, null);
            } catch (IOException ex) {
                Tray.LOG(ex.toString());
            }
            return true;
        }

    }

    /*[0] - bind in
     * [1] - bind out
     * [2] - port in
     * [3] - port out
     * [4] - com start
     */
    public static String[] getRules() {
        try {
            String[] s = new String[5];
            String fileName = (ParseFiles.getAppDir()) + "config\\ipport.ini";
            Tray.LOG(fileName);
            File ports = new File(fileName);

            // Lines missing from a short file come back as null entries, since readLine returns
            // null at end of file; the returned array always has five slots.
            if (ports.exists()) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
                    s[0] = br.readLine();
                    s[1] = br.readLine();
                    s[2] = br.readLine();
                    s[3] = br.readLine();
                    s[4] = br.readLine();
                }
            } else {
                // The default binds both directions to the local host's address, with ports 35000
                // and 36000 and 10 as the fifth line.
                ports.createNewFile();
                FileWriter ports_fw = new FileWriter(ports);
                ports_fw.write(Inet4Address.getLocalHost().getHostAddress() + "\r\n"
                        + Inet4Address.getLocalHost().getHostAddress() + "\r\n"
                        + "35000\r\n" + "36000\r\n" + "10\r\n");
                ports_fw.close();

                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {

                    s[0] = br.readLine();
                    s[1] = br.readLine();
                    s[2] = br.readLine();
                    s[3] = br.readLine();
                    s[4] = br.readLine();
                }
            }

            return s;
        } catch (IOException e) {
            Tray.LOG(e.toString());
            // Null marks any read or create failure; getComStart relies on catching the exception
            // that indexing into it throws.
            return null;
        }

    }

    public static String getComStart() {
        try {
            // A null array from getRules throws a NullPointerException here, which is caught below
            // and gives ""; a file shorter than five lines still gives null.
            return ParseFiles.getRules()[4];
        } catch (Exception e) {
            Tray.LOG(e.toString());
            return "";
        }

    }

    /**
     * Writes the five values in the order getRules reads them, replacing the whole file.
     */
    public static void rememberRulesSettings(String ip1, String ip2, String port1, String port2, String comStart) {
        try {
            String fileName = (ParseFiles.getAppDir()) + "config\\ipport.ini";
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
            try {
                pw.println(ip1);
                pw.println(ip2);
                pw.println(port1);
                pw.println(port2);
                pw.println(comStart);
            } finally {
                // Closing in finally flushes the buffered lines and releases the file even if a
                // println throws.
                pw.close();
            }

        } catch (IOException ex) {
            Tray.LOG(ex.toString());
        }

    }

    /**
     * Sets Tray.Logg from the first line as a side effect. Only "0" turns recording off, and so does
     * an empty file.
     */
    public static boolean Loggirovanie() {
        boolean record = false;
        String fileName = (ParseFiles.getAppDir()) + "config\\loggers.ini";

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));) {
            String line = br.readLine();
            Tray.Logg = line == null ? "0" : line.trim();
            if ("0".equals(Tray.Logg)) {
                record = false;
            } else {
                record = true;
            }
        } catch (IOException | NumberFormatException ex) {
            // A missing or unreadable file gives false without logging and leaves Tray.Logg as it
            // was.
            return false;
        }
        return record;
    }

    /**
     * Reads lines one and two, skips lines three and four, and takes lines five and six only when
     * line five is not empty, so the list holds two or four trimmed entries.
     */
    public static ArrayList<String> getDeviceAddress() {
        ArrayList<String> res = new ArrayList<String>(4);
        String temp = "";
        String fileName = (ParseFiles.getAppDir()) + "config\\ports.ini";
        Tray.LOG(fileName);
        File ports = new File(fileName);

        if (ports.exists()) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));) {
                temp = br.readLine();
                res.add(temp.trim());
                temp = br.readLine();
                res.add(temp.trim());
                br.readLine();
                br.readLine();
                // A file shorter than five lines makes readLine return null, and the trim throws
                // a NullPointerException, which gives null as a failed read does.
                temp = br.readLine().trim();
                // Example: a non-empty fifth line X with sixth line Y gives [line1, line2, X, Y];
                // an empty fifth line stops at two entries and ignores the rest of the file.
                if (!temp.isEmpty()) {
                    res.add(temp);
                    temp = br.readLine();
                    res.add(temp.trim());
                }
                return res;
            } catch (IOException | NumberFormatException | NullPointerException ex) {
                Tray.LOG(ex.toString());
                return null;
            }
        } else {
            try {
                ports.createNewFile();
                FileWriter ports_fw = new FileWriter(ports);
                // With this default the fifth line is empty, so the read-back below returns only
                // the local address and "5000".
                ports_fw.write(Inet4Address.getLocalHost().getHostAddress() + "\n"
                        + 5000 + "\n" + "127.0.0.1\n" + "5009\n" +
                        "\n0\n\n\n\n" + 1 + "\n");
                ports_fw.close();

                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));) {
                    temp = br.readLine();
                    res.add(temp.trim());
                    temp = br.readLine();
                    res.add(temp.trim());
                    br.readLine();
                    br.readLine();
                    temp = br.readLine().trim();
                    if (!temp.isEmpty()) {
                        res.add(temp);
                        temp = br.readLine();
                        res.add(temp.trim());
                    }
                    return res;
                } catch (IOException | NumberFormatException ex) {
                    Tray.LOG(ex.toString());
                    return null;
                }
            } catch (IOException ex) {
            }
        }

        // Reached only when creating or writing the default file fails; res is still empty then,
        // so the caller gets an empty list rather than null.
        return res;
    }

    /**
     * Returns the lines of delivery.ini unchanged, as setDeliverySettings wrote them; a missing
     * file gives an empty list.
     */
    public static LinkedList<String> getDeliverySettings() {
        LinkedList<String> res = new LinkedList<String>();
        String temp = "";
        String fileName = (ParseFiles.getAppDir()) + "config\\delivery.ini";

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));) {
            temp = br.readLine();
            while (temp != null) {
                res.add(temp);
                temp = br.readLine();
            }
        } catch (IOException e) {
            Tray.LOG(e.toString());
        }
        return res;
    }

    /**
     * Writes one element a line, replacing the file; an element holding a line break would come
     * back from getDeliverySettings as several elements.
     */
    public static void setDeliverySettings(LinkedList<String> set) {
        String fileName = (ParseFiles.getAppDir()) + "config\\delivery.ini";

        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));) {
            for (String s : set) {
                pw.println(s);
            }
        } catch (IOException e) {
            Tray.LOG(e.toString());
        }
    }

    public static boolean showComWarn() {
        String fileName = (ParseFiles.getAppDir()) + "config\\showCom.ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));) {
            String s = br.readLine();
            if (s == null) {
                return false;
            }

            // Only a first line that trims to "+" turns the warning on; an empty or missing file
            // turns it off.
            return s.trim().equals("+");
        } catch (IOException e) {
            Tray.LOG(e.toString());
        }
        return false;
    }

    public static String getLicenseText(String lang) {
        // Looked up relative to the working directory, not getAppDir; lang becomes part of the
        // file name as given.
        String fileName = ("../license/" + lang + ".ini");
        String result = "";
        try (InputStream is = new FileInputStream(new File(fileName));) {
            byte[] b = new byte[is.available()];
            is.read(b);
            // available() on a local file stream gives its full size, so the whole text is read at
            // once and decoded with the platform charset; failure gives "".
            result = new String(b, Charset.defaultCharset());
        } catch (IOException e) {
            Tray.LOG(e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only the marker file's existence matters; licenseAsked creates it empty, after which this
     * returns false.
     */
    public static boolean needAskLicense() {
        return !(new File(getAppDir() + "config\\license.ini")).exists();
    }

    public static void licenseAsked() {
        try {
            (new File(getAppDir() + "config\\license.ini")).createNewFile();
        } catch (IOException e) {
            Tray.LOG(e.toString());
        }
    }

    public static boolean needImportWritables() {
        // Only Windows has the separate data folder, so any other system never imports.
        if (!System.getProperty("os.name").toUpperCase().contains("WIN")) {
            return false;
        }

        String path = (System.getenv("ALLUSERSPROFILE")) + "\\iRZ_Server\\";
        File dir = new File(path);

        // Creating the folder here matches getAppDir; once either has run, this branch is skipped
        // and the imported.ini marker decides.
        if (!dir.exists()) {
            dir.mkdir();
            createWritableStructure();
            return (new File("..\\ChannelServer").exists());
        }


        return ((new File("..\\ChannelServer").exists()) && !(new File(path + "imported.ini")).exists());

    }

    /**
     * Copies the old config folder, then deletes only the listed files from it; a failure there is
     * logged and the import goes on. Later copy errors reach the caller before the marker is
     * created, so needImportWritables keeps asking until a run completes.
     */
    public static void importWritables() throws IOException {
        String path = (System.getenv("ALLUSERSPROFILE")) + "\\iRZ_Server\\";

        File conf = new File("..\\config");
        try {
            if (conf.exists()) {
                System.out.println("config exists");
                FileUtils.copyDirectory(conf, new File(path + "config"));
                FileUtils.deleteQuietly(new File("..\\config\\com.ini"));
                FileUtils.deleteQuietly(new File("..\\config\\license.ini"));
                FileUtils.deleteQuietly(new File("..\\config\\ports.ini"));
                FileUtils.deleteQuietly(new File("..\\config\\short.ini"));
                FileUtils.deleteQuietly(new File("..\\config\\showCom.ini"));
                FileUtils.deleteQuietly(new File("..\\config\\ipport.ini"));
            }
        } catch (Exception e) {
            Tray.LOG(e.toString());
            e.printStackTrace();
        }

        File lang = new File("lang\\selected.ini");
        if (lang.exists()) {
            FileUtils.copyFile(lang, new File(path + "lang\\selected.ini"));
            FileUtils.deleteQuietly(lang);
        }

        File db = new File("..\\ChannelServer");
        // copyFile throws when the source is missing, so this should run only after
        // needImportWritables returned true, which needs ..\ChannelServer to exist.
        FileUtils.copyFile(db, new File(path + "ChannelServer"));
        FileUtils.deleteQuietly(db);

        FileUtils.deleteQuietly(new File("remoteControl"));

        // config.properties is copied but left in place, unlike the files above.
        File prop = new File("..\\config.properties");
        if (prop.exists()) {
            FileUtils.copyFile(prop, new File(path + "config.properties"));
        }

        (new File(path + "imported.ini")).createNewFile();
    }

    /**
     * mkdir creates one level only, so the parent folder must already exist; both callers create
     * it just before.
     */
    public static void createWritableStructure() {
        String path = (System.getenv("ALLUSERSPROFILE")) + "\\iRZ_Server\\";
        (new File(path + "config")).mkdir();
        (new File(path + "lang")).mkdir();
    }

    /**
     * The returned path ends in a backslash so callers can append "config\\..." directly; on
     * non-Windows systems the empty prefix leaves paths relative to the working directory.
     */
    public static String getAppDir() {
        if (!System.getProperty("os.name").toUpperCase().contains("WIN")) return "";

        String path = (System.getenv("ALLUSERSPROFILE")) + "\\iRZ_Server\\";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
            createWritableStructure();
        }

        return path;
    }

}
