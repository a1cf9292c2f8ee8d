/*
 * Lists the TVH servers held in Database.tabServeurs and lets the user add, edit or delete them. A
 * tap stores the row in the static nCurrentServer and opens ReglageTVHServerActivity. A long press
 * stores the row and then opens the context menu, whose delete and modify actions work on that
 * stored index. The add action sets the index to -1 before opening the same server screen.
 */
package com.ag44.zapette2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Activité pour la partie réglage d'un serveur TVH de la liste
 * @see ReglageTVHAdapter
 * @see com.ag44.zapette2.R.layout#activity_reglage_tvh
 * @see com.ag44.zapette2.R.layout#ligne_reglage_tvh
 */
public class ReglageTVHActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	public static ReglageTVHActivity activity = null;
	public static ReglageTVHAdapter adapter = null;
	ListView lv = null;
	/**
	 * Row index of the server last tapped or long-pressed, or -1 after the add action; the context
	 * menu actions rely on it.
	 */
	public static int nCurrentServer = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		setContentView(R.layout.activity_reglage_tvh);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Ajustement pour la gestion de la partie grignotée par les éléments système
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.llmain),(v, insets) -> {
			Insets sysBar =
					insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			v.setPadding(sysBar.left, sysBar.top, sysBar.right, sysBar.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		// Récupère la listview et son adapteur
		setTitle(R.string.pref_header_tvheadend);
		// Count and rows come straight from Database.tabServeurs, so notifyDataSetChanged is
		// enough to show later changes to that list.
		adapter = new ReglageTVHAdapter();
		lv = (ListView) findViewById(R.id.lvReglagesTvh);
		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		
		// The long-press context menu comes from this registration; onItemLongClick only records
		// the row.
		registerForContextMenu(lv);
	
	}
	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_serveurs, menu);
	
		TextView vt = new TextView(v.getContext());
		vt.setText("Essai");
		menu.setHeaderIcon(R.drawable.tvh);
		menu.setHeaderTitle(R.string.pref_header_tvheadend);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tvh_servers, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_addtvhsrv){
			// Once one server exists, adding another needs MainActivity.verifierPaid to return
			// true; otherwise the item is consumed and nothing opens.
			if (Database.tabServeurs.size() > 0 && !MainActivity.verifierPaid(this))
				return true;
			// Cleared so the index no longer points at a previously chosen row.
			nCurrentServer = -1;
			Intent i = new Intent(this, ReglageTVHServerActivity.class);
			startActivity(i);
			return true;
		}
		if (item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		int itemId = item.getItemId();
		// Deletion asks for confirmation first; the server removed is the one at the long-pressed
		// index, read when Yes is tapped.
		if (itemId == R.id.action_delete) {
			new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(R.string.pref_tvh_question_delete_title)
	        .setMessage(R.string.pref_tvh_question_delete)
	        .setPositiveButton(this.getString(R.string.dlg_yes), new DialogInterface.OnClickListener() 
	        {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
					// Supprime le serveur de la base de données
					Database.ServersDelete(Database.tabServeurs.get(nCurrentServer));
					// Both this list and the server list reached through MainActivity.activity are
					// refreshed, so MainActivity.activity must still be set here.
					adapter.notifyDataSetChanged();
					MainActivity.activity.serveurAdapteur.notifyDataSetChanged();
					
		        }
	
	        })
	        .setNegativeButton(this.getString(R.string.dlg_no), null)
	        .show();
		    return super.onContextItemSelected(item);
		}
		// Opens the server screen with nCurrentServer still holding the long-pressed row.
		if (itemId == R.id.action_modify) {
			Intent i = new Intent(this, ReglageTVHServerActivity.class);
			startActivity(i);
			return true;
		}
		return super.onContextItemSelected(item);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		nCurrentServer = position;
		Intent i = new Intent(this, ReglageTVHServerActivity.class);
		startActivity(i);

	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		nCurrentServer = position;
		// Returning false leaves the long press unconsumed, so the registered context menu still
		// opens.
		return false;
	}

}
