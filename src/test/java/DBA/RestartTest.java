/*
 * Floods a receiver with numbered messages from a sender and checks that both agents' threads end,
 * every message arrived in order, and each agent reported one restart on System.err, which is
 * captured for the test and restored afterwards.
 */
package DBA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A coordinated restart once an agent has counted more than 65000 messages. */
public class RestartTest {

    @Test(timeout = 120000)
    public void bothAgentsRestartOnceAndEveryMessageArrives() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream original = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            Flood.Receiver receiver = new Flood.Receiver();
            receiver.start();
            // The sender starts only once the receiver is in execute, so no numbered message is
            // sent before it listens.
            assertTrue(receiver.subscribed.await(20, TimeUnit.SECONDS));
            Flood.Sender sender = new Flood.Sender();
            sender.start();
            assertTrue(Flood.ended("Sender", 90000));
            assertTrue(Flood.ended("Receiver", 20000));
            assertEquals(Flood.COUNT, receiver.inOrder);
        } finally {
            System.setErr(original);
        }
        String printed = err.toString();
        assertTrue(printed, printed.contains("Sender: 1 restarts."));
        assertTrue(printed, printed.contains("Receiver: 1 restarts."));
    }
}
