package com.renlato.app

/**
 * The WebView's page-load state machine, kept as pure logic so it is unit-testable off-device:
 * - a new main-frame load clears a stale failure ([onPageStarted]);
 * - a main-frame transport error latches the failure ([onMainFrameError]);
 * - a settled page exits the error page only when the load **did not** fail ([onPageFinished]);
 * - only a settled, non-failed **same-site** page marks [loadedOnce];
 * - retry re-shows the spinner ([onRetry]).
 */
class LoadState {
    /** The fullscreen error page is visible. */
    var errorVisible: Boolean = false
        private set

    /** A settled, non-failed same-site page has loaded. */
    var loadedOnce: Boolean = false
        private set

    /** A Retry is in flight — the spinner page is showing. */
    var retrying: Boolean = false
        private set

    /** The current main-frame load hit a transport error and has not settled yet. */
    private var failed: Boolean = false

    /** A main-frame transport error hit: latch the failure, surface the error page. */
    fun onMainFrameError() {
        failed = true
        errorVisible = true
        // Dropping the spinner here lets the error page show instead of an endless Retry spinner.
        retrying = false
    }

    /** A main-frame load has started: forget a prior failure so a successful Retry can exit the error page. */
    fun onPageStarted() {
        failed = false
    }

    /**
     * A page has settled. Exit the error page + retry spinner only when this load did **not** fail,
     * and then mark [loadedOnce] if the page is [sameSite].
     */
    fun onPageFinished(sameSite: Boolean) {
        // A finish after a main-frame error leaves the error page and spinner state untouched
        // until onPageStarted clears `failed`.
        if (failed) return
        errorVisible = false
        retrying = false
        // loadedOnce is never reset after this point, including by later errors.
        if (sameSite) loadedOnce = true
    }

    /** The user tapped Retry: show the spinner. */
    fun onRetry() {
        // The spinner stays up until a non-failed finish or another main-frame error clears it.
        retrying = true
    }
}
