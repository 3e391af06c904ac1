package co.garterel.maildroidx

import android.os.Handler
import android.os.Looper
import java.util.Properties
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

/**
 * Sends one e-mail over SMTP (SSL with login) through [Builder.mail].
 */
class MaildroidX {

    /**
     * Collects the settings of one e-mail. mail() sends it on a background thread and reports the
     * result to the callback on the main thread.
     */
    open class Builder {
        var smtp: String = ""
        var smtpUsername: String = ""
        var smtpPassword: String = ""
        var port: String = ""
        var type: MaildroidXType = MaildroidXType.PLAIN
        var subject: String = ""
        var from: String = ""
        var to: String = ""
        var body: String = ""
        var onCompleteCallback: onCompleteCallback? = null

        fun smtp(smtp: String) = apply { this.smtp = smtp }
        fun smtpUsername(smtpUsername: String) = apply { this.smtpUsername = smtpUsername }
        fun smtpPassword(smtpPassword: String) = apply { this.smtpPassword = smtpPassword }
        fun port(port: String) = apply { this.port = port }
        fun type(type: MaildroidXType) = apply { this.type = type }
        fun subject(subject: String) = apply { this.subject = subject }
        fun from(from: String) = apply { this.from = from }
        fun to(to: String) = apply { this.to = to }
        fun body(body: String) = apply { this.body = body }
        fun onCompleteCallback(onCompleteCallback: onCompleteCallback) =
            apply { this.onCompleteCallback = onCompleteCallback }

        /**
         * The callback's timeout (ms, when above 0) bounds connecting, reading and writing. JVM
         * system properties starting with "mail." override the settings above, so mail can be
         * pointed at another server (e.g. mail.smtp.host, mail.smtp.port, mail.smtp.ssl.enable).
         * An empty from leaves the sender to JavaMail's defaults.
         */
        fun mail() {
            val callback = this.onCompleteCallback
            val props = Properties()
            props["mail.smtp.host"] = smtp
            props["mail.smtp.port"] = port
            props["mail.smtp.auth"] = "true"
            props["mail.smtp.ssl.enable"] = "true"
            callback?.timeout?.takeIf { it > 0 }?.toString()?.let {
                props["mail.smtp.connectiontimeout"] = it
                props["mail.smtp.timeout"] = it
                props["mail.smtp.writetimeout"] = it
            }
            System.getProperties().stringPropertyNames().filter { it.startsWith("mail.") }
                .forEach { props[it] = System.getProperty(it) }
            val session = Session.getInstance(props, object : Authenticator() {
                override fun getPasswordAuthentication() = PasswordAuthentication(smtpUsername, smtpPassword)
            })
            val message = MimeMessage(session)
            if (from.isNotEmpty()) message.setFrom(InternetAddress(from))
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to))
            message.setSubject(subject)
            message.setContent(body, type.type)
            Thread {
                val error = try {
                    Transport.send(message)
                    null
                } catch (e: Exception) {
                    e.message ?: e.toString()
                }
                Handler(Looper.getMainLooper()).post {
                    if (error == null) callback?.onSuccess() else callback?.onFail(error)
                }
            }.start()
        }
    }

    interface onCompleteCallback {
        val timeout: Long
        fun onSuccess()
        fun onFail(errorMessage: String)
    }
}
