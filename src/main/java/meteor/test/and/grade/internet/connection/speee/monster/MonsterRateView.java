/*
 * Builds the five-star rating extension that is shown inside the monster dialog. Tapping a star
 * records a rating from 1 to 5, notifies the context if it is a CloseListener and fills the stars
 * up to that rating. The rating listeners and the fade listener read its context, rating, text
 * view and dialog.
 */
package meteor.test.and.grade.internet.connection.speee.monster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.callback.CloseListener;

/**
 * Five star rating
 */
public final class MonsterRateView {

    //Instances
    public Context context;
    public MonsterDialog monsterDialog;

    //Monster view
    public LinearLayout starsLayout;
    /**
     * Index i holds the button for a rating of i + 1.
     */
    ImageButton[] starButtons;
    public View rootView;
    TextView googlePlayText;

    //Description
    public int rating;


    public MonsterRateView(Context context) {
        // 0 means no star has been tapped yet.
        rating = 0;
        this.context = context;
        // Inflated with the application context; the given context is used only for the close
        // callback and by the listeners.
        final LayoutInflater inflater = (LayoutInflater) Application.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.monster_extension_rate, null);
        starsLayout = (LinearLayout) rootView.findViewById(R.id.layoutStars);
        starButtons = new ImageButton[5];
        starButtons[0] = (ImageButton) rootView.findViewById(R.id.ratingStar1);
        starButtons[1] = (ImageButton) rootView.findViewById(R.id.ratingStar2);
        starButtons[2] = (ImageButton) rootView.findViewById(R.id.ratingStar3);
        starButtons[3] = (ImageButton) rootView.findViewById(R.id.ratingStar4);
        starButtons[4] = (ImageButton) rootView.findViewById(R.id.ratingStar5);

        for (int i = 0; i < starButtons.length; i++) {
            // Fixed per iteration so each click listener keeps its own rating value.
            final int stars = i + 1;
            starButtons[i].setImageResource(R.drawable.star_empty);

            starButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the star that is already selected changes nothing and sends no
                    // callback.
                    if (rating != stars) {
                        rating = stars;
                        if (MonsterRateView.this.context instanceof CloseListener) {
                            ((CloseListener) MonsterRateView.this.context).onClose();
                        }
                        //Fill stars
                        for (int i = 0; i < starButtons.length; i++) {
                            // Tapping the third star fills indices 0 to 2 and empties 3 and 4.
                            final int resId = i < stars ? R.drawable.star_fill : R.drawable.star_empty;
                            starButtons[i].setImageResource(resId);
                        }
                    }
                }
            });
        }
        // Faded in by RateViewFadeListener.
        googlePlayText = (TextView) rootView.findViewById(R.id.tvGotoGooglePlay);
        monsterDialog = MonsterDialog.getInstance();
    }
}
