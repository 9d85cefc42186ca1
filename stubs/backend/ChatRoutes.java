/*
 * Backend stand-in (see Backend): the endpoints of the telemedicine list and chat (/chat/*, /medicalNote ...).
 */
package backend;

final class ChatRoutes {
    private ChatRoutes() {
    }

    static void register(final Backend b) throws Exception {
    }
}
