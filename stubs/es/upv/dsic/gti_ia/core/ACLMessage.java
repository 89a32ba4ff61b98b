// Stand-in for the agent platform's ACLMessage: a plain in-process replacement, not the platform's code.
package es.upv.dsic.gti_ia.core;

/**
 * Holds only sender, receiver, performative and content, unlike the platform's ACLMessage, which
 * also carries fields such as a conversation id.
 */
public class ACLMessage {

    public static final int CANCEL = 2;
    public static final int CONFIRM = 4;
    public static final int INFORM = 7;
    public static final int NOT_UNDERSTOOD = 10;
    public static final int REFUSE = 14;
    public static final int REQUEST = 16;
    public static final int SUBSCRIBE = 19;

    private AgentID sender;
    private AgentID receiver;
    private int performative;
    private String content;

    public AgentID getSender() {
        return sender;
    }

    public void setSender(AgentID sender) {
        this.sender = sender;
    }

    public AgentID getReceiver() {
        return receiver;
    }

    public void setReceiver(AgentID receiver) {
        this.receiver = receiver;
    }

    public int getPerformativeInt() {
        return performative;
    }

    public void setPerformative(int performative) {
        this.performative = performative;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
