/*
 * Wraps a MiddleWareAgent, queues the messages it receives, and coordinates periodic replacement
 * of that agent with an agent named "DGT". The constructor hands the wrapped agent four callbacks:
 * subscribe after init, execute, myOnMessage, and unsubscribe before finalize. Every received or
 * sent message increments a counter. Past a threshold, a request/confirm handshake driven by DGT
 * control messages recreates the underlying agent. The handshake advances inside checkForReset,
 * which every sleep and every send calls. Subclasses override init, execute and onMessage, and
 * talk through sendMessage and receiveACLMessage.
 */
package DBA;

import es.upv.dsic.gti_ia.core.ACLMessage;
import es.upv.dsic.gti_ia.core.AgentID;
import es.upv.dsic.gti_ia.core.TraceEvent;

import java.util.UUID;

public class SuperAgent {

    /**
     * Delays in milliseconds: idle waits start at the working values and grow by one per sleep up
     * to TIME_TO_SLEEP_IDLE, e.g. from 100 it takes 900 sleeps to reach 1000.
     */
    private static final Integer TIME_TO_SLEEP_WORKING;
    private static final Integer TIME_TO_SLEEP_IDLE;
    private static final Integer TIME_TO_SLEEP_ON_RECEIVE_WORKING;
    /**
     * Counter threshold: a restart is requested once counter exceeds 65000, but resetAgent acts
     * once it exceeds 65000/2 = 32500.
     */
    private static Integer TIME_TO_RESTART = 65000;

    private enum STATE {WORKING, REQUESTING, WAITING, RESTARTING,READY_TO_RESTART,RESTARTED}

    /**
     * Static, so every instance in one JVM shares this value; it is sent as the content of the
     * SUBSCRIBE message.
     */
    private static final String CONVERSATION_ID = UUID.randomUUID().toString();
    ;

    private MiddleWareAgent agent;

    private final DGTMessageQueue queue;

    private final String name;

    private Boolean subscribedOnDGT;

    private Integer timeToSleep;
    private Integer timeToSleepOnReceive;
    private Integer counter;
    private Integer restarts;

    private STATE state;

    static {
        TIME_TO_SLEEP_IDLE        = 1000;
        TIME_TO_SLEEP_WORKING     = 100;
        TIME_TO_SLEEP_ON_RECEIVE_WORKING = 10;
    }

    {
        queue                   = new DGTMessageQueue();
    }

    public SuperAgent(AgentID aid) throws Exception {
        // DGT subscription runs after the subclass init and blocks until DGT confirms;
        // unsubscription runs before the subclass finalize.
        this.agent              = new MiddleWareAgent(
                aid,
                ()->{
                    init();
                    subscribeDGT();
                },
                () -> execute(),
                message -> myOnMessage(message),
                ()->{
                    unSubscribeDGT();
                    finalize();
                    if(this.restarts > 0)
                        error(this.restarts + " restarts.");
                }
        );
        this.subscribedOnDGT    = false;
        this.timeToSleep    = TIME_TO_SLEEP_WORKING;
        this.timeToSleepOnReceive    = TIME_TO_SLEEP_ON_RECEIVE_WORKING;
        this.setState(STATE.WORKING);
        this.restarts           = 0;
        this.counter            = 0;
        // Cached so resetAgent can recreate the underlying agent under the same identity.
        this.name               = this.getName();
    }

    /**
     * Every wait passes through here, so the restart protocol keeps advancing even while a caller
     * is blocked; an interrupt ends the process with code 2.
     */
    protected void sleep(Integer time) {
        try {
            Thread.sleep(time);
            this.checkForReset(false);
        } catch (InterruptedException ex) {
            error("Error on idle restarting Agent: "+ex.getMessage(), 2);
        }
    }

    private void sleep() {
        this.sleep(this.timeToSleep);
        if(this.timeToSleep < TIME_TO_SLEEP_IDLE)
            this.timeToSleep++;
    }

    private void sleepOnReceive() {
        this.sleep(this.timeToSleepOnReceive);
        if(this.timeToSleepOnReceive < TIME_TO_SLEEP_IDLE)
            this.timeToSleepOnReceive++;
    }

    private void pushMessage(ACLMessage message) {
        this.queue.add(message);
        this.onMessage(message);
    }

