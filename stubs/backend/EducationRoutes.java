/*
 * Backend stand-in (see Backend): the endpoints of education (/education/*).
 */
package backend;

final class EducationRoutes {
    private EducationRoutes() {
    }

    static void register(final Backend b) throws Exception {
    }
}
