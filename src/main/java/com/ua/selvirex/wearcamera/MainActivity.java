/*
 * Hosts the watch camera screen and switches its fragments: a loading fragment runs first, and its
 * listener starts the camera fragment, whose start callback adds the button bar while its error
 * callback tears the screen down. The button bar opens settings or a device chooser (which can
 * open a gallery); each opening pauses the camera and hides the buttons, and each closing listener
 * resumes the camera and shows them again. Every fragment is located by a tag equal to its class's
 * toString(), so the add/replace calls and the find* helpers must use the same tag. Ambient mode
 * pauses the camera and shows a static overlay, and onPause sends a stop message over the shared
 * messenger before disconnecting it.
 */
package com.ua.selvirex.wearcamera;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.wear.ambient.AmbientMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ua.selvirex.wearcamera.ButtonsFragment;
import com.ua.selvirex.wearcamera.CameraFragment;
import com.ua.selvirex.wearcamera.DeviceChooserFragment;
import com.ua.selvirex.wearcamera.GalleryFragment;
import com.ua.selvirex.wearcamera.LoadingFragment;
import com.ua.selvirex.wearcamera.SettingsFragment;
import com.ua.selvirex.wearcamera.utils.DebugLog;
import com.ua.selvirex.wearcamera.utils.VibrationUtils;

public class MainActivity extends FragmentActivity implements AmbientMode.AmbientCallbackProvider {
    private static final String TAG = "MainActivity";

    /**
     * Shared messenger singleton; stopWearApp disconnects it whenever the activity pauses with a
     * connected node.
     */
    public WearMessenger wearClient = WearMessenger.getInstance();
    public ImageView refreshButton;
    public TextView errorText;
    public LinearLayout errorLayout;
    public LinearLayout ambientLayout;
    public TextView ambientText;
    public ImageView ambientImage;

    private FragmentManager fragmentManager;
    private AmbientMode.AmbientController ambientController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The flag keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        errorLayout = findViewById(R.id.errorLayout);
        errorText = findViewById(R.id.errorTextView);
        refreshButton = findViewById(R.id.refreshButton);
        ambientLayout = findViewById(R.id.ambientLayout);
        ambientText = findViewById(R.id.ambientTextView);
        ambientImage = findViewById(R.id.ambientImageView);

        fragmentManager = getSupportFragmentManager();

        // The refresh button is the retry path after a camera error: after a short vibration it
        // rebuilds the whole fragment stack exactly as onResume does.
        refreshButton.setOnClickListener(v -> {
            new VibrationUtils(this).vibrate(VibrationUtils.VibrationDuration.SHORT);
            showScreen();
        });

