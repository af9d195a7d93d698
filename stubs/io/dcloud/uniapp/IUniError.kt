// Stand-in for the uni-app x runtime: the error type handed to a fail callback.
package io.dcloud.uniapp

interface IUniError {
    var errSubject: String
    var errCode: Number
    var errMsg: String
}
