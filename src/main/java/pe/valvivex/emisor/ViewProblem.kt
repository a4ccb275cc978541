package pe.valvivex.emisor

/** Why a view could not be had, with the title and text to show for it. */
enum class ViewProblem(val title: Int, val body: Int) {
    /**
     * Each entry holds string resource ids, the title first, then the body.
     */
    CANCELLED(R.string.view_cancelled_title, R.string.view_cancelled),
    EXPIRED(R.string.view_expired_title, R.string.view_expired),
    UNSHOWN(R.string.view_unshown_title, R.string.view_unshown),
    CAPTURE(R.string.view_capture_title, R.string.view_capture),
    BUSY(R.string.view_busy_title, R.string.view_busy),
    REFUSED(R.string.view_refused_title, R.string.view_refused),
    /**
     * ViewAnswer.problem never returns LOST.
     */
    LOST(R.string.view_lost_title, R.string.view_lost),
}
