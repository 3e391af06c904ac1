package co.garterel.maildroidx

/**
 * Receiver of [sendEmail]: the builder's settings are set as properties, e.g. `to = "a@b.c"`,
 * and [callback] adds the callback.
 */
class MaildroidXBuilderDsl : MaildroidX.Builder()
