/*
 * Checks that PimReplyHandler.parseReply trims a reply and sets error[0] when the reply lacks the
 * expected mode prefix.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReplyTest {

    @Test
    public void modeReplyIsTrimmedAndAccepted() {
        // error[0] starts opposite to the expected result, so the test passes only if parseReply
        // sets it.
        boolean[] error = {true, false};
        assertEquals("3|5550003|Hi", PimReplyHandler.getInstance().parseReply(" 3|5550003|Hi\n", error));
        assertFalse(error[0]);
    }

    @Test
    public void replyWithoutModeIsAnError() {
        boolean[] error = {false, false};
        assertEquals("This code is not active.", PimReplyHandler.getInstance().parseReply("This code is not active.\n", error));
        assertTrue(error[0]);
        PimReplyHandler.getInstance().parseReply("11|x", error);
        assertTrue(error[0]);
    }
}
