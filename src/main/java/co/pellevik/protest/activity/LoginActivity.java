/*
 * Signs a user in, with the login and password fields or through the Facebook flow, and skips the
 * form entirely when a session already exists. Every successful path ends in postLoginAction,
 * which refreshes the current user from its session token and then opens MainActivity or
 * VerifyEmailActivity depending on email verification. A waiting dialog is shown while a request
 * runs, and each callback hides it before it routes or reports an error. In the Facebook flow, a
 * new user whose profile is incomplete is completed first, and routing goes ahead even if that
 * completion fails.
 */
package co.pellevik.protest.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.FacebookActivity;
import co.pellevik.protest.manager.ViewsHistoryManager;
import co.pellevik.protest.parse.ParseUtils;
import co.pellevik.protest.utils.Utils;

import com.facebook.model.GraphUser;

public final class LoginActivity extends FacebookActivity {

  private final String LOGTAG = "LoginActivity";
  private Handler handler = new Handler();

  /**
   * Method called when activity is created. It executes only once per activity life cycle.
   * <b>It's a good place to initialize data (without time-consuming operations) and set static actions (on UI), but do not use it to fetch data from external resources.</b>
   *
   * @param savedInstanceState this argument is set when Activity is re-created for some reason, some data which needs persistence throw activity lifecycle can be set here.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    CustomLog.debug(LOGTAG, ".onCreate");
    super.onCreate(savedInstanceState);

    // Runs before the session check, so it happens whether the form is shown or the user is routed
    // straight on.
    ViewsHistoryManager.getInstance().clearHistoryButLast();
    getActionBar().hide();
    // With a session already present, no layout is set and the views below are never looked up;
    // login() depends on those views, but it is only reachable from a button that exists on the
    // other branch.
    if (BLParse.isUserLoggedIn()) {
      postLoginAction();
    } else {
      setContentView(R.layout.activity_login);

      final TextView appName = (TextView) findViewById(R.id.tv_app_name);
      Utils.Fonts.setFontCustom(this, appName, "others/boston_traffic.ttf");
      final EditText login = (EditText) findViewById(R.id.et_login);
      Utils.Fonts.setFontRoboto(this, login, false, "thin");
      final EditText password = (EditText) findViewById(R.id.et_password);
      Utils.Fonts.setFontRoboto(this, password, false, "thin");
      final TextView leftBracket = (TextView) findViewById(R.id.tv_bracket_left);
      Utils.Fonts.setFontRoboto(this, leftBracket, false, "regular italic");
      final TextView rightBracket = (TextView) findViewById(R.id.tv_bracket_right);
      Utils.Fonts.setFontRoboto(this, rightBracket, false, "regular italic");
      final TextView registerLabel = (TextView) findViewById(R.id.tv_register_label);
      Utils.Fonts.setFontRoboto(this, registerLabel, false, "regular");
      final TextView orLabel = (TextView) findViewById(R.id.tv_or);
      Utils.Fonts.setFontRoboto(this, orLabel, false, "regular");
      final Button loginButton = (Button) findViewById(R.id.btn_login);
      Utils.Fonts.setFontRoboto(this, loginButton, false, "regular");
      final Button loginFBButton = (Button) findViewById(R.id.btn_login_fb);
      Utils.Fonts.setFontRoboto(this, loginFBButton, false, "regular");
      // The button's text is reparsed as HTML, so markup in its string resource is rendered as
      // styled text rather than shown literally; the same is done for the two links below.
      loginFBButton.setText(Html.fromHtml(loginFBButton.getText().toString()));
      final TextView remindPasswordButton = (TextView) findViewById(R.id.tv_remind_password);
      Utils.Fonts.setFontRoboto(this, remindPasswordButton, false, "regular");
      remindPasswordButton.setText(Html.fromHtml(remindPasswordButton.getText().toString()));
      final TextView registerButton = (TextView) findViewById(R.id.tv_register);
      Utils.Fonts.setFontRoboto(this, registerButton, false, "thin");
      registerButton.setText(Html.fromHtml(registerButton.getText().toString()));
      final TextView showConditionsButton = (TextView) findViewById(R.id.tv_show_conditions);
      Utils.Fonts.setFontRoboto(this, showConditionsButton, false, "regular");

      loginButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          login();
        }
      });

      loginFBButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          facebookLogin();
        }
      });

      remindPasswordButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          startActivity(new Intent(LoginActivity.this, RemindPasswordActivity.class));
        }
      });

      registerButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
        }
      });

      showConditionsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showConditions();
        }
      });
    }
  }

  /**
   * Method called when activity is being started. Can be executed multiple times per activity lifecycle.
   */
  @Override
  public void onStart() {
    CustomLog.debug(LOGTAG, ".onStart");
    super.onStart();
  }

  /**
   * Method is called every time activity gets focus (for example when activity is about to being shown on screen), it's called every time
   * after {@link #onStart()} method. Clearing UI objects is a bad practice (those are cleared during {@link #onPause()} and {@link #onStop()}).
   * It's safe to do operations with UI object but do not attempt to create objects also do not cache them.
   */
  @Override
  public void onResume() {
    CustomLog.debug(LOGTAG, ".onResume");
    super.onResume();
  }

