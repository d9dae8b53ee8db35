/*
 * Fragment that shows the protest list in a pull-to-refresh list view with three filter buttons.
 * onCreateView builds everything: it wires the buttons to changeProtestlineFiltering and gives the
 * list a ProtestlineAdapter. A pull loads newer items at the top, scrolling near the end loads
 * older items at the bottom, and the Latest filter is selected last. Loads report back through the
 * two Callback fields, which redraw the list on success; for top loads they also end the refresh
 * indicator. The filter and button methods need the views and adapter that onCreateView creates.
 */
package co.pellevik.protest.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import co.pellevik.protest.Callback;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.fragment.adapters.ProtestlineAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class ProtestLineFragment extends Fragment {


	private final String LOGTAG = "ProtestLineFragment";

	private PullToRefreshListView pullToRefreshListView = null;
	private ProtestlineAdapter protestlineAdapter = null;
	

	@Override
	public void onAttach(Activity activity) {
		CustomLog.debug(LOGTAG, ".onAttach");
		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CustomLog.debug(LOGTAG, ".onCreate");
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CustomLog.debug(LOGTAG, ".onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_protestline, null);
		
		// FILTER BUTTONS

		filterBigButton = (Button) v.findViewById(R.id.btn_filter_big);
		// Each button only forwards its filter code; the selection state is set in
		// changeProtestlineFiltering, not here.
		filterBigButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeProtestlineFiltering(PROTESTLINE_FILTERING_BIG);
			}
		});
		
		filterLatestButton = (Button) v.findViewById(R.id.btn_filter_latest);
		filterLatestButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeProtestlineFiltering(PROTESTLINE_FILTERING_LATEST);
			}
		});
		
		
		filterSupportedButton = (Button) v.findViewById(R.id.btn_filter_supported);
		filterSupportedButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeProtestlineFiltering(PROTESTLINE_FILTERING_SUPPORTED);
			}
		});
		

		// LISTVIEW
		
		pullToRefreshListView = (PullToRefreshListView) v.findViewById(R.id.lv_protests);
		// A fresh adapter is made for each new view, so items loaded into an earlier view's
		// adapter are not carried over.
		protestlineAdapter = new ProtestlineAdapter(getActivity());
		
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				// The indicator started by the pull is ended by loadMoreToBeginningCallback on
				// both success and failure.
				protestlineAdapter.loadMoreToBeginning(loadMoreToBeginningCallback);
			
			}
		});
		
		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			// Example with ITEMS_LEFT_TO_START_LOADING = 1: 20 items with rows 15 to 18 visible
			// give 15 + 4 + 1 = 20, so loading starts. With row 14 first, the sum is 19 and
			// nothing loads.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// The last visible row is compared (the list's header and footer count as items).
				// onScroll fires repeatedly, so loadMoreToEnding can be called many times while
				// the condition holds, including for an empty list.
				if (totalItemCount <= (firstVisibleItem + visibleItemCount + ITEMS_LEFT_TO_START_LOADING)) {
					protestlineAdapter.loadMoreToEnding(loadMoreToEndingCallback);
				}

			}
		});
		
		pullToRefreshListView.setAdapter(protestlineAdapter);
		
		// Sets the initial filter on the adapter and selects the Latest button. This runs for
		// every new view, so a recreated view falls back to Latest.
		changeProtestlineFiltering(PROTESTLINE_FILTERING_LATEST);
		
		return v;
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
	public void onConfigurationChanged(Configuration newConfig) {
		CustomLog.debug(LOGTAG, ".onConfigurationChange");

		super.onConfigurationChanged(newConfig);
	}
	
	
	
	// ---
	// - The protestline itself:
	// ---
	
	public final static int PROTESTLINE_FILTERING_BIG = 0;
	public final static int PROTESTLINE_FILTERING_LATEST = 1;
	public final static int PROTESTLINE_FILTERING_SUPPORTED = 2;
	/**
	 * No button exists for this code, so choosing it deselects all three buttons.
	 */
	public final static int PROTESTLINE_FILTERING_NEARBY = 3;

	/**
	 * Number of items beyond the last visible row at which loading of older items begins; see the
	 * onScroll check.
	 */
	private final static int ITEMS_LEFT_TO_START_LOADING = 1;

	private Button filterBigButton;
	private Button filterLatestButton;
	private Button filterSupportedButton;
	
	/**
	 * Needs onCreateView to have run, since the button fields are null until then.
	 */
	public void setFilteringButtonsState(boolean bBig, boolean bLatest, boolean bSupported) {
		filterBigButton.setSelected(bBig);
		filterLatestButton.setSelected(bLatest);
		filterSupportedButton.setSelected(bSupported);
	}
	
    
    /**
     * Passes the code to the adapter first, then mirrors it on the buttons. An unknown code still
     * reaches the adapter but leaves the buttons as they were. Calling this before onCreateView
     * fails on the null adapter.
     */
    public void changeProtestlineFiltering(int which) {

    	protestlineAdapter.setFiltering(which);
    	
    	switch(which) {
    	
    	case PROTESTLINE_FILTERING_BIG:
    		setFilteringButtonsState(true, false, false);
    		break;
    	case PROTESTLINE_FILTERING_LATEST:
    		setFilteringButtonsState(false, true, false);
    		break;
    	case PROTESTLINE_FILTERING_SUPPORTED:
    		setFilteringButtonsState(false, false, true);
    		break;
    	case PROTESTLINE_FILTERING_NEARBY:
    		setFilteringButtonsState(false, false, false);
    		break;
    	default:
    		break;
    	}

    }
	
	/**
	 * Used for pull-to-refresh loads. onRefreshComplete runs on both outcomes so the indicator is
	 * always ended, while the list is redrawn only on success.
	 */
	Callback loadMoreToBeginningCallback =  new Callback() {
		
		@Override
		public void onSuccess() {
			pullToRefreshListView.onRefreshComplete();
			protestlineAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onFailure(int error) {
			pullToRefreshListView.onRefreshComplete();
		}
	};
	
	/**
	 * Used for scroll-triggered loads, which show no indicator. On failure nothing changes, and
	 * the next scroll that meets the threshold calls loadMoreToEnding again.
	 */
	Callback loadMoreToEndingCallback =  new Callback() {
		
		@Override
		public void onSuccess() {
			protestlineAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onFailure(int error) {
		}
	};	
	
	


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

	@Override
	public void onDetach() {
		CustomLog.debug(LOGTAG, ".onDetach");

		super.onDetach();
	}


}
