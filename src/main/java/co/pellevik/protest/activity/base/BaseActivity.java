/*
 * Base activity for the app's screens: it places each subclass layout inside a shared base layout
 * and hides the platform action bar until a subclass calls setActionbar. setActionbar then
 * installs one of two custom action bar layouts. The MENU layout adds a create button that checks
 * for a camera, and a popup menu whose items call overridable action hooks. It also drives a
 * waiting overlay: showWaitingDialog looks up and caches the overlay views, and hideWaitingDialog
 * uses those cached fields, so show must run before hide. setupPopupMenu relies on the popup that
 * setActionbar creates for MENU.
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
import android.provider.Settings;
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

public abstract class BaseActivity extends ManagedActivity {
    /**
     * Tag passed to every CustomLog call in this class; it is static, so it is one value shared by
     * all subclasses.
     */
    protected static String LOGTAG = "> BaseActivity";

    private PopupMenu popupMenu;
    private RelativeLayout waitingDialog;
    private ImageView waitingDialogProgress;
    private TextView waitingDialogTitle;
    private TextView waitingDialogMessage;
    /**
     * True between popupMenu.show() and the dismiss callback; the anchor's click handler reads it
     * to choose between show and dismiss.
     */
    private boolean isPopupMenuShown = false;

    @Override
    protected void onCreate (Bundle savedInstanceState ){
        CustomLog.debug(LOGTAG, ".onCreate");
        super.onCreate(savedInstanceState);
        // Hidden at creation so no default bar appears; setActionbar calls show() once the custom
        // view is in place.
        getActionBar().hide();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        CustomLog.debug(LOGTAG, ".onCreateOptionsMenu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void  setContentView(int layoutResID) {
        CustomLog.debug(LOGTAG, ".setContentView()");
        // The layoutResID the subclass passes is not used as the content view. The shared base
        // layout is set instead, and the subclass layout is inflated into its fl_content frame.
        // Passing vg as root attaches the inflated views there, so findViewById searches both
        // layouts.
        super.setContentView(R.layout.activity_base);
        ViewGroup vg = (ViewGroup) findViewById(R.id.fl_content);
        getLayoutInflater().inflate(layoutResID, vg);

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

    /**
     * If there is no action bar, or the type has no layout, this shows an error dialog and calls
     * finish(). Calling it again with MENU builds a new popup menu and replaces the field.
     */
    protected void setActionbar(ActionBarType type, String title) {
        CustomLog.debug(LOGTAG, ".setActionbar()");

        /** Action bar init */
        ActionBar actionBar;
        // Assigns and null-checks in one step; the else branch may only use actionBar when the
        // lookup succeeded.
        if ((actionBar = getActionBar()) == null){
            CustomLog.error(LOGTAG, ".setActionbar", "Unable to get actionbar");
            Utils.Dialogs.showError(this, getString(R.string.error_actionbar_t), getString(R.string.error_actionbar_m), getString(R.string.ok), null, null);
            finish();
        } else {
            /** setup layout as per requirements */
            int actionbarResID;
            switch (type){
                case SIMPLE:
                    actionbarResID = R.layout.actionbar_simple;
                    break;
                case MENU:
                    actionbarResID = R.layout.actionbar_menu;
                    break;
                // Handles any enum value that has no layout mapped. It returns, so nothing below
                // runs on a finishing activity.
                default:
                    CustomLog.error(LOGTAG, ".setActionbar", "Unsupported actionbar type parameter");
                    Utils.Dialogs.showError(this, getString(R.string.error_actionbar_t), getString(R.string.error_actionbar_m), getString(R.string.ok), null, null);
                    finish();
                    return;
            }
            // Turns off home, up and title display so that only the custom view set below is
            // visible.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(actionbarResID);
            // Both custom layouts must contain tv_actionbar_title, because this lookup runs for
            // either type before the title is set.
            TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.tv_actionbar_title);
            Utils.Fonts.setFontCustom(this, titleView, getString(R.string.actionbar_title_font));
            titleView.setText(title);

            /** Switch actionbar buttons as per requirements */
            if (ActionBarType.MENU.equals(type)){
                ImageButton protestButton = (ImageButton)actionBar.getCustomView().findViewById(R.id.ib_actionbar_create);
                protestButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /** check if the device has camera hardware */
                        if (Utils.Hardware.checkCameraHardware(BaseActivity.this)){
                            Intent intent = new Intent(BaseActivity.this, CreateProtestFirstActivity.class);
                            startActivity(intent);
                        } else {
                            CustomLog.debug("ib_actionbar_create", ".onClick()", "> Error: no camera in the device!");
                            Utils.Dialogs.showError(BaseActivity.this, getString(R.string.error_no_camera_t), getString(R.string.error_no_camera_m), getString(R.string.ok), null, null);
                        }
                    }
                });
                ImageButton menuButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.ib_actionbar_menu);
                createActionbarPopupMenu(menuButton);
            }

            /** show actionbar */
            actionBar.show();
        }
    }

    /**
     * Builds the popup from R.menu.popup_menu, anchored to the menu button. Each item id maps to
     * one overridable hook, and tapping the anchor toggles the popup.
     */
    private void createActionbarPopupMenu(View anchor) {
        popupMenu = new PopupMenu(this, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Runs on every dismissal, including taps outside the popup and the explicit
                // dismiss calls, so the toggle flag cannot stay true after the popup closes.
                isPopupMenuShown = false;
            }
        });

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                // The popup is closed before dispatch, so it is already gone when a hook starts
                // another activity.
                popupMenu.dismiss();
                switch (mi.getItemId()){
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
                // Returns true for every item, including ids without a case, so the click is
                // always reported as handled.
                return true;
            }
        });
         /** popup menu show/hide */
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap shows the popup; a tap while it is shown dismisses it, and the
                // dismiss listener then clears the flag.
                if (!isPopupMenuShown) {
                    isPopupMenuShown = true;
                    popupMenu.show();
                } else {
                    popupMenu.dismiss();
                }
            }
        });
    }

    /**
     * Each false flag removes that item from the popup's menu, for example (true, true, false,
     * true, true) drops only the nearby entry. Removal is permanent for this popup instance. The
     * method needs popupMenu to exist, so call it after setActionbar with MENU.
     */
    protected void setupPopupMenu(
            boolean protestlineActionEnabled,
            boolean myProfileActionEnabled,
            boolean protestsNearbyActionEnabled,
            boolean mapActionEnabled,
            boolean arActionEnabled
    ) {
        if (!arActionEnabled) popupMenu.getMenu().removeItem(R.id.menu_ar);
        if (!mapActionEnabled) popupMenu.getMenu().removeItem(R.id.menu_map);
        if (!protestsNearbyActionEnabled) popupMenu.getMenu().removeItem(R.id.menu_nearby);
        if (!myProfileActionEnabled) popupMenu.getMenu().removeItem(R.id.menu_my_profile);
        if (!protestlineActionEnabled) popupMenu.getMenu().removeItem(R.id.menu_protestline);
    }

    /**
     * Not cancelable, so back or an outside tap cannot close it; the user must choose to open
     * location settings or acknowledge with OK.
     */
    private void showNoGpsAlert() {
        CustomLog.debug(LOGTAG, ".showNoGpsAlert()");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_gps_disabled_t)
                .setMessage(R.string.error_gps_disabled_m)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.configure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        BaseActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

