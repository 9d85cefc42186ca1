/*
 * Contract linking the health-data tab view, which shows messages, loading state and a HealthData
 * record, to a presenter that the view starts.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.subviews;

import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.HealthData;

public interface HealthDataTabCT {

    interface View
    {
        void showMessage(String message);
        void setDataToView(HealthData h);
        void setVisibilityLoadview(int visibilityLoadview);
    }

    interface  Presenter
    {
        void start();
    }
}
