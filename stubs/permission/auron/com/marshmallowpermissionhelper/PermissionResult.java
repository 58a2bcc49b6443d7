/*
 * Stand-in for the Marshmallow permission helper library (not served here): the answer to a
 * permission request.
 */
package permission.auron.com.marshmallowpermissionhelper;

public interface PermissionResult {
    void permissionGranted();

    void permissionNotGranted();
}
