/*
 * Declares the service message types as bare enum constants with no fields or methods, so each is
 * told apart only by its name and declaration order.
 */
package enums;

/**
 * values() and ordinal() follow declaration order, so inserting a constant shifts the ordinal of
 * every later one.
 */
public enum ServiceMessageType {
    /**
     * Service messages
     */
    DEVICELIST,
    REGISTERDEVICE,
    UNREGISTERDEVICE,
    OK,
    REJECT,
    EDITDEVICE,
    WRONGPORT,
    FIRMWAREUPDATE,
    SETOTAPTIMETABLE,
    NEW,
    ADDNEW,
    REJECTNEW,
    NODATA,
    CALLDEVICES,
    PDUSMSDEVICES,
    SMSDEVICES,
    CALLREPORTREADY,
    UPDREPORTREADY,
    SETTINGSREPORTREADY,
    SMSREPORTREADY,
    REMOTESETTINGS,
    ACCESS,
    AUTHORIZATION,
    NOMODEM,
    SERVERTYPE,
    SERVER64,
    SERVER32,
    GETDELSET,
    SETDELSET,
    DELSET,
    FOREIGNAUTH,
    ERRORFILEFORMAT,
    GETSMSPROGRESS,
    SMSPROGRESS,
    RAWSMSREPORT,
    RAWSMSREPORTREADY,
    ALLCOMMANDS,
    SENDCOMMANDS,
    GETAVAILCOMS,
    AVAILCOMS,
    CSQUPDATETASK,
    GETDEVSETTINGS,
    DEVSETTINGSLOADED,
}
