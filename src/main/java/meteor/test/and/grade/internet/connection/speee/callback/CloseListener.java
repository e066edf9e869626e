/*
 * Declares one callback with no arguments, run when something is closed.
 */
package meteor.test.and.grade.internet.connection.speee.callback;

public interface CloseListener {

    void onClose();

}
