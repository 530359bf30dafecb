// Stand-ins for the app's LogToast (logs here) and ZodiacUtils (sign of a "yyyy-MM-dd" birthday).
package com.yy.appbase.util

import com.yy.base.logger.MLog

class LogToast(private val tag: String) {
    fun logInfoToast(msg: String) = MLog.info(tag, msg)

    fun logErrorToast(msg: String) = MLog.error(tag, msg)
}

object ZodiacUtils {
    private val names = arrayOf(
        "Capricorn", "Aquarius", "Pisces", "Aries", "Taurus", "Gemini",
        "Cancer", "Leo", "Virgo", "Libra", "Scorpio", "Sagittarius"
    )
    /** Day of each month on which the next sign begins. */
    private val starts = intArrayOf(20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22)

    @JvmStatic fun getZodiac(birthday: String?): String {
        val p = birthday?.split("-")?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 3 && it[1] in 1..12 } ?: return ""
        val m = p[1] - 1
        return names[if (p[2] >= starts[m]) (m + 1) % 12 else m]
    }
}
