/*
 * Checks how DeviceLicenseParser picks a licence text out of an XML device list, and how its byte
 * helpers join arrays and narrow ints to bytes.
 */
package ru.obvonex.fwupdater25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DeviceLicenseParserTest {

    static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstLicense10OfTheNumericallyMatchingSerial() {
        String list = "<devices><device sn=\"7\"><licenses><license id=\"9\">X</license>"
                + "<license id=\"10\">A</license><license id=\"10\">B</license></licenses></device></devices>";
        // Serial "007" matches sn "7" as a number. Licence id 9 is passed over, and of the two
        // licences with id 10 the first one, "A", wins.
        assertEquals("A", DeviceLicenseParser.getLicenseText("007", xml(list)));
        assertNull(DeviceLicenseParser.getLicenseText("8", xml(list)));
        // A cut-off document gives null rather than an exception.
        assertNull(DeviceLicenseParser.getLicenseText("7", xml("<devices>")));
    }

    @Test
    public void bytesAreJoinedAndCutToEightBits() {
        assertArrayEquals(new byte[]{1, 2, 3}, DeviceLicenseParser.concat(new byte[]{1}, new byte[]{2, 3}));
        // Each int keeps only its low 8 bits: 0x1AB becomes 0xAB and 0xFF becomes -1.
        assertArrayEquals(new byte[]{(byte) 0xAB, -1}, DeviceLicenseParser.toByteArray(0x1AB, 0xFF));
    }
}
