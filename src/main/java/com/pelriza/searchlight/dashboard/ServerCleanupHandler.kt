/*
 * Runs after old servers are cleaned up. It splits the CES URL into host and port, looks the
 * server up by the full URL, and chains into ServerUpsertFunction to insert or update it.
 */
package com.pelriza.searchlight.dashboard

import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.native_modules.CESDetails

import io.reactivex.ObservableSource

import kotlin.jvm.internal.Ref

import timber.log.Timber

internal class ServerCleanupHandler(
        private val cesDetails: CESDetails,
        private val presenter: DashboardPresenter,
        private val db: SLDatabase) : (Int) -> ObservableSource<*> {
    override fun invoke(it: Int) : ObservableSource<*> {
        Timber.i("Cleaned up old servers. $it")
        // These Ref holders let the upsert function read the host and port that are filled in
        // below.
        val ip = Ref.ObjectRef<String>()
        val port = Ref.ObjectRef<String>()
        // Strip the scheme and split the URL into host and port
        if (cesDetails.url.contains("https://")) {
            cesDetails.url.replace("https://", "").substringBefore("/").split(":").apply {
                ip.element = first()
                // With no colon, the scheme's default port is used.
                port.element = if (size > 1) last() else "443"
            }
        } else {
            cesDetails.url.replace("http://", "").substringBefore("/").split(":").apply {
                ip.element = first()
                port.element = if (size > 1) last() else "80"
            }
        }
        // The lookup uses the unparsed URL, not the parsed host.
        return presenter.serverProvider.getServerByAddress(cesDetails.url, db).flatMap(
            ServerUpsertFunction(presenter, cesDetails, ip, port, db))
    }
}
