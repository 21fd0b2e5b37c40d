package il.cydetro.model;

import java.io.Serializable;

/**
 * Immutable value: every field is set once in the constructor and never changed afterwards.
 */
public final class Stamp implements Serializable {
    public final int id;
    private final int flags;
    public final int count;
    public final long timeMillis;
    public final int order;
    
    public Stamp(int id, int flags, int count,
                 long timeMillis, int order) {
        this.id = id;
        this.flags = flags;
        this.count = count;
        this.timeMillis = timeMillis;
        this.order = order;
    }
}
