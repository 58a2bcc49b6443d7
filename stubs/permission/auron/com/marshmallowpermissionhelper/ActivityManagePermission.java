/*
 * Stand-in for the Marshmallow permission helper library (not served here): checks the asked
 * permissions, requests the missing ones through the platform and reports the user's answer.
 */
package permission.auron.com.marshmallowpermissionhelper;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityManagePermission extends AppCompatActivity {
    private String[] permissions;
    private PermissionResult permissionResult;
    private int requestCode;

    public ActivityManagePermission askPermissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public ActivityManagePermission setPermissionResult(PermissionResult permissionResult) {
        this.permissionResult = permissionResult;
        return this;
    }

    public void requestPermission(int requestCode) {
        this.requestCode = requestCode;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            permissionResult.permissionGranted();
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != this.requestCode || permissionResult == null) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionResult.permissionNotGranted();
                return;
            }
        }
        permissionResult.permissionGranted();
    }
}
