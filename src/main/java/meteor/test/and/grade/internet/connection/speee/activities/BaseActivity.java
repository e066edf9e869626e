package meteor.test.and.grade.internet.connection.speee.activities;

import android.support.v7.app.AppCompatActivity;

import meteor.test.and.grade.internet.connection.speee.effects.snowfall.SnowfallGenerator;

/**
 * Base of every screen: an AppCompatActivity, so each screen can use its Toolbar as the action bar
 * and host support fragments.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The holiday snowfall shown over this screen; null until it is first started.
     */
    SnowfallGenerator snowfallGenerator;
}
