/*
 * Checks NetworkTask's queue of pending commands: appending joins the strings, and removePending
 * drops complete commands that start with a prefix but keeps an unterminated one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class PendingCommandsTest {
    /**
     * Reads the private static queue by reflection, as one string.
     */
    static String pending() throws Exception {
        Field field = NetworkTask.class.getDeclaredField("pendingCommands");
        field.setAccessible(true);
        return (String) field.get(null);
    }

    @Test
    public void queuesCommandsAndRemovesThoseOfAPrefix() throws Exception {
        NetworkTask.appendPending("<XY,1,2,0,0,0>\r\n");
        NetworkTask.appendPending("<B>\r\n");
        NetworkTask.appendPending("<XY,3,4,0,0,0>\r\n");
        NetworkTask.removePending("<XY");
        assertEquals("<B>\r\n", pending());
        // No \r\n ends this command, so removing the prefix leaves it queued.
        NetworkTask.appendPending("<XY,5");
        NetworkTask.removePending("<XY");
        assertEquals("an unterminated command stays queued", "<B>\r\n<XY,5", pending());
        NetworkTask.removePending("<B");
        assertEquals("<XY,5", pending());
    }
}
