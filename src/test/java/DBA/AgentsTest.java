/*
 * Runs a server agent and a super agent together and checks the order of their steps and messages.
 * The client sends every item as a request, then reads one reply per item; the server answers each
 * with the item plus "!" until it reads END, which the client sends from its finalize. The test
 * waits on the server's finalize latch, compares the recorded lists, then checks that the DGT
 * thread has ended.
 */
package DBA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.upv.dsic.gti_ia.core.ACLMessage;
import es.upv.dsic.gti_ia.core.AgentID;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A server agent and a super agent live through DGT and exchange messages. */
public class AgentsTest {

    static final List<String> ITEMS = Arrays.asList("a", "b", "c", "d");

    static class Server extends ServerAgent {

        /**
         * Written on the agents' threads and read by the test thread after the latch, so a
         * concurrent list is used.
         */
        final List<String> steps = new CopyOnWriteArrayList<>();
        final List<String> hooked = new CopyOnWriteArrayList<>();
        final CountDownLatch finalized = new CountDownLatch(1);

        Server() throws Exception {
            super(new AgentID("Server"));
        }

        @Override
        protected void init() {
            steps.add("init");
        }

        @Override
        protected void execute() {
            steps.add("execute");
            try {
                // END ends the loop without being added to steps or answered, so the server's
                // steps hold only the four items between execute and finalize.
                for (ACLMessage m = receiveACLMessage(); !m.getContent().equals("END"); m = receiveACLMessage()) {
                    steps.add(m.getContent());
                    sendMessage(ACLMessage.INFORM, m.getContent() + "!", m.getSender());
                }
            } catch (InterruptedException ex) {
                error("interrupted");
            }
        }

        @Override
        protected void onMessage(ACLMessage message) {
            // The assertions expect this hook to see every incoming message, END included,
            // alongside the loop in execute.
            hooked.add(message.getContent());
        }

        @Override
        public void finalize() {
            steps.add("finalize");
            finalized.countDown();
        }
    }

    static class Client extends SuperAgent {

        final List<String> steps = new CopyOnWriteArrayList<>();
        final List<String> hooked = new CopyOnWriteArrayList<>();

        Client() throws Exception {
            super(new AgentID("Client"));
        }

        @Override
        protected void init() {
            steps.add("init");
        }

        @Override
        protected void execute() {
            steps.add("execute");
            try {
                // All requests go out before any reply is read, and the replies are expected in
                // the order the items were sent.
                for (String item : ITEMS) {
                    sendMessage(ACLMessage.REQUEST, item, new AgentID("Server"));
                }
                for (String item : ITEMS) {
                    steps.add(receiveACLMessage().getContent());
                }
            } catch (InterruptedException ex) {
                error("interrupted");
            }
        }

        @Override
        protected void onMessage(ACLMessage message) {
            hooked.add(message.getContent());
        }

        @Override
        public void finalize() {
            // Runs after this agent's cancel, so DGT cannot end before it.
            steps.add("finalize");
            sendMessage(ACLMessage.INFORM, "END", new AgentID("Server"));
        }
    }

    @Test(timeout = 30000)
    public void serverAndSuperAgentSubscribeTalkInOrderAndEnd() throws Exception {
        Server server = new Server();
        Client client = new Client();
        server.start();
        client.start();
        // The server's latch is released only after END, which comes from the client's finalize,
        // so both agents have run through.
        assertTrue(server.finalized.await(20, TimeUnit.SECONDS));

        assertEquals(Arrays.asList("init", "execute", "a", "b", "c", "d", "finalize"), server.steps);
        assertEquals(Arrays.asList("a", "b", "c", "d", "END"), server.hooked);
        assertEquals(Arrays.asList("init", "execute", "a!", "b!", "c!", "d!", "finalize"), client.steps);
        assertEquals(Arrays.asList("a!", "b!", "c!", "d!"), client.hooked);
        // DGT's loop ends with the last server agent's cancel.
        assertTrue(Flood.ended("DGT", 10000));
    }
}
