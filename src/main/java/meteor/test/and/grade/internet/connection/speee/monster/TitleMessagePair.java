/*
 * Title and message stored as a view tag; showForView reads them to fill the dialog.
 */
package meteor.test.and.grade.internet.connection.speee.monster;

public final class TitleMessagePair {
    public String title;
    public String message;

    public TitleMessagePair(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
