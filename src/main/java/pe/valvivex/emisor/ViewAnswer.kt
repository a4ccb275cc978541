package pe.valvivex.emisor

/** Reads the panel's answer to a request to be viewed. */
object ViewAnswer {
    /** Any answer not known here counts as a refusal. */
    fun problem(answer: String) = when (answer) {
        "NO CANCELLED" -> ViewProblem.CANCELLED
        "BUSY" -> ViewProblem.BUSY
        "NO EXPIRED" -> ViewProblem.EXPIRED
        "NO UNSHOWN" -> ViewProblem.UNSHOWN
        "NO CAPTURE" -> ViewProblem.CAPTURE
        else -> ViewProblem.REFUSED
    }
}
