/*
 * Handles Flutter requests for location permission and for location settings. requestPermissions
 * asks for fine and coarse location, and checkLocationSettings asks Play services whether a
 * default LocationRequest can be met, opening a resolution dialog when it cannot. Both methods
 * keep the caller's reply in pendingResult. The permission callback and the activity-result
 * callback later complete that reply and clear it, and each accepts only its own request code. The
 * activity and the settings request are shared fields written by setActivity.
 */
package location.request;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

class LocationHandler implements PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Request code for the settings resolution dialog; onActivityResult only handles this code.
     */
    private static final int LOCATION_REQUEST = 777;
    /**
     * Request code for the permission dialog; onRequestPermissionsResult only handles this code.
     */
    private static final int FINE_LOCATION_REQUEST = 7777;
    private static final String LOCATION_SERVICE_ERROR = "LOCATION_SERVICE_ERROR";

    /**
     * Holds one outstanding reply at a time, so a second request made before a callback replaces
     * the first.
     */
    private MethodChannel.Result pendingResult;
    private Activity activity = null;
    private LocationSettingsRequest settingsRequest;

    private void createLocationRequest() {
        // Create the location request
        LocationRequest mLocationRequest = LocationRequest.create();


        // Create LocationSettingsRequest object using location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        settingsRequest = builder.build();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no pending reply, the result is left for other listeners.
        if (pendingResult == null) {
            return false;
        }

        if (requestCode == LOCATION_REQUEST) {
            // RESULT_OK means the user accepted the settings change; any other result code, such
            // as a cancel, answers false.
            pendingResult.success(resultCode == Activity.RESULT_OK);
            pendingResult = null;
            return true;
        }

        return false;
    }

    /**
     * setActivity must run first, because it supplies both activity and settingsRequest.
     */
    void checkLocationSettings(MethodChannel.Result result) {
        // Stored so that onActivityResult can answer after a resolution dialog; the other branches
        // answer directly through result.
        pendingResult = result;

        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity)
                .checkLocationSettings(settingsRequest);

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // For a failed task, getResult rethrows the ApiException, and the catch block
                    // then picks a reply from its status code.
                    task.getResult(ApiException.class);
                    // Location settings are satisfied. The client can initialize location requests here
                    result.success(true);
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing
                            // the user a dialog
                            try {
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                resolvable.startResolutionForResult(activity, LOCATION_REQUEST);
                            } catch (IntentSender.SendIntentException e) {
                                // If the dialog cannot be launched, the call is answered with an
                                // error, so the caller gets a reply.
                                result.error(LOCATION_SERVICE_ERROR, e.getMessage(), null);
                            }
                            break;
                        case LocationSettingsStatusCodes.SUCCESS:
                            result.success(true);
                            break;
                        default:
                            // Any other status code means the settings are not met and cannot be
                            // resolved here, so the answer is false.
                            result.success(false);
                            break;
                    }
                }
            }
        });
    }

    void requestPermissions(MethodChannel.Result result) {
        pendingResult = result;

        // Ask the user for permission
        ActivityCompat.requestPermissions(activity, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, FINE_LOCATION_REQUEST);
    }

    void setActivity(Activity activity) {
        this.activity = activity;
        // The settings request is rebuilt each time an activity is set.
        createLocationRequest();
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == FINE_LOCATION_REQUEST) {
            // Only the first entry, fine location, decides the reply; the coarse result is not
            // read. An interrupted request (empty arrays) answers false.
            if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingResult != null)
                    pendingResult.success(true);
            } else {
                if (pendingResult != null)
                    pendingResult.success(false);
            }

            // The reply is cleared so that a later callback with the same code cannot answer it a
            // second time.
            pendingResult = null;

            return true;

        }
        // Other request codes are left for other listeners.
        return false;
    }

}
