package ir.galsalix.app.monitor

import ir.galsalix.app.data.model.BankAccount
import ir.galsalix.app.data.model.WhitelistCandidate

/** The shop's bank accounts with their sources and the senders the server suggests adding. */
data class WhitelistSnapshot(val accounts: List<BankAccount>, val candidates: List<WhitelistCandidate>, val statusMessage: String?)
