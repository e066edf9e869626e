/*
 * Declares one callback that receives the SpeedResult chosen by the user.
 */
package meteor.test.and.grade.internet.connection.speee.callback;

import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;

public interface ItemListener {

    void onItemSelected(SpeedResult result);

}
