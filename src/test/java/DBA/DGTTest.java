/*
 * Checks DGT's answers to bare agents, which reach it only through plain messages. Each ask
 * returns the reply as "performative content", so one string comparison checks both parts. The
 * setup method only constructs a server agent, never started, before the tests ask DGT anything.
 */
package DBA;

import static org.junit.Assert.assertEquals;

import es.upv.dsic.gti_ia.core.ACLMessage;
import es.upv.dsic.gti_ia.core.AgentID;

import org.junit.BeforeClass;
import org.junit.Test;

/** DGT's rules, seen by bare agents that DGT does not know. */
public class DGTTest {

    /**
     * For example "14 DGT_Agent ID has not been subscribed", built from the REFUSE constant.
     */
    static final String REFUSED = ACLMessage.REFUSE + " DGT_Agent ID has not been subscribed";

    @BeforeClass
    public static void startDGT() throws Exception {
        new ServerAgent(new AgentID("Starter"));
    }

    @Test(timeout = 60000)
    public void unknownAgentIsRefused() throws Exception {
        Bare stranger = new Bare("Stranger");
        assertEquals(REFUSED, stranger.ask(ACLMessage.CANCEL, ""));
        assertEquals(REFUSED, stranger.ask(ACLMessage.REQUEST, "DGT_Restart"));
        assertEquals(REFUSED, stranger.ask(ACLMessage.CONFIRM, "DGT_Waiting"));
        assertEquals(REFUSED, stranger.ask(ACLMessage.INFORM, "DGT_Done restarted"));
    }

    @Test(timeout = 60000)
    public void subscribedAgentGetsBadProtocolForUnknownRequestOrInform() throws Exception {
        Bare member = new Bare("Member");
        assertEquals(ACLMessage.INFORM + " DGT_Subscribed", member.ask(ACLMessage.SUBSCRIBE, ""));
        // A subscribed agent's request or inform with unknown content is not understood rather
        // than refused.
        assertEquals(ACLMessage.NOT_UNDERSTOOD + " DGT_Bad protocol.", member.ask(ACLMessage.REQUEST, "DGT_Hello"));
        assertEquals(ACLMessage.NOT_UNDERSTOOD + " DGT_Bad protocol.", member.ask(ACLMessage.INFORM, "DGT_Hello"));
    }

    @Test(timeout = 60000)
    public void newConversationDropsSuperAgentsOfThePrevious() throws Exception {
        Bare first = new Bare("First");
        Bare second = new Bare("Second");
        assertEquals(ACLMessage.INFORM + " DGT_Subscribed", first.ask(ACLMessage.SUBSCRIBE, "conversation-1"));
        assertEquals(ACLMessage.INFORM + " DGT_Subscribed", second.ask(ACLMessage.SUBSCRIBE, "conversation-2"));
        // Second subscribed with another conversation, so First is no longer known: its cancel is
        // refused while Second's cancel is accepted.
        assertEquals(REFUSED, first.ask(ACLMessage.CANCEL, ""));
        assertEquals(ACLMessage.INFORM + " DGT_Unsubscribed", second.ask(ACLMessage.CANCEL, ""));
    }
}
