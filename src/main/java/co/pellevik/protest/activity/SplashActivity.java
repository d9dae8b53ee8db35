package co.pellevik.protest.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.ManagedActivity;
import co.pellevik.protest.utils.Utils;

/**
 * First screen. It applies the custom title fonts and, 5000 ms after onCreate, starts
 * StartActivity.
 */
public class SplashActivity extends ManagedActivity {

    private Handler handler = new Handler();
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
    	setContentView(R.layout.activity_splash);        
                
        // set font to SPLASH protest title
        TextView startAppTitleView = (TextView) this.findViewById(R.id.tv_start_protest_title);        
        Utils.Fonts.setFontCustom(this, startAppTitleView, this.getResources().getString(R.string.app_name_font));
        
        // set font to SPLASH protest subtitle
        TextView startAppSubtitleView = (TextView) this.findViewById(R.id.tv_start_protest_subtitle);
        Utils.Fonts.setFontCustom(this, startAppSubtitleView, this.getResources().getString(R.string.civil_revolt_font));
        
        // start next screen after 5 seconds
        // The Handler is created on the main thread with the activity, so run() executes on the
        // UI thread after the 5000 ms delay, unless the splash is destroyed before.
        handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
                Intent intent = new Intent(SplashActivity.this, StartActivity.class);
                SplashActivity.this.startActivity(intent);
			}
		}, 5000);
        
    }

    @Override
    protected void onDestroy() {
        // A splash closed within the delay does not open the next screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    	
}
