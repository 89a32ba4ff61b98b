/*
 * Runs the flood of the restart test with a third, sleeping super agent subscribed, and checks
 * that the restart still completes, every message arrives in order and both flooding agents report
 * one restart. Meanwhile a bare agent subscribes in the middle of the restart; its answer is
 * expected to be held back and given only after the restart.
 */
package DBA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.upv.dsic.gti_ia.core.ACLMessage;
import es.upv.dsic.gti_ia.core.AgentID;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A super agent that sleeps through a restart is dropped after 20 s of silence. */
public class UnresponsiveSuperAgentTest {

    static class Sleeper extends SuperAgent {

        final CountDownLatch subscribed = new CountDownLatch(1);

        Sleeper() throws Exception {
            super(new AgentID("Sleeper"));
        }

        @Override
        protected void execute() {
            subscribed.countDown();
            try {
                // Ten minutes asleep, so this agent answers nothing while DGT waits on it.
                Thread.sleep(600000);
            } catch (InterruptedException ex) {
                error("interrupted");
            }
        }
    }

    @Test(timeout = 120000)
    public void restartCompletesWithoutTheSleeperAndReplaysALateSubscribe() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream original = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            Flood.Receiver receiver = new Flood.Receiver();
            receiver.start();
            assertTrue(receiver.subscribed.await(20, TimeUnit.SECONDS));
            Sleeper sleeper = new Sleeper();
            sleeper.start();
            assertTrue(sleeper.subscribed.await(20, TimeUnit.SECONDS));
            Flood.Sender sender = new Flood.Sender();
            sender.start();
            // Polls the volatile counter every 100 ms until 64999 sends are done, then waits one
            // second more for the next sends.
            while (sender.sent < 64999) {
                Thread.sleep(100);
            }
            Thread.sleep(1000);
            // The 65000th send has asked for the restart; DGT now waits for the sleeper.
            Bare late = new Bare("Late");
            late.send("DGT", ACLMessage.SUBSCRIBE, "");
            // No reply within 15 seconds shows DGT holds the subscribe while the restart waits.
            assertNull(late.replies.poll(15, TimeUnit.SECONDS));
            assertTrue(Flood.ended("Sender", 60000));
            assertTrue(Flood.ended("Receiver", 20000));
            assertEquals(Flood.COUNT, receiver.inOrder);
            // The held subscribe is answered once the restart is over.
            assertEquals("DGT_Subscribed", late.replies.poll(10, TimeUnit.SECONDS).getContent());
        } finally {
            System.setErr(original);
        }
        String printed = err.toString();
        assertTrue(printed, printed.contains("Sender: 1 restarts."));
        assertTrue(printed, printed.contains("Receiver: 1 restarts."));
    }
}
