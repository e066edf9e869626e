/*
 * Declares one callback with no arguments, run when something is cancelled.
 */
package meteor.test.and.grade.internet.connection.speee.callback;

public interface CancelListener {

    void onCancel();

}
