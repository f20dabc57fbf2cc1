package channelserver;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * A class creates AT commands to a device.
 */
public class Command 
{
    // Constants
    
    /**
     * Get all settings command.
     */
    public static String GETALLSETTINGS = "$sets\r";
    
    /**
     * GPIO changes table.
     */
    public static String GPIOCHANGE = "@\u0006";
    
    /**
     * Voltage changes table.
     */
    public static String ADCPERIODVOLT = "@\u0007";
    
    /**
     * Current changes table.
     */
    public static String ADCPERIODCUR = "@\b";
    
    /**
     * Voltage consumption table.
     */
    public static String ADCCHANGEVOLT = "@\t";
    
    /**
     * Current consumption table.
     */
    public static String ADCCHANGECUR = "@\n";
    
    /**
     * COM changes table.
     */
    public static String COMCHANGE = "@\u000b";
    
    private static long protTimestampDif = 1230768000000L;

    private static ByteBuffer longBuffer = ByteBuffer.allocate(Long.BYTES * 8);
    
    // Answer and data indicators.
    public static final byte REQUESTSIGN = '@';
    public static final byte COMMANDSIGN = '$';
    public static final byte ERRORSIGN = '%';
    
    /**
     * Device's 1st GPIO state.
     */
    public static final int SETGPIOID = 1;
    
    /**
     * Device's 2nd GPIO state.
     */
    public static final int SETDCDID = 2;
    
    /**
     * Device's 3rd GPIO state.
     */
    public static final int SETDSRID = 3;
    
    /** 
     * Device's 4th GPIO state.
     */
    public static final int SETCTSID = 4;
    
    /**
     * Device's 5th GPIO state
     */
    public static final int SETRIID = 5;
    
    /**
     * GPIO info.
     */
    public static final int GETGPIOID = 6;
    
    /**
     * COM info.
     */
    public static final int GETCOMID = 7;
    
    /**
     * GPIO changes table.
     */
    public static final int GPIOCHANGEID = 8;
    
    /**
     * Voltage changes table.
     */
    public static final int ADCPERIODVOLTID = 9;
    
    /**
     * Current changes table.
     */
    public static final int ADCPERIODCURID = 10;
    
    /**
     * Voltage consumption table.
     */
    public static final int ADCCHANGEVOLTID = 11;
    
    /**
     * Current consumption table.
     */
    public static final int ADCCHANGECURID = 12;
    
    /**
     * COM changes table.
     */
    public static final int COMCHANGEID = 13;
    
    /**
     * Get signal quality ID.
     */
    public static final int CSQID = 14;
    
    /**
     * Get USSD ID.
     */
    public static final int USSDID = 21;
    
    /**
     * Get LBS ID.
     */
    public static final int LBSID = 15;
    
    /**
     * Get temperature ID.
     */
    public static final int TEMPID = 16;
    
    /**
     * Get IPR command ID.
     */
    public static final int IPRID = 17;
    
    /**
     * Get SIM command ID.
     */
    public static final int SIMID = 18;
    
    /**
     * Waiting result ID.
     */
    public static final int WAITID = 19;
    
    /**
     * Delete a counter value ID.
     */
    public static final int DELCOUNTERID = 20;
    
    /**
     * GPIO changes record.
     */
    public static class GpioChange
    {
       byte gpio;
       byte state;
       long time;

       public GpioChange(byte gpio, byte state, long time) {
           this.gpio = gpio;
           this.state = state;
           this.time = time;
       }

       @Override
       public String toString()
       {
            try {
                return new String(new byte[]{gpio, state}, "UTF-8");
            }
            catch(UnsupportedEncodingException ex) {
                return new String(new byte[]{gpio, state});
            }
       }
    }
    
    /**
     * COM changes record.
     */
    public static class ComChange
    {
       byte com;
       long time;
       byte state;

        public ComChange(byte com, long time, byte state) {
            this.com = com;
            this.time = time;
            this.state = state;
        }
        
        @Override
       public String toString() {
            try {
                return new String(new byte[]{com, state}, "UTF-8");
            }
            catch(UnsupportedEncodingException ex) {
                return new String(new byte[]{com, state});
            }
       }
    }
    
    /**
     * AdcPeriod record. Voltage or current period.
     */
    public static class AdcPeriod
    {
       byte gpio;
       long time;
       byte[] state;

        public AdcPeriod(byte gpio, long time, byte[] state) {
            this.gpio = gpio;
            this.time = time;
            this.state = state;
        }
        
        @Override
       public String toString() {
            try {
                return new String(new byte[]{gpio, state[0], state[1]}, "UTF-8");
            }
            catch(UnsupportedEncodingException ex) {
                return new String(new byte[]{gpio, state[0], state[1]});
            }
       }
    }
    
    /**
     * Current and voltage consumption.
     */
    public static class AdcChange
    {
       byte gpio;
       long time;
       byte[] state;

