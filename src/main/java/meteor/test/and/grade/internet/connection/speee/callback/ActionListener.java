/*
 * Declares one callback with no arguments, run when an action happens.
 */
package meteor.test.and.grade.internet.connection.speee.callback;

public interface ActionListener {

    void onAction();

}
