package DBA;

import es.upv.dsic.gti_ia.core.ACLMessage;
import es.upv.dsic.gti_ia.core.AgentID;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A bare platform agent that DGT does not know: it sends what a test says and keeps what it gets. */
class Bare {

    final BlockingQueue<ACLMessage> replies = new LinkedBlockingQueue<>();
    final MiddleWareAgent agent;

    Bare(String name) throws Exception {
        agent = new MiddleWareAgent(new AgentID(name), () -> { }, () -> { }, replies::add, () -> { });
    }

    void send(String receiver, int performative, String content) {
        ACLMessage message = new ACLMessage();
        message.setSender(agent.getAid());
        message.setReceiver(new AgentID(receiver));
        message.setPerformative(performative);
        message.setContent(content);
        agent.send(message);
    }

    /** Sends to DGT and returns its answer as "performative content". */
    String ask(int performative, String content) throws InterruptedException {
        send("DGT", performative, content);
        ACLMessage reply = replies.poll(10, TimeUnit.SECONDS);
        return reply == null ? "no reply" : reply.getPerformativeInt() + " " + reply.getContent();
    }
}
