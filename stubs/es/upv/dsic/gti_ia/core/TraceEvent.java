// Stand-in for the agent platform's TraceEvent: a plain in-process replacement, not the platform's code.
package es.upv.dsic.gti_ia.core;

public class TraceEvent {

    private final String service;
    private final AgentID origin;
    private final String content;

    public TraceEvent(String service, AgentID origin, String content) {
        this.service = service;
        this.origin = origin;
        this.content = content;
    }

    @Override
    public String toString() {
        return "TRACE " + service + " from " + origin + ": " + content;
    }
}
