/*
 * Coordinates a synchronized restart of every subscribed agent. Messages handed to onMessage are
 * queued and handled one at a time by the execute loop, which dispatches on performative and then
 * calls checkStates to move the protocol on. A restart goes from WAITING to ON_RESTART (ask all to
 * pause, count confirmations), then AFTER_RESTART (count "Done restarted" reports back down), then
 * ON_RESTART_DGT (DGT restarts itself), and back to WAITING. Subscriptions, cancellations and
 * requests that arrive outside WAITING are held in lists and replayed at that point. The loop ends
 * once a server agent has subscribed and none remain.
 */
package DBA;

import es.upv.dsic.gti_ia.core.ACLMessage;
import es.upv.dsic.gti_ia.core.AgentID;

import java.util.ArrayList;

public class DGT extends ServerAgent {

    /**
     * Only WAITING handles subscriptions, cancellations and requests at once; the other three
     * states belong to a restart in progress and defer them.
     */
    private enum STATE {WAITING, ON_RESTART, AFTER_RESTART, ON_RESTART_DGT}
    /**
     * Idle time, measured from the start of each wait on an empty queue, after which super agents
     * are dropped from a restart in progress; see checkForSuperAgentsZombies.
     */
    private final static Integer WAITING_MILLISECONDS_FOR_SUPERAGENTS = 20000;
    /**
     * Idle sleep starts at TIME_TO_SLEEP_WORKING and grows by 1 ms per empty poll up to this
     * value, so about 900 idle polls bring it to a second.
     */
    private final static Integer TIME_TO_SLEEP_IDLE = 1000;
    private final static Integer TIME_TO_SLEEP_WORKING = 100;
    
    /**
     * Local names of agents that subscribed with empty content; once this is empty after a first
     * subscription, the loop exits.
     */
    private ArrayList<String> serverAgents;
    /**
     * Local names of agents that subscribed with a conversation ID as content; only those sharing
     * the latest ID are kept.
     */
    private ArrayList<String> superAgents;
    /**
     * Deferred messages, replayed when DGT reports its own restart done, grouped as subscriptions,
     * then cancellations, then requests.
     */
    private ArrayList<ACLMessage> toSubscribe;
    private ArrayList<ACLMessage> toCancel;
    private ArrayList<ACLMessage> toRequest;
    private DGTMessageQueue queue;
    /**
     * The message being handled; subscribe, isSubscribed, inform, confirm and cancel() read this
     * field rather than a parameter.
     */
    private ACLMessage message;
    /**
     * Counted up by "DGT_Waiting" confirmations during ON_RESTART and down by "DGT_Done restarted"
     * reports during AFTER_RESTART.
     */
    private Integer msgsReceived;
    private Boolean exit;
    private DGT.STATE state;
    /**
     * Set by the first server-agent subscription, so the exit check in checkStates cannot fire
     * before anyone has joined.
     */
    private Boolean anyoneSubscribed;
    private String conversationID;
    private Integer activity;
    private Integer timeToSleep;

    public DGT(AgentID aid) throws Exception {
        super(aid);
    }

    @Override
    protected void init() {
        serverAgents = new ArrayList<>();
        superAgents = new ArrayList<>();
        toSubscribe = new ArrayList<>();
        toCancel = new ArrayList<>();
        toRequest = new ArrayList<>();
        queue = new DGTMessageQueue();
        msgsReceived = 0;
        setState(STATE.WAITING);
        exit = false;
        anyoneSubscribed = false;
        conversationID = "";
        activity = 0;
        timeToSleep = TIME_TO_SLEEP_WORKING;
    }

    private void setState(DGT.STATE newState) {
        state = newState;
    }

    private Boolean stateEquals(DGT.STATE otherState) {
        return state.equals(otherState);
    }

    private void subscribeServerAgent(AgentID aid) {
        if (!serverAgents.contains(aid.getLocalName())) {
            serverAgents.add(aid.getLocalName());
        }
        anyoneSubscribed = true;
    }

