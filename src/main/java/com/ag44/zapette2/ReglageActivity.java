/*
 * Shows the settings entry list and opens one sub-screen for each tapped row. onCreate stores the
 * instance in a static field, fills the list with a fixed three-row ReglageAdapter and listens for
 * taps. onItemClick maps row positions to ReglageGeneralActivity, ReglageTVHActivity and
 * ReglageKodiActivity, in the same order the adapter draws its rows.
 */
package com.ag44.zapette2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Activité pour la partie réglage
 * @see ReglageAdapter
 * @see com.ag44.zapette2.R.layout#activity_reglage
 * @see com.ag44.zapette2.R.layout#ligne_reglage
 */
public class ReglageActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Set in onCreate and read by ReglageAdapter for its inflater and strings, so it must be
	 * assigned before the list asks for rows.
	 */
	public static ReglageActivity activity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ajustement pour la gestion de la partie grignotée par les éléments système
		WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		activity = this;

		setContentView(R.layout.activity_reglage);
		// Ajustement pour la gestion de la partie grignotée par les éléments système
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.lvReglages),(v, insets) -> {
			Insets sysBar =
					insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			v.setPadding(sysBar.left, sysBar.top, sysBar.right, sysBar.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		// Gestion des ListView
		ListView lv = (ListView) findViewById(R.id.lvReglages);
		lv.setAdapter(new ReglageAdapter());
		lv.setOnItemClickListener(this);
		
		this.setTitle(R.string.action_settings);
		setTitleColor(Color.WHITE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Positions 0, 1 and 2 match the adapter's general, TVH and Kodi rows; any other position
		// opens nothing.
		if (position == 0){
			Intent i = new Intent(this, ReglageGeneralActivity.class);
			startActivity(i);
		}
		if (position == 1){
			Intent i = new Intent(this, ReglageTVHActivity.class);
			startActivity(i);
		}
		if (position == 2){
			Intent i = new Intent(this, ReglageKodiActivity.class);
			startActivity(i);
		}

	}

}
