package com.talvovo.myapplication.models

/**
 * A push payload as read by Gson: the chat message it announces, if any.
 */
class ChatNotification(val notification: ChatObject.ChatMessage? = null)
