/*
 * Wraps a list of received conversations in a single event object.
 */
package com.brilelia.sspaiandroid.event

import com.brilelia.sspaiandroid.models.Conversation

class ConversationReceivedEvent(val conversations: List<Conversation>)
