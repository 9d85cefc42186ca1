/*
 * Shows the health data screen as a fragment with two swipeable tabs, personal health data and
 * clinic history, under a tab bar. onCreateView restores the arguments from saved state, sets the
 * toolbar title through the host listener, finds the views and then builds the pager. Both tab
 * fragments receive this fragment's arguments. onSaveInstanceState writes those arguments under
 * the same "bundle" key that onCreateView reads back.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.adapters.SectionsPageAdapter;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.subviews.ClinicHistoryTabVW;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.subviews.HealthDataTab;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

public class HealthDataVW extends MiDoctorFragment {
    //UI Variables
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Method required to get the views of the layout and initiate variables
     * @param inflater  Layout
     * @param container The container
     * @return The initiated layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mdl_chat_health_data_vw, container, false);

        // Preserve data health in case it is recreated
        if (savedInstanceState != null) {
            // Restoring must come before setupViewPager, because the tabs take getArguments() when
            // they are built below; this way the restored data reaches them.
            setArguments(savedInstanceState.getBundle("bundle"));
        }

        mListener.setToolbarTitle(getString(R.string.mdl_chat_health_data_title));

        // Variables views initialization
        tabLayout = (TabLayout) view.findViewById(R.id.mdl_chat_health_data_tabLayout);
        viewPager = (ViewPager) view.findViewById(R.id.mdl_chat_health_data_viewPager);
        // Keeps up to three pages on each side of the current one alive, so with two tabs neither
        // is destroyed while swiping.
        viewPager.setOffscreenPageLimit(3);
        setupViewPager();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("bundle", getArguments());
    }

    /**
     * Requires tabLayout and viewPager to be found already; the child fragment manager nests the
     * tab fragments inside this fragment.
     */
    public void setupViewPager(){
        SectionsPageAdapter adapter = new SectionsPageAdapter(getChildFragmentManager());
        // Tab Personal Info
        HealthDataTab tab1 = new HealthDataTab();
        tab1.setArguments(getArguments());
        adapter.addFragment(tab1, getString(R.string.mdl_chat_health_data_title));
        // Tab Clinic history
        ClinicHistoryTabVW tab2 = new ClinicHistoryTabVW();
        tab2.setArguments(getArguments());
        adapter.addFragment(tab2, getString(R.string.mdl_health_data_clinic_history_title));
        viewPager.setAdapter(adapter);
        // Links the tab bar to the pager so that selecting a tab and swiping stay in step.
        tabLayout.setupWithViewPager(viewPager);
    }
}
