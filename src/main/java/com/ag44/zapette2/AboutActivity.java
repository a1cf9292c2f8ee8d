/*
 * Builds the About screen. onCreate inflates the layout, pads the scroll view so it clears the
 * system bars, and reads the installed version name into both the title and a text view. The
 * action bar's up arrow closes the screen through onOptionsItemSelected, and the activity keeps no
 * other state.
 */
package com.ag44.zapette2;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class AboutActivity extends AppCompatActivity //-------------------------------------------------------------------------------------------------
{

    //--------------------------------------------------------------------------------------------------------------------------------------------------
    // DONNEES

    ListView lvCredits = null;
    /**
     * Assigned in onCreate, which scrolls it back to position 0, 0 before returning.
     */
    ScrollView scrollAbout = null;

    //--------------------------------------------------------------------------------------------------------------------------------------------------
    // EVENEMENTS

    //----------------------------------------------------------------
    // onCreate

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);



        setContentView(R.layout.activity_about);


        // Shows the up arrow; its click arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final View root = findViewById(R.id.scrollAbout);
        // Pads the scroll view by the system bars and the display cutout so that text is not drawn
        // under them; returning CONSUMED stops these insets from being passed on to child views as
        // well.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });


        ////////////

        TextView textViewOIL = (TextView) findViewById(R.id.textViewOIL);

        TextView textViewAG44 = (TextView) findViewById(R.id.TextViewAG44);

        TextView textViewKodi = (TextView) findViewById(R.id.TextViewKodi);

        TextView textViewTvh = (TextView) findViewById(R.id.TextViewTVH);
        TextView textViewPhotoView = (TextView) findViewById(R.id.TextViewPhotoView);

        TextView textViewVersion = (TextView) findViewById(R.id.textViewVersion);

        lvCredits = (ListView) findViewById(R.id.lvCredits);
        scrollAbout = (ScrollView) findViewById(R.id.scrollAbout);


        String version = "";

        // If the package lookup throws, version stays empty and the title ends in a bare "V".
        try
        {
            // get the specific version
            version = MainActivity.activity.getPackageManager().getPackageInfo(MainActivity.activity.getPackageName(), 0).versionName;

        } catch (Exception e)
        {
        }

        setTitle(getString(R.string.about) + " " + getString(R.string.app_name) + " V" + version);
        textViewVersion.setText("V " + version);



        // Opens the page at the top of the scroll view.
        scrollAbout.smoothScrollTo(0, 0);


    }


    //----------------------------------------------------------------
    // onPostCreate

    protected void onPostCreate(Bundle savedInstanceState)
    {
        // Only calls the base class, so no extra work is done after creation.
        super.onPostCreate(savedInstanceState);
    }

    //----------------------------------------------------------------
    // onCreateOptionsMenu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.about, menu);
        // Returning true makes the inflated about menu appear.
        return true;
    }

    //----------------------------------------------------------------
    // onOptionsItemSelected

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // l'icone de retour de l'appbar ferme l'activité

                finish();
                return true;

        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
