/*
 * Robolectric tests of MessageMonsterActivity, which sends the typed message out as an
 * ACTION_SENDTO mailto intent. setUp registers a mail app for that intent so the package manager
 * can resolve it. open builds the screen from a given intent, and send types a message, taps Send
 * and returns the intent started for a result, or null if none was started. One test covers plain
 * feedback with a type chosen by radio button, and the other covers the rating mode entered
 * through the RATING_VALUE extra.
 */
package meteor.test.and.grade.internet.connection.speee;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import meteor.test.and.grade.internet.connection.speee.activities.MessageMonsterActivity;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feedback screen: it hands the message to a mail app. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // a mail app on the device
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        // The resolve info is tied to an ACTION_SENDTO intent with a mailto: URI, so only that
        // kind of intent resolves to this mail app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
    }

    static MessageMonsterActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist and
        // their click listeners are set before any tap.
        return Robolectric.buildActivity(MessageMonsterActivity.class, intent).setup().get();
    }

    static Intent send(MessageMonsterActivity screen, String message) {
        ((EditText) screen.findViewById(R.id.etFeedback)).setText(message);
        screen.findViewById(R.id.btSendFeedback).performClick();
        // Null here means the click started nothing, which is how a refused message shows up.
        ShadowActivity.IntentForResult sent = shadowOf(screen).getNextStartedActivityForResult();
        return sent == null ? null : sent.intent;
    }

    @Test
    public void typedMessageGoesToTheMailAppWithItsType() {
        MessageMonsterActivity screen = open(new Intent());
        EditText input = (EditText) screen.findViewById(R.id.etFeedback);

        // An empty message starts no intent and puts the please_write_something error on the input
        // instead.
        assertNull(send(screen, ""));
        assertEquals(screen.getString(R.string.please_write_something), input.getError().toString());

        ((RadioButton) screen.findViewById(R.id.rbBug)).setChecked(true);
        // With the bug button ticked, the subject becomes "Meteor - bug" and the typed text goes
        // unchanged into EXTRA_TEXT.
        Intent mail = send(screen, "The map is empty");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("Meteor - bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The map is empty", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void ratingModeShowsTheStarsAndSendsTheRating() {
        // RATING_VALUE 3 switches the screen into rating mode: the stars are shown and the
        // feedback type group is made INVISIBLE, so it keeps its space.
        MessageMonsterActivity screen = open(new Intent().putExtra("RATING_VALUE", 3));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutStars).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.rgFeedbackOptions).getVisibility());
        int[] stars = {R.id.ratingStar1, R.id.ratingStar2, R.id.ratingStar3, R.id.ratingStar4, R.id.ratingStar5};
        // Star i is expected filled when i < 3, so with rating 3 the stars 1 to 3 are filled and
        // stars 4 and 5 are empty; getCreatedFromResId gives the resource each image was loaded
        // from.
        for (int i = 0; i < 5; i++) {
            int drawable = shadowOf(((ImageView) screen.findViewById(stars[i])).getDrawable()).getCreatedFromResId();
            assertEquals(i < 3 ? R.drawable.star_fill : R.drawable.star_empty, drawable);
        }

        Intent mail = send(screen, "Nice");
        assertEquals("Meteor - rating", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // In rating mode the text gets "Rating value: " plus the rating and a newline in front of
        // it, and sending also sets the pref_monster_dialog_rated flag.
        assertEquals("Rating value: 3\nNice", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(Preferences.getFlag("pref_monster_dialog_rated"));
    }
}