        // Registers this activity for ambient support; the callbacks themselves come from
        // getAmbientCallback.
        ambientController = AmbientMode.attachAmbientSupport(this);
    }

    @Override
    public AmbientMode.AmbientCallback getAmbientCallback() {
        // A new callback object is returned on each call; it holds no state of its own and works
        // only through the outer activity's views and fragments.
        return new ActivityAmbientCallback();
    }

    private class ActivityAmbientCallback extends AmbientMode.AmbientCallback {
        @Override
        public void onEnterAmbient(Bundle bundle) {
            // Pauses the camera before showing the overlay, whose text and icon come from the
            // button fragment: video recording gives "recording" with the videocam icon, timelapse
            // gives "recording" with the timelapse icon, and anything else (including no button
            // fragment) gives "waiting" with the sleep icon.
            pauseCamera();

            ambientLayout.setVisibility(View.VISIBLE);
            ButtonsFragment buttonsFragment = findButtonsFragment();
            if (buttonsFragment != null) {
                if (buttonsFragment.isRecordingVideo()) {
                    ambientText.setText(R.string.recording);
                    ambientImage.setImageResource(R.drawable.ic_videocam_black_24dp);
                } else if (buttonsFragment.isRecordingTimelapse()) {
                    ambientText.setText(R.string.recording);
                    ambientImage.setImageResource(R.drawable.ic_timelapse_black_24dp);
                } else {
                    ambientText.setText(R.string.waiting);
                    ambientImage.setImageResource(R.drawable.ic_sleep_black_24dp);
                }
            } else {
                ambientText.setText(R.string.waiting);
                ambientImage.setImageResource(R.drawable.ic_sleep_black_24dp);
            }
        }

        /**
         * Left empty, so the overlay is not refreshed while ambient and keeps the state captured
         * on entry.
         */
        @Override
        public void onUpdateAmbient() {}

        @Override
        public void onExitAmbient() {
            // Undoes onEnterAmbient: the camera resumes and the overlay is removed from layout.
            resumeCamera();

            ambientLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume rebuilds the screen from scratch, so a fresh loading and camera fragment are
        // created every time the activity returns.
        showScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: stopping on every pause means each resume begins again from the
        // loading step.
        stopWearApp();
    }

    private void showScreen() {
        Log.e(TAG, "startApp");

        // Clears any earlier camera error so a retry starts with the error panel gone.
        errorLayout.setVisibility(View.GONE);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The buttons are dropped so they only come back through onCameraStarted, which adds them
        // when none are attached.
        ButtonsFragment buttonsFragment = findButtonsFragment();
        if (buttonsFragment != null) {
            transaction.remove(buttonsFragment);
        }

        LoadingFragment loadingFragment = createLoadingFragment();
        if (loadingFragment != null) {
            // replace swaps out whatever sits in the container, so repeated calls (resume,
            // refresh) do not stack loading fragments.
            transaction.replace(R.id.settingsLoadingLayout, loadingFragment);
        }

        CameraFragment cameraFragment = createCameraFragment();
        if (cameraFragment != null) {
            // The tag here is what findCameraFragment, pauseCamera and the other camera helpers
            // look up.
            transaction.replace(R.id.cameraLayout, cameraFragment, CameraFragment.class.toString());
        }

        transaction.commit();
    }

    private void stopWearApp() {
        Log.e(TAG, "stopApp");

        // Nothing is sent, and the client is not disconnected, unless it is connected and knows
        // its node.
        if (wearClient.isConnected() && wearClient.getConnectedNode() != null) {
            // The message carries the node id after "/stop_app "; both callbacks disconnect, so
            // the client ends up disconnected whether or not delivery succeeds.
            wearClient.sendMessage("/stop_app " + wearClient.getConnectedNode().getId(),
                    new WearMessenger.ResultCallback() {
                        @Override
                        public void onSuccess() {
                            wearClient.disconnect();
                        }

                        @Override
                        public void onFailure(int result) {
                            wearClient.disconnect();
                        }
                    });
        }
    }

    public LoadingFragment createLoadingFragment() {
        DebugLog.log(TAG, "getLoadingFragment");
        LoadingFragment loadingFragment = new LoadingFragment();
        // Runs once settings are loaded: the loading fragment removes itself and only then is the
        // camera started, so the camera never starts before settings are available.
        loadingFragment.setListener(() -> {
            DebugLog.log(TAG, "Settings Loaded");

            fragmentManager.beginTransaction().remove(loadingFragment).commit();

            // Looked up by tag rather than captured, so it reaches whichever camera fragment is
            // attached when loading finishes, or does nothing if there is none.
            CameraFragment cameraFragment = findCameraFragment();
            if (cameraFragment != null) {
                cameraFragment.startCamera();
            }
        });
        return loadingFragment;
    }

    public CameraFragment createCameraFragment() {
        DebugLog.log(TAG, "getCameraFragment");
        CameraFragment cameraFragment = new CameraFragment();
        cameraFragment.setListener(new CameraFragment.CameraListener() {
            @Override
            public void onCameraStarted() {
                DebugLog.log(TAG, "Camera Started");
                errorLayout.setVisibility(View.GONE);
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                ButtonsFragment buttonsFragment = findButtonsFragment();
                // Adding only when absent keeps repeated start callbacks from stacking duplicate
                // button bars.
                if (buttonsFragment == null) {
                    transaction.add(R.id.buttonsLayout, createButtonsFragment(), ButtonsFragment.class.toString());
                }

                SettingsFragment settingsFragment = findSettingsFragment();
                if (settingsFragment != null) {
                    // Settings left open from before are hidden rather than removed, so the
                    // buttons are what the user sees once the camera runs.
                    transaction.hide(settingsFragment);
                }

                transaction.commit();
            }

            @Override
            public void onCameraError(String errorMessage) {
                DebugLog.log(TAG, "Camera Error");
                // On error the message is shown and the camera, button and settings fragments are
                // all removed; the refresh button is then the only way back.
                errorLayout.setVisibility(View.VISIBLE);
                errorText.setText(errorMessage);

                FragmentTransaction transaction = fragmentManager.beginTransaction();

                CameraFragment cameraFragment = findCameraFragment();
                if (cameraFragment != null) {
                    transaction.remove(cameraFragment);
                }

                ButtonsFragment buttonsFragment = findButtonsFragment();
                if (buttonsFragment != null) {
                    transaction.remove(buttonsFragment);
                }

                SettingsFragment settingsFragment = findSettingsFragment();
                if (settingsFragment != null) {
                    transaction.remove(settingsFragment);
                }

                transaction.commit();
            }
        });
        return cameraFragment;
    }

    public ButtonsFragment createButtonsFragment() {
        ButtonsFragment buttonsFragment = new ButtonsFragment();
        buttonsFragment.setCallback(new ButtonsFragment.Callback() {
            @Override
            public void onSettingsClick() {
                // Opening settings pauses the camera and hides the buttons; the settings close
                // listener reverses both steps.
                pauseCamera();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                ButtonsFragment buttonsFragment = findButtonsFragment();
                if (buttonsFragment != null) {
                    transaction.hide(buttonsFragment);
                }

                // A new settings fragment is added on each click, under the same tag that
                // findSettingsFragment uses.
                transaction
                        .add(R.id.settingsLayout, createSettingsFragment(), SettingsFragment.class.toString())
                        .commit();
            }

            @Override
            public void onDeviceClick() {
                // Same pattern as settings: camera paused and buttons hidden until the chooser
                // reports a selection.
                pauseCamera();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                ButtonsFragment buttonsFragment = findButtonsFragment();
                if (buttonsFragment != null) {
                    transaction.hide(buttonsFragment);
                }

                transaction.add(R.id.chooseDeviceFragment, createDeviceChooserFragment(), DeviceChooserFragment.class.toString());

                transaction.commit();
            }

            @Override
            public void onVideoClick() {
                // Video and timelapse clicks go straight to the camera fragment and do nothing if
                // it is missing.
                startVideoCapture();
            }

            @Override
            public void onTimelapseClick() {
                startTimelapseCapture();
            }
        });
        return buttonsFragment;
    }

    public SettingsFragment createSettingsFragment() {
        SettingsFragment settingsFragment = new SettingsFragment();
        settingsFragment.setListener(() -> {
            // Closing settings resumes the camera, hides (does not remove) the settings fragment
            // and shows the buttons again.
            resumeCamera();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            SettingsFragment shownSettingsFragment = findSettingsFragment();
            if (shownSettingsFragment != null) {
                transaction.hide(shownSettingsFragment);
            }

            ButtonsFragment buttonsFragment = findButtonsFragment();
            if (buttonsFragment != null) {
                transaction.show(buttonsFragment);
            }

            transaction.commit();
        });
        return settingsFragment;
    }

    private DeviceChooserFragment createDeviceChooserFragment() {
        DeviceChooserFragment deviceChooserFragment = new DeviceChooserFragment();
        deviceChooserFragment.setCallback(new DeviceChooserFragment.Callback() {
            @Override
            public void onDeviceSelected() {
                // After a device is chosen, the chooser is hidden, the camera resumes and the
                // buttons return.
                resumeCamera();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                DeviceChooserFragment deviceChooserFragment = findDeviceChooserFragment();
                if (deviceChooserFragment != null) {
                    transaction.hide(deviceChooserFragment);
                }

                ButtonsFragment buttonsFragment = findButtonsFragment();
                if (buttonsFragment != null) {
                    transaction.show(buttonsFragment);
                }

                transaction.commit();
            }

            @Override
            public void onGalleryClick() {
                // The camera is not touched here; it stays paused from the chooser step until the
                // gallery closes.
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                DeviceChooserFragment deviceChooserFragment = findDeviceChooserFragment();
                if (deviceChooserFragment != null) {
                    transaction.hide(deviceChooserFragment);
                }

                transaction.add(R.id.galleryFragment, createGalleryFragment(), GalleryFragment.class.toString());

                transaction.commit();
            }
        });
        return deviceChooserFragment;
    }

    public GalleryFragment createGalleryFragment() {
        GalleryFragment galleryFragment = new GalleryFragment();
        galleryFragment.setListener(() -> {
            // Closing the gallery resumes the camera and restores the buttons; the chooser it came
            // from stays hidden.
            resumeCamera();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            GalleryFragment shownGalleryFragment = findGalleryFragment();
            if (shownGalleryFragment != null) {
                transaction.hide(shownGalleryFragment);
            }

            ButtonsFragment buttonsFragment = findButtonsFragment();
            if (buttonsFragment != null) {
                transaction.show(buttonsFragment);
            }

            transaction.commit();
        });
        return galleryFragment;
    }

    /**
     * The tag is Class.toString(), e.g. "class com.ua.selvirex.wearcamera.CameraFragment"; null is
     * returned when nothing carries the tag or it belongs to another type.
     */
    private CameraFragment findCameraFragment() {
        Fragment fragment = fragmentManager.findFragmentByTag(CameraFragment.class.toString());
        if (fragment != null && fragment instanceof CameraFragment) {
            return (CameraFragment) fragment;
        }
        return null;
    }

    private SettingsFragment findSettingsFragment() {
        Fragment fragment = fragmentManager.findFragmentByTag(SettingsFragment.class.toString());
        if (fragment != null && fragment instanceof SettingsFragment) {
            return (SettingsFragment) fragment;
        }
        return null;
    }

    private ButtonsFragment findButtonsFragment() {
        Fragment fragment = fragmentManager.findFragmentByTag(ButtonsFragment.class.toString());
        if (fragment != null && fragment instanceof ButtonsFragment) {
            return (ButtonsFragment) fragment;
        }
        return null;
    }

    private DeviceChooserFragment findDeviceChooserFragment() {
        Fragment fragment = fragmentManager.findFragmentByTag(DeviceChooserFragment.class.toString());
        if (fragment != null && fragment instanceof DeviceChooserFragment) {
            return (DeviceChooserFragment) fragment;
        }
        return null;
    }

    private GalleryFragment findGalleryFragment() {
        Fragment fragment = fragmentManager.findFragmentByTag(GalleryFragment.class.toString());
        if (fragment != null && fragment instanceof GalleryFragment) {
            return (GalleryFragment) fragment;
        }
        return null;
    }

    /**
     * Like the other camera helpers below, this is a no-op when no camera fragment is attached,
     * such as after an error.
     */
    private void pauseCamera() {
        CameraFragment cameraFragment = findCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.pause();
        }
    }

    private void resumeCamera() {
        CameraFragment cameraFragment = findCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.resume();
        }
    }

    private void startVideoCapture() {
        CameraFragment cameraFragment = findCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.startVideoRecording();
        }
    }

    private void startTimelapseCapture() {
        CameraFragment cameraFragment = findCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.startTimelapseRecording();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are forwarded only to the button and settings fragments, in that order,
        // and only if each is attached.
        Fragment fragment = findButtonsFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        Fragment settingsFragment = findSettingsFragment();
        if (settingsFragment != null) {
            settingsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