    /**
     * A new conversation ID replaces the whole super-agent list. Example: A and B subscribe with
     * "c1", giving [A, B]; C then subscribes with "c2", giving [C].
     */
    private void subscribeSuperAgent(ACLMessage message) {
        if (!message.getContent().equals(conversationID)) {
            conversationID = message.getContent();
            superAgents = new ArrayList<>();
        }
        if (!superAgents.contains(message.getSender().getLocalName())) {
            superAgents.add(message.getSender().getLocalName());
        }
    }

    /**
     * Empty content marks a server agent and anything else a super agent; either way the sender
     * gets "DGT_Subscribed", which ends its wait in subscribeDGT.
     */
    private void subscribeAgent(ACLMessage message) {
        if (message.getContent().equals("")) {
            subscribeServerAgent(message.getSender());
        } else {
            subscribeSuperAgent(message);
        }
        forceMessage(ACLMessage.INFORM, "DGT_Subscribed", message.getSender());
    }

    private void subscribe() {
        if (stateEquals(STATE.WAITING)) {
            subscribeAgent(message);
        } else {
            toSubscribe.add(message);
        }
    }

    /**
     * Also answers an unknown sender with REFUSE, so callers need not send their own rejection.
     */
    private Boolean isSubscribed() {
        String name = message.getSender().getLocalName();
        if (!serverAgents.contains(name) && !superAgents.contains(name)) {
            forceMessage(ACLMessage.REFUSE, "DGT_Agent ID has not been subscribed", message.getSender());
            return false;
        }
        return true;
    }

    /**
     * In WAITING, a restart request from DGT itself or a subscribed agent zeroes the confirmation
     * count and asks every subscriber to pause. Any other content gets NOT_UNDERSTOOD. Outside
     * WAITING the message is kept for replay.
     */
    private void request(ACLMessage message) {
        if (stateEquals(STATE.WAITING)) {
            if (message.getSender().getLocalName().equals("DGT") || isSubscribed()) {
                if (message.getContent().equals("DGT_Restart")) {
                    msgsReceived = 0;
                    setState(STATE.ON_RESTART);
                    serverAgents.forEach(aid -> forceMessage(ACLMessage.INFORM, "DGT_Need to restart", new AgentID(aid)));
                    superAgents.forEach(aid -> forceMessage(ACLMessage.INFORM, "DGT_Need to restart", new AgentID(aid)));
                } else {
                    forceMessage(ACLMessage.NOT_UNDERSTOOD, "DGT_Bad protocol.", message.getSender());
                }
            }
        } else {
            toRequest.add(message);
        }
    }

    /**
     * "Done restarted" from DGT itself ends the round: all subscribers are told to continue, and
     * the state returns to WAITING before the replay, so replayed messages are handled rather than
     * deferred again. From a subscriber, the same content moves to AFTER_RESTART and counts one
     * agent down.
     */
    private void inform() {
        if (message.getSender().getLocalName().equals(getName())) {
            if (message.getContent().equals("DGT_Done restarted")) {
                serverAgents.forEach(aid -> forceMessage(ACLMessage.INFORM, "DGT_Continue", new AgentID(aid)));
                superAgents.forEach(aid -> forceMessage(ACLMessage.INFORM, "DGT_Continue", new AgentID(aid)));
                setState(STATE.WAITING);
                toSubscribe.forEach(msg -> subscribeAgent(msg));
                toSubscribe = new ArrayList<>();
                toCancel.forEach(msg -> cancel(msg));
                toCancel = new ArrayList<>();
                toRequest.forEach(msg -> request(msg));
                toRequest = new ArrayList<>();
            }
        } else if (isSubscribed()) {
            if (message.getContent().equals("DGT_Done restarted")) {
                setState(STATE.AFTER_RESTART);
                msgsReceived--;
            } else {
                forceMessage(ACLMessage.NOT_UNDERSTOOD, "DGT_Bad protocol.", message.getSender());
            }
        }
    }

    /**
     * Pause confirmations are compared with the number of subscribers in checkStates.
     */
    private void confirm() {
        if (isSubscribed()) {
            if (message.getContent().equals("DGT_Waiting")) {
                msgsReceived++;
            }
        }
    }

