/*
 * Options as received from JS, which myApiByJs reads and wraps into MyApiOptions; callbacks that
 * are not set stay null.
 */
package uts.sdk.modules.sanerutsRangersApp

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/// JS 端传入的选项对象，回调以 UTSCallback 形式保存
open class MyApiOptionsJSONObject : UTSJSONObject() {
    open var paramA: Boolean = false;
    open var success: UTSCallback? = null;
    open var fail: UTSCallback? = null;
    open var complete: UTSCallback? = null;
}
