/*
 * Carries a non-null topic as the only payload of this event.
 */
package com.brilelia.sspaiandroid.event

import com.brilelia.sspaiandroid.models.Topic

class TopicDetailPresentEvent(val topic: Topic)
