/*
 * Starts the camera preview when invoked: it initialises the engine, starts the preview into the
 * view, and then arms a one-shot listener that notifies preview callbacks. It also prepares video,
 * sets an encoder configuration and lifts the preview surfaces above the window.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.view.SurfaceView
import android.view.View
import com.thunder.livesdk.ThunderVideoEncoderConfiguration
import com.thunder.livesdk.video.ThunderPreviewView
import com.yy.appbase.extension.getChildren
import com.yy.voice.mediav1impl.MediaServiceProvider

internal class PreviewSetup(
    val voiceSdk: VoiceSdk,
    private val view: View,
    private val useFront: Boolean
) : () -> Unit {
    override fun invoke() {
        voiceSdk.initEngine(MediaServiceProvider.create())
        voiceSdk.startPreview(voiceSdk.mMediaEx, voiceSdk.mLiveService, view, useFront)
        // A missing live service ends setup here, so no listener, video preparation, encoder
        // config or z-order change happens.
        val ls = voiceSdk.mLiveService ?: return
        // The listener is registered before prepareVideo and removes itself after its first
        // onStartPreview.
        val startPreview = PreviewStartListener(ls, this)
        ls.registerAbsThunderEventListener(startPreview)
        voiceSdk.prepareVideo()
        ls.videoLiveService?.setVideoEncoderConfig(ThunderVideoEncoderConfiguration(0, 4))
        // Keep the preview surfaces drawn above the rest of the window
        (view as? ThunderPreviewView)?.getChildren()?.forEach {
            if (it is SurfaceView) {
                it.setZOrderOnTop(true)
                it.setZOrderMediaOverlay(true)
            }
        }
    }
}
