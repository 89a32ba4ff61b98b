package DBA;

import es.upv.dsic.gti_ia.core.ACLMessage;

import java.util.LinkedList;
import java.util.Queue;

public class DGTMessageQueue {

    private final Queue<ACLMessage> queue = new LinkedList<>();

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }
    
    public synchronized int getSize () {
        return queue.size();
    }

    /**
     * All methods are synchronized because the message callback and the execute loop share this
     * queue.
     */
    public synchronized ACLMessage poll() {
        return queue.poll();
    }

    public synchronized void add(ACLMessage msg) {
        queue.add(msg);
    }
}
