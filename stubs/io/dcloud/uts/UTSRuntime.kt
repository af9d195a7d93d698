// Stand-in for the uni-app x (UTS) runtime: only the members this plug-in calls.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log

/** Marks a field that JSON must hold. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

/** Base of UTS object types. */
open class UTSObject

/** A JS object handed in from the script side. */
open class UTSJSONObject : UTSObject()

/** A JS function handed in from the script side. */
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}

/** A UTS array. */
class UTSArray<E> : ArrayList<E>()

/** Array literal. */
fun <E> _uA(vararg items: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.addAll(items)
    return array
}

/** A UTS Map built from [key, value] pairs. */
open class Map<K, V>(entries: List<List<Any?>>? = null) : LinkedHashMap<K, V>() {
    init {
        @Suppress("UNCHECKED_CAST")
        entries?.forEach { put(it[0] as K, it[1] as V) }
    }
}

/** UTS console. */
object console {
    fun log(vararg args: Any?) {
        Log.i("console", args.joinToString(" "))
    }
}

/** The host's handles that a UTS module may ask for; the host sets them. */
object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null

    @JvmStatic fun attach(context: Context?, activity: Activity?) {
        appContext = context
        uniActivity = activity
    }

    @JvmStatic fun getAppContext(): Context? = appContext
    @JvmStatic fun getUniActivity(): Activity? = uniActivity
}

/** A UTS module's hook run when the app is created. */
interface UTSAndroidHookProxy {
    fun onCreate(application: Application)
}
