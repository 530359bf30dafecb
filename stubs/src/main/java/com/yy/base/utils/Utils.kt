// Stand-ins for the app framework's small utilities (com.yy.base.utils), on Android's own API.
package com.yy.base.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.widget.Toast
import com.yy.base.env.RuntimeContext
import com.yy.base.taskexecutor.YYTaskExecutor
import java.io.File
import java.util.Calendar

object DateUtils {
    /** Full years since a "yyyy-MM-dd" birthday; 0 when it can't be read. */
    @JvmStatic fun getAge(birthday: String?): Int {
        val p = birthday?.split("-")?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 3 } ?: return 0
        val now = Calendar.getInstance()
        val m = now.get(Calendar.MONTH) + 1
        val before = m < p[1] || m == p[1] && now.get(Calendar.DAY_OF_MONTH) < p[2]
        return maxOf(0, now.get(Calendar.YEAR) - p[0] - if (before) 1 else 0)
    }
}

object ResourceUtils {
    @JvmStatic fun getString(resId: Int): String = RuntimeContext.sApplicationContext.getString(resId)

    @JvmStatic fun getDrawable(resId: Int): Drawable? = RuntimeContext.sApplicationContext.getDrawable(resId)
}

object SdkVersionUtils {
    @JvmStatic fun hasScopedStorage() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}

object SettingFlags {
    @JvmStatic fun getIntValue(key: String, def: Int) =
        RuntimeContext.sApplicationContext.getSharedPreferences("setting_flags", Context.MODE_PRIVATE).getInt(key, def)
}

object StringUtils {
    @JvmStatic fun isNotEmpty(s: String?) = !s.isNullOrEmpty()

    @JvmStatic fun safeParseLong(s: String?) = s?.trim()?.toLongOrNull() ?: 0L

    @JvmStatic fun equals(a: String?, b: String?) = a == b
}

object SystemUtils {
    @JvmStatic fun isShowEnvSetting() = RuntimeContext.sIsDebuggable
}

object ToastUtils {
    /** Shows on the main thread, whichever thread asks. */
    @JvmStatic fun showToast(ctx: Context, msg: String, duration: Int) =
        YYTaskExecutor.postToMainThread { Toast.makeText(ctx, msg, duration).show() }
}

object YYFileUtils {
    /** Copies what the content resolver opens for uri into destPath; false when it can't be read. */
    @JvmStatic fun copyFileFromUri(uri: Uri, destPath: String): Boolean {
        val input = RuntimeContext.sApplicationContext.contentResolver.openInputStream(uri) ?: return false
        File(destPath).apply { parentFile?.mkdirs() }.outputStream().use { out -> input.use { it.copyTo(out) } }
        return true
    }
}

object YYImageUtils {
    @JvmStatic fun getThumbnailPostfix(size: Int) = "?w=$size&h=$size"
}
