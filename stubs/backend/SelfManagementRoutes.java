/*
 * Backend stand-in (see Backend): the endpoints of self-service (/selfManagement/*).
 */
package backend;

final class SelfManagementRoutes {
    private SelfManagementRoutes() {
    }

    static void register(final Backend b) throws Exception {
    }
}
