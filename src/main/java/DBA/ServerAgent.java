/*
 * Wraps a platform agent in a protocol that periodically restarts it, in step with all other
 * agents, through the shared DGT coordinator. Each agent subscribes to DGT after init and
 * unsubscribes before finalize. On the message thread, myOnMessage turns DGT control INFORMs into
 * state changes and queues everything else for receiveACLMessage and the onMessage hook. The
 * restart work runs on the agent's own thread inside sleep and send through checkForReset: past
 * TIME_TO_RESTART counted messages it requests a restart, confirms when asked to pause, replaces
 * its agent when allowed, reports done and waits to continue.
 */
package DBA;

import es.upv.dsic.gti_ia.core.ACLMessage;
import es.upv.dsic.gti_ia.core.AgentID;
import es.upv.dsic.gti_ia.core.TraceEvent;

public class ServerAgent {

    private static DGT dgt; // One DGT for all agents

    private enum STATE {
        /**
         * Only WORKING lets send through; checkForReset acts on RESTARTING and READY_TO_RESTART,
         * and the other states last until a DGT control message changes them.
         */
        WORKING, REQUESTING, WAITING, RESTARTING, READY_TO_RESTART, RESTARTED
    };

    /**
     * Count of sent plus received messages above which a restart is requested; resetAgent only
     * builds a new agent past half of this value.
     */
    private static Integer TIME_TO_RESTART = 65000;
    private final static Integer TIME_TO_SLEEP_IDLE = 1000;
    private final static Integer TIME_TO_SLEEP_WORKING = 100;
    private final static Integer TIME_TO_SLEEP_ON_RECEIVE_WORKING = 10;
    private final DGTMessageQueue queue = new DGTMessageQueue();
    private final String name;
    private MiddleWareAgent agent;
    private Boolean subscribedOnDGT;
    private Integer timeToSleep;
    private Integer timeToSleepOnReceive;
    private Integer counter;
    /**
     * Number of agent replacements, reported on finalize.
     */
    private Integer restarts;
    private STATE state;

    static {
        // Loading the class starts the shared agent named "DGT". If the platform already has one,
        // the field stays null and agents address the existing one by name; any other failure ends
        // the process with status 1.
        try {
            dgt = new DGT(new AgentID("DGT"));
            dgt.start();
        } catch (Exception ex) {
            if (ex.getMessage().equals("Agent ID DGT already exists on the platform")) {
                dgt = null;
            } else {
                System.err.println("Error starting DGT Agent");
                System.exit(1);
            }
        }
    }

    public ServerAgent(AgentID aid) throws Exception {
        // The init callback subscribes to DGT after the subclass init, and the finalize callback
        // unsubscribes before the subclass finalize, except in the DGT agent itself.
        agent = new MiddleWareAgent(aid,
                () -> {
                    init();
                    if (!getName().equals("DGT")) {
                        subscribeDGT();
                    }
                },
                () -> execute(),
                (message) -> myOnMessage(message),
                () -> {
                    if (!getName().equals("DGT")) {
                        unSubscribeDGT();
                    }
                    finalize();
                    if (restarts > 0) {
                        error(restarts + " restarts.");
                    }
                });
        subscribedOnDGT = false;
        timeToSleep = TIME_TO_SLEEP_WORKING;
        timeToSleepOnReceive = TIME_TO_SLEEP_ON_RECEIVE_WORKING;
        setState(STATE.WORKING);
        restarts = 0;
        counter = 0;
        // Kept so resetAgent can create the replacement under the same identity.
        this.name = getName();
    }

    /**
     * Every timed sleep is also where the restart protocol advances; an interrupt ends the process
     * with status 2.
     */
    protected void sleep(Integer time) {
        try {
            Thread.sleep(time);
            checkForReset(false);
        } catch (InterruptedException ex) {
            error("Error on idle restarting Agent: " + ex.getMessage(), 2);
        }
    }

    /**
     * Backoff starts at 100 ms and grows by 1 ms per call up to 1000 ms; myOnMessage resets it
     * whenever a message arrives.
     */
    private void sleep() {
        sleep(timeToSleep);
        if (timeToSleep < TIME_TO_SLEEP_IDLE) {
            timeToSleep++;
        }
    }