/** To override actionbar buttons actions */
    protected void onNearbyProtestsAction() {
        // Default does nothing but log; a subclass that shows the nearby item is expected to
        // override it.
        CustomLog.error(LOGTAG, ".onNearbyProtestsAction", "Method onNearbyProtestsAction() not overridden in activity with ActionBar.MENU");
    }
    /**
     * Default opens the AR screen only when the GPS provider is enabled; otherwise it shows the
     * alert that offers location settings.
     */
    protected void onARAction() {
        CustomLog.error(LOGTAG, ".onARAction", "Method onARAction() not overridden in activity with ActionBar.MENU");
        /** check if GPS is turned on */
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            showNoGpsAlert();
        } else {
            Intent intent = new Intent(this, ProtestARActivity.class);
            startActivity(intent);
        }
    }
    /**
     * Default logs an error and then still opens the map screen.
     */
    protected void onMapAction() {
        CustomLog.error(LOGTAG, ".onMapAction", "Method onMapAction() not overridden in activity with ActionBar.MENU");
        Intent intent = new Intent(this, ProtestMapActivity.class);
        startActivity(intent);
    }
    /**
     * Default logs an error and then opens the profile screen.
     */
    protected void onMyProfileAction() {
        CustomLog.error(LOGTAG, ".onMyProfileAction", "Method onMyProfileAction() not overridden in activity with ActionBar.MENU");
        Intent intent = new Intent(this, MyProfileActivity.class);
        startActivity(intent);
    }
    /**
     * Default logs an error and then opens the MainActivity screen.
     */
    protected void onProtestlineAction() {
        CustomLog.error(LOGTAG, ".onProtestlineAction", "Method onProtestlineAction() not overridden in activity with ActionBar.MENU");
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * On the first call it looks up the overlay views in the base layout and caches them; later
     * calls reuse the cache. It then sets the texts, starts the progress frame animation and fades
     * the overlay in from gone over 200 ms. The cast requires the progress image's drawable to be
     * an AnimationDrawable.
     */
    protected void showWaitingDialog(String title, String message){
        CustomLog.debug(LOGTAG, ".showWaitingDialog()");
        if (waitingDialog == null){
            waitingDialog = (RelativeLayout) findViewById(R.id.rl_waiting_dialog);
            waitingDialogProgress = (ImageView) findViewById(R.id.iv_waiting_dialog_progress);
            waitingDialogTitle = (TextView) findViewById(R.id.tv_waiting_dialog_title);
            waitingDialogMessage = (TextView) findViewById(R.id.tv_waiting_dialog_message);
        }
        /** Disable user clicks */
        waitingDialog.setClickable(true);

        /** set values to views */
        waitingDialogTitle.setText(title);
        waitingDialogMessage.setText(message);

        /** starting the dialog and its animation */
        ((AnimationDrawable) waitingDialogProgress.getDrawable()).start();

        /** Show the dialog */
        Utils.Animations.fadeViewFromGone(waitingDialog,0.0f,1.0f,200);
    }

    /**
     * Uses the fields cached by showWaitingDialog, so it must follow at least one show call on
     * this activity.
     */
    protected void hideWaitingDialog(){
        CustomLog.debug(LOGTAG, ".hideWaitingDialog()");
        /** Enable user clicks */
        waitingDialog.setClickable(false);
        ((AnimationDrawable) waitingDialogProgress.getDrawable()).stop();
        // Stops the animation first, then fades opacity from 1.0 to 0.0 over 200 ms and ends with
        // the overlay gone.
        Utils.Animations.fadeViewToGone(waitingDialog, 1.0f, 0.0f, 200);
    }

    /**
     * SIMPLE gives a title-only bar; MENU adds the create button and the popup menu.
     */
    public enum ActionBarType {
        SIMPLE,
        MENU
    }
}
