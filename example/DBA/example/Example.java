package DBA.example;

import DBA.ServerAgent;
import DBA.SuperAgent;
import es.upv.dsic.gti_ia.core.ACLMessage;
import es.upv.dsic.gti_ia.core.AgentID;

/**
 * A server agent that answers each request and a super agent that sends it a few items. Both
 * subscribe to DGT before execute and cancel before finalize; the JVM exits once DGT sees the
 * last server agent cancel.
 */
public class Example {

    static class Shop extends ServerAgent {

        Shop(AgentID aid) throws Exception {
            super(aid);
        }

        @Override
        protected void execute() {
            print("subscribed to DGT, waiting for requests");
            try {
                ACLMessage request = receiveACLMessage();
                while (!request.getContent().equals("STOP")) {
                    sendMessage(ACLMessage.INFORM, "price of " + request.getContent() + ": " + request.getContent().length(), request.getSender());
                    request = receiveACLMessage();
                }
            } catch (InterruptedException ex) {
                error("interrupted: " + ex);
            }
        }

        @Override
        public void finalize() {
            print("unsubscribed from DGT, finalize");
        }
    }

    static class Buyer extends SuperAgent {

        Buyer(AgentID aid) throws Exception {
            super(aid);
        }

        @Override
        protected void execute() {
            print("subscribed to DGT, sending requests");
            try {
                for (String item : new String[]{"apple", "pear", "banana"}) {
                    sendMessage(ACLMessage.REQUEST, item, new AgentID("Shop"));
                    print("reply: " + receiveACLMessage().getContent());
                }
            } catch (InterruptedException ex) {
                error("interrupted: " + ex);
            }
        }

        @Override
        public void finalize() {
            // Runs after this agent's cancel: once the shop cancels too, DGT ends.
            print("unsubscribed from DGT, finalize");
            sendMessage(ACLMessage.REQUEST, "STOP", new AgentID("Shop"));
        }
    }

    public static void main(String[] args) throws Exception {
        // The server agent first: loading ServerAgent starts DGT.
        new Shop(new AgentID("Shop")).start();
        new Buyer(new AgentID("Buyer")).start();
    }
}
