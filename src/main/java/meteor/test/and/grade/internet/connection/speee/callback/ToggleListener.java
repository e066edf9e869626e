/*
 * Declares one callback that receives the new on or off state of a toggle.
 */
package meteor.test.and.grade.internet.connection.speee.callback;

public interface ToggleListener {

    void onToggle(boolean enabled);

}
