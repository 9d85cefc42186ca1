/*
 * Backend stand-in (see Backend): the endpoints of e-triage, beneficiaries and scheduling (/emermedica/*, /chatbot/*, /onboarding/*, appointments).
 */
package backend;

final class TriageRoutes {
    private TriageRoutes() {
    }

    static void register(final Backend b) throws Exception {
    }
}
