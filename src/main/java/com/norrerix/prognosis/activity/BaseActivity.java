package com.norrerix.prognosis.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.adapter.CasesAdapter;

/**
 * Base Activity. Every Activity in the app should extend this.
 * It contains no layout.
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle bundle) {
        // Request the window be drawn without a title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // requestWindowFeature must run before any content is added. So it comes first here, and
        // subclasses must call super.onCreate before setContentView.
        super.onCreate(bundle);
    }

    /**
     * Load the list of cases into the adapter.
     *
     * @param adapter: The adapter to fill with cases
     */
    public void loadCasesData(CasesAdapter adapter) {

    }
}
