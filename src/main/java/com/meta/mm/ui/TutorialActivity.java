/*
 * Runs a fixed six-step tutorial built from fragments. On first creation it adds
 * TutorialWatchFragment to the container. Each fragment then reports its own name to
 * onNextStepRequested, and the switch maps that name to the next fragment. After the last step,
 * TutorialContactFragment, the tutorial is marked as seen, MainActivity starts with a zoom
 * animation and this activity finishes.
 */
package com.meta.mm.ui;

import android.app.ActivityOptions;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.meta.mm.R;
import com.meta.mm.controller.UserProfileController;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.ui.fragment.AbstractTutorialFragment;
import com.meta.mm.ui.fragment.TutorialAddWatchfacesFragment;
import com.meta.mm.ui.fragment.TutorialBackNextFragment;
import com.meta.mm.ui.fragment.TutorialContactFragment;
import com.meta.mm.ui.fragment.TutorialDownUpFragment;
import com.meta.mm.ui.fragment.TutorialDragAndDropFragment;
import com.meta.mm.ui.fragment.TutorialWatchFragment;

public class TutorialActivity extends AbstractFragmentActivity implements AbstractTutorialFragment.OnNextStepRequestedListener {
    private UserProfileController mUserProfileController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        // Colours the fragment container blue behind every tutorial step.
        findViewById(R.id.activity_fragment_fragmentcontainer).setBackgroundColor(
                getResources().getColor(R.color.blue));

        // Needed only at the last step, to record that the tutorial was seen.
        mUserProfileController = UserProfileControllerImpl.getInstance(getApplicationContext());

        initUI(savedInstanceState);
    }

    /**
     * Does not call super, so no state from the base class or the framework is written to
     * outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //Do nothing
    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        // Only when the container holds no fragment. A recreated activity must not add a second
        // first fragment on top of a restored one.
        if (mFragmentManager.findFragmentById(R.id.activity_fragment_fragmentcontainer) == null) {
            //Display first fragment as we are on initialisation
            Fragment fragmentToLoad = TutorialWatchFragment.newInstance();
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            // Only the enter animation is set. The 0 values mean no animation for exit, pop enter
            // and pop exit.
            ft.setCustomAnimations(R.anim.fragment_alpha_animation, 0, 0, 0);
            ft.add(R.id.activity_fragment_fragmentcontainer, fragmentToLoad);
            ft.commit();
        }
    }

    @Override
    public void onNextStepRequested(String caller) {
        // The caller names are compared as exact strings, so a renamed fragment reports a name
        // that falls to default and the tutorial stops advancing. A null caller makes a string
        // switch throw.
        switch (caller) {
            case "TutorialWatchFragment":
                switchFragment(TutorialBackNextFragment.newInstance(), true);
                break;
            case "TutorialBackNextFragment":
                switchFragment(TutorialDownUpFragment.newInstance(), true);
                break;
            case "TutorialDownUpFragment":
                switchFragment(TutorialDragAndDropFragment.newInstance(), true);
                break;
            case "TutorialDragAndDropFragment":
                switchFragment(TutorialAddWatchfacesFragment.newInstance(), true);
                break;
            case "TutorialAddWatchfacesFragment":
                switchFragment(TutorialContactFragment.newInstance(), true);
                break;
            case "TutorialContactFragment":
                //Make sure that in next startup of application we don't show the tutorial activity again
                mUserProfileController.setTutorialAsSeen();

                //We are done with initialization, start main activity
                startActivity(new Intent(getApplicationContext(), MainActivity.class), ActivityOptions
                        .makeCustomAnimation(getApplicationContext(), R.anim.activity_zoomin, R.anim.activity_zoomout)
                        .toBundle());

                // Finishing removes the tutorial, so MainActivity is not left with it underneath.
                finish();
                break;
            default:
                //Do nothing
        }
    }
}
