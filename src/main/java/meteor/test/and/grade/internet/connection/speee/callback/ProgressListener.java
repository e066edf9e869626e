/*
 * Declares one callback that receives an integer progress value.
 */
package meteor.test.and.grade.internet.connection.speee.callback;

public interface ProgressListener {

    void onProgress(int value);

}
