/*
 * Connects a paired watch to the phone camera. It takes Wearable messages whose path starts with a
 * command token, acts on the camera wrapper and the stored preferences, and answers the same node,
 * usually with a "/…/success" path carrying ids, JSON or JPEG bytes. The constructor registers a
 * broadcast receiver plus message and capability listeners, then checks setup at once, and release
 * removes those registrations again. Camera start goes through initCamera, which adds an overlay
 * window holding a texture view; after that the wrapper reports back through the CameraListener
 * callbacks. onPreviewFrame turns frames into throttled, adaptively compressed JPEGs, gated by
 * flags that the message handler toggles.
 */
package com.ua.selvirex.wearcamera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.location.LocationManager
import android.media.Image
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.documentfile.provider.DocumentFile
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.ua.selvirex.wearcamera.camera.CameraWrapper
import com.ua.selvirex.wearcamera.enums.CameraError
import com.ua.selvirex.wearcamera.enums.CameraMode
import com.ua.selvirex.wearcamera.enums.CameraType
import com.ua.selvirex.wearcamera.enums.ConnectionType
import com.ua.selvirex.wearcamera.enums.CurrentState
import com.ua.selvirex.wearcamera.enums.FileType
import com.ua.selvirex.wearcamera.enums.FlashMode
import com.ua.selvirex.wearcamera.enums.ImageSize
import com.ua.selvirex.wearcamera.enums.OrientationMode
import com.ua.selvirex.wearcamera.enums.PreviewMode
import com.ua.selvirex.wearcamera.enums.SoundMode
import com.ua.selvirex.wearcamera.enums.TimeLapseMode
import com.ua.selvirex.wearcamera.enums.TimerMode
import com.ua.selvirex.wearcamera.enums.VideoQuality
import com.ua.selvirex.wearcamera.enums.WatchVibrateMode
import com.ua.selvirex.wearcamera.models.PictureSize
import com.ua.selvirex.wearcamera.models.PictureSizeForWatch
import com.ua.selvirex.wearcamera.models.Settings
import com.ua.selvirex.wearcamera.ui.activity.FirstSetupActivity
import com.ua.selvirex.wearcamera.ui.activity.LaunchActivity
import com.ua.selvirex.wearcamera.services.CameraService
import com.ua.selvirex.wearcamera.ui.view.AutoFitTextureView
import java.io.ByteArrayOutputStream
import java.util.Scanner
import kotlin.math.min

/**
 * connectedNode is replaceable: onCapabilityChanged swaps in a fresh Node with the same id, so
 * isNearby stays current for the preview interval and the JPEG quality rules in onPreviewFrame.
 */
