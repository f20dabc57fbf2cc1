package utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidationTest {

    @Test
    public void rangesOfTheConfigurationFields() {
        // Ports run from 0 to 65535 inclusive; empty and non-numeric text fail.
        assertTrue(Validation.isPort("0") && Validation.isPort("65535"));
        assertFalse(Validation.isPort("65536") || Validation.isPort("") || Validation.isPort("x"));
        assertTrue(Validation.isHistDays("1") && Validation.isHistDays("1096"));
        assertFalse(Validation.isHistDays("0") || Validation.isHistDays("1097"));
        assertTrue(Validation.isComStart("256"));
        assertFalse(Validation.isComStart("257"));
        assertTrue(Validation.isMySQLAuth("admin"));
        // MySQL names take 1 to 16 characters; the 17-letter name fails.
        assertFalse(Validation.isMySQLAuth("") || Validation.isMySQLAuth("abcdefghijklmnopq"));
        assertTrue(Validation.isOptionalIP(" ") && Validation.isOptionalPort(""));
    }

    @Test
    public void addressesMustNotCross() {
        // "80" and "080" count as the same port.
        assertTrue(Validation.crossEachOther("1.1.1.1", "80", "1.1.1.1", "080"));
        assertFalse(Validation.crossEachOther("1.1.1.1", "80", "", "", "1.1.1.1", "81"));
        assertTrue(Validation.confCross("1.1.1.1", "1000", "1.1.1.1", "1000", "1010"));
        assertFalse(Validation.confCross("1.1.1.1", "1011", "1.1.1.1", "1000", "1010"));
    }

    @Test
    public void userNamesAndPasswords() {
        assertTrue(Validation.isUser("abcd") && Validation.isUserPassword("abcdefghijklmnop"));
        // User names need 4 to 16 characters, and "ab_cd" fails.
        assertFalse(Validation.isUser("abc") || Validation.isUser("ab_cd") || Validation.isUser("abcdefghijklmnopq"));
    }
}
