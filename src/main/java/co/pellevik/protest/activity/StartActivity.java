/*
 * First-run tutorial screen. onCreate looks for the key first_run_done in the "protest"
 * preferences; if it is present, the screen removes itself from ViewsHistoryManager's history and
 * starts LoginActivity without building any layout. Otherwise it shows a three-page ViewPager fed
 * by SectionsPagerAdapter, three radio buttons as page indicators, and a begin button that stores
 * first_run_done and then leaves the same way. The pager and the radios keep each other in step: a
 * radio click moves the pager, and every page selection re-checks the radios and fades the begin
 * button in or out around page 3, using lastPageSelected.
 */
package co.pellevik.protest.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import co.pellevik.protest.CustomLog;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.ManagedFragmentActivity;
import co.pellevik.protest.manager.ViewsHistoryManager;
import co.pellevik.protest.utils.Utils;

/**
 * Pager, adapter and buttons are fields so the page-change listener installed by prepareViewPager
 * can still reach them after onCreate returns.
 */
public class StartActivity extends ManagedFragmentActivity {
	private final String LOGTAG = "StartActivity";


	/**
	 * Set only in prepareViewPager; the radio listeners dereference it, which works because
	 * onCreate calls prepareViewPager before attaching them.
	 */
	private ViewPager viewPager;
	private SectionsPagerAdapter sectionsPagerAdapter;
	
	private Button beginButton;
	private RadioButton radio1Button;
	private RadioButton radio2Button;
	private RadioButton radio3Button;
	
	/**
	 * Page index shown before the latest selection; it starts at 0 because the pager opens on its
	 * first page, and onPageSelected compares it with the new position to decide whether the begin
	 * button fades.
	 */
	private int lastPageSelected = 0;
	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	CustomLog.debug(LOGTAG, ".onCreate");
    	
    	super.onCreate(savedInstanceState);
        
        // hide the action bar
        getActionBar().hide();