class CameraMessageHandler(
    private val context: Context,
    private val lifecycleOwner: ServiceLifecycleOwner,
    private var connectedNode: Node
) : CameraListener,
    MessageClient.OnMessageReceivedListener,
    CapabilityClient.OnCapabilityChangedListener {

    /**
     * All collaborators come from the application component; cameraController and endlessTimer are
     * public, the rest private.
     */
    private val settingsStore = App.appComponent.preferenceManager()
    private val fileStorage = App.appComponent.storageManager()
    private val permissionChecker = App.appComponent.permissionManager()
    private val opsChecker = App.appComponent.opsManager()
    private val wearManager = App.appComponent.wearManager()
    val cameraController = App.appComponent.cameraController()
    private val bitmapProcessor = App.appComponent.bitmapProcessor()
    private val gson = App.appComponent.gson()
    val endlessTimer = App.appComponent.endlessTimer()

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * Stays true until the first initCamera call. onError sets it back to true, so a later
     * /start_camera prepares the camera again instead of only resending settings.
     */
    private var firstInit = true

    /**
     * Inflated in showCameraUI and removed and nulled in release. While it is null,
     * updatePreviewKeepScreenOn does nothing.
     */
    var overlayView: View? = null

    /**
     * Both handlers are built without a looper argument, so they post to the looper of the thread
     * that constructs this handler. mainHandler only closes the sync window. delayHandler carries
     * the delayed service stop, the delayed success replies and the timer countdowns.
     */
    private val mainHandler = Handler()
    private val delayHandler = Handler()

    /**
     * Length of the no-preview window opened by /sync_preview. It keeps the last value received.
     */
    var syncDelayMs = 0L
    /**
     * True while the sync window is open; onPreviewFrame returns at once while it is set.
     */
    var previewSynced = false

    /**
     * Set true by onCameraStarted and /resume_preview and false by /pause_preview. While it is
     * false, no frame is encoded or sent.
     */
    var previewRunning = false
    /**
     * The preview message carries the negation of this flag. It is cleared after every sent frame,
     * so a true value affects only the next frame.
     */
    var previewPending = false

    /**
     * Last battery percent that the receiver forwarded, so broadcasts with an unchanged percent
     * are not resent. Starting at 0 means the first broadcast with a non-zero percent is sent.
     */
    var batteryLevel = 0

    private val receiver = EventReceiver()

    init {
        AppLogger.info("Connected node: Id=${connectedNode.id} Name=${connectedNode.displayName} Nearby=${connectedNode.isNearby}")

        // The three custom actions are plain strings and must match the ones broadcast elsewhere
        // in the app.
        val intentFilter = IntentFilter().apply {
            addAction("first_setup_success")
            addAction("first_setup_error")
            addAction("update_location")
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state to the receiver right away, and the watch gets an early level report.
        context.registerReceiver(receiver, intentFilter)
        // Both listeners are registered on wearManager's context. The capability listener only
        // hears changes for the named capability, and release removes it with the same name.
        Wearable.getMessageClient(wearManager.context).addListener(this)
        Wearable.getCapabilityClient(wearManager.context)
            .addListener(this, "verify_example_wear_camera_wear_app")

        // Runs last, after the listeners exist, so replies to the watch's first commands can be
        // received.
        verifySetup()
    }

    fun initCamera() {
        // Only the first call prepares the camera and adds the overlay. Later calls just resend
        // the current settings through onCameraStarted.
        if (firstInit) {
            firstInit = false

            // Chooses between the Camera2 and the legacy camera implementation
            cameraController.init()

            // A failed prepare goes through onError. That resets firstInit, tells the watch, and
            // stops the service after 500 ms.
            if (cameraController.cameraWrapper.prepare()) {
                showCameraUI()
            } else {
                onError(CameraError.PREPARE_SETTINGS_ERROR)
            }

        } else {
            onCameraStarted()
        }
    }

    /**
     * The order matters. The window is added first, then the wrapper gets this handler as listener
     * and the texture view before any open, so its callbacks and preview frames reach this class.
     * If the texture is already available the camera opens now; otherwise the wrapper is set as
     * the texture's surface listener to deal with availability later.
     */
    private fun showCameraUI() {
        // A null parent means the inflated root gets no layout params from a parent; the window
        // params from createWindowLayoutParams are used instead.
        overlayView = LayoutInflater.from(context).inflate(R.layout.view_camera, null)

        overlayView?.let { view ->
            windowManager.addView(view, createWindowLayoutParams())

            updatePreviewKeepScreenOn(PreviewMode.fromId(settingsStore.previewMode))

            val textureView: AutoFitTextureView = view.findViewById(R.id.textureView)!!

            val wrapper = cameraController.cameraWrapper
            wrapper.cameraListener = this
            wrapper.textureView = textureView
            wrapper.updatePreviewLayout()

            if (textureView.isAvailable) {
                wrapper.openCamera()
            } else {
                textureView.surfaceTextureListener = wrapper
            }
        }
    }

    /**
     * The overlay spans the full width with content height and is centred. NOT_FOCUSABLE keeps key
     * input away from it, and NOT_TOUCH_MODAL lets touches outside its bounds pass to windows
     * behind it.
     */
    private fun createWindowLayoutParams(): WindowManager.LayoutParams {
        return WindowManager.LayoutParams().apply {
            // From Android O, apps must use TYPE_APPLICATION_OVERLAY for overlay windows; older
            // releases use the system error type.
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
            }
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            format = PixelFormat.TRANSLUCENT
            flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            gravity = Gravity.CENTER
        }
    }

    /**
     * Sends a snapshot of the stored camera settings, plus the wrapper's current state id and
     * device rotation, as JSON bytes. previewRunning is set only after the success message is
     * queued, so frames are not sent before the watch has the settings.
     */
    override fun onCameraStarted() {
        AppLogger.info("onCameraStarted")

        val wrapper = cameraController.cameraWrapper
        val settings = Settings.createFromPreferences(wrapper.asPreferenceManager())
        settings.currentState = wrapper.currentState.id
        settings.deviceOrientation = wrapper.deviceRotation

        val settingsJson = gson.toJson(settings)
        val settingsBytes = settingsJson.toByteArray()

        sendMessageWithData("/start_camera/success", settingsBytes)
        previewRunning = true
    }

    /**
     * The error text is localized through the enum and sent as UTF-8 bytes. The 500 ms delay
     * before stopSelf gives the error message time to leave, and the cast assumes the context is
     * the CameraService.
     */
    override fun onError(cameraError: CameraError) {
        val errorMessage = cameraError.getResultErrorMessage(context)
        AppLogger.error("onCameraFailed: $errorMessage")
        firstInit = true

        val errorBytes = errorMessage.toByteArray()
        sendMessageWithData("/start_camera/error", errorBytes)

        delayHandler.postDelayed({
            (context as CameraService).stopSelf()
        }, 500)
    }

    override fun onSurfaceDestroyed() {
        AppLogger.info("Surface Destroyed")
    }

    /**
     * Sends the rotation as a text token in the path, with no payload.
     */
    override fun onDeviceRotation(rotation: Int) {
        sendMessage("/change_camera_orientation $rotation")
    }

    /**
     * Encodes at most one frame per preview interval and sends it outside the busy section. The
     * interval is nearbyPreviewInterval or remotePreviewInterval, depending on
     * connectedNode.isNearby.
     */
    override fun onPreviewFrame(image: Image?, data: ByteArray?) {
        if (!previewRunning || previewSynced) return

        // A local copy keeps one Node for the whole frame, even if onCapabilityChanged replaces
        // the field meanwhile.
        val connectedNode = connectedNode
        val wrapper = cameraController.cameraWrapper
        var picture: ByteArray? = null

        if (wrapper.isAvailable &&
            (wrapper.cameraState == CameraWrapper.CameraState.PREVIEW ||
                    wrapper.cameraState == CameraWrapper.CameraState.RECORD_VIDEO)
        ) {
            // isAvailable works as a busy flag. It is cleared while a frame is processed and set
            // again afterwards, so overlapping calls skip the work.
            wrapper.isAvailable = false

            val previewInterval =
                if (connectedNode.isNearby) wrapper.nearbyPreviewInterval else wrapper.remotePreviewInterval

            // Throttles preview frames per connection type. lastPreviewFrameTime holds the time of
            // the last processed frame, reset below, so a frame is only encoded once
            // previewInterval ms have passed since then.
            if (previewInterval <= System.currentTimeMillis() - wrapper.lastPreviewFrameTime) {
                val size = wrapper.currentPreviewPictureSize

                when {
                    // Frames come either as an Image, converted only when it is YUV_420_888, or as
                    // a raw byte array, converted only when the preview format is NV21. Any other
                    // format leaves picture null.
                    image != null -> {
                        when (image.format) {
                            ImageFormat.YUV_420_888 -> {
                                try {
                                    picture = imageToJpeg(
                                        image,
                                        size.width,
                                        size.height,
                                        wrapper.jpegQuality,
                                        wrapper.previewMode
                                    )
                                } catch (e: Exception) {
                                    // A failed conversion only prints the trace. picture stays
                                    // null and nothing is sent for this frame.
                                    e.printStackTrace()
                                }
                            }
                        }
                    }

                    data != null -> {
                        if (wrapper.previewFormat == ImageFormat.NV21) {
                            val width = size.width
                            val height = size.height
                            val quality = wrapper.jpegQuality
                            val previewMode = wrapper.previewMode

                            // For any mode except WATCH_IN_SCREEN the frame is cropped to a
                            // centred square. For a 640x480 frame, min is 480, startX is 80 and
                            // startY is 0, which gives Rect(80, 0, 560, 480).
                            val min = min(width, height)
                            val startX = (width - min) / 2
                            val startY = (height - min) / 2

                            val outputStream = ByteArrayOutputStream()
                            val yuvImage = YuvImage(data, ImageFormat.NV21, width, height, null)

                            if (previewMode == PreviewMode.WATCH_IN_SCREEN) {
                                yuvImage.compressToJpeg(
                                    Rect(0, 0, width, height),
                                    quality,
                                    outputStream
                                )
                            } else {
                                yuvImage.compressToJpeg(
                                    Rect(startX, startY, startX + min, startY + min),
                                    quality,
                                    outputStream
                                )
                            }

                            picture = outputStream.toByteArray()
                        }
                    }
                }

                picture?.let { pictureData ->
                    // Adapts the JPEG quality (20..60) to the frame size and the connection
                    val nearby = connectedNode.isNearby
                    val baseSize = if (nearby) 10000 else 4000
                    val minSize = if (nearby) 4000 else 1500
                    val quality = (pictureData.size - baseSize) * 40 / (minSize - baseSize) + 20
                    wrapper.jpegQuality = quality.coerceIn(20, 60)
                }
                // Updated whenever the interval has passed, even if no picture came out, so a
                // frame that failed to encode still uses up the interval.
                wrapper.lastPreviewFrameTime = System.currentTimeMillis()
            }

            wrapper.isAvailable = true
        }

        picture?.let {
            sendMessageWithData("/show_preview ${!previewPending}", it)
            previewPending = false
        }
    }

    /**
     * Only photo and time-lapse captures are reported here; other modes send nothing from this
     * callback.
     */
    override fun onResult(documentFile: DocumentFile) {
        when (cameraController.cameraMode) {
            CameraMode.PHOTO -> sendMessage("/take_photo/success")
            CameraMode.TIME_LAPSE -> sendMessage("/time_lapse/success")
            else -> {}
        }
    }

    /**
     * When setup is incomplete, the watch is told to start first setup and the setup screen is
     * launched on the phone. Its outcome comes back through the first_setup_* broadcasts handled
     * by EventReceiver.
     */
    fun verifySetup() {
        if (isSetupComplete()) {
            sendMessage("/start_app_success 6.2.1")
        } else {
            sendMessage("/start_first_setup")
            val intent = FirstSetupActivity.createIntent(context)
            context.startActivity(intent)
        }
    }

    /**
     * All three must hold: a chosen storage URI, every required permission, and the ops check.
     */
    fun isSetupComplete(): Boolean {
        return settingsStore.storageUri != null &&
                permissionChecker.hasAllPermissions() &&
                opsChecker.isOpsEnabled
    }

    /**
     * Both send helpers address the current connectedNode id. sendMessage sends an empty payload.
     */
    fun sendMessage(message: String) {
        wearManager.send(connectedNode.id, message, ByteArray(0), null)
    }

    fun sendMessageWithData(message: String, data: ByteArray) {
        wearManager.send(connectedNode.id, message, data, null)
    }

    /**
     * An empty node set means no reachable node has the capability, so the service stops itself.
     * Otherwise only a node with the same id replaces connectedNode; if none matches, the old Node
     * object stays.
     */
    override fun onCapabilityChanged(capabilityInfo: CapabilityInfo) {
        val nodes = capabilityInfo.nodes

        AppLogger.info(" Capability changed: ${nodes.toTypedArray().contentToString()}")

        if (nodes.isEmpty()) {
            (context as CameraService).stopSelf()
            return
        }

        for (node in nodes) {
            if (node.id == connectedNode.id) {
                connectedNode = node
                AppLogger.info("Connected node: Id=${connectedNode.id} Name=${connectedNode.displayName} Nearby=${connectedNode.isNearby}")
                break
            }
        }
    }

    /**
     * Scanner splits the path on whitespace. The first token chooses the command and any further
     * tokens are its parameters, read in order. Commands that are not listed are ignored.
     */
    override fun onMessageReceived(messageEvent: MessageEvent) {
        val scanner = Scanner(messageEvent.path)
        val watchMessage = scanner.next()
        AppLogger.info("onMessageReceived: $watchMessage")

        when (watchMessage) {
            "/start_camera" -> if (isSetupComplete()) {
                initCamera()
            } else {
                sendMessage("/start_first_setup")
                val intent = FirstSetupActivity.createIntent(context)
                context.startActivity(intent)
            }

            "/take_photo" -> {
                // The state is set before any capture. With a timer mode other than OFF, the
                // capture is left to CaptureTimerCallback when the countdown on delayHandler ends.
                // Otherwise the start message goes out before takePhoto is called.
                cameraController.setCurrentState(CurrentState.PHOTO_TAKING)

                val wrapper = cameraController.cameraWrapper
                val timerMode = wrapper.timerMode

                if (timerMode != TimerMode.OFF) {
                    endlessTimer.startCountdown(
                        delayHandler,
                        timerMode.seconds,
                        false,
                        CaptureTimerCallback(this)
                    )
                } else {
                    sendMessage("/take_photo/start")
                    cameraController.takePhoto(FileType.IMAGE, true)
                }
            }

            "/time_lapse" -> {
                // A time lapse always runs through the countdown, using the time-lapse mode's
                // seconds. Unlike the photo and video calls, it passes true as the third argument.
                cameraController.setCurrentState(CurrentState.TIME_LAPSE_RUNNING)

                val wrapper = cameraController.cameraWrapper
                val seconds = wrapper.timeLapseMode.seconds

                endlessTimer.startCountdown(
                    delayHandler,
                    seconds,
                    true,
                    TimeLapseCallback(this)
                )
            }

            "/video_record" -> {
                cameraController.setCurrentState(CurrentState.VIDEO_RECORDING)

                val wrapper = cameraController.cameraWrapper
                val timerMode = wrapper.timerMode

                if (timerMode != TimerMode.OFF) {
                    endlessTimer.startCountdown(
                        delayHandler,
                        timerMode.seconds,
                        false,
                        CaptureTimerCallback(this)
                    )
                } else {
                    // The start message is sent from the callback that toggleVideoRecording runs,
                    // not right after the call.
                    cameraController.toggleVideoRecording {
                        sendMessage("/video_record/start")
                    }
                }
            }

            "/change_camera_type_camera" -> {
                val wrapper = cameraController.cameraWrapper
                val oldCameraType = wrapper.cameraType

                // Cycles the type id only when cameraCount is at least 2; otherwise it always
                // falls back to BACK. The camera is reopened only if the type actually changed and
                // the wrapper is in PREVIEW; otherwise only the preference changes.
                wrapper.cameraType =
                    if (wrapper.cameraCount >= 2) {
                        CameraType.fromId(wrapper.cameraType.id + 1)
                    } else {
                        CameraType.BACK
                    }

                wrapper.asPreferenceManager().saveCameraType(wrapper.cameraType)
                val newCameraType = wrapper.cameraType

                if (oldCameraType != newCameraType &&
                    wrapper.cameraState == CameraWrapper.CameraState.PREVIEW
                ) {
                    wrapper.lastRotationStep = -1
                    wrapper.changeCameraType(newCameraType)
                }

                val finalCameraType = wrapper.cameraType
                // The reply waits 1000 ms. finalCameraType is captured first, so the message
                // reports the type chosen by this command.
                delayHandler.postDelayed({
                    sendMessage("/change_camera_type_camera/success ${finalCameraType.id}")
                }, 1000)
            }

            "/change_camera_mode" -> {
                val wrapper = cameraController.cameraWrapper
                // The mode is stepped through fromId(id + 1), saved, and applied to the wrapper
                // without checking whether the preview is running, unlike the camera type command.
                wrapper.cameraMode = CameraMode.fromId(wrapper.cameraMode.id + 1)
                wrapper.asPreferenceManager().saveCameraMode(wrapper.cameraMode)

                wrapper.changeCameraMode(wrapper.cameraMode)
                val finalCameraMode = wrapper.cameraMode

                delayHandler.postDelayed({
                    sendMessage("/change_camera_mode/success ${finalCameraMode.id}")
                }, 1000)
            }

            "/change_sound_mode" -> {
                val wrapper = cameraController.cameraWrapper
                // Sound, timer and time-lapse modes only step the id, save it and reply; no camera
                // call is made.
                wrapper.soundMode = SoundMode.fromId(wrapper.soundMode.id + 1)
                wrapper.asPreferenceManager().saveSoundMode(wrapper.soundMode)
                sendMessage("/change_sound_mode/success ${wrapper.soundMode.id}")
            }

            "/change_preview_mode" -> {
                val wrapper = cameraController.cameraWrapper
                wrapper.previewMode = PreviewMode.fromId(wrapper.previewMode.id + 1)
                wrapper.asPreferenceManager().savePreviewMode(wrapper.previewMode)

                // The layout is updated before the camera restarts, so the restarted preview uses
                // the new mode. The overlay's keep-screen-on flag then follows the new mode too.
                wrapper.updatePreviewLayout()

                if (wrapper.isPreviewStarted) {
                    wrapper.restartCamera()
                }
                val previewMode = wrapper.previewMode

                updatePreviewKeepScreenOn(previewMode)

                sendMessage("/change_preview_mode/success ${previewMode.id}")
            }

            "/change_timer_mode" -> {
                val wrapper = cameraController.cameraWrapper
                wrapper.timerMode = TimerMode.fromId(wrapper.timerMode.id + 1)
                wrapper.asPreferenceManager().saveTimerMode(wrapper.timerMode)
                sendMessage("/change_timer_mode/success ${wrapper.timerMode.id}")
            }

            "/change_time_lapse_mode" -> {
                val wrapper = cameraController.cameraWrapper
                wrapper.timeLapseMode = TimeLapseMode.fromId(wrapper.timeLapseMode.id + 1)
                wrapper.asPreferenceManager().saveTimeLapseMode(wrapper.timeLapseMode)
                sendMessage("/change_time_lapse_mode/success ${wrapper.timeLapseMode.id}")
            }

            "/change_flash_mode" -> {
                val wrapper = cameraController.cameraWrapper
                val finalFlashMode: FlashMode

                // In video mode the flash only toggles between TORCH and OFF. In photo mode it
                // steps through the supported list and wraps around: with [OFF, AUTO, ON] and
                // current ON at index 2, the next is index 0, OFF. A missing list or a current
                // mode not in it gives OFF. Without a started preview nothing changes, and the
                // stored mode is reported.
                if (wrapper.cameraMode == CameraMode.VIDEO) {
                    if (wrapper.isPreviewStarted) {
                        val currentVideoFlashMode = wrapper.videoFlashMode
                        val newVideoFlashMode =
                            if (currentVideoFlashMode == FlashMode.TORCH) {
                                FlashMode.OFF
                            } else {
                                FlashMode.TORCH
                            }

                        wrapper.videoFlashMode = newVideoFlashMode
                        wrapper.changeVideoFlashMode(newVideoFlashMode)
                        wrapper.asPreferenceManager().saveVideoFlashMode(wrapper.videoFlashMode)
                    }

                    finalFlashMode = wrapper.videoFlashMode
                } else {
                    if (wrapper.isPreviewStarted) {
                        val currentPhotoFlashMode = wrapper.photoFlashMode
                        var newPhotoFlashMode = FlashMode.OFF
                        val flashModes = wrapper.getSupportedFlashModes()

                        flashModes?.let {
                            val index = it.indexOf(currentPhotoFlashMode)
                            if (index != -1) {
                                newPhotoFlashMode =
                                    flashModes[if (index != flashModes.size - 1) index + 1 else 0]
                            }
                        }

                        wrapper.photoFlashMode = newPhotoFlashMode
                        wrapper.changePhotoFlashMode(newPhotoFlashMode)
                        wrapper.asPreferenceManager().savePhotoFlashMode(wrapper.photoFlashMode)
                    }

                    finalFlashMode = wrapper.photoFlashMode
                }

                sendMessage("/change_flash_mode/success ${finalFlashMode.id}")
            }

            "/change_orientation_mode" -> {
                val wrapper = cameraController.cameraWrapper

                wrapper.orientationMode =
                    OrientationMode.fromId(wrapper.orientationMode.id + 1)

                wrapper.asPreferenceManager().saveOrientationMode(wrapper.orientationMode)

                // The new orientation mode is applied live only when the preview has started;
                // otherwise it is only stored.
                if (wrapper.isPreviewStarted) {
                    wrapper.applyDeviceRotation(wrapper.deviceRotation)
                }

                sendMessage("/change_orientation_mode/success ${wrapper.orientationMode.id}")
            }

            "/get_video_quality" -> {
                // The camera type id defaults to 0 when missing. Any type other than FRONT gets
                // the back list, and the reply echoes the id received.
                val cameraTypeId = scanner.readIntOrDefault(0)
                val wrapper = cameraController.cameraWrapper
                val cameraType = CameraType.fromId(cameraTypeId)
                val helper = wrapper.getVideoQualityHelper()
                val json = gson.toJson(
                    if (cameraType == CameraType.FRONT) {
                        helper.frontVideoQualities
                    } else {
                        helper.backVideoQualities
                    }
                )
                sendMessageWithData("/get_video_quality/success $cameraTypeId", json.toByteArray())
            }

            "/change_video_quality" -> {
                val cameraTypeId = scanner.readIntOrDefault(0)
                val cameraType = CameraType.fromId(cameraTypeId)
                // Both ids come from the path. A missing quality id falls back to the default for
                // that camera type. The choice is always saved per camera, but applied only when
                // it is for the active camera, differs from the current one and the preview has
                // started.
                val videoQualityId = scanner.readIntOrDefault(VideoQuality.getDefault(cameraType).id)
                val videoQuality = VideoQuality.fromId(cameraType, videoQualityId)

                val wrapper = cameraController.cameraWrapper
                val helper = wrapper.getVideoQualityHelper()

                if (cameraType == CameraType.FRONT) {
                    helper.preferenceManager.saveFrontVideoQuality(videoQuality)
                } else {
                    helper.preferenceManager.saveBackVideoQuality(videoQuality)
                }

                if (wrapper.cameraType == cameraType &&
                    videoQuality != wrapper.currentVideoQuality &&
                    wrapper.isPreviewStarted
                ) {
                    wrapper.currentVideoQuality = videoQuality
                    wrapper.setVideoQuality(videoQuality)
                }

                // The reply echoes the parsed ids, not the ones stored in the wrapper.
                sendMessage("/change_video_quality/success $cameraTypeId $videoQualityId")
            }

            "/get_photo_quality" -> {
                val cameraTypeId = scanner.readIntOrDefault(0)
                val cameraType = CameraType.fromId(cameraTypeId)
                val wrapper = cameraController.cameraWrapper
                val pictureSizes = wrapper.getPhotoSizeHelper().getSizes(cameraType)

                // The id sent for each size is its position in the helper's list.
                val sizesForWatch = pictureSizes.mapIndexed { index, size ->
                    PictureSizeForWatch(index, size.width, size.height)
                }

                val json = gson.toJson(sizesForWatch)
                sendMessageWithData("/get_photo_quality/success $cameraTypeId", json.toByteArray())
            }

            "/change_photo_quality" -> {
                // The size comes as JSON in the payload, not in the path. It is saved for the
                // given camera type and applied only for the active type when it differs and the
                // preview has started. The reply echoes the raw payload bytes.
                val cameraTypeId = scanner.readIntOrDefault(0)
                val json = String(messageEvent.data)
                val pictureSize = gson.fromJson(json, PictureSize::class.java)

                val wrapper = cameraController.cameraWrapper
                val cameraType = CameraType.fromId(cameraTypeId)

                wrapper.getPhotoSizeHelper().saveCameraSize(cameraType, pictureSize)

                if (wrapper.cameraType == cameraType) {
                    if (pictureSize != wrapper.currentPictureSize &&
                        wrapper.isPreviewStarted
                    ) {
                        wrapper.currentPictureSize = pictureSize
                        wrapper.setPreviewSize(pictureSize)
                    }
                }

                sendMessageWithData(
                    "/change_photo_quality/success $cameraTypeId",
                    messageEvent.data
                )
            }

            "/get_preview_photo_quality" -> {
                val connectionTypeId = scanner.readIntOrDefault(0)
                val wrapper = cameraController.cameraWrapper
                // The sizes don't depend on the connection type; its id is only echoed back in the
                // reply path.
                val commonSizes = wrapper.getPhotoSizeHelper().getCommonSizes()

                val sizesForWatch = commonSizes.mapIndexed { index, size ->
                    PictureSizeForWatch(index, size.width, size.height)
                }

                val json = gson.toJson(sizesForWatch)
                sendMessageWithData(
                    "/get_preview_photo_quality/success $connectionTypeId",
                    json.toByteArray()
                )
            }

            "/change_preview_photo_quality" -> {
                val connectionTypeId = scanner.readIntOrDefault(0)
                val json = String(messageEvent.data)
                val pictureSize = gson.fromJson(json, PictureSize::class.java)

                val isThroughWifi = wearManager.isWifiNode(connectedNode.id)
                val wrapper = cameraController.cameraWrapper

                // An unknown connection type id falls back to BL. The size is always saved for
                // that type, but applied only when the type matches the link in use, which
                // isWifiNode reports for the connected node.
                val connectionType =
                    ConnectionType.values().find { it.id == connectionTypeId }
                        ?: ConnectionType.BL

                wrapper.getPhotoSizeHelper().saveConnectionSize(connectionType, pictureSize)

                if (pictureSize != wrapper.currentPreviewPictureSize) {
                    if (wrapper.isPreviewStarted) {
                        if (connectionType == ConnectionType.WIFI && isThroughWifi ||
                            connectionType == ConnectionType.BL && !isThroughWifi
                        ) {
                            wrapper.currentPreviewPictureSize = pictureSize
                            // Restarts the camera (setPictureSize does on both implementations),
                            // which reloads the picture and preview sizes from the preferences.
                            // setPreviewSize would set the picture size on the legacy camera.
                            wrapper.setPictureSize(pictureSize)
                        }
                    }
                }

                sendMessageWithData(
                    "/change_preview_photo_quality/success $connectionTypeId",
                    messageEvent.data
                )
            }

            "/change_watch_vibrate_mode" -> {
                // Steps the stored id by one. If no mode has the next id, it wraps to ON.
                val nextId = settingsStore.getInt(settingsStore.watchVibrateModeKey, 0) + 1
                val watchVibrateMode =
                    enumValues<WatchVibrateMode>().find { it.id == nextId }
                        ?: WatchVibrateMode.ON

                settingsStore.putInt(settingsStore.watchVibrateModeKey, watchVibrateMode.id)
                sendMessage("/change_watch_vibrate_mode/success ${watchVibrateMode.id}")
            }

            "/get_battery_level" -> {
                val batteryFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                // Registering with a null receiver only returns the current sticky battery intent;
                // nothing stays registered. Percent is level·100/scale, for example 3 of 4 gives
                // 75. Unlike the receiver, this replies even when the level is unchanged.
                val batteryIntent = context.registerReceiver(null, batteryFilter)

                if (batteryIntent != null) {
                    val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    val batteryPercent = level * 100 / scale

                    sendMessage("/change_battery_level $batteryPercent")
                }
            }

            "/get_file_list" -> {
                val imagesDir = fileStorage.getChildOrDirectory(
                    fileStorage.getStorageRoot(),
                    FileType.IMAGE.folderName
                )
                val timeLapseDir = fileStorage.getChildOrDirectory(
                    fileStorage.getStorageRoot(),
                    FileType.TIME_LAPSE.folderName
                )

                // Files from the image and time-lapse folders are merged and sorted newest first
                // by date.
                val allFiles = fileStorage.listFiles(imagesDir).toMutableList()
                allFiles.addAll(fileStorage.listFiles(timeLapseDir))

                val sortedFiles = allFiles.sortedWith(compareByDescending { it.date })

                // Comma-joined URI strings; the index check puts a comma before every entry except
                // the first. With no files the payload is empty.
                val fileList = buildString {
                    var index = 0
                    for (file in sortedFiles) {
                        index++
                        if (index > 1) append(",")
                        append(file.uri.toString())
                    }
                }

                sendMessageWithData("/get_file_list/success", fileList.toByteArray())
            }

            "/delete_file" -> {
                // The URI must be one whitespace-free token after the command. It is deleted only
                // if it exactly matches a file listed in the two capture folders. A failed or
                // refused delete sends no reply.
                var filePath: String? = null
                if (scanner.hasNext()) {
                    filePath = scanner.next()
                }

                filePath?.takeIf { isStorageFile(it) }?.let { path ->
                    val documentFile = DocumentFile.fromSingleUri(context, Uri.parse(path))

                    if (documentFile?.delete() == true) {
                        sendMessage("/delete_file/success $path")
                    }
                }
            }

            "/get_bitmap" -> {
                var uriString: String? = null
                if (scanner.hasNext()) {
                    uriString = scanner.next()
                }

                // The same folder check as /delete_file applies, and the URI must point to a file.
                // The bitmap is sent from processBitmap's callback as a JPEG at quality 90, with
                // the URI echoed in the path.
                uriString?.takeIf { isStorageFile(it) }?.let { uri ->
                    val file = DocumentFile.fromSingleUri(context, Uri.parse(uri))

                    if (file != null && file.isFile) {
                        bitmapProcessor.processBitmap(
                            context,
                            file,
                            ImageSize.LARGE
                        ) { bitmap ->
                            val outputStream = ByteArrayOutputStream()
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                            val byteArray = outputStream.toByteArray()
                            outputStream.close()
                            sendMessageWithData("/get_bitmap/success $uri", byteArray)
                        }
                    }
                }
            }

            "/open_folder" -> {
                // A non-activity context needs NEW_TASK to start an activity. CLEAR_TASK replaces
                // any existing task of the app with a fresh LaunchActivity.
                val intent = Intent(context, LaunchActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                context.startActivity(intent)
            }

            "/sync_preview" -> {
                // The delay is read only when the next token parses as a long; otherwise
                // syncDelayMs keeps its earlier value.
                if (scanner.hasNextLong()) {
                    syncDelayMs = scanner.nextLong()
                }

                // Opens a window of syncDelayMs during which onPreviewFrame sends nothing. A
                // repeat message while the window is open does not extend it. When the message has
                // no number, the delay from the previous message is reused; the initial value is
                // 0.
                if (!previewSynced) {
                    previewSynced = true

                    mainHandler.postDelayed({
                        previewSynced = false
                    }, syncDelayMs)
                }
            }

            "/pause_preview" -> previewRunning = false
            "/resume_preview" -> previewRunning = true

            "/set_zoom" -> {
                // A missing value means 0. The zoom is always stored in the wrapper and the
                // preferences, but applied to the camera only while the preview has started.
                val zoomPercent = scanner.readIntOrDefault(0)
                val wrapper = cameraController.cameraWrapper

                wrapper.zoomPercent = zoomPercent

                if (wrapper.isPreviewStarted) {
                    wrapper.setZoomLevel(zoomPercent, true)
                }

                wrapper.asPreferenceManager().saveZoomPercent(zoomPercent)
            }

            "/current_state_action/stop" -> {
                // In each capture state, a running countdown is stopped with stopTimer(true) and
                // no stop_success is sent from here. Without a countdown, the watch gets
                // stop_success and the state returns to PREVIEW. Other states are ignored.
                when (cameraController.getCurrentState()) {
                    CurrentState.PHOTO_TAKING -> {
                        if (endlessTimer.isRunning) {
                            endlessTimer.stopTimer(true)
                        } else {
                            sendMessage("/current_state_action/stop_success")
                            cameraController.setCurrentState(CurrentState.PREVIEW)
                        }
                    }

                    CurrentState.TIME_LAPSE_RUNNING -> {
                        if (endlessTimer.isRunning) {
                            endlessTimer.stopTimer(true)
                        } else {
                            sendMessage("/current_state_action/stop_success")
                            cameraController.setCurrentState(CurrentState.PREVIEW)
                        }
                    }

                    CurrentState.VIDEO_RECORDING -> {
                        if (endlessTimer.isRunning) {
                            endlessTimer.stopTimer(true)
                        } else {
                            val wrapper = cameraController.cameraWrapper

                            // An active recording is stopped first, and the success reply and
                            // PREVIEW state come from the toggle's callback, after the recording
                            // ends.
                            if (wrapper.cameraState == CameraWrapper.CameraState.RECORD_VIDEO) {
                                cameraController.toggleVideoRecording {
                                    sendMessage("/current_state_action/stop_success")
                                    cameraController.setCurrentState(CurrentState.PREVIEW)
                                }
                            } else {
                                sendMessage("/current_state_action/stop_success")
                                cameraController.setCurrentState(CurrentState.PREVIEW)
                            }
                        }
                    }

                    else -> {}
                }
            }

            else -> {}
        }
    }

    /**
     * Both capture folders are listed fresh on every call, and the URI's string form is compared
     * exactly with each listed file's URI.
     */
    private fun isStorageFile(uriString: String): Boolean {
        return listOf(FileType.IMAGE, FileType.TIME_LAPSE).any { fileType ->
            val dir = fileStorage.getChildOrDirectory(
                fileStorage.getStorageRoot(),
                fileType.folderName
            )
            fileStorage.listFiles(dir).any { it.uri.toString() == uriString }
        }
    }

    /**
     * Keeps the screen on exactly when the preview mode shows the preview on the phone. The lookup
     * is null-safe, so a missing layout id does nothing.
     */
    fun updatePreviewKeepScreenOn(previewMode: PreviewMode) {
        overlayView?.let { view ->
            view.findViewById<FrameLayout>(R.id.mainLayout)?.apply {
                keepScreenOn = previewMode.isPreviewOnPhone
            }
        }
    }

    /**
     * Undoes what the handler set up, when its service is destroyed: releases the camera, removes the
     * overlay window, the receiver and the wearable listeners.
     */
    fun release() {
        cameraController.release()
        // The overlay is removed only if one was added, and the field is cleared so that a later
        // updatePreviewKeepScreenOn does nothing.
        overlayView?.let { windowManager.removeView(it) }
        overlayView = null
        context.unregisterReceiver(receiver)
        Wearable.getMessageClient(wearManager.context).removeListener(this)
        Wearable.getCapabilityClient(wearManager.context)
            .removeListener(this, "verify_example_wear_camera_wear_app")
    }

    /**
     * An inner class, so it updates the handler's batteryLevel and sends through the handler's
     * current node.
     */
    inner class EventReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == null) return

            val action = intent.action

            when (action) {
                Intent.ACTION_BATTERY_CHANGED -> {
                    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    // Same percent formula as /get_battery_level, for example level 45 of scale
                    // 100 gives 45. Only a change from batteryLevel is sent.
                    val batteryPercent = level * 100 / scale

                    if (batteryLevel != batteryPercent) {
                        batteryLevel = batteryPercent

                        sendMessage("/change_battery_level $batteryPercent")
                    }
                }

                "first_setup_success" -> {
                    // After a successful first setup, the watch gets the same start reply that
                    // verifySetup sends when setup was already complete.
                    sendMessage("/start_app_success 6.2.1")
                }

                "first_setup_error" -> {
                    sendMessage("/first_setup_error")
                }

                "update_location", LocationManager.PROVIDERS_CHANGED_ACTION -> {
                    cameraController.startLocationUpdates()
                }
            }
        }
    }
}
