package com.ralderen.headlines;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {

    // Set splash screen duration, time is in milliseconds, 2 seconds = 2000 ms
    private static final int SPLASH_DURATION = 2000;
    
    // Set when the BACK button closes the splash screen
    private boolean mIsBackButtonPressed;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This tells the system to turn off the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.splash_screen);

        // Create a looper handler to start a new activity after 
        // SPLASH_DURATION have expired.
        Handler handler = new Handler();

        // The Handler is created on the main thread, so the runnable runs there after
        // SPLASH_DURATION.
        handler.postDelayed( 
            new Runnable() 
            {
                @Override
                public void run() 
                { 
    
                    // Close the splash screen
                    finish();
        
                    // Only launch the new intent if the user haven't pushed the back button
                    if(!mIsBackButtonPressed)
                    {
                        // finish() has already run, so the splash leaves the back stack and back
                        // from the headline screen does not return here.
                        Intent intent = new Intent(SplashActivity.this, HeadlineActivity.class);
                        startActivity(intent);
                    }
                } 
            }, 
            SPLASH_DURATION
        );        
    }


    /**
     * The delayed runnable is never removed and still fires after back, so only this flag keeps it
     * from opening the headline screen.
     */
    @Override
    public void onBackPressed() 
    {
        // Change the variable so the initial screen won't activate
        mIsBackButtonPressed = true;
        
        // Return to parent class
        super.onBackPressed();
    } 
}
