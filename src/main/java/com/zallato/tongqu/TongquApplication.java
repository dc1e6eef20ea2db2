/*
 * Holds process-wide state for the app: it creates one ModelContrl at startup, caches the screen
 * size read from the default display, and opens a private SharedPreferences file on demand. Either
 * screen getter fills both width and height at once.
 */
package com.zallato.tongqu;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class TongquApplication extends Application {

        /**
         * Created once in onCreate and returned by getModelCntrl; it stays null until onCreate
         * runs.
         */
        ModelContrl mModelCntrl;
        int mScreenWidth = 0;
        int mScreenHeight = 0;
        private SharedPreferences shprf;
               

        @Override
        public void onCreate() {
                super.onCreate();
                mModelCntrl = new ModelContrl(this);
        }


        public  ModelContrl getModelCntrl() {
                return mModelCntrl;
        }


        public int getScreenHeight() {
                // Zero means not yet measured. One lookup stores both dimensions, so a later
                // getScreenWidth reuses the stored width unless it is zero.
                if (mScreenHeight == 0) {
                        DisplayMetrics dm = new DisplayMetrics();
                        WindowManager mWindowManager;
                        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        mWindowManager.getDefaultDisplay().getMetrics(dm);
                        mScreenWidth = dm.widthPixels;
                        mScreenHeight = dm.heightPixels;
                }
                return mScreenHeight;
        }


        /**
         * Setting zero makes the next getter measure again, which also overwrites the other
         * dimension.
         */
        public void setScreenHeight(int screenHeight) {
                this.mScreenHeight = screenHeight;
        }

        public int getScreenWidth() {
                if (mScreenWidth == 0) {
                        DisplayMetrics dm = new DisplayMetrics();
                        WindowManager mWindowManager;
                        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        mWindowManager.getDefaultDisplay().getMetrics(dm);
                        this.mScreenWidth = dm.widthPixels;
                        this.mScreenHeight = dm.heightPixels;
                }
                return mScreenWidth;
        }

        public void setScreenWidth(int screenWidth) {
                this.mScreenWidth = screenWidth;
        }

		public SharedPreferences getShprf() {
			// Opened on the first call and reused afterwards.
			if (shprf == null) {
				shprf = getSharedPreferences("tongqu_shprf",MODE_PRIVATE);
			}
			return shprf;
		}
}
