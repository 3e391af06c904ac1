package co.garterel.maildroidx

/**
 * Lambda builder for MaildroidX
 */
fun sendEmail(buildMaildroidX: MaildroidXBuilderDsl.() -> Unit) {
    MaildroidXBuilderDsl().apply(buildMaildroidX).mail()
}

/**
 * Lambda callback for MaildroidX. Good to use with [sendEmail]
 */
fun MaildroidX.Builder.callback(buildCallBack: CallbackBuilderDsl.() -> Unit) {
    onCompleteCallback(CallbackBuilderDsl().apply(buildCallBack).build())
}
