/*
 * Activity with no view that asks the system for screen-capture consent as soon as it is created.
 * On a granted result it starts SnippingService with the result code and the data intent. It
 * finishes after any result, granted or not, so it does not stay behind in the task.
 */
package incredible.apps.snipnshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import incredible.apps.snipnshare.service.SnippingService;

/**
 * Translucent entry point of every snip: asks for the screen-capture permission and hands a
 * granted result to SnippingService.
 */
public class SnippingShortcutLaunchActivity extends Activity {

    private static final int REQUEST_CAPTURE = 100;

    public static Intent createQuickTileIntent(Context context) {
        // NEW_TASK lets this intent be started from a context that is not an activity.
        return new Intent(context, SnippingShortcutLaunchActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            startService(SnippingService.newIntent(this, resultCode, data));
        }
        // Finishes on refusal too, so a denied capture leaves nothing on screen.
        finish();
    }
}
