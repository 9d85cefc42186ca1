/*
 * Backend stand-in (see Backend): the endpoints of video calls (/videoCall/*).
 */
package backend;

final class VideoCallRoutes {
    private VideoCallRoutes() {
    }

    static void register(final Backend b) throws Exception {
    }
}
