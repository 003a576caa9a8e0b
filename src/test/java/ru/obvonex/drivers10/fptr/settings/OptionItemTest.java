/*
 * Checks how the spinner, checkbox and device rows turn text into values and back.
 */
package ru.obvonex.drivers10.fptr.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionItemTest {

    @Test
    public void spinnerTracksChangesFromItsFirstValue() throws Exception {
        OptionItemSpinner port = new OptionItemSpinner("Port", "", "",
                new JSONArray("[{\"key\":\"0\",\"description\":\"RS232\"},{\"key\":\"2\",\"description\":\"TCP/IP\"}]"));
        // Setting the value from text does not count as a change.
        port.setValueAsString("2");
        assertFalse(port.isValueChanged());
        // Choosing an item does.
        port.setSelectedItem(0);
        assertTrue(port.isValueChanged());
        // an unknown key leaves the selection
        port.setValueAsString("9");
        // "9" is not among the keys, so item 0 stays chosen.
        assertEquals("0", port.getValueAsString());
        assertEquals("RS232", port.getLabel());
        // With no item chosen the value is an empty string.
        port.setSelectedItem(-1);
        assertEquals("", port.getValueAsString());
    }

    @Test
    public void checkboxReadsTrueInAnyCase() {
        OptionItemCheckbox checkbox = new OptionItemCheckbox("AutoEnableBluetooth", "", "");
        // "TRUE" reads as checked and is written back in lower case.
        checkbox.setValueAsString("TRUE");
        assertEquals("true", checkbox.getValueAsString());
        // Any other word reads as unchecked.
        checkbox.setValueAsString("yes");
        assertFalse(checkbox.isChecked());
    }

    @Test
    public void deviceTakesTheWholeAddressBeforeTheSeparator() {
        OptionItemDevice device = new OptionItemDevice("MACAddress", "", "");
        // Only the text before '|' is the address.
        device.setValueAsString("00:11:22:33:44:55|Касса");
        assertEquals("00:11:22:33:44:55", device.getValueAsString());
        // Nothing before '|' gives an empty address.
        device.setValueAsString("|Касса");
        assertEquals("", device.getValueAsString());
    }
}
