/*
 * Shows the onboarding agreement screen and passes user actions to a presenter, which calls back
 * closeForSettings or closeAfterAgreement to navigate. onCreate wires the agree button and a link
 * in the description text to the presenter and reports the screen as shown. Navigation either
 * opens data-collection settings or moves to the main screen.
 */
package meteor.test.and.grade.internet.connection.speee.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.onboarding.agreement.AgreementContract;
import meteor.test.and.grade.internet.connection.speee.onboarding.agreement.AgreementPresenter;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.LinkSpan;

public class AgreementActivity extends BaseActivity implements AgreementContract.AgreementView {
    AgreementContract.AgreementActions presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // pick it up.
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        // Create presenter
        presenter = new AgreementPresenter(this, Preferences.getInstance(), AnalyticsTracker.INSTANCE);

        // Hook up button callbacks
        Button agreeButton = (Button) findViewById(R.id.buttonAgree);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                presenter.onAgreed();
            }
        });


        presenter.onShown();

        // Assign clickable links
        TextView textPrivacy = (TextView) findViewById(R.id.textPrivacyPolicy);
        // Without LinkMovementMethod, taps on link spans in the text are not delivered.
        textPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        TextView textDescription = (TextView) findViewById(R.id.descriptionAgreement);
        textDescription.setMovementMethod(LinkMovementMethod.getInstance());

        LinkSpan.OnLinkClickListener listener = new LinkSpan.OnLinkClickListener() {
            @Override
            public final void onLinkClick() {
                presenter.onGoToSettings();
            }
        };

        Spanned spanned = AppUtils.fromHtml(getResources().getString(R.string.descriptionAgreement));
        // Link taps in the description go to the listener above, so they open settings through the
        // presenter.
        spanned = AppUtils.linkifyUrls(spanned, listener);
        textDescription.setText(spanned);
    }

    @Override
    public final Context getContext() {
        // Hands out the application context, which outlives this activity.
        return getApplicationContext();
    }

    @Override
    public final void closeForSettings() {
        Intent intent = new Intent(this, SettingsDataCollectionActivity.class);
        // This activity is not finished here, so going back from settings returns to the
        // agreement.
        intent.putExtra("EXTRAS_ORIGIN", "AGREEMENT");
        AppUtils.startActivityWithSlide(this, intent);
    }

    @Override
    public final void closeAfterAgreement() {
        Intent intent = new Intent(this, MainActivity.class);
        AppUtils.startActivityWithSlide(this, intent);
        // Finishing removes the agreement from the back stack, so back from the main screen does
        // not return here.
        finish();
    }
}
