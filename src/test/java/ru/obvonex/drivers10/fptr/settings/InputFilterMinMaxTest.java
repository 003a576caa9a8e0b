/*
 * Checks InputFilterMinMax through filter, where null means the edit is accepted and an empty
 * string means it is refused.
 */
package ru.obvonex.drivers10.fptr.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputFilterMinMaxTest {

    @Test
    public void numberFilterTakesBoundsInEitherOrder() {
        // Bounds given as 10 then 1 still act as the range 1 to 10.
        InputFilterMinMax filter = new InputFilterMinMax("10", "1");
        assertNull(filter.filter("5", 0, 1, new SpannedString(""), 0, 0));
        // "1" typed before "5" makes 15, which is above 10.
        assertEquals("", filter.filter("1", 0, 1, new SpannedString("5"), 0, 0));
        // A lone minus sign is refused.
        assertEquals("", filter.filter("-", 0, 1, new SpannedString(""), 0, 0));
    }

    @Test
    public void numberFilterChecksTheTextTheEditLeaves() {
        // Each case judges the text the edit leaves behind, not the typed character alone.
        InputFilterMinMax filter = new InputFilterMinMax(10, 20);
        // "1" typed before "5" gives 15
        assertNull(filter.filter("1", 0, 1, new SpannedString("5"), 0, 0));
        // "0" typed before "2" gives 02
        assertEquals("", filter.filter("0", 0, 1, new SpannedString("2"), 0, 0));
        // the "5" of "15" selected and replaced by "9" gives 19
        assertNull(filter.filter("9", 0, 1, new SpannedString("15"), 1, 2));
    }
}
