package meteor.test.and.grade.internet.connection.speee.callback;

import meteor.test.and.grade.internet.connection.speee.results.ConnectionInfo;

public interface SelectListener {
    /**
     * connectionInfo is the ConnectionInfo passed by the caller.
     */
    void onSelect(ConnectionInfo connectionInfo);

}
