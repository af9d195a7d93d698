/*
 * Result passed to success and complete, or returned by myApiSync; each field holds its
 * constructor argument, set by its initializer and again in init.
 */
package uts.sdk.modules.sanerutsRangersApp

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/// 我的插件返回定义
open class MyApiResult(fieldA: Number, fieldB: Boolean = false, fieldC: String) : UTSObject() {
    @JsonNotNull
    open var fieldA: Number = fieldA;
    @JsonNotNull
    open var fieldB: Boolean = fieldB;
    @JsonNotNull
    open var fieldC: String = fieldC;

    init {
        this.fieldA = fieldA;
        this.fieldB = fieldB;
        this.fieldC = fieldC;
    }
}
