/*
 * Hosts one of three content fragments, chosen by the integer "flg" extra that HomeFragment sets,
 * and places it in the layout's container view. The fragment is added only on a fresh start.
 * Leaving by the back key plays a slide-out animation.
 */
package com.teltetec.babaoti.aa;

import android.app.Fragment;
import android.os.Bundle;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.BaseActionBarActivity;
import com.teltetec.babaoti.fragment.DocumentMainFragment;
import com.teltetec.babaoti.fragment.QAMainFragment;
import com.teltetec.babaoti.fragment.QBMainFragment;

public class TwoHomeActivity extends BaseActionBarActivity {

    private Bundle mBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        // Callers must supply extras: with none, getExtras returns null and reading "flg" fails.
        // HomeFragment always puts a bundle.
        mBundle = getIntent().getExtras();
        int flg = mBundle.getInt("flg");
        // 1, 2 and 3 map to DocumentMainFragment, QBMainFragment and QAMainFragment; any other
        // value leaves the container empty. A recreated screen keeps the fragment that was restored.
        if (savedInstanceState != null) {
            return;
        }
        switch (flg) {
            case 1:
                Fragment newFragment1 = DocumentMainFragment.newInstance("test");
                getFragmentManager().beginTransaction()
                        .add(R.id.container, newFragment1)
                        .commit();
                break;

            case 2:
                Fragment newFragment2 = QBMainFragment.newInstance("test");
                getFragmentManager().beginTransaction()
                        .add(R.id.container, newFragment2)
                        .commit();
                break;

            case 3:
                Fragment newFragment3 = QAMainFragment.newInstance("test");
                getFragmentManager().beginTransaction()
                        .add(R.id.container, newFragment3)
                        .commit();
                break;

            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called right after finishing, so the screen underneath stays still while this one slides
        // out to the right.
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
    }
}
