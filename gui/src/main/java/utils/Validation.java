package utils;

import gui.Tray;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public class Validation {

    public static boolean isHistDays(final String d) {
        try {
            // Accepts 1 to 1096 days; a non-number is logged and yields false.
            int dd = Integer.valueOf(d);
            return dd > 0 && dd < 1097;
        } catch (NumberFormatException ex) {
            Tray.LOG(ex.toString());
        }
        return false;
    }

    public static boolean isMySQLAuth(final String auth) {
        // Length must be 1 to 16; a null auth throws.
        return !auth.isEmpty() && auth.length() < 17;
    }

    /**
     * Detects whether the port-pair-mapping-array contains duplicates.
     *
     * @param p The pairs, e.g. [IP1, Port1, IP2, Port2], also with empty
     * entries like [IP1, Port1, IP2, Port2, "", ""]
     *
     * @return if there are mappings which point to the same destination
     */
    public static boolean crossEachOther(final String... p) {
        // Entries are read as (IP, port) pairs, so the array length must be even or p[i + 1]
        // throws.
        for (int i = 0; i < p.length; i += 2) {
            // Pairs with an empty IP or port are skipped and never count as duplicates.
            if (!p[i].isEmpty() && !p[i + 1].isEmpty()) {
                for (int j = i + 2; j < p.length; j += 2) {
                    if (!p[j].isEmpty() && !p[j + 1].isEmpty()) {
                        // Ports are compared as numbers, so "080" and "80" collide; a non-numeric
                        // port throws NumberFormatException.
                        if (p[i].equals(p[j])
                                && Integer.parseInt(p[i + 1]) == Integer.parseInt(p[j + 1]))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks if a new entry, like destination-IP and destination-Port, crosses
     * a rule.
     *
     * @param ip - destination IP
     * @param port - destination Port
     * @param rules the rule as [IP, first port, last port], e.g. for
     * PortForwarding
     * @return Is Cross if Return is true
     */
    public static boolean confCross(final String ip, final String port, final String... rules) {
        // An empty ip or port never crosses a rule.
        if (!ip.isEmpty() && !port.isEmpty()) {
            int p = Integer.parseInt(port);
            // rules needs at least three entries; the range is inclusive, e.g. [ip, "1000",
            // "1010"] matches ports 1000 and 1010.
            if (ip.equals(rules[0])) {
                return p >= Integer.parseInt(rules[1]) && p <= Integer.parseInt(rules[2]);
            }
        }
        return false;
    }

    /**
     * Returns if the String is an IP address, or is empty.
     *
     * @param ip the ip-address to be checked
     * @return if the IP-address is valid or empty
     */
    public static boolean isOptionalIP(final String ip) {
        // Unlike isIP, a null ip throws here.
        if (ip.trim().isEmpty()) {
            return true;
        }
        return isIP(ip);
    }

    public static boolean isIP(final String ip) {
        try {
            // Any string InetAddress can resolve, including a host name that needs a lookup, makes
            // this return true; the checks below run only when resolution fails.
            InetAddress.getByName(ip);
            return true;
        } catch (UnknownHostException e) {
            Tray.LOG(e.toString());
        }

        if (ip == null || ip.trim().isEmpty()) {
            return false;
        }
        if (ip.length() < 7) {
            return false;
        }

        String s[] = ip.split(".");
        if (s.length == 4) //IPv4
        {
            // only the first part is checked
            try {
                int k = Integer.parseInt(s[0]);
                return !(k < 0 || k > 255);
            } catch (NumberFormatException e) {
                return false;
            }
        }

        if (ip.charAt(0) == '[' && ip.charAt(ip.length() - 1) == ']') {
            //maybe IPv6
            s = ip.substring(1, ip.length() - 1).split(":", -1);
            int s2 = 0;
            for (int i = 0; i < s.length; i++) {
                if (s[i] != null && !s[i].isEmpty()) {
                    try {
                        int k = Integer.parseInt(s[i], 16); //16 for hex-form
                        if (k < 0 || k > 65535) {
                            return false;
                        }
                    } catch (NumberFormatException e) {
                        return false;
                    }
                } else {
                    s2++;
                }
            }
            // Empty groups come from "::" compression; at most one empty piece is accepted, e.g.
            // "[1::2]" splits into "1", "", "2".
            if (s2 <= 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * With strict set, only a literal IPv4 address of four numbers 0 to 255 passes; no host name
     * is looked up.
     */
    public static boolean isIP(final String ip, final boolean strict) {
        if (!strict) {
            return isIP(ip);
        }
        String[] s = ip == null ? new String[0] : ip.trim().split("\\.", -1);
        if (s.length != 4) {
            return false;
        }
        for (String part : s) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * With strict set, port 0 is refused as well.
     */
    public static boolean isPort(final String port, final boolean strict) {
        return isPort(port) && (!strict || Integer.parseInt(port) > 0);
    }

    public static boolean isPort(final String port) {
        if (port == null || port.trim().isEmpty()) {
            return false;
        }
        try {
            int p = Integer.parseInt(port);
            return !(p < 0 || p > 65535);
        } catch (NumberFormatException e) {
            Tray.LOG(e.toString());
            return false;
        }
    }

    /**
     * Returns if the String is a port, or is empty.
     *
     * @param port the port to be checked
     * @return if the port is a port-number from [0,65535] or empty
     */
    public static boolean isOptionalPort(final String port) {
        if (port.trim().isEmpty()) {
            return true;
        }
        return isPort(port);
    }

    public static boolean isComStart(final String com) {
        try {
            int c = Integer.parseInt(com);
            // Accepts 1 to 256.
            return c > 0 && c < 257;
        } catch (NumberFormatException e) {
            Tray.LOG(e.toString());
            return false;
        }
    }

    /**
     * Returns if the String takes the requirements of a valid user(name)
     *
     * @param name the user(name) to be checked
     *
     * @return if the String contains a potential valid user(name)
     */
    public static boolean isUser(final String name) {
        // \w allows letters, digits and underscore; the underscore is then rejected, leaving 4 to
        // 16 letters or digits.
        Pattern p = Pattern.compile("[\\w]{4,16}");
        boolean b = name.matches(p.pattern());
        b = b && !name.contains("_");
        return b;
    }

    public static boolean isUserPassword(final String pass) {
        // Passwords must follow the same rule as user names.
        return isUser(pass);
    }
}
