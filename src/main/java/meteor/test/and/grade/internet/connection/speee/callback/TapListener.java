/*
 * Declares one callback with no arguments, run on a tap.
 */
package meteor.test.and.grade.internet.connection.speee.callback;

public interface TapListener {

    void onTap();

}
