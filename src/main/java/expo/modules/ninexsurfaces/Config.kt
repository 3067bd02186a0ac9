package expo.modules.ninexsurfaces

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The surfaces' settings as JS pushes them: a flat JSON object with dotted keys such as
 * "floating.enabled". Saved in the "ninex_surfaces" preferences under "config".
 */
class Config(val raw: JSONObject) {
    fun bool(key: String, default: Boolean): Boolean = raw.optBoolean(key, default)
    fun string(key: String, default: String): String = raw.optString(key, default)
    fun int(key: String, default: Int): Int = raw.optInt(key, default)

    val pro: Boolean get() = bool("account.pro", false)
    val floating: Boolean get() = bool("floating.enabled", false)
    /** Whether any overlay is on; the floating card is the only one. */
    val anyOverlay: Boolean get() = floating

    companion object {
        private const val KEY = "config"

        fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("ninex_surfaces", Context.MODE_PRIVATE)

        fun save(context: Context, json: JSONObject) {
            prefs(context).edit().putString(KEY, json.toString()).apply()
        }

        /** The saved settings; empty where there are none or they do not parse. */
        fun load(context: Context): Config =
            Config(runCatching { JSONObject(prefs(context).getString(KEY, null) ?: "{}") }.getOrDefault(JSONObject()))
    }
}
