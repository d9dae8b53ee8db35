/*
 * Main screen of the app. On creation it clears the view history except the last entry, sets up
 * the action bar and popup menu, and inflates the protest line layout. It then sends a logged-out
 * user to login, or a new user with incomplete data to their profile. The nearby action switches
 * the protest line fragment to nearby filtering.
 */
package co.pellevik.protest.activity;

import android.content.Intent;
import android.os.Bundle;

import co.pellevik.parse.BLParse;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.BaseActivity;
import co.pellevik.protest.activity.fragment.ProtestLineFragment;
import co.pellevik.protest.manager.ViewsHistoryManager;
import co.pellevik.protest.parse.ParseUtils;

public class MainActivity extends BaseActivity {
    protected static String LOGTAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CustomLog.debug(LOGTAG, ".onCreate");
        super.onCreate(savedInstanceState);
        ViewsHistoryManager.getInstance().clearHistoryButLast();
        setActionbar(BaseActivity.ActionBarType.MENU, getString(R.string.main_protestline_actionbar_t));
        setupPopupMenu(false, true, true, true, true);
        setContentView(R.layout.activity_main);

        // With no logged-in user, this screen is removed from the view history before login is
        // started.
        if (!BLParse.isUserLoggedIn()) {
            removeThisFromHistory();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            // Only a new user whose data is incomplete goes to the profile screen, and this screen
            // stays in history.
            if (BLParse.getCurrentUser().isNew() && !ParseUtils.isCurrentUserDataComplete()) {
                Intent intent = new Intent(this, MyProfileActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Runs the base nearby action first, then looks up the fragment by its layout id, so
     * activity_main must contain the protest line fragment.
     */
    @Override
    protected void onNearbyProtestsAction() {
        super.onNearbyProtestsAction();
        ((ProtestLineFragment) getFragmentManager().findFragmentById(R.id.protestline)).changeProtestlineFiltering(ProtestLineFragment.PROTESTLINE_FILTERING_NEARBY);
    }
}
