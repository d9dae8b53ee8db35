/*
 * Gives activities a shared screen frame, a custom action bar with a popup navigation menu, and a
 * waiting overlay. onCreate hides the action bar, and setContentView places the subclass layout
 * inside the common activity_base frame. A later setActionbar call fills in and shows the bar; in
 * MENU mode it also builds popupMenu, which setupPopupMenu then trims. Menu items go to
 * overridable on*Action hooks. Their defaults log an error and open a fixed screen.
 * showWaitingDialog finds the overlay views on its first call, and hideWaitingDialog uses those
 * same fields, so it has to come after a show.
 */
package co.pellevik.protest.activity.base;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.pellevik.protest.CustomLog;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.CreateProtestFirstActivity;
import co.pellevik.protest.activity.MainActivity;
import co.pellevik.protest.activity.MyProfileActivity;
import co.pellevik.protest.activity.ProtestARActivity;
import co.pellevik.protest.activity.ProtestMapActivity;
import co.pellevik.protest.utils.Utils;

/**
 * Activities which use ActionBar should extend this class
 * 
 */
public abstract class BaseFragmentActivity extends ManagedFragmentActivity {

    /*
     * CONSTANTS
     * 
     */

    protected static String LOGTAG = "> BaseFragmentActivity";

    /*
     * VARIABLES
     * 
     */

    public static enum ActionBarType {
        /**
         * SIMPLE only sets the title. MENU also wires the create button and the menu button found
         * in the chosen layout.
         */
        SIMPLE, MENU
    }

    /**
     * Stays null until setActionbar runs with MENU, so setupPopupMenu only works after that call.
     */
    private PopupMenu popupMenu;
    /**
     * Lets the anchor button act as a toggle. It is set when the menu is shown and cleared by the
     * dismiss listener, however the menu was closed.
     */
    private boolean isPopupMenuShown = false;

    /**
     * These four views are looked up lazily on the first showWaitingDialog call and stay null
     * until then.
     */
    private RelativeLayout waitingDialog;
    private TextView waitingDialogTitle;
    private TextView waitingDialogMessage;
    private ImageView waitingDialogProgress;

    /*
     * LIFECYCLE
     * 
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CustomLog.debug(LOGTAG, ".onCreate");
        // The bar stays hidden until a subclass calls setActionbar, which shows it at the end.
        super.onCreate(savedInstanceState);

        // hide action bar by default
        getActionBar().hide();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CustomLog.debug(LOGTAG, ".onCreateOptionsMenu");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void setContentView(int layoutResID) {
        CustomLog.debug(LOGTAG, ".setContentView()");

        // Whatever layout id a subclass passes, the root is always activity_base. The passed
        // layout is attached under fl_content, so findViewById sees the shared frame views and the
        // subclass views together.
        super.setContentView(R.layout.activity_base);
        ViewGroup vg = (ViewGroup) findViewById(R.id.fl_content);
        getLayoutInflater().inflate(layoutResID, vg); // add content passed by layout param to content view
    }

    @Override
    protected void onStart() {
        CustomLog.debug(LOGTAG, ".onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        CustomLog.debug(LOGTAG, ".onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        CustomLog.debug(LOGTAG, ".onPause");
        super.onPause();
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

    /*
     * METHODS
     * 
     */

    /*
     * ActionBar stuff
     */

