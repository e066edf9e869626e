/*
 * Declares one callback with no arguments, run when a refresh is requested.
 */
package meteor.test.and.grade.internet.connection.speee.callback;

public interface RefreshListener {

    void onRefresh();

}
