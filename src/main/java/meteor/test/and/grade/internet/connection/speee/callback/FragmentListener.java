package meteor.test.and.grade.internet.connection.speee.callback;

public interface FragmentListener {

    /**
     * The argument is passed through as given.
     */
    void onFragmentChanged(android.support.v4.app.Fragment fragment);

}
