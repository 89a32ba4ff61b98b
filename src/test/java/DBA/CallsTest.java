/*
 * Checks calls a subclass can make: trace events print only between activating and deactivating
 * the trace service, and after changeIdentity the agent receives a message sent to its new name.
 * The test captures System.out, lets a bare agent send to the new name, waits for the finalize
 * latch, then searches the captured text.
 */
package DBA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.upv.dsic.gti_ia.core.ACLMessage;
import es.upv.dsic.gti_ia.core.AgentID;
import es.upv.dsic.gti_ia.core.TraceEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Calls offered to subclasses. */
public class CallsTest {

    static class Renamed extends ServerAgent {

        final CountDownLatch renamed = new CountDownLatch(1);
        final CountDownLatch finalized = new CountDownLatch(1);

        Renamed(AgentID aid) throws Exception {
            super(aid);
        }

        @Override
        protected void execute() {
            try {
                sendTraceEvent(new TraceEvent("test", getAid(), "before on"));
                activateTraceService();
                sendTraceEvent(new TraceEvent("test", getAid(), "while on"));
                deactivateTraceService();
                sendTraceEvent(new TraceEvent("test", getAid(), "after off"));
                changeIdentity(new AgentID("NewName"));
                // Released only after the rename, so the bare agent's message is sent once the new
                // name is registered.
                renamed.countDown();
                print("got " + receiveACLMessage().getContent());
            } catch (Exception ex) {
                error("failed: " + ex);
            }
        }

        @Override
        public void finalize() {
            finalized.countDown();
        }
    }

    @Test(timeout = 30000)
    public void renamedAgentGetsMessagesTracesOnlyWhileOnAndStillEnds() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Renamed agent = new Renamed(new AgentID("OldName"));
            agent.start();
            assertTrue(agent.renamed.await(20, TimeUnit.SECONDS));
            // Caller is a bare agent outside DGT that sends straight to the new name.
            new Bare("Caller").send("NewName", ACLMessage.INFORM, "hello");
            // Its cancel, sent under the new name, is refused by DGT; that refusal ends the wait.
            assertTrue(agent.finalized.await(20, TimeUnit.SECONDS));
        } finally {
            System.setOut(original);
        }
        String printed = out.toString();
        assertTrue(printed, printed.contains("NewName: got hello"));
        assertTrue(printed, printed.contains("while on"));
        assertFalse(printed, printed.contains("before on"));
        assertFalse(printed, printed.contains("after off"));
        // The limit -1 keeps trailing empty pieces, so pieces minus one counts every occurrence:
        // "TRACE a" splits into two pieces, giving one. Exactly one trace line is expected.
        assertEquals(1, printed.split("TRACE", -1).length - 1);
    }
}
