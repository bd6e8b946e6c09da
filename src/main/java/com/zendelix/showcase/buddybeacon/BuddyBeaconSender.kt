package com.zendelix.showcase.buddybeacon

import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.utils.TimestampUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the user's beacon messages: published messages wait in a queue until a send takes them
 * to the server, so that those of a failed send go with the next one.
 */
class BuddyBeaconSender(private val oax: OAX) {

    private val queue = mutableListOf<BuddyBeaconMessage>()

    /**
     * When the server last took messages (ms), 0 before the first send.
     */
    @Volatile
    var sentTimestamp: Long = 0
        private set

    fun publish(message: BuddyBeaconMessage) {
        synchronized(queue) { queue.add(message) }
    }

    /**
     * Sends the queued messages, and the message if it was not published; with [lastMessage] the
     * beacon ends, and a message without a position closes it where none is given.
     */
    suspend fun send(message: BuddyBeaconMessage?, lastMessage: Boolean): CommunityResult<Boolean> = withContext(Dispatchers.IO) {
        val queued = synchronized(queue) { queue.toList() }
        val closing = if (message == null && lastMessage) {
            val now = TimestampUtils.iso8601Timestamp(System.currentTimeMillis())
            BuddyBeaconMessage.builder().messageDateTime(now).expectNextDateTime(now).build()
        } else {
            message?.takeUnless { it in queued }
        }
        val result: CommunityResult<Boolean> = oax.buddyBeacon().send(queued + listOfNotNull(closing), lastMessage).sync()
            ?: CommunityResult(null, CommunityResult.Error.NETWORK_ERROR)
        if (result.data == true) {
            synchronized(queue) { queue.removeAll(queued) }
            sentTimestamp = System.currentTimeMillis()
        }
        result
    }
}
