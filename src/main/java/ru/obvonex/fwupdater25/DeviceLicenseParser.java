/*
 * Looks up one license text for a device in an XML stream with an XPath query. It also offers two
 * byte-array helpers: one joins two arrays in order and one narrows ints to bytes.
 */
package ru.obvonex.fwupdater25;

import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DeviceLicenseParser {
    // Returns the text of license 10 for the device with the given serial number, or null if absent.
    public static String getLicenseText(String serialNumber, InputStream xmlStream) {
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            // The resolver binds $sn to the given serial and resolves any other variable name to
            // null.
            xpath.setXPathVariableResolver(
                    name -> "sn".equals(name.getLocalPart()) ? serialNumber : null);
            // number($sn) makes the comparison numeric, so "0042" matches sn="42"; a serial that
            // is not a number gives NaN and matches no device.
            NodeList nodes  = (NodeList)xpath.evaluate(
                    "/devices/device[@sn=number($sn)]/licenses/license[@id=10]",
                    new InputSource(xmlStream), XPathConstants.NODESET);
            if (nodes.getLength() == 0) {
                return null;
            }
            // Only the first match is used when several licenses match.
            return nodes.item(0).getTextContent();
        } catch (Exception e) {
            // Any parse or XPath failure gives the same null as no match.
            return null;
        }
    }

    public static byte[] concat(byte[] key, byte[] sn) {
        byte[] buff = new byte[key.length + sn.length];
        int j = 0;
        // The key bytes come first and the sn bytes follow, with j carrying on where the first
        // loop stopped.
        for (int i = 0; i < key.length; i++, j++) {
            buff[j] = key[i];
        }
        for (int i = 0; i < sn.length; i++, j++) {
            buff[j] = sn[i];
        }
        return buff;
    }

    public static byte[] toByteArray(int... data) {
        byte[] converted = new byte[data.length];
        for (int i = 0; i < converted.length; i++) {
            // Only the low 8 bits are kept, so 200 becomes -56 and 0x1FF becomes -1.
            converted[i] = (byte)(data[i] & 0xFF);
        }
        return converted;
    }
}
