/*
 * Stand-in for pub.devrel.easypermissions.AfterPermissionGranted (EasyPermissions 1.x, support
 * library; only 3.x, on AndroidX, is served): a method with no parameters that
 * EasyPermissions.onRequestPermissionsResult runs when every permission of this request code is given.
 */
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
