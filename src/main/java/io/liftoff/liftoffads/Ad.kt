/*
 * Keeps the fields the banner views read as properties, along with the whole AdResponse.
 * expirationSeconds is read from that response on every access.
 */
package io.liftoff.liftoffads

import proto.ApiMessages.AdResponse
import proto.ApiMessages.CreativeType
import proto.ApiMessages.SizeMessage
import proto.ApiMessages.Vast

/**
 * One ad from the server's AdResponse, with the parts that the banner views read.
 */
class Ad(
    id: String,
    val bundle: String,
    markupCase: AdResponse.MarkupCase,
    val html: String,
    val vast: Vast,
    unifiedHtml: String,
    native: String,
    val creativeType: CreativeType,
    logicalSize: SizeMessage,
    val impressionUrl: String,
    skipDelaySeconds: Int,
    skipOption: Boolean?,
    val adResponse: AdResponse,
    timestampMs: Long,
) {
    val expirationSeconds: Long
        get() = adResponse.expirationSeconds
}
