/*
 * Immutable, serializable record that ties a task id to a time in milliseconds, with its own id, a
 * type code and an extra int, all fixed at construction.
 */
package il.cydetro.model;

import java.io.Serializable;

public final class Stamp implements Serializable {
    public final int id;
    private final int type;
    public final int taskId;
    public final long timeMillis;
    public final int extra;
    
    public Stamp(int id, int type, int taskId,
                 long timeMillis, int extra) {
        this.id = id;
        this.type = type;
        this.taskId = taskId;
        this.timeMillis = timeMillis;
        this.extra = extra;
    }
}
