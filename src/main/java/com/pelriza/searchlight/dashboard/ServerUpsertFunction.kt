/*
 * Runs as the flatMap step after a server lookup by URL. It writes the CES name, username,
 * connection type and the parsed host and port through the presenter's server provider, and marks
 * the server as secured and selected.
 */
package com.pelriza.searchlight.dashboard

import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.model.user.Credentials
import com.pelriza.searchlight.model.user.Server
import com.pelriza.searchlight.native_modules.CESDetails

import io.reactivex.ObservableSource

import kotlin.jvm.internal.Ref

// Inserts a new server when none is stored for the address, otherwise updates the stored one
internal class ServerUpsertFunction(
        private val presenter: DashboardPresenter,
        private val cesDetails: CESDetails,
        private val ip: Ref.ObjectRef<String>,
        private val port: Ref.ObjectRef<String>,
        private val db: SLDatabase
) : (Server) -> ObservableSource<*>{
    /**
     * A server with a null ipAddress counts as not stored. The result is the observable returned
     * by the provider's insert or update.
     */
    override fun invoke(server: Server): ObservableSource<*> =
        if (server.ipAddress == null) {
            // The port string comes from ServerCleanupHandler, and a non-numeric value makes
            // parseInt throw NumberFormatException.
            presenter.serverProvider.insertServer(Server(
                name = cesDetails.name,
                ipAddress = ip.element,
                port = Integer.parseInt(port.element),
                isSecured = true,
                credentials = Credentials(cesDetails.username, null),
                connectionType = cesDetails.connection_type,
                isSelected = true), db
            )
        } else {
            // Mutates the looked-up server in place and passes that same object to update, with
            // the second credentials field set to null.
            presenter.serverProvider.updateServer(server.apply {
                name = cesDetails.name
                ipAddress = ip.element
                // The qualified this is required here, because inside apply a bare port would
                // refer to the server's own port field.
                port = Integer.parseInt(this@ServerUpsertFunction.port.element)
                isSecured = true
                credentials = Credentials(cesDetails.username, null)
                isSelected = true
                connectionType = cesDetails.connection_type
            }, db)
        }
}
