/*
 * Shows ten theme swatches, marks the saved theme with a check mark and stores the swatch the user
 * taps. onCreate applies the saved style with setTheme before setContentView, because a theme set
 * after inflation would not style the views already built. It then finds the ten images, draws the
 * check through applyTheme and sends every swatch tap to onClick. onClick maps the view's tag to a
 * style id, saves it in AppPreferences and ends the screen with RESULT_OK. This screen never
 * redraws itself in the new theme.
 */
package com.raltavio.callrecord.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.util.AppPreferences;

public class ThemeSelectActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Preferences singleton; getAppTheme supplies the style id both for setTheme and for choosing
     * which image gets the check.
     */
    AppPreferences prefs;
    Context context;
    /**
     * Swatch images 1 to 10, matched by index to R.style.AppTheme1 to AppTheme10; the checked one
     * shows ic_right_check.
     */
    ImageView themeImage1, themeImage2, themeImage3, themeImage4, themeImage5, themeImage6, themeImage7, themeImage8, themeImage9, themeImage10;

    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        context = this;
        prefs = AppPreferences.getInstance(context);
        setTheme(prefs.getAppTheme());

        setContentView(R.layout.activity_theme_select);
        // findViewById only works after setContentView. Each id must exist in
        // activity_theme_select, or the later setImageResource and setOnClickListener calls throw
        // NullPointerException.
        themeImage1 = (ImageView) findViewById(R.id.theme1);
        themeImage2 = (ImageView) findViewById(R.id.theme2);
        themeImage3 = (ImageView) findViewById(R.id.theme3);
        themeImage4 = (ImageView) findViewById(R.id.theme4);
        themeImage5 = (ImageView) findViewById(R.id.theme5);
        themeImage6 = (ImageView) findViewById(R.id.theme6);
        themeImage7 = (ImageView) findViewById(R.id.theme7);
        themeImage8 = (ImageView) findViewById(R.id.theme8);
        themeImage9 = (ImageView) findViewById(R.id.theme9);
        themeImage10 = (ImageView) findViewById(R.id.theme10);


        // Runs after all ten lookups, since applyTheme writes to the image fields without null
        // checks.
        applyTheme(prefs.getAppTheme());
        // The back arrow just closes the screen without setting a result, so the caller gets
        // RESULT_CANCELED and the stored theme is unchanged.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThemeSelectActivity.this.finish();
            }
        });


        // The activity itself is the one shared listener; onClick tells the swatches apart only by
        // their tag, not by view id.
        themeImage1.setOnClickListener(this);
        themeImage2.setOnClickListener(this);
        themeImage3.setOnClickListener(this);
        themeImage4.setOnClickListener(this);
        themeImage5.setOnClickListener(this);
        themeImage6.setOnClickListener(this);
        themeImage7.setOnClickListener(this);
        themeImage8.setOnClickListener(this);
        themeImage9.setOnClickListener(this);
        themeImage10.setOnClickListener(this);
    }

    /**
     * Puts the check on the swatch for appTheme and clears the others with resource 0, which
     * leaves an ImageView with no drawable. Example: a stored AppTheme4 checks themeImage4 and
     * clears images 1 to 3 and 5 to 9.
     */
    private void applyTheme(int appTheme) {
        switch (appTheme) {
            case R.style.AppTheme1:
                themeImage1.setImageResource(R.drawable.ic_right_check);
                themeImage2.setImageResource(0);
                themeImage3.setImageResource(0);
                themeImage4.setImageResource(0);
                themeImage5.setImageResource(0);
                themeImage6.setImageResource(0);
                themeImage7.setImageResource(0);
                themeImage8.setImageResource(0);
                themeImage9.setImageResource(0);
                break;
            case R.style.AppTheme2:
                themeImage2.setImageResource(R.drawable.ic_right_check);
                themeImage1.setImageResource(0);
                themeImage3.setImageResource(0);
                themeImage4.setImageResource(0);
                themeImage5.setImageResource(0);
                themeImage6.setImageResource(0);
                themeImage7.setImageResource(0);
                themeImage8.setImageResource(0);
                themeImage9.setImageResource(0);
                break;
            case R.style.AppTheme3:
                themeImage3.setImageResource(R.drawable.ic_right_check);
                themeImage1.setImageResource(0);
                themeImage2.setImageResource(0);
                themeImage4.setImageResource(0);
                themeImage5.setImageResource(0);
                themeImage6.setImageResource(0);
                themeImage7.setImageResource(0);
                themeImage8.setImageResource(0);
                themeImage9.setImageResource(0);
                break;

            case R.style.AppTheme4:
                themeImage4.setImageResource(R.drawable.ic_right_check);
                themeImage1.setImageResource(0);
                themeImage2.setImageResource(0);
                themeImage3.setImageResource(0);
                themeImage5.setImageResource(0);
                themeImage6.setImageResource(0);
                themeImage7.setImageResource(0);
                themeImage8.setImageResource(0);
                themeImage9.setImageResource(0);
                break;
            case R.style.AppTheme5:
                themeImage5.setImageResource(R.drawable.ic_right_check);
                themeImage1.setImageResource(0);
                themeImage2.setImageResource(0);
                themeImage3.setImageResource(0);
                themeImage4.setImageResource(0);
                themeImage6.setImageResource(0);
                themeImage7.setImageResource(0);
                themeImage8.setImageResource(0);
                themeImage9.setImageResource(0);
                break;
            case R.style.AppTheme6:
                themeImage6.setImageResource(R.drawable.ic_right_check);
                themeImage1.setImageResource(0);
                themeImage2.setImageResource(0);
                themeImage3.setImageResource(0);
                themeImage4.setImageResource(0);
                themeImage5.setImageResource(0);
                themeImage7.setImageResource(0);
                themeImage8.setImageResource(0);
                themeImage9.setImageResource(0);
                break;
            case R.style.AppTheme7:
                themeImage7.setImageResource(R.drawable.ic_right_check);
                themeImage1.setImageResource(0);
                themeImage2.setImageResource(0);
                themeImage3.setImageResource(0);
                themeImage4.setImageResource(0);
                themeImage5.setImageResource(0);
                themeImage6.setImageResource(0);
                themeImage8.setImageResource(0);
                themeImage9.setImageResource(0);
                break;
            case R.style.AppTheme8:
                themeImage8.setImageResource(R.drawable.ic_right_check);
                themeImage1.setImageResource(0);
                themeImage2.setImageResource(0);
                themeImage3.setImageResource(0);
                themeImage4.setImageResource(0);
                themeImage5.setImageResource(0);
                themeImage6.setImageResource(0);
                themeImage7.setImageResource(0);
                themeImage9.setImageResource(0);
                break;
            case R.style.AppTheme9:
                themeImage9.setImageResource(R.drawable.ic_right_check);
                themeImage1.setImageResource(0);
                themeImage2.setImageResource(0);
                themeImage3.setImageResource(0);
                themeImage4.setImageResource(0);
                themeImage5.setImageResource(0);
                themeImage6.setImageResource(0);
                themeImage7.setImageResource(0);
                themeImage8.setImageResource(0);
                break;
            // The other images start without a drawable, since this runs once from onCreate.
            case R.style.AppTheme10:
                themeImage10.setImageResource(R.drawable.ic_right_check);
                break;
            // A stored value matching none of the ten styles checks theme 1, the same theme
            // onClick stores for an unknown tag.
            default:
                themeImage1.setImageResource(R.drawable.ic_right_check);
                themeImage2.setImageResource(0);
                themeImage3.setImageResource(0);
                themeImage4.setImageResource(0);
                themeImage5.setImageResource(0);
                themeImage6.setImageResource(0);
                themeImage7.setImageResource(0);
                themeImage8.setImageResource(0);
                themeImage9.setImageResource(0);
                break;
        }
    }

    /**
     * Each swatch needs a tag whose text parses as an int, or parseInt throws
     * NumberFormatException. Example: tag "7" stores R.style.AppTheme7, while "0" or "11" reaches
     * the shared case 1/default label and stores AppTheme1.
     */
    @Override
    public void onClick(View view) {
        Log.e("app_theme", "===>>>" + view.getTag().toString());
        switch (Integer.parseInt(view.getTag().toString())) {
            case 1:
            default:
                prefs.setAppTheme(R.style.AppTheme1);
                break;
            case 2:
                prefs.setAppTheme(R.style.AppTheme2);
                break;
            case 3:
                prefs.setAppTheme(R.style.AppTheme3);
                break;
            case 4:
                prefs.setAppTheme(R.style.AppTheme4);
                break;
            case 5:
                prefs.setAppTheme(R.style.AppTheme5);
                break;
            case 6:
                prefs.setAppTheme(R.style.AppTheme6);
                break;
            case 7:
                prefs.setAppTheme(R.style.AppTheme7);
                break;
            case 8:
                prefs.setAppTheme(R.style.AppTheme8);
                break;
            case 9:
                prefs.setAppTheme(R.style.AppTheme9);
                break;
            case 10:
                prefs.setAppTheme(R.style.AppTheme10);
                break;
        }
        // Hands back the launching intent with RESULT_OK so the caller can tell a theme was
        // chosen. Screens that call setTheme(prefs.getAppTheme()) in onCreate pick up the new
        // value when they are next created.
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
