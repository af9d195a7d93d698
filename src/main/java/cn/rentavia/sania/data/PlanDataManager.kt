/*
 * Keeps per-type lists of plans cached in SharedPreferences and refreshes them from an HTTP API on
 * background threads. fetchPlans reads the token and base URL from the same preferences file,
 * requests one page of plans, maps each record into a Plan with display text and an overdue flag,
 * and stores the list under a key for its type. getPlans reads that cache back without touching
 * the network. completePlan marks a plan done, then refetches both the "today" and "all" caches.
 * saveToken must have stored a token first, or every network call just logs and returns.
 */
package cn.rentavia.sania.data

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object PlanDataManager {

    private const val TAG = "PlanDataManager"

    /**
     * A single preferences file holds the token, the base URL and every cached plan list.
     */
    private const val PREFS_NAME = "voice_widget"

    /**
     * Used as a prefix only. The real key appends "_" and the type, such as "cached_plans_today",
     * so each type keeps its own list.
     */
    private const val KEY_PLANS = "cached_plans"

    private const val KEY_TOKEN = "token"

    private const val KEY_API_BASE_URL = "api_base_url"

    private val gson = Gson()

    /**
     * One client is shared by all calls. Each phase has a 10 second timeout, and failed
     * connections are retried.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Widget-facing form that gson stores as JSON in the cache. timestamp is when the list was
     * fetched, not when the plan happens.
     */
    data class Plan(
        val id: String,
        val title: String,
        val timeText: String,
        val isCompleted: Boolean,
        val isOverdue: Boolean,
        val timestamp: Long
    )

    /**
     * Mirrors one API record. startTime and endTime are expected as "yyyy-MM-dd HH:mm:ss", the
     * form that isOverdue parses and the extract helpers split.
     */
    private data class PlanItem(
        val planId: String,
        val title: String,
        val startTime: String?,
        val endTime: String?,
        val completed: Boolean
    )

    private data class PageData(
        val records: List<PlanItem>
    )

    /**
     * App-level envelope. A code of 200 means success, and it is checked separately from the HTTP
     * status.
     */
    private data class ApiResponse<T>(
        val code: Int,
        val msg: String,
        val data: T
    )

    /**
     * @param type "today" - 今天（显示时间），"all" - 全部（显示日期+时间）
     */
    fun fetchPlans(context: Context, type: String = "today", onSuccess: (() -> Unit)? = null) {
        // execute() blocks, so the work runs on a new thread. Results come back only through the
        // cache and the callback, never as a return value.
        val thread = Thread {
            try {
                val token = getToken(context)
                if (token.isNullOrEmpty()) {
                    Log.w(TAG, "Token 为空，无法获取计划列表")
                    return@Thread
                }

                val baseUrl = getApiBaseUrl(context)
                var url = ""
                if (baseUrl.isEmpty()) {
                    Log.w(TAG, "API Base URL 为空")
                    return@Thread
                }

                // "today" asks for plans between 00:00:00 and 23:59:59 of the current local day.
                // Both bounds are URL-encoded because they contain a space and colons.
                if (type == "today") {
                    val dateFormat = SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss",
                        Locale.getDefault()
                    )
                    val calendar = Calendar.getInstance()
                    calendar.set(Calendar.HOUR_OF_DAY, 0)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                    val startTime = URLEncoder.encode(
                        dateFormat.format(calendar.time),
                        "UTF-8"
                    )

                    // Milliseconds were already zeroed above, so only hour, minute and second move
                    // to the end of the same day.
                    calendar.set(Calendar.HOUR_OF_DAY, 23)
                    calendar.set(Calendar.MINUTE, 59)
                    calendar.set(Calendar.SECOND, 59)
                    val endTime = URLEncoder.encode(
                        dateFormat.format(calendar.time),
                        "UTF-8"
                    )
                    // Both branches request page 1 of size 10 and only uncompleted, undeleted
                    // plans, so a cached list holds at most 10 entries.
                    url = "$baseUrl/app/plan/page?pageNum=1&pageSize=10&isHome=true&startTime=$startTime&endTime=$endTime&completed=false&deleted=false"

                } else {
                    url = "$baseUrl/app/plan/page?pageNum=1&pageSize=10&completed=false&deleted=false"
                }

                Log.d(TAG, "开始获取计划列表: type=$type")
                Log.d(TAG, "URL: $url")

                val request = Request.Builder()
                    .url(url)
                    .addHeader("Token", token)
                    .get()
                    .build()

                // use closes the response whichever branch is taken.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val jsonStr = response.body?.string()
                        if (!jsonStr.isNullOrEmpty()) {
                            Log.d(TAG, "API 响应成功: ${jsonStr.take(100)}...")

                            try {
                                // The TypeToken keeps the generic type ApiResponse<PageData> at
                                // runtime so gson can build the nested records.
                                val apiResponse = gson.fromJson<ApiResponse<PageData>>(
                                    jsonStr,
                                    object : TypeToken<ApiResponse<PageData>>() {}.type
                                )

                                // gson can leave the non-null data field as null when the JSON
                                // lacks it, so this check is still needed.
                                if (apiResponse.code == 200 && apiResponse.data != null) {
                                    val plans = apiResponse.data.records.map { planItem ->
                                        Plan(
                                            id = planItem.planId,
                                            title = planItem.title,
                                            timeText = formatTime(
                                                planItem.startTime,
                                                planItem.endTime,
                                                showDate = type == "all"
                                            ),
                                            isCompleted = planItem.completed,
                                            isOverdue = isOverdue(planItem.endTime ?: planItem.startTime),
                                            timestamp = System.currentTimeMillis()
                                        )
                                    }

                                    // Replaces the earlier list for this type. Every failure path
                                    // above skips this line, so the old cache stays.
                                    savePlans(context, type, plans)
                                    Log.d(TAG, "成功缓存 ${plans.size} 条计划 (type=$type)")
                                    // Runs on this worker thread, and only after the cache has
                                    // been written.
                                    onSuccess?.invoke()
                                } else {
                                    Log.w(TAG, "API 返回错误: code=${apiResponse.code}, msg=${apiResponse.msg}")
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "解析 JSON 失败", e)
                            }
                        } else {
                            Log.w(TAG, "响应体为空")
                        }
                    } else {
                        Log.w(TAG, "请求失败: code=${response.code}, message=${response.message}")
                    }
                }
            } catch (e: IOException) {
                Log.e(TAG, "网络请求异常 (IOException)", e)
            } catch (e: Exception) {
                Log.e(TAG, "获取计划列表异常", e)
            }
        }
        thread.start()
    }

    /**
     * @param context Android Context
     * @param planId 计划 ID
     */
    fun completePlan(context: Context, planId: String, onSuccess: (() -> Unit)? = null) {
        val thread = Thread {
            try {
                val token = getToken(context)
                if (token.isNullOrEmpty()) {
                    Log.w(TAG, "Token 为空，无法完成计划")
                    return@Thread
                }

                val baseUrl = getApiBaseUrl(context)
                if (baseUrl.isEmpty()) {
                    Log.w(TAG, "API Base URL 为空")
                    return@Thread
                }

                Log.d(TAG, "开始完成计划: planId=$planId")

                // The moment the user completes the plan is sent as customCompletedTime.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val currentTime = URLEncoder.encode(
                    dateFormat.format(Date()),
                    "UTF-8"
                )

                val url = "$baseUrl/app/plan/complete?planId=$planId&completed=true&customCompletedTime=$currentTime"
                Log.d(TAG, "请求 URL: $url")

                val request = Request.Builder()
                    .url(url)
                    .addHeader("token", token)
                    .get()
                    .build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Log.d(TAG, "✅ 计划完成成功: planId=$planId")
                        // Each fetchPlans call starts its own thread, so the two refreshes run at
                        // the same time and may finish in either order. onSuccess is tied only to
                        // the "today" refresh.
                        fetchPlans(context, "today", onSuccess)
                        fetchPlans(context, "all")
                    } else if (response.code == 401) {
                        // A 401 is treated as an expired token, and the app's launcher activity is
                        // opened.
                        Log.w(TAG, "⚠️ Token 过期（401），打开 App")
                        openApp(context)
                    } else {
                        Log.w(TAG, "完成计划失败: code=${response.code}, message=${response.message}")
                    }
                }
            } catch (e: IOException) {
                Log.e(TAG, "完成计划网络异常 (IOException)", e)
            } catch (e: Exception) {
                Log.e(TAG, "完成计划异常", e)
            }
        }
        thread.start()
    }

    private fun openApp(context: Context) {
        try {
            // This can return null, in which case nothing starts but the log below still runs.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (intent != null) {
                // NEW_TASK is required to start an activity from a context that is not an
                // activity, such as a widget or service.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            Log.d(TAG, "✅ 已尝试打开 App")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 打开 App 失败", e)
        }
    }

    /**
     * Returns an empty list when nothing is cached for this type or the stored JSON cannot be
     * parsed, so callers never see an exception.
     */
    fun getPlans(context: Context, type: String = "today"): List<Plan> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString("${KEY_PLANS}_$type", null) ?: return emptyList()
        return try {
            gson.fromJson<List<Plan>>(
                jsonStr,
                object : TypeToken<List<Plan>>() {}.type
            ) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun savePlans(context: Context, type: String, plans: List<Plan>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = gson.toJson(plans)
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // a getPlans call right after sees the new list.
        prefs.edit().putString("${KEY_PLANS}_$type", jsonStr).apply()
    }

    fun getToken(context: Context): String? {
        // Reads through the application context. The log prints only "***" or the empty marker,
        // never the token itself.
        val appContext = context.applicationContext
        val token = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null)
        Log.d(TAG, "getToken 调用，context=${context.javaClass.simpleName}, token=${if (!token.isNullOrEmpty()) "***" else "空"}")
        return token
    }

    fun saveToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token)
            .apply()
    }

    fun getApiBaseUrl(context: Context): String {
        // Falls back to this URL when none has been saved, so the empty check in the fetch methods
        // fires only if an empty string was saved.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_API_BASE_URL, "https://api.widget.example") ?: "https://api.widget.example"
    }

    fun saveApiBaseUrl(context: Context, url: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_API_BASE_URL, url)
            .apply()
    }

    /**
     * @param showDate 是否显示日期（"01/02 09:00 - 10:00" 或 "09:00 - 10:00"）
     */
    private fun formatTime(startTime: String?, endTime: String?, showDate: Boolean = false): String {
        // If only the start is present, only it is shown. If the start is missing, the result is
        // "" even when an end exists.
        if (startTime == null || endTime == null) {
            return if (startTime != null) {
                if (showDate) {
                    "${extractMonthDay(startTime)} ${extractTime(startTime)}"
                } else {
                    extractTime(startTime)
                }
            } else {
                ""
            }
        }

        return if (showDate) {
            val startMonthDay = extractMonthDay(startTime)
            val endMonthDay = extractMonthDay(endTime)
            val startT = extractTime(startTime)
            val endT = extractTime(endTime)

            // Example: a start with date part "…-01-02" and time 09:00:00 and an end that same day
            // at 10:30:00 give "01/02 09:00 - 10:30". The date is repeated only when the days
            // differ.
            if (startMonthDay == endMonthDay) {
                "$startMonthDay $startT - $endT"
            } else {
                "$startMonthDay $startT - $endMonthDay $endT"
            }
        } else {
            val startT = extractTime(startTime)
            val endT = extractTime(endTime)
            "$startT - $endT"
        }
    }

    /**
     * Takes the text before the first space, splits it on "-", and returns the month and day as
     * "MM/DD". Any other shape yields "".
     */
    private fun extractMonthDay(timeStr: String): String {
        return try {
            val parts = timeStr.split(" ")
            if (parts.isNotEmpty()) {
                val dateParts = parts[0].split("-")
                if (dateParts.size >= 3) {
                    "${dateParts[1]}/${dateParts[2]}"
                } else {
                    ""
                }
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns the first five characters of the part after the first space, such as "09:00". With
     * no space, or when that part is shorter than five characters, it returns the whole input
     * unchanged.
     */
    private fun extractTime(timeStr: String): String {
        return try {
            val parts = timeStr.split(" ")
            if (parts.size >= 2) {
                parts[1].substring(0, 5)
            } else {
                timeStr
            }
        } catch (e: Exception) {
            timeStr
        }
    }

    /**
     * Compares the parsed time with now in the default time zone. Null, empty or unparseable input
     * counts as not overdue.
     */
    private fun isOverdue(timeStr: String?): Boolean {
        if (timeStr.isNullOrEmpty()) return false
        return try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val planTime = dateFormat.parse(timeStr)
            val now = Date()
            planTime?.before(now) == true
        } catch (e: Exception) {
            Log.e(TAG, "解析时间失败: $timeStr", e)
            false
        }
    }
}
