/*
 * Declares one callback that receives the adapter position of a swiped row.
 */
package meteor.test.and.grade.internet.connection.speee.swipe;

public interface SwipeListener {

    void onSwiped(int position);

}