    /**
     * Removes the sender from whichever list holds it and always acknowledges, which releases the
     * sender's wait in unSubscribeDGT.
     */
    private void cancel(ACLMessage message) {
        String name = message.getSender().getLocalName();
        if (serverAgents.contains(name)) {
            serverAgents.remove(name);
        } else if (superAgents.contains(name)) {
            superAgents.remove(name);
        }
        forceMessage(ACLMessage.INFORM, "DGT_Unsubscribed", message.getSender());
    }

    private void cancel() {
        if (isSubscribed()) {
            if (stateEquals(STATE.WAITING)) {
                cancel(message);
            } else {
                toCancel.add(message);
            }
        }
    }

    /**
     * Runs after every handled message. In ON_RESTART, "DGT_Can restart" goes to all once
     * confirmations cover every subscriber, and again after each later message while the state
     * stays ON_RESTART; with 3 server and 2 super agents, msgsReceived must reach 5. In
     * AFTER_RESTART, a count back at 0 lets DGT restart itself.
     */
    private void checkStates() {
        if (stateEquals(STATE.ON_RESTART)) {
            if (msgsReceived >= serverAgents.size() + superAgents.size()) {
                serverAgents.forEach(aid -> forceMessage(ACLMessage.INFORM, "DGT_Can restart", new AgentID(aid)));
                superAgents.forEach(aid -> forceMessage(ACLMessage.INFORM, "DGT_Can restart", new AgentID(aid)));
            }
        } else if (stateEquals(STATE.AFTER_RESTART)) {
            if (msgsReceived == 0) {
                forceMessage(ACLMessage.INFORM, "DGT_Can restart DGT", new AgentID("DGT"));
                setState(STATE.ON_RESTART_DGT);
            }            
        }
        if (anyoneSubscribed && serverAgents.isEmpty()) {
            exit = true;
        }
    }

    /**
     * Called on each idle poll with the time the wait began. After 20 s with no message outside
     * WAITING, drops all super agents and sets the count so the phase can finish with server
     * agents alone: 0 completes AFTER_RESTART, and the server count meets the ON_RESTART
     * threshold. The INFORM to itself queues a message so the loop wakes and runs checkStates.
     */
    private void checkForSuperAgentsZombies(Long time) {
        if (!state.equals(STATE.WAITING) && (System.currentTimeMillis() - time) > WAITING_MILLISECONDS_FOR_SUPERAGENTS) {
            activity = 0;
            superAgents = new ArrayList<>();
            if (stateEquals(STATE.AFTER_RESTART)) {
                msgsReceived = 0;
            } else {
                msgsReceived = serverAgents.size();
            }
            forceMessage(ACLMessage.INFORM, "DGT_Unsubscribed SuperAgents by TIME_OUT", getAid());
        }
        
    }

    @Override
    protected void execute() {
        while (!exit) {
            Long time = System.currentTimeMillis();
            while (queue.isEmpty()) {
                // ServerAgent.sleep also runs checkForReset, which is how DGT carries out its own
                // restart while idle.
                sleep(timeToSleep);
                checkForSuperAgentsZombies(time);
                if (timeToSleep < TIME_TO_SLEEP_IDLE) {
                    timeToSleep++;
                }
            }
            timeToSleep = TIME_TO_SLEEP_WORKING;
            activity = 0;
            message = queue.poll();
            switch (message.getPerformativeInt()) {
                case ACLMessage.SUBSCRIBE:
                    subscribe();
                    break;
                case ACLMessage.REQUEST:
                    request(message);
                    break;
                case ACLMessage.INFORM:
                    inform();
                    break;
                case ACLMessage.CONFIRM:
                    confirm();
                    break;
                case ACLMessage.CANCEL:
                    cancel();
                    break;
            }
            checkStates();
        }
    }

    @Override
    public void onMessage(ACLMessage msg) {
        // Receives every message that ServerAgent passes on, so all handling happens on the
        // execute thread.
        queue.add(msg);
    }

}
