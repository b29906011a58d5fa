// Stand-in for the runtime-permission library's Kotlin extensions
// (com.github.florent37.runtimepermission.kotlin), not served here: askPermission in the two forms the app
// calls, returning a request whose onDeclined block gets the refusal.
package com.github.florent37.runtimepermission.kotlin

import android.support.v4.app.FragmentActivity
import com.github.florent37.runtimepermission.PermissionResult
import com.github.florent37.runtimepermission.RuntimePermission

class KotlinRuntimePermission(private val runtimePermission: RuntimePermission) {

    fun onDeclined(block: (PermissionResult) -> Unit): KotlinRuntimePermission {
        runtimePermission.onDeclined { block(it) }
        return this
    }
}

fun FragmentActivity.askPermission(vararg permissions: String, acceptedblock: (PermissionResult) -> Unit): KotlinRuntimePermission =
    askPermission(this, *permissions, acceptedblock = acceptedblock)

@JvmName("askPermissionOf")
fun askPermission(activity: FragmentActivity, vararg permissions: String, acceptedblock: (PermissionResult) -> Unit): KotlinRuntimePermission {
    val runtimePermission = RuntimePermission(activity, permissions).onAccepted { acceptedblock(it) }
    val request = KotlinRuntimePermission(runtimePermission)
    runtimePermission.ask()
    return request
}