    /**
     * Same backoff for receive polling, but starting at 10 ms.
     */
    private void sleepOnReceive() {
        sleep(timeToSleepOnReceive);
        if (timeToSleepOnReceive < TIME_TO_SLEEP_IDLE) {
            timeToSleepOnReceive++;
        }
    }

    /**
     * Feeds both the queue read by receiveACLMessage and the subclass onMessage hook.
     */
    private void pushMessage(ACLMessage message) {
        queue.add(message);
        onMessage(message);
    }

    /**
     * Synchronized because the message thread and the agent's own thread both change the state.
     */
    private synchronized void setState(STATE newState) {
        state = newState;
    }

    private synchronized Boolean stateEquals(STATE otherState) {
        return state.equals(otherState);
    }

    private void myOnMessage(ACLMessage message) {
        // Counts received messages toward TIME_TO_RESTART; outgoing ones are counted in send. Both
        // count under the lock that resetAgent holds.
        synchronized (this) {
            counter++;
        }
        timeToSleep = TIME_TO_SLEEP_WORKING;
        timeToSleepOnReceive = TIME_TO_SLEEP_ON_RECEIVE_WORKING;
        // Only DGT_ INFORMs, and DGT's REFUSE to an unknown agent, are control messages; everything
        // else goes to the subclass.
        if (!isDGTMessage(message) || (message.getPerformativeInt() != ACLMessage.INFORM && message.getPerformativeInt() != ACLMessage.REFUSE)) {
            pushMessage(message);
        } else {
            switch (message.getContent()) {
                case "DGT_Subscribed":
                    if (stateEquals(STATE.WORKING)) {
                        subscribedOnDGT = true;
                    }
                    break;
                case "DGT_Unsubscribed":
                    if (stateEquals(STATE.WORKING)) {
                        subscribedOnDGT = false;
                    }
                    break;
                case "DGT_Agent ID has been already subscribed":
                    if (stateEquals(STATE.WORKING)) {
                        subscribedOnDGT = true;
                    }
                    break;
                case "DGT_Agent ID has not been subscribed":
                    if (stateEquals(STATE.WORKING)) {
                        subscribedOnDGT = false;
                    }
                    break;
                case "DGT_Need to restart":
                    setState(STATE.RESTARTING);
                    break;
                case "DGT_Can restart":
                    setState(STATE.READY_TO_RESTART);
                    break;
                case "DGT_Continue":
                    setState(STATE.WORKING);
                    break;
                case "DGT_Can restart DGT":
                    setState(STATE.READY_TO_RESTART);
                    break;
                default:
                    pushMessage(message);
                    break;
            }
        }
    }

    /**
     * Empty content registers this agent as a server agent; blocks until the "DGT_Subscribed"
     * reply sets the flag in myOnMessage.
     */
    private void subscribeDGT() {
        forceMessage(ACLMessage.SUBSCRIBE, "", new AgentID("DGT"));
        while (!subscribedOnDGT) {
            sleep();
        }
    }

    /**
     * Blocks until "DGT_Unsubscribed" clears the flag in myOnMessage.
     */
    private void unSubscribeDGT() {
        forceMessage(ACLMessage.CANCEL, "", new AgentID("DGT"));
        while (subscribedOnDGT) {
            sleep();
        }
    }

    private Boolean isDGTMessage(ACLMessage message) {
        // The length check keeps substring from throwing on short content, so "DGT" gives false
        // and "DGT_x" gives true.
        return ((message.getContent().length() > 3) && message.getContent().substring(0, 4).equals("DGT_"));
    }

    /**
     * Builds a new agent only past 32500 counted messages, half of TIME_TO_RESTART; below that,
     * the round completes with the old agent. The replacement has empty init and finalize, so it
     * does not subscribe again. Holding the lock keeps the counting in myOnMessage and
     * checkForReset out while counter is reset.
     */
    private synchronized void resetAgent() {
        if (counter > TIME_TO_RESTART / 2) {
            agent.closeSession();
            try {
                agent = new MiddleWareAgent(new AgentID(name), () -> {
                }, () -> execute(), (message) -> myOnMessage(message), () -> {
                });
            } catch (Exception ex) {
                error("Restarting Agent: " + ex, 4);
            }
            counter = 0;
            restarts++;
        }
    }

