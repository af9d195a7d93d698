/*
 * Application hook for the UTS runtime whose onCreate does nothing with the Application.
 */
package uts.sdk.modules.sanerutsRangersApp

import android.app.Application

import io.dcloud.uts.UTSAndroidHookProxy

open class AppHookProxy : UTSAndroidHookProxy {
    override fun onCreate(application: Application) {
    }
}
