/*
 * Defines the contract between the scheduling form screen and its presenter. View lists what the
 * presenter can push into the screen: progress and error states, the cost result, the patient
 * photo, the beneficiary and consent, the spinner lists, and the cost, additional and user data
 * models. Presenter lists the requests the screen makes for the beneficiary, informed consent,
 * cost and schedule types.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm;

import co.com.quasato.midoctorlibrary.classes.chat.beneficiary.data.model.Beneficiary;
import co.com.quasato.midoctorlibrary.classes.general.base.BasePT;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.AdditionalData;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.UserData;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.Cities;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.ConsultCostModel;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.DocumentType;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.Gender;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.HealthProvider;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.InformedConsent;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.ScheduleType;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.SpecialityType;

import java.util.ArrayList;
import java.util.List;

public interface SchedulingFormCT {
    interface View {
        void hideProgressBar();

        void showProgressBar();

        void showMessageError();

        /**
         * The presenter calls this only after hiding the progress bar. A reply carrying a status
         * flag arrives as that flag with a null value; a reply carrying a price arrives as true
         * with that price.
         */
        void processCost(boolean status, Long value);

        void setUrlPhoto(String photo);

        void loadBeneficiaryData(Beneficiary beneficiary);

        void loadInformedConsent(InformedConsent informedConsent);

        void loadSpinnerDocumentType(ArrayList<DocumentType> list);

        void loadSpinnerGender(ArrayList<Gender> list);

        void loadSpinnerCities(List<Cities> list);

        void loadSpinnerListEPS(List<HealthProvider> list);

        void loadSpinnerRelationShips(List<String> list);

        void loadSpinnerScheduleTypes(List<ScheduleType> scheduleTypeList);

        void loadSpecialities(List<SpecialityType> specialityTypes);


        void setConsultCostModel(ConsultCostModel consultCostModel);

        void setAdditionalDataModel(AdditionalData additionalDataModel);

        void setUserdata(UserData userData);

        void showAlertDialog(String cost);
    }

    interface Presenter extends BasePT {

        void loadBeneficiary();

        void getInformedConsent(String idPlan);

        /**
         * The outcome comes back through processCost or showMessageError, between showProgressBar
         * and hideProgressBar.
         */
        void getCostData(ConsultCostModel consultCostModel);

        /**
         * The list must be non-empty and modifiable, because the presenter reads its first entry
         * and may insert a placeholder at index 0 of this same list.
         */
        void loadScheduleTypes(List<ScheduleType> scheduleTypeList);

    }
}