        public AdcChange(byte gpio, long time, byte[] state) {
            this.gpio = gpio;
            this.time = time;
            this.state = state;
        }
        
        @Override
       public String toString() {
            try {
                return new String(new byte[]{gpio, state[0], state[1]}, "UTF-8");
            }
            catch(UnsupportedEncodingException ex) {
                return new String(new byte[]{gpio, state[0], state[1]});
            }
       }
    }
    
    /**
     * Checks a GPS unit if it parsed the setting response command. 
     * @param ans 
     * @return 
     */
    public static boolean isErrorPassSetAns(String ans)
    {
        return ans.startsWith((char) Command.ERRORSIGN + Command.GETALLSETTINGS + (char)4);
    }
    
    /**
     * Checks whether a device hasn't understood a command.
     * @param ans A command.
     * @return True if a device didn't recognize a command, otherwise - false.
     */
    public static boolean isUnknownCommandError(String ans)
    {
        if (ans.charAt(0) == Command.ERRORSIGN)
        {
            byte[] b;
            
            try {
                b = ans.getBytes("UTF-8");
            }
            catch(UnsupportedEncodingException ex) {
                b = ans.getBytes();
            }
           
            if (b[b.length - 1] == 3)
            {
                return true;
            }
            else {
                return false;
            }                
        }
        else {
            return false;
        }
    }
    
    
    /**
     * Parses GPIO table records.
     * @param mesContent Message content: 
     * {'@', '\u0006', Gpio number (1Byte), pairs of state(1Byte) and timestamp(6Byte)}
     * @return List of records.
     */
    public static LinkedList<GpioChange> parseGpioChange(byte[] mesContent)
    {          
        if ((mesContent.length % 8 != 3) || (mesContent.length < 11))
        {
            return null;
        }
        
        byte gpio = mesContent[2];
        
        LinkedList<GpioChange> res = new LinkedList<>();
        
        byte state;
        GpioChange curGpio;
        long time;
        long lastTime = 0;
        
        int ind = 3;
        
        while(mesContent.length > ind + 8 - 1)
        {
            state = mesContent[ind++];
            if ((state != 0) && (state != 1))
            {
                return null;
            }
            
            time = Command.protTimestampDif + Command.bytesToLong(mesContent, ind, 6); 
            ind+=7;
            
            if (time == lastTime) 
            {
                ++time;
            }
            
            lastTime = time;  
            
            curGpio = new GpioChange(gpio, state, time);           
            res.add(curGpio);
        }
        
        return res;
    }
    
    /**
     * Parses ComChange table records.
     * @param mesContent Message content: 
     * {'@', COM changes code, COM number (1Byte), pairs of state(1Byte) and timestamp(6Byte)}
     * @return List of records.
     */
    public static LinkedList<ComChange> parseComChange(byte[] mesContent)
    {
        if ((mesContent.length % 7 != 3) || (mesContent.length < 10))
        {
            return null;
        }
        
        byte com = mesContent[2];
        
        LinkedList<ComChange> res = new LinkedList<>();
        
        byte state;
        long time;
        long lastTime = 0;
        
        ComChange curCom;
        
        int ind = 3;
        
        while(mesContent.length > ind + 7 - 1)
        {
            state = mesContent[ind];
            ind++;
            
            time = Command.protTimestampDif + Command.bytesToLong(mesContent, ind, 6); 
            ind+=6;
            
            if (time == lastTime) 
            {
                ++time;
            }
            
            lastTime = time;  
            
            curCom = new ComChange(com, time, state);
            res.add(curCom);
        }
        
        return res;
    }
    
    /**
     * Parses AdcPeriod records.
     * @param mesContent Message content: 
     * {'@', '\u0007', Gpio number(1Byte), Timestamp(6Byte), Period time(4Byte), pairs of state(2Byte, scale and low value)}
     * @return List of records.
     */
    public static LinkedList<AdcPeriod> parseAdcPeriod(byte[] mesContent)
    {
        if ((mesContent.length % 2 != 1) || (mesContent.length < 15))
        {
            return null;
        }
        
        long period = Command.bytesToLong(mesContent, 9, 4);
        long startTime = Command.protTimestampDif + Command.bytesToLong(mesContent, 3, 6);
        byte gpio = mesContent[2];
        
        LinkedList<AdcPeriod> res = new LinkedList<>();
            
        byte[] state;
        
        AdcPeriod curAdc;
        
        int ind = 13;
        
        while(mesContent.length > ind + 1)
        {
            state = new byte[2];
            
            state[0] = mesContent[ind];
            state[1] = mesContent[ind + 1];
            ind+=2;
            
            curAdc = new AdcPeriod(gpio, startTime, state);
            startTime += period;
            res.add(curAdc);
        }
        
        return res;
    }
    
