package com.ua.selvirex.wearcamera

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

/**
 * screens.MainActivity's camera state: the ambient overlay reads the phone's capture state through
 * viewModel.cameraState. The frames themselves are shown by the CameraFragment beside it.
 */
class PreviewFragment : Fragment() {

    val viewModel: MainViewModel by activityViewModels()
}
