/*
 * Backend stand-in (see Backend): the endpoints of Vive (/liveEmer/*, /liveEmerDirectory/*).
 */
package backend;

final class ViveRoutes {
    private ViveRoutes() {
    }

    static void register(final Backend b) throws Exception {
    }
}
