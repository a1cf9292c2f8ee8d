/*
 * Builds the programmes screen. The inflated layout gets a ProgrammesDayView in its top bar and a
 * ProgrammesView appended below. The Now and Tonight buttons are wired through their tags to the
 * shared ProgrammesView.programmesView instance. Context-menu items are all reported as handled.
 */
package com.ag44.zapette2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class ProgrammesFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener{

	private static final String ARG_SECTION_NUMBER = "section_number";
	
	final int CONTEXT_MENU_GRILLE_VISUALISER = 1;
	final int CONTEXT_MENU_GRILLE_ENREGISTRER = 2;
	final int CONTEXT_MENU_GRILLE_AUTOREC = 3;
	
	ProgrammesView pv = null;
	LinearLayout lay = null;
	
	public ProgrammesFragment(){}

    /**
     * The section number goes into the arguments bundle; instances are not retained, so each
     * activity recreation builds a new one.
     */
    public static ProgrammesFragment newInstance(int sectionNumber)
	{
		ProgrammesFragment fragment = new ProgrammesFragment();
	    Bundle args = new Bundle();
	    args.putInt(ARG_SECTION_NUMBER, sectionNumber);
	    fragment.setArguments(args);
        fragment.setRetainInstance(false);
	    return fragment;
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState){
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Every item id, listed or not, returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  // Handle item selection
	  switch (item.getItemId()) {
	    case CONTEXT_MENU_GRILLE_VISUALISER:
	      return true;
	    case CONTEXT_MENU_GRILLE_ENREGISTRER:
	      return true;
	    case CONTEXT_MENU_GRILLE_AUTOREC:
	      return true;
	    default:
	      return true;
	  }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState){
		// These full-size params go only to the day view; the grid is appended with default
		// params.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);

		pv = new ProgrammesView(getActivity());//on ajoute les 2 views dans le layout du fragment
		// Gives the grid a link back to this fragment.
		pv.fragmentParent = this;
		
		lay = (LinearLayout) inflater.inflate(R.layout.fragment_programmes_view, container, false);
		View lltoppgv = lay.findViewById(R.id.linearLayoutTopPGV);
		
		// The context-only constructor is the one that registers the day view's gestures and
		// static instance.
		ProgrammesDayView pgday = new ProgrammesDayView(getActivity());
		((LinearLayout)lltoppgv).addView(pgday, params);//on ajoute les 2 views dans le layout du fragment
		lay.addView(pv);

        //listeners
        ImageButton ibNow = (ImageButton)lay.findViewById(R.id.ImageButtonPVNow);
        ImageButton ibTonight = (ImageButton)lay.findViewById(R.id.ImageButtonPVTonight);
        // onClick and onLongClick dispatch on these tags.
        ibNow.setTag("now");
        ibTonight.setTag("soiree");

        ibNow.setOnClickListener(this);
        ibTonight.setOnClickListener(this);

        ibTonight.setOnLongClickListener(this);

        return lay;
    }

    @Override
	public void onCreate(Bundle savedInstanceState){
        setRetainInstance(false);
		super.onCreate(savedInstanceState);
	}
	  
	@Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
	}

    public void onClick(View view){
        // Only the two tagged buttons use this listener. Any tag other than "soiree" goes to now.
        String tag = view.getTag().toString();
        if(tag.equals("soiree"))
            ProgrammesView.programmesView.goSoiree();
        else
            ProgrammesView.programmesView.goNow();
    }

    @Override
    public boolean onLongClick(View view){
        String tag = view.getTag().toString();
        if(tag.equals("soiree")) {
            ProgrammesView.programmesView.goCeSoir();
            return true;
        }
        else {
            return false;
        }
    }

}
