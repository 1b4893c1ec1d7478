package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class PendingCommandsTest {
    static String pending() throws Exception {
        Field field = cb.class.getDeclaredField("pendingCommands");
        field.setAccessible(true);
        return (String) field.get(null);
    }

    @Test
    public void queuesCommandsAndRemovesThoseOfAPrefix() throws Exception {
        cb.appendPending("<XY,1,2,0,0,0>\r\n");
        cb.appendPending("<B>\r\n");
        cb.appendPending("<XY,3,4,0,0,0>\r\n");
        cb.removePending("<XY");
        assertEquals("<B>\r\n", pending());
        cb.appendPending("<XY,5");
        cb.removePending("<XY");
        assertEquals("an unterminated command stays queued", "<B>\r\n<XY,5", pending());
        cb.removePending("<B");
        assertEquals("<XY,5", pending());
    }
}
