/*
 * Listens once for the engine's preview start. It tells every registered camera preview callback,
 * then unregisters itself from the live service.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import tv.athena.live.basesdk.thunderblotwrapper.AbscThunderEventListener

internal class PreviewStartListener(
    private val service: ILiveService,
    private val setup: PreviewSetup
) : AbscThunderEventListener() {
    override fun onStartPreview() {
        super.onStartPreview()
        // Iterating under previewLock keeps the callback list from being walked and changed at the
        // same time by code that uses the same lock.
        synchronized(setup.voiceSdk.previewLock) {
            setup.voiceSdk.mCameraPreviewCallbacks.forEach { it.startPreview() }
        }
        service.unRegisterAbsThunderEventListener(this)
    }
}
