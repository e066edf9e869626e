/*
 * Lets the user send feedback or a star rating by handing a prefilled message to an installed mail
 * app. The launch intent picks the mode: a RATING_VALUE extra shows five stars and a rating
 * prompt, and without it a radio group chooses the kind of message. The keyboard Done action and
 * the send button run the same steps: reject empty text, pick a subject, build an ACTION_SENDTO
 * mailto intent and start it with request code 100. The sending flag blocks repeat sends until
 * onPostResume or the no-mail-app branch clears it. onActivityResult thanks the user when that
 * request returns.
 */
package meteor.test.and.grade.internet.connection.speee.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;

public class MessageMonsterActivity extends BaseActivity {

    private Toolbar toolbar;
    private RadioGroup feedbackOptions;
    private EditText feedbackInput;
    private ImageButton sendButton;
    private ProgressBar progressIndicator;
    /**
     * Raised on the first send attempt and cleared when the screen resumes or when no mail app
     * exists. getAndSet lets only one tap through while a mail screen is opening.
     */
    private AtomicBoolean sending = new AtomicBoolean(false);
    /**
     * Fixed in onCreate from the launch intent. When true, it chooses the rating subject and body
     * prefix instead of the radio subjects.
     */
    private boolean isRatingMode = false;
    private TextView headerText;
    /**
     * The number of filled stars, from 0 to 5. It starts from the RATING_VALUE extra and changes
     * with star taps.
     */
    int ratingValue = 0;
    private LinearLayout starsLayout;
    /**
     * Created only in rating mode, and stays null in feedback mode.
     */
    ImageButton[] ratingStars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_monster);

        //setup toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbarMessageMonsterActivity);
        toolbar.setTitle(R.string.message_monster);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException npe) {
            ErrorLogger.log(npe);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        headerText = (TextView) findViewById(R.id.titleMessageMonster);
        feedbackInput = (EditText) findViewById(R.id.etFeedback);
        sendButton = (ImageButton) findViewById(R.id.btSendFeedback);
        progressIndicator = (ProgressBar) findViewById(R.id.pbActivityIndicator);
        feedbackOptions = (RadioGroup) findViewById(R.id.rgFeedbackOptions);
        starsLayout = (LinearLayout) findViewById(R.id.layoutStars);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollViewMessageMonster);

        // Every edit scrolls the page to its bottom, so the input stays in view as the text grows.
        feedbackInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //scroll to end
                scrollView.scrollTo(0, scrollView.getBottom());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //scroll to end
                scrollView.scrollTo(0, scrollView.getBottom());
            }

            @Override
            public void afterTextChanged(Editable s) {
                //scroll to end
                scrollView.scrollTo(0, scrollView.getBottom());
            }
        });

        feedbackInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled. Returning false for any other action lets the
                // editor apply its default behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String feedbackText = feedbackInput.getText().toString();
                    // Empty text shows an inline error on the field and consumes the action
                    // without sending anything.
                    if (feedbackText == null || feedbackText.isEmpty()) {
                        feedbackInput.requestFocus();
                        feedbackInput.setError(
                            getResources().getString(R.string.please_write_something));
                        return true;
                    }

                    // getAndSet tests and raises the flag in one step. A second Done or tap while
                    // sending is ignored until the flag is cleared.
                    if (!sending.getAndSet(true)) {
                        progressIndicator.setVisibility(View.VISIBLE);
                        String subject = "";
                        // In rating mode the subject is fixed, the rating is sent to analytics and
                        // marked in Preferences, and the body starts with a line such as "Rating
                        // value: 4" before the typed text.
                        if (isRatingMode) {
                            subject = "Meteor - rating";
                            AnalyticsTracker.INSTANCE.sendEvent("MessageMonsterActivity",
                                "Monster dialog, rate",
                                "User has rated",
                                ratingValue);
                            //if it's rating write on user voted
                            Preferences.getInstance().setMonsterDialogRated();
                            feedbackText = "Rating value: " + ratingValue + "\n" + feedbackText;
                        } else {
                            // With no button checked, the call returns -1 and falls to the
                            // default. The subject is then the same as for the rbHello option.
                            switch (feedbackOptions.getCheckedRadioButtonId()) {
                                case R.id.rbBug:
                                    subject = "Meteor - bug";
                                    break;
                                case R.id.rbIdea:
                                    subject = "Meteor - idea for feature";
                                    break;
                                case R.id.rbImprove:
                                    subject = "Meteor - improvement";
                                    break;
                                case R.id.rbHello:
                                    subject = "Meteor - feedback";
                                    break;
                                default:
                                    subject = "Meteor - feedback";
                                    break;
                            }
                        }

                        if (feedbackText != null && !feedbackText.isEmpty()) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SENDTO);
                            // ACTION_SENDTO with a bare mailto: URI limits the handlers to mail
                            // apps. The recipient, subject and body travel as extras.
                            intent.setData(Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            intent.putExtra(Intent.EXTRA_TEXT, feedbackText);
                            intent.putExtra(Intent.EXTRA_EMAIL,
                                new String[] { "feedback@mail.example" });
                            // A null result means no app can take the intent, and starting it
                            // anyway would throw ActivityNotFoundException.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                // Request code 100 is matched in onActivityResult to show the
                                // thanks message.
                                startActivityForResult(intent, 100);
                            } else {
                                Toast.makeText(MessageMonsterActivity.this,
                                    getString(R.string.no_email_app_installed), Toast.LENGTH_LONG)
                                    .show();
                                // No app opens, so nothing resumes this screen to reopen sending.
                                sending.set(false);
                                progressIndicator.setVisibility(View.GONE);
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        // Runs the same steps as the Done action above. Keep both in step when changing the
        // subjects, the body format or the recipient.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String feedbackText = feedbackInput.getText().toString();
                if (feedbackText == null || feedbackText.isEmpty()) {
                    feedbackInput.requestFocus();
                    feedbackInput.setError(
                        getResources().getString(R.string.please_write_something));
                    return;
                }

                // Shares the sending flag with the Done action, so the two paths cannot both start
                // a mail screen.
                if (!sending.getAndSet(true)) {
                    progressIndicator.setVisibility(View.VISIBLE);
                    String subject = "";
                    if (isRatingMode) {
                        subject = "Meteor - rating";
                        AnalyticsTracker.INSTANCE.sendEvent("MessageMonsterActivity",
                            "Monster dialog, rate", "User has rated", ratingValue);
                        //if it's rating write on user voted
                        Preferences.getInstance().setMonsterDialogRated();
                        feedbackText = "Rating value: " + ratingValue + "\n" + feedbackText;
                    } else {
                        switch (feedbackOptions.getCheckedRadioButtonId()) {
                            case R.id.rbBug:
                                subject = "Meteor - bug";
                                break;
                            case R.id.rbIdea:
                                subject = "Meteor - idea for feature";
                                break;
                            case R.id.rbImprove:
                                subject = "Meteor - improvement";
                                break;
                            case R.id.rbHello:
                                subject = "Meteor - feedback";
                                break;
                            default:
                                subject = "Meteor - feedback";
                                break;
                        }
                    }

                    if (feedbackText != null && !feedbackText.isEmpty()) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:"));
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, feedbackText);
                        intent.putExtra(Intent.EXTRA_EMAIL,
                            new String[] { "feedback@mail.example" });
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, 100);
                        } else {
                            Toast.makeText(MessageMonsterActivity.this,
                                getString(R.string.no_email_app_installed), Toast.LENGTH_LONG).show();
                            sending.set(false);
                            progressIndicator.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        // When the send button gains focus, for example through keyboard or D-pad navigation, it
        // clicks itself and so sends.
        sendButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.performClick();
                }
            }
        });

        Intent intent = getIntent();

        // The mode is decided once per launch. The presence of the extra, not its value, turns
        // rating mode on.
        if (intent.hasExtra("RATING_VALUE")) {
            isRatingMode = true;
            starsLayout.setVisibility(View.VISIBLE);
            headerText.setText(getResources().getString(R.string.message_monster_header_vote));
            // A missing value gives 0, and every star is then drawn empty.
            ratingValue = intent.getIntExtra("RATING_VALUE", 0);
            feedbackOptions.setVisibility(View.INVISIBLE);
            feedbackInput.setHint(getResources().getString(R.string.message_monster_hint_vote));

            ratingStars = new ImageButton[5];
            ratingStars[0] = (ImageButton)findViewById(R.id.ratingStar1);
            ratingStars[1] = (ImageButton)findViewById(R.id.ratingStar2);
            ratingStars[2] = (ImageButton)findViewById(R.id.ratingStar3);
            ratingStars[3] = (ImageButton)findViewById(R.id.ratingStar4);
            ratingStars[4] = (ImageButton)findViewById(R.id.ratingStar5);

            // Star i is filled when i < ratingValue, so with ratingValue 3, stars 0 to 2 are
            // filled and stars 3 and 4 are empty. Tapping star i sets the rating to i + 1.
            for (int i = 0; i < ratingStars.length; i++) {
                ratingStars[i].setImageResource(
                    (i < ratingValue) ? R.drawable.star_fill : R.drawable.star_empty);
                final int rating = i+1;
                ratingStars[i].setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Tapping the star that already matches the rating sends no event and
                        // redraws nothing.
                        if (ratingValue != rating) {
                            ratingValue = rating;
                            AnalyticsTracker.INSTANCE.sendEvent("MessageMonsterActivity",
                                "Monster message rate value changed", "Rate",
                                ratingValue);
                            // Redraws all five stars from the new rating, so lowering the rating
                            // empties the stars above it.
                            for (int j = 0; j < ratingStars.length; j++) {
                                ratingStars[j].setImageResource((j < rating)
                                    ? R.drawable.star_fill : R.drawable.star_empty);
                            }
                        }
                    }
                });
            }
        } else {
            starsLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.message_monster_header));
            // Feedback mode can be opened with the idea option already selected.
            if (intent.hasExtra("REQUEST_MORE_APPS")) {
                RadioButton rb = (RadioButton) findViewById(R.id.rbIdea);
                rb.setChecked(true);
            }
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so the thanks appears whenever the mail screen returns
        // for this request.
        if (requestCode == 100) {
            RelativeLayout rootView = (RelativeLayout) findViewById(R.id.activity_message_monster);
            String message = getString(R.string.thanks_for_feedback);
            // A Snackbar needs a parent view. A Toast is used instead if the root layout is not
            // found.
            if (rootView != null) {
                Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
            } else {
                Toast.makeText(MessageMonsterActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs after returning from the mail app and on every other resume. It reopens sending and
     * hides the progress indicator.
     */
    @Override protected void onPostResume() {
        super.onPostResume();
        sending.set(false);
        progressIndicator.setVisibility(View.GONE);
    }
}
