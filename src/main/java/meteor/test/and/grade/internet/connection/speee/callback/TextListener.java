/*
 * Declares one callback that receives a piece of text.
 */
package meteor.test.and.grade.internet.connection.speee.callback;

public interface TextListener {

    void onText(String text);

}
