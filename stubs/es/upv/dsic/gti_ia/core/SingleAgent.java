// Stand-in for the agent platform's SingleAgent: a plain in-process replacement, not the platform's
// code. Every agent lives in this JVM; a message reaches its receiver on that agent's own daemon
// delivery thread, in the order sent.
package es.upv.dsic.gti_ia.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.qpid.transport.Option;

public class SingleAgent {

    /** The platform: each registered name and the agent that holds it. */
    private static final Map<String, SingleAgent> AGENTS = new HashMap<>();

    /** A connection of this agent to the platform; close() ends it. */
    public static class Session {

        private final Runnable onClose;

        Session(Runnable onClose) {
            this.onClose = onClose;
        }

        /** Deliveries are handed over in this JVM, so no acknowledgement is pending. */
        public void flushProcessed(Option... options) {
        }

        public void close() {
            onClose.run();
        }
    }

    private AgentID aid;
    private volatile boolean closed = false;
    private volatile boolean traceActive = false;
    private final ExecutorService deliveries;
    protected final Session session = new Session(this::leavePlatform);
    protected final Session traceSession = new Session(() -> traceActive = false);

    public SingleAgent(AgentID aid) throws Exception {
        synchronized (AGENTS) {
            register(aid);
            this.aid = aid;
            deliveries = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, aid.getLocalName() + "-delivery");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    private void register(AgentID newAid) throws Exception {
        if (AGENTS.containsKey(newAid.getLocalName())) {
            throw new Exception("Agent ID " + newAid.getLocalName() + " already exists on the platform");
        }
        AGENTS.put(newAid.getLocalName(), this);
    }

    /** Frees the name and ends the deliveries to this instance; pending ones are dropped. */
    private void leavePlatform() {
        synchronized (AGENTS) {
            closed = true;
            AGENTS.remove(aid.getLocalName(), this);
            deliveries.shutdown();
        }
    }

    /** Hands the message to the receiver's delivery thread; dropped when nobody holds the name. */
    public void send(ACLMessage message) {
        synchronized (AGENTS) {
            SingleAgent receiver = AGENTS.get(message.getReceiver().getLocalName());
            if (receiver != null) {
                receiver.deliveries.execute(() -> {
                    if (!receiver.closed) {
                        receiver.onMessage(message);
                    }
                });
            }
        }
    }

    public void start() {
        new Thread(this::run, aid.getLocalName()).start();
    }

    public void run() {
        init();
        execute();
        finalize();
    }

    protected void init() {
    }

    protected void execute() {
    }

    public void onMessage(ACLMessage message) {
    }

    @Override
    protected void finalize() {
    }

    public AgentID getAid() {
        return aid;
    }

    public String getName() {
        return aid.getLocalName();
    }

    public void changeIdentity(AgentID newAid) throws Exception {
        synchronized (AGENTS) {
            register(newAid);
            AGENTS.remove(aid.getLocalName(), this);
            aid = newAid;
        }
    }

    public void activateTraceService() {
        traceActive = true;
    }

    public void deactivateTraceService() {
        traceActive = false;
    }

    public void sendTraceEvent(TraceEvent event) {
        if (traceActive) {
            System.out.println(event);
        }
    }
}