  /**
   * Reads both fields at the moment of the click and checks them in order, so only one error
   * dialog appears: with both fields empty, only the login-empty message is shown. Only the empty
   * string is rejected, so a value of spaces is sent to the server as typed.
   */
  public void login() {
    final EditText loginField = (EditText) findViewById(R.id.et_login);
    final EditText passwordField = (EditText) findViewById(R.id.et_password);
    final String login = loginField.getText().toString();
    final String password = passwordField.getText().toString();

    if (login.isEmpty()) {
      Utils.Dialogs.showError(LoginActivity.this, getString(R.string.activity_login_error_login_empty_t),
          getString(R.string.activity_login_error_login_empty_m),
          getString(R.string.ok), null, null);
    } else if (password.isEmpty()) {
      Utils.Dialogs.showError(LoginActivity.this, getString(R.string.activity_login_error_password_empty_t),
          getString(R.string.activity_login_error_password_empty_m),
          getString(R.string.ok), null, null);
    } else {
      // Both callbacks hide this dialog first, so it closes on success and on every failure code.
      showWaitingDialog(getString(R.string.activity_login_authorizing_t),
          getString(R.string.activity_login_authorizing_m));

      ParseUtils.loginUser(login, password, new BLPCallback() {
        @Override
        public void onSuccess() {
          hideWaitingDialog();
          postLoginAction();
        }

        @Override
        public void onFailure(int errorCode) {
          hideWaitingDialog();
          // Error code 100 gets the connection dialog, whose extra button is labelled configure;
          // code 101 gets the wrong-credentials message; any other code falls through to the
          // generic login error.
          switch (errorCode) {
            case 100: {
              Utils.Dialogs.showConnectionError(LoginActivity.this,
                  getString(R.string.error_connection_failed_t),
                  getString(R.string.error_connection_failed_m),
                  getString(R.string.configure),
                  getString(R.string.close));
            }
            break;

            case 101: {
              Utils.Dialogs.showError(LoginActivity.this,
                  getString(R.string.activity_login_error_credentials_t),
                  getString(R.string.activity_login_error_credentials_m),
                  getString(R.string.ok), null, null);
            }
            break;

            default: {
              Utils.Dialogs.showError(LoginActivity.this,
                  getString(R.string.activity_login_error_unknown_t),
                  getString(R.string.activity_login_error_unknown_m),
                  getString(R.string.ok), null, null);
            }
            break;
          }
        }
      });
    }
  }

  @Override
  public void onFacebookLoginStarted() {
    showWaitingDialog(getString(R.string.activity_login_authorizing_t),
        getString(R.string.activity_login_authorizing_m));
  }

  @Override
  public void onFacebookLoginSuccess(GraphUser user) {
    // Only a user who is both new and incomplete gets profile completion; an existing user, or a
    // new user who is already complete, goes straight to routing.
    if (BLParse.getCurrentUser().isNew() && ParseUtils.isUserComplete(BLParse.getCurrentUser()) == false) {
      if (user != null) {
        // The username is copied only when the Facebook user has a non-empty one, while the email
        // is set from the "email" property whenever a user object was passed, even if that
        // property is absent.
        if (user.getUsername() != null && user.getUsername().isEmpty() == false) {
          BLParse.getCurrentUser().setUsername(user.getUsername());
        }
        BLParse.getCurrentUser().setEmail((String) user.getProperty("email"));
      }

      ParseUtils.completeFacebookUser(BLParse.getCurrentUser(), new BLPCallback() {
        @Override
        public void onSuccess() {
          hideWaitingDialog();
          postLoginAction();
        }

        @Override
        public void onFailure(int errorCode) {
          // A failed completion is not reported; the user is routed exactly as on success, with
          // the profile left in whatever state the server kept.
          hideWaitingDialog();
          postLoginAction();
        }
      });
    } else {
      hideWaitingDialog();
      postLoginAction();
    }
  }

  @Override
  public void onFacebookLoginFailure() {
    // Only the dialog is closed; no message is shown and the form stays as it was, ready for
    // another try.
    hideWaitingDialog();
  }

  /**
   * Called from onCreate when a session already exists and after each successful login, so the
   * current user is expected to be set at every call. The user is fetched again before routing so
   * that the verification check reads the server's current state.
   */
  public void postLoginAction() {
    final BLPCallback defaultCallback = new BLPCallback() {
      @Override
      public void onFailure(int errorCode) {
        // Any failure to refresh the user ends in the critical error dialog instead of routing.
        Utils.Dialogs.showCriticalError(LoginActivity.this,
            getString(R.string.error_unknown_t),
            getString(R.string.error_unknown_m),
            getString(R.string.close));
      }

      @Override
      public void onSuccess() {
        // Removed before the next screen starts, so going back from it does not return to this
        // login screen.
        removeThisFromHistory();

        final Intent activityIntent;
        // Verified users go to the main screen; everyone else, including a user whose flag is
        // unset, is sent to email verification.
        if (BLParse.getCurrentUser().hasVerifiedEmail() == true) {
          activityIntent = new Intent(LoginActivity.this, MainActivity.class);
        } else {
          activityIntent = new Intent(LoginActivity.this, VerifyEmailActivity.class);
        }
        startActivity(activityIntent);
      }
    };

    BLParse.getCurrentUser().fetchBySessionTokenInBackground(defaultCallback);
  }

  public void showConditions() {
    // Opened on top of this screen without removing it from history, unlike the screens opened
    // after login.
    final Intent intent = new Intent(this, ConditionsActivity.class);
    startActivity(intent);
  }

}