    private synchronized void setState(STATE newState) {
        this.state = newState;
    }

    private synchronized Boolean stateEquals(STATE otherState) {
        return this.state.equals(otherState);
    }

    // Control messages from DGT update the subscription/restart state; everything else is queued.
    private void myOnMessage(ACLMessage message){
        // Locked because checkForReset also increments counter; any arrival restores the fast
        // polling delays.
        synchronized(this) {
            this.counter++;
        }
        this.timeToSleep = TIME_TO_SLEEP_WORKING;
        this.timeToSleepOnReceive = TIME_TO_SLEEP_ON_RECEIVE_WORKING;
        // Only DGT_ INFORMs, or a REFUSE for DGT's refusal to an unknown agent, are treated as
        // control. Other DGT_ messages, and unknown contents, go to the queue.
        if(isDGTMessage(message) && (message.getPerformativeInt() == ACLMessage.INFORM || message.getPerformativeInt() == ACLMessage.REFUSE))
            switch(message.getContent()) {
                // Subscription flags change only while WORKING, so replies arriving during a
                // restart handshake are ignored.
                case "DGT_Agent ID has been already subscribed":
                    if(stateEquals(STATE.WORKING))
                        this.subscribedOnDGT = true;
                    break;
                case "DGT_Agent ID has not been subscribed":
                    if(stateEquals(STATE.WORKING))
                        this.subscribedOnDGT = false;
                    break;
                case "DGT_Subscribed":
                    if(stateEquals(STATE.WORKING))
                        this.subscribedOnDGT = true;
                    break;
                case "DGT_Unsubscribed":
                    if(stateEquals(STATE.WORKING))
                        this.subscribedOnDGT = false;
                    break;
                // DGT announces a restart; the next checkForReset answers with DGT_Waiting.
                case "DGT_Need to restart":
                    setState(STATE.RESTARTING);
                    break;
                // Both permission contents lead to the same state, which makes the next
                // checkForReset call restart().
                case "DGT_Can restart DGT":
                    setState(STATE.READY_TO_RESTART);
                    break;
                case "DGT_Can restart":
                    setState(STATE.READY_TO_RESTART);
                    break;
                // Releases agents blocked in informWaiting, informRestarted or send.
                case "DGT_Continue":
                    setState(STATE.WORKING);
                    break;
                default:
                    this.pushMessage(message);
            }
        else
            this.pushMessage(message);
    }

    /**
     * Blocks until DGT answers Subscribed or already subscribed; each sleep still runs
     * checkForReset.
     */
    private void subscribeDGT() {
        this.forceMessage(
                ACLMessage.SUBSCRIBE,
                CONVERSATION_ID,
                new AgentID("DGT")
        );
        while(!this.subscribedOnDGT) this.sleep();
    }

    private void unSubscribeDGT() {
        this.forceMessage(
                ACLMessage.CANCEL,
                "SuperAgent",
                new AgentID("DGT")
        );
        while(this.subscribedOnDGT) this.sleep();
    }

    private Boolean isDGTMessage(ACLMessage message){
        // The length check guards substring(0,4): "DGT_Continue" matches, "DGT" does not.
        return(message.getContent().length() > 3 && message.getContent().substring(0,4).equals("DGT_"));
    }

    private synchronized void resetAgent() {
        // Replacement agent gets empty init and finalize callbacks, so it neither resubscribes nor
        // unsubscribes; a construction failure exits with code 4, otherwise the counter restarts
        // at zero and the restart count feeds the final error report.
        if(this.counter > (TIME_TO_RESTART/2)) {
            this.agent.closeSession();
            try {
                this.agent = new MiddleWareAgent(
                        new AgentID(this.name),
                        ()->{},
                        () -> execute(),
                        message -> myOnMessage(message),
                        ()->{}
                );
            } catch (Exception ex) {
                this.error("Restarting Agent: "+ex, 4);
            }
            this.counter = 0;
            this.restarts++;
        }
    }

    private void informRestarted() {
        // DGT resumes at once; other agents hold RESTARTED until DGT_Continue arrives.
        if(getName().equals("DGT"))
            setState(STATE.WORKING);
        else
            setState(STATE.RESTARTED);
        this.forceMessage(
                ACLMessage.INFORM,
                "DGT_Done restarted",
                new AgentID("DGT")
        );
        if(!getName().equals("DGT"))
            while(stateEquals(STATE.RESTARTED)) this.sleep();
    }

