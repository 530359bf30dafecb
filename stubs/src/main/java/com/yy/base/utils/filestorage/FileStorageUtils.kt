// Stand-in for the app's file storage helper: folders under the app's external cache.
package com.yy.base.utils.filestorage

import com.yy.base.env.RuntimeContext
import java.io.File

class FileStorageUtils private constructor() {
    fun getExternalCacheDir(name: String): File {
        val ctx = RuntimeContext.sApplicationContext
        return File(ctx.externalCacheDir ?: ctx.cacheDir, name).apply { mkdirs() }
    }

    companion object {
        private val instance = FileStorageUtils()
        @JvmStatic fun getInstance() = instance
    }
}
