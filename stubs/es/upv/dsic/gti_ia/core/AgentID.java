// Stand-in for the agent platform's AgentID: a plain in-process replacement, not the platform's code.
package es.upv.dsic.gti_ia.core;

public class AgentID {

    private final String localName;

    public AgentID(String localName) {
        this.localName = localName;
    }

    public String getLocalName() {
        return localName;
    }

    @Override
    public String toString() {
        return localName;
    }
}
