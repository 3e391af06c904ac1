/*
 * Gathers a timeout and success and fail lambdas through setter calls, then build() wraps them in
 * a MaildroidX.onCompleteCallback; any handler left unset stays a no-op.
 */
package co.garterel.maildroidx

/**
 * Receiver of [callback]: `timeout = 3000`, `onSuccess { }` and `onFail { message -> }`. A
 * timeout of 0 sets no limit.
 */
class CallbackBuilderDsl {
    var timeout: Long = 0
    private var successAction: () -> Unit = {}
    private var failAction: (String) -> Unit = {}

    fun onSuccess(action: () -> Unit) {
        successAction = action
    }

    fun onFail(action: (String) -> Unit) {
        failAction = action
    }

    fun build(): MaildroidX.onCompleteCallback {
        // Copies the current values into locals, so setting timeout or the handlers after build()
        // leaves the returned callback unchanged.
        val limit = timeout
        val success = successAction
        val fail = failAction
        return object : MaildroidX.onCompleteCallback {
            override val timeout: Long = limit
            override fun onSuccess() = success()
            override fun onFail(errorMessage: String) = fail(errorMessage)
        }
    }
}