    /**
     * Parses AdcChange record.
     * @param mesContent Message content: 
     * {'@', ADC changes code, Gpio number(1Byte), pairs of timestamp(6Byte) and state(2Byte, scale and low value)}
     * @return List of records.
     */
    public static LinkedList<AdcChange> parseAdcChange(byte[] mesContent)
    {    
        if ((mesContent.length % 8 != 3) || (mesContent.length < 11))
        {
            return null;
        }
        
        byte gpio = mesContent[2];
        
        LinkedList<AdcChange> res = new LinkedList<>();
        
        long lastTime = 0;
        long time;
        AdcChange curAdc;
        
        int ind = 3;
        
        while(mesContent.length > ind + 8 - 1)
        {
            time = Command.protTimestampDif + Command.bytesToLong(mesContent, ind, 6); 
            
            if (time == lastTime) 
            {
                ++time;
            }
            
            lastTime = time;  
            
            curAdc = new AdcChange(gpio, time, new byte[]{mesContent[ind + 6], mesContent[ind + 7]});          
            ind+=8;
            res.add(curAdc);
        }
        
        return res;
    }
    
    /**
     * Checks if a answer is an error command.
     * @param content A content.
     * @return True - if this is an error command.
     */
    public static boolean isErrorAnswer(byte[] content)
    {
        return (content[0] == Command.ERRORSIGN);
    }
    
    /**
     * Checks if a answer is an error command.
     * @param mes A string content.
     * @return True - if this is an error command.
     */
    public static boolean isErrorAnswer(String mes)
    {
        return (mes.charAt(0) == Command.ERRORSIGN);
    }
    
    /**
     * Get a command answer without a command text.
     * @param content A server's answer.
     * @return An answer itself.
     */
    public static String getCommandAnswer(byte[] content)
    {
        String ans;
        
        switch(content[0])
        {
            case Command.COMMANDSIGN:
                try {
                        ans = new String(content, "UTF-8");                          
                    }
                    catch(UnsupportedEncodingException ex) {
                        ans = new String(content); 
                }
                
                if (ans.contains("\r"))
                {
                    return ans.split("\r", 2)[1];                       
                }
                else
                {
                    return ans;
                } 
                
            case Command.REQUESTSIGN:                  
                if (content.length > 2)
                {
                    try {
                        return new String(content, 2, content.length - 2, "UTF-8");                          
                    }
                    catch(UnsupportedEncodingException ex) {
                            return new String(content, 2, content.length - 2);
                    }
                }
                else
                {
                    return "";
                }
            case Command.ERRORSIGN:
                if (content.length > 3)
                {
                    return  (new String(new byte[]{content[content.length-1]}));
                }
                else
                {
                    return  (new String(new byte[]{0}));
                }
             default:
                try {
                        ans = new String(content, "UTF-8");                          
                 }
                 catch(UnsupportedEncodingException ex) {
                        ans = new String(content); 
                 }
                if (ans.contains("\r"))
                {
                    return ans.split("\r", 2)[1];
                } 
                else
                {
                    return ans;
                }                 
        } 
    }
    
    /**
     * Returns a command text.
     * @param content A server's answer.
     * @return A string with a command name.
     */
    public static String getCommandText(byte[] content)
    {
        String ans;
        
        if (content.length > 1)
        {
            if (content[0] == Command.REQUESTSIGN)
            {
                try {
                    return new String(new byte[]{content[0], content[1]}, "UTF-8");                          
                }
                catch(UnsupportedEncodingException ex) {
                        return new String(new byte[]{content[0], content[1]});
                }
            }
            else
            {
                if (content[0] == Command.COMMANDSIGN)
                {
                    try {
                        return (new String(content, "UTF-8")).split(("\r"))[0];                          
                    }
                    catch(UnsupportedEncodingException ex) {
                        return (new String(content)).split(("\r"))[0];
                    }
                }
                else
                {
                    if (content[0] == Command.ERRORSIGN)
                    {
                        try {
                            return new String(content, 1, content.length - 2, "UTF-8");                          
                        }
                        catch(UnsupportedEncodingException ex) {
                                return new String(content, 1, content.length - 2);
                        }
                    }
                    else
                    {
                        try {
                                ans = new String(content, "UTF-8");                          
                            }
                            catch(UnsupportedEncodingException ex) {
                                ans= new String(content); 
                        }
                        // the command text comes before the first carriage return
                        if (ans.contains("\r"))
                        {
                            return (ans).split(("\r"))[0];                       
                        } 
                        else
                        {
                            return ans;
                        }                        
                    }
                }                
            }
        }
        else
        {
            return null;
        }
    }
    
    
    private static long bytesToLong(byte[] bytes, int startInd, int length)
    {
        // Big-endian value, left-padded with zeros to a full long
        longBuffer.clear();
        longBuffer.put(new byte[Long.BYTES - length]);
        longBuffer.put(bytes, startInd, length);
        longBuffer.flip(); 
        
        return longBuffer.getLong();
    }
}
