/*
 * Declares one callback with no arguments, run when a retry is requested.
 */
package meteor.test.and.grade.internet.connection.speee.callback;

public interface RetryListener {

    void onRetry();

}
