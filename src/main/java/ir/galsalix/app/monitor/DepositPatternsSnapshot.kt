package ir.galsalix.app.monitor

import ir.galsalix.app.data.model.DepositPattern

/** The shop's deposit patterns as the server last listed them. */
data class DepositPatternsSnapshot(val patterns: List<DepositPattern>)
