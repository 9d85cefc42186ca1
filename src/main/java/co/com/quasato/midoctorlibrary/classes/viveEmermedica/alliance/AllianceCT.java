/*
 * Contract between the alliance screen and its presenter. The presenter loads lists of cities,
 * categories and benefits and hands each to the view as spinner data. It also opens a benefit
 * fragment through navigateTo and passes an onboarding category to showOnBoarding.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance;

import android.os.Bundle;

import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.general.base.BasePT;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance.model.CatList;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance.model.Categories;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance.model.City;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;

import java.util.ArrayList;

public interface AllianceCT {
    interface View {
        void showSpinner(ArrayList<City> modelList);
        void showSpinnerCategories(ArrayList<Categories> modelCategories);
        void showSpinnerCatList(ArrayList<CatList> modelCatList);
        /**
         * Shown instead of the city spinner when the alliance list comes back empty.
         */
        void showMessageNoAlliances();
        void navigateTo(MiDoctorFragment newFragment);
        void showOnBoarding(Category model);
    }

    interface Presenter extends BasePT {
        void getCategories(String code);
        void getBenefit(String categoryCode, String beneficeCode);
        void continueBenefit(Bundle bundle);
        void startOnBoarding();
    }
}