    private void checkCounter(){
        // REQUESTING stops repeat requests; checkForReset does nothing in that state until DGT
        // replies.
        if(stateEquals(STATE.WORKING) && this.counter > TIME_TO_RESTART) {
            setState(STATE.REQUESTING);
            this.forceMessage(
                    ACLMessage.REQUEST,
                    "DGT_Restart",
                    new AgentID("DGT")
            );
        }
    }

    private void restart(){
        if(stateEquals(STATE.READY_TO_RESTART)) {
            resetAgent();
            informRestarted();
        }
    }

    private void informWaiting(){
        // While blocked here, the sleep loop's checkForReset calls restart() once DGT grants
        // permission, so the reset happens inside this wait.
        if(stateEquals(STATE.RESTARTING)) {
            setState(STATE.WAITING);
            this.forceMessage(
                    ACLMessage.CONFIRM,
                    "DGT_Waiting",
                    new AgentID("DGT")
            );
            while (stateEquals(STATE.WAITING)) this.sleep();
        }
    }

    private void checkForReset(Boolean sum){
        if(sum)
            synchronized(this) {
                this.counter++;
            }
        // Read without the lock, unlike the setState and stateEquals calls it dispatches to.
        switch(this.state) {
            case WORKING:
                this.checkCounter();
                break;
            case READY_TO_RESTART:
                this.restart();
                break;
            case RESTARTING:
                this.informWaiting();
                break;
            default:
        }
    }

    private ACLMessage getMessage(
            Integer performative,
            String content,
            AgentID receiver
    ){
        ACLMessage message = new ACLMessage();
        message.setSender(this.getAid());
        message.setReceiver(receiver);
        message.setPerformative(performative);
        message.setContent(content);
        return message;
    }

    /**
     * Sends straight through the current agent without waiting for WORKING, which protocol
     * messages need because they are sent while the agent is not WORKING.
     */
    private void forceMessage(
            Integer performative,
            String content,
            AgentID receiver
    ){
        ACLMessage message = this.getMessage(performative,content,receiver);
        this.agent.send(message);
    }

    protected void sendMessage(
            Integer performative,
            String content,
            AgentID receiver
    ){
        this.send(this.getMessage(performative,content,receiver));
    }

    protected void print(String message){
        System.out.println(this.getName() + ": " + message);
    }
    protected void error(String message){
        System.err.println(this.getName() + ": " + message);
    }
    /**
     * Terminates the whole JVM with the given status.
     */
    private void error(String message, Integer exit){
        this.error(message);
        System.exit(exit);
    }

    public void send(ACLMessage message){
        // Counts the outgoing message, possibly requesting a restart, then holds it until the
        // handshake returns to WORKING.
        this.checkForReset(true);
        while(!this.stateEquals(STATE.WORKING)) this.sleep();
        this.agent.send(message);
    }

    protected ACLMessage receiveACLMessage() throws InterruptedException {
        // Polls with a delay that grows while the queue stays empty and resets when a message
        // arrives.
        while(this.queue.isEmpty())
            this.sleepOnReceive();
        return this.queue.poll();
    }

    protected void init(){

    }

    protected void execute(){

    }

    protected void onMessage(ACLMessage message){
    }

    /**
     * Subclass hook, called from the shutdown callback after DGT unsubscription.
     */
    @Override
    @SuppressWarnings("FinalizeDeclaration")
    public void finalize() {

    }

    //////////////////////////// METODOS DE LA CLASE AGENT ////////////////////////////
    protected void activateTraceService(){
        this.agent.activateTraceService();
    }

    protected void changeIdentity(AgentID _aid) throws Exception {
        this.agent.changeIdentity(_aid);
    }

    protected void deactivateTraceService(){
        this.agent.deactivateTraceService();
    }

    public AgentID getAid() {
        return this.agent.getAid();
    }

    public String getName() {
        return this.agent.getName();
    }

    protected void run() {
        // Delegates to whichever MiddleWareAgent is current, which changes after each reset.
        this.agent.run();
    }

    protected void sendTraceEvent(TraceEvent tEvent){
        this.agent.sendTraceEvent(tEvent);
    }

    public void start(){
        this.agent.start();
    }

}
