/*
 * Adapts the platform's SingleAgent to callbacks supplied at construction: init, execute, message
 * arrival and finalize each run the matching callback. A ServerAgent drives the agent through
 * these callbacks and can close it and build a replacement.
 */
package DBA;

import es.upv.dsic.gti_ia.core.ACLMessage;
import es.upv.dsic.gti_ia.core.AgentID;
import es.upv.dsic.gti_ia.core.SingleAgent;

import java.util.function.Consumer;

public class MiddleWareAgent extends SingleAgent {

    private final Runnable myInit;
    private final Runnable myExecute;
    private final Runnable myFinalize;
    private final Consumer<ACLMessage> myOnMessage;

    public MiddleWareAgent(AgentID aid, Runnable myInit, Runnable myExecute, Consumer<ACLMessage> myOnMessage, Runnable myFinalize) throws Exception {
        super(aid);
        this.myInit = myInit;
        this.myExecute = myExecute;
        this.myOnMessage = myOnMessage;
        this.myFinalize = myFinalize;
    }

    /**
     * Flushes and closes the message session and the trace session; resetAgent calls this before
     * building a replacement agent.
     */
    protected void closeSession() {
        session.flushProcessed();
        session.close();
        traceSession.close();
    }

    @Override
    public void send(ACLMessage message) {
        super.send(message);
    }

    @Override
    protected void init() {
        this.myInit.run();
    }

    @Override
    protected void execute() {
        this.myExecute.run();
    }

    @Override
    public void onMessage(ACLMessage message) {
        // The platform's own handling runs before the callback.
        super.onMessage(message);
        this.myOnMessage.accept(message);
    }

    @Override
    public void finalize() {
        this.myFinalize.run();
    }
}
