/*
 * Declares one callback that receives the support-library Fragment that was switched to.
 */
package meteor.test.and.grade.internet.connection.speee.callback;

import android.support.v4.app.Fragment;

public interface FragmentListener {

    void onFragmentChanged(Fragment fragment);

}
