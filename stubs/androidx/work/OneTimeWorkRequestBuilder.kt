// Stand-in for androidx.work's Kotlin extension (not served on Maven Central).
package androidx.work

inline fun <reified W : Worker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)
