// Stand-in for the ad server, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers HawkerClient's calls (RequestAds, ReportMetric, ReportError) with bodies through the same
// Encryptor, takes the ads' impression, tracking and click pings, and prints each request it gets.
package adserver

import ads.util.Encryptor
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import proto.ApiMessages.AdResponse
import proto.ApiMessages.AdResponseBatch
import proto.ApiMessages.CreativeType
import proto.ApiMessages.ReportErrorRequest
import proto.ApiMessages.ReportMetricRequest
import proto.ApiMessages.RequestAdsRequest
import proto.ApiMessages.Vast
import proto.ApiMessages.Vast.Creative.TrackingEvent
import proto.Types.EmptyMessage
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID

class StandInAdServer(private val creative: Creative?, port: Int = 0) {
    /**
     * The one ad served: HTML, or a VAST video with a STATIC companion's HTML.
     */
    class Creative(val html: String, val videoUrl: String? = null)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    val adRequests: MutableList<RequestAdsRequest> = Collections.synchronizedList(mutableListOf())
    val metricReports: MutableList<ReportMetricRequest> = Collections.synchronizedList(mutableListOf())
    val errorReports: MutableList<ReportErrorRequest> = Collections.synchronizedList(mutableListOf())
    val pings: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/twirp/hawker.Hawker/") { exchange -> answerCall(exchange) }
        server.createContext("/ping/") { exchange ->
            pings.add(exchange.requestURI.toString().removePrefix("/ping/"))
            println("stand-in: ping ${exchange.requestURI}")
            respond(exchange, 200, ByteArray(0))
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answerCall(exchange: HttpExchange) {
        val method = exchange.requestURI.path.substringAfterLast('/')
        val body = Encryptor.transform(exchange.requestBody.readBytes())
        val answer = when (method) {
            "RequestAds" -> RequestAdsRequest.parseFrom(body).let {
                adRequests.add(it)
                println("stand-in: RequestAds ad unit ${it.adUnitId}, size ${it.size.width}x${it.size.height}, " +
                    "device ${it.deviceInfo.model} Android ${it.deviceInfo.osVersion} ${it.deviceInfo.locale}")
                batchFor(it)
            }
            "ReportMetric" -> ReportMetricRequest.parseFrom(body).let {
                metricReports.add(it)
                println("stand-in: ReportMetric ad unit ${it.adUnitId}, ad ${it.adId}, " +
                    it.metricsList.joinToString { m -> "${m.metricType} ${m.durationMs} ms" })
                EmptyMessage.getDefaultInstance()
            }
            "ReportError" -> ReportErrorRequest.parseFrom(body).let {
                errorReports.add(it)
                val error = if (it.error.hasSdkError()) it.error.sdkError.let { e -> "${e.reason}: ${e.message}" }
                    else it.error.twirpError.let { e -> "${e.reason}: ${e.message}" }
                println("stand-in: ReportError ad unit ${it.adUnitId}, ad ${it.adId}, $error")
                EmptyMessage.getDefaultInstance()
            }
            else -> {
                println("stand-in: unknown method $method")
                return respond(exchange, 404, Encryptor.transform("unknown method $method".toByteArray()))
            }
        }
        respond(exchange, 200, Encryptor.transform(answer.toByteArray()))
    }

    private fun respond(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun batchFor(request: RequestAdsRequest): AdResponseBatch {
        val batch = AdResponseBatch.newBuilder()
        val creative = creative ?: return batch.build()
        val id = UUID.randomUUID().toString()
        val ping = "$url/ping"
        val ad = AdResponse.newBuilder()
            .setId(id)
            .setBundle("com.example.advertised")
            .setLogicalSize(request.size)
            .setImpressionUrl("$ping/impression?ad=$id")
            .addValidClickHosts("127.0.0.1")
            .setExpirationSeconds(300)
            .setTimestampMs(System.currentTimeMillis())
        if (creative.videoUrl == null) {
            ad.setPublisherCreativeType(CreativeType.HTML).setHtml(creative.html)
        } else {
            val types = TrackingEvent.Type.values().filter { it != TrackingEvent.Type.UNKNOWN_TYPE && it != TrackingEvent.Type.UNRECOGNIZED }
            val events = types.map {
                TrackingEvent.newBuilder().setType(it).setUrl("$ping/${it.name.lowercase()}?ad=$id").build()
            }
            val companion = Vast.CompanionAd.newBuilder()
                .setResourceType(Vast.CompanionAd.ResourceType.STATIC)
                .setHtml(creative.html)
                .setClickthroughUrl("$ping/clickthrough?ad=$id")
                .addClickTrackingUrls("$ping/companion_click?ad=$id")
                .addTrackingEvents(Vast.CompanionAd.TrackingEvent.newBuilder()
                    .setType(Vast.CompanionAd.TrackingEvent.Type.CREATIVE_VIEW)
                    .setUrl("$ping/companion_creative_view?ad=$id"))
            ad.setPublisherCreativeType(CreativeType.VAST_VIDEO).setVast(Vast.newBuilder()
                .addImpressionUrls("$ping/vast_impression?ad=$id")
                .setCreative(Vast.Creative.newBuilder().setUrl(creative.videoUrl).addAllTrackingEvents(events))
                .setCompanion(companion))
        }
        return batch.addResponses(ad).build()
    }
}

/**
 * Usage: PORT [AD.html | COMPANION.html VIDEO_URL]. With no file it answers every request with no ad.
 */
fun main(args: Array<String>) {
    val creative = args.getOrNull(1)?.let { StandInAdServer.Creative(File(it).readText(), args.getOrNull(2)) }
    val server = StandInAdServer(creative, args.firstOrNull()?.toInt() ?: 0).start()
    println("stand-in ad server on ${server.url}")
}
