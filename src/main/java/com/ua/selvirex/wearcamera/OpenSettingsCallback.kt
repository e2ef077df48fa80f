package com.ua.selvirex.wearcamera

import android.view.View
import com.ua.selvirex.wearcamera.screens.MainActivity

/**
 * screens.MainActivity's step after loading: puts the camera into contentLayout and asks the phone to
 * open it. When the camera has started, the loading fragment makes way for the preview and the
 * controls; on a camera error the loading fragment shows the message.
 */
class OpenSettingsCallback(
    private val activity: MainActivity,
    private val loadingFragment: LoadingFragment
) : LoadingFragment.LoadingListener {

    override fun onSettingsLoaded() {
        val fragmentManager = activity.supportFragmentManager
        val cameraFragment = CameraFragment()
        cameraFragment.listener = object : CameraFragment.CameraListener {
            override fun onCameraStarted() {
                fragmentManager.beginTransaction().apply {
                    remove(loadingFragment)
                    add(R.id.previewLayout, PreviewFragment(), PreviewFragment::class.java.toString())
                    if (MainActivity.findControlsFragment(activity) == null) {
                        add(R.id.buttonsLayout, ButtonsFragment(), ButtonsFragment::class.java.toString())
                    }
                    commitAllowingStateLoss()
                }
                activity.findViewById<View>(R.id.contentLayout)?.visibility = View.VISIBLE
            }

            override fun onCameraError(errorMessage: String) {
                fragmentManager.beginTransaction().remove(cameraFragment).commitAllowingStateLoss()
                loadingFragment.showError(errorMessage)
            }
        }
        fragmentManager.beginTransaction()
            .add(R.id.cameraLayout, cameraFragment, CameraFragment::class.java.toString())
            .commitNowAllowingStateLoss()
        cameraFragment.startCamera()
    }
}
