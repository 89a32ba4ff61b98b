package DBA;

import es.upv.dsic.gti_ia.core.ACLMessage;
import es.upv.dsic.gti_ia.core.AgentID;

import java.util.concurrent.CountDownLatch;

/** Two server agents for the restart tests: Sender sends Receiver more than 65000 numbered messages. */
class Flood {

    static final int COUNT = 65010;

    static class Sender extends ServerAgent {

        volatile int sent = 0;

        Sender() throws Exception {
            super(new AgentID("Sender"));
        }

        @Override
        protected void execute() {
            for (int i = 0; i < COUNT; i++) {
                sendMessage(ACLMessage.INFORM, Integer.toString(i), new AgentID("Receiver"));
                sent++;
            }
            sendMessage(ACLMessage.INFORM, "END", new AgentID("Receiver"));
        }
    }

    static class Receiver extends ServerAgent {

        /** How many messages came in order, before END. */
        volatile int inOrder = 0;
        final CountDownLatch subscribed = new CountDownLatch(1);

        Receiver() throws Exception {
            super(new AgentID("Receiver"));
        }

        @Override
        protected void execute() {
            subscribed.countDown();
            try {
                for (ACLMessage m = receiveACLMessage(); !m.getContent().equals("END"); m = receiveACLMessage()) {
                    if (m.getContent().equals(Integer.toString(inOrder))) {
                        inOrder++;
                    }
                }
            } catch (InterruptedException ex) {
                error("interrupted");
            }
        }
    }

    /** Waits for the thread that runs the named agent; true once it has ended. */
    static boolean ended(String name, long millis) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                thread.join(millis);
                return !thread.isAlive();
            }
        }
        return true;
    }
}
