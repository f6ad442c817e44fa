// Stand-in for the push SDK's init provider (README, "Stand-ins"): declared in the manifest, it
// hands the application context to FirebaseMessaging before Application.onCreate.
package com.google.firebase.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import com.google.firebase.messaging.FirebaseMessaging

class FirebaseInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        FirebaseMessaging.appContext = context?.applicationContext
        return false
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
