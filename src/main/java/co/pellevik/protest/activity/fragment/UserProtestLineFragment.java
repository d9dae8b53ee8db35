/*
 * Fragment that lists one user's protests in a pull-to-refresh list with two filter buttons, Big
 * and Latest. onCreateView creates a UserProtestlineAdapter, gives it the stored user and wires
 * the buttons to changeProtestlineFiltering. A pull loads newer items, scrolling near the bottom
 * loads older ones, and Latest is selected last. setBLPUser stores the user, hands it to the
 * adapter and loads from the beginning with a callback that leaves the refresh indicator alone.
 * The adapter and buttons exist only after onCreateView, so setBLPUser and the filter methods must
 * come after it.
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

import co.pellevik.parse.BLPUser;
import co.pellevik.protest.Callback;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.fragment.adapters.UserProtestlineAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class UserProtestLineFragment extends Fragment {
	
	private final String LOGTAG = "UserProtestLineFragment";
	
	private PullToRefreshListView listView = null;
	private UserProtestlineAdapter userProtestlineAdapter = null;
	
	/**
	 * Null until setBLPUser runs; kept so that a recreated view can pass it to its new adapter.
	 */
	private BLPUser user = null;
	
	/**
	 * Same values as the Big and Latest codes in ProtestLineFragment; passed unchanged to
	 * setFiltering.
	 */
	private final static int PROTESTLINE_FILTERING_BIG = 0;
	private final static int PROTESTLINE_FILTERING_LATEST = 1;
	
	/**
	 * Larger margin than ProtestLineFragment: loading starts once five or fewer items lie below
	 * the last visible row.
	 */
	private final static int ITEMS_LEFT_TO_START_LOADING = 5;
	
	private Button filterBigButton;
	private Button filterLatestButton;
	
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

		View v = inflater.inflate(R.layout.fragment_user_protestline, null);
		
		// LISTVIEW
		
		listView = (PullToRefreshListView) v.findViewById(R.id.lv_protests);
		// Created before the button listeners are set, so a click always finds an adapter. A view
		// made again after setBLPUser hands the stored user to its new adapter.
		userProtestlineAdapter = new UserProtestlineAdapter(getActivity());
		userProtestlineAdapter.setUser(user);
		
		// FILTER BUTTONS

		filterBigButton = (Button) v.findViewById(R.id.btn_filter_big);
		// The buttons only forward a filter code; the selection is shown by
		// changeProtestlineFiltering.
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
		
		// LISTVIEW
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				// Ended by loadMoreToBeginningCallback, which stops the refresh indicator whatever
				// the outcome.
				userProtestlineAdapter.loadMoreToBeginning(loadMoreToBeginningCallback);
			
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			// Example with ITEMS_LEFT_TO_START_LOADING = 5: 30 items with rows 20 to 24 visible
			// give 20 + 5 + 5 = 30, so loading starts. With row 19 first, the sum is 29 and
			// nothing loads.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				

				// The last visible row is compared (the list's header and footer count as items).
				// onScroll fires repeatedly, so loadMoreToEnding may be called many times while
				// this holds, including while the list is empty.
				if (totalItemCount <= (firstVisibleItem + visibleItemCount + ITEMS_LEFT_TO_START_LOADING)) {
					userProtestlineAdapter.loadMoreToEnding(loadMoreToEndingCallback);
				}

			}
		});
		
		listView.setAdapter(userProtestlineAdapter);
		
		
		// On the first view no user is set yet, so the adapter gets the filter first and the user
		// later.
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

	
	/**
	 * Call this only after onCreateView, because the adapter is null before it. setUser runs
	 * before the load, so the load starts with the new user already set on the adapter. Each call
	 * starts another load from the beginning, so setting the same user twice loads twice.
	 */
	public void setBLPUser(BLPUser blpUser) {
	
		user = blpUser;
		
		userProtestlineAdapter.setUser(blpUser);
		
		// This load is not started by a pull, so it uses the callback that never calls
		// onRefreshComplete.
		userProtestlineAdapter.loadMoreToBeginning(loadMoreToBeginningNotRefreshCallback);
		
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		CustomLog.debug(LOGTAG, ".onConfigurationChange");

		super.onConfigurationChanged(newConfig);
	}

	
	
	/**
	 * Pull-to-refresh callback: the indicator is ended on success and failure alike, and the list
	 * redraws only on success.
	 */
	private Callback loadMoreToBeginningCallback =  new Callback() {

		@Override
		public void onSuccess() {
			listView.onRefreshComplete();
			userProtestlineAdapter.notifyDataSetChanged();
		}

		@Override
		public void onFailure(int error) {
			listView.onRefreshComplete();
		}
	};

	
	/**
	 * Scroll-triggered loads redraw on success and do nothing on failure, so a later scroll near
	 * the end calls loadMoreToEnding again.
	 */
	private Callback loadMoreToEndingCallback =  new Callback() {
		
		@Override
		public void onSuccess() {
			userProtestlineAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onFailure(int error) {
		}
	};	
	
	
	/**
	 * In effect the same as loadMoreToEndingCallback. Unlike loadMoreToBeginningCallback, it skips
	 * onRefreshComplete, since setBLPUser's load has no pull in progress.
	 */
	private Callback loadMoreToBeginningNotRefreshCallback =  new Callback() {
		
		@Override
		public void onSuccess() {
			userProtestlineAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onFailure(int error) {
		}
	};	
	
	
    /**
     * The button fields are null until onCreateView, so this must run after it.
     */
    public void setFilteringButtonsState(boolean bBig, boolean bLatest) {
		filterBigButton.setSelected(bBig);
		filterLatestButton.setSelected(bLatest);
	}

	
	/**
	 * Sets the adapter first, then the buttons. Codes other than the two constants still reach the
	 * adapter but leave the buttons unchanged.
	 */
	public void changeProtestlineFiltering(int which) {

		userProtestlineAdapter.setFiltering(which);
    	
    	switch(which) {
    	
    	case PROTESTLINE_FILTERING_BIG:
    		setFilteringButtonsState(true, false);
    		break;
    	case PROTESTLINE_FILTERING_LATEST:
    		setFilteringButtonsState(false, true);
    		break;
    	default:
    		break;
    	}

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

	@Override
	public void onDetach() {
		CustomLog.debug(LOGTAG, ".onDetach");

		super.onDetach();
	}

	
}
