package co.garterel.maildroidx

enum class MaildroidXType(val type: String) {
    HTML("text/html"),
    PLAIN("text/plain")
}
