/*
 * Shows recordings on a five-page swipe pager: finished, upcoming, automatic rules, time schedules
 * and deleted. A row of tab icons grows and brightens as each page scrolls into place.
 * RecordingsFragment creates the list adapters once in onCreate and stores them in MainActivity's
 * static fields. Each PlaceholderFragment2 page binds its list to one of these adapters, gives the
 * list its page number as id, and sends clicks back to the host fragment held by MainActivity,
 * which opens the matching dialog. The finished page also sorts, groups, filters and multi-selects
 * records, and keeps the sort key, direction and grouping in static fields so rebuilt pages show
 * the same state.
 */
package com.ag44.zapette2;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class RecordingsFragment extends Fragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener, View.OnClickListener, ExpandableListView.OnChildClickListener{
	public ListView m_listeEnregistrements = null;
	/**
	 * Lists built in onCreate that no layout shows; they share the page adapters, so onItemClick
	 * looks up the tapped item through their getAdapter().
	 */
	public ListView m_listeUpcoming = null;
	public ListView m_listeAutorec = null;
	public ListView m_listeTimeSchedule = null;
	public ListView m_listeDeleted = null;
	SectionsPagerAdapter mSectionsPagerAdapter;
	public ViewPager mViewPager;
	ImageButton btnFinished = null;
	ImageButton btnUpcoming = null;
	ImageButton btnAutorec = null;
	ImageButton btnSchedule = null;
	ImageButton btnDeleted = null;
	
	/**
	 * Tab icons in page order, so index i is pager page i; onPageScrolled, onPageSelected and
	 * onClick all depend on this order.
	 */
	ArrayList<ImageButton> tabIB = new ArrayList<ImageButton>();
	Context m_context = null;
	
	/**
	 * Item ids for the context menu built in onCreateContextMenu and read in
	 * onContextItemSelected.
	 */
	final int CONTEXT_MENU_REMOVE = 1;
	final int CONTEXT_MENU_PLAY = 2;
	
	/**
	 * Static so every page instance and every rebuilt view see the same choice; the sort key is
	 * the id of the chosen sort button, date by default.
	 */
	public static int currentSort = R.id.btnSortDate;
	public static boolean currentGrouped = false;
	
	
    /**
     * Sets each icon's size and grey level from its distance to the current scroll point, so the
     * nearest icon is the largest and lightest.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    		
        // Scroll point as a fractional page index; position 1 with offset 0.25 gives 1.25.
        float decalage = position;
        decalage+=positionOffset;
        
        for (int j=0; j<tabIB.size(); j++) {
        		// Only icons less than one page away from the scroll point are scaled; all others
        		// stay at the resting size and grey.
        		if (decalage>=j-1 && decalage<=j+1) {
        			float diff = (j-decalage);
        			
        			// Since 1/0.010989011 is about 91, grey runs from 164 at distance 1 to 255 at
        			// distance 0, and scale runs from 0.75 to 1.0. At 1.25, icon 1 has diff -0.25,
        			// giving grey 232 and scale 0.9375; icon 2 has diff 0.75, giving grey 186 and
        			// scale 0.8125.
        			float fCouleur = 164+ ((1-Math.abs(diff))/0.010989011f);
        			float fTaille = 0.75f + ((1-Math.abs(diff))/4);
        			tabIB.get(j).setScaleX(fTaille);
        			tabIB.get(j).setScaleY(fTaille);
        			
        			tabIB.get(j).setDrawingCacheBackgroundColor(Color.rgb((int)fCouleur, (int)fCouleur, (int)fCouleur));
            	tabIB.get(j).setBackgroundColor(Color.rgb((int)fCouleur, (int)fCouleur, (int)fCouleur));
        		}
        		else {
        			tabIB.get(j).setScaleX(0.75f);
        			tabIB.get(j).setScaleY(0.75f);
        			
        			tabIB.get(j).setDrawingCacheBackgroundColor(Color.rgb(164, 164, 164));
            	tabIB.get(j).setBackgroundColor(Color.rgb(164, 164, 164));
        		}
        }
    }

    /**
     * Reports the page to analytics as "recordings-" plus a name for pages 0 to 3; any other
     * position, the deleted page included, sends "recordings-" with no suffix.
     */
    public void onPageSelected(int position) {
    	 	String pageName             = "recordings-";
    	 	pageName += (position == 3 ? "timeschedule" : (position == 2 ? "autorec" : (position == 1 ? "upcoming" : (position == 0 ? "finished" : ""))));
    	 	MainActivity.AnalyticsTriggerScreen(pageName);
    }

	public void onPageScrollStateChanged(int state) {
	
	}
	

	/**
	 * Supplies the five pages, each created once when the adapter is built; getItem returns the
	 * same instance every time and returns null outside 0 to 4.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		public PlaceholderFragment2 fragFinished = PlaceholderFragment2.newInstance(0);
		public PlaceholderFragment2 fragUpcoming = PlaceholderFragment2.newInstance(1);
		public PlaceholderFragment2 fragAuto = PlaceholderFragment2.newInstance(2);
		public PlaceholderFragment2 fragTime = PlaceholderFragment2.newInstance(3);
		public PlaceholderFragment2 fragDeleted = PlaceholderFragment2.newInstance(4);
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
      // Return a PlaceholderFragment (defined as a static inner class below).
      PlaceholderFragment2 fragRetour = null;
      if (position == 0)
      	fragRetour = fragFinished;
      if (position == 1)
        fragRetour = fragUpcoming;
      if (position == 2)
        fragRetour = fragAuto;
      if (position == 3)
        fragRetour = fragTime;
      if (position == 4)
        fragRetour = fragDeleted;

      return fragRetour;
		}

		@Override
		public int getCount() {
			// Must match the five page fragments and the five tab icons.
			return 5;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased with the device's default locale; an unknown position gets an
			// empty title.
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.tab_recordings_finished).toUpperCase(l);
			case 1:
				return getString(R.string.tab_recordings_upcoming).toUpperCase(l);
			case 2:
				return getString(R.string.tab_recordings_autorecs).toUpperCase(l);
			case 3:
				return getString(R.string.tab_recordings_timeschedules).toUpperCase(l);
			case 4:
				return getString(R.string.tab_recordings_deleted).toUpperCase(l);
			}
			return "";
		}
	}
	
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Database.log("LIFECYCLE RecordingsFragment onCreate");
    
    // The grouped and finished adapters get no list here; page 0 reads the finished adapter
    // directly in onItemClick.
    MainActivity.m_grpAdapter = new GroupesRecordAdapter();
    MainActivity.m_grpAdapter.notifyDataSetChanged();
    
    MainActivity.m_enregistrementsAdapter = new EnregistrementsAdapter();
    MainActivity.m_enregistrementsAdapter.notifyDataSetChanged();

    MainActivity.m_upcomingAdapter = new UpcomingAdapter();
    m_listeUpcoming = new ListView(getActivity());
    m_listeUpcoming.setAdapter(MainActivity.m_upcomingAdapter);
    m_listeUpcoming.setOnItemLongClickListener(this);
    m_listeUpcoming.setOnItemClickListener(this);
    MainActivity.m_upcomingAdapter.notifyDataSetChanged();
    
    
    MainActivity.m_autorecAdapter = new AutorecAdapter();
    m_listeAutorec = new ListView(getActivity());
    m_listeAutorec.setAdapter(MainActivity.m_autorecAdapter);
    m_listeAutorec.setOnItemLongClickListener(this);
    m_listeAutorec.setOnItemClickListener(this);
    MainActivity.m_autorecAdapter.notifyDataSetChanged();
    
    MainActivity.m_timeScheduleAdapter = new TimeScheduleAdapter();
    m_listeTimeSchedule = new ListView(getActivity());
    m_listeTimeSchedule.setAdapter(MainActivity.m_timeScheduleAdapter);
    m_listeTimeSchedule.setOnItemLongClickListener(this);
    m_listeTimeSchedule.setOnItemClickListener(this);
    MainActivity.m_timeScheduleAdapter.notifyDataSetChanged();
    
    MainActivity.m_deletedAdapter = new DeletedAdapter();
    m_listeDeleted = new ListView(getActivity());
    m_listeDeleted.setAdapter(MainActivity.m_deletedAdapter);
    m_listeDeleted.setOnItemLongClickListener(this);
    m_listeDeleted.setOnItemClickListener(this);
    MainActivity.m_deletedAdapter.notifyDataSetChanged();
    
  }
	
	
	@Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    
    Database.log("LIFECYCLE RecordingsFragment onCreateView");
    
    m_context = container.getContext();
    
    View rootView = inflater.inflate(R.layout.pager, null);

    mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
    mSectionsPagerAdapter = new SectionsPagerAdapter( MainActivity.activity.getSupportFragmentManager());

    mViewPager.setAdapter(mSectionsPagerAdapter);
    mViewPager.addOnPageChangeListener(this);

    btnAutorec = (ImageButton)rootView.findViewById(R.id.ibAutorec); 
    btnFinished = (ImageButton)rootView.findViewById(R.id.ibFinished); 
    btnSchedule = (ImageButton)rootView.findViewById(R.id.ibSchedule); 
    btnUpcoming = (ImageButton)rootView.findViewById(R.id.ibUpcoming); 
    btnDeleted = (ImageButton)rootView.findViewById(R.id.ibDeleted); 
    
    // A view built again on this fragment starts a new list, so no stale buttons stay in it.
    tabIB.clear();
    // The order added here fixes the page index of each icon.
    tabIB.add(btnFinished);
    tabIB.add(btnUpcoming);
    tabIB.add(btnAutorec);
    tabIB.add(btnSchedule);
    tabIB.add(btnDeleted);
    
    for (int i=0; i<tabIB.size(); i++)
    	tabIB.get(i).setOnClickListener(this);
    
    // Sends the first page to analytics as if it had been selected.
    onPageSelected(0);
    
    // Fills the adapters created in onCreate so the pages show current data.
    Database.refreshRecordAdapters();
    
   
    return rootView;
	}
	
	// A tap on tab icon i shows page i.
	@Override
	public void onClick(View v) { int i = tabIB.indexOf(v); if (i >= 0) mViewPager.setCurrentItem(i); }
	
	@Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    if (v == m_listeEnregistrements) {
      menu.setHeaderTitle(TvController.enregistrement.title);
      menu.add(Menu.NONE, CONTEXT_MENU_REMOVE, Menu.NONE, getString(R.string.supprimer));
      menu.add(Menu.NONE, CONTEXT_MENU_PLAY, Menu.NONE, getString(R.string.lire));

    }
  }
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Both actions use TvController.enregistrement, not the position of a menu entry; the result
    // of the superclass call is returned either way.
    switch (item.getItemId()) {
    case CONTEXT_MENU_REMOVE:
      new AnnulerEnregistrerTask().execute(TvController.enregistrement.id); //int ID
      break;
    case CONTEXT_MENU_PLAY:
    	TvController.controller.visualiserRecording(TvController.enregistrement);
    	break;
    }
    return super.onContextItemSelected(item);
  }

	@Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    DialogFragmentRecordingProperties dlg;
    DialogFragmentAutorec dlgAutorec;
    DialogFragmentTimeSchedule dlgTimeSchel;
    // the list id is the section number of its page
    int idView = parent.getId();
    
    // Page 0 has no list built in onCreate, so the item comes from the shared finished adapter.
    if (idView == 0) {
    	Enregistrement e = (Enregistrement) MainActivity.m_enregistrementsAdapter.getItem(position);
	    if (e != null) {
	    	dlg = new DialogFragmentRecordingProperties(); 
	    	dlg.setEnregistrement(e);
	    	dlg.show(MainActivity.activity.getSupportFragmentManager(), "missiles");
	    }
    }
    
  	if (idView == 1) {
    	Enregistrement e = (Enregistrement) m_listeUpcoming.getAdapter().getItem(position);
	    if (e != null) {
	    	Database.log("CLIC E!=NULL "+e.title);
	    	dlg = new DialogFragmentRecordingProperties(); 
	    	dlg.setEnregistrement(e);
	    	dlg.show(getParentFragmentManager(), "missiles");
	    }
    }
    
    // Rule rows open the automatic-recording dialog, and page 3 rows open the time-schedule
    // dialog, with the item passed through a setter before show.
    if (idView == 2) {
    	Autorec a = (Autorec) m_listeAutorec.getAdapter().getItem(position);
    	
    	dlgAutorec = new DialogFragmentAutorec(); 
    	dlgAutorec.setAutorec(a);
    	dlgAutorec.show(MainActivity.activity.getSupportFragmentManager(), "missiles");

    }
    
    if (idView == 3) {
    	TimeSchedule a = (TimeSchedule) m_listeTimeSchedule.getAdapter().getItem(position);
    	
    	dlgTimeSchel = new DialogFragmentTimeSchedule(); 
    	dlgTimeSchel.setTimeSchedule(a);
    	dlgTimeSchel.show(getParentFragmentManager(), "missiles");

    }
    
   
    if (idView == 4) {
    	Enregistrement e = (Enregistrement) m_listeDeleted.getAdapter().getItem(position);
	    if (e != null) {
	    	Database.log("CLIC E!=NULL "+e.title);
	    	dlg = new DialogFragmentRecordingProperties(); 
	    	dlg.setEnregistrement(e);
	    	dlg.show(getParentFragmentManager(), "missiles");
	    }
    }
    
  
  }
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    
    return false;
  }
  @Override
  public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition,
      long id) {
    
    DialogFragmentRecordingProperties dlg;
    Enregistrement e = (Enregistrement)MainActivity.m_grpAdapter.getChild(groupPosition, childPosition);
    	
    if (e != null) {
    	dlg = new DialogFragmentRecordingProperties(); 
    	dlg.setEnregistrement(e);
    	dlg.show(MainActivity.activity.getSupportFragmentManager(), "missiles");
    }
    
    return true;
  }
  
  
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment2 extends Fragment implements View.OnClickListener{
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "ARG_SECTION_NUMBER";
		/**
		 * Static, so stopSelectionMode on any page can end the selection started on the finished
		 * list; it is null when no selection is running.
		 */
		public static ActionMode m_actionMode;
		/**
		 * Page number from the arguments, 0 to 4, matching the pager positions.
		 */
		public int section = 0;
		ListView list = null;
		ExpandableListView expGrouped = null;
		Button btnSortAlpha = null;
		Button btnSortSize = null;
		Button btnSortDate = null;
		ToggleButton btnGrouper = null;
		Button btnDeleteAll = null;
		ImageButton ibClearFilter = null;
		ImageButton ibFilter = null;
		LinearLayout llFilter = null;
		
		TextInputEditText inputFilter = null;
		/**
		 * Set to false while afterTextChanged rewrites the text, so the rewrite is not handled a
		 * second time.
		 */
		boolean bWatching = true;
		

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment2 newInstance(int sectionNumber) {
			Database.log("LIFECYCLE - PlaceholderFragment2 newInstance");
			PlaceholderFragment2 fragment = new PlaceholderFragment2();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Mandatory empty constructor for the fragment manager to instantiate the
		 * fragment (e.g. upon screen orientation changes).
		 */
		public PlaceholderFragment2() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Database.log("LIFECYCLE - PlaceholderFragment2 onCreateView "+(savedInstanceState != null ? "sauv="+savedInstanceState.toString() : ""));
			
			section = getArguments().getInt(ARG_SECTION_NUMBER);
			View rootView = null;
			
			if (section == 0) {
				rootView = inflater.inflate(R.layout.rec_liste, container, false);
				btnGrouper = (ToggleButton) rootView.findViewById(R.id.btnGrouper);
				btnSortAlpha = (Button) rootView.findViewById(R.id.btnSortAlpha);
				btnSortSize = (Button) rootView.findViewById(R.id.btnSortSize);
				btnSortDate = (Button) rootView.findViewById(R.id.btnSortDate);
				// A null transformation shows the labels as written, with no case change applied
				// by the button.
				btnSortAlpha.setTransformationMethod(null);
				btnSortSize.setTransformationMethod(null);
				btnSortDate.setTransformationMethod(null);
				btnGrouper.setOnClickListener(this);
				btnSortAlpha.setOnClickListener(this);
				btnSortSize.setOnClickListener(this);
				btnSortDate.setOnClickListener(this);
				

				
				// Re-sorts the data and marks the active sort button from the static state, so a
				// rebuilt page matches the last choice.
				appliquerTri();

			}
			else
			if (section == 4) {
					rootView = inflater.inflate(R.layout.rec_liste_deleted, container, false);
					btnDeleteAll = (Button) rootView.findViewById(R.id.btnDeleteAll);
					btnDeleteAll.setOnClickListener(this);
				}
				else {
					rootView = inflater.inflate(R.layout.rec_liste_upcoming, container, false);
				}
			

			list = (ListView) rootView.findViewById(R.id.listView1);
			

			if (section == 0) {
				 inputFilter = (TextInputEditText)rootView.findViewById(R.id.inputFilter);
				 ibClearFilter = (ImageButton)rootView.findViewById(R.id.imageButtonClearFilter);
				 llFilter = (LinearLayout)rootView.findViewById(R.id.llFilter);
				 ibFilter = (ImageButton)rootView.findViewById(R.id.imageButtonFilter);
				 ibClearFilter = (ImageButton)rootView.findViewById(R.id.imageButtonClearFilter);
				 ibClearFilter.setOnClickListener(this);
				 ibFilter.setOnClickListener(this);
				 
				 // The filter bar starts hidden; the filter and clear buttons open and close it in
				 // onClick.
				 llFilter.setVisibility(View.GONE);
				 

				 TextWatcher textWatcherName = new TextWatcher() {
			            @Override
			            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			            }

			            @Override
			            public void onTextChanged(CharSequence s, int start, int before, int count) {
			            	
			            }
			            @Override
			            public void afterTextChanged(Editable s) {
					            	
			            	// ignore the change made by the normalisation below
			            	if (!bWatching) {
			            		return;
			            	
			            	}
			            	
			            	bWatching = false;
							  
							int curPos;
							  
							// setText moves the cursor, so its position is saved here and restored
							// after the rewrite.
							curPos = inputFilter.getSelectionStart();
							  
							String toNorm = s.toString();
							// Replaces the typed text with MainActivity.normaliser's result, which
							// fires afterTextChanged again.
							inputFilter.setText(MainActivity.normaliser(toNorm));  
							  
							inputFilter.setSelection(curPos);
			            	
			            	
			            	// The same filter text goes to both the flat and the grouped adapter,
			            	// so switching grouping keeps the filter. Called on the UI thread,
			            	// runOnUiThread runs this block at once, before bWatching is set back.
			            	MainActivity.activity.runOnUiThread(( )-> {	
						                    	MainActivity.m_enregistrementsAdapter.strFilter = inputFilter.getText().toString();
							            	MainActivity.m_enregistrementsAdapter.notifyDataSetChanged();
							            	
							            	MainActivity.m_grpAdapter.strFilter = inputFilter.getText().toString();
							            	MainActivity.m_grpAdapter.notifyDataSetChanged();
					});
			            	bWatching = true;
			            }
			        };
			        inputFilter.addTextChangedListener(textWatcherName);  
				 
				 
				list.setAdapter(MainActivity.m_enregistrementsAdapter);

				// In this mode a long press starts an action mode, and later taps check or uncheck
				// rows.
				list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

				list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
				  
					@Override
				  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	
				  	// Kept so stopSelectionMode can end the selection from a sort or group click.
				  	m_actionMode = mode;

				  	MainActivity.m_enregistrementsAdapter.setModeStatique(true);
				  	Database.log("agr44multi", "onCreateActionMode");
				  	Database.log("agr44multi", mode.toString());
				  	
				    MenuInflater inflater = mode.getMenuInflater();
				    inflater.inflate(R.menu.recordings_multiple, menu);

				    return true;
				  }
	
	
				  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	
				  	Database.log("agr44multi", "onPrepareActionMode");
	
				    // Returning false tells the framework the menu was not changed.
				    return false;
				  }
	
	
				  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				  	Database.log("agr44multi", "onActionItemClicked");
				  	Database.log("agr44multi", mode.toString());
					  
				    switch (item.getItemId()) {
				    	case R.id.action_delete:
				    		Database.log("agr44multi", "SUPPRESSION EFFECTIVE");
				    		// Cancels each checked row by its record id; with rows 0 and 2
				    		// checked, annulerRecord is called twice.
				    		EnregistrementsAdapter enrAdp = (EnregistrementsAdapter)list.getAdapter();
				    		
				        for(int i=0; i<enrAdp.getCount(); i++){
				            if(list.isItemChecked(i)) {
				            	Enregistrement e = (Enregistrement)enrAdp.getItem(i);
				            	Database.log("agr44multi", "SUPPRESSION EFFECTIVE de item="+i+" Title="+e.title+", UUID="+e.id);
				            	TvController.controller.annulerRecord(e.id);
				            }
				        }
				        enrAdp.notifyDataSetChanged();
				    			
				    			// Finishing the mode runs onDestroyActionMode, which clears the
				    			// shared mode and refreshes the adapters.
				    			mode.finish();

				      return true;
				    default:
				      return false;
				  }
				  }

				  public void onDestroyActionMode(ActionMode mode) {
				  	m_actionMode = null;
				  	MainActivity.m_enregistrementsAdapter.setModeStatique(false);
				  	Database.refreshRecordAdapters();
				  }
	
				 
	
				  public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				  	Database.log("agr44multi", "onItemCheckedStateChanged "+position);
					    // Shows the current checked count followed by the "selected" string.
					    mode.setTitle(list.getCheckedItemCount() + " " +MainActivity.activity.getString(R.string.selected)  );
				  }
				});

				
				
				// Grouped view of finished recordings; exactly one of this view and the flat list
				// is visible, depending on currentGrouped.
				expGrouped = (ExpandableListView) rootView.findViewById(R.id.expGrouped);
				expGrouped.setAdapter(MainActivity.m_grpAdapter);
				
				expGrouped.setOnChildClickListener(MainActivity.activity.recordingsFragment);
				// A null indicator removes the default expand arrows.
				expGrouped.setGroupIndicator(null);
				expGrouped.setVisibility(currentGrouped?View.VISIBLE:View.GONE);
				list.setVisibility(currentGrouped?View.GONE:View.VISIBLE);

			}

			if (section == 1) {
				list.setAdapter(MainActivity.m_upcomingAdapter);
			}

			
			if (section == 2) {
				list.setAdapter(MainActivity.m_autorecAdapter);
			}
			
			if (section == 3) {
				list.setAdapter(MainActivity.m_timeScheduleAdapter);
			}
			
			if (section == 4) {
				list.setAdapter(MainActivity.m_deletedAdapter);
			}
			
			// The list id becomes the page number that RecordingsFragment.onItemClick switches on;
			// clicks go to the host fragment held by MainActivity.
			list.setId(section);
			list.setOnItemLongClickListener(MainActivity.activity.recordingsFragment);
			list.setOnItemClickListener(MainActivity.activity.recordingsFragment);

			
			return rootView;
		}
		
		
		
		/**
		 * Does anything only on page 0, the only page that sets btnSortAlpha. It sorts the grouped
		 * or the flat list by the stored key.
		 */
		public void appliquerTri() {
			if (btnSortAlpha != null) {
				if (currentGrouped) {
					if (currentSort == R.id.btnSortAlpha)
						Collections.sort(Database.tabGroupesRecords, new GrpComparator(GrpComparator.GRP_COMP_ALPHA));
					if (currentSort == R.id.btnSortDate)
						Collections.sort(Database.tabGroupesRecords, new GrpComparator(GrpComparator.GRP_COMP_DATE));
					if (currentSort == R.id.btnSortSize)
						Collections.sort(Database.tabGroupesRecords, new GrpComparator(GrpComparator.GRP_COMP_SIZE));
				}
				else {
					if (currentSort == R.id.btnSortAlpha)
						Collections.sort(Database.tabEnregistrementsFinished, new RecComparator(RecComparator.GRP_COMP_ALPHA));
					if (currentSort == R.id.btnSortDate)
						Collections.sort(Database.tabEnregistrementsFinished, new RecComparator(RecComparator.GRP_COMP_DATE));
					if (currentSort == R.id.btnSortSize)
						Collections.sort(Database.tabEnregistrementsFinished, new RecComparator(RecComparator.GRP_COMP_SIZE));
				}

				// Resets all three buttons, then marks the active one with the down image when
				// GrpComparator.ascending is true and the up image otherwise.
				btnSortAlpha.setBackgroundResource(R.drawable.btn_sort);
				btnSortDate.setBackgroundResource(R.drawable.btn_sort);
				btnSortSize.setBackgroundResource(R.drawable.btn_sort);

				if (GrpComparator.ascending) {
					if (currentSort == R.id.btnSortAlpha)
						btnSortAlpha.setBackgroundResource(R.drawable.button_sort_down);
					if (currentSort == R.id.btnSortDate)
						btnSortDate.setBackgroundResource(R.drawable.button_sort_down);
					if (currentSort == R.id.btnSortSize)
						btnSortSize.setBackgroundResource(R.drawable.button_sort_down);
				} else {
					if (currentSort == R.id.btnSortAlpha)
						btnSortAlpha.setBackgroundResource(R.drawable.button_sort_up);
					if (currentSort == R.id.btnSortDate)
						btnSortDate.setBackgroundResource(R.drawable.button_sort_up);
					if (currentSort == R.id.btnSortSize)
						btnSortSize.setBackgroundResource(R.drawable.button_sort_up);
				}

			}
		}
		
		
		/**
		 * Collapses every group the grouped adapter reports; does nothing before the grouped view
		 * or its adapter exists.
		 */
		public void collapseAllGroups() {
			if (MainActivity.m_grpAdapter != null) {
				int monTotal = MainActivity.m_grpAdapter.getGroupCount();
				
				if (expGrouped != null) {
		    	for (int i=0; i<monTotal; i++)
	    			expGrouped.collapseGroup(i);
				}
			}
		}
		
		
		/**
		 * When no selection is running, m_actionMode is null, and the exception from finish is
		 * caught and ignored, so callers need not check first.
		 */
		public void stopSelectionMode() {
			try {
			//SI OK ALORS SELECTION EN COURS ON ANNULE
				 m_actionMode.finish();
			}
			catch (Exception e) {
				
			}
		}
		
		/**
		 * Only page 0 sets llFilter, so this method and the two after it work on that page alone.
		 */
		public void toggleFilter() {
		    if (llFilter.getVisibility() == View.GONE) {
		    	llFilter.setVisibility(View.VISIBLE);
		    } else {
		    	llFilter.setVisibility(View.GONE);
		    }
		}
		
		public void showFilter(boolean bVisible) {
	    llFilter.setVisibility( (bVisible ? View.VISIBLE : View.GONE) );
		}
		
		public boolean filterVisible() {
			return (llFilter.getVisibility() == View.VISIBLE ? true : false);
		}
		
		
		/**
		 * Tests clear-filter, filter, delete-all and group in that order; any other click is
		 * treated as a sort button.
		 */
		public void onClick(View v) {
			
			if (ibClearFilter != null && v.getId() == ibClearFilter.getId()) {
				// A tap on clear with text present only empties the field. A second tap, on an
				// empty field, also hides the bar and the keyboard. Emptying the field runs the
				// watcher, which clears both adapters' filters.
				if (inputFilter.getText().toString().compareTo("") == 0) {
					toggleFilter();
					InputMethodManager imm = (InputMethodManager)  MainActivity.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputFilter.getWindowToken(), 0);
				}
				inputFilter.setText("");
			}
			else
			if (ibFilter != null && v.getId() == ibFilter.getId()) {
				// The filter button opens or closes the bar and empties the field either way;
				// opening it also focuses the field and asks for the keyboard.
				if (filterVisible()) {
					inputFilter.setText("");
					showFilter(false);
					InputMethodManager imm = (InputMethodManager)  MainActivity.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputFilter.getWindowToken(), 0);
				} else {
					showFilter(true);
					inputFilter.requestFocus();
					inputFilter.setText("");
					InputMethodManager imm = (InputMethodManager)  MainActivity.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(inputFilter, InputMethodManager.SHOW_IMPLICIT);
				}
			}
			else
			if (v.getId() == R.id.btnDeleteAll) {
				// An empty deleted list shows no confirmation.
				if (Database.tabEnregistrementsDeleted.size() == 0)
					return;
				new AlertDialog.Builder(getContext())
				    .setIcon(android.R.drawable.ic_dialog_alert)
				    .setTitle(getString(R.string.dlg_title_warning))
				    .setMessage(getString(R.string.deleted_empty_confirm))
				    .setPositiveButton(getString(R.string.dlg_ok), (dialog, which) -> {
				    	Database.log("DELETE ALL FAILED RECORDINGS");
				    	// After OK, each record on the deleted list is cancelled by id, then the
				    	// deleted adapter is refreshed.
				    	for (int i=0; i<Database.tabEnregistrementsDeleted.size(); i++) {
				    		Enregistrement e = Database.tabEnregistrementsDeleted.get(i);
				    		
				    		Database.log("DELETE FAILED REC => "+e.title+" "+e.data_errors);
				    		
				    		TvController.controller.annulerRecord(e.id);
				    	}
				    	MainActivity.m_deletedAdapter.notifyDataSetChanged();
				    	
				    })
				    .setNegativeButton(getString(R.string.dlg_cancel), null)
				    .show();
				
			}
			else
			if (v.getId() == R.id.btnGrouper) {
				// Ends any selection first, since switching views changes what the row positions
				// refer to.
				stopSelectionMode();
				
				currentGrouped = btnGrouper.isChecked();
				expGrouped.setVisibility(currentGrouped?View.VISIBLE:View.GONE);
				list.setVisibility(currentGrouped?View.GONE:View.VISIBLE);
				
				Database.refreshRecordAdapters();
				collapseAllGroups();
			}
			else {
				// A tap on the active key flips the direction. A new key resets it: false for
				// alpha, true for size and date. With date active, a tap on alpha sets false and
				// sorts by name; a second alpha tap flips the direction to true.
				if (currentSort == v.getId()) {
					GrpComparator.ascending = !GrpComparator.ascending;
				}
				if (v.getId() == R.id.btnSortAlpha) {
					stopSelectionMode();

					if (currentSort != v.getId())
						GrpComparator.ascending = false;

					if (currentGrouped)
						Collections.sort(Database.tabGroupesRecords, new GrpComparator(GrpComparator.GRP_COMP_ALPHA));
					else
						Collections.sort(Database.tabEnregistrementsFinished, new RecComparator(RecComparator.GRP_COMP_ALPHA));

					currentSort = R.id.btnSortAlpha;
				}


				if (v.getId() == R.id.btnSortSize) {
					stopSelectionMode();

					if (currentSort != v.getId())
						GrpComparator.ascending = true;

					if (currentGrouped)
						Collections.sort(Database.tabGroupesRecords, new GrpComparator(GrpComparator.GRP_COMP_SIZE));
					else
						Collections.sort(Database.tabEnregistrementsFinished, new RecComparator(RecComparator.GRP_COMP_SIZE));

					currentSort = R.id.btnSortSize;
				}


				if (v.getId() == R.id.btnSortDate) {
					stopSelectionMode();

					if (currentSort != v.getId())
						GrpComparator.ascending = true;

					
					if (currentGrouped)
						Collections.sort(Database.tabGroupesRecords, new GrpComparator(GrpComparator.GRP_COMP_DATE));
					else
						Collections.sort(Database.tabEnregistrementsFinished, new RecComparator(RecComparator.GRP_COMP_DATE));

					currentSort = R.id.btnSortDate;
				}
				
				// Refreshes the adapters so they show the new order, then collapses the groups.
				Database.refreshRecordAdapters();
				collapseAllGroups();
			}
			
		}
	}
}