    /**
     * DGT returns to WORKING at once, because its own "Done restarted" is what ends the round;
     * other agents wait in RESTARTED until "DGT_Continue" arrives.
     */
    private void informRestarted() {
        if (getName().equals("DGT")) {
            setState(STATE.WORKING);
        } else {
            setState(STATE.RESTARTED);
        }
        forceMessage(ACLMessage.INFORM, "DGT_Done restarted", new AgentID("DGT"));
        if (!getName().equals("DGT")) {
            while (stateEquals(STATE.RESTARTED)) {
                sleep();
            }
        }
    }

    /**
     * Example: the 65001st counted message while WORKING sends a single REQUEST, and REQUESTING
     * then holds send until DGT answers.
     */
    private void checkCounter() {
        if (stateEquals(STATE.WORKING) && counter > TIME_TO_RESTART) {
            setState(STATE.REQUESTING);
            forceMessage(ACLMessage.REQUEST, "DGT_Restart", new AgentID("DGT"));
        }
    }

    private void restart() {
        if (stateEquals(STATE.READY_TO_RESTART)) {
            resetAgent();
            informRestarted();
        }
    }

    /**
     * After confirming, the agent sleeps. Each sleep calls checkForReset, so once "DGT_Can
     * restart" arrives the restart itself runs nested inside this loop.
     */
    private void informWaiting() {
        if (stateEquals(STATE.RESTARTING)) {
            setState(STATE.WAITING);
            forceMessage(ACLMessage.CONFIRM, "DGT_Waiting", new AgentID("DGT"));
            while (stateEquals(STATE.WAITING)) {
                sleep();
            }
        }
    }

    /**
     * send passes true so outgoing messages count; sleeps pass false. States not listed need no
     * action here.
     */
    private void checkForReset(Boolean sum) {
        if (sum) {
            synchronized (this) {
                counter++;
            }
        }
        switch (state) {
            case WORKING:
                checkCounter();
                break;
            case RESTARTING:
                informWaiting();
                break;
            case READY_TO_RESTART:
                restart();
                break;
        }
    }

    private ACLMessage getMessage(Integer performative, String content, AgentID receiver) {
        ACLMessage message = new ACLMessage();
        message.setSender(getAid());
        message.setReceiver(receiver);
        message.setPerformative(performative);
        message.setContent(content);
        return message;
    }

    /**
     * Sends directly, without counting or waiting for WORKING, so protocol messages still go out
     * during a restart.
     */
    protected void forceMessage(Integer performative, String content, AgentID receiver) {
        ACLMessage message = getMessage(performative, content, receiver);
        agent.send(message);
    }

    /**
     * Goes through send, so the message is counted and may be held during a restart.
     */
    protected void sendMessage(Integer performative, String content, AgentID receiver) {
        send(getMessage(performative, content, receiver));
    }

    protected void print(String message) {
        System.out.println(getName() + ": " + message);
    }

    protected void error(String message) {
        System.err.println(getName() + ": " + message);
    }

    private void error(String message, Integer exit) {
        error(message);
        System.exit(exit);
    }

    /**
     * Counts the message and may start or advance a restart, then holds it until the agent is
     * WORKING again.
     */
    public void send(ACLMessage message) {
        this.checkForReset(true);
        while (!stateEquals(STATE.WORKING)) {
            sleep();
        }
        agent.send(message);
    }

    /**
     * Polls with the receive backoff until pushMessage has queued something.
     */
    protected ACLMessage receiveACLMessage() throws InterruptedException {
        while (queue.isEmpty()) {
            sleepOnReceive();
        }
        return queue.poll();
    }

    protected void init() {
    }

    protected void execute() {
    }

    protected void onMessage(ACLMessage message) {
    }

    public void finalize() {
    }

    protected void activateTraceService() {
        agent.activateTraceService();
    }

    protected void changeIdentity(AgentID _aid) throws Exception {
        agent.changeIdentity(_aid);
    }

    protected void deactivateTraceService() {
        agent.deactivateTraceService();
    }

    public AgentID getAid() {
        return agent.getAid();
    }

    public String getName() {
        return agent.getName();
    }

    protected void run() {
        agent.run();
    }

    protected void sendTraceEvent(TraceEvent tEvent) {
        agent.sendTraceEvent(tEvent);
    }

    public void start() {
        agent.start();
    }
}
