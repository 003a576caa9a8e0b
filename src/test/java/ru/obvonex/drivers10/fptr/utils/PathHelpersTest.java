/*
 * Checks that the tables and logs directories exist, end in the platform separator and sit
 * directly inside the home directory.
 */
package ru.obvonex.drivers10.fptr.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PathHelpersTest {

    @Test
    public void foldersAreMadeAndEndInASeparator() {
        Context context = RuntimeEnvironment.getApplication();
        for (String folder : new String[]{PathHelpers.tablesDirectory(context), PathHelpers.logsDirectory(context)}) {
            assertTrue(folder, folder.endsWith(File.separator) && new File(folder).isDirectory());
            // getParent drops the trailing separator, so one is added back before comparing with
            // homeDirectory, which must therefore end in a separator too.
            assertEquals(PathHelpers.homeDirectory(context), new File(folder).getParent() + File.separator);
        }
    }
}
