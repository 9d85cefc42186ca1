package co.com.quasato.midoctorlibrary.classes.autogestion.autogestionMenu;

import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

/**
 * Contract pairing the self-service menu screen with its presenter; the presenter decides the
 * destination and the view only performs the navigation.
 */
public interface AutogestionMenuCT {

    interface Presenter{
        /**
         * Navega a la pantalla para generar certificado tributario
         */
        void goToTaxCertificate();

        /**
         * Navega a la pantalla de solicitud de certificado de retención en la fuente
         */
        void goToWithholdingSource();

        /**
         * Navega a la pantalla de solicitud de carta de viajero
         */
        void goToLetterTraveler();

        /**
         * Navega a la pantalla de solicitud de certificado de afiliación
         */
        void goToCertificateAffiliation();

        /**
         * Navega a la pantalla de solicitud de tarjetón
         */
        void goToRequestMembershipCard();

        /**
         * Navega a la pantalla de paz y salvo
         */
        void goToPeaceAndSafe();

        /**
         * Navega a la pantalla de consulta de facturas
         */
        void goToCheckInvoice();

        /**
         * Navega a la pantalla de Estado de cuenta
         */
        void goToAccountStatus();
    }


    /**
     * The view owns the fragment transaction; the presenter never touches the fragment manager.
     */
    interface View{
        /**
         * Navegar a un Fragment
         * @param fragment (MiDoctorFragment): Fragmento donde se navega
         */
        void navigateTo(MiDoctorFragment fragment);
    }

}