    protected void setActionbar(ActionBarType type, String title) {
        CustomLog.debug(LOGTAG, ".setActionbar()");

        // Each call rebuilds the custom view, so a second call swaps the layout and drops the
        // earlier buttons and their listeners.
        ActionBar actionBar = getActionBar();

        // check actionbar exist
        if (actionBar == null) {
            CustomLog.error(LOGTAG, ".setActionbar", "Unable to get actionbar");
            // finish is called after the error dialog is requested. The else branch is skipped, so
            // nothing else in this method touches the null bar.
            Utils.Dialogs.showError(this, getString(R.string.error_actionbar_t), getString(R.string.error_actionbar_m),
                    getString(R.string.ok), null, null);
            finish();
        }

        // set custom view and get title view
        else {

            // load actionbar layout
            int actionbarResID = 0;

            switch (type) {
                case SIMPLE:
                    actionbarResID = R.layout.actionbar_simple;
                    break;
                case MENU:
                    actionbarResID = R.layout.actionbar_menu;
                    break;
                default:
                    CustomLog.error(LOGTAG, ".setActionbar", "Unsupported actionbar type parameter");
                    Utils.Dialogs.showError(this, getString(R.string.error_actionbar_t),
                            getString(R.string.error_actionbar_m), getString(R.string.ok), null, null);
                    finish();
                    return;
            }

            // set actionbar
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(actionbarResID);

            // set actionbar title
            TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.tv_actionbar_title);
            // The custom font is applied to the title view of the layout just set. That layout
            // must contain tv_actionbar_title, or the next calls fail on a null view.
            Utils.Fonts.setFontCustom(this, titleView, getString(R.string.actionbar_title_font));
            titleView.setText(title);

            if (ActionBarType.MENU.equals(type)) {
                // set protest creation actionbar action
                ImageButton protestButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.ib_actionbar_create);
                protestButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Protest creation is only started when the device reports a camera;
                        // otherwise the user gets an error dialog and stays on this screen.
                        if (Utils.Hardware.checkCameraHardware(BaseFragmentActivity.this)) {
                            Intent intent = new Intent(BaseFragmentActivity.this, CreateProtestFirstActivity.class);
                            startActivity(intent);
                        } else {
                            CustomLog.debug("ib_actionbar_create", ".onClick", "Lack of camera in the device");
                            Utils.Dialogs.showError(BaseFragmentActivity.this, getString(R.string.error_no_camera_t),
                                    getString(R.string.error_no_camera_m), getString(R.string.ok), null, null);
                        }

                    }
                });

                // set menu action
                ImageButton menuButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.ib_actionbar_menu);
                // A new PopupMenu is built on every MENU call, which replaces any menu that
                // setupPopupMenu trimmed before.
                createActionbarPopupMenu(menuButton);
            }

            actionBar.show();
        }
    }

    private void createActionbarPopupMenu(View anchor) {
        // create popup menu
        popupMenu = new PopupMenu(this, anchor);
        // All items of popup_menu are inflated here, and setupPopupMenu can only remove them
        // afterwards.
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());

        // set listeners
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {

            @Override
            public void onDismiss(PopupMenu menu) {
                isPopupMenuShown = false;
            }
        });

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                // Dismissing first fires the dismiss listener, which clears isPopupMenuShown
                // before the chosen action runs.
                popupMenu.dismiss();

                // Ids not listed fall through without an action, but the click is still reported
                // as handled.
                switch (mi.getItemId()) {
                    case R.id.menu_protestline:
                        onProtestlineAction();
                        break;
                    case R.id.menu_my_profile:
                        onMyProfileAction();
                        break;
                    case R.id.menu_nearby:
                        onNearbyProtestsAction();
                        break;
                    case R.id.menu_map:
                        onMapAction();
                        break;
                    case R.id.menu_ar:
                        onARAction();
                        break;
                }

                return true;
            }
        });

        // set anchor click listener
        anchor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // First tap: the flag is false, so the menu opens and the flag becomes true.
                // Second tap: the menu is dismissed, and the dismiss listener resets the flag.
                if (!isPopupMenuShown) {
                    isPopupMenuShown = true;
                    popupMenu.show();
                } else
                    popupMenu.dismiss();
            }
        });
    }

    /* turn off or on some popup menu actions */
    protected void setupPopupMenu(boolean protestlineActionEnabled, boolean myProfileActionEnabled,
            boolean protestsNearbyActionEnabled, boolean mapActionEnabled, boolean arActionEnabled) {
        // remove disabled items
        if (arActionEnabled == false)
            popupMenu.getMenu().removeItem(R.id.menu_ar);
        // Each removal is permanent for this popupMenu instance, so passing true later does not
        // restore an item. Only a new setActionbar(MENU) call rebuilds the full list.
        if (mapActionEnabled == false)
            popupMenu.getMenu().removeItem(R.id.menu_map);
        if (protestsNearbyActionEnabled == false)
            popupMenu.getMenu().removeItem(R.id.menu_nearby);
        if (myProfileActionEnabled == false)
            popupMenu.getMenu().removeItem(R.id.menu_my_profile);
        if (protestlineActionEnabled == false)
            popupMenu.getMenu().removeItem(R.id.menu_protestline);
    }

    private void showNoGpsAlert() {
        CustomLog.debug(LOGTAG, ".showNoGpsAlert()");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A non-cancelable dialog ignores back presses, so the user must choose either Configure
        // (which opens location settings) or OK.
        builder.setTitle(R.string.error_gps_disabled_t).setMessage(R.string.error_gps_disabled_m).setCancelable(false)
                .setPositiveButton(getString(R.string.configure), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /*
     * Menu actions - activities which inherit this class and use ActionBar.MENU should override them
     */

    protected void onNearbyProtestsAction() {
        // The default only logs; a subclass that shows the nearby item must override this for the
        // item to do anything.
        CustomLog.error(LOGTAG, ".onNearbyProtestsAction",
                "Method showNearbyProtestsAction() not overridden in activity with ActionBar.MENU");
    }

    protected void onARAction() {
        CustomLog.error(LOGTAG, ".onARAction", "Method onARAction() not overridden in activity with ActionBar.MENU");

        // The AR screen is only started when the GPS provider is on; otherwise an alert offers a
        // shortcut to location settings.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showNoGpsAlert();
        } else {
            // create AR intent and show AR activity
            Intent intent = new Intent(BaseFragmentActivity.this, ProtestARActivity.class);
            startActivity(intent);
        }
    }

    protected void onMapAction() {
        // The default logs an error but still opens the map screen, so a subclass without an
        // override still navigates.
        CustomLog.error(LOGTAG, ".onMapAction", "Method onMapAction() not overridden in activity with ActionBar.MENU");

        // create map intent and show map activity
        Intent intent = new Intent(BaseFragmentActivity.this, ProtestMapActivity.class);
        startActivity(intent);
    }

    protected void onMyProfileAction() {
        // Same pattern as the other defaults: log, then open the profile screen.
        CustomLog.error(LOGTAG, ".onMyProfileAction",
                "Method onMyProfileAction() not overridden in activity with ActionBar.MENU");

        // create my profile intent and show my profile activity
        Intent intent = new Intent(this, MyProfileActivity.class);
        startActivity(intent);
    }

    protected void onProtestlineAction() {
        // The default opens MainActivity as the protest line screen.
        CustomLog.error(LOGTAG, ".onProtestlineAction",
                "Method onProtestlineAction() not overridden in activity with ActionBar.MENU");

        // create protest line intent and show protest line activity
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /*
     * showing/hiding waiting dialog
     */

    protected void showWaitingDialog(String title, String message) {
        CustomLog.debug(LOGTAG, ".showWaitingDialog()");

        // init fields if needed
        if (waitingDialog == null) {
            // The overlay views must be in the content tree by now, which setContentView provides
            // through activity_base and the subclass layout.
            waitingDialog = (RelativeLayout) findViewById(R.id.rl_waiting_dialog);
            waitingDialogProgress = (ImageView) findViewById(R.id.iv_waiting_dialog_progress);
            waitingDialogTitle = (TextView) findViewById(R.id.tv_waiting_dialog_title);
            waitingDialogMessage = (TextView) findViewById(R.id.tv_waiting_dialog_message);
        }

        // prevent from clicking on underlying views
        waitingDialog.setClickable(true);

        // set texts
        waitingDialogTitle.setText(title);
        waitingDialogMessage.setText(message);

        // show dialog
        ((AnimationDrawable) waitingDialogProgress.getDrawable()).start();
        // Fades the overlay in from 0.0 to 1.0 with duration 200, the same duration the hide uses.
        Utils.Animations.fadeViewFromGone(waitingDialog, 0.0f, 1.0f, 200);
    }

    protected void hideWaitingDialog() {
        // This method relies on showWaitingDialog having run once, since it uses the views that
        // method looks up.
        CustomLog.debug(LOGTAG, ".hideWaitingDialog()");

        // disable preventing from clicking on underlying views
        waitingDialog.setClickable(false);

        // hide dialog
        ((AnimationDrawable) waitingDialogProgress.getDrawable()).stop();
        Utils.Animations.fadeViewToGone(waitingDialog, 1.0f, 0.0f, 200);
    }

}
