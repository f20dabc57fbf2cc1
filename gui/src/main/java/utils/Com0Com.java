/*
 * Drives an external port setup tool, launched from a sibling folder, to list, create and delete
 * pairs of linked virtual COM ports, and picks free port numbers for new pairs. Every call goes
 * through execute, which runs the tool with one command and returns its whole output as one
 * string. getComs and remove(int,int) then cut that string on the "CNC" marker and read port
 * numbers from the pieces. getFreePair checks the listed pairs and the ports in
 * Tray.confFrame.coms so that a new pair does not clash with either.
 */
package utils;

import gui.ComDialog;
import gui.Tray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Com0Com {
    /**
     * Lowest port number that getFreePair will offer; it can be changed through setComStart.
     */
    static int comStart = 16;
    
    public static void setComStart(int com) {
        comStart = com;
    }
    
    public static ArrayList<ComDialog.ComPair> getComs() throws IOException {
        String list = getList();
        ArrayList<ComDialog.ComPair> vcoms = new ArrayList<>();
        
        if (list != null) {
            // Piece 0 is whatever comes before the first marker. Pieces i and i+1 are read as the
            // two ends of one pair, and each number is taken from after "=COM" up to the first
            // comma, so "=COM16,..." yields 16.
            String[] ports = list.split("CNC");
            for (int i = 1; i < ports.length; i+=2) {
                if (ports[i].indexOf(" PortName") >= 0)
                    vcoms.add(new ComDialog.ComPair(
                      Integer.parseInt(ports[i].substring(
                        ports[i].indexOf("=COM") + 4, ports[i].indexOf(',')
                      )),
                      Integer.parseInt(ports[i+1].substring(
                        ports[i+1].indexOf("=COM") + 4, ports[i+1].indexOf(',')
                      ))
                ));
            }
        }
        
        return vcoms;
    }
    
    public static String install(int firstCom, int secondCom) throws IOException {
        return execute("install portName=COM"+ firstCom +",dcd=ropen portName=COM"+ secondCom +",dcd=ropen");
    }
    
    public static boolean remove(int firstCom, int secondCom) throws IOException {
        String list = execute("list");
        if (list == null) return false;
        
        String[] ports = list.split("CNC");
        for (int i = 1; i < ports.length; i+=2) {
            if (ports[i].indexOf(" PortName") >= 0) {
                Integer[] entry = new Integer[3];
                // Pair index: the text from the second character of the piece up to " PortName".
                // It is passed on to remove(int), which deletes the whole pair.
                entry[0] = Integer.parseInt(
                         ports[i].substring(1, ports[i].indexOf(" PortName"))
                );
                entry[1] = Integer.parseInt(
                         ports[i].substring(
                           ports[i].indexOf("=COM") + 4, ports[i].indexOf(',')
                         )
                );
                entry[2] = Integer.parseInt(
                         ports[i+1].substring(
                           ports[i+1].indexOf("=COM") + 4, ports[i+1].indexOf(',')
                         )
                );
                
                // Only the first pair that matches both numbers in this order is removed, so a
                // pair listed the other way round does not match.
                if ((entry[1] == firstCom) && (entry[2] == secondCom)) {
                    Com0Com.remove(entry[0].intValue());
                    return true;
                }
            }
        }
    
        return false;
    }
    
    public static String remove(int com) throws IOException {
        // The pair is named by the tool's own index, not by a port number.
        return execute("--silent remove "+ com);
    }
    
    private static String getList() throws IOException {
        Tray.LOG("Get Com LIST");
        return execute("list");
    }
    
    private static String execute(String command) throws IOException {
        ProcessBuilder pb; 
        
        // Both branches launch the same relative path, so the working directory must sit beside
        // the com0com folder. Each word of the command is an argument of its own.
        if (Tray.serv64)
            pb = new ProcessBuilder(("../com0com/setupc.exe " + command).split(" "));
        else
            pb = new ProcessBuilder(("../com0com/setupc.exe " + command).split(" "));
        
        Process p = pb.start();

        // Lines are kept in a fixed array and later joined without separators, so the result has
        // no line breaks and callers must split on text markers.
        String[] line = new String[10000];
        try (InputStream is = p.getInputStream(); BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            for(int t = 0;((line[t] = br.readLine())!=null);++t);
        }
        // The wait comes after the output has been read to the end. An interrupt is only logged,
        // and the output read so far is still returned.
        try {
            p.waitFor();
        } catch (InterruptedException ex) {
            Tray.LOG(ex.toString());
        }
        
        StringBuilder builder = new StringBuilder();
        for (String s : line)
            if (s != null)
                builder.append(s);

        return builder.toString();
    }

    public static int[] getFreePair(ArrayList<ComDialog.ComPair> coms) {
        int[] pair = new int[] {-1,-1};
        
        // Scans numbers from comStart through 256 and keeps the first two that are not used by any
        // listed pair and not named "COMn" among the configured ports. Example: with comStart 16,
        // a pair (16,17) and COM18 configured, the result is {19,20}.
        for (int i = comStart; i < 257; i++) {
            boolean exists = false;
            for (ComDialog.ComPair cc : coms)
                if ((cc.com0 == i) || (cc.com1 == i)) {
                    exists = true;
                    break;
                }
            if (!exists)
                for (String c : Tray.confFrame.coms)
                    if (c.length() >= 4 && c.startsWith("COM") && Integer.valueOf(c.substring(3)) == i) {
                        exists = true;
                        break;
                    }
            if (!exists) {
                if (pair[0] < 0)
                    pair[0] = i;
                else {
                   pair[1] = i;
                   break;
                }
            }
        }
        
        // Returns null when fewer than two free numbers were found.
        if ((pair[0] <= 0) || (pair[1] <= 0)) return null;
        else return pair;
    }


}
