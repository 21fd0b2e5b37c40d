/*
 * Declares a pending-state check and four no-argument actions: snooze, complete, skip, dismiss.
 */
package il.cydetro.model;

public interface ReminderActions {

	boolean isPending();
	void snooze();
	void complete();
	void skip();
	void dismiss();
}