        // check if the tutorial was already shown, if so go to LoginActivity
        SharedPreferences sp = this.getSharedPreferences("protest", Context.MODE_PRIVATE);
        // Only the presence of the key is tested, so any stored value skips the tutorial. The
        // begin button below writes the same file name and key; changing one without the other
        // would show the tutorial on every launch or never.
        if (sp.contains("first_run_done")) {
            // we don't want to show this screen in scenes history
            ViewsHistoryManager.getInstance().popHistoryItem(this);

            // On this path setContentView is never called and no view field is set, so nothing
            // here may touch viewPager or the buttons.
            Intent intent = new Intent(StartActivity.this, LoginActivity.class);
            this.startActivity(intent);
        }
        else {
            // tutorial wasn't shown- show tutorial
            this.setContentView(R.layout.activity_start);

            // set font to START protest title
            TextView startAppTitleView = (TextView) this.findViewById(R.id.tv_start_protest_title);
            // Title and subtitle get typefaces whose font names are held in string resources
            // rather than in code.
            Utils.Fonts.setFontCustom(this, startAppTitleView, this.getResources().getString(R.string.app_name_font));

            // set font to START protest subtitle
            TextView startAppSubtitleView = (TextView) this.findViewById(R.id.tv_start_protest_subtitle);
            Utils.Fonts.setFontCustom(this, startAppSubtitleView, this.getResources().getString(R.string.civil_revolt_font));

            // set start begin buton
            this.beginButton = (Button) this.findViewById(R.id.btn_begin);

            // set radio buttons
            this.radio1Button = (RadioButton) this.findViewById(R.id.rb_start1);
            // Radios 1, 2 and 3 stand for pages 0, 1 and 2, both in the click listeners below and
            // in onPageSelected.
            this.radio2Button = (RadioButton) this.findViewById(R.id.rb_start2);
            this.radio3Button = (RadioButton) this.findViewById(R.id.rb_start3);

            // prepare slider with fragments
            this.prepareViewPager();

            // add onClick actions for begin button
            this.beginButton.setOnClickListener(new View.OnClickListener() {

                // The flag is stored before leaving, so the next launch takes the skip branch at
                // the top of onCreate.
                @Override
                public void onClick(View v) {
                    // remember that the tutorial was shown, then go to LoginActivity
                    SharedPreferences sp = StartActivity.this.getSharedPreferences("protest", Context.MODE_PRIVATE);
                    // The guard avoids rewriting an existing key; commit() writes synchronously
                    // and returns before startActivity runs, so the flag is already persisted when
                    // LoginActivity opens.
                    if (!sp.contains("first_run_done")) {
                        SharedPreferences.Editor speditor = sp.edit();
                        speditor.putInt("first_run_done", 1);
                        speditor.commit();
                    }

                    // we don't want to show this screen in scenes history
                    ViewsHistoryManager.getInstance().popHistoryItem(StartActivity.this);

                    // Same exit as the skip branch: the history entry is removed first, then
                    // LoginActivity is started.
                    Intent intent = new Intent(StartActivity.this, LoginActivity.class);
                    StartActivity.this.startActivity(intent);
                }
            });

            // add onClick actions for radio buttons
            this.radio1Button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The true argument animates the move. setCurrentItem then triggers
                    // onPageSelected, which re-checks the radios and updates the begin button, so
                    // the click listeners do neither themselves.
                    viewPager.setCurrentItem(0, true);
                }
            });
            this.radio2Button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(1, true);
                }
            });
            this.radio3Button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(2, true);
                }
            });
        }
    }
    
    /**
     * Must run after setContentView(R.layout.activity_start) because content_pager is looked up in
     * that layout; the adapter gets the support FragmentManager, which holds the page fragments.
     */
    public void prepareViewPager() {
    	this.viewPager = (ViewPager) this.findViewById(R.id.content_pager);
    	this.sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
    	viewPager.setAdapter(sectionsPagerAdapter);
    	
    	// Only onPageSelected does work; the two scroll callbacks are empty but required by the
    	// interface.
    	viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
   			// Example: going from index 1 to 2 fades the button in, from 2 to 0 fades it out, and
   			// from 0 to 1 leaves it alone, so visibility changes only when page 3 is entered or
   			// left. The test reads the old lastPageSelected, so it must stay before the assignment
   			// below.
   			@Override
			public void onPageSelected(int position) {
				// adjust visibility of begin button on start_3
				if (lastPageSelected != 2 && position == 2) {
    	    		// page1 or page2 -> page3: fade in begin button
    	    		Utils.Animations.fadeViewFromInvisible(beginButton, 0.0f, 1.0f, 200);
    	    	}
    	    	else if (lastPageSelected == 2 && position != 2) {
    	    		// page3 -> page1 or page2: fade out begin button
    	    		Utils.Animations.fadeViewToInvisible(beginButton, 1.0f, 0.0f, 200);
    	    	} 
   				// Updated after the fade check; from here on it holds the current page for the
   				// next selection.
   				lastPageSelected = position;
    	    	
   				// Exactly one radio ends up checked. Any position other than 0 or 1 is treated as
   				// page 3, which covers every case because getCount limits positions to 0, 1 and 2.
   				if (0 == position) {
   					radio1Button.setChecked(true);
   					radio2Button.setChecked(false);
   					radio3Button.setChecked(false);
   				}
   				else if (1 == position){
   					radio1Button.setChecked(false);
   					radio2Button.setChecked(true);
   					radio3Button.setChecked(false);
   				}
   				else {
   					radio1Button.setChecked(false);
   					radio2Button.setChecked(false);
   					radio3Button.setChecked(true);
   				}
			}
			
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
    }
    

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The manager passed in stores the fragments this adapter creates.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for that
         * position yet. Afterwards the fragment is kept and reattached, and its own onCreateView
         * sets the fonts again whenever its view is rebuilt.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fr = null;
            // A position outside 0 to 2 falls through with fr still null; the pager never asks for
            // one because getCount returns 3.
            switch (position) {
                case 0: 
                	fr = new StartPage1Fragment();
                	break;
                case 1: 
                	fr = new StartPage2Fragment();
                	break;
                case 2: 
                	fr = new StartPage3Fragment();
                	break;
            }
            return fr;
        }

        /**
         * This count, the switch in getItem and the three radio buttons must agree; adding a page
         * also means changing the page-3 checks in onPageSelected.
         */
        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }
    }
    
    
    /**
     * Static nested class, so the framework can re-create it through its implicit public
     * no-argument constructor when restoring fragments; this page only inflates
     * fragment_start_page and logs each lifecycle call.
     */
    public static class StartPage1Fragment extends Fragment {
    	/**
    	 * Per-instance tag used by every log call of this fragment.
    	 */
    	private final String LOGTAG = "StartPage1Fragment";
    	
    	
    	/**
    	 * Each lifecycle override here logs with this fragment's tag and then calls super, leaving
    	 * Fragment behaviour unchanged.
    	 */
    	@Override
		public void onAttach(Activity activity) {
			CustomLog.debug(LOGTAG, ".onAttach");
			
			super.onAttach(activity);
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			CustomLog.debug(LOGTAG, ".onConfigurationChange");
			
			super.onConfigurationChanged(newConfig);
		}
    	
    	/**
    	 * Inflating with a null parent leaves the root's layout_* attributes unresolved against
    	 * the pager; the pager adds the returned view itself.
    	 */
    	@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			CustomLog.debug(LOGTAG, ".onCreateView");
			
        	super.onCreateView(inflater, container, savedInstanceState);
        	
            // inflate page 1
       		View v = inflater.inflate(R.layout.fragment_start_page, null);
       		  
    		return v;            
        }
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			CustomLog.debug(LOGTAG, ".onCreate");
			
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public void onStart() {
			CustomLog.debug(LOGTAG, ".onStart");
			
			super.onStart();
		}
		
		@Override
		public void onResume() {
			CustomLog.debug(LOGTAG, ".onResume");
			
			super.onResume();
		}
		
		@Override
		public void onPause() {
			CustomLog.debug(LOGTAG, ".onPause");
			
			super.onPause();
		}

		@Override
		public void onDestroyView() {
			CustomLog.debug(LOGTAG, ".onDestroyView");
			
			super.onDestroyView();
		}
		
		@Override
		public void onStop() {
			CustomLog.debug(LOGTAG, ".onStop");
			
			super.onStop();
		}
		
		@Override
		public void onDestroy() {
			CustomLog.debug(LOGTAG, ".onDestroy");
			
			super.onDestroy();
		}
		
		@Override
		public void onDetach() {
			CustomLog.debug(LOGTAG, ".onDetach");
			
			super.onDetach();
		}
    	
    }
    

    /**
     * Second tutorial page: onCreateView gives the title, the subtitle and six numbered rows the
     * one font named by activity_start_tutorial_font.
     */
    public static class StartPage2Fragment extends Fragment {
    	private final String LOGTAG = "StartPage2Fragment";
               
    	
    	@Override
		public void onAttach(Activity activity) {
			CustomLog.debug(LOGTAG, ".onAttach");
			
			super.onAttach(activity);
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			CustomLog.debug(LOGTAG, ".onConfigurationChange");
			
			super.onConfigurationChanged(newConfig);
		}
		
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			CustomLog.debug(LOGTAG, ".onCreateView");
			
        	super.onCreateView(inflater, container, savedInstanceState);
        	
            // inflate page 2
       		View v = inflater.inflate(R.layout.fragment_start_page2, null);
       		  
       	    // set font to START tutorial title
            TextView start2TutorialTitle = (TextView) v.findViewById(R.id.tv_start2_tutorial_title);
            // getActivity() is usable here because onCreateView runs only while the fragment is
            // attached; the font name is read from resources each time the view is built.
            Utils.Fonts.setFontCustom(getActivity(), start2TutorialTitle, this.getResources().getString(R.string.activity_start_tutorial_font));
            
            // set font and text to START tutorial subtitle
            TextView start2TutorialSubtitle = (TextView) v.findViewById(R.id.tv_start2_tutorial_subtitle);
            Utils.Fonts.setFontCustom(getActivity(), start2TutorialSubtitle, this.getResources().getString(R.string.activity_start_tutorial_font));
            // The subtitle text is read back as a plain string, which drops any styling it had,
            // and parsed as HTML so markup inside that string renders as styled text.
            start2TutorialSubtitle.setText(Html.fromHtml(start2TutorialSubtitle.getText().toString()));
            
            // set font to START tutorial '1' number
            TextView start2Tutorial1Number = (TextView) v.findViewById(R.id.tv_start2_tutorial1_number);
            // Each of rows 1 to 6 is a number view plus a text view, and both get the same font.
            Utils.Fonts.setFontCustom(getActivity(), start2Tutorial1Number, this.getResources().getString(R.string.activity_start_tutorial_font));
            
            // set font to START tutorial 1 
            TextView start2Tutorial1 = (TextView) v.findViewById(R.id.tv_start2_tutorial1);
            Utils.Fonts.setFontCustom(getActivity(), start2Tutorial1, this.getResources().getString(R.string.activity_start_tutorial_font));
            
            // set font to START tutorial '2' number
            TextView start2Tutorial2Number = (TextView) v.findViewById(R.id.tv_start2_tutorial2_number);
            Utils.Fonts.setFontCustom(getActivity(), start2Tutorial2Number, this.getResources().getString(R.string.activity_start_tutorial_font));
                        
            // set font to START tutorial 2 
            TextView start2Tutorial2 = (TextView) v.findViewById(R.id.tv_start2_tutorial2);
            Utils.Fonts.setFontCustom(getActivity(), start2Tutorial2, this.getResources().getString(R.string.activity_start_tutorial_font));
            
            // set font to START tutorial '3' number
            TextView start2Tutorial3Number = (TextView) v.findViewById(R.id.tv_start2_tutorial3_number);
            Utils.Fonts.setFontCustom(getActivity(), start2Tutorial3Number, this.getResources().getString(R.string.activity_start_tutorial_font));
            
            // set font to START tutorial 3 
            TextView start2Tutorial3 = (TextView) v.findViewById(R.id.tv_start2_tutorial3);
            Utils.Fonts.setFontCustom(getActivity(), start2Tutorial3, this.getResources().getString(R.string.activity_start_tutorial_font));
            
            // set font to START tutorial '4' number
            TextView start2Tutorial4Number = (TextView) v.findViewById(R.id.tv_start2_tutorial4_number);
            Utils.Fonts.setFontCustom(getActivity(), start2Tutorial4Number, this.getResources().getString(R.string.activity_start_tutorial_font));
            
            // set font to START tutorial 4 
            TextView start2Tutorial4 = (TextView) v.findViewById(R.id.tv_start2_tutorial4);
            Utils.Fonts.setFontCustom(getActivity(), start2Tutorial4, this.getResources().getString(R.string.activity_start_tutorial_font));
                        
            // set font to START tutorial '5' number
            TextView start2Tutorial5Number = (TextView) v.findViewById(R.id.tv_start2_tutorial5_number);
            Utils.Fonts.setFontCustom(getActivity(), start2Tutorial5Number, this.getResources().getString(R.string.activity_start_tutorial_font));
            
            // set font to START tutorial 5 
            TextView start2Tutorial5 = (TextView) v.findViewById(R.id.tv_start2_tutorial5);
            Utils.Fonts.setFontCustom(getActivity(), start2Tutorial5, this.getResources().getString(R.string.activity_start_tutorial_font));
                        
            // set font to START tutorial '6' number
            TextView start2Tutorial6Number = (TextView) v.findViewById(R.id.tv_start2_tutorial6_number);
            Utils.Fonts.setFontCustom(getActivity(), start2Tutorial6Number, this.getResources().getString(R.string.activity_start_tutorial_font));
            
            // set font to START tutorial 6 
            TextView start2Tutorial6 = (TextView) v.findViewById(R.id.tv_start2_tutorial6);
            Utils.Fonts.setFontCustom(getActivity(), start2Tutorial6, this.getResources().getString(R.string.activity_start_tutorial_font));
			   		
    		// Every view is found on v rather than on the activity, because the fragment's view is
    		// not yet in the activity's hierarchy during onCreateView.
    		return v;            
        }
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			CustomLog.debug(LOGTAG, ".onCreate");
			
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public void onResume() {
			CustomLog.debug(LOGTAG, ".onResume");
			
			super.onResume();
		}
		
		@Override
		public void onStart() {
			CustomLog.debug(LOGTAG, ".onStart");
			
			super.onStart();
		}
		
		@Override
		public void onPause() {
			CustomLog.debug(LOGTAG, ".onPause");
			
			super.onPause();
		}

		@Override
		public void onDestroyView() {
			CustomLog.debug(LOGTAG, ".onDestroyView");
			
			super.onDestroyView();
		}
		
		@Override
		public void onStop() {
			CustomLog.debug(LOGTAG, ".onStop");
			
			super.onStop();
		}
		
		@Override
		public void onDestroy() {
			CustomLog.debug(LOGTAG, ".onDestroy");
			
			super.onDestroy();
		}
		
		@Override
		public void onDetach() {
			CustomLog.debug(LOGTAG, ".onDetach");
			
			super.onDetach();
		}

    }
    

    /**
     * Third and last page; selecting it makes onPageSelected fade in the begin button, which
     * belongs to the activity layout, not to this fragment.
     */
    public static class StartPage3Fragment extends Fragment {
    	private final String LOGTAG = "StartPage3Fragment";
    	
    	
    	@Override
		public void onAttach(Activity activity) {
			CustomLog.debug(LOGTAG, ".onAttach");
			
			super.onAttach(activity);
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			CustomLog.debug(LOGTAG, ".onConfigurationChange");
			
			super.onConfigurationChanged(newConfig);
		}
    	
    	@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			CustomLog.debug(LOGTAG, ".onCreateView");
			
        	super.onCreateView(inflater, container, savedInstanceState);
        	
       		// inflate page 3
       		View v = inflater.inflate(R.layout.fragment_start_page3, null);
       		     
       	  	// set font to START tutorial 3 title
            TextView start3TutorialTitle = (TextView) v.findViewById(R.id.tv_start3_tutorial_title);
            // The tutorial font goes to the title and to the four sections named create, map, ar
            // and profile.
            Utils.Fonts.setFontCustom(getActivity(), start3TutorialTitle, this.getResources().getString(R.string.activity_start_tutorial_font));

            // set font to START tutorial 3 create
            TextView start3TutorialCreate = (TextView) v.findViewById(R.id.tv_start3_tutorial_create);
            Utils.Fonts.setFontCustom(getActivity(), start3TutorialCreate, this.getResources().getString(R.string.activity_start_tutorial_font));
            
            // set font to START tutorial 3 map
            TextView start3TutorialMap = (TextView) v.findViewById(R.id.tv_start3_tutorial_map);
            Utils.Fonts.setFontCustom(getActivity(), start3TutorialMap, this.getResources().getString(R.string.activity_start_tutorial_font));
            
            // set font to START tutorial 3 ar
            TextView start3TutorialAr = (TextView) v.findViewById(R.id.tv_start3_tutorial_ar);
            Utils.Fonts.setFontCustom(getActivity(), start3TutorialAr, this.getResources().getString(R.string.activity_start_tutorial_font));
            
            // set font to START tutorial 3 profile
            TextView start3TutorialProfile = (TextView) v.findViewById(R.id.tv_start3_tutorial_profile);
            Utils.Fonts.setFontCustom(getActivity(), start3TutorialProfile, this.getResources().getString(R.string.activity_start_tutorial_font));
			   		
    		// Only fonts change here; the texts come from the fragment_start_page3 layout as
    		// inflated.
    		return v;            
        }
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			CustomLog.debug(LOGTAG, ".onCreate");
			
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public void onStart() {
			CustomLog.debug(LOGTAG, ".onStart");
			
			super.onStart();
		}
		
		@Override
		public void onResume() {
			CustomLog.debug(LOGTAG, ".onResume");
			
			super.onResume();
		}
		
		@Override
		public void onPause() {
			CustomLog.debug(LOGTAG, ".onPause");
			
			super.onPause();
		}
		
		@Override
		public void onStop() {
			CustomLog.debug(LOGTAG, ".onStop");
			
			super.onStop();
		}
		
		@Override
		public void onDestroyView() {
			CustomLog.debug(LOGTAG, ".onDestroyView");
			
			super.onDestroyView();
		}
		
		@Override
		public void onDestroy() {
			CustomLog.debug(LOGTAG, ".onDestroy");
			
			super.onDestroy();
		}
		
		/**
		 * Last lifecycle hook; like the others in this class it only logs and calls super.
		 */
		@Override
		public void onDetach() {
			CustomLog.debug(LOGTAG, ".onDetach");
			
			super.onDetach();
		}

    }
}
