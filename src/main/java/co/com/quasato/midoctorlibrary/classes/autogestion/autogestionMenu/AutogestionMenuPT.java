package co.com.quasato.midoctorlibrary.classes.autogestion.autogestionMenu;

import android.content.Context;

import co.com.quasato.midoctorlibrary.classes.autogestion.accountStatus.AccountStatusVW;
import co.com.quasato.midoctorlibrary.classes.autogestion.affiliateCertificate.AffiliateCertificateVW;
import co.com.quasato.midoctorlibrary.classes.autogestion.checkInvoice.CheckInvoiceVW;
import co.com.quasato.midoctorlibrary.classes.autogestion.peaceSafe.PeaceSafeVW;
import co.com.quasato.midoctorlibrary.classes.autogestion.requestMembershipCard.RequestMembershipCardVW;
import co.com.quasato.midoctorlibrary.classes.autogestion.retentionCertificate.RetentionCertificateVW;
import co.com.quasato.midoctorlibrary.classes.autogestion.taxCertificate.TaxCertificateVW;
import co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter.TravelerLetterVW;

/**
 * Every action builds a fresh destination fragment on each call, so no screen state survives
 * between visits.
 */
public class AutogestionMenuPT implements co.com.quasato.midoctorlibrary.classes.autogestion.autogestionMenu.AutogestionMenuCT.Presenter {

    /**
     * Definir propiedades
     */
    private AutogestionMenuCT.View view;
    /**
     * The context is stored but none of the navigation methods read it.
     */
    private Context mContext;

    //region Constructors

    /**
     * Constructor para configurar la view y el controller de los objetos
     */
    AutogestionMenuPT(AutogestionMenuCT.View view, Context context) {
        // The view is kept as a strong reference for the presenter's lifetime, and the fragment
        // owns the presenter.
        this.view = view;
        this.mContext = context;
    }

    //endregion

    //region AutogestionMenuCT.Presenter Implementacion

    @Override
    public void goToTaxCertificate() {
        //Navegar hacia el fragment TaxCertificateVW
        TaxCertificateVW taxCertificateVW = new TaxCertificateVW();
        // A new instance is created per click, so repeated taps push repeated fragments.
        view.navigateTo(taxCertificateVW);
    }

    @Override
    public void goToWithholdingSource() {
        //Navegar hacia el fragment de retención en la fuente
        RetentionCertificateVW retentionCertificateVW = new RetentionCertificateVW();
        view.navigateTo(retentionCertificateVW);
    }

    @Override
    public void goToLetterTraveler() {
        //Navegar hacia el fragment de la carta de viajero
        TravelerLetterVW letterVW = new TravelerLetterVW();
        view.navigateTo(letterVW);
    }

    @Override
    public void goToCertificateAffiliation() {
        //Navegar hacia el fragment del certificado de afiliación
        AffiliateCertificateVW affiliateCertificateVW = new AffiliateCertificateVW();
        view.navigateTo(affiliateCertificateVW);
    }

    @Override
    public void goToRequestMembershipCard() {
        //Navegar hacia el fragment de la solicitud de la tarjeton
        RequestMembershipCardVW membershipCardVW = new RequestMembershipCardVW();
        view.navigateTo(membershipCardVW);
    }

    /**
     * The "alliance" TextView in the view is the one that opens this peace-and-safe screen.
     */
    @Override
    public void goToPeaceAndSafe() {
        //Navegar hacia el fragment Paz y salvo
        PeaceSafeVW peaceSafeVW = new PeaceSafeVW();
        view.navigateTo(peaceSafeVW);
    }

    @Override
    public void goToCheckInvoice() {
        //Navegar hacia el fragment de consulta de facturas
        CheckInvoiceVW checkInvoiceVW = new CheckInvoiceVW();
        view.navigateTo(checkInvoiceVW);
    }

    @Override
    public void goToAccountStatus() {
        //Navegar hacia el fragment Estado de cuenta
        AccountStatusVW accountStatusVW = new AccountStatusVW();
        view.navigateTo(accountStatusVW);
    }

    //endregion
}
